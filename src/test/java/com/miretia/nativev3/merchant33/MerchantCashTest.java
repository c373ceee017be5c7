/*
 * Drives the merchant cash checkout, cash price and after-sales screens against replies keyed by
 * path under PAY. Requests here carry JSON bodies, so sent() parses each recorded _body. Buyer
 * tests sign in as 1001 and merchant tests as 3003. Several replies are registered only once the
 * confirmation dialog is open, or re-registered before confirming, so the app's next read sees the
 * new data.
 */
package com.miretia.nativev3.merchant33;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

/** Cash purchase and after-sales of a merchant's product, over the public-live merchant-payment service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MerchantCashTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	private static final String PAY = "public-live/v33/merchant-payment/";

	private static String ok(String data) { return "{\"success\":true,\"data\":" + data + "}"; }

	/**
	 * A body that is not JSON throws AssertionError, failing the test.
	 */
	private static List<JSONObject> sent(String operation) {
		return SERVER.sent(PAY + operation).stream().map(r -> {
			try { return new JSONObject(r.get("_body")); } catch (org.json.JSONException e) { throw new AssertionError(e); }
		}).collect(Collectors.toList());
	}

	private static Bundle args(String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	@Test
	public void buyProductForCash() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		String token = "ab".repeat(32);
		// The quote gives the unit price in minor units: 1999 shows as ¥19.99.
		SERVER.on(PAY + "cash-quote", ok("{\"product_id\":\"88\",\"currency\":\"CNY\",\"quote_token\":\"" + token
				+ "\",\"title\":\"手工茶\",\"shop_name\":\"茶铺\",\"unit_minor\":\"1999\",\"stock\":\"5\"}"));
		activity.openDetail("merchant-cash-checkout", args("product_id", "88"));
		assertTrue(waitFor(() -> text(root).contains("现金单价\n¥19.99\n")));
		((EditText) find(root, "数量", true)).setText("3");
		((EditText) find(root, "收货人", true)).setText("韩梅梅");
		((EditText) find(root, "联系电话", true)).setText("13900000000");
		((EditText) find(root, "收货地址", true)).setText("上海市1号");
		tap(root, "核对并创建订单");
		// 3 × 1999 = 5997 minor units, shown as ¥59.97 before anything is sent.
		assertTrue(text(dialog()).contains("合计 ¥59.97"));
		SERVER.on(PAY + "cash-order", ok("{\"order_id\":\"901\",\"order_no\":\"C901\",\"amount_minor\":\"5997\",\"asset_operation_performed\":false}"));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("订单已创建，尚未付款")));
		assertTrue(text(root).contains("订单号\nC901\n现金金额\n¥59.97\n订单状态\n待付款\n"));
		JSONObject create = sent("cash-order").get(0);
		assertEquals(3, create.getInt("quantity"));
		assertEquals(token, create.getString("quote_token"));
		assertEquals("韩梅梅", create.getJSONObject("receiver").getString("name"));
		// The order's request key starts with pl_.
		assertTrue(create.getString("request_key").startsWith("pl_"));
	}

	@Test
	public void uncertainCashOrderIsResentUnchanged() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		SERVER.on(PAY + "cash-quote", ok("{\"product_id\":\"88\",\"currency\":\"CNY\",\"quote_token\":\"" + "cd".repeat(32)
				+ "\",\"title\":\"手工茶\",\"unit_minor\":\"1999\",\"stock\":\"5\"}"));
		activity.openDetail("merchant-cash-checkout", args("product_id", "88"));
		assertTrue(waitFor(() -> find(root, "收货人", true) != null));
		((EditText) find(root, "收货人", true)).setText("韩梅梅");
		((EditText) find(root, "联系电话", true)).setText("13900000000");
		((EditText) find(root, "收货地址", true)).setText("上海市1号");
		tap(root, "核对并创建订单");
		confirm(); // the order gets no answer
		// The order result is unknown, and the page keeps the order for recovery.
		assertTrue(waitFor(() -> text(root).contains("操作结果尚未确认，请保留原订单恢复")));
		// Leaving and reopening the checkout stands for a later return to it.
		activity.onBackPressed();
		activity.openDetail("merchant-cash-checkout", args("product_id", "88"));
		// The reopened page offers recovery instead of a fresh order.
		assertTrue(waitFor(() -> text(root).contains("上次订单结果尚未确认")));
		SERVER.on(PAY + "cash-order", ok("{\"order_id\":\"901\",\"order_no\":\"C901\",\"amount_minor\":\"1999\",\"asset_operation_performed\":false}"));
		tap(root, "恢复原订单");
		assertTrue(waitFor(() -> text(root).contains("订单已创建，尚未付款")));
		List<JSONObject> orders = sent("cash-order");
		assertEquals(2, orders.size());
		// Both bodies are the same string, so the resend reused the request key and every field.
		assertEquals(orders.get(0).toString(), orders.get(1).toString());
		// Recovery did not fetch a new quote.
		assertEquals(1, sent("cash-quote").size());
	}

	@Test
	public void merchantSetsAProductCashPrice() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on(PAY + "product-list", ok("{\"shop_id\":\"31\",\"shop_type\":\"store\",\"items\":[{\"id\":\"88\",\"title\":\"手工茶\","
				+ "\"status\":\"1\",\"stock\":\"5\",\"snapshot\":\"s1\",\"images\":[]}]}"));
		// The current price is unset and disabled, at revision 2.
		SERVER.on(PAY + "cash-price-get", ok("{\"product_id\":\"88\",\"amount_minor\":null,\"enabled\":false,\"revision\":2}"));
		SERVER.on(PAY + "cash-price-set", ok("{}"));
		Bundle shop = args("shop_type", "store");
		shop.putString("shop_id", "31");
		activity.openDetail("merchant-product-operations", shop);
		assertTrue(waitFor(() -> text(root).contains("已上架 · 库存 5\n")));
		tap(root, "手工茶");
		assertTrue(waitFor(() -> find(root, "现金价格", false) != null));
		tap(root, "现金价格");
		((EditText) find(dialog(), "现金价格（元）", true)).setText("19.9");
		// Turns on the first Switch in the price dialog.
		first(dialog(), Switch.class).setChecked(true);
		confirm();
		confirm(); // 保存本次修改？
		assertTrue(waitFor(() -> sent("cash-price-set").size() == 1));
		JSONObject price = sent("cash-price-set").get(0);
		// The amount is sent as the typed yuan string, not as minor units.
		assertEquals("19.9", price.getString("amount"));
		assertTrue(price.getBoolean("enabled"));
		// The revision read earlier goes back as expected_revision.
		assertEquals(2, price.getInt("expected_revision"));
		assertEquals("88", price.getString("product_id"));
		assertTrue(waitFor(() -> sent("product-list").size() == 3)); // the product is read again once saved
	}

	@Test
	public void refusedCashPriceIsDroppedAndTheProductReadAgain() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on(PAY + "product-list", ok("{\"shop_id\":\"31\",\"shop_type\":\"store\",\"items\":[{\"id\":\"88\",\"title\":\"手工茶\","
				+ "\"status\":\"1\",\"stock\":\"5\",\"snapshot\":\"s1\",\"images\":[]}]}"));
		SERVER.on(PAY + "cash-price-get", ok("{\"product_id\":\"88\",\"amount_minor\":null,\"enabled\":false,\"revision\":2}"));
		// The price write is refused with an error code.
		SERVER.on(PAY + "cash-price-set", "{\"success\":false,\"error_code\":\"PRODUCT_MODERATION_REQUIRED\"}");
		Bundle shop = args("shop_type", "store");
		shop.putString("shop_id", "31");
		// With product_id in the bundle the product opens directly, without tapping its title.
		shop.putString("product_id", "88");
		activity.openDetail("merchant-product-operations", shop);
		assertTrue(waitFor(() -> find(root, "现金价格", false) != null));
		tap(root, "现金价格");
		((EditText) find(dialog(), "现金价格（元）", true)).setText("19.9");
		confirm();
		confirm(); // 保存本次修改？
		// The error code is shown as a message that moderation status cannot be changed here.
		assertTrue(waitFor(() -> text(root).contains("商品审核状态不可在这里修改")));
		// a refusal the server has confirmed is not offered for resending: the record is dropped
		tap(root, "重新读取后核对");
		// The product list is read a second time, and the refused price is not sent again.
		assertTrue(waitFor(() -> sent("product-list").size() == 2));
		assertEquals(1, sent("cash-price-set").size());
	}

	@Test
	public void buyerOpensAnAfterSalesCase() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// No case yet: no events, can_create true.
		String open = "{\"order_id\":\"901\",\"order_no\":\"C901\",\"actor_role\":\"buyer\",\"allowed_actions\":[],\"events\":[],"
				+ "\"can_create\":true,\"refund_performed\":false}";
		SERVER.on(PAY + "after-sales-get", ok(open));
		activity.openDetail("merchant-after-sales", args("order_id", "901"));
		assertTrue(waitFor(() -> text(root).contains("尚无售后申请\n")));
		tap(root, "申请售后");
		// Spinner position 1 is sent below as return_refund.
		first(dialog(), Spinner.class).setSelection(1);
		((EditText) find(dialog(), "售后原因", true)).setText("包装破损");
		SERVER.on(PAY + "after-sales-create", ok(open));
		// The read after creation now returns a case awaiting the merchant at revision 1.
		SERVER.on(PAY + "after-sales-get", ok(open.replace("\"can_create\":true", "\"can_create\":false,"
				+ "\"case\":{\"request_type\":\"return_refund\",\"state\":\"awaiting_merchant\",\"reason\":\"包装破损\",\"revision\":1}")));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("处理状态\n等待商家处理\n")));
		JSONObject create = sent("after-sales-create").get(0);
		assertEquals("return_refund", create.getString("request_type"));
		assertEquals("包装破损", create.getString("reason"));
		// With no case yet the expected revision is 0.
		assertEquals(0, create.getInt("expected_revision"));
		// return_refund is shown as 退货退款.
		assertTrue(text(root).contains("售后类型\n退货退款\n"));
	}
}
