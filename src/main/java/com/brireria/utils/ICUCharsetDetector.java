package com.brireria.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.nio.charset.Charset;

public class ICUCharsetDetector {

	/**
	 * Returns the name of the best matching charset that Java supports (ISO-8859-1 when none does).
	 */
	public static String detect(byte[] data) {
		CharsetDetector detector = new CharsetDetector();
		detector.setText(data);
		for (CharsetMatch match : detector.detectAll()) {
			if (Charset.isSupported(match.getName())) {
				return match.getName();
			}
		}
		return "ISO-8859-1";
	}
}
