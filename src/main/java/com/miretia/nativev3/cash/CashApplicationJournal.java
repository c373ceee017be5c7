/*
 * Keeps, per owner, one sealed pending cash command plus a permanent row for every command key,
 * and moves that command from prepared to dispatching and then to a stored receipt id or
 * "retired:" archive. remember writes both rows in one transaction, dispatch flips prepared to
 * dispatching, resolve or retire binds the permanent row and deletes the active row, and
 * abandonUnsent deletes a still-prepared row. Every change first calls same(), which decrypts the
 * stored command and compares it with the caller's intent. Each public method opens, works and
 * closes; dispatch and retire reopen to re-read their commit, and their failures make the instance
 * unusable.
 */
package com.miretia.nativev3.cash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.funds.FinancialFenceProof;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Crash-safe journal of original cash commands. The active command is stored
 * sealed; permanent keys record every command key ever used.
 */
public final class CashApplicationJournal extends SQLiteOpenHelper {
    /**
     * Seals and opens the active row's command blob; remember and pending both pass it bytes built
     * by aad from the row's owner and key.
     */
    private final SecretBox box =
            new SecretBox("com.miretia.reai3");
    private Runnable fixtureBeforeFreshDispatchRead;
    private Runnable fixtureBeforeFreshRetirementRead;
    /**
     * Set by any failure in dispatch or retire, including a failing close; nothing in this class
     * clears it, so every public method of the instance then throws from healthy().
     */
    private boolean poisoned;

    private void healthy() {
        if (poisoned) {
            throw new IllegalStateException(
                    "Original cash journal requires fresh-instance recovery");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Applies FULL sync on each connection and reads it back; SQLite reports FULL as 2, so a
        // connection keeping a weaker level fails to open instead of running with it.
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor c = db.rawQuery("PRAGMA synchronous", null)) {
            if (!c.moveToFirst() || c.getInt(0) != 2) {
                throw new IllegalStateException(
                        "Full cash intent durability unavailable");
            }
        }
    }

    public CashApplicationJournal(Context context) {
        super(context.getApplicationContext(),
                "native_v31_cash_application.db",
                null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Primary key (owner, command_key) lets each key be inserted once per owner; these rows
        // are updated but never deleted here, and receipt_id stays NULL until resolve or retire
        // sets it.
        db.execSQL("CREATE TABLE permanent_keys("
                + "owner TEXT NOT NULL,command_key TEXT NOT NULL,"
                + "confirmation TEXT NOT NULL,payload_sha TEXT NOT NULL,"
                + "receipt_id TEXT,PRIMARY KEY(owner,command_key))");
        // owner is the primary key, so at most one command per owner is active; the CHECK limits
        // state to the same two values pending() accepts.
        db.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,"
                + "command_key TEXT NOT NULL,payload_sha TEXT NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN "
                + "('prepared','dispatching')),sealed BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version passed to super without replacing this method makes opening an
        // existing file throw.
        throw new IllegalStateException(
                "Explicit preserving financial migration required");
    }

    /**
     * Builds the bytes handed to box with the blob, e.g. owner "u1" and key "k9" give the UTF-8 of
     * "cash-application:u1:k9"; encrypt and decrypt get them from the same two values.
     */
    private byte[] aad(String user, String key) {
        return ("cash-application:" + user + ":" + key)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private CashApplication.Intent pending(
            SQLiteDatabase db, CashApplication.Owner owner) throws Exception {
        try (Cursor c = db.query("active",
                new String[]{"command_key", "payload_sha", "state", "sealed"},
                "owner=?", new String[]{owner.uid},
                null, null, null)) {
            // No active row yields null rather than an error; callers treat null as nothing
            // pending.
            if (!c.moveToFirst()) {
                return null;
            }
            String key = c.getString(0);
            String state = c.getString(2);
            // Rejects an unknown state, a NULL blob or a blob over 32768 bytes before any
            // decryption is attempted.
            if ((!state.equals("prepared")
                    && !state.equals("dispatching"))
                    || c.isNull(3)
                    || c.getBlob(3).length > 32768) {
                throw new IllegalStateException(
                        "Original command storage requires reconciliation");
            }
            byte[] raw = box.decrypt(c.getBlob(3), aad(owner.uid, key));
            try {
                CashApplication.Intent intent =
                        CashCodec.unpack(new JSONObject(
                                new String(raw,
                                        StandardCharsets.UTF_8)), owner);
                // The decrypted command must carry the row's key and a contextHash equal to
                // payload_sha, so a blob and clear columns that disagree are refused.
                if (!key.equals(intent.requestKey)
                        || !c.getString(1).equals(intent.contextHash)) {
                    throw new IllegalStateException(
                            "Original command changed");
                }
                return intent;
            } finally {
                // Wipes the plaintext whether unpacking succeeds or throws.
                Arrays.fill(raw, (byte) 0);
            }
        }
    }

    public synchronized CashApplication.Intent pending(
            CashApplication.Owner owner) throws Exception {
        healthy();
        try {
            return pending(getReadableDatabase(), owner);
        } finally {
            close();
        }
    }

    /**
     * Guard before every state change: decrypts the owner's active command and requires
     * intent.same to accept it.
     */
    private void same(SQLiteDatabase db, CashApplication.Intent intent)
            throws Exception {
        if (!intent.same(pending(db, intent.owner))) {
            throw new IllegalStateException(
                    "Exact original sealed command required");
        }
    }

    public synchronized void remember(CashApplication.Intent intent)
            throws Exception {
        healthy();
        // Serialised before any database work, so the size check below refuses e.g. a 20000-byte
        // JSON before encryption.
        byte[] raw = CashCodec.pack(intent).toString()
                .getBytes(StandardCharsets.UTF_8);
        byte[] packed = null;
        try {
            if (raw.length > 16384) {
                throw new IllegalStateException("Original command too large");
            }
            packed = box.encrypt(raw, aad(intent.owner.uid,
                    intent.requestKey));
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Checked inside the transaction so the test and both inserts commit together or
                // not at all.
                if (pending(db, intent.owner) != null) {
                    throw new IllegalStateException(
                            "Previous original command unresolved");
                }
                ContentValues key = new ContentValues();
                key.put("owner", intent.owner.uid);
                key.put("command_key", intent.requestKey);
                // confirmation and payload_sha both hold contextHash; resolve and retire later
                // require both to equal the intent's contextHash.
                key.put("confirmation", intent.contextHash);
                key.put("payload_sha", intent.contextHash);
                // Throws on an existing (owner, command_key), rolling back both inserts, so a key
                // once remembered, even if later abandoned, resolved or retired, cannot be
                // remembered again.
                db.insertOrThrow("permanent_keys", null, key);
                ContentValues active = new ContentValues();
                active.put("owner", intent.owner.uid);
                active.put("command_key", intent.requestKey);
                active.put("payload_sha", intent.contextHash);
                active.put("state", "prepared");
                // Only the sealed form holds the command; key and payload_sha stay in clear
                // columns so updates and deletes can match rows without decrypting.
                active.put("sealed", packed);
                db.insertOrThrow("active", null, active);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Wipes both buffers on success or failure; packed is still null if the size check or
            // encryption threw.
            Arrays.fill(raw, (byte) 0);
            if (packed != null) {
                Arrays.fill(packed, (byte) 0);
            }
            close();
        }
    }

    public synchronized boolean neverDispatched(
            CashApplication.Intent intent) throws Exception {
        healthy();
        try {
            SQLiteDatabase db = getReadableDatabase();
            same(db, intent);
            try (Cursor c = db.rawQuery(
                    "SELECT state FROM active WHERE owner=? "
                            + "AND command_key=? AND payload_sha=?",
                    new String[]{intent.owner.uid, intent.requestKey,
                            intent.contextHash})) {
                if (!c.moveToFirst()) {
                    throw new IllegalStateException("Original command absent");
                }
                // True only while the matching command is still prepared; false means dispatch has
                // committed dispatching for it.
                return c.getString(0).equals("prepared");
            }
        } finally {
            close();
        }
    }

    public synchronized void dispatch(CashApplication.Intent intent)
            throws Exception {
        healthy();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                same(db, intent);
                ContentValues state = new ContentValues();
                state.put("state", "dispatching");
                // Compare-and-set on state='prepared': a second dispatch of the same intent
                // updates 0 rows and throws, as does a row whose owner, key or payload_sha differ.
                if (db.update("active", state,
                        "owner=? AND command_key=? AND payload_sha=? "
                                + "AND state='prepared'",
                        new String[]{intent.owner.uid, intent.requestKey,
                                intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Original command already dispatched or unknown");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Closing here makes the next getReadableDatabase open a new connection, so the
            // re-read sees what was committed to the file.
            close();
            if (fixtureBeforeFreshDispatchRead != null) {
                fixtureBeforeFreshDispatchRead.run();
            }
            /* Re-read the committed state from a freshly opened database. */
            db = getReadableDatabase();
            // Repeats the full decrypt and match on the fresh connection before checking that
            // state reads dispatching.
            same(db, intent);
            try (Cursor c = db.rawQuery(
                    "SELECT state FROM active WHERE owner=? "
                            + "AND command_key=? AND payload_sha=?",
                    new String[]{intent.owner.uid, intent.requestKey,
                            intent.contextHash})) {
                if (!c.moveToFirst()
                        || !"dispatching".equals(
                                c.getString(0))) {
                    throw new IllegalStateException(
                            "Original cash dispatch not durably re-read");
                }
            }
        } catch (Exception error) {
            // Any failure, before or after the commit, poisons the instance before rethrowing, so
            // later calls fail in healthy() and a new instance is needed.
            poisoned = true;
            throw error;
        } finally {
            try {
                // A RuntimeException from this close also poisons, and replaces any exception
                // already propagating.
                close();
            } catch (RuntimeException fenceFailure) {
                poisoned = true;
                throw fenceFailure;
            }
        }
    }

    public synchronized void resolve(
            CashApplication.Intent intent,
            CashApplication.Receipt receipt)
            throws Exception {
        healthy();
        // The receipt must belong to an intent that intent.same accepts; checked before the
        // database is opened.
        if (receipt == null || !receipt.intent.same(intent)) {
            throw new IllegalStateException(
                    "Bound original receipt required");
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try (Cursor existing = db.rawQuery(
                        "SELECT confirmation,payload_sha,receipt_id "
                                + "FROM permanent_keys WHERE owner=? "
                                + "AND command_key=?",
                        new String[]{intent.owner.uid, intent.requestKey})) {
                    // A key with receipt_id set is settled: the call succeeds again only if both
                    // hashes and the stored id match, so a key retired earlier, holding a
                    // "retired:" value, makes this throw.
                    if (existing.moveToFirst() && !existing.isNull(2)) {
                        if (!intent.contextHash.equals(existing.getString(0))
                                || !intent.contextHash.equals(existing.getString(1))
                                || !receipt.withdrawalId
                                        .equals(existing.getString(2))) {
                            throw new IllegalStateException(
                                    "Historical original receipt changed");
                        }
                        // Marking success lets endTransaction in finally commit rather than roll
                        // back; nothing was written.
                        db.setTransactionSuccessful();
                        return;
                    }
                }
                // Reached only when the permanent row has no receipt_id or is missing; same() then
                // requires the active command to exist and match.
                same(db, intent);
                ContentValues key = new ContentValues();
                key.put("receipt_id", receipt.withdrawalId);
                /* Bind only the first receipt. A repeated resolve of an
                 * existing binding returns above and never reaches this CAS. */
                if (db.update("permanent_keys", key,
                        "owner=? AND command_key=? AND confirmation=? "
                                + "AND payload_sha=? AND receipt_id IS NULL",
                        new String[]{intent.owner.uid, intent.requestKey,
                                intent.contextHash, intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Original key receipt changed");
                }
                // Deletes the active row whether prepared or dispatching, in the same transaction
                // as the binding, so a new command can be remembered once the receipt is stored.
                if (db.delete("active", "owner=? AND command_key=? "
                        + "AND payload_sha=?", new String[]{
                        intent.owner.uid, intent.requestKey,
                        intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Original pending command changed");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            close();
        }
    }

    /**
     * Durably archive an original key once a proof shows that it never
     * executed.
     */
    public synchronized void retire(
            CashApplication.Intent intent,
            FinancialFenceProof.Proof proof)
            throws Exception {
        healthy();
        FinancialFenceProof.Binding binding =
                new FinancialFenceProof.Binding(
                        intent.owner.uid,
                        "cash_withdraw",
                        intent.requestKey,
                        null,
                        intent.contextHash);
        // The proof must say retired and carry a binding equal to one built from this intent under
        // the kind "cash_withdraw" with a null fourth field.
        if (proof == null || !proof.retired || !binding.same(proof.binding)) {
            throw new IllegalStateException(
                    "Exact durable original-key no-execution proof required");
        }
        // Stored in receipt_id, so a retired key afterwards looks settled to both resolve and
        // retire.
        String archive = "retired:" + binding.payload;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try (Cursor existing = db.rawQuery(
                        "SELECT confirmation,payload_sha,receipt_id "
                                + "FROM permanent_keys WHERE owner=? "
                                + "AND command_key=?",
                        new String[]{intent.owner.uid, intent.requestKey})) {
                    // A repeat with the same proof commits nothing and returns here, skipping the
                    // fresh re-read below.
                    if (existing.moveToFirst() && !existing.isNull(2)) {
                        if (!intent.contextHash.equals(existing.getString(0))
                                || !intent.contextHash.equals(
                                        existing.getString(1))
                                || !archive.equals(existing.getString(2))) {
                            throw new IllegalStateException(
                                    "Original historical receipt differs");
                        }
                        db.setTransactionSuccessful();
                        return;
                    }
                }
                same(db, intent);
                ContentValues key = new ContentValues();
                key.put("receipt_id", archive);
                // Compare-and-set on receipt_id IS NULL, so only the first settlement of a key, by
                // resolve or retire, is written.
                if (db.update("permanent_keys", key,
                        "owner=? AND command_key=? AND confirmation=? "
                                + "AND payload_sha=? AND receipt_id IS NULL",
                        new String[]{intent.owner.uid, intent.requestKey,
                                intent.contextHash, intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Original key archive changed");
                }
                // Not limited to prepared, so a dispatching command can be retired once the proof
                // is given.
                if (db.delete("active", "owner=? AND command_key=? "
                        + "AND payload_sha=?", new String[]{
                        intent.owner.uid, intent.requestKey,
                        intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Original pending key changed");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                close();
            }

            /* Verify the committed archive and the absence of an active row
             * from a freshly opened database. */
            if (fixtureBeforeFreshRetirementRead != null) {
                fixtureBeforeFreshRetirementRead.run();
            }
            db = getReadableDatabase();
            try (Cursor c = db.rawQuery(
                    "SELECT confirmation,payload_sha,receipt_id "
                            + "FROM permanent_keys WHERE owner=? "
                            + "AND command_key=?",
                    new String[]{intent.owner.uid, intent.requestKey})) {
                if (!c.moveToFirst()
                        || !intent.contextHash.equals(c.getString(0))
                        || !intent.contextHash.equals(c.getString(1))
                        || !archive.equals(c.getString(2))) {
                    throw new IllegalStateException(
                            "Original retirement archive durability unknown");
                }
            }
            // Matches on owner and key only, so any remaining active row for the key, whatever its
            // payload_sha, fails the retirement.
            try (Cursor c = db.rawQuery(
                    "SELECT 1 FROM active WHERE owner=? "
                            + "AND command_key=?",
                    new String[]{intent.owner.uid, intent.requestKey})) {
                if (c.moveToFirst()) {
                    throw new IllegalStateException(
                            "Original pending retirement not durable");
                }
            }
        } catch (Exception error) {
            // A bad proof throws before the try and does not poison; failures from opening onwards
            // do.
            poisoned = true;
            throw error;
        } finally {
            try {
                close();
            } catch (RuntimeException fenceFailure) {
                poisoned = true;
                throw fenceFailure;
            }
        }
    }

    /** Remove a command that was never dispatched. */
    public synchronized void abandonUnsent(CashApplication.Intent intent)
            throws Exception {
        healthy();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                same(db, intent);
                // Deletes only a prepared row, so a dispatching command makes this throw; the
                // permanent_keys row is kept with a NULL receipt_id.
                if (db.delete("active", "owner=? AND command_key=? "
                        + "AND payload_sha=? AND state='prepared'",
                        new String[]{intent.owner.uid, intent.requestKey,
                                intent.contextHash}) != 1) {
                    throw new IllegalStateException(
                            "Dispatched or unknown original command cannot be abandoned");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            close();
        }
    }
}
