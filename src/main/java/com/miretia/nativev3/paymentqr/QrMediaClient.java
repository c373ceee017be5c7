/*
 * Sends QR uploads, receipt queries and retirements as bearer-authenticated POSTs through OkHttp.
 * Each public method builds a form body and hands it to call. call checks availability and that
 * the captured session is still current, then enqueues the request. It delivers the result on the
 * ui executor, but only if that session is still current then. The upload's byte array belongs to
 * this client and is zeroed on every exit path. Response bodies are capped at 16 KiB and parsed
 * with QrStrictJson.
 */
package com.miretia.nativev3.paymentqr;

import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class QrMediaClient {
    public interface Completion { void done(JSONObject data,String error); }
    private final SessionManager sessions;private final OkHttpClient http;private final Executor ui;private final BooleanSupplier verified;
    /**
     * Copies the shared client with redirects and connection-failure retries turned off and a
     * 30-second limit per call.
     */
    public QrMediaClient(SessionManager sessions,OkHttpClient http,Executor ui,BooleanSupplier verified){this.sessions=sessions;this.http=http.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(30,TimeUnit.SECONDS).build();this.ui=ui;this.verified=verified;}
    /**
     * Treats an exception from the supplier as unavailable.
     */
    public boolean available(){try{return verified.getAsBoolean();}catch(RuntimeException ignored){return false;}}
    public void upload(QrIntent intent,byte[] canonical,SessionManager.Capture owner,Completion done){
        // Also refuses when the session's uid differs from the intent's. The buffer is zeroed
        // first, and done runs right away on the calling thread.
        if(!available()||!sessions.current(owner)||!owner.stamp.uid.equals(intent.request.uid)){Arrays.fill(canonical,(byte)0);done.done(null,"收款码上传尚未验收或登录已变化");return;}
        // The upload key serves as client_request_id, so a later query or retire can name the same
        // upload. The digest is sent along with the file.
        RequestBody body=new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("category","payments").addFormDataPart("msg_type","image").addFormDataPart("channel",intent.request.channel).addFormDataPart("client_request_id",intent.uploadKey).addFormDataPart("input_sha256",intent.sha).addFormDataPart("share_public_qr","yes").addFormDataPart("file","original-qr",RequestBody.create(canonical,MediaType.get(intent.mime))).build();
        call(owner,"api_payment_qr_upload_v3.php",body,canonical,done);
    }
    /**
     * Looks up the earlier upload's receipt by the same upload key and channel.
     */
    public void query(QrIntent intent,SessionManager.Capture owner,Completion done){call(owner,"api_payment_qr_receipt_v3.php",new FormBody.Builder().add("client_request_id",intent.uploadKey).add("channel",intent.request.channel).build(),null,done);}
    /**
     * Sends the digest too, so the retirement names the exact image uploaded.
     */
    public void retire(QrIntent intent,SessionManager.Capture owner,Completion done){call(owner,"api_payment_qr_retire_v3.php",new FormBody.Builder().add("client_request_id",intent.uploadKey).add("channel",intent.request.channel).add("input_sha256",intent.sha).build(),null,done);}
    private void call(SessionManager.Capture owner,String route,RequestBody body,byte[] ownedRaw,Completion done){
        // This refusal calls done synchronously on the caller's thread, not through ui.
        if(!available()||owner==null||!sessions.current(owner)){if(ownedRaw!=null)Arrays.fill(ownedRaw,(byte)0);done.done(null,"收款码服务尚未接通或登录已变化");return;}
        // no-store asks caches along the way not to keep the response.
        Request request=new Request.Builder().url("https://app.payment-service.example/api/"+route).header("Authorization","Bearer "+owner.tokenForRequest()).header("Cache-Control","no-store").post(body).build();
        // On 401 the error callback is queued before the session clear. Data is returned only for
        // HTTP 200 with success exactly Boolean true; otherwise data is null. A missing body, a
        // body over 16384 bytes or malformed JSON falls to the catch and its message.
        try{http.newCall(request).enqueue(new Callback(){@Override public void onFailure(Call call,IOException error){finish(null,"原上传结果待核对，请保留原编号。");}@Override public void onResponse(Call call,Response response){try(Response ignored=response){if(response.code()==401){finish(null,"登录已失效，原操作记录已保留。");ui.execute(()->sessions.clearIfCurrent(owner));return;}if(response.body()==null)throw new IOException("No body");byte[] raw=bounded(response.body().byteStream(),16*1024);JSONObject value=QrStrictJson.parse(new String(raw,StandardCharsets.UTF_8));finish(response.code()==200&&Boolean.TRUE.equals(value.opt("success"))?value.optJSONObject("data"):null,"原请求未通过，请核对原编号。");}catch(Exception error){finish(null,"原回执未完整核对，请查询原编号。");}}
            // Zeroes the buffer on the network thread, then drops the callback if the session
            // changed in the meantime.
            private void finish(JSONObject data,String error){if(ownedRaw!=null)Arrays.fill(ownedRaw,(byte)0);ui.execute(()->{if(sessions.current(owner))done.done(data,error);});}});}
        catch(RuntimeException error){if(ownedRaw!=null)Arrays.fill(ownedRaw,(byte)0);done.done(null,"原请求结果未确认。");}
    }
    // Reads the whole stream, failing once more than max bytes arrive.
    public static byte[] bounded(InputStream input,int max)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[8192];int total=0;int read;while((read=input.read(buffer))!=-1){total+=read;if(total>max)throw new IOException("Bound exceeded");out.write(buffer,0,read);}return out.toByteArray();}
}
