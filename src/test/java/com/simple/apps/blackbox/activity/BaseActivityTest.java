/*
 * Exercises BaseActivity's helpers on a bare BaseActivity built by Robolectric: the notice dialog
 * from goNoti, the prompt from goDownload, goMoreApps and the content picker from selectBg. Dialog
 * buttons are pressed on the latest shown dialog, then the main looper is drained. Results are
 * read back from started intents, from the default preferences and from the count of shown
 * dialogs.
 */
package com.simple.apps.blackbox.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.simple.apps.blackbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * BaseActivity's helpers: the translation notice, the new-app prompt, more apps and the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

	/**
	 * Presses a button of the newest dialog, so a dialog must already have been shown.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
	}

	@Test
	public void noticeUnlessKoreanOrNeverChosen() {
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// goNoti returns true when it shows the notice, and the positive button opens the given
		// URL.
		assertTrue(screen.goNoti(R.string.popup_msg_translate, "http://127.0.0.1/t"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1/t", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.goNoti(R.string.popup_msg_translate, "http://127.0.0.1/t"));
		// The negative button stores "noti" as false, after which goNoti returns false and shows
		// nothing.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("noti", true));
		// The dialog count is taken here so the Korean case below can prove that no dialog was
		// added.
		int shown = ShadowDialog.getShownDialogs().size();
		assertFalse(screen.goNoti(R.string.popup_msg_translate, "http://127.0.0.1/t"));

		// Clearing the preferences removes the stored "noti" choice, so only the "ko" locale can
		// keep the notice away.
		prefs.edit().clear().commit();
		RuntimeEnvironment.setQualifiers("ko");
		BaseActivity korean = Robolectric.buildActivity(BaseActivity.class).setup().get();
		assertFalse(korean.goNoti(R.string.popup_msg_translate, "http://127.0.0.1/t"));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void downloadPromptOnceADayUnlessInstalled_MoreAppsAndPicker() {
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		screen.goDownload();
		// The positive button opens the store page of the target package and records today under
		// "download".
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.simple.apps.camera.continous",
				shadowOf(screen).getNextStartedActivity().getDataString());
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), prefs.getString("download", null));
		// Neither a second prompt on the same day nor a prompt after "download" is removed with
		// the target package installed may add a dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		screen.goDownload();
		prefs.edit().remove("download").commit();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.simple.apps.camera.continous";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
		screen.goDownload();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		screen.goMoreApps();
		Intent more = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("http://play.google.com/store/search?q=pub:심플앱스", more.getDataString());

		// Request code 7 is expected back with the result. The picker asks for openable content of
		// the given MIME type.
		screen.selectBg("image/*", 7);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(7, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("image/*", pick.intent.getType());
	}
}
