/*
 * Tracks one avatar operation per account. prepare encrypts the image bytes to a file named after
 * a random upload key and saves a JSON record with the upload and commit keys, state revision,
 * image hash, mime type and phase. load validates that record, image reads the file back and
 * checks it against the stored hash, and save updates the record only while its keys and revision
 * are unchanged. All public instance methods synchronize on the store, so prepare's
 * read-check-write sequence does not interleave with save.
 */
package com.miretia.nativev3.avatar;

import android.content.Context;
import android.util.AtomicFile;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Private encrypted source/result journal for one account-owned avatar operation. */
public final class AvatarIntentStore {
    /**
     * Always a decimal id of one to nineteen digits with no leading zero, enforced by the
     * constructor; it names the per-account directory and is bound into every ciphertext.
     */
    private final String owner;
    private final SupportTextDraftStore journal;
    private final File directory;
    private final SecretBox box;

    /**
     * The owner check runs before any path is built, so the directory name can only be digits.
     */
    public AvatarIntentStore(Context context, String owner) throws Exception {
        if (!owner.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Owner required");
        }
        this.owner = owner;
        directory = new File(new File(context.getFilesDir(), "avatar_intents"), owner);
        box = new SecretBox("com.miretia.reai3");
        journal = new SupportTextDraftStore(context, owner, "avatar_operation");
    }

    /**
     * An empty object means no operation is recorded. A record with a different owner or a
     * malformed key, revision or hash throws rather than being returned, and a missing field
     * throws from getString.
     */
    public synchronized JSONObject load() throws Exception {
        JSONObject value = journal.load();
        if (value.length() == 0) {
            return value;
        }
        if (!owner.equals(value.getString("owner_uid"))
                || !value.getString("upload_key").matches("native3_avatar_[a-f0-9]{32}")
                || !value.getString("commit_key").matches("native3_avatar_commit_[a-f0-9]{32}")
                || !value.getString("state_revision").matches("[a-f0-9]{64}")
                || !value.getString("input_sha256").matches("[a-f0-9]{64}")) {
            throw new IOException("Avatar journal invalid");
        }
        return value;
    }

    public synchronized JSONObject prepare(byte[] image, String mime, String revision) throws Exception {
        JSONObject prior = load();
        String phase = prior.optString("phase");
        // A new operation may replace a committed, rejected or still-prepared one; any other
        // recorded phase blocks until that result is checked.
        if (prior.length() != 0 && !Arrays.asList("committed", "rejected", "prepared").contains(phase)) {
            throw new IOException("请先核对原头像操作结果");
        }
        if (!revision.matches("[a-f0-9]{64}")) {
            throw new IOException("请先重新读取原头像状态");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Avatar directory unavailable");
        }
        String uploadKey = "native3_avatar_" + UUID.randomUUID().toString().replace("-", "");
        // AtomicFile writes to a temporary file and only finishWrite replaces the target, so a
        // failed write leaves no partial ciphertext under this key.
        AtomicFile encrypted = new AtomicFile(file(uploadKey));
        FileOutputStream stream = null;
        try {
            stream = encrypted.startWrite();
            stream.write(box.encrypt(image, aad(uploadKey)));
            encrypted.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) {
                encrypted.failWrite(stream);
            }
            throw e;
        }
        JSONObject value = new JSONObject()
                .put("owner_uid", owner)
                .put("upload_key", uploadKey)
                .put("commit_key", "native3_avatar_commit_" + UUID.randomUUID().toString().replace("-", ""))
                .put("state_revision", revision)
                .put("input_sha256", sha(image))
                .put("mime", mime)
                .put("phase", "prepared");
        // The new record is saved before the previous image file is deleted, so the journal never
        // names a deleted file; a failure between the two steps leaves only an unused old file.
        journal.save(value);
        if (prior.length() != 0) {
            File old = file(prior.getString("upload_key"));
            if (old.exists()) {
                old.delete();
            }
        }
        return value;
    }

    /**
     * The key pattern allows only the prefix plus 32 hex digits, so no path separator or parent
     * reference can reach the file name.
     */
    private File file(String key) {
        if (!key.matches("native3_avatar_[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Avatar filename denied");
        }
        return new File(directory, key + ".enc");
    }

    /**
     * Associated data "owner:key" is passed to encrypt and decrypt, tying each ciphertext to one
     * account and one upload key.
     */
    private byte[] aad(String key) {
        return (owner + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    public synchronized byte[] image(JSONObject value) throws Exception {
        String key = value.getString("upload_key");
        File source = file(key);
        // The same byte limit bounds both the file length check and the actual read.
        if (source.length() < 1 || source.length() > 8388672L) {
            throw new IOException("Avatar image size invalid");
        }
        byte[] output;
        try (InputStream stream = new AtomicFile(source).openRead()) {
            output = AvatarMediaClient.bounded(stream, 8388672);
        }
        byte[] image = box.decrypt(output, aad(key));
        // Decrypted bytes must hash to the recorded input_sha256, so a different image stored
        // under the same key throws instead of being uploaded.
        if (!sha(image).equals(value.getString("input_sha256"))) {
            throw new IOException("Avatar input changed");
        }
        return image;
    }

    /**
     * Changing phase or other fields is allowed, but a record with a different upload key, commit
     * key or revision than the stored one is refused.
     */
    public synchronized void save(JSONObject value) throws Exception {
        JSONObject current = load();
        if (!current.getString("upload_key").equals(value.getString("upload_key"))
                || !current.getString("commit_key").equals(value.getString("commit_key"))
                || !current.getString("state_revision").equals(value.getString("state_revision"))) {
            throw new IOException("Avatar operation changed");
        }
        journal.save(value);
    }

    /**
     * Produces 64 lowercase hex characters, the form load and prepare require for input_sha256 and
     * revisions.
     */
    public static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return out.toString();
    }
}
