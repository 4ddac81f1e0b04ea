/*
 * Starts MainActivity under Robolectric with native graphics on a 360x640 dp screen, lists the
 * controls it shows and saves a picture of the screen. A local HTTP server on a free port answers
 * every request with an empty update list, and AdmobUtils.ADMOB_URL points at it for the run. The
 * server is stopped in the finally block whatever the outcome. collectControls walks the view tree
 * depth first and records each visible view that has an app id, adding the text of text views. The
 * test then checks for the record and photo buttons.
 */
package com.simple.apps.blackbox;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.utils.AdmobUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the README runs it: MainActivity launched the way a device would, with a back
 * camera, mounted storage, the permissions granted and the update list served from this machine.
 * Prints the controls the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartAppTest {

	@Test
	public void mainScreenShowsItsControls() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"list\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			AdmobUtils.ADMOB_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.html";
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(0, info);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The pause gives work started off the main thread time to post its results before the
			// main looper is drained.
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();

			View root = activity.getWindow().getDecorView();
			List<String> controls = new ArrayList<>();
			collectControls(root, controls);
			System.out.println("MainActivity shows: " + String.join(", ", controls));
			assertTrue(controls.contains("btnRec \"Record\""));
			assertTrue(controls.contains("btnPic \"Photo\""));

			// The bitmap uses the decor view's laid-out size, so the screen must already be
			// measured. The file goes under target in the working directory.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File png = new File(System.getProperty("user.dir"), "target/screen.png");
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png);
		} finally {
			server.stop(0);
		}
	}

	private static void collectControls(View view, List<String> out) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with the app's own resource ids are above 0x7f000000. Framework views and views
		// without an id are left out.
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			String name = view.getResources().getResourceEntryName(view.getId());
			// For example, a button with the id btnRec and the text Record is listed as btnRec
			// "Record".
			out.add(view instanceof TextView ? name + " \"" + ((TextView) view).getText() + "\"" : name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectControls(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
