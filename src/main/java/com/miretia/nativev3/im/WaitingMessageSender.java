/*
 * Sends queued outbox text messages one at a time while the app is in the foreground and a session
 * is active. trigger runs on the main thread and checks the session capture, connectivity and the
 * backoff deadline. It then scans outbox pages on the chatSendDisk executor for the first eligible
 * row and hands that row to NewImRepository.sendQueued. The send result comes back through
 * onSendResult, which applies backoff, notifies listeners and schedules another pass. Mutable
 * state is changed on the main thread, and background bumps revision so that work still in flight
 * from an earlier run is ignored.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class WaitingMessageSender implements SessionManager.Listener {
    /**
     * Listeners get settled=false when a send starts, and settled=true after SUCCESS or
     * UNKNOWN_WRITE_RESULT.
     */
    public interface Listener { void changed(String convType, long targetId, boolean settled); }
    private final NativeRuntime runtime;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Session capture taken by foreground; passes run only while runtime.sessions.current(owner)
     * holds.
     */
    private SessionManager.Capture owner;
    /**
     * background increments this, so callbacks carrying an older value fail current() and do
     * nothing.
     */
    private volatile long revision;
    private volatile boolean foreground;
    /**
     * busy stays true from the start of a scan until its send result or its empty-scan callback;
     * rescan records triggers that arrive during that time.
     */
    private volatile boolean busy;
    private boolean rescan;
    /**
     * after/afterKey form a (createdAt, clientId) resume cursor; nextTryAt is an elapsedRealtime
     * backoff deadline.
     */
    private long after, nextTryAt;
    private String afterKey = "";
    private volatile String sendingKey = ""; // Written on the worker thread.
    private int connectFailures;
    private ConnectivityManager network;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * A single Runnable instance, so removeCallbacks(retry) can cancel an already scheduled retry.
     */
    private final Runnable retry = this::trigger;

    public WaitingMessageSender(NativeRuntime runtime) {
        this.runtime = runtime; context = runtime.storageContext();
        runtime.sessions.addListener(this);
        runtime.im.addStateObserver(state -> { if ("ready".equals(state)) trigger(); });
    }
    public void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    public boolean isSending(String clientId) {
        return foreground && owner != null && runtime.sessions.current(owner)
                && clientId.equals(sendingKey);
    }
    private boolean current(long value, SessionManager.Capture capture) {
        return foreground && value == revision && runtime.sessions.current(capture);
    }
    /**
     * True while a connect-failure backoff deadline is still in the future.
     */
    public boolean reconnecting() { return nextTryAt > SystemClock.elapsedRealtime(); }
    /**
     * Captive-portal networks and any lookup exception count as offline.
     */
    public boolean connected() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        } catch (Exception ignored) { return false; }
    }
    public void foreground() {
        // Re-posts itself so that all state changes happen on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::foreground); return; }
        if (foreground && owner != null && runtime.sessions.current(owner)) { trigger(); return; }
        // background first drops the old network callback and pending posts and bumps revision
        // before the new capture is taken.
        background(); foreground = true; owner = runtime.sessions.capture();
        if (owner == null) return;
        try {
            network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network any, NetworkCapabilities capabilities) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        main.post(WaitingMessageSender.this::trigger);
                }
            };
            network.registerDefaultNetworkCallback(callback);
        } catch (Exception ignored) { network = null; callback = null; }
        trigger();
    }
    public void background() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::background); return; }
        foreground = false; revision++; busy = false; rescan = false; connectFailures = 0; nextTryAt = 0; sendingKey = "";
        // Clears every pending post on this handler, including delayed retries.
        after = 0; afterKey = ""; main.removeCallbacksAndMessages(null);
        if (network != null && callback != null) try { network.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        network = null; callback = null;
    }
    // A session change stops the sender and drops the old capture; it restarts under the new session if it was running.
    @Override public void changed() {
        boolean wasOn = foreground; background(); owner = null;
        if (!wasOn || runtime.sessions.capture() == null) return;
        foreground();
    }
    public void trigger() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::trigger); return; }
        // Every gate here must pass again on each retry, so a stale or offline retry ends
        // silently.
        if (!foreground || owner == null || !runtime.sessions.current(owner) || !connected()) return;
        if (busy) { rescan = true; return; }
        // Inside backoff, one delayed retry replaces any earlier one; for example, 5000 ms left
        // reschedules retry 5000 ms later.
        long wait = nextTryAt - SystemClock.elapsedRealtime(); if (wait > 0) { main.removeCallbacks(retry); main.postDelayed(retry, wait); return; }
        // Snapshots the state the worker lambda needs, because the fields can change on the main
        // thread meanwhile.
        rescan = false; SessionManager.Capture caller = owner; long value = revision; long cycle = after; String cycleKey = afterKey;
        final AccountOutbox outbox; final NewImRepository repository;
        try { outbox = runtime.outbox(); repository = new NewImRepository(runtime.api, runtime.sessions, outbox); }
        catch (Exception ignored) { return; }
        busy = true;
        try {
            runtime.chatSendDisk.execute(() -> {
                AccountOutbox.Item item = null; long found = cycle; boolean more = false; String foundKey = cycleKey; String conversation = ""; long target = 0;
                try {
                    if (!current(value, caller)) return;
                    int pages = 0;
                    // At most 10 pages of 100 rows, so at most 1000 rows are inspected per pass.
                    while (pages < 10 && item == null) {
                        List<AccountOutbox.Item> rows = outbox.waitingAfter(found, foundKey, 100);
                        more = rows.size() == 100;
                        for (AccountOutbox.Item row : rows) {
                            // The cursor moves past every inspected row, skipped ones included, so
                            // the next page starts after it.
                            found = row.createdAt; foundKey = row.clientId;
                            JSONObject body = new JSONObject(row.body);
                            String type = body.optString("conv_type"), stored = body.optString("target_id");
                            // Only never-attempted text rows for private or group targets, with a
                            // decimal target of 1 to 10 digits, qualify.
                            if (!row.neverAttempted || !"text".equals(body.optString("msg_type"))
                                    || !Arrays.asList("private", "group").contains(type)
                                    || !stored.matches("[1-9][0-9]{0,9}")) continue;
                            long parsed = Long.parseLong(stored);
                            // "2147483648" passes the regex but exceeds Integer.MAX_VALUE and is
                            // skipped; a private message to the caller's own uid is also skipped.
                            if (parsed > 2147483647L || (type.equals("private") && stored.equals(caller.stamp.uid))) continue;
                            String groupId = type.equals("group") ? stored : "0";
                            // A group row must repeat its target in group_id, and a private row
                            // must carry "0".
                            if (!groupId.equals(body.optString("group_id"))) continue;
                            item = row; conversation = type; target = parsed; break;
                        }
                        pages++; if (!more) break;
                    }
                    if (item != null && current(value, caller)) {
                        sendingKey = item.clientId;
                        String senderConversation = conversation; long senderTarget = target;
                        // When sendQueued accepts the row, busy stays true until onSendResult
                        // clears it.
                        if (repository.sendQueued(item, result -> onSendResult(value, caller, senderConversation, senderTarget, result))) {
                            main.post(() -> { if (current(value, caller)) notifyChanged(senderConversation, senderTarget, false); });
                            return;
                        }
                    }
                } catch (Exception ignored) { more = false; }
                boolean hasMore = more; long nextAfter = found; String nextKey = foundKey;
                main.post(() -> {
                    if (!current(value, caller)) return;
                    // A full last page keeps the cursor; otherwise the next scan starts again from
                    // the oldest row.
                    busy = false; sendingKey = ""; after = hasMore ? nextAfter : 0; afterKey = hasMore ? nextKey : "";
                    if (hasMore || rescan) main.post(retry);
                });
            });
        } catch (RejectedExecutionException ignored) { busy = false; main.postDelayed(this::trigger, 1_000); }
    }
    private void onSendResult(long value, SessionManager.Capture caller, String conversation, long target, LegacyApiClient.Result result) {
        // A stale result still re-triggers while in the foreground, so the current run resumes.
        if (!current(value, caller)) { if (foreground) trigger(); return; }
        busy = false; sendingKey = ""; after = 0; afterKey = "";
        // Delays after consecutive connect failures are 1, 2, 4, 8 and 16 s, then 32 s capped to
        // 30 s.
        if ("IM_CONNECT_FAILED".equals(result.errorCode)) nextTryAt = SystemClock.elapsedRealtime() + Math.min(30_000, 1_000L << Math.min(connectFailures++, 5));
        else { nextTryAt = 0; connectFailures = 0; if (result.status == LegacyApiClient.Status.SUCCESS) runtime.dashboard.messageContentChanged(); }
        notifyChanged(conversation, target, result.status == LegacyApiClient.Status.SUCCESS || result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT);
        main.post(retry);
    }
    private void notifyChanged(String conversation, long target, boolean settled) {
        // A throwing listener is ignored so the remaining listeners are still called.
        for (Listener listener : listeners) try { listener.changed(conversation, target, settled); } catch (RuntimeException ignored) {}
    }
}
