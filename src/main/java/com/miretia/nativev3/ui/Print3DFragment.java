package com.miretia.nativev3.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.printing.MeshPreview;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintFlowPolicy;
import com.miretia.nativev3.printing.PrintStudioCatalog;
import com.miretia.nativev3.printing.PrinterDiscovery;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
  /**
   * Parallel to WORK_KEYS: the label at each index goes with the key at the same index.
   */
  private static final String[] WORK_TYPES = {"浮雕徽章", "钥匙扣", "桌面铭牌", "冰箱贴"};
  private static final String[] WORK_KEYS = {"badge", "keychain", "sign", "magnet"};

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Dialog> dialogs = new ArrayList<>();
  private MainActivity h;
  private Ui u;
  private PrintClient api;
  private PrinterDiscovery printerDiscovery;
  private String page;
  private String id;
  private SessionManager.Capture owner;
  private SupportTextDraftStore drafts;
  private SupportTextDraftStore journal;
  private JSONObject pending;
  private boolean alive;
  private boolean reading;
  private boolean checkingWorker;
  /**
   * Starts one full throttle window in the past, so the first refreshWorkerState call is never
   * skipped, since elapsedRealtime is never negative.
   */
  private long workerCheckedAt = -15_000L;
  private Boolean workerOnline;
  private boolean cameraBusy;
  private boolean detailsOpen;
  private boolean searchedModels;
  private boolean devicesLoaded;
  private boolean busy;
  private int readVersion;
  private LinearLayout root;
  private TextView heading;
  private LinearLayout body;
  private ScrollView scroll;
  private Button readRetry;
  private LinearLayout footer;
  private Button recoveryAction;
  private TextView notice;
  private JSONObject project = new JSONObject();
  private JSONArray works;
  private JSONArray devices = new JSONArray();
  private Uri reference;
  private String downloadAsset = "";
  private JSONObject library = new JSONObject();
  private String libraryQuery = "";
  private String libraryCategory = "";
  private int libraryOffset;
  private JSONObject currentDevice = new JSONObject();

  private String[] palette = {"#181819", "#F8F7F1", "#F75180", "#FFD400"};
  private int paletteCount = 4;
  private String renderedPage = "";
  private String renderedId = "";
  private TextView dimensionsSummary;
  private MeshPreview liveMesh;
  private TextView deviceStatus;
  private ProgressBar deviceProgress;
  private TextView deviceLayers;
  private TextView deviceRemaining;
  private TextView deviceTemps;
  private TextView deviceOnline;
  private TextView cameraNote;
  private ImageView liveCamera;
  private LinearLayout paletteRow;
  private Spinner material;
  private Spinner type;
  private EditText title;
  private EditText prompt;
  private EditText second;
  private EditText width;
  private EditText thickness;

  /**
   * Held in a field so one instance can be both posted and removed from the handler.
   */
  private final Runnable saveDraftLater = this::saveDraft;
  private final Runnable poll =
      new Runnable() {
        @Override
        public void run() {
          if (!current()) {
            return;
          }
          if (!isResumed()) {
            return;
          }
          boolean history = "history".equals(page) || "home".equals(page);
          // Polling never reloads while an action runs, a read is in flight, or a journaled
          // operation still awaits recovery.
          if (!busy && !reading && pending == null) {
            // History and home reload only while some work is active; other pages let
            // PrintFlowPolicy decide from the page and the current stage.
            if (history ? hasActiveWork() : PrintFlowPolicy.poll(page, stage())) {
              load();
            }
          }
          // The runnable always reposts itself while current and resumed; once either check fails
          // it stops, and it must be posted again to resume.
          handler.postDelayed(this, history ? 12_000L : 6_000L);
        }
      };

  public static Print3DFragment create(String page, String id) {
    Print3DFragment fragment = new Print3DFragment();
    Bundle args = new Bundle();
    args.putString("page", page);
    args.putString("id", id);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Async callbacks check this before touching views, so results that arrive after detach or a
   * session change are dropped.
   */
  private boolean current() {
    return alive && isAdded() && owner != null && h.runtime().sessions.current(owner);
  }

  private String n(Object rawValue) {
    return DisplayNumbers.text(String.valueOf(rawValue));
  }

  /**
   * A missing document yields a fresh empty object, so writes to it are not kept in project.
   */
  private JSONObject doc() {
    JSONObject documentValue = project.optJSONObject("document");
    return documentValue == null ? new JSONObject() : documentValue;
  }

  private void readFailed(String message) {
    say(message);
    if (current() && readRetry != null) {
      readRetry.setVisibility(View.VISIBLE);
    }
  }

  private void say(String message) {
    if (!alive || notice == null) {
      return;
    }
    // Unit separator characters are stripped. An empty or null message hides the notice.
    String value = message == null ? "" : message.replace("\u001f", "");
    notice.setText(value);
    notice.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * The draft is saved before navigating, so edits on this page survive the switch.
   */
  private void go(String nextPage, String nextId) {
    saveDraft();
    h.show(create(nextPage, nextId), true);
  }

  private void text(String value, int size, boolean bold) {
    u.add(body, u.text(value, size, -2697514, bold), -2);
    u.gap(body, 10);
  }

  private void hint(String value) {
    u.add(body, u.text(value, 12, -7303024, false), -2);
    u.gap(body, 12);
  }

  private void rule() {
    u.gap(body, 12);
    View line = new View(h);
    line.setBackgroundColor(-14540254);
    u.add(body, line, 1);
    u.gap(body, 16);
  }

  private LinearLayout panel(LinearLayout parent) {
    LinearLayout box = u.col();
    box.setBackground(u.bg(-15198184, 16, true));
    box.setPadding(u.d(16.0F), u.d(14.0F), u.d(16.0F), u.d(14.0F));
    u.add(parent, box, -2);
    return box;
  }

  private void panelText(LinearLayout parent, String title, String detail) {
    u.add(parent, u.text(title, 16, -2697514, true), -2);
    if (!detail.isEmpty()) {
      u.gap(parent, 7);
      u.add(parent, u.text(detail, 14, -7303024, false), -2);
    }
  }

  private void row(String title, String detail, Runnable action) {
    row(body, title, detail, action);
  }

  private void row(LinearLayout parent, String title, String detail, Runnable action) {
    LinearLayout line = u.row();
    line.setPadding(u.d(12.0F), u.d(11.0F), u.d(12.0F), u.d(11.0F));
    u.touch(line, -15198184, 12);
    LinearLayout copy = u.col();
    u.add(copy, u.text(title, 16, -2697514, true), -2);
    if (!detail.isEmpty()) {
      u.gap(copy, 5);
      TextView detailView = u.text(detail, 13, -7303024, false);
      detailView.setTag("print-row-detail:" + title);
      u.add(copy, detailView, -2);
    }
    line.addView(copy, new LinearLayout.LayoutParams(0, -2, 1.0F));
    line.addView(
        u.icon("right", 18, -7303024),
        new LinearLayout.LayoutParams(u.d(24.0F), u.d(32.0F)));
    line.setMinimumHeight(u.d(58.0F));
    // The detail is joined with a full-width comma, matching the Chinese labels, e.g. "标题，详情".
    line.setContentDescription(title + (detail.isEmpty() ? "" : "\uff0c" + detail));
    line.setOnClickListener(view -> {
      // Taps are ignored while busy, even though the row stays enabled.
      if (current() && !busy) {
        action.run();
      }
    });
    u.add(parent, line, -2);
    u.gap(parent, 8);
  }

  private Button button(String label, boolean primary, Runnable action) {
    Button buttonView =
        u.button(
            label,
            primary,
            () -> {
              // Checked again at tap time because the enabled state set below only reflects the
              // moment the button was built.
              if (current() && !busy && pending == null) {
                action.run();
              }
            });
    buttonView.setTag("print-action");
    buttonView.setEnabled(!busy && pending == null);
    // Primary actions go in the fixed footer; secondary ones scroll with the body.
    LinearLayout target = primary ? footer : body;
    u.add(target, buttonView, 50);
    u.gap(target, 8);
    return buttonView;
  }

  private EditText field(
      LinearLayout parent, String label, String value, boolean singleLine, boolean decimal) {
    u.add(parent, u.text(label, 14, -2697514, true), -2);
    u.gap(parent, 6);
    EditText edit = u.field(label, false, singleLine);
    edit.setText(value);
    if (decimal) {
      edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
    u.add(parent, edit, -2);
    u.gap(parent, 14);
    return edit;
  }

  private Spinner choose(LinearLayout parent, String label, String[] options, int index) {
    u.add(parent, u.text(label, 14, -2697514, true), -2);
    Spinner chooser = new Spinner(h);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(h, android.R.layout.simple_spinner_dropdown_item, options);
    chooser.setAdapter(adapter);
    // Out-of-range indexes are clamped, e.g. 7 with four options selects the last one and -1
    // selects the first.
    chooser.setSelection(Math.max(0, Math.min(options.length - 1, index)));
    chooser.setContentDescription(label);
    u.add(parent, chooser, 48);
    u.gap(parent, 14);
    return chooser;
  }

  private void image(String assetId, int height) {
    // An empty asset id adds no view and no gap.
    if (assetId.isEmpty()) {
      return;
    }
    ImageView preview = new ImageView(h);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription("当前作品预览");
    preview.setBackground(u.bg(-15198184, 12, false));
    u.add(body, preview, height);
    u.gap(body, 16);
    api.photo(
        assetId,
        bitmap -> {
          if (!current()) {
            return;
          }
          if (bitmap != null) {
            preview.setImageBitmap(bitmap);
          } else {
            preview.setImageResource(android.R.drawable.ic_menu_report_image);
            preview.setContentDescription("作品预览未显示，点按重试");
            // Tapping retries once per tap. A retry that fails again leaves the placeholder in
            // place.
            preview.setOnClickListener(
                retry ->
                    api.photo(
                        assetId,
                        loaded -> {
                          if (current() && loaded != null) {
                            preview.setImageBitmap(loaded);
                          }
                        }));
          }
        });
  }

  private String asset(String name) {
    // A document key wins even if its value is empty. Otherwise the last asset entry with a
    // matching role is used, so newer entries override older ones.
    if (doc().has(name + "_asset")) {
      return doc().optString(name + "_asset");
    }
    JSONArray assetValues = project.optJSONArray("assets");
    if (assetValues == null) {
      return "";
    }
    for (int index = assetValues.length() - 1; index >= 0; index--) {
      JSONObject item = assetValues.optJSONObject(index);
      if (item != null && name.equals(item.optString("role"))) {
        return item.optString("id");
      }
    }
    return "";
  }

  private String stage() {
    return project.optString("stage");
  }

  private String stageName(String rawStage) {
    switch (rawStage) {
      case "draft":
        return "草稿";
      case "design_queued":
        return "设计待完成";
      case "model_ready":
        return "模型待确认";
      case "approved":
        return "模型已确认";
      case "slice_queued":
        return "切片待完成";
      case "ready":
        return "可以打印";
      case "print_queued":
        return "等待设备确认";
      case "printing":
        return "打印中";
      case "paused":
        return "已暂停";
      case "printed":
        return "已完成打印";
      case "cancelled":
        return "已停止打印";
      case "design_failed":
        return "设计需重试";
      case "slice_failed":
        return "切片需重试";
      case "print_failed":
        return "打印未完成";
      case "print_unknown":
        return "设备回执待核对";
      // Unknown or empty stages show as waiting for sync.
      default:
        return "等待同步";
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    h = (MainActivity) getActivity();
    u = new Ui(h);
    api = new PrintClient(h.runtime());
    SessionManager.Capture previousOwner = owner;
    owner = h.runtime().sessions.capture();
    // The fragment instance can outlive its view. If the signed-in account changed or signed out,
    // cached project and device data is dropped so it is never shown to a different user.
    if (previousOwner != null
        && (owner == null || !previousOwner.stamp.uid.equals(owner.stamp.uid))) {
      project = new JSONObject();
      works = null;
      reference = null;
      devices = new JSONArray();
      currentDevice = new JSONObject();
      devicesLoaded = false;
      renderedPage = "";
      renderedId = "";
    }
    alive = true;
    reading = false;
    checkingWorker = false;
    workerCheckedAt = -15_000L;
    cameraBusy = false;
    liveCamera = null;
    busy = false;
    pending = null;
    // Bumped on every view build, so each build gets a version number distinct from all earlier
    // builds.
    readVersion++;
    // Saved state wins over arguments. On a rebuild with no saved state, page and id keep the
    // values from the last build.
    if (saved != null || page == null) {
      Bundle source = saved == null ? getArguments() : saved;
      page = source.getString("page", "home");
      id = source.getString("id", "");
    }
    if (saved != null) {
      downloadAsset = saved.getString("downloadAsset", "");
      detailsOpen = saved.getBoolean("detailsOpen");
    }
    // Seeds the catalog item from the local catalog so the page has content before any load. An
    // already loaded item is kept.
    if ("catalog_item".equals(page) && library.optJSONObject("item") == null) {
      JSONObject sample = PrintStudioCatalog.item(id);
      if (sample != null) {
        library = PrintClient.obj("item", sample);
      }
    }

    root = u.col();
    root.setBackgroundColor(PageTheme.surface(-15658735));
    LinearLayout top = u.row();
    TextView back = u.icon("left", 24, -2697514);
    back.setContentDescription("返回");
    back.setOnClickListener(
        view -> {
          saveDraft();
          h.onBackPressed();
        });
    top.addView(back, new LinearLayout.LayoutParams(u.d(48.0F), u.d(52.0F)));
    u.touch(back, 0, 12);
    heading = u.text(pageTitle(), 18, -2697514, true);
    heading.setGravity(Gravity.CENTER);
    heading.setMaxLines(2);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1.0F));
    TextView help = u.link("教程", () -> go("help", ""));
    help.setVisibility("help".equals(page) ? View.INVISIBLE : View.VISIBLE);
    top.addView(help, new LinearLayout.LayoutParams(u.d(52.0F), u.d(52.0F)));
    u.add(root, top, 52);
    readRetry = u.button("重试获取", false, this::load);
    readRetry.setVisibility(View.GONE);
    u.add(root, readRetry, 48);

    body = u.col();
    body.setPadding(u.d(18.0F), u.d(12.0F), u.d(18.0F), u.d(18.0F));
    body.setBackgroundColor(PageTheme.surface(-15658735));
    scroll = u.scroll(body);
    scroll.setBackgroundColor(PageTheme.surface(-15658735));
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

    notice = u.text("", 14, -7303024, false);
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.setPadding(u.d(18.0F), u.d(8.0F), u.d(18.0F), u.d(8.0F));
    notice.setVisibility(View.GONE);
    u.add(root, notice, -2);
    footer = u.col();
    footer.setPadding(u.d(18.0F), 0, u.d(18.0F), 0);
    u.add(root, footer, -2);

    // With no session there is no uid for the journal or draft stores, so only the sign-in prompt
    // is shown.
    if (owner == null) {
      text("请登录后使用3D打印", 18, true);
      return root;
    }
    journal = new SupportTextDraftStore(h, owner.stamp.uid, "print3d-journal");
    drafts = draftStore(getArguments().getString("base_id", ""));
    if ("create".equals(page) || "model".equals(page)) {
      restoreReference();
    }
    // An unreadable journal locks all actions through busy. Without the journal it is unknown
    // whether an earlier operation already went out.
    try {
      pending = journal.load().optJSONObject("pending");
    } catch (Exception exception) {
      say("原操作记录暂无法读取，请保留应用数据后重试");
      busy = true;
      syncActions();
    }
    render();
    // A journaled operation is recovered first, in place of a plain load.
    if (pending != null) {
      recover();
    } else {
      load();
    }
    if ("create".equals(page) || "model".equals(page)) {
      refreshWorkerState();
    }
    return root;
  }

  private String pageTitle() {
    switch (page) {
      case "create":
        return "新建创作";
      case "local_model":
        return "本地模型";
      case "library":
      case "catalog_item":
        return "模型库";
      case "favorites":
        return "收藏的模型";
      case "mine":
        return "我的工作台";
      case "model":
        return "设计对话";
      case "viewer":
        return "模型预览";
      case "printer_guide":
        return "连接教程";
      case "prepare":
        return "打印准备";
      case "printer_brands":
        return "添加打印机";
      case "history":
        return "作品与任务";
      case "device":
        return "设备实况";
      case "devices":
        return "我的设备";
      case "settings":
        return "局域网打印机";
      case "lan_api":
        return "验证局域网设备";
      case "publish":
        return "成品发布";
      case "help":
        return "3D打印教程";
      case "home":
        return "3D打印";
      default:
        return "打印任务";
    }
  }

  /**
   * Drafts for a saved asset get their own store keyed by its id; everything else shares one
   * store.
   */
  private SupportTextDraftStore draftStore(String draftId) {
    return new SupportTextDraftStore(h, owner.stamp.uid,
        PrintFlowPolicy.savedAsset(draftId) ? "print3d-draft-" + draftId : "print3d-draft");
  }

  private void refreshWorkerState() {
    long now = SystemClock.elapsedRealtime();
    if (checkingWorker || now - workerCheckedAt < 15_000L) {
      return;
    }
    checkingWorker = true;
    workerCheckedAt = now;
    api.call(
        "worker_status",
        new JSONObject(),
        (response, error) -> {
          // Cleared before the current() check, so a result arriving after the view is gone still
          // lets later checks run.
          checkingWorker = false;
          if (!current()) {
            return;
          }
          // A failed call maps to null, which shows the neutral copy rather than claiming offline.
          workerOnline = response == null ? null : Boolean.valueOf(response.optBoolean("online"));
          // Looked up by tag because the body may have been rebuilt since the call started; with
          // no such view nothing is updated.
          TextView statusText = (TextView) body.findViewWithTag("print-worker-state");
          if (statusText != null) {
            statusText.setText(workerStatusCopy());
          }
        });
  }

  private String workerStatusCopy() {
    if (workerOnline == null) {
      return "提交后可在作品与任务中查看进度";
    }
    return workerOnline ? "制作电脑在线" : "制作电脑离线，任务可排队等待";
  }

  private void renderWorkerState(LinearLayout parent) {
    TextView statusText = u.text(workerStatusCopy(), 13, -7303024, false);
    statusText.setTag("print-worker-state");
    u.add(parent, statusText, -2);
  }
}
