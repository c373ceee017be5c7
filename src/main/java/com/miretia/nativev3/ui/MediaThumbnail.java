/*
 * Builds fixed-size previews for chat images and stores them as cache entries. decode reads an
 * image's bounds and asks MediaThumbnailLayout for a target box. It crops to that box's aspect
 * ratio, subsamples under a pixel cap, and scales to twice the layout size. encode writes a magic
 * int and the original dimensions, then PNG or JPEG bytes. restore checks the header, recomputes
 * the layout from the stored dimensions, and rejects any bitmap not exactly twice that size.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.miretia.nativev3.domain.MediaThumbnailLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MediaThumbnail {
    /**
     * MAX_PIXELS caps every intermediate decode at 2,097,152 pixels, for example 2048 by 1024.
     * CACHE_MAGIC is the first int of each encoded entry.
     */
    private static final int CACHE_MAGIC = 0x48544D32, MAX_PIXELS = 2_097_152;
    public final Bitmap bitmap;
    public final int originalWidth, originalHeight;
    public final MediaThumbnailLayout layout;

    private MediaThumbnail(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        originalWidth = width;
        originalHeight = height;
        // The layout is recomputed from the original dimensions, so decode and restore derive the
        // same box for the same source.
        layout = MediaThumbnailLayout.of(width, height);
    }

    public static MediaThumbnail decode(byte[] bytes, String expectedMime) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        MediaThumbnailLayout layout;
        // Bounds rejected by the layout are reported as IOException, so callers handle one
        // exception type.
        try { layout = MediaThumbnailLayout.of(bounds.outWidth, bounds.outHeight); }
        catch (IllegalArgumentException error) {
            throw new IOException("Image bounds rejected", error);
        }
        // A null expected MIME skips this check; otherwise the decoder's reported type must match
        // exactly.
        if (expectedMime != null && !expectedMime.equals(bounds.outMimeType)) {
            throw new IOException("Image MIME mismatch");
        }
        int sourceWidth = bounds.outWidth, sourceHeight = bounds.outHeight;
        int cropWidth = sourceWidth, cropHeight = sourceHeight, left = 0, top = 0;
        // Example: a 1000x3000 source with a 200x300 layout gives target ratio 0.667. The source
        // ratio 0.333 is smaller, so cropHeight = round(1000 / 0.667) = 1500 and the width stays
        // 1000.
        if (layout.cropped) {
            double targetRatio = layout.width / (double) layout.height;
            if (sourceWidth / (double) sourceHeight < targetRatio) {
                cropHeight = Math.max(1, (int) Math.round(sourceWidth / targetRatio));
            } else {
                cropWidth = Math.max(1, (int) Math.round(sourceHeight * targetRatio));
            }
            // Long images keep left and top at zero, anchoring the crop at the top-left corner;
            // other images are centred.
            if (!layout.longImage) {
                top = (sourceHeight - cropHeight) / 2;
                left = (sourceWidth - cropWidth) / 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Doubles the sample while the next halving would still leave at least twice the output
        // size on both axes. For a 1000x1500 crop and a 200x300 layout, sample becomes 2 (500x750
        // ≥ 400x600) but not 4.
        while (cropWidth / (sample * 2) >= layout.width * 2
                && cropHeight / (sample * 2) >= layout.height * 2) sample *= 2;
        while ((long) (cropWidth / sample) * (cropHeight / sample) > MAX_PIXELS) sample *= 2;
        options.inSampleSize = sample;
        BitmapRegionDecoder decoder = null;
        // If the region decoder cannot be created, decoder stays null and the full-image path
        // below is used.
        try { decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, false); }
        catch (IOException ignored) { }
        Bitmap source;
        if (decoder == null) {
            // This path decodes the whole image, so the pixel cap is reapplied to the full source
            // size, not just the crop.
            while ((long) (sourceWidth / options.inSampleSize)
                    * (sourceHeight / options.inSampleSize) > MAX_PIXELS) options.inSampleSize *= 2;
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (decoded == null) throw new IOException("Image preview unavailable");
            // Crop offsets are scaled to the sampled bitmap and clamped so the cut stays inside it
            // despite integer rounding.
            int ox = Math.min(decoded.getWidth() - 1, left / options.inSampleSize);
            int oy = Math.min(decoded.getHeight() - 1, top / options.inSampleSize);
            source = Bitmap.createBitmap(decoded, ox, oy,
                    Math.min(decoded.getWidth() - ox, Math.max(1, cropWidth / options.inSampleSize)),
                    Math.min(decoded.getHeight() - oy, Math.max(1, cropHeight / options.inSampleSize)));
            // createBitmap can return its input unchanged, so the decoded bitmap is recycled only
            // when a new one was made.
            if (source != decoded) decoded.recycle();
        } else {
            try { source = decoder.decodeRegion(
                    new Rect(left, top, left + cropWidth, top + cropHeight), options); }
            finally { decoder.recycle(); }
        }
        if (source == null) throw new IOException("Image preview unavailable");
        // Output is always twice the layout in each direction; restore relies on exactly this
        // size.
        Bitmap output = Bitmap.createScaledBitmap(source, layout.width * 2, layout.height * 2, true);
        if (output != source) source.recycle();
        return new MediaThumbnail(output, sourceWidth, sourceHeight);
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(CACHE_MAGIC); data.writeInt(originalWidth); data.writeInt(originalHeight);
        // Transparent bitmaps use PNG and opaque ones use JPEG at quality 86. Entries over 768 KiB
        // fail here, matching the limit that restore enforces.
        if (!bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG, 86, data) || out.size() > 768 * 1024) {
            throw new IOException("Preview encode unavailable");
        }
        return out.toByteArray();
    }

    public static MediaThumbnail restore(byte[] bytes) throws IOException {
        // Anything no longer than 16 bytes cannot hold the 12-byte header plus image data, so it
        // is rejected up front.
        if (bytes == null || bytes.length < 16 || bytes.length > 768 * 1024) {
            throw new IOException("Invalid preview cache");
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        if (data.readInt() != CACHE_MAGIC) throw new IOException("Invalid preview format");
        int width = data.readInt(), height = data.readInt();
        MediaThumbnailLayout layout = MediaThumbnailLayout.of(width, height);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The image starts after the three header ints at offset 12. A bounds-only pass checks its
        // geometry before any pixels are allocated.
        BitmapFactory.decodeByteArray(bytes, 12, bytes.length - 12, bounds);
        // The stored bitmap must be exactly twice the layout recomputed from its saved dimensions;
        // anything else is rejected.
        if (bounds.outWidth != layout.width * 2 || bounds.outHeight != layout.height * 2) {
            throw new IOException("Preview geometry mismatch");
        }
        Bitmap restored = BitmapFactory.decodeByteArray(bytes, 12, bytes.length - 12);
        if (restored == null) throw new IOException("Preview decode failed");
        return new MediaThumbnail(restored, width, height);
    }
}
