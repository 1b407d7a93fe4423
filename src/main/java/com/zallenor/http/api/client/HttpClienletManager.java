/*
 * Keeps one client per URL string for each client kind, in separate static maps, so repeated
 * lookups return the same configured instance. Each getter is synchronized on the class; it checks
 * its map, and on a miss it builds a client and stores it. getEncryptClient picks between this
 * class and HttpsClienletManager according to an SSL flag.
 */
package com.zallenor.http.api.client;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Http/Https Client Manager for easy pooling
 * 
 */
public class HttpClienletManager {

	private static final Logger log = Logger.getLogger(HttpClienletManager.class);
	private static final Map<String, HttpClienlet> clientMap = new HashMap<String, HttpClienlet>();
	private static final Map<String, HttpClienlet> httpsClientMap = new HashMap<String, HttpClienlet>();
	private static final Map<String, HttpClienlet> certificatedClientMap = new HashMap<String, HttpClienlet>();
	private static final Map<String, HttpClienlet> encryptClientMap = new HashMap<String, HttpClienlet>();
	private static final Map<String, HttpClienlet> oeoLaClientMap = new HashMap<String, HttpClienlet>();

	public static synchronized HttpClienlet getHttpClienlet(String url) throws MalformedURLException {
		HttpClienlet c = clientMap.get(url);
		if (null == c) {
			c = new HttpClienlet(url);
			clientMap.put(c.getURL(), c);
		}
		log.debug("HttpClienlet connect to " + c.getURL());
		return c;
	}

	public static synchronized HttpClienlet getHttpsClienlet(String url) throws MalformedURLException {
		HttpClienlet c = httpsClientMap.get(url);
		if (null == c) {
			c = new HttpsClienlet(url);
			httpsClientMap.put(c.getURL(), c);
		}
		log.debug("HttpClienlet connect to " + c.getURL());
		return c;
	}
	
	/**
	 * trustSites is used only when the client is first created. A later call with the same url
	 * returns the cached client and ignores the new list.
	 */
	public static synchronized HttpClienlet getHttpsDefaultCertificatedClienlet(String url, List<String> trustSites) throws MalformedURLException {
		HttpClienlet c = certificatedClientMap.get(url);
		if (null == c) {
			c = new HttpsDefaultCertificatedClienlet(url, trustSites);
			certificatedClientMap.put(c.getURL(), c);
		}
		log.debug("HttpClienlet connect to " + c.getURL());
		return c;
	}

	public static synchronized HttpClienlet getEncryptHttpClienlet(String url)
			throws MalformedURLException {
		HttpClienlet c = encryptClientMap.get(url);
		if (null == c) {
			c = new EncryptHttpClienlet(url);
			encryptClientMap.put(c.getURL(), c);
		}
		log.debug("EncryptHttpClienlet connect to " + c.getURL());
		return c;
	}

	public static synchronized HttpClienlet getEncryptHttpClienletForOeoLa(String url)
			throws MalformedURLException {
		HttpClienlet c = oeoLaClientMap.get(url);
		if (null == c) {
			c = new EncryptHttpClienletForOeoLa(url);
			oeoLaClientMap.put(c.getURL(), c);
		}
		log.debug("EncryptHttpClienletForOeoLa connect to " + c.getURL());
		return c;
	}
	
	/**
	 * This method is not synchronized, but both branches call synchronized getters. isSSL is
	 * unboxed, so passing null throws a NullPointerException. When isSSL is true, the client comes
	 * from HttpsClienletManager's map, not from the maps in this class.
	 */
	public static HttpClienlet getEncryptClient(String url, Boolean isSSL)
			throws MalformedURLException {
		HttpClienlet c = null;
		if(isSSL){
			c = HttpsClienletManager.getEncryptHttpsClienlet(url);
		}else{
			c = getEncryptHttpClienlet(url);
		}
		return c;
	}

}
