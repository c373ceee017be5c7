/*
 * Shows the signed-in user's task that matches the code and id in the page arguments, with its
 * rewards and any completion record, and lets the user send one claim after confirming in a
 * dialog. Loads and claims are tagged with a generation counter, and replies are dropped if the
 * generation has moved on, the page is paused or the session has changed. Before posting, a local
 * attempt store marks the claim as begun. A later load with no completion record then shows that
 * pending state instead of offering the claim again. The claim button stays disabled until
 * enableAfterVerification has been called.
 */
package com.miretia.nativev3.tasks;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.ui.details.DetailScreen;

public final class TaskClaimPages {
    /**
     * Process-wide switch, volatile so a set from any thread is seen by every page; nothing here
     * clears it.
     */
    private static volatile boolean verified;
    public static void enableAfterVerification(){verified=true;}
    /**
     * Returns null for any tag but "task-claim". The arguments are copied into a new Bundle, so
     * later changes by the caller do not reach the page, and null gives an empty Bundle.
     */
    public static Fragment create(String tag,Bundle args){if(!"task-claim".equals(tag))return null;Page page=new Page();page.setArguments(args==null?new Bundle():new Bundle(args));return page;}
    public static final class Page extends DetailScreen implements SessionManager.Listener{
        private SessionManager sessions;private SessionManager.Capture owner;private boolean paused,writing;private String code,id;private TaskCenterRepository.Read pendingRead;
        private AlertDialog dialog;private TaskClaimAttemptStore store;
        @Override protected String title(){return "核对本人任务奖励";}
        /**
         * The session captured here is what current() later compares against, so work started
         * under one user is dropped after a switch.
         */
        @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle bundle){sessions=host().runtime().sessions;owner=sessions.capture();sessions.addListener(this);return super.onCreateView(inflater,container,bundle);}
        private boolean current(){return !paused&&isAdded()&&sessions!=null&&owner!=null&&sessions.current(owner);}
        @Override protected void load(){
            // Each load bumps generation and the read callback compares its captured attempt, so a
            // newer load turns an older reply into a no-op. Nothing loads while a claim is in
            // flight.
            if(!current()||writing)return;clear();final int attempt=++generation;
            try{code=OriginalTaskClaimRules.code(scope().getString("task_code",""));id=scope().getString("task_id","");
                // Accepts a positive decimal of up to 20 digits with no leading zero: "42" passes,
                // while "042" and "0" fail.
                if(!id.matches("[1-9][0-9]{0,19}"))throw new IllegalArgumentException();
                // The request carries the next id, capped at the unsigned 64-bit maximum.
                java.math.BigInteger next=new java.math.BigInteger(id).add(java.math.BigInteger.ONE);
                // For id 18446744073709551615, next is one past the cap, so the load stops with
                // the failure message.
                if(next.compareTo(new java.math.BigInteger("18446744073709551615"))>0)throw new IllegalArgumentException();
                // One store exists per captured user and code; changed() and onDestroyView drop it
                // so another user gets a fresh one. A throw from pending() ends in the failure
                // message below.
                if(store==null)store=new TaskClaimAttemptStore(getActivity(),owner.stamp.uid,code);store.pending();
                TaskCenter.Request scan=new TaskCenter.Request(false,"other",next.toString());state.setText("正在核对本人原任务和完成记录…");
                pendingRead=host().runtime().tasks.read(owner,scan,(page,message)->{if(!current()||attempt!=generation)return;
                    if(page==null){state.setText(message);ui.add(content,ui.button("重新读取原任务",false,this::load),48);return;}
                    // Exactly one item must match both id and code. A second match or none at all
                    // throws, and the retry button appears.
                    try{TaskCenter.Item task=null;for(TaskCenter.Item item:page.items)if(item.id.equals(id)&&item.code.equals(code)){if(task!=null)throw new IllegalStateException();task=item;}
                        if(task==null)throw new IllegalStateException();draw(task);
                    }catch(Exception exception){clear();state.setText("原任务或完成记录未完整返回，当前没有领取。");ui.add(content,ui.button("重新读取原任务",false,this::load),48);}
                });
            }catch(Exception exception){state.setText("本人原任务标识或本地领取状态未核实，当前没有领取。");}
        }
        private void draw(TaskCenter.Item item)throws Exception{
            clear();state.setText("");
            LinearLayout card=card();ui.add(card,ui.text(AssetNames.systemText(item.title),20,Ui.INK,true),-2);
            ui.add(card,ui.text(AssetNames.systemText(item.description),14,Ui.MUTED,false),-2);
            fact(card,"原算力卡奖励",item.ub==null?"未返回":item.ub+" 张算力卡");fact(card,"原通用卡奖励",item.token==null?"未返回":item.token+" 张通用卡");
            hint("领取只按服务器原任务资格与奖励配置处理。完成记录不等于提现或外部到账。");
            // A completion record whose code does not match is handled like an incomplete reply by
            // the caller's catch.
            if(item.completion!=null){if(!item.completion.codeMatches)throw new IllegalStateException();
                store.completed(code,true);fact(card,"本人原完成编号",item.completion.id);fact(card,"原完成时间",item.completion.created);fact(card,"原记录算力卡",item.completion.ub);fact(card,"原记录通用卡",item.completion.token);
                hint("已读到本人原完成记录，不重复领取。资产流水需单独核对。");return;}
            // A begun claim with no completion record stops here, before the eligibility check, so
            // the same claim is never offered twice.
            if(store.pending()){hint("上次领取结果待核对。当前没有原完成回执，不重复领取，也不会自动重放。");
                ui.add(content,ui.button("继续核对原完成记录",false,this::load),48);return;}
            if(!OriginalTaskClaimRules.eligible(item.claimScope,item.verify,item.eligibility,false)){hint("当前原资格尚未达到，或需原专用流程处理。没有领取奖励。");return;}
            Button claim=ui.button("本人确认领取原任务奖励",true,()->confirm(item));claim.setEnabled(verified);ui.add(content,claim,50);
            if(!verified)hint("原任务领取链尚未完成验收，当前没有发送领取。");
        }
        private void confirm(TaskCenter.Item item){if(!current()||writing||!verified)return;final int attempt=generation;LinearLayout box=ui.col();box.setPadding(ui.d(20),ui.d(12),ui.d(20),ui.d(12));
            ui.add(box,ui.text(AssetNames.systemText(item.title)+"\n当前原配置 "+item.ub+" 张算力卡 / "+item.token+" 张通用卡\n服务器按提交时原资格与配置核验；不新增奖励或支付规则。",15,Ui.INK,false),-2);
            CheckBox ok=new CheckBox(getActivity());ok.setText("我本人确认领取该原任务奖励");ok.setChecked(false);ui.add(box,ok,-2);
            // The positive button rechecks the session, the generation and the checkbox at click
            // time, because the page may have reloaded while the dialog was open.
            dialog=new AlertDialog.Builder(getActivity()).setTitle("核对本次本人领取").setView(box).setNegativeButton("取消",null).setPositiveButton("确认领取",(d,which)->{if(current()&&attempt==generation&&ok.isChecked())submit();}).create();
            // The confirm button starts disabled once the dialog shows, then follows the checkbox,
            // and it stays off once the generation has moved on.
            dialog.setOnShowListener(d->{Button confirm=dialog.getButton(AlertDialog.BUTTON_POSITIVE);confirm.setEnabled(false);ok.setOnCheckedChangeListener((box2,checked)->{AlertDialog alert=dialog;if(alert!=null)alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked&&current()&&attempt==generation);});});dialog.show();PageTheme.dialog(dialog);
        }
        /**
         * begin() must succeed before the post, so if saving fails nothing is sent. writing blocks
         * load and confirm until a reply or failure arrives.
         */
        private void submit(){if(!current()||writing||!verified)return;try{store.begin();}catch(Exception exception){state.setText("原领取状态未能安全保存，当前没有发送。");return;}writing=true;final int attempt=++generation;clear();state.setText("正在申请原任务奖励，请勿重复点击…");
            try{host().runtime().api.post("api_app.php","claim_other_task",fields("task_code",code),result->{if(!current()||attempt!=generation)return;
                    // Either outcome ends with a button that reloads the completion record, never
                    // one that repeats the claim.
                    writing=false;clear();state.setText("");hint(result.status==LegacyApiClient.Status.SUCCESS?"服务器返回本次处理结果；请以本人原完成记录与资产流水核对。":"本次领取结果待核对；当前没有重复领取。");
                    ui.add(content,ui.button("读取本人原完成记录",false,this::load),48);});
            }catch(RuntimeException exception){writing=false;clear();state.setText("本次领取结果待核对，当前没有重复发送。");ui.add(content,ui.button("读取本人原完成记录",false,this::load),48);}
        }
        /**
         * Bumping generation invalidates every outstanding callback. It then cancels the read,
         * closes the dialog and clears the shown data.
         */
        private void conceal(){generation++;writing=false;TaskCenterRepository.Read read=pendingRead;if(read!=null)read.cancel();pendingRead=null;AlertDialog live=dialog;if(live!=null){live.dismiss();dialog=null;}if(content!=null)clear();if(state!=null)state.setText("本人任务资料已隐藏，请重新读取。");}
        @Override public void onPause(){paused=true;conceal();super.onPause();}
        /**
         * Reloads only after a pause, since conceal emptied the content.
         */
        @Override public void onResume(){super.onResume();if(paused){paused=false;if(current())load();}}
        /**
         * changed() drops the owner, so current() stays false and nothing loads until the view is
         * created again.
         */
        @Override public void changed(){conceal();owner=null;store=null;} @Override public void onDestroyView(){conceal();if(sessions!=null)sessions.removeListener(this);sessions=null;owner=null;store=null;super.onDestroyView();}
    }
}
