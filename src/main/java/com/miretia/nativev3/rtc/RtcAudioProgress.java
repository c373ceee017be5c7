package com.miretia.nativev3.rtc;

/** Remembers remote-audio facts for a short rendering grace period without persisting them. */
public final class RtcAudioProgress {
    private static final long GRACE_MS = 5_000;
    private String scope = "";
    private long packets = -1;
    private long updated = -1;

    /**
     * Invalid input is dropped without touching state. A new scope discards the previous scope's
     * packet count and timestamp.
     */
    public void observe(String nextScope, long nextPackets, long now) {
        if (nextScope == null || nextScope.isEmpty() || nextPackets < 0 || now < 0) {
            return;
        }
        if (now < updated) {
            return; // Ignore a delayed probe so progress evidence cannot move backward.
        }
        if (!scope.equals(nextScope)) {
            clear();
            scope = nextScope;
        }
        // Any change in a nonzero packet count, up or down, refreshes the timestamp. An unchanged
        // or zero count does not.
        if (nextPackets > 0 && (nextPackets > packets || nextPackets < packets)) {
            updated = now;
        }
        packets = nextPackets;
    }

    public boolean recent(String expectedScope, long now) {
        // True for less than GRACE_MS after the last change. With updated 1_000 it stays true up
        // to now 5_999.
        return scope.equals(expectedScope) && !scope.isEmpty()
                && updated >= 0 && now >= updated && now - updated < GRACE_MS;
    }

    public void clear() {
        scope = "";
        updated = -1;
        packets = -1;
    }
}
