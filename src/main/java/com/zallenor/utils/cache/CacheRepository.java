package com.zallenor.utils.cache;

import java.util.Properties;

public abstract class CacheRepository<K, V> {

	// subclasses read their settings from props and call super
	public void initialize(Properties props) {
	}

	public abstract void putCache(K key, V value);

	public abstract V getCache(K key);

	public abstract void cleanup();
}
