/*
 * Picks a camera capture mode from width, height and fps triples and derives a bitrate cap from
 * it. selectLive first narrows the list to modes within 1280x720 (either orientation) and falls
 * back to the full list only when none qualify. select then scores the remaining modes by area,
 * with bonuses for at least 24 fps and an exact 16:9 shape, and builds the profile from the best
 * one with fps capped at 30.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.List;

/** Chooses a live-video capture mode no larger than 1080p. */
public final class RtcCaptureProfile {
    public final int width;
    public final int height;
    public final int fps;
    public final int maxBitrate;

    private RtcCaptureProfile(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Modes of at least 1920x1080 pixels get 6,000,000, others 3,500,000. The long cast keeps
        // width * height from overflowing int.
        maxBitrate = (long) width * height >= 1920L * 1080 ? 6_000_000 : 3_500_000;
    }

    public static RtcCaptureProfile selectLive(int[][] formats) {
        if (formats == null) {
            throw new IllegalArgumentException("Camera formats unavailable");
        }
        List<int[]> stable = new ArrayList<>();
        for (int[] format : formats) {
            // Entries shorter than three values are left out here, and zero or negative sizes are
            // left for select to skip.
            if (format != null && format.length >= 3 && Math.max(format[0], format[1]) <= 1280
                    && Math.min(format[0], format[1]) <= 720) {
                stable.add(format);
            }
        }
        // If no entry fits 1280x720 the full list is scored instead, so larger modes up to 1080p
        // can still be chosen.
        return select(stable.isEmpty() ? formats : stable.toArray(new int[0][]));
    }

    /** @param formats width, height and fps triples from the camera. */
    public static RtcCaptureProfile select(int[][] formats) {
        if (formats == null || formats.length == 0) {
            throw new IllegalArgumentException("Camera formats unavailable");
        }
        int[] best = null;
        long bestScore = Long.MIN_VALUE;
        for (int[] format : formats) {
            if (format == null || format.length < 3 || format[0] <= 0 || format[1] <= 0
                    || format[2] <= 0) {
                continue;
            }
            int longSide = Math.max(format[0], format[1]);
            int shortSide = Math.min(format[0], format[1]);
            // Orientation-independent: 1080x1920 passes, 2560x1440 is skipped.
            if (longSide > 1920 || shortSide > 1080) {
                continue;
            }
            // The fps bonus outweighs any area difference up to 1080p. For example, 1280x720@30
            // scores 921600 + 4000000 + 1000000 = 5921600, while 1920x1080@15 scores 2073600 + 0 +
            // 1000000 = 3073600, so the 720p mode wins.
            long score = (long) format[0] * format[1]
                    + (format[2] >= 24 ? 4_000_000L : 0)
                    + (longSide * 9 == shortSide * 16 ? 1_000_000L : 0);
            // The strict comparison keeps the first of equally scored modes.
            if (score > bestScore) {
                best = format;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No supported capture mode up to 1080p");
        }
        // A 60 fps mode is kept but run at 30.
        return new RtcCaptureProfile(best[0], best[1], Math.min(30, best[2]));
    }
}
