/*
 * Builds the screens that list and show the signed-in user's own affiliate rebate orders and buyer
 * purchase orders, all served by one fragment class that reads its page key from its arguments.
 * create accepts one of four keys, stores it in the bundle and returns a Book, which picks detail
 * mode when an order_id argument is present and list mode otherwise. The list path pages through
 * the account API with a cursor and rejects pages that repeat or go out of order. The detail path
 * renders one order and, for buyer orders, can request private delivery fields after a
 * confirmation dialog. While those fields are shown the window is marked secure, and onStop wipes
 * them and bumps the generation so late replies are dropped.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.OwnCommerceOrders;
import com.miretia.nativev3.domain.OwnCommerceOrders.Affiliate;
import com.miretia.nativev3.domain.OwnCommerceOrders.Buyer;
import com.miretia.nativev3.net.LegacyApiClient;

import com.miretia.nativev3.ui.Ui;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommercePages {
    /**
     * Keys starting with affiliate select the rebate actions and row layout; the other two select
     * the buyer ones.
     */
    private static final List<String> IDS =
            Arrays.asList("affiliate-orders", "affiliate-order-detail", "buyer-orders", "buyer-order-detail");

    public static Fragment create(String key, Bundle arguments) {
        // Any key outside IDS returns null and leaves the bundle untouched.
        if (!IDS.contains(key)) {
            return null;
        }
        // affiliate() later reads page_key to choose the title, API actions and card layout; a
        // null bundle would throw here.
        arguments.putString("page_key", key);
        Fragment fragment = new Book();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static final class Book extends RightsScreen {
        /**
         * Ids already drawn in the list, used to reject a page that repeats a row; emptied on each
         * load.
         */
        private final Set<String> seen = new HashSet<>();
        private LinearLayout records;
        private Button next;
        /**
         * Cursor from the last successful page, sent as before_id when the load-more button is
         * tapped.
         */
        private String cursor;
        /**
         * lastAffiliate and lastBuyer hold the final row of the previous page so the next page's
         * rows can be checked as strictly older.
         */
        private OwnCommerceOrders.Affiliate lastAffiliate;
        private String lastBuyer;
        /**
         * Stops a second list request while one is in flight.
         */
        private boolean loading;
        private AlertDialog privateDialog;
        /**
         * privateVisible is true while revealed delivery fields are on screen, and revealPending
         * from a reveal request until its buyer reply is parsed; either makes onStop wipe the
         * page.
         */
        private boolean privateVisible;
        private boolean revealPending;

        @Override
        protected String title() {
            return affiliate() ? "本人返利原单" : "本人消费原单";
        }

        @Override
        protected void load() {
            // Resets all paging state so a reload starts again from the newest page.
            clear();
            state.setText("");
            seen.clear();
            cursor = null;
            lastAffiliate = null;
            lastBuyer = null;
            // An order_id argument makes this a detail page; OwnCommerceOrders.id is called only
            // for its exception, so an id it rejects stops before any request.
            String id = scope().getString("order_id", "");
            if (!id.isEmpty()) {
                try {
                    OwnCommerceOrders.id(id, false);
                } catch (Exception e) {
                    state.setText("请从本人原单列表选择记录。");
                    return;
                }
                detail(id, false);
                return;
            }
            records = ui.col();
            ui.add(content, records, -2);
            // Created hidden; it is shown only when a page reports hasMore.
            next = ui.button("读取更多原单", false, () -> fetch(cursor));
            ui.add(content, next, 48);
            next.setVisibility(View.GONE);
            fetch(null);
        }

        private boolean affiliate() {
            return scope().getString("page_key", "").startsWith("affiliate");
        }

        private String uid() {
            return host().runtime().sessions.capture().stamp.uid;
        }

        private void fetch(String before) {
            if (loading) {
                return;
            }
            loading = true;
            // The captured generation lets the callback drop replies superseded by a later request
            // or by onStop.
            int requestGeneration = ++generation;
            state.setText("正在读取本人原单…");
            Map<String, String> fields = new LinkedHashMap<>();
            if (before != null) {
                fields.put("before_id", before);
            }
            host().runtime().api.post("api_account_v3.php",
                    affiliate() ? "own_affiliate_orders" : "own_buyer_orders", fields, result -> {
                if (!isAdded() || requestGeneration != generation) {
                    return;
                }
                loading = false;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    state.setText(result.message);
                    Runnable action;
                    // A cursor the server no longer knows cannot be reused, so retry reloads from
                    // the first page; other failures retry with the same before value.
                    if (result.errorCode.endsWith("CURSOR_NOT_FOUND")) {
                        next.setVisibility(View.GONE);
                        action = this::load;
                    } else {
                        action = () -> fetch(before);
                    }
                    retry(action);
                    return;
                }
                try {
                    // The whole page is checked before any row is drawn: each row must be unseen
                    // and strictly older than the row before it, starting from the previous page's
                    // last row. A violation throws, and the catch offers a full reload instead of
                    // appending part of a page.
                    if (affiliate()) {
                        OwnCommerceOrders.AffiliatePage page = new OwnCommerceOrders.AffiliatePage(result.data, uid());
                        Affiliate tail = lastAffiliate;
                        for (Affiliate row : page.items) {
                            if (seen.contains(row.id) || (tail != null && !OwnCommerceOrders.older(row, tail))) {
                                throw new IllegalArgumentException();
                            }
                            tail = row;
                        }
                        for (Affiliate row : page.items) {
                            seen.add(row.id);
                            affiliateRow(row, false);
                        }
                        lastAffiliate = tail;
                        cursor = page.next;
                        next.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
                    } else {
                        OwnCommerceOrders.BuyerPage page = new OwnCommerceOrders.BuyerPage(result.data, uid());
                        String tail = lastBuyer;
                        for (Buyer row : page.items) {
                            if (seen.contains(row.id) || (tail != null
                                    && new BigInteger(row.id).compareTo(new BigInteger(tail)) >= 0)) {
                                throw new IllegalArgumentException();
                            }
                            tail = row.id;
                        }
                        for (Buyer row : page.items) {
                            seen.add(row.id);
                            buyerRow(row, false);
                        }
                        lastBuyer = tail;
                        cursor = page.next;
                        next.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
                    }
                    clearRetry();
                    // An empty seen set after a successful page means the user has no such orders.
                    state.setText(seen.isEmpty() ? "暂无对应原单" : "");
                } catch (Exception e) {
                    state.setText("原单范围或分页已变化，请重新核对后读取。");
                    retry(this::load);
                }
            });
        }

        private void detail(String id, boolean reveal) {
            // Set before the request so onStop treats an in-flight reveal as private data to
            // clear.
            revealPending = reveal;
            Map<String, String> fields = fields("order_id", id);
            if (!affiliate()) {
                // Only buyer details carry the reveal_private flag; affiliate requests send just
                // order_id.
                fields.put("reveal_private", reveal ? "1" : "0");
            }
            read("api_account_v3.php", affiliate() ? "own_affiliate_order" : "own_buyer_order", fields, data -> {
                if (affiliate()) {
                    Affiliate row = OwnCommerceOrders.affiliateDetail(data, uid(), id);
                    clear();
                    affiliateRow(row, true);
                } else {
                    Buyer row = OwnCommerceOrders.buyerDetail(data, uid(), id, reveal);
                    revealPending = false;
                    clear();
                    buyerRow(row, true);
                }
            });
        }

        private static String original(String value) {
            // null shows 未记录 and an empty string shows 未填写, keeping unrecorded fields apart from
            // blank entries.
            return value == null ? "未记录" : value.isEmpty() ? "未填写" : value;
        }

        private LinearLayout originalCard(String id, boolean detail) {
            LinearLayout card = ui.card();
            // Detail cards go straight into content; list cards go into records, which sits above
            // the load-more button.
            ui.add(detail ? content : records, card, -2);
            ui.gap(detail ? content : records, 14);
            TextView title = ui.text("原单 #" + id, 16, Ui.INK, true);
            title.setTextIsSelectable(true);
            ui.add(card, title, -2);
            return card;
        }

        private void affiliateRow(Affiliate row, boolean detail) {
            LinearLayout card = originalCard(row.id, detail);
            fact(card, "商品", original(row.title));
            fact(card, "平台", original(row.platform));
            fact(card, "原状态", original(row.statusText) + "（" + row.status + "）");
            fact(card, "原返利登记", original(row.rebate));
            // Amount currency is shown as unverified on every rebate card.
            fact(card, "金额币种", "未核实");
            fact(card, "付款时间", original(row.paidAt));
            if (!detail) {
                // List cards end here with a link to the detail page for the same id.
                nav(card, "核对返利原单", null, "affiliate-order-detail", args("order_id", row.id));
                return;
            }
            fact(card, "原业务编号", original(row.number));
            fact(card, "店铺", original(row.shop));
            fact(card, "原付款登记", original(row.payAmount));
            // Any rebateState other than settled or invalid falls through to the estimated label.
            fact(card, "返利记录分类", row.rebateState.equals("settled") ? "原记录已结算"
                    : row.rebateState.equals("invalid") ? "退款或失效" : "原预估记录");
            fact(card, "收货时间", original(row.receivedAt));
            fact(card, "原结算时间", original(row.settledAt));
            fact(card, "建立时间", original(row.createdAt));
            fact(card, "更新时间", original(row.updatedAt));
            hint("原返利登记与实际银行到账分别核对。如有疑问，可提交反馈核对。");
        }

        private void buyerRow(Buyer row, boolean detail) {
            LinearLayout card = originalCard(row.id, detail);
            fact(card, "原业务编号", original(row.number));
            fact(card, "原状态", status(row.status));
            fact(card, "原单金额", original(row.total));
            fact(card, "原币种", AssetNames.name(original(row.currency)));
            fact(card, "原数量登记", Integer.toString(row.quantity));
            fact(card, "建立时间", original(row.createdAt));
            if (!detail) {
                nav(card, "核对消费原单", null, "buyer-order-detail", args("order_id", row.id));
                return;
            }
            fact(card, "原商品标识", row.productId);
            fact(card, "当前商品名称", original(row.currentProduct));
            fact(card, "原店铺标识", row.shopId);
            fact(card, "当前店铺名称", original(row.currentShop));
            fact(card, "付款登记时间", original(row.paidAt));
            fact(card, "发货登记时间", original(row.shippedAt));
            fact(card, "完成登记时间", original(row.completedAt));
            hint("店铺与商品名称来自当前关联记录；原单状态不代表银行到账。");
            // Three cases: revealed data shows the fields and a hide button, available data offers
            // a confirmation dialog, and otherwise only a hint is shown.
            if (row.deliveryRevealed) {
                privateVisible = true;
                // Keep the revealed delivery data out of screenshots while it is shown.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                LinearLayout delivery = card();
                Map<String, String> values = row.revealedDelivery();
                fact(delivery, "原收件人", original(values.get("receiver_name")));
                fact(delivery, "原联系电话", original(values.get("receiver_phone")));
                fact(delivery, "原收件地址", original(values.get("receiver_address")));
                fact(delivery, "原物流编号", original(values.get("tracking_number")));
                ui.add(content, ui.button("隐藏收件资料", false, () -> {
                    privateVisible = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    // Hiding fetches the detail again without reveal, so the page is rebuilt from
                    // a reply with no delivery fields.
                    detail(row.id, false);
                }), 48);
            } else if (row.deliveryAvailable) {
                // The dialog is kept in privateDialog so onStop can dismiss it; confirming fetches
                // the detail with reveal set.
                ui.add(content, ui.button("查看本人原收件资料", false, () -> privateDialog = RightsPalette
                        .dialog(getActivity())
                        .setMessage("仅在当前页面展示这笔本人原单的收件资料。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("查看", (dialog, which) -> detail(row.id, true))
                        .show()), 48);
            } else {
                hint("原单未填写收件资料。");
            }
        }

        @Override
        public void onStop() {
            if (privateDialog != null) {
                privateDialog.dismiss();
                privateDialog = null;
            }
            // Leaving while delivery data is shown or being fetched clears the page, bumps
            // generation so the pending reply is ignored, and offers a reload.
            if (privateVisible || revealPending) {
                privateVisible = false;
                revealPending = false;
                requesting = false;
                generation++;
                clear();
                state.setText("收件资料已隐藏，请重新核对原单。");
                retry(this::load);
            }
            if (getActivity() != null) {
                // The secure flag is cleared on each stop, whether or not private data was shown.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            // A reply dropped by the isAdded or generation check never clears loading, so it is
            // reset here to let a later fetch run.
            loading = false;
            super.onDestroyView();
        }
    }
}
