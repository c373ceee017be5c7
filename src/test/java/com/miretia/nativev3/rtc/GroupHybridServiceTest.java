package com.miretia.nativev3.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The group relay's foreground service. The controller starts it only once a relay plan has come
 * through prepared media (past WebRTC's native library), so here it is created directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class GroupHybridServiceTest {
	@Test
	public void runsInTheForegroundUntilItsStopRelayActionEndsIt() {
		ServiceController<GroupHybridService> service = Robolectric.buildService(GroupHybridService.class).create();
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("热爱 · 群直播协助传输", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("停止收听", shown.actions[0].title);
		service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("停止协助", shown.actions[1].title);
		service.withIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}
}
