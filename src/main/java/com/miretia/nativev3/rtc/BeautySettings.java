/*
 * Immutable beauty-effect choices: a master switch, three effects each with an on flag and a
 * 0..100 strength, and a colour filter. enabled returns a modified copy, and two queries tell
 * whether face processing or any pixel change is needed.
 */
package com.miretia.nativev3.rtc;

public final class BeautySettings {
    public final boolean enabled;
    public final boolean smoothEnabled;
    public final int smooth;
    public final boolean slimEnabled;
    public final int slim;
    public final boolean toneEnabled;
    public final int tone;
    public final String filter;

    public BeautySettings(
            boolean enabled,
            boolean smoothEnabled,
            int smooth,
            boolean slimEnabled,
            int slim,
            boolean toneEnabled,
            int tone,
            String filter
    ) {
        // Copies pass this check too, so no instance holds an out-of-range strength or an unknown
        // filter.
        if (smooth < 0 || smooth > 100 || slim < 0 || slim > 100
                || tone < 0 || tone > 100
                || (!"natural".equals(filter)
                        && !"warm".equals(filter)
                        && !"cool".equals(filter))) {
            throw new IllegalArgumentException("Local beauty preference invalid");
        }
        this.enabled = enabled;
        this.smoothEnabled = smoothEnabled;
        this.smooth = smooth;
        this.slimEnabled = slimEnabled;
        this.slim = slim;
        this.toneEnabled = toneEnabled;
        this.tone = tone;
        this.filter = filter;
    }

    public static BeautySettings defaults() {
        return new BeautySettings(true, true, 25, false, 10, true, 15, "natural");
    }

    public BeautySettings enabled(boolean value) {
        return new BeautySettings(
                value,
                smoothEnabled,
                smooth,
                slimEnabled,
                slim,
                toneEnabled,
                tone,
                filter
        );
    }

    public boolean faceRequired() {
        // An effect counts only if it is on and above zero. The defaults give true through
        // smoothing at 25, while a strength of 0 with its flag on adds nothing.
        return enabled && (
                smoothEnabled && smooth > 0
                        || slimEnabled && slim > 0
                        || toneEnabled && tone > 0
        );
    }

    public boolean changesPixels() {
        // A non-natural filter alone changes pixels without face work, for example all effects off
        // with warm.
        return enabled && (faceRequired() || !"natural".equals(filter));
    }
}
