package com.simple.apps.blackbox.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Plain message dialogs from string resources.
 */
public class DialogUtil {

	/** One OK button that closes the dialog. */
	public static AlertDialog showDialog(Context ctx, int title, int message) {
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** OK and Cancel; a null listener just closes the dialog. */
	public static AlertDialog showDialog(Context ctx, int title, int message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener).show();
	}
}
