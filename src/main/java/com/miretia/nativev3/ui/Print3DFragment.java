/*
 * Runs a whole 3D-printing area inside one fragment. The `page` and `id` fields choose which draw
 * method fills the shared body and footer, and navigation either changes those fields in place and
 * redraws or pushes a new instance through go. Server data arrives through PrintClient calls in
 * load, and completeRead lets a reply through only if no newer read has started and nothing is
 * busy or pending. Each mutating action goes through act: it journals a pending record with a
 * client id before sending, clears the record once the reply is accepted, and recover checks a
 * receipt or resends with the same id when a reply is lost. Every callback first checks current(),
 * a main-thread poll reloads work still in progress while the fragment is resumed, and create
 * drafts, favorites and LAN printer settings are stored per user id.
 */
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
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.OpenableColumns;
import android.view.inputmethod.EditorInfo;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import java.util.Arrays;
import java.util.HashSet;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import org.json.JSONException;
import com.miretia.nativev3.printing.LanApiPrinter;
import com.miretia.nativev3.printing.PrinterLanGuide;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import android.net.nsd.NsdServiceInfo;
import com.miretia.nativev3.printing.LanPrinter;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.pm.ResolveInfo;
import com.miretia.nativev3.mall.MallClient;

public final class Print3DFragment extends Fragment {
  /**
   * WORK_TYPES and WORK_KEYS are parallel arrays. The spinner shows WORK_TYPES,
   * submitCreativeBrief sends the WORK_KEYS entry at the same index, and reviseCreativeBrief maps
   * a stored key back to that index, so both arrays must keep the same order and length.
   */
  private static final String[] WORK_TYPES = {"浮雕徽章", "钥匙扣", "桌面铭牌", "冰箱贴"};
  private static final String[] WORK_KEYS = {"badge", "keychain", "sign", "magnet"};

  /**
   * Main-looper handler that runs the poll loop and the debounced draft save, and receives results
   * posted from the LAN verification threads; onDestroyView removes all of its callbacks at once.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Each dialog this fragment shows is added here so onDestroyView can dismiss them together;
   * entries are not removed when a dialog closes on its own.
   */
  private final List<Dialog> dialogs = new ArrayList<>();
  private MainActivity h;
  private Ui u;
  private PrintClient api;
  private PrinterDiscovery printerDiscovery;
  private String page;
  private String id;
  /**
   * Session capture taken in onCreateView. current() compares it with the live session, so after a
   * sign-out or account switch every callback still in flight returns without drawing.
   */
  private SessionManager.Capture owner;
  private SupportTextDraftStore drafts;
  /**
   * journal holds at most one pending operation under the key "pending" and is scoped to the user
   * id; drafts holds the create form, either shared or tied to one base work (see draftStore).
   */
  private SupportTextDraftStore journal;
  /**
   * Pending operation of the form {action, payload}, written to the journal before the request is
   * sent. While it is non-null, action buttons are disabled, load replies are dropped, and poll
   * does not reload.
   */
  private JSONObject pending;
  private boolean alive;
  private boolean reading;
  /**
   * checkingWorker and workerCheckedAt limit worker_status to one request per 15 seconds. Starting
   * at -15000 lets the first check through, because elapsedRealtime is never negative, so now
   * minus -15000 is at least 15000.
   */
  private boolean checkingWorker;
  private long workerCheckedAt = -15_000L;
  /**
   * Boxed on purpose: null means unknown (no reply yet, or the call failed), which
   * workerStatusCopy shows as a neutral hint instead of claiming online or offline.
   */
  private Boolean workerOnline;
  private boolean cameraBusy;
  private boolean detailsOpen;
  private boolean searchedModels;
  private boolean devicesLoaded;
  /**
   * busy blocks new actions while a request or a local check runs; syncActions copies it onto the
   * tagged buttons, and row and button clicks recheck it at tap time.
   */
  private boolean busy;
  /**
   * Read generation counter. load increments it for each read, and tab switches, category changes
   * and act increment it to orphan reads in flight; completeRead drops any reply whose captured
   * version no longer matches.
   */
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
  /**
   * Start index of the server library page, moved in steps of 24 by libraryPagination and reset to
   * 0 by every new search or category change.
   */
  private int libraryOffset;
  private JSONObject currentDevice = new JSONObject();

  /**
   * Colour slots. Only the first paletteCount entries (1 to 4) are drawn and sent, and the rest
   * keep their last value, so lowering the count and raising it again brings earlier picks back.
   */
  private String[] palette = {"#181819", "#F8F7F1", "#F75180", "#FFD400"};
  private int paletteCount = 4;
  /**
   * What render last drew; render compares the current page and id with these to decide whether to
   * keep the scroll position. onCreateView clears them when the user changes.
   */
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
   * Posted 350 ms after each keystroke by watchDrafts. Each new keystroke removes the previous
   * post first, so a burst of typing results in a single save.
   */
  private final Runnable saveDraftLater = this::saveDraft;
  /**
   * Self-rescheduling poll, started by onResume and removed by onPause and onDestroyView. It only
   * reloads when idle and when the page needs fresh data.
   */
  private final Runnable poll =
      new Runnable() {
        @Override
        public void run() {
          // Returning without reposting ends the loop once the view or session is gone; a later
          // onResume starts it again.
          if (!current()) {
            return;
          }
          // A fragment that is not resumed also drops out of the loop here instead of polling in
          // the background.
          if (!isResumed()) {
            return;
          }
          // History and home list many works, so they reload only if some listed work is in a
          // polling stage (hasActiveWork). Other pages ask PrintFlowPolicy about the current page
          // and project stage.
          boolean history = "history".equals(page) || "home".equals(page);
          // Skipped while busy, while a read is in flight, or while an operation is pending, so a
          // poll never overlaps a submission or a second read.
          if (!busy && !reading && pending == null) {
            if (history ? hasActiveWork() : PrintFlowPolicy.poll(page, stage())) {
              load();
            }
          }
          // Rescheduled even when no reload happened: every 12 s on list pages and every 6 s
          // elsewhere.
          handler.postDelayed(this, history ? 12_000L : 6_000L);
        }
      };

  /**
   * Factory that stores page and id in the arguments bundle so onCreateView can read them; go
   * pushes a fresh instance made here for each navigation.
   */
  public static Print3DFragment create(String page, String id) {
    Print3DFragment fragment = new Print3DFragment();
    Bundle args = new Bundle();
    args.putString("page", page);
    args.putString("id", id);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Gate used by nearly every callback: true only while the view is alive, the fragment is
   * attached, a session was captured, and that capture is still the session in use.
   */
  private boolean current() {
    return alive && isAdded() && owner != null && h.runtime().sessions.current(owner);
  }

  /**
   * Converts any value to text before formatting it for display, so Editables from the fields,
   * JSON numbers and raw opt() results all go through the same path.
   */
  private String n(Object rawValue) {
    return DisplayNumbers.text(String.valueOf(rawValue));
  }

  /**
   * Returns the project's "document" object, or a fresh empty one so callers can chain opt calls;
   * the empty object is never stored back into project.
   */
  private JSONObject doc() {
    JSONObject documentValue = project.optJSONObject("document");
    return documentValue == null ? new JSONObject() : documentValue;
  }

  /**
   * Shows the error, and reveals the retry button only while the fragment is still current; load
   * hides it again at the start of the next read.
   */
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
    // Removes the ERR marker that act uses to tag local failures, so the marker is never
    // displayed. A null or empty message hides the notice line completely.
    String value = message == null ? "" : message.replace("\u001f", "");
    notice.setText(value);
    notice.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Saves the create draft first, because the new fragment's onCreateView reads drafts from
   * storage, then pushes a new instance onto the back stack instead of redrawing this one.
   */
  private void go(String nextPage, String nextId) {
    saveDraft();
    h.show(create(nextPage, nextId), true);
  }

  private void text(String value, int size, boolean bold) {
    // -2 is the value of LayoutParams.WRAP_CONTENT, which other calls to u.add pass by name.
    u.add(body, u.text(value, size, Ui.INK, bold), -2);
    u.gap(body, 10);
  }

  private void hint(String value) {
    u.add(body, u.text(value, 12, Ui.MUTED, false), -2);
    u.gap(body, 12);
  }

  private void rule() {
    u.gap(body, 12);
    View line = new View(h);
    line.setBackgroundColor(Ui.LINE);
    u.add(body, line, 1);
    u.gap(body, 16);
  }

  /**
   * Card-style container added to the parent right away and returned, so callers fill it after it
   * is already in place.
   */
  private LinearLayout panel(LinearLayout parent) {
    LinearLayout box = u.col();
    box.setBackground(u.bg(Ui.SURFACE, 16, true));
    box.setPadding(u.d(16.0F), u.d(14.0F), u.d(16.0F), u.d(14.0F));
    u.add(parent, box, -2);
    return box;
  }

  /**
   * The detail line and its gap are skipped when detail is empty; detail must not be null.
   */
  private void panelText(LinearLayout parent, String title, String detail) {
    u.add(parent, u.text(title, 16, Ui.INK, true), -2);
    if (!detail.isEmpty()) {
      u.gap(parent, 7);
      u.add(parent, u.text(detail, 14, Ui.MUTED, false), -2);
    }
  }

  private void row(String title, String detail, Runnable action) {
    row(body, title, detail, action);
  }

  /**
   * Builds a tappable row with a title, an optional detail and a chevron. A click runs only while
   * the fragment is current and not busy; unlike button, it does not check pending, so navigation
   * rows keep working while an operation awaits recovery.
   */
  private void row(LinearLayout parent, String title, String detail, Runnable action) {
    LinearLayout line = u.row();
    line.setPadding(u.d(12.0F), u.d(11.0F), u.d(12.0F), u.d(11.0F));
    u.touch(line, Ui.SURFACE, 12);
    LinearLayout copy = u.col();
    u.add(copy, u.text(title, 16, Ui.INK, true), -2);
    if (!detail.isEmpty()) {
      u.gap(copy, 5);
      TextView detailView = u.text(detail, 13, Ui.MUTED, false);
      // The tag lets drawCreate find this detail view later and saveDraft update its text without
      // a re-render.
      detailView.setTag("print-row-detail:" + title);
      u.add(copy, detailView, -2);
    }
    line.addView(copy, new LinearLayout.LayoutParams(0, -2, 1.0F));
    line.addView(
        u.icon("right", 18, Ui.MUTED),
        new LinearLayout.LayoutParams(u.d(24.0F), u.d(32.0F)));
    line.setMinimumHeight(u.d(58.0F));
    // Joins title and detail with a full-width comma so a screen reader announces both as one
    // item.
    line.setContentDescription(title + (detail.isEmpty() ? "" : "\uff0c" + detail));
    line.setOnClickListener(view -> {
      if (current() && !busy) {
        action.run();
      }
    });
    u.add(parent, line, -2);
    u.gap(parent, 8);
  }

  /**
   * Primary buttons go into the fixed footer and others into the scrolling body. All of them get
   * the "print-action" tag so syncActions can toggle them, and the click rechecks busy and pending
   * in case the enabled state is out of date.
   */
  private Button button(String label, boolean primary, Runnable action) {
    Button buttonView =
        u.button(
            label,
            primary,
            () -> {
              if (current() && !busy && pending == null) {
                action.run();
              }
            });
    buttonView.setTag("print-action");
    // Initial enabled state follows the same rule syncActions applies later, so a button drawn
    // during a pending operation starts disabled.
    buttonView.setEnabled(!busy && pending == null);
    LinearLayout target = primary ? footer : body;
    u.add(target, buttonView, 50);
    u.gap(target, 8);
    return buttonView;
  }

  private EditText field(
      LinearLayout parent, String label, String value, boolean singleLine, boolean decimal) {
    u.add(parent, u.text(label, 14, Ui.INK, true), -2);
    u.gap(parent, 6);
    EditText edit = u.field(label, false, singleLine);
    edit.setText(value);
    // Decimal fields accept digits and a point only; parsing and range checks happen later in
    // PrintFlowPolicy.dimensionsError.
    if (decimal) {
      edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
    u.add(parent, edit, -2);
    u.gap(parent, 14);
    return edit;
  }

  /**
   * Adds a labelled spinner. The index is clamped into the option range, so a stored draft index
   * of 7 with four options selects 3, and -1 selects 0.
   */
  private Spinner choose(LinearLayout parent, String label, String[] options, int index) {
    u.add(parent, u.text(label, 14, Ui.INK, true), -2);
    Spinner chooser = new Spinner(h);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(h, android.R.layout.simple_spinner_dropdown_item, options);
    chooser.setAdapter(adapter);
    chooser.setSelection(Math.max(0, Math.min(options.length - 1, index)));
    chooser.setContentDescription(label);
    u.add(parent, chooser, 48);
    u.gap(parent, 14);
    return chooser;
  }

  /**
   * Adds the preview frame before the bitmap arrives so the layout does not shift. An empty asset
   * id adds nothing. A failed load shows a placeholder icon that starts one new fetch per tap.
   */
  private void image(String assetId, int height) {
    if (assetId.isEmpty()) {
      return;
    }
    ImageView preview = new ImageView(h);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription("当前作品预览");
    preview.setBackground(u.bg(Ui.SURFACE, 12, false));
    u.add(body, preview, height);
    u.gap(body, 16);
    // Both the first load and the retry drop their result if the fragment is no longer current
    // when the bitmap arrives.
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

  /**
   * Finds an asset id by role. An explicit "<name>_asset" key in the document wins. Otherwise the
   * assets list is scanned from the end, so with two "preview" entries the later-listed id is
   * returned. Missing data gives "".
   */
  private String asset(String name) {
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

  /**
   * Maps a server stage to its display label. Any stage not listed, including "", falls through to
   * the generic waiting label.
   */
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
      default:
        return "等待同步";
    }
  }

  /**
   * Runs on first creation and again when the instance comes back from the back stack with its
   * fields still set; the resets below account for both cases.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    h = (MainActivity) getActivity();
    u = new Ui(h);
    api = new PrintClient(h.runtime());
    // If the newly captured session belongs to another user than the previous capture, or no one
    // is signed in, the cached project, works, devices and render markers are dropped so the new
    // session never sees the earlier user's data.
    SessionManager.Capture previousOwner = owner;
    owner = h.runtime().sessions.capture();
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
    // Views and callbacks from a previous view are gone, so the in-flight flags are reset;
    // readVersion++ orphans any read that was still running.
    alive = true;
    reading = false;
    checkingWorker = false;
    workerCheckedAt = -15_000L;
    cameraBusy = false;
    liveCamera = null;
    busy = false;
    pending = null;
    readVersion++;
    // With saved state, page and id come from it. On first creation they come from the arguments.
    // When the instance returns from the back stack with page set and no saved state, the
    // in-memory page, possibly changed by a tab, is kept.
    if (saved != null || page == null) {
      Bundle source = saved == null ? getArguments() : saved;
      page = source.getString("page", "home");
      id = source.getString("id", "");
    }
    // downloadAsset survives recreation so a save-location result arriving after the activity was
    // rebuilt still knows which asset to write; detailsOpen keeps the create panel expanded.
    if (saved != null) {
      downloadAsset = saved.getString("downloadAsset", "");
      detailsOpen = saved.getBoolean("detailsOpen");
    }
    // Catalog items known locally are drawn at once, without waiting for the library reply; load
    // still runs afterwards for this page.
    if ("catalog_item".equals(page) && library.optJSONObject("item") == null) {
      JSONObject sample = PrintStudioCatalog.item(id);
      if (sample != null) {
        library = PrintClient.obj("item", sample);
      }
    }

    root = u.col();
    root.setBackgroundColor(PageTheme.surface(Ui.BG));
    LinearLayout top = u.row();
    TextView back = u.icon("left", 24, Ui.INK);
    back.setContentDescription("返回");
    back.setOnClickListener(
        view -> {
          saveDraft();
          h.onBackPressed();
        });
    top.addView(back, new LinearLayout.LayoutParams(u.d(48.0F), u.d(52.0F)));
    u.touch(back, 0, 12);
    heading = u.text(pageTitle(), 18, Ui.INK, true);
    heading.setGravity(Gravity.CENTER);
    heading.setMaxLines(2);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1.0F));
    TextView help = u.link("教程", () -> go("help", ""));
    // INVISIBLE rather than GONE keeps the help slot's width, so the heading stays centred on the
    // help page.
    help.setVisibility("help".equals(page) ? View.INVISIBLE : View.VISIBLE);
    top.addView(help, new LinearLayout.LayoutParams(u.d(52.0F), u.d(52.0F)));
    u.add(root, top, 52);
    // Hidden until readFailed shows it; load hides it again before each read.
    readRetry = u.button("重试获取", false, this::load);
    readRetry.setVisibility(View.GONE);
    u.add(root, readRetry, 48);

    body = u.col();
    body.setPadding(u.d(18.0F), u.d(12.0F), u.d(18.0F), u.d(18.0F));
    body.setBackgroundColor(PageTheme.surface(Ui.BG));
    scroll = u.scroll(body);
    scroll.setBackgroundColor(PageTheme.surface(Ui.BG));
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

    notice = u.text("", 14, Ui.MUTED, false);
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.setPadding(u.d(18.0F), u.d(8.0F), u.d(18.0F), u.d(8.0F));
    notice.setVisibility(View.GONE);
    u.add(root, notice, -2);
    footer = u.col();
    footer.setPadding(u.d(18.0F), 0, u.d(18.0F), 0);
    u.add(root, footer, -2);

    // Without a session only a sign-in prompt is drawn, and journal and drafts stay null, so
    // methods that need them (saveDraft, rememberReference, restoreReference) return early.
    if (owner == null) {
      text("请登录后使用3D打印", 18, true);
      return root;
    }
    // The journal is keyed by user id, so a pending operation recorded by one account is never
    // replayed under another.
    journal = new SupportTextDraftStore(h, owner.stamp.uid, "print3d-journal");
    // base_id is set only by reviseCreativeBrief; when absent, draftStore("") falls back to the
    // shared create draft.
    drafts = draftStore(getArguments().getString("base_id", ""));
    if ("create".equals(page) || "model".equals(page)) {
      restoreReference();
    }
    // If the journal cannot be read, busy stays true so no new action can start and overwrite an
    // unreadable pending record.
    try {
      pending = journal.load().optJSONObject("pending");
    } catch (Exception exception) {
      say("原操作记录暂无法读取，请保留应用数据后重试");
      busy = true;
      syncActions();
    }
    // render runs first so the page frame appears at once. A pending record takes priority over a
    // normal read, because completeRead discards every read while pending is set.
    render();
    if (pending != null) {
      recover();
    } else {
      load();
    }
    // Only the create and model pages show the worker status line, so only they start a status
    // check.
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
   * A per-work draft key is used only when PrintFlowPolicy.savedAsset accepts the id; an empty or
   * rejected id shares the plain create draft.
   */
  private SupportTextDraftStore draftStore(String draftId) {
    return new SupportTextDraftStore(h, owner.stamp.uid,
        PrintFlowPolicy.savedAsset(draftId) ? "print3d-draft-" + draftId : "print3d-draft");
  }

  /**
   * Throttled status check. For example, a check at 100000 ms makes a call at 110000 return early
   * (10000 < 15000), while a call at 116000 proceeds. The timestamp is set before sending, so a
   * failing call still counts.
   */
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
          // Cleared before the current() check so the throttle is not left stuck when the view is
          // gone by the time the reply arrives.
          checkingWorker = false;
          if (!current()) {
            return;
          }
          // A failed call stores null rather than false, so the page does not report the worker as
          // offline without a reply.
          workerOnline = response == null ? null : Boolean.valueOf(response.optBoolean("online"));
          // Updates only the tagged status line instead of re-rendering, so create-page inputs
          // keep focus and text; if the line is no longer drawn, nothing happens.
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
    TextView statusText = u.text(workerStatusCopy(), 13, Ui.MUTED, false);
    statusText.setTag("print-worker-state");
    u.add(parent, statusText, -2);
  }


    /**
     * Reads server data for the current page: the device list, library results, the works list or
     * one project. Pages built from local data return before any request, and home reads only
     * after a search. Every reply passes completeRead before it may change state.
     */
    private void load() {
        if (!current() || busy) return;
        // Page and id are captured so the reply can be matched against what is shown when it
        // arrives, not when it was sent.
        String myPage = page;
        String myId = id;
        if ("help".equals(page) || "create".equals(page) || "settings".equals(page)
                || "printer_brands".equals(page) || "printer_guide".equals(page) || "lan_api".equals(page)
                || "mine".equals(page) || "favorites".equals(page) || "local_model".equals(page)
                || ("home".equals(page) && !searchedModels)) return;
        // The version is captured before sending; any later read, tab switch or act bumps
        // readVersion and makes this reply stale.
        int version = ++readVersion;
        reading = true;
        readRetry.setVisibility(View.GONE);
        // The device and devices pages share one request; the devices page simply redraws, while
        // the device page looks for the entry whose id matches.
        if ("device".equals(page) || "devices".equals(page)) {
            api.call("devices", new JSONObject(), (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r == null) { readFailed(e); return; }
                JSONArray next = r.optJSONArray("items");
                devices = next == null ? new JSONArray() : next;
                devicesLoaded = true;
                if ("devices".equals(page)) { render(); return; }
                for (int index = 0; index < devices.length(); index++) {
                    JSONObject device = devices.optJSONObject(index);
                    if (device != null && id.equals(device.optString("id"))) {
                        currentDevice = device;
                        // When the live view already exists, only its fields are refreshed, so the
                        // camera image and layout are not rebuilt on every poll.
                        if (liveCamera != null) updateDeviceLive();
                        else render();
                        return;
                    }
                }
                // No match: currentDevice and liveCamera are cleared so drawDeviceLive shows its
                // empty panel and late camera frames fail the liveCamera != view check.
                currentDevice = new JSONObject();
                liveCamera = null;
                render();
                say("连接端未报告这台设备。请检查绑定状态。");
            });
            return;
        }
        if ("library".equals(page) || "catalog_item".equals(page) || "home".equals(page)) {
            // catalog_item asks for a single item by id, while library and home send the search
            // state; library therefore holds either one "item" or a page of "items".
            JSONObject params = "catalog_item".equals(page)
                    ? PrintClient.obj("id", id)
                    : PrintClient.obj("query", libraryQuery, "category", libraryCategory, "offset", libraryOffset);
            api.call("library", params, (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r != null) { library = r; render(); }
                else readFailed(e);
            });
            return;
        }
        // An empty id means a list page such as history, so the works list is read instead of one
        // project.
        if (id.isEmpty()) {
            api.call("list", new JSONObject(), (r, e) -> {
                if (!completeRead(version, myPage, myId)) return;
                if (r != null) {
                    JSONArray next = r.optJSONArray("items");
                    if (next == null) next = new JSONArray();
                    // Serialized JSON is compared so an identical list returned by each poll does
                    // not redraw and reset the page.
                    if (works == null || !works.toString().equals(next.toString())) {
                        works = next;
                        render();
                    }
                } else readFailed(e);
            });
            return;
        }
        api.call("project", PrintClient.obj("id", id), (r, e) -> {
            if (!completeRead(version, myPage, myId)) return;
            // The reply must contain a project whose id equals the requested one; anything else
            // counts as a failed read, with a default message when the error is null or empty.
            JSONObject next = r == null ? null : r.optJSONObject("project");
            if (next == null || !id.equals(next.optString("id"))) {
                readFailed(e == null || e.isEmpty() ? "作品暂时无法读取，请重试。" : e);
                return;
            }
            // Redraws only when the project changed, except on status, which redraws on every read
            // so the staleness hint and camera frame refresh.
            if (!next.toString().equals(project.toString()) || "status".equals(page)) { project = next; render(); }
            // While a design is queued, each read also refreshes the worker status line, still
            // limited to once per 15 s.
            if ("model".equals(page) && "design_queued".equals(stage())) refreshWorkerState();
        });
    }

    /**
     * Order matters. A stale version returns before reading is cleared, so the newer read keeps
     * its flag. A matching version clears reading even when the reply is then dropped for a page
     * change or busy/pending, so polling is not blocked afterwards.
     */
    private boolean completeRead(int version, String myPage, String myId) {
        if (version != readVersion || !current()) return false;
        reading = false;
        if (!page.equals(myPage) || !id.equals(myId) || busy || pending != null) return false;
        // A successful read clears the notice so a previous error does not stay on screen.
        say("");
        return true;
    }

    /**
     * Rebuilds body and footer for the current page. The scroll position is kept only for the same
     * page and id, and it is restored in a post because the new content has no height until layout
     * has run.
     */
    private void render() {
        if (!current()) return;
        boolean samePage = page.equals(renderedPage) && id.equals(renderedId);
        int y = samePage ? scroll.getScrollY() : 0;
        String drawnPage = renderedPage = page;
        String drawnId = renderedId = id;
        // The mesh view is paused and released before its container is cleared, so its rendering
        // does not outlive the removed view.
        if (liveMesh != null) { liveMesh.onPause(); liveMesh = null; }
        body.removeAllViews();
        footer.removeAllViews();
        // Fields that point into body or footer are cleared, since those views are removed with
        // them; each draw method sets them again where it needs them.
        recoveryAction = null;
        dimensionsSummary = null;
        heading.setText(pageTitle());
        drawCurrentPage();
        if ("home".equals(page) || "devices".equals(page) || "mine".equals(page)) drawStudioTabs();
        // The post rechecks page and id, because a tab switch between render and layout would
        // otherwise scroll the wrong page.
        if (y > 0) scroll.post(() -> { if (current() && page.equals(drawnPage) && id.equals(drawnId)) scroll.scrollTo(0, y); });
        else scroll.scrollTo(0, 0);
    }

    /**
     * Pages in the switch draw from local or list data. Any other page needs a loaded project and
     * shows a placeholder panel until load fills it.
     */
    private void drawCurrentPage() {
        switch (page) {
            case "help": drawHelp(); return;
            case "create": drawCreate(); return;
            case "devices": drawDevices(); return;
            case "printer_brands": drawPrinterBrands(); return;
            case "printer_guide": drawPrinterGuide(); return;
            case "lan_api": drawLanApiGuide(); return;
            case "settings": drawPrinterSettings(); return;
            case "device": drawDeviceLive(); return;
            case "mine": drawStudioMine(); return;
            case "local_model": drawLocalModel(); return;
            case "favorites": drawFavorites(); return;
            case "library":
            case "catalog_item": drawLibrary(); return;
            case "history": drawWorks(false); return;
            case "home": drawHome(); return;
        }
        // Covers the gap between navigation and the first project reply, and the case of a failed
        // read.
        if (project.optString("id").isEmpty()) {
            panelText(panel(body), "作品详情", "读取设计、生产文件和打印进度。");
            return;
        }
        if ("model".equals(page)) { drawModel(); return; }
        text(project.optString("title"), 23, true);
        if ("viewer".equals(page)) { drawViewer(); return; }
        if ("status".equals(page)) { drawStatus(); return; }
        // The prepare page shows the toolpath image once slicing has produced one; every other
        // case uses preview_asset, or the "preview" role as fallback.
        String preview = "prepare".equals(page) && !asset("toolpath").isEmpty()
                ? asset("toolpath") : doc().optString("preview_asset", asset("preview"));
        image(preview, 220);
        if ("publish".equals(page)) drawPublish(); else drawPrepare();
    }

    /**
     * The three tabs change page in place instead of pushing fragments. A tap is ignored while
     * busy, while pending, or on the active tab.
     */
    private void drawStudioTabs() {
        LinearLayout tabs = u.row();
        String[] labels = {"模型", "设备", "我的"};
        String[] pages = {"home", "devices", "mine"};
        for (int i = 0; i < pages.length; i++) {
            String target = pages[i];
            boolean active = target.equals(page);
            TextView tab = u.link(labels[i], () -> {
                if (!current() || busy || pending != null || target.equals(page)) return;
                // readVersion++ and reading=false orphan the old page's read before render and
                // load start the new one; id is cleared because the tab pages are list pages.
                readVersion++; reading = false; page = target; id = ""; say("");
                render(); load();
            });
            tab.setTextColor(PageTheme.ink(active ? 0xffff6a00 : 0xff909090));
            if (active) tab.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tab.setSelected(active);
            tab.setContentDescription(labels[i] + (active ? "，当前页面" : ""));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, u.d(54.0F), 1.0F));
        }
        u.add(footer, tabs, 54);
    }

    /**
     * Without a search, the grid shows the local catalog for the selected category. After a search
     * it shows server results, falling back to a local title search when the first server page
     * comes back empty.
     */
    private void drawHome() {
        LinearLayout top = u.row();
        top.addView(u.text("模型库", 30, 0xffd6d6d6, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        Button imported = u.button("导入文件", false, this::pickLocalModel);
        top.addView(imported, new LinearLayout.LayoutParams(u.d(95.0F), u.d(48.0F)));
        u.add(body, top, LinearLayout.LayoutParams.WRAP_CONTENT);
        hint("免费下载模型，回到设备页查看打印进度。");
        EditText editor = u.field("搜模型，例如手机支架", false, false);
        editor.setText(libraryQuery);
        editor.setSingleLine(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout search = u.row();
        search.addView(editor, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        search.addView(u.button("搜索", false, () -> searchModels(editor.getText().toString())),
                new LinearLayout.LayoutParams(u.d(76.0F), u.d(48.0F)));
        u.add(body, search, 50);
        // The keyboard's search action runs the same search as the button; other editor actions
        // are left to default handling.
        editor.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            searchModels(editor.getText().toString());
            return true;
        });
        LinearLayout categories = u.row();
        for (String category : PrintStudioCatalog.CATEGORIES) {
            // The first, recommended chip maps to an empty category, which the local catalog
            // treats as its default selection.
            String value = "推荐".equals(category) ? "" : category;
            Button chip = u.button(category, !searchedModels && value.equals(libraryCategory), () -> {
                if (!current() || busy) return;
                // A category change only redraws from the local catalog; no load is needed because
                // home reads from the server only after a search.
                readVersion++; reading = false; searchedModels = false;
                libraryQuery = ""; libraryCategory = value; libraryOffset = 0;
                say(""); readRetry.setVisibility(View.GONE); render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, u.d(44.0F), 1.0F);
            params.setMargins(u.d(2.0F), 0, u.d(2.0F), 0);
            categories.addView(chip, params);
        }
        u.gap(body, 9);
        u.add(body, categories, 44);
        u.gap(body, 15);
        text(searchedModels ? "搜索结果" : "免费精选", 19, true);
        // items may be null while a search is in flight, because searchModels empties library;
        // drawModelGrid then shows its loading hint.
        JSONArray items = searchedModels ? library.optJSONArray("items")
                : PrintStudioCatalog.items(libraryCategory, "");
        // The local fallback applies only to an empty first page, so paging past the server
        // results does not show local items.
        if (searchedModels && items != null && items.length() == 0 && libraryOffset == 0) {
            items = PrintStudioCatalog.items("", libraryQuery);
        }
        drawModelGrid(items);
        if (searchedModels) libraryPagination();
        row("浏览全部模型", "查看完整目录和更多分类", () -> go("library", ""));
        row("第一次打印", "从选模型到连接设备和取下成品", () -> go("help", ""));
    }

    /**
     * A blank query resets home to browsing and load then returns early; a non-empty query empties
     * library so the grid shows its loading hint until the reply arrives.
     */
    private void searchModels(String value) {
        if (!current() || busy || pending != null) return;
        libraryQuery = value.trim(); libraryCategory = ""; searchedModels = !libraryQuery.isEmpty();
        libraryOffset = 0; library = new JSONObject(); render(); load();
    }

    /**
     * Static menu page; every row navigates, so no server read is made here.
     */
    private void drawStudioMine() {
        text("我的工作台", 28, true);
        hint("查看创作、收藏和打印记录。");
        row("打印队列和历史", "查看非终态任务及已完成作品", () -> go("history", ""));
        row("已收藏", "随时找回喜欢的免费模型", () -> go("favorites", ""));
        row("描述想法，开始创作", "输入需求和尺寸，可选参考图", () -> go("create", ""));
        row("创作与任务", "查看生成、切片与打印进度", () -> go("history", ""));
        row("导入 STL / 3MF", "从手机文件选择已有模型", this::pickLocalModel);
        row("第一次打印", "从设备连接到完成第一件作品", () -> go("help", ""));
        row("局域网连接帮助", "按机型查找板载设置和凭证", () -> go("printer_brands", ""));
    }

    /**
     * Opens the system document picker for any type; the extension check happens later in
     * drawLocalModel.
     */
    private void pickLocalModel() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // The picked document comes back through the activity result under MODEL_REQUEST.
            startActivityForResult(intent, MODEL_REQUEST);
        } catch (ActivityNotFoundException e) {
            say("找不到系统文件选择器。");
        }
    }

    /**
     * Returns "" when the query yields no row or a null name, or when the resolver throws;
     * drawLocalModel then treats the file as unusable.
     */
    private String localModelName(Uri uri) {
        try (Cursor cursor = h.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null) return value;
            }
        } catch (RuntimeException ignored) {}
        return "";
    }

    /**
     * Here id holds the picked content URI as a string, set by onActivityResult; any other scheme
     * shows only a notice.
     */
    private void drawLocalModel() {
        Uri uri = Uri.parse(id);
        if (!"content".equals(uri.getScheme())) {
            say("请从系统文件重新选择模型。");
            return;
        }
        String name = localModelName(uri);
        String lower = name.toLowerCase(Locale.ROOT);
        // The name is lower-cased first, so a file named "Part.STL" is accepted as an STL.
        if (!lower.endsWith(".stl") && !lower.endsWith(".3mf")) {
            panelText(panel(body), "没有读取到可用模型", "请选择 STL 或 3MF 文件。");
            button("重新选择", true, this::pickLocalModel);
            return;
        }
        // The MIME type follows the extension; anything that passed the check and is not .stl is a
        // .3mf.
        String mime = lower.endsWith(".stl") ? "model/stl" : "model/3mf";
        text(name, 24, true);
        panelText(panel(body), "本地模型已选中", "交给已安装的切片软件，按机型配置后再打印。");
        button("用切片软件打开", true, () -> {
            // The read grant travels with both the flag and the clip data, so the chosen app can
            // open the content URI.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.setClipData(ClipData.newRawUri("3D model", uri));
            try {
                startActivity(Intent.createChooser(view, "选择切片软件"));
            } catch (ActivityNotFoundException e) {
                say("手机没有可打开此模型的切片软件。可从电脑切片后再打印。");
            }
        });
    }

    /**
     * Private preference file holding one string set of favorite model ids per user id.
     */
    private SharedPreferences modelFavorites() {
        return h.getSharedPreferences("native_v3_print_model_favorites", Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable copy, because the set returned by SharedPreferences.getStringSet must not
     * be changed in place; LinkedHashSet keeps the stored iteration order.
     */
    private Set<String> favoriteIds() {
        return new LinkedHashSet<>(modelFavorites().getStringSet(owner.stamp.uid, Collections.emptySet()));
    }

    private void toggleFavorite(String value) {
        if (!PrintStudioCatalog.validModelId(value)) return;
        Set<String> ids = favoriteIds();
        // add returns false when the id is already present, and then the same call removes it, so
        // one method both adds and removes.
        boolean added = ids.add(value);
        if (!added) ids.remove(value);
        modelFavorites().edit().putStringSet(owner.stamp.uid, ids).apply();
        render();
        say(added ? "已加入收藏" : "已取消收藏");
    }

    private void drawFavorites() {
        text("收藏的模型", 25, true);
        Set<String> ids = favoriteIds();
        if (ids.isEmpty()) {
            panelText(panel(body), "还没有收藏", "在模型详情可以收藏，方便下次查看。");
            return;
        }
        // Invalid ids are skipped; valid ids missing from the local catalog are still listed, with
        // a generic title.
        for (String itemId : ids) {
            if (!PrintStudioCatalog.validModelId(itemId)) {
                continue;
            }
            org.json.JSONObject item = PrintStudioCatalog.item(itemId);
            row(item == null ? "查看收藏模型" : item.optString("title"), "免费 STL", () -> go("catalog_item", itemId));
        }
    }

    /**
     * With recent set, shows at most two works and a link to the full list; otherwise shows all
     * works, or empty-state panels when the list is unread or empty.
     */
    private void drawWorks(boolean recent) {
        if (recent) {
            text("最近的创作", 17, true);
        }
        if (works == null) {
            if (!recent) {
                panelText(panel(body), "你的作品", "已提交的设计和打印任务会显示在这里。");
            }
        } else if (works.length() == 0) {
            if (!recent) {
                panelText(panel(body), "还没有作品", "描述一个想法，或从模型库选一个现成模型。");
                u.gap(body, 10);
                u.add(body, u.button("开始创作", true, () -> go("create", "")), 50);
            }
        } else {
            // For example, five works in recent mode give min(2, 5) = 2 rows, and one work gives
            // 1.
            int count = Math.min(recent ? 2 : works.length(), works.length());
            for (int i = 0; i < count; i++) {
                org.json.JSONObject item = works.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String workId = item.optString("id");
                String stage = item.optString("stage");
                // Each row opens the page PrintFlowPolicy assigns to that work's stage.
                row(item.optString("title"), stageName(stage), () -> go(PrintFlowPolicy.pageForStage(stage), workId));
            }
        }
        if (recent) {
            row("全部作品与任务", "继续排队、切片和打印中的作品", () -> go("history", ""));
        }
    }

    /**
     * Rebuilds the form from the stored draft on every render, so unsaved typing must be saved
     * before any render; go, pick, the watchers and onPause all call saveDraft for this reason.
     */
    private void drawCreate() {
        org.json.JSONObject draft = new org.json.JSONObject();
        // An unreadable draft leaves the form at its defaults and shows a notice.
        try { draft = drafts.load(); } catch (Exception ignored) { say("原草稿暂时无法读取。"); }
        // Brings back a reference image picked earlier for this draft, if it still matches the
        // current id.
        restoreReference();
        panelText(panel(body), "想做什么？", "写下用途、外形、文字和颜色。当前支持徽章、钥匙扣、铭牌和冰箱贴等平面浮雕。");
        u.gap(body, 12); LinearLayout p = panel(body);
        prompt = field(p, "你的创意", draft.optString("prompt"), true, false);
        prompt.setHint("例如：做一块猫咪图案的桌面铭牌，底色米白，文字是「小满」");
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        row(p, reference == null ? "加一张参考图" : "替换参考图", reference == null ? "选取相册中的图片" : "已选图片将随当前作品上传", () -> pick(REFERENCE_REQUEST));
        if (reference != null) u.add(p, u.link("移除参考图", () -> { reference = null; saveDraft(); render(); }), 48);
        u.gap(body, 12); LinearLayout params = panel(body);
        title = field(params, "作品名称（可不填）", draft.optString("title"), false, false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        title.setHint("默认使用创意开头");
        type = choose(params, "作品类型", WORK_TYPES, draft.optInt("type", 0));
        width = field(params, "宽度（毫米）", draft.optString("width", "120"), false, true);
        second = field(params, "第二件宽度（可不填，毫米）", draft.optString("second", ""), false, true);
        thickness = field(params, "厚度（毫米）", draft.optString("thickness", "3.2"), false, true);
        material = choose(params, "材料", new String[]{"PLA", "PETG"}, draft.optInt("material", 0));
        org.json.JSONArray savedColors = draft.optJSONArray("colors");
        // Saved colours restore the count clamped to 1..4, and a slot is replaced only by a valid
        // #RRGGBB value. For example, six saved colours give a count of 4, and a malformed entry
        // keeps the slot's previous colour.
        if (savedColors != null) { paletteCount = Math.max(1, Math.min(4, savedColors.length())); for (int i=0;i<paletteCount;i++) { String color = savedColors.optString(i); if (color.matches("#[a-fA-F0-9]{6}")) palette[i] = color; } }
        // panel() already attached params to body; it is detached here so the summary row can be
        // added first and the panel re-added beneath it.
        drawPalette(params); body.removeView(params);
        // Tapping the summary flips detailsOpen from the panel's actual visibility, and the new
        // value survives re-renders and recreation.
        row("尺寸、材料与颜色", dimensionSummary(), () -> { detailsOpen = params.getVisibility() != View.VISIBLE; params.setVisibility(detailsOpen ? View.VISIBLE : View.GONE); });
        // Found through the tag set in row(), so saveDraft can refresh the summary as the fields
        // change.
        dimensionsSummary = body.findViewWithTag("print-row-detail:尺寸、材料与颜色");
        // The parameter panel sits below its summary row and stays collapsed until opened.
        u.add(body, params, -2); params.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
        u.gap(body, 10); renderWorkerState(body); watchDrafts();
        button("提交创意并生成模型", true, this::submitCreativeBrief);
    }

    /**
     * Validates in order: non-empty idea, dimensions, then distinct colours. On a dimension or
     * colour error, detailsOpen is set before render so the offending field is visible.
     */
    private void submitCreativeBrief() {
        saveDraft();
        String description = prompt.getText().toString().trim();
        if (description.isEmpty()) { prompt.setError("先描述你想做的作品"); prompt.requestFocus(); return; }
        String widthText = width.getText().toString(), secondText = second.getText().toString(), thicknessText = thickness.getText().toString();
        String validation = PrintFlowPolicy.dimensionsError(widthText, secondText, thicknessText);
        if (validation != null) { detailsOpen = true; render(); say(validation); return; }
        // Duplicate check on the active slots only. For example, black, white and black with a
        // count of 3 give a set of size 2, which is not 3, so the submit stops.
        if (new HashSet<>(Arrays.asList(java.util.Arrays.copyOf(palette, paletteCount))).size() != paletteCount) { detailsOpen = true; render(); say("请为每个槽选择不同的颜色。"); return; }
        // Text fields are sent as entered and validated only by dimensionsError; the work type is
        // sent as the key at the spinner's position, and colours as a serialized JSON array.
        org.json.JSONObject create = PrintClient.obj("title", PrintFlowPolicy.workTitle(title.getText().toString(), description), "prompt", description, "type", WORK_KEYS[type.getSelectedItemPosition()], "width", widthText, "second_width", secondText, "thickness", thicknessText, "material", material.getSelectedItem().toString(), "colors", colors().toString());
        // The keyboard is hidden so the result notice and page change are not covered.
        InputMethodManager keyboard = (InputMethodManager) h.getSystemService(Context.INPUT_METHOD_SERVICE); if (keyboard != null) keyboard.hideSoftInputFromWindow(prompt.getWindowToken(), 0);
        // After the create is accepted, accepted() has already replaced project; id is taken from
        // it, the reference choice is re-bound to the new id, and continueCreatedWork uploads the
        // reference and queues generation.
        act("create", create, () -> { id = project.optString("id"); rememberReference(); page = "model"; render(); continueCreatedWork(); });
    }

    /**
     * Sends the current id and revision; once accepted, the page switches to model in place and
     * the worker status is refreshed.
     */
    private void generate() {
        act("generate", params(), () -> { page = "model"; render(); refreshWorkerState(); });
    }

    /**
     * Reads the width, thickness and material widgets directly, so it must only be called once the
     * create form is built.
     */
    private String dimensionSummary() {
        return "宽 " + n(width.getText()) + " mm · 厚 " + n(thickness.getText()) + " mm · " + material.getSelectedItem();
    }

    private void saveDraft() {
        // Works only on the create page with the form built; title is checked as a marker that all
        // the fields exist.
        if (drafts == null || !"create".equals(page) || title == null) return;
        if (dimensionsSummary != null) dimensionsSummary.setText(dimensionSummary());
        // reference_project ties the stored reference image to the work id it was picked for;
        // restoreReference uses it to keep one work's image from attaching to another.
        try { drafts.save(PrintClient.obj("title", title.getText().toString(), "prompt", prompt.getText().toString(), "width", width.getText().toString(), "second", second.getText().toString(), "thickness", thickness.getText().toString(), "type", type.getSelectedItemPosition(), "material", material.getSelectedItemPosition(), "colors", colors(), "reference", reference == null ? "" : reference.toString(), "reference_project", id)); } catch (Exception e) { say("草稿未保存，请保持本页"); }
    }

    private void watchDrafts() {
        // Text edits save through the 350 ms debounce, while spinner changes save at once.
        android.text.TextWatcher watcher = new android.text.TextWatcher() { public void beforeTextChanged(CharSequence c,int s,int n,int a) {} public void onTextChanged(CharSequence c,int s,int b,int a) { handler.removeCallbacks(saveDraftLater); handler.postDelayed(saveDraftLater, 350); } public void afterTextChanged(android.text.Editable e) {} };
        for (EditText input : new EditText[]{title, prompt, width, second, thickness}) input.addTextChangedListener(watcher);
        // Android spinners also report their initial selection after layout, so building the form
        // triggers one save as well.
        AdapterView.OnItemSelectedListener choiceListener = new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { saveDraft(); } @Override public void onNothingSelected(AdapterView<?> parent) {} };
        type.setOnItemSelectedListener(choiceListener); material.setOnItemSelectedListener(choiceListener);
    }

    /**
     * Serializes only the active slots, in slot order.
     */
    private org.json.JSONArray colors() { org.json.JSONArray result = new org.json.JSONArray(); for (int i=0;i<paletteCount;i++) result.put(palette[i]); return result; }

    /**
     * The count spinner shows paletteCount - 1 as its index, so three colours select index 2.
     * Changing the count redraws only the chip row and saves the draft.
     */
    private void drawPalette(LinearLayout parent) {
        Spinner count = choose(parent, "颜色数量", new String[]{"1色", "2色", "3色", "4色"}, paletteCount - 1);
        paletteRow = u.row(); u.add(parent, paletteRow, 52);
        count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // pos 0..3 maps to 1..4 colours.
            public void onItemSelected(AdapterView<?> spinner, View item, int pos, long id) { paletteCount = pos + 1; paletteChips(); saveDraft(); }
            public void onNothingSelected(AdapterView<?> spinner) {}
        });
        paletteChips();
    }

    /**
     * Rebuilds one chip per active slot; it does nothing when the palette row was never drawn.
     */
    private void paletteChips() {
        if (paletteRow == null) return;
        paletteRow.removeAllViews();
        for (int i = 0; i < paletteCount; i++) {
            int slot = i; TextView chip = u.text(String.valueOf(i + 1), 15, Color.parseColor(palette[i]) == Color.WHITE ? 0xFF000000 : 0xFF777777, true);
            chip.setGravity(Gravity.CENTER); chip.setBackground(u.bg(Color.parseColor(palette[i]), 20, true));
            chip.setContentDescription("颜色" + (i + 1) + " " + palette[i]);
            // Each chip opens a fixed list of colours; the pick is written into the slot captured
            // by this chip, and the chips and draft are refreshed.
            chip.setOnClickListener(v -> { String[] names = {"黑色", "白色", "粉色", "黄色", "红色", "蓝色", "绿色", "橙色", "灰色"}; String[] values = {"#181819", "#F8F7F1", "#F75180", "#FFD400", "#E53935", "#1976D2", "#43A047", "#FF6A00", "#757575"}; Dialog colorDialog = new AlertDialog.Builder(h).setTitle("选择打印颜色").setItems(names, (d, which) -> { palette[slot] = values[which]; paletteChips(); saveDraft(); }).create(); dialogs.add(colorDialog); colorDialog.show(); PageTheme.dialog(colorDialog); });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(u.d(42.0F), u.d(42.0F)); layout.rightMargin = u.d(18.0F); paletteRow.addView(chip, layout);
        }
    }

    /**
     * True only when the in-memory pending operation carries this client id and the journal either
     * agrees or holds no pending operation. A journal read failure returns false. This keeps a
     * late reply for an older operation from clearing a newer one.
     */
    private boolean ownsPending(String operationId) {
        if (pending == null || pending.optJSONObject("payload") == null || !operationId.equals(pending.optJSONObject("payload").optString("client_id"))) return false;
        try { org.json.JSONObject saved = journal.load().optJSONObject("pending"); return saved == null || (saved.optJSONObject("payload") != null && operationId.equals(saved.optJSONObject("payload").optString("client_id"))); } catch (Exception ignored) { return false; }
    }

    /**
     * Carries the project id and the revision the page was drawn from; a missing revision sends 0.
     */
    private org.json.JSONObject params() { return PrintClient.obj("id", id, "revision", project.optInt("revision")); }

    /**
     * Returns the first job of that kind in list order, or an empty object, so callers can read
     * status with optString and get "".
     */
    private org.json.JSONObject latestJob(String kind) {
        org.json.JSONArray jobs = project.optJSONArray("jobs");
        if (jobs != null) for (int i = 0; i < jobs.length(); i++) { org.json.JSONObject job = jobs.optJSONObject(i); if (job != null && kind.equals(job.optString("kind"))) return job; }
        return new org.json.JSONObject();
    }

    /**
     * The busy parameter here only selects a darker background for the user's own message; it
     * shadows the busy field and does not change it.
     */
    private LinearLayout message(String theTitle, String text, boolean busy) {
        LinearLayout layout = panel(body);
        if (busy) layout.setBackground(u.bg(0xFF3A271C, 16, false));
        panelText(layout, theTitle, text);
        u.gap(body, 12);
        return layout;
    }

    /**
     * Draws one of three layouts by stage: a queued design (progress, refresh, cancel), a draft or
     * failed design (retry and revise), or any later stage (specs, preview, downloads and
     * confirm).
     */
    private void drawModel() {
        text(project.optString("title"), 23, true);
        String prompt = doc().optString("prompt");
        if (!prompt.isEmpty()) message("你", prompt, true);
        String stage = stage();
        // The title of the waiting message follows the status of the latest generate job, so it
        // changes as the job moves from queued to running.
        if ("design_queued".equals(stage)) {
            LinearLayout waiting = message(PrintFlowPolicy.generationTitle(latestJob("generate").optString("status")),
                    "进度会自动刷新，离开后可从「作品与任务」回来继续查看。", false);
            ProgressBar progress = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(AppTheme.textColor(Ui.ACCENT)));
            // 装饰性进度条，不交给读屏器朗读。
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            u.gap(waiting, 10);
            u.add(waiting, progress, 6);
            u.gap(waiting, 10);
            renderWorkerState(waiting);
            row("检查最新进度", "获取服务端实际状态", this::load);
            row("取消本次生成", "保留作品草稿", () -> confirm("取消生成",
                    "保留作品草稿。正在执行的结果将不再写入这件作品。", () -> act("cancel_generation",
                            params(), this::load)));
            return;
        }
        // Draft and failed designs share one layout; a saved server message replaces the default
        // text when present.
        if ("design_failed".equals(stage) || "draft".equals(stage)) {
            boolean failed = "design_failed".equals(stage);
            String savedMessage = doc().optString("last_message");
            if (savedMessage.isEmpty()) savedMessage = failed ? "作品已保留，可重新提交当前设计。"
                    : "创意已保存，继续提交后会加入生成队列。";
            message(failed ? "生成遇到问题" : "创意已保存", savedMessage, false);
            row(reference == null ? "添加或更换参考图" : "更换已选参考图", "保留当前作品", () -> pick(REFERENCE_REQUEST));
            row("修改创意另做一版", "保留此作品的记录", this::reviseCreativeBrief);
            button(failed ? "重新生成" : "继续这件作品", true, this::continueCreatedWork);
            return;
        }
        boolean modelReady = "model_ready".equals(stage);
        LinearLayout details = message(modelReady ? "模型已生成，等待确认" : stageName(stage),
                "核对预览、尺寸和材质后再切片。", false);
        String sizeValue = n(doc().optString("width")) + " mm";
        // isNull is true both for a missing key and for JSON null, so the second width is shown
        // only when it has a value.
        if (!doc().isNull("second_width")) {
            sizeValue += " / " + n(doc().optString("second_width")) + " mm";
        }
        u.add(details, u.factRow("宽度", sizeValue), -2);
        u.add(details, u.factRow("厚度与材料", n(doc().optString("thickness")) + " mm · "
                + doc().optString("material")), -2);
        image(doc().optString("preview_asset", asset("preview")), 230);
        if (!asset("mesh").isEmpty()) row("查看3D模型", "旋转和缩放实物模型", () -> go("viewer", id));
        if (!asset("model").isEmpty()) row("下载3MF模型", "在切片软件查看和编辑",
                () -> download(asset("model"), "model.3mf"));
        // 只有非导入、且带设计资产的作品才能调整尺寸。
        if (!"library".equals(doc().optString("type")) && PrintFlowPolicy.mayResize(stage)
                && !doc().optString("design_asset").isEmpty()) {
            row("调整尺寸与厚度", "保留设计，重新生成这一版模型", this::resize);
        }
        if (!prompt.isEmpty()) row("修改创意另做一版", "沿用创意和制作规格，保存到新作品", this::reviseCreativeBrief);
        // model_ready needs an explicit confirm_model; once accepted, the page switches to prepare
        // in place. In other stages the button only navigates.
        if (modelReady) {
            button("确认模型并准备打印", true, () -> act("confirm_model", params(),
                    () -> { page = "prepare"; render(); }));
        } else {
            button("进入打印准备", true, () -> go("prepare", id));
        }
    }

    /**
     * Copies this work's brief into a draft keyed by the work id, then opens create with base_id
     * set so the new form reads that draft. When savedAsset rejects the id, it returns without
     * navigating.
     */
    private void reviseCreativeBrief() {
        JSONObject source = doc();
        Print3DFragment create = create("create", "");
        Bundle arguments = create.getArguments();
        // An unknown type key gives indexOf = -1, which Math.max turns into the first type; any
        // material other than PETG maps to index 0.
        int type = Arrays.asList(WORK_KEYS).indexOf(source.optString("type"));
        JSONObject creativeDraft = PrintClient.obj(
                "prompt", source.optString("prompt"),
                "type", Math.max(0, type),
                "width", source.optString("width", "120"),
                "second", source.isNull("second_width") ? "" : source.optString("second_width"),
                "thickness", source.optString("thickness", "3.2"),
                "material", "PETG".equals(source.optString("material")) ? 1 : 0,
                "colors", source.optJSONArray("colors")
        );
        if (!PrintFlowPolicy.savedAsset(id)) return;
        try {
            // 草稿为空时才写入沿用的创意。
            draftStore(id).update(current ->
                    current.length() == 0 ? creativeDraft : current);
        } catch (Exception ignored) {
            say("原作品已保留，暂时无法打开新草稿。");
            return;
        }
        // base_id is set only after the draft was written, so the create page never points at a
        // draft that failed to save.
        arguments.putString("base_id", id);
        h.show(create, true);
    }

    /**
     * Draws by stage: approved or failed slicing offers a slice action, queued slicing shows a
     * wait, any other stage before ready links to its own page, and ready shows the slice facts,
     * an export and an asynchronously loaded printer picker.
     */
    private void drawPrepare() {
        String stage = stage();
        if ("approved".equals(stage) || "slice_failed".equals(stage)) {
            boolean failed = "slice_failed".equals(stage);
            String savedMessage = doc().optString("last_message");
            message(failed ? "切片需要重试" : "模型已确认",
                    failed && !savedMessage.isEmpty() ? savedMessage :
                            "拓竹 A1 · 0.4 毫米喷嘴 · 0.12 毫米层高。切片后可检查同盘对象、时间和用料。", false);
            row("返回核对模型", "确认尺寸和外观", () -> go("model", id));
            button(failed ? "重新切片" : "生成单盘打印文件", true, () -> act("slice", params(), this::load));
            return;
        }
        if ("slice_queued".equals(stage)) {
            // Without a slice job, status is "" and the queued wording is shown.
            boolean running = "running".equals(latestJob("slice").optString("status"));
            message(running ? "正在切片" : "已加入切片队列",
                    "制作电脑会校验打印范围、耗材用量和预计耗时，进度自动更新。", false);
            button("刷新进度", false, this::load);
            return;
        }
        if (!"ready".equals(stage)) {
            row("查看当前进度", stageName(stage),
                    () -> go(PrintFlowPolicy.pageForStage(stage), id));
            return;
        }
        JSONObject work = doc();
        LinearLayout prep = panel(body);
        panelText(prep, "打印文件已就绪", "先核对切片信息，再选择打印机和实际耗材。");
        // A missing plate count displays as 1.
        u.add(prep, u.factRow("盘数", n(work.optInt("plates", 1)) + " 盘"), -2);
        // seconds is divided as a double; for example 5400 seconds shows 90 minutes, and a missing
        // value shows 0.
        u.add(prep, u.factRow("预计时间", n(work.optDouble("seconds") / 60) + " 分钟"), -2);
        u.add(prep, u.factRow("预计耗材", n(work.optDouble("grams")) + " g"), -2);
        u.gap(body, 12);
        row("导出打印文件", "已切片 3MF，可在电脑打开或交给服务商",
                () -> download(work.optString("slice_asset"), "print-ready.3mf"));
        LinearLayout controls = panel(body);
        panelText(controls, "选择设备", "通过电脑连接端发起打印。");
        // The device list is fetched on each render, apart from the load cycle and its version
        // check; the callback instead checks that the controls panel is still attached to body.
        api.call("devices", new JSONObject(), (response, error) -> {
            // 回调到达时页面可能已切换，面板不在原处则不再绘制。
            if (!current() || !"prepare".equals(page) || controls.getParent() != body) return;
            if (response == null) {
                row(controls, "刷新设备", "远程设备暂时无法读取", this::render);
                say(error);
                return;
            }
            // Local variable shadowing the devices field; the prepare picker uses only this reply.
            JSONArray devices = response.optJSONArray("items");
            if (devices == null || devices.length() == 0) {
                u.gap(controls, 10);
                row(controls, "连接打印机", "电脑连接端尚未报告远程设备", () -> go("devices", ""));
                return;
            }
            JSONArray slicedColors = work.optJSONArray("colors");
            // A print needs 1 to 4 sliced colours, since each must map to one of four tray slots;
            // anything else asks for a re-read instead of guessing.
            if (slicedColors == null || slicedColors.length() == 0 || slicedColors.length() > 4) {
                row(controls, "重新读取作品", "打印文件的耗材信息待核对", this::load);
                return;
            }
            configurePrint(controls, devices, slicedColors);
        });
    }

    /**
     * Builds the printer spinner, one slot spinner per sliced colour, and a confirmation checkbox.
     * The start button accepts the job only for an online printer, with the box ticked and all
     * colours on distinct slots.
     */
    private void configurePrint(LinearLayout controls, JSONArray devices, JSONArray slicedColors) {
        String[] names = new String[devices.length()];
        for (int index = 0; index < names.length; index++) {
            JSONObject device = devices.optJSONObject(index);
            // Offline printers stay in the list, with an offline suffix; the start button rejects
            // them later.
            names[index] = device == null ? "不可用" : device.optString("name")
                    + (device.optBoolean("online") ? " · 在线" : " · 离线");
        }
        u.gap(controls, 12);
        Spinner choice = choose(controls, "打印机", names, 0);
        Spinner[] mappings = new Spinner[slicedColors.length()];
        // 每种颜色预选的耗材槽；只有一种颜色时预选槽4。
        int[] stableSlotByColor = {0, 3, 2, 1};
        // With one colour, slot 4 is preselected; with three, the preselection is slot 1, slot 4
        // and slot 3, all distinct.
        for (int index = 0; index < mappings.length; index++) {
            mappings[index] = choose(controls, slicedColors.optString(index) + " 对应耗材槽",
                    new String[]{"槽1", "槽2", "槽3", "槽4"},
                    mappings.length == 1 ? 3 : stableSlotByColor[index]);
        }
        // The user must tick this after the last change; any printer or slot change unticks it
        // again.
        CheckBox cleared = new CheckBox(h);
        cleared.setText("打印板已清空，实际耗材与槽位选择一致");
        PageTheme.text(cleared, Ui.INK);
        u.add(controls, cleared, -2);
        // 改动任何槽位选择都要重新确认。
        for (Spinner mapping : mappings) mapping.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) { cleared.setChecked(false); }
            // Any slot change, including the initial selection report, unticks the box.
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                cleared.setChecked(false);
            }
        });
        // Choosing a printer relabels every slot spinner with that printer's reported trays; a
        // missing tray or field shows as unrecognised.
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
                cleared.setChecked(false);
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject device = devices.optJSONObject(position);
                JSONObject status = device == null ? null : device.optJSONObject("document");
                JSONArray trays = status == null ? null : status.optJSONArray("trays");
                String[] materials = new String[4];
                for (int slot = 0; slot < materials.length; slot++) {
                    JSONObject material = trays == null ? null : trays.optJSONObject(slot);
                    materials[slot] = "槽" + (slot + 1) + " · " + (material == null ? "未识别"
                            : material.optString("material", "未识别") + " · "
                            + material.optString("color", "颜色未识别"));
                }
                for (Spinner mapping : mappings) {
                    int selected = mapping.getSelectedItemPosition();
                    mapping.setAdapter(new ArrayAdapter<>(h,
                            android.R.layout.simple_spinner_dropdown_item, materials));
                    // The previous position is kept across the new adapter, clamped to 0..3 in
                    // case nothing was selected.
                    mapping.setSelection(Math.max(0, Math.min(3, selected)));
                }
                cleared.setChecked(false);
            }
        });
        // Checks run in order: printer online, box ticked, slots distinct. For example, two
        // colours both on slot 3 are rejected at the second colour.
        button("开始打印", true, () -> {
            JSONObject device = devices.optJSONObject(choice.getSelectedItemPosition());
            if (device == null || !device.optBoolean("online")) {
                say("打印机离线，请检查电脑连接端后刷新设备。");
                return;
            }
            if (!cleared.isChecked()) {
                say("请确认打印板已清空，核对实际耗材与槽位。");
                return;
            }
            // Slots are sent as 0-based indices, one per sliced colour in order, serialized as a
            // JSON string.
            JSONArray boundSlots = new JSONArray();
            HashSet<Integer> uniqueSlots = new HashSet<>();
            for (Spinner mapping : mappings) {
                int slot = mapping.getSelectedItemPosition();
                // A negative position means nothing is selected, which is rejected like a
                // duplicate.
                if (slot < 0 || !uniqueSlots.add(slot)) {
                    say("请给每种颜色选择不同的耗材槽。");
                    return;
                }
                boundSlots.put(slot);
            }
            JSONObject parameters = params();
            try {
                // plate_clear is sent only after the box was ticked.
                parameters.put("device", device.optString("id"))
                        .put("mapping", boundSlots.toString())
                        .put("plate_clear", "1");
            } catch (JSONException ignored) { say("未能准备打印设置。"); return; }
            // A second confirmation precedes the start; once accepted, the page switches to status
            // in place.
            confirm("确认启动这盘打印", "请再次确认热床周围没有异物。发送后可在任务页查看设备回执。",
                    () -> act("start", parameters, () -> { page = "status"; render(); }));
        });
    }

    /**
     * Shows print progress from the document's print_status object, plus a camera frame when a
     * start job names a device, followed by the actions allowed in the current stage.
     */
    private void drawStatus() {
        JSONObject device;
        {
            JSONObject selectedDevice = doc().optJSONObject("print_status");
            device = selectedDevice == null ? new JSONObject() : selectedDevice;
        }

        // The device comes from the first start job in list order; without one, no camera area is
        // added.
        String connector = "";
        JSONArray jobs = project.optJSONArray("jobs");
        if (jobs != null) {
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject obj = jobs.optJSONObject(i);
                if (obj != null && obj.optString("kind").equals("start")) {
                    JSONObject document = obj.optJSONObject("document");
                    if (document == null) document = new JSONObject();
                    connector = document.optString("device");
                    break;
                }
            }
        }
        if (!connector.isEmpty()) {
            ImageView camera = new ImageView(h);
            camera.setContentDescription("打印机当前画面");
            camera.setScaleType(ImageView.ScaleType.FIT_CENTER);
            u.add(body, camera, 190);
            TextView cameraState = u.readState("", 12, 0xFF909090, false);
            u.add(body, cameraState, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A single frame per render; status redraws on every load, which refreshes the frame.
            api.camera(connector, bitmap -> {
                if (!current() || !page.equals("status")) return;
                if (bitmap == null) {
                    camera.setImageDrawable(null);
                    cameraState.setText("摄像头画面暂不可用，以下显示设备状态");
                } else {
                    camera.setImageBitmap(bitmap);
                    cameraState.setText("设备画面 · 定期刷新");
                }
            });
            u.gap(body, 12);
        }
        text(stageName(stage()), 24, true);
        // updated is in seconds. If the last update was 60 seconds ago, 60 > 45 shows the stale
        // warning; a future timestamp gives a negative value, which max(0, ...) treats as fresh.
        long staleSeconds = System.currentTimeMillis() / 1000 - project.optLong("updated");
        hint(Math.max(0, staleSeconds) > 45 ? "设备状态已超过45秒未更新，请检查连接端" : "最近收到设备状态");
        // Progress, remaining time and temperatures are drawn only once the device has reported a
        // percent.
        if (device.has("percent")) {
            ProgressBar bar = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(device.optInt("percent"));
            u.add(body, bar, 8);
            text(n(device.optInt("percent")) + "%", 28, true);
            hint("剩余约 " + n(device.optInt("remaining_minutes")) + " 分钟");
            text("喷嘴 " + (device.has("nozzle") ? n(device.opt("nozzle")) + "℃" : "待报告")
                + " · 热床 " + (device.has("bed") ? n(device.opt("bed")) + "℃" : "待报告"), 14, false);
        }
        hint(doc().optString("last_message", "等待连接端报告实际状态"));
        button("刷新实时状态", false, this::load);
        if (stage().equals("printing")) button("暂停打印", false, () -> act("pause", params(), this::load));
        if (stage().equals("paused")) button("继续打印", true, () -> act("resume", params(), this::load));
        // Stop is offered while printing, while paused, and when the device receipt is uncertain,
        // and it always asks for confirmation first.
        if (stage().equals("printing") || stage().equals("paused") || stage().equals("print_unknown")) {
            button("停止打印", false, () -> confirm("停止当前打印？", "停止后本次打印无法继续。", () -> act("stop", params(), this::load)));
        }
        if (stage().equals("printed")) button("成品发布到商城", true, () -> go("publish", id));
        // Failed, cancelled or printed work can be prepared again; once accepted, the page
        // switches to prepare in place.
        if (stage().equals("print_failed") || stage().equals("cancelled") || stage().equals("printed")) {
            button("重新准备打印", false, () -> act("prepare_again", params(), () -> { page = "prepare"; render(); }));
        }
    }

    /**
     * Shows the phone's saved LAN printer, if any, then the remote devices from the last load; the
     * empty-state panel appears only after a load has finished with no devices.
     */
    private void drawDevices() {
        text("我的设备", 28, true);
        row("添加设备", "选择品牌与型号，按步骤开启局域网", () -> go("printer_brands", ""));
        // A decryption failure shows a notice and returns an empty object, so the local section is
        // skipped.
        JSONObject localPrinter = readLanSettings();
        if (localPrinter.has("serial")) {
            LinearLayout local = panel(body);
            panelText(local, "手机局域网已保存", "上次验证 " + checkedAt(localPrinter.optLong("verified_at")) + " · " + printerState(localPrinter.optJSONObject("state")));
            u.gap(body, 8);
            row("查看手机连接与状态", "可重新验证；手机连接仅用于读取状态", () -> go("settings", ""));
        }
        u.gap(body, 12);
        text("电脑连接端与远程打印", 19, true);
        if (devicesLoaded && devices.length() == 0) {
            LinearLayout empty = panel(body);
            panelText(empty, "还没有远程设备", "在电脑上配置连接端后，可查看实况并发起打印。");
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null) {
                // Each remote device opens its live page with its id.
                row(device.optString("name"), device.optBoolean("online") ? "在线 · " + printerState(device.optJSONObject("document")) : "离线 · 可查看上次状态", () -> go("device", device.optString("id")));
            }
        }
        u.gap(body, 10);
        row("连接与故障排查", "手机校验、电脑连接端、耗材和状态判断", () -> go("help", ""));
        row("刷新远程设备", "获取连接端最近报告", this::load);
    }

    /**
     * Takes milliseconds; zero or negative means never verified. The format uses a fixed zone, so
     * the shown time does not depend on the phone's zone setting.
     */
    private String checkedAt(long timestamp) {
        if (timestamp <= 0) return "暂无";
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(timestamp));
    }

    /**
     * Reads gcode_state, falling back to state. Several spellings map to one label, null gives the
     * no-state label, and any unknown value gives the generic received label.
     */
    private String printerState(JSONObject state) {
        if (state == null) return "暂无设备状态";
        String raw = state.optString("gcode_state", state.optString("state", ""));
        switch (raw) {
            case "complete":
            case "FINISHED":
            case "FINISH":
                return "打印完成";
            case "RUNNING":
            case "PRINTING":
            case "printing":
                return "打印中";
            case "PAUSED":
            case "PAUSE":
            case "paused":
                return "已暂停";
            case "FAILED":
            case "ERROR":
            case "error":
                return "打印异常";
            case "IDLE":
            case "READY":
            case "standby":
                return "待机";
            default:
                return "已收到设备报告";
        }
    }

    private void drawPrinterBrands() {
        text("添加打印机", 28, true);
        hint("先选品牌，再核对机身上的型号。");
        for (int i = 0; i < PrinterLanGuide.GUIDES.size(); i++) {
            PrinterLanGuide guide = PrinterLanGuide.GUIDES.get(i);
            // The guide index becomes the page id; drawPrinterGuide parses it back with fromIndex.
            String target = Integer.toString(i);
            row(guide.brand, guide.models, () -> go("printer_guide", target));
        }
    }

    /**
     * An index that is out of range or not a number gives null, and only a reselect row is shown.
     */
    private void drawPrinterGuide() {
        PrinterLanGuide guide = PrinterLanGuide.fromIndex(id);
        if (guide == null) {
            row("重新选择机型", "查看支持的品牌和系列", () -> go("printer_brands", ""));
            return;
        }
        text(guide.brand, 27, true);
        hint(guide.models);
        panelText(panel(body), "1. 手机和打印机接入同一路由器", "打印机可以用网线连接。访客网络可能隔离两台设备。");
        u.gap(body, 10);
        panelText(panel(body), "2. 按机型设置打印机", guide.setup);
        u.gap(body, 10);
        // The final step's wording and the action offered are chosen by matching the brand string;
        // guides with native verification go to settings, and others open lan_api with a protocol
        // enum name as the id.
        panelText(panel(body), "3. 核对连接结果", guide.nativeVerification
                ? "填写设备 IP、序列号和局域网访问码。热爱只读取打印状态来验证设备。"
                : guide.brand.endsWith("Fluidd") || guide.brand.contains("Elegoo")
                        || guide.brand.startsWith("Klipper") || guide.brand.contains("Prusa")
                        ? "先确认设备已启用对应的本地 API，再验证能否读取实时状态。"
                        : "按官方步骤连接，或使用对应机型的离线导出。此机型的热爱直连尚未验证。");
        u.gap(body, 10);
        row("查看厂商说明", guide.brand, () -> openPrintLink(guide.helpUrl));
        if (guide.nativeVerification) {
            button("填写资料并验证", true, () -> go("settings", ""));
        } else if (guide.brand.endsWith("Fluidd") || guide.brand.contains("Elegoo")) {
            button("验证 Moonraker 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.MOONRAKER.name()));
        } else if (guide.brand.contains("Prusa")) {
            button("验证 PrusaLink 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.PRUSALINK.name()));
        } else if (guide.brand.startsWith("Klipper")) {
            row("验证 Moonraker", "读取设备和打印状态", () -> go("lan_api", LanApiPrinter.Protocol.MOONRAKER.name()));
            button("验证 OctoPrint 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.OCTOPRINT.name()));
        }
    }

    /**
     * The id must be a protocol enum name; any other value shows a notice and draws nothing else.
     * The form verifies one device over its local HTTP API on a background thread and shows the
     * reported state.
     */
    private void drawLanApiGuide() {
        LanApiPrinter.Protocol protocol;
        try {
            protocol = LanApiPrinter.Protocol.valueOf(id);
        } catch (IllegalArgumentException ignored) {
            say("请重新选择连接方式。");
            return;
        }
        boolean prusa = protocol == LanApiPrinter.Protocol.PRUSALINK;
        text(prusa ? "PrusaLink" : protocol == LanApiPrinter.Protocol.MOONRAKER ? "Moonraker" : "OctoPrint", 26, true);
        hint("让手机和连接端接入同一路由器，再填入设备提供的地址。");
        LinearLayout form = panel(body);
        EditText address = field(form, "设备或连接端的 IP", "", false, false);
        address.setHint("例如 192.168.1.35");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = field(form, "本地 API 端口", Integer.toString(protocol.defaultPort), false, true);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Network discovery is offered for every protocol except the one that signs in with a
        // username.
        if (!prusa) {
            Button discover = u.button("搜索同网设备", false, () -> findLanPrinter(protocol, address, port));
            u.add(form, discover, 48);
            u.gap(form, 8);
        }
        // A username field exists only for that protocol; otherwise an empty username is sent.
        EditText username = prusa ? field(form, "PrusaLink 用户名", "", false, false) : null;
        String credentialLabel = prusa ? "PrusaLink 密码" : "如设备要求，填入本地接口密钥";
        EditText credential = u.field(credentialLabel, true, false);
        credential.setContentDescription(credentialLabel);
        u.add(form, credential, LinearLayout.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);
        hint(prusa ? "使用打印机提供的凭证，通过 PrusaLink 本地认证读取设备状态。凭证不保存在手机。"
                : "验证仅在当前同一网段读取。此类设备使用本地 HTTP，密钥仅发送到此地址，验证后不保存在手机。");
        TextView result = u.text("", 14, 0xffd6d6d6, false);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        u.add(body, result, LinearLayout.LayoutParams.WRAP_CONTENT);
        button("验证设备并读取状态", true, () -> {
            int devicePort;
            try {
                devicePort = Integer.parseInt(port.getText().toString().trim());
            } catch (NumberFormatException error) {
                say("请输入有效的本地 API 端口。");
                return;
            }
            String devHost = address.getText().toString().trim();
            String devUser = username == null ? "" : username.getText().toString().trim();
            String devSecret = credential.getText().toString();
            // The secret is trimmed except for the username-based protocol, where the password is
            // sent exactly as typed.
            if (!prusa) devSecret = devSecret.trim();
            // Discovery is stopped first so its callback cannot overwrite the address while
            // verification runs.
            closeLanDiscovery();
            Context appContext = h.getApplicationContext();
            // busy disables the actions for the whole background call; both the success and
            // failure posts reset it.
            busy = true;
            syncActions();
            result.setText("");
            say("正在读取设备状态…");
            String finalUsername = devUser;
            String finalCredential = devSecret;
            // The check does network I/O, so it runs on a named thread and posts results to the
            // main handler, where they are dropped if the fragment is no longer current.
            new Thread(() -> {
                try {
                    JSONObject state = LanApiPrinter.verify(appContext, protocol, devHost, devicePort, finalUsername, finalCredential);
                    handler.post(() -> {
                        if (!current()) return;
                        busy = false;
                        syncActions();
                        say("");
                        StringBuilder detail = new StringBuilder("已连接 · ").append(printerState(state));
                        if (state.has("percent")) detail.append(" · ").append(n(state.opt("percent"))).append("%");
                        if (state.has("nozzle")) detail.append("\n喷嘴 ").append(n(state.opt("nozzle"))).append(" °C");
                        if (state.has("bed")) detail.append("\n热床 ").append(n(state.opt("bed"))).append(" °C");
                        detail.append("\n发送任务、控制和摄像头仍需通过对应的打印工具。");
                        result.setText(detail.toString());
                    });
                } catch (Exception error) {
                    // Only the message of a plain IOException is shown; socket errors, timeouts
                    // and other exceptions get the generic hint about network, port and
                    // permissions.
                    String message = error instanceof IOException && !(error instanceof SocketException) && !(error instanceof SocketTimeoutException)
                            ? error.getMessage()
                            : null;
                    handler.post(() -> {
                        if (!current()) return;
                        busy = false;
                        syncActions();
                        say(message == null ? "未收到设备状态，请核对同网、端口和接口权限。" : message);
                    });
                }
            }, "printer-local-api-read").start();
        });
    }
    private static final int DEVICE_CAMERA_HEIGHT_DP = 220;

    /**
     * Runs at most one discovery at a time, and not while busy. One protocol maps to its own
     * DNS-SD service type; every other protocol searches the second type.
     */
    private void findLanPrinter(LanApiPrinter.Protocol protocol, EditText printerIp, EditText port) {
        if (!current() || busy || printerDiscovery != null) return;
        String type = protocol == LanApiPrinter.Protocol.MOONRAKER
                ? "_moonraker._tcp." : "_octoprint._tcp.";
        say("正在搜索已开启局域网发现的设备…");
        printerDiscovery = new PrinterDiscovery(h.getApplicationContext(), type,
                printers -> {
                    // Cleared before the checks below so a new search can start even when this
                    // result is dropped.
                    printerDiscovery = null;
                    // The result is ignored if the fragment is paused or busy, or if a render
                    // detached the address field it would fill.
                    if (!current() || busy || !isResumed()
                            || !printerIp.isAttachedToWindow()) return;
                    if (printers.isEmpty()) {
                        say("没有搜到设备。可以在打印机网络设置查看地址后手动填写。");
                        return;
                    }
                    // Each label joins the service name and host address, in the same order as the
                    // list, so the picked index maps straight back.
                    String[] labels = new String[printers.size()];
                    for (int i = 0; i < labels.length; i++) {
                        NsdServiceInfo found = printers.get(i);
                        labels[i] = found.getServiceName() + " · "
                                + found.getHost().getHostAddress();
                    }
                    say("");
                    Dialog picker = new AlertDialog.Builder(h)
                            .setTitle("选择同网设备")
                            .setItems(labels, (dialog, selected) -> {
                                // The fields are checked again at pick time, since the dialog can
                                // outlive the form.
                                if (!current() || !printerIp.isAttachedToWindow()) return;
                                NsdServiceInfo found = printers.get(selected);
                                printerIp.setText(found.getHost().getHostAddress());
                                port.setText(Integer.toString(found.getPort()));
                                say("已找到设备地址。请核对凭证，再验证连接。");
                            })
                            .setNegativeButton("返回", null)
                            .create();
                    dialogs.add(picker);
                    picker.show();
                    PageTheme.dialog(picker);
                });
    }

    /**
     * Does nothing when no search is running; called before a verification, on pause and on
     * destroy.
     */
    private void closeLanDiscovery() {
        if (printerDiscovery == null) return;
        printerDiscovery.close();
        printerDiscovery = null;
    }

    /**
     * Opens the link through a chooser; without any app that can handle it, a notice is shown
     * instead.
     */
    private void openPrintLink(String link) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(Intent.createChooser(open, "打开连接教程"));
        } catch (ActivityNotFoundException e) {
            say("没有可打开此链接的应用。");
        }
    }

    /**
     * The form is prefilled from the stored settings except the access code, which is never shown.
     * Leaving the code empty reuses the saved one for the same serial (see verifyPrinter).
     */
    private void drawPrinterSettings() {
        JSONObject stored = readLanSettings();

        LinearLayout connection = panel(body);
        panelText(connection, "连接同一局域网",
                "在拓竹打印机的网络设置中开启 LAN 模式，查看设备 IP、序列号和 8 位 LAN 访问码。");
        // The verified section appears only after a successful check recorded a positive
        // timestamp.
        if (stored.optLong("verified_at") > 0) {
            u.gap(connection, 12);
            u.add(connection, u.text(
                    "设备识别与监控已验证 · " + checkedAt(stored.optLong("verified_at")),
                    13, Ui.INK, true), ViewGroup.LayoutParams.WRAP_CONTENT);
            u.add(connection, u.text("上次状态：" + printerState(stored.optJSONObject("state"))
                            + "\n传输、暂停和摄像头通过电脑连接端分别核对。",
                    13, Ui.MUTED, false), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        u.gap(body, 12);

        LinearLayout form = panel(body);
        EditText printerIp = field(form, "打印机局域网 IP", stored.optString("ip"), false, false);
        printerIp.setHint("例如 192.168.1.20");
        printerIp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText serial = field(form, "打印机序列号", stored.optString("serial"), false, false);
        serial.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        u.add(form, u.text("打印机 LAN 访问码", 14, Ui.INK, true),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(form, 6);
        // The hint tells whether an empty field will reuse a saved code.
        EditText accessCode = u.field(stored.has("access_code")
                ? "留空使用已保存访问码" : "输入打印机屏幕上的 8 位访问码", true, false);
        accessCode.setContentDescription("打印机 LAN 访问码");
        // Input is capped at 8 characters; LanPrinter.validate checks the format.
        accessCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        u.add(form, accessCode, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(form, 12);
        u.add(form, u.text("仅在手机加密保存。连接验证只读取设备状态。",
                        13, Ui.MUTED, false),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        u.gap(body, 12);
        row("找不到 LAN 访问码？", "查看设备设置和连接步骤", () -> go("help", ""));
        button("验证连接并保存", true, () -> verifyPrinter(stored, printerIp, serial, accessCode));
        // Removal is offered only when a serial is stored; on success the page redraws without it.
        if (stored.has("serial")) {
            button("移除本机连接设置", false,
                    () -> confirm("移除本机设置？",
                            "移除手机保存的设备连接信息。现有打印任务可继续。",
                            () -> {
                                try {
                                    LanPrinter.clear(h, owner.stamp.uid);
                                    render();
                                    say("本机连接信息已移除。");
                                } catch (Exception e) {
                                    say("未能移除，请重试。");
                                }
                            }));
        }
    }

    /**
     * Any load failure, including decryption, yields an empty object, so the form starts blank.
     */
    private JSONObject readLanSettings() {
        try {
            return LanPrinter.load(h, owner.stamp.uid);
        } catch (Exception e) {
            say("原设置无法解密，请重新填写。");
            return new JSONObject();
        }
    }

    /**
     * Checks the input, copies the stored certificate fingerprint only for the same serial, then
     * verifies on a background thread and saves on the main thread.
     */
    private void verifyPrinter(JSONObject stored, EditText printerIp, EditText serial,
            EditText accessCode) {
        String ip = printerIp.getText().toString().trim();
        String printerSerial = serial.getText().toString().trim();
        String code = accessCode.getText().toString().trim();
        boolean sameSerial = printerSerial.equals(stored.optString("serial"));
        // An empty code keeps the saved one, but only for the same printer
        if (code.isEmpty() && sameSerial) code = stored.optString("access_code");
        try {
            LanPrinter.validate(ip, printerSerial, code);
        } catch (IllegalArgumentException e) {
            say(e.getMessage());
            return;
        }
        // The candidate holds the code as entered or reused; nothing is saved until verify
        // returns.
        JSONObject candidate = PrintClient.obj("ip", ip, "serial", printerSerial,
                "access_code", code);
        try {
            // A fingerprint belongs to one printer, so a new serial starts without one.
            if (sameSerial && !stored.optString("fingerprint").isEmpty()) {
                candidate.put("fingerprint", stored.optString("fingerprint"));
            }
        } catch (JSONException e) {
            say("无法读取设备证书记录。");
            return;
        }
        busy = true;
        syncActions();
        say("正在验证打印机连接…");
        new Thread(() -> {
            try {
                JSONObject verified = LanPrinter.verify(candidate);
                // On success render redraws the buttons from busy = false, so syncActions is
                // needed only on the save-failure path.
                handler.post(() -> {
                    if (!current()) return;
                    busy = false;
                    try {
                        LanPrinter.save(h, owner.stamp.uid, verified);
                        render();
                        say("已连接并保存 · "
                                + printerState(verified.optJSONObject("state")));
                    } catch (Exception e) {
                        syncActions();
                        say("已收到设备报告，保存设置失败，请重试。");
                    }
                });
            } catch (Exception e) {
                // These exception types carry messages meant for the user; everything else shows a
                // generic network hint.
                String message = e instanceof SecurityException
                        || e instanceof IllegalArgumentException
                        || e instanceof LanPrinter.VerificationFailure
                        ? e.getMessage()
                        : "未连接到打印机，请确认设备在线、手机在同一局域网，并核对 IP、序列号和 LAN 访问码。";
                handler.post(() -> {
                    if (!current()) return;
                    busy = false;
                    syncActions();
                    say(message);
                });
            }
        }, "printer-lan-check").start();
    }

    /**
     * Dialog for a remote device; the neutral button revokes the binding by the device's peer
     * value after confirmation and reloads once accepted.
     */
    private void showDeviceDialog(JSONObject device, String message) {
        Dialog sheet = new AlertDialog.Builder(h)
                .setTitle(device.optString("name"))
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .setNegativeButton("连接教程", (dialog, which) -> go("help", ""))
                .setNeutralButton("解除绑定", (dialog, which) -> confirm("解除这台连接端的绑定？",
                        "解除后无法从本账号控制它；不会停止打印机当前正在执行的任务。",
                        () -> act("revoke", PrintClient.obj("peer",
                                device.optString("peer")), this::load)))
                .create();
        dialogs.add(sheet);
        sheet.show();
        PageTheme.dialog(sheet);
    }

    /**
     * Builds the live views once per render; updateDeviceLive fills them, and load refreshes them
     * in place while liveCamera is set.
     */
    private void drawDeviceLive() {
        // Until load finds the device, only an empty panel is drawn and liveCamera stays null.
        if (!currentDevice.has("id")) {
            LinearLayout empty = panel(body);
            panelText(empty, "设备实况", "连接端的状态和耗材信息会显示在这里。");
            return;
        }
        text(currentDevice.optString("name"), 23, true);
        deviceOnline = u.text("", 13, Ui.MUTED, false);
        u.add(body, deviceOnline, ViewGroup.LayoutParams.WRAP_CONTENT);
        liveCamera = new ImageView(h);
        liveCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
        liveCamera.setContentDescription("当前打印机画面");
        u.add(body, liveCamera, DEVICE_CAMERA_HEIGHT_DP);
        cameraNote = u.readState("", 13, Ui.MUTED, false);
        u.add(body, cameraNote, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);

        LinearLayout panel = panel(body);
        deviceStatus = u.text("", 21, Ui.INK, true);
        u.add(panel, deviceStatus, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 10);
        deviceProgress = new ProgressBar(h, null,
                android.R.attr.progressBarStyleHorizontal);
        deviceProgress.setMax(100);
        deviceProgress.setContentDescription("打印进度");
        deviceProgress.setProgressTintList(ColorStateList.valueOf(
                PageTheme.ink(Ui.ACCENT)));
        u.add(panel, deviceProgress, 10);
        u.gap(panel, 7);
        deviceRemaining = u.text("", 13, Ui.MUTED, false);
        u.add(panel, deviceRemaining, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 16);
        deviceTemps = u.text("", 15, Ui.INK, false);
        u.add(panel, deviceTemps, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 10);
        deviceLayers = u.text("", 13, Ui.MUTED, false);
        u.add(panel, deviceLayers, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);
        row("打印队列", "进入正在运行的任务进行暂停、恢复或停止", () -> go("history", ""));
        row("连接信息与解绑", "查看耗材和设备报告", () -> deviceDetails(currentDevice));
        button("刷新实况", false, this::load);
        updateDeviceLive();
    }

    /**
     * Copies currentDevice into the live views and, while online, requests one camera frame at a
     * time.
     */
    private void updateDeviceLive() {
        JSONObject doc = currentDevice.optJSONObject("document");
        if (doc == null) doc = new JSONObject();
        deviceOnline.setText(currentDevice.optBoolean("online")
                ? "连接端在线" : "连接端离线，以下是上次状态");
        // A missing percent gives -1 and hides the bar; out-of-range values such as 120 hide it as
        // well.
        int pct = doc.optInt("percent", -1);
        deviceProgress.setVisibility(pct >= 0 && pct <= 100 ? View.VISIBLE : View.GONE);
        if (pct >= 0 && pct <= 100) deviceProgress.setProgress(pct);
        deviceStatus.setText(printerState(doc)
                + (pct >= 0 && pct <= 100 ? " · " + n(pct) + "%" : ""));
        deviceRemaining.setText(doc.has("remaining_minutes")
                ? "预计剩余 " + n(doc.optInt("remaining_minutes")) + " 分钟"
                : "");
        deviceTemps.setText("喷嘴 " + (doc.has("nozzle")
                ? n(doc.opt("nozzle")) + "℃" : "待报告")
                + " · 热床 " + (doc.has("bed") ? n(doc.opt("bed")) + "℃" : "待报告"));
        deviceLayers.setText(doc.has("total_layers")
                ? "层数 " + n(doc.optInt("layer")) + " / "
                + n(doc.optInt("total_layers")) : "");
        // Offline devices clear the image and skip the camera request.
        if (!currentDevice.optBoolean("online")) {
            liveCamera.setImageDrawable(null);
            cameraNote.setText("连接端离线，设备画面已暂停");
        } else if (!cameraBusy) {
            // cameraBusy limits this to one request in flight, even when polls arrive faster than
            // frames.
            cameraBusy = true;
            ImageView view = liveCamera;
            TextView note = cameraNote;
            api.camera(id, image -> {
                cameraBusy = false;
                // Drop frames that arrive after the page or the view has changed
                if (!current() || !"device".equals(page)
                        || liveCamera != view || !currentDevice.optBoolean("online")) {
                    // A dropped frame is never displayed, so its bitmap is recycled here.
                    if (image != null) image.recycle();
                    return;
                }
                view.setImageBitmap(image);
                note.setText(image == null ? "摄像头画面暂不可用" : "设备实况 · 定期刷新");
            });
        }
    }

    /**
     * Lists the last report's state and each tray's material and colour, then opens the device
     * dialog with that text.
     */
    private void deviceDetails(JSONObject device) {
        JSONObject report = device.optJSONObject("document");
        StringBuilder meters = new StringBuilder(device.optBoolean("online")
                ? "设备在线\n" : "设备离线，以下为上次报告\n");
        if (report != null) {
            meters.append("状态：").append(report.optString("state")).append("\n");
            JSONArray trays = report.optJSONArray("trays");
            if (trays != null) {
                for (int i = 0; i < trays.length(); i++) {
                    JSONObject tray = trays.optJSONObject(i);
                    meters.append("槽").append(i + 1).append("：")
                            .append(tray == null ? "未识别"
                                    : tray.optString("material") + " "
                                    + tray.optString("color"))
                            .append("\n");
                }
            }
        }
        showDeviceDialog(device, meters.append(
                "\n实际颜色与机器记录不符时，在电脑连接端校正，再重新映射打印耗材。")
                .toString());
    }

    /**
     * Before the print is confirmed done, only a link to status is shown. Afterwards the photo
     * picker opens with request code 8102, which onActivityResult turns into a mall upload and a
     * draft product.
     */
    private void drawPublish() {
        if (!stage().equals("printed")) {
            hint("设备确认打印完成后，可上传成品实拍并发布。");
            button("查看打印状态", true, () -> go("status", id));
            return;
        }
        hint("上传真实成品照片，商品名称、材料和尺寸将带入商城。售价、库存、运费由你确认后发布。");
        button("添加成品实拍并去商城", true, () -> pick(8102));
        row("查看原始生产文件", "保留这版设计与打印依据",
                () -> download(asset("model"), "production-model.3mf"));
    }

    /**
     * Dialog prefilled from the document; the values are sent as typed with the id and revision,
     * and load runs once the resize is accepted.
     */
    private void resize() {
        LinearLayout layout = u.col();
        layout.setPadding(u.d(20.0F), u.d(8.0F), u.d(20.0F), u.d(8.0F));
        EditText width = u.field("宽度 mm", false, false), width2 = u.field("第二件宽度（可不填）", false, false),
                thick = u.field("厚度 mm", false, false);
        width.setText(doc().optString("width"));
        width2.setText(doc().isNull("second_width") ? "" : doc().optString("second_width"));
        thick.setText(doc().optString("thickness"));
        for (EditText e : new EditText[]{width, width2, thick}) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            u.add(layout, e, 52);
            u.gap(layout, 10);
        }
        AlertDialog dialog = new AlertDialog.Builder(h).setTitle("调整尺寸").setView(layout)
                .setNegativeButton("返回", null)
                .setPositiveButton("重新生成模型", (d, i) -> {
                    JSONObject p = params();
                    try {
                        p.put("width", width.getText().toString());
                        p.put("second_width", width2.getText().toString());
                        p.put("thickness", thick.getText().toString());
                    } catch (JSONException ignored) {
                    }
                    // A failed put leaves out that field, and the request is still sent.
                    act("resize", p, this::load);
                }).create();
        dialogs.add(dialog);
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /** Loads the model's cover photo into the view; photos that arrive after the page changed are recycled. */
    private void loadLibraryCover(JSONObject item, ImageView art) {
        String modelId = item.optString("id");
        api.libraryPhoto(modelId, value -> {
            // A null photo leaves the card's placeholder background in place.
            if (!current() || value == null) {
                if (value != null) {
                    value.recycle();
                }
                return;
            }
            art.setImageBitmap(value);
        });
    }

    /**
     * null means the list is still loading and an empty list means no match; otherwise cards are
     * laid out two per row.
     */
    private void drawModelGrid(JSONArray items) {
        if (items == null) {
            hint("正在读取模型目录…");
            return;
        }
        if (items.length() == 0) {
            hint("没有找到匹配模型，试试其他关键词。");
            return;
        }
        // For example, five items give rows at i = 0, 2 and 4; the last row's second slot (index
        // 5) is null.
        for (int i = 0; i < items.length(); i += 2) {
            // Two cards per row, aligned to the top.
            LinearLayout pair = u.row();
            pair.setGravity(Gravity.TOP);
            for (int j = 0; j < 2; j++) {
                JSONObject item = items.optJSONObject(i + j);
                LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(0, -2, 1.0F);
                width.leftMargin = j == 0 ? 0 : u.d(5.0F);
                width.rightMargin = j == 0 ? u.d(5.0F) : 0;
                // The empty slot gets a blank view with the same weight, so a lone last card keeps
                // half the width.
                if (item == null) {
                    pair.addView(new View(h), width);
                    continue;
                }
                LinearLayout card = u.col();
                u.touch(card, 0xff181818, 14);
                card.setClipToOutline(true);
                card.setContentDescription(item.optString("title") + "，免费模型");
                card.setOnClickListener(v -> {
                    if (current() && !busy) {
                        go("catalog_item", item.optString("id"));
                    }
                });
                ImageView art = new ImageView(h);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setBackgroundColor(PageTheme.surface(0xff242424));
                // The left card's image is taller than the right one's (144 against 132), so the
                // two columns are staggered.
                u.add(card, art, j == 0 ? 144 : 132);
                loadLibraryCover(item, art);
                LinearLayout text = u.col();
                text.setPadding(u.d(10.0F), u.d(9.0F), u.d(10.0F), u.d(11.0F));
                u.add(text, u.text(item.optString("title"), 15, 0xffd6d6d6, true), -2);
                u.gap(text, 5);
                u.add(
                        text, u.text("免费 STL · " + item.optString("category"), 12, 0xff909090, false), -2);
                u.add(card, text, -2);
                pair.addView(card, width);
            }
            u.add(body, pair, -2);
            u.gap(body, 10);
        }
    }

    /**
     * Previous appears only past the first page and never goes below 0, so an offset of 24 goes
     * back to 0. Next appears only while the reply reports has_more. Both reload without a render;
     * the library reply redraws.
     */
    private void libraryPagination() {
        if (libraryOffset > 0) {
            button("上一页", false, () -> {
                libraryOffset = Math.max(0, libraryOffset - 24);
                load();
            });
        }
        if (library.optBoolean("has_more")) {
            button("下一页", false, () -> {
                libraryOffset += 24;
                load();
            });
        }
    }

    /**
     * The item page prefers the local catalog entry over the server item, and shows a loading hint
     * until either exists. The list page draws the search form, the grid and paging.
     */
    private void drawLibrary() {
        if (page.equals("catalog_item")) {
            JSONObject catalogItem = PrintStudioCatalog.item(id);
            JSONObject item = catalogItem != null ? catalogItem : library.optJSONObject("item");
            if (item == null) {
                hint("正在读取模型…");
                return;
            }
            text(item.optString("title"), 26, true);
            hint(item.optString("author") + " · " + item.optString("license"));
            ImageView art = new ImageView(h);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setContentDescription(item.optString("title") + "模型渲染");
            art.setBackground(u.bg(0xff242424, 14, false));
            u.add(body, art, 238);
            loadLibraryCover(item, art);
            u.gap(body, 12);
            // For example [60, 40, 12] shows as "60 × 40 × 12 mm"; without dimensions the size
            // line is empty.
            JSONArray dimensions = item.optJSONArray("dimensions_mm");
            String size = dimensions == null
                    ? ""
                    : "尺寸约 "
                            + n(dimensions.opt(0))
                            + " × "
                            + n(dimensions.opt(1))
                            + " × "
                            + n(dimensions.opt(2))
                            + " mm";
            panelText(
                    panel(body),
                    "模型说明",
                    size
                            + "\n"
                            + (item.optBoolean("supports")
                                    ? "原切片启用了支撑。"
                                    : "原始朝向无需支撑，换设备后请重新核对。"));
            u.gap(body, 8);
            hint("模型已经过几何检查。实物效果以机型、耗材和切片参数为准。");
            // The label follows the stored favorite state; toggling redraws the page.
            row(
                    favoriteIds().contains(id) ? "取消收藏" : "收藏模型",
                    "在「我的工作台」查看",
                    () -> toggleFavorite(id));
            row(
                    "查看原作者与授权",
                    "Emergent Mind Labs 的模型集合",
                    () -> openPrintLink("https://www.emergentmind.com/3d-models"));
            row("下载 STL", "保存原始模型到手机", () -> downloadCatalog(id));
            // use_library creates a work from this model; accepted() stores the returned project,
            // so id is read from it before the page switches to model.
            button("准备打印", true, () -> act("use_library",
                    PrintClient.obj("library_id", item.optString("id")), () -> {
                        id = project.optString("id");
                        page = "model";
                        render();
                    }));
            return;
        }
        text("全部免费模型", 25, true);
        EditText search = u.field("搜索模型", false, false);
        search.setText(libraryQuery);
        u.add(body, search, 48);
        // Categories come from the last server reply, with "all" prepended at position 0, which
        // sends an empty category.
        JSONArray source = library.optJSONArray("categories");
        List<String> categories = new ArrayList<>();
        categories.add("全部分类");
        if (source != null)
            for (int i = 0; i < source.length(); i++) categories.add(source.optString(i));
        Spinner category = new Spinner(h);
        category.setAdapter(new ArrayAdapter<>(h, android.R.layout.simple_spinner_dropdown_item, categories));
        // An unknown saved category gives indexOf = -1, which selects "all".
        category.setSelection(Math.max(0, categories.indexOf(libraryCategory)));
        category.setContentDescription("模型分类");
        u.add(body, category, 48);
        Button searchButton = u.button("搜索", false, () -> {
            libraryQuery = search.getText().toString().trim();
            // The search button reads both inputs at tap time and starts again from offset 0.
            libraryCategory = category.getSelectedItemPosition() == 0 ? "" : category.getSelectedItem().toString();
            libraryOffset = 0;
            load();
        });
        u.add(body, searchButton, 44);
        rule();
        drawModelGrid(library.optJSONArray("items"));
        libraryPagination();
    }

    /** Asks the user where to save the catalog model's STL file. */
    private void downloadCatalog(String modelId) {
        // The id is checked before the picker opens, so the result handler for code 8104 receives
        // only accepted ids.
        if (!PrintStudioCatalog.validModelId(modelId)) {
            say("当前模型文件暂不可用。");
            return;
        }
        // Kept in downloadAsset, which is also saved with instance state, so the 8104 result knows
        // which model to write.
        downloadAsset = modelId;
        startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/octet-stream")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "miretia-" + modelId + ".stl"),
                8104);
    }

    /** Help page: collapsible lessons from idea to finished product, the first one expanded. */
    private void drawHelp() {
        text("从创意到成品", 23, true);
        lesson(
                "创作与模型确认",
                "先在新建创作描述用途、文字和外形，按需上传参考图。尺寸与颜色可展开修改。提交后在「作品与任务」查看排队、生成及结果。模型完成后旋转预览，核对尺寸、壁厚与使用方式。",
                true);
        lesson(
                "手机连接拓竹打印机",
                "在打印机网络设置打开 LAN 模式，找到局域网 IP、序列号和 8 位访问码。手机连同一局域网，在「打印机与连接端」填入信息并验证。路由器重新分配 IP 时，可更新地址再重试。",
                false);
        lesson(
                "电脑连接端与耗材",
                "在电脑安装热爱 3D 打印连接端，保持电脑在线并连接打印机所在局域网。在连接端输入设备信息，按需要完成设备侧授权。切片使用拓竹 A1 和 0.4 毫米喷嘴。确认 AMS Lite 实物材料及颜色后再选择相应槽位。",
                false);
        lesson(
                "单盘切片与启动",
                "确认模型后生成单盘打印文件。查看同盘对象、时间与耗材用量。选在线打印机，核对实际槽位，清空打印板并确认周边安全后再开始。也可导出已切片 3MF，交给服务商核对。",
                false);
        lesson(
                "查看任务与处理故障",
                "查看连接端最新报告。出现回执待核对时先看打印机本机状态，避免重复开印。断线后连接端恢复报告即可继续查看，摄像头没有画面时仍可查看状态。",
                false);
        lesson(
                "成品发布与材料",
                "确认打印完成后拍摄真实成品，核对材料、尺寸、价格和库存再发布。PLA 适合多数室内摆件。选择有耐热或耐候要求的材料前，先确认设备能力与实测表现。",
                false);
        row("下载 Windows 连接端", "官方安装包与使用说明", this::openConnectorDownload);
        row("去连接打印机", "查看品牌步骤和验证方式", () -> go("printer_brands", ""));
    }

    /**
     * Adds a card whose heading shows or hides its text on tap.
     */
    private void lesson(String title, String body_text, boolean initiallyExpanded) {
        LinearLayout card = panel(body);
        TextView body_view = u.text(body_text, 14, 0xff909090, false);
        body_view.setVisibility(initiallyExpanded ? View.VISIBLE : View.GONE);
        TextView heading = u.text(title, 16, 0xffd6d6d6, true);
        heading.setMinHeight(u.d(48.0F));
        heading.setGravity(Gravity.CENTER_VERTICAL);
        u.touch(heading, 0, 8);
        // TalkBack reads the expanded or collapsed state.
        heading.setContentDescription(title + (initiallyExpanded ? "，已展开" : "，已折叠"));
        // The new state is read from the body's current visibility, so each tap toggles regardless
        // of the initial value.
        heading.setOnClickListener(v -> {
            boolean nextOpen = body_view.getVisibility() != View.VISIBLE;
            body_view.setVisibility(nextOpen ? View.VISIBLE : View.GONE);
            heading.setContentDescription(title + (nextOpen ? "，已展开" : "，已折叠"));
        });
        u.add(card, heading, -2);
        u.add(card, body_view, -2);
        u.gap(body, 10);
    }
    /** 错误文本以此前缀标记本地失败。 */
    private static final String ERR = "\u001f";
    /**
     * Delay before the first poll tick after each resume.
     */
    private static final int RECOVERY_WAIT_MS = 6000;
    /**
     * Request codes checked in onActivityResult; the file-save and mall-photo requests use literal
     * codes inline.
     */
    private static final int REFERENCE_REQUEST = 8101;
    private static final int MODEL_REQUEST = 8105;

    /**
     * Height given to the mesh frame and to the preview view that replaces its loading text.
     */
    private static final int MESH_VIEW_HEIGHT = 360;

    /**
     * Re-applies busy and pending to every tagged action. button() always adds to footer or body
     * directly, so scanning their direct children reaches each tagged button.
     */
    private void syncActions() {
        if (footer == null) return;
        for (LinearLayout layout : new LinearLayout[]{footer, body}) {
            for (int index = 0; index < layout.getChildCount(); index++) {
                View view = layout.getChildAt(index);
                if ("print-action".equals(view.getTag())) view.setEnabled(!busy && pending == null);
            }
        }
        // The recovery button ignores pending, since it exists only to resend the pending
        // operation.
        if (recoveryAction != null) recoveryAction.setEnabled(!busy);
    }

    /**
     * Merges the reference and its work id into the stored draft, leaving the other fields
     * untouched.
     */
    private void rememberReference() {
        if (drafts == null) return;
        try {
            JSONObject draft = drafts.load();
            draft.put("reference", reference == null ? "" : reference.toString())
                    .put("reference_project", id);
            drafts.save(draft);
        } catch (Exception ignored) {
            say("参考图选择未保存，请保持本页后重试。");
        }
    }

    /**
     * Restores only when no reference is held in memory, the stored one is a content URI, and it
     * was picked for no work or for the current id. A reference picked for work A is not restored
     * on work B.
     */
    private void restoreReference() {
        if (reference != null || drafts == null) return;
        try {
            JSONObject draft = drafts.load();
            String project = draft.optString("reference_project"), value = draft.optString("reference");
            if ((project.isEmpty() || project.equals(id)) && !value.isEmpty()) {
                Uri restored = Uri.parse(value);
                if ("content".equals(restored.getScheme())) reference = restored;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Confirms the created work with a fresh project read, then uploads the reference image if one
     * is held, then queues generation. Any failure leaves the work as it is, with the reference
     * kept so the user can retry.
     */
    private void continueCreatedWork() {
        if (!current() || busy || pending != null
                || !com.miretia.nativev3.printing.PrintFlowPolicy.mayContinueCreation(id, stage())) return;
        final String expected = id;
        // Same key and value pairs as obj("id", id), passed as one array.
        final Object[] bound = {"id", id};
        busy = true;
        syncActions();
        say("正在核对原作品…");
        api.call("project", PrintClient.obj(bound), (response, error) -> {
            if (!current()) return;
            JSONObject receivedProject = response == null ? null : response.optJSONObject("project");
            // The reply must be for the expected id; the id field itself may have changed while
            // waiting.
            if (receivedProject == null || !expected.equals(receivedProject.optString("id"))) {
                busy = false;
                syncActions();
                say(error == null || error.isEmpty() ? "原作品暂无法读取，请重试。" : error);
                return;
            }
            // busy is cleared before generate, because act refuses to start while busy.
            project = receivedProject;
            busy = false;
            syncActions();
            restoreReference();
            // The stage is checked again on the fresh project; if generation is no longer allowed,
            // the page just redraws.
            if (!com.miretia.nativev3.printing.PrintFlowPolicy.mayContinueCreation(id, stage())) {
                render();
                return;
            }
            if (reference == null) {
                generate();
                return;
            }
            busy = true;
            syncActions();
            say("正在上传当前作品的参考图…");
            api.upload(h, expected, reference, "reference", (uploaded, uploadError) -> {
                if (!current()) return;
                busy = false;
                syncActions();
                if (uploaded == null) {
                    render();
                    say((uploadError == null ? "参考图上传未完成。" : uploadError) + " 已保留原作品，可继续重试。");
                    return;
                }
                // The reference is dropped only after a successful upload, and the draft is
                // updated so it is not offered again.
                reference = null;
                rememberReference();
                generate();
            });
        });
    }

    /**
     * The reset button stays disabled until a mesh view exists.
     */
    private void drawViewer() {
        hint("单指旋转 · 双指缩放，查看实际生产网格。");
        LinearLayout frame = u.col();
        u.add(body, frame, MESH_VIEW_HEIGHT);
        loadViewerMesh(frame);
        Button reset = u.button("重置视角", false, () -> {
            if (current() && liveMesh != null) liveMesh.resetView();
        });
        reset.setTag("print-mesh-reset");
        reset.setEnabled(false);
        u.add(footer, reset, 50);
        u.gap(footer, 8);
        row("下载完整模型", "原始3MF", () -> download(asset("model"), "model.3mf"));
    }

    /** 载入当前作品的生产网格并放入预览区。 */
    private void loadViewerMesh(LinearLayout frame) {
        // A retry first releases the previous preview, then shows the loading text again.
        if (liveMesh != null) {
            liveMesh.onPause();
            liveMesh = null;
        }
        frame.removeAllViews();
        View reset = footer.findViewWithTag("print-mesh-reset");
        if (reset != null) reset.setEnabled(false);
        TextView status = u.text("正在载入3D模型…", 14, 0xff909090, false);
        status.setGravity(Gravity.CENTER);
        u.add(frame, status, 260);

        // Without a mesh asset no request is made, and the text asks the user to go back and
        // refresh.
        String meshAsset = asset("mesh");
        if (meshAsset.isEmpty()) {
            status.setText("模型文件尚未就绪，请返回作品刷新。");
            return;
        }
        api.geometry(meshAsset, (mesh, error) -> {
            // Replies are dropped when the page changed or a later render replaced the frame.
            if (!current() || !"viewer".equals(page) || frame.getParent() != body) return;
            if (mesh != null) {
                try {
                    liveMesh = new MeshPreview(h, mesh);
                    frame.removeAllViews();
                    u.add(frame, liveMesh, MESH_VIEW_HEIGHT);
                    View ready = footer.findViewWithTag("print-mesh-reset");
                    if (ready != null) ready.setEnabled(true);
                    return;
                } catch (Exception ignored) {
                    // A preview that fails to build falls through to the same error and retry path
                    // as a failed download.
                    error = "模型暂无法预览，可下载完整3MF查看。";
                }
            }
            status.setText(error == null ? "模型载入失败，请重试。" : error);
            Button retry = u.button("重新载入模型", false, () -> loadViewerMesh(frame));
            u.add(frame, retry, 48);
        });
    }

    /**
     * Writes the pending record to the journal before sending, so a lost reply can be recovered. A
     * reply marked with ERR failed locally and clears the record; any other failure may have
     * reached the server, so recover checks for a receipt. `after` runs only when this operation
     * still owns pending and the reply is accepted.
     */
    private void act(String action, JSONObject source, Runnable after) {
        if (!current() || busy || pending != null) return;
        try {
            // A new client id is created on each call; recovery resends the same payload, so the
            // server can recognise a repeat.
            source.put("client_id", PrintClient.key());
            pending = PrintClient.obj("action", action, "payload", source);
            // If the journal write fails, nothing is sent and pending is cleared.
            journal.save(PrintClient.obj("pending", pending));
        } catch (Exception ignored) {
            pending = null;
            say("当前操作尚未提交，请重试。");
            return;
        }
        // Orphans any read in flight so a reply from before the action cannot overwrite the
        // project with older state.
        readVersion++;
        reading = false;
        busy = true;
        syncActions();
        say("正在提交…");
        api.call(action, source, (response, error) -> {
            if (!current()) return;
            busy = false;
            syncActions();
            if (response == null) {
                // ERR-prefixed errors mean the request did not leave the device, so the record can
                // be discarded safely and the page redrawn.
                if (error != null && error.startsWith(ERR)) {
                    try {
                        journal.save(new JSONObject());
                        pending = null;
                    } catch (Exception ignored) {
                    }
                    render();
                    say(error);
                } else {
                    say("正在核对本次提交。");
                    recover();
                }
                return;
            }
            // An accepted reply for an operation that no longer owns pending is ignored, and its
            // `after` does not run.
            if (ownsPending(source.optString("client_id")) && accepted(response)) after.run();
        });
    }

    /**
     * Clears the journal before trusting the reply; if that fails it returns false so `after` does
     * not run and pending stays for recovery. A project in the reply replaces the current one, and
     * a "code" in the reply is shown in a copyable dialog.
     */
    private boolean accepted(JSONObject response) {
        if (response == null) {
            say("原操作回执不完整，请重新核对。");
            return false;
        }
        try {
            journal.save(new JSONObject());
            pending = null;
        } catch (Exception ignored) {
            say("操作已完成，回执记录尚未保存，请刷新");
            return false;
        }
        // The id may change here, for example when create or use_library returns a new work.
        if (response.optJSONObject("project") != null) {
            project = response.optJSONObject("project");
            id = project.optString("id", id);
            restoreReference();
        }
        if (response.has("code")) {
            final String code = response.optString("code");
            Dialog dialog = new AlertDialog.Builder(h).setTitle("连接端配对码")
                    .setMessage(code + "\n\n10分钟有效，仅输入你自己的电脑连接端。")
                    .setPositiveButton("复制", (x, y) -> ((ClipboardManager) h.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("示例3D打印配对码", code)))
                    .setNegativeButton("关闭", null).create();
            dialogs.add(dialog);
            dialog.show();
            PageTheme.dialog(dialog);
        }
        say("");
        syncActions();
        return true;
    }

    /**
     * Asks the server for a receipt by client id. If one is found, the receipt is accepted and the
     * page moves to where the action leads. Otherwise a recovery button resends the same payload,
     * keeping its client id.
     */
    private void recover() {
        if (pending == null || !current()) return;
        JSONObject saved = pending.optJSONObject("payload");
        if (saved == null) return;
        api.call("receipt", PrintClient.obj("client_id", saved.optString("client_id")),
                (response, error) -> {
            if (!current()) return;
            if (response != null && response.optBoolean("found")) {
                // A receipt for a client id that no longer owns pending is dropped.
                if (!ownsPending(saved.optString("client_id"))) return;
                String action = pending.optString("action");
                if (accepted(response.optJSONObject("receipt"))) {
                    page = com.miretia.nativev3.printing.PrintFlowPolicy.recoveredPage(action, stage(), page);
                    render();
                    load();
                }
                return;
            }
            say("原操作回执尚未确认，使用同一编号重试可避免重复。");
            // Any earlier recovery button is removed first, so repeated checks do not stack
            // buttons.
            if (recoveryAction != null && recoveryAction.getParent() instanceof ViewGroup) {
                ((ViewGroup) recoveryAction.getParent()).removeView(recoveryAction);
            }
            recoveryAction = u.button("恢复原操作", false, () -> {
                if (busy || pending == null) return;
                busy = true;
                syncActions();
                // The resend keeps the saved payload, so the client id stays the same as in the
                // first attempt.
                api.call(pending.optString("action"), saved, (reply, recoveryError) -> {
                    busy = false;
                    syncActions();
                    // A failed or foreign reply shows the error and keeps pending, so the button
                    // can be used again.
                    if (reply == null || !ownsPending(saved.optString("client_id"))) {
                        say(recoveryError);
                        return;
                    }
                    String action = pending.optString("action");
                    if (!accepted(reply)) return;
                    page = com.miretia.nativev3.printing.PrintFlowPolicy.recoveredPage(action, stage(), page);
                    render();
                    load();
                });
            });
            u.add(footer, recoveryAction, 48);
            syncActions();
        });
    }

    /**
     * The action runs only if the fragment is still current when the user confirms.
     */
    private void confirm(String title, String message, Runnable action) {
        Dialog dialog = new AlertDialog.Builder(h).setTitle(title).setMessage(message)
                .setNegativeButton("返回", null).setPositiveButton("确认", (x, y) -> {
            if (current()) action.run();
        }).create();
        dialogs.add(dialog);
        dialog.show();
        PageTheme.dialog(dialog);
    }

    /**
     * The draft is saved first, since the page may be recreated while the picker is open.
     */
    private void pick(int code) {
        saveDraft();
        if (!MediaPicker.open(this, "image/*", code)) {
            h.notice("无法打开相册", "请检查系统相册是否可用");
        }
    }

    /** 交给外部浏览器打开连接端下载页。 */
    private void openConnectorDownload() {
        final String target = "https://chat.example/print3d/";
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Opens the first exported activity from another app that can view the fixed download
        // address; if none is found or the launch fails, the address is shown as text.
        for (ResolveInfo candidate : h.getPackageManager().queryIntentActivities(probe, 0)) {
            if (candidate.activityInfo == null || !candidate.activityInfo.exported
                    || h.getPackageName().equals(candidate.activityInfo.packageName)) continue;
            probe.setClassName(candidate.activityInfo.packageName, candidate.activityInfo.name);
            try {
                startActivity(probe);
            } catch (Exception ignored) {
                say("请在浏览器打开 " + target);
            }
            return;
        }
        say("请在电脑浏览器打开 " + target);
    }

    /**
     * Records the asset before asking where to save it; the 8103 result writes it there. An empty
     * path shows a notice instead.
     */
    private void download(String path, String fileName) {
        if (path.isEmpty()) {
            say("文件尚未生成");
            return;
        }
        downloadAsset = path;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, fileName), 8103);
    }

    /**
     * Dispatches by request code. Every branch requires the fragment to be current, RESULT_OK, and
     * a data URI.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (!current() || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri picked = data.getData();
        if (request == MODEL_REQUEST) {
            // Only content URIs become the local model page; other schemes are ignored.
            if ("content".equals(picked.getScheme())) go("local_model", picked.toString());
            return;
        }
        if (request == 8104) {
            api.downloadCatalog(h, downloadAsset, picked, (file, error) -> say(error));
            return;
        }
        if (request == REFERENCE_REQUEST) {
            try {
                // A persistable grant keeps the reference readable after a restart; providers that
                // do not offer one throw, and the URI is still used for this session.
                h.getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            reference = picked;
            rememberReference();
            saveDraft();
            render();
            say("参考图已选择，将随当前作品上传");
            return;
        }
        if (request == 8103) {
            // downloadAsset may come from restored state, so it is checked again before writing.
            if (!com.miretia.nativev3.printing.PrintFlowPolicy.savedAsset(downloadAsset)) {
                say("文件信息已失效，请回到原作品重新选择下载。");
                return;
            }
            api.download(h, downloadAsset, picked, (file, error) -> say(error));
            return;
        }
        if (request == 8102) {
            // busy covers the upload; the callback resets it and closes the client before the
            // current() check, so both happen even when the page is gone.
            busy = true;
            syncActions();
            MallClient mall = new MallClient(h.runtime());
            mall.upload(h, picked, (file, error, type, ready) -> {
                busy = false;
                syncActions();
                mall.close();
                if (!current()) return;
                if (file == null) {
                    say(error);
                    return;
                }
                // Prefills a draft product from the work, with an empty price and zero stock and
                // shipping, for the mall editor to complete.
                JSONObject source = PrintClient.obj(
                        "title", project.optString("title"), "category", "生活好物",
                        "specification", doc().optString("material") + " · "
                                + n(doc().opt("width")) + "mm",
                        "description", "3D打印定制成品。材料与尺寸以商品规格为准。",
                        "price", "", "stock", "0", "shipping", "0", "status", "draft",
                        "images", new JSONArray().put(file.optString("url")), "rules", new JSONObject());
                Bundle values = new Bundle();
                values.putString("print3d_product", source.toString());
                h.openDetail("mall-edit", values);
            });
        }
    }

    /** 作品列表中是否有仍需轮询的制作。 */
    private boolean hasActiveWork() {
        // Null means the list is not loaded yet, so there is no reason to poll.
        if (works == null) return false;
        for (int index = 0; index < works.length(); index++) {
            JSONObject item = works.optJSONObject(index);
            if (item == null) continue;
            String value = item.optString("stage");
            // Each listed stage is checked as if it were open on its own page.
            if (com.miretia.nativev3.printing.PrintFlowPolicy.poll(
                    com.miretia.nativev3.printing.PrintFlowPolicy.pageForStage(value), value)) return true;
        }
        return false;
    }

    /**
     * Resumes the mesh view and restarts the poll; removing first means only one loop runs, and
     * the first tick comes after RECOVERY_WAIT_MS.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (liveMesh != null) liveMesh.onResume();
        handler.removeCallbacks(poll);
        if (alive) {
            handler.postDelayed(poll, RECOVERY_WAIT_MS);
        }
    }

    /**
     * Stops discovery and the poll, saves the draft, and pauses the mesh view, so nothing polls or
     * renders while the fragment is hidden.
     */
    @Override
    public void onPause() {
        closeLanDiscovery();
        saveDraft();
        if (liveMesh != null) liveMesh.onPause();
        handler.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * page and id are saved because tabs and accepted actions change them in place, while the
     * arguments keep only the values this instance was created with.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("page", page);
        bundle.putString("id", id);
        bundle.putString("downloadAsset", downloadAsset);
        bundle.putBoolean("detailsOpen", detailsOpen);
    }

    /**
     * Discovery is closed and the draft saved while the views still exist; alive is then set to
     * false so current() fails for every late callback.
     */
    @Override
    public void onDestroyView() {
        closeLanDiscovery();
        saveDraft();
        if (liveMesh != null) {
            liveMesh.onPause();
            liveMesh = null;
        }
        alive = false;
        // Removes the poll and any pending debounced save, so none of them runs after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (api != null) api.close();
        for (Dialog dialog : dialogs) dialog.dismiss();
        dialogs.clear();
        super.onDestroyView();
    }
}
