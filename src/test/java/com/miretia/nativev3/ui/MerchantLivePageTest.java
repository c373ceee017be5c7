/*
 * Follows a shop's live stream from the merchant directory. The test server lists one merchant,
 * 1002, whose live entry comes from RtcServer.live and is marked merchant_public. Tapping "进入直播间"
 * must open MerchantLivePage and join the room scope made of RtcServer.ROOM and EPOCH. Tapping
 * "查看主播店铺" must then open the shop page and request the shop for uid 1002. The RtcServer is closed
 * by try-with-resources when the test ends.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MerchantLivePageTest {
	@Test
	public void aShopsLiveOpensFromTheMerchantDirectoryAndLeadsToTheShop() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			TestServer.INSTANCE.on("api_merchant_discovery_v1.php list", "{\"success\":true,\"data\":{\"has_more\":false,\"items\":[{\"uid\":\"1002\","
					+ "\"name\":\"老王小店\",\"product_count\":\"3\",\"live\":" + RtcServer.live("1002", false).put("merchant_public", true) + "}]}}");
			activity.openDetail("merchant-directory", null);
			untilShown(activity, "进入直播间");
			tap(activity.getWindow().getDecorView(), "进入直播间");
			// The page is looked up in the activity's detail container by its id.
			assertTrue(activity.getFragmentManager().findFragmentById(12609) instanceof MerchantLivePage);
			assertTrue(text(activity.getWindow().getDecorView()).startsWith("商家直播\n"));
			// Polls because joining the room completes later; the expected scope joins room and
			// epoch with a colon.
			assertTrue(waitFor(() -> (RtcServer.ROOM + ":" + RtcServer.EPOCH).equals(activity.runtime().rtc.liveRoomScope())));
			tap(activity.getWindow().getDecorView(), "查看主播店铺");
			untilShown(activity, "商家店铺");
			// Waits for the shop request to reach the server before reading its uid.
			until(() -> TestServer.INSTANCE.request("shop") != null);
			assertEquals("1002", TestServer.INSTANCE.request("shop").get("uid"));
		}
	}
}
