/*
 * Computes reconnect delays as exponential backoff of 1200 ms times 1.7 to the attempt, truncated,
 * with a flat five minutes in maintenance or from attempt 8; refresh delays add 0 to 5000 ms of
 * caller-supplied jitter.
 */
package com.miretia.nativev3.im;

/** Deterministic IM reconnect schedule. */
public final class ReconnectPolicy {
	private ReconnectPolicy() {
	}

	public static long delayMillis(int nextAttempt, boolean maintenance) {
		if (nextAttempt < 0) {
			throw new IllegalArgumentException("Negative retry");
		}
		if (maintenance || nextAttempt >= 8) {
			return 300_000L;
		}
		// Attempt 0 gives 1200 ms, attempt 3 gives 5895 ms and attempt 7 gives 49,240 ms.
		return Math.min(120_000L, (long) (1200L * Math.pow(1.7, nextAttempt)));
	}

	public static long refreshDelayMillis(int nextAttempt, int jitterMillis) {
		if (jitterMillis < 0 || jitterMillis > 5_000) {
			throw new IllegalArgumentException("Invalid refresh jitter");
		}
		return delayMillis(nextAttempt, false) + jitterMillis;
	}
}
