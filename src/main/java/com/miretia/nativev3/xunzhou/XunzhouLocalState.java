/*
 * Validates and persists one owner-bound snapshot holding draft text, bounded chat history and an
 * optional pending request. The static history and wire methods normalize message arrays to row
 * and byte limits. The load method accepts an empty store, the legacy draft/pending slice, or a v1
 * envelope, and rebuilds each through snapshot so the same bounds apply. The save method writes
 * only a snapshot that passes those checks. Storage goes through Persistence, which the public
 * constructor backs with a SupportTextDraftStore slot.
 */
package com.miretia.nativev3.xunzhou;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Xunzhou owns its own durable owner-bound state. */
public final class XunzhouLocalState {
  interface Persistence { JSONObject load() throws Exception; void save(JSONObject o) throws Exception; }
  private static final String SCHEMA = "miretia-xunzhou-local-v1";
  private final Persistence disk; private final String uid;

  public XunzhouLocalState(Context c,String uid){this(uid,adapter(c,uid));}
  XunzhouLocalState(String uid,Persistence disk){
    // The uid must be 1 to 19 decimal digits with no leading zero.
    if(uid==null||!uid.matches("[1-9][0-9]{0,18}"))throw new IllegalArgumentException("Original owner");
    this.uid=uid; this.disk=disk;
  }
  private static Persistence adapter(Context c,String uid){
    SupportTextDraftStore store=new SupportTextDraftStore(c,uid,"xunzhou_original");
    return new Persistence(){@Override public JSONObject load() throws Exception{return store.load();}
      @Override public void save(JSONObject o) throws Exception{store.save(o);}};
  }
  private static int bytes(Object value){return value.toString().getBytes(StandardCharsets.UTF_8).length;}
  /**
   * Keeps only the last 256 rows; for 300 rows, indices 44 to 299 are read. Any bad row throws
   * instead of being skipped. Rows with a role other than user or assistant, empty content,
   * content over 16000 bytes, or keys beyond role and content count as bad.
   */
  public static JSONArray history(JSONArray supplied) throws JSONException {
    if(supplied==null)throw new JSONException("History required");
    List<JSONObject> rows=new ArrayList<>();
    for(int i=Math.max(0,supplied.length()-256);i<supplied.length();i++){
      JSONObject o=supplied.getJSONObject(i), clean=new JSONObject();
      String role=o.getString("role"),content=o.getString("content");
      if(!Arrays.asList("user","assistant").contains(role)||content.isEmpty()
          ||bytes(content)>16000||o.length()!=2)throw new JSONException("History row");
      rows.add(clean.put("role",role).put("content",content));
    }
    while(true){
      // Drops the oldest rows until the serialized array is at most 1048576 bytes. An empty list
      // is returned as is.
      JSONArray result=array(rows); if(bytes(result)<=1048576||rows.isEmpty())return result;
      rows.remove(0);
    }
  }
  private static JSONArray array(List<JSONObject> rows){JSONArray a=new JSONArray(); for(JSONObject r:rows)a.put(r); return a;}
  /** Keeps the last ten history rows, dropping the oldest until the 40000-byte bounds hold. */
  public static JSONArray wire(JSONArray supplied) throws JSONException {
    JSONArray history=history(supplied);
    // total counts content bytes only, while bytes(result) also counts JSON keys and escaping, so
    // both limits must hold. With ten 5000-byte rows, total is 50000; dropping two rows gives
    // 40000, but the JSON is then over 40000, so a third row goes and seven remain.
    List<JSONObject> rows=new ArrayList<>(); int total=0;
    for(int i=Math.max(0,history.length()-10);i<history.length();i++){
      JSONObject row=history.getJSONObject(i); rows.add(row); total+=bytes(row.getString("content"));
    }
    while(true){
      JSONArray result=array(rows);
      if((total<=40000&&bytes(result)<=40000)||rows.isEmpty())return result;
      total-=bytes(rows.remove(0).getString("content"));
    }
  }
  /**
   * A null pending is allowed. Otherwise the object needs exactly request_id (32 lowercase hex),
   * this owner_uid and messages. The messages must already be in wire form, since any trimming
   * makes the comparison fail, and a copy is returned.
   */
  private JSONObject pending(JSONObject o) throws JSONException {
    if(o==null)return null;
    if(o.length()!=3||!o.getString("request_id").matches("[a-f0-9]{32}")
        ||!uid.equals(o.getString("owner_uid")))throw new JSONException("Pending owner/key");
    JSONArray messages=o.getJSONArray("messages"); if(messages.length()>10)throw new JSONException("Pending rows");
    if(!wire(messages).toString().equals(messages.toString()))throw new JSONException("Pending bound");
    return new JSONObject(o.toString());
  }
  private JSONObject snapshot(String draft,JSONObject pending,JSONArray history)throws JSONException{
    // The draft is limited to 2000 chars and 8000 UTF-8 bytes, so multibyte text hits the byte
    // limit first.
    if(draft==null||draft.length()>2000||bytes(draft)>8000)throw new JSONException("Draft bound");
    JSONObject out=new JSONObject().put("schema",SCHEMA).put("owner_uid",uid)
        .put("draft",draft).put("history",history(history));
    JSONObject safePending=pending(pending); if(safePending!=null)out.put("pending",safePending);
    if(bytes(out)>1100000)throw new JSONException("Snapshot bound");
    return out;
  }
  public synchronized JSONObject load() throws Exception {
    JSONObject raw=disk.load();
    if(bytes(raw)>1100000)throw new JSONException("Stored snapshot bound");
    // An empty store loads as an empty draft with no history and no pending request.
    if(raw.length()==0)return snapshot("",null,new JSONArray());
    if(!raw.has("schema")){
      // Accept only the old no-schema draft/pending slice. If it has owner_uid or
      // history, it is a new/ambiguous envelope and must fail closed.
      Iterator<String> names=raw.keys();
      while(names.hasNext())if(!Arrays.asList("draft","pending").contains(names.next()))
        throw new JSONException("Legacy scope");
      JSONObject pending=pending(raw.optJSONObject("pending"));
      // A legacy record has no history of its own, so the pending messages, if any, become the
      // history.
      return snapshot(raw.optString("draft",""),pending,pending==null?new JSONArray():pending.getJSONArray("messages"));
    }
    if(!SCHEMA.equals(raw.getString("schema"))||!uid.equals(raw.getString("owner_uid"))
        ||raw.length()!=(raw.has("pending")?5:4))throw new JSONException("Stored owner/schema");
    JSONArray history=raw.getJSONArray("history");
    // A stored history must already be within bounds; without this check snapshot would trim it
    // silently.
    if(!history(history).toString().equals(history.toString()))throw new JSONException("Stored history over bound");
    return snapshot(raw.getString("draft"),raw.optJSONObject("pending"),history);
  }
  /**
   * Any bound violation throws inside snapshot before disk.save runs, so the previous stored state
   * is left as it was.
   */
  public synchronized void save(String draft,JSONObject pending,JSONArray history)throws Exception{
    disk.save(snapshot(draft,pending,history));
  }
}
