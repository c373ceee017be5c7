/*
 * Shows the signed-in advisor's own business settings and saves changes to them. The settings are
 * three on/off flags, four quantity bounds and a contact text, read from the server with a "quote"
 * call. A save first seals an intent holding a request id, the expected revision and the payload,
 * and stores it in SharedPreferences under the owner uid; commit then posts that intent. While an
 * intent is pending, the page only offers to look up its receipt or retire it. Every callback
 * checks foreground, generation, owner and pending, so stale responses are dropped. load must run
 * first because it sets the session, preferences and cipher the other methods use.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Advisor settings page that keeps a sealed local save intent and reconciles it against server receipts. */
public final class AdvisorSettingsPage extends RightsScreen implements SessionManager.Listener {
    private static final String ENDPOINT="api_advisor_settings_v31.php";
    /**
     * Flag keys are sent as "1" or "0". Their order matches the names array in load.
     */
    private static final String[] FLAGS={"is_open","support_deposit","support_withdrawal"};
    private static final String[] QUANTITIES={"d_min","d_max","w_min","w_max"};
    private final Map<String,CheckBox> flags=new LinkedHashMap<>();
    private final Map<String,EditText> inputs=new LinkedHashMap<>();
    /**
     * Holds the server's text for each quantity so askSave can hand it to
     * DisplayNumbers.preserveUnedited along with the edited text.
     */
    private final Map<String,String> originalQuantities=new LinkedHashMap<>();
    private SharedPreferences preferences;
    private SecretBox box;
    private SessionManager sessions;
    private SessionManager.Capture owner;
    /**
     * A non-null intent blocks new saves, and load then renders it instead of fetching a quote.
     */
    private JSONObject pending;
    /**
     * Holds the 64-hex revision from the last quote. askSave stores it as expected_revision.
     */
    private String revision="";
    private AlertDialog confirmation;
    /**
     * Set true by load and false by retireView. Callbacks check it so they do not touch a view
     * that has stopped.
     */
    private boolean foreground;
    /**
     * Ensures the session listener is added only once and removed only once.
     */
    private boolean registered;

    @Override protected String title(){return "营业设置";}

    @Override protected void load(){
        foreground=true;
        owner=(sessions=host().runtime().sessions).capture();
        // Captures the current session owner; later responses are checked against it with
        // sessions.current(owner).
        if(!registered){sessions.addListener(this);registered=true;}
        preferences=getActivity().getSharedPreferences("native_v31_advisor_settings_intents",0);
        box=new SecretBox("com.miretia.reai3");
        flags.clear();inputs.clear();originalQuantities.clear();clear();state.setText("");
        // If the sealed record cannot be read, load stops without fetching or saving, so the
        // stored record is left untouched for a later attempt.
        try{pending=readPending();
        }catch(Exception ignored){state.setText("本机原保存资料未能安全读取，已保留原记录。请勿清除应用资料。");return;}
        if(pending!=null){renderPending();return;}
        read(ENDPOINT,"quote",Collections.emptyMap(),response->{
            // Rejects a quote that arrives after the page stopped or the session changed.
            if(!foreground||!sessions.current(owner))throw new JSONException("Retired owner");
            // Accepts the quote only if the schema name matches, owner_uid equals the captured
            // uid, read_only is true and asset_operation_performed is false.
            if(!"miretia-advisor-settings-quote-v1".equals(response.getString("schema"))||
                    !owner.stamp.uid.equals(response.getString("owner_uid"))||response.opt("read_only")!=Boolean.TRUE||
                    response.opt("asset_operation_performed")!=Boolean.FALSE)throw new JSONException("Original settings scope");
            // The revision must be exactly 64 lowercase hex characters, the same format
            // readPending and the receipt check demand.
            revision=response.getString("revision");if(!revision.matches("[a-f0-9]{64}"))throw new JSONException("Original revision");
            JSONObject settings=response.getJSONObject("settings");clear();
            LinearLayout card=card();String[] names={"营业接单","充值服务","回收服务"};
            for(int i=0;i<FLAGS.length;i++){String value=settings.getString(FLAGS[i]);
                // Any flag value other than "0" or "1" rejects the whole response before a partial
                // form is shown.
                if(!value.equals("0")&&!value.equals("1"))throw new JSONException("Original flag");
                CheckBox box=new CheckBox(RightsPalette.context(getActivity()));box.setText(names[i]);box.setTextColor(Ui.INK);box.setTextSize(15);box.setChecked(value.equals("1"));ui.add(card,box,52);flags.put(FLAGS[i],box);}
            String[] labels={"充值最小数量","充值最大数量","回收最小数量","回收最大数量"};LinearLayout quantities=card();
            // Each quantity field starts with the server's text, and that text is also stored in
            // originalQuantities.
            for(int i=0;i<QUANTITIES.length;i++){ui.add(quantities,ui.text(labels[i],12,Ui.MUTED,false),ViewGroup.LayoutParams.WRAP_CONTENT);ui.gap(quantities,8);EditText input=ui.field(labels[i],false,false);input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);originalQuantities.put(QUANTITIES[i],settings.getString(QUANTITIES[i]));originalQuantities.put(QUANTITIES[i],settings.getString(QUANTITIES[i]));input.setText(settings.getString(QUANTITIES[i]));ui.add(quantities,input,50);ui.gap(quantities,16);inputs.put(QUANTITIES[i],input);}LinearLayout contact=card();
            ui.add(contact,ui.text("服务联系说明",12,Ui.MUTED,false),ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(contact,8);EditText input=ui.field("填写本人服务联系说明",false,true);input.setText(settings.getString("contact_info"));ui.add(contact,input,88);inputs.put("contact_info",input);
            hint("按原顾问资格保存本人营业配置。收款资料与自动付款配置保持原记录；本页不会付款、划转储备或解除冻结。");
            ui.add(content,ui.button("核对并保存",true,this::askSave),48);
        });
    }

    /**
     * Returns null when nothing is stored for this uid. Otherwise it Base64-decodes, decrypts with
     * the uid-bound aad, and checks the fields. For example, a generated id is "advisor_settings_"
     * plus 32 hex characters, which is 49 characters and inside the 16–80 range.
     */
    private JSONObject readPending()throws Exception{String sealed=preferences.getString(owner.stamp.uid,"");if(sealed.isEmpty())return null;JSONObject value=new JSONObject(new String(box.decrypt(Base64.decode(sealed,Base64.NO_WRAP),aad()),StandardCharsets.UTF_8));if(!value.getString("client_request_id").matches("[A-Za-z0-9_-]{16,80}")||
            !value.getString("expected_revision").matches("[a-f0-9]{64}")||!(value.get("payload_json") instanceof String))throw new JSONException("Invalid saved intention");return value;}
    /**
     * The aad ties a sealed record to one uid, so a record read under another uid's aad does not
     * decrypt. persist uses commit() and throws when it returns false, so the intent is never used
     * unless it was written.
     */
    private byte[] aad(){return("advisor-settings:"+owner.stamp.uid).getBytes(StandardCharsets.UTF_8);}    private void persist(JSONObject value)throws Exception{String sealed=Base64.encodeToString(box.encrypt(value.toString().getBytes(StandardCharsets.UTF_8),aad()),Base64.NO_WRAP);if(!preferences.edit().putString(owner.stamp.uid,sealed).commit())throw new IOException("Intent not saved");}
    /**
     * A quantity must match up to 18 digits with an optional 1–8 digit fraction: "100.5" passes,
     * while "-1", "1e3" and "1.123456789" fail. The contact text is limited to 65535 UTF-8 bytes,
     * so three-byte characters allow 21845. On confirm, the intent is persisted before pending is
     * set and before commit runs, so a stored record exists whenever a commit was sent.
     */
    private void askSave(){if(!foreground||!isResumed()||requesting||!sessions.current(owner)||pending!=null)return;JSONObject payload=new JSONObject();try{for(String key:FLAGS)payload.put(key,flags.get(key).isChecked()?"1":"0");for(String key:QUANTITIES){String value=DisplayNumbers.preserveUnedited(inputs.get(key).getText().toString().trim(),originalQuantities.get(key));if(!value.matches("[0-9]{1,18}(?:\\.[0-9]{1,8})?")){state.setText("请填写有效的非负数量，不使用负数或科学计数。");return;}payload.put(key,value);}String contact=inputs.get("contact_info").getText().toString();if(contact.getBytes(StandardCharsets.UTF_8).length>65535){state.setText("联系说明超过原服务器字段容量，请缩短后保存。");return;}payload.put("contact_info",contact);}catch(JSONException ignored){state.setText("请重新读取原配置后核对。");return;}confirmation=RightsPalette.dialog(getActivity()).setTitle("保存本人营业配置？").setMessage("保存本页核对的营业开关、服务数量区间和联系说明；不会修改收款资料、自动付款、余额或储备。").setNegativeButton("再核对",null).setPositiveButton("确认保存",(dialog,which)->{confirmation=null;if(!foreground||!isResumed()||!sessions.current(owner)||pending!=null)return;try{JSONObject intent=new JSONObject().put("client_request_id","advisor_settings_"+UUID.randomUUID().toString().replace("-","")).put("expected_revision",revision).put("payload_json",payload.toString());persist(intent);pending=intent;}catch(Exception ignored){state.setText("保存意图未能安全写入本机，未向服务器提交。");return;}renderPending();commit();}).create();confirmation.show();PageTheme.dialog(confirmation);}
    /**
     * In the pending state the form is cleared, and only receipt lookup or retirement is offered.
     */
    private void renderPending(){clear();flags.clear();inputs.clear();state.setText("");fact(card(),"原操作编号",pending.optString("client_request_id"));hint("原保存结果需要核对。先查询同一编号；不自动重复保存，也不创建第二个保存编号覆盖结果。");
        ui.add(content,ui.button("查询原保存结果",true,()->request("receipt")),48);ui.gap(content,10);ui.add(content,ui.button("核对并关闭未完成保存",false,this::askRetire),48);}
    private void commit(){request("commit");}
    /**
     * True only while this page is foreground and attached, the request's generation is still the
     * latest, and the captured owner is still the current session.
     */
    private boolean current(int generation){return foreground&&generation==this.generation&&isAdded()&&sessions!=null&&sessions.current(owner);}
    /**
     * Incrementing generation makes any older callback fail current(). commit sends the expected
     * revision and payload; receipt and retire send only the id. A receipt lookup with found false
     * must also carry absence_proves_no_write false. Otherwise the inner receipt must name the
     * same owner and id, and saved and retired must both be booleans with exactly one of them
     * true. The stored record is removed before pending is cleared, and if that removal fails,
     * pending stays set.
     */
    private void request(String operation){if(!foreground||!sessions.current(owner)||pending==null||requesting)return;requesting=true;final int generation=++this.generation;final JSONObject intent=pending;Map<String,String>body=fields("client_request_id",intent.optString("client_request_id"));if(operation.equals("commit")){body.put("expected_revision",intent.optString("expected_revision"));body.put("payload_json",intent.optString("payload_json"));}state.setText(operation.equals("commit")?"正在保存原配置…":"正在核对原保存编号…");host().runtime().api.post(ENDPOINT,operation,body,result->{if(!current(generation)||pending!=intent)return;requesting=false;if(result.status!=LegacyApiClient.Status.SUCCESS||result.data==null){state.setText(result.message.isEmpty()?"保存结果尚未确认，请查询原编号。":result.message);return;}try{JSONObject receipt=result.data;if(operation.equals("receipt")){if(!owner.stamp.uid.equals(receipt.getString("owner_uid"))||!intent.getString("client_request_id").equals(receipt.getString("client_request_id"))||!(receipt.opt("found") instanceof Boolean))throw new JSONException("Receipt lookup owner");if(!receipt.getBoolean("found")){if(receipt.opt("absence_proves_no_write")!=Boolean.FALSE)throw new JSONException("Unsafe absence proof");state.setText("尚未查到已完成回执；这不代表原请求不会迟到。可继续查询，或核对并关闭原编号后重新填写。");return;}receipt=receipt.getJSONObject("receipt");}if(!"miretia-advisor-settings-receipt-v1".equals(receipt.getString("schema"))||
                        !owner.stamp.uid.equals(receipt.getString("owner_uid"))||!intent.getString("client_request_id").equals(receipt.getString("client_request_id"))||!(receipt.opt("saved") instanceof Boolean)||!(receipt.opt("retired") instanceof Boolean)||receipt.getBoolean("saved")==receipt.getBoolean("retired")||
                        !receipt.getString("revision").matches("[a-f0-9]{64}")||
                        receipt.opt("asset_operation_performed")!=Boolean.FALSE)throw new JSONException("Original receipt mismatch");if(!preferences.edit().remove(owner.stamp.uid).commit()){state.setText("服务器回执已取得，本机原编号尚未安全关闭。请保留应用资料后再查询。");return;}pending=null;clear();state.setText(receipt.getBoolean("saved")?"营业配置已保存":"原保存编号已关闭");hint(receipt.getBoolean("saved")
                        ?"已取得本人原编号保存回执，请重新读取当前配置核对。":"服务器已阻止该编号的迟到保存，原营业配置未因此改动。");ui.add(content,ui.button("读取当前营业配置",true,this::load),48);
                }catch(Exception ignored){state.setText("原保存回执未通过完整核对，已保留原操作编号。");}});}
    /**
     * Retiring goes through request, so it obeys the same requesting guard and receipt checks as a
     * commit.
     */
    private void askRetire(){if(!foreground||!isResumed()||requesting||pending==null)return;confirmation=RightsPalette.dialog(getActivity()).setTitle("核对并关闭原保存？").setMessage("如已保存则返回原回执；否则永久阻止这个编号的迟到保存。不撤销其他已保存配置。").setNegativeButton("保留编号",null).setPositiveButton("核对并关闭",(dialog,which)->{confirmation=null;if(foreground&&isResumed())request("retire");}).create();confirmation.show();PageTheme.dialog(confirmation);}
    /**
     * Bumps generation and clears pending in memory only; the stored record is kept, so the next
     * load shows it again.
     */
    private void retireView(){foreground=false;generation++;requesting=false;if(confirmation!=null){confirmation.dismiss();confirmation=null;}flags.clear();inputs.clear();pending=null;revision="";if(content!=null)content.removeAllViews();if(state!=null)state.setText("");if(registered){sessions.removeListener(this);registered=false;}}
    @Override public void changed(){retireView();}
    @Override public void onStop(){retireView();super.onStop();}
    /**
     * Reloads after a stop only when views exist and a session capture is available.
     */
    @Override public void onStart(){super.onStart();if(content!=null&&!foreground&&host().runtime().sessions.capture()!=null)load();}
}
