/*
 * Drives the card-campaign market screen under Robolectric against the shared canned-reply server.
 * Each test registers replies per action, opens the activity through the route intent, walks the
 * visible labels, then checks what reached the server. market() registers a catalog with one image
 * offer and signs in before building the activity, and buy() waits for that offer's label, so
 * buy() must follow market(). ORDER is one order template whose only slot is the status, so the
 * same order can be rendered as paid, delivered or completed.
 */
package com.miretia.nativev3.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The h2000dp qualifier runs every test here on a 2000dp-tall screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class CardCampaignActivityTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * String.format fills the single %s with the status; variant and parent_id are empty strings
	 * here.
	 */
	private static final String ORDER = "{\"id\":\"9001\",\"card_code\":\"TOKEN\",\"paid_cards\":30,\"sku\":\"image\",\"brief\":\"新品海报\",\"variant\":\"\","
			+ "\"parent_id\":\"\",\"status\":\"%s\",\"title\":\"海报设计\"}";

	private static String ok(String json) { return "{\"success\":true,\"data\":" + json + "}"; }

	/** The 用力 market as the app starts it, with one image offer on sale. */
	private static Activity market() throws Exception {
		// Catalog times are epoch seconds: ends_at is now plus 86400, one day later, so the offer
		// is still on sale when the screen checks it.
		long now = System.currentTimeMillis() / 1000;
		SERVER.on("api_market_card_campaign_v1.php catalog", ok("{\"card_code\":\"TOKEN\",\"active\":true,\"server_time\":" + now + ",\"ends_at\":" + (now + 86400)
				+ ",\"available_cards\":\"120\",\"offers\":[{\"sku\":\"image\",\"title\":\"海报设计\",\"cards\":30,\"remaining\":5,\"description\":\"一张海报\"}]}"));
		Screens.start("1001");
		return Robolectric.buildActivity(CardCampaignActivity.class, AiMarketRoutes.intent(RuntimeEnvironment.getApplication(), "用力")).setup().get();
	}

	private static void buy(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Waits for the offer's remaining-count label first, so the tap does not run against a
		// screen still loading the catalog.
		Screens.untilShown(activity, "剩余 5 份");
		Screens.tap(root, "选购  ›");
		((EditText) Screens.find(root, "填写用途、需要的内容和期望交付时间", true)).setText("新品海报");
		Screens.tap(root, "确认支付");
		// Answers the payment confirmation dialog; what follows depends on whether the test
		// registered a buy reply.
		Screens.answer("确认");
	}

	@Test
	public void offerIsBoughtAndOrderShown() throws Exception {
		SERVER.on("api_market_card_campaign_v1.php buy", ok("{\"order\":" + String.format(ORDER, "paid") + "}"));
		Activity activity = market();
		buy(activity);
		Screens.untilShown(activity, "已支付 · 待接单");
		Map<String, String> sent = SERVER.request("buy");
		// The fields are joined with bars, so the empty variant shows as a double bar: sku image,
		// empty variant, the typed brief, 30 cards, card code TOKEN.
		assertEquals("image||新品海报|30|TOKEN", sent.get("sku") + "|" + sent.get("variant") + "|" + sent.get("brief") + "|" + sent.get("cards") + "|" + sent.get("card_code"));
	}

	/** An unanswered payment is kept: the market reopens on it, and its receipt finds the order without paying again. */
	@Test
	public void unansweredPaymentIsFoundByReceipt() throws Exception {
		// No buy reply is registered in this test before the purchase, and the receipt reply is
		// set only afterwards.
		buy(market());
		SERVER.on("api_market_card_campaign_v1.php receipt", ok("{\"order\":" + String.format(ORDER, "paid") + "}"));
		// A second activity on the same route stands for reopening the market after the unanswered
		// buy.
		Activity reopened = Robolectric.buildActivity(CardCampaignActivity.class, AiMarketRoutes.intent(RuntimeEnvironment.getApplication(), "用力")).setup().get();
		Screens.untilShown(reopened, "请核对上次订单");
		Screens.tap(reopened.getWindow().getDecorView(), "查询原订单");
		Screens.untilShown(reopened, "已支付 · 待接单");
		// The receipt request must carry the same request_key as the buy request.
		assertEquals(SERVER.request("buy").get("request_key"), SERVER.request("receipt").get("request_key"));
		// Exactly one buy request was sent, so looking up the receipt did not pay a second time.
		assertEquals(1, SERVER.requests.stream().filter(f -> "buy".equals(f.get("action"))).count());
	}

	@Test
	public void deliveredOrderIsAccepted() throws Exception {
		SERVER.on("api_market_card_campaign_v1.php orders", ok("{\"orders\":[" + String.format(ORDER, "delivered") + "],\"next_before\":\"\"}"));
		SERVER.on("api_market_card_campaign_v1.php accept", ok("{\"order\":" + String.format(ORDER, "completed") + "}"));
		Activity activity = market();
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "我的套餐订单");
		Screens.tap(root, "我的套餐订单");
		Screens.untilShown(activity, "已交付 · 待验收");
		Screens.tap(root, "查看详情  ›");
		Screens.tap(root, "确认验收");
		Screens.answer("确认");
		Screens.untilShown(activity, "已完成");
		assertEquals("9001", SERVER.request("accept").get("id"));
	}

	/** The demo entry forwards to the market section asked for, or to 用力 for anything else. */
	@Test
	public void demoForwardsToSection() {
		// Each pair is the requested section and the expected target class; 别处 stands for a
		// section other than 算力.
		for (String[] section : new String[][]{{"算力", AiSupermarketActivity.class.getName()}, {"别处", CardCampaignActivity.class.getName()}}) {
			Activity demo = Robolectric.buildActivity(MarketDemoActivity.class, new Intent().putExtra("section", section[0])).setup().get();
			Intent next = shadowOf(demo).getNextStartedActivity();
			// The demo activity only forwards, so it must be finishing once it has started the
			// target.
			assertTrue(demo.isFinishing());
			assertEquals(section[1], next.getComponent().getClassName());
			// The forwarded section is 算力 when that was asked for and 用力 otherwise.
			assertEquals(section[0].equals("算力") ? "算力" : "用力", next.getStringExtra("section"));
		}
	}
}
