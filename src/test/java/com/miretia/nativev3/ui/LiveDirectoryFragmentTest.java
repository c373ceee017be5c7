/*
 * Checks a group's live directory as read over the rtc signaling connection: the listing, opening
 * a live in the group chat, and the page refusing a listing that breaks the cursor rules.
 * watchListedLive is shared with LiveProductShelfTest, and the rooms helper builds list_rooms
 * replies with a chosen next cursor.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A group's live directory, read over the rtc signaling connection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveDirectoryFragmentTest {
	/** Lists 1002's video live in group 5's directory and taps 观看, which opens it in the group chat. */
	static void watchListedLive(MainActivity activity, RtcServer server) throws Exception {
		// The fake lists a single video live owned by 1002.
		server.lists(RtcServer.live("1002", false));
		activity.show(LiveDirectoryFragment.create(5), true);
		untilShown(activity, "1 场直播中");
		assertTrue(text(activity.getWindow().getDecorView()).contains("周末歌会\n主播 1002 · 视频直播 · 3 人观看\n分享\n观看\n"));
		tap(activity.getWindow().getDecorView(), "观看");
		untilShown(activity, "群直播中");
	}

	@Test
	public void listsTheGroupsLivesAndOpensOneInTheGroupChat() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			watchListedLive(activity, server);
			// The directory asks for group 5's rooms.
			assertEquals(5, server.command("list_rooms").getLong("group_id"));
			// 12609 is the id the activity's page container is looked up by.
			assertTrue(activity.getFragmentManager().findFragmentById(12609) instanceof ChatFragment);
			assertEquals(RtcServer.ROOM + ":" + RtcServer.EPOCH, activity.runtime().rtc.liveRoomScope());
		}
	}

	@Test
	public void aPageBreakingTheCursorRulesIsRefused() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			// The older room gets its own id and an earlier created_at, so the two rooms can be
			// ordered.
			JSONObject newer = RtcServer.live("1002", false), older = RtcServer.live("1003", true)
					.put("id", "00000000000000000000000000000001").put("created_at", 1_600_000_000L);
			// The same room twice, rooms not running older, and a next cursor other than the last room.
			RtcServer.Reply[] bad = {
					command -> rooms(false, null, newer, newer),
					command -> rooms(false, null, older, newer),
					command -> rooms(true, newer, newer, older)};
			// The first bad reply opens the directory and each later one is fetched by tapping
			// retry. Every one of them must end on the load-error message.
			for (RtcServer.Reply reply : bad) {
				server.on("list_rooms", reply);
				if (reply == bad[0]) activity.show(LiveDirectoryFragment.create(5), true);
				else tap(activity.getWindow().getDecorView(), "重试");
				untilShown(activity, "暂时无法获取群内直播，请重试。");
			}
			// A valid page: two distinct rooms, newest first, with more to come and next_before
			// pointing at the last room. More to come is shown as "2+".
			server.on("list_rooms", command -> rooms(true, older, newer, older));
			tap(activity.getWindow().getDecorView(), "重试");
			untilShown(activity, "2+ 场直播中");
		}
	}

	/**
	 * Builds a list_rooms reply for group 5. next_before is JSON null when last is null, otherwise
	 * it holds last's id and created_at.
	 */
	private static JSONObject rooms(boolean more, JSONObject last, JSONObject... items) throws org.json.JSONException {
		return new JSONObject().put("type", "rooms").put("group_id", 5).put("has_more", more).put("items", new JSONArray(java.util.Arrays.asList(items)))
				.put("next_before", last == null ? JSONObject.NULL : new JSONObject().put("id", last.getString("id")).put("created_at", last.getLong("created_at")));
	}
}
