/*
 * Keeps at most one learning intent row per owner and stream in a local SQLite database, with the
 * intent sealed by SecretBox, so an unfinished command can be checked after a restart. Callers use
 * claim to store a new intent as persisted, beforeDispatch to mark it dispatching before sending,
 * and resolve once the outcome is known, which drops the sealed payload; pending reads back the
 * current unresolved intent. Each write is reread and decoded to confirm it landed as intended,
 * and every public method is synchronized on the store. A failure marks the store poisoned and
 * closes the database so that a later call reopens it.
 */
package com.miretia.nativev3.learning;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/** Durable original-field learning intent gate; encrypted at rest. */
public final class LearningOperationStore {
    private final Rows rows;
    private final Codec codec;
    /**
     * Set when an operation fails; cleared once rows.restore succeeds, either at once in failed or
     * at the start of the next call through healthy.
     */
    private boolean poisoned;

    public LearningOperationStore(Context context) {
        this(context, "native_v31_learning_pending.db");
    }

    LearningOperationStore(Context context, String name) {
        this(new SqliteRows(context, name), new AndroidCodec());
    }

    LearningOperationStore(Rows rows, Codec codec) {
        this.rows = rows;
        this.codec = codec;
    }

    /**
     * For SqliteRows, restore closes the helper, and SQLiteOpenHelper reopens the database on its
     * next access.
     */
    public synchronized void close() throws Exception { rows.restore(); }
    private static void scope(String uid, String stream) {
        Learning.id(uid, false);
        if (!Arrays.asList("admin", "recent").contains(stream)) {
            throw new IllegalArgumentException("Learning stream required");
        }
    }
    private void healthy() throws Exception {
        if (poisoned) {
            rows.restore();
            poisoned = false;
        }
    }
    /**
     * Tries to reset the connection and then rethrows the original exception; a failing restore
     * leaves poisoned set and is attached as suppressed, so healthy retries it before the next
     * operation.
     */
    private void failed(Exception cause) throws Exception {
        poisoned = true;
        try {
            rows.restore();
            poisoned = false;
        } catch (Exception restore) {
            cause.addSuppressed(restore);
        }
        throw cause;
    }

    /**
     * Builds a length-prefixed string in sorted key order, with each key and value written as its
     * UTF-8 byte length, a colon and the text, so key ab with value c gives 2:ab1:c and field
     * boundaries cannot shift. The SHA-256 digest comes back as 64 lowercase hex characters, the
     * form decoded checks.
     */
    private static String hash(LearningOperation.Intent intent) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(intent.fields).entrySet()) {
            b.append(e.getKey().getBytes(StandardCharsets.UTF_8).length).append(':').append(e.getKey())
                    .append(e.getValue().getBytes(StandardCharsets.UTF_8).length).append(':').append(e.getValue());
        }
        StringBuilder out = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format(Locale.ROOT, "%02x", x & 255));
        }
        return out.toString();
    }

    private LearningOperation.Intent decoded(Row row) throws Exception {
        // A missing row or a resolved one means nothing is pending.
        if (row == null || row.state.equals("resolved")) {
            return null;
        }
        scope(row.uid, row.stream);
        // Unresolved rows must be in one of the two active states, with a sealed payload and a
        // well-formed hash, before opening is attempted.
        if (!Arrays.asList("persisted", "dispatching").contains(row.state)
                || row.sealed == null || !row.hash.matches("[a-f0-9]{64}")) {
            throw new IllegalStateException("Unconfirmed learning row");
        }
        // AndroidCodec decrypts using the row identity and rebuilds the Intent; the checks below
        // also compare the recomputed hash with the stored one.
        LearningOperation.Intent opened = codec.open(row);
        if (!opened.uid.equals(row.uid) || !opened.stream.equals(row.stream)
                || !opened.key.equals(row.key) || !hash(opened).equals(row.hash)) {
            throw new IllegalStateException("Learning intent identity mismatch");
        }
        return opened;
    }

    /**
     * Returns the stored row only when it holds this exact intent, with the same key and identical
     * fields; used both before a transition and to confirm it afterwards.
     */
    private Row original(LearningOperation.Intent intent) throws Exception {
        Row row = rows.read(intent.uid, intent.stream);
        LearningOperation.Intent opened = decoded(row);
        if (opened == null || !opened.key.equals(intent.key) || !opened.fields.equals(intent.fields)) {
            throw new IllegalStateException("Original durable learning intent required");
        }
        return row;
    }

    /**
     * scope runs outside the try, so an invalid uid or stream throws without poisoning the store;
     * the return after failed is never reached because failed always throws.
     */
    public synchronized LearningOperation.Intent pending(String uid, String stream) throws Exception {
        scope(uid, stream);
        healthy();
        try {
            return decoded(rows.read(uid, stream));
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public synchronized void claim(LearningOperation.Intent intent) throws Exception {
        healthy();
        try {
            // An unresolved intent for the same owner and stream blocks a new claim until it is
            // resolved.
            if (decoded(rows.read(intent.uid, intent.stream)) != null) {
                throw new IllegalStateException("上次学习操作结果待核对");
            }
            String h = hash(intent);
            // Rereading through original proves that the stored row decrypts and matches the
            // claimed intent.
            rows.claim(new Row(intent.uid, intent.stream, intent.key, h, "persisted", codec.seal(intent, h)));
            original(intent);
        } catch (Exception e) {
            failed(e);
        }
    }
    public synchronized void beforeDispatch(LearningOperation.Intent intent) throws Exception {
        healthy();
        try {
            Row row = original(intent);
            // The update matches on request id and hash, and the reread must show dispatching
            // before the caller may send.
            rows.dispatch(row);
            if (!original(intent).state.equals("dispatching")) {
                throw new IllegalStateException("Learning dispatch durability not confirmed");
            }
        } catch (Exception e) {
            failed(e);
        }
    }

    public synchronized void resolve(LearningOperation.Intent intent) throws Exception {
        healthy();
        try {
            // Resolving works from either persisted or dispatching; the reread must show the same
            // key and hash, state resolved and no sealed payload.
            Row row = original(intent);
            rows.resolve(row);
            Row resolved = rows.read(intent.uid, intent.stream);
            if (resolved == null || !resolved.key.equals(intent.key)
                    || !resolved.hash.equals(row.hash) || !resolved.state.equals("resolved")
                    || resolved.sealed != null) {
                throw new IllegalStateException("Learning resolution durability not confirmed");
            }
        } catch (Exception e) {
            failed(e);
        }
    }

    /**
     * Snapshot of one active-table row; the sealed bytes are cloned on construction, so later
     * changes to the caller's array do not reach it.
     */
    static final class Row {
        final String uid, stream, key, hash, state;
        final byte[] sealed;
        Row(String uid, String stream, String key, String hash, String state, byte[] sealed) {
            this.uid = uid; this.stream = stream; this.key = key; this.hash = hash; this.state = state;
            this.sealed = sealed == null ? null : sealed.clone();
        }
    }

    interface Rows {
        Row read(String uid, String stream) throws Exception;
        void claim(Row row) throws Exception;
        void dispatch(Row row) throws Exception;
        void resolve(Row row) throws Exception;
        void restore() throws Exception;
    }

    interface Codec {
        byte[] seal(LearningOperation.Intent intent, String hash) throws Exception;
        LearningOperation.Intent open(Row row) throws Exception;
    }

    /**
     * beforeCommit runs inside each transaction before it is marked successful, so an exception
     * there rolls it back; afterCommit runs once the transaction has ended.
     */
    interface CommitProbe {
        void beforeCommit(String operation) throws Exception;
        default void afterCommit(String operation) throws Exception {}
    }

    static final class SqliteRows extends SQLiteOpenHelper implements Rows {
        private final CommitProbe probe;

        SqliteRows(Context c, String n) {
            this(c, n, null);
        }

        SqliteRows(Context c, String n, CommitProbe probe) {
            super(c.getApplicationContext(), checked(n), null, 1);
            // A probe is accepted only with a QA-pattern database name, never with the production
            // file name.
            if (probe != null && !n.matches("native_v31_learning_qa_[a-f0-9]{8}\\.db")) {
                throw new IllegalArgumentException("Commit fault injection is QA only");
            }
            this.probe = probe;
        }

        /**
         * Only the fixed production name or a QA name with eight lowercase hex digits is accepted.
         */
        private static String checked(String name) {
            if (!name.equals("native_v31_learning_pending.db")
                    && !name.matches("native_v31_learning_qa_[a-f0-9]{8}\\.db")) {
                throw new IllegalArgumentException("Private learning database required");
            }
            return name;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Full synchronous mode is set and then read back; SQLite reports FULL as 2, and any
            // other value aborts opening.
            db.execSQL("PRAGMA synchronous=FULL");
            try (Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
                if (!cursor.moveToFirst() || cursor.getInt(0) != 2) {
                    throw new IllegalStateException("Full learning durability unavailable");
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key allows one row per owner and stream, and the CHECK constraints
            // refuse a resolved row that still holds a payload or an active row without one.
            db.execSQL("CREATE TABLE active("
                    + "owner TEXT NOT NULL,stream TEXT NOT NULL,request_id TEXT NOT NULL,"
                    + "intent_hash TEXT NOT NULL,state TEXT NOT NULL,sealed BLOB,"
                    + "PRIMARY KEY(owner,stream),CHECK(state IN ('persisted','dispatching','resolved')),"
                    + "CHECK((state='resolved' AND sealed IS NULL) OR(state<>'resolved' AND sealed IS NOT NULL)))");
            // Records each request id claimed per owner; nothing here deletes from it, so a
            // request id cannot be claimed again after its intent is resolved.
            db.execSQL("CREATE TABLE request_keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,"
                    + "PRIMARY KEY(owner,request_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old, int next) {
            // Version 1 is the only schema, and any version change throws instead of altering
            // stored intents.
            throw new IllegalStateException("Explicit preserving learning migration required");
        }

        @Override
        public Row read(String uid, String stream) {
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT request_id,intent_hash,state,sealed FROM active WHERE owner=? AND stream=?",
                    new String[] {uid, stream})) {
                // The uid and stream passed in are copied into the Row, and an empty result yields
                // null.
                return c.moveToFirst() ? new Row(
                        uid, stream, c.getString(0), c.getString(1), c.getString(2),
                        c.isNull(3) ? null : c.getBlob(3)) : null;
            }
        }

        private interface Change { void apply(SQLiteDatabase db) throws Exception; }
        /**
         * Runs change in one transaction; if change or beforeCommit throws, endTransaction rolls
         * back and afterCommit is skipped.
         */
        private void transaction(String operation, Change change) throws Exception {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                change.apply(db);
                if (probe != null) probe.beforeCommit(operation);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (probe != null) probe.afterCommit(operation);
        }

        @Override
        public void claim(Row row) throws Exception {
            transaction("claim", db -> {
                // Rereading inside the transaction makes the unresolved check and the inserts see
                // the same state.
                Row old = read(row.uid, row.stream);
                if (old != null && !old.state.equals("resolved")) {
                    throw new IllegalStateException("Unresolved learning intent");
                }
                ContentValues key = new ContentValues();
                key.put("owner", row.uid); key.put("request_id", row.key);
                // insertOrThrow fails on a repeated owner and request id, which rolls back the
                // whole claim.
                db.insertOrThrow("request_keys", null, key);
                // Conflict mode 5 is replace, overwriting a resolved row in the same owner and
                // stream slot; a negative row id means the insert failed.
                if (db.insertWithOnConflict("active", null, values(row, "persisted", row.sealed), 5) < 0L) {
                    throw new IllegalStateException("Learning intent could not be saved");
                }
            });
        }
        private ContentValues values(Row row, String state, byte[] sealed) {
            ContentValues v = new ContentValues();
            v.put("owner", row.uid); v.put("stream", row.stream); v.put("request_id", row.key);
            v.put("intent_hash", row.hash); v.put("state", state);
            if (sealed == null) v.putNull("sealed"); else v.put("sealed", sealed);
            return v;
        }
        private void update(Row row, String state, byte[] sealed) throws Exception {
            // The where clause requires the row still to hold this request id and hash and to be
            // unresolved, and exactly one row must change.
            transaction(state.equals("resolved") ? "resolve" : "dispatch", db -> {
                String where = "owner=? AND stream=? AND request_id=? AND intent_hash=? "
                        + "AND state IN ('persisted','dispatching')";
                if (db.update("active", values(row, state, sealed), where, new String[]{
                        row.uid, row.stream, row.key, row.hash}) != 1) {
                    throw new IllegalStateException("Original learning database row changed");
                }
            });
        }

        @Override
        public void dispatch(Row row) throws Exception { update(row, "dispatching", row.sealed); }
        @Override
        public void resolve(Row row) throws Exception { update(row, "resolved", null); }
        @Override
        public void restore() { close(); }
    }

    static final class AndroidCodec implements Codec {
        private final SecretBox box = new SecretBox("com.miretia.reai3");

        /**
         * Built from the row identity at both seal and open, so the two calls pass identical bytes
         * only while owner, stream, request id and hash are unchanged.
         */
        private byte[] aad(String uid, String stream, String key, String hash) {
            return ("learning31:" + uid + ":" + stream + ":" + key + ":" + hash)
                    .getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public byte[] seal(LearningOperation.Intent intent, String hash) throws Exception {
            // Only the fields map is sealed; uid and key come back from the row on open.
            return box.encrypt(new JSONObject().put("fields", new JSONObject(intent.fields)).toString()
                    .getBytes(StandardCharsets.UTF_8), aad(intent.uid, intent.stream, intent.key, hash));
        }

        @Override
        public LearningOperation.Intent open(Row row) throws Exception {
            JSONObject fields = new JSONObject(new String(box.decrypt(row.sealed, aad(
                    row.uid, row.stream, row.key, row.hash)), StandardCharsets.UTF_8)).getJSONObject("fields");
            Map<String, String> values = new TreeMap<>();
            Iterator<String> names = fields.keys();
            while (names.hasNext()) {
                String name = names.next();
                // readString rejects non-string values, and the rebuilt map goes through the
                // Intent constructor, so a decrypted payload gets the same validation as a fresh
                // request.
                values.put(name, LearningOperation.readString(fields, name));
            }
            return new LearningOperation.Intent(row.uid, row.key, values);
        }
    }
}
