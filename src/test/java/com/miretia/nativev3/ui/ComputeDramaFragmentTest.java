/*
 * Tests the drama production page with a stub config: a 768p rate, a 60-second cap and 500
 * available cards. open registers config and jobs replies and shows the fragment; submit waits for
 * the price, fills title and plot, then taps and confirms. The tests cover a priced submission, a
 * submission with no answer that is recovered on reopening through a receipt with the same
 * client_id and no second submit, and cancelling a queued job.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h3000dp")
public class ComputeDramaFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/**
	 * Counts recorded requests whose action field equals the given one.
	 */
	private static long count(String action) { return SERVER.requests.stream().filter(f -> action.equals(f.get("action"))).count(); }

	/** The drama page with a 1.50 cards/second price for 768p, up to 60 seconds, and the given works. */
	private static MainActivity open(String works) throws Exception {
		// Rate 150 is read as 1.50 cards per second, so the default 30 seconds costs 30 × 1.50 =
		// 45.00 cards, shown as "45 张算力卡" and sent as quoted_cost.
		SERVER.on("api_compute_drama_v1.php config", "{\"success\":true,\"data\":{\"production_rates\":{\"768p\":150},\"production_max_seconds\":60,"
				+ "\"available\":\"500\",\"worker_online\":true,\"worker_phase\":\"空闲\"}}");
		SERVER.on("api_compute_drama_v1.php jobs", "{\"success\":true,\"data\":{\"items\":[" + works + "],\"has_more\":false}}");
		MainActivity activity = Screens.start("1001");
		activity.show(new ComputeDramaFragment(), true);
		return activity;
	}

	private static void submit(MainActivity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Waiting for the 45-card price makes sure the config has loaded before the form is
		// filled.
		Screens.untilShown(activity, "45 张算力卡");
		((EditText) Screens.find(root, "视频名称", true)).setText("雨夜");
		((EditText) Screens.find(root, "描述场景、人物、动作和对白", true)).setText("两人在雨中重逢");
		Screens.tap(root, "提交制作");
		Screens.answer("提交制作");
	}

	@Test
	public void pricedProductionIsSubmitted() throws Exception {
		SERVER.on("api_compute_drama_v1.php submit", "{\"success\":true,\"data\":{\"id\":\"0123456789abcdef0123456789abcdef\"}}");
		MainActivity activity = open("");
		submit(activity);
		Screens.untilShown(activity, "需求已提交，可在制作进度查看接单、制作和成片。");
		Map<String, String> sent = SERVER.request("submit");
		// The request carries title, plot, 30 seconds, 768p and the quoted 45.00.
		assertEquals("雨夜|两人在雨中重逢|30|768p|45.00", sent.get("title") + "|" + sent.get("plot") + "|" + sent.get("seconds") + "|" + sent.get("resolution") + "|" + sent.get("quoted_cost"));
	}

	/** A submission without an answer is kept; reopening the page finds it by receipt and sends nothing again. */
	@Test
	public void unansweredSubmissionIsFoundAgain() throws Exception {
		// No submit reply is registered, so the submission stays unanswered.
		MainActivity activity = open("");
		submit(activity);
		View root = activity.getWindow().getDecorView();
		// Waits until the submit went out and the in-progress text has cleared.
		Screens.until(() -> SERVER.request("submit") != null && !Screens.text(root).contains("正在提交"));
		Screens.untilShown(activity, "查看提交结果");
		SERVER.on("api_compute_drama_v1.php receipt", "{\"success\":true,\"data\":{\"found\":true}}");
		// Popping and showing a new fragment reopens the page, which then looks up the kept
		// submission.
		activity.getFragmentManager().popBackStackImmediate();
		activity.show(new ComputeDramaFragment(), true);
		Screens.untilShown(activity, "需求已提交，可在制作进度查看接单、制作和成片。");
		// The receipt lookup uses the kept client_id, and submit was sent only once.
		assertEquals(SERVER.request("submit").get("client_id"), SERVER.request("receipt").get("client_id"));
		assertEquals(1, count("submit"));
	}

	@Test
	public void queuedWorkIsCancelled() throws Exception {
		SERVER.on("api_compute_drama_v1.php cancel", "{\"success\":true,\"data\":{}}");
		// One queued 20-second job costing 30 cards.
		MainActivity activity = open("{\"id\":\"0123456789abcdef0123456789abcdef\",\"title\":\"旧作\",\"seconds\":20,\"status\":\"queued\",\"cost\":\"30\"}");
		Screens.untilShown(activity, "20秒 · 已排队");
		Screens.tap(activity.getWindow().getDecorView(), "取消");
		Screens.answer("取消需求");
		Screens.untilShown(activity, "已取消，算力卡已退回");
		// The cancel request names the queued job's id.
		assertEquals("0123456789abcdef0123456789abcdef", SERVER.request("cancel").get("id"));
	}
}
