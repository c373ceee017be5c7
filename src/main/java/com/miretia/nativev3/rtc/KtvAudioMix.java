/*
 * Processes capture audio in place, one sample at a time. Each microphone sample passes through
 * KtvVocalTone, a presence boost, an envelope-driven level control, and a reverb built from four
 * comb filters, two all-pass stages and an early-reflection line. The backing sample is scaled by
 * a smoothed gain, ducked by up to 18% while the voice envelope is high, added in, and
 * soft-limited back to 16-bit. All filter history lives in the instance and carries over from call
 * to call.
 */
package com.miretia.nativev3.rtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Applies tone, level control and reverb to the microphone voice and mixes in the ducked backing track.
 * Voice details live in {@link KtvVocalTone}. */
final class KtvAudioMix {
    private static final float PCM_SCALE = 32768f;
    private static final float VOICE_THRESHOLD = .19f;
    private static final float ENVELOPE_ATTACK = .0052f, ENVELOPE_RELEASE = .00023f;
    private static final float PRESENCE_LOW_PASS = .198f;
    private static final float PRESENCE = .18f;
    private final KtvVocalTone tone = new KtvVocalTone();
    private final Comb[] reflections = {
        new Comb(1_139), new Comb(1_511), new Comb(1_901), new Comb(2_251)
    };
    private final AllPass firstDiffuser = new AllPass(229), secondDiffuser = new AllPass(347);
    private final float[] early = new float[887];
    private float backingGain = KtvSoundSettings.DEFAULT.backingPercent / 100f;
    private float wet = .34f, envelope, brightness;
    private int earlyIndex;
    /**
     * Records the previous mute state so history is cleared only on entering mute.
     */
    private boolean wasMuted;

    void process(ByteBuffer audio, int offset, int frames, short[] backing, int backingOffset,
            boolean muted, KtvSoundSettings settings) {
        process(audio, offset, frames, backing, backingOffset, muted, settings, null, 0);
    }

    void process(ByteBuffer audio, int offset, int frames, short[] backing, int backingOffset,
            boolean muted, KtvSoundSettings settings, short[] voiceOut, int voiceOffset) {
        // Native order makes getShort and putShort use the platform's byte order.
        audio.order(ByteOrder.nativeOrder());
        if (muted && !wasMuted) clearVocalHistory();
        wasMuted = muted;
        float targetBacking = settings.backingPercent / 100f;
        // NATURAL gives no reverb, STAGE gives 0.53, and any other ambience gives 0.34.
        float targetWet = settings.ambience == KtvSoundSettings.Ambience.NATURAL ? 0f
                : settings.ambience == KtvSoundSettings.Ambience.STAGE ? .53f : .34f;
        for (int frame = 0; frame < frames; frame++) {
            // offset and frame count samples; each sample takes 2 bytes.
            int at = (offset + frame) * 2;
            // One-pole glide of 0.25% per sample: after 480 samples, about 70% of a step has been
            // covered.
            backingGain += (targetBacking - backingGain) * .0025f;
            wet += (targetWet - wet) * .0025f;
            float voice = muted ? 0f : vocal(audio.getShort(at) / PCM_SCALE);
            if (voiceOut != null) voiceOut[voiceOffset + frame] = pcmSample(voice);
            float music = backing == null ? 0f : backing[backingOffset + frame] / PCM_SCALE;
            // Ducking starts when the envelope passes 0.045 and caps at 0.18: an envelope of 0.3
            // gives 0.255 × 0.7 ≈ 0.18.
            float duck = Math.min(.18f, Math.max(0f, (envelope - .045f) * .7f));
            audio.putShort(at, pcmSample(voice + music * backingGain * (1 - duck)));
        }
    }

    private float vocal(float input) {
        float lifted_voice = tone.process(input);
        // brightness is a low-passed copy of the voice; the difference from it is the high band,
        // boosted by PRESENCE.
        brightness += (lifted_voice - brightness) * PRESENCE_LOW_PASS;
        float present = lifted_voice + (lifted_voice - brightness) * PRESENCE;
        float level = Math.abs(present);
        envelope += (level > envelope ? ENVELOPE_ATTACK : ENVELOPE_RELEASE) * (level - envelope);
        // Above 0.19, the excess is scaled by 0.36: an envelope of 0.5 gives (0.19 + 0.1116) / 0.5
        // ≈ 0.60 gain.
        float control = envelope > VOICE_THRESHOLD
                ? (VOICE_THRESHOLD + (envelope - VOICE_THRESHOLD) * .36f) / envelope : 1f;
        float level_controlled = present * control * 1.1f;
        float tail = 0;
        for (Comb reflection : reflections) tail += reflection.apply(level_controlled);
        tail = secondDiffuser.apply(firstDiffuser.apply(tail * .35f));
        // Reads a tap 449 samples behind the write position, wrapping around the 887-sample ring.
        int old = earlyIndex - 449;
        if (old < 0) old += early.length;
        float space = early[old] * .35f + early[earlyIndex] * .24f;
        early[earlyIndex] = level_controlled;
        if (++earlyIndex == early.length) earlyIndex = 0;
        return level_controlled + wet * (space + tail);
    }

    private void clearVocalHistory() {
        tone.reset();
        envelope = brightness = 0;
        for (Comb reflection : reflections) reflection.clear();
        firstDiffuser.clear(); secondDiffuser.clear();
        java.util.Arrays.fill(early, 0);
        earlyIndex = 0;
    }

    /**
     * Feedback comb: output is delayed by the buffer length, with one-pole damping inside the
     * feedback loop.
     */
    private static final class Comb {
        private final float[] delay; private int index;
        private float damped;
        Comb(int length) { delay = new float[length]; }
        float apply(float input) {
            float out = delay[index];
            damped += (out - damped) * .37f;
            delay[index] = input + damped * .67f;
            if (++index == delay.length) index = 0;
            return out;
        }

        void clear() { java.util.Arrays.fill(delay, 0); index = 0; damped = 0; }
    }

    /**
     * All-pass diffuser with gain 0.52, reusing its delay buffer as a ring.
     */
    private static final class AllPass {
        private final float[] delay; private int index; private static final float gain = .52f;
        AllPass(int length) { delay = new float[length]; }
        float apply(float input) {
            float delayed = delay[index];
            float out = delayed - gain * input;
            delay[index] = input + gain * out;
            if (++index == delay.length) index = 0;
            return out;
        }

        void clear() { java.util.Arrays.fill(delay, 0); index = 0; }
    }

    private static short pcmSample(float value) {
        return (short) Math.round(limit(value) * PCM_SCALE);
    }

    /**
     * Soft knee above 0.8: the excess maps to excess × 0.17 / (excess + 0.17), so 1.0 becomes 0.8
     * + 0.092 ≈ 0.89, and output stays below 0.97.
     */
    private static float limit(float value) {
        float threshold = .80f, magnitude = Math.abs(value);
        if (magnitude <= threshold) return value;
        float excess = magnitude - threshold;
        float knee = threshold + excess * .17f / (excess + .17f);
        return Math.copySign(knee, value);
    }
}
