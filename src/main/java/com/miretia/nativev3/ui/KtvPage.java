/*
 * Runs a karaoke section with five screens: a live view and a room lobby that poll a room
 * directory, a song catalog with a delayed server search, a song detail view with accompaniment
 * preview and word-by-word lyric highlighting, and a room setup form with a microphone test. The
 * `screen` field picks which show method renderScreen runs, and open() switches screens. On each
 * switch it stops the old screen's work (preview, mic test, refresh timers, works load), rebuilds
 * the views and then restarts the loads. Async replies are checked against valid() and against
 * counters (publicWorksRevision, searchRevision, micRevision), so replies that arrive after a
 * screen change, pause or session change are dropped. Views are rebuilt on every render, so view
 * fields are nulled in renderScreen and onDestroyView and each fill method checks them for null
 * first.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.R;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import okhttp3.Call;

/**
 * Hands back-key handling to onNativeBack through NativeBackGuard. It receives session changes
 * through SessionManager.Listener, registered only between onStart and onStop.
 */
public final class KtvPage extends Fragment implements NativeBackGuard, SessionManager.Listener {
    /**
     * LIVE, LOBBY and OPEN_ROOM always use the dark palette (see cinematic()). CATALOG and DETAIL
     * follow PageTheme.light().
     */
    private enum Screen { LIVE, LOBBY, CATALOG, DETAIL, OPEN_ROOM }
    /**
     * Packed colour ints used on dark surfaces; ink(), muted(), panel() and accent() swap in the
     * light variants only when lit() is true.
     */
    private static final int WHITE = -1294;
    private static final int MUTED = -2178111;
    private static final int PANEL = -13360856;
    private static final int JADE = -15984;
    private static final int STAGE = -14938090;
    private static final int INK = -14406103;
    private static final int LIGHT_MUTED = -11312036;
    private static final int LIGHT_PAPER = -263433;
    private static final int GOLD = -27297;
    private static final int HAIRLINE = -10600888;
    /**
     * Number of song rows shown at first and added by each tap of the "see more" button, so the
     * visible count goes 18, 36, 54 and so on.
     */
    private static final int PAGE_SIZE = 18;
    /**
     * Passed as the count argument when the embedded public works list is requested.
     */
    private static final int HOME_WORK_LIMIT = 2;
    /**
     * Request code that lets onRequestPermissionsResult recognise the reply to the microphone
     * request made in checkMicPermission.
     */
    private static final int CHECK_MIC_PERMISSION = 0x786;

    private MainActivity host;
    /**
     * Session snapshot taken in onCreateView; valid() compares it with the current session, and
     * both network clients are built with it.
     */
    private SessionManager.Capture owner;
    private KtvCatalogClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cache of the unfiltered catalog keyed by track id, kept in server order. Only searches with
     * an empty query refill it, and fillSongs filters it locally while the user types.
     */
    private final LinkedHashMap<String, KtvTrack> songs = new LinkedHashMap<>();
    private KtvWorksClient worksClient;
    private KtvWorksClient.Sort workOrder = KtvWorksClient.Sort.NEWEST;
    private List<KtvWorksClient.Work> publicWorks = Collections.emptyList();
    /**
     * Ids of works whose rating request is still in flight. It blocks duplicate submissions and
     * disables their rate buttons.
     */
    private final Set<String> ratingPending = new HashSet<>();
    private Call publicWorksCall;
    private AlertDialog workRating;
    private String workMessage = "";
    private boolean workLoadFailed;
    /**
     * Incremented by every cancelPublicWorksLoad; a works reply whose captured value no longer
     * matches is ignored.
     */
    private int publicWorksRevision;

    private Ui ui;
    private LinearLayout root, content, resultRows, roomRows, roomModes,
            workRows;
    private EditText roomName, search;
    private TextView roomState, workState, resultState, previousLyric, currentLyric, nextLyric,
            elapsed, previewState, micState, featuredLyric, featuredSong;
    private Button testMic, fromStart, playback, retry;
    private Call searchCall, lyricsCall, featuredCall, featuredLyricsCall;
    private KtvLyrics lyricIndex, featuredLyrics;
    private KtvTrack featuredTrack;
    /**
     * featuredId holds the track id of the first live room and is empty when there is none.
     * featuredAt records when the directory arrived, so the featured lyric can estimate the
     * current play position.
     */
    private String featuredId = "";
    private long featuredAt;
    private SeekBar progress;
    private ScrollView scroll;
    private KtvSongPreview preview;
    /**
     * True while a finger is on the seek bar; preview position reports then skip moving the thumb,
     * so it does not jump under the finger.
     */
    private boolean dragging;
    private AlertDialog invitation;

    private Screen screen = Screen.LOBBY;
    private boolean initialized, videoAvailable, independentAvailable, roomStatusKnown,
            loadingRooms, video,
            searching, micTesting, includeSelectedSong, roomListShowingLoading;
    /**
     * shownLine of Integer.MIN_VALUE means there is no usable lyric index and forces the neighbour
     * lines to redraw. lastClockSecond of -1 forces the first clock text.
     */
    private int capacity = 30, roomFilter, visibleSongs = PAGE_SIZE, shownLine = Integer.MIN_VALUE,
            lastClockSecond = -1;
    /**
     * Volatile because the microphone test thread reads it; incrementing it ends any running test
     * loop and voids its pending result.
     */
    private volatile int micRevision;
    private String cover = "lounge", roomDraft = "", roomQuery = "", query = "",
            visibility = "public", catalogError = "", roomsError = "", lyricStatus = "";
    /**
     * The screens that back navigation returns to from OPEN_ROOM and from DETAIL, recorded when
     * those screens are entered.
     */
    private Screen roomReturn = Screen.LIVE, detailReturn = Screen.CATALOG;
    private List<KtvTrack> searchResults = Collections.emptyList();
    private KtvTrack selected;
    private List<KtvRoomCard> rooms = Collections.emptyList();
    /**
     * Filled once, on the first showCatalog, and merged into catalog results by fillSongs.
     */
    private List<KtvTrack> reviewTracks;

    /**
     * Posted 280 ms after each keystroke, and removed again on every new keystroke, so only the
     * last pause in typing starts a server search.
     */
    private final Runnable delayedSearch = this::loadSearch;
    private final Runnable roomRefresh = this::loadRooms;
    /**
     * Redraws the featured lyric every 250 ms. It stops re-posting itself once the page is paused,
     * leaves LIVE, has no rooms, or the view becomes invalid.
     */
    private final Runnable featuredClock = new Runnable() {
        @Override public void run() {
            if (!valid() || !isResumed() || screen != Screen.LIVE || rooms.isEmpty()) return;
            bindFeaturedLyrics();
            main.postDelayed(this, 250L);
        }
    };

    public static KtvPage create() { return new KtvPage(); }

    /**
     * If the view is recreated after the account changed, the state cached from the old session is
     * wiped before the new capture. The check has to use the old owner, so it must run before
     * owner is replaced.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        if (owner != null && !host.runtime().sessions.current(owner)) clearAccountViews();
        owner = host.runtime().sessions.capture();
        client = new KtvCatalogClient(host.runtime(), owner);
        worksClient = new KtvWorksClient(host.runtime(), owner);
        // Playback is allowed only while the DETAIL screen is resumed, and it also depends on
        // whether the RTC runtime is active. Position reports are ignored while the user drags the
        // seek bar.
        preview = new KtvSongPreview(host, main,
                () -> valid() && isResumed() && screen == Screen.DETAIL,
                () -> host.runtime().rtc.active(),
                this::renderPlayback,
                position -> { if (!dragging) updatePosition(position); }, this::say);
        root = ui.col();
        PageTheme.preserve(root);
        renderScreen();
        return root;
    }
    /**
     * Resets all account-bound data and flags to their first-launch values and returns to LOBBY.
     * It does not touch views, so callers must render afterwards.
     */
    private void clearAccountViews() {
        cancelPublicWorksLoad();
        publicWorks = Collections.emptyList();
        ratingPending.clear();
        workMessage = "";
        workLoadFailed = false;
        workOrder = KtvWorksClient.Sort.NEWEST;
        songs.clear();
        rooms = Collections.emptyList();
        searchResults = Collections.emptyList();
        featuredTrack = null;
        selected = null;
        featuredLyrics = null;
        roomsError = "";
        catalogError = "";
        roomDraft = "";
        featuredId = "";
        query = "";
        video = false;
        videoAvailable = false;
        independentAvailable = false;
        roomStatusKnown = false;
        initialized = false;
        screen = Screen.LOBBY;
    }
    /**
     * True only while the view exists, a session has been captured, the fragment is attached and
     * that session is still current. Every async callback checks this before touching state.
     */
    private boolean valid() { return root != null && owner != null && isAdded() && host.runtime().sessions.current(owner); }
    @Override public void onStart() { super.onStart(); host.runtime().sessions.addListener(this); }
    /**
     * Restarts the loads that onPause or an earlier screen switch stopped. lyricIndex being null
     * means the detail lyrics never arrived.
     */
    @Override public void onResume() {
        super.onResume();
        if (!valid()) return;
        if (screen == Screen.LIVE || screen == Screen.LOBBY) loadRooms();
        if (workRows != null) loadPublicWorks();
        if (screen == Screen.CATALOG && (!initialized || searching)) loadSearch();
        if (screen == Screen.DETAIL && selected != null && lyricIndex == null) requestLyrics(selected);
    }
    /**
     * Stops everything that should not run in the background. A room load already in flight still
     * completes: its callback clears loadingRooms and stores the data, but it returns before
     * scheduling the next refresh.
     */
    @Override public void onPause() {
        super.onPause();
        if (preview != null) preview.pause();
        cancelMicTest();
        main.removeCallbacks(roomRefresh);
        main.removeCallbacks(featuredClock);
        dismissInvitation();
        cancelPublicWorksLoad();
        dismissWorkRating();
    }
    @Override public void onStop() { host.runtime().sessions.removeListener(this); super.onStop(); }
    /**
     * Does nothing while the captured session is still current or after the view is gone.
     * Otherwise it stops playback and network clients, closes dialogs, wipes account data and
     * redraws the bare page.
     */
    @Override public void changed() {
        if (valid() || root == null) return;
        releasePreview();
        cancelMicTest();
        if (client != null) client.close();
        if (worksClient != null) worksClient.close();
        dismissInvitation();
        dismissWorkRating();
        clearAccountViews();
        renderScreen();
    }

    private boolean cinematic() {
        return screen == Screen.LIVE || screen == Screen.LOBBY || screen == Screen.OPEN_ROOM;
    }
    /**
     * Light styling applies only to the non-cinematic screens, and only when the app theme is
     * light.
     */
    private boolean lit() { return !cinematic() && PageTheme.light(); }
    private int ink() { return lit() ? INK : WHITE; }
    private int muted() { return lit() ? LIGHT_MUTED : MUTED; }
    private int panel() { return lit() ? -986644 : PANEL; }
    private int accent() { return lit() ? -5947103 : GOLD; }

    /**
     * Switching to the screen already shown is a no-op. Preview and mic test are stopped only when
     * leaving their own screens. Timers, the works load and the rating dialog are always stopped,
     * because renderScreen discards the views they write into.
     */
    private void open(Screen target) {
        if (root == null || screen == target) return;
        hideKeyboard();
        if (screen == Screen.DETAIL) releasePreview();
        if (screen == Screen.OPEN_ROOM) cancelMicTest();
        main.removeCallbacks(roomRefresh);
        main.removeCallbacks(featuredClock);
        cancelPublicWorksLoad();
        dismissWorkRating();
        screen = target;
        renderScreen();
        // Loads restart only when resumed; otherwise onResume starts them. workRows is non-null
        // only after LIVE or LOBBY built the public works section.
        if (valid() && isResumed()) {
            if (screen == Screen.LIVE || screen == Screen.LOBBY) loadRooms();
            if (workRows != null) loadPublicWorks();
            if (screen == Screen.CATALOG && (!initialized || searching)) loadSearch();
            // Lyrics are always requested here, because select() cleared lyricIndex just before
            // opening DETAIL.
            if (screen == Screen.DETAIL && selected != null) requestLyrics(selected);
        }
    }

    /**
     * Returns false on LIVE and LOBBY so the host handles the back key; the other screens step
     * back inside the page.
     */
    @Override public boolean onNativeBack() {
        if (screen == Screen.DETAIL) { open(detailReturn); return true; }
        if (screen == Screen.OPEN_ROOM) { open(roomReturn); return true; }
        if (screen == Screen.CATALOG) { open(Screen.LOBBY); return true; }
        return false;
    }

    /**
     * Header back button: steps back within the page first, and pops the fragment only when the
     * page has no inner screen to return to.
     */
    private void back() {
        if (!onNativeBack() && getFragmentManager() != null) getFragmentManager().popBackStack();
    }

    /**
     * Clears every per-screen view field first, so fill methods writing to a screen that is no
     * longer shown find null and return early.
     */
    private void renderScreen() {
        root.removeAllViews();
        roomName = null; search = null; resultRows = null; roomRows = null;
        workRows = null; workState = null; roomModes = null; micState = null; featuredLyric = null;
        featuredSong = null;
        roomState = null; resultState = null;
        root.setBackgroundColor(lit() ? LIGHT_PAPER : STAGE);
        ui.add(root, header(), -2);
        content = ui.col();
        content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(16));
        content.setFocusableInTouchMode(true);
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 lets the scroll area take the space between the header and any bottom bar that
        // a show method adds to root afterwards.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // With a stale session only the header and an empty scroll area are shown.
        if (owner == null || !host.runtime().sessions.current(owner)) return;
        switch (screen) {
            case LIVE: showLive(); break;
            case LOBBY: showLobby(); break;
            case CATALOG: showCatalog(); break;
            case DETAIL: showDetail(); break;
            case OPEN_ROOM: showRoomSetup(); break;
        }
    }

    private LinearLayout header() {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.d(54));
        row.addView(icon("left", "返回", this::back),
                new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        TextView title = label(screen == Screen.CATALOG ? "点歌台" :
                screen == Screen.DETAIL ? "歌曲与伴奏" :
                        screen == Screen.OPEN_ROOM ? "开歌房" : "热爱KTV", 19, ink(), true);
        title.setGravity(Gravity.CENTER);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // On LIVE and LOBBY this icon filters rooms by name through a dialog; "clear" empties the
        // filter. On other screens it opens the catalog and focuses the search field.
        TextView find = icon("search", "搜索歌曲", () -> {
            if (screen == Screen.LOBBY || screen == Screen.LIVE) {
                EditText field = field("搜索包厢名称", roomQuery);
                new AlertDialog.Builder(host).setTitle("搜索房间").setView(field)
                        .setNegativeButton("取消", null)
                        .setNeutralButton("清空", (dialog, which) -> {
                            roomQuery = "";
                            fillRooms();
                        })
                        .setPositiveButton("搜索", (dialog, which) -> {
                            roomQuery = field.getText().toString().trim();
                            fillRooms();
                        }).show();
                return;
            }
            open(Screen.CATALOG);
            // search is set by showCatalog while open() renders, so it points to the new field
            // here. If CATALOG was already shown, open() did nothing and the existing field is
            // focused.
            if (search != null) {
                search.requestFocus();
                InputMethodManager im = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // INVISIBLE rather than GONE keeps the 48-wide slot, so the weighted title stays centred
        // against the back button.
        if (screen == Screen.OPEN_ROOM || screen == Screen.DETAIL) find.setVisibility(View.INVISIBLE);
        row.addView(find, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        return row;
    }

    /**
     * The live view shows the tabs, a featured room area filled by fillRooms, the public works
     * section and the bottom navigation bar.
     */
    private void showLive() {
        ui.add(content, liveTabs(), -2);
        ui.gap(content, 8);
        roomRows = ui.col();
        ui.add(content, roomRows, -2);
        fillRooms();
        showPublicWorks();
        navigation(false);
    }

    /**
     * Maps a room cover key to its artwork. "stage" and any unknown or unset key both fall through
     * to the stage drawable.
     */
    static int roomCover(String cover) {
        switch (cover) {
            case "lounge": return R.drawable.ktv_room_lounge;
            case "records": return R.drawable.ktv_room_records;
            default: return R.drawable.ktv_room_stage;
        }
    }

    /**
     * The lobby stacks a create-room banner, public works, an invite-code entry, capacity filters,
     * the room list and shortcuts to practice and saved recordings.
     */
    private void showLobby() {
        FrameLayout stage = KtvStageArtwork.panel(host, ui, R.drawable.ktv_room_mic, 18, false);
        LinearLayout stageText = overlay(stage);
        ui.add(stageText, label("开个包厢唱歌", 25, WHITE, true), -2);
        ui.gap(stageText, 8);
        stageText.addView(action("＋ 开房", true, this::enterSetup),
                new LinearLayout.LayoutParams(-2, ui.d(48)));
        ui.add(content, stage, 156);
        ui.gap(content, 13);
        showPublicWorks();
        ui.gap(content, 12);

        LinearLayout title = ui.row();
        title.addView(heading("全部房间"), new LinearLayout.LayoutParams(0, -2, 1));
        title.addView(action("邀请码进房", false, this::askInvitation), new LinearLayout.LayoutParams(-2, ui.d(48)));
        ui.add(content, title, -2);

        // Filter index 0 to 3 is stored in roomFilter and applied by fillRooms. The buttons array
        // is captured by every lambda, so a click can restyle all four buttons.
        LinearLayout filters = ui.row();
        String[] labels = {"全部", "练歌房", "小包厢", "大包厢"};
        Button[] buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int next = i;
            buttons[i] = action(labels[i], false, () -> {
                roomFilter = next;
                for (int j = 0; j < buttons.length; j++)
                    if (buttons[j] != null) setChoice(buttons[j], j == next);
                fillRooms();
            });
            buttons[i].setPadding(ui.d(2), 0, ui.d(2), 0);
            setChoice(buttons[i], i == roomFilter);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.d(48), 1);
            p.setMarginEnd(ui.d(4));
            filters.addView(buttons[i], p);
        }
        ui.add(content, filters, -2);
        ui.gap(content, 8);
        roomRows = ui.col();
        ui.add(content, roomRows, -2);
        fillRooms();

        LinearLayout practice = ui.row();
        actionPair(practice,
                action("练唱与录音", false, () -> open(Screen.CATALOG)),
                action("我的作品", false, () -> host.show(KtvRecordingPage.library(), true)));
        ui.add(content, practice, -2);
    }

    /**
     * Builds the heading, the newest/top-rated toggle, the card container and the status line.
     * Loading is started by open() or onResume, which test workRows.
     */
    private void showPublicWorks() {
        LinearLayout heading = ui.row();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(heading("公开录唱作品"), new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(action("全部作品", false, () -> openPublicWorks(null)),
                new LinearLayout.LayoutParams(-2, ui.d(48)));
        ui.add(content, heading, -2);

        LinearLayout order = ui.row();
        // The buttons get placeholder actions and their real listeners afterwards, so each
        // listener can restyle both buttons.
        Button newest = action("最新", false, () -> {});
        Button scored = action("评分最高", false, () -> {});
        actionPair(order, newest, scored);
        setChoice(newest, workOrder == KtvWorksClient.Sort.NEWEST);
        setChoice(scored, workOrder == KtvWorksClient.Sort.SCORE);
        newest.setOnClickListener(view -> {
            chooseWorkOrder(KtvWorksClient.Sort.NEWEST);
            setChoice(newest, true);
            setChoice(scored, false);
        });
        scored.setOnClickListener(view -> {
            chooseWorkOrder(KtvWorksClient.Sort.SCORE);
            setChoice(newest, false);
            setChoice(scored, true);
        });
        ui.add(content, order, -2);

        workRows = ui.col();
        ui.add(content, workRows, -2);
        workState = label("", 14, muted(), false);
        workState.setPadding(0, ui.d(5), 0, ui.d(5));
        ui.add(content, workState, -2);
        fillPublicWorks();
    }

    /**
     * A new order drops the old list, so the loading message appears. Choosing the current order
     * again simply reloads.
     */
    private void chooseWorkOrder(KtvWorksClient.Sort next) {
        if (next != workOrder) {
            workOrder = next;
            publicWorks = Collections.emptyList();
        }
        loadPublicWorks();
    }

    /**
     * Cancels any earlier request and records the revision the reply must still match. The loading
     * text shows only when there is nothing to display yet.
     */
    private void loadPublicWorks() {
        if (!valid() || !isResumed() || workRows == null || worksClient == null) return;
        cancelPublicWorksLoad();
        int revision = publicWorksRevision;
        workMessage = publicWorks.isEmpty() ? "正在加载公开作品…" : "";
        workLoadFailed = false;
        fillPublicWorks();
        publicWorksCall = worksClient.list(false, 0, HOME_WORK_LIMIT, workOrder, (page, error) -> {
            // Dropped when a later load or a cancel has bumped the revision, or when the works
            // section has been discarded.
            if (revision != publicWorksRevision || workRows == null || !valid()) return;
            publicWorksCall = null;
            if (page == null) {
                workMessage = "作品暂时无法加载，点击重试";
                workLoadFailed = true;
            } else {
                publicWorks = page.works;
                workMessage = publicWorks.isEmpty() ? "暂时没有公开作品" : "";
            }
            fillPublicWorks();
        });
    }

    /**
     * Rebuilds every card from publicWorks. The status line becomes a retry button only after a
     * failed load.
     */
    private void fillPublicWorks() {
        if (workRows == null || workState == null) return;
        workRows.removeAllViews();
        for (KtvWorksClient.Work work : publicWorks) {
            ui.gap(workRows, 7);
            LinearLayout card = ui.col();
            card.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(7));
            card.setBackground(KtvStageArtwork.shape(ui, panel(), 14));

            TextView name = label(work.title, 18, ink(), true);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(card, name, -2);
            // The separator is added only when an artist exists, so an empty artist gives no
            // leading dot.
            String artist = work.artist.isEmpty() ? "" : work.artist + " · ";
            ui.add(card, label(artist + "热爱号 " + work.ownerUid + " · " + work.ratingText(),
                    13, muted(), false), -2);

            LinearLayout actions = ui.row();
            Button listen = action(work.mediaAvailable ? "收听" : "暂不可收听", true,
                    () -> openPublicWorks(work));
            listen.setEnabled(work.mediaAvailable);
            listen.setContentDescription("收听 " + work.title);
            actions.addView(listen, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            // Rating is offered only when the work allows the current account to rate it; the
            // button stays disabled while that work's rating is pending.
            if (work.canRate(owner.stamp.uid)) {
                Button rate = action(work.viewerRating == 0 ? "评分" : "改评分", false,
                        () -> ratePublicWork(work));
                rate.setEnabled(!ratingPending.contains(work.id));
                rate.setContentDescription("给 " + work.title + " 评分");
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.d(48), 1);
                p.setMarginStart(ui.d(8));
                actions.addView(rate, p);
            }
            ui.add(card, actions, 48);
            ui.add(workRows, card, -2);
        }
        workState.setText(workMessage);
        workState.setVisibility(workMessage.isEmpty() ? View.GONE : View.VISIBLE);
        workState.setOnClickListener(workLoadFailed ? view -> loadPublicWorks() : null);
        workState.setClickable(workLoadFailed);
    }

    private void openPublicWorks(KtvWorksClient.Work selectedWork) {
        if (!valid()) return;
        host.show(KtvWorksPage.publicFeed(workOrder,
                selectedWork == null ? "" : selectedWork.id), true);
    }

    /**
     * Checks pending state twice, before the dialog and again on confirm. ratingPending.add
     * returns false for an id already present, so a second confirmation never sends a second
     * request.
     */
    private void ratePublicWork(KtvWorksClient.Work target) {
        if (!valid() || worksClient == null || ratingPending.contains(target.id)) return;
        workRating = KtvWorksPage.askRating(host, target, rating -> {
            if (!valid() || worksClient == null || !ratingPending.add(target.id)) return;
            fillPublicWorks();
            worksClient.rate(target, rating, (work, message) -> {
                // The pending id is removed before the validity check, so a request that ends
                // after a session change cannot leave the id blocked.
                ratingPending.remove(target.id);
                if (!valid() || workRows == null) return;
                workLoadFailed = false;
                if (work == null) {
                    workMessage = message;
                    fillPublicWorks();
                    return;
                }
                // Replaces the matching work by id in a copy of the list, keeping its position.
                // Works not returned stay as they were.
                List<KtvWorksClient.Work> updated = new ArrayList<>(publicWorks);
                for (int i = 0; i < updated.size(); i++)
                    if (updated.get(i).id.equals(work.id)) updated.set(i, work);
                publicWorks = updated;
                workMessage = "评分已保存";
                fillPublicWorks();
                // A top-rated list may need reordering after a new score, and a list load already
                // in flight could return data without the new rating, so both cases reload.
                if (workOrder == KtvWorksClient.Sort.SCORE || publicWorksCall != null) {
                    loadPublicWorks();
                }
            });
        });
    }

    /**
     * Bumping the revision voids the reply of a call that may already be past the point where
     * cancel can stop it.
     */
    private void cancelPublicWorksLoad() {
        publicWorksRevision++;
        if (publicWorksCall != null) publicWorksCall.cancel();
        publicWorksCall = null;
    }

    private void dismissWorkRating() {
        if (workRating != null) workRating.dismiss();
        workRating = null;
    }

    private LinearLayout liveTabs() {
        LinearLayout tabs = ui.row();
        tabs.addView(tab("推荐", "sound", screen == Screen.LIVE, () -> open(Screen.LIVE)),
                new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(tab("歌房大厅", "list", screen == Screen.LOBBY, () -> open(Screen.LOBBY)),
                new LinearLayout.LayoutParams(0, -2, 1));
        return tabs;
    }

    /**
     * Bottom bar appended to root after the scroll area. "Live" always opens LOBBY, and "mine"
     * opens the recording library.
     */
    private void navigation(boolean searchActive) {
        LinearLayout nav = ui.row();
        nav.setBackgroundColor(lit() ? -1 : -13624284);
        nav.addView(tab("现场", "sound", !searchActive, () -> open(Screen.LOBBY)),
                new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(tab("点歌", "mic", searchActive, () -> open(Screen.CATALOG)),
                new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(tab("我的", "person", false,
                () -> { if (valid()) host.show(KtvRecordingPage.library(), true); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        nav.setMinimumHeight(ui.d(55));
        ui.add(root, nav, -2);
    }

    /**
     * Builds one icon-over-caption tab. The active tab uses the accent colour and is marked
     * selected for accessibility.
     */
    private View tab(String text, String icon, boolean active, Runnable action) {
        LinearLayout tab = ui.col();
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, ui.d(5), 0, ui.d(5));
        int color = active ? (lit() ? -8372192 : JADE) : muted();
        TextView glyph = ui.icon(icon, 19, color);
        glyph.setTextColor(color);
        tab.addView(glyph, new LinearLayout.LayoutParams(ui.d(28), ui.d(22)));
        TextView caption = label(text, 13, color, active);
        caption.setGravity(Gravity.CENTER);
        tab.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        tab.setBackground(KtvStageArtwork.ripple(ui, Color.TRANSPARENT, 10));
        tab.setOnClickListener(view -> action.run());
        tab.setFocusable(true);
        tab.setMinimumHeight(ui.d(48));
        tab.setSelected(active);
        tab.setContentDescription(text);
        return tab;
    }

    /**
     * Removes any queued refresh first so only one polling chain exists. The loadingRooms flag
     * stops a second request from overlapping one that is still running.
     */
    private void loadRooms() {
        main.removeCallbacks(roomRefresh);
        if (!valid() || !isResumed() || loadingRooms
                || screen != Screen.LIVE && screen != Screen.LOBBY) return;
        loadingRooms = true;
        client.rooms((directory, error) -> {
            if (!valid()) return;
            loadingRooms = false;
            boolean changed = false;
            if (directory != null) {
                List<KtvRoomCard> next = new ArrayList<>();
                // Only independent rooms are kept; all other directory entries are dropped.
                for (KtvRoomCard room : directory.items) if (room.independent()) next.add(room);
                // The first directory always counts as a change; later ones count only when the
                // visible row content differs.
                changed = !roomStatusKnown || !sameRoomRows(rooms, next);
                rooms = next;
                featuredAt = SystemClock.elapsedRealtime();
                roomStatusKnown = true;
                independentAvailable = directory.independentAvailable;
                videoAvailable = directory.videoAvailable;
                // Video is switched off when the server withdraws it, so startRoom cannot request
                // it.
                if (!videoAvailable) video = false;
                bindRoomModes();
            }
            String previous = roomsError;
            // A directory that reports independent rooms unavailable shows a fixed message.
            // Otherwise the request error is shown, with null meaning no error.
            roomsError = directory != null && !independentAvailable
                    ? "独立歌房暂不可用，稍后再试"
                    : (error == null ? "" : error);
            // State is already updated at this point, so the data is fresh when the user returns,
            // but no rebuild or further polling happens off-screen or while paused.
            if (!isResumed() || screen != Screen.LIVE && screen != Screen.LOBBY) return;
            // The list is rebuilt when rows changed, a loading placeholder needs replacing, or the
            // error text changed. Otherwise only the featured lyric of the unchanged first room is
            // refreshed.
            boolean rebuilt = changed
                    || roomListShowingLoading
                    || !roomsError.equals(previous);
            if (rebuilt) fillRooms();
            else if (screen == Screen.LIVE && !rooms.isEmpty()) updateFeatured(rooms.get(0));
            // Schedules the next poll 15 seconds after each reply that reaches this point.
            main.postDelayed(roomRefresh, 15_000);
        });
    }

    /**
     * Compares two room lists in order with sameDisplay. Lists of different length never match,
     * and two empty lists match.
     */
    static boolean sameRoomRows(List<KtvRoomCard> current, List<KtvRoomCard> next) {
        if (current.size() != next.size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (!current.get(i).sameDisplay(next.get(i))) return false;
        }
        return true;
    }

    /**
     * LIVE features only the first room in a large stage panel with join and audition actions.
     * LOBBY lists every room that passes the name and capacity filters.
     */
    private void fillRooms() {
        if (roomRows == null) return;
        roomListShowingLoading = false;
        roomRows.removeAllViews();
        if (screen == Screen.LIVE) {
            KtvRoomCard first = rooms.isEmpty() ? null : rooms.get(0);
            FrameLayout stage = KtvStageArtwork.panel(host, ui,
                    first == null ? R.drawable.ktv_stage_duet : R.drawable.ktv_stage_studio, 20, false);
            LinearLayout stageText = overlay(stage);
            if (first == null) {
                ui.add(stageText, label("热爱KTV", 32, WHITE, true), -2);
                ui.gap(stageText, 6);
                ui.add(stageText, label("开歌房唱一首，或去点歌练唱", 15, MUTED, false), -2);
            } else {
                ui.add(stageText, label("●  直播中", 13, JADE, true), -2);
                ui.gap(stageText, 5);
                ui.add(stageText, label(first.label(), 29, WHITE, true), -2);
                ui.gap(stageText, 5);
                featuredSong = label(first.caption(), 14, WHITE, true);
                ui.add(stageText, featuredSong, -2);
                featuredLyric = label("", 23, WHITE, true);
                ui.add(stageText, featuredLyric, -2);
                featuredLyric.setVisibility(View.GONE);
                updateFeatured(first);
            }
            // Stage height is the screen height in dp minus 295, clamped to 260–515. For example
            // 800 gives 505, 900 is capped at 515, and 500 rises to 260.
            int height = Math.max(260, Math.min(515, host.getResources()
                    .getConfiguration().screenHeightDp - 295));
            ui.add(roomRows, stage, height);
            ui.gap(roomRows, 10);
            LinearLayout buttons = ui.row();
            Button createRoom = action("开歌房", false, this::enterSetup);
            String actionText = first == null ? "去点歌" : "进房听歌";
            Runnable primary = first == null ? () -> open(Screen.CATALOG)
                    : () -> join(first, "");
            actionPair(buttons, createRoom, action(actionText, true, primary));
            ui.add(roomRows, buttons, -2);
            if (first != null && !first.trackId.isEmpty()) {
                ui.add(roomRows, action("试听这首歌的伴奏", false,
                        () -> openRoomSong(first)), -2);
            }
        } else {
            int visible = 0;
            for (KtvRoomCard room : rooms) {
                // Name filtering is a case-sensitive substring match on the room label. Filter 1
                // keeps capacity 1, filter 2 keeps 6 or 12, filter 3 keeps 30, and filter 0 keeps
                // all.
                if (!roomQuery.isEmpty() && !room.label().contains(roomQuery)) continue;
                if (roomFilter == 1 && room.capacity != 1 ||
                        roomFilter == 2 && room.capacity != 6 && room.capacity != 12 ||
                        roomFilter == 3 && room.capacity != 30) continue;
                addRoomRow(room);
                visible++;
            }
            if (visible == 0 && roomsError.isEmpty()) {
                // Records whether the empty text is the loading placeholder, so the reply to the
                // current load forces a rebuild that replaces it.
                roomListShowingLoading = loadingRooms;
                TextView empty = label(roomListShowingLoading ? "正在读取歌房…" : "没有符合条件的公开歌房",
                        15, muted(), false);
                empty.setPadding(0, ui.d(18), 0, ui.d(8));
                ui.add(roomRows, empty, -2);
            }
        }
        // The status line and, on error, a retry button always follow the rows.
        roomState = state(roomRows);
        announce(roomState, roomsError);
        if (!roomsError.isEmpty())
            ui.add(roomRows, action("重新读取歌房", false, this::loadRooms), -2);
    }

    /**
     * Full rooms get a disabled "full" button and no row click, so neither path can join them.
     */
    private void addRoomRow(KtvRoomCard room) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.d(76));
        row.setBackground(KtvStageArtwork.ripple(ui, PANEL, 14));
        row.setPadding(ui.d(8), ui.d(6), ui.d(8), ui.d(6));
        FrameLayout art = KtvStageArtwork.panel(host, ui, roomCover(room.cover), 9, false);
        row.addView(art, new LinearLayout.LayoutParams(ui.d(53), ui.d(53)));
        LinearLayout text = ui.col();
        text.setPadding(ui.d(10), ui.d(5), ui.d(8), ui.d(5));
        ui.add(text, label(room.label(), 16, WHITE, true), -2);
        ui.gap(text, 3);
        ui.add(text, label(room.caption(), 13, MUTED, false), -2);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        Button join = action(room.full() ? "已满" : "进房", false, () -> join(room, ""));
        join.setEnabled(!room.full());
        row.addView(join, new LinearLayout.LayoutParams(-2, -2));
        if (!room.full()) row.setOnClickListener(view -> join(room, ""));
        row.setFocusable(true);
        ui.add(roomRows, row, -2);
        ui.gap(roomRows, 8);
    }

    /**
     * Redraws the lyric when the featured track is unchanged. Otherwise it clears the old track
     * and lyrics, cancels their calls and fetches the track, then its lyrics.
     */
    private void updateFeatured(KtvRoomCard room) {
        if (featuredId.equals(room.trackId)) bindFeaturedLyrics();
        else {
            featuredId = room.trackId;
            featuredTrack = null;
            featuredLyrics = null;
            if (featuredCall != null) featuredCall.cancel();
            if (featuredLyricsCall != null) featuredLyricsCall.cancel();
            if (valid() && !featuredId.isEmpty()) {
                featuredCall = client.track(featuredId, (track, error) -> {
                    // room.trackId is compared with featuredId so that replies for a room no
                    // longer featured are ignored.
                    if (!valid() || !room.trackId.equals(featuredId) || track == null) return;
                    featuredTrack = track;
                    bindFeaturedLyrics();
                    featuredLyricsCall = client.lyrics(track, (lyrics, lyricError) -> {
                        if (!valid() || !room.trackId.equals(featuredId)) return;
                        featuredLyrics = lyrics;
                        bindFeaturedLyrics();
                    });
                });
            }
        }
        // Removing before posting keeps exactly one clock chain running.
        main.removeCallbacks(featuredClock);
        main.post(featuredClock);
    }
    /**
     * Draws the first room's song caption and its current lyric line. It returns early when the
     * views are gone or the first room has changed since updateFeatured.
     */
    private void bindFeaturedLyrics() {
        if (featuredSong == null || featuredLyric == null || rooms.isEmpty()) return;
        KtvRoomCard room = rooms.get(0);
        if (!room.trackId.equals(featuredId)) return;
        String songText = featuredTrack == null ? room.caption()
                : room.caption() + " · 《" + featuredTrack.title + "》";
        if (!TextUtils.equals(featuredSong.getText(), songText)) {
            featuredSong.setText(songText);
        }
        // Estimates the play position. For example, with positionMs 30000, playing, and a
        // directory 4000 ms old, the position is 34000; a paused room stays at positionMs.
        long playerPosition = room.positionMs
                + (room.playing ? SystemClock.elapsedRealtime() - featuredAt : 0);
        // The lyric is hidden without lyrics or after the known track duration has passed. Without
        // a loaded track the duration check is skipped.
        if (featuredLyrics == null || featuredTrack != null && playerPosition > featuredTrack.durationMs) {
            featuredLyric.setVisibility(View.GONE);
            return;
        }
        int line = featuredLyrics.indexAt(playerPosition);
        String text = featuredLyrics.text(line);
        wordLine(featuredLyric, featuredLyrics, line, playerPosition);
        featuredLyric.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reuses the already loaded featured track when it matches; otherwise it fetches the track and
     * ignores the reply if the user has left LIVE or paused.
     */
    private void openRoomSong(KtvRoomCard room) {
        if (!valid()) return;
        if (featuredTrack != null && featuredTrack.id.equals(room.trackId)) {
            audition(featuredTrack);
            return;
        }
        client.track(room.trackId, (track, error) -> {
            if (!valid() || screen != Screen.LIVE || !isResumed()) return;
            if (track != null) {
                audition(track);
            } else {
                toast(error);
            }
        });
    }

    /**
     * select() opens DETAIL with the track, then preview playback is toggled for it.
     */
    private void audition(KtvTrack track) {
        select(track);
        if (preview != null) preview.toggle(selected);
    }

    /**
     * The positive button's listener is replaced after show(), so an invalid code leaves the
     * dialog open and shows a message instead of closing it.
     */
    private void askInvitation() {
        if (!valid()) return;
        EditText field = ui.field("24 位邀请代码", false, false);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        LinearLayout box = ui.col();
        box.setPadding(ui.d(22), ui.d(8), ui.d(22), 0);
        box.addView(field, new LinearLayout.LayoutParams(-1, -2));
        TextView status = ui.status(box, "");
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("用邀请码进房").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("进房", null)
                .create();
        invitation = dialog;
        // Clears the field only if it still points to this dialog, so a newer dialog is never
        // forgotten by an older one's dismissal.
        dialog.setOnDismissListener(closing -> {
            if (invitation == dialog) invitation = null;
        });
        dialog.show();
        PageTheme.dialog(dialog);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(view -> {
            // Input is trimmed and lowercased, then must be exactly 24 characters from 0–9 and
            // a–f.
            String code = field.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (!code.matches("[0-9a-f]{24}")) {
                announce(status, "请输入完整邀请代码");
                return;
            }
            // Disabled while the request runs so repeated taps do not send duplicate lookups.
            ok.setEnabled(false);
            client.invite(code, (room, error) -> {
                // The reply is ignored once this dialog has been dismissed or replaced.
                if (!valid() || invitation != dialog) return;
                ok.setEnabled(true);
                if (room == null) {
                    announce(status, error);
                    return;
                }
                dismissInvitation();
                join(room, code);
            });
        });
    }

    private void dismissInvitation() {
        if (invitation != null) invitation.dismiss();
        invitation = null;
    }

    /**
     * Only independent rooms can be joined, and only while resumed. The preview is stopped before
     * GroupLiveNavigation gets the room identity and a confirmation prompt.
     */
    private void join(KtvRoomCard room, String invite) {
        if (!valid() || !room.independent() || !isResumed()) return;
        releasePreview();
        GroupLiveNavigation.available(host, this::valid,
                MallClient.object("id", room.roomId, "epoch", room.epoch,
                        "owner_uid", room.ownerUid), "切换到这间歌房？", () -> {
                    // The invite code is passed on only when the room was reached through one;
                    // list joins use the shorter overload.
                    if (invite.isEmpty()) {
                        host.show(KtvLivePage.listenIndependent(room.roomId, room.epoch,
                                room.trackId, room.label()), true);
                    } else {
                        host.show(KtvLivePage.listenIndependent(room.roomId, room.epoch,
                                room.trackId, room.label(), invite), true);
                    }
                });
    }

    /**
     * Builds the search bar, a banner, the results list with its status and retry, and the bottom
     * bar with the song tab active.
     */
    private void showCatalog() {
        if (reviewTracks == null) {
            reviewTracks = KtvReviewTracks.list(host);
        }
        LinearLayout search = ui.row();
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setBackground(KtvStageArtwork.shape(ui, panel(), 12));
        TextView icon = ui.icon("search", 20, muted());
        search.addView(icon, new LinearLayout.LayoutParams(ui.d(38), ui.d(49)));
        EditText input = field("搜歌名或歌手", query);
        this.search = input;
        input.setPadding(0, input.getPaddingTop(), 0, input.getPaddingBottom());
        input.setBackgroundColor(Color.TRANSPARENT);
        TextView clear = icon("closeempty", "清空搜索", () -> input.setText(""));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        clear.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        search.addView(clear, new LinearLayout.LayoutParams(ui.d(48), ui.d(49)));
        ui.add(content, search, -2);
        // The IME search action skips the 280 ms delay and searches at once.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            main.removeCallbacks(delayedSearch);
            loadSearch();
            return true;
        });
        // Each edit bumps searchRevision so a reply still in flight is ignored. It clears server
        // results and error, shows local matches at once, and starts the delay for the server
        // search.
        watch(input, value -> {
            query = value.trim();
            clear.setVisibility(value.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            searchRevision++;
            if (searchCall != null) searchCall.cancel();
            searching = true;
            searchResults = Collections.emptyList();
            catalogError = "";
            visibleSongs = PAGE_SIZE;
            fillSongs();
            main.removeCallbacks(delayedSearch);
            main.postDelayed(delayedSearch, 280);
        });

        ui.gap(content, 10);
        FrameLayout stage = KtvStageArtwork.panel(host, ui, R.drawable.ktv_stage_records, 17, true);
        LinearLayout stageText = overlay(stage);
        ui.add(stageText, label("经典老歌", 27, WHITE, true), -2);
        ui.gap(stageText, 5);
        ui.add(stageText, label("选一首熟悉的歌开唱", 15, MUTED, false), -2);
        ui.add(content, stage, 141);
        ui.gap(content, 14);

        ui.add(content, heading("歌曲"), -2);
        resultState = state(content);
        retry = action("重新加载", false, this::loadSearch);
        ui.add(content, retry, -2);
        resultRows = ui.col();
        ui.add(content, resultRows, -2);
        fillSongs();
        navigation(true);
    }

    /**
     * Incremented by each new search and by each edit; a catalog reply is applied only if it still
     * matches.
     */
    private int searchRevision;
    /**
     * Cancels the previous call and captures the query, so the reply is always tied to the text it
     * was asked for.
     */
    private void loadSearch() {
        if (!valid() || !isResumed() || screen != Screen.CATALOG) return;
        if (searchCall != null) searchCall.cancel();
        int request = ++searchRevision;
        String expected = query;
        searching = true;
        catalogError = "";
        fillSongs();
        searchCall = client.catalog(expected, (tracks, error) -> {
            if (!valid() || request != searchRevision) return;
            searching = false;
            catalogError = error;
            if (tracks != null) {
                // Only the empty query returns the full catalog, so only that reply replaces the
                // local cache used for filtering.
                if (expected.isEmpty()) {
                    songs.clear();
                    for (KtvTrack track : tracks) songs.put(track.id, track);
                }
                searchResults = tracks;
                initialized = true;
            }
            if (screen == Screen.CATALOG) fillSongs();
        });
    }

    /**
     * Merges server results, then cached catalog matches, then review tracks, keyed by id; the
     * first copy of each id wins, so server order comes first.
     */
    private void fillSongs() {
        if (resultRows == null) return;
        LinkedHashMap<String, KtvTrack> visible = new LinkedHashMap<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (KtvTrack track : searchResults) visible.put(track.id, track);
        for (KtvTrack track : songs.values()) {
            if (matchesSearch(track, needle)) visible.putIfAbsent(track.id, track);
        }
        if (reviewTracks != null) {
            for (KtvTrack track : reviewTracks) {
                if (matchesSearch(track, needle)) visible.putIfAbsent(track.id, track);
            }
        }
        resultRows.removeAllViews();
        // Status order: a load error first, then, when nothing is visible, a searching prompt, an
        // empty-catalog message or a no-match message.
        String status = !catalogError.isEmpty() ? catalogError
                : visible.isEmpty() ? (searching || !initialized ? "正在找歌…" :
                needle.isEmpty() ? "曲库暂未上架歌曲" : "没有找到相关歌曲") : "";
        announce(resultState, status);
        retry.setVisibility(catalogError.isEmpty() ? View.GONE : View.VISIBLE);
        int remaining = visibleSongs;
        for (KtvTrack track : visible.values()) {
            // Counts down from visibleSongs and stops once it is used up. For example, with 18 and
            // 40 matches, 18 rows are drawn and the "see more" button appears.
            if (remaining-- <= 0) break;
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.d(71));
            FrameLayout art = KtvStageArtwork.panel(host, ui,
                    KtvStageArtwork.trackCover(track), 10, false);
            row.addView(art, new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
            LinearLayout text = ui.col();
            text.setPadding(ui.d(10), ui.d(6), ui.d(10), ui.d(6));
            ui.add(text, label(track.title, 16, ink(), true), -2);
            ui.gap(text, 3);
            String meta = track.artist.isEmpty() ? "伴奏" : track.artist;
            if (track.reviewOnly) meta += " · 验收试听";
            ui.add(text, label(meta, 13, muted(), false), -2);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            Button pick = action(track.reviewOnly ? "试听" : "选歌", false, () -> select(track));
            pick.setContentDescription(pick.getText() + " " + track.title);
            row.addView(pick, new LinearLayout.LayoutParams(-2, -2));
            row.setOnClickListener(view -> select(track));
            row.setFocusable(true);
            ui.add(resultRows, row, -2);
            View line = new View(host);
            line.setBackgroundColor(lit() ? -1578781 : HAIRLINE);
            ui.add(resultRows, line, 1);
        }
        // Each tap raises the limit by PAGE_SIZE, for example from 18 to 36, and rebuilds the
        // list.
        if (visibleSongs < visible.size()) {
            ui.add(resultRows, action("查看更多", false, () -> {
                visibleSongs += PAGE_SIZE;
                fillSongs();
            }), -2);
        }
    }

    /**
     * The needle must already be lowercase. An empty needle matches every track, and title or
     * artist may contain it.
     */
    private static boolean matchesSearch(KtvTrack track, String needle) {
        return needle.isEmpty() || track.title.toLowerCase(Locale.ROOT).contains(needle)
                || track.artist.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Remembers the current screen for back navigation and clears the old lyric and clock state
     * before DETAIL is drawn.
     */
    private void select(KtvTrack track) {
        if (!valid() || !isResumed()) return;
        detailReturn = screen;
        selected = track;
        lyricIndex = null;
        shownLine = Integer.MIN_VALUE;
        lastClockSecond = -1;
        open(Screen.DETAIL);
    }

    /**
     * Returns with only the header when no track is selected.
     */
    private void showDetail() {
        if (selected == null) return;
        FrameLayout hero = KtvStageArtwork.panel(host, ui,
                KtvStageArtwork.trackCover(selected), 17, false);
        LinearLayout overlay = overlay(hero);
        ui.add(overlay, label(selected.title, 30, WHITE, true), -2);
        ui.gap(overlay, 5);
        ui.add(overlay, label(selected.artist.isEmpty() ? "歌曲伴奏" : selected.artist, 15, MUTED, false), -2);
        ui.add(content, hero, 200);

        ui.gap(content, 15);
        ui.add(content, heading("伴奏与歌词"), -2);
        if (!selected.credits.isEmpty()) ui.add(content, label(selected.credits, 13, muted(), false), -2);
        ui.gap(content, 8);
        LinearLayout lyrics = ui.col();
        lyrics.setBackground(KtvStageArtwork.shape(ui, -15191498, 14));
        lyrics.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
        previousLyric = lyric(lyrics, 15, MUTED, false);
        currentLyric = lyric(lyrics, 24, WHITE, true);
        nextLyric = lyric(lyrics, 15, MUTED, false);
        ui.add(content, lyrics, -2);

        progress = new SeekBar(host);
        progress.setMinimumHeight(ui.d(48));
        progress.setProgressTintList(ColorStateList.valueOf(lit() ? -13207711 : JADE));
        progress.setThumbTintList(ColorStateList.valueOf(lit() ? -13207711 : JADE));
        progress.setContentDescription("伴奏进度");
        // The seek bar range is the track length in milliseconds, and it stays disabled until
        // renderPlayback finds the preview ready.
        progress.setMax(selected.durationMs);
        progress.setEnabled(false);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // During a drag only the labels follow the thumb, and the real seek happens on
            // release. User changes made without a drag seek at once.
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                if (dragging) updatePosition(value);
                else if (preview != null) preview.seek(value);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (preview != null) preview.seek(seekBar.getProgress());
            }
        });
        ui.add(content, progress, 48);
        elapsed = label("", 13, muted(), false);
        elapsed.setGravity(Gravity.END);
        ui.add(content, elapsed, -2);

        LinearLayout listening = ui.row();
        playback = action("试听伴奏", false, () -> {
            if (preview != null) preview.toggle(selected);
        });
        fromStart = action("从头播放", false, () -> {
            if (preview != null) preview.fromStart();
        });
        fromStart.setEnabled(false);
        actionPair(listening, playback, fromStart);
        ui.gap(content, 8);
        ui.add(content, listening, -2);
        previewState = state(content);
        // Review-only tracks offer preview alone, with no room or recording actions.
        if (selected.reviewOnly) {
            ui.add(content, label("这首伴奏可试听和预览逐字歌词，正式曲库待验收后上线。",
                    14, muted(), false), -2);
        } else {
            ui.add(content, action("用这首歌开歌房", false, this::enterSetup), -2);

            LinearLayout actions = ui.row();
            actions.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
            actionPair(actions,
                action("邀请合唱", false, () -> record(true)),
                action("开唱", true, () -> record(false)));
            // The sing buttons are added to root below the scroll area, so they stay fixed at the
            // bottom.
            ui.add(root, actions, -2);
        }

        // A missing client is treated as having lyrics, so the loading text shows.
        lyricStatus = client == null || client.hasSynchronizedLyrics(selected)
                ? "正在载入歌词" : "这首歌暂无歌词";
        updatePosition(0);
    }

    /**
     * Copies the selected track before releasing the preview, then asks GroupLiveNavigation to
     * confirm before opening the recorder.
     */
    private void record(boolean invite) {
        if (!valid() || selected == null || !isResumed()) return;
        KtvTrack track = selected;
        releasePreview();
        GroupLiveNavigation.available(host, this::valid, null, "离开歌房并开始录唱？",
                () -> host.show(KtvRecordingPage.open(track, invite), true));
    }

    /**
     * Blocked only when a directory has said independent rooms are unavailable; before any
     * directory arrives, setup is allowed.
     */
    private void enterSetup() {
        if (!valid() || !isResumed()) return;
        if (roomStatusKnown && !independentAvailable) {
            toast("独立歌房暂不可用，稍后再试");
            return;
        }
        roomReturn = screen;
        includeSelectedSong = roomReturn == Screen.DETAIL && selected != null;
        // An empty name, or the default one, is replaced by the song title plus the room suffix
        // when a song is carried into the room.
        if ((roomDraft.isEmpty() || roomDraft.equals("老友金曲厅")) && includeSelectedSong)
            roomDraft = selected.title + "歌房";
        open(Screen.OPEN_ROOM);
    }

    /**
     * roomDraft, cover, capacity and visibility live in fields, so the full re-render on a cover
     * tap keeps the user's choices.
     */
    private void showRoomSetup() {
        if (roomDraft.isEmpty()) roomDraft = "老友金曲厅";
        FrameLayout preview = KtvStageArtwork.panel(host, ui, roomCover(cover), 17, false);
        LinearLayout text = overlay(preview);
        TextView title = label(roomDraft, 23, WHITE, true);
        ui.add(text, title, -2);
        ui.add(content, preview, 110);

        ui.gap(content, 12);
        ui.add(content, heading("包厢名称"), -2);
        roomName = field("给歌房起个名字", roomDraft);
        roomName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        // Keeps roomDraft and the preview title in sync with every keystroke.
        watch(roomName, value -> {
            roomDraft = value;
            title.setText(value);
        });
        ui.add(content, roomName, -2);

        ui.gap(content, 12);
        ui.add(content, heading("包厢封面"), -2);
        ui.gap(content, 5);
        LinearLayout covers = ui.row();
        String[] values = {"lounge", "stage", "records"};
        String[] names = {"老友包厢", "演唱舞台", "金曲唱片"};
        for (int i = 0; i < values.length; i++) {
            final String next = values[i];
            FrameLayout art = KtvStageArtwork.panel(host, ui, roomCover(next), 10, false);
            if (cover.equals(next)) {
                art.setForeground(KtvStyle.surface(ui, Color.TRANSPARENT, 10, -16751));
            }
            art.setContentDescription(names[i]);
            art.setFocusable(true);
            art.setSelected(cover.equals(next));
            art.setOnClickListener(view -> {
                cover = next;
                renderScreen();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.d(74), 1);
            p.setMarginEnd(ui.d(6));
            covers.addView(art, p);
        }
        ui.add(content, covers, -2);

        ui.gap(content, 12);
        ui.add(content, heading("包厢容量"), -2);
        // sizes, positions and sceneNames are parallel arrays for the 2×2 grid, with index
        // row*2+column. For example, row 1, column 0 gives index 2: 12 people with 6 mic seats.
        int[] sizes = {1, 6, 12, 30};
        int[] positions = {1, 4, 6, 9};
        String[] sceneNames = {"单人练歌", "老友小包厢", "合唱中包厢", "金曲大包厢"};
        Button[] capacities = new Button[4];
        for (int row = 0; row < 2; row++) {
            LinearLayout choices = ui.row();
            for (int column = 0; column < 2; column++) {
                int i = row * 2 + column;
                final int next = sizes[i];
                capacities[i] = action(sceneNames[i] + "\n" + next + " 人 · " + positions[i] + " 麦位",
                        false, () -> {
                            capacity = next;
                            for (int k = 0; k < capacities.length; k++)
                                if (capacities[k] != null) setChoice(capacities[k], capacity == sizes[k]);
                        });
                setChoice(capacities[i], capacity == sizes[i]);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.d(63), 1);
                p.setMargins(0, ui.d(5), ui.d(6), 0);
                choices.addView(capacities[i], p);
            }
            ui.add(content, choices, -2);
        }

        ui.gap(content, 11);
        ui.add(content, heading("谁可以进房"), -2);
        // The left option means public and the right means invite-only; the stored value is the
        // "public" or "invite" string.
        ui.add(content, choices("公开歌房", "仅受邀进入", visibility.equals("invite"), value ->
                visibility = value ? "invite" : "public"), -2);
        roomModes = ui.col();
        ui.add(content, roomModes, -2);
        bindRoomModes();
        testMic = action("测试麦克风", false, this::checkMicPermission);
        ui.add(content, testMic, -2);
        micState = state(content);
        if (includeSelectedSong && selected != null)
            ui.add(content, label("首曲 · " + selected.title, 14, muted(), true), -2);

        LinearLayout actions = ui.col();
        actions.setPadding(ui.d(16), ui.d(7), ui.d(16), ui.d(8));
        ui.add(actions, action("创建并开播", true, this::startRoom), 52);
        ui.add(root, actions, -2);
    }

    /**
     * Offers a voice/video toggle only when the directory reports video available, and only while
     * the setup form is shown.
     */
    private void bindRoomModes() {
        if (roomModes == null || screen != Screen.OPEN_ROOM) return;
        roomModes.removeAllViews();
        if (videoAvailable)
            ui.add(roomModes, choices("语音", "视频", video, value -> video = value), -2);
        else
            ui.add(roomModes, label("语音歌房", 15, MUTED, true), -2);
    }

    /**
     * A two-button toggle where false selects the left button. It is applied once with current,
     * which also passes current to changed, so the initial state is styled.
     */
    private LinearLayout choices(String left, String right, boolean current, Consumer<Boolean> changed) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.d(5), 0, ui.d(5));
        Button first = action(left, false, () -> {});
        Button second = action(right, false, () -> {});
        actionPair(row, first, second);
        Consumer<Boolean> choose = value -> {
            setChoice(first, !value);
            setChoice(second, value);
            changed.accept(value);
        };
        choose.accept(current);
        first.setOnClickListener(view -> choose.accept(false));
        second.setOnClickListener(view -> choose.accept(true));
        return row;
    }

    private void setChoice(Button button, boolean active) {
        button.setSelected(active);
        button.setTextColor(active ? JADE : WHITE);
        button.setBackground(KtvStageArtwork.ripple(ui, active ? -10538948 : PANEL, 12));
    }

    /**
     * Values are copied before the confirmation prompt, so edits made while it shows do not change
     * the room. Video is requested only if the server still offers it.
     */
    private void startRoom() {
        if (!valid() || screen != Screen.OPEN_ROOM || !isResumed()) return;
        if (roomStatusKnown && !independentAvailable) {
            toast("独立歌房暂不可用，稍后再试");
            return;
        }
        String name = roomDraft.trim();
        if (name.isEmpty()) {
            roomName.setError("请填写房间名称");
            roomName.requestFocus();
            return;
        }
        cancelMicTest();
        hideKeyboard();
        String accessMode = visibility;
        boolean videoMode = videoAvailable && video;
        KtvTrack openingSong = includeSelectedSong ? selected : null;
        GroupLiveNavigation.available(host, this::valid, null,
                "离开当前歌房并开播？",
                () -> host.show(KtvLivePage.prepareIndependent(name, accessMode,
                        videoMode, openingSong == null ? null : openingSong.toJson(), capacity,
                        cover), true));
    }

    /**
     * Refuses while another audio session is active. A missing permission is requested and the
     * test continues in onRequestPermissionsResult.
     */
    private void checkMicPermission() {
        if (!valid() || screen != Screen.OPEN_ROOM || micTesting) return;
        if (host.runtime().rtc.active()) {
            announce(micState, "请先结束正在使用音频的通话或直播");
            return;
        }
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, CHECK_MIC_PERMISSION);
        } else testMicrophone();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != CHECK_MIC_PERMISSION || !valid() || screen != Screen.OPEN_ROOM) return;
        // An empty results array, which happens when the request is interrupted, is treated as a
        // denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) testMicrophone();
        else announce(micState, "开启麦克风权限后可以测试收音");
    }

    /**
     * Rechecks every condition, because the permission reply can arrive after the screen or state
     * has changed.
     */
    private void testMicrophone() {
        if (!valid() || screen != Screen.OPEN_ROOM || micTesting || host.runtime().rtc.active()
                || host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        micTesting = true;
        int revision = ++micRevision;
        testMic.setEnabled(false);
        announce(micState, "请对麦克风说一句话…");
        new Thread(() -> {
            String result = "暂时无法测试麦克风";
            AudioRecord recorder = null;
            try {
                // Records 16 kHz mono 16-bit audio. A buffer of at least 3200 bytes holds 100 ms
                // at that rate.
                int size = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (size > 0 && micRevision == revision) {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(size, 3_200));
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        // Each non-blocking read takes up to 640 samples, 40 ms of audio. The loop
                        // ends after 4 loud reads, 2.3 seconds, a read error or a cancel.
                        short[] samples = new short[640];
                        recorder.startRecording();
                        long deadline = SystemClock.elapsedRealtime() + 2_300;
                        int active = 0;
                        while (micRevision == revision && SystemClock.elapsedRealtime() < deadline
                                && active < 4) {
                            int read = recorder.read(samples, 0, samples.length,
                                    AudioRecord.READ_NON_BLOCKING);
                            if (read < 0) break;
                            long total = 0;
                            for (int i = 0; i < read; i++) total += (long) samples[i] * samples[i];
                            // Mean square energy of at least 3600 (RMS 60) counts as sound. For
                            // example, 640 samples of ±80 give a mean of 6400, which counts.
                            if (read > 0 && total / read >= 3_600) active++;
                            // Sleeps 20 ms when no data is ready, so the loop does not spin.
                            if (read == 0) SystemClock.sleep(20);
                        }
                        result = active >= 4 ? "已检测到声音 · 建议戴耳机" : "没有检测到声音，可以靠近麦克风重试";
                    }
                }
            } catch (RuntimeException ignored) {
                result = "暂时无法测试麦克风";
            } finally {
                if (recorder != null) {
                    try {
                        // stop() can throw when recording never started; the exception is
                        // swallowed so release() still runs.
                        recorder.stop();
                    } catch (RuntimeException ignored) {
                    }
                    recorder.release();
                }
            }
            String finalResult = result;
            main.post(() -> {
                // Dropped if the test was cancelled or the screen changed; cancelMicTest has
                // already reset the button in that case.
                if (!valid() || screen != Screen.OPEN_ROOM || micRevision != revision) return;
                micTesting = false;
                testMic.setEnabled(true);
                announce(micState, finalResult);
            });
        }, "miretia-ktv-mic-check").start();
    }

    /**
     * Always bumps the revision, so a running thread stops and its result is discarded even if the
     * flag was already cleared.
     */
    private void cancelMicTest() {
        micRevision++;
        if (!micTesting) return;
        micTesting = false;
        if (testMic != null) testMic.setEnabled(true);
        announce(micState, "");
    }

    private void requestLyrics(KtvTrack track) {
        if (lyricsCall != null) lyricsCall.cancel();
        // Review tracks load lyrics directly on this thread from KtvReviewTracks. On IOException
        // lyricIndex stays null and the status message explains why.
        if (track.reviewOnly) {
            try {
                lyricIndex = KtvReviewTracks.lyrics(host, track);
            } catch (IOException failure) {
                lyricStatus = "验收歌词暂不可用";
            }
            shownLine = Integer.MIN_VALUE;
            updatePosition();
            return;
        }
        lyricsCall = client.lyrics(track, (lyrics, error) -> {
            // The reply is ignored unless DETAIL still shows this exact track.
            if (!valid() || screen != Screen.DETAIL || selected != track) return;
            lyricIndex = lyrics;
            // lyricStatus is shown only when no usable index exists, so it carries the error or
            // the no-lyrics message.
            lyricStatus = error.isEmpty() ? "这首歌暂无同步歌词" : error;
            shownLine = Integer.MIN_VALUE;
            updatePosition();
        });
    }

    private void releasePreview() {
        dragging = false;
        if (preview != null) preview.close();
    }

    /**
     * Seek and restart are enabled only once the preview is ready. The main button text reflects
     * playing, pending or idle.
     */
    private void renderPlayback() {
        if (preview == null) return;
        if (progress != null) progress.setEnabled(preview.ready());
        if (fromStart != null) fromStart.setEnabled(preview.ready());
        if (playback != null)
            playback.setText(preview.playing() ? "暂停试听" : preview.pending() ? "取消试听" : "试听伴奏");
    }

    /**
     * Uses the player position when the preview is ready, otherwise the seek bar's current value,
     * so lyrics can redraw without playback.
     */
    private void updatePosition() {
        int visualPosition = progress == null ? 0 : progress.getProgress();
        updatePosition(preview != null && preview.ready() ? preview.position() : visualPosition);
    }

    private void updatePosition(int position) {
        if (selected == null || progress == null || screen != Screen.DETAIL) return;
        // Clamped to 0 through the track duration before anything is drawn.
        position = Math.max(0, Math.min(position, selected.durationMs));
        if (!dragging) progress.setProgress(position);
        // The clock text changes only when the whole second changes. For example, 65432 ms becomes
        // 65 s, which shows "1:05".
        int seconds = position / 1000;
        if (lastClockSecond != seconds) {
            lastClockSecond = seconds;
            elapsed.setText(time(position) + " / " + time(selected.durationMs));
        }
        // MIN_VALUE marks missing or empty lyrics. Any other value comes from indexAt for this
        // position.
        int line = lyricIndex == null || lyricIndex.isEmpty() ? Integer.MIN_VALUE : lyricIndex.indexAt(position);
        // Neighbour lines redraw only when the line changes, except that MIN_VALUE always redraws
        // so both are cleared.
        if (shownLine != line || line == Integer.MIN_VALUE) {
            shownLine = line;
            previousLyric.setText(line >= 1 ? lyricIndex.text(line - 1) : "");
            nextLyric.setText(line != Integer.MIN_VALUE ? lyricIndex.text(line + 1) : "");
        }
        if (line >= 0) wordLine(currentLyric, lyricIndex, line, position);
        else {
            // Without lyrics the status text is shown. A negative index from indexAt shows the
            // ready-to-sing prompt instead.
            String placeholder = line == Integer.MIN_VALUE ? lyricStatus : "准备开唱";
            if (!TextUtils.equals(currentLyric.getText(), placeholder)) {
                currentLyric.setText(placeholder);
            }
        }
    }

    /**
     * Colours the sung prefix of a lyric line. sungPrefix is clamped to 0 through the text length,
     * and a negative line always gets no highlight.
     */
    private void wordLine(TextView view, KtvLyrics lyrics, int line, long position) {
        String text = lyrics.text(line);
        int prefix = line < 0 ? 0 : Math.max(0, lyrics.sungPrefix(line, position));
        prefix = Math.min(text.length(), prefix);
        CharSequence current = view.getText();
        // Skip the update when the line and its highlighted prefix are already shown.
        boolean reusable = TextUtils.equals(current, text);
        if (reusable) {
            ForegroundColorSpan[] existing = current instanceof Spanned ?
                    ((Spanned) current).getSpans(0, current.length(), ForegroundColorSpan.class)
                    : new ForegroundColorSpan[0];
            // The view already matches when it shows the same text with no span and no prefix, or
            // with one span ending exactly at the prefix.
            if (prefix == 0 && existing.length == 0
                    || existing.length == 1 &&
                    ((Spanned) current).getSpanEnd(existing[0]) == prefix) return;
        }
        if (prefix == 0) {
            view.setText(text);
            return;
        }
        SpannableString number = new SpannableString(text);
        number.setSpan(new ForegroundColorSpan(-21383), 0, prefix,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(number);
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds. For example, 185000 gives "3:05".
     */
    private static String time(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Text and colour are applied after creation with an empty string, so any CharSequence,
     * including spans, can be passed.
     */
    private TextView label(CharSequence text, int size, int color, boolean strong) {
        TextView view = ui.text("", size, color, strong);
        view.setTextColor(color);
        view.setText(text);
        return view;
    }

    private TextView heading(String text) {
        TextView view = label(text, 18, ink(), true);
        // Marks the text as a heading for screen readers on API 28 and newer only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Header icon that acts as a button: it is focusable, described for accessibility and runs the
     * action on click.
     */
    private TextView icon(String icon, String description, Runnable action) {
        TextView view = ui.icon(icon, 22, ink());
        view.setTextColor(ink());
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(description);
        view.setBackground(KtvStageArtwork.ripple(ui, Color.TRANSPARENT, 12));
        view.setOnClickListener(item -> action.run());
        view.setFocusable(true);
        return view;
    }

    /**
     * Centred lyric line. The active line has a taller minimum height so the layout does not jump
     * when it wraps.
     */
    private TextView lyric(LinearLayout parent, int size, int color, boolean active) {
        TextView view = label("", size, color, active);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, ui.d(4), 0, ui.d(4));
        view.setMinHeight(ui.d(active ? 40 : 26));
        ui.add(parent, view, -2);
        return view;
    }

    /**
     * Adds a padded column pinned to the bottom of the artwork to hold overlaid text.
     */
    private LinearLayout overlay(FrameLayout art) {
        LinearLayout overlay = ui.col();
        overlay.setPadding(ui.d(15), ui.d(8), ui.d(15), ui.d(14));
        art.addView(overlay, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return overlay;
    }

    /**
     * The colour list uses the grey entry when the button is disabled and the normal text colour
     * otherwise. Strong buttons use the accent background.
     */
    private Button action(String text, boolean strong, Runnable run) {
        Button button = ui.button(text, strong, run);
        button.setIncludeFontPadding(true);
        button.setMinWidth(ui.d(48));
        button.setMinHeight(ui.d(48));
        int textColor = strong ? (lit() ? LIGHT_PAPER : -14412791) : ink();
        ColorStateList labels = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]
        }, new int[]{lit() ? -8946056 : -6507862, textColor});
        button.setTextColor(labels);
        button.setBackground(KtvStageArtwork.ripple(ui, strong ? accent() : panel(), 13));
        return button;
    }

    /**
     * Lays two buttons out with equal weight and an 8-unit gap between them.
     */
    private void actionPair(LinearLayout parent, Button left, Button right) {
        parent.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.leftMargin = ui.d(8);
        parent.addView(right, p);
    }

    /**
     * Sets the initial text before any watcher is attached, so the starting value never triggers
     * the watcher.
     */
    private EditText field(String hint, String value) {
        EditText input = new EditText(host);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(ink());
        input.setHintTextColor(muted());
        input.setHint(hint);
        input.setText(value);
        input.setMinHeight(ui.d(49));
        input.setPadding(ui.d(13), ui.d(9), ui.d(13), ui.d(9));
        input.setBackgroundTintList(null);
        input.setBackground(KtvStageArtwork.shape(ui, panel(), 12));
        return input;
    }

    /**
     * Only onTextChanged forwards the text; the other two callbacks do nothing.
     */
    private void watch(EditText input, Consumer<String> action) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                action.accept(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * A polite live region, so screen readers announce changed messages. It stays hidden until
     * announce sets text.
     */
    private TextView state(LinearLayout parent) {
        TextView state = label("", 14, muted(), false);
        state.setPadding(ui.d(2), ui.d(8), ui.d(2), ui.d(5));
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        state.setVisibility(View.GONE);
        ui.add(parent, state, -2);
        return state;
    }

    /**
     * Null views are ignored, and an empty message hides the view.
     */
    private void announce(TextView view, String message) {
        if (view == null) return;
        view.setText(message);
        view.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void say(String message) { announce(previewState, message); }

    private void toast(String message) {
        Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears focus as well, so the field does not pull the keyboard back when the screen is
     * rebuilt.
     */
    private void hideKeyboard() {
        if (root == null) return;
        View focus = root.findFocus();
        if (focus == null) return;
        InputMethodManager keyboard = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        focus.clearFocus();
    }

    /**
     * Removing all callbacks and messages drops every queued runnable: search delay, room refresh,
     * clock and pending mic results. Nulling root makes valid() false for any late reply. Cached
     * data is kept for a recreated view unless the session has changed.
     */
    @Override public void onDestroyView() {
        releasePreview();
        preview = null;
        cancelMicTest();
        dismissInvitation();
        dismissWorkRating();
        cancelPublicWorksLoad();
        main.removeCallbacksAndMessages(null);
        if (client != null) client.close();
        client = null;
        if (worksClient != null) worksClient.close();
        worksClient = null;
        ratingPending.clear();
        workRows = null;
        workState = null;
        resultRows = null;
        roomRows = null;
        content = null;
        root = null;
        roomModes = null;
        roomName = null;
        search = null;
        micState = null;
        featuredLyric = null;
        featuredSong = null;
        previewState = null;
        retry = null;
        testMic = null;
        fromStart = null;
        playback = null;
        progress = null;
        loadingRooms = false;
        featuredId = "";
        super.onDestroyView();
    }
}
