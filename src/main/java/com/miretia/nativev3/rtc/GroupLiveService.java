/*
 * Keeps a group live publisher in the foreground while the user leaves the screen, and lets the
 * notification end the live. Each start carries a token, and the controller decides through
 * ownsPublisherService whether that token is current. Starts, end actions and task removal from an
 * older live are therefore ignored instead of stopping a newer one. The accepted token is stored
 * and built into the end action. It is handed back through publisherServiceStopped when starting
 * fails or the service is destroyed.
 */
package com.miretia.nativev3.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.MainActivity;

/**
 * Foreground service for a group live publisher with a user-stoppable notification.
 * The token prevents a late stop from cancelling a newer live.
 */
public final class GroupLiveService extends Service {
    static final String EXTRA_TOKEN = "publisher_service_token";
    private static final String CHANNEL = "miretia_group_live";
    private static final int ID = 73013;
    private static final String ACTION_END = "end-live";
    private RtcSessionController rtc;
    private boolean foreground;
    /**
     * Empty until a start is accepted.
     */
    private String token = "";

    @Override public void onCreate() {
        super.onCreate();
        if (getApplication() instanceof FoundationApplication) {
            // Left null otherwise, which makes every start rejected.
            rtc = ((FoundationApplication) getApplication()).runtime().rtc;
        }
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String requested = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        // A rejected token changes no state; a service already in the foreground for a newer token
        // keeps running.
        if (rtc == null || !rtc.ownsPublisherService(requested)) {
            // stopSelf(startId) stops only if no later start has arrived.
            if (!foreground) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // An end action counts only when its token still owns the service.
        if (ACTION_END.equals(intent.getAction())) {
            rtc.end();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start for the same live does nothing, since the notification is already posted.
        if (foreground && requested.equals(token)) return START_NOT_STICKY;
        token = requested;
        // foreground is set only after startForeground returns without throwing.
        try { startPublisherNotification(rtc.isAudioLivePublisher()); foreground = true; }
        catch (SecurityException | IllegalStateException ignored) {
            // Reports the token that just failed, so the controller sees which live could not go
            // foreground.
            rtc.publisherServiceStopped(token);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startPublisherNotification(boolean audioOnly) {
        // Video needs camera and microphone, audio-only needs the microphone. A missing grant
        // throws, so onStartCommand takes its failure path.
        if ((!audioOnly && checkSelfPermission(android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
                || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Publisher permission unavailable");
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) throw new IllegalStateException("Notification service unavailable");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "群直播运行状态", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The token in the data URI makes each live's end intent distinct, since Intent equality
        // ignores extras. Without it, an older live's immutable PendingIntent would be reused,
        // still carrying the old token.
        PendingIntent end = PendingIntent.getService(this, 1,
                new Intent(this, GroupLiveService.class).setAction(ACTION_END)
                        .setData(Uri.fromParts("miretia-live-publisher", token, null))
                        .putExtra(EXTRA_TOKEN, token),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.chat_microphone)
                .setContentTitle(audioOnly ? "热爱 · 群语音直播中" : "热爱 · 群直播中")
                .setContentText(audioOnly ? "切换页面仍可直播，点击结束可关闭麦克风"
                        : "切换页面不影响直播，点击结束可停止相机与麦克风")
                .setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "结束直播", end).build());
        // From API 30 the microphone type is always declared, and the camera type only for video.
        if (Build.VERSION.SDK_INT >= 30) startForeground(ID, b.build(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | (audioOnly ? 0 : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA));
        else startForeground(ID, b.build());
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Ends the live only if this service's token is still current, then stops either way.
        if (rtc != null && rtc.ownsPublisherService(token)) rtc.end();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        if (foreground) stopForeground(true);
        foreground = false;
        // Passes this service's token, possibly still empty, on every destroy.
        if (rtc != null) rtc.publisherServiceStopped(token);
        super.onDestroy();
    }
}
