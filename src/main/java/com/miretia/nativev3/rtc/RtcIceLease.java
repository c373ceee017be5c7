/*
 * Tracks one outstanding ICE request for a room and epoch, and the lease its reply grants. begin
 * records the request and scope. accept turns a matching server reply into an expiry on the
 * caller's elapsed clock. current, remaining and refreshDue then answer from that lease. A new
 * request in the same room and epoch keeps the installed lease usable while it waits, and a change
 * of scope drops the lease.
 */
package com.miretia.nativev3.rtc;

public final class RtcIceLease {
    private String pending = "";
    private String room = "";
    private String epoch = "";
    private long sentElapsed;
    private long expiresElapsed;
    private long refreshElapsed;
    private boolean installed;

    /**
     * The epoch must be exactly 32 lowercase hex characters, and any invalid argument throws
     * before state changes.
     */
    public void begin(String iceRequest, String activeRoom, String activeEpoch, long sentAtElapsed) {
        if (iceRequest == null || iceRequest.isEmpty() || activeRoom == null || activeRoom.isEmpty()
                || activeEpoch == null || !activeEpoch.matches("[a-f0-9]{32}") || sentAtElapsed < 0L) {
            throw new IllegalArgumentException("Invalid ICE scope");
        }
        if (!room.equals(activeRoom) || !epoch.equals(activeEpoch)) {
            installed = false;
            expiresElapsed = 0L;
        }
        pending = iceRequest;
        room = activeRoom;
        epoch = activeEpoch;
        sentElapsed = sentAtElapsed;
    }

    public boolean pending(String iceRequest) {
        return !pending.isEmpty() && pending.equals(iceRequest);
    }

    public boolean awaiting() {
        return !pending.isEmpty();
    }

    public String pendingRequest() {
        return pending;
    }

    public boolean accept(String iceRequest, String activeRoom, String activeEpoch, long serverNow,
                   Long serverExpiry, boolean expiryRequired, long isOpenElapsed) {
        // A reply is dropped unless it answers the outstanding request in the same scope and
        // arrives no earlier than that request was sent.
        if (!pending(iceRequest) || !room.equals(activeRoom) || !epoch.equals(activeEpoch)
                || serverNow <= 0L || serverNow > 9_007_199_254_740_991L || isOpenElapsed < sentElapsed) {
            return false;
        }
        if ((serverExpiry == null && expiryRequired)
                || (serverExpiry != null && (serverExpiry <= 0L || serverExpiry > 9_007_199_254_740_991L))) {
            return false;
        }
        // Without a server expiry the lease defaults to two minutes; at most ten minutes are accepted.
        long ttl = serverExpiry == null ? 120_000L : serverExpiry - serverNow;
        // The ttl counts from sentElapsed, not from receipt, so network delay shortens the lease:
        // sent at 10_000 with a server expiry 60_000 past serverNow gives expires 70_000. The last
        // test keeps that sum from overflowing.
        if (ttl <= 0L || ttl > 600_000L || sentElapsed > Long.MAX_VALUE - ttl) {
            return false;
        }
        long expires = sentElapsed + ttl;
        if (isOpenElapsed >= expires) return false;
        pending = "";
        expiresElapsed = expires;
        installed = true;
        // This must come after installed and expiresElapsed are set, because refreshDelay reads
        // remaining(), which is zero until then. Accepted at 12_000, the lease has 58_000 left,
        // minus 30_000, so the refresh is due at 40_000.
        refreshElapsed = isOpenElapsed + refreshDelay(isOpenElapsed);
        return true;
    }

    public boolean current(String activeRoom, String activeEpoch, long isOpenElapsed) {
        return installed && room.equals(activeRoom) && epoch.equals(activeEpoch)
                && isOpenElapsed >= sentElapsed && isOpenElapsed < expiresElapsed;
    }

    public long remaining(long isOpenElapsed) {
        return installed ? Math.max(0L, expiresElapsed - isOpenElapsed) : 0L;
    }

    public boolean refreshDue(long isOpenElapsed) {
        return installed && isOpenElapsed >= refreshElapsed;
    }

    /**
     * The refresh lands 30 seconds before expiry, at most two minutes ahead and never negative.
     */
    public long refreshDelay(long isOpenElapsed) {
        return Math.max(0L, Math.min(120_000L, remaining(isOpenElapsed) - 30_000L));
    }

    public void abandonPending(String iceRequest) {
        if (pending(iceRequest)) pending = "";
    }

    public void clear() {
        pending = "";
        room = "";
        epoch = "";
        sentElapsed = 0L;
        refreshElapsed = 0L;
        expiresElapsed = 0L;
        installed = false;
    }
}
