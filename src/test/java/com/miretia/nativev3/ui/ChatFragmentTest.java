package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screen;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChatFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	private static final String HELLO = row("101", "1002", "1001", "1002", "你好，在吗"), REPLY = row("102", "1001", "1002", "1002", "在的");

	private MainActivity openChat() throws Exception {
		MainActivity activity = Screen.start("1001");
		activity.openChat("private", 1002, "阿远");
		return activity;
	}

	private void send(MainActivity activity, String text) throws Exception {
		assertTrue(Screen.until(() -> Screen.text(activity).contains("在的")));
		((android.widget.EditText) Screen.find(activity, "输入消息")).setText(text);
		Screen.tap(activity, "发送");
	}

	@Test
	public void showsTheConversationsMessages() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		MainActivity activity = openChat();
		assertTrue(Screen.until(() -> Screen.text(activity).contains("你好，在吗\n") && Screen.text(activity).contains("在的\n")));
		assertEquals("1002", SERVER.request("im_history").get("target_id"));
	}

	@Test
	public void sentTextIsAcceptedThenConfirmedByReadback() throws Exception {
		String sent = row("103", "1001", "1002", "1002", "晚上见");
		SERVER.on("api_social_v3.php im_history", fields -> fields.containsKey("since_id") ? page("1001", "1002", sent) : page("1001", "1002", HELLO, REPLY));
		SERVER.on("api_new_im.php send_message", "{\"success\":true,\"data\":{\"msg_id\":\"103\"}}");
		MainActivity activity = openChat();
		send(activity, "晚上见");
		assertTrue(Screen.until(() -> SERVER.request("send_message") != null && Screen.text(activity).contains("晚上见，服务器已接收")));
		Map<String, String> fields = SERVER.request("send_message");
		assertEquals("晚上见|private|1002|text", fields.get("content") + "|" + fields.get("conv_type") + "|" + fields.get("target_id") + "|" + fields.get("msg_type"));
		assertTrue(Screen.until(() -> !Screen.text(activity).contains("晚上见，") && Screen.text(activity).contains("晚上见\n")));
		assertEquals("", ((android.widget.EditText) Screen.find(activity, "输入消息")).getText().toString());
	}

	@Test
	public void refusedSendOffersRetry() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		SERVER.on("api_new_im.php send_message", "{\"success\":false,\"msg\":\"对方已设置拒收\"}");
		MainActivity activity = openChat();
		send(activity, "晚上见");
		assertTrue(Screen.until(() -> Screen.text(activity).contains("晚上见，发送失败，轻点重试")));
	}

	@Test
	public void failedHistoryReadOffersRetryThenShowsRows() throws Exception {
		MainActivity activity = openChat();
		assertTrue(Screen.until(() -> Screen.find(activity, "消息暂未同步，点击重试") != null));
		assertFalse(Screen.text(activity).contains("你好，在吗"));
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		Screen.tap(activity, "消息暂未同步，点击重试");
		assertTrue(Screen.until(() -> Screen.text(activity).contains("你好，在吗\n")));
	}

	@Test
	public void reentryWithoutServerShowsSavedMessagesWithoutRetry() throws Exception {
		SERVER.on("api_social_v3.php im_history", page("1001", "1002", HELLO, REPLY));
		MainActivity activity = openChat();
		assertTrue(Screen.until(() -> {
			try { return activity.runtime().messageCache().read("private", 1002, "0", 40).size() == 2; } catch (Exception e) { return false; }
		}));
		activity.onBackPressed();
		SERVER.reset();
		activity.openChat("private", 1002, "阿远");
		assertTrue(Screen.until(() -> SERVER.request("im_history") != null && Screen.text(activity).contains("你好，在吗\n")));
		assertFalse(Screen.until(() -> Screen.text(activity).contains("消息暂未同步"), 1_000));
	}
}
