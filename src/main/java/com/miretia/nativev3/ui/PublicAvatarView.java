/*
 * Shows a portrait over a grey person icon, taking it from a process-wide memory LruCache, then
 * the disk cache, then the network. Each load bumps loadGeneration, and in-flight results go
 * through PENDING, which groups waiting views by resolved URL so one fetch serves them all.
 * publish posts a bitmap to a view only if that view's generation is unchanged and its current
 * supplier still returns true, so a view that was detached or given another URL ignores late
 * results. Memory entries under five minutes old skip the fetch, and entries under thirty minutes
 * are shown while being refreshed.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.avatar.PublicAvatarUrl;

/**
 * Image-only view for public portraits and the packaged app icon.
 */
final class PublicAvatarView extends FrameLayout {
    /**
     * Above this age a memory entry is not shown, though a fetch still runs to replace it.
     */
    private static final long REVALIDATE_EVERY = 30L * 60L * 1000L;
    /**
     * Below this age an entry is trusted and no disk or network lookup starts.
     */
    private static final long FRESH_EVERY = 5L * 60L * 1000L;
    private static final LruCache<String, Cached> CACHE =
            new LruCache<String, Cached>(6 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Cached value) {
                    // Sized by allocation bytes, so the 6 MiB budget tracks real pixel memory and
                    // large bitmaps evict more entries.
                    return value.bitmap.getAllocationByteCount();
                }
            };
    /**
     * Guarded by synchronizing on the map itself; a URL is a key only while a lookup for it is in
     * flight.
     */
    private static final java.util.Map<String, java.util.List<Waiting>> PENDING =
            new java.util.HashMap<>();
    private static final okhttp3.Dispatcher DISPATCHER =
            new okhttp3.Dispatcher();
    static {
        // All image clients built by imageClient share this dispatcher, so at most four image
        // requests run at once across the app.
        DISPATCHER.setMaxRequests(4);
        DISPATCHER.setMaxRequestsPerHost(4);
    }
    /**
     * Memoized derived client and the base it came from, guarded by imageClient's class lock.
     */
    private static okhttp3.OkHttpClient lastBase;
    private static okhttp3.OkHttpClient lastImageClient;
    private final ImageView picture;
    private final TextView fallback;
    private String loadedUrl = "";
    private long loadGeneration;

    private static final class Cached {
        final Bitmap bitmap;
        /**
         * Taken from elapsedRealtime, which is monotonic, unlike the disk timestamp, which is
         * wall-clock time.
         */
        final long at = android.os.SystemClock.elapsedRealtime();
        Cached(Bitmap bitmap) { this.bitmap = bitmap; }
    }

    PublicAvatarView(Context context, Ui builder) {
        this(context, builder, 24);
    }

    PublicAvatarView(Context context, Ui builder, int radius) {
        super(context);
        setBackground(builder.bg(Color.rgb(36, 36, 36), radius, false));
        setClipToOutline(true);
        fallback = builder.icon("person", 26, Color.rgb(144, 144, 144));
        // The fallback is added first, so the picture draws over it; the fallback shows only where
        // the picture is empty or the fallback is made visible.
        addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Decorative image; hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Shows the packaged app icon for source kind "2", otherwise the person's avatar. */
    void loadIdentity(okhttp3.OkHttpClient base, String sourceKind, String absoluteUrl,
                      java.util.function.BooleanSupplier current) {
        if ("2".equals(sourceKind)) {
            loadAppIcon();
        } else {
            loadPersonDefault(base, absoluteUrl, current);
        }
    }

    void loadAppIcon() {
        // Bumping the generation stops any pending network result from replacing the icon, and
        // clearing loadedUrl makes the next load treat its URL as new.
        loadGeneration += 1L;
        loadedUrl = "";
        picture.setBackgroundColor(0xFF101112);
        picture.setImageResource(R.mipmap.ic_launcher_public);
        picture.setTag("public-avatar-packaged-app-icon");
        fallback.setVisibility(GONE);
    }

    /** Shows the fallback icon for a local default, otherwise loads the avatar URL. */
    void loadPersonDefault(okhttp3.OkHttpClient base, String sourceUrl,
                           java.util.function.BooleanSupplier current) {
        picture.setBackgroundColor(Color.TRANSPARENT);
        // For a local default this path shows the grey person icon; load's own local-default
        // branch, which shows a packaged drawable, is reached only when load is called directly.
        if (PublicAvatarUrl.localDefault(sourceUrl)) {
            loadGeneration += 1L;
            loadedUrl = "";
            picture.setImageDrawable(null);
            picture.setTag(null);
            fallback.setVisibility(VISIBLE);
            return;
        }
        load(base, sourceUrl, current);
    }

    void load(okhttp3.OkHttpClient base, String sourceUrl,
              java.util.function.BooleanSupplier current) {
        picture.setBackgroundColor(Color.TRANSPARENT);
        // The generation moves before the current check, so even a call that returns at once
        // cancels deliveries for earlier calls.
        final long generation = ++loadGeneration;
        if (!current.getAsBoolean()) return;
        if (PublicAvatarUrl.localDefault(sourceUrl)) {
            picture.setImageResource(R.drawable.ic_red_h);
            picture.setTag("public-avatar-packaged-default");
            fallback.setVisibility(GONE);
            return;
        }
        final String resolved = PublicAvatarUrl.resolve(sourceUrl);
        if (resolved == null) {
            loadedUrl = "";
            picture.setImageDrawable(null);
            picture.setTag(null);
            fallback.setVisibility(VISIBLE);
            return;
        }
        final Cached cached = CACHE.get(resolved);
        // A missing entry gets Long.MAX_VALUE, which fails both age tests below.
        final long age = cached == null ? Long.MAX_VALUE
                : android.os.SystemClock.elapsedRealtime() - cached.at;
        // At an age of ten minutes the cached bitmap is shown and a refresh still starts; at forty
        // minutes it is not shown, and the view clears to the fallback only if this URL differs
        // from the one it last loaded.
        if (cached != null && age < REVALIDATE_EVERY) display(cached.bitmap);
        else if (!resolved.equals(loadedUrl)) {
            picture.setImageDrawable(null);
            picture.setTag(null);
            fallback.setVisibility(VISIBLE);
        }
        loadedUrl = resolved;
        if (cached != null && age < FRESH_EVERY) return;
        synchronized (PENDING) {
            java.util.List<Waiting> waiters = PENDING.get(resolved);
            if (waiters != null) {
                // Dropping this view's older entry and any collected views keeps each view at most
                // once per URL, holding only its newest generation; no new fetch starts because
                // one is already running.
                waiters.removeIf(item -> item.view.get() == null || item.view.get() == this);
                waiters.add(new Waiting(this, generation, current));
                return;
            }
            // With 128 URLs already in flight, the request is dropped with no entry, and the view
            // keeps whatever it shows now.
            if (PENDING.size() >= 128) return;
            waiters = new java.util.ArrayList<>();
            waiters.add(new Waiting(this, generation, current));
            PENDING.put(resolved, waiters);
        }
        // The application context keeps the background task from holding the view's activity.
        final Context app = getContext().getApplicationContext();
        PublicAvatarDiskCache.IO.execute(() -> {
            // Disk lookup, network fetch and decoding run off the UI thread.
            PublicAvatarDiskCache.Saved saved = PublicAvatarDiskCache.read(app, resolved);
            if (saved != null) {
                CACHE.put(resolved, new Cached(saved.bitmap));
                // remove=false delivers the disk copy but keeps the entry, so the network result
                // can still reach the same waiters; a disk copy under five minutes old ends the
                // lookup.
                publish(resolved, saved.bitmap, false);
                if (System.currentTimeMillis() - saved.at < FRESH_EVERY) {
                    finish(resolved, saved.bitmap);
                    return;
                }
            }
            try {
                // The call runs on the dispatcher's threads; the failure path, the finally block
                // of onResponse and the catch below each call finish, so the PENDING entry is
                // cleared on every path shown here.
                imageClient(base).newCall(new okhttp3.Request.Builder().url(resolved).get()
                        .build()).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, java.io.IOException error) {
                        finish(resolved, null);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        Bitmap decoded = null;
                        byte[] bytes = null;
                        try (okhttp3.Response item = response) {
                            // An unknown length, reported as -1, passes here; the read loop below
                            // enforces the 2 MiB limit as bytes arrive.
                            if (!item.isSuccessful() || item.body() == null
                                    || item.body().contentLength() > 2L * 1024 * 1024) return;
                            java.io.ByteArrayOutputStream buffer =
                                    new java.io.ByteArrayOutputStream();
                            byte[] chunk = new byte[8192];
                            try (java.io.InputStream stream = item.body().byteStream()) {
                                int read;
                                while ((read = stream.read(chunk)) != -1) {
                                    // Returning inside the try still runs the finally, which calls
                                    // finish with a null bitmap.
                                    if (buffer.size() + read > 2 * 1024 * 1024) return;
                                    buffer.write(chunk, 0, read);
                                }
                            }
                            bytes = buffer.toByteArray();
                            android.graphics.BitmapFactory.Options bounds =
                                    new android.graphics.BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            android.graphics.BitmapFactory.decodeByteArray(
                                    bytes, 0, bytes.length, bounds);
                            // Reject oversized or corrupt images before decoding the
                            // full bitmap.
                            if (bounds.outWidth < 1 || bounds.outHeight < 1
                                    || bounds.outWidth > 8192
                                    || bounds.outHeight > 8192) return;
                            bounds.inJustDecodeBounds = false;
                            bounds.inSampleSize = 1;
                            // inSampleSize doubles until the larger edge fits 192: a 1000x800
                            // image tries 1000, 500, 250, then 125 at a sample of 8, giving about
                            // 125x100, inside the disk cache's 192-pixel limit.
                            while (Math.max(bounds.outWidth / bounds.inSampleSize,
                                    bounds.outHeight / bounds.inSampleSize) > 192) {
                                bounds.inSampleSize *= 2;
                            }
                            decoded = android.graphics.BitmapFactory.decodeByteArray(
                                    bytes, 0, bytes.length, bounds);
                            if (decoded != null) {
                                CACHE.put(resolved, new Cached(decoded));
                                Bitmap toStore = decoded;
                                // The disk write is queued on the IO pool so it does not hold up
                                // the response callback.
                                PublicAvatarDiskCache.IO.execute(() ->
                                        PublicAvatarDiskCache.save(app, resolved, toStore));
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
                            // A null bitmap removes the entry but delivers nothing, so waiting
                            // views keep the fallback or their previous image.
                            finish(resolved, decoded);
                        }
                    }
                });
            } catch (RuntimeException ignored) {
                finish(resolved, null);
            }
        });
    }

    private static final class Waiting {
        /**
         * A weak reference keeps a pending fetch from holding a discarded view in memory.
         */
        final java.lang.ref.WeakReference<PublicAvatarView> view;
        final long generation;
        final java.util.function.BooleanSupplier current;

        Waiting(PublicAvatarView view, long generation,
                java.util.function.BooleanSupplier current) {
            this.view = new java.lang.ref.WeakReference<>(view);
            this.generation = generation;
            this.current = current;
        }
    }
    private static synchronized okhttp3.OkHttpClient imageClient(
            okhttp3.OkHttpClient base) {
        if (base != lastBase) {
            lastImageClient = base.newBuilder()
                    .dispatcher(DISPATCHER)
                    .followRedirects(false).followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .cookieJar(okhttp3.CookieJar.NO_COOKIES)
                    .authenticator(okhttp3.Authenticator.NONE)
                    .proxyAuthenticator(okhttp3.Authenticator.NONE)
                    .cache(null).callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
            lastBase = base;
        }
        return lastImageClient;
    }

    private static void finish(String resolved, Bitmap bitmap) {
        publish(resolved, bitmap, true);
    }

    private static void publish(String resolved, Bitmap bitmap, boolean remove) {
        java.util.List<Waiting> waiters;
        synchronized (PENDING) {
            java.util.List<Waiting> stored = remove ? PENDING.remove(resolved)
                    : PENDING.get(resolved);
            // The list is copied under the lock so the views can be posted to without holding it.
            waiters = stored == null ? null : new java.util.ArrayList<>(stored);
        }
        if (waiters == null || bitmap == null) return;
        for (Waiting waiting : waiters) {
            final PublicAvatarView view = waiting.view.get();
            if (view == null) continue;
            view.post(() -> {
                // The weak reference, generation and supplier are read again on the UI thread,
                // because the view may have been reused or collected between posting and running.
                PublicAvatarView live = waiting.view.get();
                if (live == null || live.loadGeneration != waiting.generation
                        || !waiting.current.getAsBoolean()) return;
                live.display(bitmap);
            });
        }
    }

    private void display(Bitmap bitmap) {
        picture.setImageBitmap(bitmap);
        picture.setTag("public-avatar-network-loaded");
        fallback.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A result that arrives after detaching finds a different generation and is dropped; a
        // reattached view needs a new load call.
        loadGeneration += 1L;
        super.onDetachedFromWindow();
    }
}
