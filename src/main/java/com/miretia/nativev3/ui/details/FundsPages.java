/*
 * Maps page keys to funds screens and implements two of them. create can build a Hub or an Orders
 * screen, but it first defers to CashBookPages, whose non-null result wins for any key, funds-hub
 * included. Orders reads the stored page_key to choose between recharge (deposit) and recycle
 * (withdraw) orders. With an order_id it shows that single order; without one it shows a list
 * fetched page by page with a cursor.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnFundsOrders;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.ui.RootFragment;

import com.miretia.nativev3.ui.Ui;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class FundsPages {
    public static Fragment create(String key, Bundle it) {
        Fragment screen = null;
        if (key.equals("funds-hub")) screen = new Hub();
        Fragment treasury = CashBookPages.create(key, it);
        if (treasury != null) return treasury;
        if (key.equals("recharge-records") || key.equals("recharge-detail")
                || key.equals("recycle-records") || key.equals("recycle-detail")) screen = new Orders();
        // page_key is written only for screens built here, and Orders.deposit() depends on it;
        // when no screen matches, the bundle is left untouched and null is returned.
        if (screen != null) { it.putString("page_key", key); screen.setArguments(it); }
        return screen;
    }

    private static String mask(String value) {
        if (value.isEmpty()) return "未返回";
        return value.length() > 3 ? value.substring(0, 1) + "•••" + value.substring(value.length() - 2) : "•••";
    }

    public static final class Hub extends RightsScreen {
        @Override protected String title() { return "提现与回收"; }
        @Override protected void load() {
            resetLedgerBatch(); clear(); state.setText("");
            LinearLayout c = card();
            // Each entry gets its own empty Bundle, so none of the six targets receives arguments
            // from this hub.
            nav(c, "通用卡回收申请", "按原规则核对数量与本人收款资料", "withdraw-application", new Bundle());
            nav(c, "通用卡回收原单", "查看申请、承接、付款与到账核对", "recycle-records", new Bundle());
            nav(c, "现金与提现记录", "本人现金余额与原提现记录", "cash", new Bundle());
            nav(c, "充值原单", "查看买入记录与处理进度", "recharge-records", new Bundle());
            nav(c, "本人结算与付款记录", "查看原结算记录", "settlement-records", new Bundle());
            nav(c, "收款账户", "核对本人收款资料", "payment-settings", new Bundle());
        }
    }

    public static final class Orders extends RightsScreen {
        private LinearLayout records;
        private Button next;
        /**
         * Holds page.next from the latest page and is sent as before_id when load-more is tapped;
         * load resets it to null.
         */
        private String cursor;
        /**
         * Stops a second request while one is in flight, for example after a double tap on
         * load-more.
         */
        private boolean loading;
        /**
         * Ids already rendered in list mode, so repeats across pages are skipped; its emptiness
         * decides the empty-list message.
         */
        private final Set<String> seen = new LinkedHashSet<>();

        /**
         * Any key not starting with recharge, including a missing page_key, is treated as a
         * recycle (withdraw) page.
         */
        private boolean deposit() { return scope().getString("page_key", "").startsWith("recharge"); }
        private String kind() { return deposit() ? "deposit" : "withdraw"; }
        @Override protected String title() { return deposit() ? "本人充值原单" : "本人回收原单"; }
        @Override protected void load() {
            // Clearing seen and cursor lets the cursor-not-found retry start over from the first
            // page.
            resetLedgerBatch(); clear(); seen.clear(); cursor = null;
            String id = scope().getString("order_id", "");
            if (!id.isEmpty()) {
                // An id that OwnFundsOrders.id rejects stops here with a prompt, and no request is
                // sent.
                try { OwnFundsOrders.id(id, false); }
                catch (Exception e) { state.setText("请从本人原单列表选择记录。"); return; }
                read("api_account_v3.php", "own_funds_order", fields("kind", kind(), "order_id", id),
                        json -> {
                            OwnFundsOrders.Order order = OwnFundsOrders.detail(json, host().runtime().sessions.capture().stamp.uid, kind(), id);
                            clear(); showOrder(order, true);
                            hint("原单状态与本人实际到账分别核对。如有疑问，可提交反馈核对。");
                            ui.add(content, ui.button("提交反馈核对", false, () -> host().show(RootFragment.composer(false), true)), 48);
                        });
                return;
            }
            // In list mode the load-more button starts hidden and is shown only when a page
            // reports hasMore.
            records = ui.col(); ui.add(content, records, -2);
            next = ui.button("读取更多原单", false, () -> fetch(cursor)); ui.add(content, next, 48); next.setVisibility(View.GONE);
            fetch(null);
        }

        private void fetch(String before) {
            if (loading) return;
            // Each request takes a new generation number, and the callback compares it so that a
            // response from an older request is ignored.
            loading = true; int run = ++generation; state.setText("正在读取本人原单…");
            Map<String, String> p = fields("kind", kind()); if (before != null) p.put("before_id", before);
            host().runtime().api.post("api_account_v3.php", "own_funds_orders", p, result -> {
                if (!isAdded() || run != generation) return;
                loading = false;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    state.setText(result.message);
                    Runnable retry;
                    // A stale cursor cannot be resumed, so this retry reloads the whole list; any
                    // other failure retries the same page with the same before value.
                    if (result.errorCode.equals("FUNDS_CURSOR_NOT_FOUND")) {
                        next.setVisibility(View.GONE);
                        retry = this::load;
                    } else retry = () -> fetch(before);
                    retry(retry); return;
                }
                try {
                    OwnFundsOrders.Page page = new OwnFundsOrders.Page(
                            result.data, host().runtime().sessions.capture().stamp.uid, kind());
                    clearRetry();
                    // Example: if page one showed ids 9, 8 and 7 and the next page returns 7 and
                    // 6, only 6 is added, because seen.add returns false for 7.
                    for (OwnFundsOrders.Order order : page.items) if (seen.add(order.id)) showOrder(order, false);
                    cursor = page.next; next.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
                    // The empty message looks at every page shown so far, not only this one.
                    state.setText(seen.isEmpty() ? "暂无对应原单" : "");
                } catch (Exception e) { state.setText("原单记录校验未通过，请保留当前记录后重新读取。"); retry(() -> fetch(before)); }
            });
        }

        /**
         * Only null becomes the placeholder; an empty string is shown as it is.
         */
        private static String original(String value) { return value == null ? "未记录" : value; }
        /**
         * With detail false, this adds one compact row linking to the detail page and returns, so
         * the card of facts and actions is built only in detail mode.
         */
        private void showOrder(OwnFundsOrders.Order order, boolean detail) {
            if (!detail) {
                record(records, original(order.assetAmount) + " 张通用卡",
                        (deposit() ? "充值" : "回收") + " #" + order.id, original(order.createdAt),
                        order.status == null ? "状态待核对" : status(order.status),
                        deposit() ? "recharge-detail" : "recycle-detail", args("order_id", order.id)); return;
            }
            LinearLayout c = ui.card(); ui.add(detail ? content : records, c, -2); ui.gap(detail ? content : records, 14);
            TextView title = ui.text((deposit() ? "充值原单 #" : "回收原单 #") + order.id, 16, Ui.INK, true);
            title.setTextIsSelectable(true); ui.add(c, title, -2); ui.gap(c, 8);
            fact(c, "原状态", order.status == null ? "未记录" : status(order.status));
            fact(c, "通用卡数量", original(order.assetAmount)); fact(c, "原单金额", original(order.amount));
            // The currency is always shown as unverified.
            fact(c, "金额币种", "未核实"); fact(c, "申请时间", original(order.createdAt));
            if (detail) {
                fact(c, "原业务编号", original(order.serial));
                fact(c, "原服务顾问标识", original(order.node));
                fact(c, "原分配顾问标识", original(order.assignedNode));
                fact(c, "原承接状态", original(order.claimStatus));
                if ("open_unassigned".equals(order.queue)) fact(c, "队列记录", "待承接");
                fact(c, "承接时间", original(order.claimedAt));
                fact(c, "承接期限", original(order.claimDeadlineAt));
                fact(c, "更新时间", original(order.updatedAt));
                fact(c, "到账凭证", "尚需本人核对");
                // Deposit orders in pending_pay or paid get the cancel action, and pending_pay
                // ones also get mark-as-paid; for example, a paid deposit shows only cancel.
                if (deposit() && Arrays.asList("pending_pay", "paid").contains(order.status)) {
                    Bundle a = args("reference_id", order.id);
                    if ("pending_pay".equals(order.status)) { a.putString("operation", "deposit_mark"); nav(c, "本人声明已向原顾问付款", null, "c2c-original-action", a); }
                    // A new bundle is built for the cancel entry rather than reusing the one given
                    // to the mark entry.
                    a = args("reference_id", order.id); a.putString("operation", "deposit_cancel"); nav(c, "核对并取消本人买入原单", null, "c2c-original-action", a);
                }
                // A recycle order can be withdrawn only while it is pending_pay.
                if (!deposit() && "pending_pay".equals(order.status)) nav(c, "申请撤销原回收单", "先核对本人原单、数量与冻结", "withdraw-cancel", args("order_id", order.id));
                // Rating is offered for completed orders of either kind.
                if ("completed".equals(order.status)) nav(c, "评价原服务顾问", "仅本人已完成且未评价的原单可提交一次", "node-order-rating", args("order_id", order.id));
                Bundle a = args("kind", kind()); a.putString("order_id", order.id); nav(c, "原单状态提醒", null, "c2c-alert", a);
            } else nav(c, "查看原单与处理进度", null, deposit() ? "recharge-detail" : "recycle-detail", args("order_id", order.id));
        }

        /**
         * A callback that arrives while the fragment is not added returns before clearing loading,
         * so the flag is reset here; otherwise the recreated view's first fetch would be skipped.
         */
        @Override public void onDestroyView() { loading = false; super.onDestroyView(); }
    }
}
