/*
 * Checks JSON responses that describe the caller's own affiliate orders and shop buyer orders, and
 * turns each accepted row into an immutable Affiliate or Buyer object. Any shape, owner, scope,
 * sort or cursor mismatch throws JSONException. Each page or detail entry point first checks the
 * envelope flags (affiliateFlags or buyerFlags, through common, flag and bool). It then builds
 * each row, which checks its own fields, and finally validates ordering and the next cursor
 * against the last row. The static helpers keep no state, so calls can come in any order.
 */
package com.miretia.nativev3.domain;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnCommerceOrders {
  private OwnCommerceOrders(){}
  /**
   * Accepts only a JSON string, never a number. It must be 1 to 20 digits with no leading zero,
   * and "0" passes only when allowZero is set. At 20 digits a plain string comparison is enough
   * because both strings have the same length, so "18446744073709551616" (one past the unsigned
   * 64-bit maximum) is rejected and "007" fails the pattern.
   */
  public static String id(Object value, boolean allowZero) throws JSONException{
    if(!(value instanceof String)) throw new JSONException("Original id must be exact string");
    String s=(String)value;
    if(allowZero && s.equals("0"))return s;
    if(!s.matches("[1-9][0-9]{0,19}")||(s.length()==20&&s.compareTo("18446744073709551615")>0))throw new JSONException("Original id invalid");
    return s;
  }
  /**
   * A missing key always throws. JSON null becomes Java null only when nullable is set. Numbers
   * and booleans are rejected rather than converted to text.
   */
  static String str(JSONObject o,String k,boolean nullable)throws JSONException{
    if(!o.has(k))throw new JSONException("Original field absent");
    Object v=o.get(k);
    if(nullable&&v==JSONObject.NULL)return null;
    if(!(v instanceof String))throw new JSONException("Original field type invalid");
    return (String)v;
  }
  /**
   * Requires a real JSON boolean, so the string "true" is rejected; o.get also throws when the key
   * is absent.
   */
  static boolean bool(JSONObject o,String k)throws JSONException{
    Object v=o.get(k);
    if(!(v instanceof Boolean))throw new JSONException("Original flag invalid");
    return (Boolean)v;
  }
  /**
   * Amounts may be JSON null. Any failure from DecimalAmount.parse is rethrown as JSONException,
   * and the original string is returned unchanged rather than the parsed value.
   */
  static String amount(JSONObject o,String k)throws JSONException{
    String v=str(o,k,true);
    if(v!=null){try{DecimalAmount.parse(v);}catch(Exception e){throw new JSONException("Original amount not decimal string");}}
    return v;
  }
  /**
   * Checks only the fixed-width "yyyy-MM-dd HH:mm:ss" shape, not the digit ranges, so a month of
   * 13 still passes.
   */
  static String date(JSONObject o,String k,boolean nullable)throws JSONException{
    String v=str(o,k,nullable);
    if(v!=null&&!v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"))throw new JSONException("Original date type invalid");
    return v;
  }
  /**
   * Throws when the required flag is absent, not boolean, or holds the opposite value.
   */
  static void flag(JSONObject o,String k,boolean v)throws JSONException{if(bool(o,k)!=v)throw new JSONException("Original operation scope invalid");}
  static void common(JSONObject o,String scope,String namespace)throws JSONException{
    flag(o,"read_only",true);
    if(!scope.equals(str(o,"scope",false))||!namespace.equals(str(o,"namespace",false)))throw new JSONException("Original book namespace mismatch");
    flag(o,"all_original_statuses_included",true);
  }
  /**
   * The currency must be present as JSON null and explicitly marked unverified.
   */
  static void affiliateFlags(JSONObject o)throws JSONException{
    common(o,"own_all_original_affiliate_orders","affiliate_order");
    flag(o,"monthly_subset",false);flag(o,"settlement_or_sync_performed",false);
    flag(o,"payment_or_asset_operation_performed",false);
    flag(o,"rebate_is_bank_receipt",false);
    if(o.get("currency")!=JSONObject.NULL)throw new JSONException("Affiliate currency not verified");
    flag(o,"currency_verified",false);
  }
  static void buyerFlags(JSONObject o)throws JSONException{
    common(o,"own_original_shop_buyer_orders","shop_buyer_order");
    for(String k:new String[]{"new_business_open","sale_payment_refund_or_receive_performed","asset_operation_performed","bank_receipt_verified","delivery_fields_in_list"})flag(o,k,false);
  }
  /**
   * The envelope is checked before the row is built, and the row id must equal the id that was
   * requested.
   */
  public static Affiliate affiliateDetail(JSONObject o,String owner,String selected)throws JSONException{
    affiliateFlags(o);Affiliate out=new Affiliate(o.getJSONObject("order"),owner);if(!out.id.equals(selected))throw new JSONException("Selected affiliate id mismatch");return out;
  }
  /**
   * The private_fields_revealed flag must match the request, and the row is built in detail mode,
   * so its delivery block is required.
   */
  public static Buyer buyerDetail(JSONObject o,String owner,String selected,boolean reveal)throws JSONException{
    buyerFlags(o);if(bool(o,"private_fields_revealed")!=reveal)throw new JSONException("Buyer private scope mismatch");
    Buyer out=new Buyer(o.getJSONObject("order"),owner,true,reveal);if(!out.id.equals(selected))throw new JSONException("Selected buyer id mismatch");return out;
  }
  /**
   * Returns true when left belongs after right in a list ordered by paid_at descending with nulls
   * last, then by numeric id descending. Date strings compare correctly because the checked format
   * is fixed width. Ids use BigInteger, so id 9 sorts after id 10 even though "9" > "10" as
   * strings. Equal paid_at and equal id give false.
   */
  public static boolean older(Affiliate left,Affiliate right){
    if(left.paidAt==null&&right.paidAt!=null)return true;
    if(left.paidAt!=null&&right.paidAt==null)return false;
    if(left.paidAt!=null){int c=left.paidAt.compareTo(right.paidAt);if(c!=0)return c<0;}
    return new BigInteger(left.id).compareTo(new BigInteger(right.id))<0;
  }
  /**
   * page_size must be stored as an Integer equal to 30, so 30 held as a Long or a string fails.
   * The sort label must match exactly, and the page may hold at most 30 rows.
   */
  private static void paging(JSONObject o,String sort)throws JSONException{
    if(!(o.get("page_size") instanceof Integer)||o.getInt("page_size")!=30||!sort.equals(str(o,"sort",false))||o.getJSONArray("items").length()>30)throw new JSONException("Original page bounds invalid");
  }
  /**
   * When more rows exist, next_before must be a valid nonzero id equal to the last row's id, so an
   * empty page that claims more rows throws. Otherwise next_before must be JSON null.
   */
  private static String next(JSONObject o,boolean more,String lastId)throws JSONException{
    Object value=o.get("next_before");
    if(more){if(lastId==null||!lastId.equals(id(value,false)))throw new JSONException("Original cursor does not name last row");return lastId;}
    if(value!=JSONObject.NULL)throw new JSONException("Unexpected terminal cursor");return null;
  }

  /**
   * toString returns a fixed label, so order values never appear in string conversions.
   */
  public static final class Affiliate{
    public final String id,owner,number,platform,title,image,shop,payAmount,rebate,status,statusText,rebateState,paidAt,receivedAt,settledAt,createdAt,updatedAt;
    public Affiliate(JSONObject o,String expectedOwner)throws JSONException{
      id=id(o.get("id"),false);owner=id(o.get("user_id"),false);
      if(!owner.equals(expectedOwner)||!"affiliate_order".equals(str(o,"namespace",false)))throw new JSONException("Foreign affiliate original");
      number=str(o,"order_no",false);platform=str(o,"platform",false);title=str(o,"title",false);image=str(o,"image",false);shop=str(o,"shop_name",false);
      payAmount=amount(o,"pay_amount");rebate=amount(o,"user_rebate");status=str(o,"status",false);statusText=str(o,"status_text",false);rebateState=str(o,"rebate_state",false);
      // A status of "settled" requires rebate state "settled", "refund" or "invalid" requires
      // "invalid", and any other status, such as "paid", requires "estimated".
      String expectedRebate=status.equals("settled")?"settled":(Arrays.asList("refund","invalid").contains(status)?"invalid":"estimated");
      if(!expectedRebate.equals(rebateState))throw new JSONException("Original rebate state mismatch");
      paidAt=date(o,"paid_at",true);receivedAt=date(o,"received_at",true);settledAt=date(o,"settled_at",true);createdAt=date(o,"created_at",false);updatedAt=date(o,"updated_at",false);
      // has() is true even when a key holds JSON null, so any listed key rejects the row whatever
      // its value.
      for(String key:new String[]{"raw_json","tracking_id","commission_amount","promoter_commission","region_commission","receiver_phone"})if(o.has(key))throw new JSONException("Unreviewed private affiliate field");
    }
    @Override public String toString(){return "AffiliateOriginal[redacted]";}
  }

  public static final class AffiliatePage{
    public final List<Affiliate> items;public final boolean hasMore;public final String next;
    public AffiliatePage(JSONObject o,String owner)throws JSONException{
      affiliateFlags(o);paging(o,"original_paid_at_desc_numeric_id_desc_null_last");JSONArray r=o.getJSONArray("items");List<Affiliate> rows=new ArrayList<>();Affiliate previous=null;Set<String>ids=new HashSet<>();
      // Each row must have a new id and must sort strictly after the previous row under older.
      for(int i=0;i<r.length();i++){Affiliate a=new Affiliate(r.getJSONObject(i),owner);if(!ids.add(a.id)||(previous!=null&&!older(a,previous)))throw new JSONException("Affiliate original sort invalid");rows.add(a);previous=a;}
      items=Collections.unmodifiableList(rows);hasMore=bool(o,"has_more");next=OwnCommerceOrders.next(o,hasMore,items.isEmpty()?null:items.get(items.size()-1).id);
    }
  }

  /**
   * The detail flag decides whether a delivery block must be present (detail) or absent (list
   * rows).
   */
  public static final class Buyer{
    public final String id,owner,number,shopId,productId,total,currency,status,createdAt,paidAt,shippedAt,completedAt,currentProduct,currentShop,currentShopStatus;
    public final int quantity;public final boolean productFound,shopFound,deliveryRevealed,deliveryAvailable;private final Map<String,String>delivery;
    public Buyer(JSONObject o,String ownerId,boolean detail,boolean revealExpected)throws JSONException{
      id=id(o.get("id"),false);owner=id(o.get("buyer_user_id"),false);
      if(!owner.equals(ownerId)||!"shop_buyer_order".equals(str(o,"namespace",false)))throw new JSONException("Foreign buyer original");
      // Shop and product ids may be "0". Quantity must be an Integer or a Long inside the signed
      // 32-bit range, so a Double or an out-of-range Long is rejected before the narrowing cast.
      number=str(o,"order_no",false);shopId=id(o.get("shop_id"),true);productId=id(o.get("product_id"),true);Object rawQuantity=o.get("quantity");if(!(rawQuantity instanceof Integer||rawQuantity instanceof Long))throw new JSONException("Original quantity not signed32");long longQuantity=((Number)rawQuantity).longValue();if(longQuantity<Integer.MIN_VALUE||longQuantity>Integer.MAX_VALUE)throw new JSONException("Original quantity not signed32");quantity=(int)longQuantity;total=amount(o,"total_price");currency=str(o,"currency",false);status=str(o,"status",false);
      createdAt=date(o,"created_at",false);paidAt=date(o,"paid_at",true);shippedAt=date(o,"shipped_at",true);completedAt=date(o,"completed_at",true);currentProduct=str(o,"current_product_title",true);currentShop=str(o,"current_shop_name",true);currentShopStatus=str(o,"current_shop_status",true);productFound=bool(o,"original_product_found");shopFound=bool(o,"original_shop_found");flag(o,"linked_titles_are_current_not_purchase_snapshot",true);
      // When the original product or shop was not found, its current title and status must be
      // null.
      if(!productFound&&currentProduct!=null||!shopFound&&(currentShop!=null||currentShopStatus!=null))throw new JSONException("Missing original link cannot invent current title");
      // These keys are rejected at row level in both modes; receiver and tracking data are
      // accepted only inside delivery.fields.
      for(String key:new String[]{"receiver_name","receiver_phone","receiver_address","tracking_number","seller_user_id","request_id","specialist_commission_amount"})if(o.has(key))throw new JSONException("Private buyer field outside selected record");
      Map<String,String> fields=new LinkedHashMap<>();boolean revealed=false,available;
      if(detail){JSONObject d=o.getJSONObject("delivery");revealed=bool(d,"revealed");if(revealed!=revealExpected)throw new JSONException("Private field reveal differs from request");
        // With exactly four keys and all four names read as strings, no extra key can slip in. A
        // revealed block is always reported as available.
        if(revealed){JSONObject f=d.getJSONObject("fields");if(f.length()!=4)throw new JSONException("Unexpected private fields");for(String k:new String[]{"receiver_name","receiver_phone","receiver_address","tracking_number"})fields.put(k,str(f,k,false));available=true;}
        else{available=bool(d,"available");if(d.get("fields")!=JSONObject.NULL)throw new JSONException("Private fields not masked");}
      }else{if(o.has("delivery"))throw new JSONException("Private delivery must not appear in list");available=false;}
      // The map keeps insertion order and is read-only. It stays empty unless delivery was
      // revealed.
      deliveryRevealed=revealed;deliveryAvailable=available;delivery=Collections.unmodifiableMap(fields);
    }
    public Map<String,String>revealedDelivery(){return delivery;} 
    @Override public String toString(){return "BuyerOriginal[redacted]";}
  }

  public static final class BuyerPage{
    public final List<Buyer> items;public final boolean hasMore;public final String next;
    public BuyerPage(JSONObject o,String owner)throws JSONException{
      buyerFlags(o);paging(o,"original_numeric_id_desc");JSONArray r=o.getJSONArray("items");List<Buyer> rows=new ArrayList<>();String previous=null;Set<String>ids=new HashSet<>();
      // List rows are built without delivery. Ids must fall strictly by numeric value, so "100"
      // followed by "99" passes and a repeated or rising id throws.
      for(int i=0;i<r.length();i++){Buyer b=new Buyer(r.getJSONObject(i),owner,false,false);if(!ids.add(b.id)||(previous!=null&&new BigInteger(b.id).compareTo(new BigInteger(previous))>=0))throw new JSONException("Buyer original sort invalid");rows.add(b);previous=b.id;}
      items=Collections.unmodifiableList(rows);hasMore=bool(o,"has_more");next=OwnCommerceOrders.next(o,hasMore,items.isEmpty()?null:items.get(items.size()-1).id);
    }
  }
}
