/*
 * Collects this host's network addresses and checks which host:port strings accept a TCP
 * connection. getIps scans the network interfaces once, controlled by two system-property flags
 * read at class load, and caches the list for later calls. selectValidHosts first keeps only
 * entries that start like an IPv4 address via selectIPv4Addresses, then tries a short socket
 * connect to each one.
 */
package com.zallenor.utils;

import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IPUtils {

	private static final Logger log = Logger.getLogger(ThreadUtils
			.getCurrentStackElement().getClassName());

	/**
	 * Read once when the class loads, with false passed as the default. Changing the system
	 * property later has no effect.
	 */
	private static final boolean ADD_IP4_LOCAL_HOST = StringUtils.toBoolean(
			System.getProperty("com.zallenor.utils.IPUtils.add_ip4localhost"),
			false);
	private static final boolean ADD_IPV6 = StringUtils.toBoolean(
			System.getProperty("com.zallenor.utils.IPUtils.add_ipv6"), false);
	static {
		System.out.println("IPUtils" + " ADD_IP4_LOCAL_HOST="
				+ ADD_IP4_LOCAL_HOST + " ADD_IPV6=" + ADD_IPV6);
	}

	/**
	 * Filled on the first successful getIps call and never cleared. The synchronized method guards
	 * both the read and the write.
	 */
	private static ArrayList<String> cacheips;

	public static synchronized ArrayList<String> getIps()
			throws UnknownHostException {
		// Later calls return the same list object, so a caller that modifies it changes the cache.
		// An empty result is cached too.
		if (cacheips != null)
			return cacheips;
		ArrayList<String> ips = new ArrayList<String>();
		Enumeration<NetworkInterface> ifaces = null;
		// A SocketException here leaves ifaces null, and the code falls back to the local host
		// address below.
		try {
			ifaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (ifaces != null) {
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				Enumeration<InetAddress> addresses;
				try {
					log.info("NetworkInterface="+iface.getDisplayName()+" isLoopback:"+iface.isLoopback()+" isUp:"+iface.isUp());
					// Because && binds tighter than ||, setting the flag admits every interface,
					// including loopback and interfaces that are down.
					if (!iface.isLoopback() && iface.isUp()
							|| ADD_IP4_LOCAL_HOST) {
						addresses = iface.getInetAddresses();
						while (addresses.hasMoreElements()) {
							InetAddress addr = addresses.nextElement();
							if (addr instanceof Inet6Address && !ADD_IPV6)
								continue;
							log.info("\tInetAddress "+addr.getHostAddress()+" !isAnyLocalAddress() "+!addr.isAnyLocalAddress());
							if (!addr.isAnyLocalAddress()){
								ips.add(addr.getHostAddress());
								log.info("\tAdded Address "+addr.getHostAddress());
							}
						}
					}
				} catch (SocketException e) {
					// A failure on one interface is printed and the scan moves on to the next one.
					e.printStackTrace();
				}
			}
		} else {
			log.info("ifaces == null");
			ips.add(InetAddress.getLocalHost().getHostAddress());
		}
		cacheips = ips;
		return ips;
	}
	


	public static List<String> selectIPv4Addresses(List<String> ips) {
		List<String> ipv4List = new ArrayList<String>();
		Pattern p = Pattern
				.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}");
		for (String ip : ips) {
			Matcher m = p.matcher(ip);
			if (m.find())
				ipv4List.add(ip);
		}
		return ipv4List;
	}


	public static List<String> selectValidHosts(List<String> hostList) {
		// Null or empty input returns null, not an empty list.
		if (hostList == null || hostList.isEmpty())
			return null;
		hostList = selectIPv4Addresses(hostList);
		List<String> validIpList = new ArrayList<String>();
		for (String hostPort : hostList) {
			int idxColon = hostPort.indexOf(":");
			String host = null;
			int port = 80;
			if (idxColon == -1) {
				host = hostPort;
				port = 80;
			} else {
				host = hostPort.substring(0, idxColon);
				port = Integer.parseInt(hostPort.substring(idxColon + 1).trim());
			}
			Socket socket = null;
			try {
				socket = new Socket();
				int timeoutSec = 2;
				// Waits at most two seconds for the connection. An unreachable or refusing host
				// raises IOException and is skipped.
				socket.connect(new InetSocketAddress(host, port), timeoutSec * 1000);
			} catch (UnknownHostException e) {
				ThreadLocalLogger.getInstance().error(e);
				continue;
			} catch (IOException e) {
				ThreadLocalLogger.getInstance().error(e);
				continue;
			} finally {
				// Runs on success and before each continue, so every socket opened for a probe is
				// closed.
				if (socket != null)
					try {
						socket.close();
					} catch (IOException e) {
					}
			}
			// Only entries that connected are kept, in their input order and in their original
			// host:port form.
			validIpList.add(hostPort);
		}
		return validIpList;
	}

	public static void main(String[] args) throws UnknownHostException {
		System.out.println(getIps());
	}
}
