/*
 * Round-trips XML through JDomXmlUtil and StaxUtils. The tests write and re-read a document in a
 * chosen encoding, compare elements structurally, check that external entities and DTDs are not
 * loaded, check DTD validation, and write StAX elements. Each test builds its input from the
 * shared XML constant or from inline markup, and only the temporary folder holds files, so tests
 * share no other state.
 */
package com.zallenor.utils.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds a prefixed namespace, attributes on two levels, non-ASCII text and an empty element,
	 * so one document probes namespaces, attributes and encoding together.
	 */
	private static final String XML = "<r xmlns:p=\"urn:p\" a=\"1\"><p:c b=\"2\">中文</p:c><d/></r>";

	@Test
	public void writeInTheDeclaredEncodingAndReadBack() throws Exception {
		Document doc = JDomXmlUtil.readXML(new StringReader(XML));
		// The sub folder does not exist in a fresh temporary folder, so this also requires
		// writeXML to create missing parent directories.
		File f = new File(tmp.getRoot(), "sub/big5.xml");
		JDomXmlUtil.writeXML(doc, f, "Big5");
		// Decoding the raw bytes as Big5 checks that the body was really encoded in Big5, not just
		// labelled so in the declaration.
		String text = new String(Files.readAllBytes(f.toPath()), "Big5");
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"Big5\"?>"));
		assertTrue(text, text.contains(">中文</p:c>"));
		// The child is looked up by namespace URI rather than prefix, so reading back must keep
		// the urn:p binding.
		Element c = JDomXmlUtil.readXML(f).getRootElement().getChild("c", Namespace.getNamespace("urn:p"));
		assertEquals("中文", c.getText());
		assertEquals("2", c.getAttributeValue("b"));

		// With no encoding argument, the InputStream read-back must detect the encoding from the
		// bytes and declaration.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JDomXmlUtil.writeXML(doc, out);
		assertEquals("中文", JDomXmlUtil.readXML(new ByteArrayInputStream(out.toByteArray())).getRootElement()
				.getChildText("c", Namespace.getNamespace("urn:p")));
	}

	@Test
	public void identicalNodesCompareNameAttributesContentAndNamespaces() throws Exception {
		Element r1 = JDomXmlUtil.readXML(new StringReader(XML)).getRootElement();
		// The second copy is parsed from UTF-8 bytes, so equality must not depend on which read
		// overload built the tree.
		Element r2 = JDomXmlUtil.readXML(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getRootElement();
		assertTrue(JDomXmlUtil.isIdenticalNode(r1, r2));
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, null));
		// Each case changes a fresh clone of r2 in one way only, so each assertFalse isolates one
		// property the comparison must check.
		Element e = (Element) r2.clone();
		e.setAttribute("a", "2");
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, e));
		e = (Element) r2.clone();
		((Element) e.getContent(0)).setText("x");
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, e));
		e = (Element) r2.clone();
		// Content 0 is the p:c element; a Text holding the same characters must still differ, so
		// node kind counts, not just text.
		e.setContent(0, new Text("中文"));
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, e));
		e = (Element) r2.clone();
		e.addNamespaceDeclaration(Namespace.getNamespace("q", "urn:q"));
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, e));
		e = (Element) r2.clone();
		e.getChild("d").setName("e");
		assertFalse(JDomXmlUtil.isIdenticalNode(r1, e));
	}

	@Test
	public void externalEntitiesAreNotRead() throws Exception {
		File secret = tmp.newFile();
		Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
		// The entity names a real, readable file, so empty root text shows the reference was not
		// expanded.
		String xml = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>&x;</r>";
		assertEquals("", JDomXmlUtil.readXML(new StringReader(xml)).getRootElement().getText());
		// neither the external DTD nor a parameter entity is opened
		String missing = new File(tmp.getRoot(), "missing.dtd").toURI().toString();
		// missing.dtd is never created, so trying to open it would make the read fail instead of
		// yielding x.
		assertEquals("x", JDomXmlUtil.readXML(new StringReader("<!DOCTYPE r SYSTEM \"" + missing + "\"><r>x</r>")).getRootElement().getText());
		assertEquals("x", JDomXmlUtil.readXML(new StringReader("<!DOCTYPE r [<!ENTITY % p SYSTEM \"" + missing + "\"> %p;]><r>x</r>"))
				.getRootElement().getText());
		// The StAX reader may throw instead of skipping, but no event may carry the file's
		// content.
		XMLEventReader events = StaxUtils.createXMLEventReader(new StringReader(xml));
		StringBuilder all = new StringBuilder();
		try {
			while (events.hasNext()) {
				all.append(events.nextEvent());
			}
		} catch (XMLStreamException e) {
			// a reader may refuse the reference instead of skipping it
		}
		assertFalse(all.toString().contains("secret"));
	}

	@Test
	public void validatingBuilderChecksTheDTD() throws Exception {
		// The internal subset requires r to hold exactly one empty a.
		String dtd = "<!DOCTYPE r [<!ELEMENT r (a)><!ELEMENT a EMPTY>]>";
		assertEquals("r", JDomXmlUtil.getValidateSAXBuilder().build(new StringReader(dtd + "<r><a/></r>")).getRootElement().getName());
		try {
			JDomXmlUtil.getValidateSAXBuilder().build(new StringReader(dtd + "<r><b/></r>"));
			fail("accepted a document that breaks its DTD");
		} catch (JDOMException e) {
			// The message must quote the offending element b, so a failure for an unrelated reason
			// does not pass.
			assertTrue(e.getMessage(), e.getMessage().contains("\"b\""));
		}
	}

	@Test
	public void staxWritesElementsAndReadsThemBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter w = StaxUtils.createXMLStreamWriter(out);
		w.writeStartElement("r");
		StaxUtils.writeElementAndContent(w, "n", 42);
		StaxUtils.writeElementAndContent(w, "s", "a<b&中");
		// The expected read-back z=null shows a null value still produces an element containing
		// the text null.
		StaxUtils.writeElementAndContent(w, "z", null);
		w.writeEndElement();
		w.close();
		XMLStreamReader r = StaxUtils.createXMLStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		StringBuilder texts = new StringBuilder();
		// The first nextTag reaches r. getElementText leaves the reader on each child's end tag,
		// so the loop stops at r's end tag.
		r.nextTag();
		while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
			texts.append(r.getLocalName()).append('=').append(r.getElementText()).append(';');
		}
		// Getting a<b& back intact shows the writer escaped the markup characters.
		assertEquals("n=42;s=a<b&中;z=null;", texts.toString());
	}
}
