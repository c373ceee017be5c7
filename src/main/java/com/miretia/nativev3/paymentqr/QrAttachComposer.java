/*
 * Turns an uploaded QR ticket into a payment intent of operation "qr" carrying the channel and
 * receipt id. It refuses if the ticket is missing, no longer current in the repository, or no
 * longer matches the current uid, epoch, channel and revision.
 */
package com.miretia.nativev3.paymentqr;

import com.miretia.nativev3.payment.PaymentIntent;
import com.miretia.nativev3.payment.PaymentTransport;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QrAttachComposer {
    public static PaymentIntent compose(QrTicket ticket, QrRepository repository, PaymentTransport payments, String channel, String revision){
        if(ticket==null||!repository.current(ticket.intent.request)||!ticket.intent.request.matches(payments.uid(),repository.epoch(),channel,revision))throw new IllegalStateException("本人资料或收款渠道已变化");
        // LinkedHashMap keeps channel before receipt_id, in insertion order.
        Map<String,String> fields=new LinkedHashMap<>();fields.put("channel",channel);fields.put("receipt_id",ticket.receiptId);
        return new PaymentIntent(payments.uid(),payments.epoch(),ticket.intent.attachKey,revision,"qr",fields);
    }
}
