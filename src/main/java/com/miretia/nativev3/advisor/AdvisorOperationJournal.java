/*
 * Keeps a per-owner SQLite journal of withdraw commands so each command is written down before it
 * is sent and later steps can prove they act on that exact command. remember writes a permanent
 * key row and a sealed active row together, and dispatch moves the active row from prepared to
 * dispatching. resolve or retire then stamps the permanent row with a receipt or a retired marker
 * and deletes the active row, while abandonUnsent drops an active row that was never dispatched.
 * Before any change, pending and same check that the stored sealed intent decrypts and equals the
 * caller's intent. Each public method is synchronized and closes the helper when it finishes, so
 * every call opens a fresh connection.
 */
package com.miretia.nativev3.advisor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class AdvisorOperationJournal extends SQLiteOpenHelper {
  private final SecretBox box = new SecretBox("com.miretia.reai3");
  // Set once a durable write may have failed halfway; this instance then refuses all further work.
  private boolean poisoned;
  /**
   * Optional hook run after the dispatch transaction commits and the helper is closed, before the
   * fresh re-read; a null value skips it.
   */
  private Runnable fixtureBeforeFreshDispatchRead;
  /**
   * Optional hook run at the same point in retire, between the closed write and the fresh re-read.
   */
  private Runnable fixtureBeforeFreshRetirementRead;

  public AdvisorOperationJournal(Context context) {
    // Uses a fixed database file at version 1; onUpgrade rejects any other version, so raising it
    // makes every open fail.
    super(context.getApplicationContext(), "native_v31_advisor_withdraw.db", null, 1);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // This class never deletes rows from this table, so once an owner and key pair is inserted it
    // can never be inserted again. A null receipt_id means the command has not been resolved or
    // retired yet.
    db.execSQL("CREATE TABLE permanent_keys(owner TEXT NOT NULL,command_key TEXT NOT NULL,confirmation TEXT NOT NULL,payload_sha TEXT NOT NULL,receipt_id TEXT,PRIMARY KEY(owner,command_key))");
    // Owner is the primary key, so each owner has at most one unresolved command here.
    db.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,command_key TEXT NOT NULL,payload_sha TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('prepared','dispatching')),sealed BLOB NOT NULL)");
  }

  @Override public void onConfigure(SQLiteDatabase db) {
    db.execSQL("PRAGMA synchronous=FULL");
    try (Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
      // SQLite reports synchronous as an integer, and FULL is 2. If the setting did not take
      // effect, the open fails instead of running with weaker syncing.
      if (!cursor.moveToFirst() || cursor.getInt(0) != 2) {
        throw new IllegalStateException("Full cash intent durability unavailable");
      }
    }
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("Explicit preserving financial migration required");
  }

  /**
   * Each public method calls this first. poisoned lives only in memory, so a new instance starts
   * clear.
   */
  private void healthy() {
    if (poisoned) {
      throw new IllegalStateException("Original cash journal requires fresh-instance recovery");
    }
  }

  // Binds the sealed payload to its owner and command key.
  private byte[] aad(String owner, String key) {
    return ("advisor-withdraw:" + owner + ":" + key).getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * Returns null when the owner has no active row. For any row it finds, it either returns an
   * intent checked against the row or throws; it never returns unchecked data.
   */
  private AdvisorOperation.Intent pending(SQLiteDatabase db, AdvisorOperation.Owner owner) throws Exception {
    try (Cursor cursor = db.query("active", new String[]{"command_key","payload_sha","state","sealed"},
        "owner=?", new String[]{owner.uid}, null, null, null)) {
      if (!cursor.moveToFirst()) return null;
      String key = cursor.getString(0);
      String state = cursor.getString(2);
      // Rejects an unknown state, a null blob, or a blob over 32768 bytes before decrypting.
      // remember limits the cleartext to 16384 bytes.
      if ((!state.equals("prepared") && !state.equals("dispatching")) || cursor.isNull(3)
          || cursor.getBlob(3).length > 32768) {
        throw new IllegalStateException("Original command storage requires reconciliation");
      }
      // The associated data is rebuilt from the row's own owner and key. A blob copied into
      // another owner's or key's row is therefore decrypted against different associated data.
      byte[] clear = box.decrypt(cursor.getBlob(3), aad(owner.uid, key));
      try {
        AdvisorOperation.Intent intent = AdvisorCodec.unpack(
            new JSONObject(new String(clear, java.nio.charset.StandardCharsets.UTF_8)), owner);
        // The plain columns used in WHERE clauses elsewhere must agree with the decrypted intent,
        // so a row whose columns were edited on their own is rejected.
        if (!key.equals(intent.operationKey) || !cursor.getString(1).equals(intent.payloadHash)) {
          throw new IllegalStateException("Original command changed");
        }
        return intent;
      } finally {
        // The decrypted bytes are wiped even when parsing or the checks throw.
        Arrays.fill(clear, (byte) 0);
      }
    }
  }

  public synchronized AdvisorOperation.Intent pending(AdvisorOperation.Owner owner) throws Exception {
    healthy();
    try {
      return pending(getReadableDatabase(), owner);
    } finally {
      // Closing after each read means the next call reopens the database and runs onConfigure
      // again.
      close();
    }
  }

  /**
   * Compares the caller's intent with the one decrypted from the owner's active row, using the db
   * the caller passes in, so the check can share the caller's transaction.
   */
  private void same(SQLiteDatabase db, AdvisorOperation.Intent intent) throws Exception {
    if (!intent.same(pending(db, intent.owner))) {
      throw new IllegalStateException("Exact original sealed command required");
    }
  }

  public synchronized void remember(AdvisorOperation.Intent intent) throws Exception {
    healthy();
    byte[] clear = AdvisorCodec.pack(intent).toString().getBytes(StandardCharsets.UTF_8);
    byte[] sealed = null;
    try {
      if (clear.length > 16384) {
        throw new IllegalStateException("Original command too large");
      }
      // Encryption happens before the transaction, so a sealing failure writes nothing.
      sealed = box.encrypt(clear, aad(intent.owner.uid, intent.operationKey));
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        // The check runs inside the transaction, so it and both inserts form one unit. A second
        // remember while a command is open throws here.
        if (pending(db, intent.owner) != null) {
          throw new IllegalStateException("Previous original command unresolved");
        }
        ContentValues permanent = new ContentValues();
        permanent.put("owner", intent.owner.uid);
        permanent.put("command_key", intent.operationKey);
        permanent.put("confirmation", intent.contextHash);
        permanent.put("payload_sha", intent.payloadHash);
        // Reusing an owner and key pair throws here, for example a key that was later abandoned.
        // endTransaction then rolls back, leaving neither row written.
        db.insertOrThrow("permanent_keys", null, permanent);
        ContentValues active = new ContentValues();
        active.put("owner", intent.owner.uid);
        active.put("command_key", intent.operationKey);
        active.put("payload_sha", intent.payloadHash);
        active.put("state", "prepared");
        active.put("sealed", sealed);
        db.insertOrThrow("active", null, active);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      // Wipes both buffers and closes the helper whether or not the write succeeded.
      Arrays.fill(clear, (byte) 0);
      if (sealed != null) Arrays.fill(sealed, (byte) 0);
      close();
    }
  }

  public synchronized boolean neverDispatched(AdvisorOperation.Intent intent) throws Exception {
    healthy();
    try {
      SQLiteDatabase db = getReadableDatabase();
      same(db, intent);
      try (Cursor cursor = db.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?",
          new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash})) {
        if (!cursor.moveToFirst()) throw new IllegalStateException("Original command absent");
        // Returns true only for prepared; a dispatching row gives false.
        return cursor.getString(0).equals("prepared");
      }
    } finally {
      close();
    }
  }

  public synchronized void dispatch(AdvisorOperation.Intent intent) throws Exception {
    healthy();
    try {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        same(db, intent);
        ContentValues state = new ContentValues();
        state.put("state", "dispatching");
        // The state='prepared' condition makes this change happen once. A second dispatch of the
        // same intent matches 0 rows, throws, and poisons the instance.
        if (db.update("active", state,
            "owner=? AND command_key=? AND payload_sha=? AND state='prepared'",
            new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash}) != 1) {
          throw new IllegalStateException("Original command already dispatched or unknown");
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      // Closing before the re-read makes the check go through a newly opened connection instead of
      // the one that did the write.
      close();
      if (fixtureBeforeFreshDispatchRead != null) fixtureBeforeFreshDispatchRead.run();
      // Re-read through a fresh connection to confirm the state change is durable.
      db = getReadableDatabase();
      same(db, intent);
      try (Cursor cursor = db.rawQuery("SELECT state FROM active WHERE owner=? AND command_key=? AND payload_sha=?",
          new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash})) {
        if (!cursor.moveToFirst() || !"dispatching".equals(cursor.getString(0))) {
          throw new IllegalStateException("Original withdraw cancellation dispatch not durably re-read");
        }
      }
    } catch (Exception error) {
      // Any failure poisons the instance, including a failed check before the update. After that,
      // every public method on this instance throws.
      poisoned = true;
      throw error;
    } finally {
      try {
        close();
      } catch (RuntimeException closeError) {
        poisoned = true;
        throw closeError;
      }
    }
  }

  public synchronized void resolve(AdvisorOperation.Intent intent, AdvisorOperation.Receipt receipt) throws Exception {
    healthy();
    // The receipt must carry the same intent as the caller's, so a receipt for another command
    // cannot resolve this one.
    if (receipt == null || !receipt.intent.same(intent)) {
      throw new IllegalStateException("Bound original receipt required");
    }
    SQLiteDatabase db;
    try {
      db = getWritableDatabase();
      db.beginTransaction();
    } catch (RuntimeException | Error openError) {
      close();
      throw openError;
    }
    try {
      try (Cursor cursor = db.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",
          new String[]{intent.owner.uid, intent.operationKey})) {
        // Replay path: if a receipt is already stored, an identical call commits and returns
        // without touching active. Any difference throws. For example, resolving with receipt r1
        // after retire stored retired:abc fails.
        if (cursor.moveToFirst() && !cursor.isNull(2)) {
          if (!intent.contextHash.equals(cursor.getString(0))
              || !intent.payloadHash.equals(cursor.getString(1))
              || !receipt.receiptId.equals(cursor.getString(2))) {
            throw new IllegalStateException("Historical original receipt changed");
          }
          db.setTransactionSuccessful();
          return;
        }
      }
      // A first-time resolve needs the matching active row. Without it, same throws before
      // anything is written.
      same(db, intent);
      ContentValues receiptValues = new ContentValues();
      receiptValues.put("receipt_id", receipt.receiptId);
      // The receipt_id IS NULL condition stamps only a key that has not been resolved yet, and
      // requiring exactly 1 row keeps the permanent row and the active row in step.
      if (db.update("permanent_keys", receiptValues,
          "owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL",
          new String[]{intent.owner.uid, intent.operationKey, intent.contextHash, intent.payloadHash}) != 1) {
        throw new IllegalStateException("Original key receipt changed");
      }
      // Deleting the active row frees the owner for the next remember in the same transaction that
      // records the receipt.
      if (db.delete("active", "owner=? AND command_key=? AND payload_sha=?",
          new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash}) != 1) {
        throw new IllegalStateException("Original pending command changed");
      }
      db.setTransactionSuccessful();
    } finally {
      try {
        db.endTransaction();
      } finally {
        close();
      }
    }
  }

  public synchronized void retire(AdvisorOperation.Intent intent,
      AdvisorOperation.Retirement retirement) throws Exception {
    healthy();
    if (retirement == null || !intent.same(retirement.intent)) {
      throw new IllegalStateException("Exact original-key permanent fence required");
    }
    // The marker is stored in receipt_id, so a retired key looks resolved. For a payloadHash of
    // abc, the stored value is retired:abc.
    String archive = "retired:" + intent.payloadHash;
    try {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        try (Cursor cursor = db.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",
            new String[]{intent.owner.uid, intent.operationKey})) {
          // Same replay rule as resolve: an identical earlier retirement commits and returns. This
          // return skips the fresh re-read and does not poison the instance.
          if (cursor.moveToFirst() && !cursor.isNull(2)) {
            if (!intent.contextHash.equals(cursor.getString(0))
                || !intent.payloadHash.equals(cursor.getString(1))
                || !archive.equals(cursor.getString(2))) {
              throw new IllegalStateException("Original historical receipt differs");
            }
            db.setTransactionSuccessful();
            return;
          }
        }
        same(db, intent);
        ContentValues archiveValues = new ContentValues();
        archiveValues.put("receipt_id", archive);
        if (db.update("permanent_keys", archiveValues,
            "owner=? AND command_key=? AND confirmation=? AND payload_sha=? AND receipt_id IS NULL",
            new String[]{intent.owner.uid, intent.operationKey, intent.contextHash, intent.payloadHash}) != 1) {
          throw new IllegalStateException("Original key archive changed");
        }
        if (db.delete("active", "owner=? AND command_key=? AND payload_sha=?",
            new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash}) != 1) {
          throw new IllegalStateException("Original pending key changed");
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      close();
      if (fixtureBeforeFreshRetirementRead != null) fixtureBeforeFreshRetirementRead.run();
      // Re-read through a fresh connection to confirm the retirement is durable.
      db = getReadableDatabase();
      try (Cursor cursor = db.rawQuery("SELECT confirmation,payload_sha,receipt_id FROM permanent_keys WHERE owner=? AND command_key=?",
          new String[]{intent.owner.uid, intent.operationKey})) {
        if (!cursor.moveToFirst() || !intent.contextHash.equals(cursor.getString(0))
            || !intent.payloadHash.equals(cursor.getString(1))
            || !archive.equals(cursor.getString(2))) {
          throw new IllegalStateException("Original retirement archive durability unknown");
        }
      }
      try (Cursor cursor = db.rawQuery("SELECT 1 FROM active WHERE owner=? AND command_key=?",
          new String[]{intent.owner.uid, intent.operationKey})) {
        if (cursor.moveToFirst()) {
          throw new IllegalStateException("Original pending retirement not durable");
        }
      }
    } catch (Exception error) {
      // As in dispatch, any failure after the fence check poisons the instance.
      poisoned = true;
      throw error;
    } finally {
      try {
        close();
      } catch (RuntimeException closeError) {
        poisoned = true;
        throw closeError;
      }
    }
  }

  public synchronized void abandonUnsent(AdvisorOperation.Intent intent) throws Exception {
    healthy();
    try {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        same(db, intent);
        // Only a prepared row can be deleted here, so a command that may have been sent is never
        // dropped silently. The permanent_keys row stays with a null receipt_id, so the same key
        // cannot be remembered again.
        if (db.delete("active", "owner=? AND command_key=? AND payload_sha=? AND state='prepared'",
            new String[]{intent.owner.uid, intent.operationKey, intent.payloadHash}) != 1) {
          throw new IllegalStateException("Dispatched or unknown original command cannot be abandoned");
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
