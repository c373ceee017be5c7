/*
 * Builds a rounded stage panel that stacks a center-cropped image under a full-size gradient
 * shade. It also provides helpers for rounded fills and ripples, and for picking one of three
 * stage drawables from a track id.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miretia.nativev3.R;

final class KtvStageArtwork {
    private KtvStageArtwork() { }

    static FrameLayout panel(
            Context context, Ui ui, int image, int dp, boolean horizontal) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(shape(ui, 0xff10272a, dp));
        panel.setClipToOutline(true);
        PageTheme.preserve(panel);

        ImageView artwork = new ImageView(context);
        // The artwork is decorative, so accessibility services skip it.
        artwork.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setImageResource(image);
        panel.addView(artwork, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(context);
        // The horizontal shade is dark at the left and fades to clear at the right; the vertical
        // one is clear at the top and dark at the bottom, behind any overlaid text.
        int[] colors = horizontal
                ? new int[] {0xee061a1b, 0x8b0a211f, 0}
                : new int[] {0x00091819, 0x2e0b1b1c, 0xf80a1b20};
        shade.setBackground(new GradientDrawable(
                horizontal
                        ? GradientDrawable.Orientation.LEFT_RIGHT
                        : GradientDrawable.Orientation.TOP_BOTTOM, colors));
        panel.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        return panel;
    }

    static GradientDrawable shape(Ui ui, int color, int dp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(ui.d(dp));
        return drawable;
    }

    static RippleDrawable ripple(Ui ui, int color, int dp) {
        // The mask is the same rounded shape in opaque white, which keeps the ripple inside the
        // corners.
        return new RippleDrawable(
                ColorStateList.valueOf(0x22ffffff),
                shape(ui, color, dp), shape(ui, 0xffffffff, dp));
    }

    static int trackCover(KtvTrack track) {
        // Only two ids have dedicated art; any other id, including review or server tracks, gets
        // the records image.
        switch (track.id) {
            case "songbie":
                return R.drawable.ktv_stage_river;
            case "auld-lang-syne":
                return R.drawable.ktv_stage_duet;
            default:
                return R.drawable.ktv_stage_records;
        }
    }
}
