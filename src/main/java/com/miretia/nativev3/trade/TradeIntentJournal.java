/*
 * Keeps a SQLite journal of trade intents, cancellations and cancel commands, with each payload
 * sealed by one SecretBox under additional data rebuilt from the row's owner and key. Rows move
 * through fixed states. Intents go pending, then dispatching, then identified; pending can also
 * become abandoned_unsent, and pending or dispatching can become retired. Cancel commands go
 * prepared, then dispatching, then completed or retired, and cancellations go from unknown to
 * terminal. The transition methods commit a transaction, close the helper, and re-read the row on
 * a newly opened connection to confirm it. A failure in that path sets poisoned, which makes every
 * later journal call on the instance throw; all public operations are synchronized, so these
 * sequences never interleave.
 */
package com.miretia.nativev3.trade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// Durably records the original trade request and cancellations before exposing an order
// receipt. The protected payload is sealed and bound to the owner UID.
public final class TradeIntentJournal extends SQLiteOpenHelper {
    /**
     * Seals and opens all three kinds of payload; each open call rebuilds the same additional data
     * from owner and key that the seal call used.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    /**
     * Runs, when non-null, after the helper is closed and before the confirming re-read in
     * beginDispatch and dispatchCancel.
     */
    private Runnable fixtureBeforeFreshDispatchRead;
    /**
     * Only ever set to true, by failures in beginDispatch, archive, rememberCancel,
     * dispatchCancel, finishCancel or retireSubmit. Once set, the instance stays unusable, so
     * recovery needs a new instance.
     */
    private boolean poisoned;

    /**
     * Called first by every public journal operation, outside the poisoning try blocks, so
     * rejecting a poisoned instance does not re-poison anything.
     */
    private void healthy() {
        if (poisoned)
            throw new IllegalStateException("Trade journal needs fresh-instance reconciliation");
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor c = db.rawQuery("PRAGMA synchronous", null)) {
            // 2 is SQLite's FULL synchronous level
            if (!c.moveToFirst() || c.getInt(0) != 2)
                throw new IllegalStateException("Trade FULL durability unavailable");
        }
    }

    /**
     * Schema version 4 drives onCreate and onUpgrade. The name is checked before the superclass
     * sees it, and the application context keeps the helper from holding a shorter-lived context.
     */
    TradeIntentJournal(Context context, String name) {
        super(context.getApplicationContext(), checkedName(name), null, 4);
    }
    /**
     * Public entry always uses the fixed production database name.
     */
    public TradeIntentJournal(Context context) { this(context, "native_v31_trade_journal.db"); }

    /**
     * Accepts only the fixed name or the QA pattern with exactly eight lowercase hex digits. For
     * example, "native_v31_trade_qa_0a1b2c3d.db" passes, while an uppercase digit or a seven-digit
     * suffix throws. A null name fails with a NullPointerException at matches.
     */
    private static String checkedName(String name) {
        if (!"native_v31_trade_journal.db".equals(name) && !name.matches("native_v31_trade_qa_[a-f0-9]{8}\\.db"))
            throw new IllegalArgumentException("Invalid private journal path");
        return name;
    }

    /**
     * Builds the full version-4 schema in one pass, so a fresh install never goes through
     * onUpgrade.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        // The composite primary key makes a second remember() for the same owner and request_id
        // fail at insertOrThrow.
        db.execSQL("CREATE TABLE intents(owner TEXT NOT NULL,request_id TEXT NOT NULL,state TEXT NOT NULL,payload BLOB NOT NULL,order_id TEXT,PRIMARY KEY(owner,request_id))");
        createCancels(db); createStateGuards(db); createCommandCancels(db);
    }
    /**
     * Also creates the intents index, with IF NOT EXISTS, and the cancellations index, without it.
     * Both onCreate and the version-1 upgrade path use this method.
     */
    private void createCancels(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cancellations(owner TEXT NOT NULL,order_id TEXT NOT NULL,state TEXT NOT NULL,payload BLOB NOT NULL,terminal_status TEXT,PRIMARY KEY(owner,order_id))");
        db.execSQL("CREATE INDEX IF NOT EXISTS intents_owner_state ON intents(owner,state)");
        db.execSQL("CREATE INDEX cancellations_owner_state ON cancellations(owner,state)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades from versions 1, 2 or 3 to version 4 proceed. Any other pair throws, and
        // the upgrade transaction does not commit.
        if (oldVersion < 1 || oldVersion > 3 || newVersion != 4)
            throw new IllegalStateException("Explicit preserving migration required");
        // The cancellations table is created only when upgrading from version 1. For example,
        // oldVersion 2 skips it and goes straight to the trigger rebuild.
        if (oldVersion == 1) createCancels(db);
        // Dropping the intents triggers first lets createStateGuards recreate them with the
        // current allowed-state list, because its CREATE uses IF NOT EXISTS.
        db.execSQL("DROP TRIGGER IF EXISTS intents_state_insert");
        db.execSQL("DROP TRIGGER IF EXISTS intents_state_update");
        createStateGuards(db); createCommandCancels(db);
    }
    /**
     * Command states are enforced by a CHECK constraint rather than triggers. The (owner,
     * order_id, state) index serves the per-order lookups in rememberCancel and cancelCommand.
     */
    private void createCommandCancels(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cancel_commands(owner TEXT NOT NULL,request_id TEXT NOT NULL,order_id TEXT NOT NULL,payload_sha TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('prepared','dispatching','completed','retired')),sealed BLOB NOT NULL,marker TEXT,PRIMARY KEY(owner,request_id))");
        db.execSQL("CREATE INDEX cancel_commands_scope ON cancel_commands(owner,order_id,state)");
    }
    /**
     * Creates four triggers: intents_state_insert, intents_state_update,
     * cancellations_state_insert and cancellations_state_update. Each aborts the statement with
     * "Invalid trade journal state" when NEW.state is outside that table's list.
     */
    private void createStateGuards(SQLiteDatabase db) {
        for (String table : new String[]{"intents", "cancellations"}) { String states = table.equals("intents")
                ? "'pending','dispatching','identified','abandoned_unsent','retired'" : "'unknown','terminal'";
            for (String op : new String[]{"INSERT", "UPDATE"}) db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_state_" + op.toLowerCase(Locale.ROOT) + " BEFORE " + op + " ON " + table + " WHEN NEW.state NOT IN (" + states + ") BEGIN SELECT RAISE(ABORT,'Invalid trade journal state'); END"); }
    }

    /**
     * Scans only this owner's rows and throws on the first bad one found in any of the three
     * tables. Its rules go beyond the triggers and the CHECK constraint: identified intents need
     * an order_id, completed or retired commands need a marker, and terminal cancellations need a
     * terminal_status of filled or cancelled.
     */
    private void verifyOwnerStates(SQLiteDatabase db, String owner) {
        if (owner == null)
            throw new IllegalStateException("Missing journal owner");
        // The NULL checks are needed because NOT IN yields NULL rather than true for a NULL state,
        // which would let such rows slip past the first condition.
        try (Cursor c = db.rawQuery("SELECT 1 FROM intents WHERE owner=? AND (state NOT IN ('pending','dispatching','identified','abandoned_unsent','retired') OR state IS NULL OR (state='identified' AND order_id IS NULL)) LIMIT 1", new String[]{owner})) {
            if (c.moveToFirst()) throw new IllegalStateException("Trade intent metadata requires reconciliation"); }
        try (Cursor c = db.rawQuery("SELECT 1 FROM cancel_commands WHERE owner=? AND (state NOT IN ('prepared','dispatching','completed','retired') OR state IS NULL OR (state IN ('completed','retired') AND marker IS NULL)) LIMIT 1", new String[]{owner})) {
            if (c.moveToFirst()) throw new IllegalStateException("Original command state invalid"); }
        try (Cursor c = db.rawQuery("SELECT 1 FROM cancellations WHERE owner=? AND (state NOT IN ('unknown','terminal') OR state IS NULL OR (state='terminal' AND (terminal_status IS NULL OR terminal_status NOT IN ('filled','cancelled')))) LIMIT 1", new String[]{owner})) {
            if (c.moveToFirst()) throw new IllegalStateException("Cancellation metadata requires reconciliation"); }
    }

    /**
     * For owner "u1" and request "r9", the additional data is "native-v31-trade:u1:r9" in UTF-8. A
     * blob copied to another owner or request row is therefore opened with different additional
     * data.
     */
    private static byte[] aad(String owner, String key) {
        return ("native-v31-trade:" + owner + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The numeric fields are stored as toPlainString text. The stored hash is legacyRequestHash,
     * which pending, beginDispatch and verify later compare against a recomputed value.
     */
    private JSONObject plain(TradeContract.Intent i) throws Exception {
        return new JSONObject()
            .put("uid", i.owner.uid).put("pair_id", i.pair.id).put("base", i.pair.base).put("quote", i.pair.quote)
            .put("minimum", i.pair.minimum.toPlainString()).put("maximum", i.pair.maximum.toPlainString())
            .put("side", i.side.name()).put("price", i.price.toPlainString())
            .put("amount", i.amount.toPlainString()).put("hash", i.legacyRequestHash());
    }

    /**
     * Checks the owner's metadata, seals the intent, then inserts it as pending. The insert is not
     * inside a transaction, and a failure here does not poison the instance.
     */
    public synchronized void remember(TradeContract.Intent i) throws Exception {
        healthy(); verifyOwnerStates(getReadableDatabase(), i.owner.uid);
        byte[] sealed = box.encrypt(plain(i).toString().getBytes(StandardCharsets.UTF_8),
                aad(i.owner.uid, i.requestId));
        ContentValues v = new ContentValues();
        v.put("owner", i.owner.uid); v.put("request_id", i.requestId);
        v.put("state", "pending"); v.put("payload", sealed);
        getWritableDatabase().insertOrThrow("intents", null, v);
    }

    /**
     * Returns the owner's pending and dispatching intents in insertion (rowid) order, rebuilding
     * each one from its decrypted payload.
     */
    public synchronized List<TradeContract.Intent> pending(TradeContract.Owner owner)
            throws Exception {
        healthy(); verifyOwnerStates(getReadableDatabase(), owner.uid);
        ArrayList<TradeContract.Intent> result = new ArrayList<>();
        // The limit of 65 is one more than the allowed 64, so an overfull queue can be detected.
        // When the 65th row arrives, result already holds 64 and the call throws instead of
        // returning a truncated list.
        try (Cursor c = getReadableDatabase().query("intents",
                new String[]{"request_id", "payload"}, "owner=? AND state IN ('pending','dispatching')",
                new String[]{owner.uid}, null, null, "rowid ASC", "65")) {
            while (c.moveToNext()) {
                if (result.size() >= 64)
                    throw new IllegalStateException("Pending trade queue requires reconciliation");
                String request = c.getString(0);
                // The row's own request_id goes into the additional data, so each payload is
                // opened under the key it was stored with.
                JSONObject p = new JSONObject(new String(
                        box.decrypt(c.getBlob(1), aad(owner.uid, request)), StandardCharsets.UTF_8));
                if (!owner.uid.equals(p.getString("uid")))
                    throw new IllegalStateException("Journal owner mismatch");
                // A payload without a quote falls back to "TOKEN". The same default is applied in
                // every later quote comparison, so older payloads still match.
                TradeContract.Pair pair = new TradeContract.Pair(p.getString("pair_id"),
                    p.getString("base"), p.optString("quote", "TOKEN"),
                    p.getString("minimum"), p.getString("maximum"), true);
                TradeContract.Intent sealedIntent = new TradeContract.Intent(owner, pair,
                    TradeContract.Side.valueOf(p.getString("side")), request,
                    p.getString("price"), p.getString("amount"));
                // Rebuilding the intent from the stored text and recomputing its hash confirms
                // that the decoded fields reproduce the hash sealed at remember time.
                if (!sealedIntent.legacyRequestHash().equals(p.getString("hash")) ||
                        !sealedIntent.pair.quote.equals(p.optString("quote", "TOKEN")))
                    throw new IllegalStateException("Journal fields changed");
                result.add(sealedIntent);
            }
        }
        return Collections.unmodifiableList(result);
    }

    // Any failure after the transaction starts leaves durability unknown and poisons this instance.
    public synchronized void beginDispatch(TradeContract.Intent intent) throws Exception {
        // Moves one intent from pending to dispatching inside a transaction, then confirms the
        // change on a fresh connection. Exceptions thrown inside the try, including those from
        // verifyOwnerStates, set poisoned; the helper is closed on every exit.
        healthy();
        try {
            SQLiteDatabase writable = getWritableDatabase();
            writable.beginTransaction();
            try {
                verifyOwnerStates(writable, intent.owner.uid);
                try (Cursor c = writable.query("intents", new String[]{"payload", "state"},
                        "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                        null, null, null)) {
                    // Only a pending row may be dispatched. An absent row, or one already
                    // dispatching or in any later state, is refused before anything is written.
                    if (!c.moveToFirst() || !"pending".equals(c.getString(1)))
                        throw new IllegalStateException("Original intent already dispatched or absent");
                    JSONObject p = new JSONObject(new String(box.decrypt(c.getBlob(0),
                            aad(intent.owner.uid, intent.requestId)), StandardCharsets.UTF_8));
                    if (!intent.owner.uid.equals(p.getString("uid")) ||
                            !intent.legacyRequestHash().equals(p.getString("hash")) ||
                            !intent.pair.quote.equals(p.optString("quote", "TOKEN")))
                        throw new IllegalStateException("Original intent mismatch");
                }
                ContentValues v = new ContentValues(); v.put("state", "dispatching");
                // The update repeats state='pending' in its WHERE clause, so the row count must be
                // exactly 1. Any other count throws, and the transaction rolls back because it was
                // never marked successful.
                if (writable.update("intents", v, "owner=? AND request_id=? AND state=?",
                        new String[]{intent.owner.uid, intent.requestId, "pending"}) != 1)
                    throw new IllegalStateException("Dispatch fence not durable");
                writable.setTransactionSuccessful();
            } finally { writable.endTransaction(); }
            // Closing the helper makes the next getReadableDatabase open a new connection, so the
            // confirming read does not reuse the connection that did the write.
            close(); if (fixtureBeforeFreshDispatchRead != null) fixtureBeforeFreshDispatchRead.run();
            try (Cursor c = getReadableDatabase().query("intents", new String[]{"state", "payload"},
                    "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                    null, null, null)) {
                // The fresh read must see dispatching and a payload that still verifies against
                // the caller's intent; otherwise durability is treated as unknown.
                if (!c.moveToFirst() || !"dispatching".equals(c.getString(0)))
                    throw new IllegalStateException("Trade dispatch durability unknown");
                verify(intent, c.getBlob(1));
            }
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); }
    }

    /**
     * Returns true only when the row is still pending, after verifying its payload. A missing row
     * throws rather than returning false, and this method skips verifyOwnerStates.
     */
    public synchronized boolean neverDispatched(TradeContract.Intent intent) throws Exception {
        healthy();
        try (Cursor c = getReadableDatabase().query("intents", new String[]{"state", "payload"},
                "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                null, null, null)) {
            if (!c.moveToFirst()) throw new IllegalStateException("Original intent missing");
            verify(intent, c.getBlob(1)); return "pending".equals(c.getString(0));
        }
    }
    /**
     * Decrypts a stored intent payload and compares owner uid, request hash and quote (defaulting
     * to "TOKEN") with the caller's intent. Any difference throws.
     */
    private void verify(TradeContract.Intent intent, byte[] sealed) throws Exception {
        JSONObject p = new JSONObject(new String(box.decrypt(sealed,
                aad(intent.owner.uid, intent.requestId)), StandardCharsets.UTF_8));
        if (!intent.owner.uid.equals(p.getString("uid")) ||
                !intent.legacyRequestHash().equals(p.getString("hash")) ||
                !intent.pair.quote.equals(p.optString("quote", "TOKEN")))
            throw new IllegalStateException("Original intent mismatch");
    }
    /**
     * Marks a pending intent abandoned_unsent in one transaction. Failures roll back without
     * poisoning, and any state other than pending is refused.
     */
    public synchronized void abandonNeverDispatched(TradeContract.Intent intent) throws Exception {
        healthy();
        SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
        try { try (Cursor c = writable.query("intents", new String[]{"state", "payload"},
                    "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                    null, null, null)) {
                if (!c.moveToFirst() || !"pending".equals(c.getString(0)))
                    throw new IllegalStateException("Cannot abandon a possibly dispatched request");
                verify(intent, c.getBlob(1)); }
            ContentValues v = new ContentValues(); v.put("state", "abandoned_unsent");
            // The state='pending' condition together with the count check keeps the abandon step
            // from overwriting a row whose state changed between the read and the update.
            if (writable.update("intents", v, "owner=? AND request_id=? AND state='pending'",
                    new String[]{intent.owner.uid, intent.requestId}) != 1)
                throw new IllegalStateException("Abandon fence failed");
            writable.setTransactionSuccessful();
        } finally { writable.endTransaction(); }
    }

    /**
     * Delegates the format rule to TradeContract.validId and throws IllegalArgumentException on
     * rejection.
     */
    private static void validOrder(String orderId) {
        if (!TradeContract.validId(orderId))
            throw new IllegalArgumentException("Invalid original order");
    }
    /**
     * Cancellation blobs use their own prefix and key them by order id, so they never share
     * additional data with intent blobs.
     */
    private static byte[] cancelAad(String owner, String orderId) {
        return ("native-v31-cancel:" + owner + ":" + orderId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Records an unknown-outcome cancellation for an order. The (owner, order_id) primary key
     * makes any second beginCancel for the same order fail, even after that order reaches
     * terminal.
     */
    public synchronized void beginCancel(TradeContract.Owner owner, String orderId) throws Exception {
        healthy(); verifyOwnerStates(getReadableDatabase(), owner.uid); validOrder(orderId);
        JSONObject p = new JSONObject().put("uid", owner.uid).put("order_id", orderId);
        ContentValues v = new ContentValues(); v.put("owner", owner.uid); v.put("order_id", orderId);
        v.put("state", "unknown");
        v.put("payload", box.encrypt(p.toString().getBytes(StandardCharsets.UTF_8),
                cancelAad(owner.uid, orderId)));
        getWritableDatabase().insertOrThrow("cancellations", null, v);
    }
    /**
     * Merges the order ids of unknown cancellations with those of prepared or dispatching cancel
     * commands, keeping first-seen order and dropping duplicates.
     */
    public synchronized List<String> pendingCancels(TradeContract.Owner owner) throws Exception {
        healthy(); verifyOwnerStates(getReadableDatabase(), owner.uid);
        ArrayList<String> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("cancellations",
                new String[]{"order_id", "payload"}, "owner=? AND state='unknown'",
                new String[]{owner.uid}, null, null, "rowid ASC", "65")) {
            while (c.moveToNext()) {
                // Same 65-row probe as pending(): reaching a 65th unknown cancellation throws.
                if (result.size() >= 64)
                    throw new IllegalStateException("Cancel queue requires reconciliation");
                // Stored order ids are revalidated on read before they are used in the additional
                // data.
                String id = c.getString(0); validOrder(id);
                JSONObject p = new JSONObject(new String(
                        box.decrypt(c.getBlob(1), cancelAad(owner.uid, id)), StandardCharsets.UTF_8));
                if (!owner.uid.equals(p.getString("uid")) || !id.equals(p.getString("order_id")))
                    throw new IllegalStateException("Cancel owner mismatch");
                result.add(id);
            }
        }
        // Each active command is fully decoded, so a command whose sealed content no longer
        // matches its payload_sha makes the whole listing throw.
        try (Cursor c = getReadableDatabase().query("cancel_commands", new String[]{"request_id", "order_id", "payload_sha", "sealed"},
                "owner=? AND state IN ('prepared','dispatching')", new String[]{owner.uid}, null, null, "rowid ASC", "65")) {
            while (c.moveToNext()) {
                TradeCancelQuote quote = decodedCancel(owner, c);
                // Only command order ids not already listed are added. For example, 60 unknown
                // cancellations plus 5 commands for new orders give 65 ids and throw at the next
                // check, while commands for orders already listed add nothing.
                if (!result.contains(quote.orderId)) result.add(quote.orderId);
                if (result.size() > 64) throw new IllegalStateException("Pending cancellations require reconciliation");
            }
        }
        // Closes the helper only on the success path; on failure the open connection is left to
        // the next call.
        close(); return Collections.unmodifiableList(result);
    }
    public synchronized void resolveCancel(TradeContract.Owner owner, String orderId,
                                           String status) throws Exception {
        healthy(); validOrder(orderId);
        // Only the two final outcomes are accepted; any other status means the result is still
        // uncertain and is refused.
        if (!"filled".equals(status) && !"cancelled".equals(status))
            throw new IllegalArgumentException("Cancel still uncertain");
        SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
        try { try (Cursor c = writable.query("cancellations",
                    new String[]{"payload", "state", "terminal_status"},
                    "owner=? AND order_id=?", new String[]{owner.uid, orderId}, null, null, null)) {
                if (!c.moveToFirst()) throw new IllegalStateException("Original cancellation missing");
                JSONObject p = new JSONObject(new String(box.decrypt(c.getBlob(0),
                        cancelAad(owner.uid, orderId)), StandardCharsets.UTF_8));
                if (!owner.uid.equals(p.getString("uid")) || !orderId.equals(p.getString("order_id")))
                    throw new IllegalStateException("Cancel owner mismatch");
                // A terminal row may be resolved again only with the same status, which makes
                // repeats idempotent. For example, filled followed by cancelled throws.
                if ("terminal".equals(c.getString(1)) && !status.equals(c.getString(2)))
                    throw new IllegalStateException("Terminal original status changed"); }
            ContentValues v = new ContentValues(); v.put("state", "terminal"); v.put("terminal_status", status);
            // The update is not conditioned on state, so repeating the same terminal status
            // rewrites the same values and still counts 1 row.
            if (writable.update("cancellations", v, "owner=? AND order_id=?",
                    new String[]{owner.uid, orderId}) != 1)
                throw new IllegalStateException("Cancel receipt not durable");
            writable.setTransactionSuccessful();
        } finally { writable.endTransaction(); }
    }

    // Both the original request identity and the identified order must be one transaction.
    public synchronized void archive(TradeContract.Intent intent, String orderId) throws Exception {
        // Records the identified order id for an intent and confirms it on a fresh connection.
        // Because validOrder sits inside the try, an invalid order id also poisons the instance.
        healthy();
        try {
            validOrder(orderId);
            SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
            try { try (Cursor c = writable.query("intents", new String[]{"payload", "state", "order_id"},
                        "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                        null, null, null)) {
                    if (!c.moveToFirst()) throw new IllegalStateException("Original intent missing");
                    // Pending, dispatching and already identified rows can take an order id.
                    // Abandoned or retired rows are refused.
                    if ("abandoned_unsent".equals(c.getString(1)) || "retired".equals(c.getString(1)))
                        throw new IllegalStateException("Unsent abandoned request cannot receive an order");
                    JSONObject p = new JSONObject(new String(box.decrypt(c.getBlob(0),
                            aad(intent.owner.uid, intent.requestId)), StandardCharsets.UTF_8));
                    // This check compares hash and owner only. The quote is checked afterwards by
                    // verify() in the fresh read.
                    if (!intent.legacyRequestHash().equals(p.getString("hash")) ||
                            !intent.owner.uid.equals(p.getString("uid")))
                        throw new IllegalStateException("Original intent mismatch");
                    // Re-archiving an identified row with the same order id rewrites identical
                    // values. A different order id throws, so the first receipt stays fixed.
                    if ("identified".equals(c.getString(1)) && !orderId.equals(c.getString(2)))
                        throw new IllegalStateException("Original receipt changed"); }
                ContentValues v = new ContentValues(); v.put("state", "identified"); v.put("order_id", orderId);
                if (writable.update("intents", v, "owner=? AND request_id=?",
                        new String[]{intent.owner.uid, intent.requestId}) != 1)
                    throw new IllegalStateException("Archive not durable");
                writable.setTransactionSuccessful();
            } finally { writable.endTransaction(); }
            close();
            // The fresh read must show identified with the same order id. The check runs after
            // close(), so it sees only what was committed.
            try (Cursor c = getReadableDatabase().query("intents", new String[]{"state", "order_id", "payload"},
                    "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId},
                    null, null, null)) {
                if (!c.moveToFirst() || !"identified".equals(c.getString(0)) || !orderId.equals(c.getString(1)))
                    throw new IllegalStateException("Original receipt durability unknown");
                verify(intent, c.getBlob(2)); }
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); }
    }

    /**
     * Command payloads are keyed by the command's request key, not its order id, under their own
     * prefix.
     */
    private static byte[] commandCancelAad(String owner, String requestId) {
        return ("trade-cancel-v4:" + owner + ":" + requestId).getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Stores a prepared cancel command, then confirms it through cancelCommand on a fresh
     * connection. Failures inside the try poison the instance.
     */
    public synchronized void rememberCancel(TradeCancelQuote quote) throws Exception {
        healthy();
        try {
            SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
            // At most one prepared or dispatching command may exist per owner and order. Once a
            // command reaches completed or retired, a new one may be added.
            try { try (Cursor c = writable.rawQuery("SELECT 1 FROM cancel_commands WHERE owner=? AND order_id=? AND state IN ('prepared','dispatching') LIMIT 1", new String[]{quote.owner.uid, quote.orderId})) {
                    if (c.moveToFirst()) throw new IllegalStateException("Previous cancellation unresolved"); }
                ContentValues v = new ContentValues(); v.put("owner", quote.owner.uid); v.put("request_id", quote.key);
                v.put("order_id", quote.orderId); v.put("payload_sha", quote.hash); v.put("state", "prepared");
                v.put("sealed", box.encrypt(quote.encoded().toString().getBytes(StandardCharsets.UTF_8), commandCancelAad(quote.owner.uid, quote.key)));
                // Inserting under the (owner, request_id) primary key rejects a reused quote key,
                // even when the earlier command is already finished.
                writable.insertOrThrow("cancel_commands", null, v); writable.setTransactionSuccessful(); } finally { writable.endTransaction(); }
            // cancelCommand runs verifyOwnerStates and returns the newest active command for the
            // order. The stored key and hash must equal the quote just written.
            close(); TradeCancelQuote durable = cancelCommand(quote.owner, quote.orderId);
            if (durable == null || !quote.key.equals(durable.key) || !quote.hash.equals(durable.hash))
                throw new IllegalStateException("Cancel confirmation durability unknown");
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); }
    }
    /**
     * The cursor must include request_id, order_id, sealed and payload_sha, or
     * getColumnIndexOrThrow throws. The decoded content must reproduce the payload_sha stored
     * beside it.
     */
    private TradeCancelQuote decodedCancel(TradeContract.Owner owner, Cursor c) throws Exception {
        String key = c.getString(c.getColumnIndexOrThrow("request_id")); String order = c.getString(c.getColumnIndexOrThrow("order_id"));
        byte[] sealed = box.decrypt(c.getBlob(c.getColumnIndexOrThrow("sealed")), commandCancelAad(owner.uid, key));
        try { TradeCancelQuote quote = new TradeCancelQuote(owner, key, order, new JSONObject(new String(sealed, StandardCharsets.UTF_8)));
            if (!quote.hash.equals(c.getString(c.getColumnIndexOrThrow("payload_sha")))) throw new IllegalStateException("Original cancel content changed");
            // The decrypted bytes are zero-filled in finally, so this also happens when the quote
            // constructor or the hash check throws.
            return quote; } finally { Arrays.fill(sealed, (byte) 0); } }
    /**
     * Returns the single active command for the order, or null when there is none. The helper is
     * closed on every exit, so callers reopen the database on their next access.
     */
    public synchronized TradeCancelQuote cancelCommand(TradeContract.Owner owner, String orderId) throws Exception {
        healthy(); verifyOwnerStates(getReadableDatabase(), owner.uid);
        try (Cursor c = getReadableDatabase().query("cancel_commands", new String[]{"request_id", "order_id", "payload_sha", "sealed"},
                "owner=? AND order_id=? AND state IN ('prepared','dispatching')", new String[]{owner.uid, orderId}, null, null, "rowid DESC", "2")) {
            // The rows are sorted by rowid DESC with a limit of 2, so finding a second row proves
            // that more than one command is active.
            if (!c.moveToFirst()) return null; TradeCancelQuote quote = decodedCancel(owner, c);
            if (c.moveToNext()) throw new IllegalStateException("Ambiguous original cancel command"); return quote; } finally { close(); }
    }
    public synchronized void dispatchCancel(TradeCancelQuote quote) throws Exception {
        healthy();
        try {
            SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
            try { try (Cursor c = writable.query("cancel_commands", new String[]{"request_id", "order_id", "payload_sha", "sealed", "state"},
                    "owner=? AND request_id=?", new String[]{quote.owner.uid, quote.key}, null, null, null)) {
                    // Only a prepared command whose decoded hash equals the quote's hash may be
                    // dispatched.
                    if (!c.moveToFirst() || !"prepared".equals(c.getString(4)) || !decodedCancel(quote.owner, c).hash.equals(quote.hash)) throw new IllegalStateException("Cancel already dispatched"); }
                ContentValues v = new ContentValues(); v.put("state", "dispatching");
                // Matching on payload_sha and state='prepared' in the update keeps the change tied
                // to the exact content that was just checked.
                if (writable.update("cancel_commands", v, "owner=? AND request_id=? AND payload_sha=? AND state='prepared'", new String[]{quote.owner.uid, quote.key, quote.hash}) != 1) throw new IllegalStateException("Cancel dispatch fence");
                writable.setTransactionSuccessful(); } finally { writable.endTransaction(); }
            // Same close-then-reread sequence as beginDispatch, with the optional Runnable in
            // between.
            close(); if (fixtureBeforeFreshDispatchRead != null) fixtureBeforeFreshDispatchRead.run();
            try (Cursor c = getReadableDatabase().query("cancel_commands", new String[]{"request_id", "order_id", "payload_sha", "sealed", "state"},
                    "owner=? AND request_id=?", new String[]{quote.owner.uid, quote.key}, null, null, null)) {
                if (!c.moveToFirst() || !"dispatching".equals(c.getString(4)) || !decodedCancel(quote.owner, c).hash.equals(quote.hash)) throw new IllegalStateException("Fresh cancel dispatch unavailable"); }
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); }
    }
    public synchronized void finishCancel(TradeCancelQuote quote, JSONObject safe, boolean retired) throws Exception {
        // The safe result is checked through TradeCancelQuote before the try block, so a rejection
        // here throws without poisoning the instance.
        healthy(); if (retired) TradeCancelQuote.retired(safe, quote.owner, quote.key, "cancel", quote.hash); else quote.receipt(safe);
        // For hash "h1" with retired false, terminal is "completed" and marker is "completed:h1".
        // These are the exact values stored and later re-read.
        String terminal = retired ? "retired" : "completed", marker = terminal + ":" + quote.hash;
        try {
            SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
            try { try (Cursor c = writable.query("cancel_commands", new String[]{"request_id", "order_id", "payload_sha", "sealed", "state", "marker"}, "owner=? AND request_id=?", new String[]{quote.owner.uid, quote.key}, null, null, null)) {
                    if (!c.moveToFirst() || !decodedCancel(quote.owner, c).hash.equals(quote.hash)) throw new IllegalStateException("Original cancel absent");
                    // An already finished command is accepted only with the same terminal state
                    // and marker. A repeat call then writes nothing, and the rest of the method
                    // just confirms the stored values.
                    if (Arrays.asList(new String[]{"retired", "completed"}).contains(c.getString(4))) { if (!terminal.equals(c.getString(4)) || !marker.equals(c.getString(5))) throw new IllegalStateException("Original cancel terminal conflict"); }
                    else { ContentValues v = new ContentValues(); v.put("state", terminal); v.put("marker", marker);
                        // The update moves only rows still in prepared or dispatching with the
                        // matching payload_sha, so the count must be exactly 1.
                        if (writable.update("cancel_commands", v, "owner=? AND request_id=? AND payload_sha=? AND state IN ('prepared','dispatching')", new String[]{quote.owner.uid, quote.key, quote.hash}) != 1) throw new IllegalStateException("Original cancel archive changed"); } }
                // The fresh read filters on owner, request_id and payload_sha, and requires the
                // expected terminal state and marker.
                writable.setTransactionSuccessful(); } finally { writable.endTransaction(); } close(); try (Cursor c = getReadableDatabase().rawQuery("SELECT state,marker FROM cancel_commands WHERE owner=? AND request_id=? AND payload_sha=?", new String[]{quote.owner.uid, quote.key, quote.hash})) {
                if (!c.moveToFirst() || !terminal.equals(c.getString(0)) || !marker.equals(c.getString(1))) throw new IllegalStateException("Original cancel archive durability unknown"); }
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); } }

    /**
     * Permanently retires an intent after TradeCancelQuote.retired checks the safe result against
     * the intent's hash. That check runs before the try, so its failure does not poison the
     * instance.
     */
    public synchronized void retireSubmit(TradeContract.Intent intent, JSONObject safe) throws Exception {
        healthy(); TradeCancelQuote.retired(safe, intent.owner, intent.requestId, "submit", intent.legacyRequestHash());
        try {
            SQLiteDatabase writable = getWritableDatabase(); writable.beginTransaction();
            try { try (Cursor c = writable.query("intents", new String[]{"state", "payload"}, "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId}, null, null, null)) {
                    // Pending, dispatching and already retired rows may be retired; retiring again
                    // is allowed. Identified and abandoned_unsent rows are refused.
                    if (!c.moveToFirst() || !Arrays.asList(new String[]{"pending", "dispatching", "retired"}).contains(c.getString(0))) throw new IllegalStateException("Original order already identified or locally abandoned"); verify(intent, c.getBlob(1)); }
                ContentValues v = new ContentValues(); v.put("state", "retired");
                // The update is not conditioned on state. The transaction keeps it consistent with
                // the read above, and a repeat call still counts 1 row.
                if (writable.update("intents", v, "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId}) != 1) throw new IllegalStateException("Original retire fence");
                writable.setTransactionSuccessful(); } finally { writable.endTransaction(); } close(); try (Cursor c = getReadableDatabase().query("intents", new String[]{"state", "payload"}, "owner=? AND request_id=?", new String[]{intent.owner.uid, intent.requestId}, null, null, null)) {
                // The fresh read must show retired and a payload that still verifies. Otherwise
                // the method throws, and the catch poisons the instance.
                if (!c.moveToFirst() || !"retired".equals(c.getString(0))) throw new IllegalStateException("Fresh permanent trade fence unavailable"); verify(intent, c.getBlob(1)); }
        } catch (Exception e) { poisoned = true; throw e; } finally { close(); }
    }
}
