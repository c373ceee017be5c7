/*
 * Serves dashboard screen reads from an in-memory cache keyed by session, falls back to stale
 * entries when a refresh fails, and keeps the conversation roster and read counts consistent. post
 * is the main entry: it accepts only an allowlisted route, checks that route's fields, optionally
 * seeds the cache from a disk snapshot, then lets SoftReadCache decide between the cached entry
 * and a network call. Every network answer is checked against a per-route contract in valid before
 * it is cached. messageDisplayRevision and rosterVersion are counters that stale in-flight disk
 * writes, disk seeds, roster results and read receipts compare against, so invalidations win over
 * late answers. A session change resets all of this state through the SessionManager listener.
 */
package com.miretia.nativev3.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miretia.nativev3.domain.AlmanacDay;
import com.miretia.nativev3.domain.OwnCashBooks;
import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.domain.SupportCapabilities;
import com.miretia.nativev3.domain.WalletSnapshot;
import com.miretia.nativev3.im.ConversationReadReceipts;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportRepository;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DashboardReads {
    /**
     * Receives each post outcome on the thread that runs the cache callbacks; it is not called
     * when no session is active.
     */
    public interface Completion { void done(Result result); }
    /**
     * fromCache is true when the delivered snapshot is more than 100 ms old, and offline only when
     * a failed refresh was answered with a stale snapshot; the three-argument constructor marks
     * fresh failures with neither flag.
     */
    public static final class Result { public final LegacyApiClient.Status status; public final JSONObject data; public final String message; public final long savedAtMillis; public final boolean fromCache; public final boolean offline; private Result(LegacyApiClient.Status status, JSONObject data, String message) { this(status,data,message,0,false,false); } private Result(LegacyApiClient.Status status, JSONObject data, String message, long saved, boolean cache, boolean offline){ this.status=status;this.data=data;this.message=message;savedAtMillis=saved;fromCache=cache;this.offline=offline; }}

    /**
     * Cached value holding the payload as a JSON string, so each data() call parses a separate
     * copy and callers cannot change the cached entry; at is wall-clock milliseconds.
     */
    private static final class Snapshot {
        final LegacyApiClient.Status status; final String json; final String message; final boolean unknown; final long at;
        Snapshot(LegacyApiClient.Status s, JSONObject d, String m, boolean u){this(s,d,m,u,System.currentTimeMillis());}
        Snapshot(LegacyApiClient.Status s, JSONObject d, String m, boolean u, long a){status=s;String j=null;if(d!=null)j=d.toString();json=j;message=m;unknown=u;at=a;}
        JSONObject data(){try{return json==null?null:new JSONObject(json);}catch(JSONException ignored){return null;}}
    }
    /**
     * The predicate treats only successful entries with a payload as usable snapshots; at most 64
     * entries are kept, timed on elapsedRealtime.
     */
    private final SoftReadCache<Snapshot> cache=new SoftReadCache<>(() -> SystemClock.elapsedRealtime(), s -> s.status==LegacyApiClient.Status.SUCCESS && s.json!=null, 64);
    /**
     * diskLoaded and diskPending track which cache keys already had their disk snapshot read and
     * which loads wait for one; rosterVersion counts roster contents, messageDisplayRevision
     * counts message invalidations.
     */
    private final SessionManager sessions; private final LegacyApiClient api; private final ConversationReadReceipts readReceipts; private final java.util.concurrent.ExecutorService disk=java.util.concurrent.Executors.newSingleThreadExecutor(); private final Handler main=new Handler(Looper.getMainLooper()); private final java.util.Set<String> diskLoaded=new java.util.HashSet<>(); private final java.util.Map<String,java.util.List<Runnable>> diskPending=new java.util.HashMap<>(); private final java.util.Set<Runnable> messageReadListeners=new java.util.HashSet<>(); private Context storage; private boolean cashMasked; private volatile long messageDisplayRevision; private long rosterVersion; private long lastRosterAt; private JSONObject lastRoster; private JSONObject ownProfile; private long presentationRevision;
    /**
     * Wires read receipts: a sender that posts mark_read, a scheduler on the main looper, and a
     * confirmation that patches the roster through messagesReadConfirmed.
     */
    public DashboardReads(SessionManager sessions, LegacyApiClient api){this.sessions=sessions;this.api=api;readReceipts=new ConversationReadReceipts((convType,target,last,consumer)->{
        SessionManager.Capture cap=sessions.capture();if(cap==null){consumer.accept(null);return;}
        // The roster version is captured before sending so a receipt can later be discarded if the
        // roster changed meanwhile.
        long version=rosterVersion;java.util.Map<String,String>fields=new java.util.HashMap<>();
        // group_id repeats the target for group conversations and is "0" for private ones.
        fields.put("conv_type",convType);fields.put("target_id",Long.toString(target));fields.put("group_id","group".equals(convType)?Long.toString(target):"0");fields.put("last_id",last);
        // A receipt is built only from a successful answer that contains unread; a missing unread
        // count becomes -1, later clamped to 0; any other outcome hands null to the consumer.
        api.post("api_new_im.php","mark_read",fields,result->{if(!sessions.current(cap))return;ConversationReadReceipts.Receipt receipt=null;try{if(result.status==LegacyApiClient.Status.SUCCESS&&result.data!=null&&result.data.has("unread"))receipt=new ConversationReadReceipts.Receipt(MessageId.positive(result.data.opt("last_read_id")),result.data.optLong("unread",-1),version);}catch(Exception ignored){}consumer.accept(receipt);});
    },(delay,task)->main.postDelayed(task,delay),(convType,target,receipt)-> messagesReadConfirmed(convType,target,receipt.unread,receipt.rosterVersion));
        // On a session change, every per-session cache, marker and roster copy is dropped, and
        // rosterVersion is bumped so receipts started under the old session cannot patch a new
        // roster.
        sessions.addListener(()->{readReceipts.clear();cache.clear();ownProfile=null;diskLoaded.clear();diskPending.clear();lastRoster=null;lastRosterAt=0;rosterVersion++;cashMasked=false;});}
    /**
     * Returns a parsed copy, so callers cannot alter the stored profile.
     */
    public JSONObject profileSnapshot(){try{return ownProfile==null?null:new JSONObject(ownProfile.toString());}catch(JSONException e){return null;}}
    public void profileConfirmed(SessionManager.Capture c, JSONObject data){
        // A profile fetched elsewhere is kept only if the session is unchanged and its uid or id
        // matches the session user.
        if(!sessions.current(c)||!valid("api_app.php/get_user_profile",data,c.stamp.uid,java.util.Collections.emptyMap()))return;
        // Seeds with age 0 under the same "{}" key that post builds for a fieldless
        // get_user_profile, so the next post is served from it.
        try{ownProfile=new JSONObject(data.toString());cache.seed(key(c,"api_app.php/get_user_profile{}"),new Snapshot(LegacyApiClient.Status.SUCCESS,data,"",false),0);}
        catch(JSONException ignored){}
    }
    public String conversationExcerpt(SessionManager.Capture c,String type,long target){
        // Returns an empty string rather than null for every rejected case.
        if(!sessions.current(c)||lastRoster==null||target<=0||(!"group".equals(type)&&!"private".equals(type)))return "";
        boolean group="group".equals(type);long now=System.currentTimeMillis();
        // The cached roster is trusted for one minute for groups and 15 minutes
        // otherwise; message times may be at most one minute in the future,
        // and a group summary must be at most 24 hours old.
        if(lastRosterAt<=0||now<lastRosterAt||now-lastRosterAt>(group?60_000:900_000))return "";
        JSONArray sessions=lastRoster.optJSONArray("sessions");if(sessions==null)return "";
        // Only the first row matching type and id is used. Timestamps below 100,000,000,000 are
        // taken as seconds: 1,700,000,000 becomes 1,700,000,000,000 ms.
        for(int i=0;i<sessions.length();i++){JSONObject row=sessions.optJSONObject(i);if(row!=null&&type.equals(row.optString("type"))&&row.optLong("id")==target){long at=row.optLong("timestamp");if(at>0&&at<100000000000L)at*=1000;if(at<=0||at>now+60_000||(group&&at<now-86_400_000))return "";return row.optString("last_msg").trim();}}
        return "";
    }
    /**
     * Ignored when no session exists; batching and sending are left to ConversationReadReceipts.
     */
    public void messagesVisible(String type,long target,String lastId){if(sessions.capture()!=null)readReceipts.submit(type,target,lastId);}
    public long rosterVersion(){return rosterVersion;}
    /**
     * Passes data through unchanged; for get_roster it records the load time and bumps
     * rosterVersion only when the JSON text differs from the stored roster.
     */
    private JSONObject rememberRoster(String action,JSONObject data,long loadedAt){if("get_user_profile".equals(action)&&data!=null)try{ownProfile=new JSONObject(data.toString());}catch(JSONException ignored){}if(!"get_roster".equals(action)||data==null)return data;lastRosterAt=loadedAt;try{String encoded=data.toString();if(lastRoster==null||!encoded.equals(lastRoster.toString())){lastRoster=new JSONObject(encoded);rosterVersion++;}}catch(JSONException ignored){}return data;}
    public void attachStorage(Context c){storage=c.getApplicationContext();}
    public boolean cashMasked(){return cashMasked;}
    public void cashMasked(boolean masked){cashMasked=masked;}
    /**
     * Unlike the session reset, this keeps lastRoster and disk snapshots; views can watch
     * presentationRevision to redraw.
     */
    public void clear(){presentationRevision++;cache.clear();ownProfile=null;}
    public long presentationRevision(){return presentationRevision;}
    public void stale(){presentationRevision++;cache.stale();}
    /**
     * Only the wallet and cash-balance routes are removed; other account reads keep their entries.
     */
    public void financialChanged(){cache.removeMatching("api_account_v3.php/wallet_snapshot");cache.removeMatching("api_account_v3.php/own_cash_balance");}
    public void addMessageReadListener(Runnable listener){messageReadListeners.add(listener);}
    public void removeMessageReadListener(Runnable listener){messageReadListeners.remove(listener);}
    /**
     * Drops the roster entirely, then notifies listeners over a copy of the set, so a listener may
     * remove itself while running.
     */
    public void messagesReadConfirmed(){invalidateRosterSnapshot();for(Runnable listener:new java.util.ArrayList<>(messageReadListeners))listener.run();}
    public void messagesReadConfirmed(String convType,long target,long unread,long expectedVersion){
        // rosterAt is read first because invalidateRosterSnapshot zeroes lastRosterAt. The patch
        // is skipped when the receipt's expected version no longer matches, for example after a
        // newer roster load.
        long rosterAt = lastRosterAt;SessionManager.Capture c=sessions.capture();JSONObject updated=null;if(c!=null&&lastRoster!=null&&expectedVersion==rosterVersion)try{updated=new JSONObject(lastRoster.toString());JSONArray rows=updated.optJSONArray("sessions");if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null&&convType.equals(row.optString("type"))&&target==row.optLong("id"))row.put("unread",Math.max(0,unread));}}catch(JSONException ignored){updated=null;}
        // Invalidation also deletes the disk roster; the patched copy then replaces it in memory
        // and the cache with its original load time, so its age is not reset.
        invalidateRosterSnapshot();if(updated!=null&&c!=null){lastRoster=updated;lastRosterAt=rosterAt;rosterVersion++;cache.seed(key(c,"api_new_im.php/get_roster{}"),new Snapshot(LegacyApiClient.Status.SUCCESS,updated,"",false,rosterAt),Math.max(0,System.currentTimeMillis()-rosterAt));}
        for(Runnable listener:new java.util.ArrayList<>(messageReadListeners))listener.run();
    }
    /** Marks the cached roster stale without dropping it. */
    public void messageContentChanged(){lastRosterAt=0;cache.staleMatching("api_new_im.php/get_roster");}
    /**
     * Adding the key to diskLoaded stops post from reloading the disk snapshot while its deletion
     * is still queued.
     */
    private void invalidateRosterSnapshot(){
        lastRoster=null;lastRosterAt=0;messageDisplayRevision++;
        cache.removeMatching("api_new_im.php/get_roster");SessionManager.Capture c=sessions.capture();
        // The delete runs on the single disk thread, after any save queued earlier for the same
        // store.
        if(c!=null&&storage!=null){diskLoaded.add(key(c,"api_new_im.php/get_roster{}"));disk.execute(()->{try{new MessageDisplaySnapshotStore(storage,c.stamp.uid).remove("get_roster");}catch(Exception ignored){}});}
    }
    /**
     * Marks roster and contacts stale instead of removing them, so they stay available as
     * fallbacks.
     */
    public void messagesChanged(){cache.staleMatching("api_new_im.php/get_roster");cache.staleMatching("api_new_im.php/list_contacts");}
    /**
     * Including the session generation keeps a later session of the same user from reading earlier
     * entries.
     */
    private String key(SessionManager.Capture c,String action){return c.stamp.uid+":"+c.stamp.generation+":"+action;}
    public void post(String script,String action,Map<String,String>fields,Completion completion){post(script,action,fields,false,completion);}

    /**
     * Throws IllegalArgumentException for routes outside the allowlist or unexpected fields;
     * returns without calling completion when no session is active.
     */
    public void post(String script,String action,Map<String,String>fields,boolean bypassCache,Completion completion){
        String route=script+"/"+action;
        long fresh,stale;
        // Fresh and stale windows in milliseconds per route, for example the roster is fresh for
        // 10 s and usable as stale for 604,800,000 ms (7 days).
        switch(route){case "api_new_im.php/get_roster":fresh=10_000;stale=604_800_000;break;case "api_new_im.php/list_contacts":fresh=30_000;stale=604_800_000;break;case "api_app.php/get_user_profile":fresh=300_000;stale=2_592_000_000L;break;case "api_app.php/get_user_profile_by_uid":fresh=300_000;stale=2_592_000_000L;break;case "api_account_v3.php/own_cash_balance":case "api_account_v3.php/wallet_snapshot":fresh=15_000;stale=120_000;break;case "api_account_v3.php/own_groups":fresh=15_000;stale=45_000;break;case "api_account_v3.php/own_signin_status":fresh=30_000;stale=60_000;break;case "api_account_v3.php/own_friend_notices":fresh=30_000;stale=300_000;break;case "api_account_v3.php/own_announcements":fresh=60_000;stale=120_000;break;case "api_customer_service.php/get_list":fresh=60_000;stale=300_000;break;case "api_app.php/get_business_center_overview":fresh=60_000;stale=120_000;break;case "api_user_tools.php/region_lock_status":fresh=60_000;stale=300_000;break;case "api_original_read_v31.php/own_original_default_advisor":fresh=60_000;stale=300_000;break;case "api_new_im.php/get_group_meta":fresh=60_000;stale=300_000;break;default:throw new IllegalArgumentException("Not a dashboard display read");}
        // Numeric IDs must have no leading zero: at most 19 digits for UIDs and group IDs, and "0"
        // or at most 18 digits for the notice cursor.
        if(action.equals("get_user_profile_by_uid")){if(fields.size()!=1||!fields.getOrDefault("target_user_id","").matches("[1-9][0-9]{0,18}"))throw new IllegalArgumentException("Expected public advisor UID only");}
        else if(action.equals("own_friend_notices")){if(fields.size()!=1||!fields.getOrDefault("before_id","").matches("0|[1-9][0-9]{0,17}"))throw new IllegalArgumentException("Expected friend notice cursor");}
        else if(action.equals("get_group_meta")){if(fields.size()!=1||!fields.getOrDefault("group_id","").matches("[1-9][0-9]{0,18}"))throw new IllegalArgumentException("Expected original group ID only");}
        else if(!fields.isEmpty())throw new IllegalArgumentException("Unexpected dashboard read fields");
        // Fields are copied into a sorted, read-only map so the request cannot change after
        // validation.
        SessionManager.Capture c=sessions.capture();if(c==null)return;Map<String,String>frozen=Collections.unmodifiableMap(new TreeMap<>(fields));
        // The key holds the fields in sorted order, so field order never splits entries; sign-in
        // status also adds today's date, giving each day its own entry.
        String variant=route+new TreeMap<>(fields).toString();if(action.equals("own_signin_status"))variant+=AlmanacDay.today().date;
        // The revision is taken now so later results can tell whether an invalidation happened in
        // between.
        long revision=messageDisplayRevision;String cacheKey=key(c,variant);boolean messageDisplay=route.equals("api_new_im.php/get_roster")||route.equals("api_new_im.php/list_contacts")||route.equals("api_app.php/get_user_profile")||route.equals("api_app.php/get_user_profile_by_uid");
        // Each advisor profile is stored on disk under its own snapshot name.
        String displayAction=action.equals("get_user_profile_by_uid")?action+"_"+frozen.get("target_user_id"):action;
        // The load is rechecked against the session because it may run later, after a disk read.
        Runnable load=()->{if(!sessions.current(c))return;
            cache.read(cacheKey,fresh,stale,bypassCache,fetch->api.post(script,action,frozen,r->{if(!sessions.current(c))return;
                // Customer-service lists are reduced to display fields before validation.
                JSONObject canonicalDirectory=route.equals("api_customer_service.php/get_list")&&r.status==LegacyApiClient.Status.SUCCESS?directoryDisplay(r.data):r.data;
                // A successful answer that fails its contract is cached as MALFORMED_RESPONSE with
                // no data. Successful message-display data is saved to disk only if no
                // invalidation happened, checked again on the disk thread.
                boolean contractFailed=r.status==LegacyApiClient.Status.SUCCESS&&!valid(route,canonicalDirectory,c.stamp.uid,frozen);Snapshot snap=new Snapshot(contractFailed?LegacyApiClient.Status.MALFORMED_RESPONSE:r.status,contractFailed?null:canonicalDirectory,contractFailed?"资料暂不可用，请稍后重试":r.message,false);if(messageDisplay&&revision==messageDisplayRevision&&snap.status==LegacyApiClient.Status.SUCCESS&&storage!=null){JSONObject copy=snap.data();disk.execute(()->{if(sessions.current(c)&&revision==messageDisplayRevision)try{new MessageDisplaySnapshotStore(storage,c.stamp.uid).save(displayAction,copy,snap.at);}catch(Exception ignored){}});}fetch.accept(snap);}),
            s->{if(sessions.current(c)&&(!"get_roster".equals(action)||revision==messageDisplayRevision))completion.done(new Result(s.status,rememberRoster(action,s.data(),s.at),s.message,s.at,System.currentTimeMillis()-s.at>100,false));},(s,r)->{if(!sessions.current(c)||("get_roster".equals(action)&&revision!=messageDisplayRevision))return;
                // A failed own_groups refresh drops the cached page instead of
                // serving it as an offline result.
                if("own_groups".equals(action)&&r.status!=LegacyApiClient.Status.NETWORK_ERROR){cache.remove(cacheKey);completion.done(new Result(r.status,null,r.message));return;}completion.done(new Result(LegacyApiClient.Status.SUCCESS,rememberRoster(action,s.data(),s.at),r.message,s.at,true,true));});
        };
        // The network path runs at once unless the disk snapshot for this message-display key
        // still needs reading.
        if(!messageDisplay||storage==null||cache.contains(cacheKey)||diskLoaded.contains(cacheKey)){load.run();return;}
        // Concurrent posts for the same key share one disk read: later loads queue behind the
        // first, and all run on the main thread after the snapshot is seeded, valid and not
        // invalidated.
        java.util.List<Runnable>pending=diskPending.get(cacheKey);if(pending!=null){pending.add(load);return;}pending=new java.util.ArrayList<>();pending.add(load);diskPending.put(cacheKey,pending);String storedAction=displayAction;disk.execute(()->{MessageDisplaySnapshotStore.Saved saved=null;try{saved=new MessageDisplaySnapshotStore(storage,c.stamp.uid).load(storedAction);}catch(Exception ignored){}MessageDisplaySnapshotStore.Saved result=saved;main.post(()->{if(!sessions.current(c))return;java.util.List<Runnable>queued=diskPending.remove(cacheKey);diskLoaded.add(cacheKey);if(result!=null&&revision==messageDisplayRevision&&valid(route,result.data,c.stamp.uid,frozen))cache.seed(cacheKey,new Snapshot(LegacyApiClient.Status.SUCCESS,result.data,"",false,result.savedAtMillis),Math.max(0,System.currentTimeMillis()-result.savedAtMillis));if(queued!=null)for(Runnable r:queued)r.run();});});
    }
    /**
     * Each page number gets its own cache entry.
     */
    public void supportList(SupportRepository repo,int p,SupportRepository.Callback cb){support("list:"+p,20_000,120_000,c->repo.list("",p,"","",c),cb);}
    public void capabilities(SupportRepository repo,SupportRepository.Callback cb){support("capabilities",30_000,60_000,repo::capabilities,cb);}
    private interface SupportFetch { void start(SupportRepository.Callback cb); }
    /**
     * Wraps SupportRepository calls in the same cache; no failure callback is given, so nothing is
     * passed for stale fallback.
     */
    private void support(String name,long fresh,long stale,SupportFetch f,SupportRepository.Callback cb){SessionManager.Capture c=sessions.capture();if(c==null)return;
        // Capabilities are accepted only if SupportCapabilities parses them for this user, lists
        // only with an items array; rejected answers are stored as NETWORK_ERROR with the unknown
        // flag kept.
        cache.read(key(c,"support:"+name),fresh,stale,false,set->f.start((ok,unknown,data,message)->{if(!sessions.current(c))return;boolean accepted=ok&&data!=null;try{if(accepted&&name.equals("capabilities"))new SupportCapabilities(data,c.stamp.uid);else if(accepted)accepted=data.optJSONArray("items")!=null;}catch(Exception e){accepted=false;}set.accept(new Snapshot(accepted?LegacyApiClient.Status.SUCCESS:LegacyApiClient.Status.NETWORK_ERROR,accepted?data:null,message,unknown));}),
        snap->{if(sessions.current(c))cb.result(snap.status==LegacyApiClient.Status.SUCCESS,snap.unknown,snap.data(),snap.message);});}
    /** Reduces each directory entry to its id, name and avatar. */
    private static JSONObject directoryDisplay(JSONObject source){
        // Any missing list or malformed row returns null, which valid then rejects, so the whole
        // response becomes MALFORMED_RESPONSE.
        try{JSONArray out=new JSONArray();JSONArray values=source.getJSONArray("list");
            // Each value falls back through alternate keys: id from user_id, uid, then id; name
            // from name, display_name, then a fixed label; avatar from avatar, then headimg.
            for(int i=0;i<values.length();i++){JSONObject row=values.getJSONObject(i);String id=row.optString("user_id",row.optString("uid",row.optString("id","")));out.put(new JSONObject().put("id",id).put("name",row.optString("name",row.optString("display_name","服务顾问"))).put("avatar",row.optString("avatar",row.optString("headimg",""))));}
            return new JSONObject().put("list",out);
        }catch(Exception e){return null;}
    }

    /**
     * Account routes are checked by building their domain objects, so any constructor exception
     * makes the result false; unknown routes are also false.
     */
    private static boolean valid(String route,JSONObject root,String uid,Map<String,String>fields){if(root==null)return false;try{switch(route){case "api_new_im.php/get_roster":return root.optJSONArray("sessions")!=null;case "api_new_im.php/list_contacts":return root.optJSONArray("friends")!=null&&root.optJSONArray("groups")!=null;case "api_app.php/get_user_profile":return ((root.has("uid")||root.has("id"))&&(!root.has("uid")||uid.equals(root.optString("uid")))&&(!root.has("id")||uid.equals(root.optString("id"))));case "api_app.php/get_user_profile_by_uid":{JSONObject advisor=root.optJSONObject("user");if(advisor==null)advisor=root;return fields.get("target_user_id").equals(advisor.optString("id"));}case "api_customer_service.php/get_list":return root.optJSONArray("list")!=null;case "api_original_read_v31.php/own_original_default_advisor":return uid.equals(root.optString("owner_uid"))&&Boolean.TRUE.equals(root.opt("read_only"))&&Boolean.FALSE.equals(root.opt("relationship_changed"))&&Boolean.FALSE.equals(root.opt("session_created"))&&root.optJSONObject("advisor")!=null;case "api_new_im.php/get_group_meta":return fields.get("group_id").equals(root.optString("id"))&&root.has("member_count")&&root.optLong("member_count",-1)>=0;case "api_app.php/get_business_center_overview":{JSONObject user=root.optJSONObject("user");return Boolean.TRUE.equals(root.opt("authenticated"))&&user!=null&&uid.equals(user.optString("id"))&&root.optJSONArray("roles")!=null;}case "api_account_v3.php/own_cash_balance":new OwnCashBooks.Balance(root,uid);return true;case "api_account_v3.php/wallet_snapshot":new WalletSnapshot(root);return true;case "api_account_v3.php/own_groups":new OwnGroups.GroupsPage(root,uid);return true;case "api_account_v3.php/own_signin_status":return Boolean.TRUE.equals(root.opt("read_only"))&&Boolean.FALSE.equals(root.opt("claim_performed"))&&root.opt("signed_today") instanceof Boolean&&root.optJSONObject("clock")!=null;case "api_account_v3.php/own_friend_notices":return uid.equals(root.optString("owner_uid"))&&Boolean.TRUE.equals(root.opt("read_only"))&&"original_friend_notices".equals(root.optString("source"))&&root.optJSONArray("items")!=null&&root.optJSONArray("items").length()<=30;case "api_account_v3.php/own_announcements":return root.optJSONArray("items")!=null;case "api_user_tools.php/region_lock_status":return root.opt("locked") instanceof Boolean&&root.opt("country_code") instanceof String&&root.opt("province") instanceof String&&root.opt("city") instanceof String&&root.opt("district") instanceof String&&root.opt("street") instanceof String;default:return false;}}catch(Exception e){return false;}}
    /** Prefetches the own profile and the business-center overview. */
    public void warmProfile() {
        // Completions are empty, but the success path still stores ownProfile through
        // rememberRoster and fills the cache.
        post("api_app.php", "get_user_profile", java.util.Collections.emptyMap(), result -> {});
        post("api_app.php", "get_business_center_overview", java.util.Collections.emptyMap(), result -> {});
    }
    /**
     * Clears both roster and contacts from memory, cache and disk, marking both keys as
     * disk-loaded so the deleted snapshots are not read back.
     */
    public void invalidateMessageSnapshots(){lastRoster=null;lastRosterAt=0;messageDisplayRevision++;cache.removeMatching("api_new_im.php/get_roster");cache.removeMatching("api_new_im.php/list_contacts");SessionManager.Capture c=sessions.capture();if(c!=null&&storage!=null){diskLoaded.add(key(c,"api_new_im.php/get_roster{}"));diskLoaded.add(key(c,"api_new_im.php/list_contacts{}"));disk.execute(()->{try{MessageDisplaySnapshotStore s=new MessageDisplaySnapshotStore(storage,c.stamp.uid);s.remove("get_roster");s.remove("list_contacts");}catch(Exception ignored){}});}}
}
