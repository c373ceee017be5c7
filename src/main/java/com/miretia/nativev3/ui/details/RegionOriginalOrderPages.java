/*
 * Runs a page for confirming a region order. Without an order id it lists the owner's orders. With
 * one, it fetches a quote that lasts at most 60 seconds, shows the amount and the beneficiaries,
 * and sends one confirmation after a checkbox and a dialog. Before sending, an encrypted journal
 * keyed by owner and order is committed to SharedPreferences. While that journal exists the page
 * only offers a receipt check, and the journal is removed once a receipt shows a confirmed seat.
 * Each handler checks schema, owner and operation through unwrap, and stopping the page
 * invalidates pending timers and the quote.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionOriginalOrderPages {
    /**
     * Any other route gives null. The scope is copied into a new Bundle (or an empty one when
     * null), so the page never writes into the caller's bundle.
     */
    public static Fragment create(String route, Bundle scope) {
        if (!Arrays.asList("region-order-confirmations","region-order-confirmation").contains(route)) return null;
        Page page=new Page(); page.setArguments(scope==null?new Bundle():new Bundle(scope));
        return page;
    }

    public static final class Page extends RightsScreen {
        @Override protected String title() {
            return scope().getString("order_id","").isEmpty() ? "区域办理" : "确认区域办理";
        }
        @Override protected void load() {
            // The owner is fixed here from the session at load time, or null when there is no
            // session. read later refuses every request whose current session uid differs from it.
            clear(); SessionManager.Capture captured=host().runtime().sessions.capture(); owner=captured==null?null:captured.stamp.uid; order=scope().getString("order_id","");
            quote=null;
            if (order.isEmpty()) { listing(); return; }
            if (!id(order)) { empty("办理入口已失效"); return; }
            if ("confirmed".equals(scope().getString("order_state",""))) { receipt(); return; }
            // A stored journal means a confirmation may already have been sent, so no new quote is
            // shown and the page goes straight to result checking. If the journal cannot be
            // decrypted or parsed, the page stops with a message rather than risk a second
            // payment.
            try { if (journal()!=null) { recovery(); return; } }
            catch (Exception e) { empty("本机原办理记录未能核对，请保留后重新查询"); return; }
            read("api_account_v3.php","region_inventory_order_quote",fields("order_id",order), response->{
                quote=unwrap(response,"region_inventory_order_quote");
                if (!order.equals(quote.getString("order_id")) || !"TOKEN".equals(quote.getString("asset_code")))
                    throw new org.json.JSONException("order/asset changed");
                // The lifetime comes only from the server's two timestamps, so the device clock
                // plays no part. For example, expires_at 1000 and server_epoch 970 give ttl 30,
                // and the deadline becomes elapsedRealtime plus 30000 ms. A ttl of 0, a negative
                // ttl or one above 60 is rejected.
                long ttl=quote.getLong("expires_at")-quote.getLong("server_epoch");
                if (ttl<=0 || ttl>60) throw new org.json.JSONException("quote expiry");
                expires=SystemClock.elapsedRealtime()+ttl*1000L; drawQuote();
            });
        }

        @Override protected void read(String endpoint,String operation, java.util.Map<String,String> fields, DetailScreen.DataHandler handler){
            SessionManager.Capture current=host().runtime().sessions.capture();
            if(current==null || owner==null || !owner.equals(current.stamp.uid)){state.setText("账号已切换，请重新进入办理"); return;}
            // a confirmation is sent at most once; a second attempt only checks the result
            if(operation.equals("region_inventory_order_confirm") && dispatched){clearRetry(); recovery(); return;}
            // The flag is set before the request goes out, so any later confirm attempt, even
            // after a failed send, is turned into a result check.
            if(operation.equals("region_inventory_order_confirm")) dispatched=true;
            super.read(endpoint,operation,fields,handler);
        }

        /**
         * Returns the data object only when schema, owner_uid and operation all match the expected
         * values. Any mismatch throws, so the calling handler stops before drawing anything.
         */
        JSONObject unwrap(JSONObject response,String operation) throws Exception {
            if(!"miretia-region-original-order-3.3".equals(response.getString("schema"))
                    || !owner.equals(response.getString("owner_uid"))||!operation.equals(response.getString("operation")))
                throw new org.json.JSONException("order owner changed");
            return response.getJSONObject("data");
        }

        void listing() {
            read("api_account_v3.php","region_inventory_orders",fields(),res->{
                JSONObject data=unwrap(res,"region_inventory_orders");
                // The list must belong to the captured owner and be marked read_only.
                if(!owner.equals(data.getString("owner_uid"))||!data.getBoolean("read_only"))
                    throw new org.json.JSONException("owned orders");
                // More than 100 items rejects the whole list rather than truncating it.
                JSONArray items=data.getJSONArray("items"); if(items.length()>100) throw new org.json.JSONException("bounded orders");
                if(items.length()==0) empty("暂无需要确认的区域办理");
                for(int i=0;i<items.length();i++){
                    JSONObject item=items.getJSONObject(i); String id=item.getString("order_id"); if(!id(id)) throw new org.json.JSONException("order id");
                    // The listed status travels as order_state, so opening a confirmed order makes
                    // load go straight to the receipt.
                    LinearLayout card=card(); Bundle arguments=args("order_id",id); arguments.putString("order_state",item.getString("status"));
                    nav(card,item.getString("label"),item.getString("status").equals("confirmed")?"已确认":"待确认","region-order-confirmation",arguments); fact(card,"原办理金额",item.getString("pay_amount")+" 张通用卡");
                }
            });
        }

        void drawQuote() throws Exception {
            clear(); LinearLayout card=card();
            fact(card,"区域",quote.getString("label")); fact(card,"原办理编号",order); fact(card,"出售方账号",quote.getString("seller_uid"));
            fact(card,"本次支付",quote.getString("pay_amount")+" 张通用卡");
            JSONArray rewards=quote.getJSONArray("beneficiaries"); LinearLayout reward=card();
            for(int i=0;i<rewards.length();i++){JSONObject p=rewards.getJSONObject(i); fact(reward,"分润账户 "+p.getString("recipient_user_id"),p.getString("amount")+" 张通用卡");}
            CheckBox informed=new CheckBox(RightsPalette.context(getActivity())); informed.setText("我已核对区域、金额和原分润明细"); informed.setTextSize(14); ui.add(content,informed,-2);
            // The dialog opens only while no request is running, a quote is held and the deadline
            // has not passed.
            Button pay=ui.button("确认支付并办理",true,()->{if(!requesting&&quote!=null&&SystemClock.elapsedRealtime()<expires){
                dialog=RightsPalette.dialog(getActivity()).setTitle("确认原办理").setMessage("支付 "+quote.optString("pay_amount")+" 张通用卡，开通 "+quote.optString("label"))
                        .setNegativeButton("取消",null).setPositiveButton("确认支付",(d,w)->commit()).create(); dialog.show(); PageTheme.dialog(dialog);}});
            // The pay button starts disabled and is enabled only by ticking the checkbox while the
            // quote is still valid.
            pay.setEnabled(false); informed.setOnCheckedChangeListener((b,v)->pay.setEnabled(v&&!requesting&&SystemClock.elapsedRealtime()<expires));
            ui.add(content,pay,Gravity.TOP);
            // The timer keeps the generation it was created under. onStop increments the
            // generation, so a timer from an earlier display does nothing. The delay is at least 1
            // ms even when the deadline has already passed.
            int token=generation; new Handler(Looper.getMainLooper()).postDelayed(()->{if(isAdded()&&token==generation&&state!=null){pay.setEnabled(false); if(dialog!=null)dialog.dismiss(); quote=null; state.setText("原办理确认已过期，请重新读取");}},Math.max(1,expires-SystemClock.elapsedRealtime()));
        }

        void commit(){
            // The checks are repeated because the dialog can be confirmed after the quote expired
            // or after onStop cleared it.
            if(requesting||quote==null||SystemClock.elapsedRealtime()>=expires)return;
            // The journal is committed before the request. If saving throws, the catch shows a
            // message and no confirm request is sent.
            try{JSONObject pending=new JSONObject().put("owner",owner).put("order",order).put("hash",quote.getString("quote_sha256"));save(pending);
                // Clearing the quote blocks the button and commit from sending again with the same
                // quote.
                String quoteHash=pending.getString("hash"); quote=null; read("api_account_v3.php","region_inventory_order_confirm",fields("order_id",order,"quote_sha256",quoteHash,"confirmed_json","true"),res->{unwrap(res,"region_inventory_order_confirm");receipt();});
            }catch(Exception e){state.setText("原办理编号未能安全保存，未再次支付");}
        }

        /**
         * Offers only a receipt query, never a fresh quote, so the journaled order cannot be paid
         * twice from here.
         */
        void recovery(){clear();empty("原办理结果待核对");ui.add(content,ui.button("查询原办理结果",false,()->{if(!requesting)receipt();}),Gravity.TOP);}
        void receipt(){read("api_account_v3.php","region_inventory_order_receipt",fields("order_id",order),res->{
            // found must be a real JSON boolean; a missing key or a string value counts as a
            // changed receipt.
            JSONObject data=unwrap(res,"region_inventory_order_receipt"); if(!order.equals(data.getString("order_id"))||!(data.opt("found") instanceof Boolean)) throw new org.json.JSONException("receipt order changed");
            // While the result is not found, the journal is kept and the page stays in recovery.
            clear(); if(!data.getBoolean("found")){recovery();state.setText("原结果尚未取得，请稍后查询；不会重复支付");return;}
            JSONObject contract=data.getJSONObject("deal"); String seat=contract.getString("legacy_seat_id");
            if(!id(seat)||!data.getString("state").equals("confirmed")) throw new org.json.JSONException("receipt state");
            // The journal is removed only after a confirmed state and a valid seat id. If the
            // removal does not commit, the handler throws before the result is shown.
            if(!prefs().edit().remove(storage()).commit()) throw new org.json.JSONException("journal durability");
            LinearLayout card=card(); fact(card,"原办理状态","已确认"); fact(card,"原席位编号",seat); nav(card,"查看原席位与授权",null,"region-contract-detail",args("seat_id",seat));
        });}

        /**
         * The owner:order key string is passed as the extra argument to encrypt and decrypt, tying
         * each stored value to its key.
         */
        byte[] aad(){return ("region-order33:"+storage()).getBytes(StandardCharsets.UTF_8);}
        SharedPreferences prefs(){return getActivity().getSharedPreferences("region_original_orders33",Context.MODE_PRIVATE);}
        String storage(){return owner+":"+order;}
        // encrypted journal of a sent confirmation, removed once the receipt is confirmed
        void save(JSONObject pending)throws Exception{byte[] plain=pending.toString().getBytes(StandardCharsets.UTF_8); try{String encoded=Base64.encodeToString(new SecretBox("com.miretia.reai3").encrypt(plain,aad()),Base64.NO_WRAP); if(!prefs().edit().putString(storage(),encoded).commit()) throw new IllegalStateException("durability");}finally{Arrays.fill(plain,(byte)0);}}
        /**
         * Returns null when no entry exists. A decrypted value is accepted only if its owner and
         * order match the current ones and its hash is 64 lowercase hex characters, and the
         * plaintext bytes are zeroed afterwards.
         */
        JSONObject journal()throws Exception{String encoded=prefs().getString(storage(),null); if(encoded==null)return null; byte[] plain=new SecretBox("com.miretia.reai3").decrypt(Base64.decode(encoded,Base64.NO_WRAP),aad()); try{JSONObject value=new JSONObject(new String(plain,StandardCharsets.UTF_8)); if(!owner.equals(value.getString("owner"))||!order.equals(value.getString("order"))||!value.getString("hash").matches("[a-f0-9]{64}"))throw new org.json.JSONException("journal scope"); return value;}finally{Arrays.fill(plain,(byte)0);}}
        /**
         * Accepts 1 to 20 decimal digits without a leading zero, so "7" passes while "0" and "012"
         * fail.
         */
        static boolean id(String value){return value!=null&&value.matches("[1-9][0-9]{0,19}");}
        String owner; String order=""; JSONObject quote; long expires; boolean dispatched; boolean paused; AlertDialog dialog;
        /**
         * Reloads only after an earlier onStop, so the first start does not load twice.
         */
        @Override public void onStart(){super.onStart();if(paused&&state!=null){paused=false;load();}}
        /**
         * Stopping drops the dialog and the quote, so a return always fetches a new quote.
         */
        @Override public void onStop(){paused=true;generation++;if(dialog!=null){dialog.dismiss();dialog=null;}quote=null;super.onStop();}
    }
}
