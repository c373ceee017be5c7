/*
 * Drives the voucher sale page end to end against TestServer. The quote reports 10 held with 3
 * frozen. A too-large quantity is refused on screen, and a valid one is priced, confirmed and
 * written. A receipt lookup then settles the local pending marker. The receipt handler rebuilds
 * its fingerprint from the write request the page actually sent, so it matches only when quantity
 * and request_key agree.
 */
package com.miretia.nativev3.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.rights.OriginalFinancialReceipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class VoucherOperationPagesTest {
	@Test
	public void voucherSaleIsCheckedAgainstTheFreeBalanceFrozenAndSettledByItsReceipt() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// All three verification gates are opened before the page is opened, so the page can read,
		// write and be shown.
		screen.runtime.api.enableOriginalVoucherReadAfterVerification();
		screen.runtime.api.enableOriginalVoucherWriteAfterVerification();
		VoucherOperationPages.enableAfterVerification();
		TestServer server = TestServer.INSTANCE;
		// The canned quote echoes request_key and trade_id back from the request fields, so any
		// check comparing them with what the page sent passes. The price of 0.5 and minimum of 1
		// set the bounds used below.
		server.on("api_legacy_financial_v31.php own_original_voucher_operation", f -> "{\"success\":true,\"data\":{"
				+ "\"schema\":\"miretia-original-voucher-operation-v1\",\"owner_uid\":\"1001\",\"source_sha256\":\"" + VoucherOperationContract.SOURCE + "\","
				+ "\"request_key\":\"" + f.get("request_key") + "\",\"selected_trade_id\":\"" + f.get("trade_id") + "\",\"read_only\":true,"
				+ "\"asset_operations_performed\":false,\"expiry_processed\":false,\"bank_receipt_verified\":false,"
				+ "\"rules\":{\"member_price\":\"0.5\",\"min_quantity\":\"1\",\"total_supply\":\"100\"},\"realname_verified\":true,\"alipay_ready\":true,"
				+ "\"wallet\":{\"quantity\":\"10\",\"frozen_quantity\":\"3\"},\"items\":[],\"has_more\":false,\"matched_trade\":null,\"selected_trade\":null}}");
		server.on("api_legacy_financial_v31.php own_original_financial_receipt", f -> {
			// Reads the last write the page sent at the moment the lookup arrives, so this handler
			// relies on the write having happened first.
			Map<String, String> write = ScreenDriver.sent("original_voucher_operation_write");
			try {
				// The fingerprint is taken over owner, operation, quantity, request_key and an
				// empty string, the same field order VoucherOperationStoreTest uses.
				String fingerprint = OriginalFinancialReceipt.fingerprint("1001", "voucher_publish", write.get("quantity"), write.get("request_key"), "");
				return "{\"success\":true,\"data\":{\"schema\":\"miretia-original-financial-query-v1\",\"owner_uid\":\"1001\",\"client_request_id\":\""
						+ f.get("client_request_id") + "\",\"found\":true,\"pending\":false,\"absence_proves_no_write\":false,\"read_only\":true,\"receipt\":{"
						+ "\"schema\":\"miretia-original-financial-receipt-v1\",\"owner_uid\":\"1001\",\"client_request_id\":\"" + f.get("client_request_id")
						+ "\",\"operation\":\"voucher_publish\",\"payload_sha256\":\"" + fingerprint + "\",\"original_rules_changed\":false,"
						+ "\"automatic_settlement_performed\":false,\"automatic_claim_performed\":false,\"bank_receipt_verified\":false,"
						+ "\"execution_outcome\":\"committed\",\"original_result\":{\"trade_id\":9001}}}}";
			} catch (Exception e) { throw new AssertionError(e); }
		});
		// The write answers with empty data, so the page learns the outcome only through the later
		// receipt lookup.
		server.on("api_legacy_financial_v31.php original_voucher_operation_write", "{\"success\":true,\"data\":{}}");
		screen.open("original-voucher-operation", null);
		screen.shows("核对并发布原出售挂单");

		// 10 held, 3 frozen: 8 is more than the free balance
		screen.type("输入出售购物券数量，最多4位小数", "8");
		// Free balance is 10 − 3 = 7, so 8 must be refused with the sale-rules message and nothing
		// written.
		screen.tap("核对并发布原出售挂单");
		assertTrue(screen.text().contains("数量、原实名/收款设置或可用余额不满足原出售规则。"));
		screen.type("输入出售购物券数量，最多4位小数", "5");
		screen.tap("核对并发布原出售挂单");
		// The payable amount is 5 × 0.5 = 2.50, shown with two decimals.
		screen.shows("原应付 2.50 CNY");
		screen.tap("我已核对原规则、本人原单及本次数量");
		screen.confirm();
		screen.shows("读取本人原挂单结果");
		Map<String, String> write = ScreenDriver.sent("original_voucher_operation_write");
		assertEquals("publish", write.get("operation"));
		assertEquals("5", write.get("quantity"));
		// Both ids carry a fixed prefix, the owner uid 1001 and 32 lowercase hex characters.
		assertTrue(write.get("client_request_id").matches("lf5-1001-[0-9a-f]{32}"));
		assertTrue(write.get("request_key").matches("v31-sell-1001-[0-9a-f]{32}"));

		screen.tap("读取本人原挂单结果");
		screen.shows("原请求已取得同事务回执；当前记录重新核对，现金到账与收益仍需另核。");
		// The receipt query must carry the same client_request_id as the write, or the receipt
		// could not be tied to this operation.
		assertEquals(write.get("client_request_id"), ScreenDriver.sent("own_original_financial_receipt").get("client_request_id"));
		// the marker is settled by the receipt
		assertEquals(0, new VoucherOperationStore(screen.activity, "1001").pending().length());
	}
}
