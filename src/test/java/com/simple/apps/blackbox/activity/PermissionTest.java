/*
 * Starts MainActivity with no permissions granted and checks the request it makes, the full-screen
 * window and the stored "agree" value. startWithoutPermissions confirms that camera, audio and
 * storage were requested in that order and that "agree" is unset. Each test then answers the
 * request itself by calling onRequestPermissionsResult.
 */
package com.simple.apps.blackbox.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;

import com.simple.apps.blackbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's start through PermissionActivity: the runtime permissions, "agree", full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private MainActivity startWithoutPermissions() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The request must name exactly these three permissions, in this order.
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertNull(activity.loadString("agree"));
		return activity;
	}

	@Test
	public void missingPermissionsAreAskedForFullScreenAndAgreeIsStoredOnceGranted() {
		MainActivity activity = startWithoutPermissions();
		// Full screen is checked in two ways: the window flag and the hidden navigation bar.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The grants in the shadow match the results passed below, all 0, which is
		// PERMISSION_GRANTED.
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {0, 0, 0});
		assertEquals("Y", activity.loadString("agree"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedPermissionIsToldAndTheScreenCloses() {
		MainActivity activity = startWithoutPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One denial among the three is enough: a toast explains it, the screen finishes and
		// "agree" stays unset.
		activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {0, PackageManager.PERMISSION_DENIED, 0});
		assertEquals(activity.getString(R.string.popup_msg_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(activity.loadString("agree"));
	}
}
