/*
 * Posts form-encoded requests to one invitation endpoint as the captured session owner. Results
 * reach callbacks on the main thread, and only while the client is open and that session is still
 * current. Reads go straight to request. Writes first save the action, with a generated
 * request_id, into a per-user journal; send then asks for a receipt of that id and posts the
 * action only if none is found. A transport failure is retried once after 800 ms, and finish
 * removes the journal entry when its id still matches. The writing flag allows one write or
 * recover at a time, and close cancels calls, drops pending posts and shuts down the io executor.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

final class InvitationClient implements AutoCloseable {
    /**
     * On success data is non-null and user is empty; otherwise data is null and user holds the
     * message to show.
     */
    interface Done { void result(JSONObject data, String user); }
    private static final String URL =
            "https://api.example/api_invitation_v1.php";
    /**
     * Static, so journal load, save and clear are serialized across every instance in the process,
     * not just this one.
     */
    private static final Object journalLock = new Object();
    private final MainActivity host;
    private final SessionManager.Capture owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread for journal disk work, keeping it off both the main thread and OkHttp callback
     * threads.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final OkHttpClient http;
    private final SupportTextDraftStore journal;
    /**
     * Concurrent set because callbacks remove entries from OkHttp threads while close iterates on
     * another.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    /**
     * Set in write or recover; cleared from main-thread posts or from callbacks that deliver
     * already runs on the main thread.
     */
    private boolean writing;

    InvitationClient(MainActivity host, SessionManager.Capture owner) {
        this.host = host;
        this.owner = owner;
        this.http = host.runtime().api.socketClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .callTimeout(18, TimeUnit.SECONDS)
                .build();
        // When owner is null, current() is always false, so write, recover and finish never reach
        // the null journal.
        this.journal = owner == null ? null : new SupportTextDraftStore(
                host.runtime().storageContext(), owner.stamp.uid,
                "invitation_write");
    }

    boolean current() {
        return !closed && owner != null && host.runtime().sessions.current(owner);
    }

    private void deliver(Done cb, JSONObject data, String user) {
        // Rechecks current() at delivery time: if the client closes or the session changes first,
        // the callback never runs.
        main.post(() -> { if (current()) cb.result(data, user); });
    }

    void read(String action, Map<String, String> fields, Done cb) {
        request(action, fields, cb);
    }

    private void request(String action, Map<String, String> fields, Done cb) {
        request(action, fields, cb, false);
    }

    private void request(String action, Map<String, String> fields, Done cb,
                         boolean mutation) {
        // Returns without invoking the callback at all.
        if (!current()) return;
        FormBody.Builder form = new FormBody.Builder()
                .add("action", action);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        Request request = new Request.Builder()
                .url(URL)
                .header("Authorization", "Bearer " +
                        owner.tokenForRequest())
                .post(form.build())
                .build();
        Call call = http.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                calls.remove(c);
                deliver(cb, null, "连接较慢，请重试");
            }

            @Override public void onResponse(Call c, Response r) {
                calls.remove(c);
                try (Response response = r) {
                    // A 401 clears the session only if it is still this owner's, and no callback
                    // is delivered.
                    if (response.code() == 401) {
                        main.post(() -> {
                            if (current()) host.runtime().sessions
                                    .clearIfCurrent(owner);
                        });
                        return;
                    }
                    if (response.body() == null) throw new IOException();
                    BufferedSource source = response.body().source();
                    // Reject bodies larger than 256 KiB
                    if (source.request(262144L + 1L)) {
                        throw new IOException();
                    }
                    JSONObject body = new JSONObject(source.readUtf8());
                    boolean ok = body.optBoolean("success", false);
                    JSONObject data = body.optJSONObject("data");
                    // A success must carry data whose owner_uid equals the captured uid; anything
                    // else is handled like a connection failure.
                    if (ok && (data == null || !owner.stamp.uid
                            .equals(data.optString("owner_uid")))) {
                        throw new IOException();
                    }
                    // For mutations, a 4xx with success false becomes a non-null object marked
                    // _rejected. send then treats the refusal as final instead of retrying. Other
                    // failures deliver null data with the server msg or a default.
                    if (!ok && mutation && response.code() >= 400
                            && response.code() < 500) {
                        deliver(cb, new JSONObject()
                                        .put("_rejected", true)
                                        .put("message", body.optString(
                                                "msg", "操作未完成，请重试")),
                                "");
                    } else deliver(cb, ok ? data : null,
                            ok ? "" : body.optString("msg", "操作未完成，请重试"));
                } catch (Exception error) {
                    deliver(cb, null, "连接较慢，请重试");
                }
            }
        });
    }

    /**
     * Copies each key with getString, in the order the JSON keys iterate.
     */
    private Map<String, String> fields(JSONObject value)
            throws JSONException {
        Map<String, String> out = new LinkedHashMap<>();
        Iterator<String> it = value.keys();
        while (it.hasNext()) {
            String key = it.next();
            out.put(key, value.getString(key));
        }
        return out;
    }

    void write(String action, Map<String, String> fields, Done cb) {
        // Ignored while another write or recover is in flight.
        if (!current() || writing) return;
        writing = true;
        io.execute(() -> {
            try {
                JSONObject pending;
                boolean existing;
                synchronized (journalLock) {
                    pending = journal.load();
                    // An unfinished earlier entry blocks this action: the new fields are not
                    // saved, and the user is asked to retry the old one.
                    existing = pending.length() > 0;
                    if (!existing) {
                        // The id is "ic_" plus the 32 hex digits of a UUID without dashes. It sits
                        // inside fields, so it is posted with the action and used for the receipt
                        // lookup.
                        JSONObject copy = new JSONObject(fields);
                        copy.put("request_id", "ic_" +
                                UUID.randomUUID().toString().replace("-", ""));
                        pending = new JSONObject()
                                .put("action", action)
                                .put("fields", copy);
                        // Saved before anything is sent, so an interrupted send leaves the entry
                        // for recover.
                        journal.save(pending);
                    }
                }
                if (existing) {
                    deliver(cb, null, "上次操作尚在处理，请先点击重试");
                    main.post(() -> writing = false);
                    return;
                }
                send(pending, 0, cb);
            } catch (Exception error) {
                main.post(() -> writing = false);
                deliver(cb, null, "未能保存操作，请重试");
            }
        });
    }

    /**
     * Resends the saved entry; an empty journal delivers an empty object with an empty message.
     */
    void recover(Done cb) {
        if (!current() || writing) return;
        writing = true;
        io.execute(() -> {
            try {
                JSONObject pending;
                synchronized (journalLock) { pending = journal.load(); }
                if (pending.length() == 0) {
                    main.post(() -> writing = false);
                    deliver(cb, new JSONObject(), "");
                    return;
                }
                send(pending, 0, cb);
            } catch (Exception error) {
                main.post(() -> writing = false);
                deliver(cb, null, "上次操作暂未恢复，请重试");
            }
        });
    }

    private void send(JSONObject pending, int attempt, Done cb)
            throws JSONException {
        String requestId = pending.getJSONObject("fields")
                .getString("request_id");
        // A found receipt means the server already applied this id, so its stored result is used
        // and the action is not posted again.
        request("receipt",
                Collections.singletonMap("request_id", requestId), (data, user) -> {
                    if (data != null && data.optBoolean("found")) {
                        finish(requestId, data.optJSONObject("result"), cb);
                        return;
                    }
                    // Null data means the receipt request itself failed.
                    if (data == null) {
                        retry(pending, attempt, cb, user);
                        return;
                    }
                    try {
                        request(pending.getString("action"), fields(
                                pending.getJSONObject("fields")), (result, error) -> {
                            if (result != null) {
                                // The journal entry is still cleared, but the caller gets null
                                // data with the server's message.
                                if (result.optBoolean("_rejected")) {
                                    finish(requestId, result,
                                            (ignored, message) -> cb.result(null,
                                                    result.optString("message")));
                                } else finish(requestId, result, cb);
                            } else retry(pending, attempt, cb, error);
                        }, true);
                    } catch (Exception error) {
                        // Runs on the main thread, because deliver posted this callback there.
                        writing = false;
                        cb.result(null, "操作暂未恢复，请重试");
                    }
                });
    }

    private void retry(JSONObject pending, int attempt, Done cb, String user) {
        // attempt starts at 0, so there is one retry at most: a failure at 0 schedules send with
        // attempt 1 after 800 ms; a failure at 1 gives up with the message, or a default if it is
        // empty.
        if (attempt >= 1 || !current()) {
            writing = false;
            cb.result(null, user == null || user.isEmpty() ? "连接较慢，请重试" : user);
            return;
        }
        main.postDelayed(() -> {
            if (!current()) return;
            try { send(pending, attempt + 1, cb); }
            catch (Exception error) { writing = false; cb.result(null, "操作未完成，请重试"); }
        }, 800);
    }

    /**
     * Clears the entry only if its request_id still matches, so a newer entry is left in place. It
     * then resets writing on the main thread.
     */
    private void finish(String requestId, JSONObject result, Done cb) {
        io.execute(() -> {
            try {
                synchronized (journalLock) {
                    JSONObject current = journal.load();
                    if (requestId.equals(current.optJSONObject("fields") == null
                            ? "" : current.getJSONObject("fields")
                            .optString("request_id"))) {
                        journal.clear();
                    }
                }
                main.post(() -> {
                    writing = false;
                    if (current()) cb.result(result, "");
                });
            } catch (Exception error) {
                main.post(() -> {
                    writing = false;
                    // The server handled the action but the journal could not be updated, so the
                    // user is asked to retry to see the current result.
                    if (current()) cb.result(null, "操作已处理，请重试查看最新结果");
                });
            }
        });
    }

    @Override public void close() {
        // Set first so that any callback already queued fails current().
        closed = true;
        for (Call call : calls) call.cancel();
        calls.clear();
        // Drops pending deliveries and scheduled retries.
        main.removeCallbacksAndMessages(null);
        // Lets journal tasks already submitted run, but the executor accepts no new ones.
        io.shutdown();
    }

}
