/*
 * Builds the signed-in account's dashboard into a caller-supplied vertical layout: a profile
 * header on top, then flat cards of tappable entries separated by 12-unit gaps. Every tap handler
 * and every network callback first reads the caller's active supplier, so nothing navigates, opens
 * a dialog or touches views once that supplier reports false. The header issues two dashboard
 * posts whose results later fill in the name, subtitle, avatar and a region-completion dot in
 * place. Navigation goes either to a fragment through activity.show or to a target string through
 * open, which forwards it to openDetail with a flag bundle.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class ApprovedAccountDashboard {
    private ApprovedAccountDashboard() {}

    /**
     * Appends children in a fixed order (header, services, community, business, settings), so
     * changing the call order changes the on-screen order. The active supplier is read when an
     * entry is tapped, not while drawing.
     */
    static void draw(MainActivity activity, Ui ui, LinearLayout content, BooleanSupplier active) {
        content.setPadding(0, 0, 0, ui.d(20f));
        content.setBackgroundColor(0xFF111111);
        LinearLayout top = ui.col();
        top.setPadding(ui.d(28f), ui.d(34f), ui.d(20f), ui.d(24f));
        top.setBackgroundColor(0xFF181818);
        profile(activity, ui, top, active);
        ui.add(content, top, -2);
        ui.gap(content, 12);
        LinearLayout services = card(ui);
        add(services, activity, ui, "服务", null, "wallet", () -> {
            if (active.getAsBoolean()) {
                activity.show(ServicesHubFragment.create(), true);
            }
        });
        addCard(ui, content, services);
        ui.gap(content, 12);
        LinearLayout community = card(ui);
        add(community, activity, ui, "社区", null, "discovery-share", () -> {
            if (active.getAsBoolean()) {
                // The uid comes from the session captured at tap time, so the moments list shows
                // whichever account is signed in at that moment.
                activity.show(MomentsFragment.author(activity.runtime().sessions.capture().stamp.uid), true);
            }
        });
        // Separators go only between entries inside one card, never after its last entry.
        rule(ui, community);
        add(community, activity, ui, "卡包", null, "asset-packet", () -> {
            if (active.getAsBoolean()) {
                activity.show(ServicesHubFragment.cards(), true);
            }
        });
        rule(ui, community);
        add(community, activity, ui, "创作", null, "create", () -> {
            if (active.getAsBoolean()) {
                activity.show(new PersonalCreationsFragment(), true);
            }
        });
        addCard(ui, content, community);
        ui.gap(content, 12);
        LinearLayout business = card(ui);
        // These entries use open, which performs its own active check and routes by target string
        // instead of building a fragment.
        add(business, activity, ui, "经营", null, "shop", () -> open(activity, active, "merchant-ops"));
        addCard(ui, content, business);
        ui.gap(content, 12);
        LinearLayout account = card(ui);
        add(account, activity, ui, "设置", null, "settings", () -> open(activity, active, "settings"));
        addCard(ui, content, account);
    }

    /**
     * Builds one 60-unit row: a 42-unit tinted frame holding a centered 24-unit icon, a title
     * weighted to fill the middle, and a fixed-width action label. A tap anywhere on the row hands
     * off to AssignedAdvisorActions, passing active along.
     */
    private static void advisor(MainActivity activity, Ui ui, LinearLayout content, BooleanSupplier active) {
        LinearLayout card = card(ui);
        LinearLayout row = ui.row();
        ImageView icon = HomeVectorIcons.icon(activity, "advisor");
        icon.setColorFilter(0xFFFF6A00);
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(ui.bg(0xFF3A271C, 22, false));
        frame.addView(icon, new FrameLayout.LayoutParams(ui.d(24f), ui.d(24f), Gravity.CENTER));
        row.addView(frame, new LinearLayout.LayoutParams(ui.d(42f), ui.d(42f)));
        TextView title = ui.text("联系服务顾问", 16, 0xFFD6D6D6, false);
        LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(0, ui.d(60f), 1);
        textP.leftMargin = ui.d(12f);
        title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, textP);
        TextView chat = ui.text("联系 ›", 14, 0xFFFF6A00, false);
        chat.setGravity(Gravity.CENTER);
        row.addView(chat, new LinearLayout.LayoutParams(ui.d(60f), ui.d(48f)));
        row.setOnClickListener(v -> AssignedAdvisorActions.open(activity, active));
        ui.add(card, row, 60);
        ui.add(content, card, -2);
    }

    /**
     * Placeholder name and subtitle are shown at once and are replaced only when the profile
     * response passes the uid check below.
     */
    private static void profile(MainActivity activity, Ui ui, LinearLayout top, BooleanSupplier active) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.d(16f), 0, ui.d(16f));
        PublicAvatarView avatar = new PublicAvatarView(activity, ui, 6);
        row.addView(avatar, new LinearLayout.LayoutParams(ui.d(64f), ui.d(64f)));
        ui.touch(row, 0xFF181818, 0);
        LinearLayout stack = ui.col();
        TextView name = ui.text("我的账号", 22, 0xFFD6D6D6, true);
        TextView subtitle = ui.text("个人资料", 14, 0xFF909090, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(stack, name, -2);
        ui.gap(stack, 12);
        ui.add(stack, subtitle, -2);
        // Zero width with weight 1 lets the text stack take only the space left between the fixed
        // 64-unit avatar and the fixed-width QR and arrow controls; the single-line ellipsis keeps
        // long names from pushing them off screen.
        LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(0, -2, 1);
        textP.leftMargin = ui.d(20f);
        row.addView(stack, textP);
        row.addView(SocialStyle.action(activity, ui, "social-qr", "我的二维码", () -> {
            if (active.getAsBoolean()) {
                activity.show(new OwnProfileCardFragment(), true);
            }
        }), new LinearLayout.LayoutParams(ui.d(44f), ui.d(48f)));
        FrameLayout arrowWrap = new FrameLayout(activity);
        arrowWrap.addView(SocialStyle.icon(activity, ui, "right", 16, 0xFF595959), new FrameLayout.LayoutParams(ui.d(20f), ui.d(36f), Gravity.CENTER));
        View territoryDot = new View(activity);
        territoryDot.setBackground(ui.bg(0xFFFF4D4F, 4, false));
        territoryDot.setContentDescription("归属区域待补全");
        // The dot starts hidden and only the region_lock_status result can reveal it.
        territoryDot.setVisibility(View.GONE);
        FrameLayout.LayoutParams dotP = new FrameLayout.LayoutParams(ui.d(7f), ui.d(7f), Gravity.TOP | Gravity.RIGHT);
        dotP.topMargin = ui.d(5f);
        arrowWrap.addView(territoryDot, dotP);
        row.addView(arrowWrap, new LinearLayout.LayoutParams(ui.d(24f), ui.d(36f)));
        // The result is dropped unless the screen is still active, the status is SUCCESS and data
        // is present; on any failure the dot stays hidden and the row keeps its default
        // description.
        activity.runtime().dashboard.post("api_user_tools.php", "region_lock_status", Collections.emptyMap(), true, result -> {
            if (!active.getAsBoolean() || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                return;
            }
            boolean complete = AccountRegionState.complete(result.data);
            territoryDot.setVisibility(complete ? View.GONE : View.VISIBLE);
            row.setContentDescription(complete ? "个人资料与头像" : "个人资料与头像，归属区域待补全");
        });
        // Set synchronously as the default; when the region callback runs later it overwrites this
        // with the variant that mentions the incomplete region.
        row.setContentDescription("个人资料与头像");
        row.setOnClickListener(v -> open(activity, active, "profile-edit"));
        ui.add(top, row, -2);
        // Binds the profile only if the response belongs to the session's current account; on
        // failure or mismatch the placeholder name stays and only the subtitle changes to a
        // verification notice.
        activity.runtime().dashboard.post("api_app.php", "get_user_profile", Collections.emptyMap(), result -> {
            if (!active.getAsBoolean()) {
                return;
            }
            JSONObject data = result.data;
            // A null session capture yields an empty uid rather than throwing.
            String current = activity.runtime().sessions.capture() == null ? "" : activity.runtime().sessions.capture().stamp.uid;
            // The uid field is preferred; the id field is the fallback. Example: a response
            // without uid but with id "42" gives "42", which matches a session uid of "42".
            String loaded = data == null ? "" : data.optString("uid", data.optString("id", ""));
            if (result.status != LegacyApiClient.Status.SUCCESS || data == null || !current.equals(loaded)) {
                subtitle.setText("账号资料待核对");
                return;
            }
            String display = data.optString("display_name", "");
            // An empty display_name falls back to a default label instead of leaving the name
            // blank.
            name.setText(display.isEmpty() ? "热爱用户" : display);
            subtitle.setText("热爱号：" + current);
            // The avatar loader also receives active, so it can skip applying an image that
            // arrives after the screen is inactive.
            avatar.loadPersonDefault(activity.runtime().api.socketClient(), data.optString("avatar"), active);
        });
    }

    private static Button uiContact(MainActivity activity, Ui ui, BooleanSupplier active) {
        return ui.button("立即联系", true, () -> AssignedAdvisorActions.open(activity, active));
    }

    /**
     * Zero padding lets entries and separators span the card's full width.
     */
    private static LinearLayout card(Ui ui) {
        LinearLayout card = ui.col();
        card.setBackground(ui.bg(0xFF181818, 0, false));
        card.setPadding(0, 0, 0, 0);
        return card;
    }

    private static void addCard(Ui ui, LinearLayout content, LinearLayout card) {
        ui.add(content, card, -2);
    }

    /**
     * Adds an 18-unit gap, then a label at a fixed height of 25.
     */
    private static void section(Ui ui, LinearLayout content, String title) {
        ui.gap(content, 18);
        TextView label = ui.text(title, 14, 0xFF909090, false);
        label.setPadding(ui.d(8f), 0, 0, ui.d(8f));
        ui.add(content, label, 25);
    }

    private static void rule(Ui ui, LinearLayout card) {
        SocialStyle.rule(ui, card, 64);
    }

    private static void add(LinearLayout card, MainActivity activity, Ui ui, String title, String unused, String iconKey, Runnable action) {
        // Each entry is added at a fixed height of 56.
        ui.add(card, SocialStyle.entry(activity, ui, title, iconKey, action), 56);
    }

    /**
     * Does nothing when inactive; otherwise the target string and a bundle flagged _system_native
     * go to openDetail.
     */
    private static void open(MainActivity activity, BooleanSupplier active, String legacyTarget) {
        if (!active.getAsBoolean()) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("_system_native", true);
        activity.openDetail(legacyTarget, args);
    }

    /**
     * Shows the notice only while active, so a late caller cannot raise it over another screen.
     */
    private static void unavailable(MainActivity activity, BooleanSupplier active, String title, String message) {
        if (active.getAsBoolean()) {
            activity.notice(title, message);
        }
    }

    /**
     * Two-stage confirmation: the first dialog confirms switching or signing out. If a real-time
     * call is running, a second dialog must end it first; otherwise sessions are cleared
     * immediately. Every button re-checks active because a dialog can outlive the screen.
     */
    private static void confirmLeave(MainActivity activity, BooleanSupplier active, boolean switchAccount) {
        if (!active.getAsBoolean()) {
            return;
        }
        String verb = switchAccount ? "切换账号" : "退出登录";
        String detail = switchAccount
                ? "将返回账号登录页。当前账号的本机资料会继续按账号隔离保存。"
                : "仅退出本机登录，聊天记录、草稿、待发送消息与附件不会删除。";
        new AlertDialog.Builder(activity)
                .setTitle(verb + "？")
                .setMessage(detail)
                .setNegativeButton("取消", null)
                .setPositiveButton(verb, (dialog, which) -> {
                    if (!active.getAsBoolean()) {
                        return;
                    }
                    // Clearing sessions is deferred here; cancelling the second dialog leaves both
                    // the call and the session untouched.
                    if (activity.runtime().rtc.active()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("结束当前通话？")
                                .setMessage("需要先结束本机实时媒体，才能" + verb + "。")
                                .setNegativeButton("留在通话", null)
                                .setPositiveButton("结束并" + verb, (ignored, yes) -> {
                                    if (active.getAsBoolean()) {
                                        // The call is ended before sessions are cleared, so the
                                        // session is still present when the call shuts down.
                                        activity.runtime().rtc.end();
                                        activity.runtime().sessions.clear();
                                    }
                                }).show();
                        return;
                    }
                    activity.runtime().sessions.clear();
                }).show();
    }
}
