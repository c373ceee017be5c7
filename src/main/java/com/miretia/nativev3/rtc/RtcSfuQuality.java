/*
 * Holds an immutable set of frame size, frame rate and video and audio bitrates. Instances come
 * only from checked(), which defaults() also uses, so every instance is within range.
 */
package com.miretia.nativev3.rtc;

/** Immutable media quality parameters. */
public final class RtcSfuQuality {
    public final int width;
    public final int height;
    public final int fps;
    public final int videoBps;
    public final int audioBps;

    private RtcSfuQuality(int width, int height, int fps, int videoBps, int audioBps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBps = videoBps;
        this.audioBps = audioBps;
    }

    public static RtcSfuQuality defaults() { return checked(1280, 720, 24, 1_800_000, 32_000); }

    /**
     * Bounds: width and height 1–4096, fps 1–60, video 1–20,000,000 bps, audio 6,000–128,000 bps;
     * any value outside them throws.
     */
    public static RtcSfuQuality checked(int width, int height, int fps, int videoBps, int audioBps) {
        if (width < 1 || height < 1 || width > 4096 || height > 4096 || fps < 1 || fps > 60
                || videoBps < 1 || videoBps > 20_000_000 || audioBps < 6_000 || audioBps > 128_000) {
            throw new IllegalArgumentException("Invalid media quality profile");
        }
        return new RtcSfuQuality(width, height, fps, videoBps, audioBps);
    }

    /**
     * Field-by-field value equality; null gives false.
     */
    public boolean same(RtcSfuQuality other) {
        return other != null
                && width == other.width && height == other.height && fps == other.fps
                && videoBps == other.videoBps && audioBps == other.audioBps;
    }

    /**
     * Square root of the actual pixel area over the profile's, floored at 1.0; with the 1280x720
     * default, 2560x1440 gives 2.0 and 640x360 gives 1.0.
     */
    public double scale(int actualWidth, int actualHeight) {
        return Math.max(1.0, Math.sqrt(
                (double) actualWidth * (double) actualHeight / ((double) width * (double) height)));
    }
}
