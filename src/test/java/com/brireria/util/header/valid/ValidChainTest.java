/*
 * Tests a validation chain of three links, for remote IP, package id and program-key signature,
 * and also HeaderUtil.readAuth and IPValidUtil.isTrustIP. Before the tests, a temporary managers
 * XML file listing each SID's trusted IP and package id is loaded into the ManagerValidCache
 * singleton. The Authorization value is signed by SGAlgorithm over an AES-encrypted,
 * Base64-encoded program key. The cache is shared, so a test that loads another file puts the
 * original back in finally.
 */
package com.brireria.util.header.valid;

import static org.junit.Assert.*;

import com.brireria.utils.crypto.SGAlgorithm;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.TransUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidChainTest {
	/**
	 * A class rule, so the folder lasts for the whole class and still holds the file that the
	 * BeforeClass step caches.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String encKey;
	private static String auth;
	private static File managers;

	private static String encrypt(String programKey) throws Exception {
		// Encrypts with a fixed 16-byte AES key and Base64-encodes the result, the form in which
		// SIDInfoModel holds the program key.
		return Base64.encodeToString(AESCipher.getInstance("AES_KEY_16_BYTES".getBytes()).encrypt(programKey.getBytes()));
	}

	/**
	 * Arguments come in triples of sid, trusted IP and package id, one manager element each; for
	 * example, six arguments give two managers.
	 */
	private static File managersFile(String name, String... sidIpPackage) throws Exception {
		StringBuilder xml = new StringBuilder("<managers version=\"1\">");
		for (int i = 0; i < sidIpPackage.length; i += 3) {
			xml.append("<manager sid=\"").append(sidIpPackage[i]).append("\"><trustSites class=\"array\"><ip>").append(sidIpPackage[i + 1])
					.append("</ip></trustSites><package class=\"array\"><id>").append(sidIpPackage[i + 2]).append("</id></package></manager>");
		}
		File file = tmp.newFile(name);
		Files.write(file.toPath(), xml.append("</managers>").toString().getBytes("UTF-8"));
		return file;
	}

	@BeforeClass
	public static void cacheManagers() throws Exception {
		managers = managersFile("managervalid.xml", "1001", "127.0.0.1", "7");
		ManagerValidCache.getInstance().cache(managers.getPath());
		encKey = encrypt("program-key-1001");
		// Signed once, with a fixed nonce and timestamp, so every test reuses the same header.
		auth = SGAlgorithm.calculatorAuthorizationHeaderValue(encKey, "n0nce", 1500000000000L);
	}

	/**
	 * Links RemoteIPValid, PackageIdValid and ProgramkeyVaild in that order; the info map holds
	 * only the given sid, with the status under test and the real encrypted key.
	 */
	private static ValidChain chain(String ip, String sid, int packageId, int status, String auth) {
		SIDInfoModel info = new SIDInfoModel();
		info.setStatus(status);
		info.setProgramKey(encKey);
		Map<Integer, SIDInfoModel> map = new HashMap<Integer, SIDInfoModel>();
		map.put(Integer.valueOf(sid), info);
		ValidChain a = new RemoteIPValid(sid, ip);
		ValidChain b = new PackageIdValid(sid, packageId, 5L);
		a.setNext(b);
		b.setNext(new ProgramkeyVaild(sid, map, auth));
		return a;
	}

	/**
	 * Passes only on an APIException with AUTHORIZATION_FAIL whose message contains the given
	 * text, which shows which check refused.
	 */
	private static void assertRejected(String message, ValidChain chain) {
		try {
			chain.handle();
			fail("accepted: " + message);
		} catch (APIException e) {
			assertEquals(APIException.AUTHORIZATION_FAIL, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void chainAcceptsSignedRequestFromTrustedSite() throws Exception {
		chain("127.0.0.1", "1001", 7, 0, auth).handle();
	}

	@Test
	public void chainRejectsEachFault() throws Exception {
		// Each case breaks one thing: an unlisted IP, a SID not in the file, an unlisted package
		// id, a non-zero status, an altered timestamp, a signature made with another key, a
		// changed method name, or a header that cannot be parsed.
		assertRejected("IP[127.0.0.2]", chain("127.0.0.2", "1001", 7, 0, auth));
		assertRejected("SID[1002]", chain("127.0.0.1", "1002", 7, 0, auth));
		assertRejected("package ID [8]", chain("127.0.0.1", "1001", 8, 0, auth));
		assertRejected("State", chain("127.0.0.1", "1001", 7, 1, auth));
		// Changing only the timestamp keeps the header well-formed but no longer matches the
		// signature.
		assertRejected("signature is invalid", chain("127.0.0.1", "1001", 7, 0, auth.replace("1500000000000", "1500000000001")));
		assertRejected("signature is invalid", chain("127.0.0.1", "1001", 7, 0,
				SGAlgorithm.calculatorAuthorizationHeaderValue(encrypt("other-key"), "n0nce", 1500000000000L)));
		assertRejected("signature_method", chain("127.0.0.1", "1001", 7, 0, auth.replace("HMAC-SHA1", "HMAC-MD5")));
		assertRejected("Authorization is invalid", chain("127.0.0.1", "1001", 7, 0, "garbage"));
	}

	@Test
	public void twoManagersTrustTheSitesOfBoth() throws Exception {
		ManagerValidCache.getInstance().cache(managersFile("two.xml", "1001", "127.0.0.1", "7", "1003", "127.0.0.3", "9").getPath());
		try {
			chain("127.0.0.1", "1001", 7, 0, auth).handle();
			chain("127.0.0.3", "1003", 9, 0, auth).handle();
			assertRejected("IP[127.0.0.2]", chain("127.0.0.2", "1003", 9, 0, auth));
		} finally {
			// Puts back the single-manager file so later tests see the state that BeforeClass set
			// up.
			ManagerValidCache.getInstance().cache(managers.getPath());
		}
	}

	@Test
	public void readAuthNeedsAllFourValues() throws Exception {
		Map<String, String> map = HeaderUtil.readAuth(auth);
		assertEquals("HMAC-SHA1", map.get("signature_method"));
		assertEquals("n0nce", map.get("nonce"));
		assertEquals("1500000000000", map.get("timestamp"));
		assertTrue(auth.endsWith(",signature=\"" + map.get("signature") + "\""));
		assertEquals(4, map.size());
		// Null for a missing required name, for trailing text that is not a name="value" pair, and
		// for a different scheme.
		assertNull(HeaderUtil.readAuth(auth.replace("nonce=", "n=")));
		assertNull(HeaderUtil.readAuth(auth + ",x"));
		assertNull(HeaderUtil.readAuth("Basic dXNlcjpwYXNz"));
		assertNull(HeaderUtil.readAuth(null));
	}

	@Test
	public void trustIPTakesAddressesAndRanges() {
		// A single address and an inclusive range: the endpoints .10 and .20 are trusted, while .9
		// and .21 are not.
		List<String> sites = Arrays.asList("10.0.0.1", "192.168.1.10-192.168.1.20");
		for (String ip : new String[] { "10.0.0.1", "192.168.1.10", "192.168.1.15", "192.168.1.20" }) {
			assertTrue(ip, IPValidUtil.isTrustIP(sites, TransUtils.Ip2long(ip)));
		}
		for (String ip : new String[] { "10.0.0.2", "192.168.1.9", "192.168.1.21" }) {
			assertFalse(ip, IPValidUtil.isTrustIP(sites, TransUtils.Ip2long(ip)));
		}
	}
}
