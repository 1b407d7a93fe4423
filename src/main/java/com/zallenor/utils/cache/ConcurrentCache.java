/*
 * LRU cache backed by an access-ordered LinkedHashMap that drops its eldest entry once the size
 * passes maxSize. Every method synchronizes on the cache because even get reorders the map.
 */
package com.zallenor.utils.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache that drops the least recently used entry past maxSize.
 */
public class ConcurrentCache<K, V> {
	private final Map<K, V> map;

	public ConcurrentCache(final int maxSize) {
		// Passing true selects access order, so both get and put move the entry to the newest end.
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// For example, with maxSize 2, adding a third distinct key evicts the key used
				// least recently.
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
