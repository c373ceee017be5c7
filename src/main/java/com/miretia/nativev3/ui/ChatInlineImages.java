/*
 * Keeps the inline image thumbnails of a chat on screen. Each offered view becomes an Entry, and a
 * visibility pass, coalesced to one per 16 ms and also driven by a 1.5 s tick, drops entries that
 * have gone and frees off-screen bitmaps once more than twelve are loaded. For each visible entry
 * it reads the cached thumbnail first, then re-verifies the message with the server when it has
 * never been checked or was last checked over 15 s ago. A proof that fails, or a denial or scope
 * change, erases the view and removes both cache keys. An exact proof with a matching revision
 * downloads the image when none is shown. Cache and network work runs on a two-thread pool, and
 * cache reads and downloads post back to the main handler, which checks currency again before
 * touching views.
 */
package com.miretia.nativev3.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

final class ChatInlineImages implements AutoCloseable {
    /**
     * Pruning threshold. For example, with 15 previews loaded and five of them off-screen and
     * idle, the prune loop erases three and stops at 12.
     */
    private static final int MAX_PREVIEWS = 12;
    private static final long REVALIDATE_MS = 15_000;

    /**
     * loading marks an outstanding read, verification or download, and cacheRead marks that the
     * cache read has been started. attached latches once the view is seen in a window, so a view
     * that has not been attached yet is not taken as gone. checked holds the elapsedRealtime of
     * the last answered verification, with 0 meaning never. retired and call are volatile because
     * pool threads read them.
     */
    private static final class Entry {
        final ImageMessageSource source;
        final ChatThumbnailView view;
        final BooleanSupplier current;
        MediaThumbnail preview;
        boolean loading;
        boolean cacheRead;
        boolean attached;
        volatile boolean retired;
        long checked;
        volatile Call call;

        Entry(ImageMessageSource source, ChatThumbnailView view, BooleanSupplier current) {
            this.source = source;
            this.view = view;
            this.current = current;
        }
    }

    private final MainActivity host;
    private final SessionManager.Capture owner;
    private final OriginalMessageStatesRepository states;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Runs cache reads, cache removals and downloads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The flag is cleared before the refresh so that a new pass can be queued during or after it.
     */
    private final Runnable updateVisibility = () -> {
        visibilityQueued = false;
        refreshVisible();
    };
    /**
     * Reschedules itself every 1500 ms until closed; the constructor posts the first run after 300
     * ms.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            visible();
            main.postDelayed(this, 1500);
        }
    };
    private volatile boolean closed;
    private boolean visibilityQueued;

    ChatInlineImages(MainActivity host) {
        this.host = host;
        // The session is captured once; later work requires sessions.current(owner), so a session
        // change stops loading and verification.
        owner = host.runtime().sessions.capture();
        states = new OriginalMessageStatesRepository(
            host.runtime().api, host.runtime().sessions);
        main.postDelayed(tick, 300);
    }

    private static String thumbKey(ImageMessageSource source) {
        return ChatMediaPrefetch.imageThumbKey(source);
    }

    static String originalKey(ImageMessageSource source) {
        return ChatMediaPrefetch.imageOriginalKey(source);
    }

    /**
     * The same view offered twice gets two entries. The visibility pass is requested through the
     * view's own queue.
     */
    void offer(ImageMessageSource source, ChatThumbnailView view, BooleanSupplier current) {
        if (closed || owner == null) return;
        Entry entry = new Entry(source, view, current);
        entries.add(entry);
        view.post(this::visible);
    }

    void visible() {
        // Coalesces calls: any number within the 16 ms window lead to one refresh.
        if (closed || visibilityQueued) return;
        visibilityQueued = true;
        main.postDelayed(updateVisibility, 16);
    }

    private void refreshVisible() {
        if (closed || !host.runtime().sessions.current(owner)) return;
        for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            if (entry.view.isAttachedToWindow()) entry.attached = true;
            // An entry goes when its supplier turns false, or when it was attached before and is
            // now detached or has no parent. retired is set before the erase and cancel so that
            // pending callbacks treat the entry as stale.
            if (!entry.current.getAsBoolean() || (entry.attached
                && (!entry.view.isAttachedToWindow() || entry.view.getParent() == null))) {
                entry.retired = true;
                erase(entry);
                iterator.remove();
                if (entry.call != null) entry.call.cancel();
            }
        }
        Rect visibleArea = new Rect();
        int loaded = 0;
        for (Entry entry : entries) if (entry.preview != null) loaded++;
        for (Entry entry : entries) {
            // Only previews that are loaded, idle and off-screen are freed. cacheRead is reset so
            // the next visible pass reloads the preview from the cache.
            if (loaded > MAX_PREVIEWS && entry.preview != null && !entry.loading
                && !entry.view.getGlobalVisibleRect(visibleArea)) {
                erase(entry);
                entry.cacheRead = false;
                loaded--;
            }
        }
        for (Entry entry : entries) {
            // Skips entries that are busy, stale, not on screen, or visible with an empty area.
            if (entry.loading || !current(entry) || !entry.view.getGlobalVisibleRect(visibleArea)
                || visibleArea.isEmpty()) continue;
            // The first visible pass reads the cache; later passes only revalidate once the
            // interval has passed.
            if (!entry.cacheRead) {
                readCache(entry);
            } else if (entry.checked == 0
                || SystemClock.elapsedRealtime() - entry.checked > REVALIDATE_MS) {
                verify(entry);
            }
        }
    }

    private boolean current(Entry entry) {
        return !closed
            && !entry.retired
            && host.runtime().sessions.current(owner)
            && entry.current.getAsBoolean()
            && entry.view.getParent() != null;
    }

    private void readCache(Entry entry) {
        // Both flags are set before submitting, so the next pass cannot queue a second read.
        entry.loading = true;
        entry.cacheRead = true;
        io.execute(() -> {
            byte[] encoded = host.runtime().mediaCache.get(owner, thumbKey(entry.source));
            MediaThumbnail decoded = null;
            try {
                // A cached thumbnail that fails to decode is ignored, and the encoded bytes are
                // wiped either way.
                if (encoded != null) decoded = MediaThumbnail.restore(encoded);
            } catch (Exception ignored) {
            } finally {
                if (encoded != null) Arrays.fill(encoded, (byte) 0);
            }
            MediaThumbnail decodedPreview = decoded;
            main.post(() -> {
                entry.loading = false;
                // A result that arrives after the entry went stale has its bitmap recycled instead
                // of shown.
                if (!current(entry)) {
                    recycle(decodedPreview);
                    return;
                }
                if (decodedPreview != null) {
                    entry.preview = decodedPreview;
                    entry.view.display(decodedPreview);
                }
                // Runs after loading is cleared, because verify() returns early while loading; a
                // cache hit is still verified.
                verify(entry);
            });
        });
    }

    private void verify(Entry entry) {
        if (!current(entry) || entry.loading) return;
        entry.loading = true;
        states.states(entry.source.conversation, entry.source.target,
            Collections.singletonList(entry.source.id), result -> {
                if (!current(entry)) {
                    entry.loading = false;
                    return;
                }
                // Stamped on any answer while the entry is current, so even a non-page answer
                // delays the next check by 15 s.
                entry.checked = SystemClock.elapsedRealtime();
                if (result.state != OriginalMessageStatesRepository.State.PAGE
                    || result.page == null) {
                    entry.loading = false;
                    // Of the non-page outcomes, only DENIED and SCOPE_CHANGED clear the preview
                    // and the cache; the others just release loading.
                    if (result.state == OriginalMessageStatesRepository.State.DENIED
                        || result.state == OriginalMessageStatesRepository.State.SCOPE_CHANGED) {
                        invalidate(entry);
                    }
                    return;
                }
                boolean exact = false;
                try {
                    // exact is true only for a page with one item, a record, and a proof of EXACT;
                    // any exception leaves it false, which invalidates the entry.
                    if (result.page.items.size() == 1) {
                        OwnMessageStates.Item item = result.page.items.get(0);
                        OwnMessageStates.Record record = item.record;
                        exact = record != null
                            && entry.source.proof(owner.stamp.uid, owner.stamp.generation,
                                item.visibility, entry.source.revision, item.id,
                                record.sender, record.receiver, record.type, record.status,
                                record.duration, record.size, record.createdAt,
                                record.contentSha)
                            == ImageMessageSource.Proof.EXACT;
                    }
                } catch (Exception ignored) {
                }
                boolean sameRevision = false;
                if (exact) {
                    try {
                        sameRevision = entry.source.revision.equals(result.page.revision);
                    } catch (Exception ignored) {
                    }
                }
                // On an exact proof with nothing shown and the same revision, loading stays true
                // until the download's post clears it.
                if (!exact) {
                    entry.loading = false;
                    invalidate(entry);
                } else if (entry.preview == null && sameRevision) download(entry);
                else entry.loading = false;
            });
    }

    private void invalidate(Entry entry) {
        // The view is cleared at once, and the removal of both cache keys runs on the pool.
        erase(entry);
        io.execute(() -> {
            host.runtime().mediaCache.remove(owner, thumbKey(entry.source));
            host.runtime().mediaCache.remove(owner, originalKey(entry.source));
        });
    }

    private void download(Entry entry) {
        io.execute(() -> {
            MediaThumbnail decoded = null;
            try {
                decoded = ChatMediaPrefetch.loadImage(host.runtime().mediaCache, owner,
                    entry.source, () -> !closed && !entry.retired
                        && host.runtime().sessions.current(owner),
                    source -> {
                        Call call = ChatMediaPrefetch.anonymousImageCall(source);
                        // The call is published so that close() or a refresh pass can cancel it.
                        // The re-check covers a close or retirement that happened before the
                        // assignment.
                        entry.call = call;
                        if (closed || entry.retired) call.cancel();
                        return call;
                    });
            } catch (Exception ignored) {
            } finally {
                // Cleared whether the load succeeded or failed, so a later cancel cannot reach a
                // finished call.
                entry.call = null;
            }
            MediaThumbnail decodedPreview = decoded;
            main.post(() -> {
                entry.loading = false;
                if (!current(entry)) {
                    recycle(decodedPreview);
                    return;
                }
                if (decodedPreview != null) {
                    // The old bitmap is recycled before being replaced, and the new one is also
                    // recorded in VerifiedMediaPreview.
                    recycle(entry.preview);
                    entry.preview = decodedPreview;
                    entry.view.display(decodedPreview);
                    VerifiedMediaPreview.put(host.runtime().sessions, entry.source,
                        decodedPreview.bitmap);
                }
            });
        });
    }

    /**
     * Null-safe and idempotent: a bitmap that is already recycled is left alone.
     */
    private static void recycle(MediaThumbnail value) {
        if (value != null && !value.bitmap.isRecycled()) value.bitmap.recycle();
    }

    private void erase(Entry entry) {
        entry.view.erase();
        recycle(entry.preview);
        entry.preview = null;
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Drops the tick and any queued passes. Callbacks posted later by pool tasks still run,
        // but find current() false.
        main.removeCallbacksAndMessages(null);
        for (Entry entry : entries) {
            entry.retired = true;
            if (entry.call != null) entry.call.cancel();
            erase(entry);
        }
        entries.clear();
        // Interrupts running pool tasks and discards queued ones.
        io.shutdownNow();
    }
}
