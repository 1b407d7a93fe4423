/*
 * StAX response model that can also write itself straight to a character Writer.
 */
package com.zallenor.http.api;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

public interface CacheStaxResponseModel extends StaxResponseModel {

	void writeOutStream(Writer out) throws XMLStreamException, APIException, IOException;
}
