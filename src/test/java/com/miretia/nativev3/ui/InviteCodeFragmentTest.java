/*
 * Tests joining a group by its code. Joining a free group opens its chat. When an approval join
 * gets no answer, retrying checks the receipt by the original request id instead of sending the
 * join again. Once that receipt is settled, a new lookup and apply uses a fresh id. An admin can
 * approve a pending request, after which the list is empty. resolves stubs the lookup for a chosen
 * join mode plus an empty receipt, and sent picks recorded requests by action.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class InviteCodeFragmentTest {
	private static final TestServer server = TestServer.INSTANCE;

	private static void resolves(String joinMode) {
		// group_id is a string here, and the join mode is filled in by each test.
		server.on("api_invitation_v1.php resolve", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"kind\":\"group\",\"name\":\"读书会\","
				+ "\"group_id\":\"77\",\"join_mode\":\"" + joinMode + "\",\"code\":\"G-ABC123\"}}");
		server.on("api_invitation_v1.php receipt", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"found\":false}}");
	}

	private static List<Map<String, String>> sent(String action) {
		return server.requests.stream().filter(r -> action.equals(r.get("action"))).collect(Collectors.toList());
	}

	@Test
	public void joinsAFreeGroupByItsCodeAndOpensItsChat() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		resolves("free");
		server.on("api_invitation_v1.php join", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"status\":\"joined\"}}");
		// The code is typed in lower case; the resolve request below carries "G-ABC123", so it is
		// upper-cased before lookup.
		screen.activity.show(InviteCodeFragment.input("g-abc123"), true);
		screen.tap("查找");
		screen.shows("加入群聊");
		screen.tap("加入群聊");
		screen.until(() -> Screens.page(screen.activity) instanceof ChatFragment);
		assertEquals("77", sent("join").get(0).get("group_id"));
		assertEquals("G-ABC123", sent("resolve").get(0).get("code"));
		// The chat page receives the group id as a long argument named target.
		assertEquals(77L, Screens.page(screen.activity).getArguments().getLong("target"));
	}

	@Test
	public void aJoinWhoseAnswerIsLostIsCheckedByItsRequestIdNotSentAnew() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// No join reply is registered yet at this point, and the test waits until the page offers
		// 重试.
		resolves("approval");
		screen.activity.show(InviteCodeFragment.input("G-ABC123"), true);
		screen.tap("查找");
		screen.shows("申请加入");
		screen.type("申请说明（选填）", "同事介绍");
		screen.tap("申请加入");
		screen.untilLater(() -> screen.text().contains("重试"));
		String request = sent("join").get(0).get("request_id");
		// The id is "ic_" followed by 32 lowercase hex digits.
		assertTrue(request.matches("ic_[0-9a-f]{32}"));
		assertEquals("同事介绍", sent("join").get(0).get("message"));
		// Every join attempt so far carries the same request id.
		assertTrue(sent("join").stream().allMatch(r -> request.equals(r.get("request_id"))));
		// Remembers how many joins were sent before the retry, so the retry can be shown to add
		// none.
		int joins = sent("join").size();

		// The receipt stub reports a pending result only for the original request id and gives
		// null for any other id.
		server.on("api_invitation_v1.php receipt", fields -> request.equals(fields.get("request_id"))
				? "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"found\":true,\"result\":{\"status\":\"pending\"}}}" : null);
		screen.tap("重试");
		// Leaving the apply state with the join count unchanged shows that the retry was settled
		// through the receipt alone.
		screen.untilLater(() -> !screen.text().contains("申请加入"));
		assertEquals("nothing joined again", joins, sent("join").size());
		// The settled journal lets a new request start with a new id.
		server.on("api_invitation_v1.php receipt", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"found\":false}}");
		server.on("api_invitation_v1.php join", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"status\":\"pending\"}}");
		screen.tap("查找");
		screen.shows("申请加入");
		screen.tap("申请加入");
		screen.shows("申请已提交，等待群主或管理员审核");
		// A request after the settled receipt must not reuse the old id.
		assertTrue(!request.equals(sent("join").get(sent("join").size() - 1).get("request_id")));
	}

	@Test
	public void anAdminApprovesAJoinRequest() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// The pending list holds application 5 until any review is recorded, then comes back
		// empty, so the reload after approval shows the empty-list text.
		server.on("api_invitation_v1.php pending", fields -> "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"has_more\":false,\"items\":["
				+ (sent("review").isEmpty() ? "{\"id\":\"5\",\"name\":\"Bob\",\"user_id\":\"1003\",\"message\":\"同事介绍\"}" : "") + "]}}");
		server.on("api_invitation_v1.php receipt", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"found\":false}}");
		server.on("api_invitation_v1.php review", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"status\":\"approved\"}}");
		screen.activity.show(InviteCodeFragment.requests(77), true);
		screen.shows("同事介绍");
		screen.tap("通过");
		// Approving asks for a confirmation before the review request is sent.
		screen.tap("确认");
		screen.shows("暂无待处理的入群申请");
		Map<String, String> review = sent("review").get(0);
		assertEquals("77", review.get("group_id"));
		assertEquals("5", review.get("application_id"));
		assertEquals("approve", review.get("decision"));
	}
}
