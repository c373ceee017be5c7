/*
 * PeerAvailability is a lease: whether one peer is known, online and busy for a given connection
 * and epoch, observed at time 1_000 and valid for validFor ms. callable and onlineNow check it
 * against a query's ids and time.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeerAvailabilityTest {
	private static PeerAvailability seen(boolean known, boolean online, boolean busy, long validFor) {
		return new PeerAvailability("1002", "c1", "e1", known, online, busy, 1_000, validFor);
	}

	@Test
	public void callableOnlyWhileTheLeaseOfTheSameConnectionAndEpochRuns() {
		PeerAvailability fresh = seen(true, true, false, 5_000);
		// The window is half-open. 1_000 through 5_999 pass, while 6_000 (1_000 + 5_000) fails and
		// 999 comes before the observation.
		assertTrue(fresh.callable("1002", "c1", "e1", 1_000) && fresh.callable("1002", "c1", "e1", 5_999));
		assertFalse(fresh.callable("1002", "c1", "e1", 6_000));
		assertFalse(fresh.callable("1002", "c1", "e1", 999));
		assertFalse(fresh.callable("1003", "c1", "e1", 2_000) || fresh.callable("1002", "c2", "e1", 2_000) || fresh.callable("1002", "c1", "e2", 2_000));
		PeerAvailability busy = seen(true, true, true, 5_000);
		assertTrue(busy.onlineNow("1002", "c1", "e1", 2_000) && !busy.callable("1002", "c1", "e1", 2_000));
		// A 10_001 ms lease is rejected even inside its window, so leases have a ceiling between
		// 5_000 and 10_000.
		assertFalse(seen(true, true, false, 10_001).onlineNow("1002", "c1", "e1", 2_000));
		assertFalse(seen(false, true, false, 5_000).onlineNow("1002", "c1", "e1", 2_000));
		assertFalse(PeerAvailability.unknown("1002").onlineNow("1002", "", "", 0));
	}
}
