/*
 * Copies a byte stream, either a recording or a user-picked content file, into an OwnedLearningFd
 * while hashing it with SHA-256 and enforcing a byte ceiling, then wraps the descriptor with its
 * hex digest, size and purpose label. Both factories poll a BooleanSupplier before and after every
 * read and abort with an IOException once it turns false. On any failure the finally block closes
 * the descriptor; on success ownership passes to the returned object, whose close() releases it
 * once. available() stays true only while the object is open and the descriptor still holds
 * exactly the recorded byte count.
 */
package com.miretia.nativev3.learning;

import android.content.Context;
import android.net.Uri;

import com.miretia.nativev3.learning.media.OwnedLearningFd;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class LearningPickedFile implements AutoCloseable {
    public final OwnedLearningFd bytes;
    public final String purpose;
    public final String sha;
    public final long size;

    private LearningPickedFile(OwnedLearningFd bytes, String purpose, String sha, long size) {
        this.bytes = bytes;
        this.purpose = purpose;
        this.sha = sha;
        this.size = size;
    }

    /**
     * The caller keeps ownership of the input stream, which is not closed here, and the purpose is
     * always "audio"; the limit is used as given, without the range check that copy applies.
     */
    static LearningPickedFile recorded(Context context, InputStream input, long limit, BooleanSupplier current) throws Exception {
        OwnedLearningFd fd = OwnedLearningFd.create(context);
        byte[] buffer = new byte[16 * 1024];
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Once the result owns the descriptor it must not be closed here.
        boolean ownershipTransferred = false;
        try {
            long total = 0;
            while (true) {
                // Checked before the read, which may block, and again right after it, so a change
                // during the read is caught before the chunk is counted or written.
                if (!current.getAsBoolean()) {
                    throw new IOException("Recording owner changed");
                }
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                if (!current.getAsBoolean()) {
                    throw new IOException("Recording owner changed");
                }
                // A zero-length read adds nothing and loops back, re-checking the owner first.
                if (count == 0) {
                    continue;
                }
                total += count;
                // The ceiling is tested before hashing and appending, so an overflowing chunk is
                // never written; with a limit of 100, totals of 96 then 96+8=104 throw and the
                // descriptor is closed.
                if (total > limit) {
                    throw new IOException("Recording exceeds verified limit");
                }
                sha.update(buffer, 0, count);
                fd.append(buffer, count);
            }
            // Rejects empty input, and a final owner check catches a change after the last read
            // returned end of stream.
            if (total < 1 || !current.getAsBoolean()) {
                throw new IOException("Empty/cancelled recording");
            }
            byte[] digest = sha.digest();
            fd.finish(total, digest);
            StringBuilder text = new StringBuilder();
            for (byte item : digest) {
                // The & 0xff widens the signed byte to 0..255, so -1 prints "ff" rather than a
                // sign-extended value; 32 digest bytes give 64 hex characters.
                text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            Arrays.fill(digest, (byte) 0);
            // Set only after every step that can throw, so the finally block closes the descriptor
            // on all failure paths.
            ownershipTransferred = true;
            return new LearningPickedFile(fd, "audio", text.toString(), total);
        } finally {
            Arrays.fill(buffer, (byte) 0);
            if (!ownershipTransferred) {
                fd.close();
            }
        }
    }

    public static LearningPickedFile copy(
            Context context,
            Uri uri,
            String purpose,
            long byteLimit,
            BooleanSupplier owner) throws Exception {
        // Validation runs before the descriptor is created, so a rejected call has nothing to
        // clean up; 400L * 1024L * 1024L is 419,430,400 bytes.
        if (uri == null || !"content".equals(uri.getScheme())
                || !Arrays.asList("image", "video", "audio").contains(purpose)
                || byteLimit < 1 || byteLimit > 400L * 1024L * 1024L || !owner.getAsBoolean()) {
            throw new IOException("Explicit owned file selection required");
        }
        OwnedLearningFd fd = OwnedLearningFd.create(context);
        byte[] buffer = new byte[16 * 1024];
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Once the result owns the descriptor it must not be closed here.
        boolean ownershipTransferred = false;
        // The input stream is closed by try-with-resources before the finally block decides
        // whether to close the descriptor.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, which is reported instead of
            // failing on the first read.
            if (input == null) {
                throw new IOException("Selected file unavailable");
            }
            long total = 0L;
            while (true) {
                if (!owner.getAsBoolean()) {
                    throw new IOException("File selection cancelled");
                }
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                if (!owner.getAsBoolean()) {
                    throw new IOException("File selection cancelled");
                }
                if (count == 0) {
                    continue;
                }
                total += count;
                if (total > byteLimit) {
                    throw new IOException("Selected file exceeds verified upload ceiling");
                }
                sha.update(buffer, 0, count);
                fd.append(buffer, count);
            }
            if (total < 1 || !owner.getAsBoolean()) {
                throw new IOException("Empty/cancelled selected file");
            }
            byte[] digest = sha.digest();
            fd.finish(total, digest);
            StringBuilder text = new StringBuilder();
            for (byte item : digest) {
                text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            Arrays.fill(digest, (byte) 0);
            ownershipTransferred = true;
            return new LearningPickedFile(fd, purpose, text.toString(), total);
        } finally {
            Arrays.fill(buffer, (byte) 0);
            if (!ownershipTransferred) {
                fd.close();
            }
        }
    }

    /**
     * Returns false once closed or when the descriptor's current size no longer equals the total
     * recorded at creation.
     */
    public synchronized boolean available() {
        return !closed && bytes.size() == size;
    }

    /**
     * Read and written only inside the synchronized methods, so available() and close() see a
     * consistent value.
     */
    private boolean closed;

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        bytes.close();
    }
}
