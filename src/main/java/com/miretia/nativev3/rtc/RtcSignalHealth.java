/*
 * Decides whether signaling has been quiet for at least 45 seconds since the later of the last
 * send and receive.
 */
package com.miretia.nativev3.rtc;

/** Pure signaling-timeout predicate. */
public final class RtcSignalHealth {
    private RtcSignalHealth() {}

    public static boolean expired(long lastSentAtMs, long lastReceivedAtMs, long nowMs) {
        long lastSeen = Math.max(lastSentAtMs, lastReceivedAtMs);
        // A negative lastSentAtMs or a clock behind lastSeen gives false; sent 10,000, received
        // 20,000, now 65,000 gives true.
        return lastSentAtMs >= 0 && nowMs >= lastSeen && nowMs - lastSeen >= 45_000;
    }
}
