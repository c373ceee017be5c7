/*
 * Edits one broadcast draft for a service account, identified by a draft key that is passed in,
 * generated as a random UUID, or restored from saved state. The draft is loaded from the server,
 * edited locally and sent back through "save" with the last known revision. Publishing always
 * saves first, then shows a bottom confirmation sheet, then calls "publish". Four flags decide
 * whether the form is enabled: ready, loading, recovering and the client's current() check.
 * Instance state goes into the Bundle, except the cover, which is parked in the account's media
 * cache under the draft key.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ChatImagePreparation;
import com.miretia.nativev3.net.ServiceAccountClient;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Service-Account draft editor with explicit server save and separate publish. */
public final class ServiceAccountComposer extends Fragment implements NativeBackGuard {
    /**
     * PICK_COVER is the request code that onActivityResult matches. MAX_JPEG_BYTES caps the
     * compressed cover before Base64 encoding.
     */
    private static final int PICK_COVER=401; private static final int MAX_JPEG_BYTES=250_000;
    /**
     * Limit on the raw picked file (12 MB); reading stops with an error once the stream would
     * exceed it.
     */
    private static final int MAX_SOURCE_BYTES=12*1024*1024;
    /**
     * Prefix joined with the draft key to form the media-cache entry that carries the cover across
     * a state save.
     */
    private static final String COVER_CACHE="service-account-cover:";
    private MainActivity host; private Ui ui; private ServiceAccountClient client;
    private EditText title,body; private Switch marketLink; private ImageView preview; private Button choose,removeCover,previewSend,save;
    /**
     * cover holds Base64 JPEG text or "". coverMode is "keep", "replace" or "remove" and tells the
     * save call what to do with the server's cover. The saved* fields mirror the last
     * server-confirmed values, which edited() compares against.
     */
    private TextView status; private AlertDialog discard; private Dialog confirm; private String key,cover="", coverMode="keep",savedTitle="",savedBody="";
    /**
     * ready means a draft is available to edit, loading means a request or cover job is running,
     * and recovering means a publish outcome is unknown or already published. The form is enabled
     * only when ready is true and the other two are false.
     */
    private int revision; private boolean loading,recovering,savedMarket,ready;
    /**
     * An empty key means a new draft; onCreateView then generates a UUID for it.
     */
    static ServiceAccountComposer create(String key){ServiceAccountComposer f=new ServiceAccountComposer();Bundle b=new Bundle();b.putString("key",key);f.setArguments(b);return f;}

    @Override public View onCreateView(LayoutInflater li,ViewGroup parent,Bundle s){
        host=(MainActivity)getActivity();ui=new Ui(host);client=new ServiceAccountClient(host.runtime());String arg=getArguments().getString("key","");
        // After recreation the saved key wins over the argument, so a generated UUID for a new
        // draft stays stable across rotation.
        key=s==null?(arg.isEmpty()?UUID.randomUUID().toString():arg):s.getString("key");
        LinearLayout root=ui.col();root.setBackgroundColor(Ui.BG);ui.add(root,ui.pageHeader(arg.isEmpty()?"新建群发":"编辑群发",()->host.onBackPressed()),52);
        LinearLayout page=ui.col();page.setPadding(ui.d(16),ui.d(10),ui.d(16),ui.d(24));root.addView(ui.scroll(page),new LinearLayout.LayoutParams(-1,0,1));
        status=ui.status(page,"");status.setVisibility(View.GONE);LinearLayout form=ui.card();form.setPadding(ui.d(14),ui.d(14),ui.d(14),ui.d(14));
        title=field(form,"标题","输入消息标题",false,80);ui.gap(form,14);body=field(form,"正文","输入要发送的内容",true,4000);
        ui.gap(form,14);ui.add(form,ui.text("封面（选填）",15,Ui.INK,true),-2);ui.gap(form,8);
        preview=new ImageView(host);preview.setBackground(ui.bg(Ui.SOFT,8,false));preview.setClipToOutline(true);preview.setContentDescription("封面预览");
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);preview.setVisibility(View.GONE);ui.add(form,preview,120);
        choose=ui.button("选择图片",false,this::chooseCover);removeCover=ui.button("移除封面",false,()->{cover="";coverMode="remove";drawCover();});
        removeCover.setVisibility(View.GONE);ui.add(form,choose,48);ui.add(form,removeCover,48);ui.add(page,form,-2);ui.gap(page,10);
        marketLink=new Switch(host);marketLink.setText("添加「打开 AI超市」入口");marketLink.setTextSize(15);PageTheme.text(marketLink,Ui.INK);
        marketLink.setMinHeight(ui.d(48));ui.add(page,marketLink,-2);ui.gap(page,12);
        previewSend=ui.button("预览并群发",true,()->save(true));save=ui.button("保存草稿",false,()->save(false));
        ui.add(page,previewSend,48);ui.add(page,save,48);root.setFocusableInTouchMode(true);root.requestFocus();
        // On recreation the saved flags choose the path: recovering shows the recovery prompt,
        // ready just re-enables the form, and otherwise the first load never finished and is
        // retried. A fresh editor with a key loads from the server, and a new one is ready at
        // once.
        if(s!=null){restore(s);if(recovering){ready=true;showRecovery();}else if(ready)refreshEnabled();else loadDraft();}else if(!arg.isEmpty())loadDraft();
        else{ready=true;refreshEnabled();}
        return root;
    }

    /**
     * Adds a bold label above an input. The LengthFilter caps the typed length (80 for the title,
     * 4000 for the body), and multi-line fields show at most 10 lines.
     */
    private EditText field(LinearLayout parent,String label,String hint,boolean multi,int limit){
        ui.add(parent,ui.text(label,15,Ui.INK,true),-2);ui.gap(parent,6);EditText e=ui.field(hint,false,multi);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});if(multi)e.setMaxLines(10);ui.add(parent,e,-2);return e;
    }

    /**
     * The loading guard drops repeat taps on the retry status. A successful load overwrites all
     * local edits and resets coverMode to "keep".
     */
    private void loadDraft(){
        if(loading)return;loading=true;refreshEnabled();showStatus("正在核对记录…",null);
        client.call("draft",Collections.singletonMap("draft_key",key),(body,message,code,retryable)->{
            loading=false;
            if(body==null){refreshEnabled();showStatus(message+"，点此重试",this::loadDraft);return;}
            // A positive post_id means this draft was already published, so the editor closes
            // instead of loading it.
            if(body.optLong("post_id")>0){published();return;}
            recovering=false;ready=true;revision=body.optInt("revision");savedTitle=body.optString("title");
            savedBody=body.optString("body");savedMarket=body.optInt("open_market")==1;
            title.setText(savedTitle);this.body.setText(savedBody);marketLink.setChecked(savedMarket);
            cover=body.optString("cover");coverMode="keep";drawCover();refreshEnabled();showStatus("",null);
        });
    }

    /**
     * Opens the system document picker for any image. If no activity can handle it, an inline
     * message is shown instead of crashing.
     */
    private void chooseCover(){
        Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try{startActivityForResult(pick,PICK_COVER);}catch(ActivityNotFoundException e){showStatus("系统相册暂不可用",null);}
    }

    @Override public void onActivityResult(int requestCode,int code,Intent data){
        // Results are ignored while busy or recovering, or if the client was closed or is no
        // longer current, so a late pick cannot change a draft whose state is unsettled.
        super.onActivityResult(requestCode,code,data);if(requestCode!=PICK_COVER||code!=Activity.RESULT_OK||data==null||data.getData()==null
                ||client==null||!client.current()||loading||recovering)return;
        // Captures the app context, client and activity as locals so the worker thread doesn't
        // read fields that onDestroyView may clear.
        Uri uri=data.getData();Context app=host.getApplicationContext();ServiceAccountClient scope=client;MainActivity activity=host;
        loading=true;refreshEnabled();showStatus("正在处理封面…",null);
        // Any IOException or runtime failure leaves next as "", which the UI callback reports as
        // an unreadable image.
        new Thread(()->{String next="";try{next=prepareCover(app,uri);}catch(IOException|RuntimeException ignored){}
            final String result=next;activity.runOnUiThread(()->{
                // If the view was destroyed (client nulled) or the client changed, the result is
                // dropped.
                if(this.client!=scope||!scope.current())return;loading=false;refreshEnabled();
                if(result.isEmpty()){showStatus("封面无法读取，请选择不超过 12 MB 的图片",null);return;}
                cover=result;coverMode="replace";drawCover();showStatus("",null);});
        },"service-account-cover").start();
    }

    /**
     * Reads the image into memory with the source-size cap, passes it through
     * ChatImagePreparation, decodes it and shrinks it to at most 1280 px on the longest side. It
     * then tries falling JPEG qualities until one fits MAX_JPEG_BYTES, returning Base64 without
     * line breaks, or throws when none fits.
     */
    private static String prepareCover(Context app,Uri uri)throws IOException{
        byte[] bytes;try(InputStream in=app.getContentResolver().openInputStream(uri);ByteArrayOutputStream source=new ByteArrayOutputStream()){
            if(in==null)throw new IOException("Image unavailable");byte[] buf=new byte[8192];int n;
            // The check runs before each write, so a file even one chunk over 12 MB fails without
            // being fully buffered.
            while((n=in.read(buf))!=-1){if(source.size()+n>MAX_SOURCE_BYTES)throw new IOException("Image too large");source.write(buf,0,n);}
            bytes=source.toByteArray();
        }
        // Normalize through the chat image pipeline, then downscale and compress
        // to the API's size limit before Base64 encoding.
        bytes=ChatImagePreparation.prepare(bytes);
        // A null decode means the prepared bytes are not a decodable image.
        Bitmap source=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(source==null)throw new IOException("Image unavailable");Bitmap bitmap=source;
        try{
            int longest=Math.max(bitmap.getWidth(),bitmap.getHeight());
            // Keeps the aspect ratio. For example, 4000×3000 gives longest=4000, so
            // 4000*1280/4000=1280 by 3000*1280/4000=960. Math.max(1,…) keeps a very thin image
            // from reaching width or height 0.
            if(longest>1280){bitmap=Bitmap.createScaledBitmap(bitmap,Math.max(1,bitmap.getWidth()*1280/longest),Math.max(1,bitmap.getHeight()*1280/longest),true);}
            // Seven steps from 85 down to 24. The first result of 250,000 bytes or less wins, and
            // if even 24 is too big the image is rejected.
            int[] qualities=new int[]{85,74,64,54,44,34,24};
            for(int quality:qualities){ByteArrayOutputStream out=new ByteArrayOutputStream();
                if(bitmap.compress(Bitmap.CompressFormat.JPEG,quality,out)&&out.size()<=MAX_JPEG_BYTES)return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);}
            throw new IOException("Image too large");
        }finally{if(bitmap!=source)bitmap.recycle();source.recycle();}
    }

    /**
     * The preview and the remove button show only when decodeCover returns a bitmap, and the pick
     * button's label switches between choosing and replacing.
     */
    private void drawCover(){Bitmap bitmap=ServiceAccountPage.decodeCover(cover);preview.setImageBitmap(bitmap);preview.setVisibility(bitmap==null?View.GONE:View.VISIBLE);
        choose.setText(bitmap==null?"选择图片":"更换封面");removeCover.setVisibility(bitmap==null?View.GONE:View.VISIBLE);}

    private void save(boolean publish){
        // Empty fields are compared after trimming, and the trimmed text is what gets sent and
        // stored as saved values.
        if(!ready||loading||recovering||!client.current())return;String nextTitle=title.getText().toString().trim();String nextBody=body.getText().toString().trim();
        // Publishing needs both title and body, and focus moves to the first empty one. A plain
        // save only refuses when title, body and cover are all empty.
        if(publish&&(nextTitle.isEmpty()||nextBody.isEmpty())){showStatus("请填写标题和正文",null);(nextTitle.isEmpty()?title:body).requestFocus();return;}
        if(!publish&&nextTitle.isEmpty()&&nextBody.isEmpty()&&cover.isEmpty()){showStatus("请先填写内容或选择封面",null);return;}
        NativeMessageUi.dismissKeyboard(host);Map<String,String> body=new HashMap<>();
        body.put("draft_key",key);body.put("revision",Integer.toString(revision));body.put("title",nextTitle);
        body.put("body",nextBody);body.put("open_market",marketLink.isChecked()?"1":"0");body.put("cover_mode",coverMode);
        // The Base64 cover is sent only for "replace". "keep" and "remove" let the server act on
        // the mode alone.
        if("replace".equals(coverMode))body.put("cover",cover);loading=true;refreshEnabled();showStatus("正在保存草稿…",null);
        client.call("save",body,(result,message,code,retryable)->{
            loading=false;refreshEnabled();
            if(result==null){
                // ALREADY_PUBLISHED locks the form into recovery. DRAFT_CHANGED signals a revision
                // conflict and offers a confirmed reload from the server.
                if("ALREADY_PUBLISHED".equals(code)){recovering=true;showRecovery();}
                else if("DRAFT_CHANGED".equals(code))showStatus(message+"。点此读取服务器草稿",this::confirmReload);
                else showStatus(message,null);
                return;
            }
            // Records the server's new revision and treats the sent values as saved. Resetting
            // coverMode to "keep" stops the next save from re-uploading the cover.
            revision=result.optInt("revision");savedTitle=nextTitle;savedBody=nextBody;savedMarket=marketLink.isChecked();coverMode="keep";showStatus("",null);
            // The confirm sheet appears only while resumed; otherwise the user is asked to preview
            // again, while the draft itself is already saved.
            if(publish){if(isResumed())confirmSend();else showStatus("草稿已保存，请重新预览并确认群发",null);}
            else{Toast.makeText(host,"草稿已保存",Toast.LENGTH_SHORT).show();goBack();}
        });
    }

    /**
     * Asks first, because loadDraft replaces every unsaved field with the server copy.
     */
    private void confirmReload(){new AlertDialog.Builder(host).setTitle("重新读取草稿").setMessage("将用服务器上的草稿替换本页未保存内容。").setNegativeButton("继续编辑",null).setPositiveButton("重新读取",(d,w)->loadDraft()).show();}

    /**
     * The confirm field blocks a second sheet and is cleared on dismiss. The sheet shows the saved
     * title and body, not the text in the fields, since those are what publish sends.
     */
    private void confirmSend(){
        if(confirm!=null)return;Dialog dialog=new Dialog(host);confirm=dialog;dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page=ui.col();page.setPadding(ui.d(18),ui.d(18),ui.d(18),ui.d(20));page.setBackground(ui.bg(Ui.SURFACE,18,false));
        TextView title=ui.text("确认群发",20,Ui.INK,true);title.setGravity(Gravity.CENTER);ui.add(page,title,-2);
        ui.gap(page,14);ui.add(page,ui.text(savedTitle,17,Ui.INK,true),-2);
        TextView body=ui.text(savedBody,14,Ui.MUTED,false);body.setMaxLines(4);body.setEllipsize(TextUtils.TruncateAt.END);
        ui.gap(page,6);ui.add(page,body,-2);ui.gap(page,14);ui.add(page,ui.factRow("发送范围","全部用户"),-2);
        ui.add(page,ui.text("消息将进入用户的服务号收件箱。",14,Ui.MUTED,false),-2);ui.gap(page,16);
        LinearLayout actions=ui.row();actions.addView(ui.button("返回修改",false,()->dialog.dismiss()),new LinearLayout.LayoutParams(0,-2,1));
        // The flags are checked again at tap time because the state can change while the sheet is
        // open.
        Button ok=ui.button("确认发送",true,()->{if(loading||recovering||!client.current())return;dialog.dismiss();publish();});
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMarginStart(ui.d(8));actions.addView(ok,lp);
        ui.add(page,actions,-2);dialog.setContentView(page);dialog.setOnDismissListener(d->confirm=null);dialog.show();
        Window w=dialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setLayout(-1,-2);w.setGravity(Gravity.BOTTOM);}
        PageTheme.dialog(dialog);
    }

    private void publish(){
        // recovering is set before the request, so an unclear result keeps the form locked rather
        // than allowing an edit or a second send.
        loading=true;recovering=true;refreshEnabled();showStatus("正在发送…",null);Map<String,String> body=new HashMap<>();
        body.put("draft_key",key);body.put("revision",Integer.toString(revision));body.put("confirm","all_users");
        client.call("publish",body,(result,message,code,retryable)->{
            loading=false;
            // Success needs a positive post_id. A retryable error or a response without one leaves
            // the outcome unknown, so recovery is shown. Other failures unlock the form, and
            // DRAFT_CHANGED offers a reload.
            if(result!=null&&result.optLong("post_id")>0)published();
            else if(retryable||result!=null)showRecovery();
            else{recovering=false;refreshEnabled();showStatus(message,"DRAFT_CHANGED".equals(code)?this::loadDraft:null);}
        });
    }

    /**
     * The retry action is loadDraft, which closes the editor if the server reports a post_id and
     * otherwise reloads the draft and clears recovering.
     */
    private void showRecovery(){refreshEnabled();showStatus("发送结果待核对，点此查看原记录",this::loadDraft);}

    /**
     * Clearing ready and resetting coverMode makes edited() false, so leaving raises no discard
     * prompt.
     */
    private void published(){
        recovering=false;ready=false;coverMode="keep";refreshEnabled();showStatus("已群发给全部用户",null);
        Toast.makeText(host,"已群发给全部用户",Toast.LENGTH_SHORT).show();goBack();
    }

    private void refreshEnabled(){boolean enabled=ready&&!loading&&!recovering;for(View v:new View[]{title,body,marketLink,choose,removeCover,previewSend,save})v.setEnabled(enabled);}
    private void showStatus(String message,Runnable retry){status.setText(message);status.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);status.setOnClickListener(retry==null?null:v->retry.run());}
    /**
     * Before a draft is ready nothing counts as edited. Otherwise any cover change, switch change
     * or trimmed text difference from the saved values counts.
     */
    private boolean edited(){return ready&&(!coverMode.equals("keep")||marketLink.isChecked()!=savedMarket||!title.getText().toString().trim().equals(savedTitle)||!body.getText().toString().trim().equals(savedBody));}
    /**
     * Pops only while resumed and, on API 26+, only when state isn't saved, since a pop after
     * onSaveInstanceState throws IllegalStateException. Otherwise the editor simply stays open.
     */
    private void goBack(){FragmentManager manager=getFragmentManager();if(manager!=null&&isResumed()&&(Build.VERSION.SDK_INT<Build.VERSION_CODES.O||!manager.isStateSaved()))manager.popBackStack();}
    /**
     * Returning true consumes the back press. While loading it is always consumed; unedited or
     * recovering falls through to default back; otherwise a dialog offers to keep editing,
     * discard, or save, where a successful save then leaves.
     */
    @Override public boolean onNativeBack(){
        if(loading){Toast.makeText(host,"操作处理中，请稍等",Toast.LENGTH_SHORT).show();return true;}
        if(!edited()||recovering)return false;
        discard=new AlertDialog.Builder(host).setTitle("保留群发草稿？").setNegativeButton("继续编辑",null).setNeutralButton("放弃修改",(d,w)->goBack())
            .setPositiveButton("保存草稿",(d,w)->save(false)).show();discard.setOnDismissListener(d->discard=null);return true;
    }

    /**
     * Null views mean the view was never created or is gone, so the saved values stand in for
     * field contents.
     */
    @Override public void onSaveInstanceState(Bundle out){out.putString("key",key);out.putInt("revision",revision);
        out.putBoolean("recovering",recovering);out.putBoolean("ready",ready);out.putString("title",title==null?savedTitle:title.getText().toString());out.putString("body",this.body==null?savedBody:this.body.getText().toString());
        out.putBoolean("market",marketLink==null?savedMarket:marketLink.isChecked());out.putString("coverMode",coverMode);
        // The Base64 cover can reach hundreds of kilobytes, too much for saved state, so it waits
        // in the account's encrypted media cache under the draft key instead.
        NativeRuntime runtime=((MainActivity)getActivity()).runtime();runtime.mediaCache.put(runtime.sessions.capture(),COVER_CACHE+key,cover.getBytes(StandardCharsets.UTF_8));
        out.putString("savedTitle",savedTitle);out.putString("savedBody",savedBody);out.putBoolean("savedMarket",savedMarket);super.onSaveInstanceState(out);}
    /**
     * The cache entry is removed after reading, so each saved cover is restored once; a missing
     * entry yields no cover.
     */
    private void restore(Bundle s){revision=s.getInt("revision");recovering=s.getBoolean("recovering");ready=s.getBoolean("ready");title.setText(s.getString("title",""));
        body.setText(s.getString("body",""));marketLink.setChecked(s.getBoolean("market"));
        NativeRuntime runtime=host.runtime();SessionManager.Capture owner=runtime.sessions.capture();
        byte[] saved=runtime.mediaCache.get(owner,COVER_CACHE+key);runtime.mediaCache.remove(owner,COVER_CACHE+key);
        cover=saved==null?"":new String(saved,StandardCharsets.UTF_8);coverMode=s.getString("coverMode","keep");
        savedTitle=s.getString("savedTitle","");savedBody=s.getString("savedBody","");savedMarket=s.getBoolean("savedMarket");drawCover();}
    /**
     * Closing the client and nulling it is what late cover and request callbacks check via client
     * identity and current().
     */
    @Override public void onDestroyView(){if(confirm!=null)confirm.dismiss();if(discard!=null)discard.dismiss();if(client!=null)client.close();client=null;super.onDestroyView();}
}
