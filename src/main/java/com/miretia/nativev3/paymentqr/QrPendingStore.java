/*
 * Keeps one encrypted payment-QR upload per owner in a local SQLite journal and moves it through a
 * fixed sequence of states. prepare stores the sealed intent metadata and the image as 'selected'.
 * dispatch moves it to 'upload_dispatched', and ready stores an encrypted receipt as
 * 'receipt_ready'. attached, retire, retireAttach or abandonUnsent then resolve it to 'attached'
 * or 'retired' and wipe the payload columns. Each public method is synchronized and runs in a
 * transaction; it re-reads the row through load and matches the caller's intent before writing,
 * and a trigger rejects any state jump outside the sequence.
 */
package com.miretia.nativev3.paymentqr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrPendingStore extends SQLiteOpenHelper {
    /**
     * One SecretBox is shared by every seal and open call; the role string in aad is what tells
     * the metadata, image and receipt blobs apart.
     */
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    public QrPendingStore(Context context) {
        this(context, "native_v31_payment_qr.db");
    }

    QrPendingStore(Context context, String databaseName) {
        // checked runs inside the super arguments, so a disallowed name fails before the helper
        // exists. The error handler throws on corruption instead of letting the default handler
        // delete the database file, which would lose pending images and keys.
        super(context.getApplicationContext(), checked(databaseName), null, 2,
            db -> { throw new SQLiteDatabaseCorruptException("Original QR journal corrupt; preserve database and keys"); });
    }

    private static String checked(String databaseName) {
        // Only the fixed production name or a QA name with exactly eight lowercase hex characters
        // is accepted; for example, native_v31_payment_qr_qa_0a1b2c3d.db passes and a name with
        // uppercase hex throws.
        if (!"native_v31_payment_qr.db".equals(databaseName)
            && !databaseName.matches("native_v31_payment_qr_qa_[a-f0-9]{8}\\.db")) throw new IllegalArgumentException("Private QR journal required");
        return databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per owner. The CHECKs tie payload columns to state: resolved states hold no
        // blobs, open states need sealed and image, and receipt is present exactly when state is
        // 'receipt_ready'.
        db.execSQL("CREATE TABLE active("
            + "owner TEXT PRIMARY KEY,upload_key TEXT NOT NULL,"
            + "state TEXT NOT NULL CHECK(state IN ('selected','upload_dispatched','receipt_ready','retired','attached')),"
            + "sealed BLOB,image BLOB,receipt BLOB,"
            + "CHECK((state IN ('retired','attached') AND sealed IS NULL AND image IS NULL AND receipt IS NULL)"
            + " OR (state IN ('selected','upload_dispatched','receipt_ready') AND sealed IS NOT NULL AND image IS NOT NULL)),"
            + "CHECK((state='receipt_ready' AND receipt IS NOT NULL) OR (state<>'receipt_ready' AND receipt IS NULL)))");
        // No method here deletes from this table, so an owner can never reuse an upload key, and
        // no two of that owner's uploads can share an attach key; prepare fails on such a
        // duplicate.
        db.execSQL("CREATE TABLE permanent_keys("
            + "owner TEXT NOT NULL,upload_key TEXT NOT NULL,attach_key TEXT NOT NULL,"
            + "PRIMARY KEY(owner,upload_key),UNIQUE(owner,attach_key))");
        installStateGuard(db);
    }

    private static void installStateGuard(SQLiteDatabase db) {
        // Same-state updates pass, so writes that leave state unchanged are not blocked. Otherwise
        // only the forward steps and exits to 'retired' listed here are allowed; for example,
        // 'selected' straight to 'receipt_ready' aborts the update.
        db.execSQL("CREATE TRIGGER state_guard BEFORE UPDATE OF state ON active WHEN NOT("
            + "OLD.state=NEW.state OR "
            + "(OLD.state='selected' AND NEW.state IN ('upload_dispatched','retired')) OR "
            + "(OLD.state='upload_dispatched' AND NEW.state IN ('receipt_ready','retired')) OR "
            + "(OLD.state='receipt_ready' AND NEW.state IN ('attached','retired'))) BEGIN "
            + "SELECT RAISE(ABORT,'Invalid QR state'); END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the version 1 to 2 step is supported; it rebuilds the trigger and leaves the table
        // data untouched.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Preserving migration required");
        db.execSQL("DROP TRIGGER state_guard");
        installStateGuard(db);
    }

    private byte[] aad(String owner, String key, String role) {
        // Produces strings such as payment-qr:u1:k1:image, so each blob is sealed under its owner,
        // upload key and role.
        return ("payment-qr:" + owner + ":" + key + ":" + role).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject json(QrIntent value) throws JSONException {
        // The notice version and acknowledgement are always written as these fixed values, and
        // intent() rejects any payload that lacks them.
        return new JSONObject()
            .put("uid", value.request.uid).put("epoch", value.request.epoch)
            .put("channel", value.request.channel).put("revision", value.request.revision)
            .put("upload", value.uploadKey).put("attach", value.attachKey)
            .put("sha", value.sha).put("mime", value.mime).put("size", value.size)
            .put("width", value.width).put("height", value.height)
            .put("public_notice_version", "20261020-B-v1")
            .put("public_notice_acknowledged", true);
    }

    private QrIntent intent(JSONObject payload) throws JSONException {
        if (!"20261020-B-v1".equals(payload.opt("public_notice_version"))
            || !Boolean.TRUE.equals(payload.opt("public_notice_acknowledged"))) throw new JSONException("Explicit public consent missing");
        QrRequest request = new QrRequest(QrProof.text(payload, "uid"), QrProof.text(payload, "epoch"),
            QrProof.text(payload, "channel"), QrProof.text(payload, "revision"));
        // size, width and height must decode as Integer objects; a string, a fractional number or
        // a missing key throws instead of being coerced by getInt.
        for (String key : new String[]{"size", "width", "height"}) if (!(payload.get(key) instanceof Integer)) throw new JSONException("Exact integer");
        return new QrIntent(request, QrProof.text(payload,"upload"), QrProof.text(payload,"attach"), QrProof.text(payload,"sha"),
            QrProof.text(payload,"mime"), payload.getInt("size"), payload.getInt("width"), payload.getInt("height"));
    }

    /**
     * Snapshot of an open row; receipt is non-null only for 'receipt_ready'.
     */
    public static final class Pending {
        public final QrIntent intent;
        public final String state;
        public final JSONObject receipt;

        Pending(QrIntent intent, String state, JSONObject receipt) {
            this.intent = intent; this.state = state; this.receipt = receipt;
        }
    }

    public synchronized Pending load(String owner) throws Exception {
        // length(image) is selected instead of the image, so the null check on column 3 does not
        // pull the whole blob into memory.
        try (Cursor cursor = getReadableDatabase().query("active",
            new String[]{"upload_key","state","sealed","length(image)","receipt"},
            "owner=?", new String[]{owner}, null, null, null)) {
            // Returns null both when no row exists and when the row is resolved, so callers treat
            // 'retired' and 'attached' as having nothing pending.
            if (!cursor.moveToFirst()) return null;
            String upload = cursor.getString(0); String state = cursor.getString(1);
            if (Arrays.asList("retired", "attached").contains(state)) {
                if (!cursor.isNull(2) || !cursor.isNull(3) || !cursor.isNull(4)) throw new IllegalStateException("Resolved QR data inconsistent");
                return null;
            } else if (!Arrays.asList("selected", "upload_dispatched", "receipt_ready").contains(state)
                || cursor.isNull(2) || cursor.isNull(3) || "receipt_ready".equals(state) == cursor.isNull(4))
                throw new IllegalStateException("Original QR state corrupt; not overwritten");
            QrIntent source = intent(new JSONObject(new String(box.decrypt(cursor.getBlob(2),
                aad(owner, upload, "meta")), StandardCharsets.UTF_8)));
            // The decrypted metadata must name the same owner and upload key as the row it was
            // read from.
            if (!owner.equals(source.request.uid) || !upload.equals(source.uploadKey)) throw new IllegalStateException("Original QR owner mismatch");
            JSONObject receipt = null;
            if (!cursor.isNull(4)) receipt = new JSONObject(new String(box.decrypt(cursor.getBlob(4),
                    aad(owner,upload,"receipt")), StandardCharsets.UTF_8));
            // A stored receipt is checked against the intent on every load, not only when it is
            // written.
            if (receipt != null) QrProof.receipt(source, receipt);
            return new Pending(source, state, receipt);
        }
    }

    public synchronized void prepare(QrIntent intent, byte[] image, boolean consented) throws Exception {
        // Consent, exact byte length and SHA-256 hex digest must all match the intent before
        // anything is encrypted or written.
        if (!consented || image == null || image.length != intent.size || !sha(image).equals(intent.sha))
            throw new IllegalArgumentException("Original image/consent mismatch");
        byte[] metadata = box.encrypt(json(intent).toString().getBytes(StandardCharsets.UTF_8),
            aad(intent.request.uid, intent.uploadKey, "meta"));
        byte[] encryptedImage = box.encrypt(image, aad(intent.request.uid, intent.uploadKey, "image"));
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // Runs inside the transaction, so the check that nothing is pending and the inserts
            // below commit together. load is reentrant because the method is already synchronized.
            if (load(intent.request.uid) != null) throw new IllegalStateException("请先核对上次收款码操作");
            ContentValues keys = new ContentValues();
            keys.put("owner", intent.request.uid); keys.put("upload_key", intent.uploadKey); keys.put("attach_key", intent.attachKey);
            // Throws when this owner already used the upload key or attach key, so a resolved
            // upload cannot be prepared again under the same keys.
            db.insertOrThrow("permanent_keys", null, keys);
            ContentValues values = new ContentValues();
            values.put("owner", intent.request.uid); values.put("upload_key", intent.uploadKey);
            values.put("state", "selected"); values.put("sealed", metadata); values.put("image", encryptedImage);
            values.putNull("receipt");
            // REPLACE overwrites a resolved row for the owner; an open row never reaches here
            // because load would have returned it.
            if (db.insertWithOnConflict("active", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IllegalStateException("未能安全保存原图");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private Pending original(QrIntent intent) throws Exception {
        Pending current = load(intent.request.uid);
        if (current == null || !intent.same(current.intent)) throw new IllegalStateException("Original QR intent mismatch");
        return current;
    }

    public synchronized byte[] image(QrIntent intent) throws Exception {
        // When called from dispatch, the caller's transaction is already open, so this method
        // neither begins nor ends one and leaves commit to the caller.
        SQLiteDatabase db = getReadableDatabase(); boolean ownsTransaction = !db.inTransaction();
        if (ownsTransaction) db.beginTransaction();
        byte[] encrypted = null;
        try {
            original(intent);
            int length;
            try (Cursor cursor = db.rawQuery("SELECT length(image) FROM active WHERE owner=? AND upload_key=?",
                new String[]{intent.request.uid, intent.uploadKey})) {
                if (!cursor.moveToFirst() || cursor.isNull(0)) throw new IllegalStateException("Original encrypted image missing");
                length = cursor.getInt(0);
            }
            // The stored blob must be exactly 29 bytes longer than the plain image and at most
            // 8,388,637 bytes. For example, size 1000 requires length 1029.
            if (length != intent.size + 29 || length > 8_388_637) throw new IllegalStateException("Original encrypted image bounds changed");
            encrypted = new byte[length];
            final int chunkSize = 262_144;
            // Reads in 262,144-byte chunks through 1-based substr offsets. For length 600,029, the
            // chunks start at offsets 0, 262,144 and 524,288 with widths 262,144, 262,144 and
            // 75,741.
            for (int offset = 0; offset < length; offset += chunkSize) {
                int width = Math.min(chunkSize, length - offset);
                try (Cursor cursor = db.rawQuery("SELECT substr(image,?,?) FROM active WHERE owner=? AND upload_key=?",
                    new String[]{Integer.toString(offset + 1), Integer.toString(width), intent.request.uid, intent.uploadKey})) {
                    if (!cursor.moveToFirst() || cursor.isNull(0)) throw new IllegalStateException("Original image chunk absent");
                    byte[] chunk = cursor.getBlob(0);
                    try {
                        if (chunk.length != width) throw new IllegalStateException("Original image chunk changed");
                        System.arraycopy(chunk, 0, encrypted, offset, width);
                    } finally { Arrays.fill(chunk, (byte) 0); }
                }
            }
            byte[] image = box.decrypt(encrypted, aad(intent.request.uid, intent.uploadKey, "image"));
            // The caller owns the returned plaintext and must zero it, as dispatch does.
            if (image.length != intent.size || !sha(image).equals(intent.sha)) { Arrays.fill(image,(byte)0); throw new IllegalStateException("Original image changed"); }
            if (ownsTransaction) db.setTransactionSuccessful(); return image;
        } finally { if (encrypted != null) Arrays.fill(encrypted, (byte) 0); if (ownsTransaction) db.endTransaction(); }
    }

    public synchronized void dispatch(QrIntent intent) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            if (!original(intent).state.equals("selected")) throw new IllegalStateException("原图可能已发送，不能重传");
            // Reads and verifies the stored image so a damaged blob stops the move to
            // 'upload_dispatched', then wipes the plaintext at once.
            Arrays.fill(image(intent), (byte) 0);
            update(intent, "selected", "upload_dispatched", null, false); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void ready(QrIntent intent, JSONObject receipt) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            Pending current = original(intent); QrProof.receipt(intent, receipt);
            // Repeating ready with the same receipt_id is a no-op that commits; a different
            // receipt_id throws, and any state other than 'upload_dispatched' fails in update.
            if (current.state.equals("receipt_ready")) {
                if (!QrProof.text(current.receipt, "receipt_id").equals(QrProof.text(receipt, "receipt_id"))) throw new IllegalStateException("Receipt changed");
                db.setTransactionSuccessful(); return;
            }
            update(intent, "upload_dispatched", "receipt_ready",
                box.encrypt(receipt.toString().getBytes(StandardCharsets.UTF_8), aad(intent.request.uid,intent.uploadKey,"receipt")), false);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void retire(QrIntent intent, JSONObject response) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            original(intent); QrProof.retired(intent, response);
            // Only an upload already dispatched can be retired here, and only after QrProof
            // accepts the server response.
            update(intent, "upload_dispatched", "retired", null, true); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void retireAttach(QrIntent intent, JSONObject request) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            Pending current = original(intent);
            if (!"receipt_ready".equals(current.state) || current.receipt == null) throw new IllegalStateException("Original uploaded candidate required");
            String receiptId = QrProof.receipt(intent, current.receipt);
            Map<String,Object> values = new HashMap<>();
            // JSONObject.NULL values become Java null so QrRecoveryBinding sees missing values as
            // plain nulls.
            for (Iterator<String> it = request.keys(); it.hasNext(); ) { String key = it.next(); Object value = request.get(key); values.put(key, value == JSONObject.NULL ? null : value); }
            QrRecoveryBinding.verify(intent, receiptId, values);
            update(intent, "receipt_ready", "retired", null, true); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void abandonUnsent(QrIntent intent) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        // Valid only while still 'selected', meaning the image was never dispatched.
        try { original(intent); update(intent, "selected", "retired", null, true); db.setTransactionSuccessful(); }
        finally { db.endTransaction(); }
    }

    public synchronized void rebind(QrIntent intent, QrRequest request) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            original(intent);
            // Only the sealed metadata is replaced; state, image and keys stay as they are, and
            // the row is still found by the old owner and upload key.
            QrIntent next = intent.rebind(request);
            ContentValues values = new ContentValues();
            values.put("sealed", box.encrypt(json(next).toString().getBytes(StandardCharsets.UTF_8),
                aad(next.request.uid, next.uploadKey, "meta")));
            if (db.update("active", values, "owner=? AND upload_key=?",
                new String[]{intent.request.uid, intent.uploadKey}) != 1) throw new IllegalStateException("Original state changed");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void attached(QrIntent intent, JSONObject response) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            original(intent);
            // The attach response must echo this owner, attach key and expected revision, report a
            // performed write, and carry a 64-character lowercase hex committed revision.
            if (!"miretia-native-payment-write-v1".equals(response.opt("schema"))
                || !intent.request.uid.equals(response.opt("owner_uid"))
                || !intent.attachKey.equals(response.opt("request_id"))
                || !"qr".equals(response.opt("operation"))
                || !intent.request.revision.equals(response.opt("expected_revision"))
                || !Boolean.TRUE.equals(response.opt("write_performed"))
                || !QrProof.text(response, "committed_revision").matches("[a-f0-9]{64}"))
                throw new JSONException("Original attach proof mismatch");
            update(intent, "receipt_ready", "attached", null, true); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Updates state only when the row still holds the expected state, and requires exactly one
     * matching row. clear nulls all three blob columns, which the resolved states need to pass the
     * table CHECK.
     */
    private void update(QrIntent intent, String expected, String state, byte[] receiptBlob, boolean clear) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        if (receiptBlob != null) values.put("receipt", receiptBlob);
        if (clear) { values.putNull("sealed"); values.putNull("image"); values.putNull("receipt"); }
        if (getWritableDatabase().update("active", values, "owner=? AND upload_key=? AND state=?",
            new String[] { intent.request.uid, intent.uploadKey, expected }) != 1)
            throw new IllegalStateException("Original QR state changed");
    }

    public static String sha(byte[] data) throws Exception {
        StringBuilder value = new StringBuilder();
        // Returns the SHA-256 digest as 64 lowercase hex characters; masking with 0xff keeps
        // negative bytes from printing as ffffffxx.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }
}
