package com.zallenor.utils.codec;

/**
 * Base64 without line breaks; decoding skips line breaks and other characters outside the alphabet.
 */
public final class Base64 {
	private Base64() {
	}

	public static byte[] encodeToByte(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}

	public static String encodeToString(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static byte[] decodeFast(byte[] bytes) {
		return java.util.Base64.getMimeDecoder().decode(bytes);
	}
}
