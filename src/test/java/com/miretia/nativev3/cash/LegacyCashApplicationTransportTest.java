/*
 * Drives the cash-application screen against fixed prepare and commit replies on the test server.
 * The value of open[0] decides whether prepare refuses the withdrawal window or returns a full
 * quote. The test follows the order the screen needs: a local amount check that sends nothing, a
 * refused prepare, then a successful prepare that shows the masked payee. An acknowledgement tap
 * and a confirmation dialog follow before commit. The final checks show that commit reuses the
 * prepare request key, carries the context hash and sends the explicit confirmation.
 */
package com.miretia.nativev3.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LegacyCashApplicationTransportTest {
	static final String CONTEXT = "4".repeat(64);
	/**
	 * This quote matches the six percent rule for 25.5: the fee is 1.5 and the payout is 24.0, the
	 * same case CashApplicationTest accepts.
	 */
	static final String QUOTE = "\"quote\":{\"fee_rate\":\"0.060000\",\"amount\":\"25.5\",\"fee_amount\":\"1.5\",\"payout_amount\":\"24.0\"}";

	@Test
	public void cashWithdrawalIsQuotedRefusedThenApplied() throws Exception {
		ScreenDriver screen = ScreenDriver.start().financial();
		TestServer server = TestServer.INSTANCE;
		boolean[] open = {false};
		// When open, the reply echoes the request_key it received inside the context, together
		// with the fixed context hash and the masked payee.
		server.on("api_account_v3.php cash_application_prepare", f -> !open[0] ? "{\"success\":false,\"msg\":\"本周提现窗口未开放\"}"
				: "{\"success\":true,\"data\":{\"schema\":\"miretia-original-cash-application-v1\",\"technical_intent_only\":true,"
				+ "\"financial_operation_performed\":false,\"bank_receipt_verified\":false,\"expires_epoch\":1900000000,\"context_sha256\":\"" + CONTEXT + "\","
				+ "\"context\":{\"owner_uid\":\"1001\",\"request_key\":\"" + f.get("request_key") + "\",\"policy\":\"" + CashApplication.POLICY + "\","
				+ "\"time_zone\":\"Asia/Shanghai\",\"payee_name_masked\":\"张*\",\"payee_account_masked\":\"138****5678\"," + QUOTE + "}}}");
		// The commit balances move exactly 25.5 from available into frozen at four decimals, the
		// receipt shape CashApplication.Receipt accepts.
		server.on("api_account_v3.php cash_application_commit", f -> "{\"success\":true,\"data\":{\"schema\":\"miretia-original-cash-application-v1\","
				+ "\"original_application_created\":true,\"bank_payment_performed\":false,\"bank_receipt_verified\":false,\"policy\":\"" + CashApplication.POLICY
				+ "\",\"original_status\":\"pending_review\"," + QUOTE + ",\"before\":{\"available_balance\":\"100.0000\",\"frozen_balance\":\"0.0000\"},"
				+ "\"after\":{\"available_balance\":\"74.5000\",\"frozen_balance\":\"25.5000\"},\"owner_uid\":\"1001\",\"request_key\":\"" + f.get("request_key")
				+ "\",\"context_sha256\":\"" + f.get("context_sha256") + "\",\"original_withdrawal_id\":\"5001\"}}");
		screen.open("cash-application", null);

		screen.type("输入提现金额", "9.5");
		screen.tap("核对本次提现");
		// 9.5 is below the minimum, so the screen shows the one-decimal rule and no prepare
		// request is recorded.
		assertTrue(screen.text().contains("单笔10.0起，仅支持一位小数。"));
		assertNull(ScreenDriver.sent("cash_application_prepare"));

		screen.type("输入提现金额", "25.5");
		screen.tap("核对本次提现");
		// The refused prepare was still sent with the amount, and the screen states that no
		// application was submitted.
		screen.shows("未取得原提现确认资料，未提交资金申请。");
		assertEquals("25.5", ScreenDriver.sent("cash_application_prepare").get("amount"));

		open[0] = true;
		// The same amount is tried again and prepare now succeeds, showing the masked payee
		// account.
		screen.tap("核对本次提现");
		screen.shows("138****5678");
		screen.tap("我已核对金额、手续费及本人收款资料");
		screen.tap("确认提交提现申请");
		// Before commit, the dialog repeats the amount, fee and payout taken from the quote.
		assertTrue(screen.text().contains("确认申请提现 25.5，服务费 1.5，原预计付款 24.0？"));
		screen.confirm();
		screen.shows("提现申请已提交");
		assertTrue(screen.text().contains("5001"));
		Map<String, String> commit = ScreenDriver.sent("cash_application_commit");
		assertEquals(ScreenDriver.sent("cash_application_prepare").get("request_key"), commit.get("request_key"));
		assertTrue(commit.get("request_key").matches("cash_app_[0-9a-f]{32}"));
		assertEquals(CONTEXT, commit.get("context_sha256"));
		assertEquals("true", commit.get("confirmed_json"));
	}
}
