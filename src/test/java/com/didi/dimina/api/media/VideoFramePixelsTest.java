/*
 * Checks that decodedVideoFrameRgba gives the same RGBA bytes for direct and heap-backed planes,
 * and spot-checks the limited-range conversion of a small frame with padded rows.
 */
package com.didi.dimina.api.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class VideoFramePixelsTest {
	/** A 2x4 limited-range frame: padded rows, chroma interleaved (pixel stride 2); the second chroma row is red. */
	private static VideoPlane[] planes(boolean direct) {
		byte[] y = {16, (byte) 235, 0, 0, 16, (byte) 235, 0, 0, 16, (byte) 235, 0, 0, 16, (byte) 235, 0, 0};
		byte[] uv = {(byte) 128, (byte) 128, 0, 0, 90, (byte) 240, 0, 0};
		ByteBuffer yb = direct ? ByteBuffer.allocateDirect(y.length).put(y) : ByteBuffer.wrap(y);
		ByteBuffer uvb = direct ? ByteBuffer.allocateDirect(uv.length).put(uv) : ByteBuffer.wrap(uv);
		// put leaves a direct buffer's position at its end, so both buffers are rewound; wrap
		// already starts at zero.
		yb.position(0);
		uvb.position(0);
		ByteBuffer v = uvb.duplicate();
		// V reads the same interleaved bytes one byte later than U, and both step by pixel stride
		// 2.
		v.position(1);
		return new VideoPlane[] {new VideoPlane(yb, 4, 1), new VideoPlane(uvb.duplicate(), 4, 2), new VideoPlane(v, 4, 2)};
	}

	@Test
	public void directPlanesDecodeLikeHeapPlanes() {
		byte[] heap = VideoFramePixelsKt.decodedVideoFrameRgba(2, 4, 0, 0, planes(false), false, false);
		assertArrayEquals(heap, VideoFramePixelsKt.decodedVideoFrameRgba(2, 4, 0, 0, planes(true), false, false));
		// The first chroma row is the neutral pair 128/128, so Y 16 gives opaque black and Y 235
		// gives opaque white (-1 is the byte 255).
		assertArrayEquals(new byte[] {0, 0, 0, -1, -1, -1, -1, -1}, java.util.Arrays.copyOf(heap, 8));
		// Index 16 is the red byte of the first pixel in the third row, which takes the second
		// chroma row; with Y at black level, V 240 alone lifts red to 178.
		assertEquals((byte) 178, heap[4 * 4]);
	}
}
