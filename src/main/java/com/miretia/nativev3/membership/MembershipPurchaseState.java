/*
 * Records one membership purchase step per user whose outcome is still unknown, so that a create
 * or a payment is not repeated blindly. creating saves a create_unknown record. paying saves a
 * pay_unknown record that carries the order id. paid deletes the record once the same order comes
 * back paid in TOKEN. pending checks the stored record again on every read and throws on any
 * malformed record or one owned by another uid. That throw also stops creating, paying and paid,
 * because each of them calls pending first.
 */
package com.miretia.nativev3.membership;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public final class MembershipPurchaseState {
  private final String uid;
  private final SupportTextDraftStore store;

  public MembershipPurchaseState(Context context, String uid) {
    this.uid = uid;
    // The record lives under this uid and a fixed name, so each user has at most one stored
    // record.
    store = new SupportTextDraftStore(context, uid, "original_membership_purchase");
  }

  /** Reads and tightly validates the Original confirmation record before any creation or payment. */
  public JSONObject pending() throws Exception {
    // The lock is the class object, not the instance, so instances for different users also wait
    // on each other. creating, paying and paid call pending while holding it, which works because
    // Java monitors are reentrant.
    synchronized (MembershipPurchaseState.class) {
      JSONObject draft = store.load();
      // An empty object means nothing is pending, and callers test for it with length() == 0.
      if (draft.length() == 0) return draft;
      // A marker must be exactly 32 lowercase hex characters, which is what marker() stores: a
      // random UUID with its dashes removed.
      if (!uid.equals(draft.optString("owner_uid")) ||
          !Arrays.asList("create_unknown", "pay_unknown").contains(draft.optString("phase")) ||
          !draft.optString("marker").matches("[a-f0-9]{32}")) {
        throw new IllegalStateException("原订阅操作记录需核对");
      }
      // The return values are discarded, so these calls matter here only through any exception
      // they raise.
      MembershipPurchaseContract.planKey(draft.getString("plan_key"));
      MembershipPurchaseContract.money(draft.getString("amount_token"));
      MembershipPurchaseContract.mode(draft.getString("mode"));
      // The order id is checked only in the pay phase, because creating stores the placeholder
      // "0".
      if (draft.getString("phase").equals("pay_unknown")) MembershipPurchaseContract.id(draft.getString("order_id"));
      return draft;
    }
  }

  /**
   * Every stored value passes through the same contract methods that pending uses, so a record
   * saved here will pass those checks when read back. The random marker tells one attempt from
   * another.
   */
  private JSONObject marker(String phase, String key, String mode, String amount, String order) throws Exception {
    return new JSONObject()
        .put("owner_uid", uid).put("phase", phase).put("marker", UUID.randomUUID().toString().replace("-", ""))
        .put("plan_key", MembershipPurchaseContract.planKey(key))
        .put("mode", MembershipPurchaseContract.mode(mode))
        .put("amount_token", MembershipPurchaseContract.money(amount)).put("order_id", order);
  }

  /** Persists the create marker; refuses while an earlier operation still awaits reconciliation. */
  public void creating(MembershipPurchaseContract.Plan plan) throws Exception {
    synchronized (MembershipPurchaseState.class) {
      // Any pending record, including one in the pay phase, blocks a new create.
      if (pending().length() != 0) throw new IllegalStateException("上次订阅操作待核对，不重复创建");
      save(marker("create_unknown", plan.key, plan.mode, plan.amount, "0"));
    }
  }

  /** Persists the payment marker for the exact Original order, or accepts a retry of the same order. */
  public void paying(MembershipPurchaseContract.Order order) throws Exception {
    synchronized (MembershipPurchaseState.class) {
      JSONObject pending = pending();
      // The currency is checked before the pending state, so even a retry of the same order is
      // refused unless the currency is TOKEN.
      if (!order.currency.equals("TOKEN")) throw new IllegalStateException("原订单币种不允许通用卡支付");
      // For a retry, amounts are compared as BigDecimal values, so "10" and "10.00" match. The
      // method returns without saving, so the original marker is kept.
      if (pending.length() != 0 && pending.optString("phase").equals("pay_unknown")) {
        if (!order.id.equals(pending.optString("order_id")) || !order.key.equals(pending.optString("plan_key")) ||
            !order.mode.equals(pending.optString("mode")) ||
            new BigDecimal(order.amount).compareTo(new BigDecimal(pending.optString("amount_token"))) != 0) {
          throw new IllegalStateException("上次原订单付款待核对，不能换单支付");
        }
        return;
      }
      // This point is reached when nothing is pending or the record is create_unknown. In the
      // second case the create record is overwritten by the pay record.
      if (!order.status.equals("pending")) throw new IllegalStateException("原订单状态不允许本次支付");
      save(marker("pay_unknown", order.key, order.mode, order.amount, order.id));
    }
  }

  private void save(JSONObject draft) throws Exception {
    store.save(draft);
    // The record is reloaded and its JSON text compared with what was written. A mismatch throws,
    // so the caller never proceeds on a record that may not have been stored.
    if (!draft.toString().equals(store.load().toString())) throw new IllegalStateException("原订阅操作未确认持久保存");
  }

  /** Clears the payment marker once the exact order is reported paid in TOKEN. */
  public boolean paid(MembershipPurchaseContract.Order order) throws Exception {
    synchronized (MembershipPurchaseState.class) {
      JSONObject pending = pending();
      // If any check fails, for example a create_unknown record or a different order id, the
      // record is left as it is and the method returns false.
      boolean reconciled = pending.length() != 0 && pending.optString("phase").equals("pay_unknown") &&
          order.id.equals(pending.optString("order_id")) && order.key.equals(pending.optString("plan_key")) &&
          order.mode.equals(pending.optString("mode")) &&
          new BigDecimal(order.amount).compareTo(new BigDecimal(pending.optString("amount_token"))) == 0 &&
          order.status.equals("paid") && order.currency.equals("TOKEN");
      if (!reconciled) return false;
      store.clear();
      // The record is reloaded after clearing, so an unconfirmed delete throws instead of
      // returning true.
      if (store.load().length() != 0) throw new IllegalStateException("原已付订单归档未确认");
      return true;
    }
  }
}
