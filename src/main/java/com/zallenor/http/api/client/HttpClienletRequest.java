/*
 * Client-side request that writes itself onto a given output stream.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpClienletRequest {

	void sendToOutputStream(OutputStream out) throws APIException, IOException;
}
