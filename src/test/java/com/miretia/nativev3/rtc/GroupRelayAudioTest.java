/*
 * Drives GroupRelayAudio as a playback source: enqueue takes PCM with its bit depth, rate, channel
 * count and sample count, and onBuffer fills a 48 kHz mono 16-bit output buffer from that queue.
 * Once the queue is empty, the output is silence.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.*;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class GroupRelayAudioTest {
	/**
	 * Writes the samples in native byte order, then flips the buffer so it reads from position
	 * zero.
	 */
	private static ByteBuffer pcm(short... samples) {
		ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
		for (short sample : samples) buffer.putShort(sample);
		return buffer.flip();
	}

	private static short[] play(GroupRelayAudio relay, int samples) {
		// Reads the filled direct buffer back in native order, so the samples compare directly
		// with those written by pcm.
		ByteBuffer out = ByteBuffer.allocateDirect(samples * 2);
		relay.onBuffer(out, AudioFormat.ENCODING_PCM_16BIT, 1, 48_000, samples, 0);
		short[] played = new short[samples];
		out.order(ByteOrder.nativeOrder()).asShortBuffer().get(played);
		return played;
	}

	@Test
	public void downmixesAndResamplesTo48kMonoThenPlaysSilence() {
		GroupRelayAudio relay = new GroupRelayAudio();
		// Two stereo frames at 24 kHz become four mono samples, each the mean of its frame.
		relay.enqueue(pcm((short) 100, (short) 300, (short) -50, (short) -150), 16, 24_000, 2, 2);
		// Refused: 8-bit, a rate outside 8-96 kHz, more samples than the buffer holds.
		relay.enqueue(pcm((short) 9, (short) 9), 8, 48_000, 1, 2);
		relay.enqueue(pcm((short) 9, (short) 9), 16, 192_000, 1, 2);
		relay.enqueue(pcm((short) 9, (short) 9), 16, 48_000, 1, 3);
		// Trace: frame (100, 300) averages to 200 and frame (-50, -150) to -100. Going from 24 kHz
		// to 48 kHz repeats each of them, and the two slots left over are silence.
		assertArrayEquals(new short[] {200, 200, -100, -100, 0, 0}, play(relay, 6));
	}

	@Test
	public void aFullQueueDropsTheOldestSamples() {
		GroupRelayAudio relay = new GroupRelayAudio();
		short[] input = new short[6002];
		for (int i = 0; i < input.length; i++) input[i] = (short) i;
		relay.enqueue(pcm(input), 16, 48_000, 1, input.length);
		// 6002 samples are queued but only 6000 are kept, so samples 0 and 1 are dropped and
		// playback starts at 2.
		assertArrayEquals(new short[] {2, 3}, java.util.Arrays.copyOf(play(relay, 6000), 2));
	}
}
