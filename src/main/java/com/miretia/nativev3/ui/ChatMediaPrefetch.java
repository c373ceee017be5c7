/*
 * Warms the local media cache in the background for chat messages, so images, video and voice can
 * later be read from it. offer screens each message by session, status and type, drops duplicates
 * with a composite key, and queues work on one of three bounded daemon pools: images on previews,
 * video and voice on streams, and full video bodies on videoBodies. Each task carries a live check
 * (session still current and chat still viewed) that is tested before work starts and passed down
 * so downloads can stop early. A session listener empties all queues and both pending sets.
 * loadImage holds a striped lock while it restores a cached thumbnail or rebuilds it from a cached
 * or downloaded original.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Build;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.ImageMessageBytes;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.im.RangeMediaSource;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.LocalMediaCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ChatMediaPrefetch {
    /**
     * Every video gets its first 1 MiB (1,048,576 bytes) warmed, and only videos larger than this
     * get a full-body offer.
     */
    private static final long VIDEO_INITIAL_BYTES = 1024L * 1024L;
    /**
     * A body of up to 12 MiB (12,582,912 bytes) is fetched on any network; a larger one is fetched
     * only when the active network is unmetered.
     */
    private static final long CELLULAR_VIDEO_BYTES = 12L * 1024L * 1024L;
    /**
     * Default transport when the constructor gets null: no HTTP cache, cookies, auth, redirects or
     * retries, and a 15-second limit on the whole call. A redirect therefore arrives as a non-200
     * response, and loadImage rejects it.
     */
    private static final OkHttpClient IMAGES = new OkHttpClient.Builder()
            .cache(null)
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * loadImage picks a stripe with hashCode & 31, which yields 0..31 even for negative hash
     * codes. Unrelated keys that share a stripe wait on each other.
     */
    private static final Object[] IMAGE_STRIPES = new Object[32];
    static {
        Arrays.setAll(IMAGE_STRIPES, i -> new Object());
    }
    private final NativeRuntime runtime;
    private final OkHttpClient imageTransport;
    // Bounded workers and queues; offers beyond capacity are dropped.
    private final ThreadPoolExecutor previews =
            pool(2, 48, "chat-media-images");
    /**
     * Video and voice share this single worker and its 32-slot queue.
     */
    private final ThreadPoolExecutor streams =
            pool(1, 32, "chat-media-streams");
    /**
     * Full video bodies get their own single worker with a 16-slot queue, apart from the streams
     * lane.
     */
    private final ThreadPoolExecutor videoBodies =
            pool(1, 16, "chat-media-video-body");
    /**
     * Holds keys of video bodies that are queued or running; each key is removed when its task
     * ends or is rejected.
     */
    private final Set<String> pendingVideo =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds keys of offered messages whose task is queued or running, so the same message is not
     * queued twice at once.
     */
    private final Set<String> pending =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ChatMediaPrefetch(NativeRuntime runtime, OkHttpClient images) {
        this.runtime = runtime;
        this.imageTransport = images == null ? IMAGES : images;
        runtime.sessions.addListener(() -> {
            // Drop queued work when the session changes.
            previews.getQueue().clear();
            streams.getQueue().clear();
            videoBodies.getQueue().clear();
            pendingVideo.clear();
            pending.clear();
        });
    }

    /**
     * Returns without queuing for a stale session, a status other than "normal", or a type outside
     * image, video, voice and audio.
     */
    public void offer(SessionManager.Capture capture,
                      String conversation, long target,
                      OwnMessageHistory.Message message,
                      String expectedOwner,
                      BooleanSupplier viewing) {
        String type = message.type;
        if (!runtime.sessions.current(capture)
                || !"normal".equals(message.status)
                || !("image".equals(type) || "video".equals(type)
                || "voice".equals(type) || "audio".equals(type))) return;
        // The key covers account uid, generation, conversation, target, message id and content
        // hash, so a repeat offer returns at the add below while the first task is still pending.
        String key = capture.stamp.uid + ":" + capture.stamp.generation
                + ":" + conversation + ":" + target + ":" + message.id
                + ":" + message.rawContentSha;
        if (!pending.add(key)) return;
        // Evaluated at run time, not offer time, so a task that waited in the queue is skipped if
        // the user has left the chat or the session changed.
        BooleanSupplier live = () -> runtime.sessions.current(capture)
                && viewing.getAsBoolean();
        // Video, voice and audio all go to streams.
        ThreadPoolExecutor lane = "image".equals(type) ? previews : streams;
        try {
            lane.execute(() -> {
                try {
                    if (live.getAsBoolean()) {
                        cache(capture, conversation, Long.toString(target),
                                message, expectedOwner, live);
                    }
                } catch (Exception | LinkageError ignored) {
                    // Failed optimization is invisible and not remembered.
                } finally {
                    pending.remove(key);
                }
            });
        } catch (RejectedExecutionException full) {
            // Queue full under AbortPolicy: the key is released so a later offer can try again.
            pending.remove(key);
        }
    }

    private void cache(SessionManager.Capture capture,
                       String conversation, String targetType,
                       OwnMessageHistory.Message m,
                       String expectedOwner,
                       BooleanSupplier live) throws Exception {
        String uid = capture.stamp.uid;
        long generation = capture.stamp.generation;
        // A null or non-numeric duration throws NumberFormatException here, which offer's catch
        // swallows.
        int duration = Integer.parseInt(m.duration);
        LocalMediaCache cache = runtime.mediaCache;
        if ("image".equals(m.type)) {
            ImageMessageSource image = ImageMessageSource.selectOriginal(
                    uid, generation, conversation, targetType,
                    m.id, m.sender, m.receiver, m.type, m.content,
                    m.thumb, duration, m.size, m.status, m.createdAt,
                    expectedOwner, m.rawType, m.rawContentSha);
            MediaThumbnail value =
                    loadImage(cache, capture, image, live,
                            source -> imageCall(imageTransport, source));
            // Prefetch needs only the cache side effects, so the returned bitmap is recycled at
            // once.
            if (value != null) value.bitmap.recycle();
        } else if ("video".equals(m.type)) {
            VideoMessageSource video = VideoMessageSource.select(
                    uid, generation, conversation, targetType,
                    m.id, m.sender, m.receiver, m.type, m.content,
                    duration, m.size, m.status, m.createdAt,
                    expectedOwner, m.rawType, m.rawContentSha);
            try (RangeMediaSource src =
                         RangeMediaSource.video(video, live)
                                 .cached(cache, capture, video.contentSha)) {
                src.prepare();
                String poster = videoPosterKey(video);
                // getSize is read after prepare and this warm. Example: a 5 MiB video gets a body
                // offer on any network, a 30 MiB one only when unmetered, and an 800 KiB one none,
                // since the warm already reached its end.
                src.warm(VIDEO_INITIAL_BYTES);
                long size = src.getSize();
                // Larger videos are only fetched in full on unmetered networks.
                if (size > VIDEO_INITIAL_BYTES
                        && (size <= CELLULAR_VIDEO_BYTES || unmetered())) {
                    offerVideoBody(capture, video, size, live);
                }
                // The poster is extracted from the same cached source only if no poster is stored
                // yet.
                if (!cache.contains(capture, poster)) {
                    storePoster(cache, capture, poster, src, live);
                }
            }
        } else {
            VoiceMessageSource voice = VoiceMessageSource.selectOriginal(
                    uid, generation, conversation, targetType,
                    m.id, m.sender, m.receiver, m.type, m.content,
                    duration, m.size, m.status, m.createdAt,
                    expectedOwner, m.rawType, m.rawContentSha);
            try (RangeMediaSource src =
                         RangeMediaSource.voice(voice, live)
                                 .cached(cache, capture, voice.contentSha)) {
                // Voice and audio warm up to 8 MiB and get no separate full-body pass.
                src.warm(8L * 1024L * 1024L);
            }
        }
    }

    private void offerVideoBody(SessionManager.Capture capture,
                                VideoMessageSource video, long size,
                                BooleanSupplier live) {
        // Deduplicated per account and video object.
        String key = capture.stamp.uid + ":"
                + capture.stamp.generation + ":" + videoPosterKey(video);
        // Message id and content hash come from the poster key, so two messages with the same
        // content still get separate keys.
        if (!pendingVideo.add(key)) return;
        try {
            videoBodies.execute(() -> {
                try (RangeMediaSource src =
                             RangeMediaSource.video(video, live).cached(
                                     runtime.mediaCache, capture,
                                     video.contentSha)) {
                    // The network is checked again because it may have changed while the task
                    // waited in the queue.
                    if (live.getAsBoolean()
                            && (size <= CELLULAR_VIDEO_BYTES || unmetered())) {
                        src.warm(size);
                    }
                } catch (Exception ignored) {
                } finally {
                    pendingVideo.remove(key);
                }
            });
        } catch (RejectedExecutionException ignored) {
            pendingVideo.remove(key);
        }
    }

    private boolean unmetered() {
        ConnectivityManager cm = (ConnectivityManager)
                runtime.storageContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as metered.
        return cm != null && !cm.isActiveNetworkMetered();
    }


    static String imageThumbKey(ImageMessageSource image) {
        return "chat-thumb-v2:" + image.cacheIdentity();
    }

    static String imageOriginalKey(ImageMessageSource image) {
        return "chat-image-v1:" + image.cacheIdentity();
    }

    static String videoPosterKey(VideoMessageSource video) {
        return "chat-video-poster-v1:" + video.conversation
                + ":" + video.target + ":" + video.id
                + ":" + video.contentSha;
    }

    /** Uses the shared client without cookies or authentication. */
    static Call anonymousImageCall(ImageMessageSource image) {
        return imageCall(IMAGES, image);
    }

    private static Call imageCall(OkHttpClient http,
                                  ImageMessageSource image) {
        // The no-store header asks caches along the path not to keep the response.
        return http.newCall(new Request.Builder().url(image.url)
                .header("Cache-Control", "no-store").build());
    }

    /** Striped locks keep one object from being decoded twice at once. */
    static MediaThumbnail loadImage(LocalMediaCache cache,
                                    SessionManager.Capture capture,
                                    ImageMessageSource image,
                                    BooleanSupplier live,
                                    Function<ImageMessageSource,
                                            Call> calls) throws Exception {
        String thumb = imageThumbKey(image);
        // The lock is held across the whole download and decode, so concurrent requests for the
        // same thumbnail wait and then find it cached.
        synchronized (IMAGE_STRIPES[thumb.hashCode() & 31]) {
            if (!live.getAsBoolean()) return null;
            byte[] body = cache.get(capture, thumb);
            if (body != null) {
                try {
                    // A cached thumbnail that restores is returned without touching the original
                    // or the network.
                    return MediaThumbnail.restore(body);
                } catch (Exception stale) {
                    // An unreadable thumbnail is removed, and the method falls through to rebuild
                    // it from the original.
                    cache.remove(capture, thumb);
                } finally {
                    // Cached bytes are zeroed after each restore attempt, whether it succeeded or
                    // not.
                    Arrays.fill(body, (byte) 0);
                }
            }

            String original = imageOriginalKey(image);
            byte[] source = cache.get(capture, original);
            // Only an original fetched from the network is written back to the cache below.
            boolean downloaded = source == null;
            MediaThumbnail value = null;
            try {
                if (downloaded) {
                    Call current = calls.apply(image);
                    try (Response response = current.execute()) {
                        // The content type must equal image.mime() on type and subtype only, so
                        // "image/jpeg; charset=x" still matches "image/jpeg". Any other status,
                        // including redirects, fails.
                        if (response.code() != 200
                                || response.body() == null
                                || response.body().contentType() == null
                                || !image.mime().equals(
                                        response.body().contentType().type() + "/"
                                                + response.body().contentType()
                                                .subtype())) {
                            throw new IOException("Unexpected image response");
                        }
                        // The read stops when live turns false or the call is canceled, and it is
                        // given image.expectedBytes.
                        source = ImageMessageBytes.readOriginal(
                                response.body().byteStream(),
                                image.expectedBytes,
                                () -> !live.getAsBoolean()
                                        || current.isCanceled());
                    }
                }

                if (!live.getAsBoolean()) return null;
                value = MediaThumbnail.decode(source, image.mime());
                // If the user left during decoding, the bitmap is recycled and nothing is cached.
                if (!live.getAsBoolean()) {
                    value.bitmap.recycle();
                    return null;
                }
                // Stores 8 bytes: original width then height as big-endian ints, e.g. 4032 by 3024
                // yields 00 00 0F C0 00 00 0B D0.
                cache.put(capture, "chat-image-geometry-v1:"
                                + image.cacheIdentity(),
                        ByteBuffer.allocate(8)
                                .putInt(value.originalWidth)
                                .putInt(value.originalHeight).array());
                // Geometry and the original are stored before the thumbnail encode, so an encode
                // failure still leaves them cached.
                if (downloaded) {
                    cache.put(capture, original, source);
                }
                try {
                    byte[] encoded = value.encode();
                    try {
                        cache.put(capture, thumb, encoded);
                    } finally {
                        Arrays.fill(encoded, (byte) 0);
                    }
                } catch (IOException thumbnailNotCached) {
                    // The decoded thumbnail is still returned without a cached copy.
                }
                return value;
            } catch (Exception failed) {
                if (value != null && !value.bitmap.isRecycled()) {
                    value.bitmap.recycle();
                }
                throw failed;
            } finally {
                // The original is zeroed whether it came from the cache or the network.
                if (source != null) Arrays.fill(source, (byte) 0);
            }
        }
    }

    private static void storePoster(LocalMediaCache cache,
                                    SessionManager.Capture capture,
                                    String key, RangeMediaSource media,
                                    BooleanSupplier live) throws IOException {
        // getScaledFrameAtTime needs API 27, so older devices store no poster.
        if (Build.VERSION.SDK_INT < 27) return;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        MediaThumbnail native_ = null;
        try {
            retriever.setDataSource(media);
            // Small poster frame taken from the start of the video.
            frame = retriever.getScaledFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    360, 480);
            if (frame == null || !live.getAsBoolean()) return;
            byte[] png;
            try (java.io.ByteArrayOutputStream out =
                         new java.io.ByteArrayOutputStream()) {
                // PNG is lossless, so the quality value is ignored. The PNG is decoded again so
                // that the bytes stored are the output of MediaThumbnail.encode.
                if (!frame.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return;
                }
                native_ = MediaThumbnail.decode(out.toByteArray(),
                        "image/png");
            }
            png = native_.encode();
            try {
                // A poster made after the user left is dropped, but the buffer is still zeroed.
                if (live.getAsBoolean()) cache.put(capture, key, png);
            } finally {
                Arrays.fill(png, (byte) 0);
            }
        } finally {
            // The thumbnail and frame bitmaps are recycled and the retriever released on every
            // path, including early returns.
            if (native_ != null) native_.bitmap.recycle();
            if (frame != null) frame.recycle();
            retriever.release();
        }
    }

    private static ThreadPoolExecutor pool(
            int threads, int capacity, String name) {
        // Fixed thread count with a bounded queue. AbortPolicy throws RejectedExecutionException
        // when the queue is full, and every caller catches it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads, threads, 20, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(capacity),
                run -> {
                    Thread thread = new Thread(run, name);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        // Idle core threads exit after 20 seconds, so the pools hold no threads between bursts of
        // offers.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
