/*
 * Scans three kinds of the signed-in user's original orders (withdraw, cash_withdrawal and
 * deposit) page by page, visiting the kinds in turn. It keeps only rows that OrderExceptionPolicy
 * places in a bucket other than NONE, and lists them under filter tabs. load builds the views and
 * resets every source's paging state. next asks for one page from the next unfinished source; on
 * success it merges the rows, moves that source's cursor forward and schedules itself again 120 ms
 * later, until all sources are done. Each reply is checked against a request token and the
 * captured session. A page that fails stops the scan until the recover button resumes it.
 */
package com.miretia.nativev3.ui.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OrderExceptionPolicy;
import com.miretia.nativev3.domain.OrderExceptionPolicy.Bucket;
import com.miretia.nativev3.domain.OwnCashBooks;
import com.miretia.nativev3.domain.OwnFundsOrders;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExceptionOrdersPage extends RightsScreen {
    /**
     * Paging state for one kind. cursor is the before_id for the next page, and done is set once a
     * page reports no more. seen holds ids already counted, so overlapping pages do not
     * double-count. cursors holds every cursor returned, so a repeating cursor can be detected.
     */
    private static final class Source {
        final String kind;
        String cursor;
        boolean done;
        final Set<String> seen = new HashSet<>();
        final Set<String> cursors = new HashSet<>();
        Source(String kind) { this.kind = kind; }
    }
    /**
     * One classified row. asset and deadline stay null for cash withdrawal records, because their
     * records do not supply them.
     */
    private static final class Entry { String kind, id, status, amount, asset, created, deadline; OrderExceptionPolicy.Bucket bucket; }

    /**
     * Runs on the main looper to space page requests 120 ms apart; onStop and onDestroyView cancel
     * any pending callback.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * List order sets the round-robin order; turn modulo the list size picks the next source.
     */
    private final List<Source> sources = Arrays.asList(
            new Source("withdraw"), new Source("cash_withdrawal"), new Source("deposit"));
    /**
     * Keyed "kind:id" so equal ids from different kinds do not collide; insertion order is kept,
     * and ties in render's sort retain it.
     */
    private final Map<String, Entry> found = new LinkedHashMap<>();
    /**
     * Session captured in load; while it is null, next does nothing.
     */
    private SessionManager.Capture owner;
    private LinearLayout results;
    private TextView progress;
    private Button more, recover;
    /**
     * paused starts true so load does not fetch before onStart. loading keeps a second request
     * from starting while one is in flight.
     */
    private boolean paused = true, loading;
    /**
     * shown is the display limit, raised by 30 per press of the more button. scanned counts
     * distinct ids across all sources.
     */
    private int turn, shown = 30, scanned;
    /**
     * Source whose page failed. While it is set, next returns early and render leaves the error
     * text in progress.
     */
    private Source failed;
    /**
     * Must equal one of the tab labels exactly, since matches compares strings; it survives
     * reloads.
     */
    private String filter = "全部";

    @Override protected String title() { return "异常订单专区"; }

    /**
     * Clearing found and resetting every cursor and turn means a reload restarts each source from
     * its first page, withdraw first.
     */
    @Override protected void load() {
        clear();
        owner = host().runtime().sessions.capture();
        found.clear();
        turn = scanned = 0;
        failed = null;
        loading = false;
        for (Source s : sources) {
            s.cursor = null; s.done = false; s.seen.clear(); s.cursors.clear();
        }
        state.setText("");
        hint("集中核对本人的回收、买入与现金提现原单。超时按原单已有处理期限判断；未设置期限的单据保留在待处理分类，不自动撤单或扣款。");

        LinearLayout tabs = ui.row();
        for (String label : new String[]{"全部", "已超时", "处理异常", "待处理"}) {
            TextView t = ui.text(label, 12, label.equals(filter) ? Ui.ACCENT : Ui.MUTED,
                    label.equals(filter));
            t.setGravity(Gravity.CENTER);
            ui.touch(t, Ui.BG, 8);
            tabs.addView(t, new LinearLayout.LayoutParams(0, ui.d(44), 1));
            // Shows only already-loaded rows, with no request. Each tab is restyled by comparing
            // it to the clicked view, and shown resets to 30.
            t.setOnClickListener(v -> {
                filter = label; shown = 30;
                for (int i = 0; i < tabs.getChildCount(); i++) {
                    TextView c = (TextView) tabs.getChildAt(i);
                    boolean on = c == v;
                    PageTheme.text(c, on ? Ui.ACCENT : Ui.MUTED);
                    c.setTypeface(Typeface.create(on ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
                }
                render();
            });
        }
        ui.add(content, tabs, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.line(content);
        progress = ui.status(content, "正在核对原单…");
        results = ui.col();
        ui.add(content, results, ViewGroup.LayoutParams.WRAP_CONTENT);
        more = ui.button("显示更多已读取原单", false, () -> { shown += 30; render(); });
        ui.add(content, more, 48);
        more.setVisibility(View.GONE);
        // failed must be cleared first or next returns at once. The failed source is retried from
        // its unchanged cursor, because the cursor moves only on success.
        recover = ui.button("继续核对原单", false, () -> { failed = null; recover.setVisibility(View.GONE); next(); });
        ui.add(content, recover, 48);
        recover.setVisibility(View.GONE);
        render();
        // If the page is already started, scan now; otherwise onStart begins the scan.
        if (!paused) next();
    }

    /**
     * A reply is used only if the page is attached and unpaused, its token is still the latest
     * generation, and the captured session is still current.
     */
    private boolean current(int request) {
        return isAdded() && !paused && request == generation && owner != null
                && host().runtime().sessions.current(owner);
    }

    private void next() {
        if (paused || loading || failed != null || owner == null
                || !host().runtime().sessions.current(owner)) return;
        Source source = null;
        // Tries at most one pass over the sources starting at turn, and turn advances even past
        // done ones. With turn 4 and withdraw done, index 1 (cash_withdrawal) is picked and turn
        // becomes 5.
        for (int i = 0; i < sources.size(); i++) {
            Source cur = sources.get(turn++ % sources.size());
            if (!cur.done) { source = cur; break; }
        }
        // With every source done, only a final render is left to do.
        if (source == null) { render(); return; }
        Map<String, String> params = new LinkedHashMap<>();
        // cash_withdrawal is sent as kind "withdrawals" to own_cash_records; the other kinds go to
        // own_funds_orders under their own name.
        boolean withdrawals = source.kind.equals("cash_withdrawal");
        params.put("kind", withdrawals ? "withdrawals" : source.kind);
        if (source.cursor != null) params.put("before_id", source.cursor);
        final Source request = source;
        final int token = ++generation;
        loading = true;
        host().runtime().api.post("api_account_v3.php", withdrawals ? "own_cash_records" : "own_funds_orders",
                params, result -> {
            if (!current(token)) return;
            loading = false;
            // A failed call leaves found, seen and the cursor untouched, so recovering repeats the
            // same page.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                failed = request;
                progress.setText("尚未完成全部原单核对，已读取结果仍保留。请继续读取未完成部分。");
                recover.setVisibility(View.VISIBLE);
                return;
            }
            try {
                boolean hasMore; String next;
                List<Entry> batch = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                if (withdrawals) {
                    OwnCashBooks.Page page = new OwnCashBooks.Page(result.data, owner.stamp.uid,
                            OwnCashBooks.Kind.WITHDRAWALS, null);
                    hasMore = page.hasMore; next = page.next;
                    for (OwnCashBooks.Record record : page.items) {
                        Entry entry = new Entry();
                        entry.kind = request.kind; entry.id = record.id; entry.status = record.status;
                        entry.amount = record.amount; entry.created = record.createdAt;
                        entry.bucket = OrderExceptionPolicy.classify(entry.kind, entry.status,
                                null, result.responseDateMillis);
                        batch.add(entry); ids.add(entry.id);
                    }
                } else {
                    OwnFundsOrders.Page page = new OwnFundsOrders.Page(result.data, owner.stamp.uid,
                            request.kind);
                    hasMore = page.hasMore; next = page.next;
                    for (OwnFundsOrders.Order order : page.items) {
                        Entry entry = new Entry();
                        entry.kind = request.kind; entry.id = order.id; entry.status = order.status;
                        entry.amount = order.amount; entry.asset = order.assetAmount;
                        entry.created = order.createdAt; entry.deadline = order.claimDeadlineAt;
                        entry.bucket = OrderExceptionPolicy.classify(entry.kind, entry.status,
                                entry.deadline, result.responseDateMillis);
                        batch.add(entry); ids.add(entry.id);
                    }
                }
                // A page claiming more with a null or already-seen cursor would loop forever.
                // Throwing sends it to the catch before any of the batch is merged.
                if (hasMore && (next == null || request.cursors.contains(next)
                        || next.equals(request.cursor))) {
                    throw new IllegalStateException("repeated original cursor");
                }
                // seen.add is false for a repeated id, so only new ids raise scanned; rows
                // bucketed NONE are counted but not stored.
                for (Entry entry : batch) if (request.seen.add(entry.id)) {
                    scanned++;
                    if (entry.bucket != OrderExceptionPolicy.Bucket.NONE)
                        found.put(entry.kind + ":" + entry.id, entry);
                }
                request.cursor = next;
                if (next != null) request.cursors.add(next);
                // The cursor is stored even when null; done then stops further requests for this
                // source.
                request.done = !hasMore;
                render();
                // The delayed call rechecks every guard, so a stop in between cancels or voids it.
                timer.postDelayed(this::next, 120);
            } catch (Exception e) {
                failed = request;
                progress.setText("部分原单未通过校验，尚未完成全部核对。原状态未改动。");
                recover.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean matches(Entry entry) {
        // && binds tighter than ||, so each label pairs with exactly one bucket, and an unknown
        // label matches nothing.
        return filter.equals("全部")
                || filter.equals("已超时") && entry.bucket == Bucket.OVERDUE
                || filter.equals("处理异常") && entry.bucket == Bucket.FAILED
                || filter.equals("待处理") && entry.bucket == Bucket.PENDING;
    }

    private void render() {
        if (results == null) return;
        results.removeAllViews();
        List<Entry> visible = new ArrayList<>(); int overdue = 0;
        for (Entry entry : found.values()) {
            // The overdue count covers all stored rows, whatever tab is selected.
            if (entry.bucket == Bucket.OVERDUE) overdue++;
            if (matches(entry)) visible.add(entry);
        }
        // Rows are sorted by bucket declaration order, then by creation time. A time of zero or
        // less sorts last: a row at 1000 comes before one whose time yields 0.
        visible.sort((a,b)-> {
            int rank = Integer.compare(a.bucket.ordinal(), b.bucket.ordinal());
            if (rank != 0) return rank;
            long at = OrderExceptionPolicy.originalTime(a.created), bt = OrderExceptionPolicy.originalTime(b.created);
            if (at <= 0 && bt <= 0) return 0;
            if (at <= 0) return 1;
            if (bt <= 0) return -1;
            // Within a bucket, older applications come first when both times are known.
            return Long.compare(at, bt);
        });
        // True only when every source has been read to its end.
        boolean complete = true;
        for (Source source : sources) if (!source.done) complete = false;
        if (failed == null) {
            progress.setText((complete ? "已核对当前三类原单" : "正在继续核对原单")
                    + " · 已读取 " + scanned + " 笔 · 已发现超时 " + overdue + " 笔"
                    + (complete ? "" : "\n读取未完成前，当前结果不是全部。"));
        }
        // With shown 30 and 45 matches, 30 cards are drawn and the more button shows; one press
        // raises it to 60, draws all 45 and hides the button.
        int show = Math.min(shown, visible.size());
        for (int i = 0; i < show; i++) draw(visible.get(i));
        more.setVisibility(visible.size() > show ? View.VISIBLE : View.GONE);
        if (visible.isEmpty()) {
            ui.gap(results, 24);
            // While reading is incomplete, an empty tab shows blank text instead of the no-match
            // message.
            ui.add(results, ui.text(complete ? "当前分类没有匹配的本人原单" : "", 14,
                    Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(results, 24);
        }
    }

    private void draw(Entry entry) {
        LinearLayout card = ui.col();
        card.setPadding(0, ui.d(16), 0, ui.d(16));
        // Any kind other than withdraw or deposit gets the cash withdrawal label.
        String label = entry.kind.equals("withdraw") ? "通用卡回收"
                : entry.kind.equals("deposit") ? "买入原单" : "现金提现";
        LinearLayout top = ui.row();
        top.addView(ui.text(label + " #" + entry.id, 15, Ui.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(ui.text(entry.bucket == Bucket.OVERDUE ? "已超时"
                : entry.bucket == Bucket.FAILED ? "处理异常" : "待处理", 11, Ui.ACCENT, true));
        ui.add(card, top, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(card, 12);
        fact(card, "原处理状态", entry.status == null ? "原记录未提供" : status(entry.status));
        if (entry.asset != null) fact(card, "通用卡数量", entry.asset);
        if (entry.amount != null) fact(card, "原单金额", entry.amount);
        fact(card, "申请时间", entry.created != null ? entry.created : "原记录未提供");
        // Only overdue rows show a deadline; cash withdrawals outside OVERDUE get a note that no
        // deadline was supplied.
        if (entry.bucket == Bucket.OVERDUE) fact(card, "原承接处理期限", entry.deadline);
        else if (entry.kind.equals("cash_withdrawal")) {
            ui.add(card, ui.text("原记录未提供处理截止时间，未推算超时。", 12, Ui.MUTED, false),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Cash records are opened by record_id plus kind "withdrawals"; orders use order_id, and
        // the route is chosen by kind.
        Bundle args = args(entry.kind.equals("cash_withdrawal") ? "record_id" : "order_id", entry.id);
        if (entry.kind.equals("cash_withdrawal")) args.putString("kind", "withdrawals");
        nav(card, "查看原单与处理进度", null, entry.kind.equals("withdraw") ? "recycle-detail"
                : entry.kind.equals("deposit") ? "recharge-detail" : "cash-record-detail", args);
        ui.add(results, card, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.line(results);
    }

    @Override public void onStart() {
        super.onStart(); paused = false;
        // Needs both views and a captured session; otherwise scanning waits for load.
        if (results != null && owner != null) { render(); next(); }
    }
    /**
     * Raising generation voids any reply in flight, and clearing loading lets the next start send
     * a fresh request for the same unadvanced cursor.
     */
    @Override public void onStop() { paused = true; generation++; loading = false; timer.removeCallbacksAndMessages(null); super.onStop(); }
    /**
     * Nulling results and owner makes render and next return early if a callback still arrives.
     */
    @Override public void onDestroyView() { timer.removeCallbacksAndMessages(null); results = null; owner = null; found.clear(); super.onDestroyView(); }
}
