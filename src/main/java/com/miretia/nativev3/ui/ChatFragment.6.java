package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.VisibleBodyProofTracker;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
    private boolean anchorOpened;
    private String beforeCursor;
    private AccountMessageCache cache;
    private boolean foreground;
    private int generation;
    private boolean hasMore;
    private LocalHiddenMessages hidden;
    private boolean initialReadComplete;
    private boolean loading;
    private boolean localLoading;
    private ChatMediaSendingRows mediaSendingRows;
    private LinearLayout messages;
    private String ownerUid;
    private boolean pendingRefresh;
    private long pendingSnapshotAt;
    private boolean pendingSnapshotLoading;
    private volatile long pendingSnapshotRun;
    private Button reconcile;
    private boolean scopeBlocked;
    private ScrollView scroll;
    private boolean stateChecking;
    private TextView status;
    private long target;
    private String type;
    private Ui ui;
    private int viewportVersion;
    private AccountHistoryVisibility visibility;
    private String windowEndId;
    private final Handler readMarkHandler = new Handler(Looper.getMainLooper());
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private final VisibleBodyProofTracker bodyProofs = new VisibleBodyProofTracker();
    private final Map<String, TextView> bubbles = new HashMap<>();
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private String requestedAnchor = "";
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();
    private Set<String> pendingRecalled = Collections.emptySet();
    private final LinkedHashMap<String, AccountOutbox.Item> pendingImmediate = new LinkedHashMap<>();
    private boolean pendingSnapshotDirty = true;
    private final Map<String, View> messageViews = new HashMap<>();
    private final Map<String, String> messageViewBodies = new HashMap<>();
    private final Map<String, View> pendingViews = new HashMap<>();
    private final Map<String, String> pendingViewStates = new HashMap<>();

    /** 把已同步的一页消息写入本机缓存，并把其中已撤回的消息同步到待发队列。 */
    private void persistSyncedRows(NativeRuntime runtime, SessionManager.Capture capture, AccountMessageCache localCache,
            String conversation, long peer, JSONArray rows, Activity activity, int stamp) {
        // Writes nothing once the session that made the request is no longer current. The rows
        // would belong to another account.
        if (!runtime.sessions.current(capture)) return;
        try {
            localCache.save(conversation, peer, rows);
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                if ("recalled".equals(row.optString("status"))) runtime.outbox().recalledByRemoteId(messageId(row));
            }
            // The session is checked again because the save may have outlived it. If peek still
            // finds nothing after the save, the newest 40 rows are read back.
            if (runtime.sessions.current(capture) && localCache.peek(conversation, peer) == null) {
                localCache.read(conversation, peer, "0", 40);
            }
        } catch (Exception failed) {
            // The synced rows stay on screen. Only the cache write failed, so the notice is shown
            // just while this chat entry is current.
            activity.runOnUiThread(() -> {
                if (chatEntryCurrent(stamp)) status.setText("消息已同步，本机缓存暂未保存，稍后将重新同步。");
            });
        }
    }

    private void refreshLocalVisibility() {
        try {
            visibility = runtime().historyVisibility(type, target);
            scopeBlocked = visibility.blocked();
            hidden = new LocalHiddenMessages(runtime().storageContext(), ownerUid, type, target);
            history.entrySet().removeIf(e -> hidden.contains(e.getKey()) || !visibility.visible(e.getKey())
                    || (type.equals("group") && !visibility.canReplayLocal(e.getValue().optString("created_at"))));
        } catch (Exception e) {
            // Any failure while loading visibility is treated as blocked, and all in-memory
            // history is dropped.
            scopeBlocked = true;
            history.clear();
        }
        reconcile.setVisibility(scopeBlocked ? View.VISIBLE : View.GONE);
    }

    private void restoreLocalHistory() {
        if (scopeBlocked || visibility == null) return;
        if (!requestedAnchor.isEmpty() && !anchorOpened) {
            restoreAnchoredHistory();
            return;
        }
        int stamp = generation;
        // The request is taken before any async work, so canAccept judges the rows against the
        // request that was current when loading began.
        long request = bodyProofs.historyRequest();
        try {
            List<JSONObject> immediate = cache.peek(type, target);
            // A cache hit is merged at once, with no disk task. Any failure falls through to the
            // disk read.
            if (immediate != null) { mergeLocalHistory(immediate, request); return; }
        } catch (Exception ignored) {}
        localLoading = true;
        Activity activity = getActivity();
        AccountMessageCache localCache = cache;
        try {
            runtime().chatOpenDisk.execute(() -> {
            List<JSONObject> cached = Collections.emptyList();
            try { if (activeOwner()) cached = localCache.read(type, target, "0", 40); } catch (Exception ignored) {
            }
            final List<JSONObject> page = cached;
            activity.runOnUiThread(() -> {
                if (!isAdded() || !activeOwner() || stamp != generation) return;
                localLoading = false;
                // Once a network read has completed, the older disk page is not merged over it.
                if (!scopeBlocked && !initialReadComplete) {
                    mergeLocalHistory(page, request);
                }
                if (foreground && !initialReadComplete && !loading) { pendingRefresh = false; read(false, false); }
            });
            });
        } catch (RejectedExecutionException closing) { localLoading = false; }
    }

    private void restoreAnchoredHistory() {
        if (localLoading || scopeBlocked || visibility == null) return;
        String anchor = requestedAnchor;
        int stamp = generation;
        long request = bodyProofs.historyRequest();
        AccountMessageCache localCache = cache;
        Activity activity = getActivity();
        localLoading = true;
        try {
            runtime().chatOpenDisk.execute(() -> {
            List<JSONObject> cached = Collections.emptyList();
            try { if (activeOwner()) cached = localCache.around(type, target, anchor, 40); } catch (Exception ignored) {}
            final List<JSONObject> page = cached;
            activity.runOnUiThread(() -> {
                if (!chatEntryCurrent(stamp)) return;
                localLoading = false;
                anchorOpened = true;
                String newestVisible = null;
                for (JSONObject item : page) try {
                    String id = messageId(item);
                    if (!"recalled".equals(item.optString("status")) && visibility.visible(id)
                            && visibility.canReplayLocal(item.optString("created_at"))
                            && !(hidden != null && hidden.contains(id)) && bodyProofs.canAccept(id, request)) {
                        // An entry already in history is not replaced by the cached copy.
                        if (!history.containsKey(id)) history.put(id, item);
                        newestVisible = id;
                    }
                } catch (Exception ignored) {}
                if (!history.containsKey(anchor)) {
                    status.setText("这条记录已不在本机可见历史中。");
                    // Even when the anchor is gone, the network read still runs once.
                    if (!loading && !initialReadComplete) read(false, false);
                    return;
                }
                // 记住本机窗口中最新的可见消息。
                if (newestVisible != null) windowEndId = newestVisible;
                beforeCursor = history.firstKey();
                hasMore = true;
                renderMessages();
                scroll.post(() -> {
                    if (!chatEntryCurrent(stamp)) return;
                    View row = messageViews.get(anchor);
                    if (row == null) return;
                    // Places the anchor about a third of the way down. For example, with messages
                    // top 0, row top 900 and height 600, the scroll goes to 700. Negative values
                    // are clamped to 0.
                    scroll.scrollTo(0, Math.max(0, messages.getTop() + row.getTop() - scroll.getHeight() / 3));
                    row.setBackground(ui.bg(0xFF3A271C, 12, false));
                    readMarkHandler.postDelayed(() -> {
                        // The highlight is cleared only if the same view is still bound to the
                        // anchor id. A re-rendered row keeps its own background.
                        if (chatEntryCurrent(stamp) && messageViews.get(anchor) == row) row.setBackgroundColor(0);
                    }, 1800L);
                    stateHandler.postDelayed(this::verifyVisibleMessages, 300L);
                });
                if (!loading && !initialReadComplete) read(false, false);
            });
            });
        } catch (RejectedExecutionException closing) {
            localLoading = false;
            status.setText("这条记录暂不能读取，请保留应用数据后重试。");
        }
    }

    private void mergeLocalHistory(List<JSONObject> page, long request) {
        enrichCachedImageGeometry(page, false);
        if (scopeBlocked || visibility == null || !activeOwner()) return;
        for (JSONObject item : page) {
            String id = messageId(item);
            if (!"recalled".equals(item.optString("status")) && visibility.visible(id)
                    && visibility.canReplayLocal(item.optString("created_at"))
                    && bodyProofs.canAccept(id, request)) history.put(id, item);
        }
        if (history.isEmpty()) return;
        beforeCursor = history.firstKey();
        hasMore = true;
        status.setText("");
        updateRosterPreview();
        // 只有视图未更换、用户也未滚动时，才滚到最新消息。
        ScrollView localScroll = scroll;
        // The scroll position is captured before rendering. The jump to the latest message happens
        // only if nothing scrolled in between.
        int yBeforeFallback = localScroll.getScrollY();
        int viewportStamp = viewportVersion;
        int fallbackStamp = generation;
        renderMessages();
        localScroll.post(() -> {
            if (isAdded() && foreground && activeOwner() && !scopeBlocked
                    && fallbackStamp == generation && localScroll == scroll
                    && viewportStamp == viewportVersion && localScroll.getScrollY() == yBeforeFallback)
                showLatestWithoutFocus(localScroll);
        });
    }

    private void retireInteractiveMediaRows() {
        Iterator<Map.Entry<String, View>> iterator = messageViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, View> entry = iterator.next();
            // 纯文字行可以保留；其余的行需要重新创建。
            JSONObject newest = history.get(entry.getKey());
            // Rows whose id left history have null here and are removed too.
            if (newest != null && "text".equals(newest.optString("msg_type"))) continue;
            messageViewBodies.remove(entry.getKey());
            bubbles.remove(entry.getKey());
            iterator.remove();
        }
    }

    private void discardUnverifiedBody(String id) {
        AccountMessageCache localCache = cache;
        // The window is invalidated on this thread before the body is discarded in the background.
        // A peek made in between cannot return the stale window.
        localCache.invalidateWindow(type, target);
        try {
            runtime().chatDisk.execute(() -> {
                try {
                    localCache.discardBody(type, target, id);
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException closing) {
            // 后台队列已关闭，不在主线程补做 I/O。
        }
    }

    /** 立即把单条待发消息并入待发快照。 */
    private void showPendingItem(AccountOutbox.Item item) {
        if (item == null || !activeOwner()) return;
        try { if (!pendingBodyScope(new JSONObject(item.body))) return; }
        catch (Exception ignored) { return; }
        // LinkedHashMap keeps first-insertion order, and re-putting a key does not move it. The
        // loop therefore evicts the earliest-added entries once there are more than 100.
        pendingImmediate.put(item.clientId, item);
        while (pendingImmediate.size() > 100) pendingImmediate.remove(pendingImmediate.keySet().iterator().next());
        pendingSnapshot = mergePendingSnapshot(pendingSnapshot);
        pendingSnapshotDirty = true;
    }

    private List<AccountOutbox.Item> mergePendingSnapshot(List<AccountOutbox.Item> base) {
        HashMap<String, AccountOutbox.Item> byKey = new HashMap<>();
        for (AccountOutbox.Item item : base) byKey.put(item.clientId, item);
        for (AccountOutbox.Item item : pendingImmediate.values()) byKey.put(item.clientId, item);
        // Items are keyed by clientId, so an immediate item replaces the queued copy with the same
        // id. The list is sorted by createdAt, with clientId breaking ties.
        ArrayList<AccountOutbox.Item> merged = new ArrayList<>(byKey.values());
        merged.sort((first, second) -> {
            int created = Long.compare(first.createdAt, second.createdAt);
            return created == 0 ? first.clientId.compareTo(second.clientId) : created;
        });
        while (merged.size() > 100) merged.remove(0);
        return Collections.unmodifiableList(merged);
    }

    /** 在后台分页读取待发队列。 */
    private void refreshPendingSnapshot(boolean force) {
        if (force) pendingSnapshotDirty = true;
        // 快照未变脏时，最多每 10 秒重新读取一次。
        if (!foreground || scopeBlocked || !activeOwner() || pendingSnapshotLoading
                || (!pendingSnapshotDirty && SystemClock.elapsedRealtime() - pendingSnapshotAt < 10_000L)) return;
        pendingSnapshotLoading = true;
        pendingSnapshotDirty = false;
        // The run number changes on every start and on every clear.
        pendingSnapshotRun++;
        loadPendingSnapshotBatch(new PendingLoad());
    }

    private void loadPendingSnapshotBatch(PendingLoad loader) {
        if (!loader.current()) return;
        try {
            loader.worker.execute(() -> {
            boolean hasMore = false;
            boolean failed = true;
            try {
                // Each worker task scans at most 10 pages of 100 items, so 1,000 outbox items at
                // most. If the last page was full, the next task is chained from the UI thread.
                for (int page = 0; page < 10; page++) {
                    if (!loader.current()) return;
                    List<AccountOutbox.Item> batch = loader.queue.pendingAfter(loader.after, loader.afterKey, 100);
                    hasMore = batch.size() == 100;
                    for (AccountOutbox.Item item : batch) {
                        // The cursor advances past every item, including ones that don't match
                        // this chat, so the next page never rescans skipped rows.
                        loader.after = item.createdAt;
                        loader.afterKey = item.clientId;
                        JSONObject body = new JSONObject(item.body);
                        if (!loader.matches(body)) continue;
                        loader.rows.add(item);
                        if (MessageId.present(item.remoteId) && loader.historyCache.isRecalled(loader.conversation, loader.peer, item.remoteId))
                            loader.recalled.add(item.clientId);
                        // Keeps only the newest 100 matches. Dropping a row also drops its
                        // recalled mark, so the two sets stay aligned.
                        if (loader.rows.size() > 100) {
                            AccountOutbox.Item removed = loader.rows.remove(0);
                            loader.recalled.remove(removed.clientId);
                        }
                    }
                    if (!hasMore) break;
                }
                // Immediate items are re-read only after the last page, so they are checked
                // against the finished queue scan.
                if (!hasMore) for (String key : loader.immediateKeys) {
                    if (!loader.current()) return;
                    AccountOutbox.Item fresh = loader.queue.getByClientId(key);
                    // An immediate item is kept only while it still exists, is in one of these
                    // states and belongs to this chat. Otherwise the UI step removes it.
                    if (fresh == null || !Arrays.asList("queued", "sending", "unknown", "accepted", "rejected").contains(fresh.state)
                            || !loader.matches(new JSONObject(fresh.body))) continue;
                    loader.refreshedImmediate.put(key, fresh);
                    if (MessageId.present(fresh.remoteId) && loader.historyCache.isRecalled(loader.conversation, loader.peer, fresh.remoteId))
                        loader.recalled.add(key);
                }
                failed = false;
            } catch (Exception ignored) {
                hasMore = false;
            }
            List<AccountOutbox.Item> loaded = new ArrayList<>(loader.rows);
            Set<String> recalledLoaded = new HashSet<>(loader.recalled);
            boolean loadFailed = failed;
            boolean continueLoading = hasMore;
            loader.activity.runOnUiThread(() -> {
                // Results from a superseded run or an older chat entry are dropped.
                if (!loader.current() || !chatEntryCurrent(loader.stamp)) return;
                if (loadFailed) {
                    pendingSnapshotLoading = false;
                    // A failed load still stamps the time, so a retry waits the 10-second throttle
                    // unless something marks the snapshot dirty.
                    pendingSnapshotAt = SystemClock.elapsedRealtime();
                    if (status != null) status.setText("本机待发记录暂不能读取，请保留应用数据。");
                    renderMessages();
                    return;
                }
                if (!continueLoading) for (String key : loader.immediateKeys) {
                    AccountOutbox.Item fresh = loader.refreshedImmediate.get(key);
                    if (fresh == null) {
                        pendingImmediate.remove(key);
                        loaded.removeIf(item -> item.clientId.equals(key));
                    }
                    else pendingImmediate.put(key, fresh);
                }
                List<AccountOutbox.Item> candidate = mergePendingSnapshot(loaded);
                // 快照内容未变时不重新渲染。
                boolean sameRender = samePending(candidate, pendingSnapshot) && pendingRecalled.equals(recalledLoaded);
                pendingSnapshot = candidate;
                pendingRecalled = Collections.unmodifiableSet(recalledLoaded);
                if (!continueLoading) {
                    pendingSnapshotLoading = false;
                    pendingSnapshotAt = SystemClock.elapsedRealtime();
                }
                if (!sameRender) renderMessages();
                // showPendingItem may have set the dirty flag while this load ran. In that case
                // one more load starts right away.
                if (continueLoading) loadPendingSnapshotBatch(loader); else if (pendingSnapshotDirty) refreshPendingSnapshot(false);
            });
            });
        } catch (RejectedExecutionException closing) {
            // 后台队列已关闭；标记为脏，下次重新读取。
            pendingSnapshotLoading = false;
            pendingSnapshotDirty = true;
        }
    }

    private static boolean samePending(List<AccountOutbox.Item> left, List<AccountOutbox.Item> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            AccountOutbox.Item first = left.get(index);
            AccountOutbox.Item second = right.get(index);
            if (!first.clientId.equals(second.clientId) || !first.state.equals(second.state)
                    || !first.remoteId.equals(second.remoteId)
                    || first.neverAttempted != second.neverAttempted) return false;
        }
        return true;
    }

    private void clearPendingSnapshot() {
        pendingViews.clear();
        pendingViewStates.clear();
        pendingSnapshotRun++;
        pendingSnapshot = Collections.emptyList();
        pendingRecalled = Collections.emptySet();
        pendingImmediate.clear();
        pendingSnapshotLoading = false;
        pendingSnapshotDirty = true;
        // A zero timestamp lets the next refresh skip the 10-second throttle.
        pendingSnapshotAt = 0;
    }

    private void placeMessageView(View child, int index) {
        // A View has only one parent, so it is detached before being re-added. The index is
        // clamped to the current child count.
        if (index < messages.getChildCount() && messages.getChildAt(index) == child) return;
        if (child.getParent() == messages) messages.removeView(child);
        messages.addView(child, Math.min(index, messages.getChildCount()), new LinearLayout.LayoutParams(-1, -2));
    }

    private JSONArray nativeRows(OwnMessageHistory.Page page, long request) throws Exception {
        JSONArray rows = new JSONArray();
        for (OwnMessageHistory.Message item : page.messages) {
            // Rows that are not visible, or not accepted for this request, are left out of both
            // the cache and the screen.
            if (!visibility.visible(item.id) || !bodyProofs.canAccept(item.id, request)) continue;
            JSONObject row = new JSONObject().put("id", item.id).put("conv_id", item.convId)
                    .put("sender_id", item.sender).put("receiver_id", item.receiver)
                    .put("msg_type", item.type).put("content", item.content).put("status", item.status)
                    .put("created_at", item.createdAt).put("thumb", item.thumb == null ? JSONObject.NULL : item.thumb)
                    .put("duration", item.duration).put("size", item.size);
            // 优先显示昵称，否则以 UID 标识。
            row.put("display_name", item.authorName == null || item.authorName.isEmpty() ? "UID " + item.sender : item.authorName);
            cacheMediaDescriptor(row, item, page.revision);
            // 补上已缓存的图片宽高。
            enrichCachedImageGeometry(Collections.singletonList(row), true);
            rows.put(row);
        }
        return rows;
    }


    private void blockHistoryScope() {
        ChatMediaSendingRows activeMediaRows = mediaSendingRows;
        if (activeMediaRows != null) activeMediaRows.stop();
        clearRosterPreview();
        clearPendingSnapshot();
        stopVisibleRead();
        cancelSocketSync();
        closePendingDialog();
        closeMessageMenus();
        typedMenuImages.clear();
        // Raising the generation makes every pending callback that captured the old stamp return
        // without acting.
        generation++;
        loading = false;
        stateChecking = false;
        scopeBlocked = true;
        pendingRefresh = false;
        history.clear();
        beforeCursor = null;
        hasMore = false;
        AccountHistoryVisibility current;
        boolean visibleBlocked = true;
        boolean localDurable = true;
        // 先封锁可见范围，再清除本机该会话的消息。
        try { current = visibility; if (current != null) current.block(); else visibleBlocked = false; }
        catch (Exception e) { visibleBlocked = false; }
        try { cache.clearScopeMessages(type, target); }
        catch (Exception e) { localDurable = false; }
        boolean blockedDurably = visibleBlocked && localDurable;
        renderMessages();
        reconcile.setVisibility(View.VISIBLE);
        status.setText(blockedDurably ? "会话可见范围已变化，请主动重新核对会话。"
                : "会话可见范围已变化，本机范围尚未完整保存；请保留应用数据后重新核对。");
    }


}
