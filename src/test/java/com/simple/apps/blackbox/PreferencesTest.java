/*
 * Drives the settings screen under Robolectric with one faked back camera and mounted external
 * storage, and checks what its preferences do. setUp registers the camera and storage state before
 * each test and keeps the default shared preferences, where the screen writes its values. start()
 * builds the activity and drains the main looper, so work posted during creation has already run.
 * The helpers call a preference's own change or click listener directly, so a test sees the
 * listener's return value and any intent it started without going through the UI. One test swaps
 * in the NoCamera shadow to run the screen as if the device had no camera.
 */
package com.simple.apps.blackbox;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.activity.PreferencesActivity;
import com.simple.apps.blackbox.utils.FileStreamer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened with a back camera (sizes 320x240 and 640x480) and mounted storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** A device without a camera: open() gives null, open(id) fails. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera {
		/**
		 * Shadows the no-argument open so it returns null, the result Android gives when a device
		 * has no back-facing camera.
		 */
		@Implementation
		protected static Camera open() {
			return null;
		}

		/**
		 * Throws instead of returning a camera, so any code that opens a camera by id takes its
		 * failure path.
		 */
		@Implementation
		protected static Camera open(int id) {
			throw new RuntimeException("no camera");
		}
	}

	private Application app;
	/**
	 * The default preferences file, named after the package with "_preferences" and opened in
	 * private mode; tests seed it and read back what the screen stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Starts from an empty camera list, so exactly one camera, id 0 facing back, is registered
		// before the screen reads the camera sizes.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The storage must report mounted, because the folder test creates its folders under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	private PreferencesActivity start() {
		// setup() runs create, start, post-create, resume and visible. Idling the main looper
		// afterwards runs anything the activity posted, such as a dialog.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Renders a list preference's entry values as text, for example "[0, 1, 2]", so a whole list
	 * is compared in one assertion.
	 */
	private static String values(PreferencesActivity activity, String key) {
		return Arrays.toString(((ListPreference) activity.findPreference(key)).getEntryValues());
	}

	/** What the preference does when the user picks a value. */
	private static boolean change(Preference pref, Object value) {
		// Returns the listener's result, which by Preference's contract decides whether the new
		// value is kept. A preference with no change listener would throw a NullPointerException
		// here.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	/**
	 * Fires the preference's click listener and returns the next activity the screen started, or
	 * null if it started none.
	 */
	private static Intent click(PreferencesActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void listsAreFilledFromTheCameraAndTheCode() {
		PreferencesActivity activity = start();
		ListPreference resolutions = (ListPreference) activity.findPreference("resolutions");
		// Sizes are listed largest first: 640×480 has value 0 and 320×240 has value 1, and the
		// default value is 0, the largest size.
		assertEquals("[640×480, 320×240]", Arrays.toString(resolutions.getEntries()));
		assertEquals("[0, 1]", values(activity, "resolutions"));
		assertEquals("0", resolutions.getValue());
		// These lists hold fixed values and do not depend on the camera.
		assertEquals("[0, 1, 2]", values(activity, "orientation"));
		assertEquals("[0, 1, 2]", values(activity, "quality"));
		assertEquals("[10, 20, 30, 60, 120]", values(activity, "interval"));
		assertEquals("[0, 30, 60, 120, 180, 240, 300, 360]", values(activity, "time"));
		assertEquals("[0, 10, 20, 30, 60, 120, 180]", values(activity, "reserve"));
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void withoutACameraTheDialogClosesTheScreen() {
		PreferencesActivity activity = start();
		// The dialog shown during start is the no-camera notice.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back does not cancel it; its button closes the screen.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button's click reaches its listener through the dialog's handler, so the looper must
		// run before the screen can be seen finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reserveSetsAnAlarmThatStartsRecordingAndZeroCancelsIt() {
		PreferencesActivity activity = start();
		ListPreference reserve = (ListPreference) activity.findPreference("reserve");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Taken before the change so the trigger time can be bounded. With 20 minutes, the alarm
		// must fall between before + 1,200,000 ms and now + 1,200,000 ms.
		long before = System.currentTimeMillis();
		assertTrue(change(reserve, "20"));
		assertEquals("20", prefs.getString("reserve", null));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// RTC uses wall-clock time and does not wake a sleeping device.
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 20 * 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 20 * 60000);
		Date at = new Date(alarm.getTriggerAtMs());
		// The toast gives the trigger time as two-digit hours and minutes, for example 09:05.
		assertEquals(String.format(Locale.US, "Recording will begin at %02d:%02d", at.getHours(), at.getMinutes()), ShadowToast.getTextOfLatestToast());

		// When it goes off, RecorderReceiver starts MainActivity as a segment restart does.
		alarms.fireAlarm(alarm);
		// Runs the broadcast delivery that the alarm's pending intent posted, so the receiver has
		// started the activity before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The start is recorded on the application, not the settings screen, because the receiver
		// starts the activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// SERVICE_RUN is a string extra holding "TRUE", not a boolean.
		assertEquals("TRUE", started.getStringExtra("SERVICE_RUN"));

		// The value "0" turns the reservation off and must leave no scheduled alarm.
		assertTrue(change(reserve, "0"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void customFolderIsChosenAndUncheckingItTurnsAutoDeleteOff() {
		// The folders are made before the screen starts, so the browser finds "Cars" inside the
		// default "SimpleBlackBox" folder.
		File base = new File(Environment.getExternalStorageDirectory(), "SimpleBlackBox");
		File cars = new File(base, "Cars");
		assertTrue(cars.mkdirs());
		// Auto-delete is turned on both in the stored preferences and on the checkbox, so the test
		// can see the listener turn both off.
		prefs.edit().putBoolean("delete_auto", true).commit();
		PreferencesActivity activity = start();
		CheckBoxPreference custom = (CheckBoxPreference) activity.findPreference("path_chk");
		CheckBoxPreference delete = (CheckBoxPreference) activity.findPreference("delete_auto");
		delete.setChecked(true);

		assertTrue(change(custom, false));
		assertFalse(delete.isChecked());
		assertFalse(prefs.getBoolean("delete_auto", true));

		// Checking it opens the folder browser at the default folder: "..", then "Cars".
		assertTrue(change(custom, true));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 picks "Cars". Idling lets the browser open that folder before the positive
		// button of the latest dialog confirms the choice.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The chosen folder is stored under "path" and also shown as the checkbox summary.
		assertEquals(cars.getPath(), prefs.getString("path", null));
		assertEquals(cars.getPath(), custom.getSummary());
		// Recordings and pictures are saved there from now on.
		assertEquals(cars.getPath(), FileStreamer.getExtPath(prefs));
	}

	@Test
	public void linksOpenTheirIntentsAndTheUpArrowCloses() {
		PreferencesActivity activity = start();
		// The share preference starts a chooser. The actual share intent is the chooser's
		// EXTRA_INTENT, whose text must end with this package's store page.
		Intent share = click(activity, "share").getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.simple.apps.blackbox"));
		assertEquals("http://play.google.com/store/search?q=pub:ExamplePublisher", click(activity, "more").getDataString());
		assertEquals("http://developer-blog.example/2?id=com.simple.apps.blackbox", click(activity, "privacy_policy").getDataString());

		// clickMenuItem returns true when the home item was handled, and handling it finishes the
		// screen.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
