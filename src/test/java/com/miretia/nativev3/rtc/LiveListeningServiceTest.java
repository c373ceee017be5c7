/*
 * Runs the room page's background-listening flow against an RtcServer fake, then drives
 * LiveListeningService through Robolectric's ServiceController using the intent the activity
 * started. Setup lists one KTV live hosted by 1002 and taps listen. It then lets the room's media
 * retries play out and taps background listening. The tests read the service's foreground
 * notification: its content intent leads back to the room, and its first action's saved intent is
 * replayed through startCommand to stop listening. A stop scoped to another room is ignored.
 */
package com.miretia.nativev3.rtc;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.LiveDirectoryFragment;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Background listening of a group's live KTV room, chosen on the room page, in its foreground service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveListeningServiceTest {
	private MainActivity activity;
	private RtcServer server;
	private ServiceController<LiveListeningService> service;

	@Before
	public void listenInTheBackground() throws Exception {
		activity = start("1001");
		server = new RtcServer("1001");
		// Serves a single live flagged as KTV with a track id, so the directory lists a room to
		// listen to.
		server.lists(RtcServer.live("1002", true).put("ktv_mode", true).put("ktv_track_id", "song-1"));
		activity.show(LiveDirectoryFragment.create(5), true);
		untilShown(activity, "收听");
		tap(activity.getWindow().getDecorView(), "收听");
		// WebRTC's native library is missing here, so the room's media fails; the service's first
		// retry would fail again and end listening: spend it first (the next waits 10 s).
		RtcSessionController rtc = activity.runtime().rtc;
		until(rtc::liveViewerNeedsRetry);
		// Calls retryVisibleLiveViewer on each poll until the pending retry is cleared.
		until(() -> { rtc.retryVisibleLiveViewer(5); return !rtc.liveViewerNeedsRetry(); });
		until(rtc::liveViewerNeedsRetry);
		tap(activity.getWindow().getDecorView(), "后台收听");
		// getNextStartedService returns the intent started by the background-listening tap. The
		// service is created and then given start id 1.
		service = Robolectric.buildService(LiveListeningService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
	}

	@After
	public void close() throws Exception { server.close(); }

	/**
	 * Reads the intent saved in the PendingIntent of the notification's first action. Tests replay
	 * it as a later start command.
	 */
	private Intent stop() { return shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent(); }

	@Test
	public void runsInTheForegroundUntilItsNotificationStopsListening() throws Exception {
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("热爱KTV · 周末歌会", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("停止收听", shown.actions[0].title);
		// Tapping it from another page returns to the room.
		activity.openDetail("almanac", new android.os.Bundle());
		settle();
		// Delivers the notification's content intent to the activity as a new intent, the way a
		// tap while on another page would.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(shown.contentIntent).getSavedIntent());
		settle();
		assertTrue(text(activity.getWindow().getDecorView()).startsWith("周末歌会\n热爱 KTV\n直播歌房\n"));
		// Replaying the stop action with start id 2 stops the service, ends background listening
		// and makes the client send leave to the server.
		service.withIntent(stop()).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(activity.runtime().rtc.backgroundListening());
		assertTrue(waitFor(() -> server.command("leave") != null));
	}

	@Test
	public void aStaleStopIsIgnoredAndAStartAfterListeningEndedStopsAtOnce() throws Exception {
		// A scope extra naming another room and epoch marks the stop as stale, so the service
		// keeps running and listening stays on.
		service.withIntent(stop().putExtra("scope", "older-room:epoch")).startCommand(0, 2);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(activity.runtime().rtc.backgroundListening());
		activity.runtime().rtc.closeBackgroundListening();
		// Once listening has closed, a newly created service stops itself during create, before
		// any start command, and posts no notification.
		ServiceController<LiveListeningService> late = Robolectric.buildService(LiveListeningService.class).create();
		assertTrue(shadowOf(late.get()).isStoppedBySelf());
		assertNull(shadowOf(late.get()).getLastForegroundNotification());
	}
}
