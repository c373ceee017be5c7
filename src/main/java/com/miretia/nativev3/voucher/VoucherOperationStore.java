/*
 * Keeps at most one durable voucher operation marker per owner uid, so a publish or cancel whose
 * result is unknown is not started twice. The publishing, cancelling and beginV5 methods each
 * write a marker only when pending() finds none, and save reads the marker back before returning.
 * A v5 marker is cleared by resolveReceipt after a matching receipt is stored. Any other marker is
 * cleared by archive once a quote shows the trade it describes. Every public mutator and pending()
 * lock on the class object, so all instances share one lock whatever their uid.
 */
package com.miretia.nativev3.voucher;

import android.content.Context;

import com.miretia.nativev3.rights.OriginalFinancialReceipt;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONObject;

/** Durable idempotency marker: unknown remains until it is archived or resolved. */
public final class VoucherOperationStore {
  private final String uid;
  private final Context context;
  private final SupportTextDraftStore store;
  public VoucherOperationStore(Context c, String uid) {
    this.uid=uid;
    context=c.getApplicationContext();
    store=new SupportTextDraftStore(c,uid,"original_voucher_operations");
  }

  public JSONObject pending() throws Exception {
    synchronized(VoucherOperationStore.class){
      JSONObject o=store.load();
      if(o.length()>0){
        // A stored marker for another uid, or in any state other than unknown, throws rather than
        // being returned or replaced.
        if(!uid.equals(o.getString("owner_uid"))||!"unknown".equals(o.getString("state")))
          throw new IllegalStateException("Original marker");
        String op=o.getString("operation");
        if(op.equals("publish")){
          // Exact key counts: a publish marker has owner_uid, state, operation, quantity and
          // request_key (5), and v5 adds schema and client_request_id (7). A cancel marker has 4
          // keys, or 6 in v5, so any extra or missing key is rejected.
          if(o.length()!=(isV5(o)?7:5))throw new IllegalStateException("Original marker");
          // The contract calls re-check the stored values; their return values are discarded.
          VoucherOperationContract.key(o.getString("request_key"),uid);
          VoucherOperationContract.money(o.getString("quantity"));
        }else if(op.equals("cancel")){
          if(o.length()!=(isV5(o)?6:4))throw new IllegalStateException("Original marker");
          VoucherOperationContract.id(o.getString("trade_id"));
        }else throw new IllegalStateException("Original operation");
        // The v5 id must be lf5-, this uid, a dash and 32 lowercase hex digits, the form beginV5
        // builds from a dashless UUID.
        if(isV5(o)&&!o.getString("client_request_id").matches("lf5-"+uid+"-[a-f0-9]{32}"))
          throw new IllegalStateException("Original request key");
      }
      return o;
    }
  }
  /**
   * The nested lock in pending() is the same monitor, and Java monitors are reentrant, so the
   * check and the write run as one step.
   */
  public void publishing(String quantity) throws Exception {
    synchronized(VoucherOperationStore.class){
      if(pending().length()>0)throw new IllegalStateException("Original pending");
      save(new JSONObject().put("owner_uid",uid).put("state","unknown")
          .put("operation","publish").put("quantity",VoucherOperationContract.money(quantity))
          .put("request_key","v31-sell-"+uid+"-"+UUID.randomUUID().toString().replace("-","")));
    }
  }
  /**
   * Writes a marker in the older format; the id is stored in whatever form
   * VoucherOperationContract.id returns.
   */
  public void cancelling(String id) throws Exception {
    synchronized(VoucherOperationStore.class){
      if(pending().length()>0)throw new IllegalStateException("Original pending");
      save(new JSONObject().put("owner_uid",uid).put("state","unknown")
          .put("operation","cancel").put("trade_id",VoucherOperationContract.id(id)));
    }
  }
  private void save(JSONObject object) throws Exception {
    // The marker must read back identically before it counts as stored.
    store.save(object);
    if(!object.toString().equals(store.load().toString()))
      throw new IllegalStateException("Original marker not durable");
  }
  public static boolean isV5(JSONObject o){
    return "miretia-original-financial-local-v5".equals(o.optString("schema"));
  }
  /**
   * The id argument carries the quantity for publish and the trade id for cancel.
   * client_request_id and request_key come from two separate random UUIDs.
   */
  public void beginV5(String operation,String id) throws Exception {
    synchronized(VoucherOperationStore.class){
      if(pending().length()>0)throw new IllegalStateException("Original pending");
      JSONObject v=new JSONObject()
          .put("owner_uid",uid).put("state","unknown").put("operation",operation)
          .put("schema","miretia-original-financial-local-v5")
          .put("client_request_id","lf5-"+uid+"-"+UUID.randomUUID().toString().replace("-",""));
      if(operation.equals("publish")) v.put("quantity",VoucherOperationContract.money(id))
          .put("request_key","v31-sell-"+uid+"-"+UUID.randomUUID().toString().replace("-",""));
      else if(operation.equals("cancel")) v.put("trade_id",VoucherOperationContract.id(id));
      else throw new IllegalArgumentException("Original operation");
      save(v);
    }
  }
  /**
   * The expected object must serialize identically to the current marker, so a caller can only
   * resolve the exact marker it read. The fingerprint passes empty strings for fields the
   * operation lacks, such as trade_id for a publish.
   */
  public void resolveReceipt(JSONObject expected,JSONObject receipt) throws Exception {
    synchronized(VoucherOperationStore.class){
      JSONObject p=pending();
      if(!isV5(p)||!p.toString().equals(expected.toString()))
        throw new IllegalStateException("Original request changed");
      String rid=p.getString("client_request_id"),operation="voucher_"+p.getString("operation");
      OriginalFinancialReceipt.validate(receipt,uid,rid,operation,
          OriginalFinancialReceipt.fingerprint(uid,operation,p.optString("quantity",""),
          p.optString("request_key",""),p.optString("trade_id","")));
      SupportTextDraftStore rs=new SupportTextDraftStore(
          context,uid,"financial_v5_receipt_"+rid.substring(rid.length()-32));
      rs.save(receipt);
      if(!receipt.toString().equals(rs.load().toString()))
        throw new IllegalStateException("Original receipt not durable");
      // The receipt is stored before the pending marker is cleared.
      store.clear();
      // Reading back empty is the only proof accepted that the clear took effect.
      if(store.load().length()!=0)throw new IllegalStateException("Original pending clear unknown");
    }
  }
  public boolean archive(JSONObject expected,VoucherOperationContract.Quote quote) throws Exception {
    synchronized(VoucherOperationStore.class){
      JSONObject p=pending();
      // Returns false and changes nothing when there is no marker, when the marker is v5 (those
      // resolve through receipts), or when the marker differs from expected.
      if(p.length()==0||isV5(p)||!p.toString().equals(expected.toString()))return false;
      if(p.getString("operation").equals("publish")){
        JSONObject m=quote.data.optJSONObject("matched_trade");
        if(m==null||!p.getString("request_key").equals(m.optString("request_key"))
           ||new BigDecimal(p.getString("quantity")).compareTo(new BigDecimal(m.getString("quantity")))!=0)return false;
      }else{
        JSONObject s=quote.data.optJSONObject("selected_trade");
        // A cancel counts as done only when the selected trade has the same id and the status
        // cancelled.
        if(s==null||!p.getString("trade_id").equals(s.optString("id"))||!"cancelled".equals(s.optString("status")))return false;
      }
      store.clear();
      if(store.load().length()!=0)throw new IllegalStateException("Original archive unknown");
      return true;
    }
  }
}
