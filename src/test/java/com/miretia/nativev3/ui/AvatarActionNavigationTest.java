/*
 * Opens a private chat with 1002 from a stubbed history page, long-presses the received message
 * and follows the contact actions. The profile request targets the sender, and the send-message
 * action leads to a chat input.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class AvatarActionNavigationTest {
	@Test
	public void sendersContactActionsOpenFromTheMessageMenu() throws Exception {
		// History for the chat holds one message, 101, whose text is long-pressed below.
		TestServer.INSTANCE.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "你好，在吗")));
		TestServer.INSTANCE.on("api_app.php get_user_profile_by_uid", "{\"success\":true,\"data\":{\"user\":{\"id\":\"1002\",\"name\":\"阿远\"}}}");
		ScreenDriver screen = ScreenDriver.start();
		// Marks the activity online before the chat opens.
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		screen.shows("你好，在吗");
		screen.containing("你好，在吗").performLongClick();
		// Lets the long press finish before the menu entry is chosen.
		screen.idle();
		screen.choose("联系人操作");
		screen.shows("查看个人资料");
		// The profile lookup is sent for the message's sender, 1002.
		assertEquals("1002", ScreenDriver.sent("get_user_profile_by_uid").get("target_user_id"));
		screen.tap("发消息");
		screen.shows("输入消息");
	}
}
