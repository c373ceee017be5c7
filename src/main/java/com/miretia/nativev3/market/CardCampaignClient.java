/*
 * Posts form-encoded actions for the card campaign using the bearer token of the session captured
 * at construction, and delivers each JSON result on the main thread. call checks that session
 * before sending and records every in-flight call so close can cancel them. Any reply that lands
 * after close, or after that session stops being current, is dropped. For buy and accept, the
 * retryable flag tells the caller that the outcome is unknown and the order should be checked.
 */
package com.miretia.nativev3.market;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** JSON client for the card campaign endpoint, bound to the session captured at creation. */
public final class CardCampaignClient implements AutoCloseable {
  private static final String URL =
      "https://chat.market.example/api_market_card_campaign_v1.php";
  private final NativeRuntime runtime;
  private final SessionManager.Capture owner;
  private final OkHttpClient http;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Set<Call> calls = ConcurrentHashMap.newKeySet();
  private volatile boolean closed;

  public CardCampaignClient(NativeRuntime runtime) {
    this.runtime = runtime;
    this.owner = runtime.sessions.capture();
    // Redirects, connection retries and cookies are off and each call is capped at 20 seconds, so
    // a write is sent at most once, only to this URL.
    this.http = runtime.api.socketClient().newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false)
        .followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
        .callTimeout(20, TimeUnit.SECONDS).build();
  }

  public interface Reply { void done(JSONObject data, String error, boolean retryable); }

  /** One-shot catalog read that closes its client when it replies. */
  public static void readCatalog(NativeRuntime runtime, Reply reply) {
    CardCampaignClient client = new CardCampaignClient(runtime);
    client.call("catalog", new JSONObject(), (data, error, retry) -> {
      // The client is closed before the reply runs. That holds even when call refuses up front,
      // because call then invokes the reply directly.
      client.close();
      reply.done(data, error, retry);
    });
  }

  void call(String action, JSONObject params, Reply reply) {
    // A closed client, or a session other than the captured one, fails at once with no request and
    // with retryable false.
    if (closed || owner == null || !runtime.sessions.current(owner)) {
      reply.done(null, "请重新登录热爱", false);
      return;
    }
    FormBody.Builder body = new FormBody.Builder().add("action", action);
    Iterator<String> keys = params.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Each parameter is sent as its optString text, so nested values are flattened to strings.
      body.add(key, params.optString(key));
    }
    boolean write = action.equals("buy") || action.equals("accept");
    Request request = new Request.Builder().url(URL).post(body.build())
        .header("Authorization", "Bearer " + owner.tokenForRequest())
        .header("Cache-Control", "no-store").build();
    Call call = http.newCall(request);
    calls.add(call);
    call.enqueue(new Callback() {
      private void complete(Call done, JSONObject data, String error, boolean retryable) {
        calls.remove(done);
        main.post(() -> {
          // Cancelled calls still reach onFailure, and this check keeps their replies from
          // reaching the caller after close.
          if (closed || !runtime.sessions.current(owner)) return;
          reply.done(data, error, retryable);
        });
      }
      @Override public void onFailure(Call done, IOException exception) {
        complete(done, null, write ? "网络中断，请核对原订单" : "暂未连接，请重试", write);
      }
      @Override public void onResponse(Call done, Response response) {
        try (response) {
          JSONObject json = BoundedJson.read(response.body(), 1024 * 1024);
          JSONObject data = json.optBoolean("success")
              ? json.optJSONObject("data") : null;
          String code = json.optString("error_code");
          // An error counts as definite only for a listed code paired with a 4xx status. For
          // example, a buy answered 409 with SOLD_OUT gives retryable false, while a 500 with the
          // same code stays retryable.
          boolean definite = Arrays.asList("BALANCE", "ENDED", "SOLD_OUT",
              "PRICE_CHANGED", "APP_NOT_READY", "BAD_REQUEST", "NOT_DELIVERED")
              .contains(code) && response.code() >= 400 && response.code() < 500;
          complete(done, data, json.optString("msg", "服务暂不可用"),
              write && data == null && !definite);
        } catch (Exception exception) {
          // Any exception while reading or parsing the body leaves the outcome of a write unknown,
          // so it is reported as retryable.
          complete(done, null, write ? "结果待确认，请核对原订单" : "服务暂不可用，请重试", write);
        }
      }
    });
  }

  @Override public void close() {
    closed = true;
    // closed is set before cancelling, so callbacks racing with the cancel are discarded on the
    // main thread.
    for (Call call : calls) call.cancel();
    calls.clear();
  }
}
