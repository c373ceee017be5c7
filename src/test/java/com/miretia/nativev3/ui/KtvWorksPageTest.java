/*
 * Checks the list of all KTV works: a public work is shown with no rating, a rating is picked in a
 * dialog and sent, and the work's line updates from the rate reply. WORK is deliberately left
 * without its closing brace, so each reply can either close it directly or append rating fields
 * first.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class KtvWorksPageTest {
	private static final String WORK = "{\"id\":\"00112233445566778899aabbccddeeff\",\"track_id\":\"moon-heart\",\"title\":\"月亮代表我的心\",\"artist\":\"邓丽君\","
			+ "\"caption\":\"周末练歌\",\"visibility\":\"public\",\"owner_uid\":\"1002\",\"duration_ms\":200000";

	@Test
	public void aPublicWorkIsListedAndRated() throws Exception {
		// Closes WORK with "}" and reports no further pages.
		TestServer.INSTANCE.on("api_ktv_works_v1.php list", "{\"success\":true,\"data\":{\"works\":[" + WORK + "}],\"has_more\":false}}");
		// The rate reply appends count, average and the viewer's own rating after WORK before
		// closing it.
		TestServer.INSTANCE.on("api_ktv_works_v1.php rate", "{\"success\":true,\"data\":{\"work\":" + WORK
				+ ",\"rating_count\":1,\"rating_average\":4,\"viewer_rating\":4}}}");
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		tap(root, "发现");
		tap(root, "热爱KTV");
		tap(root, "全部作品");
		// Before any rating the work shows the no-rating label, together with the listen and rate
		// buttons.
		assertTrue(waitFor(() -> text(root).contains("月亮代表我的心\n周末练歌\n邓丽君 · 热爱号 1002\n暂无评分\n收听\n评分\n")));
		tap(root, "评分");
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		// Item index 3 is the fourth choice, which is sent as score 4.
		shadowOf(rating).clickOnItem(3);
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The average is shown with one decimal, and the button changes to the change-rating
		// label.
		assertTrue(waitFor(() -> text(root).contains("4.0 分 · 1 人评分\n收听\n改评分\n")));
		Map<String, String> sent = TestServer.INSTANCE.request("rate");
		assertEquals("00112233445566778899aabbccddeeff", sent.get("work_id"));
		assertEquals("4", sent.get("score"));
	}
}
