/*
 * Runs SmartCrossDomainFilter in front of a trivial servlet inside a fresh Jetty for each domain
 * list, then sends raw requests with chosen Origin headers through an in-memory connector. The
 * status line and the CORS-related headers of each response are concatenated into one string and
 * compared. The tests cover a listed origin, an unlisted origin, a request without Origin, a "*"
 * list and no list at all.
 */
package com.brireria.utils.http;

import static org.junit.Assert.assertEquals;

import com.zallenor.http.JettyHost;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.junit.Test;

public class SmartCrossDomainFilterTest {

	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			rsp.getWriter().print("ok");
		}
	}

	// the cross-domain headers answered to each Origin ("" sends none) under the given domain list;
	// Jetty's in-memory connector, as HttpURLConnection does not send an Origin header
	private static String call(List<String> domains, String... origins) throws Exception {
		JettyHost host = new JettyHost();
		LocalConnector local = new LocalConnector(host.server);
		host.server.addConnector(local);
		// The domain list is set as a context attribute before start so the filter can see it; a
		// null list stores no usable value.
		host.context.setAttribute("environment.crossdomain.domain", domains);
		host.context.addFilter(SmartCrossDomainFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		host.context.addServlet(Page.class, "/*");
		host.start();
		try {
			StringBuilder sb = new StringBuilder();
			for (String origin : origins) {
				// A hand-written HTTP/1.1 request with Connection: close makes the connector
				// return one complete response per origin.
				String rsp = local.getResponse("GET / HTTP/1.1\r\nHost: localhost\r\n"
						+ (origin.isEmpty() ? "" : "Origin: " + origin + "\r\n") + "Connection: close\r\n\r\n");
				for (String line : rsp.split("\r\n")) {
					// Only the status line and these three headers are kept, '|'-terminated, so
					// varying headers such as Date do not affect the comparison.
					if (line.matches("HTTP/.*|X-Content-Type-Options: .*|Access-Control-Allow-(Origin|Credentials): .*")) {
						sb.append(line).append('|');
					}
				}
			}
			return sb.toString();
		} finally {
			host.stop();
		}
	}

	@Test
	public void sendsHeadersForListedOrigins() throws Exception {
		String ok = "HTTP/1.1 200 OK|";
		String allowed = ok + "X-Content-Type-Options: nosniff|Access-Control-Allow-Credentials: true|Access-Control-Allow-Origin: ";
		// Only the listed origin gets the headers, echoing its own value; the unlisted origin and
		// the request without Origin get just the status line.
		assertEquals(allowed + "http://a.example|" + ok + ok,
				call(Arrays.asList("http://a.example", "http://c.example"), "http://a.example", "http://b.example", ""));
		// With "*" any Origin is answered with "*", but a request without Origin still gets no
		// headers.
		assertEquals(allowed + "*|" + ok, call(Arrays.asList("*"), "http://b.example", ""));
		assertEquals(ok, call(null, "http://a.example"));
	}
}
