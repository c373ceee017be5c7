/*
 * Robolectric tests of the public notice list and detail, opened through the notice-list detail
 * page after announcement reads are enabled. Stubbed replies carry the read-only flags in FLAGS
 * plus paging fields. One test opens a notice and checks that its HTML body is shown as plain text
 * with no link spans. The other follows the next_before cursor and expects a page overlapping the
 * first to be refused with an error.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PublicNoticeFragmentTest {
	private static final String FLAGS = "\"read_only\":true,\"scope\":\"original_global_announcements\",\"personalized_campaign_included\":false,\"read_mark_updated\":false";

	/**
	 * next is inserted raw into the JSON, so callers pass either null or an already quoted id such
	 * as "71".
	 */
	private static String page(boolean more, String next, String... items) {
		return "{\"success\":true,\"data\":{" + FLAGS + ",\"page_size\":30,\"has_more\":" + more + ",\"next_before\":" + next
				+ ",\"items\":[" + String.join(",", items) + "]}}";
	}

	private static String item(String id, String title) {
		return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"created_at\":\"2026-01-02 09:00\"}";
	}

	private ScreenDriver open() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enableAnnouncementReadsAfterVerification();
		return screen.open("notice-list", new Bundle());
	}

	@Test
	public void noticeOpenedFromTheListIsReadWithoutItsLinks() throws Exception {
		TestServer.INSTANCE.on("api_account_v3.php own_announcements", page(false, "null", item("12", "春节放假安排")));
		TestServer.INSTANCE.on("api_account_v3.php own_announcement_detail", "{\"success\":true,\"data\":{" + FLAGS
				+ ",\"content_policy\":\"original_untrusted_content_no_script_or_automatic_remote_load\",\"announcement\":{\"id\":\"12\","
				+ "\"title\":\"春节放假安排\",\"created_at\":\"2026-01-02 09:00\",\"content\":\"<p>客服<a href='https://x.example'>休息</a>七天</p>\"}}}");
		ScreenDriver screen = open();
		screen.shows("春节放假安排");
		screen.tap("春节放假安排");
		screen.shows("公告详情");
		screen.shows("客服休息七天");
		assertEquals("12", ScreenDriver.sent("own_announcement_detail").get("announcement_id"));
		TextView body = screen.containing("客服休息七天");
		// The anchor's text stays in the body but no URLSpan survives, so the link cannot be
		// tapped.
		assertEquals(0, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
	}

	@Test
	public void furtherPagesFollowTheCursorAndAnOverlappingPageIsRefused() throws Exception {
		String[] first = new String[30];
		// The first page holds ids 100 down to 71: 30 items, matching the declared page_size.
		for (int i = 0; i < 30; i++) first[i] = item(Integer.toString(100 - i), "通知" + (100 - i));
		// A request with before_id gets a page that repeats id 71 and the cursor id itself, both
		// already listed. The screen must refuse it and show nothing from it.
		TestServer.INSTANCE.on("api_account_v3.php own_announcements", fields -> fields.containsKey("before_id")
				? page(false, "null", item("71", "通知71"), item(fields.get("before_id"), "重复")) : page(true, "\"71\"", first));
		ScreenDriver screen = open();
		screen.shows("通知71");
		screen.tap("更多通知");
		screen.shows("通知分页暂不可用，请重试");
		// The follow-up request carries the first page's cursor 71 as before_id.
		assertEquals("71", ScreenDriver.sent("own_announcements").get("before_id"));
		assertFalse(screen.text().contains("重复"));
	}
}
