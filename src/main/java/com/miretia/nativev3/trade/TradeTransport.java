/*
 * Declares the calls to the order service for submitting, querying, cancelling, retiring and
 * reading history, each reporting through a callback with data or an error class. It also declares
 * the durable record of pending intents that is kept before sending. Default methods finish at
 * once with a null result and an error message, and report writes and recovery as unavailable,
 * until an implementation overrides them.
 */
package com.miretia.nativev3.trade;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Transport for original-service order, cancellation and history calls. */
public interface TradeTransport {
    /**
     * data and errorClass are separate arguments, and each default method passes null data
     * together with a message.
     */
    interface Completion { void done(JSONObject data, String errorClass); }

    TradeContract.Owner owner();
    List<TradeContract.Intent> pending();
    /** Whether the intent was never dispatched. */
    boolean neverDispatched(TradeContract.Intent intent) throws Exception;

    /** Durably records the intent before it is sent. */
    void remember(TradeContract.Intent intent) throws Exception;
    void abandonNeverDispatched(TradeContract.Intent intent) throws Exception;
    void archiveIdentified(TradeContract.Intent intent, String orderId) throws Exception;
    void submit(TradeContract.Intent intent, Completion completion);
    void queryOriginal(TradeContract.Intent intent, Completion completion);
    void queryCancellation(String cancellationId, Completion completion);
    List<String> pendingCancellations();

    /**
     * The callback runs synchronously on the caller's thread with a null quote.
     */
    default void prepareCancellation(String orderId, CancelPrepared completion) {
        completion.done(null, "原撤单确认尚未接通");
    }

    default void cancelPrepared(TradeCancelQuote quote, Completion completion) {
        completion.done(null, "原撤单尚未接通");
    }
    void cancelOriginal(String orderId, Completion completion);

    default void retireOriginal(TradeContract.Intent intent, Completion completion) {
        completion.done(null, "原编号关闭尚未接通");
    }

    default void retireCancellation(String cancellationId, Completion completion) {
        completion.done(null, "原撤单编号关闭尚未接通");
    }
    void read(String originalPath, Map<String, String> allowedFields, Completion completion);

    /**
     * This defaults to false, as does recoveryAvailable below, so an implementation must override
     * each to enable them.
     */
    default boolean writesAvailable() { return false; }

    default boolean recoveryAvailable() { return false; }

    interface CancelPrepared { void done(TradeCancelQuote quote, String errorClass); }
}
