/*
 * Builds the cash-book pages: a factory maps a route key to a balance overview or a record screen
 * and stores that key in the arguments, so the screen can later tell which route opened it. The
 * overview reads the account's cash balance once and links to the record routes. The record screen
 * either shows one record, when a record id is in its arguments, or a paged list of one record
 * kind. Pages are fetched by cursor, duplicate ids are dropped, and responses that arrive after a
 * newer request are discarded. Values the server leaves null are shown as a fixed placeholder
 * rather than filled in.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnCashBooks;
import com.miretia.nativev3.domain.OwnFundsOrders;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.ui.RootFragment;

import com.miretia.nativev3.ui.Ui;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/** Cash ledger, withdrawals, monthly settlement, and original-record detail. */
public final class CashBookPages {
    private CashBookPages() {}
    /**
     * Returns null for any key outside the five handled ones, so callers must handle an unknown
     * route.
     */
    public static Fragment create(String key, Bundle args) {
        Fragment page = key.equals("cash") ? new Overview() : null;
        if (key.equals("cash-records") || key.equals("cash-record-detail")
                || key.equals("rebate-settlement") || key.equals("cash-monthly-detail")) {
            page = new Records();
        }
        // The key is written into the caller's bundle only when a page is made, and Records later
        // reads it back through monthly().
        if (page != null) {
            args.putString("page_key", key);
            page.setArguments(args);
        }
        return page;
    }

    /** Shows a placeholder for a missing value instead of inventing one. */
    private static String original(String value) { return value == null ? "未记录" : value; }
    /** Display name for a record kind. */
    private static String label(OwnCashBooks.Kind kind) {
        // The default branch covers AWAITING and any kind not listed above.
        switch (kind) {
            case LEDGER: return "现金流水";
            case WITHDRAWALS: return "原提现申请";
            case SETTLEMENTS: return "原月结记录";
            default: return "待月结原单";
        }
    }

    /** Cash balance overview with links to the record lists. */
    public static final class Overview extends RightsScreen {
        protected String title() { return "现金与提现记录"; }
        protected void load() {
            resetLedgerBatch();
            clear();
            // Sends an empty parameter map. The balance is bound to the uid of the session
            // captured when the response is handled.
            read("api_account_v3.php", "own_cash_balance", Collections.emptyMap(), data -> {
                OwnCashBooks.Balance b = new OwnCashBooks.Balance(
                    data,
                    host().runtime().sessions.capture().stamp.uid
                );
                // Clears again inside the callback so the content holds only the freshly built
                // card.
                clear();
                LinearLayout account = card();
                ui.add(account, ui.text("现金账本", 16, Ui.INK, true), -2);
                // A balance that does not exist gets an explanatory line instead of five
                // placeholder facts.
                if (!b.exists) {
                    ui.add(account, ui.text("暂无现金余额登记记录。如与你的凭证不一致，可提交反馈核对。", 14, Ui.MUTED, false), -2);
                } else {
                    fact(account, "账面可用", original(b.available));
                    fact(account, "账面冻结", original(b.frozen));
                    fact(account, "累计收入", original(b.income));
                    fact(account, "累计提现", original(b.withdrawn));
                    fact(account, "更新时间", original(b.updatedAt));
                }
                // The currency is always shown as unverified, whatever the response holds.
                fact(account, "金额币种", "未核实");

                LinearLayout menu = card();
                nav(menu, "支付宝提现申请", "按原开放时间与手续费核对后提交", "cash-application", new Bundle());
                // The kind argument picks the initial filter on the Records screen. These two
                // links open the non-monthly family.
                nav(menu, "现金流水", "查看原账本变动", "cash-records", args("kind", "ledger"));
                nav(menu, "原提现申请", "查看原申请与处理状态", "cash-records", args("kind", "withdrawals"));
                nav(menu, "返利月结", "查看原月结与待月结原单", "rebate-settlement", new Bundle());
                hint("账本金额、提现申请与实际到账分别核对。");
                ui.add(content, ui.button("提交反馈核对", false, () -> host().show(RootFragment.composer(false), true)), 48);
            });
        }
    }

    /** Ledger, withdrawal or monthly record lists, or one original record. */
    public static final class Records extends RightsScreen {
        /**
         * Parsed from the arguments on every load; it decides the endpoint, the filter highlight
         * and the detail layout.
         */
        private OwnCashBooks.Kind kind;
        /**
         * The next-page cursor from the last accepted page; null means start from the first page.
         */
        private String cursor;
        /**
         * Ids already rendered in insertion order, used to skip duplicates across pages.
         */
        private final Set<String> seen = new LinkedHashSet<>();
        /**
         * True while a list request is outstanding; it blocks overlapping fetches.
         */
        private boolean loading;
        private LinearLayout records;
        private Button next;

        /**
         * A missing page_key reads as the empty string, so it counts as not monthly.
         */
        private boolean monthly() {
            return scope().getString("page_key", "").equals("rebate-settlement")
                || scope().getString("page_key", "").equals("cash-monthly-detail");
        }
        protected String title() { return monthly() ? "返利月结" : "现金原记录"; }
        /**
         * Every call resets the paging state, so the filter buttons and the cursor-not-found path
         * can reuse it to restart from the first page.
         */
        protected void load() {
            resetLedgerBatch();
            clear();
            seen.clear();
            cursor = null;
            loading = false;
            try {
                // The default kind follows the route family. A parse failure or a kind from the
                // wrong family shows the pick-a-record prompt and loads nothing. For example, a
                // non-monthly kind opened on rebate-settlement is rejected.
                kind = OwnCashBooks.Kind.parse(scope().getString(
                    "kind",
                    monthly() ? "settlements" : "ledger"
                ));
                // A kind from the other family does not belong on this route.
                if (kind.monthly != monthly()) throw new JSONException("Cash route mismatch");
            } catch (Exception e) {
                state.setText("请从本人现金账本选择记录。");
                return;
            }
            // A non-empty record_id switches to single-record mode. The id must pass
            // OwnFundsOrders.id before any request is sent.
            String id = scope().getString("record_id", "");
            if (!id.isEmpty()) {
                try {
                    OwnFundsOrders.id(id, false);
                } catch (Exception e) {
                    state.setText("请从本人现金账本选择记录。");
                    return;
                }
                // The endpoint depends on the kind's family, and both kind and id are sent.
                read("api_account_v3.php", kind.monthly ? "own_cash_monthly_record" : "own_cash_record",
                     fields("kind", kind.wire, "record_id", id), data -> {
                    OwnCashBooks.Record record = OwnCashBooks.detail(
                            data,
                            host().runtime().sessions.capture().stamp.uid,
                            kind,
                            id
                    );
                    clear();
                    row(record, true);
                    hint("按历史原记录展示；付款或月结状态不代表本人已到账。如有疑问，可提交反馈核对。");
                    ui.add(content, ui.button("提交反馈核对", false, () -> host().show(RootFragment.composer(false), true)), 48);
                });
                // Detail mode ends here, with no filters, list or paging.
                return;
            }
            LinearLayout filters = ui.row();
            // Each family offers exactly two filters, and the one matching the current kind is
            // drawn selected.
            for (OwnCashBooks.Kind item : monthly() ? new OwnCashBooks.Kind[]{
                OwnCashBooks.Kind.SETTLEMENTS,
                OwnCashBooks.Kind.AWAITING
            } : new OwnCashBooks.Kind[]{
                OwnCashBooks.Kind.LEDGER,
                OwnCashBooks.Kind.WITHDRAWALS
            }) {
                filters.addView(
                    ui.button(
                        label(item),
                        kind == item,
                        () -> {
                            // Storing the choice in scope makes the reload parse it back as the
                            // new kind.
                            scope().putString("kind", item.wire);
                            load();
                        }
                    ),
                    new LinearLayout.LayoutParams(0, ui.d(44.0F), 1.0F)
                );
            }
            ui.add(content, filters, -2);
            ui.gap(content, 12);
            records = ui.col();
            ui.add(content, records, -2);
            // Reads cursor at click time, so each click asks for the page after the last accepted
            // one.
            next = ui.button("读取更多原记录", false, () -> fetch(cursor));
            ui.add(content, next, 48);
            // Hidden until a page reports more data.
            next.setVisibility(View.GONE);
            fetch(null);
        }
        private void fetch(String before) {
            // A click while a request is in flight is ignored rather than queued.
            if (loading) return;
            loading = true;
            // Responses are dropped when a newer request has started or the fragment is detached.
            int expected = ++generation;
            state.setText("正在读取本人原记录…");
            Map map = fields("kind", kind.wire);
            // before_id is sent only when paging past the first page.
            if (before != null) map.put("before_id", before);
            host().runtime().api.post("api_account_v3.php", kind.monthly ? "own_cash_monthly_records" : "own_cash_records", map, result -> {
                if (!isAdded() || expected != generation) return;
                // Only the accepted response clears the guard.
                loading = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                    try {
                        // Any exception while building the page shows the validation message and
                        // offers a retry with the same cursor.
                        OwnCashBooks.Page value = new OwnCashBooks.Page(
                            result.data,
                            host().runtime().sessions.capture().stamp.uid,
                            kind,
                            null
                        );
                        clearRetry();
                        for (OwnCashBooks.Record item : value.items) {
                            // seen.add returns false for a repeated id, so a record that appears
                            // again on a later page is not drawn twice.
                            if (seen.add(item.id)) row(item, false);
                        }
                        cursor = value.next;
                        next.setVisibility(value.hasMore ? View.VISIBLE : View.GONE);
                        // The empty message appears only when no rows have been drawn across all
                        // pages.
                        state.setText(seen.isEmpty() ? "暂无对应原记录" : "");
                    } catch (Exception e) {
                        state.setText("原记录校验未通过，请重新读取。");
                        retry(() -> fetch(before));
                    }
                } else {
                    state.setText(result.message);
                    // A cursor the server no longer finds cannot be continued, so paging is hidden
                    // and the retry reloads from the first page. Other errors retry the same
                    // cursor.
                    if (result.errorCode.equals("CASH_CURSOR_NOT_FOUND")
                            || result.errorCode.equals("MONTHLY_CURSOR_NOT_FOUND")) {
                        next.setVisibility(View.GONE);
                        retry(this::load);
                    } else {
                        retry(() -> fetch(before));
                    }
                }
            });
        }
        /**
         * With detail false it adds a compact list entry that links to the record's detail route.
         * With detail true it builds the full card in content.
         */
        private void row(OwnCashBooks.Record item, boolean detail) {
            if (!detail) {
                Bundle item_args = args("record_id", item.id);
                item_args.putString("kind", item.kind.wire);
                // Ledger amounts are shown signed. For other kinds AWAITING shows its rebate and
                // the rest show the amount.
                record(
                    records,
                    item.kind == OwnCashBooks.Kind.LEDGER
                        ? signed(original(item.kind == OwnCashBooks.Kind.AWAITING ? item.rebate : item.amount), true)
                        : original(item.kind == OwnCashBooks.Kind.AWAITING ? item.rebate : item.amount),
                    item.title == null ? label(item.kind) + " #" + item.id : item.title,
                    original(item.createdAt),
                    item.status == null ? null : status(item.status),
                    item.kind.monthly ? "cash-monthly-detail" : "cash-record-detail",
                    item_args
                );
                return;
            }
            LinearLayout card = ui.card();
            ui.add(detail ? content : records, card, -2);
            ui.gap(detail ? content : records, 14);
            TextView title = ui.text(
                item.title == null ? label(item.kind) + " #" + item.id : item.title,
                16,
                Ui.INK,
                true
            );
            // Selectable so the title and record id can be copied when checking against outside
            // receipts.
            title.setTextIsSelectable(true);
            ui.add(card, title, -2);
            if (detail) fact(card, "原记录编号", item.id);
            // Awaiting records have no settled amount, so their rebate and order amount are shown
            // instead.
            if (item.kind == OwnCashBooks.Kind.AWAITING) {
                fact(card, "记录状态", "待月结");
                fact(card, "原返利金额", original(item.rebate));
                fact(card, "原订单金额", original(item.payAmount));
            } else {
                fact(card, "原金额", original(item.amount));
            }
            fact(card, "金额币种", "未核实");
            if (item.status != null) fact(card, "原状态", status(item.status));
            fact(card, "记录时间", original(item.createdAt));
            // Each kind adds its own extra fields.
            if (detail) switch (item.kind) {
                case LEDGER:
                    fact(card, "原变动类型", original(item.entryType));
                    fact(card, "原来源类型", original(item.sourceType));
                    fact(card, "原来源编号", original(item.sourceId));
                    break;
                case WITHDRAWALS:
                    fact(card, "原费率", original(item.feeRate));
                    fact(card, "原手续费", original(item.feeAmount));
                    fact(card, "原预计付款", original(item.payoutAmount));
                    fact(card, "审核说明", original(item.reviewNote));
                    fact(card, "原标记付款时间", original(item.paidAt));
                    fact(card, "原拒绝时间", original(item.rejectedAt));
                    fact(card, "更新时间", original(item.updatedAt));
                    break;
                case SETTLEMENTS:
                    fact(card, "原结算月份", original(item.period));
                    fact(card, "原订单编号", original(item.affiliateOrderId));
                    fact(card, "原业务单号", original(item.orderNo));
                    fact(card, "官方原结算时间", original(item.officialSettledAt));
                    fact(card, "原收货时间", original(item.receivedAt));
                    fact(card, "原月结时间", original(item.settledAt));
                    // With no linked order, a fixed note replaces the five order fields.
                    if (item.order == null) fact(card, "关联原单", "暂无可核对的本人原单记录");
                    else {
                        fact(card, "原商品", original(item.order.title));
                        fact(card, "原店铺", original(item.order.shop));
                        fact(card, "原平台", original(item.order.platform));
                        fact(card, "原订单金额", original(item.order.payAmount));
                        // statusText is preferred, then the raw status, then the placeholder.
                        fact(card, "原订单状态", original(item.order.statusText == null ? item.order.status : item.order.statusText));
                    }
                    break;
                case AWAITING:
                    fact(card, "原业务单号", original(item.orderNo));
                    fact(card, "原平台", original(item.platform));
                    fact(card, "原店铺", original(item.shop));
                    fact(card, "原状态说明", original(item.statusText));
                    fact(card, "原付款时间", original(item.paidAt));
                    fact(card, "原收货时间", original(item.receivedAt));
                    fact(card, "原结算时间", original(item.settledAt));
                    break;
            } else {
                Bundle item_args = args("record_id", item.id);
                item_args.putString("kind", item.kind.wire);
                nav(card, "查看原记录", null, item.kind.monthly ? "cash-monthly-detail" : "cash-record-detail", item_args);
            }
        }
        /**
         * Clears the guard so a later load or fetch is not blocked by a request whose response may
         * never be handled.
         */
        @Override public void onDestroyView() { loading = false; super.onDestroyView(); }
    }
}
