/*
 * Plays one audio work full-screen, handed over from a caller through a one-shot ticket held in
 * static state under a lock. open checks the request, finishes any player already shown, stores
 * the ticket and launches the activity with the ticket key; onCreate claims the ticket only if the
 * key matches and it has not expired. onResume builds playback through start, which takes audio
 * focus, prepares a MediaPlayer asynchronously under a 20-second deadline and registers a
 * noisy-output receiver; onPause tears it down through release but keeps the position for the next
 * resume. User actions, the progress loop and the prepare callbacks act only while current()
 * holds; session changes and incoming calls finish the activity.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.R;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

public final class PersonalAudioPlayerActivity extends Activity
        implements SessionManager.Listener, RtcSessionController.Observer {
    /**
     * Guards both waiting and shown, which open, onCreate and onDestroy read and replace.
     */
    private static final Object LOCK = new Object();
    /**
     * Ticket passed from open to the next onCreate; it is cleared once claimed, or by open if the
     * launch throws.
     */
    private static Ticket waiting;
    /**
     * Held weakly so a destroyed player can be collected; open finishes whatever it points to, so
     * a new open replaces the visible player.
     */
    private static WeakReference<PersonalAudioPlayerActivity> shown = new WeakReference<>(null);
    private NativeRuntime runtime;
    private Ui ui;
    private MediaPlayer player;
    private AudioManager audio;
    private TextView state;
    private TextView elapsed;
    private TextView duration;
    private SeekBar seek;
    private Button play;
    private Button speed;
    /**
     * Stays null unless onCreate claims a matching ticket; a non-null ticket is one condition of
     * current().
     */
    private Ticket ticket;
    /**
     * Last known playback position in milliseconds; it outlives release so the next prepare seeks
     * back to it, and it is reset to 0 on completion.
     */
    private int position;
    private float rate = 1f;
    /**
     * Set by every pause, including focus loss, noisy output and completion; when set, the
     * prepared callback leaves the player paused instead of starting it.
     */
    private boolean pausedByUser;
    private boolean resumed;
    /**
     * True only between onPrepared and release; seekTo, pause and position reads on the player are
     * made only while it is set.
     */
    private boolean prepared;
    /**
     * True while the user drags the seek bar, so the update loop does not move the thumb under the
     * finger.
     */
    private boolean seeking;
    private boolean noisyRegistered;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted 20 seconds after prepareAsync; if the player still has not prepared, it is torn down
     * and the button offers a retry. onPrepared and release remove it.
     */
    private final Runnable prepareDeadline = () -> {
        if (current() && player != null && !prepared) {
            release();
            state.setText("连接超时，请重试播放");
            play.setText("重试播放");
            play.setEnabled(true);
        }
    };
    /**
     * Negative changes are focus losses, transient or permanent; playback pauses on the main
     * thread and is not resumed when focus returns.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) {
            main.post(() -> pause("播放已暂停"));
        }
    };
    /**
     * Fires when output is about to become noisy, such as headphones being unplugged, so playback
     * pauses instead of moving to the speaker.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause("已暂停，请确认音频输出设备");
        }
    };
    /**
     * Kept so onPause can dismiss an open speed picker.
     */
    private AlertDialog dialog;

    /**
     * The random key ties one launch intent to one ticket, and the expiry is 30 seconds on the
     * monotonic elapsedRealtime clock, so wall-clock changes do not affect it.
     */
    private static final class Ticket {
        final String key = UUID.randomUUID().toString();
        final long expires = SystemClock.elapsedRealtime() + 30_000L;
        final String title;
        final String url;
        final SessionManager.Capture owner;

        Ticket(String title, String url, SessionManager.Capture owner) {
            this.title = title;
            this.url = url;
            this.owner = owner;
        }
    }

    /**
     * Throws IllegalArgumentException if the host is finishing, the owner is no longer the current
     * session, RTC is active or the work has no media URL. If startActivity throws, waiting is
     * cleared only if it still holds this ticket, so a newer ticket is not erased, and the error
     * is rethrown.
     */
    public static void open(Activity host, SessionManager.Capture owner, String title, String id) {
        NativeRuntime runtime = ((FoundationApplication) host.getApplication()).runtime();
        String url = PersonalCreationsRepository.mediaUrl(id);
        if (host.isFinishing() || !runtime.sessions.current(owner) || runtime.rtc.active()
                || url.isEmpty()) {
            throw new IllegalArgumentException("Audio work required");
        }
        Ticket target = new Ticket(title, url, owner);
        synchronized (LOCK) {
            PersonalAudioPlayerActivity old = shown.get();
            if (old != null) {
                old.finish();
            }
            waiting = target;
        }
        try {
            host.startActivity(new Intent(host, PersonalAudioPlayerActivity.class)
                    .putExtra("audio_ticket", target.key));
        } catch (RuntimeException error) {
            synchronized (LOCK) {
                if (waiting == target) waiting = null;
            }
            throw error;
        }
    }

    /**
     * Playback is allowed only while resumed and not finishing, with a claimed ticket whose owner
     * is still the current session and no RTC session active.
     */
    private boolean current() {
        return resumed && !isFinishing() && ticket != null
                && runtime.sessions.current(ticket.owner) && !runtime.rtc.active();
    }

    @Override
    public void onCreate(Bundle saved) {
        setTheme(R.style.Theme_Reai);
        super.onCreate(saved);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        runtime = ((FoundationApplication) getApplication()).runtime();
        // The ticket is claimed only if it is stored, unexpired and keyed the same as the intent
        // extra; a recreated or stale launch finds nothing to claim and finishes below.
        synchronized (LOCK) {
            Ticket target = waiting;
            if (target != null && target.expires > SystemClock.elapsedRealtime()
                    && target.key.equals(getIntent().getStringExtra("audio_ticket"))) {
                ticket = target;
                waiting = null;
                shown = new WeakReference<>(this);
            }
        }
        if (ticket == null || !runtime.sessions.current(ticket.owner)) {
            finish();
            return;
        }
        // Listeners are registered only after a ticket is claimed; onDestroy removes them.
        runtime.sessions.addListener(this);
        runtime.rtc.observe(this);
        ui = new Ui(this);
        final LinearLayout root = ui.col();
        root.setBackgroundColor(Ui.BG);
        setContentView(root);
        // System bar insets become root padding, so the header and controls stay clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ui.add(root, ui.pageHeader("音频作品", this::finish), 52);
        final LinearLayout body = ui.col();
        body.setGravity(Gravity.CENTER);
        body.setPadding(ui.d(28f), ui.d(20f), ui.d(28f), ui.d(20f));
        ScrollView scroll = ui.scroll(body);
        scroll.setFillViewport(true);
        // Zero height with weight 1 lets the scroll take the remaining space while the bottom
        // controls keep their own height.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout cover = new FrameLayout(this);
        cover.setBackground(ui.bg(Ui.SURFACE, 24, false));
        TextView icon = ui.icon("headphones", 68, Ui.ACCENT);
        icon.setGravity(Gravity.CENTER);
        cover.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        body.addView(cover, new LinearLayout.LayoutParams(ui.d(168f), ui.d(168f)));

        ui.gap(body, 28);
        TextView title = ui.text(ticket.title, 23, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(3);
        ui.add(body, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(body, 12);
        TextView hint = ui.text("我的音频作品", 14, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        ui.add(body, hint, ViewGroup.LayoutParams.WRAP_CONTENT);

        ui.gap(body, 24);
        state = ui.text("", 14, Ui.MUTED, false);
        state.setGravity(Gravity.CENTER);
        ui.add(body, state, 48);

        LinearLayout bottom = ui.col();
        bottom.setPadding(ui.d(24f), ui.d(16f), ui.d(24f), ui.d(32f));
        seek = new SeekBar(this);
        // Stays disabled until prepare reports a positive duration.
        seek.setEnabled(false);
        ui.add(bottom, seek, 48);
        LinearLayout times = ui.row();
        elapsed = ui.text("00:00", 13, Ui.MUTED, false);
        duration = ui.text("00:00", 13, Ui.MUTED, false);
        duration.setGravity(Gravity.END);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, ui.d(32f), 1));
        times.addView(duration, new LinearLayout.LayoutParams(0, ui.d(32f), 1));
        ui.add(bottom, times, 32);
        ui.gap(bottom, 14);
        play = ui.button("播放", true, this::toggle);
        ui.add(bottom, play, 54);
        ui.gap(bottom, 12);
        speed = ui.button("播放速度 1×", false, this::speed);
        ui.add(bottom, speed, 48);
        ui.add(root, bottom, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Progress changes during a drag are ignored; the seek is applied once on release and also
        // saved into position, so it survives a later release.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (player == null || !prepared) return;
                position = bar.getProgress();
                player.seekTo(position);
            }
        });
    }

    /**
     * Whole seconds are split into minutes and seconds, e.g. 125400 ms gives 125 s and "02:05";
     * minutes are not capped, so 3725000 ms gives "62:05", and negative input shows "00:00".
     */
    private static String time(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Does nothing if not current or a player already exists. A result of 1 is
     * AUDIOFOCUS_REQUEST_GRANTED; any other result leaves no player and re-enables the button.
     */
    private void start() {
        if (!current() || player != null) return;
        state.setText("正在准备音频…");
        play.setEnabled(false);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null || audio.requestAudioFocus(focus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != 1) {
            state.setText("音频正被占用，请稍后重试");
            play.setEnabled(true);
            return;
        }
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(this, Uri.parse(ticket.url));
            // Callbacks from a player that has since been released or replaced fail the player ==
            // mp check. setMax is kept at least 1, so a zero or -1 duration still gives a valid
            // range.
            player.setOnPreparedListener(mp -> {
                if (player != mp || !current()) return;
                main.removeCallbacks(prepareDeadline);
                prepared = true;
                int total = mp.getDuration();
                seek.setEnabled(total > 0);
                seek.setMax(Math.max(1, total));
                duration.setText(time(total));
                // Resumes from the position saved by pause, release or a seek.
                if (position > 0) mp.seekTo(position);
                applySpeed();
                play.setEnabled(true);
                if (!pausedByUser) {
                    mp.start();
                    play.setText("暂停");
                    state.setText("正在播放");
                } else {
                    play.setText("继续播放");
                    state.setText("已暂停");
                }
                // The loop is removed before posting so two update loops never run at once.
                main.removeCallbacks(update);
                main.post(update);
            });
            // Marks playback as paused at the start; the finished status text set here is what
            // toggle checks to rewind.
            player.setOnCompletionListener(mp -> {
                if (player != mp) return;
                pausedByUser = true;
                position = 0;
                seek.setProgress(0);
                elapsed.setText("00:00");
                play.setText("重新播放");
                state.setText("播放结束");
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) {
                    release();
                    state.setText("音频暂不能播放，请重新连接");
                    play.setEnabled(true);
                    play.setText("重试播放");
                }
                return true;
            });
            player.prepareAsync();
            // The deadline is armed only after prepareAsync has been issued without throwing.
            main.postDelayed(prepareDeadline, 20_000L);
            IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // From API 33, receivers registered at runtime must declare whether they are exported;
            // this one only takes system broadcasts.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(noisy, noisyFilter);
            }
            noisyRegistered = true;
        } catch (Exception error) {
            release();
            state.setText("音频暂不能播放，请重试");
            play.setEnabled(true);
            play.setText("重试播放");
        }
    }

    /**
     * With no player, the first play or a retry clears the pause flag and builds one. Taps during
     * preparation are ignored, and after completion at position 0 the player is rewound explicitly
     * before starting.
     */
    private void toggle() {
        if (!current()) return;
        if (player == null) {
            pausedByUser = false;
            start();
            return;
        }
        if (!prepared) return;
        try {
            if (player.isPlaying()) {
                pause("已暂停");
            } else {
                if (position == 0 && "播放结束".contentEquals(state.getText())) {
                    player.seekTo(0);
                }
                pausedByUser = false;
                player.start();
                play.setText("暂停");
                state.setText("正在播放");
            }
        } catch (RuntimeException error) {
            release();
            state.setText("请重新播放");
            play.setText("重试播放");
        }
    }

    /**
     * Runs even when not current, for focus loss and noisy output, and records the position so the
     * next prepare resumes there.
     */
    private void pause(String status) {
        pausedByUser = true;
        if (player != null && prepared) {
            try {
                player.pause();
                position = player.getCurrentPosition();
            } catch (RuntimeException ignored) {
            }
        }
        if (play != null) play.setText("继续播放");
        if (state != null) state.setText(status);
    }

    /**
     * The chosen index maps into values in the same order as labels, e.g. index 2 gives 1.25. The
     * label uses Java's float text, so choosing 1× shows "1.0×".
     */
    private void speed() {
        if (!current()) return;
        final float[] values = {0.75f, 1f, 1.25f, 1.5f, 2f};
        String[] labels = {"0.75×", "1×", "1.25×", "1.5×", "2×"};
        dialog = new AlertDialog.Builder(this)
                .setTitle("播放速度")
                .setItems(labels, (item, index) -> {
                    rate = values[index];
                    applySpeed();
                    speed.setText("播放速度 " + rate + "×");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * setPlaybackParams with a nonzero speed can start a paused player, so it is paused again if
     * it was not playing. If the device rejects the speed, rate falls back to 1.
     */
    private void applySpeed() {
        if (player == null || !prepared) return;
        try {
            boolean playing = player.isPlaying();
            player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            if (!playing) player.pause();
        } catch (RuntimeException error) {
            rate = 1f;
        }
    }

    /**
     * Refreshes progress once a second; when not current or not prepared it returns without
     * reposting, so the loop ends until the next onPrepared restarts it.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (!current() || player == null || !prepared) return;
            try {
                if (!seeking) {
                    int value = player.getCurrentPosition();
                    seek.setProgress(value);
                    String next = time(value);
                    if (!next.contentEquals(elapsed.getText())) elapsed.setText(next);
                }
            } catch (RuntimeException ignored) {
            }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * The field is cleared before stopping, so late callbacks from the old player fail their
     * player == mp checks. The position is read only while playing, because pause has already
     * saved it otherwise. A second call only removes callbacks and resets flags.
     */
    private void release() {
        main.removeCallbacks(update);
        main.removeCallbacks(prepareDeadline);
        MediaPlayer current = player;
        player = null;
        if (current != null) {
            if (prepared && !pausedByUser) {
                try { position = current.getCurrentPosition(); } catch (RuntimeException ignored) { }
            }
            try { current.stop(); } catch (RuntimeException ignored) { }
            current.release();
        }
        prepared = false;
        if (audio != null) audio.abandonAudioFocus(focus);
        audio = null;
        if (noisyRegistered) {
            try { unregisterReceiver(noisy); } catch (Exception ignored) { }
            noisyRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before start, because start requires current().
        resumed = true;
        if (ticket == null || !runtime.sessions.current(ticket.owner)) {
            finish();
            return;
        }
        start();
    }

    @Override
    public void onPause() {
        resumed = false;
        if (dialog != null) dialog.dismiss();
        // Playback does not continue in the background; the position kept by release lets onResume
        // continue from it.
        release();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        release();
        if (runtime != null) {
            runtime.sessions.removeListener(this);
            runtime.rtc.detach(this);
        }
        synchronized (LOCK) {
            // Cleared only if it still points here, so a newer player registered by open stays
            // reachable.
            if (shown.get() == this) shown.clear();
        }
        // A null ticket makes current() false for any task posted to the handler after
        // destruction.
        ticket = null;
        super.onDestroy();
    }

    @Override
    public void changed() {
        // Posted to the main thread; the activity finishes once its owner stops being the current
        // session or an RTC session becomes active.
        main.post(() -> {
            if (ticket == null || !runtime.sessions.current(ticket.owner)
                    || runtime.rtc.active()) finish();
        });
    }

    @Override
    public void incoming() {
        // Any incoming call ends the player, posted to the main thread.
        main.post(this::finish);
    }
}
