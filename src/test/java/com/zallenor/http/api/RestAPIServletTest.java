package com.zallenor.http.api;

import static org.junit.Assert.assertEquals;

import com.zallenor.http.JettyHost;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestAPIServletTest {
	private static JettyHost host;

	/** GET /rest/items/*: names the item asked for. */
	public static class Item implements RestHttpMethodHandler {
		public void init(ServletConfig config) {
		}

		public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			rsp.getWriter().print("item " + req.getRequestURI());
		}
	}

	/** POST /rest/items: refuses, or fails on io=1. */
	public static class Refuse implements RestHttpMethodHandler {
		public void init(ServletConfig config) {
		}

		public void service(HttpServletRequest req, HttpServletResponse rsp) throws RestAPIException, IOException {
			// Written before the exception; the error test expects the answer to hold only the
			// error document, so this output never reaches the client.
			rsp.getWriter().print("partial");
			if (req.getParameter("io") != null) {
				throw new IOException("disk gone");
			}
			// Its ReturnCode name and its message become the status and message of the error
			// document.
			throw new RestAPIException(ReturnCode.APIEXP_INVARG, "no name given", null);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		host = new JettyHost();
		host.context.setContextPath("/app");
		// Resource base is the directory that holds rest-api.xml, so the configured path
		// /rest-api.xml resolves inside it.
		host.context.setResourceBase(new File(RestAPIServletTest.class.getResource("/rest-api.xml").toURI()).getParent());
		ServletHolder h = new ServletHolder("rest", RestAPIServlet.class);
		// This init parameter, keyed by the servlet's class name, names the routing file to load.
		h.setInitParameter("com.zallenor.http.api.RestAPIServlet.xml", "/rest-api.xml");
		host.context.addServlet(h, "/rest/*");
		// The same holder is mapped twice, so both prefixes reach this servlet.
		host.context.addServlet(h, "/REST/*");
		host.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	private static String call(String path, String body) throws Exception {
		return JettyHost.call(host.url(path), body);
	}

	@Test
	public void routesByMethodAndUriPattern() throws Exception {
		// call sends a GET when body is null and a POST otherwise, as the POST in the 404 text
		// below shows.
		assertEquals("200\nitem /app/rest/items/a-1.x", call("/app/rest/items/a-1.x", null));
		// the pattern as configured, /REST/items/*
		assertEquals("200\nitem /app/REST/items/b", call("/app/REST/items/b", null));
		// the pattern must match the whole URI
		assertEquals("404\nno handler found for method:POST uri:/app/rest/items/a", call("/app/rest/items/a", "x"));
		// handlers of another servlet's block are not this servlet's
		assertEquals("404\nno handler found for method:GET uri:/app/rest/other", call("/app/rest/other", null));
	}

	@Test
	public void handlerErrorsAnswerErrorDocument() throws Exception {
		assertEquals("500\n<?xml version='1.0' encoding='UTF-8'?><error><status>APIEXP_INVARG</status><message>no name given</message></error>",
				call("/app/rest/items", "x"));
		// An IOException from a handler becomes APIEXP_IO_ERR with a fixed message, plus a reason
		// naming the exception class and its text.
		assertEquals("500\n<?xml version='1.0' encoding='UTF-8'?><error><status>APIEXP_IO_ERR</status><message>restapi io error</message>"
				+ "<reason>class java.io.IOException:disk gone</reason></error>", call("/app/rest/items?io=1", "x"));
	}
}
