/*
 * Keeps one encrypted image per owner and purpose in a SQLite table and moves it through the
 * prepared, dispatched and resolved states. claim seals the raw bytes and inserts a prepared row,
 * dispatch opens them and marks the row dispatched, and resolve replaces the sealed image with a
 * sealed, validated receipt that latestResolved later reads back. Each write runs in a transaction
 * and is then confirmed by a fresh read through pending. Sealing and opening both pass the
 * metadata built by aad, so a row's columns must match the values it was sealed with. All public
 * instance methods are synchronized on the journal.
 */
package com.miretia.nativev3.commerce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Durable encrypted image slot with exactly prepared/dispatched/resolved. */
public final class CommerceImageJournal extends SQLiteOpenHelper {
    /**
     * Snapshot of one row: size holds the byte count as decimal text, and sealed holds the
     * encrypted image, or null when the Item is built from a resolved row.
     */
    public static final class Item {
        public final String uid, key, purpose, type, sha, size, state;
        public final byte[] sealed;

        Item(String u, String k, String p, String t, String h, String s,
             String st, byte[] b) {
            uid = u;
            key = k;
            purpose = p;
            type = t;
            sha = h;
            size = s;
            state = st;
            sealed = b;
        }
    }

    /**
     * One sealing instance shared by every image and receipt encrypt and decrypt in this class.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    /**
     * Production journal under a fixed database name at schema version 1, opened on the
     * application context.
     */
    public CommerceImageJournal(Context context) {
        super(context.getApplicationContext(), "native_v31_commerce_images.db",
                null, 1);
    }

    /** QA-only database whose name must match the QA pattern. */
    CommerceImageJournal(Context context, String qaDatabase) {
        super(context.getApplicationContext(), checkedQa(qaDatabase), null, 1);
    }

    /**
     * Accepts only native_v31_commerce_image_qa_ followed by eight lowercase hex digits and .db,
     * for example native_v31_commerce_image_qa_0a1b2c3d.db; null or any other name throws before a
     * database is opened.
     */
    private static String checkedQa(String name) {
        if (name == null || !name.matches(
                "native_v31_commerce_image_qa_[a-f0-9]{8}\\.db")) {
            throw new IllegalArgumentException("Own QA image database required");
        }
        return name;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA synchronous=FULL");
        try (Cursor c = db.rawQuery("PRAGMA synchronous", null)) {
            if (!c.moveToFirst() || c.getInt(0) != 2) {
                throw new IllegalStateException("Image durability unavailable");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets request ids repeat across owners, and the CHECK rejects any state
        // other than the three used here.
        db.execSQL("CREATE TABLE images(owner TEXT NOT NULL,request_id TEXT NOT NULL,purpose TEXT NOT NULL,shop_type TEXT NOT NULL,raw_sha TEXT NOT NULL,raw_size TEXT NOT NULL,state TEXT NOT NULL,sealed BLOB,receipt BLOB,PRIMARY KEY(owner,request_id),CHECK(state IN ('prepared','dispatched','resolved')))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Any version change aborts the open instead of dropping stored images.
        throw new IllegalStateException("Preserving image migration required");
    }

    /**
     * Joins the item's identity and size fields into the associated data for every encrypt and
     * decrypt, so opening needs the same values used when sealing; state and ciphertext are not
     * included.
     */
    private byte[] aad(Item i) {
        return ("commerce_image31:" + i.uid + ":" + i.key + ":" + i.purpose
                + ":" + i.type + ":" + i.sha + ":" + i.size)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; b & 0xff turns a negative byte
     * into 0 to 255 so each prints as exactly two digits.
     */
    public static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        for (byte b : digest) out.append(String.format(Locale.ROOT,
                "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns the one non-resolved row for this owner and purpose, newest rowid first, or null;
     * LIMIT 2 fetches just enough to see a second open row, which throws instead of picking one.
     */
    public synchronized Item pending(String uid, String purpose) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT request_id,purpose,shop_type,raw_sha,raw_size,state,"
                        + "sealed FROM images WHERE owner=? AND purpose=? AND state<>'resolved' ORDER BY rowid DESC LIMIT 2",
                new String[]{uid, purpose})) {
            if (c.moveToFirst()) {
                Item i = new Item(uid, c.getString(0), c.getString(1),
                        c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getBlob(6));
                if (c.moveToNext()) throw new IllegalStateException("Multiple pending images");
                return i;
            }
        }
        return null;
    }

    /**
     * Reads the newest resolved row, rebuilds the associated data from its columns, opens the
     * receipt and re-validates it against those columns; returns null when no resolved row exists.
     */
    public synchronized JSONObject latestResolved(String uid, String purpose)
            throws Exception {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT request_id,purpose,shop_type,raw_sha,raw_size,receipt FROM images WHERE owner=? AND purpose=? AND state='resolved' ORDER BY rowid DESC LIMIT 1",
                new String[]{uid, purpose})) {
            if (!c.moveToFirst()) return null;
            Item i = new Item(uid, c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), "resolved", null);
            byte[] b = box.decrypt(c.getBlob(5), aad(i));
            try {
                JSONObject receipt = new JSONObject(new String(b, StandardCharsets.UTF_8));
                validate(i, receipt);
                return receipt;
            } finally {
                // The decrypted receipt bytes are zeroed whether parsing and validation succeed or
                // throw.
                Arrays.fill(b, (byte) 0);
            }
        }
    }

    /**
     * Starts a new upload: validates scope, seals the image, inserts a prepared row and returns
     * that row as read back from the database.
     */
    public synchronized Item claim(String uid, String purpose, String type,
                                   byte[] raw) throws Exception {
        // uid must be 1 to 19 digits with no leading zero, and raw must hold between 1 and 8388608
        // bytes (8 MiB) inclusive.
        if (!uid.matches("[1-9][0-9]{0,18}")
                || !Arrays.asList("shop_license", "product_image").contains(purpose)
                || !Arrays.asList("personal", "store", "brand").contains(type)
                || raw == null || raw.length < 1 || raw.length > 8388608) {
            throw new IllegalArgumentException("Image scope/size");
        }
        // The request id is commerce_upload_ plus the 32 hex digits of a random UUID with its
        // dashes removed, the shape CommerceImageSource accepts as an owned receipt.
        Item i = new Item(uid, "commerce_upload_" + UUID.randomUUID().toString()
                .replace("-", ""), purpose, type, hash(raw),
                Integer.toString(raw.length), "prepared", null);
        // Sealed before the transaction opens, so the inserted row holds only ciphertext.
        byte[] sealed = box.encrypt(raw, aad(i));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Checking inside the transaction blocks a second prepared or dispatched image for the
            // same owner and purpose; the open one must be resolved first.
            if (pending(uid, purpose) != null) throw new IllegalStateException(
                    "Query pending image first");
            ContentValues v = new ContentValues();
            v.put("owner", uid);
            v.put("request_id", i.key);
            v.put("purpose", purpose);
            v.put("shop_type", type);
            v.put("raw_sha", i.sha);
            v.put("raw_size", i.size);
            v.put("state", "prepared");
            v.put("sealed", sealed);
            db.insertOrThrow("images", null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The ciphertext array is zeroed once the transaction ends, whether it committed or
            // rolled back.
            Arrays.fill(sealed, (byte) 0);
        }
        // The fresh read confirms that the committed open row is the one just inserted, and the
        // returned Item comes from the database rather than from memory.
        Item durable = pending(uid, purpose);
        if (durable == null || !durable.key.equals(i.key)) throw new IllegalStateException(
                "Image commit not confirmed");
        return durable;
    }

    /**
     * Hands out the decrypted image once: the stored row must still be prepared under the
     * requested key, and its plaintext must match the caller's sha and size.
     */
    public synchronized byte[] dispatch(Item requested) throws Exception {
        Item durable = pending(requested.uid, requested.purpose);
        if (durable == null || !durable.key.equals(requested.key)
                || !durable.state.equals("prepared")) throw new IllegalStateException(
                "Query original image only");
        // Decryption uses the stored row's own fields as associated data; the plaintext's hash and
        // length are then compared with the values the caller holds.
        byte[] raw = box.decrypt(durable.sealed, aad(durable));
        if (!hash(raw).equals(requested.sha) || !Integer.toString(raw.length)
                .equals(requested.size)) {
            Arrays.fill(raw, (byte) 0);
            throw new IllegalStateException("Image changed");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("state", "dispatched");
            // The state condition lets the transition happen only once; a repeated dispatch of the
            // same row updates zero rows and throws.
            if (db.update("images", v, "owner=? AND request_id=? AND state='prepared'",
                    new String[]{requested.uid, requested.key}) != 1) {
                throw new IllegalStateException("Image already dispatched");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A fresh read must show the row as dispatched before the plaintext is returned; on
        // success the returned array is left to the caller.
        if (!pending(requested.uid, requested.purpose).state.equals("dispatched")) {
            Arrays.fill(raw, (byte) 0);
            throw new IllegalStateException("Image dispatch not durable");
        }
        return raw;
    }

    /**
     * Stores the server receipt for an upload and closes its slot, accepting a row that is either
     * prepared or dispatched.
     */
    public synchronized void resolve(Item requested, JSONObject receipt)
            throws Exception {
        // The receipt is checked against the item before sealing, so a mismatched receipt is never
        // written.
        validate(requested, receipt);
        byte[] sealed = box.encrypt(receipt.toString().getBytes(StandardCharsets.UTF_8),
                aad(requested));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("state", "resolved");
            // Clearing sealed drops the encrypted image once the receipt takes its place.
            v.putNull("sealed");
            v.put("receipt", sealed);
            // Matching raw_sha as well as the key ties the receipt to the same image bytes; zero
            // rows updated means the row is already resolved or differs, and this throws.
            if (db.update("images", v, "owner=? AND request_id=? AND raw_sha=? AND state IN ('prepared','dispatched')",
                    new String[]{requested.uid, requested.key, requested.sha}) != 1) {
                throw new IllegalStateException("Original image receipt changed");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Arrays.fill(sealed, (byte) 0);
        }
        // Once resolved, no open row may remain for this owner and purpose.
        if (pending(requested.uid, requested.purpose) != null) {
            throw new IllegalStateException("Image receipt not durable");
        }
    }

    /**
     * Requires the receipt to echo every item field and carry fixed flags, then returns the
     * receipt URL derived from the item's key.
     */
    public static String validate(Item item, JSONObject root) throws JSONException {
        // opt returns the raw JSON value, so a numeric owner_uid or raw_size fails the string
        // equals check; processed_size must be 1 to 6 digits and at most 512000, so 512001 passes
        // the pattern but fails the bound.
        if (root == null || !item.uid.equals(root.opt("owner_uid"))
                || !item.key.equals(root.opt("request_id"))
                || !item.purpose.equals(root.opt("purpose"))
                || !item.type.equals(root.opt("shop_type"))
                || !item.sha.equals(root.opt("raw_sha256"))
                || !item.size.equals(root.opt("raw_size"))
                || !"image/jpeg".equals(root.opt("mime"))
                || !root.optString("processed_sha256").matches("[a-f0-9]{64}")
                || !root.optString("processed_size").matches("[1-9][0-9]{0,5}")
                || Integer.parseInt(root.optString("processed_size")) > 512000
                || !Boolean.FALSE.equals(root.opt("asset_operation_performed"))
                || !Boolean.FALSE.equals(root.opt("qualification_granted"))) {
            throw new JSONException("Original image receipt scope");
        }
        // Built from the key alone, so the receipt's url must match it character for character.
        String url = "https://chat.shop.example/api_commerce_image_v31.php?receipt="
                + item.key;
        if (!url.equals(root.opt("url"))) {
            throw new JSONException("Original image URL scope");
        }
        return url;
    }
}
