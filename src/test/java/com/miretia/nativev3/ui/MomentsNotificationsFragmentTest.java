/*
 * Checks the moments notifications list. The server returns a reply, a like and a malformed item.
 * The page must list the two valid items in the served order and leave out the malformed one.
 * Tapping the reply must then open its post.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MomentsNotificationsFragmentTest {
	/**
	 * Builds one unread notification whose post id is "50" followed by its id, so item 2 points to
	 * post 502.
	 */
	private static String item(String id, String kind, String comment) {
		return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"actor_id\":\"8\",\"actor_name\":\"小红\",\"comment\":\"" + comment
				+ "\",\"post_id\":\"50" + id + "\",\"post_content\":\"春游\",\"created_at\":\"2026-01-02 10:00:00\",\"unread\":true}";
	}

	@Test
	public void interactionsListedAndOneOpensItsPost() throws Exception {
		TestServer.INSTANCE.on("api_moments_v3.php notifications", "{\"success\":true,\"data\":{\"schema\":\"miretia-moments-notifications-v1\","
				+ "\"owner_uid\":\"1001\",\"has_more\":false,\"unread_count\":2,\"items\":[" + item("2", "reply", "好看") + "," + item("1", "like", "")
				+ ",{\"id\":\"0x1\",\"kind\":\"like\",\"actor_name\":\"坏数据\"}]}}");
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(new MomentsNotificationsFragment(), true);
		screen.shows("回复你：好看");
		String shown = screen.text();
		// The reply was served first and must be listed before the like.
		assertTrue(shown.indexOf("回复你：好看") < shown.indexOf("赞了你的动态"));
		assertFalse(shown.contains("坏数据"));
		screen.tap("回复你：好看");
		screen.until(() -> ScreenDriver.sent("detail") != null);
		// 502 comes from item id 2 through item().
		assertEquals("502", ScreenDriver.sent("detail").get("post_id"));
	}
}
