/*
 * Keeps one WebSocket to the IM service for the signed-in session and forwards its events. start
 * captures the current session, and open connects with that session's token. The server's "ready"
 * packet must match the owner uid and provider; it then turns on a 25-second heartbeat and sends
 * the group and user subscriptions. A generation counter is raised by stop and by each open, and
 * every callback checks it, so events from an old socket are dropped. Each close schedules a
 * reconnect through ReconnectPolicy, and a session change through changed() tears everything down
 * and starts again.
 */
package com.miretia.nativev3.im;

import android.os.SystemClock;

import com.miretia.nativev3.session.SessionManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewImSocket implements SessionManager.Listener {

    /**
     * Listener.state receives "connecting", "connected", "ready", "offline" and "invalid_event";
     * push receives only the six message event types, as the object that was parsed.
     */
    public interface Listener { default void authorizationReady(String uid, String revision, String source) {} void push(String uid,JSONObject event); void state(String state); }
    /**
     * Push observers also receive the synthetic "presence_revision" events and "secure_signal"
     * events; for forwarded packets each observer gets its own parsed copy.
     */
    public interface PushObserver { void push(String uid, JSONObject event); }

    private final SessionManager sessions; private final OkHttpClient http; private final Executor callbacks;
    private final String socketEndpoint;
    /* Only the built-in endpoint is used; it runs for the process lifetime. Explicit endpoints are rejected. */
    private final boolean processLifetime;
    /**
     * Copy-on-write lists let callbacks iterate while the unsynchronized remove methods change
     * them.
     */
    private final CopyOnWriteArrayList<PushObserver> pushObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<String>> stateObservers = new CopyOnWriteArrayList<>();
    /**
     * One timer thread runs both heartbeat pings and reconnects; dispose shuts it down.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();

    private SessionManager.Capture owner; private WebSocket socket; private Listener listener;
    /**
     * Whole subscription sets, re-sent in full by subscribeAll; stop clears them.
     */
    private final Set<Long> groups = new HashSet<>(); private final Set<Long> users=new HashSet<>();
    /**
     * generation tags each socket's callbacks; lastInbound is the elapsedRealtime of the last
     * accepted message and drives the 90-second watchdog in ping.
     */
    private ScheduledFuture<?> reconnect,heartbeat; private boolean stopped=true,ready; private volatile boolean disposed; private int attempts; private long generation,lastInbound;
    /**
     * The last "ready" packet, kept so start can replay authorizationReady to a listener that
     * arrives later.
     */
    private JSONObject lastAuthorization;

    /**
     * Registers with the session manager so session changes reach changed().
     */
    NewImSocket(SessionManager sessions, OkHttpClient http, Executor callbacks, String endpoint){
        if (endpoint != null) throw new IllegalArgumentException("Debug loopback required");
        this.processLifetime = endpoint == null;
        this.socketEndpoint = endpoint == null ? "wss://im.service.example/newim-ws" : endpoint;
        this.sessions=sessions;this.http=http;this.callbacks=callbacks;sessions.addListener(this);
    }
    /**
     * If a connection is already running for the still-current owner, start only swaps the
     * listener and, when ready, replays "ready" and the stored authorization. Otherwise it stops,
     * captures the session and opens; with no session it stays stopped.
     */
    public NewImSocket(SessionManager sessions, OkHttpClient http, Executor callbacks){this(sessions,http,callbacks,null);}    public synchronized void start(Listener value){if(disposed)return;if(processLifetime&&!stopped&&owner!=null&&sessions.current(owner)){listener=value;if(ready){notifyState("ready");JSONObject authorization=lastAuthorization;if(authorization!=null)notifyAuthorization(authorization);}return;}stop();listener=value;owner=sessions.capture();if(owner==null)return;stopped=false;attempts=0;open();}
    /**
     * stop(Listener) acts only when value is the current listener. In process-lifetime mode it
     * keeps the socket but drops the listener and clears the subscriptions, which sends an empty
     * subscribe.
     */
    public synchronized boolean ready(){return ready&&!stopped&&sessions.current(owner);}    public synchronized void stop(Listener value) { if (value != null && listener == value) { if(processLifetime){listener=null;groups.clear();users.clear();subscribeAll();} else stop(); } }

    /**
     * Raising generation before the close makes every pending callback, timer and queued
     * notification from the old socket fail its check.
     */
    public synchronized void stop(){stopped=true;ready=false;generation++;groups.clear();users.clear();if(reconnect!=null)reconnect.cancel(false);if(heartbeat!=null)heartbeat.cancel(false);WebSocket old=socket;socket=null;listener=null;owner=null;lastAuthorization=null;if(old!=null)old.close(1000,"account lifecycle");}

    /**
     * changed() stops, then restarts with no listener if a new session exists; callers call start
     * again to attach one.
     */
    @Override public void changed() { stop(); if(processLifetime&&!disposed&&sessions.capture()!=null)start(null); }
    /**
     * Runs only once. After dispose, start and the add-observer methods do nothing, and
     * shutdownNow drops any pending reconnect.
     */
    public synchronized void dispose(){if(disposed)return;disposed=true;stop();sessions.removeListener(this);pushObservers.clear();stateObservers.clear();timers.shutdownNow();}
    public synchronized void addStateObserver(Consumer<String> observer){if(!disposed)stateObservers.addIfAbsent(observer);} 
    public void removeStateObserver(Consumer<String> observer){stateObservers.remove(observer);}
    public synchronized void addPushObserver(PushObserver observer){if(!disposed)pushObservers.addIfAbsent(observer);} 
    public void removePushObserver(PushObserver observer){pushObservers.remove(observer);}

    /**
     * The guard every socket callback uses. It fails once the session changed, stop or dispose
     * ran, or a newer socket replaced this one.
     */
    private synchronized boolean current(long expected,WebSocket candidate){return !disposed&&!stopped&&generation==expected&&socket==candidate&&sessions.current(owner);}
    private synchronized void open(){
        // Each attempt gets its own generation, which the listener below captures as wanted.
        if(disposed||stopped||!sessions.current(owner))return;final long wanted=++generation;
        // HttpUrl only parses http and https, so the ws schemes are mapped first; the token
        // travels as a query parameter.
        HttpUrl url=HttpUrl.get(socketEndpoint.replace("wss:","https:").replace("ws:","http:")).newBuilder().addQueryParameter("token",owner.tokenForRequest()).build();
        Request request=new Request.Builder().url(url).header("Sec-WebSocket-Protocol","miretia-newim-v1").build();
        socket=http.newWebSocket(request,new WebSocketListener(){
            // The server must echo the requested subprotocol, or the socket is closed with code
            // 1002.
            @Override public void onOpen(WebSocket opened, Response response){if(!current(wanted,opened)){opened.close(1000,"stale");return;}if(!"miretia-newim-v1".equals(response.header("Sec-WebSocket-Protocol"))){opened.close(1002,"protocol");return;}notifyState("connected");}
            // Texts over 1,048,576 chars are ignored. A "ready" packet whose uid or provider does
            // not match closes with 1008, which onClosed counts as an auth failure. A "pong" with
            // presence_revision becomes a synthetic observer event. Message events go to the
            // listener captured at receipt and to observers as fresh copies. Unparsable JSON only
            // reports "invalid_event" and keeps the socket.
            @Override public void onMessage(WebSocket current,String text){synchronized(NewImSocket.this){if(!current(wanted,current)||text.length()>1048576)return;lastInbound=SystemClock.elapsedRealtime();try{JSONObject parsed=new JSONObject(text);String type=parsed.optString("type",parsed.optString("event",""));if(type.equals("ready")){if(!owner.stamp.uid.equals(parsed.optString("uid"))||!"miretia-newim-v1".equals(parsed.optString("provider"))){current.close(1008,"identity");return;}ready=true;attempts=0;if(heartbeat!=null)heartbeat.cancel(false);heartbeat=timers.scheduleWithFixedDelay(()->ping(wanted,current),25,25,TimeUnit.SECONDS);subscribeAll();lastAuthorization=parsed;notifyState("ready");notifyAuthorization(parsed);}else if(type.equals("pong")){if(parsed.has("presence_revision")){SessionManager.Capture target=owner;JSONObject event=new JSONObject().put("type","presence_revision").put("revision",parsed.optString("presence_revision"));callbacks.execute(()->sessions.runIfCurrent(target,()->{if(current(wanted,current))for(PushObserver observer:pushObservers){try{observer.push(target.stamp.uid,event);}catch(RuntimeException ignored){}}}));}}else if(type.equals("new_message")||type.equals("message_recalled")||type.equals("group_event")||type.equals("session_changed")||type.equals("credit_updated")||type.equals("contacts_changed")){SessionManager.Capture target=owner;Listener currentListener=listener;callbacks.execute(()->sessions.runIfCurrent(target,()->{synchronized(NewImSocket.this){if(!current(wanted,current))return;if(currentListener!=null)currentListener.push(target.stamp.uid,parsed);for(PushObserver observer:pushObservers){if(!current(wanted,current))return;try{observer.push(target.stamp.uid,new JSONObject(parsed.toString()));}catch(RuntimeException|JSONException ignored){}}}}));}else if(type.equals("secure_signal")){SessionManager.Capture target=owner;callbacks.execute(()->sessions.runIfCurrent(target,()->{synchronized(NewImSocket.this){if(!current(wanted,current))return;for(PushObserver observer:pushObservers){try{observer.push(target.stamp.uid,new JSONObject(parsed.toString()));}catch(RuntimeException|JSONException ignored){}}}}));}}catch(JSONException error){notifyState("invalid_event");}}}
            // An HTTP 401 during the handshake counts as an auth failure for the backoff.
            @Override public void onFailure(WebSocket failed,Throwable error,Response response){closed(wanted,failed,response!=null&&response.code()==401);}
            @Override public void onClosing(WebSocket current,int code,String reason){current.close(1000,null);}
            // Codes 4401, 4001 and 1008 count as auth failures; 1012 takes the jittered
            // refresh-delay path.
            @Override public void onClosed(WebSocket current,int code,String reason){closed(wanted,current,code==4401||code==4001||code==1008,code==1012);}        });
        notifyState("connecting");
    }
    private void closed(long wanted,WebSocket closed,boolean authFailure){closed(wanted,closed,authFailure,false);}
    /**
     * attempts grows with each close and is reset only by "ready". On the 1012 path the jitter is
     * 0–5000 passed to refreshDelayMillis. The isShutdown check keeps a close after dispose from
     * scheduling on a dead executor, and the scheduled task checks again before open.
     */
    private synchronized void closed(long wanted,WebSocket closed,boolean authFailure,boolean replaced){if(!current(wanted,closed))return;ready=false;if(heartbeat!=null)heartbeat.cancel(false);long delay=replaced?ReconnectPolicy.refreshDelayMillis(attempts++,ThreadLocalRandom.current().nextInt(5001)):ReconnectPolicy.delayMillis(attempts++,authFailure);notifyState("offline");if(!current(wanted,closed)||timers.isShutdown())return;if(reconnect!=null)reconnect.cancel(false);reconnect=timers.schedule(()->{synchronized(NewImSocket.this){if(current(wanted,closed))open();}},delay,TimeUnit.MILLISECONDS);}
    /**
     * If nothing arrived for 90 s, cancel() fails the socket, which leads to onFailure, closed and
     * a reconnect. For example, with the last inbound at t=0 and ticks at 25, 50 and 75 s, the
     * tick at 100 s cancels.
     */
    private synchronized void ping(long wanted,WebSocket current){if(!current(wanted,current)||!ready)return;try{if(SystemClock.elapsedRealtime()-lastInbound>90_000L){current.cancel();return;}current.send(new JSONObject().put("type","ping").put("t",System.currentTimeMillis()).toString());}catch(JSONException ignored){}}
    /**
     * Ids are kept even before "ready" and sent once the connection is ready.
     */
    public synchronized void subscribeGroup(long groupId){if(groupId<=0)throw new IllegalArgumentException("Invalid group");if(disposed)return;groups.add(groupId);subscribeAll();}
    public synchronized void subscribeUser(long userId){if(userId<=0)throw new IllegalArgumentException("Invalid user");if(disposed)return;users.add(userId);subscribeAll();}
    /**
     * Sends the full sets, not deltas, and does nothing until "ready"; every caller already holds
     * the monitor.
     */
    private void subscribeAll(){if(!ready||socket==null||!sessions.current(owner))return;try{socket.send(new JSONObject().put("type","subscribe").put("groups",new JSONArray(groups)).put("users",new JSONArray(users)).toString());}catch(JSONException ignored){}}

    /**
     * Both methods capture owner, listener and generation when called, then deliver on the
     * callbacks executor only if the session and generation are unchanged. A missing epoch or
     * source arrives as an empty string.
     */
    private void notifyAuthorization(JSONObject packet){SessionManager.Capture target=owner;Listener currentListener=listener;long wanted=generation;String revision=packet.optString("authorization_epoch");String source=packet.optString("auth_source");callbacks.execute(()->{if(target==null)return;sessions.runIfCurrent(target,()->{synchronized(NewImSocket.this){if(!stopped&&generation==wanted&&currentListener!=null)currentListener.authorizationReady(target.stamp.uid,revision,source);}});});}    private void notifyState(String state){SessionManager.Capture target=owner;Listener currentListener=listener;long wanted=generation;callbacks.execute(()->{if(target==null)return;sessions.runIfCurrent(target,()->{synchronized(NewImSocket.this){if(stopped||generation!=wanted)return;if(currentListener!=null)currentListener.state(state);for(Consumer<String> observer:stateObservers){try{observer.accept(state);}catch(RuntimeException ignored){}}}});});}
}
