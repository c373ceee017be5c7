/*
 * Keeps encrypted, per-user and per-action snapshots of display data in no-backup storage. save
 * reduces the data to a fixed set of fields and wraps it in an envelope carrying owner, action and
 * timestamp. It then seals the envelope with additional data bound to the uid and action, and
 * writes it through a temp file and rename. load reverses these steps and rejects snapshots with
 * the wrong scope or an out-of-range age. remove writes an invalidation marker before deleting,
 * and load treats that marker as absence until a later save clears it.
 */
package com.miretia.nativev3.cache;

import android.content.Context;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted cache of display fields for message and contact reads. */
public final class MessageDisplaySnapshotStore {
    /**
     * 30 days in milliseconds, 30*24*60*60*1000 = 2,592,000,000. The L suffixes keep the product
     * in long, since it exceeds the int maximum of 2,147,483,647.
     */
    public static final long MAX_AGE = 30L * 24L * 60L * 60L * 1000L;
    /**
     * The 2 MiB (2,097,152 bytes) cap on the sealed file read from disk.
     */
    private static final int MAX_FILE = 2 * 1024 * 1024;
    /**
     * The plaintext envelope is capped at half the file limit, 1,048,576 bytes.
     */
    private static final int MAX_BODY = MAX_FILE / 2;

    public static final class Saved {
        public final JSONObject data;
        public final long savedAtMillis;
        Saved(JSONObject d, long s) { data = d; savedAtMillis = s; }
    }

    private final File directory;
    private final String uid;
    private final SecretBox box;

    /**
     * The uid must be 1 to 19 digits with no leading zero. It names the snapshot directory and is
     * part of the additional data.
     */
    public MessageDisplaySnapshotStore(Context context, String authenticatedUid) {
        if (authenticatedUid == null || !authenticatedUid.matches("[1-9][0-9]{0,18}"))
            throw new IllegalArgumentException("Snapshot owner");
        uid = authenticatedUid; box = new SecretBox("com.miretia.reai3");
        directory = new File(context.getNoBackupFilesDir(), "message-display/" + authenticatedUid);
    }

    /**
     * Only whitelisted actions map to files. The suffixed forms follow the same digit rule, so
     * "group_portraits_42" is accepted and "group_portraits_042" throws. Because of this, no
     * separator can reach the file name.
     */
    private File file(String action) {
        if (!action.equals("get_roster") && !action.equals("list_contacts")
                && !action.equals("get_user_profile")
                && !action.matches("get_user_profile_by_uid_[1-9][0-9]{0,18}")
                && !action.matches("group_portraits_[1-9][0-9]{0,18}"))
            throw new IllegalArgumentException("Display read only");
        return new File(directory, action + ".sealed");
    }

    /**
     * The same string must be given to encrypt and decrypt, and it binds the ciphertext to this
     * uid and action.
     */
    private byte[] additionalData(String action) {
        return ("com.miretia.reai3:message-display:v1:" + uid + ":" + action)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null for a missing or invalidated snapshot, or one whose age is outside 0 to
     * MAX_AGE. It throws on an oversized file, a decryption failure or a scope mismatch. The data
     * is sanitized again on read.
     */
    public Saved load(String action) throws Exception {
        File f = file(action);
        if (new File(directory, action + ".invalidated").exists() || !f.isFile()) return null;
        if (f.length() > MAX_FILE) throw new java.io.IOException("Display snapshot bound");
        byte[] sealed;
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                // The length is checked again while reading, because the file can grow after the
                // earlier length check.
                if (body.size() + read > MAX_FILE)
                    throw new java.io.IOException("Display snapshot bound");
                body.write(buffer, 0, read);
            }
            sealed = body.toByteArray();
        }
        byte[] plain = null;
        try {
            plain = box.decrypt(sealed, additionalData(action));
            JSONObject envelope = new JSONObject(
                    new String(plain, StandardCharsets.UTF_8));
            // The envelope repeats owner and action, so a file decrypted under this scope must
            // also name the same scope inside.
            if (!uid.equals(envelope.getString("owner"))
                    || !action.equals(envelope.getString("action")))
                throw new java.io.IOException("Snapshot scope");
            long saved = envelope.getLong("saved_at");
            long age = System.currentTimeMillis() - saved;
            // A negative age means saved_at lies in the future, for example after the clock moved
            // back, and such a snapshot is treated as absent.
            if (age < 0 || age > MAX_AGE) return null;
            return new Saved(sanitize(action, envelope.getJSONObject("data")), saved);
        } finally {
            Arrays.fill(sealed, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * The caller supplies savedAt, and load later measures the snapshot's age against it.
     */
    public void save(String action, JSONObject data, long savedAt) throws Exception {
        byte[] body = null; byte[] sealed = null; File temp = null;
        try {
            data = sanitize(action, data);
            body = new JSONObject()
                    .put("owner", uid)
                    .put("action", action)
                    .put("saved_at", savedAt)
                    .put("data", data)
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (body.length > MAX_BODY) {
                throw new java.io.IOException("Display snapshot bound");
            }
            File destination = file(action);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new java.io.IOException("Snapshot directory");
            // The temp file is created in the same directory, so the rename stays within one
            // filesystem.
            temp = java.io.File.createTempFile(action + "-", ".pending",
                    directory);
            sealed = box.encrypt(body, additionalData(action));
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(sealed); out.getFD().sync();
            } finally { Arrays.fill(sealed, (byte) 0); sealed = null; }
            // The rename replaces the old snapshot in one step, so a reader sees either the old
            // file or the new one, never a partial write.
            if (!temp.renameTo(destination))
                throw new java.io.IOException("Snapshot atomic replace");
            // The marker is deleted only after the new snapshot is in place; if the delete fails,
            // save throws and the snapshot stays hidden from load.
            File invalidated = new File(directory, action + ".invalidated");
            if (invalidated.exists() && !invalidated.delete())
                throw new java.io.IOException("Snapshot invalidation retained");
        } finally {
            if (body != null) Arrays.fill(body, (byte) 0);
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
            // After a successful rename the temp path no longer exists, so this delete only
            // removes a leftover from a failed save.
            if (temp != null && temp.exists()) temp.delete();
        }
    }

    /**
     * The marker is written and synced first, so even if the delete below fails, load still
     * returns null.
     */
    public void remove(String action) throws Exception {
        File destination = file(action);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new java.io.IOException("Snapshot directory");
        File invalidated = new File(directory, action + ".invalidated");
        try (FileOutputStream out = new FileOutputStream(invalidated)) {
            out.write(1); out.getFD().sync();
        }
        if (destination.exists() && !destination.delete())
            throw new java.io.IOException(
                    "Snapshot removal; invalidation retained");
    }

    /**
     * Rebuilds the input from only the fields it allows, with limits on identity, count and
     * length. Profiles keep their wrapped or bare shape, portraits allow at most four rows, and
     * roster and contact lists keep their rows.
     */
    public static JSONObject sanitize(String action, JSONObject source)
            throws JSONException {
        if (action.equals("get_user_profile")
                || action.startsWith("get_user_profile_by_uid_")) {
            JSONObject envelope = source.optJSONObject("user");
            boolean wrapped = envelope != null;
            JSONObject profile = wrapped ? envelope : source;
            // id falls back to uid. For example, {"uid":"7"} yields id "7", and the result carries
            // both id and uid as "7".
            String id = profile.optString("id", profile.optString("uid"));
            if (!id.matches("[1-9][0-9]{0,18}")) {
                throw new JSONException("Profile identity");
            }
            // A by-uid action must match the profile it holds; get_user_profile_by_uid_7 holding
            // id 8 throws.
            if (action.startsWith("get_user_profile_by_uid_")
                    && !id.equals(action.substring(
                    "get_user_profile_by_uid_".length()))) {
                throw new JSONException("Profile scope");
            }
            JSONObject safe = new JSONObject()
                    .put("id", id).put("uid", id);
            for (String field : new String[]{"display_name", "username",
                    "avatar"}) {
                safe.put(field, profile.optString(field, ""));
            }
            return wrapped ? new JSONObject().put("user", safe) : safe;
        }
        if (action.startsWith("group_portraits_")) {
            JSONArray input = source.getJSONArray("portraits");
            JSONArray output = new JSONArray();
            if (input.length() > 4) throw new JSONException("Portrait bound");
            for (int i = 0; i < input.length(); i++) {
                JSONObject row = input.getJSONObject(i);
                String id = row.getString("uid");
                if (!id.matches("[1-9][0-9]{0,18}")) {
                    throw new JSONException("Portrait identity");
                }
                String avatar = row.optString("avatar");
                if (avatar.length() > 2048) {
                    throw new JSONException("Portrait URL bound");
                }
                output.put(new JSONObject().put("uid", id)
                        .put("avatar", avatar));
            }
            return new JSONObject().put("portraits", output);
        }
        JSONObject safe = new JSONObject();
        // Any other action throws here. file() already excludes such actions for load and save,
        // but this method is public.
        String[] arrays = action.equals("get_roster")
                ? new String[]{"sessions"}
                : action.equals("list_contacts")
                ? new String[]{"friends", "groups"} : null;
        if (arrays == null) throw new IllegalArgumentException("Snapshot action");
        for (String field : arrays) {
            JSONArray input = source.getJSONArray(field);
            JSONArray output = new JSONArray();
            if (input.length() > 4096) throw new JSONException("Snapshot row bound");
            Set<String> identities = new HashSet<>();
            for (int i = 0; i < input.length(); i++) {
                JSONObject row = input.getJSONObject(i);
                String type = row.getString("type");
                long id = row.getLong("id");
                // Ids must be between 1 and Integer.MAX_VALUE. A repeated type and id pair throws,
                // but the same id under different types is accepted, for example private:5 and
                // group:5.
                if (!(type.equals("private") || type.equals("group"))
                        || id <= 0L || id > Integer.MAX_VALUE
                        || !identities.add(type + ":" + id)) {
                    throw new JSONException("Snapshot row identity");
                }
                JSONObject entry = new JSONObject()
                        .put("type", type).put("id", id);
                for (String key : new String[]{"name", "avatar", "last_msg",
                        "last_sender_name", "time_str", "conv_id",
                        "conversation_id", "role"}) {
                    // A key is copied only if present. last_msg is cut to 2048 characters and
                    // every other text field to 1024, so a 3000-character message keeps its first
                    // 2048.
                    if (row.has(key)) {
                        String text = row.optString(key, "");
                        entry.put(key, text.length() > (key.equals("last_msg") ? 2048 : 1024)
                                ? text.substring(0, key.equals("last_msg") ? 2048 : 1024)
                                : text);
                    }
                }
                for (String key : new String[]{"unread", "timestamp", "member_count"}) {
                    // Negative counts become 0, and non-numeric values also end up 0 because
                    // optLong falls back to 0.
                    if (row.has(key)) entry.put(key, Math.max(0L, row.optLong(key)));
                }
                output.put(entry);
            }
            safe.put(field, output);
        }
        return safe;
    }
}
