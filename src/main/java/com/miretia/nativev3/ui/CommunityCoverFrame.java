/*
 * Provides a child-clipping frame whose height is computed from the width it is given.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** Frame whose height is 0.56 of its width, clamped between 190dp and 260dp. */
final class CommunityCoverFrame extends FrameLayout {
    private final float density;

    CommunityCoverFrame(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setClipChildren(true);
        setClipToPadding(true);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Example: width 1080px at density 2 gives 0.56 × 1080, rounded to 605. That is capped at
        // 520 (260dp), which is above the 380 minimum, so children are measured at exactly 520px.
        int width = MeasureSpec.getSize(widthSpec);
        int coverTarget = Math.round(width * 0.56f);
        int readableMaximum = Math.round(density * 260);
        int readableMinimum = Math.round(density * 190);
        int height = Math.max(readableMinimum, Math.min(readableMaximum, coverTarget));
        super.onMeasure(widthSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
