/*
 * Keeps a durable, encrypted record of at most one outstanding cash command per owner in SQLite,
 * so the exact command can be recovered after a crash. remember seals the intent and inserts a
 * permanent key row plus an active row in state prepared. dispatch moves the active row to
 * dispatching, and resolve or retire writes a receipt onto the permanent row and deletes the
 * active row. abandonUnsent deletes a row that is still prepared. Every public method except the
 * constructor is synchronized, checks the poisoned flag first and closes the database before
 * returning, so each call reopens it; dispatch and retire also re-read through a new handle after
 * commit and poison the instance on any failure.
 */
package com.miretia.nativev3.c2c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Durable sealed journal for original cash-command recovery. */
public final class C2cOperationJournal extends SQLiteOpenHelper {
    /**
     * Runs on every connection the helper opens, before any read or write. It forces full fsync
     * durability and reads the setting back, so opening fails rather than continuing with a weaker
     * mode.
     */
    @Override public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
            if (!cursor.moveToFirst() || cursor.getInt(0) != 2) { // FULL reads back as 2
                throw new IllegalStateException("Full cash intent durability unavailable");
            }
        }
    }

    /**
     * One box both seals in remember and opens in pending, so the label passed here must stay
     * fixed for existing rows to decrypt.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");
    // Hooks run after the write handle is closed and before the fresh re-read.
    private Runnable fixtureBeforeFreshDispatchRead;
    private Runnable fixtureBeforeFreshRetirementRead;
    // Set after a failed dispatch or retirement; later calls require a fresh instance.
    private boolean poisoned;
    /**
     * Called first by every public operation. Once poisoned, the instance refuses reads as well as
     * writes.
     */
    private void healthy() { if (poisoned) throw new IllegalStateException("Original cash journal requires fresh-instance recovery"); }
    public C2cOperationJournal(Context context) {
        // Passes the application context, so the helper does not keep the caller's context alive.
        // Version 1 means any version change reaches onUpgrade.
        super(context.getApplicationContext(), "native_v31_c2c_lifecycle.db", null, 1);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        // One row per owner and command key, kept after resolution. receipt_id stays null until
        // resolve or retire fills it, and the primary key stops a key from ever being remembered
        // twice.
        db.execSQL("CREATE TABLE permanent_keys(owner TEXT NOT NULL,command_key TEXT NOT NULL,"
                + "confirmation TEXT NOT NULL,payload_sha TEXT NOT NULL,receipt_id TEXT,"
                + "PRIMARY KEY(owner,command_key))");
        // owner is the primary key, so each owner has at most one unresolved command, and the
        // CHECK limits state to the two lifecycle values.
        db.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,command_key TEXT NOT NULL,"
                + "payload_sha TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('prepared','dispatching')),"
                + "sealed BLOB NOT NULL)");
    }
    /**
     * Any schema version change fails instead of dropping or recreating tables that hold financial
     * records.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int old,int now) {
        throw new IllegalStateException("Explicit preserving financial migration required");
    }
    /**
     * Associated data that ties each sealed blob to its own row; for owner "u1" and key "k9" it is
     * the UTF-8 bytes of "c2c-lifecycle:u1:k9".
     */
    private byte[] aad(String owner,String key){return("c2c-lifecycle:"+owner+":"+key).getBytes(StandardCharsets.UTF_8);}
    /**
     * Returns null when the owner has no active row. Otherwise it validates the state and blob
     * size, decrypts, and unpacks the JSON into an Intent for that owner.
     */
    private C2cOperation.Intent pending(SQLiteDatabase db, C2cOperation.Owner owner) throws Exception {
        try (Cursor c = db.query("active", new String[]{"command_key","payload_sha","state","sealed"},
                "owner=?", new String[]{owner.uid},null,null,null)) {
            if (!c.moveToFirst()) return null;
            String key=c.getString(0), state=c.getString(2);
            if ((!state.equals("prepared") && !state.equals("dispatching")) || c.isNull(3) || c.getBlob(3).length > 32768) throw new IllegalStateException("Original command storage requires reconciliation"); // oversized rows rejected before decryption
            // The AAD is rebuilt from the row's own command_key column, so the clear key column
            // and the sealed blob must agree.
            byte[] sealed=c.getBlob(3), plain=box.decrypt(sealed,aad(owner.uid,key));
            try {
                C2cOperation.Intent i= C2cCodec.unpack(new JSONObject(new String(plain, StandardCharsets.UTF_8)), owner);
                // The clear key and hash columns drive the WHERE clauses of later updates and
                // deletes, so they must match the decrypted content exactly.
                if(!key.equals(i.operationKey)||!c.getString(1).equals(i.payloadHash)) throw new IllegalStateException("Original command changed");
                return i;
            } finally { Arrays.fill(plain,(byte)0); }
        }
    }
    /**
     * Public read path; it closes the database even when decoding throws.
     */
    public synchronized C2cOperation.Intent pending(C2cOperation.Owner owner) throws Exception{healthy(); try{ return pending(getReadableDatabase(),owner);}finally{close();}}
    /**
     * Fails unless the owner's stored active command equals the given intent.
     */
    private void same(SQLiteDatabase db,C2cOperation.Intent i) throws Exception { if(!i.same(pending(db,i.owner))) throw new IllegalStateException("Exact original sealed command required"); }
    /**
     * Records a new command. The permanent key and the active row are inserted in one transaction,
     * so either both exist or neither does.
     */
    public synchronized void remember(C2cOperation.Intent intent) throws Exception {
        healthy();
        byte[] plain=C2cCodec.pack(intent).toString().getBytes(StandardCharsets.UTF_8);
        byte[] sealed=null;
        try{
            // The limit applies to the plaintext; pending separately rejects stored blobs over
            // 32768 bytes.
            if(plain.length>16384) throw new IllegalStateException("Original command too large");
            sealed=box.encrypt(plain,aad(intent.owner.uid,intent.operationKey));
            SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
            try {
                // Checked inside the transaction, so the check and the inserts commit together.
                if(pending(db,intent.owner)!=null) throw new IllegalStateException("Previous original command unresolved");
                ContentValues a=new ContentValues();a.put("owner",intent.owner.uid);a.put("command_key",intent.operationKey);a.put("confirmation",intent.contextHash);a.put("payload_sha",intent.payloadHash);
                // Throws on a duplicate (owner, command_key), even for a command resolved long
                // ago, and the transaction then rolls back.
                db.insertOrThrow("permanent_keys",null,a);
                ContentValues p=new ContentValues(); p.put("owner",intent.owner.uid);p.put("command_key",intent.operationKey);p.put("payload_sha",intent.payloadHash);p.put("state","prepared");p.put("sealed",sealed);
                db.insertOrThrow("active",null,p);db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } finally { Arrays.fill(plain,(byte)0); if(sealed!=null)Arrays.fill(sealed,(byte)0); close(); }
    }
    /**
     * Returns true only while the matching active row is still prepared. It throws if the stored
     * command differs or the row is gone.
     */
    public synchronized boolean neverDispatched(C2cOperation.Intent intent) throws Exception{
        healthy();
        try{ SQLiteDatabase db=getReadableDatabase(); same(db,intent); try(Cursor c=db.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?",new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})){if(!c.moveToFirst())throw new IllegalStateException("Original command absent");return c.getString(0).equals("prepared");}}finally{close();}
    }
    /**
     * Marks the command as sent, at most once.
     */
    public synchronized void dispatch(C2cOperation.Intent intent) throws Exception{
        healthy();
        try{ SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{
            same(db,intent); ContentValues v=new ContentValues();v.put("state","dispatching");
            // The state='prepared' filter makes a second dispatch update zero rows and throw,
            // which also poisons the instance.
            if(db.update("active",v,"owner=? AND command_key=? AND payload_sha=? AND state='prepared'",new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})!=1)throw new IllegalStateException("Original command already dispatched or unknown");
            db.setTransactionSuccessful();} finally{db.endTransaction();} 
            // Close the write handle, then re-read the durable dispatching state through a fresh handle.
            close(); Runnable fixture=fixtureBeforeFreshDispatchRead; if(fixture!=null)fixture.run();
            // Confirms through a newly opened handle that the committed row reads back as
            // dispatching.
            SQLiteDatabase fresh=getReadableDatabase(); same(fresh,intent); try(Cursor c=fresh.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?",new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})){if(!c.moveToFirst()||!"dispatching".equals(c.getString(0)))throw new IllegalStateException("Original withdraw cancellation dispatch not durably re-read");}
        } catch(Exception failure){ poisoned=true; throw failure; } finally { try{close();}catch(RuntimeException closeFailure){poisoned=true;throw closeFailure;} }
    }
    /**
     * Attaches the server receipt and clears the active row. A repeat with the same receipt
     * succeeds without changes. Failures here do not poison the instance.
     */
    public synchronized void resolve(C2cOperation.Intent intent,C2cOperation.Receipt receipt)throws Exception{
        healthy();
        if(receipt==null||!receipt.intent.same(intent))throw new IllegalStateException("Bound original receipt required");
        SQLiteDatabase db;
        // Opening happens outside the main try, so a failure to open or begin must close the
        // database here before rethrowing.
        try{db=getWritableDatabase();db.beginTransaction();}catch(Throwable failure){close();throw failure;}
        try{
            try(Cursor e=db.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",new String[]{intent.owner.uid,intent.operationKey})){
                if(e.moveToFirst()&&!e.isNull(2)){if(!intent.contextHash.equals(e.getString(0))||!intent.payloadHash.equals(e.getString(1))||!receipt.receiptId.equals(e.getString(2)))throw new IllegalStateException("Historical original receipt changed");db.setTransactionSuccessful();return;} // already resolved with the same receipt
            }
            same(db,intent);ContentValues v=new ContentValues();v.put("receipt_id",receipt.receiptId);
            // receipt_id IS NULL means a receipt is written once, and the row must also match the
            // stored confirmation and payload hash.
            if(db.update("permanent_keys",v,"owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL",new String[]{intent.owner.uid,intent.operationKey,intent.contextHash,intent.payloadHash})!=1)throw new IllegalStateException("Original key receipt changed");
            // If the delete misses, the transaction rolls back, so the receipt update above is
            // undone as well.
            if(db.delete("active","owner=? AND command_key=? AND payload_sha=?",new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})!=1)throw new IllegalStateException("Original pending command changed");
            db.setTransactionSuccessful();
        } finally { try{db.endTransaction();}finally{close();} }
    }
    /**
     * Ends a command with a synthetic receipt instead of a server one, then verifies the result
     * through a fresh handle.
     */
    public synchronized void retire(C2cOperation.Intent intent,C2cOperation.Retirement retirement)throws Exception{
        healthy();
        if(retirement==null||!intent.same(retirement.intent))throw new IllegalStateException("Exact original-key permanent fence required");
        // For payloadHash "ab12" the stored receipt is "retired:ab12", which also lets an
        // identical repeat be recognised.
        String receipt="retired:"+intent.payloadHash;
        try{
            SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
            try{
                try(Cursor e=db.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",new String[]{intent.owner.uid,intent.operationKey})){
                    if(e.moveToFirst()&&!e.isNull(2)){if(!intent.contextHash.equals(e.getString(0))||!intent.payloadHash.equals(e.getString(1))||!receipt.equals(e.getString(2)))throw new IllegalStateException("Original historical receipt differs");db.setTransactionSuccessful();return;} // already retired with the same receipt
                }
                same(db,intent);
                ContentValues archive=new ContentValues();archive.put("receipt_id",receipt);
                if(db.update("permanent_keys",archive,"owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL",new String[]{intent.owner.uid,intent.operationKey,intent.contextHash,intent.payloadHash})!=1)throw new IllegalStateException("Original key archive changed");
                if(db.delete("active","owner=? AND command_key=? AND payload_sha=?",new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})!=1)throw new IllegalStateException("Original pending key changed");
                db.setTransactionSuccessful();
            } finally{db.endTransaction();}
            // Re-read through a fresh handle to confirm the retirement is durable.
            close();Runnable fixture=fixtureBeforeFreshRetirementRead;if(fixture!=null)fixture.run();
            SQLiteDatabase fresh=getReadableDatabase();
            try(Cursor e=fresh.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",new String[]{intent.owner.uid,intent.operationKey})){
                // The archived row must read back with the same confirmation, hash and retirement
                // receipt.
                if(!e.moveToFirst()||!intent.contextHash.equals(e.getString(0))||!intent.payloadHash.equals(e.getString(1))||!receipt.equals(e.getString(2)))throw new IllegalStateException("Original retirement archive durability unknown");
            }
            // Any remaining active row for this key means the delete did not persist.
            try(Cursor pending=fresh.rawQuery("SELECT 1 FROM active WHERE owner=? AND command_key=?", new String[]{intent.owner.uid,intent.operationKey})){
                if(pending.moveToFirst())throw new IllegalStateException("Original pending retirement not durable");
            }
        }catch(Exception failure){poisoned=true;throw failure;}finally{try{close();}catch(RuntimeException closeFailure){poisoned=true;throw closeFailure;}}
    }
    /**
     * Drops a command that was never dispatched. Its permanent key row stays with a null receipt,
     * so remember still refuses that key. Failures here do not poison the instance.
     */
    public synchronized void abandonUnsent(C2cOperation.Intent intent)throws Exception{
        healthy();
        try{
            SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
            try{
                same(db,intent);
                if(db.delete("active","owner=? AND command_key=? AND payload_sha=? AND state='prepared'",
                        new String[]{intent.owner.uid,intent.operationKey,intent.payloadHash})!=1)
                    throw new IllegalStateException("Dispatched or unknown original command cannot be abandoned");
                db.setTransactionSuccessful();
            }finally{db.endTransaction();}
        }finally{close();}
    }
}
