/*
 * Mixes decoded accompaniment audio into WebRTC's captured microphone buffers as they pass
 * through. play() installs a Track whose own thread decodes a compressed or WAV source into
 * 480-sample frames on a bounded queue. onBuffer runs on the audio thread, takes frames from
 * whichever Track is current, runs them through KtvAudioMix into the capture buffer, and passes
 * voice and backing to the local publisher. The track reference is the handoff point: swapping it
 * cancels the old Track. Started and buffering callbacks run on the given executor and are dropped
 * once their Track is no longer current.
 */
package com.miretia.nativev3.rtc;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.audio.JavaAudioDeviceModule;

/** Mixes a bounded, buffered accompaniment queue into the recorded microphone audio. */
final class KtvAccompaniment implements JavaAudioDeviceModule.AudioBufferCallback, AutoCloseable {
    /**
     * FRAME is 480 samples, which is 10 ms at the 48 kHz that onBuffer requires. PREBUFFER and
     * REBUFFER are queued frame counts: 12 frames (120 ms) before first playback and 55 frames
     * (550 ms) after a stall.
     */
    private static final int FRAME = 480, PREBUFFER = 12, REBUFFER = 55;

    interface Listener {
        default void buffering(boolean waiting, long positionMillis) {}
        void started();
        void finished(boolean error);
    }

    /**
     * size counts the valid samples, which can be below FRAME for the last WAV frame or the final
     * flushed frame.
     */
    private static final class Frame { final short[] pcm = new short[FRAME]; int size; }

    private final Context context;
    private final Executor callbacks;
    private final KtvBackingSource.Connections connections;
    private final KtvPublisherAudio local;
    private final AtomicReference<Track> track = new AtomicReference<>();
    private final KtvAudioMix broadcastMix = new KtvAudioMix();
    /**
     * Per-chunk scratch arrays used only on the audio thread; chunks never exceed FRAME samples.
     */
    private final short[] localVoice = new short[FRAME];
    private final short[] localBacking = new short[FRAME];
    /**
     * Volatile because control methods write these and the audio thread reads them.
     */
    private volatile boolean closed, micMuted;
    private volatile KtvSoundSettings sound = KtvSoundSettings.DEFAULT;

    KtvAccompaniment(Context context, Executor callbacks, KtvPublisherAudio local) {
        this(context, callbacks, local, url -> (HttpURLConnection) url.openConnection());
    }

    KtvAccompaniment(Context context, Executor callbacks, KtvPublisherAudio local,
            KtvBackingSource.Connections connections) {
        this.context = context.getApplicationContext(); this.callbacks = callbacks;
        this.local = local; this.connections = connections;
    }

    @Override public long onBuffer(ByteBuffer audio, int bits, int channels, int rate, int capacity, long time) {
        // Buffers that cannot be written in place are returned untouched.
        if (capacity < 2 || capacity > audio.limit() || audio.isReadOnly()) return time;
        Track active = track.get();
        boolean muted = micMuted || closed;
        KtvSoundSettings settings = sound;
        // Only 16-bit mono 48 kHz audio with an even byte count is mixed. Any other format is
        // zeroed while muted or closed and otherwise passes through unchanged.
        if (bits != AudioFormat.ENCODING_PCM_16BIT || channels != 1
                || rate != 48000 || (capacity & 1) != 0) {
            if (muted) for (int i = 0; i < capacity; i++) audio.put(i, (byte) 0);
            return time;
        }
        // capacity is in bytes, so 960 bytes gives 480 samples, which is one chunk.
        int samples = capacity / 2;
        for (int done = 0; done < samples; ) {
            int chunk = Math.min(samples - done, FRAME);
            // A null voice array tells process and playLocal that no voice is captured for this
            // chunk.
            short[] voice = muted || !local.wantsVoice() ? null : localVoice;
            boolean played = false;
            for (int mixed = 0; mixed < chunk; ) {
                int want = chunk - mixed, count = 0;
                // Re-reading track here lets a replaced or cancelled Track stop contributing
                // partway through a buffer.
                if (active != null && active == track.get() && !active.cancelled.get())
                    count = active.mix(audio, done + mixed, want, muted, settings, voice, mixed);
                // mix can return fewer samples than requested when a frame runs out, so the loop
                // asks again for the rest.
                if (count > 0) { mixed += count; played = true; continue; }
                // With no backing ready, the remainder still goes through the voice effects with
                // null backing, and localBacking is zeroed there.
                Arrays.fill(localBacking, mixed, mixed + want, (short) 0);
                broadcastMix.process(audio, done + mixed, want, null, 0, muted, settings, voice, mixed);
                mixed += want;
            }
            // played reports whether any backing sample reached this chunk.
            local.playLocal(voice, localBacking, chunk, played);
            done += chunk;
        }
        return time;
    }

    void play(Uri source, long startMillis, Listener listener) {
        if (closed) return;
        // The replacement becomes current before the old Track is closed, so the old Track's late
        // callbacks see it is no longer current.
        Track replacement = new Track(source, startMillis, listener), old = track.getAndSet(replacement);
        if (old != null) { old.close(); local.clearLocal(); }
        replacement.decode.start();
    }
    boolean playing() { return track.get() != null; }
    long positionMs() { Track current = track.get(); return current == null ? 0L
            : current.startMs + current.consumed.get() * 1000L / 48000L; }
    boolean started() { Track current = track.get(); return current != null && current.consumed.get() > 0; }
    void microphoneMuted(boolean muted) { micMuted = muted; }
    void sound(KtvSoundSettings settings) { sound = settings; }
    void stop() { Track old = track.getAndSet(null); if (old != null) { old.close(); local.clearLocal(); } }
    /**
     * closed is set before stopping so that later play calls do nothing and onBuffer zeroes the
     * voice.
     */
    @Override public void close() { closed = true; stop(); }

    /**
     * A single playback. The decode thread fills decoded and the audio thread drains it, returning
     * used frames through reused. building is touched only by the decode thread; pending,
     * pendingOffset and buffering only by the audio thread.
     */
    private final class Track {
        final Uri uri;
        final Listener listener;
        final long startMs;
        final AtomicLong consumed = new AtomicLong();
        final AtomicBoolean cancelled = new AtomicBoolean(), ending = new AtomicBoolean();
        /**
         * decoded holds up to 100 frames (1 s). When reused is full, offer discards the frame;
         * when it is empty, frame() allocates a new one.
         */
        final ArrayBlockingQueue<Frame> decoded = new ArrayBlockingQueue<>(100), reused = new ArrayBlockingQueue<>(102);
        final Thread decode = new Thread(this::decodeTrack, "miretia-ktv-decode");
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        volatile boolean eos;
        private boolean buffering;
        private Frame building;
        private Frame pending;
        private int pendingOffset;

        Track(Uri source, long start, Listener target) {
            uri = source; listener = target; startMs = start;
        }

        void decodeTrack() {
            try {
                String cid = KtvBackingSource.compressedId(uri);
                // Compressed decoding is tried when an id exists. A false result means nothing was
                // queued, so the WAV path can start cleanly.
                if (cid.isEmpty() || !decodeCompressed(cid)) decodeWave();
                // eos is set only after the last put, so an empty queue with eos set means the
                // track really ended.
                eos = true;
            } catch (IOException | RuntimeException | InterruptedException error) {
                // Failures after cancellation come from the interrupt or disconnect in close() and
                // are not reported.
                if (!cancelled.get()) finish(this, true);
            } finally { disconnect(); }
        }
        boolean decodeCompressed(String cid) throws IOException, InterruptedException {
            // A lock per id serializes decoders of the same source. Waiting for it is
            // interruptible, so close() can end the wait.
            ReentrantLock lock = KtvBackingSource.lock(cid);
            lock.lockInterruptibly();
            try (KtvBackingSource source = new KtvBackingSource(context, cid, connection, cancelled, connections)) {
                KtvCompressedPcm.decode(source, startMs, cancelled, this::append);
                source.ensureNoReadFailure();
                // A decode that produced no samples at all counts as a failure.
                if (consumed.get() == 0 && decoded.isEmpty() && building == null)
                    throw new IOException("No decoded accompaniment samples");
                flush();
                return true;
            } catch (IOException | RuntimeException | LinkageError failure) {
                // Falling back to WAV is allowed only if nothing has been queued or played yet.
                // Otherwise the error becomes fatal, and any partial building frame is discarded
                // before the fallback.
                if (consumed.get() != 0 || !decoded.isEmpty())
                    throw new IOException("Compressed accompaniment interrupted", failure);
                building = null; return false;
            } finally { disconnect(); lock.unlock(); }
        }
        private void append(short value) throws InterruptedException {
            if (building == null) building = frame();
            building.pcm[building.size++] = value;
            if (building.size == FRAME) flush();
        }

        private void flush() throws InterruptedException {
            if (building == null) return;
            // put blocks while 100 frames are waiting, which paces decoding to playback; close()'s
            // interrupt ends the wait.
            decoded.put(building);
            building = null;
        }

        private Frame frame() {
            Frame value = reused.poll();
            if (value == null) return new Frame();
            value.size = 0; return value;
        }

        void decodeWave() throws IOException, InterruptedException {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(open(uri, this)))) {
                int tail = KtvPcm.readWave(input);
                // readWave gives the sample count and seekFrames the number skipped to reach
                // startMs; their difference is what remains to play.
                int remaining = tail - KtvPcm.seekFrames(input, tail, startMs);
                byte[] raw = new byte[FRAME * 2];
                while (remaining > 0 && !cancelled.get()) {
                    int value = Math.min(remaining, FRAME);
                    input.readFully(raw, 0, value * 2);
                    Frame next = frame(); next.size = value;
                    for (int i = 0; i < value; i++)
                        next.pcm[i] = (short) ((raw[i * 2] & 255) | (raw[i * 2 + 1] << 8));
                    decoded.put(next);
                    remaining -= value;
                }
            }
        }

        /**
         * Returns the samples produced, or 0. A new frame is taken at end of stream, at first
         * start once 12 frames wait, during normal play, or when resuming from a stall once 55
         * frames wait.
         */
        int mix(ByteBuffer out, int offset, int frames, boolean muted, KtvSoundSettings settings,
                short[] voiceOut, int voiceOffset) {
            long position = consumed.get();
            if (pending == null && (eos || (position == 0 ? decoded.size() >= PREBUFFER
                    : (!buffering || decoded.size() >= REBUFFER)))) { pending = decoded.poll(); pendingOffset = 0; }
            if (pending == null) {
                // With no frame ready, the end of stream triggers finish exactly once through
                // ending. An underrun mid-play switches to buffering instead.
                if (eos && decoded.isEmpty() && ending.compareAndSet(false, true))
                    callbacks.execute(() -> finish(this, false));
                else if (!eos && position > 0 && !buffering) updateBuffering(true);
                return 0;
            }
            if (buffering) updateBuffering(false);
            int count = Math.min(frames, pending.size - pendingOffset);
            // The raw backing is copied at the chunk index for local monitoring, separately from
            // the broadcast mix.
            System.arraycopy(pending.pcm, pendingOffset, localBacking, voiceOffset, count);
            broadcastMix.process(out, offset, count, pending.pcm, pendingOffset,
                    muted, settings, voiceOut, voiceOffset);
            pendingOffset += count;
            // getAndAdd returns 0 only for the first samples, so started fires once.
            if (consumed.getAndAdd(count) == 0)
                callbacks.execute(() -> { if (KtvAccompaniment.this.track.get() == this) listener.started(); });
            // An exhausted frame goes back to the pool for the decoder to refill.
            if (pendingOffset == pending.size) { reused.offer(pending); pending = null; }
            return count;
        }

        void updateBuffering(boolean waiting) {
            buffering = waiting;
            long position = startMs + consumed.get() * 1000L / 48000L;
            callbacks.execute(() -> { if (KtvAccompaniment.this.track.get() == this)
                listener.buffering(waiting, position); });
        }
        void close() {
            // The compare-and-set makes repeated close calls do nothing.
            if (!cancelled.compareAndSet(false, true)) return;
            decode.interrupt(); disconnect();
        }
        void disconnect() {
            HttpURLConnection old = connection.getAndSet(null);
            if (old != null) try { old.disconnect(); } catch (RuntimeException ignored) {}
        }
    }

    private InputStream open(Uri source, Track active) throws IOException {
        if (source == null) throw new IOException("Missing track");
        // Remote tracks are accepted only over https from one fixed host, with no user info or
        // fragment, on the default port.
        if ("https".equals(source.getScheme()) && "tracks.example".equals(source.getHost())
                && source.getUserInfo() == null && source.getFragment() == null
                && (source.getPort() == -1 || source.getPort() == 443)) {
            HttpURLConnection connection = connections.open(new URL(source.toString()));
            active.connection.set(connection);
            // The connection is published before the cancelled check, so a racing close() either
            // disconnects it or is caught here.
            if (active.cancelled.get()) { active.disconnect(); throw new IOException("Track replaced"); }
            // Redirects are off, so the stream cannot move away from the checked host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(9000); connection.setReadTimeout(9000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Track unavailable");
            return connection.getInputStream();
        }
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(source.getScheme())
                && context.getPackageName().equals(source.getHost())) {
            InputStream input = context.getContentResolver().openInputStream(source);
            if (input != null) return input;
        }
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme()) && source.getPath() != null) {
            // Canonical paths resolve ".." and links before checking that the file sits strictly
            // under the cache directory.
            File file = new File(source.getPath()).getCanonicalFile();
            File root = context.getCacheDir().getCanonicalFile();
            if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile())
                return new FileInputStream(file);
        }
        throw new IOException("Unapproved track source");
    }

    private void finish(Track expected, boolean error) {
        // Only the current Track can finish it, and only once; a stop or replacement that already
        // cleared it wins.
        if (!track.compareAndSet(expected, null)) return;
        expected.close();
        callbacks.execute(() -> expected.listener.finished(error));
    }

}
