/*
 * Scales a frame by the smaller of the width and height ratios so it fits above the controls, and
 * centers it vertically in the space left.
 */
package com.miretia.nativev3.rtc;

/** Fits a whole video frame into the available area, keeping its aspect ratio; returns null for invalid sizes. */
public final class GroupLiveViewport {
    private GroupLiveViewport() {}

    public static Bounds fit(int maxWidth, int height, int controlsHeight, int frameWidth, int frameHeight) {
        // A negative controls height counts as zero.
        int availableHeight = Math.max(0, height - Math.max(0, controlsHeight));
        if (maxWidth <= 0 || availableHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return null;
        // Example: 1080 wide and 1920 tall with 200 for controls leaves 1720. A 1280×720 frame
        // scales by 0.84375 to 1080×607, with top at (1720 − 607) / 2 = 556.
        double scale = Math.min((double) maxWidth / frameWidth, (double) availableHeight / frameHeight);
        int width = Math.max(1, Math.min(maxWidth, (int) Math.floor(frameWidth * scale)));
        int visibleHeight = Math.max(1, Math.min(availableHeight, (int) Math.floor(frameHeight * scale)));
        return new Bounds(width, visibleHeight, (availableHeight - visibleHeight) / 2);
    }

    public static final class Bounds {
        public final int width;
        public final int height;
        public final int top;
        private Bounds(int width, int height, int top) {
            this.width = width;
            this.height = height;
            this.top = top;
        }
    }
}
