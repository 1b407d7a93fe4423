/*
 * Cache repository that stores each value with an expiry time in a WeakHashMap, so an entry
 * disappears when its lifetime passes or when its key is no longer referenced elsewhere. Expired
 * entries are removed only when getCache reads them or cleanup clears the map.
 */
package com.zallenor.utils.cache;

import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class WeakHashMapCacheRepository<K, V> extends CacheRepository<K, V> {

	private static final Logger log = Logger.getLogger(WeakHashMapCacheRepository.class);

	private Map<K, TimedObject> cache = new WeakHashMap<K, TimedObject>();
	private int[] lock = new int[0];
	/**
	 * 1800 * 1000 * 2 = 3,600,000 ms, so entries live one hour unless "duration" is set.
	 */
	private long duration = 1800 * 1000 * 2;

	public void initialize(Properties props) {
		String strDuration = props.getProperty("duration");
		if (strDuration != null) {
			try {
				// The property is read in minutes: "30" gives 30 * 60 * 1000 = 1,800,000 ms.
				duration = Integer.parseInt(strDuration) * 60 * 1000L;
			}
			catch (NumberFormatException e) {
				throw new RuntimeException("unable to parse" + strDuration);
			}
		}
		super.initialize(props);
	}

	public void putCache(K key, V value) {
		synchronized (lock) {
			// The expiry is fixed at put time, so putting the same key again restarts its
			// lifetime.
			cache.put(key, new TimedObject(duration, value));
		}
		log.trace("cache add. key:" + key + " cache hash:" + value.hashCode());
	}

	public V getCache(K key) {
		synchronized (lock) {
			TimedObject timeObj = cache.get(key);
			// Removing on a miss does nothing harmful, and removing on expiry frees the entry
			// before returning null.
			if (timeObj == null || timeObj.isExpired()) {
				cache.remove(key);
				return null;
			}

			return timeObj.object;
		}
	}

	public void cleanup() {
		synchronized (lock) {
			cache.clear();
		}
	}

	private class TimedObject {
		long expiredTime;
		V object;

		TimedObject(long duration, V object) {
			this.expiredTime = System.currentTimeMillis() + duration;
			this.object = object;
		}

		boolean isExpired() {
			// The test is strictly greater, so an entry is still valid at exactly its expiry
			// millisecond.
			if (System.currentTimeMillis() > expiredTime)
				return true;
			return false;
		}
	}
}
