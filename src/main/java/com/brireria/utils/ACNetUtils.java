package com.brireria.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

public class ACNetUtils {

	/**
	 * Opens a TCP connection to the address; throws when it cannot connect within the timeout.
	 */
	public static boolean isActiveHost(SocketAddress addr, int timeoutMillis) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(addr, timeoutMillis);
			return true;
		} finally {
			socket.close();
		}
	}
}
