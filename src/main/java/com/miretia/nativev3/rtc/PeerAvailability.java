/*
 * Holds one peer's availability snapshot and decides whether it still counts as online or callable
 * at a given time. A snapshot applies only to the exact peer, connection and epoch it was recorded
 * for, and only inside its validity window capped at 10 seconds. unknown() builds a snapshot for
 * which both checks always return false.
 */
package com.miretia.nativev3.rtc;

/** Client-side freshness gate for a peer's reported availability. */
public final class PeerAvailability {
    public final String peer;
    public final String connection;
    public final String epoch;
    public final boolean known;
    public final boolean online;
    public final boolean busy;
    public final long received;
    public final long validFor;

    public PeerAvailability(String peer, String connection, String epoch, boolean known,
            boolean online, boolean busy, long received, long validFor) {
        this.peer = peer;
        this.connection = connection;
        this.epoch = epoch;
        this.known = known;
        // online is forced false when known is false, so an unknown snapshot can never report
        // online.
        this.online = known && online;
        this.busy = busy;
        this.received = received;
        this.validFor = validFor;
    }

    public boolean onlineNow(String expectedPeer, String expectedConnection,
            String expectedEpoch, long now) {
        // Every identity field must match and now must fall in [received, received + validFor),
        // with validFor from 1 to 10000. For example, received 500 and validFor 2000 pass for now
        // 500 through 2499.
        return known && online && peer.equals(expectedPeer)
                && connection.equals(expectedConnection) && epoch.equals(expectedEpoch)
                && now >= received && now - received < validFor
                && validFor > 0 && validFor <= 10_000;
    }

    public boolean callable(String expectedPeer, String expectedConnection,
            String expectedEpoch, long now) {
        // busy is checked here, not in onlineNow, so a busy peer can still be reported online but
        // not callable.
        return !busy && onlineNow(expectedPeer, expectedConnection, expectedEpoch, now);
    }

    public static PeerAvailability unknown(String peer) {
        // Empty connection and epoch with known false, so onlineNow and callable return false
        // whatever is passed.
        return new PeerAvailability(peer, "", "", false, false, false, 0, 0);
    }
}
