/*
 * Tests posting a moment from the composer. compose() serves an empty feed, opens the composer
 * from the feed's "发布动态" action and types the text. The tests post text only, post with a picked
 * photo that is uploaded first, and recover from an unconfirmed post. The create request must
 * carry a client_id, and the receipt check sends the same id, so an unconfirmed post is checked
 * rather than posted again.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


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
public class MomentsComposerFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * Create answer shared by the posting tests; the new post id is 601.
	 */
	private static final String POSTED = "{\"success\":true,\"data\":{\"id\":\"601\"}}";

	/** The community feed with the composer opened from its camera action and text typed. */
	private static ScreenDriver compose(String text) throws Exception {
		SERVER.on("api_moments_v3.php feed", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"scope\":\"all\",\"author_id\":\"0\",\"has_more\":false,\"items\":[]}}");
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(MomentsFragment.feed(), true);
		screen.idle();
		screen.tapDescribed("发布动态");
		screen.shows("发表动态");
		screen.type("这一刻的想法…", text);
		return screen;
	}

	@Test
	public void textMomentPosted() throws Exception {
		SERVER.on("api_moments_v3.php create", POSTED);
		ScreenDriver screen = compose("春游真开心");
		screen.tap("发表");
		// The post counts as done once the composer title is gone.
		screen.until(() -> !screen.text().contains("发表动态"));
		Map<String, String> create = ScreenDriver.sent("create");
		// With nothing chosen, the post is public and media_ids is an empty JSON list.
		assertEquals("春游真开心|public|[]", create.get("content") + "|" + create.get("visibility") + "|" + create.get("media_ids"));
		// A client_id must be present even on a plain text post.
		assertNotNull(create.get("client_id"));
	}

	@Test
	public void photoMomentUploadsThePhotoThenPostsItsId() throws Exception {
		// The upload answers with a 32-character id, which must come back as the only element of
		// media_ids.
		SERVER.on("api_moments_v3.php upload", "{\"success\":true,\"data\":{\"id\":\"" + "e".repeat(32) + "\"}}");
		SERVER.on("api_moments_v3.php create", POSTED);
		ScreenDriver screen = compose("山顶");
		screen.tapDescribed("添加照片或视频");
		screen.choose("选择图片");
		screen.pick("content://media.example/photo/8", ScreenDriver.photo());
		screen.tap("发表");
		screen.until(() -> ScreenDriver.sent("create") != null);
		// media_ids is a JSON array holding the uploaded id, sent together with the typed text.
		assertEquals("[\"" + "e".repeat(32) + "\"]|山顶", ScreenDriver.sent("create").get("media_ids") + "|" + ScreenDriver.sent("create").get("content"));
	}

	@Test
	public void unconfirmedPostIsCheckedByItsReceiptNotPostedTwice() throws Exception {
		// This test registers no create answer of its own before posting; the composer must then
		// show its pending-confirmation prompt.
		ScreenDriver screen = compose("春游真开心");
		screen.tap("发表");
		screen.shows("结果待确认，点击核对后继续");
		// The receipt says found, so "核对" closes the composer without a second create.
		SERVER.on("api_moments_v3.php receipt", "{\"success\":true,\"data\":{\"found\":true}}");
		screen.tap("核对");
		screen.until(() -> !screen.text().contains("发表动态"));
		// The receipt is looked up by the client_id that the create carried.
		assertEquals(ScreenDriver.sent("create").get("client_id"), ScreenDriver.sent("receipt").get("client_id"));
		assertEquals(1, ScreenDriver.count("create"));
	}
}
