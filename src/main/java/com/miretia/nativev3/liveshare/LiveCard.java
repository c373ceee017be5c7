/*
 * Parses, builds and encodes the card that points at a group live room, and checks it against a
 * fresh directory row. Cards from raw JSON, from a directory row through fromFreshDirectory, and
 * from LiveShareLink all pass through parse. parse demands exactly nine keys, the fixed type and
 * schema, two 32-character lowercase-hex ids, and numbers written as canonical decimal strings.
 * encode writes the same keys with numbers as strings, so its output parses again. matchesFresh
 * compares a card with a later row, and isLegacy recognises an older schema whose room id is
 * numeric.
 */
package com.miretia.nativev3.liveshare;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveCard {
    public static final String SCHEMA = "miretia_native_group_live_v2";
    /**
     * owner keeps the validated decimal text exactly as parsed; the other numbers are stored as
     * longs.
     */
    public final String room, epoch, owner;
    public final long group, created, revision, shared;
    private LiveCard(String room, String epoch, String owner, long group,
                     long created, long revision, long shared) {
        this.room = room; this.epoch = epoch; this.owner = owner; this.group = group;
        this.created = created; this.revision = revision; this.shared = shared;
    }

    /**
     * Accepts only a string of 1 to 16 digits with no leading zero, at most 9_007_199_254_740_991.
     * JSON numbers are rejected here. "0042" fails the pattern; "9007199254740992" matches the
     * pattern but fails the bound.
     */
    private static long positive(Object v) throws JSONException {
        if (!(v instanceof String) || !((String) v).matches("[1-9][0-9]{0,15}")) {
            throw new JSONException("Canonical identifier");
        }
        long value = Long.parseLong((String) v);
        if (value > 9_007_199_254_740_991L) throw new JSONException("Identifier bound");
        return value;
    }

    public static LiveCard parse(String raw) throws JSONException {
        // The size cap is checked before any JSON parsing.
        if (raw == null || raw.length() > 2048) throw new JSONException("Card bound");
        JSONObject json = new JSONObject(raw);
        // Comparing the whole key set means any missing or extra key rejects the card.
        Set<String> names = new HashSet<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) names.add(keys.next());
        if (!names.equals(new HashSet<>(Arrays.asList(
                "type", "schema", "room_id", "epoch", "owner_uid",
                "group_id", "created_at", "revision", "shared_at")))) {
            throw new JSONException("Card fields");
        }
        if (!"miretia_live_room".equals(json.optString("type"))
                || !SCHEMA.equals(json.optString("schema"))) {
            throw new JSONException("Native live schema");
        }
        // The instanceof checks reject numeric or other non-string ids before their text is
        // matched against the hex pattern.
        if (!(json.get("room_id") instanceof String)
                || !(json.get("epoch") instanceof String)) {
            throw new JSONException("Opaque room type");
        }
        // Validates the owner's format and bound; the value itself is kept as text below.
        positive(json.get("owner_uid"));
        String room = json.getString("room_id"), epoch = json.getString("epoch");
        String owner = json.getString("owner_uid");
        if (!room.matches("[a-f0-9]{32}") || !epoch.matches("[a-f0-9]{32}")) {
            throw new JSONException("Opaque room");
        }
        return new LiveCard(room, epoch, owner,
                positive(json.get("group_id")), positive(json.get("created_at")),
                positive(json.get("revision")), positive(json.get("shared_at")));
    }

    /**
     * Accepts either a canonical decimal string or an Integer or Long JSON number in
     * 1..9_007_199_254_740_991; other types, such as a Double, throw. For example, 17 and "17"
     * both give 17, while 0 or -3 throw.
     */
    public static long freshNumber(JSONObject fresh, String key) throws JSONException {
        Object raw = fresh.get(key);
        if (raw instanceof String) return positive(raw);
        if (raw instanceof Integer || raw instanceof Long) {
            long value = ((Number) raw).longValue();
            if (value <= 0 || value > 9_007_199_254_740_991L) throw new JSONException("Original directory bound");
            return value;
        }
        throw new JSONException("Original directory integer");
    }

    /**
     * Only a live, active row is accepted. Its numbers are rewritten as canonical strings and the
     * result runs through parse, so the row's id and epoch must be 32 lowercase hex characters. A
     * sharedAt of 0 or less becomes text that parse rejects.
     */
    public static LiveCard fromFreshDirectory(JSONObject fresh, long sharedAt)
            throws JSONException {
        if (!"live".equals(fresh.optString("mode")) || !"active".equals(fresh.optString("status"))) {
            throw new JSONException("Not live");
        }
        return parse(new JSONObject()
                .put("type", "miretia_live_room").put("schema", SCHEMA)
                .put("room_id", fresh.getString("id"))
                .put("epoch", fresh.getString("epoch"))
                .put("owner_uid", Long.toString(freshNumber(fresh, "owner_uid")))
                .put("group_id", Long.toString(freshNumber(fresh, "group_id")))
                .put("created_at", Long.toString(freshNumber(fresh, "created_at")))
                .put("revision", Long.toString(freshNumber(fresh, "revision")))
                .put("shared_at", Long.toString(sharedAt)).toString());
    }

    /**
     * Uses the same nine keys and string forms that parse requires.
     */
    public String encode() throws JSONException {
        return new JSONObject().put("type", "miretia_live_room").put("schema", SCHEMA)
                .put("room_id", room).put("epoch", epoch).put("owner_uid", owner)
                .put("group_id", Long.toString(group))
                .put("created_at", Long.toString(created))
                .put("revision", Long.toString(revision))
                .put("shared_at", Long.toString(shared)).toString();
    }

    /** Same room, epoch, group, owner and creation time, with an equal or later revision, still live. */
    public boolean matchesFresh(JSONObject fresh) {
        // Any missing or malformed number makes freshNumber throw, and that is caught as a
        // mismatch. The revision may stay the same or grow: a card at revision 5 matches a row at
        // 7 but not one at 4.
        try {
            return room.equals(fresh.optString("id"))
                    && epoch.equals(fresh.optString("epoch"))
                    && group == freshNumber(fresh, "group_id")
                    && owner.equals(Long.toString(freshNumber(fresh, "owner_uid")))
                    && created == freshNumber(fresh, "created_at")
                    && freshNumber(fresh, "revision") >= revision
                    && "live".equals(fresh.optString("mode"))
                    && "active".equals(fresh.optString("status"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Never throws; any parse failure returns false. The room id must be a canonical decimal
     * within the same bound as positive.
     */
    public static boolean isLegacy(String raw) {
        try {
            if (raw == null || raw.length() > 4096) return false;
            JSONObject value = new JSONObject(raw);
            String room = value.optString("room_id");
            return "miretia_live_room".equals(value.optString("type"))
                    && "miretia_live_room_v1".equals(value.optString("schema"))
                    && room.matches("[1-9][0-9]{0,15}") && Long.parseLong(room) <= 9_007_199_254_740_991L;
        } catch (Exception ignored) { return false; }
    }
}
