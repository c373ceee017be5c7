/*
 * Shows a region's inventory as pages bound to a single server snapshot, and lets the signed-in
 * owner reserve one available region for another buyer and later link an original order to it.
 * `create` routes one of two destinations to a `Page` instance. `load` then picks one of three
 * views: the catalog, snapshot paging, or the reservation flow. Every response must carry a
 * matching schema, owner and operation before its data is used. Each reservation request is first
 * written as a sealed journal in SharedPreferences under an owner/seat/version/node key. That lets
 * an interrupted request be looked up by its original request key rather than sent again. The
 * journal is removed only when a receipt reaches a terminal state.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded region inventory and durable reservation recovery. */
public final class RegionInventoryPages {
  /**
   * Schema tag that every inventory and reservation response must echo; order operations use
   * ORDER_VERSION instead.
   */
  private static final String VERSION = "miretia-region-inventory-3.3";
  private static final String ORDER_VERSION = "miretia-region-original-order-3.3";
  /**
   * Upper bounds on items accepted per response: inventory page, catalog and seller orders. A
   * longer array rejects the whole response.
   */
  private static final int PAGE = 30;
  private static final int CATALOG = 200;
  private static final int ORDERS = 100;

  /** Returns the page for a region inventory destination, or null for any other destination. */
  public static Fragment create(String destination, Bundle arguments) {
    // Only these two destinations are handled; any other returns null so another factory can claim
    // it.
    if (!Arrays.asList("region-inventory", "region-inventory-reservation").contains(destination)) {
      return null;
    }
    Page page = new Page();
    // The arguments are copied into a new Bundle, so adding inventory_page does not change the
    // caller's Bundle.
    Bundle scoped = arguments == null ? new Bundle() : new Bundle(arguments);
    scoped.putString("inventory_page", destination);
    page.setArguments(scoped);
    return page;
  }

  public static final class Page extends RightsScreen {
    /**
     * owner is the session uid captured in load; all later requests, responses and journal entries
     * are checked against it. snapshot and expires pin every page to the snapshot that load
     * fetched.
     */
    String owner;
    String seat;
    String version;
    String node;
    String snapshot = "";
    long expires;
    String cursor = "";
    JSONObject pending;
    Button more;
    /**
     * seen holds inventory ids already rendered in this snapshot, so a repeat across pages is
     * rejected. dispatched holds reservation request keys already sent in this page's lifetime.
     */
    final Set<String> seen = new HashSet<>();
    final Set<String> dispatched = new HashSet<>();

    @Override protected String title() {
      return reservePage() ? "区域预留" : "区域库存";
    }

    boolean reservePage() {
      return "region-inventory-reservation".equals(scope().getString("inventory_page"));
    }

    @Override protected void read(String path, String operation,
        Map<String, String> params,
        com.miretia.nativev3.ui.details.DetailScreen.DataHandler handler) {
      // If the account changed after load, the request is dropped rather than sent with another
      // session under this owner's scope.
      SessionManager.Capture current = host().runtime().sessions.capture();
      if (current == null || owner == null || !owner.equals(current.stamp.uid)) {
        state.setText("账号已切换，请返回后重新进入区域库存");
        return;
      }
      // A reservation request key is sent only once; a repeated attempt falls back to the
      // receipt lookup instead of sending a second request.
      if (operation.equals("region_inventory_reserve")
          && !dispatched.add(params.get("request_key"))) {
        // The second send of a key (for example "r33-…" after a retry) is diverted to the receipt
        // lookup with the journaled key.
        clearRetry();
        recover();
        return;
      }
      super.read(path, operation, params, handler);
    }

    @Override protected void load() {
      clear();
      // Binds this page to the current session uid before any view is built; the read override
      // later compares against this value.
      owner = host().runtime().sessions.capture().stamp.uid;
      seat = scope().getString("seat_id", "");
      version = scope().getString("version_id", "");
      node = scope().getString("node_id", "");
      // Routing: a reservation page always goes to reservation(); no seat_id means the catalog;
      // three valid ids mean snapshot paging; anything else shows an invalid-entry message.
      if (reservePage()) {
        reservation();
      } else if (seat.isEmpty()) {
        catalog();
      } else if (id(seat) && id(version) && id(node)) {
        LinearLayout hero = card();
        ui.add(hero, ui.text(scope().getString("name", "授权区域"), 18, Ui.INK, true),
            48);
        ui.add(hero, ui.button("刷新库存", false, () -> { if (!requesting) load(); }), 48);
        // Paging state is reset before the new snapshot, so a refresh cannot carry ids or a cursor
        // over from the previous snapshot.
        seen.clear(); cursor = ""; more = null;
        read("api_account_v3.php", "region_inventory_snapshot", fields(
            "seat_id", seat, "version_id", version, "parent_node_id", node), response -> {
              JSONObject data = unwrap(response, "region_inventory_snapshot");
              // The snapshot id, expiry and first cursor are stored first, and page() then
              // requests with them.
              snapshot = data.getString("snapshot_id"); expires = data.getLong("expires_at");
              cursor = data.getString("cursor"); page();
            });
      } else empty("区域入口已失效，请返回本人区域重新进入");
    }

    void catalog() {
      read("api_account_v3.php", "region_inventory_catalog", fields(), response -> {
        JSONArray items = unwrap(response, "region_inventory_catalog").getJSONArray("items");
        // Any bad item throws out of the handler, so the whole catalog response is rejected rather
        // than shown in part.
        if (items.length() > CATALOG) throw new JSONException("catalog size");
        // With no items the empty message is shown, yet the history link below is still added
        // after the loop.
        if (items.length() == 0) empty("暂无已核验的区域库存");
        for (int index = 0; index < items.length(); index++) {
          JSONObject item = items.getJSONObject(index);
          // Catalog ids must be JSON strings of valid decimal form; the numeric 42 is rejected
          // even though the string "42" passes.
          String seatId = exactId(item, "legacy_seat_id");
          String versionId = exactId(item, "version_id");
          String nodeId = exactId(item, "node_id");
          LinearLayout card = card();
          String name = item.getString("name");
          Bundle target = args("seat_id", seatId);
          target.putString("version_id", versionId);
          target.putString("node_id", nodeId);
          target.putString("name", name);
          nav(card, name, item.isNull("display_code") ? "编号待核验"
              : item.getString("display_code"), "region-inventory", target);
          fact(card, "数据版本", versionId);
          fact(card, "原授权记录", seatId);
        }
        nav(card(), "历史区域与授权记录", null, "region-seat-history", new Bundle());
      });
    }

    void page() {
      // The cursor sent is kept so that the reply's next_cursor can be compared with it.
      String requestedCursor = cursor;
      read("api_account_v3.php", "region_inventory_page", fields("cursor", cursor), response -> {
        JSONObject data = unwrap(response, "region_inventory_page");
        // Every page must report the same snapshot_id and expires_at as the snapshot, and
        // read_only must be the boolean true. A string "true" fails the equals check.
        if (!snapshot.equals(data.getString("snapshot_id")) || expires != data.getLong("expires_at")
            || !Boolean.TRUE.equals(data.opt("read_only"))) throw new JSONException("snapshot changed");
        JSONArray items = data.getJSONArray("items");
        if (items.length() > PAGE) throw new JSONException("page size");
        // The old "more" button is removed before new cards are added, so the button stays at the
        // bottom.
        if (more != null) content.removeView(more);
        for (int index = 0; index < items.length(); index++) {
          JSONObject item = items.getJSONObject(index); String id = exactId(item, "id");
          // An id already shown on an earlier page of this snapshot rejects the page.
          if (!seen.add(id)) throw new JSONException("duplicate inventory");
          String state = item.getString("availability"); String name = item.getString("name");
          LinearLayout card = card();
          // Each child opens the same page with its own id as node_id, so drilling down pages
          // through that child's inventory.
          Bundle target = args("seat_id", seat);
          target.putString("version_id", version);
          target.putString("node_id", id);
          target.putString("name", name);
          nav(card, name, label(state), "region-inventory", target);
          fact(card, "区域编号", item.isNull("display_code") ? "待核验" : item.getString("display_code"));
          // Only items in the "available" state get a reservation link; it carries a copy of the
          // same seat, version, node and name.
          if ("available".equals(state)) nav(card, "预留此区域", null, "region-inventory-reservation",
              new Bundle(target));
        }
        cursor = data.isNull("next_cursor") ? "" : data.getString("next_cursor");
        if (!cursor.isEmpty()) {
          // A server that returns the cursor it was given would loop forever. For example, sending
          // "c2" and receiving "c2" throws instead of adding a button.
          if (cursor.equals(requestedCursor)) throw new JSONException("repeated cursor");
          more = ui.button("查看更多", false, () -> { if (!requesting) page(); });
          ui.add(content, more, 48);
        } else if (seen.isEmpty()) {
          empty("此区域暂无下级库存");
        }
      });
    }

    JSONObject unwrap(JSONObject response, String operation) throws Exception {
      // The schema, owner uid and operation name must all match before data is returned; otherwise
      // the response is thrown away.
      if (!VERSION.equals(response.getString("schema")) || !owner.equals(response.getString("owner_uid"))
          || !operation.equals(response.getString("operation"))) throw new JSONException("owner binding");
      return response.getJSONObject("data");
    }

    void reservation() {
      if (!id(seat) || !id(version) || !id(node)) { empty("区域入口已失效"); return; }
      try {
        // A journal that cannot be decrypted, parsed or matched to this scope blocks the form.
        // This keeps a new reservation from replacing an unresolved one.
        pending = restore();
      } catch (Exception ignored) {
        empty("本机预留记录未能核对，请保留记录后重试"); return;
      }
      // With a journal already present, only the lookup of the original request is offered.
      if (pending != null) { recover(); return; }
      LinearLayout form = card();
      fact(form, "区域", scope().getString("name", ""));
      EditText buyer = new EditText(RightsPalette.context(getActivity()));
      buyer.setSingleLine(true);
      buyer.setTextSize(16.0F);
      buyer.setHint("买方账号");
      buyer.setContentDescription("买方账号");
      buyer.setInputType(InputType.TYPE_CLASS_NUMBER);
      ui.add(form, buyer, 52);
      ui.add(form, ui.button("核对预留", true, () -> {
        String target = buyer.getText().toString().trim();
        // The buyer must be a valid id different from the owner; for example, entering the owner's
        // own uid is refused before any dialog.
        if (!id(target) || target.equals(owner)) { state.setText("请输入有效的其他买方账号"); return; }
        RightsPalette.dialog(getActivity()).setTitle("确认预留区域")
            .setMessage(scope().getString("name","") + "\n买方账号 " + target
                + "\n预留保留15分钟，库存状态将重新核对。")
            .setNegativeButton("取消", null).setPositiveButton("确认预留", (dialog, which) -> submit(target))
            .show();
      }), 48);
    }

    void submit(String buyer) {
      // A request already running, or a journal already held, stops a second submission.
      if (requesting || pending != null) return;
      try {
        JSONObject journal = new JSONObject(); journal.put("owner", owner); journal.put("seat", seat);
        journal.put("version", version); journal.put("node", node); journal.put("buyer", buyer);
        // The journal with its fresh key is saved before the request is sent. If the app dies
        // mid-request, the key can still be queried; if the save fails, nothing is sent.
        journal.put("key", "r33-" + UUID.randomUUID()); save(journal); pending = journal;
        clear(); empty("正在确认原预留结果");
        read("api_account_v3.php", "region_inventory_reserve", fields("seat_id", seat,
            "version_id", version, "target_node_id", node, "buyer_uid", buyer,
            "request_key", journal.getString("key")), response ->
                showReceipt(unwrap(response, "region_inventory_reserve")));
      } catch (Exception ignored) { state.setText("本机原请求未能安全保存，未再次发送"); }
    }

    void recover() {
      clear(); empty("已有原预留请求，请查询原编号确认结果");
      ui.add(content, ui.button("查询原预留", false, () -> { if (!requesting) read(
          "api_account_v3.php", "region_inventory_receipt",
          fields("request_key", pending.optString("key")), response -> {
            JSONObject data = unwrap(response, "region_inventory_receipt");
            // found must be a real JSON boolean; a missing or string value is treated as a bad
            // receipt.
            if (!(data.opt("found") instanceof Boolean)) throw new JSONException("receipt missing");
            if (data.getBoolean("found"))
              showReceipt(data.getJSONObject("reservation"));
            else state.setText("原编号暂未取得回执，请稍后查询；不会重复预留");
          }); }), 48);
    }

    void attachOriginal(String reservationId) {
      if (requesting) return;
      read("api_account_v3.php", "region_inventory_seller_orders", fields(
          "reservation_id", reservationId), response -> {
            JSONArray orders = orderUnwrap(response, "region_inventory_seller_orders")
                .getJSONArray("items");
            // At most ORDERS candidates are accepted. Each must have a valid order id and the
            // TOKEN asset code, or the list is rejected.
            if (orders.length() > ORDERS) throw new JSONException("bounded orders");
            if (orders.length() == 0) {
              state.setText("暂无范围与买方一致的原办理订单");
              return;
            }
            // labels has the same index order as orders, so the chosen position selects the same
            // order object.
            String[] labels = new String[orders.length()];
            for (int index = 0; index < labels.length; index++) {
              JSONObject order = orders.getJSONObject(index);
              if (!id(order.getString("order_id")) || !"TOKEN".equals(order.getString("asset_code")))
                throw new JSONException("original order");
              labels[index] = "原办理 " + order.getString("order_id") + " · "
                  + order.getString("pay_amount") + " 张通用卡";
            }
            RightsPalette.dialog(getActivity()).setTitle("选择原办理订单")
                .setItems(labels, (dialog, position) -> {
                  JSONObject selected = orders.optJSONObject(position);
                  if (selected == null || requesting) return;
                  read("api_account_v3.php", "region_inventory_order_attach", fields(
                      "reservation_id", reservationId, "order_id",
                      selected.optString("order_id")), confirmed -> {
                        JSONObject attached = orderUnwrap(confirmed,
                            "region_inventory_order_attach");
                        // The attach reply must echo the same reservation and order ids, which
                        // confirms the link matches the one requested.
                        if (!reservationId.equals(attached.getString("reservation_id"))
                            || !selected.getString("order_id").equals(
                                attached.getString("order_id")))
                          throw new JSONException("order link changed");
                        state.setText("已关联原办理 " + attached.getString("order_id")
                            + "，等待买方确认");
                      });
                }).setNegativeButton("取消", null).show();
          });
    }

    JSONObject orderUnwrap(JSONObject response, String operation) throws Exception {
      // Same checks as unwrap, but against the order schema tag.
      if (!ORDER_VERSION.equals(response.getString("schema"))
          || !owner.equals(response.getString("owner_uid"))
          || !operation.equals(response.getString("operation")))
        throw new JSONException("original order binding");
      return response.getJSONObject("data");
    }

    void showReceipt(JSONObject row) throws Exception {
      // The receipt must match this page's scope and the journal's buyer and request key. A
      // receipt for another request is not shown as this one.
      if (!owner.equals(row.getString("seller_id")) || !seat.equals(row.getString("parent_seat_id"))
          || !version.equals(row.getString("version_id")) || !node.equals(row.getString("node_id"))
          || !pending.getString("buyer").equals(row.getString("buyer_id"))
          || !pending.getString("key").equals(row.getString("request_key")))
        throw new JSONException("reservation identity changed");
      String reservation = row.getString("id");
      // Reservation ids must be exactly 32 lowercase hex characters.
      if (!reservation.matches("[a-f0-9]{32}")) {
        throw new JSONException("reservation id");
      }
      String state = row.getString("state"); clear();
      LinearLayout card = card();
      fact(card, "区域", scope().getString("name", ""));
      fact(card, "预留状态", label(state));
      fact(card, "买方账号", row.getString("buyer_id"));
      fact(card, "预留编号", reservation);
      // Held is the only state that offers linking and cancelling. The cancel reply is passed back
      // into showReceipt, so it is checked and shown the same way.
      if ("held".equals(state)) {
        ui.add(card, ui.button("关联原办理订单", true,
            () -> attachOriginal(reservation)), 48);
        // expires_at is in seconds and is multiplied by 1000 for Date's milliseconds; for example
        // 1700000000 becomes 1700000000000.
        fact(card, "到期时间", DateFormat.format("MM-dd HH:mm", new Date(
            row.getLong("expires_at") * 1000L)).toString());
        ui.add(card, ui.button("取消预留", false, () -> RightsPalette.dialog(getActivity())
            .setTitle("取消此预留？").setNegativeButton("保留", null).setPositiveButton("取消预留",
                (dialog, choice) -> read("api_account_v3.php", "region_inventory_cancel",
                    fields("reservation_id", reservation), done -> showReceipt(
                        unwrap(done, "region_inventory_cancel")))).show()), 48);
      } else if (Arrays.asList("cancelled", "expired", "committed").contains(state)) {
        // In a terminal state the journal is deleted and pending cleared, so the reservation form
        // can be used again for this scope.
        clearSaved(); pending = null;
      } else throw new JSONException("reservation state");
    }

    SharedPreferences prefs() {
      return getActivity().getSharedPreferences("region_inventory33", 0);
    }
    /**
     * One journal slot per owner/seat/version/node, so each region keeps its own pending request.
     */
    String storageKey() { return owner + ":" + seat + ":" + version + ":" + node; }
    /**
     * The associated data comes from the same storage key, so encrypt and decrypt for one scope
     * pass identical bytes.
     */
    byte[] aad() { return ("region33:" + storageKey()).getBytes(StandardCharsets.UTF_8); }
    void save(JSONObject row) throws Exception {
      byte[] plaintext = row.toString().getBytes(StandardCharsets.UTF_8);
      try {
        String sealed = Base64.encodeToString(new SecretBox("com.miretia.reai3").encrypt(
            plaintext, aad()), Base64.NO_WRAP);
        // commit() writes synchronously and returns false on failure; throwing here stops submit
        // from sending the request.
        if (!prefs().edit().putString(storageKey(), sealed).commit()) {
          throw new IllegalStateException("durability");
        }
      } finally {
        // The plaintext bytes are zeroed in finally, whether sealing succeeds or throws.
        Arrays.fill(plaintext, (byte) 0);
      }
    }
    JSONObject restore() throws Exception {
      String sealed = prefs().getString(storageKey(), null); if (sealed == null) return null;
      byte[] plaintext = new SecretBox("com.miretia.reai3")
          .decrypt(Base64.decode(sealed, Base64.NO_WRAP), aad());
      try {
        JSONObject restored = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
        // The decrypted journal must also name this exact scope.
        if (!owner.equals(restored.getString("owner")) || !seat.equals(restored.getString("seat"))
            || !version.equals(restored.getString("version"))
            || !node.equals(restored.getString("node"))) throw new JSONException("journal scope");
        return restored;
      } finally {
        Arrays.fill(plaintext, (byte) 0);
      }
    }
    void clearSaved() {
      // A failed removal throws, so the journal is not treated as gone.
      if (!prefs().edit().remove(storageKey()).commit()) {
        throw new IllegalStateException("durability");
      }
    }
    static String exactId(JSONObject row, String key) throws JSONException {
      // The value must be a JSON string; get() throws when the key is absent.
      Object value = row.get(key); if (!(value instanceof String) || !id((String)value))
        throw new JSONException("exact identifier");
      return (String)value;
    }
    static boolean id(String value) {
      // Decimal, 1 to 20 digits, no leading zero, at most 18446744073709551615. Equal-length digit
      // strings compare like numbers, so "18446744073709551616" fails while "9" passes, and "0123"
      // fails the pattern.
      return value != null && value.matches("[1-9][0-9]{0,19}")
          && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }
    static String label(String state) {
      // Unknown states show a generic pending-check label rather than failing; strict state checks
      // are done in showReceipt.
      switch (state) { case "available": return "可预留"; case "held": return "已预留";
        case "cancelled": return "已取消"; case "expired": return "已到期";
        case "committed": return "已完成"; case "authorized_scope": return "授权范围";
        case "sold": return "已售出"; case "reserved": return "已预留";
        case "pending_reconciliation": return "待核验"; default: return "状态待核验"; }
    }
  }
}
