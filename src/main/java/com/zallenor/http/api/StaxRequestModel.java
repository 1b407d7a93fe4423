/*
 * Request model that fills itself by reading events from an XMLEventReader.
 */
package com.zallenor.http.api;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public interface StaxRequestModel {

	void readXMLEvent(XMLEventReader xmler) throws XMLStreamException, APIException;
}
