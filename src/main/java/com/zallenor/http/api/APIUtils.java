/*
 * Keeps one log key per request and converts dates and booleans to and from strings. Both
 * getLogUUID overloads store the key as a request attribute under KEY_LOGUUID, so after the first
 * call in a request every later call returns the same value. Date methods either share one
 * "yyyy-MM-dd HH:mm:ss" formatter under a lock or build a fresh formatter from the given pattern,
 * and a parse failure becomes a RuntimeException.
 */
package com.zallenor.http.api;

import com.zallenor.http.HttpUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class APIUtils {
	
	/**
	 * Request attribute name that holds the log key once one of the getLogUUID overloads has set
	 * it.
	 */
	public static String KEY_LOGUUID = "com.zallenor.api.server.logkey";
	
	
	public static String getLogUUID(ServletRequest req){
		String uuid = (String)req.getAttribute(KEY_LOGUUID);
		if(uuid == null){
			uuid = UUID.randomUUID().toString();
			req.setAttribute(KEY_LOGUUID,uuid); 
		}
		return uuid;
	}
	
	
	/**
	 * A key already on the request wins. Otherwise each name in keys is tried in order through
	 * HttpUtil.getValue, and the first non-empty value is used. If none gives one, a random UUID
	 * is used. The result is stored on the request either way.
	 */
	public static String getLogUUID(HttpServletRequest req,String...keys){
		String uuid = (String)req.getAttribute(KEY_LOGUUID);
		if(uuid != null){
			return uuid;
		}
		for(String key : keys){
			uuid = HttpUtil.getValue(key, req);
			if(uuid != null && uuid.length() > 0){
				break;
			}
		}
		if(uuid == null || uuid.length() == 0){
			uuid = UUID.randomUUID().toString();
		}
		req.setAttribute(KEY_LOGUUID,uuid);
		return uuid;
	}
	

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in
	 * synchronized (formatter).
	 */
	private final static SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static Date parseDate(String dateStr, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(dateStr);
		} catch (ParseException e) {
			throw new RuntimeException(dateStr + " parse error.", e);
		}
	}

	public static Date parseDate(String dateStr) {
		try {
			synchronized (formatter) {
				return formatter.parse(dateStr);
			}
		} catch (ParseException e) {
			throw new RuntimeException(dateStr + " parse error.", e);
		}
	}

	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String toString(Date date) {
		synchronized (formatter) {
			return formatter.format(date);
		}
	}

	public static String toString(boolean b) {
		return b ? "1" : "0";
	}

	public static String toString(Boolean b) {
		return b.booleanValue() ? "1" : "0";
	}

	/**
	 * The argument is typed Object, so the casts are needed to reach the Boolean and Date
	 * overloads; anything else goes through String.valueOf, which turns null into "null".
	 */
	public static String toString(Object o) {
		// just for Date && Boolean
		if (o instanceof java.lang.Boolean) {
			return toString((Boolean) o);
		} else if (o instanceof java.util.Date) {
			return toString((Date) o);
		} else {
			return String.valueOf(o);
		}
	}



}
