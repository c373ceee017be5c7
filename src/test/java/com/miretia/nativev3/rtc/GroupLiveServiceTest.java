package com.miretia.nativev3.rtc;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The publisher's foreground service, started by a group video live begun from the group's live
 * directory. WebRTC's native library is missing here, so the live's media fails as soon as the
 * main looper runs: the service is created first and its start commands go in directly (a
 * ServiceController call idles the looper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class GroupLiveServiceTest {
	private MainActivity activity;
	private RtcServer server;
	private GroupLiveService service;
	private Intent started;

	/** Opens group 5's directory, picks a video live and taps 开始直播, leaving the looper idle after. */
	public static void startVideoLive(MainActivity activity, RtcServer server) throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		server.lists();
		activity.show(LiveDirectoryFragment.create(5), true);
		untilShown(activity, "群里暂时没有直播");
		tap(activity.getWindow().getDecorView(), "发起直播");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		find(activity.getWindow().getDecorView(), "开始直播", false).performClick();
	}

	@Before
	public void startLive() throws Exception {
		activity = start("1001");
		server = new RtcServer("1001");
		service = Robolectric.buildService(GroupLiveService.class).create().get();
		startVideoLive(activity, server);
		started = nextService(GroupLiveService.class, false);
		service.onStartCommand(started, 0, 1);
	}

	@After
	public void close() throws Exception { server.close(); }

	@Test
	public void runsInTheForegroundUntilItsNotificationEndsTheLive() throws Exception {
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("热爱 · 群直播中", shown.extras.getString(Notification.EXTRA_TITLE));
		Intent end = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
		service.onStartCommand(new Intent(end).putExtra(GroupLiveService.EXTRA_TOKEN, "older-live"), 0, 2);
		assertTrue(activity.runtime().rtc.keepsLiveInBackground());
		service.onStartCommand(end, 0, 3);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(activity.runtime().rtc.keepsLiveInBackground());
		// A late start of the ended live's token stops without going foreground.
		GroupLiveService late = Robolectric.buildService(GroupLiveService.class, started).create().startCommand(0, 1).get();
		assertTrue(shadowOf(late).isStoppedBySelf());
		assertNull(shadowOf(late).getLastForegroundNotification());
	}

	@Test
	public void theSystemEndingTheServiceEndsTheLiveWithAReason() {
		service.onDestroy();
		assertFalse(activity.runtime().rtc.keepsLiveInBackground());
		assertEquals("系统未允许相机或麦克风前台服务，直播已停止，请返回前台后重试。", activity.runtime().rtc.error());
	}
}
