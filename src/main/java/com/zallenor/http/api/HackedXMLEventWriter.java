/*
 * Wraps a StAX event writer that a shared factory builds over the given Writer. Every call is
 * passed straight through except close, which closes the event writer and then flushes the Writer.
 * The Writer is flushed but not closed, so the caller still owns it and must close it.
 */
package com.zallenor.http.api;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

// an XMLEventWriter on a Writer whose close() also flushes that Writer
public class HackedXMLEventWriter implements XMLEventWriter {

	/**
	 * A single factory, created when the class loads, serves all instances.
	 */
	private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();

	private final Writer out;
	private final XMLEventWriter xmlew;

	public HackedXMLEventWriter(Writer out) throws XMLStreamException {
		this.out = out;
		this.xmlew = factory.createXMLEventWriter(out);
	}

	public void add(XMLEvent event) throws XMLStreamException {
		xmlew.add(event);
	}

	public void add(XMLEventReader reader) throws XMLStreamException {
		xmlew.add(reader);
	}

	public void flush() throws XMLStreamException {
		xmlew.flush();
	}

	public void close() throws XMLStreamException {
		// The XML writer is closed before out is flushed, so anything it hands to out while
		// closing is included in the flush.
		xmlew.close();
		try {
			out.flush();
		} catch (IOException e) {
			// Wrapping the IOException lets close keep the interface's checked exception type.
			throw new XMLStreamException(e);
		}
	}

	public String getPrefix(String uri) throws XMLStreamException {
		return xmlew.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		xmlew.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		xmlew.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		xmlew.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return xmlew.getNamespaceContext();
	}
}
