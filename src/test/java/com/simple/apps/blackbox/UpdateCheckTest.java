/*
 * Tests the update check that MainActivity runs on start, against a local HTTP server that wraps
 * the field list in {"list":[...]}; each test chooses the entries. Before each test the server
 * starts on a free port, AdmobUtils.ADMOB_URL points at it and a connected Wi-Fi network is
 * reported; after each test the server stops. start() launches the activity, waits for the threads
 * it created and drains the main looper. It then returns the message of any new dialog and keeps
 * that dialog for click(), which presses a button and returns the data of the activity started.
 * The tests also steer the prompts through the stored "agree" and "download" values and through
 * installed packages.
 */
package com.simple.apps.blackbox;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.fcm.MyFirebaseMessagingService;
import com.simple.apps.blackbox.utils.AdmobUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check MainActivity's start runs (AdmobUtils.connect), with the list served from this
 * machine, and the push message that stores the list used when the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
	/**
	 * Today as yyyyMMdd in the default locale, the form the app is expected to store under
	 * "download".
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
	private HttpServer server;
	/**
	 * The server thread reads this on each request; volatile makes the value set in start()
	 * visible to that thread.
	 */
	private volatile String list;
	private MainActivity main;
	private AlertDialog dialog;

	@Before
	public void serveAndConnect() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// For example, with list set to entry("\"versionCode\":\"2\"") the reply is
			// {"list":[{"packageName":"com.simple.apps.blackbox","versionCode":"2"}]}.
			byte[] body = ("{\"list\":[" + list + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		AdmobUtils.ADMOB_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.html";
		// A connected Wi-Fi network lets the activity go on to the update check instead of showing
		// the network notice.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void agree() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String entry(String fields) {
		return "{\"packageName\":\"com.simple.apps.blackbox\"," + fields + "}";
	}

	/** Starts MainActivity, waits for its update check; returns the message of a dialog it showed, or null. */
	private String start(String served) throws InterruptedException {
		list = served;
		// Counts the dialogs shown so far, so only a dialog shown by this start counts as its
		// answer.
		int shown = ShadowDialog.getShownDialogs().size();
		// Threads alive before the activity is built. Any new thread with the default "Thread-"
		// name is taken as the check and joined for up to five seconds.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(5000);
			}
		}
		// Runs what the finished threads posted to the main thread, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		if (dialogs.size() == shown) {
			return null;
		}
		dialog = (AlertDialog) dialogs.get(dialogs.size() - 1);
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private String text(int id) {
		return app.getString(id);
	}

	private String click(int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
		// Null when the button started no activity, as with the negative button of the new-app
		// prompt.
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getDataString();
	}

	@Test
	public void newerVersionPromptsAfterAgreementOnceADay() throws Exception {
		String newer = entry("\"versionCode\":\"2\"");
		assertNull(start(newer)); // permissions not granted: "agree" never stored
		agree();
		assertEquals(text(R.string.popup_msg_update), start(newer));
		// The positive button opens this package's store page and stores today under "download",
		// so the next start on the same day shows no prompt.
		assertEquals("market://details?id=com.simple.apps.blackbox", click(DialogInterface.BUTTON_POSITIVE));
		assertEquals(today, prefs.getString("download", null));
		assertNull(start(newer));
	}

	@Test
	public void moveingNameForcesThePromptToTheNewApp() throws Exception {
		agree();
		// Even with today already recorded, an entry with moveingName still prompts. Its negative
		// button opens the store page of the named package and closes the screen.
		prefs.edit().putString("download", today).commit();
		assertEquals(text(R.string.popup_msg_update), start(entry("\"versionCode\":\"1\",\"moveingName\":\"com.example.moved\"")));
		assertEquals("market://details?id=com.example.moved", click(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(main.isFinishing());
	}

	@Test
	public void newAppPromptUnlessShownTodayOrInstalled() throws Exception {
		agree();
		String promo = entry("\"versionCode\":\"1\",\"downloadPkg\":\"com.example.other\"");
		assertEquals(text(R.string.popup_msg_new_app_download), start(promo));
		// Dismissing the prompt also records today, so it does not return the same day. After that
		// value is removed, an installed package with that name also keeps the prompt away.
		assertNull(click(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(today, prefs.getString("download", null));
		assertNull(start(promo));
		prefs.edit().remove("download").commit();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		assertNull(start(promo));
	}

	@Test
	public void translateUrlReachesTheNotice_NonNumericVersionShowsNothing() throws Exception {
		agree();
		// A versionCode that is not a number shows no dialog. Version "1" with a translateUrl
		// shows the translation notice instead.
		assertNull(start(entry("\"versionCode\":\"2a\"")));
		assertEquals(text(R.string.popup_msg_translate), start(entry("\"versionCode\":\"1\",\"translateUrl\":\"http://127.0.0.1/t\"")));
	}

	@Test
	public void pushedListIsUsedWhenTheServerIsDown() throws Exception {
		String pushed = "{\"list\":[" + entry("\"versionCode\":\"2\"") + "]}";
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "sender").putExtra("update_json", pushed).putExtra("other", "x");
		// The push runs through the service's start command like a delivered message. Only
		// "update_json" is expected to be stored, not extras such as "other".
		Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
		assertEquals(pushed, prefs.getString("update_json", null));
		assertFalse(prefs.contains("other"));
		// With the server stopped the request fails, so the prompt can only come from the stored
		// pushed list; the text passed to start() is never served.
		server.stop(0);
		agree();
		assertEquals(text(R.string.popup_msg_update), start("nothing served"));
	}

	@Test
	public void noNetworkDialogClosesTheApp() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Clearing both the active network and all networks leaves the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		assertEquals(text(R.string.popup_msg_network), start(""));
		// The positive button of the no-network notice must close the app.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
