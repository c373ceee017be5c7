/*
 * Sends non-media support actions as form POSTs to a single endpoint with the captured session's
 * bearer token, and delivers results on the ui executor. Upload, receipt and download calls are
 * forwarded to SupportMediaClient. Write actions (reply, adoption, submit, supplement, confirm)
 * take their client_request_id from the journal and report failures as retryable unless the server
 * returned a terminal error. Manager actions first read capabilities and run only when these grant
 * manage to the same signed-in user. Capabilities itself needs the management flag, and adoption
 * also needs its own flag.
 */
package com.miretia.nativev3.support;

import android.content.Context;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.SupportCapabilities;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Single authenticated support adapter using the v3 private action envelope. */
public final class SupportHttpRepository implements SupportRepository {
    private final OkHttpClient http;
    private final SessionManager sessions;
    private final Executor ui;
    private final SupportRequestJournal journal;
    private final SupportMediaClient media;
    /**
     * Both flags start false and the shown code only ever sets them; volatile makes a set from one
     * thread visible to calls made on another.
     */
    private volatile boolean managementVerified;
    private volatile boolean adoptionVerified;
    public void enableManagementAfterVerification() { managementVerified = true; }
    public void enableAdoptionAfterVerification() { adoptionVerified = true; }
    public SupportHttpRepository(Context context, OkHttpClient http, SessionManager sessions, Executor ui) {
        this.http = http; this.sessions = sessions; this.ui = ui;
        this.journal = new SupportRequestJournal(context, new SecretBox("com.miretia.reai3"));
        this.media = new SupportMediaClient(sessions, http, ui);
    }
    @Override public void upload(byte[] v, String f, String m, Callback cb) { media.upload(v, f, m, cb); }
    @Override public void uploadReceipt(String key, Callback cb) { media.receipt(key, cb); }
    @Override public void download(long id, ImageCallback cb) { media.download(id, cb); }
    @Override public void requestReceipt(String id, Callback cb) {
        // The id pattern is checked locally, so a malformed id never reaches the network. This
        // action is not a write, so the immutable singleton map is never modified.
        if (id == null || !id.matches("[A-Za-z0-9_-]{16,80}")) { cb.result(false,false,null,"原受理请求编号无效"); return; }
        call("request_receipt", Collections.singletonMap("client_request_id", id), false, cb);
    }
    @Override public void capabilities(Callback cb) {
        // Until enableManagementAfterVerification runs, this fails without a request. management()
        // depends on it, so every manager action fails too.
        if (!managementVerified) {
            cb.result(false,false,null,"反馈受理权限服务尚未接通，请稍后重新读取。");
            return;
        }
        call("capabilities", Collections.emptyMap(), false, cb);
    }

    @Override public void list(String before, int limit, String kind, String queue, Callback cb) {
        // An empty before cursor is sent as 0, and before must not be null. queue is 0 here,
        // whereas managerList sends 1.
        HashMap<String,String> value=new HashMap<>(); value.put("before", before.isEmpty() ? "0" : before);
        value.put("kind",kind); value.put("queue","0"); call("list", value, false, cb);
    }
    @Override public void detail(long id, Callback cb) {
        call("detail", Collections.singletonMap("feedback_id", Long.toString(id)), false, cb);
    }
    @Override public void managerList(String before, String kind, Callback cb) {
        HashMap<String,String> value=new HashMap<>(); value.put("before", before.isEmpty() ? "0" : before);
        value.put("kind",kind); value.put("queue","1"); management(() -> call("list", value, false, cb), cb);
    }

    @Override public void reply(long id,String content,String status,long version,String revision,String request,Callback cb){
        HashMap<String,String> value=decision(id,version,revision,request); value.put("content",content); value.put("workflow_status",status);
        management(() -> call("reply", value, true, cb), cb);
    }
    @Override public void adoption(long id,String status,String reason,long version,String revision,String request,Callback cb){
        if (!adoptionVerified) {
            cb.result(false,false,null,"意见采纳写操作尚未完成真实链路验收，未改变采纳状态");
            return;
        }
        HashMap<String,String> value=decision(id,version,revision,request);
        value.put("adoption_status",status); value.put("reason",reason);
        management(() -> call("adoption", value, true, cb), cb);
    }

    /**
     * The session is captured up front, and the capabilities answer is dropped if another session
     * became current meanwhile. The action runs only when the read succeeded and
     * SupportCapabilities, parsed for this uid, reports manage. Otherwise the error_code is
     * FORBIDDEN if the read succeeded, including when parsing threw, or CAPABILITY_UNCONFIRMED
     * with the server message if it failed.
     */
    private void management(Runnable action, Callback cb) {
        SessionManager.Capture owner=sessions.capture();
        if(owner==null){cb.result(false,false,null,"请先登录");return;}
        capabilities((ok,retry,data,message)->{
            if(!sessions.current(owner))return;
            try{if(ok&&new SupportCapabilities(data,owner.stamp.uid).manage){action.run();return;}
            }catch(Exception e){
                // Unreadable capabilities are reported as a refusal below.
            }
            try{cb.result(false,false,new JSONObject().put("error_code",ok?"FORBIDDEN":"CAPABILITY_UNCONFIRMED"),ok?"当前账号没有反馈受理权限。":message);
            }catch(JSONException e){cb.result(false,false,null,"反馈处理权限暂未核对。");}
        });
    }
    /**
     * Fields shared by reply and adoption: the expected version and revision, plus a request id
     * that call() overwrites with whatever journal.claim returns.
     */
    private HashMap<String,String> decision(long id,long version,String revision,String request){
        HashMap<String,String>v=new HashMap<>();v.put("feedback_id",Long.toString(id));v.put("expected_version",Long.toString(version));
        v.put("expected_revision",revision);v.put("client_request_id",request);return v;
    }

    @Override
    public void submit(String kind, String category, String content, List<String> ids,
                       String requestId, Callback cb) {
        HashMap<String,String> value=new HashMap<>();
        value.put("kind", kind); value.put("category", category); value.put("content", content);
        // Attachment ids travel as one JSON array string inside the form; for example, ids 12 and
        // 15 become ["12","15"].
        value.put("attachment_ids", new JSONArray(ids).toString());
        value.put("client_request_id", requestId);
        call("submit", value, true, cb);
    }

    @Override
    public void supplement(long feedbackId, String content, List<String> ids,
                           String requestId, Callback cb) {
        HashMap<String,String> value=new HashMap<>();
        value.put("feedback_id", Long.toString(feedbackId)); value.put("content", content);
        value.put("attachment_ids", new JSONArray(ids).toString());
        value.put("client_request_id", requestId);
        call("supplement", value, true, cb);
    }

    @Override
    public void confirm(long feedbackId, boolean resolved, String note, long version,
                        String revision, String requestId, Callback cb) {
        HashMap<String,String> value=new HashMap<>(); value.put("feedback_id", Long.toString(feedbackId));
        value.put("resolved", Boolean.toString(resolved)); value.put("note", note);
        value.put("expected_version", Long.toString(version)); value.put("expected_revision", revision);
        value.put("client_request_id", requestId);
        call("confirm", value, true, cb);
    }

    /**
     * A write needs a mutable map, because client_request_id is replaced before sending. If
     * claiming throws, no request is sent.
     */
    private void call(String action, Map<String,String> fields, boolean write, Callback cb) {
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) { cb.result(false,false,null,"请先登录"); return; }
        if (write) {
            try {
                fields.put("client_request_id", journal.claim(owner.stamp.uid, action, fields));
            } catch (Exception exception) {
                // A write that could not be journaled is not sent.
                cb.result(false,false,null,"请求不能安全保存，尚未提交。");
                return;
            }
        }
        // action goes first, followed by each field in the map's own iteration order.
        FormBody.Builder form = new FormBody.Builder().add("action", action);
        for (Map.Entry<String,String> entry : fields.entrySet()) form.add(entry.getKey(), entry.getValue());
        Request request = new Request.Builder()
                .url(OriginPolicy.endpoint("api_support_v3.php", false))
                .header("Authorization", "Bearer " + owner.tokenForRequest())
                .header("Cache-Control", "no-store")
                .post(form.build()).build();
        // OkHttp calls back on its own thread. Each outcome reaches the caller on the ui executor,
        // either through deliver or through the 401 branch.
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // A failed write is reported as retryable with a message telling the user the
                // result is unconfirmed, since the server may have received it.
                deliver(false,write,null,write?"提交结果尚未确认，请保留原请求并读取原记录。":"网络异常，请重新读取。");
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    if (response.code() == 401) {
                        // The expiry message and the session clearing both happen only if the
                        // captured session is still current.
                        ui.execute(() -> sessions.runIfCurrent(owner, () -> {
                            cb.result(false,false,null,"登录已过期，请重新登录");
                            sessions.clearIfCurrent(owner);
                        }));
                        return;
                    }
                    JSONObject root = BoundedJson.read(response.body());
                    boolean ok = response.isSuccessful() && root.optBoolean("success");
                    String message = root.optString("msg", "");
                    // terminal means a 4xx response with explicit success=false and a non-empty
                    // error_code other than RESULT_PENDING. Only such failures stop a write from
                    // being offered for retry. A 500, or a 409 whose error_code is RESULT_PENDING
                    // or absent, stays retryable.
                    boolean terminal=response.code()>=400&&response.code()<500&&root.has("success")&&
                        !root.optBoolean("success")&&!root.optString("error_code").isEmpty()&&
                        !root.optString("error_code").equals("RESULT_PENDING");
                    if (response.code()==409&&message.isEmpty()) message="记录或请求状态已变化，请读取原记录后再决定。";
                    JSONObject data=root.optJSONObject("data");
                    // When a failure carries an error_code, data is replaced by an object holding
                    // only that code, so callers always read the code from data.
                    if(!ok&&!root.optString("error_code").isEmpty())data=new JSONObject().put("error_code",root.optString("error_code"));
                    deliver(ok,!ok&&write&&!terminal,data,message);
                } catch (Exception exception) {
                    // Unreadable bodies and JSON errors are treated like network failures, which
                    // makes them retryable for writes.
                    deliver(false,write,null,"响应无法确认，请重新读取原记录。");
                }
            }
            private void deliver(boolean ok, boolean retry, JSONObject value, String message) {
                // The result is dropped if the issuing session is no longer current once the ui
                // executor runs it.
                ui.execute(() -> sessions.runIfCurrent(owner, () -> cb.result(ok, retry, value, message)));
            }
        });
    }
}
