/*
 * Keeps at most one unresolved merchant edit per owner and stream in SQLite, sealed and hashed, so
 * an edit whose result is unknown can be found again later. An edit moves through claim
 * (persisted), beforeDispatch (dispatching) and resolve (resolved, with the sealed blob dropped).
 * Each step checks that the stored intent, once decrypted, equals the caller's intent, and checks
 * again after writing. pending returns the unresolved intent, or null if there is none. A failure
 * inside any step marks the store poisoned, calls restore and rethrows. The next call retries
 * restore before doing anything else. The request_keys table keeps every claimed key per owner, so
 * the same key cannot be claimed twice.
 */
package com.miretia.nativev3.merchant;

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

/** Commits merchant edit intent and request fence before mutation and only clears after Original resolution. */
public final class MerchantEditStore {
  private final Rows rows;
  private final Codec codec;
  /**
   * Set between a failure and a successful restore. healthy clears it before the next operation
   * runs.
   */
  private boolean poisoned;

  public MerchantEditStore(Context context) {
    this(context, "native_v31_merchant_edit_pending.db");
  }

  MerchantEditStore(Context context, String name) {
    this(new SqliteRows(context, name), new AndroidCodec());
  }

  MerchantEditStore(Rows rows, Codec codec) {
    this.rows = rows;
    this.codec = codec;
  }

  /**
   * Closing goes through restore, which for SQLite closes the helper's database.
   */
  public synchronized void close() throws Exception {
    rows.restore();
  }

  private static void scope(String uid, String stream) {
    if (!uid.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Owner required");
    // Only "catalog" is accepted, which matches the fixed stream of MerchantEditIntent.
    if (!Arrays.asList("catalog").contains(stream))
      throw new IllegalArgumentException("Merchant stream required");
  }

  /**
   * If restore throws here, the exception propagates and poisoned stays true, so every later call
   * tries again.
   */
  private void healthy() throws Exception {
    if (poisoned) {
      rows.restore();
      poisoned = false;
    }
  }

  /**
   * The original failure is always rethrown. A failure during restore is attached to it as a
   * suppressed exception instead of replacing it.
   */
  private void failed(Exception first) throws Exception {
    poisoned = true;
    try {
      rows.restore();
      poisoned = false;
    } catch (Exception second) {
      first.addSuppressed(second);
    }
    throw first;
  }

  /** SHA-256 over the sorted, length-prefixed fields, as lowercase hex. */
  private static String hash(MerchantEditIntent intent) throws Exception {
    // Each key and value is prefixed with its UTF-8 byte length and ':', so boundaries cannot
    // shift. For example, ab→c gives "2:ab1:c", which differs from a→bc giving "1:a2:bc".
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> item : new TreeMap<>(intent.fields).entrySet()) {
      text.append(item.getKey().getBytes(StandardCharsets.UTF_8).length).append(':').append(item.getKey())
          .append(item.getValue().getBytes(StandardCharsets.UTF_8).length).append(':').append(item.getValue());
    }
    StringBuilder digest = new StringBuilder();
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
    for (int index = 0; index < hash.length; index++)
      digest.append(String.format(Locale.ROOT, "%02x", hash[index] & 255));
    return digest.toString();
  }

  private MerchantEditIntent decoded(Row row) throws Exception {
    // A resolved row counts as nothing pending. It stays in the table until the next claim
    // replaces it.
    if (row == null || row.state.equals("resolved")) return null;
    scope(row.uid, row.stream);
    if (!Arrays.asList("persisted", "dispatching").contains(row.state) || row.sealed == null ||
        !row.hash.matches("[a-f0-9]{64}"))
      throw new IllegalStateException("Unconfirmed merchant row");
    MerchantEditIntent intent = codec.open(row);
    // After decrypting, the intent must agree with the row's owner, stream and key and with a
    // freshly computed hash. Otherwise the row is treated as not belonging to it.
    if (!intent.uid.equals(row.uid) || !intent.stream.equals(row.stream) ||
        !intent.key.equals(row.key) || !hash(intent).equals(row.hash))
      throw new IllegalStateException("Merchant intent identity mismatch");
    return intent;
  }

  /**
   * Requires a live row whose decrypted key and fields equal the caller's intent. It is used
   * before writing, and afterwards to confirm what was written.
   */
  private Row original(MerchantEditIntent intent) throws Exception {
    Row row = rows.read(intent.uid, intent.stream);
    MerchantEditIntent decoded = decoded(row);
    if (decoded == null || !decoded.key.equals(intent.key) || !decoded.fields.equals(intent.fields))
      throw new IllegalStateException("Original durable merchant intent required");
    return row;
  }

  public synchronized MerchantEditIntent pending(String uid, String stream) throws Exception {
    scope(uid, stream);
    healthy();
    try {
      return decoded(rows.read(uid, stream));
    } catch (Exception failure) {
      failed(failure);
      // failed always throws, so this return is never reached; it exists only to satisfy Java's
      // definite-return rule.
      return null;
    }
  }

  public synchronized void claim(MerchantEditIntent intent) throws Exception {
    healthy();
    try {
      // A new claim is refused while an earlier persisted or dispatching row exists.
      if (decoded(rows.read(intent.uid, intent.stream)) != null)
        throw new IllegalStateException("上次商家资料操作结果待核对");
      String hash = hash(intent);
      String key = intent.key;
      byte[] sealed = codec.seal(intent, hash);
      rows.claim(new Row(intent.uid, intent.stream, key, hash, "persisted", sealed));
      // Reading back confirms that the stored row decrypts to the same intent that was claimed.
      original(intent);
    } catch (Exception failure) {
      failed(failure);
    }
  }

  public synchronized void beforeDispatch(MerchantEditIntent intent) throws Exception {
    healthy();
    try {
      Row row = original(intent);
      // The update matches only a row still in persisted or dispatching with the same key and
      // hash, so calling this again in dispatching is accepted.
      rows.dispatch(row);
      if (!original(intent).state.equals("dispatching")) throw new IllegalStateException("Merchant dispatch durability not confirmed");
    } catch (Exception failure) {
      failed(failure);
    }
  }

  public synchronized void resolve(MerchantEditIntent intent) throws Exception {
    healthy();
    try {
      Row row = original(intent);
      rows.resolve(row);
      // original cannot be used after resolving, because decoded returns null for resolved rows.
      // The raw row is therefore checked directly, with no blob expected.
      Row now = rows.read(intent.uid, intent.stream);
      if (now == null || !now.key.equals(intent.key) || !now.hash.equals(row.hash) ||
          !now.state.equals("resolved") || now.sealed != null)
        throw new IllegalStateException("Merchant resolution durability not confirmed");
    } catch (Exception failure) {
      failed(failure);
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
    byte[] seal(MerchantEditIntent intent, String hash) throws Exception;

    MerchantEditIntent open(Row row) throws Exception;
  }

  static final class Row {
    final String uid, stream, key, hash, state;
    final byte[] sealed;

    Row(String uid, String stream, String key, String hash, String state, byte[] sealed) {
      this.uid = uid;
      this.stream = stream;
      this.key = key;
      this.hash = hash;
      this.state = state;
      // The blob is copied on the way in, so later changes to the caller's array do not reach the
      // row.
      this.sealed = sealed == null ? null : sealed.clone();
    }
  }

  /** SQLite-backed rows with full synchronous durability; the commit probe is allowed only for QA databases. */
  static final class SqliteRows extends SQLiteOpenHelper implements Rows {
    private final CommitProbe probe;

    SqliteRows(Context context, String name) {
      this(context, name, null);
    }

    SqliteRows(Context context, String name, CommitProbe probe) {
      // checked runs inside the super call, so a bad name is rejected before the helper is built.
      // Schema version 1 is the only version.
      super(context.getApplicationContext(), checked(name), null, 1);
      // A commit probe is allowed only with a QA database name.
      if (probe != null && !name.matches("native_v31_merchant_edit_qa_[a-f0-9]{8}\\.db"))
        throw new IllegalArgumentException("Commit fault injection is QA only");
      this.probe = probe;
    }

    private static String checked(String name) {
      if (!name.equals("native_v31_merchant_edit_pending.db") &&
          !name.matches("native_v31_merchant_edit_qa_[a-f0-9]{8}\\.db"))
        throw new IllegalArgumentException("Private merchant database required");
      return name;
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
      // The setting is read back, and 2 is FULL. Any other value stops the database from opening.
      database.execSQL("PRAGMA synchronous=FULL");
      try (Cursor cursor = database.rawQuery("PRAGMA synchronous", null)) {
        if (!cursor.moveToFirst() || cursor.getInt(0) != 2)
          throw new IllegalStateException("Full merchant durability unavailable");
      }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
      // The primary key allows one row per owner and stream. The second CHECK allows a null sealed
      // blob exactly when the state is resolved.
      database.execSQL("CREATE TABLE active(owner TEXT NOT NULL,stream TEXT NOT NULL,request_id TEXT NOT NULL,intent_hash TEXT NOT NULL,state TEXT NOT NULL,sealed BLOB,PRIMARY KEY(owner,stream),CHECK(state IN ('persisted','dispatching','resolved')),CHECK((state='resolved' AND sealed IS NULL) OR(state<>'resolved' AND sealed IS NOT NULL)))");
      // The primary key on owner and request_id makes insertOrThrow in claim fail on a reused key,
      // which rolls back the whole claim.
      database.execSQL("CREATE TABLE request_keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,PRIMARY KEY(owner,request_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change throws instead of rebuilding the tables, so existing rows are never
      // dropped.
      throw new IllegalStateException("Explicit preserving merchant migration required");
    }

    @Override
    public Row read(String uid, String stream) {
      try (Cursor cursor = getReadableDatabase().rawQuery(
          "SELECT request_id,intent_hash,state,sealed FROM active WHERE owner=? AND stream=?",
          new String[] {uid, stream})) {
        if (!cursor.moveToFirst()) return null;
        return new Row(uid, stream, cursor.getString(0), cursor.getString(1), cursor.getString(2),
            cursor.isNull(3) ? null : cursor.getBlob(3));
      }
    }

    /**
     * A throw from beforeCommit skips setTransactionSuccessful, so endTransaction rolls back.
     * afterCommit runs after the commit, so a throw there reports failure even though the change
     * was already stored.
     */
    private void transaction(String phase, Change change) throws Exception {
      SQLiteDatabase database = getWritableDatabase();
      database.beginTransaction();
      try {
        change.apply(database);
        if (probe != null) probe.beforeCommit(phase);
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
      if (probe != null) probe.afterCommit(phase);
    }

    private void update(Row row, String state, byte[] sealed) throws Exception {
      transaction(state.equals("resolved") ? "resolve" : "dispatch", database -> {
        // Exactly one row must change. Zero means the row's key or hash differs or the row is
        // already resolved.
        if (database.update("active", values(row, state, sealed),
            "owner=? AND stream=? AND request_id=? AND intent_hash=? AND state IN ('persisted','dispatching')",
            new String[] {row.uid, row.stream, row.key, row.hash}) != 1)
          throw new IllegalStateException("Original merchant database row changed");
      });
    }

    @Override
    public void claim(Row row) throws Exception {
      transaction("claim", database -> {
        Row active = read(row.uid, row.stream);
        if (active != null && !active.state.equals("resolved"))
          throw new IllegalStateException("Unresolved merchant intent");
        ContentValues fence = new ContentValues();
        fence.put("owner", row.uid);
        fence.put("request_id", row.key);
        database.insertOrThrow("request_keys", null, fence);
        // REPLACE overwrites the owner's resolved row, if there is one, since the check above
        // allows only a missing or resolved row.
        if (database.insertWithOnConflict("active", null, values(row, "persisted", row.sealed), SQLiteDatabase.CONFLICT_REPLACE) < 0)
          throw new IllegalStateException("Merchant intent could not be saved");
      });
    }

    private ContentValues values(Row row, String state, byte[] sealed) {
      ContentValues values = new ContentValues();
      values.put("owner", row.uid);
      values.put("stream", row.stream);
      values.put("request_id", row.key);
      values.put("intent_hash", row.hash);
      values.put("state", state);
      if (sealed == null) values.putNull("sealed");
      else values.put("sealed", sealed);
      return values;
    }

    @Override
    public void dispatch(Row row) throws Exception {
      update(row, "dispatching", row.sealed);
    }

    @Override
    public void resolve(Row row) throws Exception {
      update(row, "resolved", null);
    }

    @Override
    public void restore() {
      // After closing, the next database access reopens the file.
      close();
    }

    private interface Change {
      void apply(SQLiteDatabase database) throws Exception;
    }
  }

  interface CommitProbe {
    void beforeCommit(String phase) throws Exception;

    /**
     * The default does nothing, so a probe can fail just before the commit without overriding
     * this.
     */
    default void afterCommit(String phase) throws Exception {}
  }

  /** Seals intent fields with SecretBox, bound to owner, stream, request key and hash. */
  static final class AndroidCodec implements Codec {
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    private byte[] aad(String uid, String stream, String key, String hash) {
      // The owner, stream, key and hash are joined with ':' and passed as associated data, so open
      // must supply the same four values that seal used.
      return ("merchant_edit31:" + uid + ":" + stream + ":" + key + ":" + hash).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] seal(MerchantEditIntent intent, String hash) throws Exception {
      // Only the fields are sealed. The owner and key come from the row when the intent is
      // rebuilt.
      return box.encrypt(new JSONObject().put("fields", new JSONObject(intent.fields)).toString().getBytes(StandardCharsets.UTF_8),
          aad(intent.uid, intent.stream, intent.key, hash));
    }

    @Override
    public MerchantEditIntent open(Row row) throws Exception {
      JSONObject sealed = new JSONObject(new String(box.decrypt(row.sealed, aad(row.uid, row.stream, row.key, row.hash)),
          StandardCharsets.UTF_8));
      JSONObject values = sealed.getJSONObject("fields");
      Map<String, String> fields = new TreeMap<>();
      for (Iterator<String> keys = values.keys(); keys.hasNext();) {
        String name = keys.next();
        fields.put(name, MerchantEditIntent.requireString(values, name));
      }
      // The intent is rebuilt through its constructor, so decrypted fields pass all of its
      // validation again.
      return new MerchantEditIntent(row.uid, row.key, fields);
    }
  }
}
