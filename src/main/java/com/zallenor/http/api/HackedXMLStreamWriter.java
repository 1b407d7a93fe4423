/*
 * Wraps a StAX stream writer that a shared factory builds over the given Writer, passing each
 * XMLStreamWriter call through unchanged. Only close adds behaviour: it closes the XML writer and
 * then flushes the Writer, so the written text is pushed to its target while the Writer stays open
 * for its owner. Calls must follow the usual StAX order: start document, nested start and end
 * elements with attributes written right after their start element, then end document and close.
 */
package com.zallenor.http.api;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

// an XMLStreamWriter on a Writer whose close() also flushes that Writer
public class HackedXMLStreamWriter implements XMLStreamWriter {

	/**
	 * One factory, created when the class loads, serves all instances, so the StAX implementation
	 * is chosen once.
	 */
	private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();

	private final Writer out;
	/**
	 * Kept alongside out so that close can act on both.
	 */
	private final XMLStreamWriter xmlsw;

	/**
	 * The factory call may throw XMLStreamException, which leaves no object built.
	 */
	public HackedXMLStreamWriter(Writer out) throws XMLStreamException {
		this.out = out;
		this.xmlsw = factory.createXMLStreamWriter(out);
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		xmlsw.writeStartElement(localName);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		xmlsw.writeStartElement(namespaceURI, localName);
	}

	/**
	 * The argument order is prefix, localName, namespaceURI, which differs from the attribute
	 * overload below; arguments are passed through in the same order they arrive.
	 */
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		xmlsw.writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		xmlsw.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		xmlsw.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		xmlsw.writeEmptyElement(localName);
	}

	public void writeEndElement() throws XMLStreamException {
		xmlsw.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException {
		xmlsw.writeEndDocument();
	}

	/**
	 * Closing the XML writer first lets it hand any pending output to out before out is flushed.
	 */
	public void close() throws XMLStreamException {
		xmlsw.close();
		try {
			out.flush();
		} catch (IOException e) {
			// The IOException is wrapped so close keeps the interface's checked exception type.
			throw new XMLStreamException(e);
		}
	}

	/**
	 * Only delegates. Unlike close, it does not call out.flush itself.
	 */
	public void flush() throws XMLStreamException {
		xmlsw.flush();
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		xmlsw.writeAttribute(localName, value);
	}

	/**
	 * The order here is prefix, namespaceURI, localName, value, unlike writeStartElement's
	 * three-argument form.
	 */
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		xmlsw.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		xmlsw.writeAttribute(namespaceURI, localName, value);
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		xmlsw.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		xmlsw.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data) throws XMLStreamException {
		xmlsw.writeComment(data);
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException {
		xmlsw.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		xmlsw.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException {
		xmlsw.writeCData(data);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		xmlsw.writeDTD(dtd);
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		xmlsw.writeEntityRef(name);
	}

	public void writeStartDocument() throws XMLStreamException {
		xmlsw.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException {
		xmlsw.writeStartDocument(version);
	}

	/**
	 * Per StAX, the encoding is only written into the XML declaration; the Writer's own charset
	 * decides the actual bytes.
	 */
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		xmlsw.writeStartDocument(encoding, version);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		xmlsw.writeCharacters(text);
	}

	/**
	 * Writes len characters starting at index start of text.
	 */
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		xmlsw.writeCharacters(text, start, len);
	}

	public String getPrefix(String uri) throws XMLStreamException {
		return xmlsw.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		xmlsw.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		xmlsw.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		xmlsw.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return xmlsw.getNamespaceContext();
	}

	/**
	 * Per StAX, an unsupported property name throws IllegalArgumentException.
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		return xmlsw.getProperty(name);
	}
}
