/*
 * Exercises KtvAccompaniment, which reads a backing WAV from the app cache and adds its samples
 * into 16-bit microphone buffers passed to onBuffer. It reports start and end through a Listener.
 * The Runnable::run executors run the work on the calling thread. The listener records its events
 * in a CopyOnWriteArrayList, and the polling loops read that list until an expected event appears
 * or five seconds pass.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioFormat;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accompaniment mixed into the singer's microphone buffers (which WebRTC's audio module hands over). */
@RunWith(RobolectricTestRunner.class)
public class KtvAccompanimentTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private final KtvAccompaniment.Listener listener = new KtvAccompaniment.Listener() {
		@Override public void started() { heard.add("started"); }
		@Override public void finished(boolean error) { heard.add(error ? "failed" : "finished"); }
	};

	private File backing(File folder, int frames) throws Exception {
		// Writes a mono track in which every sample is 8000, after KtvPcm's header for the same
		// frame count, so readWave accepts it.
		File file = new File(folder, "backing.wav");
		ByteBuffer samples = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		while (samples.hasRemaining()) samples.putShort((short) 8000);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(KtvPcm.waveHeader(frames));
			out.write(samples.array());
		}
		return file;
	}

	/**
	 * Allocates a direct buffer in native order with two bytes per sample, for onBuffer to mix
	 * into in place.
	 */
	private static ByteBuffer microphone(int samples) { return ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder()); }

	@Test
	public void aCachedWaveIsMixedIntoTheMicrophoneUntilItEnds() throws Exception {
		KtvAccompaniment mix = new KtvAccompaniment(context, Runnable::run, new KtvPublisherAudio(context, Runnable::run));
		mix.play(Uri.fromFile(backing(context.getCacheDir(), 4_800)), 0, listener);
		ByteBuffer buffer = microphone(480);
		short loudest = 0;
		// Feeds the same 480-sample buffer every 2 ms until the finished event arrives or 5 s
		// pass. loudest keeps the peak value ever written into the buffer.
		for (long end = System.currentTimeMillis() + 5000; !heard.contains("finished") && System.currentTimeMillis() < end; Thread.sleep(2)) {
			mix.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, 48_000, 960, 0);
			for (int i = 0; i < 480; i++) loudest = (short) Math.max(loudest, buffer.getShort(i * 2));
		}
		assertEquals(List.of("started", "finished"), heard);
		// The microphone buffer starts as silence, so a peak above 1000 can only come from the
		// 8000-level accompaniment being mixed in.
		assertTrue(loudest > 1000);
		// Another format passes through untouched.
		ByteBuffer stereo = microphone(480).putShort(0, (short) 7);
		// Two channels differs from the mono layout mixed above, so the sample set at index 0 must
		// stay 7.
		mix.onBuffer(stereo, AudioFormat.ENCODING_PCM_16BIT, 2, 48_000, 960, 0);
		assertEquals(7, stereo.getShort(0));
	}

	@Test
	public void aFileOutsideTheCacheIsNotPlayed() throws Exception {
		KtvAccompaniment mix = new KtvAccompaniment(context, Runnable::run, new KtvPublisherAudio(context, Runnable::run));
		// getFilesDir is outside the cache directory, so play reports failure instead of starting.
		mix.play(Uri.fromFile(backing(context.getFilesDir(), 4_800)), 0, listener);
		// The loop body is empty; it only waits up to 5 s for the first listener event.
		for (long end = System.currentTimeMillis() + 5000; heard.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(2)) { }
		assertEquals(List.of("failed"), heard);
		assertFalse(mix.playing());
	}
}
