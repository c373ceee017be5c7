/*
 * Turns a media duration in milliseconds into whole seconds for the wire, with limits by kind:
 * image must be 0, voice 1 ms–10 min, video 1 ms–30 min.
 */
package com.miretia.nativev3.im;

public final class OriginalMediaWire {
    private OriginalMediaWire(){}

    /**
     * Voice rounds half up with a 1-second floor: 1 ms gives 1, 1499 gives 1, 1500 gives 2. Video
     * truncates: 999 gives 0, 1999 gives 1.
     */
    public static int durationSeconds(String kind, long milliseconds) {
        if ("image".equals(kind)) {
            if (milliseconds != 0L) throw new IllegalArgumentException("Image duration must be zero");
            return 0;
        }
        if ("voice".equals(kind)) {
            if (milliseconds < 1L || milliseconds > 600_000L) throw new IllegalArgumentException("Voice duration invalid");
            return (int) Math.max(1L, (milliseconds + 500L) / 1000L);
        }
        if ("video".equals(kind)) {
            if (milliseconds < 1L || milliseconds > 1_800_000L) throw new IllegalArgumentException("Video duration invalid");
            return (int) (milliseconds / 1000L);
        }
        // Any other kind, null included, is rejected.
        throw new IllegalArgumentException("Original media type unsupported");
    }
}
