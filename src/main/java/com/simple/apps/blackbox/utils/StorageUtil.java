package com.simple.apps.blackbox.utils;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage roots of the device.
 */
public class StorageUtil {

	/** Primary first, then removable ones: the roots above each "Android/data" app folder. */
	public static String[] getStorageDirectories(Context ctx) {
		ArrayList<String> roots = new ArrayList<String>();
		roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		for (File dir : ContextCompat.getExternalFilesDirs(ctx, null)) {
			if (dir == null) continue;
			String path = dir.getAbsolutePath();
			int idx = path.indexOf("/Android/data/");
			if (idx > 0) path = path.substring(0, idx);
			if (!roots.contains(path)) roots.add(path);
		}
		return roots.toArray(new String[roots.size()]);
	}
}
