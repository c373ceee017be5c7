/*
 * Stateless checks used to route incoming pushes: whether a push belongs to the active account,
 * which conversation type a message push maps to, and whether a community interaction carries
 * usable ids.
 */
package com.miretia.nativev3.notifications;

public final class PushRoutePolicy {
    private PushRoutePolicy() {
    }

    /**
     * The stamp uid must be 1–10 digits without a leading zero and equal the active uid, the
     * generation must be exactly 1, and the id must be 32 lowercase hex characters.
     */
    public static boolean owns(String stampUid, String activeUid, int activeGeneration, String notificationId) {
        return stampUid != null
                && stampUid.matches("[1-9][0-9]{0,9}")
                && stampUid.equals(activeUid)
                && activeGeneration == 1
                && notificationId != null
                && notificationId.matches("[a-f0-9]{32}");
    }

    /** Maps a push type to a conversation type, or an empty string. */
    public static String conversation(String type, long senderId, long targetId) {
        // The sender must lie in 1 to 2147483647, the positive 32-bit range.
        if (senderId <= 0 || senderId > 0x7fffffffL) return "";
        if (("private_message".equals(type) || "official_notice".equals(type)) && targetId > 0) return "private";
        if ("group_message".equals(type) && targetId > 0) return "group";
        return "";
    }

    /**
     * Both ids must be positive and at most eighteen nines, so at most 18 digits.
     */
    public static boolean community(String type, long notificationId, long postId) {
        return "community_interaction".equals(type) && notificationId > 0
                && notificationId <= 999_999_999_999_999_999L && postId > 0
                && postId <= 999_999_999_999_999_999L;
    }
}
