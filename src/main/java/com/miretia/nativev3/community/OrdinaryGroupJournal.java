/*
 * Keeps at most one open group operation per owner in SQLite, with the intent sealed by SecretBox.
 * Callers go through claim (persisted), then dispatch (dispatching), then resolve with a checked
 * receipt, or call abandonUnsent directly from persisted. pending decrypts and rebuilds the open
 * intent, and unsent tells whether dispatch has begun. A trigger allows only forward state moves,
 * and permanent_keys remembers every claimed key so that none is claimed twice. A failure inside
 * dispatch poisons the instance, after which pending, claim, dispatch, unsent, abandonUnsent and
 * resolve all throw.
 */
package com.miretia.nativev3.community;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Fresh-instance recoverable journal holding one active original group operation per owner. */
public final class OrdinaryGroupJournal extends SQLiteOpenHelper {
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    private Runnable fixtureBeforeFreshDispatchRead;
    /**
     * Set only by dispatch and never cleared, so recovery needs a new journal instance.
     */
    private boolean poisoned;

    public OrdinaryGroupJournal(Context context) {
        // The schema is version 1, and onUpgrade refuses any version change.
        super(context.getApplicationContext(), "native_v31_ordinary_groups.db", null, 1);
    }

    private void healthy() {
        if (poisoned) {
            throw new IllegalStateException("Original group journal requires fresh-instance recovery");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECK ties the payload to the state: open rows (persisted, dispatching) must hold
        // the sealed blob and resolved rows must hold none. This is why transitions to resolved
        // pass erase=true.
        db.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,request_id TEXT NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN ('persisted','dispatching','resolved')),"
                + "sealed BLOB,CHECK((state='resolved' AND sealed IS NULL) OR "
                + "(state IN ('persisted','dispatching') AND sealed IS NOT NULL)))");
        // Its primary key makes claim's insertOrThrow fail for a key this owner has used before,
        // even after the active row was resolved or replaced.
        db.execSQL("CREATE TABLE permanent_keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,"
                + "PRIMARY KEY(owner,request_id))");
        // The allowed moves are persisted to dispatching, persisted to resolved, dispatching to
        // resolved, and same-state updates; any other move aborts the UPDATE.
        db.execSQL("CREATE TRIGGER state_guard BEFORE UPDATE OF state ON active WHEN NOT("
                + "OLD.state=NEW.state OR (OLD.state='persisted' AND NEW.state IN "
                + "('dispatching','resolved')) OR (OLD.state='dispatching' AND NEW.state='resolved')"
                + ") BEGIN SELECT RAISE(ABORT,'invalid state'); END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Preserving journal migration required");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
            if (!cursor.moveToFirst() || cursor.getInt(0) != 2) {
                throw new IllegalStateException("Full group intent durability unavailable");
            }
        }
    }

    /**
     * The same owner:key bytes are supplied when sealing in claim and when opening in pending.
     */
    private byte[] aad(String owner, String key) {
        return ("ordinary-group:" + owner + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the owner has no row or only a resolved one. Otherwise it opens the blob
     * and rebuilds the intent, which reruns every constructor check and recomputes the payload
     * hash. The caller's epoch is attached because the epoch is not stored.
     */
    public synchronized OrdinaryGroupIntent pending(String uid, String epoch) throws Exception {
        healthy();
        GroupIntent.id(uid);
        try (Cursor cursor = getReadableDatabase().query("active", new String[]{"request_id", "state",
                "sealed"}, "owner=?", new String[]{uid}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            String state = cursor.getString(1);
            if (state.equals("resolved")) {
                if (!cursor.isNull(2)) throw new IllegalStateException("Uncleared resolved original record");
                return null;
            }
            if (!((state.equals("persisted") || state.equals("dispatching")) && !cursor.isNull(2))) {
                throw new IllegalStateException("Unknown original state");
            }
            String key = cursor.getString(0);
            byte[] plaintext = box.decrypt(cursor.getBlob(2), aad(uid, key));
            try {
                JSONObject data = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
                OrdinaryGroupIntent intent = new OrdinaryGroupIntent(
                        OrdinaryGroupProtocol.text(data, "uid"),
                        epoch,
                        OrdinaryGroupProtocol.text(data, "key"),
                        OrdinaryGroupProtocol.text(data, "operation"),
                        OrdinaryGroupProtocol.text(data, "group_id"),
                        OrdinaryGroupProtocol.text(data, "name"),
                        OrdinaryGroupProtocol.text(data, "expected_name_sha256"),
                        OrdinaryGroupProtocol.ids(data.getJSONArray("member_ids")));
                // Refuses a blob whose recorded uid or key differs from the row it was read from.
                if (!intent.uid.equals(uid) || !intent.key.equals(key)) {
                    throw new IllegalStateException("Original owner mismatch");
                }
                return intent;
            } finally {
                // The plaintext is wiped whether parsing succeeds or throws.
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    public synchronized void claim(OrdinaryGroupIntent intent) throws Exception {
        healthy();
        // The stored JSON is the protocol payload plus uid and key, which is enough for pending to
        // rebuild the intent.
        byte[] plaintext = OrdinaryGroupProtocol.payload(intent).put("uid", intent.uid)
                .put("key", intent.key).toString().getBytes(StandardCharsets.UTF_8);
        byte[] sealed;
        try {
            sealed = box.encrypt(plaintext, aad(intent.uid, intent.key));
        } finally { Arrays.fill(plaintext, (byte) 0); }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // This check runs inside the transaction, so checking for an open operation and
            // inserting cannot interleave. An open persisted or dispatching row blocks a new
            // claim.
            if (pending(intent.uid, intent.epoch) != null) throw new IllegalStateException("先核对原群操作");
            ContentValues permanent = new ContentValues(); permanent.put("owner", intent.uid);
            permanent.put("request_id", intent.key);
            database.insertOrThrow("permanent_keys", null, permanent);
            ContentValues row = new ContentValues(); row.put("owner", intent.uid);
            row.put("request_id", intent.key); row.put("state", "persisted"); row.put("sealed", sealed);
            // REPLACE can only overwrite this owner's resolved row here, since an open row has
            // already failed the check above.
            if (database.insertWithOnConflict("active", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0)
                throw new IllegalStateException("Original intent not saved");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); Arrays.fill(sealed, (byte) 0); }
        // After the commit, the row is read back and decrypted again, and it must yield the same
        // payload hash while still in persisted.
        if (!intent.samePayload(pending(intent.uid, intent.epoch)) || !state(intent).equals("persisted")) {
            throw new IllegalStateException("Persisted intent readback failed");
        }
    }

    private String state(OrdinaryGroupIntent intent) {
        // Matches both owner and key, so a row now holding another key counts as missing.
        try (Cursor cursor = getReadableDatabase().query("active", new String[]{"state"}, "owner=? AND request_id=?",
                new String[]{intent.uid, intent.key}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new IllegalStateException("Original operation missing");
            return cursor.getString(0);
        }
    }

    private void require(OrdinaryGroupIntent intent) throws Exception {
        // The stored open intent must match the caller's uid, key and payload hash. A resolved or
        // missing row makes pending return null, so the check fails here.
        if (!intent.samePayload(pending(intent.uid, intent.epoch))) {
            throw new IllegalStateException("Original operation changed");
        }
    }

    private void transition(OrdinaryGroupIntent intent, String old, String next, boolean erase) {
        ContentValues values = new ContentValues(); values.put("state", next);
        if (erase) values.putNull("sealed");
        // The update only applies if the row is still in the expected old state. Any count other
        // than 1 throws before setTransactionSuccessful, so endTransaction rolls the whole step
        // back.
        if (getWritableDatabase().update("active", values, "owner=? AND request_id=? AND state=?",
                new String[]{intent.uid, intent.key, old}) != 1) {
            throw new IllegalStateException("Original state changed");
        }
    }

    public synchronized void dispatch(OrdinaryGroupIntent intent) throws Exception {
        healthy();
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            // Only a persisted intent identical to the stored one can move to dispatching.
            try { require(intent); transition(intent, "persisted", "dispatching", false);
                database.setTransactionSuccessful(); } finally { database.endTransaction(); }
            // Reopen so the dispatching state is read back from disk.
            close();
            if (fixtureBeforeFreshDispatchRead != null) fixtureBeforeFreshDispatchRead.run();
            // These reads reopen the database, which reruns onConfigure, and confirm the committed
            // state from the new connection.
            require(intent);
            if (!state(intent).equals("dispatching")) throw new IllegalStateException("Dispatch intent not durable");
        } catch (Exception error) {
            // Any failure, including one after the commit, poisons the instance, since the stored
            // state can no longer be assumed.
            poisoned = true;
            throw error;
        } finally {
            // Closes the connection again so the next call opens a fresh one; a failing close also
            // poisons the instance.
            try { close(); } catch (RuntimeException error) {
                poisoned = true;
                throw error;
            }
        }
    }

    public synchronized boolean unsent(OrdinaryGroupIntent intent) throws Exception {
        healthy(); require(intent);
        // True only while the row is still persisted, meaning dispatch never moved it.
        return state(intent).equals("persisted");
    }

    public synchronized void abandonUnsent(OrdinaryGroupIntent intent) throws Exception {
        healthy();
        SQLiteDatabase database = getWritableDatabase();
        // Only a persisted row can be abandoned; a dispatching one must be resolved with a
        // receipt.
        database.beginTransaction(); try { require(intent); transition(intent, "persisted", "resolved", true);
            database.setTransactionSuccessful(); } finally { database.endTransaction(); }
        // Confirms afterwards that no open operation remains for the owner.
        if (pending(intent.uid, intent.epoch) != null) throw new IllegalStateException("Original unsent record not resolved");
    }

    public synchronized void resolve(OrdinaryGroupIntent intent, JSONObject receipt) throws Exception {
        // The receipt is fully validated before any write, so a rejected receipt leaves the row in
        // dispatching.
        healthy(); OrdinaryGroupProtocol.receipt(intent, receipt); SQLiteDatabase database = getWritableDatabase();
        // Only dispatching rows are resolved here, and the sealed payload is erased in the same
        // update.
        database.beginTransaction(); try { require(intent); transition(intent, "dispatching", "resolved", true);
            database.setTransactionSuccessful(); } finally { database.endTransaction(); }
        if (pending(intent.uid, intent.epoch) != null) throw new IllegalStateException("Original receipt resolution unconfirmed");
    }
}
