/*
 * One fragment serves three screens, chosen by its route argument: the merchant operations home, a
 * paged list for granting or revoking merchant access by UID, and a payment credential form. Every
 * load goes through query, which sets busy, calls the mall client and passes a successful result
 * to home, payment or the channel list handler; failures show a retry button through unavailable.
 * Callbacks and button taps are ignored unless the session captured in onCreateView is still
 * current, and most actions also need the fragment resumed and no request in flight. On the
 * payment route the window is marked secure while resumed, and the API key field is emptied after
 * it is read, on pause and when the view is destroyed.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantOpsPage extends Fragment {
  static final String HOME = "merchant-ops";
  static final String CHANNEL = "merchant-ops-channel";
  static final String PAYMENT = "merchant-ops-payment";

  private MainActivity host;
  private Ui ui;
  /**
   * Session snapshot taken when the view is created; current() checks it against the live session,
   * so responses and taps from an earlier login are ignored.
   */
  private SessionManager.Capture owner;
  private MallClient api;
  private LinearLayout body;
  private TextView state;
  private Button retry;
  private Button more;
  private AlertDialog dialog;
  private EditText keyField;
  /**
   * True from the start of a query until its callback runs; while set it blocks new queries,
   * dialogs and gated buttons.
   */
  private boolean busy;
  /**
   * Records that this page added FLAG_SECURE itself, so onPause clears only a flag it set and
   * leaves one the activity already had.
   */
  private boolean secureWindow;
  /**
   * Paging cursor sent as "before" for the channel list; "0" asks for the first page and load
   * resets it.
   */
  private String cursor = "0";
  /**
   * Reuses the client_id when the same change is retried: retrying "42:1" resends the same key,
   * while switching to "42:0" makes a new one; both are cleared after success.
   */
  private String pendingChange = "", pendingKey = "";

  /**
   * The route is stored in the arguments so it survives fragment recreation; route() falls back to
   * HOME when it is missing.
   */
  static MerchantOpsPage create(String route) {
    MerchantOpsPage page = new MerchantOpsPage();
    Bundle values = new Bundle();
    values.putString("route", route);
    page.setArguments(values);
    return page;
  }

  private String route() { return getArguments().getString("route", HOME); }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
    host = (MainActivity) getActivity();
    ui = new Ui(host);
    owner = host.runtime().sessions.capture();
    api = new MallClient(host.runtime());
    LinearLayout root = ui.col();
    root.setBackgroundColor(0xFF111111);
    String title = CHANNEL.equals(route()) ? "频道管理" : PAYMENT.equals(route()) ? "收款设置" : "经营";
    ui.add(root, ui.pageHeader(title, () -> getFragmentManager().popBackStack()), 52);
    LinearLayout content = ui.col();
    content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(24));
    this.state = ui.status(content, "");
    body = ui.col();
    ui.add(content, body, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The retry button starts with a no-op action; unavailable replaces the listener before
    // showing it.
    retry = ui.button("重试", false, () -> { });
    retry.setVisibility(View.GONE);
    ui.add(content, retry, 48);
    root.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (PAYMENT.equals(route()) && (host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
      host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      secureWindow = true;
    }
    // Without a current session only the contact card is shown; otherwise the page reloads unless
    // a request is already running, so resuming mid-load does not start a second one.
    if (!current()) contact();
    else if (!busy) load();
  }

  @Override
  public void onPause() {
    if (keyField != null) keyField.setText("");
    if (dialog != null) { dialog.dismiss(); dialog = null; }
    if (secureWindow) { host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); secureWindow = false; }
    super.onPause();
  }

  /**
   * True only while the view exists, the fragment is attached, a session was captured and the
   * session manager still accepts it.
   */
  private boolean current() { return body != null && isAdded() && owner != null && host.runtime().sessions.current(owner); }

  private void load() {
    if (!current() || busy) return;
    body.removeAllViews();
    // A reload always starts the channel list from the first page.
    cursor = "0";
    if (CHANNEL.equals(route())) fetchChannel(false);
    else if (PAYMENT.equals(route())) query("merchant_payment_status", new JSONObject(), this::payment, this::load);
    else query("merchant_ops_status", new JSONObject(), this::home, this::load);
  }

  private void home(JSONObject result) {
    // Both flags must be real JSON booleans; a missing or string value offers a retry instead of
    // being read as false.
    if (!(result.opt("can_access") instanceof Boolean) || !(result.opt("can_manage_channel") instanceof Boolean)) {
      unavailable("暂时无法确认经营权限。", this::load); return;
    }
    // Without access the contact card is shown, plus an orders button when can_manage_orders is
    // true.
    if (!result.optBoolean("can_access")) {
      contact();
      if (result.optBoolean("can_manage_orders")) addButton(body, "处理已有订单", false, () -> open("merchant-ops-orders", null));
      return;
    }
    LinearLayout shop = card();
    text(shop, result.optString("shop_name", "").trim().isEmpty() ? "我的店铺" : result.optString("shop_name"), 23, 0xFFD6D6D6, true);
    // The UID comes from the captured session, not from the server result.
    String identity = owner.stamp.uid;
    text(shop, "商家 UID " + identity, 13, 0xFF909090, false);
    addButton(shop, "查看我的店铺", false, () -> open("merchant-public-shop", MerchantDirectoryPage.shop(identity)));
    addButton(shop, "复制我的微信免安装推广链接", true, () -> {
      ClipboardManager manager = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
      if (manager != null) {
        manager.setPrimaryClip(ClipData.newPlainText("MireTiaAdvisorLink", "https://chat.example/go/?u=" + identity));
        Toast.makeText(host, "已复制专属锁粉链接，可直接发微信/朋友圈", Toast.LENGTH_SHORT).show();
      }
    });

    LinearLayout catalog = card();
    row(catalog, "商品管理", "发布、编辑、上下架和库存", "shop", () -> open("mall-manage", null));
    row(catalog, "订单与售后", "订单详情、发货、退款与售后", "list", () -> open("merchant-ops-orders", null));
    row(catalog, "收款设置", "配置自己的虎皮椒收款接口", "wallet", () -> open(PAYMENT, null));

    LinearLayout broadcast = card();
    row(broadcast, "开播带货", "选择群聊，在发现展示直播", "videocam", () -> open("merchant-live-groups", null));
    row(broadcast, "直播控制台", "当前直播、直播间商品与佣金", "discovery-workbench", () -> open("live-console", LiveConsolePage.scope(0L)));

    if (result.optBoolean("can_manage_channel")) {
      LinearLayout channel = card();
      row(channel, "频道管理", "按 UID 授权或收回经营权限", "person", () -> open(CHANNEL, null));
    }
  }

  private void contact() {
    if (body == null) return;
    body.removeAllViews();
    LinearLayout card = card();
    text(card, "开通此功能请联系 UID3", 19, 0xFFD6D6D6, true);
    addButton(card, "点此联系", true, () -> { if (current()) host.openChat("private", 3L, "服务顾问"); });
  }

  /**
   * With append false the body is rebuilt with the grant form on top; with append true the old
   * "more" button is removed and new rows go below the existing ones.
   */
  private void fetchChannel(boolean append) {
    query("merchant_ops_list", MallClient.object("before", cursor), result -> {
      JSONArray rows = result.optJSONArray("items");
      if (rows == null || !(result.opt("has_more") instanceof Boolean)) {
        unavailable("授权记录暂不可用。", () -> fetchChannel(append));
        return;
      }
      if (!append) {
        body.removeAllViews();
        LinearLayout add = card();
        text(add, "授权经营", 18, 0xFFD6D6D6, true);
        EditText uid = ui.field("热爱 UID", false, false);
        uid.setInputType(InputType.TYPE_CLASS_NUMBER);
        uid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        ui.add(add, uid, ViewGroup.LayoutParams.WRAP_CONTENT);
        addButton(add, "授权", true, () -> {
          String id = uid.getText().toString().trim();
          // Besides failing validId, the value "3" is rejected here.
          if (!validId(id) || "3".equals(id)) { state.setText("请输入有效的商家 UID。"); return; }
          confirmAccess(id, true);
        });
        if (rows.length() == 0) text(body, "暂无授权商家", 14, 0xFF909090, false);
      } else if (more != null) body.removeView(more);
      for (int index = 0; index < rows.length(); index++) {
        JSONObject row = rows.optJSONObject(index);
        // Rows that are not objects or lack a valid user_id are skipped silently.
        if (row == null || !validId(row.optString("user_id"))) continue;
        String id = row.optString("user_id"), name = row.optString("shop_name").trim();
        // Name fallback: shop_name trimmed, then display_name, then "UID " plus the id; a blank
        // shop_name with no display_name for user 42 gives "UID 42".
        if (name.isEmpty()) name = row.optString("display_name", "UID " + id);
        boolean enabled = row.optBoolean("enabled");
        LinearLayout item = card();
        text(item, name, 17, 0xFFD6D6D6, true);
        text(item, "UID " + id + " · " + (enabled ? "已授权" : "已停用"), 13, 0xFF909090, false);
        // The button asks for the opposite of the row's current state.
        addButton(item, enabled ? "收回授权" : "重新授权", false, () -> confirmAccess(id, !enabled));
      }
      String next = result.optString("next_before");
      // A next page is offered only when has_more is true and next_before is a valid id different
      // from the cursor; with cursor "0" and next "120" the cursor becomes "120", and if the
      // server returns "120" again no button appears, so the list cannot loop.
      if (result.optBoolean("has_more") && validId(next) && !cursor.equals(next)) {
        cursor = next;
        more = ui.button("查看更多授权", false, () -> fetchChannel(true));
        ui.add(body, more, 48);
      }
    }, () -> fetchChannel(append));
  }

  /**
   * A failed change retries by reopening this dialog rather than resending at once.
   */
  private void confirmAccess(String uid, boolean enable) {
    show(new AlertDialog.Builder(host).setTitle(enable ? "授权经营" : "收回经营授权").setMessage("商家 UID " + uid)
        .setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> setAccess(uid, enable)));
  }

  private void setAccess(String uid, boolean enable) {
    String mutation = uid + (enable ? ":1" : ":0");
    if (!mutation.equals(pendingChange)) { pendingChange = mutation; pendingKey = MallClient.key(); }
    // Success clears the pending key and reloads the whole list from the first page.
    query("merchant_ops_set", MallClient.object("user_id", uid, "enabled", enable ? "1" : "0", "client_id", pendingKey), result -> { pendingChange = pendingKey = ""; load(); }, () -> confirmAccess(uid, enable));
  }

  private void payment(JSONObject result) {
    // A missing or non-boolean configured flag shows a retry instead of the form.
    if (!(result.opt("configured") instanceof Boolean)) { unavailable("收款配置暂不可用。", this::load); return; }
    body.removeAllViews();
    boolean configured = result.optBoolean("configured");
    LinearLayout card = card();
    String access = result.optString("payment_label", "").trim();
    text(card, configured ? (access.isEmpty() ? "收款通道" : access) + "已配置" : "设置收款通道", 20, 0xFFD6D6D6, true);
    text(card, "虎皮椒 · " + (configured ? result.optString("appid", "个人通道") : "自己的商户通道"), 14, 0xFF909090, false);
    LinearLayout form = card();
    text(form, configured ? "更换收款接口" : "绑定收款接口", 17, 0xFFD6D6D6, true);
    EditText appid = ui.field("虎皮椒 AppID", false, false);
    appid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
    keyField = ui.field("虎皮椒 API KEY", true, false);
    keyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
    // The IME flags ask the keyboard not to learn what is typed into the key field.
    keyField.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
    ui.add(form, appid, ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(form, 10);
    ui.add(form, keyField, ViewGroup.LayoutParams.WRAP_CONTENT);
    addButton(form, "验证并保存", true, () -> {
      String value = appid.getText().toString().trim();
      // The AppID is trimmed and must be 1 to 32 letters, digits, underscores or hyphens; the key
      // is not trimmed and must be 32 to 128 printable ASCII characters without spaces, so a stray
      // space fails the check.
      if (!value.matches("[A-Za-z0-9_-]{1,32}") || !keyField.getText().toString().matches("[!-~]{32,128}")) {
        state.setText("请核对虎皮椒 AppID 和 API KEY，避免多余空格。"); return;
      }
      // Only the AppID is captured here; the key is read from the field later in savePayment.
      show(new AlertDialog.Builder(host).setTitle(configured ? "切换新订单收款通道？" : "绑定虎皮椒收款通道？")
          .setMessage("验证通过后，新订单会使用这个虎皮椒收款接口。").setNegativeButton("取消", null)
          .setPositiveButton("验证并保存", (dialog, which) -> savePayment(value)));
    });
  }

  private void savePayment(String appid) {
    // The dialog tap may come after the page changed, so every gate is checked again; an empty
    // field, such as after onPause, sends nothing.
    if (!current() || !isResumed() || busy || keyField == null || keyField.length() == 0) return;
    String key = keyField.getText().toString();
    // The key is cleared from the field as soon as it has been read.
    keyField.setText("");
    // Each save uses a fresh client_id, and a failed save retries by reloading the status, not by
    // saving again.
    query("merchant_payment_save", MallClient.object("appid", appid, "api_key", key, "client_id", MallClient.key()), result -> {
      payment(result);
      state.setText("收款配置已验证并保存。");
    }, this::load);
  }

  private void query(String method, JSONObject params, Data handler, Runnable retryAction) {
    if (!current() || busy) return;
    busy = true;
    retry.setVisibility(View.GONE);
    state.setText("");
    // The response is applied only to the same body container; after the view is recreated body
    // differs, the stale result is dropped and busy is left for onDestroyView to reset.
    LinearLayout target = body;
    api.call(method, params, (result, message, code, uncertain) -> {
      if (!current() || body != target) return;
      busy = false;
      if (result != null) { handler.receive(result); return; }
      // These two error codes show the contact card with no retry button.
      if ("CHANNEL_MANAGER_ONLY".equals(code) || "MERCHANT_OPERATIONS_REQUIRED".equals(code)) { contact(); return; }
      String text = message == null || message.trim().isEmpty() ? "暂时无法完成，请重试。" : message;
      // An uncertain save result replaces the server message with a prompt to refresh the payment
      // settings.
      if ("merchant_payment_save".equals(method) && uncertain) text = "暂时无法确认保存结果。请先刷新收款配置。";
      if (retryAction == null) state.setText(text);
      else unavailable(text, retryAction);
    });
  }

  private void unavailable(String message, Runnable action) {
    state.setText(message);
    // The retry tap checks the session, resumed state and busy flag again before running the
    // action.
    retry.setOnClickListener(value -> { if (current() && isResumed() && !busy) action.run(); });
    retry.setVisibility(View.VISIBLE);
  }

  private void show(AlertDialog.Builder builder) {
    // The shown dialog is kept so onPause can dismiss it.
    if (current() && isResumed() && !busy) PageTheme.dialog(dialog = builder.show());
  }

  private void open(String route, Bundle values) { if (current() && isResumed()) host.openDetail(route, values); }
  /**
   * Each card is appended to body followed by a 12 unit gap, so body must exist.
   */
  private LinearLayout card() {
    LinearLayout card = ui.col();
    card.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(14));
    card.setBackground(ui.bg(0xFF181818, 14, false));
    ui.add(body, card, ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(body, 12);
    return card;
  }
  private void row(LinearLayout card, String title, String subtitle, String icon, Runnable action) {
    // A divider is drawn only between rows, never above the first.
    if (card.getChildCount() > 0) ui.line(card);
    ui.add(card, ui.item(title, subtitle, icon, action), ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  private void text(LinearLayout card, String value, int size, int color, boolean bold) {
    ui.add(card, ui.text(value, size, color, bold), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(card, 8);
  }
  private void addButton(LinearLayout card, String label, boolean primary, Runnable action) {
    ui.gap(card, 6);
    // Every button action is wrapped in the same session, resumed and busy check.
    ui.add(card, ui.button(label, primary, () -> { if (current() && isResumed() && !busy) action.run(); }), 48);
  }
  /**
   * Accepts 1 to 10 digits with no leading zero, at most Integer.MAX_VALUE: "0" and "007" fail,
   * and "2147483648" matches the pattern but fails the bound.
   */
  static boolean validId(String value) {
    return value != null && value.matches("[1-9][0-9]{0,9}") && Long.parseLong(value) <= Integer.MAX_VALUE;
  }

  @Override
  public void onDestroyView() {
    if (keyField != null) keyField.setText("");
    keyField = null;
    // With api closed and body null, current() turns false, so callbacks still pending are
    // ignored.
    if (api != null) api.close();
    api = null;
    body = null;
    state = null;
    more = null;
    // Resetting busy keeps a recreated view from staying blocked by a request whose callback was
    // dropped.
    busy = false;
    super.onDestroyView();
  }

  /**
   * Receives the JSON result of a successful query.
   */
  private interface Data { void receive(JSONObject result); }
}
