/*
 * Shows up to five recent text messages from one group conversation inside a live room, and lets
 * the user queue a text message to that group. When the panel is attached it registers session and
 * outgoing-message listeners, then loads per-account visibility, hidden-message and draft stores
 * on the chatDisk executor. Once those are loaded it polls history every three seconds from the
 * since cursor, filters and trims rows into visible, redraws, and checks the shown bodies against
 * message states. Sends go through the outbox on chatSendDisk and stay in outgoing until history
 * shows them or the outbox reports them confirmed or recalled. Each executor result is posted back
 * to the main handler and dropped unless current() holds and the generation snapshot still
 * matches; close() bumps the generation and tears everything down once.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalHistoryRepository;
import com.miretia.nativev3.im.OriginalMessageContent;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.WaitingMessageSender;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live-room group comment panel and compact message list, scoped only to the
 * room's bound group.
 */
final class LiveGroupComments extends LinearLayout
        implements AutoCloseable, SessionManager.Listener {
    /**
     * Cap on rows kept in visible after each history page, and on entries kept in outgoing after
     * each send.
     */
    private static final int MAX_COMMENTS = 5;
    /**
     * Cap on rows drawn at once, counting received and outgoing rows together; draw skips the
     * oldest received rows beyond it.
     */
    private static final int MAX_PER_SCOPE = 5;
    /**
     * Enforced both by the entry's length filter and by safeDraft when a stored draft is restored.
     */
    private static final int MAX_TEXT = 500;
    /**
     * Delay between history reads scheduled by later().
     */
    private static final long POLL_MS = 3_000L;
    /**
     * Quiet period after the last edit before the draft is written; each edit cancels and reposts
     * saveDraft.
     */
    private static final long DRAFT_DEBOUNCE_MS = 400L;

    /**
     * Executor results are posted here before any field or view of this panel is touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MainActivity host;
    private final Ui ui;
    private final NativeRuntime runtime;
    /**
     * Session captured at construction; runtime.sessions.current(owner) tells whether it is still
     * the active one, and each background task checks it before doing work.
     */
    private final SessionManager.Capture owner;
    private final AccountOutbox outbox;
    private final NewImRepository messages;
    private final OriginalHistoryRepository history;
    private final OriginalMessageStatesRepository states;
    /**
     * Supplied by the live room; current() requires it to be true, so a room change stops polling,
     * drawing and row clicks.
     */
    private final BooleanSupplier roomCurrent;
    private final long group;
    private final LinearLayout rows;
    private final TextView notice;
    private final LinearLayout composer;
    private final EditText entry;
    private final Button send;
    /**
     * Received rows keyed by message id in MessageId.ORDER, so pollFirstEntry removes the first
     * key in that order when trimming.
     */
    private final TreeMap<String, JSONObject> visible =
            new TreeMap<>(MessageId.ORDER);
    /**
     * Items queued from this panel, keyed by client id in insertion order so the oldest is evicted
     * first.
     */
    private final LinkedHashMap<String, AccountOutbox.Item> outgoing =
            new LinkedHashMap<>();
    /**
     * Kept in a field so the same listener instance can be both added to and removed from
     * waitingMessages.
     */
    private final WaitingMessageSender.Listener sent = (scope, conversation, reading) ->
            onOutgoingChanged(scope, conversation, reading);
    /**
     * History cursor passed to each read; null until a page reports a usable newest id.
     */
    private String since;
    private boolean active;
    private boolean closed;
    /**
     * True while a history read is in flight, so the poll and the outgoing callback cannot start
     * overlapping reads.
     */
    private boolean loading;
    private boolean sending;
    /**
     * Incremented by loadLocalState and close; async callbacks capture it and give up if it has
     * changed, so results from an earlier attach or from after close are discarded.
     */
    private int generation;
    /**
     * Null until loadLocalState succeeds; read and send refuse to run while it is null or blocked.
     */
    private AccountHistoryVisibility visibility;
    private SupportTextDraftStore drafts;
    private LocalHiddenMessages hidden;
    /**
     * Last drawn state; draw skips rebuilding views when the visible rows and outgoing client ids
     * and states are unchanged.
     */
    private String renderedFingerprint = "";
    /**
     * Set by any text change; it keeps a late draft restore from overwriting typed text and makes
     * close flush the draft.
     */
    private boolean dirty;
    /**
     * Held as fields so removeCallbacks can cancel the exact instances that were posted.
     */
    private final Runnable poll = this::read;
    private final Runnable saveDraft = this::flushDraft;

    LiveGroupComments(MainActivity parent, Ui builder, long groupId,
                      BooleanSupplier stillCurrent) {
        super(parent);
        // Non-positive group ids are rejected before any view is built.
        if (groupId <= 0L) {
            throw new IllegalArgumentException("Original group required");
        }
        host = parent;
        ui = builder;
        group = groupId;
        roomCurrent = stillCurrent;
        runtime = parent.runtime();
        // A null capture means there is no session to bind to, so construction fails.
        owner = runtime.sessions.capture();
        if (owner == null) {
            throw new IllegalStateException("Original owner required");
        }
        outbox = runtime.outbox();
        messages = new NewImRepository(runtime.api, runtime.sessions, outbox);
        history = new OriginalHistoryRepository(runtime.api, runtime.sessions);
        states = new OriginalMessageStatesRepository(runtime.api, runtime.sessions);
        setOrientation(VERTICAL);
        rows = builder.col();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(rows, new LayoutParams(-1, -2));
        notice = builder.text("", 12, 0xffc83b35, false);
        notice.setVisibility(GONE);
        addView(notice, new LayoutParams(-1, -2));

        composer = builder.row();
        composer.setGravity(Gravity.CENTER_VERTICAL);
        entry = builder.field("说点什么…", false, false);
        entry.setTextColor(0xffd6d6d6);
        entry.setHintTextColor(0xff909090);
        entry.setTextSize(14);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TEXT)});
        entry.setBackground(builder.bg(0xff242424, 16, false));
        entry.setContentDescription("发送到当前直播所属群聊");
        // Zero width with weight 1 gives the entry whatever width the send button and any tools
        // leave.
        composer.addView(entry, new LayoutParams(0, builder.d(44), 1));
        send = builder.button("发送", false, this::send);
        send.setTextSize(13);
        send.setTextColor(0xffffffff);
        send.setBackground(builder.bg(0xffff6a00, 14, false));
        LayoutParams sendLp = new LayoutParams(builder.d(58), builder.d(44));
        sendLp.leftMargin = builder.d(8);
        composer.addView(send, sendLp);
        addView(composer, new LayoutParams(-1, builder.d(48)));
        // The button starts hidden; the text watcher shows it only while the text has non-blank
        // content.
        send.setVisibility(GONE);
        entry.setSingleLine(true);
        entry.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The keyboard send action goes through the same send() as the button; other actions
        // return false and keep default handling.
        entry.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send();
                return true;
            }
            return false;
        });
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // close clears the field, which fires this watcher; returning here keeps an empty
                // draft from being scheduled.
                if (closed) {
                    return;
                }
                send.setVisibility(s.toString().trim().isEmpty() ? GONE : VISIBLE);
                dirty = true;
                // Debounce: three keystrokes 100 ms apart cause one save, 400 ms after the last
                // keystroke.
                main.removeCallbacks(saveDraft);
                main.postDelayed(saveDraft, DRAFT_DEBOUNCE_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Moves the composer row into the given parent. */
    void attachComposer(LinearLayout parent) {
        // addView throws if the child already has a parent, so the composer is detached first.
        NativeLiveStage.detach(composer);
        parent.addView(composer, new LayoutParams(-1, ui.d(52)));
    }

    /** Adds the given tools to the right side of the composer row. */
    void attachTools(View tools) {
        NativeLiveStage.detach(tools);
        // Tools get a fixed 88 by 44 dp slot after the send button.
        LayoutParams lp = new LayoutParams(ui.d(88), ui.d(44));
        lp.leftMargin = ui.d(8);
        composer.addView(tools, lp);
    }

    private boolean current() {
        // Every UI step is gated on all five conditions; once any is false, callbacks return early
        // and later() stops reposting the poll.
        return active && !closed && isAttachedToWindow()
                && runtime.sessions.current(owner)
                && roomCurrent.getAsBoolean();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A closed panel stays inert if attached again; listeners are not registered a second
        // time.
        if (closed) {
            return;
        }
        active = true;
        runtime.sessions.addListener(this);
        runtime.waitingMessages.addListener(sent);
        // Listeners are registered before state loads; onOutgoingChanged returns early while
        // outgoing is empty or visibility is null.
        loadLocalState();
    }

    private void loadLocalState() {
        // The new generation makes any pending load or read from a previous attach discard its
        // result.
        final int snapshot = ++generation;
        try {
            runtime.chatDisk.execute(() -> {
                AccountHistoryVisibility loadedVisibility = null;
                LocalHiddenMessages loadedHidden = null;
                SupportTextDraftStore store = null;
                String restored = "";
                Exception failure = null;
                try {
                    // Returning here posts nothing, so the stores stay null and polling never
                    // starts.
                    if (!runtime.sessions.current(owner)) {
                        return;
                    }
                    loadedVisibility = new AccountHistoryVisibility(
                            runtime.storageContext(), owner.stamp.uid,
                            "group", group);
                    loadedHidden = new LocalHiddenMessages(
                            runtime.storageContext(), owner.stamp.uid,
                            "group", group);
                    store = new SupportTextDraftStore(
                            runtime.storageContext(), owner.stamp.uid,
                            "live_group_comment_" + group);
                    // A stored draft that is not a string or is longer than MAX_TEXT is restored
                    // as an empty string.
                    restored = safeDraft(store.load());
                } catch (Exception error) {
                    failure = error;
                }
                // Copies into effectively final locals so the main-thread lambda can capture them.
                AccountHistoryVisibility readyVisibility = loadedVisibility;
                LocalHiddenMessages readyHidden = loadedHidden;
                SupportTextDraftStore readyDrafts = store;
                String draft = restored;
                Exception localFailure = failure;
                main.post(() -> {
                    if (!current() || snapshot != generation) {
                        return;
                    }
                    visibility = readyVisibility;
                    hidden = readyHidden;
                    drafts = readyDrafts;
                    // Restores only into an untouched, empty field. setText fires the watcher,
                    // which sets dirty and schedules a save, so dirty is reset afterwards; that
                    // save rewrites the same draft.
                    if (!dirty && entry.length() == 0) {
                        entry.setText(draft);
                        dirty = false;
                    }
                    // A load failure, a missing record or a blocked record disables sending and
                    // shows the notice without starting the poll.
                    if (localFailure != null || visibility == null
                            || visibility.blocked()) {
                        send.setEnabled(false);
                        message("群聊记录暂需核对，可到原群继续查看。");
                        return;
                    }
                    // This first read starts the polling chain that later() keeps going.
                    read();
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task, so nothing was loaded and polling does not start.
            message("群聊暂未读取，可到原群继续查看。");
        }
    }

    private void message(String text) {
        notice.setText(text);
        // An empty text hides the notice instead of leaving a blank gap.
        notice.setVisibility(text.isEmpty() ? GONE : VISIBLE);
    }

    private void later() {
        // The pending poll is removed before reposting, so at most one is queued.
        main.removeCallbacks(poll);
        // When the panel is not current the poll is not reposted, which ends polling.
        if (current()) {
            main.postDelayed(poll, POLL_MS);
        }
    }

    private void read() {
        // Besides current(), a read needs loaded, unblocked visibility and no read already in
        // flight.
        if (!current() || loading || visibility == null || visibility.blocked()) {
            return;
        }
        loading = true;
        // Generation is not incremented here; the snapshot only detects a reload or close while
        // the request runs.
        final int generationSnapshot = generation;
        history.history("group",
                Long.toString(group), null, since, result -> {
                    if (!current() || generationSnapshot != generation) {
                        return;
                    }
                    // Denied, scope-changed and invalid-cursor results block the panel; any other
                    // non-page state retries after POLL_MS.
                    if (result.state != OriginalHistoryRepository.State.PAGE) {
                        loading = false;
                        if (result.state
                                == OriginalHistoryRepository.State.DENIED
                                || result.state
                                == OriginalHistoryRepository.State.SCOPE_CHANGED
                                || result.state
                                == OriginalHistoryRepository.State.CURSOR_INVALID) {
                            block();
                        } else {
                            later();
                        }
                        return;
                    }
                    try {
                        // Accepting the page touches the local stores, so it runs on chatDisk and
                        // only the results come back to the main thread.
                        runtime.chatDisk.execute(() -> {
                            List<JSONObject> accepted = new ArrayList<>();
                            Exception acceptance = null;
                            try {
                                if (!runtime.sessions.current(owner)) {
                                    return;
                                }
                                // The page is handed to visibility before the per-message
                                // visibility checks below.
                                visibility.accept(result.page, false);
                                for (OwnMessageHistory.Message m : result.page.messages) {
                                    // Only text messages that visibility allows and that are not
                                    // locally hidden become rows.
                                    if (!"text".equals(m.type)
                                            || !visibility.visible(m.id)
                                            || hidden.contains(m.id)) {
                                        continue;
                                    }
                                    JSONObject row = nativeRow(m);
                                    accepted.add(row);
                                    // Each accepted row is also passed to the message repository
                                    // as seen in history.
                                    messages.confirmFromHistory(row);
                                }
                            } catch (Exception error) {
                                // Any exception, including one from nativeRow, discards the whole
                                // page.
                                acceptance = error;
                            }
                            Exception finalAcceptance = acceptance;
                            main.post(() -> {
                                if (!current() || generationSnapshot != generation) {
                                    return;
                                }
                                loading = false;
                                // A ScopeChanged failure blocks the panel; other failures just
                                // retry on the next poll.
                                if (finalAcceptance != null) {
                                    if (finalAcceptance
                                            instanceof AccountHistoryVisibility.ScopeChanged) {
                                        block();
                                    } else {
                                        later();
                                    }
                                    return;
                                }
                                // put replaces any existing row with the same id, so a repeated
                                // message appears once.
                                for (JSONObject row : accepted) {
                                    visible.put(row.optString("id"), row);
                                }
                                Iterator<Map.Entry<String, JSONObject>> it =
                                        visible.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, JSONObject> item = it.next();
                                    // Rows are dropped when no longer visible or when created_at
                                    // sorts before retentionAt as a string; a missing created_at
                                    // becomes "", which sorts before any non-empty retentionAt.
                                    if (!visibility.visible(item.getKey())
                                            || item.getValue()
                                                    .optString("created_at", "")
                                                    .compareTo(result.page
                                                            .retentionAt) < 0) {
                                        it.remove();
                                    }
                                }
                                // Trimming example: seven rows lead to two pollFirstEntry calls,
                                // removing the first two keys in MessageId.ORDER.
                                while (visible.size() > MAX_COMMENTS) {
                                    visible.pollFirstEntry();
                                }
                                // The cursor advances only on a non-empty newest id other than
                                // "0", so an empty page keeps the previous since.
                                if (result.page.newest != null
                                        && !result.page.newest.isEmpty()
                                        && !"0".equals(result.page.newest)) {
                                    since = result.page.newest;
                                }
                                // Draws first, then checks the shown bodies, then schedules the
                                // next poll.
                                draw();
                                verifyVisible();
                                later();
                            });
                        });
                    } catch (RejectedExecutionException ignored) {
                        // The executor refused the task, so loading is cleared here or every later
                        // read would return early.
                        loading = false;
                        later();
                    }
                });
    }

    /**
     * Builds a row from a history message; display_name falls back to "UID " plus the sender id,
     * and a null avatar becomes an empty string.
     */
    private JSONObject nativeRow(OwnMessageHistory.Message item)
            throws JSONException {
        return new JSONObject().put("id", item.id)
                .put("conv_id", item.convId)
                .put("group_id", Long.toString(group))
                .put("sender_id", item.sender)
                .put("receiver_id", item.receiver)
                .put("msg_type", item.type)
                .put("content", item.content)
                .put("status", "normal")
                .put("created_at", item.createdAt)
                .put("display_name", item.authorName == null
                        ? "UID " + item.sender : item.authorName)
                .put("avatar", item.authorAvatar == null
                        ? "" : item.authorAvatar);
    }

    private void draw() {
        if (!current()) {
            return;
        }
        // An outgoing item whose remote id is already among the received rows is dropped so it is
        // not drawn twice.
        outgoing.values().removeIf(item ->
                MessageId.present(item.remoteId)
                        && visible.containsKey(item.remoteId));
        // The fingerprint joins the received rows' JSON text with each outgoing client id and
        // state.
        StringBuilder fingerprint = new StringBuilder(visible.values().toString());
        for (AccountOutbox.Item item : outgoing.values()) {
            fingerprint.append('|').append(item.clientId)
                    .append('/').append(item.state);
        }
        String next = fingerprint.toString();
        if (next.equals(renderedFingerprint)) {
            return;
        }
        renderedFingerprint = next;
        rows.removeAllViews();
        // Oldest received rows are skipped so received and outgoing rows together stay within the limit.
        int total = visible.size() + outgoing.size();
        // Example: 5 received and 2 outgoing rows give total 7 and pinned 2, so 3 received and 2
        // outgoing rows are drawn.
        int pinned = Math.max(0, total - MAX_PER_SCOPE);
        for (JSONObject item : visible.values()) {
            // Post-decrement: a row is skipped while pinned is still positive, and each check
            // lowers it by one.
            if (pinned-- <= 0) {
                LinearLayout row = ui.row();
                row.setGravity(Gravity.TOP);
                row.setPadding(0, ui.d(10), 0, ui.d(10));
                PublicAvatarView avatar = new PublicAvatarView(host, ui, 20);
                row.addView(avatar, new LayoutParams(ui.d(40), ui.d(40)));
                avatar.loadPersonDefault(runtime.api.socketClient(),
                        item.optString("avatar", ""), this::current);
                LinearLayout texts = ui.col();
                LinearLayout line = ui.row();
                TextView user = ui.text(item.optString("display_name", ""),
                        14, 0xffd6d6d6, true);
                line.addView(user, new LayoutParams(0, ui.d(24), 1));
                TextView time = ui.text(CommerceFeed.shortTime(
                        item.optString("created_at", "")), 11, 0xff909090, false);
                time.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                line.addView(time);
                ui.add(texts, line, 24);
                TextView body = ui.text(item.optString("content", ""), 14,
                        0xff909090, false);
                body.setMaxLines(2);
                body.setEllipsize(TextUtils.TruncateAt.END);
                ui.add(texts, body, -2);
                LayoutParams bodyLp = new LayoutParams(0, -2, 1);
                bodyLp.leftMargin = ui.d(10);
                row.addView(texts, bodyLp);
                row.setContentDescription("当前群聊消息");
                // The row can outlive the panel's current state, so the click checks current()
                // again.
                row.setOnClickListener(v -> {
                    if (current()) {
                        host.openChat("group", group, "直播所属群聊");
                    }
                });
                rows.addView(row, new LayoutParams(-1, -2));
                NativeMessageUi.rule(ui, rows, 50);
            }
        }
        for (AccountOutbox.Item item : outgoing.values()) {
            // Outgoing rows are not drawn while visibility is missing or blocked.
            if (visibility == null || visibility.blocked()) {
                break;
            }
            try {
                JSONObject body = new JSONObject(item.body);
                // Items in the rejected or unknown state are drawn in red with an extra hint.
                boolean failed = "rejected".equals(item.state)
                        || "unknown".equals(item.state);
                TextView line = ui.text("我　" + body.getString("content")
                        + (failed ? "　· 轻点查看发送状态" : ""),
                        14, failed ? 0xffff8f8f : 0xffd6d6d6, false);
                line.setMaxLines(2);
                line.setEllipsize(TextUtils.TruncateAt.END);
                line.setPadding(ui.d(10), ui.d(8), ui.d(10), ui.d(8));
                rows.addView(line, new LayoutParams(-1, -2));
                line.setOnClickListener(v -> {
                    if (current()) {
                        host.openChat("group", group, "直播所属群聊");
                    }
                });
            } catch (JSONException ignored) {
            }
        }
    }

    private void onOutgoingChanged(String scope, long conversation,
                                   boolean reading) {
        // Ignores other conversations, an empty outgoing map and any time the panel cannot show
        // rows.
        if (!"group".equals(scope)
                || group != conversation || !current() || outgoing.isEmpty()
                || visibility == null || visibility.blocked()) {
            return;
        }
        // The id list is copied so the background lookup works on a fixed set.
        List<String> ids = new ArrayList<>(outgoing.keySet());
        final int snapshot = generation;
        try {
            runtime.chatSendDisk.execute(() -> {
                Map<String, AccountOutbox.Item> current = new LinkedHashMap<>();
                try {
                    for (String id : ids) {
                        current.put(id, outbox.getByClientId(id));
                    }
                } catch (Exception ignored) {
                    return;
                }
                main.post(() -> {
                    if (!current() || snapshot != generation
                            || visibility == null || visibility.blocked()) {
                        return;
                    }
                    for (String id : ids) {
                        // Ids removed from outgoing during the lookup, by a send trim or draw, are
                        // not added back.
                        if (!outgoing.containsKey(id)) {
                            continue;
                        }
                        AccountOutbox.Item item = current.get(id);
                        // A missing, recalled or confirmed item leaves the list; any other item
                        // replaces the stored one so its new state is drawn.
                        if (item == null || "recalled".equals(item.state)
                                || "confirmed".equals(item.state)) {
                            outgoing.remove(id);
                        } else {
                            outgoing.put(id, item);
                        }
                    }
                    draw();
                    // When the sender reports reading, history is read at once; the loading guard
                    // in read keeps it from overlapping a running read.
                    if (reading) {
                        read();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void verifyVisible() {
        if (!current() || visible.isEmpty()) {
            return;
        }
        final int snapshot = generation;
        // Copy of the rows at request time, used later to see whether a row changed meanwhile.
        final Map<String, JSONObject> shown = new LinkedHashMap<>(visible);
        states.states("group",
                Long.toString(group), new ArrayList<>(shown.keySet()), result -> {
                    if (!current() || snapshot != generation) {
                        return;
                    }
                    // Denied and scope-changed results block; other non-page states are ignored,
                    // and the next poll asks again.
                    if (result.state
                            == OriginalMessageStatesRepository.State.DENIED
                            || result.state
                            == OriginalMessageStatesRepository.State.SCOPE_CHANGED) {
                        block();
                        return;
                    }
                    if (result.state
                            != OriginalMessageStatesRepository.State.PAGE) {
                        return;
                    }
                    try {
                        runtime.chatDisk.execute(() -> {
                            List<String> failedBodies = new ArrayList<>();
                            Exception bodyFailure = null;
                            try {
                                if (!runtime.sessions.current(owner)) {
                                    return;
                                }
                                visibility.acceptStates(result.page);
                                for (OwnMessageStates.Item item : result.page.items) {
                                    JSONObject row = shown.get(item.id);
                                    if (row == null) {
                                        continue;
                                    }
                                    OwnMessageStates.BodyProof body =
                                            OwnMessageStates.bodyProof(item, row);
                                    if (body != OwnMessageStates.BodyProof
                                            .VISIBLE_EXACT) {
                                        failedBodies.add(item.id);
                                    }
                                }
                            } catch (Exception error) {
                                bodyFailure = error;
                            }
                            Exception finalBodyFailure = bodyFailure;
                            main.post(() -> {
                                if (!current() || snapshot != generation) {
                                    return;
                                }
                                if (finalBodyFailure != null) {
                                    block();
                                    return;
                                }
                                for (String id : failedBodies) {
                                    JSONObject shownRow = shown.get(id);
                                    JSONObject currentRow = visible.get(id);
                                    // A row is removed only if it is unchanged since the request,
                                    // so a newer page's row is not dropped because of an older
                                    // check.
                                    if (shownRow != null && currentRow != null
                                            && shownRow.toString().equals(currentRow.toString())) {
                                        visible.remove(id);
                                    }
                                }
                                // Rows that visibility no longer allows, after acceptStates, are
                                // dropped too.
                                visible.entrySet().removeIf(item ->
                                        !visibility.visible(item.getKey()));
                                draw();
                            });
                        });
                    } catch (RejectedExecutionException ignored) {
                    }
                });
    }

    private void block() {
        // Clears both lists and the drawn rows, disables sending and stops the poll.
        outgoing.clear();
        visible.clear();
        rows.removeAllViews();
        send.setEnabled(false);
        main.removeCallbacks(poll);
        message("群聊记录范围已变化，请到原群核对。");
        // The block is written on the disk executor; failures and a refused task are ignored.
        AccountHistoryVisibility blockingRecord = visibility;
        if (blockingRecord != null) {
            try {
                runtime.chatDisk.execute(() -> {
                    try {
                        blockingRecord.block();
                    } catch (Exception ignored) {
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    private void send() {
        // Same gate as read, plus the sending flag so a second tap during a send does nothing.
        if (!current() || sending || visibility == null || visibility.blocked()) {
            return;
        }
        // The text is canonicalised first; content that canonicalises to empty is not sent.
        String content = OriginalMessageContent.canonical(entry.getText().toString());
        if (content.isEmpty()) {
            return;
        }
        // sending stays true until the queue result is handled on the main thread.
        sending = true;
        send.setEnabled(false);
        message("");
        final int snapshot = generation;
        try {
            runtime.chatSendDisk.execute(() -> {
                AccountOutbox.Item item = null;
                try {
                    if (runtime.sessions.current(owner)) {
                        String id = messages.queueText(
                                "group", group, content);
                        item = outbox.getByClientId(id);
                    }
                } catch (Exception ignored) {
                }
                AccountOutbox.Item queued = item;
                main.post(() -> {
                    // If the captured session is no longer active the result is dropped without
                    // triggering the sender.
                    if (!runtime.sessions.current(owner)) {
                        return;
                    }
                    // The sender is triggered even if the panel is no longer current, so a queued
                    // message still goes out.
                    if (queued != null) {
                        runtime.waitingMessages.trigger();
                    }
                    if (!current() || snapshot != generation) {
                        return;
                    }
                    sending = false;
                    send.setEnabled(true);
                    if (queued == null) {
                        message("消息暂时无法保存，请重新发送");
                        return;
                    }
                    // The field is cleared only if it still holds the sent text; text typed during
                    // the send is kept.
                    if (content.equals(OriginalMessageContent.canonical(
                            entry.getText().toString()))) {
                        entry.setText("");
                        // Saves the now empty field as the draft right away instead of waiting for
                        // the debounce.
                        flushDraft();
                    }
                    outgoing.put(queued.clientId, queued);
                    // Keeps at most MAX_COMMENTS pending items, evicting the oldest by insertion
                    // order.
                    while (outgoing.size() > MAX_COMMENTS) {
                        outgoing.remove(outgoing.keySet().iterator().next());
                    }
                    draw();
                    // While the sender is not connected the notice says the message will be sent
                    // when the network returns.
                    message(runtime.waitingMessages.connected()
                            ? "" : "网络恢复后自动发送");
                });
            });
        } catch (RejectedExecutionException ignored) {
            sending = false;
            send.setEnabled(true);
            message("消息暂时无法保存，请重新发送");
        }
    }

    private String safeDraft(JSONObject value) {
        // Only a string content of at most MAX_TEXT characters is restored; anything else gives an
        // empty draft.
        Object raw = value.opt("content");
        if (raw instanceof String && ((String) raw).length() <= MAX_TEXT) {
            return (String) raw;
        }
        return "";
    }

    private void flushDraft() {
        if (!runtime.sessions.current(owner)) {
            return;
        }
        // The text and the store are read on the main thread and handed to the disk task.
        String content = entry.getText().toString();
        SupportTextDraftStore current = drafts;
        try {
            runtime.chatDisk.execute(() -> {
                try {
                    if (!runtime.sessions.current(owner)) {
                        return;
                    }
                    // If the stores have not loaded yet, a store with the same key as
                    // loadLocalState is created so the draft is not lost.
                    SupportTextDraftStore store = current == null ? new SupportTextDraftStore(runtime.storageContext(), owner.stamp.uid, "live_group_comment_" + group) : current;
                    store.save(new JSONObject().put("content", content));
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public void changed() {
        // The listener may be called off the main thread; it re-posts itself so close runs on the
        // main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::changed);
            return;
        }
        // A change of active session closes the panel for good.
        if (!runtime.sessions.current(owner)) {
            close();
        }
    }

    @Override
    public void close() {
        // close runs once; later calls from onDetachedFromWindow or changed() do nothing.
        if (closed) {
            return;
        }
        // If the user has edited the field, the draft is flushed before closed is set and before
        // the field is cleared, so the last typed text is what gets saved. Clearing the field
        // afterwards fires the text watcher, which returns early because closed is already true,
        // so no empty save is scheduled.
        if (dirty) {
            flushDraft();
        }
        NativeLiveStage.detach(composer);
        closed = true;
        active = false;
        // Bumping the generation makes every pending callback discard its result.
        generation++;
        runtime.sessions.removeListener(this);
        runtime.waitingMessages.removeListener(sent);
        // A null token removes every posted callback, including the poll and any pending
        // saveDraft, so the flush above is the last draft save.
        main.removeCallbacksAndMessages(null);
        outgoing.clear();
        visible.clear();
        rows.removeAllViews();
        entry.setText("");
        send.setEnabled(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching closes the panel permanently; onAttachedToWindow returns early afterwards.
        close();
        super.onDetachedFromWindow();
    }
}
