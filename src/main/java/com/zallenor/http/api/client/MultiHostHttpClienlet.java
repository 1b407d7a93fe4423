/*
 * Sends one request by trying each URL of a HostList in iteration order until one exchange
 * completes, moving to the next host after a socket error or timeout. process opens a connection
 * per host, through the proxy when one is set, applies the timeouts and stored request properties,
 * then hands the output stream to sendRequest and the input stream to recvResponse. With trace
 * logging on, both helpers buffer the payload in memory so it can be logged as UTF-8 text and
 * still be sent or parsed. Equality and hashing rest on the host list alone.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultiHostHttpClienlet {
	private static final Logger log = Logger.getLogger(MultiHostHttpClienlet.class);
	/**
	 * Milliseconds handed to URLConnection; both stay 0 unless set, which the JDK treats as no
	 * timeout.
	 */
	protected int connTimeout;
	protected int readTimeout;
	protected HostList hosts;
	protected Proxy proxy = null;
	/**
	 * setProperties stores the caller's map itself, not a copy, so later changes to that map reach
	 * every request.
	 */
	protected Map<String, String> reqProps = new HashMap<String, String>();

	protected MultiHostHttpClienlet(HostList hosts)
			throws MalformedURLException {
		this(hosts, null);
	}

	protected MultiHostHttpClienlet(HostList hosts, String proxyhost,
			int proxyport) throws MalformedURLException {
		this(hosts, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost,
				proxyport)));
	}

	protected MultiHostHttpClienlet(HostList hosts, Proxy proxy)
			throws MalformedURLException {
		// An empty list passes this check; process then throws ConnectException without trying
		// anything.
		if (hosts == null) {
			throw new MalformedURLException("incorrect url:" + hosts);
		} else {
			this.hosts = hosts;
			this.proxy = proxy;
		}
	}

	public void addRequestProperty(String key, String value) {
		this.reqProps.put(key, value);
	}

	public void process(HttpClienletRequest req, HttpClienletResponse rsp)
			throws APIException, IOException {
		// The first host whose full exchange succeeds ends the call; the rest are never contacted.
		for (String host : hosts) {
			InputStream in = null;
			OutputStream out = null;
			try {
				URLConnection conn = this.proxy == null ? (new URL(host))
						.openConnection() : (new URL(host)).openConnection(
						this.proxy);
				conn.setConnectTimeout(this.connTimeout);
				conn.setReadTimeout(this.readTimeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				if (!this.reqProps.isEmpty()) {
					Iterator itr = this.reqProps.keySet().iterator();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						conn.addRequestProperty(key, this.reqProps
								.get(key));
					}
				}
				// Request properties must be added before connect, and the output is written
				// before getInputStream, which reads the reply.
				conn.connect();
				out = conn.getOutputStream();
				this.sendRequest(req, out);
				out.flush();
				in = conn.getInputStream();
				this.recvResponse(rsp, in);
				return;
			} catch (SocketException | SocketTimeoutException e) {
				log.error("error on connect to " + host, e);
				continue;
			} finally {
				// Also runs on success, closing both streams before process returns.
				IOUtils.closeQuitely(in, out);
			}
		}

		// Reached when every host failed with a caught exception, or the list is empty.
		throw new ConnectException("error on all host:" + this.hosts);
	}

	protected void sendRequest(HttpClienletRequest req, OutputStream out)
			throws APIException, IOException {
		// With trace on, req writes itself twice, once to the buffer and once to the wire.
		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			req.sendToOutputStream(baos);
			log.trace("tx xml:" + new String(baos.toByteArray(), "utf-8"));
		}

		req.sendToOutputStream(out);
	}

	protected void recvResponse(HttpClienletResponse rsp, InputStream in)
			throws APIException, IOException {
		// The whole reply is read into memory, then replayed from the same bytes so rsp parses
		// exactly what was logged.
		if (log.isTraceEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copyIO(in, baos);
			log.trace("rx xml:" + new String(baos.toByteArray(), "utf-8"));
			in = new ByteArrayInputStream(baos.toByteArray());
		}

		rsp.readFromInputStream(in);
	}

	public HostList getHostList() {
		return this.hosts;
	}

	public Proxy getProxy() {
		return this.proxy;
	}

	public int hashCode() {
		return this.hosts.hashCode();
	}

	public int getConnTimeout() {
		return this.connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setProperties(Map<String, String> props) {
		this.reqProps = props;
	}

	/**
	 * Proxy, timeouts and request properties are ignored; two clients with equal host lists are
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof MultiHostHttpClienlet) {
			MultiHostHttpClienlet other = (MultiHostHttpClienlet) obj;
			return this.hosts != null ? this.hosts.equals(other.hosts) : false;
		} else {
			return false;
		}
	}
}
