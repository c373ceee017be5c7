/*
 * Picks a screen capture size with the longer side at most 1920, each side rounded down to even
 * and at least 2, at 15 fps.
 */
package com.miretia.nativev3.rtc;

public final class ScreenCaptureProfile {
    public static final int FPS = 15;
    public final int width;
    public final int height;

    private ScreenCaptureProfile(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ScreenCaptureProfile select(int rawWidth, int rawHeight) {
        if (rawWidth < 1 || rawHeight < 1 || rawWidth > 16384 || rawHeight > 16384) {
            throw new IllegalArgumentException("Invalid display size");
        }
        // For example, 2560x1440 scales by 0.75 to 1920x1080 and 1080x2400 scales by 0.8 to
        // 864x1920; smaller displays stay unscaled.
        double scale = Math.min(1d, 1920d / Math.max(rawWidth, rawHeight));
        return new ScreenCaptureProfile(
                Math.max(2, (int) (rawWidth * scale) / 2 * 2),
                Math.max(2, (int) (rawHeight * scale) / 2 * 2));
    }

    static double senderScale(int width, int height, int tracks, int limit) {
        if (width <= 0 || height <= 0 || tracks <= 0 || limit <= 0) {
            return 1d;
        }
        // The pixel budget is limit/(tracks*0.105), with a floor of 57600. For 1920x1080 with one
        // track and a limit of 105000, the budget is 1000000 and the scale is about 1.44; invalid
        // input gives 1.
        double budget = Math.max(57_600d, limit / (tracks * 0.105));
        return Math.max(1d, Math.sqrt((double) width * height / budget));
    }
}
