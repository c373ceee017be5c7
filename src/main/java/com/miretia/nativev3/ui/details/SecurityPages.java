/*
 * Two account-security screens, chosen by page key: one confirms and ends the device's login
 * session, the other shows or creates the account's twelve recovery words after the server checks
 * the password. The words screen loads a status overview first. On the backup key it only links
 * onward to the mnemonic page; otherwise it asks for the password and a consent box before
 * posting. While the words screen exists it sets the window secure flag. It also clears the
 * password and shown words whenever the screen pauses, stops or loses its view, and reloads the
 * overview on return.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public final class SecurityPages {
    public static Fragment create(String key, Bundle args) {
        // A null key throws here; keys other than the five listed fall through to null.
        if (key.equals("logout")) {
            Fragment f = new Logout(); f.setArguments(args); return f;
        }
        if (Arrays.asList("mnemonic", "mnemonic-verify", "mnemonic-view", "backup").contains(key)) {
            // The key is written into the caller's bundle, so args must be non-null; title() and
            // load() read it back as page_key.
            Words w = new Words(); args.putString("page_key", key); w.setArguments(args); return w;
        }
        return null;
    }
    public static final class Logout extends DetailScreen {
        @Override protected String title() { return "退出当前登录"; }
        @Override protected void load() {
            clear(); state.setText("");
            SessionManager.Capture capture = host().runtime().sessions.capture();
            // With no captured session there is nothing to log out, so only the empty message is
            // shown.
            if (capture == null) { empty("本机当前没有登录账号"); return; }
            LinearLayout c = card();
            fact(c, "当前本人账号", capture.stamp.uid);
            ui.gap(c, 18);
            ui.add(c, ui.text("退出本机登录后需重新验证账号。已发送的消息、受理记录和原资产记录继续保留。", 15, Ui.MUTED, false), -2);
            ui.gap(c, 24);
            ui.add(c, ui.button("确认退出本机登录", true, () -> new AlertDialog.Builder(getActivity())
                    .setTitle("确认退出当前账号？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出", (d,w) -> host().runtime().sessions.clear())
                    .show()), 50);
        }
    }

    public static final class Words extends DetailScreen {
        /**
         * generationKey lives as long as this fragment instance, so every generate attempt from it
         * sends the same id.
         */
        private EditText password; private TextView words; private String generationKey;
        private boolean wasSecure; private boolean sending; private boolean background;

        @Override protected String title() {
            return scope().getString("page_key", "").equals("backup") ? "账号恢复与备份" : "安全助记词";
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // Keep recovery words out of screenshots and the recent-apps preview.
            wasSecure = (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            return super.onCreateView(inflater, container, saved);
        }

        @Override protected void load() {
            // Drops any leftover password or words before the status request, so nothing sensitive
            // survives a reload.
            wipe();
            read("api_account_v3.php", "security_overview", Collections.emptyMap(), data -> {
                // The payload is rejected unless has_recovery_words is an actual Boolean and
                // password_required is exactly true.
                if (!(data.opt("has_recovery_words") instanceof Boolean) || !Boolean.TRUE.equals(data.opt("password_required")))
                    throw new JSONException("security overview incomplete");
                clear();
                boolean hasWords = data.getBoolean("has_recovery_words");
                LinearLayout card = card();
                ui.add(card, ui.text(hasWords ? "助记词已设置" : "尚未设置助记词", 21, Ui.INK, true), -2);
                ui.gap(card, 14);
                ui.add(card, ui.text("助记词可用于恢复本人账号。请在私密环境自行离线保管，切勿发送给他人或客服。", 15, Ui.MUTED, false), -2);
                if (scope().getString("page_key", "").equals("backup")) {
                    hint("本应用不会自动将助记词保存到相册、剪贴板或云端。本页离开或进入后台后清空已显示内容。");
                    nav(card, hasWords ? "验证密码后查看助记词" : "验证密码后设置助记词", null, "mnemonic", new Bundle());
                    return;
                }
                ui.gap(card, 20);
                password = ui.field("本人当前登录密码", true, false); password.setSaveEnabled(false); ui.add(card, password, 54);
                CheckBox ack = new CheckBox(getActivity());
                ack.setText(hasWords ? "我确认环境私密，并同意本次显示恢复助记词" : "我理解助记词的重要性，并确认设置本人恢复助记词");
                ack.setTextColor(Ui.INK); ack.setTextSize(14); ack.setChecked(false); ack.setSaveEnabled(false);
                ui.gap(card, 16); ui.add(card, ack, -2);
                ui.gap(card, 14);
                Button action = ui.button(hasWords ? "验证并显示" : "验证并设置", true, () -> {
                    // sending blocks a second tap while a request is in flight; consent and a
                    // non-empty password are checked before anything is posted.
                    if (sending) return;
                    if (!ack.isChecked()) { state.setText("请先确认本次显示或设置"); return; }
                    if (password == null || password.getText().length() == 0) { state.setText("请填写本人当前密码"); return; }
                    // Existing words are only read, while creating new ones needs an extra
                    // confirmation dialog.
                    if (hasWords) requestWords(false);
                    else new AlertDialog.Builder(getActivity())
                            .setTitle("设置本人恢复助记词").setMessage("仅在原账户没有助记词时设置；不会替换已有助记词。请在显示后自行离线妥善保管。")
                            .setNegativeButton("取消", null).setPositiveButton("本人确认设置", (d,w) -> requestWords(true)).show();
                });
                ui.add(card, action, 50);
                hint("只有密码在服务器同一次请求内核验通过才会返回助记词。未接通新版安全服务时不会发送密码。");
            });
        }

        private void requestWords(boolean generate) {
            if (sending || password == null) return;
            // The password is copied out and the field emptied before the request, so the text
            // does not stay in the view while waiting.
            String value = password.getText().toString(); password.setText(""); sending = true;
            state.setText("正在核验本人密码…");
            Map body = fields("password", value);
            if (generate) {
                // Reuse the same request id so a retried generation cannot create a second set.
                if (generationKey == null) generationKey = "recovery-" + UUID.randomUUID();
                body.put("client_request_id", generationKey);
            }
            // Each request takes a fresh token; leaveSensitivePage also bumps generation, so
            // answers arriving after the page was left are dropped below.
            final int expected = ++generation;
            host().runtime().api.post("api_account_v3.php",
                    generate ? "generate_recovery_words" : "recovery_words", body, r -> {
                if (!isAdded() || expected != generation) return;
                sending = false;
                if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) {
                    state.setText(r.message.isEmpty() ? "未能核验，请重新读取状态" : r.message);
                    // When the write outcome is unknown the form is replaced by a button that
                    // reloads the status instead of offering a blind retry.
                    if (r.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT) { clear(); hint("结果尚未核实。请先读取账号当前状态；不重复创建或替换助记词。"); ui.add(content, ui.button("核对当前设置状态", false, this::load), 48); }
                    return;
                }
                JSONArray values = r.data.optJSONArray("words");
                // Nothing is shown unless there are exactly 12 words, the scope is
                // account_recovery and persist is the Boolean false.
                if (values == null || values.length() != 12 || !"account_recovery".equals(r.data.optString("scope")) || !Boolean.FALSE.equals(r.data.opt("persist"))) {
                    state.setText("返回内容不完整，未展示恢复资料"); return;
                }
                StringBuilder display = new StringBuilder();
                for (int i=0; i<values.length(); i++) {
                    String word = values.optString(i, "");
                    // A single entry that is not purely ASCII letters aborts the whole display.
                    // Valid words render as numbered lines, such as "1. alpha" then "2. beta",
                    // with no trailing newline.
                    if (!word.matches("[A-Za-z]+")) { state.setText("恢复资料格式待核对，未显示"); return; }
                    display.append(i+1).append(". ").append(word); if (i < values.length()-1) display.append('\n');
                }
                clear(); password = null;
                LinearLayout reveal = card();
                words = ui.text(display.toString(), 21, Ui.INK, false);
                // Selection, long-press and state saving are off so the words cannot be copied or
                // restored from saved view state.
                words.setTextIsSelectable(false); words.setSaveEnabled(false); words.setLongClickable(false);
                ui.add(reveal, words, -2); ui.gap(reveal, 20);
                ui.add(reveal, ui.button("已妥善保管，立即隐藏", true, () -> { wipe(); load(); }), 50);
                state.setText(""); hint("离开此页或切换到后台将立即清空。请勿向任何人发送恢复助记词。");
            });
        }

        /**
         * Text is blanked before the references are dropped, so the views that stay on screen no
         * longer hold the secret.
         */
        private void wipe() { if (password != null) { password.setText(""); password = null; } if (words != null) { words.setText(""); words = null; } }
        private void leaveSensitivePage() {
            // Marks the screen as backgrounded, cancels pending responses through the generation
            // bump, and empties the content area.
            generation++; sending = false; background = true; wipe();
            if (content != null) content.removeAllViews();
        }
        @Override public void onPause() { leaveSensitivePage(); super.onPause(); }
        @Override public void onStop() {
            // The flag is removed only if it was absent when the view was created.
            leaveSensitivePage(); if (!wasSecure && getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            super.onStop();
        }
        private void resumeSensitivePage() {
            // Reloads only after a real leave, when the view still exists and a session is still
            // captured; otherwise the page stays blank.
            if (background && content != null && host().runtime().sessions.capture() != null) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); background = false; load();
            }
        }
        @Override public void onStart() { super.onStart(); resumeSensitivePage(); }
        @Override public void onResume() { super.onResume(); resumeSensitivePage(); }
        @Override public void onDestroyView() { wipe(); if (!wasSecure && getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); super.onDestroyView(); }
    }
}
