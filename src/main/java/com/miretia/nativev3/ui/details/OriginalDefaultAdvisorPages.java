/*
 * Shows the signed-in user's default service advisor from a read-only request. fetch tags each
 * request with an epoch. The callback accepts a response only if the page is still active, the
 * epoch still matches, the captured session is current, owner_uid matches, read_only is true and
 * relationship_changed and session_created are exactly false; otherwise it throws JSONException.
 * Pause, session change and view teardown all increment epoch, which turns any reply still in
 * flight into a mismatch.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalDefaultAdvisorPages {
    private OriginalDefaultAdvisorPages() { }

    public static Fragment create(String route, Bundle arguments) {
        return "my-original-advisor".equals(route) ? new Advisor() : null;
    }

    public static final class Advisor extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private boolean active;
        private int epoch;

        @Override protected String title() { return "我的服务顾问"; }

        @Override protected void load() {
            sessions = host().runtime().sessions; owner = sessions.capture();
            sessions.addListener(this); active = true; fetch();
        }

        private void fetch() {
            // Any later fetch, pause, session change or destroy increments epoch, so the reply to
            // this request then fails the requested != epoch test.
            final int requested = ++epoch; clear();
            read("api_original_read_v31.php", "own_original_default_advisor", fields(), r -> {
                if (!active || requested != epoch || sessions == null || !sessions.current(owner) ||
                        !owner.stamp.uid.equals(r.optString("owner_uid"))
                        || !r.optBoolean("read_only")
                        || !Boolean.FALSE.equals(r.opt("relationship_changed"))
                        || !Boolean.FALSE.equals(r.opt("session_created"))) {
                    throw new JSONException("Original owner advisor scope");
                }
                clear();
                JSONObject advisor = r.getJSONObject("advisor");
                String id = advisor.getString("id"), source = advisor.getString("source");
                // An id of "0" with source "none" is the only accepted way to report that no
                // advisor exists.
                if (id.equals("0") && source.equals("none")) {
                    empty("当前原记录未返回默认服务顾问");
                    return;
                }
                // The id must be a positive decimal of 1 to 19 digits with no leading zero. For
                // example "42" passes, while "042", or "0" with any source other than none, is
                // rejected.
                if (!id.matches("[1-9][0-9]{0,18}") || !Arrays.asList(
                        "lock_advisor", "self_node", "assigned_group_owner").contains(source)) {
                    throw new JSONException("Original advisor source");
                }
                LinearLayout c = card();
                ui.add(c, ui.text(advisor.getString("name"), 20, Ui.INK, true), -2);
                fact(c, "顾问标识", id);
                fact(c, "原来源", source.equals("lock_advisor") ? "原指定顾问"
                        : source.equals("self_node") ? "本人原节点身份" : "原社群分配顾问");
                nav(c, "查看顾问公开服务资料", null, "advisor-card", args("advisor_id", id));
                hint("仅核对原顾问归属；未切换服务顾问、未新建顾问关系或专属会话。");
            });
        }

        @Override public void changed() {
            if (sessions != null && !sessions.current(owner)) {
                active = false; epoch++; generation++; clear();
                state.setText("登录已变化，请重新进入本人顾问页面");
            }
        }

        @Override public void onPause() { active = false; epoch++; generation++; if (content != null) clear(); super.onPause(); }
        @Override public void onResume() {
            super.onResume();
            // The advisor is fetched again on resume only when the same session is still current.
            if (sessions != null && sessions.current(owner) && !active) { active = true; fetch(); }
        }
        @Override public void onDestroyView() {
            active = false; epoch++;
            if (sessions != null) sessions.removeListener(this);
            sessions = null; owner = null; super.onDestroyView();
        }
    }
}
