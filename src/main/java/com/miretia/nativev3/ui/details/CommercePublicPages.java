/*
 * Turns a route type into a commerce page fragment that shows a product catalog, a paged store
 * directory, one store's home, or the signed-in user's own shops. The page captures the login
 * session in onCreate and checks it through current() before each request and again in each
 * callback. A session change, a restore from saved state, or a stop clears the view, and bumping
 * generation makes late responses get dropped. Catalog and shop-entry data come through
 * original(), which accepts only owner-stamped, read-only responses. Directory and store modes
 * page through a separate public endpoint, using a snapshot id and a set of seen ids.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.commerce.CommercePublicContract;
import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommercePublicPages {
    /**
     * Copies the caller's arguments and adds the page kind, so for example "original-store-home"
     * becomes kind "store". Any other type returns null, and no fragment is made.
     */
    public static Fragment create(String type, Bundle arguments) {
        Page page = new Page();
        Bundle values = arguments == null ? new Bundle() : new Bundle(arguments);
        String kind;
        switch (type) {
            case "original-mall": kind = "catalog"; break;
            case "original-nearby-stores": kind = "stores"; break;
            case "original-store-home": kind = "store"; break;
            case "original-store-entry": kind = "entry"; break;
            default: return null;
        }
        values.putString("public_commerce_page", kind); page.setArguments(values);
        return page;
    }

    /**
     * Reads the page kind from its arguments and builds one of four layouts in load(); every
     * network callback re-checks current() before it touches views.
     */
    public static final class Page extends DetailScreen implements SessionManager.Listener {
        /**
         * owner is the session captured in onCreate. invalid never goes back to false once set.
         * stopped records that onStop ran, so the next onStart reloads.
         */
        private SessionManager sessions; private SessionManager.Capture owner; private boolean active = true, stopped, invalid;
        private JSONArray products = new JSONArray(), categories = new JSONArray(); private String query="", category="";
        /**
         * snapshot "0" means no server snapshot is pinned yet. page is the last page that loaded
         * successfully. visible is how many catalog rows are drawn, and it grows in steps of 20.
         */
        private String snapshot = "0"; private int page = 1, visible = 20; private LinearLayout list; private EditText search; private Button more;
        /**
         * Holds the row ids already drawn across directory pages, so a row that is returned again
         * on a later page is shown only once.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * types and names are parallel arrays: entry(i) reads types[i] for the request and
         * names[i] for the labels.
         */
        private final String[] types = {"personal", "store", "brand"}, names = {"个人微店", "本地门店", "品牌店铺"};
        private String mode() { return scope().getString("public_commerce_page", ""); }
        @Override protected String title() { return mode().equals("catalog") ? "入驻商品" : mode().equals("entry") ? "我的店铺" : mode().equals("store") ? "门店主页" : "全国门店"; }
        /**
         * A fragment restored from saved state is marked invalid at once, so it shows only the
         * "login changed" message and never loads.
         */
        @Override public void onCreate(Bundle saved) { super.onCreate(saved); sessions = host().runtime().sessions; owner = sessions.capture(); invalid = saved != null || owner == null; sessions.addListener(this); }
        private boolean current(){ return !invalid && active && isAdded() && owner != null && sessions.current(owner); }
        /**
         * Resets paging and the seen set before each build, so reloading after a stop starts again
         * from page 1 with no pinned snapshot.
         */
        @Override protected void load() {
            if (!current()) { state.setText("原登录已变化，请重新进入"); return; }
            clear(); seen.clear(); snapshot="0"; page=1; more=null;
            if (mode().equals("entry")) { entry(0); return; }
            if (mode().equals("catalog")) { catalog(); return; }
            // Store mode refuses to query until the store_id argument passes the contract's id
            // check.
            if (mode().equals("store")) { if (!CommercePublicContract.id(scope().getString("store_id",""), false)) { state.setText("请从全国门店选择真实门店"); return; } list=ui.col(); ui.add(content,list,ViewGroup.LayoutParams.WRAP_CONTENT); directory(); return; }
            filters(); directory();
        }
        private void original(String action, JSONObject original, DataHandler handler) {
            // The handler runs only when owner_uid matches the captured session and read_only and
            // asset_operation_performed are exactly Boolean true and false. A missing flag or a
            // string "true" counts as a mismatch and raises JSONException.
            read("api_commerce_v31.php","commerce_read",fields("original_action",action,"fields_json",original.toString()),response->{ if (current()&&owner.stamp.uid.equals(response.optString("owner_uid"))&&Boolean.TRUE.equals(response.opt("read_only"))&&Boolean.FALSE.equals(response.opt("asset_operation_performed"))) handler.accept(response.getJSONObject("original_data")); else throw new JSONException("Original owner read"); });
        }
        /**
         * In catalog mode a search only filters the rows already loaded and redraws them. In
         * directory mode it drops the snapshot and the seen ids and queries again from page 1. An
         * invalid keyword leaves the query unchanged.
         */
        private void filters(){ search=new EditText(getActivity()); search.setSingleLine(true); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); search.setHint(mode().equals("catalog") ? "搜索商品名称、商家或说明" : "搜索门店名称或简介"); search.setText(query); ui.add(content,search,52); ui.add(content,ui.button("搜索",false,()->{ if(current()&&!requesting) try { query=CommercePublicContract.keyword(search.getText().toString()); if(mode().equals("catalog")){visible=20;renderCatalog();} else { page=1; snapshot="0"; seen.clear(); list.removeAllViews(); directory(); } } catch(IllegalArgumentException error){ state.setText("关键词过长或含无效字符"); } }),44); list=ui.col(); ui.add(content,list,ViewGroup.LayoutParams.WRAP_CONTENT); }
        /**
         * A catalog longer than 10000 products is rejected before any view is built.
         */
        private void catalog(){ original("get_mall_home",new JSONObject(),object->{ products=object.getJSONArray("latest_products"); categories=object.getJSONArray("categories"); if(products.length()>10000) throw new JSONException("Bounded original catalog"); filters(); LinearLayout h=card(); nav(h,"返利商品",null,"original-affiliate-mall",new Bundle()); nav(h,"全国门店",null,"original-nearby-stores",new Bundle()); nav(h,"我的店铺",null,"original-store-entry",new Bundle()); nav(h,"本人消费原单",null,"buyer-orders",new Bundle()); nav(h,"本人返利原单",null,"affiliate-orders",new Bundle()); if(categories.length()==0) hint("原商城当前未返回分类；仅按实际入驻商品搜索，不显示虚构分类或销量。"); else renderCategories(); visible=20; renderCatalog(); }); }
        /**
         * Category buttons stay disabled unless the products carry category links. A single
         * invalid category id throws, and that aborts the whole catalog callback.
         */
        private void renderCategories() throws JSONException { LinearLayout c=card(); ui.add(c,ui.button("全部商品",category.isEmpty(),()->{ category=""; visible=20; renderCatalog(); }),42); boolean exact=CommercePublicContract.categoryLinksPresent(products); for(int i=0;i<categories.length();i++){JSONObject o=categories.getJSONObject(i); String id=o.optString("id"), name=o.optString("name",o.optString("title","原分类")); if(!CommercePublicContract.id(id,false)) throw new JSONException("Original category id"); Button b=ui.button(name,category.equals(id),()->{ if(current()){category=id;visible=20;renderCatalog();}}); b.setEnabled(exact); ui.add(c,b,42);} if(!exact) hint("已返回原分类名称，但商品未提供分类关联；分类筛选尚不能核实。"); }
        /**
         * Draws the first visible matches. For example, with 45 matches it draws 20 rows and a
         * button; pressing the button gives 40, and pressing again gives 45 with no button.
         */
        private void renderCatalog(){ if(!current()||list==null)return; list.removeAllViews(); try{ JSONArray rows=CommercePublicContract.search(products,query,category); if(rows.length()==0) ui.add(list,ui.text("未找到匹配的入驻商品",14,Ui.MUTED,false),44); for(int i=0;i<Math.min(visible,rows.length());i++){JSONObject row=rows.getJSONObject(i); LinearLayout item=ui.card(); fact(item,row.optString("name",row.optString("title","商品")),AssetNames.quantity(row.optString("price"),row.optString("currency"))); fact(item,"商家",row.optString("shop_name")); nav(item,"查看商品",null,"original-mall-product",args("product_id",row.optString("id"))); ui.add(list,item,ViewGroup.LayoutParams.WRAP_CONTENT); ui.gap(list,12);} if(visible<rows.length()) ui.add(list,ui.button("继续显示商品",false,()->{visible+=20;renderCatalog();}),44); state.setText("已匹配 "+rows.length()+" 项实际入驻商品"); }catch(Exception error){ state.setText("原商品字段未完整返回，未编造分类或数量"); } }
        private void directory(){ directory(page); }
        /**
         * Freezes the page, snapshot, keyword and store id at request time and passes them to
         * CommercePublicContract.page for checking. Every row and the store header are validated
         * before the list changes, so a bad response leaves the drawn rows in place. snapshot and
         * page advance only after that validation passes.
         */
        private void directory(int requestedPage){ if(!current()||requesting)return; if(more!=null)more.setEnabled(false); String p=String.valueOf(requestedPage),updated=snapshot,keyword=query,store=mode().equals("store")?scope().getString("store_id",""):"0"; directoryRead(requestedPage,fields("mode",mode(),"keyword",keyword,"page",p,"limit","20","snapshot_max_id",updated,"store_id",store),object->{ if(!current())return; JSONArray rows=CommercePublicContract.page(object,owner.stamp.uid,mode(),p,keyword,updated,store); for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i); row.getString("id"); row.getString("name"); if(mode().equals("stores")) row.getString("description"); else {row.getString("price");row.getString("currency");}} if(mode().equals("store")&&requestedPage==1){JSONObject s=object.getJSONObject("store"); if(!store.equals(s.getString("id"))||!"active".equals(s.getString("status")))throw new JSONException("Original shop scope"); String uid=s.getString("owner_uid"); if(!uid.matches("[1-9][0-9]{0,9}") || Long.parseLong(uid)>Integer.MAX_VALUE)throw new JSONException("Original owner"); s.getString("name"); s.getString("description");} if(more!=null){list.removeView(more);more=null;} snapshot=object.getString("snapshot_max_id"); page=requestedPage; clearRetry(); if(mode().equals("store")&&requestedPage==1) store(object.getJSONObject("store")); for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i); if(seen.add(row.getString("id"))){ LinearLayout c=ui.card(); if(mode().equals("stores")){fact(c,"门店",row.getString("name"));fact(c,"简介",row.getString("description"));nav(c,"查看门店",null,"original-store-home",args("store_id",row.getString("id")));}else{fact(c,"商品",row.getString("name"));fact(c,"标价",AssetNames.quantity(row.getString("price"),row.getString("currency")));nav(c,"查看商品",null,"original-mall-product",args("product_id",row.optString("id")));} ui.add(list,c,ViewGroup.LayoutParams.WRAP_CONTENT); ui.gap(list,12);}} if(seen.isEmpty()) ui.add(list,ui.text(mode().equals("stores")?"暂无匹配门店":"当前未返回在售商品",14,Ui.MUTED,false),44); if(object.getBoolean("has_more")){more=ui.button("加载更多",false,()->{if(current()&&!requesting)directory(page+1);});ui.add(list,more,46);}else hint("已显示全部匹配结果"); }); }
        /**
         * Each request takes a new epoch. A callback whose epoch is no longer current returns
         * without clearing requesting, because the newer request owns that flag. An exception
         * thrown while consuming the data becomes a retryable failure.
         */
        private void directoryRead(int requestedPage, Map<String,String> fields,DataHandler consume){ int epoch=++generation; requesting=true; state.setText("正在读取…"); try{host().runtime().api.post("api_commerce_public_read_v31.php","commerce_public_read",fields,result->{ if(!current()||epoch!=generation)return; requesting=false; if(result.status==LegacyApiClient.Status.SUCCESS&&result.data!=null){ try{consume.accept(result.data); if(epoch==generation)state.setText("");}catch(Exception error){directoryFailure(requestedPage,"门店资料未完整返回，请重新读取");} } else directoryFailure(requestedPage,result.message); }); }catch(IllegalStateException|IllegalArgumentException error){requesting=false;directoryFailure(requestedPage,"当前服务尚未接通，请稍后重新读取");} }
        /**
         * Re-enables the existing "load more" button and offers a retry of the same page, so a
         * failed page 3 is requested again as page 3.
         */
        private void directoryFailure(int requestedPage,String message){ if(!current())return; if(more!=null)more.setEnabled(true); state.setText(message==null||message.isEmpty()?"未能读取完整资料，请重试":message); retry(()-> { if(current()&&!requesting)directory(requestedPage); }); }
        /**
         * Repeats the id, status and owner checks. The owner uid must be 1 to 10 digits and fit in
         * an int, so "2147483648" is rejected. A store owned by someone else gets a chat button,
         * while the user's own store gets a management link.
         */
        private void store(JSONObject s) throws JSONException { String id=scope().getString("store_id",""); if(!id.equals(s.getString("id"))||!"active".equals(s.getString("status")))throw new JSONException("Active public shop required"); String uid=s.getString("owner_uid"),name=s.getString("name"),desc=s.getString("description"); if(!uid.matches("[1-9][0-9]{0,9}") || Long.parseLong(uid)>Integer.MAX_VALUE)throw new JSONException("Store owner identity"); LinearLayout c=ui.card(); fact(c,"门店",name); fact(c,"简介",desc); ui.add(c,ui.button("复制门店信息",false,()->{ if(current()) ((ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("门店信息",name+"\n"+desc)); }),44); if(!uid.equals(owner.stamp.uid)) ui.add(c,ui.button("联系店主",false,()->{ if(current()) host().openChat("private", Long.parseLong(uid), name); }),44); else nav(c,"管理本人的店铺",null,"original-store-entry",new Bundle()); ui.add(list,c,ViewGroup.LayoutParams.WRAP_CONTENT); businessProfile(c,id); }
        /**
         * Runs only when shop_type is one of types. It reuses the current epoch without
         * incrementing it, so a later request, a stop, or a detached card discards the result.
         * Blank fields are skipped.
         */
        private void businessProfile(LinearLayout storeView,String storeId){ String type=scope().getString("shop_type",""); if(!Arrays.asList(types).contains(type))return; int epoch=generation; PublicLiveRepository.shared(host()).publicShopProfile(type,storeId,(ok,cached,data,error,advice)->{ if(!current()||epoch!=generation||storeView.getParent()==null)return; if(!ok||data==null||!storeId.equals(data.optString("shop_id")))return; JSONObject f=data.optJSONObject("fields"); if(f==null)return; String[][] rows={{"opening_hours","营业时间"},{"fulfilment","履约方式"},{"delivery_area","配送范围"},{"contact_name","联系人"},{"after_sales","售后服务"}}; for(String[] row:rows){String text=f.optString(row[0]).trim(); if(!text.isEmpty())fact(storeView,row[1],text);} }); }
        /**
         * The shop types are read one at a time: the next request starts only at the end of a
         * successful callback, so cards appear in types order. A rejected or malformed response
         * stops the chain, and any shop owned by another user is refused.
         */
        private void entry(int i){ if(!current()||i>=types.length)return; String type=types[i]; try{ original("shop_status",new JSONObject().put("shop_type",type),object-> { String route=CommercePublicContract.entry(object,type); JSONObject shop=object.optJSONObject("shop"); if(shop!=null&&!owner.stamp.uid.equals(shop.optString("user_id")))throw new JSONException("Own shop required"); LinearLayout c=card(); ui.add(c,ui.text(shop==null?names[i]:shop.optString("shop_name",shop.optString("name",names[i])),18,Ui.INK,true),48); fact(c,"店铺类型",names[i]); fact(c,"当前状态",object.getBoolean("has_shop")?"已生效":shop==null?"未开通":"暂未生效"); if(shop!=null&&!shop.isNull("expires_at")&&!shop.optString("expires_at").isEmpty())fact(c,"有效期至",shop.optString("expires_at")); Bundle a; String label,page; if(route.equals("manage")){a=args("shop_type",type);a.putString("shop_id",shop==null?"":shop.optString("id"));if(getArguments().getBoolean("payment_picker",false)){a.putString("preferred_gateway",getArguments().getString("preferred_gateway",""));a=new Bundle(a);label="设置收款接口";page="merchant-payment-config";}else{nav(c,"店铺资料",null,"merchant-shop-operations",new Bundle(a));nav(c,"商品管理",null,"merchant-product-operations",new Bundle(a));nav(c,"直播管理",null,"native-workbench-live",new Bundle(a));a=new Bundle(a);label="团队协作";page="merchant-team";}}else if(route.equals("membership-rights")){label="商家资格";page=route;a=args("mode","merchant");}else{label=type.equals("store")?"开通门店":"开通记录";page="original-store-open";a=args("shop_type",type);} nav(c,label,null,page,a); entry(i+1); }); }catch(JSONException error){state.setText("店铺资料暂时无法读取");} }
        /**
         * Does nothing while the captured session is still current. Otherwise it invalidates the
         * page for good, so later onStart calls do not reload it.
         */
        @Override public void changed(){ if(owner==null||sessions.current(owner))return; invalid=true; generation++; requesting=false; products=new JSONArray(); categories=new JSONArray(); seen.clear(); if(search!=null)search.setText(""); if(content!=null)clear(); if(state!=null)state.setText("登录已变化，请重新进入核对本人资料"); }
        /**
         * Reloads only after a stop, not on the first start, because the first build comes from
         * load().
         */
        @Override public void onStart(){super.onStart();active=true;if(stopped&&current()){stopped=false;load();}}
        /**
         * Bumps generation and clears the view on every stop, so responses that arrive while
         * stopped are discarded and no data stays on screen.
         */
        @Override public void onStop(){active=false;stopped=true;generation++;requesting=false;if(search!=null)search.setText("");if(content!=null)clear();super.onStop();}
        @Override public void onDestroyView(){generation++;products=new JSONArray();categories=new JSONArray();seen.clear();list=null;search=null;more=null;super.onDestroyView();}
        @Override public void onDestroy(){ if(sessions!=null)sessions.removeListener(this); owner=null; super.onDestroy(); }
    }

}
