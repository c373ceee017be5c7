/*
 * Home-screen section that shows up to two active live rooms found in the account's groups. On
 * attach it fetches the first page of own groups and keeps at most 20 ids. Once the RTC control
 * channel is ready, it asks for each group's directory one at a time. It collects validated live
 * entries until two are found or the groups run out, then draws cards. changed() resets everything
 * when the section stops being current, reloads after such a reset, or resumes the directory walk.
 * A generation counter, bumped on every reset and on detach, discards late replies from earlier
 * passes.
 */
package com.miretia.nativev3.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live entry section with up to two directory-validated live cards from the account's groups. */
final class LiveHomeSection extends LinearLayout implements RtcSessionController.Observer,
        SessionManager.Listener {
    private final MainActivity host;
    private final Ui ui;
    /**
     * Supplied by the host page; current() requires it too, so the section goes idle whenever its
     * page is not current.
     */
    private final BooleanSupplier pageCurrent;
    private final SessionManager sessions;
    /**
     * Account snapshot taken at construction; the section never adopts a later account.
     */
    private final SessionManager.Capture owner;
    private final RtcSessionController rtc;
    private final LinearLayout cards;
    private final TextView state;
    /**
     * groupsLoaded means ids are ready, reading means one directory request is pending, started
     * means the walk has begun, and stale means state was wiped while not current, so the next
     * current changed() reloads.
     */
    private boolean attached, groupsLoaded, reading, started, stale;
    /**
     * index is the position in groups of the next directory to read.
     */
    private int generation, index;
    /**
     * Up to 20 positive, distinct group ids from the first page of own groups.
     */
    private final List<Long> groups = new ArrayList<>();
    /**
     * At most two validated live directory entries, in the order found.
     */
    private final List<JSONObject> rooms = new ArrayList<>();

    LiveHomeSection(MainActivity host, BooleanSupplier pageCurrent) {
        super(host);
        this.host = host;
        ui = new Ui(host);
        this.pageCurrent = pageCurrent;
        sessions = host.runtime().sessions;
        owner = sessions.capture();
        rtc = host.runtime().rtc;
        setOrientation(VERTICAL);
        setPadding(ui.d(12.0F), ui.d(14.0F), ui.d(12.0F), ui.d(8.0F));
        LinearLayout head = ui.row();
        TextView dot = ui.text("•", 22, 0xFFFF6A00, true);
        head.addView(dot, new LayoutParams(ui.d(18.0F), ui.d(40.0F)));
        TextView title = ui.text("正在直播", 19, 0xFFD6D6D6, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(title, new LayoutParams(0, ui.d(40.0F), 1.0F));
        // Both this button and the footer link recheck current() at tap time.
        Button start = ui.button("开直播", true, () -> {
            if (current()) host.show(new LiveGroupSelectionFragment(), true);
        });
        start.setTextSize(14.0F);
        head.addView(start, new LayoutParams(ui.d(112.0F), ui.d(40.0F)));
        addView(head);
        cards = ui.row();
        LayoutParams gap = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        gap.topMargin = ui.d(12.0F);
        addView(cards, gap);
        state = ui.text("", 12, 0xFF909090, false);
        state.setVisibility(GONE);
        // The status line hides itself whenever its text is empty, so setText("") is how the code
        // clears it.
        state.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                state.setVisibility(text.length() == 0 ? GONE : VISIBLE);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        state.setPadding(0, ui.d(8.0F), 0, ui.d(8.0F));
        addView(state);
        TextView more = ui.text("查看群内直播 ›", 13, 0xFF909090, false);
        more.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        more.setContentDescription("查看群内直播");
        more.setOnClickListener(v -> {
            if (current()) host.show(new LiveGroupSelectionFragment(), true);
        });
        addView(more, new LayoutParams(LayoutParams.MATCH_PARENT, ui.d(32.0F)));
    }

    /**
     * Every callback and tap bails out unless the section is attached, on the captured account and
     * on a current page.
     */
    private boolean current() {
        return attached && owner != null && sessions.current(owner) && pageCurrent.getAsBoolean();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        sessions.addListener(this);
        rtc.observe(this);
        // Listeners are registered even when not current, so a later changed() can still start
        // loading.
        if (!current()) return;
        loadGroups();
        // Groups are requested before connecting; readNext waits until controlReady() reports
        // true.
        rtc.connect();
    }

    /**
     * Starts a fresh pass: bumps generation, resets all walk state and requests own groups without
     * a cursor.
     */
    private void loadGroups() {
        final int pass = ++generation;
        stale = false;
        groupsLoaded = false;
        reading = false;
        started = false;
        index = 0;
        groups.clear();
        rooms.clear();
        cards.removeAllViews();
        state.setText("");
        host.runtime().api.post("api_account_v3.php", "own_groups", Collections.emptyMap(), result -> {
            if (!current() || pass != generation) return;
            try {
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    throw new IllegalArgumentException();
                }
                OwnGroups.GroupsPage page = new OwnGroups.GroupsPage(result.data, owner.stamp.uid);
                for (OwnGroups.Group group : page.items) {
                    long id = Long.parseLong(group.id);
                    // A non-numeric id also throws, from parseLong. For ids 5, 9, 5 the third
                    // throws, and groups keeps [5, 9], but groupsLoaded stays false, so no
                    // directory is read.
                    if (id <= 0 || groups.contains(id)) throw new IllegalArgumentException();
                    groups.add(id);
                    // Stops collecting at 20 ids even if the page holds more.
                    if (groups.size() == 20) break;
                }
                groupsLoaded = true;
                if (groups.isEmpty()) state.setText("暂无可访问的群内直播");
                else readNext();
            } catch (Exception ignored) {
                state.setText("直播列表暂未读取，稍后可从群聊进入。");
            }
        });
    }

    /** Reads group directories one at a time until two live rooms are found, then draws them. */
    private void readNext() {
        // Guarantees at most one directory request at a time.
        if (!current() || !groupsLoaded || reading) return;
        // While control is not ready the walk waits without advancing index, so a later call
        // resumes from the same group.
        if (!rtc.controlReady()) {
            state.setText("");
            return;
        }
        // Ends the walk once the groups run out or two rooms are held; if the first group yields
        // two rooms, the second group is never read.
        if (index >= groups.size() || rooms.size() >= 2) {
            draw();
            return;
        }
        // index advances before the reply, so a failed group is skipped rather than retried.
        started = true;
        reading = true;
        long group = groups.get(index++);
        final int pass = generation;
        rtc.directory(group, null, (ok, data, denied) -> {
            if (!current() || pass != generation) return;
            reading = false;
            if (ok && data != null) {
                JSONArray directory = data.optJSONArray("items");
                // The reply must name the requested group and hold at most 30 items; otherwise the
                // walk halts with a message and nothing is drawn.
                if (data.optLong("group_id") != group || directory == null
                        || directory.length() > 30) {
                    state.setText("直播列表暂未完整读取，请从原群重试。");
                    return;
                }
                List<JSONObject> live = new ArrayList<>();
                for (int position = 0; position < directory.length(); position++) {
                    JSONObject item = directory.optJSONObject(position);
                    // Each entry must be a live, active room of this group with a 32-hex id and
                    // epoch, a positive owner and a non-negative viewer count; one bad entry
                    // rejects the whole directory and halts the walk.
                    if (item == null || item.optLong("group_id") != group
                            || !"live".equals(item.optString("mode"))
                            || !"active".equals(item.optString("status"))
                            || !item.optString("id").matches("[a-f0-9]{32}")
                            || !item.optString("epoch").matches("[a-f0-9]{32}")
                            || item.optLong("owner_uid") <= 0
                            || item.optInt("viewer_count", -1) < 0) {
                        state.setText("直播状态暂未完整核对，请从原群查看。");
                        return;
                    }
                    live.add(item);
                }
                // Takes only enough to fill two slots; with one room already held and three new
                // ones, only the first new one is added.
                for (JSONObject item : live) {
                    if (rooms.size() == 2) break;
                    rooms.add(item);
                }
                readNext();
                return;
            }
            // A failed or denied directory moves on to the next group; after the last group with
            // no rooms, a message is shown instead of drawing.
            if (index >= groups.size() && rooms.isEmpty()) {
                state.setText("暂未读取到可访问的直播，可从原群查看。");
                return;
            }
            readNext();
        });
    }

    /**
     * Rebuilds the cards from rooms; each card requests its owner's profile separately and loads
     * the avatar only if the returned id matches owner_uid.
     */
    private void draw() {
        if (!current()) return;
        cards.removeAllViews();
        state.setText(rooms.isEmpty() ? "当前列表暂无正在直播" : "");
        for (int position = 0; position < rooms.size(); position++) {
            JSONObject item = rooms.get(position);
            // Read as a string so it can be sent as target_user_id and compared with the profile
            // id.
            String owner = item.optString("owner_uid");
            LinearLayout card = ui.col();
            FrameLayout cover = new FrameLayout(host);
            PublicAvatarView avatar = new PublicAvatarView(host, ui, 8);
            avatar.setContentDescription("主播头像");
            cover.addView(avatar, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView badge = ui.text("直播中", 11, 0xFF111111, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(ui.bg(0xFFFF6A00, 6, false));
            FrameLayout.LayoutParams stamp = new FrameLayout.LayoutParams(ui.d(52.0F), ui.d(22.0F),
                    Gravity.TOP | Gravity.START);
            stamp.setMargins(ui.d(6.0F), ui.d(6.0F), 0, 0);
            cover.addView(badge, stamp);
            ui.add(card, cover, 148);
            String title = item.optString("title", "");
            if (title.isEmpty()) title = "群内直播";
            TextView name = ui.text(title, 14, 0xFFD6D6D6, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(card, name, 28);
            ui.add(card, ui.text(item.optInt("viewer_count") + "人观看", 12,
                    0xFF909090, false), 22);
            card.setContentDescription("进入直播，" + title);
            card.setOnClickListener(v -> {
                if (current()) host.show(LiveViewerFragment.create(item), true);
            });
            LayoutParams card_params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F);
            if (position > 0) card_params.leftMargin = ui.d(12.0F);
            cards.addView(card, card_params);
            host.runtime().dashboard.post("api_app.php", "get_user_profile_by_uid",
                    Collections.singletonMap("target_user_id", owner), result -> {
                if (!current() || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    return;
                }
                JSONObject profile = result.data.optJSONObject("user");
                // Falls back to the top-level data when there is no nested user object.
                if (profile == null) profile = result.data;
                if (owner.equals(profile.optString("id"))) {
                    avatar.load(host.runtime().api.socketClient(), profile.optString("avatar"),
                            LiveHomeSection.this::current);
                }
            });
        }
        // An equal-weight filler keeps a lone card at half width.
        if (rooms.size() == 1) {
            cards.addView(new View(host), new LayoutParams(0, 1, 1.0F));
        }
    }

    @Override public void changed() {
        if (!attached) return;
        // Losing currency wipes all state and marks it stale; the generation bump drops any
        // pending reply.
        if (!current()) {
            generation++;
            stale = true;
            groupsLoaded = false;
            reading = false;
            started = false;
            index = 0;
            groups.clear();
            rooms.clear();
            cards.removeAllViews();
            state.setText("");
            return;
        }
        // A pass cleared while not current loads its groups again.
        if (stale) {
            loadGroups();
            return;
        }
        // Resumes a walk that waited for control readiness (not started), or one that halted on a
        // rejected directory with groups and room slots left.
        if (groupsLoaded && !reading && (!started || index < groups.size() && rooms.size() < 2)) {
            readNext();
        }
    }
    @Override public void incoming() {}
    /**
     * Detach drops pending replies but keeps groups and rooms; reattaching calls loadGroups from
     * onAttachedToWindow when current.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;
        generation++;
        reading = false;
        sessions.removeListener(this);
        rtc.detach(this);
        super.onDetachedFromWindow();
    }
}
