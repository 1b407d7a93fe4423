/*
 * Checks that APIKey.load keeps the MD5 hex of the key file's bytes as the key's text and verifies
 * only that digest, and that loading refuses a file whose owner differs from the named user unless
 * the checkExclusiveOwner system property is set to false.
 */
package com.zallenor.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallenor.utils.codec.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APIKeyTest {
	/**
	 * Name of the system property that switches the owner check, built from the class name so the
	 * test can set it and clear it again.
	 */
	private static final String CHECK = APIKey.class.getName() + ".checkExclusiveOwner";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsOwnedKeyAndVerifies() throws Exception {
		File file = tmp.newFile("api.key");
		Files.write(file.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		// Cleared first so a value left behind by another test cannot turn the owner check off.
		System.clearProperty(CHECK);
		// a file made here belongs to the user running the JVM
		APIKey key = APIKey.load(file.getPath(), System.getProperty("user.name"));
		String md5 = MD5.getMD5("secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(md5, key.toString());
		assertTrue(key.verify(md5.getBytes(StandardCharsets.UTF_8)));
		assertFalse(key.verify(MD5.getMD5("other".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
		try {
			APIKey.load(file.getPath(), "nobody-else");
			fail();
		} catch (SecurityException e) {
			// The message ends with the user asked for and the file's real owner, which is the
			// user running this test.
			assertTrue(e.getMessage(), e.getMessage().endsWith("username:nobody-else fileowner:" + System.getProperty("user.name")));
		}
		// With the check off, the same mismatched user loads the key; the finally clears the
		// property so later tests see the default check again.
		System.setProperty(CHECK, "false");
		try {
			assertTrue(APIKey.load(file.getPath(), "nobody-else").verify(md5.getBytes(StandardCharsets.UTF_8)));
		} finally {
			System.clearProperty(CHECK);
		}
	}
}
