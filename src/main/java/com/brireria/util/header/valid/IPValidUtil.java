package com.brireria.util.header.valid;

import com.zallenor.utils.InetRange;

import java.util.List;

/**
 * Trusted IP check over entries in InetRange's forms: "a.b.c.d" or "a.b.c.d-e.f.g.h".
 * 
 */
public class IPValidUtil {

	public static boolean isTrustIP(List<String> trustSites, long ip) {
		InetRange trusted = new InetRange();
		for (String site : trustSites) {
			trusted.addIPRange(site);
		}
		return trusted.contains(ip);
	}
}
