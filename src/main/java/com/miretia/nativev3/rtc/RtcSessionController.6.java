package com.miretia.nativev3.rtc;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.miretia.nativev3.session.SessionManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoSink;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    public interface DirectoryCallback { void result(boolean ok, JSONObject page, String error); }
    private final RtcSignalingClient signaling;
    private final Map<String, DirectoryCallback> directoryCallbacks = new HashMap<>();
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private RtcSignalingClient.Ready ready;
    private JSONObject incoming;
    private JSONObject room;
    private RtcMediaEngine media;
    private boolean accepted;
    private boolean prepared;
    private boolean bound;
    private boolean backgroundListeningServiceRequested;
    private boolean microphoneMuted;
    private long qaInspectAt;
    private String qaHybridMetrics = "";
    private boolean connecting; private boolean disconnected;
    private String state = "服务尚未接通"; private String createKey = "";
    private String mode = ""; private String error = "";
    private final java.util.Map<String, String> transports = new java.util.HashMap<>();
    private final java.util.Map<String, Long> evidence = new java.util.HashMap<>();
    private String liveResumeKey = "";
    private final Set<Object> availabilityHolders = Collections.newSetFromMap(new IdentityHashMap<>());
    private long liveMembershipCheckAt;
    private boolean selectedLiveRejoin;
    private static final class RecentGroupRoom {
        final JSONObject summary;
        final long at;
        RecentGroupRoom(JSONObject summary, long at) { this.summary = summary; this.at = at; }
    }
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms = new LinkedHashMap<>();

    // 缓存的群直播摘要只在 8 秒内有效，取出即移除。
    public JSONObject takeRecentGroupRoom(long groupId) {
        RecentGroupRoom offer = recentGroupRooms.remove(groupId);
        return offer != null && controlReady()
                && SystemClock.elapsedRealtime() - offer.at < 8000L ? offer.summary : null;
    }

    private void cacheDirectory(long groupId, JSONObject page) {
        if (page != null && page.optLong("group_id") == groupId) {
            recentGroupRooms.remove(groupId);
            List<JSONObject> rooms = GroupLiveRooms.activeIn(
                    page.optJSONArray("items"), groupId);
            if (rooms.size() == 1 && !page.optBoolean("has_more")) {
                cacheActiveRoom(groupId, rooms.get(0));
            }
        }
    }

    private boolean cacheActiveRoom(long groupId, JSONObject room) {
        if (room == null || groupId <= 0 || room.optLong("group_id") != groupId
                || !"live".equals(room.optString("mode"))
                || !"active".equals(room.optString("status"))
                || !room.optString("epoch").matches("[a-f0-9]{32}")
                || room.optString("id").isEmpty()) {
            return false;
        }
        // 超过上限时淘汰最早加入的条目。
        if (recentGroupRooms.size() >= 32) {
            recentGroupRooms.remove(recentGroupRooms.keySet().iterator().next());
        }
        recentGroupRooms.put(groupId, new RecentGroupRoom(
                room, SystemClock.elapsedRealtime()));
        return true;
    }

    public boolean supportsLiveBadges() {
        var ready = this.ready;
        return ready != null && ready.supportsLiveBadges();
    }

    public void liveBadges(List<Long> groupIds, DirectoryCallback back) {
        String requestId = UUID.randomUUID().toString();
        var expected = new HashSet<>(groupIds);
        directoryCallbacks.put(requestId, (ok, page, error) -> {
            JSONArray raw = ok && page != null && page.optInt(
                    "live_badges_version") == 1 ? page.optJSONArray("items") : null;
            var active = new HashSet<Long>();
            if (raw != null) {
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject item = raw.optJSONObject(i);
                    long id = item == null ? 0 : item.optLong("group_id");
                    if (expected.contains(id) && GroupLiveRooms.active(item, id)) {
                        active.add(id);
                    }
                }
            }
            if (raw != null) {
                for (long id : expected) {
                    if (!active.contains(id)) {
                        recentGroupRooms.remove(id);
                    }
                }
            }
            back.result(ok, page, error);
        });
        try {
            if (signaling.listLiveBadges(groupIds, requestId)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    DirectoryCallback call = directoryCallbacks.remove(requestId);
                    if (call != null) call.result(false, null, "群直播状态暂未返回");
                }, 10_000L);
                return;
            }
        } catch (JSONException ignored) {}
        directoryCallbacks.remove(requestId);
        back.result(false, null, "群直播状态暂不可用");
    }

    public void directory(long groupId, JSONObject filter, DirectoryCallback back) {
        if (!controlReady()) {
            back.result(false, null, "实时媒体目录尚未接通"); return;
        }
        String requestId = UUID.randomUUID().toString();
        directoryCallbacks.put(requestId, (ok, page, error) -> {
            if (filter == null) {
                if (ok) cacheDirectory(groupId, page);
                // 只有未筛选的目录结果会更新缓存；失败时清除缓存。
                else recentGroupRooms.remove(groupId);
            }
            back.result(ok, page, error);
        });
        try {
            if (!signaling.listRooms(groupId, filter, requestId)) {
                directoryCallbacks.remove(requestId);
                back.result(false, null, "群直播目录请求未发送"); return;
            }
        } catch (Exception e) {
            directoryCallbacks.remove(requestId);
            back.result(false, null, "群直播目录请求无效"); return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            DirectoryCallback call = directoryCallbacks.remove(requestId);
            if (call != null) {
                call.result(false, null, "群直播目录暂未返回，请重新读取");
            }
        }, 15_000L);
    }

    public void joinListedLive(JSONObject summary) {
        long groupId = summary == null ? 0 : summary.optLong("group_id");
        if (ready == null || groupId <= 0
                || !summary.optString("mode").equals("live")
                || !summary.optString("epoch").matches("[a-f0-9]{32}")) {
            error = "原群直播信息无效，请重新读取目录";
            changedUi();
            return;
        }
        if (media != null || room != null) {
            error = "请先退出当前通话";
            changedUi();
            return;
        }
        room = summary;
        mode = "live";
        accepted = true;
        disconnected = false;
        error = "";
        prepare("live", false, () -> {
            if (sendCommand("join", null)) {
                state = "正在进入原群直播…";
                retryLiveJoin();
            } else {
                stopMedia();
                state = "进入直播结果未确认";
            }
            changedUi();
        });
    }

    // 临时切换到来电房间发送拒绝，再恢复原房间。
    public void declineIncoming() {
        if (incoming == null) return;
        JSONObject previous = room;
        room = incoming;
        sendCommand("decline", null);
        room = previous;
        incoming = null;
        state = "已在本机拒绝接听";
        changedUi();
    }

    public void snapshot() {
        if (room == null || ready == null) {
            error = "当前没有可核对的原房间";
            changedUi();
            return;
        }
        sendCommand("snapshot", null);
        state = "正在核对原房间…";
        changedUi();
    }

    public void rejoin() {
        if (room == null || ready == null || !disconnected) {
            error = "请先读取原房间当前状态";
            changedUi();
            return;
        }
        incoming = room;
        acceptIncoming();
    }

    public void end() {
        clearInterruptedKtvSong();
        selectedLiveRejoin = false;
        liveMembershipCheckAt = 0;
        listening.background(false);
        stopListeningService();
        liveResumeKey = "";
        cancelLiveResume();
        cancelPendingStart();
        if (incoming != null && room == null) { declineIncoming(); return; }
        boolean retired = createKey.isEmpty();
        if (room != null) {
            sendCommand(uid().equals(room.optString("owner_uid")) ? "end" : "leave", null);
        }
        incoming = null; room = null; accepted = false; stopMedia();
        state = retired ? "本机通话已结束" : "本机媒体已停止，原呼叫结果仍待核对";
        changedUi();
    }

    public void background() {
        foregroundListening(false);
        clearPresence();
        if (keepsLiveInBackground()
                || (backgroundListening() && backgroundListeningServiceRequested)
                || keepsHybridInBackground()) return;
        if (media != null || room != null) end();
        if (availabilityHolders.isEmpty()) {
            signaling.stop();
            connecting = false;
            ready = null;
        }
    }

    public void camera(boolean enabled) { if (media != null) media.setCameraEnabled(enabled); }
    public void flip() { if (media != null) media.flipCamera(); }
    public boolean frontCamera() { return media != null && media.frontCamera(); }
    public void inspect() {
        if (media != null) media.inspectMedia();
        long now = SystemClock.elapsedRealtime();
        if ("3.8.7".contains("-audiofix.") && now - qaInspectAt > 10_000) {
            qaInspectAt = now;
            Log.i("MireTiaRTC", "LocalHybridQA ready=" + controlReady() + " active=" + (room != null)
                    + " prepared=" + prepared + " bound=" + bound
                    + " ice=" + currentIce() + " source=" + liveSourceUid()
                    + " states=" + transports
                    + " evidence=" + evidence + " metrics=" + qaHybridMetrics
                    + " error=" + error);
        }
    }
    public void mute(boolean muted) {
        if (media != null) {
            microphoneMuted = muted;
            media.setMuted(muted);
            changedUi();
        }
    }
    public void speaker(boolean enabled) { if (media != null) media.speaker(enabled); }
    public String ktvAudioOutput() { return media == null ? "系统音频" : media.ktvAudioOutput(); }
    public boolean ktvEarReturnEnabled() { return media != null && media.ktvEarReturnEnabled(); }
    public boolean ktvWirelessOutput() { return media != null && media.ktvWirelessOutput(); }
    public boolean ktvWiredOutput() { return media != null && media.ktvWiredOutput(); }
    public void ktvEarReturn(boolean enabled) {
        if (media != null && (ktvHosting() || ktvSinging())) media.ktvEarReturn(enabled);
    }
    public void localVideo(VideoSink sink) { if (media != null) media.attachLocalVideo(sink); }
    public void remoteVideo(String uid, VideoSink sink) {
        if (media != null) media.attachRemoteVideo(uid, sink);
        syncListening(false);
    }

    private void prepare(String callMode, boolean answering, Runnable after) {
        prepare(callMode, answering, audioLive(room), after);
    }
    private void prepare(String callMode, boolean answering, boolean backgroundLive, Runnable after) {
        prepare(callMode, answering, backgroundLive, isKtvRoom(), ktvHosting(), after);
    }
}
