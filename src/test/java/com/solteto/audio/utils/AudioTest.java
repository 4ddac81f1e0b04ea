/*
 * Feeds a queue of known samples to the shadow AudioRecord and runs Audio on VoiceStreaming. The
 * test thread waits on a CountDownLatch that onReceiveData counts down once per block delivered,
 * or polls the played list while recording goes on elsewhere. PlayedTrack captures what preview
 * playback writes to AudioTrack. The last test checks PCM2WAV's convert and checkHeader on small,
 * empty, missing and blocked files.
 */
package com.solteto.audio.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio over VoiceStreaming with a microphone fed known samples, and PCM2WAV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.PlayedTrack.class)
public class AudioTest {

	/** Keeps the samples written to an AudioTrack (the stock shadow drops short writes). */
	@Implements(AudioTrack.class)
	public static class PlayedTrack extends ShadowAudioTrack {
		/**
		 * The list is static and synchronized because the playback side adds to it while the test
		 * thread reads its size and contents.
		 */
		static final List<Short> played = Collections.synchronizedList(new ArrayList<Short>());

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			for (int i = 0; i < size; i++) played.add(data[off + i]);
			return size;
		}
	}

	/**
	 * The test adds samples while the recording side polls them, so the queue has to be a
	 * concurrent one.
	 */
	private final ConcurrentLinkedQueue<Short> mic = new ConcurrentLinkedQueue<>();
	private Context ctx;
	private File temp;
	private CountDownLatch blocks;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The tests expect Audio's working PCM file at Temp/mic.pcm under the external files
		// folder, and assert on its existence and size.
		temp = new File(ctx.getExternalFilesDir(null), "Temp/mic.pcm");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				int n = 0;
				Short s;
				// at most 100 samples a read, so two reads fill a 128-sample block
				while (n < Math.min(size, 100) && (s = mic.poll()) != null) buf[off + n++] = s;
				// When the queue is empty the read returns 0 after a 1 ms sleep, so the recording
				// loop does not spin at full speed.
				if (n == 0) try { Thread.sleep(1); } catch (InterruptedException e) { }
				return n;
			}
		});
	}

	private static short sample(int k) {
		return (short) (k * 97 - 20000);
	}

	/** Queues 128-sample blocks from..to-1 and expects that many blocks back. */
	private void feed(int from, int to) {
		// For example, feed(2, 3) queues samples 256..383 and expects one block.
		blocks = new CountDownLatch(to - from);
		for (int k = from * 128; k < to * 128; k++) mic.add(sample(k));
	}

	private Audio newAudio() {
		return new Audio(ctx, new Audio.AudioListener() {
			public void onReceiveData(byte[] buffer) { blocks.countDown(); }
			public void onChangeTime(long sec) { }
		});
	}

	@Test
	public void recordPauseAppendAndClear() throws Exception {
		Audio audio = newAudio();
		File wav = new File(ctx.getCacheDir(), "rec/voice.wav");
		feed(0, 2);
		audio.startRec();
		assertTrue(blocks.await(5, TimeUnit.SECONDS));
		// Two blocks of 128 samples make 512 bytes in the working file. A null WAV path writes no
		// WAV and keeps the file.
		audio.stopRec(null, true);
		assertEquals(512, temp.length());
		assertFalse(wav.exists());

		feed(2, 3);
		// RERECORD appends the third block to the kept file. The WAV then holds 384 samples, 768
		// bytes, in order from sample 0, and the working file is removed.
		audio.startRec(VoiceStreaming.RecordType.RERECORD);
		assertTrue(blocks.await(5, TimeUnit.SECONDS));
		audio.stopRec(wav.getPath(), true);
		byte[] b = Files.readAllBytes(wav.toPath());
		assertEquals(44 + 768, b.length);
		assertTrue(PCM2WAV.checkHeader(Arrays.copyOf(b, 44)));
		assertEquals(768 + 36, le32(b, 4));
		assertEquals(768, le32(b, 40));
		for (int k = 0; k < 384; k++) assertEquals(sample(k), (short) ((b[44 + 2 * k] & 0xff) | (b[45 + 2 * k] << 8)));
		assertFalse(temp.exists());

		feed(3, 4);
		audio.startRec();
		assertTrue(blocks.await(5, TimeUnit.SECONDS));
		assertTrue(temp.exists());
		// clearRec deletes a working file that a fresh recording created.
		audio.clearRec();
		assertFalse(temp.exists());
	}

	@Test
	public void previewPlaysBackWithoutWriting() throws Exception {
		PlayedTrack.played.clear();
		temp.delete();
		Audio audio = newAudio();
		feed(0, 2);
		audio.startRec(VoiceStreaming.RecordType.PREVIEW);
		// Polls for up to 5 s until both blocks, 256 samples, have reached the track.
		for (int i = 0; i < 500 && PlayedTrack.played.size() < 256; i++) Thread.sleep(10);
		audio.stopRec(null);
		assertEquals(256, PlayedTrack.played.size());
		for (int k = 0; k < 256; k++) assertEquals(sample(k), (short) PlayedTrack.played.get(k));
		// In preview, onReceiveData is never called, so the latch still counts 2, and no working
		// file is written.
		assertEquals(2, blocks.getCount());
		assertFalse(temp.exists());
	}

	@Test
	public void convertWritesOnlyFromRealSource() throws Exception {
		File pcm = new File(ctx.getCacheDir(), "a.pcm");
		File wav = new File(ctx.getCacheDir(), "a.wav");
		Files.write(pcm.toPath(), new byte[] {1, 2, 3, 4});
		// With false the source is kept. 4 data bytes give a 48-byte file with 40 at byte 4 and 4
		// at byte 40.
		assertTrue(PCM2WAV.convert(pcm.getPath(), wav.getPath(), false));
		byte[] b = Files.readAllBytes(wav.toPath());
		assertEquals(48, b.length);
		assertEquals(40, le32(b, 4));
		assertEquals(4, le32(b, 40));
		assertTrue(pcm.exists());

		byte[] head = Arrays.copyOf(b, 44);
		assertTrue(PCM2WAV.checkHeader(head));
		assertFalse(PCM2WAV.checkHeader(Arrays.copyOf(b, 43)));
		// Byte 24 is where a 44-byte WAV header keeps its sample rate.
		head[24] = 0x44; // 44100 Hz is not what the header declares
		assertFalse(PCM2WAV.checkHeader(head));

		File empty = new File(ctx.getCacheDir(), "empty.pcm");
		empty.createNewFile();
		File out = new File(ctx.getCacheDir(), "none.wav");
		// An empty source converts to false, and a missing one writes no output. Even with the
		// delete flag true, the empty source stays.
		assertFalse(PCM2WAV.convert(empty.getPath(), out.getPath(), true));
		PCM2WAV.convert(new File(ctx.getCacheDir(), "missing.pcm").getPath(), out.getPath(), true);
		assertFalse(out.exists());
		assertTrue(empty.exists());

		// a folder with files stands where the WAV goes: it can't be written, the source stays
		File taken = new File(ctx.getCacheDir(), "taken.wav");
		new File(taken, "x").mkdirs();
		// Conversion reports false when the output path cannot be written, and the source is kept.
		assertFalse(PCM2WAV.convert(pcm.getPath(), taken.getPath(), true));
		assertTrue(pcm.exists());
	}

	static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
