package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ChatEntryPosition;
import com.miretia.nativev3.im.ConversationHistoryWarmup;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalHistoryRepository;
import com.miretia.nativev3.im.VisibleBodyProofTracker;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
    /**
     * Pairs a hydrated media message with the page revision it came from and a hash of the row's
     * JSON text at the moment it was stored.
     */
    private static final class MenuImage {
        final OwnMessageHistory.Message message;
        final String revision;
        final String rowFingerprint;

        MenuImage(OwnMessageHistory.Message message, String revision, JSONObject row) {
            this.message = message;
            this.revision = revision;
            this.rowFingerprint = ImageMessageSource.sha(row.toString());
        }
    }

    private AccountMessageCache cache;
    private AccountHistoryVisibility visibility;
    private OriginalHistoryRepository historyRepo;
    private NewImRepository repo;
    private LocalHiddenMessages hidden;
    private SessionManager ownerSessions;
    private SessionManager.Capture ownerSession;
    private String ownerUid;
    private String type;
    private long target;
    private int generation;
    private int viewEntryGeneration;
    private boolean foreground, scopeBlocked, loading, pendingRefresh, sending, ignoreDraft, hasMore,
            initialReadComplete, historyLoadFailed, historyRetryAvailable, stateChecking, recalling, querying,
            localLoading;
    private String beforeCursor;
    private ConversationHistoryWarmup.Entry preparedHistory;
    private ChatMediaSendingRows mediaSendingRows;
    private ChatVoicePending voicePending;
    private ChatVoiceSheet voiceSheet;
    private final ChatEntryPosition entryPosition = new ChatEntryPosition();
    private final Map<String, JSONObject> departedVisible = new HashMap<>();
    private String departedSubmitted = "0";
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private final VisibleBodyProofTracker bodyProofs = new VisibleBodyProofTracker();
    private final Map<String, TextView> bubbles = new HashMap<>();
    private final Handler draftHandler = new Handler(Looper.getMainLooper());
    private TextView status, groupTitle, groupCount, rosterPreviewView;
    private View conversationMuteIcon;
    private Button reconcile;
    private EditText composer;
    private LinearLayout messages;
    private ScrollView scroll;
    private SupportTextDraftStore composerDraft;
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private String windowEndId, name, readMarkSubmitted = "0";
    private String requestedAnchor = "";
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    private final Set<String> mediaHydrating = new HashSet<>();
    private final Map<String, Long> mediaHydratedAt = new HashMap<>();
    private final Map<String, View> messageViews = new HashMap<>();
    /**
     * Refetches single media rows that are actually on screen. At most two requests run at once,
     * and each message is asked for at most once every five seconds.
     */
    private void hydrateVisibleMedia() {
        if (!foreground || !activeOwner() || scopeBlocked || messages == null) return;
        // Drops throttle timestamps for messages that have left history, so the map never outgrows
        // the conversation.
        mediaHydratedAt.keySet().retainAll(history.keySet());
        final Rect visible = new Rect();
        for (JSONObject old : renderedRows()) {
            final String messageId = messageId(old);
            final View view = messageViews.get(messageId);
            // This returns rather than continues, so rows past the limit wait for a later call
            // instead of being skipped for good.
            if (mediaHydrating.size() >= 2) return;
            if (!Arrays.asList("image", "video", "voice", "audio").contains(old.optString("msg_type"))
                    || typedMenuImages.containsKey(messageId) || mediaHydrating.contains(messageId)
                    || view == null || !view.isAttachedToWindow() || !view.getGlobalVisibleRect(visible)
                    || visible.isEmpty() || SystemClock.elapsedRealtime()
                        - mediaHydratedAt.getOrDefault(messageId, 0L) < 5000L) continue;
            final int viewGeneration = viewEntryGeneration;
            final int localGeneration = generation;
            // The row text and the proof revision are snapshotted before the request. The reply is
            // applied only if the history row is still identical and no newer change to this id
            // has been recorded.
            final String row = old.toString();
            final long revision = bodyProofs.historyRequest();
            mediaHydrating.add(messageId);
            // The timestamp is taken when the request starts, so a failed request also waits five
            // seconds before a retry.
            mediaHydratedAt.put(messageId, SystemClock.elapsedRealtime());
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("conv_type", type);
            fields.put("target_id", Long.toString(target));
            fields.put("message_id", messageId);
            runtime().api.post("api_social_v3.php", "im_message", fields, result -> {
                // A reply that arrives after a login change or a new view entry is dropped
                // untouched.
                if (!viewEntryCurrent(viewGeneration, false) || localGeneration != generation || !foreground
                        || !activeOwner()) return;
                // The slot is freed before the status check, so a failed request does not hold one
                // of the two slots.
                mediaHydrating.remove(messageId);
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
                try {
                    final OwnMessageHistory.Page page = new OwnMessageHistory.Page(result.data, ownerUid,
                            type, Long.toString(target), null, null);
                    final JSONObject current = history.get(messageId);
                    // The reply must hold exactly this one message, and the message must still be
                    // visible.
                    if (scopeBlocked || current == null || !row.equals(current.toString())
                            || page.messages.size() != 1 || !messageId.equals(page.messages.get(0).id)
                            || !bodyProofs.canAccept(messageId, revision) || !visibility.visible(messageId)) return;
                    final OwnMessageHistory.Message message = page.messages.get(0);
                    // Every identifying field must match the cached row. If any differs, the
                    // server row describes something else and nothing is merged.
                    if (!message.sender.equals(current.optString("sender_id"))
                            || !message.receiver.equals(current.optString("receiver_id"))
                            || !message.type.equals(current.optString("msg_type"))
                            || !message.content.equals(current.optString("content"))
                            || !message.createdAt.equals(current.optString("created_at"))
                            || !message.size.equals(current.optString("size"))
                            || !message.duration.equals(current.optString("duration"))) return;
                    // Works on a copy, so the row already in history is never mutated in place.
                    final JSONObject improved = new JSONObject(current.toString());
                    cacheMediaDescriptor(improved, message, page.revision);
                    history.put(messageId, improved);
                    typedMenuImages.put(messageId, new MenuImage(message, page.revision, improved));
                    // Fields are copied to locals so the disk task uses the cache and session from
                    // this moment. The save is skipped if the session changed or the message
                    // became hidden meanwhile.
                    final AccountMessageCache cache = this.cache;
                    final NativeRuntime runtime = runtime();
                    final SessionManager.Capture ownerSession = this.ownerSession;
                    runtime.chatDisk.execute(() -> {
                        try {
                            if (runtime.sessions.current(ownerSession) && visibility.visible(messageId))
                                cache.save(type, target, new JSONArray().put(improved));
                        } catch (Exception ignored) {}
                    });
                    // The reading position is captured before re-rendering, so a row that grows
                    // with media does not move the scroll.
                    final ReadingPosition position = new ReadingPosition();
                    renderMessages();
                    position.restore(false, generation);
                } catch (Exception ignored) {}
            });
        }
    }

    private AlertDialog emojiDialog;
    @Override
    public void changed() {
        stopHistoryCatchup();
        if (mediaSendingRows != null) mediaSendingRows.stop();
        clearRosterPreview();
        if (conversationMuteIcon != null) conversationMuteIcon.setVisibility(View.GONE);
        if (voicePending != null) { voicePending.close(); voicePending = null; }
        departedVisible.clear(); departedSubmitted = "0"; clearPendingSnapshot();
        stopVisibleRead(); readMarkSubmitted = "0";
        if (voiceSheet != null) { voiceSheet.close(); voiceSheet = null; }
        cancelSocketSync();
        generation++; viewEntryGeneration++; foreground = false; scopeBlocked = true; pendingRefresh = stateChecking = recalling = querying = sending = loading = false; closeMessageMenus(); closePendingDialog();
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        stateHandler.removeCallbacksAndMessages(null); draftHandler.removeCallbacksAndMessages(null); ignoreDraft = true; composerDraft = null;
        typedMenuImages.clear(); history.clear(); bubbles.clear();
        if (composer != null) { composer.setText(""); composer.setEnabled(false); }
        if (messages != null) messages.removeAllViews();
        if (status != null) status.setText("当前登录已变化，请重新进入会话。");
    }

    private void applyGroupMetadata(JSONObject group) {
        if (!foreground || !activeOwner() || groupTitle == null) return;
        final String title = group.optString("name", "").trim();
        if (!title.isEmpty() && !title.equals(name)) {
            name = title;
            groupTitle.setText(title);
        }
        // A missing member_count gives -1 and leaves the count untouched. An empty name keeps the
        // current title, and the spoken label then uses that title.
        final long total = group.optLong("member_count", -1);
        if (total >= 0 && groupCount != null) {
            final String plain = DisplayNumbers.plain(Long.toString(total));
            final String visibleCount = "(" + plain + ")";
            // Text is set only when it differs, so unchanged metadata does not rewrite the views.
            if (!visibleCount.contentEquals(groupCount.getText())) groupCount.setText(visibleCount);
            final String spokenCount = name + "，" + plain + "人";
            if (!spokenCount.contentEquals(groupTitle.getContentDescription() != null
                    ? groupTitle.getContentDescription() : "")) groupTitle.setContentDescription(spokenCount);
        }
    }

    private void read(boolean old, boolean merge) { read(old, merge, false); }

    private void read(boolean old, boolean merge, boolean authoritative) {
        if (!isAdded() || !foreground || !activeOwner()) return;
        // Older pages wait while the local cache is loading. The request is remembered as one
        // pending refresh.
        if (localLoading && old) { pendingRefresh = true; return; }
        // During a read, merge requests collapse into a single pending refresh. Other requests,
        // and any request while the scope is blocked, are dropped.
        if (loading) { if (merge && !scopeBlocked) pendingRefresh = true; return; }
        // Only an authoritative read may pass a blocked scope.
        if (scopeBlocked && !authoritative) { status.setText("会话范围待核对，请主动重新核对会话。"); reconcile.setVisibility(View.VISIBLE); return; }
        if (old && !hasMore) return;
        loading = true; historyLoadFailed = false; updateHistoryHint();
        final int localGeneration = generation;
        final long requestRevision = bodyProofs.historyRequest();
        final NativeRuntime runtime = runtime(); final SessionManager.Capture capture = ownerSession;
        final String cursor = old ? beforeCursor : null;
        // Fetches only messages after the newest known id, and only after a completed first read.
        // Authoritative and first reads take a full page.
        final String after = !old && merge && initialReadComplete && !authoritative && !history.isEmpty() ? history.lastKey() : null;
        historyRetryAvailable = false;
        status.setText("group".equals(type) && history.isEmpty() && !initialReadComplete
                && (rosterPreviewView == null || rosterPreviewView.getVisibility() != View.VISIBLE) ? "正在同步群消息…" : "");
        final ConversationHistoryWarmup.Entry prepared = preparedHistory;
        // Warmed-up history serves only a plain newest-page read with no anchor. It is cleared
        // here, so it is used at most once.
        final boolean usePrepared = prepared != null && !old && after == null
                && !authoritative && requestedAnchor.isEmpty();
        if (usePrepared) preparedHistory = null;
        final OriginalHistoryRepository.Completion completion = result -> {
            // A stale page is still passed to confirmDepartedVisible before being discarded.
            if (!isAdded() || !foreground || !activeOwner() || localGeneration != generation) {
                if (result.state == OriginalHistoryRepository.State.PAGE)
                    confirmDepartedVisible(result.page, runtime, capture);
                return;
            }
            if (result.state != OriginalHistoryRepository.State.PAGE) {
                // historyLoadFailed is set only for older-page loads. A scope change, an invalid
                // cursor or a denial blocks the scope. Other failures offer a retry only when
                // nothing is shown.
                loading = false; pendingRefresh = false; historyLoadFailed = old; updateHistoryHint();
                if (result.state == OriginalHistoryRepository.State.SCOPE_CHANGED
                        || result.state == OriginalHistoryRepository.State.CURSOR_INVALID
                        || result.state == OriginalHistoryRepository.State.DENIED) blockHistoryScope();
                else {
                    historyRetryAvailable = history.isEmpty();
                    status.setText(historyRetryAvailable ? "消息暂未同步，点击重试" : "");
                }
                return;
            }
            final Activity activity = getActivity(); final AccountMessageCache cache = this.cache;
            final AccountHistoryVisibility historyVisibility = this.visibility;
            try {
                // The page is filtered off the UI thread; the UI callback checks the generation again.
                runtime().chatOpenDisk.execute(() -> {
                JSONArray pageRows = new JSONArray(); Exception failure = null;
                try {
                    if (!activeOwner() || localGeneration != generation) return;
                    if (historyVisibility == null) throw new IllegalStateException("History visibility unavailable");
                    historyVisibility.accept(result.page, authoritative);
                    pageRows = cache.filterForDisplay(type, target, nativeRows(result.page, requestRevision));
                    final String warmConversation = type; final long warmTarget = target;
                    final LocalHiddenMessages hiddenIds = hidden;
                    // Media prefetch is offered from the newest message to the oldest.
                    for (int warm = result.page.messages.size() - 1; warm >= 0; warm--) {
                        final OwnMessageHistory.Message message = result.page.messages.get(warm);
                        // The condition is evaluated later by the prefetcher. It rechecks the
                        // session, visibility, replay window and the hidden list at that time.
                        runtime.chatMediaPrefetch.offer(capture, warmConversation, warmTarget,
                                message, result.page.revision, () -> runtime.sessions.current(capture)
                                        && historyVisibility.visible(message.id)
                                        && historyVisibility.canReplayLocal(message.createdAt)
                                        && (hiddenIds == null || !hiddenIds.contains(message.id)));
                    }
                } catch (Exception worker) { failure = worker; }
                final JSONArray safePageRows = pageRows; final Exception finalFailure = failure;
                activity.runOnUiThread(() -> {
                if (!isAdded() || !foreground || !activeOwner() || localGeneration != generation) {
                    if (finalFailure == null) confirmDepartedVisible(result.page, runtime, capture);
                    return;
                }
                loading = false;
                if (finalFailure != null) {
                    pendingRefresh = false;
                    if (finalFailure instanceof AccountHistoryVisibility.ScopeChanged) { blockHistoryScope(); return; }
                    // When filtering fails, rows that are no longer visible are removed. In group
                    // chats, rows outside the replay window are removed too.
                    if (visibility != null) {
                        history.entrySet().removeIf(entry -> !visibility.visible(entry.getKey())
                                || type.equals("group") && !visibility.canReplayLocal(entry.getValue().optString("created_at")));
                        renderMessages();
                    }
                    status.setText(history.isEmpty() ? "消息状态尚未核验，请稍后重试" : ""); return;
                }
                final ReadingPosition position = new ReadingPosition();
                scopeBlocked = false; reconcile.setVisibility(View.GONE);
                if (mediaSendingRows != null) mediaSendingRows.start();
                for (int i = 0; i < safePageRows.length(); i++) {
                    final JSONObject row = safePageRows.optJSONObject(i);
                    final String id = messageId(row);
                    // Recalled rows are removed and their body proof is withdrawn instead of being
                    // stored.
                    if ("recalled".equals(row.optString("status"))) { bodyProofs.unverify(id); clearPendingSnapshot(); history.remove(id); continue; }
                    if (bodyProofs.canAccept(id, requestRevision)) { history.put(id, row); rememberFreshRead(id, row); }
                }
                // Group rows older than the page's retention point are dropped. The dates are
                // compared as strings, which orders correctly only when both use the same sortable
                // format.
                history.entrySet().removeIf(entry -> !visibility.visible(entry.getKey()) || type.equals("group") && entry.getValue().optString("created_at").compareTo(result.page.retentionAt) < 0);
                // If any menu image cannot be proven, all of them are cleared so none rests on an
                // unchecked row.
                try { rememberMenuImages(result.page, safePageRows, old || after != null); }
                catch (Exception unproven) { typedMenuImages.clear(); }
                // An after-read page says nothing about older history, so it leaves the cursor and
                // hasMore alone.
                if (after == null) { beforeCursor = result.page.before; hasMore = result.page.hasMore; }
                initialReadComplete = true;
                clearRosterPreview();
                // With 150 rows after an older-page load, the window end becomes the 120th id in
                // MessageId order, at index 119.
                if (old && history.size() > 120) windowEndId = new ArrayList<>(history.keySet()).get(119);
                final boolean toLatest = entryPosition.newestPage(old, after != null, !requestedAnchor.isEmpty());
                if (toLatest) windowEndId = null;
                historyLoadFailed = false;
                renderMessages();
                status.setText(history.isEmpty() ? ("group".equals(type) ? "暂无群消息" : "暂无消息") : "");
                final String warmedType = type; final long warmedTarget = target;
                try {
                    // A failed or rejected cache save only changes the status text. The synced
                    // rows stay shown.
                    runtime.chatPersistDisk.execute(() -> {
                    if (!runtime.sessions.current(capture)) return;
                    boolean stored = true;
                    try { cache.save(warmedType, warmedTarget, safePageRows); }
                    catch (Exception ignored) { stored = false; }
                    final boolean saved = stored;
                    activity.runOnUiThread(() -> {
                    if (!chatEntryCurrent(localGeneration)) return;
                    if (!saved) status.setText("消息已同步，本机缓存稍后保存。");
                });
                });
                } catch (RejectedExecutionException ignored) {
                    status.setText("消息已同步，本机缓存稍后保存。");
                }
                final NewImRepository repositoryForReconciliation = repo;
                try {
                    // Pending sends are reconciled against the page. The session is checked per
                    // row, so a logout stops the loop, and the snapshot is refreshed only if
                    // something changed.
                    runtime.chatDisk.execute(() -> {
                    if (!runtime.sessions.current(capture)) return;
                    boolean changed = false;
                    for (int i = 0; i < safePageRows.length(); i++) {
                        if (!runtime.sessions.current(capture)) return;
                        try { changed |= repositoryForReconciliation.confirmFromHistory(safePageRows.getJSONObject(i)); }
                        catch (Exception ignored) {}
                    }
                    if (changed) activity.runOnUiThread(() -> {
                    if (chatEntryCurrent(localGeneration)) refreshPendingSnapshot(true);
                });
                });
                } catch (RejectedExecutionException ignored) {}
                if (toLatest) {
                    // Scrolls to the newest message after the first layout. The listener removes
                    // itself on that first call.
                    messages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            if (messages.getViewTreeObserver().isAlive()) {
                                messages.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            if (chatEntryCurrent(localGeneration) && entryPosition.mayFollow()) {
                                showLatestWithoutFocus(scroll);
                                scheduleVisibleRead();
                            }
                        }
                    });
                    messages.requestLayout();
                } else position.restore(old, localGeneration);
                // A refresh requested while this read was in flight is run once now.
                final boolean deferredRefresh = pendingRefresh ||
                        (usePrepared && prepared.needsRefresh()) ||
                        (after != null && result.page.hasMore);
                pendingRefresh = false;
                if (deferredRefresh) read(false, true);
            });
            });
            } catch (RejectedExecutionException rejected) {
                // Clearing loading keeps a rejected worker from blocking every later read.
                loading = false; pendingRefresh = false;
                status.setText(history.isEmpty() ? "消息稍后自动同步" : "");
            }
        };
        // If the warmed-up entry declines the completion, the network history is requested
        // instead.
        if (!usePrepared || !prepared.consume(ownerSessions, completion)) {
            historyRepo.history(type, Long.toString(target), cursor, after, completion);
        }
    }

}
