/*
 * Tests feedback with screenshot attachments. A picked image is held as a private draft until it
 * is uploaded with a verified receipt, then submitted by attachment id and read back as a
 * thumbnail in the support list. Other tests cover the secure preview window, refusal of bad or
 * oversized files, nothing being sent while support is unconnected or signed out, and picks
 * surviving a trip away from the page. start builds the activity, signs in 1001 and optionally
 * connects support. pick stands in for the document picker by delivering a result straight to the
 * fragment in container 12609.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.find;
import static com.miretia.nativev3.Screens.tap;
import static com.miretia.nativev3.Screens.text;
import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = DeviceShadows.ImageBytes.class)
public class FeedbackAttachmentsFragmentTest {
	private final TestServer server = TestServer.INSTANCE;

	private MainActivity start(boolean connected) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApplication.signIn(activity.runtime(), "1001");
		if (connected) TestApplication.connectSupport(activity.runtime());
		return activity;
	}

	/** The last request the server got for action, or null. */
	private Map<String, String> sent(String action) {
		// Scans newest first under the server's lock and returns the latest request with that
		// action.
		synchronized (server) {
			for (int i = server.requests.size() - 1; i >= 0; i--) if (action.equals(server.requests.get(i).get("action"))) return server.requests.get(i);
		}
		return null;
	}

	/** Hands the page a picked file, as the document picker does. */
	private static void pick(MainActivity activity, byte[] bytes) {
		// The uri includes the byte count, so picks of different sizes get different uris.
		Uri uri = Uri.parse("content://picker/" + bytes.length);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		// The result goes straight to the fragment in container 12609 with request code 1717, as
		// if the picker had returned it.
		activity.getFragmentManager().findFragmentById(12609).onActivityResult(1717, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void feedbackWithImageIsSavedAndReadBack() throws Exception {
		MainActivity activity = start(true);
		byte[] png = DeviceShadows.png(4, 3);
		// The upload reply echoes sha256, media_type and size_bytes from the request and reports
		// 4×3, matching png(4, 3), with attachment id 77.
		server.on("api_support_v3.php upload", f -> "{\"success\":true,\"data\":{\"attachment_id\":77,\"receipt_type\":\"feedback_upload_v3\",\"sha256\":\""
				+ f.get("sha256") + "\",\"media_type\":\"" + f.get("media_type") + "\",\"size_bytes\":" + f.get("size_bytes") + ",\"width\":4,\"height\":3}}");
		server.on("api_support_v3.php submit", "{\"success\":true,\"data\":{\"feedback_id\":9}}");
		activity.show(RootFragment.composer(false), true);
		// The pick is delivered to container 12609, so the composer must occupy it first.
		assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentById(12609) instanceof RootFragment));
		((EditText) find(activity.getWindow().getDecorView(), "请描述遇到的问题", true)).setText("登录后闪退");
		tap(activity.getWindow().getDecorView(), "添加或查看截图");
		pick(activity, png);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("保存在本人私有草稿，尚未上传")));
		tap(activity.getWindow().getDecorView(), "上传原图片");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("已上传 · 原图回执已核验")));
		// The uploaded size equals the original PNG's byte length.
		assertEquals(Integer.toString(png.length), sent("upload").get("size_bytes"));
		tap(activity.getWindow().getDecorView(), "完成选择");
		tap(activity.getWindow().getDecorView(), "提交");
		// Submission clears the composer's text.
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("登录后闪退")));
		// The submit carries the uploaded attachment id as a JSON array.
		assertEquals("[\"77\"]", sent("submit").get("attachment_ids"));
		assertEquals("登录后闪退", sent("submit").get("content"));

		server.on("api_support_v3.php list", "{\"success\":true,\"data\":{\"items\":[{\"id\":9,\"content\":\"登录后闪退\",\"workflow_status\":\"pending\"}],\"has_more\":false}}");
		server.on("api_support_v3.php detail", "{\"success\":true,\"data\":{\"feedback\":{\"id\":9,\"owner_uid\":\"1001\",\"kind\":\"problem\",\"content\":\"登录后闪退\",\"workflow_status\":\"pending\"},\"attachments\":[{\"id\":77}]}}");
		// The attachment download returns the same PNG bytes.
		server.file("api_support_v3.php attachment", png, "image/png");
		activity.show(new SupportListFragment(), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("登录后闪退")));
		tap(activity.getWindow().getDecorView(), "登录后闪退");
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("图片 1")));
		// The thumbnail is the first child of the label's parent row.
		ImageView thumbnail = (ImageView) ((ViewGroup) find(activity.getWindow().getDecorView(), "图片 1", false).getParent()).getChildAt(0);
		assertTrue(waitFor(() -> thumbnail.getDrawable() != null));
		assertEquals("77", sent("attachment").get("attachment_id"));
	}

	/** The private image preview keeps screenshots and the recents thumbnail out. */
	@Test
	public void draftImagePreviewIsSecure() throws Exception {
		MainActivity activity = start(false);
		activity.show(FeedbackAttachmentsFragment.create("feedback_problem"), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("尚未选择图片")));
		pick(activity, DeviceShadows.png(4, 3));
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("保存在本人私有草稿，尚未上传")));
		tap(activity.getWindow().getDecorView(), "图片 1");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("附件预览")));
		// The FLAG_SECURE bit must be set on the preview dialog's window.
		assertTrue((ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
	}

	@Test
	public void draftRefusesBadFilesAndNothingIsSentUnconnectedOrSignedOut() throws Exception {
		MainActivity activity = start(false);
		// Two refused inputs: bytes with a GIF header that are not an image, and 8 × 1024 × 1024 +
		// 1 = 8,388,609 zero bytes, one byte over 8 MiB.
		for (byte[] refused : new byte[][] {"GIF89a not an image".getBytes(), new byte[8 * 1024 * 1024 + 1]}) {
			activity.show(FeedbackAttachmentsFragment.create("feedback_problem"), true);
			assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("尚未选择图片")));
			pick(activity, refused);
			// Each refusal shows the partial-failure notice and leaves the draft empty.
			assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("部分图片未能加入") && text(activity.getWindow().getDecorView()).contains("尚未选择图片")));
		}

		activity.show(RootFragment.composer(true), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("请写下你的意见或建议")));
		((EditText) find(activity.getWindow().getDecorView(), "请写下你的意见或建议", true)).setText("加个夜间模式");
		tap(activity.getWindow().getDecorView(), "提交");
		// Checked at once without waiting, since support was never connected.
		assertTrue(text(activity.getWindow().getDecorView()).contains("反馈服务尚未接通，请稍后重新读取。"));

		// Clearing the sessions signs the user out for the remaining checks.
		activity.runtime().sessions.clear();
		activity.show(FeedbackAttachmentsFragment.create("feedback_problem"), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("当前账号的私有附件暂不能读取")));
		activity.show(RootFragment.composer(true), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("请先登录")));
		// None of the steps above reached the upload or submit endpoints.
		assertEquals(null, sent("upload"));
		assertEquals(null, sent("submit"));
	}

	@Test
	public void pageLeftWhileAPickIsSavedTakesPicksAgainOnReturn() throws Exception {
		MainActivity activity = start(false);
		activity.show(FeedbackAttachmentsFragment.create("feedback_problem"), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("尚未选择图片")));
		pick(activity, DeviceShadows.png(4, 3));
		// Leaving for the supplement page and coming back while the first pick is saved.
		activity.show(FeedbackSupplementFragment.create(9), true);
		activity.getFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("反馈附件")));
		pick(activity, DeviceShadows.png(5, 4));
		// The second pick becomes image 2, so the first one was kept.
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("图片 2")));
	}
}
