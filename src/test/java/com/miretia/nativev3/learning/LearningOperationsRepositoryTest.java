/*
 * Drives learning write operations through MainActivity against TestServer. It covers recording an
 * opened lesson and recovering an unconfirmed record after a restart, and saving, creating and
 * taking down courses in the editor. It also covers cancelling a save whose outcome was lost.
 * verified() turns on the three learning gates for a runtime. editorServer() scripts an editor
 * read and a commit that share a title map, so the read-back after a save shows what was
 * committed.
 */
package com.miretia.nativev3.learning;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LearningOperationsRepositoryTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/**
	 * Every test needs reads, operations reads and operations writes enabled. A restarted runtime
	 * gets the same three calls again.
	 */
	private static void verified(NativeRuntime runtime) {
		runtime.api.enableLearningReadsAfterVerification();
		runtime.api.enableLearningOperationsReadsAfterVerification();
		runtime.api.enableLearningOperationsWritesAfterVerification();
	}

	/** Opening a lesson records it; an unconfirmed record stays queued on disk and is reconciled after a restart. */
	@Test
	public void openedLessonQueuedAndRecoveredAfterRestart() throws Exception {
		verified(runtime());
		SERVER.on("api_account_v3.php own_learning_course", LearningReplies.detail());
		MainActivity activity = start("1001");
		open(activity, "learning-course", "course_id", "7");
		untilShown(activity, "构图示例");
		tap(activity.getWindow().getDecorView(), "构图示例");
		// Opening the lesson sent a recent record whose result the page reports as not yet
		// confirmed.
		untilShown(activity, "提交结果尚未确认，请先核对原提交。");
		Map<String, String> sent = SERVER.request("commit_learning_command");
		// The record names the recent operation, course 7 and lesson 70.
		assertEquals("recent 7 70", sent.get("operation") + " " + sent.get("course_id") + " " + sent.get("media_id"));

		// restart() gives a new runtime. The three enables are applied to it again, and the queued
		// record must be found from disk.
		NativeRuntime restarted = ((TestApplication) activity.getApplication()).restart();
		verified(restarted);
		// The receipt lookup answers found, for whatever request_id it is asked about, with a
		// receipt built from the original sent request.
		SERVER.on("api_account_v3.php own_learning_command_receipt", fields -> LearningReplies.ok(new JSONObject().put("schema", "miretia-native-learning-receipt-v1").put("owner_uid", "1001")
				.put("request_id", fields.get("request_id")).put("read_only", true).put("found", true).put("result", LearningReplies.receipt(sent))));
		// A new activity stands in for the app after the restart.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(next, "learning-pending-operation", "operation_stream", "recent");
		untilShown(next, "最近打开记录");
		// Checking the original result clears the pending record, so the page then reports nothing
		// left to confirm.
		tap(next.getWindow().getDecorView(), "核对原结果");
		untilShown(next, "没有待确认的本人学习提交");
		// The lookup used the request_id of the original commit, not a new one.
		assertEquals(sent.get("request_id"), SERVER.request("own_learning_command_receipt").get("request_id"));
	}

	/** The editor's server: course titles by id; saving course "0" creates course 8. */
	private static void editorServer(Map<String, String> titles) {
		SERVER.on("api_account_v3.php own_learning_editor", sent -> {
			// Course "0" gets revision "new" and no record. Any other id gets REVISION and a
			// record whose title comes from the shared map.
			String id = sent.get("course_id");
			JSONObject editor = new JSONObject().put("schema", "miretia-native-learning-editor-v1").put("owner_uid", "1001").put("read_only", true)
					.put("asset_operations_performed", false).put("payment_rules_mutable", false).put("source_sha256", Learning.SOURCE)
					.put("revision", id.equals("0") ? "new" : LearningReplies.REVISION);
			if (!id.equals("0")) editor.put("record", new JSONObject().put("id", id).put("title", titles.get(id)).put("intro", "")
					.put("category", "综合").put("sort_order", "0").put("status", "1").put("is_free", "1").put("pay_asset", "").put("pay_amount", "0"));
			return LearningReplies.ok(editor);
		});
		SERVER.on("api_account_v3.php commit_learning_command", sent -> {
			// Committing course "0" creates course 8. The committed title is stored under the
			// resulting id, so the next editor read shows it.
			String id = sent.get("course_id").equals("0") ? "8" : sent.get("course_id");
			titles.put(id, sent.get("title"));
			return LearningReplies.ok(LearningReplies.receipt(sent).put("course_id", id));
		});
	}

	/** The course editor saves the edited title under the revision it read, then reads the course back. */
	@Test
	public void courseEditSavedAndReadBack() throws Exception {
		verified(runtime());
		editorServer(new java.util.HashMap<>(Map.of("7", "摄影入门")));
		MainActivity activity = start("1001");
		open(activity, "learning-course-editor", "course_id", "7");
		untilShown(activity, "保存修改");
		((EditText) find(activity.getWindow().getDecorView(), "摄影入门", false)).setText("摄影进阶");
		tap(activity.getWindow().getDecorView(), "保存修改");
		// The second editor request is the read-back that follows the save.
		until(() -> SERVER.sent("own_learning_editor").size() == 2);
		untilShown(activity, "摄影进阶");
		Map<String, String> sent = SERVER.request("commit_learning_command");
		// The save carries course 7 and the revision the editor first read.
		assertEquals("save 7 " + LearningReplies.REVISION, sent.get("operation") + " " + sent.get("course_id") + " " + sent.get("revision"));
	}

	/** 新建免费课程 on the manage page saves a draft as course "0" and then edits the course the server created. */
	@Test
	public void newFreeCourseCreatedFromManage() throws Exception {
		verified(runtime());
		editorServer(new java.util.HashMap<>());
		SERVER.on("api_account_v3.php own_learning_manage", LearningReplies.ok(LearningReplies.envelope("manage").put("is_admin", true)
				.put("items", new org.json.JSONArray()).put("categories", new org.json.JSONArray())));
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		open(activity, "learning-manage");
		untilShown(activity, "新建免费课程");
		tap(root, "新建免费课程");
		untilShown(activity, "保存免费草稿");
		// The title input is the view right after the 课程名称 label in the same card.
		View label = find(root, "课程名称", false);
		ViewGroup card = (ViewGroup) label.getParent();
		((EditText) card.getChildAt(card.indexOfChild(label) + 1)).setText("人像摄影");
		tap(root, "保存免费草稿");
		until(() -> SERVER.sent("own_learning_editor").size() == 2);
		untilShown(activity, "保存修改");
		untilShown(activity, "人像摄影");
		Map<String, String> sent = SERVER.request("commit_learning_command");
		// The draft was committed as course "0" with revision "new", and the editor read after it
		// asked for course 8.
		assertEquals("0 new 8", sent.get("course_id") + " " + sent.get("revision") + " " + SERVER.sent("own_learning_editor").get(1).get("course_id"));
	}

	/** 下架课程 asks first, then sends the status change under the revision read. */
	@Test
	public void courseTakenDownAfterConfirming() throws Exception {
		verified(runtime());
		editorServer(new java.util.HashMap<>(Map.of("7", "摄影入门")));
		MainActivity activity = start("1001");
		open(activity, "learning-course-editor", "course_id", "7");
		untilShown(activity, "下架课程");
		tap(activity.getWindow().getDecorView(), "下架课程");
		// Confirming the dialog is what sends the status change.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> SERVER.sent("own_learning_editor").size() == 2);
		Map<String, String> sent = SERVER.request("commit_learning_command");
		// Taking the course down sends status 0 with the revision that was read.
		assertEquals("status 7 0 " + LearningReplies.REVISION, sent.get("operation") + " " + sent.get("course_id") + " " + sent.get("status") + " " + sent.get("revision"));
	}

	/** A save whose outcome was lost holds the editor until checked; cancelling it sends the same request id and frees the editor. */
	@Test
	public void lostSaveCancelledFromTheEditor() throws Exception {
		verified(runtime());
		editorServer(new java.util.HashMap<>(Map.of("7", "摄影入门")));
		// The commit handler gives no reply, so the client cannot learn whether the save was
		// written.
		SERVER.on("api_account_v3.php commit_learning_command", sent -> null);
		// The cancel reply reports cancelled true and write_performed false, which lets the editor
		// be freed.
		SERVER.on("api_account_v3.php cancel_learning_command", sent -> LearningReplies.ok(LearningReplies.receipt(sent).put("cancelled", true).put("write_performed", false)));
		MainActivity activity = start("1001");
		open(activity, "learning-course-editor", "course_id", "7");
		untilShown(activity, "保存修改");
		tap(activity.getWindow().getDecorView(), "保存修改");
		untilShown(activity, "上次提交结果待核对，请先处理原提交。");
		untilShown(activity, "课程保存");
		tap(activity.getWindow().getDecorView(), "取消尚未执行的原提交");
		// The cancel is sent only after it is confirmed in the dialog.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		untilShown(activity, "保存修改");
		// Cancelling targets the lost save by sending the same request_id.
		assertEquals(SERVER.request("commit_learning_command").get("request_id"), SERVER.request("cancel_learning_command").get("request_id"));
	}
}
