/*
 * Shows the signed-in account's own groups as cards, loaded page by page from the account API, and
 * opens a group's live directory when a card is tapped. onCreateView builds the views and captures
 * the owning session. onStart registers for session changes and starts the first read. Each read
 * sends the saved cursor as before_id and appends the returned page. A generation counter ties
 * each reply to the request that sent it, so clear(), onStop() and onDestroyView() drop late
 * replies by bumping it. A session switch away from the captured owner wipes the list.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Lists the account's own groups, page by page, to open a group's live directory. */
public final class LiveGroupSelectionFragment extends Fragment implements SessionManager.Listener {
    private SessionManager sessions;
    /**
     * Session snapshot taken when the view is built; every check compares the live session against
     * it, so the fragment never adopts a later account.
     */
    private SessionManager.Capture owner;
    private Ui ui;
    private LinearLayout body, rows;
    private TextView state;
    private Button more;
    /**
     * hasMore starts true so the first read is allowed, and loading blocks overlapping requests.
     */
    private boolean foreground, loading, hasMore = true;
    /**
     * Cursor taken from the last page's next value and sent as before_id; null means the first
     * page.
     */
    private String before;
    /**
     * Bumped for each request and on every reset; a reply whose pass no longer matches is ignored.
     */
    private int generation;
    /**
     * Ids already shown, used to reject any page that repeats one of them.
     */
    private final Set<String> ids = new HashSet<>();

    private MainActivity host() { return (MainActivity) getActivity(); }

    /**
     * True only while started, added, with views alive and the session still matching owner; it
     * gates reads, replies and card taps.
     */
    private boolean current() {
        return foreground && isAdded() && state != null && sessions != null
                && sessions.current(owner);
    }

    /**
     * Resets paging so the next read starts from the first page, and bumps generation so an
     * in-flight reply is dropped; the button stays visible for a retry.
     */
    private void clear() {
        generation++;
        loading = false;
        before = null;
        hasMore = true;
        ids.clear();
        if (rows != null) rows.removeAllViews();
        if (more != null) {
            more.setText("重新读取本人群聊");
            more.setVisibility(View.VISIBLE);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle state) {
        ui = new Ui(getActivity());
        sessions = host().runtime().sessions;
        // Captured once per view, before any request uses owner.stamp.uid.
        owner = sessions.capture();
        body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(24.0F));
        body.setBackgroundColor(0xFF111111);
        ui.add(body, ui.pageHeader("群内直播", () -> getFragmentManager().popBackStack()), 48);
        this.state = ui.status(body, "");
        rows = ui.col();
        ui.add(body, rows, ViewGroup.LayoutParams.WRAP_CONTENT);
        more = ui.button("读取本人群聊", false, this::read);
        ui.add(body, more, 48);
        return ui.scroll(body);
    }

    @Override public void onStart() {
        super.onStart();
        foreground = true;
        sessions.addListener(this);
        // If the account changed while stopped, the list is cleared instead of read.
        if (!current()) {
            clear();
            state.setText("账号已变化，请从消息页重新进入");
            return;
        }
        // After onStop's clear(), before is null and hasMore is true, so each restart reloads from
        // the first page.
        read();
    }

    private void read() {
        // Also swallows button taps while a request is pending or after the last page.
        if (!current() || loading || !hasMore) return;
        loading = true;
        state.setText("正在读取本人已加入的群…");
        final int pass = ++generation;
        String cursor = before;
        Map<String, String> fields = cursor == null ? Collections.emptyMap()
                : Collections.singletonMap("before_id", cursor);
        host().runtime().api.post("api_account_v3.php", "own_groups", fields, result -> {
            // Replies from an earlier pass or another account are dropped.
            if (!current() || pass != generation) return;
            loading = false;
            // A failure leaves before and hasMore unchanged, so the button retries the same page.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                state.setText(result.message == null || result.message.isEmpty()
                        ? "本人群聊未能读取，请重试" : result.message);
                more.setText("重新读取");
                return;
            }
            final OwnGroups.GroupsPage page;
            // The page is parsed against owner's uid and checked for repeated ids before anything
            // is added, so a rejected page leaves the list untouched.
            try {
                page = new OwnGroups.GroupsPage(result.data, owner.stamp.uid);
                for (OwnGroups.Group next : page.items) {
                    if (ids.contains(next.id)) throw new IllegalArgumentException();
                }
            } catch (Exception invalid) {
                state.setText("本人群聊数据未完整核对，请返回后重新读取");
                more.setText("重新读取");
                return;
            }
            for (final OwnGroups.Group group : page.items) {
                ids.add(group.id);
                LinearLayout card = NativeMessageUi.group(ui);
                String title = group.name == null || group.name.isEmpty()
                        ? "群号 " + group.id : group.name;
                ui.add(card, NativeMessageUi.avatarRow(host(), ui, title,
                        group.currentCount + "人", null, group.id, this::current,
                        () -> host().show(LiveDirectoryFragment.create(Long.parseLong(group.id)),
                                true)), 80);
                ui.add(rows, card, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(rows, 10);
            }
            // The cursor and hasMore advance only after a page passed validation.
            before = page.next;
            hasMore = page.hasMore;
            // If every page read so far was empty, a hint replaces the empty list.
            state.setText(ids.isEmpty() ? "当前账号暂无已加入的群，请从原群聊天入口核对成员身份" : "");
            more.setText("读取更早群聊");
            more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        });
    }

    @Override public void changed() {
        // Only while foreground; when stopped, onStart repeats the check.
        if (foreground && !sessions.current(owner)) {
            clear();
            state.setText("账号已变化，请从消息页重新进入");
        }
    }

    @Override public void onStop() {
        foreground = false;
        // Clearing on stop drops the loaded rows, so returning reads again from scratch.
        clear();
        sessions.removeListener(this);
        super.onStop();
    }

    @Override public void onDestroyView() {
        // Invalidates pending replies before the views they would touch are released; current()
        // also fails once state is null.
        generation++;
        state = null;
        rows = null;
        more = null;
        super.onDestroyView();
    }
}
