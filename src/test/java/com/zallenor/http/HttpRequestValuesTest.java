/*
 * Runs a servlet in a shared JettyHost that reads query-string, header, cookie and form values
 * through HttpRequestValues, QueryParams and HttpUtil and prints them '|'-separated. One POST then
 * checks decoding, precedence and the order in which POST parameters become available. A second
 * test builds query strings without a server to check unencoded values and copying.
 */
package com.zallenor.http;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRequestValuesTest {
	private static JettyHost host;

	/** Prints what a web app reads from its request through HttpRequestValues, QueryParams and HttpUtil. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			HttpRequestValues v = new HttpRequestValues(req);
			String post;
			try {
				// Reading a POST value before parsePostParameters throws IllegalStateException,
				// printed as "unparsed".
				post = v.getPostParameterValue("p");
			} catch (IllegalStateException e) {
				post = "unparsed";
			}
			v.parsePostParameters();
			rsp.setCharacterEncoding("UTF-8");
			// The "none" parameter is absent, so its value prints as null.
			rsp.getWriter().print(v.getQueryStringValueList("q") + "|" + new QueryParams(req.getQueryString()).getValues("t")
					+ "|" + v.getHeaderValue("X-Tag") + "|" + v.getCookieValue("sid") + "|" + HttpUtil.toCookieMap(req.getHeader("Cookie")).get("k2").getValue()
					+ "|" + post + "|" + v.getPostParameterValueList("p") + "|" + v.getPostParameterValue("none")
					+ "|" + HttpUtil.getValue("k1", req) + HttpUtil.getValue("k2", req) + HttpUtil.getValue("k3", req) + "[" + HttpUtil.getValue("k4", req) + "]");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		host = new JettyHost();
		host.context.addServlet(EchoServlet.class, "/echo");
		host.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void readsQueryStringHeaderCookieAndPostValues() throws Exception {
		// Values with a space, "é&z" and "==" must survive encoding and come back decoded. k1 to
		// k3 are also in the query string.
		QueryParams qp = new QueryParams().add("q", "x y").add("q", "\u00e9&z").add("t", "tok==").add("k1", "Q").add("k2", "Q").add("k3", "Q");
		// k1 also comes as a header and a cookie, and k2 as a cookie, to test precedence.
		String out = JettyHost.call(host.url("/echo" + qp.toQueryString()), "p=1&p=2", "Content-Type", "application/x-www-form-urlencoded",
				"X-Tag", "tag", "k1", "H", "Cookie", "sid=s1; k1=C; k2=C2==");
		// a header wins over a cookie, a cookie over the query string
		assertEquals("200\n[x y, \u00e9&z]|[tok==]|tag|s1|C2==|unparsed|[1, 2]|null|HC2==Q[]", out);
	}

	@Test
	public void copyAndUnencodedQueryString() {
		// With false, "a%20b" is written as given instead of being encoded again.
		QueryParams a = new QueryParams(false, "UTF-8").add("t", "a%20b");
		// The copy takes a's values, and adding to it leaves a unchanged.
		QueryParams b = new QueryParams(a).add("t", "c");
		assertEquals("?t=a%20b", a.toQueryString());
		assertEquals("?t=a%20b&t=c", b.toQueryString());
	}
}
