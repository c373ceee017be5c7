/*
 * Tests the Xunzhou chat in three parts. A saved unanswered question reopens for lookup only.
 * XunzhouHttp sorts replies into accepted data, ambiguous failures and definite failures by owner
 * and flags. Stored history is trimmed and tied to its owner. rows() turns plain strings into
 * alternating user and assistant messages.
 */
package com.miretia.nativev3.xunzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.support.SupportTextDraftStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class XunzhouTest {
	private static JSONArray rows(String... contents) throws Exception {
		JSONArray rows = new JSONArray();
		// Even indexes become user rows and odd ones assistant rows, so a single string is one
		// user question.
		for (int i = 0; i < contents.length; i++) rows.put(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant").put("content", contents[i]));
		return rows;
	}

	@Test
	public void reopensAnUnansweredQuestionForLookupNotForSendingAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONArray asked = rows("如何实名认证？");
		// Saves a pending request with a 32-character request_id and only the user's question, so
		// the chat opens with that question unanswered.
		new XunzhouLocalState(context, "1001").save("", new JSONObject().put("request_id", "ab".repeat(16)).put("owner_uid", "1001").put("messages", asked), asked);
		ScreenDriver screen = ScreenDriver.start("1001").open("pages/home/xunzhou-chat", null);
		assertTrue(screen.text().contains("我\n如何实名认证？"));
		assertTrue(screen.text().contains("上一个原问题结果待核对，请查询原编号"));
		// Sending is disabled while the earlier question is unresolved, and only the lookup button
		// is enabled.
		assertFalse(Screens.find(screen.activity.getWindow().getDecorView(), "发送", false).isEnabled());
		assertTrue(Screens.find(screen.activity.getWindow().getDecorView(), "查询原问题回复", false).isEnabled());
	}

	@Test
	public void theTransportTakesOnlyItsOwnersAnswerAndTellsDefiniteFromAmbiguousFailures() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// A one-element array lets the server lambda read the reply that each loop pass sets.
		String[] answer = {null};
		TestServer.INSTANCE.on("api_xunzhou_v31.php", fields -> answer[0]);
		List<String> results = new ArrayList<>();
		String good = "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"schema\":\"miretia-native-xunzhou-v1\",\"automatic_retry\":false,\"asset_operations_performed\":false,\"reply\":\"好\"}}";
		// The five replies are: a good answer, the same answer for owner 1002, automatic_retry
		// true, XUNZHOU_NOT_VERIFIED, and SERVER_BUSY.
		for (String reply : new String[]{good, good.replace("\"1001\"", "\"1002\""), good.replace("\"automatic_retry\":false", "\"automatic_retry\":true"),
				"{\"success\":false,\"error_code\":\"XUNZHOU_NOT_VERIFIED\"}", "{\"success\":false,\"error_code\":\"SERVER_BUSY\"}"}) {
			answer[0] = reply;
			XunzhouHttp http = new XunzhouHttp(screen.runtime.sessions, screen.activity.getMainExecutor(), screen.runtime.api.socketClient());
			http.request("chat", new JSONObject().put("request_id", "ab".repeat(16)), (data, ambiguous, message) ->
					results.add((data == null ? "none" : data.optString("reply")) + "/" + ambiguous));
			int before = results.size();
			// Waits until this pass's callback has added its result. The size-5 condition also
			// ends the wait once all five are in.
			screen.until(() -> results.size() > before || results.size() == 5);
		}
		// Only the owner's clean reply yields data. A wrong owner, automatic_retry true and
		// SERVER_BUSY are ambiguous, while XUNZHOU_NOT_VERIFIED is a definite failure.
		assertEquals("[好/false, none/true, none/true, none/false, none/true]", results.toString());
		XunzhouHttp http = new XunzhouHttp(screen.runtime.sessions, screen.activity.getMainExecutor(), screen.runtime.api.socketClient());
		// Both bad requests throw at the call itself, before any callback: an identity field in
		// the body raises IllegalArgumentException, and an unknown action raises
		// IllegalStateException.
		try { http.request("chat", new JSONObject().put("uid", "1002"), (d, a, m) -> { }); fail("identity in the body"); } catch (IllegalArgumentException expected) { }
		try { http.request("delete", new JSONObject(), (d, a, m) -> { }); fail("unknown action"); } catch (IllegalStateException expected) { }
	}

	@Test
	public void storedConversationsStayBoundedAndWithTheirOwner() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String[] many = new String[12];
		for (int i = 0; i < 12; i++) many[i] = "问" + i;
		JSONArray wire = XunzhouLocalState.wire(rows(many));
		// Of twelve rows only the last ten are kept, so the first wire row is 问2.
		assertEquals(10, wire.length());
		assertEquals("问2", wire.getJSONObject(0).getString("content"));
		// Four rows of 15000, 15000, 15000 and 1 characters leave three, so a length budget trims
		// below the ten-row cap.
		assertEquals(3, XunzhouLocalState.wire(rows("x".repeat(15000), "y".repeat(15000), "z".repeat(15000), "w")).length());
		// A system-role row is not accepted as history.
		try { XunzhouLocalState.history(new JSONArray().put(new JSONObject().put("role", "system").put("content", "x"))); fail("system row"); } catch (Exception expected) { }
		new SupportTextDraftStore(context, "1001", "xunzhou_original").save(new JSONObject().put("draft", "草稿"));
		// A draft saved under the xunzhou_original key loads through XunzhouLocalState as a draft
		// with no pending question.
		JSONObject legacy = new XunzhouLocalState(context, "1001").load();
		assertEquals("草稿", legacy.getString("draft"));
		assertNull(legacy.optJSONObject("pending"));
		new SupportTextDraftStore(context, "1002", "xunzhou_original").save(new JSONObject(legacy.toString()));
		// The same record copied into owner 1002's store fails to load, so the record is tied to
		// the owner it was written for.
		try { new XunzhouLocalState(context, "1002").load(); fail("another owner's record read"); } catch (Exception expected) { }
	}
}
