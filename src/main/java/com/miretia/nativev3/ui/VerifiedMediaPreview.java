/*
 * Keeps a small main-thread cache of private bitmap copies for verified image and video previews,
 * keyed by kind, source id, revision and content hash, and tied to one session capture. Both put
 * and copy first call bind, which checks the source's owner and generation against the manager's
 * current capture, rebinds (dropping every cached bitmap) when the manager or owning capture has
 * changed, and restarts a 90-second timer that clears the cache. A listener on the manager also
 * clears everything on any session change. Bitmaps stored and returned are always fresh copies, so
 * each caller owns and recycles its own.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.session.SessionManager;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** Deep-copies verified preview bitmaps and expires them independently of caller-managed thumbnails. */
public final class VerifiedMediaPreview {
    private static final long TTL_MILLIS = 90_000L;
    private static final int MAX_IMAGES = 12;
    private static final long MAX_BYTES = 8L * 1024L * 1024L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Access-ordered map: both get and put move the entry to the tail, so iterating values yields
     * the least recently used bitmap first, which the eviction loop in put relies on.
     */
    private static final LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>(16, 0.75f, true);
    private static SessionManager sessions;
    private static SessionManager.Capture owner;
    /**
     * Listener and expiry are both clear() but are held in fields so that removeListener and
     * removeCallbacks receive the same instances that were registered.
     */
    private static final SessionManager.Listener changed =
            VerifiedMediaPreview::clear;
    private static final Runnable expiry = VerifiedMediaPreview::clear;

    private VerifiedMediaPreview() {}

    private static String key(ImageMessageSource source) {
        return source.id + ":" + source.revision + ":" + source.contentSha;
    }

    private static boolean bind(
            SessionManager source, String uid, long generation) {
        // No capture, or a uid or generation that differs from the source's, rejects the call and
        // leaves the cache and timer untouched.
        SessionManager.Capture current = source.capture();
        if (current == null || !uid.equals(current.stamp.uid) ||
                generation != current.stamp.generation) {
            return false;
        }
        // Rebinds when bound to another manager, when not bound at all, or when the held capture
        // is no longer current; clear() runs first so bitmaps and the old listener never carry
        // over to the new owner.
        if (sessions != source || owner == null ||
                !source.current(owner)) {
            clear();
            sessions = source;
            owner = current;
            source.addListener(changed);
        }
        // Every successful bind, including one made by a read through copy, pushes the expiry back
        // to 90 seconds from now.
        main.removeCallbacks(expiry);
        main.postDelayed(expiry, TTL_MILLIS);
        return true;
    }

    /**
     * Stores a private deep copy after binding to the exact source capture.
     * The caller remains responsible for recycling its decode buffer.
     */
    public static void put(
            SessionManager source, ImageMessageSource verified,
            Bitmap bitmap) {
        // The "image:" and "video:" prefixes keep image and video keys apart even when id,
        // revision and hash coincide.
        put(
                source, verified.owner, verified.generation,
                "image:" + key(verified), bitmap
        );
    }

    public static void put(
            SessionManager source, VideoMessageSource verified,
            Bitmap bitmap) {
        put(
                source, verified.owner, verified.generation,
                "video:" + verified.id + ':' + verified.revision + ':' +
                        verified.contentSha, bitmap
        );
    }

    private static void put(
            SessionManager source, String uid, long generation,
            String cacheKey, Bitmap bitmap) {
        // Unlike clear, this throws instead of reposting to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("UI thread required");
        }
        if (bitmap == null || bitmap.isRecycled() ||
                !bind(source, uid, generation)) return;
        // The false argument requests an immutable copy, independent of the caller's buffer; a
        // null result stores nothing.
        Bitmap copy =
                bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (copy == null) return;
        // Storing under an existing key recycles the copy it replaces.
        Bitmap replaced = images.put(cacheKey, copy);
        if (replaced != null) replaced.recycle();
        // The total is recomputed over all entries on each put, so it always reflects the current
        // map.
        long bytes = 0L;
        for (Bitmap item : images.values()) {
            bytes += item.getAllocationByteCount();
        }
        // Evicts from the least recently used end until at most 12 entries and 8 MiB remain; for
        // example, a 13th 1 MiB copy removes only the eldest. The new copy sits at the tail and
        // goes last, so a single copy over 8 MiB still ends up evicted, leaving the cache empty.
        Iterator<Bitmap> eldest = images.values().iterator();
        while ((images.size() > MAX_IMAGES ||
                bytes > MAX_BYTES) && eldest.hasNext()) {
            Bitmap remove = eldest.next();
            eldest.remove();
            bytes -= remove.getAllocationByteCount();
            remove.recycle();
        }
    }

    /**
     * Returns a caller-owned copy only while the current capture matches
     * the source's owner and generation.
     */
    public static Bitmap copy(
            SessionManager source, ImageMessageSource verified) {
        return copy(
                source, verified.owner, verified.generation,
                "image:" + key(verified)
        );
    }

    public static Bitmap copy(
            SessionManager source, VideoMessageSource verified) {
        return copy(
                source, verified.owner, verified.generation,
                "video:" + verified.id + ':' + verified.revision + ':' +
                        verified.contentSha
        );
    }

    private static Bitmap copy(
            SessionManager source, String uid, long generation,
            String cacheKey) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("UI thread required");
        }
        // A mismatched source returns null; a matching one also rebinds and extends the expiry.
        if (!bind(source, uid, generation)) return null;
        Bitmap image = images.get(cacheKey);
        if (image == null || image.isRecycled()) return null;
        // Returns a new immutable copy, never the cached bitmap, so the caller may recycle it
        // freely.
        return image.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Called from another thread, it only posts itself to the main thread and returns before
     * anything is cleared.
     */
    public static void clear() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(VerifiedMediaPreview::clear);
            return;
        }
        main.removeCallbacks(expiry);
        for (Bitmap image : images.values()) {
            if (!image.isRecycled()) image.recycle();
        }
        images.clear();
        // Detaches the listener from the manager it was registered on before forgetting that
        // manager.
        SessionManager previous = sessions;
        if (previous != null) previous.removeListener(changed);
        sessions = null;
        owner = null;
    }
}
