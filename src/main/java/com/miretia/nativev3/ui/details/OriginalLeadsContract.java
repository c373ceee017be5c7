/*
 * Checks lead-assignment data in both directions: update builds the request fields for one
 * assignment operation and rejects bad input with IllegalArgumentException, and overview checks a
 * list response before it is used. id and status serve both, so ids and statuses follow the same
 * rules on input and output.
 */
package com.miretia.nativev3.ui.details;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lead and assignment contract checks. */
public final class OriginalLeadsContract {
    private OriginalLeadsContract() {}

    /**
     * Accepts any value whose string form is 1 to 19 decimal digits without a leading zero and
     * returns that string; 42 gives "42", while 0, "007", -5 and null (which becomes "null")
     * throw.
     */
    public static String id(Object value) {
        String decimal = String.valueOf(value);
        if (!decimal.matches("[1-9][0-9]{0,18}"))
            throw new IllegalArgumentException("Original assignment id");
        return decimal;
    }

    /**
     * Only pending, following and won pass; null or any other text throws.
     */
    public static String status(String value) {
        if (!Arrays.asList("pending", "following", "won").contains(value))
            throw new IllegalArgumentException("Original lead status");
        return value;
    }

    /**
     * Returns the fields in insertion order; planType, planNote and followAt are read only by the
     * operations that need them and are ignored otherwise.
     */
    public static Map<String, String> update(
            String assignmentId,
            String operation,
            String planType,
            String planNote,
            String followAt
    ) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("assignment_id", id(assignmentId));
        if (!Arrays.asList("contacted", "join_plan", "remove_plan",
                "mark_won", "release", "delete").contains(operation))
            throw new IllegalArgumentException("Original operation");
        fields.put("operation", operation);
        if (operation.equals("join_plan") || operation.equals("mark_won")) {
            // Lengths are counted in code points, so a character outside the Basic Multilingual
            // Plane counts once toward the 40 and 500 limits; an empty note passes but a null one
            // does not.
            if (planType == null || planType.codePointCount(0, planType.length()) < 1
                    || planType.codePointCount(0, planType.length()) > 40
                    || planNote == null || planNote.codePointCount(0, planNote.length()) > 500)
                throw new IllegalArgumentException("Original plan bounds");
            // The same inputs go under plan keys for join_plan and under conversion keys for
            // mark_won.
            fields.put(operation.equals("join_plan") ? "plan_type" : "conversion_type", planType);
            fields.put(operation.equals("join_plan") ? "plan_note" : "conversion_note", planNote);
        }
        if (operation.equals("join_plan")) {
            // followAt may be empty or a year-month-day value, optionally with hours and minutes
            // and then seconds; only the digit layout is checked, not whether the date exists.
            if (followAt == null || !(followAt.isEmpty() || followAt.matches(
                    "[0-9]{4}-[0-9]{2}-[0-9]{2}(?: [0-9]{2}:[0-9]{2}(?::[0-9]{2})?)?")))
                throw new IllegalArgumentException("Original follow-up date");
            fields.put("next_follow_up_at", followAt);
        }
        return fields;
    }

    public static JSONArray overview(JSONObject data) throws Exception {
        // allowed must be an actual Boolean, so a string such as "true" is rejected before
        // anything else is read.
        if (!(data.get("allowed") instanceof Boolean)) throw new JSONException("Original role result");
        JSONArray items = data.getJSONArray("items");
        if (items.length() > 100) throw new JSONException("Original list bound");
        // A denied result must carry no items, and its quota and status fields go unchecked.
        if (!data.getBoolean("allowed")) {
            if (items.length() != 0) throw new JSONException("Denied owner data");
            return items;
        }
        for (String key : Arrays.asList("daily_limit", "used_today", "remaining_today")) {
            Object value = data.get(key);
            if (!(value instanceof Number) || ((Number) value).longValue() < 0)
                throw new JSONException("Original quota");
        }
        status(data.getString("status"));
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // Item ids must be valid and unique within the response, uid and status are checked
            // for each item, and any failure rejects the whole list.
            if (!identities.add(id(item.get("id")))) throw new JSONException("Duplicate assignment");
            id(item.get("uid"));
            status(item.getString("status"));
        }
        return items;
    }
}
