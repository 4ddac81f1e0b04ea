package com.simple.apps.blackbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.utils.Logs;

/**
 * Receives the reserved-start alarm set on the settings screen and starts recording the way a
 * segment restarts: MainActivity with SERVICE_RUN "TRUE".
 */
public class RecorderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logs.i("RecorderReceiver: reserved recording");
		// A reserved start is a new recording, so its countdown starts from the chosen "time" as a
		// record press sets it (MainActivity.initDuration); the segments then count it down.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		prefs.edit().putInt("duration", Integer.parseInt(prefs.getString("time", "0"))).commit();

		Intent start = new Intent(context, MainActivity.class);
		start.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		start.putExtra("SERVICE_RUN", "TRUE");
		context.startActivity(start);
	}
}
