/*
 * Drives the app's ad handling through Robolectric activity lifecycles and checks the effects on
 * shared preferences, on the static banner AdmobUtils keeps, and on the visibility of each
 * screen's banner container. The tests take the listener the app attached to a banner or
 * interstitial and call its callbacks directly to act out loading, failing, leaving the app and
 * closing. The preference keys lastTime, destroyTime, receivedTime and receivedDate hold the
 * timing state the app reads. The tests move these values back by just over an hour, or by six
 * seconds, to cross each threshold without waiting. Because the banner is static, it is cleared
 * before every test.
 */
package com.simple.apps.blackbox;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.simple.apps.blackbox.activity.AdActivity;
import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.activity.PreferencesActivity;
import com.simple.apps.blackbox.utils.AdmobUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banner, interstitials, the daily stop and dev mode. The stand-in ads fail every load on the main
 * looper; a loaded or left ad is played through the listener the app gave them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * The sandbox application, whose preferences the app and the tests share.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A name of the package plus "_preferences" is the file the default shared preferences use, so
	 * these reads and writes see the app's own values; mode 0 is MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

	/**
	 * Reads the content rating the app placed in the AdMob adapter's network extras of a request;
	 * every request checked here carries "G".
	 */
	private static String rating(AdRequest request) {
		return request.getNetworkExtrasBundle(AdMobAdapter.class).getString("max_ad_content_rating");
	}

	@Before
	public void clearSharedBanner() {
		// a static: it outlives the activities of earlier tests in this sandbox
		AdmobUtils.admobView = null;
	}

	@Test
	public void bannerIsSharedShownOnLoadRebuiltAfterFailureAndFreed() {
		ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
		assertNull(AdmobUtils.admobView); // setup ran the main looper: the load failed
		LinearLayout box = screen.get().findViewById(R.id.admob_bottom);
		// After the pause and resume, the shared banner is built again, and the test takes it
		// while it still sits in its container.
		screen.pause().resume();
		AdView banner = AdmobUtils.admobView;
		assertSame(box, banner.getParent());
		assertEquals("G", rating(banner.getLoadedRequest()));
		// The container stays hidden until the ad reports a load, which the next line acts out
		// through the app's own listener.
		assertEquals(View.GONE, box.getVisibility());
		banner.getAdListener().onAdLoaded();
		assertEquals(View.VISIBLE, box.getVisibility());

		// A second screen reuses the same static banner instead of building one, moving it into
		// its own container; it is visible at once because the banner has already loaded.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		LinearLayout mainBox = main.get().findViewById(R.id.admob_bottom);
		assertSame(banner, AdmobUtils.admobView);
		assertSame(mainBox, banner.getParent());
		assertEquals(View.VISIBLE, mainBox.getVisibility());
		// Destroying the last screen releases the banner: the static is nulled, the view is
		// detached and the container is hidden.
		main.pause().stop().destroy();
		assertNull(AdmobUtils.admobView);
		assertNull(banner.getParent());
		assertEquals(View.GONE, mainBox.getVisibility());
	}

	@Test
	public void aBannerMovedToAnotherScreenFailsOutOfItsNewContainer() {
		// The banner is built on the preferences screen and then moved to MainActivity when that
		// screen resumes.
		Robolectric.buildActivity(PreferencesActivity.class).setup().pause().resume();
		AdView banner = AdmobUtils.admobView;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		LinearLayout mainBox = main.findViewById(R.id.admob_bottom);
		assertSame(mainBox, banner.getParent());
		// The failure goes to the listener created for the first screen, yet the main container
		// empties, so the listener removes the banner from its current parent.
		banner.getAdListener().onAdFailedToLoad(3);
		assertEquals(0, mainBox.getChildCount());
	}

	@Test
	public void aFailedBannerLeavesItsContainer() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause().resume();
		// Running the main looper delivers the failed load that the second resume started, and the
		// banner leaves the container.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((LinearLayout) main.get().findViewById(R.id.admob_bottom)).getChildCount());
	}

	@Test
	public void interstitialSeededThenHourlyOrForced_AdActivityLikewiseAndCloses() {
		// The interstitial last requested before the activity exists, so a new request shows up as
		// a different instance.
		InterstitialAd before = InterstitialAd.getLastRequested();
		// The STOP value of SERVICE_RUN is what makes the created screen force an interstitial
		// request.
		Intent stop = new Intent(app, MainActivity.class).putExtra("SERVICE_RUN", "STOP");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, stop).create().get();
		long seeded = prefs.getLong("lastTime", 0); // BaseActivity's call seeds, the stop path forces one
		assertTrue(seeded > 0);
		InterstitialAd forced = InterstitialAd.getLastRequested();
		assertNotSame(before, forced);
		assertEquals("G", rating(forced.getLoadedRequest()));
		// A second call within the hour requests nothing, so the last requested ad is unchanged.
		AdmobUtils.showFullAdver(main);
		assertSame(forced, InterstitialAd.getLastRequested());
		// Moving lastTime back 3,600,001 ms, one millisecond past an hour, makes the next call
		// request a new ad.
		prefs.edit().putLong("lastTime", seeded - 3600001L).commit();
		AdmobUtils.showFullAdver(main);
		InterstitialAd hourly = InterstitialAd.getLastRequested();
		assertNotSame(forced, hourly);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(seeded - 3600001L, prefs.getLong("lastTime", 0)); // a failed load records nothing
		// Only a loaded ad stamps lastTime with the current time, which is why the value comes
		// back to at least the seeded one.
		hourly.getAdListener().onAdLoaded();
		assertTrue(prefs.getLong("lastTime", 0) >= seeded);

		// AdActivity finishes during create; its first run stamps destroyTime and makes no
		// request, since the hourly ad above is still the last one.
		AdActivity first = Robolectric.buildActivity(AdActivity.class).create().get();
		assertTrue(first.isFinishing());
		long destroyTime = prefs.getLong("destroyTime", 0);
		assertTrue(destroyTime > 0);
		assertSame(hourly, InterstitialAd.getLastRequested());
		// The same one-hour step on destroyTime lets the next AdActivity request a fresh
		// interstitial.
		prefs.edit().putLong("destroyTime", destroyTime - 3600001L).commit();
		AdActivity later = Robolectric.buildActivity(AdActivity.class).create().get();
		assertTrue(later.isFinishing());
		InterstitialAd ad = InterstitialAd.getLastRequested();
		assertNotSame(hourly, ad);
		ad.getAdListener().onAdLoaded();
		// Loading that ad refreshes destroyTime, so the next AdActivity falls inside the hour
		// again.
		assertTrue(prefs.getLong("destroyTime", 0) >= destroyTime);
		assertEquals(AdActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		// Created right after that load, this AdActivity is within the hour and requests nothing.
		Robolectric.buildActivity(AdActivity.class).create();
		assertSame(ad, InterstitialAd.getLastRequested());
	}

	@Test
	public void leavingThroughAnAdOverFiveSecondsStopsAdsForTheDay_DevModeLiftsIt() {
		ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
		screen.pause().resume();
		AdView banner = AdmobUtils.admobView;
		LinearLayout box = screen.get().findViewById(R.id.admob_bottom);
		AdListener listener = banner.getAdListener();
		listener.onAdLoaded();
		// Leaving and coming straight back sets no stop date, and the banner is kept.
		listener.onAdLeftApplication();
		listener.onAdClosed(); // back at once
		assertEquals(0, prefs.getLong("receivedDate", 0));
		assertSame(banner, AdmobUtils.admobView);

		listener.onAdLeftApplication();
		// Moving receivedTime back 6000 ms makes the time spent away read as six seconds, past the
		// five that stops ads.
		prefs.edit().putLong("receivedTime", prefs.getLong("receivedTime", 0) - 6000).commit();
		listener.onAdClosed();
		// Today's date as yyyyMMdd digits parsed to a long, the form in which receivedDate is
		// stored.
		long today = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
		assertEquals(today, prefs.getLong("receivedDate", 0));
		assertEquals(View.GONE, box.getVisibility());
		assertNull(AdmobUtils.admobView);
		// A later resume on the same day builds no banner.
		screen.pause().resume();
		assertNull(AdmobUtils.admobView);

		// Saved so the finally block can put the ids back.
		String id1 = AdmobUtils.ADMOB_ID1, id2 = AdmobUtils.ADMOB_ID2;
		try {
			// A wrong password neither lifts the day's stop nor changes the ids.
			AdmobUtils.setDevMode(app, "wrong");
			screen.pause().resume();
			assertNull(AdmobUtils.admobView);
			assertEquals(id2, AdmobUtils.ADMOB_ID2);
			// The right password lifts the stop, so the next resume builds a banner, and it
			// switches both ids to the dev ones.
			AdmobUtils.setDevMode(app, "<dev-mode-password>");
			screen.pause().resume();
			assertNotNull(AdmobUtils.admobView);
			assertEquals(AdmobUtils.DEV_ADMOB_ID1, AdmobUtils.ADMOB_ID1);
			assertEquals(AdmobUtils.DEV_ADMOB_ID2, AdmobUtils.ADMOB_ID2);
		} finally {
			// the dev ids stay for the life of the process by design
			AdmobUtils.ADMOB_ID1 = id1;
			AdmobUtils.ADMOB_ID2 = id2;
		}
	}
}
