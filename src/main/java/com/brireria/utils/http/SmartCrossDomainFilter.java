/*
 * Adds cross-origin response headers to requests whose Origin header matches a configured list,
 * then passes every request on down the chain. init reads the allowed origins from a
 * servlet-context attribute into a set. doFilter checks that set on each request, and sendHeader
 * writes the headers. If init finds no attribute, the set stays null and requests pass through
 * untouched.
 */
package com.brireria.utils.http;

import com.zallenor.utils.ThreadUtils;
import com.zallenor.utils.log.Log4JUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SmartCrossDomainFilter implements Filter {
	private static final Logger log = Log4JUtils.getLogger(ThreadUtils.getCurrentClassName());
	/**
	 * Null until init finds the context attribute. It is filled once in init and only read
	 * afterwards. An entry of "*" allows every origin.
	 */
	Set<String> enabledDomains;

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// An absent or empty list skips all header work for every request.
		if ((response instanceof HttpServletResponse) && enabledDomains != null && !enabledDomains.isEmpty()) {
			HttpServletRequest req = (HttpServletRequest) request;

			String reqorig = req.getHeader("Origin");
			// With no Origin header, nothing is added.
			if (reqorig != null) {
				//ok so it's cross domain request, if we allow that domain ... go to work
				if (enabledDomains.contains("*")) {
					sendHeader(response, "*");
				} else if (enabledDomains.contains(reqorig)) {
					// This is exact string equality, so scheme, host and port must all equal one
					// configured entry.
					sendHeader(response, reqorig);
				}
			}
		}
		// Runs whether or not headers were added, so a request from an origin that is not listed
		// still reaches the resource, only without the permission headers.
		chain.doFilter(request, response);
	}

	private void sendHeader(ServletResponse response, String domain) {
		HttpServletResponse rsp = (HttpServletResponse) response;
		rsp.setHeader("X-Content-Type-Options", "nosniff");

		rsp.setHeader("Access-Control-Allow-Credentials", "true");
		rsp.setHeader("Access-Control-Allow-Methods", "OPTIONS, HEAD, GET, POST, PUT, DELETE");
		rsp.setHeader("Access-Control-Allow-Headers", "X-File-Name, X-File-Type, X-File-Size");
		rsp.setHeader("Access-Control-Allow-Origin", domain);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The attribute must be a List of String, or init fails with a ClassCastException.
		// Duplicate entries collapse in the set.
		List<String> list = (List<String>) filterConfig.getServletContext().getAttribute("environment.crossdomain.domain");
		if (list != null) {
			enabledDomains = new HashSet<String>(list.size());
			enabledDomains.addAll(list);
			log.info("enabledDomains:" + list);
		}

	}

}
