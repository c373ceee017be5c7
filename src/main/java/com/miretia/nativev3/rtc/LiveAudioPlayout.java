/*
 * Remembers the last genuine sample count for one room and stamps the moment it last grew, so
 * recent can report playout that advanced within the last ten seconds.
 */
package com.miretia.nativev3.rtc;

/** Tracks whether a track's playout energy has advanced recently. */
final class LiveAudioPlayout {
    private String track = "";
    private long energy = -1;
    private long audibleAt = -1;

    /**
     * A room change, a disconnect or a falling count restarts tracking, and the first connected
     * observation only sets the baseline.
     */
    void observe(String room, long genuineSamples, boolean connected, long nowMs) {
        if (!room.equals(track) || !connected || genuineSamples < energy) clear();
        track = room;
        if (connected && energy >= 0 && genuineSamples > energy) audibleAt = nowMs;
        energy = connected ? genuineSamples : -1;
    }

    boolean recent(boolean connected, long nowMs) {
        return connected && audibleAt >= 0 && nowMs >= audibleAt && nowMs - audibleAt <= 10_000L;
    }

    void clear() {
        track = "";
        energy = -1;
        audibleAt = -1;
    }

    static long genuineSamples(long audioBytes, long cachedBytes) {
        return Math.max(0L, audioBytes - Math.max(0L, cachedBytes));
    }
}
