package com.miretia.nativev3.rtc;

/** Rate-limits frame reports to at most one per second. */
public final class RtcFrameReportPolicy {
    private static final long MIN_INTERVAL_MS = 1_000;
    private long lastReported = -1;

    public boolean report(long now) {
        // The first non-negative call always reports. With last 2_000, now 2_999 is refused and
        // 3_000 reports; an earlier time is refused and does not reset last.
        if (now < 0 || lastReported >= 0
                && (now < lastReported || now - lastReported < MIN_INTERVAL_MS)) {
            return false;
        }
        lastReported = now;
        return true;
    }
}
