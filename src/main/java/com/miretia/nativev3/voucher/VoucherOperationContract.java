/*
 * Validates a JSON voucher-operation response and decides whether a sell quantity may be
 * published. The static checks accept decimal amounts, numeric ids and request keys by pattern,
 * and throw IllegalArgumentException on a mismatch. Quote's constructor checks identity fields and
 * flags, then rules, wallet and trades, before storing the object. canPublish later reads the
 * stored wallet and rule amounts.
 */
package com.miretia.nativev3.voucher;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoucherOperationContract {
  public static final String SOURCE = "e83368e5063ae258827472858995d682417192e72b890f80f144f28d04f1f429";
  /**
   * Up to eleven integer digits with no leading zero, plus one to four optional decimals, so "0.5"
   * passes but "01" and "1." throw.
   */
  public static String money(String v){ if(v==null||!v.matches("(?:0|[1-9][0-9]{0,10})(?:\\.[0-9]{1,4})?"))throw new IllegalArgumentException("Original quantity"); return v; }
  /**
   * Positive integer of at most eighteen digits, with no leading zero.
   */
  public static String id(String v){ if(v==null||!v.matches("[1-9][0-9]{0,17}"))throw new IllegalArgumentException("Original trade"); return v; }
  /**
   * The value of a is placed into the pattern as is, followed by 32 lowercase hex characters.
   */
  public static String key(String v,String a){ if(v==null||!v.matches("v31-sell-"+a+"-[a-f0-9]{32}"))throw new IllegalArgumentException("Original own request"); return v; }
  /**
   * get throws on a missing key, and numbers or other non-strings are rejected rather than
   * converted.
   */
  private static String str(JSONObject o,String k) throws Exception{Object v=o.get(k); if(!(v instanceof String))throw new JSONException(k); return (String)v;}
  public static final class Quote { public final JSONObject data; public final String price,min,total; public final boolean ready;
    /**
     * Any mismatch throws before data is set. wallet may be JSON null, and items may hold at most
     * 30 entries.
     */
    public Quote(JSONObject o,String u,String k,String t) throws Exception{if(!"miretia-original-voucher-operation-v1".equals(str(o,"schema"))||!u.equals(str(o,"owner_uid"))||!SOURCE.equals(str(o,"source_sha256"))||!k.equals(str(o,"request_key"))||!t.equals(str(o,"selected_trade_id"))||!Boolean.TRUE.equals(o.get("read_only"))||!Boolean.FALSE.equals(o.get("asset_operations_performed"))||!Boolean.FALSE.equals(o.get("expiry_processed"))||!Boolean.FALSE.equals(o.get("bank_receipt_verified")))throw new JSONException("Original proof");data=o;JSONObject r=o.getJSONObject("rules");price=money(str(r,"member_price"));min=money(str(r,"min_quantity"));total=money(str(r,"total_supply"));if(!(o.get("realname_verified") instanceof Boolean)||!(o.get("alipay_ready") instanceof Boolean))throw new JSONException("Original profile");ready=o.getBoolean("realname_verified")&&o.getBoolean("alipay_ready");Object wallet=o.get("wallet");if(wallet!=JSONObject.NULL){if(!(wallet instanceof JSONObject))throw new JSONException("Original wallet");JSONObject w=(JSONObject)wallet;money(str(w,"quantity"));money(str(w,"frozen_quantity"));}JSONArray items=o.getJSONArray("items");if(items.length()>30||!(o.get("has_more") instanceof Boolean))throw new JSONException("Original list");for(int i=0;i<items.length();i++)check(items.getJSONObject(i));for(String k2:new String[]{"matched_trade","selected_trade"})if(o.get(k2)!=JSONObject.NULL)check(o.getJSONObject(k2));}
    public void check(JSONObject q) throws Exception{id(str(q,"id"));if(!"member_listing".equals(str(q,"trade_type")))throw new JSONException("Original type");money(str(q,"quantity"));money(str(q,"unit_price"));money(str(q,"payable_amount"));str(q,"status");}
    /**
     * With quantity 10 and frozen 3, 7 is free, so q "8" fails. Any exception, including an
     * invalid q, yields false.
     */
    public boolean canPublish(String q){try{if(!ready||data.isNull("wallet"))return false;BigDecimal n=new BigDecimal(money(q)),f=new BigDecimal(data.getJSONObject("wallet").getString("quantity")).subtract(new BigDecimal(data.getJSONObject("wallet").getString("frozen_quantity")));return n.compareTo(new BigDecimal(min))>=0&&n.compareTo(new BigDecimal(total))<=0&&n.compareTo(f)<=0;}catch(Exception e){return false;}}
  }
}
