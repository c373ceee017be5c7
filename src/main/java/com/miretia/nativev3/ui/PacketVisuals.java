/*
 * Draws packet artwork as three Drawables, an envelope body, a round seal and a small icon, each
 * painting with one reused anti-aliased Paint. Most coordinates are fractions of the bounds, so
 * the shapes scale with whatever size the view gives them. Two helpers format an amount with a raw
 * fallback and add centered, full-width labels.
 */
package com.miretia.nativev3.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;

final class PacketVisuals {
  /**
   * Shared ARGB colors: RED_TOP and RED are the top and bottom of the unfaded envelope gradient,
   * and Icon draws with GOLD and RED.
   */
  static final int RED = 0xffbf5039, RED_TOP = 0xffce664b, GOLD = 0xfff2d39e, GOLD_INK = 0xff704327, MUTED_GOLD = 0xffddb798;
  /**
   * faded swaps the red gradient for a muted brown pair; the shape and flap stay the same.
   */
  static final class Envelope extends Drawable { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final boolean faded; Envelope(boolean faded) { this.faded = faded; }
    /**
     * The flap is a stroked quadratic curve running from the left edge to the right edge at 57% of
     * the height, bowed down by a control point at 76%. For a 100 px tall envelope it starts and
     * ends at y=57 and sags to y=66.5. Style returns to FILL at the end because the reused Paint
     * must fill the gradient on the next draw.
     */
    @Override public void draw(Canvas c) { p.setAlpha(255); Rect b = getBounds(); float w = b.width(), h = b.height(); p.setShader(new LinearGradient(0, b.top, 0, b.bottom, faded ? 0xff8b6758 : RED_TOP, faded ? 0xff765044 : RED, Shader.TileMode.CLAMP)); c.drawRoundRect(new RectF(b), 20, 20, p); p.setShader(null); Path flap = new Path(); flap.moveTo(b.left, b.top + h * .57f); flap.quadTo(b.left + w * .5f, b.top + h * .76f, b.right, b.top + h * .57f); p.setColor(0x50713c2d); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f); c.drawPath(flap, p); p.setStyle(Paint.Style.FILL); }
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
  static final class Seal extends Drawable { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The disc's radius is half the shorter side, and it is filled with a diagonal gradient. A
     * ring sits at 86% of that radius, with a stroke of 2% of r but at least 1. For 100x60 bounds,
     * r=30, the ring radius is 25.8 and the stroke is 1.
     */
    @Override public void draw(Canvas c) { p.setAlpha(255); Rect b = getBounds(); float cx = b.exactCenterX(), cy = b.exactCenterY(), r = Math.min(b.width(), b.height()) * .5f; p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, 0xffffe4af, 0xffdbb478, Shader.TileMode.CLAMP)); c.drawCircle(cx, cy, r, p); p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1, r * .02f)); p.setColor(0x707f542c); c.drawCircle(cx, cy, r * .86f, p); p.setStyle(Paint.Style.FILL); }
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
  static final class Icon extends Drawable { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Layers a gold rounded card spanning 13 to 87% of the width and 4 to 96% of the height. On
     * top goes a red band closed between two curves that leave the card edges at 24% and 37% and
     * sag toward the middle, then a gold dot at the center, 51% down, with radius 10.5% of the
     * width. At 100x100 the card is 74x92 with corner radius 8.
     */
    @Override public void draw(Canvas c) { p.setAlpha(255); Rect b = getBounds(); float w = b.width(), h = b.height(), l = b.left, t = b.top; p.setColor(GOLD); c.drawRoundRect(new RectF(l + .13f*w, t + .04f*h, l + .87f*w, t + .96f*h), .08f*w, .08f*w, p); p.setColor(RED); Path mouth = new Path(); mouth.moveTo(l + .13f*w, t + .24f*h); mouth.quadTo(l + .5f*w, t + .65f*h, l + .87f*w, t + .24f*h); mouth.lineTo(l + .87f*w, t + .37f*h); mouth.quadTo(l + .5f*w, t + .78f*h, l + .13f*w, t + .37f*h); mouth.close(); c.drawPath(mouth, p); p.setColor(GOLD); c.drawCircle(l + .5f*w, t + .51f*h, .105f*w, p); }
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
  /**
   * If DisplayNumbers.plain throws, the input string comes back unchanged, so a malformed amount
   * still shows as sent.
   */
  static String amount(String value) { try { return DisplayNumbers.plain(value); } catch (Exception ignored) { return value; } }
  /**
   * Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so the centered text spans the
   * parent's width. The view is returned so callers can style it further.
   */
  static TextView center(Ui ui, LinearLayout parent, String text, int sp, int color, boolean bold) { TextView view = ui.text(text, sp, color, bold); view.setGravity(Gravity.CENTER); parent.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view; }
}
