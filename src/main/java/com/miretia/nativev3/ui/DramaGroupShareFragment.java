/*
 * Lists the signed-in account's own groups page by page and sends a prepared video to one chosen
 * group. onStart opens a ComputeDramaClient and calls read, whose rows call choose. The confirm
 * dialog calls prepare, which checks the account's group role over the legacy API, asks the client
 * to prepare a draft, then opens the confirmed-share page. The loading and sending flags keep
 * reads and sends from overlapping. Each callback is dropped once the session, the fragment's
 * started state or the client instance has changed.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.drama.ComputeDramaClient;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.details.VideoSendPages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 我的群聊直接选择接收发送确认页 */
public final class DramaGroupShareFragment extends Fragment {
	/**
	 * Argument keys. The id and sha are passed to prepareGroupVideo, while the title is only shown
	 * at the top of the page.
	 */
	private static final String A_ID = "work_id", A_TITLE = "work_title", A_SHA = "work_sha";
    /**
     * seen holds the ids already listed. It is used both to reject repeated pages and to decide
     * whether onStart must load the first page.
     */
    private final Set<String> seen = new HashSet<>(); private Ui ui; private TextView state; private LinearLayout rows; private Button more;
    private ComputeDramaClient api; private AlertDialog confirm; private SessionManager.Capture owner; private MainActivity host;
	/**
	 * cursor is the before_id sent for the next page, and null means the first page.
	 */
	private String cursor; private boolean active, loading, sending;
	static DramaGroupShareFragment create(String id, String title, String sha) {
		DramaGroupShareFragment f = new DramaGroupShareFragment(); Bundle b = new Bundle(); b.putString(A_ID, id); b.putString(A_TITLE, title); b.putString(A_SHA, sha); f.setArguments(b); return f;
	}
	@Override public View onCreateView(LayoutInflater i, ViewGroup p, Bundle s) {
		// The session captured here is the owner that every later current() check compares
		// against, so a logout or account switch after this point stops the page.
		host = (MainActivity) getActivity(); ui = new Ui(host); owner = host.runtime().sessions.capture();
		LinearLayout root = ui.col(); root.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(24)); root.setBackgroundColor(0xFF111111);
		ui.add(root, ui.pageHeader("发送到群聊", () -> getFragmentManager().popBackStack()), 48);
		TextView t = ui.text(getArguments().getString(A_TITLE, "算力短剧"), 16, 0xFFD6D6D6, true); t.setMaxLines(2); ui.add(root, t, LinearLayout.LayoutParams.WRAP_CONTENT);
		state = ui.status(root, ""); rows = ui.col(); ui.add(root, rows, LinearLayout.LayoutParams.WRAP_CONTENT);
		more = ui.button("读取本人群聊", false, this::read); ui.add(root, more, 48);
		return ui.scroll(root);
	}
	@Override public void onStart() {
		super.onStart(); active = true; if (!current()) { state.setText("请重新登录后选择群聊"); return; }
		api = new ComputeDramaClient(host.runtime());
		// Rows survive a stop and restart while the view lives, so only an empty list triggers a
		// fresh read. Otherwise the controls are re-enabled, in case a stop dropped the callback
		// that would have done so.
		if (seen.isEmpty()) read();
		else { state.setText(""); rows.setEnabled(true); more.setEnabled(true); }
	}
	/**
	 * True only between onStart and onStop, while attached with a view, and while the captured
	 * session is still the current one.
	 */
	private boolean current() { return active && isAdded() && state != null && host.runtime().sessions.current(owner); }
	private void read() {
		if (!current() || loading || sending) return; loading = true; more.setEnabled(false); state.setText("正在读取已加入的群聊…");
		// Capturing the client lets the callback notice that onStop closed it or onStart replaced
		// it. The cursor is copied so the request matches the state at the time it was sent.
		ComputeDramaClient client = api; String c = cursor; Map<String,String> q = c == null ? Collections.emptyMap() : Collections.singletonMap("before_id", c);
		host.runtime().api.post("api_account_v3.php", "own_groups", q, r -> {
			// A dropped response leaves loading as onStop reset it, so it cannot block the next
			// read.
			if (!current() || client != api) return; loading = false; more.setEnabled(true);
			if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null) { state.setText("群聊未能读取，请重试"); return; }
			final OwnGroups.GroupsPage page;
			// a page repeating an already listed group is rejected as a whole
			try { page = new OwnGroups.GroupsPage(r.data, owner.stamp.uid); for (OwnGroups.Group g : page.items) if (seen.contains(g.id)) throw new IllegalStateException(); }
			catch (Exception e) { state.setText("群聊暂不能核对，请返回重试"); return; }
			for (OwnGroups.Group g : page.items) {
				// Example: a group with id 42 and an empty name is shown as 群号 42.
				seen.add(g.id); String name = g.name == null || g.name.isEmpty() ? "群号 " + g.id : g.name;
				LinearLayout gr = NativeMessageUi.group(ui);
				ui.add(gr, NativeMessageUi.avatarRow(host, ui, name, "选择此群", null, g.id, this::current, () -> choose(g.id, name)), 68);
				ui.add(rows, gr, LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(rows, 8);
			}
			// Each page's next value replaces the cursor, and the button is hidden when the server
			// reports no more pages.
			cursor = page.next; more.setText("加载更多群聊"); more.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
			state.setText(seen.isEmpty() ? "当前账号还没有加入群聊" : "选择接收这段视频的群聊");
		});
	}
	private void choose(String id, String name) {
		// A non-null confirm means a dialog is already open, so repeated taps do not stack
		// dialogs.
		if (!current() || sending || loading || confirm != null) return;
		confirm = new AlertDialog.Builder(host).setTitle("发送视频到「" + name + "」？")
			.setMessage("成片将作为一条视频消息发到所选群聊。").setNegativeButton("取消", null)
			.setPositiveButton("发送", (d, w) -> prepare(id, name)).create();
		confirm.setOnDismissListener(d -> confirm = null); confirm.show(); PageTheme.dialog(confirm);
	}
	private void prepare(String groupId, String name) {
		if (!current() || sending) return;
		// Sending is refused while a call is active, unless that call keeps running in the
		// background.
		if (host.runtime().rtc.active() && !host.runtime().rtc.keepsLiveInBackground()) { state.setText("请先结束当前通话，再发送视频"); return; }
		sending = true; more.setEnabled(false); state.setText("正在核对群发送权限…");
		ComputeDramaClient client = api;
		host.runtime().api.post("api_new_im.php", "get_group_meta", Collections.singletonMap("group_id", groupId), r -> {
			if (!current() || client != api) return;
			// The returned id must match the requested group, so a response for a different group
			// cannot authorize this send.
			if (r.status != LegacyApiClient.Status.SUCCESS || r.data == null || !groupId.equals(r.data.optString("id"))) { fail("暂不能核对该群的发送权限，请重试"); return; }
			String role = r.data.optString("my_role");
			// Only these three roles may send. Any other or missing role fails.
			if (!"owner".equals(role) && !"admin".equals(role) && !"member".equals(role)) { fail("当前账号暂不能在该群发送消息，请选择其他群"); return; }
			state.setText("正在准备成片，完成后将发送到「" + name + "」…");
			Bundle a = getArguments();
			api.prepareGroupVideo(host.runtime().storageContext(), a.getString(A_ID, ""), a.getString(A_SHA, ""), groupId, (draft, error) -> {
				if (!current() || client != api) return;
				if (draft == null) { fail(error); return; }
				state.setText("成片已就绪"); Bundle b = new Bundle();
				b.putString("conv_type", "group"); b.putString("target_id", groupId); b.putString("peer_name", name); b.putString("draft_key", draft.key);
				if (getArguments().getBoolean("_system_native")) b.putBoolean("_system_native", true);
				host.show(VideoSendPages.confirmedShare(b, owner), true);
			});
		});
	}
	/**
	 * Only failures reset sending, which restores the button so another group can be tried.
	 */
	private void fail(String message) { sending = false; more.setEnabled(true); state.setText(message); }
	/**
	 * Closing and nulling api makes every pending callback fail its client identity check. The
	 * flags are cleared so a restart can read again.
	 */
	@Override public void onStop() { active = false; loading = false; sending = false; if (confirm != null) confirm.dismiss(); if (api != null) api.close(); api = null; super.onStop(); }
	/**
	 * Clearing seen and cursor makes the next view start again from the first page, since the rows
	 * that showed those groups are gone.
	 */
	@Override public void onDestroyView() { seen.clear(); cursor = null; state = null; rows = null; more = null; super.onDestroyView(); }
}
