/*
 * Turns new-message pushes from the IM socket into system notifications for the signed-in account,
 * but only after the server confirms that the message still exists and a receipt call returns its
 * text. A push is filtered by owner, by the conversation on screen and by settings, then queued
 * per conversation scope and read 350 ms later on the main looper. Every asynchronous step
 * re-checks relevance, because the session or the visible conversation can change while requests
 * are pending. Per-account state (enabled flag, recent seen keys, open tickets) lives in a store
 * keyed by uid, and each posted notification carries a random ticket that open() redeems once.
 */
package com.miretia.nativev3.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMessageNotifications implements SessionManager.Listener, NewImSocket.PushObserver {
    /**
     * Channel id that cancelOwned uses on API 26 and later to tell this class's notifications
     * apart from others.
     */
    public static final String CHANNEL="miretia_existing_im_v1";
    /**
     * Called by open() with the conversation type, the numeric target and a fixed label.
     */
    public interface Open{void chat(String type,long target,String label);}
    private final Context context;
    private final SessionManager sessions;
    private final LegacyApiClient api;
    private final NewImSocket im;
    private final LatestNoticeQueue notices=new LatestNoticeQueue();
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Scopes that already have a delayed read posted, so the same scope never gets a second
     * runnable at once.
     */
    private final Set<String> scheduled=new HashSet<>();
    /**
     * Conversation currently on screen; empty strings mean none, and the target is kept as decimal
     * text so it compares directly with ids parsed from pushes.
     */
    private String visibleType="";
    private String visibleTarget="";
    /**
     * Events that arrived while their conversation was on screen, capped at 256 in insertion order
     * so the oldest drop first; push() never notifies for these later.
     */
    private final LinkedHashSet<String> visibleEvents=new LinkedHashSet<>();
    /**
     * Cached enabled flag, valid only while enabledOwner equals "uid:generation" of the current
     * capture; null means it is not loaded yet.
     */
    private Boolean enabledValue;
    private String enabledOwner="";
    /**
     * When this returns true, push() ignores every message; the default never claims ownership.
     */
    private BooleanSupplier cloudAlertOwner=() -> false;
    /**
     * Set only by enableAfterVerification(); push(), relevant() and open() all require it.
     */
    private boolean verified;
    /**
     * Uid whose tickets changed() wipes at the next session change.
     */
    private String previousOwner="";

    public NativeMessageNotifications(Context context,SessionManager sessions,LegacyApiClient api,NewImSocket im){
        this.context=context.getApplicationContext();
        this.sessions=sessions;
        this.api=api;
        this.im=im;
        // Records the current owner and cancels this channel's notifications left over from
        // earlier.
        SessionManager.Capture capture=sessions.capture();
        previousOwner=capture==null?"":capture.stamp.uid;
        sessions.addListener(this);
        im.addPushObserver(this);
        cancelOwned();
    }
    public void enableAfterVerification(){verified=true;}
    public void setCloudAlertOwner(BooleanSupplier owner){cloudAlertOwner=owner;}
    private NotificationManager manager(){return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);}
    private SupportTextDraftStore store(String uid){return new SupportTextDraftStore(context,uid,"native-im-notifications-v1");}
    /**
     * Rereads the store only when the uid or generation changed, for example when the same uid
     * moves from generation 1 to 2. A missing key counts as enabled, while a failed load yields
     * false, and that false value is cached too.
     */
    public boolean enabled(){
        SessionManager.Capture capture=sessions.capture();
        if(capture==null)return false;
        String owner=capture.stamp.uid+":"+capture.stamp.generation;
        if(owner.equals(enabledOwner)&&enabledValue!=null)return enabledValue;
        enabledOwner=owner;
        try{enabledValue=store(capture.stamp.uid).load().optBoolean("enabled",true);}
        catch(Exception ignored){enabledValue=false;}
        return enabledValue;
    }
    /**
     * Disabling also empties tickets so existing notifications can no longer open chats, then
     * drops queued work and cancels posted notices. Returns whether the capture is still current
     * after the write, or false on any failure.
     */
    public boolean setEnabled(boolean value){
        SessionManager.Capture capture=sessions.capture();
        if(capture==null)return false;
        try{
            JSONObject state=store(capture.stamp.uid).load();state.put("enabled",value);if(!value)state.put("tickets",new JSONObject());
            store(capture.stamp.uid).save(state);enabledOwner=capture.stamp.uid+":"+capture.stamp.generation;enabledValue=value;
            if(!value){notices.clear();scheduled.clear();cancelOwned();}
            return sessions.current(capture);
        }catch(Exception e){return false;}
    }
    /**
     * Only private or group with a positive target is handled. The conversation's queued notice,
     * pending scope, online notification and native notification are all dropped.
     */
    public void visible(String type,long target){
        if(Arrays.asList("private","group").contains(type)&&target>0){
            notices.remove(type,Long.toString(target));scheduled.remove(type+"_"+target);boolean repeat=visibleType.equals(type)&&visibleTarget.equals(Long.toString(target));visibleType=type;visibleTarget=Long.toString(target);
            OnlinePushNotice.dismissConversation(context,type,target);NotificationManager manager=manager();if(manager!=null)manager.cancel("miretia_im_"+type+"_"+target,1);
            // A repeat call for the conversation already on screen stops here. Otherwise its
            // stored tickets are cleared, so older notifications for it stop opening.
            if(repeat)return;SessionManager.Capture capture=sessions.capture();if(capture==null)return;
            try{
                JSONObject state=store(capture.stamp.uid).load(),tickets=state.optJSONObject("tickets");if(tickets==null)return;
                // Matching tickets are collected first and removed only after the key iteration
                // ends; the store is written only if something matched.
                java.util.List<String> expired=new java.util.ArrayList<>();java.util.Iterator<String> keys=tickets.keys();while(keys.hasNext()){String ticket=keys.next();JSONObject item=tickets.optJSONObject(ticket);if(item!=null&&visibleType.equals(item.optString("type"))&&visibleTarget.equals(item.optString("target")))expired.add(ticket);}
                for(String ticket:expired)tickets.remove(ticket);if(!expired.isEmpty()){state.put("tickets",tickets);store(capture.stamp.uid).save(state);}
            }catch(Exception ignored){}
        }
    }
    /**
     * Hiding a conversation other than the visible one leaves the visible state unchanged.
     */
    public void hidden(String type,long target){
        if(visibleType.equals(type)&&visibleTarget.equals(Long.toString(target))){visibleType="";visibleTarget="";}
    }
    /**
     * Needs app-level notifications switched on and, from API 33, the POST_NOTIFICATIONS
     * permission granted.
     */
    public boolean systemAllowed(){
        NotificationManager manager=manager();if(manager==null||!manager.areNotificationsEnabled())return false;
        return Build.VERSION.SDK_INT<33||context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts only positive decimals without a leading zero, up to 19 digits, and parseLong
     * rejects those above Long.MAX_VALUE. For example, "9999999999999999999" throws.
     */
    private static String id(Object value){String text=String.valueOf(value);if(!text.matches("[1-9][0-9]{0,18}"))throw new IllegalArgumentException("ID");Long.parseLong(text);return text;}
    /**
     * Ignored while cloud alerts own delivery, before verification, without a session, or for
     * another uid; any parse error is swallowed.
     */
    @Override public void push(String stampUid,JSONObject body){
        SessionManager.Capture capture=sessions.capture();
        if(cloudAlertOwner.getAsBoolean()||!verified||capture==null||!capture.stamp.uid.equals(stampUid))return;
        try{
            if(!"new_message".equals(body.optString("type"))||!"miretia-newim-v1".equals(body.optString("provider")))return;
            String type=body.getString("conv_type"),messageId=MessageId.positive(body.get("msg_id")),sender=id(body.get("sender_id")),target;
            // The account's own messages never notify.
            if(sender.equals(capture.stamp.uid))return;
            // Private conversations are keyed by the sender and groups by group_id; any other type
            // is dropped.
            if(type.equals("group"))target=id(body.get("group_id"));else if(type.equals("private"))target=sender;else return;
            String event=type+"_"+target+"_"+messageId;
            // While the conversation is on screen the event is only recorded. For example,
            // "private_42_1001" stays remembered, so a repeated push after leaving still won't
            // notify.
            if(visibleType.equals(type)&&visibleTarget.equals(target)){visibleEvents.add(event);while(visibleEvents.size()>256)visibleEvents.remove(visibleEvents.iterator().next());return;}
            if(visibleEvents.contains(event)||!systemAllowed()||!enabled())return;
            LatestNoticeQueue.Notice notice=new LatestNoticeQueue.Notice(type,target,messageId,sender);
            if(notices.offer(notice))schedule(notice.scope());
        }catch(Exception ignored){}
    }
    /**
     * The scope is released before begin() so a new offer can schedule again; begin() may return
     * null, in which case nothing is read.
     */
    private void schedule(String scope){if(!scheduled.add(scope))return;main.postDelayed(() -> {scheduled.remove(scope);LatestNoticeQueue.Notice notice=notices.begin(scope);if(notice!=null)readNotice(notice);},350);}
    /**
     * When the queue's finish reports more work for the scope, another delayed read is scheduled.
     */
    private void finish(LatestNoticeQueue.Notice notice){if(notices.finish(notice))schedule(notice.scope());}
    /**
     * Re-run at each asynchronous step: same session, verified, notice still current in the queue,
     * enabled, allowed by the system, and its conversation not on screen.
     */
    private boolean relevant(LatestNoticeQueue.Notice notice,SessionManager.Capture capture){return sessions.current(capture)&&verified&&notices.current(notice)&&enabled()&&systemAllowed()&&(!visibleType.equals(notice.type)||!visibleTarget.equals(notice.target));}
    /**
     * Passes only for a page with exactly one visible item from the expected sender whose status
     * is not "recalled".
     */
    private static boolean proof(OriginalMessageStatesRepository.Result result,String sender){
        if(result.state!=OriginalMessageStatesRepository.State.PAGE||result.page==null||result.page.items.size()!=1)return false;OwnMessageStates.Item item=result.page.items.get(0);
        return "visible".equals(item.visibility)&&item.record!=null&&sender.equals(item.record.sender)&&!"recalled".equals(item.record.status);
    }
    private void readNotice(LatestNoticeQueue.Notice notice){
        SessionManager.Capture capture=sessions.capture();if(capture==null||!relevant(notice,capture)){finish(notice);return;}
        try{
            // The loop body runs at most once and only when "seen" exists; a key already shown
            // finishes the notice early.
            for(JSONArray seen=store(capture.stamp.uid).load().optJSONArray("seen");seen!=null;){
                boolean duplicate=false;for(int i=0;i<seen.length();i++)if(notice.key().equals(seen.optString(i)))duplicate=true;
                if(duplicate){finish(notice);return;}break;
            }
            // The chain is state lookup, then receipt, then publish, and each callback re-checks
            // relevance before going on.
            new OriginalMessageStatesRepository(api,sessions).states(notice.type,notice.target,java.util.Collections.singletonList(notice.message),result -> {
                if(!relevant(notice,capture)||!proof(result,notice.sender)){finish(notice);return;}
                java.util.Map<String,String> fields=new java.util.HashMap<>();fields.put("conv_type",notice.type);fields.put("target_id",notice.target);fields.put("message_id",notice.message);
                api.post("api_new_im.php","push_receipt",fields,response -> {
                    try{
                        // The response must echo the same sender, message, target and type, or
                        // nothing is published; the finally block runs finish() either way.
                        JSONObject item=response.data;if(!relevant(notice,capture)||response.status!=LegacyApiClient.Status.SUCCESS||item==null||!notice.sender.equals(item.optString("sender_id"))||!notice.message.equals(item.optString("message_id"))||!notice.target.equals(item.optString("target_id"))||!notice.type.equals(item.optString("conv_type")))return;
                        publishNotice(capture,notice,item);
                    }finally{finish(notice);}
                });
            });
            // A 30-second timer also calls finish(), so a notice can be finished both here and
            // from a callback.
            main.postDelayed(() -> finish(notice),30000);
        }catch(Exception e){finish(notice);}
    }
    private void publishNotice(SessionManager.Capture capture,LatestNoticeQueue.Notice notice,JSONObject item){
        String uid=capture.stamp.uid;
        try{
            // Muted conversations store nothing and show nothing.
            if(new ConversationPreferences(context,uid).muted(notice.type,Long.parseLong(notice.target)))return;
            JSONObject state=store(uid).load();JSONArray seen=state.optJSONArray("seen");if(seen==null)seen=new JSONArray();
            for(int i=0;i<seen.length();i++)if(notice.key().equals(seen.optString(i)))return;
            // Keeps the last 255 keys plus the new one. For example, 300 stored keys keep indices
            // 45 to 299, then the new key is appended, giving 256.
            JSONArray nextSeen=new JSONArray();for(int i=Math.max(0,seen.length()-255);i<seen.length();i++)nextSeen.put(seen.getString(i));nextSeen.put(notice.key());state.put("seen",nextSeen);
            // Removes the first key in iteration order until fewer than 32 remain, so adding the
            // new ticket leaves at most 32.
            JSONObject tickets=state.optJSONObject("tickets");if(tickets==null)tickets=new JSONObject();while(tickets.length()>=32)tickets.remove(tickets.keys().next());
            String ticket=UUID.randomUUID().toString();tickets.put(ticket,new JSONObject().put("type",notice.type).put("target",notice.target).put("message",notice.message).put("sender",notice.sender));state.put("tickets",tickets);store(uid).save(state);
            // The ticket is saved before posting, and a final relevance check guards the post;
            // missing title or body fall back to fixed text.
            if(relevant(notice,capture))notify(ticket,notice.type,notice.target,item.optString("title","热爱"),item.optString("body","[消息]"));
        }catch(Exception ignored){}
    }
    private void notify(String ticket,String type,String target,String title,String body){
        NotificationManager manager=manager();if(manager==null)return;
        try{
            if(Build.VERSION.SDK_INT>=26){NotificationChannel channel=new NotificationChannel(CHANNEL,"聊天消息",NotificationManager.IMPORTANCE_DEFAULT);channel.setDescription("私聊、群聊与官方消息；会话免打扰继续生效");channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);manager.createNotificationChannel(channel);}
            // A data URI unique to the ticket keeps the intents distinct, so PendingIntents
            // sharing request code 0 don't overwrite each other under FLAG_UPDATE_CURRENT.
            Intent intent=new Intent(context,MainActivity.class).setAction(context.getPackageName()+".NATIVE_IM_OPEN").setData(Uri.parse("miretia-notice:"+ticket)).putExtra("notification_ticket",ticket).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder=Build.VERSION.SDK_INT>=26?new Notification.Builder(context,CHANNEL):new Notification.Builder(context);
            NotificationAppearance.apply(context,builder,body).setContentTitle(title).setContentText(body).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(pending).setCategory(Notification.CATEGORY_MESSAGE);
            // The tag is per conversation with id 1, so a newer message replaces the older one and
            // visible() can cancel it by the same tag.
            manager.notify("miretia_im_"+type+"_"+target,1,builder.build());
        }catch(SecurityException ignored){}
    }
    public void open(Intent intent,Open callback){
        // The extra and the action are stripped from the intent so the same intent can't be
        // redeemed again; the ticket must have UUID shape.
        if(intent==null||!verified||!enabled()||!Objects.equals(intent.getAction(),context.getPackageName()+".NATIVE_IM_OPEN"))return;String ticket=intent.getStringExtra("notification_ticket");intent.removeExtra("notification_ticket");intent.setAction(null);if(ticket==null||!ticket.matches("[a-f0-9-]{36}"))return;
        SessionManager.Capture capture=sessions.capture();if(capture==null)return;
        try{
            JSONObject state=store(capture.stamp.uid).load();JSONObject tickets=state.optJSONObject("tickets");if(tickets==null)return;JSONObject item=tickets.optJSONObject(ticket);if(item==null)return;
            // The ticket is removed and saved before the message check, so it is single use even
            // when that check fails.
            tickets.remove(ticket);state.put("tickets",tickets);store(capture.stamp.uid).save(state);
            String type=item.getString("type"),target=id(item.get("target")),message=MessageId.positive(item.get("message")),sender=id(item.get("sender"));
            if(!Arrays.asList("private","group").contains(type))return;
            new OriginalMessageStatesRepository(api,sessions).states(type,target,java.util.Collections.singletonList(message),result -> {
                // The chat opens only if the session is unchanged and the message is still proven
                // visible from that sender.
                if(sessions.current(capture)&&verified&&enabled()&&proof(result,sender))callback.chat(type,Long.parseLong(target),type.equals("group")?"群聊":"私聊");
            });
        }catch(Exception ignored){}
    }
    private void cancelOwned(){
        // From API 26 ownership is the channel, before that the "miretia_im_" tag prefix. Online
        // notices use their own channel and prefix and stay.
        NotificationManager manager=manager();if(manager==null)return;for(StatusBarNotification notification:manager.getActiveNotifications())if(Build.VERSION.SDK_INT>=26?CHANNEL.equals(notification.getNotification().getChannelId()):notification.getTag()!=null&&notification.getTag().startsWith("miretia_im_"))manager.cancel(notification.getTag(),notification.getId());
    }
    /**
     * On any session change, in-memory state is reset and tickets are emptied for both the
     * previous and the new uid, so notifications from either account can't be redeemed.
     */
    @Override public void changed(){visibleEvents.clear();notices.clear();scheduled.clear();enabledOwner="";enabledValue=null;visibleType="";visibleTarget="";cancelOwned();if(!previousOwner.isEmpty()){try{JSONObject old=store(previousOwner).load();old.put("tickets",new JSONObject());store(previousOwner).save(old);}catch(Exception ignored){}}
        SessionManager.Capture capture=sessions.capture();previousOwner=capture==null?"":capture.stamp.uid;if(capture!=null){try{JSONObject state=store(capture.stamp.uid).load();state.put("tickets",new JSONObject());store(capture.stamp.uid).save(state);}catch(Exception ignored){}}
    }
    /**
     * Removing every main-handler callback also drops pending 350 ms reads and 30-second
     * fallbacks.
     */
    public void dispose(){visibleEvents.clear();notices.clear();scheduled.clear();main.removeCallbacksAndMessages(null);sessions.removeListener(this);im.removePushObserver(this);cancelOwned();}
}
