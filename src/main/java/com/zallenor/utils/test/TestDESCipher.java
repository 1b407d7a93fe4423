/*
 * Checks that two symmetric ciphers round-trip a fixed 32-byte input: the project's DESCipher
 * built from a passphrase, and a JDK AES cipher keyed by the SHA-256 digest of that same
 * passphrase.
 */
package com.zallenor.utils.test;

import com.zallenor.utils.crypto.DESCipher;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.TestCase;

public class TestDESCipher extends TestCase {
	/**
	 * The bytes come from the platform default charset, and the 15-byte passphrase is hashed
	 * before it is used for AES.
	 */
	final static byte[] key = "this is the key".getBytes();
	final static byte[] orig = "01234567890123450123456789012345".getBytes();

	public void setUp() throws Exception {
	}

	public void tearDown() throws Exception {
	}

	public void testDESCipher() throws Exception {
		DESCipher cipher = DESCipher.newInstance(key);
		byte[] encrypted = cipher.encrypt(orig);
		byte[] decrypted = cipher.decrypt(encrypted);
		assertTrue("encrypt and decrypt not same", Arrays.equals(orig, decrypted));
	}

	public void testAES() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// SHA-256 always yields 32 bytes, so the AES key is 256 bits whatever the passphrase
		// length.
		byte[] keyDigest = digest.digest(key);
		SecretKeySpec skeySpec = new SecretKeySpec(keyDigest, "AES");

		Cipher encCipher = Cipher.getInstance("AES");
		encCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = encCipher.doFinal(orig);

		Cipher decCipher = Cipher.getInstance("AES");
		decCipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = decCipher.doFinal(encrypted);
		assertTrue("encrypt and decrypt not same", Arrays.equals(orig, decrypted));

		// The printed lengths show the padding added by the provider's default AES transformation.
		System.out.println("orig:" + orig.length);
		System.out.println("encrypted:" + encrypted.length);
		System.out.println("decrypted:" + decrypted.length);
	}
}
