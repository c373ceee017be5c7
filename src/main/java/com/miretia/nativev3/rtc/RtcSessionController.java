/*
 * Runs one real-time call, group live room or KTV room at a time on the UI thread. User actions
 * become signaling commands, and the room JSON the server acknowledges becomes a media engine that
 * is prepared, bound to the room, given a current ICE lease and told which peers to negotiate.
 * Each command is recorded by request id together with the room scope it was sent in, so later
 * room, error and ack events can be matched to it or dropped when the room has changed. A
 * generation counter rises whenever media is prepared or stopped, and timers and engine callbacks
 * captured under an older value exit without effect. Control readiness comes in through ready and
 * state, server messages through event, and account changes through changed, which tears
 * everything down. While media is bound, a once-a-second watch samples engine evidence, reports
 * hybrid metrics, refreshes the ICE lease and drives route recovery through hybrid, SFU or relay
 * plans.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.miretia.nativev3.BuildConfig;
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
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import com.miretia.nativev3.R;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import java.util.function.Consumer;
import android.util.Log;
import org.webrtc.VideoSink;
import java.math.BigInteger;

/**
 * Implements both listener interfaces so that signaling callbacks (ready, state, event) and
 * session changes (changed) arrive here; close() unregisters from the session manager again.
 */
public final class RtcSessionController implements RtcSignalingClient.Listener, SessionManager.Listener,
        AutoCloseable {
    /**
     * Caps the signals buffered while media is not yet prepared or ICE is not current;
     * queueEarlySignal decides which entry gives way once 128 are held.
     */
    private static final int MAX_WAITING_SIGNALS = 128;
    /**
     * A sent command's type plus the liveRoomScope that was current when it was sent;
     * takeRoomCommand compares the scope with the room at reply time so replies for an earlier
     * room or epoch are ignored.
     */
    private static final class RoomCommand {
        final String type;
        final String scope;

        RoomCommand(String type, String scope) {
            this.type = type;
            this.scope = scope;
        }
    }

    /**
     * A group live summary cached from a directory reply, stamped with elapsedRealtime so
     * takeRecentGroupRoom can refuse entries older than eight seconds.
     */
    private static final class RecentGroupRoom {
        final JSONObject summary;
        final long at;

        RecentGroupRoom(JSONObject summary, long at) {
            this.summary = summary;
            this.at = at;
        }
    }

    /**
     * changed is fired through changedUi after almost every state change, incoming only when an
     * invite arrives while no room or media is active, and mediaStopping just before a media
     * engine is closed; exceptions from mediaStopping are caught and logged.
     */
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
    /**
     * Peer signals that arrived before the engine was prepared with a current ICE lease;
     * flushEarlySignals replays them in arrival order and then empties the list.
     */
    private final List<JSONObject> waitingSignals = new ArrayList<>();
    /**
     * Peer ids for which addPeer has been called on the current engine; add() returning false is
     * how applyRoom avoids offering to the same peer twice, and stopMedia empties it.
     */
    private final Set<String> negotiated = new HashSet<>();
    private final Set<Observer> observers = new HashSet<>();
    public interface DirectoryCallback {
        void result(boolean ok, JSONObject conversations, String message);
    }
    /**
     * Pending directory and badge requests keyed by request id; whichever of the reply, an error
     * event, the timeout or an account change comes first removes the entry and runs the callback.
     */
    private final Map<String, DirectoryCallback> directoryCallbacks = new HashMap<>();
    /**
     * Insertion-ordered so that sendCommand can evict the oldest entries beyond 512 and
     * sendScopedHybridProbe can read the newest key.
     */
    private final LinkedHashMap<String, RoomCommand> roomCommands = new LinkedHashMap<>();
    /**
     * Completes when every engine closed so far has finished closing; prepare waits on it before
     * building a new engine, and a failure here blocks further media starts.
     */
    private CompletableFuture<Void> mediaDrain = CompletableFuture.completedFuture(null);
    private RtcSignalingClient.Ready ready;
    private RtcMediaEngine media;
    private JSONObject room;
    private JSONObject incoming;
    /**
     * User-facing status text; error holds the separate user-facing problem text, and both are
     * read by observers after changed().
     */
    private String state = "服务尚未接通";
    /**
     * Request id of a create call whose result has not been acknowledged; empty when there is
     * none, and end() uses it to tell the user the call outcome is still unconfirmed.
     */
    private String createKey = "";
    private String mode = "";
    private String error = "";
    private boolean privateStartChecking;
    private int iceRefreshRetries;
    /**
     * Last native transport state per peer id, as reported through peerState; recovery reads the
     * "connecting" and "transport_connected" entries.
     */
    private final Map<String, String> transports = new HashMap<>();
    /**
     * Engine metrics keyed as "peer:metric"; removing a peer deletes every key with its prefix,
     * and a transport policy change clears the whole map.
     */
    private final Map<String, Long> evidence = new HashMap<>();
    private final RtcLiveResumePolicy liveResume = new RtcLiveResumePolicy();
    /**
     * A 64-hex resume token taken from room acknowledgements; resume is only attempted while it is
     * set, and ending or leaving the room empties it.
     */
    private String liveResumeKey = "";
    private final RtcLiveRecoveryGate liveRecovery = new RtcLiveRecoveryGate();
    /**
     * The room, epoch and relay binding for which a switch to relay transport was already
     * requested, so recoverLiveAudio acts once per binding.
     */
    private String liveAudioRecovery = "";
    /**
     * The route binding each negotiated peer was set up under; when a new plan gives a different
     * binding, applyRoom removes and re-adds that peer.
     */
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
    /**
     * Main-looper handler that carries every delayed task here, not only ICE ones: join retries,
     * KTV timers, resume ticks, the SFU ICE flush and the media watch.
     */
    private final Handler iceTimers = new Handler(Looper.getMainLooper());
    private String hybridDisplaySource = "";
    private String hybridLossScope = "";
    private boolean publishingLive;
    private boolean publishingAudioLive;
    private GroupHybridPlan hybridPlan;
    private RtcRelayPlan relayPlan;
    private boolean relayCapabilitySent;
    /**
     * Throttle stamps for hybrid work, all on the elapsedRealtime clock: probes at least 30 s
     * apart, recovery at least 15 s apart, and reports at least 5 s apart (hybridReported, where 0
     * forces the next report).
     */
    private long hybridProbeAt;
    private long hybridRecoveryAt;
    /**
     * Until this time an audio hybrid viewer whose source is still connecting gets a 35 s grace
     * before route recovery; it is reset to 0 once the source connects or delivers packets.
     */
    private long hybridNegotiatingUntil;
    private long hybridReported;
    /**
     * Packet and loss counters from the previous hybrid report, valid only for hybridLossScope;
     * reportHybrid turns them into per-interval loss.
     */
    private long hybridLossPackets;
    private long hybridLossLost;
    private Call hybridProbeCall;
    /**
     * Request id of the outstanding hybrid_probe command, or empty; only a probe_ready event
     * carrying this id starts an upload.
     */
    private String hybridProbeRequest = "";
    private boolean hybridSuppressed;
    private String qaHybridMetrics = "";
    private long qaInspectAt;
    private Runnable mediaProgressWatch;
    private Runnable liveResumeTick;
    /**
     * Earliest elapsedRealtime for the next membership snapshot; 0 lets the next check run at
     * once.
     */
    private long liveMembershipCheckAt;
    /**
     * Identity-based set, so two holders that are equal() but distinct objects are tracked
     * separately; releaseAvailability backgrounds once it and observers are both empty.
     */
    private final Set<Object> availabilityHolders = Collections.newSetFromMap(new IdentityHashMap<>());
    public interface PresenceCallback {
        void result(PeerAvailability availability);
    }
    private final Map<String, PresenceCallback> presenceCallbacks = new HashMap<>();
    /**
     * Peer uid for each pending presence request, kept so a timeout or cancellation can still
     * report an unknown result for the right peer.
     */
    private final Map<String, String> presencePeers = new HashMap<>();
    /**
     * SFU ICE candidates grouped by negotiation id and sent as one batch per negotiation after a
     * 40 ms delay.
     */
    private final Map<String, JSONArray> sfuIceQueue = new LinkedHashMap<>();
    /**
     * Set when queueEarlySignal dropped a signal; flushEarlySignals then asks the engine to
     * recover, because the negotiation may be missing a message.
     */
    private boolean waitingSignalsDropped;
    private boolean hybridServiceRequested;
    private boolean hybridServiceActive;
    private final RtcVideoProgress liveVideoProgress = new RtcVideoProgress();

    private final RtcAudioProgress liveAudioProgress = new RtcAudioProgress();
    /**
     * Cached group live summaries keyed by group id in insertion order; cacheActiveRoom keeps at
     * most 32 by evicting the first key.
     */
    private final LinkedHashMap<Long, RecentGroupRoom> recentGroupRooms =
            new LinkedHashMap<>();

    private boolean accepted;
    /**
     * The listening request last pushed to the engine, or null when none has been pushed to the
     * current engine, which makes the next syncListening apply it.
     */
    private Boolean appliedListening;
    private boolean backgroundListeningServiceRequested;
    private boolean bound;
    private boolean connecting;
    private long decodedPackets;
    private long decodedProgressAt;
    /**
     * Stamp compared by timers, engine listeners and HTTP callbacks; a mismatch means the media
     * session they belonged to has been replaced or stopped.
     */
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
    /**
     * Counter bumped by cancelPendingStart; presence checks and media-drain waits compare against
     * it so a cancelled private start does not continue later.
     */
    private long privateStartEpoch;
    private boolean selectedLiveRejoin;
    private boolean serviceVerified;
    private boolean transportBusy;
    private long viewerRetryAt;
    private String ktvDuetConsent = "";
    /**
     * -1 means no recorded consent; ktvGuestApprovedLocally compares it with ktv_seat_revision
     * read with a default of -2, so a room lacking that field cannot match a cleared consent.
     */
    private long ktvDuetConsentRevision = -1L;
    private String ktvInviteCode = "";
    private String ktvInviteScope = "";
    private String ktvBackingTrack = "";
    private String ktvStartRequest = "";
    /**
     * Create request id of an independent KTV opening the user cancelled; if the room ack still
     * arrives, finishAbandonedKtvCreate ends that room.
     */
    private String abandonedIndependentCreate = "";
    private long ktvSeatRevision = -1L;
    private long ktvAutoStartedRevision = -1L;
    private String ktvClockScope = "";
    private String interruptedKtvTrack = "";
    private long interruptedKtvRevision = -1L;
    /**
     * Request id to KTV extra media lane, so that an error reply can be traced to the lane it
     * concerns; trimmed together with roomCommands.
     */
    private final Map<String, String> ktvMediaRequests = new LinkedHashMap<>();
    /**
     * Media slot per SFU negotiation id, attached to the batched sfu_ice command for KTV lanes.
     */
    private final Map<String, String> ktvIceSlots = new HashMap<>();
    /**
     * Retry counts per KTV lane, reset whenever the seat revision changes; handleKtvMediaError
     * stops retrying a lane after five attempts.
     */
    private final Map<String, Integer> ktvLaneRetries = new HashMap<>();
    private KtvSoundSettings ktvSound = KtvSoundSettings.DEFAULT;
    /**
     * Account the ktvSound settings belong to; ktvSound() returns the defaults for any other
     * account.
     */
    private String ktvSoundUser = "";
    private boolean hybridVisible = true;
    private final LiveListeningPolicy listening = new LiveListeningPolicy();
    private final LiveAudioPlayout playout = new LiveAudioPlayout();
    private String backgroundListeningTitle = "群直播";
    private String publisherServiceToken = "";

    /**
     * Takes the application context so this long-lived controller does not hold an activity.
     */
    public RtcSessionController(Context context, SessionManager sessions, OkHttpClient base,
            Executor ui) {
        this.context = context.getApplicationContext();
        this.sessions = sessions;
        this.ui = ui;
        // A derived client for probe uploads that does not follow redirects and caps each call at
        // 40 s; signaling keeps using the base client.
        hybridHttp = base.newBuilder().followRedirects(false).followSslRedirects(false)
                .callTimeout(40, TimeUnit.SECONDS).build();
        hybridResources = new GroupHybridResources(this.context);
        signaling = new RtcSignalingClient(context, sessions, base, ui);
        // Registers for session changes; changed() then stops all media and signaling when the
        // account changes.
        sessions.addListener(this);
    }

    /**
     * True only for an independent KTV room whose room data gives a seat capacity above 0; the
     * song commands that use seats require this.
     */
    public boolean configuredKtvRoom() {
        return independentKtv() && room.optInt("ktv_room_capacity") > 0;
    }
    /**
     * A KTV room is a live room flagged ktv_mode; any of the KTV entry points return early when
     * room is null through this check.
     */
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

    /**
     * Hosting is decided by comparing the current account with the room's owner_uid, so it changes
     * as soon as room changes.
     */
    public boolean ktvHosting() {
        return isKtvRoom() && uid().equals(room.optString("owner_uid"));
    }
    public KtvSoundSettings ktvSound() {
        return ktvSoundUser.equals(uid()) ? ktvSound : KtvSoundSettings.DEFAULT;
    }
    /**
     * Ignored for non-hosts or null; the value is stored for this account and pushed to the
     * running engine at once, and prepare passes it again to a new publishing KTV engine.
     */
    public void setKtvSound(KtvSoundSettings value) {
        if (value == null || !ktvHosting()) return;
        ktvSoundUser = uid();
        ktvSound = value;
        RtcMediaEngine active = media;
        if (active != null) {
            active.ktvSound(value);
        }
    }
    /**
     * Singing means the local guest has been re-prepared as a publisher and still passes the local
     * approval check; hosts are excluded.
     */
    public boolean ktvSinging() {
        return isKtvRoom()
                && publishingLive
                && !ktvHosting()
                && ktvGuestApprovedLocally();
    }
    /**
     * The guest must be the room's ktv_guest_uid with consent recorded for this room scope. Group
     * KTV rooms need no more; independent rooms also need the consent's seat revision to be
     * current and, when the consent was tied to a song, the same track and song revision.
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
        return ktvDuetSongTrack == null
                || (ktvDuetSongTrack.equals(room.optString("ktv_track_id"))
                && ktvDuetSongRevision == room.optLong("ktv_song_revision"));
    }
    public boolean ktvAccompanimentPlaying() {
        return ktvAccompanimentActive;
    }
    /**
     * Hosts with a started accompaniment read the local player. Everyone else starts from the
     * offset; for a started song they add elapsed time from a matching anchored clock or from
     * server time minus start. Example: offset 30,000, start 100,000, server now 112,000 gives
     * 42,000, and with duration 40,000 the clamp returns 40,000.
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
                // The anchor holds the server-reported position plus trip delay, so only local
                // elapsed time since the anchor is added.
                base = ktvClockPosition + Math.max(0, SystemClock.elapsedRealtime() - ktvClockAt);
            } else {
                // Without a matching anchor the position is estimated from server time; before any
                // ready, hybridServerNow is 0 and the branch is skipped because ready is null.
                base += Math.max(0, hybridServerNow() - startedAt);
            }
        }
        // A missing duration defaults to Long.MAX_VALUE, so only the lower bound of 0 applies.
        return Math.max(0, Math.min(base, room.optLong("ktv_song_duration_ms", Long.MAX_VALUE)));
    }

    /**
     * Records a server-reported song position against the local elapsed clock so ktvSongPositionMs
     * can advance it without waiting for server ticks. It runs on every room acknowledgement
     * through applyIndependentJoin.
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
        // Rejects incomplete or inconsistent data: a missing server time, a position before the
        // offset, a negative start or offset, or a start later than the server stamp.
        if (server <= 0 || position < offset || startedAt < 0
                || offset < 0 || startedAt > server) {
            return;
        }
        // The same song state, scope, start, offset and revision keeps the first anchor instead of
        // re-anchoring on every room update.
        if (scope.equals(ktvClockScope) && startedAt == ktvClockStart
                && offset == ktvClockOffset && revision == ktvClockRevision) {
            return;
        }
        // Estimated one-way delay, clamped to 0..300 ms. Example: server stamp 10,000, local
        // server-now 10,120 gives a trip of 120, so a reported position of 5,000 anchors at 5,120.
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

    /**
     * Opens an independent KTV room with default capacity and no cover.
     */
    public void startIndependentKtv(
            String title, String visibility, boolean videoLive, String trackId) {
        startIndependentKtv(title, visibility, videoLive, trackId, 0, "");
    }

    public void startIndependentKtv(
            String title,
            String visibility,
            boolean videoLive,
            String trackId,
            int capacity,
            String cover) {
        // Independent rooms need the server to advertise support in the ready message; otherwise
        // the user gets an error and nothing is sent.
        if (!independentKtvReady()) {
            error = "独立歌房服务尚未接通";
            changedUi();
            return;
        }
        // LiveRoomTitle.normalize can throw IllegalArgumentException, whose message is shown as
        // the error.
        try {
            // The room is audio only unless videoLive is set. Group id 0 and no invitees mark an
            // independent room.
            startCore(
                    "live",
                    "",
                    0,
                    Collections.emptyList(),
                    LiveRoomTitle.normalize(title),
                    !videoLive,
                    false,
                    trackId,
                    visibility,
                    capacity,
                    cover);
        } catch (IllegalArgumentException ignored) {
            error = ignored.getMessage();
            changedUi();
        }
    }

    /**
     * Remembers the create request if no room was acknowledged yet, so a late room ack for it is
     * ended by finishAbandonedKtvCreate instead of being adopted.
     */
    public void cancelIndependentKtvOpening() {
        if (room == null && !createKey.isEmpty()) {
            abandonedIndependentCreate = createKey;
        }
        end();
    }

    /**
     * Joins an independent KTV room from its id, epoch and an optional 24-hex invite code. A
     * placeholder room JSON is installed first because sendCommand takes room_id and epoch from
     * room.
     */
    public void joinIndependentKtv(
            String roomId, String epoch, String inviteCode) {
        // Ids and epochs must be 32 lowercase hex characters; the invite code may be empty or
        // exactly 24 hex characters.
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
            room = new JSONObject()
                    .put("id", roomId)
                    .put("epoch", epoch)
                    .put("mode", "live")
                    .put("status", "joining")
                    .put("group_id", 0)
                    .put("ktv_mode", true)
                    .put("ktv_independent", true);
            // The invite is tied to this room scope, and sendCommand attaches the code only to
            // join commands for the same scope.
            ktvInviteScope = liveRoomScope();
            ktvInviteCode = inviteCode;
            ktvJoinPreparing = false;
            viewerRetryAt = 0;
            mode = "live";
            accepted = true;
            disconnected = false;
            error = "";
            // If the join could not be sent, the placeholder room and invite are discarded so the
            // controller stays idle.
            if (sendCommand("join", null)) {
                state = "正在进入歌房…";
                retryLiveJoin();
            } else {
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

    /**
     * Starts a group KTV room; the track id must be 1 to 48 characters of lowercase letters,
     * digits or hyphens, and the group id must be positive.
     */
    public void startKtv(long groupId, String title, String trackId) {
        if (!ktvReady()) {
            error = "点歌台的实时服务尚未接通";
            changedUi();
            return;
        }
        if (groupId <= 0 || trackId == null || !trackId.matches("[a-z0-9-]{1,48}")) {
            error = "请选择群聊和有效的伴奏";
            changedUi();
            return;
        }
        try {
            // Group KTV rooms are created audio-only and not as marketplace lives; the track id
            // selects the create path in startCore.
            startCore("live", "", groupId, Collections.emptyList(),
                    LiveRoomTitle.normalize(title), true, false, trackId);
        } catch (IllegalArgumentException ignored) {
            error = ignored.getMessage();
            changedUi();
        }
    }

    public void requestKtvDuet() {
        requestKtvDuet(2);
    }

    /**
     * Guests ask for a seat; group KTV checks the microphone permission first, while independent
     * rooms defer it to startKtvGuestMicForSong.
     */
    public boolean requestKtvDuet(int seatNo) {
        if (!isKtvRoom() || ktvHosting()) {
            return false;
        }
        if (!independentKtv()
                && context.checkSelfPermission(
                        android.Manifest.permission.RECORD_AUDIO)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            error = "允许使用麦克风后才能申请连麦";
            changedUi();
            return false;
        }
        boolean sent = ktvDuet("request", "", seatNo);
        // In group KTV, sending the request counts as consent; independent rooms record consent
        // only when the guest actually opens the microphone.
        if (sent && !independentKtv()) {
            ktvDuetConsent = liveRoomScope();
        }
        return sent;
    }

    public void startKtvGuestMic() {
        startKtvGuestMicForSong(null, 0);
    }

    /**
     * Opens the approved guest's microphone in an independent room. When a song id is given it
     * must match the room's current track and song revision, so a late tap for an earlier song is
     * ignored.
     */
    public void startKtvGuestMicForSong(String songId, long revision) {
        if (!independentKtv()
                || ktvHosting()
                || !uid().equals(room.optString("ktv_guest_uid"))) {
            return;
        }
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
        // Already publishing as guest, so only the microphone needs unmuting.
        if (ktvSinging()) {
            mute(false);
            return;
        }
        // Recording consent makes ktvGuestApprovedLocally true, and applyRoom then re-prepares the
        // engine as a publisher because the guest role no longer matches publishingLive.
        ktvDuetConsent = liveRoomScope();
        ktvDuetConsentRevision = room.optLong("ktv_seat_revision", -2);
        ktvDuetSongTrack = songId;
        ktvDuetSongRevision = revision;
        applyRoom();
        changedUi();
    }

    /**
     * Clears local consent, mutes before telling the server, and lets applyRoom re-prepare as a
     * plain listener when the guest was singing.
     */
    public void withdrawKtvDuet() {
        if (!isKtvRoom() || ktvHosting()) return;
        boolean singing = ktvSinging();
        ktvDuetConsent = "";
        ktvDuetConsentRevision = -1;
        ktvDuetSongTrack = null;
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

    /**
     * Only the host of an independent room can set whose turn it is, and only to host, guest or
     * together.
     */
    public void ktvDuetTurn(String turn) {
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

    /**
     * An empty track id asks to sing without a track; a track id claims that track.
     */
    public boolean singKtvSong(String attemptId, String trackId) {
        if (!configuredKtvRoom()) return false;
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

    /**
     * Chat needs a bound independent room; text is trimmed, must not be blank and may hold at most
     * 140 code points before trimming.
     */
    public boolean sendKtvChat(String text) {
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

    /**
     * Validates the guest uid through RtcWireIdentity, which may throw IllegalArgumentException;
     * seat numbers are only sent for rooms that have seats.
     */
    private boolean ktvDuet(String action, String guestUid, int seatNo) {
        if (!isKtvRoom() || !bound || ready == null) {
            error = "请先进入原点歌台";
            changedUi();
            return false;
        }
        try {
            JSONObject body = new JSONObject().put("action", action);
            if (!guestUid.isEmpty()) body.put("to_uid", RtcWireIdentity.uid(guestUid));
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


    /**
     * Starts the backing track for the current song on the host's engine. A fresh operation
     * number, the engine and the room scope are captured, and every listener callback does nothing
     * once any of them changed, so stopping or replacing playback silences older callbacks.
     */
    public void playKtvAccompaniment() {
        if (!ktvHosting() || !bound || media == null || ktvAccompanimentActive) return;
        String track = room.optString("ktv_track_id");
        Uri wave = KtvBackingSource.officialWave(track);
        if (wave == null) {
            error = "当前曲目没有可用伴奏";
            changedUi();
            return;
        }
        // The waiting-piano loop shares the engine's accompaniment player, so it must stop first.
        stopKtvWarmup();
        long operation = ++ktvSongOp;
        RtcMediaEngine engine = media;
        String scope = liveRoomScope();
        ktvBackingTrack = track;
        ktvAccompanimentActive = true;
        error = "";
        state = "正在准备伴奏";
        changedUi();
        // Independent rooms resume from the server offset; a start at or beyond the duration
        // restarts from 0. Example: offset 250,000 with duration 240,000 starts at 0.
        long start = independentKtv() ? room.optLong("ktv_song_offset_ms") : 0;
        long duration = room.optLong("ktv_song_duration_ms");
        engine.playKtvAccompaniment(wave, duration > 0 && start >= duration ? 0 : Math.max(0, start), new KtvAccompaniment.Listener() {
            @Override public void started() {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope())) return;
                // Playback has begun locally, so the server song clock is started; if that command
                // cannot be sent the local playback is stopped instead of drifting.
                if (ktvSongCommand("start")) {
                    state = "伴奏正在直播";
                    changedUi();
                } else {
                    stopKtvAccompaniment();
                    error = "伴奏进度还未同步，请重试";
                    changedUi();
                }
            }

            // For independent rooms a stall pauses the server clock at the player's position,
            // clamped to the duration, and recovery starts it again.
            @Override public void buffering(boolean stalled, long position) {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope()) || !independentKtv()) return;
                long safePosition = Math.min(position, room.optLong("ktv_song_duration_ms", Long.MAX_VALUE));
                boolean synced = stalled ? ktvPauseCommand(safePosition) : ktvSongCommand("start");
                if (!synced) {
                    stopKtvAccompaniment();
                    error = "伴奏进度还未同步，请重试";
                } else state = stalled ? "网络较慢，正在缓存伴奏" : "伴奏正在直播";
                changedUi();
            }

            // A normal end finishes the song on seated rooms; a failed read only reports an error.
            @Override public void finished(boolean failed) {
                if (operation != ktvSongOp || engine != media || !scope.equals(liveRoomScope())) return;
                stopKtvAccompaniment();
                if (!failed && configuredKtvRoom()) finishKtvSong();
                if (failed) {
                    error = "暂时无法读取这首伴奏，请重试";
                    changedUi();
                }
            }
        });
        // Give up if the backing track has not started playing within 20 seconds.
        iceTimers.postDelayed(() -> {
            // The same operation guard as the listener, so a timer left from an earlier playback
            // does not stop a newer one.
            if (operation == ktvSongOp && ktvAccompanimentActive && engine == media && !engine.ktvAccompanimentStarted()) {
                stopKtvAccompaniment();
                error = "伴奏暂未进入直播，请重试";
                changedUi();
            }
        }, 20000);
    }

    /**
     * Called from applyRoom with the host flag for SFU KTV rooms. While a queued member's song is
     * on, the host microphone is muted and the earlier mute state is restored afterwards; it also
     * drives the waiting loop, an interrupted song's resume and one-time auto start.
     */
    private void syncKtvPerformance(boolean batchApplied) {
        if (!batchApplied || !configuredKtvRoom()) return;
        String track = room.optString("ktv_track_id");
        String member = room.optString("ktv_queued_singer");
        // A queued singer counts only when a track is set and the value looks like a numeric uid.
        boolean guestPerforming = !track.isEmpty() && member.matches("[1-9][0-9]{0,18}");
        if (guestPerforming != ktvHostedTurnMuted) {
            ktvHostedTurnMuted = guestPerforming;
            if (guestPerforming) {
                ktvMutedBeforeTurn = microphoneMuted();
                mute(true);
            } else {
                mute(ktvMutedBeforeTurn);
            }
        }
        // With no song the host plays the waiting loop unless something is already playing.
        if (track.isEmpty()) {
            clearInterruptedKtvSong();
            if (!ktvWarmupActive && !ktvAccompanimentActive) startKtvWarmup();
            return;
        }
        stopKtvWarmup();
        long revision = room.optLong("ktv_song_revision");
        // A song interrupted by a reconnect resumes only after resume finished and the link is up,
        // and only for the same track and revision with time left.
        if (!interruptedKtvTrack.isEmpty() && !liveResume.pending() && !disconnected) {
            boolean resume = track.equals(interruptedKtvTrack) && revision == interruptedKtvRevision;
            clearInterruptedKtvSong();
            if (resume && room.optLong("ktv_song_offset_ms") < room.optLong("ktv_song_duration_ms")
                    && (!guestPerforming || room.optBoolean("ktv_guest_ready")) && !ktvAccompanimentActive) {
                playKtvAccompaniment();
                return;
            }
        }
        // Reading the operators: return unless auto start is set, unless this revision already
        // auto-started, when a guest performs without being ready, or when playback is already
        // active.
        if (!room.optBoolean("ktv_auto_start") || revision == ktvAutoStartedRevision || guestPerforming
                && !room.optBoolean("ktv_guest_ready") || ktvAccompanimentActive) return;
        ktvAutoStartedRevision = revision;
        playKtvAccompaniment();
    }

    /**
     * Loops a packaged piano clip; each normal finish restarts it while still active, with the
     * same engine and scope, and no track set.
     */
    private void startKtvWarmup() {
        RtcMediaEngine engine = media;
        String scope = liveRoomScope();
        ktvWarmupActive = true;
        Uri piano = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ktv_waiting_piano);
        engine.playKtvAccompaniment(piano, 0, new KtvAccompaniment.Listener() {
            @Override public void started() {}

            @Override public void finished(boolean failed) {
                if (engine != media || !scope.equals(liveRoomScope()) || !ktvWarmupActive) return;
                ktvWarmupActive = false;
                if (!failed && room.optString("ktv_track_id").isEmpty()) startKtvWarmup();
            }
        });
    }

    private void stopKtvWarmup() {
        if (!ktvWarmupActive) return;
        ktvWarmupActive = false;
        if (media != null) media.stopKtvAccompaniment();
    }

    /**
     * Stops local playback and, through the host-only song command, stops the server clock; the
     * operation bump silences pending player callbacks.
     */
    public void stopKtvAccompaniment() {
        clearInterruptedKtvSong();
        if (!ktvAccompanimentActive) return;
        ktvAccompanimentActive = false;
        ktvSongOp++;
        if (media != null) media.stopKtvAccompaniment();
        ktvSongCommand("stop");
        changedUi();
    }

    /**
     * Group KTV has no pause, so it stops. Independent rooms pause the server clock at the current
     * position, clamped to the song duration.
     */
    public void pauseKtvAccompaniment() {
        clearInterruptedKtvSong();
        if (!independentKtv()) {
            stopKtvAccompaniment();
            return;
        }
        if (!ktvHosting() || !ktvAccompanimentActive || media == null) return;
        long position = Math.min(ktvSongPositionMs(), room.optLong("ktv_song_duration_ms", Long.MAX_VALUE));
        ktvAccompanimentActive = false;
        ktvSongOp++;
        media.stopKtvAccompaniment();
        ktvPauseCommand(position);
        changedUi();
    }

    /**
     * The pause carries the current song revision so the server can match it to the song being
     * paused.
     */
    private boolean ktvPauseCommand(long position) {
        try {
            return sendCommand("ktv_song", new JSONObject().put("action", "pause")
                    .put("ktv_song_position_ms", position)
                    .put("ktv_song_revision", room.optLong("ktv_song_revision")));
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * Host-only song control; independent rooms add the song revision.
     */
    private boolean ktvSongCommand(String action) {
        if (!ktvHosting() || ready == null) return false;
        try {
            JSONObject payload = new JSONObject().put("action", action);
            if (independentKtv()) payload.put("ktv_song_revision", room.optLong("ktv_song_revision"));
            return sendCommand("ktv_song", payload);
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * Remembers which song was playing when the connection dropped and stops local playback
     * without a server stop, so syncKtvPerformance can resume it.
     */
    private void suspendKtvSongForResume() {
        if (!configuredKtvRoom() || !ktvHosting() || !ktvAccompanimentActive) return;
        interruptedKtvTrack = ktvBackingTrack;
        interruptedKtvRevision = room.optLong("ktv_song_revision", -1);
        cancelLocalKtvBacking();
    }

    private void clearInterruptedKtvSong() {
        interruptedKtvTrack = "";
        interruptedKtvRevision = -1;
    }

    /**
     * Song queue commands: the track may be empty or up to 48 of the allowed characters and the
     * queue id at most 80 characters; empty values are left out of the payload.
     */
    private boolean ktvSongCommand(String action, String track, String queue) {
        if (!bound || ready == null || track == null || !track.matches("[a-z0-9-]{0,48}")
                || queue == null || queue.length() > 80) return false;
        try {
            JSONObject payload = new JSONObject().put("action", action);
            if (!track.isEmpty()) payload.put("ktv_track_id", track);
            if (!queue.isEmpty()) payload.put("ktv_queue_id", queue);
            return sendCommand("ktv_song", payload);
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * True while a hybrid plan and engine exist, the hybrid foreground service reported running,
     * and the user has not stopped participation.
     */
    public boolean keepsHybridInBackground() {
        return hybridPlan != null && media != null && hybridServiceActive && !hybridSuppressed;
    }

    /**
     * Called with the hybrid service's running state. When it stops while the viewer is hidden and
     * not background listening, the session ends because nothing keeps it alive.
     */
    public void hybridServiceState(boolean active) {
        hybridServiceActive = active;
        if (!active) {
            hybridServiceRequested = false;
            if (hybridPlan != null && !hybridVisible && !backgroundListening()) end();
        }
    }

    /**
     * The user opts out of relaying; the flag stays set until stopMedia, so ensureHybridService
     * does not restart the service. A visible viewer keeps watching, and hybridReported is reset
     * so the next report goes out at once.
     */
    public void stopHybridParticipation() {
        hybridSuppressed = true;
        hybridServiceActive = false;
        hybridServiceRequested = false;
        stopService(GroupHybridService.class);
        if (!hybridVisible && hybridPlan != null && !backgroundListening()) end();
        else hybridReported = 0;
    }

    /**
     * Scope for audio progress, which changes when the live source changes.
     */
    private String liveAudioScope() {
        return liveRoomScope() + ":" + liveSourceUid();
    }

    private boolean outputVolumeEnabled() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A muted music stream counts as not audible even when packets are playing.
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    public boolean liveAudioAudible() {
        return playout.recent(livePlaybackActive(), SystemClock.elapsedRealtime()) && outputVolumeEnabled();
    }

    /**
     * Feeds playout with audio energy for viewers only. In an audio-only hybrid live the decoded
     * local monitor is the audio that plays, so its id is used instead of the source uid.
     */
    private void observeAudio(String sourceUid, String name, long energy) {
        if (!"audio_energy_micro".equals(name) || room == null || publishingLive
                || !"live".equals(room.optString("mode"))) return;
        String activeAudioId = audioLive(room) && hybridPlan != null ? "local-monitor" : liveSourceUid();
        if (activeAudioId.equals(sourceUid)) {
            playout.observe(activeAudioId, energy, livePlaybackActive(), SystemClock.elapsedRealtime());
        }
    }

    /**
     * Showing another group's live page ends background hybrid viewing of this room unless
     * background listening is on or the user owns the room.
     */
    public void liveViewerVisible(Object owner, long groupId, boolean visible) {
        listening.visible(owner, groupId, visible);
        if (visible && room != null && room.optLong("group_id") != groupId && keepsHybridInBackground()
                && !listening.background() && !uid().equals(room.optString("owner_uid"))) end();
        syncListening(false);
    }

    public void ktvViewerVisible(Object owner, String roomId, String epoch, boolean visible) {
        listening.visibleIndependent(owner, roomId, epoch, visible);
        syncListening(false);
    }

    public void foregroundListening(boolean visible) {
        listening.foreground(visible);
        syncListening(false);
    }

    public boolean liveListeningRequested() {
        return listening.requested();
    }

    public boolean livePlaybackActive() {
        return listening.requested() && media != null && media.viewerAudible();
    }

    public boolean livePlaybackNeedsResume() {
        return playbackFocusNeedsRetry && listening.requested() && media != null && !media.viewerAudible();
    }

    public boolean liveViewerOf(long groupId) {
        return room != null && room.optLong("group_id") == groupId && "live".equals(room.optString("mode"))
                && !uid().equals(room.optString("owner_uid"));
    }

    public boolean backgroundListening() {
        return listening.background() && room != null && liveViewerOf(room.optLong("group_id"));
    }

    public String backgroundListeningTitle() {
        return backgroundListeningTitle;
    }

    public String liveRoomScope() {
        return room == null ? "" : room.optString("id") + ":" + room.optString("epoch");
    }

    public boolean enableBackgroundListening(String groupName) {
        if (room == null || !liveViewerOf(room.optLong("group_id"))) return false;
        syncListening(false);
        listening.background(true);
        backgroundListeningTitle = groupName == null || groupName.trim().isEmpty()
                ? "群直播" : groupName.trim();
        if (!backgroundListeningServiceRequested) {
            backgroundListeningServiceRequested = true;
            try {
                Intent intent = new Intent(context, LiveListeningService.class);
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
                else context.startService(intent);
            } catch (SecurityException | IllegalStateException error) {
                backgroundListeningServiceRequested = false;
                listening.background(false);
                syncListening(false);
                this.error = "暂时无法后台收听，请留在直播间重试";
                changedUi();
                return false;
            }
        }
        syncListening(false);
        hybridReported = 0;
        changedUi();
        return true;
    }

    private void stopListeningService() {
        backgroundListeningServiceRequested = false;
        stopService(LiveListeningService.class);
    }

    public void backgroundListeningServiceStopped() {
        if (!backgroundListeningServiceRequested) return;
        backgroundListeningServiceRequested = false;
        listening.background(false);
        if (room == null || !liveViewerOf(room.optLong("group_id")) || listening.viewing()
                || keepsHybridInBackground()) {
            syncListening(false);
            changedUi();
            return;
        }
        end();
    }

    public void closeBackgroundListening() {
        listening.listening(false);
        if (room == null || !liveViewerOf(room.optLong("group_id"))) {
            listening.background(false);
            stopListeningService();
            changedUi();
        }
        else end();
    }

    public void setLiveListening(boolean enabled) {
        listening.listening(enabled);
        if (!enabled) stopListeningService();
        if (playbackFocusNeedsRetry) error = "";
        playbackFocusNeedsRetry = false;
        syncListening(true);
        changedUi();
    }

    /**
     * Binds the listening policy to the current room and pushes its request to the engine only
     * when the request changed or when forced. Owners and non-live rooms are skipped, and a room
     * with neither an independent KTV flag nor a group id is not bound.
     */
    private void syncListening(boolean force) {
        if (room == null || !"live".equals(room.optString("mode"))
                || uid().equals(room.optString("owner_uid"))) return;
        if (independentKtv()) listening.bindIndependent(room.optString("id"), room.optString("epoch"));
        else if (room.optLong("group_id") > 0) {
            listening.bind(room.optString("id"), room.optString("epoch"), room.optLong("group_id"));
        } else return;
        boolean requested = listening.requested();
        hybridVisible = listening.viewing();
        if (media == null || !force && appliedListening != null && appliedListening == requested) return;
        // Playout history is dropped when listening stops or on a forced sync, so audibility is
        // not reported from old energy.
        if (!requested || force) playout.clear();
        // A forced enable first turns the viewer off, so the engine restarts playback instead of
        // seeing no change.
        if (force && requested) media.viewerVisible(false);
        media.viewerVisible(requested);
        appliedListening = requested;
    }

    /**
     * In an audio-only live, hiding the view is ignored so audio keeps playing.
     */
    public void hybridViewerVisible(boolean visible) {
        if (visible || !audioLive(room)) {
            hybridVisible = visible;
            if (media != null) media.viewerVisible(visible);
        }
    }

    public String liveDisplaySourceUid() {
        return hybridPlan != null && !hybridDisplaySource.isEmpty() ? hybridDisplaySource : liveSourceUid();
    }

    /**
     * Starts the hybrid foreground service once per plan; if the platform refuses, both flags are
     * cleared so a later applyRoom may try again.
     */
    private void ensureHybridService() {
        if (hybridServiceRequested || hybridSuppressed || hybridPlan == null) return;
        hybridServiceRequested = true;
        try {
            Intent intent = new Intent(context, GroupHybridService.class);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (SecurityException | IllegalStateException error) {
            hybridServiceRequested = false;
            hybridServiceActive = false;
        }
    }

    /**
     * Server clock estimate: the server time from ready plus local time since ready arrived.
     * Example: serverTime 1,000,000 received at elapsed 50,000, read at elapsed 53,500, gives
     * 1,003,500.
     */
    private long hybridServerNow() {
        return ready == null ? 0
                : ready.serverTime + Math.max(0, SystemClock.elapsedRealtime() - ready.receivedElapsed);
    }

    /**
     * Runs from the media watch and sends hybrid_progress at most every 5 s. The metrics take the
     * resource sample, visibility and audibility, and frame, packet and relay evidence of the
     * current plan source.
     */
    private void reportHybrid() {
        if (hybridPlan == null || room == null || media == null || !currentIce()
                || ready == null) return;
        long now = SystemClock.elapsedRealtime();
        if (now - hybridReported < 5_000L) return;
        hybridReported = now;
        // A probe request without a ready reply after 20 s is forgotten so another can be
        // requested.
        if (!hybridProbeRequest.isEmpty() && now - hybridProbeAt > 20_000L) {
            roomCommands.remove(hybridProbeRequest);
            hybridProbeRequest = "";
        }
        String periodUid = hybridPlan.source;
        try {
            JSONObject metrics = hybridResources.sample(keepsHybridInBackground())
                    .put("visible", hybridVisible)
                    .put("background_listening", backgroundListening())
                    .put("audio_audible", liveAudioAudible())
                    .put("edge_id", hybridPlan.edge)
                    .put("revision", hybridPlan.revision)
                    .put("frames", evidence.getOrDefault(periodUid + ":remote_video_frames", 0L))
                    .put("audio_packets", evidence.getOrDefault(
                            periodUid + (audioLive(room)
                                    ? ":audio_routed_packets"
                                    : ":audio_inbound-rtp_packetsReceived"), 0L))
                    .put("uses_turn", evidence.getOrDefault(
                            periodUid + ":selected_relay_pair", 0L) > 0L);
            String lossMedia = audioLive(room) ? "audio" : "video";
            long packets = evidence.getOrDefault(
                    periodUid + ":" + lossMedia + "_inbound-rtp_packetsReceived", 0L);
            long lost = evidence.getOrDefault(
                    periodUid + ":" + lossMedia + "_inbound-rtp_packetsLost", 0L);
            String lossScope = room.optString("id") + ":" + room.optString("epoch")
                    + ":" + hybridPlan.binding(periodUid);
            // Counter growth since the last report in the same scope; a counter that went back is
            // taken as restarted, so its full value counts.
            long deltaPackets = lossScope.equals(hybridLossScope)
                    ? (packets >= hybridLossPackets ? packets - hybridLossPackets : packets)
                    : packets;
            long deltaLost = lossScope.equals(hybridLossScope)
                    ? (lost >= hybridLossLost ? lost - hybridLossLost : Math.max(0, lost))
                    : Math.max(0, lost);
            long deltaTotal = deltaPackets + deltaLost;
            // Loss is measured over the counters' growth since the last sample
            // of the same room, epoch and source binding.
            double loss = deltaTotal > 0
                    ? deltaLost / (double) deltaTotal
                    : packets > 0 ? 0.0 : 1.0;
            hybridLossScope = lossScope;
            hybridLossPackets = packets;
            hybridLossLost = Math.max(0, lost);
            metrics.put("loss", loss)
                    .put("rtt", evidence.getOrDefault(
                            periodUid + ":network_currentRoundTripTime_ms", 10_000L));
            qaHybridMetrics = metrics.toString();
            sendCommand("hybrid_progress", new JSONObject().put("metrics", metrics));
            // At most one probe is requested per 30 s, only when the plan requires one, the hybrid
            // service runs, and no request or upload is outstanding.
            if (hybridPlan.probeRequired && hybridServiceActive && hybridProbeRequest.isEmpty()
                    && hybridProbeCall == null && now - hybridProbeAt > 30_000L) {
                hybridProbeAt = now;
                hybridProbeRequest = sendScopedHybridProbe();
            }
        } catch (JSONException ignored) {
            error = "协助传输状态暂未确认";
        }
    }

    private String sendScopedHybridProbe() throws JSONException {
        // The probe's request id is the newest room command key.
        String requestId = "";
        if (sendCommand("hybrid_probe", null)) {
            for (String key : roomCommands.keySet()) {
                requestId = key;
            }
        }
        return requestId;
    }

    /**
     * Uploads a probe body when the server's probe_ready matches the outstanding request. The
     * command's scope, a 64-hex token and the size, 256 KiB for audio-only live or 1 MiB
     * otherwise, must match, and the viewer must still be keeping hybrid in the background.
     */
    private void probeHybrid(JSONObject probeRequest) {
        String requestId = probeRequest.optString("request_id");
        String scope = takeRoomCommandScope(requestId);
        if (!requestId.equals(hybridProbeRequest)) return;
        hybridProbeRequest = "";
        String token = probeRequest.optString("probe_token");
        if (room == null || scope == null
                || !scope.equals(room.optString("id") + ":" + room.optString("epoch"))
                || !token.matches("[a-f0-9]{64}")
                || probeRequest.optInt("max_bytes")
                != (audioLive(room) ? 256 * 1024 : 1024 * 1024)
                || !keepsHybridInBackground()) return;
        // Responses for an earlier media session do not clear the current call.
        long expected = generation;
        int maxBytes = probeRequest.optInt("max_bytes");
        // The probe body is random filler of the requested size.
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return maxBytes;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // One 16 KiB random chunk is written maxBytes / 16384 times: 16 times for 256 KiB
                // or 64 for 1 MiB, which matches contentLength exactly. The chunk is zeroed
                // afterwards.
                byte[] chunk = new byte[16 * 1024];
                new SecureRandom().nextBytes(chunk);
                for (int i = 0; i < maxBytes / chunk.length; i++) {
                    sink.write(chunk);
                }
                Arrays.fill(chunk, (byte) 0);
            }
        };
        Request request = new Request.Builder()
                .url("https://probe.service.example/rtc-v3/group-probe")
                .header("X-Miretia-Group-Probe", token)
                .post(body)
                .build();
        // Stored so that stopMedia and ready can cancel the upload.
        hybridProbeCall = hybridHttp.newCall(request);
        hybridProbeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ignored) {
                // OkHttp callbacks run off the UI thread, so state is touched only inside
                // ui.execute.
                ui.execute(() -> {
                    if (expected == generation && hybridProbeCall == call) {
                        hybridProbeCall = null;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response body is only closed; its content is not used.
                try (Response closing = response) {
                    if (closing.body() != null) {
                        closing.body().close();
                    }
                } finally {
                    ui.execute(() -> {
                        if (expected == generation && hybridProbeCall == call) {
                            hybridProbeCall = null;
                            // Report again on the next tick after a completed probe.
                            hybridReported = 0L;
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to repair the hybrid edge at most once every 15 s, tagging the current edge
     * and revision.
     */
    private void recoverHybrid() {
        if (hybridPlan == null) return;
        long now = SystemClock.elapsedRealtime();
        if (now - hybridRecoveryAt < 15_000L) return;
        hybridRecoveryAt = now;
        try {
            sendCommand("hybrid_recover", new JSONObject()
                    .put("edge_id", hybridPlan.edge)
                    .put("hybrid_revision", hybridPlan.revision));
        } catch (JSONException ignored) {
        }
    }

    public boolean keepsLiveInBackground() { return publishingLive && media != null; }

    /**
     * The publisher foreground service identifies itself by the token prepare gave it, so a stop
     * from an earlier service does not end a newer live.
     */
    boolean ownsPublisherService(String serviceId) {
        return keepsLiveInBackground()
                && serviceId != null
                && !serviceId.isEmpty()
                && serviceId.equals(publisherServiceToken);
    }

    void publisherServiceStopped(String serviceId) {
        if (ownsPublisherService(serviceId)) publisherServiceUnavailable();
    }

    /** True while publishing an audio-only live room. */
    public boolean isAudioLivePublisher() {
        return publishingLive && publishingAudioLive;
    }

    public boolean canShareLiveScreen() {
        return keepsLiveInBackground() && !publishingAudioLive;
    }

    public boolean audioLiveReady() {
        return ready != null && ready.supportsGroupAudioLive();
    }

    public static boolean audioLive(JSONObject roomData) {
        return roomData != null && "live".equals(roomData.optString("mode"))
                && "audio".equals(roomData.optString("live_media"));
    }

    /** Current remote-audio evidence, not join/transport state. */
    public boolean liveAudioReceived() {
        // In an audio-only hybrid live, audio counts as received when decoded local-monitor
        // samples grew within the last 5 s; otherwise the inbound packet progress for the current
        // source scope decides.
        return audioLive(room) && hybridPlan != null
                ? decodedPackets > 0 && SystemClock.elapsedRealtime() - decodedProgressAt < 5_000L
                : liveAudioProgress.recent(liveAudioScope(), SystemClock.elapsedRealtime());
    }

    public boolean liveAudioConnected() {
        return "transport_connected".equals(transports.get(liveSourceUid()))
                && !disconnected && currentIce();
    }

    /**
     * Retries joining the live room of the given group as a viewer, at most
     * once every ten seconds.
     */
    public void retryVisibleLiveViewer(long groupId) {
        if (room == null || room.optLong("group_id") != groupId
                || !"live".equals(room.optString("mode"))
                || uid().equals(room.optString("owner_uid")) || !accepted
                || media != null || ready == null) return;
        // Group lives wait until the previous engine has finished closing.
        if (!independentKtv() && (!mediaDrain.isDone() || mediaDrain.isCompletedExceptionally())) return;
        long now = SystemClock.elapsedRealtime();
        if (now < viewerRetryAt) return;
        // Throttles attempts to one per 10 s.
        viewerRetryAt = now + 10_000L;
        if (independentKtv()) {
            // Independent rooms resend join on the same room data, while group rooms go through
            // acceptIncoming with the current room as the invite, which prepares media again.
            if (!wantsLiveViewerReconnect()) return;
            if (sendCommand("join", null)) state = "正在重新连接原歌房…";
            retryLiveJoin();
        } else {
            incoming = room;
            acceptIncoming();
        }
    }

    public boolean liveViewerNeedsRetry() {
        return accepted && room != null && "live".equals(room.optString("mode"))
                && !uid().equals(room.optString("owner_uid")) && media == null;
    }

    /**
     * Reconnect is wanted only for an accepted viewer whose room is on screen, or who is
     * background listening with the service requested.
     */
    private boolean wantsLiveViewerReconnect() {
        if (!accepted || room == null) return false;
        long groupId = room.optLong("group_id");
        return (groupId > 0 || independentKtv()) && liveViewerOf(groupId)
                && ((independentKtv()
                ? listening.viewing()
                : listening.viewingGroup(groupId))
                || backgroundListening()
                && backgroundListeningServiceRequested);
    }

    public void retryBackgroundListening() {
        if (!backgroundListening() || room == null) return;
        retryVisibleLiveViewer(room.optLong("group_id"));
    }

    public boolean microphoneMuted() { return microphoneMuted; }

    /**
     * Delegates to PeerAvailability with the current connection id and service epoch, so a result
     * gathered on an earlier connection does not count.
     */
    public boolean callable(PeerAvailability availability) {
        return ready != null && availability != null
                && availability.callable(availability.peer, ready.connectionId,
                ready.serviceEpoch, SystemClock.elapsedRealtime());
    }

    public boolean online(PeerAvailability availability) {
        return ready != null && availability != null
                && availability.onlineNow(availability.peer, ready.connectionId,
                ready.serviceEpoch, SystemClock.elapsedRealtime());
    }

    /**
     * Asks the server whether a peer is online or busy. At most 8 requests may be pending; a
     * request that cannot be sent, or has no reply within 4 s, resolves as unknown, and a reply
     * after the account or ready changed also becomes unknown.
     */
    public void peerAvailability(String peer, PresenceCallback callback) {
        if (ready == null || !serviceVerified || peer.equals(uid())
                || !peer.matches("[1-9][0-9]{0,18}")
                || presenceCallbacks.size() >= 8) {
            callback.result(PeerAvailability.unknown(peer));
            return;
        }
        SessionManager.Capture capture = sessions.capture();
        RtcSignalingClient.Ready readyAtRequest = ready;
        String requestId = UUID.randomUUID().toString();
        // The wrapper captures session and ready at request time; finishPresence removes it, so
        // the first of reply, failure or timeout wins.
        presenceCallbacks.put(requestId, status -> {
            if (sessions.current(capture) && ready == readyAtRequest) callback.result(status);
            else callback.result(PeerAvailability.unknown(peer));
        });
        presencePeers.put(requestId, peer);
        try {
            if (!signaling.peerPresence(peer, requestId)) {
                finishPresence(requestId, PeerAvailability.unknown(peer));
                return;
            }
        } catch (Exception ignored) {
            finishPresence(requestId, PeerAvailability.unknown(peer));
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> finishPresence(requestId, PeerAvailability.unknown(peer)), 4_000L);
    }

    private void finishPresence(String requestId, PeerAvailability availability) {
        PresenceCallback callback = presenceCallbacks.remove(requestId);
        presencePeers.remove(requestId);
        if (callback != null) callback.result(availability);
    }

    /**
     * Resolves every pending presence request as unknown and cancels a private start waiting on
     * one.
     */
    private void clearPresence() {
        for (String requestId : new ArrayList<>(presenceCallbacks.keySet())) {
            finishPresence(requestId, PeerAvailability.unknown(presencePeers.get(requestId)));
        }
        cancelPendingStart();
    }

    public void cancelPendingStart() {
        privateStartEpoch++;
        privateStartChecking = false;
    }

    /**
     * Consumes any event whose request id is pending. Only a peer_presence for the same peer and
     * service epoch, with boolean online and busy and a validity of 1 to 10,000 ms, yields a known
     * result; anything else resolves as unknown.
     */
    private boolean presenceEvent(JSONObject value) {
        String requestId = value.optString("request_id");
        if (!presenceCallbacks.containsKey(requestId)) return false;
        String peer = presencePeers.get(requestId);
        PeerAvailability result = PeerAvailability.unknown(peer);
        if (value.optString("type").equals("peer_presence")
                && ready != null && peer.equals(value.optString("peer_uid"))
                && ready.serviceEpoch.equals(value.optString("service_epoch"))
                && value.opt("online") instanceof Boolean
                && value.opt("busy") instanceof Boolean
                && value.optLong("valid_for_ms") > 0
                && value.optLong("valid_for_ms") <= 10_000)
            result = new PeerAvailability(peer, ready.connectionId, ready.serviceEpoch,
                    true, value.optBoolean("online"), value.optBoolean("busy"),
                    SystemClock.elapsedRealtime(), value.optLong("valid_for_ms"));
        finishPresence(requestId, result);
        return true;
    }

    /**
     * Re-sends join while the user is accepted in a live room but not yet among its members.
     * Delays are 1, 2, 4, then 8 s from then on. Independent KTV rooms and chosen rejoins give up
     * when the fourth timer fires, after three resends.
     */
    private void retryLiveJoin() {
        if (liveJoinRetry != null || room == null || !accepted
                || !"live".equals(room.optString("mode"))
                || members(room).contains(uid())) return;
        long expected = generation;
        String scope = resumeScope();
        SessionManager.Capture capture = sessions.capture();
        liveJoinRetry = () -> {
            liveJoinRetry = null;
            // The timer does nothing after a media change, an account change, a room change or a
            // confirmed membership; a normal join also needs an observer, while a chosen rejoin
            // needs the viewer to still want it.
            if (expected != generation || !sessions.current(capture)
                    || !scope.equals(resumeScope()) || (media == null && !independentKtv())
                    || !accepted || members(room).contains(uid())
                    || (selectedLiveRejoin ? !wantsLiveViewerReconnect() : observers.isEmpty())) return;
            if ((independentKtv() || selectedLiveRejoin) && liveJoinRetries >= 4) {
                // Give up after repeated unacknowledged joins.
                clearLiveMembership();
                state = "进房请求未获确认，请重试";
                error = state;
                changedUi();
                return;
            }
            if (ready != null) sendCommand("join", null);
            retryLiveJoin();
        };
        iceTimers.postDelayed(liveJoinRetry,
                Math.min(8_000L, 1_000L << Math.min(liveJoinRetries++, 3)));
    }

    /**
     * Collects SFU ICE candidates per negotiation and sends them together after 40 ms. A change of
     * generation or room during that time discards the whole batch.
     */
    private void queueSfuIce(String lane, String negotiationId, JSONObject candidate) {
        String slot = KtvMediaLane.slot(lane);
        if (!slot.isEmpty()) {
            // Remember the KTV media slot of this negotiation for the flush.
            ktvIceSlots.put(negotiationId, slot);
        }
        JSONArray candidates = sfuIceQueue.get(negotiationId);
        if (candidates == null) {
            candidates = new JSONArray();
            sfuIceQueue.put(negotiationId, candidates);
        }
        candidates.put(candidate);
        if (sfuIceFlush != null) return;
        long expected = generation;
        String scope = resumeScope();
        sfuIceFlush = () -> {
            sfuIceFlush = null;
            Map<String, JSONArray> batch = new LinkedHashMap<>(sfuIceQueue);
            Map<String, String> slots = new HashMap<>(ktvIceSlots);
            sfuIceQueue.clear();
            ktvIceSlots.clear();
            if (expected != generation || !scope.equals(resumeScope())
                    || !isSfuRoom() || ready == null) return;
            for (Map.Entry<String, JSONArray> entry : batch.entrySet()) {
                try {
                    JSONObject ice = new JSONObject().put("kind", "ice")
                            .put("negotiation_id", entry.getKey())
                            .put("payload", new JSONObject().put(
                                    "candidates", entry.getValue()));
                    if (slots.containsKey(entry.getKey())) {
                        ice.put("media_slot", slots.get(entry.getKey()));
                    }
                    sendCommand("sfu_ice", ice);
                } catch (JSONException ignored) {
                    error = "直播候选线路暂未提交";
                }
            }
        };
        iceTimers.postDelayed(sfuIceFlush, 40L);
    }

    /**
     * Scope for video progress: room, epoch, source and the relay binding, or "direct" without a
     * plan, so frames from a previous route do not count.
     */
    private String liveVideoScope() {
        String source = liveSourceUid();
        return room==null ? "" : room.optString("id")+":"+room.optString("epoch")+":"+source+":"+(relayPlan==null?"direct":
                relayPlan.binding(source, SystemClock.elapsedRealtime()));
    }

    public boolean liveVideoRecent() {
        return liveVideoProgress.recent(liveVideoScope(), SystemClock.elapsedRealtime());
    }

    /**
     * Resume state is scoped by room, epoch and account, so it cannot carry over to another room
     * or user.
     */
    private String resumeScope() {
        return room==null ? "" : room.optString("id")+":"+room.optString("epoch")+":"+uid();
    }

    private void cancelLiveResume() {
        liveResume.clear();
        if (liveResumeTick!=null) iceTimers.removeCallbacks(liveResumeTick);
        liveResumeTick=null;
    }

    /**
     * Drives a pending resume once a second: it cancels if the scope changed, gives up with a
     * rejoin when the window closed, media is gone or the server lacks resume support, and sends a
     * resume command whenever the policy says one is due.
     */
    private void resumeLive() {
        if (!liveResume.pending()) return;
        long now = SystemClock.elapsedRealtime();
        if (!liveResume.matches(resumeScope()) || !accepted) { cancelLiveResume(); return; }
        if (!liveResume.current(resumeScope(), now) || media==null ||
                (ready!=null && !ready.supportsLiveResume())) {
            finishLiveResume("直播连接未能恢复，请重新进入直播间", true); return;
        }
        if (ready!=null && liveResume.due(resumeScope(), now)) {
            liveResume.sent(now);
            try { sendCommand("resume", new JSONObject().put("resume_key", liveResumeKey)); }
            catch (JSONException ignored) {
                finishLiveResume("直播连接暂未恢复", true); return;
            }
        }
        if (liveResumeTick==null) liveResumeTick=this::resumeLive;
        iceTimers.removeCallbacks(liveResumeTick);
        iceTimers.postDelayed(liveResumeTick, 1_000L);
    }

    /**
     * Ends a resume attempt. With rejoin wanted, the local account is removed from the room's
     * members so the join path no longer sees it as joined, media stops but the room is kept, and
     * a chosen rejoin starts at once; otherwise membership is cleared and the message shown.
     */
    private void finishLiveResume(String message, boolean rejoinContent) {
        cancelLiveResume();
        liveResumeKey="";
        if (rejoinContent && wantsLiveViewerReconnect()) {
            JSONArray members = room.optJSONArray("members");
            JSONArray kept = new JSONArray();
            for (int index=0; members != null && index<members.length(); index++) {
                JSONObject member=members.optJSONObject(index);
                if (member!=null && !uid().equals(member.optString("uid"))) kept.put(member);
            }
            try { room.put("members", kept); } catch (JSONException e) { throw new AssertionError(e); }
            roomCommands.clear();
            stopMedia(true);
            selectedLiveRejoin=true;
            viewerRetryAt=0L;
            disconnected=true;
            error="";
            state="网络波动，正在重新进入原直播间…";
            retryVisibleLiveViewer(room.optLong("group_id"));
        } else {
            clearLiveMembership();
            state=message;
            error=message;
        }
        changedUi();
    }

    /**
     * Drops the room and invite entirely, stopping media and every pending command and resume.
     */
    private void clearLiveMembership() {
        clearInterruptedKtvSong();
        selectedLiveRejoin=false;
        liveMembershipCheckAt=0L;
        liveResumeKey="";
        cancelLiveResume();
        roomCommands.clear();
        stopMedia();
        room=null; incoming=null; accepted = false;
    }

    /**
     * Commands whose FORBIDDEN reply leads to a membership check rather than leaving the room.
     */
    private boolean auxiliaryLiveCommand(String command) {
        return command.equals("signal") || command.equals("sfu_offer") || command.equals("sfu_ice") ||
                command.startsWith("hybrid_") || command.startsWith("relay_");
    }

    /**
     * Sends a snapshot at most every 5 s, and not during a resume or a chosen rejoin.
     */
    private void checkLiveMembership() {
        long now = SystemClock.elapsedRealtime();
        if (ready == null || liveResume.pending() || selectedLiveRejoin || now < liveMembershipCheckAt) return;
        liveMembershipCheckAt = now + 5_000L;
        sendCommand("snapshot", null);
    }

    /**
     * Always removes the pending entry, but returns it only while it still belongs to the current
     * room and epoch.
     */
    private RoomCommand takeRoomCommand(String type) {
        RoomCommand pended = roomCommands.remove(type);
        return pended == null || room == null || !pended.scope.equals(liveRoomScope())
                ? null : pended;
    }

    /** Removes any pended command and returns its scope if it still matches the live room. */
    private String takeRoomCommandScope(String type) {
        RoomCommand pended = takeRoomCommand(type);
        return pended == null ? null : pended.scope;
    }

    public boolean relaySupported() { return relayPlan != null && relayPlan.supported; }

    private boolean isSfuRoom() {
        return room != null && "live".equals(room.optString("mode")) &&
                "miretia-live-sfu-v1".equals(room.optString("media_transport"));
    }

    /**
     * The source is the hybrid plan's source if one exists, "sfu" for SFU rooms, else the relay
     * plan's current source or the owner.
     */
    public String liveSourceUid() {
        if (hybridPlan != null) return hybridPlan.source;
        if (isSfuRoom()) return "sfu";
        return relayPlan == null ? room == null ? "" : room.optString("owner_uid") :
                relayPlan.source(SystemClock.elapsedRealtime());
    }

    public void relayPolicy(boolean enabled) {
        relayCommand("relay_policy", enabled, null, null, null);
    }

    public void relayConsent(boolean enabled) {
        relayCommand("relay_consent", enabled, null, null, null);
    }

    public void relayAttach(String lowerUid, String higherSeat) {
        relayCommand("relay_attach", null, lowerUid, higherSeat, null);
    }

    public void relayDetach(String edgeId) {
        relayCommand("relay_detach", null, null, null, edgeId);
    }

    /**
     * Sends a relay arrangement command; nothing is sent unless the session is current, control is
     * ready, the room is bound and relay is supported. Uids go through RtcWireIdentity, and any
     * exception reports invalid parameters.
     */
    private void relayCommand(String type, Boolean enabled, String lowerUid,
                              String higherSeat, String edgeId) {
        SessionManager.Capture drive = sessions.capture();
        if (drive == null || !sessions.current(drive) || ready == null || room == null ||
                !bound || !relaySupported()) {
            error = "请先核对支持转发的原直播间"; changedUi(); return;
        }
        try {
            JSONObject body = new JSONObject();
            if (enabled != null) body.put("enabled", enabled);
            if (lowerUid != null) body.put("upstream_uid", RtcWireIdentity.uid(lowerUid));
            if (higherSeat != null) body.put("downstream_uid", RtcWireIdentity.uid(higherSeat));
            if (edgeId != null) body.put("edge_id", edgeId);
            if (sendCommand(type, body)) {
                state = "转发安排已请求，等待原房间确认";
            } else {
                error = "转发安排未确认，没有自动重发";
            }
        } catch (Exception ignored) { error = "转发参数无效，未发送"; }
        changedUi();
    }

    /**
     * Chooses a recovery action for a viewer's live route, from the media watch or a failed source
     * transport, which bypasses the audio grace. Hybrid plans ask the server to repair the edge;
     * SFU rooms restart transport or try relay; relay plans may return to the source first.
     */
    private void recoverLiveRoute(boolean bypassAudioGrace) {
        if (room == null || media == null || transportBusy || !bound || !controlReady() ||
                !currentIce() || !"live".equals(room.optString("mode")) ||
                uid().equals(room.optString("owner_uid"))) return;
        // While an audio hybrid source is still negotiating and no audio packet arrived, recovery
        // waits until hybridNegotiatingUntil.
        if (!bypassAudioGrace && hybridPlan != null && audioLive(room) &&
                evidence.getOrDefault(hybridPlan.source + ":audio_inbound-rtp_packetsReceived", 0L) == 0L &&
                SystemClock.elapsedRealtime() < hybridNegotiatingUntil) return;
        if (hybridPlan != null && !hybridPlan.source.equals("sfu")) {
            long now = SystemClock.elapsedRealtime();
            String audioEvidence = hybridPlan.source + (audioLive(room) ?
                    ":audio_inbound-rtp_packetsReceived" : ":remote_video_frames");
            Long frames = evidence.get(audioEvidence);
            // The gate is rebound to the current binding and fed the frame or packet count so it
            // can tell progress from a stall.
            liveRecovery.bind(resumeScope(), hybridPlan.binding(hybridPlan.source), now);
            if (frames != null) liveRecovery.frames(frames, now);
            RtcLiveRecoveryGate.Action action = audioLive(room)
                    ? liveRecovery.nextAudioHybrid(true, bypassAudioGrace, false,
                    true, "connecting".equals(transports.get(hybridPlan.source)), now)
                    : liveRecovery.next(true, bypassAudioGrace, false,
                    true, "connecting".equals(transports.get(hybridPlan.source)), now);
            if (action != RtcLiveRecoveryGate.Action.NONE) recoverHybrid();
            return;
        }
        if (isSfuRoom()) {
            long now = SystemClock.elapsedRealtime();
            liveRecovery.bind(resumeScope(), "sfu", now);
            Long frames = evidence.get(audioLive(room) ?
                    "sfu:audio_inbound-rtp_packetsReceived" : "sfu:remote_video_frames");
            if (frames != null) liveRecovery.frames(frames, now);
            RtcLiveRecoveryGate.Action action = audioLive(room) && hybridPlan != null
                    ? liveRecovery.nextAudioHybrid(true, bypassAudioGrace, false,
                    "relay".equals(transportPolicy()),
                    "connecting".equals(transports.get("sfu")), now)
                    : liveRecovery.next(true, bypassAudioGrace, false,
                    "relay".equals(transportPolicy()),
                    "connecting".equals(transports.get("sfu")), now);
            if (action == RtcLiveRecoveryGate.Action.TRY_TURN) {
                transportAction("relay", false);
            } else if (action != RtcLiveRecoveryGate.Action.NONE) {
                transportAction(transportPolicy(), true);
            }
            return;
        }
        // Without hybrid, SFU or relay plans there is nothing to switch.
        if (relayPlan == null) return;
        long now = SystemClock.elapsedRealtime();
        String source = relayPlan.source(now);
        RtcRelayPlan.Edge edge = relayPlan.edge(source, now);
        liveRecovery.bind(room.optString("id") + ":" + room.optString("epoch") +
                ":" + uid(), relayPlan.binding(source, now), now);
        Long frames = evidence.get(source + ":remote_video_frames");
        if (frames != null) liveRecovery.frames(frames, now);
        RtcLiveRecoveryGate.Action action = liveRecovery.next(true, bypassAudioGrace,
                edge != null && edge.down.equals(uid()), "relay".equals(transportPolicy()), now);
        if (action == RtcLiveRecoveryGate.Action.RETURN_TO_SOURCE) {
            relayCommand("relay_recover", null, null, null, edge.id);
            state = "画面连接中断，正在切换可用连接并恢复观看…";
            changedUi();
        } else if (action == RtcLiveRecoveryGate.Action.TRY_TURN) {
            transportAction("relay", false);
        } else if (action == RtcLiveRecoveryGate.Action.RESTART_TRANSPORT) {
            transportAction(transportPolicy(), true);
        }
    }

    /** Once a second inspects media, refreshes ICE when due and recovers the live route while the room stays bound. */
    private void watchMediaProgress() {
        if (mediaProgressWatch != null || room == null) return;
        final long stamp = generation;
        mediaProgressWatch = new Runnable() {
            @Override public void run() {
                // The watch stops itself when media or binding ends; watchMediaProgress can then
                // start a new one.
                if (stamp != generation || room == null || media == null || !bound) {
                    mediaProgressWatch = null; return;
                }
                media.inspectMedia();
                reportHybrid();
                if (ready != null && currentIce() &&
                        iceLease.refreshDue(SystemClock.elapsedRealtime()) && !iceLease.awaiting()) {
                    requestIce();
                }
                if (!observers.isEmpty() || keepsHybridInBackground()) {
                    recoverLiveRoute(false);
                }
                iceTimers.postDelayed(this, 1_000L);
            }
        };
        iceTimers.post(mediaProgressWatch);
    }

    /**
     * A failed peer that only carries audio on a relay plan makes the engine try relay transport,
     * once per binding and not when relay is already the policy.
     */
    private void recoverLiveAudio(String lowerUid) {
        long now = SystemClock.elapsedRealtime();
        if (room == null || media == null || !bound || transportBusy || !controlReady() ||
                !currentIce() || relayPlan == null || !relayPlan.audioOnly(lowerUid, now) ||
                "relay".equals(transportPolicy())) return;
        String scope = room.optString("id")+":"+room.optString("epoch")+":"+
                relayPlan.binding(lowerUid, now);
        if (scope.equals(liveAudioRecovery)) return;
        liveAudioRecovery = scope;
        transportAction("relay", false);
    }

    public String transportPolicy() { return media == null ? "all" : media.transportPolicy(); }

    /**
     * Summarises which candidate pair kinds have positive evidence across all peers.
     */
    public String transportEvidence() {
        boolean relay = false;
        boolean direct = false;
        for (Map.Entry<String, Long> entry : evidence.entrySet()) {
            if (entry.getValue()==null || entry.getValue()<=0L) continue;
            relay |= entry.getKey().endsWith(":selected_relay_pair");
            direct |= entry.getKey().endsWith(":selected_non_relay_pair");
        }
        return relay && direct ? "已观测线路：中继与非中继混用" :
                relay ? "已观测线路：TURN中继" : direct ? "已观测线路：非中继连接" : "实际线路尚未核验";
    }

    public void transport(String requestedPolicy) { transportAction(requestedPolicy, false); }

    public void recoverMedia() { transportAction(transportPolicy(), true); }

    /**
     * Changes or restarts transport on the current engine, one operation at a time. The result
     * callback is ignored if media or session changed; an empty result means success, and a policy
     * change clears evidence and progress because those came from the old route.
     */
    private void transportAction(String requestedPolicy, boolean forceCurrentPolicy) {
        SessionManager.Capture drive = sessions.capture();
        if (drive == null || !sessions.current(drive) || transportBusy) {
            error = "连接操作尚在处理，请稍后核验"; changedUi(); return;
        }
        if (ready == null || room == null || media == null || !bound || !currentIce()) {
            error = "请先核对原房间和有效媒体配置；没有重新创建或加入房间";
            changedUi(); return;
        }
        RtcMediaEngine engine = media;
        String previous = engine.transportPolicy();
        long guard = generation;
        transportBusy = true;
        error = "";
        Consumer<String> done = result -> {
            if (guard != generation || media != engine || !sessions.current(drive)) return;
            transportBusy = false;
            if (result.isEmpty()) {
                if (!previous.equals(engine.transportPolicy())) {
                    evidence.clear();
                    transports.clear();
                    liveVideoProgress.clear();
                    liveAudioProgress.clear();
                    liveRecovery.clear();
                }
                state = forceCurrentPolicy ? "已请求恢复原连接，请核验实际音视频" :
                        "连接策略已设置，正在核验实际线路";
                engine.inspectMedia();
            } else {
                error = result.equals("TURN_UNAVAILABLE") ?
                        "当前房间未返回可用TURN服务，未切换中继" :
                        result.equals("RESTART_THROTTLED") ?
                        "刚刚已请求连接调整，请稍后核验" : "连接调整未完成，未重新创建房间";
            }
            changedUi();
        };
        if (forceCurrentPolicy) engine.recover(done);
        else engine.transport(requestedPolicy, done);
    }

    /**
     * Beauty settings are stored per account; with no session the defaults are used.
     */
    public BeautySettings beautySettings() {
        SessionManager.Capture drive = sessions.capture();
        if (drive == null) return BeautySettings.defaults();
        return new BeautyPreferences(context, drive.stamp.uid).load();
    }

    /** Applies the settings to the running media without saving them. */
    public void previewBeauty(SessionManager.Capture drive, BeautySettings settings) {
        if (media != null && sessions.current(drive)) media.beauty(settings);
    }

    /**
     * 写入本用户偏好并应用到当前媒体；偏好未能保存时本次效果仍然生效。
     */
    public void saveBeauty(SessionManager.Capture capture, BeautySettings s) {
        if (!sessions.current(capture)) return;
        boolean saved = new BeautyPreferences(context, capture.stamp.uid).save(s);
        RtcMediaEngine media = this.media;
        if (media != null) media.beauty(s);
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
     * active() also counts a pending invite; mediaActive() does not.
     */
    public boolean active() { return media != null || room != null || incoming != null; }

    public boolean mediaActive() { return media != null || room != null; }

    public void observe(Observer observer) {
        observers.add(observer);
        changedUi();
    }

    public void detach(Observer observer) { observers.remove(observer); }

    /**
     * Each holder keeps the control connection wanted; connect does nothing if already ready or
     * connecting.
     */
    public void retainAvailability(Object holder) {
        availabilityHolders.add(holder);
        connect();
    }

    /** 最后一个持有者和观察者都离开后转入后台。 */
    public void releaseAvailability(Object holder) {
        availabilityHolders.remove(holder);
        if (availabilityHolders.isEmpty() && observers.isEmpty()) background();
    }

    public EglBase.Context eglContext() { return egl; }

    public String error() { return error; }

    public JSONObject incomingRoom() { return incoming; }

    public JSONObject room() { return room; }

    public String state() { return state; }

    public Map<String,String> transportStates() { return Collections.unmodifiableMap(new HashMap<>(transports)); }

    public Map<String,Long> mediaEvidence() { return Collections.unmodifiableMap(new HashMap<>(evidence)); }

    /** 页面诊断读取控制面时间轴，不干预房间状态。 */
    public Map<String,Long> controlEvidence() {
        Map<String,Long> out = new HashMap<>(signaling.controlEvidence());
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

    /**
     * Service verification is required first; only one signaling start runs at a time.
     */
    public void connect() {
        if (!serviceVerified) { state = "实时语音视频服务尚未接通"; changedUi(); return; }
        if (ready != null || connecting) return; connecting = true; state = "正在连接实时媒体服务…"; changedUi(); signaling.start(this);
    }

    /** 用户明确重试控制连接；不恢复通话、也不自动重拨。 */
    public void retryControlConnection() {
        // Only while idle; the old ready is dropped so the next ready is treated as fresh.
        if (active() || !serviceVerified) return;
        ready = null; connecting = true; error = ""; state = "正在重新连接直播服务…";
        signaling.start(this); changedUi();
    }

    @Override
    public void ready(RtcSignalingClient.Ready value) {
        RtcSignalingClient.Ready previous = ready;
        // A new connection id means the old one's room commands cannot be answered;
        // RtcConnectPolicy decides whether the live session is resumed or media is stopped.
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
                // Viewers that still want the room keep it for a rejoin.
                stopMedia(wantsLiveViewerReconnect()); disconnected = true;
            }
            roomCommands.clear();
            cancelPendingIceRequest();
        }
        clearPresence();
            // Any probe belonged to the previous connection, so it is cancelled.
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
        // The connection dropped: the song is suspended when resume will be tried, local KTV
        // playback and a guest microphone are stopped, and pending commands, ICE and presence are
        // cleared. Media is kept only when resume is possible.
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
            roomCommands.clear(); cancelPendingIceRequest(); clearPresence(); connecting = true; ready = null; disconnected = true;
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

    /**
     * Group calls start directly; private calls first check that the peer is online and not busy.
     * The epoch and captured session make a cancelled or superseded check do nothing when it
     * returns.
     */
    public void start(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds) {
        /* 后台保留的混合媒体不可见时先结束。 */
        if (keepsHybridInBackground() && !hybridVisible) end();
        if (groupId > 0) { startCore(modeValue, targetUid, groupId, targetDeviceIds); return; }
        if (privateStartChecking || active()) {
            error = "请先结束或核对当前呼叫"; changedUi(); return;
        }
        /* 私聊呼叫前先核对对方的在线与通话占用状态。 */
        final long epoch = ++privateStartEpoch;
        final SessionManager.Capture capture = sessions.capture();
        privateStartChecking = true;
        state = "正在确认对方在线状态…"; changedUi();
        peerAvailability(targetUid, check -> {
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

    /**
     * Screen sharing needs a running video live publisher.
     */
    public void startScreen(Intent consent, int resultCode, int metricsDensity) {
        if (canShareLiveScreen()) media.startScreen(consent, resultCode, metricsDensity);
    }

    public void stopScreen() { if (media != null) media.stopScreen(); }

    /** 麦克风/相机前台服务不可用时停止直播。 */
    public void publisherServiceUnavailable() {
        if (!publishingLive) return;
        error = "系统未允许相机或麦克风前台服务，直播已停止，请返回前台后重试。"; end();
    }

    /** 屏幕共享服务失败只停止投屏，不结束相机/麦克风媒体。 */
    public void screenServiceUnavailable() {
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

    /**
     * Ends hidden background hybrid viewing first, checks audio-only support and group id, then
     * creates the live.
     */
    private void startLive(long groupId, String liveName,
                           final boolean audioOnly, final boolean marketplace) {
        /* 直播不能叠加在后台保留的通话之上，先结束再进入。 */
        if (keepsHybridInBackground() && !hybridVisible) end();
        if (audioOnly && !audioLiveReady()) {
            error = "群语音直播暂不可用，请稍后再试。"; changedUi(); return;
        }
        if (groupId <= 0) { error = "请选择你有权开播的群"; changedUi(); return; }
        try {
            startCore("live", "", groupId, Collections.emptyList(),
                    LiveRoomTitle.normalize(liveName), audioOnly, marketplace);
        } catch (IllegalArgumentException exception) {
            /* 标题不合规时显示原因，不发起直播。 */
            error = exception.getMessage(); changedUi();
        }
    }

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

    /**
     * Common create path: control must be ready, nothing may be running, and no create may be
     * unconfirmed. Media is prepared as publisher first; once ready, the matching create command
     * is sent and its request id kept in createKey.
     */
    private void startCore(String modeValue, String targetUid, long groupId, List<String> targetDeviceIds,
                           final String liveName, final boolean audioOnly, final boolean marketplace,
                           final String ktvSongId, final String ktvVisibility, final int ktvMaxSeats,
                           final String ktvCover) {
        if (ready == null) { error = "请先连接实时媒体服务"; changedUi(); return; }
        if (room != null || media != null) { error = "请先结束当前通话"; changedUi(); return; }
        /* 仍有未确认的原呼叫时不创建新呼叫，避免形成两个房间。 */
        if (!signaling.pendingCreates().isEmpty()) {
            error = "本机还有未确认的原呼叫，请先按原编号核对结果。";
            changedUi(); return;
        }
        viewerRetryAt = 0;
        mode = modeValue; accepted = true; disconnected = false; error = "";
        // A non-empty visibility makes a standalone KTV room; a song id alone makes a group KTV
        // room.
        final boolean hostedKtv = !ktvVisibility.isEmpty();
        final boolean staticKtv = !hostedKtv && !ktvSongId.isEmpty();
        // KTV rooms are prepared as the KTV primary; the create itself happens only after the
        // engine reports prepared.
        prepare(modeValue, true, audioOnly, hostedKtv || staticKtv, hostedKtv || staticKtv, () -> {
            try {
                if (hostedKtv) {
                    createKey = signaling.createIndependentKtv(liveName, ktvVisibility, !audioOnly,
                            ktvSongId, ktvMaxSeats, ktvCover);
                } else if (staticKtv) createKey = signaling.createKtv(groupId, liveName, ktvSongId);
                else if (liveName.isEmpty()) createKey = signaling.create(modeValue, targetUid, groupId, targetDeviceIds);
                else createKey = signaling.createLive(groupId, liveName, audioOnly, marketplace);
                state = hostedKtv ? "正在创建独立歌房…"
                        : modeValue.equals("live") ? "正在建立直播房间…" : "等待对方接听…";
            } catch (Exception exception) {
                // A failed send releases the media that was prepared for it.
                stopMedia(); state = "呼叫未发出";
                error = "未能保存或发送原呼叫，请核对连接后重试。";
            }
            changedUi();
        });
    }

    /** 尚未确认结果的原呼叫编号，仅用于手动核对。 */
    public List<String> pendingCreates() { return signaling.pendingCreates(); }

    public void retryOriginalCreate(String requestId) {
        createKey = requestId;
        retryOriginalCreate();
    }

    public void retryOriginalCreate() {
        if (createKey.isEmpty()) { error = "没有当前呼叫的原请求编号"; changedUi(); return; }
        try { signaling.retryCreate(createKey); state = "正在按原呼叫编号核对…"; }
        catch (Exception exception) { error = "原呼叫暂不能核对，请保留原编号"; }
        changedUi();
    }

    /**
     * Turns the invite into the current room and prepares media; join is sent after the engine is
     * ready. An invite for a different room than the active one is refused.
     */
    public void acceptIncoming() {
        if (media != null || (room != null && incoming != null
                && !room.optString("id").equals(incoming.optString("id")))) {
            error = "请先结束当前通话，再处理新的邀请"; changedUi(); return;
        }
        if (incoming == null || ready == null) { error = "来电已失效或控制连接未恢复"; changedUi(); return; }
        room = incoming; mode = room.optString("mode"); accepted = true;
        /* 选中重新加入原直播时保留断开标记。 */
        disconnected = selectedLiveRejoin;
        error = "";
        // Calls always publish; in live rooms only the owner publishes.
        boolean host = !mode.equals("live") || uid().equals(room.optString("owner_uid"));
        prepare(mode, host, () -> {
            if (sendCommand("join", null)) {
                state = "正在加入原房间…"; incoming = null; retryLiveJoin();
            }
            else { stopMedia(); state = "加入结果尚未确认"; }
            changedUi();
        }); }

    public boolean controlReady() { return ready != null; }

    // 缓存的群直播摘要只在 8 秒内有效，取出即移除。
    public JSONObject takeRecentGroupRoom(long groupId) {
        // Removing the entry makes each cached summary usable once.
        RecentGroupRoom offer = recentGroupRooms.remove(groupId);
        return offer != null && controlReady()
                && SystemClock.elapsedRealtime() - offer.at < 8000L ? offer.summary : null;
    }

    /**
     * Only a complete page with exactly one active room is cached; any other page just clears the
     * group's entry.
     */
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

    /**
     * Accepts only active live rooms of this group with a 32-hex epoch and an id.
     */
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

    /**
     * Asks for live badges of several groups, with a 10 s timeout. A version-1 reply clears cached
     * summaries of groups that are not active, so a stale summary is not reused.
     */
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

    /**
     * Lists a group's rooms with a 15 s timeout; only unfiltered replies touch the cache.
     */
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

    /**
     * Joins a group live picked from the directory; the summary becomes the room, and join is sent
     * after media is prepared as a viewer.
     */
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
        // sendCommand takes the room id and epoch from room, so the invite is swapped in only for
        // this send.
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

    /**
     * Ends the local side: a pending invite is declined, owners end the room and others leave, and
     * media stops. The state text keeps the create result open when createKey is still set.
     */
    public void end() {
        clearInterruptedKtvSong();
        selectedLiveRejoin = false;
        liveMembershipCheckAt = 0;
        listening.background(false);
        stopListeningService();
        liveResumeKey = "";
        cancelLiveResume();
        cancelPendingStart();
        // Only an invite was active, so nothing else needs stopping unless media is running.
        if (incoming != null && room == null) { declineIncoming(); if (media == null) return; }
        boolean retired = createKey.isEmpty();
        if (room != null) {
            sendCommand(uid().equals(room.optString("owner_uid")) ? "end" : "leave", null);
        }
        incoming = null; room = null; accepted = false; stopMedia();
        state = retired ? "本机通话已结束" : "本机媒体已停止，原呼叫结果仍待核对";
        changedUi();
    }

    /**
     * Called when the app leaves the foreground. A live publisher, background listener or hybrid
     * relay keeps running; anything else ends, and the control connection stops once no
     * availability holder remains.
     */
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
        // Diagnostic log in builds whose version name carries a particular marker, at most every
        // 10 s.
        if (BuildConfig.VERSION_NAME.contains("-audiofix.") && now - qaInspectAt > 10_000) {
            qaInspectAt = now;
            Log.i("MireTiaRTC", "LocalHybridQA ready=" + controlReady() + " active=" + (room != null)
                    + " prepared=" + prepared + " bound=" + bound
                    + " ice=" + currentIce() + " source=" + liveSourceUid()
                    + " states=" + transports
                    + " evidence=" + evidence + " metrics=" + qaHybridMetrics
                    + " error=" + error);
        }
    }
    /**
     * Without an engine the call is ignored and microphoneMuted stays unchanged.
     */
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
    /**
     * A new remote sink can make listening apply, so listening is synced afterwards.
     */
    public void remoteVideo(String uid, VideoSink sink) {
        if (media != null) media.attachRemoteVideo(uid, sink);
        syncListening(false);
    }

    private void prepare(String callMode, boolean answering, Runnable after) {
        // Audio-only lives prepare as background-capable audio media.
        prepare(callMode, answering, audioLive(room), after);
    }
    private void prepare(String callMode, boolean answering, boolean backgroundLive, Runnable after) {
        prepare(callMode, answering, backgroundLive, isKtvRoom(), ktvHosting(), after);
    }

    /**
     * Stops the current engine but keeps the room, waits for earlier engines to close, starts the
     * publisher service when publishing a live, and builds a new engine under a new generation.
     * The callback runs once the engine reports prepared, followed by applyRoom.
     */
    private void prepare(String mode, boolean publisher, boolean audio, boolean ktv, boolean ktvPrimary, Runnable callback) {
        final RtcSignalingClient.Ready ready = this.ready;
        if (ready == null) {
            error = "媒体连接已变化，请重新连接后重试。";
            changedUi();
            return;
        }
        stopMedia(true);
        if (!mediaDrain.isDone()) {
            // Retry once the previous media session has fully released its resources.
            final long earlier = ++generation;
            final long drainEpoch = privateStartEpoch;
            state = "正在等待上次媒体安全退出…";
            changedUi();
            mediaDrain.whenComplete((ignored, drainError) -> ui.execute(() -> {
                if (earlier != generation || drainEpoch != privateStartEpoch) return;
                if (drainError != null) {
                    error = "上次媒体资源尚未安全释放，请重新启动应用后重试";
                    state = "媒体未启动";
                    changedUi();
                    return;
                }
                prepare(mode, publisher, audio, ktv, ktvPrimary, callback);
            }));
            return;
        }
        if (mediaDrain.isCompletedExceptionally()) {
            error = "上次媒体资源尚未安全释放，请重新启动应用后重试";
            state = "媒体未启动";
            changedUi();
            return;
        }
        // Only live publishers get the publisher foreground service; a refused start aborts before
        // an engine exists.
        publishingLive = "live".equals(mode) && publisher;
        publishingAudioLive = publishingLive && audio;
        playbackFocusNeedsRetry = false;
        if (publishingLive) {
            publisherServiceToken = UUID.randomUUID().toString();
            try {
                Intent service = new Intent(context, GroupLiveService.class)
                        .putExtra("publisher_service_token", publisherServiceToken);
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
                else context.startService(service);
            } catch (SecurityException | IllegalStateException privilege) {
                publishingLive = false;
                publishingAudioLive = false;
                error = audio ? "后台直播服务未能启动，请检查麦克风权限" : "后台直播服务未能启动，请检查相机和麦克风权限";
                changedUi();
                return;
            }
        }
        // Every listener method below compares with this value so callbacks from a replaced engine
        // do nothing.
        final long current = ++generation;
        prepared = false;
        media = new RtcMediaEngine(context, ui, new RtcMediaEngine.Listener() {
            @Override public void prepared(EglBase.Context sharedContext) {
                if (current != generation) return;
                prepared = true;
                egl = sharedContext;
                callback.run();
                applyRoom();
                changedUi();
            }
            // SFU lanes go to the server as sfu_offer, with ICE batched; other signals go to the
            // named peer, tagged with the hybrid or relay edge, and peers outside the current plan
            // are dropped.
            @Override public void signal(String peerUid, String kind, String negotiationId, JSONObject payload) {
                if (current != generation || room == null) return;
                if (isSfuRoom() && ("sfu".equals(peerUid) || isKtvRoom() && KtvMediaLane.extra(peerUid))) {
                    if ("ice".equals(kind)) queueSfuIce(peerUid, negotiationId, payload);
                    else try {
                        JSONObject body = new JSONObject().put("kind", kind).put("negotiation_id", negotiationId).put("payload", payload);
                        String slot = KtvMediaLane.slot(peerUid);
                        if (!slot.isEmpty()) body.put("media_slot", slot);
                        sendCommand("sfu_offer", body);
                    } catch (JSONException malformed) {
                        error = "直播媒体协商格式异常";
                    }
                    return;
                }
                try {
                    JSONObject body = new JSONObject()
                            .put("to_uid", RtcWireIdentity.uid(peerUid))
                            .put("kind", kind).put("negotiation_id", negotiationId).put("payload", payload);
                    if (hybridPlan != null) {
                        if (!hybridPlan.peers().contains(peerUid)) return;
                        body.put("hybrid_edge_id", hybridPlan.edgeFor(peerUid))
                                .put("hybrid_revision", hybridPlan.revisionFor(peerUid));
                    } else if (relayPlan != null) {
                        long now = SystemClock.elapsedRealtime();
                        if (!relayPlan.peers(members(room), now).contains(peerUid)) return;
                        RtcRelayPlan.Edge edge = relayPlan.edge(peerUid, now);
                        if (edge != null) body.put("relay_edge_id", edge.id)
                                .put("relay_revision", edge.revision)
                                .put("relay_channel", relayPlan.channel(peerUid, now));
                    }
                    if (!sendCommand("signal", body)) {
                        state = "媒体协商发送未确认";
                        changedUi();
                    }
                } catch (JSONException malformed) { error = "媒体协商格式异常"; changedUi(); }
            }
            // Records transport states while the ICE lease is current; a successful primary SFU
            // connection in KTV ends its retry loop.
            @Override public void peerState(String peerUid, String nativeState) {
                if (current != generation || !currentIce()) return;
                if (isKtvRoom() && "sfu".equals(peerUid) && nativeState.equals("transport_connected") && ktvPrimaryRetries > 0) {
                    cancelKtvPrimaryRetry();
                    error = "";
                }
                // A connecting audio hybrid source gets 35 s before route recovery may act.
                if (nativeState.equals("connecting") && hybridPlan != null && audioLive(room) && peerUid.equals(hybridPlan.source)) {
                    hybridNegotiatingUntil = SystemClock.elapsedRealtime() + 35_000L;
                }
                if (nativeState.equals("transport_connected") && hybridPlan != null && peerUid.equals(hybridPlan.source)) hybridNegotiatingUntil = 0L;
                transports.put(peerUid, nativeState);
                state = nativeState.equals("transport_connected") ? "传输已连接，正在核验音视频" : "媒体状态：" + nativeState;
                if (nativeState.equals("transport_connected") && media != null) media.inspectMedia();
                // A failed source triggers route recovery at once; other failed peers may only
                // need the audio relay switch.
                if (nativeState.equals("failed")) {
                    if (peerUid.equals(liveSourceUid())) recoverLiveRoute(true);
                    else recoverLiveAudio(peerUid);
                }
                changedUi();
            }
            // Stores each metric as evidence and derives audio and video progress for the current
            // source and the decoded local-monitor count. The presentation state is recomputed on
            // frame and audio counters.
            @Override public void mediaEvidence(String peerUid, String metric, long value) {
                if (current != generation) return;
                if ("screen_sharing".equals(metric)) { changedUi(); return; }
                if (!currentIce()) return;
                observeAudio(peerUid, metric, value);
                if (metric.equals("audio_inbound-rtp_packetsReceived") && peerUid.equals(liveSourceUid())) {
                    liveAudioProgress.observe(liveAudioScope(), value, SystemClock.elapsedRealtime());
                }
                if (metric.equals("remote_video_frames") && value > 0 && hybridPlan != null && peerUid.equals(hybridPlan.source)) {
                    hybridDisplaySource = peerUid;
                }
                if (metric.equals("remote_video_frames") && peerUid.equals(liveSourceUid())) {
                    liveVideoProgress.observe(liveVideoScope(), value, SystemClock.elapsedRealtime());
                }
                if (metric.equals("audio_inbound-rtp_packetsReceived") && value > 0 && hybridPlan != null
                        && peerUid.equals(hybridPlan.source) && "transport_connected".equals(transports.get(peerUid))) hybridNegotiatingUntil = 0L;
                // A falling local-monitor count means the decoder restarted, so both the count and
                // its time reset before the new value is taken.
                if (peerUid.equals("local-monitor") && metric.equals("audio_genuine_samples") && value < decodedPackets) { decodedPackets = 0; decodedProgressAt = 0; }
                if (peerUid.equals("local-monitor") && metric.equals("audio_genuine_samples") && value >= 0 && value > decodedPackets) {
                    decodedPackets = value; decodedProgressAt = SystemClock.elapsedRealtime();
                }
                evidence.put(peerUid + ":" + metric, value);
                if ("remote_video_frames".equals(metric) || "audio_rtp_bytes".equals(metric)
                        || "audio_inbound-rtp_packetsReceived".equals(metric)) {
                    String presentation = RtcMediaPresentation.state(evidence);
                    if (!presentation.equals(state)) { state = presentation; changedUi(); }
                }
            }
            // Maps engine failures to a user message, then reacts: expired hybrid or relay auth
            // drops negotiated peers and asks for a snapshot, track bind failure asks for hybrid
            // recovery, and permission or native failures stop media.
            @Override public void failed(String reason) {
                if (current != generation) return;
                // Focus loss matters only if the user wants to listen and playback is not already
                // active; the flag lets livePlaybackNeedsResume offer a retry.
                if ("PLAYBACK_FOCUS_INTERRUPTED".equals(reason) || "PLAYBACK_FOCUS_UNAVAILABLE".equals(reason)) {
                    if (!listening.requested() || livePlaybackActive()) return;
                    playbackFocusNeedsRetry = true;
                }
                error = mediaError(reason);
                if (reason.equals("HYBRID_AUTH_EXPIRED")) { negotiated.clear(); relayBindings.clear(); snapshot(); }
                if (reason.equals("HYBRID_TRACK_BIND_FAILED")) recoverHybrid();
                if (reason.equals("RELAY_AUTH_EXPIRED")) { negotiated.clear(); relayBindings.clear(); snapshot(); }
                if (reason.equals("MIC_PERMISSION_REQUIRED") || reason.equals("CAMERA_PERMISSION_REQUIRED")
                        || reason.equals("MEDIA_PREPARE_FAILED") || reason.equals("ICE_CONFIGURATION_REJECTED")
                        || reason.equals("NATIVE_MEDIA_ERROR")
                        || reason.equals("NATIVE_MEDIA_UNAVAILABLE") || reason.equals("VIDEO_RENDERER_UNAVAILABLE")) stopMedia();
                changedUi();
            }
        });
        if (mode.equals("live") && publisher && !audio) {
            media.beauty(beautySettings());
        }
        state = "正在准备本机媒体…";
        changedUi();
        // Before a room is known the server's SFU support decides; afterwards the room's
        // media_transport does.
        media.useSfu("live".equals(mode) && (room == null ? ready.supportsGroupSfu() : isSfuRoom()));
        // Video KTV is chosen by audio flag when creating and by the room's live_media otherwise.
        media.configureKtv(ktv, ktvPrimary, ktv && (room == null ? !audio : "video".equals(room.optString("live_media"))));
        if (ktv && publisher) media.ktvSound(ktvSound());
        syncListening(false);
        // The ICE servers from ready are passed here; applyRoom then requests a room-scoped ICE
        // lease before peers are added.
        media.prepare(mode, publisher, ready.iceServers, null, audio);
    }

    /**
     * Dispatches a server message. Presence, probe, ICE configuration, directory, ack and SFU
     * answer messages are consumed first; the rest are invites, endings, declines, errors, room
     * acknowledgements and peer signals.
     */
    @Override
    public void event(JSONObject message) {
        if (presenceEvent(message)) return;
        final String type = message.optString("type");
        final String requestId = message.optString("request_id");
        if (type.equals("hybrid_probe_ready")) {
            probeHybrid(message);
            return;
        }
        // An error for the probe request only clears it.
        if (type.equals("error") && !requestId.isEmpty() && requestId.equals(hybridProbeRequest)) {
            hybridProbeRequest = "";
            roomCommands.remove(requestId);
            return;
        }
        if (type.equals("ice_configuration")) {
            installIce(message);
            return;
        }
        // Errors for the pending ICE request: service unavailability retries with backoff, ended
        // or forbidden rooms drop membership, and anything else stops media.
        if (type.equals("error") && iceLease.pending(requestId)) {
            roomCommands.remove(requestId);
            final String code = message.optString("code");
            if (code.equals("SERVICE_UNAVAILABLE")) {
                retryIceRefresh(requestId, "正在重新获取直播连接配置…");
            } else if (Arrays.asList(
                    "AUTH_EXPIRED", "ROOM_ENDED", "STALE_EPOCH", "FORBIDDEN"
            ).contains(code)) {
                clearLiveMembership();
                state = error = "原房间已结束或权限已变化";
                changedUi();
            } else {
                iceFailure("当前房间媒体配置未获确认，媒体已停止，请本人核对原房间");
            }
            return;
        }
        if (type.equals("rooms")) {
            final DirectoryCallback callback = directoryCallbacks.remove(requestId);
            if (callback != null) callback.result(true, message, "");
            return;
        }
        if (type.equals("error") && directoryCallbacks.containsKey(requestId)) {
            directoryCallbacks.remove(requestId).result(
                    false,
                    null,
                    message.optString("message", "目录读取未完成")
            );
            return;
        }
        if (type.equals("signal_sent") || type.equals("ack")) {
            roomCommands.remove(requestId);
            ktvMediaRequests.remove(requestId);
            return;
        }
        // A room message that answers a command must match a pending one in this scope; the create
        // reply is exempt because it is matched through createKey.
        RoomCommand mutation = null;
        if (type.equals("room") && !requestId.isEmpty() && !requestId.equals(createKey)) {
            mutation = takeRoomCommand(requestId);
            if (mutation == null) return;
        }
        // An SFU answer is applied only for the current room and epoch: the primary lane when no
        // KTV lane was requested, or the requested KTV lane if it is still negotiated.
        if (type.equals("sfu_answer")) {
            final String commandScope = takeRoomCommandScope(requestId);
            final String requestedSlot = ktvMediaRequests.remove(requestId);
            final String slot = KtvMediaLane.peer(message.optString("media_slot"));
            if (commandScope != null && commandScope.equals(liveRoomScope())
                    && isSfuRoom() && media != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))
                    && ("sfu".equals(slot) && requestedSlot == null
                    || isKtvRoom() && slot.equals(requestedSlot) && negotiated.contains(slot))) {
                media.signal(
                        room.optString("id"),
                        room.optString("epoch"),
                        slot,
                        "answer",
                        message.optString("negotiation_id"),
                        message.optJSONObject("payload")
                );
            }
            return;
        }
        if (type.equals("error") && handleKtvMediaError(requestId, message)) return;
        // If the song start request failed, local playback is stopped without sending stop.
        if (!requestId.isEmpty() && requestId.equals(ktvStartRequest)) {
            ktvStartRequest = "";
            if ("error".equals(type)) cancelLocalKtvBacking();
        }
        // An invalid invite is refused; a valid one while busy is stored but not announced to
        // observers.
        if (type.equals("incoming")) {
            final JSONObject candidate = message.optJSONObject("room");
            if (!validRoom(candidate)) {
                error = "来电房间资料无效";
                changedUi();
                return;
            }
            if (keepsHybridInBackground() && !hybridVisible) end();
            incoming = candidate;
            if (room == null && media == null) {
                state = "收到实时" + (candidate.optString("mode").equals("audio") ? "语音" : "视频") + "邀请";
                for (final Observer observer : new ArrayList<>(observers)) observer.incoming();
            } else {
                error = "当前正在通话，新邀请尚未接听";
            }
            changedUi();
        } else if (type.equals("ended") || type.equals("left")) {
            final JSONObject active = room != null ? room : incoming;
            if (active == null
                    || !active.optString("id")
                    .equals(message.optString("room_id"))
                    || !active.optString("epoch")
                    .equals(message.optString("epoch"))) return;
            clearLiveMembership();
            state = type.equals("left") ? "已离开实时房间" : "通话已结束";
            changedUi();
        } else if (type.equals("declined")) {
            if (room != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))) {
                state = "一位成员已拒绝本次邀请";
                changedUi();
            }
        } else if (type.equals("error")) {
            handleRoomError(requestId, message);
        } else if (type.equals("room")) {
            final boolean matchingResumeAck = mutation != null
                    && mutation.type.equals("resume")
                    && liveResume.pending();
            final JSONObject acknowledged = message.optJSONObject("room");
            if (acknowledged == null) {
                error = "房间回执不完整";
                changedUi();
                return;
            }
            // A late ack for a cancelled independent KTV create is ended here and not adopted.
            if (finishAbandonedKtvCreate(requestId, acknowledged)) return;
            // With no room, only the reply to the current create may set one.
            if (room == null
                    && (createKey.isEmpty() || !requestId.equals(createKey))) {
                return;
            }
            if (room != null
                    && (!room.optString("id").equals(acknowledged.optString("id"))
                    || !room.optString("epoch").equals(acknowledged.optString("epoch")))) {
                return;
            }
            if (acknowledged.optString("status").equals("ended")) {
                recentGroupRooms.remove(acknowledged.optLong("group_id"));
                clearLiveMembership();
                state = "通话已结束";
                changedUi();
                return;
            }
            if (!validRoom(acknowledged)) {
                error = "房间回执不完整";
                changedUi();
                return;
            }
            if (room != null
                    && (!room.optString("id").equals(acknowledged.optString("id"))
                    || !room.optString("epoch").equals(acknowledged.optString("epoch")))) {
                error = "拒绝不属于当前通话的房间回执";
                changedUi();
                return;
            }
            // An older revision than the one held is out of order and dropped.
            if (room != null
                    && acknowledged.optLong("revision") < room.optLong("revision")) {
                return;
            }
            // During a chosen rejoin, only the join acknowledgement that lists this account
            // completes it.
            if (selectedLiveRejoin) {
                if (mutation == null || !mutation.type.equals("join")
                        || !members(acknowledged).contains(uid())) {
                    return;
                }
                selectedLiveRejoin = false;
                disconnected = false;
                error = "";
                state = "已重新进入原直播间，正在恢复画面…";
            }
            room = acknowledged;
            // Any ack listing this account while not resuming ends the disconnected state.
            if (disconnected && ready != null
                    && members(acknowledged).contains(uid())
                    && !liveResume.pending()) {
                disconnected = false;
                error = "";
            }
            if (!requestId.isEmpty()
                    && message.optString("live_resume_key").matches("[a-f0-9]{64}")) {
                liveResumeKey = message.optString("live_resume_key");
            }
            // A resumed connection must report relay capability again.
            if (matchingResumeAck) relayCapabilitySent = false;
            if (!requestId.isEmpty() && requestId.equals(createKey)) {
                signaling.acknowledgeCreate(createKey);
                createKey = "";
            }
            if (matchingResumeAck) {
                cancelLiveResume();
                disconnected = false;
            }
            applyIndependentJoin();
            applyRoom();
            if (matchingResumeAck) {
                error = "";
                state = "连接已恢复，正在恢复直播画面…";
                // After resume the current transport restarts, and the ICE lease is requested
                // again right away.
                if (media != null && bound && currentIce()) {
                    recoverMedia();
                    cancelPendingIceRequest();
                    scheduleIce();
                    requestIce();
                }
            }
            changedUi();
        } else if (type.equals("signal")) {
            if (room != null
                    && room.optString("id").equals(message.optString("room_id"))
                    && room.optString("epoch").equals(message.optString("epoch"))) {
                if (prepared && currentIce()) forwardSignal(message);
                else queueEarlySignal(message);
            }
        }
    }

    /**
     * Keeps the KTV song clock and local backing in step with the acked room, and starts listener
     * media for an independent room once the account is listed as a member.
     */
    private void applyIndependentJoin() {
        anchorKtvSongClock();
        if (independentKtv() && ktvAccompanimentActive
                && !ktvBackingTrack.equals(room.optString("ktv_track_id"))) {
            cancelLocalKtvBacking();
        }
        if (!independentKtv() || !accepted || media != null || ktvJoinPreparing
                || !members(room).contains(uid())) {
            return;
        }
        ktvJoinPreparing = true;
        // ktvJoinPreparing stops repeated prepares while this one is pending.
        prepare("live", false, audioLive(room), true, false, () -> {});
    }

    /**
     * Ends a room created by a cancelled independent KTV opening: the create is acknowledged, the
     * room is briefly swapped in so end goes to its id and epoch, and the previous room is put
     * back.
     */
    private boolean finishAbandonedKtvCreate(String requestId,
                                             JSONObject candidate) {
        if (requestId.isEmpty() || !requestId.equals(abandonedIndependentCreate)
                || !candidate.optBoolean("ktv_independent")
                || !uid().equals(candidate.optString("owner_uid"))
                || !validRoom(candidate)) return false;
        abandonedIndependentCreate = "";
        createKey = "";
        signaling.acknowledgeCreate(requestId);
        final JSONObject active = room;
        room = candidate;
        sendCommand("end", null);
        room = active;
        return true;
    }

    /**
     * Stops local playback and silences its callbacks without sending a stop command.
     */
    private void cancelLocalKtvBacking() {
        ktvStartRequest = "";
        ktvAccompanimentActive = false;
        ktvSongOp++;
        if (media != null) media.stopKtvAccompaniment();
    }

    /**
     * Applies the acknowledged room to a prepared engine. The KTV guest role, membership, room
     * binding and ICE come first, then peers are chosen from the hybrid plan, the SFU, or mesh
     * members with an optional relay plan. Peers whose binding changed are removed and added
     * again.
     */
    private void applyRoom() {
        if (!prepared || media == null || room == null || !accepted) return;
        final boolean ktv = isKtvRoom();
        final boolean host = ktvHosting();
        final boolean guest = ktv && !host && ktvGuestApprovedLocally();
        if (independentKtv() && !host && !guest) {
            ktvDuetConsent = "";
            ktvDuetConsentRevision = -1;
            ktvDuetSongTrack = null;
        }
        // A guest role change needs a publisher or listener engine, so media is prepared again and
        // this call ends.
        if (ktv && !host && guest != publishingLive) {
            prepare("live", guest, guest || audioLive(room), true, false, () -> {});
            return;
        }
        syncListening(false);
        final Set<String> active = members(room);
        // If this account is no longer a member, bound media stops.
        if (!active.contains(uid())) {
            if (bound) {
                stopMedia();
                state = "当前账号已不在房间内";
            }
            return;
        }
        if (ktv) {
            media.setKtvDuetRoles(guest, ktvWantGuestPlayback());
        }
        media.bindRoom(
                room.optString("id"),
                room.optString("epoch"),
                uid(),
                room.optString("owner_uid"),
                active,
                guest ? room.optString("ktv_guest_uid") : ""
        );
        bound = true;
        if (isSfuRoom() && room.has("hybrid")
                && !uid().equals(room.optString("owner_uid"))) {
            try {
                final GroupHybridPlan plan = GroupHybridPlan.parse(
                        room,
                        uid(),
                        SystemClock.elapsedRealtime(),
                        hybridServerNow()
                );
                // The first plan's source becomes the displayed source.
                if (hybridPlan == null) hybridDisplaySource = plan.source;
                hybridPlan = plan;
                media.hybridPlan(plan);
                ensureHybridService();
                final Set<String> desired = plan.peers();
                // Negotiated peers missing from the plan, or bound differently, are removed, and
                // their transport state and evidence go with them.
                for (final String peer : new ArrayList<>(negotiated)) {
                    if (desired.contains(peer) && plan.binding(peer).equals(relayBindings.get(peer))) {
                        continue;
                    }
                    // The displayed source keeps its media track after it drops out of the plan.
                    if (desired.contains(peer)
                            || !peer.equals(hybridDisplaySource)) {
                        media.removePeer(peer);
                    }
                    negotiated.remove(peer);
                    relayBindings.remove(peer);
                    transports.remove(peer);
                    evidence.keySet().removeIf(key -> key.startsWith(peer + ":"));
                }
                // Peers are added only under a current ICE lease; installIce calls applyRoom again
                // once it is in place.
                if (!currentIce()) {
                    requestIce();
                    return;
                }
                // The SFU and the numerically lower uid make the offer. Example: local 42 with
                // peer 105 offers, and peer 105 waits.
                for (final String peer : desired) {
                    if (!negotiated.add(peer)) continue;
                    relayBindings.put(peer, plan.binding(peer));
                    media.addPeer(
                            peer,
                            peer.equals("sfu")
                                    || new BigInteger(uid()).compareTo(new BigInteger(peer)) < 0
                    );
                }
                flushEarlySignals();
                watchMediaProgress();
                return;
            } catch (JSONException invalid) {
                stopMedia();
                error = "群直播分发授权无效，请重新进入群聊";
                return;
            }
        }
        // SFU rooms use one primary peer plus KTV lanes; the quality profile is applied when
        // present.
        if (isSfuRoom()) {
            media.useSfu(true);
            final JSONObject profile = room.optJSONObject("media_profile");
            if (profile != null) {
                try {
                    media.sfuQuality(RtcSfuQuality.checked(
                            profile.getInt("width"),
                            profile.getInt("height"),
                            profile.getInt("fps"),
                            profile.getInt("video_bps"),
                            profile.getInt("audio_bps")
                    ));
                } catch (final JSONException | IllegalArgumentException ignored) {
                    error = "直播画质配置暂未生效";
                }
            }
            if (!currentIce()) {
                requestIce();
                return;
            }
            // The primary SFU peer always offers.
            if (negotiated.add("sfu")) media.addPeer("sfu", true);
            if (ktv) {
                syncKtvPeers(guest);
                syncKtvPerformance(host);
            }
            watchMediaProgress();
            return;
        }
        // Mesh rooms negotiate with every other member; live rooms narrow that to the relay plan's
        // peers.
        final Set<String> desired = new HashSet<>(active);
        desired.remove(uid());
        final long routeElapsedMillis = SystemClock.elapsedRealtime();
        if (room.optString("mode").equals("live")) {
            try {
                relayPlan = RtcRelayPlan.parse(room, uid(), routeElapsedMillis, relayPlan);
            } catch (final JSONException invalid) {
                stopMedia();
                error = "原直播转发路径无效，媒体已停止，请核对房间";
                return;
            }
            media.relayPlan(relayPlan);
            desired.clear();
            desired.addAll(relayPlan.peers(active, routeElapsedMillis));
            // Relay capability is reported once per plan until resume or stopMedia resets it; a
            // failed send retries on the next room update.
            if (currentIce() && relayPlan.supported && !relayCapabilitySent) {
                try {
                    relayCapabilitySent = sendCommand(
                            "relay_capability",
                            new JSONObject()
                                    .put("protocol", "miretia-live-video-forward-v2")
                                    .put("supported", true)
                    );
                } catch (final JSONException ignored) {
                    // Left unsent; a later room update tries again.
                }
            }
        }
        if (!currentIce()) {
            requestIce();
            return;
        }
        for (final String peer : new ArrayList<>(negotiated)) {
            final String desiredBinding = relayPlan == null
                    ? "direct"
                    : relayPlan.binding(peer, routeElapsedMillis);
            if (desired.contains(peer)
                    && desiredBinding.equals(relayBindings.get(peer))) continue;
            media.removePeer(peer);
            negotiated.remove(peer);
            relayBindings.remove(peer);
            transports.remove(peer);
            evidence.keySet().removeIf(key -> key.startsWith(peer + ":"));
        }
        for (final String peer : desired) {
            if (!negotiated.add(peer)) continue;
            relayBindings.put(
                    peer,
                    relayPlan == null ? "direct" : relayPlan.binding(peer, routeElapsedMillis)
            );
            // A relay video edge decides the offerer by direction; otherwise the lower uid offers.
            final boolean offer = relayPlan != null && relayPlan.videoRelay(peer, routeElapsedMillis)
                    ? relayPlan.sending(peer, routeElapsedMillis)
                    : new BigInteger(uid()).compareTo(new BigInteger(peer)) < 0;
            media.addPeer(peer, offer);
        }
        flushEarlySignals();
        watchMediaProgress();
    }

    // Bounded queue: when full, the oldest ICE candidate is dropped first, otherwise the oldest signal.
    private void queueEarlySignal(JSONObject signal) {
        if (waitingSignals.size() >= MAX_WAITING_SIGNALS) {
            int victim = -1;
            // Finds the oldest queued ICE candidate to drop.
            for (int i = 0; i < waitingSignals.size(); i++) if ("ice".equals(waitingSignals.get(i).optString("kind"))) { victim = i; break; }
            waitingSignalsDropped = true;
            // With no ICE queued, a new candidate is dropped; otherwise the oldest signal gives
            // way.
            if (victim >= 0) waitingSignals.remove(victim); else if ("ice".equals(signal.optString("kind"))) return; else waitingSignals.remove(0);
        }
        waitingSignals.add(signal);
    }

    /**
     * A dropped signal can leave a negotiation incomplete, so media recovery is requested when
     * control, binding and ICE allow.
     */
    private void flushEarlySignals() {
        for (JSONObject signal : waitingSignals) forwardSignal(signal);
        waitingSignals.clear();
        if (waitingSignalsDropped && controlReady() && bound && currentIce()) { waitingSignalsDropped = false; recoverMedia(); }
    }

    /**
     * Passes a peer signal to the engine only when its hybrid edge and revision, or relay edge,
     * revision and channel, match the current plan; signals carrying relay tags from a peer
     * without an edge are dropped.
     */
    private void forwardSignal(JSONObject msg) {
        RtcMediaEngine target = media;
        if (target == null) return;
        String source = msg.optString("from_uid");
        if (hybridPlan != null) {
            if (!hybridPlan.peers().contains(source) || !hybridPlan.edgeFor(source).equals(msg.optString("hybrid_edge_id")) || hybridPlan.revisionFor(source) != msg.optLong("hybrid_revision")) return;
        } else if (relayPlan != null) {
            RtcRelayPlan.Edge edge = relayPlan.edge(source, SystemClock.elapsedRealtime());
            if (edge == null) {
                if (!msg.optString("relay_edge_id").isEmpty() || !msg.optString("relay_channel").isEmpty()) return;
            } else if (!edge.id.equals(msg.optString("relay_edge_id")) || msg.optLong("relay_revision") != edge.revision || !relayPlan.channel(source, SystemClock.elapsedRealtime()).equals(msg.optString("relay_channel"))) return;
        }
        target.signal(msg.optString("room_id"), msg.optString("epoch"), source, msg.optString("kind"), msg.optString("negotiation_id"), msg.optJSONObject("payload"));
    }

    /**
     * Non-guests listen to the guest lane once the guest is ready.
     */
    private boolean ktvWantGuestPlayback() { return isKtvRoom() && room.optBoolean("ktv_guest_ready") && !uid().equals(room.optString("ktv_guest_uid")); }

    /**
     * A new seat revision restarts both KTV lanes and their retry counts; then the publish lane
     * follows the guest role and the listen lane follows playback.
     */
    private void syncKtvPeers(boolean guest) {
        long revision = room.optLong("ktv_seat_revision");
        if (ktvSeatRevision != revision) {
            ktvSeatRevision = revision;
            ktvLaneRetries.clear();
            removeKtvPeer("sfu-ktv-publish");
            removeKtvPeer("sfu-ktv-listen");
        }
        if (guest) {
            if (negotiated.add("sfu-ktv-publish")) media.addPeer("sfu-ktv-publish", true);
        } else {
            removeKtvPeer("sfu-ktv-publish");
        }
        if (ktvWantGuestPlayback()) {
            if (negotiated.add("sfu-ktv-listen")) media.addPeer("sfu-ktv-listen", true);
        } else {
            removeKtvPeer("sfu-ktv-listen");
        }
    }

    /**
     * Removes the lane's peer, transport state, evidence and pending media requests.
     */
    private void removeKtvPeer(String peerId) {
        if (negotiated.remove(peerId) && media != null) media.removePeer(peerId);
        transports.remove(peerId);
        evidence.keySet().removeIf(key -> key.startsWith(peerId + ":"));
        ktvMediaRequests.values().removeIf(peerId::equals);
    }

    public boolean ktvAudioRetryAvailable() {
        return isKtvRoom() && isSfuRoom() && ktvPrimaryRetries >= 4 && ktvPrimaryRetry == null;
    }

    public void retryKtvAudio() {
        if (!ktvAudioRetryAvailable()) return;
        cancelKtvPrimaryRetry();
        recoverKtvPrimary(true);
    }

    private void cancelKtvPrimaryRetry() {
        if (ktvPrimaryRetry != null) iceTimers.removeCallbacks(ktvPrimaryRetry);
        ktvPrimaryRetry = null;
        ktvPrimaryRetries = 0;
    }

    /**
     * Rebuilds the primary KTV SFU peer with backoff of 900, 1,800, 3,600 and then 6,500 ms (900
     * << 3 is capped). After four attempts the user is asked to retry.
     */
    private void recoverKtvPrimary(boolean force) {
        if (!isKtvRoom() || !isSfuRoom() || !accepted
                || !bound || disconnected || liveResume.pending() || !currentIce()
                || ready == null || media == null || ktvPrimaryRetry != null) return;
        // Unless forced, a connected primary transport needs no work.
        if (!force && "transport_connected".equals(transports.get("sfu"))) return;
        if (ktvPrimaryRetries >= 4) {
            error = "歌房声音暂未接通，点此重试";
            changedUi();
            return;
        }
        String scope = liveRoomScope();
        long attempt = generation;
        ktvPrimaryRetry = () -> {
            ktvPrimaryRetry = null;
            if (attempt != generation || !scope.equals(liveRoomScope()) || !currentIce()
                    || disconnected || ready == null || media == null
                    || (!force && "transport_connected".equals(transports.get("sfu")))) return;
            removeKtvPeer("sfu");
            applyRoom();
            changedUi();
        };
        error = "正在重新连接歌房声音…";
        iceTimers.postDelayed(ktvPrimaryRetry, Math.min(6500, 900L << ktvPrimaryRetries++));
        changedUi();
    }

    /**
     * Handles an error for a room command or the create. Unmatched errors are ignored unless auth
     * expired; then KTV media errors, resume errors, forbidden auxiliary commands and busy chosen
     * rejoins each get their own path before the generic handling.
     */
    private void handleRoomError(String requestId, JSONObject err) {
        String code = err.optString("code"), message = err.optString("message", "实时服务拒绝了本次请求");
        RoomCommand sent = takeRoomCommand(requestId);
        boolean matchingCreate = !requestId.isEmpty() && requestId.equals(createKey);
        if (!code.equals("AUTH_EXPIRED") && !matchingCreate && sent == null) return;
        // Unavailable KTV SFU media retries the primary; an offer failure forces the retry.
        if (isKtvRoom() && sent != null && ("MEDIA_UNAVAILABLE".equals(code) || "SOURCE_NOT_READY".equals(code))
                && ("sfu_offer".equals(sent.type) || "sfu_ice".equals(sent.type))) {
            recoverKtvPrimary("sfu_offer".equals(sent.type));
            return;
        }
        if (sent != null && sent.type.equals("resume") && code.equals("RESUME_EXPIRED")) {
            if (liveResume.pending()) finishLiveResume("原直播连接已过期，请重新进入直播间", true);
            return;
        }
        if (sent != null && sent.type.equals("resume") && liveResume.pending()
                && List.of("AUTH_EXPIRED", "FORBIDDEN", "ROOM_ENDED", "STALE_EPOCH", "BUSY").contains(code)) {
            finishLiveResume("原直播连接已结束或权限已变化，请重新进入直播间", false);
            return;
        }
        // A refused auxiliary live command only triggers a membership check instead of leaving the room.
        if (code.equals("FORBIDDEN") && sent != null && accepted
                && "live".equals(room.optString("mode", "audio"))
                && auxiliaryLiveCommand(sent.type)) {
            checkLiveMembership();
            return;
        }
        // A busy reply during a chosen rejoin keeps the join retry going.
        if (sent != null && sent.type.equals("join") && selectedLiveRejoin && code.equals("BUSY")) { retryLiveJoin(); return; }
        error = message;
        // These codes end the create attempt, so its pending record is acknowledged and media
        // released.
        if (matchingCreate && List.of("RESULT_EXPIRED", "REQUEST_CONFLICT", "BUSY", "FORBIDDEN", "BAD_INPUT", "FULL", "ROOM_ENDED", "PEER_OFFLINE").contains(code)) {
            signaling.acknowledgeCreate(createKey);
            createKey = "";
            stopMedia();
        }
        if ("SERVICE_UNAVAILABLE".equals(code) && room != null && "live".equals(room.optString("mode", "audio"))) retryLiveJoin();
        // Ended or forbidden rooms drop membership; a non-member refused entry also does.
        if (List.of("AUTH_EXPIRED", "ROOM_ENDED", "STALE_EPOCH", "FORBIDDEN").contains(code)) { clearLiveMembership(); state = message; }
        else if (room != null && !members(room).contains(uid()) && List.of("FULL", "BUSY", "BAD_INPUT", "KTV_INVITE_REQUIRED", "UPGRADE_REQUIRED").contains(code)) { clearLiveMembership(); state = message; }
        changedUi();
    }

    /**
     * Consumes errors for KTV lane requests. The guest listen lane retries up to five times after
     * 550, 950, 1,350, 1,750 and 2,150 ms while the seat revision holds; other lanes are removed
     * and the error shown.
     */
    private boolean handleKtvMediaError(String requestId, JSONObject error) {
        String peer = ktvMediaRequests.remove(requestId);
        if (peer == null) return false;
        roomCommands.remove(requestId);
        String code = error.optString("code");
        if (isKtvRoom() && negotiated.contains(peer)) {
            if ((("SOURCE_NOT_READY".equals(code) || "MEDIA_UNAVAILABLE".equals(code)))
                    && "sfu-ktv-listen".equals(peer)) {
                int tries = ktvLaneRetries.getOrDefault(peer, 0);
                if (tries < 5) {
                    ktvLaneRetries.put(peer, tries + 1);
                    removeKtvPeer(peer);
                    long seat = ktvSeatRevision;
                    long attempt = generation;
                    iceTimers.postDelayed(() -> {
                        if (attempt == generation && seat == ktvSeatRevision && ktvWantGuestPlayback()) applyRoom();
                    }, 550 + tries * 400L);
                    return true;
                }
            }
            removeKtvPeer(peer);
            this.error = error.optString("message", "连麦音频暂未接通");
            changedUi();
        }
        return true;
    }

    /**
     * Stamps a new request id, room id and epoch onto the command, records it under the current
     * scope, and sends it. The join invite, the song start id and KTV lane requests are tracked
     * here too. It returns false with no room, and any exception becomes a user error.
     */
    private boolean sendCommand(String type, JSONObject body) {
        if (room == null) return false;
        try {
            JSONObject command = body == null ? new JSONObject() : body;
            command.put("type", type).put("request_id", UUID.randomUUID().toString()).put("room_id", room.optString("id")).put("epoch", room.optString("epoch"));
            String requestId = command.getString("request_id");
            roomCommands.put(requestId, new RoomCommand(type, liveRoomScope()));
            if ("join".equals(type) && independentKtv() && ktvInviteScope.equals(liveRoomScope()) && !ktvInviteCode.isEmpty()) command.put("ktv_invite_code", ktvInviteCode);
            if ("ktv_song".equals(type) && "start".equals(command.optString("action"))) ktvStartRequest = requestId;
            String peer = KtvMediaLane.peer(command.optString("media_slot"));
            if (KtvMediaLane.extra(peer)) ktvMediaRequests.put(requestId, peer);
            // Insertion order lets the oldest pending command be dropped once 513 are held.
            while (roomCommands.size() > 512) {
                String oldest = roomCommands.keySet().iterator().next();
                roomCommands.remove(oldest);
                ktvMediaRequests.remove(oldest);
            }
            return signaling.send(command);
        } catch (Exception ignored) { error = "本次媒体操作未能确认"; return false; }
    }

    /**
     * Collects member uids; entries that are not objects are skipped.
     */
    private Set<String> members(JSONObject value) {
        Set<String> result = new HashSet<>();
        JSONArray members = value.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) { JSONObject item = members.optJSONObject(i); if (item != null) result.add(item.optString("uid")); }
        return result;
    }

    /**
     * A room needs an id, 32-hex epoch, positive revision and a known mode; members must be
     * present, numeric, include the owner, and number at most 8 outside live rooms.
     */
    private boolean validRoom(JSONObject value) {
        if (value == null || value.optString("id").isEmpty() || !value.optString("epoch").matches("[a-f0-9]{32}")
                || value.optLong("revision") <= 0 || !List.of("audio", "video", "live").contains(value.optString("mode"))) return false;
        Set<String> members = members(value); if (members.isEmpty() || (!value.optString("mode").equals("live") && members.size() > 8) || !members.contains(value.optString("owner_uid"))) return false;
        for (String uid : members) if (!uid.matches("[1-9][0-9]{0,18}")) return false; return true;
    }

    /**
     * Empty when no session exists, which matches no member uid.
     */
    private String uid() { SessionManager.Capture stamp = sessions.capture(); return stamp == null ? "" : stamp.stamp.uid; }

    private void stopService(Class<?> value) {
        // Stopping a service that may not be running is best effort.
        try { context.stopService(new Intent(context, value)); } catch (SecurityException | IllegalStateException ignored) {}
    }

    private void stopMedia() {
        stopMedia(false);
    }

    /**
     * Releases all media state. keepRoom keeps KTV consent and invite and, for viewers, background
     * listening, so a rejoin can reuse them. The engine is closed asynchronously and added to
     * mediaDrain, after observers get mediaStopping.
     */
    private void stopMedia(boolean keepRoom) {
        cancelKtvPrimaryRetry();
        if (ktvAccompanimentActive) {
            ktvAccompanimentActive = false;
            ktvSongOp++;
            // The server clock stops only if a host song was playing.
            ktvSongCommand("stop");
        }
        if (!keepRoom) {
            ktvDuetConsent = "";
            ktvDuetConsentRevision = -1;
            ktvInviteScope = "";
            ktvInviteCode = "";
            ktvJoinPreparing = false;
        }
        ktvSeatRevision = -1;
        ktvWarmupActive = false;
        ktvAutoStartedRevision = -1;
        ktvHostedTurnMuted = false;
        ktvMediaRequests.clear();
        ktvIceSlots.clear();
        ktvLaneRetries.clear();
        if (!keepRoom || room == null || !liveViewerOf(room.optLong("group_id"))) {
            listening.background(false);
            stopListeningService();
            listening.clearRoom();
        }
        playout.clear();
        appliedListening = null;
        decodedProgressAt = 0;
        decodedPackets = 0;
        if (liveJoinRetry != null) iceTimers.removeCallbacks(liveJoinRetry);
        liveJoinRetry = null;
        liveJoinRetries = 0;
        if (sfuIceFlush != null) iceTimers.removeCallbacks(sfuIceFlush);
        sfuIceFlush = null;
        sfuIceQueue.clear();
        publishingLive = false;
        publishingAudioLive = false;
        microphoneMuted = false;
        hybridPlan = null;
        hybridDisplaySource = "";
        hybridServiceActive = false;
        hybridServiceRequested = false;
        hybridSuppressed = false;
        hybridVisible = true;
        hybridProbeRequest = "";
        hybridReported = 0;
        hybridRecoveryAt = 0;
        hybridNegotiatingUntil = 0;
        hybridLossScope = "";
        hybridLossLost = 0;
        hybridLossPackets = 0;
        if (hybridProbeCall != null) hybridProbeCall.cancel();
        hybridProbeCall = null;
        stopService(GroupHybridService.class);
        stopService(ScreenShareService.class);
        stopService(GroupLiveService.class);
        liveVideoProgress.clear();
        liveAudioProgress.clear();
        liveAudioRecovery = "";
        if (mediaProgressWatch != null) iceTimers.removeCallbacks(mediaProgressWatch);
        mediaProgressWatch = null;
        liveRecovery.clear();
        transportBusy = false;
        relayPlan = null;
        relayCapabilitySent = false;
        relayBindings.clear();
        clearIce();
        // Invalidates every timer and callback captured under the old engine.
        ++generation;
        RtcMediaEngine closing = media;
        media = null;
        prepared = false;
        bound = false;
        egl = null;
        if (closing != null) {
            for (Observer observer : new ArrayList<>(observers)) {
                try { observer.mediaStopping(); }
                catch (RuntimeException ignored) { Log.w("MireTiaRTC", "Media view cleanup incomplete"); }
            }
            mediaDrain = CompletableFuture.allOf(mediaDrain, closing.closeAsync());
        }
        negotiated.clear();
        waitingSignals.clear();
        waitingSignalsDropped = false;
        transports.clear();
        evidence.clear();
    }

    /**
     * ICE is current only when installed, not being replaced, and the lease matches this room and
     * epoch.
     */
    private boolean currentIce() {
        return iceConfigured && !iceInstalling && room != null && iceLease.current(
                room.optString("id"), room.optString("epoch"), SystemClock.elapsedRealtime());
    }

    /**
     * Requests a room-scoped ICE lease once per pending request; it requires a prepared, accepted
     * engine whose account is a member, and nothing else may be awaiting or installing.
     */
    private void requestIce() {
        if (room == null || ready == null || media == null || !prepared || !accepted
                || !members(room).contains(uid()) || iceLease.awaiting() || iceInstalling) return;
        String requestId = UUID.randomUUID().toString(), scope = room.optString("id") + ":" + room.optString("epoch");
        long owner = generation;
        iceLease.begin(requestId, room.optString("id"), room.optString("epoch"),
                SystemClock.elapsedRealtime());
        iceRequests += 1;
        try {
            JSONObject get = new JSONObject().put("type", "get_ice").put("request_id", requestId)
                    .put("room_id", room.optString("id")).put("epoch", room.optString("epoch"));
            roomCommands.put(requestId, new RoomCommand("get_ice", scope));
            if (!signaling.send(get)) {
                roomCommands.remove(requestId);
                retryIceRefresh(requestId, "正在重新获取直播连接配置…");
                return;
            }
            if (!bound) state = "正在核对当前房间媒体配置…";
            if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
            iceTimeout = () -> {
                if (owner == generation && iceLease.pending(requestId)) {
                    roomCommands.remove(requestId);
                    retryIceRefresh(requestId, "直播连接配置暂未返回，正在重试…");
                }
            };
            // No reply within 15 s retries the refresh if the lease allows.
            iceTimers.postDelayed(iceTimeout, 15_000L);
        } catch (Exception e) {
            roomCommands.remove(requestId);
            iceFailure("房间媒体配置请求未确认，媒体已停止");
        }
    }

    /**
     * Installs ICE servers from the reply to the pending request. Server time and expiry must be
     * integral numbers, with expiry allowed to be null; the lease is accepted before the engine
     * applies the servers, which must finish within 15 s.
     */
    private void installIce(JSONObject msg) {
        String requestId = msg.optString("request_id");
        if (!iceLease.pending(requestId) || room == null || ready == null || media == null
                || !prepared || !accepted || !members(room).contains(uid())
                || !room.optString("id").equals(msg.optString("room_id"))
                || !room.optString("epoch").equals(msg.optString("epoch"))) return;
        roomCommands.remove(requestId);
        try {
            Object rawServerTime = msg.opt("server_time");
            Object rawExpiresAt = msg.opt("expires_at");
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
            iceInstalling = true;
            long owner = generation;
            String scope = room.optString("id"), epoch = room.optString("epoch");
            iceApplyTimeout = () -> {
                if (owner == generation && iceInstalling) {
                    iceFailure("媒体配置未能及时生效，媒体已停止");
                }
            };
            iceTimers.postDelayed(iceApplyTimeout, 15_000L);
            // The apply callback checks generation and room again because it may arrive after
            // either changed.
            media.updateIceServers(config.servers, applied -> {
                if (owner != generation || room == null
                        || !scope.equals(room.optString("id")) || !epoch.equals(room.optString("epoch"))) return;
                if (iceApplyTimeout != null) iceTimers.removeCallbacks(iceApplyTimeout);
                iceApplyTimeout = null;
                iceInstalling = false;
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

    /**
     * Schedules the refresh at least 1 s out and expiry when the lease runs out; an expired lease
     * stops media.
     */
    private void scheduleIce() {
        if (iceRefresh != null) iceTimers.removeCallbacks(iceRefresh);
        if (iceExpiry != null) iceTimers.removeCallbacks(iceExpiry);
        long owner = generation, now = SystemClock.elapsedRealtime();
        iceRefresh = () -> {
            if (owner == generation && currentIce()) requestIce();
        };
        iceExpiry = () -> {
            if (owner == generation && !currentIce())
                iceFailure("媒体配置已到期，媒体已停止；请本人核对后重新加入原房间");
        };
        iceTimers.postDelayed(iceRefresh, Math.max(1_000L, iceLease.refreshDelay(now)));
        iceTimers.postDelayed(iceExpiry, iceLease.remaining(now));
    }

    // A live room with a still valid lease keeps its media and retries with backoff.
    private void retryIceRefresh(String requestId, String display) {
        // Retrying needs a configured live room whose lease stays valid for more than 5 s;
        // otherwise media stops. Retries back off 1, 2, 4, then 8 s.
        long now = SystemClock.elapsedRealtime();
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
        iceTimers.postDelayed(iceRefresh, Math.min(8_000L, 1_000L << Math.min(iceRefreshRetries++, 3)));
        state = display;
        changedUi();
    }

    /**
     * Stops media and marks the room for a manual rejoin.
     */
    private void iceFailure(String reason) {
        stopMedia();
        disconnected = true;
        state = error = reason;
        changedUi();
    }

    /**
     * Abandons the pending ICE request so a reply to it is ignored.
     */
    private void cancelPendingIceRequest() {
        String requestId = iceLease.pendingRequest();
        iceLease.abandonPending(requestId);
        roomCommands.remove(requestId);
        if (iceTimeout != null) iceTimers.removeCallbacks(iceTimeout);
        iceTimeout = null;
    }

    private void clearIce() {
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

    /**
     * Copies observers so they may detach while being notified.
     */
    private void changedUi() {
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
            default: return "音视频连接暂不可用，请稍后重试";
        }
    }

    /**
     * Session listener: an account change stops media and signaling, fails pending directory
     * requests and forgets the room, invite and create.
     */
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
        stopMedia();
        signaling.stop();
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

    /**
     * Tears down as on an account change, then unregisters and closes signaling.
     */
    @Override public void close() {
        changed();
        sessions.removeListener(this);
        signaling.close();
    }
}
