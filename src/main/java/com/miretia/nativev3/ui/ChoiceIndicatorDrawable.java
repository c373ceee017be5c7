/*
 * Draws a checkbox indicator whose look follows the checked state the framework passes to
 * onStateChange. Drawing runs on a fixed 24-unit grid scaled to the bounds, so the same
 * coordinates fit any size. Unchecked draws a dark filled box with a grey outline; checked draws a
 * filled box with a white tick on top. One Paint is reconfigured on every draw, and the stored
 * alpha is applied each time.
 */
package com.miretia.nativev3.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Scale-independent checkbox indicator drawn on a 24-unit grid. */
public final class ChoiceIndicatorDrawable extends Drawable {

    /**
     * Shared by every draw call, so each draw sets the style, color and stroke width it needs
     * before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private boolean checked;
    private int alpha = 255;

    public ChoiceIndicatorDrawable(int size) { this.size = size; }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    @Override protected boolean onStateChange(int[] states) {
        boolean nextChecked = false;
        // Checked if state_checked appears anywhere in the array; any other state, or an empty
        // array, means unchecked.
        for (int state : states) if (state == android.R.attr.state_checked) nextChecked = true;
        // Returning false tells the framework nothing changed, so no redraw is requested.
        if (checked == nextChecked) return false;
        checked = nextChecked;
        invalidateSelf();
        return true;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 24-unit grid onto the bounds; for 48x48 bounds the scale is 2, so the box edge
        // at 22 lands at 44 pixels.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(1.4f);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        float corner = 5f;
        // The interior is filled first, then the style goes back to STROKE so the next
        // drawRoundRect only outlines the same box.
        if (!checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff242424);
            canvas.drawRoundRect(2f, 2f, 22f, 22f, corner, corner, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(checked ? 0xffff6a00 : 0xff909090);
        canvas.drawRoundRect(2f, 2f, 22f, 22f, corner, corner, paint);

        if (checked) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A three-point tick: down to the lower vertex, then up to the right, with round caps
            // and joins.
            Path check = new Path();
            check.moveTo(6.5f, 12f);
            check.lineTo(10.2f, 15.5f);
            check.lineTo(17.5f, 8.5f);
            canvas.drawPath(check, paint);
        }
        // Undoes the translate and scale so the caller's canvas is left as it was.
        canvas.restore();
    }

    /**
     * Stored here and applied to the paint at the next draw.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Translucent because the rounded corners leave pixels uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Must be true, or the framework never calls onStateChange.
     */
    @Override public boolean isStateful() { return true; }
}
