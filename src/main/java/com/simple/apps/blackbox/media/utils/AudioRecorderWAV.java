package com.simple.apps.blackbox.media.utils;

import android.media.MediaRecorder;

import com.simple.apps.blackbox.utils.Logs;

/**
 * Records the microphone into a file at the output path, in the recorder's usual order
 * (setOutputFile, prepare, start, release). Uncompressed, the default, it records through
 * AudioRecorderPCM into a PCM file beside the output and release() converts that into the WAV and
 * deletes it, so the WAV is complete once release() returns. Compressed, it records AMR through
 * MediaRecorder straight into the output path.
 */
public class AudioRecorderWAV {

	private AudioRecorderPCM mPCMRecorder;
	private MediaRecorder mMediaRecorder;
	private String mFilePath;

	/**
	 * @param recordingCompressed true records AMR with MediaRecorder, false records a WAV
	 */
	public static AudioRecorderWAV getInstanse(boolean recordingCompressed) {
		AudioRecorderWAV recorder = new AudioRecorderWAV();
		if (recordingCompressed) {
			recorder.mMediaRecorder = new MediaRecorder();
		} else {
			recorder.mPCMRecorder = AudioRecorderPCM.getInstanse();
		}
		return recorder;
	}

	public void setOutputFile(String path) {
		mFilePath = path;
		if (mPCMRecorder != null)
			mPCMRecorder.setOutputFile(path + ".pcm");
	}

	public void prepare() {
		if (mPCMRecorder != null) {
			mPCMRecorder.prepare();
			return;
		}
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(mFilePath);
			mMediaRecorder.prepare();
		} catch (Exception e) {
			Logs.e("prepare failed: " + e.getMessage());
		}
	}

	public void start() {
		if (mPCMRecorder != null) {
			mPCMRecorder.start();
			return;
		}
		try {
			mMediaRecorder.start();
		} catch (IllegalStateException e) {
			Logs.e("start failed: " + e.getMessage());
		}
	}

	/**
	 * Stops the recording; an uncompressed one is then converted to the WAV at the output path.
	 */
	public void release() {
		if (mPCMRecorder != null) {
			boolean recorded = mPCMRecorder.getState() == AudioRecorderPCM.State.RECORDING;
			mPCMRecorder.release();
			if (recorded)
				mPCMRecorder.convert(mFilePath, true);
			return;
		}
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Logs.e("stop failed: " + e.getMessage());
		}
		mMediaRecorder.release();
	}
}
