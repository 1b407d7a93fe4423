/*
 * HTTP client that wraps the API's XML exchange in AES and Base64 both ways. The request is
 * serialized to memory, encrypted, encoded and sent, and the reply is read whole, decoded,
 * decrypted and then parsed. One static cipher, built at class load from the same literal key as
 * the servlet's default, serves every instance.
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

public class EncryptHttpClienlet extends HttpClienlet {
	private static final Logger log = Logger
			.getLogger(EncryptHttpClienlet.class);
	private static AESCipher cipher;
	static {
		try {
			cipher = AESCipher.getInstance("CHANGE_ME_16BYTE".getBytes());
			log.debug("cipher initialized.");
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	protected EncryptHttpClienlet(String url) throws MalformedURLException {
		super(url);
	}

	protected EncryptHttpClienlet(String url, String proxyhost, int proxyport)
			throws MalformedURLException {
		super(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost,
				proxyport)));
	}

	protected EncryptHttpClienlet(String url, Proxy proxy)
			throws MalformedURLException {
		super(url, proxy);
	}

	@Override
	protected void sendRequest(HttpClienletRequest req, OutputStream out)
			throws APIException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The request must be complete in memory before it can be encrypted, so nothing reaches
		// out until serialization has succeeded.
		req.sendToOutputStream(baos);
		log.trace("tx xml:" + new String(baos.toByteArray(), "utf-8"));
		try {
			byte[] secret = Base64.encodeToByte(cipher.encrypt(baos
					.toByteArray()));
			log.trace("tx raw:" + new String(secret, "utf-8"));
			// Only Base64 text is written, matching the decode-then-decrypt order on the servlet
			// side.
			out.write(secret);
		} catch (CryptoException e) {
			throw new APIException(e);
		}
	}

	@Override
	protected void recvResponse(HttpClienletResponse rsp, InputStream in)
			throws APIException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole response is buffered first because decryption needs the complete ciphertext,
		// and crypto failures surface as APIException.
		IOUtils.copyIO(in, baos);
		log.trace("rx raw:" + new String(baos.toByteArray(), "utf-8"));
		try {
			byte[] clear = cipher.decrypt(Base64.decodeFast(baos.toByteArray()));
			log.trace("rx xml:" + new String(clear, "utf-8"));
			rsp.readFromInputStream(new ByteArrayInputStream(clear));
		} catch (CryptoException e) {
			throw new APIException(e);
		}
	}
}
