/*
 * Checks an in-memory video against its expected duration, copies it into a descriptor owned by an
 * OwnedLearningFd, verifies the copy with MediaMetadataRetriever, and returns a lease holding both
 * the owner and a duplicate descriptor. inspect is the only way to build a lease. close closes the
 * duplicate and then the owner, and later calls do nothing.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.miretia.nativev3.learning.media.OwnedLearningFd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.security.MessageDigest;

/** Owns one verified private video copy exposed as a duplicate descriptor. */
public final class LocalVideoFd implements AutoCloseable {
    /**
     * Size plus the probe's duration and dimensions, fixed at inspection.
     */
    public final int bytes, durationMillis, width, height;
    private OwnedLearningFd owner;
    private ParcelFileDescriptor fd;

    private LocalVideoFd(OwnedLearningFd owner, ParcelFileDescriptor openFd,
                         int size, LocalChatMediaProbe.Video probe) {
        this.owner = owner; fd = openFd; bytes = size;
        durationMillis = probe.durationMillis;
        width = probe.width; height = probe.height;
    }

    /** The caller must not close the returned descriptor. */
    public synchronized FileDescriptor descriptor() {
        if (fd == null) throw new IllegalStateException("Video FD closed");
        return fd.getFileDescriptor();
    }

    public synchronized boolean closed() { return fd == null; }

    public static LocalVideoFd inspect(Context context, byte[] original,
                                       int expectedDurationMillis) throws Exception {
        LocalChatMediaProbe.Video probe = LocalChatMediaProbe.video(original);
        // The expected duration, and later the container duration, must lie within 1500 ms of the
        // probe; e.g. a 10,000 ms probe accepts 8,500 to 11,500.
        if (expectedDurationMillis < 1 || Math.abs(expectedDurationMillis - probe.durationMillis) > 1500) {
            throw new IOException("原视频时长已变化");
        }
        OwnedLearningFd candidate = OwnedLearningFd.create(context);
        ParcelFileDescriptor duplicate = null;
        try {
            candidate.append(original, original.length);
            // The copy is finished with the source length and its SHA-256 digest.
            candidate.finish(original.length, MessageDigest.getInstance("SHA-256").digest(original));
            duplicate = candidate.duplicate();
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Reads through the duplicate, bounded to the copied length.
                retriever.setDataSource(duplicate.getFileDescriptor(), 0, original.length);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                        || duration == null || !duration.matches("[1-9][0-9]{0,6}")
                        || Math.abs(Long.parseLong(duration) - probe.durationMillis) > 1500) {
                    throw new IOException("原视频容器与时长未通过核对");
                }
                frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null || frame.getWidth() < 1 || frame.getHeight() < 1
                        || (long) frame.getWidth() * frame.getHeight() > 1920L * 1080L) {
                    throw new IOException("原视频首帧不能解码");
                }
            } finally {
                // The frame is recycled and the retriever released whether the checks pass or
                // throw.
                if (frame != null) frame.recycle();
                retriever.release();
            }
            LocalVideoFd lease = new LocalVideoFd(candidate, duplicate, original.length, probe);
            // Nulling the locals hands ownership to the lease so the finally block does not close
            // them; after an earlier failure both are closed.
            candidate = null; duplicate = null;
            return lease;
        } finally {
            if (duplicate != null) duplicate.close();
            if (candidate != null) candidate.close();
        }
    }

    @Override public synchronized void close() {
        if (fd != null) {
            try { fd.close(); } catch (IOException ignored) {}
            fd = null;
        }
        if (owner != null) { owner.close(); owner = null; }
    }
}
