/*
 * Records microphone audio through a VoiceStreaming instance and tracks elapsed recording time on
 * a separate TimerWorker thread. Each completed block arrives on the streaming thread, goes to the
 * AudioListener, and is stored with a sequence number under this object's lock. The timer thread
 * polls waitSync on every pass, then adds elapsed milliseconds to mTimer and reports whole
 * seconds. A non-RERECORD start, a successful save or clearRec resets the time.
 */
package com.solteto.audio.utils;

import android.content.Context;

import com.simple.apps.blackbox.utils.FileUtil;

import java.io.File;

public class Audio {
    /**
     * Callbacks run on worker threads: onReceiveData on the streaming thread for each block,
     * onChangeTime on the timer thread with whole seconds.
     */
    public interface AudioListener {
        void onReceiveData(byte[] buffer);
        void onChangeTime(long sec);
    }

    private int sampleRate = 8000; //audio sample rate
    private final VoiceStreaming mVoiceStreaming;
    private AudioListener mAudioListener = null;
    private Context mContext;
    /**
     * The latest block and its count, guarded by this object's lock; waitSync compares
     * audioSequence with audioProcessed so that each block is handed over at most once.
     */
    private byte[] audioData;
    private long audioSequence;
    private long audioProcessed;
    private long mDelay = 2;
    /**
     * Elapsed recording time in milliseconds. It carries over into a RERECORD start.
     */
    private long mTimer = 0;

    private TimerWorker mTimerWorker;
    private int inputBlockSize = 128;
    private int sampleDecimate = 1;

    public Audio(Context context, AudioListener listener) {
        mContext = context;
        mAudioListener = listener;
        mVoiceStreaming = new VoiceStreaming();
    }

    public void startRec() {
        startRec(VoiceStreaming.RecordType.NEWRECORD);
    }

    public void startRec(VoiceStreaming.RecordType type) {
        if (type != VoiceStreaming.RecordType.RERECORD) {
            mTimer = 0;
        }

        if (mTimerWorker != null) {
            mTimerWorker.stopRunning();
            mTimerWorker = null;
        }

        // A Thread cannot be restarted, so each start stops the old worker and creates a new one.
        mTimerWorker = new TimerWorker();
        mTimerWorker.startRunning();

        mVoiceStreaming.startStreaming(mContext,
                type,
                sampleRate,
                inputBlockSize*sampleDecimate,
                new VoiceStreaming.VoiceStreamingListener() {
                    @Override
                    public void onReadComplete(byte[] buffer) {
                        if (mAudioListener != null) mAudioListener.onReceiveData(buffer);
                        receiveStreamingData(buffer);
                    }
                });
    }

    private final void receiveStreamingData(final byte[] data) {
        synchronized (this) {
            audioData = data;
            audioSequence++;
        }
    }

    public void pauseRec() {
        stopRec(null);
    }

    public void stopRec(String file) {
        stopRec(file, false);
    }

    public void stopRec(String file, boolean convertWAV) {
        if (mTimerWorker != null) mTimerWorker.stopRunning();
        mVoiceStreaming.stopStreaming();
        // A null or empty path means pause: the temp file and elapsed time are kept for a later
        // RERECORD, as they are when the save fails. Streaming is stopped first so the temp file
        // is closed and complete before it is moved or converted.
        if (file != null && !"".equals(file)) {
            File destDir = new File(new File(file).getParent());
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            boolean saved;
            // With convertWAV the raw temp PCM gets a WAV header, and the temp file is deleted on
            // success; otherwise the temp file is moved as it is.
            if (convertWAV) {
                saved = PCM2WAV.convert(mVoiceStreaming.getTempFile(), file, true);
            }
            else {
                saved = FileUtil.moveFile(mVoiceStreaming.getTempFile(), file);
            }
            if (saved) mTimer = 0;
        }
    }

    /**
     * Unlike a pause, this deletes the temp file, so a later RERECORD starts from an empty file.
     */
    public void clearRec() {
        if (mTimerWorker != null) mTimerWorker.stopRunning();
        mVoiceStreaming.stopStreaming();
        mVoiceStreaming.clear();
        mTimer = 0;
    }

    public void setAmplitude(float amp) {
        mVoiceStreaming.setAmplitude(amp);
    }
    
    private class TimerWorker extends Thread {
        private volatile boolean running;

        private void startRunning() {
            running = true;
            start();
        }

        @Override
        public void run() {
            long updateStart = System.currentTimeMillis();
            int passTime = 0;
            while (running) {
                waitSync();

                try {
                    if (mDelay > 0) sleep(mDelay);
                    passTime += System.currentTimeMillis()-updateStart;
                    updateStart = System.currentTimeMillis();

                    // Milliseconds gather in passTime and move into mTimer in steps of at least
                    // 250; e.g. passes totalling 252 ms add 252, and mTimer 1750 reports 1. Time
                    // under 250 ms when the loop stops is not added.
                    if (passTime >= 250) {
                        mTimer+=passTime;
                        if (mAudioListener != null) mAudioListener.onChangeTime(mTimer/1000);
                        passTime = 0;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        private void stopRunning() {
            running = false;
        }

    }

    /**
     * If a block arrived since the last call, its sequence is marked processed and one thread
     * waiting on that array's monitor is notified. The notify happens outside this object's lock,
     * while holding the array's monitor, as notify requires.
     */
    private void waitSync() {
        byte[] lock = null;

        synchronized (this) {
            if (audioData != null && audioSequence > audioProcessed) {
                audioProcessed = audioSequence;
                lock = audioData;
            }
        }

        if (lock != null) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

}
