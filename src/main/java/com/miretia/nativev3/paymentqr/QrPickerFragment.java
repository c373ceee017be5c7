/*
 * Drives a screen where the owner picks a JPEG or PNG payment QR image, confirms its upload and
 * recovers interrupted operations. On resume it asks the repository to inspect the pending
 * operation for the bound request. render then rebuilds the content from the returned pending
 * value and message, offering buttons keyed by its state: "selected", "upload_dispatched" or
 * "receipt_ready". Actions go through run or confirm, which pass render back to the repository as
 * the callback and hold a busy flag until it runs. The active flag, usable and a preview
 * generation counter make late callbacks do nothing or recycle their bitmap, and a finished ticket
 * goes to the host activity through Provider.
 */
package com.miretia.nativev3.paymentqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.payment.PaymentPages;
import com.miretia.nativev3.payment.PaymentTransport;
import com.miretia.nativev3.ui.Ui;

/** Lets the owner pick, upload and recover an original payment QR image. */
public final class QrPickerFragment extends Fragment {
  /**
   * Host activity contract. If the activity does not implement it, repo stays null, usable is
   * always false and the page shows only the re-entry message.
   */
  public interface Provider {
    QrRepository paymentQrRepository();

    void queueQrTicketForParent(QrTicket ticket);
  }

  /**
   * Request code that identifies the document picker result in onActivityResult.
   */
  private static final int PICK = 16431;
  private Ui ui;
  private LinearLayout body;
  private LinearLayout content;
  private TextView status;
  private ImageView preview;
  private QrRepository repo;
  private QrRequest request;
  /**
   * Last rendered pending operation; consentThenPick refuses to open the picker while it is
   * non-null.
   */
  private QrPendingStore.Pending pending;
  private Bitmap bitmap;
  private AlertDialog dialog;
  private boolean active;
  /**
   * True from the start of an action until its callback runs. run, confirm and consentThenPick
   * ignore taps while it is set, and onResume skips reloading.
   */
  private boolean busy;
  /**
   * Incremented by clearPreview, so a preview load started before the latest clear sees a changed
   * value and recycles its bitmap instead of showing it.
   */
  private int previewGeneration;
  /**
   * Records whether onResume itself added FLAG_SECURE, so onPause clears only a flag this page
   * set.
   */
  private boolean secureAdded;
  /**
   * Set when the notice dialog is accepted and consumed by onActivityResult; picking lets it
   * survive the pause caused by the picker activity.
   */
  private boolean consent;
  private boolean picking;

  /** Create a page bound to the given owner, epoch, channel and revision. */
  public static QrPickerFragment create(QrRequest request) {
    // The four request fields go into arguments so a recreated fragment can rebuild the same
    // QrRequest in onCreateView.
    QrPickerFragment fragment = new QrPickerFragment();
    Bundle args = new Bundle();
    args.putString("owner_uid", request.uid);
    args.putString("owner_epoch", request.epoch);
    args.putString("channel", request.channel);
    args.putString("revision", request.revision);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    ui = new Ui(getActivity());
    body = ui.col();
    body.setBackgroundColor(0xFF111111);
    ui.add(body, ui.pageHeader("本人收款码", () -> getFragmentManager().popBackStack()), 52);
    LinearLayout column = ui.col();
    column.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(28));
    status = ui.status(column, "");
    content = ui.col();
    ui.add(column, content, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Height 0 with weight 1 makes the scrolling column fill the space below the 52-unit header.
    body.addView(ui.scroll(column), new LinearLayout.LayoutParams(-1, 0, 1));
    if (getActivity() instanceof Provider) {
      repo = ((Provider) getActivity()).paymentQrRepository();
      // Any failure building the request, including absent arguments, leaves request null, so
      // usable stays false.
      try {
        Bundle args = getArguments();
        request =
            new QrRequest(
                args.getString("owner_uid"),
                args.getString("owner_epoch"),
                args.getString("channel"),
                args.getString("revision"));
      } catch (Exception ignored) {
        request = null;
      }
    }
    return body;
  }

  /** True while the page is shown and its request is still current. */
  private boolean usable() {
    // Every callback and tap re-checks this, so work that finishes after a pause or after the
    // repository stops treating the request as current changes nothing on screen.
    return isAdded() && active && repo != null && request != null && repo.current(request);
  }

  private void clearPreview() {
    // Bumped before anything else so an in-flight preview load drops its bitmap.
    previewGeneration++;
    if (preview != null) {
      // The view is detached from the bitmap before recycle so it never draws recycled pixels.
      preview.setImageDrawable(null);
    }
    preview = null;
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  private void load() {
    if (!usable()) {
      if (status != null) {
        status.setText("请重新从本人收款设置进入，原操作记录保持不变。");
      }
      return;
    }
    // The result arrives in render as a pending value and a message.
    repo.inspect(request, this::render);
  }

  private void render(QrPendingStore.Pending value, String message) {
    // Cleared before the usable check so a callback arriving after a pause still unblocks later
    // actions.
    busy = false;
    if (!usable()) {
      return;
    }
    // Old preview and views go first, so repeated renders replace the content rather than stacking
    // it.
    clearPreview();
    content.removeAllViews();
    pending = value;
    status.setText(message);
    ui.add(content, ui.text(request.channel.equals("alipay") ? "支付宝收款码" : "微信收款码", 18, 0xFFD6D6D6, true), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(content, 10);
    ui.add(content, ui.text("收款码用于向交易对手展示；图片链接持有人可查看，请勿上传其他私人资料", 14, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(content, 14);
    // With no pending operation, a non-empty message offers only a recheck; a null or empty
    // message offers the consent-then-pick button, disabled while the repository reports itself
    // unavailable.
    if (value == null) {
      if (!(message == null || message.isEmpty())) {
        ui.add(content, ui.button("重新核对原状态", false, this::load), 48);
        return;
      }
      Button choose = ui.button("了解展示范围并选择原图", true, this::consentThenPick);
      choose.setEnabled(repo.available());
      ui.add(content, choose, 50);
      if (!repo.available()) {
        ui.add(content, ui.text("收款码上传尚未验收，暂不开放。", 13, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      return;
    }
    // A pending operation from another account state is never previewed here.
    if (!value.intent.request.sameAccountState(request)) {
      ui.add(content, ui.text("上次操作所属渠道或原资料版本不同；不会自动改写原编号或保存到新版本资料。", 14, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
      // Cancelling is offered only for an unsent "selected" operation of the same uid; any other
      // state falls to the owner-scoped recovery actions.
      if ("selected".equals(value.state) && value.intent.request.uid.equals(request.uid)) {
        ui.add(
            content,
            ui.button(
                "取消本人上次未发送原图",
                false,
                () ->
                    confirm(
                        "取消未发送原图",
                        "只取消本机确认为尚未发送的上次原图，不改账户资料。已发送或状态变化时不会取消。",
                        () -> run(() -> repo.abandonUnsentForCurrentOwner(value.intent, request, this::render)))),
            50);
      } else {
        recoveryActions(value);
      }
      return;
    }
    // A different epoch must be rebound before the original operation continues.
    if (!value.intent.request.epoch.equals(request.epoch)) {
      ui.add(
          content,
          ui.button(
              "重新核对并继续本人原操作",
              false,
              () ->
                  confirm(
                      "核对原操作",
                      "将读取本人当前资料；只有原渠道和版本一致才能恢复，恢复本身不会上传或保存。",
                      () -> run(() -> repo.rebindConfirmed(value.intent, request, this::render)))),
          50);
      return;
    }
    preview = new ImageView(getActivity());
    preview.setContentDescription("所选收款码原图预览，显示适配不改变上传文件");
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ui.add(content, preview, 280);
    // Captured now and compared in the callback; a later clearPreview raises the counter, so a
    // stale load is recycled.
    int generation = previewGeneration;
    repo.preview(
        value.intent,
        (loaded, error) -> {
          // A null bitmap means the load failed and the error is shown. A loaded bitmap is kept
          // only if the page is usable, no clear has happened since and the view still exists.
          if (loaded == null) {
            if (usable()) {
              status.setText(error);
            }
          } else if (!usable() || generation != previewGeneration || preview == null) {
            loaded.recycle();
          } else {
            bitmap = loaded;
            preview.setImageBitmap(loaded);
          }
        });
    // The buttons depend on the pending state; an unrecognised state leaves just the heading,
    // notice and preview.
    if ("selected".equals(value.state)) {
      ui.add(content, ui.button("确认上传原图", true, () -> run(() -> repo.upload(value.intent, this::render))), 50);
      ui.add(
          content,
          ui.button(
              "取消本机未发送原图",
              false,
              () ->
                  confirm(
                      "取消未发送原图",
                      "只取消本机已确认未发送的原图，不更改账户收款码。",
                      () -> run(() -> repo.abandonUnsent(value.intent, this::render)))),
          46);
    } else if ("upload_dispatched".equals(value.state)) {
      ui.add(content, ui.text("原上传结果尚未确认，不会自动重传。", 14, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
      ui.add(content, ui.button("查询原上传结果", true, () -> run(() -> repo.query(value.intent, this::render))), 50);
      ui.add(
          content,
          ui.button(
              "核对并结束尚未完成的原请求",
              false,
              () ->
                  confirm(
                      "核对原请求",
                      "已有成功回执就读取原回执；未执行则结束原编号并阻止迟到执行。不代表从未传过图片，也不会更改账户收款码。",
                      () -> run(() -> repo.retireDispatched(value.intent, this::render)))),
          50);
    } else if ("receipt_ready".equals(value.state)) {
      ui.add(content, ui.text("原图回执已核对；账户保存结果需另外核对。", 14, 0xFF909090, false), ViewGroup.LayoutParams.WRAP_CONTENT);
      ui.add(
          content,
          ui.button(
              "使用此收款码",
              true,
              () ->
                  run(() ->
                      repo.ticket(
                          value.intent,
                          (ticket, error) -> {
                            // The ticket callback bypasses render, so it clears busy itself before
                            // checking usability.
                            busy = false;
                            if (!usable()) {
                              return;
                            }
                            if (ticket == null) {
                              status.setText(error);
                            } else {
                              // Hand the ticket to the parent page and close this one.
                              ((Provider) getActivity()).queueQrTicketForParent(ticket);
                              getFragmentManager().popBackStack();
                            }
                          }))),
          50);
      // Adds the transport-based recovery button when the host also implements
      // PaymentPages.Provider.
      recoveryActions(value);
    }
  }

  /**
   * Used for operations from another account state and for "receipt_ready". The owner-scoped
   * repository calls also receive the current request, so they are checked against the present
   * owner rather than the stored one.
   */
  private void recoveryActions(QrPendingStore.Pending value) {
    if ("upload_dispatched".equals(value.state)) {
      ui.add(content, ui.button("核对本人原上传结果", true, () -> run(() -> repo.queryForCurrentOwner(value.intent, request, this::render))), 50);
      ui.add(
          content,
          ui.button(
              "核对并结束原上传请求",
              false,
              () ->
                  confirm(
                      "核对原上传请求",
                      "仅核对原渠道、原编号。已有回执则恢复原回执；未完成则阻止迟到上传，不更改账户资料。",
                      () -> run(() -> repo.retireUploadForCurrentOwner(value.intent, request, this::render)))),
          50);
    } else if ("receipt_ready".equals(value.state) && getActivity() instanceof PaymentPages.Provider) {
      PaymentTransport transport = ((PaymentPages.Provider) getActivity()).paymentTransport();
      Button recover =
          ui.button(
              "核对并取消原候选",
              false,
              () ->
                  confirm(
                      "核对并取消原候选",
                      "先核对原保存结果。若已保存，则显示原成功回执；若尚未保存，则取消原候选并阻止迟到保存。不会撤销已保存资料，也不执行付款。",
                      () ->
                          run(() ->
                              repo.recoverAttach(
                                  value.intent, request, transport, this::render))));
      // Disabled when the host supplies no transport or the transport reports QR recovery
      // unavailable.
      recover.setEnabled(transport != null && transport.qrRecoveryAvailable());
      ui.add(content, recover, 50);
    }
  }

  private void run(Runnable action) {
    // A second tap while an action is in flight is ignored; busy is cleared only by the action's
    // callback.
    if (!usable() || busy) {
      return;
    }
    busy = true;
    status.setText("正在核对原操作…");
    action.run();
  }

  /**
   * Does not set busy itself; the action re-checks usable at confirm time, because the page may
   * have paused since the dialog opened.
   */
  private void confirm(String title, String message, Runnable action) {
    if (!usable() || busy) {
      return;
    }
    dialog =
        new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认", (unused, which) -> {
              if (usable()) {
                action.run();
              }
            })
            .show();
  }

  private void consentThenPick() {
    // No picker while an operation is pending, in flight or already picking.
    if (!usable() || busy || picking || pending != null) {
      return;
    }
    dialog =
        new AlertDialog.Builder(getActivity())
            .setTitle("收款码展示说明")
            .setMessage("收款码用于向交易对手展示；图片链接持有人可查看，请勿上传其他私人资料")
            .setNegativeButton("取消", null)
            .setPositiveButton(
                "我已了解，继续选图",
                (unused, which) -> {
                  // Availability is checked again because it may have changed while the dialog was
                  // open.
                  if (!usable() || !repo.available()) {
                    return;
                  }
                  consent = true;
                  picking = true;
                  Intent intent =
                      new Intent(Intent.ACTION_OPEN_DOCUMENT)
                          .setType("image/*")
                          .addCategory(Intent.CATEGORY_OPENABLE)
                          .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg"});
                  // If no activity can handle ACTION_OPEN_DOCUMENT, startActivityForResult throws,
                  // and the flags are reset so no consent is left behind.
                  try {
                    // Only JPEG/PNG may be selected.
                    startActivityForResult(intent, PICK);
                  } catch (RuntimeException pickerUnavailable) {
                    picking = false;
                    consent = false;
                    status.setText("文件选择暂不可用，未上传任何图片。");
                  }
                })
            .show();
  }

  @Override
  public void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results for other request codes are ignored.
    if (code != PICK) {
      return;
    }
    picking = false;
    if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
      // Results are delivered before onResume, so active is still false and usable() cannot be
      // used; the remaining checks are spelled out instead.
      if (getActivity() != null
          && repo != null
          && request != null
          && repo.current(request)
          && consent) {
        Uri uri = data.getData();
        ContentResolver resolver = getActivity().getContentResolver();
        // One acceptance allows one selection: the consent value goes to prepare and the field is
        // reset.
        boolean considered = consent;
        consent = false;
        // Set before the onResume that follows, so it skips load and the prepare result is not
        // replaced.
        busy = true;
        repo.prepare(request, () -> resolver.openInputStream(uri), considered, (value, error) -> {
          busy = false;
          if (usable()) {
            render(value, error);
          }
        });
      }
      return;
    }
    // A cancelled or empty pick discards the consent.
    consent = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    active = true;
    // Block screenshots while this page is active, unless the window already does.
    if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
      secureAdded = true;
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      secureAdded = false;
    }
    // While an operation is in flight its own callback renders, so loading now could show state
    // that is about to change.
    if (!busy) {
      load();
    }
  }

  @Override
  public void onPause() {
    // Preview, pending value, dialog, content and status are all dropped while inactive; consent
    // survives only when the picker itself caused the pause.
    active = false;
    clearPreview();
    pending = null;
    if (!picking) {
      consent = false;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    if (content != null) {
      content.removeAllViews();
    }
    if (status != null) {
      status.setText("");
    }
    if (secureAdded) {
      // Clears only the flag onResume added, leaving a flag the activity set itself.
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      secureAdded = false;
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Marks the page inactive and drops view references so late callbacks fail usable and touch no
    // detached views.
    active = false;
    clearPreview();
    body = null;
    content = null;
    status = null;
    super.onDestroyView();
  }
}
