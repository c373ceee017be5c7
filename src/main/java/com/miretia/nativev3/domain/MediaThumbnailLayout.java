/*
 * Computes a thumbnail box from an image's pixel size. Very tall images get a fixed cropped
 * 128×220 box and very wide ones a fixed cropped 220×92 box. Other images are scaled to fit within
 * 200×220, with each side at least 64.
 */
package com.miretia.nativev3.domain;

/** Thumbnail box for an image of the given dimensions. */
public final class MediaThumbnailLayout {
    public final int width;
    public final int height;
    public final boolean longImage;
    public final boolean cropped;

    private MediaThumbnailLayout(int width, int height, boolean longImage, boolean cropped) {
        this.width = width;
        this.height = height;
        this.longImage = longImage;
        this.cropped = cropped;
    }

    public static MediaThumbnailLayout of(int width, int height) {
        // The pixel product is computed in long so that it cannot overflow int.
        if (width < 1 || height < 1 || width > 24000 || height > 24000
                || (long) width * (long) height > 100_663_296L)
            throw new IllegalArgumentException("Invalid image dimensions");
        double ratio = (double) height / (double) width;
        if (ratio >= 2.4) return new MediaThumbnailLayout(128, 220, true, true);
        if (ratio <= 5d / 12d) return new MediaThumbnailLayout(220, 92, false, true);
        // Example: 1000×500 gives factor min(0.2, 0.44) = 0.2, so 200×100. 100×100 gives factor
        // 2.0, so 200×200.
        double factor = Math.min(200d / width, 220d / height);
        return new MediaThumbnailLayout(Math.max(64, (int) Math.round(width * factor)),
                Math.max(64, (int) Math.round(height * factor)), false, false);
    }
}
