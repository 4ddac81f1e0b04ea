package com.simple.apps.blackbox.cache.utils;

import android.graphics.Bitmap;

/**
 * Base of the bitmap caches: each level stores, returns and drops bitmaps by key.
 */
public abstract class CacheFactory {

	public abstract void addBitmapToCache(String key, Bitmap bitmap);

	public abstract void removeBitmapToCache(String key);

	public abstract Bitmap getBitmapFromCache(String key);

	public abstract void clearCache();
}
