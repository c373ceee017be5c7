/*
 * Keeps a per-account SQLite queue of outgoing messages, stores each body encrypted with a
 * SecretBox bound to the owner uid and client id, and moves rows through delivery states. Callers
 * enqueue a body under a client id and page through unfinished rows with pending, pendingAfter or
 * waitingAfter. They claim a row with beginAttempt, then record the outcome with accepted,
 * outcomeUnknown, rejected, confirmedFromReadback or the recall methods. Most transitions are
 * checked by OutboxPolicy or OutboxDeliveryPolicy before the write. Database methods are
 * synchronized on the instance, directly or through the overloads that delegate to them.
 */
package com.miretia.nativev3.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.im.ClientMessageId;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.OutboxDeliveryPolicy;
import com.miretia.nativev3.im.OutboxPolicy;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountOutbox extends SQLiteOpenHelper {
    public static final class Item {
        public final String clientId, body, state, remoteId;
        public final boolean neverAttempted;
        public final long createdAt;
        /**
         * A stored state of "waiting" is reported as "queued" with neverAttempted true; any other
         * state, such as "sending", is kept as is with neverAttempted false.
         */
        private Item(String clientId, String body, String state, String remoteId, long createdAt) {
            this.clientId = clientId; this.body = body; this.neverAttempted = "waiting".equals(state);
            this.state = neverAttempted ? "queued" : state; this.remoteId = remoteId; this.createdAt = createdAt;
        }
        @Override public String toString() { return "OutboxItem[redacted]"; } // Opaque id/body excluded.
    }

    /**
     * Accepts 1 to 19 decimal digits with no leading zero, so "42" passes while "0", "042" or null
     * throw; only digits can therefore reach the database file name.
     */
    private static String checkedUid(String uid) {
        if (uid == null || !uid.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Invalid owner");
        return uid;
    }
    private final String uid; private final SecretBox box;
    public AccountOutbox(Context context, String uid, SecretBox box) {
        // The uid is checked inside the super call, before the helper exists, giving one
        // schema-version-2 file per owner, such as "native_v3_im_42.db".
        super(context, "native_v3_im_" + checkedUid(uid) + ".db", null, 2);
        this.uid = uid; this.box = box; setWriteAheadLoggingEnabled(true);
    }
    public String ownerUid() { return uid; }
    /**
     * remote_id is TEXT defaulting to '0', the value the queries treat as having no server ID. The
     * index covers the owner and state filters in created_at order used by the paging queries.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE outbox (client_id TEXT PRIMARY KEY,owner_uid TEXT NOT NULL,body BLOB NOT NULL,"
                + "fingerprint BLOB NOT NULL,state TEXT NOT NULL,remote_id TEXT NOT NULL DEFAULT '0',"
                + "created_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX outbox_owner_state ON outbox(owner_uid,state,created_at)");
    }
    /**
     * Only the 1-to-2 step is handled; any other pair throws, and the open fails instead of
     * dropping data.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Explicit preserved-data migration required");
        // Any remote_id that is not a non-negative integer aborts before the table is touched.
        // Throwing here rolls back the helper's upgrade transaction and leaves the old version in
        // place.
        try (Cursor integral = db.rawQuery("SELECT COUNT(*) FROM outbox WHERE typeof(remote_id)<>'integer' OR remote_id<0", null)) {
            if (!integral.moveToFirst() || integral.getLong(0) != 0) throw new SQLiteException("Original queue identifiers need recovery; upgrade preserved");
        }
        // The rename keeps the old rows while onCreate builds the TEXT-typed table. The index is
        // dropped because it keeps its name after the rename and would clash with the one onCreate
        // creates.
        db.execSQL("ALTER TABLE outbox RENAME TO outbox_pre_uint64");
        db.execSQL("DROP INDEX IF EXISTS outbox_owner_state");
        onCreate(db);
        // Copies every column in order and converts remote_id to text, so an integer 123 becomes
        // '123' and 0 becomes '0', matching the new no-ID value.
        db.execSQL("INSERT INTO outbox SELECT client_id,owner_uid,body,fingerprint,state,CAST(remote_id AS TEXT),created_at FROM outbox_pre_uint64");
        // Row counts must match before the old table is dropped; otherwise the exception rolls
        // back the whole upgrade.
        try (Cursor preserved = db.rawQuery("SELECT (SELECT COUNT(*) FROM outbox)=(SELECT COUNT(*) FROM outbox_pre_uint64)", null)) {
            if (!preserved.moveToFirst() || preserved.getInt(0) != 1) throw new SQLiteException("Original queue preservation failed");
        }
        db.execSQL("DROP TABLE outbox_pre_uint64");
    }
    /**
     * Associated data ties each ciphertext to its owner and row, for example uid 42 and client id
     * X give "42:X". A body moved to another row or account then fails to decrypt.
     */
    private byte[] aad(String id) { return (uid + ':' + id).getBytes(StandardCharsets.UTF_8); }

    /**
     * Creates the client id from the owner uid and returns it, so the caller can retry later with
     * the same id.
     */
    public synchronized String enqueue(String body) throws GeneralSecurityException {
        String clientId = ClientMessageId.create(uid);
        enqueue(clientId, body);
        return clientId;
    }
    /**
     * Makes enqueue idempotent per client id. The length limit counts UTF-16 chars, not encoded
     * bytes.
     */
    public synchronized void enqueue(String clientId, String body) throws GeneralSecurityException {
        if (!ClientMessageId.valid(clientId) || body == null || body.length() > 1_048_576) throw new IllegalArgumentException("Invalid message");
        // The SHA-256 of the plaintext is kept unencrypted beside the row, so a retry can be
        // compared without decrypting the stored body.
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor existing = db.rawQuery("SELECT fingerprint FROM outbox WHERE owner_uid=? AND client_id=?",
                    new String[]{uid, clientId})) {
                if (existing.moveToFirst()) {
                    // Uses a constant-time comparison. The same id with a different body throws;
                    // the same body commits without writing and returns, leaving the first row
                    // unchanged.
                    if (!MessageDigest.isEqual(fingerprint, existing.getBlob(0))) throw new IllegalStateException("Retry content changed");
                    db.setTransactionSuccessful();
                    return;
                }
            }
            ContentValues row = new ContentValues();
            row.put("client_id", clientId); row.put("owner_uid", uid);
            row.put("body", box.encrypt(body.getBytes(StandardCharsets.UTF_8), aad(clientId)));
            // New rows start as "waiting", which Item reports as "queued" with neverAttempted set;
            // remote_id takes the '0' default.
            row.put("fingerprint", fingerprint); row.put("state", "waiting");
            row.put("created_at", System.currentTimeMillis());
            db.insertOrThrow("outbox", null, row);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Returns up to limit rows in unfinished states, oldest first, with ties ordered by client id.
     * Confirmed, dismissed and recalled rows are left out. The limit is range-checked before it is
     * concatenated into the SQL, and any decryption failure throws for the whole page.
     */
    public synchronized List<Item> pending(int limit) throws GeneralSecurityException {
        if (limit < 1 || limit > 100) throw new IllegalArgumentException("Invalid limit");
        List<Item> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT client_id,body,state,remote_id,created_at FROM outbox "
                + "WHERE owner_uid=? AND state IN ('waiting','queued','sending','unknown','accepted','rejected') ORDER BY created_at,client_id LIMIT " + limit,
                new String[]{uid})) {
            while (cursor.moveToNext()) {
                String clientId = cursor.getString(0);
                String body = new String(box.decrypt(cursor.getBlob(1), aad(clientId)), StandardCharsets.UTF_8);
                result.add(new Item(clientId, body, cursor.getString(2), MessageId.optional(cursor.getString(3)), cursor.getLong(4)));
            }
        }
        return result;
    }
    /**
     * Returns null when no row matches.
     */
    public synchronized Item getByClientId(String clientId) throws GeneralSecurityException {
        if (!ClientMessageId.valid(clientId)) throw new IllegalArgumentException("Invalid original message key");
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body,state,remote_id,created_at FROM outbox WHERE owner_uid=? AND client_id=? LIMIT 1", new String[]{uid, clientId})) {
            if (!cursor.moveToFirst()) return null;
            byte[] encoded = cursor.getBlob(0);
            String body = new String(box.decrypt(encoded, aad(clientId)), StandardCharsets.UTF_8);
            return new Item(clientId, body, cursor.getString(1), MessageId.optional(cursor.getString(2)), cursor.getLong(3));
        }
    }
    /**
     * Matches only "accepted" rows with that remote ID, then reloads the full item through
     * getByClientId. The reentrant lock allows this nested call.
     */
    public synchronized Item unconfirmedForRemoteId(String remoteId) throws GeneralSecurityException {
        if (!MessageId.present(remoteId)) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT client_id FROM outbox WHERE owner_uid=? AND state='accepted' AND remote_id=? LIMIT 1",
                new String[]{uid, remoteId})) {
            return cursor.moveToFirst() ? getByClientId(cursor.getString(0)) : null;
        }
    }
    /**
     * Keyset paging over never-attempted rows without a server ID, strictly after (createdAt,
     * clientId). Starting at 0 and "" returns rows with a positive created_at, and passing the
     * last item's createdAt and clientId fetches the next page.
     */
    public synchronized List<Item> waitingAfter(long createdAt, String clientId, int limit) throws GeneralSecurityException {
        if (createdAt < 0 || clientId == null || (!clientId.isEmpty() && !ClientMessageId.valid(clientId)) || limit < 1 || limit > 100)
            throw new IllegalArgumentException("Invalid waiting cursor");
        List<Item> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT client_id,body,state,remote_id,created_at FROM outbox "
                + "WHERE owner_uid=? AND state='waiting' AND remote_id='0' AND "
                + "(created_at>? OR (created_at=? AND client_id>?)) ORDER BY created_at,client_id LIMIT " + limit,
                new String[]{uid, Long.toString(createdAt), Long.toString(createdAt), clientId})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                result.add(new Item(id, new String(box.decrypt(cursor.getBlob(1), aad(id)), StandardCharsets.UTF_8),
                        cursor.getString(2), MessageId.optional(cursor.getString(3)), cursor.getLong(4)));
            }
        }
        return result;
    }
    /**
     * Same keyset cursor as waitingAfter, but over the unfinished states that pending uses.
     */
    public synchronized List<Item> pendingAfter(long createdAt, String clientId, int limit) throws GeneralSecurityException {
        if (createdAt < 0 || clientId == null || (!clientId.isEmpty() && !ClientMessageId.valid(clientId)) || limit < 1 || limit > 100)
            throw new IllegalArgumentException("Invalid pending cursor");
        List<Item> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT client_id,body,state,remote_id,created_at FROM outbox WHERE owner_uid=? AND state IN ('waiting','queued','sending','unknown','accepted','rejected') AND "
                + "(created_at>? OR (created_at=? AND client_id>?)) ORDER BY created_at,client_id LIMIT " + limit,
                new String[]{uid, Long.toString(createdAt), Long.toString(createdAt), clientId})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                result.add(new Item(id, new String(box.decrypt(cursor.getBlob(1), aad(id)), StandardCharsets.UTF_8),
                        cursor.getString(2), MessageId.optional(cursor.getString(3)), cursor.getLong(4)));
            }
        }
        return result;
    }

    /**
     * A server ID is required here, so the row keeps the ID that later recall and readback lookups
     * match on.
     */
    public synchronized void accepted(String clientId, String remoteId) {
        if (!MessageId.present(remoteId)) throw new IllegalArgumentException("Missing persisted message ID");
        update(clientId, "accepted", remoteId);
    }
    /**
     * Returns false when the row is missing or OutboxDeliveryPolicy refuses; otherwise it moves
     * the row to "sending" inside one transaction.
     */
    public synchronized boolean beginAttempt(String clientId, boolean backgroundRecovery) {
        if (!ClientMessageId.valid(clientId)) throw new IllegalArgumentException("Invalid original message key");
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            String state; String remoteId;
            try (Cursor cursor = db.rawQuery("SELECT state,remote_id FROM outbox WHERE owner_uid=? AND client_id=?", new String[]{uid, clientId})) {
                if (!cursor.moveToFirst()) return false;
                state = cursor.getString(0); remoteId = MessageId.optional(cursor.getString(1));
            }
            if (!OutboxDeliveryPolicy.begin(state, remoteId, backgroundRecovery)) return false;
            ContentValues row = new ContentValues(); row.put("state", "sending");
            // Compare-and-swap on the state that was just read.
            boolean ok = db.update("outbox", row, "owner_uid=? AND client_id=? AND state=?",
                    new String[]{uid, clientId, state}) == 1;
            // Commits only when exactly one row changed. Otherwise endTransaction rolls back and
            // the caller gets false.
            if (ok) db.setTransactionSuccessful(); return ok;
        } finally { db.endTransaction(); }
    }
    /**
     * Puts a "sending" row that never got a server ID back to "waiting", bypassing OutboxPolicy. A
     * missing row or any other state makes this a silent no-op.
     */
    public synchronized void retryUnconnectedFirstAttempt(String clientId) {
        ContentValues row = new ContentValues(); row.put("state", "waiting");
        getWritableDatabase().update("outbox", row, "owner_uid=? AND client_id=? AND state='sending' AND remote_id='0'",
                new String[]{uid, clientId});
    }
    public synchronized void confirmedFromReadback(String clientId, String remoteId) {
        if (!MessageId.present(remoteId)) throw new IllegalArgumentException("Invalid readback ID");
        update(clientId, "confirmed", remoteId);
    }
    /**
     * '0' is the table's no-ID value, passed here because a rejection carries no server ID.
     */
    public synchronized void rejected(String clientId) { update(clientId, "rejected", "0"); }
    /**
     * Returns true when the row is absent or already dismissed, and false when the given body
     * differs from the decrypted one or OutboxPolicy refuses. A body that is not a JSON object
     * throws JSONException.
     */
    public synchronized boolean dismissPendingMessage(String clientId, String body) throws GeneralSecurityException, JSONException {
        Item row = getByClientId(clientId);
        if (row == null) return true;
        if (!row.body.equals(body)) return false;
        if ("dismissed".equals(row.state)) return true;
        String type = new JSONObject(body).optString("msg_type");
        if (!OutboxPolicy.canDismissPending(type, row.state, row.remoteId)) return false;
        ContentValues values = new ContentValues();
        values.put("state", "dismissed");
        // Only rows without a server-assigned ID are dismissed locally.
        return getWritableDatabase().update("outbox", values, "owner_uid=? AND client_id=? AND remote_id='0'",
                new String[]{uid, clientId}) == 1;
    }
    /**
     * Records that the send outcome could not be determined and passes the no-ID value '0'.
     */
    public synchronized void outcomeUnknown(String clientId) { update(clientId, "unknown", "0"); }
    /**
     * Unlike update, a missing row or a denied transition throws here. The check and the write
     * share one transaction.
     */
    public synchronized void recalledFromReadback(String clientId, String remoteId) throws GeneralSecurityException {
        if (!MessageId.present(remoteId) || !ClientMessageId.valid(clientId)) throw new IllegalArgumentException("Original recall identity missing");
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            try (Cursor cursor = db.rawQuery("SELECT state,remote_id FROM outbox WHERE owner_uid=? AND client_id=?", new String[]{uid, clientId})) {
                if (!cursor.moveToFirst()) throw new IllegalStateException("Outbox item not found");
                if (!OutboxPolicy.allow(cursor.getString(0), "recalled", MessageId.optional(cursor.getString(1)), remoteId))
                    throw new IllegalStateException("Original recall transition denied");
            }
            ContentValues row = new ContentValues(); row.put("state", "recalled"); row.put("remote_id", remoteId);
            byte[] tombstone = "{\"status\":\"recalled\"}".getBytes(StandardCharsets.UTF_8);
            // Overwrites the stored body with an encrypted tombstone, so the recalled text no
            // longer stays in the queue.
            row.put("body", box.encrypt(tombstone, aad(clientId)));
            if (db.update("outbox", row, "owner_uid=? AND client_id=?", new String[]{uid, clientId}) != 1)
                throw new IllegalStateException("Outbox owner mismatch");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Collects matching client ids and closes the cursor before any writes. Each recall then runs
     * in its own transaction, and the first denial throws and stops the rest. The lookup uses
     * MessageId.positive(remoteId), while the writes store remoteId as given.
     */
    public synchronized void recalledByRemoteId(String remoteId) throws GeneralSecurityException {
        if (!MessageId.present(remoteId)) throw new IllegalArgumentException("Recall ID missing");
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT client_id FROM outbox WHERE owner_uid=? AND remote_id=?",
                new String[]{uid, MessageId.positive(remoteId)})) { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
        for (String id : ids) recalledFromReadback(id, remoteId);
    }

    /**
     * Reads the current state, then writes without a transaction, relying on the instance lock. A
     * missing row throws, while a transition refused by OutboxPolicy returns silently without
     * writing.
     */
    private void update(String clientId, String state, String remoteId) {
        if (!ClientMessageId.valid(clientId)) throw new IllegalArgumentException("Invalid message ID");
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT state,remote_id FROM outbox WHERE owner_uid=? AND client_id=?", new String[]{uid, clientId})) {
            if (!cursor.moveToFirst()) throw new IllegalStateException("Outbox item not found");
            if (!OutboxPolicy.allow(cursor.getString(0), state, MessageId.optional(cursor.getString(1)), remoteId)) return;
        }
        ContentValues row = new ContentValues(); row.put("state", state);
        // The stored remote ID is only replaced by a present one.
        if (MessageId.present(remoteId)) row.put("remote_id", remoteId);
        // Throws if the row was not found when the write ran.
        if (getWritableDatabase().update("outbox", row, "owner_uid=? AND client_id=?", new String[]{uid, clientId}) != 1)
            throw new IllegalStateException("Outbox item not found");
    }

    /**
     * The long overloads convert the ID to decimal text, so 123L becomes "123", and delegate to
     * the synchronized String versions.
     */
    public void accepted(String clientId, long remoteId) { accepted(clientId, Long.toString(remoteId)); }
    public void confirmedFromReadback(String clientId, long remoteId) { confirmedFromReadback(clientId, Long.toString(remoteId)); }
    public void recalledFromReadback(String clientId, long remoteId) throws GeneralSecurityException {
        recalledFromReadback(clientId, Long.toString(remoteId));
    }
    public void recalledByRemoteId(long remoteId) throws GeneralSecurityException {
        recalledByRemoteId(Long.toString(remoteId));
    }
}
