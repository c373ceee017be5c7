/*
 * Hosts one details page where the signed-in user checks and then carries out a single C2C order
 * operation through a LegacyC2cTransport, which a Provider registered for each NativeRuntime
 * creates. create routes only the c2c-original-action key to Operate. Operate reads its arguments
 * or the transport's pending intent, asks the transport to prepare an intent, and then submits,
 * abandons, queries or closes it. Each asynchronous callback and button action is checked against
 * a generation number and the captured login owner, so results that arrive after stop(), a restart
 * or a login change are dropped. stop() runs on onStop, on view destruction and on a login change,
 * and onStart reloads the page afterwards.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.c2c.C2cOperation;
import com.miretia.nativev3.c2c.LegacyC2cTransport;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/** C2C DETAILS PAGES. 详情页承载 */
public final class C2cLifecyclePages {

    private C2cLifecyclePages() {}
  
    /**
     * Weak keys let a runtime that is no longer referenced elsewhere drop its provider entry;
     * install and open both use the class lock.
     */
    private static final Map<NativeRuntime, Provider> providers = 
            new WeakHashMap<>();

    public static synchronized void install(NativeRuntime rt, Provider p) { // 将 C2C 处理器绑定到指定原生运行时，之后该 runtime 下的 C2C 逻辑都由它创建处理实例
        // A later install for the same runtime replaces the earlier provider; a null provider
        // throws here and is never stored.
        providers.put(rt, Objects.requireNonNull(p));
    }

    private static synchronized LegacyC2cTransport open(NativeRuntime rt) {
        Provider p = providers.get(rt);
        // Each call creates a new transport; the result is null when no provider is installed for
        // rt, and load reports that on screen.
        return p == null ? null : p.create(rt);
    }


    /* Form and later submit only the original transaction after fresh review. */
    public static Fragment create(String key, Bundle args) { // 页面键名，决定加载哪个页面
        if ("c2c-original-action".equals(key)) {
            Fragment f = new Operate();
            f.setArguments(args == null ? new Bundle() : new Bundle(args)); // 传递页面参数的副本
            return f; 
        }// 命中 原单处理 页面 → 创建 Operate 页面，负责实际页面显示与交互
        return null;// 不匹配 返回null，路由判定：这不是自己的页面，交给其他模块
    }

    public static final class Operate extends RightsScreen implements SessionManager.Listener { // 登录状态变化时经 changed() 收到通知
        
        private LegacyC2cTransport transport;
        private SessionManager sessions;
        /**
         * Login identity captured in load(); current() and changed() compare the live session to
         * it, so actions begun under another login are ignored.
         */
        private SessionManager.Capture owner;
        private C2cOperation.Intent intent; // 已核对、待提交或待查询的原操作意图
        /**
         * Operation code taken from the arguments or, once an intent exists, from that intent; it
         * selects labels, hints and the navigation target.
         */
        private String operation;

        private String order; // 原单编号
        /**
         * Order id from a receipt; once it is set, original() links to it instead of order.
         */
        private String actualOrder;
        /**
         * True between load() and stop(); false makes current() reject every callback and lets
         * onStart reload.
         */
        private boolean foreground;
        private AlertDialog dialog;
        private EditText amount; // 输入金额控件
        private CheckBox checked; // 决定「确认操作」按钮能否点击
        // CheckBox 是一个复选框控件，用来 用户 手动 勾选「已明确理解、同意执行 该操作」。按钮被锁住，必须勾了才能点

        @Override
        protected String title() {
            return "原出入金确认";
        }
        
        private String label() {
            // Any code not listed, including advisor_withdraw_cancel which original() checks, gets
            // the default label.
            switch (operation) {
                case "deposit_complete":
                    return "顾问确认已收到本单款项并放行";
                case "deposit_mark":
                    return "本人声明已付款";
                case "deposit_cancel":
                    return "取消本人原买入单";
                case "deposit_create":
                    return "向此顾问申请买入";
                default:
                    return "取消本人承接的回收原单";
            }
        } 

        /** 读取页面参数及尚未了结的原操作 */
        @Override
        protected void load() {
            foreground = true;
            clear();
            state.setText("");
            // The owner is captured before the listener is added, so changed() compares against
            // the identity seen by this load.
            owner = (sessions = host().runtime().sessions).capture();
            sessions.addListener(this);// 添加的是当前Fragment实例
            // 登录状态变化时会回调 changed()
            try {
                // Both arguments pass through the C2cOperation normalisers; missing keys reach
                // them as empty strings.
                operation = C2cOperation.action(scope().getString("operation", ""));
                order = C2cOperation.id(scope().getString("reference_id", ""));
                transport = open(host().runtime()); // 通过已注册的 Provider 创建处理实例
                if (transport == null) { 
                    state.setText("原顾问处理服务尚未接通");
                    return;
                }
                // A pending intent left from an earlier visit overrides the arguments, so the page
                // resumes that operation instead of starting a new one for another order.
                intent = transport.pending(); // 读取尚未了结的原操作
                if (intent != null) {
                    operation = intent.operation; // 以待处理意图为准
                    order = intent.referenceId; 
                }
                render();
            } catch (Exception e) {
                // Any failure while reading skips render(), so no action buttons appear.
                state.setText("本机原操作尚不能安全读取，请保留应用资料。");
            }
        }

        /* 按当前意图重建页面内容 */
        private void render() {
            clear();
            // Snapshot of the generation; each closure built below compares it in current(), and
            // stop() increments generation, so buttons and callbacks from before the last stop do
            // nothing.
            int g = generation;
            
            LinearLayout card = card();
            /* Order basic information 原单基础信息 */
            fact(card, operation.equals("deposit_create") ? "本人明确选择的原顾问" : "本人处理的原单",
                    order);
            fact(card, "本次操作", label());
            
            if (intent == null) {

                if (operation.equals("deposit_create")) {
                    amount = new EditText(RightsPalette.context(getActivity()));
                    amount.setHint("本次买入金额（CNY）");
                    amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // TYPE_NUMBER_FLAG_DECIMAL 允许键盘输入小数点
                    ui.add(content, amount, Gravity.TOP);
                }

                hint("先核对本人原身份、所选顾问、原单及确切金额。核对不会代为转账或改变原订单。");
                ui.add(content, ui.button("核对本次原操作", false, () -> {
                    // requesting blocks a second prepare while one is in flight; it is cleared
                    // only in the callback, and only while the page is still current.
                    if (!current(g) || !isResumed() || requesting) {
                        return;
                    }
                    requesting = true;
                    transport.prepare(operation, order, operation.equals("deposit_create") ?
                                    amount.getText().toString() : "", (next, message) -> {
                                        if (!current(g)) {
                                            return;
                                        }
                                        requesting = false;
                        
                                        // A null intent means preparation failed; the message is
                                        // shown and the page stays on the check step.
                                        if (next == null) {
                                            state.setText(message);
                                            return;
                                        }
                                        intent = next;
                                        render();
                    });
                }), Gravity.TOP);
                original();
                return;
            }
            // Captured so the closures below act only while intent is still this same object; a
            // re-check or finish() that replaces intent makes them return early.
            C2cOperation.Intent next = intent;
            
            /* Final confirmation information displayed separately */
            fact(card, "原通用卡数量", intent.asset);
            fact(card, "原单金额（CNY）", intent.fiat);
            fact(card, "原收款姓名", intent.payeeMasked);
            if (intent.payee != null) fact(card, "原收款资料", intent.payee);
            hint(
                    operation.equals("deposit_create") ? "按原买入规则，金额的97%折为通用卡，并冻结所选顾问原储备。请核对原收款资料后自行付款；本次不调用银行或自动支付。" :
                            operation.equals("deposit_mark") ? "仅在你已自行向本单顾问付款后声明，不代表银行到账。" :
                                    operation.equals("deposit_complete") ? "仅原承接顾问在实际核实收款后放行：按原数量扣减顾问冻结储备并增加本单用户通用卡。" :
                                            "这会取消本笔原单，并按原数量返还原冻结；不是撤销银行付款，请先独立核对实际付款情况。"
            );
            
            boolean unsent = false;
            try {
                // If the check throws, unsent stays false and the page falls into the dispatched
                // branch, which offers only query and close.
                unsent = transport.neverDispatched(intent); // 判断本次是否尚未真正发出
            } catch (Exception ignored) {
            }
            
            if (unsent) {
                checked = new CheckBox(RightsPalette.context(getActivity()));
                checked.setText("我已核对本单身份、确切金额及实际付款情况，明确执行上述操作");
                checked.setChecked(false);
                ui.add(content, checked, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button button = ui.button(label(),true, () -> ask(g, next));
                button.setEnabled(false); // 勾选确认后才启用
                checked.setOnCheckedChangeListener((buttonView, selected) -> {
                    if (current(g)) {
                        // writesAvailable and requesting are rechecked on every toggle, so the
                        // button is enabled only when the box is ticked, no request is running and
                        // the transport accepts writes.
                        button.setEnabled(selected && !requesting && transport.writesAvailable());
                    }
                });
                ui.add(content, button, Gravity.TOP);
                if (!transport.writesAvailable()) hint("该原操作尚未开放提交。");
                ui.add(content, ui.button("返回重新核对未发送资料", false, () -> {
                    if (!current(g) || !isResumed() || requesting || intent != next) return;
                    try {
                        // Reachable only for an intent never dispatched; on success the page
                        // returns to the check step, and on failure the intent is kept.
                        transport.abandonUnsent(next);
                        intent = null;
                        render();
                    } catch (Exception e) {
                        state.setText("原发送状态未能确认，请保留原编号。");
                    }
                }), Gravity.TOP);
            } else {
                hint("本次已派发或结果待核对，请只查询原编号，勿重复操作。");
                Button button = ui.button("核对并关闭未执行提交", false, () -> askClose(g, next));
                // The enabled state is fixed at render time; askClose rechecks recoveryAvailable
                // before opening the dialog and again after it is confirmed.
                button.setEnabled(transport.recoveryAvailable() && !requesting);
                ui.add(content, button, Gravity.TOP);
            }
            ui.add(content, ui.button("查询本次原编号回执", false, () -> {
                if (!current(g) || !isResumed() || requesting || intent != next) return;
                requesting = true;
                // Passing false asks for the receipt only; askClose passes true for the closing
                // variant.
                transport.recover(next, false, (result, closed, message) ->
                        finish(g, next, result, closed, message));
            }), Gravity.TOP);
            original();
        }

        // 仅当页面仍在前台、世代未变且登录身份未变时，回调结果才有效
        private boolean current(int g) {
            return foreground && g == generation && isAdded() && getActivity() != null &&
                    sessions != null && sessions.current(owner);
        }

        private void ask(int g, C2cOperation.Intent next) {
            // These checks are repeated inside the dialog's positive button, because the page may
            // stop, the box may be unticked or another request may start while the dialog is open.
            if (!current(g) || !isResumed() || requesting || intent != next ||
                    checked == null || !checked.isChecked() || !transport.writesAvailable()) return;
            dialog = RightsPalette.dialog(getActivity()).setMessage("确认" + label() + "：原单 #"
                    + next.referenceId + "，" + next.asset + " 张通用卡，原单金额 " + next.fiat +
                    " CNY？").setNegativeButton("返回核对", null).setPositiveButton(
                            "确认本次原操作", (ignored, which) -> {
                                dialog = null;
                                if (!current(g) || !isResumed() || requesting || intent != next ||
                                        checked == null || !checked.isChecked()) return;
                                requesting = true;
                                try {
                                    // requesting is reset in finish() when the callback is still
                                    // current, or below if submit throws synchronously.
                                    transport.submit(next, true,
                                            (result, closed, message) -> finish(g, next, result, closed, message));
                                } catch (Exception exception) {
                                    requesting = false;
                                    // render rebuilds the page with the intent kept, and the
                                    // message is set afterwards so it shows on the rebuilt page.
                                    render();
                                    state.setText("本次状态未能完整核对，请只查询原编号。");
                                }
                            }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        private void askClose(int g, C2cOperation.Intent next) {
            if (!current(g) || !isResumed() || requesting || intent != next ||
                    !transport.recoveryAvailable()) return;
            dialog = RightsPalette.dialog(getActivity()).setMessage("先查询此原编号。已有成功结果将原样显示；否则永久阻止此编号的迟到提交。不撤销其他原操作，也不代表当前原单、余额或银行状态。").setNegativeButton(
                    "保留原编号", null).setPositiveButton("核对并关闭", (ignored, which) -> {
                dialog = null;
                if (!current(g) || !isResumed() || requesting || intent != next ||
                        !transport.recoveryAvailable()) return;
                requesting = true;
                // Passing true asks the transport for the closing path that the dialog text
                // describes; the outcome comes back through finish().
                transport.recover(next, true,
                        (result, closed, message) -> finish(g, next, result, closed, message));
            }).create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        private void finish(int g, C2cOperation.Intent next, C2cOperation.Receipt result,
                boolean closed, String message) {
            // Stale results are dropped without touching requesting, which stop() has already
            // reset.
            if (!current(g) || intent != next) return;
            requesting = false;
            // No receipt and not closed means nothing is settled, so the intent is kept and the
            // page re-renders with the transport's message, letting the user query again.
            if (result == null && !closed) {
                render();
                state.setText(message);
                return;
            }
            // Once a receipt exists or the id is closed, the intent is cleared and the action
            // buttons are gone; a receipt's orderId replaces order for navigation.
            intent = null;
            if (result != null) actualOrder = result.orderId;
            clear();
            state.setText(closed ? "本次原提交已关闭" : "本次原操作回执已核对");
            String note = closed ? "此编号已永久关闭，迟到提交将被阻止。其他操作及原单当前状态请重新核对。" :
                    "这是此原编号的历史回执，当前原单及银行付款、到账情况须另行核对。";
            // The card appears only for a receipt; a closed id shows just the note.
            if (!closed) {
                LinearLayout card = card();
                fact(card, "原单", next.referenceId);
                fact(card, "本次原通用卡", next.asset);
                fact(card, "本次原单金额（CNY）", next.fiat);
            }
            hint(note);
            original();
        }

        private void original() {
            Bundle result = new Bundle();
            String id = actualOrder == null ? order : actualOrder;
            // A new purchase without a receipt has no order id yet, so the link goes to the
            // purchase records list with empty arguments.
            if (operation.equals("deposit_create") && actualOrder == null) {
                nav(content, "本人买入原单", null, "recharge-records", result);
                return;
            }
            result.putString("order_id", id);
            // Example: deposit_complete or advisor_withdraw_cancel with order 42 opens
            // advisor-order-detail with order_id 42, while deposit_mark opens recharge-detail.
            nav(content, "重新读取原单当前状态", null,
                    operation.equals("deposit_complete") ||
                            operation.equals("advisor_withdraw_cancel") ? "advisor-order-detail" :
                            "recharge-detail", result);
        }

        private void stop() {
            foreground = false;
            // Raising generation, through current(), invalidates every closure and callback that
            // holds the old value.
            generation++;
            requesting = false;
            // The intent is only dropped from memory; load() reads any pending intent back from
            // the transport.
            intent = null;
            amount = null;
            actualOrder = null;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (checked != null) { checked.setChecked(false); checked = null; }
            // wipe empties every text view, including the amount field, before the views are
            // removed.
            if (content != null) { wipe(content); content.removeAllViews(); }
            if (state != null) state.setText("");
            if (sessions != null) sessions.removeListener(this);
        }

        private void wipe(View view) {
            // Button, EditText and CheckBox are TextView subclasses, so their text is cleared too.
            if (view instanceof TextView) ((TextView) view).setText("");
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++)
                    wipe(group.getChildAt(index));
            }
        }

        @Override
        public void changed() {
            // Notifications that keep the same owner are ignored; a different login stops the page
            // and leaves only the message.
            if (sessions != null && !sessions.current(owner)) {
                stop();
                if (state != null) state.setText("登录已变化，请返回重新核对。");
            }
        }
        
        @Override
        public void onDestroyView() {
            stop();
            sessions = null;
            owner = null;
            transport = null;
            super.onDestroyView();
        }
        
        @Override
        public void onStart() {
            super.onStart();
            // Reloads only after stop() has cleared foreground and while a view exists; the extra
            // increment keeps anything from before the stop invalid.
            if (!foreground && content != null) {
                generation++;
                load();
            }
        }

        @Override
        public void onStop() {
            stop();
            super.onStop();
        }
    }

    public interface Provider {
        /**
         * Called by open() each time a page loads, with the runtime it was installed for.
         */
        LegacyC2cTransport create(NativeRuntime runtime);
    }
}
