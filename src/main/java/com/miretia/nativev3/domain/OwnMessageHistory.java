/*
 * Parses one page of the own-history endpoint into immutable Message rows and turns them into
 * cache rows. Any deviation from the expected shape throws JSONException, so callers get either a
 * fully checked page or nothing. Page checks the request scope and cursors, then the body's flags,
 * scope object, generation, delete boundary, retention, rows and paging cursors, in that order.
 * Each row goes through the Message constructor, which checks exact key sets, the conversation and
 * pair binding and any media proof. cachedMedia runs that same constructor on a single descriptor
 * and accepts only media types.
 */
package com.miretia.nativev3.domain;

import com.miretia.nativev3.im.MessageId;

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

/**
 * Exact parser and private-cache projector for the own-state history endpoint.
 */
public final class OwnMessageHistory {
    private OwnMessageHistory() { }

    /**
     * One validated history row; every field is final and set only by the private constructor, so
     * a Message exists only after all of its checks have passed.
     */
    public static final class Message {
        public final String id;
        public final String convId;
        public final String sender;
        public final String receiver;
        public final String type;
        public final String content;
        public final String thumb;
        public final String duration;
        public final String size;
        public final String status;
        public final String createdAt;
        public final boolean mine;
        /**
         * The message type as reported in the media proof, or a copy of type when the row carries
         * no proof.
         */
        public final String rawType;
        /**
         * The proof's 64-hex content hash, or ImageMessageSource.sha(content) when the row carries
         * no proof.
         */
        public final String rawContentSha;
        /**
         * True when public_author was a JSON object rather than JSON null; authorName and
         * authorAvatar stay null when it is false.
         */
        public final boolean authorFound;
        public final String authorName;
        public final String authorAvatar;

        /** Row shape for the private message cache; media rows also carry their projection. */
        public JSONObject cacheRow(String mediaScope) throws JSONException {
            final JSONObject row = new JSONObject()
                    .put("id", id).put("conv_id", convId)
                    .put("sender_id", sender).put("receiver_id", receiver)
                    .put("msg_type", type).put("content", content)
                    .put("status", status).put("created_at", createdAt)
                    .put("thumb", thumb == null ? JSONObject.NULL : thumb)
                    .put("duration", duration).put("size", size)
                    // Fall back to a UID label when the author has no display name.
                    .put("display_name", authorName == null || authorName.isEmpty()
                            ? "UID " + sender : authorName);
            // Only these four types need a media scope; text and other rows are returned without a
            // projection.
            final boolean originalMedia =
                    Arrays.asList("image", "voice", "audio", "video").contains(type);
            if (originalMedia) {
                // The scope must be exactly 64 lowercase hex characters, the same form Page
                // requires of scope_revision, so an empty string or uppercase hex is refused.
                if (mediaScope == null || !mediaScope.matches("[a-f0-9]{64}")) {
                    throw new JSONException("Media cache scope required");
                }
                row.put("_media_projection", cacheProjection())
                        .put("_media_revision", mediaScope);
            }
            return row;
        }
        /** Strict projection of the validated history fields. */
        public JSONObject cacheProjection() throws JSONException {
            // Emits the same key set that the Message constructor checks for, with duration turned
            // back into a JSON integer and thumb and author fields written as JSON null when
            // absent.
            JSONObject projection = new JSONObject()
                    .put("id", id).put("conv_id", convId)
                    .put("sender_id", sender).put("receiver_id", receiver)
                    .put("msg_type", type).put("content", content)
                    .put("thumb", thumb == null ? JSONObject.NULL : thumb)
                    .put("duration", Integer.parseInt(duration)).put("size", size)
                    .put("status_raw", status).put("created_at", createdAt)
                    .put("is_mine", mine)
                    .put("public_author", authorFound
                            ? new JSONObject()
                            .put("user_id", sender)
                            .put("display_name", authorName == null
                                    ? JSONObject.NULL : authorName)
                            .put("avatar", authorAvatar == null
                                    ? JSONObject.NULL : authorAvatar)
                            : JSONObject.NULL);
            // Picks the proof key from the type: voice and audio share voice_proof, and any
            // non-media type adds no proof object.
            final String proof = type.equals("image") ? "image"
                    : (type.equals("video") ? "video"
                    : ((type.equals("voice") || type.equals("audio"))
                    ? "voice" : null));
            if (proof != null) {
                projection.put(proof + "_proof", new JSONObject()
                        .put("schema", "original-" + proof + "-v1")
                        .put("raw_msg_type", rawType)
                        .put("content_sha256", rawContentSha)
                        .put("resolved_url_sha256",
                                ImageMessageSource.sha(content)));
            }
            return projection;
        }

        /**
         * preparedConversation is the conversation ID the caller built for this request; a row
         * from any other conversation is rejected before any other field is read.
         */
        private Message(JSONObject row, String self, String scope, String peer,
                        String preparedConversation) throws JSONException {
            // Proof keys are tested in the order image, video, voice, and each branch's exact key
            // set omits the other proofs, so a row with two proof objects fails keys().
            if (row.has("image_proof")) {
                keys(row, "id", "conv_id", "sender_id", "receiver_id",
                        "msg_type", "content", "thumb", "duration", "size",
                        "status_raw", "created_at", "is_mine", "public_author",
                        "image_proof");
            } else if (row.has("video_proof")) {
                keys(row, "id", "conv_id", "sender_id", "receiver_id",
                        "msg_type", "content", "thumb", "duration", "size",
                        "status_raw", "created_at", "is_mine", "public_author",
                        "video_proof");
            } else if (row.has("voice_proof")) {
                keys(row, "id", "conv_id", "sender_id", "receiver_id",
                        "msg_type", "content", "thumb", "duration", "size",
                        "status_raw", "created_at", "is_mine", "public_author",
                        "voice_proof");
            } else {
                keys(row, "id", "conv_id", "sender_id", "receiver_id",
                        "msg_type", "content", "thumb", "duration", "size",
                        "status_raw", "created_at", "is_mine", "public_author");
            }
            // IDs must be JSON strings, so a numeric id such as 42 fails even if MessageId would
            // accept its digits.
            id = identifier(row.get("id"), false);
            convId = text(row, "conv_id", false);
            if (!preparedConversation.equals(convId)) {
                throw new JSONException("History conversation mismatch");
            }
            sender = identifier(row.get("sender_id"), false);
            // Nullable only chooses MessageId.optional; identifier still rejects JSON null because
            // its String check comes first.
            receiver = identifier(row.get("receiver_id"), true);
            // In private scope the row must go between self and peer in either direction; group
            // rows skip this check because the receiver is not a single peer.
            if (scope.equals("private")
                    && !((sender.equals(self) && receiver.equals(peer))
                    || (sender.equals(peer) && receiver.equals(self)))) {
                throw new JSONException("Private history pair mismatch");
            }
            type = text(row, "msg_type", false);
            content = text(row, "content", false);
            thumb = text(row, "thumb", true);
            size = identifier(row.get("size"), true);
            status = text(row, "status_raw", false);
            if (status.equals("recalled")) {
                // Recalled bodies must never enter a cache.
                throw new JSONException(
                        "Recalled original body must not be projected");
            }
            createdAt = text(row, "created_at", false);
            // The server's is_mine must match what the sender implies, and mine is then taken from
            // the sender, not from the server flag.
            flag(row, "is_mine", sender.equals(self));
            mine = sender.equals(self);
            if (row.has("image_proof")) {
                final JSONObject proof = row.getJSONObject("image_proof");
                keys(proof, "schema", "raw_msg_type", "content_sha256",
                        "resolved_url_sha256");
                if (!"original-image-v1".equals(proof.get("schema"))
                        || !type.equals("image")) {
                    throw new JSONException("Original image proof semantics mismatch");
                }
                rawType = text(proof, "raw_msg_type", false);
                rawContentSha = text(proof, "content_sha256", false);
                final String resolved = text(proof, "resolved_url_sha256", false);
                // The raw type may differ from type only in case and may be at most 32 characters;
                // for example a raw type of IMAGE passes for type image, but a raw type of photo
                // does not.
                if (rawType.length() > 32 || !rawType.toLowerCase(Locale.ROOT).equals(type)
                        || !rawContentSha.matches("[a-f0-9]{64}")
                        || !resolved.equals(ImageMessageSource.sha(content))) {
                    throw new JSONException("Original image projection mismatch");
                }
            } else if (row.has("video_proof")) {
                final JSONObject proof = row.getJSONObject("video_proof");
                keys(proof, "schema", "raw_msg_type", "content_sha256",
                        "resolved_url_sha256");
                if (!"original-video-v1".equals(proof.get("schema"))
                        || !type.equals("video")) {
                    throw new JSONException("Original video proof semantics mismatch");
                }
                rawType = text(proof, "raw_msg_type", false);
                rawContentSha = text(proof, "content_sha256", false);
                final String resolved = text(proof, "resolved_url_sha256", false);
                if (rawType.length() > 32 || !rawType.toLowerCase(Locale.ROOT).equals(type)
                        || !rawContentSha.matches("[a-f0-9]{64}")
                        || !resolved.equals(ImageMessageSource.sha(content))) {
                    throw new JSONException("Original video projection mismatch");
                }
            } else if (row.has("voice_proof")) {
                final JSONObject proof = row.getJSONObject("voice_proof");
                keys(proof, "schema", "raw_msg_type", "content_sha256",
                        "resolved_url_sha256");
                // A voice proof covers both voice and audio rows, and rawType must still
                // lower-case to the row's own type.
                if (!"original-voice-v1".equals(proof.get("schema"))
                        || (!type.equals("voice") && !type.equals("audio"))) {
                    throw new JSONException("Original voice proof semantics mismatch");
                }
                rawType = text(proof, "raw_msg_type", false);
                rawContentSha = text(proof, "content_sha256", false);
                final String resolved = text(proof, "resolved_url_sha256", false);
                // The resolved hash is checked against ImageMessageSource.sha for video and voice
                // too, so all three proof branches use the same hash function.
                if (rawType.length() > 32 || !rawType.toLowerCase(Locale.ROOT).equals(type)
                        || !rawContentSha.matches("[a-f0-9]{64}")
                        || !resolved.equals(ImageMessageSource.sha(content))) {
                    throw new JSONException("Original voice projection mismatch");
                }
            } else {
                rawType = type;
                rawContentSha = ImageMessageSource.sha(content);
            }
            // Only Integer or Long values in the int range pass, so a fractional or string
            // duration fails; the value is kept as its decimal string, for example 15 becomes
            // "15".
            final Object parsedDuration = row.get("duration");
            if (!(parsedDuration instanceof Integer
                    || parsedDuration instanceof Long)
                    || ((Number) parsedDuration).longValue() < Integer.MIN_VALUE
                    || ((Number) parsedDuration).longValue() > Integer.MAX_VALUE) {
                throw new JSONException("Original signed duration invalid");
            }
            duration = String.valueOf(((Number) parsedDuration).intValue());
            authorFound = row.get("public_author") != JSONObject.NULL;
            if (authorFound) {
                final JSONObject author = row.getJSONObject("public_author");
                keys(author, "user_id", "display_name", "avatar");
                // The author block must describe the sender; a valid user_id for anyone else is
                // rejected.
                if (!sender.equals(identifier(author.get("user_id"), false))) {
                    throw new JSONException("Public author mismatch");
                }
                authorName = text(author, "display_name", true);
                authorAvatar = text(author, "avatar", true);
            } else {
                authorName = null;
                authorAvatar = null;
            }
        }
    }

    /**
     * One checked history page: ordered messages plus the cursors, generation, delete boundary and
     * retention that the server reported for it.
     */
    public static final class Page {
        public final List<Message> messages;
        public final boolean hasMore;
        /**
         * oldest and newest mirror the first and last row IDs; before and since are the follow-up
         * cursors, and at most one of them is non-null.
         */
        public final String oldest, newest, before, since;
        public final String revision;
        public final String deletedAt;
        public final String deletedThrough;
        public final int retentionDays;
        public final String retentionAt;

        public Page(JSONObject body, String self, String scope, String peer,
                    String requestBefore, String requestSince) throws JSONException {
            OwnGroups.id(self);
            OwnGroups.id(peer);
            // Scope must be private or group, and a private scope cannot name self as its own
            // peer.
            if (!scope.equals("private") && !scope.equals("group")
                    || scope.equals("private") && self.equals(peer)) {
                throw new JSONException("History scope invalid");
            }
            // A request can page backwards with requestBefore or forwards with requestSince, but
            // not both; each cursor must be a positive ID.
            if (requestBefore != null && requestSince != null) {
                throw new JSONException("History cursors conflict");
            }
            if (requestBefore != null) identifier(requestBefore, false);
            if (requestSince != null) identifier(requestSince, false);
            // Each flag must be present with exactly this Boolean value; a missing key or a string
            // "true" fails.
            flag(body, "read_only", true);
            flag(body, "recalled_excluded", true);
            flag(body, "client_tombstones_take_precedence", true);
            flag(body, "read_mark_changed", false);
            flag(body, "message_or_membership_written", false);
            if (!"chronological".equals(body.get("order"))) {
                throw new JSONException("History order invalid");
            }
            final JSONObject server = body.getJSONObject("scope");
            keys(server, "conv_type", "target_id", "conversation_id", "conv_id");
            // legacy is the prefix plus the peer; canonical for private joins both IDs in
            // MessageId.ORDER order, for example p_7_12 with legacy p_12 for self 7 and peer 12
            // when ORDER places 7 first.
            final String legacy = (scope.equals("group") ? "g_" : "p_") + peer;
            final String canonical = scope.equals("group") ? legacy
                    : "p_" + (MessageId.ORDER.compare(self, peer) < 0
                    ? self + "_" + peer : peer + "_" + self);
            if (!scope.equals(server.get("conv_type")) || !peer.equals(server.get("target_id"))
                    || !legacy.equals(server.get("conv_id"))
                    || !canonical.equals(server.get("conversation_id"))) {
                throw new JSONException("History scope mismatch");
            }
            revision = text(body, "scope_revision", false);
            if (!revision.matches("[a-f0-9]{64}")) {
                throw new JSONException("History generation missing");
            }
            // session_delete must be present: JSON null means no boundary, any value other than an
            // object is rejected, and an object must hold exactly its two keys.
            final JSONObject tombstone = body.optJSONObject("session_delete");
            if (body.get("session_delete") == JSONObject.NULL) {
                deletedThrough = null;
                deletedAt = null;
            } else if (tombstone == null) {
                throw new JSONException("History delete boundary invalid");
            } else {
                keys(tombstone, "deleted_message_id", "deleted_at");
                deletedThrough = identifier(tombstone.get("deleted_message_id"), true);
                deletedAt = text(tombstone, "deleted_at", true);
            }
            final Object days = body.get("retention_days");
            // The expected retention is 15 days for groups and 0 for private, and it must arrive
            // as an Integer of exactly that value.
            retentionDays = scope.equals("group") ? 15 : 0;
            if (!(days instanceof Integer) || ((Integer) days) != retentionDays) {
                throw new JSONException("History retention invalid");
            }
            // Groups must send retention_at as a string; private scope allows null here but then
            // rejects any string, so only null passes.
            retentionAt = text(body, "retention_at", scope.equals("private"));
            if (scope.equals("private") && retentionAt != null) {
                throw new JSONException("Private retention invented");
            }
            final JSONArray rows = body.getJSONArray("messages");
            // More than 30 rows fails the whole page; no rows are parsed first.
            if (rows.length() > 30) throw new JSONException("History page limit exceeded");
            final List<Message> parsed = new ArrayList<>();
            String previous = null;
            for (int index = 0; index < rows.length(); index++) {
                final Message message = new Message(rows.getJSONObject(index),
                        self, scope, peer, legacy);
                // Row IDs must rise strictly, stay below requestBefore, and stay above
                // requestSince and the delete boundary; for example 101, 102, 103 passes, but a
                // repeated 102 or a row at the deleted ID fails.
                if (previous != null && MessageId.ORDER.compare(previous, message.id) >= 0
                        || requestBefore != null && MessageId.ORDER.compare(
                        message.id, requestBefore) >= 0
                        || requestSince != null && MessageId.ORDER.compare(
                        message.id, requestSince) <= 0
                        || deletedThrough != null && MessageId.ORDER.compare(
                        message.id, deletedThrough) <= 0) {
                    throw new JSONException("History numeric range invalid");
                }
                parsed.add(message);
                previous = message.id;
            }
            // The list is wrapped read-only, so callers cannot change the page's messages through
            // it.
            messages = Collections.unmodifiableList(parsed);
            final Object more = body.get("has_more");
            if (!(more instanceof Boolean)) throw new JSONException("History pagination invalid");
            hasMore = (Boolean) more;
            oldest = nullableId(body, "oldest_id");
            newest = nullableId(body, "newest_id");
            before = nullableId(body, "next_before");
            since = nullableId(body, "next_since");
            final String first = parsed.isEmpty() ? null : parsed.get(0).id;
            final String last = parsed.isEmpty() ? null : parsed.get(parsed.size() - 1).id;
            // Cursors must agree with the rows. For rows 101 to 103 with has_more true and no
            // since cursor, oldest is 101, newest is 103, next_before is 101 and next_since is
            // null. With a since cursor, next_since must be 103 and next_before null. An empty
            // page may not claim more.
            if (!Objects.equals(oldest, first) || !Objects.equals(newest, last)
                    || hasMore && parsed.isEmpty()
                    || !Objects.equals(before, hasMore && requestSince == null ? first : null)
                    || !Objects.equals(since, hasMore && requestSince != null ? last : null)) {
                throw new JSONException("History cursor does not match retained full messages");
            }
        }
    }

    /**
     * Maps MessageId's IllegalArgumentException to JSONException so that every parse failure in
     * this class has a single exception type.
     */
    private static String identifier(Object value, boolean nullable) throws JSONException {
        if (!(value instanceof String)) {
            throw new JSONException("History ID must be canonical string");
        }
        try {
            return nullable ? MessageId.optional(value) : MessageId.positive(value);
        } catch (IllegalArgumentException e) {
            throw new JSONException("History ID out of range");
        }
    }

    /**
     * Returns null only for JSON null when nullable; a missing key makes get throw, and numbers or
     * booleans are rejected instead of being turned into strings.
     */
    private static String text(JSONObject source, String key, boolean nullable)
            throws JSONException {
        final Object value = source.get(key);
        if (nullable && value == JSONObject.NULL) return null;
        if (!(value instanceof String)) throw new JSONException("History text invalid");
        return (String) value;
    }

    private static void flag(JSONObject source, String key, boolean expected)
            throws JSONException {
        // Compares by identity with the Boolean constants, so a missing key (opt returns null) or
        // any non-Boolean value fails.
        if (source.opt(key) != (expected ? Boolean.TRUE : Boolean.FALSE)) {
            throw new JSONException("History semantics mismatch");
        }
    }

    /**
     * Needs exact key-set equality: an extra key or a missing key fails, and key order does not
     * matter.
     */
    private static void keys(JSONObject source, String... expected) throws JSONException {
        final Set<String> actual = new HashSet<>();
        final Iterator<String> names = source.keys();
        while (names.hasNext()) actual.add(names.next());
        if (!actual.equals(new HashSet<>(Arrays.asList(expected)))) {
            throw new JSONException("History private projection mismatch");
        }
    }

    /**
     * Convert a history media descriptor into the ordinary media-cache shape,
     * bound to the requested scope and its local conversation identifier.
     */
    public static Message cachedMedia(JSONObject descriptor, String self,
                                      String scope, String peer)
            throws JSONException {
        // Runs the same scope checks as Page, but builds only the legacy conversation ID, so the
        // descriptor's conv_id must use the g_ or p_ plus peer form.
        OwnGroups.id(self);
        OwnGroups.id(peer);
        if (!Arrays.asList("private", "group").contains(scope)
                || "private".equals(scope) && self.equals(peer)) {
            throw new JSONException("Cached media scope invalid");
        }
        final String conversation = (scope.equals("group") ? "g_" : "p_") + peer;
        final Message message = new Message(descriptor, self, scope, peer, conversation);
        // Type is checked after the full row has been parsed, so a non-media descriptor still has
        // to pass every row check before it is refused here.
        if (!Arrays.asList("image", "voice", "audio", "video").contains(message.type)) {
            throw new JSONException("Not a media descriptor");
        }
        return message;
    }

    /**
     * Present-but-null gives null; any non-null value must be a positive ID string, and a missing
     * key makes get throw.
     */
    private static String nullableId(JSONObject source, String key) throws JSONException {
        final Object value = source.get(key);
        return value == JSONObject.NULL ? null : identifier(value, false);
    }

}
