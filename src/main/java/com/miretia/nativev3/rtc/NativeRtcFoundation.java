/*
 * Sets up WebRTC once per process and owns one PeerConnectionFactory with its EGL context. In two
 * of its modes it also owns a dedicated audio device module. Receive-only mode builds a module
 * that plays media-usage audio, never records, starts muted and registers relayAudio as its buffer
 * callback. That module is unmuted only while receiveOnlyPlayback holds media audio focus, and
 * focusChanged mutes, resumes or stops it as focus changes. Voice-publisher mode builds a mono 48
 * kHz capture module that records channel count, rate and frame totals and can hand each buffer to
 * an accompaniment. Playback and focus state are guarded by the instance lock, and close releases
 * focus, the factory, the module and EGL in that order.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class NativeRtcFoundation implements AutoCloseable {
    /**
     * Read and written only inside the class-locked initializeSilent, so native initialization
     * runs at most once.
     */
    private static boolean initialized;
    public final EglBase egl;
    public final PeerConnectionFactory factory;
    private final JavaAudioDeviceModule ownedAudioModule;
    private final JavaAudioDeviceModule playbackModule;
    private final AudioManager playbackManager;
    private final AudioAttributes playbackAttributes;
    private AudioFocusRequest playbackRequest;
    private AudioManager.OnAudioFocusChangeListener playbackFocus;
    final GroupRelayAudio relayAudio;
    private final boolean voicePublisherMonoInput;
    // Written from the native audio capture callback and read from other
    // threads, so these are atomics rather than lock-guarded fields.
    private final AtomicInteger voiceCaptureChannels = new AtomicInteger();
    private final AtomicInteger voiceCaptureRate = new AtomicInteger();
    private final AtomicLong voiceCaptureFrames = new AtomicLong();
    /**
     * True while the caller wants receive-only playback. It stays true through a transient focus
     * loss, so focus can resume playback without a new request.
     */
    private boolean playbackRequested;
    private boolean focusHeld;
    private boolean closed;
    /**
     * Each focus listener captures the value current at its creation, and focusChanged compares it
     * against this value.
     */
    private long focusRevision;
    private Runnable playbackInterrupted;

    public static synchronized void initializeSilent(Context context) {
        if (initialized) return;
        // Debug-output logging is turned off right after each native library load and again after
        // initialize, so native logging stays off throughout.
        PeerConnectionFactory.InitializationOptions.Builder options =
                PeerConnectionFactory.InitializationOptions.builder(
                        context.getApplicationContext())
                        .setEnableInternalTracer(false)
                        .setNativeLibraryLoader(name -> {
                            System.loadLibrary(name);
                            Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
                            return true;
                        });
        PeerConnectionFactory.initialize(options.createInitializationOptions());
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
        initialized = true;
    }

    private static void reportNativeError(
            Context context, String message, Logging.Severity severity, String tag) {
        RtcSdpDiagnostics.nativeError(context.getApplicationContext(), message);
    }

    public NativeRtcFoundation(Context context) {
        this(context, false);
    }

    public NativeRtcFoundation(
            Context context,
            boolean receiveOnly) {
        this(context, receiveOnly, false);
    }

    public boolean voicePublisherMonoInput() { return voicePublisherMonoInput; }
    public int voiceCaptureChannels() { return voiceCaptureChannels.get(); }
    public int voiceCaptureRate() { return voiceCaptureRate.get(); }
    public long voiceCaptureFrames() { return voiceCaptureFrames.get(); }

    public NativeRtcFoundation(
            Context context, boolean receiveOnly, boolean voicePublisherMonoInput) {
        this(context, receiveOnly, voicePublisherMonoInput, null);
    }

    NativeRtcFoundation(
            Context context,
            boolean receiveOnly,
            boolean voicePublisherMonoInput,
            KtvAccompaniment accompaniment) {
        // Each of these modes builds its own audio device module and sets it on the factory, so
        // the two cannot be combined.
        if (receiveOnly && voicePublisherMonoInput) {
            throw new IllegalArgumentException("Publisher and receive-only are distinct");
        }
        this.voicePublisherMonoInput = voicePublisherMonoInput;
        Context app = context.getApplicationContext();
        initializeSilent(app);
        relayAudio = receiveOnly ? new GroupRelayAudio() : null;
        playbackManager = receiveOnly
                ? (AudioManager) app.getSystemService(Context.AUDIO_SERVICE) : null;
        playbackAttributes = receiveOnly
                ? new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                : null;
        egl = EglBase.create();
        // Declared outside the try so the catch can release it if factory creation fails.
        JavaAudioDeviceModule ownedAudio = null;
        try {
            PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                            egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()));
            if (receiveOnly) {
                ownedAudio = JavaAudioDeviceModule.builder(app)
                        .setAudioAttributes(playbackAttributes)
                        .setInputSampleRate(48000)
                        // Mono input; recording is disabled right after creation.
                        .setUseStereoInput(false).setAudioBufferCallback(relayAudio)
                        .setUseStereoOutput(true).setEnableVolumeLogger(false)
                        .createAudioDeviceModule();
                // Starts silent with recording off. Only receiveOnlyPlayback, and focusChanged on
                // resume, ever unmute it.
                ownedAudio.setSpeakerMute(true); ownedAudio.setAudioRecordEnabled(false);
                factoryBuilder.setAudioDeviceModule(ownedAudio);
            }
            if (voicePublisherMonoInput) {
                JavaAudioDeviceModule.Builder builder =
                        JavaAudioDeviceModule.builder(app);
                if (accompaniment != null) {
                    // With an accompaniment attached the hardware noise
                    // suppressor is turned off; otherwise the platform default
                    // is kept.
                    builder.setUseHardwareNoiseSuppressor(false);
                }
                ownedAudio = builder
                        .setInputSampleRate(48000)
                        .setUseStereoInput(false)
                        .setEnableVolumeLogger(false)
                        .setAudioBufferCallback((buffer, format, channels, rate,
                                bytes, captureTimeNs) -> {
                            voiceCaptureChannels.set(channels);
                            voiceCaptureRate.set(rate);
                            // Frames come from 16-bit PCM byte counts. For example, 1920 bytes of
                            // mono audio is 1920 / 2 / 1 = 960 frames, which is 20 ms at 48 kHz.
                            // Other formats and empty buffers still update channels and rate but
                            // add nothing.
                            if (format == AudioFormat.ENCODING_PCM_16BIT && channels > 0
                                    && bytes > 0) {
                                voiceCaptureFrames.addAndGet(bytes / 2 / channels);
                            }
                            // Without an accompaniment the capture timestamp is returned
                            // unchanged; otherwise whatever the accompaniment returns is passed
                            // back.
                            return accompaniment != null
                                    ? accompaniment.onBuffer(buffer,
                                    format, channels, rate, bytes, captureTimeNs)
                                    : captureTimeNs;
                        })
                        .createAudioDeviceModule();
                factoryBuilder.setAudioDeviceModule(ownedAudio);
            }
            factory = factoryBuilder.createPeerConnectionFactory();
        } catch (RuntimeException | Error failure) {
            // close can never run on an object whose constructor threw, so the module and the EGL
            // context are released here before rethrowing.
            if (ownedAudio != null) ownedAudio.release();
            egl.release(); throw failure;
        }
        ownedAudioModule = ownedAudio;
        // In voice-publisher mode this is null, so receiveOnlyPlayback only echoes the request and
        // receiveOnlyMuted does nothing.
        playbackModule = receiveOnly ? ownedAudioModule : null;
    }

    public synchronized boolean receiveOnlyAudible() {
        // A transient focus loss makes this false while the request stays pending.
        return !closed && playbackRequested && focusHeld;
    }

    public synchronized void receiveOnlyMuted(boolean muted) {
        if (!closed && playbackModule != null) {
            playbackModule.setSpeakerMute(muted);
        }
    }

    /**
     * Returns whether playback is now unmuted. Turning it off mutes, forgets the interruption
     * callback and gives up focus. Turning it on while focus is held only unmutes. A request
     * paused by a transient loss whose listener is still registered returns false and waits for
     * focusChanged to resume it. Any other case makes a fresh focus request.
     */
    public synchronized boolean receiveOnlyPlayback(
            boolean requested, Runnable onInterrupted) {
        if (closed) return false;
        if (playbackModule == null) return requested;
        if (!requested) {
            playbackRequested = false; playbackInterrupted = null;
            playbackModule.setSpeakerMute(true); abandonFocus(); return false;
        }
        playbackInterrupted = onInterrupted;
        // A request whose focus is currently lost but whose listener is still
        // registered stays pending instead of being requested again.
        if (playbackRequested && !focusHeld) {
            if (playbackFocus != null) return false;
        } else if (focusHeld) {
            playbackRequested = true;
            playbackModule.setSpeakerMute(false);
            return true;
        }
        // Stays 0, which is not the granted value, when there is no manager or the request throws,
        // so both cases end as a refusal.
        int status = 0;
        if (playbackManager != null) try {
            // A fresh revision per request means callbacks from any earlier listener are ignored
            // by focusChanged.
            long revision = ++focusRevision;
            playbackFocus = change -> focusChanged(revision, change);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Delayed gain is refused so the result is known immediately. Pausing when ducked
                // makes duck-type losses reach the listener rather than being handled by the
                // system. Callbacks run on the main looper.
                playbackRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                        playbackAttributes).setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(playbackFocus,
                                new Handler(Looper.getMainLooper()))
                        .build();
                status = playbackManager.requestAudioFocus(playbackRequest);
            } else {
                status = playbackManager.requestAudioFocus(playbackFocus,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (RuntimeException ignored) {}
        // On refusal the request is dropped, playback stays muted and the just-registered listener
        // is abandoned.
        focusHeld = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        playbackRequested = focusHeld; playbackModule.setSpeakerMute(!focusHeld);
        if (!focusHeld) { playbackInterrupted = null; abandonFocus(); }
        return focusHeld;
    }

    /**
     * Decides through PlaybackFocusPolicy whether to pause, resume or stop. On a stop, the
     * interruption callback runs after the synchronized block, once the state has already been
     * updated.
     */
    private void focusChanged(long revision, int change) {
        Runnable interrupted = null;
        synchronized (this) {
            // Callbacks after close, after the request was withdrawn, or from a replaced listener
            // change nothing.
            if (closed || !playbackRequested || revision != focusRevision) return;
            PlaybackFocusPolicy.Action action =
                    PlaybackFocusPolicy.action(change, playbackRequested);
            if (action == PlaybackFocusPolicy.Action.PAUSE) {
                focusHeld = false; playbackModule.setSpeakerMute(true); return;
            }
            if (action == PlaybackFocusPolicy.Action.RESUME) {
                focusHeld = true; playbackModule.setSpeakerMute(false); return;
            }
            // Any action other than pause, resume or stop leaves the state as it is.
            if (action != PlaybackFocusPolicy.Action.STOP) return;
            playbackRequested = false; playbackModule.setSpeakerMute(true);
            interrupted = playbackInterrupted; playbackInterrupted = null;
            abandonFocus();
        }
        if (interrupted != null) interrupted.run();
    }

    // Bumping the revision makes focus callbacks already posted for the old
    // listener drop without touching the audio state.
    private void abandonFocus() {
        // Callers hold the instance lock. Clearing the listener means a later receiveOnlyPlayback
        // treats the request as no longer pending and asks for focus again.
        AudioManager.OnAudioFocusChangeListener callback = playbackFocus; playbackFocus = null;
        focusRevision++;
        try {
            if (playbackManager != null && callback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && playbackRequest != null) {
                    playbackManager.abandonAudioFocusRequest(playbackRequest);
                } else playbackManager.abandonAudioFocus(callback);
            }
        } catch (RuntimeException ignored) {}
        // Cleared even when abandoning throws, since that exception is swallowed.
        focusHeld = false; playbackRequest = null;
    }

    @Override public synchronized void close() {
        if (closed) return;
        // Marking closed first turns every later public call and pending focus callback into a
        // no-op. Mute failures are ignored so the releases still run.
        closed = true; playbackRequested = false; playbackInterrupted = null;
        if (playbackModule != null) try {
            playbackModule.setSpeakerMute(true);
        } catch (RuntimeException ignored) {}
        abandonFocus();
        try {
            // The factory is disposed before the module and EGL context it was built with. Nested
            // finally blocks keep the later releases running if an earlier one throws.
            factory.dispose();
        } finally {
            try {
                if (ownedAudioModule != null) ownedAudioModule.release();
            } finally { egl.release(); }
        }
    }
}
