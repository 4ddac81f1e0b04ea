package com.simple.apps.blackbox.surface.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.WindowManager;

import com.simple.apps.blackbox.activity.PreferencesActivity;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.widgets.Preview;

import java.util.List;

/**
 * The camera of the preview. It opens the chosen camera through PreferencesActivity.openCamera with
 * the preview size the settings screen stores in "resolutions" and the settings MainActivity saves
 * ("cameras", "flash", "filter", "zoom", "exposure"), so the preview shows what will record, and it
 * changes those settings while the camera runs. They are read once and kept across reopens.
 */
public class SurfaceCamera extends SurfaceFactory {
	public static final String TAG = "SurfaceCameraTag";
	private Context mContext;
	private SharedPreferences mPrefs;
	private Camera mCamera;
	private int mCameraId;
	private boolean mFlash;
	private String mFilter;
	private int mZoom;
	private int mExposure;

	public SurfaceCamera(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		mCameraId = Integer.parseInt(mPrefs.getString("cameras", "0"));
		mFlash = mPrefs.getBoolean("flash", false);
		mFilter = mPrefs.getString("filter", null);
		mZoom = mPrefs.getInt("zoom", 0);
		mExposure = mPrefs.getInt("exposure", 0);
	}

	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * Opens the camera unless it is open, with the stored preview size and the current settings.
	 * Returns null when no camera opens. The caller starts the preview.
	 */
	public Camera open() {
		if (mCamera != null)
			return mCamera;
		mCamera = PreferencesActivity.openCamera(mCameraId);
		if (mCamera == null)
			return null;

		// "resolutions" is the index in the largest-first list the settings screen shows. An index
		// the list no longer has falls back to the largest size.
		Camera.Parameters param = mCamera.getParameters();
		List<Camera.Size> sizes = param.getSupportedPreviewSizes();
		if (sizes != null && !sizes.isEmpty()) {
			PreferencesActivity.makeDescending(sizes, null);
			int index = Integer.parseInt(mPrefs.getString("resolutions", "0"));
			Camera.Size size = sizes.get(index < sizes.size() ? index : 0);
			param.setPreviewSize(size.width, size.height);
		}
		setParameters(param);
		mCamera.setDisplayOrientation(getRotation(((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90, true));
		apply();
		return mCamera;
	}

	@Override
	public void release() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			} catch (RuntimeException e) {
				Logs.e(TAG, "release: " + e.getLocalizedMessage());
			}
			mCamera = null;
		}
	}

	/**
	 * Takes the camera back after a MediaRecorder used it.
	 */
	public void reconnect() {
		if (mCamera != null) {
			try {
				mCamera.reconnect();
			} catch (Exception e) {
				Logs.e(TAG, "reconnect: " + e.getLocalizedMessage());
			}
		}
	}

	public int getCameraId() {
		return mCameraId;
	}

	/**
	 * 0 is the back camera, any other value the front one (as openCamera takes it). The open camera
	 * is released; open() opens the new one.
	 */
	public void setCameraId(int id) {
		release();
		mCameraId = id;
	}

	public void setFlash(boolean on) {
		mFlash = on;
		apply();
	}

	public String getFilter() {
		return mFilter;
	}

	public void setFilter(String filter) {
		mFilter = filter;
		apply();
	}

	public int getZoom() {
		return mZoom;
	}

	public void setZoom(int zoom) {
		mZoom = zoom;
		apply();
	}

	public int getExposure() {
		return mExposure;
	}

	public void setExposure(int exposure) {
		mExposure = exposure;
		apply();
	}

	/**
	 * Auto focus; the callback may be null.
	 */
	public void focus(Camera.AutoFocusCallback callback) {
		if (mCamera == null)
			return;
		try {
			mCamera.cancelAutoFocus();
			mCamera.autoFocus(callback);
		} catch (RuntimeException e) {
			Logs.e(TAG, "autoFocus: " + e.getLocalizedMessage());
		}
	}

	/**
	 * The JPEG quality and the rotation of the next picture, turned with the device
	 * (Preview.mOrientation).
	 */
	public void setPicture(int quality) {
		if (mCamera == null)
			return;
		Camera.Parameters param = mCamera.getParameters();
		param.setJpegQuality(quality);
		param.setRotation(getRotation(Preview.mOrientation * 90, false));
		setParameters(param);
	}

	/**
	 * The angle between the camera sensor and a screen or device turned by degrees: the display
	 * orientation of the preview (mirrored for the front camera), or the rotation of a picture.
	 */
	private int getRotation(int degrees, boolean display) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(PreferencesActivity.getCameraId(mCameraId), info);
		} catch (RuntimeException e) {
			// No camera at all: taken as a back camera at 0.
			Logs.e(TAG, "getCameraInfo: " + e.getLocalizedMessage());
		}
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		if (display)
			return front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
		return front ? (info.orientation - degrees + 360) % 360 : (info.orientation + degrees) % 360;
	}

	/**
	 * Sets the chosen flash, filter, zoom and exposure on the open camera, each only where the
	 * camera supports it. The flash is the torch, so it stays on while recording.
	 */
	private void apply() {
		if (mCamera == null)
			return;
		Camera.Parameters param = mCamera.getParameters();
		List<String> flashModes = param.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			param.setFlashMode(mFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		List<String> effects = param.getSupportedColorEffects();
		if (mFilter != null && effects != null && effects.contains(mFilter))
			param.setColorEffect(mFilter);
		if (param.isZoomSupported() && mZoom <= param.getMaxZoom())
			param.setZoom(mZoom);
		if (mExposure >= param.getMinExposureCompensation() && mExposure <= param.getMaxExposureCompensation())
			param.setExposureCompensation(mExposure);
		setParameters(param);
	}

	private void setParameters(Camera.Parameters param) {
		try {
			mCamera.setParameters(param);
		} catch (RuntimeException e) {
			Logs.e(TAG, "setParameters: " + e.getLocalizedMessage());
		}
	}
}
