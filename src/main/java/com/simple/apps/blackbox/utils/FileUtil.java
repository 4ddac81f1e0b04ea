package com.simple.apps.blackbox.utils;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File helpers on plain paths, used by the audio code.
 */
public class FileUtil {

	/** The external storage root. */
	public static String getExtDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static long getFileLength(String path) {
		return new File(path).length();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/** Moves src to dest, replacing dest; copies and deletes when a rename is not possible. */
	public static boolean moveFile(String src, String dest) {
		File from = new File(src);
		File to = new File(dest);
		if (!from.exists()) return false;
		if (to.exists()) to.delete();
		if (from.renameTo(to)) return true;
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			out.close();
			in.close();
			return from.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Up to length bytes from offset (length 0: to the end). A shorter file gives fewer bytes;
	 * null on a read error.
	 */
	public static byte[] readFile(String path, long offset, int length) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			long rest = Math.max(0, file.length() - offset);
			byte[] data = new byte[(int) (length == 0 ? rest : Math.min(length, rest))];
			file.seek(offset);
			file.readFully(data);
			file.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean writeFile(String path, byte[] data) {
		return writeFile(path, data, false);
	}

	public static boolean writeFile(String path, byte[] data, boolean append) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file, append);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Closes c unless it is null, as a failed copy leaves it; a failure to close is printed. */
	public static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** path itself when free, else the first free "name_1.ext", "name_2.ext", ... beside it. */
	public static String getUniqFilePath(String path) {
		if (!exists(path)) return path;
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			File next = new File(file.getParentFile(), base + "_" + i + ext);
			if (!next.exists()) return next.getPath();
		}
	}
}
