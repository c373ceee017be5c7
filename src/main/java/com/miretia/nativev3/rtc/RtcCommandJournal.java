/*
 * Stores each RTC creation command on the device, encrypted under a key made from owner uid and
 * request id, until it is acknowledged. save validates the command and refuses to replace an
 * existing entry with a different payload. load decrypts an entry, pending lists the request ids
 * still stored for an owner, and acknowledged deletes one. Each public method is synchronized on
 * the instance, so save's load-compare-write sequence runs without another method of this object
 * interleaving.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists the exact first RTC creation intent, encrypted per owner and request. */
public final class RtcCommandJournal {
    /**
     * Keys always allowed in a command; KTV and independent-KTV keys are admitted only when their
     * mode flag is true.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "type", "request_id", "mode", "peer_uid", "group_id", "invited_uids",
            "service_epoch", "command_created_at", "title", "live_media"));
    private static final Set<String> KTV_FIELDS = new HashSet<>(Arrays.asList(
            "ktv_mode", "ktv_track_id"));
    private static final Set<String> INDEPENDENT_KTV_FIELDS = new HashSet<>(Arrays.asList(
            "ktv_independent", "ktv_visibility", "ktv_room_capacity", "ktv_room_cover"));

    private final SharedPreferences preferences;
    private final SecretBox box;

    public RtcCommandJournal(Context context, SecretBox box) {
        this.preferences = context.getSharedPreferences("native_v3_rtc_commands", Context.MODE_PRIVATE);
        this.box = box;
    }

    /**
     * The owner must be 1 to 19 digits without a leading zero, and the request id must be exactly
     * 36 characters of lowercase hex or hyphens. The resulting "owner:request" string is the
     * preference key and is also passed to SecretBox.
     */
    private String key(String ownerUid, String requestId) {
        if (ownerUid == null || !ownerUid.matches("[1-9][0-9]{0,18}")
                || requestId == null || !requestId.matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid RTC intent identity");
        }
        return ownerUid + ":" + requestId;
    }

    public synchronized void save(String ownerUid, JSONObject command) throws Exception {
        String requestId = command.optString("request_id");
        // key() runs before validate(), so a bad identity is reported as IllegalArgumentException
        // before the payload is examined.
        String storageKey = key(ownerUid, requestId);
        validate(command);
        String plaintext = command.toString();
        JSONObject existing = load(ownerUid, requestId);
        if (existing != null) {
            // A retry must serialize to exactly the stored text; any difference throws instead of
            // overwriting the first record.
            if (!existing.toString().equals(plaintext)) {
                throw new IllegalStateException("RTC retry payload changed");
            }
            return; // Preserve the original service epoch and creation timestamp.
        }
        // The storage key bytes go to encrypt here and to decrypt in load, so both calls use the
        // same bytes for the same entry.
        byte[] sealed = box.encrypt(plaintext.getBytes(StandardCharsets.UTF_8),
                storageKey.getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(sealed, Base64.NO_WRAP);
        // A successful return means the exact first creation evidence is durable.
        if (!preferences.edit().putString(storageKey, encoded).commit()) {
            throw new IOException("RTC intent not saved");
        }
    }

    static void validate(JSONObject intent) throws JSONException {
        // Every intent must be a create with a non-empty service_epoch and a positive
        // command_created_at. Missing keys read as "" or 0 and fail.
        if (!"create".equals(intent.optString("type"))
                || intent.optString("service_epoch").isEmpty()
                || intent.optLong("command_created_at") <= 0) {
            throw new IllegalArgumentException("Incomplete creation evidence");
        }
        boolean ktv = Boolean.TRUE.equals(intent.opt("ktv_mode"));
        boolean independentKtv = Boolean.TRUE.equals(intent.opt("ktv_independent"));
        boolean live = "live".equals(intent.optString("mode"));
        boolean group = intent.optLong("group_id") > 0;
        // title and live_media are allowed only on a live intent with a group, or on a live
        // independent KTV room.
        boolean liveIntent = live && (group || independentKtv);
        if (intent.has("title") && (!liveIntent
                || !LiveRoomTitle.normalize(intent.getString("title")).equals(intent.getString("title")))) {
            throw new IllegalArgumentException("Invalid live title intent");
        }
        if (intent.has("live_media") && (!liveIntent
                || !java.util.Arrays.asList("audio", "video").contains(
                intent.getString("live_media")))) {
            throw new IllegalArgumentException("Invalid live media intent");
        }
        if (independentKtv) {
            // An independent KTV room stands alone. It needs ktv_mode, live mode, a title,
            // live_media and visibility "public" or "invite", and must not carry group_id,
            // peer_uid or invited_uids.
            if (!ktv || !live || intent.has("group_id") || intent.has("peer_uid")
                    || intent.has("invited_uids") || !intent.has("title")
                    || !intent.has("live_media")
                    || !java.util.Arrays.asList("public", "invite").contains(
                    intent.opt("ktv_visibility"))) {
                throw new IllegalArgumentException("Invalid independent KTV intent");
            }
            // Capacity and cover are optional, but if either is present, both must be valid:
            // capacity equal to 1, 6, 12 or 30, and cover "lounge", "stage" or "records".
            if ((intent.has("ktv_room_capacity") || intent.has("ktv_room_cover"))
                    && (!java.util.Arrays.asList(1, 6, 12, 30).contains(
                    intent.opt("ktv_room_capacity"))
                    || !java.util.Arrays.asList("lounge", "stage", "records").contains(
                    intent.opt("ktv_room_cover")))) {
                throw new IllegalArgumentException("Invalid KTV room layout");
            }
        } else if (ktv && (!live || !group || !"audio".equals(intent.optString("live_media")))) {
            throw new IllegalArgumentException("Invalid group KTV intent");
        }
        // getString throws when ktv_track_id is missing. Independent rooms accept an empty track
        // of up to 48 characters, while group KTV needs 1 to 48.
        if (ktv && !intent.getString("ktv_track_id").matches(
                independentKtv ? "[a-z0-9-]{0,48}" : "[a-z0-9-]{1,48}")) {
            throw new IllegalArgumentException("Invalid KTV track");
        }
        Iterator<String> keys = intent.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A flag present as false still fails here: for example, "ktv_mode": false is not in
            // FIELDS, and ktv is false, so the key is rejected.
            if (!FIELDS.contains(key) && !(ktv && KTV_FIELDS.contains(key))
                    && !(independentKtv && INDEPENDENT_KTV_FIELDS.contains(key))) {
                throw new IllegalArgumentException("RTC intent field not allowed");
            }
        }
    }

    public synchronized JSONObject load(String ownerUid, String requestId) throws Exception {
        String storageKey = key(ownerUid, requestId);
        String encoded = preferences.getString(storageKey, "");
        // A missing entry reads as "" and returns null rather than throwing.
        if (encoded.isEmpty()) return null;
        byte[] sealed = Base64.decode(encoded, Base64.NO_WRAP);
        String plaintext = new String(box.decrypt(sealed, storageKey.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        // Decryption or JSON errors propagate as exceptions; no partial object is returned.
        return new JSONObject(plaintext);
    }

    public synchronized List<String> pending(String ownerUid) {
        if (ownerUid == null || !ownerUid.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Invalid owner");
        }
        List<String> result = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            // The colon in the prefix keeps owner "12" from matching keys of owner "123".
            if (key.startsWith(ownerUid + ":")) {
                result.add(key.substring(ownerUid.length() + 1));
            }
        }
        // Ids are sorted as strings, not by save time.
        Collections.sort(result);
        return result;
    }

    public synchronized void acknowledged(String ownerUid, String requestId) {
        // Removing a key that is not stored still commits. Only a failed write throws.
        if (!preferences.edit().remove(key(ownerUid, requestId)).commit()) {
            throw new IllegalStateException("RTC intent acknowledgement not saved");
        }
    }
}
