/*
 * Client-side response that fills itself by reading a given input stream.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.io.InputStream;

public interface HttpClienletResponse {

	void readFromInputStream(InputStream in) throws APIException, IOException;
}
