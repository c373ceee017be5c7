/*
 * Maps two reply routes to a Reply screen, which loads one feedback record, confirms that it
 * belongs to the signed-in user, and shows the single reply event named by the arguments. A
 * generation token drops responses from older loads.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.SupportDetailFragment;
import com.miretia.nativev3.ui.SupportListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportReplyPages {
    public static Fragment create(String route, Bundle arguments) {
        // Any other route returns null and is left for the caller to handle.
        if (!route.equals("support-reply-detail") && !route.equals("feedback-reply")) return null;
        Fragment value = new Reply();
        value.setArguments(arguments);
        return value;
    }

    public static final class Reply extends DetailScreen {
        @Override
        protected String title() {
            return "处理回复";
        }

        @Override
        protected void load() {
            long feedbackId = scope().getLong("feedback_id");
            String eventId = scope().getString("event_id", "");
            // The event id must be 1 to 20 digits with no leading zero, so "042" and an empty
            // string are rejected.
            if (feedbackId <= 0 || !eventId.matches("[1-9][0-9]{0,19}")) {
                state.setText("请从原受理记录进入回复详情。");
                return;
            }
            // Each load takes a new token; a response is shown only if no later load has started
            // and the fragment is still added.
            final int token = ++generation;
            host().runtime().support.detail(feedbackId, (ok, authFailure, value, message) -> {
                if (!isAdded() || token != generation) return;
                clear();
                if (!ok || value == null) {
                    state.setText(message);
                    // On failure, the retry reruns the whole load.
                    retry(this::load);
                    return;
                }
                JSONObject feedback = value.optJSONObject("feedback");
                String owner = host().runtime().sessions.capture().stamp.uid;
                // Nothing is shown unless the record's id and owner match the requested id and the
                // current session's uid.
                if (feedback == null || feedback.optLong("id") != feedbackId
                        || !owner.equals(feedback.optString("owner_uid"))) {
                    state.setText("原受理记录不属于本人，未显示回复。");
                    return;
                }
                JSONArray timeline = value.optJSONArray("events");
                JSONObject reply = null;
                // Scans every event instead of stopping at the first match, so a reply id that
                // appears twice is caught and reported.
                for (int index = 0; timeline != null && index < timeline.length(); index++) {
                    JSONObject item = timeline.optJSONObject(index);
                    if (item != null && eventId.equals(item.optString("id"))
                            && item.optString("event_type").equals("reply")) {
                        if (reply != null) {
                            state.setText("回复编号重复，请重新读取原受理记录。");
                            return;
                        }
                        reply = item;
                    }
                }
                if (reply == null) {
                    state.setText("未找到所选原回复，请返回原受理记录核对。");
                    return;
                }
                state.setText("");
                LinearLayout factsView = card();
                fact(factsView, "原受理编号", Long.toString(feedbackId));
                fact(factsView, "回复时间", text(reply, "created_at"));
                String after = reply.optString("status_after");
                // The status line is left out when the field is empty or absent, since optString
                // then returns an empty string.
                if (!after.isEmpty()) {
                    fact(factsView, "回复后状态", SupportListFragment.statusName(after));
                }
                LinearLayout reaction = card();
                TextView body = ui.text(reply.optString("content"), 16, 0xffd6d5d6,
                        false);
                body.setTextIsSelectable(true);
                ui.add(reaction, body, -2);
                hint("收到回复与问题实际解决分别记录，可返回原受理查看进展。");
                ui.add(content, ui.button("查看原受理进展", false,
                        () -> host().show(SupportDetailFragment.create(feedbackId), true)), 48);
            });
        }
    }
}
