package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.MessageMenuLease;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.PendingMessageLease;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OutboxPolicy;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen fragment. Work posted off the UI thread captures the session stamp and chat entry
 * first, and its result is dropped when either is no longer current.
 */
public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {

    /**
     * A typed media message remembered for the message menu. It keeps the page revision and a SHA
     * of the history row it was built from, so pruneMessageSelections can drop it once that row
     * changes or disappears.
     */
    private static final class MenuImage {
        final OwnMessageHistory.Message message;
        final String revision;
        final String rowFingerprint;

        MenuImage(OwnMessageHistory.Message message, String revision, JSONObject row) {
            this.message = message;
            this.revision = revision;
            rowFingerprint = ImageMessageSource.sha(row.toString());
        }
    }

    private int generation;
    private String type;
    private long target;
    private Ui ui;
    private TextView status;
    private AccountMessageCache cache;
    private String ownerUid;
    private SessionManager.Capture ownerSession;
    private SessionManager ownerSessions;
    private AccountHistoryVisibility visibility;
    private LocalHiddenMessages hidden;
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();
    private final LinkedHashMap<String, AccountOutbox.Item> pendingImmediate =
            new LinkedHashMap<>();
    private int viewEntryGeneration;
    private boolean foreground;
    private boolean scopeBlocked;
    private AlertDialog messageConfirmDialog;
    private AlertDialog messageMenuDialog;
    private ChatMessageForward messageForward;
    private MessageMenuLease messageMenuLease;
    private final Map<String, View> pendingViews = new HashMap<>();
    private final Map<String, String> pendingViewStates = new HashMap<>();
    private volatile long pendingSnapshotRun;
    private boolean pendingSnapshotLoading;
    private AlertDialog pendingDialog;
    private PendingMessageLease pendingDialogLease;

    private View pendingBubble(
            AccountOutbox.Item item, JSONObject row, boolean close, boolean socket) {
        boolean waiting = runtime().waitingMessages.isSending(item.clientId);
        // Attempted items count as unsettled unless accepted, or unless in "sending" state while
        // waitingMessages still reports them as sending.
        boolean unsettled = !item.neverAttempted
                && (!"sending".equals(item.state) || !waiting)
                && !"accepted".equals(item.state);
        boolean rejected = "rejected".equals(item.state);
        String msgType = row.optString("msg_type");
        // Status precedence: recalled, then never attempted with no socket, then never attempted
        // while reconnecting, then rejected, then unsettled. An empty result means accepted or
        // still sending.
        String statusText = close
                ? "\u5df2\u64a4\u56de"
                : item.neverAttempted && !socket
                ? "\u7b49\u5f85\u7f51\u7edc"
                : item.neverAttempted && runtime().waitingMessages.reconnecting()
                ? "\u6b63\u5728\u91cd\u8fde"
                : rejected
                ? "\u53d1\u9001\u5931\u8d25\uff0c\u8f7b\u70b9\u91cd\u8bd5"
                : unsettled
                ? "\u53d1\u9001\u672a\u5b8c\u6210\uff0c\u8f7b\u70b9\u91cd\u8bd5"
                : "";
        boolean publicCard = "public_live_card".equals(msgType);
        // Cache key for the built bubble. When state, remote id and status text all match the last
        // render, the cached view is returned and nothing else here is reapplied.
        String viewState = item.state + "/" + item.remoteId + "/" + statusText;
        if (viewState.equals(pendingViewStates.get(item.clientId))) {
            return pendingViews.get(item.clientId);
        }
        LinearLayout line = ui.row();
        line.setGravity(Gravity.TOP);
        LinearLayout body = ui.col();
        body.setGravity(Gravity.END);
        String preview = close ? "\u6d88\u606f\u5df2\u64a4\u56de"
                : "text".equals(msgType) ? row.optString("content")
                : "live".equals(msgType)
                ? "\u7fa4\u76f4\u64ad\u5361\u7247"
                : publicCard ? "\u516c\u5f00\u76f4\u64ad\u5361\u7247" : mediaLabel(msgType);
        TextView message = ui.text(preview, 17, 0xFF111111, false);
        message.setTag("outgoing-pending");
        message.setContentDescription(preview + "\uff0c"
                + (statusText.isEmpty()
                ? "accepted".equals(item.state)
                ? "\u670d\u52a1\u5668\u5df2\u63a5\u6536" : "\u53d1\u9001\u4e2d"
                : statusText));
        message.setMaxWidth(ui.d(260));
        message.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
        message.setBackground(ui.bg(0xFFFFC184, 6, false));
        LinearLayout pending = ui.row();
        pending.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        View indicator;
        if (!unsettled && !rejected) {
            indicator = new ProgressBar(
                    getActivity(), null, android.R.attr.progressBarStyleSmall);
        } else {
            TextView failure = ui.text("!", 18, 0xFFFF8F8F, true);
            failure.setGravity(Gravity.CENTER);
            failure.setContentDescription("\u53d1\u9001\u672a\u5b8c\u6210\uff0c\u8f7b\u70b9\u91cd\u8bd5");
            indicator = failure;
        }
        // The progress spinner is 18x18 and the failure mark is 32x40.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ui.d(!unsettled && !rejected ? 18 : 32),
                ui.d(unsettled || rejected ? 40 : 18));
        iconParams.rightMargin = ui.d(8);
        // A recalled bubble gets no indicator.
        if (!close) pending.addView(indicator, iconParams);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = ui.d(5);
        pending.addView(message, messageParams);
        body.addView(pending);
        // Dismissable items get a long-press menu, and failed ones also open it on tap with retry.
        // Otherwise an unsettled item retries on tap through a query.
        if (!close && OutboxPolicy.canDismissPending(msgType, item.state, item.remoteId)) {
            View.OnLongClickListener menu = view -> {
                showPendingActions(item, msgType, false);
                return true;
            };
            message.setOnLongClickListener(menu);
            indicator.setOnLongClickListener(menu);
            if (unsettled || rejected) {
                indicator.setContentDescription("\u53d1\u9001\u5931\u8d25\uff0c\u67e5\u770b\u64cd\u4f5c");
                indicator.setOnClickListener(view -> showPendingActions(item, msgType, true));
                message.setOnClickListener(view -> showPendingActions(item, msgType, true));
            }
        } else if (unsettled && !close) {
            View.OnClickListener retry = view -> {
                PendingMessageLease lease = pendingSelection(item);
                if (lease != null) queryPendingSelected(lease);
            };
            message.setOnClickListener(retry);
            indicator.setOnClickListener(retry);
        }
        body.setPadding(0, 0, 0, ui.d(14));
        line.addView(body, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        PublicAvatarView own = new PublicAvatarView(getActivity(), ui, 4);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                ui.d(40), ui.d(40));
        avatarParams.leftMargin = ui.d(8);
        line.addView(own, avatarParams);
        MessagingStyle.messageAvatar(
                host(), own, ownerUid, avatarCurrent(viewEntryGeneration));
        pendingViewStates.put(item.clientId, viewState);
        pendingViews.put(item.clientId, line);
        return line;
    }

    private void showPendingActions(AccountOutbox.Item rendered, String type, boolean retry) {
        // Only one pending dialog and lease are open at a time.
        closePendingDialog();
        PendingMessageLease lease = pendingSelection(rendered);
        // Nothing is shown unless the lease still resolves to a live outbox item.
        if (lease == null || resolvePending(lease) == null) return;
        pendingDialogLease = lease;
        String[] labels = retry
                ? new String[]{"\u91cd\u8bd5", "\u4ece\u672c\u673a\u79fb\u9664"}
                : new String[]{"\u4ece\u672c\u673a\u79fb\u9664"};
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(labels, (ignored, which) -> {
                    // Clearing these before acting means the dismissal that follows a choice fails
                    // the check in the dismiss listener.
                    pendingDialog = null;
                    pendingDialogLease = null;
                    if (retry && which == 0) {
                        // Live cards are re-queried rather than resent.
                        if ("live".equals(type) || "public_live_card".equals(type)) {
                            queryPendingSelected(lease);
                        } else {
                            sendPendingSelected(lease);
                        }
                    } else {
                        dismissPendingSelected(lease);
                    }
                })
                .create();
        pendingDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // Only the dialog that is still current may close, so an older dialog's dismissal
            // cannot tear down a newer one.
            if (pendingDialog == dialog) closePendingDialog();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void dismissPendingSelected(PendingMessageLease lease) {
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        AccountOutbox outbox = runtime().outbox();
        // Fields are copied on the UI thread, because the background task and its callback must
        // not read fields that may have changed.
        SessionManager stamps = ownerSessions;
        SessionManager.Capture stamp = ownerSession;
        Activity activity = getActivity();
        int entry = generation;
        // The lease is closed before the disk work, so the item cannot be selected again
        // meanwhile.
        lease.close();
        try {
            runtime().chatPersistDisk.execute(() -> {
                // Skip the work if the owner session changed after the task was queued.
                if (!stamps.current(stamp)) return;
                boolean removed = false;
                try {
                    removed = outbox.dismissPendingMessage(item.clientId, item.body);
                } catch (Exception ignored) {}
                boolean result = removed;
                activity.runOnUiThread(() -> {
                    // The result is discarded if the chat was re-entered since the task was
                    // queued.
                    if (!chatEntryCurrent(entry)) return;
                    if (result) {
                        // The run counter moves on and the local snapshot is edited directly. The
                        // removed item's cached view and state are forgotten too.
                        pendingSnapshotRun++;
                        pendingSnapshotLoading = false;
                        pendingImmediate.remove(item.clientId);
                        List<AccountOutbox.Item> next = new ArrayList<>(pendingSnapshot);
                        next.removeIf(candidate -> item.clientId.equals(candidate.clientId));
                        pendingSnapshot = Collections.unmodifiableList(next);
                        pendingViews.remove(item.clientId);
                        pendingViewStates.remove(item.clientId);
                        status.setText("");
                        renderMessages();
                    }
                    refreshPendingSnapshot(true);
                    // On failure, reread so the list matches storage again.
                    if (!result) read(false, false);
                });
            });
        } catch (RejectedExecutionException busy) {
            status.setText("\u6682\u65f6\u65e0\u6cd5\u79fb\u9664\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21");
        }
    }

    /**
     * Each field is cleared before its dialog or lease is closed, so callbacks fired by that close
     * see nothing left to close.
     */
    private void closeMessageMenus() {
        MessageMenuLease menuLease = messageMenuLease;
        messageMenuLease = null;
        if (menuLease != null) menuLease.close();
        AlertDialog menu = messageMenuDialog;
        AlertDialog confirm = messageConfirmDialog;
        messageConfirmDialog = null;
        messageMenuDialog = null;
        if (menu != null) menu.dismiss();
        if (confirm != null) confirm.dismiss();
        ChatMessageForward forward = messageForward;
        messageForward = null;
        if (forward != null) forward.close();
    }

    private JSONObject resolveMessageMenu(MessageMenuLease lease) {
        // Only the currently open menu's lease can resolve.
        if (lease == null || lease != messageMenuLease) return null;
        try {
            SessionManager stamps = ownerSessions;
            SessionManager.Capture stamp = stamps == null ? null : stamps.capture();
            JSONObject row = history.get(lease.id);
            // Writable requires a present row that is visible, not hidden locally, not recalled,
            // in "normal" status and in this conversation.
            boolean writable = row != null && visibility != null
                    && visibility.visible(lease.id)
                    && hidden != null && !hidden.contains(lease.id)
                    && cache != null
                    && !cache.isRecalled(type, target, lease.id)
                    && "normal".equals(row.optString("status"))
                    && NewImRepository.matchesConversation(row, type, target);
            // The lease compares the owner stamp, entry generation, conversation, id, row text and
            // fragment state against what it captured.
            boolean sameOwner = stamp != null && activeOwner()
                    && lease.accepts(stamp.stamp.uid, stamp.stamp.generation,
                    generation, type, Long.toString(target), lease.id,
                    row == null ? null : row.toString(),
                    isAdded() && getActivity() != null, foreground, scopeBlocked,
                    writable);
            if (sameOwner) return row;
            // Any mismatch or failure closes every message menu.
            closeMessageMenus();
            return null;
        } catch (Exception failure) {
            closeMessageMenus();
            return null;
        }
    }

    private void pruneMessageSelections() {
        // Drop entries whose row is gone or whose JSON text hashes differently now.
        typedMenuImages.entrySet().removeIf(entry -> {
            JSONObject current = history.get(entry.getKey());
            return current == null
                    || !entry.getValue().rowFingerprint
                    .equals(ImageMessageSource.sha(current.toString()));
        });
        MessageMenuLease menu = messageMenuLease;
        // Revalidation closes the menu if its row no longer passes.
        if (menu != null) resolveMessageMenu(menu);
        PendingMessageLease pending = pendingDialogLease;
        if (pending != null && resolvePending(pending) == null) closePendingDialog();
    }

    private static void cacheMediaDescriptor(
            JSONObject row, OwnMessageHistory.Message message, String revision) throws Exception {
        // Only these four media types carry a cached projection and revision.
        if (Arrays.asList("image", "video", "voice", "audio").contains(message.type)) {
            row.put("_media_projection", message.cacheProjection())
                    .put("_media_revision", revision);
        }
    }

    private void enrichCachedImageGeometry(List<JSONObject> rows, boolean retain) {
        for (JSONObject row : rows) {
            try {
                if (!"image".equals(row.optString("msg_type"))
                        || row.optJSONObject("_media_projection") == null) continue;
                OwnMessageHistory.Message metadata = OwnMessageHistory.cachedMedia(
                        row.getJSONObject("_media_projection"), ownerUid, type,
                        Long.toString(target));
                // The projection must agree with the row's id, content and size, or the row is
                // skipped.
                if (!metadata.id.equals(messageId(row))
                        || !metadata.content.equals(row.optString("content"))
                        || !metadata.size.equals(row.optString("size"))) continue;
                // The key binds geometry to owner uid, session generation, conversation, message
                // fields and revision. A non-numeric duration throws here, and the row is skipped.
                String key = "chat-image-geometry-v1:" + ImageMessageSource.selectOriginal(
                        ownerSession.stamp.uid, ownerSession.stamp.generation, type,
                        Long.toString(target), metadata.id, metadata.sender,
                        metadata.receiver, metadata.type, metadata.content,
                        metadata.thumb, Integer.parseInt(metadata.duration),
                        metadata.size, metadata.status, metadata.createdAt,
                        row.optString("_media_revision"), metadata.rawType,
                        metadata.rawContentSha).cacheIdentity();
                byte[] data = null;
                try {
                    // retain selects get over peek.
                    data = retain
                            ? runtime().mediaCache.get(ownerSession, key)
                            : runtime().mediaCache.peek(ownerSession, key);
                    if (data == null) continue;
                    // Cached geometry is two ints: width, then height.
                    if (data.length == 8) {
                        ByteBuffer value = ByteBuffer.wrap(data);
                        int width = value.getInt();
                        int height = value.getInt();
                        // If the layout rejects these dimensions it throws, and the row gets no
                        // geometry.
                        MediaThumbnailLayout.of(width, height);
                        row.put("_image_width", width).put("_image_height", height);
                    }
                } finally {
                    // The buffer is zeroed on every path once it was read, including skips.
                    if (data != null) Arrays.fill(data, (byte) 0);
                }
            } catch (Exception ignored) {}
        }
    }

    private void restoreCachedMediaDescriptors() {
        // Descriptors are only restored for the active, unblocked owner.
        if (!activeOwner() || scopeBlocked) return;
        for (JSONObject row : renderedRows()) {
            try {
                String id = messageId(row);
                // Existing entries are kept. Only visible rows in "normal" status are considered.
                if (typedMenuImages.containsKey(id)
                        || !visibility.visible(id)
                        || !"normal".equals(row.optString("status"))) continue;
                JSONObject descriptor = row.optJSONObject("_media_projection");
                String revision = row.optString("_media_revision");
                // The revision must be 64 lowercase hex digits.
                if (descriptor == null || !revision.matches("[a-f0-9]{64}")) continue;
                OwnMessageHistory.Message message = OwnMessageHistory.cachedMedia(
                        descriptor, ownerUid, type, Long.toString(target));
                // Every field of the cached message must match the row before it is trusted for
                // the menu.
                if (message.id.equals(id)
                        && message.sender.equals(row.optString("sender_id"))
                        && message.receiver.equals(row.optString("receiver_id"))
                        && message.type.equals(row.optString("msg_type"))
                        && message.content.equals(row.optString("content"))
                        && message.createdAt.equals(row.optString("created_at"))
                        && message.size.equals(row.optString("size"))
                        && message.duration.equals(row.optString("duration"))) {
                    typedMenuImages.put(id, new MenuImage(message, revision, row));
                }
            } catch (Exception ignored) {}
        }
    }

    private void rememberMenuImages(
            OwnMessageHistory.Page ownPage, JSONArray rendered, boolean replay)
            throws Exception {
        // Entries from any other page revision are dropped first.
        typedMenuImages.entrySet().removeIf(entry ->
                !ownPage.revision.equals(entry.getValue().revision));
        Set<String> renderedIds = new HashSet<>();
        for (int i = 0; i < rendered.length(); i++) renderedIds.add(messageId(
                rendered.getJSONObject(i)));
        for (OwnMessageHistory.Message message : ownPage.messages) {
            JSONObject row = history.get(message.id);
            // Only messages that were both rendered and are still in history are kept.
            if (!renderedIds.contains(message.id) || row == null) continue;
            if ("image".equals(message.type) || "voice".equals(message.type)
                    || "audio".equals(message.type) || "video".equals(message.type)) {
                typedMenuImages.put(message.id, new MenuImage(
                        message, ownPage.revision, row));
            }
        }
        // Then prune against current rows and revalidate any open dialog.
        pruneMessageSelections();
    }
}
