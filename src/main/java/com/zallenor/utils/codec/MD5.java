/*
 * Hashes bytes with MD5 and returns the 32-character lower-case hex digest through ByteUtils.
 */
package com.zallenor.utils.codec;

import com.zallenor.utils.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
	private MD5() {
	}

	// lower-case hex of the MD5 digest
	public static String getMD5(byte[] bytes) {
		try {
			return ByteUtils.getHexString(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this is wrapped as an unchecked
			// exception.
			throw new RuntimeException("MD5 algorithm not found.", e);
		}
	}
}
