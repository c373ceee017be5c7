/*
 * Tests for the personal creations list. One drives the fragment against a stubbed list endpoint
 * and checks the paging cursor and kind filter it sends. The other calls
 * PersonalCreationsRepository directly to check which page replies it rejects and how media URLs
 * are rewritten or dropped.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class PersonalCreationsFragmentTest {
	/**
	 * Builds a list reply for owner 1001. When more is true, next_before is the cursor c2;
	 * otherwise it is empty.
	 */
	private static String page(boolean more, String items) {
		return "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"has_more\":" + more + ",\"next_before\":\"" + (more ? "c2" : "") + "\",\"items\":[" + items + "]}}";
	}

	/** Works list page by page; a filter asks for its own kind from the start. */
	@Test
	public void worksListByPageAndKind() throws Exception {
		// Only the first request (empty before, kind all) gets the page with the completed image
		// and a cursor. Every other request, including the next page and the video filter, gets
		// the final page with the pending video.
		TestServer.INSTANCE.on("api_personal_creations_v1.php list", fields -> fields.get("before").isEmpty() && fields.get("kind").equals("all")
				? page(true, "{\"key\":\"img:a1\",\"kind\":\"image\",\"title\":\"海边日落\",\"status\":\"completed\",\"created_at\":\"5月1日\",\"urls\":[\"https://im.legacy.example/uploads/a.png\"]}")
				: page(false, "{\"key\":\"vid:b2\",\"kind\":\"video\",\"title\":\"雨夜短片\",\"status\":\"pending\",\"urls\":[]}"));
		MainActivity activity = Screens.start("1001");
		activity.show(new PersonalCreationsFragment(), true);
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "已完成 · 5月1日");
		Screens.tap(root, "更多作品");
		Screens.untilShown(activity, "排队中 · ");
		assertTrue(Screens.text(root).contains("海边日落"));
		Screens.tap(root, "视频");
		// Three list requests are expected: the first page, the page after tapping more, and the
		// video filter, which replaces the list instead of appending to it.
		Screens.until(() -> TestServer.INSTANCE.sent("list").size() == 3 && !Screens.text(root).contains("海边日落") && Screens.text(root).contains("雨夜短片"));
		// The joined kind|before pairs show that the filter starts again with an empty cursor
		// rather than reusing c2.
		assertEquals("all|,all|c2,video|", TestServer.INSTANCE.requests.stream().filter(f -> "list".equals(f.get("action"))).map(f -> f.get("kind") + "|" + f.get("before")).collect(Collectors.joining(",")));
	}

	/** A page must be the user's, bounded and well-keyed; media only from the known hosts over https. */
	@Test
	public void pageAndMediaRules() throws Exception {
		String ok = "{\"owner_uid\":\"1001\",\"has_more\":false,\"next_before\":\"\",\"items\":[{\"key\":\"img:a_1\",\"kind\":\"image\",\"urls\":[]}]}";
		PersonalCreationsRepository.validate(new JSONObject(ok), "1001", "all");
		// Each bad case changes one thing from ok: another owner, another requested kind, a key of
		// the wrong form, has_more true with an empty cursor, or a duplicated key. validate must
		// throw JSONException for every case.
		for (String[] bad : new String[][]{{ok, "1002", "all"}, {ok, "1001", "video"}, {ok.replace("img:a_1", "Img:a"), "1001", "all"},
				{ok.replace("false", "true"), "1001", "all"}, {ok.replace("}]", "},{\"key\":\"img:a_1\",\"kind\":\"image\",\"urls\":[]}]"), "1001", "all"}}) {
			// The AssertionError is not a JSONException, so reaching it escapes the catch and
			// fails the test with the offending inputs.
			try { PersonalCreationsRepository.validate(new JSONObject(bad[0]), bad[1], bad[2]); throw new AssertionError(bad[0] + bad[1] + bad[2]); }
			catch (org.json.JSONException expected) {}
		}
		// An http URL on the legacy upload host is rewritten to https on the upload host. A
		// non-upload path, an unknown host and a URL with user info each map to the empty string,
		// so their concatenation is empty.
		assertEquals("https://chat.studio.example/uploads/a.png", PersonalCreationsRepository.mediaUrl("http://im.legacy.example/uploads/a.png"));
		assertEquals("", PersonalCreationsRepository.mediaUrl("https://chat.studio.example/private/a.png")
				+ PersonalCreationsRepository.mediaUrl("https://evil.example/uploads/a.png") + PersonalCreationsRepository.mediaUrl("https://u:p@dl.studio.example/downloads/a"));
	}
}
