/*
 * Routes a small set of quick-trade route strings to a Page fragment that takes one quick-trade
 * request through a locally journaled lifecycle. The user picks a pair, side and amount, and the
 * request is journaled as "requesting". A fetched quote moves it to "prepared", and a confirmed
 * commit moves it to "dispatching". A verified receipt or retirement then closes it as "completed"
 * or "retired". Every network reply is gated by a generation token plus the captured session
 * owner, so replies that arrive after a redraw, pause, session change or view teardown are
 * dropped. On load a journaled pending entry always takes precedence over the new-order form.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.trade.QuickTradeJournal;
import com.miretia.nativev3.trade.QuickTradeQuote;
import com.miretia.nativev3.trade.TradeContract;
import com.miretia.nativev3.trade.TradeReleasePolicy;
import com.miretia.nativev3.ui.PageTheme;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalQuickTradePages {
    /**
     * Returns null for any route outside the four accepted spellings; the bundle is copied so
     * later edits to the caller's Bundle do not reach the page.
     */
    public static Fragment create(String route, Bundle arguments) {
        if (!Arrays.asList("quick-trade", "pages/exchange/quick-trade", "/pages/exchange/quick-trade", "legacy-pages-exchange-quick-trade").contains(route)) return null;
        Page page = new Page();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    public static final class Page extends RightsScreen implements SessionManager.Listener {
        /**
         * owner is the session capture taken at load; current() compares it against the live
         * session so a reply for a previous user is ignored.
         */
        private SessionManager sessions; private SessionManager.Capture owner; private QuickTradeJournal journal;
        /**
         * pending is the journal record for the one open request (fields "key", "state",
         * "request", "quote"); fresh is the in-memory quote that alone can unlock the commit
         * button, and it is cleared on every failure or teardown.
         */
        private String pairId = ""; private String side = "buy"; private EditText input; private JSONObject pending;
        private QuickTradeQuote fresh; private boolean busy; private boolean paused; private boolean foreground;
        private android.app.AlertDialog dialog;
        /**
         * Main-looper handler used only for the quote-expiry timer; retireView removes all its
         * callbacks.
         */
        private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        /**
         * A callback is honoured only if the page is still foreground and attached, no newer
         * request has bumped generation, and the captured owner is still the current session.
         */
        private boolean current(int token) {
            return foreground && isAdded() && token == generation && owner != null && sessions.current(owner);
        }

        @Override protected String title() { return "快捷兑换"; }

        /**
         * Runs on entry and after pause, abandon or a finished result; it rebuilds everything from
         * the journal rather than from in-memory state.
         */
        @Override protected void load() {
            foreground = true;
            clear(); fresh = null;
            sessions = host().runtime().sessions; owner = sessions.capture();
            // Removing before adding keeps repeated load() calls from registering this page twice.
            sessions.removeListener(this); sessions.addListener(this);
            journal = new QuickTradeJournal(host().runtime().storageContext());
            // If the journal cannot be read, loading stops with a message instead of showing a
            // form that might start a second request.
            try { pending = journal.pending(owner.stamp.uid); }
            catch (Exception ignored) { state.setText("本机原报价尚不能安全读取，请保留应用资料。"); return; }
            // Order matters: an existing pending request is shown even when the market is closed,
            // so it can still be queried or retired.
            if (pending != null) drawPending();
            else if (!TradeReleasePolicy.newOrdersOpen()) drawClosed();
            else pairs();
        }

        private void drawClosed() {
            clear();
            state.setText("兑换市场暂未开放");
            hint("兑换市场暂未开放，可查看历史委托、成交及原编号结果");
            nav(content, "查看历史委托与成交", null, "trade-hall", args("initial_tab", "history"));
        }

        private void pairs() {
            // Pre-incrementing generation makes any earlier pairs() reply fail current() and be
            // ignored.
            final int token = ++generation;
            state.setText("正在核对原交易对…");
            host().runtime().api.post("api_account_v3.php", "trade_pairs", fields(), result -> {
                if (!current(token)) return;
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    state.setText(result.message); retry(this::load); return;
                }
                try {
                    JSONArray items = result.data.getJSONArray("items");
                    // The pair list is accepted only if it names this user, carries the expected
                    // schema and has read_only exactly true; any mismatch throws into the catch
                    // below, which shows a message and draws no form.
                    if (!owner.stamp.uid.equals(result.data.getString("owner_uid"))
                            || !"miretia-native-trade-read-v1".equals(result.data.getString("schema"))
                            || !Boolean.TRUE.equals(result.data.opt("read_only"))) throw new JSONException("owner");
                    // Selection rule: with a saved pair_id the item with that id is chosen; with
                    // none, the UB/TOKEN item is chosen; if several match, the last one wins.
                    // Example: saved "" and items [A/B, UB/TOKEN] selects UB/TOKEN.
                    String saved = scope().getString("pair_id", ""); JSONObject selected = null;
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        if (item.getString("id").equals(saved) || (saved.isEmpty()
                                && item.getString("base_code").equals("UB")
                                && item.getString("quote_code").equals("TOKEN"))) {
                            selected = item;
                        }
                    }
                    // A saved id that is no longer listed fails outright rather than falling back
                    // to another pair; only with no saved id does the first item become the
                    // default.
                    if (selected == null && !saved.isEmpty()) throw new JSONException("selected missing");
                    if (selected == null && items.length() > 0) selected = items.getJSONObject(0);
                    if (selected == null) throw new JSONException("empty"); pairId = selected.getString("id");
                    String savedSide = scope().getString("side", "buy");
                    // Any saved side other than "buy" or "sell" becomes "buy".
                    side = Arrays.asList("buy", "sell").contains(savedSide) ? savedSide : "buy";
                    drawForm(items);
                } catch (Exception ignored) { state.setText("原交易对资料待核对，未换成其它指定币对。"); }
            });
        }

        /**
         * Rebuilds the whole form each time, and the pair and side buttons call it again with the
         * same captured array, so every redraw re-validates the list.
         */
        private void drawForm(JSONArray pairs) throws Exception {
            if (!TradeReleasePolicy.newOrdersOpen()) { drawClosed(); return; }
            // Clearing the old field before dropping the reference keeps a typed amount from
            // surviving a redraw.
            if (input != null) { input.setText(""); input = null; }
            clear(); state.setText("");
            LinearLayout card = card();
            Set<String> ids = new HashSet<>();
            // More than eight pairs, an invalid or repeated id, or an unsupported base/quote
            // combination throws, and no form is drawn.
            if (pairs.length() > 8) throw new JSONException("Bounded pairs");
            JSONObject selected = null;
            for (int index = 0; index < pairs.length(); index++) {
                JSONObject pair = pairs.getJSONObject(index);
                String id = pair.getString("id"), base = pair.getString("base_code"), quote = pair.getString("quote_code");
                if (!TradeContract.validId(id) || !ids.add(id) || !TradeContract.supportedPair(base, quote)) throw new JSONException("Unverified pair");
                if (id.equals(pairId)) selected = pair;
                // Pair buttons are ignored while a send is busy, so the selection cannot change
                // under an in-flight request.
                ui.add(card, ui.button(AssetPages.name(base) + " / " + AssetPages.name(quote) + (id.equals(pairId) ? " · 已选" : ""), false,
                        () -> { if (!busy) { pairId = id; try { drawForm(pairs); } catch (Exception error) { state.setText("交易对待核对"); } } }), 48);
            }
            if (selected == null) throw new JSONException("Selected pair missing");
            String spend = AssetPages.name(selected.getString("quote_code")), receive = AssetPages.name(selected.getString("base_code"));
            // Buy spends the quote asset and receives the base; sell is the reverse. For UB/TOKEN,
            // buy spends TOKEN and receives UB.
            fact(card, "兑换方向", side.equals("buy") ? "支出" + spend + "，买入" + receive : "卖出" + receive + "，收到" + spend);
            ui.add(card, ui.button("切换买入 / 卖出", false, () -> {
                side = side.equals("buy") ? "sell" : "buy";
                try { drawForm(pairs); } catch (Exception error) { state.setText("方向待核对"); }
            }), 48);
            input = new EditText(RightsPalette.context(getActivity())); input.setSingleLine();
            input.setHint(side.equals("buy") ? "输入" + spend + "预算" : "输入" + receive + "数量");
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Input is limited to 15 characters of numeric or decimal text; precision is enforced
            // later in prepareNew.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)}); ui.add(card, input, 54);
            hint("数量最多一位小数；按原3%滑点档核对。未成交部分按原IOC规则取消并释放。");
            ui.add(card, ui.button("核对报价", true, this::prepareNew), 48);
        }

        /**
         * Refuses while busy, when not resumed, or when a pending request exists, so at most one
         * request is journaled at a time from this page.
         */
        private void prepareNew() {
            if (!TradeReleasePolicy.newOrdersOpen()) { drawClosed(); return; }
            if (busy || !isResumed() || pending != null) return;
            try {
                // setScale(1) is called with no rounding mode, so "3" becomes "3.0", while "2.55"
                // cannot be represented without rounding and throws into the catch; nothing is
                // sent in that case.
                String amount = TradeContract.inputAmount(input.getText().toString()).setScale(1).toPlainString();
                JSONObject request = new JSONObject().put("pair_id", pairId).put("order_type", side)
                        .put("input_amount", amount).put("slippage_bps", "300")
                        .put("request_id", "v31-" + UUID.randomUUID());
                // The request is persisted to the journal before any network call, so after a
                // crash the same request_id is shown again instead of a new one being made.
                pending = journal.begin(owner.stamp.uid, request); fresh = null; drawPending(); requestQuote();
            } catch (Exception ignored) { state.setText("请核对数量/原编号；本机原记录未确认前不发送。"); }
        }

        /**
         * Rebuilds the fields from the journaled request in a fixed order, so every retry resends
         * byte-identical values under the same request_id.
         */
        private Map<String, String> requestFields() throws Exception {
            Map<String, String> map = new LinkedHashMap<>();
            JSONObject request = pending.getJSONObject("request");
            for (String key : new String[]{"pair_id", "order_type", "input_amount", "slippage_bps", "request_id"}) map.put(key, request.getString(key));
            return map;
        }

        private void requestQuote() {
            if (!TradeReleasePolicy.newOrdersOpen()) { state.setText("兑换市场暂未开放，可查看历史委托、成交及原编号结果"); return; }
            // Only a record still in "requesting" may ask for a quote, and busy blocks overlapping
            // sends.
            if (busy || pending == null || !pending.optString("state").equals("requesting")) return;
            try { send("trade_quick_prepare_original", requestFields(), data -> {
                // The returned quote is checked against the journaled request field by field; any
                // difference throws inside send(), which clears fresh and leaves the journal
                // unchanged.
                QuickTradeQuote quote = new QuickTradeQuote(data, owner.stamp.uid, pending.getString("key"), android.os.SystemClock.elapsedRealtime());
                JSONObject request = pending.getJSONObject("request");
                for (String key : new String[]{"pair_id", "order_type", "input_amount", "slippage_bps", "request_id"})
                    if (!quote.request.getString(key).equals(request.getString(key))) throw new JSONException("request changed");
                // The journal moves to "prepared" with the raw reply stored first; only then does
                // fresh hold a quote that can enable commit.
                pending = journal.change(pending, "prepared", data, null); fresh = quote; drawPending();
            }); } catch (Exception ignored) { state.setText("原报价请求未完整核对，保留同一编号。"); }
        }

        private interface Data { void done(JSONObject data) throws Exception; }
        /**
         * Shared sender: a per-command policy check, a single busy flag, and a new generation
         * token so at most one command is outstanding and older replies are dropped.
         */
        private void send(String command, Map<String, String> fields, Data done) {
            if (TradeReleasePolicy.rejectsNewCommand(command)) {
                state.setText("兑换市场暂未开放，可查看历史委托、成交及原编号结果");
                return;
            }
            if (busy || owner == null) return;
            busy = true; final int token = ++generation; state.setText("正在核对原编号…");
            try {
                host().runtime().api.post("api_account_v3.php", command, fields, result -> {
                    // busy is cleared only for a current reply; if the view was retired meanwhile,
                    // retireView has already reset busy.
                    if (!current(token)) return; busy = false;
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        fresh = null; drawPending(); state.setText((result.message == null ? "" : result.message) + "；保留原编号，不自动重复兑换。"); return;
                    }
                    // Any exception thrown by a success handler is treated as an ownership or
                    // receipt mismatch: fresh is dropped and nothing is resent.
                    try { done.done(result.data); } catch (Exception ignored) { fresh = null; drawPending(); state.setText("回执未通过归属核对，保留原编号，不重复兑换。"); }
                });
            } catch (Exception ignored) { busy = false; fresh = null; drawPending(); state.setText("原服务尚未接通，保留原编号。"); }
        }

        /**
         * Draws one of three views: "requesting" (retry or abandon), "prepared" with a still-fresh
         * quote (confirm and commit), or any other state (query or retire only).
         */
        private void drawPending() {
            if (input != null) { input.setText(""); input = null; }
            clear();
            if (!TradeReleasePolicy.newOrdersOpen()) {
                hint("兑换市场暂未开放，可查看历史委托、成交及原编号结果");
            }
            if (pending == null) return;
            try {
                String key = pending.getString("key"), phase = pending.getString("state"); LinearLayout card = card();
                fact(card, "本次原编号", key);
                if (phase.equals("requesting")) {
                    hint("本机尚未取得原报价；此编号只发送过技术报价，没有发送兑换指令。市场暂未开放；可结束此本机报价标记，保留原编号。");
                    if (TradeReleasePolicy.newOrdersOpen()) {
                        ui.add(card, ui.button("核对同一原报价", false, this::requestQuote), 48);
                    }
                    ui.add(card, ui.button("结束未提交兑换的报价", false, () -> askAbandon()), 48); return;
                }
                JSONObject stored = pending.getJSONObject("quote");
                // The quote is rebuilt from the journal, not from fresh, so it can be shown after
                // a restart even though commit then stays unavailable.
                QuickTradeQuote quote = new QuickTradeQuote(stored, owner.stamp.uid, key, android.os.SystemClock.elapsedRealtime());
                fact(card, "支出资产", AssetPages.name(quote.quote.getString("input_asset")));
                fact(card, "支出数量 / 预算", quote.request.getString("input_amount"));
                fact(card, "原报价预计收到", quote.quote.getString("estimated_receive") + " " + AssetPages.name(quote.quote.getString("receive_asset")));
                fact(card, "原报价预计费用", quote.quote.getString("estimated_fee") + " " + AssetPages.name(quote.quote.getString("fee_asset")));
                hint("这是原报价，不是已成交或银行到账证明。报价确认超过15秒、切换页面或交易档变化须重新核对。");
                // Commit controls appear only when policy is open, the phase is "prepared" and the
                // in-memory quote is fresh at draw time.
                if (TradeReleasePolicy.newOrdersOpen() && phase.equals("prepared") && fresh != null && fresh.fresh(android.os.SystemClock.elapsedRealtime())) {
                    CheckBox confirm = new CheckBox(RightsPalette.context(getActivity())); confirm.setText("我已核对支出预算、预计收取、费用与原3%滑点");
                    confirm.setChecked(false); ui.add(card, confirm, -2);
                    Button commit = ui.button("确认本次快捷兑换", true, () -> askCommit(confirm));
                    commit.setEnabled(false);
                    // The button is re-evaluated on every check toggle, so an expired quote, lost
                    // write availability or a busy send keeps it disabled even when checked.
                    confirm.setOnCheckedChangeListener((view, checked) -> commit.setEnabled(checked && !busy
                            && host().runtime().api.tradeWritesAvailable()
                            && fresh != null && fresh.fresh(android.os.SystemClock.elapsedRealtime())));
                    ui.add(card, commit, 48);
                    // The timer keeps the current generation; any later send or teardown bumps it,
                    // so an old timer does nothing.
                    final int expiryToken = generation;
                    handler.postDelayed(() -> {
                        if (current(expiryToken)) { commit.setEnabled(false); fresh = null; state.setText("报价确认已过期，请关闭原编号后重新报价。"); }
                    }, Math.max(1L, fresh.expiresElapsed - android.os.SystemClock.elapsedRealtime()));
                } else hint(phase.equals("dispatching") ? "兑换结果待核对，只查询原编号，绝不自动重投。" : "市场暂未开放；保留原报价与编号，仅查询回执或核对关闭。");
                ui.add(card, ui.button("查询原编号回执", false, this::query), 48);
                Button retire = ui.button("核对并永久关闭原编号", false, this::askRetire);
                // Retirement is offered only when the client reports recovery writes as available.
                retire.setEnabled(host().runtime().api.tradeRecoveryAvailable());
                ui.add(card, retire, 48);
            } catch (Exception ignored) { state.setText("本机原报价记录需核对，请保留资料。"); }
        }

        private void askCommit(CheckBox confirm) {
            if (!TradeReleasePolicy.newOrdersOpen()) { state.setText("兑换市场暂未开放，可查看历史委托、成交及原编号结果"); return; }
            // The guard runs both before the dialog opens and again when it is confirmed, since
            // the quote can expire or change while the dialog is showing.
            if (!isResumed() || busy || fresh == null || !fresh.fresh(android.os.SystemClock.elapsedRealtime())
                    || !confirm.isChecked() || !host().runtime().api.tradeWritesAvailable()) return;
            final QuickTradeQuote quote = fresh; final int token = generation;
            dialog = RightsPalette.dialog(getActivity()).setMessage("确认按原3%滑点档提交本次市场兑换？未成交部分按原IOC取消释放。实际成交以原单回执为准。")
                    .setNegativeButton("返回核对", null).setPositiveButton("本人确认兑换", (item, button) -> {
                dialog = null;
                // fresh != quote rejects a confirmation if the quote was replaced or cleared after
                // the dialog opened.
                if (!current(token) || !isResumed() || busy || fresh != quote
                        || !quote.fresh(android.os.SystemClock.elapsedRealtime()) || !confirm.isChecked()) return;
                try {
                    // The record is moved to "dispatching" before sending; if the send's outcome
                    // is lost, load later shows only query or retire and never a second commit.
                    pending = journal.change(pending, "dispatching", null, null); fresh = null; drawPending();
                    // Commit identifies the order only by request_id and the quote's context hash;
                    // the amounts stay as quoted.
                    send("trade_quick_commit_original", fields("request_id", quote.key,
                            "context_sha256", quote.hash, "confirmed_json", "true"), this::result);
                } catch (Exception ignored) { fresh = null; drawPending(); state.setText("本机发送围栏未能确认，不重复兑换，请保留原编号。"); }
            }).create(); dialog.show(); PageTheme.dialog(dialog);
        }

        private void query() {
            if (pending == null) return;
            // Asks the server for a receipt for the journaled key; this read never changes the
            // journal unless a verified result follows.
            send("trade_quick_receipt_original", fields("request_id", pending.optString("key")), data -> {
                // The reply must name this user and key and be read-only, and it must not claim
                // that absence proves the order unsent; otherwise it throws and is handled in
                // send().
                if (!owner.stamp.uid.equals(data.getString("owner_uid")) || !pending.getString("key").equals(data.getString("request_id"))
                        || !data.getBoolean("read_only") || data.getBoolean("absence_proves_unsent")) throw new JSONException("lookup");
                // found=false leaves the pending record in place, since a missing receipt does not
                // show the command was never sent.
                if (!data.getBoolean("found")) { state.setText("原编号尚未取得成功或关闭回执，不代表未发送，不重新兑换。"); return; }
                result(data.getJSONObject("result"));
            });
        }

        /**
         * Shared completion path for commit, query and retire replies: the receipt must match
         * user, key and context hash before anything is closed.
         */
        private void result(JSONObject receipt) throws Exception {
            JSONObject stored = pending.getJSONObject("quote");
            QuickTradeQuote quote = new QuickTradeQuote(stored, owner.stamp.uid, pending.getString("key"), android.os.SystemClock.elapsedRealtime());
            if (!QuickTradeQuote.receipt(receipt, owner.stamp.uid, quote.key, quote.hash)) throw new JSONException("receipt");
            boolean retired = receipt.getString("schema").equals("miretia-original-trade-command-retired-v1");
            if (!retired) {
                JSONObject order = receipt.getJSONObject("order");
                // A non-retired receipt must also carry an order whose user id, client request id
                // and legacy request hash all match the stored quote context.
                if (!owner.stamp.uid.equals(order.getString("user_id")) || !quote.key.equals(order.getString("client_request_id"))
                        || !quote.context.getString("legacy_request_hash").equals(order.getString("client_request_hash")))
                    throw new JSONException("original order");
            }
            // The journal gets its final state before pending is cleared; the returned record is
            // not kept because the page no longer tracks a request.
            journal.change(pending, retired ? "retired" : "completed", null, receipt); pending = null; fresh = null;
            clear(); state.setText(retired ? "此原编号已永久关闭，迟到提交已阻止。" : "已核对原快捷兑换回执，实际成交请查看原成交记录。");
            nav(content, "查看原成交与委托记录", null, "trade-hall", args("initial_tab", "trades"));
            ui.add(content, ui.button("返回快捷兑换", false, this::load), 48);
        }

        /**
         * Retire sends the context hash from the journaled quote rather than from fresh, so it
         * also works after a restart or expiry.
         */
        private void askRetire() {
            if (pending == null || busy || !isResumed()) return;
            final int token = generation;
            dialog = RightsPalette.dialog(getActivity()).setMessage("先核对原编号。已有成功回执优先显示；否则永久阻止该编号迟到兑换。不会撤销其它原单或冒称资金到账。")
                    .setNegativeButton("保留原编号", null).setPositiveButton("核对并关闭", (item, button) -> {
                dialog = null;
                if (!current(token) || !isResumed() || busy) return;
                try {
                    JSONObject stored = pending.getJSONObject("quote");
                    send("trade_quick_retire_original", fields("request_id", pending.getString("key"),
                            "context_sha256", stored.getString("context_sha256"), "confirmed_json", "true"), this::result);
                } catch (Exception ignored) { state.setText("原关闭资料待核对"); }
            }).create(); dialog.show(); PageTheme.dialog(dialog);
        }

        /**
         * Allowed only while "requesting", where no commit has been sent; it closes the record
         * locally with a marker and makes no server call.
         */
        private void askAbandon() {
            if (pending == null || !pending.optString("state").equals("requesting") || busy) return;
            final int token = generation;
            dialog = RightsPalette.dialog(getActivity()).setMessage("此本机编号未发送过任何兑换指令，仅技术报价。结束此报价的本机待核标记？永久保留编号，不宣称服务器已结案。")
                    .setNegativeButton("继续核对", null).setPositiveButton("结束本机报价", (item, button) -> {
                dialog = null;
                if (!current(token) || busy) return;
                // load() then finds no pending record and shows the form or the closed notice.
                try { journal.change(pending, "retired", null, new JSONObject().put("local_quote_only_abandon", true)); pending = null; load(); }
                catch (Exception ignored) { state.setText("本机报价标记待核对"); }
            }).create(); dialog.show(); PageTheme.dialog(dialog);
        }

        /**
         * A session change retires the view so nothing from the previous user stays visible or
         * actionable.
         */
        @Override public void changed() { retireView(); }
        private void retireView() {
            // Bumping generation invalidates all outstanding callbacks, dialog confirmations and
            // expiry timers at once; busy is reset so a later load can send again.
            foreground = false; generation++; fresh = null; busy = false; handler.removeCallbacksAndMessages(null);
            if (input != null) input.setText("");
            if (dialog != null) dialog.dismiss(); dialog = null; if (content != null) content.removeAllViews();
            if (state != null) state.setText("请重新进入本人页面核对。");
        }
        @Override public void onDestroyView() {
            retireView();
            // The listener is removed only when the view is destroyed, so a session change during
            // a pause still retires the view.
            if (sessions != null) sessions.removeListener(this); super.onDestroyView();
        }
        @Override public void onPause() {
            // paused marks that retireView ran, so onResume knows the page must be rebuilt.
            paused = true;
            retireView();
            super.onPause();
        }
        /**
         * Reloads only after a pause and only if a view exists; a resume without a prior pause
         * does nothing here.
         */
        @Override public void onResume() { super.onResume(); if (paused && getView() != null) { paused = false; load(); } }
    }
}
