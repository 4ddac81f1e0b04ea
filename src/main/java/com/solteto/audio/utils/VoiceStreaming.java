/*
 * Captures 16-bit mono microphone audio on its own thread in fixed-size blocks. For each full
 * block it may play the block back, then converts it to bytes, applies the amplitude, hands it to
 * a listener and appends it to a temp PCM file. startStreaming builds the AudioRecord and either
 * the temp file or, for PREVIEW, an AudioTrack, then starts run. stopStreaming clears running,
 * joins the thread and releases the recorder and track. The capture thread fills two sample arrays
 * in turn and paces itself by waiting on the filled array for about one block's duration.
 */
package com.solteto.audio.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.simple.apps.blackbox.media.utils.WAVEffect;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public class VoiceStreaming implements Runnable {
    private volatile boolean running;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    /**
     * inputBuffer holds two blocks: inputBufferWhich picks the one being filled, and
     * inputBufferIndex gives the next free sample slot in it. After start only the capture thread
     * changes them.
     */
    private int inputBufferIndex;
    private int inputBufferWhich;
    private short inputBuffer[][];
    private Context mContext;

    private long delayTime;
    /**
     * Null in PREVIEW or when opening failed; blocks are then neither saved nor passed to the
     * listener.
     */
    private FileOutputStream fos;
    /**
     * Gain applied to each block; run resets it to 1.0 when it lies outside 0 to 10.
     */
    private float amplitude = 1.0f;
    private AudioTrack mAudioTrack;
    private int inputBlockSize;

    private VoiceStreamingListener mVoiceStreamingListener;

    public float setAmplitude(float amp) {
        this.amplitude = amp;
        return this.amplitude;
    }

    public void startStreaming(Context context, RecordType type, int sampleRate, int blockSize, VoiceStreamingListener listener) {
        mContext = context;

        // Restarting stops and joins the previous thread before its recorder is replaced, also
        // when that thread already ended on a read error.
        if (mThread != null) {
            stopStreaming();
        }

        synchronized (this) {
            int size = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            size *= 2;

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    size);

            if (type != RecordType.PREVIEW) {
                openTempFile(type);
            }
            else {
                // PREVIEW opens no file; blocks are played through a voice-call stream with the
                // speakerphone on. Without an AudioManager no track is made, and blocks are only
                // read.
                AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setRouting(AudioManager.MODE_NORMAL,
                            AudioManager.ROUTE_EARPIECE,
                            AudioManager.ROUTE_ALL);
                    audioManager.setSpeakerphoneOn(true);

                    int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
                    mAudioTrack.play();
                }
            }

            inputBlockSize = blockSize;
            // Milliseconds per block: 8000 Hz with 128-sample blocks gives 62.5 blocks a second,
            // so 1000 / 62.5 = 16 ms.
            delayTime = (long) (1000.0f / ((float) sampleRate / (float) inputBlockSize));
            inputBuffer = new short[2][inputBlockSize];
            inputBufferWhich = 0;
            inputBufferIndex = 0;

            mVoiceStreamingListener = listener;

            running = true;
            mThread = new Thread(this, "Voice Streaming");
            mThread.start();
        }
    }

    @Override
    public void run() {
        try {
            mAudioRecord.startRecording();

            while (true) {
                if (!running) break;

                long timeNow = System.currentTimeMillis();

                // read from RECORDING
                int size = inputBlockSize;
                int readed;
                // Each read asks only for the samples still missing from the current block, so a
                // short read is completed on the next pass, e.g. 100 of 128 and then 28.
                int avail = inputBlockSize - inputBufferIndex;
                if (size > avail) size = avail;

                short buf[] = inputBuffer[inputBufferWhich];
                int idx = inputBufferIndex;
                // The array's monitor is held through the read and the wait below, so a notify on
                // this array ends that wait early.
                synchronized (buf) {
                    if (!running) break;
                    readed = mAudioRecord.read(buf, idx, size);

                    // A negative result is an AudioRecord error code and ends streaming;
                    // stopStreaming still releases the recorder.
                    if (readed < 0) {
                        running = false;
                        break;
                    }

                    boolean complete = false;

                    idx += readed;
                    // A full block switches filling to the other array (0 to 1, then back to 0),
                    // and the full block is processed while its array is still locked.
                    if (idx >= inputBlockSize) {
                        inputBufferWhich = (inputBufferWhich + 1) % inputBuffer.length;
                        inputBufferIndex = 0;
                        complete = true;
                    } else {
                        inputBufferIndex = idx;
                    }

                    if (complete) {
                        if (mAudioTrack != null) {
                            if (amplitude < 0 || amplitude > 10) amplitude = 1.0f;
                            // The whole block, however many reads filled it.
                            mAudioTrack.write(WAVEffect.amplify(buf, 0, idx, amplitude), 0, idx);
                            mAudioTrack.flush();
                        }

                        if (fos != null) {
                            try {
                                int buffSize = idx * 2;
                                byte buff[] = new byte[buffSize];

                                int offset = 0;
                                for (int i = 0; i < idx; i++) {
                                    CommonUtils.Short2Byte(buf[i], buff, offset);
                                    offset += 2;
                                }

                                if (amplitude < 0 || amplitude > 10) amplitude = 1.0f;
                                buff = WAVEffect.amplify(buff, 0, buff.length, amplitude);

                                // The listener receives the amplified bytes on the capture thread,
                                // before they are written to the file.
                                if (mVoiceStreamingListener != null) mVoiceStreamingListener.onReadComplete(buff);

                                fos.write(buff);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The wait is one block's duration minus the time spent on this block, and
                        // never less than 5 ms: at 16 ms, 3 ms spent waits 13, and 14 ms spent
                        // waits 5.
                        timeNow = System.currentTimeMillis()-timeNow;
                        long sleep = delayTime - timeNow;
                        if (sleep < 5) sleep = 5;
                        try {
                            buf.wait(sleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including a read error. The recorder is only stopped here;
            // stopStreaming releases it.
            closeTempFile();

            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }

            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
            }
            mAudioTrack = null;
        }
    }

    /**
     * Joining before the release lets the capture thread's finally complete first, so the loop
     * never reads from a released recorder. Without a thread, nothing happens.
     */
    public void stopStreaming() {
        if (mThread != null) {
            synchronized (this) {
                running = false;
            }
            try {
                if (mThread != null) mThread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
            synchronized (this) {
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
                if (mAudioTrack!= null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
                mAudioTrack = null;
            }

            closeTempFile();

        }
    }

    public void clear() {
        if (mThread != null) stopStreaming();
        FileUtil.deleteFile(getTempFile());
    }

    public enum RecordType {
        PREVIEW, RERECORD, NEWRECORD
    }

    /**
     * Builds the temp file path under the app's external files directory, using the context stored
     * by the last startStreaming.
     */
    public String getTempFile() {

        String appExtRoot = mContext.getExternalFilesDir(null) + "/Temp/";
        return appExtRoot + "mic.pcm";
    }

    public void openTempFile(RecordType type) {
        String pcmpath  = getTempFile();

        File pcmfile = new File(pcmpath);
        File pcmdir  = pcmfile.getParentFile();
        if (!pcmdir.exists()) pcmdir.mkdirs();

        // RERECORD appends to the existing temp file; other types delete it and start empty. If
        // the stream cannot be opened, fos stays null and capture goes on without saving.
        if (type != RecordType.RERECORD) FileUtil.deleteFile(pcmpath);

        try {
            fos = new FileOutputStream(pcmpath, type==RecordType.RERECORD);
        } catch (Exception e) {
            e.printStackTrace();
            fos = null;
        }
    }

    /**
     * Always leaves fos null, so a second call, such as stopStreaming's after run's finally, does
     * nothing.
     */
    public void closeTempFile() {
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                fos = null;
            }
        }
        fos = null;
    }

    public static abstract class VoiceStreamingListener {
        public abstract void onReadComplete(byte buffer[]);
    }
}
