/*
 * Builds one RtcMediaEngine per case with a direct executor. Its listener queues the failure
 * reason, or "prepared" on success; the first outcome is read and the engine closed. The cases
 * show the order of checks: mode, then microphone permission for a publisher, then camera unless
 * audio-only, and only after these the native media.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

/** What the media engine decides before WebRTC's native library, which this host lacks, is reached. */
@RunWith(RobolectricTestRunner.class)
public class RtcMediaEngineTest {
	private final LinkedBlockingQueue<String> failures = new LinkedBlockingQueue<>();

	private String prepare(String mode, boolean publisher, boolean audioOnly) throws InterruptedException {
		RtcMediaEngine engine = new RtcMediaEngine(RuntimeEnvironment.getApplication(), Runnable::run, new RtcMediaEngine.Listener() {
			@Override public void prepared(EglBase.Context context) { failures.add("prepared"); }
			@Override public void signal(String to, String type, String negotiation, JSONObject message) { }
			@Override public void peerState(String uid, String state) { }
			@Override public void mediaEvidence(String uid, String kind, long bytesOrCount) { }
			@Override public void failed(String reason) { failures.add(reason); }
		});
		engine.prepare(mode, publisher, Collections.emptyList(), null, audioOnly);
		// Waits up to 5 s and yields null if the engine reports nothing in that time.
		String reason = failures.poll(5, TimeUnit.SECONDS);
		engine.close();
		return reason;
	}

	@Test
	public void prepareChecksModeAndPermissionsFirstAndReportsTheMissingNativeLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("BAD_MODE", prepare("screen", true, false));
		assertEquals("MIC_PERMISSION_REQUIRED", prepare("live", true, false));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Microphone permission alone is not enough for a video publisher.
		assertEquals("CAMERA_PERMISSION_REQUIRED", prepare("live", true, false));
		// An audio-only live needs no camera; a viewer needs neither permission.
		assertEquals("NATIVE_MEDIA_UNAVAILABLE", prepare("live", true, true));
		// With the microphone denied again, a viewer still passes the permission checks.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		assertEquals("NATIVE_MEDIA_UNAVAILABLE", prepare("live", false, false));
		assertThrows(IllegalArgumentException.class, () -> new NativeRtcFoundation(app, true, true));
	}
}
