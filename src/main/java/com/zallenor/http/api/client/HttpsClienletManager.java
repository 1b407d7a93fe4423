/*
 * Keeps HTTPS clients per URL string in two static maps, one for plain clients and one for
 * encrypting clients. Under class-level synchronization, each getter returns the stored instance
 * on a hit, and on a miss creates one and stores it.
 */
package com.zallenor.http.api.client;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Http/Https Client Manager for easy pooling
 * 
 */
public class HttpsClienletManager {

	private static final Logger log = Logger.getLogger(HttpClienletManager.class);
	private static final Map<String, HttpsClienlet> clientMap = new HashMap<String, HttpsClienlet>();
	private static final Map<String, HttpsClienlet> encryptClientMap = new HashMap<String, HttpsClienlet>();

	public static synchronized HttpsClienlet getHttpsClienlet(String url) throws MalformedURLException {
		HttpsClienlet c = clientMap.get(url);
		if (null == c) {
			c = new HttpsClienlet(url);
			clientMap.put(c.getURL(), c);
		}
		log.debug("HttpClienlet connect to " + c.getURL());
		return c;
	}

	public static synchronized HttpsClienlet getEncryptHttpsClienlet(String url)
			throws MalformedURLException {
		HttpsClienlet c = encryptClientMap.get(url);
		if (null == c) {
			c = new EncryptHttpsClienlet(url);
			// This follows the same keying as getHttpsClienlet. It is the map that
			// HttpClienletManager.getEncryptClient reaches when isSSL is true.
			encryptClientMap.put(c.getURL(), c);
		}
		log.debug("EncryptHttpClienlet connect to " + c.getURL());
		return c;
	}
}
