/*
 * Parses a dotted IPv4 address into its 32-bit value held in a long. It rejects input that does
 * not have four parts, or that has a part outside 0 to 255.
 */
package com.zallenor.utils;

public final class TransUtils {
	private TransUtils() {
	}

	// dotted IPv4 address to its value as a long
	public static long Ip2long(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address:" + ip);
		}
		long value = 0;
		for (String part : parts) {
			int n = Integer.parseInt(part.trim());
			if (n < 0 || n > 255) {
				throw new IllegalArgumentException("not an IPv4 address:" + ip);
			}
			value = (value << 8) | n;
		}
		return value;
	}
}
