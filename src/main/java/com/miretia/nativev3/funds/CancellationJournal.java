/*
 * Keeps a durable, encrypted record of withdraw-cancellation commands per owner in SQLite: a
 * permanent_keys row that is never deleted holds each command key with its confirmation, payload
 * hash and eventual receipt, and an active row holds the sealed command while it is unresolved.
 * remember inserts both rows, and dispatch moves the active row from prepared to dispatching. Then
 * resolve (with a receipt) or retire (with a no-execution proof) writes receipt_id and deletes the
 * active row, or abandonUnsent drops a still-prepared row. Each of those steps first re-reads and
 * decrypts the active row and checks that it equals the caller's intent. Public methods are
 * synchronized, and a failure in dispatch or retire sets a flag that blocks every later call on
 * the instance.
 */
package com.miretia.nativev3.funds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Dedicated sealed original-command state and permanent-key journal. Every
 * operation closes the database when it is done; a failed dispatch or
 * retirement poisons this instance so that recovery needs a fresh one.
 */
public final class CancellationJournal extends SQLiteOpenHelper {

    /**
     * Encrypts and decrypts the sealed column, always with the aad built from the row's owner uid
     * and command key.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    private Runnable fixtureBeforeFreshDispatchRead;
    private Runnable fixtureBeforeFreshRetirementRead;

    /**
     * Set only by dispatch or retire when any of their steps fails, including close; it is never
     * cleared, so healthy rejects every later call and a new instance must be built.
     */
    private boolean poisoned;

    /**
     * Guard called first by every public method.
     */
    private void healthy() {
        if (poisoned) {
            throw new IllegalStateException(
                    "Original cash journal requires fresh-instance recovery");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        database.execSQL("PRAGMA synchronous=FULL");
        try (Cursor cursor = database.rawQuery("PRAGMA synchronous", null)) {
            if (!cursor.moveToFirst() || cursor.getInt(0) != 2) {
                throw new IllegalStateException(
                        "Full cash intent durability unavailable");
            }
        }
    }

    public CancellationJournal(Context context) {
        // Uses the application context so the helper never holds on to an activity.
        super(context.getApplicationContext(),
                "native_v31_withdraw_cancel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The composite primary key lets a command key be recorded once per owner for good;
        // receipt_id stays NULL until resolve stores the backend receipt id or retire stores the
        // retired marker.
        database.execSQL("CREATE TABLE permanent_keys("
                + "owner TEXT NOT NULL,command_key TEXT NOT NULL,"
                + "confirmation TEXT NOT NULL,payload_sha TEXT NOT NULL,"
                + "receipt_id TEXT,PRIMARY KEY(owner,command_key))");
        // Owner is the primary key, so each owner has at most one unresolved command, stored with
        // its encrypted body and its state.
        database.execSQL("CREATE TABLE active("
                + "owner TEXT PRIMARY KEY,command_key TEXT NOT NULL,"
                + "payload_sha TEXT NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN ('prepared','dispatching')),"
                + "sealed BLOB NOT NULL)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase database,
                          int oldVersion, int newVersion) {
        // Refuses any schema change, so a default upgrade can never drop or rewrite stored
        // financial rows.
        throw new IllegalStateException(
                "Explicit preserving financial migration required");
    }

    private byte[] aad(String uid, String key) {
        // For example, uid u1 and key k9 give the UTF-8 bytes of withdraw-cancel:u1:k9; remember
        // seals with these bytes and pending opens with the same ones, taken from the row's own
        // columns.
        return ("withdraw-cancel:" + uid + ":" + key)
                .getBytes(StandardCharsets.UTF_8);
    }

    private CancellationContract.Intent pending(
            SQLiteDatabase database,
            CancellationContract.Owner owner) throws Exception {
        // Runs on the caller's connection, so callers inside a transaction see their own
        // uncommitted writes; returns null when the owner has no active row.
        try (Cursor cursor = database.query("active",
                new String[]{"command_key", "payload_sha", "state",
                        "sealed"},
                "owner=?", new String[]{owner.uid}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String key = cursor.getString(0);
            String state = cursor.getString(2);
            // Rejects a state outside the CHECK set, a NULL blob or a blob above 32,768 bytes
            // before any decryption; remember caps the plaintext at 16,384 bytes.
            if (!(state.equals("prepared") || state.equals("dispatching"))
                    || cursor.isNull(3)
                    || cursor.getBlob(3).length > 32_768) {
                throw new IllegalStateException(
                        "Original command storage requires reconciliation");
            }
            byte[] plain = box.decrypt(cursor.getBlob(3),
                    aad(owner.uid, key));
            try {
                CancellationContract.Intent intent = CancellationCodec.unpack(
                        new JSONObject(new String(plain,
                                StandardCharsets.UTF_8)), owner);
                // The decoded intent must carry the same key and payload hash as the row's plain
                // columns, because later updates and deletes match on those columns, not on the
                // sealed content.
                if (!key.equals(intent.commandKey)
                        || !cursor.getString(1).equals(intent.payloadHash)) {
                    throw new IllegalStateException(
                            "Original command changed");
                }
                return intent;
            } finally {
                // Wipes the decrypted bytes whether unpacking succeeds or throws.
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public synchronized CancellationContract.Intent pending(
            CancellationContract.Owner owner) throws Exception {
        healthy();
        // Opens, reads and closes every time; a decryption or mismatch error propagates without
        // setting poisoned.
        try { return pending(getReadableDatabase(), owner); } finally { close(); }
    }

    private void same(
            SQLiteDatabase database,
            CancellationContract.Intent intent) throws Exception {
        // Passes null to intent.same when the owner has no active row, and throws unless the
        // re-read, decrypted command equals the intent.
        if (!intent.same(pending(database,
                intent.preparation.owner))) {
            throw new IllegalStateException(
                    "Exact original sealed command required");
        }
    }

    /**
     * Records a new command with both inserts in one transaction, so the permanent key and the
     * prepared active row either both exist or neither does.
     */
    public synchronized void remember(
            CancellationContract.Intent intent) throws Exception {
        healthy();
        byte[] plain = CancellationCodec.pack(intent)
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = null;
        try {
            // The limit applies to the UTF-8 JSON length: a 16,384-byte payload passes and 16,385
            // bytes is rejected before encryption.
            if (plain.length > 16_384) {
                throw new IllegalStateException(
                        "Original command too large");
            }
            encrypted = box.encrypt(plain,
                    aad(intent.preparation.owner.uid,
                            intent.commandKey));
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                // Any active row for this owner, even one with a different key, blocks the insert;
                // decrypting that row also surfaces a corrupted one as an exception.
                if (pending(database,
                        intent.preparation.owner) != null) {
                    throw new IllegalStateException(
                            "Previous original command unresolved");
                }
                ContentValues permanent = new ContentValues();
                permanent.put("owner",
                        intent.preparation.owner.uid);
                permanent.put("command_key", intent.commandKey);
                permanent.put("confirmation",
                        intent.preparation.confirmation);
                permanent.put("payload_sha", intent.payloadHash);
                // Fails on a duplicate owner and key, so a command key is accepted only once, even
                // after its earlier active row was resolved or abandoned.
                database.insertOrThrow("permanent_keys", null,
                        permanent);
                ContentValues runtime = new ContentValues();
                runtime.put("owner",
                        intent.preparation.owner.uid);
                runtime.put("command_key", intent.commandKey);
                runtime.put("payload_sha", intent.payloadHash);
                runtime.put("state", "prepared");
                runtime.put("sealed", encrypted);
                database.insertOrThrow("active", null, runtime);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // Wipes the plaintext and ciphertext and closes even when an insert fails; unlike
            // dispatch, a failure here does not set poisoned.
            Arrays.fill(plain, (byte) 0);
            if (encrypted != null) {
                Arrays.fill(encrypted, (byte) 0);
            }
            close();
        }
    }

    /**
     * Returns true while the matching active row is still prepared and false once it is
     * dispatching; throws when the sealed command differs or no row matches.
     */
    public synchronized boolean neverDispatched(
            CancellationContract.Intent intent) throws Exception {
        healthy();
        try {
            SQLiteDatabase database = getReadableDatabase();
            same(database, intent);
            try (Cursor row = database.rawQuery(
                    "SELECT state FROM active WHERE owner=? "
                            + "AND command_key=? AND payload_sha=?",
                    new String[]{intent.preparation.owner.uid,
                            intent.commandKey, intent.payloadHash})) {
                if (!row.moveToFirst()) {
                    throw new IllegalStateException(
                            "Original command absent");
                }
                return row.getString(0).equals("prepared");
            }
        } finally {
            close();
        }
    }

    /**
     * Commits the prepared-to-dispatching change, closes, then re-reads through a new connection
     * to confirm that the change reached storage.
     */
    public synchronized void dispatch(
            CancellationContract.Intent intent) throws Exception {
        healthy();
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                same(database, intent);
                ContentValues update = new ContentValues();
                update.put("state", "dispatching");
                // The state='prepared' condition lets the transition happen once: a second
                // dispatch of the same command updates 0 rows and throws.
                if (database.update("active", update,
                        "owner=? AND command_key=? "
                                + "AND payload_sha=? AND state='prepared'",
                        new String[]{
                                intent.preparation.owner.uid,
                                intent.commandKey,
                                intent.payloadHash}) != 1) {
                    throw new IllegalStateException(
                            "Original command already dispatched or unknown");
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Closing first makes getReadableDatabase open a new connection, so the check reads
            // committed storage rather than the writer's handle.
            close();
            if (fixtureBeforeFreshDispatchRead != null) {
                fixtureBeforeFreshDispatchRead.run();
            }
            SQLiteDatabase reader = getReadableDatabase();
            // The re-read repeats the sealed-command comparison and then requires state
            // dispatching.
            same(reader, intent);
            try (Cursor verify = reader.rawQuery(
                    "SELECT state FROM active WHERE owner=? "
                            + "AND command_key=? AND payload_sha=?",
                    new String[]{intent.preparation.owner.uid,
                            intent.commandKey, intent.payloadHash})) {
                if (!verify.moveToFirst()
                        || !"dispatching".equals(verify.getString(0))) {
                    throw new IllegalStateException(
                            "Original withdraw cancellation dispatch not durably re-read");
                }
            }
        } catch (Exception error) {
            // A failure, even one after the update committed, leaves this instance unsure of the
            // stored state, so it is poisoned and the error rethrown.
            poisoned = true;
            throw error;
        } finally {
            // A failing close also poisons, and its exception replaces any error already thrown
            // from the try block.
            try { close(); } catch (RuntimeException error) {
                poisoned = true;
                throw error;
            }
        }
    }

    /**
     * Stores a backend receipt and deletes the active row in one transaction; calling again with
     * the same receipt commits nothing new and returns, and failures here do not poison.
     */
    public synchronized void resolve(
            CancellationContract.Intent intent,
            CancellationContract.Receipt receipt) throws Exception {
        healthy();
        // The receipt must be non-null and bound to an intent equal to this one.
        if (receipt == null || !receipt.intent.same(intent)) {
            throw new IllegalStateException(
                    "Bound original receipt required");
        }
        SQLiteDatabase database;
        // If opening or starting the transaction throws, the helper is closed here, because the
        // finally below only covers the transaction body.
        try {
            database = getWritableDatabase();
            database.beginTransaction();
        } catch (Throwable error) {
            close();
            throw error;
        }
        try {
            boolean alreadyArchived;
            try (Cursor existing = database.rawQuery(
                    "SELECT confirmation,payload_sha,receipt_id "
                            + "FROM permanent_keys WHERE owner=? "
                            + "AND command_key=?",
                    new String[]{intent.preparation.owner.uid,
                            intent.commandKey})) {
                // A row with a non-NULL receipt_id counts as archived; a missing row or a NULL
                // receipt_id takes the first-time path.
                alreadyArchived = existing.moveToFirst()
                        && !existing.isNull(2);
                // An archived row must match the confirmation, the payload hash and exactly this
                // receipt id, so a key already retired with the retired marker makes resolve
                // throw.
                if (alreadyArchived
                        && (!intent.preparation.confirmation.equals(
                        existing.getString(0))
                        || !intent.payloadHash.equals(
                        existing.getString(1))
                        || !receipt.commandId.equals(
                        existing.getString(2)))) {
                    throw new IllegalStateException(
                            "Historical original receipt changed");
                }
            }
            // On a replay the active row is already gone, so the transaction commits with no
            // writes and the finally still closes.
            if (alreadyArchived) {
                database.setTransactionSuccessful();
                return;
            }
            same(database, intent);
            ContentValues permanent = new ContentValues();
            permanent.put("receipt_id", receipt.commandId);
            // The receipt_id IS NULL condition makes this write happen once; 0 rows means the
            // confirmation or hash differ or the row is gone.
            if (database.update("permanent_keys", permanent,
                    "owner=? AND command_key=? AND confirmation=? "
                            + "AND payload_sha=? AND receipt_id IS NULL",
                    new String[]{intent.preparation.owner.uid,
                            intent.commandKey,
                            intent.preparation.confirmation,
                            intent.payloadHash}) != 1) {
                throw new IllegalStateException(
                        "Original key receipt changed");
            }
            // Exactly one active row must go; otherwise the transaction is never marked successful
            // and rolls back the receipt write too, which keeps the two tables in step.
            if (database.delete("active",
                    "owner=? AND command_key=? AND payload_sha=?",
                    new String[]{intent.preparation.owner.uid,
                            intent.commandKey, intent.payloadHash})
                    != 1) {
                throw new IllegalStateException(
                        "Original pending command changed");
            }
            database.setTransactionSuccessful();
        } finally {
            try {
                // Commits or rolls back, and close runs even if this throws.
                database.endTransaction();
            } finally {
                close();
            }
        }
    }

    /**
     * Archives a command that a fence proof shows was never executed, then re-reads through a new
     * connection; any failure poisons the instance.
     */
    public synchronized void retire(
            CancellationContract.Intent intent,
            FinancialFenceProof.Proof proof) throws Exception {
        healthy();
        FinancialFenceProof.Binding binding = new FinancialFenceProof.Binding(
                intent.preparation.owner.uid,
                "withdraw_cancel",
                intent.commandKey,
                intent.preparation.confirmation,
                intent.preparation.contextHash);
        // The proof must be flagged retired and carry a binding equal to one built from this
        // intent's owner, command kind, key, confirmation and context hash.
        if (proof == null || !proof.retired
                || !binding.same(proof.binding)) {
            throw new IllegalStateException(
                    "Exact durable original-key no-execution proof required");
        }
        // Stored as receipt_id, this marker embeds the binding payload, so a replay with a
        // different binding payload fails the archived comparison below.
        String terminal = "retired:" + binding.payload;
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            boolean alreadyArchived;
            try {
                try (Cursor existing = database.rawQuery(
                        "SELECT confirmation,payload_sha,receipt_id "
                                + "FROM permanent_keys WHERE owner=? "
                                + "AND command_key=?",
                        new String[]{intent.preparation.owner.uid,
                                intent.commandKey})) {
                    alreadyArchived = existing.moveToFirst()
                            && !existing.isNull(2);
                    if (alreadyArchived
                            && (!intent.preparation.confirmation.equals(
                            existing.getString(0))
                            || !intent.payloadHash.equals(
                            existing.getString(1))
                            || !terminal.equals(
                            existing.getString(2)))) {
                        throw new IllegalStateException(
                                "Original historical receipt differs");
                    }
                }
                // The first-time path mirrors resolve; on a replay nothing is written and the
                // fresh re-read below is skipped.
                if (!alreadyArchived) {
                    same(database, intent);
                    ContentValues permanent = new ContentValues();
                    permanent.put("receipt_id", terminal);
                    if (database.update("permanent_keys", permanent,
                            "owner=? AND command_key=? AND confirmation=? "
                                    + "AND payload_sha=? "
                                    + "AND receipt_id IS NULL",
                            new String[]{
                                    intent.preparation.owner.uid,
                                    intent.commandKey,
                                    intent.preparation.confirmation,
                                    intent.payloadHash}) != 1) {
                        throw new IllegalStateException(
                                "Original key archive changed");
                    }
                    if (database.delete("active",
                            "owner=? AND command_key=? AND payload_sha=?",
                            new String[]{
                                    intent.preparation.owner.uid,
                                    intent.commandKey,
                                    intent.payloadHash}) != 1) {
                        throw new IllegalStateException(
                                "Original pending key changed");
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // A freshly archived retirement is re-read through a new connection.
            if (!alreadyArchived) {
                // Closing first makes the reads below open a new connection, so they check
                // committed storage.
                close();
                if (fixtureBeforeFreshRetirementRead != null) {
                    fixtureBeforeFreshRetirementRead.run();
                }
                SQLiteDatabase reader = getReadableDatabase();
                try (Cursor archived = reader.rawQuery(
                        "SELECT confirmation,payload_sha,receipt_id "
                                + "FROM permanent_keys WHERE owner=? "
                                + "AND command_key=?",
                        new String[]{intent.preparation.owner.uid,
                                intent.commandKey})) {
                    // The archive must show exactly this confirmation, this hash and the retired
                    // marker.
                    if (!archived.moveToFirst()
                            || !intent.preparation.confirmation.equals(
                            archived.getString(0))
                            || !intent.payloadHash.equals(
                            archived.getString(1))
                            || !terminal.equals(
                            archived.getString(2))) {
                        throw new IllegalStateException(
                                "Original retirement archive durability unknown");
                    }
                }
                // No active row may remain for this owner and key.
                try (Cursor pending = reader.rawQuery(
                        "SELECT 1 FROM active WHERE owner=? AND command_key=?",
                        new String[]{intent.preparation.owner.uid,
                                intent.commandKey})) {
                    if (pending.moveToFirst()) {
                        throw new IllegalStateException(
                                "Original pending retirement not durable");
                    }
                }
            }
        } catch (Exception error) {
            // The instance is poisoned for any failure, including one after the commit.
            poisoned = true;
            throw error;
        } finally {
            try { close(); } catch (RuntimeException error) {
                poisoned = true;
                throw error;
            }
        }
    }

    /**
     * Drops a command that was prepared but never dispatched; the permanent key row stays, so the
     * same key cannot be remembered again.
     */
    public synchronized void abandonUnsent(
            CancellationContract.Intent intent) throws Exception {
        healthy();
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                same(database, intent);
                // The state='prepared' condition makes a dispatching row delete 0 rows and throw;
                // a failure here does not poison.
                if (database.delete("active",
                        "owner=? AND command_key=? "
                                + "AND payload_sha=? "
                                + "AND state='prepared'",
                        new String[]{
                                intent.preparation.owner.uid,
                                intent.commandKey,
                                intent.payloadHash}) != 1) {
                    throw new IllegalStateException(
                            "Dispatched or unknown original command cannot be abandoned");
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            close();
        }
    }
}
