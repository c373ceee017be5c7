/*
 * Wraps the market HTTP service for one captured app session. Requests go through send, which
 * builds JSON calls on an OkHttp client whose cookie jar carries a single session cookie, and
 * posts replies to the main thread only while the session, the account and an epoch counter are
 * unchanged. The cookie, CSRF token and user are persisted in MarketStore and reloaded by the
 * constructor, and GET results and drafts are stored there too. Mutations go through write, which
 * stores one pending request per account with a random request ID before sending, so recover can
 * resend it with the same ID after an uncertain outcome. Uploads and downloads stage files in the
 * cache directory on a single-thread executor, and close bumps the epochs so late replies are
 * dropped.
 */
package com.miretia.nativev3.market;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.OwnedTransportClose;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketApi implements AutoCloseable {
    /**
     * On success error is empty; uncertain is true only for recoverable writes that hit a network
     * failure, a 5xx status or an unreadable reply, where the server may or may not have applied
     * the change.
     */
    public interface Reply { void done(JSONObject data, String error, boolean uncertain); }
    /**
     * On success file is a cache file that the receiver now owns and error is empty; on failure
     * file is null and error holds the message.
     */
    public interface FileReply { void done(File file, String contentType, String fileName, String error); }
    /**
     * miretia is the app session captured at construction; current() compares the live session
     * against it to detect a switch.
     */
    private final Context context; private final NativeRuntime runtime; private final SessionManager.Capture miretia; private final MarketStore store; private final OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs cache saves, draft saves, uploads and downloads in order, so a long transfer
     * delays queued draft saves.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * epoch is bumped on every account change (login, register, user switch, logout, 401) and on
     * close; each async reply captures it at start and is dropped if it moved. uploadEpoch moves
     * only on cancelUploads and close.
     */
    private final AtomicLong epoch = new AtomicLong(), uploadEpoch = new AtomicLong();
    private final Set<Call> uploadCalls = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    /**
     * Holds the cookie in its serialized form; an empty string means signed out.
     */
    private volatile String cookie = "";
    private volatile String csrf = "";
    private volatile JSONObject user;
    private final OwnedTransportClose transportClose;

    public MarketApi(Context ctx, NativeRuntime runtime) {
        this.context = ctx.getApplicationContext();
        this.runtime = runtime;
        this.miretia = runtime.sessions.capture();
        if (miretia == null) throw new IllegalStateException("请先登录热爱");
        String uid = miretia.stamp.uid;
        store = new MarketStore(runtime.storageContext(), uid);
        // A missing saved session reads as an empty cookie and CSRF token with a null user, which
        // is the signed-out state.
        JSONObject saved = store.read("session");
        cookie = saved.optString("cookie");
        csrf = saved.optString("csrf");
        user = saved.optJSONObject("user");
        // Client retries and redirects are off, so a mutation is only ever resent through the
        // pending-request path with its original request ID.
        http = new OkHttpClient.Builder().retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override public List<Cookie> loadForRequest(HttpUrl url) {
                    // The session cookie is sent only to ai.market.example, and nothing is sent
                    // while none is stored.
                    if (!url.host().equals("ai.market.example") || cookie.isEmpty()) return Collections.emptyList();
                    // The stored string is re-parsed against the host root on each request; if it
                    // no longer parses, no cookie is sent.
                    Cookie parsed = Cookie.parse(HttpUrl.get("https://ai.market.example/"), cookie);
                    return parsed == null ? Collections.emptyList() : Collections.singletonList(parsed);
                }
                @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Cookies arriving after close or after a session switch are ignored, so they
                    // cannot overwrite the new session's state.
                    if (!current()) return;
                    if (!url.host().equals("ai.market.example")) return;
                    for (Cookie next : cookies) {
                        // A server deletion shows up as an expiry in the past (for example
                        // Max-Age=0), which clears the cookie; any other session cookie replaces
                        // it and is persisted at once.
                        if (next.name().equals("miretia_market_session") && next.domain().equals("ai.market.example")) { cookie = next.expiresAt() < System.currentTimeMillis() ? "" : next.toString(); saveSession(); }
                    }
                }
            }).build();
        transportClose = new OwnedTransportClose(http.dispatcher(), http.connectionPool());
        // When the transport close finishes, the dispatcher executor is shut down, which is why
        // cancelUploads tolerates rejection once closed.
        transportClose.completion().whenComplete((ignored, failure) -> http.dispatcher().executorService().shutdown());
    }

    private boolean current() { return !closed && runtime.sessions.current(miretia); }
    public JSONObject user() { return user; }
    public boolean signedIn() { return user != null && !cookie.isEmpty(); }
    /**
     * True when any role is advisor or admin; admin() below accepts only admin.
     */
    public boolean staff() { JSONArray roles = user == null ? null : user.optJSONArray("roles"); if (roles != null) { for (int i = 0; i < roles.length(); i++) if (Arrays.asList("advisor", "admin").contains(roles.optString(i))) return true; } return false; }
    public boolean admin() { JSONArray roles = user == null ? null : user.optJSONArray("roles"); if (roles != null) { for (int i = 0; i < roles.length(); i++) if ("admin".equals(roles.optString(i))) return true; } return false; }
    /**
     * Cache, draft and pending keys are scoped by this id, so a signed-out user's data is kept
     * under "guest" apart from any account.
     */
    private String uid() { return user != null ? user.optString("id", "guest") : "guest"; }
    public String accountId() { return uid(); }

    /**
     * Synchronized because the cookie jar calls this from OkHttp threads while login and
     * initialize call it from the main thread.
     */
    private synchronized void saveSession() {
        try { store.save("session", new JSONObject().put("cookie", cookie).put("csrf", csrf).put("user", user == null ? JSONObject.NULL : user)); }
        catch (JSONException ignored) {}
    }
    /**
     * Checks /health first to learn whether the server supports idempotent writes, then fetches
     * /auth/me even if the health check failed. If a user was already loaded and the server
     * reports no user or a different id, the epoch is bumped so replies still in flight for the
     * old account are dropped.
     */
    public void initialize(Reply reply) { get("/health", (health, healthError, healthUncertain) -> { idempotent = health != null && health.optBoolean("native_idempotency"); get("/auth/me", (data, error, uncertain) -> { if (data != null) { JSONObject next = data.optJSONObject("user"); if (user != null && (next == null || !uid().equals(next.optString("id")))) epoch.incrementAndGet(); user = next; csrf = data.optString("csrf"); saveSession(); } reply.done(data, error, uncertain); }); }); }
    /**
     * Returns the last successful GET for this path and account as stored by get, unwrapped from
     * its "value" field.
     */
    public JSONObject cached(String path) { return store.read("cache:" + uid() + ":" + path).optJSONObject("value"); }
    public void get(String path, Reply reply) {
        // The key is built when the reply arrives and the save runs on the io thread, where it is
        // skipped if the session is no longer current.
        send("GET", path, null, "", false, (data, error, uncertain) -> { if (data != null) { try { String key = "cache:" + uid() + ":" + path; JSONObject wrapped = new JSONObject().put("value", data); io.execute(() -> { if (current()) store.save(key, wrapped); }); } catch (Exception ignored) {} } reply.done(data, error, uncertain); });
    }
    public void auth(boolean register, JSONObject body, Reply reply) {
        // Login and register carry no CSRF header (see send); the epoch bump drops replies still
        // in flight for the previous account, and the cookie itself comes in through the cookie
        // jar.
        send("POST", "/auth/" + (register ? "register" : "login"), body.toString(), "", false, (data, error, uncertain) -> { if (data != null) { epoch.incrementAndGet(); user = data.optJSONObject("user"); csrf = data.optString("csrf"); saveSession(); } reply.done(data, error, uncertain); });
    }
    public void logout(Reply reply) {
        // Logout goes through write, so it needs a signed-in session and uses the pending-request
        // path; local state is cleared only after the server confirms.
        write("POST", "/auth/logout", new JSONObject(), (data, error, uncertain) -> { if (data != null) { epoch.incrementAndGet(); cookie = ""; csrf = ""; user = null; store.clear("session"); } reply.done(data, error, uncertain); });
    }

    /**
     * draftWrites keeps the newest unsaved value per draft id, draftQueued ensures at most one io
     * task per id, and draftLock orders io saves against persistDraft and clearDraft.
     */
    private final ConcurrentHashMap<String, JSONObject> draftWrites = new ConcurrentHashMap<>();
    private final Set<String> draftQueued = ConcurrentHashMap.newKeySet();
    private final Object draftLock = new Object();

    public JSONObject draft(String key) {
        // A value still waiting in draftWrites wins over the stored one, so a read right after a
        // write sees the new value.
        String id = "draft:" + uid() + ":" + key; JSONObject pending = draftWrites.get(id); return pending != null ? pending : store.read(id);
    }
    private void queueDraft(String id) {
        // Writes are coalesced: if a task is already queued, it will pick up the newest value.
        // Trace: A is written and queued; B is written before the task runs, so add fails and the
        // task saves B. If C arrives during that save, the finally block finds it and queues
        // another task.
        if (closed || !draftQueued.add(id)) return;
        io.execute(() -> { try { synchronized (draftLock) { JSONObject value = draftWrites.remove(id); if (value != null && current()) store.save(id, value); } } finally { draftQueued.remove(id); if (draftWrites.containsKey(id)) queueDraft(id); } });
    }
    public boolean draft(String key, JSONObject value) {
        // Always returns true; the actual save happens later and is skipped if the session is no
        // longer current.
        String id = "draft:" + uid() + ":" + key; draftWrites.put(id, value); queueDraft(id); return true;
    }
    /**
     * Saves synchronously and drops any pending value first, so a queued task cannot later
     * overwrite this save with older data.
     */
    public boolean persistDraft(String key, JSONObject value) { if (!current()) return false; String id = "draft:" + uid() + ":" + key; synchronized (draftLock) { draftWrites.remove(id); return store.save(id, value); } }
    /**
     * Taking the lock waits for any io save in progress, so a draft being saved cannot reappear
     * after it is cleared.
     */
    public void clearDraft(String key) { String id = "draft:" + uid() + ":" + key; synchronized (draftLock) { draftWrites.remove(id); store.clear(id); } }

    public void write(String method, String path, JSONObject body, Reply reply) {
        if (!signedIn()) { reply.done(null, "请先登录热AI超市", false); return; }
        // Writes are sent only once /health reports idempotency support; otherwise the caller gets
        // an error and nothing is sent. The retry re-enters write, which re-checks sign-in.
        if (!idempotent) {
            get("/health", (health, error, uncertain) -> {
                idempotent = health != null && health.optBoolean("native_idempotency");
                if (idempotent) write(method, path, body, reply); else reply.done(null, error == null || error.isEmpty() ? "服务正在升级，请稍后重试" : error, false);
            });
            return;
        }
        // An earlier stored mutation is resolved before a new one is sent.
        String key = "pending:" + uid(); JSONObject old = store.read(key);
        // Only one pending mutation is kept per account. If the stored one equals this request,
        // its recovered outcome is the answer; if it differs and recovery returns data, write runs
        // again with the slot now cleared; a failed recovery is reported to the caller.
        if (old.length() > 0) {
            boolean same = method.equals(old.optString("method")) && path.equals(old.optString("path")) && body.toString().equals(old.optString("body"));
            recover((recovered, error, uncertain) -> { if (same || recovered == null) reply.done(recovered, error, uncertain); else write(method, path, body, reply); });
            return;
        }
        try {
            // The request ID is stored before sending, so a lost reply can be resent later with
            // the same X-Request-ID.
            String id = UUID.randomUUID().toString();
            old.put("method", method).put("path", path).put("body", body.toString()).put("key", id);
            // If the record cannot be persisted, nothing is sent.
            if (!store.save(key, old)) { reply.done(null, "未能保存本次操作，请重试", false); return; }
            dispatchPending(old, key, reply);
        } catch (Exception error) { reply.done(null, "本次操作暂未发出，请重试", false); }
    }
    /**
     * Set from the native_idempotency flag of /health by initialize and write.
     */
    private volatile boolean idempotent;
    public void recover(Reply reply) {
        String key = "pending:" + uid(); JSONObject old = store.read(key);
        // Nothing pending counts as success with an empty object.
        if (old.length() == 0) { reply.done(new JSONObject(), "", false); return; }
        dispatchPending(old, key, reply);
    }
    private void dispatchPending(JSONObject old, String key, Reply reply) {
        String requestId = old.optString("key");
        // The stored ID must be in UUID string form: 36 lowercase hex digits and dashes. Otherwise
        // nothing is sent and the record stays stored.
        if (!requestId.matches("[a-f0-9-]{36}")) { reply.done(null, "上次操作记录暂不可用", false); return; }
        // The record is cleared only when the outcome is known (data or a definite error), and
        // only if it still holds this request ID, so a newer record is not erased. Uncertain
        // outcomes keep it for the next recover.
        send(old.optString("method"), old.optString("path"), old.optString("body"), requestId, true, (data, error, uncertain) -> { if (data != null || !uncertain) if (store.read(key).optString("key").equals(requestId)) store.clear(key); reply.done(data, error, uncertain); });
    }

    private void send(String method, String path, String body, String requestId, boolean typedRecovery, Reply reply) {
        // The epoch and account are captured here so that deliver can drop replies that arrive
        // after a login, logout or switch.
        long generation = epoch.get(); String account = uid(); Request request;
        try {
            Request.Builder builder = new Request.Builder().url(MarketPolicy.apiUrl(path)).header("Accept", "application/json").header("Cache-Control", "no-store");
            // Every non-read request carries the CSRF token except login and register, which run
            // before a token is known.
            if (!MarketPolicy.isRead(method) && !path.equals("/auth/login") && !path.equals("/auth/register")) builder.header("X-CSRF-Token", csrf);
            if (!requestId.isEmpty()) builder.header("X-Request-ID", requestId);
            // Reads send no body; writes with a null body send "{}".
            builder.method(method, MarketPolicy.isRead(method) ? null : RequestBody.create(body == null ? "{}" : body, MediaType.get("application/json; charset=utf-8")));
            request = builder.build();
        } catch (Exception error) { reply.done(null, "无法打开此功能", false); return; }
        Call call = http.newCall(request); calls.add(call);
        call.enqueue(new Callback() {
            void deliver(JSONObject data, String error, boolean uncertain) { deliver(data, error, uncertain, false); }
            // Runs on the main thread. A 401 clears the whole session and bumps the epoch after
            // the staleness checks pass, and the caller still receives the server's error.
            void deliver(JSONObject data, String error, boolean uncertain, boolean expired) { main.post(() -> { if (!current() || epoch.get() != generation || !uid().equals(account)) return; if (expired) { epoch.incrementAndGet(); user = null; csrf = ""; cookie = ""; saveSession(); } reply.done(data, error, uncertain); }); }
            @Override public void onFailure(Call failedCall, IOException error) { calls.remove(failedCall); deliver(null, typedRecovery ? "连接暂时中断，操作结果将在恢复连接后更新" : "暂时无法连接，请重试", typedRecovery); }
            @Override public void onResponse(Call responseCall, Response response) {
                try (Response current = response) {
                    // Replies are capped at 2 MiB (2097152 = 2 × 1024 × 1024); a larger or
                    // non-JSON reply falls into the catch below.
                    byte[] data = bounded(response.body(), 2097152);
                    JSONObject payload = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    boolean success = response.isSuccessful() && payload.optBoolean("ok");
                    JSONObject result = payload.optJSONObject("data");
                    // An array in data is wrapped as {"items": [...]}, and a missing data field on
                    // success becomes an empty object, so success always delivers a non-null
                    // object.
                    if (success && result == null) { Object any = payload.opt("data"); if (any instanceof JSONArray) result = new JSONObject().put("items", any); else result = new JSONObject(); }
                    boolean auth = response.code() == 401;
                    // Only a 5xx on a recoverable write is uncertain; a 4xx is a definite failure,
                    // so dispatchPending drops the stored record.
                    deliver(success ? result : null, success ? "" : payload.optString("error", "服务暂不可用，请稍后重试"), typedRecovery && response.code() >= 500, auth);
                } catch (Exception ignored) { deliver(null, typedRecovery ? "操作结果暂未确认，恢复连接后会继续更新" : "服务返回不完整，请重试", typedRecovery); }
                finally { calls.remove(responseCall); }
            }
        });
    }
    static byte[] bounded(ResponseBody body, int limit) throws IOException {
        // A declared length over the limit is refused up front; an unknown length (-1) passes, and
        // the running count below still enforces the cap.
        if (body == null || body.contentLength() > limit) throw new IOException();
        try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int count; while ((count = in.read(chunk)) != -1) { if (out.size() + count > limit) throw new IOException(); out.write(chunk, 0, count); } return out.toByteArray(); }
    }
    public void cancelUploads() {
        // Bumping uploadEpoch stops running uploads at their next chunk and drops their replies;
        // the calls are cancelled on the dispatcher's executor rather than the caller's thread.
        uploadEpoch.incrementAndGet(); Call[] active = uploadCalls.toArray(new Call[0]); uploadCalls.clear();
        try { http.dispatcher().executorService().execute(() -> { for (Call call : active) call.cancel(); }); }
        catch (RejectedExecutionException rejected) { if (!closed) throw rejected; }
    }
    public void upload(Uri uri, Reply reply) {
        if (!signedIn()) { reply.done(null, "请先登录热AI超市", false); return; }
        // Both epochs are captured so that a later session change or cancelUploads makes this
        // upload abort and stay silent.
        long generation = epoch.get(); long uploadGeneration = uploadEpoch.get();
        io.execute(() -> {
            File staged = null; String name = "附件";
            try {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
                name = MarketPolicy.safeName(name);
                String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
                // Only these lower-cased extensions are accepted; this error's message prefix is
                // matched in the catch below so the user sees it instead of the generic message.
                if (!Arrays.asList(".jpg", ".jpeg", ".png", ".webp", ".mp4", ".mov", ".mp3", ".wav", ".m4a", ".pdf", ".txt", ".docx", ".pptx", ".xlsx", ".zip").contains(extension)) throw new IOException("暂不支持此文件类型");
                File directory = new File(context.getCacheDir(), "native-market-files"); directory.mkdirs(); staged = File.createTempFile("upload-", extension, directory); long total = 0;
                // The copy is capped at 120 MiB (125829120 = 120 × 1024 × 1024) and stops at the
                // next chunk after a session change, account change or cancelUploads.
                try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(staged)) { if (in == null) throw new IOException(); byte[] chunk = new byte[32768]; int count; while ((count = in.read(chunk)) != -1) { total += count; if (total > 125829120L || !current() || epoch.get() != generation || uploadEpoch.get() != uploadGeneration) throw new IOException(); out.write(chunk, 0, count); } }
                // An empty source is refused.
                if (total == 0) throw new IOException();
                String type = context.getContentResolver().getType(uri);
                RequestBody fileBody = RequestBody.create(staged, MediaType.parse(type == null ? "application/octet-stream" : type));
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, fileBody).build();
                Request request = new Request.Builder().url(MarketPolicy.apiUrl("/uploads")).header("X-CSRF-Token", csrf).post(body).build();
                // newBuilder shares this client's dispatcher, connection pool and cookie jar, and
                // changes only the timeouts for the large transfer.
                OkHttpClient uploadClient = http.newBuilder().callTimeout(5, TimeUnit.MINUTES).readTimeout(90, TimeUnit.SECONDS).build();
                // The call runs synchronously on the io thread and is registered in both sets so
                // cancelUploads and close can reach it; the reply is capped at 64 KiB.
                Call call = uploadClient.newCall(request); calls.add(call); uploadCalls.add(call); JSONObject attachment; try (Response response = call.execute()) { JSONObject payload = new JSONObject(new String(bounded(response.body(), 65536), StandardCharsets.UTF_8)); attachment = payload.optJSONObject("data"); if (!response.isSuccessful() || !payload.optBoolean("ok") || attachment == null) throw new IOException(payload.optString("error", "附件未上传，请重试")); } finally { calls.remove(call); uploadCalls.remove(call); }
                main.post(() -> { if (current() && epoch.get() == generation && uploadEpoch.get() == uploadGeneration) reply.done(attachment, "", false); });
            } catch (Exception error) { String message = error.getMessage(); main.post(() -> { if (current() && epoch.get() == generation && uploadEpoch.get() == uploadGeneration) reply.done(null, message != null && message.startsWith("暂不支持") ? message : "附件暂未上传，请重新选择或重试", false); }); }
            finally { if (staged != null) staged.delete(); }
        });
    }
    public void download(String path, FileReply reply) {
        // An empty URL means MarketPolicy rejected the path, and no request is made.
        String url = MarketPolicy.mediaUrl(path);
        if (url.isEmpty()) { reply.done(null, "", "", "文件地址无效"); return; }
        long generation = epoch.get(); io.execute(() -> {
            File destination = null; Call call = null;
            try {
                OkHttpClient fileClient = http.newBuilder().callTimeout(5, TimeUnit.MINUTES).readTimeout(90, TimeUnit.SECONDS).build();
                call = fileClient.newCall(new Request.Builder().url(url).get().build()); calls.add(call);
                try (Response response = call.execute()) {
                    // A declared length over 120 MiB is refused before reading; an unknown length
                    // is counted while copying below.
                    if (!response.isSuccessful() || response.body() == null || response.body().contentLength() > 125829120L) throw new IOException();
                    // Parameters are dropped from the type, for example "image/png; charset=x"
                    // becomes "image/png".
                    String type = response.header("Content-Type", "application/octet-stream").split(";")[0]; String name = "附件";
                    String disposition = response.header("Content-Disposition", ""); int marker = disposition.indexOf("filename*=UTF-8''");
                    // Only the filename*=UTF-8'' form is read, and 17 is that marker's length. For
                    // example, filename*=UTF-8''a%20b.pdf decodes to "a b.pdf" before safeName;
                    // any failure keeps the default name.
                    if (marker >= 0) try { name = MarketPolicy.safeName(URLDecoder.decode(disposition.substring(marker + 17).split(";",2)[0], "UTF-8")); } catch (Exception ignored) {}
                    // The file extension comes from the MIME type, with ".bin" when the type is
                    // unknown.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type); File cache = new File(context.getCacheDir(), "native-market-files"); cache.mkdirs(); File temporary = File.createTempFile("market-", extension == null ? ".bin" : "." + extension, cache); destination = temporary;
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temporary)) { byte[] chunk = new byte[32768]; int count; long total = 0; while ((count = in.read(chunk)) != -1) { total += count; if (total > 125829120L || !current() || epoch.get() != generation) throw new IOException(); out.write(chunk, 0, count); } if (total == 0) throw new IOException(); }
                    // Ownership passes to the main-thread post: destination is nulled so the
                    // finally block keeps the file, and the post deletes it if the session changed
                    // before it ran.
                    File saved = destination; String finalType = type, finalName = name; main.post(() -> { if (current() && epoch.get() == generation) reply.done(saved, finalType, finalName, ""); else saved.delete(); }); destination = null;
                }
            } catch (Exception error) { main.post(() -> { if (current() && epoch.get() == generation) reply.done(null, "", "", "文件暂不能打开，请稍后重试"); }); }
            finally { if (call != null) calls.remove(call); if (destination != null) destination.delete(); }
        });
    }
    /**
     * Bumping both epochs makes every queued main-thread post drop its reply, shutdownNow
     * interrupts io work, and transportClose shuts down the shared dispatcher and connection pool;
     * a second call does nothing.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        epoch.incrementAndGet();
        uploadEpoch.incrementAndGet();
        calls.clear();
        uploadCalls.clear();
        io.shutdownNow();
        transportClose.run();
    }
    /**
     * Completes when the transport close started by close() has finished.
     */
    CompletionStage<Void> closeCompletion() { return transportClose.completion(); }
}
