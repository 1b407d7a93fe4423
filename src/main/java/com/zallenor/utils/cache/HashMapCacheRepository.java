/*
 * Cache repository backed by an unbounded HashMap, with every read, write and clear guarded by one
 * private lock. Entries stay until cleanup.
 */
package com.zallenor.utils.cache;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HashMapCacheRepository<K, V> extends CacheRepository<K, V> {

	private static final Logger log = Logger.getLogger(HashMapCacheRepository.class);

	private Map<K, V> cache = new HashMap<K, V>();
	/**
	 * The empty array serves only as the monitor for the synchronized blocks.
	 */
	private int[] lock = new int[0];

	public void putCache(K key, V value) {
		synchronized (lock) {
			cache.put(key, value);
		}
		log.trace("cache add. key:" + key + " cache hash:" + value.hashCode());
	}

	public void cleanup() {
		synchronized (lock) {
			cache.clear();
		}
	}

	public V getCache(K key) {
		synchronized (lock) {
			return cache.get(key);
		}
	}

}
