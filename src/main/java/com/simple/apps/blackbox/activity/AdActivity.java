/*
 * Shows an interstitial ad at most once an hour, then closes itself. onCreate runs showFullAdver
 * and finishes right away. The "destroyTime" preference holds the time of the last loaded ad, and
 * the first run only records a time. When an ad loads, the listener stores the new time and starts
 * this activity again with FLAG_ACTIVITY_SINGLE_TOP. onRestart finishes the activity whenever it
 * comes back after being stopped.
 */
package com.simple.apps.blackbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.simple.apps.blackbox.utils.AdmobUtils;

/**
 * @desc 전면광고를 위한 액티비티
 **/
public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		showFullAdver();
		this.finish();
	}
	
	@Override
	public void onRestart() {
		this.finish();
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		AdmobUtils.onDestroy();
		super.onDestroy();
	}

	private void showFullAdver() {
		
		final long currentTime = System.currentTimeMillis();
		// BaseActivity uses the same preferences file name, so both read one store.
		final SharedPreferences prefs = getSharedPreferences(getPackageName()+"_preferences", Activity.MODE_PRIVATE);
		long destroyTime = prefs.getLong("destroyTime", 0);
		
		// Zero means no time was ever stored, so the first launch only records the current time
		// and shows no ad.
		if(destroyTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("destroyTime", currentTime);
			editor.commit();
		}else {			
			// show the ad at most once an hour
			if(destroyTime < currentTime - (1000 * 60 * 60)) {
				// Example: a stored time 3,600,001 ms old passes the check and an ad is requested.
				// The time is saved only when an ad loads, so a failed load leaves it old and the
				// next launch tries again.
				AdmobUtils.showAdmob(this, new AdmobUtils.OnAdLoadedListener() {
					
					@Override
					public void OnAdLoaded() {
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("destroyTime", currentTime);
						editor.commit();
						
						Intent restartIntent = new Intent(getApplicationContext(), AdActivity.class);					
						restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						AdActivity.this.startActivity(restartIntent);	
					}
					
					@Override
					public void OnAdFailed() {
					}
				});
			}
		}
	}

}
