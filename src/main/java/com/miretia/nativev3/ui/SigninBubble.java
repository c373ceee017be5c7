/*
 * A TextView that paints its own dark disc, an outline and a shadow glow behind its label, starts
 * INVISIBLE, and animates the glow only while it is really on screen. sync runs from the attach,
 * view-visibility and window-visibility callbacks and starts or cancels a single repeating
 * animator whose value, phase, drives the glow strength in onDraw. whenAttached holds one callback
 * until the view reaches a window, or runs it at once if it is already attached.
 */
package com.miretia.nativev3.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Circular sign-in button with a glow that pulses while it is visible. */
final class SigninBubble extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private float phase;
    private ValueAnimator pulse;
    private Runnable ready;

    SigninBubble(Context context) {
        super(context);
        setText("签到");
        setTextSize(13);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setContentDescription("签到");
        setFocusable(true);
        setVisibility(View.INVISIBLE);
        // onDraw relies on Paint.setShadowLayer for a circle, and older Android versions only
        // render shadow layers on shapes in software, so without this the glow could be missing.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Only one pending callback is kept, so a second call before attachment replaces the first;
     * when already attached it runs immediately and nothing is stored.
     */
    void whenAttached(Runnable ready) {
        this.ready = ready;
        if (isAttachedToWindow()) {
            this.ready = null;
            ready.run();
        }
    }

    private void sync() {
        // All three checks must pass; a view that is VISIBLE inside a hidden window, or not yet
        // attached, counts as not visible and gets no animation.
        boolean visible = isAttachedToWindow()
                && getVisibility() == View.VISIBLE && getWindowVisibility() == View.VISIBLE;
        // The null check keeps a single animator, so repeated visible callbacks never stack extra
        // animators.
        if (visible && pulse == null) {
            pulse = ValueAnimator.ofFloat(0f, 1f);
            pulse.setDuration(1900L);
            // REVERSE with INFINITE sends phase from 0 to 1 over 1900 ms and back again, so one
            // full glow cycle lasts 3.8 seconds.
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(progress -> {
                phase = (Float) progress.getAnimatedValue();
                invalidate();
            });
            pulse.start();
        } else if (!visible && pulse != null) {
            pulse.cancel();
            pulse = null;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sync();
        // The field is cleared before the action runs, so it runs only once even if the view is
        // detached and attached again.
        Runnable action = ready;
        if (action != null) { ready = null; action.run(); }
    }

    @Override protected void onDetachedFromWindow() {
        // The animator is stopped here so it no longer invalidates a view that has left its
        // window; a later attach lets sync create a fresh one.
        if (pulse != null) { pulse.cancel(); pulse = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        sync();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        sync();
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radius is the smaller half-size minus 8 dp, leaving an edge for the glow; a 60 by 60 dp
        // view gets a 22 dp radius.
        float radius = Math.min(cx, cy) - 8 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff221e1a);
        // Halo alpha runs from 90 at phase 0 to 165 at phase 1; at phase 0.5 it is 90 + 37 = 127,
        // and the blur below grows from 4 to 9 dp.
        int halo = Color.argb(90 + (int) (phase * 75), 255, 101, 10);
        paint.setShadowLayer((4 + phase * 5) * density, 0, 0, halo);
        canvas.drawCircle(cx, cy, radius, paint);
        // Cleared so the outline pass that follows is drawn without a shadow.
        paint.clearShadowLayer();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * density);
        paint.setColor(0xffff650a);
        // setColor resets alpha to the color's own, so alpha is set afterwards; it rises from 170
        // to 255 as phase goes from 0 to 1.
        paint.setAlpha(170 + (int) (phase * 85));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(255);
        // The label is drawn last so it sits above the disc and outline.
        super.onDraw(canvas);
    }
}
