/*
 * Copies an original DCStorage SQLite database and its -wal and -shm sidecars into a fresh,
 * uniquely named folder under a private parent. Each file is fingerprinted with SHA-256, and the
 * snapshot gets a revision hash over all three stamps. The guard is polled before and during every
 * read and copy; a false result, a missing guard or thread interruption aborts with
 * InterruptedIOException. After copying, unchanged() restamps the originals and compares them with
 * the first stamps, so a source modified mid-copy is rejected, and callers may call it again
 * later. close() deletes only the copied database files, then the folder if it is empty.
 */
package com.miretia.nativev3.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Bounded same-directory private copy of original SQLite until AutoCloseable close. */
public final class LegacyFileSnapshot implements AutoCloseable {
    /**
     * 128 MiB cap on each file and on the combined length of all three.
     */
    private static final long LIMIT = 128L * 1024 * 1024;
    /**
     * The empty suffix is the main database file itself.
     */
    private static final String[] SUFFIXES = {"", "-wal", "-shm"};
    public final File database;
    /**
     * Hex SHA-256 over one stamp line per suffix. Equal revisions mean equal existence, length and
     * content hash for all three files.
     */
    public final String revision;
    private final File original;
    private final File folder;
    /**
     * First-pass stamps keyed by suffix, which unchanged() compares against.
     */
    private final Map<String, Stamp> before = new LinkedHashMap<>();
    private final Guard guard;

    public interface Guard {
        boolean current();
    }

    public LegacyFileSnapshot(File source, File parent, Guard guard) throws Exception {
        this.original = source.getAbsoluteFile();
        this.guard = guard;
        if (!original.isFile() || !original.getName().equals("DCStorage")) {
            throw new IOException("Original SQLite absent");
        }
        File canonical = original.getParentFile().getCanonicalFile();
        // Rejects a DCStorage that resolves anywhere other than the file of that name in its own
        // canonical parent, such as through a symbolic link.
        if (!original.getCanonicalFile().equals(new File(canonical, "DCStorage"))) {
            throw new IOException("Original SQLite link unverified");
        }
        File journal = new File(original.getPath() + "-journal");
        // A non-empty rollback journal means an unfinished transaction that the main file alone
        // would not reflect.
        if (journal.exists() && journal.length() > 0) {
            throw new IOException("Original hot journal requires explicit recovery");
        }
        File safeParent = parent.getCanonicalFile();
        if (!safeParent.isDirectory() && !safeParent.mkdirs()) {
            throw new IOException("Private snapshot area unavailable");
        }
        // A random UUID name keeps concurrent snapshots apart, and mkdir() returns false for an
        // existing folder, so a folder is never reused.
        folder = new File(safeParent,
                "snapshot-" + UUID.randomUUID().toString()).getCanonicalFile();
        if (!safeParent.equals(folder.getParentFile()) || !folder.mkdir()) {
            throw new IOException("Private snapshot unavailable");
        }
        long total = 0L;
        database = new File(folder, "DCStorage");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String suffix : SUFFIXES) {
                check();
                File file = new File(original.getPath() + suffix);
                Stamp stamp = stamp(file);
                before.put(suffix, stamp);
                // Absent files stamp with length 0 and add nothing to the total.
                total += stamp.length;
                if (total > LIMIT) {
                    throw new IOException("Original snapshot exceeds bounded local work");
                }
                if (stamp.exists) {
                    copy(file, new File(folder, "DCStorage" + suffix), stamp);
                }
                // Existence is part of each line, so an absent file and an empty one hash
                // differently: -wal:false:0:\n versus -wal:true:0:<hash of empty>.
                digest.update((suffix + ":" + stamp.exists + ":" + stamp.length + ":"
                        + stamp.sha + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Restamping catches a write that landed after one file was stamped but before the
            // others were finished.
            if (!unchanged()) {
                throw new IOException("Original SQLite changed during snapshot");
            }
            revision = hex(digest.digest());
        } catch (Exception e) {
            // Removes any copies made so far, since no object reaches the caller to close.
            close();
            throw e;
        }
    }

    // A missing guard counts as a changed owner.
    private void check() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || guard == null || !guard.current()) {
            throw new InterruptedIOException("Local owner changed");
        }
    }

    private Stamp stamp(File file) throws Exception {
        check();
        if (!file.exists()) {
            return new Stamp(false, 0L, 0L, "");
        }
        // Sidecars must also resolve to their own name inside the original's canonical folder.
        if (!file.isFile() || !file.getCanonicalFile().equals(new File(
                original.getParentFile().getCanonicalFile(), file.getName()))) {
            throw new IOException("Original sidecar link unverified");
        }
        long observed = file.length();
        long modified = file.lastModified();
        if (observed > LIMIT) {
            throw new IOException("Original sidecar too large");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long read = 0L;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[32768];
            for (int n; (n = in.read(data)) != -1; ) {
                check();
                read += n;
                // Reading more bytes than the length seen at the start means the file grew during
                // hashing.
                if (read > observed) {
                    throw new IOException("Original sidecar changed");
                }
                digest.update(data, 0, n);
            }
        }
        // A short read, a length change or a new modification time all count as a change.
        if (read != observed || file.length() != observed || file.lastModified() != modified) {
            throw new IOException("Original sidecar changed");
        }
        return new Stamp(true, observed, modified, hex(digest.digest()));
    }

    private void copy(File source, File target, Stamp expected) throws Exception {
        check();
        long copied = 0L;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] data = new byte[32768];
            for (int n; (n = in.read(data)) != -1; ) {
                check();
                copied += n;
                // The copy is held to the stamped length and hash. A file that changed between
                // stamping and copying is therefore rejected instead of producing a copy that
                // disagrees with the revision.
                if (copied > expected.length) {
                    throw new IOException("Original sidecar grew");
                }
                digest.update(data, 0, n);
                out.write(data, 0, n);
            }
            // Forces the copied bytes to storage before the stream closes.
            out.getFD().sync();
        }
        if (copied != expected.length || !hex(digest.digest()).equals(expected.sha)) {
            throw new IOException("Original copy mismatch");
        }
    }

    public boolean unchanged() throws Exception {
        check();
        for (Map.Entry<String, Stamp> item : before.entrySet()) {
            // stamp() throws if a file changes while it is being hashed, so this method can throw
            // as well as return false.
            if (!item.getValue().same(stamp(new File(original.getPath() + item.getKey())))) {
                return false;
            }
        }
        File journal = new File(original.getPath() + "-journal");
        // A journal that appeared or filled since construction also counts as changed.
        return !journal.exists() || journal.length() == 0L;
    }

    public File privateFolder() {
        return folder;
    }

    @Override
    public void close() {
        // listFiles() returns null when the folder does not exist or cannot be listed, leaving
        // nothing to remove.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                File canonical = file.getCanonicalFile();
                // The name pattern limits deletion to the copied database and its three possible
                // sidecars.
                if (folder.equals(canonical.getParentFile()) && canonical.isFile()
                        && file.getName().matches("DCStorage(?:-wal|-shm|-journal)?")) {
                    // Delete is not a cryptographic wipe. Canonical same-folder
                    // checks keep every deletion inside the snapshot folder.
                    file.delete();
                }
            } catch (IOException ignored) {
                // Cleanup never reports a source or uncertain path.
            }
        }
        File[] remaining = folder.listFiles();
        // The folder itself is removed only when nothing else is left in it.
        if (remaining != null && remaining.length == 0) {
            folder.delete();
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte value : data) {
            // Masking with 255 turns a signed byte such as -1 into 255, which prints as ff.
            out.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return out.toString();
    }

    private static final class Stamp {
        final boolean exists;
        final long length;
        final long modified;
        final String sha;

        Stamp(boolean exists, long length, long modified, String sha) {
            this.exists = exists;
            this.length = length;
            this.modified = modified;
            this.sha = sha;
        }

        /**
         * Modification time is compared too, so a rewrite with identical bytes still counts as
         * different.
         */
        boolean same(Stamp other) {
            return exists == other.exists && length == other.length
                    && modified == other.modified && sha.equals(other.sha);
        }
    }
}
