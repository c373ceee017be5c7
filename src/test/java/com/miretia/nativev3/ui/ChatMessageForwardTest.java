/*
 * Forwards a text message from the chat with 1002 to roster chat 1003 through the long-press menu.
 * forwardToLin loads one history row and a three-session roster, sets the own_im_states reply
 * passed in by each test, then picks the target and confirms. When states vouch for message 101
 * with the text's hash, send_message goes to 1003 with the original text. With a null hash the
 * forward is refused and nothing is sent.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static com.miretia.nativev3.HistoryPages.sha;
import static com.miretia.nativev3.HistoryPages.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class ChatMessageForwardTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/** The chat with 1002 holding one text from them, its forward dialog opened and 小林 picked. */
	private static ScreenDriver forwardToLin(String statesReply) throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "周六去爬山")));
		// The roster also lists the user's own uid 1001 and group 77.
		SERVER.on("api_new_im.php get_roster", "{\"success\":true,\"data\":{\"sessions\":[{\"type\":\"private\",\"id\":1001,\"name\":\"我\"},"
				+ "{\"type\":\"private\",\"id\":1003,\"name\":\"小林\"},{\"type\":\"group\",\"id\":77,\"name\":\"周末登山\"}]}}");
		SERVER.on("api_account_v3.php own_im_states", statesReply);
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enableMessageStatesAfterVerification();
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		screen.shows("周六去爬山");
		screen.containing("周六去爬山").performLongClick();
		// Runs pending work so the long-press menu is showing before an item is chosen.
		screen.idle();
		screen.choose("转发");
		screen.shows("小林");
		screen.tap("小林");
		screen.confirm();
		return screen;
	}

	@Test
	public void textForwardedToAnotherChat() throws Exception {
		SERVER.on("api_new_im.php send_message", "{\"success\":true,\"data\":{\"msg_id\":\"205\"}}");
		ScreenDriver screen = forwardToLin(states("1001", "1002", "101", "1002", "1001", "text", "0", sha("周六去爬山")));
		screen.until(() -> ScreenDriver.sent("send_message") != null);
		Map<String, String> sent = ScreenDriver.sent("send_message");
		assertEquals("周六去爬山|private|1003|text", sent.get("content") + "|" + sent.get("conv_type") + "|" + sent.get("target_id") + "|" + sent.get("msg_type"));
		// The visibility check asks about message 101 only, sent as a JSON array.
		assertEquals("[\"101\"]", ScreenDriver.sent("own_im_states").get("message_ids"));
	}

	@Test
	public void messageNoLongerVisibleIsNotForwarded() throws Exception {
		// A null content hash means the original cannot be vouched for.
		ScreenDriver screen = forwardToLin(states("1001", "1002", "101", "1002", "1001", "text", "0", null));
		screen.shows("原消息暂不可转发，请刷新会话");
		// Waits 1,000 ms so that a late send would still be caught by the assertion below.
		screen.later(1000);
		assertNull(ScreenDriver.sent("send_message"));
	}
}
