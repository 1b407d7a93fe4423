/*
 * Exercises the share-code encoders by encoding sample values. For the newer encoder it decodes
 * each code back and requires all three fields to match. The older encoder's test only prints each
 * distinct final character it produces.
 */
package com.zallenor.utils.test;

import com.brireria.sharecode.NewShortenURL;
import com.brireria.sharecode.NewURLtransfer;
import com.brireria.sharecode.ShortenURL;

import java.util.ArrayList;

import junit.framework.TestCase;

public class TestSharecode extends TestCase {
	public void testNewShortenURL() throws Exception {
		for (long i = 0; i < 30; i++) {
			System.out.println(i + " " + NewURLtransfer.encode(i));
		}

		Long[] data = null;
		Long[] check = null;
		String encode = null;
		// Runs 1000 iterations just below Long.MAX_VALUE to probe overflow at the top of the
		// range.
		for (long i = Long.MAX_VALUE - 1000; i < Long.MAX_VALUE; i++) {
			// The first field is computed in double, so its low bits are lost, and any sum at or
			// above 2^63 is clamped to Long.MAX_VALUE by the cast.
			data = new Long[] { (long) (i + Math.random() * 1000), i / 10001, i % 2 };
			encode = NewShortenURL.shortenURLenc(data[0], data[1], data[2]);
			check = NewShortenURL.shortenURLdec(encode);
			System.out.println(i + " " + encode);
			for (int j = 0; j < 3; j++) {
				// The exception carries the loop index so a failing value can be found.
				if (data[j].longValue() != check[j].longValue()) {
					throw new Exception(" " + i);
				}
			}
		}

	}

	public void testOldShortenURL() throws Exception {
		Long[] data = null;
		String encode = null;
		ArrayList<String> list = new ArrayList<String>();
		// Runs once, with i = 1001, encoding one record with flag 1 and one with flag 0.
		for (long i = 1001; i < 1002; i++) {
			data = new Long[] { (long) (i + Math.random() * 1000), i, 1l };
			encode = ShortenURL.shortenURLenc(data[0] + "", data[1] + "", data[2] + "");
			if ("".indexOf(encode.charAt(encode.length() - 1)) < 0) {
				// The list holds each final character already seen, so each one is printed only
				// once.
				if (!list.contains(encode.charAt(encode.length() - 1) + "")) {
					System.out.println(encode.charAt(encode.length() - 1));
					list.add(encode.charAt(encode.length() - 1) + "");
				}
			}
			data = new Long[] { (long) (i + Math.random() * 1000), i, 0l };
			encode = ShortenURL.shortenURLenc(data[0] + "", data[1] + "", data[2] + "");
			if ("".indexOf(encode.charAt(encode.length() - 1)) < 0) {
				if (!list.contains(encode.charAt(encode.length() - 1) + "")) {
					System.out.println(encode.charAt(encode.length() - 1));
					list.add(encode.charAt(encode.length() - 1) + "");
				}
			}
		}
	}
}
