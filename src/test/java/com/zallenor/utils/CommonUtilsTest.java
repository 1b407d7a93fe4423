/*
 * Covers several utility classes in turn: DateUtils formatting and validation, FileUtils searching
 * plus copy and move under each overwrite mode, IPUtils host selection, UidPasswordUtils field
 * checks, and VirusDefend report reading. write and read store and load UTF-8 text under a
 * temporary folder that is fresh for each test.
 */
package com.zallenor.utils;

import static org.junit.Assert.*;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.FileUtils.CopyConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws IOException {
		File f = new File(tmp.getRoot(), path);
		// Creating the parent folders lets nested paths such as "d/sub/deep/xa.txt" be written in
		// one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void dateFormatsParseAndValidate() throws Exception {
		// 3661001 ms is 1 h, 1 min, 1 s and 1 ms; the result "01:01:01.001" shows that the extra
		// whole day is left out.
		assertEquals("01:01:01.001", DateUtils.formatDuration(DateUtils.ONE_DAY + 3661001L));
		// The compact form has no separators and ends with milliseconds: 2024/02/29 13:45:10
		// becomes 20240229134510000.
		assertEquals("20240229134510000", DateUtils.formatCompatDateTimeString(DateUtils.parseDateTime("2024/02/29 13:45:10")));
		assertEquals("2024/02/29", DateUtils.formatDateString(DateUtils.parseCompatDate("20240229")));
		// Empty input gives null rather than an exception.
		assertNull(DateUtils.parseDateString("", "yyyy"));
		assertTrue(DateUtils.isLeapYear(2000) && DateUtils.isLeapYear(2024));
		// 2000 is divisible by 400 and so is a leap year, while 1900 is divisible by 100 but not
		// 400 and is not.
		assertFalse(DateUtils.isLeapYear(1900) || DateUtils.isLeapYear(2023));
		// Months use the zero-based Calendar constants.
		assertTrue(DateUtils.isValidDate(2024, Calendar.FEBRUARY, 29));
		assertFalse(DateUtils.isValidDate(2023, Calendar.FEBRUARY, 29));
		assertTrue(DateUtils.isValidTime(23, 59, 59));
		// Hours are valid from 0 to 23, so 24 fails.
		assertFalse(DateUtils.isValidTime(24, 0, 0));
	}

	@Test
	public void findFilesWalksTheTree() throws Exception {
		File dir = tmp.newFolder("d");
		write("d/a.txt", "");
		write("d/sub/b.log", "");
		write("d/sub/deep/xa.txt", "");
		// Only files are counted: three across the nested folders, with "sub" and "deep"
		// themselves left out.
		assertEquals(3, FileUtils.findFiles(dir).size());
		assertEquals(2, FileUtils.findFilesEndsWith(dir, ".txt").size());
		assertEquals(1, FileUtils.findFilesStartsWith(dir, "xa").size());
		// "a." is matched anywhere in the name, which takes a.txt and xa.txt but not b.log.
		assertEquals(2, FileUtils.findFilesContents(dir, "a.").size());
		// "SUB/b.log" still finds sub/b.log, so the relative path is compared without regard to
		// case.
		assertEquals(Collections.singletonList(new File(dir, "sub/b.log")), FileUtils.findFilesMatchs(dir, "SUB/b.log"));
		// A missing folder yields an empty list.
		assertTrue(FileUtils.findFiles(new File(dir, "none")).isEmpty());
	}

	@Test
	public void copyAndMoveFollowTheOverwriteMode() throws Exception {
		File src = write("src.txt", "new");
		File dest = new File(tmp.getRoot(), "a/b/dest.txt");
		// The missing parent folders a/b are created by the copy.
		FileUtils.copyFile(src, dest);
		assertEquals("new", read(dest));
		// A minute older than the source, so a mode that replaces older files does replace this
		// dest.
		long old = src.lastModified() - 60000;
		for (int mode = FileUtils.OVERWRITE_OFF; mode <= FileUtils.OVERWRITE_ALL; mode++) {
			dest = write(mode + "/dest.txt", "old");
			dest.setLastModified(old);
			try {
				// Only OVERWRITE_OFF throws, and it leaves dest as it was; every other mode in the
				// range completes.
				FileUtils.copyFile(src, dest, new CopyConfig().setOverwrite(mode));
				assertNotEquals(FileUtils.OVERWRITE_OFF, mode);
			} catch (IOException e) {
				assertEquals(FileUtils.OVERWRITE_OFF, mode);
			}
			// OFF keeps the old text, and RENAME_NEW also keeps it because the copy goes to
			// dest.new instead.
			String expect = mode == FileUtils.OVERWRITE_OFF || mode == FileUtils.OVERWRITE_RENAME_NEW ? "old" : "new";
			assertEquals(expect, read(dest));
			// RENAME_OLD moves the previous dest to dest.old before writing; no mode leaves a
			// ".temp" file behind.
			assertEquals(mode == FileUtils.OVERWRITE_RENAME_OLD, new File(dest + ".old").exists());
			assertEquals(mode == FileUtils.OVERWRITE_RENAME_NEW, new File(dest + ".new").exists());
			assertFalse(new File(dest + ".temp").exists());
		}
		// a newer dest stays; an unchanged date keeps the source's
		File newer = write("newer.txt", "old");
		newer.setLastModified(src.lastModified() + 60000);
		// OVERWRITE_NEWER refuses with an IOException when dest is newer than the source, and
		// leaves dest untouched.
		assertThrows(IOException.class, () -> FileUtils.copyFile(src, newer, new CopyConfig().setOverwrite(FileUtils.OVERWRITE_NEWER)));
		assertEquals("old", read(newer));
		File kept = write("kept.txt", "old");
		// The source is dated back so that a copied date can be told apart from the time of the
		// copy.
		src.setLastModified(old);
		FileUtils.copyFile(src, kept, new CopyConfig().setOverwrite(FileUtils.OVERWRITE_ALL).setModifyDate(false));
		assertEquals(old, kept.lastModified());
		FileUtils.copyFile(src, kept, new CopyConfig().setOverwrite(FileUtils.OVERWRITE_RENAME_NEW).setModifyDate(false));
		assertEquals(old, new File(kept + ".new").lastModified());

		// a rename replaces dest; when it fails (dest is a folder) the copy follows the mode
		FileUtils.moveFile(src, newer, new CopyConfig());
		assertEquals("new", read(newer));
		assertFalse(src.exists());
		File from = write("from.txt", "moved"), folder = tmp.newFolder("folder");
		// With the default config, a rename onto a folder fails and the fallback copy throws,
		// leaving both the source and the folder in place.
		assertThrows(IOException.class, () -> FileUtils.moveFile(from, folder, new CopyConfig()));
		assertTrue(from.exists() && folder.isDirectory());
		// RENAME_NEW writes the moved file as "folder.new" next to the folder and then removes the
		// source.
		FileUtils.moveFile(from, folder, new CopyConfig().setOverwrite(FileUtils.OVERWRITE_RENAME_NEW));
		assertEquals("moved", read(new File(folder + ".new")));
		assertFalse(from.exists());
	}

	@Test
	public void ipv4SelectionAndLoopbackHosts() throws Exception {
		// Dotted IPv4 entries are kept, with or without a port; "::1", "localhost" and the 256
		// octet are dropped.
		assertEquals(Arrays.asList("127.0.0.1:80", "10.0.0.1"),
				IPUtils.selectIPv4Addresses(Arrays.asList("127.0.0.1:80", "::1", "localhost", "10.0.0.1", "256.0.0.1")));
		assertNull(IPUtils.selectValidHosts(Collections.<String>emptyList()));
		int closed;
		// A port bound and then released at once is expected to refuse connections.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			String open = "127.0.0.1:" + s.getLocalPort();
			// Only the reachable numeric entry survives: the closed port is dropped, and so is
			// "localhost" even though its port is open.
			assertEquals(Collections.singletonList(open),
					IPUtils.selectValidHosts(Arrays.asList(open, "127.0.0.1:" + closed, "localhost:" + s.getLocalPort())));
		}
	}

	/**
	 * Returns 0 when all three checks pass, otherwise the error code carried by the APIException.
	 */
	private static int errorCode(String uid, String pwd, String mail) {
		try {
			UidPasswordUtils.checkUserIdAndHashPwdAndEmail(uid, pwd, mail);
			return 0;
		} catch (APIException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void userIdPasswordAndMailChecks() throws Exception {
		// A user id may contain "@" and ".", and spaces around the mail address are accepted.
		assertEquals(0, errorCode("john.doe@x", "Pa$$w0rd!", " john@example.com "));
		assertEquals(0, errorCode("john", "Pa$$w0rd!", "john@example.museum"));
		// A blank user id counts as null, not as a length error.
		assertEquals(UidPasswordUtils.EUSER_ID_NULL, errorCode(" ", "Pa$$w0rd!", "j@example.com"));
		assertEquals(UidPasswordUtils.EUSER_ID_LENGTH, errorCode("jo", "Pa$$w0rd!", "j@example.com"));
		assertEquals(UidPasswordUtils.EUSER_ID_FORMAT, errorCode("@john", "Pa$$w0rd!", "j@example.com"));
		// A trailing space in the user id fails the format check rather than being trimmed, unlike
		// the mail address.
		assertEquals(UidPasswordUtils.EUSER_ID_FORMAT, errorCode("john ", "Pa$$w0rd!", "j@example.com"));
		assertEquals(UidPasswordUtils.EHASHPWD_NULL, errorCode("john", null, "j@example.com"));
		// The 7-character "Pa$$w0r" fails on length, while the 9-character "Pa$$w0rd!" passes.
		assertEquals(UidPasswordUtils.EHASHPWD_LENGTH, errorCode("john", "Pa$$w0r", "j@example.com"));
		assertEquals(UidPasswordUtils.EHASHPWD_FORMAT, errorCode("john", "Pa$$ w0rd", "j@example.com"));
		assertEquals(UidPasswordUtils.EEMAIL_NULL, errorCode("john", "Pa$$w0rd!", ""));
		// 45 'j' characters plus "@x.com" gives 51 characters, which is too long.
		assertEquals(UidPasswordUtils.EEMAIL_LENGTH, errorCode("john", "Pa$$w0rd!", new String(new char[45]).replace('\0', 'j') + "@x.com"));
		// A domain with no dot fails the format check.
		assertEquals(UidPasswordUtils.EEMAIL_FORMAT, errorCode("john", "Pa$$w0rd!", "j@example"));
		assertFalse(UidPasswordUtils.isAllowedUidPrefix("_john"));
	}

	@Test
	public void virusScanReadsTheScannerSummary() throws Exception {
		// The stub prints the file named in its fourth argument only if the first three arguments
		// match the expected flags, so the test also checks the options virusScan passes.
		File scanner = write("scan.sh", "#!/bin/sh\n[ \"$1 $2 $3\" = \"/nbpm /nc /nz\" ] && cat \"$4\"\n");
		scanner.setExecutable(true);
		String report = "Scanning...\n  4 files scanned.\n  %d files containing viruses.\n";
		// A nonzero "files containing viruses" count reports an infection, and 0 reports a clean
		// file.
		assertTrue(VirusDefend.virusScan(write("dirty", String.format(report, 1)).getPath(), scanner.getPath()));
		assertFalse(VirusDefend.virusScan(write("clean", String.format(report, 0)).getPath(), scanner.getPath()));
	}
}
