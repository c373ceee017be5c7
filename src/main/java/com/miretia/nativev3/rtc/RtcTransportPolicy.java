/*
 * Static rules for an RTC session's transport: checking a policy string against session state and
 * TURN URLs, choosing how to handle an incoming offer, and deciding whether ICE changes need a
 * rebuild or a restart. RestartGate alone holds state, and it spaces accepted restarts at least
 * 3000 time units apart.
 */
package com.miretia.nativev3.rtc;

import java.util.Collection;

public final class RtcTransportPolicy {
    public enum OfferDecision { APPLY, IGNORE, DEFER, ROLLBACK }

    public static final class RestartGate {
        private long last = -1;

        public boolean accept(long now) {
            // last starts at -1, so the first non-negative time passes. After that, with last at
            // 1000, now 3999 fails, while now 4000 passes and becomes the new last. An earlier
            // time also fails, and a failed call never moves last.
            if (now < 0 || (last >= 0 && (now < last || now - last < 3000))) {
                return false;
            }
            last = now;
            return true;
        }
    }

    private RtcTransportPolicy() {
    }

    public static boolean valid(String value) {
        return "all".equals(value) || "relay".equals(value);
    }

    public static boolean hasTurn(Collection<String> urls) {
        for (String url : urls) {
            if (url != null && (url.startsWith("turn:") || url.startsWith("turns:"))) {
                return true;
            }
        }
        return false;
    }

    public static String validate(
            String policy,
            boolean active,
            int playerCount,
            Collection<String> urls) {
        // The first failing check wins, and an empty string means every check passed; "all" needs
        // no TURN URL.
        if (!valid(policy)) {
            return "INVALID_POLICY";
        }
        if (!active || playerCount < 1) {
            return "NO_ACTIVE_PEER";
        }
        if ("relay".equals(policy) && !hasTurn(urls)) {
            return "TURN_UNAVAILABLE";
        }
        return "";
    }

    public static OfferDecision incomingOffer(
            boolean impolite,
            boolean makingOffer,
            boolean stableOffer) {
        // With neither flag set there is no collision, so the offer is applied. Otherwise the
        // impolite side ignores it, and the polite side defers while it is making its own offer or
        // else rolls back.
        if (!makingOffer && !stableOffer) {
            return OfferDecision.APPLY;
        }
        if (impolite) {
            return OfferDecision.IGNORE;
        }
        return makingOffer ? OfferDecision.DEFER : OfferDecision.ROLLBACK;
    }

    public static OfferDecision incomingOffer(
            boolean impolite,
            boolean makingOffer,
            boolean stableOffer,
            boolean pendingLocalIce,
            boolean pendingRemoteSdp,
            boolean pendingRemoteTask) {
        if (pendingLocalIce || pendingRemoteSdp || pendingRemoteTask) {
            return OfferDecision.DEFER;
        }
        return incomingOffer(impolite, makingOffer, stableOffer);
    }

    public static boolean rebuildAfterIceInstall(boolean active, boolean iceRebuilt) {
        return active && iceRebuilt;
    }

    public static boolean restartAfterIceInstall(
            boolean active,
            boolean iceChanged,
            boolean hasDownstream,
            boolean relayChanged) {
        // && binds before ||, so this is true when active with downstream or a relay change, or
        // when ICE changed with downstream even if inactive.
        return active && (hasDownstream || relayChanged) || iceChanged && hasDownstream;
    }
}
