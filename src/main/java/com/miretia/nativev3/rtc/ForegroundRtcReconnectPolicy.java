/*
 * Gates reconnect attempts with a revision counter. Starting, stopping and each request bump it,
 * so mayConnect accepts only the latest request, and only while in the foreground with every
 * readiness flag set.
 */
package com.miretia.nativev3.rtc;

public final class ForegroundRtcReconnectPolicy {
    private boolean foreground;
    private long revision;

    public void started() {
        foreground = true;
        revision += 1;
    }

    public void stopped() {
        foreground = false;
        revision += 1;
    }

    public long request() {
        // For example, request() returns 5, then stopped() and started() raise the revision to 7,
        // so 5 is refused.
        return revision += 1;
    }

    public boolean mayConnect(
            long requestedRevision,
            boolean inputReady,
            boolean epochReady,
            boolean outputReady,
            boolean connectAttemptBusy,
            boolean audioSourceReady,
            boolean reconnectBlocked
    ) {
        return foreground
                && requestedRevision == revision
                && inputReady
                && epochReady
                && outputReady
                && !connectAttemptBusy
                && audioSourceReady
                && !reconnectBlocked;
    }
}
