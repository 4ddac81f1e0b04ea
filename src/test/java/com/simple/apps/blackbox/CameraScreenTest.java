/*
 * Runs MainActivity's camera screen under Robolectric, with two shadows that make it produce real
 * JPEG bytes. One shadow serves Camera.takePicture; the other serves YuvImage.compressToJpeg and
 * records the quality asked for in a static field. setUp registers a back and a front camera whose
 * parameters list torch, colour effects and zoom, mounts external storage and grants the
 * permissions. start then builds the activity and finds the Preview. Tests click controls, pick
 * entries from the latest AlertDialog's list and advance the main looper's clock. They read back
 * camera parameters, stored preferences, and the files written to SimpleBlackBox on external
 * storage.
 */
package com.simple.apps.blackbox;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.widgets.Preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen started as the app starts: a back and a front camera (torch, colour effects and
 * zoom supported), mounted storage, the permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {CameraScreenTest.JpegCamera.class, CameraScreenTest.JpegYuvImage.class})
public class CameraScreenTest {
	// The quality last passed to the YuvImage shadow; it is static so the test can read it without
	// reaching the shadow instance, and it is not reset between tests, so it is read only after a
	// compress.
	static int frameQuality;

	/** The camera shadow, handing a picture over as a real JPEG like a device does. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Ignores the shutter and raw callbacks and hands the JPEG callback a 1280x960 image, with
		 * no camera argument.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The callback runs inside takePicture, so the picture is already saved when the click
			// returns, and the btnPic test asserts right after clicking.
			jpeg.onPictureTaken(jpeg(1280, 960), null);
		}
	}

	/** Robolectric has no encoder behind YuvImage: a JPEG of the asked size and quality. */
	@Implements(YuvImage.class)
	public static class JpegYuvImage {
		/**
		 * Ignores the YUV data and writes an image of the requested rectangle's size; returning
		 * true reports success to the app.
		 */
		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws IOException {
			frameQuality = quality;
			// The frame test checks that this output decodes to the 640x480 preview size.
			out.write(jpeg(rect.width(), rect.height()));
			return true;
		}
	}

	// Encodes a blank image with ImageIO, so the saved bytes decode back to exactly this width and
	// height.
	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			// An encoder failure ends the test at once instead of producing an empty file.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private SharedPreferences prefs;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Preview preview;

	@Before
	public void setUp() {
		// Removes camera info left by earlier tests, so ids 0 and 1 are exactly the two added
		// next.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90; // as phones mount their sensors
		ShadowCamera.addCameraInfo(id, info);
		// The shadow keeps each camera's parameters, so what is set here is what the app opens.
		Camera camera = Camera.open(id);
		Camera.Parameters param = camera.getParameters();
		// The "-values" keys are where Camera.Parameters looks up the supported flash modes and
		// effects; a max-zoom of 10 sets the zoom bar's range, as the test that slides it to 10
		// shows.
		param.set("flash-mode-values", "off,torch");
		param.set("effect-values", "none,mono,sepia");
		param.set("zoom-supported", "true");
		param.set("max-zoom", "10");
		// Released so that the app's own open of this id is not refused as already in use.
		camera.release();
	}

	private void start() {
		// setup takes the activity through create, start and resume; the idle that follows runs
		// posted work, so the preview is open and laid out before a test reads it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		preview = activity.findViewById(R.id.Preview);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	// Clicking the button opens a choice dialog, and the list of the dialog opened last is
	// returned.
	private ListView dialogList(int button) {
		click(button);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private void choose(int button, int item) {
		// The position is passed as both position and row id.
		dialogList(button).performItemClick(null, item, item);
	}

	/** The one file in the save folder is a JPEG of that size; its thumbnail and size are set. */
	private void assertSavedJpeg(int width, int height) throws IOException {
		// A missing folder gives null here, which the every-second test relies on, so the length
		// check also proves the folder exists.
		String[] files = savedFiles();
		assertEquals(1, files.length);
		File file = new File(new File(Environment.getExternalStorageDirectory(), "SimpleBlackBox"), files[0]);
		BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		assertNotNull(((ImageView) activity.findViewById(R.id.imgPic)).getDrawable());
		// Compared with the app's own formatter, so the check follows whatever format
		// getFileSizeStr uses.
		assertEquals(CommonUtils.getFileSizeStr(file.length()), ((TextView) activity.findViewById(R.id.txtSize)).getText().toString());
	}

	private String[] savedFiles() {
		return new File(Environment.getExternalStorageDirectory(), "SimpleBlackBox").list();
	}

	@Test
	public void startOpensTheSavedCameraFullScreenAndSizesThePreview() {
		// "cameras" "1" selects the front camera, and "resolutions" is an index into the preview
		// sizes; the other values should come back unchanged on the opened camera.
		prefs.edit().putString("cameras", "1").putBoolean("flash", true).putString("filter", "sepia")
				.putInt("zoom", 4).putInt("exposure", 2).putString("resolutions", "1").commit();
		start();

		// The app records "Y" under agree once the start-up flow finishes.
		assertEquals("Y", prefs.getString("agree", null));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = preview.getCamera();
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Parameters param = camera.getParameters();
		// Index 1 of the sizes largest first (640x480, 320x240).
		assertEquals(320, param.getPreviewSize().width);
		assertEquals("torch", param.getFlashMode());
		assertEquals("sepia", param.getColorEffect());
		assertEquals(4, param.getZoom());
		assertEquals(2, param.getExposureCompensation());
		SeekBar exposure = activity.findViewById(R.id.SeekBarExposure);
		// The bar spans the whole compensation range with an offset: progress 0 is -6, so a stored
		// 2 is progress 2 - (-6) = 8, and 6 - (-6) = 12 is the maximum.
		assertEquals(12, exposure.getMax());
		assertEquals(8, exposure.getProgress());
		SeekBar zoom = activity.findViewById(R.id.SeekBarZoom);
		assertEquals(4, zoom.getProgress());

		// 240x320 upright, filling the 360x640 screen's width.
		View parent = (View) preview.getParent();
		// The qualifier screen is 360x640 dp at mdpi, so these are also pixels.
		assertEquals(360, parent.getWidth());
		assertEquals(640, parent.getHeight());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
		// A 320x240 preview turned by 90 degrees is 240x320; scaled to the full 360 width by 1.5,
		// its height becomes 320 * 1.5 = 480.
		assertEquals(360, lp.width);
		assertEquals(480, lp.height);

		// The bars drive the camera.
		exposure.setProgress(0);
		zoom.setProgress(10);
		assertEquals(-6, param.getExposureCompensation());
		assertEquals(10, param.getZoom());
	}

	@Test
	public void camerasAreFoundByTheirFacingNotTheirId() {
		// Here the front camera takes id 0 and the back camera id 1, so opening by id instead of
		// by facing would pick the wrong camera.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		start();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// the back camera's display turn, not the front one's mirrored 270
		assertEquals(90, shadowOf(preview.getCamera()).getDisplayOrientation());
		// Switching then opens the front camera, which now has id 0.
		click(R.id.btnSwitch);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void controlsChangeTheCamera() {
		start();
		Camera camera = preview.getCamera();
		// Each flash press toggles between torch and off and stores the choice under "flash".
		click(R.id.btnFlash);
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(prefs.getBoolean("flash", false));
		click(R.id.btnFlash);
		assertEquals("off", camera.getParameters().getFlashMode());
		assertFalse(prefs.getBoolean("flash", true));

		// No effect chosen yet: "none" preselected; "mono" is the fourth entry.
		assertEquals(0, dialogList(R.id.btnFilter).getCheckedItemPosition());
		choose(R.id.btnFilter, 3);
		assertEquals("mono", camera.getParameters().getColorEffect());
		// Reopening the dialog shows the chosen effect checked.
		assertEquals(3, dialogList(R.id.btnFilter).getCheckedItemPosition());

		click(R.id.btnFocus);
		// The focus button, a long press on the cover and the volume-down key each ask for
		// autofocus; cancelAutoFocus in between clears the shadow's pending request, so each check
		// sees a fresh one.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		camera.cancelAutoFocus();
		activity.findViewById(R.id.CoverView).performLongClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		camera.cancelAutoFocus();
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// The front camera opens with the same settings; a second press goes back.
		click(R.id.btnSwitch);
		// Switching releases the old camera before opening the other one, and stores the new id as
		// a string under "cameras".
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("1", prefs.getString("cameras", null));
		assertEquals("mono", preview.getCamera().getParameters().getColorEffect());
		click(R.id.btnSwitch);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals("0", prefs.getString("cameras", null));

		choose(R.id.btnHigh, 1);
		// The chosen resolution entry stays checked when the dialog is opened again.
		assertEquals(1, dialogList(R.id.btnHigh).getCheckedItemPosition());

		click(R.id.btnShare);
		// The share button starts a chooser that wraps the actual send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.simple.apps.blackbox"));
	}

	@Test
	public void btnPicSavesTheCamerasJpegAtTheChosenQuality() throws IOException {
		start();
		// The last entry is 10 %.
		choose(R.id.btnQuality, 9);
		click(R.id.btnPic);

		assertEquals(10, preview.getCamera().getParameters().getJpegQuality());
		// The saved size comes from the camera's JPEG (1280x960), not from the preview size.
		assertSavedJpeg(1280, 960);
		// The thumbnail area is shown after the save.
		assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.imgLayout).getParent()).getVisibility());
	}

	@Test
	public void coverTapCountsDownSavesTheFrameAndRepeatsUntilPaused() throws IOException {
		start();
		// The first entry (default) saves at 90 %; TIMER_PER_03 counts 3 s before each capture.
		choose(R.id.btnQuality, 0);
		// Entry 7 of the timer list is the three-second countdown.
		choose(R.id.btnTimer, 7);
		TextView txtCnt = activity.findViewById(R.id.txtCnt);
		View counter = (View) txtCnt.getParent();

		// A tap on the cover starts the countdown; the idle shows its first value.
		click(R.id.CoverView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("3", txtCnt.getText().toString());
		// One step per second: 3 becomes 2 and then 1 after two seconds, and the counter hides
		// after the third.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals("1", txtCnt.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, counter.getVisibility());

		// 640 * 480 * 3 / 2 bytes is one 4:2:0 YUV frame at the 640x480 preview size; the app
		// saves the frame it receives once the countdown ends.
		shadowOf(preview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertSavedJpeg(640, 480);
		// The first quality entry reaches compressToJpeg as 90.
		assertEquals(90, frameQuality);
		// The next countdown has begun (it hides the thumbnail again).
		assertEquals(View.VISIBLE, counter.getVisibility());

		// A pause cancels it: back on screen, no frame is asked for.
		controller.pause();
		assertEquals(View.GONE, counter.getVisibility());
		// Five seconds is longer than the three-second countdown, so a countdown left running
		// would have finished by now.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(preview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// Still the single file from before the pause, so the frame sent after resuming was not
		// saved.
		assertEquals(1, savedFiles().length);
	}

	@Test
	public void everySecondWaitsASecondBeforeEachCapture() {
		start();
		// Entry 5 of the timer list waits one second before each capture.
		choose(R.id.btnTimer, 5);
		click(R.id.CoverView);
		shadowOf(Looper.getMainLooper()).idle();
		// A frame sent straight after the tap is ignored; nothing has been saved, and the folder
		// does not exist yet.
		shadowOf(preview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertNull(savedFiles());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// After one second, the next frame is saved.
		shadowOf(preview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(1, savedFiles().length);
	}
}
