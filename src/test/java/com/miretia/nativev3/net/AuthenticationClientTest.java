/*
 * Checks where a login request goes and how its outcome is reported. login() posts fixed
 * credentials through the runtime's auth client, waits for the callback and returns ok, unknown
 * and the message joined by spaces. The test then changes the fake server's answers between cases.
 */
package com.miretia.nativev3.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AuthenticationClientTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	private static String login() throws Exception {
		String[] message = {null};
		Screens.runtime().auth.post("login", Map.of("username", "alice", "password", "secret1"), (ok, unknown, data, text) -> message[0] = ok + " " + unknown + " " + text);
		Screens.until(() -> message[0] != null);
		return message[0];
	}

	/** Login goes to the first origin that answers the probe as JSON; a lost reply is of unknown outcome; with no origin, nothing is sent. */
	@Test
	public void loginGoesToTheFirstReachableOrigin() throws Exception {
		// The app host gets no answer and every other host gets a token reply, so only the chat
		// host can complete the login.
		SERVER.on("api_app.php login", sent -> "app.service.example".equals(sent.get("_host")) ? null
				: "{\"success\":true,\"data\":{\"token\":\"1001|t0k\",\"user\":{\"id\":1001}}}");
		assertEquals("true false ", login());
		// The recorded requests are read while holding the server's lock.
		synchronized (SERVER) {
			// Exactly one request carried the username, so the password went to the chat host only
			// once.
			assertEquals(List.of("chat.service.example secret1"), SERVER.requests.stream().filter(sent -> "alice".equals(sent.get("username")))
					.map(sent -> sent.get("_host") + " " + sent.get("password")).collect(Collectors.toList()));
		}
		assertEquals("1001", Screens.runtime().sessions.capture().stamp.uid);
		SERVER.reset();
		// Probes without a username get "{}", while the login itself gets no reply and is reported
		// as an unknown outcome.
		SERVER.on("api_app.php login", sent -> sent.containsKey("username") ? null : "{}");
		assertEquals("false true 服务响应异常，请重新确认", login());
		SERVER.reset();
		// With nothing scripted, login fails with unknown false, and no request with a username is
		// sent.
		assertEquals("false false 暂时无法连接登录服务，请检查网络后重试", login());
		synchronized (SERVER) {
			assertTrue(SERVER.requests.stream().noneMatch(sent -> sent.containsKey("username")));
		}
	}
}
