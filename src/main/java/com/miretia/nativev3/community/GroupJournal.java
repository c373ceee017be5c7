/*
 * Keeps at most one in-flight group invitation per owner in a private SQLite file, with its
 * payload encrypted, and moves it through persisted, dispatching and resolved. claim writes a new
 * persisted row, and dispatch marks it dispatching before the request goes out. The record then
 * ends as resolved with its payload cleared, either through abandonUnsent (if it is still
 * persisted) or through resolve (if it is dispatching and the receipt verifies). pending decrypts
 * the open row so a later session can resume it, and each mutating step first compares the
 * caller's intent with that stored copy inside one transaction.
 */
package com.miretia.nativev3.community;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupJournal extends SQLiteOpenHelper {
    private static final String FILE = "native_v31_group_pending.db";
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    public GroupJournal(Context context) { this(context, FILE); }
    GroupJournal(Context context, String name) {
        super(context.getApplicationContext(), checked(name), null, 1);
    }

    private static String checked(String name) {
        // Only the default file, or a name of the form native_v31_group_qa_ followed by eight
        // lowercase hex digits, is allowed; any other name throws before the helper is built.
        if (!FILE.equals(name) && !name.matches("native_v31_group_qa_[a-f0-9]{8}\\.db")) {
            throw new IllegalArgumentException("Private journal required");
        }
        return name;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // active keeps one row per owner. The CHECK ties sealed to state, so a resolved row must
        // have no payload and an open row must have one.
        db.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,request_id TEXT NOT NULL," +
                "state TEXT NOT NULL CHECK(state IN ('persisted','dispatching','resolved'))," +
                "sealed BLOB,CHECK((state='resolved' AND sealed IS NULL) OR " +
                "(state IN ('persisted','dispatching') AND sealed IS NOT NULL)))");
        // Nothing here deletes from permanent_keys, so each request key can be claimed only once
        // per owner.
        db.execSQL("CREATE TABLE permanent_keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,PRIMARY KEY(owner,request_id))");
        // The trigger allows only persisted to dispatching, persisted to resolved, dispatching to
        // resolved, or no change; any other UPDATE of state aborts.
        db.execSQL("CREATE TRIGGER active_guard BEFORE UPDATE OF state ON active WHEN " +
                "NOT(OLD.state=NEW.state OR OLD.state='persisted' AND NEW.state IN ('dispatching','resolved') OR " +
                "OLD.state='dispatching' AND NEW.state='resolved') BEGIN SELECT RAISE(ABORT,'invalid state'); END");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws rather than dropping or rebuilding the stored tables.
        throw new IllegalStateException("Preserving migration required");
    }

    /**
     * Passed as additional data to the box, so a sealed blob is tied to one owner and request key
     * and is opened in pending with the key read from the same row.
     */
    private byte[] aad(String uid, String key) {
        return ("native-group-invite:" + uid + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void claim(GroupIntent intent) throws Exception {
        JSONObject value = new JSONObject().put("uid", intent.uid).put("key", intent.key)
                .put("group", intent.group).put("members", new JSONArray(intent.members));
        byte[] sealed = box.encrypt(value.toString().getBytes(StandardCharsets.UTF_8), aad(intent.uid, intent.key));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor cursor = db.query("active", new String[]{"state", "sealed"}, "owner=?",
                    new String[]{intent.uid}, null, null, null)) {
                // An existing row blocks a new claim unless it is resolved with its payload
                // already cleared.
                if (cursor.moveToFirst() && (!"resolved".equals(cursor.getString(0)) ||
                        !cursor.isNull(1))) {
                    throw new IllegalStateException("请先核对原邀请记录，未覆盖原状态");
                }
            }
            ContentValues key = new ContentValues(); key.put("owner", intent.uid); key.put("request_id", intent.key);
            // insertOrThrow fails on a reused (owner, request_id), which ends the transaction
            // uncommitted before active is touched.
            db.insertOrThrow("permanent_keys", null, key);
            ContentValues row = new ContentValues(); row.put("owner", intent.uid); row.put("request_id", intent.key);
            row.put("state", "persisted"); row.put("sealed", sealed);
            // REPLACE overwrites this owner's earlier resolved row, since owner is the primary
            // key.
            if (db.insertWithOnConflict("active", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new IllegalStateException("原邀请未能持久保存");
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized GroupIntent pending(String uid, String epoch) throws Exception {
        GroupIntent.id(uid);
        try (Cursor cursor = getReadableDatabase().query("active", new String[]{"request_id", "state", "sealed"},
                "owner=?", new String[]{uid}, null, null, null)) {
            // Having no row, or a resolved one, means nothing is pending.
            if (!cursor.moveToFirst()) return null;
            String state = cursor.getString(1);
            if ("resolved".equals(state)) {
                if (!cursor.isNull(2)) throw new IllegalStateException("Resolved record still sealed; review required");
                return null;
            }
            if (!"persisted".equals(state) && !"dispatching".equals(state) || cursor.isNull(2)) throw new IllegalStateException("Invalid stored state");
            String key = cursor.getString(0);
            // The epoch is not stored. The rebuilt intent takes the caller's epoch and is
            // revalidated by the GroupIntent constructor.
            JSONObject value = new JSONObject(new String(box.decrypt(cursor.getBlob(2), aad(uid, key)), StandardCharsets.UTF_8));
            GroupIntent intent = new GroupIntent(text(value, "uid"), epoch, text(value, "key"), text(value, "group"),
                    list(value.getJSONArray("members")));
            // Rejects a decrypted payload whose uid or key differs from the row it was read from.
            if (!intent.uid.equals(uid) || !intent.key.equals(key)) throw new IllegalStateException("Owner mismatch");
            return intent;
        }
    }

    public synchronized void dispatch(GroupIntent intent) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The check and the state change commit together, and the update matches only a row
            // that is still persisted.
            require(intent); update(intent, "persisted", "dispatching", false); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized boolean neverDispatched(GroupIntent intent) throws Exception {
        require(intent);
        try (Cursor cursor = getReadableDatabase().query("active", new String[]{"state"},
                "owner=? AND request_id=?", new String[]{intent.uid, intent.key}, null, null, null)) {
            // Returns true only while the row for this exact uid and key is still persisted; a
            // dispatching or resolved row gives false.
            return cursor.moveToFirst() && "persisted".equals(cursor.getString(0));
        }
    }

    public synchronized void abandonUnsent(GroupIntent intent) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // Runs inside this transaction, so the check and the move to resolved commit together.
            // Once an intent is dispatched, only resolve can end it.
            if (!neverDispatched(intent)) throw new IllegalStateException("May have dispatched");
            update(intent, "persisted", "resolved", true); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void resolve(GroupIntent intent, JSONObject data) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            require(intent);
            Object changed = data.get("write_performed");
            Object addedCount = data.get("added_count");
            // Demands a real Boolean and a real Integer rather than accepting strings or other
            // number types.
            if (!(changed instanceof Boolean) || !(addedCount instanceof Integer)) {
                throw new JSONException("Exact proof types required");
            }
            // A pending_approval outcome also needs approval_status set to pending and an
            // approval_id that passes GroupIntent.id.
            if ("pending_approval".equals(data.optString("outcome")) &&
                    (!"pending".equals(data.optString("approval_status")) ||
                            GroupIntent.id(text(data, "approval_id")).isEmpty())) {
                throw new JSONException("Approval receipt required");
            }
            intent.verifyResult(
                    text(data, "schema"),
                    text(data, "owner_uid"),
                    text(data, "request_id"),
                    text(data, "group_id"),
                    text(data, "operation"),
                    text(data, "outcome"),
                    (Boolean) changed,
                    list(data.getJSONArray("member_ids")),
                    list(data.getJSONArray("added_ids")),
                    list(data.getJSONArray("skipped_ids")),
                    (Integer) addedCount,
                    text(data, "gateway_status"));
            // This line is reached only after every check has passed. Any exception leaves the row
            // in dispatching with its payload kept, so the invitation can be queried again later.
            update(intent, "dispatching", "resolved", true); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private void require(GroupIntent intent) throws Exception {
        // samePayload returns false for null, so a missing or resolved record also counts as a
        // mismatch.
        if (!intent.samePayload(pending(intent.uid, intent.epoch))) {
            throw new IllegalStateException("Original invitation mismatch");
        }
    }
    private void update(GroupIntent intent, String from, String to, boolean clearSealed) {
        ContentValues row = new ContentValues(); row.put("state", to); if (clearSealed) row.putNull("sealed");
        // Including state in the WHERE clause makes this a compare-and-set. If the row has moved
        // on, count is 0 and the throw leaves the caller's transaction uncommitted.
        int count = getWritableDatabase().update("active", row, "owner=? AND request_id=? AND state=?",
                new String[]{intent.uid, intent.key, from});
        if (count != 1) throw new IllegalStateException("Original invitation state changed");
    }

    public static String text(JSONObject data, String key) throws JSONException {
        // Rejects non-string values instead of converting numbers to text.
        Object value = data.get(key); if (!(value instanceof String)) throw new JSONException("String required");
        return (String) value;
    }
    public static List<String> list(JSONArray source) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            Object item = source.get(i); if (!(item instanceof String)) throw new JSONException("String UID required");
            // Keeps the receipt's order, so member_ids must already be in the intent's ascending
            // order for verifyResult to match.
            values.add(GroupIntent.id((String) item));
        }
        return values;
    }
}
