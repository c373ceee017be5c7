/*
 * Rebuilds an APK from a base file and a delta stream of copy and literal operations, checking
 * every length and offset while it writes, and computes SHA-256 hashes of files. Every long loop
 * calls a caller-supplied Control, whose check can abort the work by throwing and whose progress
 * receives bytes done. deltaOrFull runs a delta attempt and falls back to a full attempt when the
 * delta fails or declines. apply deletes its output unless the whole stream was valid and the file
 * was synced.
 */
package com.miretia.nativev3.update;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ApkDelta {
    /**
     * Upper bound, 256 MiB, for the expected output length here and for artifact sizes in
     * ApkVariantSelector.
     */
    public static final long MAX_APK = 256L * 1024 * 1024;
    private static final long MAGIC = 5206517708641026353L;
    public static final int MAX_OPS = 1_000_000;

    public interface Control {
        void check() throws IOException;
        void progress(long done, long total);
    }
    public interface DeltaAttempt { boolean run() throws Exception; }
    public interface FullAttempt { void run() throws Exception; }

    private ApkDelta() {
    }

    /**
     * Any exception from the delta attempt is swallowed, but the check in the catch block rethrows
     * if cancellation is still signalled. A false result or a swallowed failure leads to the full
     * attempt, whose exceptions propagate.
     */
    public static void deltaOrFull(DeltaAttempt delta, FullAttempt full, Control control) throws Exception {
        boolean applied = false;
        try {
            control.check();
            applied = delta.run();
        } catch (Exception ignored) {
            control.check();
        }
        if (!applied) {
            control.check();
            full.run();
        }
    }

    /**
     * The delta is read big-endian: an 8-byte magic, an 8-byte output length that must equal
     * expectedLength, a 4-byte operation count, then per operation a type byte, an 8-byte offset
     * for type 0 only, and a 4-byte length, followed by that many bytes for type 1.
     */
    public static void apply(File base, File delta, File output, long expectedLength, Control control) throws IOException {
        if (expectedLength <= 0L || expectedLength > MAX_APK) {
            throw new IOException("Invalid APK length");
        }
        byte[] buffer = new byte[64 * 1024];
        boolean complete = false;
        try (
                RandomAccessFile source = new RandomAccessFile(base, "r");
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(delta)))
        ) {
            // The output only counts as complete once it has been synced and closed.
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (in.readLong() != MAGIC || in.readLong() != expectedLength) {
                    throw new IOException("Invalid delta header");
                }
                int operations = in.readInt();
                if (operations <= 0 || operations > MAX_OPS) {
                    throw new IOException("Invalid delta operations");
                }
                long total = 0L;
                for (int operation = 0; operation < operations; operation++) {
                    control.check();
                    // Type 0 copies from the base APK at an offset, type 1 carries literal bytes.
                    int type = in.readUnsignedByte();
                    long offset = type == 0 ? in.readLong() : 0L;
                    int length = in.readInt();
                    // The subtraction avoids overflowing total plus length; with expectedLength
                    // 100 and total 90, a length of 10 passes and 11 is rejected.
                    if ((type != 0 && type != 1) || length <= 0 || (long) length > expectedLength - total) {
                        throw new IOException("Invalid delta range");
                    }
                    if (type == 0) {
                        // Comparing against the source length minus the offset keeps the range
                        // check free of overflow.
                        if (offset < 0L || offset > source.length() || (long) length > source.length() - offset) {
                            throw new IOException("Invalid COPY source");
                        }
                        source.seek(offset);
                    }
                    int remaining = length;
                    while (remaining > 0) {
                        control.check();
                        // The operation is copied in chunks of at most 64 KiB; a length of 150000
                        // goes as 65536, 65536 and 18928.
                        int size = Math.min(remaining, buffer.length);
                        if (type == 0) {
                            source.readFully(buffer, 0, size);
                        } else {
                            in.readFully(buffer, 0, size);
                        }
                        stream.write(buffer, 0, size);
                        remaining -= size;
                        total += size;
                        control.progress(total, expectedLength);
                    }
                }
                // The output must reach exactly the expected length and the delta must end right
                // after the last operation; one extra byte fails.
                if (total != expectedLength || in.read() != -1) {
                    throw new IOException("Truncated or trailing delta");
                }
                stream.getFD().sync();
            }
            // Set only after the inner block has synced and closed the stream without error.
            complete = true;
        } finally {
            // Any failure, including a header error or a cancellation thrown by check, removes the
            // partly written output.
            if (!complete && output.exists()) {
                output.delete();
            }
        }
    }

    /**
     * Reads the file in 64 KiB chunks, calling check before each chunk is hashed, and returns 64
     * lowercase hex digits.
     */
    public static String sha256(File file, Control control) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            try (InputStream stream = new FileInputStream(file)) {
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    control.check();
                    digest.update(buffer, 0, read);
                }
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Each byte becomes two lowercase digits after masking to 0..255, so -1 gives "ff" and 10
     * gives "0a".
     */
    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
