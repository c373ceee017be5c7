/*
 * Lets a permitted operator reset a member's password through the legacy API in three steps. First
 * one UID is looked up with super_search_member, then the new password is entered and confirmed,
 * then reset_user_password is sent. Before sending, a PasswordResetGuard stored in private
 * SharedPreferences under the operator's UID marks the reset as pending. The mark is cleared when
 * the server echoes the same target or when the operator acknowledges a manual check, and until
 * then new resets are blocked. A generation counter, bumped on each request, pause or session
 * change, makes stale responses and dialog actions return early. The window carries FLAG_SECURE
 * while the view exists.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.MemberPasswordPolicy;
import com.miretia.nativev3.domain.PasswordResetGuard;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MemberPasswordPage
        extends RightsScreen implements SessionManager.Listener {
    private SessionManager.Capture owner; private boolean foreground=true; private boolean reload;
    private PasswordResetGuard resetGuard; private SessionManager sessions; private AlertDialog dialog;
    private EditText keyword; private EditText password; private EditText confirmation; private EditText note; private String target=""; private String targetName="";
    private boolean wasSecure;

    @Override protected String title(){return "会员密码管理";}
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saved) {
        // The prior secure state is recorded so onDestroyView clears FLAG_SECURE only if this page
        // added it.
        wasSecure = (getActivity().getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
        getActivity().getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE); sessions=host().runtime().sessions; owner=sessions.capture(); sessions.addListener(this);
        // Without a captured session no guard is built; load stops at its permission check before
        // the guard is read.
        if (owner != null) {
            String operator = owner.stamp.uid;
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "member_password_pending_v31", Context.MODE_PRIVATE);
            resetGuard = new PasswordResetGuard(new PasswordResetGuard.Store() {
                @Override public boolean write(String account) {
                    // commit() writes synchronously and returns whether it succeeded, which is
                    // what the guard receives. Keys are the operator UID, so each operator has a
                    // separate pending mark.
                    return preferences.edit().putString(operator,account).commit();
                }
                @Override public String read() { return preferences.getString(operator,""); }
                @Override public boolean clear() { return preferences.edit().remove(operator).commit(); }
            });
        }
        return super.onCreateView(inflater,container,saved);
    }
    /**
     * Every action and every async callback checks this. The page must be resumed, the session
     * captured at creation must still be current, and its UID must be allowed by the policy.
     */
    private boolean current(){return foreground && isAdded() && isResumed() && owner!=null && host().runtime().sessions.current(owner) && MemberPasswordPolicy.operator(owner.stamp.uid);}
    @Override protected void load() {
        clear(); state.setText(""); target=targetName=""; requesting=false;
        if (owner==null || !MemberPasswordPolicy.operator(owner.stamp.uid) || !host().runtime().sessions.current(owner)) { state.setText("当前账号没有原会员密码管理权限。"); return; }
        // An unresolved pending mark takes priority over the lookup form; it lives in preferences,
        // so it survives leaving the page.
        if (resetGuard!=null && resetGuard.pending()) { showPending(); return; }
        hint("仅限原超级管理员使用。请先核对会员本人申请，再按 UID 查找；服务器会再次核验原权限并记录操作日志。");
        // setSaveEnabled(false) keeps the field's text out of saved instance state.
        keyword=ui.field("会员 UID", false, false); keyword.setInputType(InputType.TYPE_CLASS_NUMBER); keyword.setSaveEnabled(false); ui.add(content,keyword,52);
        ui.add(content,ui.button("核对会员", true, this::lookup),48);
    }
    /**
     * Clearing the mark needs a second confirmation. The page returns to the lookup form only if
     * acknowledgeChecked reports success; otherwise it stays blocked.
     */
    private void showPending(){ clear(); state.setText("上次密码重置结果需要核对，已暂停新的重置。"); hint("请先在原后台审计日志核对上次操作，或让会员本人确认登录结果。退出页面、重启应用及重新登录都不会自动再次发送；本机仅保存待核标记，不保存会员密码或身份资料。"); ui.add(content,ui.button("我已独立核对原操作结果", false, () -> { if(!current() || requesting) return; dialog=RightsPalette.dialog(getActivity()).setTitle("已核对原操作结果？").setMessage("仅在已查看原后台审计日志或确认会员登录结果后继续。清除待核标记不会重发原请求，也不会撤销密码修改。").setNegativeButton("尚未核对",null).setPositiveButton("已核对",(d,w)->{dialog=null;if(!current()) return; if(resetGuard.acknowledgeChecked()) load(); else state.setText("本机待核标记未能关闭，请勿重新提交。");}).create(); dialog.show(); PageTheme.dialog(dialog);}),48);}
    /**
     * The response is used only if the page is still current and no newer request or pause has
     * changed generation. It must hold exactly one item whose id equals the typed UID. More items
     * or a different id throw, and the catch clears target without drawing the password form.
     */
    private void lookup(){ if(!current()||requesting) return; String value=keyword.getText().toString().trim(); if(!MemberPasswordPolicy.target(value)){state.setText("请输入有效会员 UID；不能在此重置 UID2、UID3。"); return;} target=targetName=""; wipeSecrets(); int token=++generation; requesting=true; state.setText("正在按原权限核对会员…"); host().runtime().api.post("api_super_node.php","super_search_member",fields("search_type","uid","keyword",value),r->{ if(!current()||token!=generation) return; requesting=false; try{ if(r.status!= LegacyApiClient.Status.SUCCESS||r.data==null){state.setText(r.message.isEmpty()?"会员未核对，请重试查询。":r.message); return;} JSONArray items=r.data.getJSONArray("items"); if(items.length()==0){state.setText("未找到此会员。"); return;} if(items.length()!=1) throw new JSONException("Ambiguous member"); JSONObject m=items.getJSONObject(0); if(!value.equals(m.optString("id"))) throw new JSONException("Target mismatch"); target=value; targetName=m.optString("display_name",m.optString("username","")); drawMember(); }catch(Exception error){target="";state.setText("会员资料未完整核对，不能修改密码。");}}); }
    /**
     * Each input is created fresh and excluded from saved state; these references are what
     * wipeSecrets later empties.
     */
    private void drawMember(){ clear(); state.setText(""); LinearLayout card=card(); fact(card,"会员 UID",target); fact(card,"会员名称",targetName); password=ui.field("新密码（6—128字节）",true,false); confirmation=ui.field("再次输入新密码",true,false); note=ui.field("本人申请依据／处理备注",false,false); for(EditText input:java.util.Arrays.asList(password,confirmation,note)){input.setSaveEnabled(false); ui.add(content,input,52); ui.gap(content,12);} ui.add(content,ui.button("确认重置此会员密码",true,this::confirm),50); hint("重置后该会员原登录会话失效，需要使用新密码重新登录。密码不会保存到本机、日志或剪贴板。"); }
    /**
     * confirm validates locally; the note must be non-blank and at most 180 characters, counted
     * untrimmed. It then captures target and generation, so the dialog submits only if neither has
     * changed. submit records the pending claim with begin() before anything is sent, and shows
     * the pending screen if that throws. The fields map is built before wipeSecrets empties the
     * inputs. In the callback, guard.confirmed runs before the current() check, so a
     * server-confirmed reset closes the mark even after the page is left. An unconfirmed reply
     * keeps it pending, and a REJECTED status shows the server's message last.
     */
    private void confirm(){ if(!current()||requesting||!MemberPasswordPolicy.target(target)) return; if(!MemberPasswordPolicy.password(password.getText().toString())){state.setText("新密码需为6—128字节。"); return;} if(!password.getText().toString().equals(confirmation.getText().toString())){state.setText("两次输入的密码不一致。"); return;} if(note.getText().toString().trim().isEmpty()||note.getText().length()>180){state.setText("请填写180字以内的处理依据。"); return;} String expected=target; int token=generation; dialog=RightsPalette.dialog(getActivity()).setTitle("重置此会员密码？").setMessage("会员："+targetName+"\nUID："+expected+"\n\n此操作使原登录会话失效，并记录原后台审计日志。").setNegativeButton("取消",null).setPositiveButton("确认重置",(d,w)->{dialog=null;if(!current()||token!=generation||!expected.equals(target)) return; submit(expected);}).create(); dialog.show(); PageTheme.dialog(dialog);}    private void submit(String expected){ if(requesting||!current()) return; String claim; try { claim=resetGuard.begin(); } catch(Exception storage){ wipeSecrets(); showPending(); return; } Map<String,String> fields=fields("target_id",expected,"new_password",password.getText().toString(),"note",note.getText().toString().trim()); wipeSecrets(); requesting=true; int version=++generation; PasswordResetGuard guard=resetGuard; state.setText("正在提交本人确认的密码重置…"); try{ host().runtime().api.post("api_super_node.php","reset_user_password",fields,r->{ boolean accepted=r.status== LegacyApiClient.Status.SUCCESS && r.data!=null && expected.equals(r.data.optString("target_id")); boolean guardConfirmed = accepted && guard.confirmed(claim); if(!current()||version!=generation) return; requesting=false; clear(); target=targetName=""; state.setText(accepted?"密码已重置，服务器已记录操作日志。":"本次重置结果未确认。请核对原后台日志或会员登录结果，不要重复提交。"); if(accepted && !guardConfirmed) state.setText("服务器确认密码已重置，但本机待核标记未能关闭。请核对后再继续。"); if(r.status== LegacyApiClient.Status.REJECTED) state.setText(r.message.isEmpty()?"服务器未接受本次重置。":r.message); hint("本页不会自动重复发送密码重置请求。"); ui.add(content,ui.button("返回工作台",false,()->{if(current())getFragmentManager().popBackStack();}),48);});}catch(Exception error){requesting=false;clear();state.setText("提交结果未确认，请核对原后台日志，不要重复操作。");} finally{ fields.clear(); } }
    @Override public void changed(){
        // A session change does the same teardown as onPause and sets reload. foreground stays
        // false, so actions are refused until the next resume rebuilds the page through load.
        foreground=false;
        reload=true;
        generation++;requesting=false;if(dialog!=null){dialog.dismiss();dialog=null;}wipeSecrets();target=targetName="";if(content!=null)clear();if(state!=null)state.setText("登录已变化，请重新进入会员管理。");
    }
    /**
     * Text is emptied before the references are dropped, so the detached views no longer hold the
     * entered password.
     */
    private void wipeSecrets(){for(EditText input:java.util.Arrays.asList(password,confirmation,note))if(input!=null)input.setText("");password=confirmation=note=null;}
    @Override public void onPause(){
        foreground=false;
        reload=true;
        // Bumping generation here makes any in-flight callback skip its UI updates. The cleared
        // content is rebuilt by onResume through load.
        generation++;requesting=false;if(dialog!=null){dialog.dismiss();dialog=null;}wipeSecrets();target=targetName="";if(content!=null)clear();super.onPause();
    }
    @Override public void onResume(){
        super.onResume();
        foreground=true;
        // reload is set only by a pause or a session change, so the first resume does not call
        // load here.
        if(reload&&content!=null){
            reload=false;
            load();
        }
    }
    /**
     * The session listener registered in onCreateView is removed here, and the inputs are emptied
     * before the view goes away.
     */
    @Override public void onDestroyView(){if(sessions!=null)sessions.removeListener(this);wipeSecrets();if(!wasSecure&&getActivity()!=null)getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);super.onDestroyView();}
}
