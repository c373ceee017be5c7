/*
 * Covers editing a shop product through the screen and the MerchantEditStore journal on its own.
 * The screen test turns on the needed API groups, serves a catalog-editor snapshot and a commit
 * reply, and checks the committed fields and that the journal is empty afterwards. The store test
 * walks one edit through claim, beforeDispatch and resolve, checking that each owner holds one
 * open edit and that a used key cannot be claimed again. fields() builds the intent fields for
 * personal shop 31 with a fixed snapshot hash.
 */
package com.miretia.nativev3.merchant;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** A shop owner edits a product's price and stock; each edit is journaled in MerchantEditStore before it is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MerchantEditTest {
	/**
	 * 64 hex characters, the length of a SHA-256 digest in hex.
	 */
	private static final String SHA = "ab".repeat(32);

	private static Map<String, String> fields(String operation, String product, String json) {
		Map<String, String> fields = new HashMap<>();
		fields.put("operation", operation);
		fields.put("shop_type", "personal");
		fields.put("shop_id", "31");
		fields.put("product_id", product);
		fields.put("snapshot_sha256", SHA);
		fields.put("fields_json", json);
		return fields;
	}

	@Test
	public void ownerEditsProductPriceAndStock() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// Each of these API groups stays off until enabled; the test turns on all three before
		// opening the editor.
		activity.runtime().api.enableMerchantCatalogReadsAfterVerification();
		activity.runtime().api.enableCommerceNativeReadsAfterVerification();
		activity.runtime().api.enableCommerceCatalogWritesAfterVerification();
		// The editor snapshot shows price 12, stock 4 and one image, with the fixed snapshot hash.
		TestServer.INSTANCE.on("api_merchant_v3.php catalog_editor", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"read_only\":true,"
				+ "\"asset_operation_performed\":false,\"snapshot_sha256\":\"" + SHA + "\",\"effective_active\":true,"
				+ "\"shop\":{\"id\":\"31\",\"user_id\":\"1001\",\"shop_type\":\"personal\"},\"product\":{\"id\":\"77\",\"vendor_id\":\"31\","
				+ "\"title\":\"茶杯\",\"description\":\"白瓷\",\"images\":\"a.jpg\",\"price_token\":\"12\",\"price_ub\":\"0\",\"stock\":\"4\"}}}");
		TestServer.INSTANCE.on("api_commerce_v31.php catalog_commit", request -> {
			// The regex pulls client_request_id out of the raw payload JSON and the reply echoes
			// it, so the reply names the request that was sent.
			String key = request.get("payload_json").replaceAll(".*\"client_request_id\":\"([^\"]+)\".*", "$1");
			return "{\"success\":true,\"data\":{\"client_request_id\":\"" + key + "\",\"operation\":\"update_product\","
					+ "\"shop_id\":\"31\",\"product_id\":\"77\",\"original_snapshot_sha256\":\"" + SHA + "\",\"status_at_commit\":\"saved\","
					+ "\"asset_operation_performed\":false}}";
		});
		Bundle scope = new Bundle();
		scope.putString("shop_type", "personal");
		scope.putString("product_id", "77");
		activity.openDetail("merchant-product-edit", scope);
		assertTrue(waitFor(() -> find(root, "核对本次修改", false) != null));
		((EditText) find(root, "12", false)).setText("15");
		((EditText) find(root, "4", false)).setText("9");
		// The price and stock fields were found by their current values, 12 and 4, and changed to
		// 15 and 9.
		tap(root, "核对本次修改");
		confirm();
		// The button to reread the source appears once the commit has been answered.
		assertTrue(waitFor(() -> find(root, "核对最新原资料", false) != null));
		Map<String, String> commit = TestServer.INSTANCE.sent("catalog_commit").get(0);
		JSONObject sent = new JSONObject(commit.get("payload_json")).getJSONObject("fields");
		assertEquals("15", sent.getString("price"));
		assertEquals("9", sent.getString("stock"));
		// Unedited fields are sent as well: currency TOKEN and the single image from the snapshot.
		assertEquals("TOKEN", sent.getString("currency"));
		assertEquals("a.jpg", sent.getString("image"));
		// After a successful commit the owner has no catalog edit left pending.
		assertNull(new MerchantEditStore(RuntimeEnvironment.getApplication()).pending("1001", "catalog"));
	}

	@Test
	public void oneUnresolvedEditPerOwnerAndKeysAreNeverReused() throws Exception {
		MerchantEditStore store = new MerchantEditStore(RuntimeEnvironment.getApplication());
		String json = "{\"name\":\"茶杯\",\"description\":\"\",\"image\":\"\",\"price\":\"15\",\"currency\":\"TOKEN\",\"stock\":\"9\"}";
		// Keys are merchant_edit_ followed by 32 characters.
		MerchantEditIntent first = new MerchantEditIntent("1001", "merchant_edit_" + "1".repeat(32), fields("update_product", "77", json));
		store.claim(first);
		MerchantEditIntent second = new MerchantEditIntent("1001", "merchant_edit_" + "2".repeat(32), fields("update_product", "77", json));
		// A second edit for the same owner is refused while the first is open.
		assertThrows(IllegalStateException.class, () -> store.claim(second));
		// Another owner is not blocked, and a fresh store still finds the pending edit.
		store.claim(new MerchantEditIntent("1002", "merchant_edit_" + "3".repeat(32), fields("update_product", "77", json)));
		// A new store on the same application still finds the first edit, so the journal outlives
		// the store object.
		MerchantEditStore reopened = new MerchantEditStore(RuntimeEnvironment.getApplication());
		assertEquals(first.key, reopened.pending("1001", "catalog").key);
		// beforeDispatch comes before resolve, and resolve closes the edit.
		reopened.beforeDispatch(first);
		reopened.resolve(first);
		assertNull(reopened.pending("1001", "catalog"));
		// Resolving the same edit twice is refused.
		assertThrows(IllegalStateException.class, () -> reopened.resolve(first));
		assertThrows(Exception.class, () -> reopened.claim(first)); // the key was used once
		// With the first edit closed, the owner can claim a new one.
		reopened.claim(second);
		assertEquals(second.key, reopened.pending("1001", "catalog").key);
		// The constructor refuses operation update_shop.
		assertThrows(IllegalArgumentException.class, () -> new MerchantEditIntent("1001", second.key, fields("update_shop", "77", json)));
		// Incomplete fields_json is accepted by the constructor and fails only when payload()
		// parses it.
		assertThrows(org.json.JSONException.class, () -> new MerchantEditIntent("1001", second.key,
				fields("update_product", "77", "{\"name\":\"x\"}")).payload());
	}
}
