/*
 * Keeps the highest frame count seen for one subscription and the time it last grew, so recent()
 * can report whether the video advanced within 12000 time units; a new subscription resets both.
 */
package com.miretia.nativev3.rtc;

public final class RtcVideoProgress {
    private String scope = "";
    private long frames;
    private long updated = -1;

    public void observe(String subscription, long count, long at) {
        if (subscription == null || subscription.isEmpty() || count <= 0 || at < 0) {
            return;
        }
        if (!scope.equals(subscription)) {
            clear();
            scope = subscription;
        }
        // A repeated count keeps the old time, so stalled video stops counting as recent.
        if (count > frames && at >= updated) {
            frames = count;
            updated = at;
        }
    }

    public boolean recent(String subscription, long now) {
        return !scope.isEmpty() &&
                scope.equals(subscription) &&
                updated >= 0 &&
                now >= updated &&
                now - updated <= 12000;
    }

    public void clear() {
        scope = "";
        frames = 0;
        updated = -1;
    }
}
