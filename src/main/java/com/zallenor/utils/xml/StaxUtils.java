/*
 * Hands out StAX readers and writers from two factories that are created once, when the class
 * loads, and shared by every caller; it also writes a simple text-only element. Readers come from
 * an input factory that is set not to support external entities before any reader is made, and
 * writers come from the default output factory.
 */
package com.zallenor.utils.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class StaxUtils {
	private static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	static {
		// Do not resolve external entities from the parsed document.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	private StaxUtils() {
	}

	public static XMLEventReader createXMLEventReader(Reader in) throws XMLStreamException {
		return inputFactory.createXMLEventReader(in);
	}

	public static XMLEventReader createXMLEventReader(InputStream in) throws XMLStreamException {
		return inputFactory.createXMLEventReader(in);
	}

	/**
	 * The caller names the stream's encoding instead of leaving the parser to detect it.
	 */
	public static XMLStreamReader createXMLStreamReader(InputStream in, String encoding) throws XMLStreamException {
		return inputFactory.createXMLStreamReader(in, encoding);
	}

	public static XMLStreamReader createXMLStreamReader(Reader in) throws XMLStreamException {
		return inputFactory.createXMLStreamReader(in);
	}

	/**
	 * Bytes are written as UTF-8, while the Writer overload leaves the encoding to the Writer.
	 */
	public static XMLStreamWriter createXMLStreamWriter(OutputStream out) throws XMLStreamException {
		return outputFactory.createXMLStreamWriter(out, "UTF-8");
	}

	public static XMLStreamWriter createXMLStreamWriter(Writer out) throws XMLStreamException {
		return outputFactory.createXMLStreamWriter(out);
	}

	// <name>String.valueOf(content)</name>
	public static void writeElementAndContent(XMLStreamWriter out, String name, Object content) throws XMLStreamException {
		out.writeStartElement(name);
		// A null content becomes the text "null", and the writer escapes the characters.
		out.writeCharacters(String.valueOf(content));
		out.writeEndElement();
	}
}
