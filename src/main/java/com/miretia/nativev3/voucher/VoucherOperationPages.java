/*
 * Builds a page where the signed-in user sells shopping vouchers by publishing a sale listing, or
 * cancels one of their own open listings, through a legacy financial API. load reads the user's
 * wallet, payment settings and listings into a quote, and draw turns that quote into facts and
 * buttons. Each write goes through confirm's dialog, then send, which records a pending marker in
 * the store and posts once. A write's outcome is only learned by a later load, which first asks
 * for a receipt of the pending request and resolves it. The generation counter and the busy and
 * paused flags are shared by every callback, so replies that arrive after a newer read, a session
 * change or a pause are dropped.
 */
package com.miretia.nativev3.voucher;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rights.OriginalFinancialReceipt;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.details.DetailScreen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoucherOperationPages {
    /**
     * Process-wide gate shared by every page and never cleared here. While it is false, fresh()
     * fails and every write button stays disabled.
     */
    private static volatile boolean verified;

    public static void enableAfterVerification() {
        verified = true;
    }

    /**
     * Returns null for any identifier other than this one page. Arguments are copied into a new
     * Bundle, and null becomes an empty Bundle.
     */
    public static Fragment create(String identifier, Bundle arguments) {
        if (!"original-voucher-operation".equals(identifier)) return null;
        Page page = new Page();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    /**
     * Listens to sessions so that a session change wipes the page through changed(). owner is the
     * session captured when the view is created, and every reply is checked against it.
     */
    public static final class Page extends DetailScreen implements SessionManager.Listener {
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private VoucherOperationStore store;
        private EditText quantity;
        private AlertDialog dialog;
        private boolean busy;
        private boolean paused;
        /**
         * elapsedRealtime of the last quote that parsed. conceal resets it to 0, so fresh() fails
         * until the next good read.
         */
        private long readAt;
        /**
         * Request id whose receipt query found nothing. While it equals the pending id, load skips
         * the receipt query and does the normal read, so it does not ask again in a loop; clearing
         * it forces a new check.
         */
        private String checkedReceipt = "";
        /**
         * Set when a receipt resolves and shown once after the next successful read, then emptied.
         */
        private String receiptNotice = "";
        @Override protected String title() { return "购物券出售与本人挂单"; }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
            // store is scoped to the owner's uid. Without a session it stays null, and load's
            // current() check returns before the store is used.
            if (owner != null) store = new VoucherOperationStore(getActivity(), owner.stamp.uid);
            return super.onCreateView(inflater, container, state);
        }

        /**
         * Every reply and button action checks this. It fails once the page is paused or detached,
         * or once the captured session is no longer the active one.
         */
        private boolean current() {
            return !paused && isAdded() && owner != null && sessions != null && sessions.current(owner);
        }

        // A read of the original records is trusted for 30 seconds only.
        private boolean fresh() {
            // Example: with a read at 100000 ms, a confirm at 129999 passes and one at 130000
            // fails. It also fails while a write is in flight.
            return current() && !busy && verified
                    && SystemClock.elapsedRealtime() - readAt < 30_000;
        }

        @Override protected void load() {
            if (!current() || busy) return;
            clear();
            // Bumping the counter makes any reply from an earlier load or send compare unequal and
            // return early.
            int generation = ++this.generation;
            try {
                JSONObject pending = store.pending();
                // The receipt query runs only for v5 markers not yet checked. Older markers fall
                // through to the plain read, where draw leaves their retry buttons disabled.
                if (VoucherOperationStore.isV5(pending) && !pending.getString("client_request_id").equals(checkedReceipt)) {
                    String requestId = pending.getString("client_request_id");
                    host().runtime().api.post("api_legacy_financial_v31.php", "own_original_financial_receipt",
                            fields("client_request_id", requestId), result -> {
                        if (!current() || generation != this.generation) return;
                        try {
                            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                                throw new IllegalStateException("Original receipt unreadable");
                            }
                            // A null result means no receipt exists yet. That id is stored in
                            // checkedReceipt, so the load below goes to the normal read.
                            JSONObject receipt = OriginalFinancialReceipt.query(result.data, owner.stamp.uid, requestId);
                            if (receipt != null) {
                                store.resolveReceipt(pending, receipt);
                                receiptNotice = "rejected".equals(receipt.getString("execution_outcome"))
                                        ? "原请求已核对：本次未执行，请核对原资格、数量和原状态。"
                                        : "原请求已取得同事务回执；当前记录重新核对，现金到账与收益仍需另核。";
                                checkedReceipt = "";
                            } else {
                                checkedReceipt = requestId;
                            }
                            // Reloads in both cases: after resolve the marker has changed, and
                            // otherwise checkedReceipt skips the query.
                            load();
                        } catch (Exception ignored) {
                            state.setText("原请求回执尚未核对，不更换编号、不重复冻结或释放。");
                            // The retry clears checkedReceipt so the receipt query runs again
                            // instead of being skipped.
                            retry(() -> { checkedReceipt = ""; load(); });
                        }
                    });
                    return;
                }
                String requestKey = pending.optString("request_key", "");
                // The trade id comes from the pending marker first, then the page scope, then "0"
                // for no specific listing.
                String tradeId = pending.optString("trade_id",
                        scope().getString("trade_id", "0"));
                // The return value is unused. If the call throws, the outer catch shows the marker
                // notice and no request is sent.
                if (!tradeId.equals("0")) VoucherOperationContract.id(tradeId);
                state.setText("正在核对本人原钱包、收款设置及原挂单…");
                host().runtime().api.post("api_legacy_financial_v31.php", "own_original_voucher_operation",
                        fields("request_key", requestKey, "trade_id", tradeId), result -> {
                    if (!current() || generation != this.generation) return;
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                        try {
                            VoucherOperationContract.Quote quote = new VoucherOperationContract.Quote(result.data, owner.stamp.uid,
                                    requestKey, tradeId);
                            // readAt is set only after the quote builds, so the 30-second window
                            // opens only after a good read.
                            readAt = SystemClock.elapsedRealtime();
                            clear();
                            state.setText(receiptNotice);
                            receiptNotice = "";
                            // A hint is added only when archive returns true.
                            if (store.archive(pending, quote)) {
                                hint("已回读对应本人原挂单状态。挂单记录不代表现金已到账。");
                            }
                            draw(quote);
                        } catch (Exception error) {
                            clear();
                            state.setText("原规则、本人原单或本机待核记录需核对，当前没有操作。");
                        }
                    } else {
                        state.setText("本人原购物券记录未完整读取，当前没有挂单或撤单。");
                        retry(this::load);
                    }
                });
            } catch (Exception error) {
                // Reached when the marker cannot be read or the trade id check throws. No retry is
                // offered here.
                state.setText("本机待核标记需核对，当前不会自动重放。");
            }
        }

        /**
         * Draws the wallet facts, then one of two views. With a pending marker, it only offers
         * re-sending that same request or rereading. Otherwise it shows the new-sale form and one
         * card per listing.
         */
        private void draw(VoucherOperationContract.Quote quote) throws Exception {
            hint("只使用原购物券出售规则。提交出售仅冻结购物券并发布原挂单；现金到账须另核，不因挂单或状态变化冒称已到账。");
            JSONObject wallet = quote.data.optJSONObject("wallet");
            LinearLayout card = card();
            fact(card, "原购物券数量", wallet == null ? "原记录缺失" : wallet.getString("quantity"));
            fact(card, "原已冻结数量", wallet == null ? "原记录缺失" : wallet.getString("frozen_quantity"));
            fact(card, "原出售单价", quote.price + " CNY / 张");
            fact(card, "原最低出售", quote.min + " 张");
            JSONObject pending = store.pending();
            // Any non-empty marker returns early, so no quantity field and no new cancel buttons
            // appear until the marker is resolved.
            if (pending.length() > 0) {
                hint("上次结果尚未确认，不创建新请求。只能读取原记录，或本人重新确认同一请求；不会自动重放。");
                if (pending.getString("operation").equals("publish")) {
                    fact(card, "原待核出售数量", pending.getString("quantity"));
                    Button submitPublished = ui.button("本人重新确认同一出售请求", true,
                            () -> confirm(quote, "publish", pending.optString("quantity"), true));
                    // Re-sending needs both the verified flag and a v5 marker. Older markers can
                    // only be reread.
                    submitPublished.setEnabled(verified && VoucherOperationStore.isV5(pending));
                    ui.add(content, submitPublished, 48);
                } else {
                    fact(card, "原待核挂单编号", pending.getString("trade_id"));
                    JSONObject selected = quote.data.optJSONObject("selected_trade");
                    if (selected == null || !"open".equals(selected.optString("status"))
                            && !VoucherOperationStore.isV5(pending)) {
                        hint("原挂单已变化或未返回，不能继续撤销；请提交本人反馈核对。");
                    } else {
                        Button submitCancel = ui.button("本人重新确认撤销同一挂单", true,
                                () -> confirm(quote, "cancel", pending.optString("trade_id"), true));
                        submitCancel.setEnabled(verified && VoucherOperationStore.isV5(pending));
                        ui.add(content, submitCancel, 48);
                    }
                }
                ui.add(content, ui.button("重新读取本人原挂单", false, () -> {
                    // Clearing checkedReceipt makes this reread ask for the receipt again.
                    checkedReceipt = "";
                    load();
                }), 48);
                return;
            }
            // Missing payment settings only block publishing. The cancel buttons in trade() depend
            // on verified alone.
            if (!quote.ready) {
                hint("原实名或支付宝收款资料未齐备。撤销本人已有open挂单仍按原规则独立核验。");
                nav(content, "核对本人收款设置", null, "payment-settings", new Bundle());
            }
            quantity = new EditText(getActivity());
            quantity.setSingleLine();
            quantity.setHint("输入出售购物券数量，最多4位小数");
            quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ui.add(content, quantity, 54);
            Button submit = ui.button("核对并发布原出售挂单", true,
                    () -> confirm(quote, "publish", quantity.getText().toString().trim(), false));
            submit.setEnabled(verified && quote.ready);
            ui.add(content, submit, 48);
            JSONObject selected = quote.data.optJSONObject("selected_trade");
            // A selected trade shows only that card. Otherwise the items list is shown, and
            // has_more adds a hint.
            if (selected != null) trade(quote, selected);
            else {
                JSONArray trades = quote.data.getJSONArray("items");
                for (int index = 0; index < trades.length(); index++) trade(quote, trades.getJSONObject(index));
                if (quote.data.getBoolean("has_more")) {
                    hint("这里显示最近30笔；更早原单可从购物券历史明细进入对应编号，原单不丢弃。");
                }
            }
            if (!verified) hint("原购物券写操作尚未完成验收，当前不提交。");
        }

        /**
         * Adds one card per listing; a cancel button appears only when the status is exactly
         * "open".
         */
        private void trade(VoucherOperationContract.Quote quote, JSONObject trade) throws Exception {
            LinearLayout card = card();
            String id = trade.getString("id");
            String count = trade.getString("quantity");
            fact(card, "本人原挂单", id);
            fact(card, "出售数量", count + " 张");
            fact(card, "原应付", trade.getString("payable_amount") + " CNY");
            fact(card, "原状态", trade.getString("status"));
            if ("open".equals(trade.getString("status"))) {
                Button cancel = ui.button("撤销本人原挂单 #" + id, false,
                        () -> confirm(quote, "cancel", id, false));
                cancel.setEnabled(verified);
                ui.add(card, cancel, 48);
            }
        }

        /**
         * Checks freshness and input, then shows a dialog whose positive button stays disabled
         * until the box is ticked. The generation is captured, so a reload between showing and
         * pressing makes the press do nothing.
         */
        private void confirm(VoucherOperationContract.Quote quote, String action, String value, boolean sameRequest) {
            if (!fresh()) {
                state.setText("请重新读取本人原记录后再确认。");
                return;
            }
            // canPublish is checked only for new publishes. A same-request retry reuses the stored
            // quantity as it is.
            if (action.equals("publish") && !sameRequest && !quote.canPublish(value)) {
                state.setText("数量、原实名/收款设置或可用余额不满足原出售规则。");
                return;
            }
            try {
                // If this check throws, the dialog is never shown.
                if (action.equals("publish")) VoucherOperationContract.money(value);
                else VoucherOperationContract.id(value);
            } catch (Exception error) {
                state.setText("原数量或编号需核对。");
                return;
            }
            int generation = this.generation;
            // Example: value "2.5" at price "3.333" gives 8.3325, which HALF_UP at scale 2 shows
            // as 8.33.
            String message = action.equals("publish")
                    ? "冻结本人 " + value + " 张购物券，原单价 " + quote.price
                    + " CNY，原应付 " + new BigDecimal(value).multiply(new BigDecimal(quote.price))
                    .setScale(2, RoundingMode.HALF_UP).toPlainString()
                    + " CNY。仅发布挂单，不代表现金已到账。"
                    : "撤销本人原挂单 #" + value + "，仅原open状态可撤，按原规则释放该单冻结购物券。";
            LinearLayout body = ui.col();
            body.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(12));
            ui.add(body, ui.text(DisplayNumbers.text(message) + (sameRequest
                            ? "\n本次仅明确重试同一原请求，不更换标识或数量。"
                            : ""),
                    15, 0xFFD6D6D6, false), -2);
            CheckBox consent = new CheckBox(getActivity());
            consent.setText("我已核对原规则、本人原单及本次数量");
            consent.setChecked(false);
            ui.add(body, consent, -2);
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("确认本人原购物券操作")
                    .setView(body)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("本人确认", (current, which) -> {
                        // Every condition is checked again at click time, because the dialog can
                        // outlive the read window, the session or the current generation.
                        if (current() && generation == this.generation && fresh() && consent.isChecked()) {
                            send(action, value, sameRequest);
                        }
                    })
                    .create();
            dialog.setOnShowListener(current -> {
                // The button starts disabled. The listener enables it only while the box is
                // checked and the page is still current at the same generation.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                consent.setOnCheckedChangeListener((button, checked) -> {
                    // Reads the field when the event fires, so a dialog that conceal has already
                    // dropped is skipped.
                    AlertDialog shown = dialog;
                    if (shown != null) shown.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(checked && current() && generation == this.generation);
                });
            });
            dialog.show();
            PageTheme.dialog(dialog);
        }

        /**
         * For a new request the marker is written before posting, then checked against the action
         * and value. If the post's outcome is lost, load still finds the marker and takes the
         * receipt path.
         */
        private void send(String action, String value, boolean sameRequest) {
            if (!fresh()) return;
            try {
                // Only new requests create a marker. Retries reuse the stored marker and its
                // client_request_id, so the server sees the same id.
                if (!sameRequest) store.beginV5(action, value);
                JSONObject pending = store.pending();
                if (!VoucherOperationStore.isV5(pending)) {
                    throw new IllegalStateException("Legacy unknown may only read original records");
                }
                checkedReceipt = "";
                // The comparison is by string. Example: a publish of "2" against a stored "2.0"
                // fails.
                if (!action.equals(pending.getString("operation"))
                        || (action.equals("publish")
                        ? !value.equals(pending.getString("quantity"))
                        : !value.equals(pending.getString("trade_id")))) {
                    throw new IllegalStateException("Original marker changed");
                }
                Map<String, String> form = fields(
                        "operation", action,
                        "client_request_id", pending.getString("client_request_id"));
                if (action.equals("publish")) {
                    form.put("quantity", pending.getString("quantity"));
                    form.put("request_key", pending.getString("request_key"));
                } else form.put("trade_id", pending.getString("trade_id"));
                // busy is set just before the post. Until the reply clears it, fresh() fails and
                // load returns early.
                busy = true;
                int generation = ++this.generation;
                clear();
                state.setText("正在提交本人原购物券操作，请勿重复点击…");
                host().runtime().api.post("api_legacy_financial_v31.php", "original_voucher_operation_write", form,
                        result -> {
                    // A stale reply returns without clearing busy; conceal resets it instead.
                    if (!current() || generation != this.generation) return;
                    busy = false;
                    clear();
                    // The reply's content is not read. The outcome comes only from the reread,
                    // which finds the marker and checks for a receipt.
                    state.setText("本次结果需要回读本人原记录，当前没有自动重放。");
                    ui.add(content, ui.button("读取本人原挂单结果", false, this::load), 48);
                });
            } catch (Exception error) {
                busy = false;
                state.setText("本次结果待核对，当前没有自动重放。");
                retry(this::load);
            }
        }

        /**
         * Hides the user's data and drops replies already in flight by bumping the generation.
         * readAt = 0 forces a reread before any confirm.
         */
        private void conceal() {
            checkedReceipt = "";
            generation++;
            busy = false;
            readAt = 0;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (quantity != null) {
                quantity.setText("");
                quantity = null;
            }
            if (content != null) clear();
            if (state != null) state.setText("本人购物券资料已隐藏，请重新读取。");
        }

        /**
         * With owner and store dropped, current() stays false, so this page cannot load again
         * until onCreateView captures a session.
         */
        @Override public void changed() {
            conceal();
            owner = null;
            store = null;
        }

        @Override public void onDestroyView() {
            conceal();
            if (sessions != null) sessions.removeListener(this);
            owner = null;
            sessions = null;
            store = null;
            super.onDestroyView();
        }

        @Override public void onPause() {
            // paused is set before conceal, so current() already fails while the page is hidden.
            paused = true;
            conceal();
            super.onPause();
        }

        @Override public void onResume() {
            super.onResume();
            // Reloads only when a pause was seen first. The first resume after creation does not
            // load from here.
            if (paused) {
                paused = false;
                if (current()) load();
            }
        }
    }
}
