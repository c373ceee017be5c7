/*
 * Rewrites an image file in place as a smaller, upright JPEG. optimize reads the header to reject
 * empty or oversized images, decodes a power-of-two subsample, applies the EXIF orientation, caps
 * the long side at 960 pixels, paints any transparency onto white and writes through an
 * AtomicFile. Intermediate bitmaps are kept in locals so the outer finally can recycle whichever
 * are still held when a step fails.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Re-encodes an image file in place as an upright, bounded JPEG. */
public final class WorkbenchImage {
    private WorkbenchImage() {}
    /** Leaves the original intact unless decoding and JPEG write fully succeed. */
    public static void optimize(File file) throws IOException {
        // The bounds-only pass reads the size without allocating pixels; an unreadable file gives
        // no positive size and fails the check, as does an image over 67,108,864 pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 67_108_864L) {
            throw new IOException("Image bounds invalid");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the subsampled long side is at most 1920: for 4000x3000
        // the long side goes 4000, 2000, 1000, so inSampleSize ends at 4 and the decode is about
        // 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1920)
            options.inSampleSize *= 2;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Missing or unreadable EXIF keeps the normal orientation instead of failing the
        // conversion.
        try { orientation = new ExifInterface(file.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL); }
        catch (IOException ignored) {}
        Bitmap source = BitmapFactory.decodeFile(file.getPath(), options);
        if (source == null) throw new IOException("Image cannot decode");
        Bitmap oriented = source, scaled = null, flat = null;
        try {
            Matrix matrix = new Matrix();
            // Orientation values not listed leave the identity matrix, so no rotated copy is made.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            if (!matrix.isIdentity()) {
                oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix,
                        true);
                // Only a real copy lets the source be recycled early; nulling it stops the finally
                // from recycling it again.
                if (oriented != source)
                { source.recycle(); source = null; }
            }
            scaled = oriented;
            int max = Math.max(scaled.getWidth(), scaled.getHeight());
            // Scales proportionally so the long side is 960: the 1000x750 example becomes 960x720,
            // and Math.max keeps a very thin side at least one pixel.
            if (max > 960)
                scaled = Bitmap.createScaledBitmap(oriented,
                        Math.max(1, oriented.getWidth() * 960 / max),
                        Math.max(1, oriented.getHeight() * 960 / max), true);
            // JPEG has no alpha, so transparent pixels are drawn over white on an opaque RGB_565
            // bitmap, which then replaces scaled.
            if (scaled.hasAlpha()) {
                flat = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(),
                        Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(flat);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(scaled, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                if (scaled != oriented) scaled.recycle();
                scaled = flat;
                flat = null;
            }
            // finishWrite replaces the original only after compress succeeds; failWrite discards
            // the partial write on a false result or exception.
            AtomicFile atomic = new AtomicFile(file);
            FileOutputStream stream = null;
            boolean complete = false;
            try {
                stream = atomic.startWrite();
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, stream))
                    throw new IOException("JPEG failed");
                atomic.finishWrite(stream); complete = true;
            } finally {
                if (!complete && stream != null) atomic.failWrite(stream);
            }
        } finally {
            // The identity checks keep a bitmap held by two variables, such as oriented equal to
            // source, from being recycled twice.
            if (flat != null) flat.recycle();
            if (scaled != null && scaled != oriented) scaled.recycle();
            if (oriented != source) oriented.recycle();
            if (source != null) source.recycle();
        }
    }
}
