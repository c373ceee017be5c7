/*
 * Fills a given page layout with the discovery screen: a community row with unread counts, a KTV
 * card, then three groups of navigation rows. Every row and the card ask the visible supplier on
 * each click and do nothing when it reports false. A row's route either picks a dedicated fragment
 * or activity in the click switch or falls through to activity.openDetail with the route string.
 * draw hands back the CommunityUnreadCounts view it placed in the community row.
 */
package com.miretia.nativev3.ui;

import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;

import java.util.function.BooleanSupplier;

/**
 * Holds only static builders; the private constructor blocks instances.
 */
final class SocialDiscoveryPage {
    private SocialDiscoveryPage() {}

    static CommunityUnreadCounts draw(MainActivity activity, Ui ui,
                                      LinearLayout page, BooleanSupplier visible) {
        activity.runtime().warmDiscovery();
        page.setPadding(0, 0, 0, ui.d(20));
        page.setBackgroundColor(SocialStyle.PAGE);
        LinearLayout modules = ui.col();
        LinearLayout moments = entry(activity, ui, "社区", "discovery-share",
                "moments", visible);
        CommunityUnreadCounts counts = new CommunityUnreadCounts(activity, ui);
        // entry's last child is the trailing arrow, so inserting at childCount - 1 puts the counts
        // between the label block and the arrow.
        moments.addView(counts, moments.getChildCount() - 1,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(28)));
        ui.add(modules, moments, ViewGroup.LayoutParams.WRAP_CONTENT);
        SocialStyle.rule(ui, modules, 64);
        LinearLayout.LayoutParams karaokeWidth =
                new LinearLayout.LayoutParams(-1, ui.d(104));
        karaokeWidth.setMargins(ui.d(14), ui.d(7), ui.d(14), ui.d(7));
        modules.addView(karaokeEntry(activity, ui, visible), karaokeWidth);
        ui.add(page, modules, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(page, 11);
        // An empty title makes section skip its heading, so this first group has rows only.
        section(activity, ui, page, visible, "",
                new Entry("AI超市", "social-ai-market-filled", "ai-market"),
                new Entry("热爱商城", "shop", "mall"),
                new Entry("商家", "shop", "merchant-directory"),
                new Entry("3D打印", "cube", "print3d"),
                new Entry("短剧中心", "videocam", "compute-drama"),
                new Entry("热爱企业", "discovery-workbench", "reqi"),
                new Entry("圣佛阁", "globe", "temple"));
        section(activity, ui, page, visible, "交流与日常",
                new Entry("每日签到", "discovery-signin", "signin"),
                new Entry("休闲小程序", "discovery-miniapps", "lightapps"));
        section(activity, ui, page, visible, "专属经营台",
                new Entry("直播控制台", "videocam", "live-console"),
                new Entry("工作台", "discovery-workbench", "workbench"),
                new Entry("权益市场", "discovery-rights", "rights"));
        return counts;
    }

    private static View karaokeEntry(MainActivity activity, Ui ui,
                                     BooleanSupplier visible) {
        FrameLayout card = KtvStageArtwork.panel(
                activity, ui, R.drawable.ktv_room_mic, 15, true);
        LinearLayout row = ui.row();
        row.setPadding(ui.d(13), ui.d(10), ui.d(12), ui.d(10));
        LinearLayout copy = ui.col();
        TextView icon = ui.icon("sound", 23, 0xffffa777);
        icon.setTextColor(0xffffa777);
        copy.addView(icon, new LinearLayout.LayoutParams(
                ui.d(28), ui.d(23)));
        TextView title = ui.text("热爱KTV", 24,
                0xffffffff, true);
        title.setTextColor(0xffffffff);
        ui.add(copy, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(copy, 6);
        TextView subtitle = ui.text("开房、进房，和歌友一起唱", 14,
                0xfff4efe2, false);
        subtitle.setTextColor(0xfff4efe2);
        ui.add(copy, subtitle, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = ui.icon("right", 18, 0xffffffff);
        arrow.setTextColor(0xffffffff);
        arrow.setBackground(KtvStageArtwork.shape(
                ui, 0x99536560, 27));
        row.addView(arrow, new LinearLayout.LayoutParams(
                ui.d(38), ui.d(38)));
        card.addView(row, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER_VERTICAL));
        card.setForeground(
                KtvStageArtwork.ripple(ui, 0, 15));
        card.setOnClickListener(view -> {
            // Taps are ignored while the supplier reports the page as not visible.
            if (visible.getAsBoolean()) {
                activity.show(KtvPage.create(), true);
            }
        });
        card.setFocusable(true);
        card.setContentDescription("热爱KTV，听现场，唱喜欢的歌");
        return card;
    }

    private static void section(MainActivity activity, Ui ui,
                                LinearLayout page, BooleanSupplier visible,
                                String title, Entry... items) {
        // Title must not be null, since isEmpty is called on it directly.
        if (!title.isEmpty()) {
            TextView label = ui.text(title, 13, 0xff909090, true);
            label.setPadding(ui.d(16), ui.d(7), ui.d(16), ui.d(7));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                label.setAccessibilityHeading(true);
            }
            ui.add(page, label, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        LinearLayout rows = ui.col();
        rows.setBackgroundColor(SocialStyle.LIST);
        for (Entry item : items) {
            // A rule goes before every row except the first; the count includes earlier rules, but
            // any count above zero means a row was already added.
            if (rows.getChildCount() > 0) {
                SocialStyle.rule(ui, rows, 64);
            }
            ui.add(rows, entry(activity, ui, item.label, item.icon, item.route, visible),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ui.add(page, rows, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(page, 8);
    }

    private static LinearLayout entry(MainActivity activity, Ui ui,
                                      String title, String iconName, String route,
                                      BooleanSupplier visible) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(23), ui.d(10), ui.d(16), ui.d(10));
        row.setMinimumHeight(ui.d(55));
        // The icon name sets the base color and the switch overrides it for some routes, so mall
        // and merchant-directory share the shop icon yet get different colors; routes not listed,
        // such as signin, keep entryColor's result.
        int color = SocialStyle.entryColor(iconName);
        switch (route) {
            case "mall": case "temple": color = 0xffda9b1d; break;
            case "merchant-directory": color = 0xff9a74e4; break;
            case "moments": case "reqi": color = 0xff2782d7; break;
            case "print3d": color = 0xff26a76f; break;
        }
        row.addView(SocialStyle.icon(activity, ui,
                iconName, 23, color), new LinearLayout.LayoutParams(
                ui.d(24), ui.d(24)));
        LinearLayout copy = ui.col();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        ui.add(copy, ui.text(title, 17, SocialStyle.INK, false), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams width =
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        width.setMarginStart(ui.d(16));
        row.addView(copy, width);
        // Only the ai-market row gets a subtitle, a taller minimum height and a tag that
        // identifies the row.
        if ("ai-market".equals(route)) {
            ui.gap(copy, 3);
            ui.add(copy, ui.text("找工具、买服务", 13, 0xff909090, false),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setMinimumHeight(ui.d(69));
            row.setTag("discovery-ai-market");
        }
        row.addView(SocialStyle.icon(activity, ui,
                "right", 15, 0xff909090), new LinearLayout.LayoutParams(
                ui.d(20), ui.d(24)));
        ui.touch(row, SocialStyle.LIST, 0);
        row.setContentDescription(title);
        row.setOnClickListener(view -> {
            // Clicks are dropped while the page is not visible, before any route is resolved.
            if (!visible.getAsBoolean()) return;
            switch (route) {
                case "lightapps": activity.show(
                                MiniAppHubFragment.create(), true); break;
                // reqi is the only route that starts a separate Activity instead of showing a
                // fragment.
                case "reqi": activity.startActivity(
                                new Intent(
                                        activity, ReqiActivity.class)); break;
                case "temple": activity.show(
                                new TempleWorldFragment(), true); break;
                case "ai-market": activity.show(new AiMarketHub.Page(), true); break;
                case "compute-drama": activity.show(
                                new ComputeDramaFragment(), true); break;
                case "moments": activity.show(MomentsFragment.feed(), true); break;
                case "print3d": activity.show(
                                Print3DFragment.create("home", ""), true); break;
                // rights and workbench open the same fragment and differ only in the boolean
                // passed to create.
                case "rights": activity.show(
                                PersonalHubFragment.create(true), true); break;
                case "workbench": activity.show(
                                PersonalHubFragment.create(false), true); break;
                // Routes without a case here, namely mall, merchant-directory, signin and
                // live-console, go to openDetail with a null second argument.
                default: activity.openDetail(route, null);
            }
        });
        return row;
    }

    /**
     * Immutable label, icon name and route for one navigation row; icon feeds both the drawn icon
     * and the color lookup.
     */
    private static final class Entry {
        private final String label;
        private final String icon;
        private final String route;

        private Entry(String label, String icon, String route) {
            this.label = label;
            this.icon = icon;
            this.route = route;
        }
    }
}
