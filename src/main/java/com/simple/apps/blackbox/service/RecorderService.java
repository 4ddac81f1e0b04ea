package com.simple.apps.blackbox.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.simple.apps.blackbox.media.utils.RecorderFactory;
import com.simple.apps.blackbox.surface.utils.SurfaceCamera;
import com.simple.apps.blackbox.utils.Logs;

/**
 * Foreground service that records video while the camera screen is closed. It opens the camera
 * with the settings MainActivity saved on the record press, previews into a SurfaceTexture of its
 * own and hands camera and surface to a VideoRecorder. Every start begins a new segment; when a
 * segment ends the service stops, and a next segment starts it again through MainActivity.
 */
public class RecorderService extends Service implements RecorderFactory.TimerTaskListener {

	private static final int NOTIFICATION_ID = 1;

	public static RecorderFactory mRecorder = null;
	private SurfaceCamera mSurfaceCamera;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, RecorderFactory.setNotification(this));

		// A start while a segment runs ends it and begins the next.
		release();
		if (!startRecorder()) {
			Logs.e("RecorderService: recording could not start");
			release();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		mRecorder = null;
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Opens the camera as the preview does (SurfaceCamera: the saved camera, "resolutions" size,
	 * flash, filter, zoom and exposure), previews it into a SurfaceTexture and starts recording.
	 */
	private boolean startRecorder() {
		mSurfaceCamera = new SurfaceCamera(this);
		Camera camera = mSurfaceCamera.open();
		if (camera == null)
			return false;

		try {
			mSurfaceTexture = new SurfaceTexture(0);
			camera.setPreviewTexture(mSurfaceTexture);
			camera.startPreview();
		} catch (Exception e) {
			Logs.e("RecorderService: preview failed: " + e.getMessage());
			return false;
		}

		mSurface = new Surface(mSurfaceTexture);
		mRecorder = RecorderFactory.getInstance(this, camera, new TextureHolder(mSurface), RecorderFactory.RecorderType.VIDEO);
		mRecorder.setTimerTaskListener(this);
		return mRecorder.start();
	}

	/**
	 * The segment has ended (its timer, the size limit or an error), called on the recorder's
	 * thread. A next segment comes as a new start, so the service stops: onDestroy releases what
	 * it opened and removes the notification.
	 */
	@Override
	public void onTimerTaskFinish() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				stopSelf();
			}
		});
	}

	@Override
	public void onTimerTaskResume() {
	}

	private void release() {
		if (mRecorder != null)
			mRecorder.release();
		if (mSurfaceCamera != null) {
			mSurfaceCamera.release();
			mSurfaceCamera = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}

	/**
	 * The holder VideoRecorder asks for its preview surface: the surface of the service's
	 * SurfaceTexture, which the camera previews into. Nothing is drawn on it.
	 */
	private static class TextureHolder implements SurfaceHolder {
		private final Surface mSurface;

		TextureHolder(Surface surface) {
			mSurface = surface;
		}

		@Override public Surface getSurface() { return mSurface; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return null; }
		@Override public Canvas lockCanvas(Rect dirty) { return null; }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(); }
	}
}
