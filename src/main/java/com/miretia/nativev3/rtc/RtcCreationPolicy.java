/*
 * Checks the evidence for creating an RTC call. commandTime stamps a command from a server ready
 * time plus the elapsed time on a monotonic clock, and creationScope throws unless mode, caller
 * and targets form a valid direct or group call. Both report failure only by throwing
 * IllegalArgumentException, or ArithmeticException on overflow.
 */
package com.miretia.nativev3.rtc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Creation-only evidence checks for RTC calls. */
public final class RtcCreationPolicy {
    private RtcCreationPolicy() {
    }

    /** Derives the command time from the server ready time plus the elapsed monotonic time. */
    public static long commandTime(long serverReadyAt, long monotonicReadyAt,
            long monotonicSentAt) {
        if (serverReadyAt <= 0 || monotonicReadyAt < 0 || monotonicSentAt < monotonicReadyAt) {
            throw new IllegalArgumentException("Invalid ready time evidence");
        }
        // For example, serverReadyAt 5000, monotonicReadyAt 200 and monotonicSentAt 450 give 5250.
        // Exact arithmetic throws ArithmeticException on overflow instead of wrapping.
        return Math.addExact(serverReadyAt, Math.subtractExact(monotonicSentAt, monotonicReadyAt));
    }

    public static void creationScope(String mode, String callerUid, String receiverUid, long groupId,
            List<String> invitedUids) {
        if (!Arrays.asList("audio", "video", "live").contains(mode)
                || callerUid == null || !callerUid.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid call mode/owner");
        }
        if (groupId > 0) {
            // && binds tighter than ||, so a null list always fails, and an empty list fails only
            // for audio or video. A live group may start with no invitees.
            if (invitedUids == null || !mode.equals("live") && invitedUids.isEmpty()) {
                throw new IllegalArgumentException("Group invitation capacity");
            }
            Set<String> unique = new HashSet<>();
            for (String uid : invitedUids) {
                if (uid == null || !uid.matches("[1-9][0-9]{0,18}")
                        || callerUid.equals(uid) || !unique.add(uid)) {
                    throw new IllegalArgumentException("Invalid invited member");
                }
            }
        } else if (groupId < 0 || receiverUid == null || !receiverUid.matches("[1-9][0-9]{0,18}")
                || callerUid.equals(receiverUid) || mode.equals("live")) {
            throw new IllegalArgumentException("Invalid direct call scope");
        }
    }
}
