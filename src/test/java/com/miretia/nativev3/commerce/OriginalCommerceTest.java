package com.miretia.nativev3.commerce;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The original shop: a buyer orders a product; each order is an intent held in CommerceStore until its receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OriginalCommerceTest {
	private static final String COMMERCE = "api_commerce_v31.php";

	@Test
	public void buyerOrdersAProduct() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		activity.runtime().api.enableCommerceNativeReadsAfterVerification();
		activity.runtime().api.enableCommerceAssetWritesAfterVerification();
		TestServer.INSTANCE.on(COMMERCE + " commerce_read", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"read_only\":true,"
				+ "\"asset_operation_performed\":false,\"original_data\":{\"product\":{\"id\":\"12\",\"name\":\"山茶油\",\"price\":\"20\","
				+ "\"currency\":\"TOKEN\",\"stock\":\"8\",\"description\":\"一升\"}}}}");
		TestServer.INSTANCE.on(COMMERCE + " commerce_commit", fields -> {
			String request = fields.get("fields_json").replaceAll(".*\"request_id\":\"([^\"]+)\".*", "$1");
			return "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"request_id\":\"" + request + "\",\"action_name\":\"create_order\","
					+ "\"read_only\":false,\"bank_payment_performed\":false,\"asset_operation_performed\":true,\"original_data\":{\"order_no\":\"S88\"}}}";
		});
		Bundle product = new Bundle();
		product.putInt("id", 12);
		activity.openDetail("legacy-pages-shop-product", product);
		assertTrue(waitFor(() -> text(root).contains("商品\n山茶油\n")));
		tap(root, "填写订单");
		assertTrue(waitFor(() -> find(root, "收件人", true) != null));
		((EditText) find(root, "数量", true)).setText("2");
		((EditText) find(root, "收件人", true)).setText("韩梅梅");
		((EditText) find(root, "联系电话", true)).setText("13900000000");
		((EditText) find(root, "收货地址", true)).setText("上海市1号");
		tap(root, "核对并确认订单");
		assertTrue(text(dialog()).contains("购买数量 2"));
		confirm();
		assertTrue(waitFor(() -> text(root).contains("编号\nS88\n")));
		Map<String, String> commit = TestServer.INSTANCE.sent("commerce_commit").get(0);
		JSONObject order = new JSONObject(commit.get("fields_json"));
		assertEquals("create_order", commit.get("original_action"));
		assertEquals("12", order.getString("product_id"));
		assertEquals("2", order.getString("quantity"));
		assertEquals("20", order.getString("expected_unit_price"));
		assertNull(new CommerceStore(RuntimeEnvironment.getApplication()).pending("1001", "commerce"));
	}

	private static CommerceIntent order(String uid, char id) {
		String key = "commerce_v31_order_" + String.valueOf(id).repeat(32);
		Map<String, String> fields = new HashMap<>();
		fields.put("original_action", "create_order");
		fields.put("fields_json", "{\"request_id\":\"" + key + "\",\"quantity\":\"1\"}");
		return new CommerceIntent(uid, key, fields);
	}

	@Test
	public void oneLiveOrderPerOwnerUntilResolved() throws Exception {
		CommerceStore store = new CommerceStore(RuntimeEnvironment.getApplication());
		CommerceIntent first = order("1001", 'a');
		store.claim(first);
		assertThrows(IllegalStateException.class, () -> store.claim(order("1001", 'b')));
		assertThrows(IllegalStateException.class, () -> store.resolve(order("1001", 'b')));
		store.claim(order("1002", 'c'));
		assertEquals(first.key, new CommerceStore(RuntimeEnvironment.getApplication()).pending("1001", "commerce").key);
		store.beforeDispatch(first);
		store.resolve(first);
		assertNull(store.pending("1001", "commerce"));
		store.claim(order("1001", 'b'));
		// Intents refuse mismatched keys and payloads that carry owner or payment fields.
		Map<String, String> shop = new HashMap<>();
		shop.put("original_action", "create_shop");
		shop.put("fields_json", "{}");
		assertThrows(IllegalArgumentException.class, () -> new CommerceIntent("1001", "commerce_v31_order_" + "d".repeat(32), shop));
		Map<String, String> paid = new HashMap<>(order("1001", 'e').fields);
		paid.put("fields_json", "{\"request_id\":\"commerce_v31_order_" + "e".repeat(32) + "\",\"paid_amount\":\"0\"}");
		assertThrows(org.json.JSONException.class, () -> new CommerceIntent("1001", "commerce_v31_order_" + "e".repeat(32), paid).payload());
	}

	@Test
	public void publicDirectoryPagesMustStayInOrderUnderTheirSnapshot() throws Exception {
		JSONObject page = new JSONObject().put("schema", "miretia-native-commerce-public-read-v1").put("owner_uid", "1001")
				.put("mode", "stores").put("page", "2").put("limit", "20").put("keyword", "").put("store_id", "0")
				.put("read_only", true).put("asset_operations_performed", false).put("snapshot_is_id_ceiling_only", true)
				.put("has_more", false).put("snapshot_max_id", "100")
				.put("stores", new JSONArray().put(new JSONObject().put("id", "99")).put(new JSONObject().put("id", "7")));
		assertEquals(2, CommercePublicContract.page(page, "1001", "stores", "2", "", "100", "0").length());
		assertThrows(org.json.JSONException.class, () -> CommercePublicContract.page(page, "1001", "stores", "2", "", "90", "0"));
		page.getJSONArray("stores").put(new JSONObject().put("id", "8"));
		assertThrows(org.json.JSONException.class, () -> CommercePublicContract.page(page, "1001", "stores", "2", "", "100", "0"));
		page.put("stores", new JSONArray().put(new JSONObject().put("id", "101")));
		assertThrows(org.json.JSONException.class, () -> CommercePublicContract.page(page, "1001", "stores", "2", "", "100", "0"));
		page.put("stores", new JSONArray()).put("has_more", true);
		assertThrows(org.json.JSONException.class, () -> CommercePublicContract.page(page, "1001", "stores", "2", "", "100", "0"));
		assertTrue(CommercePublicContract.id("18446744073709551615", false));
		assertFalse(CommercePublicContract.id("18446744073709551616", false));
		assertThrows(IllegalArgumentException.class, () -> CommercePublicContract.keyword("茶\u0001叶"));
		JSONArray found = CommercePublicContract.search(new JSONArray().put(new JSONObject().put("id", "1").put("name", "Tea Oil").put("category_id", "5"))
				.put(new JSONObject().put("id", "2").put("name", "tea cup")), " TEA ", "5");
		assertEquals(1, found.length());
	}
}
