/*
 * Tests accepting a listed swap offer against the shared stub server, with acceptOffer walking the
 * common path: list, detail, quote, the fee shown in the confirm dialog, and confirming. One test
 * answers accept and checks the quoted values sent back; the other registers no accept reply, so
 * the page is left with an unconfirmed result. That test then reopens the screen and settles the
 * swap with a receipt lookup under the same client_id, checking that accept went out only once.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h3000dp")
public class CardSwapQuoteTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * Offer 501 from user 2002 gives 10 UB for 5 UA, with remaining amounts equal to the totals
	 * and a taker net of 9.9.
	 */
	private static final String OFFER = "{\"id\":\"501\",\"user_id\":\"2002\",\"name\":\"小林\",\"give_code\":\"UB\",\"want_code\":\"UA\",\"give_amount\":\"10\","
			+ "\"want_amount\":\"5\",\"remaining_give\":\"10\",\"remaining_want\":\"5\",\"taker_net\":\"9.9\",\"fill_step\":\"2\",\"status\":\"open\"}";

	private static String ok(String json) { return "{\"success\":true,\"data\":" + json + "}"; }

	private static boolean noticed(String message) {
		// True only when a latest alert exists and its message matches exactly; String.valueOf
		// turns a null message into "null" instead of throwing.
		return ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** The command reply the server gives for the journaled client_id. */
	private static String done(Map<String, String> fields, String operation) {
		// Owner 1001 matches the uid the activity is started with, and the client_id is echoed
		// from the request being answered.
		return ok("{\"owner_uid\":\"1001\",\"client_id\":\"" + fields.get("client_id") + "\",\"operation\":\"" + operation + "\"}");
	}

	/** The market lists offers; the offer page quotes it and, after confirming, the swap is accepted. */
	private static MainActivity acceptOffer() throws Exception {
		SERVER.on("api_card_swap_v1.php list", ok("{\"items\":[" + OFFER + "],\"has_more\":false}"));
		SERVER.on("api_card_swap_v1.php detail", ok(OFFER));
		// The quote sets pay 5 UA, a 0.1 UB fee paid by 1001, version 7 and fee rule r1; version
		// and rule come back in the accept request.
		SERVER.on("api_card_swap_v1.php quote", ok("{\"pay_amount\":\"5\",\"pay_code\":\"UA\",\"taker_net\":\"9.9\",\"receive_code\":\"UB\",\"fee_amount\":\"0.1\","
				+ "\"fee_asset_code\":\"UB\",\"fee_payer_id\":\"1001\",\"version\":\"7\",\"fee_rule\":\"r1\"}"));
		SERVER.on("api_card_swap_v1.php mine", ok("{\"items\":[],\"has_more\":false}"));
		MainActivity activity = Screens.start("1001");
		activity.openDetail("card-swap", new Bundle());
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "小林");
		Screens.tap(root, "查看");
		Screens.untilShown(activity, "需付出 5 福利卡");
		Screens.tap(root, "确认换卡");
		Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The fee line must show 0.1 on a 10-card receipt, which is the 1% rate, deducted from
		// what the taker receives.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("手续费（1%）：0.1 算力卡（从我的到账中扣除）"));
		Screens.answer("确认");
		return activity;
	}

	@Test
	public void offerIsAcceptedAfterQuote() throws Exception {
		// A per-request handler, so the reply carries the client_id the accept actually sent.
		SERVER.on("api_card_swap_v1.php accept", fields -> done(fields, "accept"));
		MainActivity activity = acceptOffer();
		Screens.until(() -> noticed("换卡成功，双方卡片已到账"));
		Map<String, String> accept = SERVER.request("accept");
		// The accept carries offer 501, quote version 7, the gross receive amount 10 (the offer's
		// remaining_give, before the 0.1 fee) and rule r1, giving "501|7|10|r1".
		assertEquals("501|7|10|r1", accept.get("offer_id") + "|" + accept.get("version") + "|" + accept.get("receive_amount") + "|" + accept.get("fee_rule"));
		// After success the page reloads the user's own swaps in fills mode.
		assertEquals("fills", SERVER.request("mine").get("mode"));
	}

	/** An unanswered swap stays journaled: reopening shows it, and its receipt settles it without sending again. */
	@Test
	public void unansweredSwapIsSettledByReceipt() throws Exception {
		MainActivity activity = acceptOffer();
		Screens.untilShown(activity, "结果尚未确认，请查询同一笔操作");
		String client = SERVER.request("accept").get("client_id");
		// The regex strips everything through "data": and the final brace, so ok(X), which is
		// {"success":true,"data":X}, becomes X and nests as result.
		SERVER.on("api_card_swap_v1.php receipt", fields -> ok("{\"found\":true,\"result\":" + done(fields, "accept").replaceAll("^.*\"data\":|}$", "") + "}"));
		activity.openDetail("card-swap", new Bundle());
		Screens.settle();
		Screens.untilShown(activity, "这笔操作正在核对");
		Screens.tap(activity.getWindow().getDecorView(), "查询结果");
		Screens.until(() -> noticed("换卡成功，双方卡片已到账"));
		assertEquals(client, SERVER.request("receipt").get("client_id"));
		// The receipt settled the swap without a second accept being sent.
		assertEquals(1, SERVER.requests.stream().filter(f -> "accept".equals(f.get("action"))).count());
	}

}
