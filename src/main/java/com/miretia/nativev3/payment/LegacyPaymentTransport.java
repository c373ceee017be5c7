/*
 * Connects payment settings actions to the legacy account API and sends each write through a
 * PaymentJournal before posting it. Each intent is tied to the signed-in uid and to an epoch, and
 * bound() rejects any intent whose pair no longer matches. Calls that touch the journal or the
 * network must run on the main thread. A save runs claim, then dispatch, then the post; query
 * fetches a receipt that resolve hands back to the journal.
 */
package com.miretia.nativev3.payment;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LegacyPaymentTransport implements PaymentTransport {
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final PaymentJournal journal;
    /**
     * Random for each instance, so intents stamped by another transport instance fail bound() even
     * within the same session.
     */
    private final String nonce=UUID.randomUUID().toString();
    public LegacyPaymentTransport(Context context,SessionManager s,LegacyApiClient a){sessions=s;api=a;journal=new PaymentJournal(context);}
    private void main(){if(Looper.myLooper()!=Looper.getMainLooper())throw new IllegalStateException("Owner dispatch requires main thread");}
    private void bound(PaymentIntent i){main();if(!i.uid.equals(uid())||!i.epoch.equals(epoch()))throw new IllegalStateException("会话已变化，请重新打开本人设置");}
    @Override public String uid(){SessionManager.Capture c=sessions.capture();return c==null?null:c.stamp.uid;}
    /**
     * For a nonce N and session generation 3, the epoch is "N:3".
     */
    @Override public String epoch(){SessionManager.Capture c=sessions.capture();return c==null?null:nonce+":"+c.stamp.generation;}
    @Override public boolean writesAvailable(){return api.paymentWritesAvailable();}
    @Override public PaymentIntent pending()throws Exception{main();return uid()==null?null:journal.pending(uid(),epoch());}
    @Override public void read(Completion b){call("payment_settings_read",Collections.emptyMap(),b);}
    @Override public void qrContract(Completion b){call("payment_qr_contract",Collections.emptyMap(),b);}
    @Override public boolean qrRecoveryAvailable(){return api.paymentQrRecoveryAvailable();}
    @Override public void retireQr(PaymentIntent i,Completion b){
        // If the intent is not a qr intent, or recovery is unavailable, this completes with null
        // data and posts nothing.
        bound(i);if(!"qr".equals(i.operation)||!qrRecoveryAvailable()){b.done(null,"原收款码恢复尚未开放，请保留原记录。");return;}
        Map<String,String> p=new LinkedHashMap<>();p.put("request_id",i.key);p.put("expected_revision",i.revision);p.put("payload_json",new JSONObject(i.fields).toString());p.put("confirm_cancel","1");call("payment_qr_attach_retire",p,b);
    }
    @Override public void resolveQrRetirement(PaymentIntent i,JSONObject o)throws Exception{bound(i);journal.resolveQrRetirement(i,o);}
    @Override public void save(PaymentIntent i,Completion b)throws Exception{
        // Availability is checked before the journal is touched. Dispatch marks the row as sent
        // before the post, so after a crash the row stays dispatching and is not resent.
        bound(i);if(!writesAvailable())throw new IllegalStateException("本人资料保存链路尚未验收，未保存或发送请求");journal.claim(i);journal.dispatch(i);
        Map<String,String>p=new LinkedHashMap<>();p.put("request_id",i.key);p.put("expected_revision",i.revision);p.put("payload_json",new JSONObject(i.fields).toString());
        // Any other operation maps to payment_qr_attach; PaymentIntent leaves only qr as the
        // remaining operation here.
        String a=i.operation.equals("channel")?"payment_channel_save":i.operation.equals("note")?"payment_note_save":i.operation.equals("preferred")?"payment_preferred_save":"payment_qr_attach";
        call(a,p,b);
    }
    @Override public void query(PaymentIntent i,Completion b){bound(i);Map<String,String>p=new LinkedHashMap<>();p.put("request_id",i.key);call("payment_operation_receipt",p,b);}
    @Override public void resolve(PaymentIntent i,JSONObject d)throws Exception{bound(i);journal.resolve(i,d);}
    @Override public boolean neverDispatched(PaymentIntent i)throws Exception{bound(i);return journal.neverDispatched(i);}
    @Override public void abandonUnsent(PaymentIntent i)throws Exception{bound(i);journal.abandonUnsent(i);}
    /**
     * A reply whose session is no longer current is dropped without a callback. Data is passed on
     * for a success status, or when it carries the write schema with write_performed false, so a
     * proven non-write still reaches the caller. If post throws IllegalStateException or
     * IllegalArgumentException, the call completes with null data.
     */
    private void call(String a,Map<String,String>p,Completion b){main();SessionManager.Capture c=sessions.capture();if(c==null){b.done(null,"请重新登录");return;}try{api.post("api_account_v3.php",a,p,r->{if(!sessions.current(c))return;boolean proof=r.data!=null&&"miretia-native-payment-write-v1".equals(r.data.opt("schema"))&&Boolean.FALSE.equals(r.data.opt("write_performed"));b.done(r.status==LegacyApiClient.Status.SUCCESS||proof?r.data:null,r.message==null?"":r.message);});}catch(IllegalStateException|IllegalArgumentException x){b.done(null,"收款设置服务尚未接通，请查询原修改结果");}}
}
