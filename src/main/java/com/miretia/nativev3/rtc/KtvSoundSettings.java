/*
 * Pairs a backing-track level in percent with an ambience mode and rejects invalid values when
 * constructed.
 */
package com.miretia.nativev3.rtc;

/** Immutable sound parameters consumed by the KTV PCM processing. */
public final class KtvSoundSettings {
    public static final KtvSoundSettings DEFAULT = new KtvSoundSettings(72, Ambience.STUDIO);

    public enum Ambience { NATURAL, STUDIO, STAGE }

    public final int backingPercent;
    public final Ambience ambience;

    public KtvSoundSettings(int backingPercent, Ambience ambience) {
        // Accepts 0 to 100 inclusive and a non-null ambience; anything else throws.
        if (backingPercent < 0 || backingPercent > 100 || ambience == null) {
            throw new IllegalArgumentException("Invalid KTV sound settings");
        }
        this.backingPercent = backingPercent;
        this.ambience = ambience;
    }
}
