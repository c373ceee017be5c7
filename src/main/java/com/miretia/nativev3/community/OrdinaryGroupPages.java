/*
 * Builds the page that either creates an ordinary group from chosen friends or renames an existing
 * group, and keeps every step tied to the login it started under. The factory methods pick the
 * operation and can inject a repository; Editor then checks the repository's pending-operation
 * ledger, the server capability answer and, for rename, the group context before it shows any
 * form. Every asynchronous callback captures the current view generation and is dropped once
 * valid() fails for it, because load and conceal both bump that counter. After a submit the page
 * re-reads the ledger and shows a pending view, whose receipt or reconcile call resolves the
 * stored intent.
 */
package com.miretia.nativev3.community;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrdinaryGroupPages {
    private OrdinaryGroupPages() {
    }

    /**
     * Returns null for any unrecognised key so callers can try other page factories. The arguments
     * are copied, so the caller's Bundle is never changed. Only "ordinary-group-rename" maps to
     * the rename operation; both "create-group" and "ordinary-group-create" map to create.
     */
    public static Fragment create(String key, Bundle arguments) {
        if (!"create-group".equals(key) && !"ordinary-group-create".equals(key) && !"ordinary-group-rename".equals(key)) {
            return null;
        }
        Editor page = new Editor();
        Bundle next = arguments == null ? new Bundle() : new Bundle(arguments);
        next.putString("ordinary_operation", "ordinary-group-rename".equals(key) ? "rename" : "create");
        page.setArguments(next);
        return page;
    }

    /**
     * Only "create" or "rename" is accepted, and anything else throws before a fragment is built.
     * The cast to Editor holds because create always returns an Editor for the two keys used here.
     * A null repository fails fast through requireNonNull instead of falling back to the
     * activity-built repository.
     */
    public static Fragment createControlled(String operation, String groupId, OrdinaryGroupRepository repository) {
        if (!Arrays.asList("create", "rename").contains(operation)) {
            throw new IllegalArgumentException("Invalid ordinary group operation");
        }
        Fragment fragment = create(operation.equals("create") ? "ordinary-group-create" : "ordinary-group-rename", new Bundle());
        fragment.getArguments().putString("group_id", groupId);
        ((Editor) fragment).injected = Objects.requireNonNull(repository);
        return fragment;
    }

    /**
     * Lets the hosting activity supply the repository; onCreateView only consults it when nothing
     * was injected.
     */
    public interface Provider {
        OrdinaryGroupRepository ordinaryGroups();
    }

    public static final class Editor extends Fragment {
        /**
         * Maps user id to the display name shown in the list, so the selected strip can label
         * chosen friends after later pages load. Entries are added per page and are not removed
         * here.
         */
        private final Map<String, String> selectedNames = new HashMap<>();
        private Ui ui;
        private LinearLayout body;
        private LinearLayout form;
        private LinearLayout selectedStrip;
        private EditText name;
        private TextView status;
        private TextView complete;
        private Button more;
        /**
         * The repository the page actually uses; injected only records where it came from, and
         * both are cleared in onDestroyView.
         */
        private OrdinaryGroupRepository repository;
        private OrdinaryGroupRepository injected;
        private AlertDialog confirm;
        private String operation;
        private String group;
        /**
         * Keyset cursor for the friends list: the highest user id already accepted, starting at
         * "0".
         */
        private String cursor = "0";
        /**
         * Result message set after a receipt resolves; load paths show it again once the form is
         * rebuilt.
         */
        private String notice = "";
        private String uid;
        private String epoch;
        /**
         * Server-reported version of the current group name, sent with a rename so the change is
         * checked against the name that was shown.
         */
        private String nameHash;
        private OrdinaryGroupIntent pending;
        private boolean hasMore;
        private boolean busy;
        /**
         * seen holds every friend id already listed across pages and is used to reject duplicates;
         * selected keeps insertion order, which sets both the strip order and the member list in
         * the intent.
         */
        private final Set<String> seen = new HashSet<>(), selected = new LinkedHashSet<>();
        private boolean active;
        /**
         * Generation counter; each load and conceal increments it, so callbacks holding an older
         * value fail valid() and do nothing.
         */
        private int view;
        private boolean observing;
        /**
         * A session change hides all page state at once instead of letting the page act for a
         * different account.
         */
        private final SessionManager.Listener changed = () -> conceal("当前登录已变化，请返回重新打开。");

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // operation is read from arguments on every view creation; group defaults to "0" when
            // no id was given, which is the case for create.
            ui = new Ui(getActivity()); body = ui.col(); body.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(24)); body.setBackgroundColor(0xff111111); operation = getArguments().getString("ordinary_operation"); group = getArguments().getString("group_id", "0");
            LinearLayout header = NativeMessageUi.header(getActivity(), ui, operation.equals("create") ? "发起群聊" : "修改群名称");
            if (operation.equals("create")) {
                // For create, the header's third child is swapped for a "完成(n)" counter that opens
                // the confirm dialog.
                header.removeViewAt(2);
                complete = ui.text("完成(0)", 14, 0xffff6a00, true);
                complete.setGravity(Gravity.CENTER);
                // The lambda reads view when it is clicked, so it always checks against the newest
                // generation.
                complete.setOnClickListener(clicked -> ask(view));
                header.addView(complete, new LinearLayout.LayoutParams(ui.d(76), ui.d(48)));
            }
            ui.add(body, header, 52);
            if (operation.equals("create")) {
                EditText search = ui.field("搜索联系人", false, false);
                ui.add(body, search, 44);
                ui.gap(body, 12);
                selectedStrip = ui.row();
                selectedStrip.setGravity(Gravity.CENTER_VERTICAL);
                selectedStrip.setVisibility(View.GONE);
                ui.add(body, selectedStrip, 88);
                search.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                        if (form == null) {
                            return;
                        }
                        // The filter is trimmed and lowercased with Locale.ROOT, while row tags
                        // are compared unchanged. An empty filter shows every row, since every
                        // string contains "".
                        String filter = text.toString().trim().toLowerCase(Locale.ROOT);
                        for (int index = 0; index < form.getChildCount(); index++) {
                            View child = form.getChildAt(index);
                            // Only children tagged with a "select:" prefix are filtered; footers,
                            // rules and other children keep their visibility.
                            if (child.getTag() instanceof String && child.getTag().toString().startsWith("select:")) {
                                child.setVisibility(child.getTag().toString().contains(filter) ? View.VISIBLE : View.GONE);
                            }
                        }
                    }

                    @Override public void afterTextChanged(Editable text) {
                    }
                });
            }
            status = ui.status(body, "");
            form = NativeMessageUi.group(ui);
            ui.add(body, form, -2);
            // The repository is built once per view; uid and epoch are captured here so valid()
            // can later spot an account or epoch change inside the repository.
            if (repository == null) {
                if (injected == null && getActivity() instanceof Provider) {
                    injected = ((Provider) getActivity()).ordinaryGroups();
                }
                // The fallback repository is given a callback that posts each task to the main
                // looper, so work passed to it runs on the UI thread.
                repository = injected != null ? injected : new OrdinaryGroupRepository(host().runtime().storageContext(), host().runtime().sessions, host().runtime().api.socketClient(), work -> new Handler(Looper.getMainLooper()).post(work), false);
                uid = repository.uid();
                epoch = repository.epoch();
            }
            return ui.scroll(body);
        }

        @Override public void onResume() {
            super.onResume();
            active = true;
            // observing keeps the session listener from being added twice across repeated resumes.
            if (!observing) {
                repository.addListener(changed);
                observing = true;
            }
            load();
        }

        /**
         * Bumping view first makes every in-flight callback stale. The selection, the pending
         * intent, the name hash and any open dialog are dropped, so nothing from the old session
         * can be submitted. The listener stays registered.
         */
        private void conceal(String message) {
            active = false;
            view++;
            busy = false;
            pending = null;
            nameHash = null;
            selected.clear();
            seen.clear();
            if (confirm != null) {
                confirm.dismiss();
                confirm = null;
            }
            if (name != null) {
                name.setText("");
            }
            name = null;
            if (form != null) {
                form.removeAllViews();
            }
            if (status != null) {
                status.setText(message);
            }
        }

        /**
         * The listener is removed before close(). The finally block makes sure fields are cleared
         * and super runs even if close throws. Because injected is also cleared, a later
         * onCreateView gets a repository from the Provider again or builds a new one.
         */
        @Override public void onDestroyView() {
            conceal("");
            OrdinaryGroupRepository current = repository;
            if (observing && current != null) {
                current.removeListener(changed);
            }
            observing = false;
            try {
                if (current != null) {
                    current.close();
                }
            } finally {
                repository = null;
                injected = null;
                uid = null;
                epoch = null;
                body = null;
                form = null;
                status = null;
                ui = null;
                more = null;
                super.onDestroyView();
            }
        }

        /**
         * Pausing discards the selection and any partly entered name; onResume starts again
         * through load().
         */
        @Override public void onPause() {
            conceal("");
            super.onPause();
        }

        private MainActivity host() {
            return (MainActivity) getActivity();
        }

        /**
         * A callback counts only while the page is resumed and attached, its generation is
         * current, and the repository still reports the same uid and epoch captured at creation.
         * uid is checked for null first, and if repository is null the check stops before any
         * repository call.
         */
        private boolean valid(int expected) {
            return active && isAdded() && view == expected && repository != null && repository.current() && uid != null && uid.equals(repository.uid()) && epoch.equals(repository.epoch());
        }

        /**
         * Each call starts a new generation and clears the list, selection and cursor, so a retry
         * always pages from the start.
         */
        private void load() {
            final int current = ++view;
            busy = false;
            form.removeAllViews();
            seen.clear();
            selected.clear();
            cursor = "0";
            nameHash = null;
            if (!valid(current)) {
                status.setText("请从当前登录重新进入普通群操作。");
                return;
            }
            // If the ledger cannot be read, the page stops without drawing an editor, so no new
            // intent can be made over an unreadable record.
            try {
                pending = repository.pending();
            } catch (Exception ignored) {
                status.setText("原群操作账本无法读取，未覆盖任何记录。");
                return;
            }
            // An existing pending intent takes over the page, so nothing new is submitted until
            // the old one is settled.
            if (pending != null) {
                pendingView();
                return;
            }
            status.setText("正在核对原群操作权限…");
            repository.capabilities((response, error) -> {
                if (!valid(current)) {
                    return;
                }
                try {
                    // The capability answer must have the expected schema, belong to this uid and
                    // enable the chosen operation. Any failure, including missing keys, is turned
                    // into an exception and ends in the error message.
                    if (response == null || !"miretia-ordinary-group-cap-v1".equals(OrdinaryGroupProtocol.text(response, "schema")) || !uid.equals(OrdinaryGroupProtocol.text(response, "owner_uid")) || !OrdinaryGroupProtocol.bool(response, operation.equals("create") ? "create_enabled" : "rename_enabled")) {
                        throw new JSONException("capability unavailable");
                    }
                    if (operation.equals("create")) {
                        editor("", current);
                        page(current);
                    } else {
                        // For rename, the group context must match schema, owner, the exact group
                        // id string and rename_enabled before the old name is shown.
                        repository.context(GroupIntent.id(group), (groupContext, contextError) -> {
                            if (!valid(current)) {
                                return;
                            }
                            try {
                                if (groupContext == null || !"miretia-ordinary-group-context-v1".equals(OrdinaryGroupProtocol.text(groupContext, "schema")) || !uid.equals(OrdinaryGroupProtocol.text(groupContext, "owner_uid")) || !group.equals(OrdinaryGroupProtocol.text(groupContext, "group_id")) || !OrdinaryGroupProtocol.bool(groupContext, "rename_enabled")) {
                                    throw new JSONException("context");
                                }
                                String groupName = OrdinaryGroupProtocol.text(groupContext, "name");
                                nameHash = OrdinaryGroupProtocol.text(groupContext, "name_sha256");
                                // The name version is computed locally from the returned name and
                                // must equal the server's name_sha256, so the name shown and the
                                // version later sent always agree.
                                if (!OrdinaryGroupIntent.nameVersion(groupName).equals(nameHash)) {
                                    throw new JSONException("name version");
                                }
                                editor(groupName, current);
                                status.setText(notice);
                            } catch (Exception parse) {
                                status.setText(contextError == null || contextError.isEmpty() ? "仅当前唯一群主可修改原群名称，请重新读取。" : contextError);
                            }
                        });
                    }
                } catch (Exception parse) {
                    status.setText(error == null || error.isEmpty() ? "普通群操作尚未完成接入核验，本次未提交。" : error);
                }
            });
        }

        /**
         * In create mode the name field is made but not added to the form; it only gives the
         * confirm dialog its starting text and lets ask() get past its null check.
         */
        private void editor(String initial, int current) {
            name = ui.field(operation.equals("create") ? "群名称（可留空）" : "新的群名称", false, false);
            name.setText(initial);
            name.setSingleLine(true);
            if (operation.equals("rename")) {
                ui.add(form, name, 52);
            }
            if (operation.equals("rename")) {
                ui.add(form, ui.button("核对并保存群名称", true, () -> ask(current)), 48);
            }
        }

        /**
         * busy stops a second page request while one is in flight; load and conceal reset it.
         */
        private void page(int current) {
            if (!valid(current) || busy) {
                return;
            }
            busy = true;
            repository.friends(cursor, (response, error) -> {
                if (!valid(current)) {
                    return;
                }
                busy = false;
                try {
                    if (response == null || !"miretia-ordinary-group-friends-v1".equals(OrdinaryGroupProtocol.text(response, "schema")) || !uid.equals(OrdinaryGroupProtocol.text(response, "owner_uid"))) {
                        throw new JSONException("friends");
                    }
                    JSONArray items = response.getJSONArray("items");
                    // A page holds at most 50 items, and a full page of exactly 50 is required
                    // whenever has_more is true.
                    if (items.length() > 50) {
                        throw new JSONException("page size");
                    }
                    View oldFooter = form.findViewWithTag("ordinary-footer");
                    if (oldFooter != null) {
                        form.removeView(oldFooter);
                    }
                    // Ids must rise strictly above the cursor and above each other, must not be
                    // the user's own id and must not repeat an earlier page. For example, with
                    // cursor "0", ids 12, 40, 41 are accepted, while 40 followed by 40 or 12 is
                    // rejected. Non-numeric ids throw NumberFormatException, which the catch below
                    // handles too.
                    long previous = Long.parseLong(cursor);
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        String userId = GroupIntent.id(OrdinaryGroupProtocol.text(item, "user_id"));
                        if (userId.equals(uid) || seen.contains(userId) || Long.parseLong(userId) <= previous) {
                            throw new JSONException("friend order");
                        }
                        previous = Long.parseLong(userId);
                        seen.add(userId);
                        // display_name may be a string or JSON null; null or empty falls back to
                        // "UID " plus the id, and any other type rejects the page.
                        Object rawName = item.get("display_name");
                        if (rawName != JSONObject.NULL && !(rawName instanceof String)) {
                            throw new JSONException("friend name");
                        }
                        String display = rawName instanceof String && !((String) rawName).isEmpty() ? (String) rawName : "UID " + userId;
                        CheckBox choice = new CheckBox(getActivity());
                        selectedNames.put(userId, display);
                        choice.setText(display);
                        choice.setMinHeight(ui.d(52));
                        choice.setOnCheckedChangeListener((button, checked) -> {
                            // A change while the page is stale or busy is undone by re-checking
                            // the box to match selected. The nested call then finds the state
                            // already consistent.
                            if (!valid(current) || busy) {
                                choice.setChecked(selected.contains(userId));
                                return;
                            }
                            if (checked) {
                                // Selection is capped at 100. Unchecking the box here re-enters
                                // this listener with checked false, which removes an id that is
                                // not present and is harmless.
                                if (selected.size() >= 100) {
                                    choice.setChecked(false);
                                    status.setText("每次最多选择100位好友。");
                                } else {
                                    selected.add(userId);
                                }
                            } else {
                                selected.remove(userId);
                            }
                            refreshSelected();
                        });
                        ui.add(form, NativeMessageUi.selectionRow(getActivity(), ui, choice, display, userId, () -> valid(current)), 68);
                        NativeMessageUi.rule(ui, form, 96);
                    }
                    // With has_more, next_cursor must equal the last id on this page. Example: a
                    // page ending at 905 must give next_cursor 905, which becomes the next
                    // request's cursor. On the last page the key must be present and JSON null; if
                    // it is missing, get throws and the page is rejected.
                    hasMore = OrdinaryGroupProtocol.bool(response, "has_more");
                    if (hasMore) {
                        String next = GroupIntent.id(OrdinaryGroupProtocol.text(response, "next_cursor"));
                        if (items.length() != 50 || Long.parseLong(next) != previous) {
                            throw new JSONException("cursor");
                        }
                        cursor = next;
                    } else if (response.get("next_cursor") != JSONObject.NULL) {
                        throw new JSONException("terminal cursor");
                    }
                    // The footer is tagged so the next page can remove it before adding rows,
                    // which keeps it last in the form.
                    LinearLayout footer = ui.col();
                    footer.setTag("ordinary-footer");
                    if (hasMore) {
                        ui.add(footer, ui.button("继续加载好友", false, () -> page(current)), 48);
                    }
                    if (seen.isEmpty()) {
                        ui.add(footer, ui.text("暂无可选当前好友。请先添加好友，再创建普通群聊。", 14, 0xff909090, false), -2);
                    } else if (complete != null) {
                        complete.setEnabled(true);
                    }
                    ui.add(form, footer, -2);
                    status.setText(notice);
                } catch (Exception parse) {
                    selected.clear();
                    form.removeAllViews();
                    name = null;
                    status.setText(error == null || error.isEmpty() ? "好友名单未完整核对，请重新读取。" : error);
                    ui.add(form, ui.button("重新读取", false, this::load), 48);
                }
            });
        }

        /**
         * The counter always shows the full selection size, but the strip shows at most the first
         * five chosen friends in selection order.
         */
        private void refreshSelected() {
            if (complete != null) {
                complete.setText("完成(" + selected.size() + ")");
            }
            if (selectedStrip == null) {
                return;
            }
            selectedStrip.removeAllViews();
            selectedStrip.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
            int visible = 0;
            // Avatars capture the generation at build time, so avatar work started for an old
            // strip stops once the page reloads.
            final int owner = view;
            for (String userId : selected) {
                if (visible++ >= 5) {
                    break;
                }
                LinearLayout profile = ui.col();
                profile.setGravity(Gravity.CENTER);
                View avatar = getActivity() instanceof MainActivity ? NativeMessageUi.contactAvatar(host(), ui, userId, () -> valid(owner)) : ui.icon("person", 24, 0xff909090);
                profile.addView(avatar, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
                TextView selectedName = ui.text(selectedNames.getOrDefault(userId, ""), 11, 0xffd6d6d6, false);
                selectedName.setSingleLine(true);
                selectedName.setGravity(Gravity.CENTER);
                ui.add(profile, selectedName, 24);
                selectedStrip.addView(profile, new LinearLayout.LayoutParams(0, ui.d(76), 1));
            }
        }

        /**
         * Nothing opens while a request is running, an intent is pending or the form was torn
         * down; create also needs at least one friend.
         */
        private void ask(int current) {
            if (!valid(current) || busy || pending != null || name == null) {
                return;
            }
            if (operation.equals("create") && selected.isEmpty()) {
                status.setText("请选择联系人");
                return;
            }
            final EditText confirmName = ui.field("群名称（可留空）", false, false);
            confirmName.setText(name.getText());
            confirm = new AlertDialog.Builder(getActivity()).setTitle(operation.equals("create") ? "创建群聊" : "修改群名称").setMessage(operation.equals("create") ? "与选中的" + selected.size() + "位好友建立群聊。" : "保存前会再次核对群主与原名称版本。").setView(confirmName).setNegativeButton("取消", null).setPositiveButton("确认", null).create();
            // The positive button's handler is set after the dialog is shown, so a click does not
            // close the dialog by itself. If building the intent throws, the dialog stays open and
            // shows the field error.
            confirm.setOnShowListener(dialog -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                if (!valid(current) || busy) {
                    return;
                }
                try {
                    // Each confirm makes a new "gop_" id from a random UUID with hyphens removed.
                    // Create sends an empty name hash and the selected members; rename sends the
                    // stored name hash and no members.
                    OrdinaryGroupIntent created = new OrdinaryGroupIntent(uid, epoch, "gop_" + UUID.randomUUID().toString().replace("-", ""), operation, group, confirmName.getText().toString(), operation.equals("rename") ? nameHash : "", operation.equals("create") ? new ArrayList<>(selected) : Collections.emptyList());
                    name.setText(confirmName.getText());
                    confirm.dismiss();
                    confirm = null;
                    busy = true;
                    try {
                        // busy stays true until the submit callback runs. Meanwhile the ledger is
                        // re-read at once, so the pending view appears while the request is in
                        // flight.
                        repository.submit(created, (value, error) -> {
                            if (!valid(current)) {
                                return;
                            }
                            busy = false;
                            showPendingAfterSubmit(error);
                        });
                        pending = repository.pending();
                        pendingView();
                    } catch (Exception ledgerUnknown) {
                        busy = false;
                        showPendingAfterSubmit("原操作结果待核对，请先核对原编号。");
                    }
                } catch (Exception invalid) {
                    confirmName.setError("请核对群名称与联系人");
                }
            }));
            confirm.show();
            PageTheme.dialog(confirm);
        }

        /**
         * When the ledger now holds the intent, the page shows the pending view and asks for its
         * receipt; busy has already been cleared by both callers, so receipt() does not return
         * early.
         */
        private void showPendingAfterSubmit(String error) {
            try {
                pending = repository.pending();
                if (pending == null) {
                    status.setText(error == null || error.isEmpty() ? "未取得可核对的原操作，尚未认定完成。" : error);
                    return;
                }
                pendingView();
                receipt(false);
            } catch (Exception unavailable) {
                status.setText("本机原操作需要核对，未认定完成，也未创建新编号。");
            }
        }

        /**
         * The pending view replaces the editor and clears the selection, so the only actions left
         * are to check the original request or, if it never left the device, to abandon it.
         */
        private void pendingView() {
            if (!active || pending == null) {
                return;
            }
            selected.clear();
            seen.clear();
            if (name != null) {
                name.setText("");
            }
            name = null;
            form.removeAllViews();
            status.setText("原群操作结果待核对，未重复提交。");
            ui.add(form, ui.text("核对原编号；若服务器尚未执行，将结束原请求并阻止迟到执行。不会重新建群或再次改名。", 13, 0xff909090, false), -2);
            ui.add(form, ui.button("核对并结束原请求", true, () -> receipt(true)), 48);
            try {
                // The abandon option appears only when the repository says the intent is unsent.
                // After abandoning, the page reloads from scratch; if abandoning fails, the
                // pending intent is kept.
                if (repository.unsent(pending)) {
                    ui.add(form, ui.button("放弃本机未发送操作", false, () -> {
                        if (!active || busy) {
                            return;
                        }
                        try {
                            repository.abandonUnsent(pending);
                            pending = null;
                            load();
                        } catch (Exception unknown) {
                            status.setText("原操作可能已进入提交，请核对原请求。");
                        }
                    }), 48);
                }
            } catch (Exception unknown) {
                status.setText("原请求账本无法核对，请保留本机数据。");
            }
        }

        /**
         * closeOnly uses reconcile, which the on-screen text describes as ending the original
         * request; otherwise only the receipt is fetched. Both share the same completion.
         */
        private void receipt(boolean closeOnly) {
            if (!active || busy || pending == null) {
                return;
            }
            OrdinaryGroupIntent current = pending;
            // The callback is tied to the generation at call time. If it is dropped as stale, busy
            // is reset by the load or conceal that made it stale.
            final int ownerView = view;
            busy = true;
            OrdinaryGroupRepository.Completion done = (response, error) -> {
                if (!valid(ownerView)) {
                    return;
                }
                busy = false;
                try {
                    if (response == null) {
                        throw new JSONException("missing receipt");
                    }
                    JSONObject record = OrdinaryGroupProtocol.query(current, response);
                    // If no matching record is found, pending is left as it is, so a missing
                    // receipt is never treated as "not executed".
                    if (record == null) {
                        status.setText("未查到原回执，不能据此认定未执行；请核对并结束原请求。");
                        return;
                    }
                    // The record is resolved in the ledger before pending is cleared, and the
                    // notice then depends on a rejected outcome or on current_group_verified.
                    repository.resolve(current, record);
                    pending = null;
                    notice = "rejected".equals(record.getString("outcome")) ? "原请求已核对并结束，本次没有创建或改名。" : OrdinaryGroupProtocol.bool(response, "current_group_verified") ? "原操作已提交，当前群名称已重新读取核对。" : "原操作已提交；当前群身份或名称已变化，请返回群列表核对。";
                    form.removeAllViews();
                    status.setText(notice);
                    ui.add(form, ui.button("返回群列表核对", true, () -> getFragmentManager().popBackStack()), 48);
                } catch (Exception parse) {
                    status.setText(error == null || error.isEmpty() ? "原回执尚未完整匹配，请保留原编号继续核对。" : error);
                }
            };
            if (closeOnly) {
                repository.reconcile(current, done);
            } else {
                repository.receipt(current, done);
            }
        }
    }
}
