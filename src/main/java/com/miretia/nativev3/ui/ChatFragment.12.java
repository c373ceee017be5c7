package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.PendingMessageLease;
import com.miretia.nativev3.im.LocalHistoryReplay;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalMessageContent;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conversation screen with server history and local pending messages. */
public final class ChatFragment extends Fragment
        implements SessionManager.Listener, NativeBackGuard {

    /**
     * The fingerprint hashes the row as seen when the menu opened.
     */
    private static final class MenuImage {
        final OwnMessageHistory.Message message;
        final String revision, rowFingerprint;
        MenuImage(OwnMessageHistory.Message message, String revision,
                  JSONObject row) {
            this.message = message;
            this.revision = revision;
            this.rowFingerprint = ImageMessageSource.sha(row.toString());
        }
    }

    private AccountMessageCache cache;
    private EditText composer;
    private ComposerSubmission composerSubmission;
    private boolean draftBroken;
    private int draftEditVersion;
    private boolean draftReady;
    private AlertDialog emojiDialog;
    private boolean foreground;
    private int generation;
    private GroupChatState groupChatState;
    private boolean groupLiveManual;
    private GroupLivePanel groupLivePanel;
    private boolean groupSendBlocked;
    private boolean ignoreDraft;
    private ChatInlineImages inlineImages;
    private ChatVoicePlayback inlineVoice;
    private AlertDialog liveDepartureDialog;
    private boolean localLoading;
    private LinearLayout messages;
    private SessionManager.Capture ownerSession;
    private SessionManager ownerSessions;
    private String ownerUid;
    private AlertDialog pendingDialog;
    private PendingMessageLease pendingDialogLease;
    /**
     * Volatile because PendingLoad instances compare against it off the main thread.
     */
    private volatile long pendingSnapshotRun;
    private OriginalMessageReadRepository proofs;
    private boolean querying;
    private NewImRepository repo;
    private ScrollView scroll;
    private boolean sending;
    private TextView status;
    private long target;
    private String type;
    private Ui ui;
    private ChatVideoPreviews videoPreviews;
    private int viewEntryGeneration;
    private int viewportVersion;
    private ChatVoicePending voicePending;
    private String windowEndId;
    private final Handler historyScrollHandler = new Handler(Looper.getMainLooper());
    /**
     * −1 means no reading position has been saved.
     */
    private int lastReadingY = -1;
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TextView> bubbles = new HashMap<>();
    private final Handler draftHandler = new Handler(Looper.getMainLooper());
    private final TreeMap<String, JSONObject> history =
            new TreeMap<>(MessageId.ORDER);
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    // Keeps insertion order.
    private final LinkedHashMap<String, AccountOutbox.Item> pendingImmediate=new LinkedHashMap<>();
    /**
     * Starts dirty so the first render loads pending items.
     */
    private boolean pendingSnapshotDirty=true;
    private final Map<String, View> messageViews = new HashMap<>();
    private final Map<String, String> messageViewBodies = new HashMap<>();

    /**
     * Ignored unless the panel exists and the view entry is current. A manual pick is remembered.
     */
    void selectGroupLive(JSONObject session) {
        if (groupLivePanel != null && viewEntryCurrent(viewEntryGeneration, false)) {
            groupLiveManual = true;
            groupLivePanel.selectRoom(session);
        }
    }

    /**
     * Order matters. The reading position is saved before rows are removed. flushComposerDraft
     * runs before the draft handler is cleared. ignoreDraft is set before the composer is emptied,
     * so the clearing is not stored as a draft.
     */
    @Override public void onDestroyView() {
        AlertDialog departure=liveDepartureDialog;
        if(departure!=null){departure.dismiss();liveDepartureDialog=null;}
        ChatVoicePending pendingVoice=voicePending;
        if(pendingVoice!=null){pendingVoice.close();voicePending=null;}
        clearPendingSnapshot(); stopVisibleRead(); historyScrollHandler.removeCallbacksAndMessages(null);
        if(scroll!=null&&messages!=null&&messages.getChildCount()>0)
            lastReadingY=scroll.getScrollY();
        cancelSocketSync(); localLoading=false; messageViews.clear(); messageViewBodies.clear();
        if (messages != null) messages.removeAllViews();
        if (inlineImages != null) { inlineImages.close(); inlineImages = null; }
        if (inlineVoice != null) { inlineVoice.close(); inlineVoice = null; }
        if (videoPreviews != null) { videoPreviews.close(); videoPreviews = null; }
        // Invalidates callbacks stamped with the old view entry.
        viewEntryGeneration++;
        closePendingDialog(); closeMessageMenus();
        typedMenuImages.clear();
        if (ownerSessions != null) ownerSessions.removeListener(this);
        foreground = false; stateHandler.removeCallbacksAndMessages(null);
        bubbles.clear();
        flushComposerDraft(); draftHandler.removeCallbacksAndMessages(null);
        // Bumping generation makes pending async results fail their stamp checks.
        ignoreDraft = true; generation++;
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        if (composer != null) composer.setText("");
        super.onDestroyView();
    }

    private final class PendingLoad {
        long after;
        final int stamp=generation;
        final long run=pendingSnapshotRun; final SessionManager sessions=ownerSessions;
        final SessionManager.Capture owner=ownerSession;
        final AccountOutbox queue=runtime().outbox();
        final AccountMessageCache historyCache=cache; final ExecutorService worker=runtime().chatDisk;
        final Activity activity=getActivity(); final String conversation=type; final long peer=target;
        final List<AccountOutbox.Item> rows=new ArrayList<>();
        final Set<String> recalled=new HashSet<>();
        /**
         * Copies the keys, so later changes to pendingImmediate do not alter this load.
         */
        final List<String> immediateKeys=new ArrayList<>(pendingImmediate.keySet());
        final Map<String, AccountOutbox.Item> refreshedImmediate = new HashMap<>();
        String afterKey="";
        /**
         * A load is applied only while no newer snapshot run started and the same account session
         * still owns the screen.
         */
        boolean current(){return run==pendingSnapshotRun&&sessions.current(owner);}
        /**
         * A row belongs here only on an exact match of type, target and group id. The group id is
         * the peer for groups and "0" otherwise. Non-string or missing msg_type or content rejects
         * the row.
         */
        boolean matches(JSONObject row){return conversation.equals(row.optString("conv_type"))
                &&Long.toString(peer).equals(row.optString("target_id"))
                &&(conversation.equals("group") ?
                Long.toString(peer) : "0").equals(row.optString("group_id"))
                &&row.opt("msg_type") instanceof String&&row.opt("content") instanceof String;}
    }

    private void sendText() {
        if (groupSendBlocked) {
            if (groupChatState != null) groupChatState.refresh();
            return;
        }
        if (!chatEntryCurrent(generation) || !draftReady || draftBroken || sending
                || composer == null) return;
        String text = composer.getText().toString();
        if (text.trim().isEmpty()) return;
        // While an earlier submission of the same field, edit version and text is unfinished, a
        // second tap is ignored. This stops the same draft from being queued twice.
        if (composerSubmission != null && !composerSubmission.finished) {
            if (composerSubmission.matches(composer, text, draftEditVersion)) return;
        }
        // Capture the owner and views so the background write and its callbacks
        // stay bound to the entry that started the submission.
        int stamp = generation;
        EditText field = composer;
        NewImRepository sender = repo;
        NativeRuntime runtime = runtime();
        AccountOutbox queue = runtime.outbox();
        Activity activity = getActivity();
        SessionManager.Capture owner = ownerSession;
        String conversation = type;
        long peer = target;
        ComposerSubmission record = new ComposerSubmission(field, text, draftEditVersion);
        composerSubmission = record;
        sending = true;
        try {
            runtime.chatSendDisk.execute(() -> {
                AccountOutbox.Item item;
                try {
                    if (!runtime.sessions.current(owner)) return;
                    item = queue.getByClientId(sender.queueText(conversation, peer, text));
                    // persisted is set before finished, so a reader seeing finished also sees the
                    // outcome.
                    record.persisted = true;
                    record.finished = true;
                    try {
                        new SupportTextDraftStore(runtime.storageContext(), owner.stamp.uid,
                                "im_composer_" + conversation + "_" + peer)
                                .update(object -> {
                                    // The stored draft is cleared only if it still holds the sent
                                    // text; a newer draft survives.
                                    if (text.equals(object.optString("content")))
                                        object.put("content", "");
                                    return object;
                                });
                    } catch (Exception ignored) {
                        // The message is already queued; only the stored draft stays behind.
                        Log.w("MireTiaChat", "Submitted message draft cleanup deferred");
                    }
                } catch (Exception error) {
                    record.finished = true;
                    // Nothing was queued; the text stays in the composer for another try.
                    activity.runOnUiThread(() -> {
                        if (chatEntryCurrent(stamp)) {
                            sending = false;
                            status.setText("消息暂时无法保存，请重新发送");
                        }
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The composer is cleared even when the entry changed, as long as the owner,
                    // field and text are unchanged since submit. Only the UI refresh below needs
                    // the same entry.
                    if (!runtime.sessions.current(owner)) return;
                    runtime.waitingMessages.trigger();
                    if (field == composer && record.matches(field, field.getText().toString(),
                            draftEditVersion)) { field.setText(""); flushComposerDraft(); }
                    if (!chatEntryCurrent(stamp)) return;
                    sending = false;
                    windowEndId = null;
                    showPendingItem(item);
                    renderMessages();
                    // Posted so the jump to the latest runs after the new row is laid out.
                    scroll.post(() -> { if (chatEntryCurrent(stamp))
                        showLatestWithoutFocus(scroll); });
                });
            });
        } catch (RejectedExecutionException ignored) {
            record.finished = true; sending = false;
            status.setText("消息暂时无法保存，请重新发送");
        }
    }

    private void sendPendingSelected(PendingMessageLease lease) {
        if (sending || querying) return;
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        int stamp = generation;
        sending = true; lease.close();
        status.setText("正在提交原消息编号…");
        try {
            repo.send(item, result -> {
                if (!chatEntryCurrent(stamp)) return;
                // Marks the pending snapshot for reload, then reads back from the server to
                // reconcile.
                sending = false; pendingSnapshotDirty = true;
                status.setText(result.status
                        == LegacyApiClient.Status.SUCCESS
                        ? "服务器已接收，正在回读" : result.message);
                renderMessages();
                read(false, false);
            });
        } catch (Exception error) {
            sending = false; status.setText("待发消息暂不能发送，请保留原记录");
        }
    }

    private void showPendingQuestion(PendingMessageLease lease, boolean resend) {
        closePendingDialog();
        if (resolvePending(lease) == null) return;
        pendingDialogLease = lease;
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(resend ? "发送结果待确认" : "相同内容的消息待确认")
                .setMessage(resend ? "暂未确认消息是否送达。重试仍使用同一条消息，避免重复发送。"
                        : "请先查询这条消息的发送结果，避免重复发送。")
                .setNegativeButton(resend ? "继续保留" : "继续编辑",
                        (left, right) -> closePendingDialog())
                .setPositiveButton(resend ? "确认重试" : "查询发送结果",
                        (left, right) -> {
                    // Cleared before acting, so the dismiss listener, which checks pendingDialog
                    // == dialog, does not run closePendingDialog on a lease being handed on.
                    pendingDialog = null; pendingDialogLease = null;
                    if (resolvePending(lease) == null) { lease.close();
                        return; }
                    if (resend) sendPendingSelected(lease);
                    else queryPendingSelected(lease);
                }).create();
        pendingDialog = dialog;
        dialog.setOnDismissListener(left -> {
            // Only the current dialog closes state. Dismissing an older dialog after a newer one
            // opened leaves the newer one alone.
            if (pendingDialog == dialog) closePendingDialog();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void queryPendingSelected(PendingMessageLease lease) {
        if (querying || sending) return;
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        querying = true; int stamp = generation;
        status.setText("正在查询发送结果…");
        try {
            JSONObject row = new JSONObject(item.body);
            String msgType = row.optString("msg_type");
            String content = row.optString("content");
            // A remote id is passed only when one was recorded.
            String serverId = MessageId.present(item.remoteId) ? item.remoteId : null;
            proofs.receipt(type, target, lease.key, msgType, content, serverId, result -> {
                if (!chatEntryCurrent(stamp)) return;
                querying = false;
                if (resolvePending(lease) == null) { lease.close();
                    status.setText("原待发记录已变化，请重新读取后核对。"); return; }
                try {
                    if (result.state == OriginalMessageReadRepository.State.RECEIPT_NORMAL_VERIFIED) {
                        String id = MessageId.positive(result.messageId);
                        // Rebuilds the server row from the verified receipt with canonical
                        // content. The conversation id is prefixed, e.g. group 42 → "g_42",
                        // private 42 → "p_42".
                        JSONObject server = new JSONObject()
                                .put("id", id).put("sender_id", ownerUid)
                                .put("conv_id", (type.equals("group") ? "g_" : "p_") + target)
                                .put("client_msg_id", lease.key).put("msg_type", msgType)
                                .put("content", OriginalMessageContent.canonical(content))
                                .put("created_at", result.createdAt).put("status", "normal");
                        // The cache is written before the outbox is confirmed, so the confirmed
                        // message has a history row.
                        cache.save(type, target, new JSONArray().put(server));
                        runtime().outbox().confirmedFromReadback(lease.key, id);
                        clearPendingSnapshot();
                        // A message already marked recalled in the cache is not shown again.
                        if (!cache.isRecalled(type, target, id)) history.put(id, server);
                        lease.close(); renderMessages();
                        status.setText("已按原编号与内容核实发送结果");
                        return;
                    }
                    if (result.state == OriginalMessageReadRepository.State.RECEIPT_RECALLED_VERIFIED) {
                        // Record the receipt as accepted, then mark it recalled locally.
                        String id = MessageId.positive(result.messageId);
                        // Order matters: the outbox records acceptance, the cache marks the id
                        // recalled, and then the outbox marks it recalled. Its body is dropped
                        // from history.
                        runtime().outbox().accepted(lease.key, id);
                        cache.markRecalled(type, target, id);
                        runtime().outbox().recalledFromReadback(lease.key, id); clearPendingSnapshot(); history.remove(id);
                        lease.close(); renderMessages();
                        status.setText("已核实原消息撤回，原正文不再展示");
                        return;
                    }
                    // Delivery is unknown, so a resend of the same outbox item is offered instead
                    // of a new message.
                    if (result.state == OriginalMessageReadRepository.State.ABSENT_UNKNOWN) {
                        status.setText(result.error);
                        showPendingQuestion(lease, true); return;
                    }
                    // Any other state ends the check without resending.
                    lease.close(); status.setText(result.error.isEmpty()
                            ? "原回执暂不能核对，没有重复发送" : result.error);
                } catch (Exception error) { lease.close(); renderMessages();
                    status.setText("原回执已返回，但本机记录尚未完整保存；请保留原消息继续核对"); }
            });
        } catch (Exception error) { querying = false; lease.close();
            status.setText("原消息编号暂不能核对，没有重复发送"); }
    }

    // Remembers the first visible message so the scroll position survives a re-render.
    private final class ReadingPosition {
        /**
         * Captured at construction, so scroll, messages and the scroll child must already exist.
         */
        final int y=scroll.getScrollY(), height=messages.getHeight(), version=viewportVersion;
        /**
         * Counts as following the bottom within 80 dp of the end.
         */
        final boolean bottom=LocalHistoryReplay.followsBottom(y, scroll.getChildAt(0).getHeight(), scroll.getHeight(), ui.d(80.0F));
        View anchor; int offset;
        /**
         * The anchor is the first row whose bottom, in scroll coordinates, lies below the viewport
         * top. Its offset is negative when that row is partly scrolled past, e.g. top 350 + list
         * top 20 − y 400 = −30.
         */
        ReadingPosition(){for(int i=0;i<messages.getChildCount();i++){View child=messages.getChildAt(i); if(child.getBottom()+messages.getTop()>y){anchor=child; offset=child.getTop()+messages.getTop()-y; break;}}}
        /**
         * The restore is skipped if the entry changed, the screen left the foreground, the owner
         * changed, the user scrolled since capture, or the viewport changed. Otherwise a reader
         * who was at the bottom follows the newest message. A reader elsewhere keeps the anchor
         * row in place. Failing that, after an insert the view shifts by the growth, e.g. y=400
         * with height 1000→1300 scrolls to 700.
         */
        void restore(boolean inserted, int stamp) { scroll.post(() -> { if (stamp != generation || !foreground || !activeOwner() || scroll.getScrollY()!=y || viewportVersion!=version) return; if (!inserted && bottom) showLatestWithoutFocus(scroll); else if (anchor != null && anchor.getParent() == messages) scroll.scrollTo(0, Math.max(0, anchor.getTop()+messages.getTop()-offset)); else scroll.scrollTo(0, inserted ? y + Math.max(0, messages.getHeight() - height) : y); }); }
    }

    /**
     * The flags are volatile: the send worker writes them and the UI thread reads them.
     */
    private static final class ComposerSubmission {
        final EditText field; final String text; final int edit;
        volatile boolean persisted, finished;
        ComposerSubmission(EditText field, String text, int edit) { this.field=field; this.text=text; this.edit=edit; }
        boolean matches(EditText field, String text, int edit) { return this.field == field && this.edit == edit && this.text.equals(text); }
    }

}
