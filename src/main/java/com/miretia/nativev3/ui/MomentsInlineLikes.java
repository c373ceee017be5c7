package com.miretia.nativev3.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The likers line under a post: the post's preview names, and further pages on request. The pages
 * live in a State kept per post, so a rebuilt row keeps what was loaded.
 */
final class MomentsInlineLikes extends LinearLayout {
    /** Loaded pages of one post. A new like count drops them, since the pages no longer line up. */
    static final class State {
        final Map<String, JSONObject> likers = new LinkedHashMap<>();
        final List<JSONObject> preview = new ArrayList<>();
        int total = -1;
        String after = "0";
        boolean more = true;
        boolean pending;
        int token;
        MomentsInlineLikes view;

        void seed(JSONObject post) {
            int count = post.optInt("like_count");
            if (count != total) { likers.clear(); after = "0"; more = true; cancelPending(); }
            total = count;
            preview.clear();
            JSONArray likes = post.optJSONArray("likes");
            for (int i = 0; likes != null && i < likes.length(); i++) {
                if (likes.optJSONObject(i) != null) preview.add(likes.optJSONObject(i));
            }
        }

        void cancelPending() { token++; pending = false; }
    }

    private final Ui ui;
    private final State state;
    private final BooleanSupplier current;
    private final BiConsumer<String, Consumer<JSONObject>> loader;

    MomentsInlineLikes(MainActivity host, Ui ui, State state, BooleanSupplier current,
                       BiConsumer<String, Consumer<JSONObject>> loader) {
        super(host);
        setOrientation(VERTICAL);
        this.ui = ui;
        this.state = state;
        this.current = current;
        this.loader = loader;
        state.view = this;
        render();
    }

    private void render() {
        removeAllViews();
        Map<String, String> names = new LinkedHashMap<>();
        for (JSONObject liker : state.preview) names.put(liker.optString("id"), liker.optString("name"));
        for (JSONObject liker : state.likers.values()) names.put(liker.optString("id"), liker.optString("name"));
        StringBuilder line = new StringBuilder("♡ ");
        for (String name : names.values()) {
            if (line.length() > 2) line.append("，");
            line.append(name.isEmpty() ? "用户" : name);
        }
        if (names.isEmpty()) line.append(state.total).append("人觉得很赞");
        TextView text = ui.text(line.toString(), 14, 0xFF8FA6D0, false);
        text.setContentDescription(state.total + "人赞过：" + line.substring(2));
        ui.add(this, text, -2);
        if (names.size() < state.total && state.more) {
            TextView more = ui.text(state.pending ? "正在加载…" : "查看全部" + state.total + "人", 13, 0xFF909090, false);
            more.setMinHeight(ui.d(36));
            more.setGravity(android.view.Gravity.CENTER_VERTICAL);
            more.setOnClickListener(view -> load());
            ui.add(this, more, -2);
        }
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
                    JSONObject liker = items.optJSONObject(i);
                    if (liker != null) state.likers.put(liker.optString("id"), liker);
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
