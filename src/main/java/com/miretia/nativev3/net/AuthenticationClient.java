/*
 * Sends login, register, invite and mnemonic-recovery form posts after AuthenticationRouteSelector
 * picks a route, using HEAD probes on a separate short-timeout client. The intent counter is
 * bumped by each post and each session listener callback. Every reply is handed to the executor
 * and dropped unless the counter still holds the value captured by its post, so answers to
 * superseded requests never reach the caller. A login token is installed into SessionManager
 * before completion. Other actions return only a few whitelisted data keys, and the unknown flag
 * marks outcomes the server may have applied without confirming.
 */
package com.miretia.nativev3.net;

import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class AuthenticationClient {
    public interface Completion {
        void complete(boolean ok, boolean unknown, JSONObject data, String message);
    }

    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "login", "register", "verify_invite", "recover_by_mnemonic"));

    private final OkHttpClient http;
    /**
     * Probes use 2.5 s connect and read limits, a 3.5 s total limit, no retry and no redirects, so
     * a 3xx answer fails the 200 check instead of being followed.
     */
    private final OkHttpClient probeHttp;
    private final SessionManager sessions;
    private final Executor executor;
    // Bumped to invalidate replies of earlier requests.
    private final AtomicLong intent = new AtomicLong();

    public AuthenticationClient(OkHttpClient http, SessionManager sessions, Executor executor) {
        this.http = http;
        probeHttp = http.newBuilder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .callTimeout(3500, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        this.sessions = sessions;
        this.executor = executor;
        // A session listener callback also invalidates any reply still pending.
        sessions.addListener(this::cancelIntent);
    }

    public void cancelIntent() {
        intent.incrementAndGet();
    }

    public void post(String action, Map<String, String> fields, Completion completion) {
        // This method adds "action" itself. An unlisted action, or a "token" or "action" key in
        // fields, throws synchronously before any network work.
        if (!ACTIONS.contains(action) || fields.containsKey("token")
                || fields.containsKey("action")) {
            throw new IllegalArgumentException("Unsupported auth action");
        }
        // generation is captured so the callbacks below can tell whether a later post or session
        // change has superseded this one.
        long generation = intent.incrementAndGet();
        FormBody.Builder builder = new FormBody.Builder().add("action", action);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            builder.add(field.getKey(), field.getValue());
        }
        // The body is built once and reused for whichever route the selector chooses.
        FormBody body = builder.build();
        AuthenticationRouteSelector.select(
                (secure, result) -> {
                    Request probe = new Request.Builder().url(
                            OriginPolicy.endpoint("api_app.php", secure) + "?action=login")
                            .head().header("Cache-Control", "no-cache").build();
                    probeHttp.newCall(probe).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            result.accept(false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try (Response ignored = response) {
                                String type = response.header("Content-Type", "");
                                // A route counts as reachable only for status 200 with a JSON
                                // content type, compared case-insensitively. "Application/JSON;
                                // charset=utf-8" passes; "text/html" or a redirect fails.
                                result.accept(response.code() == 200
                                        && type.toLowerCase(Locale.ROOT)
                                        .startsWith("application/json"));
                            }
                        }
                    });
                },
                () -> intent.get() == generation,
                secure ->  { if (intent.get() == generation) send(action, body, generation, secure, completion); },
                () -> executor.execute(() -> { if (intent.get() == generation) completion.complete(false, false, null,
                        "暂时无法连接登录服务，请检查网络后重试"); }));
    }

    private void send(
            String action, FormBody body, long generation,
            boolean secure, Completion completion) {
        Request request = new Request.Builder()
                .url(OriginPolicy.endpoint("api_app.php", secure) + "?action=" + action)
                .post(body).build();
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure may come after the server received the post, so the outcome
                // is reported as unknown.
                reply(false, true, null,
                        "login".equals(action) ? "登录连接中断，请检查网络后重新登录"
                                : "请求结果未确认，请勿重复提交");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    if (!response.isSuccessful()) {
                        reply(false, true, null, "服务响应异常，请重新确认");
                        return;
                    }
                    JSONObject json = BoundedJson.read(response.body());
                    boolean success = json.optBoolean("success", false);
                    JSONObject data = json.optJSONObject("data");
                    // An explicit refusal from the server is a confirmed result, so unknown is
                    // false.
                    if (!success) {
                        reply(false, false, null, json.optString("msg", "未能完成"));
                        return;
                    }
                    if ("login".equals(action)) {
                        // Missing data, or an exception from uid, falls to the outer catch and is
                        // reported as unconfirmed.
                        if (data == null) throw new IOException("Missing login response");
                        final String token = data.optString("token", "");
                        SessionManager.uid(token);
                        // Only id, username, display_name and avatar from the user object are
                        // passed to the caller.
                        JSONObject result = data.optJSONObject("user");
                        JSONObject safe = new JSONObject();
                        if (result != null) {
                            for (String key : Arrays.asList(
                                    "id", "username", "display_name", "avatar")) {
                                if (result.has(key)) safe.put(key, result.opt(key));
                            }
                        }
                        final JSONObject visible = safe;
                        // The token is installed on the executor only if the request is still
                        // current. An exception during install is reported as a confirmed failure.
                        executor.execute(() -> {
                            if (intent.get() != generation) return;
                            try {
                                sessions.install(token);
                                completion.complete(true, false, visible, "");
                            } catch (Exception e) {
                                completion.complete(false, false, null, "安全登录保存失败");
                            }
                        });
                        return;
                    }
                    JSONObject visible = new JSONObject();
                    if (data != null) {
                        for (String key : Arrays.asList(
                                "username", "display_name", "password_reset")) {
                            if (data.has(key)) visible.put(key, data.opt(key));
                        }
                    }
                    reply(true, false, visible, json.optString("msg", ""));
                } catch (Exception ignored) {
                    reply(false, true, null, "响应无法确认，请先重新读取");
                }
            }

            private void reply(boolean ok, boolean unknown, JSONObject data, String message) {
                // Every non-login reply reaches completion on the executor and only while
                // generation is still current.
                executor.execute(() -> { if (intent.get() == generation) completion.complete(ok, unknown, data, message); });
            }
        });
    }
}
