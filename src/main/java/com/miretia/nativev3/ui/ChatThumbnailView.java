/*
 * A rounded dark frame showing a stretched thumbnail bitmap with a small "长图" badge at the
 * bottom-end corner. display sets the bitmap and the spoken description, resizes the frame to the
 * thumbnail's layout size in dp and shows the badge only for long images. erase clears the bitmap
 * and hides the badge so the view can be reused.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Image thumbnail with an optional long-image badge. */
final class ChatThumbnailView extends FrameLayout {
    final ImageView image;
    private final TextView longImage;
    private final Ui ui;

    ChatThumbnailView(Context context) {
        super(context);
        ui = new Ui(context);
        // The rounded background together with clipToOutline clips the image to the rounded
        // corners.
        setBackground(ui.bg(0xff242424, 6, false));
        setClipToOutline(true);
        image = new ImageView(context);
        // FIT_XY stretches the bitmap to fill the frame, whose size display() sets from the
        // thumbnail layout.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image is skipped by accessibility; the frame itself carries the description.
        image.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(image, new LayoutParams(-1, -1));
        longImage = ui.text("长图", 11, 0xffffffff, false);
        longImage.setPadding(ui.d(5), ui.d(2), ui.d(5), ui.d(2));
        longImage.setBackground(ui.bg(0x88000000, 3, false));
        LayoutParams badge = new LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.END);
        badge.rightMargin = ui.d(5);
        badge.bottomMargin = ui.d(5);
        addView(longImage, badge);
        longImage.setVisibility(GONE);
        longImage.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void display(MediaThumbnail thumbnail) {
        setContentDescription((thumbnail.layout.longImage
                ? "长图" : "图片") + "，轻点查看");
        image.setImageBitmap(thumbnail.bitmap);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Resizing applies only once the view already has layout params, such as after being added
        // to a parent.
        if (params != null) {
            params.width = ui.d(thumbnail.layout.width);
            params.height = ui.d(thumbnail.layout.height);
            setLayoutParams(params);
        }
        longImage.setVisibility(thumbnail.layout.longImage
                ? VISIBLE : GONE);
    }

    void erase() {
        image.setImageDrawable(null);
        longImage.setVisibility(GONE);
    }
}
