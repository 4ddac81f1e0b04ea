package com.simple.apps.blackbox.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the app: SDK checks, little-endian byte packing for the WAV code, sizes,
 * HTTP, sharing, store links, content uri paths and the navigation bar.
 */
public class CommonUtils {
	public static final String AUTHORITY = "com.simple.apps.blackbox.provider";

	public static boolean hasGingerbread() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD; }
	public static boolean hasHoneycomb() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }
	public static boolean hasIceCreamSandwitch() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; }
	public static boolean hasJellyBean() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; }
	public static boolean hasKitKat() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }
	public static boolean hasLolliPop() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

	/** The 16-bit little-endian value at data[off], data[off+1]. */
	public static short Byte2Short(byte[] data, int off) {
		return (short) ((data[off] & 0xff) | (data[off + 1] << 8));
	}

	/** Writes value little-endian into data[off..off+1]. */
	public static void Short2Byte(short value, byte[] data, int off) {
		data[off] = (byte) value;
		data[off + 1] = (byte) (value >> 8);
	}

	/** Writes value little-endian into data[off..off+3]. */
	public static void Int2Byte(int value, byte[] data, int off) {
		for (int i = 0; i < 4; i++) data[off + i] = (byte) (value >> (8 * i));
	}

	/** 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB". */
	public static String getFileSizeStr(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int i = 0;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return i == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[i]);
	}

	/** HTTP GET; the body as UTF-8 text. A failed request throws. */
	public static String downloadUrl(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Opens the app's store page, on the web when no store app is there. */
	public static void goMarket(Context ctx, String pkg) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

	public static void sendMessage(Context ctx, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ctx.startActivity(Intent.createChooser(intent, null));
	}

	/** Shares the files through the FileProvider: one as ACTION_SEND, more as ACTION_SEND_MULTIPLE. */
	public static void sendMediaFile(Context ctx, String mime, String[] paths) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : paths) uris.add(FileProvider.getUriForFile(ctx, AUTHORITY, new File(path)));
		Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mime);
		if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ctx.startActivity(Intent.createChooser(intent, null));
	}

	/** File path of a file uri or of an external storage / media document; null otherwise. */
	public static String getPath(Context ctx, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (hasKitKat() && DocumentsContract.isDocumentUri(ctx, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				return queryData(ctx, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
		}
		return null;
	}

	/** File path of a media store video uri, from its data column. */
	public static String getVideoPath(Context ctx, Uri uri) {
		return queryData(ctx, uri, null, null);
	}

	private static String queryData(Context ctx, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
			Logs.e(e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/** The volume id of a document tree: "1A2B-3C4D" for the tree "1A2B-3C4D:DCIM". */
	public static String getSDCARD_UUID(Context ctx, Uri treeUri) {
		return DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
	}

	/** Whether the screen shows on-screen navigation keys (the real display is larger than the app's). */
	public static boolean hasSoftKeys(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics real = new DisplayMetrics();
		DisplayMetrics app = new DisplayMetrics();
		display.getRealMetrics(real);
		display.getMetrics(app);
		return real.heightPixels > app.heightPixels || real.widthPixels > app.widthPixels;
	}

	public static int getNavigationBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
