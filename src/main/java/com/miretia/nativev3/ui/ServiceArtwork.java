/*
 * Loads a named WebP artwork from the app's assets, shares decoded bitmaps between instances
 * through a static LRU cache, and draws the artwork inside a rounded clip. The constructor decodes
 * or reuses the bitmap and, for non-card views, sets a desaturating colour filter. onSizeChanged
 * fills the destination rectangle, clip path and source crop that onDraw reuses, so drawing relies
 * on a size change having happened first.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/** Renders local service artwork loaded from the app's assets. */
public final class ServiceArtwork extends View {
  /** Decoded artwork cache, bounded by bitmap byte size. */
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // Weights each entry by its allocated bytes so the 12 MiB limit counts memory, not
          // entries; a 400x300 ARGB_8888 bitmap counts as 480,000 bytes.
          return value.getAllocationByteCount();
        }
      };

  private final Bitmap bitmap;
  private final boolean card;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Path clip = new Path();
  private final Rect source = new Rect();
  private final RectF target = new RectF();

  public ServiceArtwork(Context context, String name, boolean card) {
    super(context);
    this.card = card;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The full asset path is the cache key, so every view with the same name shares one decoded
    // bitmap.
    String path = "services-v2/" + name + ".webp";
    Bitmap decoded = CACHE.get(path);
    if (decoded == null) {
      // A missing asset throws IOException, which is swallowed; bitmap then stays null and onDraw
      // draws nothing.
      try (InputStream input = context.getAssets().open(path)) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeStream returns null for data it cannot decode, and such results are never cached,
        // so a later view retries the decode.
        decoded = BitmapFactory.decodeStream(input, null, options);
        if (decoded != null) {
          CACHE.put(path, decoded);
        }
      } catch (IOException ignored) {
      }
    }
    if (!card) {
      ColorMatrix saturation = new ColorMatrix();
      // Non-card artwork keeps 60% of its colour saturation.
      saturation.setSaturation(0.60f);
      paint.setColorFilter(new ColorMatrixColorFilter(saturation));
    }
    bitmap = decoded;
  }

  /** Maps a resolved service card type to its artwork key. */
  public static String cardKey(String type) {
    // Any type outside these four throws, and a null type throws NullPointerException from the
    // string switch.
    switch (type) {
      case "UA":
        return "welfare";
      case "UB":
        return "compute";
      case "HONG":
        return "privilege";
      case "TOKEN":
        return "universal";
      default:
        throw new IllegalArgumentException("Unknown card artwork");
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (card) {
      // Card artwork is fitted to the largest centred 1.83:1 box; a 400x100 view gives a 183x100
      // box starting at x 108.5.
      float artworkWidth = Math.min(width, height * 1.83f);
      float artworkHeight = artworkWidth / 1.83f;
      target.set(
          (width - artworkWidth) / 2f, (height - artworkHeight) / 2f,
          (width + artworkWidth) / 2f, (height + artworkHeight) / 2f);
    } else {
      target.set(0, 0, width, height);
    }
    clip.reset();
    // Corner radius is 8dp for cards and 14dp otherwise, converted to pixels; at density 2.0 a
    // card gets 16px.
    float radius = (card ? 8 : 14) * getResources().getDisplayMetrics().density;
    clip.addRoundRect(target, radius, radius, Path.Direction.CW);
    if (bitmap != null) {
      // Card artwork is drawn with a fixed proportional margin trimmed from each edge.
      int left = card ? Math.round(bitmap.getWidth() * 0.022f) : 0;
      int top = card ? Math.round(bitmap.getHeight() * 0.037f) : 0;
      source.set(left, top, bitmap.getWidth() - left, bitmap.getHeight() - top);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null) {
      return;
    }
    // Saving and restoring to the saved count keeps the rounded clip from affecting anything drawn
    // after this view.
    int save = canvas.save();
    canvas.clipPath(clip);
    canvas.drawBitmap(bitmap, source, target, paint);
    canvas.restoreToCount(save);
  }
}
