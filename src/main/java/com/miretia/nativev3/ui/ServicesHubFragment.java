/*
 * Builds one of four service pages (home, cards, wallet or payments) entirely in code, picked by a
 * "mode" argument stored by the static factories or by show(). onCreateView builds a header and a
 * scrolling body, hands off to the builder for that mode, then starts an asynchronous balance
 * request for every mode except payments. The builders share the body container, the cash TextView
 * and the quantities map, and the network callbacks later write into those views. Every tap and
 * every callback goes through current(), which checks that the view is still live and that the
 * session captured at creation is still the active one. onDestroyView clears that state, so late
 * responses find nothing to update.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.AmountDisplay;
import com.miretia.nativev3.domain.OwnCashBooks;
import com.miretia.nativev3.domain.WalletSnapshot;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ServicesHubFragment extends Fragment {
    /**
     * These arrays are parallel: entry i of each describes one card, so they must keep the same
     * length and order. assetGrid walks them two per row, so an odd length would index past the
     * end.
     */
    private static final String[] CODES = {"UA", "UB", "TOKEN", "HONG"};
    private static final String[] TITLES = {"福利卡", "算力卡", "通用卡", "特权卡"};
    private static final String[] ICONS = {"asset-card-ua", "asset-card-ub", "asset-card-token", "asset-card-hong"};
    private static final String[] ROUTES = {"ua-detail", "ub-detail", "token-detail", "hong-detail"};

    /**
     * Maps each card code to the quantity TextView of its tile. assetGrid fills it and the
     * wallet_snapshot callback reads it; insertion order follows CODES.
     */
    private final Map<String, TextView> quantities = new LinkedHashMap<>();
    private MainActivity host;
    private Ui ui;
    private LinearLayout body;
    private TextView cash;
    /**
     * Session captured in onCreateView. current() compares it with the live session, so work
     * started under one login never updates or navigates for another.
     */
    private SessionManager.Capture owner;
    /**
     * True only between onCreateView and onDestroyView.
     */
    private boolean active;

    public static ServicesHubFragment create() {
        return page("home");
    }

    public static ServicesHubFragment cards() {
        return page("cards");
    }

    /**
     * Keeps the mode in the arguments Bundle so it survives fragment recreation. onCreateView
     * reads it back, and any value other than cards, payments or wallet renders the home page.
     */
    private static ServicesHubFragment page(String mode) {
        ServicesHubFragment fragment = new ServicesHubFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean current() {
        // Order matters: active is set together with host in onCreateView, so a false active
        // short-circuits before host is dereferenced, and the owner null check comes before the
        // session lookup.
        return active && isAdded() && owner != null && host.runtime().sessions.current(owner);
    }

    private void open(String page) {
        if (current()) {
            NativeMessageUi.open(host, page, null);
        }
    }

    private void show(String page) {
        if (current()) {
            // Pushes a fresh instance of this fragment in another mode, which is how the wallet
            // and payments pages are reached from home.
            host.show(page(page), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; any other activity fails this cast.
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        owner = host.runtime().sessions.capture();
        active = true;
        // The same fragment instance can rebuild its view after onDestroyView, so views from the
        // previous build are dropped before the builders register new ones.
        quantities.clear();
        cash = null;
        String mode = getArguments().getString("mode", "home");

        LinearLayout root = ui.col();
        root.setBackgroundColor(0xFF111111);
        FrameLayout header = new FrameLayout(host);
        // The title follows the mode, and unknown modes get the generic services title. The back
        // action pops the fragment back stack.
        header.addView(ui.pageHeader(mode.equals("cards") ? "卡包" : mode.equals("wallet") ? "钱包" : mode.equals("payments") ? "收付款" : "服务",
                () -> getFragmentManager().popBackStack()), new FrameLayout.LayoutParams(-1, -1));
        // The dialog's labels and the route array are matched by position, so "which" picks the
        // route at the same index. "@withdrawals" is resolved by route().
        View settings = SocialStyle.action(host, ui, "more-filled", "服务设置", () -> {
            if (current()) {
                new AlertDialog.Builder(host).setItems(
                        new String[]{"收款账户设置", "账户与安全", "现金明细", "提现申请", "提现记录"},
                        (d, which) -> route(new String[]{"payment-settings", "security", "cash-records",
                                "cash-application", "@withdrawals"}[which])).show();
            }
        });
        // The cards page shows no settings action.
        if (!mode.equals("cards")) {
            header.addView(settings, new FrameLayout.LayoutParams(ui.d(48), -1, Gravity.END));
        }
        ui.add(root, header, 52);
        body = ui.col();
        body.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(28));
        // A height of 0 with weight 1 lets the scroll area take all the space left under the 52dp
        // header.
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        if (mode.equals("cards")) {
            cardsHome();
        } else if (mode.equals("payments")) {
            payments();
        } else if (mode.equals("wallet")) {
            wallet();
        } else {
            home();
        }
        // The payments page shows no balance, so it sends no request.
        if (!mode.equals("payments")) {
            loadBalances(mode.equals("cards"));
        }
        return root;
    }

    /**
     * Each call adds a 12dp gap, then a rounded section appended to body, so sections appear in
     * the order the builders call group(). A null title leaves out the heading.
     */
    private LinearLayout group(String title) {
        ui.gap(body, 12);
        LinearLayout section = ui.col();
        section.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(12));
        section.setBackground(ui.bg(0xFF1A1B1D, 14, false));
        if (title != null) {
            TextView heading = ui.text(title, 15, 0xFFBFC1C1, false);
            heading.setPadding(0, ui.d(6), 0, ui.d(8));
            ui.add(section, heading, -2);
        }
        ui.add(body, section, -2);
        return section;
    }

    /**
     * The hero stacks card artwork under a translucent shade, with two entries split by a 1px
     * rule. The wallet entry carries the cash text that loadBalances(false) fills in.
     */
    private void home() {
        FrameLayout hero = new FrameLayout(host);
        hero.addView(new ServiceCardSurface(host, "privilege", 14), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(host);
        shade.setBackgroundColor(0xBC111214);
        hero.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout row = ui.row();
        row.setPadding(ui.d(8), ui.d(10), ui.d(8), ui.d(10));
        row.addView(heroEntry("收付款", "social-qr", () -> show("payments"), false),
                new LinearLayout.LayoutParams(0, -1, 1));
        View rule = new View(host);
        rule.setBackgroundColor(0x24FFFFFF);
        row.addView(rule, new LinearLayout.LayoutParams(1, ui.d(66)));
        row.addView(heroEntry("钱包", "wallet", () -> show("wallet"), true),
                new LinearLayout.LayoutParams(0, -1, 1));
        hero.addView(row, new FrameLayout.LayoutParams(-1, -1));
        ui.add(body, hero, 148);

        ui.gap(body, 12);
        // The credit block receives this fragment's current() check as a method reference.
        GovernanceUi.credit(host, ui, body, this::current);
        LinearLayout quick = group("账户与交易");
        serviceGrid(quick);
        LinearLayout action = group(null);
        // The vertical padding is zeroed because the single entry row sets its own padding and
        // minimum height.
        action.setPadding(ui.d(16), 0, ui.d(16), 0);
        entry(action, "服务订单", null, "list", () -> open("buyer-orders"));
    }

    /**
     * The cards page holds the asset tiles, whose quantities come from wallet_snapshot, then a
     * three-link grid (three labels give columns = 3, one row), then the records panel.
     */
    private void cardsHome() {
        LinearLayout assets = assetSection();
        assetGrid(assets);
        LinearLayout links = group("卡与权益");
        grid(links, new String[]{"换卡中心", "我的权益", "权益记录"},
                new String[]{"refresh", "rights", "clock"},
                new String[]{"@exchange", "rights-qualifications", "rights-history-directory"});
        assetRecords();
    }

    /**
     * Lays out eight record entries as two rows of four, with a full-width rule before the second
     * row and a vertical rule before every column after the first.
     */
    private void assetRecords() {
        ui.gap(body, 12);
        LinearLayout panel = ui.col();
        panel.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF191B1C, 0xFF121415});
        bg.setCornerRadius(ui.d(14));
        bg.setStroke(ui.d(1), 0xFF202223);
        panel.setBackground(bg);
        TextView title = ui.text("资产记录", 15, 0xFFE7E5DF, false);
        title.setPadding(ui.d(4), 0, 0, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        ui.add(panel, title, 30);

        String[] labels = {"福利卡历史", "算力卡历史", "特权卡记录", "合成与加速", "购物券记录", "算力记录", "返利结算", "全部历史"};
        // Same text as labels, used as each item's content description.
        String[] details = {"福利卡历史", "算力卡历史", "特权卡记录", "合成与加速", "购物券记录", "算力记录", "返利结算", "全部历史"};
        String[] icons = {"rights", "globe", "certificate", "cube", "wallet", "work", "receipts", "clock"};
        String[] routes = {"historical-rights", "ub-history", "hong-original-stats",
                "synthesis-and-acceleration", "voucher-original-records", "compute-original-records",
                "rebate-settlement", "rights-history-directory"};
        for (int row = 0; row < 2; row++) {
            if (row > 0) {
                View fullRule = new View(host);
                fullRule.setBackgroundColor(0xFF222526);
                ui.add(panel, fullRule, 1);
            }
            LinearLayout line = ui.row();
            for (int col = 0; col < 4; col++) {
                // Row-major index: row 1, col 2 gives 1*4+2 = 6, the rebate entry handled below.
                int index = row * 4 + col;
                // Copied into a final local per iteration so each click listener keeps its own
                // route.
                final String route = routes[index];
                if (col > 0) {
                    View rule = new View(host);
                    rule.setBackgroundColor(0xFF222526);
                    LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(ui.d(1), ui.d(66));
                    ruleParams.topMargin = ui.d(8);
                    line.addView(rule, ruleParams);
                }
                LinearLayout item = ui.col();
                item.setGravity(Gravity.CENTER);
                item.setPadding(ui.d(2), ui.d(8), ui.d(2), ui.d(8));
                View graphic;
                // The rebate entry uses a bundled drawable instead of a named icon.
                if (index == 6) {
                    ImageView rebate = new ImageView(host);
                    graphic = rebate;
                    rebate.setImageResource(R.drawable.service_record_rebate);
                    rebate.setColorFilter(0xFFE8D6AD);
                    rebate.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Decorative only; the enclosing item carries the content description.
                    rebate.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                } else {
                    graphic = SocialStyle.icon(host, ui, icons[index], 25, 0xFFE8D6AD);
                }
                item.addView(graphic, new LinearLayout.LayoutParams(ui.d(27), ui.d(27)));
                ui.gap(item, 8);
                AppCompatTextView label = new AppCompatTextView(host);
                label.setText(labels[index]);
                label.setTextColor(0xFFDEDED8);
                label.setTextSize(12);
                label.setSingleLine(true);
                label.setGravity(Gravity.CENTER);
                label.setIncludeFontPadding(false);
                // Shrinks the text from 12sp down to 10sp in 1sp steps so longer labels still fit
                // on one line within a quarter of the panel width.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        label, 10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
                ui.add(item, label, 20);
                ui.touch(item, 0, 6);
                item.setContentDescription(details[index]);
                item.setOnClickListener(v -> route(route));
                line.addView(item, new LinearLayout.LayoutParams(0, ui.d(82), 1));
            }
            ui.add(panel, line, 82);
        }
        ui.add(body, panel, -2);
    }

    /**
     * With withCash set, the shared cash field is assigned to this entry's amount text. Otherwise
     * a 23dp gap keeps both hero entries the same height. If more than one entry took cash, the
     * last one would hold the field.
     */
    private LinearLayout heroEntry(String title, String icon, Runnable route, boolean withCash) {
        LinearLayout item = ui.col();
        item.setGravity(Gravity.CENTER);
        item.addView(SocialStyle.icon(host, ui, icon, 34, 0xFFE5E8DF), new LinearLayout.LayoutParams(
                ui.d(38), ui.d(42)));
        TextView label = ui.text(title, 19, 0xFFE5E8DF, false);
        label.setGravity(Gravity.CENTER);
        ui.add(item, label, 35);
        if (withCash) {
            cash = ui.text("—", 16, 0xFFD2D8D2, false);
            cash.setGravity(Gravity.CENTER);
            cash.setSingleLine(true);
            cash.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(item, cash, 23);
        } else {
            ui.gap(item, 23);
        }
        ui.touch(item, 0, 8);
        item.setContentDescription(title);
        // Checked again at tap time, because the view can outlive its session.
        item.setOnClickListener(v -> {
            if (current()) {
                route.run();
            }
        });
        return item;
    }

    /**
     * The large cash text here is the field that loadBalances(false) fills. Tapping the summary
     * opens the account hub through open(), which checks current().
     */
    private void wallet() {
        LinearLayout summary = group(null);
        TextView label = ui.text("现金账户 · 可用", 14, 0xFF909090, false);
        label.setGravity(Gravity.CENTER);
        ui.add(summary, label, 38);
        cash = ui.text("—", 36, 0xFFD6D6D6, true);
        cash.setGravity(Gravity.CENTER);
        cash.setSingleLine(true);
        cash.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(summary, cash, 62);
        TextView hint = ui.text("查看账户详情 ›", 13, 0xFF909090, false);
        hint.setGravity(Gravity.CENTER);
        ui.add(summary, hint, 40);
        summary.setOnClickListener(v -> open("rights-cash-hub"));

        LinearLayout services = group("账户服务");
        grid(services, new String[]{"现金明细", "提现申请", "提现记录", "收款账户"},
                new String[]{"receipts", "wallet", "clock", "social-qr"},
                new String[]{"cash-records", "cash-application", "@withdrawals", "payment-settings"});
    }

    /**
     * Passes a preferred gateway key in the arguments so the config page can start on that
     * gateway.
     */
    private void openGateway() {
        if (!current()) return;
        Bundle args = new Bundle();
        args.putString("preferred_gateway", "xunhu");
        NativeMessageUi.open(host, "merchant-payment-config", args);
    }

    /**
     * The payments page is built only from navigation entries and loads no balance.
     */
    private void payments() {
        LinearLayout receiving = group(null);
        entry(receiving, "收款账户", "支付宝、微信、银行卡", "social-qr", () -> open("payment-settings"));
        SocialStyle.rule(ui, receiving, 42);
        entry(receiving, "虎皮椒收款接口", "管理店铺支付接口", "wallet", this::openGateway);
        SocialStyle.rule(ui, receiving, 42);
        entry(receiving, "付款与订单", "查看商品订单及支付进度", "receipts", () -> open("buyer-orders"));

        LinearLayout cashRecords = group("账单与设置");
        entry(cashRecords, "现金明细", null, "receipts", () -> open("cash-records"));
        SocialStyle.rule(ui, cashRecords, 42);
        entry(cashRecords, "现金流水", null, "wallet", () -> open("cash-records"));
    }

    /**
     * An untitled heading block with no background, so the card tiles sit directly on the page.
     */
    private LinearLayout assetSection() {
        ui.gap(body, 20);
        LinearLayout section = ui.col();
        TextView title = ui.text("我的卡片", 16, 0xFFD6D6D6, true);
        title.setPadding(0, 0, 0, ui.d(12));
        ui.add(section, title, -2);
        ui.add(body, section, -2);
        return section;
    }

    /**
     * Builds rows of two tiles: with four codes, start takes the values 0 and 2. The first tile in
     * a row gets a 10dp right margin, and a 10dp gap follows only the first row.
     */
    private void assetGrid(LinearLayout parent) {
        for (int start = 0; start < CODES.length; start += 2) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            for (int index = start; index < start + 2; index++) {
                final int cardIndex = index;
                ServiceAssetCard tile = new ServiceAssetCard(host, ui, ServiceArtwork.cardKey(CODES[index]),
                        TITLES[index], index == 0, () -> open(ROUTES[cardIndex]));
                // Registers the tile's quantity view so the snapshot callback can find it by code.
                quantities.put(CODES[index], tile.quantity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (index == start) params.rightMargin = ui.d(10);
                row.addView(tile, params);
            }
            ui.add(parent, row, -2);
            if (start == 0) ui.gap(parent, 10);
        }
    }

    /**
     * Builds a fixed four-cell row. Each cell goes through route(), so reserved "@" routes also
     * work here.
     */
    private void serviceGrid(LinearLayout parent) {
        String[] labels = {"现金账户", "现金明细", "提现申请", "收款设置"};
        String[] icons = {"wallet", "list", "wallet", "social-qr"};
        String[] routes = {"rights-cash-hub", "cash-records", "cash-application", "payment-settings"};
        LinearLayout row = ui.row();
        for (int index = 0; index < 4; index++) {
            final String route = routes[index];
            LinearLayout item = ui.col();
            item.setGravity(Gravity.CENTER);
            item.addView(SocialStyle.icon(host, ui, icons[index], 27, 0xFFD0D2CD), new LinearLayout.LayoutParams(
                    ui.d(31), ui.d(37)));
            TextView label = ui.text(labels[index], 13, 0xFFD8DAD6, false);
            label.setGravity(Gravity.CENTER);
            ui.add(item, label, 34);
            ui.touch(item, 0, 8);
            item.setContentDescription(labels[index]);
            item.setOnClickListener(v -> route(route));
            row.addView(item, new LinearLayout.LayoutParams(0, ui.d(72), 1));
        }
        ui.add(parent, row, 72);
    }

    /**
     * The label may wrap to two lines inside a 38dp slot. The icon colour comes from
     * SocialStyle.entryColor for the given icon name.
     */
    private LinearLayout cell(String label, String icon) {
        LinearLayout item = ui.col();
        item.setGravity(Gravity.CENTER);
        item.setPadding(ui.d(2), ui.d(6), ui.d(2), ui.d(6));
        item.addView(SocialStyle.icon(host, ui, icon, 25, SocialStyle.entryColor(icon)),
                new LinearLayout.LayoutParams(ui.d(30), ui.d(34)));
        TextView text = ui.text(label, 13, 0xFFD6D6D6, false);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        ui.add(item, text, 38);
        ui.touch(item, 0xFF181818, 6);
        return item;
    }

    /**
     * Columns = min(4, n), so rows hold up to four cells. For 6 labels, rows start at 0 and 4, and
     * the second row holds indexes 4 and 5 plus two empty spacers so the real cells keep their
     * quarter width. Empty arrays give columns = 0 and no rows. icons and routes must be at least
     * as long as labels.
     */
    private void grid(LinearLayout parent, String[] labels, String[] icons, String[] routes) {
        int columns = Math.min(4, labels.length);
        for (int start = 0; start < labels.length; start += columns) {
            LinearLayout row = ui.row();
            for (int col = 0; col < columns; col++) {
                int index = start + col;
                if (index >= labels.length) {
                    // The spacer takes a cell's weight and height but is never clickable.
                    row.addView(new View(host), new LinearLayout.LayoutParams(0, ui.d(92), 1));
                    continue;
                }
                final String route = routes[index];
                LinearLayout item = cell(labels[index], icons[index]);
                item.setContentDescription(labels[index]);
                item.setOnClickListener(v -> route(route));
                row.addView(item, new LinearLayout.LayoutParams(0, ui.d(92), 1));
            }
            ui.add(parent, row, -2);
        }
    }

    /** Routes starting with "@" open native screens; all others open message pages. */
    private void route(String route) {
        // Checks liveness first so stale taps do nothing, then handles the reserved routes before
        // falling through to message pages.
        if (!current()) {
            return;
        }
        if (route.equals("@exchange")) {
            host.show(CardSwapFragment.create(), true);
            return;
        }
        if (route.equals("@history")) {
            host.show(PersonalHubFragment.rights(10), true);
            return;
        }
        if (route.equals("@withdrawals")) {
            // Withdrawals reuse the cash-records page, with a "kind" argument that selects the
            // withdrawal view.
            Bundle args = new Bundle();
            args.putString("kind", "withdrawals");
            NativeMessageUi.open(host, "cash-records", args);
            return;
        }
        // open() repeats the current() check, which is harmless.
        open(route);
    }

    /**
     * A row with an icon, a label, an optional grey detail line and a right chevron, with at least
     * 60dp height. Taps run the route only while current() holds.
     */
    private void entry(LinearLayout parent, String label, String detail, String icon, Runnable route) {
        LinearLayout item = ui.row();
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(0, ui.d(8), 0, ui.d(8));
        item.addView(SocialStyle.icon(host, ui, icon, 23, 0xFFD0D2CD),
                new LinearLayout.LayoutParams(ui.d(28), ui.d(44)));
        LinearLayout text = ui.col();
        text.setPadding(ui.d(12), 0, 0, 0);
        ui.add(text, ui.text(label, 16, 0xFFD6D6D6, false), 28);
        if (detail != null) {
            ui.add(text, ui.text(detail, 12, 0xFF909090, false), 22);
        }
        item.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(SocialStyle.icon(host, ui, "right", 15, 0xFF909090),
                new LinearLayout.LayoutParams(ui.d(24), ui.d(36)));
        item.setMinimumHeight(ui.d(60));
        ui.touch(item, 0, 4);
        item.setOnClickListener(v -> {
            if (current()) {
                route.run();
            }
        });
        ui.add(parent, item, -2);
    }

    /**
     * Exactly one request runs: wallet_snapshot for the cards page, own_cash_balance otherwise.
     * Nothing runs without a captured session.
     */
    private void loadBalances(boolean assets) {
        if (owner == null) {
            return;
        }
        if (!assets) {
            host.runtime().dashboard.post("api_account_v3.php", "own_cash_balance",
                    Collections.emptyMap(), result -> {
                        // The response can arrive after teardown or a session change, so it is
                        // dropped unless current() holds and a cash view exists.
                        if (!current() || cash == null) {
                            return;
                        }
                        try {
                            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                                // A failed status or missing data is thrown into the catch so
                                // every failure shows the same unreadable-balance text.
                                throw new IllegalStateException();
                            }
                            OwnCashBooks.Balance balance =
                                    new OwnCashBooks.Balance(result.data, owner.stamp.uid);
                            // A balance that does not exist shows the no-balance text; otherwise
                            // the available amount is formatted by AmountDisplay.
                            cash.setText(balance.exists ? AmountDisplay.display(balance.available)
                                    : "暂无余额");
                        } catch (Exception ignored) {
                            cash.setText("暂未读取");
                        }
                    });
        }
        if (assets) {
            host.runtime().dashboard.post("api_account_v3.php", "wallet_snapshot",
                    Collections.emptyMap(), result -> {
                        if (!current()) {
                            return;
                        }
                        try {
                            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                                throw new IllegalStateException();
                            }
                            WalletSnapshot snapshot = new WalletSnapshot(result.data);
                            // Codes without a registered view are skipped. If any step throws
                            // partway through, the catch sets every quantity to the failure text,
                            // including ones already filled.
                            for (String code : CODES) {
                                WalletSnapshot.Asset asset = snapshot.get(code);
                                TextView quantity = quantities.get(code);
                                if (quantity != null) {
                                    quantity.setText(asset.recordAvailable
                                            ? CardAssets.quantity(asset.totalHeld) : "暂无持有");
                                }
                            }
                        } catch (Exception ignored) {
                            for (TextView quantity : quantities.values()) {
                                quantity.setText("暂未读取");
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        // active is cleared first, so clicks and callbacks that arrive from now on fail current().
        // Dropping cash and the quantity views means no response writes into a detached view.
        active = false;
        cash = null;
        quantities.clear();
        super.onDestroyView();
    }
}
