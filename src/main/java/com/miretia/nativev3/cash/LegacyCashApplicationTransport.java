/*
 * Drives a cash withdrawal application through prepare, commit, receipt lookup and recovery calls
 * to the account API, keeping each intent in a local journal. prepare gets server context and
 * journals an intent, submit marks it dispatched and then posts the commit, and query and recover
 * look it up or close it by its request key. Every method that touches the journal or the server
 * first checks that it is on the main looper. Each server reply is dropped when the captured
 * session is no longer current or the owner has changed.
 */
package com.miretia.nativev3.cash;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.funds.FinancialFenceJson;
import com.miretia.nativev3.funds.FinancialFenceProof;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LegacyCashApplicationTransport {
    public interface Prepared { void done(CashApplication.Intent intent, String error); }
    public interface Result { void done(CashApplication.Receipt receipt, String error); }
    public interface Recovery {
        void done(CashApplication.Receipt receipt, boolean retired, String error);
    }

    private final SessionManager sessions; private final LegacyApiClient api;
    private final CashApplicationJournal journal;
    /**
     * Random per instance, so two transports give different owners for the same uid and session
     * generation, and an intent prepared through another instance fails the owner check here.
     */
    private final String nonce = UUID.randomUUID().toString();
    // Gates writes and retirement; the short constructor leaves it disabled.
    private final boolean accepted;

    public LegacyCashApplicationTransport(Context context, SessionManager sessions,
            LegacyApiClient api, boolean accepted) {
        this.sessions = sessions; this.api = api;
        journal = new CashApplicationJournal(context); this.accepted = accepted;
    }

    public LegacyCashApplicationTransport(Context context, SessionManager sessions,
            LegacyApiClient api) {
        this(context, sessions, api, false);
    }

    /**
     * Throws on any thread other than the main looper, so owner checks, journal access and
     * callbacks all stay on one thread.
     */
    private void main() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Financial boundary requires main owner epoch");
    }

    /**
     * Null when there is no session; for example uid 7, generation 3 and nonce N give owner (7,
     * "N:3").
     */
    public CashApplication.Owner owner() {
        SessionManager.Capture c = sessions.capture();
        return c == null ? null :
                new CashApplication.Owner(c.stamp.uid, nonce + ":" + c.stamp.generation);
    }

    /**
     * Needs both the constructor flag and the API flag, so with the three-argument constructor
     * this is always false and submit throws.
     */
    public boolean writesAvailable() { return accepted && api.cashApplicationWritesAvailable(); }

    /**
     * Rejects a null intent, or one whose owner no longer matches, for example after a new login
     * or a session generation change.
     */
    private void bound(CashApplication.Intent intent) {
        main(); if (intent == null || !intent.owner.equals(owner()))
            throw new IllegalStateException("Original owner epoch changed");
    }

    public CashApplication.Intent pending() throws Exception {
        main(); CashApplication.Owner o = owner();
        if (o == null) throw new IllegalStateException("Owner required");
        return journal.pending(o);
    }

    /**
     * Builds a one-entry map, used here to look up a receipt by its request key.
     */
    private Map<String,String> fields(String key, String amount) {
        return Collections.singletonMap(key, amount);
    }

    public void prepare(String amountText, Prepared callback) {
        main(); String amount = CashApplication.amount(amountText);
        CashApplication.Owner owner = owner();
        // Without an owner the callback gets an error and nothing is sent.
        if (owner == null) { callback.done(null, "请重新登录后核对本人提现"); return; }
        SessionManager.Capture capture = sessions.capture();
        // A new key for each prepare: "cash_app_" followed by a UUID with its dashes removed.
        String requestKey = "cash_app_" + UUID.randomUUID().toString().replace("-", "");
        try {
            // Refuses to prepare a second application while the journal still holds a pending one
            // for this owner.
            if (journal.pending(owner) != null) {
                callback.done(null, "请先核对本机上次原申请结果"); return;
            }
            Map<String,String> f = new LinkedHashMap<>();
            f.put("request_key", requestKey); f.put("amount", amount);
            api.post("api_account_v3.php", "cash_application_prepare", f, r -> {
                // Stale replies are ignored, so the callback does not run at all in that case.
                if (!sessions.current(capture) || !owner.equals(owner())) return;
                try {
                    if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) {
                        callback.done(null, "未取得原提现确认资料，未提交资金申请。");
                        return;
                    }
                    CashApplication.Intent intent = CashCodec.preparation(
                            r.data, owner, requestKey, amount);
                    // The intent is journaled before the caller sees it; if saving fails, the
                    // caller gets an error instead of the intent.
                    journal.remember(intent); callback.done(intent, "");
                } catch (Exception e) {
                    callback.done(null, "本机确认资料保存结果待核对，请保留应用资料。");
                }
            });
        } catch (Exception e) { callback.done(null, "原提现申请服务尚未接通。"); }
    }

    /**
     * Ties the commit to the request key and context hash returned by prepare.
     */
    private Map<String,String> commitFields(CashApplication.Intent intent) {
        Map<String,String> f = new LinkedHashMap<>();
        f.put("request_key", intent.requestKey); f.put("context_sha256", intent.contextHash);
        f.put("confirmed_json", "true"); return f;
    }

    public void submit(CashApplication.Intent intent, boolean explicitConfirmation,
            Result callback) throws Exception {
        // The owner, the confirmation flag and the journal's not-yet-sent state go to the intent's
        // own check before the write gate and before anything is journaled or sent.
        bound(intent); intent.explicit(owner(), explicitConfirmation,
                journal.neverDispatched(intent));
        if (!writesAvailable()) throw new IllegalStateException("Financial write path not accepted");
        SessionManager.Capture capture = sessions.capture();
        // The dispatch is recorded before the post, so if a later failure happens the intent is
        // already marked as sent and is settled through query or recover, not a second submit.
        journal.dispatch(intent);
        try {
            api.post("api_account_v3.php", "cash_application_commit",
                    commitFields(intent), r -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                // Any status other than success becomes null data, which finish reports as
                // unverified.
                finish(intent, r.status == LegacyApiClient.Status.SUCCESS ? r.data : null, callback);
            });
        } catch (Exception e) {
            callback.done(null, "原提现申请提交结果尚未确定，请只查询本次原编号。");
        }
    }

    /**
     * Decodes the receipt against the intent and resolves the journal entry. A missing reply or a
     * decode failure tells the caller to keep querying the same key.
     */
    private void finish(CashApplication.Intent intent, JSONObject data, Result callback) {
        try {
            if (data == null) throw new Exception();
            CashApplication.Receipt receipt = CashCodec.receipt(data, intent);
            journal.resolve(intent, receipt); callback.done(receipt, "");
        } catch (Exception e) {
            callback.done(null, "原提现申请结果尚未核实，请继续查询原编号，不要重新提交。");
        }
    }

    public void query(CashApplication.Intent intent, Result callback) {
        bound(intent); SessionManager.Capture capture = sessions.capture();
        try {
            api.post("api_account_v3.php", "cash_application_receipt",
                    fields("request_key", intent.requestKey), r -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                try {
                    if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null)
                        throw new Exception();
                    // A null lookup means no receipt exists yet; this differs from a failure, and
                    // the journal entry stays as it was.
                    CashApplication.Receipt receipt = CashCodec.lookup(r.data, intent);
                    if (receipt == null) {
                        callback.done(null, "暂未查到本次原回执，不能据此重复提交或换编号。");
                        return;
                    }
                    journal.resolve(intent, receipt); callback.done(receipt, "");
                } catch (Exception e) {
                    callback.done(null, "本次原回执尚不能完整核对，请保留本机资料继续查询。");
                }
            });
        } catch (Exception e) { callback.done(null, "原回执服务尚未接通，请保留本机资料。"); }
    }

    /**
     * Only the owner check is added; the answer comes from the journal.
     */
    public boolean neverDispatched(CashApplication.Intent intent) throws Exception {
        bound(intent); return journal.neverDispatched(intent);
    }

    public void abandonUnsent(CashApplication.Intent intent) throws Exception {
        bound(intent); journal.abandonUnsent(intent);
    }

    /**
     * Uses the same two-flag rule as writesAvailable, but checks the recovery flag.
     */
    public boolean retirementAvailable() {
        return accepted && api.cashApplicationRecoveryAvailable();
    }

    // With retire set, asks the server to close the request; otherwise looks up the
    // receipt and falls back to a retirement proof contained in the reply.
    public void recover(CashApplication.Intent intent, boolean retire,
            Recovery callback) {
        bound(intent);
        // A retire request with the service closed returns at once with retired false, and no
        // request is sent.
        if (retire && !retirementAvailable()) {
            callback.done(null, false, "原编号关闭服务尚未开放，请继续保留并查询。");
            return;
        }
        SessionManager.Capture capture = sessions.capture();
        try {
            Map<String,String> f = new LinkedHashMap<>();
            f.put("request_key", intent.requestKey);
            // Retiring also sends the context hash and an explicit confirmation, like the commit.
            if (retire) {
                f.put("context_sha256", intent.contextHash);
                f.put("confirm_retire_json", "true");
            }
            api.post("api_account_v3.php",
                    retire ? "cash_application_retire" : "cash_application_receipt",
                    f, r -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                try {
                    if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null)
                        throw new Exception();
                    JSONObject proof = r.data;
                    // In lookup mode a found receipt is used first; otherwise the reply's
                    // retirement_proof object is used, and it may be null.
                    if (!retire) {
                        CashApplication.Receipt receipt =
                                CashCodec.lookup(r.data, intent);
                        if (receipt != null) {
                            journal.resolve(intent, receipt);
                            callback.done(receipt, false, ""); return;
                        }
                        proof = r.data.optJSONObject("retirement_proof");
                    }
                    if (proof == null) {
                        callback.done(null, false,
                                "暂未取得本次原回执或关闭凭证，请保留原编号，勿重复提交。");
                        return;
                    }
                    // Checks the proof against the owner uid, the "cash_withdraw" kind, the
                    // request key and the context hash; a failed check throws into the catch
                    // below.
                    FinancialFenceProof.Proof verified =
                            FinancialFenceJson.verify(new FinancialFenceProof.Binding(
                    intent.owner.uid, "cash_withdraw", intent.requestKey,
                    null, intent.contextHash), proof);
                    // A retired proof closes the journal entry and reports retired with no
                    // receipt. Otherwise the proof's original_receipt is decoded and resolved like
                    // a normal receipt.
                    if (verified.retired) {
                        journal.retire(intent, verified);
                        callback.done(null, true, "");
                    } else {
                        CashApplication.Receipt receipt =
                                CashCodec.receipt(proof.getJSONObject("original_receipt"), intent);
                        journal.resolve(intent, receipt);
                        callback.done(receipt, false, "");
                    }
                } catch (Exception e) {
                    // A failed check or a bad reply leaves the journal unchanged and tells the
                    // caller to reopen and query the same key.
                    callback.done(null, false,
                            "本次原结果尚未完整核对，请返回重新打开后查询原编号，勿重复提交。");
                }
            });
        } catch (Exception e) {
            callback.done(null, false, "本次原结果服务尚未接通，请保留原编号。");
        }
    }
}
