/*
 * A foreground service that hosts screen sharing. Each start checks the application type and that
 * the RTC controller keeps live in the background, posts an ongoing notification, and enters the
 * foreground with the media projection type on Q and later. It then passes the consent intent and
 * size to the controller. It returns not-sticky so it is not recreated without a fresh intent, and
 * onDestroy stops capture only if the foreground was reached.
 */
package com.miretia.nativev3.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.MainActivity;

public final class ScreenShareService extends Service {
    private static final String CHANNEL = "miretia_screen_live";
    private static final int ID = 73014;
    /**
     * Set only after startForeground returns; it gates stopScreen and stopForeground in onDestroy.
     */
    private boolean foreground;

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (!(getApplication() instanceof FoundationApplication)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        RtcSessionController rtc =
                ((FoundationApplication) getApplication()).runtime().rtc;
        if (intent == null || !rtc.keepsLiveInBackground()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startSharing(intent, rtc);
        } catch (SecurityException | IllegalStateException | BadParcelableException ignored) {
            stopSelf();
            rtc.screenServiceUnavailable();
        }
        return START_NOT_STICKY;
    }

    private void startSharing(Intent intent, RtcSessionController rtc) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            throw new IllegalStateException("Notification service unavailable");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from O onward, and creating an existing channel again is
            // harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "屏幕直播", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_UPDATE_CURRENT refreshes any existing pending intent that has this request code.
        PendingIntent open = PendingIntent.getActivity(this, 74,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                /*pendingIntentImmutableFlag*/0x04000000 |
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.live_ui_fullscreen)
                .setContentTitle("热爱 · 正在共享屏幕")
                .setContentText("屏幕内容正在直播，返回热爱可停止共享")
                .setContentIntent(open)
                .setOngoing(true);
        Parcelable consent = intent.getParcelableExtra("consent");
        // Checked before startForeground, so a bad extra never posts the notification.
        if (!(consent instanceof Intent)) {
            stopSelf();
            return;
        }
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(ID, notification);
        }
        foreground = true;
        rtc.startScreen(
                (Intent) consent,
                intent.getIntExtra("width", 1080),
                intent.getIntExtra("height", 1920));
    }

    @Override public void onDestroy() {
        if (foreground && getApplication() instanceof FoundationApplication) {
            ((FoundationApplication) getApplication()).runtime().rtc.stopScreen();
        }
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        foreground = false;
        super.onDestroy();
    }

    /**
     * The service is started only, and binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
