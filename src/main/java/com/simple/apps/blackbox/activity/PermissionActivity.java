/*
 * Checks the three permissions in PERMISSIONS on create and requests only those not yet granted.
 * Consent is recorded by saving "agree" as "Y" once all of them are held, either at once or in the
 * result callback. Refusing any of them logs, shows a toast and finishes the screen.
 * setSystemUiHider stands apart: it applies immersive flags to the window's decor view when
 * called.
 */
package com.simple.apps.blackbox.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.utils.Logs;

import java.util.ArrayList;

/**
 * @desc 권한 액티비티: asks for the camera, microphone and storage permissions and runs full screen
 * when isHidden is set before onCreate
 **/
public class PermissionActivity extends BaseActivity {

	private static final int REQUEST_PERMISSIONS = 100;
	private static final String[] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public boolean isHidden = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window flag is set before super.onCreate, while the window is still being set up.
		if (isHidden) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);

		// Only the ungranted permissions go into the request; with all three already held no
		// dialog appears and consent is saved at once.
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty()) {
			saveString("agree", "Y");
		} else {
			// The answer comes back in onRequestPermissionsResult under the REQUEST_PERMISSIONS
			// code.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_PERMISSIONS)
			return;

		// An empty grantResults counts as refused, and a single denied entry is enough to refuse
		// the whole set.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}
		if (granted) {
			saveString("agree", "Y");
		} else {
			// Without the permissions nothing can be recorded, so the screen closes.
			Logs.e("permission refused");
			Toast.makeText(this, R.string.popup_msg_permission, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Hides the status and navigation bars; they come back for a moment on a swipe.
	 */
	public void setSystemUiHider() {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		// IMMERSIVE_STICKY exists only from KitKat; older versions get the other flags alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}
}
