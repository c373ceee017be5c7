package com.miretia.nativev3.rtc;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSessionController
        implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    public interface Observer {
        void changed();
        void incoming();
        default void mediaStopping() {}
    }
    public interface DirectoryCallback { void result(boolean ok, JSONObject room, String error); }
    public interface PresenceCallback { void result(PeerAvailability availability); }

    private final SessionManager sessions;
    private final RtcSignalingClient signaling;
    private final Set<Observer> observers = new HashSet<>();
    private final Map<String, DirectoryCallback> directoryCallbacks = new HashMap<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final RtcIceLease iceLease = new RtcIceLease();
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private final Set<Object> availabilityHolders = Collections.newSetFromMap(new IdentityHashMap<>());
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms = new LinkedHashMap<>();
    private boolean selectedLiveRejoin;
    private long liveMembershipCheckAt;
    private String liveResumeKey = "";
    private String state = "服务尚未接通";
    private String createKey = "";
    private String error = "";
    private RtcSignalingClient.Ready ready;
    private JSONObject room, incoming;
    private RtcMediaEngine media;
    private boolean prepared, accepted, connecting, bound, disconnected, iceConfigured, iceInstalling;
    private int iceRefreshRetries;
    private long generation, iceRequests, iceInstalls;
    private Runnable iceApplyTimeout, iceExpiry, iceRefresh, iceTimeout;

    private boolean currentIce() {
        return iceConfigured && !iceInstalling && room != null && iceLease.current(
                room.optString("id"), room.optString("epoch"), SystemClock.elapsedRealtime());
    }

    private void requestIce() {
        if (room == null || ready == null || media == null || !prepared || !accepted
                || !members(room).contains(uid()) || iceLease.awaiting() || iceInstalling) return;
        // The scope is recorded as "id:epoch", so a response for the same room in another epoch
        // does not match.
        String requestId = UUID.randomUUID().toString(), scope = room.optString("id") + ":" + room.optString("epoch");
        long owner = generation;
        // The lease is marked awaiting before sending, which blocks concurrent requests. The
        // send-failure and timeout paths go through retryIceRefresh to release it.
        iceLease.begin(requestId, room.optString("id"), room.optString("epoch"),
                SystemClock.elapsedRealtime());
        iceRequests += 1;
        try {
            JSONObject get = new JSONObject().put("type", "get_ice").put("request_id", requestId)
                    .put("room_id", room.optString("id")).put("epoch", room.optString("epoch"));
            // The command is registered before sending so a fast reply can find it. It is removed
            // again if the send fails.
            roomCommands.put(requestId, new RoomCommand("get_ice", scope));
            if (!signaling.send(get)) {
                roomCommands.remove(requestId);
                retryIceRefresh(requestId, "正在重新获取直播连接配置…");
                return;
            }
            if (!bound) state = "正在核对当前房间媒体配置…";
            if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
            iceTimeout = () -> {
                // The generation check keeps a timer from an earlier session from acting.
                // pending(requestId) makes it a no-op once a response has been accepted.
                if (owner == generation && iceLease.pending(requestId)) {
                    roomCommands.remove(requestId);
                    retryIceRefresh(requestId, "直播连接配置暂未返回，正在重试…");
                }
            };
            iceTimers.postDelayed(iceTimeout, 15_000L);
        } catch (Exception e) {
            roomCommands.remove(requestId);
            iceFailure("房间媒体配置请求未确认，媒体已停止");
        }
    }

    private void installIce(JSONObject msg) {
        String requestId = msg.optString("request_id");
        // Replies that are not the pending request, or that are for another room or epoch, are
        // ignored without changing state.
        if (!iceLease.pending(requestId) || room == null || ready == null || media == null
                || !prepared || !accepted || !members(room).contains(uid())
                || !room.optString("id").equals(msg.optString("room_id"))
                || !room.optString("epoch").equals(msg.optString("epoch"))) return;
        roomCommands.remove(requestId);
        try {
            Object rawServerTime = msg.opt("server_time");
            Object rawExpiresAt = msg.opt("expires_at");
            // server_time must be an integral JSON number. expires_at must be present and either
            // integral or JSON null, which becomes a null expiry. Doubles, strings or a missing
            // key all end in iceFailure through the catch.
            if (!((rawServerTime instanceof Long) || (rawServerTime instanceof Integer))
                    || !msg.has("expires_at")
                    || !(rawExpiresAt == JSONObject.NULL
                            || rawExpiresAt instanceof Long || rawExpiresAt instanceof Integer)) {
                throw new JSONException("Missing ICE time evidence");
            }
            long serverTime = ((Number) rawServerTime).longValue();
            Long expiresAt = rawExpiresAt == JSONObject.NULL ? null
                    : ((Number) rawExpiresAt).longValue();
            RtcIceConfiguration config = RtcIceConfiguration.parse(msg.optJSONArray("ice_servers"), true);
            if (!iceLease.accept(requestId, room.optString("id"), room.optString("epoch"),
                    serverTime, expiresAt, config.hasTurn,
                    SystemClock.elapsedRealtime())) {
                throw new JSONException("ICE response scope or lease expired");
            }
            if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
            iceTimeout = null;
            // While installing, requestIce and currentIce both refuse, so refresh timers cannot
            // start a second request over a half-applied configuration.
            iceInstalling = true;
            long owner = generation;
            String scope = room.optString("id"), epoch = room.optString("epoch");
            iceApplyTimeout = () -> {
                if (owner == generation && iceInstalling) {
                    iceFailure("媒体配置未能及时生效，媒体已停止");
                }
            };
            iceTimers.postDelayed(iceApplyTimeout, 15_000L);
            media.updateIceServers(config.servers, applied -> {
                // The engine callback can arrive after the room, epoch or generation has changed.
                // A stale result is dropped without touching timers or state.
                if (owner != generation || room == null
                        || !scope.equals(room.optString("id")) || !epoch.equals(room.optString("epoch"))) return;
                if (iceApplyTimeout != null) iceTimers.removeCallbacks(iceApplyTimeout);
                iceApplyTimeout = null;
                iceInstalling = false;
                // The lease is checked again after applying, since the install may have taken long
                // enough for it to expire.
                if (!applied || !iceLease.current(scope, epoch, SystemClock.elapsedRealtime())) {
                    iceFailure("当前媒体配置未能生效或已过期，媒体已停止");
                    return;
                }
                iceConfigured = true;
                iceInstalls += 1;
                iceRefreshRetries = 0;
                scheduleIce();
                applyRoom();
                changedUi();
            });
        } catch (Exception ignored) {
            iceFailure("当前房间媒体配置无效或已过期，媒体已停止");
        }
    }

    private void scheduleIce() {
        if (iceRefresh != null) iceTimers.removeCallbacks(iceRefresh);
        if (iceExpiry != null) iceTimers.removeCallbacks(iceExpiry);
        long owner = generation, now = SystemClock.elapsedRealtime();
        iceRefresh = () -> {
            // Refresh runs only while the lease is still current. Once it has lapsed, the expiry
            // timer handles the stop instead.
            if (owner == generation && currentIce()) requestIce();
        };
        iceExpiry = () -> {
            if (owner == generation && !currentIce())
                iceFailure("媒体配置已到期，媒体已停止；请本人核对后重新加入原房间");
        };
        // Refresh waits at least 1 s, so a zero or negative refresh delay cannot loop requests
        // back to back. Expiry fires at the lease's remaining time.
        iceTimers.postDelayed(iceRefresh, Math.max(1_000L, iceLease.refreshDelay(now)));
        iceTimers.postDelayed(iceExpiry, iceLease.remaining(now));
    }

    // A live room with a still valid lease keeps its media and retries with backoff.
    private void retryIceRefresh(String requestId, String display) {
        long now = SystemClock.elapsedRealtime();
        // Retrying is allowed only while a live room still holds an installed, unexpired lease
        // with more than 5 s left. Anything else stops media at once rather than running on an
        // expiring configuration.
        if (room == null || !"live".equals(room.optString("mode")) || !iceConfigured || iceInstalling
                || !iceLease.current(room.optString("id"), room.optString("epoch"), now)
                || iceLease.remaining(now) <= 5_000L) {
            iceFailure("直播连接配置未能确认，请重新进入群聊");
            return;
        }
        iceLease.abandonPending(requestId);
        roomCommands.remove(requestId);
        if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
        iceTimeout = null;
        if (iceRefresh != null) iceTimers.removeCallbacks(iceRefresh);
        long owner = generation;
        iceRefresh = () -> {
            if (owner == generation && currentIce()) {
                requestIce();
            }
        };
        // Backoff doubles per consecutive retry and caps at 8 s: retries 0, 1, 2, 3+ wait 1, 2, 4,
        // 8 s. The counter resets only after a successful install or clearIce.
        iceTimers.postDelayed(iceRefresh, Math.min(8_000L, 1_000L << Math.min(iceRefreshRetries++, 3)));
        state = display;
        changedUi();
    }

    private void iceFailure(String reason) {
        stopMedia();
        disconnected = true;
        state = error = reason;
        changedUi();
    }

    private void cancelPendingIceRequest() {
        String requestId = iceLease.pendingRequest();
        iceLease.abandonPending(requestId);
        roomCommands.remove(requestId);
        if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
        iceTimeout = null;
    }

    private void clearIce() {
        // The pending request id is read before iceLease.clear() drops it.
        roomCommands.remove(iceLease.pendingRequest());
        if (iceRefresh != null) iceTimers.removeCallbacks(iceRefresh);
        if (iceExpiry != null) iceTimers.removeCallbacks(iceExpiry);
        if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
        if (iceApplyTimeout != null) iceTimers.removeCallbacks(iceApplyTimeout);
        iceApplyTimeout = iceRefresh = iceExpiry = iceTimeout = null;
        iceConfigured = iceInstalling = false;
        iceRefreshRetries = 0;
        iceLease.clear();
    }

    private void changedUi() {
        // Observers are iterated over a copy so one can add or remove observers inside changed().
        for (Observer o : new ArrayList<>(observers)) o.changed();
    }

    private String mediaError(String code) {
        switch (code) {
            case "NATIVE_MEDIA_UNAVAILABLE": case "VIDEO_RENDERER_UNAVAILABLE": case "NATIVE_MEDIA_ERROR":
                return "音视频暂不可用，请重新进入后重试";
            case "AUDIO_FOCUS_INTERRUPTED":
                return "其他应用正在使用声音，麦克风已暂停，请点击重新开启";
            case "PLAYBACK_FOCUS_INTERRUPTED": case "PLAYBACK_FOCUS_UNAVAILABLE":
                return "收听已暂停，请点击继续收听";
            case "CAMERA_PERMISSION_REQUIRED": return "请允许使用相机后重试";
            case "MIC_PERMISSION_REQUIRED": return "请允许使用麦克风后重试";
            case "CAMERA_DISCONNECTED": return "相机已断开，请重新连接";
            case "LOCAL_AUDIO_DECODER_UNAVAILABLE": return "正在恢复本机声音，请稍候";
            // Unknown codes fall back to a generic retry message.
            default: return "音视频连接暂不可用，请稍后重试";
        }
    }

    @Override public void changed() {
        clearInterruptedKtvSong();
        selectedLiveRejoin = false;
        liveMembershipCheckAt = 0L;
        recentGroupRooms.clear();
        listening.clear();
        liveResumeKey = "";
        cancelLiveResume();
        availabilityHolders.clear();
        clearPresence();
        // Media stops before signaling, so nothing is left sending on a connection that is being
        // torn down.
        stopMedia();
        signaling.stop();
        // Callbacks are invoked over a copy because a callback may start a new directory request.
        // Every waiting caller receives a failure before the map is cleared.
        for (DirectoryCallback callback : new ArrayList<>(directoryCallbacks.values()))
            callback.result(false, null, "账号或连接已变化");
        directoryCallbacks.clear();
        roomCommands.clear();
        connecting = false;
        ready = null;
        room = incoming = null;
        accepted = false;
        createKey = "";
        state = "账号已变化，媒体已停止";
        changedUi();
    }

    @Override public void close() {
        // Reset runs first, while still registered, and only then is the listener detached and
        // signaling closed.
        changed();
        sessions.removeListener(this);
        signaling.close();
    }

    private static final class RoomCommand {
        final String type, scope;
        RoomCommand(String type, String scope) {
            this.type = type; this.scope = scope;
        }
    }

    private static final class RecentGroupRoom {
        final JSONObject summary; final long at;
        RecentGroupRoom(JSONObject summary, long at) { this.summary = summary; this.at = at; }
    }
}
