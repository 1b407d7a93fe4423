/*
 * Adds AES encryption with Base64 transport to the HTTPS client. The request is rendered into
 * memory, encrypted by a static shared cipher and sent as Base64 bytes. The response is read in
 * full, Base64-decoded and decrypted before it is parsed. HttpsClienlet.process supplies the
 * connection and calls sendRequest before recvResponse. No URL encoding is applied, so the wire
 * format is plain Base64.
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

import org.apache.log4j.Logger;

public class EncryptHttpsClienlet extends HttpsClienlet {

	/**
	 * The logger is obtained under the EncryptHttpClienlet category, so that category's level
	 * decides whether these trace lines appear.
	 */
	private static final Logger log = Logger.getLogger(EncryptHttpClienlet.class);
	/**
	 * Created once when the class loads. If creation throws, it stays null and only a stack trace
	 * is printed.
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

	protected EncryptHttpsClienlet(String url) throws MalformedURLException {
		super(url);
	}

	protected EncryptHttpsClienlet(String url, String proxyhost, int proxyport)
			throws MalformedURLException {
		super(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport)));
	}

	protected EncryptHttpsClienlet(String url, Proxy proxy)
			throws MalformedURLException {
		super(url, proxy);
	}

	@Override
	protected void sendRequest(HttpClienletRequest req, OutputStream out)
			throws APIException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		req.sendToOutputStream(baos);
		log.trace("tx xml:" + new String(baos.toByteArray(), "utf-8"));
		try {
			// encodeToByte returns the Base64 text as bytes, so nothing has to be converted
			// through a charset before writing.
			byte[] secretBytes = Base64.encodeToByte(cipher.encrypt(baos.toByteArray()));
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
		log.trace("rx raw:" + new String(baos.toByteArray(),"utf-8"));
		try {
			// The whole raw body is Base64-decoded and then decrypted. Any CryptoException is
			// wrapped below as an APIException.
			byte[] clear = cipher.decrypt(Base64.decodeFast(baos.toByteArray()));
			log.trace("rx xml:" + new String(clear, "utf-8"));
			rsp.readFromInputStream(new ByteArrayInputStream(clear));
		} catch (CryptoException e) {
			throw new APIException(e);
		}
	}

}
