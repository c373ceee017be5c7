/*
 * Lets the user pick group members to invite to a group voice or video call, paging the list from
 * the legacy API and passing the picked UIDs to RtcCallFragment. The session captured in onCreate
 * is the owner: each fetch, tap and confirm first checks ownerCurrent, and once that fails the
 * fragment is invalidated for good, clears its selection and shows a notice. A generation counter,
 * bumped by every clear, makes late responses from before the clear be ignored. onStop clears the
 * list and selection, and onStart reloads from the first page, so picks do not survive leaving the
 * screen.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class RtcMemberSelectionFragment extends Fragment implements SessionManager.Listener {
  /**
   * selected keeps checked UIDs in tap order and is handed to the call as a list; seen holds every
   * UID already rendered, so a member repeated across pages shows once.
   */
  private final LinkedHashSet<String> selected = new LinkedHashSet<>(), seen = new LinkedHashSet<>();
  private Ui ui; private LinearLayout body, members; private TextView state; private Button confirm, more;
  private long group; private String mode, cursor; private boolean loading;
  /**
   * invalidated is only ever set to true after onCreate, so an invalidated fragment never loads
   * again.
   */
  private int generation; private boolean stopped, invalidated;
  private SessionManager ownerSessions; private SessionManager.Capture openingOwner;
  private MainActivity host() { return (MainActivity) getActivity(); }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ownerSessions = host().runtime().sessions;
    openingOwner = ownerSessions.capture();
    // A fragment rebuilt from saved state, or opened with no session to capture, starts
    // invalidated and never shows members.
    invalidated = state != null || openingOwner == null;
    ownerSessions.addListener(this);
  }

  private boolean ownerCurrent() {
    return !invalidated && ownerSessions != null && openingOwner != null
        && ownerSessions.current(openingOwner);
  }

  /**
   * Resetting loading lets the next read start at once, while the bumped generation makes any
   * response still in flight be dropped.
   */
  private void clearSelection() {
    generation++; loading = false; cursor = null; selected.clear(); seen.clear();
    if (members != null) members.removeAllViews();
    if (confirm != null) { confirm.setEnabled(false); confirm.setText("发起 (0)"); }
    if (more != null) { more.setEnabled(false); more.setVisibility(View.GONE); }
  }

  private void invalidateOwner() {
    invalidated = true;
    clearSelection();
    if (state != null) state.setText("账号已变化，请返回当前账号的原群重新选择成员。");
  }

  /**
   * Called by SessionManager; any change that leaves the opening capture no longer current
   * invalidates the fragment.
   */
  @Override public void changed() {
    if (!ownerCurrent()) invalidateOwner();
  }

  public static RtcMemberSelectionFragment create(long group, String mode) {
    RtcMemberSelectionFragment fragment = new RtcMemberSelectionFragment();
    Bundle arguments = new Bundle();
    arguments.putLong("group", group);
    arguments.putString("mode", mode);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
    ui = new Ui(getActivity());
    group = getArguments().getLong("group");
    mode = getArguments().getString("mode");
    body = ui.col();
    body.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(24));
    ui.add(body, ui.pageHeader("选择群通话成员", () -> getFragmentManager().popBackStack()), 48);
    ui.gap(body, 10);
    ui.status(body, (mode.equals("video") ? "群视频" : "群语音") + " · 选择要邀请的群成员");
    state = ui.status(body, "");
    members = ui.col();
    ui.add(body, members, -2);
    more = ui.button("读取更多群成员", false, this::read);
    ui.add(body, more, 48);
    LinearLayout shell = ui.col();
    shell.setBackgroundColor(0xFF111111);
    shell.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout action = ui.col();
    action.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(16));
    action.setBackgroundColor(0xFF181818);
    // Rechecks the owner before launching, since the session may have changed after the rows were
    // drawn.
    confirm = ui.button("发起 (0)", true, () -> {
      if (!ownerCurrent()) { invalidateOwner(); return; }
      if (selected.isEmpty()) { state.setText("请选择至少一位要邀请的成员"); return; }
      host().show(RtcCallFragment.create(mode, "", group, new ArrayList<>(selected)), true);
    });
    ui.add(action, confirm, 48);
    ui.add(shell, action, -2);
    read();
    return shell;
  }

  private void read() {
    if (!ownerCurrent()) { invalidateOwner(); return; }
    // The loading flag keeps a second request from starting while one is pending; confirm stays
    // disabled until a page succeeds.
    if (!isAdded() || loading) return;
    loading = true;
    confirm.setEnabled(false);
    state.setText("正在读取本人群成员…");
    Map<String, String> parameters = new HashMap<>();
    parameters.put("group_id", Long.toString(group));
    // The cursor is the previous page's next value and is absent for the first page.
    if (cursor != null) parameters.put("before_membership_id", cursor);
    int ownerGeneration = generation;
    host().runtime().api.post("api_account_v3.php", "own_group_members", parameters,
        result -> {
          // A response from before the last clearSelection has a different generation and is
          // ignored.
          if (!isAdded() || ownerGeneration != generation) return;
          if (!ownerCurrent()) { invalidateOwner(); return; }
          loading = false;
          if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
            state.setText(result.message);
            // These failures mean the list or session may no longer be valid, so rows and
            // selection are dropped; other failures keep the list and only show the message.
            if (result.errorCode.equals("GROUP_FORBIDDEN")
                || result.errorCode.equals("GROUP_MEMBERSHIP_CHANGED")
                || result.status == LegacyApiClient.Status.AUTH_EXPIRED) {
              members.removeAllViews(); selected.clear(); seen.clear();
              confirm.setText("发起 (0)"); more.setVisibility(View.GONE);
            }
            return;
          }
          OwnGroups.MembersPage page;
          try {
            // The page is parsed against the owner's UID and this group's id; any exception counts
            // as a failed check and drops the list.
            page = new OwnGroups.MembersPage(
                result.data, openingOwner.stamp.uid, Long.toString(group));
          } catch (Exception schemaDefect) {
            members.removeAllViews(); selected.clear(); seen.clear();
            state.setText("群成员列表校验未通过，尚未继续邀请");
            return;
          }
          String self = openingOwner.stamp.uid;
          for (OwnGroups.Member entry : page.items) {
            String uid = entry.uid;
            // Skips the owner and any UID seen on an earlier page; seen.add returns false for a
            // duplicate.
            if (uid.equals(self) || !seen.add(uid)) continue;
            // A member without a name shows as "UID 42" for UID 42.
            String displayName = entry.displayName != null && !entry.displayName.isEmpty()
                ? entry.displayName : "UID " + uid;
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, ui.d(12), 0, ui.d(12));
            TextView avatar = ui.icon("person", 23, 0xFF909090);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(ui.bg(0xFF242424, 28, false));
            row.addView(avatar, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            LinearLayout column = ui.col();
            column.setPadding(ui.d(14), 0, ui.d(10), 0);
            ui.add(column, ui.text(displayName, 16, 0xFFD6D6D6, false), -2);
            ui.gap(column, 5);
            ui.add(column, ui.text("UID " + uid, 12, 0xFF909090, false), -2);
            row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            CheckBox check = new CheckBox(getActivity());
            check.setContentDescription("选择 " + displayName + " · UID " + uid);
            check.setButtonTintList(null);
            check.setButtonDrawable(new ChoiceIndicatorDrawable(ui.d(24)));
            // Restores the check from selected; after a clear it is empty, so every row starts
            // unchecked.
            check.setChecked(selected.contains(uid));
            check.setMinimumWidth(ui.d(48));
            check.setMinimumHeight(ui.d(48));
            check.setOnCheckedChangeListener((button, checked) -> {
              // If the owner changed, the tap is undone and the fragment invalidated before
              // selected is touched.
              if (!ownerCurrent()) { button.setChecked(false); invalidateOwner(); return; }
              if (checked) selected.add(uid); else selected.remove(uid);
              state.setText("已选择 " + selected.size() + " 位");
              confirm.setText("发起 (" + selected.size() + ")");
            });
            row.addView(check, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            // Tapping the row toggles the box, which runs the listener above.
            row.setOnClickListener(clicked -> {
              if (!ownerCurrent()) { invalidateOwner(); return; }
              check.setChecked(!check.isChecked());
            });
            ui.add(members, row, -2);
            View divider = new View(getActivity());
            divider.setBackgroundColor(0xFF222222);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, ui.d(1));
            line.leftMargin = ui.d(62);
            members.addView(divider, line);
          }
          // seen spans all pages, so the empty notice shows only if no page so far returned
          // another member.
          state.setText(seen.isEmpty() ? "当前未返回其他可邀请成员" : "已选择 " + selected.size() + " 位");
          cursor = page.next;
          // The next-page button shows only while the server reports more pages.
          more.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
          more.setEnabled(page.hasMore);
          confirm.setEnabled(true);
        });
  }

  @Override public void onStop() {
    stopped = true;
    clearSelection();
    super.onStop();
  }

  @Override public void onStart() {
    super.onStart();
    // Reloads only after a real stop, and only while the view exists, starting from the first
    // page.
    if (stopped && members != null) { stopped = false; read(); }
  }

  @Override public void onDestroyView() {
    // The bumped generation makes a response arriving after this return before it touches the
    // views nulled below.
    clearSelection();
    members = null; confirm = null; more = null; state = null; body = null; ui = null;
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    // Unregisters so the session manager stops calling changed on a destroyed fragment.
    if (ownerSessions != null) ownerSessions.removeListener(this);
    openingOwner = null; ownerSessions = null;
    super.onDestroy();
  }
}
