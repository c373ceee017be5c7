/*
 * A fragment that runs one karaoke room screen, either a standalone room or one tied to a group.
 * onCreateView builds the whole view tree once from the Bundle written by the static factories.
 * onStart subscribes to RtcSessionController, and each changed() callback adopts the room's id,
 * epoch and track, settles any pending duet request, then calls render() to redraw every widget
 * from rtc.room(). User actions (opening, mic and duet requests, song picker, queue, host console)
 * call rtc methods only while activeRoom() holds. Actions that need a permission are parked in
 * permissionAction and replayed from onRequestPermissionsResult. While the page is visible, a 55
 * ms ticker on the main handler redraws lyrics and progress.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.KtvSoundSettings;
import com.miretia.nativev3.rtc.LiveMembership;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * 热爱KTV房间页。
 */
public final class KtvLivePage extends Fragment implements NativeBackGuard,
        RtcSessionController.Observer {

    private static final int WHITE = 0xfffff1e6;
    private static final int MUTED = 0xffdec3c1;
    private static final int PANEL = 0xff342128;
    private static final int MINT = 0xffffbe91;
    private static final int AMBER = 0xffffbe91;
    private static final int INK = 0xff1c1016;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION = 1809;

    /**
     * Main-thread handler for the lyric ticker, open watchdog, auto background listening, duet
     * timeout and search debounce; onStop clears all of them in one
     * removeCallbacksAndMessages(null) call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Doubles as the "views exist" flag: onDestroyView nulls it, and render and updateLyrics
     * return early while it is null.
     */
    private TextView state;

    private MainActivity host;
    private Ui ui;
    private RtcSessionController rtc;
    /**
     * Session snapshot taken when the view is created; current() compares it with the runtime's
     * current session, so callbacks that arrive after the session has changed are dropped.
     */
    private SessionManager.Capture owner;
    private boolean visible;
    /**
     * True from the moment an open or join is sent until the room turns active, rtc reports an
     * error, the directory has no match, or the 16 s watchdog fires.
     */
    private boolean opening;
    private boolean starter;
    /**
     * Standalone room not bound to a group; it selects the independent rtc calls, enables chat,
     * queue, members and share, and is matched against ktv_independent.
     */
    private boolean independent;
    /**
     * When set, changed() calls openRoom once by itself as soon as the service is ready and no
     * other rtc session is active.
     */
    private boolean autoOpen;
    private boolean videoRequested;
    private boolean cameraOff;
    private long group;
    private String name;
    /**
     * roomId and epoch together identify one room instance. An empty roomId means no room is known
     * yet; both values survive recreation through onSaveInstanceState.
     */
    private String roomId;
    private String visibility;
    private String invitation;
    private String epoch;
    /**
     * Track the page expects to show; it starts from the arguments and is then replaced by the
     * room's ktv_track_id on every active update.
     */
    private String trackId;
    private int capacity;
    private String cover;
    /**
     * Purpose parked while the system permission dialog is open; a non-null value also makes
     * openRoom a no-op, so a second open can't start meanwhile.
     */
    private CallPurpose permissionAction;
    private Button open;
    private TextView heading;
    private TextView roomTitleState;
    private TextView invite;
    private TextView nowSinging;
    private TextView turn;
    private TextView currentLine;
    private TextView nextLine;
    private TextView elapsed;
    private TextView totalTime;
    private ProgressBar progress;
    private LinearLayout times;
    private TextView seats;
    private LinearLayout roomActions;
    private Button songs;
    private StageAction background;
    private StageAction members;
    private StageAction backing;
    private StageAction chat;
    private StageAction queue;
    private StageAction mic;
    private StageAction controls;
    private LinearLayout toolbar;
    private LinearLayout nextSong;
    private TextView nextSongTitle;
    private TextView discussionHeading;
    private TextView recentChat;
    private LinearLayout seatGrid;
    private KtvCatalogClient catalog;
    private KtvTrack song;
    private KtvLyrics lyrics;
    /**
     * Cache from track id to KtvTrack, filled by lookups and picker pages, so titles in the queue
     * and next-song row need no repeat catalog call.
     */
    private final Map<String, KtvTrack> knownSongs = new HashMap<>();
    /**
     * Track id of the last next-song lookup, so the many render passes start at most one lookup
     * per id; onStop resets it.
     */
    private String lookingUpNext = "";
    /**
     * Track id whose loading requestSong has already started; cleared on failure or a track change
     * so the next call retries.
     */
    private String requestedTrack = "";
    private SongPicker currentPicker;
    /**
     * One-off status message that render shows in the state line when rtc reports no error;
     * actions set it and reset it to "".
     */
    private String result = "";
    /**
     * Refresher of the open queue sheet, run by changed() so the sheet follows the room; null when
     * no sheet is open.
     */
    private Runnable refreshQueueSheet;
    /**
     * Last second values written to the time labels; -1 never equals a real value, so the first
     * tick always writes text.
     */
    private long elapsedSecond = -1L;
    private long totalSecond = -1L;
    /**
     * Track a non-host asked to sing directly; when the room reports that track with this user as
     * queued singer, changed() opens the guest mic.
     */
    private String pendingMicTrack = "";
    private AlertDialog duetRequestsSheet;
    private LinearLayout duetRequestRows;
    /**
     * This listener's duet request in flight, bound to a room scope, track, revision and seat;
     * dropped once it resolves or the room stops being active.
     */
    private KtvDuetConsent duetConsent;
    /**
     * Key of the last seat grid drawn; renderSeats rebuilds the buttons only when it changes, and
     * "" forces a rebuild.
     */
    private String seatSignature = "";
    /**
     * Scheduled by render 300 ms ahead; it checks the conditions again at run time because the
     * user may have taken a seat or started hosting in between.
     */
    private final Runnable autoBackground = () -> {
        if (activeRoom() && !rtc.ktvHosting() && !rtc.ktvSinging()
                && !rtc.backgroundListening()) {
            rtc.enableBackgroundListening("热爱KTV · " + name);
        }
    };
    /**
     * Reposts itself every 55 ms while visible, so lyric highlighting and progress update about
     * eighteen times a second; it stops once visible turns false.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (visible) {
                updateLyrics();
                handler.postDelayed(this, 55L);
            }
        }
    };

    /**
     * Fires 16 s after an open request; if the room still hasn't become active, it gives up
     * opening and shows a retry message.
     */
    private final Runnable openWatchdog = () -> {
        if (opening && visible) {
            opening = false;
            result = "连接还未确认，请重试";
            render();
        }
    };

    /**
     * Short form with capacity 0 and an empty cover.
     */
    static KtvLivePage prepareIndependent(
            String title,
            String visibility,
            boolean video,
            JSONObject track
    ) {
        return prepareIndependent(title, visibility, video, track, 0, "");
    }

    /**
     * Builds a standalone starter page: no room or epoch yet, and the track id comes from the
     * track, or is empty when the track is null. With a null track no "track" key is stored, so
     * onCreateView parses "{}" instead.
     */
    static KtvLivePage prepareIndependent(
            String title,
            String visibility,
            boolean video,
            JSONObject track,
            int capacity,
            String cover
    ) {
        KtvLivePage page = listenIndependent("", "", track == null
                ? "" : track.optString("id"), title);
        Bundle arguments = page.getArguments();
        arguments.putBoolean("starter", true);
        arguments.putString("visibility", visibility);
        arguments.putBoolean("video", video);
        arguments.putInt("capacity", capacity);
        arguments.putString("cover", cover);
        if (track != null) arguments.putString("track", track.toString());
        return page;
    }

    /**
     * Listener page for a known standalone room, with no invitation.
     */
    static KtvLivePage listenIndependent(
            String room,
            String epoch,
            String trackId,
            String title
    ) {
        return listenIndependent(room, epoch, trackId, title, "");
    }

    /**
     * Sets group 0 and the independent flag on top of listen(); the invitation is later handed to
     * joinIndependentKtv.
     */
    static KtvLivePage listenIndependent(
            String room,
            String epoch,
            String trackId,
            String title,
            String invitation
    ) {
        KtvLivePage page = listen(0L, title, room, epoch, trackId);
        page.getArguments().putBoolean("independent", true);
        page.getArguments().putString("invitation", invitation);
        return page;
    }

    /**
     * Group-bound starter page; track must be non-null, since its id is read directly. It is kept
     * as JSON so onCreateView can rebuild the song.
     */
    static KtvLivePage prepare(long group, String title, JSONObject track) {
        KtvLivePage page = listen(group, title, "", "", track.optString("id"));
        page.getArguments().putBoolean("starter", true);
        page.getArguments().putString("track", track.toString());
        return page;
    }

    /**
     * Base factory: every other factory adds flags to the Bundle this one creates, and
     * onCreateView reads it back with defaults.
     */
    static KtvLivePage listen(
            long group,
            String title,
            String room,
            String epoch,
            String trackId
    ) {
        KtvLivePage page = new KtvLivePage();
        Bundle arguments = new Bundle();
        arguments.putLong("group", group);
        arguments.putString("room_name", title);
        arguments.putString("room", room);
        arguments.putString("epoch", epoch);
        arguments.putString("track_id", trackId);
        page.setArguments(arguments);
        return page;
    }

    /**
     * Reads the state from the arguments, builds header, stage, detail list and bottom controls,
     * then renders once. Nothing connects here; onStart does that.
     */
    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle saved
    ) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        rtc = host.runtime().rtc;
        owner = host.runtime().sessions.capture();
        Bundle arguments = getArguments();
        group = arguments.getLong("group");
        independent = arguments.getBoolean("independent");
        starter = arguments.getBoolean("starter");
        // Independent pages and group listener pages open automatically; a group starter waits for
        // a tap on the open button.
        autoOpen = independent || !starter;
        name = arguments.getString("room_name", "热爱KTV");
        visibility = arguments.getString("visibility", "public");
        invitation = arguments.getString("invitation", "");
        videoRequested = arguments.getBoolean("video");
        capacity = arguments.getInt("capacity");
        cover = arguments.getString("cover", "stage");
        trackId = arguments.getString("track_id", "");
        // Saved values win over the arguments, since changed() may have learned the real room id
        // and epoch after the page was created.
        roomId = saved == null ? arguments.getString("room", "") : saved.getString("room", "");
        epoch = saved == null ? arguments.getString("epoch", "") : saved.getString("epoch", "");
        // A missing "track" key parses as "{}"; KtvTrack.from decides what that yields, and
        // malformed JSON leaves song null.
        try {
            song = KtvTrack.from(new JSONObject(arguments.getString("track", "{}")));
        } catch (JSONException ignored) { song = null; }
        if (song != null) knownSongs.put(song.id, song);
        // Resets the lyric and time caches so the first updateLyrics pass redraws every label.
        lyrics = null;
        renderedLine = -2;
        renderedPrefix = -1;
        elapsedSecond = -1L;
        totalSecond = -1L;

        LinearLayout root = ui.col();
        root.setBackgroundColor(INK);
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.d(6), 0, ui.d(10), 0);
        // onNativeBack returns false when no matched room exists; the page is then popped
        // directly, without a dialog.
        bar.addView(iconButton("left", "返回", () -> {
            if (!onNativeBack()) pop();
        }), new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        LinearLayout titles = ui.col();
        titles.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(name, 20, WHITE, true);
        heading.setSingleLine();
        heading.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(titles, heading, -2);
        roomTitleState = text("", 13, MUTED, false);
        ui.add(titles, roomTitleState, -2);
        bar.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        invite = iconButton("upload", "邀请歌友", this::share);
        bar.addView(invite, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        ui.add(root, bar, -2);

        LinearLayout body = ui.col();
        body.setBackgroundColor(INK);
        body.setPadding(ui.d(15), ui.d(5), ui.d(15), ui.d(12));
        // Stage layers from bottom to top: videoStage (cover art, and a video renderer once
        // syncVideo adds one), a gradient scrim, the activity badge, the performer row, and the
        // lyric panel at the bottom.
        FrameLayout stage = new FrameLayout(host);
        stage.setBackgroundColor(INK);
        videoStage = new FrameLayout(host);
        stage.addView(videoStage, new FrameLayout.LayoutParams(-1, -1));
        artwork = new ImageView(host);
        displayedArtwork = R.drawable.ktv_room_stage;
        artwork.setImageResource(displayedArtwork);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoStage.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        View screen = new View(host);
        screen.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-1693053677, 336989459, 1142295827}));
        stage.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        activityBadge = text("", 12, AMBER, true);
        activityBadge.setPadding(ui.d(10), ui.d(5), ui.d(10), ui.d(5));
        activityBadge.setBackground(KtvStyle.surface(
                ui, -483714524, 20, -8825765));
        FrameLayout.LayoutParams badgeParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        badgeParams.setMargins(ui.d(13), ui.d(13), ui.d(13), 0);
        stage.addView(activityBadge, badgeParams);

        stagePeople = ui.row();
        stagePeople.setGravity(Gravity.CENTER);
        mainPerformer = new Performer("主唱");
        secondPerformer = new Performer("合唱");
        stagePeople.addView(mainPerformer.view, new LinearLayout.LayoutParams(ui.d(115), -2));
        stagePeople.addView(secondPerformer.view, new LinearLayout.LayoutParams(ui.d(115), -2));
        FrameLayout.LayoutParams peopleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        peopleParams.topMargin = ui.d(38);
        stage.addView(stagePeople, peopleParams);

        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(15));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{572264470, -231926494, -14084063}));
        nowSinging = text("", 15, WHITE, true);
        nowSinging.setGravity(Gravity.CENTER);
        ui.add(panel, nowSinging, -2);
        turn = text("", 13, AMBER, true);
        turn.setGravity(Gravity.CENTER);
        ui.add(panel, turn, -2);
        ui.gap(panel, 5);
        currentLine = text("候场中", 30, WHITE, true);
        currentLine.setMaxLines(2);
        currentLine.setGravity(Gravity.CENTER);
        ui.add(panel, currentLine, -2);
        nextLine = text("", 17, -730668, false);
        nextLine.setMaxLines(2);
        nextLine.setGravity(Gravity.CENTER);
        ui.add(panel, nextLine, -2);
        // Max 1000 lets updateLyrics set progress in thousandths of the song duration.
        progress = new ProgressBar(host,
                null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(AMBER));
        ui.gap(panel, 5);
        ui.add(panel, progress, 7);
        times = ui.row();
        elapsed = text("", 12, MUTED, false);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1));
        totalTime = text("", 12, MUTED, false);
        times.addView(totalTime, new LinearLayout.LayoutParams(-2, -2));
        ui.add(panel, times, -2);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM);
        stage.addView(panel, panelParams);
        stage.setBackground(KtvStyle.surface(ui, PANEL, 16, -10009521));
        stage.setClipToOutline(true);
        // Stage height is 40 % of screenHeightDp clamped to 238..324: 700 gives 280, 500 gives
        // 238, 900 gives 324. Large font scales (1.3 and up) add 35 more so the lyric lines still
        // fit.
        int stageHeight = Math.max(238,
                Math.min(324, getResources().getConfiguration().screenHeightDp * 40 / 100));
        if (getResources().getConfiguration().fontScale >= 1.3f) stageHeight += 35;
        ui.add(body, stage, stageHeight);

        LinearLayout details = ui.col();
        details.setPadding(ui.d(3), ui.d(12), ui.d(3), ui.d(10));
        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout status = ui.col();
        this.state = text("", 14, MINT, true);
        ui.add(status, this.state, -2);
        seats = text("", 14, MUTED, false);
        ui.add(status, seats, -2);
        actions.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        roomActions = ui.row();
        members = new StageAction("contact", "成员", this::showMembers);
        roomActions.addView(members.view, new LinearLayout.LayoutParams(ui.d(61), -2));
        background = new StageAction("headphones", "后台听", this::backgroundListening);
        roomActions.addView(background.view, new LinearLayout.LayoutParams(ui.d(80), -2));
        actions.addView(roomActions, new LinearLayout.LayoutParams(-2, -2));
        ui.add(details, actions, -2);
        // Filled only by renderSeats, and only while a configured room is idle between songs.
        seatGrid = ui.col();
        ui.add(details, seatGrid, -2);
        nextSong = ui.row();
        nextSong.setGravity(Gravity.CENTER_VERTICAL);
        nextSong.setMinimumHeight(ui.d(57));
        nextSong.setPadding(ui.d(9), ui.d(4), ui.d(8), ui.d(4));
        nextSong.setBackground(KtvStyle.touch(ui, -13755097, -10337457, 12));
        nextSong.addView(ui.icon("list", 20, AMBER),
                new LinearLayout.LayoutParams(ui.d(34), ui.d(44)));
        LinearLayout nextText = ui.col();
        ui.add(nextText, text("下一首", 12, AMBER, true), -2);
        nextSongTitle = text("", 15, WHITE, true);
        ui.add(nextText, nextSongTitle, -2);
        nextSong.addView(nextText, new LinearLayout.LayoutParams(0, -2, 1));
        nextSong.addView(ui.icon("right", 16, MUTED),
                new LinearLayout.LayoutParams(ui.d(24), ui.d(44)));
        nextSong.setFocusable(true);
        nextSong.setOnClickListener(ignored -> showQueue());
        ui.gap(details, 8);
        ui.add(details, nextSong, -2);
        discussionHeading = text("歌房聊天", 15, WHITE, true);
        discussionHeading.setPadding(0, ui.d(12), 0, ui.d(4));
        ui.add(details, discussionHeading, -2);
        recentChat = text("", 14, MUTED, false);
        recentChat.setMaxLines(4);
        recentChat.setLineSpacing(ui.d(3), 1);
        ui.add(details, recentChat, -2);
        ui.add(body, details, -2);
        ScrollView scroll = ui.scroll(body);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(INK);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Bottom control area; render switches the open button against the toolbar and song button
        // depending on whether a room is active.
        LinearLayout control = ui.col();
        control.setPadding(ui.d(10), ui.d(6), ui.d(10), ui.d(9));
        control.setBackgroundColor(-14412258);
        duetBanner = ui.row();
        duetBanner.setGravity(Gravity.CENTER_VERTICAL);
        duetBanner.setPadding(ui.d(10), ui.d(4), ui.d(4), ui.d(4));
        duetBanner.setBackground(KtvStyle.surface(ui, PANEL, 12, -10009521));
        duetBannerText = text("", 15, WHITE, true);
        duetBannerText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        duetBannerText.setPadding(0, 0, ui.d(8), 0);
        duetBanner.addView(duetBannerText, new LinearLayout.LayoutParams(0, -2, 1));
        // The banner's buttons act on the first entry of ktv_requests only; the full list is in
        // the host's request sheet.
        duetApprove = button("同意", true, () -> decideFirstDuet(true));
        duetBanner.addView(duetApprove, new LinearLayout.LayoutParams(-2, -2));
        duetBanner.addView(button("拒绝", false, () -> decideFirstDuet(false)),
                new LinearLayout.LayoutParams(-2, -2));
        ui.add(control, duetBanner, -2);
        open = button(starter ? "立即开播" : "进入歌房", true, this::openRoom);
        ui.add(control, open, -2);
        toolbar = ui.row();
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        chat = addStageAction(toolbar, "chatbubble", "聊天", this::showChat);
        queue = addStageAction(toolbar, "list", "待唱", this::showQueue);
        mic = addStageAction(toolbar, "mic", "连麦", this::micAction);
        backing = addStageAction(toolbar, "sound", "伴奏", this::accompaniment);
        controls = addStageAction(toolbar, "tune", "控台", this::showControls);
        ui.add(control, toolbar, -2);
        songs = button("点歌", true, () -> showSongSearch(false));
        ui.add(control, songs, -2);
        ui.add(root, control, -2);
        // First render with no matched room hides the room-only controls and shows the open
        // button.
        render();
        return root;
    }

    private TextView text(String by, int pixels, int colour, boolean bold) {
        TextView view = ui.text(by, pixels, colour, bold);
        view.setTextColor(colour);
        return view;
    }

    /**
     * Primary buttons get a filled background with dark text, secondary ones a panel background
     * with an outline colour; min sizes are cleared and height raised to 48 dp.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = ui.button(label, primary, action);
        button.setTextColor(primary ? -14150906 : WHITE);
        button.setBackground(KtvStyle.touch(ui,
                primary ? MINT : PANEL, primary ? 0 : -10140335, 14));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(ui.d(48));
        button.setMinHeight(ui.d(48));
        button.setTextSize(15);
        return button;
    }

    /**
     * Makes an icon glyph act as a focusable button that screen readers announce by label.
     */
    private TextView iconButton(String icon, String label, Runnable action) {
        TextView button = ui.icon(icon, 23, WHITE);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setContentDescription(label);
        button.setBackground(KtvStyle.touch(ui, 0, 0, 24));
        button.setFocusable(true);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private StageAction addStageAction(
            LinearLayout parent,
            String icon,
            String label,
            Runnable action
    ) {
        StageAction item = new StageAction(icon, label, action);
        parent.addView(item.view, new LinearLayout.LayoutParams(0, -2, 1));
        return item;
    }

    /**
     * Adds an equal-width, 49 dp high cell with 3 dp side margins, used for the action rows in the
     * queue sheet.
     */
    private void cell(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.d(49), 1);
        params.setMargins(ui.d(3), 0, ui.d(3), 0);
        row.addView(button, params);
    }

    /**
     * Without a current session it only renders, which shows the login prompt, and connects
     * nothing. Otherwise it creates a fresh catalog (onStop closes it), observes before connecting
     * so no update is missed, restarts the ticker, re-arms the watchdog if opening survived the
     * stop, and syncs at once through changed().
     */
    @Override public void onStart() {
        super.onStart();
        visible = true;
        if (!current()) {
            render();
            return;
        }
        catalog = new KtvCatalogClient(host.runtime(), owner);
        rtc.observe(this);
        rtc.connect();
        requestSong();
        handler.post(ticker);
        if (opening) handler.postDelayed(openWatchdog, 16_000L);
        changed();
    }

    /**
     * visible goes false first, so pending async callbacks that check it bail out. It tells rtc
     * this page no longer views the room, closes the catalog and clears the lookup keys, so
     * onStart requests the song again.
     */
    @Override public void onStop() {
        visible = false;
        handler.removeCallbacksAndMessages(null);
        duetConsent = null;
        if (duetRequestsSheet != null) duetRequestsSheet.dismiss();
        releaseVideo();
        if (rtc != null) {
            rtc.detach(this);
            // A standalone page reports invisibility with empty room and epoch; a group page
            // reports only when it has a real group id.
            if (independent) rtc.ktvViewerVisible(this, "", "", false);
            else if (group > 0) rtc.liveViewerVisible(this, group, false);
        }
        if (currentPicker != null) currentPicker.sheet.dismiss();
        if (catalog != null) catalog.close();
        catalog = null;
        requestedTrack = "";
        lookingUpNext = "";
        super.onStop();
    }

    /**
     * Nulling state and videoStage makes later render, updateLyrics and syncVideo calls no-ops
     * until a new view exists.
     */
    @Override public void onDestroyView() {
        handler.removeCallbacks(autoBackground);
        seatSignature = "";
        state = null;
        videoStage = null;
        artwork = null;
        super.onDestroyView();
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("room", roomId);
        out.putString("epoch", epoch);
    }

    /**
     * The captured session must still be the runtime's current one; the actions check this before
     * acting for the user.
     */
    private boolean current() {
        return owner != null && host.runtime().sessions.current(owner);
    }

    /**
     * Decides whether the rtc room belongs to this page. ktv_mode and the independence flag must
     * match, and group pages also need the same group_id. Once roomId is known, id and epoch must
     * both be equal, so a later instance under the same id is rejected. Before that, only a
     * starter matches, by the room's owner_uid equal to the current user: this is how a freshly
     * created room gets adopted in changed().
     */
    private boolean matches(JSONObject room) {
        if (room == null || !room.optBoolean("ktv_mode")
                || room.optBoolean("ktv_independent") != independent) return false;
        if (!independent && room.optLong("group_id", 0L) != group) return false;
        if (!roomId.isEmpty()) {
            return roomId.equals(room.optString("id"))
                    && epoch.equals(room.optString("epoch"));
        }
        return starter && current() && owner.stamp.uid.equals(room.optString("owner_uid"));
    }

    private boolean ready() {
        return independent ? rtc.independentKtvReady() : rtc.ktvReady();
    }

    /**
     * A no-op while hidden, logged out, already opening, waiting on a permission, or already in
     * this room. Another active rtc session blocks it with a message. If the service isn't ready
     * it connects, and only standalone pages set autoOpen so changed() retries; group pages need
     * another tap. Otherwise there are three paths: a starter creates the room, a standalone
     * listener joins by id, and a group listener finds the room in the directory.
     */
    private void openRoom() {
        if (!visible || !current() || opening || permissionAction != null || matches(rtc.room())) {
            return;
        }
        result = "";
        if (rtc.active()) {
            result = "请先退出当前的通话或直播";
            render();
            return;
        }
        if (!ready()) {
            autoOpen = independent;
            rtc.connect();
            result = "正在连接歌房服务，请稍后重试";
            render();
            return;
        }
        if (starter && roomId.isEmpty()) {
            // Without permission the request is parked; onRequestPermissionsResult calls openRoom
            // again with START once access is granted.
            if (!permission(CallPurpose.START)) return;
            opening = true;
            if (independent) {
                rtc.startIndependentKtv(name, visibility, videoRequested,
                        trackId, capacity, cover);
            } else {
                startLegacy();
            }
        } else if (independent) {
            if (roomId.isEmpty()) {
                result = "这场歌房已结束";
                render();
                return;
            }
            opening = true;
            rtc.joinIndependentKtv(roomId, epoch, invitation);
        } else {
            opening = true;
            // Accepts the list under "rooms" or "items" and joins the first entry that matches().
            // opening stays true through the join and is cleared by changed() or the watchdog.
            // With no match, the message depends on whether the lookup itself worked.
            rtc.directory(group, null, (okay, data, error) -> {
                if (!visible || !current()) return;
                JSONArray rooms = okay && data != null ? data.optJSONArray("rooms") : null;
                if (rooms == null && okay && data != null) rooms = data.optJSONArray("items");
                for (int index = 0; rooms != null && index < rooms.length(); index++) {
                    JSONObject candidate = rooms.optJSONObject(index);
                    if (matches(candidate)) {
                        rtc.joinListedLive(candidate);
                        return;
                    }
                }
                opening = false;
                result = okay ? "这场歌房已结束" : "暂时无法进入歌房，请重试";
                render();
            });
        }
        // Armed on each path that sent a request; paths that returned early, such as a parked
        // permission, arm nothing.
        handler.postDelayed(openWatchdog, 16_000L);
        render();
    }

    /**
     * A group start needs the song loaded; otherwise it requests the song and stops opening. A
     * failed or invalid membership check shows a message. An inactive membership opens the group's
     * live console instead of starting. Only an active one starts the room.
     */
    private void startLegacy() {
        if (song == null) {
            opening = false;
            requestSong();
            render();
            return;
        }
        LiveMembership.status(host.runtime(), status -> {
            if (!visible || !current()) return;
            if (status.status != LegacyApiClient.Status.SUCCESS
                    || !LiveMembership.validStatus(status.data)) {
                opening = false;
                result = "暂时无法核对直播权限";
                render();
            } else if (!status.data.optBoolean("active")) {
                opening = false;
                host.openDetail("live-console", LiveConsolePage.scope(group));
            } else {
                rtc.startKtv(group, song.title, song.id);
            }
        });
    }

    /**
     * Returns true when the microphone, and for a video START also the camera, is granted.
     * Otherwise it records the purpose, asks for the missing permissions and returns false; the
     * caller stops, and the result handler replays the action.
     */
    private boolean permission(CallPurpose purpose) {
        boolean voice = host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean videoStart = purpose == CallPurpose.START && videoRequested;
        boolean camera = !videoStart || host.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (voice && camera) return true;
        permissionAction = purpose;
        requestPermissions(videoStart
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
        return false;
    }

    /**
     * permissionAction is cleared before any replay, so openRoom's guard lets the replay through.
     * Any denied entry drops a pending duet consent and shows a settings hint. An empty results
     * array, which a cancelled request delivers, drops the action silently. Otherwise the action
     * matching the parked purpose runs.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != PERMISSION) return;
        CallPurpose action = permissionAction;
        permissionAction = null;
        for (int value : results) {
            if (value != PackageManager.PERMISSION_GRANTED) {
                if (action == CallPurpose.REQUEST_DUET) duetConsent = null;
                result = "请在系统设置中允许麦克风或相机，再试一次";
                render();
                return;
            }
        }
        if (results.length == 0) {
            if (action == CallPurpose.REQUEST_DUET) duetConsent = null;
            return;
        }
        if (action == CallPurpose.START) openRoom();
        else if (action == CallPurpose.MIC) micAction();
        else if (action == CallPurpose.DUET) rtc.startKtvGuestMic();
        else if (action == CallPurpose.SONG) sendDirectSong();
        else if (action == CallPurpose.REQUEST_DUET) sendDuetRequest();
    }

    /**
     * Runs only between onStart and onStop, with a track id not yet requested. A cached track goes
     * straight to lyrics. The lookup captures the id so a late reply for an old track is ignored;
     * on failure requestedTrack is cleared so the next changed() tries again.
     */
    private void requestSong() {
        if (catalog == null || trackId.isEmpty() || requestedTrack.equals(trackId)) return;
        requestedTrack = trackId;
        KtvTrack known = knownSongs.get(trackId);
        if (known != null) {
            loadLyrics(known);
            return;
        }
        String requested = trackId;
        catalog.track(requested, (track, error) -> {
            if (!visible || !requested.equals(trackId)) return;
            if (track != null) {
                knownSongs.put(requested, track);
                loadLyrics(track);
            } else {
                requestedTrack = "";
                result = error;
                render();
            }
        });
    }

    /**
     * song is set at once, so the title shows before lyrics arrive. A reply for a track that is no
     * longer current is dropped. A null payload leaves updateLyrics showing the preparing-lyrics
     * line.
     */
    private void loadLyrics(KtvTrack loaded) {
        song = loaded;
        catalog.lyrics(loaded, (payload, error) -> {
            if (!visible || !loaded.id.equals(trackId)) return;
            lyrics = payload;
            renderedLine = -2;
            renderedPrefix = -1;
            render();
        });
        render();
    }

    /**
     * Host only. With no song it opens the picker in backing mode, which showSongSearch allows
     * only for standalone rooms; otherwise it toggles playback.
     */
    private void accompaniment() {
        if (!activeRoom() || !rtc.ktvHosting()) return;
        if (song == null) {
            showSongSearch(true);
        } else if (rtc.ktvAccompanimentPlaying()) {
            rtc.pauseKtvAccompaniment();
        } else {
            rtc.playKtvAccompaniment();
        }
    }

    /**
     * Central guard for user actions: the page is visible, the session is current, the room
     * matches, and its status is "active". matches() rejects a null room, so the status read is
     * never on null.
     */
    private boolean activeRoom() {
        JSONObject room = rtc.room();
        return visible && current() && matches(room) && "active".equals(room.optString("status"));
    }

    /**
     * Branches in order: a host opens requests; the seated guest leaves (group), gets a
     * mute-or-leave menu (standalone, singing), or goes through the headphone check (standalone,
     * not yet singing); a user with a pending request withdraws it; a standalone listener picks a
     * seat; a group listener asks for the mic after the permission check.
     */
    private void micAction() {
        if (!activeRoom()) return;
        JSONObject room = rtc.room();
        String me = owner.stamp.uid;
        if (rtc.ktvHosting()) {
            showRequests();
        } else if (me.equals(room.optString("ktv_guest_uid"))) {
            if (!independent) {
                rtc.withdrawKtvDuet();
            } else if (rtc.ktvSinging()) {
                dialog(new AlertDialog.Builder(host).setTitle("合唱麦克风")
                        .setItems(new String[]{rtc.microphoneMuted() ? "打开麦克风" : "关麦",
                                "下麦后继续收听"}, (ignored, option) -> {
                            if (option == 0) rtc.mute(!rtc.microphoneMuted());
                            else rtc.withdrawKtvDuet();
                        }));
            } else {
                showDuetCheck();
            }
        } else if (me.equals(room.optString("ktv_request_uid"))
                || (duetConsent != null && duetConsent.sent())) {
            duetConsent = null;
            rtc.withdrawKtvDuet();
        } else if (independent) {
            chooseDuetSeat(room);
        } else if (permission(CallPurpose.MIC)) {
            rtc.requestKtvDuet();
        }
    }

    /**
     * Seat 1 is the host's, so the choices start at 2. Rooms with two or fewer slots go straight
     * to seat 2. Otherwise every seat up to the slot count is offered except the one already held:
     * slots 4 with the guest on 3 offers seats 2 and 4, and picking the second item requests seat
     * 4.
     */
    private void chooseDuetSeat(JSONObject room) {
        int slots = room.optInt("ktv_mic_slots", 2);
        int assigned = room.optInt("ktv_guest_seat");
        if (slots <= 2) {
            requestDuet(2);
            return;
        }
        ArrayList<Integer> choices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int seat = 2; seat <= slots; seat++) {
            if (seat == assigned) continue;
            choices.add(seat);
            labels.add(seat + " 号麦");
        }
        dialog(new AlertDialog.Builder(host)
                .setTitle("选择合唱麦位")
                .setNegativeButton("取消", null)
                .setItems(labels.toArray(new String[0]),
                        (ignored, choice) -> requestDuet(choices.get(choice))));
    }

    /**
     * Refused for hosts, for users who already requested or are seated, and while another consent
     * is pending. The consent captures room scope, track and song revision before the dialog
     * opens; on confirm the scope is checked again, because the song may have changed while the
     * dialog was up. The permission path replays through sendDuetRequest.
     */
    private void requestDuet(int seat) {
        if (!activeRoom() || rtc.ktvHosting() || duetConsent != null) return;
        JSONObject room = rtc.room();
        String me = owner.stamp.uid;
        if (me.equals(room.optString("ktv_request_uid"))
                || me.equals(room.optString("ktv_guest_uid"))) return;
        KtvDuetConsent consent = new KtvDuetConsent(
                rtc.liveRoomScope(), room.optString("ktv_track_id"),
                room.optLong("ktv_song_revision"), seat);
        dialog(new AlertDialog.Builder(host).setTitle("申请合唱")
                .setMessage("主播同意后，麦克风会在当前演唱中开启。建议戴耳机，避免回声。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并申请", (ignored, choice) -> {
                    if (!currentDuetScope(consent) || duetConsent != null) return;
                    duetConsent = consent;
                    if (permission(CallPurpose.REQUEST_DUET)) sendDuetRequest();
                }));
    }

    private boolean currentDuetScope(KtvDuetConsent consent) {
        if (consent == null || !activeRoom()) return false;
        JSONObject room = rtc.room();
        return consent.matches(rtc.liveRoomScope(), room.optString("ktv_track_id"),
                room.optLong("ktv_song_revision"));
    }

    /**
     * Marks the consent as sent with the elapsed-realtime clock, which KtvDuetConsent compares
     * later. If rtc refuses the request, the consent is dropped with a message. Otherwise a check
     * is scheduled for 90 s later, so the consent is reviewed even if no room update arrives; it
     * is skipped if that consent has since been replaced.
     */
    private void sendDuetRequest() {
        KtvDuetConsent consent = duetConsent;
        if (!currentDuetScope(consent)) {
            duetConsent = null;
            return;
        }
        consent.markSent(SystemClock.elapsedRealtime());
        if (!rtc.requestKtvDuet(consent.seat())) {
            duetConsent = null;
            result = "合唱申请未发出，请重试。";
            render();
        } else if (duetConsent == consent) {
            result = "";
            handler.postDelayed(() -> {
                if (duetConsent != consent || !activeRoom()) return;
                checkDuetConsent(rtc.room());
                render();
            }, 90_000L);
        }
    }

    /**
     * KtvDuetConsent.observe turns the room state into an outcome. WAIT keeps the consent. Any
     * other outcome drops it and then opens the guest mic for the exact track and revision,
     * withdraws the request, or (when it was sent and the user isn't seated) tells the user to
     * apply again. The seat passed is ktv_guest_seat (default 2) in configured rooms, else 2.
     */
    private void checkDuetConsent(JSONObject room) {
        KtvDuetConsent consent = duetConsent;
        if (consent == null) return;
        String me = owner.stamp.uid;
        KtvDuetConsent.Outcome outcome = consent.observe(
                rtc.liveRoomScope(), room.optString("ktv_track_id"),
                room.optLong("ktv_song_revision"),
                me.equals(room.optString("ktv_request_uid")),
                me.equals(room.optString("ktv_guest_uid")),
                rtc.configuredKtvRoom() ? room.optInt("ktv_guest_seat", 2) : 2,
                SystemClock.elapsedRealtime());
        if (outcome == KtvDuetConsent.Outcome.WAIT) return;
        duetConsent = null;
        if (outcome == KtvDuetConsent.Outcome.START_MIC) {
            rtc.startKtvGuestMicForSong(
                    room.optString("ktv_track_id"), room.optLong("ktv_song_revision"));
        } else if (outcome == KtvDuetConsent.Outcome.CANCEL_REQUEST) {
            rtc.withdrawKtvDuet();
        } else if (consent.sent() && !me.equals(room.optString("ktv_guest_uid"))) {
            result = "申请已结束，可以重新申请合唱。";
        }
    }

    /**
     * Standalone hosts get one bottom sheet whose rows renderDuetApprovals keeps in sync;
     * dismissing it clears the references and signature, so reopening rebuilds everything. Group
     * hosts get a one-off list: if a guest is seated, the only entry removes them; otherwise one
     * approve entry per valid applicant, falling back to ktv_request_uid when the list is empty.
     * An empty stored value marks the removal entry.
     */
    private void showRequests() {
        if (!activeRoom() || !rtc.ktvHosting()) return;
        if (independent) {
            if (duetRequestsSheet != null && duetRequestsSheet.isShowing()) return;
            duetRequestRows = ui.col();
            LinearLayout panel = ui.col();
            panel.setPadding(ui.d(12), 0, ui.d(12), 0);
            panel.addView(ui.scroll(duetRequestRows),
                    new LinearLayout.LayoutParams(-1, ui.d(320)));
            duetRequestsSheet = bottomSheet("合唱申请", panel);
            duetRequestsSheet.setOnDismissListener(ignored -> {
                duetRequestsSheet = null;
                duetRequestRows = null;
                duetRequestsSignature = "";
            });
            renderDuetApprovals(rtc.room(), true);
            return;
        }
        JSONObject room = rtc.room();
        JSONArray requests = room.optJSONArray("ktv_requests");
        String guest = room.optString("ktv_guest_uid");
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (assigned(guest)) {
            labels.add("请当前歌友下麦");
            values.add("");
        } else {
            for (int index = 0; requests != null && index < requests.length(); index++) {
                JSONObject item = requests.optJSONObject(index);
                String uid = item == null ? "" : item.optString("uid");
                if (!assigned(uid)) continue;
                labels.add("同意 " + memberLabel(room, uid) + " 上麦");
                values.add(uid);
            }
            String legacy = room.optString("ktv_request_uid");
            if (values.isEmpty() && assigned(legacy)) {
                labels.add("同意 " + memberLabel(room, legacy) + " 上麦");
                values.add(legacy);
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(host).setTitle("连麦申请")
                .setNegativeButton("返回", null);
        if (labels.isEmpty()) dialog.setMessage("目前没有歌友申请连麦。");
        else dialog.setItems(labels.toArray(new String[0]), (ignored, choice) -> {
            if (values.get(choice).isEmpty()) rtc.removeKtvDuet();
            else rtc.approveKtvDuet(values.get(choice));
        });
        dialog(dialog);
    }

    private JSONObject firstDuetRequest(JSONObject room) {
        JSONArray requests = room.optJSONArray("ktv_requests");
        return requests == null ? null : requests.optJSONObject(0);
    }

    private String duetApplicantName(JSONObject room, JSONObject request) {
        String display = request.optString("name");
        return display.isEmpty() ? memberLabel(room, request.optString("uid")) : display;
    }

    /**
     * Banner path: acts on whoever is first in ktv_requests when the button is tapped.
     */
    private void decideFirstDuet(boolean approve) {
        if (!activeRoom() || !rtc.ktvHosting()) return;
        JSONObject first = firstDuetRequest(rtc.room());
        if (first != null) decideDuet(first.optString("uid"), approve);
    }

    /**
     * Approval is refused while the guest seat is taken. Either decision goes through only if the
     * applicant is still listed, so a stale row or banner can't act on a request that has already
     * ended.
     */
    private void decideDuet(String applicantUid, boolean approve) {
        if (!activeRoom() || !rtc.ktvHosting() || !assigned(applicantUid)) return;
        JSONObject room = rtc.room();
        if (approve && assigned(room.optString("ktv_guest_uid"))) return;
        JSONArray requests = room.optJSONArray("ktv_requests");
        for (int index = 0; requests != null && index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index);
            if (request != null && applicantUid.equals(request.optString("uid"))) {
                if (approve) rtc.approveKtvDuet(applicantUid);
                else rtc.rejectKtvDuet(applicantUid);
                return;
            }
        }
    }

    /**
     * The banner and sheet apply only to a standalone host; otherwise the banner is hidden and any
     * open sheet dismissed. The approve button is disabled while the guest seat is taken. Sheet
     * rows are rebuilt only when the guest uid plus requests JSON changes, since this runs on
     * every render. first is non-null only when requests is non-null, so the row loop never reads
     * a null array.
     */
    private void renderDuetApprovals(JSONObject room, boolean hostOverlay) {
        boolean overlay = hostOverlay && independent;
        JSONObject first = overlay ? firstDuetRequest(room) : null;
        duetBanner.setVisibility(first == null ? View.GONE : View.VISIBLE);
        if (!overlay) {
            if (duetRequestsSheet != null) duetRequestsSheet.dismiss();
            return;
        }
        boolean guestSeatAvailable = !assigned(room.optString("ktv_guest_uid"));
        if (first != null) {
            String bannerText = duetApplicantName(room, first)
                    + (guestSeatAvailable ? " 申请合唱" : " 等待合唱，麦位已占用");
            // Skips setText when the text is unchanged, so the polite live region isn't updated
            // again on every render pass.
            if (!bannerText.contentEquals(duetBannerText.getText())) {
                duetBannerText.setText(bannerText);
            }
            duetApprove.setEnabled(guestSeatAvailable);
        }
        if (duetRequestRows == null) return;

        JSONArray requests = room.optJSONArray("ktv_requests");
        String guestUid = room.optString("ktv_guest_uid");
        String signature = guestUid + ":" + (requests == null ? "" : requests.toString());
        if (signature.equals(duetRequestsSignature)) return;
        duetRequestsSignature = signature;
        duetRequestRows.removeAllViews();
        if (assigned(guestUid)) {
            // The remove button captures the guest uid and checks it again on click, so it can't
            // remove someone who took the seat later.
            ui.add(duetRequestRows, button("请 " + memberLabel(room, guestUid) + " 下麦", false,
                    () -> {
                        if (activeRoom() && rtc.ktvHosting()
                                && guestUid.equals(rtc.room().optString("ktv_guest_uid"))) {
                            rtc.removeKtvDuet();
                        }
                    }), -2);
        }
        if (first == null) {
            ui.status(duetRequestRows, "目前没有合唱申请。");
            return;
        }
        for (int index = 0; index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index);
            if (request == null) continue;
            String applicantUid = request.optString("uid");
            if (!assigned(applicantUid)) continue;
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text(duetApplicantName(room, request), 15, WHITE, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            Button approve = button("同意", true, () -> decideDuet(applicantUid, true));
            approve.setEnabled(guestSeatAvailable);
            row.addView(approve, new LinearLayout.LayoutParams(-2, -2));
            row.addView(button("拒绝", false, () -> decideDuet(applicantUid, false)),
                    new LinearLayout.LayoutParams(-2, -2));
            ui.add(duetRequestRows, row, -2);
        }
    }

    /**
     * True only in a configured room with no current track and an empty queue, where the user may
     * take the mic: the host, anyone while the guest seat is free, or the current guest. It picks
     * between singing directly and joining the queue.
     */
    private boolean canSingNow(JSONObject room) {
        JSONArray queue = room.optJSONArray("ktv_queue");
        String guest = room.optString("ktv_guest_uid");
        return rtc.configuredKtvRoom()
                && room.optString("ktv_track_id").isEmpty()
                && (queue == null || queue.length() == 0)
                && (rtc.ktvHosting() || !assigned(guest)
                        || owner.stamp.uid.equals(guest));
    }

    /**
     * Parked direct-sing choice, kept across the permission dialog and cleared by sendDirectSong
     * once used.
     */
    private String directTrack = "";
    private String directQueue = "";

    /**
     * Hosts sing with the broadcast mic, so only non-hosts need the SONG permission before
     * sending.
     */
    private void directSong(String track, String queueId) {
        directTrack = track;
        directQueue = queueId;
        if (rtc.ktvHosting() || permission(CallPurpose.SONG)) sendDirectSong();
    }

    /**
     * A non-host records pendingMicTrack so changed() opens the mic once the room reports this
     * track with them as queued singer; a refused send clears it. The parked fields are cleared
     * either way, so a replay can't send twice.
     */
    private void sendDirectSong() {
        if (!activeRoom() || directTrack.isEmpty()) return;
        pendingMicTrack = rtc.ktvHosting() ? "" : directTrack;
        if (!rtc.singKtvSong(directTrack, directQueue)) pendingMicTrack = "";
        directTrack = "";
        directQueue = "";
    }

    /**
     * The window exists once the dialog is shown, so gravity and full width are applied after
     * dialog() calls show.
     */
    private AlertDialog bottomSheet(String title, View body) {
        AlertDialog sheet = dialog(new AlertDialog.Builder(host).setTitle(title)
                .setView(body).setNegativeButton("关闭", null));
        Window window = sheet.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
        }
        return sheet;
    }



    /**
     * One song search sheet. Each request captures revision; cancel() bumps it, drops the pending
     * debounce and cancels the HTTP call, so replies from older queries are ignored. displayed
     * removes duplicate tracks across pages. next is the offset of the next page, or -1 when there
     * is none.
     */
    private final class SongPicker {
        private final boolean changeBacking;
        private final Dialog sheet = new Dialog(host);
        private final LinearLayout rows = ui.col();
        private final Set<String> displayed = new HashSet<>();
        private final EditText query = new EditText(host);
        private final TextView status = text("", 14, MUTED, false);
        private final Runnable delayed = () -> load(0);
        private final Button more = button("查看更多", false, this::loadMore);
        private int next = -1;
        private int revision;
        private Call call;
        /**
         * Sheet colours are fixed when the picker is created, following PageTheme.light() at that
         * moment.
         */
        private final int paper = PageTheme.light() ? -1805 : -14149341;
        private final int field = PageTheme.light() ? -792091 : -13031888;
        private final int ink = PageTheme.light() ? -13623247 : WHITE;
        private final int hint = PageTheme.light() ? -10138793 : MUTED;

        SongPicker(boolean changeBacking) { this.changeBacking = changeBacking; }

        /**
         * The window can only be adjusted after show(). Each text change cancels the current
         * search, clears the list, and loads 270 ms after the last keystroke. The search key loads
         * at once and hides the keyboard. The first load(0), with an empty query, lists the
         * catalog.
         */
        void show() {
            LinearLayout panel = ui.col();
            panel.setPadding(ui.d(18), ui.d(10), ui.d(18), ui.d(10));
            panel.setBackground(KtvStyle.surface(ui, paper, 24, 0));
            panel.setFocusableInTouchMode(true);
            LinearLayout titleRow = ui.row();
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(text(changeBacking ? "更换伴奏" : "点歌台", 24, ink, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView close = iconButton("closeempty", "关闭点歌台", sheet::dismiss);
            close.setTextColor(ink);
            titleRow.addView(close, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            ui.add(panel, titleRow, -2);
            ui.add(panel, text(changeBacking
                    ? "选择一首作为当前伴奏" : "有空麦可直接唱，其他歌曲加入待唱",
                    14, hint, false), -2);
            ui.gap(panel, 12);
            LinearLayout searchRow = ui.row();
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            searchRow.setBackground(KtvStyle.surface(ui, field, 15, 0));
            searchRow.addView(ui.icon("search", 20, hint),
                    new LinearLayout.LayoutParams(ui.d(40), ui.d(48)));
            query.setBackgroundColor(Color.TRANSPARENT);
            query.setPadding(0, 0, 0, 0);
            query.setSingleLine();
            query.setTextSize(16);
            query.setTextColor(ink);
            query.setHintTextColor(hint);
            query.setHint("输入歌名或歌手");
            query.setContentDescription("搜索歌名或歌手");
            query.setInputType(InputType.TYPE_CLASS_TEXT);
            query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
            query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(query, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            TextView clear = iconButton("closeempty", "清空搜索", () -> query.setText(""));
            clear.setTextColor(hint);
            clear.setVisibility(View.INVISIBLE);
            searchRow.addView(clear, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            ui.add(panel, searchRow, 48);
            status.setTextColor(hint);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            status.setPadding(0, ui.d(10), 0, ui.d(5));
            ui.add(panel, status, -2);
            rows.setBackgroundColor(Color.TRANSPARENT);
            ScrollView scroll = ui.scroll(rows);
            scroll.setBackgroundColor(Color.TRANSPARENT);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            ui.add(panel, more, -2);
            // The window feature has to be requested before setContentView, or Dialog rejects it.
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sheet.setContentView(panel);
            // Dismissal cancels any request in flight and frees currentPicker only if it still
            // points to this sheet.
            sheet.setOnDismissListener(ignored -> {
                cancel();
                if (currentPicker == this) currentPicker = null;
            });
            sheet.show();
            Window window = sheet.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.55f);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Height is 78 % of screenHeightDp capped at 625: 700 gives 546 and 900 gives 625.
                window.setLayout(-1, ui.d(Math.min(625,
                        getResources().getConfiguration().screenHeightDp * 78 / 100)));
            }
            // Focus goes to the panel, not the search field, so the keyboard stays closed until
            // the field is tapped.
            panel.requestFocus();
            query.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int offset,
                        int removed, int added) {}

                @Override public void onTextChanged(CharSequence text, int offset,
                        int removed, int added) {
                    clear.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    cancel();
                    rows.removeAllViews();
                    displayed.clear();
                    status.setText("正在搜索…");
                    more.setVisibility(View.GONE);
                    handler.postDelayed(delayed, 270L);
                }

                @Override public void afterTextChanged(Editable text) {}
            });
            query.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                InputMethodManager imm = (InputMethodManager)
                        host.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
                load(0);
                return true;
            });
            load(0);
        }

        /**
         * Retry and "see more" share this; with next at -1, load returns without doing anything.
         */
        private void loadMore() { load(next); }

        private void cancel() {
            revision += 1;
            handler.removeCallbacks(delayed);
            if (call != null) {
                call.cancel();
                call = null;
            }
        }

        /**
         * Needs an open sheet, an active room and a catalog. Offset 0 starts a fresh list. Every
         * returned track is cached, but only ids not seen yet add rows: a second page of 20 with 2
         * repeats brings 20 rows to 38. On failure next keeps the failed offset, so the button
         * retries that same page.
         */
        private void load(int offset) {
            if (offset < 0 || !sheet.isShowing() || !activeRoom() || catalog == null) return;
            cancel();
            int requestRevision = revision;
            String searchText = query.getText().toString().trim();
            if (offset == 0) {
                rows.removeAllViews();
                displayed.clear();
            }
            status.setText(searchText.isEmpty() ? "正在读取曲库…" : "正在搜索…");
            more.setVisibility(View.GONE);
            call = catalog.catalogPage(searchText, offset, (page, error) -> {
                if (requestRevision != revision || !sheet.isShowing() || !activeRoom()) return;
                if (page == null) {
                    status.setText(error);
                    next = offset;
                    more.setText("重新加载");
                    more.setVisibility(View.VISIBLE);
                    return;
                }
                for (KtvTrack track : page.tracks) {
                    knownSongs.put(track.id, track);
                    if (!displayed.add(track.id)) continue;
                    addSong(track);
                }
                next = page.nextOffset;
                status.setText(displayed.isEmpty() ? (searchText.isEmpty()
                                ? "曲库暂无可点歌曲" : "没找到匹配的歌曲")
                                : (searchText.isEmpty() ? "经典歌曲 · " : "已找到 ")
                                        + displayed.size() + " 首");
                more.setText("查看更多");
                more.setVisibility(next < 0 ? View.GONE : View.VISIBLE);
            });
        }

        /**
         * The button label is fixed when the row is created; choose() checks canSingNow again at
         * tap time, since the room may have changed.
         */
        private void addSong(KtvTrack track) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(ui.d(69));
            row.setPadding(0, ui.d(7), 0, ui.d(7));
            row.addView(KtvStageArtwork.panel(host, ui,
                    KtvStageArtwork.trackCover(track), 9, false),
                    new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
            LinearLayout text = ui.col();
            text.setPadding(ui.d(10), 0, ui.d(8), 0);
            ui.add(text, text(track.title, 17, ink, true), -2);
            ui.add(text, text(track.artist.isEmpty() ? "伴奏" : track.artist, 13, hint, false), -2);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            Button action = button(changeBacking ? "设为伴奏"
                    : canSingNow(rtc.room()) ? "直接唱" : "加入待唱", true, () -> choose(track));
            action.setContentDescription(action.getText() + " " + track.title);
            row.addView(action, new LinearLayout.LayoutParams(-2, -2));
            ui.add(rows, row, -2);
            View divider = new View(host);
            divider.setBackgroundColor(field);
            ui.add(rows, divider, 1);
        }

        /**
         * The sheet closes only when rtc accepts the choice, so a refused request leaves it open
         * for another try. Direct singing closes it first, because the permission prompt may
         * follow.
         */
        private void choose(KtvTrack track) {
            if (!activeRoom()) return;
            if (changeBacking) {
                if (rtc.selectKtvSong(track.id, "")) sheet.dismiss();
            } else if (canSingNow(rtc.room())) {
                sheet.dismiss();
                directSong(track.id, "");
            } else if (rtc.enqueueKtvSong(track.id)) {
                sheet.dismiss();
            }
        }
    }

    /**
     * Standalone rooms only, with a live catalog, and never two pickers at once.
     */
    private void showSongSearch(boolean changeBacking) {
        if (!activeRoom() || !independent || catalog == null || currentPicker != null) return;
        currentPicker = new SongPicker(changeBacking);
        currentPicker.show();
    }



    /**
     * The one-element array lets the button's lambda reach the dialog that is created after it.
     * refresh redraws only when the current track plus queue JSON changes, and changed() runs it
     * through refreshQueueSheet. Each entry shows position and singer, the title from cache or
     * from a lookup that fills the label in later. The first entry gets a start button when it is
     * the user's, the room is idle and configured. Hosts and owners of an entry can cancel it.
     */
    private void showQueue() {
        if (!activeRoom() || !independent || catalog == null) return;
        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(15), 0, ui.d(15), ui.d(8));
        LinearLayout content = ui.col();
        panel.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, ui.d(320)));
        AlertDialog[] holder = new AlertDialog[1];
        ui.add(panel, button("继续点歌", true, () -> {
            holder[0].dismiss();
            showSongSearch(false);
        }), 49);
        holder[0] = bottomSheet("排麦与已点", panel);

        String[] signature = {""};
        Runnable refresh = () -> {
            if (!activeRoom() || !holder[0].isShowing()) return;
            JSONObject room = rtc.room();
            JSONArray queue = room.optJSONArray("ktv_queue");
            String value = room.optString("ktv_track_id") + (queue == null ? "" : queue.toString());
            if (value.equals(signature[0])) return;
            signature[0] = value;
            content.removeAllViews();
            if (queue == null || queue.length() == 0) {
                ui.status(content, "暂时没有待唱歌曲");
                return;
            }
            String me = owner.stamp.uid;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject item = queue.optJSONObject(index);
                if (item == null) continue;
                String trackId = item.optString("track_id");
                String id = item.optString("id");
                String uid = item.optString("uid");
                TextView label = ui.status(content, (index + 1) + " · "
                        + memberLabel(room, uid));
                KtvTrack known = knownSongs.get(trackId);
                if (known != null) {
                    label.setText(label.getText() + " · " + known.title);
                } else {
                    String base = label.getText().toString();
                    // base holds the label text before the lookup, so the late title is appended
                    // once, not to text that may have changed.
                    catalog.track(trackId, (track, error) -> {
                        if (track != null && holder[0].isShowing()) {
                            knownSongs.put(track.id, track);
                            label.setText(base + " · " + track.title);
                        }
                    });
                }
                LinearLayout actions = ui.row();
                if (index == 0 && me.equals(uid) && room.optString("ktv_track_id").isEmpty()
                        && rtc.configuredKtvRoom()) {
                    cell(actions, button("轮到我了，开唱", true, () -> {
                        holder[0].dismiss();
                        directSong(trackId, id);
                    }));
                }
                if (rtc.ktvHosting() || me.equals(uid)) {
                    cell(actions, button("取消点歌", false, () -> {
                        if (rtc.removeKtvSong(id)) holder[0].dismiss();
                    }));
                }
                if (actions.getChildCount() > 0) ui.add(content, actions, -2);
            }
        };
        refreshQueueSheet = refresh;
        // Clears the hook only if it is still this sheet's refresher, because a newer sheet may
        // have replaced it.
        holder[0].setOnDismissListener(ignored -> {
            if (refreshQueueSheet == refresh) refreshQueueSheet = null;
        });
        refresh.run();
    }

    /**
     * Uses ktv_members, falling back to members. The sheet height is 52 per member clamped to
     * 125..360: 3 members give 156 and 10 give 360.
     */
    private void showMembers() {
        if (!activeRoom()) return;
        JSONObject room = rtc.room();
        JSONArray data = room.optJSONArray("ktv_members");
        if (data == null) data = room.optJSONArray("members");
        LinearLayout content = ui.col();
        content.setPadding(ui.d(17), 0, ui.d(17), ui.d(5));
        for (int index = 0; data != null && index < data.length(); index++) {
            JSONObject member = data.optJSONObject(index);
            if (member == null) continue;
            String role = member.optString("role");
            String uid = member.optString("uid");
            String label = "host".equals(role) ? "房主"
                    : "ktv_guest".equals(role) ? "麦上" : "听众";
            ui.status(content, memberLabel(room, uid) + " · " + label
                    + (uid.equals(owner.stamp.uid) ? " · 我" : ""));
        }
        LinearLayout holder = ui.col();
        holder.addView(ui.scroll(content),
                new LinearLayout.LayoutParams(-1, ui.d(Math.min(360,
                        Math.max(125, (data != null ? data.length() : 0) * 52)))));
        bottomSheet("房间成员", holder);
    }

    /**
     * Looks for a wired, USB, Bluetooth or BLE headset among the audio outputs, only to change the
     * advice text. The confirm button checks the room again and asks for permission, with DUET
     * replaying startKtvGuestMic.
     */
    private void showDuetCheck() {
        AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        boolean headphone = false;
        if (audio != null) {
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    headphone = true;
                    break;
                }
            }
        }
        dialog(new AlertDialog.Builder(host).setTitle("加入合唱")
                .setMessage((headphone ? "已检测到耳机。" : "建议戴上耳机，避免现场回声。")
                        + "\n跟随房间伴奏，观众会听到你和主唱两个人声。")
                .setNegativeButton("取消", null)
                .setPositiveButton("上麦合唱", (ignored, option) -> {
                    if (activeRoom() && permission(CallPurpose.DUET))
                        rtc.startKtvGuestMic();
                }));
    }

    private void backgroundListening() {
        if (!activeRoom() || rtc.ktvHosting()) return;
        if (rtc.ktvSinging()) {
            result = "请先下麦，再继续后台收听";
            render();
        } else if (rtc.enableBackgroundListening("热爱KTV · " + name)) {
            result = "已开启后台收听，可锁屏继续听";
            render();
        }
    }

    /**
     * The volume slider runs 0..100 and updates its label live. One radio button is made per
     * KtvSoundSettings.Ambience value, with labels read at the same index, so the two must keep
     * the same length and order. Apply sends volume and ambience together; with nothing checked,
     * the position is -1 and nothing is sent.
     */
    private void showBroadcastSound() {
        if (!activeRoom() || !rtc.ktvHosting()) return;
        KtvSoundSettings settings = rtc.ktvSound();
        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(22), ui.d(8), ui.d(22), ui.d(8));
        TextView value = text(broadcastBackingLabel(settings.backingPercent),
                15, WHITE, true);
        ui.add(panel, value, -2);
        SeekBar volume = new SeekBar(host);
        volume.setMax(100);
        volume.setProgress(settings.backingPercent);
        volume.setContentDescription("直播伴奏音量");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar ignored, int progress, boolean byUser) {
                value.setText(broadcastBackingLabel(progress));
            }

            @Override public void onStartTrackingTouch(SeekBar ignored) {}

            @Override public void onStopTrackingTouch(SeekBar ignored) {}
        });
        ui.add(panel, volume, 48);
        ui.add(panel, text("主唱混响", 15, WHITE, true), -2);
        RadioGroup group = new RadioGroup(host);
        String[] labels = {"自然人声", "录音棚", "小舞台"};
        KtvSoundSettings.Ambience[] ambiences = KtvSoundSettings.Ambience.values();
        for (int index = 0; index < ambiences.length; index++) {
            RadioButton choice = new RadioButton(host);
            choice.setText(labels[index]);
            choice.setId(View.generateViewId());
            choice.setMinHeight(ui.d(48));
            group.addView(choice);
            if (ambiences[index] == settings.ambience) {
                group.check(choice.getId());
            }
        }
        ui.add(panel, group, -2);
        dialog(new AlertDialog.Builder(host).setTitle("直播音效").setView(panel)
                .setNegativeButton("取消", null).setPositiveButton("应用", (ignored, choice) -> {
                    if (!activeRoom() || !rtc.ktvHosting()) return;
                    int position = group.indexOfChild(
                            group.findViewById(group.getCheckedRadioButtonId()));
                    if (position >= 0) {
                        rtc.setKtvSound(new KtvSoundSettings(volume.getProgress(),
                                ambiences[position]));
                    }
                }));
    }

    private static String broadcastBackingLabel(int percent) {
        return "直播伴奏音量 " + DisplayNumbers.plain(String.valueOf(percent)) + "%";
    }

    /**
     * labels and actions are filled in step, so the chosen index runs the matching action. Entries
     * depend on output type (ear return only for wired output), video mode, room kind and whether
     * a guest is seated. The last entry goes through onNativeBack, so ending the broadcast still
     * asks for confirmation.
     */
    private void showControls() {
        if (!activeRoom() || !rtc.ktvHosting()) return;
        JSONObject room = rtc.room();
        boolean video = "video".equals(room.optString("live_media"));
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add(rtc.microphoneMuted() ? "打开主唱麦克风" : "关主唱麦克风");
        actions.add(() -> rtc.mute(!rtc.microphoneMuted()));
        boolean earReturn = rtc.ktvEarReturnEnabled();
        if (rtc.ktvWiredOutput()) {
            labels.add(earReturn ? "关闭耳返" : "开启耳返");
            actions.add(() -> rtc.ktvEarReturn(!earReturn));
        } else {
            labels.add(rtc.ktvWirelessOutput() ? "蓝牙耳机 · 耳返已停用" : "连接有线耳机启用耳返");
            actions.add(() -> dialog(new AlertDialog.Builder(host)
                    .setTitle("唱歌耳返")
                    .setMessage("有线或 USB 耳机可同时听伴奏和带混响的人声。蓝牙耳机继续播放伴奏，避免把延迟的人声送回耳机。")
                    .setPositiveButton("知道了", null)));
        }
        if (video) {
            labels.add(cameraOff ? "打开摄像头" : "关闭摄像头");
            actions.add(() -> {
                // cameraOff is flipped first; camera(wasOff) turns the camera on when it had been
                // off.
                boolean wasOff = cameraOff;
                cameraOff = !wasOff;
                rtc.camera(wasOff);
            });
        }
        labels.add("伴奏与混响");
        actions.add(this::showBroadcastSound);
        if (independent) {
            labels.add("更换伴奏");
            actions.add(() -> showSongSearch(true));
            if (rtc.configuredKtvRoom() && !trackId.isEmpty()) {
                labels.add("结束本曲");
                actions.add(() -> rtc.finishKtvSong());
            }
        }
        if (independent) {
            labels.add("歌房聊天");
            actions.add(this::showChat);
        }
        if (independent && assigned(room.optString("ktv_guest_uid"))) {
            labels.add("切换唱段提示");
            actions.add(() -> dialog(new AlertDialog.Builder(host)
                    .setTitle("下一段谁唱")
                    .setItems(new String[]{"主唱", "合唱位", "一起唱"}, (ignored, choice) ->
                            rtc.ktvDuetTurn(new String[]{"host", "guest", "together"}[choice]))));
        }
        labels.add("结束直播");
        actions.add(this::onNativeBack);
        dialog(new AlertDialog.Builder(host).setTitle("主播控制台 · " + rtc.ktvAudioOutput())
                .setItems(labels.toArray(new String[0]),
                        (ignored, choice) -> actions.get(choice).run()));
    }

    /**
     * The send button's listener is replaced after show() (getButton is null before that), so an
     * empty or refused message keeps the dialog open with an error instead of dismissing it.
     */
    private void showChat() {
        if (!activeRoom() || !independent) return;
        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(16), 0, ui.d(16), ui.d(10));
        EditText text = new EditText(host);
        text.setHint("说句话");
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        ui.add(panel, text, 57);
        AlertDialog dialog = dialog(new AlertDialog.Builder(host).setTitle("歌房聊天")
                .setView(panel).setPositiveButton("发送", null)
                .setNegativeButton("返回", null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            String message = text.getText().toString().trim();
            if (message.isEmpty() || !rtc.sendKtvChat(message)) {
                text.setError(message.isEmpty() ? "请输入消息" : "连接未确认，请重试");
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * An invite-only room is shared only with a 24-character lowercase hex code; other rooms share
     * the name, plus the code if it has that form.
     */
    private void share() {
        if (!activeRoom() || !independent) return;
        JSONObject room = rtc.room();
        String code = room.optString("ktv_invite_code");
        if ("invite".equals(room.optString("ktv_visibility"))
                && !code.matches("[a-f0-9]{24}")) return;
        String text = "来热爱KTV听歌：" + name;
        if (code.matches("[a-f0-9]{24}")) text += "\n歌房邀请码：" + code;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "邀请歌友"));
    }

    private AlertDialog dialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        PageTheme.dialog(dialog);
        return dialog;
    }

    /**
     * Observer callback and main sync point. For a matched room it adopts id and epoch; when
     * active it stops opening, takes the room title, registers non-hosts as viewers, settles duet
     * consent, resets song state on a track change, opens the pending mic, and refreshes the queue
     * sheet. For an unmatched room, an rtc error ends opening, or autoOpen fires once when ready;
     * that branch returns because openRoom renders itself.
     */
    @Override public void changed() {
        if (!visible || !current()) return;
        JSONObject room = rtc.room();
        if (matches(room)) {
            roomId = room.optString("id", roomId);
            epoch = room.optString("epoch", epoch);
            if ("active".equals(room.optString("status"))) {
                opening = false;
                String title = room.optString("title");
                if (!title.isEmpty()) name = title;
                if (!rtc.ktvHosting()) {
                    if (independent) {
                        rtc.ktvViewerVisible(this, roomId, epoch, true);
                    } else {
                        rtc.liveViewerVisible(this, group, true);
                    }
                }
                checkDuetConsent(room);
                String incoming = room.optString("ktv_track_id");
                // A new track drops the song, lyrics and request key, so requestSong below fetches
                // the new one.
                if (!incoming.equals(trackId)) {
                    trackId = incoming;
                    song = null;
                    lyrics = null;
                    requestedTrack = "";
                    renderedLine = -2;
                }
                if ("正在确认点歌".equals(result)) result = "";
                requestSong();
                // Opens the mic only when the room now shows this user as queued singer for the
                // exact track they picked.
                if (mineQueued(room) && !pendingMicTrack.isEmpty()
                        && pendingMicTrack.equals(incoming)) {
                    pendingMicTrack = "";
                    rtc.startKtvGuestMic();
                } else if (!rtc.error().isEmpty()) {
                    pendingMicTrack = "";
                }
                if (refreshQueueSheet != null) refreshQueueSheet.run();
            }
        } else if (opening && !rtc.error().isEmpty()) {
            opening = false;
        } else if (autoOpen && ready() && !rtc.active()) {
            autoOpen = false;
            openRoom();
            return;
        }
        // Any consent left over from a room that is no longer active is dropped before rendering.
        if (!activeRoom()) duetConsent = null;
        render();
    }

    private boolean mineQueued(JSONObject room) {
        return current() && owner.stamp.uid.equals(room.optString("ktv_queued_singer"));
    }

    @Override public void incoming() { changed(); }
    @Override public void mediaStopping() { releaseVideo(); }

    /**
     * Stage avatar: a circle with the first character, the name below, and a fixed role caption.
     */
    private final class Performer {
        final LinearLayout view = ui.col();
        final TextView initial = text("", 23, MINT, true);
        final TextView name = text("", 15, WHITE, true);

        Performer(String role) {
            view.setGravity(Gravity.CENTER);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(KtvStyle.surface(ui, -314759631, 30, -3568522));
            initial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(initial, new LinearLayout.LayoutParams(ui.d(56), ui.d(56)));
            name.setGravity(Gravity.CENTER);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            ui.gap(view, 3);
            ui.add(view, name, -2);
            TextView label = text(role, 12, MINT, true);
            label.setGravity(Gravity.CENTER);
            ui.add(view, label, -2);
        }

        /**
         * Skips unchanged names. The initial is the first code point, not the first char, so a
         * surrogate pair such as an emoji stays whole.
         */
        void update(String singer) {
            if (singer.contentEquals(name.getText())) return;
            name.setText(singer);
            initial.setText(singer.isEmpty() ? "" : singer.substring(
                    0, singer.offsetByCodePoints(0, 1)));
        }
    }

    /**
     * Icon over caption acting as one button; the caption is hidden from accessibility, and the
     * whole item is described by its label and reported as a Button.
     */
    private final class StageAction {
        final LinearLayout view = ui.col();
        final TextView title;

        StageAction(String icon, String text, Runnable action) {
            view.setGravity(Gravity.CENTER);
            view.setMinimumHeight(ui.d(52));
            view.setPadding(ui.d(2), ui.d(3), ui.d(2), ui.d(5));
            view.setBackground(KtvStyle.touch(ui, Color.TRANSPARENT, 0, 12));
            ui.add(view, ui.icon(icon, 21, MINT), 26);
            title = text("", 12, WHITE, true);
            title.setGravity(Gravity.CENTER);
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ui.add(view, title, -2);
            setText(text);
            view.setFocusable(true);
            view.setOnClickListener(ignored -> action.run());
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host,
                        AccessibilityNodeInfo info
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        }

        void setVisibility(int mode) { view.setVisibility(mode); }

        void setText(String value) {
            if (!value.contentEquals(title.getText())) title.setText(value);
            view.setContentDescription(value);
        }
    }

    /**
     * Which action onRequestPermissionsResult replays once access is granted.
     */
    private enum CallPurpose { START, MIC, SONG, DUET, REQUEST_DUET }

    private ImageView artwork;
    private int displayedArtwork;
    private FrameLayout videoStage;
    private SurfaceViewRenderer video;
    private LinearLayout stagePeople;
    private Performer mainPerformer;
    private Performer secondPerformer;
    private TextView activityBadge;
    private TextView duetBannerText;
    private LinearLayout duetBanner;
    private Button duetApprove;
    /**
     * Key of the attached renderer as roomId:epoch:local (host camera) or :sfu (remote stream); ""
     * means none.
     */
    private String videoScope = "";

    /**
     * Releases the renderer whenever the page is hidden, the room is inactive, the room isn't a
     * video room, or rtc has no EGL context. A new renderer is built only when the scope changes,
     * e.g. from "r1:e2:sfu" to "r1:e2:local" when the user becomes host. On failure the scope is
     * still recorded, so later renders don't retry the same scope.
     */
    private void syncVideo(JSONObject room, boolean hostOverlay) {
        if (videoStage == null) return;
        if (!visible || room == null || !activeRoom()
                || !"video".equals(room.optString("live_media"))
                || rtc.eglContext() == null) {
            releaseVideo();
            return;
        }
        String scope = roomId + ":" + epoch + (hostOverlay ? ":local" : ":sfu");
        if (scope.equals(videoScope)) return;
        releaseVideo();
        SurfaceViewRenderer renderer = null;
        try {
            renderer = new SurfaceViewRenderer(host);
            renderer.init(rtc.eglContext(), null);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            renderer.setMirror(hostOverlay && rtc.frontCamera());
            videoStage.addView(renderer, new FrameLayout.LayoutParams(-1, -1));
            video = renderer;
            videoScope = scope;
            if (hostOverlay) rtc.localVideo(renderer);
            else rtc.remoteVideo("sfu", renderer);
        } catch (RuntimeException | LinkageError ignored) {
            // A renderer that was never stored is only torn down as a surface; once stored, the
            // failure came from attaching it, so it is also detached from rtc.
            if (video == null && renderer != null) releaseVideoSurface(renderer);
            else releaseVideo();
            videoScope = scope;
        }
    }

    /**
     * The fields are cleared before teardown; the scope suffix tells which rtc sink the renderer
     * was attached to, so the same sink is detached.
     */
    private void releaseVideo() {
        SurfaceViewRenderer renderer = video;
        String scope = videoScope;
        video = null;
        videoScope = "";
        if (renderer == null) return;
        if (scope.endsWith(":local")) rtc.localVideo(null);
        else rtc.remoteVideo("sfu", null);
        releaseVideoSurface(renderer);
    }

    private void releaseVideoSurface(SurfaceViewRenderer renderer) {
        if (videoStage != null) videoStage.removeView(renderer);
        try {
            renderer.release();
        } catch (RuntimeException | LinkageError ignored) {
            Log.w("MireTiaRTC", "KTV video surface release incomplete");
        }
    }

    /**
     * -2 never equals an index from indexAt, so resetting to it forces the next updateLyrics to
     * redraw.
     */
    private int renderedLine = -2;
    private int renderedPrefix = -1;

    /**
     * Redraws every widget from rtc.room(); it runs on each change and action, never on the 55 ms
     * tick. Nearly every flag depends on roomReady, so a missing or inactive room hides the room
     * controls and shows the open button.
     */
    private void render() {
        if (state == null) return;
        JSONObject room = rtc.room();
        boolean roomReady = activeRoom();
        boolean host = roomReady && rtc.ktvHosting();
        String me = current() ? owner.stamp.uid : "";
        String guest = roomReady ? room.optString("ktv_guest_uid") : "";
        boolean guestSeat = assigned(guest) && me.equals(guest);
        boolean requestedDuet = roomReady && (me.equals(room.optString("ktv_request_uid"))
                || (duetConsent != null && duetConsent.sent()));
        heading.setText(name);
        boolean configured = roomReady && rtc.configuredKtvRoom();
        boolean idle = roomReady && room.optString("ktv_track_id").isEmpty();
        // The duet counts as live only with a valid guest uid, the guest ready, and no queued
        // singer.
        boolean guestLive = assigned(guest) && room.optBoolean("ktv_guest_ready")
                && !assigned(room.optString("ktv_queued_singer"));
        // A configured room shows listener_count plus one against capacity and the slot count: 4
        // listeners, capacity 8, 3 slots give "5 / 8 …· 3 …".
        roomTitleState.setText(configured
                ? (room.optInt("listener_count") + 1) + " / "
                        + room.optInt("ktv_room_capacity") + " 人在线 · "
                        + room.optInt("ktv_mic_slots") + " 麦位"
                : (opening ? "正在连接" : "热爱 KTV"));
        activityBadge.setText(roomReady
                ? (host ? "开播中" : "直播歌房") : "歌房舞台");
        roomActions.setVisibility(roomReady ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(roomReady ? View.VISIBLE : View.GONE);
        discussionHeading.setVisibility(roomReady && independent
                ? View.VISIBLE : View.GONE);

        // Always cancels, then re-schedules only for plain listeners in configured rooms who
        // aren't singing or seated, so background listening starts only while those conditions
        // hold.
        handler.removeCallbacks(autoBackground);
        if (configured && !host && !rtc.ktvSinging()
                && !guestSeat && !rtc.backgroundListening()) {
            handler.postDelayed(autoBackground, 300L);
        }
        renderSeats(room, configured && idle);
        stagePeople.setVisibility(roomReady && !idle
                && !"video".equals(room.optString("live_media")) ? View.VISIBLE : View.GONE);
        String singer = roomReady ? room.optString("ktv_queued_singer") : "";
        // The main performer is the queued singer when that uid is valid, otherwise the room
        // owner.
        mainPerformer.update(roomReady
                ? memberLabel(room, assigned(singer) ? singer : room.optString("owner_uid"))
                : "");
        secondPerformer.update(guestLive ? memberLabel(room, guest) : "");
        secondPerformer.view.setVisibility(guestLive ? View.VISIBLE : View.GONE);
        members.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        background.setVisibility(roomReady && !host ? View.VISIBLE : View.GONE);
        background.setText(rtc.backgroundListening() ? "后台收听已开启" : "后台收听");
        String singerName = roomReady
                ? memberLabel(room, assigned(singer) ? singer : room.optString("owner_uid")) : "";
        nowSinging.setText(configured && idle ? "候场 · 暖场钢琴曲"
                : song == null ? "等待选歌"
                : "《" + song.title + "》 · "
                        + (singerName.isEmpty() ? song.artist : singerName));
        open.setVisibility(roomReady ? View.GONE : View.VISIBLE);
        open.setEnabled(current() && !opening);
        open.setText(opening ? "正在连接…"
                : starter && roomId.isEmpty() ? "立即开播" : "进入歌房");
        invite.setVisibility(roomReady && independent ? View.VISIBLE : View.INVISIBLE);
        backing.setVisibility(host && (song != null || !independent) ? View.VISIBLE : View.GONE);
        backing.setText(song == null ? "选伴奏"
                : rtc.ktvAccompanimentPlaying() ? "暂停" : "伴奏");
        songs.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        songs.setText(configured && idle ? "点歌开唱" : "点歌");
        chat.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        queue.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        JSONArray queueItems = roomReady ? room.optJSONArray("ktv_queue") : null;
        JSONObject nextItem = queueItems == null ? null : queueItems.optJSONObject(0);
        nextSong.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        if (roomReady && independent) renderNextSong(room, nextItem);
        // It's the user's turn when the room is configured and idle and the first queue entry is
        // theirs; the queue button then shows that label instead of the count.
        boolean myTurn = roomReady && configured && idle && nextItem != null
                && me.equals(nextItem.optString("uid"));
        queue.setText(myTurn ? "轮到我"
                : "待唱" + (queueItems == null || queueItems.length() == 0
                        ? "" : " " + queueItems.length()));
        controls.setVisibility(host ? View.VISIBLE : View.GONE);
        // The mic button shows unless a configured room has a single slot, where there is no seat
        // to request.
        mic.setVisibility(roomReady && (!configured || room.optInt("ktv_mic_slots") > 1)
                ? View.VISIBLE : View.GONE);
        JSONArray requests = roomReady ? room.optJSONArray("ktv_requests") : null;
        renderDuetApprovals(room, host);
        mic.setText(host ? (requests != null && requests.length() > 0
                        ? "审批 " + requests.length() : "连麦")
                : guestSeat ? (rtc.ktvSinging() ? "合唱控麦" : "加入合唱")
                : requestedDuet ? "撤回申请" : "申请合唱");
        state.setOnClickListener(roomReady && rtc.ktvAudioRetryAvailable()
                ? view -> rtc.retryKtvAudio() : null);
        state.setClickable(roomReady && rtc.ktvAudioRetryAvailable());
        // State line priority: login prompt, then rtc error, then result, then listener count,
        // then connecting.
        if (!current()) state.setText("请先登录热爱");
        else if (!rtc.error().isEmpty()) state.setText(rtc.error());
        else if (!result.isEmpty()) state.setText(result);
        else if (roomReady) {
            JSONArray listedMembers = room.optJSONArray("members");
            // Without listener_count it counts the members minus one, floored at 0: 5 members give
            // 4.
            int listeners = Math.max(0, room.optInt("listener_count",
                    listedMembers == null ? 0 : listedMembers.length() - 1));
            String people = listeners + " 人在听";
            state.setText(!host
                    ? (rtc.livePlaybackActive() || rtc.ktvSinging()
                            ? "正在收听" : "正在接通声音") + " · " + people
                    : people);
        } else {
            state.setText(opening ? "正在连接歌房" : "");
        }
        seats.setText(roomReady
                ? assigned(guest)
                        ? "合唱席 · " + memberLabel(room, guest)
                                + (room.optBoolean("ktv_guest_ready") ? "" : " · 等待开麦")
                        : host
                                ? "主唱 · " + (rtc.microphoneMuted()
                                        ? "麦克风关闭" : "麦克风打开")
                                : "麦克风关闭 · 可申请合唱" : "");
        turn.setText(guestLive ? "合唱进行中"
                : roomReady && !idle && assigned(singer)
                        ? "轮到 " + memberLabel(room, singer) + " 演唱" : "");

        int roomCover = configured
                ? KtvPage.roomCover(room.optString("ktv_room_cover"))
                : R.drawable.ktv_room_stage;
        if (artwork != null && displayedArtwork != roomCover) {
            displayedArtwork = roomCover;
            artwork.setImageResource(roomCover);
        }

        JSONArray messages = roomReady ? room.optJSONArray("ktv_messages") : null;
        StringBuilder recent = new StringBuilder();
        // Starts at length − 2 so only the last two messages show: with 5 messages, indices 3 and
        // 4.
        for (int i = messages == null ? 0 : Math.max(0, messages.length() - 2);
                messages != null && i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) continue;
            if (recent.length() > 0) recent.append('\n');
            recent.append(item.optString("name", "歌友")).append("  ")
                    .append(item.optString("text"));
        }
        String chatText = recent.toString();
        recentChat.setVisibility(roomReady && independent ? View.VISIBLE : View.GONE);
        if (chatText.isEmpty()) chatText = "还没有聊天消息，点下方「聊天」打个招呼。";
        if (!chatText.contentEquals(recentChat.getText())) recentChat.setText(chatText);

        // Video follows the same room state; lyrics are redrawn here as well so a state change
        // shows without waiting for the next tick.
        syncVideo(room, host);
        updateLyrics();
    }

    /**
     * Shows the singer at once and the title once known. lookingUpNext limits each id to one
     * lookup; a reply triggers render, which then finds the title in the cache.
     */
    private void renderNextSong(JSONObject room, JSONObject item) {
        if (item == null) {
            nextSongTitle.setText("暂无待唱，点这里查看");
            return;
        }
        String trackId = item.optString("track_id");
        KtvTrack song = knownSongs.get(trackId);
        String singer = memberLabel(room, item.optString("uid"));
        nextSongTitle.setText(song == null ? singer + " 已点歌" : song.title + " · " + singer);
        if (song != null || trackId.isEmpty() || catalog == null
                || trackId.equals(lookingUpNext)) return;
        lookingUpNext = trackId;
        catalog.track(trackId, (track, error) -> {
            if (activeRoom() && track != null) {
                knownSongs.put(track.id, track);
                render();
            }
        });
    }

    private String duetRequestsSignature = "";

    /**
     * Seats are laid out three per row, with seat 1 for the owner, the guest seat for the guest,
     * and an invite on every other seat; empty spacers pad the last row. Slots 5 give rows 1-2-3
     * and 4-5-spacer. A tap opens requests for a host, the mic menu on the user's own seat, or a
     * duet request for a free seat.
     */
    private void renderSeats(JSONObject room, boolean idle) {
        seatGrid.setVisibility(idle ? View.VISIBLE : View.GONE);
        if (!idle) {
            seatSignature = "";
            return;
        }
        int slots = room.optInt("ktv_mic_slots", 1);
        int guestSeat = room.optInt("ktv_guest_seat");
        String guest = room.optString("ktv_guest_uid");
        String ownerUid = room.optString("owner_uid");
        String signature = slots + ":" + guestSeat + ":" + guest + ":" + ownerUid;
        if (signature.equals(seatSignature)) return;
        seatSignature = signature;
        seatGrid.removeAllViews();
        for (int first = 1; first <= slots; first += 3) {
            LinearLayout row = ui.row();
            for (int seat = first; seat < first + 3; seat++) {
                if (seat > slots) {
                    row.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                String label = seat == 1 ? memberLabel(room, ownerUid) + "\n房主"
                        : seat == guestSeat ? memberLabel(room, guest) + "\n在麦"
                                : seat + " 号麦\n点击上麦";
                int value = seat;
                Button button = button(label, false, () -> {
                    if (!activeRoom()) return;
                    if (rtc.ktvHosting()) showRequests();
                    else if (value == guestSeat && guest.equals(owner.stamp.uid)) micAction();
                    else if (value != 1 && value != guestSeat) requestDuet(value);
                });
                button.setTextSize(13);
                button.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ui.d(64), 1);
                params.setMargins(ui.d(2), ui.d(2), ui.d(2), ui.d(2));
                row.addView(button, params);
            }
            ui.add(seatGrid, row, -2);
        }
    }

    /**
     * Maps ktv_duet_turn to a caption, using a "my turn" text when the matching side's audio
     * belongs to this user.
     */
    private static String turnLabel(JSONObject room, boolean hostAudio, boolean guestAudio) {
        return switch (room.optString("ktv_duet_turn")) {
            case "host" -> hostAudio ? "轮到我唱" : "主唱唱段";
            case "guest" -> guestAudio ? "轮到我唱" : "合唱位唱段";
            case "together" -> "一起唱";
            default -> "双人合唱";
        };
    }

    /**
     * A valid uid is 1 to 19 digits without a leading zero, so "", "0" and "07" all count as
     * unassigned.
     */
    private static boolean assigned(String uid) {
        return uid.matches("[1-9][0-9]{0,18}");
    }

    /**
     * Prefers display_name, then name, from ktv_members (falling back to members); a blank or
     * longer-than-80-character name falls through to a generic label with the uid.
     */
    private static String memberLabel(JSONObject room, String uid) {
        JSONArray data = room.optJSONArray("ktv_members");
        if (data == null) data = room.optJSONArray("members");
        for (int index = 0; data != null && index < data.length(); index++) {
            JSONObject member = data.optJSONObject(index);
            if (member == null || !uid.equals(member.optString("uid"))) continue;
            String name = member.optString("display_name", member.optString("name"));
            if (!name.trim().isEmpty() && name.length() <= 80) return name;
        }
        return "歌友 " + uid;
    }

    /**
     * Position is -1 unless a room is active, and duration is read only when a song is known.
     * Progress is in thousandths: 45 000 ms of 180 000 gives 250. Time labels change only when
     * whole seconds change. Without a current line, placeholder texts show; with one, the sung
     * prefix is coloured.
     */
    private void updateLyrics() {
        if (state == null) return;
        long position = activeRoom() ? rtc.ktvSongPositionMs() : -1L;
        long duration = position < 0L || song == null
                ? 0L : rtc.room().optLong("ktv_song_duration_ms");
        progress.setVisibility(duration > 0L ? View.VISIBLE : View.GONE);
        times.setVisibility(duration > 0L ? View.VISIBLE : View.GONE);
        if (duration > 0L) {
            progress.setProgress((int) Math.min(1000L, Math.max(0L, position)
                    * 1000L / duration));
            long seconds = Math.max(0L, position / 1000L);
            if (elapsedSecond != seconds) {
                elapsedSecond = seconds;
                elapsed.setText(formatTime(seconds));
            }
            long total = duration / 1000L;
            if (totalSecond != total) {
                totalSecond = total;
                totalTime.setText(formatTime(total));
            }
        }
        // sungPrefix is the count of characters already sung in the current line, used as the end
        // of the highlight span.
        int index = lyrics == null || position < 0L ? -1 : lyrics.indexAt(position);
        int prefix = index < 0 ? 0 : lyrics.sungPrefix(index, position);
        if (index < 0) {
            String main = song == null
                    ? (opening ? "正在连接" : "候场中")
                    : lyrics == null ? "正在准备歌词" : lyrics.isEmpty()
                            ? "此版本暂无同步歌词" : "等待演唱";
            String following = song == null && activeRoom()
                    ? "点歌后将在这里显示歌词"
                    : lyrics == null || lyrics.isEmpty() || position < 0L
                            ? "" : lyrics.text(0);
            if (!main.contentEquals(currentLine.getText())) currentLine.setText(main);
            if (!following.contentEquals(nextLine.getText())) nextLine.setText(following);
            renderedLine = index;
            renderedPrefix = prefix;
            return;
        }

        // Most 55 ms ticks land on the same line and prefix; this skips rebuilding the span then.
        if (index == renderedLine && prefix == renderedPrefix) return;
        renderedLine = index;
        renderedPrefix = prefix;
        SpannableString sung = new SpannableString(lyrics.text(index));
        if (prefix > 0) {
            sung.setSpan(new ForegroundColorSpan(MINT), 0, prefix,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        currentLine.setText(sung);
        nextLine.setText(lyrics.text(index + 1));
    }

    /**
     * Minutes are not capped at 59: 225 s gives "03:45" and 3600 s gives "60:00".
     */
    private static String formatTime(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d",
                seconds / 60L, seconds % 60L);
    }

    /**
     * A standalone starter still connecting is offered to cancel the opening. With no matched room
     * it returns false and the caller handles back. Otherwise it confirms: the host ends the
     * broadcast, and a listener may stop or keep listening in the background. Going to the
     * background first gives up a held guest seat, and the page is popped only if background
     * listening starts.
     */
    @Override public boolean onNativeBack() {
        if (independent && starter && opening && rtc.active() && !matches(rtc.room())) {
            dialog(new AlertDialog.Builder(host).setTitle("取消开播？")
                    .setNegativeButton("继续连接", null)
                    .setPositiveButton("取消开播", (ignored, choice) -> {
                        rtc.cancelIndependentKtvOpening();
                        pop();
                    }));
            return true;
        }
        if (!matches(rtc == null ? null : rtc.room())) return false;
        boolean broadcasting = rtc.ktvHosting();
        AlertDialog.Builder dialog = new AlertDialog.Builder(host)
                .setTitle(broadcasting ? "结束直播？" : "离开歌房？")
                .setNegativeButton("取消", null)
                .setPositiveButton(broadcasting ? "结束直播" : "停止收听", (ignored, choice) -> {
                    rtc.end();
                    pop();
                });
        if (!broadcasting) {
            dialog.setNeutralButton("后台收听", (ignored, choice) -> {
                JSONObject currentRoom = rtc.room();
                if (currentRoom != null && current() && owner.stamp.uid.equals(
                        currentRoom.optString("ktv_guest_uid"))) {
                    rtc.withdrawKtvDuet();
                }
                if (rtc.enableBackgroundListening("热爱KTV · " + name)) {
                    pop();
                }
            });
        }
        dialog(dialog);
        return true;
    }

    /**
     * isAdded guards dialog callbacks that arrive after the fragment has left its activity.
     */
    private void pop() {
        if (isAdded()) getFragmentManager().popBackStack();
    }
}
