/*
 * Builds one of three native pages, chosen by the "page" argument: a support-ticket progress
 * timeline, a notification list, or an announcement detail. Each page sits in a scrolling column,
 * and a two-button footer row can be added below it. Each render bumps a generation counter. Every
 * asynchronous callback captures that value and checks it is unchanged, and that the fragment is
 * still started, attached and owned by the session captured at creation, before touching any view.
 * onStop and onDestroyView also bump the counter, so replies that arrive after the page is hidden
 * are dropped, and onStart rebuilds the page when it returns. The progress page may first look up
 * the newest ticket, then loads its detail and checks that the ticket's owner uid matches the
 * captured session.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native content pages: handling progress, announcement detail and notifications. */
public final class CommercePage extends Fragment {
    /**
     * Packs the page kind and the raw identifier into the fragment arguments. onCreateView reads
     * them back and defaults each to an empty string, which leads to the fallback page or fails
     * the id pattern checks.
     */
    public static CommercePage create(String page, String identifier) {
        CommercePage fragment = new CommercePage();
        Bundle values = new Bundle();
        values.putBoolean("_system_native", true);
        values.putString("page", page);
        values.putString("id", identifier);
        fragment.setArguments(values);
        return fragment;
    }

    private MainActivity activity;
    private CommerceStyle style;
    private LinearLayout root;
    private LinearLayout body;
    private String page;
    private boolean active;
    /**
     * Session snapshot taken when the view is created. current() compares it with the live session
     * so results are ignored after a user switch, and its uid names the preferences file and is
     * matched against ticket owners.
     */
    private SessionManager.Capture owner;
    /**
     * Bumped by every render, by onStop and by onDestroyView; callbacks compare their captured
     * copy with it to discard stale replies.
     */
    private int generation;
    /**
     * Starts as the argument value; progress() may overwrite it with the newest ticket's id before
     * loading detail.
     */
    private String id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        activity = (MainActivity) getActivity();
        style = new CommerceStyle(activity);
        // Captured before render, because render's current() check depends on it.
        owner = activity.runtime().sessions.capture();
        // Set before the first render so current() passes. It also stops onStart from rendering a
        // second time on the first start.
        active = true;
        Bundle values = getArguments() == null ? new Bundle() : getArguments();
        page = values.getString("page", "");
        id = values.getString("id", "");
        root = style.col();
        root.setBackgroundColor(CommerceStyle.CANVAS);
        body = style.col();
        style.inset(body);
        body.setPadding(style.d(16), 0, style.d(16), style.d(16));
        // The scroll view is root's first child and takes all remaining height through weight 1,
        // so anything appended after it is a footer row.
        root.addView(style.u.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        render();
        return root;
    }

    /**
     * True only while the page is active (between creation or onStart and onStop), attached, and
     * the session captured at creation is still the current one.
     */
    private boolean current() {
        return active && isAdded() && activity.runtime().sessions.current(owner);
    }

    private void render() {
        if (!current()) return;
        // Invalidates callbacks started by an earlier render.
        generation++;
        body.removeAllViews();
        while (root.getChildCount() > 1) root.removeViewAt(root.getChildCount() - 1);
        switch (page) {
            case "progress": progress(); break;
            case "notifications": notifications(); break;
            case "announcement": announcement(); break;
            // Unknown page kinds, including the empty default from onCreateView, show a fallback
            // message.
            default:
                style.add(body, style.centeredHeader("页面不可用"), 48);
                style.add(body, style.text("请返回首页重新进入。", 15, CommerceStyle.MUTED, false), 48);
        }
    }

    /**
     * One preferences file per captured user; for example, uid 42 uses "commerce_ui_42". Mode 0 is
     * private.
     */
    private SharedPreferences local() {
        return activity.getSharedPreferences(
                "commerce_ui_" + (owner == null ? "guest" : owner.stamp.uid), 0);
    }

    /**
     * Appends a row of two equal-weight 46dp buttons, the second styled as primary and offset by a
     * 12dp margin. The row goes directly on root so it stays below the scroll area, and the next
     * render removes it again.
     */
    private void footer(String first, Runnable left, String second, Runnable right) {
        LinearLayout row = style.row();
        row.setPadding(style.d(18), style.d(10), style.d(18), style.d(10));
        TextView a = style.action(first, false, left), b = style.action(second, true, right);
        row.addView(a, new LinearLayout.LayoutParams(0, style.d(46), 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, style.d(46), 1);
        gap.leftMargin = style.d(12);
        row.addView(b, gap);
        style.add(root, row, 66);
    }

    private void notifications() {
        // Captured so that both the clear button and the feed's liveness check ignore events after
        // a re-render or stop.
        int token = generation;
        LinearLayout header = style.centeredHeader("通知");
        // Child 2 of centeredHeader is its right-hand spacer. It is replaced by the 72dp clear
        // button, so the title still sits between two side elements.
        header.removeView(header.getChildAt(2));
        TextView clear = style.single("标为已查看", 13, CommerceStyle.MUTED, false);
        clear.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        clear.setOnClickListener(view -> {
            if (!current() || token != generation) return;
            // Records when the user marked notices as seen in the per-user preferences, then
            // clears unread styling in the feed that is already drawn.
            local().edit().putLong("notice_seen_at", System.currentTimeMillis()).apply();
            CommerceFeed.clearUnread(body);
            clear.setText("已查看");
        });
        header.addView(clear, style.lp(72, 48));
        style.add(body, header, 54);
        style.gap(body, 12);
        // The feed gets a liveness check instead of a snapshot, so it can re-check after its own
        // asynchronous work.
        CommerceFeed.draw(activity, style, body, () -> current() && token == generation, false);
    }

    private void announcement() {
        // Builds the empty card first, so the request callback only has to fill in title, date and
        // body.
        int token = generation;
        style.add(body, style.centeredHeader("公告详情"), 52);
        style.gap(body, 12);
        LinearLayout card = style.col();
        card.setPadding(style.d(16), style.d(20), style.d(16), style.d(20));
        card.setBackground(style.u.bg(0xFFFFFFFF, 14, false));
        style.add(body, card, -2);
        TextView title = style.text("", 22, CommerceStyle.INK, true);
        style.add(card, title, -2);
        style.gap(card, 12);
        TextView date = style.single("", 13, CommerceStyle.MUTED, false);
        style.add(card, date, 24);
        style.gap(card, 14);
        style.line(card);
        style.gap(card, 18);
        TextView content = style.text("", 16, CommerceStyle.INK, false);
        content.setLineSpacing(style.d(6), 1.15f);
        content.setTextIsSelectable(true);
        style.add(card, content, -2);
        // Accepts only a positive decimal with no leading zero, one to nineteen digits. For
        // example, "0" or "12a" are rejected before any request is made.
        if (!id.matches("[1-9][0-9]{0,18}")) {
            content.setText("公告编号无效");
            return;
        }
        activity.runtime().api.post("api_account_v3.php", "own_announcement_detail",
                Collections.singletonMap("announcement_id", id), result -> {
                    if (!current() || token != generation) return;
                    JSONObject item = result.data == null ? null :
                            result.data.optJSONObject("announcement");
                    // The reply is used only if it succeeded and echoes the requested id; a record
                    // for another id is treated as unreadable.
                    if (result.status != LegacyApiClient.Status.SUCCESS || item == null ||
                            !id.equals(item.optString("id"))) {
                        content.setText("公告暂不可读取，请稍后重试");
                        return;
                    }
                    title.setText(item.optString("title"));
                    date.setText(item.optString("created_at"));
                    // Converts the HTML body to styled text in compact mode and copies it into a
                    // mutable builder so spans can be removed.
                    SpannableStringBuilder text = new SpannableStringBuilder(
                            Html.fromHtml(item.optString("content"),
                                    Html.FROM_HTML_MODE_COMPACT));
                    // Links in announcement content are shown as plain text.
                    for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                        text.removeSpan(span);
                    }
                    content.setText(text);
                });
    }

    private void progress() {
        // Status text and timeline are created now and filled by whichever callback completes.
        int token = generation;
        style.add(body, style.header("办理进度"), 48);
        style.gap(body, 24);
        TextView status = style.text("", 16, CommerceStyle.MUTED, false);
        style.add(body, status, -2);
        LinearLayout timeline = style.col();
        style.add(body, timeline, -2);
        if (!id.matches("[1-9][0-9]{0,18}")) {
            // Without a valid id, the most recent record is shown.
            activity.runtime().support.list("", 10, "", "", (ok, cached, data, message) -> {
                if (!current() || token != generation) return;
                // Takes the first element of the returned items array. A missing array, an empty
                // list or a non-positive id counts as no record.
                JSONArray rows = data == null ? null : data.optJSONArray("items");
                JSONObject row = rows == null ? null : rows.optJSONObject(0);
                if (!ok || row == null || row.optLong("id") <= 0) {
                    // On success without a usable row the fixed empty text is shown, otherwise the
                    // service's message. Either way a button opening the full ticket list is
                    // added.
                    status.setText(ok ? "暂无办理记录" : message);
                    style.add(timeline, style.action("查看办理记录", true,
                            () -> activity.show(new SupportListFragment(), true)), 46);
                    return;
                }
                // Rewrites the id field to the found ticket so loadProgress, which parses id,
                // loads it. The generation still matches here, so loadProgress captures the same
                // token.
                id = Long.toString(row.optLong("id"));
                loadProgress(status, timeline);
            });
            return;
        }
        loadProgress(status, timeline);
    }

    /**
     * Fetches one ticket with its events and renders them only after the reply passes the identity
     * checks below.
     */
    private void loadProgress(TextView status, LinearLayout timeline) {
        int token = generation;
        // At this point id has passed the digit pattern or was built from a positive long.
        long ticketId = Long.parseLong(id);
        activity.runtime().support.detail(ticketId, (ok, cached, data, message) -> {
            if (!current() || token != generation) return;
            JSONObject item = data == null ? null : data.optJSONObject("feedback");
            SessionManager.Capture current = owner;
            // The reply must succeed, carry a feedback object with the same id, and name an
            // owner_uid equal to the captured session's uid; otherwise the verification-failure
            // text or the service message is shown and nothing else is drawn.
            if (!ok || item == null || item.optLong("id") != ticketId || current == null ||
                    !current.stamp.uid.equals(item.optString("owner_uid"))) {
                status.setText(ok ? "无法核对本人办理记录" : message);
                return;
            }
            // The workflow status is turned into a label by SupportListFragment and enlarged to
            // act as the page headline.
            status.setText(SupportListFragment.statusName(item.optString("workflow_status")));
            status.setTextColor(CommerceStyle.INK);
            status.setTextSize(23);
            status.setGravity(Gravity.CENTER);
            style.gap(timeline, 12);
            TextView title = style.single(item.optString("title", "本人服务受理"), 16,
                    CommerceStyle.MUTED, false);
            title.setGravity(Gravity.CENTER);
            style.add(timeline, title, 30);
            TextView number = style.single("受理编号 " + ticketId, 12, CommerceStyle.MUTED, false);
            number.setGravity(Gravity.CENTER);
            style.add(timeline, number, 28);
            style.gap(timeline, 24);
            // Each event becomes a row with a check marker, a type label, a timestamp and an
            // optional two-line note that opens the full ticket. Non-object entries are skipped,
            // and a missing array renders no rows.
            JSONArray events = data.optJSONArray("events");
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                LinearLayout row = style.row();
                row.setGravity(Gravity.TOP);
                TextView marker = style.glyph("checkmarkempty", 18, 0xFF258451);
                marker.setBackground(style.u.bg(0xFFE9F6ED, 18, false));
                row.addView(marker, style.lp(30, 30));
                LinearLayout column = style.col();
                // event_type is preferred and type is the fallback; unknown or empty values map to
                // the generic label.
                style.add(column, style.single(eventName(event.optString("event_type",
                        event.optString("type"))), 16, CommerceStyle.INK, true), 30);
                style.add(column, style.single(event.optString("created_at"), 12,
                        CommerceStyle.MUTED, false), 26);
                String note = event.optString("content", event.optString("note", ""));
                if (!note.isEmpty()) {
                    TextView text = style.text(note, 14, CommerceStyle.MUTED, false);
                    text.setMaxLines(2);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setOnClickListener(view -> activity.show(
                            SupportDetailFragment.create(ticketId), true));
                    style.add(column, text, -2);
                }
                LinearLayout.LayoutParams eventParams = new LinearLayout.LayoutParams(0, -2, 1);
                eventParams.leftMargin = style.d(16);
                row.addView(column, eventParams);
                style.add(timeline, row, -2);
                style.gap(timeline, 18);
                style.line(timeline);
                style.gap(timeline, 18);
            }
            style.section(timeline, "申请信息", null, null);
            style.add(timeline, style.text(item.optString("content"), 15, CommerceStyle.INK, false), -2);
            style.gap(timeline, 12);
            // Shows updated_at, or created_at when updated_at is absent.
            style.add(timeline, style.single(item.optString("updated_at",
                    item.optString("created_at")), 12, CommerceStyle.MUTED, false), 28);
            // The footer is added only after a verified load, so failures leave no actions. The
            // advisor action receives current() so it can check liveness itself.
            footer("查看申请", () -> activity.show(SupportDetailFragment.create(ticketId), true),
                    "联系顾问", () -> AssignedAdvisorActions.open(activity, this::current));
        });
    }

    /**
     * Maps known event types to fixed labels; anything else, including an empty string, gets the
     * default label.
     */
    private static String eventName(String type) {
        switch (type) {
            case "owner_confirmation":
                return "本人确认";
            case "adoption":
                return "意见进展";
            case "submit":
                return "本人提交";
            case "supplement":
                return "补充材料";
            case "reply":
                return "处理回复";
            default:
                return "处理记录";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!active) {
            active = true;
            render();
        }
    }

    @Override
    public void onStop() {
        // Clearing active and bumping generation makes every pending callback from the current
        // render return early.
        active = false;
        generation++;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Does the same as onStop, so callbacks that arrive after the views are gone leave them
        // untouched.
        active = false;
        generation++;
        super.onDestroyView();
    }
}
