package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import org.json.JSONObject;
import org.webrtc.EglBase;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener, AutoCloseable {
    public interface Observer {
        void incoming();
        void changed();

        /** 媒体即将释放。 */
        default void mediaStopping() {}
    }

    private final Set<Observer> observers = new HashSet<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();

    /**
     * 写入本用户偏好并应用到当前媒体；偏好未能保存时本次效果仍然生效。
     */
    public void saveBeauty(SessionManager.Capture capture, BeautySettings s) {
        // A stale session capture leaves settings and media unchanged.
        if (!sessions.current(capture)) return;
        boolean saved = new BeautyPreferences(context, capture.stamp.uid).save(s);
        RtcMediaEngine media = this.media;
        if (media != null) media.beauty(s);
        // A failed save still leaves the effect applied, so only a notice is set.
        if (!saved) error = "本次美颜已应用，本机偏好暂未保存";
        changedUi();
    }

    public String beautyState() {
        RtcMediaEngine m = media;
        if (m == null) return beautySettings().enabled ? "开播后启用美颜" : "美颜已关闭";
        return m.beautyState();
    }

    public void enableAfterVerification() { serviceVerified = true; }

    public boolean verified() { return serviceVerified; }

    /**
     * A pending invitation also counts as active, unlike mediaActive.
     */
    public boolean active() { return media != null || room != null || incoming != null; }

    public boolean mediaActive() { return media != null || room != null; }

    public void observe(Observer observer) {
        observers.add(observer);
        changedUi();
    }

    public void detach(Observer observer) { observers.remove(observer); }

    public void retainAvailability(Object holder) {
        availabilityHolders.add(holder);
        connect();
    }

    /** 最后一个持有者和观察者都离开后转入后台。 */
    public void releaseAvailability(Object holder) {
        availabilityHolders.remove(holder);
        // Going to the background needs both sets empty; a remaining observer keeps the controller
        // in the foreground.
        if (availabilityHolders.isEmpty() && observers.isEmpty()) background();
    }

    private final Context context;
    private final SessionManager sessions;
    private final RtcSignalingClient signaling;
    private RtcMediaEngine media;
    private EglBase.Context egl;
    private RtcSignalingClient.Ready ready;
    private boolean connecting;
    private boolean serviceVerified;
    private JSONObject incoming;
    private JSONObject room;
    private String ktvDuetConsent = "";
    private boolean ktvAccompanimentActive;
    private boolean hybridVisible = true;
    private String hybridProbeRequest = "";
    private Call hybridProbeCall;
    private String state = "服务尚未接通";
    private String mode = ""; private String error = "";
    private String createKey = "";
    private boolean accepted; private boolean disconnected; private boolean iceInstalling;
    private boolean iceConfigured;
    private long iceRequests;
    private long iceInstalls;
    private boolean privateStartChecking;
    private long privateStartEpoch;
    private boolean publishingLive;
    private boolean selectedLiveRejoin;
    private final Map<String,String> transports = new HashMap<>();
    private final Map<String,Long> evidence = new HashMap<>();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private String liveResumeKey = "";
    private final RtcIceLease iceLease = new RtcIceLease();
    private long viewerRetryAt;
    /**
     * Holders are compared by identity, so two equal but distinct objects each need their own
     * release.
     */
    private final Set<Object> availabilityHolders =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms = new LinkedHashMap<>();

    public EglBase.Context eglContext() { return egl; }

    public String error() { return error; }

    public JSONObject incomingRoom() { return incoming; }

    public JSONObject room() { return room; }

    public String state() { return state; }

    /**
     * The copy gives callers a snapshot that later transport changes cannot alter.
     */
    public Map<String,String> transportStates() { return Collections.unmodifiableMap(new HashMap<>(transports)); }

    public Map<String,Long> mediaEvidence() { return Collections.unmodifiableMap(new HashMap<>(evidence)); }

    /** 页面诊断读取控制面时间轴，不干预房间状态。 */
    public Map<String,Long> controlEvidence() {
        Map<String,Long> out = new HashMap<>(signaling.controlEvidence());
        // Flags are reported as 1 or 0 so every diagnostic value fits one Long map.
        out.put("ice_current", currentIce() ? 1L : 0L);
        out.put("ice_installing", iceInstalling ? 1L : 0L);
        out.put("ice_configured", iceConfigured ? 1L : 0L);
        out.put("ice_requests", iceRequests);
        out.put("ice_installs", iceInstalls);
        out.put("ice_awaiting", iceLease.awaiting() ? 1L : 0L);
        out.put("ice_refresh_due", iceLease.refreshDue(SystemClock.elapsedRealtime()) ? 1L : 0L);
        out.put("ice_remaining_ms", iceLease.remaining(SystemClock.elapsedRealtime()));
        out.put("native_media_present", media == null ? 0L : 1L);
        return Collections.unmodifiableMap(out);
    }

    public void connect() {
        // Before verification no signaling connection is ever started.
        if (!serviceVerified) { state = "实时语音视频服务尚未接通"; changedUi(); return; }
        // Repeated calls while connected or connecting do nothing, so signaling.start runs once
        // per attempt.
        if (ready != null || connecting) return; connecting = true; state = "正在连接实时媒体服务…"; changedUi(); signaling.start(this);
    }

    /** 用户明确重试控制连接；不恢复通话、也不自动重拨。 */
    public void retryControlConnection() {
        // Clearing ready forces a new signaling start even when a Ready already exists.
        if (active() || !serviceVerified) return;
        ready = null; connecting = true; error = ""; state = "正在重新连接直播服务…";
        signaling.start(this); changedUi();
    }

    @Override
    public void ready(RtcSignalingClient.Ready value) {
        RtcSignalingClient.Ready previous = ready;
        // A different connectionId means a new control connection; the first Ready, or a repeat on
        // the same connection, skips this block.
        if (previous != null && !previous.connectionId.equals(value.connectionId)) {
            /* 换连接后旧连接携带的房间命令都不可信。 */
            boolean resumeLive = RtcConnectPolicy.shouldResumeAfterReady(
                    previous.connectionId, value.connectionId,
                    room != null && "live".equals(room.optString("mode")),
                    media != null, accepted, liveResumeKey, value.supportsLiveResume());
            if (resumeLive) {
                suspendKtvSongForResume();
                /* 已有恢复进行中时保留原恢复窗口。 */
                if (!liveResume.pending()) liveResume.begin(resumeScope(), SystemClock.elapsedRealtime());
            } else if (media != null) {
                stopMedia(wantsLiveViewerReconnect()); disconnected = true;
            }
            // Room commands queued on the old connection are dropped whether or not the live room
            // resumes.
            roomCommands.clear();
            cancelPendingIceRequest();
        }
        clearPresence();
            // Any hybrid probe still in flight belongs to the previous connection and is
            // cancelled.
            connecting = false; ready = value; hybridProbeRequest = ""; if (hybridProbeCall != null) hybridProbeCall.cancel();
        hybridProbeCall = null;
        if (liveResume.pending()) { state = "正在恢复原直播间…"; resumeLive(); }
        else if (disconnected && media == null && wantsLiveViewerReconnect()) {
            if (independentKtv()) {
                if (!selectedLiveRejoin) finishLiveResume("原歌房连接已变化", true);
                else retryVisibleLiveViewer(0L);
            }
            else { incoming = room; acceptIncoming(); }
        } else state = disconnected ? "控制连接已恢复，请先核对原房间后本人重新加入" : "可以发起实时通话";
        changedUi();
    }

    @Override
    public void state(String value) {
        if (value.equals("disconnected_needs_snapshot")) {
            /* 只有原连接支持恢复、已加入直播且媒体仍在时才尝试续连；否则停止媒体。 */
            boolean attempt = ready != null && ready.supportsLiveResume() &&
                    liveResumeKey.matches("[a-f0-9]{64}") && accepted &&
                    room != null && "live".equals(room.optString("mode")) && media != null;
            if (attempt || liveResume.pending()) suspendKtvSongForResume();
            if (ktvAccompanimentActive) stopKtvAccompaniment();
            if (ktvSinging() && media != null) media.setMuted(true);
            ktvDuetConsent = "";
            recentGroupRooms.clear();
            // Setting connecting makes connect() return early, so only the signaling client's own
            // reconnect brings a new Ready.
            roomCommands.clear(); cancelPendingIceRequest(); clearPresence(); connecting = true; ready = null; disconnected = true;
            // With no resume attempt and none already pending, media stops and the call is never
            // redialed automatically.
            if (!attempt && !liveResume.pending()) {
                stopMedia(wantsLiveViewerReconnect());
                state = room != null && "live".equals(room.optString("mode")) ? "网络波动，正在重新连接直播…" : "连接中断，媒体已停止；不会自动重拨";
            } else {
                if (!liveResume.pending()) liveResume.begin(resumeScope(), SystemClock.elapsedRealtime());
                state = "网络波动，正在恢复直播…"; resumeLive();
            }
        }
        /* 创建结果未知时只提示用原编号核对，不重新创建。 */
        else if (value.equals("create_result_unknown")) state = "呼叫结果未确认，请使用原呼叫编号查询";
        else if (value.equals("connecting")) { connecting = true; state = liveResume.pending() ? "网络波动，正在恢复直播…" : "正在连接实时媒体服务…"; }
        changedUi();
    }

    public void start(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds) {
        /* 后台保留的混合媒体不可见时先结束。 */
        if (keepsHybridInBackground() && !hybridVisible) end();
        // Group calls skip the peer availability check and go straight to room creation.
        if (groupId > 0) { startCore(modeValue, targetUid, groupId, targetDeviceIds); return; }
        // Only one private availability check may run at a time, and never during an active call
        // or a pending invitation.
        if (privateStartChecking || active()) {
            error = "请先结束或核对当前呼叫"; changedUi(); return;
        }
        /* 私聊呼叫前先核对对方的在线与通话占用状态。 */
        final long epoch = ++privateStartEpoch;
        final SessionManager.Capture capture = sessions.capture();
        privateStartChecking = true;
        state = "正在确认对方在线状态…"; changedUi();
        peerAvailability(targetUid, check -> {
            // A newer start bumps the epoch, so an answer to an older availability check is
            // dropped here and cannot start a second call.
            if (epoch != privateStartEpoch || !sessions.current(capture)) return;
            privateStartChecking = false;
            if (!callable(check)) {
                String message = check.known
                        ? (check.busy ? "对方正在通话中，可先发送消息"
                        : "对方不在线，可以发送文字和图片")
                        : "未确认对方在线，可以先发送文字和图片";
                error = message; state = message; changedUi(); return;
            }
            startCore(modeValue, targetUid, groupId, targetDeviceIds);
        });
    }

    public boolean sharingScreen() { return media != null && media.sharingScreen(); }

    public void startScreen(Intent consent, int resultCode, int metricsDensity) {
        if (canShareLiveScreen()) media.startScreen(consent, resultCode, metricsDensity);
    }

    public void stopScreen() { if (media != null) media.stopScreen(); }

    /** 麦克风/相机前台服务不可用时停止直播。 */
    public void publisherServiceUnavailable() {
        // Only a live publisher is ended; other calls ignore this signal.
        if (!publishingLive) return;
        error = "系统未允许相机或麦克风前台服务，直播已停止，请返回前台后重试。"; end();
    }

    /** 屏幕共享服务失败只停止投屏，不结束相机/麦克风媒体。 */
    public void screenServiceUnavailable() {
        // Camera and microphone media keep running; only the screen share stops.
        if (media != null) media.stopScreen(); error = "系统未允许屏幕共享，未继续使用本次授权。"; changedUi();
    }

    /** 本机画面组件暂不可用时立即停止所有媒体。 */
    public void videoSurfaceUnavailable() {
        error = "本机画面组件暂不可用，媒体已停止，请重新进入后重试。"; end();
    }

    public void startLive(long groupId) { startLive(groupId, "群直播"); }
    public void startLive(long groupId, String liveName) { startLive(groupId, liveName, false, false); }
    public void startAudioLive(long groupId) { startLive(groupId, "群语音直播", true, false);}
    public void startMerchantLive(long groupId, boolean audioOnly) { startLive(groupId, audioOnly ? "商家语音直播" : "商家直播", audioOnly, true);}

    private void startLive(long groupId, String liveName,
                           final boolean audioOnly, final boolean marketplace) {
        /* 直播不能叠加在后台保留的通话之上，先结束再进入。 */
        if (keepsHybridInBackground() && !hybridVisible) end();
        // Audio readiness is checked before the group id, so both faults show only the audio
        // message.
        if (audioOnly && !audioLiveReady()) {
            error = "群语音直播暂不可用，请稍后再试。"; changedUi(); return;
        }
        if (groupId <= 0) { error = "请选择你有权开播的群"; changedUi(); return; }
        // A title rejected by normalize surfaces its exception message as the error.
        try {
            startCore("live", "", groupId, Collections.emptyList(),
                    LiveRoomTitle.normalize(liveName), audioOnly, marketplace);
        } catch (IllegalArgumentException exception) {
            /* 标题不合规时显示原因，不发起直播。 */
            error = exception.getMessage(); changedUi();
        }
    }

    /**
     * Calls and live rooms pass empty KTV fields, so the create branch falls through to create or
     * createLive.
     */
    private void startCore(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds) {
        startCore(modeValue, targetUid, groupId, targetDeviceIds, "", false, false);
    }

    private void startCore(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds,
                           final String liveName, final boolean audioOnly, final boolean marketplace) {
        startCore(modeValue, targetUid, groupId, targetDeviceIds,
                liveName, audioOnly, marketplace, "");
    }

    private void startCore(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds,
                           final String liveName, final boolean audioOnly, final boolean marketplace,
                           final String ktvSongId) {
        startCore(modeValue, targetUid, groupId, targetDeviceIds, liveName, audioOnly,
                marketplace, ktvSongId, "", 0, "");
    }

    private void startCore(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds,
                           final String liveName, final boolean audioOnly, final boolean marketplace,
                           final String ktvSongId, final String ktvRoomName, final int ktvMaxSeats,
                           final String ktvPassword) {
        if (ready == null) { error = "请先连接实时媒体服务"; changedUi(); return; }
        if (room != null || media != null) { error = "请先结束当前通话"; changedUi(); return; }
        /* 仍有未确认的原呼叫时不创建新呼叫，避免形成两个房间。 */
        if (!signaling.pendingCreates().isEmpty()) {
            error = "本机还有未确认的原呼叫，请先按原编号核对结果。";
            changedUi(); return;
        }
        viewerRetryAt = 0;
        // The call counts as accepted before media is prepared, because the creator never answers
        // its own room.
        mode = modeValue; accepted = true; disconnected = false; error = "";
        // A non-empty room name makes a standalone KTV room; a song id alone makes a group KTV
        // room.
        final boolean hostedKtv = !ktvRoomName.isEmpty();
        final boolean staticKtv = !hostedKtv && !ktvSongId.isEmpty();
        prepare(modeValue, true, audioOnly, hostedKtv || staticKtv, hostedKtv || staticKtv, () -> {
            try {
                if (hostedKtv) {
                    createKey = signaling.createIndependentKtv(liveName, ktvRoomName, !audioOnly,
                            ktvSongId, ktvMaxSeats, ktvPassword);
                } else if (staticKtv) createKey = signaling.createKtv(groupId, liveName, ktvSongId);
                else if (liveName.isEmpty()) createKey = signaling.create(modeValue, targetUid, groupId, targetDeviceIds);
                else createKey = signaling.createLive(groupId, liveName, audioOnly, marketplace);
                state = hostedKtv ? "正在创建独立歌房…"
                        : modeValue.equals("live") ? "正在建立直播房间…" : "等待对方接听…";
            } catch (Exception exception) {
                // When the create request fails, the media prepared for it is released again.
                stopMedia(); state = "呼叫未发出";
                error = "未能保存或发送原呼叫，请核对连接后重试。";
            }
            changedUi();
        });
    }

    /** 尚未确认结果的原呼叫编号，仅用于手动核对。 */
    public List<String> pendingCreates() { return signaling.pendingCreates(); }

    public void retryOriginalCreate(String requestId) {
        // The given id replaces the current create key even when it belongs to an earlier call.
        createKey = requestId;
        retryOriginalCreate();
    }

    public void retryOriginalCreate() {
        // An empty key means no create is known for this call, so nothing is retried.
        if (createKey.isEmpty()) { error = "没有当前呼叫的原请求编号"; changedUi(); return; }
        try { signaling.retryCreate(createKey); state = "正在按原呼叫编号核对…"; }
        catch (Exception exception) { error = "原呼叫暂不能核对，请保留原编号"; }
        changedUi();
    }

    public void acceptIncoming() {
        // An invitation is refused while media exists or while a different room is held;
        // re-accepting the same room id is allowed.
        if (media != null || (room != null && incoming != null
                && !room.optString("id").equals(incoming.optString("id")))) {
            error = "请先结束当前通话，再处理新的邀请"; changedUi(); return;
        }
        if (incoming == null || ready == null) { error = "来电已失效或控制连接未恢复"; changedUi(); return; }
        room = incoming; mode = room.optString("mode"); accepted = true;
        /* 选中重新加入原直播时保留断开标记。 */
        disconnected = selectedLiveRejoin;
        error = "";
        // Non-live calls always prepare as host; in a live room only the owner uid does.
        boolean host = !mode.equals("live") || uid().equals(room.optString("owner_uid"));
        prepare(mode, host, () -> {
            // The invitation is cleared only once join is sent; otherwise media stops and the
            // invitation stays.
            if (sendCommand("join", null)) {
                state = "正在加入原房间…"; incoming = null; retryLiveJoin();
            }
            else { stopMedia(); state = "加入结果尚未确认"; }
            changedUi();
        }); }

    public boolean controlReady() { return ready != null; }

}
