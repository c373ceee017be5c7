/*
 * Shows image bytes in a modal preview. It reads size and type first, decodes with a power-of-two
 * sample so the longest side ends at or below 1600 px, and turns JPEGs upright from their EXIF
 * orientation. The dialog is marked secure, closes when its activity stops or is destroyed, and on
 * dismiss unregisters its lifecycle hook and recycles the bitmap. Any failure shows a short notice
 * instead.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretia.nativev3.support.SupportMediaClient;

import java.io.ByteArrayInputStream;

public final class PrivateImageDialog {
    private PrivateImageDialog() {}

    public static void show(final Activity activity, byte[] data) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            BitmapFactory.Options probe = SupportMediaClient.inspect(data);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // For example, a 5000 px side gives 5000 > 1600 so 2, then 2500 > 1600 so 4, then 1250
            // stops with a sample size of 4.
            int largest = Math.max(probe.outWidth, probe.outHeight);
            // Downsample by powers of two until the longest side fits within 1600 px.
            while (largest / decode.inSampleSize > 1_600)
                decode.inSampleSize = decode.inSampleSize == 0 ? 2 : decode.inSampleSize * 2;
            if (decode.inSampleSize == 0) decode.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            // A failed decode returns null, and throwing here routes it to the fallback notice.
            if (bitmap == null) throw new IllegalArgumentException();
            // EXIF is read only for JPEG. Orientation values other than the three rotations leave
            // the matrix identity and the bitmap untouched.
            if ("image/jpeg".equals(probe.outMimeType)) {
                int orientation = new ExifInterface(
                        new ByteArrayInputStream(data)).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    matrix.postRotate(270);
                if (!matrix.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                    // createBitmap may return the same object, so the source is recycled only when
                    // a new bitmap was made.
                    if (rotated != bitmap) bitmap.recycle();
                    bitmap = rotated;
                }
            }
            final Bitmap shown = bitmap;
            ImageView view = new ImageView(activity);
            view.setImageBitmap(shown); view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription("私有反馈图片");
            view.setMinimumHeight(Math.round(320f *
                    activity.getResources().getDisplayMetrics().density));
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("附件预览").setView(view).setPositiveButton("返回", null).create();
            final Application.ActivityLifecycleCallbacks close =
                    new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity ignored, Bundle saved) {}
                public void onActivityStarted(Activity ignored) {}
                public void onActivityResumed(Activity ignored) {}
                public void onActivityPaused(Activity ignored) {}
                // Both hooks react only to this dialog's own activity, because the callback sees
                // every activity in the application.
                public void onActivityStopped(Activity closing) { if (closing == activity) dialog.dismiss(); }
                public void onActivitySaveInstanceState(Activity ignored, Bundle saved) {}
                public void onActivityDestroyed(Activity closing) { if (closing == activity) dialog.dismiss(); }
            };
            // The usual cleanup point: the lifecycle hook is removed and the view is cleared
            // before the bitmap is recycled, so no recycled bitmap is drawn.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface ignored) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(close);
                    view.setImageDrawable(null); shown.recycle();
                }
            });
            activity.getApplication().registerActivityLifecycleCallbacks(close);
            // If showing fails because the window is gone, the dismiss listener never runs, so its
            // cleanup is repeated here by hand.
            try { dialog.show(); PageTheme.dialog(dialog); } catch (WindowManager.BadTokenException closed) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(close);
                view.setImageDrawable(null); bitmap.recycle(); return;
            }
            // FLAG_SECURE keeps the image out of screenshots and non-secure displays.
            if (dialog.getWindow() != null)
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            // The fallback notice is shown only while the activity can still host a window, and a
            // BadTokenException from it is ignored.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    new AlertDialog.Builder(activity).setMessage("图片暂不能安全预览")
                            .setPositiveButton("知道了", null).show();
                } catch (WindowManager.BadTokenException ignored) {}
            }
        }
    }
}
