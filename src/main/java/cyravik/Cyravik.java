/*
 * Holds the package's native factory functions and the native-backed proxies for Observer and
 * PacketSink. The static block runs Seq.touch and then _init once, when the class is first
 * initialized, and the empty touch method exists so other classes can force that step. Each
 * factory returns a Bridge for the result or throws Exception on failure.
 */
package cyravik;

import go.Seq;

public abstract class Cyravik {
    private Cyravik() {
    }

    /**
     * Calling this has no effect beyond triggering class initialization.
     */
    public static void touch() {
    }

    private static native void _init();

    static {
        // Seq must be initialized before _init runs.
        Seq.touch();
        _init();
    }

    public static final String ProofURI = "urn:examplecorp:public-live:origin-v1";

    public static native Bridge newGroupAudioViewer(String hotURL, String token, String displayName) throws Exception;

    public static native Bridge newOwner(String token, String displayName, long expiresAt) throws Exception;

    public static native Bridge newServer(String host, String dataToken, String endpoint, String subscriberToken, String region, long maxReservations) throws Exception;

    public static native Bridge newViewer(String hotURL, String token, String targetPublicKey, String displayName, long ackMask) throws Exception;

    public static native String version();

    /**
     * Observer whose onEvent goes to a native object, registered with Seq by refnum the same way
     * Bridge is.
     */
    private static final class proxyObserver implements Seq.Proxy, Observer {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyObserver(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onEvent(String payload);
    }

    /**
     * PacketSink counterpart of proxyObserver; onPacket forwards the grant and bytes to the native
     * object.
     */
    private static final class proxyPacketSink implements Seq.Proxy, PacketSink {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPacketSink(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onPacket(String grant, byte[] payload);
    }
}
