/*
 * Caches bitmaps at two levels: an in-memory ObjectCache checked first, then a disk cache built
 * from the given context. Adds and removals go to both levels, and a null key or bitmap is
 * ignored.
 */
package com.simple.apps.blackbox.cache.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class CacheObject extends CacheFactory{

	private static final String TAG = "CacheObjectTag";
	
	/**
	 * With the default constructor this holds up to 50 strongly referenced entries; older ones
	 * move to soft references that the garbage collector may clear.
	 */
	private ObjectCache mObjectCache = new ObjectCache();
	private CacheDisk mDiskCache = null;
	
	public CacheObject(Context context){
		mDiskCache = new CacheDisk(context);
	}
	
	@Override
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) return;
		
    	// The old entry is dropped first, from both memory levels.
    	if(null != mObjectCache){
    		mObjectCache.removeObjectFromCache(key);
    		mObjectCache.addObjectToCache(key, bitmap);
    	}
    	if(null != mDiskCache){
    		mDiskCache.removeBitmapToCache(key);
    		mDiskCache.addBitmapToCache(key, bitmap);
    	}
	}
	
	@Override
	public void removeBitmapToCache(String key) {
		if (key == null) return;
		
    	if(null != mObjectCache){
    		mObjectCache.removeObjectFromCache(key);
    	}
    	if(null != mDiskCache){
    		mDiskCache.removeBitmapToCache(key);
    	}
	}
	
	@Override
	public Bitmap getBitmapFromCache(String key) {
		if (key == null) return null;
		
    	Bitmap tempBitmap = null;
    	if(null != mObjectCache){
    		// The cast holds because addBitmapToCache is the only place that puts entries into
    		// this private cache.
    		tempBitmap = (Bitmap) mObjectCache.getObjectFromCache(key);
    	}
    	// A disk hit is returned without being copied back into memory, so a repeat lookup reads
    	// from disk again.
    	if(null == tempBitmap && null != mDiskCache){
    		tempBitmap = mDiskCache.getBitmapFromCache(key);
    	}
    	return tempBitmap;
	}
	
	@Override
	public void clearCache() {
		if(null != mObjectCache){
			mObjectCache.clearCache();
		}
		if(null != mDiskCache){
			mDiskCache.clearCache();
		}
	}

}
