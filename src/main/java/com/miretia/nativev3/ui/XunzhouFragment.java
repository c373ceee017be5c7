/*
 * A chat screen that sends a user's question to a remote assistant, with at most one unanswered
 * request at a time. Before any network call, submit stores the draft, the pending request and the
 * visible history through XunzhouLocalState, so a recreated screen reloads pending and offers a
 * lookup by the same request_id instead of resending. request sends a "chat" or "receipt" call
 * through XunzhouHttp, and a reply is applied only while the owner, the generation token and the
 * pending object all still match. Lifecycle callbacks and session changes bump generation so late
 * callbacks are dropped, and render derives every control's enabled state from current, busy and
 * pending.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.xunzhou.XunzhouHttp;
import com.miretia.nativev3.xunzhou.XunzhouLocalState;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XunzhouFragment extends Fragment implements SessionManager.Listener{
 /**
  * MAX limits typed characters through a LengthFilter; RESULT_MAX limits an accepted reply in
  * UTF-8 bytes, not characters.
  */
 private static final int MAX = 2000,RESULT_MAX = 16000;
 private final Handler main = new Handler(Looper.getMainLooper());
 private SessionManager sessions;
 private SessionManager.Capture owner;
 private XunzhouLocalState store;
 private XunzhouHttp transport;
 private Ui ui;
 private ScrollView conversation;
 private LinearLayout messages;
 private TextView state;
 private EditText input;
 private Button send,query;
 private JSONArray history = new JSONArray();
 private JSONObject pending;
 /**
  * After onCreate assigns it, invalid is only ever set to true in this class, so a broken session
  * or unreadable store disables the page for the rest of this instance.
  */
 private boolean invalid,foreground,busy;
 /**
  * Async work captures generation and drops itself if it has changed since.
  */
 private int generation;

 /**
  * Every action checks this: it is false once invalid, stopped, detached, after the view is
  * destroyed (state is null), or when the session no longer matches owner.
  */
 private boolean current() {
  return !invalid && foreground && isAdded() && state != null && sessions != null && sessions.current(owner);
 }

 private MainActivity host() {
  return (MainActivity) getActivity();
 }

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved);
  sessions = host().runtime().sessions;
  owner = sessions.capture();
  // An instance restored from saved state, or one with no captured owner, starts invalid and never
  // loads or sends.
  invalid = saved != null || owner == null;
  sessions.addListener(this);
 }

 @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
  invalid = invalid || !sessions.current(owner);
  ui = new Ui(getActivity());
  LinearLayout root = ui.col();
  root.setPadding(ui.d(20.0F), ui.d(10.0F), ui.d(20.0F), ui.d(18.0F));
  ui.add(root, ui.pageHeader("寻舟", () -> getFragmentManager().popBackStack()), 48);
  state = ui.status(root, "");
  messages = ui.col();
  conversation = ui.scroll(messages);
  root.addView(conversation, new LinearLayout.LayoutParams(-1, 0, 1));
  LinearLayout questions = ui.col();
  for (String question : new String[]{"我的服务顾问是谁？", "如何购买通用卡？", "如何实名认证？", "如何激活交易？"}) ui.add(questions, ui.button(question, false, () -> {
   // The guard stops a preset from overwriting the field while a request is busy or pending.
   if (!current() || busy || pending != null) return;
   input.setText(question);
   submit();
  }), -2);
  ui.add(root, ui.scroll(questions), 100);
  input = ui.field("向寻舟提问…", false, false);
  input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  input.setOnEditorActionListener((field, action, event) -> {
   if (action == EditorInfo.IME_ACTION_SEND) {
    submit();
    return true;
   }
   return false;
  });
  input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX)});
  ui.add(root, ui.text("寻舟提供解释，受理与资产状态以正式记录为准。", 12, Ui.MUTED, false), 36);
  ui.add(root, input, 52);
  send = ui.button("发送", true, this::submit);
  ui.add(root, send, 48);
  query = ui.button("查询原问题回复", false, this::lookup);
  ui.add(root, query, 44);
  // store is created only for a valid owner; without it render keeps send disabled. draft and
  // history are required keys and throw if missing, while pending is optional.
  if (owner != null && !invalid && sessions.current(owner)) try {
   store = new XunzhouLocalState(host().runtime().storageContext(), owner.stamp.uid);
   JSONObject saved_state = store.load();
   input.setText(saved_state.getString("draft"));
   history = saved_state.getJSONArray("history");
   pending = saved_state.optJSONObject("pending");
   if (pending != null) state.setText("上一个原问题结果待核对，请查询原编号");
  } catch (Exception unavailable) {
   invalid = true;
   state.setText("本机原问题记录尚未能安全读取，未发送请求");
  }
  // This overrides the storage-error text set in the catch above whenever invalid is true.
  if (invalid) state.setText("原登录或页面已变化，请重新进入寻舟");
  render();
  return root;
 }

 @Override public void onStart() {
  super.onStart();
  foreground = true;
  if (current()) {
   // Callbacks are posted to the main looper so reply handling runs on the UI thread; the
   // transport lives only between onStart and onStop.
   transport = new XunzhouHttp(sessions, task -> main.post(task));
   // onStop clears the field, so the draft is reloaded only when the field is empty and no request
   // is pending.
   if (store != null && input != null && input.getText().length() == 0 && pending == null) try {
    input.setText(store.load().optString("draft"));
   } catch (Exception unavailable) {
    invalid = true;
    state.setText("本机草稿暂未安全读取");
   }
   render();
  } else changed();
 }

 private void render() {
  if (messages == null) return;
  messages.removeAllViews();
  for (int i = 0; i < history.length(); i++) {
   JSONObject item = history.optJSONObject(i);
   if (item == null) continue;
   LinearLayout bubble = ui.card();
   ui.add(bubble, ui.text("assistant".equals(item.optString("role")) ? "寻舟" : "我", 11, Ui.MUTED, false), -2);
   TextView text = ui.text(item.optString("content"), 15, Ui.INK, false);
   text.setTextIsSelectable(true);
   ui.add(bubble, text, -2);
   ui.add(messages, bubble, -2);
   ui.gap(messages, 10);
  }
  // Send also needs store, because submit must persist the request before sending it.
  if (send != null) send.setEnabled(current() && !busy && pending == null && store != null);
  if (query != null) {
   query.setVisibility(pending == null ? View.GONE : View.VISIBLE);
   query.setEnabled(current() && !busy && pending != null);
  }
  if (input != null) input.setEnabled(current() && !busy && pending == null);
  int token = generation;
  // Posted so the scroll runs after the new bubbles are laid out; the token check skips it if the
  // view was stopped or destroyed meanwhile.
  main.post(() -> { if (current() && token == generation && conversation != null) conversation.fullScroll(View.FOCUS_DOWN); });
 }

 private void save() throws Exception { store.save(input == null ? "" : input.getText().toString(), pending, history); }

 private void submit() {
  if (!current() || busy || pending != null || store == null || transport == null) return;
  String text = input.getText().toString().trim();
  if (text.isEmpty()) return;
  try {
   // history is copied by a toString round trip so a later failure leaves the field unchanged;
   // wire and history both derive from this same copy.
   JSONArray next = new JSONArray(history.toString()).put(new JSONObject().put("role", "user").put("content", text));
   JSONArray wire = XunzhouLocalState.wire(next);
   String id = UUID.randomUUID().toString().replace("-", "");
   JSONObject original = new JSONObject().put("request_id", id).put("owner_uid", owner.stamp.uid).put("messages", wire);
   JSONArray visible = XunzhouLocalState.history(next);
   // The request is saved with an empty draft before any field changes; if saving throws, the
   // catch runs with pending still null and nothing is sent.
   store.save("", original, visible);
   pending = original;
   history = visible;
   input.setText("");
   render();
   request(false);
  } catch (Exception unavailable) {
   state.setText("本机原问题尚未安全保存，当前没有发送");
   render();
  }
 }

 private void lookup() {
  if (!current() || busy || pending == null || transport == null) return;
  request(true);
 }

 private void request(boolean result) {
  if (!current() || busy || pending == null) return;
  JSONObject original = pending;
  int token = ++generation;
  busy = true;
  state.setText(result ? "正在查询原问题结果…" : "正在等待原寻舟服务答复…");
  render();
  try {
   JSONObject body = new JSONObject().put("request_id", original.getString("request_id"));
   // A receipt lookup sends only request_id; a chat call also carries the messages.
   if (!result) body.put("messages", original.getJSONArray("messages"));
   transport.request(result ? "receipt" : "chat", body, (reply, retained, message) -> {
    // The identity check on pending drops a callback belonging to an earlier request even if the
    // token matched.
    if (!current() || token != generation || pending != original) return;
    busy = false;
    if (reply == null) {
     state.setText(message);
     // When the service did not keep the request, pending is cleared after a successful save so
     // the user may send again.
     if (!retained) try {
      store.save(input.getText().toString(), null, history);
      pending = null;
     } catch (Exception unsaved) {
      // Keep the pending request if the local record could not be saved.
      pending = original;
      state.setText("原服务未接收，本机记录仍待安全保存");
     }
     render();
     return;
    }
    try {
     // A reply echoing another request_id or owner uid falls to the invalidReply catch, leaving
     // pending for another lookup.
     if (!original.getString("request_id").equals(reply.getString("request_id")) || !owner.stamp.uid.equals(reply.getString("owner_uid"))) throw new JSONException("Original result identity");
     if (!reply.getString("state").equals("completed") || !reply.getBoolean("found")) {
      state.setText("原问题仍在处理或结果未确认；保留原编号查询，不自动重发。");
     } else {
      String actual = reply.getString("reply");
      // Example: 6000 Chinese characters at three UTF-8 bytes each make 18000 bytes, over 16000,
      // so the reply is rejected.
      if (actual.trim().isEmpty() || actual.getBytes(StandardCharsets.UTF_8).length > RESULT_MAX) throw new JSONException("Actual reply bound");
      JSONArray next = XunzhouLocalState.history(new JSONArray(history.toString()).put(new JSONObject().put("role", "assistant").put("content", actual)));
      try {
       // The store is written before history and pending change, so memory never shows an answer
       // the store lacks.
       store.save(input.getText().toString(), null, next);
      } catch (Exception unsaved) {
       pending = original;
       state.setText("原回复已返回，本机记录待保存，请继续查询");
       render();
       return;
      }
      history = next;
      pending = null;
      state.setText("");
     }
    } catch (Exception invalidReply) {
     state.setText("原回复身份或内容不完整，未确认成功");
    }
    render();
   });
  } catch (Exception invalidRequest) {
   busy = false;
   state.setText("原请求尚未确认，请查询同一编号");
   render();
  }
 }

 @Override public void changed() {
  // Only a change of session owner acts here: the transport closes, generation moves on, and all
  // local state is dropped.
  if (!sessions.current(owner)) {
   invalid = true;
   generation++;
   busy = false;
   if (transport != null) transport.close();
   history = new JSONArray();
   pending = null;
   store = null;
   if (input != null) input.setText("");
   if (messages != null) messages.removeAllViews();
   if (state != null) state.setText("登录已变化，请重新进入寻舟");
   render();
  }
 }

 @Override public void onStop() {
  foreground = false;
  // Bumping generation discards replies arriving after stop; clearing busy lets onStart allow a
  // lookup again.
  generation++;
  busy = false;
  // Saved before the field is cleared below, so the draft survives the stop.
  if (store != null && !invalid) try { save(); } catch (Exception ignored) {}
  if (transport != null) {
   transport.close();
   transport = null;
  }
  if (messages != null) messages.removeAllViews();
  if (input != null) input.setText("");
  super.onStop();
 }

 @Override public void onDestroy() {
  // Pairs with addListener in onCreate.
  if (sessions != null) sessions.removeListener(this);
  owner = null;
  history = new JSONArray();
  pending = null;
  super.onDestroy();
 }

 @Override public void onDestroyView() {
  // Invalidates posted scrolls; nulling state also makes current() false for any late callback.
  generation++;
  state = null;
  messages = null;
  conversation = null;
  input = null;
  send = null;
  query = null;
  super.onDestroyView();
 }
}
