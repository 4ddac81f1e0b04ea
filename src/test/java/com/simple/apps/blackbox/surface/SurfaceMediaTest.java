/*
 * Registers fake media with ShadowMediaPlayer, a duration and no preparation delay, then drives
 * SurfaceAudio and SurfaceVideo by advancing the main looper's clock. It reads back seek-bar
 * progress on a 0..1000 scale, the listener's time strings and the player position. The listener
 * writes the player into prepared and the times into cur and end, which the assertions read. The
 * static helpers are checked with traced numbers: they work in whole seconds, truncating both
 * position and duration.
 */
package com.simple.apps.blackbox.surface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.simple.apps.blackbox.surface.utils.SurfaceAudio;
import com.simple.apps.blackbox.surface.utils.SurfaceVideo;
import com.simple.apps.blackbox.widgets.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** SurfaceAudio and SurfaceVideo playing a 10 s file through Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceMediaTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private String cur, end;
	private MediaPlayer prepared;

	private String media(String name) {
		return media(name, 10000);
	}

	private String media(String name, int duration) {
		String path = ctx.getCacheDir() + "/" + name;
		// Preparation delay 0 makes prepare complete at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration, 0));
		return path;
	}

	/** Sound bar moved by the user to 7 of 10. */
	private static void dragTo7(SeekBar bar) {
		// setProgress does not call onStopTrackingTouch, so the registered listener is called
		// directly, as at the end of a drag.
		bar.setProgress(7);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void audioPlaysReportsLoopsAndSetsVolume() {
		SurfaceAudio audio = new SurfaceAudio(ctx);
		audio.setAudioPath(media("a.wav"));
		audio.setOnSurfaceAudioListener(new SurfaceAudio.SurfaceAudioListener() {
			public void OnPrepare(MediaPlayer p) { prepared = p; }
			public void OnUpdate(MediaPlayer p, long d, String c, String e) { cur = c; end = e; }
		});
		SeekBar bar = new SeekBar(ctx), sound = new SeekBar(ctx);
		audio.setMediaSeekBar(bar);
		audio.setSoundSeekBar(sound);
		audio.play();
		assertSame(audio.mAudioPlayer, prepared);
		assertTrue(prepared.isPlaying());

		// After 3000 ms of 10000, progress is 3000/10000*1000 = 300, and the listener reports
		// "00:00:03" of "00:00:10".
		audio.updateSeekBar();
		looper.idleFor(Duration.ofMillis(3000));
		assertEquals(300, bar.getProgress());
		assertEquals("00:00:03", cur);
		assertEquals("00:00:10", end);

		audio.setStartTime(1000);
		looper.idle();
		assertEquals(1000, prepared.getCurrentPosition());
		// Once playback passes the end time, the position must read the start time, 1000, again.
		audio.setEndTime(4000);
		looper.idleFor(Duration.ofMillis(2600));
		assertEquals(1000, prepared.getCurrentPosition());

		dragTo7(sound);
		// The sound bar at 7 of 10 sets the volume to 0.7.
		assertEquals(0.7f, shadowOf(prepared).getLeftVolume(), 1e-6);
		audio.release();
		assertNull(audio.mAudioPlayer);
	}

	@Test
	public void videoStartsOnceSizedReportsLoopsAndSetsVolume() {
		SurfaceVideo video = new SurfaceVideo(ctx);
		video.setVideoPath(media("v.mp4"));
		video.setOnSurfaceVideoListener(new SurfaceVideo.SurfaceVideoListener() {
			public void OnPrepare(MediaPlayer p) { prepared = p; }
			public void OnUpdate(MediaPlayer p, long d, String c, String e) { cur = c; end = e; }
		});
		SeekBar bar = new SeekBar(ctx), sound = new SeekBar(ctx);
		video.setMediaSeekBar(bar);
		video.setSoundSeekBar(sound);
		video.play(new SurfaceView(ctx).getHolder());
		assertSame(video.mVideoPlayer, prepared);
		// The video is prepared but must not play until onVideoSizeChanged reports a size.
		looper.idle();
		assertFalse(prepared.isPlaying());
		video.onVideoSizeChanged(prepared, 640, 360);
		assertTrue(prepared.isPlaying());

		video.setStartTime(2000);
		video.setEndTime(5000);
		// These assertions check that after 4400 ms progress is 400 and the time reads "00:00:04".
		// After a further 200 ms, the position reads the start time, 2000.
		looper.idleFor(Duration.ofMillis(4400));
		assertEquals(400, bar.getProgress());
		assertEquals("00:00:04", cur);
		assertEquals("00:00:10", end);
		looper.idleFor(Duration.ofMillis(200));
		assertEquals(2000, prepared.getCurrentPosition());

		dragTo7(sound);
		assertEquals(0.7f, shadowOf(prepared).getRightVolume(), 1e-6);
		video.pause();
		assertFalse(prepared.isPlaying());
	}

	@Test
	public void aVerticalMediaBarFollowsThePlayback() {
		// 185.4 s: the bar's whole-second steps map back to earlier positions
		SurfaceVideo video = new SurfaceVideo(ctx);
		video.setVideoPath(media("long.mp4", 185400));
		video.setMediaSeekBar(new VerticalSeekBar(ctx));
		video.play(new SurfaceView(ctx).getHolder());
		looper.idle();
		// After 3 s, progress is 3/185*1000 = 16, and 16 maps back to 16*185/1000 = 2.96,
		// truncated to 2 s. The position must still be 3000, so a progress change from
		// updateSeekBar on a VerticalSeekBar must not seek the player back.
		video.onVideoSizeChanged(video.mVideoPlayer, 640, 360);
		video.updateSeekBar();
		looper.idleFor(Duration.ofMillis(3000));
		assertEquals(3000, video.mVideoPlayer.getCurrentPosition());
	}

	@Test
	public void timeAndProgressHelpers() {
		// 3725000 ms is 3725 s = 1 h 2 min 5 s.
		assertEquals("01:02:05", SurfaceAudio.milliSecondsToTimer(3725000));
		// 92 s of 185 s is 497.3, truncated to 497. Progress 500 is 500*185/1000 = 92.5 s,
		// truncated to 92000 ms.
		assertEquals(497, SurfaceAudio.getProgressPercentage(92700, 185400, 1000));
		assertEquals(92000, SurfaceAudio.progressToTimer(500, 185400, 1000));
		assertEquals("01:02:03", SurfaceVideo.milliSecondsToTimer(3723000));
		// 30 s of 61 s gives 491. 500 ms of 800 ms is 0 s of 0 s and gives 0. Progress 500 of 65 s
		// is 32.5, truncated to 32000.
		assertEquals(491, SurfaceVideo.getProgressPercentage(30500, 61000, 1000));
		assertEquals(0, SurfaceVideo.getProgressPercentage(500, 800, 1000));
		assertEquals(32000, SurfaceVideo.progressToTimer(500, 65400, 1000));
	}
}
