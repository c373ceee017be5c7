/*
 * Checks that the KTV page joins independent rooms over the rtc signaling fake, either from a
 * listed room card or from a typed invite code, and that a group room whose open reply is handled
 * while the page is stopped ends on a retry message. Each test starts the activity signed in as
 * 1001 and opens an RtcServer for that uid in try-with-resources, so the fake is closed even when
 * an assertion fails. Results are read two ways: from the rendered screen text, and from the
 * commands and requests the page actually sent to the fakes.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Independent KTV rooms joined from the KTV page, openly or by invite code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class KtvLivePageTest {
	/**
	 * The room card served by the HTTP fake for both the rooms list and the invite lookup. It
	 * reuses RtcServer.ROOM and RtcServer.EPOCH so that the join command and the live scope
	 * assertions match the card.
	 */
	private static final String CARD = "{\"scope\":\"independent\",\"group_id\":0,\"room_id\":\"" + RtcServer.ROOM + "\",\"epoch\":\"" + RtcServer.EPOCH
			+ "\",\"title\":\"老友金曲厅\",\"owner_uid\":\"1002\",\"owner_name\":\"老王\",\"listener_count\":4}";

	/** The KTV page with the room server answering joins with the room, this user in it. */
	private static View ktvPage(MainActivity activity, RtcServer server) {
		// The join reply must be registered before the page is opened. It marks the room as
		// independent KTV with group_id 0 and lists members 1002 and 1001, so the signed-in user
		// is already inside the room it describes.
		server.on("join", command -> new JSONObject().put("type", "room").put("room", RtcServer.live("1002", true).put("group_id", 0)
				.put("ktv_mode", true).put("ktv_independent", true).put("title", "老友金曲厅")
				.put("members", new JSONArray().put(new JSONObject().put("uid", "1002")).put(new JSONObject().put("uid", "1001")))));
		View root = activity.getWindow().getDecorView();
		// The KTV page is reached in two taps: the discovery tab first, then its KTV entry.
		tap(root, "发现");
		tap(root, "热爱KTV");
		return root;
	}

	@Test
	public void aListedRoomIsJoinedAndShown() throws Exception {
		// Registered before start so that the page's first rooms load already gets this one-card
		// reply.
		TestServer.INSTANCE.on("api_ktv_v1.php rooms", "{\"success\":true,\"data\":{\"independent_available\":true,\"rooms\":[" + CARD + "]}}");
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			View root = ktvPage(activity, server);
			assertTrue(waitFor(() -> text(root).contains("老友金曲厅\n老王 · 4 人在听\n进房\n")));
			tap(root, "进房");
			untilShown(activity, "歌房聊天");
			assertTrue(text(root).startsWith("老友金曲厅\n热爱 KTV\n直播歌房\n"));
			// A join from the list carries the card's room id and no invite code field.
			assertEquals(RtcServer.ROOM, server.command("join").getString("room_id"));
			assertFalse(server.command("join").has("ktv_invite_code"));
			// The live scope is the room id and the epoch joined by a colon.
			assertEquals(RtcServer.ROOM + ":" + RtcServer.EPOCH, activity.runtime().rtc.liveRoomScope());
		}
	}

	@Test
	public void aGroupRoomOpenAnsweredWhileAwayIsReleasedAfterReturning() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			View root = activity.getWindow().getDecorView();
			// Opens a group-5 room directly, bypassing the list; the test then waits until the
			// page has sent list_rooms.
			activity.show(KtvLivePage.listen(5, "群内点唱", RtcServer.ROOM, RtcServer.EPOCH, "moon-heart"), true);
			until(() -> server.command("list_rooms") != null);
			Fragment shown = page(activity);
			// The page is stopped right after list_rooms goes out, so its reply is handled while
			// the page is away. The clock is advanced 16 s while stopped and 17 s after onStart;
			// the page must then land on the unconfirmed-connection message instead of staying in
			// the room.
			shown.onStop();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			shown.onStart();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
			assertTrue(text(root), text(root).contains("连接还未确认，请重试"));
		}
	}

	@Test
	public void anInviteCodeIsCheckedLocallyThenCarriedByTheJoin() throws Exception {
		TestServer.INSTANCE.on("api_ktv_v1.php invite", "{\"success\":true,\"data\":{\"room\":" + CARD + "}}");
		MainActivity activity = start("1001");
		try (RtcServer server = new RtcServer("1001")) {
			View root = ktvPage(activity, server);
			tap(root, "邀请码进房");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			EditText code = (EditText) find(dialog.getWindow().getDecorView(), "24 位邀请代码", true);
			// Six characters fall short of the 24 the field asks for. The dialog shows its
			// incomplete-code error locally, and no invite request reaches the server.
			code.setText("abc123");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(text(dialog.getWindow().getDecorView()).contains("请输入完整邀请代码"));
			assertNull(TestServer.INSTANCE.request("invite"));
			// A full 24-character code typed in upper case. Both the invite lookup and the later
			// join receive it lower-cased, as the two final assertions check.
			code.setText("ABCDEF0123456789ABCDEF01");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			untilShown(activity, "歌房聊天");
			assertEquals("abcdef0123456789abcdef01", TestServer.INSTANCE.request("invite").get("code"));
			assertEquals("abcdef0123456789abcdef01", server.command("join").getString("ktv_invite_code"));
		}
	}
}
