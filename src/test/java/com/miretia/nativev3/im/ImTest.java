/*
 * Tests the parts of the messaging client that belong to one account: frames over an ImServer
 * socket, the waiting-text outbox, the stored history deletion mark, and conversation preferences.
 * Socket tests open an ImServer, start the screen as account 1001, and wait for ready before
 * sending frames. HTTP calls go to TestServer and are read back through sent. Each test checks
 * that data addressed to, or stored for, another uid or conversation is ignored or kept apart from
 * account 1001's.
 */
package com.miretia.nativev3.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.miretia.nativev3.ImServer;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.storage.AccountOutbox;
import com.miretia.nativev3.ui.SessionExpiredFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ImTest {
	private static final TestServer server = TestServer.INSTANCE;

	/**
	 * Filters the shared request log by action name, keeping send order.
	 */
	private static List<Map<String, String>> sent(String action) {
		return server.requests.stream().filter(r -> action.equals(r.get("action"))).collect(Collectors.toList());
	}

	/**
	 * Builds a secure call invite frame for one session, from one uid to another; the test varies
	 * each part to see which invites get a reject signal.
	 */
	private static String invite(String to, String from, String session) {
		return "{\"type\":\"secure_signal\",\"protocol\":\"miretia-secure-direct-v1\",\"kind\":\"invite\",\"to_uid\":\"" + to
				+ "\",\"from_uid\":\"" + from + "\",\"session_id\":\"" + session + "\"}";
	}

	@Test
	public void secureCallInvitesAreDeclinedOnceEachAndOnlyForThisAccount() throws Exception {
		try (ImServer im = new ImServer()) {
			ScreenDriver screen = ScreenDriver.start("1001");
			im.ready(screen, "1001");
			String session = "ab".repeat(16);
			server.on("api_secure_v3.php signal", "{\"success\":true,\"data\":{}}");
			// Of the six invites only two may be declined: the first from 1002, whose repeat is a
			// duplicate, and the one from 1004. The others are addressed to 1003, come from the
			// account itself, or carry the session id XYZ instead of 32 hex characters.
			im.send(invite("1001", "1002", session));
			im.send(invite("1001", "1002", session));
			im.send(invite("1003", "1002", "cd".repeat(16)));
			im.send(invite("1001", "1001", "ef".repeat(16)));
			im.send(invite("1001", "1002", "XYZ"));
			im.send(invite("1001", "1004", "12".repeat(16)));
			// Waits for two signals, then settles, so a late third signal would still be caught by
			// the size check.
			screen.until(() -> sent("signal").size() == 2);
			Screens.settle();
			Map<String, String> reject = sent("signal").get(0);
			assertEquals(session, reject.get("session_id"));
			assertEquals("1002", reject.get("peer_id"));
			assertEquals("reject", reject.get("kind"));
			assertEquals("{\"reason\":\"use_voice_or_video\"}", reject.get("payload"));
			assertTrue(reject.get("device_id").matches("[0-9a-f]{32}"));
			assertEquals(2, sent("signal").size());
			assertEquals("1004", sent("signal").get(1).get("peer_id"));
		}
	}

	@Test
	public void aReadyForAnotherAccountClosesTheSocket() throws Exception {
		try (ImServer im = new ImServer()) {
			ScreenDriver screen = ScreenDriver.start("1001");
			screen.until(() -> im.socket != null);
			// A ready frame naming 1002 while signed in as 1001 must close the socket with
			// WebSocket code 1008 and leave the client not ready, without any subscribe frame
			// sent.
			im.send("{\"type\":\"ready\",\"uid\":\"1002\",\"provider\":\"miretia-newim-v1\"}");
			screen.until(() -> im.closedWith == 1008);
			assertFalse(screen.runtime.im.ready());
			assertTrue(im.received.stream().noneMatch(frame -> frame.contains("subscribe")));
		}
	}

	@Test
	public void aCreditUpdateBarringSignInEndsTheSession() throws Exception {
		try (ImServer im = new ImServer()) {
			ScreenDriver screen = ScreenDriver.start("1001");
			im.ready(screen, "1001");
			// A barring update for another user and an allowing one for this user leave the
			// session alone; only login_allowed false for 1001 brings up SessionExpiredFragment.
			im.send("{\"type\":\"credit_updated\",\"user_id\":\"1002\",\"login_allowed\":false}");
			im.send("{\"type\":\"credit_updated\",\"user_id\":\"1001\",\"login_allowed\":true}");
			Screens.settle();
			assertEquals("1001", screen.runtime.sessions.capture().stamp.uid);
			im.send("{\"type\":\"credit_updated\",\"user_id\":\"1001\",\"login_allowed\":false}");
			screen.until(() -> Screens.page(screen.activity) instanceof SessionExpiredFragment);
		}
	}

	@Test
	public void aWaitingTextIsSentInTheForegroundAndOnlyForItsOwnAccount() throws Exception {
		// Gives the active network internet capability through the Robolectric shadows before the
		// screen starts.
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
		server.on("api_new_im.php send_message", "{\"success\":true,\"data\":{\"msg_id\":\"7001\"}}");
		// A message queued in account 1002's own outbox, sealed with the same SecretBox owner
		// name, must never be sent by 1001's runtime.
		new AccountOutbox(RuntimeEnvironment.getApplication(), "1002", new SecretBox("com.miretia.reai3"))
				.enqueue("{\"conv_type\":\"private\",\"target_id\":\"1003\",\"group_id\":\"0\",\"msg_type\":\"text\",\"content\":\"not mine\"}");
		ScreenDriver screen = ScreenDriver.start("1001");
		// queueText returns the client message id that the send request must carry; the content
		// goes out trimmed.
		String queued = new NewImRepository(screen.runtime.api, screen.runtime.sessions, screen.runtime.outbox()).queueText("private", 1002, " 晚上见 ");
		screen.runtime.waitingMessages.trigger();
		screen.until(() -> sent("send_message").size() == 1);
		Map<String, String> message = sent("send_message").get(0);
		assertEquals(queued, message.get("client_msg_id"));
		assertEquals("1002", message.get("target_id"));
		assertEquals("晚上见", message.get("content"));
		// Waits until the outbox entry turns accepted after the msg_id answer; a lookup error
		// counts as not yet.
		screen.until(() -> { try { return "accepted".equals(screen.runtime.outbox().getByClientId(queued).state); } catch (Exception e) { return false; } });
		// A second trigger after acceptance must not send the entry again.
		screen.runtime.waitingMessages.trigger();
		Screens.settle();
		assertEquals("sent once, never the other account's", 1, sent("send_message").size());
	}

	/**
	 * Builds an empty read-only history page for the private 1001 and 1002 conversation, with the
	 * given scope revision and deletion mark.
	 */
	private static OwnMessageHistory.Page emptyPage(String revision, String deletedThrough) throws Exception {
		return new OwnMessageHistory.Page(new JSONObject("{\"read_only\":true,\"recalled_excluded\":true,\"client_tombstones_take_precedence\":true,"
				+ "\"read_mark_changed\":false,\"message_or_membership_written\":false,\"order\":\"chronological\",\"scope\":{\"conv_type\":\"private\","
				+ "\"target_id\":\"1002\",\"conv_id\":\"p_1002\",\"conversation_id\":\"p_1001_1002\"},\"scope_revision\":\"" + revision + "\","
				+ "\"session_delete\":{\"deleted_message_id\":\"" + deletedThrough + "\",\"deleted_at\":null},\"retention_days\":0,\"retention_at\":null,"
				+ "\"messages\":[],\"has_more\":false,\"oldest_id\":null,\"newest_id\":null,\"next_before\":null,\"next_since\":null}"), "1001", "private", "1002", null, null);
	}

	@Test
	public void historyVisibilityKeepsItsDeletionMarkPerAccountAndConversation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String revision = "ab".repeat(32);
		AccountHistoryVisibility history = new AccountHistoryVisibility(context, "1001", "private", 1002);
		// A deletion mark of 500 hides message 500 and earlier, while 501 stays visible.
		history.accept(emptyPage(revision, "500"), false);
		assertFalse(history.visible("500"));
		assertTrue(history.visible("501"));
		// A later page with mark 300 leaves the mark at 500, so 400 stays hidden.
		history.accept(emptyPage(revision, "300"), false);
		assertFalse("the mark never moves back", history.visible("400"));
		// A page with another scope revision throws ScopeChanged instead of moving the mark to
		// 900.
		try { history.accept(emptyPage("cd".repeat(32), "900"), false); fail("another revision accepted"); }
		catch (AccountHistoryVisibility.ScopeChanged expected) { }
		// A new instance for the same account and conversation reads the stored mark; swapped ids
		// or the group type start with no mark.
		assertFalse("kept on disk", new AccountHistoryVisibility(context, "1001", "private", 1002).visible("500"));
		assertTrue(new AccountHistoryVisibility(context, "1002", "private", 1001).visible("1"));
		assertTrue(new AccountHistoryVisibility(context, "1001", "group", 1002).visible("1"));
		// block hides every message, 9999 included, and new instances read it back.
		history.block();
		assertFalse(new AccountHistoryVisibility(context, "1001", "private", 1002).visible("9999"));
	}

	@Test
	public void conversationPreferencesStayWithTheirAccountAndRefuseACorruptFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConversationPreferences mine = new ConversationPreferences(context, "1001");
		// Each value is read back through a new instance, so every set call is stored by the time
		// it returns.
		mine.setMuted("group", 77, true);
		mine.setPinned("private", 2, true);
		mine.setNote(1002, "老同学");
		ConversationPreferences reread = new ConversationPreferences(context, "1001");
		assertTrue(reread.muted("group", 77));
		assertTrue("a pin the user set on the service inbox stays", reread.pinned("private", 2));
		assertEquals("老同学", reread.note(1002));
		assertFalse(new ConversationPreferences(context, "1002").muted("group", 77));
		// A 41-character note is one over the limit and is refused.
		try { mine.setNote(1002, "长".repeat(41)); fail("note over 40"); } catch (IllegalArgumentException expected) { }
		// Group id 0 is refused even when only reading.
		try { mine.muted("group", 0); fail("group 0"); } catch (IllegalArgumentException expected) { }
		// Writes the preferences section for a fresh account 1003 straight through
		// SupportTextDraftStore, with a pin on private:2, and checks that loading drops that pin.
		new SupportTextDraftStore(context, "1003", "im_local_preferences").save(new JSONObject().put("pins", new JSONObject().put("private:2", true)));
		assertFalse("the old service-inbox pin is migrated away", new ConversationPreferences(context, "1003").pinned("private", 2));
		// A muted section holding a string makes the constructor throw rather than start with
		// empty preferences.
		new SupportTextDraftStore(context, "1004", "im_local_preferences").save(new JSONObject().put("muted", "x"));
		try { new ConversationPreferences(context, "1004"); fail("corrupt section read"); } catch (Exception expected) { }
	}
}
