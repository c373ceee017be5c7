/*
 * Synthesizes a stereo tone pair from a fixed list of frequencies and streams it on a background
 * thread; it also synthesizes and plays a short knock sound. action() checks a JSON request, stops
 * any earlier playback, takes transient audio focus and starts a worker running generate(). stop()
 * and focus loss end playback. The generation counter is what they share: every start and every
 * stop increments it, and a worker keeps writing only while its captured value still matches.
 */
package com.miretia.nativev3.miniapp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** 仅播放内置频率合成的音频。 */
public final class LightAppAudio {
    private final AudioManager manager;
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicInteger generation = new AtomicInteger();
    private volatile AudioTrack track;
    private Thread worker;
    /**
     * Linear gain from 0.0 to 0.6, read for every sample, so a volume request changes a running
     * tone within the current buffer.
     */
    private volatile double volume = .35;
    private final AudioManager.OnAudioFocusChangeListener focus;

    public LightAppAudio(Context context) {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus-loss codes are negative, so any loss, transient or permanent, ends playback, while
        // focus gains are ignored.
        focus = change -> { if (change < 0) stop(); };
    }

    public synchronized JSONObject action(JSONObject request) throws Exception {
        String operation = request.optString("operation");
        if (operation.equals("stop")) { stop(); return new JSONObject().put("playing", false); }
        // Example: volume 80 is clamped to 60, stored as 0.6 and answered as 60; this works
        // whether or not a tone is playing.
        if (operation.equals("volume")) { volume = safeVolume(request.optDouble("volume", 35)) / 100.0; return new JSONObject().put("volume", Math.round(volume * 100)); }
        if (!operation.equals("start")) throw new IllegalArgumentException("音频操作无效");
        int frequency = request.optInt("frequency", 528);
        if (!Arrays.asList(174, 285, 396, 417, 528, 639, 741, 852).contains(frequency)) throw new IllegalArgumentException("频率无效");
        double beat = request.optDouble("beat", 7.0);
        if (!Double.isFinite(beat) || beat < 0 || beat > 20) throw new IllegalArgumentException("差拍无效");
        int durationMinutes = request.optInt("durationMinutes", 20);
        if (durationMinutes < 1 || durationMinutes > 120) throw new IllegalArgumentException("时长无效");
        // Stopping first invalidates the previous worker's generation, so it stops writing before
        // a new worker starts.
        stop();
        if (manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            throw new IllegalStateException("当前音频输出不可用");
        volume = safeVolume(request.optDouble("volume", 35)) / 100.0;
        running.set(true);
        int gen = generation.incrementAndGet();
        worker = new Thread(() -> generate(frequency, beat, durationMinutes, gen), "lightapp-audio");
        worker.start();
        return new JSONObject().put("playing", true).put("frequency", frequency).put("durationMinutes", durationMinutes);
    }

    private void generate(int frequency, double beat, int durationMinutes, int gen) {
        AudioTrack current = null;
        try {
            int sampleRate = 24000;
            current = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(Math.max(8192, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
            // A stop or a new start may have arrived while the track was being built; returning
            // here still releases the track in finally.
            if (gen != generation.get()) return;
            track = current;
            current.play();
            short[] out = new short[2048];
            // 20 minutes gives 20 × 24000 × 60 = 28,800,000 frames; out holds 1024 stereo frames
            // for each write.
            long total = (long) durationMinutes * sampleRate * 60; long i = 0; double noise = 0;
            while (running.get() && gen == generation.get() && i < total) {
                for (int n = 0; n < out.length; n += 2, i++) {
                    // Linear ramp over 12000 frames (0.5 s) at both ends; for example, i = 6000
                    // gives 0.5, and mid-stream the value is capped at 1.
                    double fade = Math.min(1, Math.min(i / 12000.0, (total - i) / 12000.0));
                    // One-pole low-pass of uniform noise; as a weighted average of values in [-1,
                    // 1] it stays within [-1, 1].
                    noise = noise * .96 + (Math.random() * 2 - 1) * .04;
                    double tone = Math.sin(2 * Math.PI * i * frequency / sampleRate) * .50;
                    // The right channel is offset by beat Hz, for example 528 and 535 with the
                    // default beat of 7.
                    double beatTone = Math.sin(2 * Math.PI * i * (frequency + beat) / sampleRate) * .50;
                    // The peak stays bounded at (0.5 + 0.12) × 0.6 × 11000 ≈ 4092, well inside the
                    // 16-bit range.
                    double mix = fade * volume * 11000.0;
                    out[n] = (short) ((tone + noise * .12) * mix);
                    out[n + 1] = (short) ((beatTone + noise * .12) * mix);
                }
                if (current.write(out, 0, out.length) < 0) break;
            }
        } catch (RuntimeException error) {
            // 播放器不可用时仅结束本次播放。
        } finally {
            AudioTrack owned = current;
            if (owned != null) { try { owned.stop(); } catch (Exception ignored) { } owned.release(); }
            if (track == owned) track = null;
            // Only the newest session clears the flag and abandons focus, so a stale worker that
            // finishes late cannot cancel a newer tone.
            if (gen == generation.get()) { running.set(false); manager.abandonAudioFocus(focus); }
        }
    }

    private static double safeVolume(double value) {
        // Clamps to 0–60 percent; NaN or infinite input falls back to 35.
        return Double.isFinite(value) ? Math.max(0, Math.min(60, value)) : 35.0;
    }

    /** 木鱼敲击的内置短音；持续音频播放时不发声。 */
    public void strike() {
        if (running.get()) return;
        new Thread(() -> {
            AudioTrack drum = null;
            try {
                // 150 ms at 24 kHz is 3600 mono samples, which is 7200 bytes for the static
                // buffer.
                int sampleRate = 24000, frames = sampleRate * 150 / 1000;
                short[] out = new short[frames];
                for (int i = 0; i < frames; i++) {
                    double t = (double) i / sampleRate;
                    // exp(-40t) falls to about 0.25% by the end of the 150 ms clip.
                    double env = Math.exp(-t * 40);
                    double body = Math.sin(2 * Math.PI * 660 * t) + 0.35 * Math.sin(2 * Math.PI * 1100 * t);
                    // The peak is at most 1.35 × 6500 = 8775, so the cast to short does not wrap.
                    out[i] = (short) (body * env * 6500);
                }
                drum = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, out.length * 2, AudioTrack.MODE_STATIC);
                // Sleeping 180 ms lets the 150 ms clip finish before finally releases the track.
                drum.write(out, 0, out.length); drum.play(); Thread.sleep(180);
            } catch (Exception ignored) { } finally { if (drum != null) drum.release(); }
        }, "lightapp-woodfish").start();
    }

    public synchronized void stop() {
        generation.incrementAndGet(); running.set(false);
        // Pause and flush silence output at once instead of waiting for the worker to notice the
        // flag.
        AudioTrack current = track; if (current != null) { try { current.pause(); current.flush(); } catch (Exception ignored) { } }
        Thread thread = worker; worker = null;
        // Waits up to 300 ms for the worker to release its track, and skips the wait when called
        // on the worker thread itself.
        if (thread != null && thread != Thread.currentThread()) { try { thread.join(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        manager.abandonAudioFocus(focus);
    }
}
