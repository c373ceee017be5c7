package com.miretia.nativev3.trade;

import java.util.Objects;

/**
 * Crash-safe state machine for a single order intent: persisted before it is sent, and
 * resolved only by matching receipts or an explicit retirement.
 */
public final class TradeSubmission {
    /**
     * Must store the intent durably before returning. Any exception blocks the send.
     */
    public interface Journal { void persist(TradeContract.Intent intent) throws Exception; }
    /**
     * The path runs CREATED, then PERSISTED, then SENT, and ends in UNKNOWN, ORDER_IDENTIFIED or
     * RETIRED.
     */
    public enum State { CREATED, PERSISTED, SENT, UNKNOWN, ORDER_IDENTIFIED, RETIRED }
    private State state = State.CREATED;
    private final TradeContract.Intent intent;
    private String orderId;
    public TradeSubmission(TradeContract.Intent intent) { this.intent = Objects.requireNonNull(intent); }
    /** A restored intent starts with an unknown dispatch outcome. */
    public static TradeSubmission restore(TradeContract.Intent intent) {
        TradeSubmission recovered = new TradeSubmission(intent);
        // After a restart it cannot be known whether the send happened. UNKNOWN keeps beginSend
        // from sending it again.
        recovered.state = State.UNKNOWN;
        return recovered;
    }
    public synchronized State state() { return state; }
    /** Crash-safe application sequence: the attempt can be recovered before the network send. */
    public synchronized void persist(Journal journal) throws Exception {
        if (state != State.CREATED) throw new IllegalStateException("Intent already persisted");
        // The state advances only after the journal succeeds. A failure leaves CREATED, so persist
        // can be retried.
        journal.persist(intent);
        state = State.PERSISTED;
    }
    /** Requires fresh access for the current owner before marking the intent as sent. */
    public synchronized void beginSend(TradeContract.Owner owner,
            TradeContract.Access access, long nowElapsedMs, long maxAgeMs) {
        // Only a persisted, unsent intent may go out, which rules out a second send.
        if (state != State.PERSISTED) throw new IllegalStateException("No duplicate send");
        // validate throws before the state changes, so a stale snapshot leaves it PERSISTED.
        access.validate(intent, owner, nowElapsedMs, maxAgeMs);
        state = State.SENT;
    }
    public synchronized void resultNotProven() {
        // Any other state is left unchanged without error.
        if (state == State.SENT || state == State.UNKNOWN) state = State.UNKNOWN;
    }
    /** A not-found query keeps the dispatched key in UNKNOWN. */
    public synchronized void queryNotFound(TradeContract.Owner owner) {
        sameOwner(owner);
        if (state != State.UNKNOWN && state != State.SENT) {
            throw new IllegalStateException("No uncertain request to query");
        }
        state = State.UNKNOWN;
    }
    /** Duplicate stable key is fenced only after its original-order projection matches intent. */
    public synchronized void identify(TradeContract.Owner owner, String requestId, String pairId,
            TradeContract.Side side, String price, String amount, String quoteBudget, String orderId,
            String requestHashHex) {
        sameOwner(owner);
        // ORDER_IDENTIFIED is accepted again so a repeated receipt is harmless. A different order
        // id is rejected below.
        if (state != State.SENT && state != State.UNKNOWN && state != State.ORDER_IDENTIFIED) {
            throw new IllegalStateException("No dispatched intent");
        }
        // Every field of the receipt must match the intent and its hash. Malformed decimals throw
        // IllegalArgumentException from decimal.
        if (!intent.legacyRequestHash().equals(requestHashHex)
                || !intent.requestId.equals(requestId)
                || !intent.pair.id.equals(pairId)
                || intent.side != side
                || intent.price.compareTo(TradeContract.decimal(price)) != 0
                || intent.amount.compareTo(TradeContract.decimal(amount)) != 0
                || TradeContract.decimal(quoteBudget).signum() != 0
                || !TradeContract.validId(orderId)
                || this.orderId != null && !this.orderId.equals(orderId)) {
            throw new IllegalArgumentException("Receipt does not match original intent");
        }
        this.orderId = orderId;
        state = State.ORDER_IDENTIFIED;
    }

    /** Retires a dispatched key once its original request id and hash are confirmed. */
    public synchronized void retired(TradeContract.Owner owner, String requestId,
            String requestHashHex) {
        sameOwner(owner);
        // Only uncertain states can retire, so an identified order can never be retired.
        if ((state != State.UNKNOWN && state != State.SENT)
                || !intent.requestId.equals(requestId)
                || !intent.legacyRequestHash().equals(requestHashHex)) {
            throw new IllegalStateException("Original dispatched key required");
        }
        state = State.RETIRED;
    }
    private void sameOwner(TradeContract.Owner owner) {
        // Compared by uid and epoch, so responses from an earlier session are refused.
        if (!intent.owner.equals(owner)) throw new IllegalStateException("Stale owner response");
    }
    public synchronized String orderId() { return orderId; }
    /**
     * Not synchronized because the field is final.
     */
    public TradeContract.Intent intent() { return intent; }
}
