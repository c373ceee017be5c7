/*
 * Turns connection-state strings into a time for the next ICE restart. Connected, completed or
 * closed resets everything. Failed or disconnected opens a 300 ms or 2 s grace, and each attempted
 * call backs off. Any other state string changes nothing.
 */
package com.miretia.nativev3.rtc;

/** Schedules ICE-restart attempts for a peer whose connection became unhealthy. */
public final class RtcPeerRecoveryPolicy {
    private boolean unhealthy;
    private int attempts;
    private long next;

    public void state(String connection, long now) {
        if (now < 0L) {
            return;
        } else if ("connected".equals(connection) || "completed".equals(connection)
                || "closed".equals(connection)) {
            unhealthy = false;
            attempts = 0;
            next = 0L;
        } else if ("failed".equals(connection) || "disconnected".equals(connection)) {
            // When a disconnect grace is already running and no attempt has been made, a later
            // failure can only move the restart earlier.
            long delay = "failed".equals(connection) ? 300L : 2_000L;
            if (!unhealthy) {
                unhealthy = true;
                next = now + delay;
            } else if (attempts == 0 && "failed".equals(connection)) {
                // A fatal WebRTC state must not wait behind an earlier disconnected grace.
                next = Math.min(next, now + delay);
            }
        }
    }

    public long delay(boolean initiator, long now) {
        // Only the initiator gets a wait, and -1 means no restart is scheduled.
        return unhealthy && initiator && now >= 0L ? Math.max(0L, next - now) : -1L;
    }

    public void attempted(long now) {
        if (!unhealthy || now < 0L) {
            return;
        }
        // Successive delays run 3, 6, 12 and 24 seconds, then 30 seconds from the fifth attempt
        // on, where 48 seconds is capped.
        long delay = Math.min(30_000L, 3_000L << Math.min(attempts, 4));
        attempts++;
        next = now + delay;
    }
}
