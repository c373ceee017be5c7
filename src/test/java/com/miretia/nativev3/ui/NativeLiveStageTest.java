package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.rtc.GroupLiveService;
import com.miretia.nativev3.rtc.GroupLiveServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live stage a publisher lands on after 开始直播. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NativeLiveStageTest {
	@Test
	public void aLiveWhoseMediaFailsShowsWhyAndStartsAgainFromTheStage() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			GroupLiveServiceTest.startVideoLive(activity, server);
			Intent first = nextService(GroupLiveService.class, false);
			// WebRTC's native library is missing here, so the media fails.
			untilShown(activity, "音视频暂不可用，请重新进入后重试");
			View root = activity.getWindow().getDecorView();
			assertTrue(activity.getFragmentManager().findFragmentById(12609) instanceof RtcCallFragment);
			assertTrue(text(root).startsWith("群内直播\n直播\n联系主播 ›\n音视频暂不可用，请重新进入后重试\n"));
			assertTrue(text(root).contains("留言\n开始直播\n"));
			tap(root, "开始直播");
			Intent[] again = new Intent[1];
			// The failed media is released first, then the live starts again with a new service token.
			assertTrue(waitFor(() -> (again[0] = nextService(GroupLiveService.class, false)) != null));
			assertNotEquals(first.getStringExtra("publisher_service_token"), again[0].getStringExtra("publisher_service_token"));
		}
	}
}
