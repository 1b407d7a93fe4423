/*
 * Holds an in-process Jetty server bound to a free loopback port with one servlet context. Tests
 * add servlets and filters to context, then start, build URLs with url, and stop. call makes a
 * plain HttpURLConnection request and returns the status and body as one string.
 */
package com.zallenor.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** An in-process Jetty on 127.0.0.1 and a plain HTTP call, for the tests. */
public class JettyHost {
	/**
	 * Port 0 lets the system pick a free port; url reads the actual port back from the first
	 * connector.
	 */
	public final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	/**
	 * SESSIONS gives the context HTTP session support.
	 */
	public final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	public JettyHost start() throws Exception {
		// The context becomes the handler only at start, so servlets and filters must be added
		// before calling it.
		server.setHandler(context);
		server.start();
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Status code, a newline, then the body; a GET when body is null. */
	public static String call(String url, String body, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Headers come as name/value pairs; a trailing name with no value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			// Sending a body makes HttpURLConnection issue a POST instead of a GET.
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		// For 400 and above the body comes from the error stream, which can be null when there is
		// none.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			// Reads until read returns -1; the body is then decoded as UTF-8.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
		}
		return status + "\n" + new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
