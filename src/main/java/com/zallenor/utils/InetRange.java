/*
 * Holds inclusive IPv4 ranges as pairs of longs and answers membership by scanning them in turn.
 * Named instances live in a static registry and are created on their first lookup.
 */
package com.zallenor.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IPv4 address ranges kept under a name.
 */
public class InetRange {
	/**
	 * Only touched inside the synchronized getInetRange. Entries are never removed, so one name
	 * always maps to the same instance.
	 */
	private static final Map<String, InetRange> ranges = new HashMap<String, InetRange>();

	// each entry holds the first and the last address of a range
	private final List<long[]> list = new CopyOnWriteArrayList<long[]>();

	public static synchronized InetRange getInetRange(String name) {
		InetRange range = ranges.get(name);
		if (range == null) {
			range = new InetRange();
			ranges.put(name, range);
		}
		return range;
	}

	// one address "a.b.c.d" or a range "a.b.c.d-e.f.g.h"
	public void addIPRange(String iprange) {
		int idx = iprange.indexOf('-');
		if (idx < 0) {
			long ip = TransUtils.Ip2long(iprange);
			list.add(new long[] { ip, ip });
		} else {
			list.add(new long[] { TransUtils.Ip2long(iprange.substring(0, idx)),
					TransUtils.Ip2long(iprange.substring(idx + 1)) });
		}
	}

	public long[][] getAll() {
		return list.toArray(new long[0][]);
	}

	public boolean contains(InetAddress addr) {
		// Any address that is not IPv4, such as IPv6, is never in range.
		if (!(addr instanceof Inet4Address)) {
			return false;
		}
		return contains(TransUtils.Ip2long(addr.getHostAddress()));
	}

	public boolean contains(long ip) {
		for (long[] range : list) {
			// Both ends are inclusive, so a single address stored as {ip, ip} matches itself.
			if (ip >= range[0] && ip <= range[1]) {
				return true;
			}
		}
		return false;
	}
}
