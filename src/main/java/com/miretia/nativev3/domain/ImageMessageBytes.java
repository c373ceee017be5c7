/*
 * Reads image bytes from a stream under the MAX_BYTES ceiling defined by ImageMessageSource,
 * checking a cancellation callback and thread interruption before each read. read fills a buffer
 * of exactly the declared length and rejects both short and over-long bodies. readOriginal handles
 * an undeclared length by growing a buffer until end of stream. Working buffers are zeroed when a
 * read fails, and readOriginal also zeroes its buffer after copying out the result.
 */
package com.miretia.nativev3.domain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Bounded, cancellable reading of image bytes. */
public final class ImageMessageBytes {
    private ImageMessageBytes() {}

    /** Read an exact declared octet count. */
    public static byte[] read(InputStream input, int expected,
            BooleanSupplier cancelled) throws IOException {
        // The declared size must lie between 1 and MAX_BYTES.
        if (input == null || cancelled == null || expected < 1
                || expected > ImageMessageSource.MAX_BYTES) {
            throw new IOException("Image size invalid");
        }
        byte[] bytes = new byte[expected];
        try {
            int total = 0;
            int idle = 0;
            while (total < expected) {
                if (cancelled.getAsBoolean()
                        || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Image cancelled");
                }
                // A read may return fewer bytes than asked for, so the offset advances by count on
                // each pass.
                int count = input.read(bytes, total, expected - total);
                if (count < 0) throw new IOException("Image short body");
                // Zero-byte reads are tolerated up to 16 times in a row and the 17th throws. Any
                // progress resets the counter.
                if (count == 0) {
                    if (++idle > 16) {
                        throw new IOException("Image stream made no progress");
                    }
                    continue;
                }
                idle = 0;
                total += count;
            }
            if (cancelled.getAsBoolean()
                    || Thread.currentThread().isInterrupted()) {
                throw new IOException("Image cancelled");
            }
            // Once exactly expected bytes have been read, any further byte means the body was
            // larger than declared.
            if (input.read() != -1) throw new IOException("Image body too large");
            return bytes;
        } catch (Throwable failure) {
            Arrays.fill(bytes, (byte) 0);
            throw failure;
        }
    }

    /**
     * Read up to MAX_BYTES when no length is declared (contentLength 0).
     * One octet above the ceiling is rejected, and the buffers are zeroed
     * on every path.
     */
    public static byte[] readOriginal(InputStream input, int contentLength,
            BooleanSupplier cancelled) throws IOException {
        // A positive length goes to the exact read and a negative one is rejected, leaving 0 as
        // the only undeclared case.
        if (contentLength > 0) return read(input, contentLength, cancelled);
        if (contentLength != 0 || input == null || cancelled == null) {
            throw new IOException("Invalid original image");
        }
        final int max = ImageMessageSource.MAX_BYTES;
        // The buffer starts at 64 KiB and doubles: 64 KiB, 128 KiB and so on up to 8 MiB, which
        // equals max.
        byte[] bytes = new byte[65536];
        int total = 0;
        int idle = 0;
        try {
            while (true) {
                if (cancelled.getAsBoolean()
                        || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Image cancelled");
                }
                // A full buffer at the ceiling probes one more byte. Any data means the image
                // exceeds MAX_BYTES, while end of stream means it fits exactly.
                if (total == bytes.length) {
                    if (bytes.length == max) {
                        if (input.read() != -1) {
                            throw new IOException("Image too large");
                        }
                        break;
                    }
                    int next = Math.min(max, bytes.length * 2);
                    byte[] larger = new byte[next];
                    System.arraycopy(bytes, 0, larger, 0, total);
                    // The old buffer is zeroed once it has been copied, because the finally block
                    // only zeroes the current buffer.
                    Arrays.fill(bytes, (byte) 0);
                    bytes = larger;
                }
                int count = input.read(bytes, total, bytes.length - total);
                if (count < 0) break;
                if (count == 0) {
                    if (++idle > 16) {
                        throw new IOException("Image stalled");
                    }
                    continue;
                }
                idle = 0;
                total += count;
            }
            if (total == 0) throw new IOException("Image empty");
            // The copy trimmed to total is returned, and the working buffer is zeroed by finally.
            return Arrays.copyOf(bytes, total);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
