package com.simple.apps.blackbox.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar appearance.
 */
public class StatusBarUtils {

	/** A transparent status bar from Lollipop, a translucent one on KitKat. */
	public static void setStatusBarTransparent(Activity activity) {
		Window window = activity.getWindow();
		if (CommonUtils.hasLolliPop()) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else if (CommonUtils.hasKitKat()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
