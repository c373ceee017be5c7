/*
 * Draws the services-v3 WebP for a key so it covers its whole view, centre-cropping the bitmap and
 * clipping it to a rounded rectangle whose radius is given in dp. Decoded bitmaps are shared
 * through a static byte-bounded LRU cache keyed by asset path. The constructor loads the bitmap,
 * onSizeChanged computes the clip and source crop, and onDraw uses them; a missing or undecodable
 * asset leaves the view blank.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/** Draws full-bleed card artwork cropped to cover the view. */
final class ServiceCardSurface extends View {
  /** Decoded card artwork cache, bounded by bitmap byte size. */
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // Same byte-based weighting as the other artwork cache, here under an 8 MiB limit.
          return value.getAllocationByteCount();
        }
      };

  private final Bitmap bitmap;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Rect src = new Rect();
  private final RectF dest = new RectF();
  private final Path clip = new Path();
  private final float radius;

  ServiceCardSurface(Context context, String key, int radiusDp) {
    super(context);
    // The dp radius is converted to pixels once, using the density at construction.
    radius = radiusDp * context.getResources().getDisplayMetrics().density;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    String asset = "services-v3/" + key + ".webp";
    Bitmap decoded = CACHE.get(asset);
    if (decoded == null) {
      try (InputStream input = context.getAssets().open(asset)) {
        // Decoded with default options, without the explicit ARGB_8888 request the other artwork
        // loader makes.
        decoded = BitmapFactory.decodeStream(input);
        if (decoded != null) CACHE.put(asset, decoded);
      } catch (IOException ignored) {
      }
    }
    bitmap = decoded;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    dest.set(0, 0, width, height);
    clip.reset();
    clip.addRoundRect(dest, radius, radius, Path.Direction.CW);
    // The clip is still rebuilt for a zero size, but the crop is skipped, since a zero scale would
    // make the crop division meaningless.
    if (bitmap == null || width <= 0 || height <= 0) return;
    // Center-crop the bitmap so that it covers the whole view.
    float scale = Math.max((float) width / bitmap.getWidth(),
        (float) height / bitmap.getHeight());
    // A 300x200 view over a 600x600 bitmap gives scale 0.5 and a 600x400 crop at top 100; min
    // guards against rounding past the bitmap's edge.
    int cropWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
    int cropHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
    int left = (bitmap.getWidth() - cropWidth) / 2;
    int top = (bitmap.getHeight() - cropHeight) / 2;
    src.set(left, top, left + cropWidth, top + cropHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null) return;
    // Save and restore confine the rounded clip to this bitmap draw.
    int save = canvas.save();
    canvas.clipPath(clip);
    canvas.drawBitmap(bitmap, src, dest, paint);
    canvas.restoreToCount(save);
  }
}
