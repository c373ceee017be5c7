/*
 * Keeps per-account local conversation preferences in one JSON object that is loaded from and
 * saved through a SupportTextDraftStore named "im_local_preferences". It holds notes on private
 * peers, pinned and muted conversations, and a two-step list-clear marker. Getters read the
 * in-memory state as it was last loaded. Every setter first reloads from the store, applies one
 * change and saves the whole object, so each write starts from the stored copy. Keys are
 * "type:peer" strings built by scope. The constructor loads the state, then runs a one-time
 * removal of the "private:2" pin.
 */
package com.miretia.nativev3.im;

import android.content.Context;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.support.SupportTextDraftStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationPreferences {
    /**
     * Top-level flag in the state; once true, migrateOfficialPin returns without touching pins.
     */
    private static final String SERVICE_INBOX_PIN_MIGRATION=
            "service_inbox_pin_migrated";
    private final SupportTextDraftStore store;
    private final Context context;
    private final String owner;
    private JSONObject state;
    public ConversationPreferences(Context context,String uid)
            throws Exception{
        this.context=context.getApplicationContext();
        owner=uid;
        store=new SupportTextDraftStore(context,uid,
                "im_local_preferences");
        reload();
        migrateOfficialPin();
    }
    /**
     * Replaces state with the stored object and makes sure each section is a JSON object, creating
     * an empty one when it is absent. A section of another type, or one with more than 4096
     * entries, throws instead of being repaired; created sections are only persisted by a later
     * save.
     */
    private void reload()throws Exception{
        state=store.load();
        for(String section:new String[]{"notes","pins","muted"}){
            Object value=state.opt(section);
            if(value!=null&&!(value instanceof JSONObject))
                throw new JSONException("Local preferences corrupt");
            if(value==null)state.put(section,new JSONObject());
            if(state.getJSONObject(section).length()>4096)
                throw new JSONException("Local preference bound");
        }
    }
    /**
     * When the flag is unset but no "private:2" pin exists, it returns without setting the flag,
     * so the check runs again on the next construction.
     */
    private void migrateOfficialPin()throws Exception{
        if(state.optBoolean(SERVICE_INBOX_PIN_MIGRATION)||
                !state.getJSONObject("pins").has("private:2"))return;
        state.getJSONObject("pins").remove("private:2");
        state.put(SERVICE_INBOX_PIN_MIGRATION,true);
        store.save(state);
    }
    /**
     * Only "private" or "group" with a peer in 1..Integer.MAX_VALUE is accepted; ("group", 15)
     * gives "group:15", while peer 0 or 2147483648 throws.
     */
    private static String scope(String type,long peer){
        if((!type.equals("private")&&!type.equals("group"))||
                peer<1||peer>Integer.MAX_VALUE)
            throw new IllegalArgumentException("Local conversation scope");
        return type+":"+peer;
    }
    /**
     * Notes exist only for private conversations. A missing note reads as "", and a stored value
     * that is not a String or is longer than 40 code points counts as corruption.
     */
    public String note(long peer)throws Exception{
        String key=scope("private",peer);
        Object value=state.getJSONObject("notes").opt(key);
        if(value==null)return "";
        if(!(value instanceof String)||
                ((String)value).codePointCount(0,((String)value).length())>40)
            throw new JSONException("Local note corrupt");
        return (String)value;
    }
    /**
     * Reads without reloading; an absent key means not pinned.
     */
    public boolean pinned(String type,long peer)throws Exception{
        Object value=state.getJSONObject("pins").
                opt(scope(type,peer));
        if(value==null)return false;
        if(!(value instanceof Boolean))
            throw new JSONException("Local pin corrupt");
        return (Boolean)value;
    }
    public void setNote(long peer,String value)throws Exception{
        // The length is counted in code points, so a surrogate pair counts once. A null or
        // overlong value is rejected before any reload or save.
        if(value==null||value.codePointCount(0,value.length())>40)
            throw new IllegalArgumentException("Note too long");
        String key=scope("private",peer);
        reload();
        JSONObject notes=state.getJSONObject("notes");
        // An empty value deletes the note rather than storing "".
        if(value.isEmpty())notes.remove(key);else notes.put(key,value);
        store.save(state);
    }
    public void setPinned(String type,long peer,boolean active)
            throws Exception{
        String key=scope(type,peer);
        reload();
        JSONObject pins=state.getJSONObject("pins");
        if(active)pins.put(key,true);
        else pins.remove(key);
        // Setting or clearing this pin by hand also marks the migration done, so the constructor
        // will never later remove a pin the user chose.
        if("private:2".equals(key))
            state.put(SERVICE_INBOX_PIN_MIGRATION,true);
        store.save(state);
    }
    public boolean muted(String type,long peer)throws Exception{
        Object value=state.getJSONObject("muted").
                opt(scope(type,peer));
        if(value==null)return false;
        if(!(value instanceof Boolean))
            throw new JSONException("Local mute corrupt");
        return (Boolean)value;
    }
    public void setMuted(String type,long peer,boolean active)
            throws Exception{
        String key=scope(type,peer);
        reload();
        JSONObject mutes=state.getJSONObject("muted");
        if(active)mutes.put(key,true);
        else mutes.remove(key);
        store.save(state);
        // The new mute set is pushed to cloud push only when the application context is a
        // FoundationApplication, its runtime and cloudPush exist, and the current session belongs
        // to this instance's uid; otherwise the change stays local.
        if(context instanceof FoundationApplication){
            NativeRuntime runtime=((FoundationApplication)context).
                    runtime();
            if(runtime!=null&&runtime.cloudPush!=null&&
                    runtime.sessions.capture()!=null&&
                    owner.equals(runtime.sessions.capture().
                            stamp.uid))runtime.cloudPush.syncMutes();
        }
    }
    public String muteSnapshot()throws Exception{
        // Reloads so the snapshot reflects the stored mutes, not a possibly stale copy.
        reload();
        return state.getJSONObject("muted").toString();
    }
    public boolean listCleared()throws Exception{
        Object value=state.opt("list_cleared");
        if(value==null)return false;
        if(!(value instanceof Boolean))
            throw new JSONException("Local list flag corrupt");
        return (Boolean)value;
    }
    /**
     * Returns "" when no request is pending; a non-empty id must match the same 16–80 character
     * pattern that beginListClear enforces.
     */
    public String pendingListClear()throws Exception{
        String id=state.optString("pending_list_clear","");
        if(!id.isEmpty()&&!id.matches("[A-Za-z0-9_-]{16,80}"))
            throw new JSONException("Local clear request corrupt");
        return id;
    }
    public void beginListClear(String id)throws Exception{
        if(!id.matches("[A-Za-z0-9_-]{16,80}"))
            throw new IllegalArgumentException("Clear request");
        reload();
        state.put("pending_list_clear",id);
        store.save(state);
    }
    /**
     * Completes the request recorded by beginListClear: sets list_cleared and drops the pending id
     * in one save.
     */
    public void finishListClear()throws Exception{
        reload();
        state.put("list_cleared",true);
        state.remove("pending_list_clear");
        store.save(state);
    }
    /**
     * Sets list_cleared but leaves any pending id in place, unlike finishListClear.
     */
    public void observeListCleared()throws Exception{
        reload();
        state.put("list_cleared",true);
        store.save(state);
    }
}
