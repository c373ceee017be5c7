/*
 * Builds the card-recycling application screen and keeps a transport provider for each
 * NativeRuntime. A caller installs a Provider for a runtime, and create returns the Apply fragment
 * for the one supported route. Apply's load opens a transport through that provider and reads any
 * pending intent. It then renders either an entry form that prepares an intent, or a review of
 * that intent with submit, abandon, query and close actions. Each asynchronous callback carries
 * the render generation and the captured intent, and is dropped once retire has bumped the
 * generation after onStop, view destruction or a session change.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.recycle.LegacyRecycleTransport;
import com.miretia.nativev3.recycle.RecycleApplication;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class RecycleApplicationPages {
    private RecycleApplicationPages() {}
    /**
     * Called by open each time a page loads, so each load gets the transport the provider creates
     * for that runtime.
     */
    public interface Provider { LegacyRecycleTransport create(NativeRuntime runtime); }
    /**
     * Weak keys let a runtime that is no longer referenced drop its provider; all access goes
     * through the synchronized static methods.
     */
    private static final Map<NativeRuntime, Provider> providers = new WeakHashMap<>();
    /**
     * A later install for the same runtime replaces the earlier provider, and a null provider
     * throws at once.
     */
    public static synchronized void install(NativeRuntime runtime, Provider provider) { providers.put(runtime, Objects.requireNonNull(provider)); }
    /**
     * Returns null when no provider was installed for this runtime, which load reports as a
     * service that is not yet connected.
     */
    private static synchronized LegacyRecycleTransport open(NativeRuntime runtime) { Provider provider = providers.get(runtime); return provider == null ? null : provider.create(runtime); }

    /**
     * Only the "withdraw-application" route yields a page, and any other route returns null. The
     * scope is copied, so later changes by the caller don't reach the fragment's arguments.
     */
    public static Fragment create(String route, Bundle scope) {
        if (!"withdraw-application".equals(route)) return null;
        Apply apply = new Apply(); apply.setArguments(scope == null ? new Bundle() : new Bundle(scope)); return apply;
    }

    public static final class Apply extends RightsScreen implements SessionManager.Listener {
        private LegacyRecycleTransport transport; private RecycleApplication.Intent intent;
        /**
         * owner is the login captured at load; foreground stays false from retire until the next
         * load.
         */
        private SessionManager sessions; private SessionManager.Capture owner; private AlertDialog dialog; private CheckBox consent; private boolean foreground;
        @Override protected String title() { return "通用卡回收申请"; }
        /**
         * Registers as a session listener before opening the transport, so a login change during
         * setup also retires the page. A throw from open or pending leaves only the error text and
         * no form.
         */
        @Override protected void load() {
            foreground = true; clear(); state.setText(""); sessions = host().runtime().sessions; owner = sessions.capture(); sessions.addListener(this);
            try {
                transport = open(host().runtime());
                if (transport == null) state.setText("回收申请服务尚未接通，请稍后重试。");
                else { intent = transport.pending(); render(); }
            } catch (Exception e) { state.setText("本机上次申请尚不能安全读取，请保留应用资料。"); }
        }
        /**
         * Gate for every click and callback: the page must be in the foreground, the generation
         * unchanged since that render, the fragment attached, and the login the one captured at
         * load.
         */
        private boolean current(int value) { return foreground && value == generation && isAdded() && getActivity() != null && sessions != null && sessions.current(owner); }
        private void render() {
            // Callbacks check this generation and the captured intent so results from an older render are dropped.
            clear(); int value = generation; RecycleApplication.Intent captured = intent; if (captured == null) {
                // With no pending intent, shows the entry form whose button asks the transport to
                // prepare one.
                LinearLayout card = card(); ui.add(card, ui.text("申请回收通用卡", 18, Ui.INK, true), -2);
                hint("数量、收款资料与当前原回收规则将由服务器核对。原单金额按原0.98规则计算；实际付款和到账另行核对。");
                // The digit-and-decimal keyboard and 20-character limit only shape input; the real
                // check is RecycleApplication.amount when the button is tapped.
                EditText count = new EditText(RightsPalette.context(getActivity())); count.setHint("输入回收通用卡数量"); count.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); count.setSingleLine(true); count.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); ui.add(card, count, 56);
                EditText account = new EditText(RightsPalette.context(getActivity())); account.setHint("首次收款支付宝账号；已有原锁定账号可留空"); account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); account.setSingleLine(true); account.setFilters(new InputFilter[]{new InputFilter.LengthFilter(191)}); ui.add(card, account, 56);
                // node_id defaults to "0", which is labeled differently from an advisor UID.
                String node = RecycleApplication.node(scope().getString("node_id", "0"));
                fact(card, "承接方式", node.equals("0") ? "系统承接" : "服务顾问 UID " + node);
                // amount throws on input it rejects, which lands in the catch that re-enables both
                // fields; requesting blocks double taps while prepare is outstanding.
                ui.add(content, ui.button("核对本次回收", false, () -> { if(!current(value)||!isResumed()||requesting) return; try {
                    String fiat=RecycleApplication.amount(count.getText().toString()); requesting=true; count.setEnabled(false); account.setEnabled(false); state.setText("正在核对本人回收资料…");
                    // A null next means prepare refused and message says why; otherwise the new
                    // intent is stored and render switches to the review branch.
                    transport.prepare(fiat,node,account.getText().toString().trim(),(next,message)->{ if(!current(value))return; requesting=false; count.setEnabled(true); account.setEnabled(true); if(next==null)state.setText(message); else {intent=next; render(); state.setText("");}}); } catch(Exception e){requesting=false;count.setEnabled(true);account.setEnabled(true); state.setText("请核对通用卡数量（最多两位小数）及本人支付宝账号。");} }), 48);
                nav(content, "选择服务顾问", null, "advisor-list", new Bundle()); nav(content, "核对收款资料", null, "payment-settings", new Bundle());
                return; }
            LinearLayout card = card(); fact(card, "回收通用卡", captured.asset); fact(card, "原单金额（CNY）", captured.fiat); fact(card, "承接方式", captured.node.equals("0") ? "系统承接" : "服务顾问 UID " + captured.node); fact(card, "原收款姓名", captured.name); fact(card, "原支付宝账户", mask(captured.account));
            hint("确认后按原规则冻结本次通用卡，并创建原回收单等待承接。原申请回执不代表已付款或到账。");
            // If the dispatch check throws, unsent stays false, so only query and close are
            // offered, never a fresh submit.
            boolean unsent = false; try { unsent = transport.neverDispatched(captured); } catch (Exception ignored) {}
            if (unsent) { consent = new CheckBox(RightsPalette.context(getActivity())); consent.setText("我已核对通用卡数量、原单金额及本人收款资料"); consent.setChecked(false); ui.add(content, consent, -2);
                // Submit starts disabled and is enabled only while the box is ticked, writes are
                // available and nothing is in flight; ask rechecks all of these.
                Button submit = ui.button("确认提交回收申请", true, () -> ask(value, captured)); submit.setEnabled(false); consent.setOnCheckedChangeListener((box, checked) -> { if(current(value)) submit.setEnabled(checked && transport.writesAvailable() && !requesting); }); ui.add(content, submit, 48);
                if (!transport.writesAvailable()) hint("回收提交尚未开放，当前未提交申请。");
                // Abandoning drops the intent and re-renders the empty form; if it throws, the
                // intent is kept.
                ui.add(content, ui.button("返回修改未发送的申请", false, () -> { if(current(value)&&isResumed()&&!requesting) try{transport.abandonUnsent(captured);intent=null;render();}catch(Exception e){state.setText("原发送状态未能确认，请保留并查询原申请。");} }), 48); }
            else hint("本次申请已派发或结果待核对，请只查询原编号，勿重复申请。");
            // Recovery without closing; intent==captured ties the tap to the intent still shown.
            ui.add(content, ui.button("查询本次原申请回执", false, () -> { if(current(value)&&isResumed()&&!requesting&&intent==captured){requesting=true;transport.recover(captured,false,(receipt,closed,message)->finishRecovery(value,captured,receipt,closed,message));} }), 48);
            // Offered only when the intent may already have been dispatched.
            if (!unsent) { Button close = ui.button("核对并关闭未执行提交", false, () -> askRetirement(value, captured)); close.setEnabled(transport.retirementAvailable() && !requesting); ui.add(content, close, 48); }
        }
        private void ask(int value, RecycleApplication.Intent captured) {
            if (!current(value)||!isResumed()||requesting||intent!=captured||consent==null||!consent.isChecked()||!transport.writesAvailable()) return;
            // The guards run again when the positive button fires, because the login, generation
            // or consent may change while the dialog is open.
            dialog = RightsPalette.dialog(getActivity()).setMessage("确认申请回收 " + captured.asset + " 张通用卡，原单金额 " + captured.fiat + " CNY，收款账户 " + mask(captured.account) + "？").setNegativeButton("返回核对", null).setPositiveButton("确认申请", (ignored, which) -> { dialog=null; if(!current(value)||!isResumed()||intent!=captured||consent==null||!consent.isChecked()||requesting)return; requesting=true; try{transport.submit(captured,true,(receipt,message)->finish(value,captured,receipt,message));}catch(Exception e){requesting=false;render();state.setText("本次提交状态未能完整核对，请查询原编号。");} }).create(); dialog.show(); PageTheme.dialog(dialog);
        }
        private void finish(int value, RecycleApplication.Intent captured, RecycleApplication.Receipt receipt, String message) {
            // A null receipt keeps the intent and re-renders with message so the user can retry or
            // query. A receipt clears the intent and links to the detail route by orderId.
            if (!current(value)||intent!=captured) return; requesting=false; if(receipt==null){render();state.setText(message);return;} intent=null; clear(); state.setText("回收申请已提交"); LinearLayout card=card(); fact(card,"原回收单编号",receipt.orderId); fact(card,"回收通用卡数量",captured.asset); fact(card,"原单金额（CNY）",captured.fiat); hint("这是原申请提交回执，实际审核、付款和到账请继续核对。"); Bundle route=new Bundle(); route.putString("order_id", receipt.orderId); nav(card,"查看原回收单处理状态",null,"recycle-detail",route);
        }
        /**
         * Mirrors ask, but the confirmed action calls recover with closing set to true.
         */
        private void askRetirement(int value, RecycleApplication.Intent captured) {
            if (!current(value)||!isResumed()||requesting||intent!=captured||!transport.retirementAvailable()) return;
            dialog=RightsPalette.dialog(getActivity()).setMessage("先核对本次原编号：如已有成功回执，将显示原结果；否则永久阻止这个编号的迟到提交。此操作不会撤销其他订单，也不代表当前余额、审核或银行到账状态。确认继续？").setNegativeButton("保留原编号",null).setPositiveButton("核对并关闭",(ignored,which)->{dialog=null;if(!current(value)||!isResumed()||requesting||intent!=captured||!transport.retirementAvailable())return;requesting=true;transport.recover(captured,true,(receipt,closed,message)->finishRecovery(value,captured,receipt,closed,message));}).create();dialog.show();PageTheme.dialog(dialog);
        }
        private void finishRecovery(int value, RecycleApplication.Intent captured, RecycleApplication.Receipt receipt, boolean closed, String message){
            // When recovery reports not closed, finish decides between showing the receipt and
            // re-rendering with message.
            if(!current(value)||intent!=captured)return; if(!closed){finish(value,captured,receipt,message);return;} requesting=false;intent=null;clear();state.setText("本次原提交已关闭");hint("此原编号已永久关闭，迟到提交将被阻止。当前原单、余额与付款情况请重新读取核对。");nav(content,"查看本人回收原记录",null,"recycle-records",new Bundle());
        }
        /**
         * Incrementing generation makes current fail for every callback created earlier, so late
         * transport results are ignored; inputs and texts are blanked before the views are
         * removed.
         */
        private void retire(){foreground=false;generation++;requesting=false;intent=null;if(dialog!=null){dialog.dismiss();dialog=null;}if(consent!=null){consent.setChecked(false);consent=null;}if(content!=null){clearSensitive(content);content.removeAllViews();}if(state!=null)state.setText("");if(sessions!=null)sessions.removeListener(this);}
        /**
         * Recurses through the whole tree, so Buttons and other TextView subclasses are blanked
         * too.
         */
        private void clearSensitive(View view){if(view instanceof EditText)((EditText)view).setText("");else if(view instanceof TextView)((TextView)view).setText("");if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)clearSensitive(group.getChildAt(i));}}
        /**
         * Runs on every session notification but retires only when the login differs from the one
         * captured at load.
         */
        @Override public void changed(){if(sessions!=null&&!sessions.current(owner)){retire();if(state!=null)state.setText("登录已变化，请返回重新核对本人申请。");}}
        /**
         * onStop retires the page; onStart reloads it only when a retire left it out of the
         * foreground while its view still exists.
         */
        @Override public void onDestroyView(){retire();sessions=null;owner=null;transport=null;consent=null;super.onDestroyView();} @Override public void onStart(){super.onStart();if(!foreground&&content!=null){generation++;load();}} @Override public void onStop(){retire();super.onStop();}
    }
    /**
     * Keeps the first and last three characters when the value is longer than six, so "abcdefghij"
     * becomes "abc****hij"; six characters or fewer give "****" alone.
     */
    private static String mask(String value){return value.length()>6?value.substring(0,3)+"****"+value.substring(value.length()-3):"****";}
}
