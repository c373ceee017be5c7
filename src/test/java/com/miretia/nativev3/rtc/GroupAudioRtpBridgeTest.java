/*
 * Checks that GroupAudioRtpBridge reports NATIVE_MEDIA_UNAVAILABLE through its listener's failed
 * callback when the Cyravik library cannot load, and that close can still be called afterwards.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import cyravik.Cyravik;

/** Cyravik's Go library (the public-live audio relay) is native and cannot load here: the live audio bridge must say so, not crash. */
@RunWith(RobolectricTestRunner.class)
public class GroupAudioRtpBridgeTest {
	@Test
	public void withoutTheNativeRelayTheGroupAudioBridgeReportsMediaUnavailable() throws Exception {
		// The second attempt must also throw LinkageError, so a failed load is not later taken as
		// loaded.
		for (int attempt = 0; attempt < 2; attempt++) {
			try { Cyravik.touch(); fail("the native relay loaded"); } catch (LinkageError expected) { }
		}
		BlockingQueue<String> failures = new ArrayBlockingQueue<>(4);
		// Runnable::run runs the bridge's tasks on the calling thread.
		GroupAudioRtpBridge bridge = new GroupAudioRtpBridge("ab".repeat(16), "cd".repeat(16), null, Collections.emptyList(), Runnable::run,
				new RtcMediaEngine.Listener() {
					@Override public void prepared(EglBase.Context context) { }
					@Override public void signal(String to, String type, String negotiation, JSONObject message) { }
					@Override public void peerState(String uid, String state) { }
					@Override public void mediaEvidence(String uid, String kind, long bytesOrCount) { }
					@Override public void failed(String reason) { failures.add(reason); }
				}, "relay");
		// The wait is bounded, so a missing report ends the poll with null after five seconds.
		assertEquals("NATIVE_MEDIA_UNAVAILABLE", failures.poll(5, TimeUnit.SECONDS));
		bridge.close();
	}
}
