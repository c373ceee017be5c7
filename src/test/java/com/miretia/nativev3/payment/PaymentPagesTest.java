/*
 * Drives the payment settings screen through an Alipay channel save that the server first refuses
 * and then accepts. The read stub serves whatever revision the shared array holds. The save stub
 * either returns a not-written receipt or commits REV2, so the read-back after success sees the
 * new revision. Checks cover the account normalised before sending, the expected revision taken
 * from the read, the exact payload, and a fresh request_id on each attempt.
 */
package com.miretia.nativev3.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PaymentPagesTest {
	/**
	 * Two distinct 64-character revisions: REV1 before any save, REV2 after a committed one.
	 */
	public static final String REV1 = "a".repeat(64), REV2 = "b".repeat(64);

	static String settings(String revision) { return settings(revision, false); }

	/**
	 * Builds a payment_settings_read reply: blank Alipay settings, an approved identity whose real
	 * name the screen shows, and qr setting capabilities.qr_receipt_verifier_ready;
	 * QrPickerFragmentTest reuses it.
	 */
	public static String settings(String revision, boolean qr) {
		return "{\"success\":true,\"data\":{\"schema\":\"miretia-native-payment-v1\",\"owner_uid\":\"1001\",\"revision\":\"" + revision
				+ "\",\"settings\":{\"type\":\"alipay\",\"alipay_name\":\"\",\"alipay_account\":\"\",\"note\":\"\"},"
				+ "\"identity\":{\"approved\":true,\"real_name\":\"张三\"},\"capabilities\":{\"qr_receipt_verifier_ready\":" + qr + "}}}";
	}

	@Test
	public void alipayAccountSaveIsRefusedThenSavedAndReadBack() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enablePaymentReadsAfterVerification();
		screen.runtime.api.enablePaymentWritesAfterVerification();
		// One-element arrays let the stub lambdas change state between requests.
		String[] revision = {REV1};
		TestServer.INSTANCE.on("api_account_v3.php payment_settings_read", f -> settings(revision[0]));
		boolean[] refuse = {true};
		// Every receipt echoes the request_id; a refusal adds write_performed false, outcome
		// not_written and rollback_confirmed true, while success echoes expected_revision and
		// commits REV2.
		TestServer.INSTANCE.on("api_account_v3.php payment_channel_save", f -> {
			JSONObject receipt = new JSONObject();
			try {
				receipt.put("schema", "miretia-native-payment-write-v1").put("owner_uid", "1001").put("request_id", f.get("request_id"));
				if (refuse[0]) return new JSONObject().put("success", false).put("msg", "账户已冻结，未保存")
						.put("data", receipt.put("write_performed", false).put("outcome", "not_written").put("rollback_confirmed", true)).toString();
				revision[0] = REV2;
				return new JSONObject().put("success", true).put("data", receipt.put("write_performed", true).put("operation", "channel")
						.put("expected_revision", f.get("expected_revision")).put("committed_revision", REV2)).toString();
			} catch (Exception e) { throw new AssertionError(e); }
		});
		screen.open("payment-settings", null);
		screen.shows("张三");

		screen.type("支付宝实名", "张三");
		// "+86 138-1234-5678" is sent as 13812345678: the country code, space and dashes are
		// dropped, and the confirmation text shows the same value.
		screen.type("支付宝账户（手机号或邮箱）", "+86 138-1234-5678");
		screen.tap("保存收款资料");
		assertTrue(screen.text().contains("本次保存的支付宝账户：13812345678"));
		screen.confirm();
		screen.shows("账户已冻结，未保存");
		Map<String, String> sent = ScreenDriver.sent("payment_channel_save");
		// The write names the revision read when the page opened, REV1.
		assertEquals(REV1, sent.get("expected_revision"));
		assertEquals("{\"channel\":\"alipay\",\"alipay_name\":\"张三\",\"alipay_account\":\"13812345678\"}", sent.get("payload_json"));

		// The second attempt is accepted and the page then reports a verified read-back.
		refuse[0] = false;
		screen.type("支付宝实名", "张三");
		screen.type("支付宝账户（手机号或邮箱）", "13812345678");
		screen.tap("保存收款资料");
		screen.confirm();
		screen.shows("已保存，并已从服务器回读核对。");
		// A retry after a refusal must not reuse the earlier request_id.
		assertTrue(!sent.get("request_id").equals(ScreenDriver.sent("payment_channel_save").get("request_id")));
	}
}
