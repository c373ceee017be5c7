/*
 * Screen for filing a complaint about a service advisor: the user picks an advisor from a
 * searchable dialog filled by a server call, writes a reason, and submits. The request gets a
 * random key and is written to an encrypted per-user journal before any network call. The server
 * is first asked for the status of that key, and the submit call is only made when the server
 * reports the key as not found, so a retry reuses the same key. A receipt that passes validation
 * is journaled and shown until the user starts a new complaint. Every async callback checks the
 * generation it captured together with the captured session, and pausing, destroying the view or a
 * session change bumps generation so late results are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvisorComplaintFragment extends Fragment implements SessionManager.Listener {
    private static final String ENDPOINT = "api_advisor_complaints_v3.php";
    private MainActivity host;
    private Ui ui;
    private SessionManager.Capture owner;
    private LinearLayout content;
    private TextView status, count, chosen;
    private EditText reason;
    private Button submit;
    private Journal journal;
    private final List<JSONObject> advisors = new ArrayList<>();
    /**
     * journalOwner is the uid the in-memory fields belong to; onCreateView compares it with the
     * session uid when the view is rebuilt.
     */
    private String advisorId = "", advisorName = "", draft = "", journalOwner = "";
    private JSONObject pending, receipt;
    private Dialog picker;
    /**
     * busy covers the status/submit round trip, and loadBusy covers the advisor list fetch.
     */
    private boolean active, busy, loadBusy;
    // Bumped whenever the page goes away so late callbacks can tell they are stale.
    private int generation;

    public static AdvisorComplaintFragment create() { return new AdvisorComplaintFragment(); }

    /**
     * Callbacks pass the generation they captured when they started, so any pause or teardown in
     * between makes them return early; click handlers pass generation itself, so only the other
     * checks apply to them.
     */
    private boolean current(int mark) {
        return active && isAdded() && mark == generation && host.runtime().sessions.current(owner);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The session is captured once here, and every later check compares against this capture.
        host = (MainActivity) getActivity(); ui = new Ui(host); owner = host.runtime().sessions.capture(); active = true;
        LinearLayout root = ui.col(); root.setBackgroundColor(0xFF111111); root.setPadding(ui.d(16), ui.d(8), ui.d(16), 0);
        ui.add(root, ui.pageHeader("投诉服务顾问", () -> {
            NativeMessageUi.dismissKeyboard(host);
            getFragmentManager().popBackStack();
        }), 52);
        content = ui.col(); content.setPadding(0, ui.d(18), 0, ui.d(28));
        root.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));
        status = ui.status(content, "");
        if (owner == null) { status.setText("请先登录"); return root; }
        // Fields outlive view recreation of the same fragment instance, so state left by a
        // different uid is wiped before the journal is read.
        if (!journalOwner.equals(owner.stamp.uid)) { pending = null; receipt = null; advisorId = advisorName = draft = ""; advisors.clear(); journalOwner = owner.stamp.uid; }
        host.runtime().sessions.addListener(this);
        journal = new Journal(host.runtime().storageContext(), owner.stamp.uid);
        // A stored record restores the request and any receipt, which makes render show either the
        // receipt or a locked retry form. A missing field throws and takes the read-error branch,
        // which returns without render.
        try {
            JSONObject saved = journal.read();
            if (saved != null) {
                pending = saved.getJSONObject("request"); receipt = saved.optJSONObject("receipt");
                advisorId = pending.getString("advisor_id"); advisorName = saved.optString("advisor_name");
                draft = pending.getString("reason");
            }
        } catch (Exception exception) {
            status.setText("上次投诉记录暂时无法读取，请稍后重试。");
            return root;
        }
        render();
        return root;
    }

    private void render() {
        // Keep the status line (first child) and rebuild everything below it.
        while (content.getChildCount() > 1) content.removeViewAt(1);
        // View fields are cleared because the receipt branch never recreates them, and
        // updateButton skips a null submit.
        reason = null; chosen = null; submit = null; count = null;
        if (receipt != null) {
            LinearLayout card = ui.card();
            ui.add(card, ui.text("投诉已提交", 23, 0xFFD6D6D6, true), -2);
            ui.gap(card, 12);
            String state = receipt.optString("delivery_state");
            // Any delivery_state other than "delivered" shows the still-forwarding text.
            ui.add(card, ui.text("delivered".equals(state) ? "热爱小助手已将你的投诉转交处理。" : "热爱小助手已收到，正在转交处理。", 15, 0xFF909090, false), -2);
            ui.gap(card, 18);
            ui.add(card, ui.factRow("投诉编号", receipt.optString("complaint_id")), -2);
            ui.add(card, ui.factRow("服务顾问", advisorName), -2);
            ui.add(card, ui.factRow("提交时间", receipt.optString("created_at")), -2);
            ui.add(content, card, -2); ui.gap(content, 20);
            ui.add(content, ui.button("发起新投诉", true, () -> {
                if (!current(generation) || busy) return;
                // The journal is cleared first, and if the commit fails the receipt stays in
                // memory so the screen keeps matching storage.
                if (!journal.clear()) { status.setText("暂时无法保存，请重试"); return; }
                pending = null; receipt = null; advisorId = advisorName = draft = ""; status.setText(""); render();
            }), 52);
            return;
        }

        ui.add(content, ui.text("告诉我们发生了什么", 23, 0xFFD6D6D6, true), -2);
        ui.gap(content, 8);
        ui.add(content, ui.text("请选择需要投诉的顾问，并描述具体情况。投诉仅提交给平台处理。", 14, 0xFF909090, false), -2);
        ui.gap(content, 26);

        ui.add(content, ui.text("服务顾问", 14, 0xFF909090, false), -2);
        ui.gap(content, 8);
        LinearLayout picker = ui.row();
        picker.setPadding(ui.d(14), 0, ui.d(12), 0); picker.setBackground(ui.bg(0xFF181818, 12, true));
        chosen = ui.text(advisorName.isEmpty() ? "选择服务顾问" : advisorName, 16, advisorName.isEmpty() ? 0xFF909090 : 0xFFD6D6D6, false);
        chosen.setSingleLine(true); chosen.setEllipsize(TextUtils.TruncateAt.END);
        picker.addView(chosen, new LinearLayout.LayoutParams(0, ui.d(58), 1)); chosen.setGravity(Gravity.CENTER_VERTICAL);
        picker.addView(ui.icon("right", 16, 0xFF909090), new LinearLayout.LayoutParams(ui.d(24), ui.d(58)));
        picker.setContentDescription("选择需要投诉的服务顾问"); picker.setFocusable(true);
        // The advisor is locked once a request is pending, so a retry sends the journaled advisor.
        picker.setOnClickListener(view -> { if (pending == null) chooseAdvisor(); });
        ui.add(content, picker, 58);

        ui.gap(content, 24);
        ui.add(content, ui.text("投诉原因", 14, 0xFF909090, false), -2);
        ui.gap(content, 8);
        reason = ui.field("请描述发生的事情、时间，以及希望解决的问题", false, true);
        reason.setText(draft); reason.setMinLines(7); reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        // Editing is disabled while a request is pending, so a retry sends exactly the journaled
        // reason.
        reason.setEnabled(pending == null); ui.add(content, reason, -2);
        count = ui.text(reason.length() + " / 4000", 12, 0xFF909090, false); count.setGravity(Gravity.END);
        ui.add(content, count, 30);
        reason.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int changed) { draft = text.toString(); count.setText(text.length() + " / 4000"); updateButton(); }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable text) {}
        });

        ui.gap(content, 14);
        submit = ui.button(pending == null ? "提交投诉" : "核对并重试", true, this::send);
        ui.add(content, submit, 52);
        ui.gap(content, 12);
        ui.add(content, ui.text("请如实填写，便于我们核实和处理。", 13, 0xFF909090, false), -2);
        updateButton();
    }

    private void updateButton() {
        // Enabled when not busy and either a pending request exists (retry) or an advisor is
        // chosen and the trimmed reason is non-blank; for example, advisorId "12" with draft "  "
        // stays disabled.
        if (submit != null) submit.setEnabled(!busy && (pending != null || (!advisorId.isEmpty() && !draft.trim().isEmpty())));
    }

    private void chooseAdvisor() {
        if (!current(generation) || loadBusy || pending != null) return;
        NativeMessageUi.dismissKeyboard(host);
        loadBusy = true; status.setText("正在读取服务顾问…");
        // The generation at request time; a pause before the reply makes the callback drop it.
        int mark = generation;
        host.runtime().api.post(ENDPOINT, "advisors", Collections.emptyMap(), result -> {
            if (!current(mark)) return;
            loadBusy = false;
            // loadBusy is already reset, so tapping the selector again retries the fetch.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                status.setText("顾问列表暂未加载，点击选择可重试");
                return;
            }
            try {
                advisors.clear(); JSONArray list = result.data.getJSONArray("list");
                for (int index = 0; index < list.length(); index++) {
                    JSONObject item = list.getJSONObject(index);
                    // Ids must be 1 to 10 digits with no leading zero; "0" or "12a" rejects the
                    // whole list.
                    if (!item.optString("id").matches("[1-9][0-9]{0,9}")) throw new JSONException("advisor id");
                    advisors.add(item);
                }
                status.setText(advisors.isEmpty() ? "暂无可选择的服务顾问" : "");
                if (!advisors.isEmpty()) showPicker();
            } catch (Exception exception) { status.setText("顾问列表暂未加载，请重试"); }
        });
    }

    private void showPicker() {
        LinearLayout layout = ui.col();
        layout.setPadding(ui.d(20), ui.d(20), ui.d(20), ui.d(12));
        layout.setBackground(ui.bg(0xFF181818, 18, false));
        ui.add(layout, ui.text("选择服务顾问", 19, 0xFFD6D6D6, true), -2);
        ui.gap(layout, 16);
        EditText search = ui.field("搜索姓名或 UID", false, false);
        ui.add(layout, search, 52);
        ui.gap(layout, 12);
        ListView list = new ListView(host);
        list.setDivider(null);
        // shown is the filtered view for the adapter, and advisors stays the full list the search
        // filters from.
        List<JSONObject> shown = new ArrayList<>(advisors);
        int mark = generation;
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int position) { return shown.get(position); }
            @Override public long getItemId(int position) { return shown.get(position).optLong("id"); }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                JSONObject item = shown.get(position);
                // The row gets a liveness check bound to the generation when the dialog opened.
                return NativeMessageUi.avatarRow(host, ui, item.optString("name"), "UID " + item.optString("id"), item.optString("avatar"), null, () -> current(mark), () -> {});
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (!current(generation) || pending != null) return;
            JSONObject item = shown.get(position);
            advisorId = item.optString("id"); advisorName = item.optString("name");
            chosen.setText(advisorName); chosen.setTextColor(0xFFD6D6D6);
            // picker here is the Dialog field, not the row built in render.
            updateButton(); picker.dismiss();
        });
        ui.add(layout, list, 360);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                String needle = text.toString().trim().toLowerCase(Locale.ROOT);
                shown.clear();
                // Names match case-insensitively, ids match as a plain substring, and an empty
                // needle keeps every advisor.
                for (JSONObject item : advisors) if (item.optString("name").toLowerCase(Locale.ROOT).contains(needle) || item.optString("id").contains(needle)) shown.add(item);
                adapter.notifyDataSetChanged();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable value) {}
        });
        picker = new Dialog(host); picker.setContentView(layout);
        Window window = picker.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        picker.show();
        PageTheme.dialog(picker);
        // Width is the smaller of screen width minus 32dp and 440dp, applied after show.
        if (window != null) window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - ui.d(32), ui.d(440)), -2);
    }

    private void send() {
        if (!current(generation) || busy) return;
        NativeMessageUi.dismissKeyboard(host);
        try {
            if (pending == null) {
                // The key is "complaint_" plus 32 hex characters and is built only once.
                // Journaling it before the network call lets a retry after a failure or restart
                // reuse it.
                pending = new JSONObject()
                        .put("request_key", "complaint_" + UUID.randomUUID().toString().replace("-", ""))
                        .put("advisor_id", advisorId).put("reason", draft.trim());
                journal.save(pending, advisorName, null);
            }
        } catch (Exception exception) { pending = null; status.setText("暂时无法保存投诉，请重试"); return; }
        // Rendering with pending set locks the selector and the reason field while the request is
        // in flight.
        busy = true; status.setText("正在提交…"); render();
        int mark = generation; String key = pending.optString("request_key");
        // Ask first whether this request key was already accepted, and only submit when the server has not seen it.
        host.runtime().api.post(ENDPOINT, "status", Collections.singletonMap("request_key", key), result -> {
            if (!current(mark)) return;
            // The server already knows this key, so its receipt is used and nothing is submitted
            // again.
            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null && result.data.has("complaint_id")) { finish(result.data); return; }
            // Only an explicit found:false leads to submit; an error or a missing flag goes to
            // failed and keeps pending for a retry with the same key.
            if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null && result.data.has("found") && !result.data.optBoolean("found", true)) {
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("request_key", key); fields.put("advisor_id", pending.optString("advisor_id")); fields.put("reason", pending.optString("reason"));
                host.runtime().api.post(ENDPOINT, "submit", fields, write -> {
                    if (!current(mark)) return;
                    if (write.status == LegacyApiClient.Status.SUCCESS && write.data != null) finish(write.data);
                    else if (write.data != null && "COMPLAINT_INVALID".equals(write.data.optString("code")) && journal.clear()) {
                        pending = null; busy = false; status.setText(write.message); render();
                    } else failed("暂时未能确认，请点击重试");
                });
            } else failed("暂时未能确认，请点击重试");
        });
    }

    /**
     * pending is kept, so the next tap re-checks status with the same key.
     */
    private void failed(String text) { busy = false; status.setText(text); updateButton(); }
    private void finish(JSONObject value) {
        try {
            // The receipt must carry the expected schema, the captured owner uid, the pending
            // request key, a complaint_id that is a positive integer with no leading zero, and a
            // delivery_state of pending or delivered.
            if (!"miretia-advisor-complaint-v1".equals(value.getString("schema")) || !owner.stamp.uid.equals(value.getString("owner_uid")) || !pending.getString("request_key").equals(value.getString("request_key")) || !value.getString("complaint_id").matches("[1-9][0-9]*") || !Arrays.asList("pending", "delivered").contains(value.getString("delivery_state"))) throw new JSONException("receipt scope");
            // The journal is written before receipt is set, so a failed save leaves receipt null
            // and a retry's status check can recover it.
            journal.save(pending, advisorName, value); receipt = value; busy = false; status.setText(""); render();
        } catch (Exception exception) { failed("投诉结果暂未完整保存，请点击重试核对"); }
    }

    /**
     * The draft is copied only while it is editable. Bumping generation voids in-flight callbacks,
     * so the busy flags are reset, and pending stays for a later retry.
     */
    @Override public void onPause() { if (reason != null && pending == null) draft = reason.getText().toString(); active = false; generation++; busy = loadBusy = false; if (picker != null) picker.dismiss(); super.onPause(); }
    /**
     * The form is not rebuilt here; only the button state is refreshed.
     */
    @Override public void onResume() { super.onResume(); active = true; updateButton(); }
    @Override public void onDestroyView() { active = false; generation++; if (host != null) host.runtime().sessions.removeListener(this); reason = null; content = null; super.onDestroyView(); }
    @Override public void changed() {
        // Runs only when the active session no longer matches the captured one. In-memory state is
        // wiped and the content replaced, while the per-uid journal stays in storage.
        if (owner != null && !host.runtime().sessions.current(owner)) {
            active = false; generation++; pending = null; receipt = null; draft = advisorId = advisorName = ""; if (picker != null) picker.dismiss();
            if (content != null) { content.removeAllViews(); ui.add(content, ui.text("登录已变化，请返回重新进入", 16, 0xFF909090, false), -2); }
        }
    }

    // Encrypted per-user record of the pending complaint and its receipt.
    private static final class Journal {
        private final SharedPreferences prefs;
        private final SecretBox box = new SecretBox("com.miretia.reai3");
        private final byte[] aad;
        Journal(Context context, String uid) {
            // Each uid gets its own preferences file, so records of different users never share
            // storage.
            prefs = context.getSharedPreferences("advisor_complaint_" + uid, Context.MODE_PRIVATE);
            // The same uid-derived bytes go to both encrypt and decrypt, so a record is read back
            // with the uid it was written under.
            aad = ("advisor-complaint:" + uid).getBytes(StandardCharsets.UTF_8);
        }
        JSONObject read() throws Exception {
            String stored = prefs.getString("record", "");
            // No stored record yields null; decode, decrypt and parse errors propagate to the
            // caller's read-error branch.
            return stored.isEmpty() ? null : new JSONObject(new String(box.decrypt(Base64.decode(stored, Base64.NO_WRAP), aad), StandardCharsets.UTF_8));
        }
        void save(JSONObject request, String name, JSONObject receipt) throws Exception {
            JSONObject record = new JSONObject().put("request", request).put("advisor_name", name);
            if (receipt != null) record.put("receipt", receipt);
            String encoded = Base64.encodeToString(box.encrypt(record.toString().getBytes(StandardCharsets.UTF_8), aad), Base64.NO_WRAP);
            // commit writes synchronously, and a false result is turned into an exception so send
            // and finish treat it as a failed save.
            if (!prefs.edit().putString("record", encoded).commit()) throw new IOException("record save");
        }
        /**
         * Returns the commit result so callers keep their in-memory state when removal fails.
         */
        boolean clear() { return prefs.edit().remove("record").commit(); }
    }
}
