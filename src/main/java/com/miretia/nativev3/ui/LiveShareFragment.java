/*
 * Lets the signed-in user send a group live card to one of their own group or private
 * conversations, then confirm delivery by reading the message back. onStart connects the RTC
 * controller and loads the roster, render draws the filtered rows, confirmSend asks for
 * confirmation, and verifyAndQueue re-verifies the card before reusing or queueing an outbox item.
 * dispatch then sends that item and lookup checks the server receipt. The generation counter voids
 * stale callbacks, busy keeps one operation in flight, and pendingKey pins the outbox item being
 * tracked. A session change or onStop clears the roster and selection.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.liveshare.LiveShareVerifier;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Bounded native selector that pairs the group live card with an original private/group session.
// It never grants membership.
public final class LiveShareFragment extends Fragment implements SessionManager.Listener, RtcSessionController.Observer {
  private SessionManager sessions;
  /**
   * Session captured at creation; every liveness check compares the live session against it
   * through sessions.current(owner).
   */
  private SessionManager.Capture owner;
  private NewImRepository repo;
  private OriginalMessageReadRepository proof;
  private RtcSessionController rtc;
  private LiveCard card;
  private boolean foreground;
  /**
   * Set when the fragment is restored from saved state, has no owner, fails to parse its card, or
   * sees a session change; nothing here clears it.
   */
  private boolean invalid;
  /**
   * Bumped before each async request and on stop, view teardown and session change; callbacks
   * capture it as a ticket and drop results when it no longer matches.
   */
  private int generation;
  /**
   * True while verification, sending or a receipt read is in flight; it blocks roster reloads, row
   * selection, the send button and further dispatch or lookup.
   */
  private boolean busy;
  private String filter = "all";
  private final List<JSONObject> roster = new ArrayList<>();
  private JSONObject selected;
  /**
   * Client id of the tracked outbox item; while it is non-empty, rows cannot be selected and the
   * send button stays disabled.
   */
  private String pendingKey = "";
  private String pendingType = "";
  private long pendingTarget;
  private String pendingName = "";
  private AlertDialog confirm;
  private Ui ui;
  private TextView state, selection;
  private LinearLayout rows;
  private EditText search;
  private Button send, query;

  /**
   * Parses the payload only to validate it and stores the raw string; any parse failure becomes
   * IllegalArgumentException.
   */
  public static LiveShareFragment fromPayload(String payload) {
    try {
      LiveCard.parse(payload);
      LiveShareFragment f = new LiveShareFragment();
      Bundle b = new Bundle(); b.putString("card", payload); f.setArguments(b); return f;
    } catch (Exception e) { throw new IllegalArgumentException("Native live card required"); }
  }
  /**
   * Builds the card from directory JSON using the current time in seconds and stores its encoded
   * form.
   */
  public static LiveShareFragment create(JSONObject payload) {
    try {
      LiveShareFragment f = new LiveShareFragment();
      Bundle b = new Bundle(); b.putString("card", LiveCard.fromFreshDirectory(payload, System.currentTimeMillis()/1000).encode());
      f.setArguments(b); return f;
    } catch (Exception e) { throw new IllegalArgumentException("Original directory card required"); }
  }
  /**
   * A non-null saved state marks the fragment invalid, so a recreated instance never resumes a
   * share.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    sessions = host().runtime().sessions; owner = sessions.capture();
    invalid = state != null || owner == null; sessions.addListener(this);
    rtc = host().runtime().rtc;
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    // Rechecks the session at view creation, since it may have changed after onCreate.
    invalid = invalid || !sessions.current(owner);
    ui = new Ui(getActivity()); LinearLayout root = ui.col(); root.setPadding(ui.d(20), ui.d(10), ui.d(20), ui.d(20));
    ui.add(root, ui.pageHeader("分享直播", () -> getFragmentManager().popBackStack()), 48);
    this.state = ui.status(root, "");
    // Returning here leaves card null, so onStart routes to changed() instead of connecting.
    if (invalid) { this.state.setText("原登录或页面已变化，请回到原群重新分享"); return root; }
    try { card = LiveCard.parse(getArguments().getString("card", "")); }
    catch (Exception e) { invalid = true; this.state.setText("原直播信息已失效，请回到原群重新选择。"); return root; }
    // repo and proof are only created for a matching session; loadRoster returns early while repo
    // is null.
    if (owner != null && !invalid && sessions.current(owner)) {
      repo = new NewImRepository(host().runtime().api, sessions, host().runtime().outbox());
      proof = new OriginalMessageReadRepository(host().runtime().api, sessions);
    }
    ui.add(root, ui.text("群 " + card.group + " 的直播", 18, 0xffd6d6d6, true), 44);
    search = ui.field("搜索群聊或好友", false, false);
    LinearLayout searchRow = ui.row(); searchRow.addView(search, new LinearLayout.LayoutParams(0, ui.d(44), 1));
    searchRow.addView(ui.link("清除", () -> { if (current()) search.setText(""); }), new LinearLayout.LayoutParams(ui.d(56), ui.d(44)));
    ui.add(root, searchRow, 44);
    LinearLayout chips = ui.row(); String[] values = {"all", "group", "private"};
    for (int i = 0; i < 3; i++) { final String option = values[i]; chips.addView(ui.button(option.equals("all") ? "最近" : option.equals("group") ? "群聊" : "私聊", false, () -> { if (current()) { filter = option; render(); } }), new LinearLayout.LayoutParams(0, ui.d(44), 1)); }
    ui.add(root, chips, 44);
    rows = ui.col(); root.addView(ui.scroll(rows), new LinearLayout.LayoutParams(-1, 0, 1));
    selection = ui.text("选择一个原会话", 13, 0xff909090, false); ui.add(root, selection, 44);
    send = ui.button("确认发送", true, this::confirmSend); ui.add(root, send, 48);
    query = ui.button("核对原卡片回执", false, this::lookup); ui.add(root, query, 44); query.setVisibility(View.GONE);
    ui.add(root, ui.button("刷新原会话", false, this::loadRoster), 44);
    // Each keystroke re-renders; render itself skips drawing rows when the fragment is not
    // current.
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) { render(); }
      public void afterTextChanged(Editable s) {}
    });
    return root;
  }
  @Override public void onStart() {
    super.onStart(); foreground = true;
    // foreground is set first because current() requires it.
    if (!current() || card == null) { changed(); return; }
    rtc.observe(this); rtc.connect(); loadRoster();
  }
  private void loadRoster() {
    if (!current() || busy || repo == null) return;
    // Clears the roster and selection before the request so an old choice cannot survive a reload.
    final int ticket = ++generation; roster.clear(); selected=null; render(); state.setText("正在读取本人原会话…");
    repo.roster(response -> {
      if (!current() || ticket != generation) return;
      if (response.status != LegacyApiClient.Status.SUCCESS || response.data==null) { state.setText("原会话暂未核实，请手动刷新"); return; }
      try {
        // More than 5000 entries throws, lands in the catch below and leaves no recipient
        // selected.
        JSONArray values = response.data.getJSONArray("sessions"); if (values.length() > 5000) throw new JSONException("Roster bound");
        Set<String> ids = new HashSet<>();
        // Keeps at most 100 accepted conversations.
        for (int i=0; i<values.length() && roster.size()<100; i++) {
          JSONObject s=values.getJSONObject(i); String type=s.optString("type"); long id=s.optLong("id");
          // Skips types other than group and private, ids outside 1..Integer.MAX_VALUE, and a
          // private chat whose id equals the owner's uid, e.g. id 42 when the uid is "42".
          if (!Arrays.asList("group","private").contains(type) || id<=0 || id>Integer.MAX_VALUE || (type.equals("private") && owner.stamp.uid.equals(Long.toString(id)))) continue;
          // Deduplicates on type:id, so a second "group:7" entry is dropped and the first is kept.
          if (!ids.add(type+":"+id)) continue;
          // Stores a re-parsed copy of each entry.
          roster.add(new JSONObject(s.toString()));
        }
        state.setText(""); render();
      } catch(Exception e) { state.setText("原会话身份未完整返回，未选择收件人"); }
    });
  }
  private void render() {
    if (rows==null || selection==null) return; rows.removeAllViews(); selection.setText(selected==null ? "选择一个原会话" : safeName(selected));
    // Sending also requires the RTC control channel to be ready.
    if (send != null) send.setEnabled(current() && !busy && selected!=null && pendingKey.isEmpty() && rtc.controlReady());
    if(!current()) return;
    String q = search==null ? "" : search.getText().toString().toLowerCase(Locale.ROOT);
    for(JSONObject s:roster) {
      String type=s.optString("type"), name=safeName(s);
      if(!filter.equals("all") && !type.equals(filter)) continue;
      // Matches the lowercased query against the lowercased name, the raw id, or the lowercased
      // last_msg.
      if(!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q) && !s.optString("id").contains(q) && !s.optString("last_msg").toLowerCase(Locale.ROOT).contains(q)) continue;
      ui.add(rows, ui.item(name, type.equals("group") ? "原群聊" : "原私聊", type.equals("group") ? "staff" : "person", () -> { if(current() && !busy && pendingKey.isEmpty()) { selected=s; render(); } }), -2);
      ui.line(rows);
    }
  }
  /**
   * Uses name, falling back to display_name; control characters become spaces, the result is
   * trimmed and capped at 100 chars, and an empty name becomes "会话 " plus the id.
   */
  private static String safeName(JSONObject s) { String n=s.optString("name", s.optString("display_name","")).replaceAll("[\\x00-\\x1f\\x7f]"," ").trim(); return n.isEmpty() ? "会话 " + s.optString("id") : n.substring(0,Math.min(100,n.length())); }
  private void confirmSend() {
    if(!current()||busy||selected==null||!pendingKey.isEmpty()||!rtc.controlReady()) return;
    // Captures the choice and generation so the dialog proceeds only if nothing reloaded or
    // reselected while it was open.
    JSONObject chosen=selected; int ticket=generation;
    confirm=new AlertDialog.Builder(getActivity()).setTitle("发送到 " + safeName(chosen))
      .setMessage("仅发送这张群直播卡片。收件人进入时仍须具有原群权限，卡片不会自动入群。")
      .setNegativeButton("取消",null).setPositiveButton("发送",(d,w)->{ confirm=null; if(current()&&ticket==generation&&selected==chosen) verifyAndQueue(chosen); }).create();
    confirm.show(); PageTheme.dialog(confirm);
  }
  private void verifyAndQueue(JSONObject chosen) {
    // The verifier receives a liveness check tied to this ticket so it can tell when its result is
    // stale.
    if(!current()||busy) return; busy=true; render(); state.setText("正在重新核验原群直播…"); final int ticket=++generation;
    LiveShareVerifier.verify(rtc, card, () -> current() && ticket==generation, (snapshot, reason) -> {
      // busy is released before queueing; a null snapshot shows the verifier's reason and stops.
      if(!current()||ticket!=generation) return; busy=false; if(snapshot==null) { state.setText(reason); render(); return; }
      try {
        String type=chosen.getString("type"); long target=chosen.getLong("id"); String body=card.encode(); AccountOutbox.Item row=null;
        // Scans up to 100 pending outbox items for one with the same conv_type, target_id,
        // msg_type "live" and identical encoded content, so repeating a share reuses its client id
        // instead of queueing a duplicate.
        for (AccountOutbox.Item item : host().runtime().outbox().pending(100)) {
          JSONObject old=new JSONObject(item.body);
          if (type.equals(old.optString("conv_type")) && Long.toString(target).equals(old.optString("target_id")) && "live".equals(old.optString("msg_type")) && body.equals(old.optString("content"))) { row=item; break; }
        }
        boolean created = row == null;
        if (created) row=host().runtime().outbox().getByClientId(repo.queueLiveCard(type,target,body));
        pendingKey=row.clientId; pendingType=type; pendingTarget=target; pendingName=safeName(chosen); query.setVisibility(View.VISIBLE); render();
        // A new row is dispatched; a reused row goes to lookup, since it may already have been
        // sent.
        if (created) dispatch(false); else lookup();
      } catch(Exception ex){ state.setText("原卡片未能在本机安全保存，尚未发送"); render(); }
    });
  }
  /**
   * Re-reads the item by pendingKey and returns it only if its body still matches the pending
   * type, target, "live" and the current card; missing items or parse errors give null.
   */
  private AccountOutbox.Item pending() { if(!current()||pendingKey.isEmpty()) return null; try { AccountOutbox.Item i=host().runtime().outbox().getByClientId(pendingKey); if(i==null) return null; JSONObject j=new JSONObject(i.body); if(pendingType.equals(j.optString("conv_type"))&&Long.toString(pendingTarget).equals(j.optString("target_id"))&&"live".equals(j.optString("msg_type"))&&card.encode().equals(j.optString("content"))) return i; }catch(Exception ignored){} return null; }
  private void dispatch(boolean recovery) {
    // A normal dispatch sends only items still in state "queued" and checks the receipt for any
    // other state; recovery sends whatever the state is.
    final AccountOutbox.Item item=pending(); if(item==null||busy) return; if(!recovery && !item.state.equals("queued")) { lookup(); return; }
    busy=true; render(); final int ticket=++generation; state.setText("正在发送已保留的原卡片编号…");
    // Whatever the send result, control moves to a receipt lookup rather than trusting the
    // response.
    try { repo.send(item, result -> { if(!current()||ticket!=generation) return; busy=false; state.setText("原发送已返回，正在核对原消息回执"); lookup(); }); }
    catch(Exception ignored) { busy=false; state.setText("发送结果未确认，请保留原编号查询"); render(); }
  }
  private void lookup() {
    final AccountOutbox.Item item=pending(); if(item==null||busy) return; busy=true; render(); final int ticket=++generation;
    // A stored remote id is passed only when MessageId.present accepts it; otherwise null is
    // passed.
    try { JSONObject body=new JSONObject(item.body); final String key=item.clientId; proof.receipt(pendingType,pendingTarget,key,"live",body.getString("content"),MessageId.present(item.remoteId)?item.remoteId:null,result -> {
      // Refuses to conclude if the outbox record vanished or its client id changed during the
      // read.
      if(!current()||ticket!=generation) return; busy=false; AccountOutbox.Item current=pending(); if(current==null||!current.clientId.equals(key)) { state.setText("本机原卡片记录已变化，未确认成功"); render(); return; }
      try {
        if(result.state==OriginalMessageReadRepository.State.RECEIPT_NORMAL_VERIFIED) {
          String remote=MessageId.positive(result.messageId);
          // conv_id prefixes the target with g_ or p_, e.g. group 7 becomes "g_7".
          JSONObject message=new JSONObject().put("id",remote).put("sender_id",owner.stamp.uid).put("conv_id",(pendingType.equals("group")?"g_":"p_")+pendingTarget).put("client_msg_id",key).put("msg_type","live").put("content",body.getString("content")).put("created_at",result.createdAt).put("status","normal");
          host().runtime().messageCache().save(pendingType,pendingTarget,new JSONArray().put(message));
          // The outbox is marked confirmed only after the message is written to the cache.
          host().runtime().outbox().confirmedFromReadback(key,remote);
          state.setText("原卡片编号、内容与消息已回读核实"); host().openChat(pendingType,pendingTarget,pendingName);
          return;
        } else if(result.state==OriginalMessageReadRepository.State.RECEIPT_RECALLED_VERIFIED) {
          // A recalled receipt is first recorded as accepted with its id, then marked recalled.
          host().runtime().outbox().accepted(key,MessageId.positive(result.messageId)); host().runtime().outbox().recalledFromReadback(key,result.messageId); state.setText("原卡片消息已撤回");
        } else {
          state.setText(result.error.isEmpty() ? "原回执仍待核对，没有重复发送" : result.error);
          // An unknown absence offers a retry that reuses the same client id and content, and only
          // if no newer operation started since the dialog opened.
          if(result.state==OriginalMessageReadRepository.State.ABSENT_UNKNOWN) {
            int confirmed=generation; confirm=new AlertDialog.Builder(getActivity()).setTitle("原卡片结果仍待核对").setMessage("未查到可见回执不代表未发送。本人确认重试时只使用同一原编号与原内容。").setNegativeButton("继续保留",null)
              .setPositiveButton("原编号重试",(dialog,which)->{ confirm=null; if(current()&&confirmed==generation) dispatch(true); }).create();
            confirm.show(); PageTheme.dialog(confirm);
          }
        }
      } catch(Exception ignored) { state.setText("原回执已返回，本机安全保存尚未完成，请继续查询"); }
      // Re-renders so the send button reflects the cleared busy flag.
      render();
    }); } catch(Exception ignored) { busy=false; state.setText("原卡片回执暂不可核对"); render(); }
  }
  @Override public void changed() {
    if(!sessions.current(owner)) {
      // When the session no longer matches, this bumps the generation, drops the card, roster,
      // selection and dialog, and disables both buttons; otherwise it only re-renders.
      invalid=true; generation++; roster.clear(); selected=null; card=null; if(search!=null) search.setText(""); if(confirm!=null) confirm.dismiss(); if(rows!=null) rows.removeAllViews(); pendingKey=pendingName=""; pendingTarget=0; if(selection!=null) selection.setText(""); if(send!=null) send.setEnabled(false); if(query!=null) query.setEnabled(false); if(state!=null) state.setText("登录已变化，请重新进入原群分享"); return;
    }
    render();
  }
  @Override public void onStop() {
    // Bumping the generation voids in-flight callbacks; pendingKey is kept, so the receipt query
    // can resume after restart.
    foreground=false; generation++; busy=false; if(confirm!=null){confirm.dismiss(); confirm=null;} if(rtc!=null) rtc.detach(this);
    roster.clear(); selected=null; if(rows!=null) rows.removeAllViews(); if(selection!=null) selection.setText(""); if(search!=null) search.setText(""); super.onStop();
  }
  @Override public void incoming() {}
  @Override public void onDestroy() { if(sessions != null) sessions.removeListener(this); owner=null; super.onDestroy(); }
  /**
   * Nulling state makes current() false for any callback that arrives later.
   */
  @Override public void onDestroyView() { generation++; state=null; rows=null; send=null; query=null; search=null; selection=null; super.onDestroyView(); }
  private MainActivity host() { return (MainActivity) getActivity(); }
  /**
   * Every user action and callback passes through this combined check of validity, visibility,
   * attachment, live view and unchanged session.
   */
  private boolean current() { return !invalid && foreground && isAdded() && state != null && sessions != null && sessions.current(owner); }
}
