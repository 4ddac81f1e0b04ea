/*
 * Starts one AMR-NB microphone recording per start() and stops it in release(). State lives in the
 * inherited fields mMediaRecorder, mMediaFile and mRecordingStatus. A start while already
 * recording returns false, and a failed setup resets those fields and also returns false.
 * release() can be called at any time: it stops and frees a running recorder, and it hands the
 * file to MediaScanUtils only when a start succeeded.
 */
package com.simple.apps.blackbox.media.utils;

import android.content.Context;
import android.media.MediaRecorder;

import com.simple.apps.blackbox.utils.FileStreamer;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.utils.MediaScanUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone with MediaRecorder into a timestamped AMR file in the save folder. The
 * file goes to the media scanner once release() stops it.
 */
public class AudioRecorder extends RecorderFactory {
	private Context mContext;

	public AudioRecorder(Context context) {
		// The same preferences file the activities use; it is passed to FileStreamer.getExtPath to
		// find the save folder.
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		mContext = context;
	}

	@Override
	public boolean start() {
		if (mRecordingStatus)
			return false;

		// 파일 경로
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		// The pattern runs from year down to second, so the file names sort by recording time.
		mMediaFile = new File(FileStreamer.getExtPath(mPrefs) + "/" + timeStamp + ".amr");

		mMediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, output format, encoder, output file, then
			// prepare and start.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(mMediaFile.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			Logs.e("AudioRecorder start failed: " + e.getMessage());
			// A failure at any step frees the recorder and clears the file, so release() then has
			// nothing to stop or scan.
			mMediaRecorder.release();
			mMediaRecorder = null;
			mMediaFile = null;
			return false;
		}
		mRecordingStatus = true;
		return true;
	}

	@Override
	public void release() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// stop right after start throws when nothing was recorded
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		// mRecordingStatus is true only after a successful start(), so a failed or missing start
		// sends nothing to the scanner.
		if (mRecordingStatus && mMediaFile != null)
			new MediaScanUtils(mContext, mMediaFile.getAbsolutePath(), "audio/amr");
		mRecordingStatus = false;
	}
}
