/*
 * Maps two action strings to fragments: a read-only queue of open original withdraw orders and a
 * screen that runs one advisor operation on one order. A per-runtime Provider registry supplies
 * the LegacyAdvisorTransport that Operate needs, so install must run for a runtime before Operate
 * can do more than report that no service is connected. Queue checks the response's declared scope
 * fields, then renders cards that each open Operate with a claim operation. Operate goes from
 * prepare through checkbox, confirmation dialog and submit, or through recover/close. Every
 * callback is gated by a generation snapshot, the foreground flag and the session captured at
 * load.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.advisor.AdvisorOperation;
import com.miretia.nativev3.advisor.LegacyAdvisorTransport;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native screens for the open original withdraw queue and advisor operations on one order. */
public final class AdvisorOperationPages {
  /**
   * Factory for a transport bound to one runtime.
   */
  public interface Provider { LegacyAdvisorTransport create(NativeRuntime runtime); }

  /**
   * Weak keys let a discarded runtime drop its provider; all access goes through the synchronized
   * methods below, which lock on the class.
   */
  private static final Map<NativeRuntime, Provider> providers = new WeakHashMap<>();

  private AdvisorOperationPages() {}

  /**
   * A second install for the same runtime replaces the first provider; a null provider throws
   * NullPointerException before the map changes.
   */
  public static synchronized void install(NativeRuntime runtime, Provider provider) {
    providers.put(runtime, Objects.requireNonNull(provider));
  }

  /**
   * Returns null when no provider is installed; otherwise calls provider.create on every call.
   */
  private static synchronized LegacyAdvisorTransport open(NativeRuntime runtime) {
    Provider provider = providers.get(runtime);
    return provider == null ? null : provider.create(runtime);
  }

  /**
   * Unknown actions yield null. The arguments are copied, so later edits to the caller's bundle
   * don't reach the fragment, and null becomes an empty bundle.
   */
  public static Fragment create(String action, Bundle arguments) {
    Fragment result;
    if ("advisor-withdraw-open".equals(action)) result = new Queue();
    else if ("advisor-withdraw-action".equals(action)) result = new Operate();
    else return null;
    result.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
    return result;
  }

  /** Read-only list of open original orders; rejects responses whose declared scope differs. */
  public static final class Queue extends RightsScreen {
    @Override protected String title() { return "待接回收原单"; }

    @Override protected void load() {
      read("api_account_v3.php", "advisor_withdraw_open_orders", Collections.emptyMap(), response -> {
        // Any mismatch in schema, owner uid, flags, sort order or limit throws before clear(), so
        // this callback leaves earlier content untouched for a rejected response.
        if (!"miretia-advisor-original-open-queue-v1".equals(response.getString("schema"))
            || !host().runtime().sessions.capture().stamp.uid.equals(response.getString("owner_uid"))
            || !Boolean.TRUE.equals(response.opt("read_only"))
            || !Boolean.TRUE.equals(response.opt("bounded_original_queue"))
            || !Boolean.FALSE.equals(response.opt("payee_fields_selected"))
            || !Boolean.FALSE.equals(response.opt("asset_operation_performed"))
            || !response.getString("sort").equals("created_at_asc")
            || response.getInt("limit") != 100) {
          throw new JSONException("Original queue scope");
        }
        JSONArray items = response.getJSONArray("items");
        // The item count may not exceed the declared limit of 100.
        if (items.length() > 100) throw new JSONException("Original queue bound");
        clear();
        if (items.length() == 0) { empty("当前没有待接的原回收单"); return; }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          String id = AdvisorOperation.id(item.getString("id"));
          // Ids are normalised by AdvisorOperation.id before the duplicate check, so two rows
          // naming the same order fail the response.
          if (!seen.add(id)) throw new JSONException("Repeated original queue row");
          LinearLayout card = card();
          fact(card, "待接原单", id);
          fact(card, "原单编号", item.getString("order_sn"));
          fact(card, "原客户昵称", item.getString("display_name"));
          // A null asset amount or creation time is shown as a placeholder rather than failing the
          // row.
          fact(card, "通用卡数量", item.isNull("asset_amount") ? "待核对" : item.getString("asset_amount"));
          fact(card, "原单金额（CNY）", item.getString("amount"));
          fact(card, "原提交时间", item.isNull("created_at") ? "待核对" : item.getString("created_at"));
          Bundle arguments = new Bundle();
          arguments.putString("order_id", id);
          // Cards from the queue always start Operate with claim; other operations only arrive
          // through caller arguments or a pending intent.
          arguments.putString("operation", "claim");
          nav(card, "核对此原单并选择承接", null, "advisor-withdraw-action", arguments);
        }
        hint("按原提交时间显示最早100笔；承接前不展示收款账户，点击后仍须核对当前资格和确切金额。");
      });
    }
  }

  /**
   * Fields hold the state of one pass between load and stop: the session captured at load, the
   * transport, the prepared intent (null until prepare succeeds) and the open dialog and checkbox,
   * which ask() re-reads.
   */
  public static final class Operate extends RightsScreen implements SessionManager.Listener {
    private SessionManager sessions;
    private SessionManager.Capture owner;
    private LegacyAdvisorTransport transport;
    private AdvisorOperation.Intent intent;
    private AlertDialog dialog;
    private CheckBox checked;
    private String operation;
    private String order;
    private boolean foreground;

    @Override protected String title() { return "顾问原单处理"; }
    /**
     * Any operation other than claim or mark_paid gets the completion label.
     */
    private String label() {
      return operation.equals("claim") ? "承接这笔回收"
          : operation.equals("mark_paid") ? "声明本单已付款" : "确认完成本单回收";
    }

    @Override protected void load() {
      // The listener added here is removed in stop, which onStop and onDestroyView call.
      foreground = true;
      clear();
      state.setText("");
      sessions = host().runtime().sessions;
      owner = sessions.capture();
      sessions.addListener(this);
      try {
        // Parsing errors from the arguments, transport creation and pending() all fall into the
        // broad catch, which shows a generic message and renders nothing.
        operation = AdvisorOperation.action(scope().getString("operation", ""));
        order = AdvisorOperation.id(scope().getString("order_id", ""));
        transport = AdvisorOperationPages.open(host().runtime());
        if (transport == null) { state.setText("原顾问处理服务尚未接通"); return; }
        intent = transport.pending();
        // A pending intent held by the transport overrides the arguments, so reopening the screen
        // resumes the unfinished operation and order.
        if (intent != null) { operation = intent.operation; order = intent.orderId; }
        render();
      } catch (Exception ignored) {
        state.setText("本机原操作尚不能安全读取，请保留应用资料。");
      }
    }

    /**
     * A callback counts only if the screen is still in the foreground, its generation snapshot
     * still matches, the fragment is attached and the login captured at load is still current.
     */
    private boolean current(int value) {
      return foreground && value == generation && isAdded() && getActivity() != null
          && sessions != null && sessions.current(owner);
    }

    private void original() {
      Bundle arguments = new Bundle();
      arguments.putString("order_id", order);
      nav(content, "重新读取原单当前状态", null, "advisor-order-detail", arguments);
    }

    private void render() {
      clear();
      // Snapshot of generation; stop() increments it, so closures made here stop passing current()
      // after a stop.
      int value = generation;
      LinearLayout card = card();
      fact(card, "本人处理的原单", order);
      fact(card, "本次操作", label());
      AdvisorOperation.Intent intent = this.intent;
      if (intent == null) {
        hint("先读取当前原单、本人原顾问资格和确切数量。核对不会代为转账或改变原订单。");
        ui.add(content, ui.button("核对本次原操作", false, () -> {
          // The requesting flag blocks a second prepare while one is outstanding.
          if (!current(value) || !isResumed() || requesting) return;
          requesting = true;
          transport.prepare(operation, order, (next, error) -> {
            // A stale callback returns without clearing requesting; stop() already reset it.
            if (!current(value)) return;
            requesting = false;
            if (next == null) state.setText(error); else { this.intent = next; render(); }
          });
        }), 48);
        original();
        return;
      }
      fact(card, "原通用卡数量", intent.asset);
      fact(card, "原单金额（CNY）", intent.fiat);
      fact(card, "原收款姓名", intent.payeeMasked);
      if (intent.payee != null) fact(card, "原收款资料", intent.payee);
      hint(operation.equals("claim")
          ? "承接后由本人核对该原单收款资料并承担本单付款处理；本次不会执行银行转账。"
          : operation.equals("mark_paid")
          ? "只有你已自行向本单原收款资料付款后才能声明。该声明不代表银行到账，也不会自动完成回收。"
          : "确认后按原单数量扣减用户冻结通用卡，并记入本人储备及原流水；请先独立核实付款，回执不是银行凭证。");
      boolean still = false;
      // If neverDispatched throws, still stays false and the screen takes the dispatched/recovery
      // path instead of offering a new submit.
      try { still = transport.neverDispatched(intent); } catch (Exception ignored) {}
      if (still) {
        checked = new CheckBox(RightsPalette.context(getActivity()));
        checked.setText(operation.equals("claim") ? "我已核对原单，明确由本人承接"
            : operation.equals("mark_paid") ? "我已实际自行付款并核对本单资料"
            : "我已核对实际付款，明确完成这笔原回收");
        checked.setChecked(false);
        ui.add(content, checked, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button submit = ui.button(label(), true, () -> ask(value, intent));
        // Submit starts disabled; each checkbox toggle re-evaluates it against requesting and
        // writesAvailable.
        submit.setEnabled(false);
        checked.setOnCheckedChangeListener((buttonView, isChecked) -> {
          if (current(value)) submit.setEnabled(isChecked && !requesting && transport.writesAvailable());
        });
        ui.add(content, submit, 48);
        if (!transport.writesAvailable()) hint("该原操作尚未开放提交。");
        ui.add(content, ui.button("返回重新核对未发送资料", false, () -> {
          // Abandoning is allowed only for the intent this render showed; if abandonUnsent throws,
          // the intent is kept.
          if (!current(value) || !isResumed() || requesting || this.intent != intent) return;
          try { transport.abandonUnsent(intent); this.intent = null; render(); }
          catch (Exception exception) { state.setText("原发送状态未能确认，请保留原编号。"); }
        }), 48);
      } else {
        hint("本次已派发或结果待核对，请只查询原编号，勿重复操作。");
        Button close = ui.button("核对并关闭未执行提交", false, () -> askClose(value, intent));
        // Enabled only when recovery is available and no request is outstanding.
        close.setEnabled(!transport.recoveryAvailable() || requesting ? false : true);
        ui.add(content, close, 48);
      }
      ui.add(content, ui.button("查询本次原编号回执", false, () -> {
        if (!current(value) || !isResumed() || requesting || this.intent != intent) return;
        requesting = true;
        // Passing false only queries the receipt; askClose passes true to close the id.
        transport.recover(intent, false, (receipt, closed, error) ->
            finish(value, intent, receipt, closed, error));
      }), 48);
      original();
    }

    private void ask(int value, AdvisorOperation.Intent next) {
      // ask repeats the guards, because the button closure can fire after state changed.
      if (!current(value) || !isResumed() || requesting || intent != next || checked == null
          || !checked.isChecked() || !transport.writesAvailable()) return;
      dialog = RightsPalette.dialog(getActivity())
          .setMessage("确认" + label() + "：原单 #" + next.orderId + "，"
              + next.asset + " 张通用卡，原单金额 " + next.fiat + " CNY？")
          .setNegativeButton("返回核对", null)
          .setPositiveButton("确认本次原操作", (confirm, button) -> {
            dialog = null;
            // Checked again on confirm, since the session, generation or checkbox may change while
            // the dialog is open.
            if (!current(value) || !isResumed() || requesting || intent != next
                || checked == null || !checked.isChecked()) return;
            requesting = true;
            try {
              transport.submit(next, true, (receipt, closed, error) ->
                  finish(value, next, receipt, closed, error));
            } catch (Exception exception) {
              // A synchronous failure from submit releases requesting and re-renders, and the
              // message is set after render so it remains visible.
              requesting = false;
              render();
              state.setText("本次状态未能完整核对，请只查询原编号。");
            }
          }).create();
      dialog.show();
      PageTheme.dialog(dialog);
    }

    private void askClose(int value, AdvisorOperation.Intent next) {
      if (!current(value) || !isResumed() || requesting || intent != next
          || !transport.recoveryAvailable()) return;
      dialog = RightsPalette.dialog(getActivity())
          .setMessage("先查询此原编号。已有成功结果将原样显示；否则永久阻止此编号的迟到提交。不撤销其他原操作，也不代表当前原单、余额或银行状态。")
          .setNegativeButton("保留原编号", null)
          .setPositiveButton("核对并关闭", (confirm, button) -> {
            dialog = null;
            if (!current(value) || !isResumed() || requesting || intent != next
                || !transport.recoveryAvailable()) return;
            requesting = true;
            transport.recover(next, true, (receipt, closed, error) ->
                finish(value, next, receipt, closed, error));
          }).create();
      dialog.show();
      PageTheme.dialog(dialog);
    }

    private void finish(int value, AdvisorOperation.Intent completed,
                        AdvisorOperation.Receipt receipt, boolean closed, String error) {
      // Results for an older generation or a replaced intent are dropped.
      if (!current(value) || intent != completed) return;
      requesting = false;
      // Neither a receipt nor a close means failure: the intent is kept, the controls return and
      // the error is shown.
      if (receipt == null && !closed) { render(); state.setText(error); return; }
      // A receipt or a close ends this intent, so the next render starts again from prepare.
      intent = null;
      clear();
      state.setText(closed ? "本次原提交已关闭" : completed.operation.equals("claim")
          ? "原单已由本人承接" : completed.operation.equals("mark_paid")
          ? "已记录本人的付款声明" : "原回收结算已完成");
      if (closed) hint("此编号已永久关闭，迟到提交将被阻止。其他操作及原单当前状态请重新核对。");
      else {
        LinearLayout card = card();
        fact(card, "原单", completed.orderId);
        fact(card, "本次原通用卡", completed.asset);
        fact(card, "本次原单金额（CNY）", completed.fiat);
        hint("这是此原编号的历史回执，当前原单及银行付款、到账情况须另行核对。");
      }
      original();
    }

    private void stop() {
      foreground = false;
      // Invalidates every outstanding closure and callback that captured the old generation.
      generation++;
      requesting = false;
      intent = null;
      if (dialog != null) { dialog.dismiss(); dialog = null; }
      if (checked != null) { checked.setChecked(false); checked = null; }
      // Text is blanked recursively before the views are removed.
      if (content != null) { wipe(content); content.removeAllViews(); }
      if (state != null) state.setText("");
      if (sessions != null) sessions.removeListener(this);
    }

    /**
     * Clears TextView text (buttons and checkboxes included) at every depth of the tree.
     */
    private void wipe(View view) {
      if (view instanceof TextView) ((TextView) view).setText("");
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) wipe(group.getChildAt(i));
      }
    }

    @Override public void changed() {
      // When the captured login stops being current, the screen tears down and says so.
      if (sessions != null && !sessions.current(owner)) {
        stop();
        if (state != null) state.setText("登录已变化，请返回重新核对。");
      }
    }

    @Override public void onDestroyView() { stop(); sessions = null; owner = null;
      transport = null; super.onDestroyView(); }
    /**
     * Reloads only after a stop, bumping generation again so nothing captured before the stop is
     * accepted.
     */
    @Override public void onStart() { super.onStart(); if (!foreground && content != null) {
      generation++; load(); } }
    @Override public void onStop() { stop(); super.onStop(); }
  }
}
