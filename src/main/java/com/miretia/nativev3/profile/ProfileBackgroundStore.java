/*
 * Stores one JPEG profile background per numeric owner id in an app-private file, sealed with
 * SecretBox using owner-specific associated data. save checks the image bounds, encrypts, writes
 * through AtomicFile, then reads the file back through load and compares SHA-256 digests to
 * confirm the write. load decrypts and applies the same bounds again, zeroing the buffers it does
 * not return. prepare turns arbitrary image bytes into a JPEG that passes those bounds, and
 * preview decodes a reduced bitmap for display. One static lock serializes load and save across
 * all instances and owners.
 */
package com.miretia.nativev3.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import com.miretia.nativev3.avatar.AvatarMediaClient;
import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** Owner-scoped encrypted Android-local profile background storage. */
public final class ProfileBackgroundStore {
    /**
     * Caps the plaintext image at 2,097,152 bytes; load accepts 64 more bytes when reading the
     * sealed file.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Static, so saves and loads for different owners also wait on each other.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;
    private final SecretBox box;
    private final byte[] aad;

    public ProfileBackgroundStore(Context context, String ownerUserId) {
        // The id must be 1 to 19 digits with no leading zero, which keeps both the file name and
        // the associated data free of separators or other characters.
        if (ownerUserId == null || !ownerUserId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("Background owner");
        }
        file = new AtomicFile(new File(context.getFilesDir(),
                "profile_background_" + ownerUserId + ".sealed"));
        box = new SecretBox("com.miretia.reai3");
        // The same owner-specific bytes go to both encrypt and decrypt.
        aad = ("miretia-profile-background-local-v1:" + ownerUserId)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Rejects data over MAX_BYTES, anything inspect does not report as image/jpeg, and either side
     * above 1440 px, so 1440x1441 fails.
     */
    private static void valid(byte[] bytes) throws Exception {
        BitmapFactory.Options options = AvatarMediaClient.inspect(bytes);
        if (bytes.length > MAX_BYTES
                || !"image/jpeg".equals(options.outMimeType)
                || options.outWidth > 1440
                || options.outHeight > 1440) {
            throw new IOException("Background image bound");
        }
    }

    public byte[] load() throws Exception {
        synchronized (LOCK) {
            // AtomicFile may leave only the ".bak" file after an interrupted write, and openRead
            // reads from it, so null is returned only when neither file exists.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
                return null;
            }
            byte[] sealed;
            try (InputStream input = file.openRead()) {
                sealed = AvatarMediaClient.bounded(input, MAX_BYTES + 64);
            }
            // The caller owns the returned array; the sealed copy is wiped right after decryption.
            byte[] plain = box.decrypt(sealed, aad);
            Arrays.fill(sealed, (byte) 0);
            try {
                // Decrypted content must meet the same bounds as saved content, and a rejected
                // buffer is wiped before the exception propagates.
                valid(plain);
                return plain;
            } catch (Exception e) {
                Arrays.fill(plain, (byte) 0);
                throw e;
            }
        }
    }

    public void save(byte[] bytes) throws Exception {
        synchronized (LOCK) {
            // Invalid input throws before anything is encrypted or written.
            valid(bytes);
            byte[] sealed = box.encrypt(bytes, aad);
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(sealed);
                file.finishWrite(out);
            } catch (Throwable e) {
                // failWrite drops the partial new file and keeps the previous one; catching
                // Throwable covers Errors as well.
                if (out != null) file.failWrite(out);
                Arrays.fill(sealed, (byte) 0);
                throw e;
            }
            Arrays.fill(sealed, (byte) 0);
            // Re-entering LOCK through load is allowed because Java monitors are reentrant. The
            // new file stays on disk even when this check throws.
            byte[] loaded = load();
            try {
                if (loaded == null || !MessageDigest.isEqual(
                        MessageDigest.getInstance("SHA-256").digest(bytes),
                        MessageDigest.getInstance("SHA-256").digest(loaded))) {
                    throw new IOException("Background save not confirmed");
                }
            } finally {
                if (loaded != null) Arrays.fill(loaded, (byte) 0);
            }
        }
    }

    /** Normalizes an image to a bounded JPEG. */
    public static byte[] prepare(byte[] input) throws Exception {
        BitmapFactory.Options bounds = AvatarMediaClient.inspect(input);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Integer division picks the smallest power-of-two sample with the longest side at most
        // 2048: 5000 px goes 5000, 2500, 1250, so the sample is 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize
                > 2048) {
            decode.inSampleSize *= 2;
        }
        Bitmap source = null;
        Bitmap scaled = null;
        try {
            source = BitmapFactory.decodeByteArray(input, 0, input.length, decode);
            if (source == null) throw new IOException("Background decode");
            // Only shrinks, never enlarges: 2000x1500 gives ratio 0.72 and becomes 1440x1080.
            // Math.max keeps at least 1 px for extreme aspect ratios.
            float ratio = Math.min(1f, 1440f
                    / Math.max(source.getWidth(), source.getHeight()));
            scaled = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * ratio)),
                    Math.max(1, Math.round(source.getHeight() * ratio)), true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 82, jpeg)) {
                throw new IOException("Background encoding");
            }
            byte[] result = jpeg.toByteArray();
            // An encoded result above 2 MiB throws here instead of being returned.
            valid(result);
            return result;
        } finally {
            // createScaledBitmap can return the source itself, so that case is recycled only once.
            if (scaled != null && scaled != source) scaled.recycle();
            if (source != null) source.recycle();
        }
    }

    /** Returns a bounded decoded image for preview. */
    public static Bitmap preview(byte[] bytes) throws Exception {
        valid(bytes);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        int sample = 1;
        BitmapFactory.Options bounds = AvatarMediaClient.inspect(bytes);
        // Validated input is at most 1440 px, so the sample is 1 or 2: 1440 fails the 1024 test
        // once and decodes at 720. The caller owns the bitmap.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample
                > 1024) {
            sample *= 2;
        }
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (bitmap == null) throw new IOException("Background preview");
        return bitmap;
    }
}
