/*
 * Checks server responses that recover an original payment QR attach before the app accepts them.
 * completed turns the body into a plain map for QrRecoveryBinding.verifyAttached, then requires
 * the receipt's flags to show a write with no order or asset changes, and passes the receipt
 * fields to PaymentProof.confirm. retired runs only the binding check. same compares two intents
 * field by field.
 */
package com.miretia.nativev3.payment;

import com.miretia.nativev3.paymentqr.QrRecoveryBinding;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentQrRecovery {
    private PaymentQrRecovery(){}

    /**
     * Replaces JSONObject.NULL with Java null so the binding sees JSON nulls as null. Nested
     * objects and arrays stay as JSON types.
     */
    private static Map<String,Object> map(JSONObject value) throws JSONException {
        Map<String,Object> out=new HashMap<>();
        Iterator<String> it=value.keys();
        while(it.hasNext()){String key=it.next();Object item=value.get(key);out.put(key,item==JSONObject.NULL?null:item);}
        return out;
    }

    public static JSONObject completed(PaymentIntent intent, JSONObject body) throws Exception {
        QrRecoveryBinding.verifyAttached(intent,map(body));
        JSONObject receipt=body.getJSONObject("receipt");
        // All three flags must be real Booleans. A missing flag, or the string "true", fails
        // because opt returns null or a String.
        if(!Boolean.TRUE.equals(receipt.opt("write_performed"))||!Boolean.FALSE.equals(receipt.opt("orders_changed"))||!Boolean.FALSE.equals(receipt.opt("asset_operations_performed")))throw new JSONException("Original attach result required");
        PaymentProof.confirm(intent,receipt.optString("schema"),receipt.optString("owner_uid"),receipt.optString("request_id"),true,receipt.optString("operation"),receipt.optString("expected_revision"),receipt.optString("committed_revision"),null,null);
        return receipt;
    }

    public static void retired(PaymentIntent intent, JSONObject body) throws Exception {
        QrRecoveryBinding.verify(intent,map(body));
    }

    /**
     * Returns false when either side is null.
     */
    public static boolean same(PaymentIntent left, PaymentIntent right){
        return left!=null&&right!=null&&left.uid.equals(right.uid)&&left.key.equals(right.key)&&left.revision.equals(right.revision)&&left.operation.equals(right.operation)&&left.fields.equals(right.fields);
    }
}
