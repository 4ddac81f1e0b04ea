package com.simple.apps.blackbox.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Keeps the media store in step with the files: a new file is scanned in, deleted files' rows
 * are removed.
 */
public class MediaScanUtils {

	/** Scans the file at path into the media store (mime null: guessed from the name). */
	public MediaScanUtils(Context ctx, String path, String mime) {
		MediaScannerConnection.scanFile(ctx.getApplicationContext(), new String[] { path }, new String[] { mime }, null);
	}

	public static void deleteImageScan(Context ctx, String[] paths) {
		delete(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths);
	}

	public static void deleteVideoScan(Context ctx, String[] paths) {
		delete(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths);
	}

	private static void delete(Context ctx, Uri uri, String[] paths) {
		for (String path : paths) {
			try {
				ctx.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			} catch (Exception e) {
				Logs.e(e.toString());
			}
		}
	}
}
