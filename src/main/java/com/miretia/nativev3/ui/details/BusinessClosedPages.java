/*
 * Maps route strings to a fixed set of unavailable business entries and builds one shared
 * placeholder fragment for any of them. The static block fills two tables when the class loads:
 * register adds each canonical entry, and alias then points extra route strings at an entry
 * already registered, so every alias must come after its register call. create resolves a route to
 * its entry and passes only the canonical key to a Closed fragment, which looks the key up again
 * when it draws its page. all and allRoutes expose read-only views of the same tables.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.AuthFragment;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.SupportListFragment;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no instance state: every table and method is static, and the tables change only while the
 * static initializer runs.
 */
public final class BusinessClosedPages {
    /**
     * Holds exactly one entry per canonical key; a LinkedHashMap keeps registration order, so
     * all() lists entries in the order of the register calls below.
     */
    private static final LinkedHashMap<String, Closure> primary = new LinkedHashMap<>();
    /**
     * Maps every string create accepts to its entry: each canonical key plus every alias. Lookups
     * are exact string matches with no trimming or case folding.
     */
    private static final Map<String, Closure> routes = new HashMap<>();

    static {
        // Runs once at class load. Any IllegalStateException thrown by register or alias here
        // stops class initialization, so a bad entry fails on first use of the class rather than
        // at navigation time.
        register(73, "share-app", "分享业务卡片");
        // Two alias forms are listed because routes does no normalization: "pages/im/share-app"
        // and "/pages/im/share-app" are different keys, and each must be present for create to
        // match it.
        alias("pages/im/share-app", "share-app");
        alias("/pages/im/share-app", "share-app");
        // Entries with no alias lines are reachable through create only by their exact canonical
        // key, such as "business-search".
        register(76, "business-search", "业务目录搜索");
        register(77, "business-status", "业务未开放说明");
        register(233, "live-share-closed", "直播分享");
        register(234, "game-sokoban-closed", "推箱子");
        register(235, "game-tetris-closed", "俄罗斯方块");
        register(236, "movie-notice-closed", "影视版权说明与历史入口");
        // The key spells the path with hyphens, but nothing derives it; each alias names the key
        // by hand, so renaming a key means changing its register line and both alias lines
        // together.
        register(244, "legacy-pages-intro-course-detail", "课程详情");
        alias("pages/intro/course-detail", "legacy-pages-intro-course-detail");
        alias("/pages/intro/course-detail", "legacy-pages-intro-course-detail");
        register(245, "legacy-pages-home-article-detail", "文章详情");
        alias("pages/home/article-detail", "legacy-pages-home-article-detail");
        alias("/pages/home/article-detail", "legacy-pages-home-article-detail");
        register(246, "legacy-pages-live-live-swipe", "直播");
        alias("pages/live/live-swipe", "legacy-pages-live-live-swipe");
        alias("/pages/live/live-swipe", "legacy-pages-live-live-swipe");
        register(247, "legacy-pages-home-xunzhou-chat", "寻舟助理");
        alias("pages/home/xunzhou-chat", "legacy-pages-home-xunzhou-chat");
        alias("/pages/home/xunzhou-chat", "legacy-pages-home-xunzhou-chat");
        register(248, "legacy-pages-activity-activity", "活动");
        alias("pages/activity/activity", "legacy-pages-activity-activity");
        alias("/pages/activity/activity", "legacy-pages-activity-activity");
        register(249, "legacy-pages-subscribe-membership", "会员订阅");
        alias("pages/subscribe/membership", "legacy-pages-subscribe-membership");
        alias("/pages/subscribe/membership", "legacy-pages-subscribe-membership");
        register(250, "legacy-pages-payment-checkout", "付款页");
        alias("pages/payment/checkout", "legacy-pages-payment-checkout");
        alias("/pages/payment/checkout", "legacy-pages-payment-checkout");
        register(251, "legacy-pages-payment-wechat-qr", "微信扫码支付");
        alias("pages/payment/wechat-qr", "legacy-pages-payment-wechat-qr");
        alias("/pages/payment/wechat-qr", "legacy-pages-payment-wechat-qr");
        register(252, "legacy-pages-tools-light-webview", "轻应用");
        alias("pages/tools/light-webview", "legacy-pages-tools-light-webview");
        alias("/pages/tools/light-webview", "legacy-pages-tools-light-webview");
        register(253, "legacy-pages-apps-movies-index", "热爱影视");
        alias("pages/apps/movies-index", "legacy-pages-apps-movies-index");
        alias("/pages/apps/movies-index", "legacy-pages-apps-movies-index");
        register(254, "legacy-pages-apps-movie-play", "播放");
        alias("pages/apps/movie-play", "legacy-pages-apps-movie-play");
        alias("/pages/apps/movie-play", "legacy-pages-apps-movie-play");
        register(255, "legacy-pages-apps-intl-exclusive-hub", "专属应用");
        alias("pages/apps/intl-exclusive-hub", "legacy-pages-apps-intl-exclusive-hub");
        alias("/pages/apps/intl-exclusive-hub", "legacy-pages-apps-intl-exclusive-hub");
        register(256, "legacy-pages-apps-native-light-index", "原生轻应用");
        alias("pages/apps/native-light/index", "legacy-pages-apps-native-light-index");
        alias("/pages/apps/native-light/index", "legacy-pages-apps-native-light-index");
        register(257, "legacy-pages-apps-ai-stock-index", "AI股票");
        alias("pages/apps/ai-stock/index", "legacy-pages-apps-ai-stock-index");
        alias("/pages/apps/ai-stock/index", "legacy-pages-apps-ai-stock-index");
        register(258, "legacy-pages-apps-old-photo-index", "老照片修复");
        alias("pages/apps/old-photo/index", "legacy-pages-apps-old-photo-index");
        alias("/pages/apps/old-photo/index", "legacy-pages-apps-old-photo-index");
        register(259, "legacy-pages-apps-snack-recipes-index", "小吃配方");
        alias("pages/apps/snack-recipes/index", "legacy-pages-apps-snack-recipes-index");
        alias("/pages/apps/snack-recipes/index", "legacy-pages-apps-snack-recipes-index");
        register(260, "legacy-pages-apps-tv-live-hall", "电视直播");
        alias("pages/apps/tv-live-hall", "legacy-pages-apps-tv-live-hall");
        alias("/pages/apps/tv-live-hall", "legacy-pages-apps-tv-live-hall");
        register(261, "legacy-pages-apps-ai-digital-human", "数字人");
        alias("pages/apps/ai-digital-human", "legacy-pages-apps-ai-digital-human");
        alias("/pages/apps/ai-digital-human", "legacy-pages-apps-ai-digital-human");
        register(262, "legacy-pages-apps-ai-short-drama", "AI短剧");
        alias("pages/apps/ai-short-drama", "legacy-pages-apps-ai-short-drama");
        alias("/pages/apps/ai-short-drama", "legacy-pages-apps-ai-short-drama");
        register(263, "legacy-pages-apps-ai-video-index", "AI视频");
        alias("pages/apps/ai-video/index", "legacy-pages-apps-ai-video-index");
        alias("/pages/apps/ai-video/index", "legacy-pages-apps-ai-video-index");
        register(264, "legacy-pages-apps-ai-studio-index", "热爱AI创作");
        alias("pages/apps/ai-studio/index", "legacy-pages-apps-ai-studio-index");
        alias("/pages/apps/ai-studio/index", "legacy-pages-apps-ai-studio-index");
        register(265, "legacy-pages-apps-digital-human-works", "我的数字人作品");
        alias("pages/apps/digital-human/works", "legacy-pages-apps-digital-human-works");
        alias("/pages/apps/digital-human/works", "legacy-pages-apps-digital-human-works");
        register(266, "legacy-pages-apps-ai-companion", "AI陪伴");
        alias("pages/apps/ai-companion", "legacy-pages-apps-ai-companion");
        alias("/pages/apps/ai-companion", "legacy-pages-apps-ai-companion");
        register(267, "legacy-pages-apps-ai-second-brain", "智能体");
        alias("pages/apps/ai-second-brain", "legacy-pages-apps-ai-second-brain");
        alias("/pages/apps/ai-second-brain", "legacy-pages-apps-ai-second-brain");
        register(268, "legacy-pages-apps-ai-family-legacy", "家谱制作");
        alias("pages/apps/ai-family-legacy", "legacy-pages-apps-ai-family-legacy");
        alias("/pages/apps/ai-family-legacy", "legacy-pages-apps-ai-family-legacy");
        register(269, "legacy-pages-apps-ai-health-coach", "AI健康教练");
        alias("pages/apps/ai-health-coach", "legacy-pages-apps-ai-health-coach");
        alias("/pages/apps/ai-health-coach", "legacy-pages-apps-ai-health-coach");
        register(270, "legacy-pages-apps-huatuo-huatuo-hub", "AI 智能健康助手");
        alias("pages/apps/huatuo/huatuo-hub", "legacy-pages-apps-huatuo-huatuo-hub");
        alias("/pages/apps/huatuo/huatuo-hub", "legacy-pages-apps-huatuo-huatuo-hub");
        register(271, "legacy-pages-apps-huatuo-huatuo-consult", "智能问诊");
        alias("pages/apps/huatuo/huatuo-consult", "legacy-pages-apps-huatuo-huatuo-consult");
        alias("/pages/apps/huatuo/huatuo-consult", "legacy-pages-apps-huatuo-huatuo-consult");
        register(272, "legacy-pages-apps-huatuo-huatuo-medicine", "用药查询");
        alias("pages/apps/huatuo/huatuo-medicine", "legacy-pages-apps-huatuo-huatuo-medicine");
        alias("/pages/apps/huatuo/huatuo-medicine", "legacy-pages-apps-huatuo-huatuo-medicine");
        register(273, "legacy-pages-apps-huatuo-huatuo-profile", "健康档案");
        alias("pages/apps/huatuo/huatuo-profile", "legacy-pages-apps-huatuo-huatuo-profile");
        alias("/pages/apps/huatuo/huatuo-profile", "legacy-pages-apps-huatuo-huatuo-profile");
        register(274, "legacy-pages-apps-huatuo-huatuo-emergency", "紧急呼叫");
        alias("pages/apps/huatuo/huatuo-emergency", "legacy-pages-apps-huatuo-huatuo-emergency");
        alias("/pages/apps/huatuo/huatuo-emergency", "legacy-pages-apps-huatuo-huatuo-emergency");
        register(275, "legacy-pages-exchange-exchange", "兑换");
        alias("pages/exchange/exchange", "legacy-pages-exchange-exchange");
        alias("/pages/exchange/exchange", "legacy-pages-exchange-exchange");
        register(276, "legacy-pages-exchange-trade", "交易");
        alias("pages/exchange/trade", "legacy-pages-exchange-trade");
        alias("/pages/exchange/trade", "legacy-pages-exchange-trade");
        register(277, "legacy-pages-exchange-history", "订单");
        alias("pages/exchange/history", "legacy-pages-exchange-history");
        alias("/pages/exchange/history", "legacy-pages-exchange-history");
        register(278, "legacy-pages-exchange-pro-trade", "专业交易");
        alias("pages/exchange/pro-trade", "legacy-pages-exchange-pro-trade");
        alias("/pages/exchange/pro-trade", "legacy-pages-exchange-pro-trade");
        register(279, "legacy-pages-exchange-quick-trade", "快捷兑换");
        alias("pages/exchange/quick-trade", "legacy-pages-exchange-quick-trade");
        alias("/pages/exchange/quick-trade", "legacy-pages-exchange-quick-trade");
        register(280, "legacy-pages-learning-index", "热爱学习");
        alias("pages/learning/index", "legacy-pages-learning-index");
        alias("/pages/learning/index", "legacy-pages-learning-index");
        register(281, "legacy-pages-learning-detail", "课程详情");
        alias("pages/learning/detail", "legacy-pages-learning-detail");
        alias("/pages/learning/detail", "legacy-pages-learning-detail");
        register(282, "legacy-pages-learning-manage", "课程管理");
        alias("pages/learning/manage", "legacy-pages-learning-manage");
        alias("/pages/learning/manage", "legacy-pages-learning-manage");
        register(283, "legacy-pages-platform-runtime-index", "热爱应用");
        alias("pages/platform/runtime/index", "legacy-pages-platform-runtime-index");
        alias("/pages/platform/runtime/index", "legacy-pages-platform-runtime-index");
        register(284, "legacy-pages-platform-app-detail-index", "应用详情");
        alias("pages/platform/app-detail/index", "legacy-pages-platform-app-detail-index");
        alias("/pages/platform/app-detail/index", "legacy-pages-platform-app-detail-index");
        register(285, "legacy-pages-apps-water-margin-collectibles", "水浒数藏");
        alias("pages/apps/water-margin-collectibles", "legacy-pages-apps-water-margin-collectibles");
        alias("/pages/apps/water-margin-collectibles", "legacy-pages-apps-water-margin-collectibles");
        register(286, "legacy-pages-apps-app-intro", "应用介绍");
        alias("pages/apps/app-intro", "legacy-pages-apps-app-intro");
        alias("/pages/apps/app-intro", "legacy-pages-apps-app-intro");
        register(287, "legacy-pages-tools-mining_beta", "通用卡福利");
        alias("pages/tools/mining_beta", "legacy-pages-tools-mining_beta");
        alias("/pages/tools/mining_beta", "legacy-pages-tools-mining_beta");
        register(288, "legacy-pages-project-compute-ecosystem", "算力生态");
        alias("pages/project/compute-ecosystem", "legacy-pages-project-compute-ecosystem");
        alias("/pages/project/compute-ecosystem", "legacy-pages-project-compute-ecosystem");
        register(289, "legacy-pages-project-compute-income", "收入管理");
        alias("pages/project/compute-income", "legacy-pages-project-compute-income");
        alias("/pages/project/compute-income", "legacy-pages-project-compute-income");
        register(290, "legacy-pages-project-physics-ai", "物理AI");
        alias("pages/project/physics-ai", "legacy-pages-project-physics-ai");
        alias("/pages/project/physics-ai", "legacy-pages-project-physics-ai");
        register(291, "legacy-pages-project-maliang-ai", "马良AI");
        alias("pages/project/maliang-ai", "legacy-pages-project-maliang-ai");
        alias("/pages/project/maliang-ai", "legacy-pages-project-maliang-ai");
        register(292, "legacy-pages-apps-hotdrama-data", "热剧数据");
        alias("pages/apps/hotdrama-data", "legacy-pages-apps-hotdrama-data");
        alias("/pages/apps/hotdrama-data", "legacy-pages-apps-hotdrama-data");
        register(293, "legacy-pages-apps-shopping-voucher", "购物券");
        alias("pages/apps/shopping-voucher", "legacy-pages-apps-shopping-voucher");
        alias("/pages/apps/shopping-voucher", "legacy-pages-apps-shopping-voucher");
        register(294, "legacy-pages-world-world", "热爱世界");
        alias("pages/world/world", "legacy-pages-world-world");
        alias("/pages/world/world", "legacy-pages-world-world");
        register(295, "legacy-pages-operate-operate", "AI创作");
        alias("pages/operate/operate", "legacy-pages-operate-operate");
        alias("/pages/operate/operate", "legacy-pages-operate-operate");
        register(296, "legacy-pages-live-host", "主播台");
        alias("pages/live/host", "legacy-pages-live-host");
        alias("/pages/live/host", "legacy-pages-live-host");
        register(297, "legacy-pages-apps-healing-healing-index", "AI声音疗愈");
        alias("pages/apps/healing/healing-index", "legacy-pages-apps-healing-healing-index");
        alias("/pages/apps/healing/healing-index", "legacy-pages-apps-healing-healing-index");
        register(298, "legacy-pages-apps-healing-healing-player", "疗愈播放器");
        alias("pages/apps/healing/healing-player", "legacy-pages-apps-healing-healing-player");
        alias("/pages/apps/healing/healing-player", "legacy-pages-apps-healing-healing-player");
        register(299, "legacy-pages-apps-healing-subliminal-create", "潜意识重塑");
        alias("pages/apps/healing/subliminal-create", "legacy-pages-apps-healing-subliminal-create");
        alias("/pages/apps/healing/subliminal-create", "legacy-pages-apps-healing-subliminal-create");
        register(300, "legacy-pages-apps-healing-parent-story", "家长陪读睡前故事");
        alias("pages/apps/healing/parent-story", "legacy-pages-apps-healing-parent-story");
        alias("/pages/apps/healing/parent-story", "legacy-pages-apps-healing-parent-story");
        register(301, "legacy-pages-apps-healing-subliminal-player", "潜意识疗愈");
        alias("pages/apps/healing/subliminal-player", "legacy-pages-apps-healing-subliminal-player");
        alias("/pages/apps/healing/subliminal-player", "legacy-pages-apps-healing-subliminal-player");
        register(302, "legacy-pages-apps-short-drama", "热爱短剧");
        alias("pages/apps/short-drama", "legacy-pages-apps-short-drama");
        alias("/pages/apps/short-drama", "legacy-pages-apps-short-drama");
        register(303, "legacy-pages-apps-ai-portrait", "热爱写真");
        alias("pages/apps/ai-portrait", "legacy-pages-apps-ai-portrait");
        alias("/pages/apps/ai-portrait", "legacy-pages-apps-ai-portrait");
        register(304, "legacy-pages-apps-healing-ai-singer", "热爱歌手");
        alias("pages/apps/healing/ai-singer", "legacy-pages-apps-healing-ai-singer");
        alias("/pages/apps/healing/ai-singer", "legacy-pages-apps-healing-ai-singer");
        register(305, "legacy-pages-apps-voice-song-index", "AI创作我来唱");
        alias("pages/apps/voice-song/index", "legacy-pages-apps-voice-song-index");
        alias("/pages/apps/voice-song/index", "legacy-pages-apps-voice-song-index");
        register(306, "legacy-pages-apps-voice-manage", "声音管理");
        alias("pages/apps/voice/manage", "legacy-pages-apps-voice-manage");
        alias("/pages/apps/voice/manage", "legacy-pages-apps-voice-manage");
        register(307, "legacy-pages-apps-t2v-index", "AI文生视频");
        alias("pages/apps/t2v/index", "legacy-pages-apps-t2v-index");
        alias("/pages/apps/t2v/index", "legacy-pages-apps-t2v-index");
        register(308, "legacy-pages-apps-health-health-hub", "AI 健康管家");
        alias("pages/apps/health/health-hub", "legacy-pages-apps-health-health-hub");
        // The ids run upward in this block, but register checks only that keys are unique; id
        // takes part only in the conflict test inside alias.
        alias("/pages/apps/health/health-hub", "legacy-pages-apps-health-health-hub");
        register(309, "legacy-pages-apps-health-health-profile", "健康档案");
        alias("pages/apps/health/health-profile", "legacy-pages-apps-health-health-profile");
        alias("/pages/apps/health/health-profile", "legacy-pages-apps-health-health-profile");
        register(310, "legacy-pages-apps-health-health-consult", "智能问诊");
        alias("pages/apps/health/health-consult", "legacy-pages-apps-health-health-consult");
        alias("/pages/apps/health/health-consult", "legacy-pages-apps-health-health-consult");
        register(311, "legacy-pages-apps-health-health-medicine", "用药助手");
        alias("pages/apps/health/health-medicine", "legacy-pages-apps-health-health-medicine");
        alias("/pages/apps/health/health-medicine", "legacy-pages-apps-health-health-medicine");
        register(312, "legacy-pages-apps-health-health-emergency", "紧急联系");
        alias("pages/apps/health/health-emergency", "legacy-pages-apps-health-health-emergency");
        alias("/pages/apps/health/health-emergency", "legacy-pages-apps-health-health-emergency");
        register(313, "legacy-pages-apps-homework-index", "作业辅导");
        alias("pages/apps/homework/index", "legacy-pages-apps-homework-index");
        alias("/pages/apps/homework/index", "legacy-pages-apps-homework-index");
        register(314, "legacy-pages-apps-homework-chat", "作业辅导对话");
        alias("pages/apps/homework/chat", "legacy-pages-apps-homework-chat");
        alias("/pages/apps/homework/chat", "legacy-pages-apps-homework-chat");
        register(315, "legacy-pages-apps-healing-public-books", "公共版权书阁");
        alias("pages/apps/healing/public-books", "legacy-pages-apps-healing-public-books");
        alias("/pages/apps/healing/public-books", "legacy-pages-apps-healing-public-books");
        register(316, "legacy-pages-apps-miretia-games-kart", "热爱卡丁车");
        alias("pages/apps/miretia-games/kart", "legacy-pages-apps-miretia-games-kart");
        alias("/pages/apps/miretia-games/kart", "legacy-pages-apps-miretia-games-kart");
        register(317, "legacy-pages-apps-miretia-games-lumen-maze", "光轨迷城");
        alias("pages/apps/miretia-games/lumen-maze", "legacy-pages-apps-miretia-games-lumen-maze");
        alias("/pages/apps/miretia-games/lumen-maze", "legacy-pages-apps-miretia-games-lumen-maze");
        // Titles are not checked for uniqueness: this entry and the one registered with id 302
        // share the same title and differ only by key and id.
        register(318, "legacy-pages-apps-dh-dh-short-drama", "热爱短剧");
        alias("pages/apps/dh/dh-short-drama", "legacy-pages-apps-dh-dh-short-drama");
        alias("/pages/apps/dh/dh-short-drama", "legacy-pages-apps-dh-dh-short-drama");
        register(319, "legacy-pages-community-feed", "社区");
        alias("pages/community/feed", "legacy-pages-community-feed");
        alias("/pages/community/feed", "legacy-pages-community-feed");
        register(320, "legacy-pages-community-ai-news-detail", "动态");
        alias("pages/community/ai-news-detail", "legacy-pages-community-ai-news-detail");
        alias("/pages/community/ai-news-detail", "legacy-pages-community-ai-news-detail");
        register(321, "legacy-pages-shop-ecommerce", "返利商城");
        alias("pages/shop/ecommerce", "legacy-pages-shop-ecommerce");
        alias("/pages/shop/ecommerce", "legacy-pages-shop-ecommerce");
        register(322, "legacy-pages-shop-create_shop", "开店");
        alias("pages/shop/create_shop", "legacy-pages-shop-create_shop");
        alias("/pages/shop/create_shop", "legacy-pages-shop-create_shop");
        register(323, "legacy-pages-shop-store-entry", "开店");
        alias("pages/shop/store-entry", "legacy-pages-shop-store-entry");
        alias("/pages/shop/store-entry", "legacy-pages-shop-store-entry");
        register(324, "legacy-pages-shop-checkout", "确认订单");
        alias("pages/shop/checkout", "legacy-pages-shop-checkout");
        alias("/pages/shop/checkout", "legacy-pages-shop-checkout");
        register(325, "legacy-pages-shop-national-stores", "全国门店");
        alias("pages/shop/national-stores", "legacy-pages-shop-national-stores");
        alias("/pages/shop/national-stores", "legacy-pages-shop-national-stores");
        register(326, "legacy-pages-apps-app-development", "APP开发");
        alias("pages/apps/app-development", "legacy-pages-apps-app-development");
        alias("/pages/apps/app-development", "legacy-pages-apps-app-development");
        register(327, "legacy-pages-project-drama-hub", "官方短剧");
        alias("pages/project/drama-hub", "legacy-pages-project-drama-hub");
        alias("/pages/project/drama-hub", "legacy-pages-project-drama-hub");
        // These embedded entries have no path-style aliases, so create matches them only when
        // passed the exact "embedded-..." key.
        register(328, "embedded-NativeLightAntiscamView", "反诈助手");
        register(329, "embedded-NativeLightFoodView", "饮食助手");
        register(330, "embedded-NativeLightLedgerView", "记账本");
        register(331, "embedded-NativeLightMeditationView", "冥想音乐");
        register(332, "embedded-NativeLightPosterView", "门店海报");
        register(333, "embedded-NativeLightSecondhandView", "二手流转");
        register(334, "embedded-NativeLightSpeakingView", "口语练习");
        // The last registration; any alias for this key would have to follow this line, or alias
        // would throw.
        register(335, "industry-feed", "行业内容");
    }

    /**
     * Builds the entry and stores it under its key in both tables, so the canonical key is itself
     * a valid route for create.
     */
    private static void register(int id, String key, String title) {
        Closure rule = new Closure(id, key, title);
        // Throws when the key already exists in either table. Because of short-circuit evaluation,
        // routes.put runs only when primary had no such key; a key equal to an alias added earlier
        // is still caught by the routes.put result.
        if (primary.put(key, rule) != null || routes.put(key, rule) != null) {
            throw new IllegalStateException("Duplicate closed business key");
        }
    }

    /**
     * Requires key to be registered already; otherwise it throws, which is what the ordering
     * message refers to.
     */
    private static void alias(String route, String key) {
        Closure rule = primary.get(key);
        if (rule == null) {
            throw new IllegalStateException("Closed route ordering");
        }
        // putIfAbsent leaves an existing mapping in place. Listing the same alias for the same
        // entry twice passes silently, because the ids match, while an alias already taken by an
        // entry with another id throws.
        Closure previous = routes.putIfAbsent(route, rule);
        if (previous != null && previous.id != rule.id) {
            throw new IllegalStateException("Conflicting closed route");
        }
    }

    /**
     * Copies the values into a new list before wrapping it, so the caller gets a read-only
     * snapshot in registration order, one element per canonical key with aliases excluded.
     */
    public static List<Closure> all() {
        return Collections.unmodifiableList(new ArrayList<>(primary.values()));
    }

    /**
     * Wraps the live map without copying; since routes changes only during class initialization,
     * the view stays stable. It contains both canonical keys and aliases, so several keys can map
     * to the same Closure.
     */
    public static Map<String, Closure> allRoutes() {
        return Collections.unmodifiableMap(routes);
    }

    /**
     * Returns null for any route not in routes, including null itself for a HashMap, so callers
     * must handle a null result. Otherwise it builds a fresh fragment on every call.
     */
    public static Fragment create(String route) {
        Closure rule = routes.get(route);
        if (rule == null) {
            return null;
        }
        Closed fragment = new Closed();
        Bundle arguments = new Bundle();
        // Stores the canonical key rather than the route string, so "pages/apps/movie-play",
        // "/pages/apps/movie-play" and "legacy-pages-apps-movie-play" all produce identical
        // arguments. Because the state travels in the arguments Bundle, the fragment can be
        // rebuilt from it after the system recreates it.
        arguments.putString("closed_key", rule.key);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Immutable record for one closed entry: id is compared in alias, key links the tables to the
     * fragment arguments, and title is shown in the page header.
     */
    public static final class Closure {
        public final int id;
        public final String key;
        public final String title;

        /**
         * Private, so entries are created only through register and the set of entries is fixed by
         * the static block.
         */
        private Closure(int id, String key, String title) {
            this.id = id;
            this.key = key;
            this.title = title;
        }
    }

    /**
     * Public static nested class with the implicit no-argument constructor, which the framework
     * needs to re-create the fragment from its arguments.
     */
    public static final class Closed extends Fragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // Reads the key from the arguments and falls back to an empty default when there are
            // no arguments or no "closed_key" entry.
            String key = getArguments() == null ? "" : getArguments().getString("closed_key", "");
            // Looks the key up in primary, not routes, so only canonical keys pass. An alias
            // string placed directly in the arguments, a missing key, or one from another source
            // all reach the exception below instead of drawing a page.
            Closure rule = primary.get(key);
            if (rule == null) {
                throw new IllegalStateException("Unverified closed business route");
            }
            // Casts the host activity without a check, so this fragment works only when attached
            // to MainActivity; any other host throws ClassCastException here. The cast result is
            // also captured by both button callbacks below.
            MainActivity main = (MainActivity) getActivity();
            Ui ui = new Ui(main);
            LinearLayout page = ui.col();
            // Padding order is left, top, right, bottom, each value passed through ui.d before
            // being set.
            page.setPadding(ui.d(22.0F), ui.d(12.0F), ui.d(22.0F), ui.d(32.0F));
            // The header shows the entry's title, and its callback pops the fragment back stack,
            // closing this page from whatever route opened it.
            ui.add(page, ui.pageHeader(rule.title, () -> getFragmentManager().popBackStack()), 48);

            // Below the header the page stacks a spaced lock icon, a centered heading and a
            // centered two-line body. The text is the same for every entry; only the header title
            // varies by key.
            ui.gap(page, 72);
            TextView lock = ui.icon("locked", 36, 0xFF909090);
            lock.setGravity(Gravity.CENTER);
            ui.add(page, lock, 60);
            ui.gap(page, 20);
            TextView title = ui.text("暂未开放", 24, 0xFFD6D6D6, true);
            title.setGravity(Gravity.CENTER);
            ui.add(page, title, LinearLayout.LayoutParams.WRAP_CONTENT);
            ui.gap(page, 18);
            TextView body = ui.text("此项服务暂未开放。\n开放安排以实际官方通知为准。", 14, 0xFF909090, false);
            body.setGravity(Gravity.CENTER);
            ui.add(page, body, LinearLayout.LayoutParams.WRAP_CONTENT);

            ui.gap(page, 32);
            // Opens the "notice-list" detail with an empty Bundle, so no argument about the closed
            // entry is passed on.
            ui.add(page, ui.button("查看官方通知", false, () -> main.openDetail("notice-list", new Bundle())), 48);
            ui.gap(page, 12);
            // Checks the session when the button is tapped, not when the view is built: a null
            // from main.runtime().sessions.capture() shows AuthFragment, anything else shows
            // SupportListFragment.
            ui.add(page, ui.button("查看本人受理", false, () -> main.show(main.runtime().sessions.capture() == null ? new AuthFragment() : new SupportListFragment(), true)), 48);
            // The assembled column is passed to ui.scroll and the result is returned as the
            // fragment's root view.
            return ui.scroll(page);
        }
    }
}
