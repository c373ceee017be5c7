/*
 * Runs the recycle application screen end to end against TestServer stubs for prepare and commit.
 * The first prepare is refused with an out-of-range error code, and the screen must say that
 * nothing was frozen or created. A shared flag then lets the same tap return a preview carrying a
 * confirmation id, context hash and payee snapshot. The test checks the acknowledgement box,
 * confirms the dialog and reads back the commit payload. The commit stub echoes the client's
 * command key and hashes the canonical confirmation body with RecycleApplication.sha, so the
 * receipt's payload hash matches the client's.
 */
package com.miretia.nativev3.recycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LegacyRecycleTransportTest {
	/**
	 * Each value is 64 characters long, the length of a hex SHA-256; using a different repeated
	 * digit for each keeps them valid hex and tells them apart in assertions.
	 */
	static final String CONFIRMATION = "5".repeat(64), CONTEXT = "6".repeat(64), POLICY = "7".repeat(64), PAYEE_REV = "8".repeat(64);
	/**
	 * The preview's payee_confirmation and the commit's confirmed_payee_snapshot both embed this
	 * string, so the same payee appears before and after confirmation.
	 */
	static final String PAYEE = "{\"scope\":\"own_withdrawal_only\",\"method\":\"alipay\",\"node_id\":\"0\",\"account\":\"user@example.com\",\"payee_name\":\"张三\","
			+ "\"realname_record_id\":\"77\",\"confirmation_payee_revision\":\"" + PAYEE_REV + "\",\"source_revision\":\"" + PAYEE_REV + "\","
			+ "\"source\":\"verified_original_owner_withdraw_payee\",\"bank_receipt_verified\":false}";

	@Test
	public void recycleApplicationRefusedByRuleThenFrozenAndCreated() throws Exception {
		ScreenDriver screen = ScreenDriver.start().financial();
		TestServer server = TestServer.INSTANCE;
		// A one-element array lets the lambda read a flag that the test flips later; a plain local
		// would have to be effectively final.
		boolean[] inRange = {false};
		// While the flag is false, prepare fails with ORIGINAL_GLOBAL_AMOUNT_OUT_OF_RANGE; once it
		// is true, prepare returns a preview of 10.0000 TOKEN for 9.80 CNY with no order created
		// yet.
		server.on("api_account_v3.php withdraw_application_prepare", f -> !inRange[0]
				? "{\"success\":false,\"error_code\":\"ORIGINAL_GLOBAL_AMOUNT_OUT_OF_RANGE\",\"msg\":\"x\"}"
				: "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"action_name\":\"withdraw_create\",\"requires_explicit_confirmation\":true,"
				+ "\"technical_confirmation_recorded\":true,\"original_order_created\":false,\"financial_operation_performed\":false,\"notification_delivered\":false,"
				+ "\"expires_epoch\":1900000000,\"confirmation_id\":\"" + CONFIRMATION + "\",\"context_sha256\":\"" + CONTEXT + "\",\"preview\":{\"type\":\"withdraw\","
				+ "\"node_id\":\"0\",\"asset_amount\":\"10.0000\",\"fiat_currency\":\"CNY\",\"asset_code\":\"TOKEN\",\"effect\":\"freeze_own_original_TOKEN\","
				+ "\"notification_state\":\"not_queued_until_commit\",\"bank_payment_performed\":false,\"order_id\":null,\"fiat_amount\":\"9.80\","
				+ "\"policy_sha256\":\"" + POLICY + "\",\"payee_confirmation\":" + PAYEE + "}}}");
		// The reply's wallet moves from 50.0000 quantity and 0.0000 frozen to 40.0000 and 10.0000,
		// so exactly the 10.0000 requested goes into frozen.
		server.on("api_account_v3.php withdraw_application_commit", f -> {
			try {
				// The command key comes from the client's own payload_json; the JSONException is
				// wrapped because the stub lambda cannot throw checked exceptions.
				String key = new JSONObject(f.get("payload_json")).getString("command_key");
				return "{\"success\":true,\"data\":{\"action_name\":\"withdraw_create\",\"financial_operation_performed\":true,"
						+ "\"historical_receipt_not_current_order_state\":true,\"bank_payment_performed\":false,\"bank_receipt_verified\":false,"
						+ "\"notification_delivered\":false,\"original_transfer_ledger_created\":false,\"notification_state\":\"pending_outbox\","
						+ "\"confirmed_payee_snapshot\":" + PAYEE + ",\"original_order\":{\"type\":\"withdraw\",\"status\":\"pending_pay\",\"id\":\"8001\","
						+ "\"node_id\":\"0\",\"asset_amount\":\"10.0000\",\"fiat_amount\":\"9.80\"},\"before\":{\"other_advisor_pool_totals_disclosed\":false,"
						+ "\"selected_node_id\":\"0\",\"own_wallet\":{\"quantity\":\"50.0000\",\"frozen_quantity\":\"0.0000\"}},\"after\":{\"selected_node_id\":\"0\","
						+ "\"node_frozen_delta\":null,\"own_wallet\":{\"quantity\":\"40.0000\",\"frozen_quantity\":\"10.0000\"}},\"owner_uid\":\"1001\","
						+ "\"command_key\":\"" + key + "\",\"command_id\":\"42\",\"confirmation_id\":\"" + CONFIRMATION + "\",\"context_sha256\":\"" + CONTEXT + "\","
						+ "\"payload_sha256\":\"" + RecycleApplication.sha("{\"owner_uid\":\"1001\",\"confirmation_id\":\"" + CONFIRMATION + "\",\"context_sha256\":\""
						+ CONTEXT + "\",\"confirmed\":true}") + "\",\"policy_sha256\":\"" + POLICY + "\"}}";
			} catch (Exception e) { throw new AssertionError(e); }
		});
		screen.open("withdraw-application", null);
		screen.type("输入回收通用卡数量", "10");
		screen.type("首次收款支付宝账号；已有原锁定账号可留空", " user@example.com ");
		screen.tap("核对本次回收");
		screen.shows("申请数量不在当前原规则范围，本次未冻结或创建原单。请核对当前承接范围后修改数量。");
		Map<String, String> prepare = ScreenDriver.sent("withdraw_application_prepare");
		// The "10" typed on screen is sent as "10.0000", with four decimal places.
		assertEquals("10.0000", prepare.get("requested_amount"));
		assertEquals("0", prepare.get("target_node_id"));
		assertEquals("user@example.com", prepare.get("payee_account"));

		// The flag is flipped, so the same tap now receives the success preview.
		inRange[0] = true;
		screen.tap("核对本次回收");
		// 9.80 is the preview's fiat amount: 10 × 0.98.
		screen.shows("9.80");
		screen.tap("我已核对通用卡数量、原单金额及本人收款资料");
		screen.tap("确认提交回收申请");
		// The dialog masks the account, keeping its first three and last three characters around
		// "****".
		assertTrue(screen.text().contains("确认申请回收 10 张通用卡，原单金额 9.80 CNY，收款账户 use****com？"));
		screen.confirm();
		screen.shows("回收申请已提交");
		// 8001 is the id of the commit reply's original_order.
		assertTrue(screen.text().contains("8001"));
		JSONObject payload = new JSONObject(ScreenDriver.sent("withdraw_application_commit").get("payload_json"));
		// The command key is "recycle_cmd_" followed by 32 hex digits, and the context hash is
		// echoed unchanged from the preview.
		assertTrue(payload.getString("command_key").matches("recycle_cmd_[0-9a-f]{32}"));
		assertEquals(CONTEXT, payload.getString("context_sha256"));
	}
}
