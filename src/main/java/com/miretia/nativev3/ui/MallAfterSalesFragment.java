/*
 * Shows one mall order's after-sale case and lets the buyer or shop owner act on it. Reads go
 * through MallClient "after_sale", and draw() builds cards plus one footer button per mode in the
 * server's "actions" array. Before a chosen action is sent, it is saved to the local journal with
 * a client_id. If a send fails with a retry signal, the page later queries "receipt" by that
 * client_id or resends the same body instead of starting a fresh action. A generation counter is
 * bumped by every request, by onStop, onDestroyView and login changes, and current() compares
 * against it so stale callbacks are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MallAfterSalesFragment extends Fragment implements SessionManager.Listener {
    private MainActivity activity;
    private SessionManager sessions;
    private MallClient api;
    private SessionManager.Capture owner;
    private Ui ui;
    private LinearLayout root;
    private TextView state;
    private LinearLayout body;
    private LinearLayout footer;
    /**
     * Kept so onStop and changed() can dismiss an open action form.
     */
    private AlertDialog dialog;
    // Locally persisted pending action, kept until its result is confirmed.
    private BusinessConfigDraft journal;
    /**
     * Last after-sale payload from the server, holding "order", "case", "refund", "events",
     * "actions" and "revision"; it stays null until the first successful read.
     */
    private JSONObject data;
    /**
     * Journal entry shaped {"action", "body"}, or an empty object when nothing is awaiting
     * confirmation.
     */
    private JSONObject pending;
    /**
     * True only between view creation or restart and onStop; current() requires it.
     */
    private boolean active;
    /**
     * Set while a request is in flight, so button clicks and new requests are ignored until the
     * callback clears it.
     */
    private boolean busy;
    /**
     * Once set, by a missing session, a journal that fails to open or a login change, it never
     * clears for this fragment instance.
     */
    private boolean invalid;
    /**
     * Each request takes ++generation as its token. If onStop later bumps it, for example from 5
     * to 6, the callback holding 5 fails current() and is dropped.
     */
    private int generation;

    /**
     * The bundle is copied, so later edits by the caller do not reach this fragment. A null bundle
     * becomes empty, and id() then yields "".
     */
    public static Fragment create(Bundle arguments) {
        MallAfterSalesFragment fragment = new MallAfterSalesFragment();
        fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return fragment;
    }

    private String id() {
        return getArguments().getString("id", "");
    }

    /**
     * Combines every liveness check: the page is valid, started and attached; the token matches;
     * the captured login is still current; and the view exists.
     */
    private boolean current(int requested) {
        return !invalid && active && isAdded() && requested == generation
                && owner != null && sessions.current(owner) && body != null;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        activity = (MainActivity) getActivity();
        sessions = activity.runtime().sessions;
        // The login is captured once here; changed() compares later sessions against this capture.
        owner = sessions.capture();
        sessions.addListener(this);
        api = new MallClient(activity.runtime());
        try {
            if (owner != null) {
                // The journal is keyed by user id and order id, so each user and order pair keeps
                // its own pending action.
                journal = new BusinessConfigDraft(activity.runtime().storageContext(), owner.stamp.uid, "mall_after_" + id());
            } else {
                invalid = true;
            }
        } catch (Exception ignored) {
            invalid = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        ui = new Ui(activity);
        root = ui.col();
        root.setBackgroundColor(Ui.BG);
        ui.add(root, ui.pageHeader("订单售后", () -> getFragmentManager().popBackStack()), 52);
        state = ui.status(root, "");
        body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(20.0F));
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        footer = ui.col();
        footer.setPadding(ui.d(16.0F), ui.d(10.0F), ui.d(16.0F), ui.d(12.0F));
        footer.setBackgroundColor(Ui.SURFACE);
        ui.add(root, footer, -2);
        // Must be set before load(), because current() rejects calls while inactive.
        active = true;
        if (invalid) {
            state.setText("请重新登录后查看售后");
        } else {
            load();
        }
        return root;
    }

    private void clear() {
        body.removeAllViews();
        footer.removeAllViews();
    }

    /**
     * Each card is appended to body with a 12dp gap after it, so cards stack in call order.
     */
    private LinearLayout card() {
        LinearLayout card = ui.col();
        card.setPadding(ui.d(16.0F), ui.d(14.0F), ui.d(16.0F), ui.d(14.0F));
        card.setBackground(ui.bg(Ui.SURFACE, 14, false));
        ui.add(body, card, -2);
        ui.gap(body, 12);
        return card;
    }

    private void text(LinearLayout parent, String value, int sp, int color, boolean bold) {
        if (value == null || value.isEmpty()) {
            return;
        }
        ui.add(parent, ui.text(value, sp, color, bold), -2);
        ui.gap(parent, 8);
    }

    private void fact(LinearLayout parent, String label, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        ui.add(parent, ui.factRow(label, value), -2);
    }

    /**
     * The click rechecks current() against the live generation and busy. Buttons left from an
     * older draw, or pressed during a request, therefore do nothing.
     */
    private void button(LinearLayout parent, String label, boolean accent, Runnable action) {
        ui.add(parent, ui.button(label, accent, () -> {
            if (current(generation) && !busy) {
                action.run();
            }
        }), 48);
        ui.gap(parent, 6);
    }

    /**
     * The journal is checked before reading. A saved "action" means an earlier submission's
     * outcome is unknown, so the recovery screen is shown instead of the normal case.
     */
    private void load() {
        if (!current(generation)) {
            return;
        }
        if (invalid) {
            state.setText("请重新登录后查看售后");
            return;
        }
        try {
            pending = journal.load();
            if (pending.has("action")) {
                recover();
                return;
            }
        } catch (Exception e) {
            // If the journal cannot be read, nothing is fetched or sent, and the page stays on
            // this message.
            state.setText("本机待确认记录暂不可读取，请保留应用数据");
            return;
        }
        read();
    }

    private void read() {
        if (!current(generation) || busy) {
            return;
        }
        busy = true;
        // Bumping the token discards any older callback still in flight.
        int requested = ++generation;
        state.setText("");
        api.call("after_sale", MallClient.object("id", id()), (result, message, code, retry) -> {
            // A stale callback returns without clearing busy; onStop already reset it.
            if (!current(requested)) {
                return;
            }
            busy = false;
            if (result == null) {
                state.setText(message);
                footer.removeAllViews();
                button(footer, "重新读取售后", false, this::read);
                return;
            }
            data = result;
            draw();
        });
    }

    private String label(String mode) {
        switch (mode) {
            case "accept": return "受理申请";
            case "reject": return "拒绝并说明原因";
            case "return_ship": return "填写退回物流";
            case "received": return "确认收到退回商品";
            case "refund_start": return "确认整单退款";
            case "resolve": return "确认售后已解决";
            case "refund_sync": return "查询原退款进度";
            case "exchange_ship": return "填写换货物流";
            case "create": return "申请售后";
            case "withdraw": return "撤销申请";
            case "note":
            default: return "更新处理说明";
        }
    }

    private void draw() {
        if (!current(generation)) {
            return;
        }
        clear();
        try {
            // getJSONObject throws when "order" is absent, which routes to the catch below. The
            // other sections are optional.
            JSONObject order = data.getJSONObject("order");
            JSONObject detail = data.optJSONObject("case");
            JSONObject snapshot = order.optJSONObject("snapshot");
            LinearLayout header = card();
            text(header, detail == null ? "有问题，我们一起解决" : detail.optString("status_label"), 23, Ui.ACCENT, true);
            text(header, snapshot == null ? "" : snapshot.optString("title"), 17, Ui.INK, true);
            fact(header, "订单编号", order.optString("order_no"));
            // Example: cash "12.5" with no card_code gives "原单现金 ¥" plus the plain-formatted
            // amount. A card adds " + ", the quantity, "张" and the card name.
            text(header, "原单现金 ¥" + DisplayNumbers.plain(order.optString("cash", "0"))
                    + (order.optString("card_code").isEmpty() ? "" : " + "
                    + DisplayNumbers.plain(order.optString("card_quantity", "0")) + "张"
                    + order.optString("card_name")), 14, Ui.INK, false);
            if (detail != null) {
                LinearLayout review = card();
                fact(review, "售后类型", detail.optString("request_label"));
                text(review, "申请原因", 13, Ui.MUTED, false);
                text(review, detail.optString("reason"), 16, Ui.INK, false);
                fact(review, "申请时间", detail.optString("created_at"));
                fact(review, "更新时间", detail.optString("updated_at"));
                if (!detail.optString("merchant_note").isEmpty()) {
                    text(review, "店主处理说明", 13, Ui.MUTED, false);
                    text(review, detail.optString("merchant_note"), 15, Ui.INK, false);
                }
                if (!detail.optString("return_address").isEmpty()) {
                    LinearLayout address = card();
                    text(address, "退回地址", 16, Ui.INK, true);
                    text(address, detail.optString("return_address"), 15, Ui.INK, false);
                    fact(address, "退回快递", detail.optString("return_carrier"));
                    fact(address, "退回运单", detail.optString("return_tracking"));
                }
                if (!detail.optString("exchange_tracking").isEmpty()) {
                    LinearLayout exchange = card();
                    text(exchange, "换货物流", 16, Ui.INK, true);
                    fact(exchange, "快递公司", detail.optString("exchange_carrier"));
                    fact(exchange, "运单编号", detail.optString("exchange_tracking"));
                }
            }
            JSONObject refund = data.optJSONObject("refund");
            if (refund != null) {
                LinearLayout money = card();
                text(money, refund.optString("status_label"), 19, Ui.INK, true);
                fact(money, "原路现金退款", "¥" + DisplayNumbers.plain(refund.optString("cash", "0")));
                if (!refund.optString("card_code").isEmpty()) {
                    fact(money, refund.optBoolean("card_returned") ? "卡片已退回" : "待退回卡片",
                            DisplayNumbers.plain(refund.optString("card_quantity", "0")) + "张"
                                    + refund.optString("card_name"));
                }
                fact(money, "退款单号", refund.optString("refund_no"));
                fact(money, "更新时间", refund.optString("updated_at"));
            }
            if (!data.optString("refund_note").isEmpty()) {
                text(card(), data.optString("refund_note"), 13, Ui.MUTED, false);
            }
            JSONObject current = order;
            // The viewer's role comes from comparing the logged-in uid with the order's buyer_id.
            // The buyer chats with owner_id, and anyone else chats with buyer_id.
            boolean buyerView = owner.stamp.uid.equals(current.optString("buyer_id"));
            button(body, buyerView ? "联系店主" : "联系买家", false, () -> activity.openChat("private",
                    Long.parseLong(current.optString(buyerView ? "owner_id" : "buyer_id")), buyerView ? "商城店主" : "商城买家"));
            JSONArray events = data.optJSONArray("events");
            if (events != null && events.length() > 0) {
                LinearLayout timeline = card();
                text(timeline, "处理进度", 17, Ui.INK, true);
                for (int index = 0; index < events.length(); index++) {
                    JSONObject item = events.getJSONObject(index);
                    text(timeline, item.optString("status_label") + " · "
                            + (item.optString("actor_role").equals("buyer") ? "买家" : "店主"), 14, Ui.INK, true);
                    text(timeline, item.optString("note"), 14, Ui.MUTED, false);
                    text(timeline, item.optString("carrier") + (item.optString("tracking").isEmpty() ? ""
                            : " · " + item.optString("tracking")), 13, Ui.MUTED, false);
                    text(timeline, item.optString("created_at"), 12, Ui.MUTED, false);
                    ui.gap(timeline, 8);
                }
            }
            // Available actions are decided by the server. Each mode becomes a button whose label
            // comes from label(), and unknown modes fall back to the note label.
            JSONArray actions = data.optJSONArray("actions");
            if (actions != null) {
                for (int index = 0; index < actions.length(); index++) {
                    String mode = actions.optString(index);
                    // Only withdraw and reject are drawn without the accent style.
                    boolean accent = !mode.equals("withdraw") && !mode.equals("reject");
                    button(footer, label(mode), accent, () -> form(mode));
                }
            }
            // With no actions, or an absent array, the footer still offers a refresh so the page
            // is never left without a button.
            if (actions == null || actions.length() == 0) {
                button(footer, "刷新处理进度", false, this::read);
            }
        } catch (Exception e) {
            state.setText("售后资料暂未完整返回");
            button(footer, "重新读取", false, this::read);
        }
    }

    private EditText field(LinearLayout parent, String label, int limit, boolean multiline) {
        text(parent, label, 14, Ui.MUTED, false);
        EditText edit = new EditText(activity);
        edit.setTextColor(Ui.INK);
        edit.setHintTextColor(Ui.MUTED);
        edit.setTextSize(16);
        edit.setSingleLine(!multiline);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        if (multiline) {
            edit.setMinLines(3);
        }
        ui.add(parent, edit, -2);
        ui.gap(parent, 12);
        return edit;
    }

    /**
     * Builds the input dialog for one mode. refund_sync needs no input and queries immediately.
     */
    private void form(String mode) {
        if (data == null || !current(generation)) {
            return;
        }
        if (mode.equals("refund_sync")) {
            syncRefund();
            return;
        }
        LinearLayout form = ui.col();
        form.setPadding(ui.d(18.0F), ui.d(8.0F), ui.d(18.0F), ui.d(8.0F));
        // A LinkedHashMap keeps the on-screen order, so validation stops at the first empty
        // required field from the top.
        Map<String, EditText> fields = new LinkedHashMap<>();
        Set<String> required = new HashSet<>();
        Spinner type = null;
        if (mode.equals("create")) {
            type = new Spinner(activity);
            type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"退款", "退货退款", "换货"}));
            ui.add(form, type, 52);
            fields.put("reason", field(form, "请描述商品或订单遇到的问题", 2000, true));
            required.add("reason");
        } else if (mode.equals("accept")) {
            JSONObject detail = data.optJSONObject("case");
            // A return address is required only when a case exists and its request_type is not
            // "refund". Without a case only the optional note is asked for.
            if (detail != null && !detail.optString("request_type").equals("refund")) {
                fields.put("return_address", field(form, "退回地址、收件人及联系电话", 1000, true));
                required.add("return_address");
            }
            fields.put("note", field(form, "处理说明（选填）", 1000, true));
        } else if (mode.equals("return_ship") || mode.equals("exchange_ship")) {
            fields.put("carrier", field(form, "快递公司", 80, false));
            fields.put("tracking", field(form, "运单号码", 128, false));
            required.add("carrier");
            required.add("tracking");
            fields.put("note", field(form, "补充说明（选填）", 1000, true));
        } else if (mode.equals("refund_start")) {
            JSONObject order = data.optJSONObject("order");
            text(form, "确认退回整单现金 ¥" + DisplayNumbers.plain(order.optString("cash", "0"))
                    + (order.optString("card_code").isEmpty() ? "" : "，及 "
                    + DisplayNumbers.plain(order.optString("card_quantity", "0")) + "张"
                    + order.optString("card_name")) + "？现金退回原支付渠道，抵扣卡退回原买家。退款提交后不可撤销；请先核对商品和原单，商品库存不会自动补回。", 16, Ui.INK, true);
        } else if (mode.equals("reject") || mode.equals("note")) {
            fields.put("note", field(form, mode.equals("reject") ? "请说明拒绝原因" : "处理进展或退款核对情况", 1000, true));
            required.add("note");
        } else {
            text(form, mode.equals("resolve") ? "请在实际收到换货商品后确认。退款以支付通道核验和原卡退回记录为准。"
                    : mode.equals("received") ? "请核对退回商品后确认。确认后继续退款核对或安排换货。"
                    : "撤销本次售后申请？原订单和历史处理记录都会保留。", 15, Ui.INK, false);
        }
        Spinner finalType = type;
        // The generation is captured when the form opens. If the page stops or the login changes
        // meanwhile, Confirm does nothing.
        int requested = generation;
        dialog = new AlertDialog.Builder(activity).setTitle(label(mode)).setView(ui.scroll(form))
                .setNegativeButton("取消", null).setPositiveButton("确认", null).create();
        // The positive button's listener is replaced after showing, so a failed validation keeps
        // the dialog open instead of the default auto-dismiss.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!current(requested)) {
                return;
            }
            // The revision is read from the loaded case data and sent as a string; it becomes "0"
            // when the payload has none.
            JSONObject request = MallClient.object("id", id(), "mode", mode,
                    "revision", String.valueOf(data.optInt("revision")));
            try {
                if (finalType != null) {
                    // The spinner position indexes the request type in the same order as the
                    // labels; for example, position 1 sends "return_refund".
                    request.put("type", new String[]{"refund", "return_refund", "exchange"}[finalType.getSelectedItemPosition()]);
                }
                for (Map.Entry<String, EditText> entry : fields.entrySet()) {
                    String value = entry.getValue().getText().toString().trim();
                    if (required.contains(entry.getKey()) && value.isEmpty()) {
                        entry.getValue().setError("请填写此项");
                        return;
                    }
                    request.put(entry.getKey(), value);
                }
                dialog.dismiss();
                prepare(request);
            } catch (Exception e) {
                state.setText("请重新核对售后资料");
            }
        }));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * A client_id is generated once and saved in the journal before the first send. If saving
     * fails, nothing is sent, so an untracked submission is never made.
     */
    private void prepare(JSONObject request) {
        try {
            request.put("client_id", MallClient.key());
            pending = MallClient.object("action", request.optString("mode").equals("refund_start")
                    ? "refund_start" : "after_sale_action", "body", request);
            journal.save(pending);
            send();
        } catch (Exception e) {
            state.setText("未能保存原操作编号，尚未提交");
        }
    }

    /**
     * refund_start sends only id, revision and client_id. Every other action sends the full saved
     * body, including mode and form fields.
     */
    private JSONObject requestBody() {
        JSONObject body = pending.optJSONObject("body");
        return pending.optString("action").equals("refund_start") ? MallClient.object(
                "id", body.optString("id"), "revision", body.optString("revision"),
                "client_id", body.optString("client_id")) : body;
    }

    /**
     * A read-only query, so nothing is journaled. The returned after_sale replaces data and is
     * redrawn before the server's notice is shown.
     */
    private void syncRefund() {
        if (!current(generation) || busy) {
            return;
        }
        busy = true;
        int requested = ++generation;
        state.setText("正在查询原退款，不会重复发起现金退款");
        api.call("refund_sync", MallClient.object("id", id()), (result, message, code, retry) -> {
            if (!current(requested)) {
                return;
            }
            busy = false;
            if (result == null) {
                state.setText(message);
                return;
            }
            data = result.optJSONObject("after_sale");
            draw();
            state.setText(result.optString("notice"));
        });
    }

    /**
     * Always sends the saved pending entry, so a resend reuses the original body and client_id.
     */
    private void send() {
        if (!current(generation) || busy || pending == null) {
            return;
        }
        busy = true;
        int requested = ++generation;
        state.setText("正在提交售后，请勿重复操作");
        api.call(pending.optString("action", "after_sale_action"), requestBody(), (result, message, code, retry) -> {
            if (!current(requested)) {
                return;
            }
            busy = false;
            if (result != null) {
                resolve(result);
                return;
            }
            state.setText(message);
            // A retryable failure keeps the journal and switches to the recovery screen. Any other
            // failure clears the journal, so the next attempt gets a new client_id.
            if (retry || code.equals("RETRY_RECEIPT")) {
                recover();
            } else {
                try {
                    journal.save(new JSONObject());
                    pending = new JSONObject();
                } catch (Exception ignored) {
                }
                footer.removeAllViews();
                button(footer, "重新读取售后", false, this::load);
            }
        });
    }

    /**
     * Handles a confirmed result, whether from send or a found receipt. The journal is cleared
     * first and cached mall previews are invalidated.
     */
    private void resolve(JSONObject result) {
        try {
            journal.save(new JSONObject());
            pending = new JSONObject();
            activity.runtime().readPreviews.invalidateMall();
            state.setText("");
            JSONObject after = result.optJSONObject("after_sale");
            // A returned after_sale is drawn directly; otherwise a fresh read fetches it.
            if (after != null) {
                data = after;
                draw();
            } else {
                read();
            }
        } catch (Exception e) {
            // If clearing the journal fails, the pending entry stays, and the recovery screen
            // keeps both options available.
            state.setText("回执已返回，本机记录待确认，请查询原操作");
            recover();
        }
    }

    /**
     * The recovery screen offers two ways forward: query the saved client_id's receipt, or resend
     * the saved body through send().
     */
    private void recover() {
        clear();
        text(card(), "售后操作结果待确认", 20, Ui.INK, true);
        text(body, "已保留原操作编号。查询结果或恢复原操作不会重复创建售后单。", 14, Ui.MUTED, false);
        button(footer, "查询原操作结果", true, () -> {
            busy = true;
            int requested = ++generation;
            api.call("receipt", MallClient.object("client_id",
                    pending.optJSONObject("body").optString("client_id")), (result, message, code, retry) -> {
                if (!current(requested)) {
                    return;
                }
                busy = false;
                // Only a receipt with found=true counts as success, and its "receipt" object is
                // handled like a normal result.
                if (result != null && result.optBoolean("found")) {
                    resolve(result.optJSONObject("receipt"));
                } else {
                    state.setText(result != null ? "暂未查到回执，可使用原编号恢复操作" : message);
                }
            });
        });
        button(footer, "恢复原操作", false, this::send);
    }

    /**
     * Reloads only after a stop, when a view still exists. The first start after onCreateView is
     * skipped because active is already true.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!active && body != null) {
            active = true;
            busy = false;
            load();
        }
    }

    /**
     * Bumping the token makes in-flight callbacks drop out. busy is reset so the next start can
     * issue requests again.
     */
    @Override
    public void onStop() {
        active = false;
        ++generation;
        busy = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        ++generation;
        active = false;
        // Nulling body makes current() false, so late callbacks never touch a destroyed view.
        body = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters the session listener added in onCreate and closes the client.
        sessions.removeListener(this);
        api.close();
        super.onDestroy();
    }

    @Override
    public void changed() {
        // Reacts only when the captured login stops being current. The page is invalidated and
        // pending requests are dropped; if a view exists, its content is cleared.
        if (owner != null && !sessions.current(owner)) {
            invalid = true;
            ++generation;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (body != null) {
                clear();
                state.setText("登录已变化，请重新进入售后页面");
            }
        }
    }
}
