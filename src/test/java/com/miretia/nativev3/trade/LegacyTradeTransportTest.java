/*
 * Drives the trade hall against a scripted server. An open buy order is listed while new orders
 * are shown as closed. The user asks to cancel it, the app fetches a cancel quote, and after
 * confirmation it sends the cancel with the quote's request id and payload hash. The cancelled
 * flag links the two endpoints: after the cancel call the order list serves the order as
 * cancelled, and the trade execution endpoint is never hit.
 */
package com.miretia.nativev3.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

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
public class LegacyTradeTransportTest {
	/**
	 * Shared header fields for each read response: owner 1001, read only, not in maintenance.
	 */
	static final String READ = "\"schema\":\"miretia-native-trade-read-v1\",\"owner_uid\":\"1001\",\"read_only\":true,\"server_time\":\"2026-01-02 10:00:00\","
			+ "\"maintenance\":false,\"maintenance_policy_verified\":true";
	/**
	 * Pair 1 trades UB against TOKEN with amounts from 1 to 1000.
	 */
	static final String PAIR = "{\"id\":\"1\",\"base_code\":\"UB\",\"quote_code\":\"TOKEN\",\"min_amount\":\"1\",\"max_amount\":\"1000\",\"active\":true}";
	/**
	 * Fixed payload hash echoed from the quote into the command, so the test can check it is
	 * passed through.
	 */
	static final String HASH = "9".repeat(64);

	@Test
	public void openOrderIsCancelledAfterItsQuoteIsConfirmedWhileNewOrdersStayClosed() throws Exception {
		ScreenDriver screen = ScreenDriver.start().financial();
		screen.runtime.api.enableTradeReadsAfterVerification();
		TestServer server = TestServer.INSTANCE;
		boolean[] cancelled = {false};
		server.on("api_account_v3.php trade_pairs", "{\"success\":true,\"data\":{" + READ + ",\"items\":[" + PAIR + "]}}");
		// Order 501 buys 10 at 2.5 with 4 remaining, so 6 is filled; the status depends on whether
		// the cancel endpoint has run.
		server.on("api_account_v3.php own_trade_orders", f -> "{\"success\":true,\"data\":{" + READ + ",\"pair\":" + PAIR + ",\"has_more\":false,\"items\":["
				+ "{\"id\":\"501\",\"price\":\"2.5\",\"amount\":\"10\",\"remaining\":\"4\",\"created_at\":\"2026-01-02 09:00\",\"status\":\""
				+ (cancelled[0] ? "cancelled" : "open") + "\",\"type\":\"buy\",\"buy_quote_budget\":null}]}}");
		// The quote echoes the app's request id and releases 10.0 TOKEN, which is the 4 remaining
		// at price 2.5.
		server.on("api_account_v3.php trade_prepare_cancel_original", f -> "{\"success\":true,\"data\":{\"schema\":\"miretia-original-trade-cancel-quote-v1\","
				+ "\"owner_uid\":\"1001\",\"request_id\":\"" + f.get("request_id") + "\",\"technical_confirmation_only\":true,\"asset_operation_performed\":false,"
				+ "\"payload_sha256\":\"" + HASH + "\",\"release_asset\":\"TOKEN\",\"release_amount\":\"10.0\",\"order\":{\"id\":\"501\",\"pair_id\":\"1\","
				+ "\"type\":\"buy\",\"user_id\":\"1001\",\"status\":\"open\",\"price\":\"2.5\",\"amount\":\"10\",\"remaining\":\"4\",\"buy_quote_budget\":null},"
				+ "\"pair\":{\"id\":\"1\",\"base_code\":\"UB\",\"quote_code\":\"TOKEN\",\"quote_asset_id\":\"3\",\"base_asset_id\":\"2\"}}}");
		// Sets the flag so the next order read shows cancelled, and returns a receipt for order
		// 501 releasing 10 with 6 filled.
		server.on("api_account_v3.php trade_cancel_original", f -> {
			cancelled[0] = true;
			return "{\"success\":true,\"data\":{\"schema\":\"miretia-original-trade-command-v1\",\"owner_uid\":\"1001\",\"request_id\":\"" + f.get("request_id")
					+ "\",\"operation\":\"cancel\",\"payload_sha256\":\"" + HASH + "\",\"historical_receipt\":true,\"current_order_state_claimed\":false,"
					+ "\"bank_payment_performed\":false,\"order\":{\"id\":\"501\",\"user_id\":\"1001\",\"pair_id\":\"1\",\"status\":\"cancelled\"},"
					+ "\"cancellation\":{\"order_id\":\"501\",\"order_type\":\"buy\",\"released_asset_id\":\"3\",\"released_amount\":\"10\",\"filled_amount\":\"6\"}}}";
		});
		screen.open("trade-hall", null);
		screen.shows("买入 · 委托中");
		// New orders stay closed: the policy's closed message is on screen.
		screen.shows(TradeReleasePolicy.CLOSED_MESSAGE);
		// The list read asks for the open tab.
		assertEquals("open", ScreenDriver.sent("own_trade_orders").get("tab"));

		screen.tap("买入 · 委托中");
		// The neutral button of the order dialog starts the cancel, which fetches the quote.
		screen.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		// The release line shows the unfilled lock of 10 taken from the quote.
		screen.shows("仅释放未成交锁定 10");
		Map<String, String> prepare = ScreenDriver.sent("trade_prepare_cancel_original");
		assertEquals("501", prepare.get("order_id"));
		screen.tap("我已核对本次原单、资产和数量");
		// Both the check box and the confirmation are needed before the cancel request goes out.
		screen.confirm();
		screen.shows("已核对此原编号的撤单回执。");
		Map<String, String> cancel = ScreenDriver.sent("trade_cancel_original");
		// The cancel reuses the quote's request id and hash instead of fresh ones.
		assertEquals(prepare.get("request_id"), cancel.get("request_id"));
		assertEquals(HASH, cancel.get("payload_sha256"));
		screen.shows("买入 · 已撤销");
		// No execute request was made anywhere in the flow.
		assertNull(ScreenDriver.sent("trade_execute_original"));
	}
}
