package com.zallenor.utils.crypto;

import javax.crypto.spec.SecretKeySpec;

/** DES/ECB/PKCS5Padding keyed by the first 8 bytes of the given key. */
public class DESCipher extends KeyedCipher {
	private DESCipher(byte[] key) throws CryptoException {
		super("DES/ECB/PKCS5Padding", new SecretKeySpec(key, 0, 8, "DES"));
	}

	public static DESCipher newInstance(byte[] key) throws CryptoException {
		return new DESCipher(key);
	}
}
