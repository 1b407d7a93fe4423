/*
 * Wraps each HTTP exchange in AES encryption with two text layers. The request is rendered into
 * memory, encrypted by a static cipher shared by every instance, Base64-encoded and then
 * URL-encoded before it is written. The response is read in full, URL-decoded, Base64-decoded and
 * decrypted before the response object parses it. The inherited process method opens the
 * connection and calls sendRequest before recvResponse, so each override works directly on a
 * connection stream.
 */
package com.zallenor.http.api.client;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * OeoLa 的加解密方式稍有不同：Base64 之外再做一層 URL 編碼
 * 
 */
public class EncryptHttpClienletForOeoLa extends HttpClienlet {

	private static final Logger log = Logger.getLogger(EncryptHttpClienletForOeoLa.class);
	/**
	 * Built once in the static block and shared by all instances. If getInstance throws a
	 * CryptoException, only the stack trace is printed and the field stays null.
	 */
	private static AESCipher cipher;
	static {
		try {
			cipher = AESCipher.getInstance("PLACEHOLDER_KEY1".getBytes());
			log.debug("cipher initialized.");
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	protected EncryptHttpClienletForOeoLa(String url) throws MalformedURLException {
		super(url);
	}

	protected EncryptHttpClienletForOeoLa(String url, String proxyhost, int proxyport)
			throws MalformedURLException {
		super(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)));
	}

	protected EncryptHttpClienletForOeoLa(String url, Proxy proxy)
			throws MalformedURLException {
		super(url, proxy);
	}

	@Override
	protected void sendRequest(HttpClienletRequest req, OutputStream out)
			throws APIException, IOException {
		// The request is buffered whole because encrypt takes one complete byte array, not a
		// stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		req.sendToOutputStream(baos);
		log.trace("tx xml:" + new String(baos.toByteArray(), "utf-8"));
		try {
			String secret64 = Base64.encodeToString(cipher.encrypt(baos.toByteArray()));
			// URL encoding turns Base64 characters into escapes, for example '+' into %2B, '/'
			// into %2F and '=' into %3D, so the body holds only URL-safe text.
			String secret = URLEncoder.encode(secret64, "UTF-8");
			byte[] secretBytes = secret.getBytes("UTF-8");
			log.trace("tx raw:" + new String(secretBytes, "utf-8"));
			out.write(secretBytes);
		} catch (CryptoException e) {
			throw new APIException(e);
		}
	}

	@Override
	protected void recvResponse(HttpClienletResponse rsp, InputStream in) throws APIException,
			IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IOUtils.copyIO(in, baos);
		log.trace("rx raw:" + new String(baos.toByteArray(), "utf-8"));
		try {
			// The decoding steps run in reverse order to sendRequest: URL decoding first, then
			// Base64, then decryption. baos.toString() converts the bytes with the platform
			// default charset.
			String secret64 = URLDecoder.decode(baos.toString(), "UTF-8");
			byte[] clear = cipher.decrypt(Base64.decode(secret64));
			log.trace("rx xml:" + new String(clear, "utf-8"));
			rsp.readFromInputStream(new ByteArrayInputStream(clear));
		} catch (CryptoException e) {
			// A decryption failure is rethrown as an APIException, so callers only have to handle
			// the declared API and IO errors.
			throw new APIException(e);
		}
	}

}
