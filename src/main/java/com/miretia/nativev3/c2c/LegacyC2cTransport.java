/*
 * Drives one server-side C2C operation through prepare, commit and later receipt or retirement
 * lookup over the legacy account API. Each step is recorded in a local journal so that an
 * operation is not sent twice. prepare only proceeds when the journal holds no pending intent for
 * the current owner, and it journals the intent the server returns. submit marks that intent
 * dispatched before posting the commit. recover fetches the outcome when a commit result is still
 * unknown. Every server callback is dropped without calling the listener if the captured session
 * is no longer current or the owner has changed.
 */
package com.miretia.nativev3.c2c;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.c2c.C2cOperation.Intent;
import com.miretia.nativev3.c2c.C2cOperation.Owner;
import com.miretia.nativev3.c2c.C2cOperation.Receipt;
import com.miretia.nativev3.c2c.C2cOperation.Retirement;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LegacyC2cTransport {
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final C2cOperationJournal journal;
    private final boolean accepted;
    private final String nonce = UUID.randomUUID().toString();

    public LegacyC2cTransport(Context c, SessionManager s, LegacyApiClient a) {
        this(c, s, a, false);
    }

    public LegacyC2cTransport(Context c, SessionManager s, LegacyApiClient a, boolean trusted) {
        sessions = s; api = a; journal = new C2cOperationJournal(c); accepted = trusted;
    }

    /**
     * Throws unless called on the main looper; every journal-touching entry point calls it before
     * doing anything else.
     */
    private void main() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Original owner boundary requires main"); }
    /**
     * The owner pairs the uid with this instance's random nonce and the session generation. A new
     * generation or a new transport instance therefore produces a different owner. Returns null
     * when no session is captured.
     */
    public Owner owner() { SessionManager.Capture c = sessions.capture(); return c == null ? null : new Owner(c.stamp.uid, nonce + ":" + c.stamp.generation); }
    /**
     * Rejects a null intent, or one made under another owner; for example, after re-login bumps
     * the generation, older intents throw here.
     */
    private void bound(Intent i) { main(); if (i == null || !i.owner.equals(owner())) throw new IllegalStateException("Original owner epoch changed"); }
    /**
     * Both availability checks also require the constructor flag; the three-argument constructor
     * passes false, so they always report false there.
     */
    public boolean recoveryAvailable() { return accepted && api.c2cLifecycleRecoveryAvailable(); }
    public boolean writesAvailable() { return accepted && api.c2cLifecycleWritesAvailable(); }
    public Intent pending() throws Exception { main(); Owner o = owner(); if (o == null) throw new IllegalStateException("Owner required"); return journal.pending(o); }
    public interface Prepared { void done(Intent i, String error); }
    public void prepare(String operation, String reference, String requestedAmount, Prepared out) {
        main(); C2cOperation.action(operation); C2cOperation.id(reference); Owner o = owner();
        if (o == null) { out.done(null, "请重新登录后核对原单"); return; }
        SessionManager.Capture c = sessions.capture();
        try {
            // Refuses a new prepare while this owner still has an unresolved intent in the
            // journal.
            if (journal.pending(o) != null) { out.done(null, "请先核对本机上次原操作结果"); return; }
            // Fresh key of 32 hex characters (a UUID without dashes); it is sent to the server and
            // passed to the codec that builds the intent.
            String key = "c2c_op_" + UUID.randomUUID().toString().replace("-", "");
            Map<String,String> p = new LinkedHashMap<>();
            p.put("operation_key", key); p.put("operation", operation); p.put("reference_id", reference);
            // Only deposit_create carries an amount, normalised to two decimals; every other
            // operation sends an empty string.
            p.put("requested_amount", operation.equals("deposit_create") ? C2cOperation.decimal(requestedAmount, 2) : "");
            api.post("api_account_v3.php", "c2c_lifecycle_prepare", p, r -> {
                // A stale response returns without calling out, so the caller receives no callback
                // at all.
                if (!sessions.current(c) || !o.equals(owner())) return;
                try {
                    if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) { out.done(null, "原单当前尚不能处理，请重新读取原单核对。"); return; }
                    Intent i = C2cCodec.prepared(r.data, o, key, operation, reference);
                    // The intent is journaled before the caller sees it, so a prepared operation
                    // survives a restart and blocks the next prepare.
                    journal.remember(i); out.done(i, "");
                } catch (Exception e) { out.done(null, "本机原确认保存结果待核对，请保留应用资料。"); }
            });
        } catch (Exception e) { out.done(null, "原顾问处理服务尚未接通"); }
    }
    public void abandonUnsent(Intent i) throws Exception { bound(i); journal.abandonUnsent(i); }
    public boolean neverDispatched(Intent i) throws Exception { bound(i); return journal.neverDispatched(i); }

    public interface Result { void done(Receipt receipt, boolean final_, String error); }
    /**
     * The order matters. The neverDispatched value passed to explicit is read before
     * journal.dispatch runs. Dispatch is recorded before the post, so a failure after that point
     * leaves the intent marked as sent.
     */
    public void submit(Intent i, boolean explicit, Result out) throws Exception {
        bound(i); i.explicit(owner(), explicit, journal.neverDispatched(i));
        if (!writesAvailable()) throw new IllegalStateException("Original financial action not accepted");
        SessionManager.Capture c = sessions.capture(); journal.dispatch(i);
        Map<String,String> p = new LinkedHashMap<>();
        p.put("operation_key", i.operationKey); p.put("context_sha256", i.contextHash); p.put("confirmed_json", "true");
        try { api.post("api_account_v3.php", "c2c_lifecycle_commit", p, r -> {
            if (!sessions.current(c) || !i.owner.equals(owner())) return;
            // A non-success status passes null data, which finish reports as an unresolved result.
            finish(i, r.status == LegacyApiClient.Status.SUCCESS ? r.data : null, out);
        }); } catch (Exception e) { out.done(null, false, "本次原提交结果尚未确定，请只查询原编号。"); }
    }
    /**
     * A retirement schema retires the journal entry and reports final with no receipt. Any other
     * payload is decoded as a receipt and resolved. Any decode or journal failure reports an error
     * with nothing recorded.
     */
    private void finish(Intent i, JSONObject data, Result out) {
        try {
            if (data == null) throw new Exception();
            if ("miretia-c2c-lifecycle-retired-v1".equals(data.optString("schema"))) {
                Retirement x = C2cCodec.retirement(data, i); journal.retire(i, x); out.done(null, true, "");
            } else { Receipt x = C2cCodec.receipt(data, i); journal.resolve(i, x); out.done(x, false, ""); }
        } catch (Exception e) { out.done(null, false, "原结果尚未完整核对，请返回重新打开后查询原编号，勿重复提交。"); }
    }
    /**
     * A retirement needs the recovery capability and sends the context hash with explicit
     * confirmation. A receipt query sends only the key, and its reply goes through lookup, where
     * null means no receipt exists yet.
     */
    public void recover(Intent i, boolean retirement, Result out) {
        bound(i); if (retirement && !recoveryAvailable()) { out.done(null, false, "原编号关闭服务尚未开放，请保留并查询"); return; }
        SessionManager.Capture c = sessions.capture(); Map<String,String> p = new LinkedHashMap<>();
        p.put("operation_key", i.operationKey); if (retirement) { p.put("context_sha256", i.contextHash); p.put("confirm_retire_json", "true"); }
        try { api.post("api_account_v3.php", retirement ? "c2c_lifecycle_retire" : "c2c_lifecycle_receipt", p, r -> {
            if (!sessions.current(c) || !i.owner.equals(owner())) return;
            try {
                if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) throw new Exception();
                JSONObject d = retirement ? r.data : C2cCodec.lookup(r.data, i);
                if (d == null) { out.done(null, false, "暂未取得原回执，不能据此重复提交或更换编号。"); return; }
                finish(i, d, out);
            } catch (Exception e) { out.done(null, false, "原编号结果尚未完整核对，请保留应用资料。"); }
        }); } catch (Exception e) { out.done(null, false, "原回执服务尚未接通"); }
    }
}
