/*
 * Tracks one request for a duet seat, tied to a scope, song and song revision. The caller marks
 * sending with markSent, then passes each state snapshot to observe, which returns whether to
 * wait, start the microphone, withdraw the request or stop. A join counts only if a pending state
 * was seen first and the joined seat matches.
 */
package com.miretia.nativev3.ui;

final class KtvDuetConsent {
    static final long MAX_WAIT_MS = 90_000L;

    enum Outcome { WAIT, START_MIC, CANCEL_REQUEST, ENDED }

    private final String scope;
    private final String song;
    private final long songRevision;
    private final int seat;
    private long requestedAt = -1L;
    private boolean pendingObserved;

    KtvDuetConsent(String scope, String song, long revision, int seat) {
        this.scope = scope;
        this.song = song;
        songRevision = revision;
        this.seat = seat;
    }

    boolean matches(String scope, String song, long revision) {
        return this.scope.equals(scope)
                && this.song.equals(song)
                && songRevision == revision;
    }

    int seat() { return seat; }
    boolean sent() { return requestedAt >= 0L; }
    void markSent(long now) { requestedAt = now; }

    Outcome observe(
            String scope,
            String song,
            long revision,
            boolean pending,
            boolean joined,
            int joinedSeat,
            long now
    ) {
        if (!this.scope.equals(scope)) return Outcome.ENDED;
        if (!matches(scope, song, revision)) {
            return sent() ? Outcome.CANCEL_REQUEST : Outcome.ENDED;
        }
        if (!sent()) return Outcome.WAIT;
        // A request still unresolved 90 seconds after markSent is withdrawn, and this is checked
        // before the snapshot's flags.
        if (now - requestedAt >= MAX_WAIT_MS) return Outcome.CANCEL_REQUEST;
        if (pending) pendingObserved = true;
        if (joined) {
            return pendingObserved && joinedSeat == seat
                    ? Outcome.START_MIC
                    : Outcome.ENDED;
        }
        // Once pending has been seen, its disappearance without a join ends the consent.
        if (pendingObserved && !pending) return Outcome.ENDED;
        return Outcome.WAIT;
    }
}
