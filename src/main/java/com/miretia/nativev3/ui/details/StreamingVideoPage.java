/*
 * Plays one video message: it is re-verified with the server, streamed through a RangeMediaSource
 * into a MediaPlayer and drawn on a TextureView, with a poster shown until the first frame. The
 * epoch counter stamps each asynchronous attempt, and current() lets a callback drop out once its
 * stamp is stale or the page, session or call state no longer allows playback. Control runs
 * through onResume, retryStream, prove, a background prepare of the source, prepare, onPrepared
 * and startIfReady. A 15-second poll, a push socket and the session and call listeners keep
 * re-checking, and they stop playback when the message changes or is recalled, or when a call
 * arrives.
 */
package com.miretia.nativev3.ui.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.RangeMediaSource;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ChatMessageForward;
import com.miretia.nativev3.ui.MessagePlaybackProgress;
import com.miretia.nativev3.ui.VerifiedMediaPreview;
import com.miretia.nativev3.ui.VideoMessageNavigation;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class StreamingVideoPage extends DetailScreen implements SessionManager.Listener,
        RtcSessionController.Observer {
    /**
     * Callbacks from audio focus, the socket, the session listener and the background thread are
     * posted here so they touch the player and views on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single background thread for the blocking media.prepare() and for releasing old players;
     * once onDestroy shuts it down, releasePlayer releases inline instead.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ImageView poster;
    private MessagePlaybackProgress progress;
    /**
     * Set once a frame has been drawn; the delayed check in startIfReady fails the attempt if it
     * is still false.
     */
    private boolean firstFrame;
    private Context context;
    private AudioManager audio;
    /**
     * Whether playback should run; startIfReady does nothing while it is false, and pausePlayback
     * clears it.
     */
    private boolean wantsPlay = true;
    /**
     * Every negative focus change is a loss (permanent, transient or duckable), and each one
     * pauses rather than lowering the volume.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) main.post(this::pausePlayback);
    };
    /**
     * Receives the audio-becoming-noisy broadcast registered in onResume, such as a headphone
     * unplug, so sound does not move to the speaker.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context base, Intent intent) {
            pausePlayback();
        }
    };
    /**
     * Lets onPause unregister only after a registration that succeeded.
     */
    private boolean registered;
    private MediaPlayer player;
    /**
     * Source of the current attempt; releasePlayer takes it out of this field and closes it.
     */
    private volatile RangeMediaSource data;
    private VideoMessageSource source;
    private OriginalMessageStatesRepository states;
    private ChatMessageForward forward;
    private NewImSocket socket;
    private SessionManager.Capture owner;
    private SessionManager sessions;
    private RtcSessionController rtc;
    private TextureView surface;
    private Surface output;
    private Button play;
    private FrameLayout videoStage;
    /**
     * Cleared in onPause and onDestroyView; current() and the media source's liveness check both
     * read it.
     */
    private volatile boolean active;
    /**
     * True only from onPrepared of the current player until the next releasePlayer; the play
     * button treats false as a request to restart the stream.
     */
    private boolean prepared;
    private boolean surfaceReady;
    /**
     * Attempt counter bumped by retryStream, failure, onPause and onDestroyView; a callback
     * compares the value it captured through current(), so any bump turns older callbacks into
     * no-ops.
     */
    private volatile int epoch;
    /**
     * Reads epoch when it runs, and each successful prove reschedules it, so it keeps looping
     * while the message stays valid.
     */
    private final Runnable poll = () -> prove(epoch, () -> {});

    @Override
    protected String title() {
        return "视频";
    }

    @Override
    protected void load() {
        clear();
        sessions = host().runtime().sessions;
        owner = sessions.capture();
        source = VideoMessageNavigation.take(scope().getString("video_ticket", ""), sessions);
        // Without a capture or a resolvable source, only the hint is shown and no views,
        // repositories or listeners are created.
        if (owner == null || source == null) {
            state.setText("请返回会话重新打开视频");
            return;
        }
        states = new OriginalMessageStatesRepository(host().runtime().api, sessions);
        rtc = host().runtime().rtc;
        context = host().runtime().storageContext();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        videoStage = new FrameLayout(getActivity());
        videoStage.setBackgroundColor(0xff000000);
        surface = new TextureView(getActivity());
        surface.setOpaque(false);
        videoStage.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        poster = new ImageView(getActivity());
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Preview copy for this session and source; it covers the TextureView until a frame is
        // drawn, and onDestroyView recycles it.
        Bitmap image = VerifiedMediaPreview.copy(sessions, source);
        if (image != null) poster.setImageBitmap(image);
        videoStage.addView(poster, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                output = new Surface(texture);
                surfaceReady = true;
                // The surface and the player can become ready in either order; whichever comes
                // second starts playback, through this branch or through onPrepared.
                if (player != null) {
                    player.setSurface(output);
                    startIfReady(epoch);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
                    int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                surfaceReady = false;
                // pausePlayback clears wantsPlay; restoring it means a lost surface does not count
                // as a user pause, so playback resumes when a new surface arrives.
                boolean keep = wantsPlay;
                pausePlayback();
                wantsPlay = keep;
                // The player is detached before the Surface is released just below, so it holds no
                // reference to a released target.
                if (player != null) {
                    try { player.setSurface(null); } catch (Exception ignored) { }
                }
                if (output != null) {
                    output.release();
                    output = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // Frames count only while the page is active and a player is prepared, so an
                // update outside an attempt does not hide the poster.
                if (active && prepared) {
                    firstFrame = true;
                    if (poster != null) poster.setVisibility(View.GONE);
                }
            }
        });
        ui.add(content, videoStage, 300);
        progress = new MessagePlaybackProgress(getActivity());
        ui.add(content, progress, LinearLayout.LayoutParams.WRAP_CONTENT);
        play = ui.button("播放", false, () -> {
            // Before onPrepared, including after a failure has turned the button into retry, a tap
            // restarts the whole stream instead of toggling.
            if (!prepared) {
                retryStream();
                return;
            }
            try {
                if (player.isPlaying()) pausePlayback();
                else {
                    wantsPlay = true;
                    int value = epoch;
                    // Resuming re-verifies the message first; the epoch is captured now so that a
                    // later bump discards this start.
                    prove(value, () -> startIfReady(value));
                }
            } catch (Exception error) {
                failure("视频暂未加载，请重试");
            }
        });
        play.setEnabled(false);
        ui.add(content, play, 48);
        ui.add(content, ui.button("转发", false, this::showForward), 44);
        sessions.addListener(this);
        rtc.observe(this);
        state.setText("");
    }

    /**
     * Example: retryStream sets epoch to 5, then a failure bumps it to 6, so every pending
     * callback that captured 5 now gets false here and does nothing.
     */
    private boolean current(int value) {
        return active && isAdded() && value == epoch && source != null && sessions != null
                && sessions.current(owner) && rtc != null && !rtc.active();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (source == null || sessions == null) return;
        active = true;
        try {
            // API 33 and later need an explicit export flag; the noisy broadcast is sent by the
            // system, so the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(noisy,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(noisy,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            registered = true;
        } catch (Exception ignored) { }
        retryStream();
    }

    /**
     * Starts a fresh attempt: drops the old player and source and takes a new epoch, then after
     * the server check opens the socket, builds a cached range source, prepares it on io and hands
     * it to prepare on the main thread. Example: with epoch at 3, this attempt runs as 4.
     */
    private void retryStream() {
        if (!active || source == null || rtc.active()) return;
        releasePlayer();
        wantsPlay = true;
        int value = epoch + 1;
        epoch = value;
        play.setEnabled(false);
        play.setText("播放");
        state.setText("");
        prove(value, () -> {
            startSocket();
            // The source gets its own liveness check, so it can stop once this attempt is
            // superseded or the session changes; it is wrapped with the media cache for this owner
            // and content hash.
            RangeMediaSource media = RangeMediaSource.video(source, () -> active && value == epoch
                    && sessions != null && sessions.current(owner)).cached(
                    host().runtime().mediaCache, owner, source.contentSha);
            data = media;
            io.execute(() -> {
                try {
                    media.prepare();
                    main.post(() -> {
                        // If the attempt went stale while the source was preparing, no player will
                        // take it, so it is closed here.
                        if (!current(value)) media.close();
                        else prepare(value, media);
                    });
                } catch (Exception error) {
                    // The source is closed on the background thread; only an attempt that is still
                    // current reports the failure.
                    media.close();
                    main.post(() -> {
                        if (current(value)) failure("视频暂未加载，请重试");
                    });
                }
            });
        });
    }

    /** Re-checks the message against the server before running the given step. */
    private void prove(int value, Runnable success) {
        // A stale value ends silently, except that an active page shows why playback is blocked
        // while a call is running.
        if (!current(value)) {
            if (active && rtc != null && rtc.active()) failure("通话中暂不能播放视频");
            return;
        }
        // Captured so the reply is compared with the source as it was when the request went out.
        VideoMessageSource candidate = source;
        states.states(candidate.conversation, candidate.target,
                Collections.singletonList(candidate.id), result -> {
                    if (!current(value)) return;
                    boolean valid = false;
                    try {
                        // An empty page or a missing item or field throws and is caught, which
                        // leaves valid false.
                        OwnMessageStates.Item item = result.page.items.get(0);
                        OwnMessageStates.Record record = item.record;
                        // Valid only for a PAGE result with exactly one item whose record gives an
                        // EXACT proof for this user and generation.
                        valid = result.state == OriginalMessageStatesRepository.State.PAGE
                                && result.page.items.size() == 1 && record != null
                                && candidate.proof(owner.stamp.uid, owner.stamp.generation,
                                item.visibility,
                                result.page.revision, item.id, record.sender, record.receiver,
                                record.type, record.status, record.duration, record.size,
                                record.createdAt, record.contentSha)
                                == VideoMessageSource.Proof.EXACT;
                    } catch (Exception ignored) { }
                    if (valid) {
                        success.run();
                        // Each success moves the next poll 15 seconds out and replaces any pending
                        // one.
                        main.removeCallbacks(poll);
                        main.postDelayed(poll, 15_000L);
                    } else failure("视频已变化或暂不可读取");
                });
    }


    /**
     * Forwarding first pauses playback, and its panel stays usable only while this epoch is
     * current; failure, onPause and onDestroyView close it.
     */
    private void showForward() {
        int value = epoch;
        if (!current(value)) return;
        closeForward();
        pausePlayback();
        forward = ChatMessageForward.showVideo(host(), owner, source, () -> current(value));
    }

    private void closeForward() {
        if (forward != null) {
            forward.close();
            forward = null;
        }
    }

    /**
     * Every listener checks that the firing player is still the field's player, because
     * releasePlayer swaps the field out before the old player is released.
     */
    private void prepare(int value, RangeMediaSource media) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            // Attached here if the surface already exists; otherwise onSurfaceTextureAvailable
            // attaches it later.
            if (surfaceReady && output != null) player.setSurface(output);
            player.setDataSource(media);
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                if (player != mediaPlayer || width < 1 || height < 1 || content == null) return;
                int available = content.getWidth();
                // Fits the video within the content width and 65% of the screen height, keeping
                // its aspect ratio. Example: 1920x1080 with width 1080 and screen height 2400
                // gives cap 1560 and scale min(0.5625, 1.44) = 0.5625, so the stage becomes
                // 1080x607.
                int cap = (int) (getResources().getDisplayMetrics().heightPixels * 0.65f);
                // Before the first layout the width is 0, so the resize is skipped.
                if (available < 1) return;
                float scale = Math.min(available / (float) width, cap / (float) height);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        Math.max(1, (int) (width * scale)),
                        Math.max(1, (int) (height * scale)));
                layout.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                videoStage.setLayoutParams(layout);
            });
            player.setOnInfoListener((mediaPlayer, event, extra) -> {
                if (current(value) && player == mediaPlayer
                        && event == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    firstFrame = true;
                    poster.setVisibility(View.GONE);
                }
                return false;
            });
            player.setOnPreparedListener(mediaPlayer -> {
                if (!current(value) || player != mediaPlayer) return;
                boolean hasVideo = false;
                // A file without a video track is rejected, since the page needs a picture.
                for (MediaPlayer.TrackInfo track : mediaPlayer.getTrackInfo()) {
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        hasVideo = true;
                    }
                }
                if (!hasVideo) {
                    failure("视频没有可播放的画面，请重新选择原视频");
                    return;
                }
                prepared = true;
                play.setEnabled(true);
                play.setText("播放");
                // Progress updates only while this attempt and this player stay current.
                progress.start(mediaPlayer, () -> current(value) && player == mediaPlayer);
                startIfReady(value);
            });
            player.setOnCompletionListener(mediaPlayer -> {
                if (player == mediaPlayer) {
                    play.setText("重新播放");
                    // Focus is given up at the end; the player stays prepared, so a tap goes back
                    // through prove and start to play again.
                    if (audio != null) audio.abandonAudioFocus(focus);
                }
            });
            player.setOnErrorListener((mediaPlayer, code, extra) -> {
                if (player == mediaPlayer) failure("视频暂不能播放，点击重试");
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            });
            // The result arrives through the prepared or error listener on the main looper, where
            // the player was created.
            player.prepareAsync();
        } catch (Exception error) {
            failure("视频暂不能播放，点击重试");
        }
    }

    /**
     * Playback starts only when current, prepared, surfaceReady, wantsPlay and a player all hold;
     * this is called from onPrepared, from surface arrival and from the play button.
     */
    private void startIfReady(int value) {
        if (!current(value) || !prepared || !surfaceReady || !wantsPlay || player == null) return;
        try {
            // Without an AudioManager or without granted transient focus, playback does not start
            // and the button reads play again.
            if (audio == null || audio.requestAudioFocus(focus,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                play.setText("播放");
                return;
            }
            player.start();
            play.setText("暂停");
            state.setText("");
            MediaPlayer started = player;
            // Gives up if no frame has been rendered within the timeout.
            main.postDelayed(() -> {
                if (current(value) && player == started && !firstFrame) {
                    failure("视频画面尚未就绪，请重试");
                }
            }, 10_000L);
        } catch (Exception error) {
            failure("视频暂不能播放，点击重试");
        }
    }

    /**
     * Pausing is attempted only on a prepared player, but focus is abandoned in every case, so the
     * next start requests it again.
     */
    private void pausePlayback() {
        wantsPlay = false;
        if (player != null && prepared) {
            try {
                player.pause();
                play.setText("播放");
            } catch (Exception ignored) { }
        }
        if (audio != null) audio.abandonAudioFocus(focus);
    }
    /**
     * Resets the attempt's state and shows the poster again; it leaves epoch unchanged, so callers
     * that need to cancel callbacks bump it themselves.
     */
    private void releasePlayer() {
        MediaPlayer old = player;
        main.removeCallbacks(poll);
        prepared = false;
        firstFrame = false;
        if (poster != null) poster.setVisibility(View.VISIBLE);
        if (progress != null) progress.stop();
        RangeMediaSource oldData = data;
        data = null;
        if (oldData != null) oldData.close();
        // Cleared before the old player is released, so any late callbacks fail their player ==
        // mediaPlayer checks.
        player = null;
        if (old != null) {
            try { old.setSurface(null); } catch (Exception ignored) { }
            // Release runs on io, off the main thread; after onDestroy has shut io down, execute
            // throws and the release runs inline.
            try { io.execute(() -> { try { old.release(); } catch (Exception ignored) { } }); }
            catch (RejectedExecutionException rejected) {
                try { old.release(); } catch (Exception ignored) { }
            }
        }
        if (audio != null) audio.abandonAudioFocus(focus);
    }

    /**
     * Bumping epoch before releasing makes every pending callback stale; because prepared is now
     * false, the retry button goes through retryStream.
     */
    private void failure(String message) {
        closeForward();
        epoch++;
        releasePlayer();
        if (state != null) state.setText(message);
        if (play != null) {
            play.setText("重试");
            play.setEnabled(true);
        }
    }

    private void startSocket() {
        // One socket per resumed period; onPause disposes it and clears the field.
        if (socket != null) return;
        socket = new NewImSocket(sessions, host().runtime().api.socketClient(),
                task -> main.post(task));
        socket.start(new NewImSocket.Listener() {
            @Override
            public void state(String value) { }

            @Override
            public void push(String value, JSONObject event) {
                // Events for any other user id are ignored.
                if (!active || owner == null || !owner.stamp.uid.equals(value)) return;
                String type = event.optString("type", event.optString("event", ""));
                if (type.equals("message_recalled")) {
                    if (source != null && source.id.equals(event.optString("msg_id"))) {
                        failure("该视频已撤回");
                    }
                } else if (type.equals("session_changed") || type.equals("group_event")) {
                    // Session and group changes re-run the server check with an empty step; a
                    // mismatch ends in failure.
                    prove(epoch, () -> {});
                }
            }
        });
        // The target is parsed as a numeric id for a group or user subscription.
        if (source.conversation.equals("group")) socket.subscribeGroup(Long.parseLong(source.target));
        else socket.subscribeUser(Long.parseLong(source.target));
    }

    @Override
    public void changed() {
        // Playback stops when the captured session is no longer current or a call has started.
        main.post(() -> {
            if (sessions != null && (!sessions.current(owner) || rtc.active())) {
                failure("播放已停止");
            }
        });
    }

    @Override
    public void incoming() {
        // An incoming call fails the attempt, which releases the player and shows the retry
        // button.
        main.post(() -> failure("来电已暂停播放"));
    }

    @Override
    public void onPause() {
        // Fully tears down instead of pausing; onResume starts a new stream from the server check.
        closeForward();
        active = false;
        // Bumped before the release so that in-flight prepares and server checks are ignored.
        epoch++;
        releasePlayer();
        if (socket != null) {
            socket.dispose();
            socket = null;
        }
        if (registered) {
            try { context.unregisterReceiver(noisy); } catch (Exception ignored) { }
            registered = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        closeForward();
        active = false;
        epoch++;
        releasePlayer();
        if (sessions != null) sessions.removeListener(this);
        if (rtc != null) rtc.detach(this);
        // Nulling these makes current() false from here on, even for callbacks that are already
        // queued.
        source = null;
        sessions = null;
        rtc = null;
        if (output != null) {
            output.release();
            output = null;
        }
        if (poster != null) {
            Drawable drawable = poster.getDrawable();
            poster.setImageDrawable(null);
            // The poster bitmap is recycled only after it has been removed from the view.
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        }
        // Drops the poll, the first-frame checks and any posted results.
        main.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts io; any later release in releasePlayer runs inline.
        io.shutdownNow();
        super.onDestroy();
    }
}
