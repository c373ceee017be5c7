/*
 * Renders the caller's own hotdrama account, wallet and record counts, read from
 * api_account_v3.php with own_hotdrama_rights. contract throws on any schema, owner, source, hash,
 * side-effect or value-shape mismatch before anything is drawn. load then shows either an unlinked
 * notice or the wallet fields and counts. Pausing wipes the content and marks the page concealed,
 * and resuming reloads when a session capture exists.
 */
package com.miretia.nativev3.ui.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class HotdramaRightsPage extends RightsScreen{
 private static final String[] FIELDS={"permanent_weight","burnable_weight","frozen_weight","voucher_balance","voucher_frozen","cash_balance"};
 /**
  * LABELS pairs with FIELDS by index, since load reads LABELS[i] for FIELDS[i]. Both arrays must
  * keep the same length and order.
  */
 private static final String[] LABELS={"原永久权重","原燃烧权重","原冻结权重","原购物券余额","原购物券冻结","原现金账户数值"}; private boolean concealed;
 /**
  * Returns a page only for one of the four listed routes; any other path gives null.
  */
 public static HotdramaRightsPage create(String path){ return Arrays.asList("hotdrama-original-records","legacy-pages-apps-hotdrama-data","pages/apps/hotdrama-data","/pages/apps/hotdrama-data").contains(path)?new HotdramaRightsPage():null; }
 @Override protected String title(){ return "本人热剧原记录"; } private static String exact(JSONObject o,String k)throws JSONException{Object v=o.get(k);if(!(v instanceof String)) throw new JSONException("original string missing");return(String)v;}
 /**
  * Uses r.get for read_only, so a missing key throws instead of quietly failing the equals.
  */
 static void contract(JSONObject r,String uid)throws JSONException{ if(!"miretia-native-hotdrama-rights-v1".equals(exact(r,"schema"))||!uid.equals(exact(r,"owner_uid"))||!"original_hotdrama_sqlite".equals(exact(r,"source"))||!"e83368e5063ae258827472858995d682417192e72b890f80f144f28d04f1f429".equals(exact(r,"source_sha256"))||!Boolean.TRUE.equals(r.get("read_only"))||!"sqlite_original_numeric_text_with_storage_type".equals(exact(r,"numeric_semantics"))) throw new JSONException("hotdrama source mismatch");
   // Each listed flag must be present and exactly false; a missing key throws from get.
   for(String k:new String[]{"asset_operations_performed","wallet_created","merge_performed","conversion_performed","settlement_performed","cash_receipt_verified","mhot_balance_merged","decimal_ledger_precision_verified"})if(!Boolean.FALSE.equals(r.get(k)))throw new JSONException("unexpected interpretation or side effect");
   // When link_verified is false, account, wallet and stats must all be present and JSON null, and
   // contract returns early without further checks.
   if(!(r.get("link_verified") instanceof Boolean) || !r.has("account") || !r.has("wallet") || !r.has("stats")) throw new JSONException("source presence incomplete"); if(!r.getBoolean("link_verified")){ if(!r.isNull("account")||!r.isNull("wallet")||!r.isNull("stats")) throw new JSONException("unlinked account must stay unknown"); return; }
   JSONObject a=r.getJSONObject("account"); exact(a,"status"); exact(a,"account_origin"); if(!(a.get("merged") instanceof Boolean)) throw new JSONException("merge state missing");
   // Each wallet field names its storage. A storage of "null" needs a JSON null value. Otherwise
   // the storage must be real or integer, and the value must be number text of at most 64
   // characters. For example, "-0.5" and "1e10" pass, while "01" and "+2" fail. updated_at must
   // exist and be null or a string.
   if(!r.isNull("wallet")){JSONObject w=r.getJSONObject("wallet");if(!w.has("updated_at")||!w.isNull("updated_at")&&!(w.get("updated_at")instanceof String))throw new JSONException("source time missing");JSONObject f=w.getJSONObject("fields");for(String k:FIELDS){JSONObject n=f.getJSONObject(k);String s=exact(n,"storage");if(!n.has("value"))throw new JSONException("source value missing");if("null".equals(s)){if(!n.isNull("value"))throw new JSONException("source null mismatch");continue;}String v=exact(n,"value");if(!Arrays.asList("real","integer").contains(s)||v.length()>64||!v.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))throw new JSONException("source number invalid");}}
   // Counts are non-negative integers of 1 to 19 digits with no leading zeros. stats is required
   // even when wallet is null.
   JSONObject s=r.getJSONObject("stats");for(String k:new String[]{"orders","ads","ledger","active_addresses"})if(!exact(s,k).matches("0|[1-9][0-9]{0,18}"))throw new JSONException("source count invalid");}
 /**
  * contract runs before clear, so nothing is removed or drawn unless the response validates. The
  * uid comes from the session capture at the moment the reply is handled. A null field value shows
  * a fixed label instead of zero.
  */
 @Override protected void load(){ read("api_account_v3.php","own_hotdrama_rights",Collections.emptyMap(),r->{contract(r,host().runtime().sessions.capture().stamp.uid);clear();if(!r.getBoolean("link_verified")){empty("未查到与本人热爱账号唯一对应的热剧原账号");hint("未创建账号或钱包，也未把缺失数据显示为零。请通过本人反馈补充核对材料。");return;} if(r.getJSONObject("account").getBoolean("merged"))hint("原账号有合并记录；本页只展示这一原账号的数据，未读取合并目标账号。");if(!r.isNull("wallet")){JSONObject w=r.getJSONObject("wallet");JSONObject f=w.getJSONObject("fields");LinearLayout m=card();for(int i=0;i<FIELDS.length;i++){JSONObject x=f.getJSONObject(FIELDS[i]);fact(m,LABELS[i],x.isNull("value")?"未返回":x.getString("value"));}fact(m,"原更新时间",text(w,"updated_at"));}else empty("已对应本人原账号，但未查到原钱包记录");JSONObject s=r.getJSONObject("stats");LinearLayout m=card();fact(m,"本人原订单数量",s.getString("orders"));fact(m,"本人广告原记录数量",s.getString("ads"));fact(m,"本人原流水数量",s.getString("ledger"));fact(m,"本人有效地址记录数量",s.getString("active_addresses"));hint("以上为热剧独立原账本，未与热爱 MHOT 钱包合并。数值按原 SQLite 存储读取，不作为定点财务对账、可提收益或实际到账证明。本次未兑换、合并、结算或修改任何资产。");});}
 @Override public View onCreateView(LayoutInflater i,ViewGroup c,Bundle s){concealed=false;return super.onCreateView(i,c,s);}
 /**
  * Bumps generation, resets requesting, drops content and any pending retry, and sets concealed so
  * that onResume knows to reload.
  */
 @Override public void onPause(){generation++;requesting=false;if(content!=null)content.removeAllViews();if(state!=null)state.setText("返回后重新读取本人记录");clearRetry();concealed=true;super.onPause();}
 /**
  * Reloads only after onPause has concealed the page. Because onCreateView resets concealed, the
  * first resume after view creation does not load here.
  */
 @Override public void onResume(){super.onResume();if(concealed&&content!=null){concealed=false;if(host().runtime().sessions.capture()!=null)load();else state.setText("请重新登录后查看本人记录");}}
}
