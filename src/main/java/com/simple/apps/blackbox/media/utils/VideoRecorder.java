/*
 * Records camera video into timestamped .mp4 files under the storage path read from the shared
 * preferences, and can split a session into timed segments. start() reloads the settings, checks
 * state and free space with getRecordingAvailable (which may prune old clips through deleteAuto),
 * sizes the file limit from free space, configures MediaRecorder and arms the segment timer. The
 * timer, the info callback and recorder failures end a segment through onError, which calls
 * release() to tear down the recorder and timer and clear mRecordingStatus. The next segment
 * begins by relaunching MainActivity, through mTimerTaskListener, or by calling start() again
 * after a delay.
 */
package com.simple.apps.blackbox.media.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.activity.PreferencesActivity;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.FileStreamer;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.utils.MediaScanUtils;
import com.simple.apps.blackbox.widgets.Preview;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorder extends RecorderFactory implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {	
	public static final String TAG = "VideoRecorderTag";
	private Context mContext;
	public Camera mCamera;
	public SurfaceHolder mSurfaceHolder;
	private Timer mTimer;
	
	public VideoRecorder(Context context, Camera camera, SurfaceHolder surfaceHolder) {		
		// The file name is the package name plus "_preferences", the name Android gives the
		// default shared preferences, so settings saved on the preference screens are read here.
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		mContext = context;
		mCamera = camera;
		mSurfaceHolder = surfaceHolder;
		prefSetting();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean start() {
		prefSetting();
		
		if(mCamera != null && getRecordingAvailable()) {
			// 가용용량 검사
			long av = FileStreamer.getAvailableExternalMemorySize(mPrefs);
			// 524288000 bytes (500 MiB) is held back, so start() refuses when free space is below
			// it.
			if (av < 524288000L) {				
				mMediaRecorder = null;
				Logs.e(av + " < 524288000");
				return false;
			}
			// The size limit is the free space minus that reserve, capped at 4 GiB on Ice Cream
			// Sandwich and later and at 2 GiB before it; for example, 3 GiB free gives 2572 MiB,
			// which is under the 4 GiB cap.
			av = av - 524288000L;
			if (CommonUtils.hasIceCreamSandwitch()) {
				if (av > 4294967296L) av = 4294967296L;
			} else {
				if (av > 2147483648L) av = 2147483648L;
			}
			
			String timeStamp = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			Date date = new Date();
			timeStamp = sdf.format(date);
			
			// 파일 경로
			String saveFilePath = FileStreamer.getExtPath(mPrefs) + "/" + timeStamp + ".mp4";
			mMediaFile = new File(saveFilePath);
			// Creates the save directory so that setOutputFile and prepare() have a folder to
			// write into.
			mMediaFile.getParentFile().mkdirs();
			
			// 저장파일에 대한 fps와 영상크기
			int fps = mCamera.getParameters().getPreviewFrameRate();
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			
			// 카메라 잠금 해제
			mCamera.unlock();
			
			// MediaRecorder 설정
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setCamera(mCamera);
			// The id of the camera the preference chooses, found by its facing as openCamera does.
			int cameraId = PreferencesActivity.getCameraId(RECORD_CAMERA);
	    	
	    	if (CommonUtils.hasHoneycomb()) {
	    		// The result is only logged; the switch below does its own fallback through
	    		// getDefaultVideoQuality.
	    		boolean res = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH);
	    		Logs.e("CamcorderProfile.QUALITY_HIGH isSupported : "+res );
	    		
	    		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    	mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		    	
		    	// Quality 0 is high, 1 is 720p, and any other value is 480p; 720p falls back to
		    	// high, and 480p falls back to 720p and then to high. Example: a camera with 720p
		    	// but no 480p gets QUALITY_HIGH from the first lookup, which is not 480P, so the
		    	// retry picks 720P.
		    	switch(RECORD_QUALITY) {
					case 0: // 고화질
						mMediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
						break;
					case 1: { // 중화질
						mMediaRecorder.setProfile(CamcorderProfile.get(cameraId, getDefaultVideoQuality(cameraId, CamcorderProfile.QUALITY_720P)));
						break;
					}
					default: { // 저화질
						int videoQualityMode = getDefaultVideoQuality(cameraId, CamcorderProfile.QUALITY_480P);
						if (videoQualityMode != CamcorderProfile.QUALITY_480P) {
							// 존재하지 않는다면..
							videoQualityMode  = getDefaultVideoQuality(cameraId, CamcorderProfile.QUALITY_720P);
						} 
						mMediaRecorder.setProfile(CamcorderProfile.get(cameraId, videoQualityMode));
						break;
					}
				}
		    	
		    	// These calls come after setProfile, so the preview's frame rate and size replace
		    	// the profile's values.
		    	mMediaRecorder.setVideoFrameRate(fps);
		    	mMediaRecorder.setVideoSize(size.width, size.height);
		    	
			} else {
				// Before Honeycomb each setting is given by hand: sources first, then the output
				// format, then the encoders, the order MediaRecorder requires. Audio is mono
				// AMR-NB at 8 kHz and 12.2 kbps, and video is 3, 1.5 or 0.5 Mbps for quality 0, 1
				// or 2 and above.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    	mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		    	mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    	mMediaRecorder.setAudioChannels(1);
		    	mMediaRecorder.setAudioSamplingRate(8000);
		    	mMediaRecorder.setAudioEncodingBitRate(12200);
		    	mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    	mMediaRecorder.setVideoFrameRate(fps);
		    	mMediaRecorder.setVideoSize(size.width, size.height);
		    	mMediaRecorder.setVideoEncodingBitRate(RECORD_QUALITY == 0 ? 3000000 : RECORD_QUALITY == 1 ? 1500000 : 500000);
		    	mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}
			mMediaRecorder.setMaxDuration(RECORD_DURATION * 60 * 1000);
			mMediaRecorder.setMaxDuration(0);
			try {
				mMediaRecorder.setMaxFileSize(av);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if (av > 2147483648L)	av = 2147483648L;
				mMediaRecorder.setMaxFileSize(av);
			}
			mMediaRecorder.setOutputFile(saveFilePath);
			
			if(CommonUtils.hasHoneycomb()) {
				try {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					// Rounds the device angle to the nearest multiple of 90; for example, 130
					// becomes (175 / 90) * 90 = 90, and 320 becomes 360, which the modulo below
					// folds to 0. Orientation setting "1" forces 270 and "2" forces 0.
					int rotation = (Preview.mOrientationAngle + 45) / 90 * 90;
					String orientationPref = mPrefs.getString("orientation", "0");
					rotation = "1".equals(orientationPref) ? 270 : rotation;
					rotation = "2".equals(orientationPref) ? 0 : rotation;

					// A front camera subtracts the rotation and a back camera adds it, and + 360
					// keeps the result non-negative; for example, a front sensor at 270 with
					// rotation 90 gives 180, and a back sensor at 90 with rotation 270 gives 0.
					int orientation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (info.orientation - rotation + 360) % 360 : (info.orientation + rotation) % 360;
					mMediaRecorder.setOrientationHint(orientation);
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
					mMediaRecorder.setOrientationHint(Preview.mOrientation * 90);
				}
			}
			
			// 영상이 표시될 SurfaceView의 SurfaceHolder의 Surface설정
			mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			
			// MediaRecorder의 준비를 진행
			try {				
				// If prepare() or start() throws, onError releases everything and informs the
				// listener, and start() reports false.
				mMediaRecorder.prepare();
				mMediaRecorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				onError(null, 0, 0);
				return false;
			}
			
			// Listeners are attached only after recording has begun.
			mMediaRecorder.setOnErrorListener(this);
			mMediaRecorder.setOnInfoListener(this);
			
			// 영상 녹화 스케줄러	가동
			startScheduler();

			// 현재 상태를 녹화 중으로 설정
			mRecordingStatus = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Exceptions from stop() are swallowed. The recorder is still reset, released and nulled, the
	 * timer cancelled, the status cleared and the last file passed to the media scanner.
	 */
	@Override
	public void release() {
		if(mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mMediaRecorder.reset();
				mMediaRecorder.release();
			}
			// Nulling the recorder makes a second release() skip the stop and teardown.
			mMediaRecorder = null;
		}
		
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		mRecordingStatus = false;
		if(mMediaFile != null) new MediaScanUtils(mContext, mMediaFile.getAbsolutePath(), null);
	}
	
	/**
	 * Runs only when RECORD_INTERVAL is non-zero. It writes the minutes left back to "duration":
	 * 30 with interval 10 stores 20, while 5 with interval 10 stores 5 unchanged. RECORD_DURATION
	 * keeps the value read before that write.
	 */
	private void startScheduler() {
		if(RECORD_INTERVAL != 0) {
			// 영상 녹화 Interval 설정 변경
			RECORD_DURATION = mPrefs.getInt("duration", 0);
			int duration = RECORD_DURATION - RECORD_INTERVAL <= 0 ? RECORD_DURATION : RECORD_DURATION - RECORD_INTERVAL;
			SharedPreferences.Editor pEdit = mPrefs.edit();
			pEdit.putInt("duration", duration);
			pEdit.commit();
			
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// onError is called only when the segment is still recording, so a recorder
					// that was already released is not released again.
					if (mRecordingStatus) {
						onError(null, 0, 0);
					}
					
					// Continues when the duration is unlimited (0) or time remains after this
					// segment: 30 with interval 10 continues, and 10 with interval 10 stops.
					if(RECORD_DURATION == 0 || RECORD_DURATION - RECORD_INTERVAL > 0) {
						if(IS_BACKGROUND) {
							// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
							// activity, and the extra tells MainActivity to resume recording.
							Intent start = new Intent(mContext, MainActivity.class);
							start.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							start.putExtra("SERVICE_RUN", "TRUE");
							mContext.startActivity(start);
						} else {
							if(mTimerTaskListener != null) {
								mTimerTaskListener.onTimerTaskResume();
							} else {
								// The timer thread has no looper: the restart runs on the main one.
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
									@Override
									public void run() {							
										start();
									}
								}, 2000);
							}
						}
					}
				}
			}, RECORD_INTERVAL * 60000);
		}
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// When a duration or file-size limit is reached the segment ends; it restarts only with
		// IS_DELETE_AUTO, because then the next start() can prune old clips to make room.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			onError(mr, what, extra);
			if(IS_DELETE_AUTO) {
				if(IS_BACKGROUND) {
					Intent start = new Intent(mContext, MainActivity.class);
					start.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					start.putExtra("SERVICE_RUN", "TRUE");
					mContext.startActivity(start);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mTimerTaskListener != null) {
								mTimerTaskListener.onTimerTaskResume();
							} else {
								start();
							}
						}
					}, 2000);
				}
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Also called from within the class with a null recorder and zero codes, so it must not
		// depend on its arguments.
		release();
		if(mTimerTaskListener != null) 
			mTimerTaskListener.onTimerTaskFinish();
	}

	private void prefSetting() {
		// 기본설정 파일읽기
		RECORD_CAMERA = Integer.parseInt(mPrefs.getString("cameras", "0"));
		RECORD_INTERVAL = Integer.parseInt(mPrefs.getString("interval", "10"));
		RECORD_DURATION = mPrefs.getInt("duration", 0);
		RECORD_QUALITY = Integer.parseInt(mPrefs.getString("quality", "0"));
		IS_BACKGROUND = mPrefs.getBoolean("background", true);
		IS_EXTERNAL_STORAGE = mPrefs.getBoolean("external", false);
		IS_FLASH_MODE = mPrefs.getBoolean("flash", false);
		IS_DELETE_AUTO = mPrefs.getBoolean("delete_auto", false);
	}
	
	/**
	 * Resets the countdown in "duration" to the "time" setting, undoing the decrements made by
	 * startScheduler.
	 */
	public void initDuration() {
		SharedPreferences.Editor pEdit = mPrefs.edit();
		pEdit.putInt("duration", Integer.parseInt(mPrefs.getString("time", "0")));
		pEdit.commit();
	}
	
	/**
	 * The checks run in order: already recording, storage not mounted, then too little free space
	 * after optional pruning. Each failure shows a toast, logs and returns false.
	 */
	public boolean getRecordingAvailable() {
		// 가능한 상태인지 체크
		if(mRecordingStatus) {
			Toast.makeText(mContext, R.string.popup_msg_already, Toast.LENGTH_LONG).show();
			Logs.e(mContext.getResources().getString(R.string.popup_msg_already));
			return false;
		} else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, R.string.toast_msg_usb, Toast.LENGTH_LONG).show();
			Logs.e(mContext.getResources().getString(R.string.toast_msg_usb));
			return false;
		}
		long av = FileStreamer.getAvailableExternalMemorySize(mPrefs);
		// 오래된 파일 삭제처리
		if (IS_DELETE_AUTO) {
			deleteAuto();
			av = FileStreamer.getAvailableExternalMemorySize(mPrefs);
		}

		if(av < getAvaliableMinimumStorageSize() * 1024L * 1024L) {	
			Toast.makeText(mContext, R.string.toast_msg_lack, Toast.LENGTH_LONG).show();
			Logs.e(mContext.getResources().getString(R.string.toast_msg_lack));
			return false;
		}
		return true;
	}
	
	/**
	 * Lists .mp4 files case-insensitively, oldest first, and deletes from the oldest until free
	 * space exceeds the minimum plus the largest possible clip. It returns true once that is
	 * reached, and false with one file or none, or if space is still short. The newest file is
	 * never deleted.
	 */
	public boolean deleteAuto() {
		// 영상저장 Path
		String path = FileStreamer.getExtPath(mPrefs) + "/";
		// 확장자 필터링
		File file = new File(path);
		File[] list = file.listFiles(new FilenameFilter() {
			@SuppressLint("DefaultLocale")
			@Override
			public boolean accept(File dir, String name) {
				String lowercaseExtension = ".mp4";
				String lowercaseFileName = name.toLowerCase();
				
				return lowercaseFileName.endsWith(lowercaseExtension);
			}
		});
		
		if (list != null && list.length > 1) {
			// 오래된 순서로 파일 나열
			RecorderFactory.makeAscending(list);
			// 최소가용용량 설정		
			long minimum = getAvaliableMinimumStorageSize() * 1024L * 1024L;
			// 파일사이즈 설정
			long maxFileSize = 2147483648L;
			if (CommonUtils.hasIceCreamSandwitch()) {
				maxFileSize = 4294967296L;
			}
			
			for (int i = 0 ; i < list.length - 1 ; i++) {
				// 파일 존재여부
				if (list[i].isFile()) {
					// 가용볌위 확인
					if(FileStreamer.getAvailableExternalMemorySize(mPrefs) > (minimum + maxFileSize)) {
						return true;
					} else {
						list[i].delete();
						MediaScanUtils.deleteVideoScan(mContext, new String[] {list[i].getAbsolutePath()});
					}
				}
			}
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	private int getDefaultVideoQuality(int id, int quality) {
		// Falls back to QUALITY_HIGH when the camera has no profile at the requested quality.
		if (CamcorderProfile.hasProfile(id, quality)) return quality;
		return CamcorderProfile.QUALITY_HIGH;
	}
	
	private long getAvaliableMinimumStorageSize() {
		return AVAILABLE_MINIMUM_STORAGE; //MB
	}
}
