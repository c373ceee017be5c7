/*
 * Searches the locally cached messages of one private or group conversation for a keyword,
 * ignoring case, and lists the matching text messages, each with a link that opens the chat at
 * that message. Typing schedules a search 250 ms later. The search reads pages of the message
 * cache on the chatDisk executor, filters them there, and posts the results back to the main
 * thread. A generation counter, read on both threads, makes results from a search dropped when the
 * text changes, the page pauses, the session changes or the view is torn down. The cursor where
 * each search stopped is kept so the "more" button can continue from it with the same needle.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registers itself as a session listener so changed() can shut the page down when the captured
 * session stops being current.
 */
public final class ConversationHistorySearchFragment extends Fragment implements SessionManager.Listener {
    private MainActivity host;
    private NativeRuntime runtime;
    private SessionManager.Capture owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ui ui;
    private EditText input;
    private TextView state;
    private LinearLayout rows;
    private Button more;
    /**
     * cursor is where the next cache read starts, with "0" meaning a fresh search. needle is the
     * lower-cased query that the shown rows belong to. queryDraft keeps the typed text across a
     * pause.
     */
    private String type, display, cursor = "0", needle = "", queryDraft = "";
    private long target;
    // Bumped whenever a running search should be abandoned; read from the disk thread.
    private volatile int generation;
    private int matches;
    /**
     * Message ids already shown, so pages that overlap never show the same message twice.
     */
    private final Set<String> renderedIds = new HashSet<>();
    /**
     * Blocks a second start() while a disk task for this page is still running.
     */
    private boolean loading;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending debounced search.
     */
    private final Runnable search = () -> start(false);
    private volatile boolean active;

    public static ConversationHistorySearchFragment create(String type, long target) {
        return create(type, target, "聊天");
    }

    public static ConversationHistorySearchFragment create(String type, long target, String display) {
        // Only "private" or "group" with a positive target are accepted; anything else throws
        // IllegalArgumentException.
        if (!Arrays.asList("private", "group").contains(type) || target <= 0L) {
            throw new IllegalArgumentException();
        }
        ConversationHistorySearchFragment page = new ConversationHistorySearchFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putLong("target", target);
        args.putString("display", display);
        page.setArguments(args);
        return page;
    }

    /**
     * True only while the page is active and attached, the session captured at creation is still
     * current, and id is the latest generation. The disk loop and the UI callbacks both call it,
     * so any generation bump cancels both.
     */
    private boolean valid(int id) {
        return active && isAdded() && owner != null && runtime.sessions.current(owner) && id == generation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        host = (MainActivity) getActivity();
        runtime = host.runtime();
        // Captured once; every later check compares against it to detect an account switch.
        owner = runtime.sessions.capture();
        runtime.sessions.addListener(this);
        active = true;
        type = getArguments().getString("type");
        target = getArguments().getLong("target");
        display = getArguments().getString("display", "聊天");
        ui = new Ui(host);
        LinearLayout root = ui.col();
        root.setPadding(ui.d(16), 0, ui.d(16), ui.d(16));
        root.setBackgroundColor(0xFF111111);
        LinearLayout header = ui.row();
        TextView back = ui.icon("left", 23, 0xFFD6D6D6);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        NativeMessageUi.interactive(ui, back, 0xFF111111, 12, "返回");
        back.setOnClickListener(v -> {
            if (valid(generation)) {
                NativeMessageUi.dismissKeyboard(host);
                getFragmentManager().popBackStack();
            }
        });
        header.addView(back, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
        TextView heading = ui.text("查找聊天记录", 17, 0xFFD6D6D6, true);
        heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        header.addView(new View(host), new LinearLayout.LayoutParams(ui.d(44), 1));
        ui.add(root, header, 48);
        input = ui.field("搜索聊天内容", false, false);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setContentDescription("搜索聊天内容");
        input.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // Drops any pending debounced run so the explicit search action does not start a
            // second search.
            handler.removeCallbacks(search);
            start(false);
            InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            return true;
        });
        input.setBackground(ui.bg(0xFF181818, 14, false));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        ui.add(root, input, 44);
        ui.gap(root, 8);
        state = ui.text("输入关键词开始查找", 13, 0xFF909090, false);
        ui.add(root, state, 28);
        LinearLayout page = ui.col();
        rows = ui.col();
        ui.add(page, rows, -2);
        more = ui.button("继续查找更早记录", false, () -> start(true));
        more.setVisibility(View.GONE);
        ui.add(page, more, 44);
        root.addView(ui.scroll(page), new LinearLayout.LayoutParams(-1, 0, 1));
        input.setText(saved != null && owner != null && owner.stamp.uid.equals(saved.getString("draft_owner"))
                ? saved.getString("query", queryDraft) : queryDraft);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each edit bumps the generation so an in-flight search fails valid() and is
                // discarded. It also clears loading, so the debounced start() is not blocked by
                // that abandoned task.
                generation++;
                loading = false;
                rows.removeAllViews();
                renderedIds.clear();
                matches = 0;
                cursor = "0";
                more.setVisibility(View.GONE);
                state.setText(value.toString().trim().isEmpty() ? "输入关键词开始查找" : "正在查找…");
                handler.removeCallbacks(search);
                // Debounce: typing "abc" quickly re-posts the runnable each time, so only one
                // search runs, 250 ms after the last key.
                handler.postDelayed(search, 250);
            }

            public void afterTextChanged(Editable value) {}
        });
        if (input.length() > 0) {
            handler.post(search);
        }
        return root;
    }

    /**
     * With older false this starts a new search from cursor "0". With older true it continues from
     * the saved cursor, but only for the unchanged needle.
     */
    private void start(boolean older) {
        if (!active || owner == null || !runtime.sessions.current(owner) || loading) {
            return;
        }
        // Lower-cased with Locale.ROOT to match how message content is lower-cased in the disk
        // filter.
        String value = input.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!older) {
            rows.removeAllViews();
            renderedIds.clear();
            matches = 0;
            cursor = "0";
            needle = value;
            more.setVisibility(View.GONE);
        }
        if (value.isEmpty()) {
            state.setText("输入关键词开始查找");
            return;
        }
        // If the text changed since the last fresh search, a continuation is ignored rather than
        // mixing two queries.
        if (older && !value.equals(needle)) {
            return;
        }
        // Snapshots the generation, cursor, cache and session so the disk task works on values
        // fixed at this call.
        int id = ++generation;
        String requestCursor = cursor;
        AccountMessageCache cache = runtime.messageCache();
        SessionManager.Capture session = owner;
        loading = true;
        more.setEnabled(false);
        state.setText(older ? "正在查找更早记录…" : "正在查找本机记录…");
        try {
            runtime.chatDisk.execute(() -> {
                List<JSONObject> results = new ArrayList<>();
                boolean hasMore = false;
                String next = requestCursor;
                String error = "";
                try {
                    LocalHiddenMessages hidden = new LocalHiddenMessages(runtime.storageContext(), session.stamp.uid, type, target);
                    AccountHistoryVisibility history = new AccountHistoryVisibility(runtime.storageContext(), session.stamp.uid, type, target);
                    // A blocked history is routed through the catch below, so it shows the same
                    // read-error text.
                    if (history.blocked()) {
                        throw new IllegalStateException();
                    }
                    int scanned = 0;
                    // Each call scans at most 1000 cached messages, or stops once 100 results
                    // exist. A batch's matches are added whole, so results can slightly exceed
                    // 100. For example, ten full batches with no match stop at scanned 1000 with
                    // hasMore still true. Checking valid(id) each round stops an abandoned search
                    // early.
                    while (valid(id) && scanned < 1000 && results.size() < 100) {
                        List<JSONObject> batch = cache.read(type, target, next, 100);
                        // A full batch of 100 is taken to mean more may follow; a shorter or empty
                        // batch ends the scan.
                        hasMore = batch.size() == 100;
                        if (batch.isEmpty()) {
                            hasMore = false;
                            break;
                        }
                        // The next read continues from the id of the first message in this batch.
                        next = MessageId.positive(batch.get(0).get("id"));
                        scanned += batch.size();
                        // Walks each batch from its last element to its first, so results are
                        // added in that order.
                        for (int i = batch.size() - 1; i >= 0; i--) {
                            JSONObject message = batch.get(i);
                            String messageId = MessageId.positive(message.get("id"));
                            // A message matches only if it is visible in the account history, not
                            // hidden locally, not recalled, in a group replayable by its
                            // created_at, a text message, and its lower-cased content contains the
                            // needle.
                            if (history.visible(messageId) && !hidden.contains(messageId)
                                    && !"recalled".equals(message.optString("status"))
                                    && (!type.equals("group") || history.canReplayLocal(message.optString("created_at")))
                                    && "text".equals(message.optString("msg_type"))
                                    && message.optString("content").toLowerCase(Locale.ROOT).contains(value)) {
                                results.add(message);
                            }
                        }
                        if (!hasMore) {
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    error = "暂时无法读取聊天记录，请稍后重试";
                }
                // Effectively final copies are needed for the main-thread lambda.
                String nextRequestCursor = next;
                boolean nextHasMore = hasMore;
                String nextError = error;
                host.runOnUiThread(() -> {
                    // Stale results are dropped. Whoever bumped the generation has already reset
                    // loading, or will reset it.
                    if (!valid(id)) {
                        return;
                    }
                    loading = false;
                    more.setEnabled(true);
                    if (!nextError.isEmpty()) {
                        state.setText(nextError);
                        // On error the "more" button becomes a retry: start(true) runs again from
                        // the unchanged cursor with the same needle.
                        more.setText("读取失败，点击重试");
                        more.setVisibility(View.VISIBLE);
                        return;
                    }
                    cursor = nextRequestCursor;
                    if (!older) {
                        rows.removeAllViews();
                        renderedIds.clear();
                        matches = 0;
                    }
                    for (JSONObject item : results) {
                        // Only ids not yet rendered are added and counted, so matches is the
                        // number of distinct rows shown.
                        if (renderedIds.add(item.optString("id"))) {
                            add(item, id);
                            matches++;
                        }
                    }
                    state.setText(matches == 0 ? "没有找到相关记录" : "已找到 " + matches + " 条记录");
                    more.setText("继续查找更早记录");
                    // Offered again only when the last batch read was full.
                    more.setVisibility(nextHasMore ? View.VISIBLE : View.GONE);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task, so the page is unlocked to let the user try again.
            loading = false;
            more.setEnabled(true);
            state.setText("查找稍后可重试");
        }
    }

    /**
     * Builds one result row: timestamp, content with every needle occurrence highlighted, and an
     * "open chat" link to that message.
     */
    private void add(JSONObject item, int id) {
        LinearLayout row = ui.col();
        row.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
        row.setBackground(ui.bg(0xFF181818, 14, false));
        ui.add(row, ui.text(item.optString("created_at"), 11, 0xFF909090, false), 20);
        TextView content = ui.text(item.optString("content"), 15, 0xFFD6D6D6, false);
        SpannableString text = new SpannableString(item.optString("content"));
        if (!needle.isEmpty()) {
            // The needle is quoted so characters such as "." or "*" match literally. Matching
            // ignores case, including Unicode case, so needle "ab" highlights both "AB" and "ab"
            // in the original content.
            Matcher matcher = Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            while (matcher.find()) {
                text.setSpan(new BackgroundColorSpan(0xFF3A271C), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        content.setText(text);
        content.setTextIsSelectable(true);
        ui.add(row, content, -2);
        TextView open = ui.text("打开聊天 ›", 12, 0xFFFF6A00, false);
        open.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        open.setContentDescription("打开聊天");
        open.setFocusable(true);
        ui.touch(open, 0xFF181818, 8);
        open.setOnClickListener(v -> {
            // A row opens only if the query still equals the needle it was found with, so rows
            // left from an edited query cannot be opened.
            if (valid(generation) && input.getText().toString().trim().toLowerCase(Locale.ROOT).equals(needle)) {
                try {
                    host.show(ChatFragment.createAt(type, target, display, MessageId.positive(item.get("id"))), true);
                } catch (Exception ignored) {
                    state.setText("这条记录暂不能定位，请重新搜索。");
                }
            }
        });
        ui.add(row, open, 44);
        ui.add(rows, row, -2);
        ui.gap(rows, 8);
    }

    @Override public void onSaveInstanceState(Bundle state) {
        if (input != null && owner != null && runtime.sessions.current(owner)) {
            state.putString("query", input.getText().toString());
            state.putString("draft_owner", owner.stamp.uid);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public void changed() {
        if (owner != null && !runtime.sessions.current(owner)) {
            active = false;
            generation++;
            handler.removeCallbacksAndMessages(null);
            if (rows != null) {
                rows.removeAllViews();
            }
            queryDraft = "";
            if (input != null) {
                input.setText("");
            }
        }
    }

    /**
     * Stores the draft and then cancels everything. loading is cleared because the running task's
     * results will fail valid() and never clear it themselves.
     */
    @Override public void onPause() {
        NativeMessageUi.dismissKeyboard(host);
        if (input != null) {
            queryDraft = input.getText().toString();
        }
        active = false;
        generation++;
        loading = false;
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // After an account switch the page is not reactivated, so it stays inert.
        if (owner != null && runtime.sessions.current(owner)) {
            active = true;
            // The search is re-run if there is a query but nothing is shown, for example after a
            // pause cut a search short. A cut-short "older" search leaves "more" disabled and is
            // continued instead.
            if (input != null && input.length() > 0 && rows.getChildCount() == 0) {
                handler.post(search);
            } else if (more != null && !more.isEnabled()) {
                handler.post(() -> start(true));
            }
        }
    }

    /**
     * Unregisters the session listener added in onCreateView and invalidates any search still
     * running.
     */
    @Override public void onDestroyView() {
        active = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
        runtime.sessions.removeListener(this);
        super.onDestroyView();
    }
}
