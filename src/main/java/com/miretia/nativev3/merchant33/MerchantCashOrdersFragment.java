/*
 * Shows the signed-in buyer's cash orders as a paged list, or one order's details when the entry
 * arguments hold order_id. load() captures the session owner and asks for the first page with
 * before "0". Each fetch takes a new generation token, and its repository callback draws only
 * while current(token) holds and the response's buyer_id matches the captured owner's uid. List
 * rows open another instance of this fragment for that order. The detail view links to after-sales
 * and, while payment is pending, to checkout; onStop voids pending reads and onStart reloads.
 */
package com.miretia.nativev3.merchant33;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantCashOrdersFragment extends RightsScreen {

    public static Fragment create(Bundle arguments) {
        MerchantCashOrdersFragment fragment = new MerchantCashOrdersFragment();
        // 复制入口参数；带 order_id 时为详情页，否则为列表页。
        fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return fragment;
    }

    private PublicLiveRepository repo;
    private SessionManager.Capture owner;
    private LinearLayout rows;
    // 当前列表末尾的“加载更多”按钮。
    private Button more;
    private boolean active;
    // 同一时间只允许一个读取在途。
    private boolean busy;

    @Override
    protected String title() {
        return scope().containsKey("order_id") ? "现金订单详情" : "我的现金订单";
    }

    private boolean current(int token) {
        // 事务 ID、Fragment attach、可见性和买家快照必须同时有效；任一更新都丢弃结果。
        return active && isAdded() && token == generation && owner != null
                && host().runtime().sessions.current(owner);
    }

    @Override
    protected void load() {
        active = true;
        repo = PublicLiveRepository.shared(host());
        owner = repo.runtime().sessions.capture();
        fetch("0", false);
    }

    private void fetch(String before, boolean append) {
        // before is the paging cursor; append false rebuilds the card, true adds to the current
        // rows. A call made while a read is pending, or after the fragment stopped, is dropped,
        // not queued.
        if (busy || !current(generation)) return;
        // 每次提交生成新事务；列表追加、详情渲染或重试都只能服务最新一次提交。
        final int token = ++generation;
        busy = true;
        state.setText("正在读取…");
        String fixedBefore = before;
        JSONObject arguments = PublicLiveRepository.object("before", before);
            // 详情页只查询入口传入的订单。
            if (scope().containsKey("order_id")) {
                try {
                    arguments.put("order_id", scope().getString("order_id"));
                } catch (Exception ignored) {
                }
            }
        repo.merchantPayment("cash-orders", arguments, (ok, revision,
                body, error, safeMessage) -> {
            // 已离开页面或买家已切换：忽略结果。
            if (!current(token)) return;
            // busy is cleared only by the live transaction. Stale callbacks return before this
            // line, which is why onStop resets busy itself.
            busy = false;
            // The response is rejected unless it succeeded, has an items array and names the
            // captured owner's uid as buyer_id, so another account's orders are never drawn.
            if (!ok || body == null || !owner.stamp.uid.equals(body.optString("buyer_id"))
                    || body.optJSONArray("items") == null) {
                state.setText("订单暂时无法读取");
                // The retry reuses the same cursor and append mode, so a failed later page retries
                // that page instead of restarting the list.
                retry(() -> fetch(fixedBefore, append));
                return;
            }
            clearRetry();
            state.setText("");
            if (!append) {
                clear();
                rows = card();
                // 列表已重建，旧按钮随之移除，清空引用。
                this.more = null;
            } else if (this.more != null) {
                // 追加时移除已触发的旧按钮；后续页按最新结果重新生成。
                rows.removeView(this.more);
                this.more = null;
            }
            JSONArray items = body.optJSONArray("items");
            // An empty first page shows a placeholder; an empty appended page adds nothing.
            if (items.length() == 0 && !append) {
                ui.add(rows, ui.text("暂无现金订单", 15, Ui.MUTED, false), 56);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject order = items.optJSONObject(i);
                if (order == null) continue;
                Bundle next = new Bundle();
                next.putString("order_id", order.optString("id"));
                // In the list view each order becomes a tappable entry; in the detail view the
                // same loop prints the full order.
                if (!scope().containsKey("order_id")) {
                    NativeMessageUi.entry(
                            ui, rows, order.optString("title", "商品"), null, () -> host()
                                    .show(create(next), true));
                    ui.add(rows, ui.text(order.optString("order_no") + " · "
                            + label(order.optString("status")), 13,
                            Ui.MUTED, false), 32);
                    NativeMessageUi.rule(ui, rows, 0);
                } else {
                    fact(rows, "订单号", order.optString("order_no"));
                    fact(rows, "商品", order.optString("title"));
                    fact(rows, "数量", order.optString("quantity"));
                    // 金额以分为单位，转换为元并保留两位展示。
                    fact(rows, "金额",
                            "¥" + new BigDecimal(order.optString("amount_minor"))
                                    .movePointLeft(2).setScale(2).toPlainString());
                    fact(rows, "状态", label(order.optString("status")));
                    Bundle after = new Bundle();
                    after.putString("order_id", order.optString("id"));
                    nav(rows, "售后申请与处理进度", null, "cash-after-sales", after);
                    fact(rows, "收货人", order.optString("receiver_name"));
                    fact(rows, "联系电话", order.optString("receiver_phone"));
                    fact(rows, "收货地址", order.optString("receiver_address"));
                    // The tracking row appears only when the field is present, not JSON null and
                    // not empty.
                    if (!order.isNull("tracking_number") && !order.optString("tracking_number").isEmpty()) {
                        fact(rows, "物流单号", order.optString("tracking_number"));
                    }
                    // Only unpaid orders get a checkout button, which passes both the product and
                    // order ids.
                    if ("pending_pay".equals(order.optString("status"))) {
                        Bundle args = new Bundle();
                        args.putString("product_id", order.optString("product_id"));
                        args.putString("order_id", order.optString("id"));
                        ui.add(rows, ui.button("付款与结果核对", false, () ->
                                host().show(MerchantCashCheckoutFragment.create(args), true)), 48);
                    }
                }
            }
            if (body.optBoolean("has_more")) {
                String cursor = body.optString("next_before");
                // The cursor is fixed per button, so a tap requests the page after the last one
                // shown and appends it; that response adds a fresh button only if has_more is
                // still true.
                more = ui.button("加载更多", false, () -> fetch(cursor, true));
                ui.add(rows, more, 48);
            }
        });
    }

    private String label(String status) {
        // Known status codes map to display text. Unknown codes are shown as received, and a
        // missing status shows blank, since optString returns "".
        switch (status) {
            case "pending_pay": return "待付款";
            case "paid": return "付款已核验";
            case "paid_pending_manual": return "收款待核对";
            case "shipped": return "已发货";
            case "completed": return "已完成";
            case "cancelled": return "已取消";
            default: return status;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 停止后重新启动时重新读取；首次创建由 load() 初始化。
        if (!active && state != null) {
            active = true;
            busy = false;
            load();
        }
    }

    @Override
    public void onStop() {
        // 停止后所有在途结果都作废。
        active = false;
        // Clearing busy here lets the next fetch start, because callbacks voided by the generation
        // bump below never clear it.
        busy = false;
        generation++;
        super.onStop();
    }
}
