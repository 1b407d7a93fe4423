/*
 * Runs each request over an HttpsURLConnection that uses a newly initialised SSLContext. process
 * follows the base version but also installs that context's socket factory. It maps setup and
 * connect failures to APIException, and it closes the streams and disconnects in nested finally
 * blocks. sendRequest and recvResponse are the inherited hooks, which subclasses can replace.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsClienlet extends HttpClienlet {

	protected HttpsClienlet(String url) throws MalformedURLException {
		this(url, null);
	}

	protected HttpsClienlet(String url, String proxyhost, int proxyport)
			throws MalformedURLException {
		this(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)));
	}

	protected HttpsClienlet(String url, Proxy proxy) throws MalformedURLException {
		super(url, proxy);
		if (url == null) {
			throw new MalformedURLException("incorrect url:" + url);
		}
		if (!(url.startsWith("https://"))) {
			url = "https://" + url;
		}
		this.url = url;
	}

	@Override
	public void process(HttpClienletRequest req, HttpClienletResponse rsp) throws APIException, IOException {
		HttpsURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// A new context is created on every call. Passing null key and trust managers to init
			// makes it use the JSSE default managers.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			conn = (proxy == null) ? (HttpsURLConnection) new URL(url).openConnection() : (HttpsURLConnection) new URL(url)
					.openConnection(proxy);
			// The factory is set on this connection only and does not change the JVM-wide default.
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (!reqProps.isEmpty()) {
				for( String key : reqProps.keySet()){
					conn.addRequestProperty(key, reqProps.get(key));
				}
			}
			conn.connect();
			out = conn.getOutputStream();
			sendRequest(req, out);
			in = conn.getInputStream();
			recvResponse(rsp, in);
		} catch (KeyManagementException e) {
			throw new APIException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new APIException(e);
		} catch (ConnectException e) {
			// Only ConnectException is tagged NETWORK_ERROR. Other IOExceptions, such as timeouts,
			// propagate unchanged.
			throw new APIException(APIException.NETWORK_ERROR, e);
		} finally {
			// The output is flushed here, after the response has been read. The inner finally
			// still closes in and disconnects if flush or close throws.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Only HttpsClienlet instances with an equal URL match. hashCode is inherited and is still
		// based on the URL.
		if (obj instanceof HttpsClienlet) {
			HttpsClienlet other = (HttpsClienlet) obj;
			return (url != null) ? url.equals(other.url) : false;
		}
		return false;
	}

}
