/*
 * Keeps up to 12 locally pending voice-message rows for one conversation, keyed by local id in
 * insertion order, and builds outgoing bubbles for them. update() merges progress bundles.
 * restore() rebuilds rows from saved voice drafts and the send journal on a background thread.
 * forgetVisible() drops rows whose message is already in the loaded list. views() builds row views
 * and drops rows that the shared media-send queue already tracks. Most entry points check
 * current() and call `changed` so the caller can redraw, and revision counts updates so a restore
 * that finishes after a newer update is discarded.
 */
package com.miretia.nativev3.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatMediaSendJournal;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ChatVoicePending implements AutoCloseable {
    private final MainActivity host;
    private final Ui ui;
    private final SessionManager.Capture owner;
    private final String type, target;
    private final BooleanSupplier visible;
    private final Runnable changed;
    private final LinkedHashMap<String, Bundle> rows = new LinkedHashMap<>();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean closed;
    private int revision;

    ChatVoicePending(MainActivity host, String type, long target,
            BooleanSupplier visible, Runnable changed) {
        this.host = host;
        this.ui = new Ui(host);
        this.type = type;
        // Held as a decimal string for the draft store and journal, and parsed back to a long for
        // mediaSends calls.
        this.target = Long.toString(target);
        this.visible = visible;
        this.changed = changed;
        owner = host.runtime().sessions.capture();
    }

    private boolean current() {
        return !closed && owner != null && host.runtime().sessions.current(owner)
                && visible.getAsBoolean();
    }

    /**
     * Ignores bundles without a local id. A different row carrying the same draft key is replaced
     * by this one. A managed send is removed here, since the media-send queue then owns it.
     */
    void update(Bundle bundle) {
        if (!current()) return;
        String localId = bundle.getString("local_id", "");
        if (localId.isEmpty()) return;
        revision++;
        String draft = bundle.getString("draft_key", "");
        if (!draft.isEmpty()) {
            rows.entrySet().removeIf(item -> !item.getKey().equals(localId)
                    && draft.equals(item.getValue().getString("draft_key")));
        }
        if (bundle.getBoolean("managed_send")) {
            rows.remove(localId);
            changed.run();
            return;
        }
        // The bundle is copied. Re-putting an existing key keeps its original position in the map,
        // so when a 13th distinct id arrives, the first id inserted is evicted, even if it was
        // updated recently.
        rows.put(localId, new Bundle(bundle));
        while (rows.size() > 12) rows.remove(rows.keySet().iterator().next());
        changed.run();
        // A finished send without a draft is removed after 5 seconds, unless by then its row has
        // gained a draft key.
        if (draft.isEmpty() && bundle.getBoolean("terminal")) {
            main.postDelayed(() -> {
                if (current() && rows.get(localId) != null
                        && rows.get(localId).getString("draft_key", "").isEmpty()) {
                    rows.remove(localId);
                    changed.run();
                }
            }, 5000);
        }
    }

    /**
     * The revision is captured now, so any update() or close() before the background read finishes
     * causes the result to be dropped.
     */
    void restore() {
        if (!current()) return;
        int generation = revision;
        try { io.execute(() -> {
            List<Bundle> restored = new ArrayList<>();
            try {
                ChatMediaDraftStore drafts = new ChatMediaDraftStore(
                        host.runtime().storageContext(), owner.stamp.uid, type, target);
                ChatMediaSendJournal journal = new ChatMediaSendJournal(
                        host.runtime().storageContext(), host.runtime().sessions, type, target);
                // Only voice drafts are restored, each marked terminal with the draft key as its
                // local id. Archived journal operations are skipped. A draft whose journal lookup
                // throws is still restored, as not attempted.
                for (ChatMediaDraftStore.Draft draft : drafts.drafts()) {
                    if (!draft.type.equals("voice")) continue;
                    Bundle bundle = new Bundle();
                    bundle.putString("local_id", draft.key);
                    bundle.putString("draft_key", draft.key);
                    bundle.putInt("duration_ms", draft.durationMillis);
                    bundle.putString("label", "语音未发送，轻点发送");
                    bundle.putBoolean("terminal", true);
                    try {
                        ChatMediaSendJournal.Operation operation = journal.get(draft.key);
                        if (operation.archived) continue;
                        bundle.putString("message_key", operation.imKey);
                        bundle.putString("remote_id", operation.ackId);
                        // Drafts that reached upload or IM send get the retry label and are
                        // resubmitted as soon as the result lands on the main thread.
                        if (operation.imAttempted || operation.uploadAttempted) {
                            bundle.putBoolean("attempted", true);
                            bundle.putString("label", "语音未发送，轻点重试");
                        }
                    } catch (Exception ignored) {}
                    restored.add(bundle);
                }
            } catch (Exception ignored) {}
            main.post(() -> {
                if (!current() || generation != revision) return;
                for (Bundle bundle : restored) {
                    if (bundle.getBoolean("attempted")) {
                        host.runtime().mediaSends.submit(type, Long.parseLong(target),
                                "voice", bundle.getString("draft_key"), null);
                    }
                    boolean active = false;
                    for (ChatMediaSends.Row send :
                            host.runtime().mediaSends.rows(type, Long.parseLong(target))) {
                        if (send.key.equals(bundle.getString("draft_key"))) {
                            active = true;
                            break;
                        }
                    }
                    // A restored row is added only if the send queue has no row with its draft key
                    // and no row already exists with the same local id.
                    if (!active) rows.putIfAbsent(bundle.getString("local_id"), bundle);
                }
                changed.run();
            });
        }); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * A row is dropped when its remote id (not empty or "0") appears in remoteIds, or when its
     * message key equals the client_msg_id of a loaded message. Unlike update(), this neither
     * checks current() nor calls changed.
     */
    void forgetVisible(Map<String, JSONObject> messages, Set<String> remoteIds) {
        rows.entrySet().removeIf(item -> {
            Bundle bundle = item.getValue();
            String remoteId = bundle.getString("remote_id", "");
            if (!remoteId.isEmpty() && !remoteId.equals("0") && remoteIds.contains(remoteId)) {
                return true;
            }
            String key = bundle.getString("message_key", "");
            if (key.isEmpty()) return false;
            for (String id : remoteIds) {
                JSONObject message = messages.get(id);
                if (message != null && key.equals(message.optString("client_msg_id"))) {
                    return true;
                }
            }
            return false;
        });
    }

    boolean containsMessage(String messageKey) {
        for (Bundle bundle : rows.values()) {
            if (messageKey.equals(bundle.getString("message_key", ""))) return true;
        }
        return false;
    }

    /**
     * Rows whose draft key the send queue lists are removed from the map for good, not just
     * hidden.
     */
    List<View> views() {
        List<View> result = new ArrayList<>();
        if (!current()) return result;
        Set<String> active = new HashSet<>();
        for (ChatMediaSends.Row send :
                host.runtime().mediaSends.rows(type, Long.parseLong(target))) {
            active.add(send.key);
        }
        rows.entrySet().removeIf(item ->
                active.contains(item.getValue().getString("draft_key", "")));
        for (Bundle bundle : rows.values()) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP | Gravity.END);
            row.setPadding(ui.d(8), ui.d(4), 0, ui.d(10));
            LinearLayout column = ui.col();
            column.setGravity(Gravity.END);
            LinearLayout bubble = ui.row();
            bubble.setGravity(Gravity.CENTER_VERTICAL);
            bubble.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
            bubble.setBackground(ui.bg(0xFFFFC184, 6, false));
            int duration = bundle.getInt("duration_ms");
            // Duration is rounded up to whole seconds, so 1500 ms shows 2″. The width is 85 dp
            // plus 2 dp per second, capped at 220: 30 s gives 145 dp and 70 s is capped at 220. A
            // zero duration shows the generic label.
            bubble.addView(ui.text(duration > 0 ? ")))  "
                    + Math.max(1, (duration + 999) / 1000) + "″" : ")))  语音",
                    17, 0xFF111111, false), new LinearLayout.LayoutParams(
                    ui.d(Math.min(220, 85 + Math.max(0, duration / 1000) * 2)),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            column.addView(bubble);
            LinearLayout metrics = ui.row();
            metrics.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // A spinner is shown while the send is running and a warning mark once it has ended
            // unverified. A verified row shows neither.
            if (!bundle.getBoolean("terminal")) {
                metrics.addView(new ProgressBar(
                        host, null, android.R.attr.progressBarStyleSmall),
                        new LinearLayout.LayoutParams(ui.d(18), ui.d(18)));
            } else if (!bundle.getBoolean("verified")) {
                TextView warning = ui.text("!", 18, 0xFFFF8F8F, true);
                warning.setGravity(Gravity.CENTER);
                metrics.addView(warning, new LinearLayout.LayoutParams(ui.d(28), ui.d(40)));
            }
            LinearLayout.LayoutParams metricParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            metricParams.rightMargin = ui.d(8);
            row.addView(metrics, metricParams);
            row.addView(column, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            PublicAvatarView avatar = new PublicAvatarView(host, ui, 4);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    ui.d(40), ui.d(40));
            avatarParams.leftMargin = ui.d(8);
            row.addView(avatar, avatarParams);
            MessagingStyle.messageAvatar(host, avatar, owner.stamp.uid, this::current);
            String draft = bundle.getString("draft_key", "");
            // Tapping resubmits the draft. When the send completes, every row with that draft key
            // is removed.
            if (bundle.getBoolean("terminal") && !bundle.getBoolean("verified")
                    && !draft.isEmpty()) {
                row.setOnClickListener(view -> {
                    if (!current()) return;
                    host.runtime().mediaSends.submit(type, Long.parseLong(target),
                            "voice", draft, () -> {
                        if (!current()) return;
                        rows.entrySet().removeIf(item -> draft.equals(
                                item.getValue().getString("draft_key", "")));
                        changed.run();
                    });
                });
            }
            // The tag lets callers find this row by its local id. The content description falls
            // back to a default label when none is set.
            row.setContentDescription("语音，" + bundle.getString("label", "发送中"));
            row.setTag("local-voice-" + bundle.getString("local_id"));
            result.add(row);
        }
        return result;
    }

    @Override
    public void close() {
        // Bumping revision discards any restore still running. Its later post is also stopped by
        // the closed check in current().
        closed = true;
        revision++;
        main.removeCallbacksAndMessages(null);
        rows.clear();
        io.shutdown();
    }
}
