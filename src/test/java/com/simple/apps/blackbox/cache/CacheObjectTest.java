/*
 * Works one key through several CacheObject instances on the same Context. The instance that added
 * the bitmap returns that very object. A fresh instance gets a decoded copy of equal size and
 * pixels. clearCache or removeBitmapToCache called on one instance is seen by the others.
 */
package com.simple.apps.blackbox.cache;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.simple.apps.blackbox.cache.utils.CacheObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CacheObject: memory first, then the disk level in the app's cache folder. */
@RunWith(RobolectricTestRunner.class)
public class CacheObjectTest {

	@Test
	public void memoryThenDiskAndClear() {
		Context ctx = RuntimeEnvironment.getApplication();
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(1, 1, Color.RED);
		String key = "/sdcard/DCIM/a.jpg";

		CacheObject cache = new CacheObject(ctx);
		cache.addBitmapToCache(key, bitmap);
		assertSame(bitmap, cache.getBitmapFromCache(key));

		// a second cache has nothing in memory: the bitmap comes from disk
		CacheObject other = new CacheObject(ctx);
		Bitmap fromDisk = other.getBitmapFromCache(key);
		assertNotNull(fromDisk);
		assertNotSame(bitmap, fromDisk);
		assertEquals(3, fromDisk.getWidth());
		assertEquals(Color.RED, fromDisk.getPixel(1, 1));

		// After clearCache, both instances miss.
		cache.clearCache();
		assertNull(cache.getBitmapFromCache(key));
		assertNull(other.getBitmapFromCache(key));

		cache.addBitmapToCache(key, bitmap);
		// Removing through other deletes the shared disk entry but not cache's memory entry. So
		// cache still returns the original, and a new instance finds nothing.
		other.removeBitmapToCache(key);
		assertSame(bitmap, cache.getBitmapFromCache(key));
		assertNull(new CacheObject(ctx).getBitmapFromCache(key));
	}

	@Test
	public void removeAlsoDropsAKeyPushedToTheSoftLevel() {
		CacheObject cache = new CacheObject(RuntimeEnvironment.getApplication());
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Sixty adds of the same bitmap under new keys. The oldest key, p0, must be gone after
		// removal, whatever level it sits in by then.
		for (int i = 0; i < 60; i++) cache.addBitmapToCache("p" + i, bitmap);
		cache.removeBitmapToCache("p0");
		assertNull(cache.getBitmapFromCache("p0"));
	}
}
