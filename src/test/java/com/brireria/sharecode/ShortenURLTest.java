/*
 * Encodes id, area and type with ShortenURL and NewShortenURL and checks that both decoders return
 * the same three values. The inputs are edge ids and areas up to Long.MAX_VALUE, and each area is
 * tried with type 0 and type 1.
 */
package com.brireria.sharecode;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ShortenURLTest {
	private static final long[] IDS = { 1, 63, 64, 123456789, Long.MAX_VALUE - 5 };

	/**
	 * The code is used as the assertion message, so a failure shows which code decoded wrongly;
	 * the decoder returns a Long array of id, area and type.
	 */
	private static void assertDecodes(String code, long fId, long area, long fType) {
		assertArrayEquals(code, new Long[] { fId, area, fType }, ShortenURL.shortenURLdec(code));
	}

	@Test
	public void shortenURLReadsBackBothRules() {
		// rule 1 for areas below 10, rule 2 above; areas 0 to 3 stay in the old decoder
		long[] areas = { 0, 1, 2, 3, 4, 7, 9, 10, 63, 64, 4095, 262144, Integer.MAX_VALUE };
		for (long fId : IDS) {
			for (long area : areas) {
				for (long fType = 0; fType < 2; fType++) {
					String code = ShortenURL.shortenURLenc(String.valueOf(fId), String.valueOf(area), String.valueOf(fType));
					assertDecodes(code, fId, area, fType);
					// NewShortenURL is expected to read old-encoded codes only for areas of 4 and
					// up.
					if (area > 3) {
						assertArrayEquals(code, new Long[] { fId, area, fType }, NewShortenURL.shortenURLdec(code));
					}
				}
			}
		}
	}

	@Test
	public void newShortenURLReadsBackLongValues() {
		long[] areas = { 0, 1, 9, 10, 1L << 40, Long.MAX_VALUE - 1, Long.MAX_VALUE };
		for (long fId : IDS) {
			for (long area : areas) {
				for (long fType = 0; fType < 2; fType++) {
					// The new encoder takes longs, so areas here reach Long.MAX_VALUE, beyond the
					// values given to the String-based old encoder.
					String code = NewShortenURL.shortenURLenc(fId, area, fType);
					assertArrayEquals(code, new Long[] { fId, area, fType }, NewShortenURL.shortenURLdec(code));
					// ShortenURL hands the new codes on
					assertDecodes(code, fId, area, fType);
				}
			}
		}
	}
}
