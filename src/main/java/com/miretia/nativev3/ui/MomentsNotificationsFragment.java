/*
 * Shows a paged list of moments interactions (likes, comments and replies) for the session
 * captured when the view is built, keeps the first 25 rows as a disk snapshot and marks displayed
 * unread items as read. onCreateView builds the list and calls restore(), which fills empty rows
 * from a snapshot under a day old; onResume then calls load(true), and scrolling near the end or
 * tapping the footer fetches later pages. Asynchronous results are dropped when the captured
 * session or the generation counter no longer matches; onPause, onDestroyView and changed() bump
 * that counter. Read state flows to MomentsUnreadWatch from both ack and load, and readRevision
 * keeps a stale unread count from overriding a newer acknowledgement.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsNotificationsFragment extends Fragment implements SessionManager.Listener {
    private MainActivity host;
    private Ui ui;
    /**
     * Captured in onCreateView; network, disk, avatar and thumbnail callbacks compare it with the
     * current session before touching the UI.
     */
    private SessionManager.Capture owner;
    private MomentsMedia media;
    private final List<JSONObject> rows = new ArrayList<JSONObject>();
    private BaseAdapter adapter;
    private ListView list;
    private TextView footer;
    private Parcelable position;
    private boolean active;
    /**
     * Set by a row tap so a second tap cannot open the detail page twice; onResume clears it.
     */
    private boolean opening;
    private boolean loading;
    private boolean more;
    /**
     * Set once a server page is accepted, so a disk snapshot that arrives later cannot replace
     * fresher rows.
     */
    private boolean loadedSnapshot;
    /**
     * Kept on the instance so openInteractions runs at most once even when the view is recreated
     * from the back stack.
     */
    private boolean boundaryOpened;
    private boolean started;
    /**
     * load callbacks capture this value, and current() rejects them once pause, view destruction
     * or a session change has incremented it.
     */
    private int generation;
    /**
     * Incremented by every ack; load reports the server's unread count only if no ack happened
     * while its request was in flight.
     */
    private long readRevision;
    /**
     * Cursor sent as before_id for the next page; reset loads send "0" regardless of this value.
     */
    private String before = "0";

    /**
     * With boundary_consumed set, onCreateView skips MomentsUnreadWatch.openInteractions.
     */
    static MomentsNotificationsFragment afterConsumption() {
        MomentsNotificationsFragment fragment = new MomentsNotificationsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("boundary_consumed", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Gate for load callbacks: the fragment must be active, attached, in the same generation and
     * still on the captured session.
     */
    private boolean current(int expected) {
        return active && isAdded() && generation == expected && host.runtime().sessions.current(owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // The capture happens before the listener is added, so changed() always has an owner to
        // compare against.
        owner = host.runtime().sessions.capture();
        host.runtime().sessions.addListener(this);
        active = true;
        if (!boundaryOpened) {
            boundaryOpened = true;
            if (getArguments() == null || !getArguments().getBoolean("boundary_consumed", false)) {
                MomentsUnreadWatch.openInteractions(host, owner);
            }
        }
        media = new MomentsMedia(host);
        LinearLayout root = ui.col();
        root.setBackgroundColor(Ui.SURFACE);
        ui.add(root, ui.pageHeader("互动消息", () -> getFragmentManager().popBackStack()), 48);
        list = new ListView(host);
        list.setDivider(null);
        list.setBackgroundColor(Ui.SURFACE);
        list.setCacheColorHint(0);
        footer = ui.text("", 13, Ui.MUTED, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(ui.d(16.0F), ui.d(16.0F), ui.d(16.0F), ui.d(16.0F));
        // With no rows the retry does a full reset load; otherwise it asks for the next page using
        // the stored cursor.
        footer.setOnClickListener(view -> load(rows.isEmpty()));
        list.addFooterView(footer, null, false);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int index) {
                return rows.get(index);
            }

            @Override
            public long getItemId(int index) {
                return rows.get(index).optLong("id");
            }

            @Override
            public boolean hasStableIds() {
                // Stable ids let the ListView keep item identity across notifyDataSetChanged when
                // rows are merged or reordered.
                return true;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                // convertView is ignored, so each bind builds a fresh row and restarts its avatar
                // and thumbnail loads.
                return row(rows.get(index));
            }
        };
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // total includes the footer view; with 30 rows (total 31), first 20 and 9 visible
                // gives 29 >= 29, so the next page is requested.
                if (visible > 0 && first + visible >= total - 2 && more && !loading) {
                    load(false);
                }
            }
        });
        // Zero height with weight 1 lets the list take all space below the 48-unit header.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Runs after the adapter is attached so a snapshot read from disk can be shown
        // immediately.
        restore();
        return root;
    }

    private View row(JSONObject item) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        row.setPadding(ui.d(16.0F), ui.d(14.0F), ui.d(16.0F), ui.d(14.0F));
        PublicAvatarView avatar = new PublicAvatarView(host, ui, 5);
        row.addView(avatar, new LinearLayout.LayoutParams(ui.d(44.0F), ui.d(44.0F)));
        // The supplier lets the avatar loader discard its result once the fragment is paused or
        // the session has switched.
        avatar.loadIdentity(host.runtime().api.socketClient(), item.optString("actor_id"), item.optString("avatar"),
                () -> active && host.runtime().sessions.current(owner));
        LinearLayout center = ui.col();
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, -2, 1f);
        centerParams.leftMargin = ui.d(12.0F);
        centerParams.rightMargin = ui.d(12.0F);
        row.addView(center, centerParams);
        TextView name = ui.text(MessagingStyle.identityName(item.optString("actor_id"), item.optString("actor_name")), 16,
                -7355137, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(center, name, 23);
        String kind = item.optString("kind");
        String text = interactionText(item);
        TextView message = ui.text(text, 15, Ui.INK, false);
        message.setMaxLines(3);
        message.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(center, message, -2);
        ui.gap(center, 6);
        String rawTime = item.optString("created_at");
        // Values of at least 16 characters show only characters 5 through 15; shorter values are
        // shown whole, and the full text goes to the content description.
        TextView time = ui.text(rawTime.length() >= 16 ? rawTime.substring(5, 16) : rawTime, 12, Ui.MUTED,
                false);
        time.setContentDescription(rawTime);
        ui.add(center, time, -2);
        JSONArray media = item.optJSONArray("media");
        // Only the first media entry is shown, as a 60-unit cropped square with a play icon for
        // video mime types; posts without media show their text in the same square.
        if (media != null && media.length() > 0) {
            JSONObject first = media.optJSONObject(0);
            FrameLayout thumb = new FrameLayout(host);
            ImageView image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(-1, -1));
            this.media.image(image, first.optString("id"), true,
                    () -> active && host.runtime().sessions.current(owner));
            if (first.optString("mime").startsWith("video/")) {
                thumb.addView(SocialStyle.icon(host, ui, "play", 24, 0xffffffff),
                        new FrameLayout.LayoutParams(ui.d(24.0F), ui.d(24.0F), Gravity.CENTER));
            }
            row.addView(thumb, new LinearLayout.LayoutParams(ui.d(60.0F), ui.d(60.0F)));
        } else {
            TextView snapshot = ui.text(item.optString("post_content"), 12, Ui.MUTED, false);
            snapshot.setMaxLines(3);
            snapshot.setEllipsize(TextUtils.TruncateAt.END);
            snapshot.setPadding(ui.d(5.0F), ui.d(4.0F), ui.d(5.0F), ui.d(4.0F));
            snapshot.setBackgroundColor(0xff242424);
            row.addView(snapshot, new LinearLayout.LayoutParams(ui.d(60.0F), ui.d(60.0F)));
        }
        ui.touch(row, Ui.SURFACE, 0);
        row.setContentDescription(name.getText() + "，" + text);
        // The tap acknowledges just this notification as read before opening the post, and opening
        // stays true until onResume so repeated taps are ignored.
        row.setOnClickListener(view -> {
            if (!active || opening || !host.runtime().sessions.current(owner)) {
                return;
            }
            opening = true;
            ack(new JSONArray().put(item.optString("id")));
            host.show(MomentsFragment.detail(item.optString("post_id")), true);
        });
        LinearLayout wrapper = ui.col();
        ui.add(wrapper, row, -2);
        ui.line(wrapper);
        return wrapper;
    }

    /**
     * A missing context counts as "own". kind "like" with context "liked" gives the liked-post
     * phrase; "reply" always uses the reply prefix; any other kind is treated as a comment whose
     * prefix depends on context. Every non-like text ends with the comment field.
     */
    static String interactionText(JSONObject item) {
        String kind = item.optString("kind");
        boolean liked = item.optString("context", "own").equals("liked");
        if (kind.equals("like")) {
            return liked ? "赞了你赞过的动态" : "赞了你的动态";
        }
        return (kind.equals("reply") ? "回复你：" : (liked ? "评论了你赞过的动态：" : "评论：")) + item.optString("comment");
    }

    /**
     * A reset asks for the first page and merges the old rows in below it; otherwise the page
     * after the stored cursor is appended. The loading flag prevents overlapping requests.
     */
    private void load(boolean reset) {
        if (!active || owner == null || !host.runtime().sessions.current(owner) || loading) {
            return;
        }
        loading = true;
        int expected = generation;
        long expectedReadRevision = readRevision;
        footer.setText("");
        host.runtime().api.post("api_moments_v3.php", "notifications", MomentsFragment.fields(
                        "before_id", reset ? "0" : before, "include_liked", "1"), result -> {
            // A stale callback leaves loading set; onPause has already cleared it for the next
            // resume.
            if (!current(expected)) {
                return;
            }
            loading = false;
            if (result.status != LegacyApiClient.Status.SUCCESS || !valid(result.data)) {
                footer.setText("暂未加载，点击重试");
                return;
            }
            JSONArray page = result.data.optJSONArray("items");
            if (page == null) {
                footer.setText("消息暂不可用，点击重试");
                return;
            }
            loadedSnapshot = true;
            if (reset) {
                // Only first-page results update the inbox state held by MomentsUnreadWatch.
                MomentsUnreadWatch.inboxLoaded(host, owner, result.data);
            }
            // Scroll state is captured before rows change so a reset can put the user back where
            // they were.
            Parcelable pinnedPosition = list.onSaveInstanceState();
            // Previous rows are kept aside only on reset; for paging this list is empty and
            // nothing is merged back.
            List<JSONObject> restored = reset ? new ArrayList<>(rows) : Collections.<JSONObject>emptyList();
            String restoredBefore = before;
            boolean restoredMore = more;
            if (reset) {
                rows.clear();
            }
            // Seeds duplicate detection with the rows still present, which on reset is none.
            Set<String> seen = new HashSet<String>();
            for (JSONObject row : rows) {
                seen.add(row.optString("id"));
            }
            JSONArray readIds = new JSONArray();
            // Tracks the smallest valid id in the page so older cached rows can be placed below
            // it.
            long bottom = Long.MAX_VALUE;
            for (int index = 0; index < page.length(); index++) {
                JSONObject item = page.optJSONObject(index);
                // Ids must be 1 to 18 digits without a leading zero, so optLong cannot overflow;
                // entries failing this are dropped entirely.
                if (item != null && item.optString("id").matches("[1-9][0-9]{0,17}")) {
                    bottom = Math.min(bottom, item.optLong("id"));
                    if (seen.add(item.optString("id"))) {
                        rows.add(item);
                    }
                    if (item.optBoolean("unread")) {
                        readIds.put(item.optString("id"));
                    }
                }
            }
            // Old rows are re-added only if strictly older than the page's smallest id and the
            // page is non-empty: with page ids 100 down to 81, an old row 80 is appended and an
            // old row 85 is dropped.
            for (JSONObject row : restored) {
                if (row.optLong("id") < bottom && page.length() > 0 && seen.add(row.optString("id"))) {
                    rows.add(row);
                }
            }
            // When more than 25 rows were shown before a reset, the merged list reaches past the
            // new page, so the previous cursor and has-more flag are kept; otherwise the server's
            // values apply.
            more = restored.size() > 25 ? restoredMore
                    : result.data.optBoolean("has_more");
            before = restored.size() > 25 ? restoredBefore
                    : result.data.optString("next_before", "0");
            adapter.notifyDataSetChanged();
            if (!restored.isEmpty()) {
                // Only reset loads that merged old rows restore the scroll position; appended
                // pages keep the position the list already has.
                list.onRestoreInstanceState(pinnedPosition);
            }
            footer.setText(rows.isEmpty() ? "暂无互动消息" : (more ? "查看更多" : ""));
            // Skipped if an ack ran during the request, since the server count predates that
            // acknowledgement.
            if (expectedReadRevision == readRevision) {
                MomentsUnreadWatch.interactionsRead(host, owner, result.data.optLong("unread_count"));
            }
            save();
            // Unread ids in the page are acknowledged after saving; ack marks the rows read and
            // saves again.
            if (readIds.length() > 0) {
                ack(readIds);
            }
        });
    }

    /**
     * A response is accepted only with the expected schema tag and an owner_uid equal to the
     * captured session's uid.
     */
    private boolean valid(JSONObject data) {
        return data != null && "miretia-moments-notifications-v1".equals(data.optString("schema"))
                && owner.stamp.uid.equals(data.optString("owner_uid"));
    }

    /**
     * Marks ids read locally and in MomentsUnreadWatch; empty input or a switched session does
     * nothing and leaves readRevision unchanged.
     */
    private void ack(JSONArray ids) {
        if (ids.length() == 0 || owner == null || !host.runtime().sessions.current(owner)) {
            return;
        }
        readRevision++;
        MomentsUnreadWatch.interactionsDisplayed(host, owner, ids);
        Set<String> read = new HashSet<String>();
        for (int index = 0; index < ids.length(); index++) {
            read.add(ids.optString(index));
        }
        for (JSONObject row : rows) {
            if (read.contains(row.optString("id"))) {
                // A failure to update one row is ignored and the remaining rows are still
                // processed.
                try {
                    row.put("unread", false);
                } catch (Exception ignored) {
                }
            }
        }
        save();
    }

    /**
     * Serializes up to 25 rows plus a timestamp on the calling thread, then writes them on the
     * disk executor only if the session is still current.
     */
    private void save() {
        if (owner == null) {
            return;
        }
        try {
            JSONArray items = new JSONArray();
            for (int index = 0; index < Math.min(25, rows.size()); index++) {
                items.put(rows.get(index));
            }
            // Building the string here fixes the snapshot, so later row changes do not alter what
            // is written.
            String raw = new JSONObject().put("at", System.currentTimeMillis()).put("items", items).toString();
            SessionManager.Capture saved = owner;
            host.runtime().chatDisk.execute(() -> {
                if (!host.runtime().sessions.current(saved)) {
                    return;
                }
                try {
                    new SupportTextDraftStore(host.runtime().storageContext(), saved.stamp.uid,
                            "moments_notifications").save(new JSONObject(raw));
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the snapshot on the disk executor; it is applied only if its age is between 0 and
     * 86,400,000 ms (one day), so future timestamps are rejected too.
     */
    private void restore() {
        SessionManager.Capture saved = owner;
        if (saved == null) {
            return;
        }
        host.runtime().chatDisk.execute(() -> {
            try {
                JSONObject draft = new SupportTextDraftStore(host.runtime().storageContext(), saved.stamp.uid,
                        "moments_notifications").load();
                JSONArray items = draft.optJSONArray("items");
                long age = System.currentTimeMillis() - draft.optLong("at");
                if (age >= 0 && age <= 86_400_000L && items != null) {
                    host.runOnUiThread(() -> {
                        // Skipped once a server page has loaded, rows are non-empty or the session
                        // changed, so the snapshot only fills an empty list.
                        if (active && isAdded() && !loadedSnapshot && host.runtime().sessions.current(saved)
                                && rows.isEmpty()) {
                            for (int index = 0; index < Math.min(25,
                                    items.length()); index++) {
                                if (items.optJSONObject(index) != null) {
                                    rows.add(items.optJSONObject(index));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Saves scroll position, deactivates and bumps generation so in-flight loads are discarded;
     * clearing loading lets the next resume start a fresh load.
     */
    @Override
    public void onPause() {
        if (list != null) {
            position = list.onSaveInstanceState();
        }
        active = false;
        generation++;
        loading = false;
        if (media != null) {
            media.close();
        }
        super.onPause();
    }

    /**
     * When returning from a pause, media is recreated and the saved scroll restored; in every case
     * with a matching session, the first page is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        opening = false;
        if (host == null || owner == null || !host.runtime().sessions.current(owner)) {
            return;
        }
        if (!active) {
            active = true;
            media = new MomentsMedia(host);
            adapter.notifyDataSetChanged();
            if (position != null) {
                list.onRestoreInstanceState(position);
            }
        }
        if (!started) {
            started = true;
        }
        load(true);
    }

    /**
     * The listener is removed here because onCreateView adds it again whenever the view is
     * rebuilt.
     */
    @Override
    public void onDestroyView() {
        active = false;
        generation++;
        if (media != null) {
            media.close();
        }
        if (host != null) {
            host.runtime().sessions.removeListener(this);
        }
        super.onDestroyView();
    }

    /**
     * owner is not recaptured, so after a session switch the fragment stays inactive, its list
     * emptied, and load and ack keep refusing work.
     */
    @Override
    public void changed() {
        if (host != null && !host.runtime().sessions.current(owner)) {
            rows.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            active = false;
            generation++;
        }
    }
}
