/*
 * Keeps an encrypted journal of media send operations for one account and one private or group
 * conversation, and refuses to repeat an upload or a message send once either has been marked
 * attempted. A row moves through fixed steps: prepare creates it, beforeFirstUpload or
 * beforeChatUpload marks the upload, receiptConfirmed stores the upload receipt,
 * prepareOriginalMessage fixes the message body, beforeFirstMessage marks the send, and
 * originalAck records the server id. Each public step checks that the captured login is still
 * current and runs under a monitor shared by every journal with the same scope. When an outbox
 * item proves delivery, compactVerified copies the row to a permanent archive, drops it from the
 * active list and removes the matching draft.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMediaSendJournal {
    /**
     * read returns the stored Base64 ciphertext, and null or empty means no journal yet. A false
     * result from write makes writeLocked throw.
     */
    public interface Persistence { String read(); boolean write(String value); }
    /**
     * Immutable view of one journal row. Its constructor throws JSONException for any row that
     * breaks the schema or step order, so every instance has passed these checks.
     */
    public static final class Operation {
        public final String uploadKey, imKey, type, mime, sha, messageBody, ackId;
        public final int bytes; public final boolean uploadAttempted, imAttempted, archived; public final String archivedState, archivedRemoteId; public final ChatUploadReceipt receipt;
        /**
         * Active rows use archived false, an empty state and remote id "0".
         */
        private Operation(JSONObject o, String uid) throws JSONException { this(o,uid,false,"","0"); }
        private Operation(JSONObject o, String uid, boolean archived, String state, String remote) throws JSONException { this.archived=archived; this.archivedState=state; this.archivedRemoteId=remote;
            // Exact key whitelist. The loop rejects unknown keys. Once all keys are known, equal
            // counts prove none is missing: a row with 10 of the 11 keys fails with "incomplete".
            Set<String> keys=new HashSet<>(Arrays.asList("upload_key","im_key","type","mime","raw_sha256","bytes","upload_attempted","receipt","message_body","im_attempted","ack_id"));
            Iterator<String> it=o.keys();
            while(it.hasNext()) if(!keys.contains(it.next())) throw new JSONException("Unreviewed media intent field");
            if(o.length()!=keys.size()) throw new JSONException("Media intent incomplete");
            uploadKey=string(o,"upload_key"); imKey=string(o,"im_key"); type=string(o,"type"); mime=string(o,"mime"); sha=string(o,"raw_sha256"); messageBody=string(o,"message_body"); ackId=string(o,"ack_id");
            // Must be a boxed Integer. A Long or Double value is rejected rather than converted.
            Object rawBytes=o.get("bytes"); if(!(rawBytes instanceof Integer)) throw new JSONException("Media bytes invalid"); bytes=(Integer)rawBytes;
            // Keys must match their formats, and the im key must embed this uid. Size must be
            // 1..52428800. The allowed pairs are image with jpeg, png or webp, voice with
            // audio/mp4, and video with video/mp4. For example, voice with audio/mpeg fails all
            // three alternatives.
            if(!uploadKey.matches("native3_chat_[a-f0-9]{32}")||!imKey.matches("native3_"+uid+"_[a-f0-9]{32}")||!sha.matches("[a-f0-9]{64}")||bytes<1||bytes>52428800||((!type.equals("image")||!Arrays.asList("image/jpeg","image/png","image/webp").contains(mime))&&(!type.equals("voice")||!mime.equals("audio/mp4"))&&(!type.equals("video")||!mime.equals("video/mp4")))) throw new JSONException("Media intent invalid");
            uploadAttempted=bool(o,"upload_attempted"); imAttempted=bool(o,"im_attempted"); receipt=o.get("receipt")==JSONObject.NULL?null:new ChatUploadReceipt(o.getJSONObject("receipt"),uid,uploadKey,type,sha,bytes);
            // Encodes step order: a receipt needs an upload attempt, a body needs a receipt, a
            // message attempt needs a body, and an ack other than "0" needs a message attempt.
            if((receipt!=null&&!uploadAttempted)||(!messageBody.isEmpty()&&receipt==null)||(imAttempted&&messageBody.isEmpty())||(!ackId.equals("0")&&!imAttempted)) throw new JSONException("Media intent state invalid");
            if(!ackId.equals("0")) MessageId.positive(ackId);
        }
        /**
         * Keeps field values out of logs and string concatenation.
         */
        @Override public String toString(){return "ChatMediaSendOperation[redacted; upload is not delivery]";}
    }
    /**
     * One monitor per scope string, shared by every instance in the process. Entries are only
     * added, never removed.
     */
    private static final Map<String,Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Binds both the preferences store and the archive to the uid captured at construction.
     */
    public ChatMediaSendJournal(Context c, SessionManager m, String type, String target){
        this(m,type,target,ownedPreferences(c,m,type,target),new MediaIntentArchive(c,m.capture().stamp.uid,type,target));
    }
    /**
     * Without an archive, resumePendingLocal and compactVerified throw, recoverCompleted does
     * nothing, and archived-key checks are skipped.
     */
    public ChatMediaSendJournal(SessionManager m, String type, String target, Persistence p){this(m,type,target,p,null);}    public ChatMediaSendJournal(SessionManager m, String type, String target, Persistence p, MediaIntentArchive archive){
        this.archive = archive;
        // The owner is captured once, and guard compares every later operation against this
        // capture.
        sessions=m; owner=m.capture(); if(owner==null)throw new IllegalStateException("请先登录"); scope=scope(m,type,target); this.type=type; this.target=target;
        // Scope-bound associated data is passed to every encrypt and decrypt call.
        persistence=Objects.requireNonNull(p); aad=("native3_chat_send:v1:"+scope).getBytes(StandardCharsets.UTF_8); box=new SecretBox("com.miretia.reai3");
        lock=LOCKS.computeIfAbsent(scope,k->new Object());
    }
    /**
     * Wraps Preferences so that each read and write first checks that the captured session is
     * still current, and throws otherwise.
     */
    private static Persistence ownedPreferences(Context c, SessionManager m, String type, String target){ SessionManager.Capture stable=m.capture(); String exactScope=scope(m,type,target); if(stable==null||!m.current(stable))throw new IllegalStateException("Original account changed during local binding"); Preferences p=new Preferences(c,exactScope); return new Persistence(){@Override public String read(){if(!m.current(stable))throw new IllegalStateException("Original preferences owner epoch expired");return p.read();}@Override public boolean write(String v){if(!m.current(stable))throw new IllegalStateException("Original preferences owner epoch expired");return p.write(v);}};}
    private final SessionManager sessions; private final SessionManager.Capture owner; private final String scope,type,target; private final Persistence persistence; private final MediaIntentArchive archive; private final byte[] aad; private final SecretBox box; private final Object lock;
    /**
     * Builds "uid:type:target", for example "42:private:7". uid and target must be decimal values
     * from 1 to Integer.MAX_VALUE with no leading zero, type must be private or group, and a
     * private chat with oneself is rejected.
     */
    private static String scope(SessionManager m,String type,String t){SessionManager.Capture c=m.capture();if(c==null||!c.stamp.uid.matches("[1-9][0-9]{0,9}")||Long.parseLong(c.stamp.uid)>Integer.MAX_VALUE||!Arrays.asList("private","group").contains(type)||t==null||!t.matches("[1-9][0-9]{0,9}")||Long.parseLong(t)>Integer.MAX_VALUE||(type.equals("private")&&t.equals(c.stamp.uid)))throw new IllegalArgumentException("本人会话无效");return c.stamp.uid+":"+type+":"+t;}
    private void guard(){if(!sessions.current(owner))throw new IllegalStateException("登录已变化，请重新打开原会话。");}
    /**
     * An empty store yields a fresh, unwritten root. Limits: 256 KiB encoded, 128 KiB plaintext,
     * 128 operations, exactly three top-level keys, version 1 and a matching scope. Every row is
     * fully validated, and duplicate upload or im keys are rejected. The decrypted buffers are
     * zeroed in finally.
     */
    private JSONObject readLocked()throws Exception{guard();String s=persistence.read();if(s==null||s.isEmpty())return new JSONObject().put("version",1).put("scope",scope).put("operations",new JSONArray());if(s.length()>256*1024)throw new IOException("聊天媒体发送记录过大");byte[] container=Base64.decode(s,Base64.NO_WRAP),plain=null;try{plain=box.decrypt(container,aad);if(plain.length>128*1024)throw new IOException("聊天媒体发送记录过大");JSONObject o=new JSONObject(new String(plain,StandardCharsets.UTF_8));if(o.length()!=3||!(o.get("version") instanceof Integer)||o.getInt("version")!=1||!scope.equals(string(o,"scope")))throw new IOException("聊天媒体记录归属需核对");JSONArray a=o.getJSONArray("operations");if(a.length()>128)throw new IOException("待发聊天附件记录过多");Set<String> k=new HashSet<>(),im=new HashSet<>();for(int i=0;i<a.length();i++){Operation op=new Operation(a.getJSONObject(i),owner.stamp.uid);if(!k.add(op.uploadKey)||!im.add(op.imKey))throw new IOException("聊天媒体记录编号重复");validateBody(op);}return o;}finally{Arrays.fill(container,(byte)0);if(plain!=null)Arrays.fill(plain,(byte)0);}}
    /**
     * Rebuilds the body from the stored receipt, so any change to either one makes the row
     * unreadable.
     */
    private void validateBody(Operation op)throws Exception{if(op.messageBody.isEmpty())return;if(!messageBody(op.receipt).equals(op.messageBody))throw new IOException("原消息内容已变化，不能重发。");}
    /**
     * guard runs again after encryption so a login change during encryption stops the write. Both
     * buffers are zeroed.
     */
    private void writeLocked(JSONObject o)throws Exception{guard();byte[] plain=o.toString().getBytes(StandardCharsets.UTF_8),enc=null;try{if(plain.length>128*1024)throw new IOException("聊天媒体发送记录过大");enc=box.encrypt(plain,aad);guard();if(!persistence.write(Base64.encodeToString(enc,Base64.NO_WRAP)))throw new IOException("本机发送进度保存结果待核对，请读取原编号。");}finally{Arrays.fill(plain,(byte)0);if(enc!=null)Arrays.fill(enc,(byte)0);}}
    private static String string(JSONObject o,String k)throws JSONException{Object v=o.get(k);if(!(v instanceof String))throw new JSONException("Media intent string invalid");return (String)v;} private static boolean bool(JSONObject o,String k)throws JSONException{Object v=o.get(k);if(!(v instanceof Boolean))throw new JSONException("Media intent flag invalid");return (Boolean)v;}
    /**
     * Linear scan by upload_key. A missing key throws FileNotFoundException.
     */
    private static JSONObject find(JSONObject root,String key)throws Exception{JSONArray a=root.getJSONArray("operations");for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(key.equals(o.getString("upload_key")))return o;}throw new FileNotFoundException("没有当前会话的原发送编号");}
    /**
     * The archive is checked first. An archived record returns archived true with its stored state
     * and remote id, and only otherwise is the active journal read.
     */
    public Operation get(String key)throws Exception{guard();synchronized(lock){MediaIntentArchive.Record r=archive==null?null:archive.get(key);if(r!=null){Operation op=new Operation(new JSONObject(r.row),owner.stamp.uid,true,r.state,r.remoteId);validateBody(op);return op;}return new Operation(find(readLocked(),key),owner.stamp.uid);}}
    /**
     * Archived keys are frozen. Every mutating step looks up its row here.
     */
    private JSONObject mutable(JSONObject root,String key)throws Exception{if(archive!=null&&archive.get(key)!=null)throw new IOException("原发送编号已永久归档，不能再次提交。");return find(root,key);}
    public ChatMediaDraftStore.Draft resumePendingLocal(ChatMediaDraftStore store, ChatMediaDraftStore.Draft crash) throws Exception {
        // Holds the scope lock and then the sessions monitor. The archive is checked both before
        // and after resumePendingExact, so a key archived in between is not returned.
        synchronized(lock){synchronized(sessions){ChatMediaDraftStore.Draft pending; guard(); if(!store.sameScope(owner.stamp.uid,type,target))throw new IOException("原附件不属于当前本人会话。"); guard(); if(archive==null)throw new IOException("本机原编号保护暂不可用。"); if(archive.get(crash.key)!=null)throw new IOException("原编号已归档，不会重新恢复待发附件。"); pending=store.resumePendingExact(crash); guard(); if(archive.get(crash.key)!=null)throw new IOException("原编号已归档，请重新打开附件列表。"); return pending;}}
    }
    public boolean compactionAvailable(){return archive!=null;}

    /**
     * Idempotent per draft key: an existing row is returned only if sha, size, type and mime match
     * the draft. A new row gets a fresh im key, false flags, a null receipt, an empty body and ack
     * "0". It is validated before being appended and written. The cap is 128 rows.
     */
    public Operation prepare(ChatMediaDraftStore.Draft draft)throws Exception{guard();synchronized(lock){if(archive!=null&&archive.get(draft.key)!=null)throw new IOException("原发送编号已归档，请从当前会话明确选择新附件。");JSONObject root=readLocked();JSONArray a=root.getJSONArray("operations");for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(!draft.key.equals(o.getString("upload_key")))continue;Operation op=new Operation(o,owner.stamp.uid);if(!op.sha.equals(draft.sha)||op.bytes!=draft.size||!op.type.equals(draft.type)||!op.mime.equals(draft.mime))throw new IOException("原附件内容已变化");return op;}if(a.length()>=128)throw new IOException("本机待发附件较多，请先继续发送先前的附件");JSONObject o=new JSONObject().put("upload_key",draft.key).put("im_key",ClientMessageId.create(owner.stamp.uid)).put("type",draft.type).put("mime",draft.mime).put("raw_sha256",draft.sha).put("bytes",draft.size).put("upload_attempted",false).put("receipt",JSONObject.NULL).put("message_body","").put("im_attempted",false).put("ack_id","0");Operation created=new Operation(o,owner.stamp.uid);a.put(o);writeLocked(root);return created;}}
    /**
     * Clears upload_attempted only when nothing later happened (no receipt, body or message
     * attempt), so a new upload may run. Otherwise it returns false with no write.
     */
    boolean uploadNeverConnected(String key) throws Exception { guard(); synchronized(lock){JSONObject root=readLocked(),o=mutable(root,key);Operation op=new Operation(o,owner.stamp.uid);if(!op.uploadAttempted||op.receipt!=null||op.imAttempted||!op.messageBody.isEmpty())return false;o.put("upload_attempted",false);writeLocked(root);return true;} }
    /**
     * Strict first attempt: throws if the upload was already marked.
     */
    public Operation beforeFirstUpload(String key)throws Exception{guard();synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);if(new Operation(entry,owner.stamp.uid).uploadAttempted)throw new IOException("请先查询原上传回执，不要重复上传。");entry.put("upload_attempted",true);writeLocked(root);return new Operation(entry,owner.stamp.uid);}}
    /**
     * Tolerant variant: returns the row unchanged if the upload was already marked but no receipt
     * exists. It throws once a receipt, body or message attempt exists.
     */
    Operation beforeChatUpload(String key) throws Exception { guard(); synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);Operation op=new Operation(entry,owner.stamp.uid);if(op.receipt!=null||op.imAttempted||!op.messageBody.isEmpty())throw new IOException("附件已上传");if(op.uploadAttempted)return op;entry.put("upload_attempted",true);writeLocked(root);return new Operation(entry,owner.stamp.uid);}
    }
    /**
     * Archived keys are ignored. The first active row with the key is removed whatever its flags,
     * and an absent key writes nothing.
     */
    public void removeDismissed(String key)throws Exception{guard();synchronized(lock){if(archive!=null&&archive.get(key)!=null)return;JSONObject root=readLocked();JSONArray a=root.getJSONArray("operations");for(int i=0;i<a.length();i++)if(key.equals(a.getJSONObject(i).getString("upload_key"))){a.remove(i);writeLocked(root);return;}}}
    /**
     * The receipt is checked against the stored key, type, sha and bytes, and the mime must match.
     * A repeat call must match every field of the stored receipt. upload_attempted is set again so
     * the row keeps the state invariant even after a reset by uploadNeverConnected.
     */
    public Operation receiptConfirmed(String key,JSONObject raw)throws Exception{guard();synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);Operation old=new Operation(entry,owner.stamp.uid);ChatUploadReceipt r=new ChatUploadReceipt(raw,owner.stamp.uid,key,old.type,old.sha,old.bytes);if(!old.mime.equals(r.mime))throw new IOException("本机原上传内容格式需核对");if(old.receipt!=null&&(!old.receipt.id.equals(r.id)||!old.receipt.url.equals(r.url)||old.receipt.durationMillis!=r.durationMillis||!old.receipt.mime.equals(r.mime)||!Objects.equals(old.receipt.width,r.width)||!Objects.equals(old.receipt.height,r.height)||old.receipt.createdAt!=r.createdAt||!old.receipt.basis.equals(r.basis)))throw new IOException("原上传回执已变化");entry.put("upload_attempted",true).put("receipt",new JSONObject(raw.toString()));writeLocked(root);return new Operation(entry,owner.stamp.uid);}}
    /**
     * Deterministic body. group_id is the target for groups and "0" otherwise, thumb is empty, and
     * duration is the receipt's duration converted to seconds by OriginalMediaWire.
     */
    private String messageBody(ChatUploadReceipt r)throws JSONException{int d=OriginalMediaWire.durationSeconds(r.type,r.durationMillis);return new JSONObject().put("conv_type",type).put("target_id",target).put("group_id",type.equals("group")?target:"0").put("content",r.url).put("msg_type",r.type).put("thumb","").put("duration",d).put("size",r.size).toString();}
    /**
     * Requires a receipt. A stored body may only be rewritten with an identical value.
     */
    public Operation prepareOriginalMessage(String key)throws Exception{guard();synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);Operation op=new Operation(entry,owner.stamp.uid);if(op.receipt==null)throw new IOException("请先确认原上传回执");String body=messageBody(op.receipt);if(!op.messageBody.isEmpty()&&!op.messageBody.equals(body))throw new IOException("原发送内容冲突");entry.put("message_body",body);writeLocked(root);return new Operation(entry,owner.stamp.uid);}}
    /**
     * One-shot: needs a prepared body, and a second call throws.
     */
    public Operation beforeFirstMessage(String key)throws Exception{guard();synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);Operation op=new Operation(entry,owner.stamp.uid);if(op.messageBody.isEmpty()||op.imAttempted)throw new IOException("请先查询原消息发送结果，不要重复发送。");entry.put("im_attempted",true);writeLocked(root);return new Operation(entry,owner.stamp.uid);}}
    /**
     * The ack is validated before the lock is taken. It can be set once, or set again to the same
     * value.
     */
    public Operation originalAck(String key,String ack)throws Exception{String value=MessageId.positive(ack);if(!MessageId.trustedLegacyAck(value))throw new IOException("原消息回执编号尚不能安全确认");guard();synchronized(lock){JSONObject root=readLocked(),entry=mutable(root,key);Operation op=new Operation(entry,owner.stamp.uid);if(!op.imAttempted||(!op.ackId.equals("0")&&!op.ackId.equals(value)))throw new IOException("原消息回执冲突");entry.put("ack_id",value);writeLocked(root);return new Operation(entry,owner.stamp.uid);}}
    public void compactVerified(String key, AccountOutbox outbox, ChatMediaDraftStore store) throws Exception {
        // Outbox and draft store must belong to the same uid and scope.
        guard(); if(archive==null)throw new IOException("Permanent archive not configured");
        if(!owner.stamp.uid.equals(outbox.ownerUid()) || !store.sameScope(owner.stamp.uid,type,target))throw new IOException("Original owner scope differs");
        // Lock order is outbox, then scope lock. When the key is already archived, the archived
        // row is the source, so a retry after a crash between commit and compaction re-verifies it
        // and finishes cleanup.
        synchronized(outbox){synchronized(lock){JSONObject root=readLocked();MediaIntentArchive.Record record=archive.get(key);JSONObject source=record==null?find(root,key):new JSONObject(record.row);Operation op=new Operation(source,owner.stamp.uid);
            // Proof of delivery: an outbox item for the im key that is confirmed or recalled, has
            // a remote id, has a matching body unless recalled, and matches any recorded ack.
            validateBody(op);synchronized(outbox){AccountOutbox.Item item=outbox.getByClientId(op.imKey);if(item==null||!Arrays.asList("confirmed","recalled").contains(item.state)||!MessageId.present(item.remoteId)||!item.clientId.equals(op.imKey)||(!item.state.equals("recalled")&&!item.body.equals(op.messageBody))||(MessageId.present(op.ackId)&&!op.ackId.equals(item.remoteId)))throw new IOException("Original terminal queue proof differs");guard();
            // The archive commit is read back and compared before any active row or draft is
            // removed.
            MediaIntentArchive.Record archived=archive.commit(key,source.toString(),item.state,item.remoteId);if(!archived.row.equals(source.toString())||!archived.remoteId.equals(item.remoteId))throw new IOException("Permanent archive readback differs");}guard();recoverCompletedLocked(store,root);}}
    }
    public void recoverCompleted(ChatMediaDraftStore store) throws Exception {
        guard();
        // Without an archive there is nothing to compare against, so nothing is removed.
        if(archive==null)return;
        if(!store.sameScope(owner.stamp.uid,type,target))throw new IOException("Original draft scope differs");
        synchronized(lock){recoverCompletedLocked(store,readLocked());}
    }
    private void recoverCompletedLocked(ChatMediaDraftStore store,JSONObject root)throws Exception{
        // Merges pending-recovery drafts with live drafts by key, and a live draft replaces a
        // pending one with the same key.
        JSONArray active=root.getJSONArray("operations"); JSONArray remaining=new JSONArray(); LinkedHashMap<String,ChatMediaDraftStore.Draft> drafts=new LinkedHashMap<>(); boolean activeChanged=false;for(ChatMediaDraftStore.Draft draft:store.pendingDraftsForRecovery())drafts.put(draft.key,draft);for(ChatMediaDraftStore.Draft draft:store.drafts())drafts.put(draft.key,draft);
        // An unarchived row is kept if it has any progress or its draft still exists. An
        // unarchived row with no progress and no draft is dropped, and so is an archived row.
        for(int i=0;i<active.length();i++){JSONObject row=active.getJSONObject(i);Operation itemOp=new Operation(row,owner.stamp.uid); MediaIntentArchive.Record record=archive.get(itemOp.uploadKey); if(record==null&&(itemOp.uploadAttempted||itemOp.imAttempted||itemOp.receipt!=null||!itemOp.messageBody.isEmpty()||drafts.containsKey(itemOp.uploadKey))){remaining.put(row);continue;}
        // An archived row must equal the active row exactly. Otherwise the method throws before
        // writing.
        if(record!=null&&!record.row.equals(row.toString()))throw new IOException("Archived active intent drift; source preserved");activeChanged=true;}
        // Writes the compacted list, then reads it back and compares, so an uncertain save throws.
        if(activeChanged){root.put("operations",remaining);writeLocked(root);JSONArray retained=readLocked().getJSONArray("operations");if(!retained.toString().equals(remaining.toString()))throw new IOException("Active compaction outcome unknown; archive preserved");}
        // Each draft with an archived record must match its sha, size, type and mime before
        // compareAndRemove is called with those same values.
        for(ChatMediaDraftStore.Draft draft:drafts.values()){guard();MediaIntentArchive.Record record=archive.get(draft.key);if(record==null)continue;Operation op=new Operation(new JSONObject(record.row),owner.stamp.uid);validateBody(op);if(!op.sha.equals(draft.sha)||op.bytes!=draft.size||!op.type.equals(draft.type)||!op.mime.equals(draft.mime))throw new IOException("Archived draft CAS differs; original retained");store.compareAndRemove(draft.key,draft.type,draft.mime,draft.sha,draft.size);}
    }
    /**
     * One private preferences file with the scope string as key. commit is synchronous and returns
     * whether the save succeeded.
     */
    private static final class Preferences implements Persistence{final SharedPreferences p;final String k;Preferences(Context c,String k){p=c.getApplicationContext().getSharedPreferences("native_chat_media_sends",Context.MODE_PRIVATE);this.k=k;}public String read(){return p.getString(k,"");}public boolean write(String v){return p.edit().putString(k,v).commit();}}
}
