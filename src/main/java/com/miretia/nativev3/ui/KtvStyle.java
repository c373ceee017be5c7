/*
 * Shared color palette and rounded drawables for the KTV screens, with an optional 1 dp stroke and
 * a ripple confined to the same shape.
 */
package com.miretia.nativev3.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class KtvStyle {
    static final int BACKGROUND = 0xff1c1016;
    static final int PANEL = 0xff342128;
    static final int LINE = 0xff67444f;
    static final int ACCENT = 0xffffbe91;
    static final int TEXT = 0xfffff1e6;
    static final int MUTED = 0xffdec3c1;

    private KtvStyle() { }

    /**
     * The mask is an opaque, unstroked copy of the surface, so the ripple follows the rounded
     * corners.
     */
    static RippleDrawable touch(Ui ui, int fill, int stroke, int dp) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x33ffd1b0),
                surface(ui, fill, dp, stroke), surface(ui, 0xffffffff, dp, 0));
    }

    static GradientDrawable surface(Ui ui, int fill, int dp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(ui.d(dp));
        // A stroke color of 0 means no border; any other value draws a 1 dp line.
        if (stroke != 0) shape.setStroke(ui.d(1.0F), stroke);
        return shape;
    }
}
