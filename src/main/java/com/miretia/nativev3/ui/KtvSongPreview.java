/*
 * Plays a track's backing audio as a preview through one MediaPlayer, driven from the main
 * handler. toggle steps through the states. With no player it prepares one asynchronously under a
 * 12 s timeout. While preparing it records that playback is wanted. Once prepared it starts or
 * pauses. start refuses when other media is active or transient audio focus is denied, and while
 * playing a 90 ms clock reports the position. Errors, the timeout and a failed pause all end in
 * close, which releases the player and focus and resets state.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class KtvSongPreview implements AutoCloseable {
    private static final AudioAttributes MUSIC = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    private final Context context;
    private final AudioManager audio;
    private final Handler main;
    /**
     * Checked on toggle, before start and on each clock tick; when false, toggle does nothing and
     * the clock stops.
     */
    private final BooleanSupplier available;
    private final BooleanSupplier otherMediaActive;
    private final Runnable changed;
    private final IntConsumer updatePosition;
    private final Consumer<String> notice;
    /**
     * Player callbacks compare their source with this field, so events from a released or replaced
     * player are ignored.
     */
    private MediaPlayer player;
    private boolean prepared;
    /**
     * True while playback has been requested but not yet begun; start, pause and close clear it.
     */
    private boolean wantsPlay;
    private boolean hasFocus;
    /**
     * Taken from the track metadata, not from the player, and used as the upper bound for seek.
     */
    private int duration;
    private AudioFocusRequest focusRequest;
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            // The tick stops itself once playback ends or becomes unavailable, and start removes
            // any queued tick before posting so only one clock runs.
            if (!available.getAsBoolean() || !playing()) return;
            updatePosition.accept(position());
            main.postDelayed(this, 90);
        }
    };
    private final Runnable timeout = () -> {
        // Runs 12 s after prepareAsync; if the same player is still unprepared, it is released and
        // a notice shown.
        if (player != null && !prepared) fail("伴奏载入较慢，请重试。");
    };
    private final AudioManager.OnAudioFocusChangeListener focusListener;

    KtvSongPreview(
            Context context,
            Handler main,
            BooleanSupplier available,
            BooleanSupplier otherMediaActive,
            Runnable changed,
            IntConsumer updatePosition,
            Consumer<String> notice) {
        this.context = context;
        audio = context.getSystemService(AudioManager.class);
        this.main = main;
        this.available = available;
        this.otherMediaActive = otherMediaActive;
        this.changed = changed;
        this.updatePosition = updatePosition;
        this.notice = notice;
        focusListener = change -> {
            // Focus-loss codes are below AUDIOFOCUS_GAIN. Work is reposted to main, and the
            // hasFocus check skips events that arrive after focus was already abandoned; only
            // permanent loss shows a notice.
            if (change < AudioManager.AUDIOFOCUS_GAIN) main.post(() -> {
                if (!hasFocus) return;
                pause();
                if (change == AudioManager.AUDIOFOCUS_LOSS) notice.accept("试听已暂停");
            });
        };
    }

    boolean ready() {
        return prepared;
    }

    boolean pending() {
        return wantsPlay;
    }

    boolean playing() {
        if (!prepared || player == null) return false;
        try {
            return player.isPlaying();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    int position() {
        if (!prepared || player == null) return 0;
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    void toggle(KtvTrack track) {
        if (track == null || !available.getAsBoolean()) return;
        // Pressing while preparation is pending clears the wish to play but keeps preparing, and
        // the next press sets it again through the player != null branch.
        if (wantsPlay || playing()) pause();
        else if (prepared) start();
        else if (player != null) {
            wantsPlay = true;
            changed.run();
        } else prepare(track);
    }

    private void prepare(KtvTrack track) {
        if (otherMediaActive.getAsBoolean()) {
            notice.accept("请先结束当前通话或直播，再试听伴奏。");
            return;
        }
        try {
            MediaPlayer created = new MediaPlayer();
            // player is set before the listeners are attached so their identity checks see it, and
            // changed() lets the UI show the pending state at once.
            player = created;
            wantsPlay = true;
            duration = track.durationMs;
            changed.run();
            created.setAudioAttributes(MUSIC);
            created.setOnPreparedListener(different -> {
                if (different != player) return;
                main.removeCallbacks(timeout);
                prepared = true;
                // If the user paused during preparation, wantsPlay is false, so the player stays
                // prepared but idle.
                if (wantsPlay && available.getAsBoolean()) start();
                else changed.run();
            });
            created.setOnCompletionListener(different -> {
                if (different != player) return;
                // On completion the preview pauses and rewinds to 0, ready to start again.
                pause();
                seek(0);
            });
            created.setOnErrorListener((different, what, extra) -> {
                if (different == player) fail("伴奏暂时无法播放，请重试。");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            if (track.reviewOnly) {
                // The asset descriptor is closed once setDataSource returns; the player has taken
                // what it needs by then.
                try (AssetFileDescriptor source = KtvReviewTracks.audio(context, track)) {
                    created.setDataSource(source.getFileDescriptor(),
                            source.getStartOffset(), source.getLength());
                }
            } else {
                // The header asks the framework player not to follow redirects to another domain.
                created.setDataSource(context, Uri.parse(track.audioUrl),
                        Collections.singletonMap("android-allow-cross-domain-redirect", "0"));
            }
            created.prepareAsync();
            main.postDelayed(timeout, 12000);
        } catch (Exception error) {
            fail("伴奏暂时无法播放，请重试。");
        }
    }

    void fromStart() {
        if (!prepared) return;
        seek(0);
        if (!playing()) start();
    }

    void seek(int position) {
        if (!prepared || player == null) return;
        // For example, with duration 180000 a seek to 200000 goes to 180000 and a seek to -5 goes
        // to 0.
        int bounded = Math.max(0, Math.min(position, duration));
        try {
            player.seekTo(bounded);
            updatePosition.accept(bounded);
        } catch (IllegalStateException error) {
            fail("伴奏暂时无法播放，请重试。");
        }
    }

    private void start() {
        // Cleared first so that a refused or failed start leaves nothing pending.
        wantsPlay = false;
        if (!prepared || player == null || !available.getAsBoolean()) return;
        try {
            // requestFocus returns early when focus is already held, so repeated starts do not
            // stack requests.
            if (otherMediaActive.getAsBoolean() || !requestFocus()) {
                notice.accept("当前音频正在使用，请稍后再试听。");
                changed.run();
                return;
            }
            player.start();
            notice.accept("");
            updatePosition.accept(position());
            main.removeCallbacks(clock);
            main.post(clock);
            changed.run();
        } catch (RuntimeException error) {
            fail("伴奏暂时无法播放，请重试。");
        }
    }

    void pause() {
        wantsPlay = false;
        main.removeCallbacks(clock);
        if (playing()) {
            try {
                player.pause();
            } catch (IllegalStateException error) {
                // If pause throws, the player is in a bad state and is released entirely.
                close();
            }
        }
        // Focus is given up on every pause, so the next start must request it again.
        abandonFocus();
        changed.run();
    }

    private boolean requestFocus() {
        if (hasFocus) return true;
        if (audio == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Transient focus for the MUSIC attributes, with focus changes delivered on the main
            // handler.
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(MUSIC)
                    .setOnAudioFocusChangeListener(focusListener, main)
                    .build();
            hasFocus = audio.requestAudioFocus(focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            hasFocus = audio.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasFocus;
    }

    private void abandonFocus() {
        // The stored request is cleared before the hasFocus check so a stale request is never
        // reused.
        AudioFocusRequest request = focusRequest;
        focusRequest = null;
        if (!hasFocus || audio == null) return;
        hasFocus = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
                audio.abandonAudioFocusRequest(request);
            } else audio.abandonAudioFocus(focusListener);
        } catch (RuntimeException ignored) { }
    }

    private void fail(String message) {
        // close runs first, so changed fires with the reset state before the message is shown.
        close();
        notice.accept(message);
    }

    @Override
    public void close() {
        main.removeCallbacks(clock);
        main.removeCallbacks(timeout);
        MediaPlayer previous = player;
        // player is nulled before release so late callbacks from the released instance fail their
        // identity checks.
        player = null;
        prepared = false;
        wantsPlay = false;
        if (previous != null) {
            try {
                previous.release();
            } catch (RuntimeException ignored) { }
        }
        abandonFocus();
        changed.run();
    }
}
