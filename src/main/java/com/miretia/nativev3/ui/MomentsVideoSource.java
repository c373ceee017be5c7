/*
 * Serves a remote video to the platform media player as random-access bytes, fetched with
 * authenticated HTTP Range requests. prepare() must succeed before reads: it learns the total
 * length from a one-byte probe, or from the optional disk cache bound by cached(). readAt() maps
 * each read onto 128 KiB blocks, held in a 16-entry least-recently-used map and filled by load()
 * from disk or the network. Every fetch goes through check(), which aborts once the source is
 * closed, its supplier reports false or the thread is interrupted, and close() cancels the active
 * call through the shared call field.
 */
package com.miretia.nativev3.ui;

import android.media.MediaDataSource;
import android.os.Looper;

import com.miretia.nativev3.im.RangeMediaProtocol;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.LocalMediaCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class MomentsVideoSource extends MediaDataSource {
    /**
     * Upper bound on an accepted video length: 32 MiB, or 33,554,432 bytes.
     */
    private static final long MAX = 32L * 1024 * 1024;
    /**
     * Block size of 131,072 bytes; block n covers bytes n*BLOCK through n*BLOCK+BLOCK-1.
     */
    private static final int BLOCK = 128 * 1024;

    private final OkHttpClient http;
    private final String url, token;
    private final BooleanSupplier current;
    /**
     * Access-ordered because the third argument is true, so iteration starts at the least recently
     * read block; readAt relies on that order for eviction.
     */
    private final LinkedHashMap<Long, byte[]> blocks = new LinkedHashMap<>(16, .75f, true);
    /**
     * Stays -1 until prepare() sets it, and cached() accepts a binding only while it is still -1.
     */
    private long length = -1;
    /**
     * The in-flight call, written by request() and cleared after each response, so that close()
     * can cancel it from another thread.
     */
    private volatile Call call;
    private volatile boolean closed;
    private LocalMediaCache disk;
    private SessionManager.Capture cacheOwner;
    private String cachePrefix;

    MomentsVideoSource(OkHttpClient shared, String u, String t, BooleanSupplier c) {
        url = u; token = t; current = c;
        // Derived client with no HTTP cache, cookies, authenticators, connection retries or
        // redirects; the call timeout caps each whole request at 12 seconds.
        http = shared.newBuilder()
                .cache(null)
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Binds an optional disk cache before prepare() runs; the id must be exactly 32 lowercase hex
     * characters and becomes part of every cache key.
     */
    MomentsVideoSource cached(LocalMediaCache cache, SessionManager.Capture owner,
                              String videoId) {
        if (length != -1 || cache == null || owner == null
                || !videoId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Invalid media cache binding");
        }
        disk = cache;
        cacheOwner = owner;
        cachePrefix = "moments-video-range-v1:" + videoId;
        return this;
    }

    /**
     * Runs before each network step and between body reads, so a closed, no-longer-current or
     * interrupted source fails fast with an IOException.
     */
    private void check() throws IOException {
        if (closed || !current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Retired media");
        }
        // Synchronous media transport must never run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Media IO on UI thread");
        }
    }

    private Call request(long from, long to) throws IOException {
        check();
        Request request = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + token)
                .header("Range", "bytes=" + from + "-" + to)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-store").build();
        // Published before the closed re-check, so a close() racing with this method either sees
        // the call and cancels it or is caught by the re-check.
        call = http.newCall(request);
        if (closed) { call.cancel(); throw new IOException("Closed"); }
        return call;
    }

    private void type(Response response) throws IOException {
        // Parameters after ';' are dropped, so "video/mp4; codecs=x" compares as video/mp4; a
        // missing header becomes the empty string and is rejected.
        String type = response.header("Content-Type", "").split(";", 2)[0];
        if (!Arrays.asList("video/mp4", "video/webm",
                "video/quicktime", "application/mp4").contains(type)
                || response.body() == null) {
            throw new IOException("Invalid video response");
        }
    }

    /**
     * Requests only byte 0 and reads the total from Content-Range; a 200 response means the server
     * ignored Range and is refused. One byte must actually arrive, and the length is then stored
     * on disk as an 8-byte big-endian long.
     */
    synchronized void prepare() throws IOException {
        check();
        if (length > 0) return;
        LocalMediaCache cache = disk;
        if (cache != null) {
            byte[] value = cache.get(cacheOwner, cachePrefix + ":length");
            if (value != null) {
                try {
                    // Only an 8-byte entry whose value lies in 1..MAX is trusted, and the array is
                    // wiped whether or not it is used.
                    if (value.length == 8) {
                        long cached = ByteBuffer.wrap(value).getLong();
                        if (cached > 0 && cached <= MAX) {
                            length = cached;
                            check();
                            return;
                        }
                    }
                } finally {
                    Arrays.fill(value, (byte) 0);
                }
            }
        }
        Call candidate = request(0, 0);
        try (Response response = candidate.execute()) {
            type(response);
            if (response.code() != 206) {
                throw new IOException("Video ranges unavailable");
            }
            long total = RangeMediaProtocol.total(
                    response.header("Content-Range"), 0, 0, 0, MAX);
            InputStream input = response.body().byteStream();
            if (input.read() < 0) throw new IOException("Empty video");
            length = total;
        } finally { call = null; }
        check();
        cache = disk;
        if (cache != null) {
            cache.put(cacheOwner, cachePrefix + ":length",
                    ByteBuffer.allocate(8).putLong(length).array());
        }
    }

    @Override
    public synchronized long getSize() throws IOException {
        // Unlike check(), this does not reject calls on the main thread.
        if (closed || !current.getAsBoolean()) throw new IOException("Closed");
        if (length < 1) throw new IOException("Not prepared");
        return length;
    }

    @Override
    public synchronized int readAt(long position, byte[] out, int offset, int size)
            throws IOException {
        check();
        // A non-positive result from the protocol helper is returned to the player unchanged.
        int wanted = RangeMediaProtocol.requested(position, offset, size, out.length, length);
        if (wanted <= 0) return wanted;
        int done = 0;
        while (done < wanted) {
            long absolute = position + done;
            // Example: position 300,000 falls in block 2 (300000 / 131072), at offset 37,856
            // inside it; one read may span several blocks through this loop.
            long index = absolute / BLOCK;
            byte[] block = blocks.get(index);
            if (block == null) {
                block = load(index);
                blocks.put(index, block);
                // Evicts the least recently used blocks beyond 16 (2 MiB in total) and zeroes each
                // removed array.
                while (blocks.size() > 16) {
                    Iterator<byte[]> first = blocks.values().iterator();
                    byte[] stale = first.next();
                    first.remove();
                    Arrays.fill(stale, (byte) 0);
                }
            }
            int offsetInBlock = (int) (absolute % BLOCK);
            int count = Math.min(wanted - done, block.length - offsetInBlock);
            // A count of zero means the offset lies past the data of a short final block; without
            // this throw, done would never advance.
            if (count < 1) throw new IOException("Incomplete range");
            System.arraycopy(block, offsetInBlock, out, offset + done, count);
            done += count;
        }
        return done;
    }

    /**
     * Returns one block, sized so the final block stops at length-1. With a length of 300,000,
     * block 2 spans bytes 262,144 to 299,999, which is 37,856 bytes. A disk entry of any other
     * size is wiped and fetched again.
     */
    private byte[] load(long index) throws IOException {
        long start = index * (long) BLOCK;
        long end = Math.min(length - 1, start + BLOCK - 1);
        LocalMediaCache cache = disk;
        if (cache != null) {
            byte[] stored = cache.get(cacheOwner, cachePrefix + ":block:" + index);
            if (stored != null) {
                if (stored.length == end - start + 1) return stored;
                Arrays.fill(stored, (byte) 0);
            }
        }
        Call candidate = request(start, end);
        byte[] data = null;
        boolean ok = false;
        try (Response response = candidate.execute()) {
            type(response);
            if (response.code() != 206) {
                throw new IOException("Invalid video range");
            }
            // The return value is unused; any exception this throws aborts the load before the
            // buffer is allocated.
            RangeMediaProtocol.total(response.header("Content-Range"), start, end, length, MAX);
            data = new byte[(int) (end - start + 1)];
            InputStream input = response.body().byteStream();
            int done = 0;
            while (done < data.length) {
                check();
                int count = input.read(data, done, data.length - done);
                if (count <= 0) throw new IOException("Short range");
                done += count;
            }
            // The body must end exactly at the range end, so even one extra byte fails the block.
            if (input.read() != -1) throw new IOException("Oversized range");
            check();
            ok = true;
            cache = disk;
            if (cache != null) {
                cache.put(cacheOwner, cachePrefix + ":block:" + index, data);
            }
            return data;
        } finally {
            call = null;
            // On any failure the partial buffer is zeroed, while a returned or cached buffer is
            // left intact.
            if (!ok && data != null) Arrays.fill(data, (byte) 0);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        Call active = call; if (active != null) active.cancel();
        new Thread(() -> {
            synchronized (this) {
                for (byte[] block : blocks.values()) Arrays.fill(block, (byte) 0);
                blocks.clear();
            }
        }, "moments-video-close").start();
    }
}
