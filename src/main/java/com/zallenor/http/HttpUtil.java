/*
 * Static helpers that turn servlet request data (headers, cookies, query parameters) into maps
 * keyed by name, and build URLs by appending UTF-8-encoded parameters. getValue(String,
 * HttpServletRequest) ties the parsers together: it builds all three maps, then searches them in a
 * fixed order. The cookie helpers return unmodifiable or empty maps, while the header and query
 * helpers return fresh mutable HashMaps.
 */
package com.zallenor.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HttpUtil {
	
	public static String getValue( String key, HttpServletRequest req ) {
		Map<String,List<String>> header = getHeaderValues(req);
		Map<String,Cookie> cookies = toCookieMap(req.getCookies());
		Map<String,List<String>> params = parseQueryString(req.getQueryString());
		return getValue(key, header, cookies, params);
	}
	
	/**
	 * Lookup order is header, then cookie, then query parameter. The first hit wins and only its
	 * first value is returned, and an empty string rather than null means no source had the key.
	 * Keys are matched by exact map lookup, so header-name case must match the stored name.
	 */
	public static String getValue( String key, Map<String,List<String>> header, Map<String,Cookie> cookies, Map<String,List<String>> params ) {
		List<String> values = header.get( key );
		if( values != null && !values.isEmpty() ) {
			return values.get(0);
		}
		Cookie cookie = cookies.get( key );
		if( cookie != null && cookie.getValue() != null ) {
			return cookie.getValue();
		}
		List<String> param = params.get( key );
		if( param != null && !param.isEmpty() ) {
			return param.get(0);
		}
		return "";
	}
	
	public static Map<String,Cookie> toCookieMap(Cookie[] cookies) {
		if( cookies != null && cookies.length > 0) {
			Map<String,Cookie> cookiemap = new HashMap<String, Cookie>(cookies.length);
			for( Cookie c : cookies ) {
				// A later cookie with the same name replaces an earlier one.
				cookiemap.put(c.getName(), c );
			}
			return Collections.unmodifiableMap(cookiemap);
		}
		return Collections.EMPTY_MAP;
	}
	
	public static Map<String,Cookie> toCookieMap(String headerCookie) {
		return toCookieMap( headerCookie, ";" );
	}
	
	public static Map<String,Cookie> toCookieMap(String headerCookie, String delimiter) {
		String[] cookies = headerCookie== null ? null : headerCookie.split( delimiter );
		if( cookies != null && cookies.length > 0 ) {
			Map<String,Cookie> cookiemap = new HashMap<String, Cookie>(cookies.length);
			for( String cookie : cookies ) {
				// Splits on the first '=' only, so 'a=x=y' gives name 'a' and value 'x=y'. A part
				// without '=' gets an empty value, and double quotes are stripped from the value.
				String[] nvs = cookie.trim().split("=", 2);
				String cookieName = nvs[0];
				String cookieValue = (nvs.length > 1? nvs[1].replaceAll("\"","") : "");
				try {
					// The servlet Cookie constructor rejects names it considers invalid with
					// IllegalArgumentException; such parts are skipped rather than failing the
					// whole header.
					cookiemap.put(cookieName, new Cookie( cookieName, cookieValue ) );
				} catch( IllegalArgumentException ignore) {}
			}
			return Collections.unmodifiableMap(cookiemap);
		}
		return Collections.EMPTY_MAP;
	}
	
	public static Map<String,List<String>> getHeaderValues( HttpServletRequest req ) {
		Map<String,List<String>> headers = new HashMap<String,List<String>>();
		for( Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements();  ) {
			String name = e.nextElement();
			List<String> values = new ArrayList<String>();
			// A header sent more than once keeps every value, in the order the container returns
			// them.
			for( Enumeration<String> v = req.getHeaders( name); v.hasMoreElements(); ) {
				values.add(v.nextElement() );
			}
			headers.put(name, values);
		}
		return headers;
	}

	public static Map<String,List<String>> parseQueryString( HttpServletRequest req ) {
		return parseQueryString(req.getQueryString());
	}
	
	public static Map<String,List<String>> parseQueryString( String queryString ) {
		Map<String,List<String>> params = new HashMap<String,List<String>>();
		// parse key value pair into http parameter
		if( queryString != null ) {
			String[] kvpairs = queryString.split("&");
			String[] pair;
			for( String kvpair :kvpairs ) {
				try {
					// NOTE: parameter name/value should be UTF-8 URL Encoded
					pair = kvpair.split("="); // split before decoding: a value may hold an encoded '='
					for (int i = 0; i < pair.length; i++) {
						// Both name and value are decoded. A malformed percent escape throws
						// IllegalArgumentException, and the catch then keeps the raw, undecoded
						// parts.
						pair[i] = URLDecoder.decode(pair[i], "UTF-8");
					}
				} catch(UnsupportedEncodingException | IllegalArgumentException ignore) {
					pair = kvpair.split("=");
				}
				// A pair is kept only if the split yields at least two parts. 'flag' and 'a='
				// split into one element and are dropped, and for 'a=b=c' only 'b' is stored.
				if( pair.length >= 2 ) {
					String key = pair[0];
					List<String> values = params.get( key );
					if( values == null ) {
						values = new LinkedList<String>();
						params.put(key, values);
					}
					// Repeated keys accumulate, so 'k=1&k=2' maps k to [1, 2].
					values.add( pair[1]);
				}
			}
			return params;
		}
		return params;
	}
	
	public static String makeURL( String url, NameValuePair param ) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(param);
		return makeURL(url, list);
	}

	public static String makeURL( String url, List<NameValuePair> paramList ) {
		if( url == null ) {
			throw new IllegalArgumentException("makeURL(...): argument url couldn't be null!");
		}
		StringBuilder buf = new StringBuilder(url);
		if( paramList == null ) {
			return buf.toString();
		}
		
		final boolean hasQuestionMark = -1 != url.indexOf('?');
		
		int i=0;
		for( NameValuePair param : paramList ) {
			if( i == 0  && !hasQuestionMark ) {
				buf.append('?');
			} else {
				buf.append('&');
			}
			// Names are appended as given and only the value is encoded; a null value is written
			// as empty, giving 'a='.
			buf.append(param.getName()).append('=');
			try {
				String encodedValue = URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "utf-8");									
				buf.append( encodedValue );
				i++;
			} catch( UnsupportedEncodingException e ) {
				throw new IllegalArgumentException("UnsupportedEncodingException:"+e.getMessage());
			}
		}
		return buf.toString();
	}
	
	/**
	 * Name Value Pair easy to use in API
	 * @see #makeURL(String, NameValuePair)
	 * @see #makeURL(String, List) 
	 *
	 */
	@Deprecated
	public static class NameValuePair {
		private String name;
		private Object value;
		
		public NameValuePair(String name, Object value) {
			super();
			this.name = name;
			this.value = value;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value != null ? value.toString() : null;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
	
	/**
	 * Returns one URL per host, in list order, by plain concatenation, or null when the list is
	 * null or empty.
	 */
	public static String[] makeMultiUrl(List<String> hostlist, String uri) {
		if( hostlist != null && !hostlist.isEmpty() ) {
			String[] hosts = new String[hostlist.size()];
			int i=0;
			for(String host:hostlist ) {
				hosts[i++] = host+uri;
			}
			return hosts;
		}
		return null;
	}

}
