/*
 * Reads the public region map through the screen and checks the paging snapshot rules directly.
 * seat and page build JSON in the server's shape, with fixed read-only flags and snapshot id 500.
 * The UI test serves two pages chosen by before_id and checks that the second request carries the
 * first page's cursor and snapshot. It then narrows province, city and district and opens the chat
 * of that seat's agent. The unit test gives RegionMapSnapshot a valid first page and then pages
 * that each break one rule.
 */
package com.miretia.nativev3.regionmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.ChatFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionMapTest {
	private static final TestServer server = TestServer.INSTANCE;

	/**
	 * is_mine is true only for agent 1001, the owner_uid that page declares.
	 */
	private static String seat(String id, String city, String label, String agent, String name) {
		return "{\"id\":\"" + id + "\",\"country_code\":\"CN\",\"status\":\"active\",\"province_name\":\"广东省\",\"city_name\":\"" + city
				+ "\",\"label\":\"" + label + "\",\"tier\":\"代理\",\"agent_uid\":\"" + agent + "\",\"agent_name\":\"" + name + "\",\"is_mine\":" + agent.equals("1001") + "}";
	}

	/**
	 * next is pasted in raw, so callers pass either a quoted id or the bare word null.
	 */
	static String page(String before, boolean more, String next, String... items) {
		return "{\"schema\":\"miretia-original-public-region-map-v1\",\"owner_uid\":\"1001\",\"source_contract_sha256\":\"" + RegionMapRules.SOURCE
				+ "\",\"scope\":\"CN_active_public_original_seats\",\"before_id\":\"" + before + "\",\"read_only\":true,\"snapshot_is_id_high_water_only\":true,"
				+ "\"absence_does_not_prove_availability\":true,\"region_granted\":false,\"payment_performed\":false,\"pricing_performed\":false,"
				+ "\"settlement_performed\":false,\"snapshot_id\":\"500\",\"has_more\":" + more + ",\"next_before\":" + next + ",\"items\":[" + String.join(",", items) + "]}";
	}

	@Test
	public void showsTheSeatsOfAChosenRegionAndOpensTheAgentsChat() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.api.enableRegionMapReadAfterVerification();
		// A before_id of "0" gets the first page (seats 499 and 480, has_more true, next_before
		// 480); any other value gets the last page, with seat 310 only.
		server.on("api_account_v3.php public_original_region_map", fields -> "{\"success\":true,\"data\":" + ("0".equals(fields.get("before_id"))
				? page("0", true, "\"480\"", seat("499", "深圳市·南山区", "深圳南山", "1002", "Alice"), seat("480", "广州市", "广州", "1003", "Bob"))
				: page("480", false, "null", seat("310", "", "广东全省", "1001", "我"))) + "}");
		screen.open("region-public-map", null).shows("已逐页读取公开有效原记录");
		List<Map<String, String>> pages = server.requests.stream().filter(r -> "public_original_region_map".equals(r.get("action"))).collect(Collectors.toList());
		assertEquals("480", pages.get(1).get("before_id"));
		// Both requests are recorded in order, so index 1 is the second page's read.
		assertEquals("the second page is pinned to the first page's snapshot", "500", pages.get(1).get("snapshot_id"));

		screen.tap("省级 · 点击选择");
		screen.choose("广东省");
		screen.shows("当前选区 · 广东省");
		// Choosing only the province shows the whole-province seat and hides the district seat, so
		// seats match the chosen level exactly rather than by prefix.
		assertTrue(screen.text().contains("广东全省"));
		assertFalse(screen.text().contains("深圳南山"));
		screen.tap("城市 · 点击选择");
		screen.choose("深圳市");
		screen.tap("区县 · 点击选择");
		screen.choose("南山区");
		screen.shows("深圳南山");
		// The chat opens with target 1002, the agent of the Nanshan seat shown after choosing the
		// district.
		screen.tap("与原代理沟通");
		assertTrue(Screens.page(screen.activity) instanceof ChatFragment);
		assertEquals(1002L, Screens.page(screen.activity).getArguments().getLong("target"));
	}

	@Test
	public void aPageThatBreaksTheSnapshotLeavesTheReadIncomplete() throws Exception {
		RegionMapSnapshot snapshot = new RegionMapSnapshot();
		// The first page is accepted with before id "0" and snapshot "0", leaving two seats and a
		// cursor of 480.
		snapshot.accept(new JSONObject(page("0", true, "\"480\"", seat("499", "", "a", "1002", "A"), seat("480", "", "b", "1002", "B"))), "1001", "0", "0");
		// Each page breaks one rule: a seat id of 490 that is not below cursor 480; a changed
		// snapshot id; region_granted set true; is_mine true for agent 1002; or has_more with a
		// next_before of 300 while the last seat is 310.
		for (String bad : new String[]{
				page("480", false, "null", seat("490", "", "c", "1002", "C")),            // not below the cursor
				page("480", false, "null", seat("310", "", "c", "1001", "C")).replace("\"snapshot_id\":\"500\"", "\"snapshot_id\":\"600\""),
				page("480", false, "null", seat("310", "", "c", "1001", "C")).replace("\"region_granted\":false", "\"region_granted\":true"),
				page("480", false, "null", seat("310", "", "c", "1002", "C").replace("\"is_mine\":false", "\"is_mine\":true")),
				page("480", true, "\"300\"", seat("310", "", "c", "1002", "C"))}) {
			// Every bad page is offered with cursor 480 and snapshot 500, the values the first
			// page set, so each one fails only because of its own change.
			try { snapshot.accept(new JSONObject(bad), "1001", "480", "500"); fail(bad); } catch (Exception expected) { }
		}
		// No rejected page adds seats or completes the read.
		assertEquals(2, snapshot.seats.size());
		assertFalse(snapshot.complete);
		// A municipality whose city repeats the province name matches itself.
		assertTrue(RegionMapRules.exact("北京市", "北京市", "", "", "北京市", "北京市"));
		assertTrue(RegionMapRules.exact("广东省", "", "", "", "广东省", "全省代理"));
		// A city choice does not match a seat labelled with a district under that city.
		assertFalse(RegionMapRules.exact("广东省", "深圳市", "", "", "广东省", "深圳市·南山区"));
		// The ids compare as numbers: 9 is below 10, though as strings "9" would sort after "10".
		assertEquals(-1, RegionMapRules.compare("9", "10"));
	}
}
