/*
 * Plays one video file, looping, on a SurfaceHolder through a single MediaPlayer, and keeps
 * optional position and volume seek bars in step with it. setVideoPath releases any current player
 * before storing the path, and play then builds or reuses the player, prepares it synchronously
 * and tells the listener. A Handler runs updateTimeTask every taskTime milliseconds once
 * updateSeekBar starts it. Each run moves the position bar, jumps from endTime back to startTime
 * and reports formatted times. pause, release and touch on the position bar cancel that poll, and
 * static helpers convert between milliseconds, bar progress and "hh:mm:ss" text.
 */
package com.simple.apps.blackbox.surface.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.widgets.VerticalSeekBar;
import com.simple.apps.blackbox.widgets.VideoSurfaceHolder;

public class SurfaceVideo extends SurfaceFactory
		implements OnPreparedListener, OnVideoSizeChangedListener {

	/**
	 * OnPrepare is called from play once prepare succeeds; OnUpdate is called from every poll and
	 * from each user seek on the position bar.
	 */
	public interface SurfaceVideoListener {
		void OnPrepare(MediaPlayer mediaPlayer);

		void OnUpdate(MediaPlayer mediaPlayer, long currentDuration, String curTime, String endTime);
	}

	// Tag
	public static final String TAG = "SurfaceVideoTag";
	/**
	 * release clears this, and setVideoPath calls release, so the listener must be set again after
	 * each new path.
	 */
	private SurfaceVideoListener mSurfaceVideoListener;
	public void setOnSurfaceVideoListener(SurfaceVideoListener listener) {
		this.mSurfaceVideoListener = listener;
	}

	/**
	 * startTime and endTime are in milliseconds; an endTime of 0 turns off the jump back to
	 * startTime.
	 */
	public int startTime;
	public int endTime;
	/**
	 * mEndTime is only refreshed by the poll, so a seek made before the first poll reports it as
	 * null.
	 */
	private String mCurTime;
	private String mEndTime;

	public SurfaceVideo(Context context) {
		this.mContext = context;
	}

	// Video path
	private String mVideoPath;
	public String getVideoPath(){
		return mVideoPath;
	}
	/**
	 * Releasing first drops the old player, the listener and the start and end times before the
	 * new path is kept.
	 */
	public void setVideoPath(String path) {
		release();
		mVideoPath = path;
	}

	// Context
	private Context mContext;

	// Video
	public MediaPlayer mVideoPlayer;
	/**
	 * Playback starts only when both this flag and mIsVideoSizeKnown are true, whichever of
	 * onPrepared or onVideoSizeChanged comes last.
	 */
	private boolean mIsVideoReadyToBePlayed;
	private boolean mIsVideoSizeKnown;
	private int mVideoWidth;
	private int mVideoHeight;

	// Seek bar
	private SeekBar mMediaSeekBar;
	private SeekBar mSoundSeekBar;

	// Sound
	private float mVideoVolume = 1;

	// Play
	private int SEEKBAR_PERCENTAGE = 1000;
	/**
	 * Poll interval in milliseconds for updateTimeTask.
	 */
	private int taskTime = 200;

	/**
	 * The poll is removed first so the seek bar and listener stop updating while paused.
	 */
	public void pause() {
		mHandler.removeCallbacks(updateTimeTask);
		if (mVideoPlayer != null) {
			mVideoPlayer.pause();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void play(SurfaceHolder mSurfaceHolder) {
		if(mVideoPath == null){
			return;
		}
		if (mVideoPlayer == null) {
			mVideoPlayer = new MediaPlayer();
		} else { // if video player already exists
			try {
				// An existing player is only resumed when its size is known and it is stopped; any
				// other state falls through to a full reset and reload from mVideoPath.
				if (mIsVideoSizeKnown && !mVideoPlayer.isPlaying()) {
					mVideoPlayer.start();
					return;
				}
			} catch (Exception e) {
				// mediaPlayer.isPlaying() may throw IllegalStateException if it
				// hasn't been initialized yet.
				e.printStackTrace();
			}
		}

		// reset puts the player back to idle, which setDataSource needs for a reused player.
		mVideoPlayer.reset();

		try {
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setDataSource(mVideoPath);
			mVideoPlayer.setVolume(mVideoVolume, mVideoVolume);

			// setVideoScalingMode exists only from API 16, hence the version check.
			if(CommonUtils.hasJellyBean()){
				mVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			}
			mVideoPlayer.setDisplay(new VideoSurfaceHolder(mSurfaceHolder));
			mVideoPlayer.setScreenOnWhilePlaying(false);
			mVideoPlayer.setLooping(true);
			// prepare blocks until the file is ready; if it or any earlier call throws, the
			// exception is printed and OnPrepare is not called.
			mVideoPlayer.prepare();
			mVideoPlayer.setOnPreparedListener(this);
			mVideoPlayer.setOnVideoSizeChangedListener(this);

			if (mSurfaceVideoListener != null) {
				mSurfaceVideoListener.OnPrepare(mVideoPlayer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		mHandler.removeCallbacks(updateTimeTask);

		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;

			mIsVideoReadyToBePlayed = false;
			mVideoWidth = 0;
			mVideoHeight = 0;
			mIsVideoSizeKnown = false;
		}
		// These are cleared even when no player exists.
		mSurfaceVideoListener = null;
		startTime = 0;
		endTime = 0;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onPrepared(MediaPlayer mediaplayer) {
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			if(CommonUtils.hasJellyBean()){
				// Landscape videos (width greater than height) switch to crop-to-fit before
				// starting.
				if (mVideoWidth > mVideoHeight) {
					mVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
				}
			}
			mVideoPlayer.start();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width,
			int height) {
		// A zero dimension is logged and ignored, leaving mIsVideoSizeKnown unchanged.
		if (width == 0 || height == 0) {
			Logs.e("VideoSize", "invalid video width(" + width
					+ ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			mVideoPlayer.start();
		}
	}

	// --------------------------------------------------------
	// Handler update view
	// --------------------------------------------------------

	private Handler mHandler = new Handler();
	// Set while the poll moves the seek bar, so that move is not taken for a seek.
	private boolean mPolling;
	/**
	 * The task reposts itself at the end of each run; any exception, such as a null player after
	 * release, skips the repost and ends the chain.
	 */
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			try {
				long totalDuration = mVideoPlayer.getDuration();
				long currentDuration = mVideoPlayer.getCurrentPosition();

				if (endTime > 0) {
					// The 500 ms lead catches the end point between 200 ms polls: with endTime
					// 10000, a position of 9600 gives 10000 <= 10100, so playback jumps to
					// startTime.
					if (endTime <= currentDuration + 500) {
						mVideoPlayer.seekTo(startTime);
					}
				}

				if (mMediaSeekBar != null) {
					int progress = getProgressPercentage(currentDuration,
							totalDuration, SEEKBAR_PERCENTAGE);
					// The flag lets the position listener tell this programmatic move from a drag
					// on a VerticalSeekBar.
					mPolling = true;
					mMediaSeekBar.setProgress(progress);
					mPolling = false;
				}

				if (mSurfaceVideoListener != null) {
					mCurTime = milliSecondsToTimer(currentDuration);
					mEndTime = milliSecondsToTimer(totalDuration);
					mSurfaceVideoListener.OnUpdate(mVideoPlayer, currentDuration, mCurTime, mEndTime);
				}

				mHandler.postDelayed(this, taskTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// --------------------------------------------------------
	// Get, set seek bar video
	// --------------------------------------------------------
	public SeekBar getMediaSeekBar() {
		return mMediaSeekBar;
	}

	public void setMediaSeekBar(SeekBar mediaSeekBar) {
		if (mediaSeekBar != null) {
			mMediaSeekBar = mediaSeekBar;
			mMediaSeekBar.setProgress(0);
			// A max of 1000 makes progress a per-mille of the duration.
			mMediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
			mMediaSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// After the seek, updateSeekBar restarts the poll that
							// onStartTrackingTouch stopped.
							mHandler.removeCallbacks(updateTimeTask);

							if (mVideoPlayer != null) {
								int totalDuration = mVideoPlayer.getDuration();
								int currentPosition = progressToTimer(
										seekBar.getProgress(), totalDuration,
										SEEKBAR_PERCENTAGE);
								mVideoPlayer.seekTo(currentPosition);

								updateSeekBar();
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// The poll is stopped during a drag so it does not move the thumb
							// under the user's finger.
							mHandler.removeCallbacks(updateTimeTask);
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// If progress from VerticalSeekBar can not get from
							// onStopTrackingTouch
							boolean isVerticalSeekBar = seekBar instanceof VerticalSeekBar;
							// VerticalSeekBar changes are treated as user input even when fromUser
							// is false, unless the poll made them.
							if (fromUser || isVerticalSeekBar && !mPolling) {
								if (mVideoPlayer != null) {
									int currentPosition = progressToTimer(
											progress,
											mVideoPlayer.getDuration(),
											SEEKBAR_PERCENTAGE);
									// Every progress change seeks at once, so dragging gives a
									// live preview rather than waiting for release.
									mVideoPlayer.seekTo(currentPosition);
									if (mSurfaceVideoListener != null) {
										long currentDuration = mVideoPlayer
												.getCurrentPosition();
										mCurTime = milliSecondsToTimer(currentDuration);
										mSurfaceVideoListener.OnUpdate(
												mVideoPlayer, currentDuration,
												mCurTime, mEndTime);
									}
								}
							}
						}

					});
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateSeekBar() {
		// Removing before posting keeps a single poll chain running; play does not start the poll,
		// so callers call this after it.
		mHandler.removeCallbacks(updateTimeTask);
		mHandler.postDelayed(updateTimeTask, 0);
	}

	/**
	 * Only stores the value; it takes effect the next time the poll reaches endTime.
	 */
	public void setStartTime(int startTime) {
		this.startTime = startTime;

		if (mVideoPlayer == null) {
			return;
		}
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
		// Restarting the poll applies the new end point on the next run.
		updateSeekBar();
	}

	// --------------------------------------------------------
	// Get, set seek bar sound
	// --------------------------------------------------------
	public SeekBar getSoundSeekBar() {
		return mSoundSeekBar;
	}

	public void setSoundSeekBar(SeekBar soundSeekBar) {
		if (soundSeekBar != null) {
			mSoundSeekBar = soundSeekBar;
			// The volume bar runs from 0 to 10 and starts full; progress times 0.1 gives a gain,
			// e.g. 7 gives 0.7.
			mSoundSeekBar.setProgress(10);
			mSoundSeekBar.setMax(10);
			mSoundSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (mVideoPlayer != null) {
								int percentVolum = seekBar.getProgress();
								float volum = percentVolum * 0.1f;
								mVideoPlayer.setVolume(volum, volum);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// If progress from VerticalSeekBar can not get from
							// onStopTrackingTouch
							boolean isVerticalSeekBar = seekBar instanceof VerticalSeekBar;
							// There is no mPolling check because the poll never moves this bar.
							if (fromUser || isVerticalSeekBar) {
								if (mVideoPlayer != null) {
									float volum = progress * 0.1f;
									mVideoPlayer.setVolume(volum, volum);
								}
							}
						}

					});
		}
	}

	/**
	 * The stored value is applied to every player that play sets up; the volume bar changes only
	 * the live player, not this field.
	 */
	public void setVolume(float volume) {
		mVideoVolume = volume;
		if (mVideoPlayer == null) {
			return;
		}
		mVideoPlayer.setVolume(mVideoVolume, mVideoVolume);
	}

	// --------------------------------------------------------
	// Util method
	// --------------------------------------------------------
	@SuppressLint("DefaultLocale")
	public static String milliSecondsToTimer(long milliseconds) {
		// Convert total duration into time
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		// For 3725000 ms, hours is 1, the remaining 125000 ms gives 2 minutes and 5 seconds,
		// formatted as "01:02:05".
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		// return timer string
		return String.format("%02d:%02d:%02d", hours, minutes,
				seconds);
	}

	/**
	 * Function to get Progress percentage
	 * */
	public static int getProgressPercentage(long currentDuration,
			long totalDuration, int percentage) {
		Double percent = 0.0;

		// Both values are cut to whole seconds first: 45500 of 90000 ms gives 45 / 90 * 1000 =
		// 500. A total under one second makes the divisor 0, giving 0 for NaN or Integer.MAX_VALUE
		// for Infinity.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percent = (((double) currentSeconds) / totalSeconds) * percentage;

		// return percentage
		return percent.intValue();
	}

	/**
	 * Function to change progress to timer
	 * returns current duration in milliseconds
	 * */
	public static int progressToTimer(int progress, int totalDuration,
			int percentage) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		// Works in whole seconds: progress 500 of 1000 with 90500 ms gives 90 s, then 45 s,
		// returned as 45000 ms.
		currentDuration = (int) ((((double)progress) / percentage) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Get bitmap from view (SurfaceView, GLSurfaceView)
	 * 
	 * @param view
	 *            - View to convert to bitmap data
	 */
	public static Bitmap viewToBitmap(View view) {
		// createBitmap throws if the view has a zero width or height, for example before layout.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// In case of SurfaceView/GLSurfaceView
		if (view instanceof SurfaceView) {
			((SurfaceView) view).setZOrderOnTop(true);
			((SurfaceView) view).draw(canvas);
			((SurfaceView) view).setZOrderOnTop(false);
		} else {
			view.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Get bitmap from media
	 * 
	 * @param path
	 *            - Path of media
	 * @param timeUs
	 *            - Time of media in microseconds to convert to bitmap data
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap mediaToBitmap(String path, int timeUs) {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(path);
			media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// getFrameAtTime takes microseconds and, with no option given, returns a sync frame
			// near that time, or null if none can be decoded.
			return media.getFrameAtTime(timeUs);
		} finally {
			// Runs whether or not the frame was fetched, so the retriever is released on both
			// success and exception.
			try {
				media.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
