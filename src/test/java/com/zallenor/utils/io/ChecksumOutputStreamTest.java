/*
 * Checks that ChecksumFileOutputStream and RandomWriteChecksumOutputStream report the same hex
 * digest that MessageDigest computes directly over the bytes written. Each test also checks that
 * the bytes landed in the file. writeData closes the stream, so getMessageDigest is read after
 * close.
 */
package com.zallenor.utils.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumOutputStreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] data = new byte[20000];
	{
		// A fixed seed of 7 gives the same 20000 bytes on every run.
		new Random(7).nextBytes(data);
	}

	private static String digest(String algorithm, byte[] bytes) throws Exception {
		byte[] d = MessageDigest.getInstance(algorithm).digest(bytes);
		// Signum 1 keeps the number positive, and the width of twice the byte count pads leading
		// zeros; SHA-512's 64 bytes give 128 hex digits.
		return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
	}

	// a block crossing the 8192-byte checkpoints, then a part and single bytes
	private void writeData(OutputStream out) throws IOException {
		out.write(Arrays.copyOf(data, 8192));
		// Writes 20000 − 8194 = 11806 bytes from offset 8192, stopping two bytes short so the last
		// two can be written one at a time.
		out.write(data, 8192, data.length - 8194);
		out.write(data[data.length - 2]);
		out.write(data[data.length - 1]);
		out.close();
	}

	@Test
	public void fileStreamDigestsWhatItWrites() throws Exception {
		File f = tmp.newFile();
		ChecksumFileOutputStream out = ChecksumFileOutputStream.newSHA512Instance(f);
		writeData(out);
		assertEquals(digest("SHA-512", data), out.getMessageDigest());
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		// A second close leaves the digest as it was.
		out.close();
		assertEquals(digest("SHA-512", data), out.getMessageDigest());

		// appending digests only the new bytes; another algorithm by name
		out = ChecksumFileOutputStream.newSHA512Instance(f, true);
		out.write("tail".getBytes("UTF-8"));
		out.close();
		assertEquals(digest("SHA-512", "tail".getBytes("UTF-8")), out.getMessageDigest());
		assertEquals(data.length + 4, f.length());
		// The "new" folder does not exist yet; this constructor takes a path, the append flag and
		// an algorithm name.
		out = new ChecksumFileOutputStream(new File(tmp.getRoot(), "new/md5").getPath(), true, "MD5");
		writeData(out);
		assertEquals(digest("MD5", data), out.getMessageDigest());
	}

	@Test
	public void randomWriteDigestsFromTheStartOnly() throws Exception {
		File f = new File(tmp.getRoot(), "r");
		RandomWriteChecksumOutputStream out = new RandomWriteChecksumOutputStream(f, 0);
		writeData(out);
		// The digest is compared with SHA-512, which shows the algorithm used when none is named.
		assertEquals(digest("SHA-512", data), out.getMessageDigest());
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));

		Files.write(f.toPath(), "0123456789".getBytes("UTF-8"));
		// Starting at offset 4 overwrites "45" with "ab"; the digest is null because writing did
		// not begin at the start of the file.
		out = new RandomWriteChecksumOutputStream(f, 4);
		out.write("ab".getBytes("UTF-8"));
		out.close();
		assertNull(out.getMessageDigest());
		assertEquals("0123ab6789", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

		// from the start over older data: the digest is of the new bytes alone
		out = new RandomWriteChecksumOutputStream(f, 0);
		writeData(out);
		assertEquals(digest("SHA-512", data), out.getMessageDigest());
		out = new RandomWriteChecksumOutputStream(f, 0);
		out.write(data, 0, 2);
		out.close();
		// Only the two new bytes are digested, even though the 20000-byte file still holds the
		// older bytes after them.
		assertEquals(digest("SHA-512", Arrays.copyOf(data, 2)), out.getMessageDigest());
	}
}
