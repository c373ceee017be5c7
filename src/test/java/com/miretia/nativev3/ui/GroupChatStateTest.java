/*
 * Opens the chat of group 77 with one stored message and group meta naming 1002 as owner, and
 * checks that the owner badge shows next to that sender. It then replaces the meta stub with one
 * that has an empty my_role and no managers. After advancing the clock so the next poll runs, it
 * expects the message field disabled, the muted notice shown, and the badge gone.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.groupPage;
import static com.miretia.nativev3.HistoryPages.groupRow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class GroupChatStateTest {
	@Test
	public void ownersMessagesAreBadgedAndLosingMembershipStopsSending() throws Exception {
		TestServer server = TestServer.INSTANCE;
		server.on("api_social_v3.php im_history", groupPage("77", groupRow("301", "1002", "1001", "77", "周六七点集合")));
		// The managers entry with role owner for 1002 is what produces the badge checked below;
		// my_role member allows sending at first.
		server.on("api_new_im.php get_group_meta", "{\"success\":true,\"data\":{\"id\":77,\"name\":\"周末登山\",\"my_role\":\"member\","
				+ "\"managers\":[{\"user_id\":\"1002\",\"role\":\"owner\"}]}}");
		ScreenDriver screen = ScreenDriver.start();
		TestApplication.online(screen.activity);
		screen.activity.openChat("group", 77, "周末登山");
		screen.shows("周六七点集合");
		// The trailing newline makes the match end right after the badge on that line.
		screen.shows("UID 1002  群主\n");
		// the next poll no longer lists this account as a member
		server.on("api_new_im.php get_group_meta", "{\"success\":true,\"data\":{\"id\":77,\"name\":\"周末登山\",\"my_role\":\"\",\"managers\":[]}}");
		// Advances the scheduler by 16 000 ms so that the poll described above runs.
		screen.later(16_000);
		// Waits until a message field exists and is disabled, since it may be rebuilt or switched
		// after the meta reply.
		screen.until(() -> screen.view(EditText.class) != null && !screen.view(EditText.class).isEnabled());
		assertTrue(screen.text().contains("你已被禁言"));
		assertFalse(screen.text().contains("群主"));
	}
}
