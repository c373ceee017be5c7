/*
 * Shows one downloaded image attachment at a time in a screenshot-blocked dialog. open first calls
 * close, which bumps epoch, so the download callback can compare its captured token and drop late
 * responses for a viewer that was replaced or closed. The callback checks size, MIME type and
 * pixel bounds, decodes a downsampled bitmap and builds the dialog. Dismissing or closing recycles
 * the bitmap, and the downloaded bytes are zeroed whether the callback displays, fails or
 * discards.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.Arrays;

public final class PrivateEvidence {
  private AlertDialog dialog;
  private Bitmap bitmap;
  private int epoch;

  /**
   * Runs the whole decode and dialog setup inside the download callback; nothing is shown until it
   * fires.
   */
  public void open(MainActivity activity, long id) {
    close();
    int token = epoch;
    activity.runtime().support.download(id, (ok, bytes, mime, error) -> {
      // A stale epoch means close or a newer open happened meanwhile, so the bytes are wiped and
      // nothing is shown.
      if (token != epoch || activity.isFinishing()) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
        return;
      }
      try {
        if (!ok || bytes == null) {
          activity.notice("附件未能读取", error);
          return;
        }
        try {
          // Accepts only 1 byte to 8 MiB (8,388,608 bytes) of JPEG, PNG or WebP; each rejection
          // falls into the catch below and its generic notice.
          if (bytes.length <= 0 || bytes.length > 8 * 1024 * 1024
              || !(mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp"))) {
            throw new IllegalArgumentException();
          }
          BitmapFactory.Options options = new BitmapFactory.Options();
          // This pass reads dimensions without allocating pixels, so over 8192 per side or
          // 16,000,000 pixels is refused before any real decode.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          if (options.outWidth <= 0 || options.outHeight <= 0
              || options.outWidth > 8192 || options.outHeight > 8192
              || (long) options.outWidth * (long) options.outHeight > 16_000_000L) {
            throw new IllegalArgumentException();
          }
          BitmapFactory.Options decode = new BitmapFactory.Options();
          decode.inSampleSize = 1;
          // Doubles the sample size until the result fits 1600x2000; for 4000x3000, 1 gives 4000
          // and 2 gives 2000, both too wide, so 4 is used, giving 1000x750.
          while ((options.outWidth / decode.inSampleSize) > 1600
              || (options.outHeight / decode.inSampleSize) > 2000) decode.inSampleSize *= 2;
          bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
          if (bitmap == null) throw new IllegalArgumentException();
          Ui ui = new Ui(activity);
          ImageView view = new ImageView(activity);
          view.setAdjustViewBounds(true);
          view.setImageBitmap(bitmap);
          view.setContentDescription("原反馈受控图片");
          view.setSaveEnabled(false);
          LinearLayout column = ui.col();
          ui.add(column, view, LinearLayout.LayoutParams.WRAP_CONTENT);
          ScrollView scroll = ui.scroll(column);
          dialog = new AlertDialog.Builder(activity)
              .setTitle("原反馈附件 #" + id)
              .setView(scroll)
              .setPositiveButton("关闭", null)
              .create();
          // Runs for the close button, back and close(), so the bitmap is recycled whichever way
          // the dialog ends.
          dialog.setOnDismissListener(value -> {
            if (bitmap != null) {
              bitmap.recycle();
              bitmap = null;
            }
            dialog = null;
          });
          // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
          dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
          dialog.show();
          PageTheme.dialog(dialog);
        } catch (RuntimeException ignored) {
          if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
          }
          activity.notice("附件未展示", "图片数据不完整或超过读取范围，请重新核对原反馈。");
        }
      } finally {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
      }
    });
  }

  public void close() {
    // Invalidates any download still in flight before releasing the current dialog and bitmap.
    epoch++;
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }
}
