package com.simple.apps.blackbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

/**
 * The document tree the user granted for a removable storage root. The activity that calls
 * performDirectorySearch hands the picked tree to saveTreeUri from onActivityResult.
 */
public class DocumentUtil {
	public static final int REQUEST_CODE_TREE = 1001;
	private static final String KEY_TREE_URI = "tree_uri";

	/** Asks the user for a document tree; the result comes back with REQUEST_CODE_TREE. */
	public static void performDirectorySearch(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_TREE);
	}

	/** Keeps read/write access to the tree across restarts and stores it for getTreeUri. */
	public static void saveTreeUri(Context ctx, Uri treeUri) {
		try {
			ctx.getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException e) {
			Logs.e(e.toString());
		}
		prefs(ctx).edit().putString(KEY_TREE_URI, treeUri.toString()).commit();
	}

	/** The stored tree while its write permission is still held, else null. */
	public static Uri getTreeUri(Context ctx) {
		String value = prefs(ctx).getString(KEY_TREE_URI, null);
		if (value == null) return null;
		Uri uri = Uri.parse(value);
		for (UriPermission permission : ctx.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(uri) && permission.isWritePermission()) return uri;
		}
		return null;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}
}
