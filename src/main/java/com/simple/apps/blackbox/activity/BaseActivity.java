/*
 * Base activity that adds ad calls, a double-back exit and several prompt dialogs to
 * CommonActivity. Creation calls AdmobUtils.showFullAdver, each resume calls AdmobUtils.makeAdver,
 * and destruction calls AdmobUtils.onDestroy. The back key sets isExit and posts message 0 to
 * mHandler one second later, which clears the flag. Subclasses call selectBg, goMoreApps, goNoti
 * and goDownload. The two prompts keep the user's answer in the same package "_preferences" store
 * that AdActivity uses.
 */
package com.simple.apps.blackbox.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.utils.AdmobUtils;
import com.simple.apps.blackbox.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @desc 기본 액티비티
 **/

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class BaseActivity extends CommonActivity {

	// True during the second after a first back press. A second press while it is set finishes the
	// activity.
	public boolean isExit;
	public String savePath = null;
	// Clears isExit when the delayed message 0 arrives; other message codes are ignored.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				isExit = false;
			}
		}
	};
	public SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AdmobUtils.showFullAdver(this);
	}
	
	@Override
	public void onResume() {
		AdmobUtils.makeAdver(this);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back must be pressed twice within a second to exit
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First press: show a toast, schedule the reset for 1000 ms later and return false
			// without calling super, so the activity stays open.
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 1000);
				return false;
			} else {
				// Second press within the second: finish, then also pass the key to super.
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		AdmobUtils.onDestroy();
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void selectBg(String type, int reqeustCode) {
		try {

			// On KitKat and later the picker is limited to openable content through
			// CATEGORY_OPENABLE. Older versions send a plain GET_CONTENT with the given MIME type.
			// The chosen item comes back through onActivityResult with reqeustCode.
			if (CommonUtils.hasKitKat()) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(type);
				
				startActivityForResult(intent, reqeustCode);
				
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType(type);
				
				startActivityForResult(intent, reqeustCode);
			}

		} catch (ActivityNotFoundException e) {
			// No app can handle the request, so nothing opens and only the stack trace is printed.
			e.printStackTrace();
		}
	}
	
	protected void goMoreApps() {
		try {			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens a store search by publisher. If no app can view the URL, the exception is
			// caught and nothing happens.
			intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:심플앱스"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected boolean goNoti(int message, final String translateUrl) {

		// Devices set to Korean never get the notice, and the method returns false.
		if (getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return false;
		}
		
		final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		// The flag defaults to true and only the "never" button sets it false, so the dialog shows
		// on every call until the user picks that button.
		boolean isNoti = mPrefs.getBoolean("noti", true);
	
		if (isNoti) {

			// A finishing activity skips the dialog but still returns true.
			if (isFinishing()) {
				return isNoti;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_title_noti);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("noti", false);
					editor.commit();
				}
			});

			builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					Uri uri = Uri.parse(translateUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});

			builder.show();
		}

		// The result tells whether the notice is still enabled, not whether the dialog was shown
		// or accepted.
		return isNoti;
	}
	
	protected void goDownload() {
		
		// If a package with that name is installed, the method returns before any prompt.
		for(ApplicationInfo app : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if(app.packageName.equals("com.simple.apps.camera.continous")) {
				return;
			}
		}				
	
		final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		// Holds the last day the prompt was answered, as yyyyMMdd text; it is empty if the prompt
		// was never answered.
		final String askedDate = mPrefs.getString("download", "");
		
		final Date date = new Date();
		// Today's date in the same format. When it equals the stored value the prompt is skipped,
		// so either answer hides it until the date changes.
		final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
		
		// ask at most once a day
		if(askedDate.equals(today)) return;
		
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		// The message resource is a format string filled in with the new_app_name resource.
		builder.setMessage(String.format(Locale.US, getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("download", today);
				editor.commit();
			}
		});

		builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();				
				// Opens the market page for that package, then records today so the prompt does
				// not come back the same day.
				CommonUtils.goMarket(BaseActivity.this, "com.simple.apps.camera.continous");
				
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("download", today);
				editor.commit();
			}
		});

		builder.show();
	}
	
}
