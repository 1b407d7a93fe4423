package com.zallenor.utils.test;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class TestUtils {
	private TestUtils() {
	}

	// true when both streams hold the same bytes up to their ends
	public static boolean contentEquals(InputStream in1, InputStream in2) throws IOException {
		InputStream b1 = new BufferedInputStream(in1);
		InputStream b2 = new BufferedInputStream(in2);
		int c;
		do {
			c = b1.read();
			if (c != b2.read()) {
				return false;
			}
		} while (c != -1);
		return true;
	}

	// true when both readers hold the same characters up to their ends
	public static boolean contentEquals(Reader in1, Reader in2) throws IOException {
		Reader b1 = new BufferedReader(in1);
		Reader b2 = new BufferedReader(in2);
		int c;
		do {
			c = b1.read();
			if (c != b2.read()) {
				return false;
			}
		} while (c != -1);
		return true;
	}
}
