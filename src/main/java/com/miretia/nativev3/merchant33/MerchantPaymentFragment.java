/*
 * Lets a signed-in owner view and change one shop's merchant payment gateway setup, and browse its
 * receipts, through repository calls named gateways, get, configure, probe, enable, revoke and
 * reconciliation. load checks the shop arguments and opens a per-account, per-shop draft journal;
 * refresh fetches the gateway list and then the config, and draw renders them. A save is written
 * to the journal before it is submitted, so an unconfirmed result can be replayed with the same
 * request key. Each async call bumps generation and passes its value to current, and busy blocks a
 * second call while one is in flight.
 */
package com.miretia.nativev3.merchant33;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantPaymentFragment extends RightsScreen {
 /**
  * pending mirrors what the journal holds and is an empty object once a save is settled. gateways
  * and config come from the last refresh. live comes from the gateways response and decides
  * whether an enable button is offered.
  */
 private PublicLiveRepository repo; private SessionManager.Capture owner; private BusinessConfigDraft journal; private JSONObject config, pending; private JSONArray gateways; private String shop, type; private Spinner gateway, mode; private EditText merchant, secret; private LinearLayout receiptRows; private Button receiptMore; private boolean active, busy, live;
 /**
  * Copies the caller's bundle, so later changes to it do not reach this fragment. A null argument
  * becomes an empty bundle.
  */
 public static Fragment create(Bundle args){MerchantPaymentFragment f=new MerchantPaymentFragment();f.setArguments(args==null?new Bundle():new Bundle(args));return f;}
 @Override protected String title(){return "支付与收款";}
 // An operation's result only applies while the screen is shown, no newer operation started and the session is unchanged
 private boolean current(int op){return active&&isAdded()&&op==generation&&owner!=null&&host().runtime().sessions.current(owner);}
 @Override protected void load(){active=true;repo=PublicLiveRepository.shared(host());owner=host().runtime().sessions.capture();shop=scope().getString("shop_id","");type=scope().getString("shop_type","");
  // shop must be 1 to 19 digits with no leading zero, and type must be one of three known kinds.
  // Otherwise the screen sends the user to a store picker in payment-picker mode and passes
  // preferred_gateway through.
  if(owner==null)return;if(!shop.matches("[1-9][0-9]{0,18}")||!Arrays.asList("personal","store","brand").contains(type)){clear();state.setText("");Bundle b=new Bundle();b.putBoolean("payment_picker",true);b.putString("preferred_gateway",scope().getString("preferred_gateway",""));nav(card(),"选择我的店铺",null,"original-store-entry",b);return;}
  // The journal key joins uid, type and shop, so drafts never cross accounts or shops. If opening
  // or reading it throws, nothing is fetched and no secret can be submitted.
  try{journal=new BusinessConfigDraft(host().runtime().storageContext(),owner.stamp.uid,"merchant_payment_"+type+"_"+shop);pending=journal.load();}catch(Exception e){state.setText("安全存储不可用，未读取或提交密钥");return;}refresh();
 }
 private JSONObject scoped(){return PublicLiveRepository.object("shop_type",type,"shop_id",shop);}
 /**
  * An unbound reply has no config_id and must say configured=false explicitly, so {} fails. A
  * bound reply must echo this shop id and type, carry a 32-character lowercase hex config_id and a
  * revision above zero, and have a real Boolean enabled.
  */
 private boolean valid(JSONObject o){return o!=null&&(!o.has("config_id")?Boolean.FALSE.equals(o.opt("configured")):shop.equals(o.optString("shop_id"))&&type.equals(o.optString("shop_type"))&&o.optString("config_id").matches("[a-f0-9]{32}")&&o.optInt("revision")>0&&o.opt("enabled")instanceof Boolean);}
 /**
  * A refresh asked for while busy is dropped, not queued.
  */
 private void refresh(){if(busy)return;int op=++generation;busy=true;state.setText("正在读取…");
  repo.merchantPayment("gateways",new JSONObject(),(ok,unknown,d,code,request)->{if(!current(op))return;
   // With a matching preferred_gateway, only entries whose lowercased name and gateway_id text
   // contain one of the listed keywords are kept. busy stays true on success because the config
   // request below continues the same operation.
   if(!ok||d==null||d.optJSONArray("gateways")==null){busy=false;error(code,unknown);retry(this::refresh);return;}gateways=d.optJSONArray("gateways");if("xunhu".equals(scope().getString("preferred_gateway",""))){JSONArray filtered=new JSONArray();for(int i=0;i<gateways.length();i++){JSONObject g=gateways.optJSONObject(i);if(g==null)continue;String text=(g.optString("name")+" "+g.optString("gateway_id")).toLowerCase(Locale.ROOT);if(text.contains("虎皮椒")||text.contains("xunhu")||text.contains("hupi"))filtered.put(g);}gateways=filtered;}live=d.optBoolean("live_enabled");
   // Both nested callbacks check the same op, so a newer operation discards either stage.
   repo.merchantPayment("get",scoped(),(configOk,configUnknown,configData,configCode,configRequest)->{if(!current(op))return;busy=false;if(configOk&&valid(configData)){config=configData;draw();}else{error(configCode,configUnknown);retry(this::refresh);}});});
 }
 /**
  * revoked takes precedence over enabled when the status text is chosen.
  */
 private void draw(){clear();state.setText("");LinearLayout c=card();fact(c,"店铺",shop);boolean bound=config.has("config_id");fact(c,"接口状态",bound?config.optBoolean("revoked")?"已撤销":config.optBoolean("enabled")?"已启用":"未启用":"未配置");
  if(bound){fact(c,"商户号",config.optString("merchant_masked"));fact(c,"密钥",config.optString("secret_masked"));fact(c,"连接测试",config.isNull("tested_at")?"尚未测试":"已通过");fact(c,"环境","live".equals(config.optString("mode"))?"正式":"测试");}
  // A pending draft with a request_key means the last save has no confirmed outcome. draw stops
  // here, so no edit form or actions appear until the user replays that exact payload or rereads
  // the config.
  if(pending!=null&&pending.has("request_key")){LinearLayout r=card();ui.add(r,ui.text("上次保存结果尚未确认",15,0xffd6d6d6,true),48);ui.add(r,ui.button("恢复上次保存",false,()->configure(pending)),48);ui.add(r,ui.button("重新读取当前配置",false,this::refresh),48);return;}
  LinearLayout edit=card();gateway=new Spinner(RightsPalette.context(host()));List<String> names=new ArrayList<>();for(int i=0;i<gateways.length();i++){JSONObject g=gateways.optJSONObject(i);if(g!=null)names.add(g.optString("name",g.optString("gateway_id")));}
  // The length filters match the limits save enforces, 96 and 256. Autofill is turned off on API
  // 26 and above. The spinner preselects the gateway that the current config uses, and mode
  // position 1 means live.
  if(names.isEmpty())ui.add(edit,ui.text("暂无已登记的收款接口",15,0xff909090,false),48);else{gateway.setAdapter(new ArrayAdapter<>(host(),android.R.layout.simple_spinner_dropdown_item,names));ui.add(edit,ui.text("收款接口",13,0xff909090,false),32);ui.add(edit,gateway,48);for(int i=0;i<gateways.length();i++)if(config.optString("gateway_id").equals(gateways.optJSONObject(i).optString("gateway_id")))gateway.setSelection(i);merchant=ui.field("商户号",false,false);merchant.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);merchant.setFilters(new InputFilter[]{new InputFilter.LengthFilter(96)});if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)merchant.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);ui.add(edit,merchant,52);secret=ui.field("接口密钥",true,false);secret.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)secret.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);ui.add(edit,secret,52);mode=new Spinner(RightsPalette.context(host()));mode.setAdapter(new ArrayAdapter<>(host(),android.R.layout.simple_spinner_dropdown_item,new String[]{"测试环境","正式环境"}));mode.setSelection("live".equals(config.optString("mode"))?1:0);ui.add(edit,mode,48);ui.add(edit,ui.button(bound?"保存新配置":"保存配置",false,this::save),48);}
  // A revoked config offers no operations. Disable is offered whenever the config is enabled, but
  // enable only appears when the server reported live_enabled.
  if(bound&&!config.optBoolean("revoked")){LinearLayout ops=card();ui.add(ops,ui.button("测试连接",false,()->action("probe",null)),48);if(config.optBoolean("enabled"))ui.add(ops,ui.button("停用收款",false,()->action("enable",false)),48);else if(live)ui.add(ops,ui.button("启用收款",false,()->RightsPalette.dialog(host()).setTitle("启用商家自有收款？").setMessage("款项直接进入商家配置的收款接口。请核对商户信息。 ").setNegativeButton("取消",null).setPositiveButton("启用",(a,b)->action("enable",true)).show()),48);ui.add(ops,ui.button("撤销接口密钥",false,()->RightsPalette.dialog(host()).setTitle("撤销当前接口？").setMessage("撤销后，未完成的收款需要人工核对。").setNegativeButton("取消",null).setPositiveButton("撤销",(a,b)->action("revoke",null)).show()),48);}
  LinearLayout rec=card();ui.add(rec,ui.button("收款记录",false,()->receipts("0",false)),48);ui.add(rec,ui.button("重新读取",false,this::refresh),48);
 }
 /**
  * The merchant id is trimmed and must be 4 to 96 letters, digits, underscores or hyphens. The
  * secret is not trimmed and must be 32 to 256 characters. expected_revision is 0 for an unbound
  * config. The payload is journaled before anything is sent; if that write fails, nothing is
  * submitted.
  */
 private void save(){if(busy||!current(generation))return;String m=merchant.getText().toString().trim(),s=secret.getText().toString();if(!m.matches("[A-Za-z0-9_-]{4,96}")){merchant.setError("请填写有效商户号");return;}if(s.length()<32||s.length()>256){secret.setError("密钥需为32至256个字符");return;}try{JSONObject d=scoped().put("gateway_id",gateways.getJSONObject(gateway.getSelectedItemPosition()).getString("gateway_id")).put("merchant_id",m).put("secret",s).put("mode",mode.getSelectedItemPosition()==1?"live":"test").put("expected_revision",config.optInt("revision",0)).put("request_key",PublicLiveRepository.key());journal.save(d);pending=d;secret.setText("");configure(d);}catch(Exception e){state.setText("未能安全保存待确认记录，尚未提交");}}
 private void configure(JSONObject d){if(busy||!current(generation))return;int op=++generation;busy=true;state.setText("正在保存…");repo.merchantPayment("configure",d,(ok,unknown,x,code,request)->{if(!current(op))return;busy=false;
  // On confirmed success the journal is reset to an empty object. current=false means the saved
  // config is not the active one, so the screen rereads instead of showing it. If the journal
  // cannot be cleared, the recovery view is shown even though the save went through.
  if(ok&&valid(x)){try{journal.save(new JSONObject());pending=new JSONObject();if(Boolean.FALSE.equals(x.opt("current"))){refresh();return;}config=x;draw();state.setText("配置已保存，请测试连接");}catch(Exception e){state.setText("配置已保存，本机恢复记录未能清理，请恢复核对");drawRecovery();}return;}
  // A definite revision conflict throws the draft away and rereads. Its error text is not shown
  // because refresh replaces the status.
  if(!unknown&&"CONFIG_REVISION_CONFLICT".equals(code)){try{journal.save(new JSONObject());pending=new JSONObject();refresh();}catch(Exception e){drawRecovery();}return;}
  // Any other failure, including an unknown outcome, keeps the journaled draft so it can be
  // replayed.
  error(code,unknown);drawRecovery();
 });}
 /**
  * before is the paging cursor, "0" for the first page. more=false rebuilds the list, and
  * more=true appends to receiptRows.
  */
 private void receipts(String before,boolean more){if(busy||!current(generation))return;int op=++generation;busy=true;state.setText("正在读取…");JSONObject d=scoped();try{d.put("before",before);}catch(Exception ignored){}
  repo.merchantPayment("reconciliation",d,(ok,unknown,x,code,request)->{if(!current(op))return;busy=false;
   // amount_minor is read as minor units, so "12345" becomes 123.45. A value such as "1.5" becomes
   // 0.015, and setScale(2) throws on it, so that row is skipped with a notice. application_state
   // is preferred over state unless it is empty or the text "null". The old load-more button is
   // removed before new rows are added and returns only if has_more.
   if(!ok||x==null||!shop.equals(x.optString("shop_id"))||!type.equals(x.optString("shop_type"))||x.optJSONArray("items")==null){error(code,unknown);retry(()->receipts(before,more));return;}clearRetry();state.setText("");if(!more){clear();LinearLayout top=card();ui.add(top,ui.button("返回收款设置",false,this::draw),48);receiptRows=card();receiptMore=null;}if(receiptMore!=null){receiptRows.removeView(receiptMore);receiptMore=null;}JSONArray rows=x.optJSONArray("items");if(!more&&rows.length()==0)ui.add(receiptRows,ui.text("暂无收款记录",15,0xff909090,false),56);for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;String amount;try{amount=new BigDecimal(row.getString("amount_minor")).movePointLeft(2).setScale(2).toPlainString();}catch(Exception e){state.setText("金额格式待核对");continue;}String st=row.optString("application_state",row.optString("state"));if(st.isEmpty()||"null".equals(st))st=row.optString("state");String label="paid".equals(st)?"已核验收款":st.contains("review")?"待核对":"待付款";NativeMessageUi.entry(ui,receiptRows,"¥"+amount+" · "+label,null,()->receiptDetail(row));TextView od=ui.text(row.optString("order_no"),12,0xff909090,false);od.setSingleLine(true);ui.add(receiptRows,od,28);NativeMessageUi.rule(ui,receiptRows,0);}if(x.optBoolean("has_more")){String cursor=x.optString("next_before");receiptMore=ui.button("加载更多",false,()->receipts(cursor,true));ui.add(receiptRows,receiptMore,48);}});
 }
 private void receiptDetail(JSONObject row){
  // The order opens only if no newer operation has started since the dialog appeared.
  String body=new StringBuilder("订单号："+row.optString("order_no")+"\n收款凭证："+(row.isNull("payment_id")?"尚未收到":row.optString("payment_id"))+"\n状态："+row.optString("state")).toString();RightsPalette.dialog(host()).setTitle("收款记录").setMessage(body).setNegativeButton("关闭",null).setPositiveButton("查看订单",(a,b)->{if(current(generation)){Bundle bundle=new Bundle();bundle.putString("order_id",row.optString("order_id"));host().openDetail("merchant-order-detail",bundle);}}).show();
 }
 private void drawRecovery(){clear();LinearLayout c=card();ui.add(c,ui.button("恢复上次保存",false,()->configure(pending)),48);ui.add(c,ui.button("重新读取",false,this::refresh),48);}
 /**
  * Only enable sends the enabled flag. A failed probe, enable or revoke retries by rereading, not
  * by repeating the action.
  */
 private void action(String op,Boolean enabled){if(busy||!current(generation))return;int sync=++generation;JSONObject d=PublicLiveRepository.object("config_id",config.optString("config_id"));if(enabled!=null)try{d.put("enabled",enabled);}catch(Exception ignored){}busy=true;state.setText(op.equals("probe")?"正在测试连接…":"正在保存…");repo.merchantPayment(op,d,(ok,unknown,x,code,request)->{if(!current(sync))return;busy=false;if(ok&&valid(x)){config=x;draw(); if(op.equals("probe"))state.setText("连接测试通过，未创建付款");}else{error(code,unknown);retry(this::refresh);}});}
 /**
  * An unknown outcome overrides any code-specific message.
  */
 private void error(String c,boolean unknown){state.setText(unknown?"操作结果尚未确认，请重新读取或恢复上次保存":switch(c){case "GATEWAY_NOT_REGISTERED"->"收款接口尚未登记或已取消";case "SHOP_NOT_AUTHORIZED"->"当前账号无法管理这家店铺";case "CONFIG_REVISION_CONFLICT"->"配置已在其他设备变更，请重新读取";case "PAYMENT_ENABLE_GATE_NOT_MET"->"尚未满足启用条件，请先核对环境并测试连接";case "GATEWAY_UNAVAILABLE"->"收款接口暂时无法连接";case "AUTH_EXPIRED"->"登录已失效，请重新登录";default->"操作未完成，请重新读取后重试";});}
 /**
  * Reloads only after onStop has cleared active and while state exists.
  */
 @Override public void onStart(){super.onStart();if(!active&&state!=null){active=true;busy=false;load();}}
 /**
  * Bumping generation makes every in-flight callback fail current and be ignored. The typed secret
  * is also wiped.
  */
 @Override public void onStop(){active=false;busy=false;generation++;if(secret!=null)secret.setText("");super.onStop();}
 /**
  * Drops in-memory drafts and fields only. The stored journal stays and is read again by the next
  * load.
  */
 @Override public void onDestroyView(){active=false;busy=false;pending=null;config=null;secret=null;merchant=null;super.onDestroyView();}
}
