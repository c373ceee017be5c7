package com.miretia.nativev3.learning;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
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
		Bundle course = new Bundle();
		course.putString("course_id", "7");
		activity.openDetail("learning-course", course);
		untilShown(activity, "构图示例");
		tap(activity.getWindow().getDecorView(), "构图示例");
		untilShown(activity, "提交结果尚未确认，请先核对原提交。");
		Map<String, String> sent = SERVER.request("commit_learning_command");
		assertEquals("recent 7 70", sent.get("operation") + " " + sent.get("course_id") + " " + sent.get("media_id"));

		NativeRuntime restarted = ((TestApplication) activity.getApplication()).restart();
		verified(restarted);
		SERVER.on("api_account_v3.php own_learning_command_receipt", fields -> {
			try {
				return LearningReplies.ok(new JSONObject().put("schema", "miretia-native-learning-receipt-v1").put("owner_uid", "1001")
						.put("request_id", fields.get("request_id")).put("read_only", true).put("found", true).put("result", LearningReplies.receipt(sent)));
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bundle recent = new Bundle();
		recent.putString("operation_stream", "recent");
		next.openDetail("learning-pending-operation", recent);
		untilShown(next, "最近打开记录");
		tap(next.getWindow().getDecorView(), "核对原结果");
		untilShown(next, "没有待确认的本人学习提交");
		assertEquals(sent.get("request_id"), SERVER.request("own_learning_command_receipt").get("request_id"));
	}

	/** The course editor saves the edited title under the revision it read, then reads the course back. */
	@Test
	public void courseEditSavedAndReadBack() throws Exception {
		verified(runtime());
		String[] title = {"摄影入门"};
		SERVER.on("api_account_v3.php own_learning_editor", fields -> {
			try {
				return LearningReplies.ok(new JSONObject().put("schema", "miretia-native-learning-editor-v1").put("owner_uid", "1001")
						.put("read_only", true).put("asset_operations_performed", false).put("payment_rules_mutable", false)
						.put("source_sha256", Learning.SOURCE).put("revision", LearningReplies.REVISION).put("record", new JSONObject().put("id", "7")
								.put("title", title[0]).put("intro", "").put("category", "综合").put("sort_order", "0").put("status", "1")
								.put("is_free", "1").put("pay_asset", "").put("pay_amount", "0")));
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		SERVER.on("api_account_v3.php commit_learning_command", fields -> {
			try {
				title[0] = fields.get("title");
				return LearningReplies.ok(LearningReplies.receipt(fields));
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		MainActivity activity = start("1001");
		Bundle course = new Bundle();
		course.putString("course_id", "7");
		activity.openDetail("learning-course-editor", course);
		untilShown(activity, "保存修改");
		((EditText) find(activity.getWindow().getDecorView(), "摄影入门", false)).setText("摄影进阶");
		tap(activity.getWindow().getDecorView(), "保存修改");
		until(() -> SERVER.all("own_learning_editor").size() == 2);
		untilShown(activity, "摄影进阶");
		Map<String, String> sent = SERVER.request("commit_learning_command");
		assertEquals("save " + LearningReplies.REVISION, sent.get("operation") + " " + sent.get("revision"));
	}
}
