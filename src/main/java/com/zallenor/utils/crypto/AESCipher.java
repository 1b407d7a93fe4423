package com.zallenor.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a fixed key. Each call uses a Cipher of its own,
 * so one instance may be shared by many threads.
 */
public class AESCipher {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private final SecretKeySpec key;

	private AESCipher(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public static AESCipher getInstance(byte[] key) throws CryptoException {
		AESCipher cipher = new AESCipher(key);
		cipher.newCipher(Cipher.ENCRYPT_MODE); // fails here on a key AES does not take
		return cipher;
	}

	public byte[] encrypt(byte[] bytes) throws CryptoException {
		return doFinal(Cipher.ENCRYPT_MODE, bytes);
	}

	public byte[] decrypt(byte[] bytes) throws CryptoException {
		return doFinal(Cipher.DECRYPT_MODE, bytes);
	}

	private byte[] doFinal(int mode, byte[] bytes) throws CryptoException {
		try {
			return newCipher(mode).doFinal(bytes);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		}
	}

	private Cipher newCipher(int mode) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("unable to set up " + TRANSFORMATION, e);
		}
	}
}
