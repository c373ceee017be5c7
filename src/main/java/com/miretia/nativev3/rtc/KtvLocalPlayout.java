/*
 * Plays a mono mix of live voice and backing samples to one locally attached output at low
 * latency, on a dedicated audio-priority worker thread. Producers call offer, which copies up to
 * 480 samples into one of three pooled frames and publishes it as the single latest frame,
 * replacing any frame the worker has not yet taken. The worker takes that frame, mixes it to
 * stereo and writes it with non-blocking writes to an AudioTrack it opens on the selected device.
 * Device callbacks, voice toggles and clear work through a shared revision counter and flags, then
 * unpark the worker, which re-ranks outputs or rebuilds its track. Frames older than 22 ms or from
 * an older revision are dropped, and the track stays muted while its routed device differs from
 * the selection.
 */
package com.miretia.nativev3.rtc;

import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

final class KtvLocalPlayout implements AutoCloseable {
    /**
     * Samples per frame; at the 48 kHz rate used by open this is 10 ms of audio.
     */
    private static final int FRAME = 480;
    private static final int CHANNELS = 2;
    /**
     * A frame older than this when the worker checks it is dropped instead of played late.
     */
    private static final long MAX_AGE_NS = 22_000_000L;
    /**
     * Used both as the minimum gap between track open attempts and as the time allowed for a
     * track's route to match the selection.
     */
    private static final long RETRY_MS = 600L;
    private static final long WRITE_RETRY_NS = 2_000_000L;
    /**
     * Pooled buffer; inUse is set by claim and cleared by recycle once the frame is replaced,
     * played or dropped, and revision and producedAt decide whether it may still be played.
     */
    private static final class Frame {
        final short[] voice = new short[FRAME];
        final short[] backing = new short[FRAME];
        final AtomicBoolean inUse = new AtomicBoolean();
        int revision;
        long producedAt;
        int size;
        boolean hasBacking;
    }
    private final AudioManager audio;
    private final Handler handler;
    private final boolean backingEnabled;
    private volatile boolean voiceEnabled;
    /**
     * Generation counter bumped by clear; the worker rebuilds its track whenever this differs from
     * the value it opened under, and frames stamped with another value are dropped.
     */
    private final AtomicInteger revision = new AtomicInteger();
    /**
     * Set on the handler thread and consumed with getAndSet by the worker, so device ranking after
     * startup runs on the worker.
     */
    private final AtomicBoolean rescan = new AtomicBoolean();
    private final AtomicBoolean routeChanged = new AtomicBoolean();
    /**
     * Three frames cover the worker's pending frame, the published latest frame and one being
     * filled; when claim finds none free, offer drops its data.
     */
    private final Frame[] frames = {new Frame(), new Frame(), new Frame()};
    /**
     * Single-slot mailbox; getAndSet hands the displaced frame to exactly one caller, which
     * recycles it.
     */
    private final AtomicReference<Frame> latest = new AtomicReference<>();
    private final Thread worker = new Thread(this::play, "miretia-ktv-local-output");
    private volatile AudioDeviceInfo selected;
    /**
     * Lets a routing listener ignore callbacks that arrive after its track was released.
     */
    private volatile AudioTrack activeTrack;
    /**
     * Only touched on the worker thread, from open and release.
     */
    private AudioRouting.OnRoutingChangedListener activeRouteListener;
    private volatile boolean closed;
    /**
     * close unregisters only if registration succeeded.
     */
    private boolean registered;
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { rescanDevices(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { rescanDevices(); }
    };

    /**
     * With a null AudioManager nothing is registered, no device is selected and the worker never
     * starts, so offer returns at once. A failed registration is swallowed, leaving the startup
     * selection in place.
     */
    KtvLocalPlayout(AudioManager audio, Handler handler, boolean backingEnabled, boolean voiceEnabled) {
        this.audio = audio;
        this.handler = handler;
        this.backingEnabled = backingEnabled;
        this.voiceEnabled = voiceEnabled;
        if (audio == null) return;
        try {
            audio.registerAudioDeviceCallback(devices, handler);
            registered = true;
        } catch (RuntimeException ignored) {}
        updateDevice();
        worker.start();
    }

    private void rescanDevices() {
        rescan.set(true);
        LockSupport.unpark(worker);
    }

    /**
     * Picks the lowest-ranked output; a device ranked Integer.MAX_VALUE never becomes next, so
     * with no qualifying output the selection becomes null. An enumeration failure keeps whatever
     * best was found before it.
     */
    private void updateDevice() {
        if (closed) return;
        AudioDeviceInfo next = null;
        int bestRank = Integer.MAX_VALUE;
        try {
            for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int rank = routeRank(output.getType(), backingEnabled);
                // On a tie the already selected device wins: with a wired headset listed first and
                // a selected USB headset second, both rank 0, so the USB headset stays and no
                // switch occurs.
                if (rank < bestRank || (rank == bestRank && next != null && same(output, selected))) {
                    next = output;
                    bestRank = rank;
                }
            }
        } catch (RuntimeException ignored) {}
        // An unchanged selection skips clear, so a rescan that finds the same device keeps the
        // running track.
        if (same(next, selected)) return;
        selected = next;
        clear();
    }

    /**
     * Toggling bumps the revision so frames queued under the old setting are dropped and the track
     * is rebuilt.
     */
    void voiceEnabled(boolean enabled) {
        if (voiceEnabled == enabled) return;
        voiceEnabled = enabled;
        clear();
    }
    /**
     * Returns 0 with no selection, which supportsEarReturn rejects.
     */
    int outputType() {
        AudioDeviceInfo device = selected;
        return device == null ? 0 : device.getType();
    }
    /**
     * Voice is only mixed for wired or USB headsets.
     */
    boolean wantsVoice() { return voiceEnabled && supportsEarReturn(outputType()); }

    /**
     * Accepts sizes 1 to 480; voice may be null and is then zeroed, while backing is required when
     * hasBacking is set. Data is copied on the caller's thread before returning.
     */
    void offer(short[] voice, short[] backing, int size, boolean hasBacking) {
        if (closed || selected == null || size <= 0 || size > FRAME) return;
        // Without backing and without wanted voice there is nothing to play.
        if (!hasBacking && !wantsVoice()) return;
        if ((voice != null && voice.length < size) ||
                (hasBacking && (backing == null || backing.length < size))) return;
        Frame frame = claim();
        if (frame == null) return;
        // The revision is read before copying, so a clear during the copy leaves this frame
        // stamped with the old value and the worker drops it.
        frame.revision = revision.get();
        frame.producedAt = System.nanoTime();
        frame.size = size;
        frame.hasBacking = hasBacking;
        if (voice != null) System.arraycopy(voice, 0, frame.voice, 0, size);
        else Arrays.fill(frame.voice, 0, size, (short) 0);
        if (hasBacking) System.arraycopy(backing, 0, frame.backing, 0, size);
        // The newest frame always wins; an unconsumed older one goes back to the pool.
        recycle(latest.getAndSet(frame));
        LockSupport.unpark(worker);
    }

    private Frame claim() {
        for (Frame frame : frames) {
            if (frame.inUse.compareAndSet(false, true)) return frame;
        }
        return null;
    }

    private void recycle(Frame frame) { if (frame != null) frame.inUse.set(false); }

    /**
     * The revision is bumped first so the worker's pending frame also becomes unusable, then the
     * published frame is dropped.
     */
    void clear() {
        revision.incrementAndGet();
        recycle(latest.getAndSet(null));
        LockSupport.unpark(worker);
    }

    /**
     * Loop state: activeRevision starts at -1 so the first pass resets, bufferFrames is the target
     * queue depth in frames, and written counts frames of pending already written.
     */
    private void play() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        } catch (RuntimeException ignored) {}
        short[] output = new short[FRAME * CHANNELS];
        short[] silence = new short[FRAME * CHANNELS];
        WriteWindow window = new WriteWindow();
        AudioTrack track = null;
        int activeRevision = -1, bufferFrames = FRAME, written = 0;
        boolean audible = false;
        long retryAt = 0L, settleDeadline = 0L;
        Frame pending = null;
        try {
            while (!closed) {
                if (rescan.getAndSet(false)) updateDevice();
                int currentRevision = revision.get();
                AudioDeviceInfo route = selected;
                // A new revision discards the track and its window bookkeeping, since a new track
                // starts its own playback head.
                if (activeRevision != currentRevision) {
                    release(track);
                    window.reset();
                    activeRevision = currentRevision;
                    track = null;
                    audible = false;
                    retryAt = 0L;
                }
                // After a routing change, a track now routed away from the selection is muted at
                // once; if querying the route fails, the track is dropped.
                boolean routeSwitched = routeChanged.getAndSet(false);
                try {
                    if (routeSwitched && audible && track != null &&
                            !same(track.getRoutedDevice(), route)) {
                        setAudible(track, false);
                        audible = false;
                    }
                } catch (RuntimeException ignored) {
                    release(track);
                    window.reset();
                    track = null;
                    audible = false;
                }
                if (pending != null && !usable(pending, currentRevision)) {
                    recycle(pending);
                    pending = null;
                }
                // Taking a new frame restarts the written count.
                if (pending == null) {
                    pending = latest.getAndSet(null);
                    written = 0;
                }
                if (pending == null) {
                    // Idle wait; offer, clear and device rescans unpark the worker earlier.
                    LockSupport.parkNanos(this, 20_000_000L);
                    continue;
                }
                try {
                    if (route == null || !usable(pending, currentRevision)) {
                        recycle(pending);
                        pending = null;
                        continue;
                    }
                    long nowRealtime = SystemClock.elapsedRealtime();
                    // Open attempts are throttled to one per RETRY_MS; a null result waits out
                    // retryAt.
                    if (track == null && nowRealtime >= retryAt) {
                        retryAt = nowRealtime + RETRY_MS;
                        track = open(route);
                        if (track != null) {
                            bufferFrames = track.getBufferSizeInFrames();
                            // Headset tracks get a shorter queue target matching the buffer size
                            // open set; with a 192-frame burst that is 2*192+480 = 864 frames.
                            if (supportsEarReturn(route.getType())) {
                                bufferFrames = playoutLead(
                                        bufferFrames, hardwareBurstFrames());
                            }
                            activeTrack = track;
                            settleDeadline = SystemClock.elapsedRealtime() + RETRY_MS;
                        }
                    }
                    if (track == null || !usable(pending, currentRevision)) {
                        recycle(pending);
                        pending = null;
                        continue;
                    }
                    AudioDeviceInfo opened = track.getRoutedDevice();
                    // Re-checked after querying the route because clear or close may have run
                    // meanwhile.
                    if (closed || activeRevision != revision.get()) {
                        recycle(pending);
                        pending = null;
                        continue;
                    }
                    // Free space in the target depth; a playback head that moves backwards throws,
                    // and the handler below rebuilds the track.
                    int writable = window.available(track.getPlaybackHeadPosition(), bufferFrames);
                    if (!same(opened, route)) {
                        // Stay muted until the track reports the preferred route.
                        if (audible) {
                            setAudible(track, false);
                            settleDeadline = SystemClock.elapsedRealtime() + RETRY_MS;
                            audible = false;
                        }
                        // A route that never matches within RETRY_MS throws, so the track is
                        // rebuilt after the retry delay.
                        if (SystemClock.elapsedRealtime() >= settleDeadline)
                            throw new IllegalStateException("KTV output route did not settle");
                        int count = Math.min(FRAME, writable);
                        // Silence is written only while no routed device is reported; while routed
                        // elsewhere nothing is written, and the frame is dropped either way.
                        if (opened == null && count > 0) {
                            window.recordWrite(track.write(
                                    silence, 0, count * CHANNELS, AudioTrack.WRITE_NON_BLOCKING));
                        }
                        recycle(pending);
                        pending = null;
                        continue;
                    }
                    // Each matched pass pushes the settle deadline forward, so a later mismatch
                    // gets a full RETRY_MS.
                    settleDeadline = SystemClock.elapsedRealtime() + RETRY_MS;
                    // Voice depends on the device the track actually reports, not only the
                    // selection.
                    boolean voice = voiceEnabled && supportsEarReturn(opened.getType());
                    if (!voice && !pending.hasBacking) {
                        recycle(pending);
                        pending = null;
                        continue;
                    }
                    // Limited by both free space and the frame's unwritten remainder.
                    int count = Math.min(writable, pending.size - written);
                    if (count > 0) {
                        render(output, pending.voice, pending.backing,
                                pending.size, voice, pending.hasBacking);
                        if (closed || activeRevision != revision.get() ||
                                !usable(pending, currentRevision)) {
                            recycle(pending);
                            pending = null;
                            continue;
                        }
                        // The track is unmuted only once data is ready; the state is re-checked
                        // after the volume call and muted again if a clear raced it.
                        if (!audible) {
                            setAudible(track, true);
                            if (!closed && activeRevision == revision.get() &&
                                    usable(pending, currentRevision)) {
                                audible = true;
                            } else {
                                setAudible(track, false);
                                recycle(pending);
                                pending = null;
                                continue;
                            }
                        }
                        // Offsets are in interleaved shorts: written 200 and count 280 give offset
                        // 400 and length 560.
                        int sample = written * CHANNELS;
                        int length = count * CHANNELS;
                        // A non-blocking write may accept fewer samples; recordWrite returns the
                        // frames accepted and the rest is retried on the next pass.
                        written += window.recordWrite(track.write(output,
                                sample, length, AudioTrack.WRITE_NON_BLOCKING));
                    }
                    // Keep a partly written frame and retry shortly; drop it once fully written.
                    if (written >= pending.size) {
                        recycle(pending);
                        pending = null;
                    } else {
                        LockSupport.parkNanos(this, WRITE_RETRY_NS);
                    }
                } catch (RuntimeException failure) {
                    release(track);
                    track = null;
                    window.reset();
                    retryAt = SystemClock.elapsedRealtime() + RETRY_MS;
                    audible = false;
                    recycle(pending);
                    pending = null;
                }
            }
        } finally {
            recycle(pending);
            release(track);
        }
    }

    /**
     * Also rejects timestamps later than now.
     */
    private static boolean usable(Frame frame, int currentRevision) {
        return frame.revision == currentRevision && fresh(frame.producedAt, System.nanoTime());
    }

    /**
     * Volume serves as the mute; a failed set throws so the caller's handler rebuilds the track.
     */
    private static void setAudible(AudioTrack track, boolean audible) {
        if (track.setVolume(audible ? 1f : 0f) != AudioTrack.SUCCESS) {
            throw new IllegalStateException("KTV output volume unavailable");
        }
    }

    /**
     * Returns null when the minimum buffer size is invalid, the track fails to initialize or the
     * preferred device is refused. Headsets get game usage, low-latency mode and at least 2 frames
     * of buffer (3840 bytes), other outputs 4 frames (7680 bytes). Failures after build release
     * the track and rethrow.
     */
    private AudioTrack open(AudioDeviceInfo route) {
        int size = AudioTrack.getMinBufferSize(
                48_000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) return null;
        boolean phone = supportsEarReturn(route.getType());
        int bytes = Math.max(size, FRAME * CHANNELS * Short.BYTES * (phone ? 2 : 4));
        AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(phone ? AudioAttributes.USAGE_GAME
                                : AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(48_000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(bytes)
                .setTransferMode(AudioTrack.MODE_STREAM);
        if (phone && Build.VERSION.SDK_INT >= 26)
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        AudioTrack track = builder.build();
        try {
            if (track.getState() != AudioTrack.STATE_INITIALIZED ||
                    !track.setPreferredDevice(route)) { release(track); return null; }
            // Starts muted; the worker unmutes once the route matches.
            track.setVolume(0f);
            AudioRouting.OnRoutingChangedListener listener = updatedRoute -> {
                // Callbacks from a closed player or a replaced track are ignored.
                if (closed || activeTrack != track) return;
                routeChanged.set(true);
                LockSupport.unpark(worker);
            };
            track.addOnRoutingChangedListener(listener, handler);
            activeRouteListener = listener;
            if (phone) track.setBufferSizeInFrames(playoutLead(
                    track.getBufferCapacityInFrames(), hardwareBurstFrames()));
            // Playback can start once one frame, or the whole buffer if smaller, is queued.
            if (Build.VERSION.SDK_INT >= 31)
                track.setStartThresholdInFrames(Math.min(FRAME, track.getBufferSizeInFrames()));
            track.play();
            return track;
        } catch (RuntimeException failure) {
            release(track);
            throw failure;
        }
    }
    /**
     * Falls back to 240 when the property is missing or not a number.
     */
    private int hardwareBurstFrames() {
        try {
            return Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        } catch (RuntimeException ignored) {
            return 240;
        }
    }

    /**
     * The burst is clamped to 96..240 and the lead is two bursts plus one frame, capped by
     * capacity and at least 1: burst 48 gives 96*2+480 = 672, and capacity 500 then gives 500.
     */
    static int playoutLead(int capacity, int burstFrames) {
        int burst = Math.max(96, Math.min(240, burstFrames));
        return Math.max(1, Math.min(capacity, burst * 2 + FRAME));
    }

    /**
     * Mixes voice at 0.54 and backing at 0.64, clamps to 16 bits and copies the sample to both
     * channels; voice and backing of 30000 give 16200+19200 = 35400, clamped to 32767.
     */
    static void render(short[] out, short[] voice, short[] backing, int size,
                       boolean includeVoice, boolean includeBacking) {
        for (int index = 0; index < size; index++) {
            float sum = (includeVoice ? voice[index] * 0.54f : 0f) +
                    (includeBacking ? backing[index] * 0.64f : 0f);
            int mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum)));
            int sample = (short) mixed;
            out[index * CHANNELS + 1] = out[index * CHANNELS] = (short) sample;
        }
    }

    /**
     * Lower is preferred; headsets always rank 0, and without backing every other output ranks
     * Integer.MAX_VALUE and so is never selected.
     */
    private static int routeRank(int type, boolean hasBacking) {
        if (supportsEarReturn(type)) return 0;
        if (!hasBacking) return Integer.MAX_VALUE;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 1;
        if (type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return 2;
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return 3;
        return Integer.MAX_VALUE;
    }

    /**
     * Devices are matched by id; two nulls count as equal.
     */
    private static boolean same(AudioDeviceInfo left, AudioDeviceInfo right) {
        return left == null || right == null ? left == right : left.getId() == right.getId();
    }

    private static void silence(AudioTrack track) {
        if (track != null) try { track.setVolume(0f); } catch (RuntimeException ignored) {}
    }

    /**
     * activeTrack is cleared first so routing callbacks still queued for this track are ignored;
     * each step's failure is swallowed so release always reaches track.release.
     */
    private void release(AudioTrack track) {
        if (track == null) return;
        if (activeTrack == track) activeTrack = null;
        AudioRouting.OnRoutingChangedListener listener = activeRouteListener;
        activeRouteListener = null;
        if (listener != null) try { track.removeOnRoutingChangedListener(listener); }
        catch (RuntimeException ignored) {}
        silence(track);
        try { track.release(); } catch (RuntimeException ignored) {}
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        clear();
        if (registered) {
            try { audio.unregisterAudioDeviceCallback(devices); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Rejects timestamps in the future as well as those older than 22 ms.
     */
    static boolean fresh(long producedAt, long now) {
        return now >= producedAt && now - producedAt <= MAX_AGE_NS;
    }

    static boolean supportsEarReturn(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    static boolean wireless(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    /**
     * Estimates frames still queued in the track by adding write counts and subtracting playback
     * head progress; with 864 queued and the head advanced by 240, 624 remain and a depth of 864
     * leaves 240 writable.
     */
    static final class WriteWindow {
        private int playbackHead, queued;
        int available(int playbackHead, int bufferFrames) {
            int played = playbackHead - this.playbackHead;
            if (played < 0) throw new IllegalStateException("KTV playback head reset");
            this.playbackHead = playbackHead;
            queued = Math.max(0, queued - played);
            return Math.max(0, bufferFrames - queued);
        }
        int recordWrite(int samples) {
            // A negative result, which is an error code from write, or a partial stereo frame
            // throws.
            if (samples < 0 || samples % CHANNELS != 0)
                throw new IllegalStateException("KTV output write unavailable");
            int frames = samples / CHANNELS;
            queued += frames;
            return frames;
        }
        void reset() { playbackHead = queued = 0; }
    }
}
