package com.miretia.nativev3.rtc;

import android.media.AudioFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Plays one remote audio track through the audio device module as 48 kHz mono PCM. */
final class GroupRelayAudio implements JavaAudioDeviceModule.AudioBufferCallback {
    static final int RATE = 48_000;
    private final short[] queue = new short[6000]; // About 125 ms of mono PCM at 48 kHz.
    private int head, size;
    private long nextTick;
    private volatile AudioTrack source;
    private AudioTrackSink sink;

    /**
     * Binds to the given remote audio track. Only one track may drive playback.
     * Binding the same track is idempotent and keeps buffered samples; binding a
     * different track clears the queue.
     */
    void bind(AudioTrack track) {
        // source is cleared before the old sink is removed, so in-flight deliveries from the old
        // track fail the check and are dropped.
        AudioTrack previous = source;
        if (previous == track) return;
        source = null;
        if (previous != null) previous.removeSink(sink);
        synchronized (this) {
            size = 0;
            head = 0;
        }
        sink = null;
        if (track == null) return;
        // The lambda holds the track it was bound to and compares it with source under the lock.
        // Samples from a replaced track never enter the queue.
        sink = (buffer, bitsPerSample, rate, channels, samples, timestampMs) -> {
            // Serialise sink delivery with the playback read and rebinding.
            synchronized (this) {
                if (source == track) {
                    enqueue(buffer, bitsPerSample, rate, channels, samples);
                }
            }
        };
        source = track;
        track.addSink(sink);
    }

    void unbind(AudioTrack track) { if (source == track) bind(null); }

    /** Downmixes and resamples 16-bit PCM to 48 kHz mono, dropping the oldest samples when full. */
    synchronized void enqueue(ByteBuffer input, int bitsPerSample, int rate, int channels, int samples) {
        // Accept only 16-bit PCM within sane rate, channel and length bounds.
        if (bitsPerSample != 16 || rate < 8_000 || rate > 96_000
                || channels < 1 || channels > 8 || samples <= 0
                || samples > input.remaining() / 2 / channels) return;
        input.order(ByteOrder.nativeOrder());
        // Resamples by taking the nearest earlier input sample: 441 samples at 44.1 kHz become
        // 480.
        int output = (int) ((long) samples * RATE / rate);
        for (int i = 0; i < output; i++) {
            // Reads with absolute indices, so the input buffer's position never moves.
            int source = input.position() + (int) ((long) i * rate / RATE) * channels * 2;
            int total = 0;
            // Averages the channels into one mono sample.
            for (int channel = 0; channel < channels; channel++) total += input.getShort(source + channel * 2);
            // When full, the oldest sample is dropped so the newest audio is kept.
            if (size == queue.length) {
                head = (head + 1) % queue.length;
                size--;
            }
            queue[(head + size++) % queue.length] = (short) (total / channels);
        }
    }

    @Override
    public long onBuffer(
            ByteBuffer target, int format, int channels, int rate, int samples, long deviceTimeNs) {
        // Pace calls to one every 10 ms of monotonic time.
        long now = System.nanoTime();
        if (nextTick > now) LockSupport.parkNanos(nextTick - now);
        now = System.nanoTime();
        // If more than 1 ms behind, timing restarts from now instead of catching up in a burst of
        // calls.
        nextTick = Math.max(now - 1_000_000L, nextTick) + 10_000_000L;
        synchronized (this) {
            ((Buffer) target).clear();
            target.order(ByteOrder.nativeOrder());
            // Queued samples are used only for 16-bit mono at 48 kHz. Otherwise, and once the
            // queue runs out, the buffer is filled with silence.
            if (format == AudioFormat.ENCODING_PCM_16BIT && channels == 1 && rate == RATE) {
                while (target.remaining() >= 2 && size > 0) {
                    target.putShort(queue[head]);
                    head = (head + 1) % queue.length;
                    size--;
                }
            }
            while (target.hasRemaining()) target.put((byte) 0);
            ((Buffer) target).rewind();
            // The returned timestamp is the time this buffer was filled.
            return now;
        }
    }
}
