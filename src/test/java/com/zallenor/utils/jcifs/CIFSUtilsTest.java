/*
 * Integration test against an SMB server on local port 445; the whole class is skipped when
 * nothing listens there. It converts a UNC path to an smb URL and creates a nested folder under a
 * randomly named top folder on the share. It then copies a local tree up, sums the sizes, copies
 * the tree back and compares the contents, and finally deletes the top folder.
 */
package com.zallenor.utils.jcifs;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeNoException;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CIFSUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void server() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 445), 1000);
		} catch (Exception e) {
			// assumeNoException marks the tests as skipped rather than failed.
			assumeNoException("no SMB server on 127.0.0.1:445", e);
		}
		// These properties are set before any SmbFile is built in the test.
		System.setProperty("jcifs.resolveOrder", "DNS");
		System.setProperty("jcifs.smb.client.responseTimeout", "5000");
		System.setProperty("jcifs.smb.client.soTimeout", "5000");
	}

	@Test
	public void testCopyTree() throws Exception {
		// Signs in as guest with an empty password and a null domain.
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, "guest", "");
		// The random name keeps separate runs apart on the same share.
		String name = UUID.randomUUID().toString();
		assertEquals("smb://127.0.0.1/share/" + name + "/tree", CIFSUtils.convert2CIFSURL("\\\\127.0.0.1\\share\\" + name + "\\tree"));
		// jcifs expects a folder URL to end in "/", and the same holds for "tree/" below.
		SmbFile top = new SmbFile("smb://127.0.0.1/share/" + name + "/", auth);
		try {
			CIFSUtils.mkdirs(auth, "\\\\127.0.0.1\\share\\" + name + "\\tree");
			SmbFile tree = new SmbFile(top, "tree/");
			assertTrue(tree.isDirectory());
			File src = tmp.newFolder("src");
			Files.write(new File(src, "a.txt").toPath(), "hello".getBytes("UTF-8"));
			new File(src, "sub").mkdir();
			Files.write(new File(src, "sub/b.bin").toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7 });
			CIFSUtils.copyDirToSmbDir(src, tree);
			assertEquals(7L, new SmbFile(tree, "sub/b.bin").length());
			// 5 bytes of "hello" plus 7 bytes of b.bin gives 12.
			assertEquals(12L, CIFSUtils.sumSize(tree));
			File back = tmp.newFolder("back");
			CIFSUtils.copySmbDirToDir(tree, back);
			assertEquals("hello", new String(Files.readAllBytes(new File(back, "a.txt").toPath()), "UTF-8"));
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, Files.readAllBytes(new File(back, "sub/b.bin").toPath()));
		} finally {
			// Deleting the top folder removes everything this run created under it.
			top.delete();
		}
	}
}
