package com.brireria.util.header.valid;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Authorization header value that SGAlgorithm writes:
 * nonce="...",signature_method="...",timestamp="...",signature="..."
 * 
 */
public class HeaderUtil {

	private static final Pattern PAIR = Pattern.compile("\\s*(\\w+)=\"([^\"]*)\"\\s*(,|$)");
	private static final String[] REQUIRED = { "signature_method", "nonce", "timestamp", "signature" };

	/**
	 * @param auth Authorization value
	 * @return the name/value pairs, values as written; null when auth is not of that form or lacks a required name
	 */
	public static Map<String, String> readAuth(String auth) {
		if (auth == null) {
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = PAIR.matcher(auth);
		int pos = 0;
		while (pos < auth.length()) {
			m.region(pos, auth.length());
			if (!m.lookingAt()) {
				return null;
			}
			map.put(m.group(1), m.group(2));
			pos = m.end();
		}
		
		for (String name : REQUIRED) {
			if (!map.containsKey(name)) {
				return null;
			}
		}
		return map;
	}
}
