/*
 * Tests whether a pushed event reports a group being created or renamed. The event and type must
 * pair up, provider and conv_type must match fixed values, group_id and target_id must agree, and
 * the group filter applies. Any missing or malformed field gives false.
 */
package com.miretia.nativev3.community;

import org.json.JSONObject;

/** Strict external refresh matcher for the given group, or for any group when it is "0". */
public final class OrdinaryGroupRefresh {
    private OrdinaryGroupRefresh() {}

    public static boolean matches(JSONObject data, String group) {
        try {
            String event = data.getString("event");
            String type = data.getString("type");
            // String.valueOf lets group_id arrive as either a JSON number or a string.
            String target = String.valueOf(data.get("group_id"));
            GroupIntent.id(target);
            if (!"0".equals(group) && !target.equals(group)) return false;
            return "miretia-newim-v1".equals(data.getString("provider")) && "group".equals(data.getString("conv_type"))
                    && target.equals(String.valueOf(data.get("target_id")))
                    && ((event.equals("group_created") && type.equals("session_changed"))
                    || (event.equals("group_name_updated") && type.equals("group_event")));
        } catch (Exception ignored) {
            return false;
        }
    }
}
