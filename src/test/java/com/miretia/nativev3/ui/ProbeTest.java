package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.TestApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		MainActivity a = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			JSONObject room = RtcServer.live("1002", false).put("merchant_public", true);
			TestServer.INSTANCE.on("api_merchant_discovery_v1.php list", "{\"success\":true,\"data\":{\"has_more\":false,\"items\":[{\"uid\":\"1002\",\"name\":\"老王小店\",\"product_count\":\"3\",\"live\":" + room + "}]}}");
			TestServer.INSTANCE.on("api_mall_v1.php affiliate_live", "{\"success\":true,\"data\":{\"items\":[{\"id\":\"77\",\"title\":\"桂花糕\",\"price\":\"12.50\"},{\"id\":\"0\",\"title\":\"坏\",\"price\":\"1\"}]}}");
			a.openDetail("merchant-directory", null);
			untilShown(a, "进入直播间");
			System.out.println(text(a.getWindow().getDecorView()));
			tap(a.getWindow().getDecorView(), "进入直播间");
			waitFor(() -> false);
			System.out.println(a.getFragmentManager().findFragmentById(12609) + "\n" + text(a.getWindow().getDecorView()) + a.runtime().rtc.liveRoomScope());
			tap(a.getWindow().getDecorView(), "小黄车");
			waitFor(() -> false);
			System.out.println(text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
			tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看");
			waitFor(() -> false);
			System.out.println(a.getFragmentManager().findFragmentById(12609) + "\n" + text(a.getWindow().getDecorView()));
			a.onBackPressed(); settle();
			tap(a.getWindow().getDecorView(), "查看主播店铺");
			waitFor(() -> false);
			System.out.println(a.getFragmentManager().findFragmentById(12609) + "\n" + text(a.getWindow().getDecorView()));
			System.out.println(TestServer.INSTANCE.requests);
		}
	}
}
