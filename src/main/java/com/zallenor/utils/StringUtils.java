/*
 * String helpers: parsing a boolean with a default, joining strings or arbitrary objects with
 * arrays flattened one level, and left-padding ints with zeros.
 */
package com.zallenor.utils;

import java.lang.reflect.Array;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean toBoolean(String text, boolean dflt) {
		// Null or blank text gives dflt. Otherwise only "true", in any letter case and ignoring
		// surrounding spaces, gives true.
		if (text == null || text.trim().length() == 0) {
			return dflt;
		}
		return Boolean.parseBoolean(text.trim());
	}

	public static String strcat(String... strs) {
		StringBuilder sb = new StringBuilder();
		for (String s : strs) {
			// A null element appends the text "null".
			sb.append(s);
		}
		return sb.toString();
	}

	// joins String.valueOf of each argument; the elements of an array argument are joined in its place
	public static String objcat(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objs) {
			if (o != null && o.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(o); i++) {
					sb.append(String.valueOf(Array.get(o, i)));
				}
			} else {
				sb.append(String.valueOf(o));
			}
		}
		return sb.toString();
	}

	public static String padLeadingZero(int value, int width) {
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		// Zeros are added until the width is reached. For example, (7, 3) gives "007", while
		// (1234, 2) stays "1234".
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
