/*
 * Loads, caches and uploads moment images and videos for the login session captured at
 * construction. Remote images go through a map of shared flights, so every row asking for the same
 * key joins one fetch. That fetch tries the session's persistent media cache, then an authorized
 * HTTP request, and ends in finishImage on the UI thread, where a decoded bitmap may enter one of
 * two static, byte-bounded LRU caches. Local picker content is read with a size cap, run through
 * the chat image preparation and shown downscaled, while uploads post a multipart form. Callbacks
 * re-check current(), and close() cuts off pending flights and registered calls.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.widget.ImageView;

import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.im.ChatImagePreparation;
import com.miretia.nativev3.im.ChatVideoPreparation;
import com.miretia.nativev3.im.LocalChatMediaProbe;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Moment media renderer; keeps only bounded previews and forgets every socket on let-go. */
final class MomentsMedia implements AutoCloseable {
    static final String ENDPOINT = "https://moments.example/api_moments_v3.php";
    /**
     * Two worker threads, static and so shared by every instance, run the file reads, cache
     * lookups, decodes and uploads.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /** Single worker so export jobs run one at a time. */
    static final ExecutorService EXPORT_IO = Executors.newSingleThreadExecutor();
    /**
     * The budget is counted in bytes, because sizeOf returns each bitmap's allocation size; for
     * example, a 1000x1000 ARGB_8888 bitmap uses 4,000,000 of the 8 MiB. It holds full-size
     * decodes, keyed with a trailing ":false".
     */
    private static final android.util.LruCache<String, Bitmap> CACHE = new android.util.LruCache<>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * A 4 MiB byte budget for small previews and thumbnails, keyed with a trailing ":true" or a
     * ":local:" segment.
     */
    private static final android.util.LruCache<String, Bitmap> PREVIEWS = new android.util.LruCache<>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    /**
     * The host supplies the runtime, with its sessions, API client and persistent media cache,
     * plus the content resolver and the UI thread.
     */
    private final MainActivity host;
    /**
     * The session captured once at construction; every cache key, token and current() check is
     * tied to it.
     */
    private final SessionManager.Capture owner;
    /**
     * Calls that are in flight, added from worker threads, so that close() can cancel them; the
     * set is synchronized for that reason.
     */
    private final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());
    // Recycled rows join the existing UI request instead of piling worker/socket storms.
    private final java.util.Map<String, ImageFlight> imageFlights = new java.util.HashMap<>();
    /**
     * Volatile so that worker and OkHttp callback threads see close() at once through current().
     */
    private volatile boolean closed;

    /** Video source for a moment's full-size media, bound to the current session. */
    MomentsVideoSource video(String id) {
        // Fails fast instead of building a source with a retired session's token.
        if (!current()) throw new IllegalStateException("Session retired");
        // The video is streamed from the full-size URL and cached per session owner.
        return new MomentsVideoSource(host.runtime().api.socketClient(), url(id, false),
                owner.tokenForRequest(), this::current)
                .cached(host.runtime().mediaCache, owner, id);
    }

    /**
     * The capture is taken here only, so a later login does not change this instance's owner;
     * current() then turns false.
     */
    MomentsMedia(MainActivity host) { this.host = host; this.owner = host.runtime().sessions.capture(); }
    /**
     * True only while the instance is open and the captured session is still the runtime's current
     * one.
     */
    boolean current() { return !closed && owner != null && host.runtime().sessions.current(owner); }

    void local(ImageView view, android.net.Uri uri) {
        // The uid and generation keep previews from different sessions apart; the tag lets a
        // recycled row detect that it has moved on.
        String key = owner.stamp.uid + ":" + owner.stamp.generation + ":local:" + uri;
        view.setTag(key);
        Bitmap cached = PREVIEWS.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // A cache miss decodes off the UI thread; any exception leaves the view unchanged and
        // calls nothing back.
        IO.execute(() -> {
            byte[] source = null;
            Bitmap bitmap = null;
            try {
                String type = host.getContentResolver().getType(uri);
                if (type != null && type.startsWith("video/")) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // For videos, the frame at time 0 serves as the preview; the retriever is
                    // released even if extraction throws.
                    try { retriever.setDataSource(host, uri); bitmap = retriever.getFrameAtTime(0); }
                    finally { retriever.release(); }
                } else {
                    // picker bytes pass through the same preparation as uploads before becoming a preview
                    try (InputStream input = host.getContentResolver().openInputStream(uri)) {
                        // Reading stops with an IOException once more than 20 MiB have arrived.
                        source = read(input, 20 * 1024 * 1024);
                    }
                    byte[] prepared = ChatImagePreparation.prepare(source);
                    // The raw bytes are zeroed once prepared; source then points at the prepared
                    // copy, so the finally block zeroes that one too.
                    Arrays.fill(source, (byte) 0);
                    source = prepared;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding at a quarter of each dimension saves memory before the final
                    // scaling to 320 pixels.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
                }
                if (bitmap != null) {
                    int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    // Scales the longest edge to 320 and keeps the aspect ratio with integer
                    // division; for example, 1280x720 becomes 320x180. Math.max keeps a very thin
                    // image at least 1 pixel wide.
                    Bitmap result = largest > 320
                            ? Bitmap.createScaledBitmap(bitmap,
                                Math.max(1, bitmap.getWidth() * 320 / largest),
                                Math.max(1, bitmap.getHeight() * 320 / largest), true)
                            : bitmap;
                    // Only a scaled copy frees the original; a bitmap already within 320 pixels is
                    // itself the result.
                    if (bitmap != result) bitmap.recycle();
                    host.runOnUiThread(() -> {
                        // The preview is cached and shown only if the session is still current and
                        // the view still carries this key; otherwise it is freed at once.
                        if (current() && key.equals(view.getTag())) {
                            PREVIEWS.put(key, result); view.setImageBitmap(result); return;
                        }
                        result.recycle();
                    });
                }
            } catch (Exception ignored) {
            } finally {
                if (source != null) Arrays.fill(source, (byte) 0);
            }
        });
    }

    private static void display(ImageView view, Bitmap bitmap) {
        // A MessageZoomImageView gets the bitmap through its own setter; every other view uses
        // setImageBitmap.
        if (view instanceof MessageZoomImageView) ((MessageZoomImageView) view).setBitmapKeepingViewport(bitmap);
        else view.setImageBitmap(bitmap);
    }

    /** Full-size local preview; reports through done whether a decoded image was shown.
     * The separate tag prefix keeps it apart from remote media keys. */
    void localPreview(ImageView view, android.net.Uri uri, Consumer<Boolean> done) {
        // This key holds no session stamp and is never put in a cache; it serves only to match the
        // view's tag.
        String key = "local-preview:" + uri;
        view.setTag(key);
        IO.execute(() -> {
            byte[] source = null;
            byte[] prepared = null;
            Bitmap bitmap = null;
            try (InputStream input = host.getContentResolver().openInputStream(uri)) {
                // openInputStream may return null, and that case is turned into an error here.
                if (input == null) throw new IOException("Media unavailable");
                source = read(input, 20 * 1024 * 1024);
                prepared = ChatImagePreparation.prepare(source);
                // Uses the full-size decode path, so the dimension check and the 4M-pixel sampling
                // limit apply.
                bitmap = decodeImage(prepared, false);
            } catch (Exception ignored) {
            } finally {
                // Both byte arrays are zeroed whether decoding succeeded or failed.
                if (source != null) Arrays.fill(source, (byte) 0);
                if (prepared != null) Arrays.fill(prepared, (byte) 0);
            }
            Bitmap result = bitmap;
            host.runOnUiThread(() -> {
                // done runs only for a view that is still attached, tagged with this key and in
                // the current session, and then reports false if decoding failed. A stale request
                // frees its bitmap and never calls done.
                if (current() && view.isAttachedToWindow() && key.equals(view.getTag())) {
                    if (result != null) display(view, result);
                    done.accept(result != null);
                } else if (result != null) result.recycle();
            });
        });
    }

    void rememberPreview(String id, android.graphics.drawable.Drawable drawable) {
        // Media ids must be exactly 32 lowercase hex characters; any other id is ignored.
        if (!current() || id == null || !id.matches("[a-f0-9]{32}")) return;
        if (!(drawable instanceof android.graphics.drawable.BitmapDrawable)) return;
        Bitmap source = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        if (source == null || source.isRecycled()) return;
        // Reuse the bitmap as is; only large ones are downscaled for the preview cache.
        Bitmap result = source;
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest > 320) {
            // Uses the same 320-pixel scaling as local(); for example, a 640x480 drawable is
            // cached as 320x240.
            result = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() * 320 / largest),
                    Math.max(1, source.getHeight() * 320 / largest), true);
        }
        // The ":true" suffix matches the key image() builds for thumbnails, so a later thumbnail
        // request for this id hits the cache.
        PREVIEWS.put(owner.stamp.uid + ":" + owner.stamp.generation + ":" + id + ":true", result);
    }

    /** Shows an already-decoded bitmap from either cache, if one is present. */
    boolean preview(ImageView view, String id) {
        if (!current()) return false;
        // Both lookups share the session stamp; only the thumb suffix differs.
        String base = owner.stamp.uid + ":" + owner.stamp.generation + ":" + id + ":";
        // Prefer a full-size decode over the thumbnail preview.
        Bitmap bitmap = CACHE.get(base + "false");
        if (bitmap == null) bitmap = PREVIEWS.get(base + "true");
        if (bitmap == null) return false;
        display(view, bitmap);
        return true;
    }

    static String url(String id, boolean thumb) {
        // The id check keeps arbitrary text out of the query string; a bad id throws before any
        // URL is built.
        if (!id.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid media");
        return ENDPOINT + "?action=media&id=" + id + (thumb ? "&variant=thumb" : "");
    }

    void image(ImageView view, String id, boolean thumb, BooleanSupplier visible) {
        // Same as the five-argument form, with no completion callback.
        image(view, id, thumb, visible, null);
    }

    void image(ImageView view, String id, boolean thumb, BooleanSupplier visible,
               Consumer<Boolean> done) {
        if (!current()) return;
        // An invalid or null id reports false at once, but a retired session returns without
        // calling done.
        if (id == null || !id.matches("[a-f0-9]{32}")) {
            if (done != null) done.accept(false);
            return;
        }
        String key = owner.stamp.uid + ":" + owner.stamp.generation + ":" + id + ":" + thumb;
        view.setTag(key);
        // Thumbnails are looked up in PREVIEWS and full-size images in CACHE, which mirrors where
        // finishImage stores them.
        Bitmap cached = (thumb ? PREVIEWS : CACHE).get(key);
        if (cached != null) { display(view, cached); if (done != null) done.accept(true); return; }
        ImageTarget target = new ImageTarget(view, visible, done);
        ImageFlight shared = imageFlights.get(key);
        // A fetch for this key is already running, so this row only adds itself as one more
        // target.
        if (shared != null) { shared.targets.add(target); return; }

        ImageFlight flight = new ImageFlight(key, id, thumb);
        flight.targets.add(target);
        imageFlights.put(key, flight);
        IO.execute(() -> {
            // The persistent cache is keyed per session owner; its bytes are zeroed after
            // decoding, and undecodable bytes fall through to the network.
            byte[] cachedBytes = host.runtime().mediaCache.get(owner,
                    "moments-image-v1:" + id + ":" + thumb);
            if (cachedBytes != null) {
                Bitmap decoded = null;
                try { decoded = decodeImage(cachedBytes, thumb); }
                catch (Exception ignored) { decoded = null; }
                finally { Arrays.fill(cachedBytes, (byte) 0); }
                if (decoded != null) { finishImage(flight, decoded); return; }
            }
            if (!current()) { finishImage(flight, null); return; }
            Request request = new Request.Builder().url(url(id, thumb))
                    .header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "private")
                    .build();
            // Each request builds its own client with redirects off and a 20-second overall
            // timeout. A redirect reply is then not successful, and the flight ends with null.
            Call call = host.runtime().api.socketClient().newBuilder().followRedirects(false)
                    .followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build().newCall(request);
            // The call is registered before the re-check, so a close() that runs in between is
            // still caught here or cancels the call itself.
            calls.add(call);
            if (!current()) { calls.remove(call); call.cancel(); finishImage(flight, null); return; }
            call.enqueue(new Callback() {
                @Override public void onFailure(Call finished, IOException error) {
                    calls.remove(finished); finishImage(flight, null);
                }
                @Override public void onResponse(Call finished, Response response) {
                    Bitmap bitmap = null;
                    byte[] bytes = null;
                    try (response) {
                        // Rejects a non-2xx status, a non-image Content-Type or a declared length
                        // over 8 MiB. An unknown length (-1) passes, and read() then enforces the
                        // same 8 MiB cap.
                        if (!response.isSuccessful() || response.body() == null
                                || !response.header("Content-Type", "").startsWith("image/")
                                || response.body().contentLength() > 8L * 1024 * 1024) return;
                        bytes = read(response.body().byteStream(), 8 * 1024 * 1024);
                        bitmap = decodeImage(bytes, thumb);
                        // Only bytes that decoded are written to the persistent cache, so a
                        // corrupt body is never stored.
                        if (bitmap != null) {
                            host.runtime().mediaCache.put(owner,
                                    "moments-image-v1:" + id + ":" + thumb, bytes);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // The finally block runs on early returns too, so every path unregisters
                        // the call and completes the flight, with null on failure.
                        if (bytes != null) Arrays.fill(bytes, (byte) 0);
                        calls.remove(finished);
                        finishImage(flight, bitmap);
                    }
                }
            });
        });
    }

    /** Completes one shared fetch.  Every caller re-checks both its row tag and still-visible
     * bit; a recycled RecyclerView row therefore cannot receive a stale decoded image. */
    private void finishImage(ImageFlight flight, Bitmap bitmap) {
        host.runOnUiThread(() -> {
            // The identity check drops results for a flight that close() cleared or that a newer
            // flight replaced.
            if (imageFlights.get(flight.key) != flight) return;
            imageFlights.remove(flight.key);
            if (!current()) return;
            // Oversized bitmaps are still shown but not cached: the limit is 4 MiB for thumbnails
            // and 8 MiB for full-size images.
            if (bitmap != null && bitmap.getAllocationByteCount() <= (flight.thumb ? 4 : 8) * 1048576) {
                (flight.thumb ? PREVIEWS : CACHE).put(flight.key, bitmap);
            }
            for (ImageTarget target : flight.targets) {
                // Targets that are no longer visible, or whose view now shows another key, get
                // neither the bitmap nor a done callback.
                if (!target.visible.getAsBoolean() || !flight.key.equals(target.view.getTag())) continue;
                if (bitmap != null) display(target.view, bitmap);
                if (target.done != null) target.done.accept(bitmap != null);
            }
        });
    }

    private static Bitmap decodeImage(byte[] bytes, boolean thumb) throws IOException {
        // Thumbnails are decoded by MediaThumbnail; the bounds and sampling below apply only to
        // full-size images.
        if (thumb) return MediaThumbnail.decode(bytes, null).bitmap;
        BitmapFactory.Options measured = new BitmapFactory.Options();
        measured.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, measured);
        // Reject dimensions the thumbnail layout does not accept before decoding pixels.
        try { MediaThumbnailLayout.of(measured.outWidth, measured.outHeight); }
        catch (IllegalArgumentException invalid) { throw new IOException("Invalid media dimensions", invalid); }
        measured.inJustDecodeBounds = false;
        measured.inSampleSize = 1;
        // Halve the sample size until the decoded pixel count fits the limit.
        long maxPixels = thumb ? 512L * 512L : 4L * 1024L * 1024L;
        // For example, 4000x3000 is 12M pixels, which is over the 4,194,304 limit; sample size 2
        // gives 2000x1500, 3M pixels, so the loop stops at 2. Doubling keeps the sample size a
        // power of two.
        while ((long) (measured.outWidth / measured.inSampleSize) * (measured.outHeight / measured.inSampleSize) > maxPixels) {
            measured.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, measured);
    }

    void upload(android.net.Uri uri, boolean video, BiConsumer<JSONObject, String> done) {
        // A retired session returns without calling done.
        if (!current()) return;
        IO.execute(() -> {
            byte[] bytes = null, thumb = null; String type; long duration = 0;
            try {
                if (video) {
                    // Prepare the video as MP4 and probe it before any socket work.
                    bytes = ChatVideoPreparation.prepare(host, uri, this::current,
                            60_000, 32 * 1024 * 1024);
                    duration = LocalChatMediaProbe.video(bytes).durationMillis;
                    type = "video/mp4";
                    // May be null, in which case the form simply has no thumb part.
                    thumb = videoThumbnail(uri);
                } else {
                    try (InputStream input = host.getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("无法读取所选图片，请重新选择");
                        bytes = read(input, 20 * 1024 * 1024);
                    }
                    // Prepare the image locally; failures here happen before any network use.
                    byte[] prepared = ChatImagePreparation.prepare(bytes);
                    Arrays.fill(bytes, (byte) 0);
                    bytes = prepared;
                    // Leading bytes 0xFF 0xD8 are the JPEG start-of-image marker; any other
                    // prepared output is labeled WebP.
                    type = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                            ? "image/jpeg" : "image/webp";
                }
                // Once the session has retired, no request is sent and done is not called; the
                // finally block still zeroes the buffers.
                if (!current()) return;
                okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder()
                        .setType(okhttp3.MultipartBody.FORM).addFormDataPart("action", "upload")
                        .addFormDataPart("duration", Long.toString(duration))
                        .addFormDataPart("file", video ? "moment.mp4"
                                : type.equals("image/webp") ? "moment.webp" : "moment.jpg",
                            RequestBody.create(bytes, MediaType.get(type)));
                if (thumb != null) body.addFormDataPart("thumb", "thumbnail.jpg",
                        RequestBody.create(thumb, MediaType.get("image/jpeg")));
                // Uploads get a 120-second call timeout, and redirects are off as with image
                // fetches.
                Call call = host.runtime().api.socketClient().newBuilder().followRedirects(false)
                        .followSslRedirects(false).callTimeout(120, TimeUnit.SECONDS).build()
                        .newCall(new Request.Builder().url(ENDPOINT)
                            .header("Authorization", "Bearer " + owner.tokenForRequest())
                            .post(body.build()).build());
                calls.add(call);
                try (Response response = call.execute()) {
                    // Status 413 and 401 each get their own message before the body is examined.
                    if (response.code() == 413) throw new IOException("文件超过上传大小，请选择较小的图片或视频");
                    if (response.code() == 401) throw new IOException("登录已失效，请重新登录后继续发表");
                    if (response.body() == null || !response.header("Content-Type", "").contains("application/json")) {
                        throw new IOException("上传服务暂时不可用，请稍后重试");
                    }
                    // The JSON reply is capped at 64 KiB by read().
                    JSONObject reply = new JSONObject(new String(read(response.body().byteStream(), 64 * 1024), StandardCharsets.UTF_8));
                    // Success needs both a 2xx status and a true success flag; the server's msg
                    // becomes the error text otherwise.
                    if (!response.isSuccessful() || !reply.optBoolean("success")) throw new IOException(reply.optString("msg", "上传未完成"));
                    JSONObject data = reply.getJSONObject("data");
                    // The returned id must be a valid 32-character hex id before done sees the
                    // data.
                    if (!data.optString("id").matches("[a-f0-9]{32}")) throw new IOException("上传结果无效");
                    host.runOnUiThread(() -> { if (current()) done.accept(data, ""); });
                } finally { calls.remove(call); }
            } catch (Exception failure) {
                String message = failure.getMessage();
                // Any failure is reported to done with its message, or with a default message when
                // it has none, but only while the session is current.
                host.runOnUiThread(() -> { if (current()) done.accept(null, message == null ? "媒体暂未上传，请重试" : message); });
            } finally {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                if (thumb != null) Arrays.fill(thumb, (byte) 0);
            }
        });
    }

    /** JPEG of the first frame scaled to at most 600px on its longest edge, or null when unavailable. */
    private byte[] videoThumbnail(android.net.Uri uri) {
        // getScaledFrameAtTime requires API 27, so older devices upload without a thumbnail.
        if (Build.VERSION.SDK_INT < 27) return null;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            metadata.setDataSource(host, uri);
            int width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width < 1 || height < 1) return null;
            long longestEdge = Math.max(width, height);
            // For example, 1920x1080 scales to 600x337 (1080 * 600 / 1920, rounded down).
            width = Math.max(1, (int) (width * 600L / longestEdge));
            height = Math.max(1, (int) (height * 600L / longestEdge));
            frame = metadata.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                width, height);
            if (frame == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Quality 80; the method returns null if compression fails.
            return frame.compress(Bitmap.CompressFormat.JPEG, 80, output) ? output.toByteArray() : null;
        } catch (Exception rejected) {
            return null;
        } finally {
            if (frame != null) frame.recycle();
            // Release errors are swallowed so they cannot replace the method's return value.
            try { metadata.release(); } catch (Exception ignored) {}
        }
    }
    static byte[] read(InputStream input, int limit) throws IOException {
        // The input stream is closed here as well, whatever the outcome.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            for (int count; (count = input.read(chunk)) != -1;) {
                // The limit is checked before writing, so the buffer never grows past it; a body
                // of exactly the limit is accepted.
                if (output.size() + count > limit) throw new IOException("文件过大，请选择较小的文件");
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }
    @Override public void close() {
        // Setting the flag first makes every later current() check fail, on any thread.
        closed = true;
        // With the map cleared, finishImage's identity check drops every result that arrives
        // later.
        imageFlights.clear();
        // A synchronized set must be locked by hand while it is iterated.
        synchronized (calls) { for (Call call : calls) call.cancel(); calls.clear(); }
    }

    /**
     * One pending fetch per cache key, holding each row that asked for it while it ran.
     */
    private static final class ImageFlight {
        final String key;
        final String id;
        final boolean thumb;
        final java.util.List<ImageTarget> targets = new java.util.ArrayList<>();
        ImageFlight(String key, String id, boolean thumb) {
            this.key = key; this.id = id; this.thumb = thumb;
        }
    }

    /**
     * One requesting row: its view, the visibility check that finishImage calls, and an optional
     * completion callback.
     */
    private static final class ImageTarget {
        final ImageView view;
        final BooleanSupplier visible;
        final Consumer<Boolean> done;
        ImageTarget(ImageView view, BooleanSupplier visible, Consumer<Boolean> done) {
            this.view = view; this.visible = visible; this.done = done;
        }
    }
}
