/*
 * Paces resume requests for one live scope inside a 28-second window that opens on the first begin
 * for that scope. due says whether a request may go now, and sent pushes the next slot back.
 */
package com.miretia.nativev3.rtc;

/** Paces resume attempts for one live scope within a fixed window. */
public final class RtcLiveResumePolicy {
    private static final long WINDOW_MS = 28_000L;
    private static final long MIN_DELAY_MS = 2_000L;
    private static final long MAX_DELAY_MS = 8_000L;

    private String scope = "";
    private long deadline;
    private long next;
    private int attempts;

    public void begin(String nextScope, long now) {
        if (nextScope == null || nextScope.isEmpty() || now < 0L) {
            throw new IllegalArgumentException("Original live scope required");
        }
        // Repeating begin for the same scope keeps the first deadline instead of extending the
        // window.
        if (scope.equals(nextScope)) return;
        scope = nextScope;
        deadline = now + WINDOW_MS;
        next = now;
        attempts = 0;
    }

    public boolean pending() {
        return !scope.isEmpty();
    }

    public boolean matches(String activeScope) {
        return pending() && scope.equals(activeScope);
    }

    public boolean current(String activeScope, long now) {
        return matches(activeScope) && now >= 0L && now < deadline;
    }

    public boolean due(String activeScope, long now) {
        return current(activeScope, now) && now >= next;
    }

    public void sent(long now) {
        if (!pending() || now < 0L) return;
        // Delays run 2, 4 and then 8 seconds and stay at 8. Sends made when due at 0, 2_000,
        // 6_000, 14_000 and 22_000 leave the next slot at 30_000, past the deadline.
        long delay = Math.min(MAX_DELAY_MS, MIN_DELAY_MS << Math.min(attempts++, 2));
        next = now + delay;
    }

    public void clear() {
        scope = "";
        deadline = 0L;
        next = 0L;
        attempts = 0;
    }
}
