/*
 * Receives Firebase Cloud Messaging messages and logs the sender, any data payload and any
 * notification body. A data entry keyed "update_json" is stored as a string in the default
 * SharedPreferences, where loadString can read it back. sendNotification builds a notification
 * that opens MainActivity.
 */
package com.simple.apps.blackbox.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.utils.Logs;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMessagingService";
	
	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	    Logs.d(TAG, "From: " + remoteMessage.getFrom());

	    // Check if message contains a data payload.
	    if (remoteMessage.getData().size() > 0) {
	    	Logs.d(TAG, "Message data payload: " + remoteMessage.getData());

	    	Map<String, String> data = remoteMessage.getData();

    		for (String key : data.keySet()) {
    		    String value = data.get(key);

    			// Only this key is persisted; every other key is just logged. Each new message
    			// overwrites the stored value.
    			if("update_json".equals(key)){
    				saveString("update_json", value);
    			}
    			
			    Logs.d(TAG, "Key: " + key + " Value: " + value);
    		}
	        
	    }

	    // Check if message contains a notification payload.
	    if (remoteMessage.getNotification() != null) {
	    	Logs.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
	    }
	}
	
	public String loadString(String key) {
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null when the key has never been saved.
		return settings.getString(key, null);
	}
	
	public void saveString(String key, String value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = settings.edit();

		editor.putString(key, value);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String messageBody) {
		Intent intent = new Intent(this, MainActivity.class);
		// If MainActivity is already in the task, the activities above it are closed rather than a
		// new copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With FLAG_ONE_SHOT the PendingIntent can be sent only once. Request code 0 means every
		// call targets the same slot.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("FCM Message")
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 makes each new notification replace the previous one instead of adding
		// another.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

}
