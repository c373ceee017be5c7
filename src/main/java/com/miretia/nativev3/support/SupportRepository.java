/*
 * Declares the asynchronous contract for support feedback: image upload and download, receipts,
 * capabilities, paged lists, detail, a manager list, and the writes reply, adoption, submit,
 * supplement and confirm. No method returns a value; each outcome comes back through a callback.
 * Callback carries ok, retry, a JSON payload and a message, while ImageCallback carries raw bytes,
 * a mime type and an error text. The nested NotConnected implementation answers each call at once
 * on the caller's thread, with ok false, retry false and no data.
 */
package com.miretia.nativev3.support;

import java.util.List;

import org.json.JSONObject;

/** Support feedback reads and writes; NotConnected answers every call locally until a verified adapter replaces it. */
public interface SupportRepository {
    /** retry is true when a write may have reached the server and its outcome is unknown. */
    interface Callback { void result(boolean ok, boolean retry, JSONObject data, String message); }
    /**
     * Image reads use a callback with no retry flag. NotConnected reports failure with null bytes
     * and null mime, and puts the notice in error.
     */
    interface ImageCallback { void result(boolean ok, byte[] bytes, String mime, String error); }

    void upload(byte[] bytes, String mime, String key, Callback cb);
    void uploadReceipt(String key, Callback cb);
    /**
     * download names an image by a numeric id, while requestReceipt takes a string id.
     */
    void download(long id, ImageCallback cb);
    void requestReceipt(String id, Callback cb);
    void capabilities(Callback cb);
    /**
     * list takes a before marker, a limit, a kind and a queue. managerList takes only before and
     * kind, with no limit.
     */
    void list(String before, int limit, String kind, String queue, Callback cb);
    void detail(long id, Callback cb);
    void managerList(String before, String kind, Callback cb);
    /**
     * reply, adoption and confirm each pass a numeric version, a revision string and a request
     * string along with their change.
     */
    void reply(long id, String content, String status, long version, String revision, String request, Callback cb);
    void adoption(long id, String status, String reason, long version, String revision, String request, Callback cb);
    /**
     * submit and supplement both carry a list of ids and a request id. supplement targets an
     * existing feedbackId rather than a kind and category.
     */
    void submit(String kind, String category, String content, List<String> ids, String requestId, Callback cb);
    void supplement(long feedbackId, String content, List<String> ids, String requestId, Callback cb);
    void confirm(long feedbackId, boolean resolved, String note, long version, String revision, String requestId, Callback cb);

    /** Nothing is sent; every call fails at once with the same notice. */
    final class NotConnected implements SupportRepository {
        /**
         * One shared text, so a page shows the same message whichever call it made.
         */
        private static final String NOTICE = "反馈服务尚未接通，请稍后重新读取。";
        /**
         * retry is false because nothing left the device, so the write's outcome is already known.
         */
        @Override public void upload(byte[] b, String m, String k, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void uploadReceipt(String k, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void download(long id, ImageCallback cb) { cb.result(false, null, null, NOTICE); }
        @Override public void requestReceipt(String id, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void capabilities(Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void list(String b, int l, String k, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void detail(long id, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void managerList(String b, String k, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void reply(long id, String c, String s, long v, String r, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void adoption(long id, String s, String r, long v, String rv, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void submit(String k, String c, String t, List<String> i, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void supplement(long id, String c, List<String> i, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
        @Override public void confirm(long id, boolean r, String n, long v, String rv, String q, Callback cb) { cb.result(false, false, null, NOTICE); }
    }
}
