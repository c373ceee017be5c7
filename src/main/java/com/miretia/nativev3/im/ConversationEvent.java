/*
 * Decides whether a push event from the "miretia-newim-v1" provider concerns the conversation on
 * screen, matching by group id or by the pair of users in a direct chat.
 */
package com.miretia.nativev3.im;

import org.json.JSONObject;

public final class ConversationEvent {
    public static boolean matches(
            JSONObject event,
            String sessionUserId,
            String conversationType,
            long targetId) {
        if (event == null || !"miretia-newim-v1".equals(event.optString("provider"))) {
            return false;
        }
        String type = event.optString("type");
        boolean eventMatches = "new_message".equals(type)
                || "message_recalled".equals(type)
                || "group_event".equals(type)
                || "session_changed".equals(type);
        // Only the four listed event types are considered, and only when conv_type equals the open
        // conversation's type.
        if (!eventMatches
                || !conversationType.equals(event.optString("conv_type"))) {
            return false;
        }
        if ("group".equals(conversationType)) {
            return Long.toString(targetId).equals(event.optString("group_id"));
        }
        // optString falls back to operator_id or target_id only when the primary key is missing. A
        // direct chat matches in either direction: with session "7" and target 42, sender "7" to
        // receiver "42" matches, and so does sender "42" to receiver "7".
        String sender = event.optString("sender_id", event.optString("operator_id"));
        String receiver = event.optString("receiver_id", event.optString("target_id"));
        return (sessionUserId.equals(sender)
                && Long.toString(targetId).equals(receiver))
                || (Long.toString(targetId).equals(sender)
                && sessionUserId.equals(receiver));
    }

    private ConversationEvent() {
    }
}
