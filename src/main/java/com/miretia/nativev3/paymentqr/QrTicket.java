/*
 * Pairs a QrIntent with its receipt id and rejects a null intent or a receipt id other than 64
 * lowercase hex characters; toString hides both.
 */
package com.miretia.nativev3.paymentqr;

public final class QrTicket {
  public final QrIntent intent;
  public final String receiptId;

  public QrTicket(QrIntent intent, String receiptId) {
    if (intent == null || receiptId == null || !receiptId.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("\u539f\u56de\u6267\u65e0\u6548");
    }
    this.intent = intent;
    this.receiptId = receiptId;
  }

  @Override public String toString() { return "QrTicket[redacted]"; }
}
