/*
 * Checks and orders directory cursors made of a 32-character hex id and a positive number,
 * ordering first by number and then by id.
 */
package com.miretia.nativev3.rtc;

/** Verifies and orders bounded directory cursors. */
public final class RtcDirectoryCursor {
    private RtcDirectoryCursor() {
    }

    public static boolean valid(String uid, long value) {
        // The upper bound is 2^53 - 1, the largest integer a JSON number parsed as a double holds
        // exactly. The id must be lowercase hex.
        return uid != null && uid.matches("[a-f0-9]{32}") && value > 0
                && value <= 9_007_199_254_740_991L;
    }

    public static boolean older(String leftUid, long leftValue, String rightUid,
            long rightValue) {
        // Returns false if either cursor is invalid. For example, value 10 with id "a…" is older
        // than value 10 with id "b…", and both are older than value 11.
        return valid(leftUid, leftValue) && valid(rightUid, rightValue)
                && (leftValue < rightValue
                || (leftValue == rightValue && leftUid.compareTo(rightUid) < 0));
    }
}
