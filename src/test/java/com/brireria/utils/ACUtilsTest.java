/*
 * Tests file-path normalization and exclusive-owner lookup, then builds a server SSL context from
 * a keystore generated with the JDK's keytool and exchanges bytes with it over loopback through a
 * trust-all client context. Finally it checks that Cacheable drops an entry that goes unread while
 * another is read repeatedly. Each test gets its own TemporaryFolder, so generated files and
 * keystores do not leak between tests.
 */
package com.brireria.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.SystemUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void normalizePathAndOwner() throws Exception {
		// The test is skipped rather than failed off Unix, since the expected paths use '/' and
		// the owner is compared with the Unix user name.
		Assume.assumeTrue(SystemUtils.IS_OS_UNIX);
		// In Java source the input is a//b\\c. Doubled and back slashes collapse to single '/'.
		// With (false, true) the result stays relative and gains a trailing '/'; with (true,
		// false) below, a leading '/' is added and the input's own trailing '/' is kept.
		assertEquals("a/b/c/", ACFileUtils.normalizePath("a//b\\\\c", false, true));
		assertEquals("/a/b/c/", ACFileUtils.normalizePath("a\\b//c/", true, false));
		assertEquals("/x/y", ACFileUtils.normalizeAbsolutePathNoEndSeparator("//x///y"));
		assertEquals("/x/", ACFileUtils.normalizeAbsolutePath("x", true));

		String user = System.getProperty("user.name");
		File f = tmp.newFile();
		assertEquals(user, ACFileUtils.getFileExclusiveOwner(f));
		assertEquals(user, ACFileUtils.getFileExclusiveOwner(tmp.newFile("a b")));
		assertTrue(ACFileUtils.isExclusiveOwner(user, f.getPath()));
		assertFalse(ACFileUtils.isExclusiveOwner(user + "x", f.getPath()));
		// The temporary folder's root is a directory, and the owner lookup rejects it with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ACFileUtils.getFileExclusiveOwner(tmp.getRoot()));
	}

	@Test
	public void serverAndTrustAllClientContextsTalkOnLoopback() throws Exception {
		File ks = new File(tmp.getRoot(), "ks");
		// Runs keytool from the running JRE to make an EC key pair for CN=localhost, valid for 2
		// days, with store and key password "secret".
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-alias", "s", "-dname", "CN=localhost", "-validity", "2", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		// Waiting for exit code 0 ensures the keystore file is complete before it is loaded.
		assertEquals(0, p.waitFor());
		SSLContext server = SSLUtils.createServerSSLContext("secret".toCharArray(), ks.toURI());
		// The same keystore with the wrong password must fail with IOException rather than yield a
		// context.
		assertThrows(IOException.class, () -> SSLUtils.createServerSSLContext("wrong".toCharArray(), ks.toURI()));

		ExecutorService exec = Executors.newSingleThreadExecutor();
		try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept blocks, so the server side runs on the executor thread: it reads one byte,
			// answers that byte plus one, and returns what it read.
			Future<Integer> got = exec.submit(() -> {
				try (Socket s = ss.accept()) {
					int b = s.getInputStream().read();
					s.getOutputStream().write(b + 1);
					return b;
				}
			});
			// The trust-all context accepts the self-signed certificate that no trust store knows;
			// the handshake runs on the first write.
			try (SSLSocket c = (SSLSocket) SSLUtils.createTrustAllClientSSLContext().getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
				// A 5 s read timeout stops the test from hanging forever if the server never
				// answers.
				c.setSoTimeout(5000);
				c.getOutputStream().write(41);
				assertEquals(42, c.getInputStream().read());
				// The verifier accepts a host name that is not in the certificate's CN=localhost.
				assertTrue(SSLUtils.HOSTNAME_UNVERIFIER.verify("other.example", c.getSession()));
			}
			assertEquals(41, (int) got.get());
		} finally {
			// shutdownNow interrupts the server thread if it is still blocked in accept or read.
			exec.shutdownNow();
		}
		assertTrue(SSLUtils.isPayloadAESEncrypted(true, false, true));
		assertFalse(SSLUtils.isPayloadAESEncrypted(false, false, true));
	}

	@Test
	public void cacheableDropsEntriesNotReadWithinTheExpireTime() throws Exception {
		// The loop below reads "read" every 20 ms for about 300 ms, so "idle" goes unread three
		// times as long as the 100 given here, while "read" is never left unread that long.
		Cacheable<String, String> cache = new Cacheable<String, String>(100);
		try {
			cache.put("read", "1");
			cache.put("idle", "2");
			for (int i = 0; i < 15; i++) {
				assertEquals("1", cache.get("read"));
				Thread.sleep(20);
			}
			assertNull(cache.get("idle"));
			assertEquals("1", cache.get("read"));
		} finally {
			cache.destroy();
		}
	}
}
