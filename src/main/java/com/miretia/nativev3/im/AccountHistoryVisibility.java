/*
 * Keeps one account's history visibility for one private or group chat: a deletion watermark, the
 * server history revision, a blocked flag and retention data, saved as JSON in a draft store keyed
 * by chat kind and target id. Remote history pages go through accept, which throws ScopeChanged
 * when the chat is blocked or the known revision differs. acceptStates needs a revision already
 * set by accept. canReplayLocal and visible read the same synchronized state. Every change is
 * written at once through persist.
 */
package com.miretia.nativev3.im;

import android.content.Context;

import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.support.SupportTextDraftStore;

import org.json.JSONException;
import org.json.JSONObject;

// 单账号单会话的历史可见性（删除水位、修订号、屏蔽状态），持久化在草稿存储中。
public final class AccountHistoryVisibility {
    /**
     * deleted starts at "0" and only moves forward; an empty revision means none has been accepted
     * yet; dirty stays true if a save threw, so the next accept or acceptStates retries the write.
     */
    private final SupportTextDraftStore store; private final boolean group; private String deleted = "0", revision = ""; private boolean blocked, dirty; private long savedAt; private String retentionAt = "";
    /**
     * A stored record must have a String watermark, a Boolean blocked flag and a revision that is
     * empty or 64 lowercase hex characters, otherwise loading fails; retention_at and saved_at may
     * be missing.
     */
    public AccountHistoryVisibility(Context context,String account,String kind,long targetId) throws Exception { if ((!kind.equals("private") && !kind.equals("group")) || targetId <= 0) throw new IllegalArgumentException("History scope invalid"); group=kind.equals("group"); store=new SupportTextDraftStore(context,account,"im_visibility_"+kind+"_"+targetId); JSONObject old=store.load(); if (old.length()!=0) { Object d=old.get("deleted_through"); Object b=old.get("blocked"); Object r=old.get("revision"); if (!(d instanceof String) || !(b instanceof Boolean) || !(r instanceof String) || !((String)r).matches("[a-f0-9]{64}|")) throw new JSONException("History visibility unrecognized"); deleted=MessageId.optional(d); revision=(String)r; blocked=(Boolean)b; retentionAt=old.optString("retention_at",""); savedAt=old.optLong("saved_at",0); } }
    public synchronized boolean canReplayLocal(String messageId){return LocalHistoryReplay.allows(blocked,!revision.isEmpty(),group,messageId,retentionAt,savedAt,System.currentTimeMillis());}
    public synchronized boolean blocked(){return blocked;} public synchronized String deletedThrough(){return deleted;}
    public synchronized void block() throws Exception { blocked=true; persist(); }
    public synchronized void accept(OwnMessageHistory.Page page,boolean local) throws Exception {
        // Local pages skip this check, so a local page can also clear blocked below.
        if (!local && (blocked || (!revision.isEmpty() && !revision.equals(page.revision)))) throw new ScopeChanged();
        // A null watermark counts as "0"; moved is true only when the page's watermark is strictly
        // later than the stored one.
        String u=page.deletedThrough==null?"0":page.deletedThrough; boolean moved=MessageId.ORDER.compare(u,deleted)>0;
        // Private chats skip the write when nothing changed; group chats always persist.
        if (!group && !blocked && !dirty && !moved && revision.equals(page.revision)) return;
        // The revision and retention are replaced on every write, but the watermark only when it
        // moved.
        if (moved) deleted=u; revision=page.revision; retentionAt=page.retentionAt==null ? "" : page.retentionAt; savedAt=System.currentTimeMillis(); blocked=false; persist();
    }
    /**
     * State pages are taken only once accept has set a matching revision; they can only advance
     * the watermark.
     */
    public synchronized void acceptStates(OwnMessageStates.Page page) throws Exception { if (blocked || revision.isEmpty() || !revision.equals(page.revision)) throw new ScopeChanged(); boolean moved=MessageId.ORDER.compare(page.deletedThrough,deleted)>0; if (moved) deleted=page.deletedThrough; if (moved || dirty) persist(); }
    /**
     * A message is visible only when its id sorts strictly after the deletion watermark.
     */
    public synchronized boolean visible(String messageId){return !blocked && MessageId.ORDER.compare(MessageId.positive(messageId),deleted)>0;}
    /**
     * dirty is cleared only after save returns, so a failed save leaves it set.
     */
    private void persist() throws Exception { dirty=true; store.save(new JSONObject().put("deleted_through",deleted).put("revision",revision).put("blocked",blocked).put("retention_at",retentionAt).put("saved_at",savedAt)); dirty=false; }
    public static final class ScopeChanged extends Exception { public ScopeChanged(){super("Original history scope changed");}}
}
