/*
 * Validates a server JSON page of message states for one private or group conversation against
 * what the caller asked for, then grades how well a delivered message matches one validated state.
 * The Page constructor checks its arguments, then the body's exact key set, fixed flag values,
 * conversation ids, deletion watermark, retention and counts. It then builds one Item per
 * requested id in request order, and each Item that is not not_visible builds a Record. Any
 * mismatch throws JSONException. bodyProof takes an Item from a Page together with a message
 * object and compares fields and SHA-256 hex digests, returning a grade rather than throwing on
 * mismatch.
 */
package com.miretia.nativev3.domain;

import com.miretia.nativev3.im.MessageId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strictly validates message-state projections for the caller's own conversation. */
public final class OwnMessageStates {
    private OwnMessageStates() {}

    /**
     * The object's key set must equal the given names exactly, so a missing key or any extra key
     * throws. For example, keys({"a":1,"b":2}, "a") throws because "b" is extra.
     */
    private static void keys(JSONObject object, String... names) throws JSONException {
        Set<String> actual = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) actual.add(keys.next());
        if (!actual.equals(new HashSet<>(Arrays.asList(names)))) {
            throw new JSONException("State private projection invalid");
        }
    }

    /**
     * object.get throws JSONException when the key is absent. JSON null is returned as null only
     * when nullable is set. Numbers and booleans are never coerced to text.
     */
    private static String text(JSONObject object, String key, boolean nullable) throws JSONException {
        Object value = object.get(key);
        if (nullable && value == JSONObject.NULL) return null;
        if (!(value instanceof String)) throw new JSONException("State text invalid");
        return (String) value;
    }

    /**
     * Only String values pass, so a JSON number such as 5 is rejected even though it is numeric.
     * Parsing goes to MessageId.optional or MessageId.positive, and their IllegalArgumentException
     * is rethrown as JSONException so callers handle a single exception type.
     */
    private static String id(Object value, boolean optional) throws JSONException {
        if (!(value instanceof String)) throw new JSONException("State ID not exact");
        try { return optional ? MessageId.optional(value) : MessageId.positive(value); }
        catch (IllegalArgumentException error) { throw new JSONException("State ID invalid"); }
    }

    /**
     * Accepts exactly 64 lowercase hex characters, the same form that sha produces, so an
     * uppercase digest is rejected. Null is returned only when nullable allows JSON null.
     */
    private static String hash(JSONObject object, String key, boolean nullable) throws JSONException {
        String value = text(object, key, nullable);
        if (value != null && !value.matches("[a-f0-9]{64}")) {
            throw new JSONException("State hash invalid");
        }
        return value;
    }

    /**
     * The stored value must be a Boolean equal to expected, because Boolean.equals rejects other
     * types. The string "true" or the number 1 therefore fails.
     */
    private static void flag(JSONObject object, String key, boolean expected) throws JSONException {
        if (!Boolean.valueOf(expected).equals(object.get(key))) {
            throw new JSONException("State read semantics invalid");
        }
    }

    /**
     * VISIBLE_EXACT is returned only when every compared field and both body hashes agree. Any
     * weaker match is reported as VISIBLE_UNVERIFIED.
     */
    public enum BodyProof { VISIBLE_EXACT, VISIBLE_UNVERIFIED, RECALLED, NOT_VISIBLE }

    /** Compares a delivered message against the verified state record and its body hashes. */
    public static BodyProof bodyProof(Item item, JSONObject message) throws Exception {
        // Visibility is checked before the message is read. A not_visible item has a null record,
        // so it must never reach the field comparison below.
        if (item.visibility.equals("recalled")) return BodyProof.RECALLED;
        if (item.visibility.equals("not_visible")) return BodyProof.NOT_VISIBLE;
        Record record = item.record;
        // optString yields "" for an absent field, so a missing field makes the comparison false
        // rather than throwing. message.get("id") below does throw when id is missing.
        String type = message.optString("msg_type");
        // The record type is lowercased first, so "TEXT" matches "text". duration is compared as a
        // decimal string, so a record duration of 0 requires the message's duration to read as
        // "0".
        if (item.id.equals(id(message.get("id"), false))
                && record.sender.equals(message.optString("sender_id"))
                && record.receiver.equals(message.optString("receiver_id"))
                && record.type.toLowerCase(Locale.ROOT).equals(type)
                && record.status.equals(message.optString("status"))
                && String.valueOf(record.duration).equals(message.optString("duration"))
                && record.size.equals(message.optString("size"))
                && record.createdAt.equals(message.optString("created_at"))) {
            // The media check uses the message's own msg_type, which has already been shown to
            // equal the lowercased record type.
            if (Arrays.asList("image", "voice", "audio", "video").contains(type)) {
                // media bodies are never treated as exactly verified
                return BodyProof.VISIBLE_UNVERIFIED;
            }
            // contentSha is non-null here, because Item ties a visible state to a non-recalled
            // status and Record requires a content hash for non-recalled records. A JSON null
            // thumb is exact only when the record has no thumb hash. A string thumb is exact only
            // when its digest equals thumbSha, and Objects.equals fails when thumbSha is null. Any
            // other thumb type is unverified. get throws if content or thumb is absent.
            return !(message.get("content") instanceof String) || !record.contentSha.equals(
                    sha(message.getString("content")))
                    ? BodyProof.VISIBLE_UNVERIFIED
                    : (message.get("thumb") == JSONObject.NULL
                    ? record.thumbSha == null
                    ? BodyProof.VISIBLE_EXACT
                    : BodyProof.VISIBLE_UNVERIFIED
                    : message.get("thumb") instanceof String
                    && Objects.equals(record.thumbSha, sha((String) message.get("thumb")))
                    ? BodyProof.VISIBLE_EXACT
                    : BodyProof.VISIBLE_UNVERIFIED);
        }
        // Any field mismatch downgrades the result instead of throwing.
        return BodyProof.VISIBLE_UNVERIFIED;
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 bytes, two characters per byte, giving the 64
     * characters that hash accepts. The mask b & 0xff makes byte -1 print as "ff" rather than a
     * sign-extended value.
     */
    private static String sha(String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } finally {
            // The input copy is zeroed whether or not the digest succeeds.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Holds one fully validated state page. deletedThrough is "0" when no session delete is
     * present. items follows the order of requestedIds.
     */
    public static final class Page {
        public final String revision;
        public final String deletedThrough;
        public final int retentionDays;
        public final String retentionAt;
        public final List<Item> items;

        public Page(JSONObject body, String currentUid, String convType, String targetId,
                    List<String> requestedIds) throws JSONException {
            OwnGroups.id(currentUid);
            OwnGroups.id(targetId);
            // Rejects an unknown conversation type (including null), a private conversation with
            // oneself, an empty id list, more than 30 ids, and duplicate ids.
            if (!Arrays.asList("private", "group").contains(convType)
                    || convType.equals("private") && currentUid.equals(targetId)
                    || requestedIds.isEmpty() || requestedIds.size() > 30
                    || new HashSet<>(requestedIds).size() != requestedIds.size()) {
                throw new JSONException("State scope invalid");
            }
            // Each requested id must pass the positive ID check. The returned value is not kept.
            for (String id : requestedIds) id(id, false);
            keys(body, "read_only", "scope", "scope_revision", "session_delete", "states",
                    "requested_count", "retention_days", "retention_at", "absence_proves_recalled",
                    "absence_proves_unsent", "hash_semantics",
                    "cached_body_display_requires_verified_state",
                    "read_mark_changed", "message_or_membership_written",
                    "body_attachment_profile_or_stable_key_projected");
            // Each declared semantic flag must carry exactly this Boolean value, or the whole page
            // is rejected.
            flag(body, "read_only", true);
            flag(body, "absence_proves_recalled", false);
            flag(body, "absence_proves_unsent", false);
            flag(body, "cached_body_display_requires_verified_state", true);
            flag(body, "read_mark_changed", false);
            flag(body, "message_or_membership_written", false);
            flag(body, "body_attachment_profile_or_stable_key_projected", false);
            // The hash semantics marker must be this exact string.
            if (!"original_stored_utf8_bytes_before_media_url_normalization"
                    .equals(body.get("hash_semantics"))) {
                throw new JSONException("State hash semantics invalid");
            }
            JSONObject scope = body.getJSONObject("scope");
            keys(scope, "conv_type", "target_id", "conversation_id", "conv_id");
            // For groups both ids are "g_" plus the target. For a private chat, conv_id is "p_"
            // plus the target, and conversation_id joins the two uids with the one that
            // MessageId.ORDER ranks lower first. For example, with current "7" and target "3", if
            // ORDER ranks "3" lower, the values are "p_3" and "p_3_7".
            String convId = (convType.equals("group") ? "g_" : "p_") + targetId;
            String conversationId = convType.equals("group") ? convId
                    : "p_" + (MessageId.ORDER.compare(currentUid, targetId) < 0
                    ? currentUid + "_" + targetId : targetId + "_" + currentUid);
            if (!convType.equals(scope.get("conv_type"))
                    || !targetId.equals(scope.get("target_id"))
                    || !convId.equals(scope.get("conv_id"))
                    || !conversationId.equals(scope.get("conversation_id"))) {
                throw new JSONException("State conversation invalid");
            }
            // The scope revision must be a non-null 64-character hex digest.
            revision = hash(body, "scope_revision", false);
            // A null session_delete leaves the watermark at "0". Otherwise deleted_message_id must
            // pass the optional ID check. deleted_at must be text or null, but its value is
            // discarded.
            if (body.get("session_delete") == JSONObject.NULL) {
                deletedThrough = "0";
            } else {
                JSONObject delete = body.getJSONObject("session_delete");
                keys(delete, "deleted_message_id", "deleted_at");
                deletedThrough = id(delete.get("deleted_message_id"), true);
                text(delete, "deleted_at", true);
            }
            Object retention = body.get("retention_days");
            // The expected retention is fixed by type: 15 for groups and 0 for private chats. It
            // must arrive as a JSON Integer, so a Long or the string "15" fails.
            retentionDays = convType.equals("group") ? 15 : 0;
            if (!(retention instanceof Integer) || (Integer) retention != retentionDays) {
                throw new JSONException("State retention invalid");
            }
            // retention_at may be null only for private chats, where it must actually be null.
            // Groups require a string.
            retentionAt = text(body, "retention_at", convType.equals("private"));
            if (convType.equals("private") && retentionAt != null) {
                throw new JSONException("State private retention invented");
            }
            Object count = body.get("requested_count");
            JSONArray states = body.getJSONArray("states");
            // Both requested_count and the states array length must equal the number of requested
            // ids.
            if (!(count instanceof Integer) || (Integer) count != requestedIds.size()
                    || states.length() != requestedIds.size()) {
                throw new JSONException("State request count invalid");
            }
            List<Item> values = new ArrayList<>();
            for (int index = 0; index < states.length(); index++) {
                // States are matched to requested ids by position, and Item throws when the ids
                // differ, so the server must return them in request order.
                Item item = new Item(states.getJSONObject(index), requestedIds.get(index),
                        currentUid, convType, targetId);
                // Any state carrying a record must rank strictly above the deletion watermark
                // under MessageId.ORDER. not_visible items have no record and are exempt.
                if (item.record != null && MessageId.ORDER.compare(
                        item.id, deletedThrough) <= 0) {
                    throw new JSONException("State below deletion watermark");
                }
                values.add(item);
            }
            items = Collections.unmodifiableList(values);
        }
    }

    /**
     * One state entry. record is null exactly when visibility is not_visible.
     */
    public static final class Item {
        public final String id;
        public final String visibility;
        public final Record record;

        private Item(JSONObject object, String requestedId, String currentUid,
                     String convType, String targetId) throws JSONException {
            keys(object, "id", "visibility", "record");
            id = id(object.get("id"), false);
            // The id at this position must equal the requested id at the same index.
            if (!requestedId.equals(id)) throw new JSONException("State request order mismatch");
            visibility = text(object, "visibility", false);
            // A not_visible state must carry an explicit JSON null record.
            if (visibility.equals("not_visible")) {
                if (object.get("record") != JSONObject.NULL) {
                    throw new JSONException("Invisible record projected");
                }
                record = null;
                return;
            }
            // Only visible, recalled and not_visible are accepted.
            if (!visibility.equals("visible") && !visibility.equals("recalled")) {
                throw new JSONException("State visibility invalid");
            }
            record = new Record(object.getJSONObject("record"), currentUid, convType, targetId);
            // The record must carry the same id. Visibility recalled must coincide with status_raw
            // "recalled", in both directions.
            if (!id.equals(record.id)
                    || visibility.equals("recalled") != record.status.equals("recalled")) {
                throw new JSONException("State record mismatch");
            }
        }
    }

    /**
     * One message record, checked against the conversation's participants and holding the digests
     * that bodyProof compares.
     */
    public static final class Record {
        public final String id;
        public final String sender;
        public final String receiver;
        public final String status;
        public final String type;
        public final int duration;
        public final String size;
        public final String createdAt;
        public final String contentSha;
        public final String thumbSha;

        private Record(JSONObject object, String currentUid, String convType,
                       String targetId) throws JSONException {
            keys(object, "id", "sender_id", "receiver_id", "status_raw", "msg_type",
                    "duration", "size", "created_at", "content_sha256", "thumb_sha256");
            id = id(object.get("id"), false);
            sender = id(object.get("sender_id"), false);
            // The receiver uses the optional ID check, while the sender must pass the positive
            // check.
            receiver = id(object.get("receiver_id"), true);
            // In a private chat the pair must be current-to-target or target-to-current. Group
            // records skip this check.
            if (convType.equals("private")
                    && (!sender.equals(currentUid) || !receiver.equals(targetId))
                    && (!sender.equals(targetId) || !receiver.equals(currentUid))) {
                throw new JSONException("State private pair invalid");
            }
            status = text(object, "status_raw", false);
            type = text(object, "msg_type", false);
            // size goes through the optional ID check, so it must arrive as a string, not a
            // number.
            size = id(object.get("size"), true);
            createdAt = text(object, "created_at", false);
            Object value = object.get("duration");
            // duration must be an Integer or Long within int range, and negative values are
            // allowed. For example, Long 3000000000 is rejected, as are strings and decimals.
            if (!(value instanceof Integer) && !(value instanceof Long)
                    || ((Number) value).longValue() < Integer.MIN_VALUE
                    || ((Number) value).longValue() > Integer.MAX_VALUE) {
                throw new JSONException("State signed duration invalid");
            }
            duration = ((Number) value).intValue();
            // The content hash may be null only for recalled records. The thumb hash is always
            // nullable.
            contentSha = hash(object, "content_sha256", status.equals("recalled"));
            thumbSha = hash(object, "thumb_sha256", true);
            // A recalled record must have both hashes null.
            if (status.equals("recalled") && (contentSha != null || thumbSha != null)) {
                throw new JSONException("Recalled body hash must be absent");
            }
        }
    }
}
