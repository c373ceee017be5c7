/*
 * Parses one page of a server-sent list of peers, rejecting the whole page on the first bad field
 * rather than skipping rows. page() checks the header (owner, schema, scope, size and clock), then
 * passes each row to item() along with one set of the uids seen so far, so a peer can appear only
 * once per page. Finally it checks that the pagination flag agrees with the cursor. Each accepted
 * row carries its receipt time and lease, so mayShowCallAffordance can later expire it without
 * another fetch.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded online-directory page, validated against its owner, schema and scope. */
public final class OnlineDirectoryContract {
    public static final String SCHEMA = "miretia-online-directory-v1";
    /**
     * Upper bound on the items array length; a page with 51 rows is rejected whole instead of
     * truncated.
     */
    public static final int MAX_ITEMS = 50;
    /**
     * Upper bound on an online row's valid_for_ms, enforced both in item() and again in
     * mayShowCallAffordance.
     */
    public static final int MAX_LEASE_MS = 90_000;

    /**
     * One parsed directory row. Offline rows are built with busy "unknown", no audio or video and
     * validFor 0, which keeps mayShowCallAffordance false for them.
     */
    public static final class Item {
        public final String uid;
        public final String name;
        public final String avatar;
        public final boolean online;
        public final String busy; // unknown | available | busy
        public final boolean canMessage;
        public final boolean canAudio;
        public final boolean canVideo;
        /**
         * Caller-supplied receipt time shared by every row of the page, in the same clock as the
         * now passed to mayShowCallAffordance.
         */
        public final long receivedAt;
        public final long validFor;

        Item(String uid, String name, String avatar, boolean online, String busy,
                boolean canMessage, boolean canAudio, boolean canVideo, long receivedAt,
                long validFor) {
            this.uid = uid;
            this.name = name;
            this.avatar = avatar;
            this.online = online;
            this.busy = busy;
            this.canMessage = canMessage;
            this.canAudio = canAudio;
            this.canVideo = canVideo;
            this.receivedAt = receivedAt;
            this.validFor = validFor;
        }

        /** Display-only affordance, valid while the row's lease has not expired. */
        public boolean mayShowCallAffordance(long now) {
            // True only inside the half-open window [receivedAt, receivedAt + validFor). For
            // example, with receivedAt 1000 and validFor 30000 it holds for now 1000 through 30999
            // and fails at 31000 or at any now before 1000, such as after a clock reset.
            return online && "available".equals(busy) && canMessage && (canAudio || canVideo)
                    && validFor > 0 && validFor <= MAX_LEASE_MS && now >= receivedAt
                    && now - receivedAt < validFor;
        }
    }

    public static final class Page {
        public final List<Item> items;
        public final String next;
        public final boolean hasMore;

        Page(List<Item> items, String next, boolean hasMore) {
            // Callers get a read-only view; page() hands over its list and keeps no other
            // reference to it.
            this.items = Collections.unmodifiableList(items);
            this.next = next;
            this.hasMore = hasMore;
        }
    }

    private OnlineDirectoryContract() {}

    /**
     * Throws JSONException for any invalid field, so a caller gets either a fully checked page or
     * nothing. requiredUid runs first, because the owner comparison below would throw
     * NullPointerException on a null ownerUid.
     */
    public static Page page(JSONObject object, String ownerUid,
            long receivedAt) throws JSONException {
        requiredUid(ownerUid, "owner");
        // optString returns an empty string for a missing key, so an absent schema or owner_uid
        // fails these equality checks.
        if (object == null || !SCHEMA.equals(object.optString("schema"))
                || !ownerUid.equals(object.optString("owner_uid"))) {
            throw new JSONException("online directory owner/schema mismatch");
        }
        String scope = object.optString("scope");
        // Only these two scope strings are accepted; any other value, including an empty one,
        // rejects the page.
        if (!"authorized_contacts_or_shared_groups".equals(scope)
                && !"authorized_contacts_groups_or_conversations".equals(scope)) {
            throw new JSONException("unreviewed online directory scope");
        }
        JSONArray source = object.optJSONArray("items");
        if (source == null || source.length() > MAX_ITEMS) {
            throw new JSONException("online directory page invalid");
        }
        List<Item> items = new ArrayList<>();
        Set<String> peers = new HashSet<>();
        // Clock check happens before any row is parsed, so no row is stamped with a negative time.
        if (receivedAt < 0) {
            throw new JSONException("online directory clock invalid");
        }
        for (int index = 0; index < source.length(); index += 1) {
            // The same peers set is passed for every row, which lets item() reject a uid that
            // already appeared earlier on this page.
            items.add(item(source.optJSONObject(index), ownerUid, receivedAt, peers));
        }
        boolean hasMore = object.optBoolean("has_more");
        String next = object.optString("next_cursor", "");
        // The flag and the cursor must agree. has_more true needs a 12 to 256 character cursor of
        // letters, digits, underscore or hyphen, and has_more false needs anything else, normally
        // the "" default. For example, has_more true with cursor "abc" throws.
        if (hasMore != next.matches("[A-Za-z0-9_-]{12,256}")) {
            throw new JSONException("online directory cursor mismatch");
        }
        return new Page(items, next, hasMore);
    }

    /**
     * Validates one row and returns the normalized Item. peers is mutated: the uid is added on
     * success, so a later duplicate fails.
     */
    private static Item item(JSONObject object, String ownerUid, long receivedAt,
            Set<String> peers) throws JSONException {
        if (object == null) {
            throw new JSONException("online row missing");
        }
        String uid = requiredUid(object.optString("uid"), "uid");
        // A row naming the page owner is rejected. Set.add returns false on a repeat, which
        // catches duplicates.
        if (uid.equals(ownerUid) || !peers.add(uid)) {
            throw new JSONException("online row scope/duplicate");
        }
        String name = requiredText(object.optString("name"), "name", 160);
        String avatar = object.optString("avatar", "");
        if (avatar.length() > 2048) {
            throw new JSONException("avatar too long");
        }
        // instanceof checks reject strings such as "true" or numbers in place of JSON booleans,
        // which getBoolean would otherwise coerce or misreport.
        if (!(object.opt("online") instanceof Boolean)
                || !(object.opt("busy") instanceof String)
                || !(object.opt("can_message") instanceof Boolean)
                || !(object.opt("can_audio") instanceof Boolean)
                || !(object.opt("can_video") instanceof Boolean)) {
            throw new JSONException("online flags invalid");
        }
        boolean online = object.getBoolean("online");
        boolean canMessage = object.getBoolean("can_message");
        boolean canAudio = object.getBoolean("can_audio");
        boolean canVideo = object.getBoolean("can_video");
        String busy = object.getString("busy");
        if (!"unknown".equals(busy) && !"available".equals(busy) && !"busy".equals(busy)) {
            throw new JSONException("online busy state invalid");
        }
        // -1 default means a missing valid_for_ms fails both the offline check (must be exactly 0)
        // and the online range check.
        long validFor = object.optLong("valid_for_ms", -1);
        // Any of these keys makes the whole page invalid, even if every other field is well
        // formed.
        if (object.has("connection_id") || object.has("service_epoch")
                || object.has("ip") || object.has("session")) {
            throw new JSONException("directory leaked transport identity");
        }
        if (!online) {
            // An offline row must say busy "unknown", claim no audio or video, and carry a lease
            // of exactly 0. can_message is kept as sent.
            if (!"unknown".equals(busy) || canAudio || canVideo || validFor != 0) {
                throw new JSONException("offline row claimed call capability");
            }
            return new Item(uid, name, avatar, false, "unknown", canMessage, false, false,
                    receivedAt, 0);
        }
        // Online rows need a lease from 1 to 90000 ms; for example, 0 or 90001 throws.
        if (validFor < 1 || validFor > MAX_LEASE_MS) {
            throw new JSONException("online display lease invalid");
        }
        // Audio or video may only be claimed when busy is "available" and messaging is allowed, so
        // an accepted row never offers calls without messaging.
        if (!"available".equals(busy) && (canAudio || canVideo)) {
            throw new JSONException("unconfirmed busy state claimed callable capability");
        }
        if (!canMessage && (canAudio || canVideo)) {
            throw new JSONException("call without message permission");
        }
        return new Item(uid, name, avatar, true, busy, canMessage, canAudio, canVideo,
                receivedAt, validFor);
    }

    private static String requiredUid(String value, String field) throws JSONException {
        // Accepts 1 to 19 decimal digits with no leading zero, so "0", "007" and 20-digit strings
        // fail.
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) {
            throw new JSONException(field + " invalid");
        }
        return value;
    }

    private static String requiredText(String value, String field, int max) throws JSONException {
        // Rejects blank text after trimming, but returns the untrimmed value. The length limit
        // counts UTF-16 chars.
        if (value == null || value.trim().isEmpty() || value.length() > max) {
            throw new JSONException(field + " invalid");
        }
        return value;
    }
}
