/*
 * Validates group live session objects from JSON and collects the distinct ones, keyed by id and
 * epoch, in input order.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Filters group live sessions down to valid, active, de-duplicated entries. */
public final class GroupLiveRooms {
    private GroupLiveRooms() {}

    public static boolean active(JSONObject session, long groupId) {
        // Requires a positive group id, a matching group_id, live mode and active status. The id
        // and epoch must each be 32 lowercase hex characters, and owner_uid 1 to 19 digits with no
        // leading zero.
        return session != null && groupId > 0 && session.optLong("group_id") == groupId
                && "live".equals(session.optString("mode"))
                && "active".equals(session.optString("status"))
                && session.optString("id").matches("[a-f0-9]{32}")
                && session.optString("epoch").matches("[a-f0-9]{32}")
                && session.optString("owner_uid").matches("[1-9][0-9]{0,18}");
    }

    public static String key(JSONObject session) {
        // Null gives the empty key; active sessions never produce it, since id and epoch are
        // required.
        return session == null ? "" : session.optString("id") + ":" + session.optString("epoch");
    }

    public static List<JSONObject> activeIn(JSONArray sessions, long groupId) {
        List<JSONObject> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; sessions != null && index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            // Non-object entries become null and fail the check, and a repeated key keeps the
            // first occurrence. A null array gives an empty list.
            if (active(session, groupId) && seen.add(key(session))) result.add(session);
        }
        return result;
    }
}
