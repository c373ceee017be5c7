/*
 * A full-screen video player that plays a single programme, a playlist of episodes or channels, a
 * user's own creation, or a drama job's media. The static open methods check the caller's session,
 * any active RTC call and the URLs. They then store one pending Ticket under a shared lock and
 * start the activity with only the ticket's random key. onCreate claims that ticket if the key
 * matches and it has not expired, and records itself as the shown instance. Each onResume builds a
 * fresh VideoView through start, and onPause and onDestroy tear it down through release, which
 * carries the playback position forward and into a per-user resume store.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.drama.ComputeDramaClient;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public final class NativeProgramPlayerActivity extends Activity implements SessionManager.Listener,
        RtcSessionController.Observer {
    /**
     * Guards waiting and shown, which static callers may touch from any thread while onCreate and
     * onDestroy touch them on the main thread.
     */
    private static final Object LOCK = new Object();
    /**
     * At most one pending ticket; a newer open replaces it, and onCreate sets it back to null on
     * claiming, so each key works once.
     */
    private static Ticket waiting;
    /**
     * Weak, so the static field does not keep a finished activity alive.
     */
    private static WeakReference<NativeProgramPlayerActivity> shown = new WeakReference<>(null);

    // Programme handed to the activity through a one-time key; stale after 30 seconds.
    private static final class Ticket {
        /**
         * Only this key travels in the Intent; the titles and URLs stay in the in-memory ticket.
         */
        final String key = UUID.randomUUID().toString();
        /**
         * Uses elapsedRealtime so wall-clock changes do not matter; a ticket made at 100000 ms is
         * accepted up to 130000 ms.
         */
        final long expires = SystemClock.elapsedRealtime() + 30000;
        final String title;
        final String[] names;
        final String[] urls;
        /**
         * Mutable because chooseEpisode switches the current entry in place.
         */
        int index;
        final boolean live;
        final SessionManager.Capture owner;
        /**
         * Start offset in milliseconds for the first playback.
         */
        int position;
        boolean ownedDrama;
        boolean ownedCreation;
        Ticket(String title, String[] names, String[] urls, int index, boolean live,
               SessionManager.Capture owner, int position) {
            // A null title gets a default label, and a longer title is cut to its first 512
            // characters.
            this.title = title == null ? "节目" : title.substring(0, Math.min(512, title.length()));
            // The arrays are cloned, so the caller changing its own arrays afterwards does not
            // alter the playlist.
            this.names = names.clone();
            this.urls = urls.clone();
            this.index = index;
            this.live = live;
            this.owner = owner;
            // Negative start positions are clamped to 0.
            this.position = Math.max(0, position);
        }
    }

    /**
     * True while a ticket is pending or a shown player is not finishing; an expired ticket is
     * dropped here, so it stops counting.
     */
    public static boolean active() {
        synchronized (LOCK) {
            if (waiting != null && waiting.expires < SystemClock.elapsedRealtime()) waiting = null;
            NativeProgramPlayerActivity current = shown.get();
            return waiting != null || (current != null && !current.isFinishing());
        }
    }

    /**
     * Clears any pending ticket and finishes the shown player, doing the work on the main thread
     * and posting it there when called from another thread.
     */
    public static void closeCurrent() {
        Runnable close = () -> {
            synchronized (LOCK) {
                waiting = null;
                NativeProgramPlayerActivity current = shown.get();
                if (current != null) current.finish();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) close.run();
        else new Handler(Looper.getMainLooper()).post(close);
    }

    /**
     * Wraps one URL as a one-item, non-live playlist.
     */
    public static void open(Activity owner, SessionManager.Capture capture,
                            String title, String url, int position) {
        openPlaylist(owner, capture, title, new String[]{"正片"}, new String[]{url}, 0, false, position);
    }

    public static void open(Activity owner, SessionManager.Capture capture,
                            String title, String url) {
        open(owner, capture, title, url, 0);
    }

    public static void openPlaylist(Activity owner, SessionManager.Capture capture, String title,
                                    String[] names, String[] urls, int index, boolean live,
                                    int position) {
        NativeRuntime runtime = ((FoundationApplication) owner.getApplication()).runtime();
        // Rejects the open when the calling activity is going away, the capture is not the current
        // session, an RTC call is active, the arrays are missing, empty, longer than 1000 or of
        // different lengths, or the index is out of range; for example, 3 URLs with index 3 fail.
        if (owner.isFinishing() || owner.isDestroyed() || !runtime.sessions.current(capture)
                || runtime.rtc.active() || urls == null || names == null || urls.length == 0
                || urls.length > 1000 || urls.length != names.length || index < 0 || index >= urls.length) {
            throw new IllegalArgumentException("Programme required");
        }
        // Every URL must pass safeUrl before any shared state changes.
        for (String url : urls) if (!safeUrl(url)) throw new IllegalArgumentException("Unsafe programme");
        Ticket ticket = new Ticket(title, names, urls, index, live, capture, position);
        // Finishes the old player and replaces any pending ticket, so only the newest open is
        // honoured; an older key then fails the lookup in onCreate.
        synchronized (LOCK) {
            NativeProgramPlayerActivity current = shown.get();
            if (current != null) current.finish();
            waiting = ticket;
        }
        try {
            owner.startActivity(new Intent(owner, NativeProgramPlayerActivity.class)
                    .putExtra("programme_ticket", ticket.key));
        } catch (RuntimeException error) {
            // Withdraws the ticket only if it is still the pending one, so a ticket placed by a
            // concurrent open is not cleared; the error is then rethrown.
            synchronized (LOCK) { if (waiting == ticket) waiting = null; }
            throw error;
        }
    }

    /**
     * Same flow as openPlaylist for one URL, but the ownedCreation flag changes the labels and the
     * error text, and hides the episode chooser.
     */
    public static void openCreation(Activity owner, SessionManager.Capture capture,
                                    String title, String url) {
        NativeRuntime runtime = ((FoundationApplication) owner.getApplication()).runtime();
        if (owner.isFinishing() || owner.isDestroyed() || !runtime.sessions.current(capture)
                || runtime.rtc.active() || !safeUrl(url))
            throw new IllegalArgumentException("Creation required");
        Ticket ticket = new Ticket(title, new String[]{"视频作品"}, new String[]{url}, 0, false, capture, 0);
        ticket.ownedCreation = true;
        synchronized (LOCK) {
            NativeProgramPlayerActivity current = shown.get();
            if (current != null) current.finish();
            waiting = ticket;
        }
        try {
            owner.startActivity(new Intent(owner, NativeProgramPlayerActivity.class)
                    .putExtra("programme_ticket", ticket.key));
        } catch (RuntimeException error) {
            synchronized (LOCK) { if (waiting == ticket) waiting = null; }
            throw error;
        }
    }

    public static void openDrama(Activity owner, SessionManager.Capture capture,
                                 String title, String jobId) {
        // The job id must be exactly 32 lowercase hex characters.
        if (jobId == null || !jobId.matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("Work required");
        NativeRuntime runtime = ((FoundationApplication) owner.getApplication()).runtime();
        // Unlike the other openers, a session or RTC problem here throws IllegalStateException.
        if (owner.isFinishing() || owner.isDestroyed() || !runtime.sessions.current(capture)
                || runtime.rtc.active()) throw new IllegalStateException("Session required");
        // The URL comes from ComputeDramaClient.media rather than from the caller, so it is not
        // passed through safeUrl; ownedDrama later makes start send the capture's bearer token.
        Ticket ticket = new Ticket(title, new String[]{"我的成片"},
                new String[]{ComputeDramaClient.media("job", jobId)}, 0, false, capture, 0);
        ticket.ownedDrama = true;
        synchronized (LOCK) {
            NativeProgramPlayerActivity current = shown.get();
            if (current != null) current.finish();
            waiting = ticket;
        }
        try {
            owner.startActivity(new Intent(owner, NativeProgramPlayerActivity.class)
                    .putExtra("programme_ticket", ticket.key));
        } catch (RuntimeException error) {
            synchronized (LOCK) { if (waiting == ticket) waiting = null; }
            throw error;
        }
    }

    private static boolean safeUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            return value.length() < 8192
                    && "https".equals(uri.getScheme())
                    && uri.getUserInfo() == null && uri.getFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && host != null && host.contains(".")
                    && !host.matches("[0-9.]+") && !host.endsWith(".local")
                    && !host.equals("localhost");
        } catch (RuntimeException error) { return false; }
    }

    /**
     * Main-thread handler used for listener callbacks, the progress loop and the timeouts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeRuntime runtime;
    private FrameLayout stage;
    private LinearLayout top, bottom;
    private ProgrammeVideo video;
    private TextView message, heading, timer;
    private Button retry, play, rotate;
    private Button scale, speed;
    private SeekBar seek;
    private AudioManager audio;
    /**
     * Claimed in onCreate; it stays null if the claim failed and is cleared in onDestroy.
     */
    private Ticket ticket;
    /**
     * Milliseconds to start from on the next start; set by release, the resume store and
     * completion.
     */
    private int position;
    /**
     * resumed is set by onResume and onPause and gates current(). prepared holds only between the
     * prepared callback and release. pausedByUser keeps a user's pause across player rebuilds.
     * completed makes the next start begin at zero.
     */
    private boolean resumed, registered, prepared, seeking, filled, pausedByUser, completed;
    /**
     * resumeLoaded ensures the store is read once per URL, and resumeSavedAt throttles saves from
     * the progress loop.
     */
    private boolean resumeLoaded;
    private long resumeSavedAt;
    private ProgramResumeStore resumeStore;
    /**
     * Empty until start derives it from the URL; release skips saving while it is empty.
     */
    private String resumeKey = "";
    /**
     * The MediaPlayer handed over in onPrepared, used for speed and scaling mode, which VideoView
     * does not expose.
     */
    private MediaPlayer preparedPlayer;
    /**
     * Holds whichever dialog is open, episodes or speed, so onPause can dismiss it.
     */
    private AlertDialog episodeDialog;
    private float rate = 1f;
    /**
     * Any negative focus change, meaning loss, transient loss or ducking, pauses playback through
     * the main handler without marking it as a user pause.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) main.post(() -> pause("播放已暂停，点击继续播放"));
    };
    /**
     * Registered in start and unregistered in release, so it only fires while a player exists.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            pause("音频设备已断开，点击继续播放");
        }
    };
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            // Once the activity stops being current, the loop ends by not rescheduling itself;
            // release also removes it.
            if (!current()) return;
            if (video != null && prepared && !seeking) try {
                int total = video.getDuration();
                int now = video.getCurrentPosition();
                // Live streams, and media whose duration is unknown, disable seeking.
                if (ticket.live || total <= 0) {
                    seek.setEnabled(false);
                    timer.setText("直播中");
                } else {
                    seek.setEnabled(true); seek.setMax(total); seek.setProgress(Math.max(0, now));
                    // Saves at most once every 10 seconds; after a save at 40000 ms elapsed, the
                    // next one comes only after 50000 ms.
                    if (SystemClock.elapsedRealtime() - resumeSavedAt > 10_000) {
                        resumeSavedAt = SystemClock.elapsedRealtime();
                        resumeStore.save(resumeKey, now);
                    }
                    timer.setText(time(now) + " / " + time(total));
                }
            } catch (RuntimeException ignored) {}
            main.postDelayed(this, 500);
        }
    };
    private final Runnable hideControls = () -> {
        // Hides the bars only during playback and never while the user drags the seek bar;
        // showControls reschedules this 5 seconds out.
        if (video != null && prepared && video.isPlaying() && !seeking) {
            top.setVisibility(View.GONE); bottom.setVisibility(View.GONE);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        runtime = ((FoundationApplication) getApplication()).runtime();
        String key = getIntent().getStringExtra("programme_ticket");
        synchronized (LOCK) {
            // The key must match the pending ticket, and the ticket must not have expired; a
            // recreated activity holding an already used key finds nothing and finishes.
            if (waiting != null && waiting.key.equals(key)
                    && waiting.expires >= SystemClock.elapsedRealtime()) {
                ticket = waiting; waiting = null; shown = new WeakReference<>(this);
            }
        }
        // Finishes before building any views when there is no ticket, the session has changed or a
        // call is active.
        if (ticket == null || !runtime.sessions.current(ticket.owner) || runtime.rtc.active()) {
            finish(); return;
        }
        position = ticket.position;
        // Resume positions are stored per user uid.
        resumeStore = new ProgramResumeStore(this, ticket.owner.stamp.uid);
        // Both registrations are undone in onDestroy.
        runtime.sessions.addListener(this); runtime.rtc.observe(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        stage = new FrameLayout(this); stage.setBackgroundColor(Color.BLACK); setContentView(stage);
        stage.setOnClickListener(view -> showControls());

        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(8), dp(8), dp(8)); top.setBackgroundColor(0xc9000000);
        top.addView(button("‹ 返回", view -> back()));
        heading = text(ticket.title, 16); heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(44), 1));
        top.addView(text(ticket.ownedDrama || ticket.ownedCreation ? "我的作品" : "限时免费", 12));
        stage.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout center = new LinearLayout(this); center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        message = text("正在连接…", 15); message.setGravity(Gravity.CENTER); center.addView(message);
        // Rebuilds the player from scratch and drops any user pause.
        retry = button("重新连接", view -> { release(); pausedByUser = false; start(); });
        retry.setVisibility(View.GONE); center.addView(retry);
        stage.addView(center, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(12), dp(8), dp(12), dp(12)); bottom.setBackgroundColor(0xcc000000);
        LinearLayout progressBar = new LinearLayout(this);
        progressBar.setGravity(Gravity.CENTER_VERTICAL);
        play = button("暂停", view -> toggle());
        progressBar.addView(play);
        timer = text(ticket.live ? "直播" : "00:00 / 00:00", 12);
        progressBar.addView(timer);
        seek = new SeekBar(this); seek.setEnabled(false);
        progressBar.addView(seek, new LinearLayout.LayoutParams(0, dp(40), 1));
        bottom.addView(progressBar);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        Button choose = button(ticket.live ? "频道" : "选集", view -> chooseEpisode());
        // The chooser is hidden only for a creation with a single item.
        choose.setVisibility(ticket.ownedCreation && ticket.names.length == 1 ? View.GONE : View.VISIBLE);
        actions.addView(choose);
        speed = button("倍速 1×", view -> changeSpeed());
        speed.setVisibility(ticket.live ? View.GONE : View.VISIBLE);
        actions.addView(speed);
        // filled drives both ProgrammeVideo's measurement and the player's scaling mode;
        // requestLayout makes the view measure again.
        scale = button("铺满", view -> { filled = !filled; scale.setText(filled ? "完整画面" : "铺满");
            if (video != null) video.requestLayout(); applyScale(); showControls(); });
        actions.addView(scale);
        rotate = button("横屏全屏", view -> {
            // Switches to portrait from landscape and to sensor landscape otherwise, judged by the
            // current configuration.
            setRequestedOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showControls();
        });
        actions.addView(rotate);
        android.widget.HorizontalScrollView actionScroll =
                new android.widget.HorizontalScrollView(this);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.addView(actions);
        bottom.addView(actionScroll, new LinearLayout.LayoutParams(-1, -2));
        TextView notice = text(ticket.ownedDrama || ticket.ownedCreation
                ? "我的成片 · 可横屏全屏观看" : "由互联网第三方提供服务，非热爱官方服务", 10);
        notice.setTextColor(0xffbbbbbb); bottom.addView(notice);
        stage.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // While dragging, the progress loop stops updating the bar and auto-hiding is cancelled;
        // on release the player seeks to the bar's value unless the stream is live.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                seeking = true; main.removeCallbacks(hideControls);
            }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                seeking = false; if (video != null && prepared && !ticket.live)
                    try { video.seekTo(bar.getProgress()); } catch (RuntimeException ignored) {}
                showControls();
            }
        });
        // Keeps the screen on while the player is up; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
    }

    /**
     * Buttons get a 48 dp minimum size on both axes for touch.
     */
    private Button button(String label, View.OnClickListener action) {
        Button result = new Button(this); result.setText(label); result.setAllCaps(false);
        result.setTextSize(13); result.setTextColor(0xffffffff); result.setBackgroundColor(0x33000000);
        result.setPadding(dp(10), dp(6), dp(10), dp(6)); result.setMinWidth(0);
        result.setMinimumWidth(dp(48)); result.setMinimumHeight(dp(48));
        result.setOnClickListener(action); return result;
    }
    private TextView text(String value, int size) {
        TextView result = new TextView(this); result.setText(value);
        result.setTextSize(size); result.setTextColor(0xffffffff);
        result.setGravity(Gravity.CENTER_VERTICAL); return result;
    }

    /**
     * Scales by display density and rounds; 8 at density 2.75 gives 22 pixels.
     */
    private int dp(int value) {
        return Math.round(value
                * getResources().getDisplayMetrics().density);
    }

    /**
     * The common gate checked by every callback and timer before touching the player.
     */
    private boolean current() {
        return resumed && !isFinishing() && !isDestroyed() && ticket != null
                && runtime.sessions.current(ticket.owner) && !runtime.rtc.active();
    }
    private void showControls() {
        if (top == null) return; top.setVisibility(View.VISIBLE); bottom.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideControls); main.postDelayed(hideControls, 5_000);
    }
    /**
     * Does not set pausedByUser; only toggle does, so focus loss and unplug pauses do not survive
     * a rebuild.
     */
    private void pause(String reason) {
        if (video != null && prepared) try { video.pause(); } catch (RuntimeException ignored) {}
        if (play != null) play.setText("继续播放"); if (message != null) message.setText(reason);
        showControls();
    }
    /**
     * Pauses while playing, resumes if prepared, and otherwise only reports buffering; any player
     * exception counts as a failure.
     */
    private void toggle() {
        if (!current()) return;
        if (video == null) { start(); return; }
        try {
            if (video.isPlaying()) { pausedByUser = true;
                pause("已暂停，点击继续播放"); }
            else if (prepared) { completed = false; pausedByUser = false;
                video.start(); play.setText("暂停"); message.setText("");
                showControls(); }
            else message.setText("正在缓冲，请稍候…");
        } catch (RuntimeException error) { failed(); }
    }
    private void failed() {
        // release runs first and saves the position, so a retry resumes where playback stopped.
        release(); message.setText(ticket.ownedCreation
                ? "作品暂不能播放，请检查连接后重试"
                : "暂未连上节目源，请检查网络后重新连接；第三方片源可能暂时不可用。");
        retry.setVisibility(View.VISIBLE); play.setText("重新播放"); showControls();
    }

    private void start() {
        // Releases first so that only one player, receiver and focus request exist at a time.
        release(); if (!current()) return;
        // After playback has finished, the next start begins at zero.
        if (completed) { position = 0; completed = false; }
        retry.setVisibility(View.GONE); message.setText("正在连接视频…");
        heading.setText(ticket.title + " · " + ticket.names[ticket.index]);
        String nextResumeKey = ProgramResumeStore.key(ticket.urls[ticket.index]);
        // The resume key is derived from the current URL; switching episodes resets resumeLoaded
        // so the new episode's saved position is read.
        if (!nextResumeKey.equals(resumeKey)) {
            resumeKey = nextResumeKey;
            resumeLoaded = false;
        }
        // Reads the stored position once per URL, only for non-live media starting from zero; the
        // read completes asynchronously.
        if (!ticket.live && !resumeLoaded && position == 0) {
            resumeLoaded = true;
            String loadingKey = resumeKey;
            resumeStore.read(loadingKey, saved -> {
                // The result is dropped if the activity is no longer current, the episode has
                // changed, a position was set meanwhile, the player is gone, or playback already
                // passed 1500 ms; a saved 90000 ms arriving at 800 ms into playback still seeks.
                if (!current() || !loadingKey.equals(resumeKey) || position != 0
                        || video == null || (prepared && video.getCurrentPosition() >= 1500)) {
                    return;
                }
                position = saved;
                // If the player is already prepared it seeks now; otherwise the prepared listener
                // seeks using position.
                if (prepared && saved > 0) video.seekTo(saved);
            });
        }
        try {
            // On API 26 and later, focus is requested here and VideoView's own request is set to
            // AUDIOFOCUS_NONE, so only the activity's listener reacts to focus changes.
            if (Build.VERSION.SDK_INT >= 26) {
                audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audio == null || audio.requestAudioFocus(focus,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Leaves no player behind; the retry button starts over.
                    message.setText("音频正被占用，点击重试播放"); retry.setVisibility(View.VISIBLE); return;
                }
            }
            ProgrammeVideo player = new ProgrammeVideo(this);
            if (Build.VERSION.SDK_INT >= 26)
                player.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            video = player;
            // Index 0 puts the video beneath the top, centre and bottom overlays.
            stage.addView(player, 0, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // Consumes every touch and shows the controls when the finger lifts.
            player.setOnTouchListener((view, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) showControls();
                return true;
            });
            // From API 33 the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                        Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            // Tells release to unregister the receiver exactly once.
            registered = true;
            player.setOnPreparedListener(source -> {
                // Checking video == player ignores callbacks from a player that has since been
                // replaced or released.
                if (video != player || !current()) return; preparedPlayer = source; prepared = true;
                // Applies scale, the saved position and the speed before starting, and starts only
                // if the user had not paused.
                applyScale(); if (position > 0 && !ticket.live) player.seekTo(position);
                applySpeed(); if (!pausedByUser) { player.start(); play.setText("暂停");
                    message.setText("正在缓冲画面…"); }
                else pause("已暂停，点击继续播放"); showControls();
            });
            player.setOnInfoListener((source, what, extra) -> {
                if (video != player || !current()) return false;
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // The tag marks that a frame has rendered, which the 25-second watchdog
                    // checks.
                    player.setTag("native-program-video-rendered");
                    message.setText("");
                    return true;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    message.setText("正在缓冲…"); return true; }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    message.setText(""); return true; }
                return false;
            });
            player.setOnErrorListener((source, what, extra) -> {
                // Returning true stops VideoView from showing its own error dialog.
                if (video == player) failed(); return true;
            });
            player.setOnCompletionListener(source -> {
                // Saves position 0, so the next open of this URL starts from the beginning.
                if (video == player) { completed = true; position = 0; player.seekTo(0);
                    if (resumeStore != null) resumeStore.save(resumeKey, 0);
                    message.setText("播放结束"); play.setText("重新播放");
                    retry.setVisibility(View.VISIBLE); showControls(); }
            });
            // Drama media is fetched with the capture's token in an Authorization bearer header.
            if (ticket.ownedDrama)
                player.setVideoURI(Uri.parse(ticket.urls[ticket.index]),
                        Collections.singletonMap("Authorization",
                                "Bearer " + ticket.owner.tokenForRequest()));
            else player.setVideoURI(Uri.parse(ticket.urls[ticket.index]));
            // Give up if no frame has rendered within 25 seconds.
            main.postDelayed(() -> { if (video == player && current()
                    && player.getTag() == null && !(prepared && pausedByUser)) failed(); }, 25_000);
            // Removes and re-posts the progress loop, so only one copy runs.
            main.removeCallbacks(progress); main.post(progress);
        } catch (RuntimeException error) { failed(); }
    }

    /**
     * Picking an item releases the current player, which saves its position under the old key,
     * then starts the chosen entry from zero.
     */
    private void chooseEpisode() {
        if (!current()) return;
        episodeDialog = new AlertDialog.Builder(this).setTitle(ticket.live ? "选择频道" : "选择剧集")
                .setSingleChoiceItems(ticket.names, ticket.index, (dialog, choice) -> {
                    if (!current()) return;
                    release(); ticket.index = choice; position = 0; pausedByUser = false;
                    dialog.dismiss(); start();
                }).setNegativeButton("关闭", null).show();
    }

    private void changeSpeed() {
        if (ticket.live) return;
        // Values match the labels below by index.
        float[] values = {0.75f, 1f, 1.25f, 1.5f, 2f};
        episodeDialog = new AlertDialog.Builder(this).setTitle("播放倍速")
                .setItems(new String[]{"0.75×", "1×", "1.25×", "1.5×", "2×"},
                        (dialog, choice) -> {
                            if (!current()) return;
                            rate = values[choice]; applySpeed();
                            // The rate is shown as a float, so 1.5 shows as 1.5 and 1 shows as
                            // 1.0.
                            speed.setText("倍速 " + rate + "×"); showControls();
                        }).show();
    }
    private void applySpeed() {
        // Does nothing before preparation; the prepared listener calls it again, so a chosen rate
        // survives player rebuilds.
        if (preparedPlayer == null) return;
        try {
            boolean wasPlaying = video != null && video.isPlaying();
            preparedPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            // Setting playback params can start a paused MediaPlayer, so any pause is
            // re-applied. If the speed is rejected, the rate falls back to 1.
            if (!wasPlaying) video.pause();
        }
        catch (RuntimeException error) { rate = 1f; }
    }
    /**
     * Does nothing until a MediaPlayer is prepared; the prepared listener reapplies the mode for
     * each new player.
     */
    private void applyScale() {
        if (preparedPlayer == null) return;
        try {
            preparedPlayer.setVideoScalingMode(filled
                    ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                    : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (RuntimeException ignored) {}
    }

    private void release() {
        main.removeCallbacks(progress); main.removeCallbacks(hideControls);
        // Fields are cleared before stopping, so late callbacks from the old player fail their
        // video == player check.
        ProgrammeVideo player = video; video = null; preparedPlayer = null; prepared = false;
        if (player != null) {
            try {
                if (ticket != null && !ticket.live) {
                    // Reads the position before stopPlayback. A finished programme saves 0, and a
                    // reading of 0 keeps the previous position.
                    int current = player.getCurrentPosition();
                    if (completed) position = 0;
                    else if (current > 0) position = current;
                    if (resumeStore != null && !resumeKey.isEmpty()) {
                        resumeStore.save(resumeKey, position);
                    }
                }
            } catch (RuntimeException ignored) {}
            try { player.stopPlayback(); } catch (RuntimeException ignored) {}
            // Removes the view, so the next start adds a fresh one.
            stage.removeView(player);
        }
        if (audio != null) {
            try { audio.abandonAudioFocus(focus); } catch (RuntimeException ignored) {}
            audio = null;
        }
        if (registered) {
            try { unregisterReceiver(noisy); } catch (RuntimeException ignored) {}
            registered = false;
        }
    }

    private static String time(int milliseconds) {
        // Formats minutes and seconds; 125000 ms gives 02:05, and minutes are not capped, so two
        // hours show as 120:00.
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void immersive() {
        // Hides the system bars, which reappear temporarily on a swipe.
        WindowInsetsControllerCompat controls = new WindowInsetsControllerCompat(getWindow(), stage);
        controls.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controls.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void back() {
        // In landscape, back first returns to portrait; a second back finishes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else finish();
    }

    @Override public void onBackPressed() { back(); }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Updates the rotate label, re-measures the video and reapplies immersive mode for the new
        // orientation.
        rotate.setText(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "退出全屏" : "横屏全屏");
        if (video != null) video.requestLayout();
        immersive(); showControls();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplies immersive mode on regaining focus, when the system bars may have been shown.
        if (focused && stage != null) immersive();
    }

    @Override public void onPause() {
        // resumed is cleared first so any posted callbacks fail current(); release then saves the
        // position.
        resumed = false;
        if (episodeDialog != null) { episodeDialog.dismiss(); episodeDialog = null; }
        release(); super.onPause();
    }

    @Override public void onResume() {
        super.onResume(); resumed = true;
        // Builds a fresh player on every resume, or finishes if the ticket is gone or the session
        // is no longer current.
        if (ticket != null && current()) start(); else finish();
    }

    @Override public void onDestroy() {
        release();
        if (runtime != null) { runtime.sessions.removeListener(this); runtime.rtc.detach(this); }
        // Clears shown only if it still points here, since a newer player may have replaced it.
        synchronized (LOCK) { if (shown.get() == this) shown.clear(); }
        // Dropping the ticket makes current() false for anything still queued.
        ticket = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override public void changed() {
        // Session change callback; it finishes on the main thread once the ticket's session is no
        // longer current or a call is active.
        main.post(() -> { if (ticket == null || !runtime.sessions.current(ticket.owner)
                || runtime.rtc.active()) finish(); });
    }
    /**
     * An incoming RTC call always closes the player.
     */
    @Override public void incoming() { main.post(this::finish); }

    private final class ProgrammeVideo extends VideoView {
        ProgrammeVideo(Context context) { super(context); }
        @Override protected void onMeasure(int width, int height) {
            // In fill mode the view takes the full size offered, ignoring the video's aspect
            // ratio, and the player's cropping mode fills it; otherwise VideoView keeps the aspect
            // ratio.
            if (filled) {
                setMeasuredDimension(MeasureSpec.getSize(width),
                        MeasureSpec.getSize(height));
            } else super.onMeasure(width, height);
        }
    }
}
