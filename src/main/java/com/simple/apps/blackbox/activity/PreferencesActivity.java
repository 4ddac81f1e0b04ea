/*
 * Builds the recorder's settings screen by inflating the preference list, opening a camera once to
 * read its supported preview sizes, and filling each list preference with labels and string values
 * before selecting the saved value. Values live in the package's default shared-preferences file,
 * which the framework's preference widgets also write, so every setting is shared by key. Two
 * listeners do more than save: the reserve list schedules or cancels a broadcast alarm, and the
 * save-folder checkbox opens a folder chooser or turns auto delete off. The static helpers open a
 * camera by facing direction and sort size or frame-rate lists in descending order.
 */
package com.simple.apps.blackbox.activity;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.Toolbar;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.receiver.RecorderReceiver;
import com.simple.apps.blackbox.utils.AdmobUtils;
import com.simple.apps.blackbox.utils.ChooseFolder;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.Logs;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Handle to "<package>_preferences", the same file the framework uses as the default shared
	 * preferences, so values the preference widgets persist are read back here.
	 */
	private SharedPreferences mPrefs;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's navigation arrow arrives as the home item and closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On Lollipop and later a layout with a Toolbar is used and installed as the action bar;
		// its title is hidden and only the back arrow shows.
		if (CommonUtils.hasLolliPop()) {
			setContentView(R.layout.activity_prefs_toolbar);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
			toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
			setActionBar(toolbar);
			
			ActionBar bar = getActionBar();
			bar.setHomeButtonEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setDisplayShowTitleEnabled(false);
		} else {
			setContentView(R.layout.activity_prefs);
		}
		
		// Preferences must be inflated and mPrefs assigned before setting(), because every set*
		// method calls findPreference and most read mPrefs.
		addPreferencesFromResource(R.xml.prefs);
		mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		
		setting();
		
		findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				// Newlines in the app name are replaced by spaces so the bracketed title stays on
				// one line, followed by the store listing link built from the package name.
				String msg = String.format(
						Locale.US, 
						"[%s]\nhttps://play.google.com/store/apps/details?id=%s", 
						getResources().getString(R.string.app_name).replace("\n", " "),
						getPackageName());
				
				CommonUtils.sendMessage(PreferencesActivity.this, msg);
				
				return true;
			}
		});
		
		findPreference("more").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				// With no app able to view the link, the exception is only printed and the click
				// still counts as handled.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + "ExamplePublisher"));
					PreferencesActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		AdmobUtils.makeAdver(this);
		
		super.onResume();
	}
	
	private void setting() {
		 // Index 0 asks openCamera for a back-facing camera; it is opened only to read its
		 // parameters and is released after the lists are filled.
		 Camera camera = openCamera(0);
		 
		 // Without a camera, a dialog that cannot be cancelled offers only Close, which also
		 // finishes the activity, so the screen is never left with unfilled camera lists.
		 if (camera == null) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(R.string.popup_title_noti);
			 builder.setMessage(R.string.popup_msg_camera);
			 builder.setCancelable(false);
			 builder.setNegativeButton(R.string.btn_name_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PreferencesActivity.this.finish();
				}
			 });
			 builder.show();
		 } else {
			 // Parameters are read while the camera is open; the release at the end of this branch
			 // must stay after every call that needs them.
			 Camera.Parameters	 param  = camera.getParameters();

			 setResolution(param);
			 setOrientation();
			 setQuality();
			 setRecordingInterval();
			 setRecordingTime();
			 setReserveTime();
			 setSavePath();
			 goPrivacyPolicy();
			 
			 camera.release();
		 }		 
	}
	
	void setCamera(final int inCameraCount) {
		ListPreference	pref;
		// A negative count is treated like zero and disables the list.
		boolean	hasCamera = inCameraCount > 0;
		String[] entries, entryValues;
		
		// With two or more cameras the list offers front ("1") and rear ("0"); the values match
		// openCamera's index, where 0 means back-facing and anything else front-facing.
		if (inCameraCount >= 2) {
			entries = new String[2];
			entryValues = new String[2];
			entries[0] = getResources().getString(R.string.pref_cameras_front);
			entries[1] = getResources().getString(R.string.pref_cameras_rear);
			entryValues[0] = "1";
			entryValues[1] = "0";
		} else {
			entries = new String[1];
			entryValues = new String[1];
			entries[0] = getResources().getString(R.string.pref_cameras_rear);
			entryValues[0] = "0";
		}
		
		pref = (ListPreference) findPreference("cameras");
		pref.setEnabled(hasCamera);
		pref.setSelectable(hasCamera);
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		
		// Only with no camera does the summary change, to tell the user the list cannot be used.
		if (inCameraCount == 0) {
			pref.setSummary(getResources().getString(R.string.pref_cameras_update_summary));
		} 
	}
	
	private void setOrientation() {
		ListPreference	pref;
		String[] entries, entryValues;
		
		entries = new String[3];
		entryValues = new String[3];
		entries[0] = getResources().getString(R.string.pref_orientation_automatic);
		entries[1] = getResources().getString(R.string.pref_orientation_landscape);
		entries[2] = getResources().getString(R.string.pref_orientation_portrait);
		entryValues[0] = "0";
		entryValues[1] = "1";
		entryValues[2] = "2";
		
		pref = (ListPreference) findPreference("orientation");
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		// The saved value is reselected, defaulting to "0" (automatic) when the key has never been
		// written.
		pref.setValue(mPrefs.getString("orientation", "0"));		
	}
	
	void setResolution(final Camera.Parameters param) {
		ListPreference pref;
		pref = (ListPreference) findPreference("resolutions");
		
		// Stored values are positions in the list after sorting, not sizes. For example [640×480,
		// 1920×1080, 1280×720] sorts to [1920×1080, 1280×720, 640×480], so "0" means 1920×1080 and
		// the default "0" picks the widest size.
		List<Camera.Size> sizes = param.getSupportedPreviewSizes();
		if (sizes != null) {
			String[] entries, entryValues;
			
			entries = new String[sizes.size()];
			entryValues = new String[sizes.size()];
			makeDescending(sizes, null);
			
			for (int i = 0; i < sizes.size(); i++) {
				entries[i] = sizes.get(i).width + "×" + sizes.get(i).height;
				entryValues[i] = String.format(Locale.US, "%d", i);
			}
			
			pref.setEntries(entries);
			pref.setEntryValues(entryValues);
			pref.setValue(mPrefs.getString("resolutions", "0"));
		} else {
			// With no size list reported, the preference stays visible but cannot be changed.
			pref.setEnabled(false);
		}
	}
	
	private void setQuality() {
		ListPreference	pref;
		String[] entries, entryValues;
		
		entries = new String[3];
		entryValues = new String[3];
		entries[0] = getResources().getString(R.string.pref_quality_high);
		entries[1] = getResources().getString(R.string.pref_quality_middle);
		entries[2] = getResources().getString(R.string.pref_quality_low);
		entryValues[0] = "0";
		entryValues[1] = "1";
		entryValues[2] = "2";
		
		pref = (ListPreference) findPreference("quality");
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setValue(mPrefs.getString("quality", "0"));		
	}
	
	void setFrame(final Camera.Parameters param) {
		ListPreference pref;
		pref = (ListPreference) findPreference("frame");
		
		// As with resolutions, each value is an index into the rates sorted fastest first; no
		// saved value is reselected here.
		List<Integer> frameRates = param.getSupportedPreviewFrameRates();
		if (frameRates != null) {
			String[] entries, entryValues;
			
			entries = new String[frameRates.size()];
			entryValues = new String[frameRates.size()];
			makeDescending(null, frameRates);
			
			for (int i = 0; i < frameRates.size(); i++) {
				entries[i] = frameRates.get(i) + getResources().getString(R.string.pref_frame);
				entryValues[i] = String.format(Locale.US, "%d", i);
			}
			
			pref.setEntries(entries);
			pref.setEntryValues(entryValues);
		} else {
			pref.setEnabled(false);
		}
	}
	
	private void setRecordingTime() {
		ListPreference	pref;
		String[] entries, entryValues;
		
		entries = new String[8];
		entryValues = new String[8];
		entries[0] = getResources().getString(R.string.pref_time_limitless);
		entries[1] = "30" + getResources().getString(R.string.pref_time_minute);
		entries[2] = "1" + getResources().getString(R.string.pref_time_hour);
		entries[3] = "2" + getResources().getString(R.string.pref_time_hour);
		entries[4] = "3" + getResources().getString(R.string.pref_time_hour);
		entries[5] = "4" + getResources().getString(R.string.pref_time_hour);
		entries[6] = "5" + getResources().getString(R.string.pref_time_hour);
		entries[7] = "6" + getResources().getString(R.string.pref_time_hour);
		// Values are minutes, with "0" standing for no limit; "120" is labelled 2 hours.
		entryValues[0] = "0";
		entryValues[1] = "30";
		entryValues[2] = "60";
		entryValues[3] = "120";
		entryValues[4] = "180";
		entryValues[5] = "240";
		entryValues[6] = "300";
		entryValues[7] = "360";
		
		pref = (ListPreference) findPreference("time");
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setValue(mPrefs.getString("time", "0"));
		pref.setEnabled(true);
	}		
	
	private void setRecordingInterval() {
		ListPreference	pref;
		String[] entries, entryValues;
		
		entries = new String[5];
		entryValues = new String[5];
		entries[0] = "10" + getResources().getString(R.string.pref_time_minute);
		entries[1] = "20" + getResources().getString(R.string.pref_time_minute);
		entries[2] = "30" + getResources().getString(R.string.pref_time_minute);
		entries[3] = "1" + getResources().getString(R.string.pref_time_hour);
		entries[4] = "2" + getResources().getString(R.string.pref_time_hour);
		// Values are minutes; the default "10" matches the first entry.
		entryValues[0] = "10";
		entryValues[1] = "20";
		entryValues[2] = "30";
		entryValues[3] = "60";
		entryValues[4] = "120";
		
		pref = (ListPreference) findPreference("interval");
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setValue(mPrefs.getString("interval", "10"));
		pref.setEnabled(true);
	}
	
	private void setReserveTime() {
		ListPreference	pref;
		String[] entries, entryValues;
		
		entries = new String[7];
		entryValues = new String[7];
		entries[0] = getResources().getString(R.string.pref_reserve_none);
		entries[1] = "10" + getResources().getString(R.string.pref_time_minute);
		entries[2] = "20" + getResources().getString(R.string.pref_time_minute);
		entries[3] = "30" + getResources().getString(R.string.pref_time_minute);
		entries[4] = "1" + getResources().getString(R.string.pref_time_hour);
		entries[5] = "2" + getResources().getString(R.string.pref_time_hour);
		entries[6] = "3" + getResources().getString(R.string.pref_time_hour);		
		// Values are the delay in minutes before recording starts; "0" means no reservation and
		// cancels any pending one.
		entryValues[0] = "0";
		entryValues[1] = "10";
		entryValues[2] = "20";
		entryValues[3] = "30";
		entryValues[4] = "60";
		entryValues[5] = "120";
		entryValues[6] = "180";
		
		pref = (ListPreference) findPreference("reserve");
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setValue(mPrefs.getString("reserve", "0"));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object v) {
				SharedPreferences.Editor edit;
				
				// The new value is committed before the alarm is scheduled, and returning true
				// lets the widget store the same value as well.
				edit = mPrefs.edit();
				edit.putString("reserve", v.toString());
				edit.commit();
				
				Intent intent;
				PendingIntent sender;
				
				// The PendingIntent is rebuilt with the same receiver intent and request code 0,
				// so cancel removes any alarm set by an earlier choice before a new one is set.
				intent = new Intent(getApplicationContext(), RecorderReceiver.class);
				sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
				AlarmManager am;
				am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.cancel(sender);
				
				// The start time is now plus the chosen minutes. For example at 14:50 with "20"
				// the alarm is set for 15:10 and the toast reads "Recording will begin at 15:10".
				if ("0".equals(v.toString()) == false) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					c.add(Calendar.MINUTE, Integer.parseInt(v.toString()));
					
					Locale locale;
					locale = getResources().getConfiguration().locale;
					Date date = new Date(c.getTimeInMillis());
					String msg = "Recording will begin at " + String.format(Locale.US, "%02d", date.getHours()) + ":" + String.format(Locale.US, "%02d", date.getMinutes());
					// Korean and Japanese device languages get their own message text; every other
					// language keeps the English text.
					if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
						msg = String.format(Locale.US, "%02d", date.getHours()) + "시 " + String.format(Locale.US, "%02d", date.getMinutes()) + "분에 녹화가 시작됩니다.";
					} else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
						msg = String.format(Locale.US, "%02d", date.getHours()) + "時 " + String.format(Locale.US, "%02d", date.getMinutes()) + "分に録画が起動しされます。";
					}
					Toast.makeText(PreferencesActivity.this, msg, Toast.LENGTH_LONG).show();
					
					// RTC wall-clock time is used, so the alarm does not wake a sleeping device
					// and fires once it is awake.
					am.set(AlarmManager.RTC, c.getTimeInMillis(), sender);
				}				
				
				return true;
			}
		});
	}
	
	void setFlashMode(final Camera.Parameters param) {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("flash");
        
        List<String> flashModes = param.getSupportedFlashModes();
		// The flash option stays enabled only when the camera lists torch mode among its flash
		// modes.
		if(flashModes == null) {
        	pref.setEnabled(false);
		} else {
			boolean supported = false;
			
			if (flashModes != null) {
			  for (String item : flashModes) {
			    if (Camera.Parameters.FLASH_MODE_TORCH.equals(item)) {
			      supported = true;
			    }
			  }
			}		
			
			if (supported == false) {
				pref.setEnabled(false);
			} 
		}
	}
	
	private void setSavePath() {
		// The checkbox defaults to true, so a fresh install uses the custom folder path.
		boolean	custom = mPrefs.getBoolean("path_chk", true);
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("path_chk");
		pref.setChecked(custom);
		pref.setEnabled(true);
		// getSavePath also creates the folder, so showing the summary makes sure the directory
		// exists.
		pref.setSummary(getSavePath(custom));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p,	Object newValue) {
				boolean	custom;
				String path;

				custom = (Boolean) newValue;
				path = getSavePath(custom);
				pref.setSummary(path);

				if (custom) {
					// The chooser starts at the current custom path; the folder the user picks is
					// committed to "path" and shown as the summary.
					ChooseFolder chooseFolder = new ChooseFolder(PreferencesActivity.this, path);
					chooseFolder.setOnFileSelected(new ChooseFolder.OnFileSelectedListener() {
						@Override
						public boolean OnSelectedFile(File inFile) {
							SharedPreferences.Editor edit = mPrefs.edit();
							edit.putString("path", inFile.getPath());
							edit.commit();
							
							String path = inFile.getPath();
							pref.setSummary(path);
							
							return true;
						}
					});
					chooseFolder.showDialog();
				} else { // Auto delete is turned off when the custom save folder is not used.
					CheckBoxPreference pref;
					pref = (CheckBoxPreference) findPreference("delete_auto");
					pref.setChecked(false);
					
					SharedPreferences.Editor edit;
					edit = mPrefs.edit();
					edit.putBoolean("delete_auto", false);
					edit.commit();					
				} 

				return true;
			}
		});
	}
	
	private String getSavePath(boolean option) {
		String	path;
		// Unchecked, the public DCIM folder is used; checked, the saved "path", or
		// "SimpleBlackBox" under the external storage root when none was saved.
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		if (option) {
			path = mPrefs.getString("path", null);
			if (path == null) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
				path += "/SimpleBlackBox";
			}
		}		
		// mkdirs runs on every call, so the returned folder exists unless creation fails, and that
		// result is not checked.
		new File(path).mkdirs();
		return path;
	}
	
	private void goPrivacyPolicy() {
		findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				try {
					Locale locale = getResources().getConfiguration().locale;
					String lang = locale.getLanguage();
					
					// Korean device languages get the first policy page and all others the second;
					// both carry the package name as the id.
					Uri uri = Uri.parse("http://developer-blog.example/2?id=" + getPackageName());
					if ("ko".equalsIgnoreCase(lang)) {
						uri = Uri.parse("http://developer-blog.example/1?id=" + getPackageName());
					}
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					PreferencesActivity.this.startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});		
	}
	
	public static Camera openCamera(int inIndex) {
		Camera camera;
		Camera.CameraInfo info;
		int	target;
		int count;
		int i;
		
		// Index 0 selects a back-facing camera and any other index a front-facing one.
		target = inIndex == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		
		info = new Camera.CameraInfo();
		camera = null;
		count = Camera.getNumberOfCameras();
		
		// The first camera with the wanted facing that opens is returned; a failure to open is
		// logged and the scan moves to the next camera.
		for(i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == target) {
				try {
					camera = Camera.open(i);
					if (camera != null) {
						return camera;
					}
				} catch (RuntimeException e) {
					Logs.e("Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		
		// Here no matching camera has opened, so Camera.open() is tried as a fallback; if that
		// also fails, null is returned.
		if(camera == null || inIndex == 0) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				Logs.e("Camera failed to open: " + e.getLocalizedMessage());
			}
		}
		return camera;
	}
	
	/**
	 * The id of the camera openCamera opens for inIndex: the first one facing that way, else the
	 * first back one (as Camera.open() falls back), else 0.
	 */
	public static int getCameraId(int inIndex) {
		// Only the first camera facing the wanted way is used, the same order openCamera scans.
		int target = inIndex == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == target)
				return i;
		}
		// A missing front camera falls back to the first back one through the index-0 case, which
		// ends at 0 when no back camera exists either.
		return inIndex == 0 ? 0 : getCameraId(0);
	}

	public static void makeDescending(List<Camera.Size> inSize, List<Integer> inFrames) {
		int i, j;
			
		// Exactly one list must be non-null; when both or neither are given nothing is sorted.
		if (inFrames == null && inSize != null) {
			// For each slot i, every later element is compared and swapped in when it is larger,
			// so slot i ends with the largest remaining width. Example widths [640, 1920, 1280]
			// become [1920, 640, 1280], then [1920, 1280, 640]. Only width is compared, so sizes
			// of equal width may end in any order.
			for(i = 0; i < inSize.size() - 1; i++) {
				for(j = i + 1; j < inSize.size(); j++) {
					Camera.Size temp;
					Camera.Size a, b;
					
					a = inSize.get(i);
					b = inSize.get(j);
					
					if (a.width < b.width) {
						temp = a;
						inSize.set(i, b);
						inSize.set(j, temp);							
					}
				}
			}							
		} else if (inSize == null && inFrames != null) {
			for(i = 0; i < inFrames.size() - 1; i++) {
				for (j = i + 1; j < inFrames.size(); j++) {
					Integer a, b;
					Integer temp;
					
					a = inFrames.get(i);
					b = inFrames.get(j);
					// Rates are sorted in place the same way, largest first, so the index-based
					// list values depend on this order.
					if (a < b) {
						temp = a;
						inFrames.set(i, b);
						inFrames.set(j, temp);					
					}
				}
			}			
		}
	}
	
}// end of class
