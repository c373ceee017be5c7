/*
 * Keeps one encrypted, write-once tombstone per media upload key for one owner and chat scope, in
 * a SQLite file per owner. commit checks a finished upload intent, wraps it in a six-field JSON
 * envelope, gzips it and seals it with the key's tag as associated data. It inserts the row inside
 * a transaction, then reads it back through get to confirm it. read reverses those steps and
 * rejects any row whose envelope, scope, hashes or intent fields disagree with its columns. Both
 * public methods are synchronized and close the database when they finish, and the Fault hook lets
 * callers inject failures around the commit point.
 */
package com.miretia.nativev3.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class MediaIntentArchive extends SQLiteOpenHelper {
    /**
     * Decoded tombstone: the original intent JSON, its terminal state (confirmed or recalled) and
     * the remote message id.
     */
    public static final class Record {
        public final String row;
        public final String state;
        public final String remoteId;
        Record(String row, String state, String remoteId) { this.row = row; this.state = state; this.remoteId = remoteId; }
    }
    /**
     * Called with a named point during commit, and a no-op by default. A throw at
     * archive_before_commit ends the transaction without committing the insert, while a throw at
     * archive_after_commit leaves the committed row in place.
     */
    public interface Fault { void at(String point) throws Exception; }
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    private final String scope;
    /**
     * Hex SHA-256 of scope, stored in every row so one owner database can hold tombstones for many
     * chats.
     */
    private final String scopeTag;
    private final String owner;
    private final Fault fault;

    public MediaIntentArchive(Context context, String owner, String type, String id) { this(context, owner, type, id, point -> {}); }
    public MediaIntentArchive(Context context, String owner, String type, String id, Fault fault) {
        // The owner id is checked before super runs because it forms the database file name, so
        // each owner gets a separate file.
        super(context, "native_media_archive_" + checkedOwner(owner) + ".db", null, 1);
        // type must be private or group, and id must be a decimal from 1 to Integer.MAX_VALUE with
        // no leading zeros. A private scope whose id equals the owner is rejected; for example,
        // owner 7, type private, id 7 throws.
        if (!Arrays.asList("private", "group").contains(type) || id == null || !id.matches("[1-9][0-9]{0,9}") || Long.parseLong(id) > 2147483647L || type.equals("private") && id.equals(owner)) throw new IllegalArgumentException("Archive scope invalid");
        // For example, owner 7, type group, id 12 gives scope "7:group:12".
        this.owner = owner; scope = owner + ":" + type + ":" + id; scopeTag = sha(scope);
        this.fault = Objects.requireNonNull(fault); setWriteAheadLoggingEnabled(true);
    }
    private static String checkedOwner(String owner) { if (owner == null || !owner.matches("[1-9][0-9]{0,9}") || Long.parseLong(owner) > 2147483647L) throw new IllegalArgumentException("Archive owner invalid"); return owner; }
    /**
     * Runs on each connection open, so every commit uses SQLite's full sync.
     */
    @Override public void onConfigure(SQLiteDatabase db) { super.onConfigure(db); db.execSQL("PRAGMA synchronous=FULL"); }
    /**
     * The primary key allows one tombstone per upload key within a scope, and the unique
     * constraint stops one IM key from being archived under two upload keys. insertOrThrow raises
     * either clash as an exception.
     */
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE tombstones(scope_tag TEXT NOT NULL,key_tag TEXT NOT NULL,im_tag TEXT NOT NULL,source_sha TEXT NOT NULL,sealed BLOB NOT NULL,PRIMARY KEY(scope_tag,key_tag),UNIQUE(scope_tag,im_tag))"); }
    /**
     * Only schema version 1 exists, so an older version on disk makes opening throw instead of
     * dropping data.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("Archive upgrade requires preserved migration"); }
    /**
     * Lowercase hex SHA-256 of the UTF-8 text, always 64 characters.
     */
    private static String sha(String value) { try { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Keys must be native3_chat_ followed by 32 lowercase hex digits. Hashing the scope in with a
     * NUL separator makes the same key give different tags in different chats.
     */
    private String keyTag(String key) { if (key == null || !key.matches("native3_chat_[a-f0-9]{32}")) throw new IllegalArgumentException("Original media key invalid"); return sha(scope + "\0" + key); }
    /**
     * read and commit both pass the key tag here rather than the raw key, so the sealed blob is
     * tied to its scope and row.
     */
    private byte[] aad(String key) { return ("native3_media_tombstone:v1:" + scope + ":" + key).getBytes(StandardCharsets.UTF_8); }
    private Record read(SQLiteDatabase db, String key) throws Exception {
        String tag = keyTag(key);
        try (Cursor c = db.rawQuery("SELECT im_tag,source_sha,sealed,length(sealed) FROM tombstones WHERE scope_tag=? AND key_tag=?", new String[]{scopeTag, tag})) {
            // No row for this scope and key returns null, which commit treats as not yet archived.
            if (!c.moveToFirst()) return null;
            if (c.getLong(3) < 28 || c.getLong(3) > 65600) throw new IOException("Archive ciphertext size unsupported");
            byte[] compressed = box.decrypt(c.getBlob(2), aad(tag));
            byte[] raw = null;
            try {
                // These caps match the write-side limit of 65536 bytes in commit.
                if (compressed.length > 65536) throw new IOException("Archive compressed size invalid");
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    // Decompression stops once the output would pass 65536 bytes, so a small gzip
                    // stream cannot expand without bound.
                    for (;;) { int n = in.read(chunk); if (n == -1) break; if (out.size() + n > 65536) throw new IOException("Archive payload too large"); out.write(chunk, 0, n); }
                    Arrays.fill(chunk, (byte) 0); raw = out.toByteArray();
                }
                JSONObject envelope = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                // The envelope needs exactly the six fields commit writes, version 1, no_replay
                // true and this archive's scope. A row copied in from another scope fails here
                // even if it decrypts.
                if (envelope.length() != 6 || envelope.getInt("version") != 1 || !Boolean.TRUE.equals(envelope.get("no_replay")) || !scope.equals(envelope.getString("scope"))) throw new IOException("Archive owner scope differs");
                String row = envelope.getString("original_intent"), state = envelope.getString("terminal_state"), id = envelope.getString("remote_id");
                JSONObject intent = new JSONObject(row);
                // Each column is re-derived from the decrypted intent: im_tag from its im_key and
                // source_sha from the exact row text. A column edited on disk therefore no longer
                // matches.
                if (!key.equals(intent.getString("upload_key")) || !intent.getString("im_key").matches("native3_" + owner + "_[a-f0-9]{32}") || !c.getString(0).equals(sha(scope + "\0" + intent.getString("im_key"))) || !c.getString(1).equals(sha(row)) || !Arrays.asList("confirmed", "recalled").contains(state) || !MessageId.present(id)) throw new IOException("Archive immutable identity differs");
                return new Record(row, state, id);
            } finally {
                // Decrypted and decompressed buffers are zeroed on both success and failure.
                Arrays.fill(compressed, (byte) 0); if (raw != null) Arrays.fill(raw, (byte) 0);
            }
        }
    }
    /**
     * Opens, reads and closes the helper on each call. A missing key returns null and a malformed
     * key throws IllegalArgumentException.
     */
    public synchronized Record get(String key) throws Exception { try { return read(getReadableDatabase(), key); } finally { super.close(); } }
    /**
     * Returns the stored record. Calling again with the same key, row and id returns the existing
     * record instead of inserting a second one.
     */
    public synchronized Record commit(String key, String row, String state, String id) throws Exception {
        try {
            // The intent row is capped at 49152 UTF-8 bytes. The encoded envelope is checked
            // against the 64 KiB read limit before it is inserted.
            if (row == null || row.getBytes(StandardCharsets.UTF_8).length > 49152 || !Arrays.asList("confirmed", "recalled").contains(state) || !MessageId.present(id)) throw new IOException("Archive terminal proof invalid");
            JSONObject intent = new JSONObject(row); String imKey = intent.getString("im_key");
            // The intent must name this upload key and an IM key for this owner, flag both
            // attempts, carry a non-null receipt and have a non-empty message body.
            if (!key.equals(intent.getString("upload_key")) || !imKey.matches("native3_" + owner + "_[a-f0-9]{32}") || !intent.getBoolean("upload_attempted") || !intent.getBoolean("im_attempted") || intent.get("receipt") == JSONObject.NULL || intent.getString("message_body").isEmpty()) throw new IOException("Archive original intent incomplete");
            // The existence check and the insert share one transaction, so the insert acts on the
            // state the check saw.
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                Record existing = read(db, key); if (existing != null) {
                    // A stored tombstone with a different row or remote id is never overwritten.
                    if (!existing.row.equals(row) || !existing.remoteId.equals(id)) throw new IOException("Archive immutable conflict");
                    db.setTransactionSuccessful(); return existing;
                }
                byte[] raw = new JSONObject().put("version", 1).put("scope", scope).put("original_intent", row).put("terminal_state", state).put("remote_id", id).put("no_replay", true).toString().getBytes(StandardCharsets.UTF_8);
                byte[] compressed = null, sealed = null;
                try {
                    if (raw.length > 65536) throw new IOException("Archive payload too large");
                    // Closing the gzip stream before toByteArray writes the trailer that read
                    // needs to decompress.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(raw); } compressed = out.toByteArray();
                    if (compressed.length > 65536) throw new IOException("Archive compressed size invalid");
                    sealed = box.encrypt(compressed, aad(keyTag(key)));
                    ContentValues values = new ContentValues(); values.put("scope_tag", scopeTag); values.put("key_tag", keyTag(key)); values.put("im_tag", sha(scope + "\0" + imKey)); values.put("source_sha", sha(row)); values.put("sealed", sealed);
                    // The fault hook runs after the insert but before the transaction is marked
                    // successful.
                    db.insertOrThrow("tombstones", null, values); fault.at("archive_before_commit"); db.setTransactionSuccessful();
                } finally { Arrays.fill(raw, (byte) 0); if (compressed != null) Arrays.fill(compressed, (byte) 0); if (sealed != null) Arrays.fill(sealed, (byte) 0); }
            } finally { db.endTransaction(); }
            // get reopens the database and decrypts the row again, so the stored bytes must decode
            // to the same row and id before commit returns.
            fault.at("archive_after_commit"); Record confirmed = get(key);
            if (confirmed == null || !confirmed.row.equals(row) || !confirmed.remoteId.equals(id)) throw new IOException("Archive commit not confirmed"); return confirmed;
        } finally { super.close(); }
    }
}
