/*
 * Runs a payment declaration (deposit_mark on order 301) through the original-action page to a
 * commit that gets no answer. No commit answer is registered, so TestServer replies 503. The page
 * is then expected to offer only the query and close path. Closing goes through
 * c2c_lifecycle_retire with the same operation key and context hash.
 */
package com.miretia.nativev3.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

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
public class LegacyC2cTransportTest {
	static final String CONTEXT = "c".repeat(64);

	/**
	 * JSON fields shared by the prepare and retire answers; the payload hash covers owner, key,
	 * action, reference 301 and CONTEXT, as the client is expected to compute it.
	 */
	static String identity(String key) {
		return "\"owner_uid\":\"1001\",\"operation_key\":\"" + key + "\",\"action\":\"deposit_mark\",\"reference_id\":\"301\",\"context_sha256\":\"" + CONTEXT
				+ "\",\"payload_sha256\":\"" + C2cOperation.sha("{\"owner_uid\":\"1001\",\"operation_key\":\"" + key + "\",\"action\":\"deposit_mark\","
				+ "\"reference_id\":\"301\",\"context_sha256\":\"" + CONTEXT + "\",\"confirmed\":true}") + "\"";
	}

	@Test
	public void paymentDeclarationWithUnknownResultIsClosedByItsFence() throws Exception {
		ScreenDriver screen = ScreenDriver.start().financial();
		TestServer server = TestServer.INSTANCE;
		// The prepared order shows 97 cards, 100 CNY, status pending_pay and node 5.
		server.on("api_account_v3.php c2c_lifecycle_prepare", f -> "{\"success\":true,\"data\":{\"schema\":\"miretia-c2c-lifecycle-confirm-v1\","
				+ identity(f.get("operation_key")) + ",\"asset_code\":\"TOKEN\",\"fiat_currency\":\"CNY\",\"technical_confirmation_only\":true,"
				+ "\"asset_operation_performed\":false,\"bank_payment_performed\":false,\"expires_epoch\":1900000000,\"asset_amount\":\"97\","
				+ "\"fiat_amount\":\"100\",\"original_status\":\"pending_pay\",\"original_node_id\":\"5\",\"payee_name_masked\":\"李*\",\"payee_display\":null}}");
		server.on("api_account_v3.php c2c_lifecycle_retire", f -> "{\"success\":true,\"data\":{\"schema\":\"miretia-c2c-lifecycle-retired-v1\","
				+ identity(f.get("operation_key")) + ",\"retirement_committed\":true,\"late_execution_blocked\":true,\"original_key_executed\":false,"
				+ "\"asset_operation_performed\":false,\"bank_payment_performed\":false,\"current_order_state_claimed\":false}}");
		Bundle args = new Bundle();
		args.putString("operation", "deposit_mark");
		args.putString("reference_id", "301");
		screen.open("c2c-original-action", args);
		screen.tap("核对本次原操作");
		screen.shows("李*");
		Map<String, String> prepare = ScreenDriver.sent("c2c_lifecycle_prepare");
		// For a declaration the prepare sends the action as "operation" and an empty
		// requested_amount.
		assertEquals("deposit_mark", prepare.get("operation"));
		assertEquals("", prepare.get("requested_amount"));
		screen.tap("我已核对本单身份、确切金额及实际付款情况，明确执行上述操作");
		screen.tap("本人声明已付款");
		// The confirmation shows order 301 and the fiat amount as 100.00.
		assertTrue(screen.text().contains("确认本人声明已付款：原单 #301，97 张通用卡，原单金额 100.00 CNY？"));
		screen.confirm();
		// the commit gets no answer: the page offers only the query and the close
		screen.shows("核对并关闭未执行提交");
		assertEquals(prepare.get("operation_key"), ScreenDriver.sent("c2c_lifecycle_commit").get("operation_key"));
		// Once a commit has been sent, the option to go back and recheck unsent data must be gone.
		assertTrue(!screen.text().contains("返回重新核对未发送资料"));
		screen.tap("核对并关闭未执行提交");
		screen.confirm();
		screen.shows("本次原提交已关闭");
		// The retire reuses prepare's operation_key and the same context hash.
		Map<String, String> retire = ScreenDriver.sent("c2c_lifecycle_retire");
		assertEquals(prepare.get("operation_key"), retire.get("operation_key"));
		assertEquals(CONTEXT, retire.get("context_sha256"));
	}
}
