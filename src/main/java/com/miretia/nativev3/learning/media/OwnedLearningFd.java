/*
 * Creates a temporary file in the app's private cache, removes its directory entry at once, and
 * keeps the open read-write descriptor as the only handle to the bytes. Callers append chunks,
 * then call finish with the expected length and a 32-byte digest. Only after finish do duplicate
 * and prefix work, because both require the stored digest. Every method holds the instance lock,
 * and close releases the descriptor and zeroes the stored digest.
 */
package com.miretia.nativev3.learning.media;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/** Unlinked private cache file, reachable only through the descriptor this object owns. */
public final class OwnedLearningFd implements AutoCloseable {
    /**
     * Set to null by close; every method that touches the file checks this first.
     */
    private FileDescriptor fd;
    /**
     * Counts bytes fully written by append; finish compares it with both the caller's expected
     * length and the on-disk size.
     */
    private long length;
    /**
     * Non-null marks the finished state; finish stores the caller's value as given and does not
     * hash the content here.
     */
    private byte[] digest;

    private OwnedLearningFd(FileDescriptor fd) { this.fd = fd; }

    public static OwnedLearningFd create(Context context) throws Exception {
        // Both the absolute and the canonical cache path must equal "cache" directly under the
        // matching data path, so a symlink that redirects either directory fails this check.
        File absoluteData = new File(context.getApplicationInfo().dataDir).getAbsoluteFile();
        File data = absoluteData.getCanonicalFile();
        File absoluteCache = context.getCacheDir().getAbsoluteFile();
        File cache = absoluteCache.getCanonicalFile();
        if (!absoluteCache.equals(new File(absoluteData, "cache"))
                || !cache.equals(new File(data, "cache"))) {
            throw new IOException("Private cache path changed");
        }
        // lstat does not follow a symlink at the final path component. Both paths must be
        // directories owned by this process's uid, and the cache must not have the others-write
        // bit (0002) set.
        StructStat dataStat = Os.lstat(data.getAbsolutePath());
        StructStat cacheStat = Os.lstat(cache.getAbsolutePath());
        if (!OsConstants.S_ISDIR(dataStat.st_mode) || dataStat.st_uid != Process.myUid()
                || !OsConstants.S_ISDIR(cacheStat.st_mode) || cacheStat.st_uid != Process.myUid()
                || (cacheStat.st_mode & 0002) != 0) {
            throw new IOException("Private app cache owner changed");
        }
        // The random UUID with dashes removed gives a 32-character name, so a collision with an
        // existing file is unlikely, and O_EXCL below rejects one if it happens.
        File file = new File(cache, "learning_fd_" + UUID.randomUUID().toString().replace("-", "") + ".tmp");
        // These flags let the cleanup path know whether a descriptor exists and whether the name
        // is still linked.
        FileDescriptor created = null; boolean removed = false;
        try {
            // Create exclusively, then unlink so only this descriptor keeps the content alive.
            created = Os.open(file.getAbsolutePath(), OsConstants.O_CREAT | OsConstants.O_EXCL
                    | OsConstants.O_RDWR | OsConstants.O_NOFOLLOW | 0x00080000, 0600);
            Os.remove(file.getAbsolutePath()); removed = true;
            // The check runs on the opened object rather than the path: it must be a regular file
            // with zero links, owned by this uid, with permission bits exactly 0600.
            StructStat stat = Os.fstat(created);
            if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 0 || stat.st_uid != Process.myUid()
                    || (stat.st_mode & 0777) != 0600) throw new IOException("Original local FD owner changed");
            return new OwnedLearningFd(created);
        } catch (Throwable t) {
            // Close the descriptor on any failure, and remove the name only if the unlink above
            // never ran; the original throwable is then rethrown.
            if (created != null) Os.close(created);
            if (created != null && !removed) Os.remove(file.getAbsolutePath());
            throw t;
        }
    }

    /**
     * Writes count bytes from the start of buffer, looping because a write may accept fewer bytes
     * than asked. For count 8192 and a first write of 4096, the second call writes the remaining
     * 4096 from offset 4096. Zero-length chunks and counts larger than the buffer are rejected.
     */
    public synchronized void append(byte[] buffer, int count) throws Exception {
        if (fd == null) throw new IOException("Canceled original FD");
        if (count < 1 || count > buffer.length) throw new IOException("Bounded chunk required");
        int written = 0;
        while (written < count) {
            int now = Os.write(fd, buffer, written, count - written);
            if (now < 1) throw new IOException("Incomplete own FD write");
            written += now;
        }
        // Counted only after every byte is written, so a failed write leaves length unchanged.
        length += count;
    }

    /**
     * For example, after three 1000-byte appends length is 3000, so finish(2999, d) throws. The
     * file must also still report size 3000 and zero links, and d must be exactly 32 bytes long.
     */
    public synchronized void finish(long expectedLength, byte[] expectedDigest) throws Exception {
        if (fd == null || expectedDigest == null || expectedDigest.length != 32
                || expectedLength != length || Os.fstat(fd).st_size != length || Os.fstat(fd).st_nlink != 0) {
            throw new IOException("Incomplete original media");
        }
        // Flushes the content to storage and rewinds, so the first reader starts at offset 0.
        Os.fsync(fd); Os.lseek(fd, 0, OsConstants.SEEK_SET);
        // Cloned so that later changes to the caller's array cannot alter the stored value.
        digest = expectedDigest.clone();
    }

    public synchronized ParcelFileDescriptor duplicate() throws Exception {
        // The duplicate shares this descriptor's open file and offset, so rewinding first lets the
        // receiver read from the start.
        if (fd == null || digest == null) throw new IOException("Verified original FD unavailable");
        Os.lseek(fd, 0, OsConstants.SEEK_SET);
        return ParcelFileDescriptor.dup(fd);
    }

    public synchronized long size() { return length; }
    /**
     * pread at offset 0 leaves the shared file offset unmoved. For length 500 and maxBytes 64,
     * exactly 64 bytes are returned, and a short read throws.
     */
    public synchronized byte[] prefix(int maxBytes) throws Exception {
        if (fd == null || digest == null) throw new IOException("Original FD unavailable");
        byte[] out = new byte[(int) Math.min(length, maxBytes)];
        if (Os.pread(fd, out, 0, out.length, 0) != out.length) throw new IOException("Original prefix incomplete");
        return out;
    }

    /**
     * Can be called more than once; a close error is ignored, and the digest is zeroed before the
     * reference is dropped.
     */
    @Override public synchronized void close() {
        if (fd != null) {
            try { Os.close(fd); } catch (ErrnoException ignored) {}
            fd = null;
        }
        if (digest != null) { Arrays.fill(digest, (byte) 0); digest = null; }
        length = 0;
    }
}
