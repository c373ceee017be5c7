/*
 * Edits a supplementary note for an existing feedback record and submits it with the attachment
 * ids that are ready in scope "feedback_"+id. The text, a client request id and an unknown-result
 * flag are kept in a per-user draft. The request id is created once and reused on retries and
 * receipt lookups; changing the text clears it. Before sending, the unknown flag is saved as true,
 * so an interrupted submit comes back as a receipt lookup instead of a second submission.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportAttachmentStore;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class FeedbackSupplementFragment extends Fragment{
  /**
   * saveLater is reposted 500 ms after each edit, so the draft is written only once typing pauses.
   */
  private final Handler handler=new Handler(Looper.getMainLooper()); private final Runnable saveLater=()->save(false);
  private Ui ui; private SessionManager.Capture owner; private SupportTextDraftStore draft; private long id; private EditText input; private TextView state; private Button submitButton; private String content="",key=""; private boolean unknownResult,busy; private int generation;
  public static FeedbackSupplementFragment create(long id){FeedbackSupplementFragment f=new FeedbackSupplementFragment(); Bundle b=new Bundle(); b.putLong("id",id); f.setArguments(b); return f;}
  private MainActivity host(){return (MainActivity)getActivity();}
  /**
   * If the draft cannot be loaded, draft stays null and save never writes anything; the error text
   * is shown below the buttons.
   */
  @Override public View onCreateView(LayoutInflater i,ViewGroup p,Bundle s){id=getArguments().getLong("id"); ui=new Ui(getActivity()); LinearLayout c=ui.col(); c.setPadding(ui.d(16),ui.d(8),ui.d(16),ui.d(24)); c.setBackgroundColor(0xff111111); ui.add(c,NativeMessageUi.header(host(),ui,"补充说明与材料"),52); ui.status(c,"原受理编号 "+id); owner=host().runtime().sessions.capture(); if(owner==null){ui.status(c,"请先登录");} else {String error="原草稿暂不能读取，请保留本机资料后处理。"; try{draft=new SupportTextDraftStore(getActivity(),owner.stamp.uid,"feedback_"+id); JSONObject d=draft.load(); content=d.optString("content",content); key=d.optString("request_id",key); unknownResult=d.optBoolean("unknown"); error="";}catch(Exception ignored){draft=null;}
   // Input is disabled while the result is unknown, so the text stored with the pending key cannot
   // change. Screenshots are also blocked in that state, and the draft is saved before going to
   // them.
   input=ui.field("补充说明",false,true); input.setText(content); input.setEnabled(!unknownResult); input.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){String text=s.toString(); if(!text.equals(content))key=""; content=text; handler.removeCallbacks(saveLater); handler.postDelayed(saveLater,500);} @Override public void afterTextChanged(Editable s){}}); ui.add(c,input,180); ui.gap(c,14); ui.add(c,ui.button("添加或查看截图",false,()->{if(unknownResult){state.setText("原补充结果尚未确认，请先核对原受理记录。");return;} save(false); host().show(FeedbackAttachmentsFragment.create("feedback_"+id),true);}),48); ui.gap(c,12); submitButton=ui.button(unknownResult?"查询原补充结果":"提交补充",true,this::submit); ui.add(c,submitButton,48); state=ui.status(c,error);} return ui.scroll(c);}
  /**
   * Returns false when there is no draft or the write throws; only callers passing true show the
   * failure.
   */
  private boolean save(boolean showFailure){if(draft==null)return false;try{draft.save(new JSONObject().put("content",content).put("request_id",key).put("unknown",unknownResult));return true;}catch(Exception e){if(showFailure&&state!=null)state.setText("草稿未能安全保存，尚未提交");return false;}}
  /**
   * The order is validate, collect ready attachment ids, keep or create the key, set unknown,
   * save. If saving fails, the flag is reverted and nothing is sent. Success requires the
   * response's feedback_id to equal id. An uncertain failure keeps the key and the unknown state;
   * a definite one clears the key.
   */
  private void submit(){ if(busy||!isAdded()||owner==null||!host().runtime().sessions.current(owner))return; if(unknownResult){lookup();return;} if(content.trim().isEmpty()){state.setText("请填写要补充的说明");return;} List<String> ids; try{ids=new SupportAttachmentStore(getActivity(),owner.stamp.uid,"feedback_"+id).readyIds(); }catch(Exception e){state.setText("请先完成所有截图上传并核验回执");return;} if(key.isEmpty())key="native3_support_"+UUID.randomUUID().toString().replace("-",""); unknownResult=true; if(!save(true)){unknownResult=false;return;} busy=true; input.setEnabled(false); state.setText("正在向原受理记录补充…"); final int g=generation; host().runtime().support.supplement(id,content,ids,key,(ok,maybe,res,msg)->{if(!isAdded()||g!=generation||!host().runtime().sessions.current(owner))return; busy=false; if(ok&&res!=null&&res.optLong("feedback_id")==id)finishSupplement();
  else{unknownResult=maybe;if(!maybe)key="";save(false);state.setText(msg);input.setEnabled(!maybe);if(submitButton!=null)submitButton.setText(maybe?"查询原补充结果":"提交补充");}});}
  /**
   * A receipt counts only if its client_request_id equals the key that was sent and its
   * feedback_id equals id. When no receipt is found, the retry clears unknownResult and calls
   * submit, which keeps the existing non-empty key.
   */
  private void lookup(){if(busy||key.isEmpty())return;busy=true;final String expected=key;final int g=generation;host().runtime().support.requestReceipt(expected,(ok,maybe,res,msg)->{if(!isAdded()||g!=generation||!host().runtime().sessions.current(owner))return;busy=false;JSONObject receipt=res==null?null:res.optJSONObject("receipt");if(ok&&res!=null&&expected.equals(res.optString("client_request_id"))&&receipt!=null&&receipt.optLong("feedback_id")==id)finishSupplement();else if(res!=null&&res.optString("error_code").equals("REQUEST_RECEIPT_NOT_FOUND")){new AlertDialog.Builder(getActivity()).setTitle("未查到原补充回执").setMessage("保持原内容与原提交编号，再次尝试？不会更换编号。").setNegativeButton("继续保留",null).setPositiveButton("按原内容重试",(d,w)->{unknownResult=false;submit();}).show();}else state.setText(msg.isEmpty()?"原补充结果仍待确认，请保留当前内容与编号":msg);});}
  /**
   * Clears the fields, the text draft and the bound attachments. Cleanup errors are ignored, and
   * the screen still closes.
   */
  private void finishSupplement(){content="";key="";unknownResult=false;try{draft.clear();new SupportAttachmentStore(getActivity(),owner.stamp.uid,"feedback_"+id).clearAfterBoundReceipt();}catch(Exception ignored){}getFragmentManager().popBackStack();}
  /**
   * Cancels any pending debounced save and writes the draft at once.
   */
  @Override public void onStop(){handler.removeCallbacks(saveLater);save(false);super.onStop();}
  /**
   * Views are dropped and generation is raised, so late callbacks are ignored.
   */
  @Override public void onDestroyView(){busy=false;generation++;input=null;state=null;super.onDestroyView();}}
