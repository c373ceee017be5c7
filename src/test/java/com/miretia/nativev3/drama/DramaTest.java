/*
 * Drives the drama ordering screen through ScreenDriver and TestServer, then reads back the
 * requests the app really sent. The jobs stub answers with an empty list until a receipt request
 * has been seen. So the order only shows up after its lost submit has been looked up by client id.
 * The second test checks DramaProgress labels as plain functions.
 */
package com.miretia.nativev3.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.ComputeDramaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DramaTest {
	private static final TestServer server = TestServer.INSTANCE;

	/**
	 * Filters the shared request log by action name, keeping send order.
	 */
	private static List<Map<String, String>> sent(String action) {
		return server.requests.stream().filter(r -> action.equals(r.get("action"))).collect(Collectors.toList());
	}

	@Test
	public void ordersADramaAndRecoversALostSubmitByItsIdWithoutPayingTwice() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		server.on("api_compute_drama_v1.php config", "{\"success\":true,\"data\":{\"production_rates\":{\"768p\":150},\"production_max_seconds\":60,"
				+ "\"available\":\"100\",\"worker_online\":true,\"worker_phase\":\"空闲\"}}");
		// The reply is built for each request, so sent("receipt").isEmpty() is read anew and the
		// list turns into one processing job after the receipt lookup.
		server.on("api_compute_drama_v1.php jobs", fields -> "{\"success\":true,\"data\":{\"has_more\":false,\"items\":[" + (sent("receipt").isEmpty() ? ""
				: "{\"id\":\"" + "ab".repeat(16) + "\",\"title\":\"星夜\",\"seconds\":30,\"status\":\"processing\",\"stage\":\"镜头渲染中\",\"cost\":\"45.00\"}") + "]}}");
		screen.activity.show(new ComputeDramaFragment(), true);
		screen.shows("本机已就绪，有需求会自动接单");
		screen.type("视频名称", "星夜");
		screen.type("描述场景、人物、动作和对白", "两人在屋顶看星星。");
		// The screen shows the quote before submit; the same figure goes out as quoted_cost 45.00.
		assertTrue(screen.text().contains("45 张算力卡"));
		screen.tap("提交制作");
		// Submit is tapped twice, yet only one submit request may leave, which the count at the
		// end checks.
		screen.tap("提交制作");
		screen.shows("结果尚未确认，请查询原任务");
		assertTrue(screen.text().contains("查看提交结果"));
		Map<String, String> order = sent("submit").get(0);
		assertTrue(order.get("client_id").matches("drama-[0-9a-f-]{36}"));
		assertEquals("45.00", order.get("quoted_cost"));
		assertEquals("30", order.get("seconds"));

		// The receipt stub answers found only for the exact client_id sent with the submit, and
		// returns null for any other id.
		server.on("api_compute_drama_v1.php receipt", fields -> order.get("client_id").equals(fields.get("client_id"))
				? "{\"success\":true,\"data\":{\"found\":true}}" : null);
		screen.tap("查看提交结果");
		screen.shows("需求已提交");
		screen.shows("30秒 · 正在制作");
		assertEquals("the order went out once", 1, sent("submit").size());
	}

	@Test
	public void progressReadsPlainly() {
		assertEquals("等待复检", DramaProgress.label("processing", "渲染完成，复检中"));
		assertEquals("正在交付", DramaProgress.label("processing", "成片回传"));
		assertEquals("制作准备", DramaProgress.label("processing", ""));
		assertEquals("状态待更新", DramaProgress.label("paused", "渲染"));
		assertEquals("制作服务暂离线，已提交的需求继续排队", DramaProgress.worker(false, "空闲"));
		assertEquals("本机正在准备制作环境", DramaProgress.worker(true, "环境暂未就绪"));
		assertEquals("本机正在处理任务，新需求继续排队", DramaProgress.worker(true, "忙"));
	}
}
