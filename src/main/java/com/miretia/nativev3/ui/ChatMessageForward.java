/*
 * Forwards one text, image or video message into a group or private conversation that the user
 * picks from a dialog. show builds the dialog and loads the roster, and tapping a row selects a
 * destination. send then checks group membership and checks that the original is still visible and
 * identical on the server. Text is queued on chatSendDisk. Media is prepared on a private
 * single-thread executor, verified again, stored as a draft and submitted to mediaSends. Every
 * asynchronous callback rechecks current(), because the dialog may close, the account may change
 * or the host may finish in between. close runs its teardown and onClose only once.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog that forwards one original message or attachment to another conversation. */
public final class ChatMessageForward implements SessionManager.Listener {
    private final MainActivity host;
    private final NativeRuntime runtime;
    private final SessionManager.Capture owner;
    private final Source source;
    /**
     * Polled by current(); once it returns false, callbacks stop touching the UI.
     */
    private final BooleanSupplier attached;
    private final Runnable onClose;
    private final ChatForwardMedia media;
    private final NewImRepository messages;
    private final OriginalMessageStatesRepository states;
    private final Ui ui;
    /**
     * Media preparation runs here, off the main thread; close() calls shutdownNow on it.
     */
    private final ExecutorService mediaIo =
            Executors.newSingleThreadExecutor();
    /**
     * Posts worker-thread results back to the main looper, where views and dialog state are
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Destination> destinations = new ArrayList<>();
    private EditText search;
    private TextView status;
    private LinearLayout rows;
    private AlertDialog dialog;
    private Destination selected;
    /**
     * Volatile because sameAccount() reads it from the mediaIo and chatSendDisk threads.
     */
    private volatile boolean closed;
    /**
     * Set from send() until fail() resets it; while true, row taps and repeated forward clicks are
     * ignored.
     */
    private boolean busy;
    /**
     * Set by startCommit(). While it is set, the dialog cannot be cancelled; fail() restores
     * cancelling and clears the flag.
     */
    private boolean committing;

    /**
     * Uses a fresh ChatForwardMedia; callers must still call show().
     */
    ChatMessageForward(
            MainActivity host,
            SessionManager.Capture owner,
            Source source,
            BooleanSupplier attached,
            Runnable onClose) {
        this(host, owner, source, attached, onClose,
                new ChatForwardMedia());
    }

    /**
     * Builds its repositories from the host's runtime; nothing is shown or loaded until show().
     */
    ChatMessageForward(
            MainActivity host,
            SessionManager.Capture owner,
            Source source,
            BooleanSupplier attached,
            Runnable onClose,
            ChatForwardMedia media) {
        this.host = host;
        runtime = host.runtime();
        this.owner = owner;
        this.source = source;
        this.attached = attached;
        this.onClose = onClose;
        this.media = media;
        messages = new NewImRepository(
                runtime.api, runtime.sessions, runtime.outbox());
        states = new OriginalMessageStatesRepository(
                runtime.api, runtime.sessions);
        ui = new Ui(host);
    }

    public static ChatMessageForward showImage(
            MainActivity host, SessionManager.Capture owner,
            ImageMessageSource image, BooleanSupplier attached) {
        return showAttachment(host, owner, image, null, attached);
    }

    public static ChatMessageForward showVideo(
            MainActivity host, SessionManager.Capture owner,
            VideoMessageSource video, BooleanSupplier attached) {
        return showAttachment(host, owner, null, video, attached);
    }

    /**
     * Returns null without a dialog when the owner session is no longer current or the supplier
     * reports detached. Any exception during setup goes to the catch, shows a toast and also
     * returns null. That includes a non-numeric target making parseLong throw, or Source rejecting
     * a mismatched attachment. The onClose handed in is a no-op.
     */
    private static ChatMessageForward showAttachment(
            MainActivity host, SessionManager.Capture owner,
            ImageMessageSource image, VideoMessageSource video,
            BooleanSupplier attached) {
        try {
            if (!host.runtime().sessions.current(owner)
                    || !attached.getAsBoolean()) {
                return null;
            }
            // Exactly one of image and video is non-null here, so the other branch is never
            // dereferenced.
            String conversation = image != null
                    ? image.conversation
                    : video.conversation;
            long target = Long.parseLong(image != null
                    ? image.target
                    : video.target);
            ChatMessageForward forward =
                    new ChatMessageForward(
                            host,
                            owner,
                            new Source(
                                    conversation,
                                    target,
                                    null,
                                    image,
                                    video),
                            attached, () -> {
                            });
            forward.show();
            return forward;
        } catch (Exception ignored) {
            Toast.makeText(host, "原附件暂不可转发，请稍后重试", Toast.LENGTH_SHORT)
                    .show();
            return null;
        }
    }

    /**
     * If the session is already stale, close() runs instead and no dialog appears.
     */
    void show() {
        if (!current()) {
            close();
            return;
        }
        LinearLayout body = ui.col();
        body.setPadding(ui.d(20), ui.d(8), ui.d(20), 0);
        search = ui.field("搜索群聊或好友", false, false);
        ui.add(body, search, 48);
        status = ui.status(body, "正在读取会话");
        rows = ui.col();
        ui.add(body, ui.scroll(rows), 300);
        dialog = new AlertDialog.Builder(host)
                .setTitle("转发消息")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("转发", null)
                .create();
        // Routes every dismissal (cancel button, back, outside touch) into close(); close()
        // detaches this listener before dismissing itself.
        dialog.setOnDismissListener(result -> close());
        dialog.show();
        PageTheme.dialog(dialog);
        // Buttons exist only after show(). Replacing the click listener here keeps AlertDialog
        // from auto-dismissing, so the dialog stays open during verification.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> send());
        // Stays disabled until a row is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(
                    CharSequence value, int start,
                    int before, int count) {
                render();
            }
            @Override public void beforeTextChanged(
                    CharSequence value, int start,
                    int count, int after) {}
            @Override public void afterTextChanged(
                    Editable value) {}
        });
        // Registered so that changed() closes the dialog when the account switches; close()
        // removes it.
        runtime.sessions.addListener(this);
        loadDestinations();
    }

    /**
     * Combines the dialog's own lifetime, the captured session, the caller's attachment and the
     * activity state. Each async step checks it before touching views.
     */
    private boolean current() {
        return !closed
                && runtime.sessions.current(owner)
                && attached.getAsBoolean()
                && !host.isFinishing();
    }

    /**
     * On a failed or empty response, the status line becomes a tap target that calls this method
     * again.
     */
    private void loadDestinations() {
        messages.roster(result -> {
            if (!current()) {
                return;
            }
            if (result.status != LegacyApiClient.Status.SUCCESS
                    || result.data == null) {
                status.setText("会话暂时无法读取，轻点重试");
                status.setOnClickListener(view -> loadDestinations());
                return;
            }
            JSONArray rowsData = result.data.optJSONArray("sessions");
            // A missing list, or one longer than 5000 entries, is rejected as a whole and no retry
            // tap is offered.
            if (rowsData == null || rowsData.length() > 5000) {
                status.setText("会话列表暂时无法读取");
                return;
            }
            destinations.clear();
            Set<String> identities = new HashSet<>();
            for (int index = 0; index < rowsData.length(); index++) {
                JSONObject item = rowsData.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String type = item.optString("type");
                long id = item.optLong("id");
                // Skips ids outside 1..Integer.MAX_VALUE and any type other than group or private.
                // It also skips the private chat with the user's own uid, and any repeat of a
                // type:id pair. For example, private id 42 is dropped when owner uid is "42", and
                // a second group 7 is dropped because "group:7" is already in the set.
                if (id <= 0 || id > Integer.MAX_VALUE
                        || (!"group".equals(type)
                        && !"private".equals(type))
                        || ("private".equals(type)
                        && owner.stamp.uid.equals(
                                Long.toString(id)))
                        || !identities.add(type + ':' + id)) {
                    continue;
                }
                // Falls back from name to display_name to empty. Control characters become spaces
                // before trimming, so "A\nB" shows as "A B".
                String name = item.optString(
                        "name", item.optString("display_name", ""))
                        .replaceAll("[\\x00-\\x1f\\x7f]", " ").trim();
                if (name.isEmpty()) {
                    name = "会话 " + id;
                }
                // Names are cut to at most 100 characters.
                destinations.add(new Destination(
                        type, id, name.substring(
                                0, Math.min(name.length(), 100))));
            }
            // Removes the retry tap left by an earlier failure.
            status.setOnClickListener(null);
            status.setText(destinations.isEmpty()
                    ? "暂无可转发的会话" : "选择一个会话");
            render();
        });
    }

    /**
     * Rebuilds every row from scratch on each call. Matching is a case-insensitive substring test
     * under Locale.ROOT, so an empty query matches all destinations.
     */
    private void render() {
        if (!current() || dialog == null) {
            return;
        }
        rows.removeAllViews();
        String query = search.getText().toString().trim()
                .toLowerCase(Locale.ROOT);
        int shown = 0;
        for (Destination target : destinations) {
            if (!target.name.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            ui.add(rows, ui.item(target.name, "",
                    "group".equals(target.type)
                            ? "staff" : "person",
                    () -> {
                        // Selection is frozen while a send is in progress.
                        if (!current() || busy) {
                            return;
                        }
                        selected = target;
                        status.setText("转发给 " + target.name);
                        dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(true);
                    }), LinearLayout.LayoutParams.WRAP_CONTENT);
            // At most 100 matching rows are added; refining the search reaches the rest.
            if (++shown >= 100) {
                break;
            }
        }
    }

    /**
     * The selected destination is captured once. The order is destination check, then source
     * check, then either the text path or the media path.
     */
    private void send() {
        if (!current() || busy || selected == null) {
            return;
        }
        Destination target = selected;
        busy = true;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        status.setText("正在核对原消息");
        verifyDestination(target, () -> verifySource(() -> {
            if (source.text != null) {
                commitText(target);
                return;
            }
            status.setText("正在准备附件");
            prepareMedia(target);
        }));
    }

    /**
     * Asks the server for the current state of exactly this one message id. Any exception, whether
     * from the request or from exact(), ends in fail() instead of proceeding.
     */
    private void verifySource(Runnable next) {
        if (!current()) {
            return;
        }
        try {
            states.states(source.conversation,
                    Long.toString(source.target),
                    Collections.singletonList(source.id), result -> {
                        if (!current()) {
                            return;
                        }
                        try {
                            if (source.exact(owner, result)) {
                                next.run();
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                        fail("原消息暂不可转发，请刷新会话");
                    });
        } catch (Exception ignored) {
            fail("暂时无法核对原消息，请重试");
        }
    }

    /**
     * Private targets pass immediately. Group targets pass only when the response echoes the same
     * group id and my_role is owner, admin or member; anything else, including a request failure,
     * fails.
     */
    private void verifyDestination(
            Destination target, Runnable next) {
        if (!current()) {
            return;
        }
        if (!"group".equals(target.type)) {
            next.run();
            return;
        }
        String group = Long.toString(target.id);
        runtime.api.post("api_new_im.php", "get_group_meta",
                Collections.singletonMap("group_id", group), result -> {
                    if (!current()) {
                        return;
                    }
                    if (result.status == LegacyApiClient.Status.SUCCESS
                            && result.data != null
                            && group.equals(
                                    result.data.optString("id"))) {
                        String role = result.data.optString("my_role");
                        if ("owner".equals(role)
                                || "admin".equals(role)
                                || "member".equals(role)) {
                            next.run();
                            return;
                        }
                    }
                    fail("暂时无法向这个群转发");
                });
    }

    /**
     * Loading passes sameAccount so media work can stop after an account switch or close. If the
     * dialog is no longer current when the result arrives, the payload is closed at once.
     * Otherwise it is retained so that close() or fail() can release it. Both checks then run
     * again, because preparation can take long enough for membership or the original to change.
     */
    private void prepareMedia(Destination target) {
        mediaIo.execute(() -> {
            try {
                ChatForwardMedia.Payload item = source.image != null
                        ? media.image(source.image, this::sameAccount)
                        : media.video(runtime.storageContext(),
                                source.video, this::sameAccount);
                main.post(() -> {
                    if (!current()) {
                        item.close();
                        return;
                    }
                    media.retain(item);
                    verifyDestination(target, () ->
                            verifySource(() -> commitMedia(
                                    target, item)));
                });
            } catch (Exception ignored) {
                // Any preparation error is reported on the main thread, where fail() may touch
                // views.
                main.post(() -> fail("附件暂不可转发，请稍后重试"));
            }
        });
    }

    /**
     * Unlike current(), it reads only the volatile flag and the session, so worker threads can
     * call it without touching the activity or the caller's supplier.
     */
    private boolean sameAccount() {
        return !closed && runtime.sessions.current(owner);
    }

    /**
     * From here on, the dialog cannot be dismissed by back, outside touch or the cancel button
     * until the queue attempt succeeds or fails.
     */
    private void startCommit() {
        committing = true;
        status.setText("正在加入发送队列");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setEnabled(false);
    }

    /**
     * The account is checked again on the disk thread before queueing. If it changed, nothing is
     * queued and no failure is shown. The waiting-message trigger and delivered() run only if the
     * same owner is still current once back on the main thread.
     */
    private void commitText(Destination target) {
        startCommit();
        String content = source.text.optString("content");
        runtime.chatSendDisk.execute(() -> {
            if (!sameAccount()) {
                return;
            }
            try {
                messages.queueText(target.type, target.id, content);
                main.post(() -> runtime.sessions.runIfCurrent(owner,
                        () -> {
                            runtime.waitingMessages.trigger();
                            delivered();
                        }));
            } catch (Exception ignored) {
                main.post(() -> fail("消息暂未进入发送队列，请重试"));
            }
        });
    }

    private void commitMedia(
            Destination target,
            ChatForwardMedia.Payload item) {
        startCommit();
        // Obtains the bytes held for this payload; null means they are no longer available, so the
        // send stops here.
        byte[] bytes = media.take(item);
        if (bytes == null) {
            fail("附件暂不可转发，请重试");
            return;
        }
        runtime.chatSendDisk.execute(() -> {
            try {
                if (!sameAccount()) {
                    return;
                }
                // Drafts are stored per owner uid, target type and target id, so the attachment
                // lands in the target chat's draft area.
                ChatMediaDraftStore drafts =
                        new ChatMediaDraftStore(
                                runtime.storageContext(),
                                owner.stamp.uid, target.type,
                                Long.toString(target.id));
                ChatMediaDraftStore.Draft draft =
                        drafts.addDistinct(item.kind, item.mime,
                                item.duration, bytes);
                main.post(() -> {
                    // If the dialog closed meanwhile or mediaSends refuses the draft, the
                    // just-added draft is removed. compareAndRemove matches key, type, mime, hash
                    // and size, so only this exact draft is removed. The completion callback
                    // closes with a "kept" toast when a retryable row for this key exists, and
                    // reports delivery otherwise.
                    if (!current()
                            || !runtime.mediaSends.submit(
                                    target.type, target.id,
                                    item.kind, draft.key, () -> {
                                // A retryable row for this draft means the send stalled; it stays in the target chat.
                                for (ChatMediaSends.Row row
                                        : runtime.mediaSends.rows(
                                                target.type, target.id)) {
                                    if (!draft.key.equals(row.key)
                                            || !row.retryable) {
                                        continue;
                                    }
                                    if (current()) {
                                        Toast.makeText(host,
                                                "附件已保留，请在目标会话重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    close();
                                    return;
                                }
                                // No retryable row for this draft key, so the send counts as
                                // queued.
                                delivered();
                            }
                            )) {
                        runtime.chatSendDisk.execute(() -> {
                            try {
                                drafts.compareAndRemove(
                                        draft.key, draft.type,
                                        draft.mime, draft.sha,
                                        draft.size);
                            } catch (Exception ignored) {
                            }
                        });
                        fail("附件暂未进入发送队列，请重试");
                        return;
                    }
                });
            } catch (ChatMediaDraftStore.AddOutcomeUnknown ignored) {
                main.post(() -> fail("附件保存待核对，请保留应用数据"));
            } catch (Exception ignored) {
                main.post(() -> fail("附件暂未进入发送队列，请重试"));
            } finally {
                // The byte buffer is overwritten on every path, including the early return when
                // the account changed.
                Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    /**
     * The toast appears only while still current, but close() runs either way.
     */
    private void delivered() {
        if (current()) {
            Toast.makeText(
                    host, "已加入发送队列", Toast.LENGTH_SHORT)
                    .show();
        }
        close();
    }

    /**
     * Does nothing once closed or stale. Otherwise it re-enables cancelling if queueing had
     * started and drops retained media. It re-enables the forward button while a destination is
     * still selected, so the user can retry.
     */
    private void fail(String message) {
        if (!current()) {
            return;
        }
        busy = false;
        if (committing) {
            committing = false;
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setEnabled(true);
        }
        media.clearRetained();
        status.setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(selected != null);
    }

    @Override public void changed() {
        if (!runtime.sessions.current(owner)) {
            close();
        }
    }

    /**
     * closed is set first so in-flight callbacks and worker threads see it. The dismiss listener
     * is removed before dismiss() so that dismissal does not call back into this method.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        runtime.sessions.removeListener(this);
        media.close();
        mediaIo.shutdownNow();
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        onClose.run();
    }

    /**
     * Snapshot of the message being forwarded. The constructor accepts exactly one of text, image
     * or video, all tied to the given conversation and target.
     */
    static final class Source {
        final String conversation;
        final long target;
        final JSONObject text;
        final ImageMessageSource image;
        final VideoMessageSource video;
        final String id;

        Source(String conversation, long target,
                JSONObject text, ImageMessageSource image,
                VideoMessageSource video) throws Exception {
            this.conversation = conversation;
            this.target = target;
            int count = (text == null ? 0 : 1)
                    + (image == null ? 0 : 1)
                    + (video == null ? 0 : 1);
            if (count != 1) {
                throw new IllegalArgumentException(
                        "Exactly one original message required");
            }
            // Copied through a JSON string round trip, so later changes to the caller's object do
            // not alter the snapshot.
            this.text = text == null ? null
                    : new JSONObject(text.toString());
            this.image = image;
            this.video = video;
            // Taken from whichever of text, image or video is set, and normalized through
            // MessageId.positive.
            id = MessageId.positive(
                    text == null ? image == null ? video.id
                            : image.id : text.get("id"));
            // A text original must still have msg_type text and status normal, and must belong to
            // this conversation and target.
            if (text != null && (!"text".equals(
                    text.optString("msg_type"))
                    || !"normal".equals(
                            text.optString("status"))
                    || !NewImRepository.matchesConversation(
                            text, conversation, target))) {
                throw new IllegalArgumentException(
                        "Original message changed");
            }
            if (this.text != null) {
                // The copy carries the normalized id in place of the raw value.
                this.text.put("id", id);
            }
            // Targets are compared as strings, so an attachment whose target reads "007" is
            // rejected against target 7.
            if (image != null
                    && (!conversation.equals(image.conversation)
                    || !Long.toString(target).equals(image.target))
                    || video != null && (!conversation.equals(
                            video.conversation)
                    || !Long.toString(target).equals(video.target))) {
                throw new IllegalArgumentException(
                        "Original attachment conversation changed");
            }
        }

        /**
         * Passes only for a PAGE result holding exactly one item with this id, visible, and with a
         * record. Text then needs an exact visible body match. Attachments need an EXACT proof
         * over the owner's uid and generation, the page revision and the record's sender,
         * receiver, type, status, duration, size, time and content hash.
         */
        boolean exact(
                SessionManager.Capture capture,
                OriginalMessageStatesRepository.Result verification)
                throws Exception {
            if (verification.state
                    != OriginalMessageStatesRepository.State.PAGE
                    || verification.page == null
                    || verification.page.items.size() != 1) {
                return false;
            }
            OwnMessageStates.Item item =
                    verification.page.items.get(0);
            OwnMessageStates.Record record = item.record;
            if (!id.equals(item.id)
                    || !"visible".equals(item.visibility)
                    || record == null) {
                return false;
            }
            if (text != null) {
                return OwnMessageStates.bodyProof(item, text)
                        == OwnMessageStates.BodyProof.VISIBLE_EXACT;
            }
            return image != null
                    ? image.proof(
                            capture.stamp.uid,
                            capture.stamp.generation,
                            item.visibility,
                            verification.page.revision,
                            item.id, record.sender,
                            record.receiver, record.type,
                            record.status, record.duration,
                            record.size, record.createdAt,
                            record.contentSha)
                            == ImageMessageSource.Proof.EXACT
                    : video.proof(
                            capture.stamp.uid,
                            capture.stamp.generation,
                            item.visibility,
                            verification.page.revision,
                            item.id, record.sender,
                            record.receiver, record.type,
                            record.status, record.duration,
                            record.size, record.createdAt,
                            record.contentSha)
                            == VideoMessageSource.Proof.EXACT;
        }
    }

    /**
     * type is "group" or "private", as filtered in loadDestinations.
     */
    private static final class Destination {
        final String type;
        final long id;
        final String name;

        Destination(String type, long id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }
}
