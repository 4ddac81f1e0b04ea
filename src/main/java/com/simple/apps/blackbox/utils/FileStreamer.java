package com.simple.apps.blackbox.utils;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * The folder recordings are saved in, and its free space.
 */
public class FileStreamer {

	/**
	 * The rule of PreferencesActivity.getSavePath: with "path_chk" on (the default) the stored
	 * "path", or "SimpleBlackBox" under the external storage root; off, the public DCIM folder.
	 * The folder is created.
	 */
	public static String getExtPath(SharedPreferences prefs) {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		if (prefs.getBoolean("path_chk", true)) {
			path = prefs.getString("path", null);
			if (path == null) path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleBlackBox";
		}
		new File(path).mkdirs();
		return path;
	}

	/** Free bytes in the save folder. */
	public static long getAvailableExternalMemorySize(SharedPreferences prefs) {
		return new StatFs(getExtPath(prefs)).getAvailableBytes();
	}
}
