/*
 * Servlet request wrapper that adds nothing and passes every call to the wrapped request.
 */
package com.zallenor.http.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestWrapper extends HttpServletRequestWrapper {

	public HttpRequestWrapper(HttpServletRequest req) {
		super(req);
	}
}
