/*
 * Shows the live rooms of one group, either as a bottom dialog or as a full page, and lets the
 * user open, share or start a live. Pages come from rtc.directory through a "before" cursor, and
 * each page is checked by validPage before any row is added. A full reload repeats every 10
 * seconds. The generation counter, the loading flag and the ids set are shared between read,
 * changed and the lifecycle methods so that late replies are dropped and nothing is added twice.
 * onStart captures the session and connects rtc, changed starts the first load once control is
 * ready, and onStop resets all of it.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.rtc.RtcDirectoryCursor;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveDirectoryFragment extends DialogFragment implements RtcSessionController.Observer,
        SessionManager.Listener {
    /**
     * Main-thread handler that runs refreshTick; onStop clears all of its pending posts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids of the rooms now shown; used for the empty and count text and to reject rooms repeated
     * on a later page.
     */
    private final Set<String> ids = new HashSet<>();
    /**
     * Auto-refresh runs a full reload with refreshing set, so the "searching" text is not shown
     * over rows that are already there.
     */
    private final Runnable refreshTick = () -> read(true, true);
    private Ui ui;
    private SessionManager sessions;
    private RtcSessionController rtc;
    /**
     * Session captured in onStart; current() compares the live session against it, and it is null
     * after onStop.
     */
    private SessionManager.Capture owner;
    private TextView state;
    private LinearLayout rows;
    private Button more;
    private Button start;
    private AlertDialog actionDialog;
    private long group;
    /**
     * Cursor taken from the last valid page; null means there are no older rooms or nothing is
     * loaded.
     */
    private JSONObject before;
    /**
     * Raised for every request, on session loss and on stop; a reply whose captured value no
     * longer matches is ignored.
     */
    private int generation;
    /**
     * Makes changed() start the initial load only once per connection; it is cleared on disconnect
     * and on stop.
     */
    private boolean firstRequested;
    private boolean foreground;
    private boolean loading;
    /**
     * True only while the latest reply was valid; it gates start, open and share.
     */
    private boolean authorized;

    public static LiveDirectoryFragment create(long group) {
        // Group ids must be positive; the value is read back from the arguments in onCreateView.
        if (group <= 0) throw new IllegalArgumentException("Original group required");
        LiveDirectoryFragment page = new LiveDirectoryFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("group", group);
        page.setArguments(arguments);
        return page;
    }

    /**
     * Does nothing when no manager exists, when state is saved (the check needs API 26), or when a
     * copy with this tag is already shown. The chat becomes the target so openRoom can hand a room
     * back to it.
     */
    static void showInChat(ChatFragment chat, long group) {
        FragmentManager manager = chat.getFragmentManager();
        if (manager == null || Build.VERSION.SDK_INT >= 26 && manager.isStateSaved()
                || manager.findFragmentByTag("in-chat-live-directory") != null) return;
        LiveDirectoryFragment page = create(group);
        page.setTargetFragment(chat, 0);
        page.show(manager, "in-chat-live-directory");
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setStyle(STYLE_NO_TITLE, 0);
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    /**
     * sessions is only read when foreground is true, which onStart sets after assigning it.
     */
    private boolean current() {
        return foreground && isAdded() && state != null && sessions.current(owner);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        ui = new Ui(getActivity());
        rtc = host().runtime().rtc;
        group = getArguments().getLong("group");
        LinearLayout root = ui.col();
        root.setBackgroundColor(PageTheme.surface(Ui.BG));
        LinearLayout bar = ui.row();
        TextView close = ui.icon(getShowsDialog() ? "close" : "left", 23, Ui.INK);
        close.setContentDescription(getShowsDialog() ? "关闭群内直播" : "返回");
        close.setOnClickListener(x -> closePage());
        bar.addView(close, new LinearLayout.LayoutParams(ui.d(48.0F), ui.d(52.0F)));
        TextView title = ui.text("群内直播", 18, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        bar.addView(title, new LinearLayout.LayoutParams(0, ui.d(52.0F), 1f));
        TextView refresh = ui.icon("refreshempty", 21, Ui.INK);
        refresh.setContentDescription("刷新直播");
        refresh.setOnClickListener(x -> refresh());
        bar.addView(refresh, new LinearLayout.LayoutParams(ui.d(48.0F), ui.d(52.0F)));
        ui.add(root, bar, 52);
        LinearLayout body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(6.0F), ui.d(16.0F), ui.d(16.0F));
        state = ui.text("", 14, Ui.MUTED, false);
        state.setPadding(ui.d(2.0F), ui.d(10.0F), ui.d(2.0F), ui.d(12.0F));
        ui.add(body, state, -2);
        rows = ui.col();
        ui.add(body, rows, -2);
        // One button serves as retry, reconnect and "load more"; loadMore decides which of these
        // it does.
        more = ui.button("重试", false, this::loadMore);
        more.setVisibility(View.GONE);
        ui.add(body, more, 48);
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bottom = ui.col();
        bottom.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(12.0F));
        start = ui.button("发起直播", true, this::chooseMode);
        // Stays disabled until updateStart sees an authorized reply and a ready control link.
        start.setEnabled(false);
        ui.add(bottom, start, 52);
        ui.gap(bottom, 6);
        ui.add(bottom, ui.button("直播控制台", false, () -> {
            if (!current()) return;
            // The activity is fetched before a possible dismiss, so navigation does not depend on
            // this fragment staying attached.
            MainActivity activity = host();
            if (getShowsDialog()) dismiss();
            activity.openDetail("live-console", LiveConsolePage.scope(group));
        }), 48);
        ui.add(root, bottom, -2);
        return root;
    }

    @Override public void onStart() {
        super.onStart();
        if (getShowsDialog()) {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                // Height is the smaller of 560dp and 4/5 of the screen; for example, 560dp at
                // density 3 is 1680px, and on a 2000px screen min(1680, 1600) gives 1600.
                dialog.getWindow().setLayout(-1, Math.min(ui.d(560.0F), getResources().getDisplayMetrics().heightPixels * 4 / 5));
                PageTheme.dialog(dialog);
            }
        }
        sessions = host().runtime().sessions;
        owner = sessions.capture();
        foreground = true;
        // The listener is registered before the session check, so the removal in onStop always has
        // a matching registration.
        sessions.addListener(this);
        // Without a matching session, rtc is neither observed nor connected.
        if (!current()) {
            state.setText("请登录后重新进入群内直播");
            return;
        }
        rtc.observe(this);
        rtc.connect();
        changed();
    }

    private void closePage() {
        if (getShowsDialog()) dismiss();
        else getFragmentManager().popBackStack();
    }

    private void chooseMode() {
        // The same gates are checked again inside the navigation callback, because state may
        // change while the chooser is open.
        if (!current() || !authorized || !rtc.controlReady()) return;
        String[] options = new String[]{"语音直播", "视频直播"};
        actionDialog = new AlertDialog.Builder(host())
                .setTitle("选择开播方式")
                .setItems(options, (dialog, which) -> GroupLiveNavigation.available(host(),
                        () -> current() && authorized && rtc.controlReady(), null, "结束当前收听并开播？", () -> {
                    if (getShowsDialog()) dismiss();
                    // which == 0 is the first option, voice live.
                    host().show(LivePrepareFragment.create(group, which == 0), true);
                }))
                .setNegativeButton("取消", null)
                .show();
        PageTheme.dialog(actionDialog);
    }

    private void openRoom(JSONObject room) {
        // A room is handled one of three ways: a KTV room with a track opens the KTV page, inside
        // a chat the room goes back to the chat fragment, and otherwise the viewer opens.
        if (!current() || !authorized || !GroupLiveRooms.active(room, group)) return;
        GroupLiveNavigation.available(host(), this::current, room, "切换到这场直播？", () -> {
            if (room.optBoolean("ktv_mode") && !room.optString("ktv_track_id").isEmpty()) {
                MainActivity activity = host();
                if (getShowsDialog()) dismiss();
                activity.show(KtvLivePage.listen(group, "群内点唱",
                        room.optString("id"), room.optString("epoch"),
                        room.optString("ktv_track_id")), true);
            } else if (getTargetFragment() instanceof ChatFragment) {
                ((ChatFragment) getTargetFragment()).selectGroupLive(room);
                dismiss();
            } else {
                host().show(LiveViewerFragment.create(room), true);
            }
        });
    }

    private void refresh() {
        if (!current() || loading) return;
        // When the control link is down, the method asks for a reconnect instead of reading;
        // changed() loads once the link is ready.
        if (!rtc.controlReady()) {
            rtc.retryControlConnection();
            state.setText("正在连接直播服务…");
            return;
        }
        read(true, false);
    }

    private void loadMore() {
        // With no cursor, or after a failed reply, "more" becomes a full reload.
        if (before == null || !authorized || !rtc.controlReady()) {
            refresh();
            return;
        }
        read(false, false);
    }

    private void read(boolean clear, boolean refreshing) {
        if (!current() || loading) return;
        if (!rtc.controlReady()) return;
        // Cancels a pending auto-refresh so it cannot overlap this request. A load-more request
        // does not schedule a new one.
        main.removeCallbacks(refreshTick);
        firstRequested = true;
        loading = true;
        if (!refreshing && ids.isEmpty()) state.setText("正在查找群内直播…");
        int scope = ++generation;
        // A full reload sends no cursor and so asks for the newest page.
        JSONObject request = clear ? null : before;
        rtc.directory(group, request, (ok, value, reason) -> {
            if (!current() || scope != generation) return;
            loading = false;
            // A failed or invalid reply drops every row and the cursor, so the list is never a mix
            // of checked and unchecked pages.
            if (!ok || !validPage(value, request)) {
                authorized = false;
                before = null;
                ids.clear();
                rows.removeAllViews();
                updateStart();
                state.setText("暂时无法获取群内直播，请重试。");
                more.setText("重试");
                more.setVisibility(View.VISIBLE);
                return;
            }
            authorized = true;
            JSONArray items = value.optJSONArray("items");
            // Old rows are replaced only after a valid reply, so they stay visible while a reload
            // is in flight.
            if (clear) {
                ids.clear();
                rows.removeAllViews();
            }
            for (int i = 0; i < items.length(); i++) addRoom(items.optJSONObject(i));
            before = value.optJSONObject("next_before");
            state.setText(ids.isEmpty() ? "群里暂时没有直播" : roomCount(ids.size(), before != null));
            more.setText("查看更多直播");
            more.setVisibility(before == null ? View.GONE : View.VISIBLE);
            updateStart();
            // Only a successful full reload queues the next tick, so a failure ends the 10-second
            // chain.
            if (clear) main.postDelayed(refreshTick, 10_000);
        });
    }

    /**
     * For example, count 30 with more pages gives the formatted "30" followed by "+ 场直播中".
     */
    static String roomCount(int count, boolean more) {
        return DisplayNumbers.plain(Integer.toString(count)) + (more ? "+ 场直播中" : " 场直播中");
    }

    private void addRoom(JSONObject room) {
        ids.add(room.optString("id"));
        boolean voice = RtcSessionController.audioLive(room);
        // owner was captured in onStart, and this only runs while current() holds.
        boolean mine = owner.stamp.uid.equals(room.optString("owner_uid"));
        // Marks the room this device is already in, which changes the button text to "return".
        boolean current = GroupLiveRooms.key(room).equals(rtc.liveRoomScope());
        String host = hostName(room, mine);
        String title = room.optString("title").trim();
        // An empty title or a generic default title is replaced by the host name. With no profile
        // and owner_uid 42, the title becomes "主播 42" and the supporting line leaves the host out,
        // giving "语音直播 · 3 人收听".
        if (title.isEmpty() || title.equals("群直播") || title.equals("群语音直播")) title = host;
        String kind = room.optBoolean("ktv_mode") ? "热爱KTV" : voice ? "语音直播" : "视频直播";
        String viewers = DisplayNumbers.plain(Integer.toString(room.optInt("viewer_count")));
        String supporting = (title.equals(host) ? "" : host + " · ")
                + kind + " · " + viewers + (voice ? " 人收听" : " 人观看");
        LinearLayout card = NativeMessageUi.group(ui);
        LinearLayout item = ui.item(title, supporting, voice ? "mic" : "videocam", () -> openRoom(room));
        item.setContentDescription(title + "，" + supporting + "，" + (current ? "当前直播" : voice ? "收听" : "观看"));
        ui.add(card, item, -2);
        LinearLayout actions = ui.row();
        Button share = ui.button("分享", false, () -> {
            if (!current() || !authorized) return;
            if (getShowsDialog()) dismiss();
            host().show(LiveShareFragment.create(room), true);
        });
        Button open = ui.button(current ? "返回直播" : voice ? "收听" : "观看",
                true, () -> openRoom(room));
        actions.addView(share, new LinearLayout.LayoutParams(0, ui.d(46.0F), 1f));
        LinearLayout.LayoutParams join = new LinearLayout.LayoutParams(0, ui.d(46.0F), 1f);
        join.leftMargin = ui.d(8.0F);
        actions.addView(open, join);
        ui.add(card, actions, 46);
        ui.gap(card, 4);
        ui.add(rows, card, -2);
        ui.gap(rows, 10);
    }

    private String hostName(JSONObject room, boolean mine) {
        if (mine) return "我";
        JSONObject profile = room.optJSONObject("owner_profile");
        String uid = room.optString("owner_uid");
        // The profile name is used only when the profile's user_id matches owner_uid; otherwise
        // the uid is shown.
        String name = profile != null && uid.equals(profile.optString("user_id"))
                ? profile.optString("display_name").trim() : "";
        return name.isEmpty() ? "主播 " + uid : name;
    }

    /**
     * A page is accepted only if it matches this group, has a boolean has_more and holds at most
     * 30 active rooms. Rooms must have unique ids, and on a continuation page none may be shown
     * already. owner_uid must be in 1..2^53-1, revision must be positive and viewer_count must be
     * present and non-negative. Each room must be strictly older than the one before it, starting
     * from the cursor that was sent.
     */
    private boolean validPage(JSONObject page, JSONObject previousBefore) {
        if (page == null || page.optLong("group_id") != group
                || !(page.opt("has_more") instanceof Boolean)) return false;
        JSONArray items = page.optJSONArray("items");
        if (items == null || items.length() > 30) return false;
        JSONObject previous = previousBefore;
        Set<String> local = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject room = items.optJSONObject(i);
            if (!GroupLiveRooms.active(room, group)) return false;
            String id = room.optString("id");
            long created = room.optLong("created_at");
            long owner = room.optLong("owner_uid");
            if (!RtcDirectoryCursor.valid(id, created) || !local.add(id)
                    || previousBefore != null && ids.contains(id)
                    || owner <= 0 || owner > 9_007_199_254_740_991L
                    || room.optLong("revision") <= 0 || room.optInt("viewer_count", -1) < 0) return false;
            if (previous != null && !RtcDirectoryCursor.older(
                    id, created, previous.optString("id"), previous.optLong("created_at"))) return false;
            previous = room;
        }
        JSONObject next = page.optJSONObject("next_before");
        // When has_more is true, next_before must equal the last room's id and created_at; when it
        // is false, next_before must be null. The length check runs first, so previous is then the
        // last item.
        return page.optBoolean("has_more")
                ? items.length() > 0 && next != null
                && next.optString("id").equals(previous.optString("id"))
                && next.optLong("created_at") == previous.optLong("created_at")
                : page.isNull("next_before");
    }

    private void updateStart() {
        // start is null after onDestroyView, so this check keeps late calls harmless.
        if (start != null) start.setEnabled(authorized && current() && rtc.controlReady());
    }

    /**
     * Called on both session and rtc changes. Losing the session raises generation so an in-flight
     * reply is dropped.
     */
    @Override public void changed() {
        if (!foreground || state == null) return;
        if (!current()) {
            generation++;
            authorized = false;
            loading = false;
            ids.clear();
            rows.removeAllViews();
            state.setText("登录已变化，请重新进入群内直播");
            updateStart();
            return;
        }
        if (rtc.controlReady()) {
            if (!firstRequested) read(true, false);
        } else {
            // Clearing this lets the next ready state trigger a fresh first load after a
            // reconnect.
            firstRequested = false;
            if (ids.isEmpty()) state.setText("正在连接直播服务…");
            more.setText("重新连接");
            more.setVisibility(View.VISIBLE);
        }
        updateStart();
    }

    @Override public void incoming() {}

    @Override public void onStop() {
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        // Resets every piece of load state so the next onStart begins from an empty list. Raising
        // generation drops replies still in flight, and removing all handler messages stops the
        // refresh chain.
        foreground = false;
        generation++;
        authorized = false;
        firstRequested = false;
        loading = false;
        before = null;
        ids.clear();
        if (rows != null) rows.removeAllViews();
        main.removeCallbacksAndMessages(null);
        rtc.detach(this);
        if (sessions != null) sessions.removeListener(this);
        owner = null;
        super.onStop();
    }

    @Override public void onDestroyView() {
        // Views are nulled here; current() and changed() test state for null before they touch any
        // view.
        state = null;
        rows = null;
        more = null;
        start = null;
        super.onDestroyView();
    }
}
