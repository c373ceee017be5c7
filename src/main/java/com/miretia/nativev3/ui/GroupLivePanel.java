/*
 * Drives the on-screen view of one group's live session held by RtcSessionController. After
 * start(), a two-second tick and the controller's observer callbacks both run changed(). changed()
 * reads rtc.room(), uses same() to decide whether that room belongs to this group, and then either
 * shows audio-only controls or attaches a SurfaceViewRenderer whose VideoSink rotates frames and
 * reports their size for fitRenderer. When no matching room is active, it can join on its own:
 * first the recent room, then a single directory listing. This is skipped when a manual selection
 * or an exact public room is set. Host and viewer get different controls, and fullscreen moves the
 * view into a dialog and back. valid() gates nearly every action, and close() tears everything
 * down.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.R;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.liveshare.LiveShareLink;
import com.miretia.nativev3.liveshare.LiveShareVerifier;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.rtc.GroupLiveViewport;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** Stage for a group live room: video or audio view with host and viewer controls. */
final class GroupLivePanel extends FrameLayout implements RtcSessionController.Observer, AutoCloseable {
    /**
     * Main-thread handler for the tick and for results posted back from the video sink thread;
     * close() clears every pending callback on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MainActivity host;
    private final long group;
    /**
     * Checked by valid(); once it reports false, actions stop and the next tick closes the panel.
     */
    private final BooleanSupplier current;
    /**
     * Session captured at construction. valid() requires it to still be current, so a session
     * switch disables the panel. Its uid is compared with a room's owner_uid to tell host from
     * viewer.
     */
    private final SessionManager.Capture owner;
    private final RtcSessionController rtc;
    private final int audioPanelHeight;
    private final TextView waiting;
    private final TextView audience;
    private final TextView reminder;
    private final int shoppingSpace;
    /**
     * Set while a directory request is in flight, so readDirectory never overlaps two requests.
     */
    private boolean reading;
    /**
     * Re-entrancy guard for changed(), which can be reached again from calls it makes into the
     * controller.
     */
    private boolean updating;
    private boolean closed;
    private boolean started;
    private LinearLayout browseRow;
    private TextView browseTitle;
    private boolean fullscreen;
    /**
     * Orientation, parent, child index and layout params saved by enterFullscreen, so that
     * exitFullscreen can put the view back where it was.
     */
    private int inlineOrientation;
    private ViewGroup inlineParent;
    private int inlineIndex;
    private ViewGroup.LayoutParams inlineLayout;
    private Dialog fullscreenDialog;
    /**
     * Identifies the feed bound to the current renderer as "roomKey:source". releaseRenderer
     * parses the part after the last colon. It is volatile because the sink reads it on the video
     * thread.
     */
    private volatile String attached = "";
    /**
     * Key of the room this panel joined or hosts; close() ends the session only when the current
     * room still has this key.
     */
    private volatile String ownedRoom = "";
    /**
     * Key of a room requested by enterListedRoom and not yet reported by rtc.room(); empty means
     * no pending join.
     */
    private volatile String joining = "";
    private volatile boolean rendered;
    private volatile int frameWidth;
    private volatile int frameHeight;
    /**
     * Extra clockwise quarter turns, always 0 to 3, applied by the sink on each frame.
     */
    private volatile int quarterTurns;
    private volatile long lastFrameAt;
    private long joinAt;
    /**
     * Ensures the recent room from the controller is taken at most once per panel.
     */
    private boolean checkedRecent;
    /**
     * When non-empty, same() accepts only this merchant-public room, and directory reads and
     * auto-join are off.
     */
    private String exactPublicRoom = "";
    private boolean manualSelection;
    private JSONObject selectedRoom;
    /**
     * Elapsed-realtime before which readDirectory will not request again.
     */
    private long nextRead;
    private long rendererRetryAt;
    private boolean audioOnly;
    /**
     * Null until the first render, so the first renderMute and renderListening calls always update
     * the button.
     */
    private Boolean renderedMuted;
    private Boolean renderedListening;
    private final LiveProductShelf productShelf;
    private final LinearLayout controls;
    private final TextView flipControl;
    private TextView muteControl;
    private final TextView rotateControl;
    private final TextView fullscreenControl;
    private TextView screenControl;
    private TextView backgroundControl;
    private TextView endControl;
    private TextView listenControl;
    private AlertDialog shareOptions;
    private boolean reminderSending;
    /**
     * Key of the room a group reminder was already queued for; sharing to this group again is
     * refused for that room.
     */
    private String reminderRoom = "";
    private String audienceRoom = "";
    private String audienceText = "";
    /**
     * Cached host audience line: when it was fetched, and the earliest time of the next directory
     * refresh.
     */
    private long audienceUpdatedAt;
    private long audienceRefreshAt;
    private boolean audienceReading;
    /**
     * Volatile because the sink compares it with its own renderer to drop frames after a swap.
     */
    private volatile SurfaceViewRenderer renderer;
    private final Runnable tick =this::inspectAndSchedule;

    /**
     * Only builds the view tree; nothing is observed or shown until start() is called.
     */
    GroupLivePanel(MainActivity host, Ui ui, long group, BooleanSupplier current) {
        super(host);
        this.host=host;
        this.group=group;
        this.current=current;
        owner=host.runtime().sessions.capture();
        rtc=host.runtime().rtc;
        // Fixed panel height that onMeasure uses in audio-only mode.
        audioPanelHeight=ui.d(120);
        setBackgroundColor(0xFF101113);
        // Hidden until changed() finds a matching room or a pending join.
        setVisibility(GONE);
        setContentDescription("群直播画面");
        waiting=ui.text("正在连接直播…", 13, 0xFFE0E4E9, false);
        waiting.setTextColor(0xFFE0E4E9);
        waiting.setGravity(Gravity.CENTER);
        addView(waiting, new FrameLayout.LayoutParams(-1,-1));
        audience=ui.text("", 12, 0xFFF4F4F4, true);
        audience.setGravity(Gravity.CENTER);
        audience.setPadding(ui.d(10),ui.d(3),ui.d(10),ui.d(3));
        GradientDrawable pill=new GradientDrawable();
        pill.setColor(0xE6262729);
        pill.setCornerRadius(ui.d(14));
        audience.setBackground(pill);
        // Audience pill sits top-start, while the share button below sits top-end.
        FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(-2, -2, Gravity.TOP|Gravity.START);
        ap.setMargins(ui.d(8),ui.d(6),ui.d(8),0);
        addView(audience, ap);
        audience.setVisibility(GONE);
        audience.setMaxWidth(ui.d(210));
        reminder=ui.text("分享直播", 13, 0xFFFFFFFF, true);
        reminder.setGravity(Gravity.CENTER);
        reminder.setPadding(ui.d(10),0,ui.d(10),0);
        NativeMessageUi.interactive(ui, reminder, 0xE6262729, 12, "分享直播");
        reminder.setTextColor(0xFFF4F4F4);
        reminder.setOnClickListener(v->chooseShare());
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(-2, ui.d(44), Gravity.TOP|Gravity.END);
        rp.setMargins(ui.d(8),ui.d(6),ui.d(8),0);
        addView(reminder, rp);
        reminder.setVisibility(GONE);
        // The shelf gets valid() and exitFullscreen so that its own actions follow the panel's
        // state.
        productShelf=new LiveProductShelf(host, ui, this::valid, this::exitFullscreen);
        // End padding applied to the waiting label in audio mode while the shelf button is
        // visible, so the text avoids it.
        shoppingSpace=ui.d(106);
        FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(-2, ui.d(48), Gravity.BOTTOM|Gravity.END);
        // A 61dp bottom margin keeps the shelf button just above the 56dp controls bar.
        sp.setMarginEnd(ui.d(9)); sp.bottomMargin=ui.d(61);
        addView(productShelf.button(), sp);
        // Listener is set now but stays inert until changed() makes the panel clickable for
        // viewers.
        setOnClickListener(v->openViewer());
        setClickable(false);
        controls=ui.row();
        controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        controls.setPadding(ui.d(4),0,ui.d(4),0);
        controls.setBackgroundColor(0xB8101113);
        // Each control adds itself to the controls row in creation order; the lambdas rely on
        // control() having already checked valid().
        flipControl=control(ui,"翻转镜头",R.drawable.live_ui_flip,()->{if(valid()) rtc.flip();});
        muteControl=control(ui,"静音",R.drawable.chat_microphone,()->{
            if(valid()) rtc.mute(!rtc.microphoneMuted());
        });
        // Cycles the turn count. For example, 3 becomes 0. The sink applies the new value on the
        // next frame.
        rotateControl=control(ui,"旋转画面",R.drawable.live_ui_rotate,()->quarterTurns=(quarterTurns+1)%4);
        fullscreenControl=control(ui,"全屏",R.drawable.live_ui_fullscreen,()->{
            if(fullscreen) exitFullscreen(); else enterFullscreen();
        });
        screenControl=control(ui,"共享屏幕",R.drawable.live_ui_fullscreen,()->{if(valid()) host.requestLiveScreenShare();});
        backgroundControl=control(ui,"回到桌面",R.drawable.live_ui_fullscreen,()->{
            // Offered only when the controller keeps the live running in the background.
            if(!valid()||!rtc.keepsLiveInBackground()) return;
            new AlertDialog.Builder(host).setTitle("回到桌面继续直播")
                    .setMessage("麦克风会继续工作；结束直播请返回并点击结束，或使用系统直播通知。系统省电策略仍可能限制后台运行。")
                    .setNegativeButton("留在聊天",null)
                    .setPositiveButton("继续直播并返回桌面",(d,w)->{
                        // valid() is checked again because the dialog answer can arrive after the
                        // panel became stale.
                        if(valid()) host.startActivity(new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_HOME)); })
                    .show();
        });
        endControl=control(ui,"结束",R.drawable.live_ui_end,()->{
            if(!valid()) return;
            new AlertDialog.Builder(host).setTitle("结束群直播？")
                    .setMessage(audioOnly?"结束后将关闭麦克风。返回聊天不会结束直播。":"结束后将停止摄像头和麦克风。返回聊天不会结束直播。")
                    .setNegativeButton("继续直播",null)
                    .setPositiveButton("结束直播",(d,w)->{if(valid()) rtc.end();})
                    .show();
        });
        listenControl=control(ui,"停止收听",android.R.drawable.ic_media_pause,()->{
            if(!valid()) return;
            // Paused playback counts as not listening. For example, requested true with
            // needsResume true gives false, so the tap calls setLiveListening(true) and resumes.
            boolean requested=rtc.liveListeningRequested()&&!rtc.livePlaybackNeedsResume();
            rtc.setLiveListening(!requested);
        });
        listenControl.setVisibility(GONE);
        // Connection info control. It is not stored in a field, so changed() never hides it.
        control(ui,"连接情况",android.R.drawable.ic_menu_info_details,()->{
            if(!valid()) return;
            new AlertDialog.Builder(host).setTitle("直播连接情况")
                    .setMessage("直播服务："+(rtc.controlReady()?"已连接":"恢复中")+"\n媒体线路："+
                            rtc.transportEvidence()+"\n"+(audioOnly
                            ?("声音传输："+(rtc.liveAudioReceived()?"近期收到音频":"尚未收到连续音频"))
                            :("画面传输："+(rtc.liveVideoRecent()?"近期收到画面":"正在等待画面")))+
                            "\n\n停止收听仅关闭本机播放，协助传输可继续。完全离开并停止传输，请使用系统直播通知中的停止。退出应用不等于结束主播直播。")
                    .setPositiveButton("知道了",null)
                    .show();
        });
        // End stays hidden until changed() shows it for the room's host.
        endControl.setVisibility(GONE);
        // The 56dp height set here is read back by fitRenderer and the audio padding through
        // controls.getLayoutParams().
        addView(controls,new FrameLayout.LayoutParams(-1,ui.d(56),Gravity.BOTTOM));
    }

    /**
     * Reschedules itself every 2000 ms while valid. The first invalid pass closes a started panel
     * and does not repost, which ends the loop.
     */
    private void inspectAndSchedule() {
        if (!valid()) {
            if (started) close();
            return;
        }
        changed();
        main.postDelayed(tick, 2000);
    }

    /**
     * Creates a label with a 21dp tinted icon on top and adds it to the controls row with weight
     * 1, so visible controls share the width equally.
     */
    private TextView control(Ui ui,String text,int icon,Runnable action){
        TextView button=ui.text(text,11,0xFFEEEEEE,false);
        // mutate() gives this button its own drawable state, so the tint does not reach other
        // users of the same resource.
        Drawable source=host.getDrawable(icon).mutate();
        source.setTint(0xFFF1F3F5);
        source.setBounds(0,0,ui.d(21),ui.d(21));
        button.setCompoundDrawables(null,source,null,null);
        button.setCompoundDrawablePadding(ui.d(3));
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(text); button.setMinWidth(0); button.setPadding(ui.d(4),0,ui.d(4),0);
        NativeMessageUi.interactive(ui,button,0,0,text);
        button.setTextColor(0xFFF4F4F4);
        button.setOnClickListener(v->{
                if(!valid()) return;
                // A dead window token or a missing home activity falls back to leaving fullscreen
                // instead of crashing.
                try { action.run(); }
                catch(WindowManager.BadTokenException|ActivityNotFoundException expired) { exitFullscreen(); }
        });
        controls.addView(button,new LinearLayout.LayoutParams(0,ui.d(56),1));
        return button;
    }

    /**
     * Single gate for actions and callbacks: started and not closed, activity alive, the caller's
     * supplier true, and the captured session still current.
     */
    private boolean valid(){
        return started&&!closed&&!host.isFinishing()&&!host.isDestroyed()&&current.getAsBoolean()
                &&host.runtime().sessions.current(owner);
    }

    /**
     * Tap handling for viewers of a matching room. It retries a failed viewer first. Video then
     * toggles fullscreen, while audio resumes listening or, if already listening, offers a status
     * dialog.
     */
    private void openViewer(){
        JSONObject room=rtc.room();
        if(valid()&&same(room)&&!owner.stamp.uid.equals(room.optString("owner_uid"))){
            if(rtc.liveViewerNeedsRetry()) rtc.retryVisibleLiveViewer(group);
            else if(!audioOnly){ if(fullscreen) exitFullscreen(); else enterFullscreen(); }
            else if(!rtc.liveListeningRequested()||rtc.livePlaybackNeedsResume())
                rtc.setLiveListening(true);
            else new AlertDialog.Builder(host).setTitle("群语音直播")
                    .setMessage(rtc.liveAudioAudible()?"本机近期已播放有声内容"
                            :rtc.liveAudioReceived()?"本机正在接收音频":"正在接入主播音频")
                    .setPositiveButton("继续收听",null)
                    .setNegativeButton("停止收听",(d,w)->{if(valid()) rtc.setLiveListening(false);})
                    .show();
        }
    }

    /**
     * Audience line for the host only. Directory text is shown for 18 s after it is fetched, and
     * participant_count minus the host is the fallback: a count of 4 shows 3. Refreshes run at
     * most every 5 s.
     */
    private void updateAudience(JSONObject room,boolean owner){
        if(!owner){ audience.setVisibility(GONE); return; }
        String liveId=key(room);
        if(!liveId.equals(audienceRoom)){
            // A new room key discards the cached text and timers of the previous room.
            audienceRoom=liveId; audienceUpdatedAt=0; audienceRefreshAt=0;
            audienceText=""; audienceReading=false;
        }
        long now=SystemClock.elapsedRealtime();
        String fallback=room.has("participant_count")?"已加入 "+
                Math.max(0,room.optInt("participant_count")-1)+" 人":"正在统计观众";
        audience.setText(!audienceText.isEmpty()&&now-audienceUpdatedAt<18000
                ?audienceText:fallback);
        audience.setVisibility(VISIBLE);
        if(audienceReading||now<audienceRefreshAt||!rtc.controlReady()) return;
        // The refresh time is set before the request, so a failed request also waits 5 s.
        audienceRefreshAt=now+5000; audienceReading=true;
        rtc.directory(group,null,(ok,body,error)->{
            // The flag is cleared only for the same room; a room change has already reset it.
            if(liveId.equals(audienceRoom)) audienceReading=false;
            // Drops the result if the panel, the room or the controller's current room changed
            // while the request ran.
            if(!valid()||!liveId.equals(audienceRoom)||!liveId.equals(key(rtc.room()))) return;
            if(!ok||body==null||body.optLong("group_id")!=group) return;
            JSONArray items=body.optJSONArray("items");
            if(items==null) return;
            for(int i=0;i<items.length();i++){
                JSONObject item=items.optJSONObject(i);
                // Uses the first entry whose key matches and has viewer_count; connected and
                // audible counts are appended only when present.
                if(!liveId.equals(key(item))||!item.has("viewer_count")) continue;
                StringBuilder viewers=new StringBuilder("已加入 ")
                        .append(Math.max(0,item.optInt("viewer_count"))).append(" 人");
                if(item.has("connected_viewer_count"))
                    viewers.append("  ·  已连接 ")
                            .append(Math.max(0,item.optInt("connected_viewer_count")));
                if(item.has("audible_viewer_count"))
                    viewers.append("  ·  近期有声 ")
                            .append(Math.max(0,item.optInt("audible_viewer_count")));
                audienceText=viewers.toString();
                audienceUpdatedAt=SystemClock.elapsedRealtime(); audience.setText(audienceText);
                return;
            }
        });
    }

    /**
     * Opens at most one share dialog. The room key is captured now, so shareRoom can refuse if the
     * room changed while the dialog was open.
     */
    private void chooseShare(){
        JSONObject room=rtc.room();
        if(!shareCurrent(room)||reminderSending||shareOptions!=null) return;
        String liveId=key(room);
        shareOptions=new AlertDialog.Builder(host).setTitle("分享直播").setItems(new String[]{
                "分享到本群","转发给群聊或好友","分享到其他应用"
        },(d,which)->shareRoom(liveId,which)).setNegativeButton("取消",null).create();
        shareOptions.setOnDismissListener(d->shareOptions=null);
        shareOptions.show(); PageTheme.dialog(shareOptions);
    }

    /**
     * Sharing requires the host of an active matching room, background keep-alive, and a ready
     * control connection.
     */
    private boolean shareCurrent(JSONObject room){
        return valid()&&same(room)&&owner.stamp.uid.equals(room.optString("owner_uid"))
                &&"active".equals(room.optString("status"))&&rtc.keepsLiveInBackground()&&rtc.controlReady();
    }

    /**
     * Choice index 0 shares to this group, 1 forwards through LiveShareFragment, and any other
     * value goes to other apps.
     */
    private void shareRoom(String liveId,int choice){
        JSONObject room=rtc.room();
        if(!shareCurrent(room)||!liveId.equals(key(room))||reminderSending) return;
        if(choice==0&&liveId.equals(reminderRoom)){
            toast("这场直播已提交过群提醒"); return;
        }
        final LiveCard card;
        // Card built from the current room with the current Unix time in seconds.
        try{ card=LiveCard.fromFreshDirectory(room,System.currentTimeMillis()/1000); }
        catch(JSONException ignored){ toast("暂时无法确认这场直播，请重试"); return; }
        // The button is disabled before the async verify; each callback path clears
        // reminderSending, except choice 0, which leaves that to queueReminder.
        reminderSending=true; reminder.setEnabled(false);
        // The supplier lets the verifier check that this panel still shows the same room.
        LiveShareVerifier.verify(rtc,card,()->valid()&&liveId.equals(key(rtc.room())),(share,error)->{
            // On a stale room only the flag is cleared; the button's state is set again by
            // updateReminder on a later changed() pass.
            if(!shareCurrent(rtc.room())||!liveId.equals(key(rtc.room()))) { reminderSending=false; return; }
            if(share==null){ reminderSending=false; reminder.setEnabled(true);
                toast(error==null||error.isEmpty()?"暂时无法确认这场直播，请重试":error); return; }
            if(choice==0){ queueReminder(card,liveId); return; }
            // updateReminder re-enables the button now that sending has finished.
            reminderSending=false; updateReminder(rtc.room(),true);
            if(choice==1) host.show(LiveShareFragment.create(share),true);
            else NativeShare.text(host,"分享热爱直播","我正在热爱开播，点这里查看直播：\n"+
                    LiveShareLink.url(card));
        });
    }

    /**
     * Queues the group reminder on the chatSendDisk executor and returns to the UI thread. The
     * session is rechecked on both threads, and the outbox is triggered unless queuing threw.
     */
    private void queueReminder(LiveCard card,String liveId){
        NativeRuntime runtime=host.runtime();
        try{
            NewImRepository repository=new NewImRepository(runtime.api,runtime.sessions,runtime.outbox());
            runtime.chatSendDisk.execute(()->{
                boolean queued=false,failed=false;
                try{ queued=runtime.sessions.current(owner)&&repository.queueGroupLiveReminder(group,card); }
                catch(Exception ignored){ failed=true; }
                final boolean finalFailed=failed,finalQueued=queued;
                host.runOnUiThread(()->{
                    // Outbox trigger happens before the valid() check, so a queued card is still
                    // sent after the panel goes away.
                    if(!runtime.sessions.current(owner)) return;
                    if(!finalFailed) runtime.waitingMessages.trigger();
                    if(!valid()) return;
                    reminderSending=false;
                    if(!liveId.equals(key(rtc.room()))) return;
                    // A false result without an exception still marks the room, matching the toast
                    // text for an already submitted reminder.
                    if(!finalFailed) reminderRoom=liveId;
                    updateReminder(rtc.room(),true);
                    toast(finalFailed?"提醒暂时无法发送，请重试"
                            :finalQueued?"直播卡片已加入发送队列":"这场直播已提交过提醒");
                });
            });
        }
        catch(RuntimeException ignored){ reminderSending=false; reminder.setEnabled(true);
            // Covers a throw while building the repository or handing the task to the executor;
            // the button is restored at once.
            toast("提醒暂时无法发送，请重试"); }
    }

    private void toast(String text){ Toast.makeText(host,text,Toast.LENGTH_SHORT).show(); }

    /**
     * Share button appears only for the host of an active room with background keep-alive; it is
     * enabled only when idle and connected.
     */
    private void updateReminder(JSONObject room,boolean owner){
        boolean show=owner&&rtc.keepsLiveInBackground()&&"active".equals(room.optString("status"));
        reminder.setVisibility(show?VISIBLE:GONE);
        if(show) reminder.setEnabled(!reminderSending&&rtc.controlReady());
    }

    /** Starts observing the live session and the periodic refresh. */
    void start(){
        // Single use: once closed, the panel cannot be started again.
        if(started||closed) return;
        started=true;
        // Registers visibility, subscribes, connects, then posts the first tick so changed() runs
        // on the next main-loop pass.
        rtc.liveViewerVisible(this,group,true); rtc.observe(this); rtc.connect(); main.post(tick);
    }

    /**
     * Builds the directory entry row once. readDirectory sets its title and visibility, and the
     * action runs only while valid.
     */
    View browseRow(Ui ui,Runnable action){
        browseRow=ui.row(); browseRow.setPadding(ui.d(16),ui.d(5),ui.d(12),ui.d(5));
        View icon=SocialStyle.icon(host,ui,"videocam",19,0xFF8FC4FF);
        browseRow.addView(icon,new LinearLayout.LayoutParams(ui.d(25),ui.d(38)));
        browseTitle=ui.text("",14,0xFFD6D6D6,true); browseTitle.setGravity(Gravity.CENTER_VERTICAL);
        browseTitle.setSingleLine(); browseTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams title=new LinearLayout.LayoutParams(0,ui.d(38),1);
        title.leftMargin=ui.d(9); browseRow.addView(browseTitle,title);
        TextView go=ui.text("查看直播  ›",13,0xFF8FC4FF,true); go.setGravity(Gravity.CENTER_VERTICAL);
        browseRow.addView(go,new LinearLayout.LayoutParams(-2,ui.d(38)));
        ui.touch(browseRow,0xFF181818,0); browseRow.setOnClickListener(v->{
            if(valid()) action.run();});
        browseRow.setVisibility(GONE);
        return browseRow;
    }

    View browseRow(){return browseRow;}

    /**
     * Must be called before start() with an active merchant-public room of this group, or it
     * throws. It also turns off auto-join.
     */
    void setExactPublicRoom(JSONObject room){
        if(started||!GroupLiveRooms.active(room,group)||!Boolean.TRUE.equals(room.opt("merchant_public")))
            throw new IllegalArgumentException("Public live room required");
        exactPublicRoom=key(room); manualSelection=true;
    }

    void pauseAutoJoin(){manualSelection=true;}

    /**
     * Ignores rooms that are inactive or rejected by same(); otherwise stores the room and runs
     * changed() at once.
     */
    void selectRoom(JSONObject room){
        if(!GroupLiveRooms.active(room,group)||!same(room)) return;
        pauseAutoJoin(); selectedRoom=room; changed();
    }

    private void readDirectory(long now){
        // Skipped in exact-public mode, while a read is in flight, before the 8 s throttle
        // expires, or without a control connection.
        if(!exactPublicRoom.isEmpty()||reading||now<nextRead||!rtc.controlReady()) return;
        reading=true; nextRead=now+8000;
        rtc.directory(group,null,(ok,body,error)->{
            reading=false;
            if(!valid()||!ok||body==null||body.optLong("group_id")!=group||body.optJSONArray("items")==null){
                return;
            }
            List<JSONObject> rooms=GroupLiveRooms.activeIn(body.optJSONArray("items"),group);
            boolean more=body.optBoolean("has_more");
            if(browseRow!=null){
                // One room with no further pages gets the generic label; otherwise
                // LiveDirectoryFragment formats the count with the has_more flag.
                String copy=rooms.size()<=1&&!more?"群直播中":LiveDirectoryFragment.roomCount(rooms.size(),more);
                // Title is left as is when the list is empty, since the row is hidden then.
                if(!rooms.isEmpty()) browseTitle.setText(copy);
                browseRow.setContentDescription(copy+"，查看群内直播");
                browseRow.setVisibility(rooms.isEmpty()?GONE:VISIBLE);
            }
            // Auto-joins only when there is exactly one room, no further pages, no manual choice,
            // no active session and no pending join.
            if(!manualSelection&&!rtc.active()&&joining.isEmpty()&&rooms.size()==1&&!more)
                enterListedRoom(rooms.get(0));
        });
    }

    @Override protected void onMeasure(int widthSpec,int heightSpec){
        // Width 1080 gives a video height of 1080*9/16 = 607 after integer division; fullscreen
        // keeps the parent's height.
        int width=MeasureSpec.getSize(widthSpec),height;
        if(fullscreen) height=MeasureSpec.getSize(heightSpec);
        // Video keeps 16:9; audio-only uses a fixed compact height.
        else height=audioOnly?audioPanelHeight:width*9/16;
        // Writes bounds into the renderer's own layout params without applying them, so
        // super.onMeasure below already measures it with them.
        fitRenderer(width,height,false);
        super.onMeasure(widthSpec,fullscreen?heightSpec:
                MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
    }

    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){
        // After a size change the bounds are applied and a new layout is requested.
        super.onSizeChanged(width,height,oldWidth,oldHeight); fitRenderer();
    }

    private void fitRenderer(){fitRenderer(getMeasuredWidth(),getMeasuredHeight(),true);}

    /** Computes the renderer bounds for the given size; applies them to the view only when apply is set. */
    private void fitRenderer(int availableWidth,int availableHeight,boolean apply){
        SurfaceViewRenderer target=renderer;
        if(target==null) return;
        // Fit accounts for the controls bar height and the last frame size; a null result leaves
        // the current bounds in place.
        GroupLiveViewport.Bounds fit=GroupLiveViewport.fit(availableWidth,availableHeight,
                controls.getLayoutParams().height,frameWidth,frameHeight);
        if(fit==null) return;
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)target.getLayoutParams();
        // Returns early when nothing changed, so onSizeChanged and frame callbacks do not request
        // layouts that change nothing.
        if(params.width==fit.width&&params.height==fit.height&&params.topMargin==fit.top
                &&params.gravity==(Gravity.TOP|Gravity.CENTER_HORIZONTAL)) return;
        params.width=fit.width; params.height=fit.height; params.topMargin=fit.top;
        params.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        if(apply){
            target.setLayoutParams(params);
            requestLayout();
        }
    }

    private void enterFullscreen(){
        // Needs a ViewGroup parent to detach from; the index and params are kept so the view
        // returns to the same slot.
        if(!valid()||fullscreen||!(getParent() instanceof ViewGroup)) return;
        inlineParent=(ViewGroup)getParent();
        inlineIndex=inlineParent.indexOfChild(this); inlineLayout=getLayoutParams();
        inlineParent.removeView(this);
        // fullscreen is set before the dialog is shown, so exitFullscreen can undo everything if
        // showing fails.
        inlineOrientation=host.getRequestedOrientation(); fullscreen=true;
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        Dialog dialog=new Dialog(host,android.R.style.Theme_Material_NoActionBar);
        fullscreenDialog=dialog;
        FrameLayout shell=new FrameLayout(host); shell.setBackgroundColor(0xFF000000);
        shell.addView(this,new FrameLayout.LayoutParams(-1,-1));
        dialog.setContentView(shell);
        // Dismissing the dialog, for example with back, routes through exitFullscreen to reparent
        // the view and restore orientation.
        dialog.setOnDismissListener(d->exitFullscreen());
        try { dialog.show(); PageTheme.dialog(dialog); }
        catch(WindowManager.BadTokenException ignored) { exitFullscreen(); return; }
        Window window=dialog.getWindow();
        if(window!=null){
            window.setLayout(-1,-1);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Legacy immersive flags apply on all levels; on API 30 and above the insets
            // controller also hides the system bars.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if(Build.VERSION.SDK_INT>=30&&window.getInsetsController()!=null){
                window.getInsetsController().hide(WindowInsets.Type.systemBars());
                window.getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        fullscreenControl.setText("退出全屏");
        fullscreenControl.setContentDescription("退出全屏");
        requestLayout();
        // Lay out again on the next frame, once the new window size is known.
        postOnAnimation(()->{
            if(valid()&&fullscreen){requestLayout();fitRenderer();}
        });
    }

    /**
     * Safe to call repeatedly. It restores orientation unless the activity is destroyed, then
     * moves the view out of the dialog shell.
     */
    private void exitFullscreen(){
        if(!fullscreen) return;
        fullscreen=false;
        if(!host.isDestroyed()) host.setRequestedOrientation(inlineOrientation);
        Dialog dialog=fullscreenDialog; fullscreenDialog=null;
        if(getParent() instanceof ViewGroup) ((ViewGroup)getParent()).removeView(this);
        if(inlineParent!=null)
            inlineParent.addView(this,Math.min(inlineIndex,inlineParent.getChildCount()),inlineLayout);
        inlineParent=null; inlineLayout=null;
        // The listener is removed first, so dismissing does not call back into this method.
        if(dialog!=null){dialog.setOnDismissListener(null);dialog.dismiss();}
        fullscreenControl.setText("全屏");
        fullscreenControl.setContentDescription("全屏");
        requestLayout();
        // Lay out again on the next frame, once the inline size is known.
        postOnAnimation(()->{
            if(valid()&&!fullscreen){requestLayout();fitRenderer();}
        });
    }


    @Override public void incoming(){}
    /**
     * Drops the renderer when the controller stops media, so no sink stays registered.
     */
    @Override public void mediaStopping() { releaseRenderer(); }

    /**
     * Matches this group in live mode and, in exact-public mode, only that merchant-public room.
     */
    private boolean same(JSONObject room){
        return room!=null&&room.optLong("group_id")==group&&"live".equals(room.optString("mode"))
                &&(exactPublicRoom.isEmpty()||
                (exactPublicRoom.equals(key(room))&&Boolean.TRUE.equals(room.opt("merchant_public"))));
    }

    private String key(JSONObject room){
        return GroupLiveRooms.key(room);
    }

    /**
     * Returns false for an inactive room or one this user hosts. Otherwise it records the pending
     * join, shows a connecting state and asks the controller to join.
     */
    private boolean enterListedRoom(JSONObject room){
        if(!GroupLiveRooms.active(room,group)||owner.stamp.uid.equals(room.optString("owner_uid")))
            return false;
        // ownedRoom is set now so that close() can end this join even before the room is reported.
        joining=key(room); ownedRoom=joining; joinAt=SystemClock.elapsedRealtime();
        boolean nextAudio=RtcSessionController.audioLive(room);
        if(audioOnly!=nextAudio){audioOnly=nextAudio;requestLayout();}
        controls.setVisibility(GONE);
        waiting.setText(nextAudio?"正在接入语音直播…":"正在接入群直播…");
        waiting.setVisibility(VISIBLE);
        setVisibility(VISIBLE); rtc.joinListedLive(room); return true;
    }

    /**
     * Main state pass, run by the tick and by controller callbacks. Exceptions fall back to
     * retryRenderer, and updating is always cleared in finally.
     */
    @Override public void changed(){
        if(!valid()||updating) return;
        updating=true;
        try{
        JSONObject room=rtc.room();
        long now=SystemClock.elapsedRealtime();
        // A selected room is consumed once it is current, or when the controller is idle and
        // ready; it is entered only while no room exists.
        if(selectedRoom!=null&&(key(selectedRoom).equals(key(room))||!rtc.active()
                &&rtc.controlReady())){
            JSONObject next=selectedRoom; selectedRoom=null;
            if(room==null&&enterListedRoom(next)) return;
        }
        // The recent room is taken only once the control connection is ready.
        if(!checkedRecent&&rtc.controlReady()){
            checkedRecent=true;
            // The recent room is entered only without a manual choice and without an active
            // session; a successful join ends this pass.
            if(!manualSelection&&!rtc.active()&&enterListedRoom(rtc.takeRecentGroupRoom(group)))
                return;
        }
        // Called on every pass; readDirectory applies its own throttle.
        readDirectory(now);
        if(same(room)){
            rtc.retryVisibleLiveViewer(group);
            if(owner.stamp.uid.equals(room.optString("owner_uid"))) ownedRoom=key(room);
            // The pending join is done once the controller reports that room.
            if(!joining.isEmpty()&&joining.equals(key(room))){ownedRoom=joining; joining="";}
            setVisibility(VISIBLE);
            boolean nextAudio=RtcSessionController.audioLive(room);
            if(audioOnly!=nextAudio){audioOnly=nextAudio;requestLayout();}
            boolean ownerRoom=owner.stamp.uid.equals(room.optString("owner_uid"));
            // Tapping is only for viewers and never in exact-public mode.
            setClickable(!ownerRoom&&exactPublicRoom.isEmpty());
            updateAudience(room,ownerRoom);
            if(exactPublicRoom.isEmpty()) updateReminder(room,ownerRoom);
            else reminder.setVisibility(GONE);
            productShelf.bind(room);
            setContentDescription(audioOnly?"群语音直播":"群直播画面");
            // Audio branch: leaves fullscreen and drops any renderer. It shows mute, end and
            // background for the host and the listen toggle for viewers, then returns before the
            // video code.
            if(audioOnly){
                exitFullscreen(); releaseRenderer();
                flipControl.setVisibility(GONE);
                rotateControl.setVisibility(GONE);
                fullscreenControl.setVisibility(GONE);
                screenControl.setVisibility(GONE);
                controls.setVisibility(VISIBLE);
                listenControl.setVisibility(ownerRoom?GONE:VISIBLE); renderListening();
                backgroundControl.setVisibility(ownerRoom?VISIBLE:GONE);
                endControl.setVisibility(ownerRoom?VISIBLE:GONE);
                muteControl.setVisibility(ownerRoom?VISIBLE:GONE); renderMute();
                // End padding clears the shelf button when shown, and bottom padding equals the
                // controls height, so the text centres in the free area.
                waiting.setPaddingRelative(0,0,productShelf.button().getVisibility()==VISIBLE
                        ?shoppingSpace:0,controls.getLayoutParams().height);
                waiting.setText(ownerRoom
                        ?rtc.microphoneMuted()?"语音直播 · 已静音"
                        :rtc.liveAudioConnected()?"语音直播中":"正在连接语音直播…"
                        :viewerAudioStatus());
                waiting.setVisibility(VISIBLE); return;
            }
            waiting.setPadding(0,0,0,0);
            // Video controls and the renderer are set up only once the controller has an EGL
            // context to draw with.
            if(rtc.eglContext()!=null){
                controls.setVisibility(VISIBLE);
                renderMute();
                listenControl.setVisibility(ownerRoom?GONE:VISIBLE); renderListening();
                rotateControl.setVisibility(ownerRoom?GONE:VISIBLE);
                fullscreenControl.setVisibility(ownerRoom?GONE:VISIBLE);
                backgroundControl.setVisibility(ownerRoom?VISIBLE:GONE);
                screenControl.setVisibility(ownerRoom?VISIBLE:GONE);
                screenControl.setText(rtc.sharingScreen()?"返回相机":"共享屏幕");
                screenControl.setContentDescription(rtc.sharingScreen()?"返回相机":"共享屏幕");
                endControl.setVisibility(ownerRoom?VISIBLE:GONE);
                flipControl.setVisibility(ownerRoom?VISIBLE:GONE);
                flipControl.setEnabled(!rtc.sharingScreen()); flipControl.setAlpha(rtc.sharingScreen()?0.4f:1f);
                muteControl.setVisibility(ownerRoom?VISIBLE:GONE);
                boolean sharing=ownerRoom&&rtc.sharingScreen();
                if(sharing) releaseRenderer();
                // Host draws the local camera unless sharing, where the empty source means no
                // renderer; viewers draw the controller's display source. The key is, for example,
                // "room:local".
                String source=ownerRoom?(sharing?"":"local"):rtc.liveDisplaySourceUid();
                final String video=key(room)+":"+source;
                SurfaceViewRenderer current=renderer;
                if(current!=null) current.setMirror(
                        ownerRoom&&rtc.frontCamera()&&!rtc.sharingScreen());
                // A new renderer is made only for a non-empty source whose key differs from the
                // attached one, and only after any retry delay has passed.
                if(!source.isEmpty()&&!video.equals(attached)&&
                        SystemClock.elapsedRealtime()>=rendererRetryAt){
                    releaseRenderer(); attached=video;
                    renderer=new SurfaceViewRenderer(host);
                    SurfaceViewRenderer next=renderer;
                    renderer.init(rtc.eglContext(),null);
                    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    renderer.setEnableHardwareScaler(true);
                    renderer.setMirror(ownerRoom&&rtc.frontCamera()&&!rtc.sharingScreen());
                    // Inserted at index 0, so the labels, controls and shelf added earlier draw on
                    // top of the video.
                    addView(renderer,0,new FrameLayout.LayoutParams(-1,-1));
                    // Runs on the video thread. Frames for a replaced renderer or an outdated key
                    // are dropped.
                    VideoSink sink=frame->{
                        SurfaceViewRenderer live=renderer;
                        if(live!=next||!video.equals(attached)) return;
                        try {
                            lastFrameAt=SystemClock.elapsedRealtime();
                            int turns=quarterTurns;
                            // Rotation 90 with 1 turn gives 180, so a 640x480 buffer stays
                            // 640x480; rotation 90 with no turns gives 90, so it reports 480x640.
                            int rotation=(frame.getRotation()+turns*90)%360;
                            int width=rotation%180==0?frame.getBuffer().getWidth()
                                    :frame.getBuffer().getHeight();
                            int height=rotation%180==0?frame.getBuffer().getHeight()
                                    :frame.getBuffer().getWidth();
                            if(width!=frameWidth||height!=frameHeight){
                                frameWidth=width; frameHeight=height;
                                // Size changes are posted to the main thread, where fitRenderer
                                // resizes the view.
                                main.post(()->{if(valid()&&renderer==next&&video.equals(attached)) fitRenderer();});
                            }
                            if(turns==0) live.onFrame(frame);
                            else {
                                // The turned frame shares the buffer; retain adds the reference
                                // that turned.release() gives back, so the caller's frame keeps
                                // its own.
                                frame.getBuffer().retain();
                                VideoFrame turned=new VideoFrame(frame.getBuffer(),
                                        (frame.getRotation()+turns*90)%360,frame.getTimestampNs());
                                try {
                                    live.onFrame(turned);
                                } finally {
                                    turned.release();
                                }
                            }
                            // First frame hides the connecting label on the main thread.
                            if(!rendered){
                                rendered=true;
                                main.post(()->{if(valid()&&renderer==next&&video.equals(attached)) waiting.setVisibility(GONE);});
                            }
                        } catch(RuntimeException | LinkageError ignored) {
                            // Render failures schedule a delayed renderer rebuild on the main
                            // thread.
                            main.post(()->{if(valid()&&renderer==next&&video.equals(attached)) retryRenderer();});
                        }
                    };
                    if(ownerRoom) rtc.localVideo(sink);
                    else rtc.remoteVideo(source,sink);
                }
            }
            if(ownerRoom&&rtc.sharingScreen()){
                waiting.setText("正在共享屏幕"); waiting.setVisibility(VISIBLE);
            } else if(renderer!=null&&rendered){
                // More than 5000 ms without a frame shows a recovering label; otherwise the label
                // is cleared and hidden.
                waiting.setText(SystemClock.elapsedRealtime()-lastFrameAt>5000?"正在恢复直播画面…":"");
                waiting.setVisibility(waiting.getText().length()==0?GONE:VISIBLE);
            }
            // A controller error with no renderer overrides the label with a reconnecting message.
            if(!rtc.error().isEmpty()&&renderer==null){
                waiting.setText("直播连接恢复中…"); waiting.setVisibility(VISIBLE);
            }
        } else {
            // No matching room: leaves fullscreen and clears the renderer, tap handling, host
            // labels and the shelf.
            exitFullscreen(); releaseRenderer(); setClickable(false);
            audience.setVisibility(GONE); reminder.setVisibility(GONE);
            productShelf.bind(null);
            // With no room and no session, the panel stays visible for a pending selection, for
            // 5000 ms after a join, or in exact-public mode with an error text; otherwise it
            // hides.
            if(room==null&&!rtc.active()){
                if(selectedRoom!=null){
                    boolean nextAudio=RtcSessionController.audioLive(selectedRoom);
                    if(audioOnly!=nextAudio){audioOnly=nextAudio;requestLayout();}
                    controls.setVisibility(GONE);
                    waiting.setText("正在连接所选直播…");
                    waiting.setVisibility(VISIBLE); setVisibility(VISIBLE); return;
                }
                if(!joining.isEmpty()&&now-joinAt<5000){
                    controls.setVisibility(GONE);
                    waiting.setText("正在接入群直播…"); waiting.setVisibility(VISIBLE);
                    setVisibility(VISIBLE); return;
                }
                if(!exactPublicRoom.isEmpty()){
                    controls.setVisibility(GONE);
                    waiting.setText(rtc.error().isEmpty()?"直播已结束或暂不可连接。":rtc.error());
                    waiting.setVisibility(VISIBLE); setVisibility(VISIBLE);
                } else setVisibility(GONE);
                // Pending join is dropped once its 5000 ms window passes with no room.
                joining=""; return;
            }
            // A room for another group or mode hides the panel without clearing the pending join.
            setVisibility(GONE);
        }
        }catch(RuntimeException | LinkageError ignored){
            retryRenderer();
        }finally{
            updating=false;
        }
    }

    /**
     * Checks in priority order: stopped, paused, retry needed, audio received with or without
     * playback, then connecting.
     */
    private String viewerAudioStatus(){
        if(!rtc.liveListeningRequested()) return "已停止收听";
        if(rtc.livePlaybackNeedsResume()) return "收听已暂停 · 点击继续收听";
        if(rtc.liveViewerNeedsRetry()) return "连接恢复中 · 点击重试";
        if(rtc.liveAudioReceived())
            return rtc.livePlaybackActive()?"正在收听语音直播":"音频暂时暂停";
        return rtc.liveAudioConnected()?"正在恢复语音…":"正在连接语音直播…";
    }

    private void renderListening(){
        // Playback that needs resuming counts as not listening.
        boolean listening=rtc.liveListeningRequested()&&!rtc.livePlaybackNeedsResume();
        // Skips redundant updates. When the state flips, it swaps text and icon, copying the
        // existing top icon's bounds so the size matches control().
        if(renderedListening!=null&&renderedListening==listening) return;
        renderedListening=listening;
        String text=listening?"停止收听":"继续收听";
        listenControl.setText(text);
        listenControl.setContentDescription(text);
        Drawable icon=host.getDrawable(
                listening?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play)
                .mutate();
        icon.setTint(0xFFEEEEEE);
        icon.setBounds(0,0,listenControl.getCompoundDrawables()[1].getBounds().width(),
                listenControl.getCompoundDrawables()[1].getBounds().height());
        listenControl.setCompoundDrawables(null,icon,null,null);
    }

    private void renderMute(){
        boolean muted=rtc.microphoneMuted();
        // Updates text and tint only when the mute state changes since the last render.
        if(renderedMuted!=null&&renderedMuted==muted) return;
        renderedMuted=muted;
        muteControl.setText(muted?"取消静音":"静音");
        muteControl.setContentDescription(muted?"取消静音":"静音");
        muteControl.setCompoundDrawableTintList(ColorStateList.valueOf(
                muted?0xFFFF6A00:0xFFD6D6D6));
    }

    /** Drops the current renderer and lets changed() create a fresh one after a short delay. */
    private void retryRenderer(){
        // changed() waits until this time, 3000 ms ahead, before building a new renderer.
        rendererRetryAt=SystemClock.elapsedRealtime()+3000;
        releaseRenderer(); waiting.setText("正在恢复直播画面…"); waiting.setVisibility(VISIBLE);
    }

    /**
     * Unregisters the sink: a ":local" key clears the local video, and any other key clears the
     * remote source after the last colon; for example, "room:u1" clears remote "u1".
     */
    private void releaseRenderer(){
        SurfaceViewRenderer target=renderer;
        // attached is cleared even with no renderer, so the next pass sees a fresh key.
        if(target==null){attached="";return;}
        if(attached.endsWith(":local")) rtc.localVideo(null);
        else {
            int split=attached.lastIndexOf(':');
            if(split>=0) rtc.remoteVideo(attached.substring(split+1),null);
        }
        // Frame state is reset so the next renderer fits and hides the label from its own first
        // frame.
        frameWidth=0; frameHeight=0; rendered=false;
        lastFrameAt=0; renderer=null; attached=""; removeView(target);
        try {
            target.release();
        } catch(RuntimeException ignored) {
            Log.w("MireTiaRTC","Video renderer release failed");
        }
        // Label is shown again until a new renderer draws.
        waiting.setVisibility(VISIBLE);
    }

    @Override public void close(){
        // Only the first call acts; later calls return at once.
        if(closed) return;
        // Leaves fullscreen first so the view is back in its parent, then marks the panel closed
        // and stops reporting visibility.
        exitFullscreen(); closed=true; started=false; rtc.liveViewerVisible(this,group,false);
        // Removing callbacks stops the tick; detaching stops changed() calls from the controller.
        main.removeCallbacksAndMessages(null); rtc.detach(this); releaseRenderer();
        if(shareOptions!=null){shareOptions.dismiss();shareOptions=null;}
        productShelf.close();
        JSONObject room=rtc.room();
        // End a viewer session joined from this panel unless it is kept alive in the background.
        if(host.runtime().sessions.current(owner)&&same(room)&&key(room).equals(ownedRoom)
                &&!rtc.keepsHybridInBackground()&&!rtc.backgroundListening()
                &&!owner.stamp.uid.equals(room.optString("owner_uid"))) rtc.end();
        // The directory row is hidden along with the panel, since it is no longer updated.
        if(browseRow!=null) browseRow.setVisibility(GONE);
        setVisibility(GONE);
    }
}
