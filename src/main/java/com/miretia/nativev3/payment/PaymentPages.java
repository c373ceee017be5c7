/*
 * Builds a page where the signed-in owner views and edits their own payout details for one channel
 * ("alipay", "wechat" or "bank_cn") or a free-text note. It reads a snapshot through the
 * PaymentTransport supplied by the hosting activity's Provider. Every asynchronous callback is
 * tied to a generation counter and to the uid and epoch captured when the view was created, so
 * replies that arrive after a pause, a refresh or a session change are dropped. A save needs a
 * confirm dialog, is recorded as a pending PaymentIntent before it is dispatched, and is settled
 * only from a checked receipt; until then the page offers only query, recovery or abandon actions.
 * A QR code is attached through a repository and ticket broker when the host supplies them, or
 * else through a plain picker.
 */
package com.miretia.nativev3.payment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.paymentqr.QrAttachComposer;
import com.miretia.nativev3.paymentqr.QrRepository;
import com.miretia.nativev3.paymentqr.QrTicket;
import com.miretia.nativev3.paymentqr.QrTicketBroker;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentPages {

  /**
   * State is dropped by clearSensitive and rebuilt by refresh; active is true only between
   * onResume and onPause, and most actions do nothing while it is false.
   */
  public static final class Editor extends Fragment {
    private Ui ui;
    private PaymentTransport api;
    private LinearLayout body, form;
    private ScrollView scroller;
    private TextView status;
    /**
     * Keyed by the field key. Insertion order is kept so that saveFields sends values in display
     * order. Each EditText's tag holds the value that was loaded, and switchMode compares against
     * it to detect edits.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private JSONObject snapshot;
    /**
     * Non-null while a save outcome is unknown; while it is set, submit, qr and offerTypedQr
     * refuse to start, and render shows only the pending actions.
     */
    private PaymentIntent pending;
    private AlertDialog dialog;
    /**
     * verifyRevision holds the committed revision from the last receipt until the next read
     * compares it with the server revision; lastNotice is shown once by render and then cleared.
     */
    private String lastNotice = "", mode, uid, epoch, revision, verifyRevision;
    private LinearLayout fieldGroup;
    /**
     * Incremented by refresh, onPause and onDestroyView; callbacks capture the value at start and
     * act only if it is unchanged.
     */
    private int generation;
    /**
     * Records whether this fragment set FLAG_SECURE itself, so onPause clears the flag only when
     * this page added it.
     */
    private boolean active, busy, secureAdded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
      mode = getArguments().getString("channel", "alipay");
      ui = new Ui(getActivity());
      body = ui.col();
      body.setBackgroundColor(0xff111111);
      body.setFocusableInTouchMode(true);
      body.requestFocus();
      LinearLayout top = ui.pageHeader(mode.equals("note") ? "收款备注" : "收款与支付设置",
          () -> getFragmentManager().popBackStack());
      top.setPadding(ui.d(4), 0, ui.d(4), 0);
      ui.add(body, top, 52);

      LinearLayout page = ui.col();
      page.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(28));
      status = ui.status(page, "");
      form = ui.col();
      ui.add(page, form, -2);
      scroller = ui.scroll(page);
      body.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

      mode = getArguments().getString("channel", "alipay");
      // If the host is not a Provider, api stays null, owner() is false, and refresh shows only
      // the sign-in message.
      if (getActivity() instanceof Provider) api = ((Provider) getActivity()).paymentTransport();
      if (api != null) {
        // Captured once per view; owner() later compares these against the transport's live values
        // to detect an account or session switch.
        uid = api.uid();
        epoch = api.epoch();
      }
      return body;
    }

    /**
     * Any null value, or any mismatch between the captured and the current uid or epoch, gives
     * false.
     */
    private boolean owner() {
      return api != null && uid != null && uid.equals(api.uid()) && epoch != null
          && epoch.equals(api.epoch());
    }

    /**
     * Callbacks run only if the view is still attached, the page is resumed, no newer generation
     * has started and the same owner is signed in.
     */
    private boolean valid(int value) {
      return isAdded() && active && generation == value && owner();
    }

    /**
     * Uses get, so a missing key throws; a non-String value such as a number is rejected instead
     * of being converted to text.
     */
    private static String string(JSONObject source, String name) throws JSONException {
      Object value = source.get(name);
      if (!(value instanceof String)) throw new JSONException("string required");
      return (String) value;
    }

    private static String display(JSONObject source, String name) throws JSONException {
      // org.json isNull is true for both a missing key and JSON null, so both show as an empty
      // string; a present value of any other type still throws.
      return source.isNull(name) ? "" : string(source, name);
    }

    /**
     * Wipes what is on screen and shows a placeholder, then reads the pending intent synchronously
     * before the asynchronous snapshot read.
     */
    private void refresh() {
      clearSensitive();
      if (!owner()) {
        status.setText("请重新登录后打开本人收款资料。");
        return;
      }
      busy = false;
      status.setText("");
      loadingShell();
      // The increment makes any earlier read that is still in flight fail valid() when it returns.
      int value = ++generation;
      try {
        pending = api.pending();
      } catch (Exception e) {
        // If the pending record cannot be read, the page stops here with only the disabled
        // placeholder, so nothing can be submitted.
        status.setText("原修改记录未能安全读取，未覆盖旧记录，暂不能提交。");
        return;
      }
      api.read((result, message) -> {
        if (!valid(value)) return;
        try {
          // A null result, a wrong schema or another owner's uid all go to the catch below, which
          // shows a retry button instead of empty fields.
          if (result == null || !"miretia-native-payment-v1".equals(result.opt("schema"))
              || !uid.equals(result.opt("owner_uid"))) throw new JSONException("owner");
          revision = string(result, "revision");
          // The revision must be exactly 64 lowercase hex characters; for example, an uppercase
          // "A" or a 63-character value is rejected.
          if (!revision.matches("[a-f0-9]{64}")) throw new JSONException("revision");
          snapshot = result;
          // After a save whose receipt committed revision X, this read finds either revision X and
          // reports a verified save, or a different revision and asks the user to re-check.
          if (verifyRevision != null) {
            lastNotice = verifyRevision.equals(revision)
                ? "已保存，并已从服务器回读核对。"
                : "原保存回执已收到，但资料又有变化，请重新核对。";
            verifyRevision = null;
          }
          render();
          // Runs after render, so a QR ticket waiting in the broker can open its confirm dialog at
          // once.
          offerTypedQr();
        } catch (Exception e) {
          status.setText(message == null || message.isEmpty()
              ? "资料未能完整核对，未用空值替代原账号。" : message);
          // The retry button is added beneath the placeholder that loadingShell left.
          ui.add(form, ui.button("重新读取", false, this::refresh), 48);
        }
      });
    }

    /**
     * Adds a 12dp gap and a card to the form and returns the card, so that later info, action and
     * field calls fill it.
     */
    private LinearLayout section(String title) {
      ui.gap(form, 12);
      LinearLayout box = ui.col();
      box.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(10));
      box.setBackground(ui.bg(0xff181818, 10, false));
      if (title != null) {
        TextView label = ui.text(title, 13, 0xff909090, false);
        label.setPadding(0, ui.d(4), 0, ui.d(10));
        ui.add(box, label, -2);
      }
      ui.add(form, box, -2);
      return box;
    }

    /**
     * The label has weight 1 and the value weight 1.8, so the right-aligned value gets about 64%
     * (1.8 of 2.8) of the row.
     */
    private void info(LinearLayout parent, String label, String value) {
      LinearLayout row = ui.row();
      row.setPadding(0, ui.d(8), 0, ui.d(8));
      row.addView(ui.text(label, 13, 0xff909090, false), new LinearLayout.LayoutParams(0,
          -2, 1));
      TextView content = ui.text(value, 14, 0xffd6d6d6, false);
      content.setGravity(Gravity.END);
      row.addView(content, new LinearLayout.LayoutParams(0, -2, 1.8f));
      ui.add(parent, row, -2);
    }

    private void action(LinearLayout parent, String label, String detail, boolean enabled,
        Runnable listener) {
      // A disabled item is dimmed to 45% alpha and disabled down through all its children, so no
      // inner view can still take a click.
      LinearLayout item = ui.item(label, detail, null, listener);
      item.setPadding(0, ui.d(7), 0, ui.d(7));
      enable(item, enabled);
      item.setAlpha(enabled ? 1 : 0.45f);
      ui.add(parent, item, -2);
    }

    private void enable(View view, boolean enabled) {
      view.setEnabled(enabled);
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
          enable(group.getChildAt(index), enabled);
        }
      }
    }

    /**
     * Shown while a read is in flight: the channel name, a dash for the account, and a save button
     * that cannot be pressed.
     */
    private void loadingShell() {
      form.removeAllViews();
      LinearLayout box = section("收款资料");
      // Any mode other than "wechat" or "bank_cn", including "note", is labelled as the alipay
      // channel here.
      info(box, "收款渠道", mode.equals("wechat") ? "微信" : mode.equals("bank_cn")
          ? "银行卡" : "支付宝");
      info(box, "账户信息", "—");
      Button disabled = ui.button("保存收款资料", true, () -> {});
      disabled.setEnabled(false);
      ui.gap(form, 16);
      ui.add(form, disabled, 52);
    }

    /**
     * Rebuilds the form from snapshot. A missing settings or identity object throws JSONException,
     * which the refresh callback turns into the retry state.
     */
    private void render() throws JSONException {
      form.removeAllViews();
      inputs.clear();
      fieldGroup = null;
      JSONObject settings = snapshot.getJSONObject("settings");
      JSONObject identity = snapshot.getJSONObject("identity");
      status.setText(lastNotice);
      lastNotice = "";
      // Returns before any input is built, so nothing can be edited or saved while an earlier
      // outcome is unconfirmed.
      if (pending != null) {
        ui.add(form, ui.text("上次修改结果尚未确认，请先查询，避免重复保存。", 14, 0xffff6a00,
            false), -2);
        pendingActions();
        // If the check throws, the abandon button is simply left out and the query action remains.
        try {
          // Abandoning is offered only when the transport reports the intent was never dispatched.
          if (api.neverDispatched(pending)) {
            ui.add(form, ui.button("放弃本机未发送修改", false, this::abandon), 48);
          }
        } catch (Exception ignored) {}
        return;
      }
      if (mode.equals("note")) {
        fieldGroup = section(null);
        field("note", "备注", display(settings, "note"), 1000);
        ui.gap(form, 16);
        ui.add(form, ui.button("保存备注", true, () -> saveFields("note")), 52);
        return;
      }
      LinearLayout switcher = ui.row();
      switcher.setPadding(ui.d(4), ui.d(4), ui.d(4), ui.d(4));
      switcher.setBackground(ui.bg(0xff242424, 10, false));
      // One tab per channel; only tabs after the first get a 4dp left margin, so the row starts
      // flush.
      for (String value : new String[]{"alipay", "wechat", "bank_cn"}) {
        String title = value.equals("alipay") ? "支付宝" : value.equals("wechat")
            ? "微信" : "银行卡";
        Button tab = ui.button(title, mode.equals(value), () -> switchMode(value));
        tab.setTextSize(14);
        tab.setBackground(ui.actionBackground(mode.equals(value), 7));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
            ui.d(48), 1);
        if (switcher.getChildCount() > 0) params.leftMargin = ui.d(4);
        switcher.addView(tab, params);
      }
      ui.add(form, switcher, 56);

      String preferred = display(settings, "type");
      String name = display(identity, "real_name");
      LinearLayout identityBox = section(null);
      // An empty value shows "not set"; any other value, including "bank_cn", shows the "needs
      // checking" label.
      info(identityBox, "首选收款", preferred.equals("alipay") ? "支付宝"
          : preferred.equals("wechat") ? "微信" : preferred.isEmpty() ? "未设置" : "待核对");
      // The name is shown only when approved is the Boolean true; a string "true" counts as
      // unapproved, and an approved but blank name shows "needs checking".
      if (!Boolean.TRUE.equals(identity.opt("approved"))) name = "未认证";
      else if (name.trim().isEmpty()) name = "待核对";
      info(identityBox, "实名认证", name);

      fieldGroup = section(mode.equals("note") ? "收款备注" : "收款资料");
      if (mode.equals("note")) {
        field("note", "备注", display(settings, "note"), 1000);
        ui.gap(form, 16);
        ui.add(form, ui.button("保存备注", true, () -> saveFields("note")), 52);
      } else {
        if (mode.equals("alipay")) {
          field("alipay_name", "支付宝实名", display(settings, "alipay_name"), 64);
          field("alipay_account", "支付宝账户（手机号或邮箱）",
              display(settings, "alipay_account"), 128);
        } else if (mode.equals("wechat")) {
          field("wechat_name", "微信名称", display(settings, "wechat_name"), 64);
          field("wechat_id", "微信号", display(settings, "wechat_id"), 128);
        } else {
          // The bank_cn object is optional; when it is missing, three empty values are used so the
          // inputs render blank instead of failing.
          JSONObject bank = settings.optJSONObject("bank_cn");
          if (bank == null) bank = new JSONObject().put("bank_name", "")
              .put("bank_branch", "").put("bank_account", "");
          field("bank_name", "开户姓名", display(bank, "bank_name"), 64);
          field("bank_branch", "开户行/支行", display(bank, "bank_branch"), 160);
          field("bank_account", "银行卡账号", display(bank, "bank_account"), 64);
        }
        ui.gap(form, 16);
        ui.add(form, ui.button("保存收款资料", true, () -> saveFields("channel")), 52);
        if (!mode.equals("bank_cn")) {
          LinearLayout qrBox = section("收款设置");
          String qr = display(settings, mode.equals("alipay") ? "alipay_qr" : "wechat_qr");
          // Enabled only when the snapshot's capabilities say the receipt verifier is ready and
          // the host reports QR as available; a missing capabilities object throws out of render.
          action(qrBox, "收款二维码", qr.isEmpty() ? "未设置" : "已登记，使用前请核对",
              Boolean.TRUE.equals(snapshot.getJSONObject("capabilities")
                  .opt("qr_receipt_verifier_ready")) && ((Provider) getActivity())
                  .paymentQrAvailable(),
              this::qr);
          ui.line(qrBox);
          // Sends only type = current mode, without the typed inputs, through the same confirm and
          // pending path.
          action(qrBox, "设为首选收款方式", preferred.equals(mode) ? "当前已选" : "",
              true, () -> submit("preferred", fields("type", mode)));
        }
      }

      LinearLayout other = section("其他");
      // Goes through switchMode so that unsaved edits prompt before the note page opens.
      action(other, "收款备注", display(settings, "note").isEmpty() ? "未填写" : "查看或修改",
          true, () -> switchMode("note"));
      ui.line(other);
      action(other, "刷新资料", null, true, this::refresh);
      ui.line(other);
      action(other, "收款说明", null, true, () -> dialog =
          new AlertDialog.Builder(getActivity()).setTitle("收款说明")
          .setMessage("修改仅保存本人的当前渠道资料，不更改历史订单已锁定的收款信息。保存账号与登记二维码是独立操作，使用前请核对。银行卡资料的登记不代表支付服务已经开通。")
          .setPositiveButton("知道了", null).show());
    }

    /**
     * The loaded value is stored both as the text and as the tag. The note field is multi-line at
     * 120dp; the other fields are single-line at 54dp.
     */
    private void field(String key, String label, String value, int limit) {
      // The inputs map is empty for the first field of a group, so gaps appear only between
      // fields.
      if (!inputs.isEmpty()) ui.gap(fieldGroup, 14);
      TextView title = ui.text(label, 13, 0xff909090, false);
      title.setPadding(0, ui.d(4), 0, ui.d(8));
      ui.add(fieldGroup, title, -2);
      EditText input = ui.field(label, false, key.equals("note"));
      ui.styleField(input);
      input.setText(value);
      input.setTag(value);
      input.setSingleLine(!key.equals("note"));
      input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
      input.setContentDescription(label);
      input.setInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
          | (key.equals("note") ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
      // Autofill opt-out is only available from API 26, so older devices keep the default
      // behaviour.
      if (Build.VERSION.SDK_INT >= 26) {
        input.setImeOptions(input.getImeOptions() | 0x1000000);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      }
      ui.add(fieldGroup, input, key.equals("note") ? 120 : 54);
      inputs.put(key, input);
    }

    /**
     * Returns a mutable single-entry map so that callers such as qr can add further keys.
     */
    private static Map<String, String> fields(String name, String value) {
      Map<String, String> result = new LinkedHashMap<>();
      result.put(name, value);
      return result;
    }

    /**
     * An edit counts as a change if any field's text differs from its tag; with no changes, the
     * switch happens without a dialog.
     */
    private void switchMode(String next) {
      if (busy || !active) return;
      boolean changed = false;
      for (EditText field : inputs.values()) {
        if (!field.getText().toString().equals(field.getTag())) changed = true;
      }
      if (!changed) {
        showMode(next);
        return;
      }
      // If the page pauses while the dialog is open, the generation moves on and choosing discard
      // does nothing.
      int value = generation;
      dialog = new AlertDialog.Builder(getActivity()).setTitle("尚有未保存资料")
          .setMessage("切换会放弃当前输入，服务器原资料不受影响。")
          .setNegativeButton("继续编辑", null)
          .setPositiveButton("放弃并切换", (target, choice) -> {
            if (valid(value)) showMode(next);
          }).show();
    }

    private void showMode(String next) {
      // Only the four known modes are accepted. "note" opens a separate page through the host; the
      // others re-render this page in place.
      if (!owner() || !Arrays.asList("alipay", "wechat", "bank_cn", "note").contains(next)) return;
      if (next.equals("note")) {
        ((MainActivity) getActivity()).show(PaymentPages.create("payment-note", null), true);
        return;
      }
      mode = next;
      // Written back to the arguments so that a recreated view opens on the last chosen tab.
      getArguments().putString("channel", next);
      try {
        render();
        if (scroller != null) scroller.scrollTo(0, 0);
      } catch (JSONException e) {
        // If the snapshot cannot be rendered for the new mode, a full re-read replaces it.
        refresh();
      }
    }

    /**
     * For "channel" the map starts with the mode, then the inputs in display order; for example,
     * "alipay" gives channel, alipay_name, alipay_account.
     */
    private void saveFields(String operation) {
      Map<String, String> result = new LinkedHashMap<>();
      if (operation.equals("channel")) result.put("channel", mode);
      for (Map.Entry<String, EditText> item : inputs.entrySet()) {
        result.put(item.getKey(), item.getValue().getText().toString());
      }
      submit(operation, result);
    }

    private void submit(String operation, Map<String, String> sourceFields) {
      submit(operation, sourceFields, null, null);
    }

    private void submit(String operation, Map<String, String> sourceFields,
        String explicitRequestKey, QrTicket typedTicket) {
      // Returns silently unless the page is idle, nothing is pending, a server revision is known
      // and the owner still matches.
      if (!active || busy || pending != null || revision == null || !owner()) return;
      if (!api.writesAvailable()) {
        status.setText("本人资料保存链路尚未完成验收，当前未发送修改。");
        return;
      }
      try {
        // A new request key is "pay_" plus 32 hex characters from a UUID with its dashes removed;
        // a typed QR save passes in the key already composed for its ticket.
        PaymentIntent intent = new PaymentIntent(uid, epoch, explicitRequestKey == null
            ? "pay_" + UUID.randomUUID().toString().replace("-", "")
            : explicitRequestKey, revision, operation, sourceFields);
        final int value = generation;
        // An array, so the button lambda can set it and the dismiss listener can read it; the
        // ticket is declined only if the user never confirmed.
        final boolean[] persisted = {false};
        // The Alipay account being saved is echoed so it can be checked before confirming.
        String account = intent.fields.get("alipay_account");
        dialog = new AlertDialog.Builder(getActivity()).setTitle("核对本人资料修改")
            .setMessage((account != null
                ? "本次保存的支付宝账户：" + account + "\n\n" : "")
                + "仅保存本次明确选择的资料，不改其他渠道、不替换历史订单收款资料、不执行付款。保存后将重新读取核对。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认保存", (target, choice) -> {
              if (!valid(value)) return;
              persisted[0] = true;
              busy = true;
              status.setText("正在保存，请勿重复提交…");
              try {
                // Record the intent as pending before it is dispatched.
                pending = intent;
                api.save(intent, (result, message) -> {
                  if (!valid(value)) return;
                  busy = false;
                  finish(intent, result, message, typedTicket);
                });
                // With settled false, the ticket is marked only if the transport's stored pending
                // intent matches this one.
                markTypedQrPersisted(typedTicket, intent, false);
              } catch (Exception e) {
                busy = false;
                // The save threw, so pending is re-read from the transport; if the intent was
                // already stored, the page keeps offering the query action.
                try { pending = api.pending(); } catch (Exception ignored) {}
                status.setText("保存结果未确认，请查询原请求，不重复保存。");
              }
            }).create();
        dialog.setOnDismissListener(target -> {
          if (!persisted[0]) declineTypedQr(typedTicket);
        });
        dialog.show();
        PageTheme.dialog(dialog);
      } catch (Exception e) {
        // Building the intent failed before any dialog was shown; the ticket is returned and the
        // exception message, if any, is shown.
        declineTypedQr(typedTicket);
        status.setText(e.getMessage() == null ? "请核对资料格式。" : e.getMessage());
      }
    }

    /**
     * Used by query, which has no QR ticket to settle.
     */
    private void finish(PaymentIntent intent, JSONObject outer, String reason) {
      finish(intent, outer, reason, null);
    }

    /**
     * Accepts either a bare receipt or a lookup envelope. The envelope is unwrapped only when its
     * owner, request id and found flag all match this intent.
     */
    private void finish(PaymentIntent intent, JSONObject outer, String reason,
        QrTicket typedTicket) {
      try {
        if (outer == null) throw new JSONException("unknown");
        JSONObject receipt = outer;
        if ("miretia-native-payment-receipt-v1".equals(outer.opt("schema"))) {
          if (!uid.equals(outer.opt("owner_uid")) || !intent.key.equals(outer.opt("request_id"))
              || !Boolean.TRUE.equals(outer.opt("found"))) throw new JSONException("not proven");
          receipt = outer.getJSONObject("receipt");
        }
        // Resolve the pending intent before showing any save message.
        api.resolve(intent, receipt);
        pending = null;
        markTypedQrPersisted(typedTicket, intent, true);
        // A receipt with write_performed leaves the committed revision for the next read to
        // verify. Otherwise the server's reason, or a default message, says the old data was kept.
        if (Boolean.TRUE.equals(receipt.opt("write_performed"))) {
          // A missing or non-string committed_revision throws into the catch, which marks the
          // intent as pending again.
          verifyRevision = string(receipt, "committed_revision");
        } else {
          lastNotice = reason == null || reason.isEmpty() ? "本次修改未保存，原资料已保留，请重新核对。" : reason;
        }
        // After a confirmed QR write, the local candidate is archived before the re-read; if
        // archiving reports a notice, that notice replaces the verification message.
        if ("qr".equals(intent.operation)
            && Boolean.TRUE.equals(receipt.opt("write_performed"))) {
          QrRepository repository = ((Provider) getActivity()).paymentQrRepository();
          if (repository != null) {
            int value = generation;
            repository.confirmCurrentOwnerAttached(receipt, (archived, notice) -> {
              if (!valid(value)) return;
              if (notice != null && !notice.isEmpty()) {
                verifyRevision = null;
                lastNotice = "服务器已确认保存，本机候选归档尚未完成，请保留原编号核对。";
              }
              refresh();
            });
            return;
          }
        }
        refresh();
      } catch (Exception e) {
        // Any failure in parsing or resolving leaves the intent pending and rebuilds the form with
        // only the pending actions.
        pending = intent;
        status.setText("结果尚未确认；未以提示文字认定保存成功。请查询原请求。");
        form.removeAllViews();
        inputs.clear();
        pendingActions();
      }
    }

    /**
     * Query is always offered. The recovery button is added only for a pending "qr" operation and
     * is enabled only when the transport supports recovery.
     */
    private void pendingActions() {
      ui.add(form, ui.button("查询原修改结果", true, this::query), 48);
      if (pending != null && "qr".equals(pending.operation)) {
        Button recover = ui.button("核对并取消原收款码候选", false, this::recoverQr);
        recover.setEnabled(api.qrRecoveryAvailable());
        ui.add(form, recover, 48);
      }
    }

    /**
     * Asks the server to either retire the pending QR request or prove that it completed, so a
     * late save cannot land after the user moves on.
     */
    private void recoverQr() {
      if (!active || busy || pending == null || !"qr".equals(pending.operation)
          || !owner() || !api.qrRecoveryAvailable()) return;
      PaymentIntent recovery = pending;
      int value = generation;
      dialog = new AlertDialog.Builder(getActivity()).setTitle("核对原收款码结果")
          .setMessage("若原保存已完成，就恢复原成功回执；若尚未完成，就取消原候选并阻止迟到保存。不撤销已保存收款码，不改变旧订单，不执行付款。")
          .setNegativeButton("保留", null)
          .setPositiveButton("核对并继续", (target, choice) -> {
            if (!valid(value) || busy) return;
            busy = true;
            status.setText("正在核对原编号…");
            api.retireQr(recovery, (object, error) -> {
              if (!valid(value)) return;
              busy = false;
              try {
                if (object == null) throw new JSONException("Unknown outcome");
                JSONObject receipt = null;
                // Outcome "retired" means the candidate was cancelled and there is no receipt. Any
                // other outcome must pass PaymentQrRecovery.completed, which yields the receipt
                // that is resolved and verified.
                if ("retired".equals(object.opt("outcome"))) {
                  PaymentQrRecovery.retired(recovery, object);
                  api.resolveQrRetirement(recovery, object);
                } else {
                  receipt = PaymentQrRecovery.completed(recovery, object);
                  api.resolve(recovery, receipt);
                  verifyRevision = string(receipt, "committed_revision");
                }
                pending = null;
                lastNotice = receipt == null
                    ? "原候选已取消，迟到保存已阻止；账户原码保持不变。"
                    : "原保存已核实完成，请核对服务器原资料。";
                QrRepository repository = ((Provider) getActivity()).paymentQrRepository();
                // Archiving needs a repository and a known revision; the archive request is built
                // from the channel stored in the recovered intent.
                if (repository != null && revision != null) {
                  repository.archiveRecoveryForCurrentOwner(recovery, object,
                      repository.request(recovery.fields.get("channel"), revision),
                      (archived, message) -> {
                        if (!valid(value)) return;
                        // Only a message that contains the not-yet-complete marker overrides the
                        // notice and cancels revision verification.
                        if (message != null && message.contains("尚未完成")) {
                          verifyRevision = null;
                          lastNotice = message;
                        }
                        refresh();
                      });
                } else refresh();
              } catch (Exception e) {
                status.setText("原保存或取消结果尚未完整确认，请保留原编号重试；未重复保存。");
              }
            });
          }).show();
    }

    /**
     * Looks up the pending intent's outcome with its original key; the reply goes through finish
     * exactly like a save reply.
     */
    private void query() {
      if (!active || busy || pending == null || !owner()) return;
      busy = true;
      int value = generation;
      PaymentIntent original = pending;
      try {
        api.query(original, (receipt, reason) -> {
          if (!valid(value)) return;
          busy = false;
          finish(original, receipt, reason);
        });
      } catch (Exception e) {
        busy = false;
        status.setText("原结果未能读取，请保持原请求编号。");
      }
    }

    private void abandon() {
      if (!active || busy || pending == null || !owner()) return;
      PaymentIntent original = pending;
      int value = generation;
      dialog = new AlertDialog.Builder(getActivity()).setTitle("放弃未发送修改")
          .setMessage("仅当本机发送栅栏证明尚未发送时才会放弃，不撤销任何服务端修改。")
          .setNegativeButton("保留", null).setPositiveButton("放弃", (target, choice) -> {
            if (!valid(value)) return;
            try {
              // Throws if the transport cannot show the intent was never sent; the catch then
              // leaves pending unchanged.
              api.abandonUnsent(original);
              lastNotice = "已放弃本机未发送修改，服务器原资料不变。";
              refresh();
            } catch (Exception e) {
              status.setText("原状态已变化，未放弃；请查询原结果。");
            }
          }).show();
    }

    /**
     * Captures the channel, revision, uid and epoch at the start, so a picker result can be
     * checked against the page as it is when the result arrives.
     */
    private void qr() {
      if (!active || busy || pending != null || revision == null || !owner()) return;
      String channel = mode;
      String target = revision;
      String owner = uid;
      String session = epoch;
      int value = generation;
      api.qrContract((contract, unavailable) -> {
        if (!valid(value)) return;
        // The contract must belong to this owner and say available; otherwise nothing is opened
        // and the stored code stays as it is.
        if (contract == null || !owner.equals(contract.opt("owner_uid"))
            || !Boolean.TRUE.equals(contract.opt("available"))) {
          status.setText("原收款码上传与归属回执尚未完成接入，原码保持不变。");
          return;
        }
        Provider routeProvider = (Provider) getActivity();
        QrRepository repository = routeProvider.paymentQrRepository();
        // Prefer the typed QR page when its repository is available; otherwise use the plain picker.
        if (repository != null && repository.available()) {
          if (!routeProvider.openTypedPaymentQr(channel, target)) {
            status.setText("本人收款码选图页面暂不能打开。");
          }
          return;
        }
        ((Provider) getActivity()).pickPaymentQr(channel, (receipt, error) -> {
          if (!isAdded() || !active || !owner() || !owner.equals(uid)
              || !session.equals(epoch)) return;
          if (!channel.equals(mode) || !target.equals(revision)) {
            status.setText("本人资料或当前渠道已变化，请重新读取后选择收款码。");
            return;
          }
          if (receipt == null) {
            status.setText(error == null ? "尚未取得已核原上传回执，未更改收款码。" : error);
            return;
          }
          // Submits a "qr" operation carrying the channel and the picked receipt id.
          Map<String, String> fields = fields("channel", channel);
          fields.put("receipt_id", receipt);
          submit("qr", fields);
        });
      });
    }

    /**
     * Returns an unused ticket to the broker; a missing host, a missing broker or an exception
     * from the broker are all ignored.
     */
    private void declineTypedQr(QrTicket ticket) {
      if (ticket == null || !(getActivity() instanceof Provider)) return;
      QrTicketBroker destination = ((Provider) getActivity()).paymentQrBroker();
      if (destination == null) return;
      try { destination.declineBeforeSave(ticket); }
      catch (RuntimeException ignored) {}
    }

    /**
     * With settled true the ticket is marked at once. With settled false it is marked only when
     * the transport's pending intent equals this one on uid, key, revision, operation and fields.
     */
    private void markTypedQrPersisted(QrTicket ticket, PaymentIntent intent,
        boolean settled) {
      if (ticket == null || !(getActivity() instanceof Provider)) return;
      try {
        if (!settled) {
          PaymentIntent current = api.pending();
          if (current == null || !intent.uid.equals(current.uid)
              || !intent.key.equals(current.key)
              || !intent.revision.equals(current.revision)
              || !intent.operation.equals(current.operation)
              || !intent.fields.equals(current.fields)) return;
        }
        QrTicketBroker destination =
            ((Provider) getActivity()).paymentQrBroker();
        if (destination != null) destination.markPersisted(ticket);
      } catch (Exception ignored) {}
    }

    /**
     * Runs only on a resumed, idle page showing "alipay" or "wechat" with a fresh snapshot and
     * writes enabled; it consumes at most one ticket per call.
     */
    private void offerTypedQr() {
      if (!isResumed() || !active || busy || pending != null || revision == null
          || snapshot == null || !owner() || !api.writesAvailable()
          || mode.equals("bank_cn") || mode.equals("note")) return;
      Provider provider = (Provider) getActivity();
      QrRepository repository = provider.paymentQrRepository();
      QrTicketBroker destination = provider.paymentQrBroker();
      JSONObject capabilities = snapshot.optJSONObject("capabilities");
      if (repository == null || destination == null
          || !repository.available()
          || !Boolean.TRUE.equals(capabilities.opt("qr_receipt_verifier_ready"))) return;
      // The ticket must match this uid, the repository's epoch, the current mode and the current
      // revision, or the broker returns null.
      QrTicket candidate = destination.consume(true, true, uid,
          repository.epoch(), mode, revision);
      if (candidate == null) return;
      try {
        // Turns the ticket into an intent whose key is kept by submit; if compose throws, the
        // ticket is declined so it is not left half-used.
        PaymentIntent intent = QrAttachComposer.compose(candidate, repository, api,
            mode, revision);
        submit(intent.operation, intent.fields, intent.key, candidate);
      } catch (RuntimeException e) {
        declineTypedQr(candidate);
        status.setText("原收款码与本人当前资料未能对应，请重新核对。");
      }
    }

    /**
     * Blanks each input before dropping the references. Pending is cleared too and is reloaded
     * from the transport by the next refresh.
     */
    private void clearSensitive() {
      for (EditText input : inputs.values()) {
        input.setText("");
        input.setTag(null);
      }
      inputs.clear();
      if (form != null) form.removeAllViews();
      snapshot = null;
      revision = null;
      pending = null;
    }

    @Override
    public void onResume() {
      super.onResume();
      active = true;
      // Adds FLAG_SECURE only if the window does not already have it, so the screen cannot be
      // captured while account data is shown.
      secureAdded = (getActivity().getWindow().getAttributes().flags
          & WindowManager.LayoutParams.FLAG_SECURE) == 0;
      if (secureAdded) getActivity().getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SECURE);
      // Every resume re-reads from the server instead of reusing the data from before the pause.
      refresh();
    }

    @Override
    public void onPause() {
      active = false;
      // Invalidates every in-flight callback before the data is cleared.
      generation++;
      if (dialog != null) {
        // Dismissing the submit dialog runs its listener, which declines an unconfirmed QR ticket.
        dialog.dismiss();
        dialog = null;
      }
      clearSensitive();
      if (status != null) status.setText("本人资料已隐藏，返回后重新读取。");
      if (secureAdded) {
        getActivity().getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_SECURE);
        secureAdded = false;
      }
      super.onPause();
    }

    @Override
    public void onDestroyView() {
      active = false;
      generation++;
      clearSensitive();
      super.onDestroyView();
    }
  }

  /**
   * A null receiptId means no verified upload receipt was obtained; reason, when present, is shown
   * as the status.
   */
  public interface QrCompletion {
    void complete(String receiptId, String reason);
  }

  public interface QrPicker {
    void pick(String channel, QrCompletion completion);
  }

  /**
   * The default methods return null or false, so a host that does not override them gets the plain
   * picker path and no typed QR.
   */
  public interface Provider {
    boolean paymentQrAvailable();
    PaymentTransport paymentTransport();
    default QrRepository paymentQrRepository() { return null; }
    default QrTicketBroker paymentQrBroker() { return null; }
    default boolean openTypedPaymentQr(String channel, String expectedRevision) {
      return false;
    }
    void pickPaymentQr(String channel, QrCompletion completion);
  }
/**
 * Unknown names give null. Arguments are copied into a new Bundle before channel is set:
 * "payment-note" maps to "note", "wechat-account" to "wechat", "bank-account" to "bank_cn", and
 * the rest to "alipay".
 */
public static Fragment create(String name, Bundle args) {
    if (!Arrays.asList("payment-settings","alipay-account","wechat-account","bank-account","payment-note").contains(name)) return null;
    Fragment f=new Editor(); Bundle b=args==null?new Bundle():new Bundle(args);
    b.putString("channel",name.equals("payment-note")?"note":name.equals("wechat-account")?"wechat":name.equals("bank-account")?"bank_cn":"alipay");
    f.setArguments(b); return f;
  }
}
