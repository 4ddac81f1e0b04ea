/*
 * Shows a list dialog of the non-hidden sub-folders of mCurrent, sorted without regard to case.
 * Tapping an entry moves mCurrent and opens a new dialog for that folder, while the tapped list
 * dialog closes itself. OK passes mCurrent to the listener and dismisses only when the listener
 * returns true or none is set. Cancel closes without a choice.
 */
package com.simple.apps.blackbox.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A folder browser dialog: the current folder's sub-folders, ".." to go up; OK hands the current
 * folder to the listener, which closes the dialog by returning true.
 */
public class ChooseFolder {
	public interface OnFileSelectedListener {
		boolean OnSelectedFile(File inFile);
	}

	private final Activity mActivity;
	private File mCurrent;
	private OnFileSelectedListener mListener;

	public ChooseFolder(Activity activity, String path) {
		mActivity = activity;
		// A path that is not a readable folder simply shows no entries, because listFiles then
		// gives null.
		mCurrent = new File(path == null ? FileUtil.getExtDir() : path);
	}

	public void setOnFileSelected(OnFileSelectedListener listener) {
		mListener = listener;
	}

	public void showDialog() {
		ArrayList<String> names = new ArrayList<String>();
		File[] files = mCurrent.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) names.add(file.getName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		// Added after sorting so ".." always stays first; a root folder has no parent and gets no
		// ".." entry.
		if (mCurrent.getParentFile() != null) names.add(0, "..");
		final String[] items = names.toArray(new String[names.size()]);

		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(mCurrent.getPath())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Each tap rebuilds the dialog from the new folder: at /sdcard, tapping
						// DCIM moves to /sdcard/DCIM, and ".." leads back to /sdcard.
						mCurrent = "..".equals(items[which]) ? mCurrent.getParentFile() : new File(mCurrent, items[which]);
						showDialog();
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		// Replaces the button's own close so the listener's answer decides.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, OK just closes the dialog on the current folder.
				if (mListener == null || mListener.OnSelectedFile(mCurrent)) dialog.dismiss();
			}
		});
	}
}
