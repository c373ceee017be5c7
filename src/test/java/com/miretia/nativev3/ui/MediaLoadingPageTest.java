/*
 * Checks how the media-loading page handles voice and video messages. open() has the test server
 * answer im_message with a one-row history page for message 501 and shows the loading page for it.
 * Accepted media opens a player that shows its type with a duration or a forward action. Rows with
 * an unknown type, another origin, a query string or too large a size get a toast and no player.
 * The activity field is shared by open() and the tests, so each test builds and signs in an
 * activity before calling open().
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.text;
import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.domain.ImageMessageSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MediaLoadingPageTest {
	/**
	 * Set by each test before open() runs; open() and the wait lambdas read it.
	 */
	private MainActivity activity;

	/** Has the server answer message 501 of the chat with 1002 with one row, then opens it as the chat does. */
	private void open(String type, String url, String size) throws Exception {
		// Only "video" gets a video proof; "voice" and any other type, such as the refused
		// "audio", get a voice proof whose raw_msg_type still names that type.
		String proof = type.equals("video") ? "video" : "voice";
		// The row's size is passed as a string, and its duration is always 7, which the voice
		// player shows.
		JSONObject row = new JSONObject().put("id", "501").put("conv_id", "p_1002").put("sender_id", "1002").put("receiver_id", "1001")
				.put("msg_type", type).put("content", url).put("thumb", JSONObject.NULL).put("duration", 7).put("size", size)
				.put("status_raw", "normal").put("created_at", "2026-01-02 10:00:00").put("is_mine", false).put("public_author", JSONObject.NULL)
				.put(proof + "_proof", new JSONObject().put("schema", "original-" + proof + "-v1").put("raw_msg_type", type)
						.put("content_sha256", ImageMessageSource.sha("body")).put("resolved_url_sha256", ImageMessageSource.sha(url)));
		// Page-level fields for a read-only chronological page with a single message, scoped to
		// the private chat with 1002.
		JSONObject page = new JSONObject().put("read_only", true).put("recalled_excluded", true).put("client_tombstones_take_precedence", true)
				.put("read_mark_changed", false).put("message_or_membership_written", false).put("order", "chronological")
				.put("scope", new JSONObject().put("conv_type", "private").put("target_id", "1002").put("conversation_id", "p_1001_1002").put("conv_id", "p_1002"))
				.put("scope_revision", ImageMessageSource.sha("scope")).put("session_delete", JSONObject.NULL).put("retention_days", 0)
				.put("retention_at", JSONObject.NULL).put("messages", new JSONArray().put(row)).put("has_more", false)
				.put("oldest_id", "501").put("newest_id", "501").put("next_before", JSONObject.NULL).put("next_since", JSONObject.NULL);
		// Registered inside open(), so each media case gets its own answer row.
		TestServer.INSTANCE.on("api_social_v3.php im_message", new JSONObject().put("success", true).put("data", page).toString());
		activity.show(MediaLoadingPage.open("private", 1002, "501"), true);
		// The loading text disappears on both outcomes, a player or a refusal, so callers make
		// their own checks afterwards.
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("加载中…")));
	}

	@Test
	public void voiceAndVideoMessagesOpenTheirPlayers() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApplication.signIn(activity.runtime(), "1001");
		// An accepted voice clip at size 300000, shown with its 7 second duration.
		open("voice", "https://media.sample-host.example/uploads/voice/a1.m4a", "300000");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("语音\n") && text(activity.getWindow().getDecorView()).contains("   7″")));
		open("video", "https://media.sample-host.example/uploads/video/b1.mp4", "4000000");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("视频\n") && text(activity.getWindow().getDecorView()).contains("转发")));
	}

	@Test
	public void mediaOutsideTheStaticOriginOrOverItsLimitIsNotOpened() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApplication.signIn(activity.runtime(), "1001");
		// Each case breaks one rule: "audio" at another origin; voice at 9000000 where 300000
		// passed; video with "?x=1" appended; video at 60000000 where 4000000 passed.
		String[][] refused = {{"audio", "https://elsewhere.example/uploads/voice/a1.m4a", "300000"},
				{"voice", "https://media.sample-host.example/uploads/voice/a1.m4a", "9000000"},
				{"video", "https://media.sample-host.example/uploads/video/b1.mp4?x=1", "4000000"},
				{"video", "https://media.sample-host.example/uploads/video/b1.mp4", "60000000"}};
		for (String[] media : refused) {
			// Clearing the toast record stops the previous case's toast from satisfying this
			// case's wait.
			ShadowToast.reset();
			open(media[0], media[1], media[2]);
			assertTrue(waitFor(() -> "附件暂不可读取".equals(ShadowToast.getTextOfLatestToast())));
			// Neither the video player's "转发" nor the voice duration mark may be on screen.
			assertFalse(text(activity.getWindow().getDecorView()).contains("转发") || text(activity.getWindow().getDecorView()).contains("″"));
		}
	}
}
