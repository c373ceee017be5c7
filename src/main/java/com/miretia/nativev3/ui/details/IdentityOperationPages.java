/*
 * Builds three identity pages, one each for real-name submission, agreement signing and a partner
 * role application, on top of a shared base screen that guards every sensitive write. The factory
 * picks a page by id, and each page's load first reads the account's own server record, then shows
 * either the final state, a reconcile step, or an input form. A submit goes through a confirmation
 * dialog and then write, which records a durable pending marker before posting and treats unknown
 * outcomes like success so nothing is resent. A shared generation counter, bumped on pause,
 * session change, view teardown and each write, makes stale dialogs and responses do nothing.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.IdentityAttemptStore;
import com.miretia.nativev3.domain.OriginalIdentityInput;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityOperationPages {
    /**
     * Gates passed to write as its exact argument; they start false and only the enable methods
     * below set them, so until then every submit only shows a notice and sends nothing. There is
     * no way to set them back to false.
     */
    private static volatile boolean realnameVerified;
    private static volatile boolean agreementVerified;
    private static volatile boolean applicationVerified;

    public static void enableRealnameAfterVerification() {
        realnameVerified = true;
    }

    public static void enableAgreementAfterVerification() {
        agreementVerified = true;
    }

    public static void enableApplicationAfterVerification() {
        applicationVerified = true;
    }

    /**
     * Maps a page id to a new page and attaches a copy of the given Bundle as its arguments; any
     * other id returns null. The id must be non-null because equals is called on it.
     */
    public static Fragment create(String id, Bundle args) {
        Fragment result = null;
        if (id.equals("realname-submit")) result = new Realname();
        else if (id.equals("agreement-sign")) result = new Sign();
        else if (id.equals("role-apply")) result = new Apply();
        if (result != null) result.setArguments(new Bundle(args));
        return result;
    }

    /**
     * Holds the state that protects one identity write: the captured session owner, a per-user
     * durable attempt store, the in-memory attempt, the sensitive inputs to blank and the open
     * dialogs to dismiss. Subclasses build their form in load and submit only through confirm and
     * write.
     */
    private abstract static class Sensitive extends RightsScreen
            implements SessionManager.Listener {
        SessionManager sessions;
        SessionManager.Capture owner;
        IdentityAttemptStore durable;
        /**
         * In-memory attempt state: begin is called before a send, response records the outcome,
         * and busy and unresolved are checked before any new confirm or write.
         */
        final OriginalIdentityInput.Attempt attempt = new OriginalIdentityInput.Attempt();
        final List<EditText> sensitive = new ArrayList<>();
        final List<AlertDialog> dialogs = new ArrayList<>();
        boolean paused;
        /**
         * Whether FLAG_SECURE was already on the window before this page set it, so onDestroyView
         * leaves it on in that case.
         */
        boolean wasSecure;

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            // Captures the owner once; a null capture leaves durable null, and write then fails
            // its store check and refuses to send.
            owner = (sessions = host().runtime().sessions).capture();
            if (owner != null) {
                try {
                    // The store is keyed by owner uid and by a kind taken from the concrete
                    // subclass, so each page type keeps its own pending marker per user.
                    durable = new IdentityAttemptStore(
                            getActivity(), owner.stamp.uid,
                            this instanceof Realname ? "realname"
                                    : this instanceof Sign ? "agreement"
                                    : "application");
                    // A pending marker left by an earlier send is loaded into the in-memory
                    // attempt using the same begin and response(true) pair a write with unknown
                    // outcome uses, so the form stays blocked until a read reconciles it.
                    if (durable.pending()) {
                        attempt.begin();
                        attempt.response(true);
                    }
                } catch (Exception ignored) {
                    // Existing forms remain unavailable until the conservative
                    // same-owner read reconciles the interrupted operation.
                    attempt.begin();
                    attempt.response(true);
                }
            }
            sessions.addListener(this);
            // Reads the flag before adding it; with the bit already set, wasSecure becomes true
            // and teardown will not clear it.
            wasSecure = (getActivity().getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
            return super.onCreateView(inflater, container, savedState);
        }

        /**
         * True only while not paused, still attached, not torn down and the session still matches
         * the captured owner; every UI callback checks it again because any of these can change
         * while a request or dialog is open.
         */
        boolean current() {
            return !paused && isAdded() && sessions != null
                    && sessions.current(owner);
        }

        /**
         * Adds a labelled field and registers it for wipe. Saving is disabled so the typed text is
         * not kept in saved view state, and on API 26 and later the field and its children are
         * excluded from autofill.
         */
        EditText input(String label, boolean password) {
            ui.add(content, ui.text(label, 14, Ui.MUTED,
                    false), -2);
            EditText result = ui.field(label, password, false);
            result.setSaveEnabled(false);
            if (Build.VERSION.SDK_INT >= 26) {
                result.setImportantForAutofill(
                        View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
            sensitive.add(result);
            ui.add(content, result, 54);
            ui.gap(content, 12);
            return result;
        }

        /**
         * Consent boxes always start unchecked and do not restore a checked state, so each submit
         * needs a fresh tick.
         */
        CheckBox consent(String text) {
            CheckBox result = new CheckBox(
                    RightsPalette.context(getActivity()));
            result.setText(text);
            result.setTextColor(Ui.INK);
            result.setTextSize(14f);
            result.setChecked(false);
            result.setSaveEnabled(false);
            ui.add(content, result, -2);
            return result;
        }

        /**
         * Blanks every registered field, then forgets them, and dismisses open dialogs; it walks a
         * copy of the dialog list so removal by the dismiss listener never changes the list being
         * iterated.
         */
        void wipe() {
            for (EditText field : sensitive) field.setText("");
            sensitive.clear();
            for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
            dialogs.clear();
        }

        /**
         * Opens a confirmation dialog only when the page is current and no attempt is busy or
         * unresolved. The generation at open time is stored, so if a pause, session change or
         * write bumps it before the user taps, the positive button does nothing.
         */
        void confirm(
                String title, String message, Runnable action) {
            if (!current() || attempt.busy() || attempt.unresolved()) return;
            int open = generation;
            AlertDialog dialog = RightsPalette.dialog(getActivity())
                    .setTitle(title).setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("本人确认", (d, w) -> {
                        if (current() && open == generation
                                && !attempt.unresolved()) action.run();
                    }).create();
            dialogs.add(dialog);
            dialog.setOnDismissListener(d -> dialogs.remove(dialog));
            dialog.show();
            PageTheme.dialog(dialog);
        }

        /**
         * Sends one write at most per attempt. Order matters: exact gate, then attempt.begin, then
         * the durable marker, then the post; if the marker cannot be stored the attempt is marked
         * unknown and nothing goes out.
         */
        void write(
                String action, Map<String, String> fields,
                boolean exact, Consumer<JSONObject> accepted) {
            if (!current()) return;
            if (!exact) {
                state.setText("此原提交链尚未完成验收，当前未发送资料。");
                return;
            }
            // A false result from begin means an earlier attempt is still open, so the user is
            // told to read the original record instead of resending.
            if (!attempt.begin()) {
                state.setText("上次结果待核对，请先读取原记录，不重复提交。");
                return;
            }
            try {
                IdentityAttemptStore store = durable;
                if (store == null) throw new IllegalStateException();
                store.begin();
            } catch (Exception unavailable) {
                attempt.response(true);
                state.setText("原操作状态未能安全保存，当前没有发送，请先核对原记录。");
                return;
            }
            // Bumping the generation both invalidates older dialogs and ties the response below to
            // this send only.
            int open = ++generation;
            SessionManager.Capture expected = owner;
            state.setText("正在提交，请勿重复操作…");
            // Fields are disabled while the request is in flight so the shown values cannot be
            // edited mid-send.
            for (EditText field : sensitive) field.setEnabled(false);
            try {
                host().runtime().api.post(
                        "api_app.php", action, fields, r -> {
                    // Responses arriving after a pause, a session change, teardown or a newer send
                    // are dropped without touching state.
                    if (!current() || open != generation
                            || !sessions.current(expected)) return;
                    // Success and unknown write result both count as a possibly applied write and
                    // pass true; any other status passes false.
                    attempt.response(
                            r.status
                                    == LegacyApiClient.Status
                                    .UNKNOWN_WRITE_RESULT
                                    || r.status
                                    == LegacyApiClient
                                    .Status.SUCCESS);
                    // Sensitive input is wiped on every response, whatever the outcome, and the
                    // form is replaced by a reconcile button.
                    wipe();
                    clear();
                    String reconciled = "提交结果待核对，当前没有重复提交。";
                    // Message choice: SUCCESS with data runs the page's receipt check;
                    // UNKNOWN_WRITE_RESULT, or SUCCESS without data, keeps the default pending
                    // text; any other status shows the server message, or a fallback when it is
                    // empty.
                    if (r.status != LegacyApiClient.Status.SUCCESS
                            || r.data == null) {
                        if (r.status
                                != LegacyApiClient.Status
                                .UNKNOWN_WRITE_RESULT
                                && r.status
                                != LegacyApiClient.Status.SUCCESS) {
                            reconciled = r.message.isEmpty()
                                    ? "提交未获确认，请先核对原记录。"
                                    : r.message;
                        }
                    } else try {
                        accepted.accept(r.data);
                        reconciled = "服务器已返回本次结果，下面将以原记录核对。";
                    } catch (Exception unsafe) {
                        reconciled = "提交响应不完整，结果待核对。当前没有重复提交。";
                    }
                    hint(reconciled);
                    // The button re-runs load so the outcome is judged from a fresh read of the
                    // account's own record, not from this response.
                    ui.add(content, ui.button("读取当前原记录",
                            false, this::load), 48);
                    state.setText("");
                });
            } catch (IllegalArgumentException
                       | IllegalStateException unsafe) {
                attempt.response(true);
                wipe();
                clear();
                state.setText("提交未获确认，请先读取原记录。");
                ui.add(content, ui.button("读取当前原记录",
                        false, this::load), 48);
            }
        }

        /**
         * Run at the start of every load: clears the page, then, if the durable marker is still
         * pending and the in-memory attempt is idle, marks the attempt unresolved the same way
         * onCreateView does. A failing store read is handled the same way.
         */
        void beginRead() {
            wipe();
            clear();
            if (durable != null) {
                try {
                    if (durable.pending()
                            && !attempt.unresolved()
                            && !attempt.busy()) {
                        attempt.begin();
                        attempt.response(true);
                    }
                } catch (Exception unavailable) {
                    if (!attempt.unresolved() && !attempt.busy()) {
                        attempt.begin();
                        attempt.response(true);
                    }
                }
            }
        }

        /**
         * Clears the pending state after a read showed a final result. The store is acknowledged
         * before the in-memory attempt, so if acknowledgeRead throws, the attempt stays blocked;
         * callers catch or let the read callback carry the exception.
         */
        void verifiedOriginalRead() throws Exception {
            if (!current() || attempt.busy() || durable == null) {
                throw new IllegalStateException(
                        "Fresh original owner read required");
            }
            durable.acknowledgeRead();
            attempt.verified();
        }

        /**
         * Offers a manual way out of an unresolved attempt once a read finds no sign of it; the
         * captured generation and owner make the button and its dialog inert after any pause,
         * session change or new send.
         */
        void reconcileAfterRead() {
            int open = generation;
            SessionManager.Capture expected = owner;
            ui.add(content, ui.button("已核对原记录，重新填写新操作",
                    false, () -> {
                if (!current() || open != generation
                        || !sessions.current(expected)
                        || attempt.busy()) return;
                AlertDialog dialog = RightsPalette.dialog(getActivity())
                        .setTitle("确认已核对本人原记录？")
                        .setMessage("当前记录不是上次提交的逐单回执。请仅在确认没有待处理的原操作后重新填写；不会重放上次资料，也不代表撤销或核验已完成。")
                        .setNegativeButton("继续核对", null)
                        .setPositiveButton("我已核对，重新填写", (d, w) -> {
                            if (current() && open == generation
                                    && sessions.current(expected)
                                    && !attempt.busy()) {
                                try {
                                    verifiedOriginalRead();
                                    // After the state is cleared, load runs again so the form is
                                    // rebuilt from a fresh read.
                                    load();
                                } catch (Exception unsafe) {
                                    state.setText("原操作状态仍待核对，当前没有重复提交。");
                                }
                            }
                        }).create();
                dialogs.add(dialog);
                dialog.setOnDismissListener(d -> dialogs.remove(dialog));
                dialog.show();
                PageTheme.dialog(dialog);
            }), 48);
        }

        @Override
        public void onPause() {
            // Pausing blocks current(), invalidates all open callbacks, ends the in-memory attempt
            // and blanks the screen so no personal data stays visible in the background.
            paused = true;
            ++generation;
            requesting = false;
            attempt.interrupt();
            wipe();
            if (content != null) clear();
            if (state != null) {
                state.setText("已隐藏本人资料，请返回前台重新读取。");
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloads only when this page had itself paused and its content exists; FLAG_SECURE is
            // added again before the data is fetched and shown.
            if (paused && content != null) {
                paused = false;
                if (current()) {
                    getActivity().getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SECURE);
                    load();
                }
            }
        }

        /**
         * Session listener callback: any login change discards the page state and the captured
         * owner, so the page has to be reopened from the new account.
         */
        @Override
        public void changed() {
            ++generation;
            attempt.interrupt();
            wipe();
            if (content != null) clear();
            owner = null;
            if (state != null) state.setText("当前登录已变化，请从本人账号重新进入。");
        }

        @Override
        public void onDestroyView() {
            ++generation;
            attempt.interrupt();
            wipe();
            // Unregistering and nulling sessions makes current() false for any callback still
            // pending after the view is gone.
            if (sessions != null) sessions.removeListener(this);
            sessions = null;
            owner = null;
            // FLAG_SECURE is removed only when it was not already set before this page added it.
            if (!wasSecure && getActivity() != null) {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            super.onDestroyView();
        }
    }

    /**
     * Shows the requested agreement with its version and content hash and collects the listed
     * consents, the signer name and the current password for a signature.
     */
    public static final class Sign extends Sensitive {
        @Override
        protected String title() {
            return "本人协议签署";
        }

        @Override
        protected void load() {
            if (!current()) return;
            beginRead();
            // The agreement key comes from the page scope and must be one of the known agreement
            // keys, otherwise nothing is read.
            final String key = scope().getString("agreement_key", "");
            if (!OriginalIdentityInput.AGREEMENTS.contains(key)) {
                state.setText("请从本人原业务选择协议。");
                return;
            }
            read("api_app.php", "get_business_agreement",
                    fields("agreement_key", key), data -> {
                if (!current()) return;
                String version = data.optString("version", "");
                String body = data.optString("content", "");
                String hash = data.optString("content_sha256", "");
                // The response is rejected unless it echoes the same key, has a non-empty version
                // and body, a body whose computed hash equals content_sha256, and a boolean signed
                // flag.
                if (!key.equals(data.optString("key"))
                        || version.isEmpty() || body.isEmpty()
                        || !OriginalIdentityInput.hash(body).equals(hash)
                        || !(data.opt("signed") instanceof Boolean)) {
                    throw new JSONException(
                            "agreement body/version/hash missing");
                }
                JSONArray required = data.optJSONArray(
                        "required_consents");
                // Between 1 and 12 consent items are accepted; an empty or larger list fails the
                // read.
                if (required == null || required.length() < 1
                        || required.length() > 12) {
                    throw new JSONException("agreement consents absent");
                }
                clear();
                LinearLayout card = card();
                ui.add(card, ui.text(data.optString("title", "原协议"),
                        21, Ui.INK, true), -2);
                fact(card, "当前原版本", version);
                TextView text = ui.text(body, 16, Ui.INK, false);
                text.setTextIsSelectable(true);
                ui.add(card, text, -2);
                String notice = data.optString(
                        "personal_information_notice", "");
                if (!notice.isEmpty()) hint(notice);
                // Already signed counts as a final result, so the pending state is cleared and
                // only the stored signer and time are shown.
                if (data.getBoolean("signed")) {
                    verifiedOriginalRead();
                    fact(card, "原签署姓名", text(data, "signed_name"));
                    fact(card, "原签署时间", text(data, "signed_at"));
                    hint("本账户已签署当前版本；签署不代表身份已获批或资产已支付。");
                    return;
                }
                if (attempt.unresolved()) {
                    hint("上次签署结果尚未确认，请先继续读取原签署状态，不重复签署。");
                    ui.add(content, ui.button("重新核对原签署",
                            false, this::load), 48);
                    reconcileAfterRead();
                    return;
                }
                LinkedHashMap<String, CheckBox> checks =
                        new LinkedHashMap<>();
                // Each consent needs a non-empty key and label and keys may not repeat; a
                // LinkedHashMap keeps the server order for display and for the consents object.
                for (int i = 0; i < required.length(); i++) {
                    JSONObject item = required.getJSONObject(i);
                    String itemKey = item.optString("key", "");
                    String label = item.optString("label", "");
                    if (itemKey.isEmpty() || label.isEmpty()
                            || checks.containsKey(itemKey)) {
                        throw new JSONException("invalid original consent");
                    }
                    checks.put(itemKey, consent(label));
                }
                // The four listed keys must be among the server's items; extra items are allowed
                // and are required to be ticked too.
                if (!checks.keySet().containsAll(Arrays.asList(
                        "independent", "no_guarantee", "real_orders", "privacy"))) {
                    throw new JSONException("original mandatory consents missing");
                }
                EditText name = input("本人实名认证姓名", false);
                EditText password = input("本人当前登录密码", true);
                ui.add(content, ui.button("本人确认并签署", true, () -> {
                    if (!current()) return;
                    try {
                        String signer = OriginalIdentityInput.name(
                                name.getText().toString());
                        String secret = password.getText().toString();
                        // The password is only checked for being non-empty here; name checks are
                        // done by OriginalIdentityInput.name, and any exception message is shown
                        // in the state line.
                        if (secret.isEmpty()) {
                            throw new IllegalArgumentException("请输入本人当前密码");
                        }
                        JSONObject consents = new JSONObject();
                        // Every box must be ticked; the consents object maps each key to true, for
                        // example four ticked boxes give four true entries.
                        for (Map.Entry<String, CheckBox> item : checks.entrySet()) {
                            if (!item.getValue().isChecked()) {
                                throw new IllegalArgumentException(
                                        "请自主逐项确认原协议条款");
                            }
                            consents.put(item.getKey(), true);
                        }
                        // The version and hash sent are the ones read and shown above, so the
                        // signature refers to exactly the displayed text; the receipt must echo
                        // all three values and carry a receipt id and signing time.
                        confirm("签署当前原协议？",
                                "将按当前正文、版本与逐项确认结果保存本人签署记录。",
                                () -> write("sign_business_agreement",
                                        fields("agreement_key", key,
                                                "agreement_version", version,
                                                "content_sha256", hash,
                                                "signed_name", signer,
                                                "password", secret,
                                                "consents",
                                                consents.toString(),
                                                "client_meta",
                                                "{\"platform\":\"android-native\"}"),
                                        agreementVerified, receipt -> {
                                    if (!key.equals(receipt.optString(
                                            "agreement_key"))
                                        || !version.equals(receipt.optString(
                                                "agreement_version"))
                                        || !hash.equals(receipt.optString(
                                                "content_sha256"))
                                        || receipt.optString("receipt_id", "")
                                                .isEmpty()
                                        || receipt.optString("signed_at", "")
                                                .isEmpty()) {
                                        throw new IllegalArgumentException(
                                                "signature receipt incomplete");
                                    }
                                }));
                    } catch (Exception rejected) {
                        state.setText(rejected.getMessage());
                    }
                }), 50);
            });
        }
    }

    /**
     * Shows the account's own real-name status and, only for no record or a rejected or failed
     * one, a form for name and ID number.
     */
    public static final class Realname extends Sensitive {
        private String before = "";

        @Override
        protected String title() {
            return "提交本人实名认证";
        }

        @Override
        protected void load() {
            if (!current()) return;
            beginRead();
            read("api_account_v3.php", "own_realname_status",
                    Collections.emptyMap(), data -> {
                // The status read must declare itself read-only with no approval or reward
                // performed, carry boolean task_done and status_conflict flags, and include a
                // record key even when it is null.
                if (!current()
                        || !Boolean.TRUE.equals(data.opt("read_only"))
                        || !Boolean.FALSE.equals(data.opt("approval_performed"))
                        || !Boolean.FALSE.equals(data.opt("reward_performed"))
                        || !(data.opt("task_done") instanceof Boolean)
                        || !(data.opt("status_conflict") instanceof Boolean)
                        || !data.has("record")) {
                    throw new JSONException("original realname state unavailable");
                }
                JSONObject record = data.optJSONObject("record");
                // A record that is present but not an object fails; a JSON null record means no
                // record yet.
                if (!data.isNull("record") && record == null) {
                    throw new JSONException("realname record malformed");
                }
                if (record != null) {
                    String id = record.optString("id", "");
                    String status = record.optString("status_raw", "");
                    // A record id must be 1 to 20 digits with no leading zero, so "0" or "012"
                    // fail, and its raw status must be non-empty.
                    if (!id.matches("[1-9][0-9]{0,19}") || status.isEmpty()) {
                        throw new JSONException("realname record identity/status absent");
                    }
                }
                String snapshot = record == null ? "none"
                        : record.toString();
                clear();
                // A conflict between the record and the task flag stops here with a link to the
                // status page, before any form can appear.
                if (data.getBoolean("status_conflict")) {
                    hint("原实名记录与任务标记不一致，请先提交反馈核对。");
                    nav(content, "查看本人原认证记录", null,
                            "realname-status", new Bundle());
                    return;
                }
                String status = record == null ? ""
                        : record.optString("status_raw", "");
                // An approved record or a done task counts as final, so the pending state is
                // cleared and no form is shown.
                if (status.equals("approved")
                        || data.getBoolean("task_done")) {
                    verifiedOriginalRead();
                    hint("本人原记录已通过，无需重复提交。");
                    return;
                }
                before = snapshot;
                if (attempt.unresolved()) {
                    hint("上次核验结果尚未确认，请继续读取原记录，不重复提交证件资料。");
                    ui.add(content, ui.button("重新读取原状态",
                            false, this::load), 48);
                    reconcileAfterRead();
                    return;
                }
                // Only an empty status or rejected, failed or pending_review get past this point;
                // any other value fails the read. For example "rejected" reaches the form, while
                // "pending_review" stops at the next check.
                if (!status.isEmpty() && !Arrays.asList(
                        "rejected", "failed", "pending_review")
                        .contains(status)) {
                    throw new JSONException("realname unknown status");
                }
                if (status.equals("pending_review")) {
                    hint("本人原认证待审核，请勿重复提交。");
                    return;
                }
                EditText name = input("本人真实姓名", false);
                EditText idNumber = input("18位身份证号码", false);
                // The ID field allows capital letters and is capped at 18 characters; full
                // validation is left to OriginalIdentityInput.idNumber.
                idNumber.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                idNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(18)});
                CheckBox consent = consent(
                        "我确认提交本人真实资料用于原实名认证核验");
                ui.add(content, ui.button("提交本人实名核验", true, () -> {
                    if (!current()) return;
                    try {
                        if (!consent.isChecked()) {
                            throw new IllegalArgumentException("请本人确认本次资料提交");
                        }
                        String real = OriginalIdentityInput.name(
                                name.getText().toString());
                        String id = OriginalIdentityInput.idNumber(
                                idNumber.getText().toString());
                        confirm("确认提交本人实名资料？",
                                "仅提交本人的姓名和身份证号码到原身份核验流程。",
                                () -> write("submit_realname_auth",
                                        fields("real_name", real,
                                                "id_card_number", id,
                                                "submission_mode",
                                                "aliyun_id2_meta"),
                                        realnameVerified, receipt -> {
                                    // Only a receipt with status approved passes; any other status
                                    // throws, so the message says the result is incomplete while
                                    // the attempt stays unresolved.
                                    if (!"approved".equals(
                                            receipt.optString("status"))) {
                                        throw new IllegalArgumentException(
                                                "unconfirmed realname result");
                                    }
                                }));
                    } catch (IllegalArgumentException rejected) {
                        state.setText(rejected.getMessage());
                    }
                }), 50);
            });
        }
    }

    /**
     * Shows the account's own operating partner applications and, when none is active and the
     * related agreement is signed, a form to submit a new pending application.
     */
    public static final class Apply extends Sensitive {
        @Override
        protected String title() {
            return "本人运营合伙人申请";
        }

        @Override
        protected void load() {
            if (!current()) return;
            beginRead();
            // Reads only the first page of the account's applications; before_id is sent as "0".
            read("api_account_v3.php", "own_role_applications",
                    fields("before_id", "0"), data -> {
                if (!current()
                        || !Boolean.TRUE.equals(data.opt("read_only"))
                        || !Boolean.FALSE.equals(data.opt("role_granted"))) {
                    throw new JSONException("own applications incomplete");
                }
                JSONArray rows = data.optJSONArray("items");
                // At most 30 rows are accepted, and has_more must be boolean because it decides
                // below whether this page covered the whole history.
                if (rows == null || rows.length() > 30
                        || !(data.opt("has_more") instanceof Boolean)) {
                    throw new JSONException("own applications page absent");
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Any operating_partner row in pending_review, approved or pending_payment
                    // counts as an existing application, so the pending state is cleared and no
                    // new form is offered.
                    if ("operating_partner".equals(
                            row.optString("role_key"))
                            && Arrays.asList(
                            "pending_review", "approved",
                            "pending_payment")
                            .contains(row.optString("status"))) {
                        verifiedOriginalRead();
                        clear();
                        hint("本人已有运营合伙人原申请，当前状态："
                                + status(row.optString("status"))
                                + "。不重复提交或付款。");
                        nav(content, "查看本人原申请", null,
                                "role-applications", new Bundle());
                        return;
                    }
                }
                if (attempt.unresolved()) {
                    clear();
                    hint("上次申请结果待核对，当前返回范围未确认对应原申请。不会自动再申请。");
                    ui.add(content, ui.button("重新读取原申请",
                            false, this::load), 48);
                    nav(content, "继续查看本人原申请历史", null,
                            "role-applications", new Bundle());
                    // The reconcile button is offered only when has_more is false, since a later
                    // page could still hold the earlier application.
                    if (!data.getBoolean("has_more")) reconcileAfterRead();
                    return;
                }
                // A second read runs only after the application check, and the form is offered
                // only when the partner agreement is signed; unsigned sends the user to the
                // signing page with that agreement key.
                read("api_app.php", "get_business_agreement",
                        fields("agreement_key", "operating_partner_agreement"),
                        agreement -> {
                    if (!current()
                            || !"operating_partner_agreement".equals(
                                    agreement.optString("key"))
                            || !(agreement.opt("signed") instanceof Boolean)
                            || agreement.optString("version", "").isEmpty()) {
                        throw new JSONException("partner agreement unavailable");
                    }
                    clear();
                    hint("这是运营合伙人责任单元待审申请，不是扣取9999张通用卡的热爱合伙人席位申请；本次不付款、不授予身份。");
                    if (!agreement.getBoolean("signed")) {
                        nav(content, "阅读并自主签署原运营协议", null,
                                "agreement-sign", args("agreement_key",
                                        "operating_partner_agreement"));
                        return;
                    }
                    Spinner responsibility = new Spinner(
                            RightsPalette.context(getActivity()));
                    // Position 0 is a placeholder, and positions 1 to 3 map to the values in the
                    // array below.
                    responsibility.setAdapter(new ArrayAdapter<>(
                            getActivity(), android.R.layout.simple_spinner_dropdown_item,
                            new String[]{"请选择责任单元", "客户", "区域", "项目"}));
                    ui.add(content, responsibility, 54);
                    EditText note = input("可投入的时间、经验或资源（10至500字）", false);
                    note.setSingleLine(false);
                    note.setMinLines(3);
                    // The filter caps input at 1000 characters; the stated 10 to 500 range is left
                    // to OriginalIdentityInput.note.
                    note.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(1000)});
                    CheckBox ready = consent(
                            "我本人确认提交该责任单元待审申请，当前不付款");
                    ui.add(content, ui.button("提交运营合伙人待审申请",
                            true, () -> {
                        if (!current()) return;
                        try {
                            int index = responsibility.getSelectedItemPosition();
                            // Index 0 (placeholder) or an unchecked box is refused; for example
                            // index 2 selects "region".
                            if (index < 1 || index > 3
                                    || !ready.isChecked()) {
                                throw new IllegalArgumentException(
                                        "请选择责任单元并本人确认");
                            }
                            String unit = OriginalIdentityInput.responsibility(
                                    new String[]{"", "customer",
                                            "region", "project"}[index]);
                            String capability = OriginalIdentityInput.note(
                                    note.getText().toString());
                            confirm("确认提交本人待审申请？",
                                    "提交后由原平台核验资格和责任单元，不代表已获批或已付款。",
                                    () -> write("submit_business_role_application",
                                            fields("role_key", "operating_partner",
                                                    "responsibility_type", unit,
                                                    "capability_note", capability),
                                            applicationVerified, receipt -> {
                                        // The receipt must carry an application id of 1 to 19
                                        // digits with no leading zero and status pending_review,
                                        // otherwise it is reported as incomplete.
                                        if (!receipt.optString(
                                                "application_id", "")
                                                .matches("[1-9][0-9]{0,18}")
                                            || !"pending_review".equals(
                                                receipt.optString("status"))) {
                                            throw new IllegalArgumentException(
                                                    "application receipt incomplete");
                                        }
                                    }));
                        } catch (IllegalArgumentException rejected) {
                            state.setText(rejected.getMessage());
                        }
                    }), 50);
                });
            });
        }
    }
}
