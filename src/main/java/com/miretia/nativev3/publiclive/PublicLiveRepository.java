/*
 * Sends JSON requests to a fixed public-live origin under /v1 or /v33 paths and delivers each
 * result on the main thread through Reply. The process-wide instance is bound to the current
 * NativeRuntime and listens for session changes. Each change bumps a generation counter and
 * cancels in-flight calls. requestAt records the session and generation when building a request,
 * and a reply is delivered only if both still match at delivery. The public methods either use a
 * fixed route or check the operation against an allow-list.
 */
package com.miretia.nativev3.publiclive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Fixed public-live version 1/33 envelope client. */
public final class PublicLiveRepository implements SessionManager.Listener {
    private static PublicLiveRepository shared;
    public final String origin = "https://chat.service.example/public-live";
    private final NativeRuntime runtime;
    private final OkHttpClient http;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Increments on every session change; requests compare it against their snapshot before
     * replying.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * A concurrent set, because OkHttp callback threads remove calls while changed() may be
     * iterating.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();

    public static synchronized PublicLiveRepository shared(Context context) {
        NativeRuntime runtime = ((FoundationApplication) context.getApplicationContext()).runtime();
        // When the runtime changes, the old instance stops listening and runs changed(), so its
        // pending calls are cancelled and any late replies are dropped.
        if (shared == null || shared.runtime != runtime) {
            if (shared != null) { shared.runtime.sessions.removeListener(shared); shared.changed(); }
            shared = new PublicLiveRepository(runtime);
        }
        return shared;
    }

    private PublicLiveRepository(NativeRuntime runtime) {
        this.runtime = runtime;
        // Built from the socket client's builder, so it shares that client's connection pool.
        // OkHttp does not retry or follow redirects, and the whole call is limited to 18 seconds;
        // whether to retry is left to callers through the retry flag.
        http = runtime.api.socketClient().newBuilder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(18_000, TimeUnit.MILLISECONDS)
                .build();
        runtime.sessions.addListener(this);
    }

    public NativeRuntime runtime() { return runtime; }

    @Override public void changed() {
        generation.incrementAndGet();
        // Cancelling triggers onFailure, but the bumped generation makes current() false, so no
        // reply is delivered.
        for (Call call : calls) call.cancel();
        calls.clear();
    }

    public void reception(String operation, JSONObject fields, Reply reply) {
        // A null or unlisted operation fails contains() and throws.
        if (!Arrays.asList("reception/policy", "reception/configure", "call/contact")
                .contains(operation)) {
            throw new IllegalArgumentException("Reception route required");
        }
        requestAt("POST", 33, operation, Collections.emptyMap(), fields, reply);
    }

    public void publicShopProfile(String shopType, String shopId, Reply reply) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("shop_type", shopType);
        query.put("shop_id", shopId);
        requestAt("GET", 33, "shop/profile", query, null, reply);
    }

    public void merchantPayment(String operation, JSONObject fields, Reply reply) {
        if (!Arrays.asList("gateways", "get", "configure", "probe", "enable", "revoke", "status",
                "checkout", "status-for-order", "reconciliation", "shop-profile", "shop-update",
                "product-list", "product-update", "variant-options", "variant-list", "variant-set",
                "team-list", "team-set", "team-shops", "team-products", "team-shelf",
                "cash-price-set", "cash-quote", "cash-order", "cash-price-get", "cash-cancel",
                "cash-orders", "after-sales-get", "after-sales-create", "after-sales-action")
                .contains(operation)) {
            throw new IllegalArgumentException("Merchant payment operation required");
        }
        requestAt("POST", 33, "merchant-payment/" + operation, Collections.emptyMap(), fields, reply);
    }

    /** Fixed endpoint only; untrusted URLs are never accepted. */
    private void requestAt(String method, int version, String operation, Map<String, String> query,
                           JSONObject fields, Reply reply) {
        // The character set excludes '?', ':', '.' and '%', so the operation can only add path
        // segments under the fixed origin.
        if (!operation.matches("[a-zA-Z0-9/_-]{1,180}") || operation.contains("..")) {
            throw new IllegalArgumentException("Fixed public-live route required");
        }
        if (version != 1 && version != 33) throw new IllegalArgumentException("Protocol version required");
        // With no captured session, the request is sent without an Authorization header.
        SessionManager.Capture captured = runtime.sessions.capture();
        long requestGeneration = generation.get();
        HttpUrl.Builder url = Objects.requireNonNull(HttpUrl.parse(
                origin + "/v" + version + "/" + operation)).newBuilder();
        for (Map.Entry<String, String> item : query.entrySet()) {
            url.addQueryParameter(item.getKey(), item.getValue());
        }
        Request.Builder request = new Request.Builder()
                .url(url.build())
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store");
        if (captured != null) {
            request.header("Authorization", "Bearer " + captured.tokenForRequest());
        }
        // POST requires non-null fields; GET ignores them.
        if (method.equals("POST")) {
            request.post(RequestBody.create(fields.toString(), MediaType.get("application/json; charset=utf-8")));
        } else {
            request.get();
        }
        Call call = http.newCall(request.build());
        // Tracked so changed() can cancel it; both callbacks remove it.
        calls.add(call);
        call.enqueue(new Callback() {
            private boolean current() {
                // With no captured session, the session must still be absent. Otherwise the
                // session manager must report the captured session as still current.
                return generation.get() == requestGeneration && (captured == null
                        ? runtime.sessions.capture() == null : runtime.sessions.current(captured));
            }
            private void result(boolean success, boolean retry,
                                JSONObject data, String code, String message) {
                // current() is checked on the main thread at delivery time, so a session change
                // between network completion and delivery still drops the reply.
                ui.post(() -> { if (current()) reply.done(success, retry, data, code, message); });
            }
            @Override public void onFailure(Call finished, IOException cause) {
                calls.remove(finished);
                // Connection failures suggest a retry for POST and not for GET.
                result(false, method.equals("POST"), null, "CONNECTION_UNCONFIRMED", "经营服务暂不可用，请重试");
            }
            @Override public void onResponse(Call finished, Response response) {
                calls.remove(finished);
                JSONObject data = null;
                String code = ""; String msg = ""; boolean ok = false;
                try (Response item = response) {
                    if (item.body() == null) throw new IOException();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = item.body().byteStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Bodies over 262,144 bytes throw, which ends in the
                            // RESPONSE_UNCONFIRMED branch.
                            if (output.size() + read > 256 * 1024) throw new IOException();
                            output.write(buffer, 0, read);
                        }
                    }
                    JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    // Success needs both a 2xx status and "success": true in the body.
                    ok = item.isSuccessful() && json.optBoolean("success");
                    data = json.optJSONObject("data");
                    // Record receipt of the server timestamp as early as possible,
                    // before thread dispatch and callback latency.
                    if (ok && data != null && data.has("server_time")) {
                        data.put("_local_received_elapsed", SystemClock.elapsedRealtime());
                    }
                    code = json.optString("error_code"); msg = ok ? "" : json.optString("msg", "经营服务暂不可用");
                    // Retry is set only for a failed POST with a status of 500 or higher: a POST
                    // 503 gives true, a POST 400 gives false, and a GET 500 gives false.
                    result(ok, !ok && method.equals("POST") && item.code() >= 500, data, code, msg);
                } catch (Exception e) {
                    // Covers a missing body, an oversized body, malformed JSON and read errors.
                    result(false, method.equals("POST"), null,
                            "RESPONSE_UNCONFIRMED", "操作响应尚未确认，请保留原操作后重试");
                }
            }
        });
    }

    /**
     * Takes alternating keys and values: object("a", 1, "b", 2) gives {"a":1,"b":2}. A
     * JSONException is rethrown as IllegalArgumentException, an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    public static JSONObject object(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }

    /**
     * Gives "pl_" followed by the 32 hex digits of a random UUID, 35 characters in all.
     */
    public static String key() { return "pl_" + UUID.randomUUID().toString().replace("-", ""); }
    public interface Reply { void done(boolean ok, boolean retry, JSONObject data, String code, String message); }
}
