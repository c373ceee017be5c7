/*
 * Keeps archived cache records for one uid in a per-owner SQLite database, encrypted with a
 * SecretBox. put() wraps a record in a JSON envelope, hashes it to get a revision, and encrypts it
 * with associated data that binds the uid, key and revision. In one transaction it then checks the
 * guard, skips duplicates, enforces a quota, inserts and checks the guard again. state() and
 * status() write and read the single capture-state row, and opaque() decrypts the newest stored
 * envelope for a key.
 */
package com.miretia.nativev3.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Encrypted per-user quarantine of original cache records and the last capture state. */
public final class LegacyLocalArchiveStore extends SQLiteOpenHelper {
  /**
   * 64 MiB, or 67108864 bytes, summed over the stored ciphertext bodies.
   */
  private static final long QUOTA = 64L * 1024L * 1024L;
  private final String uid;
  private final SecretBox box = new SecretBox("com.miretia.reai3");

  public LegacyLocalArchiveStore(Context app, String uid) {
    // Each uid gets its own database file named from owner(uid), with schema version 1.
    super(app, "native_v33_legacy_cache_" + LegacyCacheScope.owner(uid) + ".db", null, 1);
    this.uid = uid;
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The composite key stores the same content under the same key only once.
    db.execSQL("CREATE TABLE quarantined(source_key TEXT NOT NULL,revision TEXT NOT NULL,body BLOB NOT NULL,PRIMARY KEY(source_key,revision))");
    // CHECK(id=1) limits the table to a single state row.
    db.execSQL("CREATE TABLE capture_state(id INTEGER PRIMARY KEY CHECK(id=1),source_revision TEXT NOT NULL,phase TEXT NOT NULL,records INTEGER NOT NULL,captured_at INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version bump makes opening the database throw instead of altering existing rows.
    throw new SQLiteException("Explicit archive preservation migration required");
  }

  private byte[] aad(String key, String revision) {
    // opaque() rebuilds these bytes from the stored row, so its key and revision must match those
    // given to encrypt.
    return ("legacy-cache-quarantine-v1:" + uid + ":" + key + ":" + revision).getBytes(StandardCharsets.UTF_8);
  }

  public synchronized boolean put(LegacyDcStorageReader.OwnedRecord record, LegacyFileSnapshot.Guard guard)
      throws Exception {
    // The key must belong to this uid and the captured session must still be current before any
    // work is done.
    if (record == null || !LegacyCacheScope.allowed(uid, record.key) || !guard.current())
      throw new IllegalArgumentException("Current original owner required");
    JSONObject envelope = new JSONObject().put("format", "original-uni-v5-opaque-cache")
        .put("raw_value", record.raw).put("type_sidecar", record.type == null ? JSONObject.NULL : record.type)
        .put("source_timestamp", record.timestamp);
    byte[] plain = envelope.toString().getBytes(StandardCharsets.UTF_8);
    // The plaintext envelope is capped at 8 MiB, or 8388608 bytes.
    if (plain.length > 8388608)
      throw new IOException("Archive record exceeds bounded work");
    String digest;
    byte[] encrypted;
    try {
      // The revision is the SHA-256 of the plaintext, so an identical envelope always maps to the
      // same revision.
      digest = hex(MessageDigest.getInstance("SHA-256").digest(plain));
      encrypted = box.encrypt(plain, aad(record.key, digest));
    } finally { java.util.Arrays.fill(plain, (byte) 0); }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      if (!guard.current()) throw new java.io.InterruptedIOException("Original archive owner changed");
      try (Cursor c = db.rawQuery("SELECT 1 FROM quarantined WHERE source_key=? AND revision=?",
          new String[] {record.key, digest})) {
        // A duplicate returns false and commits the empty transaction.
        if (c.moveToFirst()) {
          db.setTransactionSuccessful();
          return false;
        }
      }
      try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(length(body)),0) FROM quarantined", null)) {
        // With 67000000 bytes stored, a 200000-byte body would exceed the quota and throw, rolling
        // back.
        if (!c.moveToFirst() || c.getLong(0) + encrypted.length > QUOTA)
          throw new IOException("Local quarantine quota reached; original retained");
      }
      ContentValues values = new ContentValues();
      values.put("source_key", record.key);
      values.put("revision", digest);
      values.put("body", encrypted);
      db.insertOrThrow("quarantined", null, values);
      // If the owner changed during the insert, throwing here ends the transaction without
      // success, so the row is rolled back.
      if (!guard.current()) throw new java.io.InterruptedIOException("Original archive owner changed");
      db.setTransactionSuccessful();
      return true;
    } finally { db.endTransaction(); java.util.Arrays.fill(encrypted, (byte) 0); }
  }

  public synchronized void state(String revision, String phase, int records) {
    // revision must be 64 lowercase hex characters, phase one of the two known values, and records
    // non-negative.
    if (!revision.matches("[a-f0-9]{64}") ||
        !java.util.Arrays.asList("captured_known_scope", "partial_original_retained").contains(phase) ||
        records < 0) throw new IllegalArgumentException("Archive state invalid");
    ContentValues v = new ContentValues();
    v.put("id", 1);
    v.put("source_revision", revision);
    v.put("phase", phase);
    v.put("records", records);
    v.put("captured_at", System.currentTimeMillis());
    // CONFLICT_REPLACE overwrites row 1, so only the latest capture state is kept.
    getWritableDatabase().insertWithOnConflict("capture_state", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public synchronized JSONObject status() throws Exception {
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT source_revision,phase,records,captured_at FROM capture_state WHERE id=1", null)) {
      // Returns an empty object when no capture has been recorded.
      return c.moveToFirst()
          ? new JSONObject().put("source_revision", c.getString(0)).put("phase", c.getString(1))
              .put("records", c.getInt(2)).put("captured_at", c.getLong(3))
          : new JSONObject();
    }
  }

  synchronized JSONObject opaque(String key) throws Exception {
    if (!LegacyCacheScope.allowed(uid, key)) throw new IllegalArgumentException("Foreign cache key");
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT revision,body FROM quarantined WHERE source_key=? ORDER BY rowid DESC LIMIT 1",
        new String[] {key})) {
      if (!c.moveToFirst()) return null;
      byte[] plain = box.decrypt(c.getBlob(1), aad(key, c.getString(0)));
      try { return new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
      finally { java.util.Arrays.fill(plain, (byte) 0); }
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder b = new StringBuilder();
    for (byte value : bytes) b.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
    return b.toString();
  }
}
