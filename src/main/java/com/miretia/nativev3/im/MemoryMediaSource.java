/*
 * Serves a private in-memory copy of audio bytes, from 1 byte to 52428800 bytes, to Android media
 * players through random-access reads, and wipes the copy on close. Every method locks on the
 * instance.
 */
package com.miretia.nativev3.im;

import android.media.MediaDataSource;

import java.io.IOException;
import java.util.Arrays;

public final class MemoryMediaSource extends MediaDataSource {
    private byte[] bytes;
    public MemoryMediaSource(byte[] bytes) {
        if (bytes == null || bytes.length < 1 || bytes.length > 52428800) {
            throw new IllegalArgumentException("Audio bytes invalid");
        }
        // Cloned so that later changes to the caller's array do not reach the bytes served here.
        this.bytes = bytes.clone();
    }

    @Override public synchronized int readAt(long offset, byte[] data, int start, int count) throws IOException {
        if (bytes == null) throw new IOException("Audio source closed");
        // Checking start against data.length - count avoids the int overflow that start + count
        // could hit.
        if (offset < 0 || start < 0 || count < 0
            || start > data.length - count) throw new IOException("Audio read bounds invalid");
        // A zero-length read returns 0 even past the end.
        if (count == 0) return 0;
        // -1 marks the end of data for MediaDataSource.
        if (offset >= bytes.length) return -1;
        // For example, 100 bytes with offset 90 and count 20 gives 10. The cast cannot overflow
        // because the result is at most count.
        int read = (int) Math.min(count, bytes.length - offset);
        System.arraycopy(bytes, (int) offset, data, start, read);
        return read;
    }

    @Override public synchronized long getSize() throws IOException {
        if (bytes == null) throw new IOException("Audio source closed");
        return bytes.length;
    }

    /**
     * Zeroes and then drops the buffer, so later readAt or getSize calls throw and a second close
     * does nothing.
     */
    @Override public synchronized void close() {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
        bytes = null;
    }
}
