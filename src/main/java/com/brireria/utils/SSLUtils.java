/*
 * Builds SSLContext instances for the server and client sides and exposes a host-name verifier and
 * a trust manager that accept every peer. The server context loads a key store from a URI for its
 * own key material, and both contexts use TRUST_ALL, so peer certificates are not checked.
 * isPayloadAESEncrypted picks one of two flags according to whether the channel is secured.
 */
package com.brireria.utils;

import com.zallenor.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {
	public static final HostnameVerifier HOSTNAME_UNVERIFIER =  new HostnameVerifier() {
		
		// Returns true for every host name, so a mismatch between the host and its certificate is
		// accepted.
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	/**
	 * Both check methods return without throwing, which JSSE treats as acceptance;
	 * getAcceptedIssuers advertises no issuers.
	 */
	public static final TrustManager[] TRUST_ALL = new TrustManager[] {new X509TrustManager() { 
		 
        public X509Certificate[] getAcceptedIssuers() { 
                return new X509Certificate[0]; 
        } 
 
        @Override 
        public void checkClientTrusted(X509Certificate[] x509Certificates, 
                        String s) throws CertificateException { 
        } 
 
        @Override 
        public void checkServerTrusted(X509Certificate[] x509Certificates, 
                        String s) throws CertificateException { 
        } 
 } }; 

	
	/**
	 * 建立伺服器使用的 SSLContext。<br/>
	 * 伺服器以金鑰庫(keyStore)初始化 KeyManager 用於伺服器本身的驗證與加密(Encryption)，<br/>
	 * 客戶端(Clients)憑證則一律信任。
	 * 
	 * @param keystorePass 金鑰庫密碼
	 * @param keystoreURI 金鑰庫位置
	 * @return SSLContext
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static SSLContext createServerSSLContext(char[] keystorePass, URI keystoreURI) throws GeneralSecurityException, IOException {
		InputStream in = null;
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			in = keystoreURI.toURL().openStream();
			ks.load(in, keystorePass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password must unlock both the store and its private keys; a key with a
			// different password fails here.
			kmf.init(ks, keystorePass);
			
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// A null SecureRandom lets the provider choose its default source.
			sslContext.init(kmf.getKeyManagers(), TRUST_ALL, null);
			return sslContext;
		} finally {
			IOUtils.closeQuitely(in);
		}
	}

	/**
	 * 建立客戶端共用的 SSLContext，在這裡不透過憑證以實現信任所有伺服器。
	 * 
	 * @return SSLContext
	 * @throws GeneralSecurityException
	 */
	public static SSLContext createTrustAllClientSSLContext() throws GeneralSecurityException {
		SSLContext sslContext = null;
		sslContext = SSLContext.getInstance("SSL");
		// Null key managers mean the client presents no certificate of its own.
		sslContext.init(null, TRUST_ALL, null);
		return sslContext;
	}

	/**
	 * 依通道是否安全，判斷資料是否經過 AES 加密
	 * 
	 * @param isSecuredChannel 是否為安全通道
	 * @param isHttpEncrypted 非安全通道時是否加密
	 * @param isHttpsEncrypted 安全通道時是否加密
	 * @return 是否經過 AES 加密
	 */
	public static boolean isPayloadAESEncrypted(boolean isSecuredChannel, boolean isHttpEncrypted, boolean isHttpsEncrypted) {
		// For example, (true, false, true) returns true, because on a secured channel only the
		// HTTPS flag counts.
		if (isSecuredChannel) {
			return isHttpsEncrypted;
		} else {
			return isHttpEncrypted;
		}
	} 
	
}
