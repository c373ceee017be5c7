/*
 * Drives an owner-confirmed dismissal of a node in stages. A read-only quote comes first, then a
 * journaled commit that removes the role and refunds the deposit and pool amounts, then separately
 * confirmed migration steps taken one at a time. Before the commit is posted, a local record with
 * a random client request id is saved, and its state (prepared, sent, financial_done,
 * migration_sent, retired, complete) decides which actions showJournal offers after a reload or an
 * uncertain reply. All server calls go through send, which drops replies once the page is hidden
 * or the owner changes. Journal access is serialized on the class monitor.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Original-owner advisor node dismissal and bounded migration continuation. */
public final class AdvisorNodeDismissPage extends RightsScreen implements SessionManager.Listener {
    public static final String ENDPOINT = "api_advisor_node_dismiss_v31.php";

    /**
     * Process-wide switches set by installAfterVerification; financialWrites gates the dismissal
     * confirmation and migrationWrites gates each migration step, and both are re-checked inside
     * the dialog actions.
     */
    private static volatile boolean financialWrites;
    private static volatile boolean migrationWrites;
    /**
     * Null until installed; load and send then show a message instead of posting.
     */
    private static volatile Transport transport;
    private SessionManager sessions;
    /**
     * Session captured on first load; every server call and every journal write requires
     * sessions.current(owner) to still hold.
     */
    private SessionManager.Capture owner;
    private boolean active;
    /**
     * Incremented by hide; send and dialog capture it so replies and clicks from an earlier
     * visible period are ignored.
     */
    private int epoch;
    /**
     * True while a post is outstanding; blocks a second send and disables dialog actions until the
     * reply or hide resets it.
     */
    private boolean busy;
    /**
     * Per-owner store holding at most one in-flight dismissal record; created lazily in load.
     */
    private SupportTextDraftStore journal;
    /**
     * Open confirmation dialogs; dialog opens a new one only when this is empty, and hide
     * dismisses all of them.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();

    public interface Transport {
        void post(SessionManager.Capture owner, String endpoint, Map<String, String> fields, LegacyApiClient.Completion completion);
    }

    /**
     * requireNonNull throws before any assignment, so a null transport leaves both switches
     * unchanged.
     */
    public static void installAfterVerification(Transport value, boolean enableFinancialWrites, boolean enableMigrationWrites) {
        transport = Objects.requireNonNull(value);
        financialWrites = enableFinancialWrites;
        migrationWrites = enableMigrationWrites;
    }

    public static AdvisorNodeDismissPage create(Bundle arguments) {
        AdvisorNodeDismissPage page = new AdvisorNodeDismissPage();
        // The caller's bundle is copied, and a null argument becomes an empty bundle.
        page.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
        return page;
    }

    @Override protected String title() { return "解除原下挂节点"; }

    /**
     * Handles the data of a successful reply; anything it throws is turned into a recover message
     * by send.
     */
    private interface Reply { void accept(JSONObject data) throws Exception; }
    /**
     * Accepts positive decimal ints without leading zeros that fit a signed 32-bit value; at ten
     * digits the string comparison equals numeric order, so "2147483647" passes and "2147483648"
     * fails.
     */
    private static boolean id(String v) { return v != null && v.matches("[1-9][0-9]{0,9}") && (v.length()<10||v.compareTo("2147483647")<=0); }
    private static boolean job(String v) { return v != null && v.matches("node_dismiss_job_[a-f0-9]{32}"); }
    /**
     * At most 18 digits, so the value always fits a long; acceptMigration still compares versions
     * as BigInteger.
     */
    private static boolean version(String v){ return v!=null&&v.matches("[1-9][0-9]{0,17}"); }
    /**
     * Single failure path for every contract check; callers catch the IllegalArgumentException and
     * show a message rather than retrying.
     */
    private static void require(boolean ok){ if(!ok) throw new IllegalArgumentException("Original dismissal contract incomplete"); }
    /**
     * The amount must be a JSON string with exactly four decimals, so "12.5000" passes while
     * "12.5" or the number 12.5 fail; a missing key throws JSONException.
     */
    private static String money(JSONObject r,String k)throws JSONException{Object v=r.get(k);require(v instanceof String&&((String)v).matches("(?:0|[1-9][0-9]{0,13})\\.[0-9]{4}"));return (String)v;}
    /**
     * Strictest check, used before sending and on replies: same epoch, resumed with a view,
     * activity not finishing, owner unchanged.
     */
    private boolean current(int value){return active&&epoch==value&&isAdded()&&isResumed()&&getView()!=null&&getActivity()!=null&&!getActivity().isFinishing()&&sessions!=null&&sessions.current(owner);}
    /**
     * Looser than current: no epoch, resume or view requirement, so journal writes and recover
     * still work while the page is hidden.
     */
    private boolean attachedOwner(){return active&&isAdded()&&sessions!=null&&owner!=null&&sessions.current(owner);}

    @Override protected void load() {
        // The listener is registered once per view; onDestroyView nulls sessions, so a new view
        // captures the session afresh.
        if (sessions == null) { sessions = host().runtime().sessions; owner = sessions.capture(); sessions.addListener(this); }
        active = true; busy = false; clear();
        if (!attachedOwner()) { state.setText("请重新进入本人下挂管理"); return; }
        try {
            // The store is bound to the owner's uid, so another account never sees this record.
            if (journal==null) journal=new SupportTextDraftStore(host().runtime().storageContext(),owner.stamp.uid,"advisor_node_dismiss");
            // An existing record wins over a new quote, so an unresolved commit is never replaced
            // by a fresh request id.
            JSONObject saved=loadJournal();
            if(saved.length()>0){showJournal(saved);return;}
        } catch(Exception e) { state.setText("原解除编号未能安全读取，当前不发送解除或迁移"); return; }
        String target=scope().getString("target_uid",""), app=scope().getString("application_id","");
        // Both ids must pass id; otherwise nothing is sent.
        if(!id(target)||!id(app)){ state.setText("本机未发现本人待核对的解除编号。请从本人已通过下挂节点选择原记录。"); return; }
        if(transport==null){ state.setText("原解除服务尚未完成接入验收"); return; }
        hint("先核对原关系、原福利卡质押金和通用卡经营池，再由本人确认解除。退款与身份解除完成后，社群迁移需单独查询并逐步确认。");
        // Only the read-only quote is offered here; writes come later from confirmFinance.
        ui.add(content, ui.button("核对本次原解除", true, () -> quote(target,app)), 48); state.setText("");
    }

    /**
     * Returns an empty object when nothing is stored; otherwise validates the whole record and
     * throws on any mismatch.
     */
    private JSONObject loadJournal() throws Exception {
        // Locked on the class so pages in the same process cannot interleave reads and writes of
        // the journal.
        synchronized (AdvisorNodeDismissPage.class) {
            JSONObject r=journal.load(); if(r.length()==0)return r;
            require("node-dismiss-native-v1".equals(r.optString("schema"))&&owner.stamp.uid.equals(r.optString("owner_uid"))&&r.optString("client_request_id").matches("node_dismiss_[a-f0-9]{32}")&&id(r.optString("target_uid"))&&id(r.optString("application_id"))&&r.optString("expected_revision").matches("[a-f0-9]{64}"));money(r,"deposit_refund_ua");money(r,"pool_refund_token");
            String s=r.optString("state");require(Arrays.asList("prepared","sent","financial_done","migration_sent","retired","complete").contains(s));
            // Key counts pin the exact shape: prepared and sent hold the nine base fields, later
            // states add receipt (ten), and migration_sent also adds expected_job_version
            // (eleven).
            if(s.equals("prepared")||s.equals("sent"))require(r.length()==9);else{require(r.length()==(s.equals("migration_sent")?11:10));validateReceipt(r,r.getJSONObject("receipt"));require(r.getJSONObject("receipt").getBoolean("retired")==s.equals("retired"));if(s.equals("migration_sent"))require(version(r.optString("expected_job_version")));}return r;
        }
    }
    /**
     * Reads back after writing and compares serialized forms, so a store that drops or alters data
     * fails here instead of on a later reload.
     */
    private void save(JSONObject value)throws Exception{require(attachedOwner());journal.save(value);require(value.toString().equals(loadJournal().toString()));}
    /**
     * Re-reads the journal and requires the same client request id, so a stale in-memory copy
     * cannot overwrite a different record.
     */
    private JSONObject bound(JSONObject expected)throws Exception{JSONObject actual=loadJournal();require(actual.length()>0&&expected.getString("client_request_id").equals(actual.optString("client_request_id")));return actual;}
    /**
     * The action string goes to the transport as its endpoint argument. Returns silently when busy
     * or not current. A reply arriving after hide is dropped; hide has already reset busy.
     * Failures and bad data go to recover, which redisplays any saved record, so the user can only
     * query or retire the existing id rather than resubmit.
     */
    private void send(String action, Map<String,String> extra, Reply reply){if(busy||!current(epoch))return; if(transport==null){state.setText("原服务尚未接通，已保留本机原编号");return;} int capture=epoch; busy=true;state.setText("正在核对服务器原记录…");try{transport.post(owner,action,extra,result->{if(!current(capture))return;busy=false;if(result.status==LegacyApiClient.Status.SUCCESS&&result.data!=null){try{reply.accept(result.data);}catch(Exception e){ recover("返回资料不完整，已保留原编号；请查询，不重复解除"); }}else recover(result.message.isEmpty()?"结果尚未确认，请查询原编号":result.message);});}catch(Exception e){busy=false;recover("结果尚未确认，已保留原编号，请查询");}}
    /**
     * Shows the saved record when there is one; if the journal cannot be read, the given message
     * is replaced by a warning.
     */
    private void recover(String message){if(!attachedOwner())return;try{JSONObject r=loadJournal();if(r.length()>0)showJournal(r);}catch(Exception e){message="原编号待核对，当前不重复解除或迁移";}state.setText(message);}

    /**
     * The quote must declare itself read-only with no asset, role or migration change.
     * original_deposit (eight decimals) must equal the refund numerically, since
     * BigDecimal.compareTo ignores scale: "10.00000000" equals "10.0000". The confirm button
     * appears only when both the local switch and the server's financial_write_enabled are true.
     */
    private void quote(String target,String app){if(busy||!current(epoch))return;try{JSONObject existing=loadJournal();if(existing.length()>0){showJournal(existing);return;}}catch(Exception e){recover("原编号待核对");return;}send("quote",fields("target_uid",target),data->{require("miretia-node-dismiss-quote-v1".equals(data.optString("schema"))&&owner.stamp.uid.equals(data.optString("owner_uid"))&&target.equals(data.optString("target_uid"))&&app.equals(data.optString("application_id"))&&data.optString("revision").matches("[a-f0-9]{64}")&&Boolean.TRUE.equals(data.opt("read_only"))&&Boolean.FALSE.equals(data.opt("asset_operation_performed"))&&Boolean.FALSE.equals(data.opt("role_changed"))&&Boolean.FALSE.equals(data.opt("migration_performed"))&&"existing_consistent_maps_only".equals(data.optString("migration_strategy")));String refund=money(data,"deposit_refund_ua"),pool=money(data,"pool_refund_token");String deposit=data.getString("original_deposit");require(deposit.matches("(?:0|[1-9][0-9]{0,11})\\.[0-9]{8}")&&new BigDecimal(deposit).compareTo(new BigDecimal(refund))==0);clear();LinearLayout card=card();fact(card,"原申请编号",app);fact(card,"原下挂用户标识",target);fact(card,"退回原质押金",refund+" 张福利卡");fact(card,"清退经营池",pool+" 张通用卡");hint("本次将解除原小节点身份。冻结钱包、冻结经营池保持原记录；社群迁移随后逐次接续。");if(financialWrites&&Boolean.TRUE.equals(data.opt("financial_write_enabled")))ui.add(content,ui.button("本人确认解除",true,()->confirmFinance(data)),48);else hint("已核对原记录；解除提交尚未开放。");ui.add(content,ui.button("返回核对",false,this::load),48);state.setText("");});}

    /**
     * At most one dialog at a time; the positive action re-checks the captured epoch and busy at
     * click time, because either may change while the dialog is open.
     */
    private void dialog(String title,String body,Runnable confirm){if(busy||!current(epoch)||!dialogs.isEmpty())return;int capture=epoch;AlertDialog dialog=RightsPalette.dialog(getActivity()).setTitle(title).setMessage(body).setNegativeButton("返回核对",null).setPositiveButton("本人确认",(d,w)->{if(current(capture)&&!busy)confirm.run();}).create();dialogs.add(dialog);dialog.setOnDismissListener(d->dialogs.remove(dialog));dialog.show();PageTheme.dialog(dialog);}
    /**
     * Under the class lock the journal must be empty. The record is saved as prepared and then as
     * sent before the post, so a crash or unknown result leaves a record that forces a receipt
     * query or retire instead of a second commit with a new id.
     */
    private void confirmFinance(JSONObject data){if(!financialWrites)return;dialog("确认解除此原下挂？","将解除 UID "+data.optString("target_uid")+" 的原小节点身份，并退回 "+data.optString("deposit_refund_ua")+" 张福利卡、清退 "+data.optString("pool_refund_token")+" 张通用卡。社群迁移随后单独接续。",()->{if(!financialWrites)return;try{JSONObject record;synchronized(AdvisorNodeDismissPage.class){require(loadJournal().length()==0);record=new JSONObject().put("schema","node-dismiss-native-v1").put("owner_uid",owner.stamp.uid).put("client_request_id","node_dismiss_"+UUID.randomUUID().toString().replace("-","")).put("target_uid",data.getString("target_uid")).put("application_id",data.getString("application_id")).put("expected_revision",data.getString("revision")).put("deposit_refund_ua",money(data,"deposit_refund_ua")).put("pool_refund_token",money(data,"pool_refund_token")).put("state","prepared");save(record);record.put("state","sent");save(record);}showJournal(record);send("commit",fields("target_uid",record.getString("target_uid"),"expected_revision",record.getString("expected_revision"),"client_request_id",record.getString("client_request_id"),"confirmed","1"),receipt->acceptReceipt(record,receipt));}catch(Exception e){recover("原编号保存或提交结果待核对，当前不重复解除");}});}

    /**
     * saved and retired must differ. A saved receipt must echo the record's ids, revision and
     * amounts, and ledger_ids must hold exactly UA and TOKEN. A positive amount needs a valid
     * ledger id and a zero amount needs an explicit null. For example, deposit "5.0000" with pool
     * "0.0000" requires a UA id and TOKEN null.
     */
    private void validateReceipt(JSONObject record,JSONObject r)throws Exception{require("miretia-node-dismiss-receipt-v1".equals(r.optString("schema"))&&owner.stamp.uid.equals(r.optString("owner_uid"))&&record.getString("client_request_id").equals(r.optString("client_request_id"))&&r.opt("saved") instanceof Boolean&&r.opt("retired") instanceof Boolean&&r.getBoolean("saved")!=r.getBoolean("retired")&&Boolean.FALSE.equals(r.opt("migration_complete_at_commit")));if(r.getBoolean("saved")){require("committed".equals(r.optString("financial_state"))&&Boolean.TRUE.equals(r.opt("role_removed"))&&record.getString("target_uid").equals(r.optString("target_uid"))&&record.getString("application_id").equals(r.optString("application_id"))&&record.getString("expected_revision").equals(r.optString("revision"))&&job(r.optString("migration_job_id"))&&record.getString("deposit_refund_ua").equals(money(r,"deposit_refund_ua"))&&record.getString("pool_refund_token").equals(money(r,"pool_refund_token")));JSONObject ids=r.getJSONObject("ledger_ids");require(ids.length()==2);for(String currency:Arrays.asList("UA","TOKEN")){String amount=currency.equals("UA")?r.getString("deposit_refund_ua"):r.getString("pool_refund_token");require(new BigDecimal(amount).signum()>0?id(ids.optString(currency)):ids.has(currency)&&ids.isNull(currency));}}else require("retired".equals(r.optString("financial_state"))&&Boolean.FALSE.equals(r.opt("role_removed")));}
    /**
     * When a receipt is already stored, a later one must be identical; otherwise it is stored and
     * the state becomes financial_done or retired.
     */
    private void acceptReceipt(JSONObject record,JSONObject receipt)throws Exception{validateReceipt(record,receipt);JSONObject current;synchronized(AdvisorNodeDismissPage.class){current=bound(record);if(current.has("receipt"))require(current.getJSONObject("receipt").toString().equals(receipt.toString()));else{current.put("receipt",receipt).put("state",receipt.getBoolean("saved")?"financial_done":"retired");save(current);}}showJournal(current);state.setText("");}

    /**
     * Unresolved records offer only query or retire, retired offers only close, and post-financial
     * states show the receipt and a migration query, with close only once complete.
     */
    private void showJournal(JSONObject record) throws Exception {
        clear(); String s=record.getString("state"); LinearLayout card=card(); fact(card,"原申请编号",record.getString("application_id")); fact(card,"原下挂用户标识",record.getString("target_uid")); fact(card,"本次解除编号",record.getString("client_request_id"));
        if(s.equals("prepared")||s.equals("sent")){hint("本次解除结果尚未核实。仅查询或停止原编号，不会创建新编号或再次提交解除。");ui.add(content,ui.button("查询原解除回执",true,()->queryReceipt(record)),48);ui.add(content,ui.button("停止原编号并核对结果",false,()->retire(record)),48);}
        else if(s.equals("retired")){hint("服务器已永久停止此编号，未执行本次解除。此编号不会再次提交。");ui.add(content,ui.button("结束本次核对",false,()->closeKnown(record)),48);}
        else{JSONObject r=record.getJSONObject("receipt");hint("财务解除已完成：原身份已解除，原退款回执已核实。社群迁移失败或待处理都不会再次解除或退款。");fact(card,"原质押金退款",r.getString("deposit_refund_ua")+" 张福利卡");fact(card,"原经营池清退",r.getString("pool_refund_token")+" 张通用卡");fact(card,"社群迁移任务",r.getString("migration_job_id"));hint(s.equals("migration_sent")?"上一迁移步骤结果待查询。请先读取服务器进度，再决定是否接续一步。":s.equals("complete")?"最近一次服务器回执已确认社群迁移完成，来源残留已核验。":"社群迁移待核对。每次接续均需本人确认，不自动循环操作。");ui.add(content,ui.button("查询社群迁移进度",true,()->queryMigration(record)),48);if(s.equals("complete"))ui.add(content,ui.button("结束本次核对",false,()->closeKnown(record)),48);}
    }
    /**
     * found false is not proof that nothing happened (the reply must carry absence_proves_no_write
     * false), so the record stays and the same two options remain.
     */
    private void queryReceipt(JSONObject record){String id=record.optString("client_request_id");send("receipt",fields("client_request_id",id),data->{require(owner.stamp.uid.equals(data.optString("owner_uid"))&&id.equals(data.optString("client_request_id"))&&Boolean.TRUE.equals(data.opt("read_only"))&&Boolean.FALSE.equals(data.opt("absence_proves_no_write"))&&data.opt("found") instanceof Boolean);if(data.getBoolean("found"))acceptReceipt(record,data.getJSONObject("receipt"));else{showJournal(bound(record));state.setText("暂未查到回执不代表未执行。可继续查询，或永久停止此编号并核对结果。");}});}
    /**
     * The reply is handled as a receipt, so validateReceipt accepts either a saved commit or a
     * retired id.
     */
    private void retire(JSONObject record){dialog("永久停止本次原编号？","已完成的解除将返回原财务回执；尚未提交的编号将永久停止。不会撤销已完成退款。",()->send("retire",fields("client_request_id",record.optString("client_request_id")),data->acceptReceipt(record,data)));}
    /**
     * Null means not yet known; otherwise the value must be an integral number from 0 to 5000.
     * 12.5 fails because its double value differs from longValue 12.
     */
    private static Integer count(JSONObject data,String key)throws Exception{Object v=data.get(key);if(v==JSONObject.NULL)return null;require(v instanceof Number);Number number=(Number)v;long n=number.longValue();require(n>=0&&n<=5000&&number.doubleValue()==n);return (int)n;}
    /**
     * The job id comes from the journal's stored receipt, not from the caller's copy.
     */
    private void queryMigration(JSONObject record){try{JSONObject current=bound(record);send("migration_status",fields("job_id",current.getJSONObject("receipt").getString("migration_job_id")),data->acceptMigration(current,data,true));}catch(Exception e){recover("原迁移编号待核对");}}
    /**
     * read_only and step_performed must differ, and a query must be read-only. In migration_sent
     * the version must not go back, and a performed step must raise it by exactly one: expected
     * "7" requires "8". Counts appear only after discovery, with done plus review equal to total.
     * Completion needs all four residual counts zero. The state then returns to financial_done or
     * complete without expected_job_version, so each further step needs a fresh confirmation with
     * the newly returned version.
     */
    private void acceptMigration(JSONObject record,JSONObject data,boolean query)throws Exception{JSONObject current=bound(record);String job=current.getJSONObject("receipt").getString("migration_job_id"),phase=data.optString("state");require("miretia-node-dismiss-migration-status-v1".equals(data.optString("schema"))&&owner.stamp.uid.equals(data.optString("owner_uid"))&&job.equals(data.optString("job_id"))&&version(data.optString("version"))&&Boolean.FALSE.equals(data.opt("financial_action_performed"))&&data.opt("migration_complete") instanceof Boolean&&data.opt("discovery_complete") instanceof Boolean&&data.opt("final_consistency_verified") instanceof Boolean&&data.opt("read_only") instanceof Boolean&&data.opt("step_performed") instanceof Boolean&&data.opt("expected_version_matched") instanceof Boolean&&Arrays.asList("pending_discovery","planning","planned","applying","cleanup","blocked_dependencies","conflict","complete").contains(phase));require(data.getBoolean("read_only")!=data.getBoolean("step_performed")&&(!data.getBoolean("step_performed")||data.getBoolean("expected_version_matched")));if(query)require(data.getBoolean("read_only")&&!data.getBoolean("step_performed"));if(current.getString("state").equals("migration_sent")){BigInteger old=new BigInteger(current.getString("expected_job_version")),next=new BigInteger(data.getString("version"));require(next.compareTo(old)>=0);if(data.getBoolean("step_performed"))require(next.equals(old.add(BigInteger.ONE)));}Integer total=count(data,"total_count"),done=count(data,"cleaned_count"),review=count(data,"unknown_count");boolean complete=data.getBoolean("migration_complete");require(complete==phase.equals("complete")&&complete==data.getBoolean("final_consistency_verified"));require(!data.getBoolean("discovery_complete")?total==null&&done==null&&review==null:total!=null&&done!=null&&review!=null&&done+review==total);if(complete){require(data.getBoolean("discovery_complete")&&data.getBoolean("final_consistency_verified")&&total!=null&&total.equals(done)&&review==0);JSONObject residual=data.getJSONObject("last_residual_counts");for(String key:Arrays.asList("assignments","active_assignments","old_chat_members","old_community_members")){Object value=residual.get(key);require(value instanceof Number&&((Number)value).longValue()==0&&((Number)value).doubleValue()==0);}}JSONObject saved;synchronized(AdvisorNodeDismissPage.class){saved=bound(record);saved.remove("expected_job_version");saved.put("state",complete?"complete":"financial_done");save(saved);}showJournal(saved);LinearLayout card=card();fact(card,"当前迁移状态",phaseName(phase));fact(card,"已核对影响人数",total==null?"尚未完成发现":String.valueOf(total));fact(card,"已处理人数",done==null?"尚未确认":String.valueOf(done));fact(card,"待核对人数",review==null?"尚未确认":String.valueOf(review));if(phase.equals("conflict"))hint("原归属或来源残留尚待核对；已变化记录不会被强制覆盖。");if(phase.equals("blocked_dependencies"))hint("原迁移依赖暂未满足，财务回执保持已完成。处理依赖后可本人确认再接续。");String expected=data.getString("version");if(!complete&&migrationWrites)ui.add(content,ui.button("本人确认继续迁移一步",true,()->confirmMigration(saved,expected)),48);else if(!complete)hint("迁移接续尚未开放；原财务解除不会重新执行。");state.setText("");}
    /**
     * planning and planned share a label; acceptMigration already limits phases to the listed
     * values.
     */
    private static String phaseName(String v){switch(v){case"pending_discovery":return"核对原影响范围";case"blocked_dependencies":return"依赖待核实";case"planning":case"planned":return"核对原分配方案";case"applying":return"分批接续中";case"cleanup":return"待复核来源残留";case"conflict":return"原记录变化，待核对";case"complete":return"迁移已完成";default:return"待查询";}}
    /**
     * Allowed only from financial_done; migration_sent and the expected version are saved before
     * the post, so a reload after an unknown result shows the query-first message.
     */
    private void confirmMigration(JSONObject record,String expected){if(!migrationWrites)return;dialog("继续社群迁移一步？","财务解除已经完成。本次只接续一个有界迁移步骤，不重复退款。结果未知时将先查询本任务，不自动重试。",()->{if(!migrationWrites)return;try{JSONObject current;synchronized(AdvisorNodeDismissPage.class){current=bound(record);require(current.getString("state").equals("financial_done"));current.put("state","migration_sent").put("expected_job_version",expected);save(current);}String job=current.getJSONObject("receipt").getString("migration_job_id");showJournal(current);send("migration_resume",fields("job_id",job,"expected_version",expected,"confirmed","1"),data->acceptMigration(current,data,false));}catch(Exception e){recover("原迁移步骤结果待核对，请先查询进度");}});}
    /**
     * Only retired or complete records close. The record is copied to a store named by its request
     * id and read back, then the journal is cleared and checked empty; any failure keeps the
     * journal, so the record stays visible.
     */
    private void closeKnown(JSONObject record){if(busy||!current(epoch))return;try{synchronized(AdvisorNodeDismissPage.class){JSONObject current=bound(record);require(Arrays.asList("retired","complete").contains(current.getString("state")));SupportTextDraftStore archive=new SupportTextDraftStore(host().runtime().storageContext(),owner.stamp.uid,"dismiss_"+current.getString("client_request_id"));archive.save(current);require(archive.load().toString().equals(current.toString()));journal.clear();require(loadJournal().length()==0);}clear();hint("本次已确认的原回执已保留在本人本机记录中。");nav(content,"返回本人下挂节点","查看服务器当前原关系","advisor-small-nodes",new Bundle());state.setText("");}catch(Exception e){recover("回执归档尚未确认，保留本次编号");}}
    /**
     * Raising epoch and generation makes outstanding replies and dialog clicks no-ops, and busy is
     * reset so a later load can send again.
     */
    private void hide(){active=false;epoch++;generation++;busy=false;for(AlertDialog dialog:new ArrayList<>(dialogs))dialog.dismiss();dialogs.clear();if(content!=null)clear();}
    /**
     * Any change away from the captured owner hides the page; load is not re-run for the new
     * session.
     */
    @Override public void changed(){if(sessions!=null&&!sessions.current(owner)){hide();if(state!=null)state.setText("登录已变化，请重新进入本人下挂管理");}}
    @Override public void onPause(){hide();super.onPause();}
    /**
     * Reloads only when the page was hidden and the captured owner is still current.
     */
    @Override public void onResume(){super.onResume();if(sessions!=null&&sessions.current(owner)&&!active)load();}
    /**
     * sessions is nulled so the next load captures the session and registers the listener again.
     */
    @Override public void onDestroyView(){hide();if(sessions!=null)sessions.removeListener(this);sessions=null;owner=null;journal=null;super.onDestroyView();}
}
