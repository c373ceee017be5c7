/*
 * Builds the app's poll and asset red-packet screens inside one fragment. The page is picked by a
 * "mode" argument that the static factories set: poll list, poll detail, poll creation form,
 * packet creation form, or packet detail with an envelope dialog. onCreateView lays out a header,
 * a status line and a content column. It then calls load(), which reads this user's journal of an
 * unfinished write on a single-thread disk executor and posts back to the main thread to render
 * either that pending operation or the mode's page. Reads go through api(); writes go through
 * write(), which journals the operation with a client id before sendPending() posts it, and
 * completePending() or clearPending() remove the entry afterwards. An epoch counter, bumped by
 * load, onStop and onDestroyView, together with the busy flag, makes late callbacks from requests
 * and disk tasks drop out.
 */
package com.miretia.nativev3.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialPages extends Fragment {
    /**
     * Every request this fragment makes is posted to this one script; the action name goes in the
     * path argument, e.g. "poll_list" or "packet_claim".
     */
    private static final String ENDPOINT = "api_social_v3.php";
    // Guards the shared "pending" journal entry across pages writing from the disk executor.
    private static final Object PENDING_LOCK = new Object();
    /**
     * One worker thread, so journal reads, journal writes and receipt persists run one after
     * another in submission order and never on the main thread; results come back through a
     * main-looper Handler. Shut down in onDestroy.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    private Ui views;
    /**
     * Preferences file named after the logged-in uid; the only key used is "pending", which holds
     * at most one serialized unfinished write. Stays null when no user was logged in at view
     * creation.
     */
    private SharedPreferences journal;
    /**
     * Session snapshot taken in onCreateView; null means no login. current() checks it against the
     * live session, so callbacks that arrive after an account switch are ignored.
     */
    private SessionManager.Capture owner;
    private LinearLayout root;
    private LinearLayout scrollBody;
    /**
     * Status line above the content, used for loading text, errors and retry taps; on packet pages
     * a watcher hides it whenever its text is empty.
     */
    private TextView state;
    private LinearLayout content;
    /**
     * In-memory copy of the journaled write, shaped {"action", "fields" (including client_id),
     * "summary"}; while it is non-null, write() refuses new operations and shows the pending view
     * instead.
     */
    private JSONObject pending;
    /**
     * mode and id start from the arguments, but completePending can switch them, e.g. from
     * poll-create to poll-detail with the new poll's id.
     */
    private String mode;
    private String id;
    private String conversation;
    private String target;
    /**
     * True while a request or journal step is outstanding; api, write, sendPending,
     * loadMorePacketClaims and the packet pickers do nothing while it is set.
     */
    private boolean busy;
    private boolean active;
    /**
     * Generation counter. Async work captures its value and, through current(), drops its result
     * once load, onStop or onDestroyView has incremented it.
     */
    private int epoch;
    /**
     * Kept so pendingRetryAction can remove the previous retry button before adding a new one.
     */
    private View pendingRetry;
    /**
     * The current "load more" buttons, removed before the next page is appended so only one sits
     * at the end of the list.
     */
    private View moreClaims;
    private View morePolls;
    /**
     * Seal button inside the envelope dialog; animatePacketOpen spins it while a claim is being
     * journaled and sent.
     */
    private Button packetOpen;
    private ObjectAnimator packetAnimation;
    private Dialog packetEnvelope;
    private AlertDialog packetChoice;
    private AlertDialog confirmation;
    /**
     * Whether packet-detail opens the envelope dialog by itself; showPacketEnvelope clears it so
     * later reloads render the plain detail, and it survives recreation through
     * onSaveInstanceState.
     */
    private boolean packetAuto = true;
    /**
     * Ids already rendered, so a page that overlaps the previous one adds no duplicate rows.
     */
    private final Set<String> pollIds = new HashSet<>();
    private final Set<String> claimIds = new HashSet<>();

    /**
     * Each factory only fixes the mode and arguments; network and disk work start once the view is
     * created.
     */
    public static SocialPages polls() { return page("poll-list", "", "", ""); }
    public static SocialPages poll(String id) { return page("poll-detail", id, "", ""); }
    public static SocialPages packet(String id) { return page("packet-detail", id, "", ""); }
    /**
     * The sender's uid and name feed the avatar and the "sent by" headings on the detail page and
     * the envelope; completePending drops them if a claim returns a different packet.
     */
    public static SocialPages packet(String id, String senderUid, String senderName) {
        SocialPages page = packet(id);
        page.getArguments().putString("packet_sender", senderUid);
        page.getArguments().putString("packet_sender_name", senderName);
        return page;
    }
    /**
     * The target is passed as a decimal string, e.g. 42 becomes "42", and is sent back later as
     * "target_id".
     */
    public static SocialPages packetCreate(String type, long target) {
        return page("packet-create", "", type, Long.toString(target));
    }

    /**
     * Stores all four arguments, with empty strings for the ones a mode does not use, so
     * onCreateView can read every key without null checks.
     */
    private static SocialPages page(String mode, String id, String type, String target) {
        SocialPages page = new SocialPages();
        Bundle args = new Bundle();
        args.putString("mode", mode); args.putString("id", id);
        args.putString("conv_type", type); args.putString("target_id", target);
        page.setArguments(args);
        return page;
    }

    /**
     * Casts the activity, so this fragment only works when hosted by MainActivity, and only while
     * attached, since getActivity() returns null otherwise.
     */
    private MainActivity host() { return (MainActivity) getActivity(); }
    /**
     * Gate for every async callback. The page must be active and added, the captured epoch must
     * still match, and the session captured at creation must still be the current one; any
     * mismatch means the result belongs to a page state that no longer exists.
     */
    private boolean current(int epoch) {
        return active && isAdded() && this.epoch == epoch && owner != null
                && host().runtime().sessions.current(owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        views = new Ui(getActivity());
        // Taken once per view; if it is null, the page shows only a login prompt and never calls
        // load().
        owner = host().runtime().sessions.capture();
        active = true;
        Bundle args = getArguments();
        mode = args.getString("mode", "poll-list");
        id = args.getString("id", "");
        conversation = args.getString("conv_type", "");
        target = args.getString("target_id", "");

        root = views.col();
        root.setBackgroundColor(Ui.BG);
        // Nested ternaries: modes starting with "poll" pick the create, list or detail poll title;
        // everything else picks the packet-create title or, for packet-detail, the packet title.
        String title = mode.startsWith("poll")
                ? mode.equals("poll-create") ? "发起投票"
                : mode.equals("poll-list") ? "投票" : "投票详情"
                : mode.equals("packet-create") ? "发红包" : "资产红包";
        LinearLayout nav = views.pageHeader(title, () -> getFragmentManager().popBackStack());
        // Only the list gets a header action at its right edge; tapping it pushes a fresh
        // poll-create page onto the back stack.
        if (mode.equals("poll-list")) {
            TextView create = views.text("发起", 16, Ui.ACCENT, true);
            create.setGravity(Gravity.CENTER);
            create.setOnClickListener(view -> host().show(page("poll-create", "", "", ""), true));
            ((TextView) nav.getChildAt(1)).setPadding(0, 0, 0, 0);
            nav.addView(create, new LinearLayout.LayoutParams(views.d(44), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        views.add(root, nav, 52);

        scrollBody = views.col();
        scrollBody.setPadding(views.d(16), views.d(12), views.d(16), views.d(24));
        // Inside this method the parameter named state is the saved Bundle, so the status view
        // field has to be reached as this.state.
        this.state = views.status(scrollBody, "");
        content = views.col();
        views.add(scrollBody, content, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The scroll view gets weight 1 with zero height, so it takes all the space below the 52dp
        // header.
        root.addView(views.scroll(scrollBody), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (owner == null) {
            this.state.setText("请登录后继续");
        } else {
            // Packet pages drop the side padding so their groups and summary span the full width,
            // and pad the status line instead.
            if (mode.startsWith("packet")) {
                scrollBody.setPadding(0, 0, 0, views.d(24));
                this.state.setPadding(views.d(16), views.d(8), views.d(16), views.d(8));
                this.state.addTextChangedListener(new TextWatcher() {
                    @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                        SocialPages.this.state.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                    }
                    @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    @Override public void afterTextChanged(Editable s) {}
                });
                // Here state is the saved Bundle. On first creation it is null and auto-opening
                // stays on; after recreation the saved flag is used, so an envelope already shown
                // is not shown again.
                packetAuto = state == null || state.getBoolean("packet_auto", true);
            }
            // The file name includes the uid, so each account keeps its own pending record.
            journal = host().runtime().storageContext().getSharedPreferences(
                    "social_pending_" + owner.stamp.uid, Context.MODE_PRIVATE);
            load();
        }
        return root;
    }

    /**
     * Rebuilds the page from scratch: it clears the content, invalidates older callbacks, reads
     * the journal off the main thread and then dispatches on mode.
     */
    private void load() {
        if (owner == null) return;
        closePacketEnvelope();
        content.removeAllViews();
        state.setText("加载中…");
        // Incrementing first means every request or disk task started before this call now fails
        // current() and is dropped.
        int opened = ++epoch;
        // Reset here because a request from the previous epoch will not clear it: its callback
        // returns early on the epoch check.
        busy = false;
        disk.execute(() -> {
            JSONObject restored = null;
            boolean failed = false;
            try {
                String raw = journal.getString("pending", "");
                // An empty string means there is no pending write; a stored value that is not
                // valid JSON is treated as a read failure below.
                if (!raw.isEmpty()) restored = new JSONObject(raw);
            } catch (Exception ignored) {
                failed = true;
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            JSONObject parsed = restored;
            boolean readFailed = failed;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!current(opened)) return;
                // With an unreadable record the page renders nothing else, so no new write can be
                // journaled over it.
                if (readFailed) {
                    state.setText("上次操作记录暂不可读，请保留应用数据后重试");
                    return;
                }
                // pending is kept even when the normal page is shown, so a later write() finds it
                // and shows the pending view. Because && binds tighter than ||, the test below
                // means: any create mode, or packet-detail with a pending packet_claim. A pending
                // poll_vote on poll-detail therefore still renders the poll first.
                pending = parsed;
                // An unfinished operation takes precedence over the page's normal content.
                if (pending != null && (mode.endsWith("create")
                        || mode.equals("packet-detail")
                        && pending.optString("action").equals("packet_claim"))) {
                    pendingView();
                } else if (mode.equals("poll-create")) {
                    pollForm();
                } else if (mode.equals("poll-list")) {
                    pollList("0", false);
                } else if (mode.equals("poll-detail")) {
                    pollDetail();
                } else if (mode.equals("packet-create")) {
                    packetForm();
                } else {
                    // Reached for packet-detail and for any mode not listed above.
                    packetDetail();
                }
            });
        });
    }

    /**
     * Read-only request helper that does nothing while another request is outstanding. On success
     * it clears the status line and passes the response data to success. On failure it shows the
     * server message, or a generic retry text when that is empty, and makes the status line reload
     * the page on tap.
     */
    private void api(String path, Map<String, String> fields, Consumer<JSONObject> success) {
        if (owner == null || !active || busy) return;
        busy = true;
        int opened = epoch;
        try {
            host().runtime().api.post(ENDPOINT, path, fields, result -> {
                // A stale result returns without touching busy.
                if (!current(opened)) return;
                busy = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                    state.setText("");
                    success.accept(result.data);
                } else {
                    state.setText(result.message.isEmpty() ? "暂未加载，点击重试" : result.message);
                    state.setOnClickListener(view -> load());
                }
            });
        } catch (Exception ignored) {
            busy = false;
            state.setText("暂不可用，点击重试");
            state.setOnClickListener(view -> load());
        }
    }

    /**
     * Builds an ordered map from alternating keys and values, e.g. fields("packet_id", "9",
     * "before_id", "30") gives {packet_id=9, before_id=30}. The argument count must be even; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private Map<String, String> fields(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2)
            result.put(values[index], values[index + 1]);
        return result;
    }

    /**
     * Appends a padded, rounded surface card to content followed by a 12dp gap, and returns the
     * card for the caller to fill.
     */
    private LinearLayout card() {
        LinearLayout column = views.col();
        column.setPadding(views.d(16), views.d(12), views.d(16), views.d(12));
        column.setBackground(views.bg(Ui.SURFACE, 8, false));
        views.add(content, column, ViewGroup.LayoutParams.WRAP_CONTENT);
        views.gap(content, 12);
        return column;
    }

    private void label(LinearLayout parent, String value) {
        views.add(parent, views.text(value, 14, Ui.MUTED, false), 30);
    }

    /**
     * Numeric fields allow 20 characters with a decimal keypad, text fields 100; setFilters
     * replaces any filters already on the view.
     */
    private EditText field(LinearLayout parent, String hint, boolean number) {
        EditText edit = views.field(hint, false, false);
        edit.setTextSize(17);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number ? 20 : 100)});
        if (number) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        views.add(parent, edit, 52);
        return edit;
    }

    private Spinner spinner(LinearLayout parent, String[] values) {
        Spinner spinner = new Spinner(getActivity());
        spinner.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, values));
        views.add(parent, spinner, 48);
        return spinner;
    }

    /**
     * Full-width 48dp primary button appended at the end of content, after everything added so
     * far.
     */
    private void action(String label, Runnable runnable) {
        views.add(content, views.button(label, true, runnable), 48);
    }

    /**
     * Builds the poll creation form; submitting validates locally and hands the request to
     * write(), which journals it before anything is sent.
     */
    private void pollForm() {
        state.setText("");
        LinearLayout form = card(); label(form, "投票主题");
        EditText title = field(form, "你想听听大家对什么的看法？", false);
        LinearLayout optionList = views.col(); views.add(form, optionList, ViewGroup.LayoutParams.WRAP_CONTENT);
        List<EditText> options = new ArrayList<>();
        // Each run appends one more option field, up to 20; any further tap does nothing.
        Runnable addOption = () -> {
            if (options.size() >= 20) return;
            EditText option = field(optionList, "选项 " + (options.size() + 1), false);
            // Replaces the 100-character limit set by field() with 80 for option text.
            option.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            options.add(option);
        };
        // The form starts with the two options a poll needs at minimum.
        addOption.run(); addOption.run();
        views.add(form, views.button("添加选项", false, addOption), 44);
        label(form, "选择方式"); Spinner choiceMode = spinner(form, new String[]{"单选", "多选"});
        label(form, "投票时长"); Spinner duration = spinner(form, new String[]{"1天", "3天", "7天", "30天"});
        action("发起投票", () -> {
            try {
                JSONArray values = new JSONArray(); Set<String> unique = new HashSet<>();
                // Options are trimmed and blank ones skipped; the first trimmed value seen twice
                // gets an error on its field and stops submission, e.g. "A" and " A " clash.
                for (EditText option : options) { String value = option.getText().toString().trim(); if (value.isEmpty()) continue; if (!unique.add(value)) { option.setError("选项不能重复"); return; } values.put(value); }
                String text = title.getText().toString().trim();
                // The title is checked first, then the count of distinct options. Duration
                // positions 0–3 map to 24, 72, 168 and 720 hours (1, 3, 7 and 30 days). Single
                // choice sends max_choices 1, multiple sends the number of filled options, e.g. 3
                // options give "3".
                if (text.isEmpty()) title.setError("请填写投票主题"); else if (values.length() < 2) state.setText("请填写至少两个不同选项");
                else write("poll_create", fields("title", text, "options", values.toString(),
                        "hours", new String[]{"24", "72", "168", "720"}[duration.getSelectedItemPosition()],
                        "max_choices", choiceMode.getSelectedItemPosition() == 0 ? "1" : Integer.toString(values.length()),
                        "anonymous", "1"), "发起投票：" + text);
            } catch (Exception ignored) { state.setText("请检查投票内容"); }
        });
    }

    /**
     * Loads one page of polls older than beforeId ("0" for the first page); append keeps the rows
     * and ids already shown, otherwise both are reset.
     */
    private void pollList(String beforeId, boolean append) {
        if (!append) { pollIds.clear(); content.removeAllViews(); }
        if (morePolls != null) content.removeView(morePolls);
        api("poll_list", fields("before_id", beforeId), data -> {
            JSONArray items = data.optJSONArray("items");
            // A response without an items array renders nothing and leaves no "load more" button.
            if (items == null) return;
            // The empty-state message only appears when this page and all earlier pages had no
            // polls.
            if (items.length() == 0 && pollIds.isEmpty()) state.setText("还没有投票，来发起第一个吧");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // add() returns false for an id already shown, so overlapping pages do not
                // duplicate rows.
                if (item == null || !pollIds.add(item.optString("id"))) continue;
                LinearLayout row = card(); TextView heading = views.text(item.optString("title"), 18, Ui.INK, true);
                heading.setMaxLines(3); views.add(row, heading, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A poll counts as ended when its status is "closed" or it is flagged expired;
                // otherwise it is shown as ongoing.
                String status = "closed".equals(item.optString("status")) || item.optBoolean("expired") ? "已结束" : "进行中";
                label(row, item.optInt("participants") + "人参与 · " + status); views.touch(row, Ui.SURFACE, 8);
                row.setOnClickListener(view -> host().show(poll(item.optString("id")), true));
            }
            String next = data.optString("next_before", "");
            // Another page is offered only for a positive integer cursor without leading zeros,
            // e.g. "120"; "0", "" or "012" end the list. The new button captures the cursor and
            // appends.
            if (data.optBoolean("has_more") && next.matches("[1-9][0-9]*")) {
                morePolls = views.button("加载更多", false, () -> pollList(next, true)); views.add(content, morePolls, 44);
            }
        });
    }

    /**
     * Shows one poll. While the user can vote, the options are checkboxes without counts;
     * otherwise the boxes are disabled and each shows its vote count and a progress bar.
     */
    private void pollDetail() {
        api("poll_detail", fields("poll_id", id), data -> {
            content.removeAllViews(); LinearLayout detail = card();
            views.add(detail, views.text(data.optString("title"), 23, Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT);
            views.gap(detail, 10); label(detail, "匿名投票 · " + data.optInt("participants") + "人参与");
            label(detail, "截止 " + data.optString("closes_at"));
            JSONArray options = data.optJSONArray("options"), counts = data.optJSONArray("counts"), mine = data.optJSONArray("my_choices");
            // Without both options and counts, only the title, participant line and closing time
            // are shown.
            if (options == null || counts == null) return;
            // The user's earlier choices as option indexes; the TreeSet keeps them sorted, so the
            // vote request lists choices in ascending order.
            Set<Integer> selected = new TreeSet<>(); if (mine != null) for (int index = 0; index < mine.length(); index++) selected.add(mine.optInt(index));
            // Defaults to single choice when the field is missing.
            int maxChoices = data.optInt("max_choices", 1); List<CheckBox> boxes = new ArrayList<>();
            for (int index = 0; index < options.length(); index++) {
                final int option = index; LinearLayout line = views.col(); line.setPadding(0, views.d(8), 0, views.d(8));
                CheckBox box = new CheckBox(getActivity());
                box.setText(options.optString(index) + (data.optBoolean("can_vote") ? "" : "  " + counts.optInt(index) + "票"));
                box.setTextColor(Ui.INK); box.setTextSize(17); box.setChecked(selected.contains(option));
                box.setEnabled(data.optBoolean("can_vote"));
                // In single-choice mode, checking one box unchecks the others (each of those calls
                // this listener with false and removes itself) and clears the set. In multi-choice
                // mode, a box beyond the limit is unchecked again: with max 2 and {0, 1} chosen,
                // checking 2 leaves {0, 1}.
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        if (maxChoices == 1) {
                            for (int other = 0; other < boxes.size(); other++) if (other != option) boxes.get(other).setChecked(false);
                            selected.clear();
                        }
                        if (selected.size() >= maxChoices && !selected.contains(option)) { box.setChecked(false); return; }
                        selected.add(option);
                    } else selected.remove(option);
                }); boxes.add(box); views.add(line, box, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!data.optBoolean("can_vote")) {
                    ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
                    // Max is the participant count but at least 1, so a poll with no participants
                    // gets an empty bar rather than a zero maximum; 4 votes out of 10 participants
                    // fill 40%.
                    bar.setMax(Math.max(1, data.optInt("participants"))); bar.setProgress(counts.optInt(option));
                    views.add(line, bar, 4);
                }
                views.add(detail, line, ViewGroup.LayoutParams.WRAP_CONTENT); views.line(detail);
            }
            if (data.optBoolean("can_vote")) action("投票", () -> {
                if (selected.isEmpty()) { state.setText("请选择一个选项"); return; }
                // Sent as a JSON array of indexes, e.g. [0,2].
                JSONArray choices = new JSONArray(); for (int choice : selected) choices.put(choice);
                write("poll_vote", fields("poll_id", id, "choices", choices.toString()), "提交投票");
            });
            // Closing asks for confirmation first and is journaled like any other write.
            if (data.optBoolean("can_close")) views.add(content, views.button("结束投票", false, () -> {
                confirmation = new AlertDialog.Builder(getActivity()).setTitle("结束这次投票？")
                        .setNegativeButton("取消", null).setPositiveButton("结束", (dialog, which) ->
                                write("poll_close", fields("poll_id", id), "结束投票")).create();
                confirmation.show(); PageTheme.dialog(confirmation);
            }), 46);
        });
    }

    /**
     * Rounded group for packet form rows, with a 12dp gap below.
     */
    private LinearLayout packetGroup() {
        LinearLayout group = views.col();
        group.setPadding(views.d(16), views.d(3), views.d(16), views.d(3));
        group.setBackground(views.bg(Ui.SURFACE, 12, false));
        views.add(content, group, ViewGroup.LayoutParams.WRAP_CONTENT); views.gap(content, 12);
        return group;
    }

    // A hidden spinner holds the selection; the visible row opens a single-choice dialog.
    private Spinner packetPicker(LinearLayout parent, String label, String[] values, IntConsumer selected) {
        // The spinner stays attached with zero size, and callers read the choice from it through
        // getSelectedItemPosition(). values must not be empty, because the visible row starts on
        // values[0].
        Spinner spinner = new Spinner(getActivity());
        spinner.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setVisibility(View.GONE);
        parent.addView(spinner, new LinearLayout.LayoutParams(0, 0));
        LinearLayout row = views.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = views.text(label, 16, Ui.INK, false);
        row.addView(title, new LinearLayout.LayoutParams(0, views.d(56), 1)); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = views.text(values[0], 16, Ui.INK, false);
        value.setSingleLine(true); value.setEllipsize(TextUtils.TruncateAt.END);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(value, new LinearLayout.LayoutParams(0, views.d(56), 1.6f));
        row.addView(views.icon("right", 17, Ui.MUTED), new LinearLayout.LayoutParams(views.d(22), views.d(30)));
        views.add(parent, row, 56);
        // Updates the shown value and spoken description before calling selected; packetForm later
        // replaces this listener with its own for the asset picker, and that one then receives the
        // dialog's picks.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                value.setText(values[i]); row.setContentDescription(label + "，" + values[i] + "，轻点选择");
                selected.accept(i);
            }
            @Override public void onNothingSelected(AdapterView<?> a) {}
        });
        row.setContentDescription(label + "，" + values[0] + "，轻点选择");
        // Captured so a dialog opened before a reload or stop cannot change the selection
        // afterwards.
        row.setFocusable(true); int openedEpoch = epoch;
        row.setOnClickListener(view -> {
            if (current(openedEpoch) && !busy) {
                packetChoice = new AlertDialog.Builder(getActivity()).setTitle(label)
                        .setSingleChoiceItems(values, spinner.getSelectedItemPosition(), (dialog, which) -> {
                            if (current(openedEpoch) && !busy) {
                                spinner.setSelection(which);
                                AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
                                // The listener is invoked directly with the new index, so
                                // whichever listener is installed at that moment runs without
                                // waiting on the spinner.
                                if (listener != null) listener.onItemSelected(spinner, null, which, spinner.getItemIdAtPosition(which));
                            }
                            dialog.dismiss();
                        }).setNegativeButton("取消", null).create();
                packetChoice.show();
            }
        });
        return spinner;
    }

    /**
     * One labelled input row: a fixed 100dp label linked to the field for accessibility, a
     * right-aligned borderless field and an optional unit suffix. amount enables decimals;
     * otherwise only digits are accepted.
     */
    private EditText packetInput(LinearLayout parent, String label, String hint, String unit, boolean amount) {
        LinearLayout row = views.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = views.text(label, 16, Ui.INK, false);
        row.addView(title, new LinearLayout.LayoutParams(views.d(100), views.d(60)));
        title.setGravity(Gravity.CENTER_VERTICAL);
        EditText edit = views.field(hint, false, false); edit.setTextSize(21); edit.setId(View.generateViewId());
        title.setLabelFor(edit.getId()); edit.setSingleLine(true);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.END); edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setPadding(views.d(4), 0, views.d(5), 0);
        edit.setInputType((amount ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | InputType.TYPE_CLASS_NUMBER);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        // TwoDecimalInputFilter.install runs for both the amount and count fields, after the
        // 20-character length filter is set.
        TwoDecimalInputFilter.install(edit); row.addView(edit, new LinearLayout.LayoutParams(0, views.d(60), 1));
        TextView suffix = views.text(unit, 14, Ui.INK, false); suffix.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(suffix, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, views.d(60)));
        views.add(parent, row, 60); return edit;
    }

    /**
     * Loads the sendable assets for this conversation, then builds the form: asset picker; for
     * group chats, a type picker and count field; total amount; note; live total; and a send
     * button. The button's checks run before a confirmation dialog hands the request to write().
     */
    private void packetForm() {
        api("packet_catalog", fields("conv_type", conversation, "target_id", target), data -> {
            content.removeAllViews(); content.setPadding(views.d(16), views.d(14), views.d(16), 0);
            JSONArray assets = data.optJSONArray("assets");
            // With no assets, or a missing list, only a message is shown.
            if (assets == null || assets.length() == 0) { state.setText("暂无可发放的资产"); return; }
            // Without real-name approval the form is not built; the page offers a jump to the task
            // center instead.
            if (!data.optBoolean("realname_approved")) {
                state.setText("完成实名认证后即可使用资产红包");
                action("实名认证", () -> host().openDetail("task-center", new Bundle()));
                return;
            }
            String[] names = new String[assets.length()];
            for (int index = 0; index < names.length; index++)
                names[index] = assets.optJSONObject(index).optString("display_name", "资产");
            TextView available = views.text("", 12, Ui.MUTED, false);
            available.setPadding(views.d(4), 0, 0, views.d(8));
            LinearLayout assetGroup = packetGroup();
            // This callback is superseded below when sync replaces the picker's listener.
            Spinner assetSelect = packetPicker(assetGroup, "红包资产", names, index -> {
                JSONObject asset = assets.optJSONObject(index);
                available.setText("可用 " + PacketVisuals.amount(asset.optString("available")) + " "
                        + asset.optString("display_name"));
            });
            views.add(content, available, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Direct conversations get neither picker nor count field; the nulls make the send
            // handler use a count of "1" and mode "avg".
            Spinner packetType = null; EditText count = null;
            if (conversation.equals("group")) {
                LinearLayout typeGroup = packetGroup();
                packetType = packetPicker(typeGroup, "红包类型", new String[]{"拼手气红包", "普通红包"}, which -> {});
                views.line(typeGroup); count = packetInput(typeGroup, "红包个数", "填写红包个数", "个", false);
                // The limit comes from the catalog's max_count; the same value bounds the count
                // check on send.
                TextView limit = views.text("可发送1—" + data.optInt("max_count") + "个红包", 12, Ui.MUTED, false);
                limit.setPadding(views.d(4), 0, 0, views.d(12)); views.add(content, limit, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            EditText amount = packetInput(packetGroup(), "总数量", "0.00", "", true);
            LinearLayout noteGroup = packetGroup();
            EditText note = views.field("恭喜发财，大吉大利", false, true); note.setTextSize(16);
            note.setMinLines(1); note.setMaxLines(3); note.setMinHeight(views.d(58)); note.setBackgroundColor(Color.TRANSPARENT);
            note.setPadding(0, views.d(12), 0, views.d(12)); note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            views.add(noteGroup, note, ViewGroup.LayoutParams.WRAP_CONTENT); views.gap(content, 20);
            // Large centered total that mirrors the amount field, starting at "0.00".
            TextView total = PacketVisuals.center(views, content, "0.00", 38, Ui.INK, true);
            total.setSingleLine(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                total.setAutoSizeTextTypeUniformWithConfiguration(20, 38, 1, TypedValue.COMPLEX_UNIT_SP);
            TextView totalAsset = PacketVisuals.center(views, content, names[0], 14, Ui.MUTED, false);
            views.gap(content, 22);
            // Replaces the picker's own listener and refreshes the available balance, the asset
            // name under the total, and the visible row. Child 0 of assetGroup is the hidden
            // spinner and child 1 the row, whose child 1 is the value text.
            AdapterView.OnItemSelectedListener sync = new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                    JSONObject asset = assets.optJSONObject(i);
                    available.setText("可用 " + PacketVisuals.amount(asset.optString("available")) + " "
                            + asset.optString("display_name"));
                    totalAsset.setText(asset.optString("display_name"));
                    View labeledValue = assetGroup.getChildAt(1);
                    if (labeledValue instanceof LinearLayout) {
                        ((TextView) ((LinearLayout) labeledValue).getChildAt(1)).setText(names[i]);
                        labeledValue.setContentDescription("红包资产，" + names[i] + "，轻点选择");
                    }
                }
                @Override public void onNothingSelected(AdapterView<?> a) {}
            };
            // Called once by hand with index 0 so the balance and labels are filled in before the
            // user touches the picker.
            assetSelect.setOnItemSelectedListener(sync); sync.onItemSelected(assetSelect, null, 0, assetSelect.getItemIdAtPosition(0));
            amount.addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                    // Shows the trimmed raw input, not a formatted number; empty input falls back
                    // to "0.00".
                    String value = s.toString().trim(); total.setText(value.isEmpty() ? "0.00" : value);
                }
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {}
            });
            // Effectively final copies for the lambda; both are null for a direct conversation.
            EditText packetCount = count; Spinner typeSelector = packetType;
            Button create = views.button("发红包", true, () -> {
                String amountValue = amount.getText().toString().trim();
                String countValue = packetCount == null ? "1" : packetCount.getText().toString().trim();
                try {
                    // Its result is unused; any exception it throws lands in the catch at the end
                    // and shows the generic error.
                    DecimalAmount.parse(amountValue);
                    // The integer part must be 0 or 1–14 digits without a leading zero, with at
                    // most two decimals, and the value must be positive: "0.5" and "12.30" pass,
                    // while "00.5", "1.234" and "0" fail.
                    if (!amountValue.matches("(0|[1-9][0-9]{0,13})(\\.[0-9]{1,2})?")
                            || new BigDecimal(amountValue).signum() <= 0) {
                        amount.setError("请输入大于零的数量，最多两位小数");
                        amount.requestFocus();
                        return;
                    }
                    // For direct conversations countValue is "1"; a non-number typed in the group
                    // field is reported on that field.
                    int packetCountNumber; try { packetCountNumber = Integer.parseInt(countValue); }
                    catch (Exception ignored) {
                        if (packetCount != null) { packetCount.setError("请填写红包个数"); packetCount.requestFocus(); }
                        return;
                    }
                    // The count must lie in 1..max_count; without a count field the check still
                    // runs on "1", but there is no field to show an error on.
                    if (packetCountNumber < 1 || packetCountNumber > data.optInt("max_count")) {
                        if (packetCount != null) {
                            packetCount.setError("请输入1至" + data.optInt("max_count") + "之间的整数");
                            packetCount.requestFocus();
                        }
                        return;
                    }
                    JSONObject asset = assets.getJSONObject(assetSelect.getSelectedItemPosition());
                    // Each packet needs at least 0.0001 of the asset.
                    BigDecimal amountMicros = new BigDecimal(amountValue).movePointRight(4);
                    if (amountMicros.compareTo(BigDecimal.valueOf(packetCountNumber)) < 0) {
                        amount.setError("共" + packetCountNumber + "个红包，资产总数量至少为"
                                + PacketVisuals.amount(BigDecimal.valueOf(packetCountNumber, 4).toPlainString()));
                        amount.requestFocus(); return;
                    }
                    // Checked against the balance the catalog returned; a missing "available" or
                    // "id" throws and reaches the generic error.
                    if (new BigDecimal(amountValue).compareTo(new BigDecimal(asset.getString("available"))) > 0) {
                        amount.setError("可用资产不足，当前可用 " + PacketVisuals.amount(asset.getString("available")));
                        amount.requestFocus(); return;
                    }
                    // Mode is "random" unless the type picker exists and its second entry is
                    // chosen; without a picker it is "avg".
                    Map<String, String> packetFields = fields("conv_type", conversation,
                            "target_id", target, "asset_id", asset.getString("id"), "amount", amountValue,
                            "count", countValue, "mode", typeSelector != null && typeSelector.getSelectedItemPosition() != 1 ? "random" : "avg",
                            "note", note.getText().toString().trim());
                    // Nothing is journaled or sent until the user confirms; the confirmed button
                    // passes these same fields and a readable summary to write().
                    confirmation = new AlertDialog.Builder(getActivity()).setTitle("确认发红包")
                            .setMessage(PacketVisuals.amount(amountValue) + " "
                                    + asset.optString("display_name") + "\n共"
                                    + countValue + "个" + (typeSelector == null ? "" : (typeSelector.getSelectedItemPosition() == 0 ? " · 拼手气" : " · 平均分配")))
                            .setNegativeButton("取消", null)
                            .setPositiveButton("发送", (dialog, which) -> write("packet_create", packetFields,
                                    amountValue + " " + asset.optString("display_name") + " · " + countValue + "个红包")).create();
                    confirmation.show(); PageTheme.dialog(confirmation);
                } catch (Exception ignored) { amount.setError("请检查资产数量与红包个数"); }
            });
            // The button has white text on a background given as a raw color int.
            create.setTextColor(Color.WHITE); create.setBackground(views.bg(-4239303, 9, false));
            LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, views.d(50)); createParams.leftMargin = views.d(24); createParams.rightMargin = views.d(24);
            content.addView(create, createParams); views.gap(content, 14);
            PacketVisuals.center(views, content, "未领取的资产将在24小时后原路退回", 12, Ui.MUTED, false);
        });
    }

    /**
     * Both read optional arguments set by the three-argument packet() factory; missing keys give
     * "", and the name is trimmed so a blank name counts as empty.
     */
    private String packetSender() { return getArguments().getString("packet_sender", ""); }
    private String packetSenderName() { return getArguments().getString("packet_sender_name", "").trim(); }

    /**
     * Adds a square avatar of the given dp size. A sender uid of 1–19 digits with no leading zero
     * loads that user's avatar, guarded by the current epoch; anything else shows the app icon.
     */
    private void packetAvatar(LinearLayout parent, int size) {
        PublicAvatarView avatar = new PublicAvatarView(getActivity(), views, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(views.d(size), views.d(size));
        params.gravity = Gravity.CENTER; parent.addView(avatar, params);
        String uid = packetSender();
        if (uid.matches("[1-9][0-9]{0,18}")) {
            int openedEpoch = epoch; MessagingStyle.messageAvatar(host(), avatar, uid, () -> current(openedEpoch));
        } else avatar.loadAppIcon();
    }

    /**
     * Each step checks or nulls its field, so this can be called repeatedly: from load,
     * pendingView, the detail link, onStop and onDestroyView. The cancel listener is removed
     * before the dialog is dismissed.
     */
    private void closePacketEnvelope() {
        if (packetAnimation != null) { packetAnimation.cancel(); packetAnimation = null; }
        packetOpen = null;
        if (packetEnvelope != null) { packetEnvelope.setOnCancelListener(null); packetEnvelope.dismiss(); packetEnvelope = null; }
    }

    /**
     * Disables the seal and describes the wait for screen readers. If the system has animations
     * turned off (API 26+), it shows an ellipsis instead of spinning; otherwise the seal rotates
     * about its vertical axis once every 900ms until the animation is cancelled.
     */
    private void animatePacketOpen() {
        if (packetOpen == null) return;
        packetOpen.setEnabled(false);
        packetOpen.setContentDescription("正在拆红包，请稍候");
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
            packetOpen.setText("…");
            return;
        }
        packetAnimation = ObjectAnimator.ofFloat(packetOpen, "rotationY", 0, 360);
        packetAnimation.setDuration(900); packetAnimation.setRepeatCount(ValueAnimator.INFINITE);
        packetAnimation.setInterpolator(new LinearInterpolator()); packetAnimation.start();
    }

    /**
     * Shows at most one envelope, and only for the current epoch.
     */
    private void showPacketEnvelope(JSONObject item) {
        if (!current(epoch) || packetEnvelope != null) return;
        // Cleared here so a reload of the same page renders the detail instead of popping the
        // envelope again.
        packetAuto = false; int openedEpoch = epoch; packetEnvelope = new Dialog(getActivity());
        packetEnvelope.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = views.col(); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(views.d(24), views.d(30), views.d(24), views.d(12));
        // The seal is offered only when the packet can be claimed and no real-name step is needed;
        // otherwise a status text takes its place.
        boolean opening = item.optBoolean("can_claim") && !item.optBoolean("needs_realname");
        // The envelope drawable receives the inverse of opening.
        card.setBackground(new PacketVisuals.Envelope(!opening)); packetAvatar(card, 48); views.gap(card, 12);
        String sender = packetSenderName();
        TextView sentBy = PacketVisuals.center(views, card,
                sender.isEmpty() ? "热爱资产红包" : sender + "发出的红包", 14, -863330, false);
        sentBy.setMaxLines(2); sentBy.setEllipsize(TextUtils.TruncateAt.END);
        views.gap(card, 20);
        TextView note = PacketVisuals.center(views, card, item.optString("title", "恭喜发财，大吉大利"), 23, -863330, true); note.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED); note.setMaxLines(3);
        note.setEllipsize(TextUtils.TruncateAt.END); views.gap(card, 10);
        PacketVisuals.center(views, card, item.optString("asset_name", "资产"), 13, -2246760, false);
        View spacer = new View(getActivity());
        card.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        if (opening) {
            packetOpen = views.button("开", false, () -> {
                // The seal sends nothing itself; it journals a packet_claim through write(), which
                // starts the spin.
                if (current(openedEpoch) && !busy) write("packet_claim", fields("packet_id", id), "领取资产红包");
            });
            packetOpen.setTextColor(-9419993); packetOpen.setTextSize(32);
            packetOpen.setPadding(0, 0, 0, 0); packetOpen.setBackgroundTintList(null);
            packetOpen.setBackground(new PacketVisuals.Seal());
            packetOpen.setContentDescription("拆红包"); packetOpen.setStateListAnimator(null);
            packetOpen.setElevation(0);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(views.d(88), views.d(88));
            buttonParams.gravity = Gravity.CENTER; card.addView(packetOpen, buttonParams);
        } else {
            // The first matching condition wins: the real-name requirement, then expired, then
            // finished, else a waiting text.
            String status = item.optBoolean("needs_realname") ? "实名认证后可领取"
                    : item.optString("status").equals("expired") ? "该红包已过期"
                    : item.optString("status").equals("finished") ? "手慢了，红包派完了" : "等待领取";
            PacketVisuals.center(views, card, status, 21, -863330, true).setMinHeight(views.d(70));
        }
        views.gap(card, 18);
        TextView detail = PacketVisuals.center(views, card, "查看领取详情  ›", 13, -863330, false);
        detail.setGravity(Gravity.CENTER); detail.setFocusable(true); detail.setContentDescription("查看领取详情");
        // Switches from the dialog to the full inline detail for the same response, without a new
        // request.
        detail.setMinHeight(views.d(44)); detail.setOnClickListener(view -> {
            if (!current(openedEpoch)) return; closePacketEnvelope(); renderPacketDetail(item);
        });
        LinearLayout dialogLayout = views.col(); ScrollView envelopeScroll = views.scroll(card);
        envelopeScroll.setFillViewport(true);
        dialogLayout.addView(envelopeScroll, new LinearLayout.LayoutParams(-1, -1));
        FrameLayout layer = new FrameLayout(getActivity());
        // Envelope height follows the font scale but never exceeds the screen.
        int scaledHeight = Math.min(getResources().getDisplayMetrics().heightPixels - views.d(144),
                (int) (views.d(432) * Math.min(1.35f, getResources().getConfiguration().fontScale)));
        // scaledHeight is 432dp times the font scale, with the scale capped at 1.35, and limited
        // to the screen height minus 144dp; the layer then takes at least 120dp. At scale 1.0 that
        // is 432dp; at 2.0 it is 432 × 1.35 ≈ 583dp unless the screen cap is lower.
        layer.addView(dialogLayout, new FrameLayout.LayoutParams(-1, Math.max(views.d(120), scaledHeight)));
        TextView close = views.icon("close", 22, -4408132);
        close.setContentDescription("关闭红包"); close.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        close.setFocusable(true); close.setGravity(Gravity.CENTER); close.setOnClickListener(view -> {
            if (current(openedEpoch)) { closePacketEnvelope(); getFragmentManager().popBackStack(); }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(views.d(48), views.d(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The close button sits 12dp below the envelope's bottom edge, outside the card.
        closeParams.topMargin = Math.max(views.d(120), scaledHeight) + views.d(12);
        layer.addView(close, closeParams); packetEnvelope.setContentView(layer);
        Window window = packetEnvelope.getWindow();
        if (window != null) {
            // No window animation, a transparent background so only the drawn envelope shows, and
            // a 72% dim behind it.
            window.setWindowAnimations(0); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams layoutParams = window.getAttributes(); layoutParams.dimAmount = 0.72f; window.setAttributes(layoutParams);
        }
        // Touches outside are ignored; the back key cancels the dialog, and the listener below
        // then leaves the page.
        packetEnvelope.setCanceledOnTouchOutside(false);
        packetEnvelope.setOnCancelListener(dialog -> {
            if (current(openedEpoch)) getFragmentManager().popBackStack();
        });
        // The keyboard is hidden first, and show() comes before the window is sized below.
        NativeMessageUi.dismissKeyboard(host()); packetEnvelope.show(); PageTheme.dialog(packetEnvelope);
        if (window != null) {
            // Width is 300dp, or the screen width minus 40dp if that is narrower; height adds 64dp
            // to the envelope, which fits the 12dp margin plus the 48dp close button.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - views.d(40), views.d(300)),
                    Math.max(views.d(120), scaledHeight) + views.d(64));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Appends one row per claim not yet shown (tracked in claimIds) and, when the server reports
     * more, a button that loads the next page into the same parent.
     */
    private void claimRows(LinearLayout parent, JSONObject data) {
        JSONArray claims = data.optJSONArray("claims");
        if (claims != null) for (int index = 0; index < claims.length(); index++) {
            JSONObject claim = claims.optJSONObject(index); if (claim == null) continue;
            if (!claimIds.add(claim.optString("id"))) continue;
            LinearLayout record = views.row(); record.setGravity(Gravity.CENTER_VERTICAL);
            record.setPadding(views.d(16), views.d(13), views.d(16), views.d(13));
            PublicAvatarView avatar = new PublicAvatarView(getActivity(), views, 7);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(views.d(40), views.d(40));
            avatarParams.rightMargin = views.d(12); record.addView(avatar, avatarParams);
            String uid = claim.optString("user_id");
            // Only a positive decimal uid of up to 19 digits loads a remote avatar; other rows
            // keep the default.
            if (uid.matches("[1-9][0-9]{0,18}")) {
                int openedEpoch = epoch;
                avatar.loadIdentity(host().runtime().api.socketClient(), uid, claim.optString("avatar"),
                        () -> current(openedEpoch));
            }
            LinearLayout person = views.col(); TextView name = views.text(claim.optString("display_name", "用户"), 16, Ui.INK, false);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); views.add(person, name, ViewGroup.LayoutParams.WRAP_CONTENT);
            views.gap(person, 6); String claimedAt = claim.optString("created_at", "");
            // For a timestamp shaped "YYYY-MM-DD HH:MM:SS", the row shows "MM-DD HH:MM"
            // (characters 5–15); shorter strings are shown whole, and screen readers get the full
            // value.
            TextView time = views.text(claimedAt.length() >= 16 ? claimedAt.substring(5, 16) : claimedAt, 12, Ui.MUTED, false);
            time.setContentDescription("领取时间 " + claimedAt);
            views.add(person, time, ViewGroup.LayoutParams.WRAP_CONTENT); record.addView(person, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout amountPanel = views.col(); amountPanel.setGravity(Gravity.END);
            TextView amount = views.text(PacketVisuals.amount(claim.optString("amount")), 17, Ui.INK, true);
            amount.setMaxWidth(views.d(145)); amount.setSingleLine(true);
            // On API 26+ the amount shrinks from 17sp down to 11sp to fit its 145dp width.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                amount.setAutoSizeTextTypeUniformWithConfiguration(11, 17, 1, TypedValue.COMPLEX_UNIT_SP);
            amountPanel.addView(amount, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            views.gap(amountPanel, 6);
            TextView assetName = views.text(data.optString("asset_name", "资产"), 11, Ui.MUTED, false);
            assetName.setMaxWidth(views.d(145)); assetName.setSingleLine(true);
            assetName.setEllipsize(TextUtils.TruncateAt.END);
            amountPanel.addView(assetName, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            amountParams.leftMargin = views.d(10);
            record.addView(amountPanel, amountParams);
            // The divider is inset 68dp to line up with the name: 16dp padding + 40dp avatar +
            // 12dp margin.
            views.add(parent, record, ViewGroup.LayoutParams.WRAP_CONTENT); SocialStyle.rule(views, parent, 68);
        }
        String next = data.optString("next_before", "");
        // Same cursor rule as the poll list; the button is remembered in moreClaims so the next
        // load can remove it.
        if (data.optBoolean("has_more") && next.matches("[1-9][0-9]*")) {
            Button more = views.button("更多领取记录", false, () -> loadMorePacketClaims(parent, next));
            moreClaims = more; more.setTextColor(Ui.MUTED); more.setBackgroundColor(Color.TRANSPARENT);
            views.add(parent, more, 48);
        }
    }

    /**
     * Bypasses api(), so a failure leaves the status line alone and only turns the button into a
     * retry; the button keeps its lambda, so tapping it again asks for the same cursor.
     */
    private void loadMorePacketClaims(LinearLayout parent, String before) {
        if (busy || !current(epoch)) return;
        int openedEpoch = epoch; View oldMore = moreClaims;
        // The old button is disabled while the request runs, so it cannot send a second one.
        busy = true; if (oldMore != null) oldMore.setEnabled(false);
        try {
            host().runtime().api.post(ENDPOINT, "packet_detail",
                    fields("packet_id", id, "before_id", before), result -> {
                        if (!current(openedEpoch)) return;
                        busy = false;
                        if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                            // The old button is removed before the new rows are appended, so a new
                            // "more" button, if any, lands at the end.
                            if (oldMore != null) parent.removeView(oldMore);
                            moreClaims = null;
                            claimRows(parent, result.data);
                        } else if (oldMore != null) {
                            oldMore.setEnabled(true); ((Button) oldMore).setText("重试加载");
                        }
                    });
        } catch (Exception ignored) {
            busy = false; if (oldMore != null) { oldMore.setEnabled(true); ((Button) oldMore).setText("重试加载"); }
        }
    }

    /**
     * Renders a claim response in full: sender avatar and heading, note, the user's own amount or
     * what they can do next, then the claim list and, for expired packets, the refund state.
     */
    private void renderPacketDetail(JSONObject data) {
        content.removeAllViews(); content.setPadding(0, 0, 0, 0);
        LinearLayout summary = views.col(); summary.setPadding(views.d(20), views.d(20), views.d(20), views.d(8));
        summary.setBackgroundColor(Ui.BG); packetAvatar(summary, 56);
        views.add(content, summary, 84);
        LinearLayout amountBox = views.col(); amountBox.setPadding(views.d(24), views.d(12), views.d(24), views.d(28));
        String sender = packetSenderName();
        PacketVisuals.center(views, amountBox, sender.isEmpty() ? "资产红包" : sender + "发出的红包", 15, Ui.INK, true); views.gap(amountBox, 14);
        PacketVisuals.center(views, amountBox, data.optString("title", "恭喜发财，大吉大利"), 20, Ui.INK, false).setMaxLines(4); views.gap(amountBox, 18);
        // A JSON null and a missing my_amount both give "", meaning this user has received nothing
        // from the packet.
        String mine = data.isNull("my_amount") ? "" : data.optString("my_amount");
        // The branches are exclusive and checked in order: own amount, real-name requirement,
        // claimable (opens the envelope), then a status text.
        if (!mine.isEmpty()) {
            TextView value = PacketVisuals.center(views, amountBox, PacketVisuals.amount(mine), 48,
                    -863330, true); value.setSingleLine(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                value.setAutoSizeTextTypeUniformWithConfiguration(22, 48, 1, TypedValue.COMPLEX_UNIT_SP);
            PacketVisuals.center(views, amountBox, data.optString("asset_name", "资产"), 14, -863330, false);
            views.gap(amountBox, 12); PacketVisuals.center(views, amountBox, "已存入资产账户", 12, Ui.MUTED, false);
        } else if (data.optBoolean("needs_realname")) {
            PacketVisuals.center(views, amountBox, "完成实名认证后可领取", 14, Ui.MUTED, false);
            views.gap(amountBox, 12); views.add(amountBox, views.button("实名认证", false, () ->
                    host().openDetail("task-center", new Bundle())), 44);
        } else if (data.optBoolean("can_claim")) {
            Button claim = views.button("领取红包", true, () -> showPacketEnvelope(data));
            claim.setBackground(views.bg(-4239303, 8, false));
            views.add(amountBox, claim, 48);
        } else {
            String status = data.optString("status").equals("expired") ? "红包已过期"
                    : data.optString("status").equals("finished") ? "红包已领完"
                    : packetSender().equals(owner.stamp.uid) ? "等待对方领取" : "红包领取中";
            PacketVisuals.center(views, amountBox, status, 18, -863330, true);
        }
        views.add(content, amountBox, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout claims = views.col(); claims.setBackgroundColor(Ui.SURFACE);
        TextView summaryText = views.text("已领取 " + data.optInt("claimed_count") + " / "
                + data.optInt("total_count") + " 个，共 " + PacketVisuals.amount(data.optString("total"))
                + " " + data.optString("asset_name"), 12, Ui.MUTED, false);
        summaryText.setPadding(views.d(16), views.d(14), views.d(16), views.d(14));
        views.add(claims, summaryText, ViewGroup.LayoutParams.WRAP_CONTENT); SocialStyle.rule(views, claims, 16);
        // Cleared so this first page starts fresh; if no row was added, an empty-list line is
        // shown instead.
        claimIds.clear(); moreClaims = null; claimRows(claims, data);
        if (claimIds.isEmpty()) {
            TextView empty = views.text("还没有人领取", 13, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER); views.add(claims, empty, 64);
        }
        views.add(content, claims, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The refund line appears only for expired packets and follows the server's refunded flag.
        if (data.optString("status").equals("expired")) {
            TextView refund = views.text(data.optBoolean("refunded") ? "未领取资产已原路退回"
                    : "未领取资产待原路退回", 12, Ui.MUTED, false);
            refund.setGravity(Gravity.CENTER);
            refund.setPadding(views.d(16), views.d(20), views.d(16), 0); views.add(content, refund,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Fetches the packet and records the response with PacketReceiptCache right away, then
     * persists its derived state on the disk executor, ignoring failures there. Finally it either
     * pops the envelope or renders the detail.
     */
    private void packetDetail() {
        api("packet_detail", fields("packet_id", id), data -> {
            PacketReceiptCache.remember(host().runtime().storageContext(), owner.stamp.uid,
                    id, data);
            // Copied into locals so the disk task does not read fields that load() or
            // completePending may change in the meantime.
            Context storage = host().runtime().storageContext();
            String self = owner.stamp.uid;
            String packet = id;
            String value = PacketReceiptCache.state(data);
            disk.execute(() -> {
                try { PacketReceiptCache.persist(storage, self, packet, value); }
                catch (Exception ignored) {}
            });
            // The envelope opens by itself only while packetAuto is set, the user has no amount
            // yet, and the packet is claimable, expired or finished; a packet the user already
            // claimed goes straight to the detail.
            if (packetAuto && (data.optBoolean("can_claim")
                    || data.optString("status").equals("expired")
                    || data.optString("status").equals("finished"))
                    && data.isNull("my_amount")) { content.removeAllViews(); showPacketEnvelope(data); }
            else renderPacketDetail(data);
        });
    }

    // Journals the operation with a client id before sending so an unknown outcome can be checked later.
    private void write(String path, Map<String, String> values, String summary) {
        // Ignored while busy or inactive, or when the captured session is no longer current.
        if (busy || !active || owner == null
                || !host().runtime().sessions.current(owner)) return;
        // Only one unfinished write may exist; a second one is refused and the existing record is
        // shown.
        if (pending != null) { pendingView(); return; }
        try {
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, String> field : values.entrySet()) fields.put(field.getKey(), field.getValue());
            // A fresh 32-character hex id per operation. It travels with the request and is the
            // key operation_receipt is queried with; a retry of the same record reuses it.
            fields.put("client_id", UUID.randomUUID().toString().replace("-", ""));
            pending = new JSONObject().put("action", path).put("fields", fields).put("summary", summary);
            // Claim taps start the seal spin here, before the journal write finishes.
            busy = true; state.setText("处理中…"); if (path.equals("packet_claim")) animatePacketOpen();
            String encoded = pending.toString();
            int openedEpoch = epoch;
            disk.execute(() -> {
                boolean conflict; boolean saved;
                // The check and the write happen under one lock, so two pages cannot both store an
                // entry; commit() writes synchronously and reports success.
                synchronized (PENDING_LOCK) {
                    conflict = !journal.getString("pending", "").isEmpty();
                    saved = !conflict && journal.edit().putString("pending", encoded).commit();
                }
                boolean persisted = saved;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!current(openedEpoch)) return;
                    busy = false;
                    // Another entry was already journaled; reloading shows that one instead.
                    if (conflict) { load(); return; }
                    // Nothing was sent: the spin is undone, the seal is restored, and the
                    // in-memory record is dropped so the user can try again.
                    if (!persisted) {
                        state.setText("操作记录未能保存，尚未提交");
                        if (packetAnimation != null) { packetAnimation.cancel(); packetAnimation = null; }
                        if (packetOpen != null) {
                            packetOpen.setRotationY(0); packetOpen.setText("开");
                            packetOpen.setContentDescription("拆红包"); packetOpen.setEnabled(true);
                        }
                        pending = null; return;
                    }
                    // Reached only after the record has been committed to disk.
                    sendPending();
                });
            });
        } catch (JSONException ignored) { busy = false; state.setText("请重新检查本次操作"); }
    }

    /**
     * Posts the journaled write with its stored fields, client_id included, and sorts the outcome.
     * Success completes it, a NONCE_CONFLICT rejection keeps the record, any other rejection
     * removes it, and anything else leaves it for checking.
     */
    private void sendPending() {
        if (pending == null || busy) return;
        busy = true; String path = pending.optString("action");
        JSONObject values = pending.optJSONObject("fields");
        if (values == null) { busy = false; state.setText("请保留上次操作记录"); return; }
        Map<String, String> fields = new LinkedHashMap<>();
        Iterator<String> iterator = values.keys();
        // Values are rebuilt as strings in the stored key order, so the request matches what was
        // journaled.
        while (iterator.hasNext()) { String key = iterator.next(); fields.put(key, values.optString(key)); }
        int opened = epoch;
        try {
            host().runtime().api.post(ENDPOINT, path, fields, result -> {
                if (!current(opened)) return;
                busy = false;
                if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                    completePending(path, result.data); return;
                }
                if (result.status == LegacyApiClient.Status.REJECTED) {
                    // The record is kept and shown together with the server's message.
                    if ("NONCE_CONFLICT".equals(result.errorCode)) {
                        state.setText(result.message); pendingView();
                    } else {
                        // busy stays set while the journal entry is removed; create pages then
                        // keep their form and show a dialog, while others reload.
                        busy = true; clearPending(() -> {
                            busy = false; String message = result.message.isEmpty()
                                    ? "本次未发送，请检查填写内容" : result.message;
                            state.setText(message); state.setOnClickListener(null);
                            if (mode.endsWith("create")) {
                                confirmation = new AlertDialog.Builder(getActivity()).setTitle("未发送")
                                        .setMessage(message).setPositiveButton("继续填写", null).create();
                                confirmation.show(); PageTheme.dialog(confirmation);
                            } else load();
                        });
                    }
                    return;
                }
                // Transport failures and unknown statuses leave the outcome open, so the record is
                // kept for a receipt check or a retry.
                state.setText("操作结果待确认，请保留本次记录"); pendingView();
            });
        } catch (Exception ignored) { busy = false; state.setText("操作结果待确认，请保留本次记录"); pendingView(); }
    }

    /**
     * Replaces any earlier retry button so at most one is shown.
     */
    private void pendingRetryAction(Runnable runnable) {
        if (pendingRetry != null) content.removeView(pendingRetry);
        pendingRetry = views.button("使用原记录重试", false, runnable);
        views.add(content, pendingRetry, 48);
    }

    /**
     * Shows the summary of the unfinished write with a button that asks the server for a receipt
     * by client_id. A found result completes the write; otherwise a retry button offers to resend
     * the same record after confirmation.
     */
    private void pendingView() {
        closePacketEnvelope(); content.removeAllViews(); LinearLayout panel = card();
        views.add(panel, views.text(pending != null ? pending.optString("summary", "操作结果待确认") : "操作结果待确认",
                19, Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT);
        action("查看处理结果", () -> {
            if (pending == null || busy) return;
            JSONObject fields = pending.optJSONObject("fields"); if (fields == null) return;
            api("operation_receipt", fields("client_id", fields.optString("client_id")), data -> {
                JSONObject result = data.optJSONObject("result");
                // The receipt's result object is handed to completePending exactly as a direct
                // success response would be.
                if (data.optBoolean("found") && result != null) completePending(pending.optString("action"), result);
                else {
                    state.setText("暂未查到已完成结果");
                    pendingRetryAction(() -> {
                        if (pending == null) return;
                        // The retry goes through sendPending with the stored fields, so the same
                        // client_id is sent again.
                        confirmation = new AlertDialog.Builder(getActivity()).setTitle("重试本次操作？")
                                .setMessage(pending.optString("summary")).setNegativeButton("取消", null)
                                .setPositiveButton("重试", (dialog, which) -> sendPending()).create();
                        confirmation.show(); PageTheme.dialog(confirmation);
                    });
                }
            });
        });
    }

    // Removes the journal entry only if it still holds this page's pending operation.
    private void clearPending(Runnable next) {
        // The exact serialized record this page holds; the journal entry is removed only if it
        // still equals this, so an entry written by another page is left alone.
        int openedEpoch = epoch; String expected = pending == null ? "" : pending.toString();
        disk.execute(() -> {
            boolean cleared;
            synchronized (PENDING_LOCK) {
                cleared = expected.equals(journal.getString("pending", ""))
                        && journal.edit().remove("pending").commit();
            }
            boolean persisted = cleared;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!current(openedEpoch)) return;
                // On failure the in-memory record is kept and next does not run.
                if (persisted) { pending = null; next.run(); } else state.setText("结果已处理，本机记录待刷新");
            });
        });
    }

    /**
     * Removes the journal entry, tells the dashboard that messages changed, then moves on to the
     * result page.
     */
    private void completePending(String path, JSONObject result) {
        clearPending(() -> {
            host().runtime().dashboard.messagesChanged();
            // A new packet closes the form page.
            if (path.equals("packet_create")) { getFragmentManager().popBackStack(); return; }
            if (path.equals("poll_create")) {
                String createdPoll = result.optString("poll_id", "");
                if (createdPoll.matches("[1-9][0-9]*")) {
                    // The activity is fetched before the immediate pop so the new poll can still
                    // be shown after this fragment is removed; a response without a valid poll_id
                    // falls through and reloads here as poll-detail.
                    MainActivity activity = host(); getFragmentManager().popBackStackImmediate();
                    activity.show(poll(createdPoll), true); return;
                }
            }
            // Votes and closes reload as poll-detail, using the returned id if present.
            if (path.startsWith("poll")) { id = result.optString("poll_id", id); mode = "poll-detail"; }
            else if (path.equals("packet_claim")) {
                String claimedPacket = result.optString("packet_id", id);
                // A claim answered for a different packet drops the sender arguments, which
                // belonged to the old one.
                if (!claimedPacket.equals(id)) {
                    getArguments().remove("packet_sender");
                    getArguments().remove("packet_sender_name");
                }
                id = claimedPacket; mode = "packet-detail";
            }
            // Written back to the arguments so a recreated fragment opens the result page, then
            // the page reloads.
            getArguments().putString("id", id); getArguments().putString("mode", mode); load();
        });
    }

    /**
     * The first start follows onCreateView, which already loaded; later starts reload because
     * onStop advanced the epoch and dropped any in-flight results.
     */
    @Override public void onStart() { super.onStart(); active = true; if (started) load(); started = true; }
    /**
     * Closes dialogs, marks the page inactive, advances the epoch so pending callbacks are
     * ignored, and clears busy for the next start.
     */
    @Override public void onStop() {
        closePacketEnvelope(); if (packetChoice != null) { packetChoice.dismiss(); packetChoice = null; }
        active = false; epoch++; busy = false; if (confirmation != null) { confirmation.dismiss(); confirmation = null; }
        super.onStop();
    }
    /**
     * Advances the epoch again so nothing posted after the view is gone touches the old views.
     */
    @Override public void onDestroyView() {
        closePacketEnvelope(); active = false; epoch++;
        if (confirmation != null) confirmation.dismiss(); super.onDestroyView();
    }
    /**
     * Saves whether the envelope should still open automatically after recreation.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putBoolean("packet_auto", packetAuto); }
    /**
     * Tasks already submitted still run after shutdown; their main-thread posts fail current() and
     * do nothing.
     */
    @Override public void onDestroy() { disk.shutdown(); super.onDestroy(); }
    /**
     * Stays false until the first onStart, which lets onStart skip its reload once.
     */
    private boolean started;
}
