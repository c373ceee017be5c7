/*
 * Carries out withdrawal cancellation over the legacy account API, with a local
 * CancellationJournal tracking each intent. prepare fetches server confirmation data, builds an
 * Intent with a new funds_wdc_ command key and journals it. submit records dispatch, then posts
 * the commit. query and recover look up the receipt; recover can also ask to retire the key and
 * checks the returned fence with FinancialFenceProof. The owner is the session uid plus this
 * instance's nonce and the session generation. Every response is dropped, without calling back, if
 * the session capture or owner changed meanwhile.
 */
package com.miretia.nativev3.funds;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Compatibility adapter running withdrawal cancellation over the legacy account API. */
public final class LegacyCancellationTransport implements CancellationTransport {

    /**
     * Makes owner tokens differ between transport instances even for the same uid and generation,
     * so an intent from another instance fails bound.
     */
    private final String nonce = UUID.randomUUID().toString();
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final CancellationJournal journal;
    /**
     * False unless the four-argument constructor passes true, in which case writesAvailable and
     * retirementAvailable both depend on the API.
     */
    private final boolean accepted;

    public LegacyCancellationTransport(Context context, SessionManager sessions, LegacyApiClient client) {
        this(context, sessions, client, false);
    }

    public LegacyCancellationTransport(Context context, SessionManager sessions, LegacyApiClient client, boolean financialWriteAcceptance) {
        this.sessions = sessions;
        api = client;
        journal = new CancellationJournal(context);
        accepted = financialWriteAcceptance;
    }

    private void requireMainLooper() {
        // Off the main thread this throws; a thread with no looper gets null from myLooper, which
        // also fails.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Financial boundary requires main owner epoch");
    }

    @Override
    public CancellationContract.Owner owner() {
        SessionManager.Capture capture = sessions.capture();
        // Null when there is no session capture; callers treat that as not signed in.
        return capture == null ? null : new CancellationContract.Owner(capture.stamp.uid, nonce + ":" + capture.stamp.generation);
    }

    @Override
    public boolean writesAvailable() {
        return accepted && api.fundsCancellationWritesAvailable();
    }

    private void bound(CancellationContract.Intent intent) {
        requireMainLooper();
        // Rejects a null intent and any intent prepared under a different uid, generation or
        // transport instance.
        if (intent == null || !intent.preparation.owner.equals(owner()))
            throw new IllegalStateException("Original owner epoch changed");
    }

    @Override
    public CancellationContract.Intent pending() throws Exception {
        requireMainLooper();
        CancellationContract.Owner current = owner();
        // pending throws when no one is signed in; prepare reports this through the callback
        // instead.
        if (current == null)
            throw new IllegalStateException("Owner required");
        return journal.pending(current);
    }

    private Map<String, String> fields(String name, String value) {
        return Collections.singletonMap(name, value);
    }

    @Override
    public void prepare(String orderId, CancellationTransport.Prepared callback) {
        requireMainLooper();
        CancellationContract.id(orderId);
        CancellationContract.Owner current = owner();
        if (current == null) {
            callback.done(null, "请重新登录后核对本人原单");
            return;
        }
        // The capture is taken now so the response handler can check that the same session is
        // still current.
        SessionManager.Capture capture = sessions.capture();
        try {
            // Any journaled unfinished intent blocks a new prepare until it is checked.
            if (journal.pending(current) != null) {
                callback.done(null, "请先核对本机上次原操作结果");
                return;
            }
            api.post("api_account_v3.php", "funds_withdraw_cancel_prepare", fields("order_id", orderId), result -> {
                if (!sessions.current(capture) || !current.equals(owner()))
                    return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        callback.done(null, "原撤销确认资料尚未取得，未提交资产操作。");
                        return;
                    }
                    // UUID text without its four dashes is 32 lowercase hex digits, so the key
                    // fits the withdraw_cancel pattern that Binding checks in recover.
                    CancellationContract.Intent intent = new CancellationContract.Intent(CancellationCodec.preparation(result.data, current, orderId), "funds_wdc_" + UUID.randomUUID().toString().replace("-", ""));
                    // The intent is journaled before it reaches the caller. If remember throws,
                    // the caller gets a failure message and no intent.
                    journal.remember(intent);
                    callback.done(intent, "");
                } catch (Exception ignored) {
                    callback.done(null, "本机原确认保存结果待核对，请重新打开原单，勿重复确认。");
                }
            });
        } catch (Exception exception) {
            callback.done(null, "原回收撤销服务尚未接通，请保留原单稍后核对。");
        }
    }

    @Override
    public void submit(CancellationContract.Intent intent, boolean confirmed, CancellationTransport.Result callback) throws Exception {
        bound(intent);
        // explicit gets the current owner, the confirmation flag and the journal's dispatch state.
        // It runs before the write-availability check, and exceptions here or below propagate from
        // submit rather than reaching the callback.
        intent.explicit(owner(), confirmed, journal.neverDispatched(intent));
        if (!writesAvailable())
            throw new IllegalStateException("Financial write path not accepted");
        SessionManager.Capture capture = sessions.capture();
        // Dispatch is recorded in the journal before the request is posted.
        journal.dispatch(intent);
        try {
            api.post("api_account_v3.php", "funds_withdraw_cancel_commit", fields("payload_json", CancellationCodec.payload(intent).toString()), result -> {
                if (!sessions.current(capture) || !intent.preparation.owner.equals(owner()))
                    return;
                // A non-success status passes null, which finish reports with its unresolved
                // message.
                finish(intent, result.status == LegacyApiClient.Status.SUCCESS ? result.data : null, callback);
            });
        } catch (Exception exception) {
            callback.done(null, "原撤销提交结果尚未确定，请只查询本次原编号。");
        }
    }

    private void finish(CancellationContract.Intent intent, JSONObject source, CancellationTransport.Result callback) {
        try {
            // A null source is thrown into the same catch as a parse failure, so both give one
            // message and leave the journal unresolved.
            if (source == null)
                throw new Exception();
            CancellationContract.Receipt receipt = CancellationCodec.receipt(source, intent);
            journal.resolve(intent, receipt);
            callback.done(receipt, "");
        } catch (Exception ignored) {
            callback.done(null, "原撤销结果尚未核实，请继续查询原编号，不要重新提交。");
        }
    }

    @Override
    public void query(CancellationContract.Intent intent, CancellationTransport.Result callback) {
        bound(intent);
        SessionManager.Capture capture = sessions.capture();
        try {
            // Looks up by command key only, without resending the payload.
            api.post("api_account_v3.php", "funds_withdraw_cancel_receipt", fields("command_key", intent.commandKey), result -> {
                if (!sessions.current(capture) || !intent.preparation.owner.equals(owner()))
                    return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null)
                        throw new Exception();
                    CancellationContract.Receipt receipt = CancellationCodec.lookup(result.data, intent);
                    // No receipt leaves the journal unchanged; the message warns against
                    // resubmitting or changing the key.
                    if (receipt == null) {
                        callback.done(null, "暂未查到本次原回执，不能据此重复提交或换编号。");
                        return;
                    }
                    journal.resolve(intent, receipt);
                    callback.done(receipt, "");
                } catch (Exception ignored) {
                    callback.done(null, "本次原回执尚不能完整核对，请保留本机资料继续查询。");
                }
            });
        } catch (Exception exception) {
            callback.done(null, "原回执服务尚未接通，请保留本机资料。");
        }
    }

    @Override
    public boolean neverDispatched(CancellationContract.Intent intent) throws Exception {
        bound(intent);
        return journal.neverDispatched(intent);
    }

    @Override
    public void abandonUnsent(CancellationContract.Intent intent) throws Exception {
        bound(intent);
        journal.abandonUnsent(intent);
    }

    @Override
    public boolean retirementAvailable() {
        return accepted && api.fundsCancellationRecoveryAvailable();
    }

    @Override
    public void recover(CancellationContract.Intent intent, boolean retire, CancellationTransport.Recovery callback) {
        bound(intent);
        // When retirement is not available, the callback fires without any request being sent.
        if (retire && !retirementAvailable()) {
            callback.done(null, false, "原编号关闭服务尚未开放，请继续保留并查询。");
            return;
        }
        SessionManager.Capture capture = sessions.capture();
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            // Retirement resends the full commit payload with an explicit confirm flag. Lookup
            // sends only the command key to the receipt endpoint.
            if (retire) {
                fields.put("payload_json", CancellationCodec.payload(intent).toString());
                fields.put("confirm_retire_json", "true");
            } else {
                fields.put("command_key", intent.commandKey);
            }
            api.post("api_account_v3.php", retire ? "funds_withdraw_cancel_retire" : "funds_withdraw_cancel_receipt", fields, result -> {
                if (!sessions.current(capture) || !intent.preparation.owner.equals(owner()))
                    return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null)
                        throw new Exception();
                    // For retirement the whole response is the fence. For lookup the fence is the
                    // nested retirement_proof object, which may be absent.
                    JSONObject source = retire ? result.data : result.data.optJSONObject("retirement_proof");
                    // Lookup first tries a direct receipt and only falls back to the fence when
                    // none is found.
                    if (!retire) {
                        CancellationContract.Receipt receipt = CancellationCodec.lookup(result.data, intent);
                        if (receipt != null) {
                            journal.resolve(intent, receipt);
                            callback.done(receipt, false, "");
                            return;
                        }
                    }
                    if (source == null) {
                        callback.done(null, false, "暂未取得本次原回执或关闭凭证，请保留原编号，勿重复提交。");
                        return;
                    }
                    // The binding is rebuilt from the intent. A malformed key or confirmation
                    // makes the constructor throw, which lands in the catch below.
                    FinancialFenceProof.Binding binding = new FinancialFenceProof.Binding(intent.preparation.owner.uid, "withdraw_cancel", intent.commandKey, intent.preparation.confirmation, intent.preparation.contextHash);
                    FinancialFenceProof.Proof proof = FinancialFenceJson.verify(binding, source);
                    // A retired fence is journaled and reported with no receipt and true.
                    // Otherwise original_receipt is parsed, and getJSONObject throws if it is
                    // missing or not an object.
                    if (proof.retired) {
                        journal.retire(intent, proof);
                        callback.done(null, true, "");
                    } else {
                        CancellationContract.Receipt receipt = CancellationCodec.receipt(source.getJSONObject("original_receipt"), intent);
                        journal.resolve(intent, receipt);
                        callback.done(receipt, false, "");
                    }
                } catch (Exception ignored) {
                    callback.done(null, false, "本次原结果尚未完整核对，请返回重新打开后查询原编号，勿重复提交。");
                }
            });
        } catch (Exception exception) {
            callback.done(null, false, "本次原结果服务尚未接通，请保留原编号。");
        }
    }
}
