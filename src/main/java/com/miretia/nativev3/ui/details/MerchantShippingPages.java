/*
 * Lets a merchant record the tracking number for the first shipment of one of their own paid
 * orders, and later confirm the outcome with the server. A single Shipping screen serves two page
 * keys: an entry form and a confirmation step. The tracking number and a client request key are
 * kept in a per-user, per-order local draft across the two steps, across restarts and across
 * retries. Before a ship_order post the draft is marked pending, and only a fully matching server
 * receipt turns it into recorded, so an unknown outcome leads to a receipt lookup rather than a
 * fresh submission.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantShippingPages {
    /**
     * Any other page key returns null. The page key is written into the caller's bundle, and
     * title() and load() branch on it.
     */
    public static Fragment create(String page, Bundle scope) {
        if (!page.equals("merchant-shipping") && !page.equals("merchant-shipping-confirm")) return null;
        Shipping f = new Shipping(); scope.putString("page_key", page); f.setArguments(scope); return f;
    }

    public static final class Shipping extends RightsScreen {
        /**
         * key is sent as client_request_id and identifies one submission. at holds shipped_at from
         * an accepted receipt.
         */
        private String orderId = "", tracking = "", key = "", at = "";
        private SessionManager.Capture owner; private SupportTextDraftStore store;
        private boolean pending, recorded, sending; private EditText input; private AlertDialog confirmation;
        /**
         * Saves and network callbacks check this, so work started under one session is dropped
         * once that session is no longer current.
         */
        private boolean current() { return isAdded() && getActivity()!=null && owner!=null && host().runtime().sessions.current(owner); }
        @Override protected String title() { return scope().getString("page_key","").equals("merchant-shipping-confirm") ? "核对本次订单发货" : "填写本次订单物流"; }
        @Override protected void load() {
            owner = host().runtime().sessions.capture(); if (owner==null) { clear(); state.setText("请重新登录后登记本人订单发货"); return; }
            orderId = scope().getString("order_id",""); if (!MerchantPages.validOriginalId(orderId)) { clear(); state.setText("请从本人店铺订单选择发货"); return; }
            // The draft is scoped by user uid and order id, so drafts are never shared between
            // accounts or orders.
            try { store = new SupportTextDraftStore(getActivity(), owner.stamp.uid, "shipment_"+orderId); JSONObject d=store.load();
                tracking=d.optString("tracking_number","");key=d.optString("client_request_id","");pending=d.optBoolean("pending");
                // A pending or recorded draft without a usable key or tracking number jumps to the
                // catch, which stops without sending.
                recorded=d.optBoolean("recorded");at=d.optString("shipped_at",""); if ((pending||recorded)&&(!key.matches("[A-Za-z0-9_-]{16,80}")||tracking.isEmpty()))throw new IllegalStateException();
            } catch(Exception e){clear();state.setText("本机发货草稿不能安全读取，未提交任何操作");return;}
            // A submission that may already be committed is resolved only through the receipt
            // view, never through the entry form.
            if (pending||recorded) { clear(); state.setText(""); pendingView(recorded?"本次发货回执已记录":"上次提交结果待核对"); return; }
            // Boolean.TRUE/FALSE.equals requires real JSON booleans, so a missing or string
            // read_only or payment_performed fails the scope check.
            read("api_merchant_v3.php","own_order_detail",fields("order_id",orderId),d->{JSONObject o=d.optJSONObject("order"); if(!Boolean.TRUE.equals(d.opt("read_only"))||!Boolean.FALSE.equals(d.opt("payment_performed"))||o==null||!orderId.equals(o.optString("id"))||!(o.opt("can_ship")instanceof Boolean))throw new JSONException("original merchant scope unknown"); clear();
                LinearLayout card=card(); ui.add(card,ui.text(o.optString("shop_name","本人原商家订单"),19,Ui.INK,true),-2); fact(card,"订单编号",orderId); fact(card,"当前订单状态",o.optString("status","待核对"));
                // The form appears only for a first shipment: can_ship true, status paid and no
                // tracking number on the order.
                if(Boolean.TRUE.equals(o.opt("can_ship"))&&"paid".equals(o.optString("status"))&&o.optString("tracking_number","").trim().isEmpty()){
                    // The confirm step reads tracking and key only from the saved draft, so it
                    // needs the first step to have saved one.
                    if(scope().getString("page_key","").equals("merchant-shipping-confirm")){if(tracking.isEmpty()||!key.matches("[A-Za-z0-9_-]{16,80}")){hint("请先填写并保存本次物流单号");return;}fact(card,"本次物流单号",tracking);hint("本次只登记此订单物流与发货状态，不发起新销售、退款、付款或结算。");ui.add(content,ui.button("确认登记本次订单发货",true,()->confirmAndSend()),50);return;}
                    input=ui.field("填写本次真实物流单号",false,false);input.setText(tracking);ui.add(card,input,54);ui.gap(card,18);
                    // A changed number gets a new key, so the same key is never sent with a
                    // different body. The key is "merchant_ship_" plus 32 hex digits, 46
                    // characters, which fits the 16-80 pattern.
                    ui.add(card,ui.button("下一步核对订单",true,()->{String v=input.getText().toString().trim();if(!validTracking(v)){state.setText("请填写有效物流单号，勿包含换行或控制字符");return;}if(!v.equals(tracking)||key.isEmpty())key="merchant_ship_"+UUID.randomUUID().toString().replace("-","");tracking=v;if(!save())return;Bundle scope = new Bundle(scope());host().openDetail("merchant-shipping-confirm", scope);}),50);
                }else{hint("原单已不满足首次发货条件。请核对当前状态，不覆盖已有物流记录。");backToOrder();} }); }
        /**
         * The limit counts UTF-8 bytes: 43 three-byte characters make 129 bytes and are rejected.
         * Codes 0-31 and 127 are refused.
         */
        private boolean validTracking(String value) { if (value.isEmpty()||value.getBytes(StandardCharsets.UTF_8).length>128) return false; for(int i=0;i<value.length();i++){char c=value.charAt(i);if(c<=31||c==127)return false;}return true; }
        /**
         * A false return means nothing was persisted, and every caller then stops.
         */
        private boolean save() { if(!current())return false; try{store.save(new JSONObject().put("order_id",orderId).put("tracking_number",tracking).put("client_request_id",key).put("pending",pending).put("recorded",recorded).put("shipped_at",at));return true;}catch(Exception error){state.setText("本机原提交信息未能安全保存，尚未发送");return false;}}
        private void confirmAndSend() {
            if (sending || !current() || !isResumed()) return;
            if (confirmation != null) confirmation.dismiss();
            confirmation=RightsPalette.dialog(getActivity()).setTitle("核对本次真实发货").setMessage("订单 #"+orderId+"\n物流单号："+tracking+"\n登记后不能通过换编号覆盖已有物流。")
                    .setNegativeButton("返回核对",null).setPositiveButton("本人确认发货登记",(d,w)->{ if(current()&&isResumed())send(); }).create();confirmation.show();PageTheme.dialog(confirmation);
        }
        private void send() {
            // Pending is saved before posting, so a reload during the call shows the pending view.
            // The request number lets a later request supersede this callback.
            if(!current()||!isResumed()||sending || !validTracking(tracking) || !key.matches("[A-Za-z0-9_-]{16,80}"))return; pending=true;recorded=false;if(!save())return;sending=true;final int request=++generation;state.setText("正在登记，请勿重复提交…");
            host().runtime().api.post("api_merchant_v3.php","ship_order",fields("order_id",orderId,"tracking_number",tracking,"client_request_id",key),r->{if(!current()||request!=generation)return;sending=false;
                if(r.status==LegacyApiClient.Status.SUCCESS&&accept(r.data)){save();clear();state.setText("");pendingView("本次发货回执已记录");return;}
                // Only a non-conflict rejection clears pending. REQUEST_CONFLICT falls through and
                // stays unverified.
                if(r.status==LegacyApiClient.Status.REJECTED&&!"REQUEST_CONFLICT".equals(r.errorCode)){pending=false;save();clear();state.setText(r.message);hint("本次未取得发货成功回执，请回订单核对实际状态。");backToOrder();return;}
                // Network failures, conflicts and successes without a matching receipt all keep
                // pending, so only a lookup or an explicit same-key retry can follow.
                save();clear();state.setText(r.message);pendingView("本次结果尚未核实，请查询原提交回执");
            });
        }
        /**
         * Every field must match this order and key. Only then does the draft switch to recorded,
         * and the caller persists the change.
         */
        private boolean accept(JSONObject d) { if(d==null||!Boolean.TRUE.equals(d.opt("found"))||!orderId.equals(d.optString("order_id"))||!key.equals(d.optString("client_request_id"))||!"shipped".equals(d.optString("status_at_commit"))||d.optString("shipped_at","").isEmpty())return false;pending=false;recorded=true;at=d.optString("shipped_at");return true; }
        private void pendingView(String title) { LinearLayout card=card();ui.add(card,ui.text(title,20,Ui.INK,true),-2);fact(card,"订单编号",orderId);fact(card,"物流单号",tracking);if(recorded){fact(card,"本次登记回执状态","已登记发货");fact(card,"原登记时间",at);hint("此回执证明本次发货登记，不代表签收、银行到账或订单当前最终状态。");}ui.gap(card,16);ui.add(card,ui.button("查询本次提交回执",false,()->lookup()),48);backToOrder(); }
        /**
         * A not-found answer for this key with the same-key retry policy offers a retry reusing
         * the key and tracking number, unless a receipt was already recorded. Any other mismatch
         * changes no state.
         */
        private void lookup(){if(!current()||sending)return;sending=true;final int request=++generation;state.setText("正在核对原回执…");host().runtime().api.post("api_merchant_v3.php","shipment_receipt",fields("client_request_id",key),r->{if(!current()||request!=generation)return;sending=false;if(r.status!=LegacyApiClient.Status.SUCCESS||r.data==null){state.setText(r.message);return;}if(accept(r.data)){save();clear();state.setText("");pendingView("本次发货回执已记录");return;}if(Boolean.FALSE.equals(r.data.opt("found"))&&key.equals(r.data.optString("client_request_id"))&&"same_original_key_and_body_only".equals(r.data.optString("retry_policy"))){if(recorded){clear();state.setText("");pendingView("当前查询暂无回执，保留此前已核历史回执");hint("请回订单核对当前状态，不再次登记已核过的发货。");return;}pending=true;save();clear();state.setText("");pendingView("暂未查到本次成功回执");hint("没有回执不等于可以换编号重复发货。只允许使用原编号和原物流信息明确重试。");ui.add(content,ui.button("使用原编号与原物流重试",true,()->confirmAndSend()),50);return;}state.setText("原回执内容未完整匹配，不能确认结果");});}
        private void backToOrder() { Bundle scope = new Bundle(scope());nav(card(),"核对订单当前状态",null,"merchant-order-detail", scope); }
        /**
         * Dismissing here keeps the dialog from outliving the visible screen.
         */
        @Override public void onStop(){if(confirmation!=null){confirmation.dismiss();confirmation=null;}super.onStop();}
        /**
         * Clearing owner makes current() false, so late callbacks and dialog clicks do nothing.
         */
        @Override public void onDestroyView(){if(confirmation!=null){confirmation.dismiss();confirmation=null;}if(input!=null)input.setText("");input=null;owner=null;super.onDestroyView();}
    }
}
