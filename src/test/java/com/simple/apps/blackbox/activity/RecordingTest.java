/*
 * Drives MainActivity, RecorderService and RecorderReceiver under Robolectric on a device that
 * device() fakes: a shadow back camera and profile, mounted storage with free space and granted
 * permissions, with settings written to the default preferences file. Assertions reach into
 * private state through ReflectionHelpers: the activity's mRecorder, the VideoRecorder's
 * mRecordingStatus and mMediaRecorder, and the static RecorderService.mRecorder, which tearDown
 * clears. Nothing waits for real time. fireTimer runs VideoRecorder's TimerTask directly. Service
 * starts are read off the application shadow and replayed through a ServiceController, so each
 * test steps the activity, the looper, the service and the timer in a fixed order itself.
 */
package com.simple.apps.blackbox.activity;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.media.utils.VideoRecorder;
import com.simple.apps.blackbox.receiver.RecorderReceiver;
import com.simple.apps.blackbox.service.RecorderService;
import com.simple.apps.blackbox.utils.FileStreamer;
import com.simple.apps.blackbox.widgets.Preview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video recording from MainActivity: in process (background off) and through RecorderService
 * (background on), the notification, relaunches, the reserve alarm's receiver and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The file name is the package name plus "_preferences" in private mode, which is the file
	 * Android's default shared preferences use. Values written here therefore reach code that
	 * reads the default preferences.
	 */
	static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** A back camera, mounted storage with 4 GiB free, the permissions granted; time 30, interval 10. */
	static void device(boolean background) {
		// Camera id 0 is registered as back-facing, so opening the back camera finds it.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The profile is a 1280x720, 30 fps QUALITY_HIGH profile for the same camera id 0 that was
		// registered as the back camera.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, 2, 2, 3000000, 30, 1280, 720, 3, 96000, 44100, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// commit() writes synchronously, so the values are in place before any activity or service
		// is built. "background" decides whether a record press records in the activity or hands
		// over to RecorderService. "time" is stored as a string.
		prefs().edit().putBoolean("background", background).putString("time", "30").commit();
		// The stats are registered for the folder that FileStreamer derives from these
		// preferences, so the recorder's free-space check looks at this path. Tests that call
		// ShadowStatFs.reset() remove them to make that check fail.
		ShadowStatFs.registerStats(FileStreamer.getExtPath(prefs()), 1 << 20, 1 << 20, 1 << 20);
	}

	/** The interval timer of a segment going off: VideoRecorder's scheduled TimerTask run on it. */
	static void fireTimer(VideoRecorder rec) throws Exception {
		// Walks the anonymous classes VideoRecorder$1, $2 and so on until the first one that is a
		// TimerTask. If none is found, Class.forName throws ClassNotFoundException and the test
		// errors.
		for (int i = 1; ; i++) {
			Class<?> c = Class.forName(VideoRecorder.class.getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(c)) {
				// The anonymous class's constructor is expected to take just the enclosing
				// VideoRecorder. It is not public, so setAccessible is needed before
				// newInstance(rec). run() then executes the task synchronously on the calling
				// thread.
				Constructor<?> k = c.getDeclaredConstructors()[0];
				k.setAccessible(true);
				((TimerTask) k.newInstance(rec)).run();
				return;
			}
		}
	}

	/** fireTimer on a thread of its own and without a looper, as java.util.Timer runs it. */
	static void fireTimerOnItsThread(VideoRecorder rec) throws Exception {
		// Code that posts to the main looper from here does not run until the test idles the main
		// looper itself.
		Thread timer = new Thread(() -> {
			try {
				fireTimer(rec);
			} catch (Exception e) {
				// An exception here ends only the timer thread, and join still returns. The test
				// sees a failure only through the assertions that follow.
				throw new RuntimeException(e);
			}
		});
		timer.start();
		// join makes sure everything the task posted is already queued before the test idles the
		// main looper.
		timer.join();
	}

	/** A recorder whose stop fails, as a device's does for a segment that holds no data yet. */
	@Implements(MediaRecorder.class)
	public static class StopFails extends ShadowMediaRecorder {
		/**
		 * Only stop() is replaced. The rest behaves like the stock shadow, so release still works
		 * and can be asserted.
		 */
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	@After
	public void tearDown() {
		// mRecorder is static on RecorderService. Clearing it keeps a recorder left by one test
		// out of the next test's assertions.
		RecorderService.mRecorder = null;
	}

	@Test
	public void foregroundRecordsIntoTheSaveFolderAndStopsOnSecondPress() {
		// ShadowStatFs.reset() drops the stats that device() registered, so the first press finds
		// no room, toasts toast_msg_lack and leaves the recorder idle. The stats are then
		// registered again before the second press.
		device(false);
		ShadowStatFs.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_msg_lack)));
		assertFalse(((VideoRecorder) ReflectionHelpers.getField(activity, "mRecorder")).mRecordingStatus);

		ShadowStatFs.registerStats(FileStreamer.getExtPath(prefs()), 1 << 20, 1 << 20, 1 << 20);
		activity.findViewById(R.id.btnRec).performClick();
		VideoRecorder rec = ReflectionHelpers.getField(activity, "mRecorder");
		ShadowMediaRecorder mr = shadowOf(rec.mMediaRecorder);
		Camera camera = ((Preview) activity.findViewById(R.id.Preview)).getCamera();
		// The recorder must record from the preview's own camera at the preview's width. Its
		// output must be an .mp4 file directly in the save folder.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mr.getState());
		assertSame(camera, mr.getCamera());
		assertEquals(camera.getParameters().getPreviewSize().width, mr.getVideoWidth());
		File file = new File(mr.getOutputPath());
		assertEquals(FileStreamer.getExtPath(prefs()), file.getParent());
		assertTrue(file.getName().endsWith(".mp4"));

		// Switching cameras while recording is refused with the popup_msg_unusable dialog rather
		// than acted on.
		activity.findViewById(R.id.btnSwitch).performClick();
		TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.popup_msg_unusable), msg.getText().toString());

		// volume-up is the record button too
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Stopping releases the MediaRecorder, nulls the activity's mRecorder and hands the
		// finished file to the media scanner.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mr.getState());
		assertNull(ReflectionHelpers.getField(activity, "mRecorder"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
	}

	@Test
	public void intervalTimerStartsTheNextSegmentUntilTimeRunsOut() throws Exception {
		device(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		int segments = 0;
		VideoRecorder rec;
		// The cap of 5 ends the loop if recording never runs out. Each fireTimer must end the
		// segment it ran on, and the activity then holds either a recording recorder or null.
		// Trace: segments reaches 1, 2 and 3 after three timers, and mRecorder is null after that.
		while ((rec = ReflectionHelpers.getField(activity, "mRecorder")) != null && segments < 5) {
			assertTrue(rec.mRecordingStatus);
			segments++;
			fireTimer(rec);
			assertFalse(rec.mRecordingStatus);
		}
		// time 30 with interval 10
		assertEquals(3, segments);
	}

	@Test
	public void backPressedTwiceExitsAndStopsTheRecording() {
		device(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		VideoRecorder rec = ReflectionHelpers.getField(activity, "mRecorder");
		// The first back press only warns with toast_msg_exit and keeps recording. The second
		// press finishes the activity, stops the recorder and toasts toast_msg_stop.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertEquals(activity.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(rec.mRecordingStatus);
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
		assertFalse(rec.mRecordingStatus);
		assertEquals(activity.getString(R.string.toast_msg_stop), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundRecordPressHandsOverToTheServiceAndItsNotificationStopsIt() {
		device(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With background on, the press finishes the activity. The service start is read only
		// after the main looper has run its pending tasks.
		activity.findViewById(R.id.btnRec).performClick();
		assertTrue(activity.isFinishing());
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(RecorderService.class.getName(), start.getComponent().getClassName());

		// The service gets the captured intent: create, then startCommand with flags 0 and start
		// id 1. It must go foreground with a notification and hold a recording VideoRecorder whose
		// camera is previewing.
		ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);
		VideoRecorder rec = (VideoRecorder) RecorderService.mRecorder;
		assertTrue(rec.mRecordingStatus);
		ShadowMediaRecorder mr = shadowOf(rec.mMediaRecorder);
		assertEquals(FileStreamer.getExtPath(prefs()), new File(mr.getOutputPath()).getParent());
		assertTrue(shadowOf(rec.mCamera).isPreviewing());

		// The notification's content intent is replayed as a launch of MainActivity. That launch
		// must finish at create and stop the service.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity second = Robolectric.buildActivity(MainActivity.class, tap).create().get();
		assertTrue(second.isFinishing());
		assertEquals(RecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// Destroying the service must null the static recorder, release both the MediaRecorder and
		// the camera, and leave the foreground state.
		service.destroy();
		assertNull(RecorderService.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mr.getState());
		assertTrue(shadowOf(rec.mCamera).isReleased());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void reservedStartRecordsAndEachSegmentRestartsThroughMainActivityUntilTimeRunsOut() throws Exception {
		device(true);
		// An empty intent is enough to make the receiver launch MainActivity.
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
		new RecorderReceiver().onReceive(app(), new Intent());
		Intent launch = shadowOf(app()).getNextStartedActivity();
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ServiceController<RecorderService> service = null;
		int segments = 0;
		// Each launch carries SERVICE_RUN "TRUE" and finishes at create. After
		// MainActivity.START_TIME ms of looper time it starts the service. The first round builds
		// the ServiceController, and later rounds feed the same service each new start with start
		// id 1, 2, 3. After a segment's timer, the next relaunch is read. Null means time ran out,
		// which happens after 3 segments of 10 in 30; the cap of 5 stops a loop that never ends.
		while (launch != null && segments < 5) {
			assertEquals("TRUE", launch.getStringExtra("SERVICE_RUN"));
			assertTrue(Robolectric.buildActivity(MainActivity.class, launch).create().get().isFinishing());
			ShadowLooper.idleMainLooper(MainActivity.START_TIME, TimeUnit.MILLISECONDS);
			Intent start = shadowOf(app()).getNextStartedService();
			service = service == null ? Robolectric.buildService(RecorderService.class, start).create() : service.withIntent(start);
			service.startCommand(0, ++segments);
			VideoRecorder rec = (VideoRecorder) RecorderService.mRecorder;
			assertTrue(rec.mRecordingStatus);
			fireTimer(rec);
			launch = shadowOf(app()).getNextStartedActivity();
		}
		assertEquals(3, segments);
		service.destroy();
	}

	@Test
	public void theServiceStopsWhenItsLastSegmentEnds() throws Exception {
		device(true);
		// An int "duration" of 10 makes the first segment the last. The service is started without
		// an intent.
		prefs().edit().putInt("duration", 10).commit(); // one interval
		ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create().startCommand(0, 1);
		VideoRecorder rec = (VideoRecorder) RecorderService.mRecorder;
		fireTimer(rec);
		// After the last segment, the main looper must show no relaunch of MainActivity and the
		// service must have called stopSelf. The destroy that follows must leave the recorder's
		// preview surface invalid.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy(); // as the system does then
		assertFalse(rec.mSurfaceHolder.getSurface().isValid());
	}

	@Test
	public void reservedStartRecordsInProcessWithBackgroundOff() {
		device(false);
		new RecorderReceiver().onReceive(app(), new Intent());
		Intent launch = shadowOf(app()).getNextStartedActivity();
		// With background off, the receiver's launch records inside the activity once it is set
		// up.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
		assertTrue(((VideoRecorder) ReflectionHelpers.getField(screen.get(), "mRecorder")).mRecordingStatus);
		// again while the camera screen is open: the system pauses it around the new intent
		screen.get().findViewById(R.id.btnRec).performClick();
		screen.pause().newIntent(launch).resume();
		assertTrue(((VideoRecorder) ReflectionHelpers.getField(screen.get(), "mRecorder")).mRecordingStatus);
	}

	@Test
	public void aFailedRestartOnTheTimerThreadToastsAndStops() throws Exception {
		device(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		VideoRecorder rec = ReflectionHelpers.getField(activity, "mRecorder");
		// With the stats gone, the restart that the timer task attempts off the main thread must
		// fail. Its toast and state change reach the activity only once the main looper is idled.
		ShadowStatFs.reset(); // no room for the next segment
		fireTimerOnItsThread(rec);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_msg_lack)));
		// This reads the activity's own mRecordingStatus field, not the recorder's.
		assertFalse((Boolean) ReflectionHelpers.getField(activity, "mRecordingStatus"));
	}

	@Test
	public void aRecorderWithNoListenerRestartsFromTheTimerThread() throws Exception {
		device(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		VideoRecorder rec = ReflectionHelpers.getField(activity, "mRecorder");
		// With no listener, the recorder has to restart its next segment itself. Idling the main
		// looper for 2 s of clock time runs anything posted with a delay up to that.
		rec.setTimerTaskListener(null);
		fireTimerOnItsThread(rec);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(rec.mRecordingStatus);
	}

	@Test
	@Config(shadows = StopFails.class)
	public void aFailedStopStillReleasesTheRecorder() {
		device(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnRec).performClick();
		ShadowMediaRecorder mr = shadowOf(((VideoRecorder) ReflectionHelpers.getField(activity, "mRecorder")).mMediaRecorder);
		// The second press calls stop(), which throws under StopFails. The MediaRecorder must
		// still end up released.
		activity.findViewById(R.id.btnRec).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mr.getState());
	}

	@Test
	public void relaunchOrComingBackWhileTheServiceRecordsStopsIt() {
		device(true);
		ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create().startCommand(0, 1);
		assertTrue(RecorderService.mRecorder.mRecordingStatus);

		// A launch carrying SERVICE_RUN "TRUE" stops a recording service at create alone, without
		// resume.
		Intent relaunch = new Intent(app(), MainActivity.class).putExtra("SERVICE_RUN", "TRUE");
		Robolectric.buildActivity(MainActivity.class, relaunch).create();
		assertNotNull(shadowOf(app()).getNextStoppedService());
		service.destroy();

		// A plain launch while a second service (start id 2) records must also finish at once,
		// toast toast_msg_stop and stop the service.
		service = Robolectric.buildService(RecorderService.class).create().startCommand(0, 2);
		MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(back.isFinishing());
		assertEquals(back.getString(R.string.toast_msg_stop), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(app()).getNextStoppedService());
		service.destroy();
	}
}
