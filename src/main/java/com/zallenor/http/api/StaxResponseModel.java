/*
 * Response model that writes itself to an XMLStreamWriter.
 */
package com.zallenor.http.api;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface StaxResponseModel {

	void writeXMLStream(XMLStreamWriter xmlsw) throws XMLStreamException, APIException;
}
