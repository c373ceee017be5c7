/*
 * Performs a light app's HTTP requests, limited to a set of normalised https origins. request
 * checks the URL's origin against that set and builds an OkHttp request according to the method,
 * dropping headers the app may not set. It then enqueues the call and tracks it in a concurrent
 * set so close can cancel it. A response of up to 2 MiB is read, parsed as JSON unless text was
 * asked for, and handed over as {data, statusCode, header, errMsg}. deliver passes it on through
 * the main executor only while the network is open and both the launch guard and the per-request
 * check still hold.
 */
package com.miretia.nativev3.miniapp;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "request" API of one light app launch: only https origins listed in the signed catalog are
 * reached, without cookies or redirects, and results are delivered only while the guard holds.
 */
final class LightAppNetwork {
    /**
     * Response bodies above 2 MiB fail.
     */
    private static final long MAX_BODY = 2 * 1024 * 1024;
    private final Set<String> origins;
    private final BooleanSupplier guard;
    private final Executor main;
    /**
     * A concurrent set, because OkHttp threads remove calls while close iterates the set.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Without redirects a response cannot lead on to an undeclared origin. Cookies and the cache
     * are off; calls time out after 10 s to connect or 30 s in total.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES).cache(null).connectTimeout(10, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Volatile because it is written by close and read on OkHttp and main threads.
     */
    private volatile boolean closed;

    LightAppNetwork(Set<String> origins, BooleanSupplier guard, Executor main) {
        this.origins = origins; this.guard = guard; this.main = main;
    }

    /** Normalises "https://host[:port]" (no path, query, fragment or user info); throws otherwise. */
    static String signedOrigin(String value) {
        URI uri;
        try { uri = new URI(value); } catch (Exception invalid) { throw new IllegalArgumentException("origin"); }
        String host = uri.getHost(), path = uri.getRawPath();
        if (!"https".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || (path != null && !path.isEmpty() && !path.equals("/"))
                || uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("origin");
        int port = uri.getPort() == 443 ? -1 : uri.getPort();
        return "https://" + host.toLowerCase(Locale.ROOT) + (port == -1 ? "" : ":" + port);
    }

    /**
     * HttpUrl always gives an explicit port, so 443 is omitted here to match the form signedOrigin
     * produces.
     */
    private static String origin(HttpUrl url) {
        return "https://" + url.host() + (url.port() == 443 ? "" : ":" + url.port());
    }

    void request(JSONObject data, BooleanSupplier current, LightAppMedia.Result result) {
        HttpUrl url = HttpUrl.parse(data.optString("url"));
        // URLs carrying a username are refused, as is any request made after close.
        if (closed || url == null || !url.isHttps() || !url.username().isEmpty() || !origins.contains(origin(url))) {
            result.done(null, "域名不在轻应用声明的请求范围内"); return;
        }
        String method = data.optString("method", "GET").toUpperCase(Locale.ROOT);
        Object payload = data.opt("data");
        RequestBody body = null;
        if (method.equals("GET") || method.equals("HEAD")) {
            // Object data becomes query parameters, as the mini-program request API does.
            if (payload instanceof JSONObject) {
                HttpUrl.Builder query = url.newBuilder();
                // Each value is passed through String.valueOf, so a nested object goes in as its
                // JSON text. A non-object payload is ignored for GET and HEAD.
                for (Iterator<String> keys = ((JSONObject) payload).keys(); keys.hasNext(); ) { String key = keys.next(); query.addQueryParameter(key, String.valueOf(((JSONObject) payload).opt(key))); }
                url = query.build();
            }
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
            // A string is sent as text/plain. An absent or null payload is sent as an empty JSON
            // body, and anything else as its JSON text.
            String text = payload == null || payload == JSONObject.NULL ? "" : payload instanceof String ? (String) payload : payload.toString();
            body = RequestBody.create(text, MediaType.get(payload instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8"));
        } else { result.done(null, "请求方法不受支持"); return; }
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        JSONObject header = data.optJSONObject("header");
        if (header != null) for (Iterator<String> keys = header.keys(); keys.hasNext(); ) {
            String key = keys.next(), value = String.valueOf(header.opt(key));
            // Host-owned headers are never set by a light app.
            if (!key.matches("[A-Za-z0-9-]{1,64}") || key.equalsIgnoreCase("cookie") || key.equalsIgnoreCase("authorization") || key.equalsIgnoreCase("host")) continue;
            // A value that OkHttp rejects as a header is skipped silently.
            try { request.header(key, value); } catch (IllegalArgumentException ignored) {}
        }
        // Only dataType "text" turns parsing off; the default is json.
        boolean json = !"text".equals(data.optString("dataType", "json"));
        Call call = http.newCall(request.build());
        // The call is registered before it is enqueued, so a close that comes right after can
        // still cancel it.
        calls.add(call);
        call.enqueue(new Callback() {
            // Cancellation by close also ends here, and deliver then drops the result because
            // closed is set.
            @Override public void onFailure(Call c, IOException error) { calls.remove(c); deliver(current, result, null, "网络请求失败"); }
            @Override public void onResponse(Call c, Response response) {
                calls.remove(c);
                try (Response closing = response) {
                    Buffer buffer = new Buffer();
                    if (closing.body() != null) {
                        BufferedSource source = closing.body().source(); long total = 0;
                        // Counting stops the read as soon as the total passes MAX_BODY, so at most
                        // one 8192-byte chunk beyond the limit is buffered.
                        for (long read; (read = source.read(buffer, 8192)) != -1; ) { total += read; if (total > MAX_BODY) throw new IOException("size"); }
                    }
                    String text = buffer.readUtf8();
                    Object value = text;
                    // Text that fails to parse is delivered as the raw string.
                    if (json) try { value = text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text); } catch (Exception notJson) { value = text; }
                    JSONObject headers = new JSONObject();
                    // Set-Cookie is left out. For a repeated header, OkHttp's header(name) gives
                    // the last value.
                    for (String name : closing.headers().names()) if (!name.equalsIgnoreCase("set-cookie")) headers.put(name, closing.header(name));
                    // Any status code, including 4xx and 5xx, is delivered as a response with
                    // errMsg "request:ok".
                    deliver(current, result, new JSONObject().put("data", value).put("statusCode", closing.code()).put("header", headers).put("errMsg", "request:ok"), "");
                } catch (Exception error) { deliver(current, result, null, "响应内容无效或过大"); }
            }
        });
    }

    private void deliver(BooleanSupplier current, LightAppMedia.Result result, JSONObject body, String error) {
        // All three checks run on the main executor at delivery time, not when the response
        // arrives.
        main.execute(() -> { if (!closed && guard.getAsBoolean() && current.getAsBoolean()) result.done(body, error); });
    }

    void close() {
        // closed is set before cancelling, so failures raised by the cancellations are dropped.
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
    }
}
