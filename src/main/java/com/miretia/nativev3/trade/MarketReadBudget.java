package com.miretia.nativev3.trade;

/** Owner/pair-scoped polling budget for visible market data. */
public final class MarketReadBudget {
  public static final int DEPTH_LEVELS = 5;
  public static final int HISTORY_PAGE_SIZE = 30;

  private final long minimumIntervalMs;
  private TradeContract.Owner owner;
  private String pair;
  private boolean visible;
  private long sequence;
  private long flightTicket;
  private boolean inFlight;
  private long lastStarted = -1L;

  /** @throws IllegalArgumentException when the polling interval is below one second. */
  public MarketReadBudget(long minimumIntervalMs) {
    if (minimumIntervalMs < 1_000L) throw new IllegalArgumentException("Unbounded market refresh");
    this.minimumIntervalMs = minimumIntervalMs;
  }

  /** Selects the only owner/pair allowed to start reads until the next scope change. */
  public synchronized void scope(TradeContract.Owner owner, String pair, boolean visible) {
    if (!TradeContract.validId(pair)) throw new IllegalArgumentException("Invalid pair");
    // Hiding bumps the sequence as well, so a reply is discarded if the surface was hidden at any
    // point.
    boolean changed = !owner.equals(this.owner) || !pair.equals(this.pair);
    this.owner = owner;
    this.pair = pair;
    this.visible = visible;
    if (changed || !visible) sequence++; // Invalidates reads started under the previous scope.
  }

  /** Starts at most one in-flight read while the surface is visible and inside budget. */
  public synchronized long begin(long nowMs) {
    // Rejects a start while a read is in flight, within minimumIntervalMs of the last start, or
    // when the clock goes backwards. With 1000 ms, a start at 5000 blocks until 6000.
    if (!visible || owner == null || inFlight || nowMs < 0
        || (lastStarted >= 0 && (nowMs < lastStarted || nowMs - lastStarted < minimumIntervalMs))) {
      return -1L;
    }
    inFlight = true;
    lastStarted = nowMs;
    // The ticket equals the new sequence, so any later scope change, hide or clear makes the token
    // differ from sequence.
    flightTicket = ++sequence;
    return flightTicket;
  }

  /** Finishes one exact flight, but applies only the latest visible owner/pair scope. */
  public synchronized boolean finish(long token, TradeContract.Owner requestOwner, String requestPair) {
    // A token that does not match leaves inFlight set. Only the current ticket frees the slot.
    if (!inFlight || token != flightTicket) return false;
    inFlight = false;
    // Any sequence advance after begin() invalidates this reply.
    return token == sequence && visible && owner != null && owner.equals(requestOwner)
        && pair.equals(requestPair);
  }

  /** Removes the last owner/pair and invalidates outstanding reads. */
  public synchronized void clear() {
    visible = false;
    owner = null;
    pair = null;
    sequence++;
  }
}
