/*
 * Keeps at most one unresolved payment write per owner in SQLite, with its body sealed by
 * SecretBox so the intent can be rebuilt later. A row moves from persisted (claimed, unsent) to
 * dispatching (about to be posted) to resolved (body cleared), and triggers reject other states or
 * a body that doesn't fit the state. A second table records every claimed request id per owner, so
 * a key cannot be claimed twice. Later transitions reload the stored intent and require it to
 * equal the caller's.
 */
package com.miretia.nativev3.payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.paymentqr.QrRecoveryBinding;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class PaymentJournal extends SQLiteOpenHelper{
    /**
     * Uses schema version 2; only names accepted by checked() reach SQLite.
     */
    private final SecretBox box;PaymentJournal(Context context,String database){super(context.getApplicationContext(),checked(database),null,2);box=new SecretBox("com.miretia.reai3");}
    public PaymentJournal(Context context){this(context,"native_v31_payment_pending.db");}
    /**
     * Accepts only the default file, or a name with exactly eight lowercase hex digits after the
     * fixed prefix.
     */
    private static String checked(String name){if(!"native_v31_payment_pending.db".equals(name)&&!name.matches("native_v31_payment_qa_[a-f0-9]{8}\\.db"))throw new IllegalArgumentException("Invalid private payment journal path");return name;}
    /**
     * active holds one row per owner. keys records every owner and request id pair ever claimed,
     * and its composite primary key makes a reused key fail in claim.
     */
    @Override public void onCreate(SQLiteDatabase database){database.execSQL("CREATE TABLE active(owner TEXT PRIMARY KEY,request_id TEXT NOT NULL,state TEXT NOT NULL,sealed BLOB)");database.execSQL("CREATE TABLE keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,PRIMARY KEY(owner,request_id))");guards(database);}
    /**
     * Only an upgrade from version 1 to 2 is accepted, and it adds the state triggers to the
     * existing tables; any other version pair throws.
     */
    @Override public void onUpgrade(SQLiteDatabase database,int oldVersion,int newVersion){if(oldVersion!=1||newVersion!=2)throw new IllegalStateException("Explicit preserving migration required");guards(database);}
    /**
     * Example: inserting state 'resolved' with a non-null sealed blob, or 'persisted' with a null
     * one, aborts the statement.
     */
    private void guards(SQLiteDatabase database){for(String op:new String[]{"INSERT","UPDATE"})database.execSQL("CREATE TRIGGER IF NOT EXISTS active_state_"+op.toLowerCase(Locale.ROOT)+" BEFORE "+op+" ON active WHEN NEW.state NOT IN ('persisted','dispatching','resolved') OR (NEW.state='resolved' AND NEW.sealed IS NOT NULL) OR (NEW.state<>'resolved' AND NEW.sealed IS NULL) BEGIN SELECT RAISE(ABORT,'Invalid payment journal metadata'); END");}
    /**
     * The same owner and request id must be supplied again when decrypting, which binds each
     * sealed body to its row.
     */
    private byte[] aad(String owner,String key){return("native-payment:"+owner+":"+key).getBytes(StandardCharsets.UTF_8);}
    /**
     * Encrypts before opening the transaction. Inside it, an unresolved row for the owner blocks
     * the claim, and CONFLICT_REPLACE then overwrites the owner's previous resolved row.
     */
    public synchronized void claim(PaymentIntent intent)throws Exception{JSONObject body=new JSONObject().put("uid",intent.uid).put("key",intent.key).put("revision",intent.revision).put("operation",intent.operation).put("fields",new JSONObject(intent.fields));byte[] sealed=box.encrypt(body.toString().getBytes(StandardCharsets.UTF_8),aad(intent.uid,intent.key));SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{if(pending(intent.uid,intent.epoch)!=null)throw new IllegalStateException("请先查询上次未确认的收款设置结果");ContentValues k=new ContentValues();k.put("owner",intent.uid);k.put("request_id",intent.key);d.insertOrThrow("keys",null,k);ContentValues v=new ContentValues();v.put("owner",intent.uid);v.put("request_id",intent.key);v.put("state","persisted");v.put("sealed",sealed);if(d.insertWithOnConflict("active",null,v,SQLiteDatabase.CONFLICT_REPLACE)<0)throw new IllegalStateException("原修改未持久保存");d.setTransactionSuccessful();}finally{d.endTransaction();}}
    /**
     * The update matches only a persisted row, so dispatching the same intent a second time
     * changes zero rows and throws instead of allowing a duplicate post.
     */
    public synchronized void dispatch(PaymentIntent i)throws Exception{SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{PaymentIntent p=pending(i.uid,i.epoch);if(p==null||!i.key.equals(p.key)||!i.revision.equals(p.revision)||!i.operation.equals(p.operation)||!i.fields.equals(p.fields))throw new IllegalStateException("Original sealed payment intent mismatch");ContentValues v=new ContentValues();v.put("state","dispatching");if(d.update("active",v,"owner=? AND request_id=? AND state='persisted'",new String[]{i.uid,i.key})!=1)throw new IllegalStateException("原修改已发送或未能持久保存，未重复发送");d.setTransactionSuccessful();}finally{d.endTransaction();}}
    /**
     * Returns null when the owner has no row or only a resolved one. An unknown state, a missing
     * body, or a body whose uid or key differs from the row throws. The epoch is not stored, so
     * the caller's epoch is attached to the rebuilt intent.
     */
    public synchronized PaymentIntent pending(String owner,String epoch)throws Exception{try(Cursor c=getReadableDatabase().query("active",new String[]{"request_id","state","sealed"},"owner=?",new String[]{owner},null,null,null)){if(!c.moveToFirst())return null;String state=c.getString(1);if("resolved".equals(state)){if(c.isNull(2))return null;throw new IllegalStateException("Resolved payment metadata contains unresolved body");}if(!"persisted".equals(state)&&!"dispatching".equals(state)||c.isNull(2))throw new IllegalStateException("Payment journal state requires reconciliation");String key=c.getString(0);JSONObject body=new JSONObject(new String(box.decrypt(c.getBlob(2),aad(owner,key)),StandardCharsets.UTF_8));if(!owner.equals(body.getString("uid"))||!key.equals(body.getString("key")))throw new IllegalStateException("Original payment owner mismatch");JSONObject fields=body.getJSONObject("fields");LinkedHashMap<String,String>m=new LinkedHashMap<>();Iterator<String>it=fields.keys();while(it.hasNext()){String name=it.next();Object value=fields.get(name);if(!(value instanceof String))throw new IllegalStateException("Invalid sealed field");m.put(name,(String)value);}return new PaymentIntent(owner,epoch,key,body.getString("revision"),body.getString("operation"),m);}}
    /**
     * PaymentProof.confirm throws unless the receipt proves a save or a confirmed non-write; only
     * then is a dispatching row marked resolved and its body cleared. A persisted row is not
     * matched, so it cannot be resolved here.
     */
    public synchronized void resolve(PaymentIntent i,JSONObject d)throws Exception{PaymentIntent p=pending(i.uid,i.epoch);if(p==null||!i.key.equals(p.key)||!i.revision.equals(p.revision)||!i.operation.equals(p.operation)||!i.fields.equals(p.fields))throw new IllegalStateException("Original sealed payment intent mismatch");PaymentProof.confirm(i,text(d,"schema"),text(d,"owner_uid"),text(d,"request_id"),boolValue(d,"write_performed"),text(d,"operation"),text(d,"expected_revision"),text(d,"committed_revision"),text(d,"outcome"),boolValue(d,"rollback_confirmed"));ContentValues v=new ContentValues();v.put("state","resolved");v.putNull("sealed");if(getWritableDatabase().update("active",v,"owner=? AND request_id=? AND state='dispatching'",new String[]{i.uid,i.key})!=1)throw new IllegalStateException("Original receipt could not be archived");}
    /**
     * Returns true only for a matching persisted row. A dispatching row gives false, and a missing
     * pending row throws the mismatch error.
     */
    public synchronized boolean neverDispatched(PaymentIntent intent)throws Exception{PaymentIntent p=pending(intent.uid,intent.epoch);if(p==null||!intent.key.equals(p.key)||!intent.fields.equals(p.fields)||!intent.revision.equals(p.revision)||!intent.operation.equals(p.operation))throw new IllegalStateException("Original intent mismatch");try(Cursor c=getReadableDatabase().query("active",new String[]{"state"},"owner=? AND request_id=?",new String[]{intent.uid,intent.key},null,null,null)){return c.moveToFirst()&&"persisted".equals(c.getString(0));}}
    /**
     * JSONObject.NULL values become Java null before QrRecoveryBinding.verify sees them. Unlike
     * resolve, the archive step accepts a persisted row as well as a dispatching one.
     */
    public synchronized void resolveQrRetirement(PaymentIntent intent,JSONObject receipt)throws Exception{Map<String,Object>body=new HashMap<>();Iterator<String>it=receipt.keys();while(it.hasNext()){String name=it.next();Object value=receipt.get(name);body.put(name,value==JSONObject.NULL?null:value);}QrRecoveryBinding.verify(intent,body);SQLiteDatabase database=getWritableDatabase();database.beginTransaction();try{PaymentIntent persisted=pending(intent.uid,intent.epoch);if(persisted==null||!intent.key.equals(persisted.key)||!intent.revision.equals(persisted.revision)||!intent.operation.equals(persisted.operation)||!intent.fields.equals(persisted.fields))throw new IllegalStateException("Original sealed payment intent mismatch");ContentValues values=new ContentValues();values.put("state","resolved");values.putNull("sealed");if(database.update("active",values,"owner=? AND request_id=? AND state IN ('persisted','dispatching')",new String[]{intent.uid,intent.key})!=1)throw new IllegalStateException("Original retirement could not be archived");database.setTransactionSuccessful();}finally{database.endTransaction();}}
    /**
     * The persisted check and the update share one transaction and this object's lock.
     */
    public synchronized void abandonUnsent(PaymentIntent intent)throws Exception{SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{if(!neverDispatched(intent))throw new IllegalStateException("Cannot abandon a possibly dispatched request");ContentValues v=new ContentValues();v.put("state","resolved");v.putNull("sealed");if(d.update("active",v,"owner=? AND request_id=? AND state='persisted'",new String[]{intent.uid,intent.key})!=1)throw new IllegalStateException("State changed; did not abandon");d.setTransactionSuccessful();}finally{d.endTransaction();}}
    /**
     * A value of any other JSON type becomes null, which confirm then treats as not matching.
     */
    private static String text(JSONObject o,String k){Object v=o.opt(k);return v instanceof String?(String)v:null;}private static Boolean boolValue(JSONObject o,String k){Object v=o.opt(k);return v instanceof Boolean?(Boolean)v:null;}
}
