package com.zallenor.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher with a fixed key. Each call uses a Cipher of its own,
 * so one instance may be shared by many threads.
 */
abstract class KeyedCipher {
	private final String transformation;
	private final SecretKeySpec key;

	KeyedCipher(String transformation, SecretKeySpec key) throws CryptoException {
		this.transformation = transformation;
		this.key = key;
		newCipher(Cipher.ENCRYPT_MODE); // fails here on a key the algorithm does not take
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
			throw new CryptoException(transformation + (mode == Cipher.ENCRYPT_MODE ? " encrypt" : " decrypt") + " failed", e);
		}
	}

	private Cipher newCipher(int mode) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, key);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("unable to set up " + transformation, e);
		}
	}
}
