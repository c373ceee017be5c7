/*
 * Parses an RTC user id as a positive decimal with no leading zero, up to 2^53−1 so that a double
 * holds it exactly.
 */
package com.miretia.nativev3.rtc;

public final class RtcWireIdentity {
    private RtcWireIdentity() {
    }

    public static long uid(String id) {
        if (id == null || !id.matches("[1-9][0-9]{0,15}")) {
            throw new IllegalArgumentException("Invalid RTC UID");
        }
        long value = Long.parseLong(id);
        if (value > 9007199254740991L) {
            throw new IllegalArgumentException("RTC UID exceeds server safe integer");
        }
        return value;
    }
}
