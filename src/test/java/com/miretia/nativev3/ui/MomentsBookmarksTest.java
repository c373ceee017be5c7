/*
 * Checks bookmarking a moment's text. feed() serves one post, 501, with a chosen visibility and
 * waits until it shows; MomentsTextActionsTest reuses it. The test bookmarks the post text from
 * its long-press menu and opens the community bookmarks through the display settings. It then
 * opens the saved entry and expects a detail request for post 501.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MomentsBookmarksTest {
	/** The feed showing one post by 小明 with the given visibility. */
	static ScreenDriver feed(String visibility) throws Exception {
		// Only the visibility varies between callers; the post has no likes or comments.
		TestServer.INSTANCE.on("api_moments_v3.php feed", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"scope\":\"all\",\"author_id\":\"0\",\"has_more\":false,"
				+ "\"items\":[{\"id\":\"501\",\"content\":\"春游去了西山\",\"visibility\":\"" + visibility + "\",\"author\":{\"id\":\"7\",\"name\":\"小明\"},"
				+ "\"like_count\":0,\"comment_count\":0,\"likes\":[],\"comments\":[]}]}}");
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(MomentsFragment.feed(), true);
		screen.shows("春游去了西山");
		return screen;
	}

	@Test
	public void postTextBookmarkedThenOpenedFromTheBookmarks() throws Exception {
		ScreenDriver screen = feed("public");
		screen.containing("春游去了西山").performLongClick();
		screen.idle();
		screen.choose("收藏文字");
		// The bookmarks list is reached through the community display settings action.
		screen.tapDescribed("社区显示设置");
		screen.choose("社区收藏");
		screen.until(() -> screen.text().contains("本机社区收藏"));
		// Only the leading part of the bookmark entry's label is given here.
		screen.choose("动态文字 · ");
		screen.until(() -> ScreenDriver.sent("detail") != null);
		// Opening the bookmark must fetch the detail of the same post.
		assertEquals("501", ScreenDriver.sent("detail").get("post_id"));
	}
}
