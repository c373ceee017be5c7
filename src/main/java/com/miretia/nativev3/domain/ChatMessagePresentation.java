/*
 * Maps chat message types and notice bodies to display decisions, returning false or an empty
 * string whenever input is unknown or unparsable. notice() reads JSON bodies for a text field or a
 * known event name, and both paths pass free text through plain(), which drops text that looks
 * like markup, JSON or a bare token.
 */
package com.miretia.nativev3.domain;

import java.util.Locale;

import org.json.JSONObject;

/** Pure, fail-closed message-policy helpers. */
public final class ChatMessagePresentation {
    private ChatMessagePresentation() { }

    /** Returns true only for the message types listed below. */
    public static boolean supported(String messageType) {
        // A switch on a null String would throw, so null becomes an empty string and falls through
        // to false.
        switch (messageType == null ? "" : messageType) {
            case "text": case "image": case "video": case "audio": case "voice":
            case "asset_redpacket": case "public_live_card":
            case "live": return true;
            default: return false;
        }
    }

    public static boolean system(String messageType) {
        return "system".equals(messageType) || "notice".equals(messageType);
    }

    /**
     * Returns a conservative user-facing line or an empty string.
     */
    public static String notice(String body) {
        if (body == null) return "";
        String value = body.trim();
        if (value.isEmpty()) return "";
        if (value.startsWith("{")) {
            try {
                JSONObject data = new JSONObject(value);
                // Fields are tried in this order, and the first whose value survives plain() is
                // returned.
                for (String field : new String[] {
                        "text", "message", "content", "description", "notice" }) {
                    Object field_value = data.opt(field);
                    if (field_value instanceof String) {
                        String text = plain((String) field_value);
                        if (!text.isEmpty()) return text;
                    }
                }
                // event wins over action, which wins over type; lowercasing lets Member_Join match
                // member_join.
                String event = data.optString("event",
                        data.optString("action", data.optString("type"))).toLowerCase(Locale.ROOT);
                switch (event) {
                    case "group_created": case "group_create": return "群聊已创建";
                    case "member_join": case "member_joined": return "有新成员加入群聊";
                    case "member_leave": case "member_left": return "有成员退出群聊";
                    case "group_renamed": case "group_name_changed":
                        return "群名称已更新";
                    case "group_notice_updated": return "群公告已更新";
                    case "live_started": return "群直播已开始";
                    case "live_ended": return "群直播已结束";
                    default: return "";
                }
            } catch (Exception ignored) { return ""; }
        }
        return plain(value);
    }

    private static String plain(String value) {
        String text = value.trim();
        if (text.isEmpty() || text.startsWith("{") || text.startsWith("[")
                || text.startsWith("<") || text.matches("[A-Za-z0-9_:.\\-]+")) return "";
        return text;
    }
}
