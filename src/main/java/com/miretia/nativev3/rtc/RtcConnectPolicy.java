/*
 * Supplies timing and decision rules for RTC connection setup. retryDelay grows the wait
 * exponentially with the attempt number, capped at the ready timeout, and uses a fixed five-minute
 * wait for a busy signal flagged as unsigned. shouldResumeAfterReady allows a resume only when
 * every condition it receives holds together.
 */
package com.miretia.nativev3.rtc;

/** Retry and resume rules for RTC connection setup. */
public final class RtcConnectPolicy {
    public static final long READY_TIMEOUT_MS = 15_000;

    private RtcConnectPolicy() {
    }

    public static long retryDelay(int attempt, boolean unsignedBusySignal) {
        if (attempt < 0) throw new IllegalArgumentException("Negative attempt");
        if (unsignedBusySignal) return 300_000L;
        // The doubling stops at attempt 4. Attempts 0 to 3 give 1200, 2400, 4800 and 9600 ms, and
        // attempt 4 or later gives 19200, which the cap below cuts to 15000.
        long delay = 1_200L * (1L << Math.min(attempt, 4));
        return Math.min(READY_TIMEOUT_MS, delay);
    }

    public static boolean shouldResumeAfterReady(String generation, String currentGeneration,
            boolean readyAtGenerationStart, boolean signalingReady, boolean targetReadyNow,
            String readyFingerprint, boolean rekeyPending) {
        // Both generations must be non-empty and different, and the fingerprint must be exactly 64
        // lowercase hex characters. All other flags must be true, including rekeyPending.
        return generation != null && !generation.isEmpty()
                && !generation.equals(currentGeneration)
                && currentGeneration != null && !currentGeneration.isEmpty()
                && readyAtGenerationStart && signalingReady && targetReadyNow
                && readyFingerprint != null && readyFingerprint.matches("[a-f0-9]{64}")
                && rekeyPending;
    }
}
