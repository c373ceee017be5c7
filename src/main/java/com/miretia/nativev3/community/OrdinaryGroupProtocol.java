/*
 * Builds the JSON payload stored for an intent and validates the gateway's result and query
 * responses against that intent. The typed getters refuse coercion: a field must exist and hold
 * exactly a String or a Boolean, and member lists are bounded and passed through GroupIntent.id.
 * receipt checks that the request is echoed back, then applies the rules of each outcome. query
 * checks a lookup response and hands its embedded receipt to receipt.
 */
package com.miretia.nativev3.community;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict receipt/query parser. Every privilege change field is fail-closed. */
public final class OrdinaryGroupProtocol {
    private OrdinaryGroupProtocol() {}

    public static String text(JSONObject data, String field) throws Exception {
        // JSONObject.get throws on a missing key. The type test rejects numbers and
        // JSONObject.NULL instead of converting them as getString would.
        Object value = data.get(field);
        if (!(value instanceof String)) throw new JSONException("String required");
        return (String) value;
    }

    public static boolean bool(JSONObject data, String field) throws Exception {
        Object value = data.get(field);
        if (!(value instanceof Boolean)) throw new JSONException("Boolean required");
        return (Boolean) value;
    }

    public static List<String> ids(JSONArray array) throws Exception {
        List<String> values = new ArrayList<>();
        // More than 100 entries are refused before any item is read, matching the create limit.
        if (array.length() > 100) throw new JSONException("Bounded member IDs");
        for (int index = 0; index < array.length(); index++) {
            Object item = array.get(index);
            if (!(item instanceof String)) throw new JSONException("Exact UID required");
            values.add(GroupIntent.id((String) item));
        }
        return values;
    }

    public static void flags(JSONObject data) throws Exception {
        for (String field : new String[]{"asset_operation_performed", "paid_community_created",
                "roles_outside_new_group_changed", "message_removed", "gateway_delivery_claimed"}) {
            // Each of the five flags must be present and false; a true value or a missing field
            // rejects the response.
            if (bool(data, field)) throw new JSONException("Authority expanded");
        }
    }

    public static JSONObject payload(OrdinaryGroupIntent intent) throws Exception {
        // Holds the request fields without uid and key; claim adds those before sealing.
        return new JSONObject()
                .put("operation", intent.operation)
                .put("group_id", intent.group)
                .put("name", intent.name)
                .put("expected_name_sha256", intent.expectedNameHash)
                .put("member_ids", new JSONArray(intent.members));
    }

    public static void receipt(OrdinaryGroupIntent intent, JSONObject data) throws Exception {
        flags(data);
        // The response must echo the request exactly. The member comparison is order-sensitive, so
        // members must arrive in the intent's ascending numeric order.
        if (!text(data, "schema").equals("miretia-ordinary-group-result-v1")
                || !intent.uid.equals(text(data, "owner_uid"))
                || !intent.key.equals(text(data, "request_id"))
                || !intent.operation.equals(text(data, "operation"))
                || !intent.payloadHash.equals(text(data, "payload_sha256"))
                || !intent.name.equals(text(data, "requested_name"))
                || !intent.expectedNameHash.equals(text(data, "expected_name_sha256"))
                || !intent.members.equals(ids(data.getJSONArray("member_ids")))) {
            throw new JSONException("Original payload mismatch");
        }
        String outcome = text(data, "outcome");
        String group = text(data, "group_id");
        String status = text(data, "gateway_status");
        boolean changed = bool(data, "group_rows_changed");
        if (outcome.equals("rejected")) {
            // A rejection must show no change at all: no rows touched, the intent's own group ("0"
            // for a create), null name, hash, message and outbox ids, status not_needed and a
            // non-empty reason code.
            if (changed || !group.equals(intent.group) || data.get("name") != JSONObject.NULL
                    || data.get("name_sha256") != JSONObject.NULL
                    || data.get("system_message_id") != JSONObject.NULL
                    || data.get("outbox_id") != JSONObject.NULL
                    || !status.equals("not_needed") || text(data, "reason_code").isEmpty()) {
                throw new JSONException("Rejection not durable original refusal");
            }
            return;
        }
        // Any outcome other than committed with an empty reason code is refused.
        if (!outcome.equals("committed") || !text(data, "reason_code").isEmpty()) {
            throw new JSONException("Unknown outcome");
        }
        GroupIntent.id(group);
        if (intent.operation.equals("rename") && !group.equals(intent.group)) {
            throw new JSONException("Wrong original group");
        }
        String name = text(data, "name");
        String digest = text(data, "name_sha256");
        // The committed name must be non-empty, at most 80 code points, and must match its digest
        // under nameVersion. A rename must also return exactly the requested name.
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 80
                || !OrdinaryGroupIntent.nameVersion(name).equals(digest)
                || (intent.operation.equals("rename") && !name.equals(intent.name))) {
            throw new JSONException("Name readback mismatch");
        }
        // A create must report changed rows and a positive system message id, while a rename must
        // report a null message id.
        if (intent.operation.equals("create")) {
            if (!changed) throw new JSONException("Create without original rows");
            OrdinaryGroupIntent.positive64(text(data, "system_message_id"));
        } else if (data.get("system_message_id") != JSONObject.NULL) {
            throw new JSONException("Invented rename system message");
        }
        // Changed rows need a positive outbox id and status pending or gateway_accepted. Without
        // changed rows, the status must be not_needed and the outbox id null.
        if (changed) {
            OrdinaryGroupIntent.positive64(text(data, "outbox_id"));
            if (!(status.equals("pending") || status.equals("gateway_accepted"))) {
                throw new JSONException("Invalidation unconfirmed");
            }
        } else if (!status.equals("not_needed") || data.get("outbox_id") != JSONObject.NULL) {
            throw new JSONException("No-op invalidation mismatch");
        }
    }

    /** Current-name fallback is metadata only; it never reconstructs an operation result. */
    public static JSONObject query(OrdinaryGroupIntent intent, JSONObject data) throws Exception {
        flags(data);
        // The response must cover this owner and key, and absence_proves_no_write must be false.
        if (!text(data, "schema").equals("miretia-ordinary-group-query-v1")
                || !intent.uid.equals(text(data, "owner_uid"))
                || !intent.key.equals(text(data, "request_id"))
                || bool(data, "absence_proves_no_write")) {
            throw new JSONException("Original receipt scope mismatch");
        }
        boolean found = bool(data, "found");
        boolean current = bool(data, "current_group_verified");
        // A not-found response returns null and requires no receipt, no current name and
        // current_group_verified false.
        if (!found) {
            if (current || data.get("receipt") != JSONObject.NULL
                    || data.get("current_name") != JSONObject.NULL) {
                throw new JSONException("Absent projection mismatch");
            }
            return null;
        }
        JSONObject receipt = data.getJSONObject("receipt");
        receipt(intent, receipt);
        // A verified current name must equal the name in a committed receipt. An unverified
        // current_name may only be null or a string and is not compared.
        if (current) {
            if (!text(receipt, "outcome").equals("committed")
                    || !text(receipt, "name").equals(text(data, "current_name"))) {
                throw new JSONException("Current name not original committed value");
            }
        } else if (data.get("current_name") != JSONObject.NULL
                && !(data.get("current_name") instanceof String)) {
            throw new JSONException("Current name type");
        }
        return receipt;
    }
}
