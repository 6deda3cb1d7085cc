/*
 * Keeps one process-wide map from record key to caching adapter. The single instance is created
 * lazily with double-checked locking, and every map access is synchronized on it. purge drops the
 * entries whose adapter reports that it is shut down.
 */
package com.jalrevik.android.app.service.net.http.streaming.proxy.adapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manager for caching adapters.
 */
public final class CachingAdapterManager {

    /**
     * volatile makes the second unsynchronized null check in getInstance see a fully constructed
     * instance.
     */
    private static volatile CachingAdapterManager inst;

    private Map<String, CachingAdapter> cachingAdapterMap = new HashMap<String, CachingAdapter>();

    public synchronized void purge() {
        Iterator<String> itr = cachingAdapterMap.keySet().iterator();
        while (itr.hasNext()) {
            String recordKey = itr.next();
            CachingAdapter cachingAdapter = cachingAdapterMap.get(recordKey); 
            if (cachingAdapter.isShutdown()) {
                // Removing through the iterator rather than the map avoids a
                // ConcurrentModificationException during the loop.
                itr.remove();
            }
        }
    }
    
    public synchronized CachingAdapter get(String recordKey) {
        return cachingAdapterMap.get(recordKey);
    }

    public synchronized CachingAdapter remove(String recordKey) {
        return cachingAdapterMap.remove(recordKey);
    }

    /**
     * An existing adapter under the same key is replaced without being shut down.
     */
    public synchronized void put(String recordKey, CachingAdapter cachingAdapter) {
        cachingAdapterMap.put(recordKey, cachingAdapter);
    }

    @Override
    public String toString() {
        return "[" + cachingAdapterMap + "]";
    }

    public static CachingAdapterManager getInstance() {
        if (inst == null) {
            synchronized (CachingAdapterManager.class) {
                if (inst == null) {
                    inst = new CachingAdapterManager();
                }
            }
        }
        
        return inst;
    }

    private CachingAdapterManager() {
    }

}
