/*
 * Reads the governance overview for the current session, shows a credit-score row from it, and
 * runs moderation dialogs that post a "moderate" request. read passes successful overview data to
 * a sink only while the caller is active and the session captured at the call is still current.
 * credit uses that data for the score, subtitle and accessibility text, and keeps the latest
 * payload for the rules page. moderate chains an action list, a reason form and the request,
 * calling done only on success.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Native governance credit summary and moderation actions. */
final class GovernanceUi {
    /**
     * Failed or stale replies are dropped silently, so the sink may never be called.
     */
    static void read(MainActivity activity, BooleanSupplier active,
                     Consumer<JSONObject> sink) {
        SessionManager.Capture capture = activity.runtime().sessions.capture();
        activity.runtime().api.post("api_governance_v3.php", "overview", Collections.emptyMap(), result -> {
            if (active.getAsBoolean() && activity.runtime().sessions.current(capture)
                    && result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                sink.accept(result.data);
            }
        });
    }

    static void credit(MainActivity activity, Ui ui, LinearLayout body,
                       BooleanSupplier active) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(24.0F), ui.d(14.0F), ui.d(20.0F), ui.d(14.0F));
        ui.touch(row, Ui.SURFACE, 0);
        row.addView(ui.icon("auth", 24, Ui.ACCENT), new LinearLayout.LayoutParams(ui.d(32.0F), ui.d(42.0F)));
        LinearLayout text = ui.col();
        TextView title = ui.text("信用分", 16, Ui.INK, true);
        TextView subtitle = ui.text("查看规则与使用状态", 12, Ui.MUTED, false);
        ui.add(text, title, -2); ui.gap(text, 6); ui.add(text, subtitle, -2);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = ui.d(10.0F);
        row.addView(text, textParams);
        // Placeholder shown until the overview reply arrives.
        TextView score = ui.text("—", 28, Ui.ACCENT, true);
        row.addView(score);
        row.addView(ui.text(" / 9", 13, Ui.MUTED, false));
        row.addView(ui.icon("right", 15, Ui.MUTED), new LinearLayout.LayoutParams(ui.d(28.0F), ui.d(36.0F)));
        ui.add(body, row, -2); ui.gap(body, 12);
        // Holder so the click listener opens the rules page with the latest data; before any reply
        // it passes an empty JSONObject.
        JSONObject[] payload = { new JSONObject() };
        row.setContentDescription("信用分，查看规则与使用状态");
        row.setOnClickListener(v -> {
            if (active.getAsBoolean()) activity.show(
                    CreditRulesFragment.create(payload[0]), true);
        });
        read(activity, active, data -> {
            payload[0] = data;
            // Clamped to 0..9 with 9 when missing: 12 becomes 9, -3 becomes 0. A score of 6 gives
            // "累计扣 3 分 · 查看使用状态" unless the server sends status_label.
            int score9 = Math.max(0, Math.min(9, data.optInt("score", 9)));
            score.setText(Integer.toString(score9));
            subtitle.setText(data.optString("status_label",
                    score9 == 9 ? "信用良好 · 查看规则" : "累计扣 "
                            + (9 - score9) + " 分 · 查看使用状态"));
            // Rewritten so screen readers announce the actual score.
            row.setContentDescription("信用分" + score9
                    + "分，满分9分，查看规则与使用状态");
        });
    }

    /**
     * The list index chooses the operation: 0 hide, 1 delete, 2 deduct points.
     */
    static void moderate(MainActivity activity, String kind, String id,
                         BooleanSupplier active, Runnable done) {
        new AlertDialog.Builder(activity).setTitle("管理")
                .setItems(new String[]{"隐藏内容", "删除内容", "降低发布者信用分"}, (d, which) -> {
                    if (!active.getAsBoolean()) return;
                    Ui ui = new Ui(activity);
                    LinearLayout box = ui.col();
                    box.setPadding(ui.d(24.0F), ui.d(8.0F), ui.d(24.0F), 0);
                    EditText reason = ui.field("处理原因（必填）", false, false);
                    ui.add(box, reason, 56);
                    // Created for every action but only populated and shown for deduction; other
                    // operations send points "0".
                    Spinner points = new Spinner(activity);
                    if (which == 2) {
                        points.setAdapter(new ArrayAdapter<>(activity,
                                android.R.layout.simple_spinner_dropdown_item,
                                new String[]{"扣1分", "扣2分", "扣3分", "扣4分", "扣5分",
                                        "扣6分", "扣7分", "扣8分", "扣9分"}));
                        ui.add(box, points, 48);
                    }
                    AlertDialog ask = new AlertDialog.Builder(activity)
                            .setTitle(which == 2 ? "降低信用分" : "确认处理内容")
                            .setView(box).setNegativeButton("取消", null).setPositiveButton("确认", null).create();
                    // Overriding the listener after show keeps the dialog open when validation
                    // fails.
                    ask.setOnShowListener(shown -> ask.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        if (!active.getAsBoolean()) { ask.dismiss(); return; }
                        String text = reason.getText().toString().trim();
                        // The trimmed reason needs at least two characters, so " a " is rejected.
                        if (text.length() < 2) { reason.setError("请填写处理原因"); return; }
                        Map<String, String> form = new LinkedHashMap<>();
                        form.put("kind", kind); form.put("id", id);
                        form.put("operation", which == 0 ? "hide" : which == 1 ? "delete" : "deduct");
                        // The position is zero-based, so "扣3分" at position 2 sends "3".
                        form.put("points", which == 2 ? Integer.toString(points.getSelectedItemPosition() + 1) : "0");
                        form.put("reason", text);
                        form.put("request_id", UUID.randomUUID().toString());
                        // Disabled so one dialog cannot submit twice while the request is pending.
                        ask.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        SessionManager.Capture capture = activity.runtime().sessions.capture();
                        activity.runtime().api.post("api_governance_v3.php", "moderate", form, result -> {
                            // Dismissed on every reply, before the staleness checks.
                            ask.dismiss();
                            if (!active.getAsBoolean() || !activity.runtime().sessions.current(capture)) return;
                            // On failure the server's message is shown in a notice instead of
                            // calling done.
                            if (result.status == LegacyApiClient.Status.SUCCESS) done.run();
                            else activity.notice("处理结果", result.message);
                        });
                    }));
                    ask.show();
                    PageTheme.dialog(ask);
                }).show();
    }
}
