package com.miretia.nativev3.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments under a post: the post's preview comments, then further pages on request. Names
 * open the profile, a tap acts on the comment, a long press may too.
 */
final class MomentsInlineComments extends LinearLayout {
    /** Loaded pages of one post. A new comment count drops them, since the pages no longer line up. */
    static final class State {
        final Map<String, JSONObject> loaded = new LinkedHashMap<>();
        final List<JSONObject> preview = new ArrayList<>();
        int total = -1;
        String after = "0";
        boolean more = true;
        boolean pending;
        int token;
        MomentsInlineComments view;

        void seed(JSONObject post) {
            int count = post.optInt("comment_count");
            if (count != total) { loaded.clear(); after = "0"; more = true; cancelPending(); }
            total = count;
            preview.clear();
            JSONArray comments = post.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                if (comments.optJSONObject(i) != null) preview.add(comments.optJSONObject(i));
            }
        }

        void cancelPending() { token++; pending = false; }
    }

    private final Ui ui;
    private final State state;
    private final BooleanSupplier current;
    private final BiConsumer<String, Consumer<JSONObject>> loader;
    private final Consumer<JSONObject> tap;
    private final Predicate<JSONObject> longPress;
    private final LongConsumer user;

    MomentsInlineComments(MainActivity host, Ui ui, State state, BooleanSupplier current,
                          BiConsumer<String, Consumer<JSONObject>> loader, Consumer<JSONObject> tap,
                          Predicate<JSONObject> longPress, LongConsumer user) {
        super(host);
        setOrientation(VERTICAL);
        this.ui = ui;
        this.state = state;
        this.current = current;
        this.loader = loader;
        this.tap = tap;
        this.longPress = longPress;
        this.user = user;
        state.view = this;
        render();
    }

    private void render() {
        removeAllViews();
        Map<String, JSONObject> shown = new LinkedHashMap<>();
        for (JSONObject comment : state.preview) shown.put(comment.optString("id"), comment);
        shown.putAll(state.loaded);
        for (JSONObject comment : shown.values()) ui.add(this, row(comment), -2);
        if (shown.size() < state.total && state.more) {
            TextView more = ui.text(state.pending ? "正在加载…" : "查看全部" + state.total + "条评论", 13, 0xFF909090, false);
            more.setMinHeight(ui.d(36));
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setOnClickListener(view -> load());
            ui.add(this, more, -2);
        }
    }

    private LinearLayout row(JSONObject comment) {
        JSONObject author = comment.optJSONObject("author");
        if (author == null) author = new JSONObject();
        long uid = author.optLong("id");
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        row.setPadding(0, ui.d(3), 0, ui.d(3));
        String name = MessagingStyle.identityName(author.optString("id"), author.optString("name", "用户"));
        TextView who = ui.text(name, 14, 0xFF8FA6D0, true);
        who.setMaxWidth(ui.d(120));
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        if (uid > 0) who.setOnClickListener(view -> { if (current.getAsBoolean()) user.accept(uid); });
        row.addView(who, new LayoutParams(-2, -2));
        String reply = comment.optString("reply_to_name");
        TextView text = ui.text((reply.isEmpty() ? "：" : " 回复 " + reply + "：") + comment.optString("content"),
                14, 0xFFD6D6D6, false);
        text.setOnClickListener(view -> { if (current.getAsBoolean()) tap.accept(comment); });
        text.setOnLongClickListener(view -> current.getAsBoolean() && longPress.test(comment));
        row.addView(text, new LayoutParams(0, -2, 1));
        return row;
    }

    private void load() {
        if (state.pending || !current.getAsBoolean()) return;
        state.pending = true;
        int token = state.token;
        render();
        loader.accept(state.after, page -> {
            if (token != state.token) return;
            state.pending = false;
            JSONArray items = page == null ? null : page.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject comment = items.optJSONObject(i);
                    if (comment != null) state.loaded.put(comment.optString("id"), comment);
                }
                state.more = page.optBoolean("has_more") && items.length() > 0;
                // Without a cursor from the server, the next page starts after the last id received.
                JSONObject last = items.optJSONObject(items.length() - 1);
                state.after = page.optString("next_after", last == null ? state.after : last.optString("id", state.after));
            }
            if (state.view != null) state.view.render();
        });
    }
}
