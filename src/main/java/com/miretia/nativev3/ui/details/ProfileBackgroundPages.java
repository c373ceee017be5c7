/*
 * Routes to an editor that picks a home background saved only on this device for the signed-in
 * account. The editor captures the session when its view is created, and every result posted back
 * to the main thread checks that capture, a generation token and the active flag before touching
 * the UI. A pick goes through the system picker, is read and prepared on one background thread and
 * held in memory as a candidate; confirming writes it through ProfileBackgroundStore under the
 * session manager's lock. Pausing, destroying the view or a session change zeroes the candidate,
 * recycles the preview bitmap and dismisses any dialog.
 */
package com.miretia.nativev3.ui.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.avatar.AvatarMediaClient;
import com.miretia.nativev3.profile.ProfileBackgroundStore;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.MediaPicker;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.Ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProfileBackgroundPages {
  /**
   * Returns null for any route other than "profile-background".
   */
  public static Fragment create(String route, Bundle args) {
    return "profile-background".equals(route) ? new Editor() : null;
  }

  public static final class Editor extends Fragment implements SessionManager.Listener {
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK = 9381;
    private Ui ui;
    private LinearLayout body;
    private TextView state;
    private LinearLayout content;
    private AlertDialog dialog;
    private Bitmap bitmap;
    private ImageView previewView;
    private byte[] candidate;
    private SessionManager sessions;
    private SessionManager.Capture owner;
    private Context storage;
    private SessionManager.Capture pickerOwner;
    /**
     * A single daemon thread runs loads, picks and saves one at a time in submission order;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "profile-background-private");
      thread.setDaemon(true);
      return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped by show, pause, view destruction and session changes; button callbacks and load or
     * save results carrying an older value are ignored.
     */
    private int generation;
    /**
     * Separate counter for picker results, so a pick can outlive the pause the picker itself
     * causes.
     */
    private int choiceGeneration;
    private boolean active;
    /**
     * Blocks new picks, confirms and saves while a pick is being prepared or a save is running.
     */
    private boolean busy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
      ui = new Ui(getActivity());
      body = ui.col();
      body.setPadding(ui.d(16.0F), 0, ui.d(16.0F), ui.d(24.0F));
      ui.add(body, NativeMessageUi.header(host(), ui, "主页背景"), 52);
      state = ui.status(body, "");
      content = ui.col();
      ui.add(body, content, LinearLayout.LayoutParams.WRAP_CONTENT);
      sessions = host().runtime().sessions;
      // The session captured here is the one every later check compares against; onDestroyView
      // clears it and unregisters the listener.
      owner = sessions.capture();
      storage = host().runtime().storageContext();
      sessions.addListener(this);
      return NativeMessageUi.page(ui, body);
    }

    private void show() {
      // The token is bound into the buttons and the load callback, so a later rebuild or pause
      // turns them into no-ops.
      int token = ++generation;
      busy = false;
      clearImage();
      content.removeAllViews();
      if (!same()) {
        state.setText("登录已变化，请重新进入本人背景设置。");
        return;
      }
      state.setText("仅保存到本机当前账户，不上传、不改变其他设备的背景。");
      ImageView preview = new ImageView(getActivity());
      previewView = preview;
      preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
      preview.setContentDescription("本人主页背景预览");
      ui.add(content, preview, 220);
      ui.gap(content, 16);
      ui.add(content, ui.button("从照片或文件选择", true, () -> pick(token)), 48);
      ui.gap(content, 12);
      if (candidate != null) {
        ui.add(content, ui.button("确认保存本机背景", true, () -> confirm(token)), 48);
        ui.gap(content, 12);
      }
      ui.add(content, ui.text("支持JPEG、PNG或WebP，8MiB以内；按比例处理图片，去除原照片附带信息。", 13,
          0xFF909090, false), LinearLayout.LayoutParams.WRAP_CONTENT);
      // The worker zeroes its own copy, so the candidate stays intact for a later save.
      byte[] source = candidate == null ? null : candidate.clone();
      String user = owner.stamp.uid;
      io.execute(() -> {
        Bitmap loaded = null;
        byte[] data = source;
        try {
          // With no pending candidate, the preview shows the background already stored for this
          // uid.
          if (data == null) data = new ProfileBackgroundStore(storage, user).load();
          if (data != null) loaded = ProfileBackgroundStore.preview(data);
        } catch (Exception ignored) {
          main.post(() -> {
            if (current(token)) state.setText("原本机背景不能安全读取，未覆盖原记录。请重新选择图片。");
          });
        } finally {
          if (data != null) Arrays.fill(data, (byte) 0);
        }
        Bitmap ready = loaded;
        main.post(() -> {
          // A stale result is recycled here, or its bitmap would never be released.
          if (!current(token)) {
            if (ready != null) ready.recycle();
            return;
          }
          clearImage();
          bitmap = ready;
          preview.setImageBitmap(ready);
        });
      });
    }

    private void pick(int token) {
      if (!current(token) || busy) return;
      // Remembers which session started the pick so a result arriving after a login change is
      // ignored.
      pickerOwner = owner;
      choiceGeneration++;
      if (!MediaPicker.open(this, "image/*", PICK)) {
        pickerOwner = null;
        state.setText("无法打开相册，请稍后重试");
      }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
      super.onActivityResult(request, result, data);
      if (request != PICK) return;
      SessionManager.Capture from = pickerOwner;
      pickerOwner = null;
      // Ignores cancelled or empty results, and any result whose starting session or the page's
      // session is no longer current.
      if (result != Activity.RESULT_OK || data == null || data.getData() == null || from == null
          || sessions == null || !sessions.current(from) || !same()) return;
      Uri uri = data.getData();
      // Only content: URIs are read; file or other schemes are refused.
      if (!"content".equals(uri.getScheme())) {
        state.setText("请选择设备文件选择器提供的图片。");
        return;
      }
      ContentResolver resolver = storage.getContentResolver();
      busy = true;
      // Snapshot of the choice counter and manager; a later pause, destroy or newer pick makes
      // this result stale.
      int token = choiceGeneration;
      SessionManager expectedSessions = sessions;
      io.execute(() -> {
        try (InputStream input = resolver.openInputStream(uri)) {
          if (input == null) throw new IOException("Image unavailable");
          // Reads at most 8 MiB from the stream before preparing it.
          byte[] bounded = AvatarMediaClient.bounded(input, 8 * 1024 * 1024);
          try {
            byte[] prepared = ProfileBackgroundStore.prepare(bounded);
            main.post(() -> {
              // On any mismatch the prepared bytes are zeroed instead of becoming the candidate.
              if (!isAdded() || token != choiceGeneration || sessions != expectedSessions
                  || !expectedSessions.current(from) || !same()) {
                Arrays.fill(prepared, (byte) 0);
                return;
              }
              dropCandidate();
              candidate = prepared;
              busy = false;
              // When the page is not active, onResume's show renders the new candidate instead.
              if (active) show();
            });
          } finally {
            // The raw read is wiped whether preparation succeeds or throws.
            Arrays.fill(bounded, (byte) 0);
          }
        } catch (Exception ignored) {
          main.post(() -> {
            // The error is reported only if the page still belongs to the same session and is
            // visible.
            if (isAdded() && active && sessions == expectedSessions && expectedSessions.current(from)
                && same()) {
              busy = false;
              state.setText("图片未能读取，请选择8MiB以内的JPEG、PNG或WebP。");
            }
          });
        }
      });
    }

    private void confirm(int token) {
      if (!current(token) || busy || candidate == null) return;
      // Kept so pause, view destruction or a session change can dismiss it.
      dialog = new AlertDialog.Builder(getActivity())
          .setTitle("保存本人本机背景？")
          .setMessage("仅更换这个账户在本机的主页背景，不会上传图片。")
          .setNegativeButton("取消", null)
          .setPositiveButton("保存", (value, button) -> save(token))
          .show();
    }

    private void save(int token) {
      if (!current(token) || busy || candidate == null) return;
      busy = true;
      // Works on a copy so the candidate survives a failed save for another try.
      byte[] bytes = candidate.clone();
      SessionManager expectedSessions = sessions;
      SessionManager.Capture expected = owner;
      Context expectedContext = storage;
      io.execute(() -> {
        boolean done = false;
        try {
          // Holding the manager's lock makes the session check and the write one step against any
          // code that locks the same manager.
          synchronized (expectedSessions) {
            // Write only while the captured session is still the current one.
            if (expectedSessions.current(expected)) {
              new ProfileBackgroundStore(expectedContext, expected.stamp.uid).save(bytes);
              done = true;
            }
          }
        } catch (Exception ignored) {
          done = false;
        } finally {
          Arrays.fill(bytes, (byte) 0);
        }
        boolean success = done;
        main.post(() -> {
          if (!current(token)) return;
          busy = false;
          if (success) {
            dropCandidate();
            // show runs first because it overwrites the status text, and the success message must
            // come after it.
            show();
            state.setText("本机背景已保存。其他设备与其他账户未修改。");
          } else {
            state.setText("本机保存未确认，请保留原背景后重新核对。");
          }
        });
      });
    }

    private boolean current(int token) {
      // True only while the view is attached, resumed, on the same show pass and still in the
      // captured session.
      return isAdded() && active && generation == token && same();
    }

    private boolean same() {
      // False once onDestroyView has cleared sessions or owner.
      return sessions != null && owner != null && sessions.current(owner);
    }

    private MainActivity host() {
      return (MainActivity) getActivity();
    }

    private void clearImage() {
      if (previewView != null) previewView.setImageDrawable(null);
      if (bitmap != null) {
        bitmap.recycle();
        bitmap = null;
      }
    }

    private void dismiss() {
      if (dialog != null) dialog.dismiss();
      dialog = null;
    }

    private void dropCandidate() {
      if (candidate != null) Arrays.fill(candidate, (byte) 0);
      candidate = null;
    }

    @Override
    public void changed() {
      if (!same()) {
        generation++;
        choiceGeneration++;
        active = false;
        pickerOwner = null;
        dropCandidate();
        clearImage();
        dismiss();
        busy = false;
        if (content != null) content.removeAllViews();
        if (state != null) state.setText("登录已变化，请重新进入本人背景设置。");
      }
    }

    @Override
    public void onPause() {
      active = false;
      generation++;
      // While a picker request is pending the choice counter is kept, so its result is still
      // accepted; otherwise the bump discards any earlier pick still being prepared.
      if (pickerOwner == null) choiceGeneration++;
      busy = false;
      dismiss();
      dropCandidate();
      clearImage();
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
      active = true;
      // Rebuilds the page on every resume, which also renders a candidate that arrived while
      // paused.
      if (content != null) show();
    }

    @Override
    public void onDestroyView() {
      active = false;
      generation++;
      choiceGeneration++;
      pickerOwner = null;
      dismiss();
      dropCandidate();
      clearImage();
      // Clearing sessions also makes same() fail, so every result posted later is discarded.
      if (sessions != null) sessions.removeListener(this);
      sessions = null;
      owner = null;
      body = null;
      state = null;
      content = null;
      super.onDestroyView();
    }

    @Override
    public void onDestroy() {
      // Queued tasks still finish, but their posted results fail isAdded and change nothing.
      io.shutdown();
      super.onDestroy();
    }
  }
}
