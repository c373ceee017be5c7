/*
 * A Runnable holding an RtcMediaEngine, a Peer, a string and a long, which on run passes all four
 * unchanged to a static method of RtcMediaEngine.
 */
package com.miretia.nativev3.rtc;

public final class RtcMediaEngine$$ExternalSyntheticLambda68 implements Runnable {
    public final RtcMediaEngine f$0;
    public final RtcMediaEngine.Peer f$1;
    public final String f$2;
    public final long f$3;

    public RtcMediaEngine$$ExternalSyntheticLambda68(RtcMediaEngine rtcMediaEngine, RtcMediaEngine.Peer peer, String text, long value) {
        this.f$0 = rtcMediaEngine;
        this.f$1 = peer;
        this.f$2 = text;
        this.f$3 = value;
    }

    @Override
    public final void run() {
        RtcMediaEngine.$r8$lambda$wXA0HMR0ew1G75JcWLdDBaDQauI(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
