/*
 * Stores each bitmap as a PNG file in the "bitmaps" folder of the cache directory, named by the
 * hex MD5 of its key, and reads it back by decoding that file. Each keyed method ignores a null
 * key, and write failures are only logged.
 */
package com.simple.apps.blackbox.cache.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.simple.apps.blackbox.utils.Logs;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Disk level of the bitmap cache: one PNG file per key in the app's cache folder, named by the
 * MD5 of the key so any key gives a valid file name.
 */
public class CacheDisk extends CacheFactory {

	private static final String TAG = "CacheDiskTag";

	private final File mCacheDir;

	public CacheDisk(Context context) {
		mCacheDir = new File(context.getCacheDir(), "bitmaps");
		mCacheDir.mkdirs();
	}

	private File getFile(String key) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// %032x zero-pads the unsigned digest to 32 hex digits, so a digest that begins with
			// zero bytes still gives a fixed-length name.
			return new File(mCacheDir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			// The fallback is the key's hashCode, which two different keys can share.
			return new File(mCacheDir, String.valueOf(key.hashCode()));
		}
	}

	@Override
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) return;
		// Recreated here in case the folder was removed after construction.
		mCacheDir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(getFile(key));
			// PNG is lossless, so the quality argument does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Logs.e(TAG, "addBitmapToCache: " + e.getMessage());
		}
	}

	@Override
	public void removeBitmapToCache(String key) {
		if (key == null) return;
		getFile(key).delete();
	}

	@Override
	public Bitmap getBitmapFromCache(String key) {
		if (key == null) return null;
		File file = getFile(key);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	@Override
	public void clearCache() {
		// listFiles returns null when the folder is missing; only the files directly inside are
		// deleted.
		File[] files = mCacheDir.listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}
}
