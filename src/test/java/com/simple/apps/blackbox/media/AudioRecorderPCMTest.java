/*
 * Runs the AudioRecorderPCM singleton through its states against a shadow microphone whose bytes
 * follow a ramp indexed by next. Every sample in the output can be predicted from how many were
 * read. period() fakes AudioRecord's period notification and runs the main looper, so each call
 * makes the recorder read and store exactly one period. Because getInstanse returns a shared
 * instance, each test sets its own output path before prepare.
 */
package com.simple.apps.blackbox.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.simple.apps.blackbox.media.utils.AudioRecorderPCM;
import com.simple.apps.blackbox.media.utils.AudioRecorderPCM.State;
import com.solteto.audio.utils.PCM2WAV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;

/** AudioRecorderPCM over a microphone that gives sample k = k * 13 - 20000, 8000 Hz mono. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderPCMTest {
	/**
	 * The index of the next sample the microphone hands out. It counts across all reads in one
	 * test, start()'s dropped read included.
	 */
	private int next;
	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	private static short sample(int k) {
		return (short) (k * 13 - 20000);
	}

	@Before
	public void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// size is in bytes: each sample fills two bytes, little-endian, low byte first.
				// The full size is always returned, so no read comes up short.
				for (int i = 0; i < size; i += 2, next++) {
					buf[off + i] = (byte) sample(next);
					buf[off + i + 1] = (byte) (sample(next) >> 8);
				}
				return size;
			}
		});
	}

	/** The microphone's period notification: the recorder reads one period. */
	private static void period(AudioRecorderPCM rec) {
		AudioRecord record = ReflectionHelpers.getField(rec, "audioRecorder");
		// Event 3 is AudioRecord's new-position event, which carries the period notification.
		// postEventFromNative takes the AudioRecord wrapped in a WeakReference.
		ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<>(record)),
				ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		// The event is dispatched through a handler on the main looper. Idling it runs the
		// recorder's read before period() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsPeriodsToFileAndConvertsToWav() throws Exception {
		File pcm = new File(dir, "rec.pcm"), late = new File(dir, "late.pcm"), wav = new File(dir, "rec.wav");

		AudioRecorderPCM rec = AudioRecorderPCM.getInstanse();
		assertEquals(State.INITIALIZING, rec.getState());
		rec.setOutputFile(pcm.getPath());
		rec.prepare();
		assertEquals(State.READY, rec.getState());
		// A path set after prepare must not take effect: data still goes to rec.pcm, and late.pcm
		// never appears.
		rec.setOutputFile(late.getPath());
		rec.start();
		assertEquals(State.RECORDING, rec.getState());
		// start() reads one 1000-sample period and drops it; two periods follow
		period(rec);
		period(rec);
		// Samples 0..999 are read by start() and dropped, and the two periods add 1000..2999,
		// giving 2000 samples of 2 bytes = 4000. The largest amplitude is sample(2999) = 2999*13 -
		// 20000 = 18987. The next call returns 0, so reading the maximum resets it.
		assertEquals(4000, pcm.length());
		assertEquals(sample(2999), rec.getMaxAmplitude());
		assertEquals(0, rec.getMaxAmplitude());
		rec.release();
		assertEquals(State.STOPPED, rec.getState());

		// convert with true wraps the PCM in a 44-byte header and deletes the PCM. The RIFF size
		// at byte 4 is 4000 + 36 = 4036, and the data size at byte 40 is 4000.
		assertTrue(rec.convert(wav.getPath(), true));
		byte[] b = Files.readAllBytes(wav.toPath());
		assertEquals(44 + 4000, b.length);
		assertTrue(PCM2WAV.checkHeader(Arrays.copyOf(b, 44)));
		assertEquals(4036, (b[4] & 0xff) | (b[5] & 0xff) << 8);
		assertEquals(4000, (b[40] & 0xff) | (b[41] & 0xff) << 8);
		for (int k = 0; k < 2000; k++) assertEquals(sample(1000 + k), (short) ((b[44 + 2 * k] & 0xff) | (b[45 + 2 * k] << 8)));
		assertFalse(pcm.exists());
		assertFalse(late.exists());
	}

	@Test
	public void recordsAgainAfterReset() {
		File pcm = new File(dir, "again.pcm");
		AudioRecorderPCM rec = AudioRecorderPCM.getInstanse();
		rec.reset();
		rec.setOutputFile(pcm.getPath());
		rec.prepare();
		rec.start();
		period(rec);
		// One period after start gives 1000 samples, 2000 bytes, because start's own read is
		// dropped again after reset.
		assertEquals(2000, pcm.length());
	}

	@Test
	public void prepareWithoutPathIsError() {
		AudioRecorderPCM rec = AudioRecorderPCM.getInstanse();
		// prepare, called here with no setOutputFile in this test, ends in ERROR.
		rec.prepare();
		assertEquals(State.ERROR, rec.getState());
	}
}
