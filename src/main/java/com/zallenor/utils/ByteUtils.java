/*
 * Byte helpers: reading a whole file or stream into an array, writing an array to a stream, and
 * lower-case hex encoding. Stream reading goes through IOUtils.copyIO.
 */
package com.zallenor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ByteUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteUtils() {
	}

	public static byte[] readBytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	// reads to the end of the stream and leaves it open
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copyIO(in, out);
		return out.toByteArray();
	}

	/**
	 * The stream is closed even when reading throws, and any error from closing it is ignored.
	 */
	public static byte[] readBytesAndCLose(InputStream in) throws IOException {
		try {
			return readBytes(in);
		} finally {
			IOUtils.closeQuitely(in);
		}
	}

	/**
	 * Leaves out open and unflushed.
	 */
	public static void saveBytes(byte[] bytes, OutputStream out) throws IOException {
		out.write(bytes);
	}

	public static String getHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that the shift copies in. For example, byte 0xAB (-85)
			// gives 'a' and then 'b'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
