package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.miretia.nativev3.domain.MessageMenuLease;
import com.miretia.nativev3.domain.PendingMessageLease;
import com.miretia.nativev3.im.ChatWindowPolicy;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.PeerAvailability;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
    private static final String ARG_LIVE_PAYLOAD = "selected_group_live";
    private static final String ARG_LIVE_VIEWER = "selected_group_live_viewer";
    private static final int PACKET = 8;
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private String type, name, ownerUid;
    private long target;
    private SessionManager.Capture ownerSession;
    private int generation, viewEntryGeneration;
    private AccountMessageCache cache;
    private LocalHiddenMessages hidden;
    private OriginalMessageReadRepository proofs;
    private Ui ui;
    private TextView status;
    private View onlineDot;
    private OnlineNameView onlineTitle;
    private PeerAvailability callAvailability;
    private boolean directoryPeerOnline;
    private GroupLivePanel groupLivePanel;
    private boolean groupLiveManual;
    private boolean groupLiveIntentHandled;
    private boolean groupSendBlocked;
    private boolean scopeBlocked;
    private boolean foreground;
    private boolean packetsReady;
    private boolean recalling;
    private boolean querying;
    private AlertDialog messageConfirmDialog;
    private AlertDialog pendingDialog;
    private PendingMessageLease pendingDialogLease;

    private void confirmMessageAction(MessageMenuLease lease, boolean recall) {
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        // Only the owner's own non-system messages may be recalled; otherwise the menus close.
        if (recall && (!ownerUid.equals(item.optString("sender_id"))
                || "system".equals(item.optString("msg_type")))) {
            closeMessageMenus();
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(recall ? "撤回这条消息？" : "只在这台手机隐藏这条消息，不影响对方。")
                .setNegativeButton("取消", (d, w) -> closeMessageMenus())
                .setPositiveButton(recall ? "确认撤回" : "本机隐藏",
                        (d, w) -> {
                    // Cleared before acting so the dismiss that follows this click leaves the
                    // menus to the recall or hide path below, which closes them itself.
                    messageConfirmDialog = null;
                    // The message may have been recalled, hidden or rerendered while the dialog
                    // was open, so the lease is checked again before acting.
                    if (resolveMessageMenu(lease) == null) return;
                    if (recall) recallSelected(lease);
                    else {
                        try {
                            hidden.hide(lease.id);
                            closeMessageMenus();
                            renderMessages();
                        } catch (Exception e) {
                            closeMessageMenus();
                            status.setText("本机隐藏未能安全保存");
                        }
                    }
                }).create();
        messageConfirmDialog = dialog;
        dialog.setOnDismissListener(d -> {
            // Only the dialog still registered closes the menus, so a dismissed older dialog
            // cannot tear down menus that a newer one relies on.
            if (messageConfirmDialog == dialog) closeMessageMenus();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void recallSelected(MessageMenuLease lease) {
        if (recalling || querying) return;
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        if (!ownerUid.equals(item.optString("sender_id"))
                || "system".equals(item.optString("msg_type"))) {
            closeMessageMenus();
            return;
        }
        String id = lease.id;
        // Only ids that pass the legacy check go to this endpoint. Others get a status message
        // instead.
        if (!MessageId.legacySigned(id, false)) {
            closeMessageMenus();
            status.setText("此消息需新版撤回通道，请先核对原状态。");
            return;
        }
        // The recall intent is stored locally before the request, so an unknown write result can
        // later be checked against it. If storing fails, nothing is sent.
        try {
            cache.recallIntent(type, target, id);
        } catch (Exception e) {
            closeMessageMenus();
            status.setText("本机未能保留原撤回编号，当前没有提交");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("conv_type", type);
        params.put("target_id", Long.toString(target));
        // group_id repeats the target for groups and is "0" for private chats, the same rule that
        // pendingBodyScope enforces.
        params.put("group_id", type.equals("group") ? Long.toString(target) : "0");
        params.put("msg_id", id);
        int token = generation; recalling = true;
        runtime().api.post("api_new_im.php", "recall_message", params, result -> {
            // Responses from an earlier generation or another owner are dropped.
            if (!isAdded() || !foreground || token != generation || !activeOwner()) return;
            // Must be cleared before queryOriginalSelected below, which returns at once while a
            // recall is in flight.
            recalling = false;
            if (result.status == LegacyApiClient.Status.SUCCESS) {
                if (finishRecall(id)) status.setText("消息已撤回");
                closeMessageMenus();
            } else if (result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT) {
                status.setText("正在确认是否已撤回…");
                queryOriginalSelected(lease);
            } else {
                // A rejected recall clears the stored intent.
                cache.recallRejected(type, target, id);
                closeMessageMenus();
                status.setText(result.message);
            }
        });
    }

    private void queryOriginalSelected(MessageMenuLease lease) {
        if (querying || recalling) return;
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        String id = lease.id;
        String sender = item.optString("sender_id"), kind = item.optString("msg_type");
        int token = generation; querying = true;
        status.setText("正在核对原消息状态…");
        try {
            proofs.originalState(type, target, id, sender, kind, result -> {
                if (!isAdded() || !foreground || token != generation || !activeOwner()) return;
                querying = false;
                if (result.state == OriginalMessageReadRepository.State.ORIGINAL_RECALLED) {
                    if (finishRecall(MessageId.positive(result.messageId)))
                        status.setText("已核实原消息撤回");
                    closeMessageMenus();
                } else if (result.state == OriginalMessageReadRepository.State.ORIGINAL_NORMAL) {
                    if (resolveMessageMenu(lease) == null) return;
                    status.setText("这条消息尚未撤回");
                    // The recall is offered again only while the local recall record is still
                    // pending. recallPending answers true when it cannot read that record, so the
                    // user is asked again rather than the menu closing silently.
                    if (recallPending(id)) confirmMessageAction(lease, true);
                    else closeMessageMenus();
                } else {
                    closeMessageMenus();
                    status.setText(result.error.isEmpty()
                            ? "原状态仍待核对，没有重复撤回" : result.error);
                }
            });
        } catch (Exception e) {
            querying = false;
            closeMessageMenus();
            status.setText("原消息状态暂不能核对，没有重复撤回");
        }
    }

    private boolean recallPending(String id) {
        try { return cache.recallPending(type, target, id); }
        catch (Exception ignored) {
            status.setText("本机原撤回记录暂不能核对");
            return true;
        }
    }

    private static String messageId(JSONObject item) { return MessageId.positive(item.opt("id")); }

    private static boolean validEventMessageId(JSONObject item) {
        try { return MessageId.exactLegacySocketId(item.opt("msg_id")); }
        catch (IllegalArgumentException e) { return false; }
    }

    /**
     * Group events must name this group in both group_id and target_id. Private events match in
     * either direction: the peer recalling toward the sender, or the sender recalling toward the
     * peer. With target 42 and sender "7", operator 42 with target_id 7 and operator 7 with
     * target_id 42 both match.
     */
    private boolean recallEventMatches(JSONObject data, String sender) {
        if (!"miretia-newim-v1".equals(data.optString("provider"))
                || !type.equals(data.optString("conv_type"))
                || !validEventMessageId(data)) return false;
        if (type.equals("group")) {
            return data.optLong("group_id") == target && data.optLong("target_id") == target;
        }
        long operator = data.optLong("operator_id"), peer = data.optLong("target_id");
        return (operator == target && Long.toString(peer).equals(sender))
                || (Long.toString(operator).equals(sender) && peer == target);
    }

    /**
     * The cache is marked before the message leaves history. If any step throws, false is returned
     * and the message stays listed.
     */
    private boolean finishRecall(String id) {
        try {
            cache.markRecalled(type, target, id);
            runtime().outbox().recalledByRemoteId(id);
            clearPendingSnapshot();
            history.remove(id);
            renderMessages();
            return true;
        } catch (Exception e) {
            status.setText("已核实原消息撤回，本机记录清理待完成，请保留应用数据再核对");
            return false;
        }
    }

    private boolean attachmentAvailable(int kind) {
        if (groupSendBlocked) return false;
        if (!foreground || !activeOwner() || scopeBlocked) return false;
        // Packets depend only on the packet hints having been restored.
        if (kind == PACKET) return packetsReady;
        // Kinds 4 and 5 need a call channel to the peer or group.
        if (kind == 4 || kind == 5) return !runtime().rtc.active() && (type.equals("group")
                ? runtime().rtc.verified() && runtime().rtc.controlReady()
                : runtime().rtc.callable(callAvailability));
        // Camera and microphone attachments are unavailable during an active call and need the
        // matching hardware feature. Other kinds are available once the checks above pass.
        if (kind == 1) {
            return !runtime().rtc.active() && getActivity().getPackageManager()
                    .hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
        }
        if (kind == 2) return !runtime().rtc.active() && getActivity().getPackageManager()
                .hasSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE);
        return true;
    }

    /**
     * Values are captured on the UI thread before the disk task. A failed restore is ignored, and
     * the list is still rerendered if the same view entry is current.
     */
    private void restorePacketHints() {
        int token = viewEntryGeneration; MainActivity main = host();
        Context app = runtime().storageContext(); String uid = ownerUid;
        try { runtime().chatDisk.execute(() -> {
            try { PacketReceiptCache.restore(app, uid); } catch (Exception ignored) {}
            main.runOnUiThread(() -> { if (viewEntryCurrent(token, false)) renderMessages(); });
        }); } catch (RejectedExecutionException ignored) {}
    }

    private void updatePrivateOnline() {
        boolean online = directoryPeerOnline
                || callAvailability != null && runtime().rtc.online(callAvailability);
        if (onlineDot != null) onlineDot.setVisibility(online ? View.VISIBLE : View.GONE);
        if (onlineTitle != null) {
            // The title's own indicator stays off. Online state is shown only by the dot and the
            // spoken description.
            onlineTitle.online(false);
            onlineTitle.setContentDescription(name + (online ? "，在线" : ""));
        }
    }

    private void startMedia(String action) {
        if (!chatEntryCurrent(generation)) return;
        if (!type.equals("group")) {
            int token = generation;
            OnlineCallButtons.open(host(), () -> chatEntryCurrent(token), Long.toString(target),
                    name, action);
        } else host().show(RtcMemberSelectionFragment.create(target, action), true);
    }

    private String publicLiveCardSummary(String payload) {
        return "旧版公开直播记录（功能已移除）";
    }

    private String liveCardSummary(String payload) {
        try {
            LiveCard card = LiveCard.parse(payload);
            return "群内直播\n主播 UID " + card.owner + " · 群 " + card.group
                    + "\n点击后重新核验直播状态";
        } catch (Exception e) {
            return LiveCard.isLegacy(payload) ? "旧版直播间记录 · 点击查看状态"
                    : "直播卡片信息不完整";
        }
    }

    private void openLiveCard(String id, String payload, int generation) {
        if (!chatEntryCurrent(generation)) return;
        try {
            // The card opens only if the stored message is still a live card with the same
            // payload, and is neither recalled nor hidden on this phone.
            JSONObject item = history.get(id);
            if (item == null || !"live".equals(item.optString("msg_type"))
                    || !payload.equals(item.optString("content"))
                    || cache.isRecalled(type, target, id)
                    || hidden != null && hidden.contains(id)) return;
            host().show(LiveCardOpenFragment.create(payload), true);
        } catch (Exception e) { status.setText("原卡片暂不可打开，请重新读取会话"); }
    }

    private void bindMessageLinks(TextView view, JSONObject item) {
        SpannableString span = new SpannableString(item.optString("content"));
        Matcher matcher = Patterns.WEB_URL.matcher(span);
        String recordId = messageId(item); String expected = item.toString();
        int linkGeneration = viewEntryGeneration;
        while (matcher.find()) {
            String raw = matcher.group();
            String url = raw.startsWith("http://") || raw.startsWith("https://") ? raw : "https://" + raw;
            if (!ChatWindowPolicy.permittedLink(url)) continue;
            span.setSpan(new ClickableSpan() {
                @Override public void onClick(View ignored) {
                    if (!viewEntryCurrent(linkGeneration, false)) return;
                    JSONObject clicked = history.get(recordId);
                    // The click works only if the record still serializes exactly as it did when
                    // the link was bound. A changed or removed message disables its old links.
                    if (clicked == null || !expected.equals(clicked.toString())) return;
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE)); }
                    catch (Exception e) {
                        if (status != null) status.setText("暂无可打开此链接的浏览器。");
                    }
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinkTextColor(0xff8fc4ff);
    }

    private String mediaLabel(String kind) {
        switch (kind) {
            case "audio":
            case "voice":
                return "  )))  语音";
            case "image":
                return "图片消息";
            case "video":
                return "▶  视频";
            case "asset_redpacket":
                return "资产红包";
            default:
                return "消息";
        }
    }

    /**
     * Uses the chat generation and never passes while the scope is blocked. viewEntryCurrent uses
     * the view-entry generation and can be told to allow a blocked scope.
     */
    private boolean chatEntryCurrent(int expectedGeneration) {
        return isAdded() && getActivity() != null && foreground && !scopeBlocked
                && expectedGeneration == generation && activeOwner();
    }

    private boolean viewEntryCurrent(int expectedGeneration, boolean allowBlocked) {
        return isAdded() && getActivity() != null && foreground && (allowBlocked || !scopeBlocked)
                && expectedGeneration == viewEntryGeneration && activeOwner();
    }

    /**
     * The lease snapshots the owner session, generation, conversation and item state, so
     * resolvePending can reject anything that has changed.
     */
    private PendingMessageLease pendingSelection(AccountOutbox.Item item) {
        if (item == null || !chatEntryCurrent(generation)) return null;
        try {
            if (!pendingBodyScope(new JSONObject(item.body))) return null;
            return new PendingMessageLease(ownerSession.stamp.uid, ownerSession.stamp.generation,
                    generation, type, Long.toString(target), item.clientId, item.body,
                    item.state, item.remoteId);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Every failing path closes the lease through invalidPending, so a stale lease is never left
     * open.
     */
    private AccountOutbox.Item resolvePending(PendingMessageLease lease) {
        if (lease == null || !chatEntryCurrent(lease.generation)) return invalidPending(lease);
        try {
            AccountOutbox outbox = runtime().outbox();
            if (!ownerUid.equals(outbox.ownerUid())) return invalidPending(lease);
            AccountOutbox.Item item = outbox.getByClientId(lease.key);
            if (item == null) return invalidPending(lease);
            // All lease fields must still match the stored item, including state and remote id, so
            // an item that has progressed since selection is rejected.
            boolean exactMatch = lease.accepts(ownerSession.stamp.uid,
                    ownerSession.stamp.generation, generation, type, Long.toString(target),
                    item.clientId, item.body, item.state, item.remoteId, true);
            if (!exactMatch) return invalidPending(lease);
            if (!pendingBodyScope(new JSONObject(item.body))) return invalidPending(lease);
            return item;
        } catch (Exception ignored) { return invalidPending(lease); }
    }

    private AccountOutbox.Item invalidPending(PendingMessageLease lease) {
        if (lease != null) lease.close(); return null;
    }

    /**
     * Group chats must carry a group_id equal to the target, and private chats must carry "0". For
     * target 42 in a private chat, this needs target_id "42" and group_id "0". msg_type and
     * content must be strings, not just present.
     */
    private boolean pendingBodyScope(JSONObject outgoing) {
        return type.equals(outgoing.optString("conv_type"))
                && Long.toString(target).equals(outgoing.optString("target_id"))
                && (type.equals("group") ? Long.toString(target) : "0")
                .equals(outgoing.optString("group_id"))
                && outgoing.opt("msg_type") instanceof String
                && outgoing.opt("content") instanceof String;
    }

    private void closePendingDialog() {
        // Fields are cleared before close and dismiss so that any callback these trigger sees no
        // current dialog or lease.
        PendingMessageLease lease = pendingDialogLease; pendingDialogLease = null;
        if (lease != null) lease.close();
        AlertDialog dialog = pendingDialog; pendingDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    static ChatFragment createLive(long group, JSONObject room, String viewerUid) {
        ChatFragment chat = ChatFragment.create("group", group, "群聊");
        chat.getArguments().putString(ARG_LIVE_PAYLOAD, room.toString());
        chat.getArguments().putString(ARG_LIVE_VIEWER, viewerUid);
        return chat;
    }

    private void attachGroupLive(ViewGroup column, int invitationIndex) {
        groupLivePanel = new GroupLivePanel(host(), ui, target,
                () -> foreground && activeOwner() && !scopeBlocked);
        // A manual choice survives panel re-creation, so auto-join stays paused.
        if (groupLiveManual) groupLivePanel.pauseAutoJoin();
        column.addView(groupLivePanel.browseRow(ui, () -> openGroupLiveDirectory(viewEntryGeneration)),
                invitationIndex,
                new LinearLayout.LayoutParams(-1, -2));
        column.addView(groupLivePanel, invitationIndex + 1,
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void startGroupLive() {
        if (groupLivePanel == null) return;
        Bundle arguments = getArguments();
        // The launch arguments are applied once. They pause auto-join even when the viewer differs
        // or the payload is malformed, and a room is selected only for the matching viewer.
        if (!groupLiveIntentHandled && arguments != null
                && arguments.containsKey(ARG_LIVE_PAYLOAD)) {
            groupLiveIntentHandled = true; groupLiveManual = true;
            groupLivePanel.pauseAutoJoin();
            if (ownerUid.equals(arguments.getString(ARG_LIVE_VIEWER))) {
                try { groupLivePanel.selectRoom(new JSONObject(
                        arguments.getString(ARG_LIVE_PAYLOAD))); }
                catch (JSONException ignored) {}
            }
        }
        groupLivePanel.start();
    }

    /**
     * The panel is closed and replaced by a fresh one at the same position. If the browse row is
     * already detached, the panel is closed without replacement.
     */
    private void stopGroupLive() {
        if (groupLivePanel == null) return;
        groupLivePanel.close();
        View browseRow = groupLivePanel.browseRow();
        if (!(browseRow.getParent() instanceof ViewGroup)) return;
        ViewGroup column = (ViewGroup) browseRow.getParent();
        // The browse row sits at this index and the panel directly after it, which attachGroupLive
        // reproduces.
        int invitationIndex = column.indexOfChild(browseRow);
        column.removeView(browseRow);
        column.removeView(groupLivePanel);
        attachGroupLive(column, invitationIndex);
    }

    private void openGroupLiveDirectory(int expectedGeneration) {
        if (!"group".equals(type) || !viewEntryCurrent(expectedGeneration, false)) return;
        GroupLivePanel embeddedPlayer = groupLivePanel;
        if (embeddedPlayer == null) return;
        groupLiveManual = true; embeddedPlayer.pauseAutoJoin();
        NativeMessageUi.dismissKeyboard(host());
        LiveDirectoryFragment.showInChat(this, target);
    }
}
