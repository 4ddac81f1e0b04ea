/*
 * Writes a 2-second mono 16-bit PCM sawtooth, wraps it with PCM2WAV, and checks each WAVEffect
 * output for file length, header sizes and a few samples traced through the effect. Plain JUnit
 * with a TemporaryFolder: no Robolectric runner is involved. The effects return the output path
 * they wrote, or null on bad input.
 */
package com.simple.apps.blackbox.media;

import static org.junit.Assert.*;

import com.simple.apps.blackbox.media.utils.WAVEffect;
import com.solteto.audio.utils.PCM2WAV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** WAVEffect on WAV files that PCM2WAV writes. */
public class WAVEffectTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static short sample(int k) {
		// A sawtooth with period 100, from -20000 up to 19600 in steps of 400. Doubling it
		// overflows a short at both ends, which exercises clamping.
		return (short) ((k % 100) * 400 - 20000);
	}

	/**
	 * Reads a signed little-endian 16-bit sample. The high byte keeps its sign and the low byte is
	 * masked to 0..255.
	 */
	private static short at(byte[] b, int off) {
		return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
	}

	private static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	/** The output is a WAV of dataLen data bytes whose header says so; returns its bytes. */
	private static byte[] wav(String path, int dataLen) throws Exception {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		assertEquals(44 + dataLen, b.length);
		assertTrue(PCM2WAV.checkHeader(Arrays.copyOf(b, 44)));
		// The RIFF chunk size at byte 4 is the data length plus the 36 header bytes after it. The
		// data chunk size sits at byte 40.
		assertEquals(dataLen + 36, le32(b, 4));
		assertEquals(dataLen, le32(b, 40));
		return b;
	}

	/** 16002 samples: 2 s at 16000 bytes a second, and an odd 80%/125% byte count. */
	private String input() throws Exception {
		// 16002 samples * 2 = 32004 bytes, which getPlayTime reports as 2 whole seconds. 80% of
		// 32004 is 25603.2 and 125% is 40005, and the effects write 25602 and 40004, whole
		// samples.
		byte[] pcm = new byte[32004];
		for (int k = 0; k < 16002; k++) {
			pcm[2 * k] = (byte) sample(k);
			pcm[2 * k + 1] = (byte) (sample(k) >> 8);
		}
		Files.write(new File(path("in.pcm")).toPath(), pcm);
		String in = path("in.wav");
		PCM2WAV.convert(path("in.pcm"), in, true);
		return in;
	}

	@Test
	public void effectsWriteWavsOfTheComputedLength() throws Exception {
		String in = input();
		assertEquals(2, WAVEffect.getPlayTime(in));

		String chorus = WAVEffect.chorus(in, path("chorus.wav"), false);
		assertEquals(path("chorus.wav"), chorus);
		// Chorus appends 12000 bytes beyond the input and echo 4000.
		wav(chorus, 32004 + 12000);
		wav(WAVEffect.echo(in, path("echo.wav"), false), 32004 + 4000);
		// In the fast output, sample 3 (byte 6) is input sample 4. In the slow output, sample 2
		// (byte 4) is input sample 1.
		byte[] fast = wav(WAVEffect.fast(in, path("fast.wav"), false), 25602);
		assertEquals(sample(4), at(fast, 44 + 6));
		byte[] slow = wav(WAVEffect.slow(in, path("slow.wav"), false), 40004);
		assertEquals(sample(1), at(slow, 44 + 4));
		// Reversal keeps the length and swaps the ends: the first output sample is input sample
		// 16001, and the last is sample 0.
		byte[] rev = wav(WAVEffect.reversed(in, path("rev.wav"), false), 32004);
		assertEquals(sample(16001), at(rev, 44));
		assertEquals(sample(0), at(rev, 44 + 32002));

		// echo.wav already exists, so the effect writes to another path instead of overwriting,
		// and returns that path.
		String again = WAVEffect.echo(in, path("echo.wav"), false);
		assertNotEquals(path("echo.wav"), again);
		wav(again, 32004 + 4000);

		// Doubling clamps: sample(0) = -20000 becomes -32768, sample(40) = -4000 becomes -8000,
		// and sample(99) = 19600 becomes 32767. The true flag deletes the input WAV.
		byte[] amp = wav(WAVEffect.amplify(in, path("amp.wav"), 2f, true), 32004);
		assertEquals(-32768, at(amp, 44));
		assertEquals(sample(40) * 2, at(amp, 44 + 80));
		assertEquals(32767, at(amp, 44 + 2 * 99));
		assertFalse(new File(in).exists());

		// An empty input path or a null output path yields null instead of a file.
		assertNull(WAVEffect.chorus("", path("x.wav"), false));
		assertNull(WAVEffect.slow(path("amp.wav"), null, false));
	}

	@Test
	public void chorusTailIsTheDelayedCopy() throws Exception {
		byte[] chorus = wav(WAVEffect.chorus(input(), path("chorus.wav"), false), 32004 + 12000);
		// past the input's end: 75 % of the sample 12000 bytes earlier
		assertEquals((short) (sample(10002) * 0.75f), at(chorus, 44 + 32004));
	}

	@Test
	public void amplifyArraysClampAndPassThrough() {
		byte[] bytes = {0x10, 0x00, 0x00, (byte) 0xC0};
		// The byte form reads little-endian pairs. 0x0010 = 16 doubles to 32, and 0xC000 = -16384
		// doubles to -32768. A factor of 1 returns the same array, and a factor of 11 leaves the
		// values as they are.
		assertArrayEquals(new byte[] {0x20, 0x00, 0x00, (byte) 0x80}, WAVEffect.amplify(bytes, 0, 4, 2f));
		assertSame(bytes, WAVEffect.amplify(bytes, 0, 4, 1f));
		assertArrayEquals(bytes, WAVEffect.amplify(bytes, 0, 4, 11f));

		short[] shorts = {100, 20000, -300};
		// The short form returns only the slice given by offset and count. 20000*2 clamps to
		// 32767, and -300*0.5 = -150 comes from offset 2.
		assertArrayEquals(new short[] {200, 32767}, WAVEffect.amplify(shorts, 0, 2, 2f));
		assertArrayEquals(new short[] {-150}, WAVEffect.amplify(shorts, 2, 1, 0.5f));
		assertSame(shorts, WAVEffect.amplify(shorts, 0, 3, 1f));
	}
}
