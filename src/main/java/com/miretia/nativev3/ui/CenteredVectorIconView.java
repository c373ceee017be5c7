/*
 * A TextView whose onDraw paints only a supplied Drawable, sized to at most iconSize and centered
 * in the padded area. The icon is tinted with the current text color, so color state lists apply
 * to it.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Draws a Drawable centered inside the view's padded area, tinted with the
 * current text color.
 */
final class CenteredVectorIconView extends TextView {
  private final Drawable icon;
  private final int iconSize;

  CenteredVectorIconView(Context context, Drawable icon, int iconSize) {
    super(context);
    this.icon = icon;
    this.iconSize = iconSize;
    setIncludeFontPadding(false);
    setMinimumWidth(iconSize);
    setMinimumHeight(iconSize);
    // Lets the Drawable invalidate this View.
    icon.setCallback(this);
  }

  @Override protected void onDraw(Canvas canvas) {
    int availableWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    int availableHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    // The icon shrinks to fit: a 48 px icon in a 40×60 padded area becomes 40 px, offset 0
    // horizontally and 10 vertically.
    int size = Math.min(iconSize, Math.min(availableWidth, availableHeight));
    int left = getPaddingLeft() + (availableWidth - size) / 2;
    int top = getPaddingTop() + (availableHeight - size) / 2;
    icon.setBounds(left, top, left + size, top + size);
    icon.setTint(getCurrentTextColor());
    icon.draw(canvas);
  }

  @Override protected boolean verifyDrawable(Drawable drawable) {
    // Needed so that invalidations sent through the Drawable's callback redraw this View.
    return drawable == icon || super.verifyDrawable(drawable);
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    // The null check is needed because drawableStateChanged can run from the super constructor
    // before icon is assigned.
    if (icon != null && icon.isStateful()) icon.setState(getDrawableState());
  }
}
