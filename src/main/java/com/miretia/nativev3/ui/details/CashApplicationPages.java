/*
 * Builds a screen where the signed-in user prepares, confirms, submits, recovers or closes a cash
 * application through a transport from a per-runtime provider. install registers a provider for a
 * runtime, create returns the Apply fragment for the "cash-application" id, and Apply.load opens
 * the transport, reads any pending intent and renders either an amount form or that intent's
 * details. Every asynchronous callback passes through current() with the generation captured at
 * render, so results that arrive after a stop, a re-render or a login change are dropped. retire
 * runs on stop, view destruction and session change; it bumps the generation, blanks the views and
 * unregisters the session listener.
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
import com.miretia.nativev3.cash.CashApplication;
import com.miretia.nativev3.cash.LegacyCashApplicationTransport;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** Own-account cash-application screen. */
public final class CashApplicationPages {
    /**
     * Keys are held weakly, so a provider entry goes away once its runtime is no longer otherwise
     * reachable; install and open are both synchronized on the class.
     */
    private static final Map<NativeRuntime, Provider> providers = new WeakHashMap<>();
    private CashApplicationPages() {}

    /**
     * A later install for the same runtime replaces the earlier provider; a null provider throws
     * NullPointerException before the map changes.
     */
    public static synchronized void install(NativeRuntime runtime, Provider provider) {
        providers.put(runtime, Objects.requireNonNull(provider));
    }

    /**
     * Returns null when no provider was installed for this runtime, which load reports as a
     * service that is not yet connected.
     */
    private static synchronized LegacyCashApplicationTransport open(NativeRuntime runtime) {
        Provider provider = providers.get(runtime);
        return provider == null ? null : provider.create(runtime);
    }

    /**
     * Any other id yields null. The arguments are copied into a fresh Bundle, so later changes to
     * the caller's bundle do not reach the page; null arguments give an empty bundle.
     */
    public static Fragment create(String id, Bundle arguments) {
        if (!"cash-application".equals(id)) { return null; }
        Apply page = new Apply();
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    public interface Provider { LegacyCashApplicationTransport create(NativeRuntime runtime); }

    public static final class Apply extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions;
        /**
         * Session snapshot taken in load; current() compares the live session against it.
         */
        private SessionManager.Capture owner;
        private LegacyCashApplicationTransport transport;
        private CashApplication.Intent intent;
        private CheckBox consent;
        private AlertDialog dialog;
        /**
         * True from load until retire; onStart uses a false value to decide whether the page must
         * be reloaded.
         */
        private boolean foreground;

        @Override protected String title(){ return "支付宝提现申请";}
        /**
         * The owner is captured and the listener registered before the transport is opened. An
         * exception from open or pending leaves intent unread and only shows a message, without
         * any buttons.
         */
        @Override protected void load(){
            foreground = true;
            clear(); state.setText("");
            sessions = host().runtime().sessions;
            owner = sessions.capture(); sessions.addListener(this);
            try {
                transport = CashApplicationPages.open(host().runtime());
                if (transport == null) {
                    state.setText("提现申请服务尚未接通，请稍后重试。");
                    return;
                }
                intent = transport.pending(); render();
            }
            catch(Exception ignored){ state.setText("本机上次申请尚不能安全读取，请保留应用资料。"); }
        }

        /**
         * All conditions must hold. For example, a page rendered at generation 3 whose callback
         * arrives after retire raised the counter to 4 gets false and changes nothing.
         */
        private boolean current(int generation) {
            return foreground && generation == this.generation
                    && isAdded() && getActivity() != null && sessions != null
                    && sessions.current(owner);
        }

        private void render(){
            // The generation and intent are copied into locals so that the button lambdas below
            // compare against the values of this render.
            clear(); int generation = this.generation;
            CashApplication.Intent intent = this.intent;
            if (intent == null) {
                LinearLayout card = card();
                ui.add(card, ui.text("提现至本人支付宝",18,Ui.INK,true),-2);
                hint("每周五至周日开放申请；单笔10.0起，仅支持一位小数，服务费6%。系统原安排周三统一打款，实际到账请另行核对。");
                EditText amount = new EditText(RightsPalette.context(getActivity()));
                amount.setHint("输入提现金额"); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                amount.setSingleLine(true); amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
                ui.add(card,amount,56);
                // Ignored while another request is running, the page is not resumed or the render
                // is stale.
                ui.add(content,ui.button("核对本次提现",false,() -> {
                    if (!current(generation) || !isResumed() || requesting) { return; }
                    try {
                        // An exception from CashApplication.amount lands in the catch below and
                        // shows the minimum-and-one-decimal rule; prepare is only started with a
                        // value it accepted.
                        String value = CashApplication.amount(amount.getText().toString());
                        requesting = true; amount.setEnabled(false); state.setText("正在核对本人提现资料…");
                        // A null prepared intent shows the transport's reason and re-enables
                        // input; otherwise the intent is stored and render switches to the detail
                        // branch.
                        transport.prepare(value, (prepared,reason) -> {
                            if (!current(generation)) { return; }
                            requesting = false; amount.setEnabled(true);
                            if (prepared == null) { state.setText(reason); return; }
                            this.intent = prepared; render(); state.setText("");
                        });
                    }
                    catch(Exception ignored){ state.setText("单笔10.0起，仅支持一位小数。"); }
                }),48);
                nav(content,"核对收款资料",null,"payment-settings",new Bundle());
                return;
            }
            LinearLayout card = card();
            fact(card,"本次申请",intent.amount); fact(card,"服务费（6%）",intent.fee);
            fact(card,"原预计付款",intent.payout); fact(card,"支付宝姓名",intent.nameMasked);
            fact(card,"支付宝账户",intent.accountMasked);
            hint("提交后按原规则从现金可用余额转为冻结，等待原流程审核。申请回执不代表银行已付款或到账。");
            // neverDispatched decides whether the intent may still be confirmed or abandoned; if
            // it throws, the intent is treated as possibly dispatched and only lookup and closing
            // are offered.
            boolean materialized; try { materialized = transport.neverDispatched(intent); }
            catch(Exception ignored){ materialized = false; }
            if (materialized) {
                consent = new CheckBox(RightsPalette.context(getActivity()));
                consent.setText("我已核对金额、手续费及本人收款资料"); consent.setChecked(false);
                ui.add(content,consent,-2);
                // Confirm starts disabled and is re-evaluated on each checkbox change: checked,
                // writes available and no request running.
                Button confirm = ui.button("确认提交提现申请",true,
                        () -> ask(generation,intent)); confirm.setEnabled(false);
                consent.setOnCheckedChangeListener((ignored,checked) -> {
                    if (current(generation)) { confirm.setEnabled(checked && transport.writesAvailable() && !requesting); }
                });
                ui.add(content,confirm,48);
                if (!transport.writesAvailable()) { hint("提现提交尚未开放，当前未提交申请。"); }
                // abandonUnsent must succeed before intent is cleared; on failure the intent stays
                // shown and the user is told to keep and query it.
                Button edit = ui.button("返回修改未发送的申请",false,() -> {
                    if (current(generation) && isResumed() && !requesting) {
                        try { transport.abandonUnsent(intent); this.intent=null; render(); }
                        catch(Exception ignored){ state.setText("原发送状态未能确认，请保留并查询原申请。"); }
                    }});
                ui.add(content,edit,48);
            } else {
                hint("本次申请已派发或结果待核对，请只查询原编号，勿重复申请。");
            }
            // Runs only if this.intent is still the exact object rendered here; recover is called
            // with false, unlike askRetirement's true, and its result goes to finishRecovery.
            ui.add(content,ui.button("查询本次原申请回执",false,() -> { if(current(generation)&&isResumed()&&!requesting&&this.intent==intent){requesting=true;transport.recover(intent,false,(r,retired,reason)->finishRecovery(generation,intent,r,retired,reason));}}),48);
            if (!materialized) {
                // Offered only for intents that may have been dispatched; its enabled state is
                // computed once at render time.
                Button retire = ui.button("核对并关闭未执行提交",false,() -> askRetirement(generation,intent));
                retire.setEnabled(transport.retirementAvailable() && !requesting);
                ui.add(content,retire,48);
            }
        }

        /**
         * Re-checks every condition the confirm button depends on, since the button's state may be
         * out of date when it is clicked.
         */
        private void ask(int generation, CashApplication.Intent target) {
            if (!current(generation) || !isResumed() || requesting || intent != target
                    || consent == null || !consent.isChecked() || !transport.writesAvailable()) { return; }
            dialog = RightsPalette.dialog(getActivity()).setMessage("确认申请提现 " + target.amount + "，服务费 "
                    + target.fee + "，原预计付款 " + target.payout + "？")
                    .setNegativeButton("返回核对",null)
                    .setPositiveButton("确认申请",(dialogInterface,which) -> {
                        dialog = null;
                        // The positive button runs later than ask, so the same checks are made
                        // again before anything is submitted.
                        if (!current(generation) || !isResumed() || intent != target
                                || consent == null || !consent.isChecked() || requesting) { return; }
                        requesting = true;
                        try { transport.submit(target,true,(r,reason)-> finish(generation,target,r,reason)); }
                        catch(Exception ignored) {
                            // A synchronous exception from submit releases requesting and
                            // re-renders the still-held intent with a query hint.
                            requesting = false; render(); state.setText("本次提交状态未能完整核对，请查询原编号。");
                        }
                    }).create();
            dialog.show(); PageTheme.dialog(dialog);
        }

        private void finish(int generation, CashApplication.Intent target,
                CashApplication.Receipt receipt, String reason) {
            // Results for a replaced intent or a stale render are ignored, leaving requesting as
            // the newer state set it.
            if (!current(generation) || intent != target) { return; }
            requesting = false;
            // No receipt keeps the intent and re-renders it with the reason; a receipt clears it
            // and shows the record with a link keyed by withdrawalId.
            if (receipt == null) { render(); state.setText(reason); return; }
            intent = null; clear(); state.setText("提现申请已提交");
            LinearLayout card = card();
            fact(card,"原申请编号",receipt.withdrawalId); fact(card,"申请金额",target.amount);
            fact(card,"原服务费",target.fee); fact(card,"原预计付款",target.payout);
            hint("这是原申请提交回执，实际审核、付款和到账请继续核对。");
            Bundle record = new Bundle(); record.putString("kind","withdrawals");
            record.putString("record_id",receipt.withdrawalId);
            nav(card,"查看原申请处理状态",null,"cash-record-detail",record);
        }

        private void askRetirement(int generation, CashApplication.Intent target) {
            if (!current(generation) || !isResumed() || requesting || intent != target
                    || !transport.retirementAvailable()) { return; }
            dialog = RightsPalette.dialog(getActivity())
                    .setMessage("先核对本次原编号：如已有成功回执，将显示原结果；否则永久阻止这个编号的迟到提交。此操作不会撤销其他订单，也不代表当前余额、审核或银行到账状态。确认继续？")
                    .setNegativeButton("保留原编号",null)
                    .setPositiveButton("核对并关闭",(dialogInterface,which) -> {
                        dialog = null;
                        if (!current(generation) || !isResumed() || requesting
                                || intent != target || !transport.retirementAvailable()) { return; }
                        requesting = true;
                        transport.recover(target,true,(r,retired,reason) ->
                                finishRecovery(generation,target,r,retired,reason));
                    }).create();
            dialog.show(); PageTheme.dialog(dialog);
        }

        /**
         * When nothing was retired, the result is handled as a submit result by finish, which
         * shows the receipt or re-renders with the reason.
         */
        private void finishRecovery(int generation, CashApplication.Intent target,
                CashApplication.Receipt receipt, boolean retired, String reason) {
            if (!current(generation) || intent != target) { return; }
            if (!retired) { finish(generation,target,receipt,reason); return; }
            requesting = false; intent = null; clear();
            state.setText("本次原提交已关闭");
            hint("此原编号已永久关闭，迟到提交将被阻止。当前原单、余额与付款情况请重新读取核对。");
            nav(content,"查看本人现金原记录",null,"cash",new Bundle());
        }

        private void retire(){
            // Bumping generation first makes current() false for every callback and button still
            // pending from earlier renders.
            foreground = false; generation++; requesting = false; intent = null;
            if (dialog != null) { dialog.dismiss(); dialog = null; }
            if (consent != null) { consent.setChecked(false); consent = null; }
            // Text is blanked before the views are removed, so the entered amount and the masked
            // account data do not remain in detached views.
            if (content != null) { clearSensitive(content); content.removeAllViews(); }
            if (state != null) { state.setText(""); }
            if (sessions != null) { sessions.removeListener(this); }
        }

        /**
         * Recurses through every child; EditText matches the first branch, every other TextView
         * the second.
         */
        private void clearSensitive(View view) {
            if (view instanceof EditText) { ((EditText) view).setText(""); }
            else if (view instanceof TextView) { ((TextView) view).setText(""); }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    clearSensitive(group.getChildAt(index));
                }
            }
        }
        @Override public void changed(){
            // Only a session that no longer matches the captured owner retires the page; other
            // change notifications are ignored.
            if (sessions != null && !sessions.current(owner)) {
                retire();
                if (state != null) { state.setText("登录已变化，请返回重新核对本人申请。"); }
            }
        }
        /**
         * retire runs first because it needs sessions to remove the listener; the references are
         * dropped afterwards.
         */
        @Override public void onDestroyView(){ retire(); sessions = null; owner = null; transport = null; consent = null; super.onDestroyView(); }
        /**
         * A page retired by onStop is reloaded here, with a new generation so nothing from before
         * the stop can update it.
         */
        @Override public void onStart(){ super.onStart(); if (!foreground && content != null) { generation++; load(); } }
        @Override public void onStop(){ retire(); super.onStop(); }
    }
}
