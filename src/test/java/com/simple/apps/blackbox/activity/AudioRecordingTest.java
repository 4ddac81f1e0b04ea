/*
 * Checks that the audio recorders write the right files to the right place, with Robolectric's
 * AudioRecord shadow fed a counter as the microphone. The static counter next rises by one for
 * each 16-bit sample handed out, so any stretch of recorded data must be consecutive numbers.
 * assertWav checks the 44-byte WAV header and that sequence, then deletes the file. The PCM
 * recorders are driven by calling their position listener by hand, and the streaming recorder by
 * waiting until its temp file grows.
 */
package com.simple.apps.blackbox.activity;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.simple.apps.blackbox.media.utils.RecorderFactory;
import com.simple.apps.blackbox.utils.FileStreamer;
import com.solteto.audio.utils.VoiceStreaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio recording: RecorderFactory's AUDIO recorder and MainActivity's WAV, PCM and Audio
 * recorders, with the microphone giving consecutive 16-bit samples.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {

	/**
	 * Shared by both read methods and kept across recorders, so each recording continues the
	 * sequence. It wraps from 32767 to -32768 like any short, which the (short) cast in assertWav
	 * matches.
	 */
	private static short next;

	@Test
	public void audioRecorderRecordsIntoTheSaveFolder() {
		RecordingTest.device(false);
		RecorderFactory rec = RecorderFactory.getInstance(RecordingTest.app(), RecorderFactory.RecorderType.AUDIO);
		assertTrue(rec.start());
		// mMediaRecorder is read directly so the shadow's state, audio source and output path can
		// be checked.
		ShadowMediaRecorder mr = shadowOf(rec.mMediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mr.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, mr.getAudioSource());
		// The output file's folder must be the save folder that FileStreamer.getExtPath gives for
		// the default preferences.
		assertEquals(FileStreamer.getExtPath(RecordingTest.prefs()), new File(mr.getOutputPath()).getParent());

		rec.release();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mr.getState());
		assertFalse(rec.mRecordingStatus);
		// Release is expected to hand the output file to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mr.getOutputPath()));
	}

	@Test
	public void mainActivityRecordersLeaveAWavWithTheRecordedSamples() throws Exception {
		RecordingTest.device(false);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// Writes each sample low byte first, so the sample 0x0102 becomes the bytes 02 01.
				// An odd final byte is left unwritten, yet the full size is still returned.
				for (int i = 0; i + 1 < size; i += 2, next++) {
					b[offset + i] = (byte) next;
					b[offset + i + 1] = (byte) (next >> 8);
				}
				return size;
			}

			@Override
			public int readInShortArray(short[] b, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					b[offset + i] = next++;
				return size;
			}
		});
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Every recorder writes to this same path, so each assertWav reads the output of the
		// recorder just stopped and then deletes it.
		String wav = ReflectionHelpers.getField(activity, "mWAVFilePath");

		activity.startWAVRecorder();
		periods(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mWAVRecorder"), "mPCMRecorder"));
		activity.stopWAVRecorder();
		assertWav(wav);
		// The temporary .pcm file next to the WAV is expected to be gone after stopping.
		assertFalse(new File(wav + ".pcm").exists());

		activity.startPCMRecorder();
		periods(ReflectionHelpers.getField(activity, "mPCMRecorder"));
		activity.stopPCMRecorder();
		assertWav(wav);

		activity.startAudioRecorder();
		VoiceStreaming streaming = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mAudio"), "mVoiceStreaming");
		// Waits up to 100 × 50 ms, that is 5 s, for the streaming temp file to reach 1024 bytes,
		// so enough data exists for assertWav's check of more than 256 bytes.
		for (int i = 0; i < 100 && new File(streaming.getTempFile()).length() < 1024; i++)
			Thread.sleep(50);
		activity.stopAudioRecorder();
		assertWav(wav);
	}

	/** Three periodic notifications of the AudioRecord, each reading one period into the file. */
	private static void periods(Object pcmRecorder) {
		// updateListener is the listener the recorder registered. Calling it directly stands in
		// for the periodic callbacks a recording AudioRecord would raise.
		AudioRecord.OnRecordPositionUpdateListener l = ReflectionHelpers.getField(pcmRecorder, "updateListener");
		for (int i = 0; i < 3; i++)
			l.onPeriodicNotification(null);
	}

	private static void assertWav(String path) throws Exception {
		byte[] wav = Files.readAllBytes(new File(path).toPath());
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
		// Bytes 40 to 43 hold the data size in little-endian order. It must equal the file length
		// minus the 44-byte header; for example, a 1044-byte file holds 1000 data bytes.
		int data = ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(wav.length - 44, data);
		assertTrue(data > 256);
		ShortBuffer samples = ByteBuffer.wrap(wav, 44, data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// Each sample must be the previous one plus one, with the cast wrapping 32767 to -32768.
		for (int i = 1; i < samples.limit(); i++)
			assertEquals((short) (samples.get(i - 1) + 1), samples.get(i));
		new File(path).delete();
	}
}
