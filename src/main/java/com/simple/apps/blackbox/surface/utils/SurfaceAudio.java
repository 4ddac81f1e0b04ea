/*
 * Plays one file path on a loop through a lazily created MediaPlayer and keeps a seek bar, a
 * volume bar and a listener in step with it. A Handler poll runs every 200 ms once updateSeekBar
 * starts it, and loops playback back to startTime near endTime. setAudioPath calls release, which
 * also clears the listener, so a listener must be set after the path. Media seek progress runs
 * 0..1000 and maps to milliseconds; volume progress runs 0..10 and maps to a 0.0..1.0 gain.
 */
package com.simple.apps.blackbox.surface.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;

import com.simple.apps.blackbox.widgets.VerticalSeekBar;

import java.util.Locale;

public class SurfaceAudio extends SurfaceFactory {
    public static final String TAG = "SurfaceAudioTag";
    public MediaPlayer mAudioPlayer;
    /**
     * Loop bounds in milliseconds; an endTime of 0 turns the poll's loop-back off, and release
     * resets both to 0.
     */
    public int startTime, endTime;
    /**
     * Gain applied to every player that play creates; defaults to full volume.
     */
    private float mAudioVolume = 1f;

    private String mAudioPath;
    private String mCurTime, mEndTime;
    private Context mContext;
    private SeekBar mMediaSeekBar, mSoundSeekBar;
    private SurfaceAudioListener mSurfaceAudioListener;

    public void setOnSurfaceAudioListener(SurfaceAudioListener listener) {
        this.mSurfaceAudioListener = listener;
    }

    public interface SurfaceAudioListener {
        void OnPrepare(MediaPlayer mPlayer);

        void OnUpdate(MediaPlayer mPlayer, long currentDuration, String mCurrent, String mEnd);
    }

    public SurfaceAudio(Context mContext) {
        this.mContext = mContext;
    }

    public float getVolume() {
        return mAudioVolume;
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    public void setAudioPath(String mAudioPath) {
        // Drops the old player, the poll and the listener before the new path is used.
        release();
        this.mAudioPath = mAudioPath;
    }

    public void pause() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    public void play() {
        if (mAudioPath == null) return;
        if (mAudioPlayer != null) {
            try {
                // An existing player is resumed, not rebuilt, so the path it was prepared with
                // stays in use until setAudioPath releases it.
                if (!mAudioPlayer.isPlaying()) {
                    mAudioPlayer.start();
                }
                return;
            } catch (Exception e) {
                // If resuming throws, reset returns the player to its idle state so the setup
                // below can set a data source on it again.
                mAudioPlayer.reset();
            }
        } else {
            mAudioPlayer = new MediaPlayer();
        }

        try {
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mAudioPlayer.setDataSource(mAudioPath);
            mAudioPlayer.setVolume(mAudioVolume, mAudioVolume);
            mAudioPlayer.setLooping(true);

            // Synchronous prepare blocks the calling thread until the file is ready, and OnPrepare
            // fires only after playback has started.
            mAudioPlayer.prepare();
            mAudioPlayer.start();

            mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

            if (mSurfaceAudioListener != null) {
                mSurfaceAudioListener.OnPrepare(mAudioPlayer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // The poll is stopped first so no queued run reaches the player after it is released.
        mHandler.removeCallbacks(updateTimeTask);

        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        mSurfaceAudioListener = null;
        startTime = 0;
        endTime = 0;
    }

    public SeekBar getMediaSeekBar() {
        return mMediaSeekBar;
    }

    public void setMediaSeekBar(SeekBar mSeekBar) {
        if (mSeekBar != null) {
            mMediaSeekBar = mSeekBar;
            mMediaSeekBar.setProgress(0);
            // With max 1000 each progress step is a tenth of a percent of the duration.
            mMediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
            mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the poll while dragging so its own setProgress calls do not fight the
                    // finger.
                    mHandler.removeCallbacks(updateTimeTask);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A VerticalSeekBar seeks whatever fromUser says, unless the poll moved it.
                    if (fromUser || seekBar instanceof VerticalSeekBar && !mPolling) {
                        if (mAudioPlayer != null) {
                            int currentPosition = progressToTimer(progress, mAudioPlayer.getDuration(), SEEKBAR_PERCENTAGE);
                            mAudioPlayer.seekTo(currentPosition);

                            // mEndTime is whatever the last poll stored, since this path formats
                            // only the current time.
                            if (mSurfaceAudioListener != null) {
                                long currentDuration = mAudioPlayer.getCurrentPosition();
                                mCurTime = milliSecondsToTimer(currentDuration);
                                mSurfaceAudioListener.OnUpdate(mAudioPlayer, currentDuration, mCurTime, mEndTime);
                            }
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks again to the final drag position, then updateSeekBar restarts the poll
                    // stopped at touch start.
                    mHandler.removeCallbacks(updateTimeTask);

                    if (mAudioPlayer != null) {
                        int totalDuration = mAudioPlayer.getDuration();
                        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration, SEEKBAR_PERCENTAGE);
                        mAudioPlayer.seekTo(currentPosition);
                        updateSeekBar();
                    }
                }
            });
        }
    }

    private int SEEKBAR_PERCENTAGE = 1000;
    /**
     * Poll period in milliseconds.
     */
    private int taskTime = 200;
    private Handler mHandler = new Handler();
    // Set while the poll moves the seek bar, so that move is not taken for a seek.
    private boolean mPolling;
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            try {
                long totalDuration = mAudioPlayer.getDuration();
                long currentDuration = mAudioPlayer.getCurrentPosition();
                // Loops back once playback is within 500 ms of endTime; with startTime 2000 and
                // endTime 10000, a position of 9600 gives 10000 <= 10100, so it seeks to 2000.
                if (endTime > 0 && endTime <= currentDuration + 500) {
                    mAudioPlayer.seekTo(startTime);
                }

                if (mMediaSeekBar != null) {
                    int progress = getProgressPercentage(currentDuration, totalDuration, SEEKBAR_PERCENTAGE);
                    mPolling = true;
                    mMediaSeekBar.setProgress(progress);
                    mPolling = false;
                }

                if (mSurfaceAudioListener != null) {
                    mCurTime = milliSecondsToTimer(currentDuration);
                    mEndTime = milliSecondsToTimer(totalDuration);
                    mSurfaceAudioListener.OnUpdate(mAudioPlayer, currentDuration, mCurTime, mEndTime);
                }

                // Reschedules itself; any exception above skips this line, so the poll stops until
                // updateSeekBar is called again.
                mHandler.postDelayed(this, taskTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void updateSeekBar() {
        // Removing before posting keeps exactly one poll chain running however often this is
        // called.
        mHandler.removeCallbacks(updateTimeTask);
        mHandler.postDelayed(updateTimeTask, 0);
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
        if (mAudioPlayer == null) return;

        // Without a player the value is only stored for the poll's loop-back.
        mAudioPlayer.seekTo(startTime);
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
        // Setting an end time also starts the poll, since the loop-back check lives there.
        updateSeekBar();
    }

    public SeekBar getSoundSeekBar() {
        return mSoundSeekBar;
    }

    public void setSoundSeekBar(SeekBar mSeekBar) {
        if (mSeekBar != null) {
            mSoundSeekBar = mSeekBar;
            // Progress 10 is set before the max becomes 10, which fits because it is within the
            // SeekBar's default range; 10 × 0.1 gives full gain.
            mSoundSeekBar.setProgress(10);
            mSoundSeekBar.setMax(10);
            mSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser || seekBar instanceof VerticalSeekBar) {
                        if (mAudioPlayer != null) {
                            // Changes only the live player and not mAudioVolume, so a player
                            // created later by play starts at mAudioVolume; progress 3 gives a
                            // gain of 0.3.
                            mAudioPlayer.setVolume(progress * 0.1f, progress * 0.1f);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAudioPlayer != null) {
                        mAudioPlayer.setVolume(seekBar.getProgress() * 0.1f, seekBar.getProgress() * 0.1f);
                    }
                }
            });
        }
    }

    public void setVolume(float mVolume) {
        // Kept so a player created later by play starts at this gain.
        this.mAudioVolume = mVolume;
        if (mAudioPlayer == null) return;

        mAudioPlayer.setVolume(mVolume, mVolume);
    }

    @SuppressLint("DefaultLocale")
    public static String milliSecondsToTimer(long milliseconds) {
        // For 3,725,000 ms this gives 1 hour, 2 minutes and 5 seconds, formatted as 01:02:05;
        // hours past 99 print more than two digits.
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static int getProgressPercentage(long currentDuration, long totalDuration, int MAX) {
        Double percentage = 0.0;
        // Both values are cut to whole seconds before dividing, so 45,900 of 180,000 ms gives 45 /
        // 180 × 1000 = 250.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // A total under one second divides by zero in double; 0/0 gives NaN, which intValue turns
        // into 0.
        percentage = (((double) currentSeconds) / totalSeconds) * MAX;

        return percentage.intValue();
    }

    public static int progressToTimer(int progress, int totalDuration, int MAX) {
        int currentDuration = 0;
        // Works in whole seconds, so the result is always a multiple of 1000; progress 250 of a
        // 180,500 ms track gives 180 s × 0.25 = 45 s, returned as 45000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) (((double) progress) / MAX * totalDuration);
        return currentDuration * 1000;
    }
}
