package com.simple.apps.blackbox.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.simple.apps.blackbox.surface.utils.SurfaceCamera;
import com.simple.apps.blackbox.surface.utils.SurfaceFactory;
import com.simple.apps.blackbox.utils.FileStreamer;
import com.simple.apps.blackbox.utils.FileUtil;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.utils.MediaScanUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The preview of the main screen: a SurfaceView showing the surface of its type (the camera of
 * SurfaceCamera). Two seek bars drive exposure compensation and zoom, two fingers pinch the zoom,
 * and pictures and preview frames are saved as JPEG files in the save folder.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public static final String TAG = "PreviewTag";

	/** The ordinals follow SurfaceFactory.SURFACE. */
	public enum PREVIEW_TYPE {CAMERA, VIDEO, AUDIO}

	public interface ImageSavingListener {
		void OnDone(String path);
	}

	/**
	 * How the device is turned, for VideoRecorder's orientation hint and the picture rotation: the
	 * angle in degrees and the nearest quarter turn 0 to 3.
	 */
	public static int mOrientation = 0;
	public static int mOrientationAngle = 0;

	private static final int PINCH_STEP = 20;
	private PREVIEW_TYPE mPreviewType;
	private SurfaceFactory mSurface;
	private SeekBar mExposureSeekBar;
	private VerticalSeekBar mZoomSeekBar;
	private int mQuality = 90;
	private float mPinch;
	private final OrientationEventListener mOrientationListener;

	private final SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Camera camera = getCamera();
			if (camera == null)
				return;
			// The exposure bar starts at the lowest compensation, the zoom bar at no zoom.
			if (seekBar == mZoomSeekBar)
				camera().setZoom(progress);
			else
				camera().setExposure(progress + camera.getParameters().getMinExposureCompensation());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		mOrientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int degree) {
				if (degree == ORIENTATION_UNKNOWN)
					return;
				mOrientationAngle = degree;
				mOrientation = (degree + 45) / 90 % 4;
			}
		};
	}

	/**
	 * Chooses what the view shows. A new type releases the surface of the old one.
	 */
	public void setPreviewType(PREVIEW_TYPE type) {
		if (mSurface != null && type == mPreviewType)
			return;
		releasCamera();
		releaseMediaPlayer();
		mPreviewType = type;
		mSurface = SurfaceFactory.getInstance(getContext(), SurfaceFactory.SURFACE.values()[type.ordinal()]);
	}

	private SurfaceCamera camera() {
		return mSurface instanceof SurfaceCamera ? (SurfaceCamera) mSurface : null;
	}

	public Camera getCamera() {
		return camera() == null ? null : camera().getCamera();
	}

	public SurfaceHolder getSurfaceHolder() {
		return getHolder();
	}

	/**
	 * Opens the camera unless it is open and starts its preview on this view. MainActivity.onResume
	 * calls it, and the surface again once it exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera() == null || camera().open() == null)
			return;
		startPreview();
		mOrientationListener.enable();
		setSeekBars();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Nothing to do: MainActivity releases the camera when it pauses.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview() {
		Camera camera = getCamera();
		try {
			camera.stopPreview();
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (Exception e) {
			Logs.e(TAG, "startPreview: " + e.getLocalizedMessage());
		}
	}

	public void releasCamera() {
		mOrientationListener.disable();
		if (camera() != null)
			camera().release();
	}

	/**
	 * After a recording in this process: the camera is taken back from the MediaRecorder and
	 * previews again.
	 */
	public void reconnectCamera() {
		if (getCamera() == null)
			return;
		camera().reconnect();
		startPreview();
	}

	/**
	 * Releases a video or audio surface; the camera is left to releasCamera.
	 */
	public void releaseMediaPlayer() {
		if (mSurface != null && camera() == null)
			mSurface.release();
	}

	public int getCameraId() {
		return camera() == null ? 0 : camera().getCameraId();
	}

	/**
	 * Switches to camera id (0 back, 1 front) and opens it.
	 */
	public void setCameraId(int id) {
		if (camera() == null)
			return;
		camera().setCameraId(id);
		surfaceCreated(getHolder());
	}

	public void setCameraFlash(boolean on) {
		if (camera() != null)
			camera().setFlash(on);
	}

	public String getCameraFilter() {
		return camera() == null ? null : camera().getFilter();
	}

	/**
	 * The colour effect by its name in Camera.Parameters ("none", "mono", "sepia", ...).
	 */
	public void setCameraFilter(String filter) {
		if (camera() != null)
			camera().setFilter(filter);
	}

	public int getCameraZoom() {
		return camera() == null ? 0 : camera().getZoom();
	}

	public int getCameraExposure() {
		return camera() == null ? 0 : camera().getExposure();
	}

	public SeekBar getExposureSeekBar() {
		return mExposureSeekBar;
	}

	public void setExposureSeekBar(SeekBar seekBar) {
		mExposureSeekBar = seekBar;
		mExposureSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		setSeekBars();
	}

	public VerticalSeekBar getZoomSeekBar() {
		return mZoomSeekBar;
	}

	public void setZoomSeekBar(VerticalSeekBar seekBar) {
		mZoomSeekBar = seekBar;
		mZoomSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		setSeekBars();
	}

	/**
	 * Fits the bars to the open camera's ranges and shows its values. Both values are read first,
	 * as setMax may move a bar and with it the value.
	 */
	private void setSeekBars() {
		Camera camera = getCamera();
		if (camera == null)
			return;
		Camera.Parameters param = camera.getParameters();
		int exposure = getCameraExposure();
		int zoom = getCameraZoom();
		if (mExposureSeekBar != null) {
			mExposureSeekBar.setMax(param.getMaxExposureCompensation() - param.getMinExposureCompensation());
			mExposureSeekBar.setProgress(exposure - param.getMinExposureCompensation());
		}
		if (mZoomSeekBar != null) {
			mZoomSeekBar.setMax(param.isZoomSupported() ? param.getMaxZoom() : 0);
			mZoomSeekBar.setProgress(zoom);
		}
	}

	public void setCameraFocus(Camera.AutoFocusCallback callback) {
		if (camera() != null)
			camera().focus(callback);
	}

	/**
	 * Two fingers moving apart or together move the zoom bar, a step per PINCH_STEP pixels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() < 2 || mZoomSeekBar == null)
			return super.onTouchEvent(event);
		float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		int step = (int) ((distance - mPinch) / PINCH_STEP);
		if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
			mPinch = distance;
		} else if (step != 0) {
			mZoomSeekBar.setProgress(mZoomSeekBar.getProgress() + step);
			mPinch += step * PINCH_STEP;
		}
		return true;
	}

	/**
	 * The JPEG quality of the pictures and frames saved from now on.
	 */
	public void setQuality(int quality) {
		mQuality = quality;
	}

	/**
	 * Takes a picture and saves the camera's JPEG; the preview then runs again.
	 */
	public void takePicture(final ImageSavingListener listener) {
		final Camera camera = getCamera();
		if (camera == null)
			return;
		camera().setPicture(mQuality);
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera c) {
					try {
						camera.startPreview();
					} catch (RuntimeException e) {
						Logs.e(TAG, "startPreview: " + e.getLocalizedMessage());
					}
					saveImage(data, listener);
				}
			});
		} catch (RuntimeException e) {
			Logs.e(TAG, "takePicture: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Saves the next preview frame as a JPEG of the preview size.
	 */
	public void savePrevImg(final ImageSavingListener listener) {
		Camera camera = getCamera();
		if (camera == null)
			return;
		Camera.Parameters param = camera.getParameters();
		final int format = param.getPreviewFormat();
		final Camera.Size size = param.getPreviewSize();
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera c) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new YuvImage(data, format, size.width, size.height, null).compressToJpeg(new Rect(0, 0, size.width, size.height), mQuality, out);
				saveImage(out.toByteArray(), listener);
			}
		});
	}

	/**
	 * Writes the JPEG under a time stamp name in the save folder (FileStreamer), has it scanned
	 * into the media store and reports the path.
	 */
	private void saveImage(byte[] jpeg, ImageSavingListener listener) {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String path = FileUtil.getUniqFilePath(FileStreamer.getExtPath(getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE)) + File.separator + name + ".jpg");
		if (!FileUtil.writeFile(path, jpeg)) {
			Logs.e(TAG, "saveImage: " + path + " not written");
			return;
		}
		new MediaScanUtils(getContext(), path, "image/jpeg");
		if (listener != null)
			listener.OnDone(path);
	}
}
