/*
 * Builds the settings page for a one-to-one chat with one target user: a header, a profile row,
 * entries for note and history search, pin and mute switches stored in local conversation
 * preferences, and a local-only clear action. The signed-in session is captured when the view is
 * created. Every click, toggle and async callback then checks current(), so nothing acts once that
 * session changes, the fragment pauses or the view goes away. A generation counter is bumped at
 * those same points so late profile responses are dropped. Clearing runs on the chat disk executor
 * and reports back through the feedback line on the UI thread.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class PrivateChatSettingsFragment extends Fragment
        implements SessionManager.Listener {
    private static final int PAPER = 0xff111111;
    private static final int ACCENT = 0xffff6a00;
    private MainActivity host;
    private NativeRuntime runtime;
    private SessionManager.Capture owner;
    private Ui ui;
    private LinearLayout root;
    private PublicAvatarView avatar;
    private TextView name;
    private TextView note;
    private TextView feedback;
    private AlertDialog dialog;
    /**
     * Target user id, read back from the "uid" argument; always positive after create().
     */
    private long target;
    /**
     * Bumped on pause, destroy, session change and each profile() call, so a profile response is
     * applied only if no bump happened since its request.
     */
    private int generation;
    /**
     * False from pause, view destruction or a session change until onResume finds the captured
     * session still current.
     */
    private boolean active;
    /**
     * Set on the UI thread while a clear is scheduled or running, so a second clear is not
     * started.
     */
    private boolean clearing;

    /**
     * Rejects ids of zero or below and stores the id under "uid", which onCreateView reads back.
     */
    public static PrivateChatSettingsFragment create(long target) {
        if (target <= 0) throw new IllegalArgumentException();
        PrivateChatSettingsFragment fragment = new PrivateChatSettingsFragment();
        Bundle arguments = new Bundle(); arguments.putLong("uid", target);
        fragment.setArguments(arguments); return fragment;
    }

    /**
     * Gate for every user action and async result: the fragment must be active and attached, and
     * the session captured at creation must still be the runtime's current one.
     */
    private boolean current() {
        return active && isAdded() && owner != null && runtime.sessions.current(owner);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                       Bundle saved) {
        // The session is captured once here. Later checks compare against this capture, so
        // switching accounts invalidates the page instead of retargeting it.
        host = (MainActivity) getActivity(); runtime = host.runtime();
        owner = runtime.sessions.capture(); target = getArguments().getLong("uid");
        // Listener registration is paired with removeListener in onDestroyView.
        ui = new Ui(host); active = true; runtime.sessions.addListener(this);
        root = ui.col(); root.setBackgroundColor(PAPER);
        root.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        LinearLayout bar = ui.row();
        TextView back = ui.icon("left", 23, 0xffd6d6d6); back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回"); back.setFocusable(true);
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        NativeMessageUi.interactive(ui, back, PAPER, 12, "返回");
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (current()) { NativeMessageUi.dismissKeyboard(host); getFragmentManager().popBackStack(); }
            }
        }); bar.addView(back, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
        TextView title = ui.text("聊天设置", 17, 0xffd6d6d6, true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        // An empty spacer as wide as the back button keeps the weighted title centred.
        bar.addView(new View(host), new LinearLayout.LayoutParams(ui.d(44), 1));
        ui.add(root, bar, 48);
        feedback = ui.text("", 12, 0xff909090, false); feedback.setVisibility(View.GONE);
        ui.add(root, feedback, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With no session, an invalid target or the user's own uid (string compare, so uid "42"
        // matches target 42) only the header and a notice are built. avatar, name and note stay
        // null, which is why onResume checks name first.
        if (owner == null || target <= 0 || owner.stamp.uid.equals(Long.toString(target))) {
            say("请从聊天页面进入设置"); return NativeMessageUi.page(ui, root);
        }
        LinearLayout profile = ui.row(); profile.setPadding(ui.d(14), ui.d(16), ui.d(14), ui.d(18));
        profile.setBackground(ui.bg(0xff181818, 14, false));
        avatar = new PublicAvatarView(host, ui, 24);
        // Target id 2 gets the app's own icon and does not wait for a loaded avatar.
        if (target == 2) avatar.loadAppIcon();
        profile.addView(avatar, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        // Shows "UID <id>" until profile() gets a non-empty remote name.
        name = ui.text("UID " + target, 17, 0xffd6d6d6, true); name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nr = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nr.leftMargin = ui.d(12); profile.addView(name, nr);
        TextView chevron = ui.icon("right", 18, 0xff909090);
        profile.addView(chevron, new LinearLayout.LayoutParams(ui.d(22), ui.d(44)));
        profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (current()) host.show(ImPublicProfileFragment.create(target), true); }
        });
        ui.add(root, profile, LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(root, 12);
        LinearLayout first = card();
        // entry() returns its label view, kept as note so profile() can write the alias into it.
        note = entry(first, "备注与分组", "person", new Runnable() {
            public void run() { if (current()) host.show(ContactNoteFragment.create(target), true); }
        });
        rule(first);
        entry(first, "查找聊天记录", "search", new Runnable() { public void run() {
            if (current()) host.show(ConversationHistorySearchFragment.create("private", target, name.getText().toString()),
                    true);
        }});
        ui.add(root, first, -2); ui.gap(root, 12);
        LinearLayout second = card();
        // If the preferences cannot be opened or read, the whole card shows one notice line
        // instead of both switches.
        try {
            ConversationPreferences p = prefs();
            // The last toggle argument picks what a change saves: false saves pin, true saves
            // mute.
            toggle(second, "置顶聊天", p.pinned("private", target), false); rule(second);
            toggle(second, "消息免打扰", p.muted("private", target), true);
        } catch (Exception e) {
            ui.add(second, ui.text("本机设置暂不可读取，请保留应用数据后重试", 13, 0xff909090, false), 52);
        }
        ui.add(root, second, -2); ui.gap(root, 12);
        LinearLayout danger = card();
        entry(danger, "仅清理本机记录", "trash", new Runnable() { public void run() { confirmClear(); } });
        ui.add(root, danger, -2);
        // Runs only after every view exists, because profile() writes into note, name and avatar.
        profile(); return NativeMessageUi.page(ui, root);
    }

    /**
     * A new preferences object is made per call, scoped to the captured owner's uid. Its
     * exceptions go to callers, which show fallback text.
     */
    private ConversationPreferences prefs() throws Exception {
        return new ConversationPreferences(runtime.storageContext(), owner.stamp.uid);
    }

    private LinearLayout card() {
        LinearLayout card = ui.col(); card.setPadding(ui.d(14), 0, ui.d(12), 0);
        card.setBackground(ui.bg(0xff181818, 14, false)); return card;
    }

    private void rule(LinearLayout parent) {
        View line = new View(host); line.setBackgroundColor(0xff222222);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        p.leftMargin = ui.d(34); parent.addView(line, p);
    }

    /**
     * Builds a tappable row with icon, label and chevron. The click runs the action only while
     * current(), and the clear label is tinted red.
     */
    private TextView entry(LinearLayout parent, String label, String icon, final Runnable action) {
        LinearLayout row = ui.row();
        row.addView(ui.icon(icon, 22, 0xffd6d6d6), new LinearLayout.LayoutParams(ui.d(24), ui.d(44)));
        TextView view = ui.text(label, 16, label.equals("仅清理本机记录") ? 0xffff8f8f : 0xffd6d6d6, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = ui.d(10); row.addView(view, tp);
        row.addView(ui.icon("right", 17, 0xff909090), new LinearLayout.LayoutParams(ui.d(20), ui.d(44)));
        NativeMessageUi.interactive(ui, row, 0xff181818, 10, label);
        row.setPadding(0, ui.d(8), 0, ui.d(8));
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) { if (current()) action.run(); }
        });
        row.setMinimumHeight(ui.d(56)); ui.add(parent, row, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }

    private void toggle(LinearLayout parent, final String label, boolean on,
                        final boolean muted) {
        final Switch sw = new Switch(host); sw.setText(label); sw.setTextSize(15);
        sw.setTextColor(0xffd6d6d6); sw.setChecked(on); sw.setContentDescription(label);
        // ColorStateList takes the first matching state set, so the disabled entry comes before
        // checked. A disabled switch keeps the grey thumb even when checked.
        sw.setThumbTintList(new android.content.res.ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_checked},
                new int[0]}, new int[]{0xff737982, 0xffffffff, 0xff909090}));
        sw.setTrackTintList(new android.content.res.ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, 0xff222222}));
        ui.add(parent, sw, 52);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!current()) return;
                try {
                    if (muted) prefs().setMuted("private", target, checked);
                    else prefs().setPinned("private", target, checked);
                } catch (Exception e) {
                    // The listener is detached before reverting, so the revert does not try to
                    // save again. The switch then stays disabled, so it cannot drift further from
                    // what is stored.
                    sw.setOnCheckedChangeListener(null); sw.setChecked(!checked);
                    sw.setEnabled(false); say("设置未能保存，请重试");
                }
            }
        });
    }

    /**
     * Shows the local alias first, then asks the server for the display name and avatar. Both
     * steps are skipped once the page is not current.
     */
    private void profile() {
        if (!current()) return;
        try {
            String alias = prefs().note(target);
            // An empty alias leaves the plain label; for example, alias "Al" shows "备注 · Al".
            note.setText(alias.isEmpty() ? "备注与分组" : "备注 · " + alias);
            note.setSingleLine(true); note.setEllipsize(android.text.TextUtils.TruncateAt.END);
        } catch (Exception ignored) { say("本机备注暂不可读取"); }
        // The request is tagged with the new generation, and a response arriving after any later
        // bump is ignored.
        final int ask = ++generation;
        runtime.dashboard.post("api_app.php", "get_user_profile_by_uid",
                Collections.singletonMap("target_user_id", Long.toString(target)),
                result -> {
                    if (!current() || ask != generation
                            || result.status != LegacyApiClient.Status.SUCCESS
                            || result.data == null) return;
                    JSONObject user = result.data.optJSONObject("user");
                    // Accepts the user either nested under "user" or as the data object itself.
                    if (user == null) user = result.data;
                    // A response whose id is not the target is ignored.
                    if (!Long.toString(target).equals(user.optString("id"))) return;
                    // display_name wins over name, and an empty string results if both are null or
                    // absent; JSONObject.isNull is true for missing keys.
                    String label = user.isNull("display_name")
                            ? (user.isNull("name") ? "" : user.optString("name", ""))
                            : user.optString("display_name", "");
                    // An empty label keeps the current text, such as "UID 7".
                    if (!label.isEmpty()) name.setText(MessagingStyle.identityName(
                            Long.toString(target), label));
                    // The avatar load gets current() as its check, so it can stop once the page is
                    // no longer current.
                    avatar.loadIdentity(runtime.api.socketClient(), Long.toString(target),
                            user.optString("avatar"), this::current);
                });
    }

    /**
     * No dialog opens while a clear is running. The dialog is stored so pause, view destruction
     * and a session change can dismiss it.
     */
    private void confirmClear() {
        if (!current() || clearing) return;
        dialog = new AlertDialog.Builder(host).setTitle("仅清理本机聊天记录？")
                .setMessage("只清理这台手机上的聊天记录。对方记录和未发送的消息会保留。")
                .setNegativeButton("取消", null).setPositiveButton("清理", new DialogInterface.OnClickListener() {
                    // clearLocal repeats the current() and clearing checks, since the state may
                    // change while the dialog is open.
                    public void onClick(DialogInterface d, int w) { clearLocal(); }
                }).create(); dialog.show(); PageTheme.dialog(dialog);
    }

    private void clearLocal() {
        if (!current() || clearing) return;
        // Capturing owner as before lets the worker and the completion check the same session the
        // user confirmed on.
        clearing = true; final SessionManager.Capture before = owner;
        final AccountMessageCache cache = runtime.messageCache(); say("正在清理…");
        try {
        runtime.chatDisk.execute(new Runnable() { public void run() {
            String result;
            try {
                // The session is checked again on the worker before reading and before hiding. A
                // switch in between throws and ends in the generic failure message.
                if (!runtime.sessions.current(before)) throw new IllegalStateException();
                // Reads at most one cached message, whose id becomes the hide cutoff.
                List<org.json.JSONObject> page = cache.read("private", target, "0", 1);
                if (page.isEmpty()) result = "没有本机已保存的聊天记录需要清理";
                else {
                    String cutoff = MessageId.positive(page.get(0).get("id"));
                    if (!runtime.sessions.current(before)) throw new IllegalStateException();
                    // Hide up to the newest cached message first, so the chat stays cleared even if the cache wipe fails.
                    new LocalHiddenMessages(runtime.storageContext(), before.stamp.uid,
                            "private", target).hideThrough(cutoff);
                    // The partial-result text is set first and replaced only if the cache wipe
                    // succeeds. A failed wipe is swallowed, so messages already hidden stay
                    // hidden.
                    result = "旧聊天已在本机隐藏，缓存清理未完成，可重试";
                    try {
                        cache.clearScopeMessages("private", target);
                        result = "已清理本机聊天记录";
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) { result = "清理失败，请稍后重试"; }
            final String message = result;
            host.runOnUiThread(new Runnable() { public void run() {
                // clearing is reset in every case, but the result is shown only if both the page
                // and the captured session are still current.
                clearing = false; if (current() && runtime.sessions.current(before)) say(message);
            }});
        }});
        } catch (RejectedExecutionException e) { clearing = false; say("清理稍后可重试"); }
    }

    /**
     * Does nothing before the feedback view exists, and an empty value hides the line.
     */
    private void say(String value) {
        if (feedback != null) {
            feedback.setText(value); feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When the session moves away from the captured one, the page stops, pending profile results
     * and the dialog are dropped, and all views are removed so nothing from the old session stays
     * on screen.
     */
    @Override public void changed() {
        if (owner != null && !runtime.sessions.current(owner)) {
            active = false; ++generation; if (dialog != null) dialog.dismiss();
            if (root != null) root.removeAllViews();
        }
    }

    @Override public void onPause() {
        // Bumping generation here makes a profile response that lands while paused get dropped.
        active = false; ++generation; if (dialog != null) dialog.dismiss(); super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // The page reactivates only if the captured session is still current, and reloads the
        // profile only if the full page was built.
        if (owner != null && runtime.sessions.current(owner)) {
            active = true; if (name != null) profile();
        }
    }

    @Override public void onDestroyView() {
        active = false; ++generation; if (dialog != null) dialog.dismiss();
        // Pairs with addListener in onCreateView so the runtime stops calling a fragment without a
        // view.
        runtime.sessions.removeListener(this); super.onDestroyView();
    }
}
