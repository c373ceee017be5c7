package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Rows of small previews for private support attachments. Each row downloads its image through the
 * support repository and shows it at most 160 px on a side; the bytes are zeroed once decoded.
 * After close, answers still in flight are dropped.
 */
final class PrivateThumbnails implements AutoCloseable {
    private final MainActivity host;
    private final Ui ui;
    private boolean closed;

    PrivateThumbnails(MainActivity host) {
        this.host = host;
        ui = new Ui(host);
    }

    View entry(long id, String label, Runnable open) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
        row.setBackground(ui.bg(0xff181818, 10, false));
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(ui.bg(0xff242424, 8, false));
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new LinearLayout.LayoutParams(ui.d(56), ui.d(56)));
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, -2, 1);
        text.leftMargin = ui.d(12);
        row.addView(ui.text(label, 15, 0xffd6d6d6, false), text);
        row.addView(ui.icon("right", 16, 0xff909090), new LinearLayout.LayoutParams(ui.d(20), ui.d(44)));
        row.setContentDescription(label + "，查看原图");
        row.setOnClickListener(view -> { if (!closed) open.run(); });
        host.runtime().support.download(id, (ok, bytes, mime, error) -> {
            try {
                if (closed || !ok || bytes == null || bytes.length > 8 * 1024 * 1024) return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > 8192 || bounds.outHeight > 8192) return;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 160) decode.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                if (bitmap != null) image.setImageBitmap(bitmap);
            } finally {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        });
        return row;
    }

    @Override public void close() { closed = true; }
}
