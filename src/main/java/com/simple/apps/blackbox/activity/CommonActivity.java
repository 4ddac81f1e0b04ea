package com.simple.apps.blackbox.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.utils.CommonUtils;

/**
 * @desc 공통 액티비티: progress dialog handler, confirm dialog, store link and the app's preferences file
 **/

@SuppressLint("HandlerLeak")
public class CommonActivity extends AppCompatActivity {

	private ProgressDialog mProgressDialog;

	// Message 2 shows the progress dialog and message 3 dismisses it. Posts outlive the screen on
	// purpose: MainActivity starts the recorder service from here after it finishes.
	public Handler m_CommonHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				if (isFinishing() || (mProgressDialog != null && mProgressDialog.isShowing()))
					return;
				mProgressDialog = new ProgressDialog(CommonActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			} else if (msg.what == 3) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	};

	public void confirm(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.popup_title_noti)
				.setMessage(message)
				.setPositiveButton(R.string.btn_name_yes, yes)
				.setNegativeButton(R.string.btn_name_cancel, no)
				.show();
	}

	// Opens the app when it is installed, otherwise its store page.
	public void goSimpleApps(String pkg) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent != null) {
			startActivity(intent);
		} else {
			CommonUtils.goMarket(this, pkg);
		}
	}

	/**
	 * Reads from the app's preferences file and returns null when the key was never saved.
	 */
	public String loadString(String key) {
		return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).getString(key, null);
	}

	public void saveString(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	@Override
	public void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onDestroy();
	}
}
