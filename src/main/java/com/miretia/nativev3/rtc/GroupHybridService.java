/*
 * Runs as a foreground service while the device helps relay a group live. It posts a
 * low-importance ongoing notification whose two actions send intents back to this same service.
 * onCreate fetches the shared RTC controller from the application, goes foreground and reports the
 * outcome through hybridServiceState. onStartCommand handles the stop-listening and stop-relay
 * actions, and task removal or destruction reports the service as gone. If the application has an
 * unexpected type, rtc stays null and every callback skips the controller.
 */
package com.miretia.nativev3.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.MainActivity;

/** Foreground service that keeps the group relay running with a stoppable notification. */
public final class GroupHybridService extends Service {
    /**
     * Notification id and request code of the open-app intent; distinct request codes keep the
     * three PendingIntents from replacing each other.
     */
    private static final int ID = 7501;
    private static final int STOP_LISTENING = 7503;
    private static final int STOP_ID = 7502;
    private RtcSessionController rtc;
    private boolean foreground;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        if (!(getApplication() instanceof FoundationApplication)) {
            stopSelf();
            return;
        }
        // Assigned before the try so the failure path can report to the controller.
        rtc = ((FoundationApplication) getApplication()).runtime().rtc;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Sent into the catch below so the service reports failure and stops.
            if (manager == null) throw new IllegalStateException();
            // Channels exist only from API 26; older builders take no channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(
                        "miretia_group_relay", "群直播协助传输", NotificationManager.IMPORTANCE_LOW));
            }
            PendingIntent appIntent = PendingIntent.getActivity(this, ID,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stopListening = PendingIntent.getService(this, STOP_LISTENING,
                    new Intent(this, GroupHybridService.class).setAction("stop-listening"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, STOP_ID,
                    new Intent(this, GroupHybridService.class).setAction("stop-relay"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "miretia_group_relay")
                    : new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.live_ui_fullscreen)
                    .setContentTitle("热爱 · 群直播协助传输")
                    .setContentText("按设备与网络余量协助传输，可随时停止")
                    .setContentIntent(appIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(null, "停止收听", stopListening).build())
                    .addAction(new Notification.Action.Builder(null, "停止协助", stop).build());
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 startForeground takes an explicit foreground service type.
                startForeground(ID, builder.build(), 16);
            } else {
                startForeground(ID, builder.build());
            }
            // Recorded so onDestroy removes the notification only if it was posted.
            foreground = true;
            rtc.hybridServiceState(true);
        } catch (SecurityException | IllegalStateException ignored) {
            // Failure to go foreground is reported as false, and the service stops itself.
            rtc.hybridServiceState(false);
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Only turns listening off; the service and the relay keep running.
        if (intent != null && "stop-listening".equals(intent.getAction())) {
            if (rtc != null) rtc.setLiveListening(false);
        }
        if (intent != null && "stop-relay".equals(intent.getAction())) {
            if (rtc != null) rtc.stopHybridParticipation();
            stopSelf();
        }
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends relay participation as well as the service.
        if (rtc != null) rtc.stopHybridParticipation();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        if (foreground) stopForeground(true);
        foreground = false;
        // Reported on every destroy, including after a failed start.
        if (rtc != null) rtc.hybridServiceState(false);
        super.onDestroy();
    }
}
