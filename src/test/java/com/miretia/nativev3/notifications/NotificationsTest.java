/*
 * Tests message notifications end to end, and the per-chat queue behind them. ready() signs in,
 * enables notifications and message-state checks, and grants the post permission. It then scripts
 * two server actions before marking the IM socket ready: own_im_states reports the pushed message
 * as visible in its private chat, and push_receipt returns the title and body. The tests push
 * new_message events through ImServer and read what the shadowed NotificationManager shows.
 */
package com.miretia.nativev3.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miretia.nativev3.ImServer;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.ChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NotificationsTest {
	private static final TestServer server = TestServer.INSTANCE;
	/**
	 * The same 64-character hex string serves as both scope revision and content hash in the state
	 * reply.
	 */
	private static final String HASH = "cd".repeat(32);

	/** Signed in as 1001 with the IM socket ready and message notifications verified; the server proves any private message. */
	private static ScreenDriver ready(ImServer im) throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.notifications.enableAfterVerification();
		screen.runtime.api.enableMessageStatesAfterVerification();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		server.on("api_account_v3.php own_im_states", fields -> {
			// The reply echoes the requested peer, and takes the message id from message_ids with
			// every non-digit removed.
			String peer = fields.get("target_id"), id = fields.get("message_ids").replaceAll("[^0-9]", "");
			return "{\"success\":true,\"data\":{\"read_only\":true,\"absence_proves_recalled\":false,\"absence_proves_unsent\":false,"
					+ "\"cached_body_display_requires_verified_state\":true,\"read_mark_changed\":false,\"message_or_membership_written\":false,"
					+ "\"body_attachment_profile_or_stable_key_projected\":false,\"hash_semantics\":\"original_stored_utf8_bytes_before_media_url_normalization\","
					+ "\"scope\":{\"conv_type\":\"private\",\"target_id\":\"" + peer + "\",\"conv_id\":\"p_" + peer + "\",\"conversation_id\":\"p_1001_" + peer + "\"},"
					+ "\"scope_revision\":\"" + HASH + "\",\"session_delete\":null,\"retention_days\":0,\"retention_at\":null,\"requested_count\":1,"
					+ "\"states\":[{\"id\":\"" + id + "\",\"visibility\":\"visible\",\"record\":{\"id\":\"" + id + "\",\"sender_id\":\"" + peer + "\",\"receiver_id\":\"1001\","
					+ "\"status_raw\":\"sent\",\"msg_type\":\"text\",\"duration\":0,\"size\":\"0\",\"created_at\":\"2024-05-01 20:00:00\",\"content_sha256\":\"" + HASH + "\",\"thumb_sha256\":null}}]}}";
		});
		// The receipt echoes the sender and ids, and always supplies the same title and body.
		server.on("api_new_im.php push_receipt", fields -> "{\"success\":true,\"data\":{\"sender_id\":\"" + fields.get("target_id") + "\",\"message_id\":\""
				+ fields.get("message_id") + "\",\"target_id\":\"" + fields.get("target_id") + "\",\"conv_type\":\"private\",\"title\":\"Alice\",\"body\":\"晚上见\"}}");
		// The socket is marked ready only after both actions are scripted, so the first push finds
		// its answers.
		im.ready(screen, "1001");
		return screen;
	}

	private static String message(String sender, String id) {
		// A minimal push event: type, provider, private conversation, message id and sender.
		return "{\"type\":\"new_message\",\"provider\":\"miretia-newim-v1\",\"conv_type\":\"private\",\"msg_id\":\"" + id + "\",\"sender_id\":\"" + sender + "\"}";
	}

	private static List<Notification> shown() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Counts recorded requests of one action across all hosts.
	 */
	private static long sent(String action) { return server.requests.stream().filter(r -> action.equals(r.get("action"))).count(); }

	@Test
	public void aPushedMessageRaisesANotificationWhoseTapOpensTheChatOnce() throws Exception {
		try (ImServer im = new ImServer()) {
			ScreenDriver screen = ready(im);
			im.send(message("1002", "9001"));
			screen.untilLater(() -> shown().size() == 1);
			Notification notice = shown().get(0);
			assertEquals("Alice", notice.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("晚上见", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// The saved intent of the notification's PendingIntent is fed back as a new intent,
			// which is what a tap delivers.
			Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
			screen.controller.newIntent(new Intent(tap));
			screen.untilLater(() -> Screens.page(screen.activity) instanceof ChatFragment);
			// The chat opens on the sender, 1002.
			assertEquals(1002L, Screens.page(screen.activity).getArguments().getLong("target"));
			long reads = sent("own_im_states");
			// Replaying the same intent must trigger no further own_im_states read.
			screen.controller.newIntent(new Intent(tap));
			Screens.settle();
			assertEquals("a used ticket opens nothing", reads, sent("own_im_states"));
		}
	}

	@Test
	public void ownEchoesTheOpenChatAndMutedChatsRaiseNoNotification() throws Exception {
		try (ImServer im = new ImServer()) {
			ScreenDriver screen = ready(im);
			Bundle peer = new Bundle();
			peer.putString("uid", "1002");
			// Mutes 1002 through the contact note screen.
			screen.open("contact-note", peer).tap("消息免打扰");
			im.send(message("1002", "9001"));
			// The muted chat still fetches its receipt, so the count reaches 1.
			screen.untilLater(() -> sent("push_receipt") == 1);
			im.send(message("1001", "9002"));
			// Opening the chat with 1003 makes 9003 arrive in the open chat.
			screen.activity.openChat("private", 1003, "Bob");
			Screens.settle();
			im.send(message("1003", "9003"));
			im.send(message("1004", "9004"));
			// The receipts for muted 1002 and for 1004 make two; the own echo from 1001 and the
			// open chat fetch none.
			screen.untilLater(() -> sent("push_receipt") == 2 && !shown().isEmpty());
			NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, manager.getActiveNotifications().length);
			// The tag joins the conversation type and the peer, and only 1004's notice is active.
			assertEquals("miretia_im_private_1004", manager.getActiveNotifications()[0].getTag());
		}
	}

	@Test
	public void aBurstInOneChatSharesOneNoticeForItsNewestMessage() {
		LatestNoticeQueue queue = new LatestNoticeQueue();
		// The queue key joins type and target, as in private_1002 below.
		assertTrue(queue.offer(new LatestNoticeQueue.Notice("private", "1002", "999", "1002")));
		assertTrue(queue.offer(new LatestNoticeQueue.Notice("private", "1002", "1000", "1002")));
		// Ids compare as numbers: 1000 replaced 999 even though "999" sorts after "1000" as text,
		// and 998 is refused.
		assertFalse("an older id never replaces a newer one", queue.offer(new LatestNoticeQueue.Notice("private", "1002", "998", "1002")));
		// begin hands out the newest pending notice for the key and marks that chat as running.
		LatestNoticeQueue.Notice running = queue.begin("private_1002");
		assertEquals("1000", running.message);
		assertNull("one at a time per chat", queue.begin("private_1002"));
		queue.offer(new LatestNoticeQueue.Notice("private", "1002", "1001", "1002"));
		// A notice stops being current once a newer one is queued for its chat.
		assertFalse(queue.current(running));
		// finish returns true when a newer notice waits, and begin then hands out 1001.
		assertTrue("a newer message arrived meanwhile, so run again", queue.finish(running));
		assertEquals("1001", queue.begin("private_1002").message);
		// The running private_1002 plus 31 group chats make 32, so a 33rd chat is refused; the
		// running chat counts toward the limit.
		for (int i = 0; i < 31; i++) queue.offer(new LatestNoticeQueue.Notice("group", Integer.toString(10 + i), "5", "1003"));
		assertFalse("at most 32 chats wait", queue.offer(new LatestNoticeQueue.Notice("group", "99", "5", "1003")));
	}
}
