/*
 * Runs a two-step advisor withdrawal through the legacy API. prepare asks the server for an
 * operation, decodes it into an Intent and records it in the local journal. submit marks the
 * intent as dispatched in the journal, then posts the commit. recover either looks up the receipt
 * or asks the server to retire the operation. Each network callback is dropped when the captured
 * session is no longer current or the owner has changed. Every operation is tied to an owner built
 * from the user id, a per-instance nonce and the session generation.
 */
package com.miretia.nativev3.advisor;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LegacyAdvisorTransport {
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final AdvisorOperationJournal journal;
    private final boolean accepted;
    /**
     * A random value is drawn per transport instance, so intents prepared by another instance
     * never equal owner() here and bound rejects them.
     */
    private final String nonce = UUID.randomUUID().toString();

    public interface Prepared { void done(AdvisorOperation.Intent intent, String message); }
    public interface Result { void done(AdvisorOperation.Receipt receipt, boolean retired, String message); }

    public LegacyAdvisorTransport(Context context, SessionManager sessions, LegacyApiClient api) {
        this(context, sessions, api, false);
    }
    /**
     * The three-argument constructor passes false here, which makes writesAvailable and
     * recoveryAvailable return false whatever the api reports.
     */
    public LegacyAdvisorTransport(Context c, SessionManager s, LegacyApiClient api, boolean accepted) {
        this.sessions = s;
        this.api = api;
        this.journal = new AdvisorOperationJournal(c);
        this.accepted = accepted;
    }
    /**
     * prepare, pending and every path through bound check this first, so they throw unless called
     * on the main looper thread.
     */
    private void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Original owner boundary requires main");
    }
    /**
     * Returns null when no session is captured; otherwise the owner key is "nonce:generation",
     * e.g. nonce "abc" and generation 3 give "abc:3".
     */
    public AdvisorOperation.Owner owner() {
        SessionManager.Capture c=sessions.capture(); return c==null?null:new AdvisorOperation.Owner(c.stamp.uid,nonce+":"+c.stamp.generation);
    }
    /**
     * A null intent, or one made under an earlier session generation or another instance, throws
     * instead of reaching the journal.
     */
    private void bound(AdvisorOperation.Intent i){
        main(); if (i==null || !i.owner.equals(owner())) throw new IllegalStateException("Original owner epoch changed");
    }
    public boolean recoveryAvailable(){ return accepted && api.advisorWithdrawRecoveryAvailable(); }
    public boolean writesAvailable(){ return accepted && api.advisorWithdrawWritesAvailable(); }
    public AdvisorOperation.Intent pending() throws Exception {
        main(); AdvisorOperation.Owner o=owner(); if(o==null)throw new IllegalStateException("Owner required"); return journal.pending(o);
    }
    /**
     * The journal holds at most one open operation per owner; a new one is refused while
     * journal.pending returns an intent. Every outcome goes to cb, with a null intent and a
     * message on failure.
     */
    public void prepare(String action,String id,Prepared cb){
        main(); AdvisorOperation.action(action); AdvisorOperation.id(id); AdvisorOperation.Owner o=owner();
        if(o==null){cb.done(null,"请重新登录后核对原单");return;}
        SessionManager.Capture c=sessions.capture();
        try{
            if(journal.pending(o)!=null){cb.done(null,"请先核对本机上次原操作结果");return;}
            // The operation key is "advisor_op_" plus 32 hex digits and is sent with the prepare
            // request.
            String key="advisor_op_"+UUID.randomUUID().toString().replace("-",""); Map<String,String>p=new LinkedHashMap<>();
            p.put("operation_key",key);p.put("operation",action);p.put("order_id",id);
            api.post("api_account_v3.php","advisor_withdraw_prepare",p,r->{
                // A stale response returns without calling cb, so the caller gets no callback at
                // all.
                if(!sessions.current(c)||!o.equals(owner()))return;
                try{
                    // The intent is remembered in the journal before cb receives it; if decoding
                    // or saving throws, cb gets a null intent.
                    if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)cb.done(null,"原单当前尚不能处理，请重新读取原单核对。");
                    else{ AdvisorOperation.Intent i=AdvisorCodec.prepared(r.data,o,key,action,id); journal.remember(i); cb.done(i,""); }
                }catch(Exception e){cb.done(null,"本机原确认保存结果待核对，请保留应用资料。");}
            });
        }catch(Exception e){cb.done(null,"原顾问处理服务尚未接通");}
    }
    public void abandonUnsent(AdvisorOperation.Intent i) throws Exception { bound(i); journal.abandonUnsent(i); }
    public boolean neverDispatched(AdvisorOperation.Intent i) throws Exception { bound(i); return journal.neverDispatched(i); }
    /**
     * neverDispatched is read before journal.dispatch. The dispatch is recorded before the request
     * goes out, so a lost response still leaves the operation marked as sent.
     */
    public void submit(AdvisorOperation.Intent i,boolean first,Result cb) throws Exception{
        bound(i); i.explicit(owner(),first,journal.neverDispatched(i));
        if(!writesAvailable())throw new IllegalStateException("Original financial action not accepted");
        SessionManager.Capture c=sessions.capture(); journal.dispatch(i);
        Map<String,String>p=new LinkedHashMap<>();p.put("operation_key",i.operationKey);p.put("context_sha256",i.contextHash);p.put("confirmed_json","true");
        try{api.post("api_account_v3.php","advisor_withdraw_commit",p,r->{
            if(!sessions.current(c)||!i.owner.equals(owner()))return;
            // A non-success status passes null data, which finish reports as an unresolved result.
            finish(i,r.status==LegacyApiClient.Status.SUCCESS?r.data:null,cb);
        });}catch(Exception e){cb.done(null,false,"本次原提交结果尚未确定，请只查询原编号。");}
    }
    /**
     * A payload whose schema names the retired form closes the journal entry and reports
     * retired=true with no receipt. Any other payload must decode as a receipt. Null data or any
     * decode or journal error gives the unresolved message.
     */
    private void finish(AdvisorOperation.Intent i,JSONObject data,Result cb){
        try{ if(data==null)throw new Exception(); if("miretia-advisor-withdraw-retired-v1".equals(data.optString("schema"))){ AdvisorOperation.Retirement ret=AdvisorCodec.retirement(data,i); journal.retire(i,ret); cb.done(null,true,""); } else { AdvisorOperation.Receipt r=AdvisorCodec.receipt(data,i); journal.resolve(i,r); cb.done(r,false,""); } }
        catch(Exception e){cb.done(null,false,"原结果尚未完整核对，请返回重新打开后查询原编号，勿重复提交。");}
    }
    /**
     * With retire=true this posts the context hash and needs recoveryAvailable; a plain receipt
     * lookup sends only the operation key and has no such check.
     */
    public void recover(AdvisorOperation.Intent i,boolean retire,Result cb){
        bound(i); if(retire&&!recoveryAvailable()){cb.done(null,false,"原编号关闭服务尚未开放，请保留并查询");return;} SessionManager.Capture c=sessions.capture();
        Map<String,String>p=new LinkedHashMap<>();p.put("operation_key",i.operationKey);if(retire){p.put("context_sha256",i.contextHash);p.put("confirm_retire_json","true");}
        try{api.post("api_account_v3.php",retire?"advisor_withdraw_retire":"advisor_withdraw_receipt",p,r->{
            if(!sessions.current(c)||!i.owner.equals(owner()))return;
            // A null lookup result means no receipt exists yet; it is reported without touching
            // the journal.
            try{ if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)throw new Exception(); JSONObject d=retire?r.data:AdvisorCodec.lookup(r.data,i); if(d==null)cb.done(null,false,"暂未取得原回执，不能据此重复提交或更换编号。"); else finish(i,d,cb); }catch(Exception e){cb.done(null,false,"原编号结果尚未完整核对，请保留应用资料。");}
        });}catch(Exception e){cb.done(null,false,"原回执服务尚未接通");}
    }
}
