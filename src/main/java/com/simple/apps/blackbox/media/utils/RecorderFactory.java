/*
 * Serves as the abstract base for recorders. getInstance chooses AudioRecorder or VideoRecorder by
 * type, and subclasses supply start and release and use the shared fields declared here. The
 * static helpers build the ongoing notification for a foreground service and sort recording files
 * by the number in their names.
 */
package com.simple.apps.blackbox.media.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.SurfaceHolder;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.utils.CommonUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public abstract class RecorderFactory {
	
	public final long AVAILABLE_MINIMUM_STORAGE = 500;
	
	public interface TimerTaskListener{
		public void onTimerTaskFinish();
		public void onTimerTaskResume();
	}
	
	public enum RecorderType{
		AUDIO,
		VIDEO,
	}
	
	/**
	 * This class only declares these state and settings fields; it is up to subclasses to set and
	 * read them.
	 */
	public MediaRecorder mMediaRecorder = null;
	public boolean mRecordingStatus = false;
	public File mMediaFile = null;
	int RECORD_CAMERA = 0;
	public TimerTaskListener mTimerTaskListener;
	int RECORD_DURATION;
	public SharedPreferences mPrefs;
	int RECORD_INTERVAL = 30;
	boolean IS_DELETE_AUTO;
	boolean IS_FLASH_MODE;
	boolean IS_BACKGROUND;
	boolean IS_EXTERNAL_STORAGE;
	int RECORD_QUALITY;
	
	public RecorderFactory(){
		
	}
	
	public void setTimerTaskListener(TimerTaskListener l){
		mTimerTaskListener = l;
	}
	
	public abstract boolean start();
	public abstract void release();
	
	/**
	 * Creates a recorder of the given type
	 * 
	 * @param context of the application
	 * @return the recorder, or null if context is null
	 */
	public static RecorderFactory getInstance(Context context, RecorderType type){
		// Passes a null camera and holder, so a VIDEO request through this overload gets a
		// VideoRecorder with neither.
		return getInstance(context, null, null, type);
	}
	
	/**
	 * Creates a recorder of the given type
	 * 
	 * @param context of the application
	 * @return the recorder, or null if context is null or the type is unknown
	 */
	public static RecorderFactory getInstance(Context context, Camera mCamera, SurfaceHolder holder, RecorderType type) {
		if(context == null){
			return null;
		}
		RecorderFactory wrapper = null;
		// A null type matches neither branch, so null is returned.
		if(type == RecorderType.AUDIO){
			wrapper =  new AudioRecorder(context);
		}else if(type == RecorderType.VIDEO){
			wrapper =  new VideoRecorder(context, mCamera, holder);
		}
        return wrapper;
    }
	
	@SuppressWarnings("deprecation")
	public static Notification setNotification(Context context){
		
		// Creating notification for the foreground service
        PendingIntent pendingIntent;
		Intent nfIntent = new Intent(context, MainActivity.class);
		nfIntent.putExtra("SERVICE_RUN", "FALSE");
		nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any pending intent with request code 0, so the current
		// "SERVICE_RUN" extra is delivered. SINGLE_TOP reuses MainActivity when it is already on
		// top.
		pendingIntent = PendingIntent.getActivity(context, 0, nfIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = null;
		if (CommonUtils.hasJellyBean()) {
			String channelName = "default_channel";
			// The channel is created before the builder uses its id, so the notification has a
			// registered channel on Android 8.0 and later.
			prepareChannel(context, channelName, NotificationManager.IMPORTANCE_LOW);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName)
			        .setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getResources().getString(R.string.app_name).replace("\n", " "))
			        .setContentText(context.getResources().getString(R.string.txt_msg_recording).replace("\n", " ")).setAutoCancel(false)
					.setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true)
					.setContentIntent(pendingIntent);
			
			notification = builder.build();
		} else {
			notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.app_name), System.currentTimeMillis());
			@SuppressWarnings("rawtypes")
			Class notificationClass = notification.getClass();
			try {
				// Reflection lets this compile against SDKs that no longer have
				// setLatestEventInfo. If the call fails, the notification keeps only its icon,
				// ticker text and time.
				Method setLatestEventInfo = notificationClass.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
	
				setLatestEventInfo.invoke(notification, context,
						context.getResources().getString(R.string.app_name).replace("\n", " "),
										context.getResources().getString(R.string.txt_msg_recording).replace("\n", " "), pendingIntent);
			}
			catch (NoSuchMethodException nsm) {
				// Each reflection failure is only logged, and the notification is still returned.
				Log.w("CommonUtils","Method not found", nsm);
			}catch (IllegalAccessException e) {
				Log.w("CommonUtils","Method not found", e);
			}catch (IllegalArgumentException e){
				Log.w("CommonUtils","Method not found", e);
			}catch (InvocationTargetException e){
				Log.w("CommonUtils","Method not found", e);
			}
		}
		// This assigns rather than ORs the flags, replacing any the builder set and leaving
		// exactly ongoing plus foreground service.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
	    
	    return notification;

	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private static final void prepareChannel(Context context, String id, int importance) {
	    final String appName = context.getString(R.string.app_name);
	    String description = "";
	    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    if(nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel nChannel = nm.getNotificationChannel(id);

	        if (nChannel == null) {
	            nChannel = new NotificationChannel(id, appName, importance);
	            nChannel.setDescription(description);

	            nm.createNotificationChannel(nChannel);
	        }
	    }
	}
	
	/**
	 * Sorts the array in place with an O(n²) exchange sort. Each key is the file name with ".",
	 * "_", "amr", "mp4" and "wav" removed anywhere in it, read as a BigDecimal; for example
	 * "123_45.wav" becomes 12345. If either name in a pair is not numeric, that pair is simply not
	 * swapped.
	 */
	public static void makeAscending(File[] arrayFile){
	    for(int i = 0; i < arrayFile.length - 1; i++){
	        for(int j = i + 1; j < arrayFile.length; j++){
	        	try {
					BigDecimal a = new BigDecimal(arrayFile[i].getName().replace(".", "").replace("_", "").replace("amr", "").replace("mp4", "").replace("wav", ""));
					BigDecimal b = new BigDecimal(arrayFile[j].getName().replace(".", "").replace("_", "").replace("amr", "").replace("mp4", "").replace("wav", ""));
					// Swaps when the earlier key is larger, so after the inner loop position i
					// holds the smallest comparable key that remains.
					if(a.compareTo(b) > 0){
						File temp = arrayFile[i];
						arrayFile[i] = arrayFile[j];
						arrayFile[j] = temp;
					}
				} catch (NumberFormatException e) {
					// names that are not numeric keep their place
				}
	        	
	        }
	    }
	}
	
	/**
	 * Mirrors makeAscending, but swaps on "<=", so equal keys are exchanged too. Example with keys
	 * 1,3,2: at i=0, 1<=3 swaps to 3,1,2; 3 vs 2 stays; at i=1, 1<=2 swaps to 3,2,1.
	 */
	public static void makeDescending(File[] arrayFile){
	    for(int i = 0; i < arrayFile.length - 1; i++){
	        for(int j = i + 1; j < arrayFile.length; j++){
	        	try {
					BigDecimal a = new BigDecimal(arrayFile[i].getName().replace(".", "").replace("_", "").replace("amr", "").replace("mp4", "").replace("wav", ""));
					BigDecimal b = new BigDecimal(arrayFile[j].getName().replace(".", "").replace("_", "").replace("amr", "").replace("mp4", "").replace("wav", ""));
					if(a.compareTo(b) <= 0){
						File temp = arrayFile[i];
						arrayFile[i] = arrayFile[j];
						arrayFile[j] = temp;
					}
				} catch (NumberFormatException e) {
					// names that are not numeric keep their place
				}
	        	
	        }
	    }
	}
}
