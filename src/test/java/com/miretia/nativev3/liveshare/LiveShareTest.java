/*
 * Tests sharing and reopening live-room cards. The first test drives the share-live screen as user
 * 1001: it checks the roster and the disabled send button, then reopens it with a card whose
 * revision has a leading zero and with an old-schema card. The second test runs LiveShareVerifier
 * over stubbed group-live pages, served in order, and checks which row counts as the same live. It
 * also round-trips a card through LiveShareLink, checking that altered links parse to null.
 */
package com.miretia.nativev3.liveshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.LiveCardOpenFragment;
import com.miretia.nativev3.ui.LiveShareFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveShareTest {
	/**
	 * Two 32-character values; row() gives the matching epoch only to the row whose id is ROOM.
	 */
	private static final String ROOM = "ab".repeat(16), EPOCH = "cd".repeat(16);
	/**
	 * The card every test starts from: owner 1002, group 77, created_at 1700000000, revision 3.
	 */
	private static final String CARD = "{\"type\":\"miretia_live_room\",\"schema\":\"miretia_native_group_live_v2\",\"room_id\":\"" + ROOM
			+ "\",\"epoch\":\"" + EPOCH + "\",\"owner_uid\":\"1002\",\"group_id\":\"77\",\"created_at\":\"1700000000\",\"revision\":\"3\",\"shared_at\":\"1700000100\"}";

	private static Bundle card(String raw) { Bundle args = new Bundle(); args.putString("card", raw); return args; }

	@Test
	public void sharingALiveListsOwnChatsAndWaitsForTheLiveServiceBeforeSending() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// The roster holds group 77, peer 1002 listed twice and the signed-in user 1001, whose own
		// entry the screen must hide.
		TestServer.INSTANCE.on("api_new_im.php get_roster", "{\"success\":true,\"data\":{\"sessions\":[{\"type\":\"group\",\"id\":77,\"name\":\"读书会\"},"
				+ "{\"type\":\"private\",\"id\":1002,\"name\":\"Alice\"},{\"type\":\"private\",\"id\":1001,\"name\":\"我自己\"},{\"type\":\"private\",\"id\":1002,\"name\":\"Alice\"}]}}");
		screen.open("share-live", card(CARD)).shows("Alice");
		assertTrue(Screens.page(screen.activity) instanceof LiveShareFragment);
		assertTrue(screen.text().contains("群 77 的直播"));
		assertFalse(screen.text().contains("我自己"));
		// Switching to the private-chat tab must drop the group from the list.
		screen.tap("私聊");
		assertFalse(screen.text().contains("读书会"));
		screen.tap("Alice");
		assertTrue(screen.text().contains("Alice\n确认发送"));
		// A peer is chosen and the confirm row shows, but its button stays disabled.
		assertFalse("no card goes out before the live service is ready", Screens.find(screen.activity.getWindow().getDecorView(), "确认发送", false).isEnabled());

		// The same card with revision "03" instead of "3" is not shown as shareable; the app falls
		// back to LiveCardOpenFragment with its incomplete-card notice.
		screen.open("share-live", card(CARD.replace("\"revision\":\"3\"", "\"revision\":\"03\"")));
		assertTrue(Screens.page(screen.activity) instanceof LiveCardOpenFragment);
		assertTrue(screen.text().contains("这条直播卡片信息不完整，尚未打开。"));
		// An old-schema card with a short numeric room id is recognised and shown as a legacy
		// live-room record.
		screen.open("share-live", card("{\"type\":\"miretia_live_room\",\"schema\":\"miretia_live_room_v1\",\"room_id\":\"42\"}"));
		assertTrue(screen.text().contains("旧版直播间记录"));
	}

	/**
	 * Builds one listed room. Only ROOM gets EPOCH; any other id gets a different epoch, so it can
	 * never match the card.
	 */
	private static JSONObject row(String id, long created, long revision, String mode) throws Exception {
		return new JSONObject().put("id", id).put("epoch", id.equals(ROOM) ? EPOCH : "ef".repeat(16)).put("group_id", 77).put("owner_uid", "1002")
				.put("created_at", created).put("revision", revision).put("mode", mode).put("status", "active");
	}

	/**
	 * Runs the verifier with a lister stub that answers inline with the next page in order. The
	 * callback records either the reason, when fresh is null, or the found revision together with
	 * how many pages were served. outcome.get(0) throws if verify has not reported by the time it
	 * returns.
	 */
	private static String verify(JSONObject... pages) throws Exception {
		LiveCard card = LiveCard.parse(CARD);
		List<String> outcome = new ArrayList<>();
		// A one-element array, so the lambda can count pages served.
		int[] served = {0};
		LiveShareVerifier.verify((group, before, callback) -> callback.result(true, pages[served[0]++], ""), card, () -> true,
				(fresh, reason) -> outcome.add(fresh == null ? reason : "found " + fresh.optLong("revision") + " after " + served[0]));
		return outcome.get(0);
	}

	@Test
	public void aSharedCardOpensOnlyWhileItsRoomIsStillTheSameLive() throws Exception {
		// The first page lists only another room, created at 1700000500, and says more follows
		// from a cursor at that row.
		JSONObject other = row("12".repeat(16), 1700000500L, 1, "live");
		JSONObject first = new JSONObject().put("group_id", "77").put("items", new org.json.JSONArray().put(other)).put("has_more", true)
				.put("next_before", new JSONObject().put("id", other.getString("id")).put("created_at", 1700000500L));
		JSONObject second = new JSONObject().put("group_id", "77").put("items", new org.json.JSONArray().put(row(ROOM, 1700000000L, 4, "live")))
				.put("has_more", false).put("next_before", JSONObject.NULL);
		// The room shows up on the second page at revision 4, which is not below the card's 3, so
		// it is found after 2 pages.
		assertEquals("found 4 after 2", verify(first, second));
		second.getJSONArray("items").put(0, row(ROOM, 1700000000L, 2, "live"));
		// Revision 2 is older than the card's 3, so the live is treated as ended, rebuilt or
		// changed.
		assertEquals("原直播已结束、重建或状态变化，未进入旧会话", verify(first, second));
		second.getJSONArray("items").put(0, row(ROOM, 1700000600L, 4, "live"));
		// created_at 1700000600 is later than the cursor's 1700000500, which the second page
		// should never list.
		assertEquals("a row newer than the cursor breaks the order", "原直播目录的身份或游标未完整匹配", verify(first, second));
		second.put("items", new org.json.JSONArray());
		// An empty second page with has_more false means the group no longer lists the live.
		assertEquals("当前原群目录中已无这场直播", verify(first, second));

		LiveCard card = LiveCard.parse(CARD);
		String link = LiveShareLink.url(card);
		assertEquals(card.encode(), LiveShareLink.parse(link).encode());
		// The custom-scheme form carries only the part after '#' of the web link and must decode
		// to the same card.
		assertEquals(card.encode(), LiveShareLink.parse("miretia://live/" + link.substring(link.indexOf('#') + 1)).encode());
		// Appending a suffix to the expected host is refused.
		assertNull(LiveShareLink.parse(link.replace("media.example", "media.example.evil")));
		// A query string before the fragment is refused.
		assertNull(LiveShareLink.parse(link.replace("#", "?x=1#")));
		// A group id of 2^53 is refused; 2^53 is one past the largest integer a double holds
		// exactly.
		assertNull(LiveShareLink.parse(link.replace(".77.", ".9007199254740992.")));
	}
}
