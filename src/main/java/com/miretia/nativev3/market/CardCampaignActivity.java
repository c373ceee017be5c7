/*
 * An Android activity where the signed-in user browses card-priced offers, pays for one, and
 * follows the resulting orders through delivery, acceptance and maintenance rebuys. Each screen is
 * rebuilt from scratch by page(), which bumps the screen counter so that late client.call results
 * meant for an earlier screen are dropped. Before a purchase is sent, its request is written to a
 * per-user draft store and cleared only once a matching order comes back or the call fails
 * outright. While that store holds a request, the catalog shows a recovery screen instead of the
 * offers. The busy flag serializes the purchase, receipt, accept and maintenance calls, and the
 * activity closes itself when the captured session stops being current.
 */
package com.miretia.nativev3.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.AppTheme;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native offers, checkout, delivery review, rebuy and order receipt. */
public final class CardCampaignActivity extends Activity implements SessionManager.Listener {
  /**
   * DETAIL marks a screen without tabs; page() leaves showingOrders untouched for it, so state
   * saved on a detail screen keeps the tab that led there.
   */
  private static final int DETAIL = -1, CATALOG_TAB = 0, ORDERS_TAB = 1;
  /**
   * Main-looper handler that runs refreshAtDeadline to reload the catalog when the campaign ends;
   * page() and onDestroy both cancel it, so at most one reload is queued.
   */
  private final Handler clock = new Handler(Looper.getMainLooper());
  private final Runnable refreshAtDeadline = this::showCatalog;
  private NativeRuntime runtime;
  private SessionManager.Capture owner;
  private CardCampaignClient client;
  private Ui ui;
  private LinearLayout body, footer;
  private TextView feedback;
  private AlertDialog confirmation;
  private SupportTextDraftStore pendingStore;
  private Runnable backAction;
  /**
   * busy is true while a buy, receipt, accept or maintenance-catalog call is in flight; it blocks
   * back, tab switches, confirm dialogs and new checkouts, but plain catalog and order loads do
   * not set it.
   */
  private boolean showingOrders, busy;
  /**
   * Incremented by every page(); load callbacks compare it with the value they captured and ignore
   * results once the user has moved on.
   */
  private int screen;
  private JSONObject catalog;

  /**
   * The theme is chosen before super.onCreate; with no captured session the activity finishes
   * before registering as a listener or creating the client.
   */
  @Override protected void onCreate(Bundle saved) {
    PageTheme.select(this, false);
    super.onCreate(saved);
    runtime = ((FoundationApplication) getApplication()).runtime();
    owner = runtime.sessions.capture();
    if (owner == null) { finish(); return; }
    runtime.sessions.addListener(this);
    client = new CardCampaignClient(runtime);
    // Draft store keyed by the session uid that holds the one unconfirmed purchase request;
    // begin() refuses to save a second while one is present.
    pendingStore = new SupportTextDraftStore(this, owner.stamp.uid, "ai_market_card_campaign");
    ui = new Ui(this);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // A restored instance reopens the first page of the orders tab; any other start shows the
    // catalog.
    if (saved != null && saved.getBoolean("orders_tab")) showOrders("");
    else showCatalog();
  }

  /**
   * Replaces the whole content view. feedback is cleared because its old TextView belongs to the
   * discarded tree, and a tab mode records whether the orders tab is active.
   */
  private void page(String title, Runnable back, int mode) {
    clock.removeCallbacks(refreshAtDeadline);
    screen++;
    backAction = back;
    if (mode != DETAIL) showingOrders = mode == ORDERS_TAB;
    feedback = null;
    LinearLayout root = ui.col();
    root.setBackgroundColor(PageTheme.surface(0xFF111111));
    // Padding includes the IME inset so the footer with the pay button stays above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, inset) -> {
      Insets b = inset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
      v.setPadding(b.left, b.top, b.right, b.bottom);
      return inset;
    });
    // The header back arrow goes through onBackPressed, so it is also ignored while busy.
    LinearLayout top = ui.pageHeader(title, this::onBackPressed);
    top.setTag("campaign-toolbar");
    top.setBackgroundColor(PageTheme.surface(0xFF181818));
    ui.add(root, top, 48);
    if (mode != DETAIL) addTabs(root, mode);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true); scroll.setClipToPadding(false);
    body = ui.col(); body.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(24));
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    // Weight 1 lets the scroll area fill the space between the header or tabs and the footer,
    // which stays hidden until a screen adds something to it.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    footer = ui.col();
    footer.setVisibility(View.GONE);
    footer.setBackgroundColor(PageTheme.surface(0xFF181818));
    footer.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
    ui.add(root, footer, -2);
    setContentView(root);
    ViewCompat.requestApplyInsets(root);
  }

  private void addTabs(LinearLayout root, int active) {
    LinearLayout tabs = ui.row();
    tabs.setBackgroundColor(PageTheme.surface(0xFF181818));
    tabs.setPadding(ui.d(10), 0, ui.d(10), 0);
    addTab(tabs, "套餐商品", active == CATALOG_TAB, this::showCatalog);
    addTab(tabs, "我的套餐订单", active == ORDERS_TAB, () -> showOrders(""));
    ui.add(root, tabs, -2);
    ui.line(root);
  }

  private void addTab(LinearLayout tabs, String text, boolean active, Runnable click) {
    TextView tab = ui.text(text, 15, active ? 0xFFFF6A00 : 0xFF909090, active);
    tab.setGravity(Gravity.CENTER); tab.setMinHeight(ui.d(48)); tab.setSelected(active);
    if (Build.VERSION.SDK_INT >= 30) tab.setStateDescription(active ? "当前页" : null);
    ui.touch(tab, active ? 0xFF3A271C : 0xFF181818, 9);
    // Clicking the tab that is already shown, or any tab while busy, does nothing.
    tab.setOnClickListener(v -> { if (!active && !busy) click.run(); });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
    lp.setMargins(ui.d(4), ui.d(4), ui.d(4), ui.d(7));
    tabs.addView(tab, lp);
  }

  /**
   * An unreadable draft store (null) stops here with its message already shown. A non-empty stored
   * request means an earlier payment is unconfirmed, so the recovery screen replaces the offers.
   */
  private void showCatalog() {
    page("用力中心", CardCampaignActivity.this::finish, CATALOG_TAB);
    JSONObject pending = readPending(); if (pending == null) return;
    if (pending.length() > 0) { showPending(pending); return; }
    ProgressBar loading = loading(body, "读取套餐商品"); int mine = screen;
    client.call("catalog", new JSONObject(), (result, error, cancelled) -> {
      // Drops the result if another page was built while the call ran.
      if (mine != screen) return;
      body.removeView(loading);
      JSONArray offers = result == null ? null : result.optJSONArray("offers");
      // The result is rejected unless it carries the expected card code and an offers array; an
      // empty array passes here and is reported by showOffers.
      if (result == null || !"TOKEN".equals(result.optString("card_code")) || offers == null) {
        empty("套餐暂时无法读取", error, "重新加载", this::showCatalog); return; }
      catalog = result; showOffers();
    });
  }

  private void showOffers() {
    boolean active = catalog.optBoolean("active"); long end = catalog.optLong("ends_at"), now = catalog.optLong("server_time");
    // Uses the server's own clock difference, so device time does not matter: server_time 1000 and
    // ends_at 1600 give a 600000 ms delay before the catalog reloads.
    if (active && now > 0 && end > now) clock.postDelayed(refreshAtDeadline, (end - now) * 1000);
    LinearLayout campaign = ui.card(); campaign.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
    // Active shows the deadline; inactive with ends_at 0 means not yet open; any other inactive
    // case means ended. When inactive, this text also becomes the card heading.
    String date = active ? "北京时间 " + date(end) + " 截止" : end == 0 ? "活动尚未开放" : "本期活动已结束";
    ui.add(campaign, ui.text(active ? "限时通用卡套餐" : date, 16, 0xFFD6D6D6, true), -2);
    if (active) label(campaign, date);
    String balance = catalog.optString("available_cards");
    // Balance is shown only for digit strings with an optional decimal part, such as "12" or
    // "3.5"; an empty or other value adds no line.
    if (balance.matches("[0-9]+(?:\\.[0-9]+)?")) label(campaign, "通用卡余额 " + DisplayNumbers.plain(balance) + " 张");
    ui.add(body, campaign, -2); ui.gap(body, 14);
    JSONArray offers = catalog.optJSONArray("offers");
    if (offers == null || offers.length() == 0) { label(body, "暂无可浏览的套餐"); return; }
    for (int index = 0; index < offers.length(); index++) {
      JSONObject offer = offers.optJSONObject(index); if (offer != null) addOffer(offer, active);
    }
  }

  /**
   * The maintenance price note appears only on the app_build offer when the catalog's maintenance
   * entry costs more than zero cards. The stock and buy row appear only while the campaign is
   * active.
   */
  private void addOffer(JSONObject offer, boolean active) {
    int remaining = offer.optInt("remaining"); LinearLayout card = productCard(offer);
    if ("app_build".equals(offer.optString("sku"))) {
      JSONObject guard = catalog.optJSONObject("maintenance");
      if (guard != null && guard.optInt("cards") > 0)
        label(card, "验收后可按 " + price(guard.optInt("cards")) + "／次购买维护升级。");
    }
    if (active) {
      LinearLayout actions = ui.row();
      actions.addView(ui.text(remaining > 0 ? "剩余 " + DisplayNumbers.plain(String.valueOf(remaining))
          + " 份" : "已售罄", 14, 0xFF909090, false), new LinearLayout.LayoutParams(0, -2, 1));
      if (remaining > 0) {
        String action = "video".equals(offer.optString("sku")) ? "选规格" : "选购";
        TextView buy = ui.text(action + "  ›", 15, 0xFFFF6A00, true); buy.setGravity(Gravity.CENTER);
        buy.setMinHeight(ui.d(48)); buy.setPadding(ui.d(12), 0, ui.d(12), 0);
        buy.setContentDescription(action + offer.optString("title")); ui.touch(buy, 0xFF3A271C, 8);
        // Regular offers have no parent order; back from checkout reloads the catalog.
        buy.setOnClickListener(v -> showCheckout(offer, "", CardCampaignActivity.this::showCatalog));
        actions.addView(buy, new LinearLayout.LayoutParams(-2, -2));
      }
      ui.add(card, actions, -2);
    }
    ui.add(body, card, -2); ui.gap(body, 12);
  }

  private LinearLayout productCard(JSONObject offer) {
    LinearLayout card = ui.card(); card.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
    LinearLayout header = ui.row();
    TextView icon = ui.icon(offerIcon(offer.optString("sku")), 25, 0xFFFF6A00);
    icon.setBackground(ui.bg(0xFF3A271C, 12, false));
    header.addView(icon, new LinearLayout.LayoutParams(ui.d(54), ui.d(54)));
    LinearLayout text = ui.col();
    ui.add(text, ui.text(offer.optString("title"), 18, 0xFFD6D6D6, true), -2);
    ui.gap(text, 4); ui.add(text, ui.text(price(offer.optInt("cards")), 17, 0xFFFF6A00, true), -2);
    LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(0, -2, 1);
    bodyLp.setMarginStart(ui.d(12));
    header.addView(text, bodyLp);
    ui.add(card, header, -2);
    ui.gap(card, 9); label(card, offer.optString("description")); return card;
  }

  /**
   * Any sku not listed, including an empty one, gets the default icon.
   */
  private static String offerIcon(String sku) {
    switch (sku) {
      case "image": return "photo";
      case "video": return "movies";
      case "miretia_app": return "nav-apps";
      case "app_update": return "settings";
      default: return "create";
    }
  }

  /**
   * parent is an order id when buying maintenance and empty otherwise; ret becomes the back action
   * for this screen.
   */
  private void showCheckout(JSONObject offer, String parent, Runnable ret) {
    if (busy) return; page("确认订单", ret, DETAIL);
    int cards = offer.optInt("cards"); boolean video = "video".equals(offer.optString("sku")); String title = offer.optString("title");
    ui.add(body, productCard(offer), -2); ui.gap(body, 16);
    RadioGroup group = new RadioGroup(this);
    if (video) {
      sectionTitle(body, "选择交付规格");
      RadioButton high = new RadioButton(this); high.setId(View.generateViewId()); high.setText("1080p 高清 · 666 秒");
      high.setMinHeight(ui.d(48));
      RadioButton clear = new RadioButton(this); clear.setId(View.generateViewId()); clear.setText("640 清晰度 · 999 秒");
      clear.setMinHeight(ui.d(48));
      // The tag stores the high-definition button's id, so the chosen variant can later be found
      // by comparing the checked id against it.
      group.addView(high); group.addView(clear); group.setTag(high.getId()); group.check(high.getId());
      group.setPadding(ui.d(8), 0, ui.d(8), 0); group.setBackground(ui.bg(0xFF181818, 8, false));
      ui.add(body, group, -2); ui.gap(body, 14);
    }
    sectionTitle(body, "制作需求");
    // Briefs are capped at 2000 characters.
    EditText input = ui.field("填写用途、需要的内容和期望交付时间", false, true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
    ui.add(body, input, -2); ui.gap(body, 9);
    label(body, "支付后进入制作队列。我们会与你沟通素材和交付时间。");
    feedback = ui.text("", 14, 0xFF909090, false); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(footer, feedback, -2); footer.setVisibility(View.VISIBLE);
    ui.add(footer, ui.button("确认支付", true, () -> {
      if (busy) return; String brief = input.getText().toString().trim();
      if (brief.isEmpty()) {
        input.setError("请填写需求"); input.requestFocus(); return; }
      // The checked id is autoboxed, so equals compares values: the first button gives "1080p" and
      // the other gives "640". Non-video offers send an empty variant.
      String variant = ""; if (video) variant = group.getTag().equals(group.getCheckedRadioButtonId()) ? "1080p" : "640";
      // Each pay tap makes a new request_key (a UUID without hyphens). A retry from showPending
      // resends the saved request, so the same key goes out again.
      JSONObject request = fields("sku", offer.optString("sku"), "variant", variant, "brief", brief, "parent_id", parent,
          "cards", String.valueOf(cards), "card_code", "TOKEN", "request_key", UUID.randomUUID().toString().replace("-", ""));
      confirm("确认购买", title + (variant.isEmpty() ? "" : " · " + variant) + "\n本次支付 "
          + price(cards), () -> begin(request));
    }), 48);
  }

  /**
   * Checks again that the session is still the captured one. If another request is already
   * pending, the catalog is reloaded so its recovery screen shows instead.
   */
  private void begin(JSONObject request) {
    if (busy || !runtime.sessions.current(owner)) return; JSONObject pending = readPending(); if (pending == null) return;
    if (pending.length() != 0) { showCatalog(); return; }
    // Saved before sending so the request outlives a crash mid-call; if the save fails, nothing is
    // sent.
    try { pendingStore.save(request); } catch (Exception ignored) { feedback.setText("无法保存本次付款请求，请重试"); return; }
    sendPurchase(request);
  }

  /**
   * Three outcomes: a matching order with the draft cleared opens the order; no result and not
   * cancelled counts as a definite failure, so the draft is cleared and the error is toasted;
   * anything else keeps the draft, and the reloaded catalog shows the recovery screen.
   */
  private void sendPurchase(JSONObject request) {
    if (busy) return; busy = true; feedback.setText("正在提交订单…");
    client.call("buy", request, (result, error, cancelled) -> {
      busy = false; JSONObject order = result == null ? null : result.optJSONObject("order");
      if (matches(order, request) && clearPending()) showOrder(order);
      else if (result == null && !cancelled && clearPending()) { showCatalog(); AppTheme.toast(this, error); }
      else { showCatalog(); if (feedback != null && error != null && !error.isEmpty()) feedback.setText(error); }
    });
  }

  /**
   * Offers two paths for an unconfirmed request: look up the order by its request_key, or resend
   * the identical request, which keeps the same key.
   */
  private void showPending(JSONObject request) {
    feedback = ui.text("请核对上次订单", 15, 0xFFD6D6D6, true); ui.add(body, feedback, -2);
    label(body, "上次支付结果待确认。可以先查订单，或使用同一请求重试。");
    ui.add(body, ui.button("查询原订单", true, () -> {
      if (busy) return; busy = true;
      client.call("receipt", fields("request_key", request.optString("request_key")), (result, error, cancelled) -> {
        // A failed lookup leaves the draft in place and only shows the error.
        busy = false; if (result == null) { feedback.setText(error); return; }
        JSONObject order = result.optJSONObject("order");
        if (matches(order, request) && clearPending()) showOrder(order);
        else feedback.setText(order == null ? "暂未查到原订单，可以继续同一请求" : "订单信息待核对");
      });
    }), 46);
    ui.add(body, ui.button("重试原支付", false, () ->
        confirm("重试原支付", "仍使用上次请求，支付 " + price(request.optInt("cards")) + "。若原订单已支付，会返回原订单。",
            () -> sendPurchase(request))), 46);
  }

  /**
   * Returns null after adding an explanation to the page, and callers stop on null. An empty
   * object means nothing is pending.
   */
  private JSONObject readPending() {
    try { return pendingStore.load(); } catch (Exception ignored) { label(body, "上次订单暂时无法核对，请从「我的套餐订单」查看"); return null; }
  }

  /**
   * On failure the order is not shown, so the saved request remains and the recovery screen stays
   * reachable.
   */
  private boolean clearPending() {
    try { pendingStore.clear(); return true; } catch (Exception ignored) {
      if (feedback != null) feedback.setText("请重新查询原订单"); return false; }
  }

  /**
   * An order counts as the response to a request only if its id is 1 to 20 digits without a
   * leading zero, its card code matches, and paid_cards, sku, brief, variant and parent_id equal
   * the request. For example, request "cards" "30" matches paid_cards 30 through optInt.
   */
  private static boolean matches(JSONObject order, JSONObject request) {
    return order != null && order.optString("id").matches("[1-9][0-9]{0,19}")
        && "TOKEN".equals(order.optString("card_code")) && order.optInt("paid_cards") == request.optInt("cards")
        && order.optString("sku").equals(request.optString("sku")) && order.optString("brief").equals(request.optString("brief"))
        && order.optString("variant").equals(request.optString("variant")) && order.optString("parent_id").equals(request.optString("parent_id"));
  }

  /**
   * An empty cursor builds a fresh page. A non-empty one appends to the current body without
   * page(), so mine equals the live screen and the results stack under the earlier ones.
   */
  private void showOrders(String before) {
    if (before.isEmpty()) page("用力中心", CardCampaignActivity.this::showCatalog, ORDERS_TAB);
    ProgressBar loading = loading(body, "读取套餐订单"); int mine = screen;
    client.call("orders", fields("before", before), (result, error, cancelled) -> {
      if (screen != mine) return; body.removeView(loading);
      JSONArray orders = result == null ? null : result.optJSONArray("orders");
      if (orders == null) { empty("订单暂时无法读取", error, "刷新订单", () -> showOrders("")); return; }
      // The empty-state card appears only on the first page; an empty later page adds nothing.
      if (orders.length() == 0 && before.isEmpty()) {
        empty("暂无套餐订单", "购买后可以在这里查看制作进度和交付。", "浏览套餐", CardCampaignActivity.this::showCatalog);
        return; }
      for (int index = 0; index < orders.length(); index++) {
        JSONObject order = orders.optJSONObject(index); if (order != null) addOrder(order);
      }
      String next = result.optString("next_before"); if (!next.isEmpty()) {
        // The button removes itself before the next page loads, so only the newest page carries
        // one.
        Button more = ui.button("加载更多", false, null); more.setOnClickListener(v -> { body.removeView(more); showOrders(next); });
        ui.add(body, more, 46);
      }
    });
  }

  private void addOrder(JSONObject order) {
    LinearLayout card = ui.card(); card.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
    ui.add(card, ui.text(order.optString("title"), 17, 0xFFD6D6D6, true), -2); ui.gap(card, 5);
    ui.add(card, ui.text(status(order), 14, 0xFFFF6A00, true), -2);
    long created = order.optLong("created_at"); if (created > 0) label(card, "北京时间 " + date(created));
    ui.add(card, ui.text("实付 " + price(order.optInt("paid_cards")), 15, 0xFFD6D6D6, true), -2);
    ui.gap(card, 6); ui.add(card, ui.text("查看详情  ›", 14, 0xFF909090, false), -2);
    ui.touch(card, 0xFF181818, 10); card.setContentDescription(order.optString("title") + "，"
        + status(order) + "，实付 " + price(order.optInt("paid_cards")) + "，查看详情");
    card.setOnClickListener(v -> showOrder(order)); ui.add(body, card, -2); ui.gap(body, 10);
  }

  /**
   * Back returns to the first page of the orders list. Footer buttons depend on the order's status
   * and sku.
   */
  private void showOrder(JSONObject order) {
    page("订单详情", () -> showOrders(""), DETAIL); LinearLayout facts = ui.card();
    ui.add(facts, ui.text(status(order), 18, 0xFFFF6A00, true), -2); ui.gap(facts, 8);
    ui.add(facts, ui.text(order.optString("title"), 20, 0xFFD6D6D6, true), -2);
    ui.add(facts, ui.factRow("订单号", order.optString("id")), -2); ui.line(facts);
    ui.add(facts, ui.factRow("实付", price(order.optInt("paid_cards"))), -2);
    String variant = order.optString("variant");
    if (!variant.isEmpty()) { ui.line(facts); ui.add(facts, ui.factRow("视频规格", videoSpec(variant)), -2); }
    ui.add(body, facts, -2); ui.gap(body, 12);
    LinearLayout brief = ui.card(); sectionTitle(brief, "制作需求"); label(brief, order.optString("brief"));
    ui.add(body, brief, -2);
    String progress = order.optString("progress"); if (!progress.isEmpty()) {
      ui.gap(body, 12); LinearLayout deliveryCard = ui.card(); sectionTitle(deliveryCard, "制作与交付");
      // Web addresses in the progress text become links; the mask is set before setText because
      // linking happens when text is set.
      TextView text = ui.text(progress, 14, 0xFFD6D6D6, false); text.setAutoLinkMask(Linkify.WEB_URLS);
      text.setText(progress); ui.add(deliveryCard, text, -2); ui.add(body, deliveryCard, -2);
    }
    String orderStatus = order.optString("status");
    if ("delivered".equals(orderStatus)) {
      footer.setVisibility(View.VISIBLE);
      ui.add(footer, ui.button("确认验收", true, () ->
          confirm("验收订单", "已核对交付内容并同意完成订单。", () -> {
        if (busy) return; busy = true;
        // On success the screen is rebuilt from the returned order; on failure the error text is
        // appended to the body.
        client.call("accept", fields("id", order.optString("id")), (result, error, cancelled) -> {
          busy = false; JSONObject accepted = result == null ? null : result.optJSONObject("order");
          if (accepted == null) label(body, error); else showOrder(accepted);
        });
      })), 46);
    }
    if ("completed".equals(orderStatus) && "app_build".equals(order.optString("sku"))) {
      footer.setVisibility(View.VISIBLE);
      ui.add(footer, ui.button("购买维护升级", true, () -> {
        if (busy) return;
        busy = true;
        // Fetches the current maintenance offer, then opens checkout with this order's id as
        // parent and a back action returning to this order.
        client.call("catalog", new JSONObject(), (result, error, cancelled) -> {
          busy = false;
          JSONObject maintenance = result == null ? null : result.optJSONObject("maintenance");
          if (maintenance == null) label(body, error);
          else showCheckout(maintenance, order.optString("id"), () -> showOrder(order));
        });
      }), 46);
    }
  }

  private void sectionTitle(LinearLayout card, String text) {
    TextView title = ui.text(text, 16, 0xFFD6D6D6, true);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    ui.add(card, title, -2); ui.gap(card, 8);
  }
  private ProgressBar loading(LinearLayout root, String description) {
    ProgressBar spinner = new ProgressBar(this); spinner.setContentDescription(description);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.d(30), ui.d(30));
    lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = ui.d(20);
    root.addView(spinner, lp); return spinner;
  }
  /**
   * detail may be a server error message; label skips it when it is null or empty.
   */
  private void empty(String title, String detail, String text, Runnable click) {
    LinearLayout card = ui.card(); sectionTitle(card, title); label(card, detail); ui.gap(card, 8);
    ui.add(card, ui.button(text, false, click), 48); ui.add(body, card, -2);
  }

  /**
   * Only one dialog at a time and none while busy; the action runs only on the positive button.
   */
  private void confirm(String title, String text, Runnable click) {
    if (busy || confirmation != null && confirmation.isShowing()) return;
    confirmation = new AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> click.run()).create();
    confirmation.show(); PageTheme.dialog(confirmation);
  }

  private void label(LinearLayout root, String value) {
    if (value != null && !value.isEmpty()) { ui.add(root, ui.text(value, 14, 0xFF909090, false), -2);
      ui.gap(root, 4); }
  }

  /**
   * Takes alternating name and value arguments; a JSONException becomes an unchecked
   * IllegalArgumentException.
   */
  private static JSONObject fields(String... values) {
    JSONObject out = new JSONObject();
    try { for (int index = 0; index < values.length; index += 2) out.put(values[index], values[index + 1]); }
    catch (JSONException error) { throw new IllegalArgumentException(error); } return out;
  }
  /**
   * Formats a card count through DisplayNumbers and adds the card unit suffix.
   */
  private static String price(int cards) { return DisplayNumbers.plain(String.valueOf(cards)) + " 张通用卡"; }
  private static String videoSpec(String value) { return "1080p".equals(value) ? "1080p 高清 · 666 秒"
      : "640".equals(value) ? "640 清晰度 · 999 秒" : value; }
  /**
   * Takes epoch seconds, scales them to milliseconds and formats them in the Asia/Shanghai zone,
   * matching the Beijing-time labels.
   */
  private static String date(long seconds) {
    SimpleDateFormat f = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
    f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); return f.format(new Date(seconds * 1000));
  }
  /**
   * Any status not listed, including a missing one, shows the needs-checking label.
   */
  private static String status(JSONObject order) {
    switch (order.optString("status")) {
      case "paid": return "已支付 · 待接单"; case "in_progress": return "制作中";
      case "delivered": return "已交付 · 待验收"; case "completed": return "已完成";
      case "refunded": return "已退卡"; default: return "待核对";
    }
  }
  /**
   * Ignored while a call is in flight, and also when no page has set a back action yet.
   */
  @Override public void onBackPressed() { if (!busy && backAction != null) backAction.run(); }
  /**
   * Only the tab flag is saved; pages are rebuilt from the server on restore.
   */
  @Override protected void onSaveInstanceState(Bundle out) { out.putBoolean("orders_tab", showingOrders); super.onSaveInstanceState(out); }
  /**
   * The check runs on the UI thread; any session change that leaves the captured owner no longer
   * current closes the activity.
   */
  @Override public void changed() { runOnUiThread(() -> { if (!runtime.sessions.current(owner)) finish(); }); }
  /**
   * Cancels the deadline reload, dismisses any open dialog, closes the client and unregisters from
   * session changes.
   */
  @Override protected void onDestroy() { clock.removeCallbacks(refreshAtDeadline); if (confirmation != null)
    confirmation.dismiss(); if (client != null) client.close(); if (runtime != null) runtime.sessions.removeListener(this); super.onDestroy(); }
}
