/*
 * Sends one locally saved media draft (image, voice or video) to a private or group chat as a
 * guarded state machine. The bytes are uploaded once, then one chat message pointing at the upload
 * receipt URL is queued and sent, and the result is confirmed by reading the message back. Every
 * public entry runs on the main thread and reloads the journal operation, checking it against the
 * draft and the account outbox. The next step is picked from what is already recorded, so a
 * recorded upload or message attempt leads to a query rather than a resend. Async callbacks
 * compare a captured generation and the session capture before touching state. Each change ends in
 * publish, which hands an immutable Snapshot to the single observer.
 */
package com.miretia.nativev3.im;

import android.os.Looper;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Registers as a session listener, so any session change closes the instance for good; a new
 * coordinator must be built to continue.
 */
public class SelectedMediaSendCoordinator implements SessionManager.Listener, AutoCloseable {
    /**
     * refresh derives the resting stage from the journal and outbox; the async steps pass through
     * UPLOADING, SENDING, UPLOAD_WAITING and MESSAGE_WAITING, ending in a verified, waiting,
     * failed or error stage.
     */
    public enum Stage {CLOSED, DRAFT, UPLOADING, UPLOAD_WAITING, UPLOADED, SENDING, MESSAGE_WAITING, ACCEPTED, PREVIOUSLY_VERIFIED, VERIFIED, RECALLED, FAILED, LOCAL_ERROR, AUTH_CHANGED}

    /**
     * A single worker thread reads draft bytes off the main thread. Every other field is changed
     * on the main thread, with results posted back through main, and the worker is shut down in
     * close.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SessionManager sessions;
    /**
     * The session captured at construction; current() compares against it, so work started under
     * one account stops mattering once the session moves on.
     */
    private final SessionManager.Capture owner;
    private final ChatMediaDraftStore drafts;
    private final ChatMediaSendJournal journal;
    private final ChatMediaUploadClient uploads;
    private final NewImRepository im;
    private final OriginalMessageReadRepository proof;
    private final AccountOutbox outbox;
    private final String conversation;
    private final String target;
    private final String key;
    private final String mediaType;
    private final Runnable cancelOwnUpload;
    private final Executor main;
    /**
     * Read from the worker thread through current(), hence volatile; it is cleared only by close.
     */
    private volatile boolean active = true;
    /**
     * Incremented only in close. Every async step captures it as valid and drops its result when
     * the value has moved.
     */
    private volatile int generation;
    private Observer observer;
    private Stage stage;
    private String note = "";
    /**
     * Set while an upload, send or query is in flight, so a second tap on sendSelected,
     * sendFromChat or reconcile returns without starting parallel work.
     */
    private boolean busy;
    /**
     * Set by sendFromChat and never cleared, so from then on a definite rejection or an unknown
     * upload ends as FAILED instead of staying in a waiting stage.
     */
    private boolean fromChat;
    /**
     * True only after a readback in this instance confirmed the message or its recall; refresh and
     * every new action clear it.
     */
    private boolean freshVerified;
    /**
     * The draft this coordinator is bound to. descriptor compares against it once the draft file
     * may already be gone.
     */
    private ChatMediaDraftStore.Draft selected;

    protected SelectedMediaSendCoordinator(
            SessionManager sessions, ChatMediaDraftStore drafts, ChatMediaSendJournal journal,
            ChatMediaUploadClient uploads, NewImRepository im, OriginalMessageReadRepository proof,
            AccountOutbox outbox, String conversation, String target, String key, Runnable cancelOwnUpload,
            Executor main, String mediaType
    ) throws Exception {
        // Construction counts as UI entry, so it must happen on the main thread before any check
        // runs.
        mainThread();
        if (!Arrays.asList("image", "voice", "video").contains(mediaType)) {
            throw new IllegalArgumentException("Selected media type invalid");
        }
        this.mediaType = mediaType;
        this.sessions = sessions;
        owner = sessions.capture();
        // The capture must exist and its uid must own both the draft store and the outbox. The
        // target must be a positive decimal of up to ten digits that fits an int, so "2147483648"
        // passes the pattern but fails the long comparison. A private chat may not target the
        // owner's own uid. The key must be native3_chat_ followed by 32 lowercase hex digits, and
        // one specific value is refused.
        if (owner == null
                || !owner.stamp.uid.equals(drafts.ownerUid())
                || !owner.stamp.uid.equals(outbox.ownerUid())
                || !Arrays.asList("private", "group").contains(conversation)
                || target == null
                || !target.matches("[1-9][0-9]{0,9}")
                || Long.parseLong(target) > Integer.MAX_VALUE
                || conversation.equals("private") && target.equals(owner.stamp.uid)
                || key == null
                || !key.matches("native3_chat_[a-f0-9]{32}")
                || key.equals("native3_chat_202610200000000000000000000000a1")) {
            throw new IllegalArgumentException("Current original selected media selection required");
        }
        this.drafts = drafts;
        this.journal = journal;
        this.uploads = uploads;
        this.im = im;
        this.proof = proof;
        this.outbox = outbox;
        this.conversation = conversation;
        this.target = target;
        this.key = key;
        this.cancelOwnUpload = Objects.requireNonNull(cancelOwnUpload);
        this.main = Objects.requireNonNull(main);
        // Stays null unless the draft file is missing; then it holds the journal record the draft
        // is rebuilt from.
        ChatMediaSendJournal.Operation frozen = null;
        ChatMediaDraftStore.Draft found;
        try {
            found = find();
        } catch (java.io.IOException absentVisibleDraft) {
            // The local draft is gone; rebuild its descriptor from the journal once an upload was attempted.
            frozen = journal.get(key);
            // A missing draft is accepted only when an upload was already attempted for the same
            // media type; otherwise the original IOException propagates. journal.get may itself
            // throw first.
            if (!frozen.uploadAttempted || !frozen.type.equals(mediaType)) throw absentVisibleDraft;
            // The rebuilt draft takes key, type, mime, hash, size and receipt duration from the
            // journal record, so the descriptor check below compares the record against its own
            // values.
            found = new ChatMediaDraftStore.Draft(new JSONObject().put("key", key)
                    .put("type", frozen.type).put("mime", frozen.mime).put("sha256", frozen.sha)
                    .put("size", frozen.bytes)
                    .put("duration_ms", frozen.receipt == null ? 0L : frozen.receipt.durationMillis));
        }
        selected = found;
        // For a draft still on disk, journal.prepare supplies the operation to check. The listener
        // is added only after every check passes, so a constructor that throws leaves no
        // registration behind; refresh then sets the first stage.
        descriptor(frozen == null ? journal.prepare(found) : frozen);
        sessions.addListener(this);
        refresh();
    }

    private static void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Image send UI entry requires main thread");
        }
    }

    /**
     * Both conditions are needed: an instance that is still open can belong to a session that has
     * since changed.
     */
    private boolean current() {
        return active && sessions.current(owner);
    }

    private void guard() {
        if (!current()) throw new IllegalStateException("Original account/view expired");
    }

    /**
     * Matches on key and media type together. It throws IOException when nothing matches, which
     * the constructor treats as the draft having been removed.
     */
    private ChatMediaDraftStore.Draft find() throws Exception {
        guard();
        for (ChatMediaDraftStore.Draft item : drafts.drafts()) {
            if (item.key.equals(key) && item.type.equals(mediaType)) return item;
        }
        throw new java.io.IOException("Original selected image absent");
    }

    /**
     * Once the operation is archived or an upload was attempted, the draft file may have been
     * cleaned up, so the retained selection stands in for a fresh read. Mime, hash and size must
     * agree across the operation, the draft and the selection. The IM key must carry the
     * native3_<uid>_ prefix of this account.
     */
    private void descriptor(ChatMediaSendJournal.Operation operation) throws Exception {
        ChatMediaDraftStore.Draft draft = operation.archived || operation.uploadAttempted ? selected : find();
        if (!operation.uploadKey.equals(key)
                || !operation.type.equals(mediaType)
                || !operation.mime.equals(draft.mime)
                || !operation.sha.equals(draft.sha)
                || operation.bytes != draft.size
                || !selected.sha.equals(draft.sha)
                || !selected.mime.equals(draft.mime)
                || selected.size != draft.size
                || !operation.imKey.startsWith("native3_" + owner.stamp.uid + "_")) {
            throw new java.io.IOException("Original selected media selection changed");
        }
    }

    /**
     * Every step rereads the journal through here, so a record changed by another path fails the
     * descriptor check instead of being acted on.
     */
    private ChatMediaSendJournal.Operation operation() throws Exception {
        guard();
        ChatMediaSendJournal.Operation operation = journal.get(key);
        descriptor(operation);
        return operation;
    }

    /**
     * Returns null when the outbox has no entry for the IM key. A recalled entry's body is not
     * compared, so a recall is still seen even if the stored body differs.
     */
    private AccountOutbox.Item item(ChatMediaSendJournal.Operation operation) throws Exception {
        AccountOutbox.Item item = outbox.getByClientId(operation.imKey);
        if (item != null && !item.state.equals("recalled") && !item.body.equals(operation.messageBody)) {
            throw new java.io.IOException("Original outbox differs from frozen image body");
        }
        return item;
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 body. Each byte is masked to 0..255 before formatting, so
     * a 32-byte digest gives 64 characters and negative bytes print as two digits, not as
     * ffff-prefixed values.
     */
    private static String bodySha(String body) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(
                StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte value : digest) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * fresh marks a recall proven by this instance's readback, as opposed to one only seen in the
     * outbox; it also ends any busy state.
     */
    private void recalled(boolean fresh) {
        stage = Stage.RECALLED;
        note = fresh ? "已核实原附件消息撤回。" : "原附件消息已撤回。";
        freshVerified = fresh;
        busy = false;
    }

    /**
     * Subclasses may reject the bytes by throwing; the default accepts anything. A throw makes
     * preview deliver null and the upload path end in failLocal.
     */
    protected void validateSelectedBytes(byte[] bytes) throws Exception { }

    protected final int selectedDurationMillis() {
        return selected.durationMillis;
    }

    /**
     * Replaces any earlier observer and pushes the current snapshot at once, so a new screen does
     * not wait for the next change.
     */
    public void observe(Observer value) {
        mainThread();
        guard();
        observer = value;
        publish();
    }

    /**
     * The bytes are read on the worker and handed to the consumer on the main thread, then
     * zero-filled after accept returns. If the instance closed or the generation moved in between,
     * the buffer is wiped without delivery. Any read or validation failure delivers null instead.
     */
    public void preview(Consumer<byte[]> consumer) {
        mainThread();
        guard();
        int valid = generation;
        io.execute(() -> {
            byte[] value = null;
            try {
                if (!current()) return;
                value = drafts.read(key);
                validateSelectedBytes(value);
                byte[] finalValue = value;
                // Clearing the local before posting keeps the finally below from wiping the buffer
                // that now belongs to the main-thread task.
                value = null;
                main.execute(() -> {
                    if (current() && valid == generation) {
                        try {
                            consumer.accept(finalValue);
                        } finally {
                            Arrays.fill(finalValue, (byte) 0);
                        }
                    } else Arrays.fill(finalValue, (byte) 0);
                });
            } catch (Exception ignored) {
                main.execute(() -> {
                    if (current() && valid == generation) consumer.accept(null);
                });
            } finally {
                if (value != null) Arrays.fill(value, (byte) 0);
            }
        });
    }

    /**
     * Runs under the outbox lock shared with queryMessage, so the item and the stage adjustments
     * come from one consistent outbox view. Any failure publishes LOCAL_ERROR with no operation;
     * its snapshot then carries empty keys, size 0 and remote id "0".
     */
    private void publish() {
        if (!current() || observer == null) return;
        try {
            ChatMediaSendJournal.Operation operation = operation();
            AccountOutbox.Item item;
            synchronized (outbox) {
                item = operation.messageBody.isEmpty() ? null : item(operation);
                // An archived record fixes the stage unless this instance just verified it.
                // Archived operations also never allow send or query.
                if (operation.archived) {
                    if (!freshVerified) {
                        stage = operation.archivedState.equals("recalled")
                                ? Stage.RECALLED : Stage.PREVIOUSLY_VERIFIED;
                        note = operation.archivedState.equals("recalled")
                                ? "原消息撤回记录已归档。" : "此前发送结果已核对并保留记录。";
                    }
                    busy = false;
                }
                // A VERIFIED stage is downgraded once the outbox entry is gone, no longer
                // confirmed, or lacks a remote id, so a stale success is not shown.
                if (item != null && item.state.equals("recalled")) {
                    if (stage != Stage.RECALLED) recalled(false);
                } else if (stage == Stage.VERIFIED
                        && (item == null || !item.state.equals("confirmed")
                        || !MessageId.present(item.remoteId))) {
                    stage = Stage.MESSAGE_WAITING;
                    note = "原消息状态已变化，请重新核对。";
                    freshVerified = false;
                }
                // The outbox remote id takes precedence over the journal ack whenever an outbox
                // entry exists.
                String ackId = item == null ? operation.ackId : item.remoteId;
                // canSend is true only in DRAFT or UPLOADED, while not busy and the upload service
                // reports verified; canQuery needs the same conditions except the stage.
                observer.changed(new Snapshot(stage, note, operation, ackId,
                        !operation.archived && !busy && uploads.verified()
                                && (stage == Stage.DRAFT || stage == Stage.UPLOADED),
                        !operation.archived && !busy && uploads.verified(),
                        freshVerified));
            }
        } catch (Exception ignored) {
            observer.changed(new Snapshot(Stage.LOCAL_ERROR,
                    "本机原附件或发送记录暂不能完整核对，请保留应用数据。", null, "0", false, false, false));
        }
    }

    /**
     * Checks run in order: archived record, closed gate, recalled entry, confirmed entry, nothing
     * sent yet, and finally a message already attempted. For example, no IM attempt and no outbox
     * entry with no receipt but uploadAttempted true gives UPLOAD_WAITING. It also clears busy, so
     * it can end a stuck action.
     */
    public void refresh() {
        mainThread();
        if (!current()) return;
        try {
            ChatMediaSendJournal.Operation operation = operation();
            AccountOutbox.Item item = operation.messageBody.isEmpty()
                    ? null : item(operation);
            freshVerified = false;
            if (operation.archived) {
                stage = operation.archivedState.equals("recalled")
                        ? Stage.RECALLED : Stage.PREVIOUSLY_VERIFIED;
                note = "原发送结果已保留，不会再次提交。";
            } else if (!uploads.verified()) {
                stage = Stage.CLOSED;
                note = "附件发送尚未开放。";
            } else if (item != null && item.state.equals("recalled")) {
                stage = Stage.RECALLED;
                note = "原附件消息已撤回。";
            } else if (item != null && item.state.equals("confirmed")) {
                stage = Stage.PREVIOUSLY_VERIFIED;
                note = "此前已核对发送结果，可再核对当前状态。";
            } else if (!operation.imAttempted && item == null) {
                if (operation.receipt != null) {
                    stage = Stage.UPLOADED;
                    note = "附件已上传，尚未确认聊天消息送达。";
                } else if (operation.uploadAttempted) {
                    stage = Stage.UPLOAD_WAITING;
                    note = "上传结果待核对，请查询原上传编号。";
                } else {
                    stage = Stage.DRAFT;
                    note = "附件已在本机保存，点击发送后才提交。";
                }
            } else {
                // A message that was attempted or queued counts as ACCEPTED only once the journal
                // holds an ack id; otherwise it waits for a query.
                stage = MessageId.present(operation.ackId) ? Stage.ACCEPTED : Stage.MESSAGE_WAITING;
                note = "原附件消息发送结果待核对，不会自动重发。";
            }
            busy = false;
            publish();
        } catch (Exception ignored) {
            busy = false;
            stage = Stage.LOCAL_ERROR;
            note = "本机原附件暂不能完整核对，请保留应用数据。";
            publish();
        }
    }

    /**
     * Dispatch order: a queued but never attempted message is sent; any attempted or queued
     * message is only queried; a stored receipt leads to the first send; otherwise the upload is
     * queried. When no upload was ever attempted, the query's uploadIfUnknown flag lets it upload
     * if the server knows nothing.
     */
    public void sendSelected() {
        mainThread();
        if (!current() || busy || !uploads.verified()) return;
        try {
            ChatMediaSendJournal.Operation operation = operation();
            if (operation.archived) {
                busy = false;
                refresh();
                return;
            }
            // Without a frozen message body there can be no outbox entry, so the lookup is skipped
            // rather than run with an empty body.
            AccountOutbox.Item item = operation.messageBody.isEmpty() ? null : item(operation);
            busy = true;
            freshVerified = false;
            if (item != null && item.neverAttempted) sendFirstMessage();
            else if (operation.imAttempted || item != null) queryMessage(operation);
            else if (operation.receipt != null) sendFirstMessage();
            else queryUpload(!operation.uploadAttempted);
        } catch (Exception ignored) {
            failLocal();
        }
    }

    /**
     * uncertainRetry permits two things the normal path forbids: resending an attempted message
     * that still has no remote id, and a fresh upload even though one was attempted.
     */
    public void sendFromChat(boolean uncertainRetry) {
        mainThread();
        if (!current() || busy || !uploads.verified()) return;
        fromChat = true;
        try {
            ChatMediaSendJournal.Operation operation = operation();
            if (operation.archived) {
                refresh();
                return;
            }
            AccountOutbox.Item item = operation.messageBody.isEmpty() ? null : item(operation);
            busy = true;
            freshVerified = false;
            if (item != null && !item.neverAttempted) {
                if (uncertainRetry && !MessageId.present(item.remoteId)) sendMessage(operation, item, true);
                else queryMessage(operation);
            } else if (operation.receipt != null) sendFirstMessage();
            else if (operation.uploadAttempted && !uncertainRetry) queryUpload(false);
            else uploadOnce(generation, true);
        } catch (Exception ignored) {
            failLocal();
        }
    }

    /**
     * Never uploads or sends. It queries the message when an attempt or outbox entry exists, and
     * otherwise queries the upload with uploadIfUnknown false.
     */
    public void reconcile() {
        mainThread();
        if (!current() || busy || !uploads.verified()) return;
        try {
            ChatMediaSendJournal.Operation operation = operation();
            if (operation.archived) {
                busy = false;
                refresh();
                return;
            }
            busy = true;
            freshVerified = false;
            if (operation.imAttempted || !operation.messageBody.isEmpty() && item(operation) != null) {
                queryMessage(operation);
            } else queryUpload(false);
        } catch (Exception ignored) {
            failLocal();
        }
    }

    /**
     * On QUERY_COMPLETE the message is sent only when uploadIfUnknown is set and no message was
     * attempted; otherwise the stage rests at UPLOADED. QUERY_UNKNOWN uploads only when
     * uploadIfUnknown is set and the journal still shows no attempt. From chat, it becomes FAILED.
     * GATED maps to CLOSED, and everything else keeps waiting.
     */
    private void queryUpload(boolean uploadIfUnknown) {
        int valid = generation;
        stage = Stage.UPLOAD_WAITING;
        note = "正在核对原附件上传进度…";
        publish();
        uploads.query(journal, key, result -> {
            if (!current() || valid != generation) return;
            try {
                ChatMediaSendJournal.Operation operation = operation();
                if (result.state == ChatMediaUploadClient.State.QUERY_COMPLETE) {
                    if (uploadIfUnknown && !operation.imAttempted) sendFirstMessage();
                    else {
                        busy = false;
                        stage = Stage.UPLOADED;
                        note = "附件上传已确认；聊天消息尚未确认送达。";
                        publish();
                    }
                } else if (result.state == ChatMediaUploadClient.State.QUERY_UNKNOWN
                        && uploadIfUnknown && !operation.uploadAttempted) {
                    uploadOnce(valid, false);
                } else if (fromChat && result.state == ChatMediaUploadClient.State.QUERY_UNKNOWN) {
                    busy = false;
                    stage = Stage.FAILED;
                    note = "上传未完成";
                    publish();
                } else {
                    busy = false;
                    stage = result.state == ChatMediaUploadClient.State.GATED
                            ? Stage.CLOSED : Stage.UPLOAD_WAITING;
                    note = result.state == ChatMediaUploadClient.State.GATED
                            ? "附件发送尚未开放。" : "原上传结果仍待核对，没有重新上传。";
                    publish();
                }
            } catch (Exception ignored) {
                failLocal();
            }
        });
    }

    /**
     * Reads and validates the bytes on the worker, then starts the upload on the main thread.
     * freshConversationAttempt picks uploadFromChat over uploadFirst and decides whether a
     * definite failure shows as FAILED.
     */
    private void uploadOnce(int valid, boolean freshConversationAttempt) {
        stage = Stage.UPLOADING;
        note = "正在上传附件…";
        publish();
        io.execute(() -> {
            byte[] value = null;
            try {
                if (!current()) return;
                value = drafts.read(key);
                validateSelectedBytes(value);
                byte[] finalValue = value;
                value = null;
                main.execute(() -> {
                    try {
                        if (!current() || valid != generation) return;
                        // A first upload must not be repeated once the journal records an attempt.
                        if (!freshConversationAttempt && operation().uploadAttempted) {
                            busy = false;
                            refresh();
                            return;
                        }
                        // A confirmed upload goes straight on to the first message. An unknown
                        // result always stays in UPLOAD_WAITING, since the server may still hold
                        // the file. A REJECTED result with the CHAT_MEDIA_TOO_LARGE code gets its
                        // own note.
                        ChatMediaUploadClient.Completion completion = result -> {
                            if (current() && valid == generation) {
                                if (result.state == ChatMediaUploadClient.State.UPLOAD_CONFIRMED) {
                                    try { sendFirstMessage(); }
                                    catch (Exception ignored) { failLocal(); }
                                }
                                else {
                                    busy = false;
                                    stage = freshConversationAttempt
                                            && result.state != ChatMediaUploadClient.State.RESULT_UNKNOWN
                                            ? Stage.FAILED
                                            : Stage.UPLOAD_WAITING;
                                    note = result.state == ChatMediaUploadClient.State.REJECTED
                                            ? "CHAT_MEDIA_TOO_LARGE".equals(result.errorCode)
                                            ? "附件太大，请重新选择" : "附件上传失败"
                                            : "上传未完成";
                                    publish();
                                }
                            }
                        };
                        if (freshConversationAttempt) {
                            uploads.uploadFromChat(journal, key, finalValue, completion);
                        } else uploads.uploadFirst(journal, key, finalValue, completion);
                    } catch (Exception ignored) { failLocal(); }
                    finally { Arrays.fill(finalValue, (byte) 0); }
                });
            } catch (Exception ignored) {
                // A read or validation failure on the worker is reported only if the same
                // generation is still current.
                main.execute(() -> { if (current() && valid == generation) failLocal(); });
            } finally {
                if (value != null) Arrays.fill(value, (byte) 0);
            }
        });
    }

    /**
     * Requires a stored upload receipt. prepareOriginalMessage freezes the message body, which
     * must still name this conversation type, this target and the receipt URL as content. An
     * already attempted outbox entry is only queried. A missing one is queued, and the returned
     * key must equal the frozen IM key.
     */
    private void sendFirstMessage() throws Exception {
        guard();
        if (operation().receipt == null) throw new java.io.IOException("Original upload receipt absent");
        ChatMediaSendJournal.Operation operation = journal.prepareOriginalMessage(key);
        JSONObject body = new JSONObject(operation.messageBody);
        if (!conversation.equals(body.getString("conv_type"))
                || !target.equals(body.getString("target_id"))
                || !operation.receipt.url.equals(body.getString("content"))) {
            throw new java.io.IOException("Original message scope changed");
        }
        AccountOutbox.Item item = item(operation);
        if (item != null && !item.neverAttempted) {
            queryMessage(operation);
            return;
        }
        if (item == null) {
            if (!im.queueUploadedMedia(operation).equals(operation.imKey)) {
                throw new java.io.IOException("Original IM key changed");
            }
            item = item(operation);
        }
        // The journal records the message attempt before anything is sent. If the process dies
        // mid-send, the next entry finds imAttempted and queries instead of sending again.
        if (!operation.imAttempted) operation = journal.beforeFirstMessage(key);
        if (item == null) throw new java.io.IOException("Original outbox unavailable");
        sendMessage(operation, item, false);
    }

    /**
     * directRetry calls im.send on the existing item; otherwise sendQueued is used, and a false
     * return means the queued send did not start, so the message is queried instead.
     */
    private void sendMessage(
            ChatMediaSendJournal.Operation frozen, AccountOutbox.Item item, boolean directRetry
    ) throws Exception {
        int valid = generation;
        stage = Stage.SENDING;
        note = "正在发送附件…";
        publish();
        LegacyApiClient.Completion completion = result -> {
            if (!current() || valid != generation) return;
            try {
                AccountOutbox.Item current = item(operation());
                // Success counts only when the outbox now holds a remote id accepted by
                // trustedLegacyAck. That id is written to the journal and then checked by readback
                // rather than trusted alone.
                if (result.status == LegacyApiClient.Status.SUCCESS
                        && current != null && MessageId.trustedLegacyAck(current.remoteId)) {
                    journal.originalAck(key, current.remoteId);
                    queryMessage(operation());
                } else if (fromChat && result.status == LegacyApiClient.Status.REJECTED
                        && current != null && "rejected".equals(current.state)) {
                    busy = false;
                    stage = Stage.FAILED;
                    note = "附件发送失败";
                    publish();
                } else {
                    busy = false;
                    stage = Stage.MESSAGE_WAITING;
                    note = "附件消息发送结果待核对，不会自动重发。";
                    publish();
                }
            } catch (Exception ignored) { failLocal(); }
        };
        if (directRetry) im.send(item, completion);
        else if (!im.sendQueued(item, completion)) {
            queryMessage(frozen);
        }
    }

    /**
     * The outbox entry is snapshotted under the lock, and the ack is taken from the journal first,
     * then from the outbox remote id, else null. The readback is keyed by conversation, numeric
     * target, IM key, message type and content. Its callback re-reads everything and acts only if
     * the entry is unchanged.
     */
    private void queryMessage(ChatMediaSendJournal.Operation operation) throws Exception {
        guard();
        if (operation.messageBody.isEmpty()) throw new java.io.IOException("Original IM body missing");
        int valid = generation;
        JSONObject body = new JSONObject(operation.messageBody);
        final QueueLease lease;
        String ack;
        synchronized (outbox) {
            AccountOutbox.Item boundItem = item(operation);
            if (boundItem == null) throw new java.io.IOException("Original queue no longer available");
            if (boundItem.state.equals("recalled")) {
                recalled(false);
                publish();
                return;
            }
            lease = new QueueLease(boundItem);
            ack = MessageId.present(operation.ackId) ? operation.ackId
                    : MessageId.present(boundItem.remoteId) ? boundItem.remoteId : null;
        }
        stage = Stage.MESSAGE_WAITING;
        note = "正在核对原附件消息…";
        publish();
        proof.receipt(conversation, Long.parseLong(target), operation.imKey, body.getString("msg_type"),
                body.getString("content"), ack, result -> {
                    if (!current() || valid != generation) return;
                    try {
                        ChatMediaSendJournal.Operation verifiedOperation = operation();
                        // The whole result handling holds the outbox lock, so the lease
                        // comparison, the readback writes and the persisted re-read see no
                        // interleaved outbox change.
                        synchronized (outbox) {
                        AccountOutbox.Item queued = item(verifiedOperation);
                        if (queued == null) throw new java.io.IOException("Original queue no longer available");
                        if (queued.state.equals("recalled")) {
                            recalled(false);
                            publish();
                            return;
                        }
                        // The outbox entry must be unchanged since the readback was requested.
                        if (!lease.matches(queued)) {
                            busy = false;
                            freshVerified = false;
                            stage = Stage.MESSAGE_WAITING;
                            note = "原消息状态已变化，请重新核对，没有重新发送。";
                            publish();
                            return;
                        }
                        // Either verified readback first makes sure the journal records a message
                        // attempt, then stores the read message id as the ack when
                        // trustedLegacyAck accepts it.
                        if (result.state == OriginalMessageReadRepository.State.RECEIPT_NORMAL_VERIFIED
                                || result.state == OriginalMessageReadRepository.State.RECEIPT_RECALLED_VERIFIED) {
                            if (!verifiedOperation.imAttempted) {
                                verifiedOperation = journal.beforeFirstMessage(key);
                            }
                            if (MessageId.trustedLegacyAck(result.messageId)) {
                                journal.originalAck(key, result.messageId);
                            }
                            // After writing the confirmation, the entry is read back. VERIFIED
                            // requires the same client id, state confirmed, the read message id
                            // and an unchanged body hash; any mismatch leaves the message waiting.
                            if (result.state == OriginalMessageReadRepository.State.RECEIPT_NORMAL_VERIFIED) {
                                outbox.confirmedFromReadback(verifiedOperation.imKey, result.messageId);
                                AccountOutbox.Item persisted = item(verifiedOperation);
                                if (persisted != null && persisted.state.equals("recalled")) recalled(false);
                                else if (persisted == null || !persisted.clientId.equals(lease.key)
                                        || !persisted.state.equals("confirmed")
                                        || !persisted.remoteId.equals(result.messageId)
                                        || !bodySha(persisted.body).equals(lease.sha)) {
                                    stage = Stage.MESSAGE_WAITING;
                                    freshVerified = false;
                                    note = "原消息状态尚未确认，请保留原发送编号。";
                                } else {
                                    stage = Stage.VERIFIED;
                                    note = "已按原消息编号与附件地址核对发送结果。";
                                    freshVerified = true;
                                }
                            } else {
                                // A recall that does not persist with matching client id, state
                                // and message id throws, which ends in failLocal.
                                outbox.recalledFromReadback(verifiedOperation.imKey, result.messageId);
                                AccountOutbox.Item persisted = item(verifiedOperation);
                                if (persisted == null || !persisted.clientId.equals(lease.key)
                                        || !persisted.state.equals("recalled")
                                        || !persisted.remoteId.equals(result.messageId)) {
                                    throw new java.io.IOException("Original recall not persisted");
                                }
                                recalled(true);
                            }
                        } else {
                            stage = Stage.MESSAGE_WAITING;
                            note = "原消息结果仍待核对，没有重新发送。";
                        }
                        // Only a freshly verified delivery or recall is compacted, and only when
                        // the journal offers compaction.
                        if (stage == Stage.VERIFIED || stage == Stage.RECALLED) {
                            if (journal.compactionAvailable()) {
                                journal.compactVerified(key, outbox, drafts);
                            }
                        }
                        busy = false;
                        publish();
                        }
                    } catch (Exception ignored) { failLocal(); }
                });
    }

    /**
     * The shared end for any local exception: clears busy and shows LOCAL_ERROR without retrying.
     */
    private void failLocal() {
        busy = false;
        stage = Stage.LOCAL_ERROR;
        note = "原发送进度尚未完整保存，请保留附件并核对原编号。";
        publish();
    }

    @Override public void changed() { close(); }

    /**
     * Idempotent. The generation moves first, so callbacks already posted to the main thread see a
     * mismatch and do nothing. The finally block stops the worker and removes the listener even
     * when cancelling the upload throws.
     */
    @Override public void close() {
        if (!active) return;
        active = false;
        generation++;
        busy = false;
        observer = null;
        try { cancelOwnUpload.run(); }
        finally {
            io.shutdownNow();
            sessions.removeListener(this);
        }
    }

    public interface Observer { void changed(Snapshot snapshot); }

    /**
     * Immutable view for the observer. With no operation, the keys and hash are empty, bytes is 0
     * and uploadConfirmed is false; a null remote id becomes "0".
     */
    public static final class Snapshot {
        public final Stage stage;
        public final String message;
        public final String uploadKey;
        public final String messageKey;
        public final String remoteId;
        public final String sha;
        public final int bytes;
        public final boolean canSend;
        public final boolean canQuery;
        public final boolean uploadConfirmed;
        public final boolean messageReadbackVerified;

        Snapshot(
                Stage stage, String message, ChatMediaSendJournal.Operation operation,
                String remoteId, boolean canSend, boolean canQuery,
                boolean messageReadbackVerified
        ) {
            this.stage = stage;
            this.message = message;
            uploadKey = operation == null ? "" : operation.uploadKey;
            messageKey = operation == null ? "" : operation.imKey;
            this.remoteId = remoteId == null ? "0" : remoteId;
            sha = operation == null ? "" : operation.sha;
            bytes = operation == null ? 0 : operation.bytes;
            this.canSend = canSend;
            this.canQuery = canQuery;
            uploadConfirmed = operation != null && operation.receipt != null;
            this.messageReadbackVerified = messageReadbackVerified;
        }
    }

    /**
     * Records an outbox entry's client id, body hash, state and remote id when a readback starts;
     * matches fails if any of them changed by the time the result arrives.
     */
    private static final class QueueLease {
        final String key;
        final String sha;
        final String state;
        final String remote;

        QueueLease(AccountOutbox.Item item) throws Exception {
            key = item.clientId;
            sha = bodySha(item.body);
            state = item.state;
            remote = item.remoteId;
        }

        boolean matches(AccountOutbox.Item item) throws Exception {
            return item != null
                    && key.equals(item.clientId)
                    && sha.equals(bodySha(item.body))
                    && state.equals(item.state)
                    && remote.equals(item.remoteId);
        }
    }
}
