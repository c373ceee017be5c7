/*
 * Shows one AI market section as a small navigator inside a single activity. It keeps a current
 * route object and a deque of earlier routes. open pushes the current route and draws the new one,
 * and back pops one, finishing the activity when none is left. Each draw starts with page(), which
 * bumps the screen counter. Every async callback compares the counter it captured and drops its
 * result if another page has been drawn since. The activity finishes itself when the section is
 * unknown or "用力", or when the captured session stops being current.
 */
package com.miretia.nativev3.market;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 算力, 卖力 and 合力 sections of the AI market: the section's catalogue, an item's detail and
 * a consultation request, on the market's own account. The route and its history survive a
 * recreated activity through MarketNavigationState.
 */
public final class AiSupermarketActivity extends Activity implements SessionManager.Listener {
  private NativeRuntime runtime;
  /**
   * Session captured at creation; changed() finishes the activity once this capture is no longer
   * the current session.
   */
  private SessionManager.Capture owner;
  private MarketApi api;
  private Ui ui;
  private String section;
  /**
   * Current route, read by show for "key", by page for "label" and by product for "data"; it stays
   * null when onCreate finishes early.
   */
  private JSONObject route;
  /**
   * The front of the deque is the route that back returns to.
   */
  private final ArrayDeque<JSONObject> history = new ArrayDeque<>();
  private LinearLayout body;
  private TextView state;
  /**
   * Page generation: page() and onDestroy increment it so that callbacks started for an older page
   * return without touching the views.
   */
  private int screen;

  @Override protected void onCreate(Bundle saved) {
    // The theme is chosen before super.onCreate so it applies to the views built later.
    PageTheme.select(this, false);
    super.onCreate(saved);
    runtime = ((FoundationApplication) getApplication()).runtime();
    owner = runtime.sessions.capture();
    // An unrecognised section name throws; mapping it to null lets the check below finish the
    // activity.
    try { section = AiMarketRoutes.section(getIntent().getStringExtra("section")); }
    catch (IllegalArgumentException unknown) { section = null; }
    if (owner == null || section == null || "用力".equals(section)) { finish(); return; }
    runtime.sessions.addListener(this);
    ui = new Ui(this);
    api = new MarketApi(this, runtime);
    // Saved state holds "current" plus a "history" array, which is re-added in array order so the
    // deque keeps its front.
    JSONObject restored = MarketNavigationState.decode(saved == null ? null : saved.getString("market_route"));
    if (restored != null) {
      route = restored.optJSONObject("current");
      JSONArray older = restored.optJSONArray("history");
      for (int i = 0; older != null && i < older.length(); i++) history.addLast(older.optJSONObject(i));
    } else {
      // A fresh start opens the section's home, labelled with the section plus "中心".
      route = MarketNavigationState.route("home", section + "中心", data("section", section));
    }
    page("正在连接AI超市…");
    int mine = screen;
    // show() runs once initialize answers, whatever its error, unless another page has been drawn
    // meanwhile.
    api.initialize((data, error, uncertain) -> { if (mine == screen) show(); });
  }

  /**
   * Builds an object from alternating key/value arguments: data("section", s) gives {"section":
   * s}. A put that throws ends the loop, and pairs added before it are kept.
   */
  private static JSONObject data(Object... pairs) {
    JSONObject out = new JSONObject();
    try { for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]); }
    catch (JSONException ignored) { }
    return out;
  }

  /**
   * The outgoing route is remembered first so onBackPressed can return to it.
   */
  private void open(String key, String title, JSONObject values) {
    MarketNavigationState.remember(history, route, MarketNavigationState::sameRoute);
    route = MarketNavigationState.route(key, title, values);
    show();
  }

  /**
   * Rebuilds the whole content view and replaces body and state, so later callbacks write into the
   * new page.
   */
  private void page(String status) {
    screen++;
    LinearLayout root = ui.col();
    root.setFitsSystemWindows(true);
    root.setBackgroundColor(PageTheme.surface(0xFF111111));
    ui.add(root, ui.pageHeader(route == null ? "AI超市" : route.optString("label", "AI超市"), this::onBackPressed), 48);
    body = ui.col();
    body.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(24));
    state = ui.status(body, status);
    ScrollView scroll = ui.scroll(body);
    // Width -1 (match parent) with height 0 and weight 1 lets the scroll area take the space left
    // under the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
  }

  private void show() {
    // Any key other than login or product, including a missing one, shows the section home.
    switch (route.optString("key")) {
      case "login": login(); break;
      case "product": product(); break;
      default: home();
    }
  }

  private void home() {
    page("正在读取" + section + "服务…");
    int mine = screen;
    if (!api.signedIn()) {
      ui.add(body, ui.button("登录AI超市账号", false, () -> open("login", "登录AI超市", new JSONObject())), 48);
      ui.gap(body, 12);
    }
    api.get("/products?section=" + Uri.encode(section), (data, error, uncertain) -> {
      if (mine != screen) return;
      JSONArray items = data == null ? null : data.optJSONArray("items");
      if (items == null) {
        // With no live items, the cached copy of the same path is used instead.
        JSONObject cached = api.cached("/products?section=" + Uri.encode(section));
        items = cached == null ? null : cached.optJSONArray("items");
      }
      // A null or empty error is replaced by a generic retry message.
      if (items == null) { state.setText(error == null || error.isEmpty() ? "暂时无法读取，请稍后重试" : error); return; }
      state.setText(items.length() == 0 ? "本区暂无可浏览的服务" : "");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        // Entries without a positive id are skipped and never get a row.
        if (item == null || item.optLong("id") <= 0) continue;
        LinearLayout row = ui.item(item.optString("title", "服务"), MarketPolicy.money(item.opt("price_cents")), null,
            () -> open("product", item.optString("title", "服务详情"), data("product", item)));
        ui.add(body, row, -2);
        ui.line(body);
      }
    });
  }

  private void product() {
    JSONObject item = route.optJSONObject("data") == null ? null : route.optJSONObject("data").optJSONObject("product");
    page("正在读取服务详情…");
    if (item == null) { state.setText("服务已不可用"); return; }
    int mine = screen;
    api.get("/products/" + item.optLong("id"), (data, error, uncertain) -> {
      if (mine != screen) return;
      if (data == null) { state.setText(error); return; }
      // Accepts both a {"product": {...}} wrapper and a bare product object.
      JSONObject product = data.optJSONObject("product") == null ? data : data.optJSONObject("product");
      state.setText("");
      LinearLayout card = ui.card();
      ui.add(card, ui.text(product.optString("title", item.optString("title")), 18, 0xFFD6D6D6, true), -2);
      ui.gap(card, 8);
      ui.add(card, ui.factRow("价格", MarketPolicy.money(product.opt("price_cents"))), -2);
      if (!product.optString("status").isEmpty()) ui.add(card, ui.factRow("状态", MarketPolicy.status(product.optString("status"))), -2);
      ui.gap(card, 8);
      ui.add(card, ui.text(product.optString("description"), 14, 0xFF909090, false), -2);
      ui.add(body, card, -2);
      ui.gap(body, 16);
      EditText note = ui.field("说明你的需求（选填）", false, true);
      ui.add(body, note, 96);
      ui.gap(body, 12);
      ui.add(body, ui.button("提交需求", true, () -> {
        // A visitor who is not signed in is sent to login; a successful login goes back to this
        // product page.
        if (!api.signedIn()) { open("login", "登录AI超市", new JSONObject()); return; }
        state.setText("正在提交…");
        api.write("POST", "/requests", data("product_id", item.optLong("id"), "section", section,
            "note", note.getText().toString().trim()), (sent, failure, unknown) -> {
          if (mine != screen) return;
          state.setText(sent != null ? "需求已提交，顾问会尽快联系你"
              : unknown ? "提交结果待确认，恢复连接后会继续更新" : failure);
        });
      }), 48);
    });
  }

  private void login() {
    page(api.signedIn() ? "已登录AI超市" : "");
    int mine = screen;
    EditText account = ui.field("账号", false, false);
    EditText password = ui.field("密码", true, false);
    ui.add(body, account, 48);
    ui.gap(body, 10);
    ui.add(body, password, 48);
    ui.gap(body, 16);
    // One loop builds both buttons: login is the primary one and register the secondary one. Both
    // send the trimmed account and the untrimmed password.
    for (boolean register : new boolean[]{false, true}) {
      ui.add(body, ui.button(register ? "注册新账号" : "登录", !register, () -> {
        state.setText("正在登录…");
        api.auth(register, data("account", account.getText().toString().trim(), "password", password.getText().toString()),
            (result, error, uncertain) -> {
              if (mine != screen) return;
              if (result == null) { state.setText(error); return; }
              // Success goes back to the route that opened login, or finishes the activity if
              // history is empty.
              onBackPressed();
            });
      }), 48);
      ui.gap(body, 10);
    }
  }

  @Override public void onBackPressed() {
    if (history.isEmpty()) { finish(); return; }
    route = history.removeFirst();
    show();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saved only when a route exists; an activity that finished early saves nothing.
    if (route != null) out.putString("market_route", MarketNavigationState.encode(route, history));
  }

  /**
   * The work is posted to the UI thread before checking the captured session.
   */
  @Override public void changed() { runOnUiThread(() -> { if (!runtime.sessions.current(owner)) finish(); }); }

  @Override protected void onDestroy() {
    // Invalidates any pending callbacks before closing the API; api is null when onCreate finished
    // early.
    screen++;
    if (api != null) api.close();
    if (runtime != null) runtime.sessions.removeListener(this);
    super.onDestroy();
  }
}
