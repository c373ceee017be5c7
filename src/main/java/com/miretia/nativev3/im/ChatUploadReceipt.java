/*
 * Parses and checks a chat media upload receipt from a JSON object against the owner, request key,
 * message type, SHA-256 and byte size the caller already holds, and throws JSONException on the
 * first mismatch. The constructor first rejects unknown keys and the wrong namespace, then reads
 * typed fields through the private helpers, then checks flags, the media URL, extension-to-MIME
 * agreement and per-type limits. Query wraps a lookup response and builds a receipt only when that
 * response reports a complete, found upload; otherwise it admits just two receipt-less states.
 */
package com.miretia.nativev3.im;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Strictly validated chat media upload receipt; not an IM send or ACK. */
public final class ChatUploadReceipt {
    public final String owner;
    public final String key;
    public final String id;
    public final String sha;
    public final String type;
    public final String mime;
    public final String url;
    public final String basis;
    public final long size;
    public final long durationMillis;
    public final long createdAt;
    /**
     * Null only when the JSON value is JSON null, which the voice checks require and the image and
     * video checks forbid.
     */
    public final Integer width;
    public final Integer height;
    /**
     * False when the key is absent; a present non-Boolean value is rejected before this is set.
     */
    public final boolean replayed;

    public ChatUploadReceipt(JSONObject payload, String owner, String key, String type,
                              String sha, long size) throws JSONException {
        // Reject any field outside the reviewed receipt schema.
        Set<String> allowed = new HashSet<>(Arrays.asList(
                "category", "namespace", "receipt_id", "owner_uid", "client_request_id",
                "raw_sha256", "byte_size", "msg_type", "mime", "duration_ms", "width",
                "height", "validation_basis", "url", "created_at", "upload_complete",
                "im_send_or_ack_performed", "public_url_is_private_acl",
                "original_bytes_preserved", "replayed"));
        // Any single extra key fails the whole receipt, so a new server field needs to be added to
        // the allowed set first.
        Iterator<String> fields = payload.keys();
        while (fields.hasNext()) if (!allowed.contains(fields.next())) {
            throw new JSONException("Unreviewed chat receipt field");
        }
        if (!"chat_v3".equals(string(payload, "category"))
                || !"chat_v3_upload".equals(string(payload, "namespace"))) {
            throw new JSONException("Wrong upload namespace");
        }
        // A missing key makes org.json's get throw, and a value of the wrong JSON type fails in
        // the helpers, so every read field is present and typed afterwards.
        this.owner = string(payload, "owner_uid");
        this.key = string(payload, "client_request_id");
        this.id = string(payload, "receipt_id");
        this.sha = string(payload, "raw_sha256");
        this.type = string(payload, "msg_type");
        this.mime = string(payload, "mime");
        this.url = string(payload, "url");
        basis = string(payload, "validation_basis");
        this.size = integer(payload, "byte_size");
        durationMillis = integer(payload, "duration_ms");
        createdAt = integer(payload, "created_at");
        width = dimension(payload, "width");
        height = dimension(payload, "height");
        // The receipt must match exactly what the caller originally uploaded.
        if (!owner.equals(this.owner) || !this.owner.matches("[1-9][0-9]{0,9}") ||
                Long.parseLong(this.owner) > Integer.MAX_VALUE ||
                !key.equals(this.key) || !this.key.matches("[A-Za-z0-9:_-]{16,80}") ||
                !type.equals(this.type) || !Arrays.asList("image", "voice", "video").contains(this.type) ||
                !this.id.matches("[a-f0-9]{64}") || !this.sha.matches("[a-f0-9]{64}") || !this.sha.equals(sha) ||
                this.size != size || this.size < 1 || this.size > 52428800 || createdAt < 0) {
            throw new JSONException("Receipt differs from original owner intent");
        }
        flag(payload, "upload_complete", true);
        flag(payload, "im_send_or_ack_performed", false);
        flag(payload, "public_url_is_private_acl", false);
        flag(payload, "original_bytes_preserved", true);
        if (payload.has("replayed") && !(payload.get("replayed") instanceof Boolean)) {
            throw new JSONException("Replay flag malformed");
        }
        replayed = payload.optBoolean("replayed", false);
        String ext = "";
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and the catch below turns
            // that and every failed check into one JSONException.
            URI uri = URI.create(this.url);
            // The raw path pattern admits no percent escapes, so the decoded path used for the
            // extension is identical to the checked raw path.
            if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost()) ||
                    uri.getUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null ||
                    uri.getRawFragment() != null || !uri.getRawPath().matches(
                            "/uploads/community/cv3_[a-f0-9]{64}\\.(jpg|png|webp|m4a|aac|mp3|wav|ogg|mp4|mov|webm)")) {
                throw new IllegalArgumentException();
            }
            // For a path ending "cv3_<64 hex>.webp" this yields "webp".
            ext = uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1);
        } catch (Exception e) {
            throw new JSONException("Receipt media URL outside exact compatible origin");
        }
        Map<String, String> expectedExtensions = new HashMap<>();
        expectedExtensions.put("jpg", "image:image/jpeg");
        expectedExtensions.put("png", "image:image/png");
        expectedExtensions.put("webp", "image:image/webp");
        expectedExtensions.put("m4a", "voice:audio/mp4");
        expectedExtensions.put("aac", "voice:audio/aac");
        expectedExtensions.put("mp3", "voice:audio/mpeg");
        expectedExtensions.put("wav", "voice:audio/wav");
        expectedExtensions.put("ogg", "voice:audio/ogg");
        expectedExtensions.put("mp4", "video:video/mp4");
        expectedExtensions.put("mov", "video:video/quicktime");
        expectedExtensions.put("webm", "video:video/webm");
        // An extension missing from the map gives null, and the equals below then fails. With
        // "webp", type must be "image" and mime must be "image/webp".
        String expectedDescriptor = expectedExtensions.get(ext);
        if (!(this.type + ":" + this.mime).equals(expectedDescriptor)) {
            throw new JSONException("Receipt MIME/type/path mismatch");
        }
        if (this.type.equals("voice")) {
            if (width != null || height != null || durationMillis < 1 || durationMillis > 600000 ||
                    !basis.equals("real_ffprobe_container_stream_duration")) {
                throw new JSONException("Voice descriptor invalid");
            }
        } else {
            // A side can be at most 8192, so the product is computed as long. For example, 4096 by
            // 4096 gives 16777216 and passes.
            if (width == null || height == null || (long) width * height > 16777216) {
                throw new JSONException("Image/video dimensions invalid");
            }
            if (this.type.equals("image")) {
                // Images carry no duration and have a smaller size ceiling than the general limit
                // checked above.
                if (durationMillis != 0 || this.size > 8388608 || !basis.equals("real_pillow_decode")) {
                    throw new JSONException("Image descriptor invalid");
                }
            } else if (durationMillis < 1 || durationMillis > 1800000 ||
                    Math.max(width, height) > 4096 || (long) width * height > 8388608 ||
                    !basis.equals("real_ffprobe_container_stream_duration")) {
                throw new JSONException("Video descriptor invalid");
            }
        }
    }

    /**
     * Returns fixed text so that logging a receipt never prints its owner, key or URL.
     */
    @Override
    public String toString() { return "ChatUploadReceipt[redacted; not IM ACK]"; }

    private static String string(JSONObject object, String key) throws JSONException {
        // Accepts only an actual JSON string. A number or JSON null fails instead of being
        // converted.
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Chat receipt string missing");
        return (String) value;
    }

    private static long integer(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        // Only values that org.json stored as Integer or Long pass, so 5.0 or "5" is rejected
        // rather than rounded or parsed.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("Chat receipt integer invalid");
        }
        return ((Number) value).longValue();
    }

    private static Integer dimension(JSONObject object, String key) throws JSONException {
        // JSON null means the dimension is absent. Otherwise the value must be an integer from 1
        // to 8192.
        if (object.get(key) == JSONObject.NULL) return null;
        long value = integer(object, key);
        if (value < 1 || value > 8192) throw new JSONException("Chat media dimensions invalid");
        return (int) value;
    }

    private static void flag(JSONObject object, String key, boolean expected) throws JSONException {
        // Compares with a Boolean object, so the string "true" or a missing key fails instead of
        // being coerced.
        if (!Boolean.valueOf(expected).equals(object.get(key))) {
            throw new JSONException("Chat upload flags invalid");
        }
    }

    /**
     * Checks a receipt lookup response for the same upload. A non-null receipt means the lookup
     * found a complete upload that passed every receipt check.
     */
    public static final class Query {
        public final boolean found;
        public final String state;
        public final ChatUploadReceipt receipt;
        public Query(JSONObject json, String owner, String key, String type,
                     String sha, long size) throws JSONException {
            Set<String> allowed = new HashSet<>(Arrays.asList(
                    "found", "state", "receipt", "absence_proves_unsubmitted",
                    "im_send_or_ack_performed", "retry_policy"));
            Iterator<String> fields = json.keys();
            while (fields.hasNext()) if (!allowed.contains(fields.next())) {
                throw new JSONException("Unreviewed upload query field");
            }
            flag(json, "absence_proves_unsubmitted", false);
            flag(json, "im_send_or_ack_performed", false);
            // Checked before getBoolean, which would otherwise also accept strings such as "true".
            if (!(json.get("found") instanceof Boolean)) throw new JSONException("Receipt found flag malformed");
            found = json.getBoolean("found");
            state = ChatUploadReceipt.string(json, "state");
            if (!state.equals("complete") || !found) {
                receipt = null;
                // && binds tighter than ||, so the only accepted pairs are found=false with
                // "unknown" and found=true with "pending", and in both "receipt" must be JSON
                // null. For example, found=false with "complete" fails.
                if (json.get("receipt") != JSONObject.NULL || (found || !state.equals("unknown")) &&
                        (!found || !state.equals("pending"))) {
                    throw new JSONException("Receipt query state mismatch");
                }
                // The retry_policy key is read only in the pending state, where it must hold this
                // exact value.
                if (state.equals("pending") && !"query_same_key_only_manual_reconciliation_if_unpublished"
                        .equals(ChatUploadReceipt.string(json, "retry_policy"))) {
                    throw new JSONException("Pending policy changed");
                }
            } else {
                // The caller's expected values pass through unchanged, so the nested receipt gets
                // the same matching as a direct upload response.
                receipt = new ChatUploadReceipt(json.getJSONObject("receipt"), owner, key, type, sha, size);
            }
        }
    }
}
