/*
 * Checks that the moments feed shows likes and comments inline. The served post has like_count 3
 * with two likers and comment_count 2 with one comment. The card must list the two names with a
 * "查看全部3人" link, and the one comment with a "查看全部2条评论" link. Tapping the likers link requests the
 * likes endpoint, and the single extra liker it returns is added to the line.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MomentsFragmentTest {
	@Test
	public void likesAndCommentsShownInline() throws Exception {
		TestServer.INSTANCE.on("api_moments_v3.php feed", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"scope\":\"all\",\"author_id\":\"0\",\"has_more\":false,\"items\":[{"
				+ "\"id\":\"501\",\"content\":\"春游\",\"author\":{\"id\":\"7\",\"name\":\"小明\"},\"like_count\":3,\"comment_count\":2,"
				+ "\"likes\":[{\"id\":\"7\",\"name\":\"小明\"},{\"id\":\"8\",\"name\":\"小红\"}],"
				+ "\"comments\":[{\"id\":\"61\",\"author\":{\"id\":\"8\",\"name\":\"小红\"},\"content\":\"好看\"}]}]}}");
		TestServer.INSTANCE.on("api_moments_v3.php likes", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"post_id\":\"501\",\"has_more\":false,"
				+ "\"items\":[{\"id\":\"9\",\"name\":\"小刚\"}]}}");
		MainActivity activity = Screens.start("1001");
		activity.show(MomentsFragment.feed(), true);
		Screens.until(() -> Screens.text(activity.getWindow().getDecorView()).contains("春游"));
		String screen = Screens.text(activity.getWindow().getDecorView());
		// Names follow the heart and are joined with a full-width comma; the count link shows
		// like_count, not the number of names listed.
		assertTrue(screen.contains("♡ 小明，小红\n查看全部3人\n"));
		assertTrue(screen.contains("小红\n：好看\n查看全部2条评论\n"));
		// Further likers come page by page on request.
		Screens.find(activity.getWindow().getDecorView(), "查看全部3人", false).performClick();
		// The extra liker is appended after the two from the feed rather than replacing them.
		Screens.until(() -> Screens.text(activity.getWindow().getDecorView()).contains("♡ 小明，小红，小刚\n"));
	}
}
