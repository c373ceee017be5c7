/*
 * Sends one CRM action at a time (status, reset_password or change_password) for the captured
 * session and reports data, a pending flag and an error on the ui executor. active holds the
 * single in-flight call: send refuses while it is set, deliver clears it only for the matching
 * call, and close drops it. The client has its own dispatcher and connection pool, and a network
 * interceptor lets each request reach the network once. pending is true when the outcome is
 * unknown, so the caller should not repeat it automatically.
 */
package com.miretia.nativev3.crm;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalCrmHttp implements AutoCloseable {
    /**
     * pending is false on success or a definite server rejection, and true for failures,
     * unverified responses and other errors.
     */
    public interface Done { void result(JSONObject data, boolean pending, String error); }
    private final OkHttpClient client; private final SessionManager sessions;
    private final SessionManager.Capture owner; private final Executor ui;
    private volatile Call active; private volatile boolean closed;
    public OriginalCrmHttp(SessionManager s, Executor ui) { this(s, ui, null); }
    public OriginalCrmHttp(SessionManager s, Executor ui, OkHttpClient base) {
        sessions = s; owner = s.capture();
        if (owner == null) throw new IllegalStateException("Original session required");
        this.ui = ui; OkHttpClient.Builder b = base == null ?
                new OkHttpClient.Builder() : base.newBuilder();
        // A fresh Dispatcher and ConnectionPool let close cancel, evict and shut down without
        // affecting a supplied base client.
        client = b.dispatcher(new Dispatcher()).connectionPool(new ConnectionPool())
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS).followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false)
                .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE).cache(null)
                .addNetworkInterceptor(chain -> {
                    // Each request carries a one-shot flag so it can reach the network only once.
                    AtomicBoolean guard = chain.request().tag(AtomicBoolean.class);
                    // A missing flag or one already set fails with IOException, which onFailure
                    // reports as pending.
                    if (guard == null || !guard.compareAndSet(false, true))
                        throw new IOException("Original CRM request cannot be replayed");
                    return chain.proceed(chain.request());
                }).build();
    }
    /**
     * Synchronized with close; throws when closed, when a call is in flight, when the session
     * changed, or when the action is not one of the three.
     */
    public synchronized void send(String action, String current, String next, Done done) {
        if (closed || active != null || !sessions.current(owner) ||
                !Arrays.asList("status", "reset_password", "change_password")
                        .contains(action)) {
            throw new IllegalStateException("Original CRM scope");
        }
        FormBody.Builder body = new FormBody.Builder().add("action", action)
                .add("token", owner.tokenForRequest());
        // Only change_password sends passwords; for the other actions both arguments must be empty
        // strings.
        if (action.equals("change_password")) {
            body.add("old_password", current).add("new_password", next);
        } else if (!current.isEmpty() || !next.isEmpty()) {
            throw new IllegalArgumentException("No extraneous passwords");
        }
        Request request = new Request.Builder().url(OriginalCrmContract.ENDPOINT)
                .header("Cache-Control", "no-store")
                .tag(AtomicBoolean.class, new AtomicBoolean()).post(body.build()).build();
        active = client.newCall(request); active.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                deliver(call, null, true, "本次结果未确认，不自动重复开户或修改密码。", done);
            }
            public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    JSONObject data = BoundedJson.read(response.body(), 32768);
                    // rejected holds only when the status is 401, 403, 409 or 422 and success is
                    // explicitly false. For example, 422 with success false gives pending false;
                    // 422 with success missing, or a 500, gives pending true.
                    if (!response.isSuccessful() || !Boolean.TRUE.equals(data.opt("success"))) {
                        boolean rejected = Arrays.asList(401, 403, 409, 422)
                                .contains(response.code()) &&
                                Boolean.FALSE.equals(data.opt("success"));
                        String error = response.code() == 401 ? "登录已失效，请重新登录。" :
                                response.code() == 403 ? "当前原商家订阅无权使用。" :
                                response.code() == 422 ? "密码不符合原规则或当前密码不正确。" :
                                response.code() == 409 ? "原系统账号尚未建立，请核对原状态。" :
                                "本次原服务结果未确认。";
                        deliver(call, null, !rejected, error, done); return;
                    }
                    // status must match this uid's account, and reset_password needs an
                    // initial_password of 8 to 32 characters; any failure lands in the catch as
                    // pending.
                    JSONObject payload = OriginalCrmContract.successData(data, action);
                    if (action.equals("status")) OriginalCrmContract.status(payload, owner.stamp.uid);
                    else if (action.equals("reset_password") &&
                            (payload.getString("initial_password").length() < 8 ||
                             payload.getString("initial_password").length() > 32)) {
                        throw new JSONException("Original password result");
                    }
                    deliver(call, payload, false, "", done);
                } catch (Exception e) {
                    deliver(call, null, true, "原响应未完整核实，保留本次待核操作。", done);
                }
            }
        });
    }
    private void deliver(Call call, JSONObject data, boolean pending,
                         String error, Done done) {
        // Callbacks from a call that is no longer active are ignored. active is cleared even when
        // the result is suppressed because the instance closed or the session changed.
        ui.execute(() -> { if (active == call) {
            active = null; if (!closed && sessions.current(owner)) done.result(data, pending, error);
        }});
    }
    /**
     * Idempotent; cancellation, cancelAll and eviction run on the dispatcher's executor, and its
     * shutdown in finally runs even if they throw.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true; Call old = active; active = null;
        ExecutorService executor = client.dispatcher().executorService();
        executor.execute(() -> { try { if (old != null) old.cancel();
            client.dispatcher().cancelAll(); client.connectionPool().evictAll();
        } finally { executor.shutdown(); } });
    }
}
