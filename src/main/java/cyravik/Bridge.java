/*
 * Java handle for an object that lives on the native side, addressed only through the Seq
 * reference number in refnum. Loading this class first initializes Cyravik, so Seq and the native
 * init are ready before any native call. The public constructor allocates a new native object,
 * while the package-private one adopts an existing reference; both register this proxy with Seq.
 * Offer/answer exchange, ICE updates, group control, leases and stats are all native methods bound
 * to that reference, and those declaring Exception report native-side errors through it.
 */
package cyravik;

import go.Seq;

import java.util.Arrays;

public final class Bridge implements Seq.Proxy {
    static {
        // Calling touch() forces Cyravik's class initialization, so Seq.touch() and _init()
        // run before any native method here.
        Cyravik.touch();
    }

    /**
     * Fixed for the proxy's lifetime; it is the key every native method and Seq call uses.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        // Raises Seq's count for refnum, tied to this proxy, before handing the number out to be
        // passed across.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts an object that already exists natively instead of creating one.
     */
    Bridge(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * __New creates the native object and returns its reference number, which is then tracked
     * exactly as in the adopting constructor.
     */
    public Bridge() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void acceptAnswer(String peerID, String answer, long seq) throws Exception;

    public native String answerOffer(String peerID, String offer, String token, long maxPackets, long wireLimit) throws Exception;

    public native String answerRestart(String peerID, String offer, long maxPackets, long ackMask) throws Exception;

    public native long checkLeases();

    public native void close();

    public native void closePeer(String peerID) throws Exception;

    public native String createOffer(String peerID, String token, long maxPackets, long wireLimit) throws Exception;

    public native String describe(String peerID);

    public native String groupAnswer(String peerID, String token, String offer, long maxPackets, long wireLimit) throws Exception;

    public native void groupICE(String peerID, String token, long seq) throws Exception;

    public native void groupPolicy(boolean visible) throws Exception;

    public native void groupSource(String peerID) throws Exception;

    public native String groupStats(String peerID);

    public native String networkStats();

    public native void preferReliableTransport() throws Exception;

    public native void promote(String token, long expiresAt) throws Exception;

    public native String publicKey();

    public native void renew(String token, long expiresAt, long seq) throws Exception;

    public native void requestKeyframe();

    public native String restartOffer(String peerID, long maxPackets, long wireLimit) throws Exception;

    /**
     * Observer and PacketSink are plain Java interfaces in this package, so any Java
     * implementation can be installed here.
     */
    public native void setObserver(Observer o);

    public native void setPacketSink(PacketSink s);

    public native void setServerClock(long now);

    public native void updateICE(String candidate) throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Bridge)) {
            return false;
        }
        Bridge that = (Bridge) o;

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    /**
     * Produces "Bridge{}" with no field values.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Bridge").append("{");
        return b.append("}").toString();
    }
}
