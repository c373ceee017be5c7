/*
 * Loads and shows poster frames for video messages in a chat, one Entry per offered ImageView.
 * offer() registers a view and shows an in-memory copy if one exists. visible() drives loading: it
 * prunes stale entries, evicts offscreen bitmaps beyond 12, and starts a disk-cache read or a
 * frame extraction for entries on screen. Every bitmap is checked with verify(), which asks the
 * server for the message's current state and requires an exact proof before the bitmap is kept.
 * Disk and decode work runs in order on one background thread, and each result is posted back to
 * the main thread, where current() is checked again before anything is shown.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.RangeMediaSource;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class ChatVideoPreviews implements AutoCloseable {
    private final MainActivity host;
    private final SessionManager.Capture owner;
    private final OriginalMessageStatesRepository states;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs cache reads, frame extraction and cache removals one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Volatile because the cancel check given to the range source reads it from the worker thread.
     */
    private volatile boolean closed;

    ChatVideoPreviews(MainActivity host) {
        this.host = host;
        owner = host.runtime().sessions.capture();
        states = new OriginalMessageStatesRepository(host.runtime().api, host.runtime().sessions);
    }

    /**
     * A verified in-memory copy is shown at once and marks cacheRead, so visible() will not reread
     * the disk poster. The copy is still checked against the server once the view has been laid
     * out.
     */
    void offer(VideoMessageSource source, ImageView view, BooleanSupplier current) {
        Entry entry = new Entry();
        entry.source = source;
        entry.view = view;
        entry.current = current;
        entries.add(entry);
        Bitmap copy = VerifiedMediaPreview.copy(host.runtime().sessions, source);
        if (copy != null) {
            show(entry, copy);
            entry.cacheRead = true;
            // Posted so the check runs after the view is attached; current() returns false for a
            // view without a parent or window.
            view.post(() -> {
                if (current(entry)) verify(entry, () -> {});
            });
        }
        // Schedules a loading pass for this and every other entry once layout has happened.
        view.post(this::visible);
    }

    /**
     * Checked before and after every asynchronous step. The session capture must still be current,
     * the caller's supplier must return true and the view must still be attached.
     */
    private boolean current(Entry entry) {
        return !closed && owner != null && host.runtime().sessions.current(owner)
                && entry.current.getAsBoolean() && entry.view.getParent() != null
                && entry.view.isAttachedToWindow();
    }

    void visible() {
        if (closed) return;
        Rect rect = new Rect();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Latches attachment, so a newly offered view that has not reached the window yet is
            // not pruned. Once it has been seen attached, a later detach removes the entry.
            if (entry.view.isAttachedToWindow()) entry.attached = true;
            if (entry.attached && !current(entry)) {
                // Closing the range source stops an extraction that is still running for this
                // entry.
                if (entry.data != null) entry.data.close();
                erase(entry);
                iterator.remove();
            }
        }
        // Counts held bitmaps. Above 12, offscreen ones are dropped in list order until the count
        // is back to 12. For example, with 15 held and 5 offscreen, the first 3 offscreen entries
        // are erased. Their flags are reset so they load again from the disk cache.
        int active = 0;
        for (Entry item : entries) if (item.bitmap != null) ++active;
        for (Entry entry : entries) {
            if (active > 12 && entry.bitmap != null
                    && !entry.view.getGlobalVisibleRect(rect)) {
                erase(entry);
                entry.done = false;
                entry.cacheRead = false;
                --active;
            }
        }
        // Only entries with a non-empty visible rect start loading. The first pass tries the disk
        // poster; a later pass, with cacheRead already set, verifies and then extracts a new
        // frame.
        for (Entry entry : entries) {
            if (entry.done || entry.loading || !current(entry)
                    || !entry.view.getGlobalVisibleRect(rect) || rect.isEmpty()) {
                continue;
            }
            entry.loading = true;
            if (!entry.cacheRead) {
                entry.cacheRead = true;
                readCachedPoster(entry);
            } else verify(entry, () -> extract(entry));
        }
    }

    private static String posterKey(Entry entry) {
        return ChatMediaPrefetch.videoPosterKey(entry.source);
    }

    /**
     * Reads and restores the poster on the worker and zeroes the raw bytes afterwards. A cached
     * poster is shown before verify, and verify erases it if the check fails. A cache miss goes to
     * extraction after verification.
     */
    private void readCachedPoster(Entry entry) {
        io.execute(() -> {
            byte[] bytes = host.runtime().mediaCache.get(owner, posterKey(entry));
            MediaThumbnail thumbnail = null;
            try { if (bytes != null) thumbnail = MediaThumbnail.restore(bytes); }
            catch (Exception ignored) {} finally { if (bytes != null) Arrays.fill(bytes, (byte) 0); }
            MediaThumbnail cached = thumbnail;
            main.post(() -> {
                if (!current(entry)) {
                    // No entry owns this bitmap, so it is recycled here.
                    if (cached != null) cached.bitmap.recycle();
                    return;
                }
                Runnable next;
                if (cached != null) {
                    show(entry, cached.bitmap);
                    next = () -> {};
                } else {
                    next = () -> extract(entry);
                }
                verify(entry, next);
            });
        });
    }

    /**
     * Asks for the state of this single message. The preview is accepted only when the state is
     * PAGE, there is exactly one item with a record, and the proof is EXACT. An empty item list
     * throws on get(0) and is treated as a failure.
     */
    private void verify(Entry entry, Runnable ready) {
        states.states(entry.source.conversation, entry.source.target,
                Collections.singletonList(entry.source.id), result -> {
                    if (!current(entry)) return;
                    boolean ok;
                    try {
                        OwnMessageStates.Item item = result.page.items.get(0);
                        OwnMessageStates.Record record = item.record;
                        ok = result.state == OriginalMessageStatesRepository.State.PAGE
                                && result.page.items.size() == 1 && record != null
                                && entry.source.proof(owner.stamp.uid, owner.stamp.generation,
                                item.visibility, result.page.revision, item.id, record.sender,
                                record.receiver, record.type, record.status, record.duration,
                                record.size, record.createdAt, record.contentSha)
                                == VideoMessageSource.Proof.EXACT;
                    } catch (Exception error) {
                        ok = false;
                    }
                    if (ok) {
                        ready.run();
                        return;
                    }
                    // done is set only when a bitmap is held, so an entry with nothing shown can
                    // be retried on a later visible() pass. For PAGE, DENIED and SCOPE_CHANGED,
                    // the shown bitmap and the disk poster are discarded, and done stays true, so
                    // nothing reloads. Other states keep both.
                    entry.loading = false;
                    entry.done = entry.bitmap != null;
                    if (result.state == OriginalMessageStatesRepository.State.PAGE
                            || result.state == OriginalMessageStatesRepository.State.DENIED
                            || result.state == OriginalMessageStatesRepository.State.SCOPE_CHANGED) {
                        erase(entry);
                        io.execute(() -> host.runtime().mediaCache.remove(owner, posterKey(entry)));
                    }
                });
    }

    /**
     * The range source stops when the instance closes or the session changes, and it is backed by
     * the media cache keyed by contentSha. It is stored in entry.data so visible() or close() can
     * close it mid-extraction.
     */
    private void extract(Entry entry) {
        RangeMediaSource data = RangeMediaSource.video(entry.source,
                () -> !closed && host.runtime().sessions.current(owner)).cached(
                host.runtime().mediaCache, owner, entry.source.contentSha);
        entry.data = data;
        io.execute(() -> {
            Bitmap bitmap = null;
            {
                MediaMetadataRetriever retriever = null;
                try {
                    retriever = new MediaMetadataRetriever();
                    data.prepare();
                    retriever.setDataSource(data);
                    // On API 27+ the frame is scaled while decoding. Before that, a full frame is
                    // decoded only when width × height is at most 2,073,600; for example,
                    // 1920×1080 is exactly at the limit. Missing metadata makes parseInt throw,
                    // which is caught below.
                    if (Build.VERSION.SDK_INT >= 27) {
                        bitmap = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 360, 480);
                    } else {
                        int width = Integer.parseInt(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int height = Integer.parseInt(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        if (width > 0 && height > 0 && (long) width * height <= 2_073_600L) {
                            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        }
                    }
                } catch (Exception | LinkageError | OutOfMemoryError failure) {
                    bitmap = null;
                } finally {
                    try { if (retriever != null) retriever.release(); }
                    catch (Exception | LinkageError ignored) {}
                    data.close();
                    entry.data = null;
                }
            }
            byte[] encoded = null;
            if (bitmap != null) {
                try {
                    int width = bitmap.getWidth(), height = bitmap.getHeight();
                    // Fits the frame inside 360×480 without enlarging it. For example, 1080×1920
                    // gives min(1, 0.333, 0.25) = 0.25, so the result is 270×480.
                    float scale = Math.min(1f, Math.min(360f / width, 480f / height));
                    if (scale < 1f) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale)), true);
                        // createScaledBitmap can return the same object, so the original is
                        // recycled only when a new bitmap was made.
                        if (scaled != bitmap) {
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                    }
                    // Re-encodes the frame as PNG and restores it through MediaThumbnail, so the
                    // bitmap shown matches the one stored in the cache. If this fails, the scaled
                    // frame is still used.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    MediaThumbnail thumbnail = MediaThumbnail.decode(stream.toByteArray(), "image/png");
                    encoded = thumbnail.encode();
                    host.runtime().mediaCache.put(owner, posterKey(entry), encoded);
                    bitmap.recycle();
                    bitmap = thumbnail.bitmap;
                } catch (Exception | OutOfMemoryError ignored) {
                } finally {
                    if (encoded != null) Arrays.fill(encoded, (byte) 0);
                }
            }
            Bitmap result = bitmap;
            main.post(() -> {
                if (!current(entry)) {
                    if (result != null) result.recycle();
                    return;
                }
                // A failed extraction is marked done, so visible() does not retry it.
                if (result == null) {
                    entry.done = true;
                    entry.loading = false;
                    return;
                }
                // Kept in pending so erase() can recycle it if the entry is dropped while verify
                // is in flight.
                entry.pending = result;
                verify(entry, () -> {
                    entry.pending = null;
                    if (!current(entry)) {
                        result.recycle();
                        return;
                    }
                    // Stored in memory so a later offer() for the same source can show it straight
                    // away.
                    VerifiedMediaPreview.put(host.runtime().sessions, entry.source, result);
                    show(entry, result);
                });
            });
        });
    }

    /**
     * Replaces the shown bitmap, recycling the old one unless it is the same object. It then sizes
     * the parent from MediaThumbnailLayout, converting dp values with the screen density, and
     * marks the entry done.
     */
    private void show(Entry entry, Bitmap bitmap) {
        Bitmap previous = entry.bitmap;
        entry.bitmap = bitmap;
        entry.view.setImageBitmap(bitmap);
        if (previous != null && previous != bitmap && !previous.isRecycled()) previous.recycle();
        entry.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (entry.view.getParent() instanceof View) {
            View parent = (View) entry.view.getParent();
            ViewGroup.LayoutParams layout = parent.getLayoutParams();
            if (layout != null) {
                MediaThumbnailLayout size = MediaThumbnailLayout.of(bitmap.getWidth(), bitmap.getHeight());
                float density = host.getResources().getDisplayMetrics().density;
                layout.width = Math.round(size.width * density);
                layout.height = Math.round(size.height * density);
                parent.setLayoutParams(layout);
            }
        }
        entry.loading = false;
        entry.done = true;
    }

    private void erase(Entry entry) {
        if (entry.pending != null && !entry.pending.isRecycled()) entry.pending.recycle();
        entry.pending = null;
        // The view is cleared before recycling, so it is never left drawing a recycled bitmap.
        entry.view.setImageDrawable(null);
        if (entry.bitmap != null && !entry.bitmap.isRecycled()) entry.bitmap.recycle();
        entry.bitmap = null;
    }

    @Override
    public void close() {
        // Safe to call twice. shutdownNow interrupts worker tasks. Callbacks posted through
        // view.post or states() are not removed, and they stop at the closed check in current().
        if (closed) return;
        closed = true;
        for (Entry entry : entries) {
            if (entry.data != null) entry.data.close();
            erase(entry);
        }
        entries.clear();
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * data is volatile because it is set on the main thread and cleared on the worker. The other
     * fields are read and written only in main-thread code.
     */
    private static final class Entry {
        VideoMessageSource source;
        ImageView view;
        BooleanSupplier current;
        volatile RangeMediaSource data;
        Bitmap bitmap, pending;
        boolean attached, cacheRead, loading, done;
    }
}
