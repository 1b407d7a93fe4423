/*
 * Servlet response wrapper that adds nothing and passes every call to the wrapped response.
 */
package com.zallenor.http.api;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpResponseWrapper extends HttpServletResponseWrapper {

	public HttpResponseWrapper(HttpServletResponse rsp) {
		super(rsp);
	}
}
