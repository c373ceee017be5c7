/*
 * Asks the server for the signed-in account's default advisor and opens a private chat with that
 * advisor. Any unexpected response or parsing failure opens the advisor detail page instead, while
 * a change of account or an inactive caller drops the result silently.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class AssignedAdvisorActions {
    private AssignedAdvisorActions() {
    }

    static void open(MainActivity activity, BooleanSupplier current) {
        if (!current.getAsBoolean() || activity.runtime().sessions.capture() == null) {
            return;
        }
        // Captured before the request so that the callback can confirm the response belongs to the
        // same account that asked.
        String owner = activity.runtime().sessions.capture().stamp.uid;
        activity.runtime().dashboard.post(
                "api_original_read_v31.php", "own_original_default_advisor", Collections.emptyMap(), true, result -> {
                    if (!current.getAsBoolean() || activity.runtime().sessions.capture() == null
                            || !owner.equals(activity.runtime().sessions.capture().stamp.uid)) {
                        return;
                    }
                    try {
                        JSONObject data = result.data;
                        // Accepts only a response for this owner that explicitly reports read_only
                        // true and both relationship_changed and session_created false, with each
                        // flag a real Boolean.
                        if (result.status != LegacyApiClient.Status.SUCCESS || data == null
                                || !owner.equals(data.optString("owner_uid"))
                                || !Boolean.TRUE.equals(data.opt("read_only"))
                                || !Boolean.FALSE.equals(data.opt("relationship_changed"))
                                || !Boolean.FALSE.equals(data.opt("session_created"))) {
                            throw new JSONException("advisor scope");
                        }
                        JSONObject advisor = data.getJSONObject("advisor");
                        String id = advisor.getString("id");
                        String name = advisor.optString("name");
                        // The id must be 1–19 digits with no leading zero and must not be the
                        // owner's own id, the name must not be blank, and source must be one of
                        // the three listed values. A 19-digit id above Long.MAX_VALUE makes
                        // parseLong throw, which leads to the fallback.
                        if (!id.matches("[1-9][0-9]{0,18}") || name.trim().isEmpty() || id.equals(owner)
                                || !Arrays.asList(
                                "lock_advisor", "self_node", "assigned_group_owner")
                                .contains(advisor.optString("source"))) {
                            throw new JSONException("advisor relation");
                        }
                        activity.openChat("private", Long.parseLong(id), name);
                    } catch (Exception ignored) {
                        activity.openDetail("my-original-advisor", null);
                    }
                });
    }
}
