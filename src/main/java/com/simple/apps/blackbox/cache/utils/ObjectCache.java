package com.simple.apps.blackbox.cache.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level cache. Up to HARD_CACHE_CAPACITY entries are held strongly in least-recently-used
 * order, and overflow moves to soft references that the garbage collector may clear.
 */
public class ObjectCache {
    public static final int DEFAULT_HARD_CACHE_CAPACITY = 50;
    public static final int DEFAULT_DELAY_BEFORE_PURGE = 10 * 1000;

	private int				HARD_CACHE_CAPACITY = DEFAULT_HARD_CACHE_CAPACITY;
	private final HashMap<String, Object>	sHardObjectCache;
	private final ConcurrentHashMap<String, SoftReference<Object>>	sSoftObjectCache;
	
    public ObjectCache(){
    	this(DEFAULT_HARD_CACHE_CAPACITY, DEFAULT_DELAY_BEFORE_PURGE);
    }
	
    public ObjectCache(int capacity, int delay){
    	
    	HARD_CACHE_CAPACITY = capacity;
    	
    	// Access order is true, so reads also reorder entries. The initial capacity is half the
    	// limit, e.g. 25 for the default 50.
    	sHardObjectCache = new LinkedHashMap<String, Object>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {

            @Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                // Evicts only once size exceeds the limit, so after each put at most
                // HARD_CACHE_CAPACITY strong entries remain.
                if (size() > HARD_CACHE_CAPACITY) {
                    // Entries push-out of hard reference cache are transferred to soft reference cache
                	sSoftObjectCache.put(eldest.getKey(), new SoftReference<Object>(eldest.getValue()));
                    return true;
                } else
                    return false;
            }
        };
        // This is assigned after the hard map is built. That works because removeEldestEntry runs
        // only from put, never during construction.
        sSoftObjectCache = new ConcurrentHashMap<String, SoftReference<Object>>(HARD_CACHE_CAPACITY / 2);
    }
    
    /**
     * Adds this object to the cache.
     * 
     * @param url The key of the object.
     * @param obj The object to cache; null is ignored.
     */
    public void addObjectToCache(String url, Object obj) {
        // Null objects are never stored, so a null from getObjectFromCache always means a miss.
        if (obj != null) {
            synchronized (sHardObjectCache) {
            	sHardObjectCache.put(url, obj);
            }
        }
    }
    
    public void removeObjectFromCache(String url) {
        // Both levels: a key that was pushed out to the soft map would otherwise still be returned.
        synchronized (sHardObjectCache) {
        	sHardObjectCache.remove(url);
        }
        sSoftObjectCache.remove(url);
    }

    /**
     * @param url The key of the object that will be retrieved from the cache.
     * @return The cached object or null if it was not found.
     */
    public Object getObjectFromCache(String url) {
        // First try the hard reference cache
        synchronized (sHardObjectCache) {
            final Object obj = sHardObjectCache.get(url);
            if (obj != null) {
                // Object found in hard cache
                // Re-insert it as the most recently used entry, so that it is removed last
            	sHardObjectCache.remove(url);
            	sHardObjectCache.put(url, obj);
                return obj;
            }
        }
        // Then try the soft reference cache
        SoftReference<Object> objReference = sSoftObjectCache.get(url);
        if (objReference != null) {
            final Object obj = objReference.get();
            if (obj != null) {
                // Object found in soft cache
                return obj;
            } else {
                // Soft reference has been Garbage Collected
                sSoftObjectCache.remove(url);
            }
        }
        return null;
    }
    
    public void clearCache() {
        synchronized (sHardObjectCache) {
        	sHardObjectCache.clear();
        }
    	sSoftObjectCache.clear();
    }
}
