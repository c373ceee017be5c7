/*
 * Walks the membership purchase page against a read-only server reply. read(status) builds a page
 * with one plan and one order, id 77, whose status is the only variable part; the handler reads
 * status[0] on each request, so assigning it changes the next reply. A MembershipPurchaseState
 * created in the test for the same user records an open payment that the page picks up when it is
 * reopened, and the page clears that record once the order reads paid.
 */
package com.miretia.nativev3.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
public class MembershipPurchasePagesTest {
	/**
	 * Every flag in the reply says nothing was changed, and read_only is true.
	 */
	static String read(String status) {
		return "{\"success\":true,\"data\":{\"schema\":\"miretia-original-membership-purchase-read-v1\",\"owner_uid\":\"1001\",\"source_sha256\":\""
				+ MembershipPurchaseContract.SOURCE + "\",\"catalog_source_sha256\":\"" + MembershipPurchaseContract.CATALOG + "\",\"read_only\":true,"
				+ "\"orders_changed\":false,\"asset_operations_performed\":false,\"entitlements_changed\":false,\"create_receipt_claimed\":false,"
				+ "\"plans\":[{\"plan_key\":\"vip_month\",\"label\":\"月度会员\",\"amount\":\"30\",\"mode\":\"personal\",\"payment\":\"token\","
				+ "\"period_days\":\"30\",\"once_per_user\":false}],\"items\":[{\"id\":\"77\",\"plan_key\":\"vip_month\",\"membership_mode\":\"personal\","
				+ "\"amount_token\":\"30\",\"period_days\":\"30\",\"status\":\"" + status + "\",\"currency\":\"TOKEN\"}],\"has_more\":false,\"next_before\":null}}";
	}

	@Test
	public void purchaseStaysClosedAndAnOpenPaymentSettlesOnlyWhenTheOrderReadsPaid() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// Purchase reads stay off in the API until this call.
		screen.runtime.api.enableMembershipPurchaseReadAfterVerification();
		String[] status = {"pending"};
		TestServer.INSTANCE.on("api_account_v3.php own_membership_purchase", f -> read(status[0]));
		screen.open("membership-purchase", null);
		screen.shows("月度会员");
		// no build enables purchase writes: creating an order sends nothing
		screen.tap("核对并创建原订阅订单");
		// Tapping create sent no order-create request at all.
		assertNull(ScreenDriver.sent("intl_membership_order_create"));

		// a payment left unconfirmed by an earlier attempt pins the page to its order
		MembershipPurchaseState state = new MembershipPurchaseState(screen.activity, "1001");
		// Records order 77 as being paid, built from the pending reply's own order item.
		state.paying(new MembershipPurchaseContract.Order(new JSONObject(read("pending")).getJSONObject("data").getJSONArray("items").getJSONObject(0)));
		screen.open("membership-purchase", null);
		screen.shows("明确重试同一原订单付款");
		// The reopened page reads only that order, by its id.
		assertEquals("77", ScreenDriver.sent("own_membership_purchase").get("order_id"));
		// The way back to the order list is withheld while the payment is open.
		assertFalse(screen.text().contains("返回本人原订单目录"));
		assertEquals("pay_unknown", state.pending().getString("phase"));

		status[0] = "paid";
		// The reread now reports paid, which clears the pending record.
		screen.tap("重新核对这张原单");
		screen.shows("查看本人已有会员资格");
		assertEquals(0, state.pending().length());
		// Settling the payment sent no pay request.
		assertNull(ScreenDriver.sent("intl_membership_order_pay"));
	}
}
