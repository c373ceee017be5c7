/*
 * Keeps a durable, encrypted log of quick-trade commands for each owner, so an unresolved command
 * can be found again after a restart. Each row's JSON is sealed with SecretBox, using the owner
 * and request key as associated data. On read, the decrypted JSON must repeat the row's owner, key
 * and state. begin writes a new "requesting" row and change moves it forward. Both then close the
 * database, reopen it and compare what was stored with what they meant to write. Once a write step
 * fails, the poisoned flag makes every public method throw.
 */
package com.miretia.nativev3.trade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class QuickTradeJournal extends SQLiteOpenHelper {
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    /**
     * Set when begin or change fails after its precondition checks. It is never cleared, so a new
     * journal instance is needed to recover.
     */
    private boolean poisoned;
    public QuickTradeJournal(Context context) {
        // Version 1 is the only version accepted, because onUpgrade refuses any change of version.
        super(context.getApplicationContext(), "native_v31_quick_trade.db", null, 1);
    }
    @Override public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor c = db.rawQuery("PRAGMA synchronous", null)) {
            // SQLite reports FULL as 2. If the setting did not take, the database is not opened
            // rather than running with weaker durability.
            if (!c.moveToFirst() || c.getInt(0) != 2) throw new IllegalStateException("Full durability required");
        }
    }
    @Override public void onCreate(SQLiteDatabase db) {
        // Allows one row per owner and request key. The CHECK limits state to the five lifecycle
        // values used by change.
        db.execSQL("CREATE TABLE commands("
                + "owner TEXT NOT NULL,"
                + "request_key TEXT NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN('requesting','prepared','dispatching','completed','retired')),"
                + "sealed BLOB NOT NULL,"
                + "PRIMARY KEY(owner,request_key))");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump makes opening the database fail, rather than dropping or rewriting the
        // stored commands.
        throw new IllegalStateException("Preserving migration required");
    }
    private void healthy() { if (poisoned) throw new IllegalStateException("Journal needs fresh recovery"); }
    private byte[] aad(String uid, String key) {
        // Used as associated data for both encrypt and decrypt, so a blob copied into another
        // owner's or key's row is decrypted with different associated data.
        return ("original-quick:" + uid + ":" + key).getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Cross-checks the decrypted uid, key and state against the row's columns, so a state column
     * edited on its own is rejected. The plaintext bytes are zeroed even when JSON parsing throws.
     */
    private JSONObject unpack(String uid, String key, String state, byte[] sealed) throws Exception {
        byte[] plain = box.decrypt(sealed, aad(uid, key));
        try {
            JSONObject item = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (!uid.equals(item.getString("uid")) || !key.equals(item.getString("key"))
                    || !state.equals(item.getString("state"))) {
                throw new IllegalStateException("Journal binding changed");
            }
            return item;
        } finally { Arrays.fill(plain, (byte) 0); }
    }
    /**
     * Returns the owner's single requesting, prepared or dispatching command, or null if there is
     * none. The helper is closed on exit, so the next call reopens the database.
     */
    public synchronized JSONObject pending(String uid) throws Exception {
        healthy();
        try (Cursor c = getReadableDatabase().query("commands", new String[] {"request_key", "state", "sealed"},
                "owner=? AND state IN('requesting','prepared','dispatching')", new String[] {uid}, null, null, null)) {
            JSONObject found = null;
            while (c.moveToNext()) {
                // A second unresolved row for the same owner is treated as corruption, not
                // resolved by picking one.
                if (found != null) throw new IllegalStateException("Multiple unresolved commands");
                found = unpack(uid, c.getString(0), c.getString(1), c.getBlob(2));
            }
            return found;
        } finally { close(); }
    }
    public synchronized JSONObject begin(String uid, JSONObject request) throws Exception {
        healthy();
        // Only one open command per owner: a new one starts only after the previous one reaches
        // completed or retired.
        if (pending(uid) != null) throw new IllegalStateException("Previous key unresolved");
        String key = request.getString("request_id");
        JSONObject record = new JSONObject().put("uid", uid).put("key", key)
                .put("state", "requesting").put("request", new JSONObject(request.toString()));
        byte[] plain = record.toString().getBytes(StandardCharsets.UTF_8);
        byte[] sealed = null;
        try {
            try { sealed = box.encrypt(plain, aad(uid, key)); } catch (Exception e) { poisoned = true; throw e; }
            // Any failure after sealing leaves the durable state unknown, so the journal is poisoned.
            try {
                ContentValues v = new ContentValues();
                v.put("owner", uid); v.put("request_key", key); v.put("state", "requesting"); v.put("sealed", sealed);
                // If an (owner, request_key) row already exists, even a completed one, this throws
                // and poisons the journal.
                getWritableDatabase().insertOrThrow("commands", null, v);
                close();
                // Reads back from a freshly reopened database and requires the exact JSON text
                // that was sealed.
                JSONObject fresh = pending(uid);
                if (fresh == null || !fresh.toString().equals(record.toString())) {
                    throw new IllegalStateException("Durable request unknown");
                }
                return fresh;
            } catch (Exception e) { poisoned = true; throw e; }
        } finally {
            // Clears both buffers whether the call succeeds or fails.
            Arrays.fill(plain, (byte) 0); if (sealed != null) Arrays.fill(sealed, (byte) 0); close();
        }
    }
    public synchronized JSONObject change(JSONObject current, String target, JSONObject quote,
                                   JSONObject receipt) throws Exception {
        healthy();
        String uid = current.getString("uid"), key = current.getString("key"), old = current.getString("state");
        // Allowed transitions: requesting to prepared, prepared to dispatching, and any unresolved
        // state to completed or retired. For example, requesting to dispatching, or anything out
        // of completed, is rejected here without poisoning the journal.
        boolean prepare = old.equals("requesting") && target.equals("prepared");
        boolean dispatch = old.equals("prepared") && target.equals("dispatching");
        boolean resolve = Arrays.asList("requesting", "prepared", "dispatching").contains(old)
                && Arrays.asList("completed", "retired").contains(target);
        if (!prepare && !dispatch && !resolve) throw new IllegalStateException("No resend transition");
        // Works on a copy of current. A null quote or receipt leaves any value already in current
        // unchanged.
        JSONObject updated = new JSONObject(current.toString()).put("state", target);
        if (quote != null) updated.put("quote", new JSONObject(quote.toString()));
        if (receipt != null) updated.put("receipt", new JSONObject(receipt.toString()));
        byte[] plain = updated.toString().getBytes(StandardCharsets.UTF_8), sealed = null;
        try {
            sealed = box.encrypt(plain, aad(uid, key));
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try (Cursor c = db.query("commands", new String[] {"state", "sealed"},
                        "owner=? AND request_key=?", new String[] {uid, key}, null, null, null)) {
                    // The stored row must decrypt to exactly the caller's current record, so a
                    // stale copy fails before anything is written.
                    if (!c.moveToFirst() || !unpack(uid, key, c.getString(0), c.getBlob(1))
                            .toString().equals(current.toString())) {
                        throw new IllegalStateException("Original journal changed");
                    }
                }
                ContentValues v = new ContentValues();
                v.put("state", target); v.put("sealed", sealed);
                // The update is also guarded by the old state and must touch exactly one row.
                if (db.update("commands", v, "owner=? AND request_key=? AND state=?",
                        new String[] {uid, key, old}) != 1) throw new IllegalStateException("Dispatch compare changed");
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
            close();
            // After the commit, the database is reopened and the row must decrypt to exactly the
            // updated record.
            try (Cursor check = getReadableDatabase().query("commands", new String[] {"state", "sealed"},
                    "owner=? AND request_key=?", new String[] {uid, key}, null, null, null)) {
                if (!check.moveToFirst() || !unpack(uid, key, check.getString(0), check.getBlob(1))
                        .toString().equals(updated.toString())) {
                    throw new IllegalStateException("Fresh durable transition unknown");
                }
            }
        } catch (Exception e) {
            // Any failure from encryption onward poisons the journal, including a mismatch found
            // before the write.
            poisoned = true;
            throw e;
        } finally {
            Arrays.fill(plain, (byte) 0); if (sealed != null) Arrays.fill(sealed, (byte) 0); close();
        }
        return updated;
    }
}
