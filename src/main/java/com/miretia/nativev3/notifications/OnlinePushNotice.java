/*
 * Posts and cancels notifications for pushes received while the process is alive, using its own
 * channel and the "miretia_online_" tag prefix, separate from the native message notifications.
 * show() validates a 32-character hex id, builds an intent that carries the ext payload to
 * MainActivity, and picks a per-conversation tag when type and target identify one.
 * dismissConversation() cancels by that same tag, and clear() removes everything this class owns.
 */
package com.miretia.nativev3.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.miretia.nativev3.ui.MainActivity;

public final class OnlinePushNotice {
    public static final String CHANNEL = "miretia_online_v1";

    private OnlinePushNotice() {
    }

    /**
     * With an empty type and target 0 this always falls back to the per-id tag.
     */
    public static void show(Context context, String notificationId, String ext, String title, String text) {
        show(context, notificationId, ext, title, text, "", 0L);
    }

    public static void show(Context context, String notificationId, String ext, String title, String text, String type, long target) {
        // Ids other than exactly 32 lowercase hex characters are silently ignored.
        if (notificationId == null || !notificationId.matches("[a-f0-9]{32}")) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "在线消息", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("应用进程存活时接收的在线通知");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
            // The data URI carries the id so PendingIntents sharing request code 0 stay distinct
            // under FLAG_UPDATE_CURRENT.
            Intent intent = new Intent(context, MainActivity.class)
                    .setAction(context.getPackageName() + ".ONLINE_PUSH_OPEN")
                    .setData(Uri.parse("miretia-online:" + notificationId))
                    .putExtra("online_push_ext", ext)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context);
            // group_message maps to group, private_message and official_notice map to private, and
            // any other type maps to empty.
            String conversationType = "group_message".equals(type) ? "group"
                    : "private_message".equals(type) || "official_notice".equals(type) ? "private" : "";
            // The notification's extras record the conversation type and target alongside it.
            Bundle metadata = new Bundle();
            metadata.putString("miretia_conv_type", conversationType);
            metadata.putLong("miretia_conv_target", target);
            // For example, group_message with target 42 gives "miretia_online_group_42", which
            // replaces an earlier notice for that group; without a conversation each id gets its
            // own tag.
            String tag = !conversationType.isEmpty() && target > 0 ? "miretia_online_" + conversationType + "_" + target : "miretia_online_" + notificationId;
            manager.notify(tag, 1, NotificationAppearance.apply(context, builder, text).setContentTitle(title).setContentText(text).setContentIntent(pending)
                    .addExtras(metadata).build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Only private or group with a positive target, matching the tag and id 1 that show() uses.
     */
    public static void dismissConversation(Context context, String type, long target) {
        if (target <= 0 || !"private".equals(type) && !"group".equals(type)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel("miretia_online_" + type + "_" + target, 1);
    }

    public static void clear(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Only this channel, or before API 26 the "miretia_online_" tag prefix, is cancelled.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            boolean owned = Build.VERSION.SDK_INT >= 26
                    ? CHANNEL.equals(notification.getNotification().getChannelId())
                    : notification.getTag() != null && notification.getTag().startsWith("miretia_online_");
            if (owned) manager.cancel(notification.getTag(), notification.getId());
        }
    }
}
