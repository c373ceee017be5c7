/*
 * Shows a bundled map bitmap fitted to the view, with pinch zoom limited to 1–4x and drag panning,
 * and draws the catalog's province anchors as dots placed by percentage coordinates over the
 * fitted image. onDraw recomputes the fitted rectangle base on each frame, and x() and y() map
 * anchors through base, zoom and pan for both drawing and tap hit testing. update() recolours the
 * dots from a snapshot's seats and marks the selected region. Gestures, zoomBy and reset all
 * change the shared zoom, panX and panY, and clamp keeps the pan within the map's overhang.
 */
package com.miretia.nativev3.regionmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class ChinaRegionCanvas extends View {
    /**
     * Receives the name of the anchor chosen by a tap.
     */
    public interface Selection { void province(String province); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap bitmap;
    private final RegionMapCatalog catalog;
    private final Selection selection;
    private final ScaleGestureDetector scales;
    private final GestureDetector gestures;
    private RegionMapSnapshot snapshot;
    /**
     * zoom stays within 1 to 4; panX and panY are pixel offsets of the zoomed map centre from the
     * view centre.
     */
    private float zoom = 1f, panX, panY;
    private String selected = "";
    /**
     * Maps each anchor name to an ARGB fill and is rebuilt on every update; onDraw falls back to
     * grey for names that are absent.
     */
    private final Map<String, Integer> colors = new HashMap<>();
    /**
     * Holds the fitted bitmap rectangle in view coordinates before zoom and pan; onDraw sets it
     * and x() and y() read it, so they follow the last drawn layout.
     */
    private final RectF base = new RectF();

    public ChinaRegionCanvas(Context context, RegionMapCatalog catalog, Selection selection) throws IOException {
        super(context); this.catalog = catalog; this.selection = selection;
        // A sample size of 2 decodes at half width and half height; the fit scale later stretches
        // the result to the view anyway.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
        try (InputStream input = context.getAssets().open("regionmap/china-provinces-dark.webp")) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        // decodeStream returns null for undecodable data, so the constructor throws rather than
        // leave bitmap null.
        if (bitmap == null) throw new IOException("Original geographic map unavailable");
        setContentDescription("中国省级区域地图，可双指缩放、拖动或用省市区街道选择器选择。灰色不代表空闲。");
        setFocusable(true);
        scales = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies zoom by the pinch factor and clamps the result, so 3.5 × 1.5 = 5.25
                // becomes 4; clamp runs next because a lower zoom shrinks the allowed pan.
                zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())); clamp(); invalidate(); return true; }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is what makes GestureDetector deliver the later scroll and
            // tap callbacks.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // dx and dy are the distance scrolled since the last event, so they are subtracted to
            // move the map with the finger.
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) { panX -= dx; panY -= dy; clamp(); invalidate(); return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                // Pick the nearest province anchor within a 30dp touch radius.
                float best = 30f * getResources().getDisplayMetrics().density; RegionMapCatalog.Point nearest = null;
                for (RegionMapCatalog.Point point : catalog.points) {
                    // Distance is measured in screen pixels after zoom and pan, so the touch
                    // radius does not grow with zoom.
                    float distance = (float) Math.hypot(e.getX() - x(point.x), e.getY() - y(point.y));
                    if (distance < best) { best = distance; nearest = point; }
                }
                // If no anchor falls inside the radius, nothing is reported, but the tap is still
                // consumed.
                if (nearest != null) ChinaRegionCanvas.this.selection.province(nearest.name); return true;
            }
        });
    }

    /**
     * At zoom z the fitted map of size m overhangs each edge of a view of size v by (m*z-v)/2, or
     * not at all when that is negative. For example, a map filling width 1000 at
     * zoom 2 allows panX from -500 to 500, and zoom 1 forces the pan back to 0.
     */
    private void clamp() {
        // Uses the same uniform fit scale as onDraw. Before layout the width is 0, so max is 0 and
        // the pan is forced to 0.
        float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float max = Math.max(0f, (bitmap.getWidth() * fit * zoom - getWidth()) / 2f);
        float maxY = Math.max(0f, (bitmap.getHeight() * fit * zoom - getHeight()) / 2f);
        panX = Math.max(-max, Math.min(max, panX)); panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    /**
     * Skips clamp because zero pan is always within range.
     */
    public void reset() { zoom = 1f; panX = 0f; panY = 0f; invalidate(); }

    public void update(String region, RegionMapSnapshot next) {
        // Clearing colors first means a null snapshot leaves every dot at the default grey.
        selected = region; snapshot = next; colors.clear();
        if (next != null) {
            for (RegionMapCatalog.Point point : catalog.points) {
                // An anchor starts grey, turns gold once any seat matches, and turns red on the
                // first seat marked mine; the break lets red win over gold.
                Integer color = 0xFFAEBAC5;
                for (RegionMapSnapshot.Seat seat : next.exact(point.name,
                        RegionMapRules.municipality(point.name) ? point.name : "", "", "")) {
                    if (seat.mine) { color = 0xFFFF304B; break; }
                    color = 0xFFE3BD71;
                }
                colors.put(point.name, color);
            }
        }
        // Uses the full-country label when selected is empty.
        setContentDescription("中国区域地图，当前" + (selected.isEmpty() ? "全国" : selected)
                + "。仅显示原省级锚点，市区街道不会伪造坐标。灰色不代表可购买。");
        invalidate();
    }

    /**
     * Applies the same 1–4 clamp as the pinch gesture, so factor 2 at zoom 1 gives 2.
     */
    public void zoomBy(float factor) { zoom = Math.max(1f, Math.min(4f, zoom * factor)); clamp(); invalidate(); }

    /**
     * Places a 0–100 value across base, then scales it about the view centre and adds the pan, the
     * same transform onDraw applies to the bitmap. For width 1000, base 0–1000, value 75 and zoom
     * 2, this gives 500 + 250 × 2 = 1000.
     */
    private float x(float value) { return getWidth() / 2f + (base.left + base.width() * value / 100f - getWidth() / 2f) * zoom + panX; }
    private float y(float value) { return getHeight() / 2f + (base.top + base.height() * value / 100f - getHeight() / 2f) * zoom + panY; }

    @Override protected void onDraw(Canvas canvas) {
        // The fill colours the letterbox bands that the fitted bitmap leaves uncovered.
        super.onDraw(canvas); canvas.drawColor(0xFF081B2A);
        float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * fit, height = bitmap.getHeight() * fit;
        base.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        // Translating to centre plus pan, scaling, then translating back zooms about the view
        // centre. The canvas is restored before the anchors are drawn, so dots and text keep a
        // constant size.
        int saved = canvas.save(); canvas.translate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        canvas.scale(zoom, zoom); canvas.translate(-getWidth() / 2f, -getHeight() / 2f);
        canvas.drawBitmap(bitmap, null, base, paint); canvas.restoreToCount(saved);
        float scale = getResources().getDisplayMetrics().density;
        for (RegionMapCatalog.Point point : catalog.points) {
            // The paint is shared with the bitmap and the selection ring, so style and colour are
            // set again for each anchor.
            paint.setStyle(Paint.Style.FILL); Integer color = colors.get(point.name);
            paint.setColor(color == null ? 0xFFAEBAC5 : color);
            canvas.drawCircle(x(point.x), y(point.y), 3.5f * scale, paint);
            if (selected.equals(point.name)) {
                paint.setColor(0xFFFF304B); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f * scale);
                canvas.drawCircle(x(point.x), y(point.y), 8f * scale, paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); paint.setTextSize(13f * scale);
                // The label's x stays between 8dp and width minus 110dp, and its y stays at least
                // 18dp, which keeps the text on screen near the edges.
                canvas.drawText(point.name,
                        Math.min(getWidth() - 110f * scale, Math.max(8f * scale, x(point.x) + 10f * scale)),
                        Math.max(18f * scale, y(point.y) - 10f * scale), paint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Keep the parent from stealing the gesture until it ends or is cancelled.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(
                event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        // The non-short-circuit | lets both detectors see every event; with || the gesture
        // detector would miss events the scale detector handled.
        boolean handled = scales.onTouchEvent(event) | gestures.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    /**
     * Reports the click as handled; the tap listener calls this so accessibility clicks match
     * taps.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
