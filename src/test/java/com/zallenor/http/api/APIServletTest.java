/*
 * Runs APIServlet and AjaxAPIServlet subclasses in an embedded Jetty host and posts XML to them
 * over HTTP. Both subclasses parse <api><name>N</name></api> into Named and hand it to greet, so
 * only the wire form differs between them. APIServlet takes and answers Base64 AES: it uses a
 * per-servlet aes_key setting when one is given, and plain XML when <servletName>.encrypt_http is
 * false. The Ajax servlet reads and answers plain XML. Failures still come back with status 200,
 * as a document whose root holds a status code and a time.
 */
package com.zallenor.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallenor.http.JettyHost;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class APIServletTest {
	/**
	 * Started once before all tests and stopped after them, so every test shares the same
	 * servlets.
	 */
	private static JettyHost host;
	/**
	 * Cipher over the key that /api uses when no aes_key setting applies; encrypting requests and
	 * decrypting answers only works if the two keys match.
	 */
	private static AESCipher cipher;

	/** The request <api><name>N</name></api> of both servlets. */
	static class Named implements RequestModel {
		final String name;

		Named(Document doc) {
			// getChildText gives null when there is no name element, so name may be null.
			name = doc.getRootElement().getChildText("name");
		}
	}

	/** Greets N; "fail" is refused with an APIException, "boom" breaks. */
	static ResponseModel greet(RequestModel apireq) throws APIException {
		// The cast holds because both servlets build their request models as Named.
		final String name = ((Named) apireq).name;
		if ("fail".equals(name)) {
			throw new APIException(APIException.ILLEGAL_ARGUMENT, "no such name");
		}
		if ("boom".equals(name)) {
			throw new IllegalStateException(name);
		}
		// The lambda is the ResponseModel; calling it builds the answer
		// <api><hello>N</hello></api>.
		return () -> new Document(new Element("api").addContent(new Element("hello").setText(name)));
	}

	public static class Api extends APIServlet {
		protected String getAPIRootElementName() {
			return "api";
		}

		protected RequestModel getRequestModel(Document reqdoc) {
			return new Named(reqdoc);
		}

		protected ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, RequestModel apireq) throws APIException {
			return greet(apireq);
		}
	}

	public static class Ajax extends AjaxAPIServlet {
		protected String getAPIRootElementName() {
			return "api";
		}

		protected RequestModel getRequestModel(HttpServletRequest req) throws APIException {
			try {
				return new Named(JDomXmlUtil.readXML(req.getInputStream()));
			} catch (Exception e) {
				throw new APIException(APIException.XMLCONTENT_ERROR, e);
			}
		}

		protected ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, RequestModel apireq) throws APIException {
			return greet(apireq);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		cipher = AESCipher.getInstance("AES_KEY_16_BYTES".getBytes());
		host = new JettyHost();
		// Context init parameters are read as <servletName>.<setting>, so these two reach only the
		// servlets named plain and keyed, while /api keeps the default key and encryption.
		host.context.setInitParameter("plain.encrypt_http", "false");
		host.context.setInitParameter("keyed.aes_key", "OTHER_KEY_16BYTE");
		host.context.addServlet(new ServletHolder("keyed", Api.class), "/keyed");
		host.context.addServlet(new ServletHolder("api", Api.class), "/api");
		host.context.addServlet(new ServletHolder("plain", Api.class), "/plain");
		host.context.addServlet(Ajax.class, "/ajax");
		host.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	/** Posts the body, and gives the root's name and the name and text of each child of the answer, decrypted when encrypted. */
	private static String post(String path, String body, boolean encrypted) throws Exception {
		// The status line and the body are split at the first newline only, so "200\n<api>…" gives
		// "200" and the whole body.
		String[] out = JettyHost.call(host.url(path), body).split("\n", 2);
		assertEquals("200", out[0]);
		byte[] xml = encrypted ? cipher.decrypt(Base64.decode(out[1])) : out[1].getBytes(StandardCharsets.UTF_8);
		Element root = JDomXmlUtil.readXML(new ByteArrayInputStream(xml)).getRootElement();
		StringBuilder sb = new StringBuilder(root.getName());
		for (Object o : root.getChildren()) {
			Element e = (Element) o;
			// The time child varies from call to call, so its text is dropped; a refused name then
			// reads "api status=225 time=".
			sb.append(' ').append(e.getName()).append('=').append("time".equals(e.getName()) ? "" : e.getText());
		}
		return sb.toString();
	}

	/** The request for N, encrypted as APIServlet's callers send it. */
	private static String enc(String name) throws Exception {
		// Base64 of the AES-encrypted UTF-8 request, the form /api expects.
		return Base64.encodeToString(cipher.encrypt(req(name).getBytes(StandardCharsets.UTF_8)));
	}

	private static String req(String name) {
		return "<api><name>" + name + "</name></api>";
	}

	@Test
	public void apiServletTakesAndAnswersEncryptedXml() throws Exception {
		assertEquals("api hello=bob", post("/api", enc("bob"), true));
	}

	@Test
	public void apiServletTakesItsKeyFromSetting() throws Exception {
		AESCipher own = AESCipher.getInstance("OTHER_KEY_16BYTE".getBytes());
		String out = JettyHost.call(host.url("/keyed"), Base64.encodeToString(own.encrypt(req("bob").getBytes())));
		// substring(4) skips "200\n"; the answer decrypts only with the servlet's own key, not
		// with the shared cipher.
		assertTrue(new String(own.decrypt(Base64.decode(out.substring(4)))).contains("<hello>bob</hello>"));
	}

	@Test
	public void apiServletAnswersErrorsWithStatusDocument() throws Exception {
		assertEquals("api status=225 time=", post("/api", enc("fail"), true));
		assertEquals("api status=999 time=", post("/api", enc("boom"), true));
		// Plain XML sent to an encrypting servlet cannot be decrypted, so it is answered with the
		// generic status 999, itself still encrypted.
		assertEquals("api status=999 time=", post("/api", req("bob"), true));
		// <servletName>.encrypt_http=false: plain XML both ways
		assertEquals("api hello=bob", post("/plain", req("bob"), false));
		assertEquals("api status=225 time=", post("/plain", req("fail"), false));
	}

	@Test
	public void ajaxServletTakesAndAnswersPlainXml() throws Exception {
		assertEquals("api hello=bob", post("/ajax", req("bob"), false));
		assertEquals("api status=225 time=", post("/ajax", req("fail"), false));
		assertEquals("api status=999 time=", post("/ajax", req("boom"), false));
	}
}
