/*
 * Puts AccessLogFilter, PerformanceLogFilter and three ALockIpFilter subclasses in front of one
 * Page servlet under context /app, and checks what each filter does to real requests. Page sets
 * the request attributes the access log reads (user id, message, exception) and echoes the log key
 * that APIUtils.getLogUUID picks. A log4j appender on AccessLogFilter's logger captures the access
 * log into a StringWriter, which clear empties before each test. The IP filters record the
 * addresses they refuse in forbidden. Every filter is mapped for REQUEST dispatch only, and
 * AccessLogFilter covers every path.
 */
package com.zallenor.http.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zallenor.http.JettyHost;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltersTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Written on server threads and read by the test, so it is a copy-on-write list. It is never
	 * cleared, and only ipLock reaches the paths that refuse requests.
	 */
	private static final List<String> forbidden = new CopyOnWriteArrayList<String>();
	private static final StringWriter out = new StringWriter();
	/**
	 * %m%n puts each access-log message alone on its own line, which the tests then split on \n.
	 */
	private static final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
	private static JettyHost host;
	private static File perfDir;
	/**
	 * Kept so performanceLogFiles can stop this one filter and check that its files are closed.
	 */
	private static FilterHolder perf;

	/** The application's page behind the filters: it notes a user and an error as an API servlet does. */
	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			// valueOf turns a missing e parameter into the text "null", which matches none of the
			// cases below.
			String e = String.valueOf(req.getParameter("e"));
			req.setAttribute(AccessLogFilter.KEY_USERID, "u1");
			req.setAttribute(AccessLogFilter.KEY_MSG_WHEN_NO_EXCEPTION, "done");
			// Stores an APIException, a RestAPIException, an IOException or null, chosen by e; the
			// access log writes each kind differently.
			req.setAttribute(APIException.KEY_APIEXCEPTION, e.equals("api") ? new APIException(12, "bad\r\nxml")
					: e.equals("rest") ? new RestAPIException(ReturnCode.APIEXP_DB_ERR, null)
					: e.equals("io") ? new IOException("disk") : null);
			// Echoes the key taken from the X-Log-Key header, a log cookie or a log parameter, so
			// tests can see which one won.
			rsp.getWriter().print("ok " + APIUtils.getLogUUID(req, "X-Log-Key", "log"));
		}
	}

	public static class LocalOnly extends ALockIpFilter {
		@Override
		public List<String> getIPRangeList() {
			return Arrays.asList("10.0.0.1", "127.0.0.0-127.0.0.255");
		}

		@Override
		public String getIpFilterName() {
			return getClass().getSimpleName();
		}

		@Override
		public void doForbiddenProscss(HttpServletRequest request, HttpServletResponse response) {
			// Records the filter name and caller address; the 403 the tests see is not set here.
			forbidden.add(getIpFilterName() + " " + request.getRemoteAddr());
		}
	}

	public static class OthersOnly extends LocalOnly {
		@Override
		public List<String> getIPRangeList() {
			return Arrays.asList("10.0.0.1-10.0.0.9");
		}
	}

	public static class NoList extends LocalOnly {
		@Override
		public List<String> getIPRangeList() {
			// With no list at all the filter refuses, as ipLock shows.
			return null;
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		perfDir = new File(tmp.getRoot(), "perf/logs");
		host = new JettyHost();
		// Filter and servlet patterns are relative to /app, while the logged URIs include it.
		host.context.setContextPath("/app");
		EnumSet<DispatcherType> req = EnumSet.of(DispatcherType.REQUEST);
		perf = host.context.addFilter(PerformanceLogFilter.class, "/perf/*", req);
		// directory is where the per-path log files go, and datePattern becomes part of their
		// names, as performanceLogFiles checks.
		perf.setInitParameter("directory", perfDir.getPath());
		perf.setInitParameter("datePattern", ".yyyyMMdd");
		perf.setInitParameter("period", "1440");
		// Mapped to every path, so each test's request writes one line to the captured log.
		host.context.addFilter(AccessLogFilter.class, "/*", req);
		host.context.addFilter(LocalOnly.class, "/local/*", req);
		host.context.addFilter(OthersOnly.class, "/others/*", req);
		host.context.addFilter(NoList.class, "/nolist/*", req);
		host.context.addServlet(Page.class, "/*");
		// Added before start, so the first request is already captured.
		Logger.getLogger(AccessLogFilter.class).addAppender(appender);
		host.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
		Logger.getLogger(AccessLogFilter.class).removeAppender(appender);
	}

	@Before
	public void clear() {
		// Empties the shared capture, so each test sees only its own lines.
		out.getBuffer().setLength(0);
	}

	@Test
	public void accessLogLine() throws Exception {
		assertEquals("200\nok k1", JettyHost.call(host.url("/app/local/a?e=api&c=android&v=2.1"), null, "X-Log-Key", "k1",
				"X-Forwarded-For", "10.1.1.1", "X-Omni-Parameter", "sid=s9&EEE_MANU=acme", "Cookie", "t=123"));
		assertEquals("k1|u1|/app/local/a|12|Error Code:12 message:badxml|10.1.1.1|" + host.url("").substring(7)
				+ "|android|2.1||s9|acme||||||123|\n", out.toString());
	}

	@Test
	public void accessLogStatusAndMessage() throws Exception {
		for (String e : new String[] { "rest", "io", "none" }) {
			JettyHost.call(host.url("/app/a?e=" + e), null);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(3, lines.length);
		// A RestAPIException logs its ReturnCode name and text, and an IOException logs -999 with
		// its message. With no exception the line shows 0, the page's message and the remote
		// address, since no X-Forwarded-For was sent.
		assertEquals("APIEXP_DB_ERR|DATABASE_ERROR", lines[0].split("\\|")[3] + "|" + lines[0].split("\\|")[4]);
		assertEquals("-999|disk", lines[1].split("\\|")[3] + "|" + lines[1].split("\\|")[4]);
		assertEquals("0|done|127.0.0.1", lines[2].split("\\|")[3] + "|" + lines[2].split("\\|")[4] + "|" + lines[2].split("\\|")[5]);
	}

	@Test
	public void logKeyFromHeaderCookieOrParameter() throws Exception {
		// Precedence is header, then cookie, then parameter.
		assertEquals("200\nok h", JettyHost.call(host.url("/app/a?log=p"), null, "X-Log-Key", "h", "Cookie", "log=c"));
		assertEquals("200\nok c", JettyHost.call(host.url("/app/a?log=p"), null, "Cookie", "log=c"));
		assertEquals("200\nok p", JettyHost.call(host.url("/app/a?log=p"), null));
		// substring(7) drops "200\nok " and leaves the generated UUID.
		String made = JettyHost.call(host.url("/app/a"), null).substring(7);
		assertTrue(made, made.matches("[0-9a-f-]{36}"));
		// the access log names the same key
		assertTrue(out.toString(), out.toString().endsWith("\n" + made + "|u1|/app/a|0|done|127.0.0.1|" + host.url("").substring(7) + "||||||||||||\n"));
	}

	@Test
	public void ipLock() throws Exception {
		assertEquals("200\nok p", JettyHost.call(host.url("/app/local/a?log=p"), null));
		assertTrue(JettyHost.call(host.url("/app/others/a"), null).startsWith("403\n"));
		assertTrue(JettyHost.call(host.url("/app/nolist/a"), null).startsWith("403\n"));
		assertEquals(Arrays.asList("OthersOnly 127.0.0.1", "NoList 127.0.0.1"), forbidden);
	}

	@Test
	public void performanceLogFiles() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat(".yyyyMMdd");
		String before = day.format(new Date());
		JettyHost.call(host.url("/app/perf/ping"), null);
		JettyHost.call(host.url("/app/perf/x/pong"), null);
		JettyHost.call(host.url("/app/perf/ping?e=io"), null);
		// Skips the check if the day rolled over during the calls, since file names carry the
		// date.
		assumeTrue(before.equals(day.format(new Date())));
		String[] names = perfDir.list();
		Arrays.sort(names);
		// One file per last path segment: both ping requests, the failing one included, share one
		// file, and /perf/x/pong writes pong.
		assertArrayEquals(new String[] { "ping" + before + ".plg", "pong" + before + ".plg" }, names);
		// Each line holds a timestamp, the request URI and an elapsed time with a decimal part.
		String line = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,/app/perf/";
		List<String> ping = Files.readAllLines(new File(perfDir, names[0]).toPath());
		assertEquals(2, ping.size());
		assertTrue(ping.get(0), ping.get(0).matches(line + "ping,\\d+\\.\\d+"));
		assertTrue(ping.get(1), ping.get(1).matches(line + "ping,\\d+\\.\\d+"));
		List<String> pong = Files.readAllLines(new File(perfDir, names[1]).toPath());
		assertEquals(1, pong.size());
		assertTrue(pong.get(0), pong.get(0).matches(line + "x/pong,\\d+\\.\\d+"));
		// stopping the filter closes its files
		perf.stop();
		// Once the filter is stopped, no appender is left on the logger named after the URI.
		assertFalse(Logger.getLogger("/app/perf/ping").getAllAppenders().hasMoreElements());
	}
}
