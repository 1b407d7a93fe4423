/*
 * Holds query parameters as a list of string values per key. The map can be filled from a parsed
 * query string, edited through chained calls, and rendered back into a string that starts with
 * '?'. Values are URL-encoded on output with the configured charset unless urlencode is false. The
 * no-arg and query-string constructors turn encoding on with UTF-8.
 */
package com.zallenor.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP QueryParams. 
 * 
 * @see HttpUtil#parseQueryString(String)
 */
public class QueryParams {

	private boolean urlencode;
	private String encoding;
	private Map<String,List<String>> kvmap = new HashMap<String, List<String>>();
	
	public QueryParams() {
		this(true,"UTF-8");
	}
	
	public QueryParams(String queryString) {
		this();
		// Values from the parsed string are already URL-decoded, so toQueryString encodes them
		// again.
		kvmap.putAll( HttpUtil.parseQueryString(queryString) );
	}
	
	public QueryParams(boolean urlencode, String encoding) {
		super();
		this.urlencode = urlencode;
		this.encoding = encoding;
	}
	
	public QueryParams( QueryParams rhs ) {
		this.urlencode = rhs.urlencode;
		this.encoding = rhs.encoding;
		for( Map.Entry<String,List<String>> entry : rhs.kvmap.entrySet() ) {
			// Each value list is copied, so later add() calls on the copy leave rhs unchanged.
			this.kvmap.put( entry.getKey(), new ArrayList<String>(entry.getValue()) );
		}
	}
	
	public List<String> getValues( String key ) {
		// Returns the live internal list, or null for an absent key.
		return kvmap.get(key);
	}
	
	public String getValue( String key ) {
		List<String> values = kvmap.get(key);
		if( values != null && !values.isEmpty() ) {
			return values.get(0);
		}
		return null;
	}
	
	/**
	 * Add value to the <code>value</code> list of <code>key</code>
	 * @see #setParam(String, Object)
	 */
	public QueryParams add( String key, Object value ) {
		List<String> values = kvmap.get(key);
		if( values == null ) {
			values = new ArrayList<String>();
			kvmap.put(key, values);
		}
		// The value must be non-null because its toString() is called; the same holds for
		// setParam.
		values.add(value.toString());
		return this;
	}

	/**
	 * Replace the <code>value</code> list of <code>key</code> with a single value
	 * @see #add(String, Object)
	 */
	public QueryParams setParam( String key, Object value ) {
		List<String> values = new ArrayList<String>();
		values.add(value.toString());
		kvmap.put(key, values);
		return this;
	}

	public QueryParams del( String key ) {
		kvmap.remove(key);
		return this;
	}

	public QueryParams clear() {
		kvmap.clear();
		return this;
	}
	
	public boolean hasKey( String key ) {
		return kvmap.containsKey(key);
	}

	public String toQueryString() {
		StringBuilder sb = new StringBuilder("?");
		// Keys come out in HashMap order, not insertion order, and are not encoded; an empty map
		// yields just '?'.
		for( Iterator<Map.Entry<String,List<String>>> i = kvmap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String,List<String>> entry = i.next();
			for( Iterator<String> j = entry.getValue().iterator();j.hasNext(); ) {
				sb.append(entry.getKey());
				sb.append( '=' );
				try {
					// Only one branch of the conditional runs, so j.next() advances once per
					// value; {a:[1,2]} becomes '?a=1&a=2'.
					sb.append(urlencode ? URLEncoder.encode(j.next(),encoding) : j.next());
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(encoding+" is not supported", e);
				}
				if( j.hasNext() ) {
					sb.append('&');
				}
			}
			if( i.hasNext() ) {
				sb.append('&');
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toQueryString();
	}
}
