/*
 * Builds the profile and account detail screens that `create` picks by page key: a security menu,
 * nickname editing, masked payment details, a password change form and a one-time account region
 * confirmation. Every screen extends DetailScreen and fills itself in `load()`. The screens that
 * write (Profile, Password, AccountRegion) take a session capture and the current generation
 * before posting, and ignore any reply whose session is no longer current or whose generation has
 * changed. Pausing raises the generation, so late replies are dropped; Profile and AccountRegion
 * keep unsaved drafts in fields for later loads. A write with an unknown result is never resent
 * automatically; the user is asked to reread or log in again.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.AccountRegionState;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.RegionNameSuggestions;
import com.miretia.nativev3.ui.RootFragment;

import com.miretia.nativev3.ui.Ui;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfilePages {
    /**
     * Maps a page key to a new screen, and the four payment keys all share Payment. An unknown key
     * returns null and leaves `arguments` untouched. A known key requires a non-null `arguments`,
     * because `putString` is called on it directly.
     */
    public static Fragment create(String key, Bundle arguments) {
        Fragment fragment = switch (key) {
            case "profile-edit" -> new Profile();
            case "profile-region" -> new AccountRegion();
            case "security" -> new Security();
            case "change-password" -> new Password();
            case "payment-settings", "alipay-account", "wechat-account", "bank-account" -> new Payment();
            default -> null;
        };
        if (fragment != null) {
            // The key goes into the caller's own Bundle, which then becomes the fragment's
            // arguments. Payment reads `page_key` back through `scope()` to choose which section
            // to show.
            arguments.putString("page_key", key);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * A fixed menu of three navigation rows leading to the password, mnemonic and backup pages;
     * its `load()` makes no server request.
     */
    public static final class Security extends DetailScreen {
        @Override
        protected String title() {
            return "账号安全";
        }

        @Override
        protected void load() {
            clear();
            // Resetting the status text drops any message left from an earlier pass, because
            // `load()` can run again on the same screen.
            state.setText("");
            LinearLayout card = card();
            nav(card, "修改登录密码", null, "change-password", new Bundle());
            ui.line(card);
            nav(card, "安全助记词", null, "mnemonic", new Bundle());
            ui.line(card);
            nav(card, "备份与设备说明", null, "backup", new Bundle());
        }
    }

    public static final class Profile extends DetailScreen {
        private EditText nickname;
        private EditText account;
        private TextView regionSummary;
        private Button save;
        /**
         * True only while `applyProfile` writes server text into the nickname field, so the
         * TextWatcher does not count that write as a user edit.
         */
        private boolean binding;
        /**
         * Set by user typing or by a restored draft. While it is true, `applyProfile` leaves the
         * nickname text alone.
         */
        private boolean dirty;
        /**
         * A nickname write is in flight; `saveName` refuses a second submit until the reply or a
         * pause clears this flag.
         */
        private boolean saving;
        /**
         * Set on every load and every save attempt, and cleared only after a profile read passes
         * the owner check. Saving is impossible until the server state has been read again.
         */
        private boolean needsRead;
        /**
         * The last submitted name. While it is non-empty, the cached snapshot is not applied, and
         * the next verified read compares `display_name` against it and then empties it.
         */
        private String intendedName = "";
        /**
         * Text the user had not saved when the screen paused. `buildProfile` puts it back when the
         * form is rebuilt.
         */
        private String draftName;
        private boolean paused;
        /**
         * Session captured at the last load; `saveName` runs only while this capture is still
         * current.
         */
        private SessionManager.Capture profileOwner;

        @Override
        protected String title() {
            return "个人资料";
        }

        @Override
        protected void load() {
            // While paused, nothing loads; `onResume` clears `paused` and calls `load()` itself.
            if (paused) return;
            SessionManager sessions = host().runtime().sessions;
            SessionManager.Capture capture = sessions.capture();
            if (capture == null) {
                clear();
                state.setText("请重新登录后查看本人资料");
                return;
            }
            // A regenerated login must not inherit the previous session's profile-save marker.
            if (profileOwner != null && !sessions.current(profileOwner)) {
                intendedName = "";
                draftName = null;
                // Nulling the views makes the `nickname == null` check below rebuild the form for
                // the new session with no draft.
                nickname = null;
                account = null;
                save = null;
                dirty = false;
            }
            profileOwner = capture;
            needsRead = true;
            // Views are built once per view or session, so a later reload keeps whatever the user
            // has typed.
            if (nickname == null) buildProfile(capture.stamp.uid);
            // Saving stays disabled until the read callback has checked the owner, and it is
            // disabled again on every reload.
            save.setEnabled(false);
            JSONObject cached = host().runtime().dashboard.profileSnapshot();
            // The cached snapshot fills the form at once, but it is skipped while a submitted name
            // waits for comparison, so only the fresh read decides what is shown then.
            if (cached != null && intendedName.isEmpty()) {
                applyProfile(cached, capture.stamp.uid);
            }
            // The summary view is pinned here. The callback writes only if `regionSummary` is
            // still that same object, so a rebuilt form or a destroyed view (null) is left
            // untouched.
            final TextView currentRegionSummary = regionSummary;
            host().runtime().dashboard.post("api_user_tools.php", "region_lock_status",
                    Collections.emptyMap(), regionResult -> {
                if (isAdded() && !paused && regionSummary == currentRegionSummary && sessions.current(capture)
                        && regionSummary != null && regionResult.status == LegacyApiClient.Status.SUCCESS
                        && regionResult.data != null) {
                    regionSummary.setText(AccountRegionState.summary(regionResult.data));
                }
            });
            read("api_app.php", "get_user_profile", Collections.emptyMap(),
                    data -> {
                        if (paused || !sessions.current(capture)) return;
                        String expected = capture.stamp.uid;
                        // `id` falls back to `uid`, and any `uid` present must also match. For
                        // example, with expected "42", the payload `{"id":"42","uid":"7"}` fails
                        // the second clause and is rejected by throwing, so nothing below runs.
                        if (!expected.equals(data.optString("id", data.optString("uid")))
                                || data.has("uid") && !expected.equals(data.optString("uid"))) {
                            throw new JSONException("profile owner mismatch");
                        }
                        // Only commit after the identity check has succeeded.
                        host().runtime().dashboard.profileConfirmed(capture, data);
                        applyProfile(data, expected);
                        needsRead = false;
                        saving = false;
                        save.setEnabled(true);
                        nickname.setEnabled(true);
                        // The reread decides the message. If "Ann" was submitted and the server
                        // returns "Anne", the user gets the mismatch warning instead of the saved
                        // notice.
                        if (!intendedName.isEmpty()) {
                            hint(data.optString("display_name").equals(intendedName)
                                    ? "昵称已保存"
                                    : "当前昵称与刚提交内容不同，请核对后决定是否重新保存。");
                            intendedName = "";
                        }
                    });
        }

        /**
         * Creates the nickname, save and account rows plus the link cards, restores any draft, and
         * wires the text watcher and the Done key.
         */
        private void buildProfile(String uid) {
            clear(); LinearLayout form = card();
            ui.add(form, ui.text("显示名称", 13, Ui.MUTED, false), -2); ui.gap(form, 8);
            nickname = ui.field("显示名称", false, false);
            // The field caps input at 40 chars, while `saveName` separately enforces 2 to 20 code
            // points.
            nickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            nickname.setText(draftName == null ? "" : draftName);
            // A restored draft counts as an unsaved edit, so `applyProfile` will not overwrite it
            // with server data.
            dirty = draftName != null;
            nickname.setImeOptions(EditorInfo.IME_ACTION_DONE);
            nickname.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                    // The watcher is attached after the draft `setText` above, so only user typing
                    // and writes made outside `binding` set `dirty`.
                    if (!binding) dirty = true;
                }
                @Override public void afterTextChanged(Editable value) {}
            });
            ui.add(form, nickname, 52); ui.gap(form, 12);
            save = ui.button("保存昵称", true, this::saveName);
            save.setEnabled(false); ui.add(form, save, 44);
            ui.gap(form, 18); ui.add(form, ui.text("账号（不可直接修改）", 13, Ui.MUTED, false), -2); ui.gap(form, 8);
            account = ui.field("账号", false, false);
            // Removing the key listener and focus makes the account field read-only while it still
            // shows text.
            account.setKeyListener(null); account.setFocusable(false); account.setCursorVisible(false);
            ui.add(form, account, 52);
            ui.gap(form, 8); ui.add(form, ui.text("热爱号：" + uid, 12, Ui.MUTED, false), -2);
            LinearLayout links = card();
            nav(links, "更换头像", null, "avatar-edit", new Bundle()); ui.line(links);
            nav(links, "实名认证", null, "realname", new Bundle());
            final LinearLayout regionLinks = card();
            nav(regionLinks, "账户归属区域", null, "profile-region", new Bundle());
            regionSummary = ui.text("国家 / 省 / 市 / 区 / 街道", 13, Ui.MUTED, false);
            ui.add(regionLinks, regionSummary, -2);
            // The Done key goes through `saveName`, so it is subject to the same guards as the
            // button.
            nickname.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                saveName();
                return true;
            });
        }

        private void applyProfile(JSONObject data, String expected) {
            // Data for another uid is ignored silently, which protects the form from a snapshot
            // that belongs to a different account.
            if (!expected.equals(data.optString("id", data.optString("uid")))) return;
            // The account is re-bound, but an unsaved nickname draft is never overwritten.
            if (!dirty) {
                binding = true;
                nickname.setText(data.optString("display_name", ""));
                // Puts the cursor at the end of the newly bound name.
                nickname.setSelection(nickname.length());
                binding = false;
            }
            account.setText(data.optString("username", ""));
            // The field is re-enabled even when a dirty draft was kept instead of the server
            // value.
            nickname.setEnabled(true);
        }

        private void lockForm() {
            if (nickname != null) nickname.setEnabled(false);
            if (save != null) save.setEnabled(false);
        }

        private void saveName() {
            // The guards block saving while paused, while a write is in flight, before a verified
            // read, before the form exists, or after the session has changed.
            if (paused || saving || needsRead || nickname == null || profileOwner == null
                    || !host().runtime().sessions.current(profileOwner)) return;
            String value = nickname.getText().toString().trim();
            // Counting code points makes an emoji count as one character. "A😀" has a `length()` of
            // 3 but counts as 2 here, so it is accepted.
            int length = value.codePointCount(0, value.length());
            if (length < 2 || length > 20) { state.setText("请填写2至20个字符的昵称"); return; }
            // Setting `needsRead` blocks further saves until a fresh load. The draft is dropped
            // because it has now been submitted, and `intendedName` keeps it for the later
            // comparison.
            saving = true; needsRead = true; intendedName = value; draftName = null; dirty = false; lockForm();
            // `onPause` and `onDestroyView` raise `generation`, so a reply that arrives after
            // either one is discarded.
            final int current = generation;
            final SessionManager sessions = host().runtime().sessions;
            final SessionManager.Capture capture = profileOwner;
            state.setText("正在保存…");
            try {
                host().runtime().api.post("api_app.php", "update_display_name",
                        fields("new_name", value), result -> {
                    if (!isAdded() || paused || current != generation || !sessions.current(capture)) return;
                    saving = false;
                    if (result.status == LegacyApiClient.Status.SUCCESS) {
                        // On success the dashboard cache is marked stale and the profile is
                        // reread; that read then checks the result against `intendedName`.
                        host().runtime().dashboard.stale(); load();
                    } else {
                        state.setText(result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT
                                ? "昵称保存结果待核对，请重新读取当前资料；不会自动重复保存。"
                                : (!result.message.isEmpty() ? result.message : "昵称未能保存，请重新读取当前资料后再决定。"));
                        // A failed or uncertain write offers a reread only, never a resend, and
                        // `needsRead` stays true until that read succeeds.
                        retry(this::load);
                    }
                });
            } catch (IllegalStateException | IllegalArgumentException e) {
                // The post threw before any reply, so the outcome is treated as unconfirmed and
                // only a reread can unlock saving again.
                saving = false;
                state.setText("本次昵称保存未获确认，请先重新读取当前资料。");
                retry(this::load);
            }
        }

        @Override
        public void onPause() {
            // Keep the unsaved nickname so it survives the pause.
            if (nickname != null && !saving && dirty) draftName = nickname.getText().toString();
            paused = true; generation++;
            // A save cut off by the pause leaves an unknown outcome, so the profile must be read
            // again before another save.
            if (saving) needsRead = true;
            saving = false; requesting = false; lockForm(); super.onPause();
        }

        /**
         * Reloads only after a real pause and only if the content view exists.
         */
        @Override public void onResume() { super.onResume(); if (paused && content != null) { paused = false; load(); } }

        @Override
        public void onDestroyView() {
            generation++; saving = false; requesting = false;
            // Dropping the view references makes the next `load()` rebuild the form.
            nickname = null; account = null; regionSummary = null; save = null; super.onDestroyView();
        }
    }

    public static final class Payment extends DetailScreen {
        @Override
        protected String title() {
            return "本人收款资料";
        }

        @Override
        protected void load() {
            // Payload fields are read from a nested `settings` object when one is present, and
            // from the payload itself otherwise.
            read("api_user_tools.php", "get_payment_settings", Collections.emptyMap(),
                    payload -> {
                        JSONObject data = payload.optJSONObject("settings");
                        if (data == null) data = payload;
                        JSONObject value = data;
                        clear();
                        String page = scope().getString("page_key", "");
                        // The overview key shows just the three links and returns early, so no
                        // masked fields and no hint appear.
                        if (page.equals("payment-settings")) {
                            LinearLayout card = card();
                            nav(card, "支付宝收款资料", null, "alipay-account", new Bundle());
                            nav(card, "微信收款资料", null, "wechat-account", new Bundle());
                            nav(card, "银行收款资料", null, "bank-account", new Bundle());
                            return;
                        }
                        LinearLayout card = card();
                        if (page.equals("alipay-account")) {
                            fact(card, "收款人", mask(value.optString("alipay_name")));
                            fact(card, "支付宝账户", mask(value.optString("alipay_account")));
                        } else if (page.equals("wechat-account")) {
                            fact(card, "收款人", mask(value.optString("wechat_name")));
                            fact(card, "微信账户", mask(value.optString("wechat_account", value.optString("wechat_id"))));
                        } else {
                            fact(card, "开户姓名", mask(value.optString("bank_name")));
                            // The branch name is shown through `text()` without masking, unlike
                            // the name and account fields.
                            fact(card, "开户行", text(value, "bank_branch"));
                            fact(card, "银行账户", mask(value.optString("bank_account")));
                        }
                        hint("已被原订单锁定的收款资料以原单为准，更新本人设置不代表原订单解除锁定。");
                    });
        }
        // Keeps only the first and the last two characters visible.
        private static String mask(String value) {
            // For example, "13800001234" becomes "1•••34". Values of three chars or fewer show
            // only dots, and an empty value shows the not-returned label.
            return value.isEmpty() ? "未返回" : value.length() <= 3 ? "•••"
                    : value.substring(0, 1) + "•••" + value.substring(value.length() - 2);
        }
    }

    // Passwords are consumed in one user-initiated request and wiped before every navigation exit.
    public static final class Password extends DetailScreen {
        private EditText old, next, again;
        /**
         * True while a password request is in flight; it blocks a second submit.
         */
        private boolean sending;
        /**
         * Set when the page is left during a request or when the post throws. On return the form
         * is replaced by a re-login prompt.
         */
        private boolean interrupted;
        /**
         * Set when the page is left, so that `resumeSensitiveForm` acts only once per return.
         */
        private boolean background;
        /**
         * Records whether the window already had FLAG_SECURE. The flag is cleared on leaving only
         * if this screen added it.
         */
        private boolean wasSecure;

        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            android.view.Window w = getActivity().getWindow();
            wasSecure = (w.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
            // FLAG_SECURE is added before the view exists, so the password fields can never be
            // captured in screenshots or shown in the recent-apps preview.
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            return super.onCreateView(i, c, b);
        }

        @Override protected String title() { return "修改登录密码"; }
        @Override protected void load() {
            clear(); state.setText("");
            // New fields are built on every load, so no earlier input survives a reload.
            old = ui.field("原登录密码", true, false); next = ui.field("新登录密码", true, false);
            again = ui.field("再次填写新密码", true, false);
            LinearLayout form = card(); String[] labels={"原密码","新密码","确认新密码"}; EditText[] fields={old,next,again};
            for (int i = 0; i < 3; i++) {
                ui.add(form, ui.text(labels[i], 13, Ui.MUTED, false), -2);
                ui.gap(form, 8); fields[i].setImeOptions(i == 2
                        ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT); ui.add(form, fields[i], 54); ui.gap(form, 14);
            }
            Button submit = ui.button("验证并修改密码", true, () -> {
                // Ignores taps while sending, or when the fragment is detached or not resumed.
                if (sending || !isAdded() || !isResumed()) return;
                SessionManager.Capture capture = host().runtime().sessions.capture();
                if (capture == null) return;
                String oldValue = old.getText().toString(); String newValue = next.getText().toString();
                String repeat = again.getText().toString();
                if (oldValue.isEmpty() || newValue.isEmpty() || !newValue.equals(repeat)) {
                    state.setText("请完整填写原密码，且两次新密码一致"); return;
                }
                // The minimum is counted in UTF-8 bytes, not characters. "abc12" (5 bytes) is
                // rejected, while "密码" (2 chars at 3 bytes each, 6 bytes) is accepted.
                if (newValue.getBytes(StandardCharsets.UTF_8).length < 6) {
                    state.setText("新密码至少需要6位字符"); return;
                }
                // `generation` is captured here; leaving the page raises it, and a reply that
                // arrives afterwards is dropped.
                sending = true; final int current = generation; state.setText("正在修改，请勿重复提交…");
                try {
                    host().runtime().api.post("api_app.php", "update_password", fields("old_password", oldValue,
                        "new_password", newValue, "confirm_password", repeat), result -> {
                    if (!isAdded() || current != generation || !host().runtime().sessions.current(capture)) return;
                    // The fields are wiped on every reply that is handled, whatever its outcome.
                    sending = false; old.setText(""); next.setText(""); again.setText("");
                    if (result.status == LegacyApiClient.Status.SUCCESS) {
                        // The dialog cannot be cancelled; its only action clears the session, so
                        // the user must log in with the new password.
                        new AlertDialog.Builder(getActivity()).setTitle("密码已修改")
                            .setMessage("请使用新密码重新登录核对本人账号。").setCancelable(false)
                            .setPositiveButton("重新登录",
                                (dialog, which) -> host().runtime().sessions.clear()).show();
                    } else {
                        state.setText(result.message);
                        if (result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT) {
                            // A second password change could compound an unknown write; force fresh owner verification.
                            old.setEnabled(false); next.setEnabled(false); again.setEnabled(false);
                            // "Later" dismisses the dialog but keeps the fields disabled, so
                            // another change cannot be made from this view.
                            new AlertDialog.Builder(getActivity()).setTitle("修改结果待核对")
                                .setMessage("请先用新密码登录核对；不要连续重复修改。")
                                .setPositiveButton("前往登录",
                                (dialog, which) -> host().runtime().sessions.clear())
                                .setNegativeButton("稍后核对", null).show();
                        }
                    }
                    });
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // The post threw, so the write may or may not have reached the server; the
                    // whole form is replaced by a single re-login button.
                    sending = false; wipe();
                    state.setText("修改尚未确认，请重新登录核对后再操作");
                    interrupted = true; old.setEnabled(false); next.setEnabled(false);
                    again.setEnabled(false);
                    clear();
                    ui.add(content, ui.button("重新登录核对", true, () -> {
                        // The session is cleared only if the captured session is still current, so
                        // a newer login is never logged out.
                        if (isAdded() && host().runtime().sessions.current(capture))
                            host().runtime().sessions.clear();
                    }), 48);
                }
            });
            ui.add(content, submit, 50);
        }
        /**
         * Checking `old` stands for all three fields, since `load()` always assigns them together.
         */
        private void wipe() { if (old != null) { old.setText(""); next.setText(""); again.setText(""); } }
        /**
         * Runs on both pause and stop, and each call raises `generation` again. A request still in
         * flight is marked interrupted so its outcome is never shown as settled.
         */
        private void leaveSensitiveForm() {
            if (sending) interrupted = true;
            generation++; sending = false; background = true; wipe();
        }
        @Override public void onPause() { leaveSensitiveForm(); super.onPause(); }
        @Override public void onStop() {
            leaveSensitiveForm();
            // Clears the flag only if this screen added it in `onCreateView`.
            if (!wasSecure && getActivity() != null) {
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
            super.onStop();
        }
        private void resumeSensitiveForm() {
            if (background && content != null) {
                background = false;
                // The flag is added again because `onStop` may have cleared it.
                getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                if (interrupted) {
                    // After an interrupted request the form is not shown again; only a re-login
                    // path remains.
                    clear(); state.setText("本次修改结果待本人登录核对");
                    hint("修改请求期间已离开页面，当前没有自动重试或重复修改密码。");
                    ui.add(content, ui.button("重新登录核对本人账号", true, () -> host().runtime().sessions.clear()), 50);
                }
            }
        }
        /**
         * Both `onStart` and `onResume` call `resumeSensitiveForm`, but the `background` flag
         * means only the first call after leaving does the work.
         */
        @Override public void onStart() { super.onStart(); resumeSensitiveForm(); }
        @Override public void onResume() { super.onResume(); resumeSensitiveForm(); }
        @Override public void onDestroyView() {
            wipe(); sending = false; if (!wasSecure && getActivity() != null)
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            super.onDestroyView();
        }
    }

    public static final class AccountRegion extends DetailScreen {
        /**
         * Holds the five region fields (country first) and the last status payload that passed
         * validation.
         */
        private final EditText[] fields = new EditText[5]; private JSONObject original; private Button submit;
        private AlertDialog countryDialog; private AlertDialog confirmDialog; private boolean paused;
        /**
         * `countryCode` holds the ISO code behind field 0, which shows the display name.
         * `verified` means a validated read has happened since the last pause or load start.
         */
        private boolean verified; private boolean writing; private String countryCode = "";
        /**
         * The draft is `[countryCode, province, city, district, street]`, tied to a
         * `uid:generation` owner key so it never carries over to a different login.
         */
        private String[] regionDraft; private String draftOwner = "";

        @Override protected String title() { return "账户归属区域"; }

        @Override protected void load() {
            // Confirming is disabled until the status read below validates again.
            verified = false; if (submit != null) submit.setEnabled(false);
            SessionManager.Capture capture = host().runtime().sessions.capture();
            if (capture == null) return;
            // For example, uid "42" with session generation 3 gives the owner "42:3"; any other
            // owner discards the draft.
            String owner = capture.stamp.uid + ":" + capture.stamp.generation;
            if (!owner.equals(draftOwner)) { regionDraft = null; draftOwner = owner; }
            read("api_user_tools.php", "region_lock_status", Collections.emptyMap(), data -> {
                // The payload must have a Boolean `locked` and a String for each key; otherwise it
                // is rejected by throwing before any state changes.
                if (!(data.opt("locked") instanceof Boolean)) {
                    throw new JSONException("missing region status");
                }
                for (String key : AccountRegionState.KEYS) {
                    if (!(data.opt(key) instanceof String)) {
                        throw new JSONException("missing region field");
                    }
                }
                original = data; verified = true; writing = false;
                countryCode = data.optString("country_code");
                clear(); LinearLayout form = card(); String[] labels = {"国家", "省 / 州", "城市", "区 / 县", "街道 / 乡镇"};
                // The region counts as locked if the server says so or if a country code is
                // already stored. A locked region discards the draft; otherwise the draft's
                // country replaces the server's country.
                boolean locked = data.optBoolean("locked") || !countryCode.isEmpty();
                if (locked) regionDraft = null; else if (regionDraft != null) countryCode = regionDraft[0];
                for (int i = 0; i < 5; i++) {
                    ui.add(form, ui.text(labels[i], 13, Ui.MUTED, false), -2); ui.gap(form, 6);
                    // Field 0 is a plain field opened only through the country picker. Fields 1 to
                    // 4 are AutoCompleteTextViews so they can show suggestions.
                    EditText field = i == 0 ? ui.field("请填写" + labels[i], false, false) : new AutoCompleteTextView(getActivity());
                    if (i > 0) { ui.styleField(field); field.setHint("请填写" + labels[i]); field.setContentDescription(labels[i]); }
                    fields[i] = field;
                    String value = regionDraft == null ? data.optString(AccountRegionState.KEYS[i]) : regionDraft[i];
                    // The country is stored as a code and displayed as its localized name.
                    if (i == 0 && !value.isEmpty()) value = AccountRegionState.countryName(value);
                    field.setText(value); field.setSingleLine(true);
                    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); field.setEnabled(!locked);
                    if (i == 0) { field.setFocusable(false); field.setOnClickListener(v -> chooseCountry()); }
                    ui.add(form, field, 48); ui.gap(form, 14);
                }
                // A supplier is passed instead of a value, so suggestions follow later picker
                // changes to `countryCode`.
                RegionNameSuggestions.attach(fields, () -> countryCode);
                hint("可从建议中选择，也可准确填写。所在国家没有对应层级时，请明确填写不适用。");
                if (locked) {
                    hint("这是本账户已确认的归属区域。");
                    if (!AccountRegionState.complete(data)) {
                        hint("原归属记录不完整，请通过下方申请补全，已确认区域不会被覆盖。");
                    }
                    // A locked region can't be edited here; this button opens a feedback composer
                    // prefilled with the current summary.
                    ui.add(content, ui.button("申请补全或纠正归属", false, () -> {
                        RootFragment composer = RootFragment.composer(false);
                        composer.getArguments().putString("feedback_prefill", "账户归属资料补全／纠正申请\n"
                                + "当前记录：" + AccountRegionState.summary(data) + "\n"
                                + "希望补全或纠正的内容：");
                        host().show(composer, true);
                    }), 48);
                } else {
                    hint("请填写本人账户所属的国家、省、市、区和街道。确认后归属区域将锁定，请仔细核对。");
                    // The confirm button is created only while the region is unlocked.
                    submit = ui.button("确认归属区域", true, this::confirmRegion); ui.add(content, submit, 48);
                }
            });
        }

        private void chooseCountry() {
            if (!isResumed() || original == null || original.optBoolean("locked")) return;
            // Maps each localized country name to its ISO code, sorted by Simplified Chinese
            // collation.
            TreeMap<String, String> countries = new TreeMap<>(
                    Collator.getInstance(Locale.SIMPLIFIED_CHINESE));
            for (String code : Locale.getISOCountries()) {
                countries.put(AccountRegionState.countryName(code), code);
            }
            final int current = generation;
            LinearLayout header = ui.col();
            header.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
            header.setFocusableInTouchMode(true);
            ui.add(header, ui.text("选择国家", 18, Ui.INK, true), 36);
            final EditText filter = ui.field("搜索国家或代码", false, false);
            ui.add(header, filter, 48); ui.gap(header, 8);
            ArrayList<String> names = new ArrayList<>(countries.keySet());
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, names);
            filter.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                    // The query is matched, case-insensitively, against the localized name, the
                    // code and the English name. "de" matches code DE and also "Sweden".
                    String query = value.toString().trim().toLowerCase(Locale.ROOT);
                    adapter.setNotifyOnChange(false); adapter.clear();
                    for (Map.Entry<String, String> item : countries.entrySet()) {
                        String english = new Locale("", item.getValue())
                                .getDisplayCountry(Locale.ENGLISH);
                        if (query.isEmpty() || item.getKey().toLowerCase(Locale.ROOT).contains(query)
                                || item.getValue().toLowerCase(Locale.ROOT).contains(query)
                                || english.toLowerCase(Locale.ROOT).contains(query)) {
                            adapter.add(item.getKey());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                @Override public void afterTextChanged(Editable value) {}
            });
            countryDialog = new AlertDialog.Builder(getActivity()).setCustomTitle(header)
                    .setAdapter(adapter, (dialog, index) -> {
                        // A selection is ignored if the page has paused or reloaded since the
                        // picker opened.
                        if (!isAdded() || !isResumed() || paused || current != generation
                                || fields[0] == null) return;
                        String selected = adapter.getItem(index);
                        if (selected != null && countries.containsKey(selected)) {
                            countryCode = countries.get(selected);
                            fields[0].setText(selected); countryDialog = null;
                        }
                    }).setNegativeButton("取消", null).create();
            countryDialog.show(); PageTheme.dialog(countryDialog);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the search field in the custom title open the
            // soft keyboard.
            countryDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            countryDialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Focusing the header keeps the keyboard hidden until the user taps the search field.
            header.requestFocus();
        }

        private void confirmRegion() {
            // Runs only on a validated, unlocked, resumed form with no write in flight.
            if (!isResumed() || paused || !verified || writing || original == null
                    || original.optBoolean("locked")) return;
            Map<String, String> values = new LinkedHashMap<>(); StringBuilder preview = new StringBuilder();
            String[] labels = {"国家", "省 / 州", "城市", "区 / 县", "街道 / 乡镇"};
            for (int i = 0; i < 5; i++) {
                // The country comes from `countryCode` rather than the field text, because the
                // field shows a name.
                String value = i == 0 ? countryCode : fields[i].getText().toString().trim();
                if (value.isEmpty()) { state.setText("请补全" + labels[i]); return; }
                // Each value must be at most 120 code points with no control characters; the
                // DOTALL flag makes the pattern scan across newlines as well.
                if (value.codePointCount(0, value.length()) > 120
                        || value.matches("(?s).*[\\p{Cntrl}].*")) {
                    state.setText("请填写有效的" + labels[i]); return;
                }
                // LinkedHashMap keeps the posted fields in key order.
                values.put(AccountRegionState.KEYS[i], value);
                preview.append(labels[i]).append("：").append(i == 0 ? AccountRegionState.countryName(value) : value).append("\n");
            }
            // The session and generation are taken when the dialog is built, and the confirm
            // action checks both again before writing.
            final SessionManager.Capture capture = host().runtime().sessions.capture();
            final int current = generation;
            confirmDialog = new AlertDialog.Builder(getActivity()).setTitle("确认账户归属区域").setMessage(preview
                    + "\n确认后将锁定，请核对无误后提交。").setNegativeButton("再看看", null)
                    .setPositiveButton("确认", (dialog, which) -> {
                        if (!isResumed() || paused || writing || current != generation
                                || !host().runtime().sessions.current(capture)) return;
                        // Inputs and the button are locked before posting, so the same values
                        // cannot be sent twice.
                        writing = true; verified = false; submit.setEnabled(false);
                        for (EditText field : fields) field.setEnabled(false);
                        state.setText("正在保存…");
                        try {
                            host().runtime().api.post("api_user_tools.php", "region_lock_confirm",
                                    values, result -> {
                                if (!isAdded() || paused || current != generation
                                        || !host().runtime().sessions.current(capture)) return;
                                // The dashboard cache is marked stale on any reply, because the
                                // write may have landed even when it reports failure.
                                writing = false; host().runtime().dashboard.stale();
                                // Success reloads the screen, which then renders the locked state.
                                if (result.status == LegacyApiClient.Status.SUCCESS) load();
                                else {
                                    state.setText(result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT
                                            ? "保存结果待核对，请重新读取；不会重复提交。"
                                            : (!result.message.isEmpty() ? result.message : "归属区域未能保存，请重新读取后核对。"));
                                    retry(this::load);
                                }
                            });
                        } catch (IllegalStateException | IllegalArgumentException exception) {
                            // The post threw, so the outcome is unknown; only a reread is offered.
                            writing = false;
                            state.setText("未能确认保存结果，请重新读取后核对。");
                            retry(this::load);
                        }
                    }).show();
        }

        @Override
        public void onPause() {
            // Open dialogs are closed so their buttons can't act after the pause.
            if (countryDialog != null) { countryDialog.dismiss(); countryDialog = null; }
            if (confirmDialog != null) { confirmDialog.dismiss(); confirmDialog = null; }
            // The draft is kept only for an unlocked region with no write in flight; index 0
            // stores the code, not the displayed name.
            if (original != null && !original.optBoolean("locked") && !writing && fields[0] != null) {
                regionDraft = new String[5]; regionDraft[0] = countryCode;
                for (int i = 1; i < fields.length; i++) regionDraft[i] = fields[i].getText().toString();
            }
            // Raising `generation` drops late replies, and clearing `verified` forces a validated
            // reread before the next confirm.
            paused = true; generation++; verified = false;
            if (submit != null) submit.setEnabled(false);
            super.onPause();
        }

        @Override
        public void onResume() { super.onResume(); if (paused && content != null) { paused = false; load(); } }

        @Override
        public void onDestroyView() {
            verified = false; submit = null; original = null;
            // Clearing the field array stops old views being used after the view is destroyed; the
            // next load refills it.
            Arrays.fill(fields, null);
            super.onDestroyView();
        }
    }

}
