/*
 * Caches a remote MP3 track on disk and serves it to the media framework as random-access bytes,
 * downloading only as far as each read needs. The constructor prunes old cache entries, opens the
 * cache file and restores a partial download from its metadata file if that download is still
 * fresh. getSize and readAt call connect lazily, and read appends network bytes to the file before
 * answering from it. A partial file is resumed with a Range request guarded by the stored ETag; if
 * the length, range or ETag differs, the cache is truncated and the call fails. The public entry
 * points are synchronized, so size, stored, received and stream are only changed under the
 * instance monitor.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

final class KtvBackingSource extends MediaDataSource {
    private static final String ROOT = "https://media.example/ktv-media/";
    private static final long MAX_AGE_MS = 86_400_000L;
    private static final long MAX_BYTES = 32L * 1024 * 1024;
    private static final long CACHE_BYTES = 64L * 1024 * 1024;
    private static final ReentrantLock[] LOCKS = new ReentrantLock[8];

    static {
        Arrays.setAll(LOCKS, ignored -> new ReentrantLock());
    }

    /**
     * Accepts only 1 to 48 lowercase letters, digits or hyphens and returns null otherwise, so the
     * id can be joined directly into a URL and into cache file names.
     */
    static Uri officialWave(String id) {
        return id.matches("[a-z0-9-]{1,48}")
                ? Uri.parse(ROOT + id + ".wav") : null;
    }

    /**
     * Reverses officialWave: it strips ROOT and the .wav suffix and checks the same pattern again.
     * It returns "" for null, foreign or malformed URIs; for example ROOT + "song-1.wav" gives
     * "song-1".
     */
    static String compressedId(Uri source) {
        if (source == null) {
            return "";
        }
        String url = source.toString();
        if (url.startsWith(ROOT) && url.endsWith(".wav")) {
            String id = url.substring(ROOT.length(), url.length() - ".wav".length());
            return id.matches("[a-z0-9-]{1,48}") ? id : "";
        }
        return "";
    }

    /**
     * Masking the hash with length - 1 spreads ids over all eight locks only because the length is
     * a power of two. An id always maps to the same lock, and different ids may share one.
     */
    static ReentrantLock lock(String id) {
        return LOCKS[id.hashCode() & LOCKS.length - 1];
    }

    /**
     * Lets the caller decide how each HTTP connection is opened.
     */
    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final String id;
    private final File path;
    private final File metadata;
    private final RandomAccessFile bytes;
    private final AtomicReference<HttpURLConnection> active;
    private final AtomicBoolean cancelled;
    private final Connections connections;
    private final byte[] chunk = new byte[16 * 1024];
    /**
     * Total track length in bytes; it stays -1 until metadata is restored or a response has been
     * accepted.
     */
    private long size = -1;
    /**
     * Bytes already written to the cache file, which always form a prefix of the track.
     */
    private long stored;
    /**
     * Track offset of the next byte the current HTTP stream will yield. It can lag stored when a
     * full 200 body replays bytes that are already cached.
     */
    private long received;
    private String etag = "";
    private InputStream stream;
    private IOException readFailure;
    private boolean closed;

    KtvBackingSource(Context context, String sourceId, AtomicReference<HttpURLConnection> requests,
                     AtomicBoolean stopped, Connections factory) throws IOException {
        id = sourceId;
        active = requests;
        cancelled = stopped;
        connections = factory;
        File directory = new File(context.getCacheDir(), "ktv-live-backing-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("No cache directory");
        }
        path = new File(directory, sourceId + ".mp3");
        metadata = new File(directory, sourceId + ".meta");
        // Pruning runs before this track's file is opened and excludes it, so the track being
        // opened is never deleted here.
        prune(directory, path);
        bytes = new RandomAccessFile(path, "rw");
        try {
            restore();
        } catch (IOException failure) {
            // The constructor has not completed, so no caller could ever close this handle.
            bytes.close();
            throw failure;
        }
    }

    // Reuses a fresh, consistent partial download; anything else starts over.
    private void restore() throws IOException {
        // A missing metadata file reports 0, so a track without metadata always starts over.
        long savedAt = metadata.lastModified();
        if (savedAt > 0 && System.currentTimeMillis() - savedAt < MAX_AGE_MS) {
            try (DataInputStream input = new DataInputStream(new FileInputStream(metadata))) {
                size = input.readLong();
                etag = input.readUTF();
                stored = bytes.length();
                // A partial file is kept only with a nonempty ETag, because resuming depends on
                // If-Range; a complete file (stored == size) needs none. Any failure here,
                // including a truncated metadata file, falls through to invalidate.
                if (size <= 0 || size > MAX_BYTES || stored <= 0 || stored > size
                        || stored != size && etag.isEmpty()) {
                    throw new IOException("Invalid cache");
                }
                return;
            } catch (IOException ignored) {
            }
        }
        invalidate();
    }

    private void invalidate() throws IOException {
        metadata.delete();
        // Truncating the file and setting size back to -1 makes the next getSize or read reconnect
        // and download from byte 0.
        bytes.setLength(0);
        stored = 0;
        size = -1;
        etag = "";
    }

    // Opens the track, resuming from the cached length when an ETag allows it.
    private void connect() throws IOException {
        HttpURLConnection request = connections.open(new URL(ROOT + id + ".mp3"));
        // The request is published before the cancel check. A thread that sets cancelled and then
        // reads active will either stop this call or find the request.
        active.set(request);
        if (cancelled.get()) {
            throw new IOException("Track replaced");
        }
        // Redirects are refused and identity encoding is requested, so Content-Length counts
        // exactly the bytes that go into the file.
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(6500);
        request.setReadTimeout(6500);
        request.setRequestProperty("Accept-Encoding", "identity");
        if (stored > 0) {
            request.setRequestProperty("Range", "bytes=" + stored + "-");
            // Under If-Range the server answers 206 only while the ETag still matches; otherwise
            // it sends the full body as 200.
            request.setRequestProperty("If-Range", etag);
        }
        int code = request.getResponseCode();
        long length = request.getHeaderFieldLong("Content-Length", -1);
        String contentType = request.getContentType();
        String serverEtag = request.getHeaderField("ETag");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("audio/mpeg")) {
            throw new IOException("Compressed track unavailable");
        }
        if (stored > 0 && code == 206) {
            // For example, stored 1000 and size 5000 require "bytes 1000-4999/5000" and a
            // Content-Length of 4000.
            String range = "bytes " + stored + "-" + (size - 1) + "/" + size;
            if (length != size - stored || !range.equals(request.getHeaderField("Content-Range"))
                    || !etag.equals(serverEtag)) {
                invalidate();
                throw new IOException("Compressed track changed");
            }
            received = stored;
        } else if (code == 200 && length > 0 && length <= MAX_BYTES) {
            // A 200 while bytes are cached is accepted only for the same length and ETag. read
            // then skips the first stored bytes of the body instead of writing them again.
            if (stored > 0 && (length != size || !etag.equals(serverEtag))) {
                invalidate();
                throw new IOException("Compressed track changed");
            }
            size = length;
            // An unquoted ETag or one longer than 256 chars is kept as "", which later disables
            // resuming.
            etag = serverEtag != null && serverEtag.startsWith("\"") && serverEtag.length() <= 256
                    ? serverEtag : "";
            // The metadata is written before any body byte is read, so a later restore can pair it
            // with whatever prefix reached the file.
            try (DataOutputStream output = new DataOutputStream(new FileOutputStream(metadata))) {
                output.writeLong(size);
                output.writeUTF(etag);
            }
            received = 0;
        } else {
            throw new IOException("Invalid compressed track response");
        }
        stream = request.getInputStream();
    }

    @Override
    public synchronized long getSize() throws IOException {
        try {
            if (closed || cancelled.get()) {
                throw new IOException("Track replaced");
            }
            if (size < 0) {
                connect();
            }
            return size;
        } catch (IOException failure) {
            // The failure is kept so that ensureNoReadFailure can raise it later to a caller that
            // did not receive it directly.
            readFailure = failure;
            throw failure;
        }
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int requested)
            throws IOException {
        try {
            return read(position, buffer, offset, requested);
        } catch (IOException failure) {
            readFailure = failure;
            throw failure;
        }
    }

    /**
     * Rethrows the most recent failure recorded by getSize or readAt, and does nothing if there
     * was none.
     */
    synchronized void ensureNoReadFailure() throws IOException {
        if (readFailure != null) {
            throw readFailure;
        }
    }

    private int read(long position, byte[] buffer, int offset, int requested) throws IOException {
        if (requested == 0) {
            return 0;
        }
        // getSize may connect first; a position at or past the end returns -1 to mark the end of
        // data.
        if (position < 0 || position >= getSize()) {
            return -1;
        }
        // Example: size 5000, position 4900 and requested 16384 give count 100 and end 5000.
        int count = (int) Math.min((long) requested, size - position);
        long end = position + count;
        // A stream left open by an earlier read is reused, so consecutive reads keep downloading
        // over one connection.
        if (stored < end && stream == null) {
            connect();
        }
        // Downloads into the cache file until the requested range is available.
        while (stored < end) {
            if (cancelled.get()) {
                throw new IOException("Track replaced");
            }
            // Each step fetches at least 4096 bytes past received, capped at size; with end 1000
            // and received 0 the limit is 4096.
            long limit = Math.min(size, Math.max(end, received + 4096));
            int read;
            try {
                read = stream.read(chunk, 0, (int) Math.min(chunk.length, limit - received));
            } catch (SocketException | SocketTimeoutException failure) {
                // One reconnect is tried, and only when a resumable range exists; in every other
                // case the socket failure propagates.
                if (etag.isEmpty() || stored == 0 || cancelled.get()) {
                    throw failure;
                }
                HttpURLConnection old = active.getAndSet(null);
                if (old != null) {
                    old.disconnect();
                }
                stream = null;
                connect();
                // If the server sent a full body instead of the requested range, received is 0 and
                // the original failure is rethrown.
                if (received != stored) {
                    throw failure;
                }
                read = stream.read(chunk, 0, (int) Math.min(chunk.length, limit - received));
            }
            // A stream that ends before size bytes counts as a failure, not as end of data.
            if (read <= 0) {
                throw new IOException("Incomplete compressed track");
            }
            // Bytes the stream replays below stored are counted but not written again. For
            // example, stored 3000, received 0 and read 4096 write only the last 1096 bytes, at
            // offset 3000.
            int reused = (int) Math.min(read, Math.max(0, stored - received));
            if (read > reused) {
                bytes.seek(stored);
                bytes.write(chunk, reused, read - reused);
                stored += read - reused;
            }
            received += read;
        }
        // The whole range from position to end is now in the file, so readFully cannot reach the
        // end of the file.
        bytes.seek(position);
        bytes.readFully(buffer, offset, count);
        return count;
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            bytes.close();
        } finally {
            // Touching the file even if close throws makes prune's oldest-first order treat this
            // track as recently used.
            path.setLastModified(System.currentTimeMillis());
        }
    }

    // Deletes the oldest cached tracks not in use while the total is over the limit.
    private static void prune(File directory, File protectedFile) {
        File[] entries = directory.listFiles(file -> file.getName().endsWith(".mp3"));
        if (entries == null) {
            return;
        }
        // Oldest modification time comes first, so the tracks closed longest ago are deleted
        // first.
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File entry : entries) {
            total += entry.length();
        }
        for (File entry : entries) {
            // Deletion stops once the total fits MAX_BYTES, and the protected file is never
            // deleted.
            if (total <= MAX_BYTES || entry.equals(protectedFile)) {
                continue;
            }
            // Strips ".mp3" to get back the id for the lock and for the matching .meta file.
            String sourceId = entry.getName().substring(0, entry.getName().length() - 4);
            ReentrantLock sourceLock = lock(sourceId);
            // A held lock marks the track as in use, so it is skipped rather than waited for.
            if (!sourceLock.tryLock()) {
                continue;
            }
            try {
                long length = entry.length();
                // The total drops only when the delete succeeds, so a file that cannot be deleted
                // leaves later files eligible.
                if (entry.delete()) {
                    new File(directory, sourceId + ".meta").delete();
                    total -= length;
                }
            } finally {
                sourceLock.unlock();
            }
        }
    }
}
