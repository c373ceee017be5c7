/*
 * Supplies the quote fixture shared with the contract test and drives the legacy rights activation
 * screen. The test opens the read and write gates and then stubs three actions. The quote returns
 * the fixture, the write returns empty data, and the receipt query finds a rejected receipt
 * fingerprinted for a 100-card activation by owner 1001. After the user confirms, the screen
 * offers to read the record. That read must reuse the write's client_request_id, report the
 * rejection, offer activation again, leave no pending entry, and keep the write count at one.
 */
package com.miretia.nativev3.rights;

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
public class LegacyRightsOperationPagesTest {
	/** A read-only quote: 400 TOKEN free of the 500 held, activation options 100 and 1000. */
	static JSONObject quote() throws Exception {
		// Every currency is marked source_proven_exchange_model; the contract test switches TOKEN
		// to wallet_conflict.
		JSONObject state = new JSONObject();
		for (String c : new String[]{"TOKEN", "UA", "UB"}) state.put(c, "source_proven_exchange_model");
		// Available equals wallet minus legacy frozen minus exchange locked for each currency:
		// TOKEN is 500 - 0 - 100 = 400, and UA and UB have nothing locked.
		return new JSONObject().put("schema", "miretia-original-legacy-rights-quote-v3").put("owner_uid", "1001")
				.put("api_source_sha256", LegacyRightsOperationContract.API).put("ua_source_sha256", LegacyRightsOperationContract.UA)
				.put("asset_source_sha256", "3c0c53d5675b480668e7189a0b4efd477ec8babf2b129be4009a9d3b979135ff")
				.put("exchange_source_sha256", "490626bd7374a066d6c1babd06fb20d9bcaa6482cc0842ba384cad6cc43380fd")
				.put("read_only", true).put("asset_operations_performed", false).put("automatic_settlement_performed", false)
				.put("original", new JSONObject().put("balance_semantics", "original_wallet_context_v3").put("ua_activation", JSONObject.NULL)
						.put("mining_record", JSONObject.NULL).put("realname_approved_record", true).put("realname_task_done", false)
						.put("wallet_quantities", new JSONObject().put("TOKEN", "500").put("UA", "30").put("UB", "20"))
						.put("legacy_frozen_quantities", new JSONObject().put("TOKEN", "0").put("UA", "0").put("UB", "0"))
						.put("exchange_locked_quantities", new JSONObject().put("TOKEN", "100").put("UA", "0").put("UB", "0"))
						.put("available_balances", new JSONObject().put("TOKEN", "400").put("UA", "30").put("UB", "20"))
						.put("availability_state", state).put("pool_entry_count", "0").put("mining_total", "10"))
				.put("rules", new JSONObject().put("ua_activation_options", new org.json.JSONArray().put("100").put("1000"))
						.put("mining_cost_token", "50").put("mining_cost_ub", "5").put("mining_max_slots", "100").put("ua_deposit_enabled", true));
	}

	@Test
	public void activationIsSentOnceAndItsRejectedReceiptShown() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enableOriginalLegacyRightsReadAfterVerification();
		screen.runtime.api.enableOriginalLegacyRightsWriteAfterVerification();
		LegacyRightsOperationPages.enableAfterVerification();
		TestServer server = TestServer.INSTANCE;
		// A new fixture is built on every request; the JSONException is wrapped because the stub
		// lambda cannot throw checked exceptions.
		server.on("api_legacy_financial_v31.php own_original_legacy_rights_quote", f -> {
			try { return new JSONObject().put("success", true).put("data", quote()).toString(); } catch (Exception e) { throw new AssertionError(e); }
		});
		// The write's reply holds no result, so the outcome can only come from the receipt query.
		server.on("api_legacy_financial_v31.php original_legacy_rights_write", "{\"success\":true,\"data\":{}}");
		// The receipt echoes the queried client_request_id, and its payload hash is the
		// fingerprint of a 100-card ua_activation by 1001 with two empty fields, so it matches the
		// write being checked.
		server.on("api_legacy_financial_v31.php own_original_financial_receipt", f -> {
			try {
				JSONObject receipt = new JSONObject().put("schema", "miretia-original-financial-receipt-v1").put("owner_uid", "1001")
						.put("client_request_id", f.get("client_request_id")).put("operation", "ua_activation")
						.put("payload_sha256", OriginalFinancialReceipt.fingerprint("1001", "ua_activation", "100", "", ""))
						.put("original_rules_changed", false).put("automatic_settlement_performed", false).put("automatic_claim_performed", false)
						.put("bank_receipt_verified", false).put("execution_outcome", "rejected").put("original_result", new JSONObject().put("ok", false));
				return new JSONObject().put("success", true).put("data", new JSONObject().put("schema", "miretia-original-financial-query-v1")
						.put("owner_uid", "1001").put("client_request_id", f.get("client_request_id")).put("found", true).put("pending", false)
						.put("absence_proves_no_write", false).put("read_only", true).put("receipt", receipt)).toString();
			} catch (Exception e) { throw new AssertionError(e); }
		});
		screen.open("original-legacy-rights-operation", null);
		screen.tap("核对并激活原额度");
		// The confirmation text states the 100-card deduction before anything is sent.
		screen.shows("扣取 100 张通用卡；首次激活同额 福利卡 可放入额度，不增加 福利卡。");
		screen.tap("我已核对原规则及本次数量，同意本人这次操作");
		screen.confirm();
		// After confirming, the screen offers to read the record instead of showing an outcome.
		screen.shows("读取本人原记录");
		Map<String, String> write = ScreenDriver.sent("original_legacy_rights_write");
		assertEquals("ua_activation", write.get("operation"));
		assertEquals("100", write.get("amount"));
		// The request id embeds the owner: "lf5-1001-" followed by 32 hex digits.
		assertTrue(write.get("client_request_id").matches("lf5-1001-[0-9a-f]{32}"));

		screen.tap("读取本人原记录");
		screen.shows("原请求已核对：本次未执行，请核对原资格、数量和原状态。");
		screen.shows("核对并激活原额度");
		// The receipt query uses the same request id as the write.
		assertEquals(write.get("client_request_id"), ScreenDriver.sent("own_original_financial_receipt").get("client_request_id"));
		// Once the rejected receipt is read, the store keeps no pending request for owner 1001.
		assertEquals(0, new LegacyRightsOperationStore(screen.activity, "1001").pending().length());
		long writes = server.requests.stream().filter(r -> "original_legacy_rights_write".equals(r.get("action"))).count();
		// Reading the record does not resend the write.
		assertEquals(1, writes);
	}
}
