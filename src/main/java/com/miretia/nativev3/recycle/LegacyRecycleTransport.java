/*
 * Runs a card-recycle application against api_account_v3.php in steps. prepare gets a server
 * confirmation and records the resulting intent in a RecycleJournal. submit commits that intent,
 * and query or recover later find the outcome by command key or ask the server to retire the
 * command. Public steps that touch an intent or the journal require the main looper and an intent
 * owner equal to the current owner. Every server callback is dropped without calling its
 * completion if the session capture or owner changed while the request was in flight. Server and
 * decode failures reach the completion as a user message, while broken preconditions throw.
 */
package com.miretia.nativev3.recycle;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretia.nativev3.funds.FinancialFenceJson;
import com.miretia.nativev3.funds.FinancialFenceProof;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LegacyRecycleTransport {

    /**
     * Gets the prepared intent with an empty error, or null with a user message.
     */
    public interface Prepared {
        void done(@Nullable RecycleApplication.Intent intent, @NonNull String error);
    }

    /**
     * Gets a verified receipt with an empty error, or null with a user message.
     */
    public interface Result {
        void done(@Nullable RecycleApplication.Receipt receipt, @NonNull String error);
    }

    /**
     * Gets a receipt when the original command is found, true with a null receipt when a verified
     * proof says it was retired, or null and false with a message.
     */
    public interface Recovery {
        void done(@Nullable RecycleApplication.Receipt commandReceipt,
                  boolean retired,
                  @NonNull String error);
    }

    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final RecycleJournal journal;
    /**
     * Random for each instance and folded into every owner epoch, so an intent prepared through
     * one transport instance never equals the owner computed by another, even for the same uid and
     * session generation.
     */
    private final String nonce = UUID.randomUUID().toString();
    /**
     * When false, writesAvailable and retirementAvailable both return false, so submit throws and
     * a retiring recover is refused.
     */
    private final boolean accepted;

    public LegacyRecycleTransport(@NonNull Context context,
                                  @NonNull SessionManager sessions,
                                  @NonNull LegacyApiClient api,
                                  boolean accepted) {
        this.sessions = sessions;
        this.api = api;
        this.journal = new RecycleJournal(context);
        this.accepted = accepted;
    }

    // Without explicit acceptance the transport never writes.
    public LegacyRecycleTransport(@NonNull Context context,
                                  @NonNull SessionManager sessions,
                                  @NonNull LegacyApiClient api) {
        this(context, sessions, api, false);
    }

    /**
     * Enforces the main looper. Every method that touches the journal or the network calls it,
     * either directly or through bound.
     */
    private void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Financial boundary requires main owner epoch");
        }
    }

    @Nullable
    public RecycleApplication.Owner owner() {
        // Without a session capture there is no owner. The Owner constructor throws if the
        // captured uid is not a valid id.
        SessionManager.Capture c = sessions.capture();
        if (c == null) {
            return null;
        }
        // With nonce abc and generation 7 the epoch is abc:7, so a new session generation gives an
        // unequal Owner.
        return new RecycleApplication.Owner(c.stamp.uid, nonce + ":" + c.stamp.generation);
    }

    public boolean writesAvailable() {
        return accepted && api.withdrawApplicationWritesAvailable();
    }

    /**
     * Also fails when owner() is null, because equals then returns false.
     */
    private void bound(@Nullable RecycleApplication.Intent intent) {
        main();
        if (intent == null || !intent.owner.equals(owner())) {
            throw new IllegalStateException("Original owner epoch changed");
        }
    }

    /**
     * Throws when no one is signed in, so a null result can only come from the journal itself.
     */
    @Nullable
    public RecycleApplication.Intent pending() throws Exception {
        main();
        RecycleApplication.Owner owner = owner();
        if (owner == null) {
            throw new IllegalStateException("Owner required");
        }
        return journal.pending(owner);
    }

    /**
     * Builds a one-entry form map for the commit and receipt requests.
     */
    private Map<String, String> fields(String name, String value) {
        return Collections.singletonMap(name, value);
    }

    public void prepare(@NonNull String amount,
                        @NonNull String node,
                        @NonNull String account,
                        @NonNull Prepared completion) {
        main();
        // Both validators throw synchronously rather than reporting through completion. The amount
        // is normalized to four places, so 2.5 becomes 2.5000.
        final String validAmount = RecycleApplication.amount(amount);
        final String validNode = RecycleApplication.node(node);
        // This check is looser than the Intent constructor's, which also refuses an empty account
        // and spaces.
        if (account == null || account.length() > 191 || account.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw new IllegalArgumentException("本人支付宝账号格式无效");
        }
        final RecycleApplication.Owner owner = owner();
        if (owner == null) {
            completion.done(null, "请重新登录后核对本人回收申请");
            return;
        }
        // Captured now so the callback can tell whether the session it answers is still current.
        final SessionManager.Capture capture = sessions.capture();
        // Gives recycle_cmd_ plus 32 hex digits, 44 characters, which fits the 12 to 80 character
        // rule of RecycleApplication.key.
        final String key = "recycle_cmd_" + UUID.randomUUID().toString().replace("-", "");
        // A LinkedHashMap keeps the request fields in insertion order.
        final Map<String, String> fields = new LinkedHashMap<>();
        // A fresh id for this prepare request only, separate from the command key.
        fields.put("intent_operation_id", "recycle_intent_" + UUID.randomUUID().toString().replace("-", ""));
        fields.put("requested_amount", validAmount);
        fields.put("target_node_id", validNode);
        fields.put("payee_account", account);
        try {
            // A new application cannot be prepared while one is still pending for this owner.
            if (journal.pending(owner) != null) {
                completion.done(null, "请先查询本机上次未确认的原申请");
                return;
            }
            api.post("api_account_v3.php", "withdraw_application_prepare", fields, result -> {
                if (!sessions.current(capture) || !owner.equals(owner())) return;
                try {
                    // Nothing is journaled on failure. The server error code picks the message.
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        completion.done(null, OriginalRecyclePolicyError.message(result.errorCode));
                        return;
                    }
                    RecycleApplication.Intent intent = RecycleCodec.preparation(
                            result.data, owner, validAmount, validNode, key);
                    // The intent is journaled before the caller learns of it.
                    journal.remember(intent);
                    completion.done(intent, "");
                } catch (Exception bad) {
                    completion.done(null, "本人原确认保存结果尚未核实，请保留应用资料。");
                }
            });
        } catch (Exception unavailable) {
            completion.done(null, "原回收申请服务尚未接通，请保留本机资料。");
        }
    }

    /**
     * Checks run in this order: owner binding, caller confirmation together with the journal's
     * never-dispatched check, then write availability. Any failure throws before anything is sent.
     */
    public void submit(@NonNull RecycleApplication.Intent intent,
                       boolean explicit,
                       @NonNull Result completion) throws Exception {
        bound(intent);
        intent.explicit(owner(), explicit, journal.neverDispatched(intent));
        if (!writesAvailable()) throw new IllegalStateException("Financial write path not accepted");
        SessionManager.Capture capture = sessions.capture();
        // Recorded in the journal before the post, so the dispatch is on record even if the post
        // throws or its response never arrives.
        journal.dispatch(intent);
        try {
            api.post("api_account_v3.php", "withdraw_application_commit",
                    fields("payload_json", RecycleCodec.payload(intent).toString()), result -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                // A non-success status passes null, which finish reports as an unverified result,
                // not as a rejection.
                finish(intent, result.status == LegacyApiClient.Status.SUCCESS ? result.data : null,
                        completion);
            });
        } catch (Exception network) {
            completion.done(null, "原回收申请提交结果尚未确定，请只查询本次原编号。");
        }
    }

    /**
     * Decodes the commit response, resolves the journal entry and reports the receipt. A null
     * origin is forced into the catch, so it gets the same unverified message as a bad decode.
     */
    private void finish(RecycleApplication.Intent intent,
                        @Nullable JSONObject origin,
                        Result completion) {
        try {
            if (origin == null) {
                throw new Exception();
            }
            RecycleApplication.Receipt receipt = RecycleCodec.receipt(origin, intent);
            journal.resolve(intent, receipt);
            completion.done(receipt, "");
        } catch (Exception bad) {
            completion.done(null, "原回收申请结果尚未核实，请继续查询原编号，不要重新提交。");
        }
    }

    /**
     * Looks up the receipt by command key. A null lookup means no receipt yet and leaves the
     * journal untouched.
     */
    public void query(@NonNull RecycleApplication.Intent intent, @NonNull Result completion) {
        bound(intent);
        SessionManager.Capture capture = sessions.capture();
        try {
            api.post("api_account_v3.php", "withdraw_application_receipt",
                    fields("command_key", intent.commandKey), result -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        throw new Exception();
                    }
                    RecycleApplication.Receipt receipt = RecycleCodec.lookup(result.data, intent);
                    if (receipt == null) {
                        completion.done(null, "暂未查到本次原回执，不能据此重复提交或换编号。");
                        return;
                    }
                    journal.resolve(intent, receipt);
                    completion.done(receipt, "");
                } catch (Exception bad) {
                    completion.done(null, "本次原回执尚不能完整核对，请保留本机资料继续查询。");
                }
            });
        } catch (Exception unavailable) {
            completion.done(null, "原回执服务尚未接通，请保留本机资料。");
        }
    }

    /**
     * Owner-bound pass-through to the journal.
     */
    public boolean neverDispatched(@NonNull RecycleApplication.Intent intent) throws Exception {
        bound(intent);
        return journal.neverDispatched(intent);
    }

    /**
     * Owner-bound pass-through to the journal.
     */
    public void abandonUnsent(@NonNull RecycleApplication.Intent intent) throws Exception {
        bound(intent);
        journal.abandonUnsent(intent);
    }

    public boolean retirementAvailable() {
        return accepted && api.withdrawApplicationRecoveryAvailable();
    }

    /**
     * With retire false this is a receipt lookup that also accepts a retirement_proof inside the
     * response. With retire true it sends the full payload with the confirm flag to the retire
     * action and treats the whole response as the proof.
     */
    public void recover(@NonNull RecycleApplication.Intent intent,
                        boolean retire,
                        @NonNull Recovery completion) {
        bound(intent);
        // Refuses before any request, and the completion runs synchronously.
        if (retire && !retirementAvailable()) {
            completion.done(null, false, "原编号关闭服务尚未开放，请继续保留并查询。");
            return;
        }
        SessionManager.Capture capture = sessions.capture();
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            if (retire) {
                fields.put("payload_json", RecycleCodec.payload(intent).toString());
                fields.put("confirm_retire_json", "true");
            } else {
                fields.put("command_key", intent.commandKey);
            }
            api.post("api_account_v3.php",
                    retire ? "withdraw_application_retire" : "withdraw_application_receipt",
                    fields, result -> {
                if (!sessions.current(capture) || !intent.owner.equals(owner())) return;
                try {
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        throw new Exception();
                    }
                    JSONObject proofJson;
                    if (!retire) {
                        RecycleApplication.Receipt success = RecycleCodec.lookup(result.data, intent);
                        if (success != null) {
                            journal.resolve(intent, success);
                            completion.done(success, false, "");
                            return;
                        }
                        proofJson = result.data.optJSONObject("retirement_proof");
                    } else {
                        proofJson = result.data;
                    }
                    if (proofJson == null) {
                        completion.done(null, false, "暂未取得本次原回执或关闭凭证，请保留原编号，勿重复提交。");
                        return;
                    }
                    // The proof is checked against the uid, the fixed withdraw_create operation,
                    // the command key, the confirmation and the context hash. A throw from verify
                    // lands in the catch.
                    FinancialFenceProof.Proof proof = FinancialFenceJson.verify(
                            new FinancialFenceProof.Binding(intent.owner.uid, "withdraw_create",
                                    intent.commandKey, intent.confirmation, intent.contextHash), proofJson);
                    // A retired proof closes the journal entry, and no receipt is returned.
                    if (proof.retired) {
                        journal.retire(intent, proof);
                        completion.done(null, true, "");
                        return;
                    }
                    // Any other proof must carry original_receipt. getJSONObject throws when it is
                    // absent, and that throw lands in the catch.
                    RecycleApplication.Receipt original = RecycleCodec.receipt(
                            proofJson.getJSONObject("original_receipt"), intent);
                    journal.resolve(intent, original);
                    completion.done(original, false, "");
                } catch (Exception bad) {
                    completion.done(null, false, "本次原结果尚未完整核对，请返回重新打开后查询原编号，勿重复提交。");
                }
            });
        } catch (Exception network) {
            completion.done(null, false, "本次原结果服务尚未接通，请保留原编号。");
        }
    }
}
