/*
 * Sends one request to a fixed URL on each process call, over a new URLConnection, and reads the
 * reply. The proxy, the two timeouts and the extra request headers are kept as instance state.
 * process configures and opens the connection, then calls the overridable hooks sendRequest and
 * recvResponse in that order; subclasses replace these hooks to transform the body. Equality and
 * hashing depend only on the URL.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpClienlet {

	private static final Logger log = Logger.getLogger(HttpClienlet.class);
	/**
	 * Milliseconds. It stays 0 unless it is set, and URLConnection treats 0 as no timeout; the
	 * same holds for readTimeout.
	 */
	protected int connTimeout;
	protected int readTimeout;
	protected String url;
	protected Proxy proxy;
	/**
	 * setProperties replaces this map with the caller's own map, so later addRequestProperty calls
	 * write into that map.
	 */
	protected Map<String, String> reqProps = new HashMap<String, String>();

	protected HttpClienlet(String url) throws MalformedURLException {
		this(url, null);
	}

	protected HttpClienlet(String url, String proxyhost, int proxyport)
			throws MalformedURLException {
		this(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)));
	}

	protected HttpClienlet(String url, Proxy proxy) throws MalformedURLException {
		if (url == null) {
			throw new MalformedURLException("incorrect url:" + url);
		}
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			url = "http://" + url;
		}
		this.url = url;

		this.proxy = proxy;
	}

	public void addRequestProperty(String key, String value) {
		reqProps.put(key, value);
	}

	/**
	 * 進行實際 HttpClienlet 請求
	 */
	public void process(HttpClienletRequest req, HttpClienletResponse rsp) throws APIException,
			IOException {
		InputStream in = null;
		URLConnection conn = null;
		OutputStream out = null;
		try {
			// A new connection is opened on every call. A null proxy means no proxy is passed to
			// openConnection.
			conn = (proxy == null) ? new URL(url).openConnection() : new URL(url)
					.openConnection(proxy);
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Headers must be added before connect(), because request properties cannot be set
			// once the connection is open.
			if (!reqProps.isEmpty()) {
				for (String key : reqProps.keySet()) {
					conn.addRequestProperty(key, reqProps.get(key));
				}
			}
			conn.connect();
			out = conn.getOutputStream();
			sendRequest(req, out);
			// The request body is flushed before getInputStream, which completes the request and
			// waits for the reply.
			out.flush();
			in = conn.getInputStream();
			recvResponse(rsp, in);
		} finally {
			// Both streams are closed whether or not an exception was thrown. in is still null if
			// the failure happened before the response was opened.
			IOUtils.closeQuitely(in, out);
		}
	}

	protected void sendRequest(HttpClienletRequest req, OutputStream out)
			throws APIException, IOException {
		// With trace logging on, the request is rendered twice, once into a buffer for the log and
		// once onto the stream, so sendToOutputStream must give the same output when called twice.
		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			req.sendToOutputStream(baos);
			log.trace("tx xml:" + new String(baos.toByteArray(), "utf-8"));
		}
		req.sendToOutputStream(out);
	}

	protected void recvResponse(HttpClienletResponse rsp, InputStream in) throws APIException,
			IOException {
		// With trace logging on, the whole response is read into memory and in is replaced by a
		// stream over the same bytes, so rsp still receives the full body.
		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copyIO(in, baos);
			log.trace("rx xml:" + new String(baos.toByteArray(), "utf-8"));
			in = new ByteArrayInputStream(baos.toByteArray());
		}
		rsp.readFromInputStream(in);
	}

	public String getURL() {
		return url;
	}

	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	/**
	 * 取得連線等待時間(豪秒)
	 */
	public int getConnTimeout() {
		return connTimeout;
	}

	/**
	 * 設定連線等待時間(豪秒)
	 */
	public void setConnTimeout(int timeout) {
		this.connTimeout = timeout;
	}

	/**
	 * 取得讀取等待時間(豪秒)
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * 設定讀取等待時間(豪秒)
	 */
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	public void setProperties(Map<String, String> props) {
		this.reqProps = props;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof HttpClienlet) {
			HttpClienlet other = (HttpClienlet) obj;
			// Any HttpClienlet, including any subclass, with an equal URL counts as equal. A null
			// URL is never equal to anything except the same object.
			return (url != null) ? url.equals(other.url) : false;
		}
		return false;
	}

}
