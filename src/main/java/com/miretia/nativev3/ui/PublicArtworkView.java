package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.miretia.nativev3.net.BoundedBitmap;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An image view for public artwork loaded over https without cookies or credentials. Decoded
 * images are shared through a small memory cache keyed by URL and size.
 */
public class PublicArtworkView extends ImageView {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient PUBLIC = new OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build();
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    private OkHttpClient client = PUBLIC;
    private Call call;

    public PublicArtworkView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Uses the given client's connections, still with no cookies, interceptors or redirects. */
    protected final void reusePublicConnection(OkHttpClient shared) {
        OkHttpClient.Builder builder = shared.newBuilder().cookieJar(CookieJar.NO_COOKIES)
                .followRedirects(false).followSslRedirects(false);
        builder.interceptors().clear();
        builder.networkInterceptors().clear();
        client = builder.build();
    }

    /**
     * Any URL must be https without user info, under 8192 characters. A strict check, for URLs
     * that come from third parties, also wants the default port, no fragment and a public named
     * host (no IP literal, localhost or .local).
     */
    public static boolean safeUrl(String value, boolean strict) {
        HttpUrl url = value == null || value.length() >= 8192 ? null : HttpUrl.parse(value);
        if (url == null || !url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()) return false;
        if (!strict) return true;
        String host = url.host();
        return url.port() == 443 && url.fragment() == null && host.contains(".")
                && !host.matches("[0-9.]+") && !host.contains(":") && !host.endsWith(".local")
                && !host.equals("localhost");
    }

    /**
     * Shows the image at url, decoded to at most size pixels on a side. A later call replaces an
     * earlier one; the result is dropped when current is false by then. A rejected URL or a failed
     * load leaves the view empty.
     */
    public void artwork(String url, int size, boolean strict, BooleanSupplier current) {
        if (call != null) call.cancel();
        call = null;
        Object epoch = new Object();
        setTag(epoch);
        setImageDrawable(null);
        if (!safeUrl(url, strict)) return;
        Bitmap cached = CACHE.get(url + "@" + size);
        if (cached != null) { setImageBitmap(cached); return; }
        call = fetch(client, url, size, bitmap -> {
            if (getTag() == epoch && current.getAsBoolean() && bitmap != null) setImageBitmap(bitmap);
        });
    }

    /** Loads a mall image into the cache at the size the catalog shows it, so the first page paints at once. */
    public static void preload(Context context, OkHttpClient shared, String url, BooleanSupplier current) {
        if (!safeUrl(url, true) || CACHE.get(url + "@640") != null || !current.getAsBoolean()) return;
        OkHttpClient.Builder builder = shared.newBuilder().cookieJar(CookieJar.NO_COOKIES).followRedirects(false);
        builder.interceptors().clear();
        builder.networkInterceptors().clear();
        fetch(builder.build(), url, 640, bitmap -> {});
    }

    private static Call fetch(OkHttpClient http, String url, int size, Consumer<Bitmap> done) {
        Call next = http.newCall(new Request.Builder().url(url).build());
        next.enqueue(new Callback() {
            @Override public void onFailure(Call failed, IOException error) {}

            @Override public void onResponse(Call answered, Response response) {
                Bitmap bitmap = null;
                try (Response body = response) {
                    // At most 8 MiB is read; a larger or non-image body is dropped.
                    if (body.isSuccessful()) bitmap = BoundedBitmap.read(body.body(), 8 * 1024 * 1024, Math.max(64, size));
                } catch (IOException | RuntimeException ignored) {
                }
                if (bitmap == null) return;
                CACHE.put(url + "@" + size, bitmap);
                Bitmap shown = bitmap;
                MAIN.post(() -> done.accept(shown));
            }
        });
        return next;
    }
}
