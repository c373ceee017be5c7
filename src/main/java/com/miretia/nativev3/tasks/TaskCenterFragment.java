/*
 * Shows the signed-in user's tasks and reward records in five categories, read page by page
 * through the repository the activity provides. onResume binds the page to the first uid it sees
 * and calls refresh, which resets state, builds a request from the selected category and calls
 * load. load sends the request, and its main-thread callback checks the page's ids against those
 * already shown before building cards with task or record. A cycle counter, bumped by every clear
 * and load, and the captured owner let current() drop callbacks that arrive after a reset, pause
 * or account change. Pause, stop, view destruction and the session listener all go through
 * conceal, which empties the rows and sets a status message.
 */
package com.miretia.nativev3.tasks;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TaskCenterFragment extends Fragment {
    /**
     * Implemented by the hosting activity; provider() returns null when the activity does not
     * implement it, and every caller checks for that.
     */
    public interface Provider {
        TaskCenterRepository taskCenterRepository();
        void openTaskExisting(String target);
    }

    private LinearLayout root;
    private LinearLayout rows;
    private TextView status;
    private Button more;
    private Button retry;
    private Spinner section;
    private Ui ui;
    private TaskCenterRepository repository;
    /**
     * Session captured in onResume; conceal sets it to null, which makes refresh, load and
     * navigate do nothing until the next onResume.
     */
    private SessionManager.Capture owner;
    private TaskCenter.Request request;
    /**
     * cursor is the next-page token from the last page, and hasMore is its more flag; load(true)
     * only sends a request while hasMore is true.
     */
    private String cursor;
    private boolean hasMore;
    /**
     * Set while a request is in flight so that a second load call returns early; clear and a
     * successful page reset it.
     */
    private boolean busy;
    private boolean foreground;
    private boolean listening;
    /**
     * Generation counter: clear increments it and load takes ++cycle as its own generation, so any
     * callback that carries an older value fails current().
     */
    private long cycle;
    private TaskCenterRepository.Read active;
    /**
     * Starts at -1 so the first spinner selection always differs from it; refresh stores the index
     * it actually loaded.
     */
    private int activeSection = -1;
    /**
     * First uid seen while the fragment exists; onDestroyView does not reset it, so a later resume
     * under another uid is concealed.
     */
    private String boundUid;
    /**
     * Ids already rendered across the pages of the current category; clear empties it.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Any session change hides all content at once instead of waiting for the next onResume.
     */
    private final SessionManager.Listener changed =
            () -> conceal("账号已变化，请返回重新进入任务中心。");

    public static TaskCenterFragment create() { return new TaskCenterFragment(); }

    private Provider provider() {
        return getActivity() instanceof Provider ? (Provider) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        ui = new Ui(getActivity());
        root = ui.col();
        // Rows are rebuilt from the network on every resume, so the hierarchy does not restore
        // saved view state.
        root.setSaveEnabled(false);
        root.setSaveFromParentEnabled(false);
        root.setPadding(ui.d(20), ui.d(10), ui.d(20), ui.d(28));
        root.setBackgroundColor(0xFF111111);
        ui.add(root, ui.pageHeader("任务与活动", () ->
                getFragmentManager().popBackStack()), 48);

        LinearLayout actions = ui.row();
        actions.addView(ui.button("签到", false, () -> navigate("signin")),
                new LinearLayout.LayoutParams(0, ui.d(48), 1));
        actions.addView(ui.button("账户认证", false, () -> navigate("realname")),
                new LinearLayout.LayoutParams(0, ui.d(48), 1));
        ui.add(root, actions, 48);

        // 五个分类；切换到其他分类时重新读取。
        section = new Spinner(getActivity());
        section.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"平台任务", "其他任务", "每日任务原记录", "一次性奖励记录", "其他奖励记录"}));
        ui.add(root, section, 48);
        section.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Ignores selections made while paused and reselection of the category already
                // loaded; navigate's setSelection(4) also comes through here.
                if (foreground && i != activeSection) refresh();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        status = ui.status(root, "");
        rows = ui.col();
        ui.add(root, rows, LinearLayout.LayoutParams.WRAP_CONTENT);
        more = ui.button("读取更早原记录", false, () -> load(true));
        more.setVisibility(View.GONE);
        ui.add(root, more, 48);
        retry = ui.button("重新读取", false, this::refresh);
        retry.setVisibility(View.GONE);
        ui.add(root, retry, 48);
        return ui.scroll(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        Provider p = provider();
        // Taken from the provider on each resume because onDestroyView sets repository to null.
        if (p != null) repository = p.taskCenterRepository();
        if (p == null || repository == null) {
            status.setText("任务资料暂不可用，请稍后再试。");
            return;
        }
        // The listening flag makes sure the listener is registered only once even though onResume
        // runs many times.
        if (!listening) {
            repository.addListener(changed);
            listening = true;
        }
        owner = repository.capture();
        if (owner == null) {
            conceal("请登录后查看本人任务。");
            return;
        }
        // 保存页面绑定的初始 UID，之后账号变化时不再展示。
        if (boundUid == null) boundUid = owner.stamp.uid;
        if (!boundUid.equals(owner.stamp.uid)) {
            conceal("账号已变化，请返回重新打开。");
        } else refresh();
    }

    /**
     * Leaving the foreground cancels the in-flight read and empties the rows, so task data is
     * shown only while the page is resumed.
     */
    @Override public void onPause() { foreground = false; conceal(""); super.onPause(); }
    @Override public void onStop() { foreground = false; conceal(""); super.onStop(); }

    @Override
    public void onDestroyView() {
        foreground = false;
        conceal("");
        // Unregisters only when onResume actually registered the listener.
        if (repository != null && listening) repository.removeListener(changed);
        listening = false;
        repository = null;
        root = null;
        rows = null;
        status = null;
        more = null;
        retry = null;
        section = null;
        ui = null;
        super.onDestroyView();
    }

    /**
     * Gate for every read callback: the view must still exist, and both the captured session and
     * the generation must be the ones the read started with.
     */
    private boolean current(SessionManager.Capture expected, long generation) {
        return foreground && isAdded() && getView() != null
                && owner == expected && repository != null && repository.current(expected)
                && cycle == generation && boundUid.equals(expected.stamp.uid);
    }

    private void clear() {
        // Incrementing before cancelling makes even a callback that slips past cancel fail the
        // generation check.
        cycle++;
        if (active != null) active.cancel();
        active = null;
        busy = false;
        cursor = null;
        hasMore = false;
        request = null;
        seen.clear();
        if (rows != null) rows.removeAllViews();
        if (more != null) more.setVisibility(View.GONE);
        if (retry != null) retry.setVisibility(View.GONE);
    }

    private void conceal(String message) {
        // clear cancels the read; clearing owner then blocks refresh, load and navigate until the
        // next onResume captures a session again.
        clear();
        owner = null;
        if (status != null) status.setText(message);
    }

    private void refresh() {
        // Returns quietly when paused, the session changed or the view is gone, so a retry or
        // spinner tap in those states does nothing.
        if (!foreground || repository == null || owner == null || !repository.current(owner)
                || getView() == null) return;
        clear();
        // getSelectedItemPosition can be -1 when nothing is selected; that falls back to the first
        // category.
        int index = Math.max(0, section.getSelectedItemPosition());
        activeSection = index;
        // Indices 2 to 4 are reward records and 0 and 1 are tasks; for example index 4 gives
        // Request(true, "other", "0"), and index 3 gives Request(true, "once", "0").
        request = new TaskCenter.Request(index >= 2,
                index == 0 ? "platform"
                        : index == 1 || index == 4 ? "other" : index == 2 ? "daily" : "once", "0");
        more.setText(request.rewards ? "读取更早原记录" : "读取更多任务");
        load(false);
    }

    /**
     * replace is true for the "more" button and sends the stored cursor; false sends the
     * first-page request that refresh built.
     */
    private void load(boolean replace) {
        if (busy || owner == null || request == null || !foreground || !repository.current(owner)
                || (replace && !hasMore)) return;
        TaskCenter.Request send = replace
                ? new TaskCenter.Request(request.rewards, request.section, cursor) : request;
        final SessionManager.Capture expected = owner;
        // The callback keeps this generation and the expected session; a clear or a later load in
        // the meantime makes it drop its result.
        final long generation = ++cycle;
        busy = true;
        more.setEnabled(false);
        status.setText("正在核对本人原任务资料…");
        // The repository may call the completion synchronously, before read returns, when the
        // session or the service check fails.
        active = repository.read(expected, send, (page, message) -> {
            if (!current(expected, generation)) return;
            // A null page is a failure; fail clears the list and shows the retry button.
            if (page == null) { fail(message); return; }
            try {
                // 先确认本页 ID 均未出现过，再合并并展示。
                List<String> ids = new ArrayList<>();
                for (TaskCenter.Item item : page.items) ids.add(item.id);
                for (TaskCenter.Record item : page.records) ids.add(item.id);
                // If any id was already shown, the page is rejected as a whole before anything is
                // added to seen, and the catch below resets the list.
                for (String id : ids) if (seen.contains(id)) throw new IllegalArgumentException("Original page changed");
                seen.addAll(ids);
                busy = false;
                // cursor and hasMore are updated only after the id check passes, so a rejected
                // page cannot move paging forward.
                cursor = page.next;
                hasMore = page.more;
                more.setEnabled(true);
                more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                status.setText("");
                if (!replace) note("任务状态与奖励以实际完成、领取记录为准；领取不代表可提现。");
                for (TaskCenter.Item item : page.items) task(item);
                for (TaskCenter.Record item : page.records) record(item);
                // An empty first page gets a note; an empty later page just hides the more button
                // through hasMore.
                if (ids.isEmpty() && !replace) note("当前分类暂无本人原记录。");
            } catch (Exception ignored) {
                fail("原任务列表已变化，请从第一页重新读取。");
            }
        });
    }

    private void fail(String message) {
        clear();
        // A null or empty message from the repository falls back to a generic failure text.
        status.setText(message == null || message.isEmpty() ? "未能完整读取任务资料。" : message);
        retry.setVisibility(View.VISIBLE);
    }

    private LinearLayout card() {
        LinearLayout card = ui.card();
        ui.add(rows, card, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each card is appended to rows with a 12 spacing after it, so cards keep the order in
        // which the page listed them.
        ui.gap(rows, 12);
        return card;
    }

    private void line(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = ui.text(value, size, color, bold);
        // 动态任务文本不保存视图状态。
        view.setSaveEnabled(false);
        ui.add(parent, view, LinearLayout.LayoutParams.WRAP_CONTENT);
        ui.gap(parent, 6);
    }

    private void note(String value) { line(rows, value, 13, 0xFF909090, false); }

    private void task(TaskCenter.Item item) {
        LinearLayout card = card();
        line(card, AssetNames.systemText(item.title), 17, 0xFFD6D6D6, true);
        // A completion record takes priority over eligibility; without one, eligibility values
        // other than met, not_met and unknown fall through to the dedicated-page text.
        line(card, item.completion != null
                        ? (item.completion.codeMatches ? "已有完成记录" : "完成记录待核对")
                        : item.eligibility.equals("met") ? "已达到条件，请核对领取状态"
                        : item.eligibility.equals("not_met") ? "尚未完成，查看任务条件"
                        : item.eligibility.equals("unknown") ? "资格正在核对" : "前往专用页面办理",
                14, 0xFFD6D6D6, true);
        // The reward amounts are shown only when both ub and token are present.
        if (item.ub != null && item.token != null) {
            line(card, "奖励配置：" + DisplayNumbers.plain(item.ub)
                    + " 张算力卡 / " + DisplayNumbers.plain(item.token) + " 张通用卡",
                    13, 0xFF909090, false);
        }
        // 任务条件与完成记录默认折叠，点击链接切换显示。
        LinearLayout details = ui.col();
        line(details, AssetNames.systemText(item.description), 14, 0xFF909090, false);
        line(details, AssetNames.systemText(item.basis), 13, 0xFF909090, false);
        if (item.completion != null) {
            line(details, "原记录：" + DisplayNumbers.plain(item.completion.ub)
                            + " 张算力卡 / " + DisplayNumbers.plain(item.completion.token)
                            + " 张通用卡 · " + item.completion.created,
                    13, 0xFFD6D6D6, false);
        }
        // The cycle note is added only for once-per-code tasks whose cycle is something other than
        // once.
        if (item.claimScope.equals("once_per_user_task_code")
                && !item.cycle.equals("once")) {
            line(details, "原周期：" + item.cycle + "；同一任务仅按原规则领取，不重复发放。",
                    12, 0xFF909090, false);
        }
        details.setVisibility(View.GONE);
        TextView toggle = ui.link("查看任务条件与原始规则", () -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        ui.add(card, toggle, 48);
        ui.add(card, details, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 仅“其他任务”分类中每人每任务码限领一次、且非 mining_beta 校验的任务显示领取核对按钮。
        if (activeSection == 1 && item.claimScope.equals("once_per_user_task_code")
                && !item.verify.equals("mining_beta")) {
            ui.add(card, ui.button("核对奖励领取状态", false, () -> {
                // Checked again on tap because the card can outlive a session change until conceal
                // removes it; the route carries the task id and code.
                if (!foreground || owner == null || repository == null
                        || !repository.current(owner)
                        || !(getActivity() instanceof MainActivity)) return;
                Bundle route = new Bundle();
                route.putString("task_id", item.id);
                route.putString("task_code", item.code);
                ((MainActivity) getActivity()).openDetail("task-claim", route);
            }), 48);
        }
        // Any navigation value other than the three named ones gets the generic label, and
        // navigate still checks it against TaskCenter.NAV.
        ui.add(card, ui.button(item.navigation.equals("signin") ? "查看签到"
                        : item.navigation.equals("realname") ? "查看账户认证"
                        : item.navigation.equals("security") ? "查看账号安全"
                        : "查看完成记录与办理入口", true, () -> navigate(item.navigation)),
                48);
    }

    private void record(TaskCenter.Record item) {
        LinearLayout card = card();
        // Records with an empty title fall back to their code.
        line(card, item.title.isEmpty() ? item.code : AssetNames.systemText(item.title),
                16, 0xFFD6D6D6, true);
        line(card, item.ub + " 张算力卡 / " + item.token + " 张通用卡", 15, 0xFFD6D6D6, false);
        line(card, item.created, 13, 0xFF909090, false);
        line(card, "本人原记录 #" + item.id + "；未单独核对资产流水或到账。",
                12, 0xFF909090, false);
    }

    private void navigate(String item) {
        // Navigation runs only for values in TaskCenter.NAV and only while the page is resumed and
        // still holds the current session.
        if (foreground && owner != null && repository != null && repository.current(owner)
                && TaskCenter.NAV.contains(item)) {
            // “task-reward-other”直接切换到“其他奖励记录”分类。
            if (item.equals("task-reward-other")) section.setSelection(4);
            else if (provider() != null) provider().openTaskExisting(item);
        }
    }
}
