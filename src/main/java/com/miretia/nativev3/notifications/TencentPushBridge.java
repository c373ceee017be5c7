/*
 * Keeps one signed-in user's Tencent push registration and the backend delivery binding that
 * matches it. All state changes happen on the main looper. reconcile() registers the SDK when
 * consent, a session and both notification switches are present, and bind() then posts push_bind.
 * When those conditions lapse, it unregisters the SDK and retires the binding. The counters
 * operation, bindOperation and fallbackOperation tag each asynchronous call, so replies and
 * timeouts from a superseded attempt are ignored. Pushes, notification taps and polled pending
 * events are checked with PushRoutePolicy, confirmed with push_receipt, and then shown or opened.
 */
package com.miretia.nativev3.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.MomentsNotificationsFragment;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushListener;
import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.qcloud.tim.push.TIMPushMessage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one user's Tencent client registration and backend delivery binding.
 */
public final class TencentPushBridge implements SessionManager.Listener {
    private final Context context;
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final NativeMessageNotifications notifications;
    /**
     * SDK and network callbacks post to this handler before touching any field, so the fields
     * below are only read or written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Installation ID kept across launches. It is empty if it could not be stored, and then
     * wanted() is false and push stays off.
     */
    private final String install;
    /**
     * A weak reference, so a destroyed activity is not retained. While it returns null no activity
     * is in the foreground, which enables the background poll.
     */
    private WeakReference<MainActivity> foreground = new WeakReference<>(null);
    /**
     * Registration ID from the SDK. bind() requires it to be 16 to 256 printable characters.
     */
    private String registration = "";
    private String pendingExt = "";
    /**
     * Random key created for each registration and sent with push_bind, push_unbind and
     * push_status.
     */
    private String binding = "";
    /**
     * The SDK listener is added once per bridge and resetProvider() does not remove it.
     */
    private boolean listenerAdded;
    /**
     * True from the start of SDK registration until resetProvider(). It switches reconcile()
     * between the setup path and the maintenance path.
     */
    private boolean providerStarted;
    /**
     * Set only when the server confirms both bound and delivery_enabled. channelReady() requires
     * it.
     */
    private boolean cloudReady;
    /**
     * True while an SDK register or unregister call is in flight. reconcile() returns at once
     * while it is set.
     */
    private boolean busy;
    private boolean fallbackBusy;
    private boolean mutesDirty;
    private boolean mutesBusy;
    private boolean bindBusy;
    /**
     * Elapsed-realtime time of the last registration attempt. A value of 0 lifts the 60-second
     * throttle.
     */
    private long lastAttempt;
    /**
     * Start time of the last push_bind. Setting it to 0 makes the next maintenance pass bind at
     * once.
     */
    private long lastBind;
    /**
     * Generation counters. Each is bumped to start or invalidate an async call, and a reply acts
     * only if its captured value still matches.
     */
    private int operation;
    private int bindOperation;
    private int fallbackOperation;
    /**
     * Text that status() returns while the user has consented but the channel is not ready.
     */
    private String connectionNote = "正在连接";
    /**
     * The session capture that the SDK was registered for. It is compared with sessions.current()
     * to detect a change of user.
     */
    private SessionManager.Capture registered;
    /**
     * Ticks every 15 seconds for the life of the bridge and reschedules itself even when push is
     * not wanted. This lets a later sign-in or consent be picked up without any other trigger.
     */
    private final Runnable retryConnection = new Runnable() {
        @Override public void run() {
            if (wanted()) {
                reconcile();
                reconcileBackground();
            }
            main.postDelayed(this, 15_000L);
        }
    };
    private final TIMPushListener listener = new TIMPushListener() {
        @Override
        public void onRecvPushMessage(TIMPushMessage message) {
            String extension = message.getExt();
            // Null extensions and extensions longer than 1024 characters are dropped before the
            // hop to the main thread.
            if (extension != null && extension.length() <= 1024) {
                main.post(() -> receive(extension));
            }
        }

        @Override
        public void onNotificationClicked(String extension) {
            // The tap is stored and opened only when an activity is in the foreground. A second
            // tap before that replaces the first.
            main.post(() -> {
                if (extension != null && extension.length() <= 1024) {
                    pendingExt = extension;
                    openPending();
                }
            });
        }
    };

    public TencentPushBridge(Context context, SessionManager sessions,
                             LegacyApiClient api, NativeMessageNotifications notifications) {
        // The application context is kept so that this long-lived bridge does not hold an
        // activity.
        this.context = context.getApplicationContext();
        this.sessions = sessions;
        this.api = api;
        this.notifications = notifications;
        SharedPreferences prefs = context.getSharedPreferences("push-install-v1", 0);
        String existing = prefs.getString("installation", "");
        // A stored ID is reused only if it is 36 characters of lowercase hex and dashes, the shape
        // produced by UUID.toString(). Anything else is replaced with a new UUID.
        String fresh = existing.matches("[a-f0-9-]{36}")
                ? existing : UUID.randomUUID().toString();
        if (!fresh.equals(existing)) {
            // commit() writes synchronously. If it fails, install stays empty so nothing is bound
            // with an ID that would not survive a restart.
            if (!prefs.edit().putString("installation", fresh).commit()) fresh = "";
        }
        install = fresh;
        sessions.addListener(this);
        notifications.setCloudAlertOwner(this::ownsAlerts);
        main.postDelayed(retryConnection, 15_000L);
    }

    /**
     * Consent and the seen-event history are stored per uid, so each account keeps its own
     * consent.
     */
    private SupportTextDraftStore store(String uid) {
        return new SupportTextDraftStore(context, uid, "tencent-push-consent-v1");
    }

    public boolean consented() {
        SessionManager.Capture capture = sessions.capture();
        if (capture == null) return false;
        try {
            // Any failure to load the store counts as no consent.
            return store(capture.stamp.uid).load().optBoolean("allowed", false);
        } catch (Exception reason) {
            return false;
        }
    }

    private boolean channelReady() {
        // Ready requires server confirmation, the registered capture still being the current
        // session, consent, and both notification switches on.
        if (cloudReady) {
            SessionManager.Capture owner = registered;
            return owner != null && sessions.current(owner) && consented()
                    && notifications.enabled() && notifications.systemAllowed();
        }
        return false;
    }

    public String status() {
        // Checks are made in priority order: system permission, then the in-app switch, then
        // readiness, then consent. For example, a user who has consented but is not yet bound gets
        // connectionNote.
        if (!notifications.systemAllowed()) return "系统通知未允许";
        if (!notifications.enabled()) return "聊天消息提醒已关闭";
        if (channelReady()) return "在线通知已就绪";
        return consented() ? connectionNote : "在线消息通知未开启";
    }

    public void askConsent(MainActivity anchor, Runnable onComplete) {
        // Works as a toggle: when consent already exists, it is revoked without a dialog.
        if (consented()) {
            setConsent(false);
            onComplete.run();
            return;
        }
        new AlertDialog.Builder(anchor)
                .setTitle("开启在线消息通知")
                .setMessage("通过腾讯云中国区接收私聊、官方通知、群聊及社区互动提醒。会向腾讯云提供应用信息、推送设备标识、设备和网络信息；聊天正文仅从热爱国内服务器核对获取。通知显示发信人和消息内容，锁屏显示由手机系统控制。可随时关闭，会话免打扰继续生效。此版本仅支持应用进程存活时提醒。")
                .setNegativeButton("暂不开启", null)
                .setPositiveButton("同意并开启", (dialog, which) -> {
                    // Consent is saved only from the positive button. onComplete runs on dismiss
                    // whichever button was pressed.
                    if (setConsent(true)) refresh();
                })
                .setOnDismissListener(dialog -> onComplete.run())
                .show();
    }

    private boolean setConsent(boolean allowed) {
        SessionManager.Capture capture = sessions.capture();
        // Returns false when there is no session or the store fails. On success, changed()
        // rebuilds state for the new consent value.
        if (capture == null) return false;
        try {
            JSONObject state = store(capture.stamp.uid).load();
            state.put("allowed", allowed);
            store(capture.stamp.uid).save(state);
            changed();
            return true;
        } catch (Exception reason) {
            return false;
        }
    }

    @Override
    public void changed() {
        main.post(() -> {
            // Runs on session or consent changes. It clears any online notice, drops readiness and
            // any pending tap, voids an in-flight bind and lifts the throttle so reconcile()
            // re-evaluates at once.
            OnlinePushNotice.clear(context);
            cloudReady = false;
            pendingExt = "";
            bindOperation++; bindBusy = false; lastAttempt = 0; reconcile();
        });
    }

    public void refresh() {
        main.post(this::reconcile);
    }

    private boolean wanted() {
        // Push is disabled if any one of these fails: install is empty, there is no session, there
        // is no consent, or either notification switch is off.
        return !install.isEmpty() && sessions.capture() != null && consented()
                && notifications.enabled() && notifications.systemAllowed();
    }

    private void resetProvider() {
        // The binding is retired first because registered and binding are cleared just below.
        // Bumping all three counters turns every outstanding reply and timeout into a no-op.
        retireBinding(registered, binding); operation++; bindOperation++; fallbackOperation++;
        fallbackBusy = false; busy = false; bindBusy = false; providerStarted = false;
        cloudReady = false; registered = null; registration = ""; binding = "";
        lastBind = 0;
    }

    /** Marks a provider call in flight; the provider is reset if it has not finished after 30 seconds. */
    private int beginFlight() {
        // The returned flight must equal operation when a callback runs. The timeout fires only if
        // that same flight is still busy after 30 seconds.
        busy = true;
        int flight = ++operation;
        main.postDelayed(() -> {
            if (busy && flight == operation) {
                // Setting lastAttempt after the reset holds back the next registration attempt for
                // 60 seconds.
                resetProvider(); connectionNote = "连接超时，正在重试"; lastAttempt = SystemClock.elapsedRealtime();
            }
        }, 30_000L);
        return flight;
    }

    private void reconcile() {
        if (busy) return;
        if (providerStarted) {
            SessionManager.Capture owner = registered;
            // Maintenance path: tear down when push is no longer wanted or the session changed
            // since registration.
            if (!wanted() || owner == null || !sessions.current(owner)) {
                cloudReady = false;
                int flight = beginFlight();
                // The server binding is retired before the SDK unregister result arrives, using
                // the binding key that is current now.
                retireBinding(registered, binding);
                TIMPushManager.getInstance().unRegisterPush(new TIMPushCallback<Object>() {
                    @Override public void onSuccess(Object value) { main.post(() -> {
                        if (flight != operation) return;
                        resetProvider();
                        // After a clean unregister, clearing lastAttempt lets the setup path
                        // register the new user at once if push is wanted.
                        lastAttempt = 0;
                        reconcile();
                    }); }
                    @Override public void onError(int code, String description, Object value) {
                        main.post(() -> {
                        if (flight != operation) return;
                        resetProvider(); connectionNote = "正在重新连接";
                        // An unregister failure also resets state, but the next reconcile() is
                        // delayed by 2 seconds.
                        lastAttempt = 0; main.postDelayed(TencentPushBridge.this::reconcile, 2_000L);
                        });
                    }
                });
                return;
            }
            // Rebinds every 5 minutes, or every 15 seconds while not ready. For example, with
            // lastBind 20 seconds ago and cloudReady false it binds; with cloudReady true it waits
            // for 300 seconds.
            if (SystemClock.elapsedRealtime() - lastBind > 300_000L
                    || (!cloudReady && SystemClock.elapsedRealtime() - lastBind > 15_000L)) {
                bind(owner);
            }
            return;
        }
        if (!wanted()) return;
        long now = SystemClock.elapsedRealtime();
        // The setup path runs at most once per 60 seconds unless lastAttempt was reset to 0.
        if (lastAttempt > 0 && now - lastAttempt < 60_000L) return;
        lastAttempt = now;
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) return;
        try {
            JSONObject identity;
            try (InputStream input = context.getAssets()
                    .open("tencent-push-client.json")) {
                // Reads at most 4097 bytes. Filling all 4097 means the asset is over 4096 bytes,
                // and setup then stops without parsing it.
                byte[] bytes = new byte[4097]; int offset = 0;
                while (offset < bytes.length) {
                    int count = input.read(bytes, offset, bytes.length - offset);
                    if (count <= 0) break; offset += count;
                }
                if (offset > 4096) return;
                identity = new JSONObject(new String(bytes, 0, offset,
                        StandardCharsets.UTF_8));
            }
            // The config must carry this exact app ID and region value, otherwise setup stops. The
            // same ID is passed to register() below.
            if (identity.optInt("sdk_app_id") != 1_600_170_342
                    || !"中国".equals(identity.optString("region"))) return;
            connectionNote = "正在连接"; int flight = beginFlight();
            registered = owner;
            // Each registration gets a new binding key, and bumping bindOperation voids any bind
            // reply made under an older key.
            providerStarted = true; binding = UUID.randomUUID().toString(); bindOperation++;
            if (!listenerAdded) {
                TIMPushManager.getInstance().addPushListener(listener);
                listenerAdded = true;
            }
            TIMPushManager.getInstance().disablePostNotificationInForeground(true);
            TencentOnlineRegistration.register(context, 1_600_170_342,
                    identity.getString("client_key"),
                    new TIMPushCallback<Object>() {
                        @Override public void onSuccess(Object value) { main.post(() -> {
                            if (flight != operation) return;
                            // A non-String value leaves registration empty, which bind() then
                            // rejects.
                            registration = value instanceof String ? (String) value : "";
                            busy = false;
                            // If the user changed during registration, reconcile() takes the
                            // maintenance path and tears everything down.
                            if (sessions.current(owner) && wanted()) bind(owner); else reconcile();
                        }); }
                        @Override public void onError(int code, String description, Object value) {
                            main.post(() -> {
                            if (flight != operation) return;
                            // After a registration error, the next attempt comes from the retry
                            // tick once the 60-second throttle has passed.
                            resetProvider(); connectionNote = "暂未连通，正在重试";
                            });
                        }
                    });
        } catch (Exception reason) {
            // A missing asset, malformed JSON or a missing client_key lands here, and the
            // 60-second throttle spaces out the retries.
            busy = false; cloudReady = false;
        }
    }

    private void bind(SessionManager.Capture owner) {
        if (bindBusy || owner == null || !sessions.current(owner)
                || !wanted() || !registration.matches("[!-~]{16,256}")) return;
        // boundAttempt is a snapshot: the reply applies only if no newer bind or new binding key
        // has appeared since.
        int attempt = ++bindOperation; String boundAttempt = binding; bindBusy = true;
        lastBind = SystemClock.elapsedRealtime();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("install_id", install); fields.put("binding_id", binding);
        fields.put("registration_id", registration); fields.put("package_name", context.getPackageName());
        // Mute preferences are sent again with every bind.
        syncMutes();
        api.post("api_new_im.php", "push_bind", fields, result -> {
            if (attempt != bindOperation || !boundAttempt.equals(binding)) return;
            bindBusy = false;
            if (sessions.current(owner) && wanted()) {
                // Both flags must be true. For example, bound true with delivery_enabled false
                // leaves cloudReady false, so the 15-second rebind cadence continues.
                boolean bound = result.status == LegacyApiClient.Status.SUCCESS && result.data != null
                        && result.data.optBoolean("bound") && result.data.optBoolean("delivery_enabled");
                cloudReady = bound; if (!bound) connectionNote = "暂未完成连接，正在重试";
            }
        });
        main.postDelayed(() -> {
            // After 20 seconds with no reply, the bind is abandoned and bindOperation is bumped so
            // that a late reply is ignored.
            if (attempt == bindOperation && bindBusy) {
                bindBusy = false; bindOperation++; cloudReady = false; connectionNote = "连接超时，正在重试";
            }
        }, 20_000L);
    }

    /** Asks the server to drop a delivery binding; the response is ignored. */
    private void retireBinding(SessionManager.Capture owner, String boundAttempt) {
        if (owner == null || boundAttempt.isEmpty()) return;
        // The request carries the captured owner's token, so it can unbind a user who is no longer
        // the current session.
        FormBody body = new FormBody.Builder().add("action", "push_unbind")
                .add("token", owner.tokenForRequest()).add("install_id", install)
                .add("binding_id", boundAttempt).build();
        Request request = new Request.Builder()
                .url(OriginPolicy.endpoint("api_new_im.php", false))
                .post(body).build();
        api.socketClient().newCall(request).enqueue(new Callback() {
            // The response is closed only to release the connection; its contents are not read.
            @Override public void onResponse(Call call, Response response) { response.close(); }
            @Override public void onFailure(Call call, IOException reason) {}
        });
    }

    public void syncMutes() {
        // Calls made while a send is in flight only mark the state dirty, and they are merged into
        // one follow-up send after the reply.
        main.post(() -> { mutesDirty = true; sendMutes(); });
    }

    private void sendMutes() {
        if (mutesBusy || !mutesDirty || !wanted()) return;
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) return;
        try {
            String fingerprint = new ConversationPreferences(context, owner.stamp.uid).muteSnapshot();
            // mutesDirty is cleared before sending, so changes made during the request set it
            // again and trigger another send.
            mutesBusy = true; mutesDirty = false;
            api.post("api_new_im.php", "push_mutes", Collections.singletonMap("mutes", fingerprint), result -> {
                mutesBusy = false;
                if (sessions.current(owner) && mutesDirty) sendMutes();
            });
            main.postDelayed(() -> {
                // This 15-second check frees the busy flag only if the session has changed in the
                // meantime.
                if (!sessions.current(owner)) {
                    mutesBusy = false;
                    if (mutesDirty) sendMutes();
                }
            }, 15_000L);
        } catch (Exception reason) {
            mutesBusy = false;
        }
    }

    private void receive(String extension) {
        // Drops the payload unless the channel is ready for the current user.
        SessionManager.Capture owner = sessions.capture();
        if (owner == null || !channelReady()) return;
        try {
            JSONObject fields = new JSONObject(extension);
            String event = fields.optString("event");
            if (!PushRoutePolicy.owns(owner.stamp.uid, fields.optString("uid"),
                    fields.optInt("v"), event)) return;
            api.post("api_new_im.php", "push_receipt", Collections.singletonMap("event_id", event), result -> {
                if (!sessions.current(owner) || !channelReady()
                        || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
                String kind = result.data.optString("kind");
                String type = PushRoutePolicy.conversation(kind,
                        result.data.optLong("target_id"), result.data.optLong("message_id"));
                // A non-empty conversation type marks a chat event. These go to the chat
                // notifications without the seen-event check below.
                if (!type.isEmpty()) {
                    try {
                        JSONObject content = new JSONObject().put("type", "new_message")
                                .put("provider", "miretia-newim-v1").put("conv_type", type)
                                .put("msg_id", result.data.get("message_id"))
                                .put("sender_id", result.data.get("sender_id"));
                        if (type.equals("group")) content.put("group_id", result.data.get("target_id"));
                        notifications.push(owner.stamp.uid, content);
                    } catch (Exception ignored) { }
                    return;
                }
                // Non-chat events are deduplicated per user, so a repeated event ID shows nothing.
                if (!rememberEvent(owner.stamp.uid, event)) return;
                OnlinePushNotice.show(context, event, extension, result.data.optString("title",
                        "热爱"), result.data.optString("body", "你有新的热爱动态"),
                        kind, result.data.optLong("target_id"));
            });
        } catch (Exception ignored) { }
    }

    private boolean rememberEvent(String uid, String event) {
        try {
            SupportTextDraftStore owned = store(uid);
            JSONObject fields = owned.load();
            JSONArray seen = fields.optJSONArray("seen_events");
            if (seen == null) seen = new JSONArray();
            for (int slot = 0; slot < seen.length(); slot++) {
                if (event.equals(seen.optString(slot))) return false;
            }
            JSONArray trimmed = new JSONArray();
            // Keeps the newest 255 IDs plus the new one, so at most 256 are stored. For example,
            // with 300 stored, slots 45 to 299 are kept.
            for (int slot = Math.max(0, seen.length() - 255); slot < seen.length(); slot++) {
                trimmed.put(seen.getString(slot));
            }
            trimmed.put(event); fields.put("seen_events", trimmed);
            owned.save(fields); return true;
        } catch (Exception reason) { return false; }
    }

    public void foreground(MainActivity activity) {
        foreground = new WeakReference<>(activity);
        Intent intent = activity.getIntent();
        // Notification taps arrive through an action tied to the package. The extra and the action
        // are cleared so that a recreated activity does not open the tap again.
        if (intent != null && (context.getPackageName() + ".ONLINE_PUSH_OPEN").equals(intent.getAction())) {
            String extension = intent.getStringExtra("online_push_ext");
            intent.removeExtra("online_push_ext"); intent.setAction(null);
            if (extension != null && extension.length() <= 1024) pendingExt = extension;
        }
        refresh(); openPending();
    }

    public void background(MainActivity activity) {
        // Clears the reference only if it still points at this activity, so a late stop of an
        // older activity does not erase a newer one.
        if (foreground.get() == activity) foreground.clear();
        main.postDelayed(this::reconcileBackground, 3_000L);
    }

    private void reconcileBackground() {
        // Polls only while the app is running with no activity visible and the channel is ready.
        if (fallbackBusy || foreground.get() != null || !channelReady()) return;
        SessionManager.Capture owner = registered;
        String key = binding;
        int attempt = ++fallbackOperation; fallbackBusy = true;
        HashMap<String, String> fields = new HashMap<>();
        fields.put("install_id", install); fields.put("binding_id", key);
        api.post("api_new_im.php", "push_status", fields, result -> {
            if (attempt != fallbackOperation) return;
            fallbackBusy = false;
            if (!sessions.current(owner) || !key.equals(binding) || foreground.get() != null
                    || !channelReady() || result.status != LegacyApiClient.Status.SUCCESS
                    || result.data == null) return;
            JSONArray events = result.data.optJSONArray("pending_events");
            if (events == null) return;
            // Events are walked from last to first. Each one is rebuilt as a version-1 payload for
            // the current uid and passed through receive(), so the same checks and deduplication
            // apply.
            for (int slot = events.length() - 1; slot >= 0; slot--) {
                try {
                    String event = events.getString(slot);
                    if (PushRoutePolicy.owns(owner.stamp.uid, owner.stamp.uid, 1, event)) {
                        receive(new JSONObject().put("v", 1).put("uid", owner.stamp.uid)
                                .put("event", event).toString());
                    }
                } catch (Exception ignored) { }
            }
        });
        // After 20 seconds the poll is abandoned, and its late reply is ignored.
        main.postDelayed(() -> { if (attempt == fallbackOperation) { fallbackOperation++; fallbackBusy = false; } }, 20_000L);
    }

    private void openPending() {
        MainActivity anchor = foreground.get();
        SessionManager.Capture owner = sessions.capture();
        // pendingExt is consumed before the request, so each tap is opened at most once.
        if (anchor == null || anchor.isFinishing() || owner == null || pendingExt.isEmpty()) return;
        String extension = pendingExt; pendingExt = "";
        try {
            JSONObject fields = new JSONObject(extension);
            String event = fields.optString("event");
            if (!PushRoutePolicy.owns(owner.stamp.uid, fields.optString("uid"),
                    fields.optInt("v"), event)) return;
            api.post("api_new_im.php", "push_receipt", Collections.singletonMap("event_id", event), result -> {
                // The reply is discarded if the foreground activity changed or is finishing.
                if (!sessions.current(owner) || foreground.get() != anchor || anchor.isFinishing()
                        || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
                String kind = result.data.optString("kind"); long target = result.data.optLong("target_id");
                String type = PushRoutePolicy.conversation(kind, target,
                        result.data.optLong("message_id"));
                // Routing order: private chat, then group chat, then community notifications;
                // anything else switches to root tab 3.
                if (type.equals("private")) {
                    anchor.openChat("private", target, "私聊");
                } else if (type.equals("group")) {
                    anchor.openChat("group", target, "群聊");
                } else if (PushRoutePolicy.community(kind, target, result.data.optLong("message_id"))) {
                    anchor.show(new MomentsNotificationsFragment(), true);
                } else {
                    anchor.switchRootTab(3);
                }
            });
        } catch (Exception ignored) { }
    }

    public boolean ownsAlerts() {
        // Passed to notifications as the cloud alert owner check in the constructor. It returns
        // false in every case.
        return false;
    }
}
