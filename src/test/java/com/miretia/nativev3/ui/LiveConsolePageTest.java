/*
 * Checks the live console's membership flow. Status is read on open, a purchase is sent with a
 * request key, and an unknown outcome is remembered so that a later visit asks for that key's
 * receipt instead of buying again. open() registers an inactive status reply and waits for the
 * monthly buy button; buyMonthly taps it and confirms the dialog. The last assertion reads every
 * purchase the fake received to prove that a retry reuses the same key.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live console's membership: read, bought once per request key, and reconciled when the outcome is unknown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveConsolePageTest {
	/**
	 * A JSON fragment reused by both the status reply and the membership inside the purchase
	 * reply.
	 */
	private static final String PLANS = "\"asset_code\":\"TOKEN\",\"balance\":\"100\",\"plans\":[{\"id\":\"monthly\",\"months\":1,\"price\":\"9.90\"},{\"id\":\"yearly\",\"months\":12,\"price\":\"99.00\"}]";

	private static MainActivity open() throws Exception {
		TestServer.INSTANCE.on("api_live_membership_v1.php status", "{\"success\":true,\"data\":{\"active\":false," + PLANS + "}}");
		MainActivity activity = start("1001");
		activity.openDetail("live-console", LiveConsolePage.scope(5));
		// The plan price "9.90" is shown as 9.9.
		untilShown(activity, "开通 · 9.9 通用卡 / 月");
		return activity;
	}

	private static void buyMonthly(View root) {
		tap(root, "开通 · 9.9 通用卡 / 月");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aMonthlyMembershipIsBoughtAndOpensLiveStarting() throws Exception {
		MainActivity activity = open();
		View root = activity.getWindow().getDecorView();
		assertTrue(text(root).contains("待开通\n可用通用卡 100\n"));
		// The purchase reply echoes back the request_key the page sent, so the receipt matches
		// this particular request.
		TestServer.INSTANCE.on("api_live_membership_v1.php purchase", fields -> "{\"success\":true,\"data\":{\"membership\":{\"active\":true,\"expires_at_epoch\":1767225600,"
				+ PLANS + "},\"receipt\":{\"request_key\":\"" + fields.get("request_key") + "\",\"plan\":\"monthly\",\"starts_at_epoch\":1764547200,\"expires_at_epoch\":1767225600,\"price\":\"9.9\"}}}");
		buyMonthly(root);
		untilShown(activity, "直播权益已开通");
		// The expiry is rendered in Beijing time.
		assertTrue(text(root).contains("已开通 · 到期 2026-01-01 08:00（北京时间）\n"));
		assertEquals("monthly", TestServer.INSTANCE.request("purchase").get("plan"));
		tap(root, "选择开播方式");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertTrue(text(root).startsWith("准备开播\n开播群\n群号 5\n方式\n语音直播\n"));
	}

	@Test
	public void anUnknownPurchaseOutcomeIsReconciledWithTheSameKey() throws Exception {
		MainActivity activity = open();
		View root = activity.getWindow().getDecorView();
		buyMonthly(root);
		untilShown(activity, "支付结果待确认。请先查询原支付，重试也会使用同一笔请求。");
		String key = TestServer.INSTANCE.request("purchase").get("request_key");
		// Coming back reads the journaled request's receipt instead of buying again.
		TestServer.INSTANCE.on("api_live_membership_v1.php receipt", "{\"success\":true,\"data\":{\"receipt\":null}}");
		activity.onBackPressed();
		activity.openDetail("live-console", LiveConsolePage.scope(5));
		untilShown(activity, "还有一笔直播权益支付待确认。");
		assertEquals(key, TestServer.INSTANCE.request("receipt").get("request_key"));
		// While a purchase is pending, the plain buy button is replaced by a retry of the original
		// purchase.
		assertFalse(text(root).contains("开通 · 9.9 通用卡 / 月"));
		tap(root, "重试原支付 · 9.9 通用卡");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		untilShown(activity, "支付结果待确认。请先查询原支付，重试也会使用同一笔请求。");
		synchronized (TestServer.INSTANCE) {
			// Two purchase requests were sent, and both carry the same key.
			assertEquals(List.of(key, key), TestServer.INSTANCE.requests.stream().filter(sent -> "purchase".equals(sent.get("action")))
					.map(sent -> sent.get("request_key")).collect(Collectors.toList()));
		}
	}
}
