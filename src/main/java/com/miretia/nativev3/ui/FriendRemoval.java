/*
 * Removes an ordinary friend by posting "delete_friend" and checking "friend_status" on the legacy
 * API, in two ways. bind wires an existing button that stays hidden until a status check reports
 * friendship; it then confirms, deletes and re-checks status. confirm shows a standalone dialog
 * that deletes and then verifies that neither side still lists the other, offering a retry or a
 * re-check until that holds. Every reply is dropped once the session captured at the start is no
 * longer current or the caller's active supplier returns false; bind's replies are also dropped
 * once its Binding is closed.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Shared ordinary-friend removal dialog and refresh contract. */
final class FriendRemoval {
    /**
     * Handle returned by bind. Closing it makes every pending callback of that binding return
     * early and dismisses its confirmation dialog if one is open.
     */
    static final class Binding implements AutoCloseable {
        AlertDialog dialog;
        boolean closed;

        @Override
        public void close() {
            // Set before dismissing, so callbacks arriving afterwards see the binding as closed.
            closed = true;
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
    }

    static Binding bind(MainActivity activity, long targetUid,
                        Button button, BooleanSupplier active) {
        Binding binding = new Binding();
        SessionManager.Capture capture = activity.runtime().sessions.capture();
        // No session, or the target is the signed-in user (uid 42 against stamp uid "42"), returns
        // an unwired binding and leaves the button as it was.
        if (capture == null || capture.stamp.uid.equals(Long.toString(targetUid))) return binding;
        // Kept hidden until friend_status confirms friendship, so a non-friend never sees the
        // delete action.
        button.setVisibility(View.GONE);
        Runnable refresh = () -> activity.runtime().api.post("api_new_im.php", "friend_status",
                Collections.singletonMap("target_uid", Long.toString(targetUid)), result -> {
            // Ignores the reply if the binding closed, the page went inactive, the session
            // changed, the call failed, or the reply is for another uid.
            if (binding.closed || !active.getAsBoolean() || !activity.runtime().sessions.current(capture)
                    || result.status != LegacyApiClient.Status.SUCCESS || result.data == null
                    || result.data.optLong("target_uid") != targetUid) return;
            // Message snapshots are invalidated only once the friendship is reported gone.
            if (!result.data.optBoolean("is_friend")) activity.runtime().dashboard.invalidateMessageSnapshots();
            button.setVisibility(result.data.optBoolean("is_friend") ? View.VISIBLE : View.GONE);
            // Restores the enabled state and label after a delete left them disabled with progress
            // text.
            button.setEnabled(true);
            button.setText("删除好友");
        });
        button.setOnClickListener(v -> {
            if (binding.closed || !active.getAsBoolean() || !activity.runtime().sessions.current(capture)) return;
            // Kept in the binding so close() can dismiss it.
            binding.dialog = new AlertDialog.Builder(activity).setTitle("删除好友？")
                    .setMessage("删除后，你们将从彼此的通讯录移除。已有聊天记录保留。")
                    .setNegativeButton("取消", null).setPositiveButton("删除", (d, which) -> {
                        // Checked again because the dialog may have stayed open while the page or
                        // session changed.
                        if (binding.closed || !active.getAsBoolean()
                                || !activity.runtime().sessions.current(capture)) return;
                        button.setEnabled(false);
                        button.setText("正在处理…");
                        activity.runtime().api.post("api_new_im.php", "delete_friend",
                                Collections.singletonMap("target_uid", Long.toString(targetUid)), result -> {
                            if (binding.closed || !active.getAsBoolean() || !activity.runtime().sessions.current(capture)) return;
                            // The label reports whether the server accepted the request, but in
                            // both cases refresh decides the final visibility.
                            button.setText(result.status == LegacyApiClient.Status.SUCCESS
                                    ? "正在核对…" : "结果待核对，请刷新资料");
                            refresh.run();
                        });
                    }).show();
        });
        refresh.run();
        return binding;
    }

    /**
     * Returns null without showing anything when there is no session, the page is inactive or
     * targetUid is not positive. The caller's refresh runs only after a verified two-sided
     * removal.
     */
    static AlertDialog confirm(MainActivity activity, long targetUid,
                               BooleanSupplier active, Runnable refresh) {
        SessionManager.Capture capture = activity.runtime().sessions.capture();
        if (capture == null || !active.getAsBoolean() || targetUid <= 0) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("删除好友？")
                .setMessage("删除后，你们将从彼此的通讯录移除。已有聊天记录保留。")
                .setNegativeButton("取消", null).setPositiveButton("删除", null).create();
        // One-element array so the lambdas can change it; true means the next positive tap only
        // re-runs the status check instead of deleting again.
        boolean[] reverify = {false};
        Runnable verify = () -> activity.runtime().api.post("api_new_im.php", "friend_status",
                Collections.singletonMap("target_uid", Long.toString(targetUid)), result -> {
                    if (!activity.runtime().sessions.current(capture)) return;
                    // Both flags must be real JSON booleans, so a reply missing one counts as
                    // unconfirmed rather than defaulting to false.
                    boolean valid = result.status == LegacyApiClient.Status.SUCCESS
                            && result.data != null && result.data.optLong("target_uid") == targetUid
                            && result.data.opt("is_friend") instanceof Boolean
                            && result.data.opt("peer_is_friend") instanceof Boolean;
                    // Settled only if neither side lists the other; is_friend false with
                    // peer_is_friend true is still unsettled and offers "重新删除".
                    boolean settled = valid
                            && !result.data.optBoolean("is_friend")
                            && !result.data.optBoolean("peer_is_friend");
                    // Invalidation happens even when the page is no longer active.
                    if (settled) activity.runtime().dashboard.invalidateMessageSnapshots();
                    if (!active.getAsBoolean()) { dialog.dismiss(); return; }
                    if (settled) {
                        dialog.dismiss();
                        refresh.run();
                        return;
                    }
                    // A dialog the user already cancelled is not updated.
                    if (!dialog.isShowing()) return;
                    // Valid but unsettled means the next tap deletes again; an invalid reply means
                    // it only re-checks.
                    reverify[0] = !valid;
                    dialog.setMessage(valid ? "好友关系仍存在，可重新删除。"
                            : "删除结果尚未确认，可重新核对好友关系。");
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setText(valid ? "重新删除" : "重新核对");
                    positive.setEnabled(true);
                });
        // Replacing the positive listener after show keeps the dialog open on tap, which it needs
        // for showing progress and retry states.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!active.getAsBoolean() || !activity.runtime().sessions.current(capture)) {
                dialog.dismiss();
                return;
            }
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(false);
            if (reverify[0]) {
                button.setText("正在核对…");
                verify.run();
                return;
            }
            // Set before posting, so a further tap re-checks instead of deleting again unless
            // verify later clears it.
            reverify[0] = true;
            button.setText("正在删除…");
            activity.runtime().api.post("api_new_im.php", "delete_friend",
                    Collections.singletonMap("target_uid", Long.toString(targetUid)),
                    result -> {
                        // The delete reply's status is ignored; verify alone decides the outcome.
                        if (!activity.runtime().sessions.current(capture)) return;
                        verify.run();
                    });
        }));
        dialog.show();
        PageTheme.dialog(dialog);
        return dialog;
    }
}
