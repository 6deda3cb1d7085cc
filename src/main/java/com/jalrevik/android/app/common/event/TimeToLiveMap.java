/*
 * Map whose entries expire lazily, with no background work. Values live in a synchronized HashMap
 * and each key's absolute deadline lives in a second HashMap, and both are updated together under
 * one lock. get and containsKey drop only their own key once it has expired. size, isEmpty,
 * containsValue and the three view methods sweep the whole map first. Entries enter only through
 * put(key, value, ttl).
 */
package com.jalrevik.android.app.common.event;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class TimeToLiveMap<K, V> implements Map<K, V> {

	Map<K, V> hashMap;
	/**
	 * Deadline per key in epoch milliseconds; a plain HashMap guarded only by mutex.
	 */
	Map<K , Long> ttlEntryMap;
	Object mutex;
	
	TimeToLiveMap(int initialCapacity, float loadFactor) {
		this.hashMap = Collections.synchronizedMap(new HashMap<K, V>(initialCapacity, loadFactor));
		this.ttlEntryMap = new HashMap<K, Long>(initialCapacity, loadFactor);
		init();
	}
	
	TimeToLiveMap(int initialCapacity) {
		this.hashMap = Collections.synchronizedMap(new HashMap<K, V>(initialCapacity));
		this.ttlEntryMap = new HashMap<K, Long>(initialCapacity);
		init();
	}
	
	TimeToLiveMap() {
		this.hashMap = Collections.synchronizedMap(new HashMap<K, V>());
		this.ttlEntryMap = new HashMap<K, Long>();
		init();
	}
	
	private void init() {
		// Collections.synchronizedMap locks on the wrapper itself, so using hashMap as mutex makes
		// these blocks and the wrapper's own methods share one monitor.
		mutex = hashMap;
	}
	
	@SuppressWarnings("unchecked")
	private void parseMap() {
		// One timestamp for the whole sweep, so every entry is judged against the same instant.
		long now = System.currentTimeMillis();
		int mapCount = 0;
		
		synchronized (mutex) {
			Iterator iter = hashMap.entrySet().iterator();
			
			while (iter.hasNext()) {
				Entry<K, V> entry = (Entry<K, V>) iter.next();
				K key = entry.getKey();
				
				long ttl = ttlEntryMap.get(key);
				if (ttl < now) {
					iter.remove();
					ttlEntryMap.remove(key);
					mapCount++;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void parseKey(Object key) {
		synchronized (mutex) {
			// Checking presence first keeps a missing key from unboxing a null deadline.
			if (hashMap.containsKey(key)) {
				long ttl = ttlEntryMap.get(key);
				if (ttl < System.currentTimeMillis()) {
					hashMap.remove(key);
					ttlEntryMap.remove(key);
				}
			}
		}
	}

	public void clear() {
		synchronized (mutex) {
			hashMap.clear();
			ttlEntryMap.clear();
		}
	}

	@SuppressWarnings("unchecked")
	public boolean containsKey(Object key) {
		synchronized (mutex) {
			parseKey(key);
			return hashMap.containsKey(key);
		}
	}

	public boolean containsValue(Object value) {
		synchronized (mutex) {
			parseMap();
			return hashMap.containsValue(value);
		}
	}

	public Set<Entry<K, V>> entrySet() {
		synchronized (mutex) {
			parseMap();
			return hashMap.entrySet();
		}
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		synchronized (mutex) {
			parseKey(key);
			return hashMap.get(key);
		}
	}

	public boolean isEmpty() {
		synchronized (mutex) {
			parseMap();
			return hashMap.isEmpty();
		}
	}

	public Set<K> keySet() {
		synchronized (mutex) {
			parseMap();
			return hashMap.keySet();
		}
	}


	/**
	 * Always throws, so every stored key has the deadline that the sweeps unbox.
	 */
	public V put(K key, V value) {
		throw new UnsupportedOperationException("Not implemented: use put(key, value, ttl)");
	}

	public V put(K key, V value, long ttl) {
		synchronized (mutex) {
			V returnValue = hashMap.put(key, value);
			// Stores an absolute deadline: put at 1000 ms with ttl 500 gives 1500, which is still
			// live at 1500 and removed by the first check at 1501. Re-putting a key resets its
			// deadline, and a sum that overflows wraps negative and reads as expired.
			ttlEntryMap.put(key, System.currentTimeMillis() + ttl);	
			return returnValue;
		}
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException("Not currently implemented");
	}

	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		synchronized (mutex) {
			// No expiry check runs here, so an expired value can still be returned.
			V returnValue = hashMap.remove(key);
			ttlEntryMap.remove(key);
			return returnValue;
		}
	}

	public int size() {
		synchronized (mutex) {
			parseMap();
			return hashMap.size();
		}
	}

	public Collection<V> values() {
		synchronized (mutex) {
			parseMap();
			return hashMap.values();
		}
	}

}
