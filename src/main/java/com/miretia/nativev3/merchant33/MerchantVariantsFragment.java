/*
 * Shows the variant entries linked to one product and lets a merchant link another shop product as
 * a variant or unlink one. load reads the scope arguments and, in merchant mode, opens a
 * per-product local journal; a journal still holding a request_key replaces the list with a single
 * resend button. readPage fetches the list and draw renders it, add collects a product id and
 * label, and prepare records the change in the journal before send submits it. Every async
 * callback is dropped unless the generation counter, the active flag and the captured session all
 * still match.
 */
package com.miretia.nativev3.merchant33;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import org.json.JSONArray;
import org.json.JSONObject;

// 商品规格与 SKU 页面：顾客选择规格，商家关联或解除规格商品。
public final class MerchantVariantsFragment extends RightsScreen {
    private PublicLiveRepository repo; private boolean active;
    private JSONObject data,pending; private String type,shop,product; private BusinessConfigDraft journal;
    private SessionManager.Capture owner; private boolean busy;
    /**
     * The route alone decides the mode: "product-variants" gives the customer view and any other
     * route gives the merchant view; the given bundle is copied before the flag is added.
     */
    public static Fragment create(String r,Bundle a){MerchantVariantsFragment f=new MerchantVariantsFragment();Bundle b=a==null?new Bundle():new Bundle(a);b.putBoolean("customer",r.equals("product-variants"));f.setArguments(b);return f;}
    @Override protected String title(){return scope().getBoolean("customer")?"选择规格":"规格与SKU";}
    /**
     * A null owner means no session was captured, so no read or submit can pass this check.
     */
    private boolean current(int g){return active&&isAdded()&&g==generation&&owner!=null&&host().runtime().sessions.current(owner);}
    private boolean customer(){return scope().getBoolean("customer");}
    @Override protected void load(){active=true;repo=PublicLiveRepository.shared(host());owner=repo.runtime().sessions.capture();type=scope().getString("shop_type","");shop=scope().getString("shop_id","");product=scope().getString("product_id","");if(owner==null)return;
        // Accepts 1 to 19 digits with no leading zero: "42" passes, while "042" or an empty id
        // fails.
        if(!product.matches("[1-9][0-9]{0,18}")){state.setText("请从商品详情进入");return;}
        // The journal name combines uid, shop type, shop id and product, so each product keeps its
        // own pending change. If a storage error occurs, the page stops before reading, and no
        // change can be made without a journal.
        if(!customer()){try{journal=new BusinessConfigDraft(host().runtime().storageContext(),owner.stamp.uid,"variants_"+type+"_"+shop+"_"+product);pending=journal.load();if(pending.has("request_key")){clear();state.setText("上次修改结果尚未确认");ui.add(card(),ui.button("恢复上次修改",false,this::send),48);return;}}catch(Exception e){state.setText("安全存储暂不可用，未提交");return;}}readPage();}
    private JSONObject scoped(){return PublicLiveRepository.object("shop_type",type,"shop_id",shop,"product_id",product);}
    /**
     * Bumping generation here makes any earlier callback fail current(g).
     */
    private void readPage(){if(busy||!current(generation))return;int g=++generation;busy=true;state.setText("正在读取…");JSONObject a=customer()?PublicLiveRepository.object("product_id",product):scoped();
        // A body without an items array counts as a failure because draw iterates over it; on
        // success the whole body is kept, including the snapshot that prepare later sends.
        repo.merchantPayment(customer()?"variant-options":"variant-list",a,(ok,uncertain,body,code,message)->{if(!current(g))return;busy=false;if(!ok||body==null||body.optJSONArray("items")==null){state.setText("规格暂时无法读取");retry(this::readPage);return;}data=body;draw();});}
    private void draw(){clear();state.setText("");LinearLayout c=card();if(!customer()){JSONObject p=data.optJSONObject("parent_product");if(p!=null)ui.add(c,ui.text(p.optString("title"),18,0xFFD6D6D6,true),48);}
        JSONArray d=data.optJSONArray("items");for(int i=0;i<d.length();i++){JSONObject it=d.optJSONObject(i);if(it==null)continue;JSONObject p=it.optJSONObject("product");if(p==null)continue;String id=p.optString("id");
            // id is captured per row; a tap opens that product in the customer or merchant detail
            // route.
            LinearLayout r=NativeMessageUi.entry(ui,c,it.optString("label",p.optString("title")),null,()->{Bundle b=new Bundle();b.putString("product_id",id);b.putString("shop_type",type);b.putString("shop_id",shop);host().openDetail(customer()?"original-mall-product":"merchant-product-operations",b);});
            ui.add(c,ui.text(p.optString("title")+" · 库存 "+p.optString("stock"),13,0xFF909090,false),28);
            // Unlinking reuses the row's label with remove set to true.
            if(!customer())r.setOnLongClickListener(v->{RightsPalette.dialog(host()).setTitle("解除这项规格关联？").setMessage("商品本身及原订单会保留。").setNegativeButton("取消",null).setPositiveButton("解除关联",(di,x)->prepare(id,it.optString("label"),true)).show();return true;});NativeMessageUi.rule(ui,c,0);}
        // Only merchants get the link button and the create entry, which carry the shop scope.
        if(d.length()==0)ui.add(c,ui.text(customer()?"暂无可选规格":"尚未关联规格商品",15,0xFF909090,false),52);if(!customer()){LinearLayout k=card();ui.add(k,ui.button("关联已有规格商品",false,this::add),48);Bundle b=new Bundle();b.putString("shop_type",type);b.putString("shop_id",shop);nav(k,"发布新的规格商品",null,"original-product-create",b);}}
    /**
     * The positive button's listener is replaced on show, so invalid input keeps the dialog open;
     * the current product's own id and an empty label are both rejected.
     */
    private void add(){if(!current(generation)||busy)return;LinearLayout box=ui.col();box.setPadding(ui.d(20f),0,ui.d(20f),0);EditText p=ui.field("本店商品编号",false,false),l=ui.field("规格名称，如 500克 / 黑色",false,false);p.setInputType(InputType.TYPE_CLASS_NUMBER);l.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});ui.add(box,p,56);ui.add(box,l,56);AlertDialog x=RightsPalette.dialog(host()).setTitle("关联规格商品").setView(ui.scroll(box)).setNegativeButton("取消",null).setPositiveButton("关联",null).create();x.setOnShowListener(dd->x.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(!current(generation))return;String pid=p.getText().toString().trim(),label=l.getText().toString().trim();if(!pid.matches("[1-9][0-9]{0,18}")||pid.equals(product)||label.isEmpty()){l.setError("填写另一个本店商品编号与规格名称");return;}x.dismiss();prepare(pid,label,false);}));x.show();PageTheme.dialog(x);}
    /**
     * The entry is saved before send, so an unknown outcome leaves a resendable record. A missing
     * snapshot makes getString throw, which lands in the catch with nothing submitted.
     */
    private void prepare(String related,String label,boolean remove){if(busy||!current(generation))return;try{pending=scoped().put("variant_product_id",related).put("label",label).put("remove",remove).put("snapshot",data.getString("snapshot")).put("request_key",PublicLiveRepository.key());journal.save(pending);send();}catch(Exception e){state.setText("未能安全保存本次修改，尚未提交");}}
    /**
     * Any confirmed rejection lets the user clear the journal and reread. Unknown results keep
     * the pending entry and offer to resend it in place of the list, so no other change can
     * overwrite it. On success the journal is cleared before rereading.
     */
    private void send(){if(busy||!current(generation))return;int g=++generation;busy=true;state.setText("正在保存…");repo.merchantPayment("variant-set",pending,(ok,uncertain,body,code,message)->{if(!current(g))return;busy=false;if(!ok){state.setText(uncertain?"结果尚未确认，请使用原记录恢复":"PRODUCT_SNAPSHOT_CHANGED".equals(code)?"规格或库存已变化，请重新读取后核对":"VARIANT_ALREADY_BOUND".equals(code)?"商品已经属于另一组规格":"规格关联未完成，请核对商品编号");if(!uncertain)ui.add(card(),ui.button("重新读取后核对",false,()->{try{journal.save(new JSONObject());pending=new JSONObject();readPage();}catch(Exception e){state.setText("本机记录未能清理");}}),48);else{clear();ui.add(card(),ui.button("恢复上次修改",false,this::send),48);}return;}try{journal.save(new JSONObject());pending=new JSONObject();readPage();}catch(Exception e){state.setText("修改已收到，本机记录未能清理，请恢复核对");}});}
    /**
     * Restarts load only after a stop and only once the view exists, since state is null before
     * that.
     */
    @Override public void onStart(){super.onStart();if(!active&&state!=null){active=true;busy=false;load();}}
    /**
     * Incrementing generation discards replies still in flight; clearing busy lets the next load
     * start.
     */
    @Override public void onStop(){active=false;busy=false;generation++;super.onStop();}
}
