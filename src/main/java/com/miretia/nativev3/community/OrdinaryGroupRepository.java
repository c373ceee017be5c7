/*
 * Submits ordinary group create and rename intents to one form-encoded endpoint, bound to the
 * session captured at construction and a per-instance epoch. Each intent-bound call first passes
 * bound, and submit records claim and dispatch in the journal before any network call; receipt or
 * reconcile can check the outcome later. Every network action goes through call, which refuses
 * stale or unaccepted instances, caps body size and token shape, and requires an exact response
 * envelope. Network results reach the Completion on the ui executor, and only while the instance
 * is still current.
 */
package com.miretia.nativev3.community;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrdinaryGroupRepository implements AutoCloseable {
    public static final String ENDPOINT =
            "https://chat.service.example/api_ordinary_group_v31.php";
    private final SessionManager sessions;
    private final SessionManager.Capture owner;
    private final OkHttpClient http;
    private final OrdinaryGroupJournal journal;
    private final Executor ui;
    private final String epoch;
    private final boolean accepted;
    private volatile boolean disposed;
    public OrdinaryGroupRepository(Context c, SessionManager s, OkHttpClient h,
                                   Executor ui, boolean accepted) {
        this.sessions = s; owner = s.capture();
        // A random UUID joined with the session generation (0 when no session was captured), so no
        // later repository instance reproduces the epoch stored with an earlier intent.
        epoch = UUID.randomUUID() + ":" + (owner == null ? 0L : owner.stamp.generation);
        journal = new OrdinaryGroupJournal(c); this.ui = ui; this.accepted = accepted;
        // The client is derived from the injected one but has no cache, cookies, authenticators,
        // redirects or retry on connection failure, plus a 25 second overall timeout.
        http = h.newBuilder().cache(null).cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
                .followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).callTimeout(25, TimeUnit.SECONDS).build();
    }
    /**
     * False after close, without a captured owner, or once the session manager no longer treats
     * the capture as current; uid then returns null.
     */
    public boolean current() {
        return !disposed && owner != null && sessions.current(owner);
    }
    public boolean enabled() { return current() && accepted; }
    public String epoch() { return epoch; }
    public String uid() { return current() ? owner.stamp.uid : null; }
    /**
     * Idempotent: the journal is closed once, and current turns false so queued deliveries are
     * dropped.
     */
    @Override public void close() {
        if (disposed) return; disposed = true; journal.close();
    }
    public void addListener(SessionManager.Listener l) { sessions.addListener(l); }
    public void removeListener(SessionManager.Listener l) { sessions.removeListener(l); }
    /**
     * Throws unless on the main looper, still current, and the intent matches this owner's uid and
     * this epoch; every journal-touching method runs this first.
     */
    private void bound(OrdinaryGroupIntent i) {
        if (Looper.myLooper() != Looper.getMainLooper() || !current() ||
                !i.current(owner.stamp.uid, epoch)) {
            throw new IllegalStateException("登录或原操作已变化，请重新进入");
        }
    }
    public OrdinaryGroupIntent pending() throws Exception {
        if (!current()) throw new IllegalStateException("请重新登录");
        return journal.pending(owner.stamp.uid, epoch);
    }
    public void abandonUnsent(OrdinaryGroupIntent i) throws Exception {
        bound(i); journal.abandonUnsent(i);
    }
    public void resolve(OrdinaryGroupIntent i, JSONObject summary) throws Exception {
        bound(i); journal.resolve(i, summary);
    }
    public boolean unsent(OrdinaryGroupIntent i) throws Exception {
        bound(i); return journal.unsent(i);
    }
    public interface Completion { void done(JSONObject v, String error); }
    public void capabilities(Completion done) {
        call("ordinary_group_capabilities", Collections.emptyMap(), done);
    }
    public void context(String group, Completion done) {
        call("ordinary_group_context",
                Collections.singletonMap("group_id", GroupIntent.id(group)), done);
    }
    public void friends(String cursor, Completion done) {
        // The cursor "0" passes as is; any other value must pass GroupIntent.id, which can throw
        // before a request is made.
        if (!"0".equals(cursor)) GroupIntent.id(cursor);
        call("ordinary_group_friends",
                Collections.singletonMap("cursor", cursor), done);
    }
    /**
     * request_id and name are always sent; create adds the member ids as a JSON array string, and
     * rename adds group_id and the expected name hash. The operation key is added only for
     * reconcile, because submit encodes it in the action name instead.
     */
    private Map<String, String> fields(OrdinaryGroupIntent i, boolean operation) {
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put("request_id", i.key); f.put("name", i.name);
        if (i.operation.equals("create")) {
            f.put("member_ids", new JSONArray(i.members).toString());
        } else {
            f.put("group_id", i.group);
            f.put("expected_name_sha256", i.expectedNameHash);
        }
        if (operation) f.put("operation", i.operation);
        return f;
    }
    public void submit(OrdinaryGroupIntent i, Completion done) throws Exception {
        bound(i);
        if (!accepted) throw new IllegalStateException("普通群操作尚未接通");
        // The journal records the claim and dispatch before sending, so a lost response still
        // leaves an entry to reconcile; if either step throws, nothing is sent.
        journal.claim(i); journal.dispatch(i);
        call(i.operation.equals("create") ? "ordinary_group_create" :
                "ordinary_group_rename", fields(i, false), done);
    }
    public void receipt(OrdinaryGroupIntent i, Completion done) {
        bound(i);
        call("ordinary_group_receipt",
                Collections.singletonMap("request_id", i.key), done);
    }
    public void reconcile(OrdinaryGroupIntent i, Completion done) {
        bound(i);
        try {
            // An intent the journal still marks unsent is checked by request_id receipt; if the
            // journal cannot be read, an error is reported without any network call.
            if (journal.unsent(i)) { receipt(i, done); return; }
        } catch (Exception ignored) {
            done.done(null, "本机原操作账本无法核对，请保留应用数据。"); return;
        }
        call("ordinary_group_reconcile", fields(i, true), done);
    }
    /**
     * Hops to the ui executor and drops the result if the instance closed or the session changed
     * in the meantime.
     */
    private void deliver(JSONObject v, String error, Completion done) {
        ui.execute(() -> { if (current()) done.done(v, error); });
    }
    private void call(String action, Map<String, String> fields, Completion done) {
        // These refusals call done synchronously on the caller's thread, not through the ui
        // executor.
        if (!current()) {
            done.done(null, "请重新登录后再打开原群操作。"); return;
        } else if (!accepted) {
            done.done(null, "普通建群与改名尚在接入验收，本次未提交。"); return;
        }
        FormBody.Builder b = new FormBody.Builder().add("action", action);
        for (Map.Entry<String, String> f : fields.entrySet()) b.add(f.getKey(), f.getValue());
        FormBody body = b.build(); String token = owner.tokenForRequest();
        // Rejects a body over 8192 bytes or a token that is not 1 to 4096 printable non-space
        // ASCII characters, before anything is sent.
        if (body.contentLength() > 8192 || !token.matches("[!-~]{1,4096}"))
            { done.done(null, "原操作资料无法安全提交。"); return; }
        http.newCall(new Request.Builder().url(ENDPOINT).post(body)
                .header("Authorization", "Bearer " + token)
                .header("Cache-Control", "no-store").build()).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                // The request may have reached the server, so the outcome is reported as
                // unconfirmed.
                deliver(null, "连接结果尚未确认，请保留原操作编号并核对。", done);
            }
            @Override public void onResponse(Call c, Response r) {
                try (Response response = r) {
                    JSONObject v = BoundedJson.read(response.body(), 65536);
                    // The envelope must carry exactly these keys and nothing else.
                    Set<String> seen = new HashSet<>();
                    Iterator<String> keys = v.keys();
                    while (keys.hasNext()) seen.add(keys.next());
                    if (!seen.equals(new HashSet<>(Arrays.asList(
                            "success", "data", "error_code")))) {
                        throw new IOException("Unexpected response");
                    }
                    // Success needs status 200, success exactly true and error_code JSON null; for
                    // example 200 with success true but error_code "x" gets the generic unverified
                    // message.
                    if (response.code() != 200 ||
                            !Boolean.TRUE.equals(v.get("success")) ||
                            v.get("error_code") != JSONObject.NULL) {
                        deliver(null, response.code() == 401 ? "登录已失效，请重新登录后核对原操作。" :
                                response.code() == 403 ? "当前账号不具备本群操作权限。" :
                                response.code() == 409 ? "原群资料或请求范围已变化，请核对原操作。" :
                                "原操作结果尚未核对，请保留原编号。", done);
                        return;
                    }
                    JSONObject data = v.getJSONObject("data");
                    OrdinaryGroupProtocol.flags(data);
                    deliver(data, "", done);
                } catch (Exception e) {
                    deliver(null, "原操作回执未完整匹配，请保留原编号继续核对。", done);
                }
            }
        });
    }
}
