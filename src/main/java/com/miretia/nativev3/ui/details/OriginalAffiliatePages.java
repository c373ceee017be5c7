/*
 * Shows a searchable, sortable list of affiliate products from a remote catalog, with dialogs for
 * product details and a product image. create builds a Page, onCreate binds it to the session
 * captured at that moment, and load builds the controls and calls fetch(1). fetch posts one page
 * request, its callback removes duplicate items and renders each one through product, and each
 * card opens showProduct, which can open showImage. Every request carries the current value of the
 * shared generation counter. Session changes, onStop, onDestroyView and new fetches increase that
 * counter, so late network callbacks that still hold the old value are ignored.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.commerce.OriginalAffiliateContract;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalAffiliatePages {
    /**
     * Only the route "original-affiliate-mall" produces a page; any other route returns null. The
     * arguments are copied, so changes the caller makes to its Bundle afterwards do not reach the
     * fragment.
     */
    public static Fragment create(String route, Bundle args) { if(!"original-affiliate-mall".equals(route)) return null; Page page=new Page(); page.setArguments(args==null?new Bundle():new Bundle(args)); return page; }
    public static final class Page extends RightsScreen implements SessionManager.Listener {
        /**
         * owner is the session captured in onCreate; every later action compares it with the live
         * session through sessions.current(owner).
         */
        private SessionManager sessions; private SessionManager.Capture owner;
        /**
         * seen holds the OriginalAffiliateContract.key of every card already shown, so a product
         * returned again on a later page is not added twice.
         */
        private final Set<String> seen = new HashSet<>(); private EditText search;
        /**
         * invalid is permanent once set: it is set on a state restore, a missing session or a
         * session change. stopped records that onStop cleared the content, so that onStart has to
         * rebuild it.
         */
        private LinearLayout list; private Button more; private boolean active=true, stopped, invalid;
        private Bitmap imageBitmap; private ImageView imageView; private Call imageCall;
        /**
         * query and sort outlive load and onStop, so a rebuilt page repeats the last search. page
         * is the last page that was loaded successfully, and busy blocks overlapping requests.
         */
        private String query="", sort="today"; private int page=1; private boolean busy;
        private AlertDialog detail;
        @Override protected String title() { return "精选返利商品"; }
        /**
         * A non-null saved state marks the page invalid, so a fragment restored by the system
         * shows only the "login changed" message and never loads.
         */
        @Override public void onCreate(Bundle s) { super.onCreate(s); sessions=host().runtime().sessions; owner=sessions.capture(); invalid=s!=null||owner==null; sessions.addListener(this); }
        private boolean current(){ return !invalid && active && isAdded() && owner!=null && sessions.current(owner); }
        /**
         * This rebuilds the whole page and restarts at page 1; busy is reset because any request
         * still running was made stale when its generation was increased.
         */
        @Override protected void load(){ if(!current()){state.setText("登录已变化，请重新进入"); return;} clear(); seen.clear(); page=1; busy=false; search=new EditText(RightsPalette.context(getActivity())); search.setSingleLine(true); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); search.setHint("搜索淘宝、拼多多原商品"); search.setText(query); ui.add(content,search,52);
            // keyword normalizes the raw text and throws IllegalArgumentException when the text is
            // rejected. In that case query keeps its previous value and the list is not reset.
            ui.add(content,ui.button("搜索",false,()->{if(current()&&!busy)try{query=OriginalAffiliateContract.keyword(search.getText().toString()); reset(); }catch(IllegalArgumentException bad){state.setText("请输入有效关键词");}}),44);
            ui.add(content,ui.button("清空搜索",false,()->{if(current()&&!busy){query="";search.setText("");reset();}}),40);
            final String[] keys={"new","monthly","today","realtime"}, labels={"上新","月销榜","今日热销","2小时热销"};
            for(int i=0;i<4;i++) {final String k=keys[i]; ui.add(content,ui.button(labels[i],false,()->{if(current()&&!busy){sort=k;reset();}}),40);}
            list=ui.col(); ui.add(content,list,LinearLayout.LayoutParams.WRAP_CONTENT); more=ui.button("加载更多",false,()->fetch(page+1)); ui.add(content,more,44); more.setVisibility(View.GONE);
            hint("返利仅为原服务预估，须按实际订单和官方结算核对；本页不入账、不提现。"); nav(content,"入驻商家商品",null,"original-mall",new Bundle()); nav(content,"本人返利原单",null,"affiliate-orders",new Bundle()); fetch(1); }
        /**
         * Clears rendered cards and the duplicate set before asking for page 1, so a new query or
         * sort never mixes with the old results.
         */
        private void reset(){ if(list==null) return; list.removeAllViews(); seen.clear(); page=1; more.setVisibility(View.GONE); fetch(1); }
        // Pages of 20 items, at most 1000 pages; results from a stale generation are dropped.
        private void fetch(int n){ if(!current()||busy||n>1000)return; busy=true; more.setEnabled(false); int stamp=++generation; String q=query,s=sort; state.setText("正在读取原商品来源…"); Map form=fields("platform","all","keyword",q,"limit","20","page",Integer.toString(n),"sort",s);
            // The request and the reply are matched by stamp, not by n, so only the newest request
            // updates the page. Items are filtered twice: same drops repeats within this reply,
            // and seen drops items already shown. "Load more" stays visible only after a full page
            // of 20 that added at least one new item while page is below 1000. For example, a
            // reply of 20 items that are all already shown hides the button. A parse failure
            // retries the whole load rather than just this page.
            try{ host().runtime().api.post("api_affiliate_public_read_v31.php","affiliate_public_read",form,r->{if(!current()||stamp!=generation)return;busy=false;more.setEnabled(true);if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null){state.setText(r.message);retry(()->fetch(n));return;}try{JSONArray a=OriginalAffiliateContract.page(r.data,owner.stamp.uid,q,s,n);List<JSONObject>fresh=new ArrayList<>();Set<String>same=new HashSet<>();for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);String k=OriginalAffiliateContract.key(o);if(same.add(k)&&!seen.contains(k))fresh.add(o);}for(JSONObject o:fresh){seen.add(OriginalAffiliateContract.key(o));product(o,s);}page=n;more.setVisibility(a.length()==20&&!fresh.isEmpty()&&page<1000?View.VISIBLE:View.GONE);clearRetry();state.setText(!Boolean.TRUE.equals(r.data.opt("available"))?r.data.optString("message","原商品来源当前不可用"):seen.isEmpty()?"未找到对应原商品":"");}catch(Exception bad){state.setText("原商品范围或预估字段尚不能核实");retry(this::load);}});}catch(IllegalStateException|IllegalArgumentException ignored){busy=false;more.setEnabled(true);state.setText("原返利商品来源尚未验收开通，请稍后重新读取");retry(()->fetch(n));} }
        /**
         * The sales label follows the sort: "today" and "realtime" have their own labels, and
         * "new" and "monthly" both show monthly sales. getString throws when "platform" is
         * missing, which sends fetch into its parse-failure path.
         */
        private void product(JSONObject o,String s)throws JSONException{LinearLayout card=ui.card();fact(card,"商品",o.optString("name",o.optString("title")));fact(card,"平台",o.getString("platform").equals("pdd")?"拼多多":"淘宝/天猫");fact(card,"价格（元）",OriginalAffiliateContract.amount(o,"price"));fact(card,"优惠券（元）",OriginalAffiliateContract.amount(o,"coupon_amount"));fact(card,"预估返利（元）",OriginalAffiliateContract.amount(o,"estimated_rebate"));fact(card,s.equals("today")?"今日销量":s.equals("realtime")?"2小时销量":"月销量",OriginalAffiliateContract.sales(o,s));ui.add(card,ui.button("查看商品信息",false,()->showProduct(o)),44);ui.add(list,card,LinearLayout.LayoutParams.WRAP_CONTENT); }
        private void showProduct(JSONObject o){
            if(!current())return;
            clearImage();
            // The dismiss listener is removed before dismissing, so the old dialog's callback
            // cannot clear the image or the detail field that this call is about to set.
            if(detail!=null){detail.setOnDismissListener(null);detail.dismiss();detail=null;}
            try{OriginalAffiliateContract.validateItem(o);LinearLayout b=ui.col();b.setPadding(ui.d(20),ui.d(8),ui.d(20),ui.d(20));
            fact(b,"商品",o.optString("title",o.optString("name")));fact(b,"店铺",o.optString("shop_name","未返回"));fact(b,"价格（元）",OriginalAffiliateContract.amount(o,"price"));
            fact(b,"原价（元）",OriginalAffiliateContract.amount(o,"origin_price"));fact(b,"优惠券（元）",OriginalAffiliateContract.amount(o,"coupon_amount"));fact(b,"预估返利（元）",OriginalAffiliateContract.amount(o,"estimated_rebate"));
            fact(b,"月销量",OriginalAffiliateContract.sales(o,"monthly"));fact(b,"今日销量",OriginalAffiliateContract.sales(o,"today"));fact(b,"2小时销量",OriginalAffiliateContract.sales(o,"realtime"));
            ui.add(b,ui.text(o.optString("description","未返回商品说明"),14,0xffd6d6d6,false),-2);
            String cover=o.optString("image","");
            if(!cover.isEmpty())ui.add(b,ui.button("查看商品图片",false,()->showImage(cover)),44);
            ui.add(b,ui.text("商品信息来自本次目录；价格与返利以订单及原平台实际结算为准。专属购买与分享转链尚未完成验收，当前不生成口令、不计入可提现余额。",13,0xff909090,false),-2);
            detail=RightsPalette.dialog(getActivity()).setTitle("商品信息").setView(ui.scroll(b)).setPositiveButton("返回列表",null).create();
            // The identity check makes the callback of a dialog that has already been replaced do
            // nothing.
            detail.setOnDismissListener(d->{if(detail==d){clearImage();detail=null;}});
            detail.show();PageTheme.dialog(detail);
            }catch(Exception bad){state.setText("本次商品信息不完整，请重新读取");}
        }
        private void showImage(String source){
            if(!current()){return;}
            final String url;
            // imageUrl must accept the address before anything else happens. A rejected address
            // leaves the product dialog open and makes no network call.
            try{url=OriginalAffiliateContract.imageUrl(source);}
            catch(IllegalArgumentException bad){state.setText("该图片来源暂未核实，未打开外部链接");return;}
            clearImage();
            if(detail!=null){detail.setOnDismissListener(null);detail.dismiss();detail=null;}
            LinearLayout b=ui.col();
            final TextView notice=ui.text("正在载入商品图片…",14,0xff909090,false);
            ui.add(b,notice,44);
            imageView=new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ui.add(b,imageView,360);
            detail=RightsPalette.dialog(getActivity()).setTitle("商品图片").setView(ui.scroll(b)).setPositiveButton("返回",null).create();
            detail.setOnDismissListener(d->{clearImage();detail=null;});
            detail.show();PageTheme.dialog(detail);
            // Any later increase of generation, by a fetch, onStop, a session change or
            // onDestroyView, makes this image result stale.
            final int stamp=generation;
            // No redirects or retries, so only the checked image address is fetched.
            final okhttp3.OkHttpClient httpClient=host().runtime().api.socketClient().newBuilder()
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(20,TimeUnit.SECONDS).build();
            final Call call=httpClient.newCall(new Request.Builder().url(url).get().build());
            imageCall=call;
            call.enqueue(new Callback(){
                @Override public void onFailure(Call c,IOException bad){
                    new Handler(Looper.getMainLooper()).post(()->{
                        // Callbacks run on an OkHttp thread, so UI updates are posted to the main
                        // looper. imageCall==call also drops results from a request that a newer
                        // image load has replaced.
                        if(current()&&stamp==generation&&imageCall==call)notice.setText("图片载入失败，可返回后重试");
                    });
                }
                // Body capped at 1 MiB and image at 4096x4096 before decoding.
                @Override public void onResponse(Call c,Response res){Bitmap bitmap=null;try(Response open=res){
                    // contentLength is -1 when the server does not send a size. Such a response
                    // passes this check and is limited by the read loop below instead.
                    if(!open.isSuccessful()||open.body()==null||open.code()!=200||open.body().contentLength()>1048576)throw new IOException();
                    ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]part=new byte[8192];
                    try(InputStream in=open.body().byteStream()){int n;while((n=in.read(part))!=-1){if(out.size()+n>1048576)throw new IOException();out.write(part,0,n);}}
                    byte[]data=out.toByteArray();BitmapFactory.Options meta=new BitmapFactory.Options();meta.inJustDecodeBounds=true;
                    BitmapFactory.decodeByteArray(data,0,data.length,meta);
                    // A bounds-only decode reports a width or height below 1 when the data is not
                    // a decodable image, so the same check rejects both bad data and oversized
                    // images.
                    if(meta.outWidth<1||meta.outHeight<1||meta.outWidth>4096||meta.outHeight>4096||(long)meta.outWidth*meta.outHeight>16777216)throw new IOException();
                    // The sample factor uses the longer side. For example, 4096×3000 gives
                    // 4096/2048 = 2, which decodes at about 2048×1500, while 3000×2000 gives 1 and
                    // decodes at full size. Because sides above 4096 were rejected, the factor
                    // here is only ever 1 or 2.
                    meta.inJustDecodeBounds=false;meta.inSampleSize=Math.max(1,Math.max(meta.outWidth,meta.outHeight)/2048);
                    bitmap=BitmapFactory.decodeByteArray(data,0,data.length,meta);
                    if(bitmap==null)throw new IOException();
                    final Bitmap ready=bitmap;
                    new Handler(Looper.getMainLooper()).post(()->{
                        // A bitmap that arrives after the dialog closed or the page moved on is
                        // recycled here, because no view or field will hold it.
                        if(current()&&stamp==generation&&imageCall==call&&imageView!=null){imageBitmap=ready;imageView.setImageBitmap(ready);notice.setText("");}
                        else ready.recycle();
                    });
                }catch(Exception bad){
                    // Frees a decoded bitmap if a failure happens after decoding, so it is not
                    // left unreleased.
                    if(bitmap!=null&&!bitmap.isRecycled())bitmap.recycle();
                    new Handler(Looper.getMainLooper()).post(()->{
                        if(current()&&stamp==generation&&imageCall==call)notice.setText("图片未完整返回，可返回后重试");
                    });
                }}
            });
        }
        private void clearImage(){
            if(imageCall!=null){imageCall.cancel();imageCall=null;}
            // The drawable is detached before the bitmap is recycled, so the view is never left
            // drawing a recycled bitmap.
            if(imageView!=null){imageView.setImageDrawable(null);imageView=null;}
            if(imageBitmap!=null){imageBitmap.recycle();imageBitmap=null;}
        }
        /**
         * Runs for every session notification but reacts only when the captured owner is no longer
         * current. It tears the page down the same way onStop does and leaves invalid set for
         * good.
         */
        @Override public void changed(){ if(owner!=null&&!sessions.current(owner)){invalid=true;generation++;busy=false;clearImage();if(detail!=null)detail.dismiss();if(search!=null)search.setText("");seen.clear();if(content!=null)clear();if(state!=null)state.setText("登录已变化，请重新进入");}}
        @Override public void onStart(){super.onStart();active=true;if(stopped&&current()){stopped=false;load();}}
        /**
         * Everything shown is dropped on stop, including typed search text, and onStart rebuilds
         * it only if the session is still the same one.
         */
        @Override public void onStop(){active=false;stopped=true;generation++;busy=false;clearImage();if(detail!=null){detail.dismiss();detail=null;}if(search!=null)search.setText("");seen.clear();if(content!=null)clear();super.onStop();}
        /**
         * Increasing generation here makes callbacks that arrive after the view is gone return
         * early.
         */
        @Override public void onDestroyView(){generation++;search=null;list=null;more=null;super.onDestroyView();}
        /**
         * Removes the listener registered in onCreate, so changed() is no longer called after
         * destruction.
         */
        @Override public void onDestroy(){if(sessions!=null)sessions.removeListener(this);owner=null;super.onDestroy();}
    }
}
