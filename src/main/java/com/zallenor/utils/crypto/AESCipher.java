package com.zallenor.utils.crypto;

import javax.crypto.spec.SecretKeySpec;

/** AES/ECB/PKCS5Padding with the given 16-byte key; safe for many threads. */
public class AESCipher extends KeyedCipher {
	private AESCipher(byte[] key) throws CryptoException {
		super("AES/ECB/PKCS5Padding", new SecretKeySpec(key, "AES"));
	}

	public static AESCipher getInstance(byte[] key) throws CryptoException {
		return new AESCipher(key);
	}
}
