package com.zallenor.example;

import com.zallenor.http.api.*;
import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/** A REST handler and a StAX API on 127.0.0.1:PORT behind the access log; see README. */
public class Example {
	/** GET /rest/hello/NAME, as example-rest.xml names it. */
	public static class Hello implements RestHttpMethodHandler {
		/**
		 * No setup is needed; service keeps no state.
		 */
		public void init(ServletConfig config) {
		}

		public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			// The last path segment is the name: /rest/hello/world answers "hello world".
			String uri = req.getRequestURI();
			rsp.getWriter().write("hello " + uri.substring(uri.lastIndexOf('/') + 1) + "\n");
		}
	}

	/** Answers <echo><text>T</text></echo> to any XML whose text is T. */
	public static class Echo extends StaxAPIServlet {
		/**
		 * "echo" as the API root element name, matching the root element that Text writes.
		 */
		protected String getAPIRootElementName() {
			return "echo";
		}

		protected StaxRequestModel newRequestModel() {
			return new Text();
		}

		protected StaxResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, StaxRequestModel apireq) {
			// Text implements both models, so the parsed request is sent back unchanged.
			return (Text) apireq;
		}
	}

	static class Text implements StaxRequestModel, StaxResponseModel {
		String text = "";

		public void readXMLEvent(XMLEventReader xmler) throws XMLStreamException {
			// Every character event is trimmed and appended, so <echo>hi</echo> gives "hi",
			// whitespace between elements adds nothing and nested text is concatenated.
			for (XMLEvent e; xmler.hasNext();) {
				text += (e = xmler.nextEvent()).isCharacters() ? e.asCharacters().getData().trim() : "";
			}
		}

		public void writeXMLStream(XMLStreamWriter xmlsw) throws XMLStreamException {
			xmlsw.writeStartElement("echo");
			StaxUtils.writeElementAndContent(xmlsw, "text", text);
			xmlsw.writeEndElement();
		}
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// The first argument, if given, must be a number, or parseInt throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setBaseResource(Resource.newClassPathResource("/"));
		ctx.setInitParameter("echo.encrypt_http", "false");
		// The access log filter sees every request before either servlet.
		ctx.addFilter(AccessLogFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder rest = new ServletHolder("rest", RestAPIServlet.class);
		rest.setInitParameter("com.zallenor.http.api.RestAPIServlet.xml", "/example-rest.xml");
		ctx.addServlet(rest, "/rest/*");
		ctx.addServlet(new ServletHolder("echo", Echo.class), "/echo");
		server.setHandler(ctx);
		server.start();
		System.out.println("GET  http://127.0.0.1:" + port + "/rest/hello/world");
		System.out.println("POST http://127.0.0.1:" + port + "/echo  with  <echo>hi</echo>");
		// Blocks the main thread until the server stops.
		server.join();
	}
}
