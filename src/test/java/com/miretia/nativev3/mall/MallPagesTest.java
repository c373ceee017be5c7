/*
 * Robolectric tests that drive MainActivity through the mall screens against TestServer stubs
 * keyed "endpoint action". Each test checks both the visible text and the form fields the app
 * sent, read back through sent(action). Shared helpers build the product and order JSON, and
 * buyerAtCheckout brings user 1001 to a filled checkout with a quantity of two. The tests cover
 * browsing, quoting and ordering, partial card payment, cashier payment, and recovery of a create
 * call whose outcome is unknown. They also cover a seller shipping, exporting and publishing,
 * draft separation, an affiliate link and an after-sale request.
 */
package com.miretia.nativev3.mall;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** The mall's jobs as the app opens them: MallPages and MallAfterSalesFragment over MallClient. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MallPagesTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * Price 25.50, shipping 8 and stock 3. There is no card rule, so checkout offers no card
	 * deduction unless a test splices one in.
	 */
	private static final String PRODUCT = "{\"id\":\"7\",\"title\":\"玫瑰精华\",\"price\":\"25.50\",\"shipping\":\"8\",\"stock\":3,"
			+ "\"specification\":\"30ml\",\"shop_name\":\"花园小店\",\"description\":\"保湿\",\"images\":[]}";

	/**
	 * 32 lower-case hex characters, the form MallPromotionLink.url accepts.
	 */
	private static final String CAMPAIGN = "0123456789abcdef0123456789abcdef";

	private static String ok(String data) { return "{\"success\":true,\"data\":" + data + "}"; }

	/**
	 * Order 55, owned by seller 3003, for the given buyer and status. Quantity 2, goods 51,
	 * shipping 8 and cash 59 agree with PRODUCT bought twice, and the receiver matches the saved
	 * draft.
	 */
	private static String order(String buyer, String status) {
		return "{\"order\":{\"id\":\"55\",\"order_no\":\"M55\",\"status\":\"" + status + "\",\"buyer_id\":\"" + buyer + "\",\"owner_id\":\"3003\","
				+ "\"quantity\":2,\"goods\":\"51\",\"shipping\":\"8\",\"cash\":\"59\",\"card_code\":\"\",\"snapshot\":" + PRODUCT + ","
				+ "\"receiver\":{\"name\":\"李雷\",\"phone\":\"13800000000\",\"address\":\"北京市海淀区1号\"}}}";
	}

	private static List<Map<String, String>> sent(String action) { return SERVER.sent(action); }

	/**
	 * The default config can neither manage the shop nor offer cards, so checkout pays cash only.
	 */
	private static MainActivity buyerAtCheckout() throws Exception {
		SERVER.on("api_mall_v1.php config", ok("{\"can_manage\":false,\"cards\":[]}"));
		return buyerAtCheckout(PRODUCT);
	}

	private static MainActivity buyerAtCheckout(String product) throws Exception {
		MainActivity activity = start("1001");
		// Saves the receiver draft for user 1001 before checkout opens, so the form starts with
		// the receiver filled in and the create request can carry it.
		new BusinessConfigDraft(activity.runtime().storageContext(), "1001", "mall_receiver")
				.save(MallClient.object("name", "李雷", "phone", "13800000000", "address", "北京市海淀区1号"));
		SERVER.on("api_mall_v1.php detail", ok("{\"product\":" + product + "}"));
		SERVER.on("api_mall_v1.php quote", ok("{\"quantity\":2,\"card_code\":\"\",\"card_quantity\":\"0\",\"quote_token\":\"q-1\","
				+ "\"goods\":\"51\",\"shipping\":\"8\",\"cash\":\"59\",\"deduction\":\"0\"}"));
		SERVER.on("api_mall_v1.php order", ok(order("1001", "pending")));
		// The scope carries product 7 and CAMPAIGN, which later show up as "promotion" in both the
		// quote and the create requests.
		activity.openDetail("mall-checkout", MallPromotionLink.scope("7", CAMPAIGN));
		View root = activity.getWindow().getDecorView();
		assertTrue(waitFor(() -> find(root, "提交订单", false) != null));
		// One tap on "+" raises the quantity, so the quote is asked for 2 items, as
		// placeOrderFromQuote checks.
		tap(root, "+");
		return activity;
	}

	@Test
	public void browseCatalogAndOpenProduct() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// Stubs are set after sign-in but before the mall screen opens, so the first catalog and
		// detail loads hit them.
		SERVER.on("api_mall_v1.php catalog", ok("{\"items\":[" + PRODUCT + "],\"has_more\":false}"));
		SERVER.on("api_mall_v1.php detail", ok("{\"product\":" + PRODUCT + "}"));
		activity.openDetail("mall", new Bundle());
		assertTrue(waitFor(() -> find(root, "玫瑰精华", false) != null));
		tap(root, "玫瑰精华");
		// The detail page shows shipping charged per order, from the product's shipping field.
		assertTrue(waitFor(() -> text(root).contains("花园小店\n运费\n¥8 / 单\n")));
		assertEquals("7", sent("detail").get(0).get("id"));
		assertNotNull(find(root, "立即购买", false));
	}

	@Test
	public void placeOrderFromQuote() throws Exception {
		MainActivity activity = buyerAtCheckout();
		View root = activity.getWindow().getDecorView();
		// The cash shown before submitting is the 59 from the quote stub.
		assertTrue(text(root).contains("预计现金 ¥59\n"));
		SERVER.on("api_mall_v1.php create", ok(order("1001", "pending")));
		tap(root, "提交订单");
		// The confirmation dialog repeats the cash amount before any create request is sent.
		assertTrue(text(dialog()).contains("现金支付 ¥59"));
		assertEquals("2", sent("quote").get(0).get("quantity"));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("订单详情\n") && text(root).contains("M55")));
		Map<String, String> create = sent("create").get(0);
		// create sends the quote's token, the receiver from the saved draft, a client_id starting
		// "mall-" and the campaign from the scope.
		assertEquals("q-1", create.get("quote_token"));
		assertEquals("李雷", new JSONObject(create.get("receiver")).getString("name"));
		assertTrue(create.get("client_id").startsWith("mall-"));
		assertEquals(CAMPAIGN, create.get("promotion"));
		assertEquals(CAMPAIGN, sent("quote").get(0).get("promotion"));
		// A pending order offers cancellation once it opens.
		assertNotNull(find(root, "取消待付款订单", false));
	}

	@Test
	public void payPartlyWithCards() throws Exception {
		// The buyer holds 5 cards of code UA.
		SERVER.on("api_mall_v1.php config", ok("{\"cards\":[{\"code\":\"UA\",\"available\":\"5\"}]}"));
		// Inserts a UA rule of 3.33 per card and at most 25.50 per item into the product, ahead of
		// "images".
		String withRule = PRODUCT.replace("\"images\"", "\"rules\":{\"UA\":{\"rate\":\"3.33\",\"max\":\"25.50\"}},\"images\"");
		MainActivity activity = buyerAtCheckout(withRule);
		View root = activity.getWindow().getDecorView();
		tap(root, "不使用卡抵扣");
		// Two items allow 25.50 × 2 ÷ 3.33 = 15.31 cards, but only 5 are held.
		tap(dialog(), "福利卡");
		// The suggested quantity is the lower of about 15.3 cards allowed by the rule and the 5
		// held.
		assertEquals("5", first(dialog(), EditText.class).getText().toString());
		// 5 × 3.33 = 16.65 is deducted, and 59 − 16.65 leaves 42.35 in cash.
		assertTrue(text(dialog()).contains("有效抵扣 ¥16.65 · 还需现金 ¥42.35\n"));
		tap(dialog(), "确认使用");
		assertTrue(text(root).contains("预计现金 ¥42.35 + 5张福利卡\n"));
		tap(root, "提交订单");
		// Submitting asks for a new quote carrying the chosen card code and quantity.
		assertTrue(waitFor(() -> sent("quote").size() == 1));
		assertEquals("UA", sent("quote").get(0).get("card_code"));
		assertEquals("5", sent("quote").get(0).get("card_quantity"));
	}

	@Test
	public void buyerPaysAtTheCashier() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// A pending order with a payment_url, inserted before "status".
		String pending = order("1001", "pending").replace("\"status\"", "\"payment_url\":\"https://pay.example/c/55\",\"status\"");
		SERVER.on("api_mall_v1.php order", ok(pending));
		SERVER.on("api_mall_v1.php checkout", ok(pending));
		// scope("55", "") passes the order id under "id" with no promotion.
		activity.openDetail("mall-order", MallPromotionLink.scope("55", ""));
		assertTrue(waitFor(() -> find(root, "微信支付", false) != null));
		tap(root, "微信支付");
		assertTrue(waitFor(() -> find(root, "打开微信支付", false) != null));
		tap(root, "打开微信支付");
		// The payment page is opened as an outside activity whose data is the order's payment_url.
		assertEquals("https://pay.example/c/55", shadowOf(activity).getNextStartedActivity().getDataString());
		// Once payment_status reports the order as paid, the page shows it awaiting shipment and
		// the pay button is gone.
		SERVER.on("api_mall_v1.php payment_status", ok(order("1001", "paid")));
		tap(root, "我已付款，查询结果");
		assertTrue(waitFor(() -> text(root).contains("待发货\n")));
		assertEquals("55", sent("payment_status").get(0).get("id"));
		assertNull(find(root, "微信支付", false));
	}

	@Test
	public void uncertainOrderIsRecoveredWithTheSameClientId() throws Exception {
		MainActivity activity = buyerAtCheckout();
		View root = activity.getWindow().getDecorView();
		tap(root, "提交订单");
		confirm(); // create gets no answer: its outcome is unknown
		assertTrue(waitFor(() -> text(root).contains("上次操作结果待核对")));
		// Any mall page opened now settles the journaled write first.
		activity.onBackPressed();
		// Instead of the catalog, the mall shows the pending-result notice, and no catalog request
		// is ever sent.
		activity.openDetail("mall", new Bundle());
		assertTrue(waitFor(() -> text(root).contains("上次操作结果待核对")));
		// The server reports no receipt for the earlier create, so the page offers to continue the
		// original operation.
		SERVER.on("api_mall_v1.php receipt", ok("{\"found\":false}"));
		tap(root, "查询原操作结果");
		assertTrue(waitFor(() -> find(root, "继续原操作", false) != null));
		SERVER.on("api_mall_v1.php create", ok(order("1001", "pending")));
		tap(root, "继续原操作");
		assertTrue(waitFor(() -> text(root).contains("M55")));
		List<Map<String, String>> creates = sent("create");
		// Both create requests and the receipt lookup carry the same client_id.
		assertEquals(2, creates.size());
		assertEquals(creates.get(0).get("client_id"), creates.get(1).get("client_id"));
		assertEquals(creates.get(0).get("client_id"), sent("receipt").get(0).get("client_id"));
		assertEquals(0, sent("catalog").size());
	}

	@Test
	public void sellerShipsPaidOrder() throws Exception {
		// The seller signs in as 3003, the order's owner_id.
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on("api_mall_v1.php order", ok(order("1001", "paid")));
		activity.openDetail("mall-order", MallPromotionLink.scope("55", ""));
		assertTrue(waitFor(() -> find(root, "确认发货", false) != null));
		// The seller sees the receiver's name and phone in the order.
		assertTrue(text(root).contains("李雷 · 13800000000\n"));
		field(root, "快递公司").setText("顺丰");
		field(root, "运单号码").setText("SF123");
		tap(root, "确认发货");
		// Both stubs are switched to the shipped order before confirming, so the action reply and
		// any reload show the carrier and tracking number.
		String shipped = order("1001", "shipped").replace("\"status\"", "\"carrier\":\"顺丰\",\"tracking\":\"SF123\",\"status\"");
		SERVER.on("api_mall_v1.php order", ok(shipped));
		SERVER.on("api_mall_v1.php order_action", ok(shipped));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("运单编号\nSF123\n")));
		assertNull(find(root, "确认发货", false));
		Map<String, String> ship = sent("order_action").get(0);
		assertEquals("ship", ship.get("mode"));
		assertEquals("顺丰", ship.get("carrier"));
		assertEquals("SF123", ship.get("tracking"));
		assertEquals("55", ship.get("id"));
	}

	@Test
	public void sellerExportsShopOrders() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on("api_mall_v1.php config", ok("{\"can_manage\":true}"));
		SERVER.on("api_mall_v1.php orders", ok("{\"items\":[],\"has_more\":false}"));
		// Pages by "before". The first request, with before "0", gets 2 rows and cursor 90; any
		// other request gets the last row with has_more false.
		SERVER.on("api_mall_v1.php orders_export", fields -> fields.get("before").equals("0")
				? ok("{\"rows\":2,\"data_base64\":\"" + base64("单号,金额\nM1,9\n") + "\",\"next_before\":\"90\",\"has_more\":true}")
				: ok("{\"rows\":1,\"data_base64\":\"" + base64("M2,5\n") + "\",\"next_before\":\"0\",\"has_more\":false}"));
		Bundle manage = new Bundle();
		manage.putBoolean("manage", true);
		activity.openDetail("mall-orders", manage);
		assertTrue(waitFor(() -> text(root).contains("当前没有此状态的订单")));
		tap(root, "导出店铺订单");
		Uri target = Uri.parse("content://documents/orders.csv");
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		// The output stream is registered before the picker result is delivered, so the export has
		// a destination to write to.
		shadowOf(activity.getContentResolver()).registerOutputStream(target, csv);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
		// 2 + 1 rows make 3, and the file joins both pages' decoded bytes in order.
		assertTrue(waitFor(() -> text(root).contains("已导出 3 条店铺订单")));
		assertEquals("单号,金额\nM1,9\nM2,5\n", csv.toString("UTF-8"));
		// The second export request carries the cursor 90 from the first reply.
		assertEquals("90", sent("orders_export").get(1).get("before"));
	}

	private static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

	@Test
	public void advisorSharesAProductLink() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		SERVER.on("api_mall_v1.php affiliate_catalog", ok("{\"items\":[{\"id\":\"7\",\"title\":\"玫瑰精华\",\"commission\":\"3.5\",\"price\":\"25.50\"}]}"));
		SERVER.on("api_mall_v1.php affiliate_link", ok("{\"code\":\"" + CAMPAIGN + "\"}"));
		activity.openDetail("mall-affiliate", new Bundle());
		// The price 25.50 is shown as 25.5.
		assertTrue(waitFor(() -> text(root).contains("每件预计赚 ¥3.5 · 售价 ¥25.5\n")));
		tap(root, "分享商品");
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		// The share goes through a chooser, so the real send intent sits inside EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The link is the second line of the shared text, and it must parse back to product 7 with
		// the campaign.
		String link = share.getStringExtra(Intent.EXTRA_TEXT).split("\n")[1];
		Bundle opened = MallPromotionLink.parse(link);
		assertEquals("7", opened.getString("id"));
		assertEquals(CAMPAIGN, opened.getString("promotion"));
	}

	@Test
	public void sellerPublishesAProduct() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on("api_mall_v1.php config", ok("{\"can_manage\":true}"));
		SERVER.on("api_mall_upload_v1.php", ok("{\"url\":\"https://img.example/1.jpg\"}"));
		SERVER.on("api_mall_v1.php catalog", ok("{\"items\":[],\"has_more\":false}"));
		activity.openDetail("mall-edit", new Bundle());
		assertTrue(waitFor(() -> find(root, "上传商品图片", false) != null));
		tap(root, "上传商品图片");
		Uri photo = Uri.parse("content://media/photo/1");
		// The photo's bytes are registered before the picker result is delivered, so the upload
		// can read them.
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(waitFor(() -> text(root).contains("已选1张，第一张为封面\n")));
		field(root, "商品名称").setText("玫瑰精华");
		field(root, "商品规格").setText("30ml");
		field(root, "真实可售库存").setText("3");
		tap(root, "下一步：定价与卡抵扣");
		assertTrue(waitFor(() -> find(root, "预览商品与付款方式", false) != null));
		field(root, "商品售价（元）").setText("25.50");
		field(root, "运费（元，0包邮）").setText("8");
		tap(root, "福利卡");
		field(root, "每1张抵多少元").setText("3.33");
		field(root, "每件最高抵扣（元）").setText("25.50");
		tap(root, "预览商品与付款方式");
		// The preview also shows the per-item cap 25.50 as 25.5.
		assertTrue(waitFor(() -> text(root).contains("福利卡：1张抵¥3.33，每件最高抵¥25.5\n")));
		SERVER.on("api_mall_v1.php save", ok("{\"product\":{\"id\":\"7\",\"status\":\"active\"}}"));
		tap(root, "立即上架开售");
		confirm();
		assertTrue(waitFor(() -> text(root).contains("商品管理\n")));
		// The saved product keeps the uploaded image URL, the rate "3.33" and the price "25.50" as
		// typed, and sends stock as the string "3".
		JSONObject saved = new JSONObject(sent("save").get(0).get("product"));
		assertEquals("active", saved.getString("status"));
		assertEquals("https://img.example/1.jpg", saved.getJSONArray("images").getString(0));
		assertEquals("3.33", saved.getJSONObject("rules").getJSONObject("UA").getString("rate"));
		assertEquals("25.50", saved.getString("price"));
		assertEquals("3", saved.getString("stock"));
	}

	@Test
	public void aNewProductDoesNotStartFromTheDraftOfAnExistingOne() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		SERVER.on("api_mall_v1.php config", ok("{\"can_manage\":true}"));
		SERVER.on("api_mall_v1.php detail", ok("{\"product\":" + PRODUCT + "}"));
		// Editing product 7 and moving to the pricing step leaves editing state behind. Reopening
		// the editor with an empty bundle must start with an empty name field.
		activity.openDetail("mall-edit", MallPromotionLink.scope("7", ""));
		assertTrue(waitFor(() -> text(root).contains("[玫瑰精华]")));
		tap(root, "下一步：定价与卡抵扣");
		assertTrue(waitFor(() -> find(root, "预览商品与付款方式", false) != null));
		activity.openDetail("mall-edit", new Bundle());
		assertTrue(waitFor(() -> find(root, "上传商品图片", false) != null));
		assertEquals("", field(root, "商品名称").getText().toString());
	}

	@Test
	public void buyerAsksForAnExchange() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// The order object is taken out of its wrapper so it can be nested in after-sale replies.
		String order = new JSONObject(order("1001", "completed")).getJSONObject("order").toString();
		// The case is at revision 4, and "create" is the only action offered.
		SERVER.on("api_mall_v1.php after_sale", ok("{\"order\":" + order + ",\"revision\":4,\"actions\":[\"create\"]}"));
		activity.openDetail("mall-after-sale", MallPromotionLink.scope("55", ""));
		assertTrue(waitFor(() -> find(root, "申请售后", false) != null));
		tap(root, "申请售后");
		// Index 2 in the request-type spinner is what gets sent as type "exchange".
		first(dialog(), Spinner.class).setSelection(2);
		field(dialog(), "请描述商品或订单遇到的问题").setText("尺码不合适");
		SERVER.on("api_mall_v1.php after_sale_action", ok("{\"after_sale\":{\"order\":" + order + ",\"revision\":5,"
				+ "\"case\":{\"status_label\":\"待店主处理\",\"request_label\":\"换货\",\"reason\":\"尺码不合适\"},\"actions\":[\"withdraw\"]}}"));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("待店主处理\n")));
		Map<String, String> create = sent("after_sale_action").get(0);
		assertEquals("create", create.get("mode"));
		assertEquals("exchange", create.get("type"));
		assertEquals("尺码不合适", create.get("reason"));
		// The request carries revision 4 from the loaded case, not the 5 in the action's reply.
		assertEquals("4", create.get("revision"));
		assertNotNull(find(root, "撤销申请", false));
	}
}
