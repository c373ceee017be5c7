/*
 * Tests the market from the app's side: opening its sections from the discovery tab, buying a 用力
 * package and settling a purchase whose answer was lost, plus MarketApi's session cookie and the
 * pure helpers of AiMarketRoutes and MarketPolicy. UI tests register replies on
 * TestServer.INSTANCE under a key made of the campaign file name and an action; a reply is either
 * a fixed string or a function of the sent fields, which lets a reply depend on what the app sent.
 * The session test instead points MarketApi's own HTTP client at a MockWebServer.
 */
package com.miretia.nativev3.market;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The AI market opened from the discovery tab: its sections, the 用力 package purchase and the market account's session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CardCampaignTest {
	/**
	 * Prefix of every campaign reply key; the action name follows after a space.
	 */
	private static final String CAMPAIGN = "api_market_card_campaign_v1.php";

	@Test
	public void uncertainPurchaseIsSettledByItsRequestKey() throws Exception {
		TestServer.INSTANCE.on(CAMPAIGN + " catalog", "{\"success\":true,\"data\":{\"card_code\":\"TOKEN\",\"active\":true,"
				+ "\"offers\":[{\"sku\":\"image\",\"title\":\"AI海报\",\"cards\":30,\"remaining\":5}]}}");
		start("1001");
		// A null section opens the default section, which marketRoutesAmountsAndAddresses pins to
		// 用力.
		Intent use = AiMarketRoutes.intent(runtime().storageContext(), null);
		Activity campaign = Robolectric.buildActivity(CardCampaignActivity.class, use).setup().get();
		View root = campaign.getWindow().getDecorView();
		assertTrue(waitFor(() -> find(root, "选购  ›", false) != null));
		tap(root, "选购  ›");
		((EditText) find(root, "填写用途、需要的内容和期望交付时间", true)).setText("开业海报");
		tap(root, "确认支付");
		confirm(); // the purchase gets no answer
		assertTrue(waitFor(() -> text(root).contains("上次支付结果待确认。")));
		// While the purchase result is unknown the buy button is gone, so a second payment cannot
		// be started.
		assertNull(find(root, "选购  ›", false));
		// The first buy request is kept so the receipt reply below can compare keys with it.
		Map<String, String> buy = TestServer.INSTANCE.sent("buy").get(0);
		// The receipt reply is built from the request fields: it reports paid only when
		// request_key equals the key the buy sent, and none otherwise, so the order shows as paid
		// only if the receipt reuses that key.
		TestServer.INSTANCE.on(CAMPAIGN + " receipt", fields -> "{\"success\":true,\"data\":{\"order\":{\"id\":\"5\",\"title\":\"AI海报\","
				+ "\"card_code\":\"TOKEN\",\"paid_cards\":30,\"sku\":\"image\",\"brief\":\"开业海报\",\"variant\":\"\",\"parent_id\":\"\","
				+ "\"status\":\"" + (buy.get("request_key").equals(fields.get("request_key")) ? "paid" : "none") + "\"}}}");
		tap(root, "查询原订单");
		// The trailing newline requires the status to end a line of the screen text.
		assertTrue(waitFor(() -> text(root).contains("已支付 · 待接单\n")));
	}

	@Test
	public void signInSessionGoesWithTheNextRequest() throws Exception {
		TestApplication.signIn(runtime(), "1001");
		MarketApi api = new MarketApi(RuntimeEnvironment.getApplication(), runtime());
		MockWebServer market = new MockWebServer();
		// Three replies are queued in order: the sign-in reply, which also sets the session
		// cookie, a reply whose data has native_idempotency true, and the reply to the POST.
		market.enqueue(new MockResponse().setBody("{\"ok\":true,\"data\":{\"user\":{\"id\":\"7\"},\"csrf\":\"c\"}}")
				.addHeader("Set-Cookie", "miretia_market_session=s1; Path=/; Secure; HttpOnly"));
		market.enqueue(new MockResponse().setBody("{\"ok\":true,\"data\":{\"native_idempotency\":true}}"));
		market.enqueue(new MockResponse().setBody("{\"ok\":true,\"data\":{\"id\":1}}"));
		// Its own client, cookie jar and all, reaches this server as plain HTTP with it as the proxy.
		Field http = MarketApi.class.getDeclaredField("http");
		http.setAccessible(true);
		// The mock server acts as a proxy, and the interceptor rewrites each URL to plain http so
		// it can answer without TLS; the request line then still names the original host.
		http.set(api, ((OkHttpClient) http.get(api)).newBuilder().proxy(market.toProxyAddress()).addInterceptor(chain ->
				chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder().scheme("http").build()).build())).build());
		// Slot 0 receives the sign-in error and slot 1 the write error; both start null so until()
		// can wait for each callback.
		String[] sent = new String[2];
		api.auth(false, new JSONObject().put("account", "a").put("password", "p"), (data, error, uncertain) -> sent[0] = error);
		until(() -> sent[0] != null);
		api.write("POST", "/requests", new JSONObject().put("product_id", 1), (data, error, uncertain) -> sent[1] = error);
		until(() -> sent[1] != null);
		// An empty error string means the write succeeded.
		assertEquals("", sent[1]);
		// The first two recorded requests are skipped, so the third one checked below must be the
		// POST.
		market.takeRequest();
		market.takeRequest();
		RecordedRequest request = market.takeRequest();
		assertEquals("POST http://ai.market.example/api/requests HTTP/1.1", request.getRequestLine());
		// Only the cookie's name and value go back to the server, without its attributes.
		assertEquals("miretia_market_session=s1", request.getHeader("Cookie"));
		api.close();
		market.close();
	}

	@Test
	public void marketRoutesAmountsAndAddresses() {
		assertEquals("用力", AiMarketRoutes.section(null));
		assertThrows(IllegalArgumentException.class, () -> AiMarketRoutes.section("偷力"));
		// 12.5 yuan parses to 1250 cents.
		assertEquals(1250, MarketPolicy.cents("12.5"));
		// Refused amounts are zero, more than two decimals, a negative, one too large, and empty.
		for (String bad : new String[]{"0", "1.234", "-1", "1000000000", ""})
			assertThrows(bad, IllegalArgumentException.class, () -> MarketPolicy.cents(bad));
		assertEquals("¥12.5", MarketPolicy.money(1250));
		// money takes cents as a number or as a string; a whole amount drops its decimals, 1200
		// showing as ¥12.
		assertEquals("¥12", MarketPolicy.money("1200"));
		// With no amount it shows the quote-on-request label.
		assertEquals("咨询报价", MarketPolicy.money(null));
		assertEquals("https://ai.market.example/api/products?section=x", MarketPolicy.apiUrl("/products?section=x"));
		// Each of these is refused: a protocol-relative path, dot segments plain or
		// percent-encoded, a fragment, and a path without a leading slash.
		for (String bad : new String[]{"//evil.example/x", "/a/../b", "/%2e%2e/admin", "/a#b", "products"})
			assertThrows(bad, IllegalArgumentException.class, () -> MarketPolicy.apiUrl(bad));
		assertEquals("https://ai.market.example/assets/a.png", MarketPolicy.mediaUrl("/assets/a.png"));
		// mediaUrl returns an empty string instead of throwing, both for a foreign host and,
		// below, for a path outside assets.
		assertEquals("", MarketPolicy.mediaUrl("https://evil.example/assets/a.png"));
		assertEquals("", MarketPolicy.mediaUrl("/api/users/1"));
		assertEquals("付款待核验", MarketPolicy.status("payment_review"));
		assertEquals("待更新", MarketPolicy.status(null));
	}

	@Test
	public void openSectionsAndBuyAPackage() throws Exception {
		TestServer.INSTANCE.on(CAMPAIGN + " catalog", "{\"success\":true,\"data\":{\"card_code\":\"TOKEN\",\"active\":true,\"available_cards\":\"120\","
				+ "\"offers\":[{\"sku\":\"image\",\"title\":\"AI海报\",\"cards\":30,\"remaining\":5,\"description\":\"三张海报\"}]}}");
		MainActivity activity = start("1001");
		View home = activity.getWindow().getDecorView();
		tap(home, "发现");
		tap(home, "AI超市");
		assertTrue(waitFor(() -> find(home, "限时活动", false) != null));
		tap(home, "算力中心");
		// getNextStartedActivity is read right after each tap, so each intent belongs to the tap
		// before it.
		Intent compute = shadowOf(activity).getNextStartedActivity();
		assertEquals(AiSupermarketActivity.class.getName(), compute.getComponent().getClassName());
		assertEquals("算力", compute.getStringExtra("section"));
		tap(home, "用力中心");
		Intent use = shadowOf(activity).getNextStartedActivity();
		assertEquals(CardCampaignActivity.class.getName(), use.getComponent().getClassName());

		// Robolectric does not launch the started intent, so the test builds the campaign activity
		// from it.
		Activity campaign = Robolectric.buildActivity(CardCampaignActivity.class, use).setup().get();
		View root = campaign.getWindow().getDecorView();
		assertTrue(waitFor(() -> text(root).contains("通用卡余额 120 张\n")));
		tap(root, "选购  ›");
		((EditText) find(root, "填写用途、需要的内容和期望交付时间", true)).setText("开业海报");
		tap(root, "确认支付");
		// The confirmation dialog states the 30-card price before anything is sent.
		assertTrue(text(dialog()).contains("本次支付 30 张通用卡"));
		// The buy reply is registered only while the dialog is open, and it echoes the sent brief
		// back into the order.
		TestServer.INSTANCE.on(CAMPAIGN + " buy", fields -> "{\"success\":true,\"data\":{\"order\":{\"id\":\"5\",\"title\":\"AI海报\","
				+ "\"card_code\":\"TOKEN\",\"paid_cards\":30,\"sku\":\"image\",\"brief\":\"" + fields.get("brief") + "\",\"variant\":\"\","
				+ "\"parent_id\":\"\",\"status\":\"paid\"}}}");
		confirm();
		assertTrue(waitFor(() -> text(root).contains("已支付 · 待接单\n")));
		Map<String, String> buy = TestServer.INSTANCE.sent("buy").get(0);
		assertEquals("image", buy.get("sku"));
		assertEquals("30", buy.get("cards"));
		// The purchase's request key must be 32 lowercase hex characters.
		assertTrue(buy.get("request_key").matches("[a-f0-9]{32}"));
	}
}
