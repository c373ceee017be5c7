/*
 * Checks how OriginalHistoryRepository reports a private-chat history read against replies
 * scripted on TestServer. Before each test, account 1001 is signed in. read() then asks for the
 * history of the private pair with 1002 and waits until the callback fills the one-slot result
 * array. One test feeds a page with a row from outside the pair, then a server error code, and
 * checks the State each maps to. The other switches account while the reply is held back and
 * expects the callback never to fire.
 */
package com.miretia.nativev3.im;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OriginalHistoryRepositoryTest {
	private NativeRuntime runtime;
	/**
	 * Written by the callback lambda and polled by the tests; it must be set back to null between
	 * reads in one test, since read() stops waiting as soon as the slot is non-null.
	 */
	private final OriginalHistoryRepository.Result[] result = new OriginalHistoryRepository.Result[1];

	@Before
	public void signIn() throws Exception {
		runtime = ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime();
		TestApplication.signIn(runtime, "1001");
	}

	private OriginalHistoryRepository.Result read() throws Exception {
		// Each call builds a fresh repository over the runtime's api and sessions, so no state
		// carries over between reads except the shared result slot.
		new OriginalHistoryRepository(runtime.api, runtime.sessions).history("private", "1002", null, null, value -> result[0] = value);
		Screens.until(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void refusesPagesOutsideThePairAndMapsServerCodes() throws Exception {
		// The page is for the 1001–1002 pair, but its row names account 1003, so the whole page is
		// refused as MALFORMED and no page is handed back.
		TestServer.INSTANCE.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1003", "1001", "1002", "别人的消息")));
		OriginalHistoryRepository.Result foreign = read();
		assertEquals(OriginalHistoryRepository.State.MALFORMED, foreign.state);
		assertNull(foreign.page);
		// Cleared so the second read() waits for the new reply instead of returning the old
		// MALFORMED result.
		result[0] = null;
		// A failed reply carrying error_code HISTORY_CURSOR_INVALID must map to
		// State.CURSOR_INVALID, whatever its message text says.
		TestServer.INSTANCE.on("api_social_v3.php im_history", "{\"success\":false,\"error_code\":\"HISTORY_CURSOR_INVALID\",\"msg\":\"游标失效\"}");
		assertEquals(OriginalHistoryRepository.State.CURSOR_INVALID, read().state);
	}

	@Test
	public void replyArrivingAfterASessionChangeIsDropped() throws Exception {
		CountDownLatch switched = new CountDownLatch(1);
		// The handler holds its reply on the latch for up to ten seconds, so the account can
		// change while the request is in flight; an interrupt is re-flagged on the thread rather
		// than swallowed.
		TestServer.INSTANCE.on("api_social_v3.php im_history", fields -> {
			try { switched.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			return page("1001", "1002", row("101", "1002", "1001", "1002", "你好"));
		});
		new OriginalHistoryRepository(runtime.api, runtime.sessions).history("private", "1002", null, null, value -> result[0] = value);
		// The switch must wait until the request has reached the server; switching earlier would
		// test a request made under the new account instead.
		assertTrue(Screens.waitFor(() -> TestServer.INSTANCE.request("im_history") != null));
		TestApplication.signIn(runtime, "1003");
		// Releases the held reply only after 1003 is signed in, so the valid page arrives under a
		// different session.
		switched.countDown();
		// untilLater must stay false for the whole 1000 ms window, which shows the stale reply was
		// dropped and not delivered late.
		assertFalse(Screens.untilLater(() -> result[0] != null, 1_000));
	}
}
