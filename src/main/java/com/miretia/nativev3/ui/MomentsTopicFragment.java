/*
 * Builds the weekly topic screen: a fixed header with a back action above a scrolling column that
 * load() fills from the topic_rank call with the topic's status, text, dates, optional prize,
 * rules, entry buttons and a ranked list of entries. Each load bumps a generation counter, and the
 * response callback renders only if that generation, the resumed state, attachment and the session
 * captured at view creation all still hold. onResume starts a load and onPause invalidates any
 * pending one, so onCreateView must run first to set up host, ui, owner and content.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsTopicFragment extends Fragment {
    private MainActivity host;
    private Ui ui;
    private SessionManager.Capture owner;
    private LinearLayout content;
    private String id;
    /**
     * Incremented by every load and every pause; a response renders only while its captured value
     * still equals this.
     */
    private int generation;
    /**
     * True from onCreateView or onResume until onPause.
     */
    private boolean active;

    /**
     * Passes the topic id through arguments; onCreateView reads it back, defaulting to an empty
     * string.
     */
    public static MomentsTopicFragment create(String id) {
        MomentsTopicFragment fragment = new MomentsTopicFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gate for response callbacks, where value is the generation taken when the request started:
     * load takes 3, a pause moves generation to 4, and the late response for 3 is dropped. The
     * session test compares against the capture taken in onCreateView.
     */
    private boolean current(int value) {
        return active && isAdded() && generation == value &&
                host.runtime().sessions.current(owner);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parents, Bundle saved) {
        // The cast requires the hosting activity to be MainActivity.
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // Captured once per view, so responses arriving after a session change fail current().
        owner = host.runtime().sessions.capture();
        active = true;
        id = getArguments().getString("id", "");
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xff181818);
        LinearLayout header = ui.row();
        header.addView(SocialStyle.action(host, ui, "left", "返回",
                        () -> getFragmentManager().popBackStack()),
                new LinearLayout.LayoutParams(ui.d(48.0F), ui.d(48.0F)));
        TextView title = ui.text("每周话题", 17, 0xffd6d6d6, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ui.d(48.0F), 1));
        // An empty 48dp slot mirrors the back button's width so the weighted title stays centered.
        header.addView(new View(host), new LinearLayout.LayoutParams(ui.d(48.0F), ui.d(48.0F)));
        ui.add(root, header, 52);
        content = ui.col();
        content.setPadding(ui.d(20.0F), ui.d(16.0F), ui.d(20.0F), ui.d(28.0F));
        // Zero height with weight 1 lets the scroller take all the height left under the header.
        root.addView(ui.scroll(content),
                new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    private void load() {
        // Taking a new generation here makes any earlier in-flight response stale.
        int value = ++generation;
        content.removeAllViews();
        ui.add(content, ui.readState("正在加载话题…", 14, 0xff909090, false), -2);
        host.runtime().api.post("api_moments_v3.php", "topic_rank",
                MomentsFragment.fields("topic_id", id), result -> {
                    // Stale or detached responses are ignored before any view is touched.
                    if (!current(value)) return;
                    content.removeAllViews();
                    if (result.status != LegacyApiClient.Status.SUCCESS ||
                            result.data == null) {
                        // Retry re-enters load, which starts a fresh generation.
                        Button retry = ui.button("加载失败，点击重试", false,
                                this::load);
                        ui.add(content, retry, 48);
                        return;
                    }
                    JSONObject topic = result.data.optJSONObject("topic");
                    // Content is already cleared, so a missing topic, or one carrying a different
                    // id, leaves the page empty.
                    if (topic == null || !id.equals(topic.optString("id"))) return;
                    // This local shadows the field, so from here on active means the topic accepts
                    // entries. participation_enabled defaults to true when absent. A topic whose
                    // state is active but has participation disabled gets the third label below,
                    // because its state is not closed.
                    boolean active = "active".equals(topic.optString("state")) &&
                            topic.optBoolean("participation_enabled", true);
                    ui.add(content, ui.text(active ? "本周正在进行" :
                                    "closed".equals(topic.optString("state")) ? "本期活动已关闭" : "活动已截止 · 待核实",
                            12, 0xffff6a00, true), -2);
                    ui.gap(content, 12);
                    ui.add(content, ui.text("@" + topic.optString("title"),
                            26, 0xffd6d6d6, true), -2);
                    ui.gap(content, 12);
                    ui.add(content, ui.text(topic.optString("description"), 16,
                            0xffd6d6d6, false), -2);
                    ui.gap(content, 18);
                    ui.add(content, ui.text(topic.optString("starts_at") + " 至\n" +
                            topic.optString("ends_at") + "（北京时间）", 12,
                            0xff909090, false), -2);
                    // optString yields an empty string when prize is absent, so the prize box is
                    // skipped.
                    String prize = topic.optString("prize");
                    if (!prize.isEmpty()) {
                        ui.gap(content, 16);
                        LinearLayout box = ui.col();
                        box.setPadding(ui.d(14.0F), ui.d(14.0F), ui.d(14.0F), ui.d(14.0F));
                        box.setBackground(ui.bg(0xff3a271c, 10, false));
                        ui.add(box, ui.text("本期礼物", 12, 0xffff6a00, true),
                                -2);
                        ui.gap(box, 6);
                        ui.add(box, ui.text(prize, 17, 0xffd6d6d6, true),
                                -2);
                        ui.add(content, box, -2);
                    }
                    ui.gap(content, 18);
                    ui.add(content, ui.text(topic.optString("rules"), 13,
                            0xff909090, false), -2);
                    ui.gap(content, 20);
                    // The entry button appears only while the topic accepts entries, whereas the
                    // browse button below is added in either case.
                    if (active) {
                        ui.add(content, ui.button("拍下来，参与话题", true,
                                () -> host.show(MomentsComposerFragment
                                        .forTopic(id, topic.optString("title")),
                                true)), 48);
                    }
                    ui.gap(content, 8);
                    ui.add(content, ui.button("看看大家的作品", false,
                            () -> host.show(MomentsFragment.topic(id,
                                    topic.optString("title")), true)),
                            48);
                    ui.gap(content, 28);
                    ui.add(content, ui.text(active ? "实时人气榜" : "截止人气榜",
                            20, 0xffd6d6d6, true), -2);
                    ui.gap(content, 6);
                    ui.add(content, ui.text(active
                                    ? "每人仅展示点赞最高的一条 · 自赞不计"
                                    : "截止后的点赞变动不影响名次 · 获奖名单以人工核实为准",
                            12, 0xff909090, false), -2);
                    // A missing or empty list ends rendering with a prompt instead of rows.
                    JSONArray items = result.data.optJSONArray("items");
                    if (items == null || items.length() == 0) {
                        ui.gap(content, 20);
                        ui.add(content, ui.text("还没有作品，期待你的第一份分享",
                                14, 0xff909090, false), -2);
                        return;
                    }
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        // Entries that are not JSON objects are skipped.
                        if (item == null) continue;
                        ui.gap(content, 10);
                        LinearLayout row = ui.row();
                        row.setPadding(ui.d(12.0F), ui.d(10.0F), ui.d(12.0F), ui.d(10.0F));
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setBackground(ui.bg(0xff242424, 8, false));
                        row.addView(ui.text(item.optString("rank"), 18,
                                        0xffff6a00, true),
                                new LinearLayout.LayoutParams(ui.d(34.0F), -2));
                        TextView name = ui.text(MessagingStyle.identityName(
                                item.optString("user_id"),
                                        item.optString("name")),
                                15, 0xffd6d6d6, true);
                        name.setSingleLine(true);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                        TextView score = ui.text(item.optInt("score") + " 赞",
                                13, 0xff909090, false);
                        row.addView(score);
                        // The accessibility label joins rank, displayed name and score into one
                        // phrase.
                        row.setContentDescription("第" + item.optString("rank") +
                                "名，" + name.getText() + "，" +
                                score.getText() + "。查看作品");
                        // Each row opens the detail view for that entry's post_id.
                        row.setOnClickListener(click -> host.show(
                                MomentsFragment.detail(item.optString("post_id")),
                                true));
                        ui.add(content, row, -2);
                    }
                });
    }

    @Override public void onResume() {
        super.onResume();
        // Re-arms the gate before load so the new response can render.
        active = true;
        load();
    }
    @Override public void onPause() {
        active = false;
        // Bumping the generation drops any response still pending from before the pause.
        generation++;
        super.onPause();
    }
}
