/*
 * Serves the signed-in user's merchant account page, which checks their merchant subscription,
 * shows the synced system account and resets or changes its password through OriginalCrmHttp.
 * Every operation goes from confirm to dispatch. dispatch journals a pending record per user
 * before sending, and while a pending record exists the page only shows a reconciliation card and
 * sends nothing. The static verified flag must be set through enableAfterVerification before any
 * request can go out. Session changes, pause and view teardown call conceal, which hides the data,
 * clears a copied password from the clipboard and closes the connection.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.crm.OriginalCrmContract;
import com.miretia.nativev3.crm.OriginalCrmHttp;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.RootFragment;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class OriginalCrmPages {
    /**
     * Shared by all pages and set only by enableAfterVerification; nothing here clears it. home,
     * confirm and dispatch each check it before a request can be sent.
     */
    private static volatile boolean verified;
    public static void enableAfterVerification() { verified = true; }

    public static Fragment create(String r, Bundle a) {
        // Any other route returns null, including null itself, since contains(null) is false for
        // this list.
        if (!Arrays.asList("original-crm", "legacy-pages-apps-yanxuan-crm",
                "pages/apps/yanxuan-crm", "/pages/apps/yanxuan-crm").contains(r)) return null;
        return new Page();
    }

    public static final class Page extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private OriginalCrmHttp http;
        private SupportTextDraftStore journal;
        /**
         * Holds the journaled in-flight operation. While it is non-null, confirm, dispatch and
         * change all refuse to start anything.
         */
        private JSONObject pending;
        private boolean active;
        private boolean busy;
        private AlertDialog dialog;
        /**
         * Remembers the last new password copied from this page, so conceal can clear the
         * clipboard only if it still holds that exact value.
         */
        private String copiedPassword = "";
        /**
         * Holds the change dialog's three password fields, in the order old, new, confirm;
         * wipeInputs blanks and forgets them.
         */
        private final List<EditText> secrets = new ArrayList<>();

        /**
         * Each UI callback and network callback re-checks this, so that clicks or replies
         * belonging to an earlier login or a hidden page are dropped.
         */
        private boolean current() {
            return active && isAdded() && owner != null && sessions.current(owner);
        }

        @Override protected String title() { return "热爱商户管理"; }

        @Override protected void load() {
            // The listener is registered and the owner captured once per view. After onDestroyView
            // sets sessions to null, the next load registers and captures again.
            if (sessions == null) {
                sessions = host().runtime().sessions;
                sessions.addListener(this);
                owner = sessions.capture();
            }
            active = true; clear();
            if (!current()) { state.setText("请重新登录"); return; }
            // The journal is keyed by the owner's uid, so a pending record belongs to one user. If
            // it cannot be read, the page stops rather than risk sending a duplicate.
            try {
                journal = new SupportTextDraftStore(
                        host().runtime().storageContext(), owner.stamp.uid,
                        "original_crm_operation");
                pending = journal.load().optJSONObject("pending");
            } catch (Exception e) {
                state.setText("本人待核记录暂不可读，当前不发送。");
                return;
            }
            home();
        }

        private void home() {
            clear();
            // A pending record replaces the normal controls entirely. Only its action and local
            // reference are shown and copied, and nothing is resent.
            if (pending != null) {
                state.setText("存在本人待核商户操作（" + pending.optString("action")
                        + "）。没有逐请求服务回执，不自动重复。请通过反馈核对原账户。");
                LinearLayout c = card();
                String r = pending.optString("local_reference");
                String action = pending.optString("action");
                fact(c, "待核操作", action);
                fact(c, "本机核对编号", r);
                copy(c, "复制本人核对信息", "商户操作待核：action=" + action
                        + "；local_reference=" + r);
                hint("可复制上方核对信息，在本人反馈中粘贴说明。"
                        + "请勿填写密码。反馈不会自动重发本次商户操作。");
                // This button only opens a RootFragment with composer arguments; it never replays
                // the pending operation.
                ui.add(c, ui.button("提交本人反馈核对", true, () -> {
                    if (!current()) return;
                    RootFragment fragment = new RootFragment();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("composer", true);
                    arguments.putBoolean("ideas", false);
                    fragment.setArguments(arguments);
                    host().show(fragment, true);
                }), 48);
                return;
            }
            state.setText("");
            hint("按原商家订阅核对并同步系统账号；有效订阅可能建立或恢复账号，失效可能停用账号。不会自动购买订阅。");
            LinearLayout c = card();
            Button check = ui.button("核对并同步本人商户账号", true,
                    () -> confirm("核对原商家订阅并同步本人商户账号？这可能创建、恢复或停用该账号。", "status", "", ""));
            // Stays disabled until verified is set. The hint below is the only thing shown in that
            // case.
            check.setEnabled(verified);
            ui.add(c, check, 52);
            nav(c, "查看本人商家订阅", null, "membership-rights", args("mode", "merchant"));
            if (!verified) {
                hint("原商户服务正在核验，当前没有发送请求。");
            }
        }

        private void confirm(String message, String action, String first, String second) {
            // Repeats dispatch's guard so the dialog cannot open while a send is busy or pending.
            // The positive button re-checks current() at the moment of the click.
            if (!current() || busy || pending != null || !verified) return;
            dialog = RightsPalette.dialog(getActivity()).setMessage(message)
                    .setNegativeButton("返回", null)
                    .setPositiveButton("本人确认", (d, i) -> {
                        if (current()) dispatch(action, first, second);
                    }).create();
            dialog.show(); PageTheme.dialog(dialog);
        }

        private void dispatch(String action, String first, String second) {
            if (!current() || busy || pending != null || !verified) return;
            try {
                // The pending entry is journaled before sending so an unconfirmed operation is never resent.
                pending = new JSONObject().put("owner_uid", owner.stamp.uid)
                        .put("action", action)
                        .put("local_reference", UUID.randomUUID().toString())
                        .put("state", "sent_unknown");
                // pending is already set in memory when this save runs. If the save throws, the
                // catch below shows a review message, and the page still refuses new sends.
                journal.save(new JSONObject().put("pending", pending));
                busy = true;
                // Posting through a main-looper Handler makes the reply callback run on the UI
                // thread, where it touches views.
                http = new OriginalCrmHttp(sessions, work -> new Handler(
                        Looper.getMainLooper()).post(work), host().runtime().api.socketClient());
                http.send(action, first, second, (body, failed, error) -> {
                    // A reply that arrives after the page was concealed or the session changed is
                    // ignored here.
                    if (!current()) return;
                    busy = false;
                    if (http != null) { http.close(); http = null; }
                    wipeInputs();
                    // A failed send returns before pending is cleared. The record stays journaled,
                    // so home shows the reconciliation card with the error, and nothing is
                    // retried.
                    if (failed) {
                        if (http != null) { http.close(); http = null; }
                        home(); state.setText(error);
                        return;
                    }
                    try {
                        // Overwriting the journal without a "pending" key is what ends the pending
                        // state. pending is nulled only after this save succeeds.
                        journal.save(new JSONObject()
                                .put("last_received_action", action));
                        pending = null;
                    } catch (Exception e) {
                        home();
                        state.setText("服务已返回，本机待核记录未能安全保存；不重复提交。");
                        return;
                    }
                    // This check runs after the journal is cleared, so a reply with no body is
                    // still treated as received.
                    if (body == null) {
                        home(); state.setText(error); return;
                    }
                    if (action.equals("status")) {
                        draw(body);
                    } else {
                        // Only a reset reply carries a new password to show; a change reply only
                        // shows a confirmation text.
                        boolean reset = action.equals("reset_password");
                        home();
                        if (reset) showPassword(body.optString("initial_password"));
                        else state.setText("密码已按原服务回执修改。");
                    }
                    if (http != null) { http.close(); http = null; }
                });
            } catch (Exception e) {
                busy = false;
                if (http != null) { http.close(); http = null; }
                home();
                state.setText("提交状态需核对，未自动另发。");
            }
        }

        private void draw(JSONObject response) {
            try {
                // An exception from the contract check, or from a missing membership, account or
                // username, falls to the catch. The catch goes back home with a scope message and
                // shows nothing from the reply.
                OriginalCrmContract.status(response, owner.stamp.uid); clear();
                state.setText("");
                JSONObject membership = response.getJSONObject("membership");
                JSONObject account = response.getJSONObject("account");
                LinearLayout c = card();
                fact(c, "本人商家订阅", "有效");
                fact(c, "有效至", membership.optString("expires_at"));
                fact(c, "原同步时间", response.optString("synced_at"));
                fact(c, "系统账户", account.getString("username"));
                fact(c, "登录地址", OriginalCrmContract.LOGIN);
                copy(c, "复制本人系统账户", account.getString("username"));
                copy(c, "复制登录地址", OriginalCrmContract.LOGIN);
                ui.add(c, ui.button("打开商户登录页", true, () -> {
                    if (!current()) return;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OriginalCrmContract.LOGIN)));
                }), 48);
                ui.add(c, ui.button("重置系统密码", false, () -> confirm(
                        "重置后旧密码立即失效，新密码仅本次显示。确认重置？", "reset_password", "", "")), 48);
                ui.add(c, ui.button("修改系统密码", false, this::change), 48);
                // optString gives "" when the key is absent, so the password card appears only
                // when the account carries a non-empty initial_password.
                String password = account.optString("initial_password");
                if (!password.isEmpty()) showPassword(password);
            } catch (Exception e) {
                home(); state.setText("本人订阅或系统账号范围未能核实。");
            }
        }

        private void copy(LinearLayout container, String label, String value) {
            ui.add(container, ui.button(label, false, () -> {
                if (!current()) return;
                ((ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                        ClipData.newPlainText("热爱商户管理", value));
                // The label decides what counts as a password: only the new-password copy button
                // records its value for conceal to clear later.
                if (label.equals("复制本次新密码")) copiedPassword = value;
            }), 44);
        }

        private void showPassword(String password) {
            if (password.isEmpty()) return;
            LinearLayout c = card();
            TextView p = ui.text(password, 16, Ui.INK, false);
            // Turning off state saving keeps the password out of the saved instance state.
            p.setSaveEnabled(false); p.setSaveFromParentEnabled(false);
            ui.add(c, p, 48);
            copy(c, "复制本次新密码", password);
            hint("新密码仅本次显示，离开页面后清空，不在本地保存。");
        }

        private void change() {
            if (!current() || busy || pending != null) return;
            // Any fields left from an earlier dialog are dropped first, so secrets holds exactly
            // the three fields built below, at indexes 0 to 2.
            wipeInputs();
            LinearLayout c = ui.col();
            for (String label : Arrays.asList("当前密码", "新密码（8–32位）", "确认新密码")) {
                EditText input = new EditText(RightsPalette.context(getActivity()));
                input.setHint(label);
                input.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setSaveEnabled(false); input.setSaveFromParentEnabled(false);
                // The 256-character cap only bounds input. The 8 to 32 rule is checked by
                // OriginalCrmContract.password when the user confirms.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
                secrets.add(input); ui.add(c, input, 54);
            }
            dialog = RightsPalette.dialog(getActivity())
                    .setTitle("修改商户系统密码").setView(c)
                    .setNegativeButton("取消", (d, i) -> wipeInputs())
                    .setPositiveButton("核对", (d, i) -> {
                        try {
                            // The values are read before wipeInputs blanks the fields. old and
                            // replacement then travel through confirm into dispatch as first and
                            // second.
                            String old = secrets.get(0).getText().toString();
                            String replacement = secrets.get(1).getText().toString();
                            OriginalCrmContract.password(old, replacement, secrets.get(2).getText().toString());
                            wipeInputs();
                            confirm("确认以新密码替换本人商户系统密码？", "change_password", old, replacement);
                        } catch (Exception e) {
                            wipeInputs();
                            state.setText("请核对三个密码字段；新密码8–32位且符合原允许字符。");
                        }
                    }).create();
            dialog.show(); PageTheme.dialog(dialog);
        }

        private void wipeInputs() {
            for (EditText input : secrets) input.setText("");
            secrets.clear();
        }

        private void conceal() {
            if (!copiedPassword.isEmpty() && getActivity() != null) {
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData current = cm.getPrimaryClip();
                // The clipboard is cleared only if it holds a single item equal to the copied
                // password, so text the user copied later is left in place.
                if (current != null && current.getItemCount() == 1
                        && copiedPassword.contentEquals(current.getItemAt(0)
                        .coerceToText(getActivity()))) {
                    cm.setPrimaryClip(ClipData.newPlainText("", ""));
                }
                copiedPassword = "";
            }
            active = false; generation++; busy = false;
            if (dialog != null) { dialog.dismiss(); dialog = null; }
            wipeInputs();
            if (http != null) { http.close(); http = null; }
            if (content != null) clear();
            if (state != null) state.setText("本人商户资料已隐藏。");
        }

        @Override public void changed() {
            // After this, owner is null, so current() stays false and onResume does not reload;
            // only a new view can capture the new session.
            if (sessions != null && !sessions.current(owner)) {
                conceal(); owner = null; journal = null; pending = null;
            }
        }
        @Override public void onPause() { conceal(); super.onPause(); }
        @Override public void onResume() {
            super.onResume();
            // The page reloads on resume only if the same session is still current and the page
            // was concealed by onPause.
            if (sessions != null && owner != null && sessions.current(owner) && !active) {
                active = true; load();
            }
        }
        @Override public void onDestroyView() {
            conceal();
            if (sessions != null) sessions.removeListener(this);
            sessions = null; owner = null; journal = null;
            super.onDestroyView();
        }
    }
}
