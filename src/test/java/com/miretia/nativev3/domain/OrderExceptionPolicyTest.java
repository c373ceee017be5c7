/*
 * Exercises OrderExceptionPolicy. originalTime reads an order's wall-clock time as epoch
 * milliseconds, and httpDate reads an HTTP date the same way. classify sorts an order into a
 * bucket from its type, status, due time and the current time.
 */
package com.miretia.nativev3.domain;

import static com.miretia.nativev3.domain.OrderExceptionPolicy.Bucket.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrderExceptionPolicyTest {
	/** Failures win; only an unpaid withdrawal past its Shanghai time is overdue; times and HTTP dates parse exactly or give 0. */
	@Test
	public void bucketsAndTimes() {
		long due = OrderExceptionPolicy.originalTime("2023-11-15 06:13:20");
		assertEquals(1_700_000_000_000L, due);
		// A fraction of 0.0001 s past the due time yields due + 1, so a partial millisecond is
		// rounded up rather than dropped.
		assertEquals(due + 1, OrderExceptionPolicy.originalTime("2023-11-15 06:13:20.0001"));
		assertEquals(0, OrderExceptionPolicy.originalTime("2023-02-30 00:00:00"));
		// An unpaid withdrawal is overdue once now equals its due time of 1_700_000_000_000 ms;
		// one millisecond earlier it is still pending.
		assertEquals(OVERDUE, OrderExceptionPolicy.classify("withdraw", "pending_pay", "2023-11-15 06:13:20", due));
		assertEquals(PENDING, OrderExceptionPolicy.classify("withdraw", "pending_pay", "2023-11-15 06:13:20", due - 1));
		assertEquals(PENDING, OrderExceptionPolicy.classify("deposit", "pending_pay", "2023-11-15 06:13:20", due));
		assertEquals(FAILED, OrderExceptionPolicy.classify("deposit", "payout_failed", null, due));
		assertEquals(NONE, OrderExceptionPolicy.classify("withdraw", "done", null, due));
		assertEquals(1_700_000_000_000L, OrderExceptionPolicy.httpDate("Tue, 14 Nov 2023 22:13:20 GMT"));
		assertEquals(0, OrderExceptionPolicy.httpDate("Tue, 14 Nov 2023 22:13:20 GMT x"));
	}
}
