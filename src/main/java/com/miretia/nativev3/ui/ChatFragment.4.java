package com.miretia.nativev3.ui;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.miretia.nativev3.R;
import com.miretia.nativev3.community.OrdinaryGroupRefresh;
import com.miretia.nativev3.domain.ContactOnlinePriority;
import com.miretia.nativev3.im.ConversationEvent;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.im.VisibleBodyProofTracker;
import com.miretia.nativev3.im.WaitingMessageSender;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.PeerAvailability;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONObject;

public final class ChatFragment
        extends Fragment
        implements SessionManager.Listener, NativeBackGuard {
    private AccountMessageCache cache;
    private NewImRepository repo;
    private EditText composer;
    private TextView voiceHold;
    private TextView status;
    private Button composerSend;
    private OnlineNameView onlineTitle;
    private View onlineDot;
    private View conversationMuteIcon;
    private LinearLayout privateCallControls;
    private ImageView voiceModeButton;
    private ChatVoiceSheet voiceSheet;
    private ChatVoicePending voicePending;
    private boolean voiceMode;
    private ScrollView scroll;
    /**
     * Clears the flag before running, so a read mark requested while this one runs can schedule
     * again.
     */
    private final Runnable markVisibleRead = () -> {
        readMarkScheduled = false;
        markVisibleRead();
    };
    private final Handler historyScrollHandler = new Handler(Looper.getMainLooper());
    private int lastReadingY = -1;
    private ViewTreeObserver.OnScrollChangedListener stateScroll;
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private boolean stateChecking;
    private final VisibleBodyProofTracker bodyProofs = new VisibleBodyProofTracker();
    private ChatMediaSendingRows mediaSendingRows;
    private final Handler draftHandler = new Handler(Looper.getMainLooper());

    private String type;
    private long target;
    private boolean scopeBlocked;
    /**
     * Keyed by message id in MessageId.ORDER rather than string order, so iteration follows
     * message order.
     */
    private final TreeMap<String, JSONObject> history =
            new TreeMap<>(MessageId.ORDER);
    private GroupChatState groupChatState;
    private boolean loading;
    private boolean localLoading;
    private boolean recalling;
    private int generation;
    private int viewEntryGeneration;
    private boolean pendingRefresh;
    private boolean initialReadComplete;
    private boolean sending;
    private boolean querying;
    private boolean foreground;
    private String ownerUid;
    private String windowEndId;
    private NewImSocket.Listener socketListener;
    private OnlinePresenceWatch headerPresenceWatch;
    private PeerAvailability callAvailability;
    private boolean directoryPeerOnline;
    private ChatAvailabilityWatch availabilityWatch;
    private long privatePresenceRun;
    /**
     * Acts only for this conversation and only while the captured generation is still current, so
     * queue changes for other chats or after onStop are ignored.
     */
    private final WaitingMessageSender.Listener globalQueueChanged = (chatType, chatId, socketSync) -> {
        if (chatEntryCurrent(generation) && chatType.equals(type) && target == chatId) {
            refreshPendingSnapshot(true);
            if (socketSync) {
                scheduleSocketSync();
            }
        }
    };

    private Dialog attachmentSheet;
    private AlertDialog emojiDialog;
    private ChatInlineImages inlineImages;
    private ChatVoicePlayback inlineVoice;
    private ChatVideoPreviews videoPreviews;
    private boolean packetsReady;
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    private final Set<String> mediaHydrating = new HashSet<>();
    private final Map<String, Long> mediaHydratedAt = new HashMap<>();

    @Override public void onResume() {
        super.onResume();
        syncVoiceInput();
        if (activeOwner()) runtime().notifications.visible(type, target);
        refreshConversationMuteIcon();
    }

    private void refreshConversationMuteIcon() {
        if (conversationMuteIcon == null) return;
        // The mute icon is shown only for group chats of the active owner while in the foreground;
        // in every other case it is hidden.
        if (isAdded()
                && foreground
                && activeOwner()
                && "group".equals(type)) {
            try {
                boolean muted = new ConversationPreferences(runtime().storageContext(), ownerUid)
                        .muted(type, target);
                conversationMuteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
            } catch (Exception ignored) {
                // conversation preference is only a display aid; keep the icon as it is.
            }
            return;
        }
        conversationMuteIcon.setVisibility(View.GONE);
    }

    @Override public void onStart() {
        super.onStart();
        // Without a repository or the active owner, nothing below is started; onStop checks the
        // same condition before stopping the socket.
        if (repo == null || !activeOwner()) return;
        foreground = true;
        runtime().historyWarmup.enter(type, target);
        refreshLocalVisibility();
        updateRosterPreview();
        read(false, initialReadComplete);
        if (mediaSendingRows != null) mediaSendingRows.start();
        restoreVoicePending();
        restorePacketHints();
        if (type.equals("group")) {
            startGroupLive();
            // Closes the previous state watcher before replacing it, so two watchers never feed
            // the same view.
            if (groupChatState != null) groupChatState.close();
            groupChatState = new GroupChatState(host(), target,
                    () -> foreground && activeOwner() && !scopeBlocked,
                    this::applyGroupState,
                    this::applyGroupMetadata);
        }
        // Reset before the query so a value from an earlier entry never survives; a late reply
        // from an old entry is discarded by the entry check.
        packetsReady = false;
        int expectedEntry = viewEntryGeneration;
        try {
            runtime().api.postQuietRead("api_social_v3.php", "social_capabilities",
                    Collections.emptyMap(), result -> {
                        if (viewEntryCurrent(expectedEntry, false)) {
                            packetsReady = result.status == LegacyApiClient.Status.SUCCESS
                                    && result.data != null
                                    && result.data.optBoolean("packets", false);
                        }
                    });
        } catch (Exception e) { /* packets stay unavailable */ }
        if (inlineImages == null) inlineImages = new ChatInlineImages(host());
        // Local history is restored only when nothing is shown yet and no local load is already
        // running.
        if (history.isEmpty() && !scopeBlocked && !localLoading) restoreLocalHistory();
        if (type.equals("private")) {
            // Closes any earlier watch and clears the header first, so the title shows offline
            // until the new watch reports.
            if (headerPresenceWatch != null) headerPresenceWatch.close();
            if (onlineTitle != null) onlineTitle.online(false);
            int presenceExpectedEntry = viewEntryGeneration;
            headerPresenceWatch = new OnlinePresenceWatch(host(),
                    () -> foreground && viewEntryCurrent(presenceExpectedEntry, false),
                    online -> {
                        directoryPeerOnline = ContactOnlinePriority.fresh(
                                online.get(Long.toString(target)), SystemClock.elapsedRealtime());
                        updatePrivateOnline();
                    });
            if (availabilityWatch != null) availabilityWatch.close();
            // Call availability stays unknown and the dot hidden until the new watch answers.
            callAvailability = null;
            onlineDot.setVisibility(View.GONE);
            int callExpectedEntry = viewEntryGeneration;
            availabilityWatch = new ChatAvailabilityWatch(host(), Long.toString(target),
                    () -> foreground && viewEntryCurrent(callExpectedEntry, false),
                    available -> {
                        callAvailability = available;
                        updatePrivateOnline();
                    });
        }
        renderMessages();
        // A value of -1 means no saved position. onStop saves one, and it is restored after layout
        // because scrollTo has no effect before the content is measured.
        int readingY = lastReadingY;
        if (readingY >= 0) {
            scroll.post(() -> {
                if (foreground && activeOwner()) scroll.scrollTo(0, readingY);
            });
        }
        // Removing pending checks before posting debounces verification: it runs 700 ms after the
        // last start or scroll, not once per event.
        stateHandler.removeCallbacksAndMessages(null);
        stateHandler.postDelayed(this::verifyVisibleMessages, 700L);
        stateScroll = () -> {
            if (foreground && activeOwner() && runtime().api.messageStatesAvailable()) {
                stateHandler.removeCallbacksAndMessages(null);
                stateHandler.postDelayed(this::verifyVisibleMessages, 700L);
            }
        };
        scroll.getViewTreeObserver().addOnScrollChangedListener(stateScroll);
        socketListener = new NewImSocket.Listener() {
            @Override
            public void push(String uid, JSONObject event) {
                // Drops pushes for another account or another conversation.
                if (!isAdded() || !activeOwner() || !ownerUid.equals(uid)
                        || !ConversationEvent.matches(event, uid, type, target)) return;
                if (type.equals("group")
                        && OrdinaryGroupRefresh.matches(event, Long.toString(target))
                        && groupChatState != null) {
                    groupChatState.refresh();
                }
                // Recall order matters: the proof is unverified and the cache and outbox marked
                // before the row is removed and the list redrawn, so no later render restores the
                // recalled body.
                if (event.optString("type").equals("message_recalled")
                        && recallEventMatches(event, uid)) {
                    try {
                        invalidateRosterPreview();
                        String mid = MessageId.positive(event.opt("msg_id"));
                        bodyProofs.unverify(mid);
                        cache.markRecalled(type, target, mid);
                        runtime().outbox().recalledByRemoteId(mid);
                        clearPendingSnapshot();
                        history.remove(mid);
                        renderMessages();
                    } catch (Exception e) {
                        status.setText("原消息撤回状态暂未在本机保存");
                    }
                }
                // Every matching event, recalled or not, also triggers a sync with the server.
                scheduleSocketSync();
            }

            @Override
            public void state(String state) {
                if (isAdded() && status != null) {
                    // A socket that becomes ready resyncs and resends waiting messages only while
                    // this chat is in the foreground.
                    if (state.equals("ready") && foreground && !scopeBlocked) {
                        scheduleSocketSync();
                        runtime().waitingMessages.trigger();
                    }
                    if (state.equals("offline") && !scopeBlocked && !loading) {
                        status.setText(history.isEmpty()
                                ? "网络暂不可用，本机消息同步后可查看" : "");
                    }
                }
            }
        };
        runtime().im.start(socketListener);
        if (type.equals("group")) runtime().im.subscribeGroup(target);
        else runtime().im.subscribeUser(target);
        runtime().waitingMessages.addListener(globalQueueChanged);
        runtime().waitingMessages.trigger();
        startHistoryCatchup();
    }

    @Override public void onPause() {
        // Pairs with historyWarmup.enter in onStart; the notifications.hidden call pairs with
        // visible in onResume.
        if (activeOwner()) runtime().historyWarmup.leave(type, target);
        captureDepartingVisible();
        markVisibleRead(true);
        stopVisibleRead();
        if (voiceSheet != null) {
            voiceSheet.close();
            voiceSheet = null;
        }
        if (type != null) runtime().notifications.hidden(type, target);
        // The draft is flushed before pending draft callbacks are removed, so the latest text is
        // saved and no delayed save runs afterwards.
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override public void onStop() {
        stopHistoryCatchup();
        if (mediaSendingRows != null) mediaSendingRows.stop();
        clearRosterPreview();
        if (voicePending != null) { voicePending.close(); voicePending = null; }
        stopGroupLive();
        if (groupChatState != null) { groupChatState.close(); groupChatState = null; }
        if (headerPresenceWatch != null) {
            headerPresenceWatch.close(); headerPresenceWatch = null;
        }
        directoryPeerOnline = false;
        if (onlineTitle != null) onlineTitle.online(false);
        if (availabilityWatch != null) {
            availabilityWatch.close(); availabilityWatch = null;
        }
        callAvailability = null;
        if (onlineDot != null) onlineDot.setVisibility(View.GONE);
        clearPendingSnapshot();
        runtime().waitingMessages.removeListener(globalQueueChanged);
        if (voiceSheet != null) { voiceSheet.close(); voiceSheet = null; }
        historyScrollHandler.removeCallbacksAndMessages(null);
        if (attachmentSheet != null) { attachmentSheet.dismiss(); attachmentSheet = null; }
        // Captured here and restored in onStart to return to the same reading position.
        if (scroll != null) lastReadingY = scroll.getScrollY();
        if (inlineImages != null) { inlineImages.close(); inlineImages = null; }
        if (inlineVoice != null) { inlineVoice.close(); inlineVoice = null; }
        if (videoPreviews != null) { videoPreviews.close(); videoPreviews = null; }
        retireInteractiveMediaRows();
        cancelSocketSync();
        closePendingDialog();
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        closeMessageMenus();
        typedMenuImages.clear();
        mediaHydrating.clear();
        mediaHydratedAt.clear();
        foreground = false;
        // Bumping the run counter invalidates private presence work started before this stop.
        privatePresenceRun++;
        if (privateCallControls != null && type.equals("private")) {
            privateCallControls.setVisibility(View.GONE);
        }
        stateChecking = false;
        stateHandler.removeCallbacksAndMessages(null);
        // A ViewTreeObserver that is no longer alive throws on removal, so the listener is removed
        // only while it is alive.
        if (scroll != null && stateScroll != null && scroll.getViewTreeObserver().isAlive()) {
            scroll.getViewTreeObserver().removeOnScrollChangedListener(stateScroll);
        }
        stateScroll = null;
        localLoading = false;
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
        // Incrementing generation makes callbacks that captured the old value ignore their
        // results.
        generation++;
        loading = pendingRefresh = sending = querying = recalling = false;
        if (repo != null && activeOwner()) runtime().im.stop(socketListener);
        super.onStop();
    }

    private void syncVoiceInput() {
        if (voiceHold == null || composer == null) {
            return;
        }
        voiceHold.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        composer.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        if (voiceModeButton != null) {
            voiceModeButton.setImageResource(voiceMode
                    ? R.drawable.chat_keyboard : R.drawable.chat_microphone);
            voiceModeButton.setImageTintList(
                    ColorStateList.valueOf(0xffd6d6d6));
        }
        if (composerSend != null) {
            // The send button is hidden in voice mode or when the composer holds only whitespace.
            composerSend.setVisibility(voiceMode
                    || composer.getText().toString().trim().length() <= 0
                    ? View.GONE : View.VISIBLE);
        }
        // The hold-to-talk gesture is bound only while the microphone grant is present.
        if (voiceMode && getActivity() != null
                && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            int expectedEntry = viewEntryGeneration;
            if (voiceSheet == null) {
                voiceSheet = new ChatVoiceSheet(host(), type, target,
                        () -> viewEntryCurrent(expectedEntry, false),
                        progress -> onVoiceProgress(expectedEntry, progress));
            }
            voiceSheet.bind(voiceHold);
        } else if (voiceSheet != null) {
            voiceSheet.cancelGesture();
        }
    }

    private void restoreVoicePending() {
        if (voicePending == null) {
            // The voice pending rows are created once and bound to the entry token current at
            // creation.
            int expectedEntry = viewEntryGeneration;
            voicePending = new ChatVoicePending(host(), type, target,
                    () -> viewEntryCurrent(expectedEntry, false),
                    this::renderMessages);
        }
        voicePending.restore();
    }

    private void onVoiceProgress(int expectedEntry, Bundle progress) {
        if (!viewEntryCurrent(expectedEntry, false)) return;
        if (voicePending == null) restoreVoicePending();
        // An empty draft key on a non-terminal update marks a newly started recording.
        boolean fresh = progress.getString("draft_key", "").isEmpty()
                && !progress.getBoolean("terminal");
        // Clearing the window end lets the list follow the newest messages while recording.
        if (fresh) windowEndId = null;
        voicePending.update(progress);
        if (fresh && scroll != null) {
            scroll.post(() -> {
                if (viewEntryCurrent(expectedEntry, false)) {
                    showLatestWithoutFocus(scroll);
                }
            });
        }
        // A finished recording with a draft key refreshes the pending rows and rereads the
        // conversation so the sent message replaces them.
        if (progress.getBoolean("terminal")
                && !progress.getString("draft_key", "").isEmpty()) {
            refreshPendingSnapshot(true);
            read(false, true);
        }
    }

    private void openVoiceSheet(int expectedEntry) {
        if (!viewEntryCurrent(expectedEntry, false)) return;
        // Recording is refused while a call is active.
        if (runtime().rtc.active()) {
            status.setText("请先结束当前通话，再录制语音消息。");
            return;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code 7841 is matched in onRequestPermissionsResult, which switches to
            // voice mode when the grant arrives.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7841);
            return;
        }
        InputMethodManager input = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (input != null && composer != null) {
            // The keyboard is hidden so it does not cover the voice sheet.
            input.hideSoftInputFromWindow(composer.getWindowToken(), 0);
        }
        if (voiceSheet == null) {
            voiceSheet = new ChatVoiceSheet(host(), type, target,
                    () -> viewEntryCurrent(expectedEntry, false),
                    progress -> onVoiceProgress(expectedEntry, progress));
        }
        voiceSheet.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7841 && status != null && activeOwner()) {
            // Only one permission is requested, and an interrupted request yields an empty result
            // array, which counts as denied.
            boolean granted = grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            status.setText(granted ? "按住说话，松开发送，上滑取消" : "未允许麦克风，没有录音。");
            // Voice mode follows the grant; syncVoiceInput then binds or cancels the hold gesture.
            voiceMode = granted;
            syncVoiceInput();
        }
    }

}
