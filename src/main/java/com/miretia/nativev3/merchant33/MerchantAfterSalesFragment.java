/*
 * Shows and drives the after-sales case of one order for the signed-in buyer or merchant. load
 * opens a journal kept per user and per order. If the journal holds an unconfirmed request, the
 * page offers to resend it; otherwise readPage fetches the case and draw renders its facts,
 * allowed actions and event history. createCase and action collect input in dialogs, and prepare
 * writes the request with a fresh request_key to the journal before send submits it. Every network
 * callback carries a generation number and is dropped once the page stops, the session changes or
 * a newer call starts.
 */
package com.miretia.nativev3.merchant33;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on RightsScreen for state, ui, content, card(), clear(), retry() and the generation
 * counter that current() compares against.
 */
public final class MerchantAfterSalesFragment extends RightsScreen {
    private PublicLiveRepository repo;
    /**
     * Persists one JSON object for this order: an unconfirmed request (operation, input,
     * request_key), a dialog draft under "draft", or an empty object after a confirmed or
     * discarded submission.
     */
    private BusinessConfigDraft journal;
    /**
     * Session captured on load; current() and saveDialogDraft refuse to act once the runtime's
     * session no longer matches it.
     */
    private SessionManager.Capture owner;
    /**
     * In-memory copy of the journal contents; load() and prepare() set it, and it is reset to an
     * empty object whenever the journal is cleared.
     */
    private JSONObject pending;
    /**
     * Last after-sales-get response that passed valid(); createCase and action read the case
     * revision from it.
     */
    private JSONObject data;
    /**
     * busy blocks a second request while one is in flight; active is cleared in onStop so late
     * callbacks fail current().
     */
    private String order, draftAction = ""; private boolean busy, active;
    /**
     * Refer to the open dialog's widgets so saveDialogDraft can capture unsent text; createCase
     * sets draftReason and draftType, while action sets draftInputs and nulls the other two.
     */
    private AlertDialog dialog; private EditText draftReason; private Spinner draftType; private Map<String, EditText> draftInputs;
    /**
     * Copies the arguments into a new Bundle, or uses an empty one when none are given.
     */
    public static Fragment create(String fragmentTag, Bundle arguments) {
        MerchantAfterSalesFragment fragment = new MerchantAfterSalesFragment();
        fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return fragment;
    }
    @Override protected String title() { return "订单售后"; }
    /**
     * True only for the callback of the latest call, while the fragment is attached and started
     * and the captured session is still current.
     */
    private boolean current(int g) { return active && isAdded() && g == generation && owner != null && host().runtime().sessions.current(owner); }
    @Override protected void load() {
        // A missing order_id becomes "", which fails the format check below.
        active = true; repo = PublicLiveRepository.shared(host()); owner = repo.runtime().sessions.capture(); order = scope().getString("order_id", "");
        // With no signed-in session, the page is left as it is and nothing is read or stored.
        if (owner == null) return;
        // Accepts 1 to 19 digits with no leading zero, so "42" passes while "0042", "" and "-1"
        // are rejected.
        if (!order.matches("[1-9][0-9]{0,18}")) { state.setText("请从本人订单进入"); return; }
        // The journal is keyed by uid and "after_sales_"+order, so each user has a separate record
        // per order; any storage failure stops the page before anything is sent.
        try { journal = new BusinessConfigDraft(host().runtime().storageContext(), owner.stamp.uid, "after_sales_"+order); pending = journal.load(); } catch (Exception ignore) { state.setText("安全存储不可用，未提交售后"); return; }
        // A stored request_key means a submission may have reached the server without a confirmed
        // result, so the page offers to resend that same request instead of reading.
        if (pending.has("request_key")) { clear(); state.setText("上次售后操作结果尚未确认"); ui.add(card(), ui.button("恢复上次操作", false, this::send), 48); } else readPage(Integer.MAX_VALUE);
    }
    /**
     * Each read takes a new generation number g, so a response that arrives after another call or
     * after onStop is ignored.
     */
    private void readPage(int before) { if (busy || !current(generation)) return; final int g=++generation; busy=true; state.setText("正在读取…");
        // before_version pages the event history backwards; Integer.MAX_VALUE asks for the newest
        // page.
        repo.merchantPayment("after-sales-get", PublicLiveRepository.object("order_id", order, "before_version", before), (ok,u,b,c,m)-> { if(!current(g)) return; busy=false; if(ok && valid(b)) { data=b; draw(); } else { state.setText("售后记录未能读取，请从本人订单重新进入"); retry(()->readPage(before)); } });
    }
    /**
     * Rejects a response for another order, an unknown actor_role, missing action or event arrays,
     * a non-boolean can_create, or a refund_performed that is not exactly false.
     */
    private boolean valid(JSONObject b) { return b!=null && order.equals(b.optString("order_id")) && Arrays.asList("buyer","merchant").contains(b.optString("actor_role")) && b.optJSONArray("allowed_actions")!=null && b.optJSONArray("events")!=null && b.opt("can_create") instanceof Boolean && Boolean.FALSE.equals(b.opt("refund_performed")); }
    /**
     * An action whose actionLabel is empty gets no button, so only the listed action names can be
     * triggered from this page.
     */
    private void draw() { clear(); state.setText(""); LinearLayout info=card(); fact(info,"订单号",data.optString("order_no")); JSONObject c=data.optJSONObject("case"); if(c!=null){ fact(info,"售后类型",typeLabel(c.optString("request_type"))); fact(info,"处理状态",stateLabel(c.optString("state"))); block(info,"申请原因",c.optString("reason")); if(!c.optString("return_address").isEmpty()) block(info,"退回地址",c.optString("return_address")); if(!c.optString("return_tracking").isEmpty()) fact(info,"退回物流",c.optString("return_carrier")+" · "+c.optString("return_tracking")); if(!c.optString("exchange_tracking").isEmpty()) fact(info,"换货物流",c.optString("exchange_carrier")+" · "+c.optString("exchange_tracking")); if(!c.optString("merchant_note").isEmpty()) block(info,"商家处理说明",c.optString("merchant_note")); } else ui.add(info, ui.text("尚无售后申请", 15, Ui.MUTED, false), 48); if(data.optBoolean("can_create")) ui.add(card(), ui.button(c==null?"申请售后":"重新申请售后", false, this::createCase), 48); JSONArray actions=data.optJSONArray("allowed_actions"); if(actions.length()>0){LinearLayout a=card(); for(int i=0;i<actions.length();i++){String action=actions.optString(i), label=actionLabel(action); if(!label.isEmpty()) ui.add(a, ui.button(label, false, ()->action(action)), 48);} }
        // The "earlier records" button passes events_next_before to readPage, which redraws the
        // page with that slice of events.
        JSONArray events=data.optJSONArray("events"); if(events.length()>0){ ui.add(content, ui.text("处理记录", 17, Ui.INK, true), 40); LinearLayout e=card(); for(int i=0;i<events.length();i++){ JSONObject ev=events.optJSONObject(i); if(ev==null)continue; ui.add(e, ui.text(eventLabel(ev.optString("action_name"))+" · "+stateLabel(ev.optString("state_after")), 15, Ui.INK, true), 48); if(!ev.optString("note").isEmpty())ui.add(e, ui.text(ev.optString("note"), 14, Ui.INK, false), LinearLayout.LayoutParams.WRAP_CONTENT); if(!ev.optString("tracking_number").isEmpty())ui.add(e, ui.text(ev.optString("carrier")+" · "+ev.optString("tracking_number"), 13, Ui.MUTED, false), 36); ui.add(e, ui.text(("merchant".equals(ev.optString("actor_role"))?"商家":"买家")+" · "+ev.optString("created_at"),12,Ui.MUTED,false),36); NativeMessageUi.rule(ui,e,0); } if(data.optBoolean("events_has_more")){ int next=data.optInt("events_next_before"); ui.add(e, ui.button("更早处理记录", false, ()->readPage(next)), 48); } }
        // Always reads the newest page, discarding any event paging position.
        ui.add(card(), ui.button("刷新处理进度", false, ()->readPage(Integer.MAX_VALUE)), 48);
    }
    /**
     * typeLabel shows any request_type other than refund or return_refund as exchange; stateLabel
     * falls back to the raw state string.
     */
    private void block(LinearLayout p,String l,String v){ui.add(p,ui.text(l,13,Ui.MUTED,false),32); TextView t=ui.text(v,15,Ui.INK,false); t.setTextIsSelectable(true); t.setLineSpacing(ui.d(3),1); ui.add(p,t,LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(p,12);} private String typeLabel(String t){return t.equals("refund")?"仅退款":t.equals("return_refund")?"退货退款":"换货";}private String stateLabel(String s){switch(s){case"awaiting_merchant":return"等待商家处理";case"awaiting_buyer_return":return"等待买家寄回";case"awaiting_merchant_receipt":return"等待商家收货";case"refund_pending_verification":return"退款待核对";case"completed_exchange":return"换货已完成";case"exchange_in_transit":return"换货已发出";case"rejected":return"商家已驳回";case"cancelled":return"申请已取消";}return s;}
    /**
     * Returns "" for unknown names; draw relies on this to skip buttons.
     */
    private String actionLabel(String a){switch(a){case"approve_refund":return"同意退款申请";case"reject":return"驳回申请";case"approve_return":return"同意寄回商品";case"reject_return":return"退回商品处理异议";case"submit_return":return"填写寄回物流";case"receive_return":return"确认收到退货";case"ship_exchange":return"登记换货发出";case"confirm_exchange":return"确认收到换货";case"cancel_case":return"取消售后申请";case"refund_review_note":return"补充退款核对记录";}return"";}
    private String eventLabel(String a){return a.equals("create")?"申请售后":actionLabel(a);}
    /**
     * Adds a caption above an input capped at max characters; multi-line inputs get a taller row.
     */
    private EditText field(LinearLayout p,String h,int max,boolean multi){ui.add(p,ui.text(h,13,Ui.MUTED,false),32); EditText f=ui.field(h,false,multi); f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); ui.add(p,f,multi?110:52); return f;}
    /**
     * The spinner index maps by position to refund, return_refund or exchange. The positive button
     * is rewired after show so an empty reason keeps the dialog open. expected_revision is 0 when
     * no case exists; a case without revision throws and is reported instead of sent.
     */
    private void createCase(){ if(busy||!current(generation))return; LinearLayout p=ui.col(); p.setPadding(ui.d(20),0,ui.d(20),0); Spinner s=new Spinner(RightsPalette.context(host())); s.setAdapter(new ArrayAdapter<>(host(), android.R.layout.simple_spinner_dropdown_item, new String[]{"仅退款","退货退款","换货"})); ui.add(p,s,52); EditText r=field(p,"售后原因",2000,true); draftReason=r;draftType=s;draftAction="create";draftInputs=null;JSONObject d=pending==null?null:pending.optJSONObject("draft");if(d!=null&&"create".equals(d.optString("action"))){r.setText(d.optString("reason"));s.setSelection(Math.max(0,Math.min(2,d.optInt("type"))));} dialog=RightsPalette.dialog(host()).setTitle("申请售后").setView(ui.scroll(p)).setNegativeButton("取消",null).setPositiveButton("提交",null).create(); dialog.setOnShowListener(dl->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(!current(generation))return; String reason=r.getText().toString().trim(); if(reason.isEmpty()){r.setError("请填写售后原因");return;} try{JSONObject c=data.optJSONObject("case"); JSONObject in=PublicLiveRepository.object("order_id",order,"request_type", new String[]{"refund","return_refund","exchange"}[s.getSelectedItemPosition()],"reason",reason,"expected_revision",c!=null?c.getInt("revision"):0); dialog.dismiss(); prepare("after-sales-create",in);}catch(Exception e){state.setText("请重新读取订单售后资料");}})); dialog.show(); PageTheme.dialog(dialog); }
    /**
     * Inputs depend on the action: approve_return asks for an address, submit_return and
     * ship_exchange for carrier and tracking number, and every action except cancel_case and
     * confirm_exchange for a note. Because && binds tighter than ||, the note is required only for
     * reject actions and refund_review_note. A missing case makes getJSONObject throw, which shows
     * a re-read prompt.
     */
    private void action(String a){ if(busy||!current(generation))return; LinearLayout p=ui.col();p.setPadding(ui.d(20),0,ui.d(20),0); Map<String,EditText> inputs=new LinkedHashMap<>(); if(a.equals("approve_return"))inputs.put("return_address",field(p,"退回地址与收货联系方式",500,true)); if(a.equals("submit_return")||a.equals("ship_exchange")){inputs.put("carrier",field(p,"物流公司",128,false)); inputs.put("tracking_number",field(p,"物流单号",128,false));} if(!a.equals("cancel_case")&&!a.equals("confirm_exchange"))inputs.put("note",field(p,a.startsWith("reject")?"处理原因":"处理说明",2000,true)); draftReason=null;draftType=null;draftAction=a;draftInputs=inputs;JSONObject d=pending==null?null:pending.optJSONObject("draft");if(d!=null&&a.equals(d.optString("action"))&&d.optJSONObject("fields")!=null)for(Map.Entry<String,EditText> e:inputs.entrySet())e.getValue().setText(d.optJSONObject("fields").optString(e.getKey())); if(a.equals("approve_refund")||a.equals("receive_return"))ui.add(p,ui.text("此操作进入退款待核对，退款到账须另行核验。",13,Ui.MUTED,false),LinearLayout.LayoutParams.WRAP_CONTENT); dialog=RightsPalette.dialog(host()).setTitle(actionLabel(a)).setView(ui.scroll(p)).setNegativeButton("取消",null).setPositiveButton("确认",null).create(); dialog.setOnShowListener(dl->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(!current(generation))return; try{JSONObject f=new JSONObject(); for(Map.Entry<String,EditText> e:inputs.entrySet()){String val=e.getValue().getText().toString().trim(); if((e.getKey().equals("return_address")||e.getKey().equals("carrier")||e.getKey().equals("tracking_number")||e.getKey().equals("note")&&(a.startsWith("reject")||a.equals("refund_review_note")))&&val.isEmpty()){e.getValue().setError("请填写此项");return;} f.put(e.getKey(),val);} JSONObject in=PublicLiveRepository.object("order_id",order,"action",a,"fields",f,"expected_revision",data.getJSONObject("case").getInt("revision")); dialog.dismiss(); prepare("after-sales-action",in);}catch(Exception e){state.setText("请重新读取当前售后状态");}})); dialog.show(); PageTheme.dialog(dialog); }
    /**
     * The journal is saved before send() so that if the app dies mid-request, load() finds the
     * request_key and resends the same input rather than creating a second request.
     */
    private void prepare(String op,JSONObject in){ if(busy||!current(generation))return; try{in.put("request_key",PublicLiveRepository.key());pending=new JSONObject().put("operation",op).put("input",in).put("request_key",in.getString("request_key"));journal.save(pending);send();}catch(Exception e){state.setText("未能安全保存待确认记录，尚未提交");}}
    /**
     * On success the journal is emptied before re-reading. When u is set the outcome is unknown
     * and the saved request stays for resend. On any confirmed rejection the saved request is
     * discarded only after the user asks to re-read.
     */
    private void send(){ if(busy||!current(generation))return; final int g=++generation;busy=true;state.setText("正在提交…"); repo.merchantPayment(pending.optString("operation"),pending.optJSONObject("input"),(ok,u,b,c,m)->{ if(!current(g))return;busy=false; if(ok&&valid(b)){ try{journal.save(new JSONObject());pending=new JSONObject();readPage(Integer.MAX_VALUE);}catch(Exception e){state.setText("处理回执已收到，本机记录未能清理，请恢复核对");} } else { clear();state.setText(u?"处理结果尚未确认，请恢复原操作":"CONFIG_REVISION_CONFLICT".equals(c)?"售后状态已变化，请重新核对":"本次售后操作未完成"); if(!u) ui.add(card(), ui.button("重新读取后核对", false, ()->{try{journal.save(new JSONObject());pending=new JSONObject();readPage(Integer.MAX_VALUE);}catch(Exception e){state.setText("本机待确认记录未能清理");}}), 48); else ui.add(card(), ui.button("恢复原操作", false, this::send), 48);} }); }
    /**
     * Restarts after onStop only when the view exists; busy is reset because callbacks from the
     * stopped generation never clear it.
     */
    @Override public void onStart(){super.onStart();if(!active&&state!=null){active=true;busy=false;load();}}
    // Keeps unsent dialog input in the journal unless a request is still awaiting confirmation.
    private void saveDialogDraft(){if(dialog==null||!dialog.isShowing()||journal==null||pending==null||pending.has("request_key")||owner==null||!host().runtime().sessions.current(owner))return;try{JSONObject d=new JSONObject().put("action",draftAction);if(draftReason!=null)d.put("reason",draftReason.getText().toString()).put("type",draftType.getSelectedItemPosition());if(draftInputs!=null){JSONObject f=new JSONObject();for(Map.Entry<String,EditText>e:draftInputs.entrySet())f.put(e.getKey(),e.getValue().getText().toString());d.put("fields",f);}pending=new JSONObject().put("draft",d);journal.save(pending);}catch(Exception ignore){}}
    /**
     * The draft is saved before the dismiss because saveDialogDraft needs the dialog still
     * showing. Bumping generation makes every in-flight callback fail current().
     */
    @Override public void onStop(){saveDialogDraft();if(dialog!=null){dialog.dismiss();dialog=null;}active=false;busy=false;generation++;super.onStop();}
}
