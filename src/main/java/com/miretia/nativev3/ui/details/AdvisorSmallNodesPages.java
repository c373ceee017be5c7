/*
 * Serves the "advisor-small-nodes" route with a paged list of the signed-in user's own nodes,
 * either approved ("active") or awaiting review ("pending"). load captures the session owner,
 * registers for session changes and calls fetch. Each fetch takes a new epoch number, and its
 * callback renders only while current(run) still holds; otherwise it throws JSONException. The
 * callback also checks the response's scope, row count and id ordering before building rows.
 * onPause, changed and onDestroyView advance the epoch so pending callbacks become stale, and
 * onResume fetches again if the same session is still active.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvisorSmallNodesPages {
    private AdvisorSmallNodesPages(){}
    /**
     * Any other route yields null, so callers can try other page factories.
     */
    public static Fragment create(String route, Bundle args){
        if("advisor-small-nodes".equals(route))return new Nodes();
        return null;
    }
    public static final class Nodes extends RightsScreen implements SessionManager.Listener{
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private boolean active;
        /**
         * Incremented by each fetch and by every invalidation; a callback compares the run number
         * it captured against this value.
         */
        private int epoch;
        /**
         * kind is "active" or "pending"; a before value of "0" means the first page, and later
         * values are the last application id of the previous page.
         */
        private String kind="active",before="0";

        @Override
        protected String title(){return "本人下挂节点";}

        @Override
        protected void load(){
            sessions=host().runtime().sessions;
            owner=sessions.capture();
            sessions.addListener(this);
            active=true;
            fetch();
        }

        /**
         * All five conditions must hold, so a response is dropped if a newer fetch started, the
         * screen paused or detached, or the login changed.
         */
        private boolean current(int run){
            return active&&run==epoch&&isAdded()&&sessions!=null&&sessions.current(owner);
        }
        /**
         * Resets the cursor so that switching lists always starts on the first page.
         */
        private void select(String value){kind=value;before="0";fetch();}

        private void fetch(){
            // Copies of kind and before are kept so that this response is checked against the
            // request that was actually sent.
            int run=++epoch;
            String requestedKind=kind,cursor=before;
            clear();
            dismissRecovery();
            read("api_original_read_v31.php","advisor_small_nodes_read",fields(
                    "kind",requestedKind,"before_id",cursor),response->{
                // Every listed field must match exactly; a missing approval, allocation or role
                // flag fails, because opt returns null and null never equals FALSE.
                if(!current(run)||
                        !owner.stamp.uid.equals(response.optString("owner_uid"))||
                        !requestedKind.equals(response.optString("kind"))||
                        !response.optBoolean("read_only")||
                        !"original_own_reviewer".equals(response.optString("scope"))||
                        !Boolean.FALSE.equals(response.opt("approval_performed"))||
                        !Boolean.FALSE.equals(response.opt("allocation_performed"))||
                        !Boolean.FALSE.equals(response.opt("role_granted")))throw new JSONException("Wrong original reviewer scope");
                // The list is cleared again and the recovery button re-added, so the controls sit
                // above fresh rows and not after the placeholder.
                clear();dismissRecovery();
                LinearLayout controls=card();
                ui.add(controls,ui.button("已通过下挂节点",false,()->select("active")),48);
                ui.add(controls,ui.button("本人待审核申请",false,()->select("pending")),48);
                JSONArray rows=response.getJSONArray("items");
                // More than 30 rows is treated as a malformed page.
                if(rows.length()>30)throw new JSONException("Unbounded nodes");
                String previous=cursor;
                for(int index=0;index<rows.length();index++){
                    JSONObject node=rows.getJSONObject(index);
                    String applicationId=node.getString("application_id");
                    String userId=node.getString("user_id");
                    // Ids must strictly decrease. For example, after "100", "99" passes because it
                    // is shorter. On the first page, with previous "0", only the format is
                    // checked.
                    if(!validId(applicationId)||!validId(userId)||
                            (!previous.equals("0")&&compare(applicationId,previous)>=0))throw new JSONException("Original application cursor");
                    previous=applicationId;
                    String name=node.optString("display_name");
                    LinearLayout row=archiveCard(name.isEmpty()?"账号 "+userId:name,
                            "账号 "+userId+" · "+text(node,"created_at"));
                    fact(row,"原申请编号",applicationId);
                    fact(row,"用户标识",userId);
                    fact(row,"原申请时间",text(node,"created_at"));
                    String phone=node.optString("phone");
                    // Skips both an empty phone and the literal text "null".
                    if(!phone.isEmpty()&&!phone.equals("null"))fact(row,"原联系号码",phone);
                    if(kind.equals("active")){
                        fact(row,"原下挂储备",decimal(node,"token_pool"));
                        nav(row,"核对并拨付储备","进入原关系核对及本人确认页","advisor-node-allocation",
                                args("target_id",userId));
                        // The dismiss link is offered only when both ids fit in a positive 32-bit
                        // int.
                        if(originalInt(userId)&&originalInt(applicationId)){
                            Bundle bundle=args("target_uid",userId);
                            bundle.putString("application_id",applicationId);
                            nav(row,"核对并解除原下挂","先核对退款；社群迁移单独接续","advisor-node-dismiss",bundle);
                        }
                    }else{
                        fact(row,"原状态","待审核");
                        nav(row,"核对并审核原申请","通过或驳回前核对原申请及押金","advisor-node-review",
                                args("application_id",applicationId));
                    }
                    long target=0L;
                    // If parsing fails, target stays 0 and no message button is added. Otherwise
                    // it must lie between 1 and 9,007,199,254,740,991.
                    try{target=Long.parseLong(userId);}catch(Exception ignored){}
                    if(target>0&&target<=9_007_199_254_740_991L){
                        final long openTarget=target;
                        final String openName=name.isEmpty()?"下挂节点":name;
                        ui.add(row,ui.button("发送消息",false,()->{
                            // current(run) is checked again at click time, so a stale row cannot
                            // open a chat.
                            if(current(run))host().openChat("private",openTarget,openName);
                        }),48);
                    }
                }
                if(rows.length()==0)empty(kind.equals("active")?"未查到本人审核通过且仍为小节点的原记录":
                        "未查到由本人审核的待处理原申请");
                // With has_more set, next_before must equal the last rendered id. Without it,
                // next_before must be JSON null.
                if(response.getBoolean("has_more")){
                    String next=response.getString("next_before");
                    if(rows.length()==0||!next.equals(previous)||!validId(next))
                        throw new JSONException("Original next cursor");
                    ui.add(content,ui.button("下一页",false,()->{before=next;fetch();}),48);
                }else if(!response.isNull("next_before"))throw new JSONException("Terminal cursor");
                if(!cursor.equals("0"))ui.add(content,ui.button("返回第一页",false,()->select(kind)),48);
                hint("按本人原审核归属查看；本页不审批申请、不授予身份、不退还押金或拨付储备。"
                        +"下挂储备保留原存储口径，不推算可提现或兑付数量。");
            });
        }
        private void dismissRecovery(){
            ui.add(content,ui.button("查询原解除与迁移进度",false,()->{
                // Because epoch is passed as its own run, only the active, attached, session and
                // resumed checks apply here.
                if(current(epoch)&&isResumed())host().openDetail("advisor-node-dismiss",new Bundle());
            }),48);
        }
        /**
         * Accepts 1 to 10 digits with no leading zero. A 10-digit value is compared as a string
         * against "2147483647", which is numeric order at equal length.
         */
        private static boolean originalInt(String text){
            return text!=null&&text.matches("[1-9][0-9]{0,9}")&&
                    (text.length()<10||text.compareTo("2147483647")<=0);
        }
        /**
         * Orders digit strings that have no leading zeros numerically: a longer string is larger,
         * and equal lengths compare lexically. For example, "99" < "100".
         */
        private static int compare(String left,String right){
            return left.length()==right.length()?left.compareTo(right):Integer.compare(left.length(),right.length());
        }
        /**
         * Allows 1 to 19 digits and rejects a leading zero, so "0" itself fails.
         */
        private static boolean validId(String value){return value!=null&&value.matches("[1-9][0-9]{0,18}");}
        @Override public void changed(){
            // Also advances the inherited generation counter and replaces the content with a
            // prompt to reenter.
            if(sessions!=null&&!sessions.current(owner)){active=false;epoch++;generation++;clear();
                state.setText("登录已变化，请重新进入本人工作区");}
        }
        @Override public void onPause(){active=false;epoch++;generation++;if(content!=null)clear();super.onPause();}
        @Override public void onResume(){super.onResume();
            // Fetches again only if the page was deactivated and the captured session is still
            // current.
            if(sessions!=null&&sessions.current(owner)&&!active){active=true;fetch();}}
        @Override public void onDestroyView(){
            active=false;epoch++;
            // The listener is removed and the references dropped, so later session changes no
            // longer reach this view.
            if(sessions!=null)sessions.removeListener(this);
            sessions=null;owner=null;super.onDestroyView();
        }
    }
}
