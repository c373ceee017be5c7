/*
 * Reads an image response body under a byte cap and rejects undecodable or oversized images. It
 * checks dimensions with a bounds-only decode before decoding pixels at a power-of-two downsample.
 */
package com.miretia.nativev3.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public final class BoundedBitmap {
    private BoundedBitmap() {}

    public static Bitmap read(
            ResponseBody body, int maxBytes, int maxSide) throws IOException {
        // An unknown length is reported as -1 and passes here, so the read loop below enforces the
        // cap.
        if (body == null || body.contentLength() > maxBytes) {
            throw new IOException("Image too large");
        }
        byte[] bytes;
        try (InputStream raw = body.byteStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = raw.read(buffer)) != -1;) {
                if (out.size() + read > maxBytes) {
                    throw new IOException("Image too large");
                }
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only dimensions are read here. Bytes that are not an image leave outWidth below 1 and
        // fail the next check.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 16384 || bounds.outHeight > 16384
                || (long) bounds.outWidth * bounds.outHeight > 32_000_000L) {
            throw new IOException("Image dimensions");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // For 5000x3000 with maxSide 1024, integer division gives 5000, 2500, 1250, then 625, so
        // inSampleSize ends at 8.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / decode.inSampleSize > maxSide) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.length, decode);
        if (bitmap == null) throw new IOException("Image invalid");
        return bitmap;
    }
}
