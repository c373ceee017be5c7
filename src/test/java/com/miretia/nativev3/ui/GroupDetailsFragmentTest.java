/*
 * Opens the group-info page of group 77 from a stubbed invitation group reply. The caller decides
 * can_manage, and the stub lists owner 1001 and member 1002. In one path the owner opens member
 * management and removes 1002; the test then checks the kick request and a second member list
 * load. In the other path a plain member sees no management entry and can enter the chat. On the
 * moderation page that member sees no dissolve action, and tapping a member opens a profile.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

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
public class GroupDetailsFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	private static ScreenDriver groupInfo(boolean manage) throws Exception {
		// Concatenating the boolean writes true or false as a bare JSON literal.
		SERVER.on("api_invitation_v1.php group", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"group_id\":77,\"name\":\"周末登山\","
				+ "\"notice\":\"周六七点集合\",\"code\":\"K7Q2\",\"member_count\":2,\"can_manage\":" + manage + ",\"join_mode\":\"free\",\"members\":["
				+ "{\"uid\":1001,\"name\":\"我\",\"role\":\"owner\"},{\"uid\":1002,\"name\":\"阿远\",\"role\":\"member\"}]}}");
		Bundle args = new Bundle();
		args.putString("group_id", "77");
		// Opens the page by its "group-info" route, passing the group id as a string argument.
		ScreenDriver screen = ScreenDriver.start().open("group-info", args);
		// Waiting for the notice gives both tests a fully loaded page to start from.
		screen.shows("周六七点集合");
		return screen;
	}

	@Test
	public void ownerRemovesAMemberFromTheGroupInfo() throws Exception {
		// The meta, member and kick stubs are set before the page opens, because the management
		// screen requests them as soon as it is shown.
		SERVER.on("api_new_im.php get_group_meta", "{\"success\":true,\"data\":{\"id\":77,\"my_role\":\"owner\"}}");
		SERVER.on("api_new_im.php get_group_members", "{\"success\":true,\"data\":{\"group_id\":77,\"has_more\":false,\"members\":["
				+ "{\"id\":\"1001\",\"display_name\":\"我\",\"role\":\"owner\"},{\"id\":\"1002\",\"display_name\":\"阿远\",\"role\":\"member\"}]}}");
		SERVER.on("api_new_im.php admin_kick_user", "{\"success\":true,\"data\":{}}");
		ScreenDriver screen = groupInfo(true);
		assertTrue(screen.text().contains("周末登山"));
		screen.tap("群成员管理");
		screen.shows("阿远");
		screen.tap("阿远");
		screen.choose("移出群聊");
		screen.confirm();
		screen.until(() -> ScreenDriver.sent("admin_kick_user") != null);
		Map<String, String> kick = ScreenDriver.sent("admin_kick_user");
		// A mute of "0" shows that the member was removed without also being muted.
		assertEquals("77|1002|0", kick.get("group_id") + "|" + kick.get("target_user_id") + "|" + kick.get("mute"));
		// Two member list requests mean the list was loaded once on opening and again after the
		// removal succeeded.
		screen.until(() -> ScreenDriver.count("get_group_members") == 2);
	}

	@Test
	public void memberEntersTheChatButManagesNoOne() throws Exception {
		ScreenDriver screen = groupInfo(false);
		// With can_manage false the 群成员管理 entry is not built at all.
		assertFalse(screen.text().contains("群成员管理"));
		screen.tap("进入群聊");
		screen.shows("输入消息");
		// These stubs are registered after the chat opens but before the moderation page is shown,
		// which is when the page requests them.
		SERVER.on("api_new_im.php get_group_meta", "{\"success\":true,\"data\":{\"id\":77,\"my_role\":\"member\"}}");
		SERVER.on("api_new_im.php get_group_members", "{\"success\":true,\"data\":{\"group_id\":77,\"has_more\":false,\"members\":["
				+ "{\"id\":\"1002\",\"display_name\":\"阿远\",\"role\":\"owner\"}]}}");
		screen.activity.show(GroupModerationFragment.create(77), true);
		screen.shows("阿远");
		// With my_role member, no 解散群聊 action appears, even though the list itself loads.
		assertFalse(screen.text().contains("解散群聊"));
		screen.tap("阿远");
		// For a member, tapping a name opens 个人资料 instead of a management menu.
		screen.shows("个人资料");
	}
}
