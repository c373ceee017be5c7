/*
 * Tests two parts of the dashboard reads: a profile read cached per account, counted through the
 * requests the shared test server records, and SoftReadCache timing under a clock the test sets by
 * hand. profile() posts one request through the runtime's dashboard and blocks until its callback
 * fires. The first test needs start() before any read, and it calls signIn to change the account
 * between reads. The second test captures each fetch callback in a list and completes it later, so
 * the order of the read, accept and stale calls decides what reaches the consumers.
 */
package com.miretia.nativev3.cache;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.net.LegacyApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DashboardReadsTest {
	/**
	 * Tests compare this count with a value taken at their start, not with an absolute number,
	 * because the server singleton keeps every request it has recorded.
	 */
	private static int profileReads() { return TestServer.INSTANCE.sent("get_user_profile").size(); }

	private static DashboardReads.Result profile() throws InterruptedException {
		List<DashboardReads.Result> results = new ArrayList<>();
		// The callback adds to a list so the calling thread can poll it with waitFor, and only the
		// first result delivered is returned.
		runtime().dashboard.post("api_app.php", "get_user_profile", Collections.emptyMap(), results::add);
		assertTrue(waitFor(() -> !results.isEmpty()));
		return results.get(0);
	}

	@Test
	public void profileIsCachedPerAccountAndMustNameTheAccount() throws Exception {
		start("1001");
		String[] uid = {"1001"};
		// The uid sits in a one-element array so the handler reads it on each call; it is never
		// changed, so the reply keeps naming 1001 after the switch to 1002.
		TestServer.INSTANCE.on("api_app.php get_user_profile", fields -> "{\"success\":true,\"data\":{\"uid\":\"" + uid[0] + "\"}}");
		int before = profileReads();
		assertEquals("1001", profile().data.getString("uid"));
		assertEquals("1001", profile().data.getString("uid"));
		// Two reads produced one request, so the second read was answered from the cache entry for
		// account 1001.
		assertEquals(before + 1, profileReads());
		TestApplication.signIn(runtime(), "1002");
		DashboardReads.Result foreign = profile(); // the server still names the former account
		// The new account had no cached entry, so a request went out, and its reply names a
		// different account, so the result is reported as malformed with null data.
		assertEquals(LegacyApiClient.Status.MALFORMED_RESPONSE, foreign.status);
		assertNull(foreign.data);
		assertEquals(before + 2, profileReads());
	}

	@Test
	public void softCacheServesWhileRefreshingAndFetchesOnce() {
		long[] now = {100_000};
		List<Consumer<String>> fetches = new ArrayList<>();
		List<String> seen = new ArrayList<>(), failures = new ArrayList<>();
		// The clock returns now[0], and a value that starts with "error" fails the validity check
		// and is never cached or delivered.
		SoftReadCache<String> cache = new SoftReadCache<>(() -> now[0], value -> !value.startsWith("error"), 4);
		cache.read("k", 1000, 60_000, false, fetches::add, seen::add);
		// Both reads happen at the same instant, so the second one waits on the first one's
		// pending fetch instead of starting its own.
		cache.read("k", 1000, 60_000, false, fetches::add, seen::add);
		assertEquals(1, fetches.size());
		fetches.get(0).accept("v1");
		// Completing the single fetch delivered v1 to both waiting readers, in the order they
		// called read.
		assertEquals(List.of("v1", "v1"), seen);
		now[0] += 2000; // past fresh: the cached value comes first, then the fetched one
		// At 102_000 the entry is past the 1000 window but inside 60_000, so v1 is delivered at
		// once and a refresh fetch starts; the extra callback receives the old value together with
		// the rejected one.
		cache.read("k", 1000, 60_000, false, fetches::add, seen::add, (old, error) -> failures.add(old + "|" + error));
		fetches.get(1).accept("error-1");
		// The rejected value never reaches seen, so the earlier v1 stays the cached answer.
		assertEquals(List.of("v1", "v1", "v1"), seen);
		assertEquals(List.of("v1|error-1"), failures);
		// Within 10 s of a rejected fetch no new fetch starts.
		cache.read("k", 1000, 60_000, false, fetches::add, seen::add, (old, error) -> failures.add(old + "|" + error));
		assertEquals(2, fetches.size());
		// A result from before stale() is dropped.
		now[0] += 20_000;
		// At 122_000, 20 s after the rejection, this read starts a third fetch, which is left open
		// until after stale() is called.
		cache.read("k", 1000, 60_000, false, fetches::add, seen::add);
		cache.stale();
		fetches.get(2).accept("late");
		assertFalse(seen.contains("late"));
	}
}
