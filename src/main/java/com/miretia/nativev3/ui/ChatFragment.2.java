package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ConversationHistoryWarmup;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.LocalHistoryReplay;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private String type;
    private long target;

    private int generation;
    private boolean foreground;
    private SessionManager.Capture ownerSession;
    private final Handler catchupHandler = new Handler(Looper.getMainLooper());
    private boolean syncScheduled;
    private long lastSocketSync;
    private long entryStarted;
    private boolean entryFrameLogged;
    private boolean initialReadComplete;
    private ScrollView scroll;
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private String requestedAnchor = "";
    private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();

    // Coalesces socket-triggered reads: at most one pending, spaced about 450 ms apart.
    private void scheduleSocketSync() {
        if (!foreground || !activeOwner() || scopeBlocked || syncScheduled) return;
        syncScheduled = true;
        // Captured so a callback queued before the generation changed is dropped instead of
        // reading the new state.
        int expected = generation;
        // Waits out the rest of a 450 ms gap since the last socket read, but never less than 100
        // ms. A read 300 ms ago gives 150 ms; one 500 ms ago gives -50, raised to 100.
        long remaining = 450L - (SystemClock.elapsedRealtime() - lastSocketSync);
        syncHandler.postDelayed(() -> {
            // Cleared before the checks so a dropped run still lets the next socket event schedule
            // a read.
            syncScheduled = false;
            if (expected == generation && foreground && activeOwner() && !scopeBlocked) {
                lastSocketSync = SystemClock.elapsedRealtime();
                read(false, true);
            }
        }, Math.max(100L, remaining));
    }

    private void cancelSocketSync() {
        // Resetting the flag is required, or every later scheduleSocketSync call would return
        // early.
        syncHandler.removeCallbacksAndMessages(null);
        syncScheduled = false;
    }

    private void startHistoryCatchup() {
        // Keeps at most one catch-up pending, restarting the 10 s wait.
        catchupHandler.removeCallbacksAndMessages(null);
        catchupHandler.postDelayed(catchupHistory, 10_000L);
    }

    private void stopHistoryCatchup() { catchupHandler.removeCallbacksAndMessages(null); }

    private void showLatestWithoutFocus(ScrollView list) {
        if (list.getChildCount() == 0) return;
        int content = list.getChildAt(0).getHeight();
        int visible = list.getHeight();
        // Scrolls without requesting focus. Content 2000, viewport 800 and padding 16+16 give
        // 1232; content shorter than the viewport stays at 0.
        int top = Math.max(0,
                content - visible + list.getPaddingTop() + list.getPaddingBottom());
        list.scrollTo(0, top);
        scheduleVisibleRead();
    }

    private void showConversationMenu(int generation) {
        if (!viewEntryCurrent(generation, false)) return;
        if (this.type.equals("private")) {
            AlertDialog menu = new android.app.AlertDialog.Builder(getActivity())
                    .setItems(new String[] { "聊天设置", "联系人资料", "重新读取会话" },
                            (dialog, which) -> {
                                // Checked again on click because the dialog can outlive the entry
                                // it was opened for.
                                if (!viewEntryCurrent(generation, false)) return;
                                if (which == 0) {
                                    host().show(PrivateChatSettingsFragment.create(target), true);
                                } else if (which == 1) {
                                    host().show(ImPublicProfileFragment.create(target), true);
                                } else read(false, true);
                            }).create();
            menu.show();
            return;
        }
        // Conversations other than private ones skip the menu and open group details directly.
        host().show(GroupDetailsFragment.create(target), true);
    }

    public static ChatFragment create(String type, long target, String name) {
        ChatFragment fragment = new ChatFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("_system_native", true);
        arguments.putString("type", type);
        arguments.putLong("target", target);
        arguments.putString("name", name);
        fragment.setArguments(arguments);
        return fragment;
    }
    private ChatMediaSendingRows mediaSendingRows;
    private void onMediaSendChanged() {
        if (mediaSendingRows == null || !foreground || !activeOwner() || scopeBlocked)
            return;
        // Measured before the update, which can add rows and change the heights.
        boolean bottom = scroll != null && LocalHistoryReplay.followsBottom(scroll.getScrollY(),
                scroll.getChildAt(0).getHeight(), scroll.getHeight(), ui.d(80.0F));
        int previousRows = mediaSendingRows.getChildCount();
        if (mediaSendingRows.update(history)) {
            refreshPendingSnapshot(true);
            if (!pendingSnapshot.isEmpty()) renderMessages();
        }
        if (mediaSendingRows.newReceipt()) scheduleSocketSync();
        // Posted so the scroll runs after layout has measured the new rows.
        if (bottom && mediaSendingRows.getChildCount() > previousRows) scroll.post(() -> {
            if (foreground && activeOwner()) showLatestWithoutFocus(scroll);
        });
    }

    private Ui ui;
    private ConversationHistoryWarmup.Entry preparedHistory;
    private boolean entryExcerptSuppressed;
    private boolean scopeBlocked;
    private TextView rosterPreviewView;
    private AccountHistoryVisibility visibility;
    private LocalHiddenMessages hidden;
    private void clearRosterPreview() {
        if (rosterPreviewView == null) return;
        rosterPreviewView.setText("");
        rosterPreviewView.setVisibility(View.GONE);
    }

    private void invalidateRosterPreview() {
        clearRosterPreview();
        runtime().dashboard.invalidateMessageSnapshots();
    }

    private void updateRosterPreview() {
        // The excerpt only fills the gap before the first read, and only when nothing is deleted,
        // filtered locally or anchored.
        if (rosterPreviewView == null || entryExcerptSuppressed || !activeOwner()
                || scopeBlocked || visibility == null || hidden == null
                || !"0".equals(visibility.deletedThrough()) || hidden.hasLocalFilter()
                || !requestedAnchor.isEmpty() || initialReadComplete) {
            clearRosterPreview();
            return;
        }
        String preview = runtime().dashboard.conversationExcerpt(ownerSession, type, target);
        // Hidden when it matches the last loaded message's content, so the same text is not shown
        // twice.
        if (preview.isEmpty() || (!history.isEmpty()
                && preview.equals(history.lastEntry().getValue().optString("content")))) {
            clearRosterPreview();
            return;
        }
        rosterPreviewView.setText(preview);
        rosterPreviewView.setVisibility(View.VISIBLE);
    }

    void suppressEntryExcerpt() { entryExcerptSuppressed = true; }

    void withEntryHistory(ConversationHistoryWarmup.Entry entry) { preparedHistory = entry; }

    public static ChatFragment createAt(String type, long target, String name, String anchor) {
        ChatFragment fragment = create(type, target, name);
        // The anchor is stored as MessageId.positive returns it.
        fragment.getArguments().putString("message_anchor", MessageId.positive(anchor));
        return fragment;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }
    private NativeRuntime runtime() { return host().runtime(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Start time for measuring the first frame; the trace section is closed even if building
        // the view throws.
        entryStarted = SystemClock.elapsedRealtime();
        entryFrameLogged = false;
        Trace.beginSection("MireTiaChat.createView");
        try { return createChatView(inflater, container, saved); }
        finally { Trace.endSection(); }
    }
}
