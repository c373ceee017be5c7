/*
 * Validates learning commands before they are sent and checks the JSON replies against them.
 * Intent turns a raw uid, request key and field map into an immutable, fully checked request,
 * choosing the stream and the required field set from the operation; request() adds the key as
 * request_id for sending. Result and Editor each first call uid() to match the schema name and
 * owner_uid, then check the reply's source digest and side-effect flags. Result also ties
 * request_id, operation, course and revision back to the Intent that produced it. readString
 * rejects any non-string value, so numbers or nulls in the JSON fail rather than being coerced.
 */
package com.miretia.nativev3.learning;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict learning command and editor contracts. */
public final class LearningOperation {
    private LearningOperation() {}

    /** Validated learning save/status or recent request for one user. */
    public static final class Intent {
        /**
         * stream is recent for recent requests and admin for save and status; it selects the store
         * slot an intent occupies.
         */
        public final String uid, key, operation, stream;
        public final Map<String, String> fields;

        public Intent(String rawUid, String key, Map<String, String> rawFields) {
            uid = Learning.id(rawUid, false);
            // Key must be 16 to 80 letters, digits, underscores or hyphens; it is sent as
            // request_id and recorded per owner by the store.
            if (key == null || !key.matches("[A-Za-z0-9_-]{16,80}")) {
                throw new IllegalArgumentException("Stable request required");
            }
            this.key = key;
            // Copying into a TreeMap gives sorted keys for the checks and the final unmodifiable
            // view; a null rawFields or a null key throws here.
            Map<String, String> values = new TreeMap<>(rawFields);
            operation = values.get("operation");
            if (!Arrays.asList("save", "status", "recent").contains(operation)) {
                throw new IllegalArgumentException("Learning operation required");
            }
            stream = operation.equals("recent") ? "recent" : "admin";
            // The key set must match exactly: save needs seven fields, status four and recent
            // three, and any extra or missing key fails the equals check below.
            Set<String> required = new HashSet<>(Arrays.asList(operation.equals("save") ? new String[] {
                "operation", "course_id", "revision", "title", "intro", "category", "sort_order"
            } : operation.equals("status") ? new String[] {
                "operation", "course_id", "revision", "status"
            } : new String[] {"operation", "course_id", "media_id"}));
            if (!values.keySet().equals(required) || values.containsValue(null)) {
                throw new IllegalArgumentException("Unexpected learning fields");
            }
            Learning.id(values.get("course_id"), operation.equals("save"));
            if (operation.equals("recent")) {
                Learning.id(values.get("media_id"), false);
            } else {
                String revision = values.get("revision");
                // revision is either the literal new or 64 lowercase hex digits, and new must pair
                // with course_id 0; for example, course_id 0 with a hex revision, or course_id 12
                // with new, both throw.
                if (!revision.matches("new|[a-f0-9]{64}")
                        || values.get("course_id").equals("0") != revision.equals("new")) {
                    throw new IllegalArgumentException("Original revision required");
                }
                if (operation.equals("status") && !Arrays.asList("0", "1").contains(values.get("status"))) {
                    throw new IllegalArgumentException("Source status required");
                }
                // Save limits: title is nonblank and at most 255 code points, intro is at most
                // 60000 UTF-8 bytes, category is nonblank and at most 64 code points, and
                // sort_order is a canonical decimal that fits an int. The pattern allows up to ten
                // digits, so 2147483648 matches but is rejected by the Long range check.
                if (operation.equals("save") && (values.get("title").trim().isEmpty()
                        || values.get("title").codePointCount(0, values.get("title").length()) > 255
                        || values.get("intro").getBytes(StandardCharsets.UTF_8).length > 60000
                        || values.get("category").trim().isEmpty()
                        || values.get("category").codePointCount(0, values.get("category").length()) > 64
                        || !values.get("sort_order").matches("-?(0|[1-9][0-9]{0,9})")
                        || Long.parseLong(values.get("sort_order")) < Integer.MIN_VALUE
                        || Long.parseLong(values.get("sort_order")) > Integer.MAX_VALUE)) {
                    throw new IllegalArgumentException("Learning metadata exceeds original fields");
                }
            }
            // Every value, including operation, is scanned for C0 control characters other than
            // tab, line feed and carriage return, and for DEL; (?s) lets the dot cross newlines,
            // so a control character after a line break is still found.
            for (String value : values.values()) {
                if (value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
                    throw new IllegalArgumentException("Original text control characters denied");
                }
            }
            fields = Collections.unmodifiableMap(values);
        }

        /**
         * Returns a fresh mutable copy in sorted field order with request_id appended last; fields
         * itself stays unchanged.
         */
        public Map<String, String> request() {
            Map<String, String> request = new LinkedHashMap<>(fields);
            request.put("request_id", key);
            return request;
        }
    }

    /**
     * JSONObject.get throws when the name is absent, and values of any other type, including JSON
     * null, are rejected here.
     */
    static String readString(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new JSONException("String required");
        return (String) value;
    }

    /**
     * Both schema and owner_uid must be strings equal to the expected ones, so a reply for another
     * user or schema fails.
     */
    static void uid(JSONObject object, String uid, String schema) throws JSONException {
        if (!schema.equals(readString(object, "schema"))
                || !uid.equals(readString(object, "owner_uid"))) {
            throw new JSONException("Owner mismatch");
        }
    }

    /** Receipt of a learning command; rejects any asset, payment or access side effect. */
    public static final class Result {
        public final String uid, key, operation, courseId, revision;
        public final boolean cancelled;

        Result(JSONObject json, Intent intent) throws JSONException {
            uid(json, intent.uid, "miretia-native-learning-command-v1");
            uid = intent.uid;
            key = readString(json, "request_id");
            operation = readString(json, "operation");
            // The reply must echo the intent's request id and operation and carry the exact
            // expected source digest.
            if (!key.equals(intent.key) || !operation.equals(intent.operation)
                    || !"b86c3f3dce3b1033094bfe711bd05d2e047d005ad6484aba1d13e2aa723bae9c"
                    .equals(readString(json, "source_sha256"))) {
                throw new JSONException("Learning receipt mismatch");
            }
            // Each of the three flags must be present and exactly Boolean false; a missing key
            // makes json.get throw, and true or the string false both fail.
            for (String false_ : Arrays.asList(
                    "asset_operations_performed", "payment_rules_changed", "access_created")) {
                if (!Boolean.FALSE.equals(json.get(false_))) {
                    throw new JSONException("Forbidden side effect");
                }
            }
            // Both flags must be real booleans here, because getBoolean alone would also accept
            // the strings true and false.
            if (!(json.get("cancelled") instanceof Boolean)
                    || !(json.get("write_performed") instanceof Boolean)) {
                throw new JSONException("Receipt state missing");
            }
            cancelled = json.getBoolean("cancelled");
            // Exactly one of the two must be true: a cancelled command wrote nothing and an
            // uncancelled one wrote, so equal values are rejected.
            if (json.getBoolean("write_performed") == cancelled) {
                throw new JSONException("Write result ambiguous");
            }
            courseId = Learning.id(readString(json, "course_id"), cancelled);
            // For a new course, with course_id 0, the returned id is accepted as is; otherwise the
            // reply must name the same course.
            if (!intent.fields.get("course_id").equals("0")
                    && !courseId.equals(intent.fields.get("course_id"))) {
                throw new JSONException("Changed course");
            }
            // revision may be absent and then becomes empty; only uncancelled save and status
            // replies must carry a 64-hex revision.
            revision = json.has("revision") ? readString(json, "revision") : "";
            if (!cancelled && !operation.equals("recent")
                    && !revision.matches("[a-f0-9]{64}")) {
                throw new JSONException("Changed revision missing");
            }
            // An uncancelled recent result must echo the media id and report completion_awarded as
            // false.
            if (!cancelled && operation.equals("recent")) {
                if (!readString(json, "media_id").equals(intent.fields.get("media_id"))
                        || !Boolean.FALSE.equals(json.get("completion_awarded"))) {
                    throw new JSONException("Invalid recent result");
                }
            }
        }
    }

    /** Read-only editor snapshot of a course. Payment values are shown but not mutable. */
    public static final class Editor {
        public final String revision, id, title, intro, category, sort, status, payAsset, payAmount;
        public final boolean free;

        Editor(JSONObject json, String uid, String course) throws JSONException {
            uid(json, uid, "miretia-native-learning-editor-v1");
            if (!Boolean.TRUE.equals(json.get("read_only"))
                    || !Boolean.FALSE.equals(json.get("asset_operations_performed"))
                    || !Boolean.FALSE.equals(json.get("payment_rules_mutable"))
                    || !"b86c3f3dce3b1033094bfe711bd05d2e047d005ad6484aba1d13e2aa723bae9c"
                    .equals(readString(json, "source_sha256"))) {
                throw new JSONException("Editor contract invalid");
            }
            revision = readString(json, "revision");
            // Course 0 opens a blank editor: the record must be absent or null and the revision
            // must be new, and the fields take fixed defaults.
            if (course.equals("0")) {
                if (!json.isNull("record") || !revision.equals("new")) {
                    throw new JSONException("New editor mismatch");
                }
                id = "0";
                title = "";
                intro = "";
                category = "\u7efc\u5408";
                sort = "0";
                status = "0";
                free = true;
                payAsset = "";
                payAmount = "0";
            } else {
                JSONObject record = json.getJSONObject("record");
                id = Learning.id(readString(record, "id"), false);
                // An existing course must come back with the requested id and a 64-hex revision.
                if (!id.equals(course) || !revision.matches("[a-f0-9]{64}")) {
                    throw new JSONException("Editor record mismatch");
                }
                title = readString(record, "title");
                // A null intro is shown as empty; every other record field must be a string, so a
                // numeric sort_order or status fails.
                intro = record.isNull("intro") ? "" : readString(record, "intro");
                category = readString(record, "category");
                sort = readString(record, "sort_order");
                status = readString(record, "status");
                String freeValue = readString(record, "is_free");
                // is_free must be the string 0 or 1, and free is true only for 1.
                if (!Arrays.asList("0", "1").contains(freeValue)) {
                    throw new JSONException("Original free flag missing");
                }
                free = freeValue.equals("1");
                payAsset = readString(record, "pay_asset");
                payAmount = Learning.amount(readString(record, "pay_amount"));
            }
        }
    }
}
