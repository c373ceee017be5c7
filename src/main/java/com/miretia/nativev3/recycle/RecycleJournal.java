/*
 * Keeps a durable journal of at most one outstanding encrypted command per owner, plus a permanent
 * row for every command key it has ever accepted. remember records a command as prepared. dispatch
 * moves it to dispatching. resolve or retire then closes it out with a receipt, or abandonUnsent
 * drops it while it is still prepared; pending and neverDispatched read it back. Every public
 * method is synchronized, calls healthy first and closes any database it opened before returning,
 * so each call starts on a newly opened connection.
 */
package com.miretia.nativev3.recycle;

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

public final class RecycleJournal extends SQLiteOpenHelper {
    /**
     * Seals the command stored in each active row. The data from aad is passed on both encrypt and
     * decrypt, so a blob must be opened with the same owner and key it was sealed with.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    // Set once a journal write or its durable re-read fails; the instance must then be replaced.
    private boolean poisoned;
    /**
     * When set, each runs after the committed transaction has been closed and before the fresh
     * re-read in dispatch or retire.
     */
    private Runnable fixtureBeforeFreshDispatchRead, fixtureBeforeFreshRetirementRead;
    /**
     * Every public method calls this before touching the database, so once dispatch or retire has
     * set poisoned, this instance refuses all further work.
     */
    private void healthy() { if (poisoned) throw new IllegalStateException("Original cash journal requires fresh-instance recovery"); }
    // PRAGMA synchronous reports 2 for FULL.
    @Override public void onConfigure(SQLiteDatabase d) { d.execSQL("PRAGMA synchronous=FULL"); try (Cursor c = d.rawQuery("PRAGMA synchronous", null)) { if (!c.moveToFirst() || c.getInt(0) != 2) throw new IllegalStateException("Full cash intent durability unavailable"); } }
    /**
     * Uses the application context so the helper does not hold a shorter-lived context. Schema
     * version 1 is the only one handled, since onUpgrade refuses any other.
     */
    public RecycleJournal(Context c) { super(c.getApplicationContext(), "native_v31_recycle_application.db", null, 1); }
    /**
     * permanent_keys keeps one row per owner and command key with no delete anywhere in this
     * class, so insertOrThrow in remember rejects any key reuse. active keys on owner alone, which
     * caps each owner at one outstanding command, and its CHECK admits only the two states this
     * class writes.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE permanent_keys(owner TEXT NOT NULL,command_key TEXT NOT NULL,confirmation TEXT NOT NULL,payload_sha TEXT NOT NULL,receipt_id TEXT,PRIMARY KEY(owner,command_key))");
        d.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,command_key TEXT NOT NULL,payload_sha TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('prepared','dispatching')),sealed BLOB NOT NULL)");
    }
    /**
     * Throwing here makes opening a database with a different version fail rather than run a
     * migration that might drop journal rows.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int a, int b) { throw new IllegalStateException("Explicit preserving financial migration required"); }
    /**
     * For owner "u1" and key "k1" this yields the UTF-8 bytes of "recycle-create:u1:k1".
     */
    private byte[] aad(String owner, String key) { return ("recycle-create:" + owner + ":" + key).getBytes(StandardCharsets.UTF_8); }
    /**
     * Returns null when the owner has no active row. Otherwise it decrypts and decodes the sealed
     * command and checks it against the plain key and hash columns, so an edited column or a
     * swapped blob throws instead of returning.
     */
    private RecycleApplication.Intent pending(SQLiteDatabase d, RecycleApplication.Owner owner) throws Exception {
        try (Cursor c = d.query("active", new String[] {"command_key", "payload_sha", "state", "sealed" }, "owner=?", new String[] {owner.uid }, null, null, null)) {
            if (!c.moveToFirst()) return null;
            String key = c.getString(0), state = c.getString(2);
            // The 32768-byte limit on the sealed blob is looser than the 16384-byte limit remember
            // puts on the plaintext, leaving room for what encryption adds.
            if ((!state.equals("prepared") && !state.equals("dispatching")) || c.isNull(3) || c.getBlob(3).length > 32768) throw new IllegalStateException("Original command storage requires reconciliation");
            byte[] plain = box.decrypt(c.getBlob(3), aad(owner.uid, key));
            try {
                RecycleApplication.Intent i = RecycleCodec.unpack(new JSONObject(new String(plain, StandardCharsets.UTF_8)), owner);
                if (!key.equals(i.commandKey) || !c.getString(1).equals(i.payloadHash)) throw new IllegalStateException("Original command changed");
                return i;
            } finally { Arrays.fill(plain, (byte) 0); }
        }
    }
    /**
     * Opens a readable database only for this lookup and closes it in finally, even when
     * decryption or validation throws.
     */
    public synchronized RecycleApplication.Intent pending(RecycleApplication.Owner owner) throws Exception { healthy(); try { return pending(getReadableDatabase(), owner); } finally { close(); } }
    /**
     * Requires the stored command for the intent's owner to match the intent as a whole. Each
     * state change below runs this check inside its own transaction.
     */
    private void same(SQLiteDatabase d, RecycleApplication.Intent intent) throws Exception { if (!intent.same(pending(d, intent.owner))) throw new IllegalStateException("Exact original sealed command required"); }
    public synchronized void remember(RecycleApplication.Intent intent) throws Exception {
        // Serializes the intent once; raw is zeroed in the outer finally whether sealing and
        // inserting succeed or not.
        healthy(); byte[] raw = RecycleCodec.pack(intent).toString().getBytes(StandardCharsets.UTF_8), sealed = null;
        try {
            if (raw.length > 16384) throw new IllegalStateException("Original command too large");
            sealed = box.encrypt(raw, aad(intent.owner.uid, intent.commandKey));
            SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
            try {
                // Refuses a second command while the owner still has an active row, before
                // anything is inserted.
                if (pending(d, intent.owner) != null) throw new IllegalStateException("Previous original command unresolved");
                // Inserted with no receipt_id. resolve and retire later fill it only while it is
                // still null.
                ContentValues key = new ContentValues(); key.put("owner", intent.owner.uid); key.put("command_key", intent.commandKey); key.put("confirmation", intent.confirmation); key.put("payload_sha", intent.payloadHash); d.insertOrThrow("permanent_keys", null, key);
                ContentValues a = new ContentValues(); a.put("owner", intent.owner.uid); a.put("command_key", intent.commandKey); a.put("payload_sha", intent.payloadHash); a.put("state", "prepared"); a.put("sealed", sealed); d.insertOrThrow("active", null, a);
                d.setTransactionSuccessful();
            } finally { d.endTransaction(); }
        } finally { Arrays.fill(raw, (byte) 0); if (sealed != null) Arrays.fill(sealed, (byte) 0); close(); }
    }
    /**
     * Returns true while the command is still prepared and false once dispatch has moved it on. It
     * throws when the stored command differs or the row is gone.
     */
    public synchronized boolean neverDispatched(RecycleApplication.Intent intent) throws Exception {
        healthy(); try { SQLiteDatabase d = getReadableDatabase(); same(d, intent); try (Cursor c = d.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash })) { if (!c.moveToFirst()) throw new IllegalStateException("Original command absent"); return c.getString(0).equals("prepared"); } } finally { close(); }
    }
    public synchronized void dispatch(RecycleApplication.Intent intent) throws Exception {
        healthy();
        try {
            // Changes the state only if the row is still prepared. An update count other than 1
            // means it was already dispatched or is unknown, and the whole transaction rolls back.
            SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { same(d, intent); ContentValues v = new ContentValues(); v.put("state", "dispatching"); if (d.update("active", v, "owner=? AND command_key=? AND payload_sha=? AND state='prepared'", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash }) != 1) throw new IllegalStateException("Original command already dispatched or unknown"); d.setTransactionSuccessful(); } finally { d.endTransaction(); }
            // Closing after the commit makes the next getReadableDatabase open a new connection,
            // so the check that follows reads what was written to disk.
            close();
            // The re-read must show dispatching for the exact owner, key and hash. Otherwise the
            // method fails and the catch below poisons the instance.
            Runnable race = fixtureBeforeFreshDispatchRead; if (race != null) race.run(); SQLiteDatabase fresh = getReadableDatabase(); same(fresh, intent); try (Cursor cursor = fresh.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash })) { if (!cursor.moveToFirst() || !"dispatching".equals(cursor.getString(0))) throw new IllegalStateException("Original withdraw cancellation dispatch not durably re-read"); }
        }
        catch (Exception committedIntentUnreadable) { poisoned = true; throw committedIntentUnreadable; }
        finally { try { close(); } catch (RuntimeException closeFailed) { poisoned = true; throw closeFailed; } }
    }
    /**
     * If the key already carries a receipt_id, the call succeeds without writing, provided the
     * confirmation, hash and receipt id all match. A first resolution fills receipt_id only while
     * it is null and deletes the active row, and each statement must touch exactly one row or
     * nothing is committed.
     */
    public synchronized void resolve(RecycleApplication.Intent intent, RecycleApplication.Receipt receipt) throws Exception {
        healthy(); if (receipt == null || !receipt.intent.same(intent)) throw new IllegalStateException("Bound original receipt required"); try { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { try (Cursor c = d.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?", new String[] { intent.owner.uid, intent.commandKey })) { if (c.moveToFirst() && !c.isNull(2)) { if (!intent.confirmation.equals(c.getString(0)) || !intent.payloadHash.equals(c.getString(1)) || !receipt.commandId.equals(c.getString(2))) throw new IllegalStateException("Historical original receipt changed"); d.setTransactionSuccessful(); return; } } same(d, intent); ContentValues k = new ContentValues(); k.put("receipt_id", receipt.commandId); if (d.update("permanent_keys", k, "owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL", new String[] { intent.owner.uid, intent.commandKey, intent.confirmation, intent.payloadHash }) != 1) throw new IllegalStateException("Original key receipt changed"); if (d.delete("active", "owner=? AND command_key=? AND payload_sha=?", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash }) != 1) throw new IllegalStateException("Original pending command changed"); d.setTransactionSuccessful(); } finally { d.endTransaction(); } } finally { close(); }
    }
    public synchronized void retire(RecycleApplication.Intent intent, FinancialFenceProof.Proof proof) throws Exception {
        healthy();
        // The proof must be bound to this owner, the literal operation "withdraw_create", the
        // command key, the confirmation and the context hash.
        FinancialFenceProof.Binding expected = new FinancialFenceProof.Binding(intent.owner.uid, "withdraw_create", intent.commandKey, intent.confirmation, intent.contextHash);
        if (proof == null || !proof.retired || !expected.same(proof.binding)) throw new IllegalStateException("Exact durable original-key no-execution proof required");
        // Stored as receipt_id, which tells a retirement apart from a receipt from resolve and
        // lets a repeated retire compare against it.
        String receipt = "retired:" + expected.payload;
        try {
            SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
            try {
                try (Cursor c = d.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?", new String[] { intent.owner.uid, intent.commandKey })) {
                    if (c.moveToFirst() && !c.isNull(2)) {
                        if (!intent.confirmation.equals(c.getString(0)) || !intent.payloadHash.equals(c.getString(1)) || !receipt.equals(c.getString(2))) throw new IllegalStateException("Original historical receipt differs");
                        // A repeat of an already recorded retirement returns here, so the fresh
                        // re-read below runs only after a first retirement.
                        d.setTransactionSuccessful(); return;
                    }
                }
                same(d, intent);
                ContentValues k = new ContentValues(); k.put("receipt_id", receipt);
                // The receipt_id IS NULL condition means a key that already has a receipt is never
                // overwritten.
                if (d.update("permanent_keys", k, "owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL", new String[] { intent.owner.uid, intent.commandKey, intent.confirmation, intent.payloadHash }) != 1) throw new IllegalStateException("Original key archive changed");
                if (d.delete("active", "owner=? AND command_key=? AND payload_sha=?", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash }) != 1) throw new IllegalStateException("Original pending key changed");
                d.setTransactionSuccessful();
            } finally { d.endTransaction(); }
            // The commit is closed before the check so the re-read below uses a new connection.
            close();
            Runnable race = fixtureBeforeFreshRetirementRead;
            if (race != null) race.run();
            SQLiteDatabase fresh = getReadableDatabase();
            try (Cursor c = fresh.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?", new String[] { intent.owner.uid, intent.commandKey })) {
                // The fresh read must show the retirement receipt with the original confirmation
                // and hash.
                if (!c.moveToFirst() || !intent.confirmation.equals(c.getString(0)) || !intent.payloadHash.equals(c.getString(1)) || !receipt.equals(c.getString(2))) throw new IllegalStateException("Original retirement archive durability unknown");
            }
            // The active row must also be gone. Any failure here, or anywhere in the try, marks
            // the instance poisoned.
            try (Cursor c = fresh.rawQuery("SELECT 1 FROM active WHERE owner=? AND command_key=?", new String[] { intent.owner.uid, intent.commandKey })) { if (c.moveToFirst()) throw new IllegalStateException("Original pending retirement not durable"); }
        } catch (Exception committedProofUnreadable) { poisoned = true; throw committedProofUnreadable; }
        finally { try { close(); } catch (RuntimeException closeFailed) { poisoned = true; throw closeFailed; } }
    }
    /**
     * Deletes only a command still in the prepared state. Its permanent_keys row stays with a null
     * receipt_id, so the same command key cannot be passed to remember again.
     */
    public synchronized void abandonUnsent(RecycleApplication.Intent intent) throws Exception {
        healthy(); try { SQLiteDatabase d = getWritableDatabase(); d.beginTransaction(); try { same(d, intent); if (d.delete("active", "owner=? AND command_key=? AND payload_sha=? AND state='prepared'", new String[] { intent.owner.uid, intent.commandKey, intent.payloadHash }) != 1) throw new IllegalStateException("Dispatched or unknown original command cannot be abandoned"); d.setTransactionSuccessful(); } finally { d.endTransaction(); } } finally { close(); }
    }
}
