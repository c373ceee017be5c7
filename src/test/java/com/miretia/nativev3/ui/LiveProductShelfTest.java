/*
 * Checks the live product sheet opened while watching a group live: its first load failing, how
 * the product list is filtered and counted, and a product opening its detail page.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The live's 小黄车 (product sheet) for a viewer watching in the group chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveProductShelfTest {
	@Test
	public void theLivesProductsAreListedValidOnesOnlyAndOpenTheirPage() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			LiveDirectoryFragmentTest.watchListedLive(activity, server);
			tap(activity.getWindow().getDecorView(), "小黄车");
			View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// No affiliate_live reply is registered yet, so the first load fails and the sheet
			// offers a reload.
			assertTrue(waitFor(() -> text(sheet).contains("直播商品暂时未加载，请重试\n重新加载\n")));
			// Four items are served: 77 twice, an id with a leading zero, and one marked
			// unavailable. Only a single 77 survives, so the sheet counts 1 item.
			TestServer.INSTANCE.on("api_mall_v1.php affiliate_live", "{\"success\":true,\"data\":{\"items\":[{\"id\":\"77\",\"title\":\"桂花糕\",\"price\":\"12.50\"},"
					+ "{\"id\":\"77\",\"title\":\"桂花糕\",\"price\":\"12.50\"},{\"id\":\"078\",\"title\":\"编号无效\",\"price\":\"1\"},"
					+ "{\"id\":\"79\",\"title\":\"已下架\",\"price\":\"1\",\"available\":false}]}}");
			tap(sheet, "重新加载");
			// The price "12.50" is shown as ¥12.5.
			assertTrue(waitFor(() -> text(sheet).startsWith("直播商品 · 1 件\n桂花糕\n¥12.5\n查看\n")));
			// The products request names the live's room id.
			assertEquals(RtcServer.ROOM, TestServer.INSTANCE.request("affiliate_live").get("room"));
			tap(sheet, "查看");
			untilShown(activity, "商品详情");
			assertEquals("77", TestServer.INSTANCE.request("detail").get("id"));
		}
	}
}
