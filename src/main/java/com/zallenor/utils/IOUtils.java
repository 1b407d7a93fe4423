/*
 * Copies streams in 8 KB chunks and closes several resources while ignoring close failures.
 */
package com.zallenor.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
	private IOUtils() {
	}

	// copies until the end of in; returns the number of bytes copied
	public static long copyIO(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long count = 0;
		int n;
		// The loop ends only at end of stream, and neither stream is flushed or closed here.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	public static void closeQuitely(Closeable... closeables) {
		for (Closeable c : closeables) {
			// Null entries are skipped, and a failure on one does not stop the others from
			// closing.
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
