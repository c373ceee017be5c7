/*
 * Shows a tappable banner that cycles between one active topic and reminder tips, all loaded from
 * the topics endpoint. start fetches and schedules two main-looper callbacks: rotate advances the
 * slot every 6.5 seconds, and reload refetches every 60 seconds. A request counter lets only the
 * newest response apply. stop, which also runs on detach, halts both timers and discards pending
 * responses. Responses and clicks count only while the session captured at construction is still
 * current.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MomentsEngagementBanner extends FrameLayout {
    private final MainActivity host;
    private final Ui ui;
    private final SessionManager.Capture owner;
    private final TextView label;
    private final TextView message;
    private final View arrow;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final List<String> tips = new ArrayList<>();
    private MomentsTopicSettings settings;
    private JSONObject topic;
    /**
     * Grows with each rotation. render reduces it with floorMod, which also yields a valid slot if
     * it ever overflows to a negative value.
     */
    private int index;
    /**
     * Raised by each fetch and by stop; a callback applies only if its own number is still the
     * latest.
     */
    private int request;
    private boolean running;
    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            if (!running) return;
            index++;
            render();
            timer.postDelayed(this, 6500);
        }
    };
    private final Runnable reload = new Runnable() {
        @Override public void run() {
            if (!running) return;
            refresh();
            timer.postDelayed(this, 60_000);
        }
    };

    MomentsEngagementBanner(MainActivity activity, Ui builder) {
        super(activity);
        host = activity;
        ui = builder;
        owner = activity.runtime().sessions.capture();
        setPadding(ui.d(16.0F), ui.d(10.0F), ui.d(16.0F), ui.d(12.0F));
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.d(12.0F), ui.d(10.0F), ui.d(12.0F), ui.d(10.0F));
        row.setBackground(ui.bg(0xFF242424, 8, false));
        label = ui.text("", 12, 0xFFD6D6D6, true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(ui.d(64.0F), LayoutParams.WRAP_CONTENT));
        message = ui.text("", 13, 0xFF909090, false);
        message.setMaxLines(2);
        message.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(message, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        arrow = ui.icon("right", 12, 0xFF909090);
        row.addView(arrow, new LinearLayout.LayoutParams(ui.d(18.0F), ui.d(28.0F)));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        setFocusable(false);
        // Only the topic slot makes the banner clickable, so a tap on a reminder does nothing.
        setOnClickListener(v -> {
            if (running && isClickable() && topic != null && host.runtime().sessions.current(owner)) {
                host.show(MomentsTopicFragment.create(topic.optString("id")), true);
            }
        });
    }

    void start() {
        // The guard keeps a second start from posting duplicate timers.
        if (running) return;
        running = true;
        settings = null;
        topic = null;
        setVisibility(GONE);
        refresh();
        timer.postDelayed(rotate, 6500);
        timer.postDelayed(reload, 60_000);
    }

    void refresh() {
        if (!running) return;
        final int wanted = ++request;
        host.runtime().api.post("api_moments_v3.php", "topics",
            Collections.emptyMap(), result -> {
            if (!running || wanted != request || !host.runtime().sessions.current(owner)) return;
            // A failed or empty response clears settings and topic, so the banner stays hidden
            // until a later reload succeeds.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                settings = null;
                topic = null;
                setVisibility(GONE);
                return;
            }
            settings = new MomentsTopicSettings(result.data);
            tips.clear();
            JSONArray reminders = result.data.optJSONArray("reminders");
            // Tips are trimmed and blank ones dropped. With reminders_visible off, the list stays
            // empty.
            if (settings.show("reminders_visible") && reminders != null) {
                for (int i = 0; i < reminders.length(); i++) {
                    String tip = reminders.optString(i).trim();
                    if (!tip.isEmpty()) tips.add(tip);
                }
            }
            JSONArray topics = result.data.optJSONArray("topics");
            topic = null;
            if (settings.enabled() && topics != null) {
                // The first topic in array order that is active wins. participation_enabled counts
                // as true when missing.
                for (int i = 0; i < topics.length(); i++) {
                    JSONObject candidate = topics.optJSONObject(i);
                    if (candidate != null && "active".equals(candidate.optString("state"))
                            && candidate.optBoolean("participation_enabled", true)) {
                        topic = candidate;
                        break;
                    }
                }
            }
            index = 0;
            render();
        });
    }

    void stop() {
        running = false;
        // Raising request makes any in-flight fetch stale, and removing all callbacks stops both
        // timers.
        request++;
        timer.removeCallbacksAndMessages(null);
        setClickable(false);
    }

    private void render() {
        if (settings == null || !settings.show("banner_visible")
                || topic == null && tips.isEmpty()) {
            setVisibility(GONE);
            setClickable(false);
            return;
        }
        // Slot 0 is the topic when present, and the other slots map to tips in order. With a topic
        // and two tips, total is 3 and index 4 gives slot 1, which shows tips.get(0). Without a
        // topic, the same index gives slot 0, also tips.get(0).
        int total = tips.size() + (topic == null ? 0 : 1);
        int current = Math.floorMod(index, total);
        boolean topicSlot = topic != null && current == 0;
        label.setText(settings.text(topicSlot ? "banner_label" : "reminder_label",
            topicSlot ? "每周话题" : "温馨提醒"));
        // A non-empty banner_text replaces the default "@" plus title message in the topic slot.
        String custom = settings.text("banner_text", "");
        message.setText(topicSlot ? (custom.isEmpty()
            ? "@" + topic.optString("title") : custom)
            : tips.get(current - (topic == null ? 0 : 1)));
        arrow.setVisibility(topicSlot ? VISIBLE : GONE);
        setClickable(topicSlot);
        setFocusable(topicSlot);
        setContentDescription(label.getText() + "，" + message.getText());
        setVisibility(VISIBLE);
    }

    /**
     * Stopping on detach means no queued rotation or reload runs for a view that is no longer
     * attached.
     */
    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
