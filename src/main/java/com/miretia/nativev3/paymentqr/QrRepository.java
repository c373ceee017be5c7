/*
 * Manages the current user's payment QR image from the moment it is picked until a server receipt
 * is recorded in the local pending store. It validates the image, uploads it through the media
 * client, queries or retires the upload, and attaches the result to the account. Every call
 * carries a QrRequest stamped with the uid and an epoch derived from the session capture. Results
 * are delivered only while that capture and request are still current; store access runs on the io
 * executor and callbacks on the main executor. Steps that change server state first re-read
 * payment settings through fresh, and image byte buffers are zeroed once they are no longer
 * needed.
 */
package com.miretia.nativev3.paymentqr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.payment.PaymentIntent;
import com.miretia.nativev3.payment.PaymentQrRecovery;
import com.miretia.nativev3.payment.PaymentTransport;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrRepository implements SessionManager.Listener {
    public interface Source { InputStream open() throws Exception; }
    private interface Task { void run() throws Exception; }
    private interface TaskAfterFresh { void run(); }
    public interface Result { void done(QrPendingStore.Pending pending, String error); }
    public interface ImageResult { void done(byte[] bytes, String error); }
    public interface PreviewResult { void done(Bitmap bitmap, String error); }
    public interface TicketResult { void done(QrTicket ticket, String error); }
    private final QrPendingStore store;
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final QrMediaClient media;
    private final Executor io, main;
    /**
     * Generated once per instance and prefixed onto every epoch, so requests made by a different
     * repository instance never match this one, even at the same session generation.
     */
    private final String nonce = UUID.randomUUID().toString();
    public QrRepository(Context context, SessionManager sessions, LegacyApiClient api, QrMediaClient media, Executor io, Executor main) {
        store = new QrPendingStore(context); this.sessions = sessions; this.api = api; this.media = media; this.io = io; this.main = main; sessions.addListener(this);
    }
    /**
     * Empty because staleness is detected by comparing captures and epochs at each step, not by
     * reacting to session events.
     */
    @Override public void changed() {}
    public String uid(){ SessionManager.Capture c=sessions.capture(); return c==null?null:c.stamp.uid; }
    /**
     * With nonce "n" and generation 3 the epoch is "n:3". It is null when no session is captured,
     * so current() then rejects every request.
     */
    public String epoch(){ SessionManager.Capture c=sessions.capture(); return c==null?null:nonce+":"+c.stamp.generation; }
    public QrRequest request(String channel, String revision){ return new QrRequest(uid(), epoch(), channel, revision); }
    public boolean current(QrRequest r){ return r!=null && r.uid.equals(uid()) && r.epoch.equals(epoch()); }
    public boolean available(){ return media.available(); }
    /**
     * Checks the request before scheduling, runs the task on io, then reloads the pending record.
     * If the task throws, the store is still read so the caller sees the surviving state alongside
     * an error. If that read also fails, the pending value is null with a different error. An
     * empty error string means success, and stale results are dropped without any callback.
     */
    private void work(QrRequest r, Task task, Result result){ SessionManager.Capture c=sessions.capture(); if(!current(r)||c==null){result.done(null,"登录状态已变化，请重新打开本人收款设置。");return;} io.execute(()->{QrPendingStore.Pending x;String e="";try{task.run();x=store.load(r.uid);}catch(Exception ex){try{x=store.load(r.uid);e="原收款码操作未能安全完成，请保留原编号核对。";}catch(Exception ignored){x=null;e="原收款码账本无法安全读取，暂不能选择新图，请保留原记录。";}}QrPendingStore.Pending fx=x; String fe=e; main.execute(()->{if(sessions.current(c)&&current(r))result.done(fx,fe);});}); }
    public void inspect(QrRequest r, Result result){ work(r,()->{},result); }
    /**
     * Reads at most 8388608 bytes and decodes only the bounds to get the MIME type and dimensions.
     * If decoding fails, BitmapFactory leaves the type null and the sizes at -1. Each call gets
     * fresh random "pqr_" and "pay_" identifiers plus the SHA of the bytes. The finally block
     * zeroes the buffer whether or not the store write succeeds.
     */
    public void prepare(QrRequest r, Source source, boolean rights, Result result){ if(!rights||!available()||!current(r)){result.done(null,"请先确认展示范围并核对服务状态。");return;} work(r,()->{byte[] buffer=null;try(InputStream in=source.open()){if(in==null) throw new java.io.IOException("Image missing"); buffer=QrMediaClient.bounded(in,8388608);BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(buffer,0,buffer.length,o);QrIntent i=new QrIntent(r,"pqr_"+UUID.randomUUID().toString().replace("-",""),"pay_"+UUID.randomUUID().toString().replace("-",""),QrPendingStore.sha(buffer),o.outMimeType,buffer.length,o.outWidth,o.outHeight); store.prepare(i,buffer,true);}finally{if(buffer!=null)java.util.Arrays.fill(buffer,(byte)0);}},result); }
    /**
     * Continues only when the settings read succeeds with the expected schema and the same owner
     * uid and revision as the request. A response that arrives after the session changed gets no
     * callback at all. A RuntimeException thrown by post is reported as an error.
     */
    private void fresh(QrRequest r, TaskAfterFresh task, Result result){ if(!current(r)){result.done(null,"登录已变化");return;} SessionManager.Capture c=sessions.capture(); try{ api.post("api_account_v3.php","payment_settings_read",Collections.emptyMap(),response->{ if(!sessions.current(c)||!current(r)) return; if(response.status!=LegacyApiClient.Status.SUCCESS||response.data==null||!"miretia-native-payment-v1".equals(response.data.opt("schema"))||!r.uid.equals(response.data.opt("owner_uid"))||!r.revision.equals(response.data.opt("revision"))){result.done(null,"本人资料已变化或未能读取，未继续上传或保存。");return;} task.run(); });}catch(RuntimeException e){result.done(null,"本人资料读取尚未接通，未继续。");} }
    public void rebindConfirmed(QrIntent old, QrRequest target, Result result){ fresh(target,()->work(target,()->store.rebind(old,target),result),result); }
    public void abandonUnsent(QrIntent intent, Result result){ work(intent.request,()->store.abandonUnsent(intent),result); }
    /**
     * Unlike abandonUnsent, this also requires the intent to belong to the same uid as the current
     * request.
     */
    public void abandonUnsentForCurrentOwner(QrIntent intent, QrRequest request, Result result){ if(intent==null||request==null||!current(request)||!intent.request.uid.equals(request.uid)){result.done(null,"请先核对本人原操作。");return;} work(request,()->store.abandonUnsent(intent),result); }
    /**
     * The store marks the intent dispatched before the image is read and sent, so a failure after
     * this point is reported as possibly sent instead of being retried. If the session changes
     * before upload, the bytes are zeroed instead of sent.
     */
    public void upload(QrIntent intent, Result result){ if(!available()||!current(intent.request)){result.done(null,"上传未接通或登录已变化");return;} fresh(intent.request,()->{ SessionManager.Capture c=sessions.capture(); io.execute(()->{ try{ if(!sessions.current(c))return; store.dispatch(intent); byte[]b=store.image(intent); main.execute(()->{ if(sessions.current(c)&&current(intent.request))media.upload(intent,b,c,(j,e)->apply(intent,j,e,result)); else java.util.Arrays.fill(b,(byte)0); }); }catch(Exception e){main.execute(()->{if(sessions.current(c)&&current(intent.request))inspect(intent.request,(p,err)->result.done(p,"原图可能已发送，请查询原编号，未重传。"));});} });},result); }
    /**
     * The reply must match the query schema, owner uid and channel, and must report found.
     * Anything else reloads the pending state and reports that the original result is still
     * unknown.
     */
    public void query(QrIntent intent, Result result){ if(!current(intent.request)){result.done(null,"请先重新核对本人原操作");return;} SessionManager.Capture c=sessions.capture(); media.query(intent,c,(j,e)->{try{if(j==null||!"miretia-payment-qr-query-v1".equals(j.opt("schema"))||!intent.request.uid.equals(j.opt("owner_uid"))||!intent.request.channel.equals(j.opt("channel"))||!Boolean.TRUE.equals(j.opt("found")))throw new JSONException("Unknown result");apply(intent,j.getJSONObject("result"),e,result);}catch(Exception ex){inspect(intent.request,(p,err)->result.done(p,"原结果尚未查到，不能认定未上传；可核对并结束原请求。"));}}); }
    /**
     * Returns without any callback when the request is no longer current.
     */
    public void retireDispatched(QrIntent intent, Result result){ if(!current(intent.request))return;SessionManager.Capture c=sessions.capture();media.retire(intent,c,(j,e)->{try{if(j==null||!"miretia-payment-qr-retire-v1".equals(j.opt("schema"))||!intent.request.uid.equals(j.opt("owner_uid"))||!intent.request.channel.equals(j.opt("channel")))throw new JSONException("retire");apply(intent,j.getJSONObject("result"),e,result);}catch(Exception ex){inspect(intent.request,(p,err)->result.done(p,"原请求未能确认结束，请保留原编号。"));}}); }
    /**
     * "ready" is recorded only when account_commit_performed is explicitly false. Any other phase
     * throws, so work reports an error with the reloaded record. On success the empty error is
     * replaced by a summary that depends on whether a pending record remains.
     */
    private void apply(QrIntent intent, JSONObject receipt, String error, Result result){ work(intent.request,()-> {if(receipt==null)throw new JSONException("No receipt");String phase=QrProof.text(receipt,"status");if(phase.equals("ready")&&Boolean.FALSE.equals(receipt.opt("account_commit_performed")))store.ready(intent,receipt.getJSONObject("receipt"));else if(phase.equals("retired"))store.retire(intent,receipt);else throw new JSONException("Unknown phase");},(p,err)->{ if(err.isEmpty()) err=p==null?"原请求已核对并结束，未保存到账户。":"原图回执已核对；尚未保存到账户。"; result.done(p,err);}); }
    /**
     * The caller receives the image bytes. If the session changed meanwhile, the bytes are zeroed
     * instead of delivered.
     */
    public void image(QrIntent intent, ImageResult result){ SessionManager.Capture c=sessions.capture(); if(!current(intent.request)||c==null){result.done(null,"请重新核对本人原图");return;} io.execute(()->{byte[]b=null;String e="原图无法安全读取";try{b=store.image(intent);e="";}catch(Exception ex){}byte[]fb=b;String fe=e;main.execute(()->{if(sessions.current(c)&&current(intent.request))result.done(fb,fe);else if(fb!=null)java.util.Arrays.fill(fb,(byte)0);});}); }
    /**
     * The sample size doubles until both sides fit in 1024. For 3000x2000: at 2 the width is 1500,
     * still too large, and at 4 it is 750, so the size stops at 4. A bitmap that arrives stale is
     * recycled.
     */
    public void preview(QrIntent intent, PreviewResult result){ SessionManager.Capture c=sessions.capture(); if(!current(intent.request)||c==null){result.done(null,"请重新核对本人原图");return;} io.execute(()->{byte[]b=null;Bitmap bitmap=null;String e="";try{b=store.image(intent);BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,o);BitmapFactory.Options sample=new BitmapFactory.Options();sample.inSampleSize=1;while(o.outWidth/sample.inSampleSize>1024||o.outHeight/sample.inSampleSize>1024)sample.inSampleSize*=2;bitmap=BitmapFactory.decodeByteArray(b,0,b.length,sample);if(bitmap==null)throw new java.io.IOException("Preview unavailable");}catch(Exception ex){e="原图预览无法读取，未改变上传文件。";}finally{if(b!=null)Arrays.fill(b,(byte)0);}Bitmap fb=bitmap;String fe=e;main.execute(()->{if(sessions.current(c)&&current(intent.request))result.done(fb,fe);else if(fb!=null)fb.recycle();});}); }
    /**
     * fresh must pass, then an empty task reloads the record. A ticket is issued only for the same
     * intent in state "receipt_ready"; a fresh failure yields a null ticket with fresh's message.
     */
    public void ticket(QrIntent intent, TicketResult result){ fresh(intent.request,()->work(intent.request,()->{},(p,e)->{try{if(p==null||!p.intent.same(intent)||!"receipt_ready".equals(p.state))throw new JSONException("No verified receipt");result.done(new QrTicket(intent,QrProof.receipt(intent,p.receipt)),"");}catch(Exception ex){result.done(null,"请先核对原上传回执。");}}),(p,e)->result.done(null,e)); }
    public void confirmAttached(QrIntent intent, JSONObject response, Result result){ work(intent.request,()->store.attached(intent,response),result); }
    public void queryForCurrentOwner(QrIntent intent,QrRequest request,Result result){ mediaForCurrentOwner(intent,request,false,result); }
    public void retireUploadForCurrentOwner(QrIntent intent,QrRequest request,Result result){ mediaForCurrentOwner(intent,request,true,result); }
    /**
     * Unlike query and retireDispatched, replies are dropped when the session is stale. The found
     * flag is required only for queries, because && binds tighter than ||. Phase handling matches
     * apply but passes the store result through without replacing its message.
     */
    private void mediaForCurrentOwner(QrIntent intent,QrRequest request,boolean retire,Result result){ if(intent==null||!current(request)||!intent.request.uid.equals(request.uid)){result.done(null,"请核对本人原操作。");return;} SessionManager.Capture c=sessions.capture(); QrMediaClient.Completion done=(j,e)->{if(!sessions.current(c)||!current(request))return;try{if(j==null||!(retire?"miretia-payment-qr-retire-v1":"miretia-payment-qr-query-v1").equals(j.opt("schema"))||!intent.request.uid.equals(j.opt("owner_uid"))||!intent.request.channel.equals(j.opt("channel"))||!retire&&!Boolean.TRUE.equals(j.opt("found")))throw new JSONException("Original upload unknown");JSONObject receipt=j.getJSONObject("result");work(request,()->{String phase=QrProof.text(receipt,"status");if("ready".equals(phase)&&Boolean.FALSE.equals(receipt.opt("account_commit_performed")))store.ready(intent,receipt.getJSONObject("receipt"));else if("retired".equals(phase))store.retire(intent,receipt);else throw new JSONException("Original upload unknown");},result);}catch(Exception ex){work(request,()->{},(p,err)->result.done(p,"原上传结果尚未确认，未重传、未更改账户，请保留原编号。"));}}; if(retire)media.retire(intent,c,done);else media.query(intent,c,done); }
    public void recoverAttach(QrIntent intent,QrRequest request,PaymentTransport transport,Result result){
        // Also requires a transport owned by the same uid with QR recovery enabled; otherwise the
        // original record is left untouched.
        if(intent==null||!current(request)||!intent.request.uid.equals(request.uid)||transport==null||!request.uid.equals(transport.uid())||!transport.qrRecoveryAvailable()){result.done(null,"原收款码恢复尚未开放或本人状态已变化，原记录保留。");return;}
        // Rebuilds a recovery PaymentIntent from the verified receipt, putting channel and
        // receipt_id in insertion order. It refuses when the transport holds a different pending
        // intent, and checks that again after the reply. A "retired" outcome resolves as a
        // retirement and anything else as completion, then the result is archived locally.
        work(request,()->{},(p,e)->{try{if(p==null||!p.intent.same(intent)||!"receipt_ready".equals(p.state))throw new JSONException("Original candidate required");String receiptId=QrProof.receipt(intent,p.receipt);Map<String,String>fields=new LinkedHashMap<>();fields.put("channel",intent.request.channel);fields.put("receipt_id",receiptId);PaymentIntent recovery=new PaymentIntent(request.uid,transport.epoch(),intent.attachKey,intent.request.revision,"qr",fields);PaymentIntent pending=transport.pending();if(pending!=null&&!PaymentQrRecovery.same(pending,recovery))throw new IllegalStateException("Different original pending request");transport.retireQr(recovery,(response,err)->{if(!current(request))return;try{if(response==null)throw new JSONException("Unknown result");PaymentIntent current=transport.pending();if(current!=null&&!PaymentQrRecovery.same(current,recovery))throw new IllegalStateException("Original parent changed");if("retired".equals(response.opt("outcome"))){PaymentQrRecovery.retired(recovery,response);if(current!=null)transport.resolveQrRetirement(current,response);}else{JSONObject terminal=PaymentQrRecovery.completed(recovery,response);if(current!=null)transport.resolve(current,terminal);}archiveRecoveryForCurrentOwner(recovery,response,request,result);}catch(Exception ex){work(request,()->{},(q,er)->result.done(q,"原保存或取消结果尚未完整归档，请核对原编号；未重传或改写原操作。"));}});}catch(Exception ex){result.done(p,"请先核对本人原候选及上次修改，原记录保持不变。");}});
    }
    /**
     * No pending record counts as success. Otherwise the record must match the recovery's attach
     * key, revision, channel and receipt id before it is marked retired or attached. The message
     * distinguishes retirement, completion and archive failure.
     */
    public void archiveRecoveryForCurrentOwner(PaymentIntent intent,JSONObject response,QrRequest request,Result result){if(!current(request)||!intent.uid.equals(request.uid)){result.done(null,"请重新核对本人原操作。");return;}boolean retired="retired".equals(response.opt("outcome"));work(request,()->{JSONObject terminal=retired?null:PaymentQrRecovery.completed(intent,response);if(retired)PaymentQrRecovery.retired(intent,response);QrPendingStore.Pending pending=store.load(intent.uid);if(pending==null)return;if(!pending.intent.attachKey.equals(intent.key)||!pending.intent.request.revision.equals(intent.revision)||!pending.intent.request.channel.equals(intent.fields.get("channel"))||pending.receipt==null||!QrProof.receipt(pending.intent,pending.receipt).equals(intent.fields.get("receipt_id")))throw new IllegalStateException("Different original media candidate");if(retired)store.retireAttach(pending.intent,response);else store.attached(pending.intent,terminal);},(p,e)->result.done(p,e.isEmpty()?(retired?"原候选已取消，迟到的原保存请求已被阻止；账户原码保持不变。":"已核实原保存成功并归档；请回到本人资料重新读取。"):"服务器结果已核实，本机归档尚未完成，请保留原编号重试。"));}
    public void confirmCurrentOwnerAttached(JSONObject response, Result result){
        // Accepts the response only when its owner_uid equals the captured session uid.
        SessionManager.Capture c=sessions.capture(); if(c==null||!c.stamp.uid.equals(response.opt("owner_uid"))){result.done(null,"本人账户保存回执需核对");return;}
        // A missing pending record still clears the error. The result always carries a null
        // pending value and is delivered only if the capture is still current.
        io.execute(()->{String error="原收款码与账户保存回执未能完整对应，请保留原记录。";try{QrPendingStore.Pending pending=store.load(c.stamp.uid);if(pending!=null)store.attached(pending.intent,response);error="";}catch(Exception ignored){}String out=error;main.execute(()->{if(sessions.current(c))result.done(null,out);});});
    }
}
