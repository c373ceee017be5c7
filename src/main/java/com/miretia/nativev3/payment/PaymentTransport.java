/*
 * Abstracts the payment backend: the owner's uid and epoch, the pending intent with its dispatch
 * checks, and asynchronous read, query and save calls that report through Completion.
 */
package com.miretia.nativev3.payment;

import org.json.JSONObject;

public interface PaymentTransport {
    interface Completion { void done(JSONObject data, String error); }
    String uid();
    String epoch();
    PaymentIntent pending() throws Exception;
    boolean neverDispatched(PaymentIntent intent) throws Exception;
    void abandonUnsent(PaymentIntent intent) throws Exception;
    void resolve(PaymentIntent intent, JSONObject body) throws Exception;
    void read(Completion done);
    void query(PaymentIntent intent, Completion done);
    void save(PaymentIntent intent, Completion done) throws Exception;
    void qrContract(Completion done);
    /**
     * QR recovery and writes are off unless an implementation overrides these. The default
     * retireQr reports through the callback, but resolveQrRetirement throws.
     */
    default boolean qrRecoveryAvailable(){ return false; }
    default boolean writesAvailable() { return false; }
    default void retireQr(PaymentIntent intent, Completion done) { done.done(null,"原收款码恢复尚未开放，请保留原记录。"); }
    default void resolveQrRetirement(PaymentIntent intent, JSONObject body) throws Exception { throw new IllegalStateException("Original QR recovery unavailable"); }
}
