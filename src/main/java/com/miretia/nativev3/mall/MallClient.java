/*
 * Posts form or multipart requests to the shop's HTTPS endpoints with the current session's bearer
 * token, and delivers each outcome at most once to a Reply on the main thread. call and
 * callMerchantDiscovery turn a JSONObject into form fields, while upload first reads a content URI
 * into memory on a worker thread; both paths end in send, which enqueues on a dedicated OkHttp
 * client. A reply is dropped if the client has been closed or the session captured when the
 * request began is no longer current. Enqueued calls are kept in a concurrent set so close can
 * cancel them.
 */
package com.miretia.nativev3.mall;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class MallClient implements AutoCloseable {
    private final NativeRuntime runtime;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds calls from the moment they are created until their callback ends, so close can cancel
     * them from any thread.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public interface Reply {
        void done(JSONObject data, String message, String code, boolean uncertain);
    }

    public MallClient(NativeRuntime runtime) {
        this.runtime = runtime;
        // Builds on the shared socket client but turns off retries, redirects and cookies and caps
        // each call at 25 seconds, so OkHttp never resends a POST on its own.
        http = runtime.api.socketClient().newBuilder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .callTimeout(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Arguments alternate name and value, e.g. object("a", 1, "b", "x") gives {"a":1,"b":"x"}. An
     * odd count or a non-String name is rethrown as IllegalArgumentException.
     */
    public static JSONObject object(Object... name_values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < name_values.length; index += 2) {
                value.put((String) name_values[index], name_values[index + 1]);
            }
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Each call returns a new random UUID with the "mall-" prefix.
     */
    public static String key() {
        return "mall-" + UUID.randomUUID().toString();
    }

    public void call(String action, JSONObject input, Reply reply) {
        callEndpoint("api_mall_v1.php", action, input, reply);
    }

    public void callMerchantDiscovery(String action, JSONObject input, Reply reply) {
        callEndpoint("api_merchant_discovery_v1.php", action, input, reply);
    }

    private void callEndpoint(String endpoint, String action, JSONObject input, Reply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        // With no captured session the request is never sent and the reply is never called.
        if (owner == null) return;
        FormBody.Builder value = new FormBody.Builder().add("action", action);
        Iterator<String> names = input.keys();
        while (names.hasNext()) {
            String name = names.next();
            // optString sends every value as its string form.
            value.add(name, input.optString(name));
        }
        send(owner, endpoint, value.build(), reply);
    }

    private void send(SessionManager.Capture owner, String path, RequestBody value, Reply reply) {
        // closed is checked again after the call is added, so a close that runs in between either
        // sees the call in the set or stops it here.
        if (closed) return;
        Request request = new Request.Builder()
                .url("https://shop.example/" + path)
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store")
                .post(value)
                .build();
        Call call = http.newCall(request);
        calls.add(call);
        if (closed) {
            calls.remove(call);
            return;
        }
        call.enqueue(new Callback() {
            @Override public void onFailure(Call done, IOException ignored) {
                calls.remove(done);
                // A transport failure is marked uncertain because the POST may or may not have
                // reached the server.
                finish(null, "连接中断，请查询原订单或恢复原操作", "CONNECTION_UNKNOWN", true);
            }

            @Override public void onResponse(Call done, Response response) {
                try (response) {
                    // The response body is parsed with a cap of 512 KiB.
                    JSONObject outer = BoundedJson.read(response.body(), 512 * 1024);
                    if (outer.optBoolean("success")) {
                        finish(outer.getJSONObject("data"), "", "", false);
                    } else {
                        // An unsuccessful reply counts as uncertain only for HTTP 5xx; other
                        // statuses are treated as a definite refusal.
                        finish(null, outer.optString("msg", "操作暂未完成"), outer.optString("error_code"), response.code() >= 500);
                    }
                } catch (Exception ignored) {
                    // Oversized or malformed JSON, or success without a data object, ends up here
                    // as uncertain.
                    finish(null, "本次结果待核对，请恢复原操作", "RESPONSE_UNKNOWN", true);
                } finally {
                    calls.remove(done);
                }
            }

            private void finish(JSONObject data, String message, String code, boolean uncertain) {
                main.post(() -> {
                    // Checking closed and the session on the main thread discards replies that
                    // arrive after close or after a session change.
                    if (!closed && runtime.sessions.current(owner)) reply.done(data, message, code, uncertain);
                });
            }
        });
    }

    public void upload(Context context, Uri source, Reply reply) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || closed) return;
        // Reading the stream runs on its own thread so the content resolver's blocking I/O stays
        // off the main thread.
        new Thread(() -> {
            try (InputStream input = context.getContentResolver().openInputStream(source);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The 8 MiB cap is checked before each write. Going over it, or a null stream,
                    // throws and is reported as BAD_IMAGE.
                    if (output.size() + count > 8 * 1024 * 1024) throw new IOException();
                    output.write(buffer, 0, count);
                }
                // If the client closed or the session changed while reading, the method returns
                // without sending and without a reply.
                if (closed || !runtime.sessions.current(owner)) return;
                RequestBody value = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "product",
                                RequestBody.create(output.toByteArray(), MediaType.get("application/octet-stream")))
                        .build();
                send(owner, "api_mall_upload_v1.php", value, reply);
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!closed && runtime.sessions.current(owner)) reply.done(null, "请选择不超过8MB的商品图片", "BAD_IMAGE", false);
                });
            }
        }, "mall-image-import").start();
    }

    @Override public void close() {
        // closed is set before cancelling so the onFailure from each cancelled call is dropped in
        // finish.
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
    }
}
