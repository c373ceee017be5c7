package com.miretia.nativev3.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.miretia.nativev3.session.SessionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;

public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener,
        AutoCloseable {
    private static final int MAX_WAITING_SIGNALS = 128;
    private static final class RoomCommand {
        final String type;
        final String scope;

        RoomCommand(String type, String scope) {
            this.type = type;
            this.scope = scope;
        }
    }

    private static final class RecentGroupRoom {
        final JSONObject summary;
        final long at;

        RecentGroupRoom(JSONObject summary, long at) {
            this.summary = summary;
            this.at = at;
        }
    }

    public interface Observer {
        void changed();

        void incoming();

        default void mediaStopping() {
        }
    }

    private final Context context;
    private final SessionManager sessions;
    private final Executor ui;
    private final OkHttpClient hybridHttp;
    private final GroupHybridResources hybridResources;
    private final RtcSignalingClient signaling;
    private final List<JSONObject> waitingSignals = new ArrayList<>();
    private final Set<String> negotiated = new HashSet<>();
    private final Set<Observer> observers = new HashSet<>();
    public interface DirectoryCallback {
        void result(boolean ok, JSONObject conversations, String message);
    }
    private final Map<String, DirectoryCallback> directoryCallbacks = new HashMap<>();
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    private CompletableFuture<Void> mediaDrain = CompletableFuture.completedFuture(null);
    private RtcSignalingClient.Ready ready;
    private RtcMediaEngine media;
    private JSONObject room;
    private JSONObject incoming;
    private String state = "服务尚未接通";
    private String createKey = "";
    private String mode = "";
    private String error = "";
    private boolean privateStartChecking;
    private int iceRefreshRetries;
    private final Map<String, String> transports = new HashMap<>();
    private final Map<String, Long> evidence = new HashMap<>();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    private String liveResumeKey = "";
    private final RtcLiveRecoveryGate liveRecovery = new RtcLiveRecoveryGate();
    private String liveAudioRecovery = "";
    private final Map<String, String> relayBindings = new HashMap<>();
    private final RtcIceLease iceLease = new RtcIceLease();
    private Runnable iceTimeout;
    private Runnable iceRefresh;
    private Runnable sfuIceFlush;
    private Runnable iceExpiry;
    private Runnable iceApplyTimeout;
    private EglBase.Context egl;
    private boolean disconnected;
    private boolean iceConfigured;
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private String hybridDisplaySource = "";
    private String hybridLossScope = "";
    private boolean publishingLive;
    private boolean publishingAudioLive;
    private GroupHybridPlan hybridPlan;
    private RtcRelayPlan relayPlan;
    private boolean relayCapabilitySent;
    private long hybridProbeAt;
    private long hybridRecoveryAt;
    private long hybridNegotiatingUntil;
    private long hybridReported;
    private long hybridLossPackets;
    private long hybridLossLost;
    private Call hybridProbeCall;
    private String hybridProbeRequest = "";
    private boolean hybridSuppressed;
    private String qaHybridMetrics = "";
    private long qaInspectAt;
    private Runnable mediaProgressWatch;
    private Runnable liveResumeTick;
    private long liveMembershipCheckAt;
    private final Set<Object> availabilityHolders = Collections.newSetFromMap(new IdentityHashMap<>());
    public interface PresenceCallback {
        void result(PeerAvailability availability);
    }
    private final Map<String, PresenceCallback> presenceCallbacks = new HashMap<>();
    private final Map<String, String> presencePeers = new HashMap<>();
    private final Map<String, JSONArray> sfuIceQueue = new LinkedHashMap<>();
    private boolean waitingSignalsDropped;
    private boolean hybridServiceRequested;
    private boolean hybridServiceActive;
    private final RtcVideoProgress liveVideoProgress = new RtcVideoProgress();

    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms =
            new LinkedHashMap<>();

    private boolean accepted;
    private Boolean appliedListening;
    private boolean backgroundListeningServiceRequested;
    private boolean bound;
    private boolean connecting;
    private long decodedPackets;
    private long decodedProgressAt;
    private long generation;
    private boolean iceInstalling;
    private long iceInstalls;
    private long iceRequests;
    private boolean ktvAccompanimentActive;
    private long ktvClockAt;
    private long ktvClockOffset;
    private long ktvClockPosition;
    private long ktvClockRevision;
    private long ktvClockStart;
    private long ktvDuetSongRevision;
    private String ktvDuetSongTrack;
    private boolean ktvHostedTurnMuted;
    private boolean ktvJoinPreparing;
    private boolean ktvMutedBeforeTurn;
    private int ktvPrimaryRetries;
    private Runnable ktvPrimaryRetry;
    private long ktvSongOp;
    private boolean ktvWarmupActive;
    private int liveJoinRetries;
    private Runnable liveJoinRetry;
    private boolean microphoneMuted;
    private boolean playbackFocusNeedsRetry;
    private boolean prepared;
    private long privateStartEpoch;
    private boolean selectedLiveRejoin;
    private boolean serviceVerified;
    private boolean transportBusy;
    private long viewerRetryAt;
    private String ktvDuetConsent = "";
    private long ktvDuetConsentRevision = -1L;
    private String ktvInviteCode = "";
    private String ktvInviteScope = "";
    private String ktvBackingTrack = "";
    private String ktvStartRequest = "";
    private String abandonedIndependentCreate = "";
    private long ktvSeatRevision = -1L;
    private long ktvAutoStartedRevision = -1L;
    private String ktvClockScope = "";
    private String interruptedKtvTrack = "";
    private long interruptedKtvRevision = -1L;
    private final Map<String, String> ktvMediaRequests = new LinkedHashMap<>();
    private final Map<String, String> ktvIceSlots = new HashMap<>();
    private final Map<String, Integer> ktvLaneRetries = new HashMap<>();
    private KtvSoundSettings ktvSound = KtvSoundSettings.DEFAULT;
    private String ktvSoundUser = "";
    private boolean hybridVisible = true;
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final LiveAudioPlayout playout = new LiveAudioPlayout();
    private String backgroundListeningTitle = "群直播";
    private String publisherServiceToken = "";

    public RtcSessionController(Context context, SessionManager sessions, OkHttpClient base,
            Executor ui) {
        // Only the application context is kept, so the controller never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.sessions = sessions;
        this.ui = ui;
        // Hybrid requests never follow redirects, and each call is capped at 40 seconds in total.
        hybridHttp = base.newBuilder().followRedirects(false).followSslRedirects(false)
                .callTimeout(40, TimeUnit.SECONDS).build();
        hybridResources = new GroupHybridResources(this.context);
        signaling = new RtcSignalingClient(context, sessions, base, ui);
        sessions.addListener(this);
    }

    public boolean configuredKtvRoom() {
        // Capacity above 0 marks an independent room with seats; seat numbers and sing/finish need
        // it.
        return independentKtv() && room.optInt("ktv_room_capacity") > 0;
    }
    private boolean isKtvRoom() {
        return room != null && room.optBoolean("ktv_mode") && "live".equals(room.optString("mode"));
    }

    private boolean independentKtv() {
        return isKtvRoom() && room.optBoolean("ktv_independent");
    }
    public boolean ktvReady() {
        return ready != null && ready.supportsKtv();
    }
    public boolean independentKtvReady() {
        return ready != null && ready.supportsIndependentKtv();
    }

    public boolean ktvHosting() {
        return isKtvRoom() && uid().equals(room.optString("owner_uid"));
    }
    public KtvSoundSettings ktvSound() {
        // Settings belong to the user who set them, so after an account switch another user sees
        // the defaults.
        return ktvSoundUser.equals(uid()) ? ktvSound : KtvSoundSettings.DEFAULT;
    }
    public void setKtvSound(KtvSoundSettings value) {
        // Only the host may change the KTV sound, and null is ignored.
        if (value == null || !ktvHosting()) return;
        ktvSoundUser = uid();
        ktvSound = value;
        RtcMediaEngine active = media;
        if (active != null) {
            active.ktvSound(value);
        }
    }
    public boolean ktvSinging() {
        // The host never counts as singing, even while publishing.
        return isKtvRoom()
                && publishingLive
                && !ktvHosting()
                && ktvGuestApprovedLocally();
    }
    /**
     * Consent is tied to the room scope, so consent given in one room never carries into another.
     * Independent rooms also require the seat revision captured at consent. The -2 default never
     * equals the -1 that a withdraw stores, so a missing field cannot match cleared consent.
     */
    private boolean ktvGuestApprovedLocally() {
        if (!uid().equals(room.optString("ktv_guest_uid")) || !ktvDuetConsent.equals(liveRoomScope())) {
            return false;
        }
        if (!independentKtv()) {
            return true;
        }
        if (ktvDuetConsentRevision != room.optLong("ktv_seat_revision", -2)) {
            return false;
        }
        // A null song track means consent was not bound to a song. Otherwise both the track id and
        // the song revision must still be current.
        return ktvDuetSongTrack == null
                || (ktvDuetSongTrack.equals(room.optString("ktv_track_id"))
                && ktvDuetSongRevision == room.optLong("ktv_song_revision"));
    }
    public boolean ktvAccompanimentPlaying() {
        return ktvAccompanimentActive;
    }
    /**
     * The host with a started accompaniment reads the engine's own position. Everyone else
     * extrapolates from the room snapshot: offset 1000 with the song started 5000 server-ms ago
     * gives 6000. The result is clamped to [0, ktv_song_duration_ms].
     */
    public long ktvSongPositionMs() {
        if (!isKtvRoom()) return 0;
        if (ktvHosting() && media != null && ktvAccompanimentActive && media.ktvAccompanimentStarted()) {
            return media.ktvAccompanimentPositionMs();
        }
        long startedAt = room.optLong("ktv_song_started_at");
        long base = room.optLong("ktv_song_offset_ms");
        if (startedAt > 0 && ready != null) {
            long revision = room.optLong("ktv_song_revision");
            if (independentKtv()
                    && ktvClockAt > 0
                    && ktvClockScope.equals(liveRoomScope())
                    && ktvClockStart == startedAt
                    && ktvClockRevision == revision
                    && ktvClockOffset == base) {
                // Reuse the anchored reading only while scope, start time, revision and offset all
                // still match the anchor; any mismatch falls back to server-time extrapolation.
                base = ktvClockPosition + Math.max(0, SystemClock.elapsedRealtime() - ktvClockAt);
            } else {
                base += Math.max(0, hybridServerNow() - startedAt);
            }
        }
        return Math.max(0, Math.min(base, room.optLong("ktv_song_duration_ms", Long.MAX_VALUE)));
    }

    /**
     * Stores a local elapsed-realtime anchor for the independent song position so later reads
     * don't depend on the server-clock estimate.
     */
    private void anchorKtvSongClock() {
        if (!independentKtv()) {
            return;
        }
        String scope = liveRoomScope();
        long startedAt = room.optLong("ktv_song_started_at");
        long offset = room.optLong("ktv_song_offset_ms");
        long revision = room.optLong("ktv_song_revision");
        long server = room.optLong("ktv_server_time_ms");
        long position = room.optLong("ktv_song_position_ms", -1);
        // A snapshot with no server time, a position behind the offset, or a start after the
        // server time is inconsistent and leaves the previous anchor untouched.
        if (server <= 0 || position < offset || startedAt < 0
                || offset < 0 || startedAt > server) {
            return;
        }
        // Repeated room updates for the same song run must not re-anchor, or the position would
        // jump back to the server's older snapshot each time.
        if (scope.equals(ktvClockScope) && startedAt == ktvClockStart
                && offset == ktvClockOffset && revision == ktvClockRevision) {
            return;
        }
        // Transit delay is capped at 300 ms. With server time 10000 and an estimated now of 10450,
        // the trip counts as 300, so the anchor becomes position + 300.
        long trip = ready == null
                ? 0 : Math.max(0, Math.min(300, hybridServerNow() - server));
        ktvClockScope = scope;
        ktvClockStart = startedAt;
        ktvClockOffset = offset;
        ktvClockRevision = revision;
        ktvClockAt = SystemClock.elapsedRealtime();
        ktvClockPosition = position + trip;
    }
    public long ktvAccompanimentPositionMs() {
        return ktvSongPositionMs();
    }

    public void startIndependentKtv(
            String title, String idempotencyKey, boolean privateRoom, String trackId) {
        startIndependentKtv(title, idempotencyKey, privateRoom, trackId, 0, "");
    }

    public void startIndependentKtv(
            String title,
            String idempotencyKey,
            boolean privateRoom,
            String trackId,
            int capacity,
            String promotion) {
        if (!independentKtvReady()) {
            error = "独立歌房服务尚未接通";
            changedUi();
            return;
        }
        try {
            // The room is public unless privateRoom is set. Group id 0 and no invitees mark an
            // independent room.
            startCore(
                    "live",
                    "",
                    0,
                    Collections.emptyList(),
                    LiveRoomTitle.normalize(title),
                    !privateRoom,
                    false,
                    trackId,
                    idempotencyKey,
                    capacity,
                    promotion);
        } catch (IllegalArgumentException ignored) {
            // Validation failures in title normalisation or startCore carry a message that is
            // shown to the user as the error.
            error = ignored.getMessage();
            changedUi();
        }
    }

    public void cancelIndependentKtvOpening() {
        // A create still in flight has no room yet. Its key is kept before end() runs so that
        // creation can be recognised as abandoned.
        if (room == null && !createKey.isEmpty()) {
            abandonedIndependentCreate = createKey;
        }
        end();
    }

    public void joinIndependentKtv(
            String roomId, String epoch, String inviteCode) {
        // Ids and epoch must be 32 lowercase hex chars. The invite code is either empty or 24 hex
        // chars.
        if (!independentKtvReady()
                || !roomId.matches("[a-f0-9]{32}")
                || !epoch.matches("[a-f0-9]{32}")
                || !inviteCode.matches("(?:[a-f0-9]{24})?")
        ) {
            error = "歌房资料已失效或服务尚未连接";
            changedUi();
            return;
        }
        if (active()) {
            error = "请先退出当前通话或直播";
            changedUi();
            return;
        }
        try {
            // A placeholder room with just enough fields for liveRoomScope() and the KTV checks,
            // until the server answers the join.
            room = new JSONObject()
                    .put("id", roomId)
                    .put("epoch", epoch)
                    .put("mode", "live")
                    .put("status", "joining")
                    .put("group_id", 0)
                    .put("ktv_mode", true)
                    .put("ktv_independent", true);
            // The invite code is bound to this room's scope and is only valid for it.
            ktvInviteScope = liveRoomScope();
            ktvInviteCode = inviteCode;
            ktvJoinPreparing = false;
            viewerRetryAt = 0;
            mode = "live";
            accepted = true;
            disconnected = false;
            error = "";
            if (sendCommand("join", null)) {
                state = "正在进入歌房…";
                retryLiveJoin();
            } else {
                // The join command could not be sent, so the placeholder room, acceptance and
                // invite are rolled back.
                room = null;
                accepted = false;
                ktvInviteCode = "";
                ktvInviteScope = "";
            }
        } catch (JSONException ignored) {
            error = "歌房资料无效";
        }
        changedUi();
    }

    public void startKtv(long groupId, String title, String trackId) {
        if (!ktvReady()) {
            error = "点歌台的实时服务尚未接通";
            changedUi();
            return;
        }
        // The track id must be 1 to 48 chars of lowercase letters, digits or hyphens.
        if (groupId <= 0 || trackId == null || !trackId.matches("[a-z0-9-]{1,48}")) {
            error = "请选择群聊和有效的伴奏";
            changedUi();
            return;
        }
        try {
            startCore("live", "", groupId, Collections.emptyList(),
                    LiveRoomTitle.normalize(title), true, false, trackId);
        } catch (IllegalArgumentException ignored) {
            error = ignored.getMessage();
            changedUi();
        }
    }

    public void requestKtvDuet() {
        // Seat 2 is the default seat requested.
        requestKtvDuet(2);
    }

    public boolean requestKtvDuet(int seatNo) {
        if (!isKtvRoom() || ktvHosting()) {
            return false;
        }
        // Group rooms check microphone permission and record consent as soon as the request is
        // sent. Independent rooms defer both to startKtvGuestMicForSong.
        if (!independentKtv()
                && context.checkSelfPermission(
                        android.Manifest.permission.RECORD_AUDIO)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            error = "允许使用麦克风后才能申请连麦";
            changedUi();
            return false;
        }
        boolean sent = ktvDuet("request", "", seatNo);
        if (sent && !independentKtv()) {
            ktvDuetConsent = liveRoomScope();
        }
        return sent;
    }

    public void startKtvGuestMic() {
        startKtvGuestMicForSong(null, 0);
    }

    public void startKtvGuestMicForSong(String songId, long revision) {
        if (!independentKtv()
                || ktvHosting()
                || !uid().equals(room.optString("ktv_guest_uid"))) {
            return;
        }
        // With a song id, the mic opens only for that exact track and revision; a stale prompt
        // from an earlier song is ignored.
        if (songId != null
                && (!songId.equals(room.optString("ktv_track_id"))
                || revision != room.optLong("ktv_song_revision"))) {
            return;
        }
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            error = "先允许使用麦克风，即可打开合唱麦克风";
            changedUi();
            return;
        }
        // Already singing under current consent, so only unmute rather than renegotiate.
        if (ktvSinging()) {
            mute(false);
            return;
        }
        ktvDuetConsent = liveRoomScope();
        ktvDuetConsentRevision = room.optLong("ktv_seat_revision", -2);
        ktvDuetSongTrack = songId;
        ktvDuetSongRevision = revision;
        applyRoom();
        changedUi();
    }

    public void withdrawKtvDuet() {
        if (!isKtvRoom() || ktvHosting()) return;
        // Read before consent is cleared, since ktvSinging() depends on that consent.
        boolean singing = ktvSinging();
        ktvDuetConsent = "";
        ktvDuetConsentRevision = -1;
        ktvDuetSongTrack = null;
        // Mute locally before the withdraw goes out, so the microphone doesn't keep publishing
        // while the server catches up.
        if (singing && media != null) {
            media.setMuted(true);
        }
        ktvDuet("withdraw", "");
        if (singing) applyRoom();
    }

    public void approveKtvDuet(String guestUid) {
        if (!ktvHosting()) return;
        ktvDuet("approve", guestUid);
    }

    public void rejectKtvDuet(String guestUid) {
        if (!independentKtv() || !ktvHosting()) return;
        ktvDuet("remove", guestUid);
    }

    public void removeKtvDuet() {
        if (!ktvHosting()) return;
        ktvDuet("remove", "");
    }

    public void ktvDuetTurn(String turn) {
        // Only the host of an independent room may set whose turn it is, and only to host, guest
        // or together.
        if (!independentKtv()
                || !ktvHosting()
                || !Arrays.asList("host", "guest", "together")
                .contains(turn)) {
            return;
        }
        try {
            sendCommand("ktv_duet",
                    new JSONObject().put("action", "turn").put("turn", turn));
        } catch (JSONException ignored) {
        }
    }

    public boolean singKtvSong(String attemptId, String trackId) {
        if (!configuredKtvRoom()) return false;
        // An empty track id requests a new song; otherwise an existing track is claimed.
        return ktvSongCommand(
                trackId.isEmpty() ? "sing" : "claim", attemptId, trackId);
    }

    public boolean finishKtvSong() {
        if (!configuredKtvRoom()) return false;
        return ktvSongCommand("finish", "", "");
    }

    public boolean enqueueKtvSong(String attemptId) {
        if (!independentKtv()) return false;
        return ktvSongCommand("enqueue", attemptId, "");
    }

    public boolean selectKtvSong(String attemptId, String queueIntentId) {
        if (!independentKtv() || !ktvHosting()) return false;
        return ktvSongCommand("select", attemptId, queueIntentId);
    }

    public boolean removeKtvSong(String queueIntentId) {
        if (!independentKtv()) return false;
        return ktvSongCommand("remove", "", queueIntentId);
    }

    public boolean sendKtvChat(String text) {
        // The limit is 140 code points, so emoji and other surrogate pairs count once. Length is
        // checked on the untrimmed text, but the trimmed text is sent.
        if (!independentKtv()
                || !bound
                || ready == null
                || text == null
                || text.trim().isEmpty()
                || text.codePointCount(0, text.length()) > 140) {
            return false;
        }
        try {
            return sendCommand("ktv_chat", new JSONObject().put("text", text.trim()));
        } catch (JSONException ignored) {
            return false;
        }
    }

    private boolean ktvDuet(String action, String guestUid) {
        return ktvDuet(action, guestUid, 0);
    }

    private boolean ktvDuet(String action, String guestUid, int seatNo) {
        if (!isKtvRoom() || !bound || ready == null) {
            error = "请先进入原点歌台";
            changedUi();
            return false;
        }
        try {
            JSONObject body = new JSONObject().put("action", action);
            // The target uid goes through the wire-identity form. An invalid uid throws
            // IllegalArgumentException, which is reported as an invalid request.
            if (!guestUid.isEmpty()) body.put("to_uid", RtcWireIdentity.uid(guestUid));
            // Only rooms with a configured capacity take a seat number; 0 means none.
            if (configuredKtvRoom() && seatNo > 0) body.put("ktv_seat_no", seatNo);
            if (sendCommand("ktv_duet", body)) {
                error = "";
                state = "正在确认连麦";
                changedUi();
                return true;
            }
        } catch (IllegalArgumentException | JSONException ignored) {
            error = "当前连麦申请无效";
        }
        changedUi();
        return false;
    }

}
