/*
 * Shows the user's credit score out of 9, any restriction in force, the nine deduction tiers, the
 * rule explanations and the deduction history, all rebuilt from one JSON object. create stores a
 * first snapshot as a string argument, and onCreateView parses it and draws at once. It then asks
 * GovernanceUi.read for fresh data and redraws when that arrives. The active flag and the
 * generation counter together gate that callback, so a reply that comes after onDestroyView or
 * after the view was recreated fails the predicate.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreditRulesFragment extends Fragment {
    private MainActivity host;
    private Ui ui;
    private LinearLayout body;
    /**
     * Starts as an empty object so draw and its opt lookups never see null.
     */
    private JSONObject data = new JSONObject();
    private boolean active;
    /**
     * Bumped on each view creation and destruction; a pending read compares it to the value it
     * captured.
     */
    private int generation;

    static CreditRulesFragment create(JSONObject snapshot) {
        CreditRulesFragment page = new CreditRulesFragment();
        Bundle args = new Bundle();
        // A null snapshot is stored as an empty object, which draw renders with a dash for the
        // score and local texts for every rule tier.
        args.putString("snapshot", snapshot == null ? "{}" : snapshot.toString());
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater rawInflater, ViewGroup container, Bundle state) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        active = true;
        try {
            // Malformed argument text is ignored, so data keeps whatever it already held.
            data = new JSONObject(getArguments().getString("snapshot", "{}"));
        } catch (JSONException ignored) {
        }
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xFF111111);
        ui.add(root, ui.pageHeader("信用分", () -> host.getFragmentManager().popBackStack()), 52);
        body = ui.col();
        body.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(28));
        // Width -1 matches the parent, and zero height with weight 1 lets the scroll area take all
        // the height left under the header.
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        // Drawn at once from the argument snapshot so the page is filled before the read returns.
        draw();
        // The token is taken after incrementing, so only the read started by this view creation
        // can pass the predicate below.
        int token = ++generation;
        GovernanceUi.read(host, () -> active && isAdded() && generation == token, snapshot -> {
            data = snapshot;
            draw();
        });
        return root;
    }

    /**
     * Clears body and rebuilds every section from data, so repeated calls never stack sections and
     * each call shows only the latest snapshot.
     */
    private void draw() {
        body.removeAllViews();
        // Defaults to 9 and is clamped into 0..9, e.g. 12 becomes 9 and -3 becomes 0; when the key
        // is absent the clamped 9 only picks the default label, since the number, segments and
        // deduction text check has("score").
        int score = Math.max(0, Math.min(9, data.optInt("score", 9)));
        LinearLayout summary = card();
        LinearLayout scoreLine = ui.row();
        scoreLine.addView(ui.text(data.has("score") ? Integer.toString(score) : "—", 48, 0xffff6a00, true));
        scoreLine.addView(ui.text(" / 9", 18, 0xff909090, false));
        TextView status = ui.text(data.optString("status_label", score == 9 ? "信用良好" : "查看当前限制"), 13, 0xffff6a00, false);
        status.setGravity(Gravity.END);
        scoreLine.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        ui.add(summary, scoreLine, -2);
        ui.gap(summary, 16);
        LinearLayout segments = ui.row();
        for (int i=0;i<9;i++) {
            View segment = new View(host);
            // Segments with an index below the score are filled: a score of 6 fills indices 0 to 5
            // and leaves 6 to 8 grey.
            segment.setBackground(ui.bg(data.has("score") && i < score ? 0xffff6a00 : 0xff242424, 3, false));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.d(5), 1);
            if (i > 0) p.leftMargin = ui.d(5);
            segments.addView(segment, p);
        }
        ui.add(summary, segments, 5);
        ui.gap(summary, 14);
        // Deduction is 9 minus the clamped score, so a score of 6 reads as 3 points deducted.
        ui.add(summary, ui.text(data.has("score") ? "累计扣分 " + (9 - score) + " 分" : "", 14, 0xff909090, false), -2);
        ui.add(body, summary, -2);

        String restriction = data.optString("restriction_summary", "");
        // The restriction card appears only for a non-empty summary; the until line inside it is
        // optional as well.
        if (!restriction.isEmpty()) {
            ui.gap(body, 12);
            LinearLayout state = card();
            ui.add(state, ui.text("当前使用状态", 16, 0xffd6d6d6, true), -2);
            ui.gap(state, 10);
            ui.add(state, ui.text(restriction, 14, 0xff909090, false), -2);
            String until = data.optString("restriction_until_text", "");
            if (!until.isEmpty()) { ui.gap(state, 8); ui.add(state, ui.text(until, 13, 0xffff6a00, false), -2); }
            ui.add(body, state, -2);
        }

        heading("累计扣分与限制");
        LinearLayout rules = card();
        // Indexed by points - 1 for the fallback tier texts; tiers 1 and 5 use fixed sentences, so
        // tier 7, for example, reads ranges[6].
        String[] ranges = {"24小时","7天","90天","365天","永久","90天","25天","180天","365天，并需人工核验"};
        JSONArray apiRules = data.optJSONArray("credit_rules");
        for (int points=1;points<=9;points++) {
            // Each tier falls back on its own: a missing array, a short array or a non-object
            // entry gives the local title and description for that tier only.
            JSONObject apiRule = apiRules == null ? null : apiRules.optJSONObject(points - 1);
            String title = apiRule == null ? "累计扣 " + points + " 分" : apiRule.optString("title");
            // The fallback takes one of four forms: tier 1 is fixed, tiers 2 to 4 suspend posting
            // for a range, tier 5 is permanent, and tiers 6 to 9 restrict login for a range.
            String text = apiRule == null ? (points == 1 ? "暂停社交与发布，持续24小时。" : (points < 5 ? "暂停群聊发言、社区发布、评论与点赞，持续" + ranges[points-1] + "。" : (points == 5 ? "永久暂停群聊发言、社区发布、评论与点赞。" : "限制账号登录，持续" + ranges[points-1] + "。"))) : apiRule.optString("description");
            if (points > 1) ui.line(rules);
            LinearLayout item = ui.row();
            item.setPadding(0, ui.d(14), 0, ui.d(14));
            // Tiers 1 to 5 get the accent colour, tiers 6 to 9 grey.
            TextView num = ui.text(Integer.toString(points), 15, points <= 5 ? 0xffff6a00 : 0xff909090, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(ui.bg(0xff242424, 10, false));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ui.d(32), ui.d(32));
            np.rightMargin = ui.d(12);
            item.addView(num, np);
            LinearLayout column = ui.col();
            ui.add(column, ui.text(title, 15, 0xffd6d6d6, true), -2);
            ui.gap(column, 6);
            ui.add(column, ui.text(text, 13, 0xff909090, false), -2);
            item.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            ui.add(rules, item, -2);
        }
        ui.add(body, rules, -2);

        heading("规则说明");
        LinearLayout explain = card();
        paragraph(explain, "发布与互动范围", "群聊发言、群内发布图片和视频、开播、社区分享动态、评论和点赞，均受信用状态约束。累计扣1分的24小时内，同时暂停私聊发送与主动通话，向小助手反馈除外。其他功能按明确公示的信用门槛开放。");
        paragraph(explain, "文明表达，真实交流", "请勿发布辱骂攻击、欺诈、违法内容、他人隐私或恶意刷屏。合理建议、投诉和申诉不会仅因表达不满而扣分。");
        // The inspection wording depends on scan_enabled, which reads as false when absent.
        paragraph(explain, "巡检与复核", data.optBoolean("scan_enabled") ? "系统每10分钟巡查新增群聊文字、社区正文和评论。明确恶意刷屏自动处理，疑似违规进入人工复核；每次处理记录原因与时间。" : "每10分钟巡检的规则正在准备启用，启用状态以此页显示为准。处理记录应包含原因与时间。");
        paragraph(explain, "限制如何计算", "信用满分9分，按累计扣分确定限制档位。每次处理都会显示生效时间、受限功能及恢复条件；处罚到期不会自动恢复信用分；多项限制并存时，后续扣分不会缩短原有期限。永久限制及账户冻结须按复核结果处理。");
        ui.add(body, explain, -2);

        JSONArray history = data.optJSONArray("history");
        // The whole history section is left out when the array is missing or empty, and non-object
        // entries are skipped.
        if (history != null && history.length() > 0) {
            heading("信用记录");
            LinearLayout recordCard = card();
            for (int i=0;i<history.length();i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                if (i > 0) ui.line(recordCard);
                paragraph(recordCard, "扣 " + item.optInt("points") + " 分 · " + item.optString("created_at"), item.optString("reason"));
            }
            ui.add(body, recordCard, -2);
        }

        // The review entry is shown only when the snapshot marks the user as a platform admin.
        if (data.optBoolean("platform_admin")) {
            ui.gap(body, 18);
            ui.add(body, ui.button("待复核内容", false, () -> host.show(new CreditReviewFragment(), true)), 48);
        }
        ui.gap(body, 20);
        ui.add(body, ui.button("联系热爱私人小助手", true, () -> host.show(ChatFragment.create("private", 2L, "热爱私人小助手"), true)), 48);
        ui.gap(body, 10);
        TextView note = ui.text("建议、咨询或对处理有异议，请私信置顶小助手 UID2。", 12, 0xff909090, false);
        note.setGravity(Gravity.CENTER);
        ui.add(body, note, -2);
    }

    /**
     * Shared padding and background for every section card.
     */
    private LinearLayout card() {
        LinearLayout card = ui.col();
        card.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(14));
        card.setBackground(ui.bg(0xff181818, 12, false));
        return card;
    }

    /**
     * Each heading adds its own top gap to body, so sections need no spacing of their own.
     */
    private void heading(String value) { ui.gap(body, 24); TextView t = ui.text(value, 16, 0xffd6d6d6, true); t.setPadding(ui.d(2), 0, 0, ui.d(12)); ui.add(body, t, -2); }

    private void paragraph(LinearLayout parent, String title, String value) {
        // The spacer is added only when the parent already has children, so the first paragraph in
        // a card sits flush with its padding.
        if (parent.getChildCount() > 0) ui.gap(parent, 14);
        ui.add(parent, ui.text(title, 14, 0xffd6d6d6, true), -2);
        ui.gap(parent, 6);
        ui.add(parent, ui.text(value, 13, 0xff909090, false), -2);
    }

    /**
     * Clearing active and bumping generation make the pending GovernanceUi.read predicate fail, so
     * a late snapshot cannot redraw a destroyed view.
     */
    @Override public void onDestroyView() { active = false; generation++; super.onDestroyView(); }
}
