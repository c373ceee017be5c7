/*
 * Keeps a bitrate ceiling that drops after two consecutive poor receive samples and rises after
 * sustained headroom; a limit of 0 means no ceiling.
 */
package com.miretia.nativev3.rtc;

/** Adapts a video bitrate ceiling to the measured receive rate. */
final class GroupLiveVideoRate {
    private int limit;
    private long last = -1;
    private long goodSince = -1;
    private int poor;

    int ceiling(int requested) { return limit > 0 ? Math.min(requested, limit) : requested; }

    /** Returns true when the ceiling for the requested rate has changed. */
    boolean observe(long now, long measured, int requested) {
        if (now < 0 || measured <= 0 || requested <= 0) return false;
        // Samples closer than 4 s apart are ignored, and a gap above 12 s restarts the counters.
        if (last >= 0 && now - last < 4000) return false;
        if (last >= 0 && now - last > 12000) {
            poor = 0;
            goodSince = -1;
        }
        last = now;
        int before = ceiling(requested);
        // Below 1.2× the ceiling counts as poor. Example: requested 2,000,000 and measured
        // 1,500,000 twice gives a limit of max(350,000, 1,050,000) = 1,050,000.
        if (measured < before * 12L / 10L) {
            goodSince = -1;
            if (++poor >= 2) {
                limit = (int) Math.max(350_000L, Math.min(requested, measured * 7L / 10L));
                poor = 0;
            }
        } else {
            poor = 0;
            if (measured > before * 18L / 10L) {
                if (goodSince < 0) goodSince = now;
                // Above 1.8× for 8 s raises the ceiling by half, or by at least 150,000: 1,050,000
                // becomes 1,575,000, capped at the requested rate.
                if (now - goodSince >= 8000L) {
                    limit = Math.min(requested, before + Math.max(150_000, before / 2));
                    goodSince = now;
                }
            } else {
                goodSince = -1;
            }
        }
        return ceiling(requested) != before;
    }
}
