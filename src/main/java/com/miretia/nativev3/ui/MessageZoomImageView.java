/*
 * An ImageView that draws its drawable through a matrix built from MessageImageViewport. Pinch,
 * double-tap, drag and accessibility scroll actions all change the viewport and are then applied
 * to the view. fit resets the viewport whenever the drawable or the view size changes.
 * setBitmapKeepingViewport swaps the bitmap while keeping the zoom and the image point under the
 * view centre. While touched, the view stops its parent from intercepting when zoomed, multi-touch
 * or showing an image taller than the view, so pans are not taken over by a scrolling container.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

public final class MessageZoomImageView extends ImageView {
  private final MessageImageViewport viewport = new MessageImageViewport();
  private final Matrix matrix = new Matrix();
  private final ScaleGestureDetector pinch;
  private final GestureDetector gestures;
  /**
   * Passed to viewport.reset on every fit; its effect on the layout is decided there.
   */
  private boolean preferLongWidth;

  public MessageZoomImageView(Context context) {
    super(context);
    setScaleType(ScaleType.MATRIX);
    setFocusable(true);
    setClickable(true);
    setContentDescription("聊天图片，双击或双指缩放");
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        viewport.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        apply();
        return true;
      }
    });
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      // Returning true here lets the detector go on to report taps, double-taps and scrolls for
      // this gesture.
      @Override public boolean onDown(MotionEvent event) { return true; }
      @Override public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }
      @Override public boolean onDoubleTap(MotionEvent event) {
        // Above 1.01 it passes the inverse of the current zoom (2.5 gives 0.4) to go back toward
        // the base fit. Otherwise it passes 2.5, focused on the tapped point.
        viewport.zoomBy(viewport.zoom() > 1.01F ? 1F / viewport.zoom() : 2.5F, event.getX(), event.getY());
        apply();
        return true;
      }
      @Override public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
        // dx and dy run opposite to the finger, so they are negated. Panning is skipped during a
        // pinch so the two gestures do not fight.
        if (!pinch.isInProgress()) { viewport.pan(-dx, -dy); apply(); }
        return true;
      }
    });
  }

  @Override public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // Called from the ImageView constructor before fields are initialised.
    if (viewport != null) fit();
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fit();
  }

  public void setBitmapKeepingViewport(Bitmap bitmap) {
    Drawable old = getDrawable();
    boolean scrollableBase = hasScrollableBase();
    float oldZoom = viewport.zoom(), oldScale = viewport.scale();
    // Records the image point under the view centre as a fraction of the old image width. For
    // example, centre 540, x −460, scale 2 and width 1000 give (540+460)/2/1000 = 0.5. It falls
    // back to 0.5 when the old drawable or scale is unusable.
    float fx = old != null && old.getIntrinsicWidth() > 0 && oldScale > 0 ? (getWidth() / 2F - viewport.x()) / oldScale / old.getIntrinsicWidth() : .5F;
    float fy = old != null && old.getIntrinsicHeight() > 0 && oldScale > 0 ? (getHeight() / 2F - viewport.y()) / oldScale / old.getIntrinsicHeight() : .5F;
    setImageBitmap(bitmap);
    Drawable replacement = getDrawable();
    // setImageBitmap goes through setImageDrawable, which has already fitted the new image. That
    // fit is kept when there was no image, or when the old one was unzoomed and not scrollable.
    if (old == null || replacement == null || (oldZoom <= 1.01F && !scrollableBase)) return;
    // Reapplies the old zoom around the centre, then pans so the recorded fraction of the new
    // image sits back at the view centre at the new scale.
    viewport.zoomBy(oldZoom, getWidth() / 2F, getHeight() / 2F);
    viewport.pan((getWidth() / 2F - fx * replacement.getIntrinsicWidth() * viewport.scale()) - viewport.x(),
        (getHeight() / 2F - fy * replacement.getIntrinsicHeight() * viewport.scale()) - viewport.y());
    apply();
  }

  public void preferLongWidth() { preferLongWidth = true; fit(); }
  public void preferLongWidth(boolean enable) { preferLongWidth = enable; fit(); }
  /**
   * True when, at base zoom, the fitted image is more than 1 px taller than the view and can
   * therefore be panned vertically.
   */
  boolean hasScrollableBase() {
    Drawable drawable = getDrawable();
    return drawable != null && drawable.getIntrinsicHeight() * viewport.scale() > getHeight() + 1 && viewport.zoom() <= 1.01F;
  }
  float zoomLevel() { return viewport.zoom(); }
  private void fit() {
    Drawable d = getDrawable();
    // With no drawable, zero image sizes are passed.
    viewport.reset(getWidth(), getHeight(), d == null ? 0F : d.getIntrinsicWidth(), d == null ? 0F : d.getIntrinsicHeight(), preferLongWidth);
    apply();
  }
  /**
   * Scales first and then translates, so viewport x and y are the on-screen position of the
   * image's top-left corner.
   */
  private void apply() {
    matrix.reset();
    matrix.postScale(viewport.scale(), viewport.scale());
    matrix.postTranslate(viewport.x(), viewport.y());
    setImageMatrix(matrix);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Without a drawable, touches get normal ImageView handling.
    if (getDrawable() == null) return super.onTouchEvent(event);
    int action = event.getActionMasked();
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || viewport.zoom() > 1.01F || hasScrollableBase());
    pinch.onTouchEvent(event);
    gestures.onTouchEvent(event);
    // Releases the parent when the gesture ends so the next gesture starts with the parent free to
    // intercept.
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getParent() != null)
      getParent().requestDisallowInterceptTouchEvent(false);
    return true;
  }

  @Override public boolean performClick() { super.performClick(); return true; }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "放大图片"));
    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "缩小图片"));
  }

  @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
      return super.performAccessibilityAction(action, arguments);
    // Forward zooms in by 1.5 and backward zooms out by 1/1.5, both around the view centre.
    viewport.zoomBy(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1.5F : 1F / 1.5F,
        getWidth() / 2F, getHeight() / 2F);
    apply();
    return true;
  }
}
