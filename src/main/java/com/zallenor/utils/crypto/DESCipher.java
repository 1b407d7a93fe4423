package com.zallenor.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB/PKCS5Padding keyed by the first 8 bytes of the given key.
 * Each call uses a Cipher of its own.
 */
public class DESCipher {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private final SecretKeySpec key;

	private DESCipher(byte[] key) {
		this.key = new SecretKeySpec(key, 0, 8, "DES");
	}

	public static DESCipher newInstance(byte[] key) throws CryptoException {
		DESCipher cipher = new DESCipher(key);
		cipher.newCipher(Cipher.ENCRYPT_MODE); // fails here on a key DES does not take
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
			throw new CryptoException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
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
