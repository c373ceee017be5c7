/*
 * Wraps the org.webrtc Android stack in a media engine that runs every command and timeout on one
 * scheduled worker thread. Calls from outside only queue tasks; results and events go back to a
 * Listener through the caller's executor. prepare builds the native foundation, audio route and
 * local tracks. bindRoom fixes the room, epoch, own id and membership. addPeer and signal then
 * create Peer connections, and their offer, answer and ICE exchange runs through
 * receiveDescription, applyDescription, offer and setLocal, guarded by per-peer busy flags and a
 * negotiation id. Relay and hybrid plans decide which peers are authorized and which remote tracks
 * a viewer forwards onward; inspectMedia turns stats into mediaEvidence, and close releases
 * everything on the worker before shutting it down.
 */
package com.miretia.nativev3.rtc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The AutoCloseable contract is met by close(), which only starts release; closeAsync returns a
 * future completed by the release task, and awaitClosed waits for the worker to terminate.
 */
public final class RtcMediaEngine implements AutoCloseable {
    /**
     * Every method is invoked through notifySafe, so it runs on the callbacks executor, never on
     * the worker, and not once closing has been set.
     */
    public interface Listener {
        void prepared(EglBase.Context context);

        /**
         * to is the remote uid, type is "offer", "answer" or "ice", and negotiation is the id the
         * remote must echo so its replies can be matched to the current exchange.
         */
        void signal(String to, String type, String negotiation, JSONObject message);

        void peerState(String uid, String state);

        /**
         * Reports one named numeric metric; the first argument is a peer uid, the engine's own id,
         * or "local-monitor" for local playout.
         */
        void mediaEvidence(String uid, String kind, long bytesOrCount);

        /**
         * reason is one of the fixed upper-case codes passed to fail; the engine keeps running
         * after a failure unless the code comes from prepare.
         */
        void failed(String reason);
    }

    /**
     * No-op SdpObserver base so each anonymous observer overrides only the callbacks it needs;
     * every override in this class re-enters the worker through execute before touching engine or
     * peer state.
     */
    private abstract static class DescriptionObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    private final Context context;
    private final Executor callbacks;
    private final Listener listener;
    /**
     * Single thread that runs queued commands, scheduled timeouts and SDP completions in order, so
     * negotiation flags, the peer map and plan fields are changed without locks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task ->
        new Thread(task, "reai-native-rtc"));
    /**
     * Set once by close; execute and notifySafe check it both when submitting and when the task
     * runs, so work queued before close skips itself instead of touching released media.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Keyed by remote uid. Callbacks compare peers.get(uid) with their own Peer, so events from a
     * removed or rebuilt connection are dropped rather than applied to its replacement.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * Renderers requested per uid, kept even before a peer exists; newPeer copies the entry into
     * Peer.display so a connection created later picks up its sink.
     */
    private final Map<String, VideoSink> desiredVideoSinks = new HashMap<>();

    /**
     * Volatile because viewerAudible and viewerVisible read it on the caller's thread while
     * prepare and releaseMedia replace it on the worker.
     */
    private volatile NativeRtcFoundation nativeRtc;
    private volatile PeerConnection.IceTransportsType icePolicy;
    /**
     * Shared throttle for transport restarts: transport() and SFU recovery both ask it before
     * rebuilding, so a recover request and automatic recovery cannot rebuild back to back.
     */
    private final RtcTransportPolicy.RestartGate recoveryGate = new RtcTransportPolicy.RestartGate();
    /**
     * Empty until prepare; replaced by prepare, updateIceServers and rebuildPeerTransports, and
     * reset to empty by releaseMedia.
     */
    private List<PeerConnection.IceServer> iceServers = Collections.emptyList();
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private VideoSink localSink;
    private CameraVideoCapturer camera;
    private SurfaceTextureHelper texture;
    private volatile LocalBeautyProcessor beauty;
    private volatile BeautySettings beautySettings = BeautySettings.defaults();
    /**
     * Set when installBeauty fails, so beautyState reports unsupported instead of the enabled or
     * disabled text.
     */
    private volatile boolean beautyUnavailable;
    private boolean cameraRunning;
    private ScreenCapturerAndroid screen;
    private SurfaceTextureHelper screenTexture;
    /**
     * Incremented on every start and stop of screen capture; projection callbacks carry the value
     * current when they were created and are ignored once it has moved on.
     */
    private long screenGeneration;
    private volatile boolean sharingScreen;
    private AudioSource relayAudioSource;
    private AudioTrack relayAudioTrack;
    private GroupAudioRtpBridge groupAudioBridge;
    private ScheduledFuture<?> relayExpiry, hybridExpiry;
    private RtcRelayPlan relayPlan;
    private volatile GroupHybridPlan hybridPlan;
    /**
     * elapsedRealtime deadline for the hybrid handoff; until then forwardingSource may keep using
     * retiringHybridSource while the new source is not yet ready.
     */
    private long retireHybridAt;
    /**
     * Empty means no handoff is in progress; otherwise holds the uid of the previous hybrid source
     * that still feeds children.
     */
    private String retiringHybridSource = "";
    /**
     * Written on the caller's thread by viewerVisible and read on the worker, hence volatile; true
     * until the viewer is hidden.
     */
    private volatile boolean viewerPlaybackRequested = true;
    private NativeAudioRoute audioRoute;

    private boolean prepared, publisher, videoEnabled;
    private volatile boolean frontCamera = true;
    private boolean sfuTransport;
    private boolean ktvMode;
    private boolean ktvOwner;
    private boolean ktvMainVideo;
    private boolean ktvDuetPublisher;
    private boolean ktvDuetListener;
    private boolean liveAudioOnly;
    private RtcCaptureProfile captureProfile;
    private RtcSfuQuality sfuQuality = RtcSfuQuality.defaults();
    private KtvSoundSettings ktvSound = KtvSoundSettings.DEFAULT;
    private volatile KtvPublisherAudio ktvPublisherAudio;
    private volatile KtvAccompaniment ktvAccompaniment;
    private int screenWidth, screenHeight;
    /**
     * All empty until bindRoom succeeds; authorized rejects every uid while roomId is empty, so no
     * peer can be created before a room is bound.
     */
    private String me = "", roomId = "", mode = "", roomOwner = "", epoch = "";
    private Set<String> members = Collections.emptySet();
    /**
     * -1 means statistics have never been collected, so the first inspectMedia call always runs.
     */
    private long lastInspection = -1L;
    /**
     * Completed by the close task, exceptionally when releaseMedia gathered a failure; closeAsync
     * hands it to callers.
     */
    private final CompletableFuture<Void> releaseComplete = new CompletableFuture<>();

    /**
     * Defaults to the ALL ICE transport policy, so both direct and relayed candidates are allowed.
     */
    public RtcMediaEngine(Context context, Executor callbacks, Listener listener) {
        this(context, callbacks, listener, PeerConnection.IceTransportsType.ALL);
    }

    public RtcMediaEngine(
        Context context,
        Executor callbacks,
        Listener listener,
        PeerConnection.IceTransportsType icePolicy
    ) {
        // Only the application context is kept, so the engine does not hold the caller's Activity
        // or Service alive.
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
        this.listener = listener;
        this.icePolicy = Objects.requireNonNull(icePolicy);
    }

    /**
     * Enabling SFU drops any peer-to-peer relay plan, so syncRelayTracks and newPeer stop applying
     * relay forwarding rules to SFU connections.
     */
    public void useSfu(boolean enabled) {
        execute(() -> {
            sfuTransport = enabled;
            if (enabled) relayPlan = null;
        });
    }

    /**
     * Ignored unless SFU transport is on, and skipped when the new quality matches the old one;
     * otherwise every existing peer's sender encodings are rewritten at once.
     */
    public void sfuQuality(RtcSfuQuality quality) {
        execute(() -> {
            if (!sfuTransport || sfuQuality.same(quality)) return;
            sfuQuality = quality;
            for (Peer peer : peers.values()) configureSenderQuality(peer);
        });
    }

    /**
     * owner and mainVideo are forced false when KTV is off. Turning KTV on without main video also
     * replaces sfuQuality with a fixed low profile, which later sender configuration uses.
     */
    void configureKtv(boolean enabled, boolean owner, boolean mainVideo) {
        execute(() -> {
            ktvMode = enabled;
            ktvOwner = enabled && owner;
            ktvMainVideo = enabled && mainVideo;
            if (enabled && !mainVideo) {
                sfuQuality = RtcSfuQuality.checked(256, 144, 3, 8_000, 64_000);
            }
        });
    }

    /**
     * Roles only take effect in KTV mode; losing a role tears down the matching extra SFU leg
     * right away, and authorized will refuse to recreate it.
     */
    void setKtvDuetRoles(boolean publisher, boolean listener) {
        execute(() -> {
            ktvDuetPublisher = ktvMode && publisher;
            ktvDuetListener = ktvMode && listener;
            if (!ktvDuetPublisher) removePeerInternal("sfu-ktv-publish");
            if (!ktvDuetListener) removePeerInternal("sfu-ktv-listen");
        });
    }

    /**
     * Stored so an accompaniment created later by prepare starts with these settings; an existing
     * accompaniment gets them immediately.
     */
    void ktvSound(KtvSoundSettings settings) {
        execute(() -> {
            ktvSound = settings;
            KtvAccompaniment accompaniment = ktvAccompaniment;
            if (accompaniment != null) accompaniment.sound(settings);
        });
    }

    /**
     * Only the KTV owner with an accompaniment created by prepare can start playback; other
     * callers are silently ignored.
     */
    void playKtvAccompaniment(Uri source, long startedAtMs, KtvAccompaniment.Listener state) {
        execute(() -> {
            if (ktvOwner && ktvAccompaniment != null) {
                ktvAccompaniment.play(source, startedAtMs, state);
            }
        });
    }

    void stopKtvAccompaniment() {
        execute(() -> {
            if (ktvAccompaniment != null) ktvAccompaniment.stop();
        });
    }

    /**
     * Reads the volatile field once into a local, so a concurrent release cannot null it between
     * the check and the call; returns 0 when nothing is playing.
     */
    long ktvAccompanimentPositionMs() {
        KtvAccompaniment accompaniment = ktvAccompaniment;
        return accompaniment == null ? 0 : accompaniment.positionMs();
    }

    boolean ktvAccompanimentStarted() {
        KtvAccompaniment accompaniment = ktvAccompaniment;
        return accompaniment != null && accompaniment.started();
    }

    /**
     * Falls back to a fixed label when no KTV publisher audio exists, which is the case for
     * non-KTV sessions and for listeners.
     */
    String ktvAudioOutput() {
        KtvPublisherAudio audio = ktvPublisherAudio;
        return audio == null ? "系统音频" : audio.outputName();
    }

    /**
     * Reads of the KTV output state work from any thread through a single volatile snapshot and
     * report false when KTV publisher audio is absent.
     */
    boolean ktvEarReturnEnabled() {
        KtvPublisherAudio audio = ktvPublisherAudio;
        return audio != null && audio.enabled();
    }

    boolean ktvWirelessOutput() {
        KtvPublisherAudio audio = ktvPublisherAudio;
        return audio != null && audio.wireless();
    }

    boolean ktvWiredOutput() {
        KtvPublisherAudio audio = ktvPublisherAudio;
        return audio != null && audio.wired();
    }

    /**
     * Ear return can only change after prepare has created KTV publisher audio; before that the
     * request is dropped.
     */
    void ktvEarReturn(boolean enabled) {
        execute(() -> {
            KtvPublisherAudio audio = ktvPublisherAudio;
            if (audio != null) audio.enabled(enabled);
        });
    }

    /**
     * Reports "relay" only for the RELAY policy; any other policy is reported as "all".
     */
    public String transportPolicy() {
        return icePolicy == PeerConnection.IceTransportsType.RELAY ? "relay" : "all";
    }

    /**
     * Switches the ICE policy or restarts transports. Validation runs first, then the restart
     * throttle, then either the group audio bridge, an in-place reconfiguration with ICE restarts,
     * or a full rebuild of every peer; done always receives an empty string on success or an error
     * code.
     */
    public void transport(String requested, Consumer<String> done) {
        execute(() -> {
            List<String> requestedUrls = new ArrayList<>();
            for (PeerConnection.IceServer server : iceServers) requestedUrls.addAll(server.urls);
            String plan = RtcTransportPolicy.validate(
                requested, prepared, groupAudioBridge != null ? 1 : peers.size(), requestedUrls);
            // A non-empty validation result is itself the error code and is passed to done
            // unchanged; the peer count given to validation counts an active group bridge as one.
            if (!plan.isEmpty()) {
                notifySafe(() -> done.accept(plan));
                return;
            }
            // Throttled requests change nothing and report RESTART_THROTTLED, even when the policy
            // would have changed.
            if (!recoveryGate.accept(SystemClock.elapsedRealtime())) {
                notifySafe(() -> done.accept("RESTART_THROTTLED"));
                return;
            }
            // Validation has already accepted the string, so anything other than "relay" selects
            // ALL.
            PeerConnection.IceTransportsType next = requested.equals("relay")
                ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
            GroupAudioRtpBridge bridge = groupAudioBridge;
            // The bridge owns its own connections; icePolicy is only updated when the bridge
            // reports an empty error, keeping the engine's policy in step with what the bridge
            // applied.
            if (bridge != null) {
                bridge.transport(requested, error -> {
                    if (error.isEmpty()) icePolicy = next;
                    notifySafe(() -> done.accept(error));
                });
                return;
            }
            // Same policy on peer-to-peer transport: reconfigure each connection in place and
            // restart ICE. The first rejected configuration stops the loop and reports the error
            // without restarting any peer.
            if (next == icePolicy && !sfuTransport) {
                for (Peer peer : peers.values()) {
                    if (!peer.connection.setConfiguration(configuration(iceServers, next))) {
                        fail("ICE_CONFIGURATION_REJECTED");
                        notifySafe(() -> done.accept("ICE_CONFIGURATION_REJECTED"));
                        return;
                    }
                }
                icePolicy = next;
                // Restarts go through requestRestart, so peers in the middle of a negotiation only
                // mark the restart as pending.
                for (Peer peer : peers.values()) requestRestart(peer);
                notifySafe(() -> done.accept(""));
                return;
            }
            // A policy change, or any request under SFU, recreates every peer connection with the
            // current servers and the new policy instead of reconfiguring in place.
            boolean accepted = rebuildPeerTransports(iceServers, next);
            notifySafe(() -> done.accept(
                accepted ? "" : "ICE_CONFIGURATION_REJECTED"));
        });
    }

    /**
     * Re-requests the current policy, which sends peer-to-peer sessions through the in-place ICE
     * restart and SFU sessions through a rebuild, both behind the same throttle.
     */
    public void recover(Consumer<String> done) {
        transport(transportPolicy(), done);
    }

    /**
     * Shared by peer creation, transport() and updateIceServers so every connection uses unified
     * plan, one bundled transport and continual gathering, which keeps collecting candidates as
     * networks change.
     */
    static PeerConnection.RTCConfiguration configuration(
        List<PeerConnection.IceServer> servers, PeerConnection.IceTransportsType policy
    ) {
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
        configuration.iceTransportsType = policy;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.continualGatheringPolicy =
            PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        return configuration;
    }

    /**
     * Marks a restart as wanted and performs it only when the connection is STABLE, nothing is
     * being created or set, and no remote offer is queued; otherwise the flag stays set and is
     * retried after setLocal success, after an answer is applied, or on a STABLE signaling change.
     */
    private void requestRestart(Peer peer) {
        peer.restartPending = true;
        if (
            peer.connection.signalingState() != PeerConnection.SignalingState.STABLE
                || peer.makingOffer
                || peer.settingLocal
                || peer.settingRemote
                || peer.creatingAnswer
                || !peer.pendingOffers.isEmpty()
        ) {
            return;
        }
        peer.restartPending = false;
        peer.connection.restartIce();
        // A fresh negotiation id makes answers and ICE still tagged with the old id fail the id
        // checks in signal and the SDP callbacks.
        peer.negotiation = UUID.randomUUID().toString();
        // Resetting localSent makes onIceCandidate buffer new local candidates until the restart
        // offer has been sent, and both candidate lists are cleared because they belong to the
        // abandoned exchange.
        peer.localSent = false;
        peer.remoteSet = false;
        peer.localIce.clear();
        peer.ice.clear();
        offer(peer);
    }

    /**
     * Applies at most one deferred remote offer, and only when no local or remote description,
     * answer or offer is in flight; it is called after each such step finishes, so queued offers
     * drain one at a time.
     */
    private void pendingOffer(Peer peer) {
        if (
            peer.makingOffer
                || peer.settingLocal
                || peer.settingRemote
                || peer.creatingAnswer
        ) {
            return;
        }
        RtcNegotiationQueue.Offer queued = peer.pendingOffers.poll();
        if (queued != null) receiveDescription(peer, "offer", queued.id, queued.sdp);
    }

    /**
     * Entry point for remote offers and answers. Answers are only accepted while a local offer is
     * outstanding and idle; offers go through the collision policy, which may ignore, defer, roll
     * back a local offer, or apply directly.
     */
    private void receiveDescription(
        Peer peer, String kind, String negotiation, String sdp
    ) {
        // A Peer that has been removed or replaced no longer owns its uid, so anything arriving
        // for it is dropped.
        if (peers.get(peer.uid) != peer) return;
        // An answer is only valid while this side has a local offer and no SDP step is running;
        // anything else, for example an answer arriving while an answer is being created, is
        // reported as STALE_OR_BUSY_ANSWER.
        if (
            kind.equals("answer")
                && (
                    peer.settingLocal
                        || peer.settingRemote
                        || peer.creatingAnswer
                        || peer.makingOffer
                        || peer.connection.signalingState() !=
                            PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                )
        ) {
            fail("STALE_OR_BUSY_ANSWER");
            return;
        }
        if (kind.equals("offer")) {
            // The decision depends on who is the designated offerer and whether this side is
            // making or holding an offer, following the usual polite and impolite peer collision
            // rules.
            RtcTransportPolicy.OfferDecision decision = RtcTransportPolicy.incomingOffer(
                peer.designatedOfferer,
                peer.makingOffer,
                peer.connection.signalingState() ==
                    PeerConnection.SignalingState.HAVE_LOCAL_OFFER,
                peer.settingLocal,
                peer.settingRemote,
                peer.creatingAnswer
            );
            if (decision == RtcTransportPolicy.OfferDecision.IGNORE) {
                // Ignored ids are remembered so later ICE and answers for them are dropped quietly
                // in signal, and any copy already queued is discarded.
                peer.pendingOffers.discard(negotiation);
                peer.ignored.add(negotiation);
                // The set keeps insertion order, so eviction drops the oldest id; after seventeen
                // ignored offers the first one is forgotten and only the newest sixteen remain.
                while (peer.ignored.size() > 16) {
                    peer.ignored.remove(peer.ignored.iterator().next());
                }
                return;
            }
            if (decision == RtcTransportPolicy.OfferDecision.DEFER) {
                // Deferred offers wait in the peer's queue until pendingOffer finds the peer idle;
                // a full queue or a conflicting id is reported instead.
                if (!peer.pendingOffers.defer(negotiation, sdp)) {
                    fail("NEGOTIATION_QUEUE_LIMIT_OR_CONFLICT");
                }
                return;
            }
            if (decision == RtcTransportPolicy.OfferDecision.ROLLBACK) {
                // The offer is held, then the local offer is rolled back with a ROLLBACK
                // description, and only after the rollback succeeds is the held offer applied.
                if (!peer.pendingOffers.hold(negotiation, sdp)) {
                    fail("NEGOTIATION_QUEUE_LIMIT_OR_CONFLICT");
                    return;
                }
                // A pending restart is dropped because the incoming offer starts a new exchange
                // that replaces the local one.
                peer.restartPending = false;
                peer.settingLocal = true;
                peer.connection.setLocalDescription(new DescriptionObserver() {
                    @Override
                    public void onSetSuccess() {
                        execute(() -> {
                            if (peers.get(peer.uid) != peer) return;
                            peer.settingLocal = false;
                            // Local candidates gathered for the rolled-back offer belong to an
                            // abandoned exchange, so they are discarded and new ones buffered
                            // until the answer is sent.
                            peer.localSent = false;
                            peer.localIce.clear();
                            applyDescription(peer, kind, negotiation, sdp);
                        });
                    }

                    @Override
                    public void onSetFailure(String reason) {
                        execute(() -> {
                            if (peers.get(peer.uid) != peer) return;
                            peer.settingLocal = false;
                            // If the rollback fails, the held offer is dropped and the next queued
                            // offer, if any, is tried so the queue does not stall.
                            peer.pendingOffers.discard(negotiation);
                            fail("NEGOTIATION_ROLLBACK_FAILED");
                            pendingOffer(peer);
                        });
                    }
                }, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
                return;
            }
        }
        applyDescription(peer, kind, negotiation, sdp);
    }

    /**
     * Sets the remote description, first adopting the negotiation id and seeding the candidate
     * buffer with ICE that arrived while the offer was queued. An applied offer leads to creating
     * and setting an answer; an applied answer completes the exchange.
     */
    private void applyDescription(
        Peer peer, String kind, String negotiation, String sdp
    ) {
        if (peers.get(peer.uid) != peer) return;
        // The id is adopted before the asynchronous call so completions can compare against it; a
        // newer description replaces the id and makes this one's completion a no-op.
        peer.negotiation = negotiation;
        peer.remoteSet = false;
        peer.ice.clear();
        peer.ice.addAll(peer.pendingOffers.takeIce(negotiation));
        if (kind.equals("offer")) peer.restartPending = false;
        peer.settingRemote = true;
        // The voice Opus profile never applies in KTV mode; when it applies, the remote SDP may be
        // rewritten before it is set.
        boolean voiceProfile = !ktvMode && RtcVoiceOpusPolicy.applies(mode, publisher, liveAudioOnly);
        String effectiveSdp = RtcVoiceOpusPolicy.remote(sdp, voiceProfile);
        sdpDiagnostic(
            peer, "remote_attempt", kind, sdp, effectiveSdp, null);
        peer.connection.setRemoteDescription(new DescriptionObserver() {
            @Override
            public void onSetSuccess() {
                execute(() -> {
                    // Both the identity check and the id check are needed: the Peer may have been
                    // replaced, or a newer description may have been started on the same Peer.
                    if (peers.get(peer.uid) != peer || !negotiation.equals(peer.negotiation)) return;
                    sdpDiagnostic(
                        peer, "remote_success", kind, sdp, effectiveSdp, null);
                    peer.settingRemote = false;
                    peer.remoteSet = true;
                    // Only the voice profile reports whether constraints were installed and
                    // whether the rewritten SDP carries in-band FEC.
                    if (voiceProfile) {
                        notifySafe(() -> {
                            listener.mediaEvidence(
                                peer.uid,
                                "voice_opus_remote_constraints_installed",
                                1
                            );
                            listener.mediaEvidence(
                                peer.uid,
                                "voice_opus_fec_negotiated",
                                RtcVoiceOpusPolicy.acceptedFec(effectiveSdp) ? 1 : 0
                            );
                        });
                    }
                    // Remote candidates can only be added once a remote description exists, so the
                    // buffer is flushed here in arrival order.
                    while (!peer.ice.isEmpty()) {
                        peer.connection.addIceCandidate(peer.ice.remove(0));
                    }
                    // An offer is answered on the same peer; an answer ends the exchange, after
                    // which queued offers and a pending restart get their turn.
                    if (kind.equals("offer")) {
                        peer.creatingAnswer = true;
                        peer.connection.createAnswer(new DescriptionObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription description) {
                                execute(() -> {
                                    if (peers.get(peer.uid) != peer) return;
                                    peer.creatingAnswer = false;
                                    // The answer is only applied if no newer negotiation started
                                    // while it was being created.
                                    if (negotiation.equals(peer.negotiation)) setLocal(peer, description, "answer");
                                });
                            }

                            @Override
                            public void onCreateFailure(String reason) {
                                execute(() -> {
                                    peer.creatingAnswer = false;
                                    fail("ANSWER_FAILED");
                                    pendingOffer(peer);
                                });
                            }
                        }, new MediaConstraints());
                    } else {
                        // After an answer, deferred offers are processed before a pending restart,
                        // since requestRestart refuses while the queue is non-empty.
                        pendingOffer(peer);
                        if (peer.restartPending) requestRestart(peer);
                    }
                });
            }

            @Override
            public void onSetFailure(String reason) {
                execute(() -> {
                    if (peers.get(peer.uid) != peer || !negotiation.equals(peer.negotiation)) return;
                    sdpDiagnostic(
                        peer, "remote_failure", kind, sdp, effectiveSdp, reason);
                    // A failed remote description frees the peer for the next queued offer as well
                    // as reporting the failure.
                    peer.settingRemote = false;
                    fail("REMOTE_DESCRIPTION_FAILED");
                    pendingOffer(peer);
                });
            }
        }, new SessionDescription(
            kind.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
            effectiveSdp
        ));
    }

    /**
     * Installs a relay plan: peers that are no longer authorized, or whose route binding changed,
     * are removed so they are recreated with the new routing; an expiry timer is armed for the
     * plan's next deadline, and forwarded video is rebound.
     */
    public void relayPlan(RtcRelayPlan plan) {
        execute(() -> {
            relayPlan = plan;
            if (relayExpiry != null) relayExpiry.cancel(false);
            for (String uid : new ArrayList<>(peers.keySet())) {
                // The binding is compared with the one newPeer stored, so any change of route for
                // a uid forces a new connection on the next addPeer or signal.
                if (!authorized(uid)
                    || !peers.get(uid).routeBinding.equals(
                        plan.binding(uid, SystemClock.elapsedRealtime()))) {
                    removePeerInternal(uid);
                }
            }
            long deadline = plan.nextDeadline();
            // Long.MAX_VALUE means the plan has no deadline, so no timer is armed.
            if (deadline != Long.MAX_VALUE) {
                // The delay is clamped at zero, so a deadline already passed fires on the next
                // worker turn.
                relayExpiry = worker.schedule(() -> {
                    // A newer plan or a close makes this timer a no-op; otherwise every relayed
                    // peer is removed while direct peers stay.
                    if (closing.get() || relayPlan != plan) return;
                    for (String uid : new ArrayList<>(peers.keySet())) {
                        if (!peers.get(uid).routeBinding.equals("direct")) removePeerInternal(uid);
                    }
                    fail("RELAY_AUTH_EXPIRED");
                }, Math.max(0L, deadline - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS);
            }
            syncRelayTracks();
        });
    }

    /**
     * Installs a hybrid plan, which replaces any relay plan. Audio-only live viewers hand all
     * media to a group audio bridge; other viewers keep the old source forwarding for a short
     * handoff while the new source connects, drop unauthorized peers, arm the plan's expiry timer
     * and rebind forwarded tracks.
     */
    public void hybridPlan(GroupHybridPlan plan) {
        execute(() -> {
            GroupHybridPlan previous = hybridPlan;
            hybridPlan = plan;
            relayPlan = null;
            if (hybridExpiry != null) hybridExpiry.cancel(false);
            // The bridge is created once; existing direct peers are removed first because from
            // then on addPeer, signal and removePeer are routed to the bridge.
            if (liveAudioOnly && !publisher) {
                if (groupAudioBridge == null) {
                    for (String uid : new ArrayList<>(peers.keySet())) removePeerInternal(uid);
                    groupAudioBridge = new GroupAudioRtpBridge(
                        roomId, epoch, nativeRtc, iceServers, this::notifySafe, listener,
                        transportPolicy()
                    );
                }
                groupAudioBridge.plan(plan);
                return;
            }
            // On a source change the old source keeps feeding children only if its peer exists, it
            // is ready or no other handoff is running, it has not become a child, the old plan has
            // not expired, and it is still the SFU or a room member.
            if (previous != null && !previous.source.equals(plan.source)) {
                long now = SystemClock.elapsedRealtime();
                Peer oldPeer = peers.get(previous.source);
                if (
                    oldPeer != null
                        && (oldPeer.readyForHandoff() || retiringHybridSource.isEmpty())
                        && !plan.children.containsKey(previous.source)
                        && previous.deadline > now
                        && (
                            "sfu".equals(previous.source)
                                || members.contains(previous.source)
                        )
                ) {
                    retiringHybridSource = previous.source;
                    // The handoff lasts at most ten seconds: with the old deadline sixty seconds
                    // away it ends after ten, with the deadline four seconds away it ends after
                    // four.
                    retireHybridAt = Math.min(previous.deadline, now + 10_000);
                }
            }
            // The handoff is cancelled when the retiring uid becomes the new source or a child, or
            // is no longer the SFU or a member.
            if (
                plan.source.equals(retiringHybridSource)
                    || plan.children.containsKey(retiringHybridSource)
                    || (
                        !"sfu".equals(retiringHybridSource)
                            && !members.contains(retiringHybridSource)
                    )
            ) {
                retiringHybridSource = "";
            }
            // The retiring source is kept even though the new plan no longer authorizes it, so it
            // can keep forwarding until the handoff ends.
            for (String uid : new ArrayList<>(peers.keySet())) {
                if (!authorized(uid) && !uid.equals(retiringHybridSource))
                    removePeerInternal(uid);
            }
            // When the plan deadline passes without a newer plan, every peer is removed and
            // HYBRID_AUTH_EXPIRED is reported.
            hybridExpiry = worker.schedule(() -> {
                if (hybridPlan != plan || closing.get()) return;
                for (String uid : new ArrayList<>(peers.keySet())) removePeerInternal(uid);
                fail("HYBRID_AUTH_EXPIRED");
            }, Math.max(0L, plan.deadline - SystemClock.elapsedRealtime()),
                TimeUnit.MILLISECONDS);
            syncHybridTracks();
        });
    }

    private Peer forwardingSource() {
        // Chooses which peer feeds children: during the handoff window, and while the current
        // source is missing or not ready, the old source is used if it still exists; otherwise the
        // current source, which may be null.
        Peer current = peers.get(hybridPlan.source);
        if (
            !retiringHybridSource.isEmpty()
                && SystemClock.elapsedRealtime() < retireHybridAt
                && (current == null || !current.readyForHandoff())
        ) {
            Peer old = peers.get(retiringHybridSource);
            if (old != null) return old;
        }
        return current;
    }

    /**
     * Viewer-only: binds the chosen source's remote audio into the foundation's relay audio and
     * points every child's forward senders at the relay audio track and the source's remote video,
     * removing any child whose senders refuse the track.
     */
    private void syncHybridTracks() {
        if (hybridPlan == null || publisher) return;
        Peer source = forwardingSource();
        AudioTrack remoteAudio = source == null ? null : source.remoteAudio;
        // Relay audio is only bound while the plan has children; with no children it is unbound.
        nativeRtc.relayAudio.bind(hybridPlan.children.isEmpty() ? null : remoteAudio);
        AudioTrack relayAudio = relayAudioTrack;
        VideoTrack remoteVideo = source == null ? null : source.remoteVideo;
        for (Peer peer : new ArrayList<>(peers.values())) {
            if (!hybridPlan.children.containsKey(peer.uid)) continue;
            // A sender already carrying the wanted track counts as ready, so unchanged bindings
            // are not reset.
            boolean audioReady = peer.forwardAudio == null
                || peer.forwardAudio.track() == relayAudio
                || peer.forwardAudio.setTrack(relayAudio, false);
            boolean videoReady = peer.forwardVideo == null
                || peer.forwardVideo.track() == remoteVideo
                || peer.forwardVideo.setTrack(remoteVideo, false);
            // Recording the source lets removePeerInternal clear these senders when that source
            // disconnects.
            if (audioReady && videoReady) peer.forwardSourceUid = source == null ? "" : source.uid;
            else {
                removePeerInternal(peer.uid);
                fail("HYBRID_TRACK_BIND_FAILED");
            }
        }
    }

    /**
     * Called on a peer's first video frame and when inbound audio packets are first seen; once the
     * new hybrid source is ready it ends the handoff, rebinds children, and removes the old source
     * if the plan no longer lists it.
     */
    private void mediaArrived(Peer peer) {
        if (
            retiringHybridSource.isEmpty()
                || hybridPlan == null
                || !hybridPlan.source.equals(peer.uid)
                || peers.get(peer.uid) != peer
                || !peer.readyForHandoff()
        ) return;
        String old = retiringHybridSource;
        retiringHybridSource = "";
        syncHybridTracks();
        if (!hybridPlan.peers().contains(old)) removePeerInternal(old);
    }

    public boolean viewerAudible() {
        NativeRtcFoundation foundation = nativeRtc;
        // Audible only if the viewer asked for playback, a foundation exists, and the foundation
        // reports receive-only playout as audible.
        return viewerPlaybackRequested && foundation != null && foundation.receiveOnlyAudible();
    }

    public void viewerVisible(boolean visible) {
        viewerPlaybackRequested = visible;
        NativeRtcFoundation foundation = nativeRtc;
        // Hiding stops playback on the caller's thread at once instead of waiting behind queued
        // worker tasks; the worker then reapplies the requested state.
        if (!visible && foundation != null && !publisher && "live".equals(mode)) {
            foundation.receiveOnlyPlayback(false, null);
        }
        execute(() -> {
            if (publisher || !"live".equals(mode) || nativeRtc == null) return;
            applyViewerPlayback();
        });
    }

    /**
     * Asks the foundation for receive-only playout in the requested state, reports the state
     * actually reached, and fails only when playout was requested but refused; losing focus later
     * reports PLAYBACK_FOCUS_INTERRUPTED.
     */
    private void applyViewerPlayback() {
        boolean actual = nativeRtc.receiveOnlyPlayback(viewerPlaybackRequested,
            () -> fail("PLAYBACK_FOCUS_INTERRUPTED"));
        notifySafe(() -> listener.mediaEvidence(
            "local-monitor", "playout_enabled", actual ? 1 : 0));
        if (viewerPlaybackRequested && !actual) {
            fail("PLAYBACK_FOCUS_UNAVAILABLE");
        }
    }

    /**
     * Viewer-only counterpart for relay plans: every peer the plan says this side sends to gets
     * the current source's remote video, or no track when the source peer does not exist yet.
     */
    private void syncRelayTracks() {
        if (relayPlan == null || publisher) return;
        long now = SystemClock.elapsedRealtime();
        Peer source = peers.get(relayPlan.source(now));
        for (Peer peer : new ArrayList<>(peers.values())) {
            if (!relayPlan.sending(peer.uid, now)) continue;
            peer.forwardSourceUid = relayPlan.source(now);
            VideoTrack track = source == null ? null : source.remoteVideo;
            // A forward sender that refuses the track cannot relay, so that child peer is removed
            // and the failure reported.
            if (peer.forwardVideo != null && !peer.forwardVideo.setTrack(track, false)) {
                removePeerInternal(peer.uid);
                fail("RELAY_TRACK_BIND_FAILED");
            }
        }
    }

    /**
     * Settings are stored before queueing so prepare and beautyState see them at once; the worker
     * installs a processor only for a live publisher not sharing the screen, and only once a video
     * source and camera texture exist.
     */
    public void beauty(BeautySettings settings) {
        beautySettings = Objects.requireNonNull(settings);
        execute(() -> {
            if (!"live".equals(mode) || !publisher || sharingScreen) return;
            if (beauty == null && settings.enabled && videoSource != null && texture != null) installBeauty();
            // Turning beauty off does not remove an installed processor; it only passes the
            // disabled settings to it.
            if (beauty != null) beauty.settings(beautySettings);
        });
    }

    public String beautyState() {
        LocalBeautyProcessor local = beauty;
        // Shows the processor's own state when one is installed; otherwise a fixed text chosen
        // first by whether installation failed, then by whether beauty is enabled.
        return local == null ? beautyUnavailable
            ? "此设备暂不支持美颜，使用原始画面" : beautySettings.enabled
            ? "开播后启用美颜" : "美颜已关闭" : local.state();
    }

    /**
     * Creates a processor on the camera texture thread and attaches it to the video source. Any
     * runtime or linkage failure leaves the source without a processor, closes whatever was
     * created, and reports beauty_unavailable instead of failing capture.
     */
    private void installBeauty() {
        LocalBeautyProcessor created = null;
        try {
            created = new LocalBeautyProcessor(context, texture.getHandler());
            created.settings(beautySettings);
            videoSource.setVideoProcessor(created);
            beauty = created;
            beautyUnavailable = false;
        } catch (RuntimeException | LinkageError ignored) {
            beautyUnavailable = true;
            beauty = null;
            if (created != null) {
                try {
                    created.close();
                } catch (RuntimeException cleanupFailed) {
                    // Capture must continue with the original unfiltered frames.
                }
            }
            notifySafe(() -> listener.mediaEvidence(me, "beauty_unavailable", 1));
        }
    }

    private void notifySafe(Runnable task) {
        // closing is checked before submitting and again inside the task, so a callback queued
        // just before close never reaches the listener.
        if (closing.get()) return;
        try {
            callbacks.execute(() -> {
                if (!closing.get()) task.run();
            });
        } catch (RejectedExecutionException ignored) {
            // The callback executor no longer accepts work.
        }
    }

    private void fail(String reason) {
        notifySafe(() -> listener.failed(reason));
    }

    /**
     * Runtime and linkage errors inside a task are turned into failure codes so the worker thread
     * survives; a rejected submission is only reported when the engine is not already closing.
     */
    private void execute(Runnable task) {
        if (closing.get()) return;
        try {
            worker.execute(() -> {
                if (closing.get()) return;
                try {
                    task.run();
                } catch (RuntimeException | LinkageError failure) {
                    fail(failure instanceof LinkageError
                        ? "NATIVE_MEDIA_UNAVAILABLE"
                        : "NATIVE_MEDIA_ERROR");
                }
            });
        } catch (RejectedExecutionException ignored) {
            if (!closing.get()) fail("MEDIA_WORKER_UNAVAILABLE");
        }
    }

    public void prepare(
        String nextMode,
        boolean publisher,
        List<PeerConnection.IceServer> servers,
        VideoSink localVideo
    ) {
        prepare(nextMode, publisher, servers, localVideo, false);
    }

    /**
     * One-time setup per prepared session: validates mode and permissions, acquires audio routing,
     * creates KTV audio, the native foundation, the local audio track and, when needed, the camera
     * pipeline. Any exception releases everything created so far and reports a failure code.
     */
    public void prepare(
        String nextMode,
        boolean publisher,
        List<PeerConnection.IceServer> servers,
        VideoSink localVideo,
        boolean liveAudioOnly
    ) {
        execute(() -> {
            if (prepared) {
                fail("ALREADY_PREPARED");
                return;
            }
            if (!Arrays.asList(
                "audio", "video", "live")
                .contains(nextMode)) {
                fail("BAD_MODE");
                return;
            }
            // The audio-only flag only counts in live mode; in "audio" or "video" it is always
            // false.
            this.liveAudioOnly = liveAudioOnly && "live".equals(nextMode);
            // A publisher in "video" or in live with video needs a camera; a publisher in "audio",
            // an audio-only live publisher and every viewer do not.
            boolean needsVideo =
                publisher && !nextMode.equals("audio") && !this.liveAudioOnly;
            if (
                publisher
                    && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                fail("MIC_PERMISSION_REQUIRED");
                return;
            }
            if (
                needsVideo
                    && context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                fail("CAMERA_PERMISSION_REQUIRED");
                return;
            }
            try {
                mode = nextMode;
                this.publisher = publisher;
                iceServers = new ArrayList<>(servers);
                boolean viewer = mode.equals("live") && !publisher;
                // Live viewers get no audio route; their playout is handled by the foundation's
                // receive-only playback instead.
                if (!viewer) {
                    // Losing audio focus mutes the microphone and reports the interruption,
                    // without tearing the session down.
                    audioRoute = new NativeAudioRoute(context, () -> {
                        setMuted(true);
                        fail("AUDIO_FOCUS_INTERRUPTED");
                    });
                    // A refused route is thrown into the catch below, so the whole prepare is
                    // undone and reported as MEDIA_PREPARE_FAILED.
                    if (!audioRoute.acquire(
                        !publisher,
                        mode.equals("live") && this.publisher
                    )) {
                        throw new IllegalStateException();
                    }
                }
                // Only a KTV publisher gets publisher audio and an accompaniment player; the
                // accompaniment starts with the last stored sound settings and is handed to the
                // foundation below.
                if (ktvMode && publisher) {
                    ktvPublisherAudio = new KtvPublisherAudio(context, this::execute);
                    ktvPublisherAudio.start();
                    ktvAccompaniment = new KtvAccompaniment(context, this::notifySafe,
                        ktvPublisherAudio);
                    ktvAccompaniment.sound(ktvSound);
                }
                // The third argument is true for a KTV publisher or when the voice Opus profile
                // applies.
                nativeRtc = new NativeRtcFoundation(
                    context, viewer,
                    (ktvMode && this.publisher)
                        || RtcVoiceOpusPolicy.applies(mode, this.publisher, this.liveAudioOnly),
                    ktvAccompaniment
                );
                if (viewer) applyViewerPlayback();
                if (publisher) {
                    MediaConstraints constraints = new MediaConstraints();
                    // In KTV mode these standard constraints turn off noise suppression, automatic
                    // gain and the high-pass filter for the published microphone.
                    if (ktvMode) {
                        constraints.optional.add(new MediaConstraints.KeyValuePair(
                            "googNoiseSuppression", "false"));
                        constraints.optional.add(new MediaConstraints.KeyValuePair(
                            "googAutoGainControl", "false"));
                        constraints.optional.add(new MediaConstraints.KeyValuePair(
                            "googHighpassFilter", "false"));
                    }
                    audioSource = nativeRtc.factory.createAudioSource(constraints);
                    audioTrack = nativeRtc.factory.createAudioTrack("reai-audio", audioSource);
                }
                if (needsVideo) {
                    // Camera2 is used when the device supports it; otherwise Camera1 delivering
                    // byte-buffer frames.
                    CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                        ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
                    // Prefers the first front-facing device and falls back to the first listed; no
                    // device at all aborts prepare.
                    String name = null;
                    for (String device : enumerator.getDeviceNames()) {
                        if (enumerator.isFrontFacing(device)) {
                            name = device;
                            break;
                        }
                    }
                    if (name == null && enumerator.getDeviceNames().length > 0) {
                        name = enumerator.getDeviceNames()[0];
                    }
                    if (name == null) throw new IllegalStateException();
                    List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(name);
                    int[][] measured = new int[formats.size()][3];
                    for (int index = 0; index < measured.length; index++) {
                        CameraEnumerationAndroid.CaptureFormat format = formats.get(index);
                        measured[index][0] = format.width;
                        measured[index][1] = format.height;
                        // CaptureFormat frame rates are in thousandths of a frame per second, so a
                        // maximum of 30000 becomes 30.
                        measured[index][2] = format.framerate.max / 1000;
                    }
                    // The capture size and rate come from the measured formats; SFU sessions use
                    // the live selection rule.
                    captureProfile = sfuTransport
                        ? RtcCaptureProfile.selectLive(measured)
                        : RtcCaptureProfile.select(measured);
                    frontCamera = enumerator.isFrontFacing(name);
                    // Errors, disconnects and freezes become failure codes; opening, first-frame
                    // and closed events are ignored.
                    camera = enumerator.createCapturer(name, new CameraVideoCapturer.CameraEventsHandler() {
                        @Override
                        public void onCameraError(String ignored) {
                            fail("CAMERA_ERROR");
                        }

                        @Override
                        public void onCameraDisconnected() {
                            fail("CAMERA_DISCONNECTED");
                        }

                        @Override
                        public void onCameraFreezed(String ignored) {
                            fail("CAMERA_FROZEN");
                        }

                        @Override
                        public void onCameraOpening(String ignored) {
                        }

                        @Override
                        public void onFirstFrameAvailable() {
                        }

                        @Override
                        public void onCameraClosed() {
                        }
                    });
                    if (camera == null) throw new IllegalStateException();
                    texture = SurfaceTextureHelper.create(
                        "reai-camera", nativeRtc.egl.getEglBaseContext());
                    videoSource = nativeRtc.factory.createVideoSource(false);
                    // The processor is attached before the camera starts so the first frames
                    // already pass through it.
                    if (mode.equals("live") && beautySettings.enabled) {
                        installBeauty();
                    }
                    camera.initialize(texture, context, videoSource.getCapturerObserver());
                    videoTrack = nativeRtc.factory.createVideoTrack("reai-video", videoSource);
                    // The preview sink is wrapped so a failing renderer is reported once and then
                    // skipped, instead of throwing into the capture thread.
                    localSink = safeVideoSink(localVideo);
                    if (localSink != null) videoTrack.addSink(localSink);
                    camera.startCapture(captureProfile.width, captureProfile.height, captureProfile.fps);
                    cameraRunning = true;
                    videoEnabled = true;
                }
                // prepared is set only after every step succeeded; the listener receives the
                // shared EGL context so it can create renderers.
                prepared = true;
                EglBase.Context eglContext = nativeRtc.egl.getEglBaseContext();
                notifySafe(() -> listener.prepared(eglContext));
            } catch (Exception | LinkageError failure) {
                // Releasing here also resets prepared and iceServers, so prepare can be called
                // again after a failure.
                releaseMedia();
                fail(failure instanceof LinkageError
                    ? "NATIVE_MEDIA_UNAVAILABLE"
                    : "MEDIA_PREPARE_FAILED");
            }
        });
    }

    public void bindRoom(
        String room,
        String boundEpoch,
        String self,
        String owner,
        Set<String> activeMembers
    ) {
        bindRoom(room, boundEpoch, self, owner, activeMembers, "");
    }

    /**
     * Binds or refreshes the room. The first successful call fixes room and epoch; later calls
     * with the same pair update own id, owner and members, and prune peers that left, while a
     * different pair is refused as STALE_ROOM.
     */
    void bindRoom(
        String room,
        String boundEpoch,
        String self,
        String owner,
        Set<String> activeMembers,
        String duetRemoteUid
    ) {
        execute(() -> {
            // epoch must be 32 lowercase hex digits and self a decimal id of 1 to 19 digits with
            // no leading zero; self and owner must be members. In live mode the publisher flag
            // must match the role: publisher true, self "12", owner "34" and no duet role is
            // rejected.
            if (!prepared
                || room == null
                || room.isEmpty()
                || boundEpoch == null
                || !boundEpoch.matches("[a-f0-9]{32}")
                || !self.matches("[1-9][0-9]{0,18}")
                || !activeMembers.contains(self)
                || !activeMembers.contains(owner)
                || (
                    mode.equals("live")
                    && publisher != (
                        self.equals(owner)
                            || (ktvMode && ktvDuetPublisher && self.equals(duetRemoteUid))
                    )
                )
            ) {
                fail("ROOM_BINDING_REJECTED");
                return;
            }
            // Every member must look like a numeric id, since Peer compares ids numerically to
            // pick the offerer.
            for (String uid : activeMembers) {
                if (!uid.matches("[1-9][0-9]{0,18}")) {
                    fail("ROOM_BINDING_REJECTED");
                    return;
                }
            }
            if (
                !roomId.isEmpty() && (!roomId.equals(room) || !epoch.equals(boundEpoch))
            ) {
                fail("STALE_ROOM");
                return;
            }
            roomId = room;
            epoch = boundEpoch;
            me = self;
            roomOwner = owner;
            members = new HashSet<>(activeMembers);
            for (String uid : new ArrayList<>(peers.keySet())) {
                // Under SFU the "sfu" leg and the KTV lanes are not room members, so they survive
                // pruning.
                boolean sfuAuthoritative = sfuTransport
                    && (
                        "sfu".equals(uid)
                            || (ktvMode && KtvMediaLane.extra(uid))
                    );
                if (!sfuAuthoritative && !members.contains(uid)) removePeerInternal(uid);
            }
        });
    }

    /**
     * Creates the peer if needed and, when this side is the designated offerer and nothing has
     * been negotiated yet, sends the first offer; repeated calls for an existing peer only update
     * the offerer role.
     */
    public void addPeer(String uid, boolean designatedOfferer) {
        execute(() -> {
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                bridge.addPeer(uid, designatedOfferer);
                return;
            }
            if (!authorized(uid)) {
                fail("PEER_SCOPE_REJECTED");
                return;
            }
            Peer peer = peers.get(uid);
            if (peer == null) {
                peer = newPeer(uid);
                if (peer == null) return;
                peers.put(uid, peer);
            }
            peer.designatedOfferer = designatedOfferer;
            // An empty negotiation id means the peer has never negotiated, so only the first call
            // offers; later ones do not restart an exchange.
            if (designatedOfferer && peer.negotiation.isEmpty()) {
                peer.negotiation = UUID.randomUUID().toString();
                offer(peer);
            }
        });
    }

    /**
     * Tears down and recreates every peer with the given servers and policy. Offerer roles and
     * frame counters are snapshotted first, then every new peer offers on a fresh negotiation id;
     * returns false and reports ICE_CONFIGURATION_REJECTED on failure.
     */
    private boolean rebuildPeerTransports(
        List<PeerConnection.IceServer> servers,
        PeerConnection.IceTransportsType policy
    ) {
        Map<String, Boolean> roles = new LinkedHashMap<>();
        Map<String, Long> priorCounters = new HashMap<>();
        for (Peer peer : peers.values()) {
            // Any peer no longer authorized aborts before anything changes, so servers, policy and
            // peers stay as they were.
            if (!authorized(peer.uid)) {
                fail("ICE_CONFIGURATION_REJECTED");
                return false;
            }
            roles.put(peer.uid, peer.designatedOfferer);
            priorCounters.put(peer.uid, peer.frames);
        }
        iceServers = new ArrayList<>(servers);
        icePolicy = policy;
        // All old connections are removed before any new one is created, so no uid is ever held by
        // two connections.
        for (String uid : new ArrayList<>(peers.keySet())) removePeerInternal(uid);
        try {
            for (Map.Entry<String, Boolean> entry : roles.entrySet()) {
                Peer peer = newPeer(entry.getKey());
                // A peer that cannot be created throws into the catch below; peers already
                // recreated stay in the map.
                if (peer == null) throw new IllegalStateException();
                peer.designatedOfferer = entry.getValue();
                // Carrying the counter over keeps remote_video_frames cumulative across rebuilds.
                peer.frames = priorCounters.get(entry.getKey());
                peers.put(peer.uid, peer);
            }
            for (Peer peer : peers.values()) {
                // Every rebuilt peer offers, whatever its designated role, since the remote side
                // lost its connection too.
                peer.negotiation = UUID.randomUUID().toString();
                offer(peer);
            }
            syncRelayTracks();
            return true;
        } catch (RuntimeException failure) {
            fail("ICE_CONFIGURATION_REJECTED");
            return false;
        }
    }

    public void updateIceServers(List<PeerConnection.IceServer> servers, Consumer<Boolean> done) {
        // The caller's list is copied before queueing, so changes the caller makes afterwards do
        // not reach the worker.
        List<PeerConnection.IceServer> snapshot = new ArrayList<>(servers);
        execute(() -> {
            if (!prepared) {
                notifySafe(() -> done.accept(false));
                return;
            }
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                iceServers = snapshot;
                bridge.updateIce(snapshot, done);
                return;
            }
            // effectiveChanged compares the installed list with the new one entry by entry; see
            // sameIce.
            boolean effectiveChanged = !sameIce(iceServers, snapshot);
            // A peer whose ICE state is FAILED or DISCONNECTED counts as dropped.
            boolean dropped = peers.values().stream().anyMatch(peer ->
                peer.connection.iceConnectionState() ==
                    PeerConnection.IceConnectionState.FAILED
                    || peer.connection.iceConnectionState() ==
                    PeerConnection.IceConnectionState.DISCONNECTED);
            // Under SFU with peers, a dropped transport, or changed servers under the relay
            // policy, recreates every peer instead of reconfiguring.
            if (
                sfuTransport
                    && !peers.isEmpty()
                    && (
                        dropped
                            || (
                                icePolicy == PeerConnection.IceTransportsType.RELAY
                                    && !sameIce(iceServers, snapshot)
                            )
                    )
            ) {
                boolean accepted = rebuildPeerTransports(snapshot, icePolicy);
                notifySafe(() -> done.accept(accepted));
                return;
            }
            // Otherwise the transport policy decides from the relay flag and the change whether a
            // rebuild is needed.
            if (RtcTransportPolicy.rebuildAfterIceInstall(
                icePolicy == PeerConnection.IceTransportsType.RELAY,
                effectiveChanged
            ) && !peers.isEmpty()) {
                boolean accepted = rebuildPeerTransports(snapshot, icePolicy);
                notifySafe(() -> done.accept(accepted));
                return;
            }
            // In-place path: every connection must accept the new configuration before iceServers
            // is replaced; the first rejection stops and reports false.
            for (Peer peer : peers.values()) {
                if (!peer.connection.setConfiguration(configuration(snapshot, icePolicy))) {
                    fail("ICE_CONFIGURATION_REJECTED");
                    notifySafe(() -> done.accept(false));
                    return;
                }
            }
            iceServers = snapshot;
            for (Peer peer : peers.values()) {
                // Only peer-to-peer sessions restart ICE here, and only where the policy asks for
                // it given role, relay policy, change and dropped state.
                if (!sfuTransport && RtcTransportPolicy.restartAfterIceInstall(
                    peer.designatedOfferer,
                    icePolicy == PeerConnection.IceTransportsType.RELAY,
                    effectiveChanged,
                    peer.connection.iceConnectionState() ==
                        PeerConnection.IceConnectionState.FAILED
                        || peer.connection.iceConnectionState() ==
                        PeerConnection.IceConnectionState.DISCONNECTED
                )) {
                    requestRestart(peer);
                }
            }
            notifySafe(() -> done.accept(true));
        });
    }

    /**
     * Order-sensitive comparison of URLs, username and password: the same two servers listed in
     * swapped order count as a change.
     */
    private static boolean sameIce(
        List<PeerConnection.IceServer> left,
        List<PeerConnection.IceServer> right
    ) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            PeerConnection.IceServer one = left.get(index);
            PeerConnection.IceServer two = right.get(index);
            if (
                !one.urls.equals(two.urls)
                    || !one.username.equals(two.username)
                    || !one.password.equals(two.password)
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a uid may have a connection. Hybrid viewers accept only current plan peers
     * that are the SFU or members; SFU sessions accept only the "sfu" leg and the KTV lanes
     * matching their roles; peer-to-peer accepts members other than self, subject to live-mode
     * rules.
     */
    private boolean authorized(String uid) {
        if (hybridPlan != null && !publisher) {
            return prepared && !roomId.isEmpty() && hybridPlan.peers().contains(uid)
                && hybridPlan.current(uid, SystemClock.elapsedRealtime())
                && (
                    "sfu".equals(uid)
                        || members.contains(uid)
                );
        }
        if (sfuTransport) {
            return prepared && "live".equals(mode)
                && !roomId.isEmpty()
                && (
                    "sfu".equals(uid)
                        || (ktvMode
                            && switch (uid) {
                                case "sfu-ktv-publish" -> ktvDuetPublisher;
                                case "sfu-ktv-listen" -> ktvDuetListener;
                                default -> false;
                            }
                        )
                );
        }
        // Outside live mode any member qualifies. In live without a relay plan a publisher may
        // connect to any member and a viewer only to the owner; with a relay plan only the plan's
        // peers are allowed.
        boolean mediaBindingValid = !mode.equals("live")
            || (relayPlan == null
                ? publisher || uid.equals(roomOwner)
                : relayPlan.peers(members, SystemClock.elapsedRealtime()).contains(uid));
        return prepared && !roomId.isEmpty() && !uid.equals(me) && members.contains(uid)
            && mediaBindingValid;
    }

    private Peer newPeer(String uid) {
        Peer peer = new Peer(uid);
        peer.display = desiredVideoSinks.get(uid);
        // Records how this uid is routed when created, so relayPlan can detect a route change
        // later.
        peer.routeBinding = hybridPlan != null
            ? hybridPlan.binding(uid)
            : relayPlan == null
            ? "direct"
            : relayPlan.binding(uid, SystemClock.elapsedRealtime());
        PeerConnection.RTCConfiguration configuration =
            configuration(iceServers, icePolicy);
        // The Peer itself observes its connection, so all connection events go through Peer's
        // overrides.
        peer.connection = nativeRtc.factory.createPeerConnection(configuration, peer);
        if (peer.connection == null) {
            fail("PEER_CREATE_FAILED");
            return null;
        }
        // Live viewers never send audio, so their connections do not record from the microphone.
        if (!publisher && mode.equals("live")) {
            peer.connection.setAudioRecording(false);
        }
        // In KTV over SFU a publisher only sends on the main "sfu" leg when owner and on the
        // publish lane when duet publisher; other legs receive only.
        boolean ktvAudioLegs = ktvMode && sfuTransport;
        boolean publishesMedia = publisher
            && (
                !ktvAudioLegs
                    || (ktvOwner && "sfu".equals(uid))
                    || (ktvDuetPublisher && "sfu-ktv-publish".equals(uid))
            );
        // The duet publish lane carries only the microphone on a send-only audio transceiver; a
        // missing track or a refused binding discards the connection.
        if (ktvAudioLegs && publishesMedia && "sfu-ktv-publish".equals(uid)) {
            RtpSender sender = peer.connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                new RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
            ).getSender();
            if (audioTrack == null || !sender.setTrack(audioTrack, false)) {
                peer.connection.close();
                peer.connection.dispose();
                fail("KTV_TRACK_UNAVAILABLE");
                return null;
            }
        } else if (publishesMedia) {
            // A normal publisher sends its microphone and camera in one stream; video is left out
            // when the relay plan marks this peer audio-only.
            if (audioTrack != null) {
                peer.connection.addTrack(audioTrack, Collections.singletonList("reai-native-media"));
            }
            if (
                videoTrack != null
                    && (
                        relayPlan == null
                            || !relayPlan.audioOnly(uid, SystemClock.elapsedRealtime())
                    )
            ) {
                peer.connection.addTrack(videoTrack, Collections.singletonList("reai-native-media"));
            }
        } else if (
            hybridPlan != null && hybridPlan.children.containsKey(uid)
        ) {
            // Hybrid child: one shared relay audio track is created on first use and reused for
            // every child; the peer gets send-only audio and, unless audio-only, send-only video
            // forwarded from the current source.
            if (relayAudioTrack == null) {
                relayAudioSource = nativeRtc.factory.createAudioSource(new MediaConstraints());
                relayAudioTrack = nativeRtc.factory.createAudioTrack(
                    "group-relay-audio", relayAudioSource);
            }
            // Recording is turned back on for a child connection, which a live viewer's connection
            // otherwise has off.
            peer.connection.setAudioRecording(true);
            peer.forwardSourceUid = hybridPlan.source;
            RtpTransceiver.RtpTransceiverInit sendOnly = new RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            peer.forwardAudio = peer.connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, sendOnly).getSender();
            if (!liveAudioOnly) {
                peer.forwardVideo = peer.connection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, sendOnly).getSender();
            }
            // Binding here means a child created after the source connected starts forwarding at
            // once; if no source exists yet, video stays unbound until syncHybridTracks runs.
            Peer forwardedSource = forwardingSource();
            nativeRtc.relayAudio.bind(
                forwardedSource == null ? null : forwardedSource.remoteAudio);
            if (
                !peer.forwardAudio.setTrack(relayAudioTrack, false)
                    || (
                        peer.forwardVideo != null
                            && forwardedSource != null
                            && !peer.forwardVideo.setTrack(forwardedSource.remoteVideo, false)
                    )
            ) {
                peer.connection.close();
                peer.connection.dispose();
                fail("HYBRID_TRACK_BIND_FAILED");
                return null;
            }
            if (forwardedSource != null) {
                peer.forwardSourceUid = forwardedSource.uid;
            }
        } else if (
            relayPlan != null
                && relayPlan.sending(uid, SystemClock.elapsedRealtime())
        ) {
            // Relay child: only video is forwarded, under its own stream id, and bound to the
            // source's remote video when the source peer already exists.
            peer.forwardSourceUid = relayPlan.source(SystemClock.elapsedRealtime());
            peer.forwardVideo = peer.connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                new RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                )
            ).getSender();
            peer.forwardVideo.setStreams(Collections.singletonList("reai-host-forward"));
            Peer source = peers.get(relayPlan.source(SystemClock.elapsedRealtime()));
            if (source != null && !peer.forwardVideo.setTrack(source.remoteVideo, false)) {
                peer.connection.close();
                peer.connection.dispose();
                fail("RELAY_TRACK_BIND_FAILED");
                return null;
            }
        } else {
            // Receive-only connection: audio unless the relay plan relays video for this peer, and
            // video when the mode and relay plan allow it.
            long now = SystemClock.elapsedRealtime();
            if (relayPlan == null || !relayPlan.videoRelay(uid, now)) {
                peer.connection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    )
                );
            }
            // In KTV over SFU only the main "sfu" leg receives video, and only with main video on;
            // elsewhere video is received unless the session is audio-only.
            boolean receivesVideo = ktvAudioLegs
                ? ktvMainVideo && "sfu".equals(uid)
                : !liveAudioOnly;
            if (
                receivesVideo
                    && (relayPlan == null || !relayPlan.audioOnly(uid, now))
            ) {
                peer.connection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    )
                );
            }
        }
        // Under the voice profile a peer that cannot be restricted to Opus is discarded rather
        // than allowed to negotiate another codec.
        if (!configureVoiceCodecPreferences(peer)) {
            peer.connection.close();
            peer.connection.dispose();
            fail("VOICE_OPUS_CODEC_UNAVAILABLE");
            return null;
        }
        configureSenderQuality(peer);
        return peer;
    }

    /**
     * Under the voice profile outside KTV, limits every audio transceiver to the Opus variants
     * that RtcVoiceOpusPolicy accepts from the sender capabilities. Returns false if none qualify,
     * any transceiver refuses, or the peer has no audio transceiver.
     */
    private boolean configureVoiceCodecPreferences(Peer peer) {
        if (
            ktvMode
                || !RtcVoiceOpusPolicy.applies(mode, publisher, liveAudioOnly)
        ) {
            return true;
        }
        try {
            RtpCapabilities capabilities = nativeRtc.factory.getRtpSenderCapabilities(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            );
            List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
            if (
                capabilities != null
                    && capabilities.codecs != null
            ) {
                for (RtpCapabilities.CodecCapability codec : capabilities.codecs) {
                    if (
                        RtcVoiceOpusPolicy.nativeOpus(
                            codec.name, codec.clockRate, codec.numChannels)
                    ) {
                        codecs.add(codec);
                    }
                }
            }
            // With no acceptable codec, failing here lets newPeer discard the connection.
            if (codecs.isEmpty()) return false;
            int accepted = 0;
            for (RtpTransceiver transceiver : peer.connection.getTransceivers()) {
                if (
                    transceiver.getMediaType()
                        != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ) {
                    continue;
                }
                RtcError error = transceiver.setCodecPreferences(codecs);
                if (error == null || !error.isSuccess()) return false;
                accepted++;
            }
            // Counted per peer and reported by inspectPublication as
            // voice_opus_codec_preference_peers.
            peer.voiceOpusCodecPreferences = accepted > 0;
            return peer.voiceOpusCodecPreferences;
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /**
     * Rewrites every sender's encodings from the current mode, capture profile, SFU quality and
     * screen-share state; a refused update is reported as evidence, not as a failure. Called on
     * creation, after each local description, and when quality, screen size or measured bandwidth
     * changes.
     */
    private void configureSenderQuality(Peer peer) {
        for (RtpSender sender : peer.connection.getSenders()) {
            MediaStreamTrack track = sender.track();
            if (track == null) continue;
            RtpParameters parameters = sender.getParameters();
            if ("video".equals(track.kind())) {
                // SFU and screen sharing let the encoder trade resolution for frame rate;
                // otherwise resolution is kept.
                parameters.degradationPreference = (sfuTransport || sharingScreen)
                    ? RtpParameters.DegradationPreference.BALANCED
                    : RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
            }
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Hybrid children forward remote media, so their senders are capped straight from
                // SFU quality and skip the local capture rules.
                if (
                    hybridPlan != null
                        && hybridPlan.children.containsKey(peer.uid)
                ) {
                    encoding.maxBitrateBps = "video".equals(track.kind())
                        ? sfuQuality.videoBps : sfuQuality.audioBps;
                    if ("video".equals(track.kind())) {
                        encoding.maxFramerate = sfuQuality.fps;
                    }
                    continue;
                }
                // Local video only, once a capture profile exists; senders of a session without
                // camera capture keep their defaults.
                if ("video".equals(track.kind()) && captureProfile != null) {
                    int videoBitrate = sfuTransport ? sfuQuality.videoBps : captureProfile.maxBitrate;
                    if (mode.equals("live")) {
                        // In live mode the measured-bandwidth ceiling from the stats loop caps the
                        // bitrate further.
                        videoBitrate = peer.liveVideoRate.ceiling(videoBitrate);
                    }
                    // Screen sharing caps at 15 fps: with SFU quality at 30 it sends 15, at 10 it
                    // sends 10. SFU camera uses the lower of capture and SFU rates.
                    int fps = sharingScreen
                        ? Math.min(15, sfuQuality.fps)
                        : (sfuTransport ? Math.min(captureProfile.fps, sfuQuality.fps) : captureProfile.fps);
                    int activeWidth = sharingScreen ? screenWidth : captureProfile.width;
                    int activeHeight = sharingScreen ? screenHeight : captureProfile.height;
                    // Without SFU the picture is not scaled; screen sharing may scale down further
                    // so the screen size fits the rate and bitrate.
                    double scale = sfuTransport ? sfuQuality.scale(activeWidth, activeHeight) : 1;
                    encoding.maxBitrateBps = videoBitrate;
                    encoding.maxFramerate = fps;
                    if (sharingScreen) {
                        scale = Math.max(
                            scale,
                            ScreenCaptureProfile.senderScale(
                                activeWidth,
                                activeHeight,
                                fps,
                                videoBitrate
                            )
                        );
                    }
                    encoding.scaleResolutionDownBy = scale;
                } else if ("audio".equals(track.kind())) {
                    // Audio bitrate starts from the SFU audio cap, or 64000 bps without SFU, and
                    // is adjusted by the voice policy when the voice profile applies outside KTV.
                    encoding.maxBitrateBps = RtcVoiceOpusPolicy.bitrate(
                        !ktvMode && RtcVoiceOpusPolicy.applies(mode, publisher, liveAudioOnly),
                        sfuTransport ? sfuQuality.audioBps : 64_000
                    );
                }
            }
            if (!sender.setParameters(parameters)) {
                notifySafe(() -> listener.mediaEvidence(
                    peer.uid,
                    "sender_quality_configuration_rejected",
                    1
                ));
            }
        }
    }

    private void offer(Peer peer) {
        // makingOffer stays set until setLocal finishes, so incoming offers meanwhile go through
        // the collision policy.
        peer.makingOffer = true;
        peer.connection.createOffer(new DescriptionObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                execute(() -> {
                    if (peers.get(peer.uid) == peer) setLocal(peer, description, "offer");
                });
            }

            @Override
            public void onCreateFailure(String reason) {
                execute(() -> {
                    if (peers.get(peer.uid) != peer) return;
                    peer.makingOffer = false;
                    // When remote offers are waiting, a failed offer lets them proceed instead of
                    // being reported.
                    if (!peer.pendingOffers.isEmpty()) pendingOffer(peer);
                    else fail("OFFER_FAILED");
                });
            }
        }, new MediaConstraints());
    }

    /**
     * Sets a created offer or answer locally, then sends it to the remote with the negotiation id
     * and releases buffered local candidates. The SDP is rewritten by the voice policy first, and
     * the rewritten text is what is set and sent.
     */
    private void setLocal(Peer peer, SessionDescription description, String kind) {
        if (peers.get(peer.uid) != peer) return;
        SessionDescription effectiveDescription = new SessionDescription(
            description.type,
            RtcVoiceOpusPolicy.local(
                description.description,
                RtcVoiceOpusPolicy.applies(mode, publisher, liveAudioOnly)
            )
        );
        // Captured before the asynchronous call, so a newer negotiation started meanwhile makes
        // this completion a no-op.
        String negotiation = peer.negotiation;
        peer.settingLocal = true;
        sdpDiagnostic(
            peer, "local_attempt", kind, description.description,
            effectiveDescription.description, null);
        peer.connection.setLocalDescription(new DescriptionObserver() {
            @Override
            public void onSetSuccess() {
                execute(() -> {
                    if (peers.get(peer.uid) != peer || !negotiation.equals(peer.negotiation)) return;
                    sdpDiagnostic(
                        peer, "local_success", kind, description.description,
                        effectiveDescription.description, null);
                    peer.settingLocal = false;
                    peer.makingOffer = false;
                    // Sender encodings are reapplied after every local description.
                    configureSenderQuality(peer);
                    try {
                        // The message carries the rewritten SDP, so the remote sees exactly what
                        // was set locally.
                        JSONObject signal = new JSONObject()
                            .put("type", kind)
                            .put("sdp", effectiveDescription.description);
                        String id = peer.negotiation;
                        notifySafe(() -> {
                            if (!peer.disposed) listener.signal(peer.uid, kind, id, signal);
                        });
                        // From here on new local candidates go straight out; those buffered while
                        // the description was pending are sent after it, in gathering order.
                        peer.localSent = true;
                        while (!peer.localIce.isEmpty()) {
                            emitIce(peer, peer.localIce.remove(0));
                        }
                        // Deferred remote offers take precedence over a pending restart, which
                        // only runs once the queue is empty.
                        pendingOffer(peer);
                        if (peer.restartPending) requestRestart(peer);
                    } catch (JSONException ignored) {
                        fail("SDP_ENCODING_FAILED");
                    }
                });
            }

            @Override
            public void onSetFailure(String reason) {
                execute(() -> {
                    if (peers.get(peer.uid) != peer || !negotiation.equals(peer.negotiation)) return;
                    sdpDiagnostic(
                        peer, "local_failure", kind, description.description,
                        effectiveDescription.description, reason);
                    peer.settingLocal = false;
                    peer.makingOffer = false;
                    if (!peer.pendingOffers.isEmpty()) pendingOffer(peer);
                    else fail("LOCAL_DESCRIPTION_FAILED");
                });
            }
        }, effectiveDescription);
    }

    /**
     * Entry point for remote signaling. Messages must match the bound room and epoch, come from an
     * authorized uid and carry a well-formed negotiation id; an unknown sender is only accepted
     * with an offer.
     */
    public void signal(
        String room,
        String boundEpoch,
        String from,
        String type,
        String negotiation,
        JSONObject message
    ) {
        execute(() -> {
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                bridge.signal(room, boundEpoch, from, type, negotiation, message);
                return;
            }
            // The id must be 16 to 80 letters, digits, underscores or hyphens; a UUID string of 36
            // characters passes.
            if (
                !roomId.equals(room)
                    || !epoch.equals(boundEpoch)
                    || !authorized(from)
                    || negotiation == null
                    || !negotiation.matches("[A-Za-z0-9_-]{16,80}")
                    || message == null
            ) {
                fail("STALE_OR_UNAUTHORIZED_SIGNAL");
                return;
            }
            Peer peer = peers.get(from);
            // Only an offer can create a peer; ICE or an answer from an unknown uid is reported as
            // UNKNOWN_SIGNAL_PEER.
            if (peer == null && type.equals("offer")) {
                peer = newPeer(from);
                if (peer != null) peers.put(from, peer);
            }
            if (peer == null) {
                fail("UNKNOWN_SIGNAL_PEER");
                return;
            }
            // Anything for an id this peer chose to ignore during a collision is dropped without a
            // failure.
            if (peer.ignored.contains(negotiation)) return;
            try {
                if (type.equals("offer") || type.equals("answer")) {
                    String sdp = message.optString("sdp");
                    // SDP must be non-empty, at most 100000 characters, and the message's own type
                    // must match the signal type.
                    if (
                        sdp.isEmpty()
                            || sdp.length() > 100_000
                            || !type.equals(message.optString("type"))
                    ) {
                        fail("BAD_SDP");
                        return;
                    }
                    // An answer must answer the offer currently outstanding.
                    if (type.equals("answer") && !negotiation.equals(peer.negotiation)) {
                        fail("STALE_NEGOTIATION");
                        return;
                    }
                    receiveDescription(peer, type, negotiation, sdp);
                } else if (type.equals("ice")) {
                    String candidate = message.optString("candidate");
                    // A candidate needs text of at most 4096 characters and a line index from 0 to
                    // 32; a missing index defaults to -1 and is rejected.
                    int lineIndex = message.optInt("sdpMLineIndex", -1);
                    if (
                        candidate.isEmpty()
                            || candidate.length() > 4096
                            || lineIndex < 0
                            || lineIndex > 32
                    ) {
                        fail("BAD_ICE");
                        return;
                    }
                    IceCandidate ice = new IceCandidate(
                        message.isNull("sdpMid") ? null : message.optString("sdpMid"),
                        lineIndex,
                        candidate
                    );
                    // ICE for another id is kept only while an offer with that id is queued,
                    // attached to that offer; otherwise it is stale.
                    if (!negotiation.equals(peer.negotiation)) {
                        if (peer.pendingOffers.contains(negotiation)) {
                            if (!peer.pendingOffers.addIce(negotiation, ice)) {
                                fail("ICE_QUEUE_LIMIT");
                            }
                            return;
                        }
                        fail("STALE_NEGOTIATION");
                        return;
                    }
                    // Before the remote description is set, up to 64 candidates are buffered and
                    // applyDescription flushes them; the 65th is reported as ICE_QUEUE_LIMIT.
                    if (peer.remoteSet) peer.connection.addIceCandidate(ice);
                    else if (peer.ice.size() < 64) peer.ice.add(ice);
                    else fail("ICE_QUEUE_LIMIT");
                }
            } catch (RuntimeException ignored) {
                fail("SIGNAL_REJECTED");
            }
        });
    }

    private void emitIce(Peer peer, IceCandidate candidate) {
        try {
            // A null sdpMid is sent as JSON null, and signal turns it back into null on the other
            // side.
            JSONObject message = new JSONObject()
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex);
            String id = peer.negotiation;
            notifySafe(() -> {
                if (!peer.disposed) listener.signal(peer.uid, "ice", id, message);
            });
        } catch (JSONException ignored) {
            fail("ICE_ENCODING_FAILED");
        }
    }

    /**
     * Remembers the sink for this uid even without a peer; for an existing peer the old wrapper
     * sink is detached and a new one attached that renders to the new display.
     */
    public void attachRemoteVideo(String uid, VideoSink sink) {
        execute(() -> {
            if (sink == null) desiredVideoSinks.remove(uid);
            else desiredVideoSinks.put(uid, sink);
            Peer peer = peers.get(uid);
            if (peer == null) return;
            // Clearing remoteSink is required: attachVideo does nothing while a wrapper is still
            // set.
            if (peer.remoteVideo != null && peer.remoteSink != null) {
                peer.remoteVideo.removeSink(peer.remoteSink);
            }
            peer.remoteSink = null;
            peer.display = sink;
            peer.attachVideo();
        });
    }

    private VideoSink safeVideoSink(VideoSink sink) {
        if (sink == null) return null;
        // Each wrapper has its own flag, so one failing renderer reports
        // VIDEO_RENDERER_UNAVAILABLE once and then only its frames are dropped.
        AtomicBoolean failed = new AtomicBoolean();
        return frame -> {
            if (closing.get() || failed.get()) return;
            try {
                sink.onFrame(frame);
            } catch (RuntimeException | LinkageError rendererFailure) {
                if (failed.compareAndSet(false, true)) {
                    fail("VIDEO_RENDERER_UNAVAILABLE");
                }
            }
        };
    }

    public void attachLocalVideo(VideoSink sink) {
        execute(() -> {
            if (videoTrack != null && localSink != null) videoTrack.removeSink(localSink);
            localSink = safeVideoSink(sink);
            if (videoTrack != null && localSink != null) videoTrack.addSink(localSink);
        });
    }

    public void setMuted(boolean muted) {
        execute(() -> {
            // In KTV the publisher audio and the accompaniment are muted; the WebRTC track is
            // toggled only when there is no accompaniment.
            if (ktvPublisherAudio != null) ktvPublisherAudio.microphoneMuted(muted);
            if (ktvAccompaniment != null) ktvAccompaniment.microphoneMuted(muted);
            else if (audioTrack != null) audioTrack.setEnabled(!muted);
        });
    }

    /**
     * Permission is checked only when turning the camera on. Capture starts only if stopped and no
     * screen is shared, and stops when disabling; the track's enabled state follows the request
     * either way.
     */
    public void setCameraEnabled(boolean enabled) {
        execute(() -> {
            if (camera == null || videoTrack == null) return;
            if (
                enabled
                    && context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                fail("CAMERA_PERMISSION_REQUIRED");
                return;
            }
            try {
                if (enabled && !cameraRunning && !sharingScreen) {
                    camera.startCapture(captureProfile.width, captureProfile.height, captureProfile.fps);
                    cameraRunning = true;
                } else if (!enabled && cameraRunning) {
                    camera.stopCapture();
                    cameraRunning = false;
                }
                videoTrack.setEnabled(enabled);
                videoEnabled = enabled;
            } catch (Exception ignored) {
                fail("CAMERA_TOGGLE_FAILED");
            }
        });
    }

    public boolean sharingScreen() {
        return sharingScreen;
    }

    /**
     * Switches the live publisher's video source from camera to screen. The camera is stopped and
     * its texture thread drained, the processor detached, a screen capturer started on its own
     * texture with frames paced, and senders reconfigured; any failure reports
     * SCREEN_CAPTURE_FAILED and goes back to the camera.
     */
    public void startScreen(Intent result, int width, int height) {
        execute(() -> {
            // Only a live publisher with a camera pipeline can share, and only one capture at a
            // time.
            if (
                !publisher
                    || !mode.equals("live")
                    || videoSource == null
                    || camera == null
                    || screen != null
            ) {
                return;
            }
            // Capturing the new generation ties this capture's revocation and resize callbacks to
            // it.
            long generation = ++screenGeneration;
            try {
                if (cameraRunning) {
                    camera.stopCapture();
                    cameraRunning = false;
                }
                // Posting a countdown to the camera texture handler and waiting up to five seconds
                // ensures work it already queued has run before the shared source is switched.
                CountDownLatch stopped = new CountDownLatch(1);
                if (!texture.getHandler().post(stopped::countDown)
                    || !stopped.await(5, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("Camera stop did not complete");
                }
                // Detach the camera processor before screen frames flow through the same source.
                if (videoSource != null) videoSource.setVideoProcessor(null);
                screenTexture = SurfaceTextureHelper.create(
                    "reai-screen", nativeRtc.egl.getEglBaseContext());
                if (screenTexture == null) throw new IllegalStateException("Screen texture unavailable");
                // Both callbacks carry the generation, so a revoked or resized projection from an
                // earlier share has no effect.
                MediaProjection.Callback revocation = new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        stopScreen(generation);
                    }

                    @Override
                    public void onCapturedContentResize(int width, int height) {
                        resizeScreen(generation, width, height);
                    }
                };
                screen = new ScreenCapturerAndroid(result, revocation);
                // Marks the source as screencast for the encoder until stopScreen clears it.
                videoSource.setIsScreencast(true);
                // The source's own observer is wrapped so every screen frame passes the pacer
                // before reaching the source.
                CapturerObserver selectedFormat = videoSource.getCapturerObserver();
                screen.initialize(screenTexture, context, new CapturerObserver() {
                    private final ScreenFramePacer pacer = new ScreenFramePacer();

                    @Override
                    public void onCapturerStarted(boolean ok) {
                        selectedFormat.onCapturerStarted(ok);
                    }

                    @Override
                    public void onCapturerStopped() {
                        selectedFormat.onCapturerStopped();
                    }

                    @Override
                    public void onFrameCaptured(VideoFrame frame) {
                        if (pacer.accept(frame.getTimestampNs())) {
                            selectedFormat.onFrameCaptured(frame);
                        }
                    }
                });
                // The requested size is mapped to a capture profile, and the chosen size is kept
                // for sender scaling.
                ScreenCaptureProfile selected = ScreenCaptureProfile.select(width, height);
                screenWidth = selected.width;
                screenHeight = selected.height;
                screen.startCapture(screenWidth, screenHeight, 15);
                sharingScreen = true;
                videoTrack.setEnabled(true);
                videoEnabled = true;
                for (Peer peer : peers.values()) configureSenderQuality(peer);
                notifySafe(() -> listener.mediaEvidence(me, "screen_sharing", 1));
            } catch (Exception failure) {
                // The interrupt flag is restored when the wait was interrupted, so the worker
                // thread still sees the interruption.
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Log.w("MireTiaRTC", "Screen capture start failed", failure);
                sharingScreen = false;
                fail("SCREEN_CAPTURE_FAILED");
                // Stopping with this generation releases whatever was created and restarts the
                // camera.
                stopScreen(generation);
            }
        });
    }

    /**
     * Follows the captured content's size while sharing; stale generations, non-positive sizes and
     * a profile equal to the current size are ignored, so only real size changes restart the
     * format and senders.
     */
    private void resizeScreen(long generation, int contentWidth, int contentHeight) {
        execute(() -> {
            if (
                generation != screenGeneration
                    || !sharingScreen
                    || screen == null
                    || contentWidth <= 0
                    || contentHeight <= 0
            ) return;
            try {
                ScreenCaptureProfile profile = ScreenCaptureProfile.select(
                    contentWidth,
                    contentHeight
                );
                if (
                    screenWidth == profile.width
                        && screenHeight == profile.height
                ) return;
                screen.changeCaptureFormat(profile.width, profile.height, 15);
                screenWidth = profile.width;
                screenHeight = profile.height;
                for (Peer peer : peers.values()) configureSenderQuality(peer);
            } catch (RuntimeException failure) {
                fail("SCREEN_RESIZE_FAILED");
            }
        });
    }

    /**
     * -1 means a stop from outside: it matches any generation but does nothing when no capturer or
     * texture exists.
     */
    public void stopScreen() {
        stopScreen(-1);
    }

    /**
     * Ends screen capture: the generation moves on so pending callbacks become stale, capturer and
     * texture are released with failures only logged, and the camera resumes with any beauty
     * processor reattached unless the engine is closing.
     */
    private void stopScreen(long expectedGeneration) {
        execute(() -> {
            if (
                (expectedGeneration >= 0 && expectedGeneration != screenGeneration)
                    || (expectedGeneration < 0 && screen == null && screenTexture == null)
            ) return;
            screenGeneration++;
            VideoCapturer selectedScreen = screen;
            SurfaceTextureHelper selectedScreenTexture = screenTexture;
            screen = null;
            screenTexture = null;
            sharingScreen = false;
            RuntimeException cleanupFailure = null;
            if (selectedScreen != null) {
                cleanupFailure = releaseStep(cleanupFailure, () -> {
                    try {
                        selectedScreen.stopCapture();
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                });
                cleanupFailure = releaseStep(cleanupFailure, selectedScreen::dispose);
            }
            if (selectedScreenTexture != null) {
                cleanupFailure = releaseStep(cleanupFailure, selectedScreenTexture::dispose);
            }
            if (cleanupFailure != null) {
                Log.w("MireTiaRTC", "Screen capture cleanup incomplete", cleanupFailure);
            }
            try {
                // A camera that cannot be restarted leaves video disabled and reports
                // CAMERA_RESUME_REQUIRED.
                if (!closing.get() && camera != null) {
                    videoSource.setIsScreencast(false);
                    if (beauty != null) videoSource.setVideoProcessor(beauty);
                    camera.startCapture(
                        captureProfile.width,
                        captureProfile.height,
                        captureProfile.fps
                    );
                    cameraRunning = true;
                    for (Peer peer : peers.values()) configureSenderQuality(peer);
                }
            } catch (Exception failure) {
                videoEnabled = false;
                fail("CAMERA_RESUME_REQUIRED");
            }
            // Stops the screen-share service and reports screen_sharing as 0 whether or not the
            // camera resumed.
            context.stopService(new Intent(context, ScreenShareService.class));
            notifySafe(() -> listener.mediaEvidence(me, "screen_sharing", 0));
        });
    }

    public boolean frontCamera() {
        return frontCamera;
    }

    public void flipCamera() {
        flipCamera(null);
    }

    /**
     * Switching is skipped without a camera, with video off, or while sharing. frontCamera is
     * updated on the capturer's callback thread, and completed runs on the callbacks executor.
     */
    public void flipCamera(Runnable completed) {
        execute(() -> {
            if (camera == null || !videoEnabled || sharingScreen) return;
            camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean front) {
                    frontCamera = front;
                    if (completed != null) notifySafe(completed);
                }

                @Override
                public void onCameraSwitchError(String ignored) {
                    fail("CAMERA_SWITCH_FAILED");
                }
            });
        });
    }

    public void speaker(boolean enabled) {
        execute(() -> {
            NativeAudioRoute route = audioRoute;
            // A missing route, as for live viewers, or a refused switch both report
            // AUDIO_ROUTE_UNAVAILABLE.
            if (route == null || !route.speaker(enabled)) {
                fail("AUDIO_ROUTE_UNAVAILABLE");
            }
        });
    }

    /**
     * Builds a snapshot of local publication state: voice capture figures from the foundation,
     * counts of local objects, and per-sender counts that split local tracks from forwarded ones
     * by track id. The map is unmodifiable and delivered on the callbacks executor.
     */
    public void inspectPublication(Consumer<Map<String, Long>> done) {
        execute(() -> {
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                bridge.inspectPublication(done);
                return;
            }
            Map<String, Long> value = new LinkedHashMap<>();
            value.put("publisher", publisher ? 1L : 0L);
            value.put(
                "voice_only_publisher_profile",
                RtcVoiceOpusPolicy.applies(mode, publisher, liveAudioOnly)
                    ? 1L
                    : 0L
            );
            value.put(
                "voice_publisher_mono_input_requested",
                nativeRtc != null && nativeRtc.voicePublisherMonoInput() ? 1L : 0L
            );
            value.put(
                "voice_native_capture_channels",
                nativeRtc == null ? 0L : nativeRtc.voiceCaptureChannels()
            );
            value.put(
                "voice_native_capture_rate_hz",
                nativeRtc == null ? 0L : nativeRtc.voiceCaptureRate()
            );
            value.put(
                "voice_native_capture_frames",
                nativeRtc == null ? 0L : nativeRtc.voiceCaptureFrames()
            );
            long localSenders = 0;
            long forwardSenders = 0;
            long forwardAudioSenders = 0;
            long forwardVideoSenders = 0;
            long maxLocalAudioBitrate = 0;
            long localAudioEncodings = 0;
            for (Peer peer : peers.values()) {
                for (RtpSender sender : peer.connection.getSenders()) {
                    // Local audio bitrate is the largest cap over all local audio encodings that
                    // have one; encodings without a cap are not counted.
                    if (
                        audioTrack != null
                            && sender.track() != null
                            && sender.track().id().equals(audioTrack.id())
                    ) {
                        for (RtpParameters.Encoding encoding :
                            sender.getParameters().encodings) {
                            if (encoding.maxBitrateBps == null) continue;
                            maxLocalAudioBitrate = Math.max(
                                maxLocalAudioBitrate, encoding.maxBitrateBps);
                            localAudioEncodings++;
                        }
                    }
                    if (sender.track() == null) {
                        continue;
                    }
                    // A sender whose track is neither the local audio nor the local video track is
                    // counted as forwarding, by kind.
                    if (
                        (
                            audioTrack != null
                                && sender.track().id().equals(audioTrack.id())
                        ) || (
                            videoTrack != null
                                && sender.track().id().equals(videoTrack.id())
                        )
                    ) {
                        localSenders++;
                    } else {
                        forwardSenders++;
                        if (sender.track().kind().equals("audio")) forwardAudioSenders++;
                        if (sender.track().kind().equals("video")) forwardVideoSenders++;
                    }
                }
            }
            long voiceOpusCodecPreferencePeers = 0;
            for (Peer peer : peers.values()) {
                if (peer.voiceOpusCodecPreferences) {
                    voiceOpusCodecPreferencePeers++;
                }
            }
            value.put(
                "voice_opus_codec_preference_peers", voiceOpusCodecPreferencePeers);
            value.put("local_audio_max_bitrate_bps", maxLocalAudioBitrate);
            value.put("local_audio_encoding_count", localAudioEncodings);
            value.put("beauty_processors", beauty == null ? 0L : 1L);
            value.put("audio_sources", audioSource == null ? 0L : 1L);
            value.put("audio_tracks", audioTrack == null ? 0L : 1L);
            value.put("video_sources", videoSource == null ? 0L : 1L);
            value.put("video_tracks", videoTrack == null ? 0L : 1L);
            value.put("camera_capturers", camera == null ? 0L : 1L);
            value.put("camera_running", cameraRunning ? 1L : 0L);
            value.put("local_sender_tracks", localSenders);
            value.put("forward_sender_tracks", forwardSenders);
            value.put("forward_audio_sender_tracks", forwardAudioSenders);
            value.put("forward_video_sender_tracks", forwardVideoSenders);
            Map<String, Long> diagnostics = Collections.unmodifiableMap(value);
            notifySafe(() -> done.accept(diagnostics));
        });
    }

    /**
     * Periodic health pass: reports playout and delegates when a group bridge exists; otherwise
     * ends an overdue hybrid handoff, then at most every 900 ms reports peer count and each peer's
     * states and requests stats, which the callback turns into many mediaEvidence metrics.
     */
    public void inspectMedia() {
        execute(() -> {
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                notifySafe(() -> listener.mediaEvidence(
                    "local-monitor", "playout_enabled", viewerAudible() ? 1 : 0));
                bridge.inspect();
                return;
            }
            // A handoff whose window has passed ends here even if the new source never became
            // ready.
            if (
                !retiringHybridSource.isEmpty()
                    && SystemClock.elapsedRealtime() >= retireHybridAt
            ) {
                String obsolete = retiringHybridSource;
                retiringHybridSource = "";
                syncHybridTracks();
                if (hybridPlan != null && !hybridPlan.peers().contains(obsolete)) {
                    removePeerInternal(obsolete);
                }
            }
            // Collect statistics at most once per 900 ms.
            long now = SystemClock.elapsedRealtime();
            long lastRun = lastInspection;
            // With the last run at 1000 ms, a call at 1500 returns early and one at 1900 collects.
            if (lastRun >= 0 && now - lastRun < 900) return;
            lastInspection = now;
            long peerCount = peers.size();
            notifySafe(() -> listener.mediaEvidence(me, "engine_peer_count", peerCount));
            for (Peer peer : peers.values()) {
                // A peer whose previous stats request has not returned is skipped, so requests
                // never pile up.
                if (!peer.statsPending.compareAndSet(false, true)) continue;
                PeerConnection.SignalingState localSignaling =
                    peer.connection.signalingState();
                PeerConnection.IceConnectionState localIce =
                    peer.connection.iceConnectionState();
                PeerConnection.PeerConnectionState localState =
                    peer.connection.connectionState();
                // The three states are captured on the worker and reported as enum ordinals.
                notifySafe(() -> {
                    if (peer.disposed) return;
                    listener.mediaEvidence(peer.uid, "native_signaling_state", localSignaling.ordinal());
                    listener.mediaEvidence(peer.uid, "native_ice_state", localIce.ordinal());
                    listener.mediaEvidence(peer.uid, "native_connection_state", localState.ordinal());
                });
                // The stats callback runs off the worker, so it only reads the report and captured
                // values and sends any state change back through execute.
                peer.connection.getStats(report -> {
                    peer.statsPending.set(false);
                    if (closing.get() || peer.disposed) return;
                    Map<String, RTCStats> allStats = report.getStatsMap();
                    long outboundBytes = 0;
                    long outboundReports = 0;
                    for (RTCStats stats : allStats.values()) {
                        // Live viewers report inbound audio energy scaled by a million and
                        // rounded: 0.0123 becomes 12300.
                        if (!publisher && "live".equals(mode)
                            && "inbound-rtp".equals(stats.getType())) {
                            Map<String, Object> values = stats.getMembers();
                            Object energy = values.get("totalAudioEnergy");
                            if (
                                "audio".equals(values.getOrDefault("kind", values.get("mediaType")))
                                    && energy instanceof Number
                            ) {
                                long micro = Math.round(((Number) energy).doubleValue() * 1_000_000);
                                notifySafe(() -> {
                                    if (!peer.disposed) {
                                        listener.mediaEvidence(
                                            peer.uid, "audio_energy_micro", micro);
                                    }
                                });
                            }
                        }
                        if (stats.getType().equals("inbound-rtp")) {
                            Object value = stats.getMembers().get("bytesReceived");
                            Object kindValue = stats.getMembers().containsKey("kind")
                                ? stats.getMembers().get("kind")
                                : stats.getMembers().get("mediaType");
                            String kind = String.valueOf(kindValue);
                            // Inbound byte counts are only reported once positive.
                            if (value instanceof Number && ((Number) value).longValue() > 0) {
                                long bytes = ((Number) value).longValue();
                                notifySafe(() -> {
                                    if (!peer.disposed) {
                                        listener.mediaEvidence(peer.uid, kind + "_rtp_bytes", bytes);
                                    }
                                });
                            }
                        }
                        if (stats.getType().equals("outbound-rtp")) {
                            Object value = stats.getMembers().get("bytesSent");
                            Object kindValue = stats.getMembers().containsKey("kind")
                                ? stats.getMembers().get("kind") : stats.getMembers().get("mediaType");
                            String kind = String.valueOf(kindValue);
                            // Outbound byte counts for audio and video are reported and also
                            // summed into the peer's total for this pass.
                            if (value instanceof Number && Arrays.asList("audio", "video").contains(kind)) {
                                long bytes = ((Number) value).longValue();
                                outboundBytes += bytes;
                                outboundReports++;
                                notifySafe(() -> {
                                    if (!peer.disposed) {
                                        listener.mediaEvidence(
                                            peer.uid, "outbound_" + kind + "_rtp_bytes", bytes);
                                    }
                                });
                            }
                        }
                        if (
                            stats.getType().equals("inbound-rtp")
                                || stats.getType().equals("outbound-rtp")
                                || stats.getType().equals("candidate-pair")
                        ) {
                            // Metric names start with "network" for candidate pairs, or with the
                            // kind and stats type, as in video_inbound-rtp.
                            String prefix = stats.getType().equals("candidate-pair")
                                ? "network"
                                : String.valueOf(stats.getMembers().getOrDefault(
                                    "kind", stats.getMembers().get("mediaType")
                                )) + "_" + stats.getType();
                            for (String key : new String[] {
                                "frameWidth", "frameHeight", "framesPerSecond", "framesDecoded",
                                "framesEncoded", "packetsLost", "packetsReceived", "freezeCount",
                                "totalFreezesDuration", "jitter", "currentRoundTripTime",
                                "availableOutgoingBitrate"
                            }) {
                                Object value = stats.getMembers().get(key);
                                if (!(value instanceof Number)) continue;
                                // Values given in seconds are reported in milliseconds: jitter of
                                // 0.0042 s becomes 4.
                                boolean seconds = key.equals("jitter")
                                    || key.equals("currentRoundTripTime")
                                    || key.equals("totalFreezesDuration");
                                long converted = seconds
                                    ? Math.round(((Number) value).doubleValue() * 1_000)
                                    : ((Number) value).longValue();
                                String metric = prefix + "_" + key + (seconds ? "_ms" : "");
                                notifySafe(() -> {
                                    if (!peer.disposed) {
                                        listener.mediaEvidence(peer.uid, metric, converted);
                                    }
                                });
                            }
                        }
                        if (stats.getType().equals("transport")) {
                            // Only the transport's selected pair counts, and only when it has
                            // succeeded.
                            Object pairId = stats.getMembers().get("selectedCandidatePairId");
                            RTCStats pair = pairId instanceof String
                                ? allStats.get((String) pairId) : null;
                            if (
                                pair != null
                                    && pair.getType().equals("candidate-pair")
                                    && "succeeded".equals(pair.getMembers().get("state"))
                            ) {
                                Object available = pair.getMembers()
                                    .get("availableOutgoingBitrate");
                                // A live publisher feeds the measured outgoing bitrate into the
                                // peer's rate tracker against its bitrate cap.
                                if (
                                    publisher
                                        && mode.equals("live")
                                        && available instanceof Number
                                        && captureProfile != null
                                ) {
                                    long measuredBps = ((Number) available).longValue();
                                    // Sender quality is only reconfigured when observe reports a
                                    // change, and only if the peer is still current.
                                    execute(() -> {
                                        if (
                                            peers.get(peer.uid) == peer
                                                && captureProfile != null
                                                && peer.liveVideoRate.observe(
                                                    SystemClock.elapsedRealtime(),
                                                    measuredBps,
                                                    sfuTransport
                                                        ? sfuQuality.videoBps
                                                        : captureProfile.maxBitrate
                                                )
                                        ) {
                                            configureSenderQuality(peer);
                                        }
                                    });
                                }
                                RTCStats local = allStats.get(String.valueOf(
                                    pair.getMembers().get("localCandidateId")
                                ));
                                RTCStats remote = allStats.get(String.valueOf(
                                    pair.getMembers().get("remoteCandidateId")
                                ));
                                if (local != null && remote != null) {
                                    // The path counts as relayed when either end of the selected
                                    // pair is a relay candidate.
                                    boolean relay = "relay".equals(local.getMembers().get("candidateType"))
                                        || "relay".equals(remote.getMembers().get("candidateType"));
                                    notifySafe(() -> {
                                        if (peer.disposed) return;
                                        listener.mediaEvidence(peer.uid,
                                            "selected_relay_pair", relay ? 1 : 0);
                                        listener.mediaEvidence(peer.uid,
                                            "selected_non_relay_pair", relay ? 0 : 1);
                                    });
                                }
                            }
                        }
                    }
                    // The first inbound audio report with packets received marks the peer as
                    // having audio, which readyForHandoff needs.
                    for (RTCStats stats : allStats.values()) {
                        if (!"inbound-rtp".equals(stats.getType())) continue;
                        Map<String, Object> values = stats.getMembers();
                        if (
                            "audio".equals(values.getOrDefault("kind", values.get("mediaType")))
                                && values.get("packetsReceived") instanceof Number
                                && ((Number) values.get("packetsReceived")).longValue() > 0
                        ) {
                            execute(() -> {
                                if (peers.get(peer.uid) == peer) {
                                    peer.hasReceivedAudio = true;
                                    mediaArrived(peer);
                                }
                            });
                            // One report is enough, so the scan stops at the first match.
                            break;
                        }
                    }
                    long finalOutboundBytes = outboundBytes;
                    long finalOutboundReports = outboundReports;
                    notifySafe(() -> {
                        if (peer.disposed) return;
                        // The callbacks counter is incremented on the callbacks executor, where it
                        // is also read.
                        listener.mediaEvidence(peer.uid, "native_stats_callbacks", ++peer.statsCallbacks);
                        listener.mediaEvidence(peer.uid, "outbound_rtp_reports", finalOutboundReports);
                        listener.mediaEvidence(peer.uid, "outbound_total_rtp_bytes", finalOutboundBytes);
                    });
                });
            }
        });
    }

    public void removePeer(String uid) {
        execute(() -> {
            GroupAudioRtpBridge bridge = groupAudioBridge;
            if (bridge != null) {
                bridge.removePeer(uid);
                return;
            }
            removePeerInternal(uid);
        });
    }

    /**
     * Detaches one peer: the map entry goes first so its callbacks fail identity checks, then
     * relay audio, recovery timer, forwarding that depended on it, its own senders and its sink
     * are cleared, and the connection is closed before being disposed.
     */
    private void removePeerInternal(String uid) {
        Peer peer = peers.remove(uid);
        if (peer == null) return;
        // disposed suppresses listener callbacks still queued for this peer.
        peer.disposed = true;
        if (
            nativeRtc != null
                && nativeRtc.relayAudio != null
                && peer.remoteAudio != null
        ) {
            nativeRtc.relayAudio.unbind(peer.remoteAudio);
        }
        if (peer.recovery != null) peer.recovery.cancel(false);
        // Children forwarding this peer's media lose those tracks and their source until a sync
        // binds a new one.
        for (Peer surviving : peers.values()) {
            if (surviving.forwardSourceUid.equals(uid)) {
                if (surviving.forwardVideo != null) surviving.forwardVideo.setTrack(null, false);
                if (surviving.forwardAudio != null) surviving.forwardAudio.setTrack(null, false);
                surviving.forwardSourceUid = "";
            }
        }
        if (peer.forwardVideo != null) peer.forwardVideo.setTrack(null, false);
        if (peer.forwardAudio != null) peer.forwardAudio.setTrack(null, false);
        if (peer.remoteVideo != null && peer.remoteSink != null) {
            peer.remoteVideo.removeSink(peer.remoteSink);
        }
        peer.connection.close();
        peer.connection.dispose();
    }

    /**
     * Runs one cleanup step and keeps the first failure, adding later ones as suppressed; the same
     * exception is never added to itself, which Throwable forbids.
     */
    private RuntimeException releaseStep(RuntimeException failure, Runnable action) {
        try {
            action.run();
            return failure;
        } catch (RuntimeException current) {
            if (failure == null) return current;
            if (failure != current) failure.addSuppressed(current);
            return failure;
        }
    }

    /**
     * Audio output cleanup failures are logged and never reach the returned failure.
     */
    private void releaseOutput(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ignored) {
            Log.w("MireTiaRTC", "Audio output cleanup incomplete");
        }
    }

    /**
     * Releases everything in dependency order: playback and KTV audio, the group bridge, screen
     * capture, plan timers, peers, camera, processor, video track, source and texture, audio
     * tracks and sources, then the foundation and audio route. Each field is cleared before
     * release; the first failure is returned with later ones suppressed.
     */
    private RuntimeException releaseMedia() {
        NativeRtcFoundation foundation = nativeRtc;
        if (
            foundation != null
                && !publisher
                && "live".equals(mode)
        ) {
            releaseOutput(() -> foundation.receiveOnlyPlayback(false, null));
        }
        KtvPublisherAudio publisherAudio = ktvPublisherAudio;
        ktvPublisherAudio = null;
        if (publisherAudio != null) releaseOutput(publisherAudio::close);
        KtvAccompaniment playback = ktvAccompaniment;
        ktvAccompaniment = null;
        if (playback != null) releaseOutput(playback::close);
        GroupAudioRtpBridge group = groupAudioBridge;
        groupAudioBridge = null;
        RuntimeException failure = group == null
            ? null : releaseStep(null, group::close);
        VideoCapturer selectedScreen = screen;
        screen = null;
        sharingScreen = false;
        if (selectedScreen != null) {
            failure = releaseStep(failure, () -> {
                try {
                    selectedScreen.stopCapture();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            });
            failure = releaseStep(failure, selectedScreen::dispose);
        }
        // Moving the generation on makes any screen callback still queued a no-op.
        screenGeneration++;
        SurfaceTextureHelper retainedScreenTexture = screenTexture;
        screenTexture = null;
        if (retainedScreenTexture != null) {
            failure = releaseStep(failure, retainedScreenTexture::dispose);
        }
        if (relayExpiry != null) relayExpiry.cancel(false);
        relayExpiry = null;
        relayPlan = null;
        if (hybridExpiry != null) hybridExpiry.cancel(false);
        hybridExpiry = null;
        hybridPlan = null;
        retiringHybridSource = "";
        // Peers are removed before tracks and sources are disposed, so no connection still holds a
        // released track.
        for (String uid : new ArrayList<>(peers.keySet())) {
            failure = releaseStep(failure, () -> removePeerInternal(uid));
        }
        desiredVideoSinks.clear();
        CameraVideoCapturer selectedCamera = camera;
        camera = null;
        boolean wasCapturing = cameraRunning;
        cameraRunning = false;
        if (selectedCamera != null) {
            if (wasCapturing) {
                failure = releaseStep(failure, () -> {
                    try {
                        selectedCamera.stopCapture();
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            failure = releaseStep(failure, selectedCamera::dispose);
        }
        // Detach the processor from the source before closing the processor.
        VideoSource source = videoSource;
        videoSource = null;
        if (source != null) {
            failure = releaseStep(failure, () -> source.setVideoProcessor(null));
        }
        LocalBeautyProcessor retainedBeauty = beauty;
        beauty = null;
        if (retainedBeauty != null) {
            failure = releaseStep(failure, retainedBeauty::close);
        }
        VideoTrack retainedVideo = videoTrack;
        videoTrack = null;
        VideoSink sink = localSink;
        localSink = null;
        if (retainedVideo != null) {
            if (sink != null) {
                failure = releaseStep(failure, () -> retainedVideo.removeSink(sink));
            }
            failure = releaseStep(failure, retainedVideo::dispose);
        }
        // The source is disposed only after the track created from it.
        if (source != null) failure = releaseStep(failure, source::dispose);
        SurfaceTextureHelper retainedTexture = texture;
        texture = null;
        if (retainedTexture != null) {
            failure = releaseStep(failure, retainedTexture::dispose);
        }
        AudioTrack retainedRelayAudioTrack = relayAudioTrack;
        relayAudioTrack = null;
        if (retainedRelayAudioTrack != null) {
            failure = releaseStep(failure, retainedRelayAudioTrack::dispose);
        }
        AudioSource retainedRelayAudioSource = relayAudioSource;
        relayAudioSource = null;
        if (retainedRelayAudioSource != null) {
            failure = releaseStep(failure, retainedRelayAudioSource::dispose);
        }
        AudioTrack retainedAudioTrack = audioTrack;
        audioTrack = null;
        if (retainedAudioTrack != null) {
            failure = releaseStep(failure, retainedAudioTrack::dispose);
        }
        AudioSource retainedAudioSource = audioSource;
        audioSource = null;
        if (retainedAudioSource != null) {
            failure = releaseStep(failure, retainedAudioSource::dispose);
        }
        // The foundation goes last among media objects because every track and source came from
        // its factory.
        NativeRtcFoundation retainedFoundation = nativeRtc;
        nativeRtc = null;
        if (retainedFoundation != null) {
            failure = releaseStep(failure, retainedFoundation::close);
        }
        NativeAudioRoute route = audioRoute;
        audioRoute = null;
        if (route != null) releaseOutput(route::close);
        iceServers = Collections.emptyList();
        // Clearing prepared allows a later prepare after a failed one; after close no further task
        // runs.
        prepared = false;
        return failure;
    }

    public CompletableFuture<Void> closeAsync() {
        close();
        return releaseComplete;
    }

    /**
     * Only the first call has an effect. The release task is submitted to the worker directly
     * because execute refuses work once closing is set, and tasks queued earlier skip themselves;
     * the worker shuts down after release either way.
     */
    @Override
    public void close() {
        if (!closing.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                RuntimeException failure = releaseMedia();
                if (failure == null) {
                    releaseComplete.complete(null);
                } else {
                    releaseComplete.completeExceptionally(failure);
                }
            } catch (RuntimeException | LinkageError failure) {
                releaseComplete.completeExceptionally(failure);
            } finally {
                worker.shutdown();
            }
        });
    }

    /**
     * Requires close to have been called, since only the close task shuts the worker down.
     */
    public boolean awaitClosed(long timeout, TimeUnit unit) throws InterruptedException {
        if (!closing.get()) throw new IllegalStateException("Close first");
        return worker.awaitTermination(timeout, unit);
    }

    /**
     * Per-remote connection state and its PeerConnection observer; every callback hops to the
     * worker and checks that this Peer still owns its uid before acting.
     */
    class Peer implements PeerConnection.Observer {
        final String uid;
        PeerConnection connection;
        VideoTrack remoteVideo;
        AudioTrack remoteAudio;
        /**
         * Written by the remote video sink on its frame thread and read by the worker in
         * readyForHandoff, hence volatile.
         */
        volatile long frames;
        long statsCallbacks;
        final RtcFrameReportPolicy frameReports = new RtcFrameReportPolicy();
        boolean designatedOfferer, makingOffer, creatingAnswer, settingLocal, settingRemote,
            remoteSet, localSent, restartPending, hasReceivedAudio, voiceOpusCodecPreferences;
        final AtomicBoolean statsPending = new AtomicBoolean();
        final GroupLiveVideoRate liveVideoRate = new GroupLiveVideoRate();
        final RtcPeerRecoveryPolicy recoveryPolicy = new RtcPeerRecoveryPolicy();
        volatile boolean disposed;
        String negotiation = "";
        String routeBinding = "direct";
        RtpSender forwardVideo;
        RtpSender forwardAudio;
        String forwardSourceUid = "";
        long iceErrors;
        /**
         * Holds remote offers deferred or held during collisions, plus ICE that arrived for them.
         */
        final RtcNegotiationQueue<IceCandidate> pendingOffers = new RtcNegotiationQueue<>();
        final Set<String> ignored = new LinkedHashSet<>();
        VideoSink remoteSink;
        /**
         * Swapped on the worker and read on the frame thread; a renderer that throws clears it.
         */
        volatile VideoSink display;
        final List<IceCandidate> ice = new ArrayList<>();
        final List<IceCandidate> localIce = new ArrayList<>();
        ScheduledFuture<?> recovery;

        Peer(String uid) {
            this.uid = uid;
            // The SFU leg and KTV lanes always offer; between members the numerically smaller id
            // offers. With own id "5" and peer "12", 5 < 12 so this side offers; BigInteger
            // handles 19-digit ids beyond the long range.
            designatedOfferer = "sfu".equals(uid)
                || KtvMediaLane.extra(uid)
                || new BigInteger(me).compareTo(new BigInteger(uid)) < 0;
        }

        boolean readyForHandoff() {
            // Ready when audio packets arrived and a remote audio track exists, plus, unless
            // audio-only, a remote video track with at least one frame.
            return hasReceivedAudio && remoteAudio != null && (liveAudioOnly || (remoteVideo != null && frames > 0));
        }

        void attachVideo() {
            // At most one wrapper sink per peer; it counts frames even when no display is set.
            if (remoteVideo == null || remoteSink != null) return;
            remoteSink = frame -> {
                if (closing.get() || disposed) return;
                VideoSink selectedSink = display;
                if (selectedSink != null) {
                    try {
                        selectedSink.onFrame(frame);
                    } catch (RuntimeException | LinkageError rendererFailure) {
                        // A failing renderer is dropped and reported, and the frame is not
                        // counted.
                        display = null;
                        RtcMediaEngine.this.fail("VIDEO_RENDERER_UNAVAILABLE");
                        return;
                    }
                }
                long total = frames + 1;
                frames = total;
                // The first frame triggers a handoff check on the worker.
                if (total == 1) execute(() -> mediaArrived(this));
                // frameReports limits how often frame count and decoded size are reported.
                if (frameReports.report(SystemClock.elapsedRealtime())) {
                    int width = frame.getRotatedWidth();
                    int height = frame.getRotatedHeight();
                    notifySafe(() -> {
                        if (!disposed) {
                            listener.mediaEvidence(uid, "remote_video_frames", total);
                            listener.mediaEvidence(uid, "decoded_width", width);
                            listener.mediaEvidence(uid, "decoded_height", height);
                        }
                    });
                }
            };
            remoteVideo.addSink(remoteSink);
        }

        /**
         * Feeds connection states into the recovery policy, reschedules recovery and reports the
         * state, with CONNECTED reported as transport_connected.
         */
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            execute(() -> {
                if (peers.get(uid) != this) return;
                recoveryPolicy.state(
                    state.name().toLowerCase(Locale.ROOT),
                    SystemClock.elapsedRealtime()
                );
                scheduleRecovery(this);
                notifySafe(() -> {
                    if (disposed) return;
                    listener.peerState(uid, state == PeerConnection.PeerConnectionState.CONNECTED
                        ? "transport_connected"
                        : state.name().toLowerCase(Locale.ROOT));
                });
            });
        }

        @Override
        public void onIceCandidateError(IceCandidateErrorEvent event) {
            int code = event.errorCode;
            // Error codes outside 0 to 999 are ignored entirely.
            if (code < 0 || code > 999) return;
            execute(() -> {
                if (peers.get(uid) != this) return;
                if (iceErrors < Long.MAX_VALUE) iceErrors++;
                long total = iceErrors;
                notifySafe(() -> {
                    if (disposed) return;
                    listener.mediaEvidence(uid, "ice_candidate_error_code", code);
                    listener.mediaEvidence(uid, "ice_candidate_errors", total);
                });
            });
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            execute(() -> {
                // Candidates gathered before any negotiation are dropped; before the local
                // description is sent up to 64 are buffered, after which LOCAL_ICE_QUEUE_LIMIT is
                // reported.
                if (peers.get(uid) != this || negotiation.isEmpty()) return;
                if (!localSent) {
                    if (localIce.size() < 64) localIce.add(candidate);
                    else fail("LOCAL_ICE_QUEUE_LIMIT");
                }
                else emitIce(this, candidate);
            });
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            execute(() -> {
                if (peers.get(uid) != this) return;
                // A video track different from the current one gets the old sink removed first, so
                // a new wrapper is attached to the new track.
                if (receiver.track() instanceof AudioTrack audio) remoteAudio = audio;
                if (receiver.track() instanceof VideoTrack selectedVideo) {
                    if (remoteVideo != selectedVideo && remoteVideo != null && remoteSink != null) {
                        remoteVideo.removeSink(remoteSink);
                        remoteSink = null;
                    }
                    remoteVideo = selectedVideo;
                    attachVideo();
                }
                // A new remote track may be a forwarding source, so relay and hybrid bindings are
                // refreshed.
                syncRelayTracks();
                syncHybridTracks();
            });
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // Delegates so both callbacks share one path; a track already bound by the other is
            // not attached twice, since attachVideo returns while a wrapper exists.
            onAddTrack(transceiver.getReceiver(), new MediaStream[0]);
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // Data channels opened by the remote are closed and reported; the engine carries no
            // data.
            channel.close();
            fail("DATA_CHANNEL_TEXT_DISABLED");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            execute(() -> {
                if (peers.get(uid) == this) {
                    recoveryPolicy.state(
                        state.name().toLowerCase(Locale.ROOT),
                        SystemClock.elapsedRealtime()
                    );
                    scheduleRecovery(this);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            execute(() -> {
                // Only STABLE matters: queued offers are tried first, then a pending restart if
                // the peer is still idle.
                if (peers.get(uid) != this || state != PeerConnection.SignalingState.STABLE) return;
                pendingOffer(this);
                if (
                    restartPending
                        && !makingOffer
                        && !settingLocal
                        && !settingRemote
                        && !creatingAnswer
                        && pendingOffers.isEmpty()
                ) {
                    requestRestart(this);
                }
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] removedCandidates) {
        }

        /**
         * Renegotiation is driven explicitly by addPeer, restarts and rebuilds, so this event is
         * ignored.
         */
        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Arms or re-arms one recovery timer per peer for live sessions, with the delay chosen by the
     * recovery policy. When it fires on an idle peer it reports failure for hybrid non-SFU peers,
     * rebuilds SFU transports behind the restart throttle, or restarts ICE for peer-to-peer; a
     * busy peer retries after 300 ms.
     */
    private void scheduleRecovery(Peer peer) {
        if (peer.recovery != null) {
            peer.recovery.cancel(false);
            peer.recovery = null;
        }
        long delay = peer.recoveryPolicy.delay(
            peer.designatedOfferer,
            SystemClock.elapsedRealtime()
        );
        // A negative delay means the policy wants no recovery; non-live sessions, closed engines,
        // disposed or unauthorized peers get no timer.
        if (
            !mode.equals("live")
                || closing.get()
                || peer.disposed
                || delay < 0
                || !authorized(peer.uid)
        ) return;
        peer.recovery = worker.schedule(() -> {
            peer.recovery = null;
            if (
                closing.get()
                    || peers.get(peer.uid) != peer
                    || peer.disposed
                    || !authorized(peer.uid)
            ) return;
            long now = SystemClock.elapsedRealtime();
            // The policy is asked again when the timer fires, since the state may have recovered
            // meanwhile.
            if (peer.recoveryPolicy.delay(peer.designatedOfferer, now) < 0) return;
            // Idle means STABLE with no SDP step in flight and no queued offers, the same
            // condition requestRestart needs.
            boolean idle = peer.connection.signalingState()
                    == PeerConnection.SignalingState.STABLE
                && !peer.makingOffer
                && !peer.settingLocal
                && !peer.settingRemote
                && !peer.creatingAnswer
                && peer.pendingOffers.isEmpty();
            // Hybrid viewers do not restart member connections; the failure is handed to the
            // listener instead.
            if (idle && hybridPlan != null && !peer.uid.equals("sfu")) {
                notifySafe(() -> listener.peerState(peer.uid, "failed"));
                return;
            }
            // A throttled SFU rebuild retries in one second through a fresh scheduling pass.
            if (idle && sfuTransport) {
                if (recoveryGate.accept(now)) {
                    rebuildPeerTransports(iceServers, icePolicy);
                } else {
                    peer.recovery = worker.schedule(
                        () -> scheduleRecovery(peer), 1_000, TimeUnit.MILLISECONDS);
                }
                return;
            }
            // The attempt is recorded before rescheduling, so the policy can space out the next
            // one.
            if (idle) {
                requestRestart(peer);
                peer.recoveryPolicy.attempted(now);
                scheduleRecovery(peer);
            } else {
                peer.recovery = worker.schedule(
                    () -> scheduleRecovery(peer), 300, TimeUnit.MILLISECONDS);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Called with both the received and the rewritten SDP at every attempt, success and failure of
     * local and remote descriptions.
     */
    private void sdpDiagnostic(
        Peer peer,
        String phase,
        String type,
        String originalSdp,
        String effectiveSdp,
        String error
    ) {
        // Diagnostics hook; intentionally records nothing.
    }
}
