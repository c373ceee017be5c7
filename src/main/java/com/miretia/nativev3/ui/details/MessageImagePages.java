/*
 * Shows one chat message image full screen. It returns the viewer fragment only for the
 * "message-image-viewer" domain. The screen takes its image source from a ticket and first shows a
 * verified preview. It then decodes a cached original on a background thread, or downloads it
 * after the message's state is proven, and proves the state again before showing a downloaded
 * original. Every callback posted to the main handler captures viewGeneration and is dropped
 * through current() once stop or onStop has bumped the generation. While the view is active, the
 * state is re-proven every 15 seconds, and failures back off until the user is asked to tap to
 * retry.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.ImageMessageBytes;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ChatMessageForward;
import com.miretia.nativev3.ui.MediaThumbnail;
import com.miretia.nativev3.ui.MessageImageNavigation;
import com.miretia.nativev3.ui.MessageImageSave;
import com.miretia.nativev3.ui.MessageZoomImageView;
import com.miretia.nativev3.ui.VerifiedMediaPreview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class MessageImagePages {
    private MessageImagePages() {}
    /**
     * Returns null for any other domain; the arguments are copied into a new Bundle, and a null
     * argument bundle becomes an empty one.
     */
    public static Fragment create(String domain, Bundle arguments) {
        if (!"message-image-viewer".equals(domain)) return null;
        Image fragment = new Image();
        fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return fragment;
    }

/**
 * Registers itself as a session listener in load so that any session change ends the view through
 * changed().
 */
public static final class Image extends DetailScreen implements SessionManager.Listener {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the cached decode and the downloads in submission order; onDestroy
     * shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionManager sessions;
    /**
     * The session capture taken in load; it keys media cache reads and writes, and current()
     * compares it with the live session.
     */
    private SessionManager.Capture owner;
    private ImageMessageSource source;
    private OkHttpClient fixtureTransport;
    private OriginalMessageStatesRepository states;
    private ChatMessageForward forward;
    private ImageView image;
    /**
     * The bitmap currently set on the view; it is recycled whenever it is replaced, and on stop or
     * onStop.
     */
    private Bitmap shown;
    // A freshly decoded original waits here until its message state has been
    // proven; it is only shown once that proof succeeds.
    private Bitmap pendingDecoded;
    private Call download;
    /**
     * Bumped by stop and onStop; async work captures the value it started with and gives up
     * through current() when it no longer matches.
     */
    private int viewGeneration;
    private boolean active;
    /**
     * Set only when onStop pauses an active view, so onStart resumes nothing otherwise.
     */
    private boolean paused;
    /**
     * Decides what poll and tap-to-retry do: while false, verification also downloads the
     * original.
     */
    private boolean originalShown;
    /**
     * Milliseconds before the next automatic retry; it doubles on each retry, is capped at 30000,
     * and is reset to 2000 after a success.
     */
    private int retryDelay = 2000;

    @Override protected String title() { return "聊天图片"; }
    /**
     * Flags are reset first, because load may run again on the same instance; the source must
     * match the captured uid and generation, or the screen shows a message and stops before
     * anything is registered.
     */
    @Override protected void load() {
        clear();
        originalShown = false;
        paused = false;
        retryDelay = 2000;
        sessions = host().runtime().sessions;
        owner = sessions.capture();
        // An empty ticket is used when the scope holds none.
        source = MessageImageNavigation.take(scope().getString("image_ticket", ""), sessions);
        if (owner == null || source == null
                || !source.current(owner.stamp.uid, owner.stamp.generation)) {
            state.setText("请返回当前会话，重新打开这张图片。");
            return;
        }
        sessions.addListener(this);
        states = new OriginalMessageStatesRepository(host().runtime().api, sessions);
        active = true;
        // The button captures the generation so the forward flow's currency check fails once this
        // view is stopped or paused; any earlier forward is closed first.
        ui.add(content, ui.button("转发", false, () -> {
            int generation = viewGeneration;
            if (!current(generation)) {
                return;
            }
            closeForward();
            forward = ChatMessageForward.showImage(host(), owner, source,
                    () -> current(generation));
        }), 44);
        image = new MessageZoomImageView(getActivity());
        ((MessageZoomImageView) image).preferLongWidth();
        image.setOnClickListener(view -> getFragmentManager().popBackStack());
        // Always consumes the long press; the dialog's click handler checks active again, because
        // the view may have stopped while the dialog was open.
        image.setOnLongClickListener(view -> {
            if (!active || source == null) return true;
            new AlertDialog.Builder(getActivity()).setItems(new String[]{"保存到相册"}, (dialog, which) -> {
                if (active && source != null) MessageImageSave.start(host(), source);
            }).show();
            return true;
        });
        // Screen height divided by density, minus 180, with a floor of 240: for example 2400 px at
        // density 3 gives 800 − 180 = 620, and 1000 px at density 2.5 gives 220, which rises to
        // 240.
        int viewport = Math.max(240, (int) (getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density) - 180);
        ui.add(content, image, viewport);
        Bitmap preview = VerifiedMediaPreview.copy(sessions, source);
        if (preview != null) {
            shown = preview;
            image.setImageBitmap(preview);
            state.setText("");
        }
        // Local copies keep the background task from reading fields that stop() sets to null.
        int loadGeneration = viewGeneration;
        ImageMessageSource loadSource = source;
        NativeRuntime runtime = host().runtime();
        SessionManager.Capture capture = owner;
        io.execute(() -> {
            // Uses the same cache key as download, so an original cached by an earlier download is
            // decoded here without a network call.
            byte[] cached = runtime.mediaCache.get(capture,
                    "chat-image-v1:" + loadSource.cacheIdentity());
            Bitmap original = null;
            try {
                if (cached != null) {
                    // Decode the cached original and derive the thumbnail
                    // from the same bytes.
                    original = decodeOriginal(cached, loadSource);
                    // Any failure (bounds, MIME or decode) is swallowed and leaves original null,
                    // which makes the verify below download instead.
                    cacheThumbnail(runtime, capture, loadSource, cached);
                }
            } catch (Exception ignored) {
            } finally {
                // Zero the cached bytes once decoding is done.
                if (cached != null) Arrays.fill(cached, (byte) 0);
            }
            Bitmap decodedOriginal = original;
            main.post(() -> {
                // A stale result is recycled instead of shown.
                if (!current(loadGeneration)) {
                    recycle(decodedOriginal);
                    return;
                }
                if (decodedOriginal != null) {
                    originalShown = true;
                    Bitmap previousShown = shown;
                    shown = decodedOriginal;
                    ((MessageZoomImageView) image).setBitmapKeepingViewport(decodedOriginal);
                    // The view now holds the original; release the previous bitmap.
                    recycle(previousShown);
                    state.setText("");
                }
                // With a decoded original, only the state is proven and polling is scheduled;
                // without one, a proven state leads to a download.
                verify(decodedOriginal == null);
            });
        });
    }

    /**
     * True only while this view is active, the generation still matches, the fragment is added,
     * and the captured session is still the live one.
     */
    private boolean current(int generation) {
        return active && generation == viewGeneration && isAdded()
                && sessions != null && sessions.current(owner)
                && source != null;
    }

    /**
     * Clears any tap-to-retry handler; the loading text shows only when no bitmap is on screen.
     */
    private void verify(boolean download) {
        if (!active || source == null || owner == null) return;
        state.setOnClickListener(null);
        int generation = viewGeneration;
        state.setText(shown == null ? "加载图片…" : "");
        try {
            states.states(source.conversation, source.target,
                    Collections.singletonList(source.id), result -> {
                if (!current(generation)) return;
                if (!proves(result)) {
                    // Only an unavailable state is retried; any other
                    // unproven state ends this view.
                    if (result.state
                            == OriginalMessageStatesRepository.State.UNAVAILABLE) {
                        retry();
                    } else {
                        stop("这张图片的可见状态尚未确认，请返回会话重新读取。");
                    }
                } else {
                    // Show the verified preview if nothing is shown yet, then
                    // fetch the original; otherwise just keep polling.
                    if (download) {
                        // A fresh preview copy is used only if nothing is shown yet; otherwise it
                        // is recycled (recycle ignores null).
                        Bitmap preview = VerifiedMediaPreview.copy(sessions, source);
                        if (preview != null && shown == null) {
                            shown = preview;
                            image.setImageBitmap(preview);
                        } else {
                            recycle(preview);
                        }
                        download(generation);
                    } else {
                        state.setText("");
                        // A proven state with the original already shown resets the backoff and
                        // schedules the next check in 15 seconds.
                        retryDelay = 2000;
                        main.removeCallbacks(poll);
                        main.postDelayed(poll, 15000L);
                    }
                }
            });
        } catch (Exception error) {
            // A synchronous failure of the query takes the same backoff path as an unavailable
            // state.
            retry();
        }
    }

    /**
     * Accepts only a PAGE result holding exactly one item whose revision equals the source's, with
     * a record present, and only when source.proof returns EXACT for every field of that record;
     * anything else is unproven.
     */
    private boolean proves(OriginalMessageStatesRepository.Result result) {
        if (result.state != OriginalMessageStatesRepository.State.PAGE
                || result.page == null || result.page.items.size() != 1
                || source == null
                || !source.revision.equals(result.page.revision)) return false;
        OwnMessageStates.Item item = result.page.items.get(0);
        OwnMessageStates.Record value = item.record;
        if (value == null) return false;
        return source.proof(owner.stamp.uid, owner.stamp.generation,
                item.visibility, result.page.revision, item.id, value.sender,
                value.receiver, value.type, value.status, value.duration,
                value.size, value.createdAt, value.contentSha)
                == ImageMessageSource.Proof.EXACT;
    }

    /**
     * Builds a client just for this download, with no cache, cookies, authenticators, retries or
     * redirects, and 10, 15 and 25 second connect, read and call timeouts.
     */
    private void download(int generation) {
        if (!current(generation)) return;
        state.setText(shown == null ? "加载图片…" : "");
        ImageMessageSource loadSource = source;
        NativeRuntime runtime = host().runtime();
        SessionManager.Capture capture = owner;
        // When fixtureTransport is set, its builder is the starting point and the same
        // restrictions are applied on top of it.
        OkHttpClient.Builder built = fixtureTransport == null
                ? new OkHttpClient.Builder()
                : fixtureTransport.newBuilder();
        // The new ConnectionPool belongs to this client only, so evictAll in the finally block
        // drops just this download's connections.
        OkHttpClient client = built.cache(null).eventListener(EventListener.NONE)
                .connectionPool(new ConnectionPool()).cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
                .retryOnConnectionFailure(false).followRedirects(false)
                .followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    // Any request other than a bodyless GET to exactly the source URL, or one
                    // carrying an Authorization or Cookie header, fails with an IOException, which
                    // leads to a retry.
                    Request value = chain.request();
                    if (!value.method().equals("GET")
                            || !value.url().toString().equals(loadSource.url)
                            || value.header("Authorization") != null
                            || value.header("Cookie") != null
                            || value.body() != null) throw new IOException("Image transport outside fixed original URL");
                    return chain.proceed(value);
                }).build();
        Call call = client.newCall(new Request.Builder().url(loadSource.url)
                .header("Cache-Control", "no-store").get().build());
        // Kept so stop and onStop can cancel the call while it is running.
        download = call;
        io.execute(() -> {
            byte[] media = null;
            Bitmap decoded = null;
            // Scrub private copies and drop pooled connections whatever the
            // outcome.
            try {
                try {
                    // The cache is checked again on the worker thread; on a hit the network call
                    // is never executed.
                    media = runtime.mediaCache.get(capture,
                            "chat-image-v1:" + loadSource.cacheIdentity());
                    if (media == null) {
                        try (Response response = call.execute()) {
                            // Redirects are not followed, so a 3xx arrives here as a non-200 code
                            // and is treated as unavailable.
                            if (response.code() != 200 || response.body() == null) {
                                throw new IOException("Image unavailable");
                            }
                            ResponseBody body = response.body();
                            MediaType type = body.contentType();
                            // Parameters are dropped, so "image/jpeg; charset=x" compares as
                            // "image/jpeg".
                            String exactType = type == null ? null
                                    : type.type() + "/" + type.subtype();
                            // With expectedBytes 500000, a declared length of 600000 is rejected;
                            // an unknown length (-1) passes here, and expectedBytes 0 skips the
                            // size check.
                            if (!loadSource.mime().equals(exactType)
                                    || loadSource.expectedBytes > 0
                                    && body.contentLength() > loadSource.expectedBytes) {
                                throw new IOException("Image descriptor changed");
                            }
                            // Read the body against the expected size, stopping
                            // once the call is cancelled.
                            media = ImageMessageBytes.readOriginal(
                                    body.byteStream(),
                                    loadSource.expectedBytes, call::isCanceled);
                        }
                    }
                    // Decoding runs before caching, so bytes that fail the bounds or MIME checks
                    // are never stored.
                    decoded = decodeOriginal(media, loadSource);
                    // Store the thumbnail and the original before presenting.
                    cacheThumbnail(runtime, capture, loadSource, media);
                    runtime.mediaCache.put(capture,
                            "chat-image-v1:" + loadSource.cacheIdentity(), media);
                    Bitmap ready = decoded;
                    main.post(() -> {
                        if (!current(generation)) {
                            ready.recycle();
                            return;
                        }
                        verifyBeforePresent(generation, ready);
                    });
                    // Ownership passes to the posted runnable, so the finally block must not
                    // recycle this bitmap.
                    decoded = null;
                } catch (Exception ignored) {
                    // Any failure schedules a retry, but only if the view is still current.
                    main.post(() -> {
                        if (current(generation)) retry();
                    });
                }
            } finally {
                // Clears the byte array on every path.
                if (media != null) Arrays.fill(media, (byte) 0);
                if (decoded != null) decoded.recycle();
                client.connectionPool().evictAll();
            }
        });
    }

    /**
     * Holds the bitmap in pendingDecoded while the second state query runs, so stop or onStop can
     * recycle it if they run first.
     */
    private void verifyBeforePresent(int generation, Bitmap nextOriginal) {
        if (!current(generation)) {
            nextOriginal.recycle();
            return;
        }
        pendingDecoded = nextOriginal;
        try {
            states.states(source.conversation, source.target,
                    Collections.singletonList(source.id), result -> {
                // recycle skips bitmaps that are already recycled, so stop having recycled
                // pendingDecoded first does no harm here.
                if (!current(generation)) {
                    recycle(nextOriginal);
                    return;
                }
                if (!proves(result)) {
                    if (result.state
                            == OriginalMessageStatesRepository.State.UNAVAILABLE) {
                        pendingDecoded = null;
                        recycle(nextOriginal);
                        retry();
                    } else {
                        // stop recycles pendingDecoded, so the bitmap is not leaked on this path.
                        stop("原消息状态已变化，请返回会话重新核对。");
                    }
                } else {
                    originalShown = true;
                    retryDelay = 2000;
                    Bitmap previousShown = shown;
                    shown = nextOriginal;
                    pendingDecoded = null;
                    ((MessageZoomImageView) image)
                            .setBitmapKeepingViewport(nextOriginal);
                    // The view holds the new bitmap, so the old one can be
                    // released.
                    recycle(previousShown);
                    state.setText("");
                    main.removeCallbacks(poll);
                    main.postDelayed(poll, 15000L);
                }
            });
        } catch (Exception error) {
            // A synchronous query failure drops the pending bitmap before backing off.
            pendingDecoded = null;
            recycle(nextOriginal);
            retry();
        }
    }

    /**
     * Does nothing but clear the returned copy when a thumbnail is already cached. Otherwise it
     * stores an 8-byte geometry record (width then height, as big-endian ints) before the
     * thumbnail itself; failures are swallowed.
     */
    private static void cacheThumbnail(NativeRuntime runtime, SessionManager.Capture capture,
            ImageMessageSource image, byte[] original) {
        byte[] existing = runtime.mediaCache.get(capture,
                "chat-thumb-v2:" + image.cacheIdentity());
        if (existing != null) {
            Arrays.fill(existing, (byte) 0);
            return;
        }
        MediaThumbnail thumbnail = null;
        byte[] encoded = null;
        try {
            thumbnail = MediaThumbnail.decode(original, image.mime());
            encoded = thumbnail.encode();
            runtime.mediaCache.put(capture,
                    "chat-image-geometry-v1:" + image.cacheIdentity(),
                    ByteBuffer.allocate(8).putInt(thumbnail.originalWidth)
                            .putInt(thumbnail.originalHeight).array());
            runtime.mediaCache.put(capture,
                    "chat-thumb-v2:" + image.cacheIdentity(), encoded);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path: the encoded bytes are cleared and the thumbnail bitmap is
            // recycled.
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
            if (thumbnail != null) thumbnail.bitmap.recycle();
        }
    }

    /**
     * A bounds-only pass must satisfy MediaThumbnailLayout and report the source's MIME type
     * before any pixels are decoded; both failures surface as IOException.
     */
    private static Bitmap decodeOriginal(byte[] original, ImageMessageSource source)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        try {
            MediaThumbnailLayout.of(bounds.outWidth, bounds.outHeight);
        } catch (IllegalArgumentException error) {
            throw new IOException("Image bounds rejected", error);
        }
        if (!source.mime().equals(bounds.outMimeType)) {
            throw new IOException("Image MIME mismatch");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // The sample size doubles until the sampled pixel count is at most 4,000,000: for
        // 6000×4000, a sample of 2 gives 6M, which is still too large, and a sample of 4 gives
        // 1.5M, so 4 is used. The long cast prevents int overflow.
        while ((long) (bounds.outWidth / sample)
                * (bounds.outHeight / sample) > 4_000_000L) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0,
                original.length, options);
        if (bitmap == null) throw new IOException("Image decode failed");
        return bitmap;
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private void closeForward() {
        if (forward == null) return;
        forward.close();
        forward = null;
    }

    /**
     * Ends the view for good: fields are set to null so current() fails, and because paused is
     * false, a later onStart does nothing.
     */
    private void stop(String text) {
        closeForward();
        active = false;
        paused = false;
        viewGeneration++;
        main.removeCallbacks(poll);
        if (download != null) download.cancel();
        download = null;
        if (image != null) image.setImageDrawable(null);
        recycle(shown);
        recycle(pendingDecoded);
        pendingDecoded = null;
        shown = null;
        source = null;
        states = null;
        owner = null;
        if (sessions != null) sessions.removeListener(this);
        sessions = null;
        state.setText(text);
    }
    /**
     * Any session change ends the view.
     */
    @Override public void changed() {
        stop("当前登录已变化，请返回原会话重新打开。");
    }
    /**
     * Bumps the generation so in-flight callbacks drop their bitmaps, and resets originalShown so
     * the original is loaded again on return.
     */
    @Override public void onStop() {
        closeForward();
        // Release decoded images while hidden; onStart verifies again before
        // showing anything.
        if (active) {
            paused = true;
            active = false;
            viewGeneration++;
            main.removeCallbacks(poll);
            if (download != null) download.cancel();
            download = null;
            if (image != null) image.setImageDrawable(null);
            recycle(shown);
            recycle(pendingDecoded);
            pendingDecoded = null;
            shown = null;
            originalShown = false;
        }
        super.onStop();
    }
    /**
     * Resumes only a view that onStop paused; if the session changed meanwhile, the view is
     * stopped instead.
     */
    @Override public void onStart() {
        super.onStart();
        // Resume only if the session and source are still current.
        if (!paused) return;
        paused = false;
        if (sessions == null || !sessions.current(owner) || source == null) {
            stop("请重新打开这张图片");
            return;
        }
        active = true;
        retryDelay = 2000;
        verify(true);
    }
    @Override public void onDestroyView() {
        // The state check means stop runs only if the view's state field was set.
        if (state != null) stop("");
        image = null;
        super.onDestroyView();
    }
    @Override public void onDestroy() {
        // Interrupts a running task and discards any queued ones.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Checks the state only once the original is shown; until then each check also downloads.
     */
    private final Runnable poll = () -> verify(!originalShown);
    /**
     * Starting from 2000, automatic retries wait 2, 4, 8 and 16 seconds, and the delay rises to
     * 30000. The next call then asks for a tap instead, and the tap resets the delay to 2000.
     */
    private void retry() {
        if (!active) return;
        if (retryDelay >= 30_000) {
            state.setText("图片加载失败，轻点重试");
            state.setOnClickListener(view -> {
                if (!active) return;
                state.setOnClickListener(null);
                retryDelay = 2000;
                verify(!originalShown);
            });
            return;
        }
        state.setText(shown == null ? "图片暂未加载，正在重试…" : "");
        main.removeCallbacks(poll);
        main.postDelayed(poll, retryDelay);
        retryDelay = Math.min(30_000, retryDelay * 2);
    }
}
}
