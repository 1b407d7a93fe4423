/*
 * Stores key/value pairs in a HashMap, each wrapped with a last-access timestamp, and the
 * constructor starts a Ping thread that calls ping() every 0.75 × expireTime ms to evict entries
 * idle longer than expireTime. put, get and ping all synchronize on the cache, so a sweep never
 * runs in the middle of a read or write. Reading a value resets its timestamp, so expiry counts
 * from the last access, not from insertion.
 */
package com.brireria.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 透過裝飾物件(TimeWrapper)記錄存活時間(age)，<br/>
 * 由基於執行緒(Ping)在一定週期內來確定物件是否到期(expiration)，<br/>
 * 同時清除過期物件。
 * 
 * @param <K> 鍵的型別
 * @param <V> 值的型別
 */
public class Cacheable<K, V> implements Pingable {	
	private static final Logger log = Logger.getLogger(Cacheable.class);
	private HashMap<K, TimeWrapper<V>> map;
	private Ping cleaner;
	private long expireTime;

	public Cacheable(long expireTime) {
		map = new HashMap<K, TimeWrapper<V>>();
		this.expireTime = expireTime;
		// For example, expireTime 1000 gives a 750 ms sweep period; the cast truncates any
		// fraction.
		cleaner = new Ping(this, (long) (this.expireTime * 0.75));
		cleaner.start();
	}

	public synchronized void put(K key, V value) {
		TimeWrapper<V> val = new TimeWrapper<V>(value);
		map.put(key, val);
		log.debug("put key=" + key);
		System.out.println("put key=" + key);
	}

	public synchronized V get(K key) {
		log.debug("get key=" + key);
		System.out.println("get key=" + key);
		// A stored null value also returns null here, the same as a missing key; only the second
		// lookup refreshes the entry's age.
		if (map.get(key) == null) {
			return null;
		} else {
			return map.get(key).getValue();
		}
	}

	@Override
	public synchronized void ping() {
		Set<K> keySet = new HashSet<K>();
		// Iterating over a copy of the keys lets map.remove run inside the loop without a
		// ConcurrentModificationException.
		keySet.addAll(map.keySet());

		Iterator<K> it = keySet.iterator();
		while (it.hasNext()) {
			K key = it.next();
			TimeWrapper<V> w = map.get(key);
			if (w != null && w.getAge() > expireTime) {
				map.remove(key);
				System.out.println("remove key=" + key);
				log.debug("remove key=" + key);
			}
		}
		System.gc();
	}

	public void destroy() {
		// The thread is not interrupted, so it stops only after finishing its current sleep and
		// one more ping.
		cleaner.setRunning(false);
	}

	/**
	 * 給予物件存活時間
	 * 
	 * @param <V> 被包裝物件的型別
	 */
	static class TimeWrapper<V> {
		private V obj;
		/**
		 * Holds the time of the last access in milliseconds; getAge turns it into elapsed
		 * milliseconds.
		 */
		private long age;

		public TimeWrapper(V obj) {
			this.obj = obj;
			updateAge();
		}

		private void updateAge() {
			age = System.currentTimeMillis();
		}

		public long getAge() {
			return System.currentTimeMillis() - age;
		}

		public V getValue() {
			updateAge();
			return obj;
		}
	}

	/**
	 * 執行緒，確定物件是否過期(expiration)
	 */
	static class Ping extends Thread {
		private long sleepTime;
		private Pingable target;
		/**
		 * Declared volatile so that a value set by destroy from another thread is seen by run.
		 */
		private volatile boolean isRunning = true;

		public Ping(Pingable target, long sleepTime) {
			this.target = target;
			this.sleepTime = sleepTime;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		public void run() {
			while (isRunning) {
				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
				}
				// Interrupts are swallowed, so an interrupted sleep still leads to a ping before
				// the flag is checked again.
				target.ping();
			}
		}
	}
}
