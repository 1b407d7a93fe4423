/*
 * Runs a Jetty context whose sessions are cached and written to files under a temporary folder,
 * registers HttpSessionLogListener, and sends this package's log4j output into a StringWriter.
 * Page creates a session that holds a Bound attribute and prints the session id; a second request
 * with "end" invalidates that session. The test expects four lines in order for the same id:
 * created, will passivate, did activate, destroyed.
 */
package com.zallenor.http.session;

import static org.junit.Assert.assertEquals;

import com.zallenor.http.JettyHost;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionLogListenerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A session attribute that a file session store can write. */
	public static class Bound extends HttpSessionActivationLogListener implements Serializable {
	}

	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			if (req.getParameter("end") != null) {
				// Needs the request to carry a live session, because getSession(false) returns
				// null when there is none.
				req.getSession(false).invalidate();
				return;
			}
			HttpSession session = req.getSession();
			// The attribute is an activation listener, so the file store's passivate and activate
			// calls reach it and produce the middle two log lines.
			session.setAttribute("bound", new Bound());
			rsp.getWriter().print(session.getId());
		}
	}

	@Test
	public void logsSessionLife() throws Exception {
		JettyHost host = new JettyHost();
		SessionHandler handler = host.context.getSessionHandler();
		// a request's end writes its session to a file, which passivates the session and activates it again
		DefaultSessionCache cache = new DefaultSessionCache(handler);
		FileSessionDataStore store = new FileSessionDataStore();
		store.setStoreDir(tmp.getRoot());
		cache.setSessionDataStore(store);
		handler.setSessionCache(cache);
		host.context.addEventListener(new HttpSessionLogListener());
		host.context.addServlet(Page.class, "/*");
		StringWriter out = new StringWriter();
		Logger log = Logger.getLogger("com.zallenor.http.session");
		// "%c{1}" prints only the last segment of the logger name, which gives
		// "HttpSessionLogListener sid:..." rather than the full package path.
		WriterAppender appender = new WriterAppender(new PatternLayout("%c{1} %m%n"), out);
		log.addAppender(appender);
		// TRACE lets messages at any level from this package reach the appender.
		log.setLevel(Level.TRACE);
		host.start();
		try {
			// The reply text starts with the status and a newline ("200\n", as the next line shows
			// for an empty body), so substring(4) leaves just the session id.
			String id = JettyHost.call(host.url("/"), null).substring(4);
			assertEquals("200\n", JettyHost.call(host.url("/?end"), null, "Cookie", "JSESSIONID=" + id));
			assertEquals("HttpSessionLogListener sid:" + id + " Created.\n"
					+ "HttpSessionActivationLogListener sid:" + id + " Will Passivate.\n"
					+ "HttpSessionActivationLogListener sid:" + id + " Did Activate.\n"
					+ "HttpSessionLogListener sid:" + id + " Destroyed.\n", out.toString());
		} finally {
			host.stop();
			// The logger outlives this test in the JVM, so the appender has to be detached.
			log.removeAppender(appender);
		}
	}
}
