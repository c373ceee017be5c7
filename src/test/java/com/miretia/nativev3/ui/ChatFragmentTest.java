/*
 * Exercises the private chat with 1002 against the stub server. It covers loading history, a sent
 * text shown first as accepted by the server and then replaced by its readback, a refused send
 * that offers retry, a failed history read with retry, and reopening from saved messages. openChat
 * marks the app online, starts as 1001 and opens the chat. send waits for the loaded history
 * before typing and tapping send.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChatFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * HELLO and REPLY are history rows 101 and 102, shared by most tests.
	 */
	private static final String HELLO = row("101", "1002", "1001", "1002", "你好，在吗"), REPLY = row("102", "1001", "1002", "1002", "在的");

	private MainActivity openChat() throws Exception {
		TestApplication.online(RuntimeEnvironment.getApplication());
		MainActivity activity = Screens.start("1001");
		activity.openChat("private", 1002, "阿远");
		return activity;
	}

	private void send(MainActivity activity, String text) throws Exception {
		// Waiting for REPLY's text ensures the composer belongs to a chat whose history has
		// loaded.
		assertTrue(Screens.untilLater(() -> Screens.described(activity.getWindow().getDecorView()).contains("在的")));
		((android.widget.EditText) Screens.find(activity.getWindow().getDecorView(), "输入消息", true)).setText(text);
		Screens.tap(activity.getWindow().getDecorView(), "发送");
	}

	@Test
	public void showsTheConversationsMessages() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		MainActivity activity = openChat();
		assertTrue(Screens.untilLater(() -> Screens.described(activity.getWindow().getDecorView()).contains("你好，在吗\n") && Screens.described(activity.getWindow().getDecorView()).contains("在的\n")));
		assertEquals("1002", SERVER.request("im_history").get("target_id"));
	}

	@Test
	public void sentTextIsAcceptedThenConfirmedByReadback() throws Exception {
		String sent = row("103", "1001", "1002", "1002", "晚上见");
		// Only the readback after sending carries since_id, so it gets just row 103 while the
		// first load gets the two older rows.
		SERVER.on("api_social_v3.php im_history", fields -> fields.containsKey("since_id") ? page("1001", "1002", sent) : page("1001", "1002", HELLO, REPLY));
		SERVER.on("api_new_im.php send_message", "{\"success\":true,\"data\":{\"msg_id\":\"103\"}}");
		MainActivity activity = openChat();
		send(activity, "晚上见");
		// While unconfirmed, the row's description appends the server-accepted status to the text.
		assertTrue(Screens.untilLater(() -> SERVER.request("send_message") != null && Screens.described(activity.getWindow().getDecorView()).contains("晚上见，服务器已接收")));
		Map<String, String> fields = SERVER.request("send_message");
		assertEquals("晚上见|private|1002|text", fields.get("content") + "|" + fields.get("conv_type") + "|" + fields.get("target_id") + "|" + fields.get("msg_type"));
		// Once the readback arrives, the status suffix is gone and the plain row text remains; the
		// composer must also have been cleared.
		assertTrue(Screens.untilLater(() -> !Screens.described(activity.getWindow().getDecorView()).contains("晚上见，") && Screens.described(activity.getWindow().getDecorView()).contains("晚上见\n")));
		assertEquals("", ((android.widget.EditText) Screens.find(activity.getWindow().getDecorView(), "输入消息", true)).getText().toString());
	}

	@Test
	public void refusedSendOffersRetry() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		SERVER.on("api_new_im.php send_message", "{\"success\":false,\"msg\":\"对方已设置拒收\"}");
		MainActivity activity = openChat();
		send(activity, "晚上见");
		assertTrue(Screens.untilLater(() -> Screens.described(activity.getWindow().getDecorView()).contains("晚上见，发送失败，轻点重试")));
	}

	@Test
	public void failedHistoryReadOffersRetryThenShowsRows() throws Exception {
		// No history reply is registered yet, so the first read fails and the retry banner is
		// expected.
		MainActivity activity = openChat();
		assertTrue(Screens.untilLater(() -> Screens.find(activity.getWindow().getDecorView(), "消息暂未同步，点击重试", false) != null));
		assertFalse(Screens.described(activity.getWindow().getDecorView()).contains("你好，在吗"));
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		Screens.tap(activity.getWindow().getDecorView(), "消息暂未同步，点击重试");
		assertTrue(Screens.untilLater(() -> Screens.described(activity.getWindow().getDecorView()).contains("你好，在吗\n")));
	}

	@Test
	public void reentryWithoutServerShowsSavedMessagesWithoutRetry() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		MainActivity activity = openChat();
		assertTrue(Screens.untilLater(() -> {
			// Waits until both rows are saved in the message cache (read from id "0", up to 40),
			// so re-entry has something to show; a thrown read counts as not yet.
			try { return activity.runtime().messageCache().read("private", 1002, "0", 40).size() == 2; } catch (Exception e) { return false; }
		}));
		activity.onBackPressed();
		// With the server reset, the rows on re-entry must come from the saved cache; a history
		// request is still expected to be made.
		SERVER.reset();
		activity.openChat("private", 1002, "阿远");
		assertTrue(Screens.untilLater(() -> SERVER.request("im_history") != null && Screens.described(activity.getWindow().getDecorView()).contains("你好，在吗\n")));
		// The retry banner must not appear within 1,000 ms, so untilLater is expected to return
		// false.
		assertFalse(Screens.untilLater(() -> Screens.described(activity.getWindow().getDecorView()).contains("消息暂未同步"), 1_000));
	}
}
