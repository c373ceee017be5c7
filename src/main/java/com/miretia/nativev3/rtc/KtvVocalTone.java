/*
 * Shapes a stream of vocal samples one at a time, splitting each into a one-pole low band and its
 * residual high band. The high band is scaled by a slow sibilance gain, and the sum by a gain tied
 * to a running noise-floor estimate. All of this is state carried between calls, so samples must
 * arrive in stream order.
 */
package com.miretia.nativev3.rtc;

/** Per-sample vocal tone shaping: removes DC, tames sibilance and lowers gain near the noise floor. */
final class KtvVocalTone {
    private static final float MIN_FLOOR = 0.00045f;
    private static final float MAX_FLOOR = 0.006f;
    private float dc;
    private float low;
    private float midEnvelope;
    private float highEnvelope;
    private float voiceEnvelope;
    private float floor = MIN_FLOOR;
    private float sibilance = 1f;
    private float quiet = 1f;

    /**
     * With sibilance and quiet at 1 the output is just the DC-removed sample, because low plus
     * high rebuilds it.
     */
    float process(float sample) {
        dc += (sample - dc) * 0.0091f;
        sample -= dc;
        low += (sample - low) * (300f / 625f);
        float high = sample - low;
        float lowLevel = Math.abs(low);
        float highLevel = Math.abs(high);
        midEnvelope = envelope(midEnvelope, lowLevel, 0.009f, 0.002f);
        highEnvelope = envelope(highEnvelope, highLevel, 0.008f, 0.002f);
        float whole = Math.abs(sample);
        voiceEnvelope = envelope(voiceEnvelope, whole, 0.012f, 0.0012f);
        // The floor learns only while the voice envelope is below MAX_FLOOR, falling quickly and
        // rising slowly, and never goes under MIN_FLOOR.
        if (voiceEnvelope < MAX_FLOOR) {
            float estimate = Math.max(MIN_FLOOR, voiceEnvelope);
            floor += (estimate - floor) * (estimate < floor ? 0.001f : 0.00006f);
        }
        float signalToFloor = (voiceEnvelope - floor * 1.35f) / (floor * 2.4f);
        // Example: with floor 0.001 the gain is 0.43 up to an envelope of 0.00135 and reaches 1 at
        // 0.00375.
        float voicedGain = 0.43f + 0.57f * clamp(signalToFloor);
        quiet += (voicedGain - quiet) * (voicedGain > quiet ? 0.025f : 0.001f);
        // Sibilance is detected from the high band rising above the mid band; the high band is then attenuated.
        float sibilantEvidence = (highEnvelope - midEnvelope * 0.54f - 0.008f)
                / Math.max(0.016f, highEnvelope * 0.63f);
        // Strong evidence cuts the high band to 0.33; the cut engages quickly and releases slowly.
        float target = 1f - 0.67f * clamp(sibilantEvidence);
        sibilance += target < sibilance ? (target - sibilance) * 0.013f : (target - sibilance) * 0.0008f;
        return (low + high * sibilance) * quiet;
    }

    void reset() {
        dc = 0f;
        low = 0f;
        midEnvelope = 0f;
        highEnvelope = 0f;
        voiceEnvelope = 0f;
        floor = MIN_FLOOR;
        sibilance = 1f;
        quiet = 1f;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float envelope(float current, float level, float attack, float release) {
        return current + (level > current ? attack : release) * (level - current);
    }
}
