/*
 * Fetches a policy's URL through a copy of the caller's client with redirects, cookies and cache
 * off and a ten-minute call timeout, streaming the body into a fresh OwnedLearningFd while hashing
 * it with SHA-256. A Task holds the live Call so another thread can cancel it, and the
 * BooleanSupplier is polled before the request and after every read. The byte cap comes from the
 * policy kind; on success the descriptor is finished with its length and digest and returned,
 * otherwise it is closed.
 */
package com.miretia.nativev3.learning.media;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one policy-approved attachment into an unlinked private descriptor, bounded by kind,
 * without redirects or cookies. The task cancels the transfer; the predicate stops a stale one.
 */
final class LearningMediaDownload {
    /**
     * bind and close share the task's lock, so a close before bind makes bind fail, and a close
     * after bind cancels the bound call.
     */
    static final class Task {
        private Call call;
        private boolean closed;

        private synchronized boolean bind(Call value) { if (closed) return false; call = value; return true; }
        synchronized boolean closed() { return closed; }
        synchronized void close() { closed = true; if (call != null) call.cancel(); }
    }

    private final Context context;
    private final OkHttpClient http;

    LearningMediaDownload(Context context, OkHttpClient client) {
        this.context = context.getApplicationContext();
        // These settings apply only to this copy; with redirects off, a 3xx answer reaches the
        // code check below and is refused.
        http = client.newBuilder().followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
                .cache(null).callTimeout(10, TimeUnit.MINUTES).build();
    }

    private static long limit(LearningMediaPolicy.Kind kind) {
        switch (kind) {
            // Shifting by 20 multiplies by 1,048,576: 16L << 20 is 16,777,216 bytes; VIDEO takes
            // the default of 400 MiB.
            case IMAGE: return 16L << 20;
            case PDF: return 64L << 20;
            case AUDIO: return 200L << 20;
            default: return 400L << 20;
        }
    }

    OwnedLearningFd fetch(LearningMediaPolicy policy, Task task, BooleanSupplier current) throws Exception {
        Call call = http.newCall(new Request.Builder().url(policy.url).header("Accept-Encoding", "identity").get().build());
        if (!task.bind(call) || !current.getAsBoolean()) throw new IOException("Learning download cancelled");
        long max = limit(policy.kind);
        OwnedLearningFd fd = OwnedLearningFd.create(context);
        boolean done = false;
        try (Response response = call.execute()) {
            // A declared length over the cap is refused before reading; an unknown length is -1
            // and passes, so the running total enforces the cap.
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > max)
                throw new IOException("Learning media unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; long total = 0;
            try (InputStream in = response.body().byteStream()) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (task.closed() || !current.getAsBoolean()) throw new IOException("Learning download cancelled");
                    if (count == 0) continue;
                    total += count;
                    // Checked before the chunk is hashed or written, so the file never holds more
                    // than max bytes.
                    if (total > max) throw new IOException("Learning media too large");
                    digest.update(buffer, 0, count);
                    fd.append(buffer, count);
                }
            }
            // A body of zero bytes is refused rather than handed on as an empty file.
            if (total < 1) throw new IOException("Empty learning media");
            fd.finish(total, digest.digest());
            done = true;
            return fd;
        } finally {
            // Any throw, cancellation included, closes the descriptor; on success ownership passes
            // to the caller.
            if (!done) fd.close();
        }
    }
}
