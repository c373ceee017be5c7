/*
 * Keeps one account's conversation history in a per-user SQLite database. Each message body is
 * stored encrypted, with associated data naming the owner, the conversation scope and the id, next
 * to tables of recall tombstones and pending recall intents. Writes go through save, markRecalled
 * and the recall-intent methods. Reads go through read, around and filterForDisplay, which decrypt
 * each body, check that it still names its own id and conversation, and swap recalled messages for
 * tombstones. A per-scope in-memory window of the newest non-recalled rows is filled by an
 * unbounded read, patched by save only when it already existed, and dropped by markRecalled,
 * discardBody and clearScopeMessages.
 */
package com.miretia.nativev3.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.im.ConversationWindowCache;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public database methods are synchronized on the helper, while peek and invalidateWindow reach
 * the window cache without taking that lock.
 */
public final class AccountMessageCache extends SQLiteOpenHelper {
  private final String uid;
  private final SecretBox box;
  /**
   * Keyed by the same scope strings as the tables, so any change to a scope's stored rows must
   * invalidate or rewrite that scope's entry here.
   */
  private final ConversationWindowCache windows =
      new ConversationWindowCache(24, 40, 131072);

  public AccountMessageCache(Context context, String uid, SecretBox box) {
    // The uid is checked before super runs, so only a positive decimal of at most 19 digits with
    // no leading zero becomes part of the file name, giving each account its own database at
    // schema version 3.
    super(context, "native_v3_history_" + checked(uid) + ".db", null, 3);
    this.uid = uid;
    this.box = box;
    // Write-ahead logging lets readers proceed while a writer holds a transaction.
    setWriteAheadLoggingEnabled(true);
  }

  public void invalidateWindow(String type, long scope) {
    windows.invalidate(scope(type, scope));
  }

  /**
   * Returns null when the scope has no window; otherwise each cached string is parsed into a fresh
   * JSONObject, so callers cannot alter the cached text.
   */
  public List<JSONObject> peek(String type, long scope) throws Exception {
    List<String> cached = windows.peek(scope(type, scope));
    if (cached == null) return null;
    List<JSONObject> messages = new ArrayList<>();
    for (String body : cached) messages.add(new JSONObject(body));
    return messages;
  }

  /**
   * The recall tombstone is left in place, so a later save of the same id is still turned into a
   * tombstone.
   */
  public synchronized void discardBody(String type, long scope, String id) {
    String key = scope(type, scope);
    windows.invalidate(key);
    getWritableDatabase().delete("messages", "scope=? AND msg_id=?",
        new String[]{key, MessageId.positive(id)});
  }

  @Override public synchronized void close() {
    // The window is emptied first so cached plaintext rows do not outlive the open database.
    windows.clear();
    super.close();
  }

  private static String checked(String uid) {
    if (uid == null || !uid.matches("[1-9][0-9]{0,18}")) {
      throw new IllegalArgumentException("Invalid history owner");
    }
    return uid;
  }

  private String scope(String type, long conversation) {
    // Example: ("group", 42) gives "group:42"; any other type, or a conversation of zero or less,
    // throws before the key reaches SQL.
    if (!Arrays.asList("private", "group").contains(type) || conversation <= 0) {
      throw new IllegalArgumentException("Invalid history scope");
    }
    return type + ":" + conversation;
  }

  private byte[] aad(String scope, String id) {
    // Example: uid "7", scope "group:42" and id "1001" give "7:group:42:1001". Encrypt and every
    // decrypt pass these same bytes, so each body is tied to its owner, scope and id.
    return (uid + ":" + scope + ":" + id).getBytes(StandardCharsets.UTF_8);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // The composite key allows one body per id per scope, and a rewrite replaces it.
    db.execSQL("CREATE TABLE messages(scope TEXT NOT NULL,msg_id TEXT NOT NULL,"
        + "body BLOB NOT NULL,PRIMARY KEY(scope,msg_id))");
    createRecallTables(db);
    // The index follows the length-then-text order used by read and around, which sorts decimal
    // strings numerically: "999" (length 3) precedes "1000" (length 4).
    db.execSQL("CREATE INDEX history_scope_numeric_order ON messages("
        + "scope,length(msg_id),msg_id)");
  }

  /**
   * IF NOT EXISTS lets both onCreate and the version 1 upgrade call this.
   */
  private static void createRecallTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS recalled(scope TEXT NOT NULL,"
        + "msg_id TEXT NOT NULL,PRIMARY KEY(scope,msg_id))");
    db.execSQL("CREATE TABLE IF NOT EXISTS pending_recalls(scope TEXT NOT NULL,"
        + "msg_id TEXT NOT NULL,PRIMARY KEY(scope,msg_id))");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only 1 to 3 and 2 to 3 are handled; any other pair throws and the database is not opened.
    if (newVersion != 3 || (oldVersion != 1 && oldVersion != 2)) {
      throw new IllegalStateException("Explicit preserved-data history migration required");
    }
    // Version 1 had no recall tables, so they are created empty before the loop renames all three.
    if (oldVersion == 1) createRecallTables(db);
    String[] tables = new String[]{"messages", "recalled", "pending_recalls"};
    for (String table : tables) {
      // Every legacy id must be a positive SQLite integer. Because the helper runs onUpgrade
      // inside a transaction, a throw here or below rolls back any renames already done.
      try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table
          + " WHERE typeof(msg_id)<>'integer' OR msg_id<=0", null)) {
        if (!c.moveToFirst() || c.getLong(0) != 0) {
          throw new SQLiteException("Legacy original message IDs need recovery; preserved upgrade aborted");
        }
      }
      // Renaming keeps the old rows while onCreate builds tables with text ids under the original
      // names.
      db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_pre_uint64");
    }
    onCreate(db);
    for (String table : tables) {
      // The CAST turns integer 1001 into the text "1001", the form every other method binds and
      // compares.
      db.execSQL("INSERT INTO " + table + " SELECT "
          + (table.equals("messages") ? "scope,CAST(msg_id AS TEXT),body"
              : "scope,CAST(msg_id AS TEXT)")
          + " FROM " + table + "_pre_uint64");
      // The new and old row counts must match before the old table is dropped, so a lost row
      // aborts the upgrade.
      try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM " + table
          + ")=(SELECT COUNT(*) FROM " + table + "_pre_uint64)", null)) {
        if (!c.moveToFirst() || c.getInt(0) != 1) {
          throw new SQLiteException("Legacy history row preservation failed");
        }
      }
      db.execSQL("DROP TABLE " + table + "_pre_uint64");
    }
  }

  public synchronized boolean isRecalled(String type, long scope, String id) throws Exception {
    // The tombstone table is checked first, then the stored body's status; a decryption failure
    // propagates as an exception.
    return recalled(getReadableDatabase(), scope(type, scope), MessageId.positive(id));
  }

  /**
   * A repeated intent is ignored by the primary key. The read-back turns a silent insert failure,
   * reported only as -1, into an exception.
   */
  public synchronized void recallIntent(String type, long scope, String id) {
    MessageId.positive(id);
    ContentValues values = new ContentValues();
    values.put("scope", scope(type, scope));
    values.put("msg_id", id);
    getWritableDatabase().insertWithOnConflict("pending_recalls", null, values,
        SQLiteDatabase.CONFLICT_IGNORE);
    if (!recallPending(type, scope, id)) throw new SQLiteException("Original recall intent not stored");
  }

  public synchronized boolean recallPending(String type, long scope, String id) {
    MessageId.positive(id);
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT 1 FROM pending_recalls WHERE scope=? AND msg_id=?",
        new String[]{scope(type, scope), id})) {
      return c.moveToFirst();
    }
  }

  /**
   * Removes only the pending intent; any recall tombstone for the id stays.
   */
  public synchronized void recallRejected(String type, long scope, String id) {
    getWritableDatabase().delete("pending_recalls", "scope=? AND msg_id=?",
        new String[]{scope(type, scope), MessageId.positive(id)});
  }

  /**
   * Checking the tombstone table first avoids decryption for known recalls. Otherwise the stored
   * body is decrypted and its status read, and the method returns false when neither row exists.
   */
  private boolean recalled(SQLiteDatabase db, String scope, String id) throws Exception {
    try (Cursor c = db.rawQuery("SELECT 1 FROM recalled WHERE scope=? AND msg_id=?",
        new String[]{scope, id})) {
      if (c.moveToFirst()) return true;
    }
    try (Cursor c = db.rawQuery("SELECT body FROM messages WHERE scope=? AND msg_id=?",
        new String[]{scope, id})) {
      if (c.moveToFirst()) {
        JSONObject old = new JSONObject(new String(box.decrypt(c.getBlob(0),
            aad(scope, id)), StandardCharsets.UTF_8));
        return "recalled".equals(old.optString("status"));
      }
    }
    return false;
  }

  private JSONArray changedDurableRows(String scope, String type, long conversation,
      JSONArray values) throws Exception {
    // Cached rows are indexed by normalized id with their serialized text, to compare against
    // incoming messages.
    List<String> cached = windows.peek(scope);
    Map<String, String> cachedRowsById = new HashMap<>();
    if (cached != null) {
      for (String body : cached) {
        JSONObject old = new JSONObject(body);
        cachedRowsById.put(MessageId.positive(old.get("id")), old.toString());
      }
    }
    Set<String> messageIds = new HashSet<>();
    Set<String> duplicates = new HashSet<>();
    // The first pass finds ids that occur more than once, so every copy is kept; store then
    // replaces the row, letting the later copy win.
    for (int index = 0; index < values.length(); index++) {
      String id = MessageId.positive(values.getJSONObject(index).get("id"));
      if (!messageIds.add(id)) duplicates.add(id);
    }
    JSONArray changed = new JSONArray();
    for (int index = 0; index < values.length(); index++) {
      // Each message is copied before its id is rewritten, so the caller's array is not changed.
      JSONObject message = new JSONObject(values.getJSONObject(index).toString());
      String id = MessageId.positive(message.get("id"));
      message.put("id", id);
      if (!NewImRepository.matchesConversation(message, type, conversation)) {
        throw new IllegalArgumentException("Foreign original message");
      }
      // A message is kept when it is duplicated, is recalled, or has no cached row with identical
      // serialized text. With no window, every message is kept.
      if (duplicates.contains(id) || "recalled".equals(message.optString("status"))
          || !message.toString().equals(cachedRowsById.get(id))) {
        changed.put(message);
      }
    }
    return changed;
  }

  /**
   * Works like recalled but trusts the row the caller already decrypted instead of decrypting the
   * stored body again.
   */
  private boolean recalledKnownRow(SQLiteDatabase db, String scope, String id, JSONObject row) {
    if ("recalled".equals(row.optString("status"))) return true;
    try (Cursor tombstone = db.rawQuery(
        "SELECT 1 FROM recalled WHERE scope=? AND msg_id=?", new String[]{scope, id})) {
      return tombstone.moveToFirst();
    }
  }

  /**
   * Builds a recalled system message with fixed content. Group 42 gives conv_id "g_42" and any
   * other type gives "p_42". Only sender_id and created_at carry over from the old row, never its
   * content.
   */
  private static JSONObject tombstone(String type, long conversation, String id,
      JSONObject old) throws JSONException {
    JSONObject result = new JSONObject().put("id", id)
        .put("conv_id", (type.equals("group") ? "g_" : "p_") + conversation)
        .put("status", "recalled").put("msg_type", "system").put("content", "该消息已撤回");
    if (old != null && old.has("sender_id")) result.put("sender_id", old.opt("sender_id"));
    if (old != null && old.has("created_at")) result.put("created_at", old.opt("created_at"));
    return result;
  }

  private static void rememberRecall(SQLiteDatabase db, String scope, String id) {
    ContentValues values = new ContentValues();
    values.put("scope", scope);
    values.put("msg_id", id);
    // insertWithOnConflict returns -1 both when CONFLICT_IGNORE skips an existing row and on
    // failure, so the follow-up read tells the two apart.
    if (db.insertWithOnConflict("recalled", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
      try (Cursor current = db.rawQuery("SELECT 1 FROM recalled WHERE scope=? AND msg_id=?",
          new String[]{scope, id})) {
        if (!current.moveToFirst()) throw new SQLiteException("Recall tombstone not saved");
      }
    }
  }

  private void store(SQLiteDatabase db, String scope, String id, JSONObject object)
      throws Exception {
    byte[] plaintext = object.toString().getBytes(StandardCharsets.UTF_8);
    // 1 << 20 is 1,048,576 bytes of UTF-8 JSON; anything larger throws before encryption.
    if (plaintext.length > 1 << 20) throw new IllegalArgumentException("Message too large");
    ContentValues row = new ContentValues();
    row.put("scope", scope);
    row.put("msg_id", id);
    try {
      row.put("body", box.encrypt(plaintext, aad(scope, id)));
      // CONFLICT_REPLACE overwrites an existing body for the same scope and id.
      if (db.insertWithOnConflict("messages", null, row,
          SQLiteDatabase.CONFLICT_REPLACE) == -1) {
        throw new SQLiteException("Encrypted history insert failed");
      }
    } finally {
      // The byte copy of the plaintext is zeroed whether the encryption and insert succeed or
      // throw.
      Arrays.fill(plaintext, (byte) 0);
    }
  }

  public synchronized JSONArray filterForDisplay(String type, long conversation,
      JSONArray values) throws Exception {
    // The cap bounds each IN list below at 101 bound arguments, the scope plus up to 100 ids.
    if (values.length() > 100) {
      throw new IllegalArgumentException("Display page too large");
    }
    String scope = scope(type, conversation);
    Set<String> known = new HashSet<>();
    List<String> ids = new ArrayList<>();
    Set<String> incomingIds = new HashSet<>();
    for (int index = 0; index < values.length(); index++) {
      JSONObject message = values.getJSONObject(index);
      String id = MessageId.positive(message.get("id"));
      if (!NewImRepository.matchesConversation(message, type, conversation)) {
        throw new IllegalArgumentException("Foreign original message");
      }
      // Unlike save, a display page may not repeat an id.
      if (!incomingIds.add(id)) {
        throw new IllegalArgumentException("Duplicate original message");
      }
      ids.add(id);
      if ("recalled".equals(message.optString("status"))) known.add(id);
    }
    // An empty page returns before any database access.
    if (ids.isEmpty()) return new JSONArray();
    String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
    List<String> arguments = new ArrayList<>();
    arguments.add(scope);
    arguments.addAll(ids);
    SQLiteDatabase db = getReadableDatabase();
    try (Cursor marks = db.rawQuery(
        "SELECT msg_id FROM recalled WHERE scope=? AND msg_id IN ("
            + placeholders + ")", arguments.toArray(new String[0]))) {
      while (marks.moveToNext()) known.add(marks.getString(0));
    }
    try (Cursor bodies = db.rawQuery(
        "SELECT msg_id,body FROM messages WHERE scope=? AND msg_id IN ("
            + placeholders + ")", arguments.toArray(new String[0]))) {
      while (bodies.moveToNext()) {
        String id = MessageId.positive(bodies.getString(0));
        JSONObject old = new JSONObject(new String(box.decrypt(
            bodies.getBlob(1), aad(scope, id)), StandardCharsets.UTF_8));
        // A decrypted body must name its own row id and this conversation, or the whole page
        // fails.
        if (!id.equals(MessageId.positive(old.get("id")))
            || !NewImRepository.matchesConversation(old, type, conversation)) {
          throw new IllegalArgumentException("History integrity mismatch");
        }
        if ("recalled".equals(old.optString("status"))) known.add(id);
      }
    }
    // Every recall learned from the page, the tombstone table or the stored bodies is written to
    // the tombstone table, with no enclosing transaction, so later saves of those ids become
    // tombstones.
    for (String id : known) rememberRecall(getWritableDatabase(), scope, id);
    JSONArray result = new JSONArray();
    for (int index = 0; index < values.length(); index++) {
      JSONObject message = values.getJSONObject(index);
      String id = MessageId.positive(message.get("id"));
      // The input order is kept. Recalled entries become tombstones carrying the incoming
      // sender_id and created_at, and the rest are returned as copies.
      result.put(known.contains(id)
          ? tombstone(type, conversation, id, message)
          : new JSONObject(message.toString()));
    }
    return result;
  }

  public synchronized void save(String type, long conversation, JSONArray values) throws Exception {
    String scope = scope(type, conversation);
    JSONArray newFacts = changedDurableRows(scope, type, conversation, values);
    // When nothing changed there is no transaction and the window stays as it is.
    if (newFacts.length() == 0) return;
    List<String> cached = windows.peek(scope);
    // The snapshot is taken and the window dropped before writing, so if the transaction throws
    // the scope has no window rather than one holding uncommitted rows.
    windows.invalidate(scope);
    // MessageId.ORDER keeps the merged rows sorted by id.
    TreeMap<String, String> cachedRows = new TreeMap<>(MessageId.ORDER);
    if (cached != null) for (String body : cached) {
      cachedRows.put(MessageId.positive(new JSONObject(body).get("id")), body);
    }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (int index = 0; index < newFacts.length(); index++) {
        JSONObject message = newFacts.getJSONObject(index);
        String id = MessageId.positive(message.get("id"));
        JSONObject row = new JSONObject(message.toString());
        if (!NewImRepository.matchesConversation(row, type, conversation)) {
          throw new IllegalArgumentException("Foreign original message");
        }
        row.put("id", id);
        boolean recalled = "recalled".equals(row.optString("status"));
        // A row becomes a tombstone if it arrives recalled, or if its id already has a tombstone
        // or a stored recalled body, so resending a recalled message cannot revive it.
        if (recalled || recalled(db, scope, id)) {
          rememberRecall(db, scope, id);
          row = tombstone(type, conversation, id, row);
        }
        store(db, scope, id, row);
        // Recalled rows leave the window; other rows are added or replaced by id.
        if ("recalled".equals(row.optString("status"))) cachedRows.remove(id);
        else cachedRows.put(id, row.toString());
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    // The merged window is restored only if one existed before; otherwise the next unbounded read
    // builds it.
    if (cached != null) windows.remember(scope, new ArrayList<>(cachedRows.values()));
  }

  public synchronized List<JSONObject> read(String type, long conversation, String cursor, int limit)
      throws Exception {
    String scope = scope(type, conversation);
    String oldest = MessageId.optional(cursor);
    if (limit < 1 || limit > 100) throw new IllegalArgumentException("Invalid history limit");
    // When MessageId.present is false for the cursor, the query reads the newest page.
    boolean bounded = MessageId.present(oldest);
    // Ids are text, so "below the cursor" means shorter, or the same length and smaller as text.
    // length() yields an integer while bound arguments arrive as text, which SQLite ranks above
    // every integer, so the casts are needed.
    String where = bounded
        ? "scope=? AND (length(msg_id)<CAST(? AS INTEGER) OR "
            + "(length(msg_id)=CAST(? AS INTEGER) AND msg_id<?))"
        : "scope=?";
    String[] args = bounded
        ? new String[]{scope, Integer.toString(oldest.length()),
            Integer.toString(oldest.length()), oldest}
        : new String[]{scope};
    List<JSONObject> result = new ArrayList<>();
    try (Cursor c = getReadableDatabase().query("messages", new String[]{"msg_id", "body"},
        where, args, null, null, "length(msg_id) DESC,msg_id DESC", Integer.toString(limit))) {
      while (c.moveToNext()) {
        String id = MessageId.positive(c.getString(0));
        JSONObject object = new JSONObject(new String(box.decrypt(c.getBlob(1), aad(scope, id)),
            StandardCharsets.UTF_8));
        if (!MessageId.positive(object.get("id")).equals(id)
            || !NewImRepository.matchesConversation(object, type, conversation)) {
          throw new IllegalArgumentException("History integrity mismatch");
        }
        object.put("id", id);
        // A row becomes a tombstone if its own status says recalled or a tombstone row exists.
        if (recalledKnownRow(getReadableDatabase(), scope, id, object)) {
          object = tombstone(type, conversation, id, object);
        }
        result.add(object);
      }
    }
    Collections.reverse(result);
    // Only the unbounded newest page refreshes the window, and recalled rows are left out of it,
    // matching what save keeps.
    if (!bounded) {
      List<String> safeRows = new ArrayList<>();
      for (JSONObject message : result) {
        if (!"recalled".equals(message.optString("status"))) safeRows.add(message.toString());
      }
      windows.remember(scope, safeRows);
    }
    return result;
  }

  public synchronized void markRecalled(String type, long conversation, String id) throws Exception {
    MessageId.positive(id);
    String scope = scope(type, conversation);
    // The window is dropped before writing, since the stored body is about to become a tombstone.
    windows.invalidate(scope);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      rememberRecall(db, scope, id);
      // Confirming the recall also clears the pending intent in the same transaction.
      db.delete("pending_recalls", "scope=? AND msg_id=?", new String[]{scope, id});
      JSONObject old = null;
      try (Cursor current = db.query("messages", new String[]{"body"}, "scope=? AND msg_id=?",
          new String[]{scope, id}, null, null, null)) {
        if (current.moveToFirst()) old = new JSONObject(new String(box.decrypt(
            current.getBlob(0), aad(scope, id)), StandardCharsets.UTF_8));
      }
      // With no stored body, only the tombstone row is written; later saves of the id still become
      // tombstones.
      if (old != null) {
        if (!MessageId.positive(old.get("id")).equals(id)
            || !NewImRepository.matchesConversation(old, type, conversation)) {
          throw new IllegalArgumentException("Recall scope mismatch");
        }
        store(db, scope, id, tombstone(type, conversation, id, old));
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public synchronized List<JSONObject> around(String type, long conversation, String anchor,
      int newerLimit) throws Exception {
    String anchorId = MessageId.positive(anchor);
    if (newerLimit < 1 || newerLimit > 40) throw new IllegalArgumentException("Invalid anchor window");
    String scope = scope(type, conversation);
    // Anchor plus one serves as an exclusive cursor, so read returns the anchor itself and up to
    // newerLimit older rows; anchor 1000 gives cursor "1001".
    BigInteger next = new BigInteger(anchorId).add(BigInteger.ONE);
    // An anchor past the uint64 range falls back to the unbounded cursor "0".
    String exclusiveCursor = next.toString().length() > 20
        || (next.toString().length() == 20
            && next.toString().compareTo("18446744073709551615") > 0)
        ? "0" : next.toString();
    List<JSONObject> result = new ArrayList<>(read(type, conversation, exclusiveCursor, newerLimit));
    // Newer rows must be strictly above the anchor and come in ascending order, so appending them
    // keeps the whole list ascending.
    try (Cursor newer = getReadableDatabase().query("messages",
        new String[]{"msg_id", "body"},
        "scope=? AND (length(msg_id)>CAST(? AS INTEGER) OR "
            + "(length(msg_id)=CAST(? AS INTEGER) AND msg_id>?))",
        new String[]{scope, Integer.toString(anchorId.length()),
            Integer.toString(anchorId.length()), anchorId}, null, null,
        "length(msg_id) ASC,msg_id ASC", Integer.toString(newerLimit))) {
      while (newer.moveToNext()) {
        String id = MessageId.positive(newer.getString(0));
        JSONObject object = new JSONObject(new String(box.decrypt(newer.getBlob(1),
            aad(scope, id)), StandardCharsets.UTF_8));
        if (!id.equals(MessageId.positive(object.get("id")))
            || !NewImRepository.matchesConversation(object, type, conversation)) {
          throw new IllegalArgumentException("Anchor history integrity mismatch");
        }
        // When no tombstone row exists, recalled decrypts the stored body again to read its
        // status.
        if (recalled(getReadableDatabase(), scope, id)) {
          object = tombstone(type, conversation, id, object);
        }
        result.add(object);
      }
    }
    return result;
  }

  public synchronized void clearScopeMessages(String type, long scope) {
    windows.invalidate(scope(type, scope));
    // Only the message bodies are deleted; the scope's recall tombstones and pending intents
    // remain.
    getWritableDatabase().delete("messages", "scope=?", new String[]{scope(type, scope)});
  }

  /**
   * The long overloads pass the decimal form to the string versions, so they cannot express ids
   * above Long.MAX_VALUE.
   */
  public boolean isRecalled(String type, long scope, long id) throws Exception {
    return isRecalled(type, scope, Long.toString(id));
  }

  public void recallIntent(String type, long scope, long id) {
    recallIntent(type, scope, Long.toString(id));
  }

  public boolean recallPending(String type, long scope, long id) {
    return recallPending(type, scope, Long.toString(id));
  }

  public void recallRejected(String type, long scope, long id) {
    recallRejected(type, scope, Long.toString(id));
  }

  /**
   * The long cursor is passed as its decimal text, then handled by the string version through
   * MessageId.optional.
   */
  public List<JSONObject> read(String type, long conversation, long cursor, int limit)
      throws Exception {
    return read(type, conversation, Long.toString(cursor), limit);
  }

  public void markRecalled(String type, long conversation, long id) throws Exception {
    markRecalled(type, conversation, Long.toString(id));
  }
}
