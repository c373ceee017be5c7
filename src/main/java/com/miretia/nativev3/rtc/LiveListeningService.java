/*
 * Keeps a foreground media-playback service running while the shared RTC controller reports
 * background listening for the live room scope captured at creation, and shows an ongoing
 * notification with a stop action. onCreate captures the scope, creates the channel, adds a media
 * session for rooms flagged ktv_independent, goes foreground, takes a timed partial wake lock,
 * registers as observer and starts a two-second tick. The tick, the observer callback and the
 * start command all check current(), and the service stops once listening ends or the controller's
 * scope no longer equals the captured one.
 */
package com.miretia.nativev3.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.MainActivity;

public final class LiveListeningService extends Service implements RtcSessionController.Observer {
    /**
     * Used as the notification id, as the request code of the open intent, and plus one as the
     * request code of the stop intent, so the two pending intents stay distinct.
     */
    private static final int NOTIFICATION = 0x1d50;
    /**
     * The lock times out after ten minutes but is renewed after eight, leaving a two-minute
     * overlap that the two-second tick easily covers.
     */
    private static final long WAKE_TIMEOUT_MS = 10L * 60L * 1_000L;
    private static final long WAKE_RENEW_MS = 8L * 60L * 1_000L;
    private RtcSessionController rtc;
    /**
     * Set once in onCreate; while empty, current() is false.
     */
    private String scope = "";
    /**
     * The status text last put into a notification; update() compares against it to skip identical
     * re-posts.
     */
    private String lastText = "";
    private MediaSession ktvSession;
    private PowerManager.WakeLock wake;
    private long wakeRenewAt;
    /**
     * Set only after startForeground succeeds; wake renewal and observer-driven updates wait for
     * it.
     */
    private boolean foreground;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Periodically retries listening, refreshes the notification and keeps the wake lease alive.
    private final Runnable tick = new Runnable() { public void run() {
        // Listening may have ended or moved to another room since the last tick, so this is
        // checked before retrying.
        if (!current()) { stopSelf(); return; }
        rtc.retryBackgroundListening();
        // The retry call can itself end listening or change the scope, so the check is repeated
        // before touching the notification.
        if (!current()) { stopSelf(); return; }
        update();
        renewWakeLease();
        // Rescheduling happens only on this path; onDestroy removes any pending tick.
        main.postDelayed(this, 2_000);
    }};

    @Override public IBinder onBind(final Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Without the expected application type rtc stays null, so current() is false and
        // onDestroy skips the controller calls.
        if (!(getApplication() instanceof FoundationApplication)) { stopSelf(); return; }
        rtc = ((FoundationApplication) getApplication()).runtime().rtc;
        scope = rtc.liveRoomScope();
        // Checked before any foreground work so a service started for a room that is no longer
        // listening stops at once.
        if (!current()) { stopSelf(); return; }
        try {
            final NotificationManager notifications = getSystemService(NotificationManager.class);
            if (notifications == null) throw new IllegalStateException("Notification service unavailable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(new NotificationChannel(
                        "miretia_live_listening", "群直播后台收听", NotificationManager.IMPORTANCE_LOW));
            }
            // Only rooms flagged ktv_independent get a media session, which lets the stop button
            // in system media controls end listening.
            if (isKtv()) {
                ktvSession = new MediaSession(this, "MireTiaKtv");
                ktvSession.setCallback(new MediaSession.Callback() {
                    @Override public void onStop() {
                        // The scope check keeps a session left over from an earlier room from
                        // closing listening in a newer one.
                        if (current()) rtc.closeBackgroundListening();
                    }
                });
                ktvSession.setActive(true);
            }
            final Notification notification = notification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground type must be given; media playback matches the
                // audio this service keeps alive.
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            foreground = true;
            final PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MireTia:LiveListening");
                // Not reference counted, so each timed acquire extends the single hold and one
                // release frees it.
                wake.setReferenceCounted(false);
                renewWakeLease();
            }
            // Registered only after going foreground, so changed() can post notification updates
            // right away.
            rtc.observe(this);
            main.post(tick);
        } catch (final SecurityException | IllegalStateException ignored) {
            rtc.backgroundListeningServiceStopped();
            stopSelf();
        }
    }

    /**
     * True only when rtc is set, listening is on and the captured scope is non-empty and equal to
     * the controller's present scope; for example a captured "a" against a current "b" gives
     * false.
     */
    private boolean current() {
        return rtc != null && rtc.backgroundListening() && !scope.isEmpty()
                && scope.equals(rtc.liveRoomScope());
    }

    private void renewWakeLease() {
        if (wake == null || !foreground || !current()) return;
        final long now = SystemClock.elapsedRealtime();
        // Example: acquired at elapsed time 0, wakeRenewAt becomes 480000 ms; ticks before that
        // return here, and the tick at 480000 re-acquires for another 600000 ms before the first
        // hold expires.
        if (wake.isHeld() && now < wakeRenewAt) return;
        wake.acquire(WAKE_TIMEOUT_MS);
        wakeRenewAt = now + WAKE_RENEW_MS;
    }

    /**
     * Besides building the notification, refreshes lastText and, for KTV rooms, the media
     * session's metadata, state and activity.
     */
    private Notification notification() {
        final PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("open_background_live", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The scope is put in both the data URI and an extra; differing data keeps pending intents
        // for different scopes separate, and onStartCommand checks the extra.
        final PendingIntent stop = PendingIntent.getService(this, NOTIFICATION + 1,
                new Intent(this, LiveListeningService.class)
                        .setAction("stop-listening")
                        .setData(Uri.fromParts("miretia-live-listener", scope, null))
                        .putExtra("scope", scope),
                PendingIntent.FLAG_IMMUTABLE);
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "miretia_live_listening") : new Notification.Builder(this);
        lastText = statusText();
        builder.setSmallIcon(R.drawable.chat_microphone)
                .setContentTitle(rtc.backgroundListeningTitle())
                .setContentText(lastText)
                .setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "停止收听", stop).build());
        if (ktvSession != null) {
            ktvSession.setSessionActivity(open);
            ktvSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, rtc.backgroundListeningTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "热爱 KTV")
                    .build());
            // Reports buffering until the controller says playback is active; only the stop action
            // is offered.
            ktvSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP)
                    .setState(rtc.livePlaybackActive() ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build());
            // Compact view index 0 is the single stop action added above.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(ktvSession.getSessionToken()).setShowActionsInCompactView(0));
        }
        return builder.build();
    }

    /**
     * A null room counts as not KTV.
     */
    private boolean isKtv() { return rtc.room() != null && rtc.room().optBoolean("ktv_independent"); }

    /**
     * Needing resume takes precedence; "listening" text needs both active playback and received
     * audio, otherwise a connecting text is shown.
     */
    private String statusText() {
        if (isKtv()) {
            return rtc.livePlaybackNeedsResume() ? "收听已暂停，回歌房继续"
                    : rtc.livePlaybackActive() && rtc.liveAudioReceived()
                    ? "后台收听中 · 返回歌房" : "正在接通歌房声音";
        }
        return rtc.livePlaybackNeedsResume() ? "收听已暂停 · 返回群聊继续收听"
                : rtc.livePlaybackActive() && rtc.liveAudioReceived()
                ? "后台收听中 · 点击返回群聊" : "直播连接恢复中 · 点击返回群聊";
    }

    private void update() {
        final String text = statusText();
        if (text.equals(lastText)) return;
        final NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications != null) notifications.notify(NOTIFICATION, notification());
    }

    /**
     * After listening ends or the scope changes the service stops itself; updates are skipped
     * until foreground is set.
     */
    @Override public void changed() { if (!current()) stopSelf(); else if (foreground) update(); }
    @Override public void incoming() {}

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The scope extra must equal the captured scope, so a stop action from an older room's
        // notification cannot close a newer room's listening.
        if (intent != null && "stop-listening".equals(intent.getAction()) && current()
                && scope.equals(intent.getStringExtra("scope"))) {
            rtc.closeBackgroundListening();
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not recreate the service.
        return Service.START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(final Intent rootIntent) {
        // Removing the app task ends listening for the current room before the service stops.
        if (current()) rtc.closeBackgroundListening();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Removes the pending tick first so it cannot run against the released lock or session.
        main.removeCallbacksAndMessages(null);
        if (rtc != null) {
            rtc.detach(this);
            // The controller is told only when listening is still for this scope; otherwise it has
            // already moved on.
            if (current()) rtc.backgroundListeningServiceStopped();
        }
        if (wake != null && wake.isHeld()) wake.release(); wake = null;
        if (ktvSession != null) { ktvSession.release(); ktvSession = null; }
        // Removes the notification along with the foreground state.
        if (foreground) stopForeground(true); foreground = false;
        super.onDestroy();
    }
}
