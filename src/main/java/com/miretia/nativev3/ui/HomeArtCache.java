/*
 * Loads a fixed set of packaged home and market images into ImageViews, decoding them on one
 * low-priority daemon thread and keeping results in a shared LRU cache sized in bytes. Requests
 * for the same key are merged through WAITING: the first caller schedules the decode, later
 * callers only queue a consumer, and the worker hands the bitmap to every queued consumer on the
 * main thread. Each call gives its view a new tag object, so only the latest request for a view
 * may change it, and the caller's current supplier can also refuse a late result.
 */
package com.miretia.nativev3.ui;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.miretia.nativev3.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class HomeArtCache {
    private HomeArtCache() {}

    /**
     * Delivers decode results on the main thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is counted in bytes via getAllocationByteCount: 6 × 1024 × 1024 = 6,291,456.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Maps a key to consumers waiting on its decode; the map is locked on itself, and a present
     * key means a decode is queued or running.
     */
    private static final Map<String, List<Consumer<Bitmap>>> WAITING = new HashMap<>();
    /**
     * Core size 0 and max 1 give at most one thread, which exits after 15 idle seconds; up to nine
     * further tasks can queue, and AbortPolicy throws when the queue is full, which load catches.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(9),
            runnable -> {
                Thread thread = new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }, "home-packaged-art");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private interface Source {
        InputStream open() throws IOException;
    }

    static void load(AssetManager assets, ImageView view, String name, BooleanSupplier current) {
        // Only these four names are accepted; any other name throws.
        if (!Arrays.asList("tv.webp", "movies.webp", "photo.webp", "create.webp")
                .contains(name)) throw new IllegalArgumentException("Packaged artwork required");
        String key = name;
        // The key is the bare name, the file is read from the home folder, and a failed decode
        // hides the view.
        load(key, () -> assets.open("home/" + name), view, current, true);
    }

    static void loadMarket(Resources resources, ImageView view, int drawable,
                           BooleanSupplier current) {
        // Only these five drawables are accepted; market keys are prefixed so they cannot collide
        // with asset names, and a failure leaves the view as it is.
        if (drawable != R.drawable.market_hub_hero && drawable != R.drawable.market_hub_generate
                && drawable != R.drawable.market_hub_consume
                && drawable != R.drawable.market_hub_sell
                && drawable != R.drawable.market_hub_organize) {
            throw new IllegalArgumentException("Packaged market artwork required");
        }
        load("market:" + drawable, () -> resources.openRawResource(drawable), view, current, false);
    }

    private static void load(String key, Source source, ImageView view,
                             BooleanSupplier current, boolean hideOnFailure) {
        // The tag is unique per call; a later load on the same view replaces it, so an earlier
        // consumer sees a mismatch and does nothing.
        Object epoch = new Object();
        view.setTag(epoch);
        Bitmap cached = CACHE.get(key);
        // A cache hit is applied at once on the calling thread; if the caller is no longer
        // current, the view is left alone.
        if (cached != null) {
            if (current.getAsBoolean()) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(cached);
            }
            return;
        }
        Consumer<Bitmap> consumer = bitmap -> {
            if (view.getTag() == epoch && current.getAsBoolean()) {
                if (bitmap != null) {
                    view.setVisibility(View.VISIBLE);
                    view.setImageBitmap(bitmap);
                } else if (hideOnFailure) {
                    view.setVisibility(View.GONE);
                }
            }
        };
        List<Consumer<Bitmap>> waiters;
        synchronized (WAITING) {
            waiters = WAITING.get(key);
            if (waiters != null) {
                // At most eight consumers wait per key; a ninth caller evicts the oldest, which is
                // then never called.
                if (waiters.size() == 8) waiters.remove(0);
                waiters.add(consumer);
                return;
            }
            waiters = new ArrayList<>();
            waiters.add(consumer);
            WAITING.put(key, waiters);
        }
        // The task is submitted outside the lock; the key is already registered, so concurrent
        // callers for it just queue.
        try {
            WORKER.execute(() -> {
                Trace.beginSection("MireTiaHome.decodePackagedArt");
                Bitmap bitmap = null;
                try {
                    // The first pass reads only the size; the stream is opened again for the real
                    // decode because the first pass has consumed it.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream input = source.open()) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                    // Undecodable images report non-positive sizes and are refused, as is any side
                    // over 8192 pixels.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
                        bitmap = null;
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The sample size doubles until both sides fit 1024 after integer
                        // division: for 3000×2000, 1 gives 3000, 2 gives 1500, and 4 gives
                        // 750×500, so the loop stops at 4.
                        while (bounds.outWidth / options.inSampleSize > 1024
                                || bounds.outHeight / options.inSampleSize > 1024) {
                            options.inSampleSize *= 2;
                        }
                        try (InputStream input = source.open()) {
                            bitmap = BitmapFactory.decodeStream(input, null, options);
                        }
                    }
                    // Only successful decodes are cached, so a failed key is decoded again on its
                    // next load.
                    if (bitmap != null) CACHE.put(key, bitmap);
                } catch (Exception ignored) {
                    // A failed decode leaves the bitmap null for the waiters.
                } finally {
                    Trace.endSection();
                }
                List<Consumer<Bitmap>> completed;
                synchronized (WAITING) {
                    // The key is removed under the lock, so later callers start a fresh decode or
                    // hit the cache instead of joining a finished list.
                    completed = WAITING.remove(key);
                }
                if (completed != null) {
                    Bitmap result = bitmap;
                    // Consumers run on the main thread in the order they were queued.
                    MAIN.post(() -> {
                        for (Consumer<Bitmap> waiter : completed) waiter.accept(result);
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // When the queue is full, the entry is dropped so a later load can try again; the
            // consumers already queued are never called.
            synchronized (WAITING) {
                WAITING.remove(key);
            }
        }
    }
}
