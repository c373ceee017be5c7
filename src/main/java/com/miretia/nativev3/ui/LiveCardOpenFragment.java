/*
 * Opens a shared live card: the raw card text comes from the arguments, is parsed when the view is
 * built, and a button re-verifies access through LiveShareVerifier before showing
 * LiveViewerFragment. The session captured in onCreate is the only one it serves; recreation from
 * saved state or any later session change marks it invalid for good. current() joins that flag
 * with foreground, attachment, view and session checks, and generation is bumped on stop, view
 * destruction and session change so late verification results are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.liveshare.LiveShareVerifier;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

public final class LiveCardOpenFragment extends Fragment
    implements SessionManager.Listener, RtcSessionController.Observer {
  private Ui ui;
  private SessionManager sessions;
  private RtcSessionController rtc;
  private SessionManager.Capture owner;
  private LiveCard card;
  private boolean invalid;
  private boolean busy;
  private boolean foreground;
  private int generation;
  private TextView state;
  private LinearLayout info;
  private Button enter;

  /**
   * Parsing is deferred to onCreateView; an empty string behaves like any unparsable card.
   */
  public static LiveCardOpenFragment create(String raw) {
    LiveCardOpenFragment fragment = new LiveCardOpenFragment();
    Bundle arguments = new Bundle();
    arguments.putString("card", raw);
    fragment.setArguments(arguments);
    return fragment;
  }

  private boolean current() {
    return !invalid
        && foreground
        && isAdded()
        && state != null
        && sessions != null
        && sessions.current(owner);
  }

  private MainActivity host() {
    return (MainActivity) getActivity();
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    sessions = host().runtime().sessions;
    owner = sessions.capture();
    // A fragment restored from saved state never reopens a card, since it has no verified link to
    // the captured session.
    invalid = saved != null || owner == null;
    // Kept until onDestroy so session changes are seen across view recreations.
    sessions.addListener(this);
    rtc = host().runtime().rtc;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    invalid = invalid || !sessions.current(owner);
    ui = new Ui(getActivity());
    LinearLayout root = ui.col();
    root.setPadding(ui.d(22.0F), ui.d(12.0F), ui.d(22.0F), ui.d(24.0F));
    ui.add(
        root,
        ui.pageHeader("直播", () -> getFragmentManager().popBackStack()),
        48);
    state = ui.status(root, "");
    String raw = getArguments().getString("card", "");
    // Invalid screens show only the status text, leaving card null so onStart never connects.
    if (invalid) {
      state.setText("原登录或页面已变化，请重新打开卡片");
      return root;
    }
    info = ui.col();
    ui.add(root, info, ViewGroup.LayoutParams.WRAP_CONTENT);
    try {
      card = LiveCard.parse(raw);
      ui.add(
          info,
          ui.text("群内直播", 19, Ui.INK, true),
          48);
      ui.add(
          info,
          ui.text("群 " + card.group + " · 主播 UID " + card.owner, 13, Ui.MUTED, false),
          48);
      enter = ui.button("核验直播并进入", true, this::open);
      ui.add(info, enter, 48);
    } catch (Exception error) {
      // Any parse exception leaves card null and only the wording differs, chosen by isLegacy.
      state.setText(
          LiveCard.isLegacy(raw)
              ? "旧版直播间记录：当前没有已核实的新房间对应关系，请回到原群查看当前直播。"
              : "这条直播卡片信息不完整，尚未打开。");
    }
    return ui.scroll(root);
  }

  @Override
  public void onStart() {
    super.onStart();
    foreground = true;
    // The observer attached here is detached in onStop.
    if (card != null && current()) {
      rtc.observe(this);
      rtc.connect();
    }
    if (enter != null) enter.setEnabled(current() && rtc.controlReady());
  }

  private void open() {
    if (!current() || busy || card == null || !rtc.controlReady()) return;
    busy = true;
    enter.setEnabled(false);
    state.setText("正在重新核验原群权限与直播状态…");
    // Each tap starts a new generation, which both the cancel check and the result callback
    // compare against.
    int selected = ++generation;
    LiveShareVerifier.verify(
        rtc,
        card,
        () -> current() && selected == generation,
        (viewer, error) -> {
          // Results after stop, view loss or a newer tap are dropped; onStop has already reset
          // busy.
          if (!current() || selected != generation) return;
          busy = false;
          enter.setEnabled(rtc.controlReady());
          if (viewer == null) {
            state.setText(error);
          } else {
            host().show(LiveViewerFragment.create(viewer), true);
          }
        });
  }

  @Override
  public void incoming() {}

  @Override
  public void changed() {
    // A session change wipes the card and its views permanently rather than waiting for a return
    // to the old session.
    if (!sessions.current(owner)) {
      invalid = true;
      generation++;
      card = null;
      busy = false;
      if (info != null) info.removeAllViews();
      if (enter != null) enter.setEnabled(false);
      if (state != null) state.setText("登录已变化，请重新打开直播卡片");
      return;
    }
    if (enter != null) enter.setEnabled(current() && !busy && rtc.controlReady());
  }

  @Override
  public void onStop() {
    foreground = false;
    // Leaving the foreground cancels any pending verification through the generation check.
    generation++;
    busy = false;
    if (rtc != null) rtc.detach(this);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    if (sessions != null) sessions.removeListener(this);
    owner = null;
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    generation++;
    // With state null, current() turns false, so no callback touches the destroyed views.
    state = null;
    enter = null;
    super.onDestroyView();
  }
}
