/*
 * Performs HTTPS requests with a host name check that passes only for the first entry of a list
 * the caller supplies. process opens an HttpsURLConnection, installs that verifier, adds headers,
 * and then calls the inherited sendRequest and recvResponse hooks. Afterwards it closes the
 * streams and disconnects in nested finally blocks. The class extends HttpClienlet directly, so
 * the connection keeps the default SSL socket factory of HttpsURLConnection.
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
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsDefaultCertificatedClienlet extends HttpClienlet {

	/**
	 * The list may be null. The verifier reads only index 0.
	 */
	private List<String> trustSites;
	
	protected HttpsDefaultCertificatedClienlet(String url, List<String> trustSites) throws MalformedURLException {
		this(url, null, trustSites);
	}

	protected HttpsDefaultCertificatedClienlet(String url, String proxyhost, int proxyport, List<String> trustSites)
			throws MalformedURLException {
		this(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)), trustSites);
	}

	protected HttpsDefaultCertificatedClienlet(String url, Proxy proxy, List<String> trustSites) throws MalformedURLException {
		super(url, proxy);
		if (url == null) {
			throw new MalformedURLException("incorrect url:" + url);
		}
		if (!(url.startsWith("https://"))) {
			url = "https://" + url;
		}
		this.url = url;
		this.trustSites = trustSites;
	}

	@Override
	public void process(HttpClienletRequest req, HttpClienletResponse rsp) throws APIException,
			IOException {
		HttpsURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// 初始化 https客戶端
			conn = (proxy == null) ? (HttpsURLConnection) new URL(url)
					.openConnection() : (HttpsURLConnection) new URL(url)
					.openConnection(proxy);
			// Timeouts are in milliseconds, and a value of 0 means wait without limit.
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// 只接受與第一個信任站台相符的主機名稱
			conn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// HttpsURLConnection calls this verifier only when the URL host does not match
					// the identity in the server certificate. A null or empty list rejects every
					// such host. The match is an exact, case-sensitive equality, so the list [A,
					// B] accepts only hostname A.
					if( trustSites == null || trustSites.isEmpty()){
						return false;
					}else{
						if( hostname.equals(trustSites.get(0)) ){
							return true;
						}else{
							return false;
						}
					}
				}
			});
			if (!reqProps.isEmpty()) {
				for (String key : reqProps.keySet()) {
					conn.addRequestProperty(key, reqProps.get(key));
				}
			}
			conn.connect();
			out = conn.getOutputStream();
			sendRequest(req, out);
			in = conn.getInputStream();
			recvResponse(rsp, in);
		} catch (ConnectException e) {
			// A refused or failed connect is reported as NETWORK_ERROR. Other IOExceptions pass
			// through unchanged.
			throw new APIException(APIException.NETWORK_ERROR, e);

		} finally {
			// The output stream is flushed and closed only after the response has been handled.
			// The inner finally still closes in and disconnects if that step throws.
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
		// Only instances of this class with an equal URL match. The inherited URL-based hashCode
		// stays consistent with this.
		if (obj instanceof HttpsDefaultCertificatedClienlet) {
			HttpsDefaultCertificatedClienlet other = (HttpsDefaultCertificatedClienlet) obj;
			return (url != null) ? url.equals(other.url) : false;
		}
		return false;
	}

	private TrustManager[] getTrustManager() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		return trustAllCerts;
	}

}
