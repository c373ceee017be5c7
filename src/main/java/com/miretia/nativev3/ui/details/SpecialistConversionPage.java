/*
 * Runs the owner's conversion of settled tokens into platform balance in three steps: a read-only
 * quote, a confirmed commit, and a receipt. All three go through the static Transport. Before the
 * commit is posted, its client request id is saved in a per-user journal, so an unclear outcome
 * can later only be queried or retired, never resent. load shows either the saved record (pending)
 * or the amount form; quote checks the server's quote and FIFO items, confirm saves the journal
 * and sends commit, and receipt checks the result and clears the journal. Shared state guards each
 * step: epoch drops stale callbacks, busy allows one request at a time, and dialogs allows one
 * open dialog.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpecialistConversionPage extends RightsScreen implements SessionManager.Listener {
    public static final String ENDPOINT = "api_specialist_conversion_v31.php";
    /**
     * Written into every journal record and required back by pendingRecord, so a record of any
     * other shape is refused.
     */
    private static final String SCHEMA = "specialist-conversion-native-v1";
    /**
     * Followed by a UUID's 32 hex digits with hyphens removed, which is exactly what
     * pendingRecord's client_request_id pattern accepts.
     */
    private static final String CLIENT_PREFIX = "native:v31:specialist:";
    /**
     * Shared by all instances and null until installAfterVerification runs; while it is null, load
     * shows a notice and send does nothing.
     */
    private static volatile Transport transport;
    /**
     * When false, quote shows the preview without a confirm button, and confirm returns at once.
     */
    private static volatile boolean writes;
    private SessionManager sessions;
    private SessionManager.Capture owner;
    private SupportTextDraftStore journal;
    /**
     * Open dialogs; confirm and retire refuse to open another while this is non-empty, and hide
     * dismisses them all.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    private boolean active;
    /**
     * Set while a post is outstanding and cleared in its callback, on a synchronous throw, or by
     * hide and load.
     */
    private boolean busy;
    /**
     * Bumped by hide; callbacks capture the value and drop their result if it has changed since.
     */
    private int epoch;

    public interface Transport {
        void post(SessionManager.Capture owner, String endpoint, Map<String, String> fields, LegacyApiClient.Completion completion);
    }

    /**
     * requireNonNull throws before anything is assigned, so a null transport leaves both static
     * fields unchanged.
     */
    public static void installAfterVerification(Transport next, boolean allowWrites) {
        transport = Objects.requireNonNull(next);
        writes = allowWrites;
    }

    public static SpecialistConversionPage create(Bundle source) {
        SpecialistConversionPage page = new SpecialistConversionPage();
        // Copies the caller's bundle, so later edits to it do not reach the page; null becomes an
        // empty bundle.
        page.setArguments(source == null ? new Bundle() : new Bundle(source));
        return page;
    }

    @Override protected String title() { return "专员原结算转入"; }

    /**
     * Accepts a positive decimal with no leading zero and at most 20 digits; at 20 digits the
     * equal-length string comparison is numeric, capping it at the unsigned 64-bit maximum, so
     * "18446744073709551616" and "0" both fail.
     */
    private static boolean id(String value) {
        return value != null && value.matches("[1-9][0-9]{0,19}") && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    /**
     * The pattern allows up to 16 integer digits and two decimals, rejecting "01" and "1.234";
     * "0.05" passes the pattern but throws on the 0.1 minimum, and "2.5" returns "2.5000". The
     * messages are shown by load's button handler.
     */
    private static String amount(String raw) {
        if (!raw.matches("(?:0|[1-9][0-9]{0,15})(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("请输入最多两位小数的原结算通用卡数量");
        }
        BigDecimal value = new BigDecimal(raw);
        if (value.compareTo(new BigDecimal("0.1")) < 0) throw new IllegalArgumentException("单次最少转入0.1张通用卡");
        // The input has at most two decimals, so scaling to four never rounds.
        return value.setScale(4).toPlainString();
    }

    /**
     * Exactly four decimals, the same form that amount() produces and that journal token_amount
     * values must have.
     */
    private static boolean money(String value) {
        return value != null && value.matches("(?:0|[1-9][0-9]{0,15})\\.[0-9]{4}");
    }

    /**
     * Every network result and button checks this: the page is shown, the captured owner is still
     * the session, and no hide has happened since the expected epoch was taken.
     */
    private boolean current(int expected) {
        return active && isAdded() && isResumed() && sessions != null && owner != null
                && sessions.current(owner) && epoch == expected;
    }

    @Override protected void load() {
        // Only the first load captures the owner and registers the listener; later loads keep the
        // same owner, and changed() tears the page down if the session moves on.
        if (sessions == null) {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
        }
        active = true;
        busy = false;
        clear();
        // A changed session stops the page here, before the journal is opened.
        if (owner == null || !sessions.current(owner)) {
            state.setText("请重新进入本人原结算");
            return;
        }
        try {
            // The journal is keyed by owner uid. A stored record takes over the page, so no new
            // conversion can start while one is unresolved.
            journal = new SupportTextDraftStore(host().runtime().storageContext(), owner.stamp.uid, "specialist_conversion");
            JSONObject pending = pendingRecord();
            if (pending.length() > 0) { pending(pending); return; }
        } catch (Exception error) {
            state.setText("原转换编号待核对，当前未发送新转换");
            return;
        }
        if (transport == null) {
            state.setText("原专员转换链路尚未完成接入验收");
            return;
        }
        hint("仅本人原已结算的净服务分账通用卡可转入。钱包持有总量并不等于可转换额度；不购买新资格。");
        EditText count = ui.field("转入通用卡数量（最少0.1，最多两位小数）", false, false);
        // Stops Android restoring the typed amount when the view is recreated.
        count.setSaveEnabled(false);
        count.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ui.add(content, count, 54);
        ui.add(content, ui.button("核对本人可转入结算", true, () -> {
            // Checks again on click, because the form may outlive a pause or a request already in
            // flight.
            if (!current(epoch) || busy) return;
            try { quote(amount(count.getText().toString().trim())); }
            catch (Exception error) { state.setText(error.getMessage()); }
        }), 48);
        state.setText("");
    }

    private JSONObject pendingRecord() throws Exception {
        // A class-wide lock, so reads and writes from any instance of this page are serialized.
        synchronized (SpecialistConversionPage.class) {
            JSONObject record = journal.load();
            // An empty object means there is no pending conversion; every caller tests its length.
            if (record.length() == 0) return record;
            // Six keys are exactly those written in confirm; any extra key, other value or state
            // besides prepared/sent makes the record invalid, and the callers then refuse to go
            // on.
            if (record.length() != 6 || !SCHEMA.equals(record.optString("schema"))
                    || !owner.stamp.uid.equals(record.optString("owner_uid"))
                    || !record.optString("client_request_id").matches("native:v31:specialist:[a-f0-9]{32}")
                    || !money(record.optString("token_amount"))
                    || !record.optString("expected_revision").matches("[a-f0-9]{64}")
                    || !Arrays.asList("prepared", "sent").contains(record.optString("state"))) {
                throw new IllegalStateException("Original conversion journal invalid");
            }
            return record;
        }
    }

    private void send(String action, Map<String, String> fields, Reply reply) {
        // Returns silently when blocked. The captured token ties the callback to this page state.
        if (busy || !current(epoch) || transport == null) return;
        int token = epoch;
        busy = true;
        state.setText("正在核对本人原结算…");
        try {
            transport.post(owner, action, fields, result -> {
                // A stale callback is dropped without touching busy, since hide has already reset
                // it.
                if (!current(token)) return;
                busy = false;
                // On failure the journal is checked again, so a commit with an unknown result
                // turns into the pending view where only a receipt query or retire is offered.
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    state.setText(result.message.isEmpty() ? "结果尚未确认，请保留原编号查询" : result.message);
                    showPendingIfAny();
                    return;
                }
                // Reply lambdas throw when their checks fail; that is reported as an incomplete
                // receipt and never retried.
                try { reply.accept(result.data); }
                catch (Exception error) {
                    state.setText("原回执不完整，当前不重复转换");
                    showPendingIfAny();
                }
            });
        } catch (Exception error) {
            busy = false;
            state.setText("原提交结果尚未确认，请保留原编号查询");
            showPendingIfAny();
        }
    }

    private void showPendingIfAny() {
        try {
            JSONObject pending = pendingRecord();
            if (pending.length() > 0) pending(pending);
        } catch (Exception ignored) {
            state.setText("原编号尚待核对，当前不重复转换");
        }
    }

    private void quote(String amount) {
        try {
            // Checked again before quoting, in case another instance saved a record in the
            // meantime.
            JSONObject pending = pendingRecord();
            if (pending.length() != 0) { pending(pending); return; }
        } catch (Exception error) { state.setText("原编号待核对"); return; }
        // The request sends two decimals ("2.5000" becomes "2.50"), but the server must echo
        // token_amount and alipay_amount as the four-decimal string.
        send("quote", fields("amount", new BigDecimal(amount).setScale(2).toPlainString()), data -> {
            // The quote must declare itself read-only, with no qualification granted, no
            // conversion done and a rate of exactly "1.000000"; any mismatch throws and leaves the
            // form as it was.
            if (!"miretia-specialist-conversion-quote-v1".equals(data.optString("schema"))
                    || !owner.stamp.uid.equals(data.optString("owner_uid"))
                    || !amount.equals(data.optString("token_amount"))
                    || !amount.equals(data.optString("alipay_amount"))
                    || !"1.000000".equals(data.optString("conversion_rate"))
                    || !Boolean.TRUE.equals(data.opt("read_only"))
                    || !Boolean.FALSE.equals(data.opt("qualification_granted"))
                    || !Boolean.FALSE.equals(data.opt("conversion_performed"))
                    || !data.optString("revision").matches("[a-f0-9]{64}")
                    || !data.optString("eligible_unconverted").matches("(?:0|[1-9][0-9]{0,37})\\.[0-9]{4}")
                    || !data.optString("token_spendable").matches("(?:0|[1-9][0-9]{0,15})\\.[0-9]{8}")) {
                throw new IllegalArgumentException();
            }
            // Each FIFO item needs a valid, unique allocation id and a positive four-decimal
            // amount, and the sum must equal the amount (compareTo ignores scale). For 2.5000,
            // items 1.0000 and 1.5000 pass, while a repeated id or a 0.0000 item throws.
            JSONArray fifo = data.getJSONArray("fifo_items");
            BigDecimal total = BigDecimal.ZERO;
            Set<String> allocations = new HashSet<>();
            for (int index = 0; index < fifo.length(); index++) {
                JSONObject item = fifo.getJSONObject(index);
                String allocation = item.optString("allocation_id");
                String value = item.optString("amount");
                if (!id(allocation) || !allocations.add(allocation) || !money(value)
                        || new BigDecimal(value).signum() <= 0) throw new IllegalArgumentException();
                total = total.add(new BigDecimal(value));
            }
            if (total.compareTo(new BigDecimal(amount)) != 0) throw new IllegalArgumentException();
            clear();
            LinearLayout preview = card();
            fact(preview, "本次原结算通用卡", amount);
            fact(preview, "按原规则转入支付宝余额", amount);
            fact(preview, "原兑换规则", "1张通用卡 = ¥1 支付宝余额");
            fact(preview, "净结算尚未转入", data.optString("eligible_unconverted"));
            fact(preview, "扣除原交易预留后可用通用卡", data.optString("token_spendable"));
            fact(preview, "原结算明细数", String.valueOf(fifo.length()));
            hint("按原结算FIFO明细转换。转入的是平台原支付宝余额，不代表银行卡或支付宝实际付款到账；提现另按原流程核对。");
            if (!writes) {
                hint("原资料已核对，当前转换写入尚未完成验收，未扣通用卡或增加余额。");
            } else {
                // The whole quote is passed on; confirm takes token_amount and revision from it.
                ui.add(preview, ui.button("本人确认本次转入", true, () -> confirm(data)), 48);
            }
            // Going back reruns load, which checks the session and journal again.
            ui.add(content, ui.button("返回，不转换", false, this::load), 48);
            state.setText("");
        });
    }

    private void confirm(JSONObject quote) {
        if (busy || !current(epoch) || !writes || !dialogs.isEmpty()) return;
        int token = epoch;
        AlertDialog dialog = RightsPalette.dialog(getActivity())
                .setTitle("确认转入本人原支付宝余额？")
                .setMessage("将扣除本人已核对的原净结算通用卡，并按1:1增加原支付宝余额。不会执行银行付款或购买新资格。")
                .setNegativeButton("返回核对", null)
                .setPositiveButton("本人确认", (value, which) -> {
                    // Checked again on click, because the page or writes flag may have changed
                    // while the dialog was open.
                    if (!current(token) || busy || !writes) return;
                    try {
                        JSONObject record;
                        // The request id is persisted as "prepared" then "sent" before the commit is posted.
                        synchronized (SpecialistConversionPage.class) {
                            // Refuses when any record already exists, so two confirmations can
                            // never produce two request ids.
                            if (pendingRecord().length() != 0) throw new IllegalStateException();
                            record = new JSONObject()
                                    .put("schema", SCHEMA).put("owner_uid", owner.stamp.uid)
                                    .put("client_request_id", CLIENT_PREFIX + UUID.randomUUID().toString().replace("-", ""))
                                    .put("token_amount", quote.getString("token_amount"))
                                    .put("expected_revision", quote.getString("revision"))
                                    .put("state", "prepared");
                            journal.save(record);
                            // Each save is read back and compared as JSON text, so the commit is
                            // never sent unless storage holds exactly this record.
                            if (!record.toString().equals(pendingRecord().toString())) throw new IllegalStateException();
                            record.put("state", "sent");
                            journal.save(record);
                            if (!record.toString().equals(pendingRecord().toString())) throw new IllegalStateException();
                        }
                        clear();
                        hint("原编号已安全保存。结果未知时仅查询此编号，不会重发转换。");
                        // expected_revision ties the commit to the quoted state, and the reply is
                        // checked against the saved record rather than the quote.
                        send("commit", fields(
                                "amount", new BigDecimal(record.getString("token_amount")).setScale(2).toPlainString(),
                                "expected_revision", record.getString("expected_revision"),
                                "client_request_id", record.getString("client_request_id"),
                                "confirmed", "1"), response -> receipt(record, response));
                    } catch (Exception error) {
                        // By now a record may already be saved, so showPendingIfAny replaces the
                        // page with the query/retire view.
                        state.setText("原编号保存或提交结果尚未确认，当前不重复转换");
                        showPendingIfAny();
                    }
                }).create();
        dialogs.add(dialog);
        // Removing the dialog on dismiss lets the next confirm or retire open a dialog.
        dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * Offers only a query or a retire for the saved id; neither creates a new id.
     */
    private void pending(JSONObject pending) {
        clear();
        hint("存在本人待核对的原转换。不会因未查到回执就创建新编号或再扣通用卡。");
        fact(card(), "原确认转入数量", pending.optString("token_amount") + " 张通用卡");
        String client = pending.optString("client_request_id");
        // A found receipt goes through receipt(), which clears the journal. If none is found, the
        // record stays and the page explains that absence does not prove nothing was written.
        ui.add(content, ui.button("查询原转换回执", true, () -> send("receipt", fields("client_request_id", client), response -> {
            if (!owner.stamp.uid.equals(response.optString("owner_uid"))
                    || !client.equals(response.optString("client_request_id"))
                    || !Boolean.TRUE.equals(response.opt("read_only"))
                    || !Boolean.FALSE.equals(response.opt("absence_proves_no_write"))
                    || !(response.opt("found") instanceof Boolean)
                    || !(response.opt("original_record_found") instanceof Boolean)) {
                throw new IllegalArgumentException();
            }
            if (response.getBoolean("found")) receipt(pending, response.getJSONObject("receipt"));
            else {
                pending(pending);
                state.setText(response.getBoolean("original_record_found")
                        ? "存在原编号记录但本次回执未核实，请保留编号提交核对。"
                        : "暂未查到回执，不能据此判定未执行，请继续核对或永久停止原编号。");
            }
        })), 48);
        ui.add(content, ui.button("停止原编号并核对结果", false, () -> retire(pending)), 48);
    }

    /**
     * Asks the server to permanently stop the saved id. The reply is a receipt that is retired, or
     * saved if the conversion had already run.
     */
    private void retire(JSONObject pending) {
        if (busy || !current(epoch) || !dialogs.isEmpty()) return;
        int token = epoch;
        AlertDialog dialog = RightsPalette.dialog(getActivity())
                .setTitle("永久停止此原编号？")
                .setMessage("已完成的转换会返回原回执；未执行的编号将永久围栏。这不会撤销已转入余额或再次扣通用卡。")
                .setNegativeButton("继续查询", null)
                .setPositiveButton("本人确认", (value, which) -> {
                    if (!current(token)) return;
                    send("retire", fields("client_request_id", pending.optString("client_request_id")),
                            response -> receipt(pending, response));
                }).create();
        dialogs.add(dialog);
        dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * Exactly one of saved and retired must be true. A saved receipt must echo the record's
     * amount, revision, rate and three valid ids; a retired one must report that no conversion
     * ran. Any mismatch is rethrown and caught by send's reply handler.
     */
    private void receipt(JSONObject record, JSONObject response) {
        try {
            String client = record.getString("client_request_id");
            if (!"miretia-specialist-conversion-receipt-v1".equals(response.optString("schema"))
                    || !owner.stamp.uid.equals(response.optString("owner_uid"))
                    || !client.equals(response.optString("client_request_id"))
                    || !(response.opt("saved") instanceof Boolean)
                    || !(response.opt("retired") instanceof Boolean)
                    || response.getBoolean("saved") == response.getBoolean("retired")
                    || !Boolean.FALSE.equals(response.opt("qualification_granted"))
                    || !Boolean.FALSE.equals(response.opt("bank_payment_performed"))) {
                throw new IllegalArgumentException();
            }
            if (response.getBoolean("saved")) {
                if (!record.getString("token_amount").equals(response.optString("token_amount"))
                        || !record.getString("token_amount").equals(response.optString("alipay_amount"))
                        || !record.getString("expected_revision").equals(response.optString("revision"))
                        || !"1.000000".equals(response.optString("conversion_rate"))
                        || !Boolean.TRUE.equals(response.opt("conversion_performed"))
                        || !id(response.optString("request_id"))
                        || !id(response.optString("token_tx_id"))
                        || !id(response.optString("cash_ledger_id"))) throw new IllegalArgumentException();
            } else if (!Boolean.FALSE.equals(response.opt("conversion_performed"))) {
                throw new IllegalArgumentException();
            }
            synchronized (SpecialistConversionPage.class) {
                // Clears only if the journal still holds this id, then confirms it is empty, so a
                // receipt for one id never deletes another record.
                if (!client.equals(pendingRecord().optString("client_request_id"))) throw new IllegalStateException();
                journal.clear();
                if (pendingRecord().length() != 0) throw new IllegalStateException();
            }
            clear();
            hint(response.getBoolean("retired") ? "原编号已永久停止，当前未重复转换。"
                    : "已核对本次原结算转换回执；后续提现另按原流程核对。");
            ui.add(content, ui.button("重新核对本人原结算", false, this::load), 48);
            state.setText("");
        } catch (Exception error) {
            throw new IllegalArgumentException("Original conversion receipt mismatch");
        }
    }

    private void hide() {
        active = false;
        // Bumping epoch makes current() false for every callback captured before now.
        epoch++;
        generation++;
        busy = false;
        // Iterates a copy because each dismiss listener removes its dialog from the list.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        if (content != null) clear();
    }

    @Override public void changed() {
        // Session listener: if the session is no longer the captured owner, the page is torn down.
        if (sessions != null && !sessions.current(owner)) {
            hide();
            if (state != null) state.setText("登录已变化，请从本人账号重新进入");
        }
    }

    /**
     * Hiding on pause drops in-flight results; the journal keeps whatever must survive.
     */
    @Override public void onPause() { hide(); super.onPause(); }

    @Override public void onResume() {
        super.onResume();
        // Reloads only after a hide and only for the same owner.
        if (sessions != null && sessions.current(owner) && !active) {
            active = true;
            load();
        }
    }

    @Override public void onDestroyView() {
        hide();
        if (sessions != null) sessions.removeListener(this);
        // Clearing sessions makes the next load capture the owner and register the listener again.
        sessions = null;
        owner = null;
        journal = null;
        super.onDestroyView();
    }

    /**
     * Lets response handlers throw when checks fail; send catches and reports it.
     */
    private interface Reply { void accept(JSONObject data) throws Exception; }
}
