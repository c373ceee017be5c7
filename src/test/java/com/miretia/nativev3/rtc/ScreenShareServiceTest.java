package com.miretia.nativev3.rtc;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Screen capture consent asked by MainActivity during a video live and handed to the screen service (direct calls: see GroupLiveServiceTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ScreenShareServiceTest {
	@Test
	public void consentDuringAVideoLiveSharesTheScreenUntilTheLiveStops() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class).create();
			GroupLiveServiceTest.startVideoLive(activity, server);
			activity.requestLiveScreenShare();
			Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
			Intent consent = new Intent("projection-consent");
			shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, consent);
			Intent share = nextService(ScreenShareService.class, false);
			assertSame(consent, share.getParcelableExtra("consent"));
			controller.get().onStartCommand(share, 0, 1);
			Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
			assertEquals("热爱 · 正在共享屏幕", shown.extras.getString(Notification.EXTRA_TITLE));
			assertFalse(shadowOf(controller.get()).isStoppedBySelf());
			// The media stops (its native library is missing): the screen service is stopped with it.
			until(() -> !activity.runtime().rtc.keepsLiveInBackground());
			assertNotNull(nextService(ScreenShareService.class, true));
			// Consent arriving after the live is not passed on; a late start stops without going foreground.
			shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, consent);
			assertNull(nextService(ScreenShareService.class, false));
			ServiceController<ScreenShareService> late = Robolectric.buildService(ScreenShareService.class, share).create().startCommand(0, 1);
			assertTrue(shadowOf(late.get()).isStoppedBySelf());
			assertNull(shadowOf(late.get()).getLastForegroundNotification());
		}
	}
}
