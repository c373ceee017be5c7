/*
 * Runs the withdraw-cancel screen end to end against TestServer stubs for prepare and receipt,
 * with no stub for commit. The user reads the order, ticks the explicit check, taps cancel and
 * confirms the dialog. The commit then goes unanswered, and the user queries the receipt by the
 * command key the commit carried. The receipt stub answers with a receipt for whatever command_key
 * it is asked about. The test ends by showing that the commit was sent once.
 */
package com.miretia.nativev3.funds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LegacyCancellationTransportTest {
	static final String CONFIRMATION = "1".repeat(64), CONTEXT = "2".repeat(64), POLICY = "3".repeat(64);

	/**
	 * Prepare reply for order 77: 5 TOKEN units against 3.50 CNY, with flags saying that no order,
	 * financial operation or notification has happened yet.
	 */
	static String prepared() {
		return "{\"success\":true,\"data\":{\"confirmation_id\":\"" + CONFIRMATION + "\",\"context_sha256\":\"" + CONTEXT + "\",\"expires_epoch\":1900000000,"
				+ "\"owner_uid\":\"1001\",\"action_name\":\"withdraw_cancel\",\"requires_explicit_confirmation\":true,\"technical_confirmation_recorded\":true,"
				+ "\"original_order_created\":false,\"financial_operation_performed\":false,\"notification_delivered\":false,\"preview\":{\"type\":\"withdraw\","
				+ "\"order_id\":\"77\",\"node_id\":\"5\",\"fiat_currency\":\"CNY\",\"fiat_amount\":\"3.50\",\"asset_code\":\"TOKEN\",\"asset_amount\":\"5\","
				+ "\"payee_confirmation\":null,\"effect\":\"release_exact_original_pending_order_freeze\",\"policy_sha256\":\"" + POLICY + "\","
				+ "\"notification_state\":\"not_queued_until_commit\",\"bank_payment_performed\":false}}}";
	}

	/**
	 * Builds a receipt that repeats the prepare's confirmation, context and policy hashes. It
	 * shows the wallet going from 100 with 5 frozen to 105.0000 with 0 frozen. command_key and
	 * payload_sha256 are added last, so the receipt carries the key it was asked for and the hash
	 * of the confirmed payload.
	 */
	static JSONObject receipt(String commandKey) throws Exception {
		return new JSONObject("{\"action_name\":\"withdraw_cancel\",\"financial_operation_performed\":true,\"historical_receipt_not_current_order_state\":true,"
				+ "\"bank_payment_performed\":false,\"bank_receipt_verified\":false,\"notification_delivered\":false,\"original_transfer_ledger_created\":false,"
				+ "\"notification_state\":\"pending_outbox\",\"confirmed_payee_snapshot\":null,\"owner_uid\":\"1001\",\"command_id\":\"9001\","
				+ "\"confirmation_id\":\"" + CONFIRMATION + "\",\"context_sha256\":\"" + CONTEXT + "\",\"policy_sha256\":\"" + POLICY + "\","
				+ "\"original_order\":{\"type\":\"withdraw\",\"status\":\"cancelled\",\"id\":\"77\",\"node_id\":\"5\",\"asset_amount\":\"5\",\"fiat_amount\":\"3.50\"},"
				+ "\"before\":{\"own_wallet\":{\"quantity\":\"100\",\"frozen_quantity\":\"5\"},\"other_advisor_pool_totals_disclosed\":false,\"selected_node_id\":\"5\"},"
				+ "\"after\":{\"own_wallet\":{\"quantity\":\"105.0000\",\"frozen_quantity\":\"0\"},\"selected_node_id\":\"5\",\"node_frozen_delta\":null}}")
				.put("command_key", commandKey).put("payload_sha256", CancellationContract.sha("{\"owner_uid\":\"1001\",\"confirmation_id\":\"" + CONFIRMATION
						+ "\",\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}"));
	}

	@Test
	public void cancellationWithAnUnknownCommitIsSettledByQueryNeverResent() throws Exception {
		ScreenDriver screen = ScreenDriver.start().financial();
		TestServer server = TestServer.INSTANCE;
		server.on("api_account_v3.php funds_withdraw_cancel_prepare", f -> prepared());
		// The lookup reply says it is read-only, performed no financial operation, and that a
		// missing receipt would not prove the commit unsent.
		server.on("api_account_v3.php funds_withdraw_cancel_receipt", f -> {
			try {
				return new JSONObject().put("success", true).put("data", new JSONObject().put("read_only", true).put("absence_proves_unsent", false)
						.put("financial_operation_performed_by_lookup", false).put("found", true).put("receipt", receipt(f.get("command_key")))).toString();
			} catch (Exception e) { throw new AssertionError(e); }
		});
		Bundle order = new Bundle();
		order.putString("order_id", "77");
		screen.open("withdraw-cancel", order);
		screen.tap("读取原单并核对撤销");
		screen.shows("3.50");
		assertEquals("77", ScreenDriver.sent("funds_withdraw_cancel_prepare").get("order_id"));
		// The explicit check comes before the cancel button; the dialog then names order 77 and
		// the release of 5 cards.
		screen.tap("我已核对原单与数量，明确申请撤销本单");
		screen.tap("确认撤销原回收单");
		assertTrue(screen.text().contains("确认申请撤销原回收单 #77，按原记录释放 5 张通用卡冻结？"));
		screen.confirm();
		// no answer to the commit: its result is unknown
		screen.shows("原撤销结果尚未核实，请继续查询原编号，不要重新提交。");
		// The commit carries its fields inside payload_json; the key format and the confirmation
		// id tie it to the prepare reply.
		JSONObject payload = new JSONObject(ScreenDriver.sent("funds_withdraw_cancel_commit").get("payload_json"));
		assertTrue(payload.getString("command_key").matches("funds_wdc_[0-9a-f]{32}"));
		assertEquals(CONFIRMATION, payload.getString("confirmation_id"));
		// Once the commit result is unknown, the cancel button is gone, so the user cannot submit
		// again.
		assertTrue(!screen.text().contains("确认撤销原回收单"));

		// The receipt query sends the same command_key as the commit, which the assertion after it
		// checks.
		screen.tap("查询本次原操作回执");
		screen.shows("原回收单已撤销");
		assertEquals(payload.getString("command_key"), ScreenDriver.sent("funds_withdraw_cancel_receipt").get("command_key"));
		// Counts commits across the whole request log, so the receipt path is shown never to
		// resend.
		long commits = server.requests.stream().filter(r -> "funds_withdraw_cancel_commit".equals(r.get("action"))).count();
		assertEquals(1, commits);
	}
}
