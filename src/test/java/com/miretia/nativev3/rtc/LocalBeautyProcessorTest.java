/*
 * Sends one 4x4 I420 frame through LocalBeautyProcessor, which uses a main-looper Handler, and
 * runs the looper so its posted work completes. It then checks that the sink received the very
 * same frame object, and checks the state text and evidence counters before and after close.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class LocalBeautyProcessorTest {
	@Test
	public void withNoFaceFoundTheNaturalFilterPassesFramesThroughUntouched() {
		LocalBeautyProcessor beauty = new LocalBeautyProcessor(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		List<VideoFrame> sent = new ArrayList<>();
		beauty.setSink(sent::add);
		// A 4x4 luma plane with stride 4 needs 16 bytes, and each 2x2 chroma plane with stride 2
		// needs 4. Rotation is 0 and the timestamp is 1.
		VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(4, 4, ByteBuffer.allocateDirect(16), 4,
				ByteBuffer.allocateDirect(4), 2, ByteBuffer.allocateDirect(4), 2, null), 0, 1L);
		beauty.onFrameCaptured(frame);
		// Idling the main looper runs the work posted to the handler before the sink is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(frame, sent.get(0));
		assertEquals("正在识别人脸", beauty.state());
		// Every counter is zero: a frame passed through untouched is not counted as processed.
		assertEquals("{processed_frames=0, detected_faces=0, processing_failures=0, closed=0, model_processing=0}",
				beauty.evidence().toString());
		beauty.close();
		assertEquals("美颜已停止", beauty.state());
	}
}
