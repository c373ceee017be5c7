/*
 * Shows a merchant's shop orders as a paged, filterable list of cards and exports the current
 * filter to a CSV document the user picks. The view is built in onCreateView, and onResume starts
 * a fresh load. Filter tabs, the search box and the "more" button all go through load, which
 * fetches one page by cursor and appends a card per order through addOrder. Every network callback
 * and export step checks current(), so work started for one session or view is dropped once the
 * session changes or the view is destroyed. The pending export's filter and keyword are held from
 * the picker launch until onActivityResult.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallImage;
import com.miretia.nativev3.mall.MallOrderExporter;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantOrdersPage extends Fragment {
    static final String ROUTE = "merchant-ops-orders";
    /**
     * Request code that lets onActivityResult pick out the document picker's result from any other
     * result.
     */
    private static final int EXPORT_DOCUMENT = 8015;
    /**
     * LABELS and FILTERS are parallel by index and selection indexes both, so their length and
     * order must stay matched.
     */
    private static final String[] LABELS = {"全部", "待付款", "待发货", "已发货", "已完成", "售后", "已取消", "已退款"};
    private static final String[] FILTERS = {"all", "pending", "paid", "shipped", "completed", "after_sale", "cancelled", "refunded"};
    private MainActivity host;
    private SessionManager.Capture owner;
    private Ui ui;
    private MallClient api;
    private MallOrderExporter exporter;
    /**
     * Non-null only while the document picker is open; it blocks a second export and is cleared
     * when the result arrives.
     */
    private String exportFilter;
    private String exportTerm;
    private LinearLayout filters;
    private LinearLayout rows;
    private EditText search;
    private TextView state;
    private Button more;
    private int selection;
    /**
     * The applied keyword, which can differ from the live text in the search box until a search is
     * applied.
     */
    private String term = "";
    /**
     * The "before" value sent for the next page; "0" requests the first page.
     */
    private String cursor = "0";
    /**
     * Generation counter: each load takes ++request, and a callback whose number no longer matches
     * is ignored, so a slow reply after a tab switch cannot add stale rows.
     */
    private int request;
    /**
     * Only blocks "more" loads; a fresh load(false) still runs while one is pending and supersedes
     * it through request.
     */
    private boolean loading;
    /**
     * Order ids already drawn in this list, used to skip duplicates across pages and to choose the
     * empty-state text.
     */
    private final Set<String> shown = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        owner = host.runtime().sessions.capture();
        api = new MallClient(host.runtime());
        exportFilter = null;
        exportTerm = null;
        if (saved != null) {
            // Clamps the saved tab to 0..7 so a bad value cannot index past LABELS or FILTERS.
            selection = Math.max(0, Math.min(FILTERS.length - 1, saved.getInt("tab")));
            term = saved.getString("term", "");
            // A pending export is restored only for the same user id; after an account switch
            // exportFilter stays null, so the picker result is ignored.
            if (owner != null && owner.stamp.uid.equals(saved.getString("export_uid"))) {
                exportFilter = saved.getString("export_filter");
                exportTerm = saved.getString("export_term", "");
            }
        }
        LinearLayout page = ui.col();
        page.setBackgroundColor(0xFF111111);
        ui.add(page, ui.pageHeader("店铺订单", () -> getFragmentManager().popBackStack()), 52);
        LinearLayout top = ui.col();
        top.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        LinearLayout searchRow = ui.row();
        search = ui.field("搜索订单号", false, false);
        search.setText(term);
        // The 32-character cap matches the length allowed by the check in applySearch.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            applySearch();
            return true;
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button go = ui.button("搜索", false, this::applySearch);
        LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(ui.d(68), LinearLayout.LayoutParams.WRAP_CONTENT);
        goParams.leftMargin = ui.d(8);
        searchRow.addView(go, goParams);
        ui.add(top, searchRow, LinearLayout.LayoutParams.WRAP_CONTENT);
        ui.gap(top, 10);
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        filters = ui.row();
        scroll.addView(filters, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.add(top, scroll, LinearLayout.LayoutParams.WRAP_CONTENT);
        ui.add(top, ui.button("导出当前筛选（CSV）", false, this::chooseOrderExport), 48);
        ui.add(page, top, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Needs filters assigned above, since drawFilters adds the tabs into it.
        drawFilters();
        LinearLayout body = ui.col();
        body.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        state = ui.status(body, "");
        rows = ui.col();
        ui.add(body, rows, LinearLayout.LayoutParams.WRAP_CONTENT);
        more = ui.button("查看更多订单", false, () -> load(true));
        // Stays hidden until a load either fails or reports a further page.
        more.setVisibility(View.GONE);
        ui.add(body, more, 48);
        // -1 is MATCH_PARENT; a height of 0 with weight 1 gives the list all the space left below
        // the header.
        page.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        load(false);
    }

    /**
     * True only while the view exists, the fragment is attached, and the captured session is still
     * the active one.
     */
    private boolean current() {
        return rows != null && isAdded() && owner != null
                && host.runtime().sessions.current(owner);
    }

    private void applySearch() {
        String next = search.getText().toString().trim();
        // An empty term clears the search; otherwise only letters, digits and hyphens are allowed,
        // so "A1-23" is accepted while "A 1" shows a hint and leaves term unchanged.
        if (!next.isEmpty() && !next.matches("[A-Za-z0-9-]{1,32}")) {
            state.setText("请输入订单号。");
            return;
        }
        term = next;
        load(false);
    }

    private void chooseOrderExport() {
        if (!current() || exportFilter != null) return;
        if (exporter != null && exporter.isRunning()) {
            state.setText("正在导出，请等待完成");
            return;
        }
        // Snapshots the tab and keyword at launch, so changing them while the picker is open does
        // not change what gets exported.
        exportFilter = FILTERS[selection];
        exportTerm = term;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_TITLE, "热爱店铺订单_" + LABELS[selection] + ".csv");
        try {
            startActivityForResult(intent, EXPORT_DOCUMENT);
        } catch (ActivityNotFoundException exception) {
            // Clears the pending state so a later export tap is not blocked.
            exportFilter = null;
            exportTerm = null;
            state.setText("未能打开文件保存窗口");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EXPORT_DOCUMENT) return;
        // Copies and clears the pending state before any check, so every outcome, including a
        // cancel, frees the export slot.
        String filter = exportFilter;
        String searched = exportTerm;
        exportFilter = null;
        exportTerm = null;
        // -1 is Activity.RESULT_OK; a cancel or a missing document URI ends here.
        if (!current() || filter == null || resultCode != -1
                || data == null || data.getData() == null) {
            return;
        }
        if (exporter != null) exporter.close();
        // The exporter gets a page fetcher that calls orders_export with its own cursor plus the
        // saved filter and keyword, current() as its liveness test, and a message sink that writes
        // to state only while the page is current.
        exporter = new MallOrderExporter(host, (before, callback) ->
                api.call("orders_export", MallClient.object("before", before,
                        "state", filter, "keyword", searched), (object, error, code,
                        fatal) -> callback.done(object, error)), this::current,
                message -> { if (current()) state.setText(message); });
        exporter.start(data.getData());
    }

    private void drawFilters() {
        // Rebuilt on every selection change so each tab's colour and selected state match the
        // active filter.
        filters.removeAllViews();
        for (int index = 0; index < LABELS.length; index++) {
            boolean active = selection == index;
            TextView tab = ui.text(LABELS[index], 14, active ? 0xFFFF6A00 : 0xFF909090, active);
            tab.setPadding(ui.d(12), ui.d(9), ui.d(12), ui.d(9));
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(ui.d(48));
            tab.setSelected(active);
            ui.touch(tab, active ? 0xFF3A271C : 0xFF181818, 12);
            final int next = index;
            tab.setOnClickListener(view -> {
                // Tapping the already active tab does nothing, which avoids a needless reload.
                if (next == selection) return;
                selection = next;
                drawFilters();
                load(false);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = ui.d(8);
            filters.addView(tab, params);
        }
    }

    private void load(boolean next) {
        // Returns when the page is not current, or when this is a "more" load and another load is
        // still pending.
        if (!current() || next && loading) return;
        if (!next) {
            // A fresh load resets the cursor, the duplicate set and the drawn rows before fetching
            // the first page.
            cursor = "0";
            shown.clear();
            rows.removeAllViews();
        }
        int call = ++request;
        // Captures the cursor that was sent, so the reply can be checked for progress against it.
        String before = cursor;
        loading = true;
        state.setText("");
        more.setVisibility(View.GONE);
        api.call("merchant_ops_orders", MallClient.object("before", before,
                "state", FILTERS[selection], "keyword", term), (object, code, status, fatal) -> {
            // Drops the reply when the view or session has changed or a newer load has started.
            if (!current() || call != request) return;
            loading = false;
            JSONArray items = object == null ? null : object.optJSONArray("items");
            // A reply needs an items array and a boolean has_more; otherwise the server's message
            // or a default is shown, and the button becomes a retry that repeats the same kind of
            // load with the unchanged cursor.
            if (items == null || !(object.opt("has_more") instanceof Boolean)) {
                state.setText(code == null || code.isEmpty() ? "订单暂未读取，请重试。" : code);
                more.setText("重试");
                more.setOnClickListener(view -> load(next));
                more.setVisibility(View.VISIBLE);
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Skips any order whose owner_id is not the signed-in user's id.
                if (item == null || !owner.stamp.uid.equals(item.optString("owner_id"))) continue;
                String id = item.optString("id");
                // The id must be a positive decimal of up to 18 digits with no leading zero, and
                // shown.add fails for a repeat, so an id "42" already drawn from page 1 is skipped
                // on page 2.
                if (!id.matches("[1-9][0-9]{0,17}") || !shown.add(id)) continue;
                addOrder(item, id);
            }
            // An empty set after this page means nothing is drawn at all, and the message depends
            // on whether a keyword is applied.
            if (shown.isEmpty()) state.setText(term.isEmpty() ? "暂时没有此状态的订单。" : "未找到匹配的订单。");
            String continued = object.optString("next_before");
            // Offers a next page only if has_more is true, next_before has a valid id form and
            // differs from the cursor just sent; before "500" with next_before "500" keeps the
            // button hidden and so prevents a reload loop.
            if (object.optBoolean("has_more") && continued.matches("[1-9][0-9]{0,17}") && !continued.equals(before)) {
                cursor = continued;
                more.setText("查看更多订单");
                more.setOnClickListener(view -> load(true));
                more.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addOrder(JSONObject item, String id) {
        LinearLayout card = ui.col();
        card.setPadding(ui.d(14), ui.d(13), ui.d(14), ui.d(12));
        card.setBackground(ui.bg(0xFF181818, 14, false));
        JSONObject after = item.optJSONObject("after_sale");
        String status = item.optString("status");
        // After-sale takes precedence when its status is non-empty; the server's status_label is
        // used, falling back to afterLabel.
        boolean afterSale = after != null && !after.optString("status").isEmpty();
        String label = afterSale ? "售后 · " + after.optString("status_label",
                afterLabel(after.optString("status"))) : orderLabel(status);
        LinearLayout top = ui.row();
        TextView no = ui.text(item.optString("order_no"), 13, 0xFF909090, false);
        no.setTextIsSelectable(true);
        top.addView(no, new LinearLayout.LayoutParams(0, -2, 1));
        // Paid orders, which are awaiting shipment, and after-sale orders get the highlighted chip
        // colours.
        TextView chip = ui.text(label, 13, "paid".equals(status) || afterSale ? 0xFFFF6A00 : 0xFFD6D6D6, true);
        chip.setPadding(ui.d(8), ui.d(4), ui.d(8), ui.d(4));
        chip.setBackground(ui.bg("paid".equals(status) || afterSale ? 0xFF3A271C : 0xFF242424, 8, false));
        top.addView(chip, new LinearLayout.LayoutParams(-2, -2));
        ui.add(card, top, -2);
        ui.gap(card, 11);
        JSONObject snap = item.optJSONObject("snapshot");
        String title = snap == null ? "商城商品" : snap.optString("title", "商城商品");
        LinearLayout goods = ui.row();
        JSONArray images = snap == null ? null : snap.optJSONArray("images");
        MallImage icon = new MallImage(host);
        goods.addView(icon, new LinearLayout.LayoutParams(ui.d(60), ui.d(60)));
        // Loads the first snapshot image, or an empty path when there are none.
        icon.load(host.runtime().api.socketClient(), images == null ? "" : images.optString(0), 160);
        LinearLayout text = ui.col();
        ui.add(text, ui.text(title, 16, 0xFFD6D6D6, true), -2);
        ui.gap(text, 6);
        ui.add(text, ui.text(DisplayNumbers.plain(item.optString("quantity", "1")) + " 件",
                13, 0xFF909090, false), -2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = ui.d(10);
        goods.addView(text, params);
        ui.add(card, goods, -2);
        ui.gap(card, 10);
        String amount = "现金 ¥" + DisplayNumbers.plain(item.optString("cash", "0"));
        // The card part of the price is shown only when card_code is non-empty.
        if (!item.optString("card_code").isEmpty()) {
            amount += " + " + DisplayNumbers.plain(item.optString("card_quantity")) + " 张"
                    + item.optString("card_name", "卡");
        }
        ui.add(card, ui.text(amount, 15, 0xFFD6D6D6, true), -2);
        if ("pending".equals(status)) {
            int seconds = item.optInt("payment_expire_seconds", -1);
            // Rounds seconds up to whole minutes, at least 1: 61 s gives (61+59)/60 = 2, and 30 s
            // gives 1. A missing value (-1) or zero falls back to the fixed 20-minute text.
            String remaining = seconds > 0
                    ? "待付款 · 剩余 " + Math.max(1, (seconds + 59) / 60) + " 分钟后未付款将自动取消"
                    : "待付款 · 20 分钟内未付款将自动取消";
            ui.gap(card, 6);
            ui.add(card, ui.text(remaining, 12, 0xFF909090, false), -2);
        }
        ui.gap(card, 10);
        // After-sale opens the after-sale view, paid leads to shipping, and anything else opens
        // details; the first two use the primary button style.
        String action = afterSale ? "查看售后" : "paid".equals(status) ? "去发货" : "订单详情";
        ui.add(card, ui.button(action, afterSale || "paid".equals(status), () -> openOrder(id, afterSale)), 48);
        ui.add(rows, card, -2);
        ui.gap(rows, 12);
    }

    private void openOrder(String id, boolean afterSale) {
        // Ignores taps while the fragment is not resumed or the session has changed.
        if (!current() || !isResumed()) return;
        Bundle args = new Bundle();
        args.putString("id", id);
        host.openDetail(afterSale ? "mall-after-sale" : "mall-order", args);
    }

    /**
     * Unknown or empty statuses fall through to a fallback label.
     */
    private static String orderLabel(String status) {
        switch (status) {
            case "pending": return "待付款";
            case "paid": return "待发货";
            case "shipped": return "已发货";
            case "cancelled": return "已取消";
            case "completed": return "已完成";
            case "refunded": return "已退款";
            default: return "待核对";
        }
    }

    private static String afterLabel(String status) {
        switch (status) {
            case "requested": return "待处理";
            case "await_return": return "待退货";
            case "returned": return "已寄回";
            case "refund_review": return "待退款";
            case "refunded": return "已退款";
            case "rejected": return "已驳回";
            case "closed": return "已关闭";
            default: return "查看进度";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", selection);
        outState.putString("term", term);
        // Export state is saved only while the picker is pending, and is tagged with the user id
        // that restore checks.
        if (exportFilter != null && owner != null) {
            outState.putString("export_uid", owner.stamp.uid);
            outState.putString("export_filter", exportFilter);
            outState.putString("export_term", exportTerm);
        }
    }

    @Override
    public void onDestroyView() {
        // Bumping request makes any in-flight callback fail its request check; nulling rows also
        // makes current() false.
        request++;
        if (exporter != null) {
            exporter.close();
            exporter = null;
        }
        if (api != null) api.close();
        api = null;
        rows = null;
        // Resets loading so "more" loads are not blocked when the view is created again.
        loading = false;
        shown.clear();
        super.onDestroyView();
    }
}
