package com.simple.apps.blackbox;

import android.app.Application;

import com.simple.apps.blackbox.utils.AdmobUtils;

/**
 * The application every test runs in (robolectric.properties): the update check is pointed at a
 * closed port on this machine, so no test reaches outside it. A test that serves the list sets
 * AdmobUtils.ADMOB_URL to its own server.
 */
public class TestApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AdmobUtils.ADMOB_URL = "http://127.0.0.1:9/update.html";
	}
}
