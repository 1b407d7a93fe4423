/*
 * Builds JDOM parsers and pretty-printing outputters, reads and writes documents with them, and
 * compares JDOM trees by structure. Each read call gets a new SAXBuilder from newSAXBuilder, which
 * probes the default parser with a tiny document before setting features on it. Writes go through
 * getXMLOutputter with a chosen encoding, UTF-8 by default, and the file variant calls
 * FileUtils.ensureParentDir first. isIdenticalNode dispatches on node type and recurses through
 * element names, attributes, content and extra namespaces in document order.
 */
package com.zallenor.utils.xml;

import com.zallenor.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class JDomXmlUtil {
	private JDomXmlUtil() {
		super();
	}

	/**
	 * Both branches build a new builder, so callers never share one or its features.
	 */
	public static SAXBuilder getSAXBuilder(boolean validate) {
		if (validate) {
			return newSAXBuilder(true);
		} else {
			return newSAXBuilder(false);
		}
	}

	/**
	 * Probes first, then sets features. External general entities are always off, while
	 * validation, parameter entities and DTD loading follow the flag.
	 */
	private static SAXBuilder newSAXBuilder(boolean validate) {
		SAXBuilder builder = new SAXBuilder();
		boolean isXerces = false;
		try {
			// A throw here replaces the builder and skips the parser-specific features below.
			builder.build(new StringReader("<root/>"));
			// The default parser works, so its specific features can be set.
			builder.setValidation(validate);
			isXerces = true;
		} catch (JDOMException e) {
			// Fall back to a builder created with the validation flag.
			builder = new SAXBuilder(validate);
		} catch (IOException e) {
			// Reading from a string reader does not fail.
		}
		builder.setReuseParser(false); // the probed parser would keep its features
		builder.setFeature("http://xml.org/sax/features/validation", validate);
		// Do not resolve external entities from the parsed document.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setExpandEntities(false); // else each build sets the feature above back to true
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", validate);
		if (isXerces) {
			// Xerces-specific validation and DTD loading features
			builder.setFeature("http://apache.org/xml/features/validation/schema", validate);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validate);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", validate);
		}
		return builder;
	}

	public static SAXBuilder getSAXBuilder() {
		return getSAXBuilder(false);
	}

	public static SAXBuilder getValidateSAXBuilder() {
		return getSAXBuilder(true);
	}

	public static XMLOutputter getXMLOutputter() {
		return getXMLOutputter("utf-8");
	}

	/**
	 * The encoding is stored in the pretty Format used for the declaration and the output. Callers
	 * who pass their own Writer must make that writer use the same encoding.
	 */
	public static XMLOutputter getXMLOutputter(String encoding) {
		XMLOutputter out = new XMLOutputter();
		Format f = Format.getPrettyFormat();
		f.setEncoding(encoding);
		out.setFormat(f);
		return out;
	}

	public static Document readXML(InputStream in) throws JDOMException, IOException {
		return getSAXBuilder().build(in);
	}

	public static Document readXML(Reader in) throws JDOMException, IOException {
		return getSAXBuilder().build(in);
	}

	public static Document readXML(File in) throws JDOMException, IOException {
		return getSAXBuilder().build(in);
	}

	public static Document readXML(String in) throws JDOMException, IOException {
		return getSAXBuilder().build(in);
	}

	public static void writeXML(Document doc, OutputStream out) throws IOException {
		writeXML(doc, out, "utf-8");
	}

	public static void writeXML(Document doc, OutputStream out, String encoding) throws IOException {
		// The writer is built with the same encoding, so the bytes match the declared one. An
		// unknown encoding name throws UnsupportedEncodingException.
		writeXML(doc, new OutputStreamWriter(out, encoding), encoding);
	}

	public static void writeXML(Document doc, Writer out) throws IOException {
		writeXML(doc, out, "utf-8");
	}

	public static void writeXML(Document doc, Writer out, String encoding) throws IOException {
		getXMLOutputter(encoding).output(doc, out);
		// Flushing pushes the buffered characters through. The writer stays open and belongs to
		// the caller.
		out.flush();
	}

	public static void writeXML(Document doc, File out) throws IOException {
		writeXML(doc, out, "utf-8");
	}

	public static void writeXML(Document doc, File out, String encoding) throws IOException {
		FileUtils.ensureParentDir(out);
		// Any existing file content is replaced, and the stream is closed even when output fails.
		OutputStream fout = new FileOutputStream(out);
		try {
			writeXML(doc, fout, encoding);
		} finally {
			fout.close();
		}
	}

	/**
	 * Returns true only when qualified name, value and attribute type all match. A null on either
	 * side, including both, gives false.
	 */
	public static boolean isIdenticalNode(Attribute a1, Attribute a2) {
		if (a1 == null || a2 == null) {
			return false;
		} else if (!a1.getQualifiedName().equals(a2.getQualifiedName()) || !a1.getValue().equals(a2.getValue())
				|| a1.getAttributeType() != a2.getAttributeType()) {
			return false;
		}
		return true;
	}

	/**
	 * Order matters: attributes, content and namespaces are compared pair by pair by position, so
	 * the same attributes in another order count as different.
	 */
	public static boolean isIdenticalNode(Element e1, Element e2) {
		if (e1 == null || e2 == null) {
			return false;
		} else if (!e1.getQualifiedName().equals(e2.getQualifiedName())) {
			return false;
		} else {
			// 比較屬性
			List e1Attrs = e1.getAttributes();
			List e2Attrs = e2.getAttributes();
			if (e1Attrs.size() != e2Attrs.size()) {
				return false;
			} else {
				// Only i is tested; the equal sizes checked above keep j from running out.
				for (Iterator i = e1Attrs.iterator(), j = e2Attrs.iterator(); i.hasNext();) {
					Attribute a1 = (Attribute) i.next();
					Attribute a2 = (Attribute) j.next();
					if (!isIdenticalNode(a1, a2)) {
						return false;
					}
				}
			}
			// 比較內容
			List e1Content = e1.getContent();
			List e2Content = e2.getContent();
			if (e1Content.size() != e2Content.size()) {
				return false;
			} else {
				for (Iterator i = e1Content.iterator(), j = e2Content.iterator(); i.hasNext();) {
					Object o1 = i.next();
					Object o2 = j.next();
					if (o1 instanceof Element) {
						try {
							if (!isIdenticalNode((Element) o1, (Element) o2)) {
								return false;
							}
						} catch (ClassCastException cce) {
							return false;
						}

					} else if (!isIdenticalNode(o1, o2)) {
						return false;
					}
				}
			}
			// 比較namespace
			List e1ns = e1.getAdditionalNamespaces();
			List e2ns = e2.getAdditionalNamespaces();
			if (e1ns.size() != e2ns.size()) {
				return false;
			} else {
				for (Iterator i = e1ns.iterator(), j = e2ns.iterator(); i.hasNext();) {
					Namespace ns1 = (Namespace) i.next();
					Namespace ns2 = (Namespace) j.next();
					// Through the Object overload this comes down to Namespace.equals.
					if (!isIdenticalNode(ns1, ns2)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	public static boolean isIdenticalNode(Object n1, Object n2) {
		try {
			if (n1 instanceof Element) {
				return isIdenticalNode((Element) n1, (Element) n2);
			} else if (n1 instanceof Attribute) {
				return isIdenticalNode((Attribute) n1, (Attribute) n2);
			} else if (n1 instanceof Namespace) {
				return n1.equals(n2);
			} else {
				return n1.toString().equals(n2.toString());
			}
		} catch (ClassCastException cce) {
			return false;
		}
	}

	/**
	 * A null text leaves the element with no content.
	 */
	public static Element composeElement(String name, String text) {
		Element e = new Element(name);
		if (text != null) {
			e.setText(text);
		}
		return e;
	}
}
