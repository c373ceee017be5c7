/*
 * Builds the detail pages for an account's single shipping address: a factory maps a page key to a
 * read-only listing or to an editor fragment. The listing reads own_address_list, checks the owner
 * and the row count, then shows either one address card or an add button. The editor first checks
 * its per-account journal. If an unconfirmed request is stored there, it offers to check or resend
 * it; otherwise it reads the feed for a version and fills the form. Saves and deletes go through
 * begin(), which journals the request before submitPending() posts it. A generation counter and
 * the paused flag make callbacks that arrive after a pause, after view teardown or after a newer
 * request do nothing.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.ShippingAddressInput;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Detail pages for the account's single shipping address. */
public final class AddressPages {
  private static final String API = "api_account_v3.php";

  /**
   * Returns null for any other key and leaves arguments untouched. Otherwise it stores the key
   * under "page_key", which Editor.editing() reads to tell add mode from edit mode, since both
   * keys build the same Editor class.
   */
  public static Fragment create(String key, Bundle arguments) {
    Fragment page = null;
    if ("address-management".equals(key)) page = new Listing();
    else if ("address-add".equals(key) || "address-edit".equals(key)) page = new Editor();
    if (page != null) {
      arguments.putString("page_key", key);
      page.setArguments(arguments);
    }
    return page;
  }

  /** Reads exactly the original one-address feed and never shows a multi-row view model. */
  public static final class Listing extends DetailScreen {
    /**
     * Set in onPause so onResume reloads only after the page was actually left, not on its first
     * resume.
     */
    private boolean departed;

    @Override protected String title() { return "地址管理"; }

    @Override protected void load() {
      clear(); read(API, "own_address_list", Collections.emptyMap(), data -> {
        // The session is captured inside the callback, so the owner check compares the response
        // with the session that is active when the data arrives.
        SessionManager.Capture captured = host().runtime().sessions.capture();
        if (captured == null || !captured.stamp.uid.equals(data.optString("owner_uid"))
            || !data.optBoolean("single_shipping_address")) throw new JSONException("address owner");
        clear(); JSONArray items = data.getJSONArray("items");
        // Two or more rows count as a malformed feed rather than showing only the first one.
        if (items.length() > 1) throw new JSONException("original shipping address count");
        if (items.length() == 0) {
          empty("尚未设置收货地址");
          ui.add(content, ui.button("添加收货地址", true,
              () -> host().openDetail("address-add", new Bundle())), 48);
          return;
        }
        JSONObject item = items.getJSONObject(0);
        // The address id must equal the owner's uid, the same value Editor sends as address_id for
        // edits and deletes.
        if (!captured.stamp.uid.equals(item.optString("id"))) throw new JSONException("address id");
        LinearLayout card = card();
        ui.add(card, ui.text(item.optString("recipient_name") + "  "
            + item.optString("phone_masked"), 16, 0xffd6d6d6, true), ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(card, 10);
        TextView detail = ui.text(item.optString("address_detail"), 15, 0xff909090, false);
        detail.setTextIsSelectable(true);
        ui.add(card, detail, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(card, 8);
        // Passes the address-edit key, so the editor opens in edit mode.
        nav(card, "编辑收货地址", null, "address-edit", new Bundle());
      });
    }

    @Override public void onPause() { departed = true; super.onPause(); }
    @Override public void onResume() {
      super.onResume();
      // Reloads only when the view still exists, so the card reflects changes made in the editor.
      if (departed && content != null) { departed = false; load(); }
    }
  }

  /** Adds, edits or deletes the single address, journaling each request until it is confirmed. */
  public static final class Editor extends DetailScreen {
    /**
     * Session captured at load; every action rechecks that it is still current, so a request is
     * not sent for an account that has been switched away.
     */
    private SessionManager.Capture owner;
    private EditText name;
    private EditText phone;
    private EditText address;
    private Button save;
    private Button remove;
    /**
     * True while a post is in flight; save, delete, retry and recover all return early while it is
     * set.
     */
    private boolean sending;
    private boolean paused;
    private String version = "";
    private SupportTextDraftStore journal;
    /**
     * Journaled request holding action and form; while it is non-null, save and delete are blocked
     * until the request is confirmed or rejected.
     */
    private JSONObject pending;
    /**
     * Unsent field texts kept across a pause, in the order name, phone, address; draftOwner ties
     * them to one uid.
     */
    private String[] draft;
    private String draftOwner = "";

    @Override protected String title() { return editing() ? "修改收货地址" : "添加收货地址"; }
    private boolean editing() { return "address-edit".equals(scope().getString("page_key")); }
    /**
     * A callback counts only if the fragment is attached and not paused, no later request or pause
     * has bumped generation, and the captured session is still the active one.
     */
    private boolean current(int requestGeneration) {
      return isAdded() && !paused && requestGeneration == generation
          && owner != null && host().runtime().sessions.current(owner);
    }

    @Override protected void load() {
      if (paused) return;
      owner = host().runtime().sessions.capture();
      if (owner == null) return;
      // A draft left by another account is dropped before the form can show it.
      if (!draftOwner.equals(owner.stamp.uid)) { draft = null; draftOwner = owner.stamp.uid; }
      clear(); state.setText(""); sending = false;
      final JSONObject stored;
      try {
        // The journal is keyed by uid plus a fixed name, so each account keeps its own pending
        // record.
        journal = new SupportTextDraftStore(host().runtime().storageContext(), owner.stamp.uid,
            "shipping-address");
        stored = journal.load().optJSONObject("pending");
        pending = stored;
      } catch (Exception e) {
        state.setText("原地址提交记录暂不能安全读取，已保留原记录。");
        retry(this::load);
        return;
      }
      // A stored request takes precedence: the form stays hidden until that request is resolved.
      if (stored != null) { renderPending(); return; }
      read(API, "own_address_list", Collections.emptyMap(), data -> {
        if (!owner.stamp.uid.equals(data.optString("owner_uid"))
            || !data.optBoolean("single_shipping_address")) throw new JSONException("address owner");
        version = data.getString("version");
        // The version must be 64 lowercase hex characters; it is later sent as expected_version.
        if (!version.matches("[a-f0-9]{64}")) throw new JSONException("address version");
        JSONArray items = data.getJSONArray("items");
        if (items.length() > 1) throw new JSONException("address count");
        JSONObject current = items.length() == 1 ? items.getJSONObject(0) : null;
        // On an edit page with no address, no form is shown, so an edit request is never built for
        // a missing row.
        if (editing() && current == null) {
          clear(); state.setText("收货资料已变化，请返回地址管理重新读取。");
          return;
        }
        form(current);
      });
    }

    private void form(JSONObject current) {
      // The phone is never prefilled, because the feed only carries phone_masked; the hint asks
      // the user to type it again.
      clear(); name = field("收件人", 256); phone = field(current == null ? "联系电话"
          : "联系电话（请重新填写）", 32);
      phone.setInputType(InputType.TYPE_CLASS_PHONE);
      address = ui.field("详细收货地址", false, true);
      address.setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
      if (current != null) { name.setText(current.optString("recipient_name"));
        address.setText(current.optString("address_detail")); }
      // A saved draft overrides the server values, including the phone the user already
      // re-entered.
      if (draft != null) { name.setText(draft[0]); phone.setText(draft[1]); address.setText(draft[2]); }
      label("收件人", name); label("联系电话", phone); label("详细地址", address);
      save = ui.button("保存地址", true, this::save);
      ui.add(content, save, 48);
      if (current != null) {
        ui.gap(content, 12);
        remove = ui.button("删除收货地址", false, () -> {
          // These checks run before the dialog opens; begin() repeats them after confirmation,
          // since state may change while the dialog is showing.
          if (sending || paused || pending != null) return;
          new AlertDialog.Builder(getActivity())
              .setTitle("删除收货地址？").setMessage("仅清除本账号的收货资料。")
              .setNegativeButton("取消", null)
              .setPositiveButton("删除", (dialog, which) -> begin("own_address_delete", fields()))
              .show();
        });
        ui.add(content, remove, 48);
      }
    }

    private EditText field(String hint, int limit) {
      EditText value = ui.field(hint, false, false);
      value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
      return value;
    }

    private void label(String text, EditText child) {
      ui.add(content, ui.text(text, 13, 0xff909090, false), 24);
      ui.add(content, child, ViewGroup.LayoutParams.WRAP_CONTENT); ui.gap(content, 16);
    }

    /**
     * Checks run in order: the shared validator, then the phone pattern, then code point limits.
     * For example, a 130-character name passes LengthFilter(256), which counts UTF-16 units, but
     * fails the 128 code point check.
     */
    private void save() {
      if (sending || paused || pending != null || owner == null
          || !host().runtime().sessions.current(owner)) return;
      String recipient = name.getText().toString().trim();
      String contact = phone.getText().toString().trim();
      String location = address.getText().toString().trim();
      String invalid = ShippingAddressInput.error(recipient, contact, location);
      if (!invalid.isEmpty()) { state.setText(invalid); return; }
      // Allows 5 to 32 characters drawn from digits, plus, parentheses, space, dot and hyphen;
      // "123" is rejected.
      if (!contact.matches("[+0-9() .\\-]{5,32}")) {
        phone.setError("请填写有效联系电话（最多32位）"); return;
      }
      if (recipient.codePointCount(0, recipient.length()) > 128) {
        name.setError("收件人最多128个字符"); return;
      }
      if (location.codePointCount(0, location.length()) > 256) {
        address.setError("地址最多256个字符"); return;
      }
      begin("own_address_save", fields("recipient_name", recipient, "phone", contact,
          "address_detail", location));
    }

    /**
     * The request is written to the journal before it is posted. If that write fails, pending is
     * reset and nothing is sent, so every sent request has a stored record to recover from.
     */
    private void begin(String action, Map<String, String> values) {
      if (sending || paused || pending != null || owner == null
          || !host().runtime().sessions.current(owner)) return;
      // The id is "address-", the uid, "-", then 32 hex characters. Retries reuse the journaled
      // id, so a resend carries the same id.
      values.put("client_request_id", "address-" + owner.stamp.uid + "-"
          + UUID.randomUUID().toString().replace("-", ""));
      values.put("expected_version", version);
      // address_id is added for edits and deletes, never for saves made in add mode.
      if (editing() || action.equals("own_address_delete")) values.put("address_id", owner.stamp.uid);
      try {
        pending = new JSONObject().put("action", action)
            .put("form", new JSONObject(values));
        journal.save(new JSONObject().put("pending", pending));
      } catch (Exception e) {
        pending = null; state.setText("提交记录未能安全保存，尚未发送地址修改。");
        return;
      }
      submitPending();
    }

    /**
     * Rebuilds the map from the journaled form. getString throws on a missing or non-string value,
     * and submitPending catches that and shows the pending view.
     */
    private Map<String, String> pendingForm() throws JSONException {
      Map<String, String> values = new LinkedHashMap<String, String>();
      JSONObject form = pending.getJSONObject("form");
      Iterator<String> keys = form.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        values.put(key, form.getString(key));
      }
      return values;
    }

    private void renderPending() {
      clear(); state.setText("地址提交结果待核对");
      ui.add(content, ui.button("核对提交结果", true, this::recover), 48);
      ui.gap(content, 12);
      ui.add(content, ui.button("按原内容重试", false, this::submitPending), 48);
      ui.gap(content, 12);
      hint("原请求与收货资料已加密保留。重试使用相同编号，不会重复新增。");
    }

    private void submitPending() {
      if (sending || paused || pending == null || owner == null
          || !host().runtime().sessions.current(owner)) return;
      try {
        Map<String, String> values = pendingForm(); String action = pending.getString("action");
        // Incrementing generation makes any earlier callback fail current().
        sending = true; lock(); final int requestGeneration = ++generation;
        state.setText("正在提交…");
        host().runtime().api.post(API, action, values, result -> {
          if (!current(requestGeneration)) return;
          sending = false;
          // Success counts only if the response echoes committed, the owner, the request id and
          // the action.
          if (result.status == LegacyApiClient.Status.SUCCESS && matches(result.data)) { finish(); return; }
          // A rejection other than REQUEST_CONFLICT clears the journal and reloads the form. A
          // conflict, or any other status, keeps the record for checking.
          if (result.status == LegacyApiClient.Status.REJECTED
              && !result.errorCode.equals("REQUEST_CONFLICT")) {
            try { journal.clear(); pending = null; } catch (Exception e) { renderPending(); return; }
            // load() clears the state text, so the message is set after the reload starts.
            load(); state.setText(result.message.isEmpty()
                ? "地址未能保存，请重新核对资料。" : result.message); return;
          }
          renderPending();
        });
      } catch (Exception e) {
        sending = false; renderPending(); state.setText("原提交尚未确认，请保留原请求后核对。");
      }
    }

    /**
     * Any missing field, or an exception while reading pending, yields false, which keeps the
     * request pending.
     */
    private boolean matches(JSONObject response) {
      try {
        return response != null && response.optBoolean("committed")
            && owner.stamp.uid.equals(response.optString("owner_uid"))
            && pending.getJSONObject("form").getString("client_request_id").equals(
                response.optString("client_request_id"))
            && pending.getString("action").equals(response.optString("action"));
      } catch (Exception e) { return false; }
    }

    /**
     * Asks the server for a receipt by request id without resending the change; the form is not
     * locked here.
     */
    private void recover() {
      if (sending || paused || pending == null || owner == null
          || !host().runtime().sessions.current(owner)) return;
      try {
        sending = true; final int requestGeneration = ++generation;
        state.setText("正在核对原提交…");
        host().runtime().api.post(API, "own_address_receipt", fields("client_request_id",
            pending.getJSONObject("form").getString("client_request_id")), result -> {
              if (!current(requestGeneration)) return;
              sending = false;
              if (result.status == LegacyApiClient.Status.SUCCESS && matches(result.data))
                finish();
              else { renderPending(); state.setText(result.errorCode.equals("ADDRESS_RECEIPT_NOT_FOUND")
                  ? "尚未查到回执，可按原内容、原编号重试。" : "原结果尚未确认，请稍后核对。"); }
            });
      } catch (Exception e) { sending = false; renderPending(); }
    }

    /**
     * The journal is cleared before leaving the page. If clearing throws, the page stays, reports
     * that the address was saved and keeps the record for checking.
     */
    private void finish() {
      try {
        journal.clear(); pending = null; draft = null; getFragmentManager().popBackStack();
      } catch (Exception e) {
        renderPending(); state.setText("地址已保存，本机提交记录待核对。");
      }
    }
    /**
     * remove is null on add pages and is skipped there.
     */
    private void lock() { for (View item : new View[] { name, phone, address, save, remove })
      if (item != null) item.setEnabled(false); }
    /**
     * The draft is kept only when nothing is in flight or pending and the session is unchanged.
     * Bumping generation and clearing sending means a late response is ignored, and load() after
     * resume re-reads the journal.
     */
    @Override public void onPause() { if (!sending && pending == null && name != null
        && phone != null && address != null && owner != null
        && host().runtime().sessions.current(owner)) draft = new String[] {
        name.getText().toString(), phone.getText().toString(), address.getText().toString() };
      paused = true; generation++; sending = false; lock(); super.onPause(); }
    @Override public void onResume() { super.onResume(); if (paused && content != null) {
      paused = false; load();
    } }
    @Override public void onDestroyView() {
      // Dropping the view references and bumping generation stops callbacks from touching widgets
      // after the view is destroyed.
      generation++; sending = false; name = phone = address = null; save = remove = null;
      super.onDestroyView();
    }
  }
}
