/*
 * Robolectric tests of the private-chat settings page for the chat between 1001 and 1002. The
 * settings helper stubs the chat history with two messages and the peer's profile, opens the chat
 * and waits until both messages are in the local message cache. It then opens settings from the
 * conversation menu. Each test changes one setting and checks the stored result or the screen.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.im.ConversationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class PrivateChatSettingsFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/** The chat with 1002 opened and read, then its settings opened from the conversation menu. */
	private static ScreenDriver settings() throws Exception {
		// Two history rows with ids 101 and 102: one text contains "吃饭" and one does not, which is
		// what the search and clearing tests rely on.
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "晚上一起吃饭吗"),
				row("102", "1001", "1002", "1002", "好的")));
		SERVER.on("api_app.php get_user_profile_by_uid", "{\"success\":true,\"data\":{\"user\":{\"id\":\"1002\",\"name\":\"阿远\"}}}");
		ScreenDriver screen = ScreenDriver.start();
		TestApplication.online(screen.activity);
		screen.activity.openChat("private", 1002, "阿远");
		screen.until(() -> {
			// The cache read may throw before the chat has stored anything, so an exception counts
			// as not ready yet.
			try { return screen.runtime.messageCache().read("private", 1002, "0", 40).size() == 2; } catch (Exception e) { return false; }
		});
		screen.tapDescribed("会话更多");
		screen.choose("聊天设置");
		screen.shows("置顶聊天");
		// The helper returns only once the "UID 1002" text is gone from the screen.
		screen.until(() -> !screen.text().contains("UID 1002"));
		return screen;
	}

	@Test
	public void pinAndMuteAreKeptForTheChat() throws Exception {
		ScreenDriver screen = settings();
		screen.tap("置顶聊天");
		screen.tap("消息免打扰");
		ConversationPreferences preferences = new ConversationPreferences(screen.runtime.storageContext(), "1001");
		// A fresh ConversationPreferences for 1001 is read, so both taps must already be
		// persisted. The group check shows the stored state is keyed by chat type as well as id.
		assertTrue(preferences.pinned("private", 1002) && preferences.muted("private", 1002));
		assertFalse(preferences.pinned("group", 1002));
	}

	@Test
	public void noteSetForTheFriendShowsOnTheSettings() throws Exception {
		ScreenDriver screen = settings();
		screen.tap("备注与分组");
		// The note is typed with surrounding spaces and must be shown trimmed.
		screen.type("填写备注名", " 远哥 ");
		screen.tap("保存备注");
		screen.shows("备注 · 远哥");
	}

	@Test
	public void historySearchedAndAHitOpensTheChat() throws Exception {
		ScreenDriver screen = settings();
		screen.tap("查找聊天记录");
		screen.type("搜索聊天内容", "吃饭");
		// Advancing 300 ms before checking gives the typed search time to run.
		screen.later(300);
		screen.shows("已找到 1 条记录");
		assertTrue(screen.text().contains("晚上一起吃饭吗"));
		assertFalse(screen.text().contains("好的"));
		screen.tap("打开聊天 ›");
		screen.shows("输入消息");
	}

	@Test
	public void clearingOnlyHidesTheLocalCopy() throws Exception {
		ScreenDriver screen = settings();
		screen.tap("仅清理本机记录");
		screen.confirm();
		screen.shows("已清理本机聊天记录");
		// After clearing, the cache read returns nothing and message 102 is recorded in
		// LocalHiddenMessages for this user and chat.
		assertEquals(0, screen.runtime.messageCache().read("private", 1002, "0", 40).size());
		assertTrue(new com.miretia.nativev3.im.LocalHiddenMessages(screen.runtime.storageContext(), "1001", "private", 1002).contains("102"));
	}
}
