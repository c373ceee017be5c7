/*
 * Tracks each image, video or voice send of the signed-in account from the first commit to the
 * final result, and exposes one live Row per send for the chat views. Views and callers touch the
 * jobs map on the main thread. A single daemon disk thread does the SharedPreferences, journal and
 * draft I/O and posts each result back to the main thread, where current() is checked again before
 * any state changes. A send moves through submit, then arm, which commits a marker, then prepare,
 * which reads the journal and drafts and opens a coordinator, then progress snapshots, then
 * finish; retry, dismiss and hideAcceptedPreview re-enter that path. On a session change every job
 * is stopped and the jobs are rebuilt from the markers committed for the new account.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatMediaSendJournal;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.SelectedMediaSendCoordinator;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * User-scoped owner of committed chat-media work.
 *
 * <p>All jobs are dropped when the session changes and are rebuilt from the
 * persisted send markers of the current account.
 */
public final class ChatMediaSends implements SessionManager.Listener {
    /**
     * Marker value written under a job's storageKey once the user has removed it; submit refuses
     * that key afterwards, and restoreCommitted skips it because "dismissed" is not a valid kind.
     */
    private static final String DISMISSED = "dismissed";

    /**
     * View-facing state of one send; rows() hands out these live objects, so views see each later
     * change after a notifyViews callback.
     */
    public static final class Row {
        public final String key;
        public final String kind;
        /**
         * Filled from progress snapshots or from the archived journal entry's imKey.
         */
        public String messageKey = "";
        public String label = "准备发送";
        public byte[] thumbnail;
        public int durationMillis;
        /**
         * Replaced only when a snapshot carries an id that MessageId.present accepts, or when
         * prepare adopts the archived remote id; dismiss refuses any row whose id is present.
         */
        public String remoteId = "0";
        /**
         * Required by both retry overloads; set together with a failure label and cleared whenever
         * work restarts.
         */
        public boolean retryable;
        /**
         * Tells retry(MainActivity, ...) to dismiss the row and reopen the picker instead of
         * sending again.
         */
        public boolean reselect;
        /**
         * True while a dismissal runs on the disk thread; prepare and prepare results are ignored
         * meanwhile.
         */
        public boolean removing;
        public boolean previewHiding;
        public boolean previewHidden;
        /**
         * Set by finish; blocks prepare and dismiss, and completed rows beyond 24 are pruned
         * oldest first.
         */
        public boolean complete;

        Row(String key, String kind) { this.key = key; this.kind = kind; }
    }

    /**
     * Bookkeeping for one send, stored in jobs under its row key and bound to the session capture
     * that created it.
     */
    private static final class Job {
        final String type;
        final long target;
        final SessionManager.Capture owner;
        final Row row;
        final String storageKey;
        /**
         * Replaced on every prepare and closed on dismiss, finish and session change, so at most
         * one coordinator per job reports progress.
         */
        SelectedMediaSendCoordinator coordinator;
        /**
         * True while a prepare pass is on the disk thread; a second prepare call returns early
         * until the result is posted.
         */
        boolean opening;
        /**
         * armed means the marker commit succeeded; arming means that commit is still queued on the
         * disk thread.
         */
        boolean armed;
        boolean arming;
        boolean retryRequested;
        /**
         * Count of automatic re-prepares after a queryable wait stage, reset by a user retry; the
         * backoff is 1200 ms shifted left by it, giving 1.2, 2.4, 4.8, 9.6 and 19.2 seconds for
         * attempts 0 to 4.
         */
        int attempts;
        /** Continuations of later submits that wait for the queued marker commit. */
        final List<Runnable> afterCommits = new ArrayList<>();
        /**
         * Bumped by prepare and dismiss so a delayed automatic retry scheduled earlier sees a
         * mismatch and does nothing.
         */
        long revision;
        /**
         * Bumped for each progress snapshot; a delayed retry fires only if no newer snapshot
         * arrived.
         */
        long progressRevision;
        /**
         * Set on session change and after a successful dismiss so current() rejects the job even
         * while it is still referenced by posted work.
         */
        boolean stopped;

        Job(String type, long target, String kind, String key, SessionManager.Capture owner) {
            this.type = type;
            this.target = target;
            this.owner = owner;
            row = new Row(key, kind);
            // Journal key in the form uid:type:target:key, for example u:group:42:native3_chat_
            // followed by 32 hex digits; restoreCommitted splits it back into these four fields.
            storageKey = owner.stamp.uid + ":" + type + ":" + target + ":" + key;
        }
    }

    private final NativeRuntime runtime;
    /**
     * Holds the send markers (the kind, or the dismissed marker) and the boolean preview-hidden
     * flags, both keyed by storageKey.
     */
    private final SharedPreferences journal;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker keeps disk tasks in submission order, so a marker commit queued by arm
     * completes before the prepare read queued after it.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "chat-attachment-queue");
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Keyed by attachment key alone; submit rejects a key reused with a different type, target or
     * kind. Insertion order decides which completed rows finish prunes first.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    /**
     * uid:type:target keys of restore scans in progress, so one conversation is scanned at most
     * once at a time.
     */
    private final Set<String> restoring = new HashSet<>();

    public ChatMediaSends(NativeRuntime runtime) {
        this.runtime = runtime;
        journal = runtime.storageContext().getSharedPreferences("im_media_explicit_sends", Context.MODE_PRIVATE);
        runtime.sessions.addListener(this);
        // Posted rather than called so the first rebuild runs on the main looper after the
        // constructor returns.
        main.post(this::restoreCommitted);
    }

    public void addListener(Runnable listener) { listeners.add(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    private void notifyViews() {
        // Iterates a copy so a listener may add or remove listeners while it is being called.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    /**
     * A job counts only if it is not stopped, its session capture is still current, and it is
     * still the job stored under its key.
     */
    private boolean current(Job job) {
        return !job.stopped && runtime.sessions.current(job.owner)
                && jobs.get(job.row.key) == job;
    }

    public List<Row> rows(String type, long target) {
        List<Row> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (current(job) && job.type.equals(type) && job.target == target) result.add(job.row);
        }
        return result;
    }

    /**
     * Accepts only group or private conversations with a target from 1 to Integer.MAX_VALUE, one
     * of three media kinds, and a key of native3_chat_ plus 32 lowercase hex digits.
     */
    private static boolean valid(String type, long target, String kind, String key) {
        return ("group".equals(type) || "private".equals(type))
                && target > 0 && target <= Integer.MAX_VALUE
                && ("image".equals(kind) || "video".equals(kind) || "voice".equals(kind))
                && key != null && key.matches("native3_chat_[a-f0-9]{32}");
    }

    /**
     * Returns true when the send is accepted or already tracked with the same conversation and
     * kind. afterCommit runs at once if the marker is already committed, or is queued if a commit
     * is in flight; for a retryable job whose commit failed, retry() starts arming first, so the
     * continuation is queued behind that new commit.
     */
    public boolean submit(String type, long target, String kind, String key, Runnable afterCommit) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null || !valid(type, target, kind, key)) return false;
        Job existing = jobs.get(key);
        if (existing != null) {
            if (!current(existing) || existing.target != target
                    || !existing.type.equals(type) || !existing.row.kind.equals(kind)) return false;
            if (existing.row.retryable) retry(type, target, key);
            if (existing.armed && afterCommit != null) afterCommit.run();
            else if (existing.arming && afterCommit != null) existing.afterCommits.add(afterCommit);
            return true;
        }
        Job job = new Job(type, target, kind, key, owner);
        // The job is put before the dismissed check and taken out again when the key was
        // dismissed, so no row appears for it.
        jobs.put(key, job);
        if (DISMISSED.equals(journal.getString(job.storageKey, ""))) {
            jobs.remove(key);
            return false;
        }
        // Carries a hidden preview over to the new job.
        job.row.previewHidden = journal.getBoolean("preview-hidden:" + job.storageKey, false);
        arm(job, afterCommit);
        return true;
    }

    /**
     * Commits the marker on the disk thread, then on the main thread runs the continuations in
     * order, the caller's first and then those queued by later submits. They run whether or not
     * the commit succeeded; only a successful commit arms the job and starts prepare.
     */
    private void arm(Job job, Runnable afterCommit) {
        if (!current(job) || job.arming) return;
        job.arming = true;
        job.row.retryable = false;
        disk.execute(() -> {
            // Persist the send marker before the media worker is started.
            boolean committed = runtime.sessions.current(job.owner)
                    && journal.edit().putString(job.storageKey, job.row.kind).commit();
            main.post(() -> {
                if (!current(job)) return;
                job.arming = false;
                List<Runnable> waiting = new ArrayList<>(job.afterCommits);
                job.afterCommits.clear();
                if (afterCommit != null) waiting.add(0, afterCommit);
                if (!committed) {
                    job.row.label = "发送未完成，轻点重试";
                    job.row.retryable = true;
                    // Waiting callers still resume on failure; the row becomes retryable, and a
                    // retry arms again.
                    for (Runnable continuation : waiting) continuation.run();
                    notifyViews();
                    return;
                }
                job.armed = true;
                for (Runnable continuation : waiting) continuation.run();
                notifyViews();
                prepare(job);
            });
        });
    }

    /** Retries a row, or drops it and reopens the picker when the attachment must be reselected. */
    public void retry(MainActivity activity, String type, long target, String key) {
        Job job = jobs.get(key);
        if (job == null || !current(job) || job.target != target
                || !job.type.equals(type) || !job.row.retryable) return;
        if (!job.row.reselect) {
            retry(type, target, key);
            return;
        }
        // The picker is told the conversation, the owning uid and whether to open for video or
        // photo; voice rows reopen the recorder instead.
        Bundle args = new Bundle();
        args.putString("conv_type", type);
        args.putString("target_id", Long.toString(target));
        args.putString("_media_owner", job.owner.stamp.uid);
        args.putString("_open_action", "video".equals(job.row.kind) ? "video" : "photo");
        // The picker opens only after the dismissal succeeds, because dismiss runs its
        // continuation only in that case.
        dismiss(type, target, key, () -> activity.openDetail(
                "voice".equals(job.row.kind) ? "voice-record" : "chat-attachment", args));
    }

    /**
     * Clears the automatic attempt count and flags the next send as user-requested; a job whose
     * marker never committed is armed again, otherwise it is prepared again.
     */
    public void retry(String type, long target, String key) {
        Job job = jobs.get(key);
        if (job == null || !current(job) || job.target != target
                || !job.type.equals(type) || !job.row.retryable) return;
        job.row.retryable = false;
        job.attempts = 0;
        // Marks the next send as a user-requested retry; automatic retries never set it.
        job.retryRequested = true;
        if (!job.armed) arm(job, null);
        else prepare(job);
    }

    /**
     * Package-level removal of a row, with no follow-up action.
     */
    void dismiss(String type, long target, String key) { dismiss(type, target, key, null); }

    /**
     * Hides one already accepted local preview without touching the committed
     * message.
     */
    void hideAcceptedPreview(String type, long target, String key) {
        // Only rows already accepted remotely, with a present remote id, can hide their preview; a
        // hide already running or already done is ignored.
        Job job = jobs.get(key);
        if (job == null || !current(job) || job.target != target || !job.type.equals(type)
                || job.row.previewHidden || job.row.previewHiding
                || !MessageId.present(job.row.remoteId)) return;
        job.row.previewHiding = true;
        notifyViews();
        disk.execute(() -> {
            boolean saved = runtime.sessions.current(job.owner) && saveHiddenPreview(job);
            main.post(() -> {
                if (!current(job)) return;
                job.row.previewHiding = false;
                // previewHidden mirrors whether the flag was persisted, so a failed write leaves
                // the preview visible and shows a toast.
                job.row.previewHidden = saved;
                if (!saved) Toast.makeText(
                        runtime.storageContext(), "暂时无法移除预览，请再试一次", 0).show();
                notifyViews();
            });
        });
    }

    private boolean saveHiddenPreview(Job job) {
        // Stored under its own prefix with a boolean value, so finish removing the marker leaves
        // this flag in place.
        return journal.edit().putBoolean("preview-hidden:" + job.storageKey, true).commit();
    }

    /**
     * Refuses completed, removing or remotely accepted rows. The coordinator is closed and
     * revision bumped first so no further progress or delayed retry acts on the row. The disk pass
     * then ends in one of three ways: removed, found accepted, or failed.
     */
    private void dismiss(String type, long target, String key, Runnable after) {
        Job job = jobs.get(key);
        if (job == null || !current(job) || job.target != target || !job.type.equals(type)
                || job.row.complete || job.row.removing || MessageId.present(job.row.remoteId)) return;
        job.row.removing = true;
        job.revision++;
        if (job.coordinator != null) {
            job.coordinator.close();
            job.coordinator = null;
        }
        notifyViews();
        disk.execute(() -> {
            boolean removed = false;
            boolean prepared = false;
            boolean hidden = false;
            try {
                if (!runtime.sessions.current(job.owner)) return;
                ChatMediaSendJournal media = new ChatMediaSendJournal(
                        runtime.storageContext(), runtime.sessions, type, Long.toString(target));
                ChatMediaSendJournal.Operation operation = null;
                try { operation = media.get(key); } catch (FileNotFoundException ignored) {}
                // An archived or acknowledged journal entry means the message already went out, so
                // the row is kept and only its preview is hidden.
                if (operation != null && (operation.archived || MessageId.present(operation.ackId))) {
                    prepared = true;
                } else if (operation != null && !operation.messageBody.isEmpty()) {
                    AccountOutbox outbox = runtime.outbox();
                    // The outbox must belong to the job's uid before any message is withdrawn.
                    if (!outbox.ownerUid().equals(job.owner.stamp.uid)) {
                        throw new IllegalStateException("Local attachment owner changed");
                    }
                    if (outbox.dismissPendingMessage(operation.imKey, operation.messageBody)) {
                        removed = journal.edit().putString(job.storageKey, DISMISSED).commit();
                    } else {
                        AccountOutbox.Item message = outbox.getByClientId(operation.imKey);
                        // Already accepted remotely: keep the row and only hide its preview.
                        prepared = message != null && MessageId.present(message.remoteId);
                    }
                } else {
                    // No journal entry, or one without a message body: nothing was queued, so the
                    // row is simply marked dismissed.
                    removed = journal.edit().putString(job.storageKey, DISMISSED).commit();
                }
                if (prepared) hidden = saveHiddenPreview(job);
                // Only after the dismissed marker is durable are the journal entry and the
                // matching draft removed; compareAndRemove is given the draft's own type, mime,
                // hash and size.
                if (removed) {
                    media.removeDismissed(key);
                    ChatMediaDraftStore drafts = new ChatMediaDraftStore(
                            runtime.storageContext(), job.owner.stamp.uid, type, Long.toString(target));
                    for (ChatMediaDraftStore.Draft draft : drafts.drafts()) {
                        if (draft.key.equals(key)) {
                            drafts.compareAndRemove(key, draft.type, draft.mime,
                                    draft.sha, draft.size);
                            break;
                        }
                    }
                }
            } catch (Exception error) {
                Log.w("MireTiaMediaSend", "Local attachment removal: "
                        + error.getClass().getSimpleName());
            }
            // Copies into effectively final locals for the main-thread lambda.
            boolean success = removed;
            boolean accepted = prepared;
            boolean preview = hidden;
            main.post(() -> {
                if (!current(job)) return;
                if (success) {
                    job.stopped = true;
                    jobs.remove(key);
                    if (after != null) after.run();
                } else {
                    job.row.removing = false;
                    job.opening = false;
                    // An accepted send is prepared again so the archived or acknowledged id
                    // finishes the row.
                    if (accepted) {
                        job.row.previewHidden = preview;
                        prepare(job);
                    } else {
                        job.row.label = "暂时无法删除，请重试";
                        job.row.retryable = true;
                    }
                }
                notifyViews();
            });
        });
    }

    /**
     * Resubmits media drafts of one conversation that have no marker yet but whose journal shows
     * an upload or message attempt that is not archived, then rebuilds jobs from committed
     * markers.
     */
    public void restore(String type, long target) {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null) return;
        String restoreKey = owner.stamp.uid + ":" + type + ":" + target;
        if (!restoring.add(restoreKey)) return;
        disk.execute(() -> {
            try {
                ChatMediaDraftStore drafts = new ChatMediaDraftStore(
                        runtime.storageContext(), owner.stamp.uid, type, Long.toString(target));
                ChatMediaSendJournal media = new ChatMediaSendJournal(
                        runtime.storageContext(), runtime.sessions, type, Long.toString(target));
                if (!runtime.sessions.current(owner)) return;
                for (ChatMediaDraftStore.Draft draft : drafts.drafts()) {
                    if (!"image".equals(draft.type) && !"video".equals(draft.type)
                            && !"voice".equals(draft.type)) continue;
                    // Same layout as Job.storageKey, so a draft that already has a marker is
                    // skipped.
                    String committedKey = restoreKey + ":" + draft.key;
                    if (journal.contains(committedKey)) continue;
                    try {
                        ChatMediaSendJournal.Operation operation = media.get(draft.key);
                        if (!operation.archived && (operation.uploadAttempted || operation.imAttempted)) {
                            main.post(() -> {
                                // submit validates the type, target, kind and key again and
                                // commits the marker for the restored draft.
                                if (runtime.sessions.current(owner)) submit(
                                        type, target, draft.type, draft.key, null);
                            });
                        }
                    } catch (Exception ignored) {
                        // Drafts without a readable journal entry are skipped.
                    }
                }
            } catch (Exception ignored) {
                // Restoration is best-effort.
            } finally {
                // Runs even after an early return, so a later restore of this conversation can
                // scan again.
                main.post(() -> restoring.remove(restoreKey));
            }
        });
        restoreCommitted();
    }

    /**
     * Reads every journal entry on the disk thread, then on the main thread rebuilds an armed job
     * for each string marker of the current uid whose key is not yet tracked, and prepares it.
     */
    private void restoreCommitted() {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null) return;
        disk.execute(() -> {
            Map<String, ?> all = journal.getAll();
            main.post(() -> {
                if (!runtime.sessions.current(owner)) return;
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    // The limit of -1 keeps empty fields, so a key with an empty part still splits
                    // into four entries and is then rejected by valid().
                    String[] parts = entry.getKey().split(":", -1);
                    if (parts.length != 4 || !parts[0].equals(owner.stamp.uid)
                            || !(entry.getValue() instanceof String) || jobs.containsKey(parts[3])) continue;
                    try {
                        long target = Long.parseLong(parts[2]);
                        String kind = journal.getString(entry.getKey(), "");
                        if (!valid(parts[1], target, kind, parts[3])) continue;
                        Job job = new Job(parts[1], target, kind, parts[3], owner);
                        // The marker exists, so the job is already armed and goes straight to
                        // prepare.
                        job.armed = true;
                        job.row.previewHidden = journal.getBoolean(
                                "preview-hidden:" + job.storageKey, false);
                        jobs.put(parts[3], job);
                        prepare(job);
                    } catch (NumberFormatException ignored) {
                    }
                }
                notifyViews();
            });
        });
    }

    /**
     * Resets the row and bumps revision on the main thread, reads the journal and drafts on the
     * disk thread, then on the main thread finishes the row, flags a failure, or opens a
     * coordinator and starts sending.
     */
    private void prepare(Job job) {
        if (!current(job) || job.opening || job.row.complete || job.row.removing) return;
        if (job.coordinator != null) {
            job.coordinator.close();
            job.coordinator = null;
        }
        job.revision++;
        job.opening = true;
        job.row.retryable = false;
        job.row.label = "准备发送";
        notifyViews();
        // Captured before the disk work because retryRequested is cleared on the main thread once
        // the send starts.
        boolean preferLatestTimestamp = job.retryRequested;
        disk.execute(() -> {
            String remoteId = null;
            String messageKey = null;
            boolean recalled = false;
            int durationMillis = 0;
            byte[] thumbnail = null;
            boolean reselect = false;
            Exception failure = null;
            try {
                if (!runtime.sessions.current(job.owner)) return;
                ChatMediaDraftStore drafts = new ChatMediaDraftStore(
                        runtime.storageContext(), job.owner.stamp.uid, job.type, Long.toString(job.target));
                ChatMediaSendJournal media = new ChatMediaSendJournal(
                        runtime.storageContext(), runtime.sessions, job.type, Long.toString(job.target));
                ChatMediaSendJournal.Operation operation = null;
                try { operation = media.get(job.row.key); } catch (FileNotFoundException ignored) {}
                // An archived entry already holds the final remote id, and its state marks a
                // recall.
                if (operation != null && operation.archived) {
                    remoteId = operation.archivedRemoteId;
                    messageKey = operation.imKey;
                    recalled = "recalled".equals(operation.archivedState);
                } else {
                    // Recovers a pending local draft for this key into the journal before it is
                    // read again.
                    for (ChatMediaDraftStore.Draft pending : drafts.pendingDraftsForRecovery()) {
                        if (pending.key.equals(job.row.key)) {
                            media.resumePendingLocal(drafts, pending);
                            break;
                        }
                    }
                    for (ChatMediaDraftStore.Draft draft : drafts.drafts()) {
                        if (draft.key.equals(job.row.key)) {
                            durationMillis = draft.durationMillis;
                            break;
                        }
                    }
                    // A local draft is required when nothing was uploaded yet, or when a user
                    // retry has no receipt to reuse.
                    if (operation == null || !operation.uploadAttempted
                            || preferLatestTimestamp && operation.receipt == null) {
                        boolean found = false;
                        for (ChatMediaDraftStore.Draft draft : drafts.drafts()) {
                            if (draft.key.equals(job.row.key) && draft.type.equals(job.row.kind)) {
                                found = true;
                                durationMillis = draft.durationMillis;
                                break;
                            }
                        }
                        // The draft of this key and kind is gone, so the row asks for a new pick.
                        if (!found) {
                            // The local attachment is gone; the user has to pick it again.
                            reselect = true;
                            throw new FileNotFoundException();
                        }
                    }
                    // Only images get a thumbnail, and only once per row.
                    if ("image".equals(job.row.kind) && job.row.thumbnail == null) {
                        try {
                            thumbnail = thumbnail(drafts, job.row.key);
                        } catch (Exception error) {
                            // A thumbnail failure aborts only while nothing is uploaded; after an
                            // upload the send continues without a preview.
                            if (operation == null || !operation.uploadAttempted) {
                                reselect = true;
                                throw error;
                            }
                        }
                    }
                }
            } catch (Exception error) {
                failure = error;
            }
            String resultRemoteId = remoteId;
            String resultMessageKey = messageKey;
            boolean resultRecalled = recalled;
            Exception resultFailure = failure;
            boolean resultReselect = reselect;
            byte[] resultThumbnail = thumbnail;
            int requestedDuration = durationMillis;
            main.post(() -> {
                // A dismissal started meanwhile wins, and this result is dropped.
                if (!current(job) || job.row.removing) return;
                job.opening = false;
                // Only the archived path yields a remote id here, so the row finishes without
                // opening a coordinator.
                if (resultRemoteId != null) {
                    job.row.remoteId = resultRemoteId;
                    job.row.messageKey = resultMessageKey;
                    finish(job, resultRecalled);
                    return;
                }
                if (resultFailure != null) {
                    if (resultReselect) {
                        job.row.reselect = true;
                        job.row.label = "原附件已失效，轻点重选";
                        job.row.retryable = true;
                        notifyViews();
                    } else unavailable(job, resultFailure);
                    return;
                }
                if (resultThumbnail != null) job.row.thumbnail = resultThumbnail;
                if (requestedDuration > 0) job.row.durationMillis = requestedDuration;
                try {
                    String target = Long.toString(job.target);
                    // The kind was validated, so any kind other than image or video opens the
                    // voice binding.
                    job.coordinator = "image".equals(job.row.kind)
                            ? ImageSendBindings.open(runtime, job.type, target, job.row.key)
                            : "video".equals(job.row.kind)
                            ? VideoSendBindings.open(runtime, job.type, target, job.row.key)
                            : VoiceSendBindings.open(runtime, job.type, target, job.row.key);
                    if (job.coordinator == null) throw new IllegalStateException("Media sender unavailable");
                    SelectedMediaSendCoordinator opened = job.coordinator;
                    // Snapshots from a coordinator that has since been replaced or closed are
                    // ignored.
                    opened.observe(snapshot -> {
                        if (current(job) && job.coordinator == opened) progress(job, snapshot);
                    });
                    if (current(job) && job.coordinator == opened && !job.row.complete) {
                        // The user-retry flag is used once; voice sends take no such flag.
                        boolean retryNow = job.retryRequested;
                        job.retryRequested = false;
                        if ("voice".equals(job.row.kind)) opened.sendSelected();
                        else opened.sendFromChat(retryNow);
                    }
                } catch (Exception error) {
                    unavailable(job, error);
                }
            });
        });
    }

    /**
     * Halves the decode size until the longer side divided by the sample size is at most 256; for
     * a 4000 by 3000 image the sample size becomes 16, giving about 250 by 187, re-encoded as JPEG
     * at quality 80. Returns null when the bytes cannot be decoded.
     */
    private static byte[] thumbnail(ChatMediaDraftStore drafts, String key) throws Exception {
        byte[] raw = drafts.read(key);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 256) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (bitmap == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            return output.toByteArray();
        } finally {
            // Zeroes the raw attachment bytes and frees the bitmap on every exit path.
            Arrays.fill(raw, (byte) 0);
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Logs the failure and leaves the row retryable with a failure label.
     */
    private void unavailable(Job job, Exception error) {
        Log.w("MireTiaMediaSend", "Attachment preparation failed: "
                + error.getClass().getSimpleName(), error);
        job.row.label = "附件暂未发送，轻点重试";
        job.row.retryable = true;
        notifyViews();
    }

    /**
     * Maps one coordinator snapshot onto the row; every stage except the finishing ones ends with
     * notifyViews.
     */
    private void progress(Job job, SelectedMediaSendCoordinator.Snapshot snapshot) {
        Row row = job.row;
        row.retryable = false;
        row.messageKey = snapshot.messageKey;
        // Any delayed retry scheduled by an earlier snapshot is now stale.
        long revision = ++job.progressRevision;
        if (MessageId.present(snapshot.remoteId)) row.remoteId = snapshot.remoteId;
        switch (snapshot.stage) {
            case UPLOADING:
                row.label = "上传中";
                break;
            case UPLOADED:
                row.label = "发送中";
                // When the upload allows sending, the send is posted to the main thread and still
                // runs only if the same coordinator is current and the row is not complete.
                if (snapshot.canSend) {
                    SelectedMediaSendCoordinator coordinator = job.coordinator;
                    main.post(() -> {
                        if (current(job) && job.coordinator == coordinator && !job.row.complete) {
                            if ("voice".equals(row.kind)) coordinator.sendSelected();
                            else coordinator.sendFromChat(false);
                        }
                    });
                }
                break;
            case SENDING:
                row.label = "发送中";
                break;
            case UPLOAD_WAITING:
            case MESSAGE_WAITING:
            case ACCEPTED:
                row.label = MessageId.present(row.remoteId) ? "已发送" : "发送中";
                // A queryable wait stage schedules an automatic prepare with exponential backoff;
                // after five attempts the row becomes retryable only if no remote id arrived.
                if (snapshot.canQuery) {
                    if (job.attempts < 5) {
                        long retryRevision = job.revision;
                        main.postDelayed(() -> {
                            if (current(job) && job.revision == retryRevision
                                    && job.progressRevision == revision && !row.complete) {
                                job.attempts++;
                                prepare(job);
                            }
                        }, 1200L << job.attempts);
                    } else if (!MessageId.present(row.remoteId)) {
                        row.retryable = true;
                        row.label = "发送未完成，轻点重试";
                    }
                }
                break;
            case VERIFIED:
            case PREVIOUSLY_VERIFIED:
                finish(job, false);
                return;
            case RECALLED:
                finish(job, true);
                return;
            case FAILED:
                // The snapshot's own message becomes the label.
                row.label = snapshot.message;
                row.retryable = true;
                break;
            case LOCAL_ERROR:
                row.label = "附件暂未发送，轻点重试";
                row.retryable = true;
                break;
            case CLOSED:
                row.label = "附件暂未发送，轻点重试";
                row.retryable = true;
                break;
            default:
                row.label = "准备发送";
                break;
        }
        notifyViews();
    }

    /**
     * Marks the row done, closes its coordinator and removes the marker so it is not rebuilt. A
     * recalled row is dropped at once, and completed rows are pruned oldest first until at most 24
     * remain.
     */
    private void finish(Job job, boolean recalled) {
        job.row.complete = true;
        job.row.retryable = false;
        job.row.label = recalled ? "已撤回" : "已发送";
        if (job.coordinator != null) {
            job.coordinator.close();
            job.coordinator = null;
        }
        journal.edit().remove(job.storageKey).apply();
        if (recalled) jobs.remove(job.row.key);
        int completed = 0;
        for (Job candidate : jobs.values()) {
            if (candidate.row.complete) completed++;
        }
        Iterator<Job> iterator = jobs.values().iterator();
        // With 26 completed rows, the first two completed jobs in insertion order are removed.
        while (completed > 24 && iterator.hasNext()) {
            Job candidate = iterator.next();
            if (candidate.row.complete) {
                iterator.remove();
                completed--;
            }
        }
        notifyViews();
    }

    /**
     * Re-posts itself when called off the main thread. Every job is stopped and its coordinator
     * closed, and all pending main-thread callbacks are removed, including delayed retries and
     * posted disk results; then the jobs are rebuilt for the new account.
     */
    @Override
    public void changed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::changed);
            return;
        }
        for (Job job : jobs.values()) {
            job.stopped = true;
            if (job.coordinator != null) job.coordinator.close();
        }
        jobs.clear();
        restoring.clear();
        main.removeCallbacksAndMessages(null);
        notifyViews();
        restoreCommitted();
    }
}
