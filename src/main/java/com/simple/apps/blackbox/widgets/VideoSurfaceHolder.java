/*
 * Forwards each SurfaceHolder method, arguments and result unchanged, to the one holder given at
 * construction, so callbacks, sizing, format and canvas locking all act on that holder's surface,
 * and the wrapper keeps no state of its own.
 */
package com.simple.apps.blackbox.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A SurfaceHolder that hands every call to the holder it wraps. SurfaceVideo gives it to
 * MediaPlayer.setDisplay.
 */
public class VideoSurfaceHolder implements SurfaceHolder {

	/**
	 * Set once in the constructor and never checked: a null holder makes every forwarded call
	 * throw NullPointerException.
	 */
	private final SurfaceHolder mHolder;

	public VideoSurfaceHolder(SurfaceHolder holder) {
		mHolder = holder;
	}

	@Override
	public void addCallback(Callback callback) {
		mHolder.addCallback(callback);
	}

	@Override
	public void removeCallback(Callback callback) {
		mHolder.removeCallback(callback);
	}

	@Override
	public boolean isCreating() {
		return mHolder.isCreating();
	}

	/**
	 * setType is deprecated in SurfaceHolder, so the warning is suppressed; the type still reaches
	 * the wrapped holder.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setType(int type) {
		mHolder.setType(type);
	}

	@Override
	public void setFixedSize(int width, int height) {
		mHolder.setFixedSize(width, height);
	}

	@Override
	public void setSizeFromLayout() {
		mHolder.setSizeFromLayout();
	}

	@Override
	public void setFormat(int format) {
		mHolder.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		mHolder.setKeepScreenOn(screenOn);
	}

	@Override
	public Canvas lockCanvas() {
		return mHolder.lockCanvas();
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return mHolder.lockCanvas(dirty);
	}

	@Override
	public Canvas lockHardwareCanvas() {
		return mHolder.lockHardwareCanvas();
	}

	/**
	 * The canvas posted here must come from one of the lock methods above, which also go to the
	 * wrapped holder, so each lock and post pair acts on the same surface.
	 */
	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		mHolder.unlockCanvasAndPost(canvas);
	}

	@Override
	public Rect getSurfaceFrame() {
		return mHolder.getSurfaceFrame();
	}

	@Override
	public Surface getSurface() {
		return mHolder.getSurface();
	}
}
