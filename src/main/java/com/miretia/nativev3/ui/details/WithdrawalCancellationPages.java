/*
 * Builds a page that lets the signed-in user check one pending recycle order and then cancel it,
 * query its receipt, or close an unfinished submission, through a cancellation transport made by a
 * provider registered for each runtime. create turns a route and an argument bundle into the page.
 * load captures the session owner, opens the transport and restores any locally pending intent,
 * and then render draws either a prepare button or the confirm, query and close controls. Each
 * asynchronous action records the generation at render time, and current() drops its callback once
 * the page has been retired, rebuilt or the session has changed. The requesting flag stops a new
 * action from starting while one is in flight.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.funds.CancellationContract;
import com.miretia.nativev3.funds.CancellationTransport;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class WithdrawalCancellationPages {
    /**
     * Keyed weakly by runtime, so a runtime that is no longer referenced elsewhere drops out
     * together with its provider. It is touched only from static synchronized methods, which share
     * the class lock.
     */
    private static final Map<NativeRuntime, Provider> PROVIDERS =
            new WeakHashMap<NativeRuntime, Provider>();

    private WithdrawalCancellationPages() {
    }

    public static synchronized void install(NativeRuntime runtime, Provider provider) {
        // Replaces any provider already installed for this runtime. A null provider throws
        // NullPointerException here and is never stored.
        PROVIDERS.put(runtime, Objects.requireNonNull(provider));
    }

    private static synchronized CancellationTransport open(NativeRuntime runtime) {
        Provider provider = PROVIDERS.get(runtime);
        // With no installed provider this returns null, which load reports as the service not
        // being connected. When a provider is installed, it is asked to create a transport on each
        // call.
        return provider == null ? null : provider.create(runtime);
    }

    public static Fragment create(String route, Bundle inputs) {
        // Any other route returns null. A null route throws NullPointerException from equals.
        if (!route.equals("withdraw-cancel")) {
            return null;
        }
        Cancel page = new Cancel();
        // Copies the inputs so later edits to the caller's bundle don't reach the page, and turns
        // a null bundle into an empty one so the page always has arguments.
        page.setArguments(inputs == null ? new Bundle() : new Bundle(inputs));
        return page;
    }

    public interface Provider {
        CancellationTransport create(NativeRuntime runtime);
    }

    public static final class Cancel extends RightsScreen
            implements SessionManager.Listener {
        private SessionManager sessions;
        /**
         * Session snapshot taken in load. current() and changed() compare against it to detect a
         * different login.
         */
        private SessionManager.Capture owner;
        /**
         * Order being checked. A pending intent for another order replaces it in load.
         */
        private String order;
        private CancellationTransport transport;
        /**
         * Prepared cancellation, or null before prepare. Handlers compare it by identity with the
         * intent they were built for.
         */
        private CancellationContract.Intent intent;
        /**
         * Exists only while the intent is known never to have been dispatched.
         */
        private CheckBox checked;
        private AlertDialog dialog;
        /**
         * Cleared by retire. onStart uses it to decide whether to reload.
         */
        private boolean foreground;

        @Override protected String title() { return "核对原回收撤销"; }

        @Override protected void load() {
            // Set before any early return so that callbacks from this load can pass current().
            foreground = true;
            clear();
            state.setText("");
            sessions = host().runtime().sessions;
            // The owner is captured before the listener is added, so changed() always has a
            // snapshot to compare against.
            owner = sessions.capture();
            sessions.addListener(this);
            try {
                // Any exception from id, open or pending lands in the catch below and leaves only
                // the error text on the page.
                order = CancellationContract.id(scope().getString("order_id", ""));
                transport = open(host().runtime());
                if (transport == null) {
                    state.setText("原回收撤销服务尚未接通，请保留原单稍后核对。");
                    return;
                }
                intent = transport.pending();
                // An unconfirmed earlier operation for a different order takes over the page, so
                // it must be settled before a new one is prepared.
                if (intent != null && !order.equals(intent.preparation.order)) {
                    state.setText("请先核对本机上次未确认的原操作。");
                    order = intent.preparation.order;
                }
                render();
            } catch (Exception ignored) {
                state.setText("本机原操作资料尚不能安全读取，请保留应用资料并核对原单。");
            }
        }

        private boolean current(int generation) {
            // Example: prepare is scheduled with generation 3, and then the user leaves, so retire
            // raises generation to 4. The callback then sees 3 != 4 and returns without touching
            // views.
            return foreground && generation == this.generation && isAdded()
                    && getActivity() != null && sessions != null
                    && sessions.current(owner);
        }

        private void render() {
            clear();
            int generation = this.generation;
            // The local copy is what the lambdas below capture, so they keep the intent that was
            // drawn even after the field changes.
            CancellationContract.Intent intent = this.intent;
            if (intent == null) {
                fact(card(), "本人原回收单", order);
                hint("只有本人尚待付款的原回收单可按原规则申请撤销。核对本身不会释放冻结或代为付款。");
                ui.add(content, ui.button("读取原单并核对撤销", false,
                        () -> prepare(generation)), 48);
                originalLink();
                return;
            }
            CancellationContract.Preparation value = intent.preparation;
            LinearLayout panel = card();
            fact(panel, "本人原回收单", value.order);
            fact(panel, "原单通用卡", value.assetAmount);
            fact(panel, "原单金额（CNY）", value.fiatAmount);
            hint("本次只申请撤销这笔回收原单，并按原记录释放通用卡冻结；不代表银行付款或到账。");
            boolean notSent;
            try {
                notSent = transport.neverDispatched(intent);
            } catch (Exception ignored) {
                state.setText("原发送状态未能确认，只能保留资料核对回执。");
                // A status that can't be read is treated as possibly sent, so only query and close
                // are offered, never a fresh submit.
                notSent = false;
            }
            if (notSent) {
                checked = new CheckBox(RightsPalette.context(getActivity()));
                checked.setText("我已核对原单与数量，明确申请撤销本单");
                checked.setChecked(false);
                ui.add(content, checked, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button submit = ui.button("确认撤销原回收单", true,
                        () -> ask(generation, intent));
                // Starts disabled. Only the checkbox listener enables it, and only while the box
                // is checked, writes are available and nothing is requesting.
                submit.setEnabled(false);
                checked.setOnCheckedChangeListener((button, isChecked) -> {
                    if (current(generation)) {
                        submit.setEnabled(isChecked && transport.writesAvailable()
                                && !requesting);
                    }
                });
                if (!transport.writesAvailable()) {
                    hint("原撤销链路尚未开放，当前未提交资产操作。");
                }
                ui.add(content, submit, 48);
                ui.gap(content, 10);
                ui.add(content, ui.button("重新读取原单核对", false, () -> {
                    if (!current(generation) || !isResumed() || requesting) {
                        return;
                    }
                    try {
                        // The field is cleared and the page drawn back to the prepare step only
                        // after abandonUnsent succeeds. If it throws, the intent stays in place.
                        transport.abandonUnsent(intent);
                        this.intent = null;
                        render();
                    } catch (Exception ignored) {
                        state.setText("原提交状态未能确认，未清除原记录，请继续查询。");
                    }
                }), 48);
            } else {
                hint("原操作已经派发或结果待核对，请按原编号查询，不要重复提交。");
            }
            ui.gap(content, 10);
            ui.add(content, ui.button("查询本次原操作回执", false,
                    () -> query(generation, intent)), 48);
            originalLink();
            // The close button appears only when the intent may already have been dispatched.
            if (!notSent) {
                Button release = ui.button("核对并关闭未执行提交", false,
                        () -> askRetirement(generation, intent));
                // Worked out once per render. It does not update if availability changes later.
                release.setEnabled(transport.retirementAvailable() && !requesting);
                ui.add(content, release, 48);
            }
        }
        private void originalLink() {
            Bundle originalArguments = new Bundle();
            originalArguments.putString("order_id", order);
            nav(content, "查看原单当前记录", null, "recycle-detail", originalArguments);
        }

        private void prepare(int generation) {
            if (!current(generation) || !isResumed() || requesting) {
                return;
            }
            requesting = true;
            state.setText("正在核对本人原单…");
            transport.prepare(order, (value, message) -> {
                if (!current(generation)) {
                    return;
                }
                requesting = false;
                // A null value means prepare failed. The message is shown and the page stays on
                // the prepare button.
                if (value == null) {
                    state.setText(message);
                    return;
                }
                intent = value;
                render();
                // Runs after render, which may itself have written a status line, so the progress
                // text is always cleared on success.
                state.setText("");
            });
        }

        private void ask(int generation, CancellationContract.Intent value) {
            // The intent check ties the dialog to the intent currently drawn, so a button left
            // over from an older render does nothing.
            if (!current(generation) || !isResumed() || requesting || intent != value
                    || checked == null || !checked.isChecked()
                    || !transport.writesAvailable()) {
                return;
            }
            dialog = RightsPalette.dialog(getActivity())
                    .setMessage("确认申请撤销原回收单 #" + value.preparation.order
                            + "，按原记录释放 " + value.preparation.assetAmount
                            + " 张通用卡冻结？")
                    .setNegativeButton("返回核对", null)
                    .setPositiveButton("确认撤销", (ignored, action) -> {
                        dialog = null;
                        // Checked again on confirm because the page, the session or the checkbox
                        // may have changed while the dialog was open.
                        if (!current(generation) || !isResumed() || intent != value
                                || checked == null || !checked.isChecked()
                                || requesting) {
                            return;
                        }
                        requesting = true;
                        state.setText("正在提交本次原操作…");
                        try {
                            transport.submit(value, true,
                                    (receipt, message) -> finish(generation, value,
                                            receipt, message));
                        } catch (Exception ignoredFailure) {
                            // requesting is released and the page is redrawn from the same intent,
                            // so render asks neverDispatched again which controls to offer.
                            requesting = false;
                            render();
                            state.setText("本次原操作未能完整确认，请查询原编号，勿重复提交。");
                        }
                    })
                    .create();
            dialog.show();
            PageTheme.dialog(dialog);
        }
        private void query(int generation, CancellationContract.Intent value) {
            if (!current(generation) || !isResumed() || requesting || intent != value) {
                return;
            }
            requesting = true;
            state.setText("正在核对本次原回执…");
            // The false flag here and true in askRetirement select between querying and closing.
            // Both results go through finishRecovery.
            transport.recover(value, false,
                    (receipt, closed, message) -> finishRecovery(generation, value,
                            receipt, closed, message));
        }

        private void finish(int generation, CancellationContract.Intent value,
                CancellationContract.Receipt receipt, String message) {
            if (!current(generation) || intent != value) {
                return;
            }
            requesting = false;
            // With no receipt, the same intent is redrawn with the transport's message so the user
            // can query or retry.
            if (receipt == null) {
                render();
                state.setText(message);
                return;
            }
            // Clearing the intent makes any leftover buttons from the previous render fail their
            // intent != value check.
            intent = null;
            clear();
            state.setText("原回收单已撤销");
            LinearLayout panel = card();
            fact(panel, "原回收单", receipt.orderId);
            fact(panel, "本次释放通用卡冻结", value.preparation.assetAmount);
            hint("这是原单撤销回执，不是银行付款或到账凭证。当前原单和余额请重新读取核对。");
            originalLink();
        }

        private void askRetirement(int generation, CancellationContract.Intent value) {
            if (!current(generation) || !isResumed() || requesting || intent != value
                    || !transport.retirementAvailable()) {
                return;
            }
            dialog = RightsPalette.dialog(getActivity())
                    .setMessage("先核对本次原编号：如已有成功回执，将显示原结果；否则永久阻止这个编号的迟到提交。此操作不会撤销其他订单，也不代表当前余额、审核或银行到账状态。确认继续？")
                    .setNegativeButton("保留原编号", null)
                    .setPositiveButton("核对并关闭", (ignored, action) -> {
                        dialog = null;
                        if (!current(generation) || !isResumed() || requesting
                                || intent != value || !transport.retirementAvailable()) {
                            return;
                        }
                        requesting = true;
                        // No progress text is set here. The status changes only when
                        // finishRecovery runs.
                        transport.recover(value, true,
                                (receipt, closed, message) -> finishRecovery(generation, value,
                                        receipt, closed, message));
                    })
                    .create();
            dialog.show();
            PageTheme.dialog(dialog);
        }

        private void finishRecovery(int generation, CancellationContract.Intent value,
                CancellationContract.Receipt receipt, boolean retired, String message) {
            if (!current(generation) || intent != value) {
                return;
            }
            // A result that did not retire the intent is handled like a submit result: a receipt
            // shows the success screen, and no receipt redraws with the message.
            if (!retired) {
                finish(generation, value, receipt, message);
                return;
            }
            requesting = false;
            intent = null;
            clear();
            state.setText("本次原提交已关闭");
            hint("此原编号已永久关闭，迟到提交将被阻止。当前原单、余额与付款情况请重新读取核对。");
            originalLink();
        }

        /**
         * Raising the generation makes every outstanding callback and open dialog handler fail
         * current(), so nothing from before this point can change the page.
         */
        private void retire() {
            foreground = false;
            generation++;
            requesting = false;
            intent = null;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (checked != null) {
                checked.setChecked(false);
                checked = null;
            }
            if (content != null) {
                // Blanks the text of every text view in the tree before the views are removed.
                clearSensitive(content);
                content.removeAllViews();
            }
            if (state != null) {
                state.setText("");
            }
            if (sessions != null) {
                // load adds the listener again, so each load is paired with this removal.
                sessions.removeListener(this);
            }
        }

        private void clearSensitive(View view) {
            // EditText is a TextView, and so are buttons and checkboxes, so every label and input
            // in the tree ends up empty.
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            } else if (view instanceof TextView) {
                ((TextView) view).setText("");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    clearSensitive(group.getChildAt(i));
                }
            }
        }

        @Override public void changed() {
            // Acts only when the captured owner is no longer current. The message is written after
            // retire because retire blanks the state text.
            if (sessions != null && !sessions.current(owner)) {
                retire();
                if (state != null) {
                    state.setText("当前登录已变化，请返回后重新核对本人原单。");
                }
            }
        }

        @Override public void onStart() {
            super.onStart();
            // Example: onStop retired the page, so foreground is false. Coming back raises the
            // generation and reloads, which restores any pending intent from the transport.
            if (!foreground && content != null) {
                generation++;
                load();
            }
        }

        @Override public void onDestroyView() {
            // Retires first, then drops the session, transport and owner references so that a
            // later load must take them again.
            retire();
            checked = null;
            owner = null;
            sessions = null;
            transport = null;
            super.onDestroyView();
        }

        @Override public void onStop() {
            // Retiring on every stop means a returning user always sees a fresh load and never a
            // stale screen.
            retire();
            super.onStop();
        }
    }

}
