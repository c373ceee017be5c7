/*
 * Sends read-up-to boundaries with at most one outstanding send per conversation. submit raises
 * the wanted boundary for a "type:peer" key. pump sends it only when nothing is in flight or
 * waiting for a retry and the boundary is ahead of the last acknowledged one. A valid reply
 * advances ack, notifies the Listener and pumps again. A failed, invalid or timed-out reply
 * schedules a retry with growing delay. clear drops all entries, so callbacks for them are
 * ignored.
 */
package com.miretia.nativev3.im;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ConversationReadReceipts {
    public interface Scheduler{void after(long delay,Runnable run);}
    public static final class Receipt{
        public final String through;public final long unread,rosterVersion;
        public Receipt(String through,long unread,long rosterVersion){
            this.through=through;this.unread=unread;this.rosterVersion=rosterVersion;
        }
    }
    public interface Sender{
        void send(String type,long peer,String through,Consumer<Receipt> callback);
    }
    public interface Listener{void confirmed(String type,long peer,Receipt receipt);}

    private final Sender sender;private final Scheduler scheduler;private final Listener listener;
    private final Map<String,Pending> entries=new HashMap<>();
    public ConversationReadReceipts(Sender sender,Scheduler scheduler,Listener listener){
        this.sender=sender;this.scheduler=scheduler;this.listener=listener;
    }
    private static String key(String type,long peer){
        if(!Arrays.asList("private","group").contains(type)||peer<=0)
            throw new IllegalArgumentException("Conversation invalid");
        return type+":"+peer;
    }
    public String through(String type,long peer){
        Pending pending=entries.get(key(type,peer));
        // "0" when nothing has been submitted for the conversation.
        return pending==null?"0":pending.wanted;
    }
    public void submit(String type,long peer,String through){
        String token=key(type,peer);
        if(!MessageId.legacySigned(through,false))
            throw new IllegalArgumentException("Positive read boundary required");
        Pending pending=entries.computeIfAbsent(token,key->new Pending(type,peer));
        // Boundaries only move forward; an older through is ignored but still triggers a pump.
        if(MessageId.ORDER.compare(through,pending.wanted)>0)pending.wanted=through;
        pump(token,pending);
    }
    public void clear(){entries.clear();}
    private void pump(String key,Pending pending){
        // Returns when the entry was replaced or cleared, a send is in flight, a retry is
        // scheduled, or nothing is newer than the acknowledged boundary.
        if(entries.get(key)!=pending||pending.sending||pending.waiting||
                MessageId.ORDER.compare(pending.wanted,pending.ack)<=0)return;
        // The attempt number tags this send, so a late reply or timeout from an earlier attempt
        // fails the check in handle.
        pending.sending=true;String wanted=pending.wanted;int attempt=++pending.attempt;
        Consumer<Receipt> handle=result->{
            // Because sending is reset on the first call, whichever of reply and timeout arrives
            // first wins and the other is dropped.
            if(entries.get(key)!=pending||pending.attempt!=attempt||!pending.sending)return;
            pending.sending=false;
            if(result==null||!MessageId.legacySigned(result.through,false)||
                    MessageId.ORDER.compare(result.through,wanted)<0||result.unread<0){
                pending.failures++;pending.waiting=true;
                // Retry delays are 1 s, then 3 s, then 10 s, then 30 s for every later failure; a
                // success resets failures to 0.
                long delay=pending.failures==1?1000:pending.failures==2?3000:
                        pending.failures==3?10000:30000;
                scheduler.after(delay,()->{if(entries.get(key)==pending){
                    pending.waiting=false;pump(key,pending);
                }});
                return;
            }
            pending.ack=result.through;pending.failures=0;
            listener.confirmed(pending.type,pending.target,result);
            pump(key,pending);
        };
        // If no reply arrives within 20 s, handle treats it as a failure.
        scheduler.after(20000,()->handle.accept(null));
        // A sender that throws counts as a failure and gets the same backoff.
        try{sender.send(pending.type,pending.target,wanted,handle);}
        catch(RuntimeException e){handle.accept(null);}
    }
    private static final class Pending{
        final String type;final long target;
        String wanted="0",ack="0";boolean sending,waiting;int failures,attempt;
        Pending(String type,long target){this.type=type;this.target=target;}
    }
}
