/*
 * Plays one voice message at a time through a MediaPlayer. Each new play, each resume and a
 * repeating 15-second poll are all gated by a server state check in prove(), which must confirm
 * the message exactly. The integer epoch acts as a token: reset() bumps it, so every async
 * callback started under an older token becomes stale and stops. Loading runs in stages: the
 * RangeMediaSource is prepared on the single io thread, then the main thread takes audio focus and
 * builds the player. A session change, an incoming call, loss of audio focus or the headphones
 * becoming noisy all end playback through reset(), and close() tears everything down for good.
 */
package com.miretia.nativev3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.RangeMediaSource;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class ChatVoicePlayback implements AutoCloseable, SessionManager.Listener, RtcSessionController.Observer {
    private final MainActivity host;
    private final SessionManager.Capture owner;
    private final OriginalMessageStatesRepository states;
    private final Context context;
    private final AudioManager audio;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the io thread and the media source's abort supplier read them off the main
     * thread.
     */
    private volatile boolean closed;
    private volatile int epoch;
    private boolean registered;
    private MediaPlayer player;
    private VoiceMessageSource source;
    private TextView bubble;
    private BooleanSupplier visible;
    private boolean preparing;
    private volatile RangeMediaSource data;
    private int frame;
    /**
     * All audio focus loss codes are negative, so any loss, including a transient or duckable one,
     * stops playback rather than pausing it.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) main.post(this::reset);
    };
    /**
     * Registered without a Handler, so onReceive runs on the main thread and can call reset()
     * directly.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context value, Intent ignored) {
            reset();
        }
    };
    /**
     * Re-runs the proof with an empty action, and prove() posts it again 15 s after each success.
     * While the message stays valid the check repeats indefinitely, and the first failed check
     * resets playback.
     */
    private final Runnable poll = () -> prove(epoch, () -> {
    });
    /**
     * Redraws the bubble every 320 ms while the player is playing, and draws the idle label once
     * it stops. reset() removes any pending run.
     */
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            if (!current(epoch)) {
                reset();
                return;
            }
            try {
                if (player != null && player.isPlaying()) {
                    label(true);
                    main.postDelayed(this, 320);
                } else {
                    label(false);
                }
            } catch (Exception ignored) {
                reset();
            }
        }
    };

    ChatVoicePlayback(MainActivity host) {
        this.host = host;
        owner = host.runtime().sessions.capture();
        states = new OriginalMessageStatesRepository(host.runtime().api, host.runtime().sessions);
        context = host.runtime().storageContext();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        host.runtime().sessions.addListener(this);
        host.runtime().rtc.observe(this);
        // If registration throws, registered stays false, so close() does not try to unregister.
        // API 33 and later require an explicit export flag.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                        noisy,
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(
                        noisy,
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
            registered = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * A token passes only while it equals the latest epoch, so any reset() since the token was
     * taken invalidates it. The call also fails once the bubble's visibility supplier is cleared
     * or reports the bubble hidden.
     */
    private boolean current(int token) {
        return !closed
                && token == epoch
                && owner != null
                && host.runtime().sessions.current(owner)
                && !host.runtime().rtc.active()
                && visible != null
                && visible.getAsBoolean();
    }

    /**
     * Tapping the message that is already loaded toggles pause and resume, and resume must pass
     * the proof again. Any other tap, including a second tap on the same message while it is still
     * preparing, resets and starts a fresh load.
     */
    void play(VoiceMessageSource value, TextView sourceBubble, BooleanSupplier value_visible) {
        if (closed || owner == null) return;
        if (host.runtime().rtc.active()) {
            Toast.makeText(host, "通话中暂不能播放语音", Toast.LENGTH_SHORT).show();
            return;
        }
        if (source != null
                && source.id.equals(value.id)
                && player != null
                && !preparing) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    label(false);
                } else {
                    prove(epoch, () -> {
                        MediaPlayer active = player;
                        if (active == null) return;
                        try {
                            active.start();
                            animate();
                        } catch (IllegalStateException ignored) {
                            reset();
                        }
                    });
                }
            } catch (Exception ignored) {
                reset();
            }
            return;
        }
        // reset() bumps the epoch, so the token must be captured after it and before any async
        // work starts.
        reset();
        source = value;
        bubble = sourceBubble;
        visible = value_visible;
        int token = epoch;
        preparing = true;
        sourceBubble.setText("◔  " + value.duration + "″");
        prove(token, () -> {
            // This abort check tests only closure, epoch and session, not visibility or a call, so
            // loading can continue while the bubble is hidden. The main-thread current() check
            // then discards the result.
            RangeMediaSource media = RangeMediaSource.voice(
                            value,
                            () -> !closed
                                    && token == epoch
                                    && host.runtime().sessions.current(owner))
                    .cached(host.runtime().mediaCache, owner, value.contentSha);
            data = media;
            // prepare() may block, so it runs on the io thread. Its result is used only if the
            // token is still current once back on the main thread, and a stale result is closed
            // instead.
            io.execute(() -> {
                try {
                    media.prepare();
                    main.post(() -> {
                        if (!current(token)) {
                            media.close();
                            return;
                        }
                        prepare(token, media);
                    });
                } catch (Exception ignored) {
                    media.close();
                    main.post(() -> {
                        if (current(token)) {
                            reset();
                            Toast.makeText(
                                    host, "语音暂未加载，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        });
    }

    /**
     * Looks up the live state of this single message. The action runs only if the lookup returns a
     * PAGE holding exactly one item whose record proves EXACT against the captured session's uid
     * and generation. Anything else resets.
     */
    private void prove(int token, Runnable action) {
        if (!current(token)) return;
        VoiceMessageSource value = source;
        states.states(
                value.conversation,
                value.target,
                Collections.singletonList(value.id),
                result -> {
                    if (!current(token)) return;
                    boolean exact = false;
                    try {
                        // An empty item list or null page throws here. The catch leaves exact
                        // false, so those cases reset like a failed proof.
                        OwnMessageStates.Item item = result.page.items.get(0);
                        OwnMessageStates.Record record = item.record;
                        exact = result.state == OriginalMessageStatesRepository.State.PAGE
                                && result.page.items.size() == 1
                                && record != null
                                && value.proof(
                                        owner.stamp.uid,
                                        owner.stamp.generation,
                                        item.visibility,
                                        result.page.revision,
                                        item.id,
                                        record.sender,
                                        record.receiver,
                                        record.type,
                                        record.status,
                                        record.duration,
                                        record.size,
                                        record.createdAt,
                                        record.contentSha)
                                == VoiceMessageSource.Proof.EXACT;
                    } catch (Exception ignored) {
                    }
                    if (!exact) {
                        reset();
                        return;
                    }
                    // After the action succeeds, any queued poll is replaced so that exactly one
                    // check is pending, 15 s out.
                    action.run();
                    main.removeCallbacks(poll);
                    main.postDelayed(poll, 15000);
                });
    }

    /**
     * Focus is requested as transient gain, and a refusal or a missing AudioManager aborts the
     * load. The player is stored before its listeners are set, so each listener can compare its
     * argument with the field and ignore callbacks from a player that reset() has already
     * replaced.
     */
    private void prepare(int token, RangeMediaSource media) {
        try {
            if (audio == null
                    || audio.requestAudioFocus(
                            focus,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                reset();
                return;
            }
            MediaPlayer value = new MediaPlayer();
            player = value;
            value.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            value.setDataSource(media);
            value.setOnPreparedListener(ready -> {
                if (!current(token) || player != ready) {
                    reset();
                    return;
                }
                try {
                    // Accepts lengths from 1 ms to 120,000 ms inclusive. A reported duration of 0
                    // or 120,001 resets instead of playing.
                    if (ready.getDuration() < 1 || ready.getDuration() > 120_000) {
                        reset();
                        return;
                    }
                    preparing = false;
                    ready.start();
                    animate();
                } catch (Exception ignored) {
                    reset();
                }
            });
            value.setOnCompletionListener(completed -> {
                if (player == completed) reset();
            });
            value.setOnErrorListener((failing, unused, extra) -> {
                if (player == failing) reset();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                return true;
            });
            value.prepareAsync();
        } catch (Exception ignored) {
            reset();
        }
    }

    /**
     * The frame counter advances on each playing redraw, and the modulo cycles the three frames.
     * For example, frame 4 gives 4 % 3 = 1, the second frame.
     */
    private void label(boolean playing) {
        TextView target = bubble;
        if (target == null || source == null) return;
        String[] frames = new String[]{"▏", "▏▎", "▏▎▍"};
        String prefix = playing ? frames[frame++ % frames.length] : "  )))";
        target.setText(prefix + "   " + source.duration + "″");
    }

    private void animate() {
        main.removeCallbacks(animation);
        main.post(animation);
    }

    /**
     * The epoch is bumped first so that callbacks already queued see a stale token. Clearing all
     * handler messages drops the poll, the animation and any posted reset. The idle label is drawn
     * before bubble is cleared, since label() needs it.
     */
    private void reset() {
        epoch++;
        main.removeCallbacksAndMessages(null);
        label(false);
        RangeMediaSource retained = data;
        data = null;
        if (retained != null) retained.close();
        MediaPlayer retainedPlayer = player;
        player = null;
        preparing = false;
        if (retainedPlayer != null) {
            try {
                retainedPlayer.release();
            } catch (Exception ignored) {
            }
        }
        if (audio != null) {
            try {
                audio.abandonAudioFocus(focus);
            } catch (RuntimeException ignored) {
            }
        }
        source = null;
        bubble = null;
        visible = null;
    }

    /**
     * May be called off the main thread, so the check is posted. It resets only when this
     * capture's session is gone or a call has started.
     */
    @Override
    public void changed() {
        main.post(() -> {
            if (owner == null
                    || !host.runtime().sessions.current(owner)
                    || host.runtime().rtc.active()) reset();
        });
    }

    /**
     * Any incoming call stops playback.
     */
    @Override
    public void incoming() {
        main.post(this::reset);
    }

    /**
     * Idempotent. shutdownNow interrupts a prepare still running on the io thread, and its failure
     * path then closes the media.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        reset();
        host.runtime().sessions.removeListener(this);
        host.runtime().rtc.detach(this);
        if (registered) {
            try {
                context.unregisterReceiver(noisy);
            } catch (Exception ignored) {
            }
            registered = false;
        }
        io.shutdownNow();
    }
}
