package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class InviteCodeFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	private static final String GROUP = "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"kind\":\"group\",\"group_id\":77,\"name\":\"读书会\","
			+ "\"code\":\"G-BOOK7\",\"join_mode\":\"approval\",\"version\":\"3\",\"can_manage\":true}}";

	private static String ok(String json) { return "{\"success\":true,\"data\":{\"owner_uid\":\"1001\"," + json + "}}"; }

	private static List<Map<String, String>> sent(String action) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> fields : SERVER.requests) if (action.equals(fields.get("action"))) out.add(fields);
		return out;
	}

	@Test
	public void personalCodeIsShownAndCopied() throws Exception {
		SERVER.on("api_invitation_v1.php mine", ok("\"code\":\"p-me1001\",\"name\":\"我的邀请\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.personal(), true);
		Screens.untilShown(activity, "P-ME1001");
		Screens.tap(activity.getWindow().getDecorView(), "复制邀请码");
		assertEquals("P-ME1001", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** A typed code is checked with the server; the join is journaled, checked by receipt and then sent once. */
	@Test
	public void checkedCodeAsksToJoinGroup() throws Exception {
		SERVER.on("api_invitation_v1.php resolve", fields -> "G-BOOK7".equals(fields.get("code")) ? GROUP : null);
		SERVER.on("api_invitation_v1.php receipt", ok("\"found\":false"));
		SERVER.on("api_invitation_v1.php join", ok("\"status\":\"pending\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.input(""), true);
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "查找");
		((EditText) Screens.find(root, "输入邀请或供奉排位识别码", true)).setText(" https://invite.sample-host.example/invite.html?code=g-book7 ");
		Screens.tap(root, "查找");
		Screens.untilShown(activity, "申请加入");
		((EditText) Screens.find(root, "申请说明（选填）", true)).setText("想一起读书");
		Screens.tap(root, "申请加入");
		Screens.untilShown(activity, "申请已提交，等待群主或管理员审核");
		Map<String, String> join = sent("join").get(0);
		assertEquals("77|G-BOOK7|想一起读书", join.get("group_id") + "|" + join.get("code") + "|" + join.get("message"));
		assertEquals(sent("receipt").get(0).get("request_id"), join.get("request_id"));
	}

	/** An unanswered join stays journaled: 重试 asks for its receipt and resends the same request_id. */
	@Test
	public void interruptedJoinIsResentUnderSameId() throws Exception {
		SERVER.on("api_invitation_v1.php resolve", GROUP);
		SERVER.on("api_invitation_v1.php receipt", ok("\"found\":false"));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.input("G-BOOK7"), true);
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "查找");
		Screens.tap(root, "查找");
		Screens.untilShown(activity, "申请加入");
		Screens.tap(root, "申请加入");
		Pages.until(() -> Screens.text(root).contains("重试"));
		SERVER.on("api_invitation_v1.php join", ok("\"status\":\"joined\""));
		Screens.tap(root, "重试");
		Pages.until(() -> sent("join").size() == 3);
		List<Map<String, String>> joins = sent("join");
		assertTrue(joins.stream().allMatch(join -> join.get("request_id").equals(joins.get(0).get("request_id"))));
	}

	@Test
	public void scannedCodeIsLookedUp() throws Exception {
		SERVER.on("api_invitation_v1.php resolve", ok("\"kind\":\"personal\",\"user_id\":2002,\"name\":\"小林\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.input(""), true);
		Screens.untilShown(activity, "扫一扫");
		Screens.page(activity).onActivityResult(7424, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "miretia://invite/P-LIN2002"));
		Screens.untilShown(activity, "查看个人资料");
		assertEquals("P-LIN2002", SERVER.request("resolve").get("code"));
	}

	@Test
	public void joinModeIsSaved() throws Exception {
		SERVER.on("api_invitation_v1.php group", GROUP);
		SERVER.on("api_invitation_v1.php receipt", ok("\"found\":false"));
		SERVER.on("api_invitation_v1.php set_mode", ok("\"join_mode\":\"free\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.rules(77), true);
		Screens.untilShown(activity, "自由加入");
		Screens.tap(activity.getWindow().getDecorView(), "自由加入");
		Screens.tap(activity.getWindow().getDecorView(), "保存");
		Screens.until(() -> SERVER.request("set_mode") != null);
		Map<String, String> saved = SERVER.request("set_mode");
		assertEquals("77|3|free", saved.get("group_id") + "|" + saved.get("version") + "|" + saved.get("join_mode"));
	}

	@Test
	public void joinRequestIsApproved() throws Exception {
		SERVER.on("api_invitation_v1.php pending", ok("\"items\":[{\"id\":\"9\",\"user_id\":2002,\"name\":\"小林\",\"message\":\"你好\"}],\"has_more\":false"));
		SERVER.on("api_invitation_v1.php receipt", ok("\"found\":false"));
		SERVER.on("api_invitation_v1.php review", ok("\"status\":\"approved\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.requests(77), true);
		Screens.untilShown(activity, "小林");
		Screens.tap(activity.getWindow().getDecorView(), "通过");
		Screens.answer("确认");
		Screens.until(() -> SERVER.request("review") != null);
		Map<String, String> review = SERVER.request("review");
		assertEquals("77|9|approve", review.get("group_id") + "|" + review.get("application_id") + "|" + review.get("decision"));
		assertNotNull(review.get("request_id"));
		Screens.until(() -> sent("pending").size() == 2);
		assertTrue(sent("pending").get(1).get("cursor").equals("0"));
	}
}
