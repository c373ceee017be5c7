/*
 * Builds one of three affiliate screens, chosen by the "affiliate_page" argument: a catalog of
 * products that carry a commission, the user's commission orders, or one product's commission
 * setting for its seller. onCreateView builds a header, a hidden status line and a scrolling
 * content column, then starts either settings() or list(). Every request goes through call(),
 * which lets only one request run at a time and shows any error in the status line. list() pages
 * with a "before" cursor that starts at "0". A "room" argument switches catalog items from sharing
 * to pinning into a live room.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.mall.MallPromotionLink;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MallAffiliatePage extends Fragment {
  /**
   * Values stored under "affiliate_page". Any value other than SETTINGS or ORDERS renders the
   * catalog.
   */
  static final String CATALOG = "mall-affiliate";
  static final String ORDERS = "mall-affiliate-orders";
  static final String SETTINGS = "mall-affiliate-settings";

  private MainActivity host;
  private Ui ui;
  private MallClient api;
  private LinearLayout content;
  private TextView status;
  /**
   * The current "查看更多" button. It is removed before the next page is appended, so it always stays
   * at the bottom.
   */
  private View more;
  /**
   * True while a request is in flight. call() drops new requests until the response arrives, so a
   * second tap is ignored rather than queued.
   */
  private boolean busy;

  /**
   * Copies the source bundle, so the caller's bundle is never modified. A null source gives an
   * empty bundle. Keys such as "room", "epoch", "group" and "id" carry over, and "affiliate_page"
   * replaces any value already there.
   */
  static Fragment create(String pageName, Bundle source) {
    MallAffiliatePage page = new MallAffiliatePage();
    Bundle arguments = source == null ? new Bundle() : new Bundle(source);
    arguments.putString("affiliate_page", pageName);
    page.setArguments(arguments);
    return page;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
    host = (MainActivity) getActivity();
    ui = new Ui(host);
    api = new MallClient(host.runtime());
    LinearLayout panel = ui.col();
    panel.setBackgroundColor(0xff111111);
    LinearLayout top = ui.row();
    TextView back = ui.icon("left", 23, 0xffd6d6d6);
    back.setContentDescription("返回");
    back.setGravity(Gravity.CENTER);
    back.setOnClickListener(v -> getFragmentManager().popBackStack());
    top.addView(back, new LinearLayout.LayoutParams(ui.d(48), -1));
    String page = getArguments().getString("affiliate_page");
    TextView title = ui.text(SETTINGS.equals(page) ? "带货佣金" :
      ORDERS.equals(page) ? "我的佣金" : "商城选品", 18, 0xffd6d6d6, true);
    title.setGravity(Gravity.CENTER);
    top.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
    // An empty 48dp view mirrors the back button, so the weighted title stays centred.
    top.addView(new View(host), new LinearLayout.LayoutParams(ui.d(48), -1));
    ui.add(panel, top, 52);
    status = ui.text("", 14, 0xff909090, false);
    status.setGravity(Gravity.CENTER);
    status.setVisibility(View.GONE);
    ui.add(panel, status, ViewGroup.LayoutParams.WRAP_CONTENT);
    ScrollView scroll = new ScrollView(host);
    content = ui.col();
    content.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(20));
    scroll.addView(content);
    // Height 0 with weight 1 lets the scroll view take whatever height the header and status line
    // leave.
    panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    if (SETTINGS.equals(page)) {
      settings();
    } else {
      list(ORDERS.equals(page), "0");
    }
    return panel;
  }

  private void state(String text) {
    status.setText(text);
    status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * On failure only the error text is shown and done is not called. busy is cleared before done
   * runs, so done may start another request, as link() does.
   */
  private void call(String action, JSONObject body, Consumer<JSONObject> done) {
    if (api == null || busy) {
      return;
    }
    busy = true;
    api.call(action, body, (value, error, code, ended) -> {
      // The view was destroyed while the request was running.
      if (content == null) {
        return;
      }
      busy = false;
      state(value != null ? "" : error);
      if (value != null) {
        done.accept(value);
      }
    });
  }

  /**
   * A before value of "0" means the first page. It clears content and, in the catalog outside a
   * live room, first adds a button that opens the orders page.
   */
  private void list(boolean orders, String before) {
    if ("0".equals(before)) {
      content.removeAllViews();
      if (!orders && !getArguments().containsKey("room")) {
        ui.add(content, ui.button("我的带货佣金", false,
          () -> host.openDetail(ORDERS, new Bundle())), 48);
        ui.gap(content, 12);
      }
    }
    call(orders ? "affiliate_orders" : "affiliate_catalog",
      MallClient.object("before", before), response -> {
        if (more != null) {
          content.removeView(more);
          more = null;
        }
        JSONArray items = response.optJSONArray("items");
        // An empty or missing items array shows the empty message instead of cards.
        if (items == null || items.length() == 0) {
          state(orders ? "暂无带货订单" : "暂无商家已设置佣金的在售商品");
          return;
        }
        for (int index = 0; index < items.length(); index++) {
          JSONObject item = items.optJSONObject(index);
          if (item != null) {
            addItem(item, orders);
          }
        }
        // A missing next_before counts as "0" and ends paging. For example, "42" adds a button
        // calling list(orders, "42"), which skips clearing and appends below the existing cards.
        String cursor = response.optString("next_before", "0");
        if (!"0".equals(cursor)) {
          more = ui.button("查看更多", false, () -> list(orders, cursor));
          ui.add(content, more, 48);
        }
      });
  }

  /**
   * Appends a rounded card and a 10dp gap to content, then returns the card for the caller to
   * fill.
   */
  private LinearLayout card() {
    LinearLayout value = ui.col();
    value.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
    value.setBackground(ui.bg(0xff181818, 12, false));
    ui.add(content, value, -2);
    ui.gap(content, 10);
    return value;
  }

  private void addItem(JSONObject item, boolean orders) {
    LinearLayout box = card();
    ui.add(box, ui.text(item.optString("title"), 17, 0xffd6d6d6, true), -2);
    ui.gap(box, 6);
    // Orders show "amount" and catalog items show "commission", both defaulting to "0".
    String money = "¥" + DisplayNumbers.plain(item.optString(
      orders ? "amount" : "commission", "0"));
    if (orders) {
      String detail;
      switch (item.optString("state")) {
        case "settled":
          detail = "已入现金账户";
          break;
        case "refunded_after_settle":
          detail = "已退款，已结佣金由店主承担";
          break;
        case "refunded":
          detail = "已退款，佣金取消";
          break;
        case "cancelled":
          detail = "订单已取消";
          break;
        // Unfinished states are described by can_settle first, then by whether status is
        // "pending".
        default:
          detail = item.optBoolean("can_settle") ? "可结算" :
            "pending".equals(item.optString("status")) ? "买家待付款" : "待收货及售后观察期";
          break;
      }
      ui.add(box, ui.text(money + " · " + detail + "\n" + item.optString("order_no"),
        14, 0xff909090, false), -2);
      if (item.optBoolean("can_settle")) {
        ui.add(box, ui.button("结算到现金账户", true,
          () -> call("affiliate_settle",
            MallClient.object("id", item.optString("order_id"),
              "client_id", MallClient.key()),
            response -> list(true, "0"))), 48);
      }
      return;
    }
    ui.add(box, ui.text("每件预计赚 " + money + " · 售价 ¥" +
      DisplayNumbers.plain(item.optString("price", "0")), 14, 0xffd6d6d6, false), -2);
    ui.gap(box, 8);
    boolean live = getArguments().containsKey("room");
    ui.add(box, ui.button(live ? "挂到直播间" : "分享商品",
      true, () -> link(item, live)), 48);
  }

  /**
   * Requests a promotion code for the product. In live mode it then pins the product to the room
   * using the room, epoch and group arguments. Otherwise it shares the title plus a promotion URL
   * through the system chooser.
   */
  private void link(JSONObject product, boolean live) {
    String id = product.optString("id");
    call("affiliate_link", MallClient.object("id", id,
      "client_id", MallClient.key()), response -> {
        String token = response.optString("code");
        if (live) {
          Bundle arguments = getArguments();
          JSONObject body = MallClient.object("id", id, "promotion", token,
            "mode", "add", "room", arguments.getString("room"),
            "epoch", arguments.getString("epoch"),
            "group", arguments.getString("group"),
            "client_id", MallClient.key());
          call("affiliate_pin", body, response2 -> state("已挂到直播间"));
          return;
        }
        try {
          Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
          send.putExtra(Intent.EXTRA_TEXT, product.optString("title") +
            "\n" + MallPromotionLink.url(id, token));
          startActivity(Intent.createChooser(send, "分享热爱商城商品"));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
          state("暂时无法分享此商品");
        }
      });
  }

  /**
   * Loads the current commission for the "id" argument, which is empty if absent. The entered text
   * is sent trimmed with no local validation, and the server's error appears in the status line.
   */
  private void settings() {
    String id = getArguments().getString("id", "");
    call("affiliate_setting", MallClient.object("id", id), response -> {
      LinearLayout panel = card();
      ui.add(panel, ui.text("每件商品现金佣金（元）", 16, 0xffd6d6d6, true), -2);
      EditText field = new EditText(host);
      field.setSingleLine(true);
      field.setTextColor(0xffd6d6d6);
      field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      field.setText(DisplayNumbers.plain(response.optString("commission", "0")));
      ui.add(panel, field, 48);
      ui.add(panel, ui.text("设置为 0 可停止推广。订单预留店主现金，收货满 7 天且无未结售后后可结佣；结佣后退款由店主承担。",
        14, 0xff909090, false), -2);
      ui.add(panel, ui.button("保存佣金", true, () -> call("affiliate_configure",
        MallClient.object("id", id, "commission", field.getText().toString().trim(),
          "client_id", MallClient.key()), saved -> state("已保存"))), 48);
    });
  }

  /**
   * A later onCreateView makes a new client. Clearing busy here lets that new view send requests
   * even if a response never arrived.
   */
  @Override public void onDestroyView() {
    if (api != null) {
      api.close();
    }
    api = null;
    content = null;
    busy = false;
    super.onDestroyView();
  }
}
