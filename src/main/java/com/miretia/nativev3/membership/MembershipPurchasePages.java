/*
 * Drives a membership purchase screen that lists plans and the signed-in user's own orders,
 * creates token-paid orders and pays a selected pending order through the account API. Page
 * captures the session at view creation and checks each callback, button and dialog against that
 * capture and a generation counter, so stale responses are dropped. A local
 * MembershipPurchaseState record is written before each create or pay request, and on load it can
 * force a single order into view. Every write must pass writeVerified, a confirmation dialog and a
 * read newer than thirty seconds. Results are never trusted directly; the user must read the order
 * back.
 */
package com.miretia.nativev3.membership;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MembershipPurchasePages {
    /**
     * Process-wide gate for create and pay. It starts false and is only set to true by
     * enableWritesAfterVerification; no shown code resets it. It is volatile so a write from any
     * thread is seen by the UI thread.
     */
    private static volatile boolean writeVerified;

    public static void enableWritesAfterVerification() {
        writeVerified = true;
    }

    /**
     * Returns null for any route other than membership-purchase, so callers can try several page
     * factories in turn.
     */
    public static Fragment create(String route, Bundle arguments) {
        if (!"membership-purchase".equals(route)) return null;
        Page page = new Page();
        // Hands the page its own copy of the caller's bundle so later edits by the caller do not
        // reach it; a null bundle becomes an empty one.
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    /**
     * Switches between a list mode, where selected is "0", and a detail mode for one order id. It
     * also reacts to session changes through the listener callback.
     */
    public static final class Page extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions;
        /**
         * Session captured when the view is created; current() compares it with the live session,
         * so a switch of account makes every later callback stop.
         */
        private SessionManager.Capture owner;
        /**
         * Local purchase record for the captured uid. It is null when no session was captured or
         * after changed(); load() never reaches it then, because current() is false.
         */
        private MembershipPurchaseState store;
        /**
         * Elapsed-realtime time of the last successfully parsed read; fresh() requires it to be
         * under thirty seconds old, and conceal() zeroes it.
         */
        private long lastRead;
        /**
         * True from the start of send() until its response is handled or conceal() runs; load(),
         * send() and fresh() all refuse to work while it is set.
         */
        private boolean busy;
        private boolean paused;
        /**
         * Order id shown in detail mode; "0" means list mode.
         */
        private String selected = "0";
        /**
         * Paging cursor sent as before_id; "0" asks for the newest page, and data.next moves to
         * older orders.
         */
        private String before = "0";
        private AlertDialog dialog;

        @Override
        protected String title() {
            return "\u8ba2\u9605\u4e0e\u672c\u4eba\u539f\u8ba2\u5355";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // The listener is registered before the first load so a session switch during the
            // first request still reaches changed().
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
            if (owner != null) {
                store = new MembershipPurchaseState(getActivity(), owner.stamp.uid);
            }
            return super.onCreateView(inflater, container, saved);
        }

        /**
         * Gate used before every request and inside every callback: not paused, still attached,
         * and the live session still matches the captured one.
         */
        private boolean current() {
            return !paused && isAdded() && sessions != null && owner != null
                    && sessions.current(owner);
        }

        @Override
        protected void load() {
            if (!current() || busy) return;
            clear();
            // The counter bump makes any earlier load or send callback that is still in flight
            // fail its request == generation check.
            int request = ++generation;
            try {
                // A pay_unknown record overrides what the user picked: the page jumps to that
                // order id from the first page. For example, a record for order 42 sets selected
                // to the normalized 42 and before to "0".
                JSONObject pending = store.pending();
                if (pending.optString("phase").equals("pay_unknown")) {
                    selected = MembershipPurchaseContract.id(pending.getString("order_id"));
                    before = "0";
                }
                // order_id "0" asks for list mode; any other value asks the server to include that
                // order.
                Map<String, String> params = fields(
                        "before_id", before,
                        "order_id", selected);
                state.setText("\u6b63\u5728\u8bfb\u53d6\u539f\u5957\u9910\u76ee\u5f55\u4e0e\u672c\u4eba\u539f\u8ba2\u5355\u2026");
                host().runtime().api.post("api_account_v3.php",
                        "own_membership_purchase", params, result -> {
                    // Drops responses that arrive after a pause, a session switch, or a newer load
                    // or send.
                    if (!current() || request != generation) return;
                    // A failed call or missing data gives a status line and a retry button only;
                    // nothing else is drawn.
                    if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                        clear();
                        state.setText("\u539f\u5957\u9910\u548c\u672c\u4eba\u8ba2\u5355\u5c1a\u672a\u5b8c\u6574\u8bfb\u53d6\uff0c"
                                + "\u5f53\u524d\u4e0d\u521b\u5efa\u6216\u652f\u4ed8\u3002");
                        ui.add(content, ui.button("\u91cd\u65b0\u6838\u5bf9\u539f\u76ee\u5f55\u4e0e\u8ba2\u5355",
                                false, this::load), 48);
                        return;
                    }
                    // Parsing takes the captured uid, and any parse or draw exception ends on an
                    // error status with no buttons. lastRead is set only after parsing succeeds.
                    try {
                        MembershipPurchaseContract.Page data =
                                new MembershipPurchaseContract.Page(
                                        result.data, owner.stamp.uid);
                        lastRead = SystemClock.elapsedRealtime();
                        draw(data);
                    } catch (Exception ex) {
                        clear();
                        state.setText("\u539f\u76ee\u5f55\u3001\u539f\u5355\u6216\u767b\u5f55\u8303\u56f4\u4e0d\u5b8c\u6574\uff0c"
                                + "\u5f53\u524d\u6ca1\u6709\u8d2d\u4e70\u3002");
                    }
                });
            } catch (Exception ex) {
                state.setText("\u672c\u673a\u539f\u8ba2\u9605\u64cd\u4f5c\u5f85\u6838\u5bf9\uff0c"
                        + "\u5f53\u524d\u6ca1\u6709\u81ea\u52a8\u521b\u5efa\u6216\u652f\u4ed8\u3002");
            }
        }

        private void draw(MembershipPurchaseContract.Page data) throws Exception {
            clear();
            state.setText("");
            // The pending record is read again at draw time and decides both the hints and whether
            // the plan cards can offer creation.
            JSONObject pending = store.pending();
            if (pending.optString("phase").equals("create_unknown")) {
                hint("\u4e0a\u6b21\u521b\u5efa\u672a\u83b7\u9010\u5355\u786e\u8ba4\uff0c\u5f53\u524d\u4e0d\u4f1a\u518d\u5efa\u5355\u3002"
                        + "\u4e0b\u9762\u53ea\u5217\u672c\u4eba\u539f\u8ba2\u5355\uff1b"
                        + "\u8bf7\u4f60\u660e\u786e\u9009\u5b9a\u8981\u4f7f\u7528\u7684"
                        + "\u539f\u5355\uff0c\u4e0d\u5c06\u5217\u8868\u5339\u914d\u5192"
                        + "\u79f0\u521b\u5efa\u56de\u6267\u3002");
            }
            if (pending.optString("phase").equals("pay_unknown")) {
                hint("\u4e0a\u6b21\u4ed8\u6b3e\u5f85\u6838\u5bf9\uff0c\u53ea\u8bfb\u53d6\u6216\u660e\u786e\u91cd\u8bd5"
                        + "\u540c\u4e00\u4e2a\u539f\u8ba2\u5355\u7f16\u53f7\uff1b\u4e0d"
                        + "\u4f1a\u6362\u5355\u6216\u81ea\u52a8\u6263\u6b3e\u3002");
            }
            // List mode. Plan cards are drawn only when the local record is empty, so an
            // unresolved create or pay hides every create button.
            if (selected.equals("0")) {
                if (pending.length() == 0) {
                    for (MembershipPurchaseContract.Plan plan : data.plans) {
                        LinearLayout box = card();
                        ui.add(box, ui.text(plan.label, 18, Ui.INK, true), -2);
                        fact(box, "\u539f\u76ee\u5f55\u4ef7\u683c", plan.amount
                                + (plan.payment.equals("token") ? " \u5f20\u901a\u7528\u5361" : " CNY"));
                        fact(box, "\u539f\u671f\u9650", plan.days + "\u5929");
                        // Only token plans get a create button, and it stays disabled until
                        // writeVerified is set. Other payment types get a hint and no action.
                        if (plan.payment.equals("token")) {
                            Button create = ui.button("\u6838\u5bf9\u5e76\u521b\u5efa\u539f\u8ba2\u9605\u8ba2\u5355",
                                    true, () -> confirmCreate(plan));
                            create.setEnabled(writeVerified);
                            ui.add(box, create, 48);
                        } else {
                            hint("\u8be5\u539f\u6863\u4f4d\u4ec5\u652f\u6301\u652f\u4ed8\u5b9d"
                                    + "\u5728\u7ebf\u652f\u4ed8\u3002\u672c\u9875\u672a\u63a5\u901a\u5e76"
                                    + "\u9a8c\u6536\u539f\u6536\u5355\u5165\u53e3\uff0c"
                                    + "\u5f53\u524d\u4e0d\u521b\u5efa\u8be5\u6863\u4f4d\u3001\u4e0d\u66ff\u6362\u652f\u4ed8"
                                    + "\u901a\u9053\u3002");
                        }
                    }
                }
                ui.add(content, ui.text("\u672c\u4eba\u539f\u8ba2\u9605\u8ba2\u5355", 18, Ui.INK, true), -2);
                for (MembershipPurchaseContract.Order order : data.orders) {
                    LinearLayout box = card();
                    fact(box, "\u539f\u8ba2\u5355\u7f16\u53f7", order.id);
                    fact(box, "\u539f\u5957\u9910", order.key);
                    fact(box, "\u539f\u8ba2\u5355\u91d1\u989d", order.amount + " "
                            + (order.currency.equals("unknown") ? "\u539f\u5355\u4f4d\u5f85\u6838"
                            : AssetNames.unit(order.currency)));
                    fact(box, "\u539f\u5904\u7406\u72b6\u6001", order.status);
                    // Picking an order switches to detail mode for that id and reloads from the
                    // first page.
                    ui.add(box, ui.button("\u660e\u786e\u9009\u62e9\u8fd9\u5f20\u672c\u4eba\u539f\u5355",
                            false, () -> {
                        if (!current()) return;
                        selected = order.id;
                        before = "0";
                        load();
                    }), 48);
                }
                // The older-orders button keeps list mode and only moves the cursor to data.next
                // before reloading.
                if (data.more) ui.add(content, ui.button("\u8bfb\u53d6\u66f4\u65e9\u672c\u4eba\u539f\u8ba2\u5355",
                        false, () -> {
                    if (!current()) return;
                    before = data.next;
                    load();
                }), 48);
                if (data.orders.isEmpty()) hint("\u672c\u6b21\u8303\u56f4\u6ca1\u6709\u672c\u4eba\u539f\u8ba2\u9605\u8ba2\u5355"
                        + "\uff1b\u672a\u636e\u6b64\u63a8\u65ad\u4e0a\u6b21\u672a\u6267\u884c\u3002");
                return;
            }
            // Detail mode. If the id appears more than once, the last match wins. An id missing
            // from the response gives a hint and a retry, never a substitute order.
            MembershipPurchaseContract.Order selectedOrder = null;
            for (MembershipPurchaseContract.Order order : data.orders) {
                if (order.id.equals(selected)) selectedOrder = order;
            }
            if (selectedOrder == null) {
                hint("\u6307\u5b9a\u672c\u4eba\u539f\u5355\u672a\u8fd4\u56de\uff0c\u5f53\u524d\u4e0d\u6362\u7f16\u53f7\u3001\u4e0d\u652f\u4ed8\u3002");
                ui.add(content, ui.button("\u91cd\u65b0\u6838\u5bf9\u8fd9\u5f20\u539f\u5355",
                        false, this::load), 48);
                return;
            }
            LinearLayout box = card();
            fact(box, "\u660e\u786e\u9009\u62e9\u7684\u539f\u8ba2\u5355", selectedOrder.id);
            fact(box, "\u539f\u5957\u9910", selectedOrder.key);
            fact(box, "\u539f\u4f1a\u5458\u7c7b\u578b", selectedOrder.mode);
            fact(box, "\u539f\u8ba2\u5355\u91d1\u989d", selectedOrder.amount + " "
                    + (selectedOrder.currency.equals("unknown") ? "\u539f\u5355\u4f4d\u5f85\u6838"
                    : AssetNames.unit(selectedOrder.currency)));
            fact(box, "\u539f\u671f\u9650", selectedOrder.days + "\u5929");
            fact(box, "\u539f\u72b6\u6001", selectedOrder.status);
            // A paid status is written into the local record through store.paid before the link to
            // the membership-rights route is shown.
            if (selectedOrder.status.equals("paid")) {
                store.paid(selectedOrder);
                hint("\u5df2\u8bfb\u5230\u672c\u4eba\u539f\u8ba2\u5355\u5df2\u652f\u4ed8"
                        + "\u72b6\u6001\u3002\u4f1a\u5458\u6709\u6548\u671f\u8bf7\u5728\u5df2\u6709"
                        + "\u8d44\u683c\u9875\u53e6\u884c\u6838\u5bf9\u3002");
                nav(content, "\u67e5\u770b\u672c\u4eba\u5df2\u6709\u4f1a\u5458\u8d44\u683c",
                        null, "membership-rights", new Bundle());
            } else if (selectedOrder.status.equals("pending")) {
                // A pending order is payable only when its key matches a plan (the last match
                // wins), that plan pays by token, and the order currency is exactly TOKEN.
                // Otherwise only a hint is shown.
                MembershipPurchaseContract.Plan matched = null;
                for (MembershipPurchaseContract.Plan plan : data.plans) {
                    if (plan.key.equals(selectedOrder.key)) matched = plan;
                }
                if (matched == null || !matched.payment.equals("token")
                        || !selectedOrder.currency.equals("TOKEN")) {
                    hint("\u8be5\u539f\u5355\u5957\u9910\u6216\u539f\u652f\u4ed8\u901a\u9053\u9700"
                            + "\u53e6\u884c\u6838\u9a8c\uff0c\u5f53\u524d\u4e0d\u6263\u5238\u3002");
                } else {
                    hint("\u672c\u6b21\u652f\u4ed8\u4f7f\u7528\u539f\u8ba2\u5355"
                            + "\u91d1\u989d\u4e0e\u539f order_id\uff1b\u539f\u7cfb\u7edf"
                            + "\u6309\u672c\u4eba\u4f59\u989d\u3001\u539f\u5957\u9910"
                            + "\u9650\u5236\u53ca\u539f\u7eed\u671f/\u7ed3\u7b97\u89c4\u5219"
                            + "\u5904\u7406\u3002\u76ee\u5f55\u5f53\u524d\u4ef7\u683c"
                            + "\u4e0e\u65e7\u539f\u5355\u91d1\u989d\u53ef\u4e0d\u540c\uff0c"
                            + "\u4ee5\u4e0b\u786e\u8ba4\u4ee5\u8fd9\u5f20\u539f\u5355"
                            + "\u4e3a\u51c6\u3002");
                    MembershipPurchaseContract.Order chosen = selectedOrder;
                    // The button label changes for a retry after pay_unknown. In both cases it
                    // pays the same order object through confirmPay and is enabled only after
                    // write verification.
                    Button pay = ui.button(pending.optString("phase").equals("pay_unknown")
                            ? "\u660e\u786e\u91cd\u8bd5\u540c\u4e00\u539f\u8ba2\u5355\u4ed8\u6b3e"
                            : "\u672c\u4eba\u6838\u5bf9\u540e\u652f\u4ed8\u8fd9\u5f20\u539f\u5355",
                            true, () -> confirmPay(chosen));
                    pay.setEnabled(writeVerified);
                    ui.add(content, pay, 50);
                }
            }
            // While pay_unknown holds, load() would force selected back to that order anyway, so
            // no back-to-list button is offered.
            if (!pending.optString("phase").equals("pay_unknown")) {
                ui.add(content, ui.button("\u8fd4\u56de\u672c\u4eba\u539f\u8ba2\u5355\u76ee\u5f55",
                        false, () -> {
                    selected = "0";
                    before = "0";
                    load();
                }), 48);
            }
            ui.add(content, ui.button("\u91cd\u65b0\u6838\u5bf9\u8fd9\u5f20\u539f\u5355",
                    false, this::load), 48);
        }

        /**
         * For example, a read at 100000 ms of elapsed realtime stays fresh until just before
         * 130000 ms. After conceal() zeroes lastRead, a new read is needed.
         */
        private boolean fresh() {
            return current() && !busy
                    && SystemClock.elapsedRealtime() - lastRead < 30_000L;
        }

        /**
         * Wraps a write in a modal confirmation. It refuses up front without a fresh read and
         * write verification, and it checks everything again when the user clicks.
         */
        private void confirmation(String title, String description, Runnable action) {
            if (!fresh() || !writeVerified) {
                state.setText("\u8bf7\u5148\u91cd\u65b0\u8bfb\u53d6\u539f\u76ee\u5f55"
                        + "\u6216\u539f\u8ba2\u5355\u540e\u518d\u672c\u4eba\u786e\u8ba4\u3002");
                return;
            }
            // Captured without a bump; any later load, send or conceal changes the counter and
            // disables this dialog's confirm path.
            int request = generation;
            LinearLayout layout = ui.col();
            layout.setPadding(ui.d(20.0F), ui.d(12.0F), ui.d(20.0F), ui.d(12.0F));
            ui.add(layout, ui.text(description, 15, Ui.INK, false), -2);
            CheckBox check = new CheckBox(RightsPalette.context(getActivity()));
            check.setText("\u6211\u5df2\u6838\u5bf9\u672c\u6b21\u539f\u5957\u9910\u3001"
                    + "\u539f\u5355\u53ca\u91d1\u989d");
            // The checkbox starts unchecked, and the show listener below disables the confirm
            // button until it is ticked.
            check.setChecked(false);
            ui.add(layout, check, -2);
            dialog = RightsPalette.dialog(getActivity())
                    .setTitle(title)
                    .setView(layout)
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u672c\u4eba\u786e\u8ba4", (unused, choice) -> {
                        if (current() && request == generation
                                && check.isChecked() && fresh()) {
                            action.run();
                        }
                    }).create();
            // The positive button exists only once the dialog is shown, so it is disabled and tied
            // to the checkbox here rather than before show().
            dialog.setOnShowListener(unused -> {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                // Ticking enables confirm only while the session and generation still match;
                // unticking disables it again.
                check.setOnCheckedChangeListener((button, checked) -> {
                    if (dialog != null) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(checked && current() && request == generation);
                    }
                });
            });
            dialog.show();
            // Theming is applied after show(), once the dialog's views exist.
            PageTheme.dialog(dialog);
        }

        private void confirmCreate(MembershipPurchaseContract.Plan plan) {
            confirmation("\u4ec5\u521b\u5efa\u539f\u8ba2\u9605\u8ba2\u5355", plan.label
                    + "\n\u539f\u76ee\u5f55 " + plan.amount + " \u5f20\u901a\u7528\u5361 / "
                    + plan.days + "\u5929\n\u672c\u6b21\u53ea\u521b\u5efa\u539f\u5f85\u4ed8\u5355\uff0c"
                    + "\u4e0d\u6263\u6b3e\u3002\u521b\u5efa\u540e\u987b\u518d\u6b21\u8bfb\u53d6\u539f\u5355"
                    + "\u5e76\u72ec\u7acb\u786e\u8ba4\u652f\u4ed8\u3002", () -> {
                try {
                    // The creating intent is stored before the request. If storing throws, the
                    // catch below shows a status and no request is sent.
                    store.creating(plan);
                    send("intl_membership_order_create",
                            fields("plan_key", plan.key, "mode", plan.mode), data -> {
                        // Each check below returns quietly, leaving selected unchanged, so the
                        // user must read orders back to find the result.
                        JSONObject order = data == null
                                ? null : data.optJSONObject("order");
                        if (order == null) return;
                        // Only a string or an integral order_id is accepted; values of any other
                        // type are rejected.
                        Object value = order.opt("order_id");
                        if (!(value instanceof String)
                                && !(value instanceof Integer)
                                && !(value instanceof Long)) return;
                        String returned = MembershipPurchaseContract.id(String.valueOf(value));
                        // The returned order is adopted only if it echoes the plan. Amounts
                        // compare as BigDecimal, so "10" equals "10.00". A missing amount_token
                        // becomes the text "null", and the NumberFormatException is swallowed in
                        // send().
                        if (plan.key.equals(order.optString("plan_key"))
                                && plan.mode.equals(order.optString("membership_mode"))
                                && new BigDecimal(plan.amount).compareTo(new BigDecimal(
                                        String.valueOf(order.opt("amount_token")))) == 0
                                && plan.days.equals(String.valueOf(order.opt("period_days")))
                                && "pending".equals(order.optString("status"))) {
                            // Detail mode is set without reloading; the read-back button shown by
                            // send() then loads this order.
                            selected = returned;
                            before = "0";
                        }
                    });
                } catch (Exception ex) {
                    state.setText("\u672c\u5730\u539f\u8ba2\u9605\u8bb0\u5f55\u672a\u786e\u8ba4"
                            + "\u4fdd\u5b58\uff0c\u5f53\u524d\u6ca1\u6709\u91cd\u590d\u521b\u5efa\u3002");
                }
            });
        }

        private void confirmPay(MembershipPurchaseContract.Order order) {
            confirmation("\u786e\u8ba4\u652f\u4ed8\u672c\u4eba\u9009\u5b9a\u539f\u5355",
                    "\u539f\u8ba2\u5355 #" + order.id + "\n" + order.key
                    + "\n\u6263\u53d6 " + order.amount + " \u5f20\u901a\u7528\u5361\n"
                    + order.days + "\u5929 \u00b7 " + order.mode + "\n"
                    + "\u4ec5\u8bf7\u6c42\u8be5\u539f order_id\u3002\u82e5\u6b64\u524d"
                    + "\u5df2\u652f\u4ed8\uff0c\u539f\u7cfb\u7edf\u8fd4\u56de\u539f\u7ed3\u679c\uff0c\u4e0d"
                    + "\u518d\u6b21\u6263\u8fd9\u5f20\u5355\u3002", () -> {
                try {
                    // The paying intent is recorded first; after a failed or unclear reply, load()
                    // reopens this same order through the pay_unknown phase.
                    store.paying(order);
                    // No consumer logic is needed: the outcome is learned only by reading the
                    // order back.
                    send("intl_membership_order_pay", fields("order_id", order.id), data -> { });
                } catch (Exception ex) {
                    state.setText("\u672c\u4eba\u539f\u4ed8\u6b3e\u4ecd\u5f85\u6838\u5bf9\uff0c"
                            + "\u5f53\u524d\u6ca1\u6709\u6362\u5355\u6216\u81ea\u52a8\u652f\u4ed8\u3002");
                }
            });
        }

        /**
         * Runs one write at a time. It sets busy, bumps the generation to invalidate loads and
         * dialogs, posts the action, and on any handled reply offers only a manual read-back.
         */
        private void send(String action, Map<String, String> params,
                Consumer<JSONObject> accepted) {
            if (!current() || busy || !writeVerified) return;
            busy = true;
            int request = ++generation;
            clear();
            state.setText("\u6b63\u5728\u63d0\u4ea4\u672c\u6b21\u539f\u8ba2\u9605\u64cd\u4f5c\uff0c"
                    + "\u8bf7\u52ff\u91cd\u590d\u70b9\u51fb\u2026");
            try {
                host().runtime().api.post("api_app.php", action, params, result -> {
                    // A stale reply leaves busy set; conceal(), which runs on pause, session
                    // change and view teardown, is what clears it then.
                    if (!current() || request != generation) return;
                    busy = false;
                    clear();
                    state.setText("");
                    // The consumer runs only on SUCCESS, and any exception it throws is dropped so
                    // the read-back hint and button still appear.
                    if (result.status == LegacyApiClient.Status.SUCCESS) {
                        try {
                            accepted.accept(result.data);
                        } catch (Exception ignored) {
                        }
                    }
                    hint("\u672c\u6b21\u7ed3\u679c\u9700\u901a\u8fc7\u672c\u4eba"
                            + "\u539f\u8ba2\u5355\u56de\u8bfb\u786e\u8ba4\uff1b\u4e0d"
                            + "\u4f1a\u81ea\u52a8\u521b\u5efa\u65b0\u5355\u6216\u7ee7\u7eed"
                            + "\u6263\u6b3e\u3002");
                    ui.add(content, ui.button("\u8bfb\u53d6\u672c\u4eba\u539f\u8ba2\u5355\u7ed3\u679c",
                            false, this::load), 48);
                });
            } catch (RuntimeException ex) {
                busy = false;
                clear();
                state.setText("\u672c\u6b21\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u5f53\u524d\u6ca1"
                        + "\u6709\u81ea\u52a8\u91cd\u653e\u3002");
                ui.add(content, ui.button("\u8bfb\u53d6\u672c\u4eba\u539f\u8ba2\u5355\u7ed3\u679c",
                        false, this::load), 48);
            }
        }

        /**
         * Hides all order data and invalidates in-flight work: the generation bump fails every
         * pending callback and dialog check, and the open dialog is dismissed.
         */
        private void conceal() {
            generation++;
            busy = false;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (content != null) clear();
            // Zeroing lastRead makes fresh() fail until the next successful load.
            lastRead = 0L;
            if (state != null) {
                state.setText("\u672c\u4eba\u539f\u8ba2\u9605\u8d44\u6599\u5df2\u9690\u85cf\uff0c"
                        + "\u8bf7\u91cd\u65b0\u8bfb\u53d6\u3002");
            }
        }

        @Override
        public void onPause() {
            // paused is set before conceal() so current() is already false while everything is
            // cleared.
            paused = true;
            conceal();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloads only after a real pause and only if the captured session is still live.
            if (paused) {
                paused = false;
                if (current()) load();
            }
        }

        @Override
        public void changed() {
            conceal();
            owner = null;
            store = null;
        }

        @Override
        public void onDestroyView() {
            conceal();
            // Unregistering here keeps the session manager from calling changed() on a page whose
            // view is gone.
            if (sessions != null) sessions.removeListener(this);
            owner = null;
            sessions = null;
            store = null;
            super.onDestroyView();
        }
    }
}
