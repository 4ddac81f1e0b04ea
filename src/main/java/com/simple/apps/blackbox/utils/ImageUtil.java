package com.simple.apps.blackbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Small bitmaps of image files.
 */
public class ImageUtil {
	private static final int THUMB_SIZE = 256;

	/** The image decoded at a power-of-two scale whose longer side is at most 256 px; null if none. */
	public static Bitmap getThumbnail(Context ctx, String path) {
		if (path == null || !new File(path).isFile()) return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > THUMB_SIZE) sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
