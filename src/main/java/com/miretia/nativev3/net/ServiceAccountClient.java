/*
 * Sends form-encoded POST actions to one endpoint under the session captured at construction, and
 * hands each outcome to a Reply on the Android main thread. Every in-flight Call is kept in a
 * concurrent set that both callbacks and close() update. close() sets closed before cancelling, so
 * cancelled calls reach onFailure but their replies are dropped like any reply for a stale
 * session.
 */
package com.miretia.nativev3.net;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class ServiceAccountClient implements AutoCloseable {
    private static final String URL = "https://api.service.example/api_service_accounts_v1.php";
    private static final int MAX_RESPONSE = 786432;
    private final NativeRuntime runtime;
    /**
     * Captured once; current() compares it with the live session, so a session switch silently
     * stops this client's replies.
     */
    private final SessionManager.Capture owner;
    private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public interface Reply { void done(JSONObject data, String message, String code, boolean retryable); }

    public ServiceAccountClient(NativeRuntime runtime) {
        this.runtime = runtime;
        owner = runtime.sessions.capture();
        // Shares the base client's setup but allows 20 seconds per call, sends no cookies and
        // never retries or follows redirects, so a redirect arrives in onResponse as a non-success
        // status.
        http = runtime.api.socketClient().newBuilder()
                .callTimeout(20, TimeUnit.SECONDS).cookieJar(CookieJar.NO_COOKIES)
                .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build();
    }

    public boolean current() { return !closed && owner != null && runtime.sessions.current(owner); }

    public void call(String action, Map<String, String> fields, Reply reply) {
        // When stale the reply is never invoked for this action.
        if (!current()) return;
        FormBody.Builder body = new FormBody.Builder().add("action", action);
        // Fields follow action in map iteration order; FormBody.Builder appends, so a field named
        // action becomes a second value.
        fields.forEach(body::add);
        Request request = new Request.Builder().url(URL).post(body.build())
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store").build();
        Call call = http.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            private void finish(JSONObject data, String message, String code, boolean retryable) {
                // Rechecked on the main thread because close() or a session change can land
                // between the network callback and this post running.
                main.post(() -> { if (current()) reply.done(data, message, code, retryable); });
            }

            @Override public void onFailure(Call ignored, IOException error) {
                calls.remove(call);
                finish(null, "网络连接暂不可用，请稍后重试", "", true);
            }

            @Override public void onResponse(Call ignored, Response response) {
                try (Response closeable = response) {
                    // An HTML 404 means the endpoint itself is missing rather than an API error
                    if (closeable.code() == 404 && closeable.header("Content-Type", "").startsWith("text/html")) {
                        finish(null, "服务号暂不可用，请稍后重试", "", true);
                        return;
                    }
                    // A failing read, or success without a data object, throws into the catch
                    // below and is reported as retryable.
                    JSONObject json = BoundedJson.read(closeable.body(), MAX_RESPONSE);
                    if (closeable.isSuccessful() && json.optBoolean("success")) {
                        finish(json.getJSONObject("data"), "", "", false);
                    } else {
                        // Only server errors are retryable here: a 503 with success false gives
                        // true, while a 400, or a 200 with success false, gives false.
                        finish(null, json.optString("msg", "操作暂未完成"),
                                json.optString("error_code"), closeable.code() >= 500);
                    }
                } catch (Exception error) {
                    finish(null, "暂时无法确认结果，请稍后重试", "", true);
                } finally {
                    // Runs on every path, so parsed, rejected and thrown responses all leave the
                    // set.
                    calls.remove(call);
                }
            }
        });
    }

    @Override public void close() {
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
    }
}
