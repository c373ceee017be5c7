/*
 * Keeps at most one unfinished merchant intent per owner in a local SQLite table, so an
 * interrupted request can be found again after a restart. Callers move an intent through claim,
 * then beforeDispatch, then resolve, and pending returns whichever unresolved intent is stored.
 * Each step writes through Rows, then reads the row back and decodes it with Codec to confirm what
 * was saved. Any failure marks the store poisoned and closes the database before the exception is
 * rethrown.
 */
package com.miretia.nativev3.commerce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class CommerceStore {

    private final Rows rows;
    private final Codec codec;
    /**
     * Stays set while the restore after a failure has not succeeded; healthy retries that restore
     * at the start of the next public call.
     */
    private boolean poisoned;

    public CommerceStore( Context context ) {
        this( context, "native_v31_commerce_pending.db" );
    }

    CommerceStore( Context context, String databaseName ) {
        this( new SqliteRows( context, databaseName ), new AndroidCodec() );
    }

    CommerceStore( Rows rows, Codec codec ) {
        this.rows = rows;
        this.codec = codec;
    }

    public synchronized void close() throws Exception {
        rows.restore();
    }

    /**
     * Owner ids are 1 to 19 digits with no leading zero, so "0" and "007" fail. The only accepted
     * stream is "commerce".
     */
    private static void scope( String uid, String stream ) {
        if( !uid.matches( "[1-9][0-9]{0,18}" ) ) throw new IllegalArgumentException( "Owner required" );
        if( !Arrays.asList( "commerce" ).contains( stream ) ) throw new IllegalArgumentException( "Merchant stream required" );
    }

    private void healthy() throws Exception {
        if( poisoned ) {
            rows.restore();
            poisoned = false;
        }
    }

    /**
     * Always throws the original cause. If the restore also fails, that error is attached as
     * suppressed and poisoned stays set.
     */
    private void failed( Exception cause ) throws Exception {
        poisoned = true;
        try {
            rows.restore();
            poisoned = false;
        } catch( Exception restoreFailure ) {
            cause.addSuppressed( restoreFailure );
        }
        throw cause;
    }

    /**
     * The TreeMap sorts the keys, and each key and value is prefixed with its UTF-8 byte length,
     * so map order does not matter and ("ab","c") cannot match ("a","bc"). For example, {sku=42}
     * becomes "3:sku2:42". The result is 64 lowercase hex characters, the form decoded checks. A
     * null value throws NullPointerException.
     */
    private static String hash( CommerceIntent intent ) throws Exception {
        StringBuilder body = new StringBuilder();
        for( Map.Entry<String, String> item : new TreeMap<>( intent.fields ).entrySet() ) {
            body.append( item.getKey().getBytes( StandardCharsets.UTF_8 ).length ).append( ':' ).append( item.getKey() )
                    .append( item.getValue().getBytes( StandardCharsets.UTF_8 ).length ).append( ':' ).append( item.getValue() );
        }
        StringBuilder hex = new StringBuilder();
        for( byte b : MessageDigest.getInstance( "SHA-256" ).digest( body.toString().getBytes( StandardCharsets.UTF_8 ) ) ) hex.append( String.format( Locale.ROOT, "%02x", b & 255 ) );
        return hex.toString();
    }

    /**
     * Returns null for a missing or resolved row, so callers treat both as nothing pending. Any
     * other row must be unresolved, carry sealed bytes and a well-formed hash, and must open to
     * the same owner and key with a matching field hash; otherwise this throws.
     */
    private CommerceIntent decoded( Row row ) throws Exception {
        if( row == null || row.state.equals( "resolved" ) ) return null;
        scope( row.uid, row.stream );
        if( !Arrays.asList( "persisted", "dispatching" ).contains( row.state ) || row.sealed == null || !row.hash.matches( "[a-f0-9]{64}" ) ) throw new IllegalStateException( "Unconfirmed merchant row" );
        CommerceIntent intent = codec.open( row );
        if( !intent.uid.equals( row.uid ) || !"commerce".equals( row.stream ) || !intent.key.equals( row.key ) || !hash( intent ).equals( row.hash ) ) throw new IllegalStateException( "Merchant intent identity mismatch" );
        return intent;
    }

    /**
     * Lets beforeDispatch and resolve advance only the intent that was actually claimed, by
     * requiring the stored row to decode to the caller's key and equal fields.
     */
    private Row original( CommerceIntent intent ) throws Exception {
        Row row = rows.read( intent.uid, "commerce" );
        CommerceIntent decoded = decoded( row );
        if( decoded == null || !decoded.key.equals( intent.key ) || !decoded.fields.equals( intent.fields ) ) throw new IllegalStateException( "Original durable merchant intent required" );
        return row;
    }

    public synchronized CommerceIntent pending( String uid, String stream ) throws Exception {
        scope( uid, stream );
        healthy();
        try {
            return decoded( rows.read( uid, stream ) );
        } catch( Exception failure ) {
            failed( failure );
            return null;
        }
    }

    /**
     * Refuses while any unresolved intent exists for the owner. It then stores the intent as
     * persisted and confirms the saved row through original.
     */
    public synchronized void claim( CommerceIntent intent ) throws Exception {
        healthy();
        try {
            if( decoded( rows.read( intent.uid, "commerce" ) ) != null ) {
                throw new IllegalStateException( "\u4e0a\u6b21\u5546\u5bb6\u8d44\u6599\u64cd\u4f5c\u7ed3\u679c\u5f85\u6838\u5bf9" );
            }
            String intentHash = hash( intent );
            rows.claim( new Row( intent.uid, "commerce", intent.key, intentHash, "persisted", codec.seal( intent, intentHash ) ) );
            original( intent );
        } catch( Exception failure ) {
            failed( failure );
        }
    }

    /**
     * The row must read back as dispatching before this returns. Calling it again on a dispatching
     * row still succeeds.
     */
    public synchronized void beforeDispatch( CommerceIntent intent ) throws Exception {
        healthy();
        try {
            Row row = original( intent );
            rows.dispatch( row );
            if( !original( intent ).state.equals( "dispatching" ) ) throw new IllegalStateException( "Merchant dispatch durability not confirmed" );
        } catch( Exception failure ) {
            failed( failure );
        }
    }

    /**
     * A resolved row keeps its key and hash but drops the sealed fields, and the readback checks
     * all four. After this, pending returns null and a new claim may replace the row.
     */
    public synchronized void resolve( CommerceIntent intent ) throws Exception {
        healthy();
        try {
            Row row = original( intent );
            rows.resolve( row );
            Row resolved = rows.read( intent.uid, "commerce" );
            if( resolved == null || !resolved.key.equals( intent.key ) || !resolved.hash.equals( row.hash ) || !resolved.state.equals( "resolved" ) || resolved.sealed != null ) {
                throw new IllegalStateException( "Merchant resolution durability not confirmed" );
            }
        } catch( Exception failure ) {
            failed( failure );
        }
    }

    /**
     * SqliteRows calls beforeCommit inside the transaction, where a throw rolls the change back.
     * It calls afterCommit after the transaction ends. The operation is "claim", "dispatch" or
     * "resolve".
     */
    interface CommitProbe {
        default void afterCommit( String operation ) throws Exception {}
        void beforeCommit( String operation ) throws Exception;
    }

    static final class Row {
        final String uid, stream, key, hash, state;
        final byte[] sealed;
        Row( String uid, String stream, String key, String hash, String state, byte[] sealed ) {
            this.uid = uid; this.stream = stream; this.key = key; this.hash = hash; this.state = state; this.sealed = sealed == null ? null : sealed.clone();
        }
    }

    interface Codec {
        byte[] seal( CommerceIntent intent, String hash ) throws Exception;
        CommerceIntent open( Row row ) throws Exception;
    }

    interface Rows {
        Row read( String uid, String stream ) throws Exception;
        void claim( Row row ) throws Exception;
        void dispatch( Row row ) throws Exception;
        void resolve( Row row ) throws Exception;
        void restore() throws Exception;
    }

    static final class AndroidCodec implements Codec {

        private final SecretBox box = new SecretBox( "com.miretia.reai3" );

        /**
         * seal and open build the same string from owner, stream, request key and hash, e.g.
         * "commerce31:42:commerce:k1:" followed by the hash.
         */
        private byte[] aad( String uid, String stream, String key, String hash ) {
            return ( "commerce31:" + uid + ':' + stream + ':' + key + ':' + hash ).getBytes( StandardCharsets.UTF_8 );
        }

        @Override
        public byte[] seal( CommerceIntent intent, String hash ) throws Exception {
            return box.encrypt(
                    new JSONObject().put( "fields", new JSONObject( intent.fields ) ).toString().getBytes( StandardCharsets.UTF_8 ),
                    aad( intent.uid, "commerce", intent.key, hash )
            );
        }

        @Override
        public CommerceIntent open( Row row ) throws Exception {
            JSONObject field = new JSONObject( new String( box.decrypt( row.sealed, aad( row.uid, row.stream, row.key, row.hash ) ), StandardCharsets.UTF_8 ) ).getJSONObject( "fields" );
            Map<String, String> fields = new TreeMap<>();
            Iterator<String> names = field.keys();
            while( names.hasNext() ) {
                String name = names.next();
                fields.put( name, CommerceIntent.s( field, name ) );
            }
            return new CommerceIntent( row.uid, row.key, fields );
        }
    }

    /**
     * The active table holds the current row per owner and stream. The request_keys table records
     * every request key an owner has claimed, resolved or not.
     */
    static final class SqliteRows extends SQLiteOpenHelper implements Rows {

        private final CommitProbe probe;

        SqliteRows( Context context, String name ) {
            this( context, name, null );
        }

        SqliteRows( Context context, String name, CommitProbe probe ) {
            super( context.getApplicationContext(), checked( name ), null, 1 );
            if( probe != null && !name.matches( "native_v31_commerce_qa_[a-f0-9]{8}\\.db" ) ) {
                throw new IllegalArgumentException( "Commit fault injection is QA only" );
            }
            this.probe = probe;
        }

        private static String checked( String name ) {
            if( !name.equals( "native_v31_commerce_pending.db" ) && !name.matches( "native_v31_commerce_qa_[a-f0-9]{8}\\.db" ) ) throw new IllegalArgumentException( "Private merchant database required" );
            return name;
        }

        @Override public void onConfigure( SQLiteDatabase db ) {
            db.execSQL( "PRAGMA synchronous=FULL" );
            try( Cursor cursor = db.rawQuery( "PRAGMA synchronous", null ) ) {
                if( !cursor.moveToFirst() || cursor.getInt( 0 ) != 2 ) throw new IllegalStateException( "Full merchant durability unavailable" );
            }
        }

        @Override public void onCreate( SQLiteDatabase db ) {
            // The CHECK makes sealed null exactly when state is resolved, matching what decoded
            // and resolve expect.
            db.execSQL( "CREATE TABLE active(owner TEXT NOT NULL,stream TEXT NOT NULL,request_id TEXT NOT NULL,intent_hash TEXT NOT NULL,state TEXT NOT NULL,sealed BLOB,PRIMARY KEY(owner,stream),CHECK(state IN ('persisted','dispatching','resolved')),CHECK((state='resolved' AND sealed IS NULL) OR(state<>'resolved' AND sealed IS NOT NULL)))" );
            db.execSQL( "CREATE TABLE request_keys(owner TEXT NOT NULL,request_id TEXT NOT NULL,PRIMARY KEY(owner,request_id))" );
        }

        /**
         * The schema version is fixed at 1, so any upgrade throws instead of altering stored rows.
         */
        @Override public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            throw new IllegalStateException( "Explicit preserving merchant migration required" );
        }

        @Override public Row read( String uid, String stream ) {
            try( Cursor cursor = getReadableDatabase().rawQuery( "SELECT request_id,intent_hash,state,sealed FROM active WHERE owner=? AND stream=?", new String[]{ uid, stream } ) ) {
                if( !cursor.moveToFirst() ) return null;
                return new Row( uid, stream, cursor.getString( 0 ), cursor.getString( 1 ), cursor.getString( 2 ), cursor.isNull( 3 ) ? null : cursor.getBlob( 3 ) );
            }
        }

        private interface Change {
            void apply( SQLiteDatabase db ) throws Exception;
        }

        /**
         * An exception from the change or from beforeCommit skips setTransactionSuccessful, so
         * nothing is committed.
         */
        private void transaction( String operation, Change change ) throws Exception {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                change.apply( db );
                if( probe != null ) probe.beforeCommit( operation );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if( probe != null ) probe.afterCommit( operation );
        }

        /**
         * Only a missing or resolved row may be replaced, and CONFLICT_REPLACE overwrites the
         * resolved one. insertOrThrow fails on a request key this owner already used, which rolls
         * back the whole claim.
         */
        @Override public void claim( Row row ) throws Exception {
            transaction( "claim", db -> {
                Row existing = read( row.uid, row.stream );
                if( existing != null && !existing.state.equals( "resolved" ) ) throw new IllegalStateException( "Unresolved merchant intent" );
                ContentValues key = new ContentValues();
                key.put( "owner", row.uid );
                key.put( "request_id", row.key );
                db.insertOrThrow( "request_keys", null, key );
                if( db.insertWithOnConflict( "active", null, values( row, "persisted", row.sealed ), SQLiteDatabase.CONFLICT_REPLACE ) < 0 ) throw new IllegalStateException( "Merchant intent could not be saved" );
            } );
        }

        private ContentValues values( Row row, String state, byte[] sealed ) {
            ContentValues values = new ContentValues();
            values.put( "owner", row.uid );
            values.put( "stream", row.stream );
            values.put( "request_id", row.key );
            values.put( "intent_hash", row.hash );
            values.put( "state", state );
            if( sealed == null ) values.putNull( "sealed" ); else values.put( "sealed", sealed );
            return values;
        }

        /**
         * Must change exactly one row matching owner, stream, key, hash and an unresolved state,
         * so a replaced or already resolved row aborts the transaction.
         */
        private void update( Row row, String state, byte[] sealed ) throws Exception {
            transaction( state.equals( "resolved" ) ? "resolve" : "dispatch", db -> {
                if( db.update( "active", values( row, state, sealed ), "owner=? AND stream=? AND request_id=? AND intent_hash=? AND state IN ('persisted','dispatching')", new String[]{ row.uid, row.stream, row.key, row.hash } ) != 1 ) {
                    throw new IllegalStateException( "Original merchant database row changed" );
                }
            } );
        }

        @Override public void dispatch( Row row ) throws Exception {
            update( row, "dispatching", row.sealed );
        }

        @Override public void resolve( Row row ) throws Exception {
            update( row, "resolved", null );
        }

        /**
         * Closes the helper; the next read or transaction reopens the database.
         */
        @Override public void restore() {
            close();
        }
    }
}
