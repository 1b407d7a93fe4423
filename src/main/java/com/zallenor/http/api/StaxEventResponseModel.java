/*
 * StAX response model that can also write itself through an event-based XML writer.
 */
package com.zallenor.http.api;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public interface StaxEventResponseModel extends StaxResponseModel {

	void writeXMLEvent(XMLEventWriter xmlew) throws XMLStreamException, APIException;
}
