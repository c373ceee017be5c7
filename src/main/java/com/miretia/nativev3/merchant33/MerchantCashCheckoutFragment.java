/*
 * Runs a cash purchase of one product against a merchant payment service: it reads a quote,
 * collects a quantity and delivery details, creates an order, opens the payment page and checks
 * payment status. Each server call goes through repo.merchantPayment with a callback, and the busy
 * flag plus a generation token make late replies, after a newer request or after onStop, do
 * nothing. Progress is journaled per user in a BusinessConfigDraft record. Its "draft", "create"
 * and "order_id" keys decide where load resumes, so a lost reply or a restart can continue the
 * same order instead of creating another.
 */
package com.miretia.nativev3.merchant33;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import org.json.JSONException;

public final class MerchantCashCheckoutFragment extends RightsScreen {
    /**
     * Session captured in load; current() compares it with the live session, so replies arriving
     * after a session change are ignored.
     */
    private SessionManager.Capture owner;
    private BusinessConfigDraft journal;
    private PublicLiveRepository repo;
    private String product;
    /**
     * quote is the last validated quote reply; record is the journaled state, holding a form
     * draft, a pending create body, or the order fields.
     */
    private org.json.JSONObject quote, record;
    private android.widget.EditText quantity, name, phone, address;
    /**
     * active is true from load until onStop; busy stops a second request while one is in flight;
     * returning asks onResume to recheck status after the browser.
     */
    private boolean active, busy, returning;

    public static Fragment create(Bundle source) {
        Fragment fragment = new MerchantCashCheckoutFragment();
        // The arguments are copied, so later edits to the caller's Bundle do not reach this
        // screen; a null source becomes an empty Bundle.
        fragment.setArguments(source == null ? new Bundle() : new Bundle(source));
        return fragment;
    }

    @Override protected String title() { return "现金购买"; }

    /**
     * A reply is used only if the screen is still active and attached, no newer request or onStop
     * has bumped generation since the token was taken, and the captured session is still current.
     */
    private boolean current(int expected) {
        return active && isAdded() && expected == generation && owner != null
                && host().runtime().sessions.current(owner);
    }

    @Override
    protected void load() {
        active = true;
        repo = PublicLiveRepository.shared(host());
        owner = repo.runtime().sessions.capture();
        product = scope().getString("product_id", "");
        if (owner == null) return;
        // The product id must be 1 to 19 digits without a leading zero, so "" or "0" stops here
        // with a message.
        if (!product.matches("[1-9][0-9]{0,18}")) {
            state.setText("请从商品详情进入");
            return;
        }
        try {
            // The journal key is "cash_checkout_order_<id>" when opened with an order_id,
            // otherwise "cash_checkout_<product>", e.g. product 42 gives "cash_checkout_42", under
            // the captured uid.
            journal = new BusinessConfigDraft(host().runtime().storageContext(),
                    owner.stamp.uid, "cash_checkout_"
                            + (scope().containsKey("order_id")
                            ? "order_" + scope().getString("order_id") : product));
            record = journal.load();
        } catch (Exception unavailable) {
            state.setText("安全存储不可用，未创建订单");
            return;
        }
        // An order_id from the arguments that is not yet journaled is first verified with the
        // server. A journaled order shows the order view and rechecks status. A journaled create
        // body without an order id means the last result is unknown, so the same body, with the
        // same request_key, is offered for resending instead of a new quote.
        if (scope().containsKey("order_id") && !record.has("order_id")) recoverKnownOrder();
        else if (record.has("order_id")) { orderView(); check(); }
        else if (record.has("create")) {
            clear();
            state.setText("上次订单结果尚未确认");
            ui.add(card(), ui.button("恢复原订单", false, this::createOrder), 48);
        } else quote();
    }

    /**
     * Turns minor units into two decimals: "12345" gives "123.45" and "5" gives "0.05". Text that
     * is not a number, or that ends with more than two decimals after the shift (e.g. "1.5"
     * becomes 0.015), makes setScale(2) throw and returns the fallback text.
     */
    private String money(String minor) {
        try {
            return new java.math.BigDecimal(minor).movePointLeft(2).setScale(2).toPlainString();
        } catch (Exception invalid) {
            return "待核对";
        }
    }

    /**
     * Rebuilds the journal from the server only if the order belongs to the captured user and has
     * exactly one item whose id and product both match this screen.
     */
    private void recoverKnownOrder() {
        if (busy || !current(generation)) return;
        int token = ++generation;
        busy = true;
        String id = scope().getString("order_id", "");
        repo.merchantPayment("cash-orders", PublicLiveRepository.object(
                "order_id", id), (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            if (!ok || result == null || !owner.stamp.uid.equals(
                    result.optString("buyer_id")) || result.optJSONArray("items") == null
                    || result.optJSONArray("items").length() != 1) {
                state.setText("订单未能核对，请从本人订单列表进入");
                return;
            }
            try {
                org.json.JSONObject item = result.getJSONArray("items").getJSONObject(0);
                // A mismatch is thrown as a JSONException, so it ends in the same catch as missing
                // fields.
                if (!id.equals(item.getString("id")) || !product.equals(
                        item.getString("product_id"))) throw new JSONException("Order scope");
                // The record starts fresh with a new checkout_key, which later checkout calls
                // reuse as their request key.
                record = new org.json.JSONObject().put("order_id", id)
                        .put("order_no", item.getString("order_no"))
                        .put("amount_minor", item.getString("amount_minor"))
                        .put("order_status", item.getString("status"))
                        .put("checkout_key", PublicLiveRepository.key());
                journal.save(record);
                orderView();
                check();
            } catch (Exception invalid) {
                state.setText("订单资料未能安全恢复");
            }
        });
    }

    private void quote() {
        if (busy || !current(generation)) return;
        int token = ++generation;
        busy = true;
        state.setText("正在读取现金报价…");
        repo.merchantPayment("cash-quote", PublicLiveRepository.object(
                "product_id", product), (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            // The quote is kept only if it is for this product, priced in CNY, and its token is 64
            // lowercase hex characters; otherwise a retry action is offered.
            if (!ok || result == null || !product.equals(result.optString("product_id"))
                    || !"CNY".equals(result.optString("currency"))
                    || !result.optString("quote_token").matches("[a-f0-9]{64}")) {
                state.setText("商家暂未开通这件商品的现金购买");
                retry(this::quote);
                return;
            }
            quote = result;
            form();
        });
    }

    private void form() {
        clear();
        state.setText("");
        LinearLayout product = card();
        ui.add(product, ui.text(quote.optString("title"), 18, Ui.INK, true), 48);
        fact(product, "店铺", quote.optString("shop_name"));
        fact(product, "现金单价", "¥" + money(quote.optString("unit_minor")));
        fact(product, "库存", quote.optString("stock"));
        LinearLayout receiver = card();
        quantity = ui.field("数量", false, false);
        quantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A draft saved by onStop refills the form; quantity falls back to "1".
        org.json.JSONObject draft = record.optJSONObject("draft");
        quantity.setText(draft == null ? "1" : draft.optString("quantity", "1"));
        name = ui.field("收货人", false, false);
        phone = ui.field("联系电话", false, false);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        address = ui.field("收货地址", false, true);
        // Length caps on name, phone and address: 80, 32 and 500 characters.
        name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(80)});
        phone.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(32)});
        address.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(500)});
        if (draft != null) {
            name.setText(draft.optString("name"));
            phone.setText(draft.optString("phone"));
            address.setText(draft.optString("address"));
        }
        ui.add(receiver, quantity, 52);
        ui.add(receiver, name, 52);
        ui.add(receiver, phone, 52);
        ui.add(receiver, address, 100);
        ui.add(card(), ui.button("核对并创建订单", false, this::confirm), 48);
    }

    private void confirm() {
        if (busy || !current(generation)) return;
        try {
            // parseInt throws on empty or non-digit input, and the outer catch marks the quantity
            // field.
            final int count = Integer.parseInt(quantity.getText().toString().trim());
            // The count must be 1 to 9999 and not above stock, compared as BigDecimal: with stock
            // "3" a count of 4 is rejected. Stock that is not a number also throws into the outer
            // catch.
            if (count < 1 || count > 9999 || new java.math.BigDecimal(quote.getString("stock"))
                    .compareTo(java.math.BigDecimal.valueOf(count)) < 0) {
                quantity.setError("请填写库存范围内的数量");
                return;
            }
            final String recipientName = name.getText().toString().trim();
            final String recipientPhone = phone.getText().toString().trim();
            final String line = address.getText().toString().trim();
            if (recipientName.isEmpty() || recipientPhone.isEmpty() || line.isEmpty()) {
                address.setError("请填写完整收货信息");
                return;
            }
            // The total is unit_minor times count, then formatted: "1999" × 3 gives "5997", shown
            // as "59.97".
            String total = money(new java.math.BigDecimal(quote.getString("unit_minor"))
                    .multiply(java.math.BigDecimal.valueOf(count)).toPlainString());
            RightsPalette.dialog(host()).setTitle("核对现金订单")
                    .setMessage(quote.optString("title") + " × " + count + "\n合计 ¥" + total
                            + "\n" + recipientName + " · " + recipientPhone + "\n" + line)
                    .setNegativeButton("修改", null)
                    .setPositiveButton("创建订单", (dialog, which) -> {
                        // The click can come after a stop or another request, so the current
                        // generation is checked without taking a new token.
                        if (!current(generation)) return;
                        try {
                            // Each confirmation gets a fresh request_key; live_checkout_key comes
                            // from the arguments, or is empty when absent.
                            org.json.JSONObject create = PublicLiveRepository.object(
                                    "product_id", product, "quantity", count,
                                    "receiver", PublicLiveRepository.object(
                                            "name", recipientName, "phone", recipientPhone,
                                            "address", line),
                                    "quote_token", quote.getString("quote_token"),
                                    "request_key", PublicLiveRepository.key(),
                                    "live_checkout_key", scope().getString("live_checkout_key", ""));
                            // The record is replaced by the create body and saved before sending,
                            // so a crash or lost reply leaves "create" for load to resend
                            // unchanged. If saving fails, no request is sent.
                            record = new org.json.JSONObject().put("create", create);
                            journal.save(record);
                            createOrder();
                        } catch (Exception blocked) {
                            state.setText("未能安全保存订单记录，尚未创建");
                        }
                    })
                    .show();
        } catch (Exception invalid) {
            quantity.setError("请填写有效数量");
        }
    }

    private void createOrder() {
        if (busy || !current(generation)) return;
        // The body always comes from the journaled record, so a resend repeats the exact request,
        // key included.
        org.json.JSONObject body = record.optJSONObject("create");
        if (body == null) {
            state.setText("待确认订单记录不完整");
            return;
        }
        int token = ++generation;
        busy = true;
        state.setText("正在创建订单…");
        repo.merchantPayment("cash-order", body, (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            // Success needs a numeric order id and asset_operation_performed exactly false; a
            // missing or true value counts as failure.
            if (!ok || result == null || !result.optString("order_id").matches("[1-9][0-9]{0,18}")
                    || !Boolean.FALSE.equals(result.opt("asset_operation_performed"))) {
                error(code, ambiguous);
                clear();
                // On failure the create record stays journaled and this button resends it. Only a
                // definite quote change also offers to wipe the journal and fetch a new quote.
                ui.add(card(), ui.button("恢复原订单", false, this::createOrder), 48);
                if (!ambiguous && "CASH_QUOTE_CHANGED".equals(code))
                    ui.add(card(), ui.button("重新核对报价", false, () -> {
                        try { journal.save(new org.json.JSONObject()); record = new org.json.JSONObject(); quote(); }
                        catch (Exception cleanup) { state.setText("本机记录未能清理"); }
                    }), 48);
                return;
            }
            try {
                // Order fields are added next to "create"; load checks order_id first, so this
                // record resumes at the order view.
                record.put("order_id", result.getString("order_id"))
                        .put("order_no", result.getString("order_no"))
                        .put("amount_minor", result.getString("amount_minor"))
                        .put("checkout_key", PublicLiveRepository.key());
                journal.save(record);
                orderView();
                state.setText("订单已创建，尚未付款");
            } catch (Exception storage) {
                // If saving fails, the journal still holds only "create", so the next load offers
                // resending the same body.
                state.setText("订单结果已收到，本机记录未能保存，请恢复原订单");
            }
        });
    }

    private void orderView() {
        clear();
        state.setText("");
        LinearLayout order = card();
        fact(order, "订单号", record.optString("order_no"));
        fact(order, "现金金额", "¥" + money(record.optString("amount_minor")));
        // A record without order_status, as right after creation, counts as pending payment.
        String status = record.optString("order_status", "pending_pay");
        fact(order, "订单状态", statusLabel(status));
        LinearLayout actions = card();
        // Pay and cancel actions are shown only while the order is pending payment.
        if (status.equals("pending_pay")) {
            ui.add(actions, ui.button("前往付款 / 恢复付款链接", false, this::checkout), 48);
            ui.add(actions, ui.button("取消待付款订单", false, () ->
                    RightsPalette.dialog(host()).setTitle("取消待付款订单？")
                            .setMessage("如已发起付款，请先核对付款结果。取消订单不会自动退款。")
                            .setNegativeButton("返回", null)
                            .setPositiveButton("取消订单", (dialog, which) -> cancel()).show()), 48);
        }
        ui.add(actions, ui.button("核对付款状态", false, this::check), 48);
        Bundle orders = new Bundle();
        orders.putString("order_id", record.optString("order_id"));
        nav(actions, "查看订单", null, "merchant-cash-orders", orders);
        // For paid, shipped, completed or cancelled orders, rebuying clears the journal and starts
        // again from a quote; other states such as manual review get no rebuy action.
        if (status.equals("paid") || status.equals("shipped") || status.equals("completed")
                || status.equals("cancelled")) ui.add(actions, ui.button("重新购买", false, () -> {
            try { journal.save(new org.json.JSONObject()); record = new org.json.JSONObject(); quote(); }
            catch (Exception cleanup) { state.setText("本机记录未能清理"); }
        }), 48);
    }

    private void checkout() {
        if (busy || !current(generation)) return;
        int token = ++generation;
        busy = true;
        state.setText("正在核对付款链接…");
        // The stored checkout_key is sent as the request key, so repeated taps ask for the same
        // checkout.
        repo.merchantPayment("checkout", PublicLiveRepository.object(
                "order_id", record.optString("order_id"), "request_key",
                record.optString("checkout_key")), (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            // The reply must echo the journaled order id and amount and be in CNY; otherwise the
            // retry action rechecks order status.
            if (!ok || result == null || !record.optString("order_id").equals(
                    result.optString("order_id")) || !record.optString("amount_minor").equals(
                    result.optString("amount_minor")) || !"CNY".equals(result.optString("currency"))) {
                error(code, ambiguous);
                retry(this::check);
                return;
            }
            try {
                android.net.Uri uri = android.net.Uri.parse(result.getString("payment_url"));
                // Only an https link with a host and no user-info is opened; the host is shown in
                // the dialog so the user sees where they are going.
                if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getHost() == null)
                    throw new IllegalArgumentException();
                RightsPalette.dialog(host()).setTitle("前往商家收银台")
                        .setMessage("¥" + money(record.optString("amount_minor")) + "\n"
                                + uri.getHost())
                        .setNegativeButton("稍后付款", null)
                        .setPositiveButton("前往付款", (dialog, which) -> {
                            if (!current(generation)) return;
                            try {
                                // Re-check the payment status once the user comes back from the browser.
                                returning = true;
                                // returning is set before launching, so onResume runs check when
                                // the user comes back; a launch failure clears it.
                                startActivity(new android.content.Intent(
                                        android.content.Intent.ACTION_VIEW, uri));
                            } catch (Exception unavailable) {
                                returning = false;
                                state.setText("没有可用的浏览器，请核对设备设置");
                            }
                        }).show();
                state.setText("付款结果以服务端核验为准");
            } catch (Exception unsafe) {
                state.setText("付款链接未能安全核对");
            }
        });
    }

    private void check() {
        // Without a journaled order id there is nothing to check, so this returns quietly.
        if (busy || !current(generation) || !record.has("order_id")) return;
        int token = ++generation;
        busy = true;
        state.setText("正在核对付款结果…");
        repo.merchantPayment("status-for-order", PublicLiveRepository.object(
                "order_id", record.optString("order_id")),
                (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            if (!ok || result == null || !record.optString("order_id").equals(
                    result.optString("order_id"))) {
                error(code, ambiguous);
                retry(this::check);
                return;
            }
            // The new status is journaled and the view rebuilt before the message is set, because
            // orderView clears the state text. The message looks at payment state first, then at a
            // cancelled order status.
            try { record.put("order_status", result.getString("order_status")); journal.save(record); orderView();
                String paymentState = result.optString("state");
                state.setText("paid".equals(paymentState) ? "付款已核验"
                        : "needs_review".equals(paymentState) ? "收款记录待商家核对"
                        : "cancelled".equals(result.optString("order_status")) ? "订单已取消"
                        : "尚未核验到付款，请勿重复支付");
            } catch (Exception unavailable) { state.setText("付款记录未完整返回"); }
        });
    }

    /**
     * After a successful cancel the reply itself is not read; check fetches the resulting status.
     * Failures also retry through check.
     */
    private void cancel() {
        if (busy || !current(generation)) return;
        int token = ++generation;
        busy = true;
        state.setText("正在取消…");
        repo.merchantPayment("cash-cancel", PublicLiveRepository.object(
                "order_id", record.optString("order_id")),
                (ok, ambiguous, result, code, message) -> {
            if (!current(token)) return;
            busy = false;
            if (!ok) { error(code, ambiguous); retry(this::check); return; }
            check();
        });
    }

    /**
     * An ambiguous result outranks any error code, because the order may still exist and must be
     * recovered, not recreated.
     */
    private void error(String code, boolean ambiguous) {
        state.setText(ambiguous ? "操作结果尚未确认，请保留原订单恢复"
                : "CASH_QUOTE_CHANGED".equals(code) ? "现金报价已变化，请重新核对"
                : "MERCHANT_CASH_ATTRIBUTION_REQUIRES_ORIGINAL_CHANNEL".equals(code)
                ? "此订单包含原直播结算归属，请使用原订单付款入口"
                : "ORIGINAL_CHANNEL_ALREADY_BOUND".equals(code)
                ? "订单已使用原付款渠道，请返回原订单核对"
                : "CHECKOUT_NOT_PENDING".equals(code) ? "付款链接已过期，请核对订单状态"
                : "操作暂未完成，请核对订单后重试");
    }

    /**
     * Unknown statuses are shown as the raw server value.
     */
    private String statusLabel(String status) {
        switch (status) {
            case "pending_pay": return "待付款";
            case "paid_pending_manual": return "收款待核对";
            case "paid": return "付款已核验";
            case "shipped": return "已发货";
            case "completed": return "已完成";
            case "cancelled": return "已取消";
            default: return status;
        }
    }

    @Override public void onStart() {
        super.onStart();
        // The screen reloads only when onStop has marked it inactive and the state view exists;
        // busy is cleared since onStop already invalidated any reply in flight.
        if (!active && state != null) {
            active = true;
            busy = false;
            load();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Runs one status check after returning from the payment browser.
        if (returning) { returning = false; check(); }
    }

    @Override public void onStop() {
        // Keep unsubmitted form input so the form can be restored later.
        if (journal != null && record != null && !record.has("create") && !record.has("order_id")
                && quantity != null && owner != null
                && host().runtime().sessions.current(owner)) {
            // A draft is saved only before the order is submitted and only for the same session,
            // so it never overwrites a pending create or an order.
            try {
                record.put("draft", PublicLiveRepository.object(
                        "quantity", quantity.getText().toString(),
                        "name", name.getText().toString(),
                        "phone", phone.getText().toString(),
                        "address", address.getText().toString()));
                journal.save(record);
            } catch (Exception ignored) { }
        }
        // Bumping generation makes every pending callback fail current(), and clearing busy lets
        // the next load start requests.
        active = false;
        busy = false;
        ++generation;
        super.onStop();
    }
}
