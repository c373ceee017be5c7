/*
 * Picks a generated PNG through the document picker on the payment settings screen, uploads it,
 * then attaches the resulting receipt to the account. The settings stub enables the QR verifier
 * capability, and the contract stub reports QR available for user 1001. The upload stub copies the
 * client's fields into a ready receipt whose size matches the file. The attach stub commits REV2,
 * so the read-back after saving sees the new revision.
 */
package com.miretia.nativev3.paymentqr;

import static com.miretia.nativev3.payment.PaymentPagesTest.REV1;
import static com.miretia.nativev3.payment.PaymentPagesTest.REV2;
import static com.miretia.nativev3.payment.PaymentPagesTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrPickerFragmentTest {
	/**
	 * The receipt id placed in the upload reply, its url and the attach payload.
	 */
	static final String RECEIPT = "f".repeat(64);

	@Test
	public void pickedQrIsUploadedThenAttachedToTheAccount() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		screen.runtime.api.enablePaymentReadsAfterVerification();
		screen.runtime.api.enablePaymentWritesAfterVerification();
		screen.runtime.enablePaymentQrAfterVerification();
		// A 40×30 PNG in the cache directory; its file length becomes the receipt's byte_size.
		File png = new File(screen.activity.getCacheDir(), "qr.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String[] revision = {REV1};
		TestServer server = TestServer.INSTANCE;
		server.on("api_account_v3.php payment_settings_read", f -> settings(revision[0], true));
		server.on("api_account_v3.php payment_qr_contract", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"available\":true}}");
		// Echoes channel, client_request_id and input_sha256 from the request, repeats
		// input_sha256 as sha256 and reports 40×30, so the receipt agrees with what the client
		// sent.
		server.on("api_payment_qr_upload_v3.php", f -> "{\"success\":true,\"data\":{\"status\":\"ready\",\"account_commit_performed\":false,\"receipt\":{"
				+ "\"schema\":\"miretia-payment-qr-receipt-v1\",\"owner_uid\":\"1001\",\"channel\":\"" + f.get("channel") + "\",\"client_request_id\":\"" + f.get("client_request_id")
				+ "\",\"category\":\"payments\",\"input_sha256\":\"" + f.get("input_sha256") + "\",\"sha256\":\"" + f.get("input_sha256") + "\",\"mime\":\"image/png\",\"byte_size\":"
				+ png.length() + ",\"width\":40,\"height\":30,\"receipt_id\":\"" + RECEIPT + "\",\"original_file_verified\":true,\"public_link\":true,"
				+ "\"public_notice_acknowledged\":true,\"payee_identity_verified\":false,\"account_commit_performed\":false,\"candidate_only\":true,"
				+ "\"url\":\"https://app.qrhost.example/uploads/payments/pqr3_" + RECEIPT + ".png\"}}}");
		// Bumping the revision here makes the read after the write return REV2.
		server.on("api_account_v3.php payment_qr_attach", f -> {
			revision[0] = REV2;
			return "{\"success\":true,\"data\":{\"schema\":\"miretia-native-payment-write-v1\",\"owner_uid\":\"1001\",\"request_id\":\"" + f.get("request_id")
					+ "\",\"write_performed\":true,\"operation\":\"qr\",\"expected_revision\":\"" + f.get("expected_revision") + "\",\"committed_revision\":\"" + REV2 + "\"}}";
		});

		screen.open("payment-settings", null);
		screen.shows("收款二维码");
		screen.tap("收款二维码");
		screen.shows("了解展示范围并选择原图");
		// The notice about where the image will be shown must be confirmed before the picker
		// starts.
		screen.tap("了解展示范围并选择原图");
		screen.confirm();
		// The picker must be ACTION_OPEN_DOCUMENT.
		Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// The picker result returns the PNG's file uri.
		shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		screen.shows("确认上传原图");
		screen.tap("确认上传原图");
		screen.shows("使用此收款码");
		Map<String, String> upload = ScreenDriver.sentTo("api_payment_qr_upload_v3.php");
		// The upload goes out for alipay, the channel type in the stubbed settings.
		assertEquals("alipay", upload.get("channel"));
		// The recorded file field is its byte count, so this checks the whole PNG was sent.
		assertEquals("<" + png.length() + " bytes>", upload.get("file"));

		screen.tap("使用此收款码");
		screen.shows("核对本人资料修改");
		screen.confirm();
		screen.shows("已保存，并已从服务器回读核对。");
		// The attach payload carries only the channel and the receipt id, never the image or its
		// url.
		assertEquals("{\"channel\":\"alipay\",\"receipt_id\":\"" + RECEIPT + "\"}", ScreenDriver.sent("payment_qr_attach").get("payload_json"));
		assertTrue(screen.runtime.paymentQr.available());
	}
}
