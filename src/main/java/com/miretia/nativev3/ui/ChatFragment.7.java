package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.VisibleBodyProofTracker;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/**
 * Single-target conversation screen: message history, visible-message state checks and a
 * persisted composer draft.
 */
public final class ChatFragment extends Fragment implements SessionManager.Listener,
        NativeBackGuard {
    private String ownerUid;
    private SessionManager ownerSessions;
    private SessionManager.Capture ownerSession;
    private int generation;
    private boolean scopeBlocked;
    private boolean loading;
    /**
     * Both read maps are trimmed to rendered rows on every render.
     */
    private final Map<String, String> freshReadBodies = new HashMap<>();
    private final Map<String, Long> freshReadAt = new HashMap<>();

    private String type;
    private long target;
    private AccountMessageCache cache;

    private EditText composer;
    private SupportTextDraftStore composerDraft;
    private View emojiControl;
    private Button draftRetry;
    private TextView rosterPreviewView;
    private TextView status;
    private ScrollView scroll;
    private boolean ignoreDraft;
    private boolean draftBroken;
    private boolean stateChecking;
    private int draftEditVersion;
    private boolean draftReady;
    private String queuedDraft;
    private ComposerSubmission composerSubmission;
    private long entryStarted;
    private boolean initialReadComplete;
    private int viewEntryGeneration;
    private boolean entryFrameLogged;
    private boolean foreground;
    private OriginalMessageStatesRepository stateRepo;
    private AccountHistoryVisibility visibility;
    private final Handler stateHandler = new Handler(Looper.getMainLooper());
    private final VisibleBodyProofTracker bodyProofs = new VisibleBodyProofTracker();
    private final Handler draftHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in MessageId.ORDER; keyed by message id like messageViews.
     */
    private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
    private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
    private final Map<String, View> messageViews = new HashMap<>();

    /**
     * Text handed to send, tied to the exact field and edit version it came from; flags are
     * volatile because the disk thread reads them.
     */
    private static final class ComposerSubmission {
        final EditText field;
        final String text;
        final int edit;
        volatile boolean persisted;
        volatile boolean finished;

        ComposerSubmission(EditText field, String text, int edit) {
            this.field = field;
            this.text = text;
            this.edit = edit;
        }

        boolean matches(EditText candidate, String value, int version) {
            // All three must match, so any later edit or a new composer makes the submission
            // stale.
            return field == candidate && edit == version && this.text.equals(value);
        }
    }

    public void verifyVisibleMessages() {
        // Clears any queued check so only one periodic loop is pending at a time.
        stateHandler.removeCallbacksAndMessages(null);
        if (!isAdded() || !foreground || !activeOwner()) return;
        // Rescheduled before the busy checks so polling keeps running every 30 s even when this
        // round is skipped.
        stateHandler.postDelayed(this::verifyVisibleMessages, 30000);
        if (stateChecking || scopeBlocked || loading || !runtime().api.messageStatesAvailable()) return;
        // Snapshot of the on-screen rows (at most 30) so later changes can be detected.
        Map<String, String> checked = new LinkedHashMap<>();
        Rect bounds = new Rect();
        for (JSONObject item : renderedRows()) {
            String id = messageId(item);
            View view = messageViews.get(id);
            if (view != null && view.isShown()
                    && view.getGlobalVisibleRect(bounds) && !bounds.isEmpty()) {
                // The row's JSON text is kept so the answer can tell whether the row changed in
                // the meantime.
                checked.put(id, history.get(id).toString());
                if (checked.size() == 30) break;
            }
        }
        if (checked.isEmpty()) return;
        int requestGeneration = generation;
        stateChecking = true;
        stateRepo.states(type, Long.toString(target), new ArrayList<>(checked.keySet()), result -> {
            // A result from an older generation or a backgrounded screen is ignored.
            if (!isAdded() || !foreground || requestGeneration != generation) return;
            stateChecking = false;
            if (result.state == OriginalMessageStatesRepository.State.SCOPE_CHANGED
                    || result.state == OriginalMessageStatesRepository.State.DENIED) {
                blockHistoryScope();
                return;
            }
            try {
                if (result.state == OriginalMessageStatesRepository.State.PAGE) {
                    visibility.acceptStates(result.page);
                    boolean changed = false;
                    for (OwnMessageStates.Item state : result.page.items) {
                        JSONObject current = history.get(state.id);
                        // Rows whose JSON changed while the request was in flight are skipped, so
                        // a state answer never acts on a newer copy of a message.
                        if (current == null || !current.toString().equals(checked.get(state.id))) continue;
                        OwnMessageStates.BodyProof proof = OwnMessageStates.bodyProof(state, current);
                        // Unverified image, voice, audio or video rows without a typed menu image
                        // are left in place rather than removed as unproven.
                        if (proof == OwnMessageStates.BodyProof.VISIBLE_UNVERIFIED
                                && !typedMenuImages.containsKey(state.id)
                                && Arrays.asList("image", "voice", "audio", "video")
                                .contains(current.optString("msg_type"))) continue;
                        if (proof == OwnMessageStates.BodyProof.VISIBLE_UNVERIFIED
                                && mediaStateExact(state, current, result.page.revision)) {
                            proof = OwnMessageStates.BodyProof.VISIBLE_EXACT;
                        }
                        if (proof == OwnMessageStates.BodyProof.RECALLED) {
                            bodyProofs.unverify(state.id);
                            // A recalled row is marked in the cache and outbox before it leaves
                            // history.
                            cache.markRecalled(type, target, state.id);
                            runtime().outbox().recalledByRemoteId(state.id);
                            clearPendingSnapshot();
                            changed = true;
                            history.remove(state.id);
                        } else if (proof == OwnMessageStates.BodyProof.VISIBLE_EXACT
                                && visibility.visible(state.id)) {
                            rememberFreshRead(state.id, current);
                            scheduleVisibleRead();
                        } else if (proof != OwnMessageStates.BodyProof.VISIBLE_EXACT
                                || !visibility.visible(state.id)) {
                            bodyProofs.unverify(state.id);
                            discardUnverifiedBody(state.id);
                            history.remove(state.id);
                            changed = true;
                        }
                    }
                    if (changed) {
                        renderMessages();
                        status.setText("");
                    }
                } else if (result.state != OriginalMessageStatesRepository.State.UNAVAILABLE) {
                    hideUnverifiedFrozen(checked);
                    status.setText("部分消息待重新核对，可刷新会话读取。");
                }
            } catch (AccountHistoryVisibility.ScopeChanged ignored) {
                blockHistoryScope();
            } catch (Exception ignored) {
                hideUnverifiedFrozen(checked);
                status.setText("部分消息待重新核对，可刷新会话读取。");
            }
        });
    }

    /**
     * Only rows still identical to the snapshot are removed; the list is re-rendered either way.
     */
    private void hideUnverifiedFrozen(Map<String, String> checked) {
        for (Map.Entry<String, String> entry : checked.entrySet()) {
            JSONObject current = history.get(entry.getKey());
            if (current != null && current.toString().equals(entry.getValue())) {
                bodyProofs.unverify(entry.getKey());
                discardUnverifiedBody(entry.getKey());
                history.remove(entry.getKey());
            }
        }
        renderMessages();
    }

    private void initComposerDraft() {
        ignoreDraft = false;
        draftBroken = false;
        draftEditVersion = 0;
        draftReady = false;
        queuedDraft = null;
        composer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Programmatic setText runs with ignoreDraft set, so restoring a draft does not
                // count as an edit.
                if (ignoreDraft || draftBroken) return;
                draftEditVersion++;
                // Edits are counted before the draft is loaded, but saving waits until the restore
                // has finished.
                if (!draftReady) return;
                draftHandler.removeCallbacksAndMessages(null);
                // Debounced: only the last edit within 300 ms triggers a save.
                draftHandler.postDelayed(() -> flushComposerDraft(), 300);
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
        restoreComposerDraft();
    }

    private void restoreComposerDraft() {
        if (!activeOwner() || composer == null) return;
        draftReady = false;
        draftBroken = false;
        // Emoji input is disabled until the draft loads; the composer stays enabled so typing is
        // kept and merged.
        if (emojiControl != null) {
            emojiControl.setEnabled(false);
            emojiControl.setAlpha(.35f);
        }
        composer.setEnabled(true);
        composer.setHint("输入消息");
        if (draftRetry != null) {
            draftRetry.setEnabled(false);
            draftRetry.setVisibility(View.GONE);
        }
        Context context = runtime().storageContext();
        String uid = ownerUid;
        String key = "im_composer_" + type + "_" + target;
        EditText snapshot = composer;
        int entry = viewEntryGeneration;
        try {
            runtime().chatSendDisk.execute(() -> {
                String content = "";
                Exception failure = null;
                SupportTextDraftStore store = null;
                try {
                    store = new SupportTextDraftStore(context, uid, key);
                    Object stored = store.load().opt("content");
                    // Content must be absent or a string of at most 100,000 chars; any other shape
                    // fails the restore.
                    if (stored != null && !(stored instanceof String)
                            || stored instanceof String && ((String) stored).length() > 100_000) {
                        throw new IllegalStateException("Draft shape invalid");
                    }
                    if (stored instanceof String) content = (String) stored;
                } catch (Exception error) {
                    failure = error;
                }
                Exception draftFailure = failure;
                SupportTextDraftStore loadedStore = store;
                String draft = content;
                snapshot.post(() -> {
                    String restored = draft;
                    // Dropped if the view was recreated, the composer replaced or the owner
                    // session changed during the disk read.
                    if (!isAdded() || composer != snapshot || entry != viewEntryGeneration
                            || !activeOwner()) return;
                    if (draftFailure != null) {
                        composerDraftFailed(snapshot, "草稿暂不能恢复，原内容已保留，请重试。");
                        return;
                    }
                    composerDraft = loadedStore;
                    draftReady = true;
                    String current = snapshot.getText().toString();
                    ignoreDraft = true;
                    // Text typed before the stored draft arrived is appended, not dropped.
                    if (draftEditVersion != 0) {
                        // Worked merge: stored "a" with typed "b" gives "a\nb"; an empty or
                        // identical stored draft keeps the typed text.
                        restored = restored.isEmpty() || restored.equals(current) ? current
                                : restored + "\n" + current;
                    }
                    snapshot.setText(restored);
                    snapshot.setSelection(snapshot.length());
                    ignoreDraft = false;
                    // The merged text is saved at once, because edits made before the restore
                    // never scheduled a save.
                    if (draftEditVersion > 0) flushComposerDraft();
                    snapshot.setError(null);
                    snapshot.setHint("输入消息");
                    snapshot.setEnabled(true);
                    if (emojiControl != null) {
                        emojiControl.setEnabled(true);
                        emojiControl.setAlpha(1f);
                    }
                    if (draftRetry != null) draftRetry.setVisibility(View.GONE);
                });
            });
        } catch (RejectedExecutionException ignored) {
            composerDraftFailed(snapshot, "草稿暂不能恢复，原内容已保留，请重试。");
        }
    }

    /**
     * Disables the composer so typed text cannot later be overwritten or lost by a stale draft;
     * the retry button is shown.
     */
    private void composerDraftFailed(EditText snapshot, String message) {
        draftBroken = true;
        draftReady = false;
        queuedDraft = null;
        snapshot.setEnabled(false);
        snapshot.setHint("请先恢复草稿");
        snapshot.setError(message);
        if (draftRetry != null) {
            draftRetry.setEnabled(true);
            draftRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only while the host's live session manager is the captured instance and the captured
     * session is still current.
     */
    private boolean activeOwner() {
        Activity activity = getActivity();
        if (!isAdded() || !(activity instanceof MainActivity) || ownerSessions == null
                || ownerSession == null) return false;
        SessionManager live = ((MainActivity) activity).runtime().sessions;
        return live == ownerSessions && ownerSessions.current(ownerSession);
    }

    /**
     * Evaluated later by async work, so it rechecks view entry and owner at call time.
     */
    private BooleanSupplier avatarCurrent(int entry) {
        return () -> isAdded() && viewEntryCurrent(entry, false) && activeOwner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty string stands for no bound owner.
        outState.putString("bound_owner", ownerUid == null ? "" : ownerUid);
    }

    public void prepareNavigation() {
        closePendingDialog();
        closeMessageMenus();
        // Flushes before cancelling the debounce so the last edit is saved, not dropped.
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
    }

    private void flushComposerDraft() {
        if (!activeOwner() || ignoreDraft || draftBroken || !draftReady || composer == null) return;
        String draft = composer.getText().toString();
        // Identical consecutive saves are skipped; queuedDraft is reset on failure so a retry
        // writes again.
        if (draft.equals(queuedDraft)) return;
        queuedDraft = draft;
        Context context = runtime().storageContext();
        String uid = ownerUid;
        String key = "im_composer_" + type + "_" + target;
        EditText snapshot = composer;
        int entry = viewEntryGeneration;
        // The submission and edit version are captured here and compared on the disk thread.
        ComposerSubmission submission = composerSubmission;
        int version = draftEditVersion;
        try {
            runtime().chatSendDisk.execute(() -> {
                try {
                    // A draft that was already sent and persisted is stored as empty.
                    new SupportTextDraftStore(context, uid, key).save(new JSONObject()
                            .put("content", submission != null && submission.persisted
                                    && submission.matches(snapshot, draft, version) ? "" : draft));
                } catch (Exception error) {
                    snapshot.post(() -> {
                        if (!isAdded() || composer != snapshot || entry != viewEntryGeneration
                                || !activeOwner()) return;
                        composerDraftFailed(snapshot, "草稿暂未保存，请保留当前内容并重试。");
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            queuedDraft = null;
            composerDraftFailed(snapshot, "草稿暂未保存，请保留当前内容并重试。");
        }
    }

    private boolean hasConversationContent() {
        return !history.isEmpty()
                || (rosterPreviewView != null
                        && rosterPreviewView.getVisibility() == View.VISIBLE);
    }

    /**
     * Logs at most once per entry, and only when some content, history or roster preview, is
     * shown.
     */
    private void measureEntryFrame() {
        if (entryFrameLogged || !hasConversationContent() || scopeBlocked || scroll == null) return;
        int entry = viewEntryGeneration;
        scroll.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (scroll != null && scroll.getViewTreeObserver().isAlive()) {
                            // The listener removes itself on the first pre-draw so it fires once.
                            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        if (!entryFrameLogged && viewEntryCurrent(entry, false) && hasConversationContent()) {
                            entryFrameLogged = true;
                            Log.i("MireTiaChatEntry", "first_message_frame_ms="
                                    + (SystemClock.elapsedRealtime() - entryStarted)
                                    + " source=" + (initialReadComplete ? "network"
                                    : (history.isEmpty() ? "roster" : "local"))
                                    + " rows=" + history.size());
                        }
                        // Returning true lets the frame draw.
                        return true;
                    }
                });
    }

    private void renderMessages() {
        Trace.beginSection("MireTiaChat.renderRows");
        try {
            refreshPendingSnapshot(false);
            renderMessageRows();
            measureEntryFrame();
            // Drop read bookkeeping for rows that are no longer rendered.
            freshReadBodies.keySet().retainAll(messageViews.keySet());
            freshReadAt.keySet().retainAll(messageViews.keySet());
            scheduleVisibleRead();
            if (scroll != null) {
                // Posted so media hydration runs after the new rows are laid out.
                scroll.post(this::hydrateVisibleMedia);
            }
        } finally {
            Trace.endSection();
        }
    }

}
