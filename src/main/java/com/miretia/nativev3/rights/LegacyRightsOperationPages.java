/*
 * Provides a Fragment page through which the signed-in user performs one of three one-time legacy
 * rights operations, always reading the user's record from the server before offering a write. A
 * load first checks any locally frozen request against its receipt, then reads a quote and draws
 * facts and at most one action. A confirm dialog leads to a send, and every send is followed by a
 * fresh read rather than by trusting the write reply. A shared generation counter discards late
 * callbacks, while busy, lastRead and the static verified flag gate every write. Session changes
 * and lifecycle events wipe the shown data.
 */
package com.miretia.nativev3.rights;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * Owns the historical-rights original-operation route.  It reads the user's
 * original record before writing and keeps one frozen request per operation
 * until its receipt or record has been checked.
 */
public final class LegacyRightsOperationPages {
    /**
     * Process-wide flag shared by every Page; until it is set, every confirm button stays disabled
     * and fresh() fails.
     */
    private static volatile boolean verified;

    /** Allows submission once technical acceptance has passed. */
    public static void enableAfterVerification() { verified = true; }

    /**
     * Returns null for any other route, so callers can try other route owners.
     */
    public static Fragment create(String route, Bundle arguments) {
        if (!"original-legacy-rights-operation".equals(route)) return null;
        // Copies the caller's bundle so later changes to it cannot alter this page's arguments;
        // null becomes an empty bundle.
        Page page = new Page(); Bundle owned = arguments == null ? new Bundle() : new Bundle(arguments);
        page.setArguments(owned); return page;
    }

    /**
     * Keeps per-view state that is reset by conceal(); generation is bumped on each request so
     * callbacks compare it and drop stale replies.
     */
    public static final class Page extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions; private SessionManager.Capture owner; private LegacyRightsOperationStore store;
        /**
         * checkedReceipt holds the id whose receipt was found absent, so the next load skips the
         * receipt query and reads the quote; lastRead is the elapsed-realtime of the last good
         * quote.
         */
        private String op; private String checkedReceipt = ""; private String receiptNotice = ""; private boolean busy; private long lastRead;
        private AlertDialog dialog; private EditText amount; private boolean paused;
        @Override protected String title() { return "历史权益原操作"; }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
            // The captured owner pins this page to one session; if the session later differs,
            // current() turns false and all callbacks stop.
            sessions = host().runtime().sessions; owner = sessions.capture(); sessions.addListener(this);
            if (owner != null) store = new LegacyRightsOperationStore(getActivity(), owner.stamp.uid);
            // A missing argument defaults to "ua_activation"; a value the contract rejects leaves
            // op empty and load() shows only a check message.
            try { op = LegacyRightsOperationContract.operation(scope().getString("operation", "ua_activation")); } catch (Exception ex) { op = ""; }
            return super.onCreateView(i,c,s);
        }
        /**
         * Every async callback and dialog action re-checks this, since the fragment may be paused,
         * detached or switched to another user meanwhile.
         */
        private boolean current() { return !paused && isAdded() && owner != null && sessions != null && sessions.current(owner); }
        /**
         * Does nothing while a write is in flight, so a read cannot overlap a send.
         */
        @Override protected void load() {
            if (!current() || busy) return; clear();
            if (op.isEmpty()) { state.setText("原操作类型需核对"); return; }
            final int g = ++generation; state.setText("正在核对本人原资格与余额…");
            try {
            JSONObject pending = store.pending();
            // A frozen request is probed once per id. After a reply with no match, checkedReceipt
            // equals its id, so the next pass falls through to the quote read.
            if (LegacyRightsOperationStore.isV5(pending) && !pending.getString("client_request_id").equals(checkedReceipt)) {
                final String receiptId = pending.getString("client_request_id");
                host().runtime().api.post("api_legacy_financial_v31.php", "own_original_financial_receipt", fields("client_request_id", receiptId), r -> {
                    if (!current() || g != generation) return;
                    try {
                        if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) throw new IllegalStateException("Original receipt unreadable");
                        // A matching receipt resolves the frozen request, and the notice depends
                        // on whether its execution_outcome was "rejected"; checkedReceipt is then
                        // cleared.
                        JSONObject exact = OriginalFinancialReceipt.query(r.data, owner.stamp.uid, receiptId);
                        if (exact != null) {
                            store.resolveReceipt(pending, exact);
                            receiptNotice = "rejected".equals(exact.getString("execution_outcome"))
                                    ? "原请求已核对：本次未执行，请核对原资格、数量和原状态。"
                                    : "原请求已取得同事务回执；当前记录重新核对，现金到账与收益仍需另核。";
                            checkedReceipt = "";
                        } else checkedReceipt = receiptId;
                        // Reloads so the now resolved or already checked request leads into the
                        // quote path.
                        load();
                    } catch (Exception ex) { state.setText("原请求回执尚未核对，不会重新提交或更换编号。"); retry(() -> { checkedReceipt = ""; load(); }); }
                }); return; }
            // Stores (wrapped in try) read the local pending record first; a parse failure lands
            // in the outer catch and nothing is drawn or replayed.
            host().runtime().api.post("api_legacy_financial_v31.php", "own_original_legacy_rights_quote", fields(), result -> {
                if (!current() || g != generation) return;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) { state.setText("本人原权益未完整读取，当前没有操作。"); retry(this::load); return; }
                try {
                    // lastRead starts the 30 second window that fresh() requires before any write;
                    // the receipt notice is shown once, then dropped.
                    LegacyRightsOperationContract.Quote quote = new LegacyRightsOperationContract.Quote(result.data, owner.stamp.uid); lastRead = SystemClock.elapsedRealtime(); clear(); state.setText(receiptNotice); receiptNotice = "";
                    // A non-v5 pending mark is archived only when the quote shows its operation
                    // completed; draw() then re-reads the store, so an archived mark no longer
                    // blocks actions.
                    if (pending.length() > 0 && quote.completed(pending.getString("operation")) && store.archive(pending, quote)) hint("已读取到本人对应原记录；仅归档待核标记，不将它冒称逐请求回执。原收益与结算请另行核对。");
                    draw(quote);
                } catch (Exception ex) { clear(); state.setText("原规则、原记录或本机操作标记需核对，当前没有操作。"); }
            });
            } catch (Exception corrupt) { state.setText("本机原权益待核标记需核对，当前不会自动重放。"); }
        }
        /**
         * Exactly one branch applies: a frozen v5 request, an unverified older mark, an already
         * completed operation, or a fresh form for op.
         */
        private void draw(LegacyRightsOperationContract.Quote quote) throws Exception {
            hint("钱包余额不是总持有量，历史冻结记录数不重复从钱包减去。冻结来源未核清时不推算可用、不允许新操作。本页只处理本人明确确认的原激活/首次放入操作。不触发全局结算或自动领取；原规则由服务端最终核验。");
            // Shows balance, frozen count, exchange lock and available amount for each of the
            // three tokens in one card; the deposit branch appends its quota to the same card.
            LinearLayout facts = card(); for (String token : Arrays.asList("TOKEN","UA","UB")) { fact(facts,"原 "+token+" 钱包余额",quote.balance(token)); fact(facts,token+" 历史冻结记录数",quote.frozen(token)); fact(facts,token+" 交易挂单占用",quote.exchangeLocked(token)); fact(facts,token+" 可核可用",quote.available(token)); }
            JSONObject pending = store.pending();
            if (LegacyRightsOperationStore.isV5(pending)) {
                hint("原请求 "+pending.getString("client_request_id")+" 尚未取得同事务回执。余额或原记录不能代替逐请求证明；不会自动重发或换编号。"); ui.add(content, ui.button("查询同一原请求回执", false, () -> { checkedReceipt = ""; load(); }), 48);
                String p = pending.getString("operation"); String a = pending.getString("amount");
                // Continuing reuses the frozen amount a, so the same request is sent again. If the
                // frozen request belongs to another operation, the user is routed to that
                // operation's page instead.
                if (op.equals(p) && quote.eligible(op, a)) { Button b = ui.button("本人重新确认继续同一原请求", true, () -> confirm(quote, a)); b.setEnabled(verified); ui.add(content, b, 48); } else if (!op.equals(p)) { Bundle args = new Bundle(); args.putString("operation", p); nav(content, "打开原请求操作", null, "original-legacy-rights-operation", args); }
                return;
            }
            // The end-mark button is offered only when verified, since reviewUnknown relies on
            // fresh(), which also requires it.
            if (pending.length() > 0) { hint("上次原操作尚待核对。不会自动重放、改金额或发起下一笔；当前只允许重新读取本人原记录。"); ui.add(content, ui.button("重新核对本人原记录", false, this::load), 48); if (verified) ui.add(content, ui.button("本人核对原状态后结束待核标记", false, () -> reviewUnknown(pending)), 48); return; }
            if (quote.completed(op)) { hint("本人已有对应原记录。原规则不允许重复激活或再次放入。"); return; }
            if (op.equals("ua_activation")) {
                hint("原首次 福利卡 特权额度激活：扣取所选 通用卡，生成相同数额 福利卡 可放入额度。额度不能再次激活或提高；本次不会购买或增加 福利卡。");
                // Spinner entries come from quote.options, and the chosen option string becomes
                // the requested amount.
                Spinner spinner = new Spinner(RightsPalette.context(getActivity())); spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, quote.options)); ui.add(content, spinner, 48);
                Button confirm = ui.button("核对并激活原额度", true, () -> confirm(quote, quote.options.get(spinner.getSelectedItemPosition()))); confirm.setEnabled(verified && quote.realname); ui.add(content, confirm, 48); if (!quote.realname) hint("原实名资格未满足，请先核对原实名认证状态。");
            } else if (op.equals("ua_deposit")) {
                hint("原首次放入 福利卡 结算池：从本人 福利卡 转入原池。历史上只要已有任何一次放入记录，就不能再次放入；不承诺收益或到账时间。");
                // Deposit needs the activation record, since its max_ua_quota is the shown limit.
                if (quote.original.isNull("ua_activation")) { hint("请先核对原 福利卡 特权激活资格。"); return; }
                fact(facts,"原最大可放入额度",quote.original.getJSONObject("ua_activation").getString("max_ua_quota") + " 张福利卡");
                amount = new EditText(RightsPalette.context(getActivity())); amount.setSingleLine(); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setHint("输入本人本次放入 福利卡 数量（最多4位小数）"); ui.add(content, amount, 54);
                Button confirm = ui.button("核对并首次放入 福利卡", true, () -> confirm(quote, amount.getText().toString().trim())); confirm.setEnabled(verified && quote.realname && quote.depositEnabled); ui.add(content, confirm, 48);
            } else {
                // Any op other than the two above is treated as the mining activation, whose costs
                // are fixed by the quote and whose requested amount is empty.
                hint("原内测资格激活：一次扣取 " + quote.tokenCost + " 张通用卡 + " + quote.ubCost + " 张算力卡，有效期365天，每人限一次。原总名额 " + quote.maxSlots + "；本次不自动领取任何收益，不承诺回报。");
                fact(facts,"原已用名额",quote.original.getString("mining_total")); Button confirm = ui.button("核对并激活原内测资格", true, () -> confirm(quote,"")); confirm.setEnabled(verified && quote.eligible(op,"")); ui.add(content, confirm, 48);
            }
            if (!verified) hint("原操作尚未完成技术验收，当前不能提交。");
        }
        /**
         * Lets the user clear a pending mark that no receipt can settle; it is guarded like
         * confirm() by fresh(), the generation and an explicit checkbox.
         */
        private void reviewUnknown(JSONObject pending) {
            if (!fresh()) return; final int started = generation;
            final LinearLayout layout = ui.col(); layout.setPadding(ui.d(20f), ui.d(12f), ui.d(20f), ui.d(12f));
            ui.add(layout, ui.text("已重新读取本人原状态，但未获得上次逐请求执行回执；没有原记录不等于上次未执行。本次只结束本机待核标记，不自动再提交。后续如需操作，仍须重新读取并逐次确认，原系统最终限制继续生效。", 15, 0xFFD6D6D6, false), -2);
            final CheckBox understood = new CheckBox(RightsPalette.context(getActivity())); understood.setText("我已核对原状态，理解未判定上次失败，明确结束本机待核"); understood.setChecked(false); ui.add(layout, understood, -2);
            // The click re-checks session, generation, freshness and checkbox, since the dialog
            // may outlive a reload or the 30 second window.
            dialog = RightsPalette.dialog(getActivity()).setTitle("本人核对待核状态").setView(layout).setNegativeButton("保留待核", null).setPositiveButton("结束本机待核", (d,w) -> { if (current() && started == generation && fresh() && understood.isChecked()) try { store.endUnknownAfterUserReview(pending); load(); } catch (Exception ex) { state.setText("待核标记已变化，请重新核对。"); } }).create();
            // The positive button starts disabled and follows the checkbox, and it stays off if
            // the page has moved on.
            dialog.setOnShowListener(d -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); understood.setOnCheckedChangeListener((button,checked) -> { if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked && current() && started == generation); }); }); dialog.show(); PageTheme.dialog(dialog);
        }
        /**
         * Example: lastRead at 100000 ms passes until 129999 ms and fails from 130000 ms;
         * conceal() sets lastRead to 0 so it fails until the next quote.
         */
        private boolean fresh() { return current() && !busy && verified && SystemClock.elapsedRealtime() - lastRead < 30_000L; }
        private void confirm(LegacyRightsOperationContract.Quote quote, final String requested) {
            // Eligibility is re-checked against the same quote with the exact requested string
            // before any dialog opens.
            if (!fresh() || !quote.eligible(op, requested)) { state.setText("数量、原资格、原余额或时效不满足，请重新读取核对。"); return; }
            final int started = generation; String message = op.equals("ua_activation") ? "扣取 " + requested + " 张通用卡；首次激活同额 福利卡 可放入额度，不增加 福利卡。" : op.equals("ua_deposit") ? "扣取本人 " + requested + " 张福利卡，转入原结算池。原规则只允许历史首次放入。" : "扣取 " + quote.tokenCost + " 张通用卡 + " + quote.ubCost + " 张算力卡；激活本人原内测资格365天。";
            final LinearLayout layout = ui.col(); layout.setPadding(ui.d(20f), ui.d(12f), ui.d(20f), ui.d(12f)); ui.add(layout, ui.text(DisplayNumbers.text(message) + "\n本次不触发全局自动结算或自动领奖。", 15, 0xFFD6D6D6, false), -2);
            final CheckBox understood = new CheckBox(RightsPalette.context(getActivity())); understood.setChecked(false); understood.setText("我已核对原规则及本次数量，同意本人这次操作"); ui.add(layout, understood, -2);
            dialog = RightsPalette.dialog(getActivity()).setTitle("确认本人原权益操作").setView(layout).setNegativeButton("取消", null).setPositiveButton("本人确认", (d,w) -> { if (current() && started == generation && understood.isChecked() && fresh()) send(requested); }).create();
            dialog.setOnShowListener(d -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); understood.setOnCheckedChangeListener((button,checked) -> { if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked && current() && started == generation); }); }); dialog.show(); PageTheme.dialog(dialog);
        }
        /**
         * Freezes the request locally before posting, so a crash or lost reply leaves a record
         * that load() later resolves by receipt.
         */
        private void send(final String requested) {
            if (!fresh()) return;
            try {
                // With no pending record a new v5 request is frozen for op and requested. An
                // existing one must match both, or the send aborts to the read-back state rather
                // than posting a different request under the old id.
                JSONObject pending = store.pending(); if (pending.length() == 0) { store.beginV5(op, requested); pending = store.pending(); } if (!LegacyRightsOperationStore.isV5(pending) || !op.equals(pending.getString("operation")) || !requested.equals(pending.getString("amount"))) throw new IllegalStateException("Original frozen request mismatch");
                // The mining activation sends no amount; the other operations send the frozen
                // amount with the frozen client_request_id.
                checkedReceipt = ""; busy = true; final int attempt = ++generation; clear(); state.setText("正在提交本人这次原操作，请勿重复点击…"); Map<String,String> body = fields("operation", op, "client_request_id", pending.getString("client_request_id")); if (!op.equals("mining_activation")) body.put("amount", requested);
                host().runtime().api.post("api_legacy_financial_v31.php", "original_legacy_rights_write", body, result -> {
                    // The reply is not interpreted; the user must read the record back, which runs
                    // the receipt check for the frozen id.
                    if (!current() || attempt != generation) return; busy = false; clear(); state.setText("本次结果需要本人原记录回读确认，当前没有重复执行。");
                    ui.add(content, ui.button("读取本人原记录", false, this::load), 48);
                });
            } catch (Exception ex) { busy = false; clear(); state.setText("本次结果待核对，当前不会自动重放。"); ui.add(content, ui.button("读取本人原记录", false, this::load), 48); }
        }
        /**
         * Bumping generation makes every in-flight reply and open dialog action stale, and
         * clearing lastRead blocks writes until a new read.
         */
        private void conceal() { checkedReceipt = ""; generation++; busy = false; lastRead = 0L; if (dialog != null) { dialog.dismiss(); dialog = null; } if (amount != null) { amount.setText(""); amount = null; } if (content != null) clear(); if (state != null) state.setText("本人权益资料已隐藏，请重新读取。"); }
        /**
         * Dropping owner and store makes current() false, so this page ignores everything until it
         * is rebuilt for the new session.
         */
        @Override public void changed() { conceal(); owner = null; store = null; }
        @Override public void onDestroyView() { conceal(); if (sessions != null) sessions.removeListener(this); owner = null; sessions = null; store = null; super.onDestroyView(); }
        @Override public void onPause() { paused = true; conceal(); super.onPause(); }
        /**
         * Reloads only after a real pause, since the first resume follows onCreateView, where the
         * base class presumably starts loading.
         */
        @Override public void onResume() { super.onResume(); if (paused) { paused = false; if (current()) load(); } }
    }
}
