/*
 * Keeps at most one claim marker per user and task code in a draft store, so a claim whose outcome
 * is unknown is not sent twice. begin writes a fresh marker and keeps it in observed, pending
 * reads back a stored marker, and completed clears the record only if the stored marker still
 * equals observed. Every step runs under a single class-wide lock and rereads the store to confirm
 * its writes.
 */
package com.miretia.nativev3.tasks;

import android.content.Context;

import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class TaskClaimAttemptStore {
    private final SupportTextDraftStore journal;
    private final String uid;
    private final String code;
    private String observed = "";
    public TaskClaimAttemptStore(Context c, String uid, String code) throws Exception {
        this.uid = uid; this.code = OriginalTaskClaimRules.code(code);
        // The store name uses the first 48 of the 64 hex characters of SHA-256 over the code
        // argument as passed in, while the code field holds the value returned by
        // OriginalTaskClaimRules.code.
        this.journal = new SupportTextDraftStore(c, uid, "task_claim_" + hash(code).substring(0, 48));
    }
    private static String hash(String v) throws Exception {
        StringBuilder b = new StringBuilder();
        // Masking with 0xff makes each byte print as two hex digits; for example the byte -1
        // becomes "ff".
        for (byte h : MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format(Locale.ROOT, "%02x", h & 0xff));
        return b.toString();
    }
    private JSONObject load() throws Exception {
        JSONObject v = journal.load();
        // An empty object means no pending claim.
        if (v.length() == 0) return v;
        // A stored record must have exactly four keys, this uid and code, state unknown and a
        // 64-character lowercase hex marker; anything else throws instead of being treated as
        // empty.
        if (v.length() != 4 || !uid.equals(v.optString("owner_uid")) || !code.equals(v.optString("task_code"))
            || !"unknown".equals(v.optString("state")) || !v.optString("request_marker").matches("[a-f0-9]{64}"))
            throw new IOException("原任务领取标记待核对");
        return v;
    }
    /**
     * Stores the marker it found in observed so that completed can match against it after a
     * restart; it returns true when a record exists.
     */
    public boolean pending() throws Exception { synchronized (TaskClaimAttemptStore.class) { JSONObject v = load(); observed = v.optString("request_marker", ""); return v.length() != 0; } }
    public void begin() throws Exception { synchronized (TaskClaimAttemptStore.class) {
        if (load().length() != 0) throw new IOException("原任务领取结果待核对，不重复领取");
        JSONObject v = new JSONObject().put("owner_uid", uid).put("task_code", code)
            .put("state", "unknown").put("request_marker", hash(UUID.randomUUID().toString()+UUID.randomUUID()));
        journal.save(v); // 保存后重新读取，确认标记已原样写入。
        if (!v.toString().equals(load().toString())) throw new IOException("原任务领取标记未确认保存");
        observed = v.getString("request_marker");
    } }
    public void completed(String returned, boolean success) throws Exception { synchronized (TaskClaimAttemptStore.class) {
        // Only a successful result for this same normalized code may clear the marker.
        if (!code.equals(returned) || !success) throw new IOException("需本人原任务完成记录");
        JSONObject v = load();
        // A marker that was replaced since begin or pending observed it blocks clearing.
        if (!observed.equals(v.optString("request_marker", ""))) throw new IOException("原领取标记已变化");
        // The rereading load must come back empty, otherwise observed is kept and completed
        // throws.
        journal.clear();
        if (load().length() != 0) throw new IOException("原领取标记归档未确认");
        observed = ""; // 确认清除后才重置已观察的标记。
    } }
}
