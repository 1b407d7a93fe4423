/*
 * Times each request through the rest of the chain and writes a "uri,seconds" line to a log4j
 * logger kept per URI. Each logger is created the first time its URI is seen, with its own
 * PeriodRollingFileAppander built from the init parameters. It is cached in the ServletContext as
 * "logger." + uri and recorded in uris, so destroy can remove both the attribute and the
 * appenders. Logger creation and destroy both synchronize on the filter instance.
 */
package com.zallenor.http.api;

import com.zallenor.utils.log.PeriodRollingFileAppander;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class PerformanceLogFilter implements Filter {
	private ServletContext ctx;
	private String directory;
	private String datePattern;
	private String suffix;
	private String layout;
	private long period;
	private final List<String> uris = new ArrayList<String>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		ctx = filterConfig.getServletContext();
		// Defaults to a performance folder under log/ named after the servlet context.
		directory = readParameter(filterConfig, "directory", "log/"
				+ ctx.getServletContextName() + "/performance");
		datePattern = readParameter(filterConfig, "datePattern", ".yyyyMMdd-HHmm");
		suffix = readParameter(filterConfig, "suffix", ".plg");
		layout = readParameter(filterConfig, "layout",
				"%d{yyyy/MM/dd HH:mm:ss},%m%n");
		try {
			// A non-numeric period falls back to 1.
			period = Long.parseLong(readParameter(filterConfig, "period","1"));
		} catch (Exception e) {
			e.printStackTrace();
			period = 1L;
		}

	}

	/**
	 * Only a missing parameter gets the default; an empty value is kept as it is.
	 */
	private static String readParameter(FilterConfig filterConfig, String key, String default_value) {
		String value = filterConfig.getInitParameter(key);
		return value == null ? default_value : value;
	}


	@Override
	public synchronized void destroy() {
		for (String uri : uris) {
			ctx.removeAttribute("logger." + uri);
			Logger.getLogger(uri).removeAllAppenders();
		}
		uris.clear();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp,
			FilterChain chain) throws IOException, ServletException {
		// The elapsed time covers everything downstream; if the chain throws, no line is logged.
		long start = System.currentTimeMillis();
		chain.doFilter(req, rsp);
		long end = System.currentTimeMillis();
		String uri = getURI((HttpServletRequest)req);
		final StringBuilder sb = new StringBuilder(uri);
		sb.append(',');
		// Milliseconds become seconds as a float, so 1234 ms is written as 1.234.
		sb.append((end - start) / 1000f);
		Logger log;
		// The lock ensures that concurrent first requests for the same URI create only one
		// appender.
		synchronized (this) {
			log = (Logger) ctx.getAttribute("logger." + uri);
			if (log == null) {
				// The file prefix is the last path segment: "/api/user/list" gives "list", and "/"
				// splits into an empty array, which gives "".
				String[] strs = uri.split("/");
				String perfix = strs.length > 0 ? strs[strs.length - 1] : "";
				Appender app = new PeriodRollingFileAppander(directory, datePattern, perfix, suffix, period);
				app.setLayout(new PatternLayout(layout));
				log = Logger.getLogger(uri);
				// Logger.getLogger returns the shared logger for this name, so any appenders it
				// already had are removed first.
				log.removeAllAppenders();
				log.setLevel(Level.INFO);
				log.addAppender(app);
				ctx.setAttribute("logger." + uri, log);
				uris.add(uri);
			}
		}
		// Logging happens outside the lock; only the lookup and creation are serialized.
		log.info(sb.toString());
	}

	/**
	 * Overridable; each distinct value it returns gets its own logger and file.
	 */
	protected String getURI(HttpServletRequest req) {
		return req.getRequestURI();
	}

}
