/*
 * Shows one entry of a JSON media list full screen, either as a zoomable photo with swipe and
 * accessibility navigation or as a video played by a MediaPlayer onto a TextureView. Every rebuild
 * goes through show(), which first calls release() to bump epoch, and each asynchronous callback
 * carries the epoch it was created under and checks current(session), so callbacks from an earlier
 * item, a paused view or a replaced session do nothing. A video's source is prepared on a shared
 * pool, then the player is built on the main thread, and start() runs from the prepared listener,
 * the surface listener or the play button. Item index, playback position and play intent are kept
 * across saved state and pauses by remember().
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsViewerFragment extends Fragment implements SessionManager.Listener {

    /**
     * Shared by every instance for the process lifetime; it runs blocking source preparation and
     * player release off the main thread, so two stale jobs can run alongside a new one.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private MainActivity host;
    private Ui ui;
    private MomentsMedia media;
    private JSONArray items;
    /**
     * Position of the shown entry in items; move() keeps it within 0 to items.length() - 1.
     */
    private int index;
    /**
     * Playback offset in milliseconds, restored with seekTo once the next player is prepared.
     */
    private int position;
    /**
     * The viewer's play intent, separate from the player's real state; start() refuses to play
     * while it is false.
     */
    private boolean wantsPlay = true;
    private boolean active;
    /**
     * Generation counter bumped by every release(); callbacks capture it as session and current()
     * compares against it.
     */
    private int epoch;
    /**
     * The session captured when the view is built; current(), onResume() and changed() all test
     * whether it is still the current one.
     */
    private SessionManager.Capture owner;
    private AudioManager audio;
    private MediaPlayer player;
    private MomentsVideoSource source;
    private Surface output;
    /**
     * True only between the player's prepared callback and the next release(); seek, play and
     * remember() are ignored while false.
     */
    private boolean prepared;
    private boolean rendered;
    /**
     * Whether audio focus is held, so start() requests it once and release() gives it back once.
     */
    private boolean focused;
    private FrameLayout stage;
    private TextureView texture;
    private ImageView poster;
    private TextView status;
    private TextView title;
    private SeekBar seek;
    private Button play;
    private Button retry;
    private View toolbar;
    private View previous;
    private View next;
    private String postId;
    private boolean mayExport;
    /**
     * Open photo action dialog, dismissed by release() so it cannot outlive the item it was opened
     * for.
     */
    private AlertDialog photoActions;

    /**
     * Any negative focus change pauses and clears wantsPlay, so neither start() nor the progress
     * loop resumes playback on its own; only a permanent loss clears focused, making the next
     * start() ask for focus again.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS) focused = false;
        if (change < 0 && player != null && prepared) {
            try {
                player.pause();
                wantsPlay = false;
                if (play != null) play.setText("播放");
            } catch (Exception ignored) {}
        }
    };
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Polls the player every 400 ms to move the seek bar and relabel the play button; it stops
     * rescheduling itself as soon as any guard fails, and release() also removes it.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (!active || !prepared || player == null || seek == null) return;
            try {
                // Seek bar units are milliseconds because its max is set from getDuration(), and
                // this programmatic update arrives with user false, so it is not sent back to
                // seekTo.
                seek.setProgress(player.getCurrentPosition());
                play.setText(player.isPlaying() ? "暂停" : "播放");
            } catch (Exception ignored) {}
            main.postDelayed(this, 400);
        }
    };

    /**
     * With an empty post id the digit check in photo() fails, so the photo action button is not
     * added.
     */
    static MomentsViewerFragment create(JSONArray media, int index) {
        return create(media, index, "", false);
    }

    /**
     * The list travels as its JSON text because a Bundle cannot hold a JSONArray; onCreateView
     * parses it back.
     */
    static MomentsViewerFragment create(
            JSONArray media, int index, String postId, boolean mayExport
    ) {
        MomentsViewerFragment fragment = new MomentsViewerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("media", media.toString());
        arguments.putInt("index", index);
        arguments.putString("post_id", postId);
        arguments.putBoolean("may_export", mayExport);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle state
    ) {
        // The cast requires the fragment to be hosted by MainActivity.
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // Captured once per view; later session checks compare against this capture and not
        // against whatever is current then.
        owner = host.runtime().sessions.capture();
        audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        host.runtime().sessions.addListener(this);
        active = true;
        media = new MomentsMedia(host);
        // Unparseable arguments leave an empty list, and show() then returns with an empty stage.
        try {
            items = new JSONArray(getArguments().getString("media"));
        } catch (Exception error) {
            items = new JSONArray();
        }
        postId = getArguments().getString("post_id", "");
        mayExport = getArguments().getBoolean("may_export");
        // Saved state wins over the arguments, so after recreation the viewer reopens the entry
        // that was showing, not the one it was launched with.
        index = state == null ? getArguments().getInt("index") : state.getInt("index");
        position = state == null ? 0 : state.getInt("position");
        // A missing key counts as wanting playback.
        wantsPlay = state == null || state.getBoolean("playing", true);

        FrameLayout root = new FrameLayout(host);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout bar = ui.row();
        toolbar = bar;
        bar.setBackgroundColor(0x66000000);
        bar.addView(
                SocialStyle.action(host, ui, "left", "返回", () -> getFragmentManager().popBackStack()),
                new LinearLayout.LayoutParams(ui.d(48f), ui.d(48f))
        );
        title = ui.text("", 16, Color.WHITE, false);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ui.d(48f), 1));
        // show() always hides these two buttons but still keeps their enabled state and alpha in
        // line with the index, so navigation in practice comes from swipes and accessibility
        // actions.
        previous = SocialStyle.action(host, ui, "left", "上一张", () -> move(-1));
        next = SocialStyle.action(host, ui, "right", "下一张", () -> move(1));
        bar.addView(previous, new LinearLayout.LayoutParams(ui.d(44f), ui.d(48f)));
        bar.addView(next, new LinearLayout.LayoutParams(ui.d(44f), ui.d(48f)));
        stage = new FrameLayout(host);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        // Added after the stage, so the bar draws above the media.
        root.addView(
                bar,
                new FrameLayout.LayoutParams(
                        -1, ui.d(48f), Gravity.TOP
                )
        );
        show();
        return root;
    }

    /**
     * Out-of-range steps are ignored: with 3 entries, move(-1) at index 0 checks -1 and move(1) at
     * index 2 checks 3, and both return. A valid step restarts the new entry at offset 0 with
     * playback wanted.
     */
    private void move(int delta) {
        if (index + delta < 0 || index + delta >= items.length()) return;
        index += delta;
        position = 0;
        wantsPlay = true;
        show();
    }

    /**
     * Rebuilds the stage for items[index] from scratch; release() runs first so every pending
     * callback of the previous entry sees a stale epoch.
     */
    private void show() {
        release();
        if (media != null) media.close();
        media = new MomentsMedia(host);
        stage.removeAllViews();
        // An out-of-range index or a non-object entry leaves the stage empty.
        if (index < 0 || index >= items.length()) return;
        JSONObject item = items.optJSONObject(index);
        if (item == null) return;
        // Only the mime prefix decides; a missing mime gives an empty string and the entry is
        // shown as a photo.
        boolean video = item.optString("mime").startsWith("video/");
        // The bar with its back button is shown only for videos; photos are left by tap or
        // vertical swipe.
        toolbar.setVisibility(video ? View.VISIBLE : View.GONE);
        // For example index 1 of 4 entries shows "2 / 4"; a single entry shows no counter.
        title.setText(items.length() > 1 ? (index + 1) + " / " + items.length() : "");
        previous.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        previous.setEnabled(index > 0);
        next.setEnabled(index + 1 < items.length());
        previous.setAlpha(index > 0 ? 1 : 0.3f);
        next.setAlpha(index + 1 < items.length() ? 1 : 0.3f);

        // The poster is the bottom-most view added here; the photo hides it once loaded, and the
        // video hides it at the first rendered frame.
        poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setContentDescription("媒体预览封面");
        stage.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        // Read after release() has already bumped epoch, so this value identifies the current
        // entry's generation.
        int current = epoch;
        media.image(poster, item.optString("id"), true, () -> current(current));

        if (video) video(item, current);
        else photo(item, current);
    }

    /**
     * Guards against popping the back stack once the fragment is inactive or detached, for example
     * from a late tap.
     */
    private void dismissPhoto() {
        if (!active || !isAdded()) return;
        getFragmentManager().popBackStack();
    }

    /**
     * Builds the photo view, optional action button, counter, delayed spinner and retry label,
     * then starts the full-size load whose result settles the spinner and either hides the poster
     * or shows the retry label.
     */
    private void photo(
            JSONObject item, int session
    ) {
        MessageZoomImageView image = new MessageZoomImageView(host);
        image.preferLongWidth();
        image.setContentDescription(
                "社区图片，单击返回，左右切换，双指或双击缩放"
        );
        stage.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // When a preview can be shown right away, the poster is hidden without waiting for the
        // full load.
        if (media.preview(image, item.optString("id"))) poster.setVisibility(View.GONE);
        image.setOnClickListener(view -> dismissPhoto());
        // Accepts 1 to 19 digits with no leading zero: "42" passes, "042" and "" do not, so only
        // such post ids get the action button.
        if (postId.matches("[1-9][0-9]{0,18}")) {
            View actions = SocialStyle.action(
                    host,
                    ui,
                    "more-filled",
                    "图片操作",
                    () -> {
                        // Rechecked at tap time, and the supplier passed to the dialog lets it
                        // recheck the same condition later.
                        if (current(session) && isResumed()) {
                            photoActions = MomentsPhotoActions.show(
                                    host,
                                    postId,
                                    item.optString("id"),
                                    mayExport,
                                    () -> current(session) && isResumed()
                            );
                        }
                    }
            );
            actions.setBackground(ui.bg(0x99545454, 22, false));
            FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
                    ui.d(48f),
                    ui.d(48f),
                    Gravity.BOTTOM | Gravity.END
            );
            position.setMarginEnd(ui.d(16f));
            position.bottomMargin = ui.d(16f);
            stage.addView(actions, position);
        }
        // One-element arrays give the touch lambda mutable state that persists across the events
        // of one gesture.
        float[] start = new float[] {0f, 0f};
        boolean[] swipe = new boolean[] {false};
        image.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                start[0] = event.getRawX();
                start[1] = event.getRawY();
                swipe[0] = false;
            }
            // A second finger marks the gesture as a pinch with NaN and undoes any drag offset, so
            // the rest of that gesture goes straight to the zoom view.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                start[0] = Float.NaN;
                image.setTranslationY(0);
                image.setScaleX(1);
                image.setScaleY(1);
            }
            // Also steps aside once the image is zoomed in, so a drag pans the image instead of
            // dismissing or switching.
            if (Float.isNaN(start[0]) || image.zoomLevel() > 1.01f) return false;
            float deltaX = event.getRawX() - start[0];
            float deltaY = event.getRawY() - start[1];
            // A vertical drag counts only when the image has no scrollable base, it has moved more
            // than 16 dp, and it is 1.5 times the horizontal motion; for example 60 dp down and 30
            // dp across qualifies because 60 > 45.
            if (action == MotionEvent.ACTION_MOVE
                    && !image.hasScrollableBase()
                    && Math.abs(deltaY) > ui.d(16f)
                    && Math.abs(deltaY) > Math.abs(deltaX) * 1.5f) {
                swipe[0] = true;
                image.setTranslationY(deltaY);
                // The image shrinks with drag distance but never below 0.7: on a 1000 px stage, a
                // 200 px drag gives 0.8 and a 400 px drag gives 0.6, clamped to 0.7. Max(1, …)
                // avoids dividing by zero before layout.
                float scale = Math.max(
                        0.7f,
                        1 - Math.abs(deltaY) / Math.max(1, stage.getHeight())
                );
                image.setScaleX(scale);
                image.setScaleY(scale);
            }
            if (action == MotionEvent.ACTION_UP) {
                if (swipe[0]) {
                    // The zoom view saw the gesture begin, so it is handed a cancel to end its own
                    // tracking, since this handler consumes the up event.
                    cancelImageGesture(image, event);
                    // Beyond 100 dp the photo closes; shorter drags spring back over 140 ms.
                    if (Math.abs(deltaY) > ui.d(100f)) {
                        dismissPhoto();
                    } else {
                        image.animate()
                                .translationY(0)
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(140)
                                .start();
                    }
                    return true;
                }
                // A horizontal fling needs more than 64 dp and 1.5 times the vertical motion; a
                // leftward swipe (negative deltaX) moves to the next entry.
                if (Math.abs(deltaX) > ui.d(64f)
                        && Math.abs(deltaX) > Math.abs(deltaY) * 1.5f) {
                    cancelImageGesture(image, event);
                    move(deltaX < 0 ? 1 : -1);
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                image.animate()
                        .translationY(0)
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(140)
                        .start();
            }
            // Unhandled events fall through to the zoom view, which keeps its own taps, pinch and
            // double-tap.
            return false;
        });
        // Exposes scroll-right and scroll-left actions only when a neighbouring entry exists, so
        // screen-reader users can page the same way a swipe does.
        image.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host,
                    AccessibilityNodeInfo info
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (index + 1 < items.length()) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_RIGHT);
                }
                if (index > 0) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_LEFT);
                }
            }

            @Override
            public boolean performAccessibilityAction(
                    View host,
                    int action,
                    Bundle arguments
            ) {
                if (action == AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_RIGHT.getId()
                        && index + 1 < items.length()) {
                    move(1);
                    return true;
                }
                if (action == AccessibilityNodeInfo.AccessibilityAction
                        .ACTION_SCROLL_LEFT.getId() && index > 0) {
                    move(-1);
                    return true;
                }
                return super.performAccessibilityAction(
                        host, action, arguments
                );
            }
        });
        // The photo counter uses the same "n / total" form as the toolbar title, which is hidden
        // for photos.
        if (items.length() > 1) {
            TextView counter = ui.text(
                    index + 1 + " / " + items.length(),
                    13,
                    Color.WHITE,
                    false
            );
            counter.setGravity(Gravity.CENTER);
            counter.setPadding(ui.d(12f), 0, ui.d(12f), 0);
            counter.setBackground(ui.bg(0x88000000, 16, false));
            FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
                    -2,
                    ui.d(30f),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
            );
            position.bottomMargin = ui.d(16f);
            stage.addView(counter, position);
        }

        // The spinner appears only if the full image has neither settled nor drawn after 300 ms,
        // so fast loads never flash it; the epoch check keeps a leftover run from touching a
        // replaced stage.
        boolean[] settled = new boolean[] {false};
        ProgressBar progress = new ProgressBar(host);
        progress.setContentDescription("图片加载中");
        FrameLayout.LayoutParams spinnerPosition = new FrameLayout.LayoutParams(
                ui.d(32f), ui.d(32f), Gravity.CENTER
        );
        stage.addView(progress, spinnerPosition);
        progress.setVisibility(View.GONE);
        main.postDelayed(() -> {
            if (current(session) && !settled[0] && image.getDrawable() == null) {
                progress.setVisibility(View.VISIBLE);
            }
        }, 300);
        TextView failure = ui.text(
                "加载失败，点击重试", 14, 0xFFDDDDDD, false
        );
        failure.setGravity(Gravity.CENTER);
        failure.setPadding(
                ui.d(16f), ui.d(12f), ui.d(16f), ui.d(12f)
        );
        failure.setBackgroundColor(0xCC222222);
        failure.setVisibility(View.GONE);
        FrameLayout.LayoutParams failureLayout = new FrameLayout.LayoutParams(
                -2, ui.d(44f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        failureLayout.bottomMargin = ui.d(54f);
        stage.addView(failure, failureLayout);
        // Retrying rebuilds the whole entry through show(), including a new MomentsMedia.
        failure.setOnClickListener(view -> show());
        media.image(
                image,
                item.optString("id"),
                false,
                () -> current(session),
                loaded -> {
                    // Marking settled stops the delayed spinner from appearing after the result
                    // has arrived.
                    settled[0] = true;
                    progress.setVisibility(View.GONE);
                    if (loaded) poster.setVisibility(View.GONE);
                    else failure.setVisibility(View.VISIBLE);
                }
        );
    }

    /**
     * Copies the event, turns the copy into a cancel and feeds it straight to the view's own touch
     * handling; the copy is recycled because obtain() takes it from the event pool.
     */
    private static void cancelImageGesture(
            MessageZoomImageView image,
            MotionEvent event
    ) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        image.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Builds the texture and controls, wires the seek, surface and player listeners, then prepares
     * the source on the pool and hands it to prepare() on the main thread only if the entry and
     * source are still current.
     */
    private void video(
            JSONObject item, int session
    ) {
        texture = new TextureView(host);
        texture.setOpaque(false);
        // Inserting at index 0 puts the texture beneath the poster, which keeps covering it until
        // the first frame.
        stage.addView(
                texture,
                0,
                new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)
        );

        LinearLayout controls = ui.col();
        controls.setPadding(ui.d(12f), ui.d(6f), ui.d(12f), ui.d(8f));
        controls.setBackgroundColor(0xCC111111);
        status = ui.readState("正在加载视频…", 13, 0xFFDDDDDD, false);
        status.setGravity(Gravity.CENTER);
        ui.add(controls, status, 28);
        seek = new SeekBar(host);
        seek.setContentDescription("视频播放进度");
        seek.setEnabled(false);
        ui.add(controls, seek, 36);
        LinearLayout actions = ui.row();
        // wantsPlay is updated before start() because start() refuses to run while it is false.
        play = ui.button("播放", false, () -> {
            if (!prepared || player == null) return;
            try {
                boolean playing = player.isPlaying();
                wantsPlay = !playing;
                if (playing) player.pause(); else start(session);
                play.setText(wantsPlay ? "暂停" : "播放");
            } catch (Exception error) {
                failed(session);
            }
        });
        play.setEnabled(false);
        actions.addView(play, new LinearLayout.LayoutParams(0, ui.d(40f), 1));
        // Reload tears down and rebuilds the entry with a new source and player.
        retry = ui.button("重新加载", false, this::show);
        retry.setVisibility(View.GONE);
        actions.addView(retry, new LinearLayout.LayoutParams(0, ui.d(40f), 1));
        ui.add(controls, actions, 40);
        stage.addView(controls, new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM
        ));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar bar,
                    int value,
                    boolean user
            ) {
                // Only user drags seek the player; the progress loop's own updates arrive with
                // user false.
                if (!user || !prepared || player == null) return;
                try {
                    player.seekTo(value);
                    position = value;
                } catch (IllegalStateException error) {
                    failed(session);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });

        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                    SurfaceTexture surface, int width, int height
            ) {
                // The surface can arrive before or after the player; if the player already exists
                // it is attached here, and start() still waits for prepared.
                if (!current(session)) return;
                output = new Surface(surface);
                if (player != null) {
                    try {
                        player.setSurface(output);
                        start(session);
                    } catch (IllegalStateException error) {
                        failed(session);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface, int width, int height
            ) {}

            // Saves the offset and pauses so a later surface can resume there; returning true lets
            // the TextureView release its SurfaceTexture.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (current(session) && player != null) {
                    try {
                        if (prepared) {
                            position = player.getCurrentPosition();
                            player.pause();
                        }
                        player.setSurface(null);
                    } catch (Exception ignored) {}
                }
                // The wrapping Surface is released even when the callback is stale, so it is not
                // kept past its texture.
                if (output != null) {
                    output.release();
                    output = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // A second way to detect the first frame besides the player's rendering-start info
                // event; whichever comes first hides the poster.
                if (current(session) && prepared && !rendered) {
                    rendered = true;
                    poster.setVisibility(View.GONE);
                    status.setText("");
                }
            }
        });

        // This local shadows the boolean field of the same name; storing it in source too lets
        // release() close it and lets the posted result check it is still the active one.
        MomentsVideoSource prepared;
        try {
            prepared = source = media.video(
                    item.optString("id")
            );
        } catch (Exception error) {
            failed(session);
            return;
        }
        // Preparation blocks, so it runs on the pool; the result is posted back, and a source that
        // is no longer current is closed instead of used.
        IO.execute(() -> {
            try {
                prepared.prepare();
                main.post(() -> {
                    if (current(session) && source == prepared) {
                        prepare(prepared, session);
                    } else {
                        prepared.close();
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (current(session) && source == prepared) {
                        failed(session);
                    }
                });
            }
        });
    }

    /**
     * Creates the player on the main thread, so its listeners run on the main looper, and wires
     * every listener to ignore events unless the session is current and the event comes from the
     * player still in the field.
     */
    private void prepare(
            MomentsVideoSource source, int session
    ) {
        try {
            MediaPlayer created = new MediaPlayer();
            // Assigned before any listener is set, so the identity checks below match this player
            // and a replaced one is ignored.
            player = created;
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            created.setDataSource(source);
            // Without a surface yet, onSurfaceTextureAvailable attaches it later.
            if (output != null) created.setSurface(output);
            created.setOnVideoSizeChangedListener((player, width, height) -> {
                if (!current(session) || this.player != player
                        || width < 1 || height < 1) return;
                // Fits the video inside the stage minus 120 dp for the controls, keeping aspect
                // ratio. For example, on a 1080×1920 stage where 120 dp is 360 px, the area is
                // 1080×1560; a 1920×1080 video scales by min(0.5625, 1.444) = 0.5625 to 1080×607.
                int areaWidth = stage.getWidth();
                int areaHeight = Math.max(
                        ui.d(80f), stage.getHeight() - ui.d(120f)
                );
                float scale = Math.min(
                        areaWidth / (float) width,
                        areaHeight / (float) height
                );
                FrameLayout.LayoutParams layout =
                        new FrameLayout.LayoutParams(
                                Math.max(1, (int) (width * scale)),
                                Math.max(1, (int) (height * scale)),
                                Gravity.CENTER
                        );
                // Lifts the centred video above the bottom control panel.
                layout.bottomMargin = ui.d(60f);
                texture.setLayoutParams(layout);
            });
            created.setOnPreparedListener(player -> {
                if (!current(session) || this.player != player) return;
                try {
                    boolean hasVideo = false;
                    // A stream with no video track is treated as a failure rather than played as
                    // audio only.
                    for (MediaPlayer.TrackInfo track : player.getTrackInfo()) {
                        if (track.getTrackType()
                                == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                            hasVideo = true;
                        }
                    }
                    if (!hasVideo) {
                        failed(session);
                        return;
                    }
                    prepared = true;
                    // Max(1, …) keeps a zero or negative duration from giving the seek bar an
                    // empty range.
                    seek.setMax(Math.max(1, player.getDuration()));
                    seek.setEnabled(true);
                    play.setEnabled(true);
                    if (position > 0) player.seekTo(position);
                    status.setText(wantsPlay ? "正在播放…" : "已暂停");
                    // start() may still return, for example if the surface is not ready or
                    // playback is not wanted; the surface callback retries then.
                    start(session);
                    if (current(session)) main.post(progress);
                } catch (IllegalStateException error) {
                    failed(session);
                }
            });
            created.setOnInfoListener((player, what, extra) -> {
                if (!current(session) || this.player != player) return false;
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    rendered = true;
                    poster.setVisibility(View.GONE);
                    status.setText("");
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    status.setText("正在缓冲…");
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    status.setText("");
                }
                return false;
            });
            // Clears the play intent and resets the offset to zero, so a later save or reopen
            // starts from the beginning, and the button offers to play again.
            created.setOnCompletionListener(player -> {
                if (current(session) && this.player == player) {
                    wantsPlay = false;
                    position = 0;
                    play.setText("重新播放");
                    status.setText("");
                }
            });
            created.setOnErrorListener((player, what, extra) -> {
                if (current(session) && this.player == player) {
                    failed(session);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // Returns at once; the prepared or error listener continues the flow.
            created.prepareAsync();
        } catch (Exception error) {
            failed(session);
        }
    }

    /**
     * Runs only when the session is current, the player is prepared, a surface exists and playback
     * is wanted; any missing condition makes it a no-op, and the later event that supplies it
     * calls start() again.
     */
    private void start(int session) {
        if (!current(session) || !prepared || player == null
                || output == null || !wantsPlay) return;
        try {
            // Transient focus is requested once; a refusal drops the play intent and asks the user
            // to press play.
            if (!focused && audio != null) {
                focused = audio.requestAudioFocus(
                        focus,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (!focused) {
                    wantsPlay = false;
                    status.setText("点播放继续");
                    return;
                }
            }
            player.start();
            play.setText("暂停");
            // Capturing the started player lets the watchdog ignore a player that has since been
            // replaced.
            MediaPlayer started = player;
            // Treat playback that never renders a frame within 10 seconds as a failure.
            main.postDelayed(() -> {
                if (current(session) && player == started
                        && wantsPlay && !rendered) {
                    failed(session);
                }
            }, 10000);
        } catch (Exception error) {
            failed(session);
        }
    }

    /**
     * After release() bumps the epoch, every callback of this attempt becomes stale, so only the
     * first failure per attempt updates the UI and shows the reload button.
     */
    private void failed(int session) {
        if (!current(session)) return;
        release();
        poster.setVisibility(View.VISIBLE);
        status.setText("暂时无法播放，请重试");
        play.setEnabled(false);
        seek.setEnabled(false);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * All five conditions must hold: view active, fragment attached, same generation, a captured
     * session, and that session still current.
     */
    private boolean current(int session) {
        return active && isAdded() && session == epoch
                && owner != null
                && host.runtime().sessions.current(owner);
    }

    /**
     * Bumps epoch before closing anything, so callbacks already queued for the old source or
     * player fail current() and do nothing.
     */
    private void release() {
        if (photoActions != null) {
            photoActions.dismiss();
            photoActions = null;
        }
        epoch++;
        if (focused && audio != null) {
            audio.abandonAudioFocus(focus);
            focused = false;
        }
        main.removeCallbacks(progress);
        prepared = false;
        rendered = false;
        MomentsVideoSource oldSource = source;
        source = null;
        if (oldSource != null) oldSource.close();
        MediaPlayer oldPlayer = player;
        player = null;
        // Releasing the player can block, so it runs on the pool; the field is cleared first so
        // nothing else uses it.
        if (oldPlayer != null) IO.execute(() -> {
            try {
                oldPlayer.release();
            } catch (Exception ignored) {}
        });
        if (output != null) {
            output.release();
            output = null;
        }
    }

    /**
     * Snapshots offset and play intent only while a prepared player exists; otherwise the stored
     * values are kept.
     */
    private void remember() {
        if (!prepared || player == null) return;
        try {
            position = player.getCurrentPosition();
            wantsPlay = player.isPlaying();
        } catch (Exception ignored) {}
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Refreshes the snapshot first, because the fields can lag behind the live player.
        remember();
        state.putInt("index", index);
        state.putInt("position", position);
        state.putBoolean("playing", wantsPlay);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onPause() {
        // Must run before release(), which drops the player the snapshot reads from.
        remember();
        active = false;
        release();
        if (media != null) media.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onCreateView finds active already true and returns; after a pause
        // or a session change the entry is rebuilt, but only if the captured session is current.
        if (active || !host.runtime().sessions.current(owner)) return;
        active = true;
        media = new MomentsMedia(host);
        show();
    }

    @Override
    public void changed() {
        if (host == null || host.runtime().sessions.current(owner)) return;
        active = false;
        release();
        if (media != null) media.close();
        if (stage != null) stage.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        active = false;
        release();
        if (media != null) media.close();
        // Unregisters the listener added in onCreateView, so session changes no longer reach a
        // destroyed view.
        host.runtime().sessions.removeListener(this);
        stage = null;
        super.onDestroyView();
    }
}
