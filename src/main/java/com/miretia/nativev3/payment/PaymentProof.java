/*
 * Decides whether a server receipt definitively settles a journaled intent. SAVED needs a
 * performed write that matches the operation and expected revision, with a 64-hex committed
 * revision. NOT_WRITTEN needs no write, outcome not_written and a confirmed rollback.
 */
package com.miretia.nativev3.payment;

public final class PaymentProof {
    public enum Outcome{SAVED,NOT_WRITTEN}
    private PaymentProof(){}
    /**
     * Anything else, including a null write flag, throws.
     */
    public static Outcome confirm(PaymentIntent i,String schema,String owner,String request,Boolean performed,String operation,String revision,String committed,String outcome,Boolean rolledBack){if(!"miretia-native-payment-write-v1".equals(schema)||!i.uid.equals(owner)||!i.key.equals(request))throw new IllegalArgumentException("Original receipt scope mismatch");if(Boolean.TRUE.equals(performed)&&i.operation.equals(operation)&&i.revision.equals(revision)&&committed!=null&&committed.matches("[a-f0-9]{64}"))return Outcome.SAVED;if(Boolean.FALSE.equals(performed)&&"not_written".equals(outcome)&&Boolean.TRUE.equals(rolledBack))return Outcome.NOT_WRITTEN;throw new IllegalArgumentException("No definitive original outcome");}
}
