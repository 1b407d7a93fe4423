/*
 * Loads an XML config into CacheRepositoryManager once per class. The config names four
 * repositories: a hash map, a weak hash map, a weak map with duration 0, and a concurrent one with
 * cachesize 2. The tests check that each keeps its own rule and that cleanupAllCache empties them.
 * They also check that registration refuses a name bound to another class, an unknown class name,
 * and a lookup of an unknown name.
 */
package com.zallenor.utils.cache;

import static org.junit.Assert.*;

import com.zallenor.utils.ConfigUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheRepositoryManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		// The prefix makes each class name fully qualified, so the manager can load it.
		String p = "com.zallenor.utils.cache.";
		File xml = tmp.newFile("cache.xml");
		Files.write(xml.toPath(), ("<config><cache>"
				+ "<repository><name>hash</name><class>" + p + "HashMapCacheRepository</class></repository>"
				+ "<repository><name>weak</name><class>" + p + "WeakHashMapCacheRepository</class></repository>"
				+ "<repository><name>expiring</name><class>" + p + "WeakHashMapCacheRepository</class>"
				+ "<properties><duration>0</duration></properties></repository>"
				+ "<repository><name>lru</name><class>" + p + "ConcurrentCacheRepository</class>"
				+ "<properties><cachesize>2</cachesize></properties></repository>"
				+ "</cache></config>").getBytes("UTF-8"));
		CacheRepositoryManager.configRepository(ConfigUtils.loadXML(xml.getPath()));
	}

	@SuppressWarnings("unchecked")
	private static CacheRepository<String, String> repo(String name) {
		return CacheRepositoryManager.getRepository(name);
	}

	@Test
	public void configuredRepositoriesKeepTheirRules() throws Exception {
		for (String name : new String[] { "hash", "weak", "expiring", "lru" }) {
			repo(name).putCache("a", "1");
		}
		assertEquals("1", repo("hash").getCache("a"));
		assertEquals("1", repo("weak").getCache("a"));
		// Lets time pass beyond the zero duration, so the "expiring" entry has run out when it is
		// read.
		Thread.sleep(5);
		assertNull(repo("expiring").getCache("a"));

		CacheRepository<String, String> lru = repo("lru");
		lru.putCache("b", "2");
		// Reading "a" makes it the most recently used entry, so adding "c" beyond the size of 2
		// evicts "b" instead.
		lru.getCache("a");
		lru.putCache("c", "3");
		assertEquals("1", lru.getCache("a"));
		assertNull(lru.getCache("b"));
		assertEquals("3", lru.getCache("c"));

		// The lru reference obtained earlier also comes back empty, so the cleanup clears the
		// existing repositories rather than replacing them.
		CacheRepositoryManager.cleanupAllCache();
		assertNull(repo("hash").getCache("a"));
		assertNull(repo("weak").getCache("a"));
		assertNull(lru.getCache("a"));
	}

	@Test
	public void registryRefusesUnknownOrConflictingRepositories() {
		// Registering "hash" again with the same class is accepted even though the config already
		// defined it.
		CacheRepositoryManager.registerRepository("hash", HashMapCacheRepository.class.getName(), null);
		assertTrue(CacheRepositoryManager.getRepository("hash") instanceof HashMapCacheRepository);
		assertThrows(RuntimeException.class, () -> CacheRepositoryManager.registerRepository("hash", ConcurrentCacheRepository.class.getName(), null));
		assertThrows(RuntimeException.class, () -> CacheRepositoryManager.registerRepository("x", "com.example.Missing", null));
		// The failed registration leaves no entry behind, so looking up "x" throws.
		assertThrows(RuntimeException.class, () -> CacheRepositoryManager.getRepository("x"));
	}
}
