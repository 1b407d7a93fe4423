/*
 * Tests StaxAPIServlet and CacheStaxAPIServLet subclasses in Jetty; each reads
 * <stax><name>N</name></stax> into Named through StAX events and answers through greet. served
 * numbers every answer greet builds, so two calls differ unless the second comes from a cache.
 * Servlets added with cache set get a HashMap repository registered under their own name. Clients
 * either go through EncryptHttpClienlet, which encrypts the request and decrypts the answer, or
 * post Base64 or plain text directly with JettyHost.call. Init parameters prefixed by servlet name
 * give keyed its own key and make plain unencrypted.
 */
package com.zallenor.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zallenor.http.JettyHost;
import com.zallenor.http.api.client.HttpClienletManager;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.cache.CacheRepositoryManager;
import com.zallenor.utils.cache.HashMapCacheRepository;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.xml.StaxUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Servlet;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StaxAPIServletTest {
	/**
	 * Shared by all servlets and tests; only whether two answers carry different numbers matters,
	 * never the value.
	 */
	private static final AtomicInteger served = new AtomicInteger();
	private static JettyHost host;

	/** <stax><name>N</name></stax>, cached by N. */
	static class Named implements KeyedRequestModel {
		String name;

		public void readXMLEvent(XMLEventReader xmler) throws XMLStreamException {
			while (xmler.hasNext()) {
				XMLEvent e = xmler.nextEvent();
				// getElementText consumes the text and the end element, so the loop runs on to the
				// document's end; a later name element would overwrite an earlier one.
				if (e.isStartElement() && "name".equals(e.asStartElement().getName().getLocalPart())) {
					name = xmler.getElementText();
				}
			}
		}

		/**
		 * The cache key is the name alone, so equal names share one cached answer.
		 */
		public Object getKey(HttpRequestWrapper req) {
			return name;
		}
	}

	/** Greets N with the number of the answer; "fail" is refused with a ReturnCode, "boom" breaks. */
	static StaxResponseModel greet(StaxRequestModel apireq) throws APIException {
		final String name = ((Named) apireq).name;
		if ("fail".equals(name)) {
			// Also carries a ReturnCode, which the plain test reads back from the
			// HEADER_OMNI_STATUS response header.
			throw new APIException(APIException.ILLEGAL_ARGUMENT, "no such name", ReturnCode.APIEXP_INVARG);
		}
		if ("boom".equals(name)) {
			throw new IllegalStateException(name);
		}
		// Taken while the answer is built, so an answer served from the cache keeps the number of
		// its first build.
		final int n = served.incrementAndGet();
		// Both write methods produce the same document, so the answer is the same whichever one
		// the servlet calls.
		return new CacheStaxResponseModel() {
			public void writeXMLStream(XMLStreamWriter xmlsw) throws XMLStreamException {
				xmlsw.writeStartElement("stax");
				StaxUtils.writeElementAndContent(xmlsw, "hello", name);
				StaxUtils.writeElementAndContent(xmlsw, "n", n);
				xmlsw.writeEndElement();
			}

			public void writeOutStream(Writer out) throws IOException {
				out.write("<stax><hello>" + name + "</hello><n>" + n + "</n></stax>");
			}
		};
	}

	public static class Stax extends StaxAPIServlet {
		protected String getAPIRootElementName() {
			return "stax";
		}

		protected StaxRequestModel newRequestModel() {
			return new Named();
		}

		protected StaxResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, StaxRequestModel apireq) throws APIException {
			return greet(apireq);
		}
	}

	public static class CacheStax extends CacheStaxAPIServLet {
		protected String getAPIRootElementName() {
			return "stax";
		}

		protected StaxRequestModel newRequestModel() {
			return new Named();
		}

		protected StaxResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, StaxRequestModel apireq) throws APIException {
			return greet(apireq);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		host = new JettyHost();
		host.context.setInitParameter("plain.encrypt_http", "false");
		host.context.setInitParameter("keyed.aes_key", "OTHER_KEY_16BYTE");
		add("keyed", Stax.class, false);
		add("enc", Stax.class, false);
		add("plain", Stax.class, false);
		// The plain Stax servlet with cache settings and the CacheStax subclass both get a cache,
		// as keyedRequestIsServedFromCache checks.
		add("cache", Stax.class, true);
		add("cachestax", CacheStax.class, true);
		host.start();
	}

	private static void add(String name, Class<? extends Servlet> type, boolean cache) {
		ServletHolder h = new ServletHolder(name, type);
		if (cache) {
			// Registered before start, under the same name that cache.repository.name points the
			// servlet to.
			CacheRepositoryManager.registerRepository(name, HashMapCacheRepository.class.getName(), new Properties());
			h.setInitParameter("cache.enable", "true");
			h.setInitParameter("cache.repository.name", name);
		}
		host.context.addServlet(h, "/" + name);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	/** Asks the servlet at path for N through EncryptHttpClienlet, returns the answer in clear. */
	private static String ask(String path, String name) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The first lambda writes the UTF-8 request; the second copies the already decrypted
		// answer into got.
		HttpClienletManager.getEncryptHttpClienlet(host.url(path)).process(out -> out.write(req(name).getBytes("UTF-8")), in -> IOUtils.copyIO(in, got));
		return got.toString("UTF-8");
	}

	private static String req(String name) {
		return "<stax><name>" + name + "</name></stax>";
	}

	@Test
	public void encryptHttpClienletCallsStaxServlet() throws Exception {
		assertTrue(ask("/enc", "bob").matches("<stax><hello>bob</hello><n>\\d+</n></stax>"));
	}

	@Test
	public void staxServletTakesItsKeyFromSetting() throws Exception {
		AESCipher own = AESCipher.getInstance("OTHER_KEY_16BYTE".getBytes());
		String out = JettyHost.call(host.url("/keyed"), Base64.encodeToString(own.encrypt(req("bob").getBytes())));
		assertTrue(new String(own.decrypt(Base64.decode(out.substring(4)))).contains("<hello>bob</hello>"));
	}

	@Test
	public void keyedRequestIsServedFromCache() throws Exception {
		// /enc has no cache, so two calls for ann get different numbers.
		assertNotEquals(ask("/enc", "ann"), ask("/enc", "ann"));
		for (String path : new String[] { "/cache", "/cachestax" }) {
			String ann = ask(path, "ann");
			assertEquals(ann, ask(path, "ann"));
			// A different name misses the cache: ben's answer is not ann's with the name swapped,
			// because its number differs.
			assertNotEquals(ann.replace("ann", "ben"), ask(path, "ben"));
		}
	}

	@Test
	public void errorsAnswerStatusDocument() throws Exception {
		String end = "<stax><status>%d</status></stax>";
		assertTrue(ask("/enc", "fail").endsWith(String.format(end, 225)));
		// Base64 of bytes that are not valid ciphertext; the servlet still answers with status 200
		// and an encrypted document.
		String[] out = JettyHost.call(host.url("/enc"), Base64.encodeToString("hello".getBytes())).split("\n", 2);
		assertEquals("200", out[0]);
		// Decrypts with StaxAPIServlet.KEY_BYTES, the key of a servlet with no aes_key setting;
		// the document ends with status 13.
		assertTrue(new String(AESCipher.getInstance(StaxAPIServlet.KEY_BYTES).decrypt(Base64.decode(out[1])), "UTF-8").endsWith(String.format(end, 13)));
		// Cut-off XML gives status 12 and a runtime failure gives 999, both with HTTP 200.
		assertTrue(JettyHost.call(host.url("/plain"), "<stax><name>").matches("(?s)200\n.*" + String.format(end, 12)));
		assertTrue(JettyHost.call(host.url("/plain"), req("boom")).matches("(?s)200\n.*" + String.format(end, 999)));
		// A raw connection is used so the test can read the response header in which the servlet
		// puts the ReturnCode name.
		HttpURLConnection con = (HttpURLConnection) new URL(host.url("/plain")).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(req("fail").getBytes());
		assertEquals(200, con.getResponseCode());
		assertEquals("APIEXP_INVARG", con.getHeaderField(StaxAPIServlet.HEADER_OMNI_STATUS));
		assertTrue(new String(ByteUtils.readBytes(con.getInputStream()), "UTF-8").endsWith(String.format(end, 225)));
	}
}
