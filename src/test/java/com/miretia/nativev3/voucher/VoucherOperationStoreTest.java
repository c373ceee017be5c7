/*
 * Tests two things. VoucherOperationStore keeps at most one pending marker per owner and clears it
 * only with a receipt that fits it exactly. VoucherOperationContract.Quote accepts a sale quantity
 * only within the rules, the free balance and the account flags. receipt() lets each test change a
 * single field of an otherwise matching receipt.
 */
package com.miretia.nativev3.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.rights.OriginalFinancialReceipt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class VoucherOperationStoreTest {
	/**
	 * payload_sha256 is derived from the given quantity and the marker's request_key. Any quantity
	 * other than the one begun therefore yields a fingerprint that does not match the marker.
	 */
	static JSONObject receipt(JSONObject marker, String quantity, String outcome, JSONObject result) throws Exception {
		String id = marker.getString("client_request_id");
		return new JSONObject().put("schema", "miretia-original-financial-receipt-v1").put("owner_uid", "1001").put("client_request_id", id)
				.put("operation", "voucher_publish").put("payload_sha256", OriginalFinancialReceipt.fingerprint("1001", "voucher_publish", quantity,
						marker.getString("request_key"), "")).put("original_rules_changed", false).put("automatic_settlement_performed", false)
				.put("automatic_claim_performed", false).put("bank_receipt_verified", false).put("execution_outcome", outcome).put("original_result", result);
	}

	@Test
	public void oneMarkerAtATimeSettledOnlyByItsOwnReceipt() throws Exception {
		VoucherOperationStore store = new VoucherOperationStore(RuntimeEnvironment.getApplication(), "1001");
		// While this publish of 5 is pending, both another begin and a cancel must throw
		// IllegalStateException.
		store.beginV5("publish", "5");
		assertThrows(IllegalStateException.class, () -> store.beginV5("cancel", "9001"));
		assertThrows(IllegalStateException.class, () -> store.cancelling("9001"));
		JSONObject marker = store.pending();
		// Quantity 6 instead of 5 changes the fingerprint, so this receipt is refused.
		assertThrows(Exception.class, () -> store.resolveReceipt(marker, receipt(marker, "6", "committed", new JSONObject().put("trade_id", 9001))));
		// trade_id given as the string "9001" is refused, while the page test accepts the number
		// 9001, so the type of trade_id is part of the check.
		assertThrows(Exception.class, () -> store.resolveReceipt(marker, receipt(marker, "5", "committed", new JSONObject().put("trade_id", "9001"))));
		// A "rejected" outcome whose result says ok true is inconsistent, so it is refused.
		assertThrows(Exception.class, () -> store.resolveReceipt(marker, receipt(marker, "5", "rejected", new JSONObject().put("ok", true))));
		// None of the refused receipts may alter the stored marker, byte for byte.
		assertEquals(marker.toString(), store.pending().toString());
		store.resolveReceipt(marker, receipt(marker, "5", "rejected", new JSONObject().put("ok", false)));
		// A matching rejected receipt clears the marker, and pending() then returns an empty
		// object.
		assertEquals(0, store.pending().length());
		// another account's store never reads this owner's marker
		store.cancelling("9001");
		assertEquals(0, new VoucherOperationStore(RuntimeEnvironment.getApplication(), "1002").pending().length());
	}

	@Test
	public void saleQuantityMustFitMinimumSupplyAndTheFreeBalance() throws Exception {
		// With min 2, supply 6, and 10 held minus 3 frozen (7 free), the accepted range runs from
		// 2 up to just below 6.0001.
		JSONObject data = new JSONObject().put("schema", "miretia-original-voucher-operation-v1").put("owner_uid", "1001")
				.put("source_sha256", VoucherOperationContract.SOURCE).put("request_key", "").put("selected_trade_id", "0").put("read_only", true)
				.put("asset_operations_performed", false).put("expiry_processed", false).put("bank_receipt_verified", false)
				.put("rules", new JSONObject().put("member_price", "0.5").put("min_quantity", "2").put("total_supply", "6"))
				.put("realname_verified", true).put("alipay_ready", true).put("wallet", new JSONObject().put("quantity", "10").put("frozen_quantity", "3"))
				.put("items", new org.json.JSONArray()).put("has_more", false).put("matched_trade", JSONObject.NULL).put("selected_trade", JSONObject.NULL);
		VoucherOperationContract.Quote quote = new VoucherOperationContract.Quote(data, "1001", "", "0");
		assertTrue(quote.canPublish("2"));
		assertTrue(quote.canPublish("5.9999"));
		// 1.9999 is under the minimum and 6.0001 is over the bound. 5.00001 is in range but has
		// five decimals, and "abc" is not a number.
		for (String bad : new String[]{"1.9999", "6.0001", "5.00001", "abc"}) assertFalse(bad, quote.canPublish(bad));
		// The data is copied before the change so the shared object stays intact. With
		// alipay_ready false, even 3 is refused.
		assertFalse(new VoucherOperationContract.Quote(new JSONObject(data.toString()).put("alipay_ready", false), "1001", "", "0").canPublish("3"));
		// A quote whose owner_uid differs from the expected owner, or one claiming asset
		// operations were performed, must fail in the constructor.
		assertThrows(Exception.class, () -> new VoucherOperationContract.Quote(data, "1002", "", "0"));
		assertThrows(Exception.class, () -> new VoucherOperationContract.Quote(new JSONObject(data.toString()).put("asset_operations_performed", true), "1001", "", "0"));
	}
}
