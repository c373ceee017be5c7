/*
 * Shared styling for both notification kinds: small icon, accent colour, message category, private
 * lockscreen visibility, timestamp, auto-cancel and expanded body text. It then tries to draw the
 * app icon into a bitmap for the large icon and returns the same builder for chaining.
 */
package com.miretia.nativev3.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.miretia.nativev3.R;

final class NotificationAppearance {
    private NotificationAppearance() {
    }

    static Notification.Builder apply(Context context, Notification.Builder builder, String body) {
        builder.setSmallIcon(R.drawable.ic_notification_miretia).setColor(0xffff7900).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE).setShowWhen(true).setAutoCancel(true).setStyle(new Notification.BigTextStyle().bigText(body));
        // Any runtime failure here leaves the notification without a large icon.
        try {
            Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // 64 dp clamped to 64–256 px: density 3.0 gives 192, 5.0 gives 320 clamped to 256, and
            // 0.75 gives 48 raised to 64.
            int pixels = Math.min(256, Math.max(64, (int) (64 * context.getResources().getDisplayMetrics().density)));
            Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, pixels, pixels);
            icon.draw(new Canvas(bitmap));
            builder.setLargeIcon(bitmap);
        } catch (RuntimeException ignored) {
        }
        return builder;
    }
}
