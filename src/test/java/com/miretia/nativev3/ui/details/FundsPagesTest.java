/*
 * Checks that a recycle order detail, opened by order id from a stubbed withdraw order with status
 * pending_pay, shows the order number and leads to a cancellation page for the same order.
 */
package com.miretia.nativev3.ui.details;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FundsPagesTest {
	@Test
	public void unpaidRecycleOrderDetailLeadsToItsCancellation() throws Exception {
		// Starts a driver with the financial setup and enables fund reads before the page loads.
		ScreenDriver screen = ScreenDriver.start().financial();
		screen.runtime.api.enableFundsReadsAfterVerification();
		TestServer.INSTANCE.on("api_account_v3.php own_funds_order", "{\"success\":true,\"data\":{\"read_only\":true,\"scope\":\"own_original_c2c_orders\","
				+ "\"asset_operation_performed\":false,\"realname_rejection_performed\":false,\"wallet_or_node_created\":false,\"payment_receipt_verified\":false,"
				+ "\"kind\":\"withdraw\",\"order\":{\"id\":\"77\",\"user_id\":\"1001\",\"type\":\"withdraw\",\"order_sn\":\"W2026011500077\",\"node_id\":\"5\","
				+ "\"assigned_node_id\":\"5\",\"amount\":\"3.50\",\"asset_amount\":\"5\",\"status\":\"pending_pay\",\"client_app\":null,\"assignment_mode\":null,"
				+ "\"claim_status\":null,\"claimed_at\":null,\"claim_deadline_at\":null,\"created_at\":\"2026-01-15 10:00:00\",\"updated_at\":null,"
				+ "\"queue_state\":null,\"amount_currency\":null,\"amount_currency_verified\":false,\"bank_receipt_verified\":false}}}");
		Bundle order = new Bundle();
		order.putString("order_id", "77");
		screen.open("recycle-detail", order);
		screen.shows("W2026011500077");
		// The recycle-detail route must ask for the order with kind "withdraw", matching the kind
		// in the stubbed reply.
		assertEquals("withdraw", ScreenDriver.sent("own_funds_order").get("kind"));
		// The cancel action is offered because the stubbed status is pending_pay.
		screen.tap("申请撤销原回收单");
		screen.shows("读取原单并核对撤销");
		// The cancellation page must carry the original order id 77 over from the detail page.
		screen.shows("77");
	}
}
