/*
 * Decides when a conversation's history may be warmed in the background. It tracks the
 * conversation in the foreground, a per-key generation counter raised on each enter, and when each
 * key last completed and with which signature. needed says yes for a key that is not in the
 * foreground and has never completed, has a changed signature, or completed 30 s or more ago.
 * current lets a background job check that its captured generation is still the latest and that
 * the key has not come to the foreground.
 */
package com.miretia.nativev3.im;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HistoryWarmPolicy{
    private final Map<String,String> signatures=new LinkedHashMap<>();
    private final Map<String,Long> completed=new LinkedHashMap<>();
    private final Map<String,Long> generations=new LinkedHashMap<>();
    /**
     * "" means no conversation is in the foreground.
     */
    private String active="";
    public synchronized boolean foregroundActive(){return !active.isEmpty();}
    public synchronized void enter(String key){
        // Raising the generation makes current fail for any job that captured the previous value.
        active=key;generations.put(key,generation(key)+1);
    }
    /**
     * Clears only when the leaving key is the active one, so a late leave for an earlier
     * conversation does not clear a newer one.
     */
    public synchronized void leave(String key){if(active.equals(key))active="";}
    public synchronized long generation(String key){
        return generations.getOrDefault(key,0L);
    }
    public synchronized boolean current(String key,long generation){
        return !active.equals(key)&&generation(key)==generation;
    }
    public synchronized boolean needed(String key,String signature,long now){
        Long last=completed.get(key);
        return !active.equals(key)&&(last==null||
                !signature.equals(signatures.get(key))||now-last>=30000);
    }
    public synchronized boolean completedRecently(String key,long now,long window){
        Long last=completed.get(key);
        return last!=null&&now-last<window;
    }
    public synchronized void complete(String key,String signature,long now){
        signatures.put(key,signature);completed.put(key,now);
        // Trims completed and signatures together to 128 keys, dropping the first-inserted.
        while(completed.size()>128){
            String eldest=completed.keySet().iterator().next();
            completed.remove(eldest);signatures.remove(eldest);
        }
    }
    public synchronized void clear(){
        active="";signatures.clear();completed.clear();generations.clear();
    }
}
