/*
 * Tests clients from HttpClienletManager and HttpsClienletManager against Echo servlets in one
 * Jetty host, which has its plain connector plus an added TLS connector. start generates a fresh
 * EC key pair into a PKCS12 store with keytool, serves TLS from it, and records the plain URL and
 * the TLS host and port. Echo undoes the encoding its servlet was set up with (AES with Base64,
 * URL encoding) and answers in the same form, so a test passes only if the client writes and reads
 * that form. The TLS tests change JVM-wide trust-store properties and the default socket factory,
 * and restore both in finally blocks.
 */
package com.zallenor.http.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brireria.utils.SSLUtils;
import com.zallenor.http.JettyHost;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClienletTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static JettyHost host;
	private static String keystore;
	private static String http;
	private static String https;

	/** Answers "echo:", the request text and the X-Tag header, in the form the client sends. */
	static class Echo extends HttpServlet {
		/**
		 * A null key means the body is plain text; urlEncoded adds URL encoding around the Base64
		 * text.
		 */
		private final String key;
		private final boolean urlEncoded;

		Echo(String key, boolean urlEncoded) {
			this.key = key;
			this.urlEncoded = urlEncoded;
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
			byte[] body = ByteUtils.readBytes(req.getInputStream());
			try {
				AESCipher cipher = key == null ? null : AESCipher.getInstance(key.getBytes());
				if (urlEncoded) {
					// Decoding runs in the reverse of the client's order: URL-decode first, then
					// Base64-decode and decrypt.
					body = URLDecoder.decode(new String(body, "UTF-8"), "UTF-8").getBytes("UTF-8");
				}
				String text = new String(cipher == null ? body : cipher.decrypt(Base64.decodeFast(body)), "UTF-8");
				String tag = req.getHeader("X-Tag");
				byte[] answer = ("echo:" + text + (tag == null ? "" : tag)).getBytes("UTF-8");
				if (cipher != null) {
					// Encrypts, Base64-encodes and then URL-encodes, the reverse of the decoding
					// above, so the client reads back its own form.
					answer = Base64.encodeToByte(cipher.encrypt(answer));
				}
				if (urlEncoded) {
					answer = URLEncoder.encode(new String(answer, "UTF-8"), "UTF-8").getBytes("UTF-8");
				}
				rsp.getOutputStream().write(answer);
			} catch (CryptoException e) {
				// Bad ciphertext fails the request as a ServletException instead of producing an
				// echo.
				throw new ServletException(e);
			}
		}
	}

	/**
	 * One object serves as both request and response, so send can return what the client read.
	 */
	static class Call implements HttpClienletRequest, HttpClienletResponse {
		private final String text;
		String answer;

		Call(String text) {
			this.text = text;
		}

		@Override
		public void sendToOutputStream(OutputStream out) throws IOException {
			out.write(text.getBytes("UTF-8"));
		}

		@Override
		public void readFromInputStream(InputStream in) throws IOException {
			answer = new String(ByteUtils.readBytes(in), "UTF-8");
		}
	}

	static String send(HttpClienlet client, String text) throws Exception {
		Call call = new Call(text);
		// process writes the request through sendToOutputStream and hands the answer stream to
		// readFromInputStream.
		client.process(call, call);
		return call.answer;
	}

	/**
	 * Binds a free local port and closes it on return, so a connection to that port right
	 * afterwards is expected to be refused.
	 */
	static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		keystore = new File(tmp.getRoot(), "server.p12").getPath();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "EC", "-keysize", "256", "-alias", "server", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore,
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// keytool exits with 0 only when the store was written.
		assertEquals(0, keytool.waitFor());
		host = new JettyHost();
		host.context.addServlet(new ServletHolder(new Echo(null, false)), "/plain/*");
		host.context.addServlet(new ServletHolder(new Echo("CHANGE_ME_16BYTE", false)), "/aes");
		host.context.addServlet(new ServletHolder(new Echo("PLACEHOLDER_KEY1", false)), "/aes1");
		host.context.addServlet(new ServletHolder(new Echo("PLACEHOLDER_KEY1", true)), "/oeola");
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePath(keystore);
		ssl.setKeyStorePassword("secret");
		ServerConnector connector = new ServerConnector(host.server, ssl);
		connector.setHost("127.0.0.1");
		host.server.addConnector(connector);
		host.start();
		http = host.url("");
		https = "127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void httpClientsSendAndReadTheirServersForm() throws Exception {
		HttpClienlet plain = HttpClienletManager.getHttpClienlet(http + "/plain");
		plain.addRequestProperty("X-Tag", "!");
		assertEquals("echo:你好嗎!", send(plain, "你好嗎"));
		HttpClienletManager.getHttpClienlet(http + "/aes");
		assertEquals("echo:你好嗎", send(HttpClienletManager.getEncryptClient(http + "/aes", false), "你好嗎"));
		assertEquals("echo:你好嗎", send(HttpClienletManager.getEncryptHttpClienletForOeoLa(http + "/oeola"), "你好嗎"));
	}

	@Test
	public void httpsClientsTrustOnlyTheTrustStore() throws Exception {
		// localhost matches the certificate's SAN, so trust alone decides whether the handshake
		// passes.
		String url = https.replace("127.0.0.1", "localhost");
		try {
			// Under the default trust the newly generated certificate is unknown, so the handshake
			// fails.
			send(HttpsClienletManager.getHttpsClienlet(url + "/plain/a"), "hi");
			fail("a certificate outside the trust store was accepted");
		} catch (SSLHandshakeException e) {
		}
		// Points the JVM's default trust at the generated store; the finally clears these so later
		// tests get the default trust back.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			assertEquals("echo:hi", send(HttpsClienletManager.getHttpsClienlet(url + "/plain/b"), "hi"));
			String aes = "https://" + url + "/aes1";
			HttpsClienletManager.getHttpsClienlet(aes);
			assertEquals("echo:你好嗎", send(HttpsClienletManager.getEncryptHttpsClienlet(aes), "你好嗎"));
			assertEquals("echo:你好嗎", send(HttpClienletManager.getEncryptClient(aes, true), "你好嗎"));
			// Nothing listens on this port, so the client reports APIException NETWORK_ERROR,
			// which the catch expects once the earlier calls have passed.
			send(HttpsClienletManager.getHttpsClienlet("127.0.0.1:" + deadPort() + "/plain"), "hi");
			fail("a refused connection passed");
		} catch (APIException e) {
			assertEquals(APIException.NETWORK_ERROR, e.getErrorCode());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
		}
	}

	@Test
	public void defaultCertificatedClientTrustsOnlyTheFirstSite() throws Exception {
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// A trust-all default factory means only the hostname check of
		// getHttpsDefaultCertificatedClienlet can refuse a call.
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLUtils.createTrustAllClientSSLContext().getSocketFactory());
		try {
			// refused first: the JDK does not verify a kept-alive connection again
			int refused = 0;
			for (String sites : new String[] { "localhost,127.0.0.1", "" }) {
				try {
					send(HttpClienletManager.getHttpsDefaultCertificatedClienlet(https + "/plain/" + sites,
							sites.isEmpty() ? Collections.<String> emptyList() : Arrays.asList(sites.split(","))), "hi");
				} catch (IOException e) {
					assertTrue(e.getMessage(), e.getMessage().contains("hostname"));
					refused++;
				}
			}
			assertEquals(2, refused);
			assertEquals("echo:hi", send(HttpClienletManager.getHttpsDefaultCertificatedClienlet(https + "/plain/c",
					Arrays.asList("127.0.0.1", "localhost")), "hi"));
		} finally {
			// Puts back the factory saved at the start, so other tests do not inherit trust-all.
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}
}
