/*
 * Keeps up to six images per owner and scope as encrypted files in app-private storage, with their
 * metadata in an encrypted JSON index stored in shared preferences. The constructor loads and
 * decrypts that index, and each method that changes it rewrites the whole sealed index through
 * save(). An entry starts queued in add. It becomes uploaded once a server receipt matches its
 * stored hash, type, size and dimensions, or unknown via unknown(). readyIds succeeds only when
 * every entry is uploaded. Public methods are synchronized because they share the one in-memory
 * index.
 */
package com.miretia.nativev3.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** User-scoped private draft media with encrypted metadata and no public file URL. */
public final class SupportAttachmentStore {
    /**
     * Snapshot of one index entry. attachmentId reads as 0 when absent, because optLong is used,
     * while every other field must be present.
     */
    public static final class Image {
        public final String key, mime, sha, state;
        public final int size, width, height;
        public final long attachmentId;
        private Image(JSONObject value) throws JSONException {
            key = value.getString("key"); mime = value.getString("mime");
            sha = value.getString("sha"); state = value.getString("state");
            size = value.getInt("size"); width = value.getInt("width");
            height = value.getInt("height");
            attachmentId = value.optLong("attachment_id");
        }
    }
    private final File directory;
    private final SharedPreferences preferences;
    private final SecretBox box;
    private final String owner, scope, indexKey;
    /**
     * Decrypted index held in memory, one JSON object per image in insertion order; save() is what
     * persists it.
     */
    private final JSONArray index;
    public SupportAttachmentStore(Context context, String owner, String scope) throws Exception {
        // Owner must be 1 to 19 digits with no leading zero, and scope a short lowercase slug.
        // Neither can therefore hold a path separator or a colon, which keeps the directory path
        // and the owner:scope preference key unambiguous.
        if (owner == null || !owner.matches("[1-9][0-9]{0,18}") || scope == null || !scope.matches("[a-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("Invalid private media scope");
        }
        this.owner = owner; this.scope = scope; this.indexKey = owner + ":" + scope;
        directory = new File(new File(new File(context.getFilesDir(), "support_media"), owner), scope);
        box = new SecretBox("com.miretia.reai3");
        preferences = context.getSharedPreferences("native_v3_private_images", Context.MODE_PRIVATE);
        // A missing entry reads as an empty string and starts a new empty index. Otherwise the
        // Base64 text is decoded and decrypted with the index key bytes, the same bytes save()
        // encrypts with.
        String stored = preferences.getString(indexKey, "");
        index = stored.isEmpty() ? new JSONArray()
                : new JSONArray(new String(box.decrypt(Base64.decode(stored, Base64.NO_WRAP),
                        indexKey.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // An index with more than six entries, or any key in the wrong form, makes construction
        // fail.
        if (index.length() > 6) throw new IOException("Private draft index invalid");
        for (int i = 0; i < index.length(); i++) checked(index.getJSONObject(i).getString("key"));
    }
    public String ownerUid() { return owner; }
    /**
     * Only the prefix plus 32 lowercase hex digits is accepted, which is the form add builds. A
     * key taken from callers or from the index therefore maps to a plain file name inside this
     * directory.
     */
    private File checked(String key) {
        if (key == null || !key.matches("native3_media_[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Invalid private image key");
        }
        return new File(directory, key + ".enc");
    }
    /**
     * add encrypts with these bytes and read decrypts with them, so a file is always opened with
     * the same owner, scope and key it was written under.
     */
    private byte[] aad(String key) { return (indexKey + ":" + key).getBytes(StandardCharsets.UTF_8); }
    private void save() throws Exception {
        String sealed = Base64.encodeToString(box.encrypt(index.toString().getBytes(StandardCharsets.UTF_8),
                indexKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit() returns whether the write succeeded, which lets a failed save surface as an
        // exception.
        if (!preferences.edit().putString(indexKey, sealed).commit()) {
            throw new IOException("Private draft index could not be saved");
        }
    }
    public synchronized List<Image> images() throws JSONException {
        ArrayList<Image> values = new ArrayList<>();
        for (int i = 0; i < index.length(); i++) values.add(new Image(index.getJSONObject(i)));
        return values;
    }
    public synchronized Image add(byte[] image) throws Exception {
        // inspect supplies the MIME type and dimensions recorded below. An image whose SHA-256
        // matches an existing entry returns that entry, so the six-image limit only applies to
        // genuinely new images.
        BitmapFactory.Options info = SupportMediaClient.inspect(image);
        String sha = hash(image);
        for (Image existing : images()) if (existing.sha.equals(sha)) return existing;
        if (index.length() >= 6) throw new IOException("每条反馈最多6张图片");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Private image directory unavailable");
        // UUID text without its dashes is 32 lowercase hex digits, which is exactly the form
        // checked() accepts.
        String key = "native3_media_" + UUID.randomUUID().toString().replace("-", "");
        File target = checked(key); File temporary = new File(directory, key + ".tmp");
        // Ciphertext is written and fsynced to a .tmp file and only then renamed, so the .enc name
        // appears only after the full content was written.
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(box.encrypt(image, aad(key))); output.getFD().sync();
        }
        if (!temporary.renameTo(target)) throw new IOException("Private image save incomplete");
        // New entries start queued with attachment_id 0. size is the plaintext length that
        // uploaded() later compares against the receipt.
        JSONObject value = new JSONObject().put("key", key).put("mime", info.outMimeType).put("sha", sha)
                .put("size", image.length).put("width", info.outWidth).put("height", info.outHeight)
                .put("state", "queued").put("attachment_id", 0);
        index.put(value); save();
        return new Image(value);
    }
    public synchronized byte[] read(String key) throws Exception {
        File file = checked(key);
        // The cap is 8,388,672 bytes, which is 8 MiB plus 64. A missing file reports length 0 and
        // is rejected here as well.
        if (file.length() > 8388672L || file.length() <= 0) {
            throw new IOException("Private image size invalid");
        }
        byte[] sealed;
        try (InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192];
            for (int count; (count = input.read(bytes)) != -1;) output.write(bytes, 0, count);
            sealed = output.toByteArray();
        }
        byte[] image = box.decrypt(sealed, aad(key));
        // After decryption the key must still be in the index, and its recorded hash must match
        // the plaintext. A file whose entry was removed is refused even though it decrypts.
        for (Image metadata : images()) {
            if (metadata.key.equals(key)) {
                if (!metadata.sha.equals(hash(image))) throw new IOException("Private image checksum mismatch");
                return image;
            }
        }
        throw new IOException("Private image is not in this draft");
    }
    public synchronized void uploaded(String key, JSONObject receipt) throws Exception {
        JSONObject value = find(key);
        // Every receipt field must echo the local metadata: a positive id, the receipt type, and
        // the same SHA-256, MIME type, byte size, width and height. Absent fields read as 0 or an
        // empty string.
        if (receipt == null || receipt.optLong("attachment_id") <= 0
                || !"feedback_upload_v3".equals(receipt.optString("receipt_type"))
                || !value.getString("sha").equals(receipt.optString("sha256"))
                || !value.getString("mime").equals(receipt.optString("media_type"))
                || value.getInt("size") != receipt.optInt("size_bytes")
                || value.getInt("width") != receipt.optInt("width")
                || value.getInt("height") != receipt.optInt("height")) {
            throw new IOException("附件回执与本机原图片不一致");
        }
        value.put("state", "uploaded").put("attachment_id", receipt.getLong("attachment_id"));
        save();
    }
    /**
     * An unknown entry makes readyIds fail until uploaded() succeeds for it or it is removed.
     */
    public synchronized void unknown(String key) throws Exception {
        find(key).put("state", "unknown"); save();
    }
    /**
     * Returns the live index object, so changes made by callers alter the in-memory index
     * directly. A key that is well formed but not in this draft is refused.
     */
    private JSONObject find(String key) throws JSONException {
        checked(key);
        for (int i = 0; i < index.length(); i++) {
            JSONObject value = index.getJSONObject(i);
            if (value.getString("key").equals(key)) return value;
        }
        throw new IllegalArgumentException("Image does not belong to this draft");
    }
    /**
     * All or nothing: a single entry that is not uploaded with a positive id aborts the list. An
     * empty draft yields an empty list.
     */
    public synchronized List<String> readyIds() throws Exception {
        ArrayList<String> values = new ArrayList<>();
        for (Image image : images()) {
            if (!image.state.equals("uploaded") || image.attachmentId <= 0) {
                throw new IOException("请先完成所有附件上传并核对回执");
            }
            values.add(Long.toString(image.attachmentId));
        }
        return values;
    }
    public synchronized void remove(String key) throws Exception {
        // find runs first, so an unknown key throws before anything changes. The index is saved
        // before the file is deleted, which is why the deletion error reports that the image was
        // already removed from the selection.
        find(key);
        for (int i = 0; i < index.length(); i++) {
            if (index.getJSONObject(i).getString("key").equals(key)) { index.remove(i); break; }
        }
        save();
        File file = checked(key);
        if (file.exists() && !file.delete()) throw new IOException("本机选图已移除，私有缓存暂未清理");
    }
    public synchronized void clearAfterBoundReceipt() throws Exception {
        // Entries are copied first so their files can still be located after the index has been
        // emptied and saved.
        List<Image> removed = images();
        for (int i = index.length() - 1; i >= 0; i--) index.remove(i);
        save();
        for (Image image : removed) {
            File file = checked(image.key);
            if (file.exists()) file.delete();
        }
    }
    /**
     * Lowercase hex SHA-256, 64 characters long; for example, byte 0x0a appends 0a. add uses it to
     * deduplicate, and read and uploaded use it to compare.
     */
    private static String hash(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }
}
