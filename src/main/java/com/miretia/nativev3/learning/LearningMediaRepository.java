/*
 * Coordinates a signed-in account's learning file uploads and course-material commands with a
 * server, keeping each outgoing request as a stored intent until a verified answer arrives.
 * Operations take a session capture, run their blocking steps on the worker executor while holding
 * the session manager's lock, and deliver results on the main executor only if that capture is
 * still current. Uploads and media commands follow one order: build and claim an intent in the
 * pending store, mark it before dispatch, send it, then resolve it once a checked response or
 * receipt is parsed. Failures leave the intent stored so its receipt can be queried. Original
 * uploads stream the picked file through a dedicated HTTP client while recomputing its SHA-256 and
 * size, and they are tracked by uid and key so that session changes and close can cancel them.
 */
package com.miretia.nativev3.learning;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.miretia.nativev3.learning.media.LearningMediaPolicy;
import com.miretia.nativev3.net.BoundedJson;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.net.OriginPolicy;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns learning original-file/media command continuity. Original upload and metadata are kept as one
 * account intent only after all local input checks pass.
 */
public final class LearningMediaRepository {
    /**
     * Receives the result and an error text; work paths pass an empty error on success, and a null
     * value with an empty error is possible, for example when a receipt is not found.
     */
    public interface Completion<T> { void done(T value, String error); }
    /**
     * Upload availability for one account, accepted only when the payload's schema, owner,
     * read-only and no-side-effect flags, boolean enabled flag and source origin all check out.
     */
    public static final class Capability {
        public final boolean enabled; public final long max;
        Capability(JSONObject d, String uid) throws Exception {
            if (!"miretia-native-learning-upload-capability-v1".equals(LearningMediaIntent.s(d,"schema"))
                || !uid.equals(LearningMediaIntent.s(d,"owner_uid")) || !Boolean.TRUE.equals(d.get("read_only"))
                || !Boolean.FALSE.equals(d.get("asset_operations_performed")) || !Boolean.FALSE.equals(d.get("payment_rules_changed"))
                || !(d.get("enabled") instanceof Boolean) || !LearningMediaPolicy.sourceOrigin(LearningMediaIntent.s(d,"source_origin")))
                throw new JSONException("Upload capability mismatch");
            enabled = d.getBoolean("enabled");
            // The byte ceiling is parsed only when uploads are enabled; a disabled capability
            // always carries 0.
            max = enabled ? Long.parseLong(LearningMediaIntent.s(d,"max_bytes")) : 0L;
            // Enabled requires a ceiling from 1 up to the fixed upper bound, so max_bytes "0"
            // fails; disabled requires max_bytes to be JSON null, so a disabled payload with "100"
            // also fails.
            if ((enabled && (max < 1L || max > 419430400L)) || (!enabled && !d.isNull("max_bytes")))
                throw new JSONException("Unverified upload ceiling");
        }
    }
    /**
     * One page of the account's own uploaded files, with at most 20 items.
     */
    public static final class Library {
        public final String next; // empty when there is no further page
        public final List<LearningMediaIntent.Uploaded> items;
        Library(JSONObject d, String uid, String phase) throws Exception {
            if (!"miretia-native-learning-upload-library-v1".equals(LearningMediaIntent.s(d,"schema"))
                || !uid.equals(LearningMediaIntent.s(d,"owner_uid")) || !Boolean.TRUE.equals(d.get("read_only"))
                || !Boolean.FALSE.equals(d.get("current_file_availability_verified"))
                || !Boolean.FALSE.equals(d.get("asset_operations_performed")) || !(d.get("has_more") instanceof Boolean))
                throw new JSONException("Owned upload library mismatch");
            // More than 20 items in a page is rejected outright rather than truncated.
            JSONArray a = d.getJSONArray("items"); if (a.length() > 20) throw new JSONException("Upload page overflow");
            ArrayList<LearningMediaIntent.Uploaded> out = new ArrayList<>(); Set<String> keys = new HashSet<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject wrap = a.getJSONObject(i); JSONObject r = wrap.getJSONObject("result");
                // Request ids must be unique within a page; a repeated id fails the whole page.
                String key = LearningMediaIntent.s(wrap, "request_id"); if (!keys.add(key)) throw new JSONException("Repeated upload key");
                Map<String,String> f = new LinkedHashMap<>();
                // Rebuilds an upload intent from the result's own purpose, hash and size so each
                // item is parsed against the same uid, key and phase shape as a local upload.
                for (String n : Arrays.asList("purpose","raw_sha256","raw_size")) f.put(n, LearningMediaIntent.s(r,n));
                LearningMediaIntent intent = new LearningMediaIntent(uid, key, "upload", phase, f);
                LearningMediaIntent.Uploaded u = new LearningMediaIntent.Uploaded(r, intent);
                // A cancelled entry makes the whole page invalid instead of being skipped.
                if (u.cancelled) throw new JSONException("Cancelled upload in ready library"); out.add(u);
            }
            boolean more = d.getBoolean("has_more"); next = more ? LearningMediaIntent.s(d,"next_before") : "";
            // With has_more, the page must hold exactly 20 items and next_before must equal the
            // request id at index 19; 19 items with has_more fails. Without has_more, next_before
            // must be null.
            if ((more && (a.length() != 20 || !next.equals(LearningMediaIntent.s(a.getJSONObject(19),"request_id"))))
                || (!more && !d.isNull("next_before"))) throw new JSONException("Upload cursor mismatch");
            items = Collections.unmodifiableList(out);
        }
    }
    /**
     * Every original upload targets this single endpoint; it is also checked by OriginPolicy
     * before use and compared against the response URL.
     */
    private static final String UPLOAD = "https://chat.app.example/api_learning_upload_v31.php";
    private final Context context; private final SessionManager sessions; private final LegacyApiClient api;
    private final Executor worker, main; private final BooleanSupplier uploadsVerified, writesVerified;
    /**
     * In-flight uploads keyed by "uid:key", guarded by synchronizing on the map itself.
     */
    private final LearningMediaPendingStore store; private final Map<String,UploadCall> active = new HashMap<>();
    /**
     * Registered in the constructor and removed in close; any session change cancels every
     * in-flight upload.
     */
    private volatile boolean disposed; private final SessionManager.Listener changed = this::cancelOwnedUploads;
    /**
     * Keeps only the application context, so the repository does not hold an Activity.
     */
    public LearningMediaRepository(Context c, SessionManager s, LegacyApiClient a, Executor w, Executor m, BooleanSupplier up,
            BooleanSupplier writes) { context=c.getApplicationContext(); sessions=s; api=a; worker=w; main=m; uploadsVerified=up; writesVerified=writes;
        store = new LearningMediaPendingStore(context); sessions.addListener(changed); }
    /**
     * After close, capture returns null and current returns false, so every later callback is
     * suppressed.
     */
    public SessionManager.Capture capture() { return disposed ? null : sessions.capture(); }
    public boolean current(SessionManager.Capture c) { return !disposed && sessions.current(c); }
    public void addListener(SessionManager.Listener l) { sessions.addListener(l); }
    public void removeListener(SessionManager.Listener l) { sessions.removeListener(l); }
    /**
     * The empty draft only supplies the scope key for the draft store; the loaded text is then
     * parsed for this uid, target and section.
     */
    public void draft(SessionManager.Capture c, String target, String section, Completion<LearningMediaDraft> done) {
        work(c, () -> {
            LearningMediaDraft empty = new LearningMediaDraft(c.stamp.uid, target, section, "", "", "0",
                    Collections.emptyList(), null, null);
            return LearningMediaDraft.read(new SupportTextDraftStore(context, c.stamp.uid, empty.scope()).load(),
                    c.stamp.uid, target, section);
        }, done);
    }
    public void saveDraft(SessionManager.Capture c, LearningMediaDraft draft, Completion<Boolean> done) {
        // Saves only when the capture is current and the draft belongs to the same uid.
        if (current(c) && c.stamp.uid.equals(draft.uid))
            work(c, () -> { new SupportTextDraftStore(context, c.stamp.uid, draft.scope()).save(draft.json()); return true; }, done);
    }
    private interface Work<T> { T run() throws Exception; }
    /**
     * Runs w under the sessions lock after rechecking the capture; any exception becomes a generic
     * error with a null value. If either executor rejects the task, the busy error is reported at
     * once when still current.
     */
    private <T> void work(SessionManager.Capture c, Work<T> w, Completion<T> done) {
        try { worker.execute(() -> { T v=null; String err=""; try { synchronized(sessions) { if (current(c)) v=w.run(); }
                } catch(Exception x){ err="原文件或资料提交尚未核对，请保留原请求后重试。"; } T r=v; String m=err;
                main.execute(() -> { if (current(c)) done.done(r,m); }); });
        } catch (RuntimeException x) { if (current(c)) done.done(null,"学习文件服务繁忙，请稍后重试。"); } }
    /**
     * Posts an action to the account endpoint; responses for a stale capture are dropped, and a
     * RuntimeException from post is reported as a null response.
     */
    private void call(SessionManager.Capture c, String action, Map<String,String> fields, LegacyApiClient.Completion done) {
        if (!current(c)) return;
        try {
            api.post("api_account_v3.php", action, fields, r -> { if (current(c)) done.complete(r); });
        } catch (RuntimeException x) { if (current(c)) done.complete(null); }
    }

    public void capability(SessionManager.Capture c, Completion<Capability> done) {
        call(c, "own_learning_upload_capability", Collections.emptyMap(), r -> {
            // A failed, non-success or data-less response never reaches parsing; parsing runs on
            // the worker.
            if (r == null || r.status != LegacyApiClient.Status.SUCCESS || r.data == null) done.done(null, "学习上传能力尚未通过实际链路核验。");
            else work(c, () -> new Capability(r.data, c.stamp.uid), done);
        });
    }
    /**
     * Looks up the stored intent for this uid and owner on the worker.
     */
    public void pending(SessionManager.Capture c, String owner, Completion<LearningMediaIntent> done) { work(c, () -> store.pending(c.stamp.uid, owner), done); }
    /**
     * before is the next cursor from the previous page; phase is copied into every rebuilt intent.
     */
    public void library(SessionManager.Capture c, String phase, String before, Completion<Library> done) {
        call(c, "own_learning_upload_library", Collections.singletonMap("before_key", before), r -> {
            if (r == null || r.status != LegacyApiClient.Status.SUCCESS || r.data == null)
                done.done(null, "本人已上传文件暂不可用。");
            else work(c, () -> new Library(r.data, c.stamp.uid, phase), done);
        });
    }
    public void select(SessionManager.Capture c, Uri u, String p, long max, BooleanSupplier writesStable, Completion<LearningPickedFile> done) {
        // The error text is preset and cleared only after a complete copy, so any thrown failure
        // keeps the message.
        try { worker.execute(() -> { LearningPickedFile f=null; String err="所选文件无法完整读取、已取消或超过当前限额，请重新选择。";
            // The copy receives an abort check so it stops once the session changes or writes
            // become unstable.
            try { f=LearningPickedFile.copy(context,u,p,max,()->(current(c) && writesStable.getAsBoolean())); err=""; }
            catch(Exception ignored){}
            // The copy is handed over only if still current and stable; otherwise it is closed
            // here so the temp file is not leaked, including when the main executor rejects.
            try { LearningPickedFile file=f; String m=err; main.execute(()->{ if (current(c) && writesStable.getAsBoolean()) done.done(file,m); else if (file!=null) file.close(); }); }
            catch(RuntimeException x) { if (f!=null) f.close(); }
        }); } catch (RuntimeException x) { done.done(null,"文件读取繁忙，请稍后重试。"); }
    }

    /** Finishes the recording on a worker, returning an owned temp file. */
    public void finishRecording(SessionManager.Capture c, LearningAudioCapture recorder,
            BooleanSupplier stable, Completion<LearningPickedFile> done) {
        try {
            worker.execute(() -> { LearningPickedFile f = null; String err = "录音已取消或未完整保存，请重新录制。";
                // The recorder is closed in every case, whether finishing succeeded, failed or was
                // aborted by the stability check.
                try { f = recorder.finish(() -> current(c) && stable.getAsBoolean()); err = ""; }
                catch (Exception ignored) {} finally { recorder.close(); }
                try { LearningPickedFile file = f; String m = err;
                    // Same hand-over rule as select: deliver on main only when current and stable,
                    // else close the finished file.
                    main.execute(() -> { if (current(c) && stable.getAsBoolean()) done.done(file, m); else if (file != null) file.close(); }); }
                catch (RuntimeException x) { if (f != null) f.close(); } });
        } catch (RuntimeException x) { recorder.close(); if (current(c)) done.done(null, "录音处理繁忙，请重新录制。"); }
    }

    public void startUpload(SessionManager.Capture c, String phase, LearningPickedFile file, Completion<LearningMediaIntent.Uploaded> done) {
        // Both the verification switch and the origin policy must allow the upload endpoint before
        // any intent is created.
        if (!uploadsVerified.getAsBoolean() || !OriginPolicy.allowedHttp(UPLOAD)) { done.done(null, "学习上传入口尚未完成实际链路验收。"); return; }
        // The intent records the file's purpose, SHA-256 and size as strings; these later guard
        // every resend.
        work(c, () -> { LinkedHashMap<String,String> f=new LinkedHashMap<>(); f.put("purpose",file.purpose); f.put("raw_sha256",file.sha); f.put("raw_size",Long.toString(file.size));
            // The key is the upload prefix plus the 32 hex digits of a random UUID with dashes
            // removed, and it is claimed in the store before any network call.
            LearningMediaIntent i=new LearningMediaIntent(c.stamp.uid,"learn31_upload_"+UUID.randomUUID().toString().replace("-",""),"upload",phase,f);
            store.claim(i); return i; },
            (i,e) -> { if (i==null) done.done(null,e); else uploadOriginal(c,i,file,done); });
    }
    public void uploadOriginal(SessionManager.Capture c, LearningMediaIntent i, LearningPickedFile f, Completion<LearningMediaIntent.Uploaded> done) {
        // A resend must use a file whose purpose, hash and size equal the intent's fields; for
        // example raw_size "1024" matches only a file of exactly 1024 bytes.
        if (!uploadsVerified.getAsBoolean() || !OriginPolicy.allowedHttp(UPLOAD) || !i.uid.equals(c.stamp.uid) || !i.kind.equals("upload")
                || !f.available() || !i.fields.get("purpose").equals(f.purpose) || !i.fields.get("raw_sha256").equals(f.sha)
                || !i.fields.get("raw_size").equals(Long.toString(f.size))) { done.done(null,"请选择与原提交指纹完全相同的文件，未重发。"); return; }
        // The intent is marked in the store before the network call, so a crash afterwards still
        // leaves it queryable.
        work(c, () -> { store.beforeDispatch(i); return i; }, (confirmed,e) -> {
            if (confirmed==null) { done.done(null,e); return; }
            // Only one transfer per uid and key may run; a second attempt is refused while the
            // first is in the map.
            UploadCall call=new UploadCall(c,confirmed,f,done); synchronized(active){ if (active.containsKey(confirmed.uid+":"+confirmed.key)) {
                done.done(null,"原文件仍在传输，请先核对原结果。"); return; } active.put(confirmed.uid+":"+confirmed.key,call); }
            call.start();
        });
    }
    /**
     * Asks the server for the recorded outcome of a given upload request id.
     */
    public void uploadReceipt(SessionManager.Capture c, LearningMediaIntent i, Completion<LearningMediaIntent.Uploaded> done) {
        call(c, "own_learning_upload_receipt", Collections.singletonMap("request_id",i.key), r -> {
            if (r==null || r.status != LegacyApiClient.Status.SUCCESS || r.data==null) done.done(null,"原上传回执暂不可用。");
            else work(c, () -> {
                JSONObject d=r.data;
                if (!"miretia-native-learning-upload-receipt-v1".equals(LearningMediaIntent.s(d,"schema"))
                        || !i.uid.equals(LearningMediaIntent.s(d,"owner_uid")) || !i.key.equals(LearningMediaIntent.s(d,"request_id"))
                        || !Boolean.TRUE.equals(d.get("read_only")) || !(d.get("found") instanceof Boolean))
                    throw new JSONException("Original upload receipt mismatch");
                // When not found, the result must be null and the intent stays unresolved so it
                // can be retried or queried again.
                if (!d.getBoolean("found")) { if (!d.isNull("result")) throw new JSONException("Absent upload must stay null"); return null; }
                // The intent is resolved only after the result has parsed.
                LearningMediaIntent.Uploaded u=new LearningMediaIntent.Uploaded(d.getJSONObject("result"),i); store.resolve(i); return u;
            }, done);
        });
    }
    /**
     * Marks the intent before dispatch, then sends the cancel action with the intent's own request
     * fields and resolves it only after the answer parses.
     */
    public void cancelUpload(SessionManager.Capture c, LearningMediaIntent i, Completion<LearningMediaIntent.Uploaded> done) {
        work(c,()->{store.beforeDispatch(i); return i;},(confirmed,e)->{ if (confirmed==null) done.done(null,e); else
            call(c,"cancel_learning_upload",i.request(),r->{ if (r==null || r.status != LegacyApiClient.Status.SUCCESS || r.data==null) done.done(null,"原上传取消结果待核对。");
            else work(c,()->{LearningMediaIntent.Uploaded u=new LearningMediaIntent.Uploaded(r.data,i);store.resolve(i);return u;},done);});});
    }

    public void submitMedia(SessionManager.Capture c, String action, String phase, Map<String,String> fields, Completion<LearningMediaIntent.MediaAck> done) {
        if (!writesVerified.getAsBoolean()) { done.done(null,"课程资料写入尚未完成链路验收。"); return; }
        // Copying into a TreeMap fixes the field order by key before the intent is built.
        TreeMap<String,String> f=new TreeMap<>(fields);
        work(c,()->{LearningMediaIntent i=new LearningMediaIntent(c.stamp.uid,"learn31_media_"+UUID.randomUUID().toString().replace("-",""),action,phase,f);store.claim(i);return i;},
            (i,e)->{if(i==null)done.done(null,e);else sendMedia(c,i,false,done);});
    }
    public void sendMedia(SessionManager.Capture c, LearningMediaIntent intent, boolean cancel, Completion<LearningMediaIntent.MediaAck> done) {
        // Upload intents are refused here; cancelling is allowed even when media writes are not
        // verified.
        if (!intent.uid.equals(c.stamp.uid) || intent.kind.equals("upload") || (!cancel && !writesVerified.getAsBoolean()))
            { done.done(null,"资料写入未开放或原提交身份不符。"); return; }
        work(c,()->{store.beforeDispatch(intent);return intent;},(i,e)-> { if (i==null) done.done(null,e); else call(c,
            cancel ? "cancel_learning_media_command" : "commit_learning_media_command", i.request(), r -> {
                if (r==null || r.status != LegacyApiClient.Status.SUCCESS || r.data==null) done.done(null,"资料提交结果尚未确认，请先核对原提交。");
                else work(c,()->{LearningMediaIntent.MediaAck a=new LearningMediaIntent.MediaAck(r.data,i);store.resolve(i);return a;},done);
            });
        });
    }
    /**
     * Queries the stored outcome of a media command by its request id.
     */
    public void mediaReceipt(SessionManager.Capture c, LearningMediaIntent intent, Completion<LearningMediaIntent.MediaAck> done) {
        call(c,"own_learning_command_receipt",Collections.singletonMap("request_id",intent.key),r->{
            if(r==null||r.status!=LegacyApiClient.Status.SUCCESS||r.data==null)done.done(null,"原资料回执暂不可用。");
            else work(c,()->{JSONObject d=r.data;
                if(!"miretia-native-learning-receipt-v1".equals(LearningMediaIntent.s(d,"schema"))
                        || !intent.uid.equals(LearningMediaIntent.s(d,"owner_uid"))
                        || !intent.key.equals(LearningMediaIntent.s(d,"request_id"))
                        || !Boolean.TRUE.equals(d.get("read_only")) || !(d.get("found") instanceof Boolean))
                    throw new JSONException("Media receipt scope mismatch");
                // A not-found receipt must have a null result and leaves the intent unresolved.
                if(!d.getBoolean("found")){if(!d.isNull("result"))throw new JSONException("Absent media result must stay null");return null;}
                LearningMediaIntent.MediaAck a=new LearningMediaIntent.MediaAck(d.getJSONObject("result"),intent);store.resolve(intent);return a;
            },done);
        });
    }
    /**
     * Snapshots the calls under the map lock, then cancels outside it, since each cancel takes its
     * own call's lock.
     */
    public void cancelOwnedUploads() { ArrayList<UploadCall> c; synchronized(active){c=new ArrayList<>(active.values());} for(UploadCall x:c)x.cancel(); }
    /**
     * Idempotent; disposed is set first so current fails for all pending callbacks, and the store
     * is closed under the sessions lock so no running work step still uses it.
     */
    public void close() throws Exception { if(disposed)return; disposed=true; sessions.removeListener(changed); cancelOwnedUploads();
        synchronized(sessions){store.close();} }

    /**
     * One in-flight original upload; it owns the picked file and any duplicated descriptor and
     * closes both when it finishes or is cancelled.
     */
    private final class UploadCall {
        final SessionManager.Capture owner; final LearningMediaIntent intent; final LearningPickedFile file; final Completion<LearningMediaIntent.Uploaded> cb;
        private Call call; private ParcelFileDescriptor bodyFd; volatile boolean cancelled;
        UploadCall(SessionManager.Capture c, LearningMediaIntent i, LearningPickedFile f, Completion<LearningMediaIntent.Uploaded> d) { owner=c; intent=i; file=f; cb=d; }
        /**
         * Closing local resources first aborts a body that is streaming, and the HTTP call itself
         * is cancelled from the worker.
         */
        synchronized void cancel(){cancelled=true; closeLocal(); if(call!=null) try{worker.execute(()->call.cancel());}catch(RuntimeException ignored){}}
        private synchronized void closeLocal(){ if(bodyFd!=null){try{bodyFd.close();}catch(IOException ignored){}bodyFd=null;} file.close(); }
        /**
         * Removing the entry lets the same intent be sent again after a failure.
         */
        private void finish(){ closeLocal(); synchronized(active){ active.remove(intent.uid+":"+intent.key); } }
        void start() {
            try {
                // A stale owner or an earlier cancel stops the upload before any request is built.
                if (!current(owner) || cancelled) throw new IOException("Original upload owner changed");
                RequestBody body = new RequestBody() {
                    @Override public MediaType contentType() { return MediaType.get("application/octet-stream"); }
                    @Override public long contentLength() { return file.size; }
                    // One-shot, so the HTTP client will not replay the body on its own.
                    @Override public boolean isOneShot() { return true; }
                    @Override public void writeTo(BufferedSink sink) throws IOException {
                        // The descriptor is duplicated under this call's lock and published in
                        // bodyFd so a concurrent cancel can close it.
                        final ParcelFileDescriptor fd; try { synchronized(UploadCall.this) {
                            if (cancelled || !current(owner)) throw new IOException("Owned upload cancelled");
                            fd=file.bytes.duplicate(); bodyFd=fd;
                        } } catch (Exception e) { throw new IOException("Owned original file unavailable"); }
                        byte[] b = new byte[16 * 1024]; try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                            MessageDigest dig = MessageDigest.getInstance("SHA-256"); long total = 0;
                            // The owner and the cancel flag are checked again for every chunk
                            // read.
                            for (int n; (n = in.read(b)) != -1; ) { if (cancelled || !current(owner)) throw new IOException("Owned upload cancelled");
                                // Stops as soon as more bytes arrive than the recorded size.
                                if (n == 0) continue; total += n; if (total > file.size) throw new IOException("Original file changed");
                                dig.update(b,0,n); sink.write(b,0,n); }
                            // Builds the lowercase hex digest for comparison with the stored hash.
                            StringBuilder s=new StringBuilder(); for(byte x:dig.digest()) s.append(String.format(Locale.ROOT,"%02x",x&255));
                            // Even a completed stream fails if its length or hash differs from the
                            // fingerprint.
                            if (total != file.size || !s.toString().equals(file.sha)) throw new IOException("Original fingerprint changed");
                        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("Original file unavailable"); }
                        finally { Arrays.fill(b,(byte)0); synchronized(UploadCall.this){bodyFd=null;} }
                    }
                };
                MultipartBody.Builder multipart=new MultipartBody.Builder().setType(MultipartBody.FORM);
                // The intent's request fields go first as form parts, followed by the file part.
                for(Map.Entry<String,String> f:intent.request().entrySet()) multipart.addFormDataPart(f.getKey(),f.getValue());
                multipart.addFormDataPart("file","original",body);
                // Sends the capture's bearer token and forbids caching.
                Request request=new Request.Builder().url(UPLOAD).header("Authorization","Bearer "+owner.tokenForRequest())
                        .header("Cache-Control","no-store").post(multipart.build()).build();
                // The derived client has no cache, cookies or auth retries, never retries or
                // follows redirects, and allows 300 s per read or write and 360 s overall.
                call=api.socketClient().newBuilder().cache(null).cookieJar(CookieJar.NO_COOKIES)
                        .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
                        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
                        .readTimeout(300,TimeUnit.SECONDS).writeTimeout(300,TimeUnit.SECONDS).callTimeout(360,TimeUnit.SECONDS).build().newCall(request);
                // Rechecks after building, since a cancel could land while the client was being
                // set up.
                if (cancelled || !current(owner)) { cancel(); throw new IOException("Upload owner changed"); }
                call.enqueue(new Callback() {
                    // The outcome is unknown, so the intent stays stored and the caller is told to
                    // query the receipt.
                    @Override public void onFailure(Call c, IOException e) { finish(); main.execute(()->{ if(current(owner)) cb.done(null,"上传结果尚未确认，请查询原回执。"); }); }
                    @Override public void onResponse(Call c, Response r) {
                        JSONObject data;
                        try (r) {
                            // Since redirects are off, the final URL must equal the upload
                            // endpoint exactly.
                            if (!r.isSuccessful() || !r.request().url().toString().equals(UPLOAD))
                                throw new IOException("Original upload response unavailable");
                            // Reads at most 65536 bytes of JSON and requires success to be exactly
                            // true.
                            JSONObject root=BoundedJson.read(r.body(),65536); if (!Boolean.TRUE.equals(root.get("success")))
                                throw new IOException("Upload not confirmed"); data=root.getJSONObject("data");
                        } catch(Exception e){ finish(); main.execute(()->{ if(current(owner)) cb.done(null,"上传结果尚未确认，请查询原回执。"); }); return; }
                        // Releases the file and map entry first, then parses and resolves the
                        // intent on the worker.
                        finish(); work(owner,()->{LearningMediaIntent.Uploaded u=new LearningMediaIntent.Uploaded(data,intent);
                            store.resolve(intent); return u; },cb);
                    }
                });
            } catch (Exception e) { finish(); if(current(owner)) cb.done(null,"上传未能确认，原提交标识已保留，请先查询。"); }
        }
    }
}
