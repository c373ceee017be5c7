/*
 * Edits a learning course or, in recovery-only mode, resolves an earlier submission whose result
 * is still unconfirmed. load() captures the signed-in owner, bumps generation, and asks the
 * repository for a pending intent first. If there is one, the recovery card is shown. Otherwise,
 * unless the page is recovery-only, the editor data is fetched and the form is built. Every async
 * callback and dialog confirmation compares its saved generation through live(), so onPause, which
 * bumps generation and sets concealed, silently drops late results; onResume then reloads. busy
 * stops a second request from starting while one is in flight.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.learning.LearningOperation;
import com.miretia.nativev3.learning.LearningOperationsRepository;
import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LearningEditorPage extends DetailScreen {
    public interface Provider { LearningOperationsRepository learningOperationsRepository(); }
    /**
     * saveError holds a failed submit's message across the reload that submit triggers, because
     * load() clears the screen and then shows the message once as its notice.
     */
    private LearningOperationsRepository repo; private SessionManager.Capture owner; private AlertDialog dialog; private boolean busy; private boolean concealed; private String saveError="";
    public static Fragment create(String id, Bundle args) {
        // Any other id yields null. The caller's bundle is copied, not changed, and recovery_only
        // is true only for the pending-operation id.
        if (!Arrays.asList("learning-course-editor", "learning-pending-operation").contains(id)) return null;
        LearningEditorPage f = new LearningEditorPage(); args = args == null ? new Bundle() : new Bundle(args); args.putBoolean("recovery_only", id.equals("learning-pending-operation")); f.setArguments(args); return f;
    }
    @Override protected String title() { return scope().getBoolean("recovery_only") ? "核对学习提交" : "维护课程"; }
    // 回调只在页面仍在、代次未变、账号未切换且未被隐藏时生效
    private boolean live(int g) { return isAdded() && g == generation && owner != null && repo != null && repo.current(owner) && !concealed; }
    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { concealed=false; return super.onCreateView(i,c,b); }
    @Override protected void load() {
        // The notice is read and cleared before any early return, so a stale error never survives
        // into a later load.
        clear(); busy=false; String notice=saveError; saveError=""; if (!(getActivity() instanceof Provider)) { state.setText("课程维护尚未接通"); return; }
        // Pre-incrementing generation invalidates callbacks from every earlier load.
        repo=((Provider)getActivity()).learningOperationsRepository(); owner=repo.capture(); if (owner==null) { state.setText("请重新登录"); return; } int g=++generation; state.setText("正在核对原提交…");
        // The pending check runs before the editor fetch, so an unresolved earlier submission must
        // be handled before new edits are possible.
        repo.pending(owner, scope().getString("operation_stream", "admin"), (i,e)->{ if(!live(g))return; if(!e.isEmpty()){ state.setText(e); return; } if(i!=null){ recovery(i,"上次提交结果待核对，请先处理原提交。"); return; } if(scope().getBoolean("recovery_only")){ state.setText(notice); empty("没有待确认的本人学习提交"); return; }
            // With the default course_id "0", the editor is for a new course, and its save button
            // reads as a free draft.
            repo.editor(owner, scope().getString("course_id", "0"), (editor, error)->{ if(!live(g)) return; if(editor==null){ state.setText(error); retry(this::load); return; } state.setText(notice); form(editor); });
        });
    }
    /**
     * Saved-state restore is disabled so the framework cannot overwrite the values refilled from
     * the repository after a reload.
     */
    private EditText input(LinearLayout parent,String label,String value,boolean multiline){ ui.add(parent,ui.text(label,13,Ui.MUTED,false),-2); EditText t=new EditText(getActivity()); t.setText(value); t.setTextSize(16); t.setSaveEnabled(false); t.setSingleLine(!multiline); if(multiline) t.setMinLines(4); ui.add(parent,t,-2); return t; }
    /**
     * The cover, video, rich-media and upload links appear only for an existing course, that is,
     * an id other than "0".
     */
    private void form(LearningOperation.Editor e){ clear(); LinearLayout c=card(); EditText title=input(c,"课程名称",e.title,false), intro=input(c,"课程简介",e.intro,true), category=input(c,"分类",e.category,false), sort=input(c,"排序",e.sort,false); fact(c,"原状态",e.status.equals("1")?"已发布":"未发布"); fact(c,"原计费登记",e.free?"免费":e.payAmount+" "+e.payAsset); hint("这里只维护课程内容与上下架，原收费登记和已购资格保持不变。"); ui.add(c,ui.button(e.id.equals("0")?"保存免费草稿":"保存修改",true,()->{ Map<String,String>f=new LinkedHashMap<>(); f.put("operation","save"); f.put("course_id",e.id); f.put("revision",e.revision); f.put("title",title.getText().toString()); f.put("intro",intro.getText().toString()); f.put("category",category.getText().toString()); f.put("sort_order",sort.getText().toString()); submit(f); }),48); if(!e.id.equals("0")){ String[][]rows={{"课程封面","learning-cover-editor"},{"录入视频","learning-video-editor"},{"录入图文音","learning-rich-editor"},{"本人已上传文件","learning-upload-library"}}; for(String[]a:rows){ Bundle args=new Bundle(); args.putString("course_id",e.id); nav(c,a[0],"保留原计费、访问权与发布状态",a[1],args);} }
        // The target status is the opposite of the current one. For example, status "1" gives "0"
        // and the unpublish label. The confirm handler checks the generation captured when the
        // dialog opened.
        if(!e.id.equals("0")){ String status=e.status.equals("1")?"0":"1"; String label=status.equals("1")?"发布课程":"下架课程"; ui.add(c,ui.button(label,false,()->{ if(busy)return; int g=generation; dialog=new AlertDialog.Builder(getActivity()).setTitle(label).setMessage(status.equals("1")?"课程将按原访问规则显示，原收费登记不变。":"课程将对普通用户隐藏，可再次发布。原资料和已购资格保留。").setNegativeButton("返回",null).setPositiveButton("确认",(d,w)->{ if(!live(g))return; Map<String,String>f=new LinkedHashMap<>(); f.put("operation","status"); f.put("course_id",e.id); f.put("revision",e.revision); f.put("status",status); submit(f); }).show(); }),48); }
    }
    /**
     * Building an Intent serves as local validation: a RuntimeException shows the length hint and
     * sends nothing. On failure, saveError is set before load() so it becomes the notice, and it
     * is also written directly to state.
     */
    private void submit(Map<String,String>fields){ if(busy||owner==null||!repo.current(owner))return; try{ new LearningOperation.Intent(owner.stamp.uid,"validation_learning_intent",fields); } catch(RuntimeException e){ state.setText("请核对课程名称、简介、分类和排序长度。"); return; } busy=true; state.setText("正在保存原提交…"); int g=generation; repo.submit(owner,fields,(r,e)->{ if(!live(g))return; busy=false; if(r!=null)accepted(r); else{ saveError=e; load(); state.setText(e);} }); }
    /**
     * course_id is replaced only for a non-cancelled, non-"recent" result, so a new draft's
     * assigned id is used by the reload.
     */
    private void accepted(LearningOperation.Result r){ if(!r.cancelled&&!r.operation.equals("recent"))getArguments().putString("course_id",r.courseId); load(); state.setText(r.cancelled?"原提交已取消，迟到请求不会执行。":"原提交结果已核对，正在回读最新课程。"); }
    /**
     * If reconcile returns neither a result nor an error text, a "not yet found" message is shown
     * with the same retry and cancel buttons.
     */
    private void recovery(LearningOperation.Intent i,String message){ clear(); busy=false; state.setText(message); LinearLayout c=card(); fact(c,"原提交类型",i.operation.equals("save")?"课程保存":i.operation.equals("status")?"发布或下架":"最近打开记录"); fact(c,"原课程编号",i.fields.get("course_id")); if(i.fields.containsKey("title"))fact(c,"原课程名称",i.fields.get("title")); ui.add(c,ui.button("核对原结果",true,()->{ if(busy)return; busy=true; int g=generation; repo.reconcile(owner,i,(r,e)->{ if(!live(g))return; busy=false; if(r!=null)accepted(r); else recovery(i,e.isEmpty()?"服务端尚未查到原结果，可重试或取消原提交。":e); }); }),48); ui.add(c,ui.button("重试原提交",false,()->original(i,false)),48); ui.add(c,ui.button("取消尚未执行的原提交",false,()->{ int g=generation; dialog=new AlertDialog.Builder(getActivity()).setTitle("取消原提交").setMessage("已完成的提交会返回原结果；未执行的提交会取消，迟到请求也不会执行。").setNegativeButton("返回",null).setPositiveButton("确认取消",(d,w)->{ if(live(g))original(i,true);}).show(); }),48); }
    /**
     * cancel=false resends the original intent, and cancel=true asks for it to be cancelled; any
     * failure redraws the recovery card with the error.
     */
    private void original(LearningOperation.Intent i,boolean cancel){ if(busy)return; busy=true; int g=generation; repo.send(owner,i,cancel,(r,e)->{ if(!live(g))return; busy=false; if(r!=null)accepted(r); else recovery(i,e); }); }
    /**
     * Bumping generation and clearing the views keeps the previous account's data and callbacks
     * from reaching the screen after the user returns.
     */
    @Override public void onPause(){ generation++; concealed=true; busy=false; if(dialog!=null){ dialog.dismiss(); dialog=null; } if(content!=null)content.removeAllViews(); if(state!=null)state.setText("返回后重新核对当前账号"); clearRetry(); super.onPause(); }
    /**
     * Reloads only when onPause ran earlier, so the first resume does not load twice.
     */
    @Override public void onResume(){ super.onResume(); if(concealed){ concealed=false; load(); } }
}
