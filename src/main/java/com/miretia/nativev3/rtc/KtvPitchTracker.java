/*
 * Turns a stream of 16-bit PCM into periodic pitch estimates. offer averages every four input
 * samples into one decimated sample and stores it in a 480-sample ring buffer; once the ring is
 * full, it runs measure every 300 decimated samples. measure unrolls the ring oldest-first,
 * reports near-silence as unvoiced, builds the YIN normalized difference over lags 1 to 185, and
 * takes the first qualifying dip from lag 11 to 184, refined by a parabola. Each result replaces
 * the volatile latest Reading, which other threads can read without locking.
 */
package com.miretia.nativev3.rtc;

import java.util.Arrays;

/**
 * Estimates F0 from decimated microphone PCM using the YIN cumulative-mean normalized
 * difference function and parabolic interpolation.
 */
public final class KtvPitchTracker {
    public static final class Reading {
        public final double hertz;
        public final float confidence;
        /** Input frame at the start of the 40 ms analysis window. */
        public final long sampleFrame;

        private Reading(double hertz, float confidence, long sampleFrame) {
            this.hertz = hertz;
            this.confidence = confidence;
            this.sampleFrame = sampleFrame;
        }

        public boolean voiced() {
            return hertz > 0.0;
        }

        /**
         * Equal temperament with A4 = 440 Hz as note 69, so 880 Hz gives 81 and 220 Hz gives 57.
         */
        public double midiNote() {
            return voiced()
                    ? Math.log(hertz / 440.0) * 12.0 / Math.log(2.0) + 69.0
                    : Double.NaN;
        }

        public String noteName() {
            if (!voiced()) {
                return "";
            }
            // floorMod and floorDiv keep name and octave right for negative note numbers; note 60
            // gives C4 and note 69 gives A4.
            int midi = (int) Math.round(midiNote());
            return NAMES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
        }
    }

    private static final String[] NAMES = {
            "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"
    };
    private static final int RATE = 12_000;
    private static final int DECIMATION = 4;
    private static final int WINDOW = 480; // 40 ms at 12 kHz
    private static final int HOP = 300;    // 25 ms
    private static final int MIN_PERIOD = 11;  // about 1090 Hz
    private static final int MAX_PERIOD = 184; // about 65 Hz
    private static final float CORRELATION_THRESHOLD = 0.16f;

    private final float[] samples = new float[WINDOW];
    private final float[] window = new float[WINDOW];
    /**
     * One slot past MAX_PERIOD so the dip test can read the right neighbour of the largest lag.
     */
    private final float[] difference = new float[MAX_PERIOD + 2];
    private int decimated;
    private int hop;
    private int available;
    /**
     * Next write position in samples, which is also the oldest sample once the ring is full.
     */
    private int cursor;
    private float decimationSum;
    private long frame;
    private volatile Reading latest = new Reading(0.0, 0f, 0L);

    public Reading latest() {
        return latest;
    }

    public void offer(short[] pcm, int offset, int count) {
        if (offset < 0 || count < 0 || offset > pcm.length - count) {
            throw new IndexOutOfBoundsException("Invalid PCM range");
        }
        for (int index = offset; index < offset + count; index++) {
            frame++;
            decimationSum += pcm[index];
            if (++decimated < DECIMATION) {
                continue;
            }
            // Averages the four inputs and scales the result to roughly -1..1 of full scale.
            samples[cursor] = decimationSum / (DECIMATION * 32768f);
            decimationSum = 0f;
            decimated = 0;
            if (++cursor == WINDOW) {
                cursor = 0;
            }
            if (available < WINDOW) {
                available++;
            }
            // Measures only after the ring holds a full 40 ms and HOP new samples have arrived
            // since the last measurement, so consecutive windows overlap by 180 decimated samples.
            if (++hop < HOP || available < WINDOW) {
                continue;
            }
            latest = measure();
            hop = 0;
        }
    }

    public void reset() {
        Arrays.fill(samples, 0f);
        decimated = 0;
        hop = 0;
        available = 0;
        cursor = 0;
        decimationSum = 0f;
        frame = 0L;
        latest = new Reading(0.0, 0f, 0L);
    }

    private Reading measure() {
        System.arraycopy(samples, cursor, window, 0, WINDOW - cursor);
        System.arraycopy(samples, 0, window, WINDOW - cursor, cursor);
        // The window spans 480 × 4 = 1920 input samples ending at the current input, so this is
        // the input frame where it began.
        long sampleFrame = frame - (long) WINDOW * DECIMATION;
        // 295 terms per lag, so even lag 185 reads only inside the 480-sample window.
        int correlation = WINDOW - MAX_PERIOD - 1;
        double mean = 0.0;
        double power = 0.0;
        for (float sample : window) {
            mean += sample;
            power += sample * sample;
        }
        mean /= WINDOW;
        double variance = power / WINDOW - mean * mean;
        // Variance below 4e-6 means an RMS deviation under 0.002 of full scale.
        if (variance < 4e-6) {
            return new Reading(0.0, 0f, sampleFrame);
        }
        difference[0] = 1f;
        float running = 0f;
        for (int period = 1; period <= MAX_PERIOD + 1; period++) {
            float sum = 0f;
            for (int index = 0; index < correlation; index++) {
                float delta = window[index] - window[index + period];
                sum += delta * delta;
            }
            running += sum;
            // Divides each raw difference by the mean of all raw differences up to this lag, so
            // values near 0 mean strong periodicity and 1 means none.
            difference[period] = running > 0f ? sum * period / running : 1f;
        }
        for (int period = MIN_PERIOD; period <= MAX_PERIOD; period++) {
            float value = difference[period];
            float left = difference[period - 1];
            float right = difference[period + 1];
            // Keeps the first lag under the threshold that is no higher than its left neighbour
            // and strictly lower than its right one, which also makes the curvature below strictly
            // positive.
            if (value >= CORRELATION_THRESHOLD || value > left || value >= right) {
                continue;
            }
            float curvature = left + right - 2f * value;
            // Example: at lag 12 with left 0.2, value 0.1 and right 0.14, curvature is 0.14 and
            // the vertex is 12.214, giving about 982.5 Hz with confidence 0.9.
            double vertex = period + 0.5 * (left - right) / curvature;
            return new Reading(RATE / vertex, 1f - value, sampleFrame);
        }
        return new Reading(0.0, 0f, sampleFrame);
    }
}
