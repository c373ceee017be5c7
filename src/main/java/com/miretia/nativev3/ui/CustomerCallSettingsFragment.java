/*
 * Lets a shop owner turn customer voice and video calls on or off for one shop, given by the
 * shop_id and shop_type arguments. Each request goes through PublicLiveRepository.reception, and
 * its reply is applied only while current holds: the fragment is active, the generation token is
 * unchanged and the captured session is still the current one. The switch stays disabled until a
 * policy read succeeds, and turning it on requires notification permission on API 33 and above.
 * onStop bumps the generation to drop pending replies, and onStart reads again after a stop.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;

import java.util.Arrays;

import org.json.JSONObject;

public final class CustomerCallSettingsFragment extends Fragment {
    private PublicLiveRepository repo;
    private SessionManager.Capture owner;
    private String shop;
    private String type;
    private Switch enabled;
    private TextView state;
    private Button retry;
    private Button notifications;
    /**
     * Set while the code changes the switch itself, so the listener does not take it for a user
     * toggle and send a write.
     */
    private boolean programmatic;
    private boolean active;
    /**
     * Incremented on view creation and on stop; each request captures it and ignores its reply
     * once it has moved.
     */
    private int generation;
    public static Fragment create(Bundle arguments) {
        CustomerCallSettingsFragment fragment= new CustomerCallSettingsFragment();
        fragment.setArguments(new Bundle(arguments));
        return fragment;
    }
    private MainActivity host(){return (MainActivity) getActivity();}
    /**
     * Also requires the session captured in onCreateView to still be current, so a reply that
     * arrives after a session change is discarded.
     */
    private boolean current(int token){return active&&isAdded()&&token==generation&&owner!=null&&repo.runtime().sessions. current(owner);}
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved){
        active=true;generation++;repo=PublicLiveRepository.shared(host());
        owner=repo.runtime().sessions.capture();
        Bundle args=getArguments();shop=args.getString("shop_id","");type=args.getString("shop_type","");
        Ui ui=new Ui(host());LinearLayout root=ui.col();
        root.setPadding(ui.d(16),ui.d(8),ui.d(16),ui.d(24));
        root.setBackgroundColor(0xFF111111);
        ui.add(root,ui.pageHeader("客户语音视频接待", ()->getFragmentManager().popBackStack()),48);
        state=ui.status(root,"");LinearLayout group=NativeMessageUi.group(ui);
        enabled=new Switch(host());enabled.setText("允许客户呼叫");
        enabled.setTextSize(16);enabled.setEnabled(false);
        ui.add(group,enabled,56);
        ui.add(group, ui.text("客户进入店铺后，呼叫授权有效24小时", 13,0xff909090,false),48);
        ui.add(root,group,-2);ui.gap(root,16);
        ui.add(root,retry=ui.button("重新读取",false,this::read),48);
        // API 26 and above open the app's notification settings directly; older versions fall back
        // to the app details screen.
        ui.add(root, notifications=ui.button("系统通知设置", false,()->startActivity(Build.VERSION.SDK_INT>= 26
                ?new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS). putExtra(Settings.EXTRA_APP_PACKAGE, host(). getPackageName())
        :new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+host().getPackageName())))),48);
        enabled.setOnCheckedChangeListener((toggle,checked)->{if(programmatic)return;
            // Without notification permission on API 33+, the switch is reverted with no write and
            // the permission is requested with code 3308; the result handler then performs the
            // write.
            if(checked&&Build.VERSION.SDK_INT>= 33&&host().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=0){setChecked(false);requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},3308);return;}
            write(checked);});
        read();return ui.scroll(root);
    }
    private void setChecked(boolean value){programmatic=true;enabled.setChecked(value);programmatic=false;}
    private void read(){int token=generation;if(!current(token))return;
        // shop must be 1 to 19 digits with no leading zero, and type one of the three listed
        // kinds; otherwise no request is sent.
        if(!shop.matches("[1-9][0-9]{0,18}")||!Arrays.asList("personal","store","brand").contains(type)){
            state.setText("请从工作台选择自己的店铺");return;}
        enabled.setEnabled(false);state.setText("正在读取…");
        repo.reception("reception/policy",PublicLiveRepository.object("shop_type",type,"shop_id",shop),(ok,unconfirmed,body,status,message)->{
            if(!current(token))return;
            if(ok&&valid(body)){
                setChecked(body. optBoolean("allow_customer_calls"));
                enabled.setEnabled(true);
                // After a good read the status line stays empty unless system notifications are
                // off for the app.
                state.setText(((NotificationManager) host().getSystemService(Context. NOTIFICATION_SERVICE)).areNotificationsEnabled()? "": "系统通知已关闭，请在通知设置中开启来电提醒");
            }else state.setText(message.isEmpty()?"接待设置未能读取":message);
        });
    }
    // The reply must echo the requested shop and carry an explicit boolean setting.
    private boolean valid(JSONObject body){
        // friendship_changed must be present and exactly false; a missing key or a non-boolean
        // value fails validation.
        return body!=null&&shop.equals(body.optString("shop_id"))&&type.equals(body. optString("shop_type"))&&body.opt("allow_customer_calls") instanceof Boolean&&Boolean.FALSE.equals(body.opt("friendship_changed"));
    }
    private void write(boolean value){int token=generation;if(!current(token))return;
        // The switch stays disabled until a reply validates; after a failed or unconfirmed save
        // only the retry button reads the state back and enables it again.
        enabled.setEnabled(false);state.setText("正在保存…");
        repo.reception("reception/configure",PublicLiveRepository.object("shop_type",type,"shop_id",shop,"enabled",value),(ok,unconfirmed,body,status,message)->{
            if(!current(token))return;
            if(ok&&valid(body)){
                setChecked(body.optBoolean("allow_customer_calls"));
                enabled.setEnabled(true);state.setText("");
            }else state.setText(unconfirmed?"设置结果未确认，请重新读取":message.isEmpty()?"接待设置未能保存，请重新读取":message);
        });
    }
    @Override public void onRequestPermissionsResult(int request,String[] names,int[] results){super.onRequestPermissionsResult(request,names,results);
        // Passing generation itself makes the token check always match, so only activity,
        // attachment and session are tested here.
        if(request!=3308||!current(generation))return;
        // A single granted result re-checks the switch and saves true.
        if(results.length==1&&results[0]==PackageManager.PERMISSION_GRANTED){setChecked(true);write(true);}
        else state.setText("未开启后台来电通知");
    }
    /**
     * onCreateView has already set active and read, so the first start does nothing; after onStop
     * has cleared active, the next start reads again.
     */
    @Override public void onStart(){super.onStart();boolean was=active;active=true;if(!was)read();}
    /**
     * Bumping generation discards replies to requests made before the stop.
     */
    @Override public void onStop(){active=false;generation++;super.onStop();}
}
