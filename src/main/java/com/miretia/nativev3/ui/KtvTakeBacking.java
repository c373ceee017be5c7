/*
 * Downloads a karaoke accompaniment from a media URL into a per-account cache folder and hands
 * callers a reference-counted Lease on the local file. The file name is the SHA-256 of the URL, so
 * repeat requests reuse the file. Every account folder under the shared parent is trimmed to one
 * byte budget by deleting the least recently used files. Files that are under a lease are skipped.
 * The open map and overBudget set are only touched under the class lock. Callers should close each
 * Lease so its file can be pruned later.
 */
package com.miretia.nativev3.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

final class KtvTakeBacking {
    /**
     * A budget of 512 MiB for all account folders under the shared cache root together, not for
     * each account.
     */
    private static final long CACHE_BYTES = 512L * 1024L * 1024L;
    private static final String CACHE_DIRECTORY = "_backing";
    /**
     * Temporary "backing-*.tmp" files and other stray files do not match this pattern, so prune
     * never counts or deletes them.
     */
    private static final Pattern CACHE_NAME =
            Pattern.compile("[a-f0-9]{64}\\.(mp3|m4a|ogg|wav|aac)");
    // Reference counts of cached files currently in use, keyed by absolute path.
    private static final Map<String, Integer> open = new HashMap<>();
    /**
     * Lists cache roots whose last prune stayed over budget because leased files could not be
     * removed; Lease.close prunes again only for these roots.
     */
    private static final Set<String> overBudget = new HashSet<>();
    /**
     * A cap of 120,000,000 bytes, applied to the declared length, the streamed byte count and
     * usable().
     */
    private static final long MAX_BYTES = 120_000_000L;

    private KtvTakeBacking() {}

    static Lease prepare(File accountDir, String audioUrl, boolean forceRepair,
                         BooleanSupplier cancelled) throws IOException {
        // The URL must already be in the canonical form that KtvTrack.mediaUrl returns, which also
        // guarantees that the last '.' begins an allowed audio extension for the suffix taken
        // below.
        if (audioUrl.isEmpty() || !audioUrl.equals(KtvTrack.mediaUrl(audioUrl, false))) {
            throw new IOException("Invalid KTV accompaniment");
        }
        // The account folder's parent is the root shared by all accounts, and pruning scans all of
        // its accounts.
        File cacheRoot = accountDir.getParentFile();
        if (cacheRoot == null) throw new IOException("Missing KTV account cache");
        check(cancelled);
        File directory = new File(accountDir, CACHE_DIRECTORY);
        // isDirectory is checked again after mkdirs fails, because another thread may have created
        // the folder in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create local backing directory");
        }
        String suffix = audioUrl.substring(audioUrl.lastIndexOf('.'));
        File destination = new File(directory, key(audioUrl) + suffix);
        // Checking and acquiring under one lock means a concurrent prune cannot delete the file
        // between the two steps.
        synchronized (KtvTakeBacking.class) {
            if (!forceRepair && usable(destination)) {
                return acquire(destination, cacheRoot);
            }
        }

        HttpURLConnection connection =
                (HttpURLConnection) new URL(audioUrl).openConnection();
        // The temporary file is created in the destination folder so that renameTo stays on one
        // filesystem.
        File temporary = File.createTempFile("backing-", ".tmp", directory);
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            // A redirect returns a non-200 status and is rejected below, so content can only come
            // from the validated host.
            connection.setInstanceFollowRedirects(false);
            // Asks for identity encoding so that Content-Length counts the same bytes that are
            // copied.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            // A missing or unparsable header gives -1. That passes this check and skips the length
            // comparison later, while a declared length of 0 is rejected.
            long declared = contentLength(connection.getHeaderField("Content-Length"));
            if (status != HttpURLConnection.HTTP_OK || declared == 0L || declared > MAX_BYTES) {
                throw new IOException("Invalid accompaniment response");
            }
            long copied = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream raw = new FileOutputStream(temporary);
                 BufferedOutputStream output = new BufferedOutputStream(raw)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while (true) {
                    check(cancelled);
                    count = input.read(buffer);
                    if (count < 0) break;
                    copied += count;
                    // The cap is enforced while streaming because the declared length may be
                    // absent.
                    if (copied > MAX_BYTES) {
                        throw new IOException("Accompaniment exceeds file size limit");
                    }
                    output.write(buffer, 0, count);
                }
                output.flush();
                // The data is synced to disk before the rename, so the final name never points at
                // unwritten bytes.
                raw.getFD().sync();
            }
            // For example, a declared length of 5000 with 4999 bytes copied fails, while a
            // declared -1 with 300 bytes copied passes.
            if (copied < 256 || (declared >= 0 && declared != copied)) {
                throw new IOException("Incomplete accompaniment");
            }
            check(cancelled);
            synchronized (KtvTakeBacking.class) {
                // Another thread may have stored the same file while this one downloaded. Without
                // forceRepair that copy is kept, and a failed rename is accepted if a usable file
                // is already in place.
                if (forceRepair || !usable(destination)) {
                    if (!temporary.renameTo(destination) && (forceRepair || !usable(destination))) {
                        throw new IOException("Cannot store local accompaniment");
                    }
                }
                return acquire(destination, cacheRoot);
            }
        } finally {
            connection.disconnect();
            // After a successful rename nothing is left at the temporary path, so this delete only
            // removes leftovers from failures or cancellation.
            temporary.delete();
        }
    }

    /**
     * Callers hold the class lock. Touching the modification time marks the file as most recently
     * used for prune, and the count is raised before pruning so the new file is protected.
     */
    private static Lease acquire(File file, File cacheRoot) {
        String key = file.getAbsolutePath();
        open.put(key, open.getOrDefault(key, 0) + 1);
        file.setLastModified(System.currentTimeMillis());
        prune(cacheRoot);
        return new Lease(file, cacheRoot);
    }

    /**
     * Deletes files oldest-first by modification time until the total is at or below 512 MiB,
     * skipping leased files and only subtracting sizes that were actually deleted. For example, at
     * 600 MiB an unleased oldest file of 100 MiB is deleted, bringing the total to 500 MiB, and
     * the loop stops.
     */
    private static void prune(File cacheRoot) {
        File[] accountDirs = cacheRoot.listFiles(File::isDirectory);
        if (accountDirs == null) return;
        ArrayList<File> files = new ArrayList<>();
        long total = 0;
        for (File accountDir : accountDirs) {
            File[] cached = new File(accountDir, CACHE_DIRECTORY)
                    .listFiles(f -> f.isFile() && CACHE_NAME.matcher(f.getName()).matches());
            if (cached == null) continue;
            for (File file : cached) {
                files.add(file);
                total += file.length();
            }
        }
        if (total > CACHE_BYTES) {
            files.sort(java.util.Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                if (total <= CACHE_BYTES) break;
                if (open.containsKey(file.getAbsolutePath())) continue;
                long size = file.length();
                if (file.delete()) total -= size;
            }
        }
        String cacheKey = cacheRoot.getAbsolutePath();
        if (total > CACHE_BYTES) {
            overBudget.add(cacheKey);
        } else {
            overBudget.remove(cacheKey);
        }
    }

    /**
     * Reads the interrupt flag without clearing it, and is called between steps and before each
     * read of at most 64 KiB.
     */
    private static void check(BooleanSupplier cancelled) throws IOException {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new InterruptedIOException("KTV accompaniment preparation cancelled");
        }
    }

    private static boolean usable(File file) {
        return file.isFile() && file.length() >= 256 && file.length() <= MAX_BYTES;
    }

    private static long contentLength(String value) {
        try { return Long.parseLong(value); }
        catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Produces lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters; masking with
     * 255 stops negative bytes from sign-extending.
     */
    private static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : bytes) out.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(error);
        }
    }

    /**
     * A handle that holds one reference on a cached file. close is idempotent thanks to the closed
     * flag, so a second close does not decrement another holder's count.
     */
    static final class Lease implements AutoCloseable {
        final File file;
        private final File cacheRoot;
        private boolean closed;

        private Lease(File file, File cacheRoot) {
            this.file = file;
            this.cacheRoot = cacheRoot;
        }

        @Override public void close() {
            synchronized (KtvTakeBacking.class) {
                if (closed) return;
                closed = true;
                String key = file.getAbsolutePath();
                int count = open.getOrDefault(key, 0);
                // The key is removed at a count of 1 so that prune's containsKey only sees files
                // that still have leases.
                if (count <= 1) open.remove(key);
                else open.put(key, count - 1);
                if (overBudget.contains(cacheRoot.getAbsolutePath())) prune(cacheRoot);
            }
        }
    }
}
