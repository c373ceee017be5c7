/*
 * Checks that the secure contacts screen lists only the online entries from a stubbed
 * online-directory reply, sorted by name rather than by reply order. It also checks that tapping a
 * listed contact opens a chat with that person.
 */
package com.miretia.nativev3.ui;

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
@Config(application = TestApplication.class)
public class SecureContactsFragmentTest {
	/**
	 * Builds one directory item as JSON text. An online row gets busy "available" and valid_for_ms
	 * 60000, while an offline row gets "unknown" and 0. For example, row("1004", "李四", false)
	 * yields online false. The name is spliced in unescaped, so it must not contain quotes or
	 * backslashes.
	 */
	private static String row(String uid, String name, boolean online) {
		return "{\"uid\":\"" + uid + "\",\"name\":\"" + name + "\",\"online\":" + online + ",\"busy\":\"" + (online ? "available" : "unknown")
				+ "\",\"can_message\":true,\"can_audio\":false,\"can_video\":false,\"valid_for_ms\":" + (online ? 60000 : 0) + "}";
	}

	@Test
	public void onlineContactsListedByPinyinAndOneOpensItsChat() throws Exception {
		TestServer.INSTANCE.on("online-directory", "{\"success\":true,\"data\":{\"schema\":\"miretia-online-directory-v1\",\"owner_uid\":\"1001\","
				+ "\"scope\":\"authorized_contacts_or_shared_groups\",\"has_more\":false,\"items\":["
				+ row("1003", "张三", true) + "," + row("1004", "李四", false) + "," + row("1002", "阿远", true) + "]}}");
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(new SecureContactsFragment(), true);
		// the directory hub waits out its 4 s minimum gap before the first load
		screen.later(4000);
		screen.shows("张三");
		String shown = screen.text();
		// The reply lists 1003 before 1002, yet 阿远 must appear above 张三, so the order comes from
		// the page's sorting and not from the server.
		assertTrue(shown.indexOf("阿远") < shown.indexOf("张三"));
		// The only offline row must be filtered out entirely.
		assertFalse(shown.contains("李四"));
		screen.tap("阿远");
		// The message input hint appearing is what shows that the chat screen replaced the list.
		screen.shows("输入消息");
		assertTrue(screen.text().contains("阿远"));
	}
}
