/*
 * Sends trade reads, order submissions and cancellations to the legacy account API, and checks
 * each reply against the request that produced it. Every write first passes own(), which requires
 * the main thread and the owner of the current session. It is then recorded in TradeIntentJournal
 * before the post, so the app keeps a local record of a command that may already have reached the
 * server. A reply is delivered only while the same session capture and owner still hold. A receipt
 * that cannot be matched to its request is reported as awaiting a check and is never resent
 * automatically.
 */
package com.miretia.nativev3.trade;

import android.content.Context;
import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyTradeTransport implements TradeTransport {
  private final SessionManager sessions;
  private final LegacyApiClient api;
  private final TradeIntentJournal journal;
  /**
   * Random for each instance, so the owner key changes with a new transport or a new session
   * generation: nonce "n" at generation 3 gives "n:3".
   */
  private final String nonce = UUID.randomUUID().toString();
  /**
   * Keys are "uid:requestId". The set lives in memory only, so it blocks a resend only within this
   * instance.
   */
  private final Set<String> dispatched = new HashSet<>();

  public LegacyTradeTransport(Context context, SessionManager sessions, LegacyApiClient api) {
    this.sessions = sessions;
    this.api = api;
    this.journal = new TradeIntentJournal(context);
  }

  @Override public TradeContract.Owner owner() {
    SessionManager.Capture capture = sessions.capture();
    // No session capture gives a null owner, which own() always rejects.
    return capture == null ? null
        : new TradeContract.Owner(capture.stamp.uid, nonce + ":" + capture.stamp.generation);
  }

  @Override
  public boolean recoveryAvailable() {
    return api.tradeRecoveryAvailable();
  }

  @Override
  public boolean writesAvailable() {
    return api.tradeWritesAvailable();
  }

  private void main() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Main owner boundary");
  }

  private void own(TradeContract.Owner owner) {
    main();
    // Compares the owner with a freshly computed one, so an owner from an earlier session
    // generation fails here.
    if (owner == null || !owner.equals(owner())) throw new IllegalStateException("Session changed");
  }

  /**
   * Reads arguments as key, value pairs in order; a repeated key keeps its last value, and an odd
   * count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, String> keyValues(String... values) {
    Map<String, String> output = new LinkedHashMap<>();
    for (int index = 0; index < values.length; index += 2) output.put(values[index], values[index + 1]);
    return output;
  }

  @Override
  public void read(String operation, Map<String, String> fields, Completion completion) {
    // Only these read operations pass; any other name throws before a request is made.
    if (!Arrays.asList("trade_pairs", "trade_market", "trade_chart", "own_trade_orders",
        "own_trade_transactions", "own_trade_order", "own_trade_receipt").contains(operation)) {
      throw new IllegalArgumentException("Read denied");
    }
    // With no session, owner() is null and call() throws through own().
    call(owner(), operation, fields, completion);
  }

  @Override
  public void submit(TradeContract.Intent intent, Completion completion) {
    own(intent.owner);
    if (!TradeReleasePolicy.newOrdersOpen() || !writesAvailable()) {
      throw new IllegalStateException("Writes closed");
    }
    // The id is marked before the journal write, so after a journal failure this instance still
    // refuses the same request.
    if (!dispatched.add(intent.owner.uid + ":" + intent.requestId)) throw new IllegalStateException("No resend");
    // The journal must hold the dispatch before the post; if that write fails the caller gets null
    // and nothing is sent.
    try { journal.beginDispatch(intent); }
    catch (Exception e) {
      completion.done(null, "本机原编号未能确认持久保存，未发送。");
      return;
    }
    Map<String, String> fields = new LinkedHashMap<>(intent.submitFields());
    fields.put("confirmed_json", "true");
    call(intent.owner, "trade_execute_original", fields,
        (data, message) -> submitResult(intent, data, message, completion));
  }

  /**
   * A retired-schema reply is checked by TradeCancelQuote.retired and then recorded as retired in
   * the journal. Any other reply must carry the active schema, this owner, request id, "submit"
   * operation, payload hash and historical_receipt true, and its nested order must repeat the
   * user, request id and hash. Any mismatch or parse error gives null plus the server message, or
   * a fallback text if that message is empty.
   */
  private void submitResult(TradeContract.Intent intent, JSONObject data, String message, Completion completion) {
    try {
      if (data == null) throw new JSONException("No receipt");
      if ("miretia-original-trade-command-retired-v1".equals(data.opt("schema"))) {
        TradeCancelQuote.retired(data, intent.owner, intent.requestId, "submit", intent.legacyRequestHash());
        journal.retireSubmit(intent, data);
        completion.done(data, "此原编号已永久关闭，不会再执行。");
        return;
      }
      if (!"miretia-original-trade-command-v1".equals(data.opt("schema"))
          || !intent.owner.uid.equals(TradeCancelQuote.text(data, "owner_uid"))
          || !intent.requestId.equals(TradeCancelQuote.text(data, "request_id"))
          || !"submit".equals(TradeCancelQuote.text(data, "operation"))
          || !intent.legacyRequestHash().equals(TradeCancelQuote.text(data, "payload_sha256"))
          || !Boolean.TRUE.equals(data.opt("historical_receipt"))) throw new JSONException("Unbound receipt");
      JSONObject order = data.getJSONObject("order");
      if (!intent.owner.uid.equals(TradeCancelQuote.text(order, "user_id"))
          || !intent.requestId.equals(TradeCancelQuote.text(order, "client_request_id"))
          || !intent.legacyRequestHash().equals(TradeCancelQuote.text(order, "client_request_hash"))) {
        throw new JSONException("Wrong order");
      }
      completion.done(data, "");
    } catch (Exception ignored) {
      completion.done(null, message == null || message.isEmpty()
          ? "原委托结果待核对，请只查询原编号。" : message);
    }
  }

  @Override
  public void queryOriginal(TradeContract.Intent intent, Completion completion) {
    own(intent.owner);
    call(intent.owner, "trade_command_receipt", keyValues("request_id", intent.requestId), (data, message) -> {
      try {
        // A reply without found == true leaves the outcome unknown rather than proving the order
        // was never sent.
        if (data == null || !Boolean.TRUE.equals(data.opt("found"))) throw new JSONException("Not found is unknown");
        submitResult(intent, data.getJSONObject("result"), message, completion);
      } catch (Exception ignored) {
        completion.done(null, "尚未取得原编号回执，不代表未发送；不会自动重投。");
      }
    });
  }

  @Override
  public void cancelOriginal(String legacyOrderId, Completion completion) {
    // Always answers with a prompt and never contacts the server; cancellation goes through
    // prepareCancellation and cancelPrepared.
    completion.done(null, "请先核对原委托尚未成交数量，再明确确认撤单。");
  }

  @Override
  public void prepareCancellation(String orderId, CancelPrepared prepared) {
    // The owner is read once and reused in the callback, so the quote stays bound to the session
    // it was prepared under.
    TradeContract.Owner owner = owner();
    own(owner);
    if (!writesAvailable()) {
      prepared.done(null, "原撤单尚未开放");
      return;
    }
    try {
      // A cancel command already in the journal is returned as it is, keeping its request id, so
      // no second command is prepared for the order.
      TradeCancelQuote existing = journal.cancelCommand(owner, orderId);
      if (existing != null) {
        prepared.done(existing, "");
        return;
      }
    } catch (Exception ignored) {
      prepared.done(null, "本机原撤单待核对");
      return;
    }
    String requestId = "v31c-" + UUID.randomUUID();
    call(owner, "trade_prepare_cancel_original",
        keyValues("request_id", requestId, "order_id", orderId), (data, message) -> {
          try {
            // The quote is built from the reply and remembered before it is returned; an exception
            // from either step reports failure and sends nothing.
            TradeCancelQuote quote = new TradeCancelQuote(owner, requestId, orderId, data);
            journal.rememberCancel(quote);
            prepared.done(quote, "");
          } catch (Exception ignored) {
            prepared.done(null, message == null || message.isEmpty() ? "撤单内容未通过核对，未发送撤单。" : message);
          }
        });
  }

  @Override
  public void cancelPrepared(TradeCancelQuote quote, Completion completion) {
    own(quote.owner);
    if (!writesAvailable()) {
      completion.done(null, "原撤单尚未开放");
      return;
    }
    // The journal must record the dispatch before the post; if that write fails, nothing is sent.
    try { journal.dispatchCancel(quote); }
    catch (Exception e) {
      completion.done(null, "原撤单编号待核对，未再次发送。");
      return;
    }
    call(quote.owner, "trade_cancel_original", keyValues(
        "request_id", quote.key,
        "payload_sha256", quote.hash,
        "confirmed_json", "true"), (data, message) -> cancelResult(quote, data, message, completion));
  }

  private void cancelResult(TradeCancelQuote quote, JSONObject data, String message, Completion completion) {
    try {
      if (data == null) throw new JSONException("No result");
      // A retired reply is checked with retired(); any other reply goes through quote.receipt().
      // Both end in finishCancel, with the retired flag saying which kind of reply it was.
      boolean retired = "miretia-original-trade-command-retired-v1".equals(data.opt("schema"));
      if (retired) TradeCancelQuote.retired(data, quote.owner, quote.key, "cancel", quote.hash);
      else quote.receipt(data);
      journal.finishCancel(quote, data, retired);
      completion.done(data, retired
          ? "撤单原编号已永久关闭，原委托仍以当前原单状态为准。"
          : "已核对此原编号的撤单回执。");
    } catch (Exception ignored) {
      completion.done(null, message == null || message.isEmpty()
          ? "原撤单结果待核对，不重复撤单。" : message);
    }
  }

  @Override
  public void queryCancellation(String orderId, Completion completion) {
    TradeContract.Owner owner = owner();
    own(owner);
    try {
      TradeCancelQuote quote = journal.cancelCommand(owner, orderId);
      // With no journaled cancel command there is no request id to look up, so no query is sent.
      if (quote == null) {
        completion.done(null, "此旧撤单没有独立原编号回执；当前原单状态不能证明此前撤单结果。");
        return;
      }
      call(owner, "trade_command_receipt", keyValues("request_id", quote.key), (data, message) -> {
        try {
          if (data == null || !Boolean.TRUE.equals(data.opt("found"))) throw new JSONException("Unknown");
          cancelResult(quote, data.getJSONObject("result"), message, completion);
        } catch (Exception ignored) {
          completion.done(null, "原撤单回执待核对，不重新发送。");
        }
      });
    } catch (Exception ignored) {
      completion.done(null, "本机原撤单未能读取。");
    }
  }

  @Override
  public void retireCancellation(String orderId, Completion completion) {
    TradeContract.Owner owner = owner();
    own(owner);
    if (!recoveryAvailable()) {
      completion.done(null, "原编号关闭服务尚未开放");
      return;
    }
    try {
      TradeCancelQuote quote = journal.cancelCommand(owner, orderId);
      // A missing quote throws, and the catch below reports it without sending.
      if (quote == null) throw new IllegalStateException();
      call(owner, "trade_retire_original", keyValues(
          "request_id", quote.key,
          "payload_sha256", quote.hash,
          "submit_payload_json", "",
          "confirm_retire_json", "true"), (data, message) -> cancelResult(quote, data, message, completion));
    } catch (Exception ignored) {
      completion.done(null, "未取得可绑定的撤单原编号。");
    }
  }

  @Override
  public void retireOriginal(TradeContract.Intent intent, Completion completion) {
    own(intent.owner);
    if (!recoveryAvailable()) {
      completion.done(null, "原编号关闭服务尚未开放");
      return;
    }
    // Uses the intent's own request id and payload hash, so the reply is checked by submitResult
    // like a submit receipt.
    call(intent.owner, "trade_retire_original", keyValues(
        "request_id", intent.requestId,
        "payload_sha256", intent.legacyRequestHash(),
        "submit_payload_json", new JSONObject(intent.submitFields()).toString(),
        "confirm_retire_json", "true"), (data, message) -> submitResult(intent, data, message, completion));
  }

  @Override public boolean neverDispatched(TradeContract.Intent intent) throws Exception {
    // Each journal operation here first checks that the intent belongs to the current owner.
    own(intent.owner); return journal.neverDispatched(intent);
  }

  @Override public void abandonNeverDispatched(TradeContract.Intent intent) throws Exception {
    own(intent.owner); journal.abandonNeverDispatched(intent);
  }

  @Override public List<String> pendingCancellations() {
    own(owner());
    // Wraps journal exceptions in IllegalStateException.
    try { return journal.pendingCancels(owner()); }
    catch (Exception e) { throw new IllegalStateException("Journal unavailable", e); }
  }

  @Override public void remember(TradeContract.Intent intent) throws Exception { own(intent.owner); journal.remember(intent); }
  @Override public List<TradeContract.Intent> pending() {
    TradeContract.Owner owner = owner();
    own(owner);
    try { return journal.pending(owner); }
    catch (Exception e) { throw new IllegalStateException("Journal unavailable", e); }
  }
  @Override public void archiveIdentified(TradeContract.Intent intent, String legacyOrderId) throws Exception {
    own(intent.owner); journal.archive(intent, legacyOrderId);
  }

  private void call(TradeContract.Owner owner, String operation, Map<String, String> fields, Completion completion) {
    own(owner);
    // The capture is taken before the post so that a session change while the request is pending
    // can be detected in the callback.
    SessionManager.Capture capture = sessions.capture();
    try {
      api.post("api_account_v3.php", operation, fields, result -> {
        // A reply for a session or owner that has changed is dropped, and completion is never
        // called for it.
        if (!sessions.current(capture) || !owner.equals(owner())) return;
        if (result.status == LegacyApiClient.Status.SUCCESS) completion.done(result.data, "");
        else completion.done(null, result.message == null ? "原服务回执待核对" : result.message);
      });
    } catch (IllegalStateException | IllegalArgumentException rejected) {
      if (sessions.current(capture) && owner.equals(owner())) {
        completion.done(null, "原交易服务尚未完成验收，未自动重发。");
      }
    }
  }
}
