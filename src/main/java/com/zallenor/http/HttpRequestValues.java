/*
 * Wraps a servlet request and snapshots its query-string parameters, headers and cookies into maps
 * when it is constructed, while request parameters are copied only when parsePostParameters() is
 * called. Each single-value getter returns the first entry from the matching list getter, or null
 * when that list is empty. List getters fall back to an immutable empty list for a missing name.
 * Post-parameter getters throw IllegalStateException until parsePostParameters() has run.
 */
package com.zallenor.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * HTTP request values class, to store query string, http header, cookie and post parameter.
 */
public class HttpRequestValues {
	
	/**
	 * The constructor replaces these initial maps with the ones HttpUtil builds, so callers never
	 * see the initializer values.
	 */
	Map<String,List<String>> qrystrs = new HashMap<String, List<String>>();
	Map<String,List<String>> headers = new HashMap<String, List<String>>();
	Map<String,List<String>> postparams; // stays null until parsePostParameters() is called
	/**
	 * Never null after construction, because toCookieMap yields an empty map when the request has
	 * no cookies; toString relies on this.
	 */
	Map<String,Cookie> cookies;
	private HttpServletRequest req;


	public HttpRequestValues(HttpServletRequest req) {
		this.req = req;
		this.qrystrs = HttpUtil.parseQueryString(req);
		this.headers = HttpUtil.getHeaderValues(req);
		this.cookies = HttpUtil.toCookieMap(req.getCookies());
	}
	
	/** Make sure call this method when you want to get post parameter values. */
	@SuppressWarnings("unchecked")
	public void parsePostParameters() {
		// Each call rebuilds the map from scratch. Under the servlet API, getParameterMap holds
		// query-string parameters as well as form-body ones, so names here may overlap with
		// qrystrs.
		this.postparams = new HashMap<String, List<String>>();
		Map params = req.getParameterMap();
		for(Map.Entry<String, String[]> e : (Set<Map.Entry<String,String[]>>)params.entrySet() ) {
			// Arrays.asList gives a fixed-size list, so callers must not add to or remove from the
			// lists returned for post parameters.
			postparams.put(e.getKey(), Arrays.asList(e.getValue()));
		}
	}
	
	public List<String> getPostParameterValueList(String name) {
		if( postparams == null ) {
			throw new IllegalStateException("Http request post parameter has not being parsed. call parsePostParameters() first.");
		}
		List<String> values = postparams.get(name);
		return values!=null? values : Collections.EMPTY_LIST;
	}
	
	public String getPostParameterValue(String name) {
		List<String> values = getPostParameterValueList(name);
		return values.isEmpty() ? null : values.get(0);
	}

	public List<String> getQueryStringValueList(String name) {
		List<String> values = qrystrs.get(name);
		return values != null ? values : Collections.EMPTY_LIST;
	}

	public String getQueryStringValue(String name) {
		List<String> values = getQueryStringValueList(name);
		return values.isEmpty() ? null : values.get(0);
	}
	
	public List<String> getHeaderValueList(String name) {
		List<String> values = headers.get(name);
		return values != null ? values : Collections.EMPTY_LIST;
	}

	public String getHeaderValue(String name) {
		List<String> values = getHeaderValueList(name);
		return values.isEmpty() ? null : values.get(0);
	}

	public Cookie getCookie(String name) {
		return cookies.get(name);
	}

	public String getCookieValue(String name) {
		Cookie cookie = getCookie(name);
		return cookie != null ? cookie.getValue() : null;
	}
	
	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Query String:").append(qrystrs).append("\n");
		sb.append("Http Header:").append(headers).append("\n");
		sb.append("Cookie:");
		for(Cookie cookie : cookies.values()) {
			sb.append(ToStringBuilder.reflectionToString(cookie)).append(";"); 
		}
		sb.append("\n");
		sb.append("Post Parameter:").append(postparams).append("\n");
		return sb.toString();
	}
}
