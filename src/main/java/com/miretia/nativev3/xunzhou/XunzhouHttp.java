/*
 * Sends at most one POST at a time to the Xunzhou endpoint for the session captured at
 * construction, and reports each outcome to a Done callback on the UI executor. The request method
 * checks scope and payload bounds, then stores the enqueued Call in active. Both OkHttp callbacks
 * route through deliver, which emits only while that same Call is still active and the owner is
 * still current. The close method marks the object closed, drops active, and cancels and tears
 * down the client on the dispatcher's own executor.
 */
package com.miretia.nativev3.xunzhou;

import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned request to v3.1 Original Xunzhou; identity stays native-owned. */
public final class XunzhouHttp implements AutoCloseable {
  /**
   * A null data with ambiguous true means the server outcome is unknown; ambiguous false with null
   * data means a definite refusal.
   */
  public interface Done { void complete(JSONObject data,boolean ambiguous,String message); }
  private final SessionManager sessions; private final SessionManager.Capture owner;
  private final Executor ui; private final OkHttpClient http;
  /**
   * The single in-flight call. Null means idle; request sets it, and deliver or close clears it.
   */
  private volatile Call active;
  private volatile boolean closed;
  /**
   * Completed normally or exceptionally by the cleanup task that close schedules.
   */
  private final CompletableFuture<Void> closeCompletion=new CompletableFuture<>();
  public XunzhouHttp(SessionManager s,Executor u){this(s,u,null);}
  /** Builds the owned client from an optional base client. */
  XunzhouHttp(SessionManager s,Executor u,OkHttpClient client){
    sessions=s; owner=s.capture(); if(owner==null)throw new IllegalStateException("Original account required");
    ui=u;
    // With redirects, connection retries, cookies, authenticators and the cache all disabled, the
    // POST is sent once to the exact endpoint. The read timeout of 325 s sits just under the 330 s
    // whole-call limit.
    http=(client==null?new OkHttpClient.Builder():client.newBuilder())
        .connectTimeout(10,TimeUnit.SECONDS).readTimeout(325,TimeUnit.SECONDS)
        .callTimeout(330,TimeUnit.SECONDS)
        .writeTimeout(15,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
        .cache(null).build();
  }

  /**
   * Throws when closed, when the captured owner is no longer the current session, when a call is
   * already active, or for any action except chat or receipt.
   */
  public synchronized void request(String action,JSONObject body,Done done){
    if(closed||!sessions.current(owner)||active!=null
       ||!Arrays.asList("chat","receipt").contains(action))
      throw new IllegalStateException("Original request scope");
    try{
      // The string round-trip copies the body, so the put below never changes the caller's object.
      JSONObject payload=new JSONObject(body.toString());
      // Callers cannot supply action, token or uid. The action is set here, and identity travels
      // only in the Authorization header.
      if(payload.has("action")||payload.has("token")||payload.has("uid"))throw new JSONException("Forbidden identity");
      payload.put("action",action);
      String json=payload.toString();
      // The 65536-byte limit is measured on the UTF-8 encoding, not on the character count.
      if(json.getBytes(StandardCharsets.UTF_8).length>65536)throw new JSONException("Payload bound");
      String endpoint=OriginPolicy.endpoint("api_xunzhou_v31.php",false);
      if(!OriginPolicy.allowedHttp(endpoint))throw new IllegalStateException("Original origin refused");
      Request http_request=new Request.Builder().url(endpoint)
          .header("Authorization","Bearer "+owner.tokenForRequest())
          .header("Cache-Control","no-store")
          .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"),json)).build();
      active=http.newCall(http_request);
      active.enqueue(new Callback(){
        // A transport failure may happen after the server received the request, so it is reported
        // as ambiguous.
        @Override public void onFailure(Call call,IOException e){
          deliver(call,null,true,"原问题结果未确认，请查询同一编号，不要重发",done);
        }
        @Override public void onResponse(Call call,Response response){
          try(Response r=response){
            if(r.code()==401){ // The session is cleared on the UI thread, only if it is still this owner's.
              ui.execute(()->{ if(!closed&&sessions.current(owner))sessions.clearIfCurrent(owner); });
              deliver(call,null,true,"登录已失效，请重新登录后查询原问题",done); return;
            }
            // Reads at most 131072 bytes (1024 * 128) of the reply body.
            JSONObject parsed=BoundedJson.read(r.body(),1024*128);
            if(r.isSuccessful()&&parsed.optBoolean("success")&&parsed.optJSONObject("data")!=null){
              JSONObject data=parsed.getJSONObject("data");
              // A missing automatic_retry or asset_operations_performed field yields null, not
              // FALSE, and is rejected. The throw lands in the catch below and is reported as
              // ambiguous.
              if(!owner.stamp.uid.equals(data.optString("owner_uid"))
                  ||!"miretia-native-xunzhou-v1".equals(data.optString("schema"))
                  ||!Boolean.FALSE.equals(data.opt("automatic_retry"))
                  ||!Boolean.FALSE.equals(data.opt("asset_operations_performed")))
                throw new JSONException("Owner reply");
              deliver(call,data,false,"",done); return;
            }
            String error=parsed.optString("error_code");
            // These codes mean the request was refused outright, so they are reported as not
            // ambiguous.
            if(Arrays.asList("XUNZHOU_NOT_VERIFIED","BAD_INPUT","BAD_MESSAGES",
                "BAD_XUNZHOU_KEY","BAD_XUNZHOU_REQUEST","PAYLOAD_TOO_LARGE").contains(error)){
              deliver(call,null,false,"原寻舟服务尚未完成核验，当前未取得答复",done); return;
            }
            deliver(call,null,true,"原问题结果仍待核对，请查询同一编号",done);
          }catch(Exception incomplete){
            deliver(call,null,true,"原答复未完整返回，请查询同一编号",done);
          }
        }
      });
    }catch(JSONException e){throw new IllegalArgumentException("Bounded original request",e);}
  }

  private void deliver(Call call,JSONObject data,boolean ambiguous,String message,Done done){
    ui.execute(()->{
      // Only the exact Call currently owned may emit a result. A stale callback
      // can be present in the UI queue after close or replacement; comparing the
      // Call identity drops it.
      if(active!=call)return;
      active=null;
      // The call is released even when closed or when the owner has changed; only the callback is
      // suppressed.
      if(!closed&&sessions.current(owner))done.complete(data,ambiguous,message);
    });
  }

  /**
   * A second call returns at once. Clearing active before cleanup makes any queued deliver for the
   * old call return without calling Done.
   */
  @Override public synchronized void close(){
    if(closed)return; closed=true;
    Call current=active;
    active=null;
    // The cleanup task runs on the dispatcher's executor and shuts it down at the end, so this
    // client cannot run further calls.
    ExecutorService cleanup=http.dispatcher().executorService();
    try{
      cleanup.execute(()->{
        try{
          // Cancel the owned call and all calls of this client, evict pooled
          // connections, then shut the dispatcher's executor down.
          if(current!=null)current.cancel();
          http.dispatcher().cancelAll();
          http.connectionPool().evictAll();
          closeCompletion.complete(null);
        }catch(Throwable t){
          closeCompletion.completeExceptionally(t);
        }finally{cleanup.shutdown();}
      });
    }catch(RejectedExecutionException e){
      // If the executor refuses the task, closed stays true and the failure is recorded in
      // closeCompletion before it is rethrown.
      closeCompletion.completeExceptionally(e);
      throw new IllegalStateException("Owned Xunzhou cleanup worker unavailable",e);
    }
  }
}
