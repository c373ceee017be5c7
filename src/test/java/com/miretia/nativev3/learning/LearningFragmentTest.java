/*
 * Drives the learning pages of MainActivity under Robolectric against replies scripted on
 * TestServer. Each test first enables learning reads on the runtime's api and registers replies
 * for api_account_v3.php actions. It then starts the activity signed in as 1001, opens a route,
 * and waits for text to appear. Tests also check the fields the pages sent back, read with
 * SERVER.request (last request) or SERVER.sent (all requests). Together they cover the catalog,
 * course detail, search, recent lessons, owner checks with retry, course management, the legacy
 * detail route, paged catalogs, chunked lesson bodies, category filtering and courses without
 * access.
 */
package com.miretia.nativev3.learning;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LearningFragmentTest {
	/**
	 * One shared scripted server; on() registers a reply, either fixed text or a function of the
	 * sent fields, per script and action.
	 */
	private static final TestServer SERVER = TestServer.INSTANCE;

	@Test
	public void courseListedAndLessonOpened() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.catalog());
		SERVER.on("api_account_v3.php own_learning_course", LearningReplies.detail());
		MainActivity activity = start("1001");
		open(activity, "learning-catalog");
		untilShown(activity, "摄影入门");
		tap(activity.getWindow().getDecorView(), "摄影入门");
		untilShown(activity, "构图示例");
		// Tapping a catalog entry opens the course by sending its id, 7, to own_learning_course.
		assertEquals("7", SERVER.request("own_learning_course").get("course_id"));
		tap(activity.getWindow().getDecorView(), "构图示例");
		untilShown(activity, "先看光线");
	}

	/** 搜索资料 finds a lesson by keyword and opens its course at that lesson. */
	@Test
	public void searchFindsALessonAndOpensItsCourse() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.catalog());
		SERVER.on("api_account_v3.php own_learning_search", LearningReplies.ok(LearningReplies.envelope("search").put("items", new JSONArray().put(
				new JSONObject().put("id", "70").put("course_id", "7").put("title", "构图示例").put("course_title", "摄影入门")
						.put("media_type", "document").put("has_access", true)))));
		SERVER.on("api_account_v3.php own_learning_course", LearningReplies.detail());
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		open(activity, "learning-catalog");
		untilShown(activity, "摄影入门");
		tap(root, "搜索资料");
		((EditText) find(root, "搜索课程或资料", true)).setText(" 构图 ");
		tap(root, "搜索");
		untilShown(activity, "构图示例");
		assertEquals("构图", SERVER.request("own_learning_search").get("keyword"));
		tap(root, "构图示例");
		// The search result opens the course and shows this hint rather than the lesson itself, so
		// the request below must name course 7.
		untilShown(activity, "从下方资料目录选择对应内容；未显示时可继续读取更多。");
		assertEquals("7", SERVER.request("own_learning_course").get("course_id"));
	}

	/** 最近学习 lists the lessons last opened, read under the recent page's own field names. */
	@Test
	public void recentListsOpenedLessons() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_recent", LearningReplies.ok(LearningReplies.envelope("recent").put("items", new JSONArray().put(
				new JSONObject().put("id", "5").put("media_id", "70").put("course_id", "7").put("media_title", "构图示例")
						.put("course_title", "摄影入门").put("media_type", "document").put("viewed_at", "2024-05-01 08:00")))));
		MainActivity activity = start("1001");
		open(activity, "learning-recent");
		// The subtitle joins course_title and viewed_at with " · ", read from the recent page's
		// own field names.
		untilShown(activity, "摄影入门 · 2024-05-01 08:00");
		untilShown(activity, "构图示例");
	}

	/** A page that is not the signed-in owner's is refused; 重新读取 asks again and shows the right one. */
	@Test
	public void foreignPageRefusedThenRetried() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		// Swapping every quoted "1001" for "1002" makes the catalog claim a different owner, so
		// the page refuses it and asks for a retry.
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.catalog().replace("\"1001\"", "\"1002\""));
		MainActivity activity = start("1001");
		open(activity, "learning-catalog");
		untilShown(activity, "课程资料返回不完整，请重新读取。");
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.catalog());
		// The retry sends a fresh request, which now gets the matching reply.
		tap(activity.getWindow().getDecorView(), "重新读取");
		untilShown(activity, "摄影入门");
	}

	/** 课程管理 lists the courses an admin keeps; 编辑与上下架 opens the editor on that course. */
	@Test
	public void manageOpensTheCourseEditor() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		runtime().api.enableLearningOperationsReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_manage", LearningReplies.ok(LearningReplies.envelope("manage").put("is_admin", true)
				.put("items", new JSONArray().put(LearningReplies.course())).put("categories", new JSONArray())));
		MainActivity activity = start("1001");
		open(activity, "learning-manage");
		// The summary line is built from the course fixture: free, one material, listed.
		untilShown(activity, "免费课程 · 1份资料 · 已上架");
		tap(activity.getWindow().getDecorView(), "编辑与上下架");
		untilShown(activity, "维护课程");
		// The editor read may arrive after its heading appears, so the test polls for the request
		// before checking its course_id.
		until(() -> SERVER.request("own_learning_editor") != null);
		assertEquals("7", SERVER.request("own_learning_editor").get("course_id"));
	}

	/** The original app's detail route opens a course by its plain id; an id out of form falls back to the catalog. */
	@Test
	public void legacyDetailRouteOpensTheCourseById() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_course", LearningReplies.detail());
		MainActivity activity = start("1001");
		// The plain id "7" opens course 7 directly.
		open(activity, "pages/learning/detail", "id", "7");
		untilShown(activity, "构图示例");
		// "07" is not in the accepted form, so the route falls back to the catalog, whose heading
		// is 共建学习.
		open(activity, "pages/learning/detail", "id", "07");
		untilShown(activity, "共建学习");
	}

	/** A full catalog page offers 读取更多, which reads on from its last course and appends the rest. */
	@Test
	public void moreCoursesReadFromTheLastShown() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", sent -> {
			// The request with before_id "0" is the first page. It returns ids 130 down to 101 (30
			// courses) with has_more true and next_before 101. Any later request returns only
			// course 100 and next_before null.
			boolean first = "0".equals(sent.get("before_id"));
			JSONArray items = new JSONArray();
			for (int id = first ? 130 : 100; id > (first ? 100 : 99); id--) items.put(LearningReplies.course().put("id", "" + id).put("title", "课程" + id));
			return LearningReplies.ok(LearningReplies.envelope("catalog").put("has_more", first).put("next_before", first ? "101" : JSONObject.NULL)
					.put("items", items).put("categories", new JSONArray()));
		});
		MainActivity activity = start("1001");
		open(activity, "learning-catalog");
		untilShown(activity, "课程101");
		tap(activity.getWindow().getDecorView(), "读取更多");
		untilShown(activity, "课程100");
		// The sent before_id values are "0" and then "101", so the second read continues from the
		// last course shown.
		assertEquals("0,101", SERVER.sent("own_learning_catalog").stream().map(sent -> sent.get("before_id")).collect(java.util.stream.Collectors.joining(",")));
		// Once a page reports has_more false, the 读取更多 button is gone.
		assertEquals(null, find(activity.getWindow().getDecorView(), "读取更多", false));
		// Course 130 from the first page is still shown, so the second page was appended rather
		// than replacing the list.
		untilShown(activity, "课程130");
	}

	/** A long lesson is read in parts: 读取正文 gives the first, 下一段 the next from where it ended, up to the end. */
	@Test
	public void longLessonReadInParts() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		JSONObject page = new JSONObject(LearningReplies.detail());
		// Switching the first item to chunks mode and clearing its inline text forces the body to
		// be read through own_learning_content_chunk, with 6 characters in total.
		page.getJSONObject("data").getJSONArray("items").getJSONObject(0).put("content_read_mode", "chunks").put("normalized", JSONObject.NULL)
				.put("text_content", JSONObject.NULL).put("text_characters", "6");
		SERVER.on("api_account_v3.php own_learning_course", page.toString());
		SERVER.on("api_account_v3.php own_learning_content_chunk", sent -> {
			// Offset "0" returns the 4-character chunk 第一段落 with next_offset 4 and has_more true.
			// Any other offset returns 二段, ending at 6 with no more. content_version is echoed
			// from the request.
			boolean first = "0".equals(sent.get("offset"));
			return LearningReplies.ok(LearningReplies.envelope("content_chunk").put("course_id", "7").put("media_id", "70").put("field", "text_content")
					.put("offset", sent.get("offset")).put("total_characters", "6").put("content_version", sent.get("content_version"))
					.put("chunk", first ? "第一段落" : "二段").put("next_offset", first ? "4" : "6").put("has_more", first));
		});
		MainActivity activity = start("1001");
		open(activity, "learning-course", "course_id", "7");
		untilShown(activity, "构图示例");
		tap(activity.getWindow().getDecorView(), "构图示例");
		untilShown(activity, "读取正文");
		tap(activity.getWindow().getDecorView(), "读取正文");
		untilShown(activity, "第一段落");
		tap(activity.getWindow().getDecorView(), "下一段");
		untilShown(activity, "二段");
		// The second chunk is labelled with its character range 4—6 out of the total 6.
		untilShown(activity, "正文字符 4—6 / 6");
		untilShown(activity, "已读取到正文末尾。");
	}

	/** Choosing a category reads the catalog again filtered by that category's stored name. */
	@Test
	public void categoryFiltersTheCatalog() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.ok(LearningReplies.envelope("catalog").put("items", new JSONArray()
				.put(LearningReplies.course())).put("categories", new JSONArray().put(new JSONObject().put("name", "摄影").put("count", "1")))));
		MainActivity activity = start("1001");
		open(activity, "learning-catalog");
		untilShown(activity, "摄影入门");
		// The 全部分类 text view sits inside the Spinner, so its parent is the Spinner itself.
		android.widget.Spinner spinner = (android.widget.Spinner) find(activity.getWindow().getDecorView(), "全部分类", false).getParent();
		// Item 0 is the all-categories entry; item 1 combines the category name and its count as
		// "摄影 · 1".
		assertEquals("摄影 · 1", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		// The catalog is read again with category set to the stored name 摄影, not the "摄影 · 1"
		// label.
		until(() -> SERVER.sent("own_learning_catalog").stream().anyMatch(sent -> "摄影".equals(sent.get("category"))));
		untilShown(activity, "摄影入门");
	}

	/** A course the account may not open only explains, and its label says access is to be checked. */
	@Test
	public void courseWithoutAccessExplainsInsteadOfOpening() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.ok(LearningReplies.envelope("catalog").put("items", new JSONArray()
				.put(LearningReplies.course().put("has_access", false).put("is_free", false).put("pay_amount", "9.9").put("pay_asset", "UA")))
				.put("categories", new JSONArray())));
		MainActivity activity = start("1001");
		open(activity, "learning-catalog");
		// Without access, the label shows pending-access wording with the registered price 9.9 UA
		// instead of a free tag.
		untilShown(activity, "访问资格待核对 · 原计费登记 9.9 UA · 1份资料");
		tap(activity.getWindow().getDecorView(), "摄影入门");
		// Tapping only shows the explanation dialog.
		assertTrue(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("当前账号尚未取得访问资格。本页不会自动开通或扣减资产。"));
		// No course read was sent.
		assertEquals(null, SERVER.request("own_learning_course"));
	}
}
