/*
 * Runs the support repository against the shared test server and records each callback as ok,
 * retry and message in results. A pending submit result makes a retried write with the same
 * content reuse the client request id of its first attempt. A reply that lands after an account
 * switch is dropped. Writes made with no session end in the sign-in message without reaching the
 * server.
 */
package com.miretia.nativev3.support;

import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SupportHttpRepositoryTest {
	/**
	 * Taken from the running application so the test shares the sessions that
	 * TestApplication.signIn writes.
	 */
	private final NativeRuntime runtime = ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime();
	private final TestServer server = TestServer.INSTANCE;
	private final List<String> results = new ArrayList<>();
	/**
	 * Callback output is reduced to ok, retry and message; the data argument is not recorded.
	 */
	private final SupportRepository.Callback record = (ok, retry, data, message) -> results.add(ok + " " + retry + " " + message);

	/**
	 * Keeps only the server's support endpoint calls; the lock on the server guards its request
	 * list while it is read.
	 */
	private List<Map<String, String>> sent() {
		synchronized (server) {
			return server.requests.stream().filter(r -> "api_support_v3.php".equals(r.get("_path"))).collect(Collectors.toList());
		}
	}

	@Test
	public void retriedWriteKeepsItsFirstRequestIdAndAnswersOnlyTheSameAccount() throws Exception {
		TestApplication.signIn(runtime, "1001");
		SupportRepository support = TestApplication.connectSupport(runtime);
		// Every submit is answered with RESULT_PENDING, which the first callback reports as not ok
		// but retryable, with an empty message.
		server.on("api_support_v3.php submit", "{\"success\":false,\"error_code\":\"RESULT_PENDING\"}");
		support.submit("problem", "tech", "闪退", Collections.emptyList(), "native3_support_aaaaaaaaaaaaaaaa", record);
		// Same content as the first submit but a new request id; the loop below shows both 闪退
		// sends went out with the aaaa id, while 卡顿 kept its own cccc id.
		support.submit("problem", "tech", "闪退", Collections.emptyList(), "native3_support_bbbbbbbbbbbbbbbb", record);
		support.submit("problem", "tech", "卡顿", Collections.emptyList(), "native3_support_cccccccccccccccc", record);
		assertTrue(waitFor(() -> results.size() == 3));
		assertEquals("false true ", results.get(0));
		for (Map<String, String> sent : sent()) {
			assertEquals(sent.get("content").equals("闪退") ? "native3_support_aaaaaaaaaaaaaaaa"
					: "native3_support_cccccccccccccccc", sent.get("client_request_id"));
		}

		// An answer that arrives after another account signed in is dropped.
		server.on("api_support_v3.php detail", "{\"success\":true,\"data\":{}}");
		// The detail request goes out while 1001 is signed in; its answer is dropped, so the
		// fourth recorded result comes from list instead.
		support.detail(9, record);
		TestApplication.signIn(runtime, "1002");
		// Waits until detail is the fourth support request the server has seen, after the three
		// submits.
		assertTrue(waitFor(() -> sent().size() == 4));
		support.list("", 30, "", "", record);
		assertTrue(waitFor(() -> results.size() == 4));
		// list reports not ok and not retryable for the account that is now signed in.
		assertTrue(results.get(3).startsWith("false false "));

		// With every session cleared, upload and submit answer at once with 请先登录 and no retry
		// flag.
		runtime.sessions.clear();
		support.upload(new byte[] {1}, "image/png", "native3_media_0123456789abcdef0123456789abcdef", record);
		support.submit("problem", "tech", "闪退", Collections.emptyList(), "native3_support_dddddddddddddddd", record);
		assertEquals("false false 请先登录", results.get(4));
		assertEquals("false false 请先登录", results.get(5));
		// Still five requests: the three submits, detail and list; neither call made without a
		// session reached the server.
		assertEquals(5, sent().size());
	}
}
