/*
 * Cache repository backed by a ConcurrentCache whose size comes from the "cachesize" property,
 * defaulting to 8000. initialize must run before put, get or cleanup, because the cache is only
 * created there.
 */
package com.zallenor.utils.cache;

import java.util.Properties;

import org.apache.log4j.Logger;

public class ConcurrentCacheRepository<K, V> extends CacheRepository<K, V> {

	private static final Logger log = Logger.getLogger(ConcurrentCacheRepository.class);

	private ConcurrentCache<K, V> cache;
	private final int DefaultSize = 8000;

	public void initialize(Properties props) {
		String size = props.getProperty("cachesize");
		int cachesize = DefaultSize;
		if (size != null) {
			try {
				cachesize = Integer.parseInt(size);
			}
			catch (NumberFormatException e) {
				// A non-numeric size stops initialization with a RuntimeException rather than
				// falling back to the default.
				throw new RuntimeException("unable to parse" + size);
			}
			log.trace("cache size:" + size);
		}
		cache = new ConcurrentCache<K, V>(cachesize);
		super.initialize(props);
	}

	public void putCache(K key, V value) {
		cache.put(key, value);
		// The value must be non-null, since its hashCode is logged after the put.
		log.trace("cache add. key:" + key + " cache hash:" + value.hashCode());
	}

	public V getCache(K key) {
		return cache.get(key);
	}

	public void cleanup() {
		cache.clear();
	}
}
