/*
 * Moves QR tickets through waiting, offered and consumed states under one lock. put fills waiting,
 * consume moves the ticket to offered, declineBeforeSave moves it back to waiting, and
 * markPersisted records it by attach key. A repeat put of an equal ticket is ignored, while a
 * different one throws. clearForSessionChange drops all three.
 */
package com.miretia.nativev3.paymentqr;

import java.util.HashMap;
import java.util.Map;

public final class QrTicketBroker {
  private QrTicket waiting;
  private QrTicket offered;
  private final Map<String, QrTicket> consumed = new HashMap<>();

  private boolean same(QrTicket left, QrTicket right) {
    return left != null && right != null && left.intent.same(right.intent)
        && left.receiptId.equals(right.receiptId);
  }

  public synchronized void put(QrTicket ticket) {
    if (ticket == null) throw new IllegalArgumentException("ticket");
    // consumed is checked first, so replaying an already persisted ticket does nothing instead of
    // queuing it again.
    QrTicket done = consumed.get(ticket.intent.attachKey);
    if (done != null) {
      if (!same(done, ticket)) {
        throw new IllegalStateException("\u539f\u4fdd\u5b58\u7f16\u53f7\u6216\u56de\u6267\u4e0d\u5339\u914d");
      }
      return;
    }
    if (offered != null) {
      if (!same(offered, ticket)) throw new IllegalStateException("\u8bf7\u5148\u6838\u5bf9\u539f\u4fdd\u5b58\u786e\u8ba4");
      return;
    }
    // An equal ticket replaces the waiting one; a different ticket throws while one is still
    // waiting.
    if (waiting != null && !same(waiting, ticket)) {
      throw new IllegalStateException("\u8bf7\u5148\u6838\u5bf9\u4e0a\u6b21\u9009\u7801\u7ed3\u679c");
    }
    waiting = ticket;
  }

  public synchronized QrTicket consume(boolean resumed, boolean interactive, String uid,
      String epoch, String channel, String revision) {
    // Every refusal returns null rather than throwing, and the epoch check keeps a ticket from
    // another epoch from being offered.
    if (!resumed || !interactive || waiting == null || offered != null) return null;
    if (!waiting.intent.request.matches(uid, epoch, channel, revision)) return null;
    offered = waiting;
    waiting = null;
    return offered;
  }

  public synchronized void declineBeforeSave(QrTicket ticket) {
    if (!same(offered, ticket)) throw new IllegalStateException("Original offer mismatch");
    waiting = offered;
    offered = null;
  }

  public synchronized void markPersisted(QrTicket ticket) {
    if (!same(offered, ticket)) throw new IllegalStateException("Original offer mismatch");
    consumed.put(ticket.intent.attachKey, ticket);
    offered = null;
  }

  public synchronized void clearForSessionChange() {
    waiting = null;
    offered = null;
    consumed.clear();
  }
}
