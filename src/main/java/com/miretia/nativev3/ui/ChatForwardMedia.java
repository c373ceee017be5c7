/*
 * Downloads a message's original image or video over HTTP and turns it into a payload that can be
 * forwarded. image() and video() both fetch through open(), which records the in-flight call in
 * active so close() can cancel it from another thread. open() also rejects any response that is
 * not a 200, that is not identity-encoded, or whose declared length is unacceptable. Between steps
 * each path polls the caller's token through check(), and a failure wipes the intermediate byte
 * arrays before it is rethrown. A finished Payload can be parked with retain() and claimed once
 * with take(Payload), and close() cancels the current request and wipes whatever is retained.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.util.Log;

import com.miretia.nativev3.domain.ImageMessageBytes;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.im.ChatImagePreparation;
import com.miretia.nativev3.im.ChatVideoPreparation;
import com.miretia.nativev3.im.LocalChatMediaProbe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class ChatForwardMedia implements AutoCloseable {
    /**
     * Shared client settings: no cookies are kept, auth challenges are not answered, and redirects
     * are not followed, so a 3xx reply fails the 200 check in open(). Failed connections are not
     * retried, and callTimeout caps the whole call, including the body read, at 120 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build();
    private final OkHttpClient http;
    /**
     * Written by the download thread in open() and cleared in the finally blocks, but read by
     * close(), which may run on another thread; volatile so that close() sees the latest call.
     */
    private volatile Call active;
    /**
     * Set only by close() and polled by current() on the download thread.
     */
    private volatile boolean closed;
    private Payload retained;

    ChatForwardMedia() {
        this(HTTP);
    }

    /**
     * Lets a caller supply its own client; the no-argument constructor uses the shared HTTP
     * configuration above.
     */
    ChatForwardMedia(OkHttpClient client) {
        http = client;
    }

    /**
     * kind is "image" or "video" as built here, and duration is in milliseconds for video and 0
     * for images. The payload owns bytes until take() or close(); after take() the caller owns the
     * array and close() no longer zeroes it.
     */
    static final class Payload implements AutoCloseable {
        final String kind;
        final String mime;
        final int duration;
        private byte[] bytes;

        Payload(String kind, String mime, int duration, byte[] bytes) {
            this.kind = kind;
            this.mime = mime;
            this.duration = duration;
            this.bytes = bytes;
        }

        /** Hands the bytes to the caller and drops this payload's reference to them. */
        byte[] take() {
            byte[] value = bytes;
            bytes = null;
            return value;
        }

        @Override
        public void close() {
            byte[] value = bytes;
            if (value != null) {
                Arrays.fill(value, (byte) 0);
                bytes = null;
            }
        }
    }

    /**
     * The request is current only while this object is open, the token still holds and the thread
     * has not been interrupted. image() passes the negation to readOriginal as a cancel signal,
     * while video() passes this directly as a still-wanted signal.
     */
    private boolean current(BooleanSupplier token) {
        return !closed && token.getAsBoolean() && !Thread.currentThread().isInterrupted();
    }

    /**
     * Turns lost currency into an IOException, so cancellation goes through the same cleanup paths
     * as network errors.
     */
    private void check(BooleanSupplier token) throws IOException {
        if (!current(token)) throw new IOException("Forward was cancelled");
    }

    Payload image(ImageMessageSource source, BooleanSupplier token) throws Exception {
        byte[] original = null;
        byte[] normalized = null;
        Payload payload;
        try {
            try (Response response = open(source.url, source.expectedBytes, ImageMessageSource.MAX_BYTES, token)) {
                // Only type and subtype are rebuilt, so parameters such as a charset are dropped
                // before the comparison; a missing Content-Type becomes "".
                String type = response.body().contentType() == null
                    ? "" : response.body().contentType().type() + "/" + response.body().contentType().subtype();
                // Accepts either the MIME type the source declares or the generic binary type.
                if (!source.mime().equals(type) && !"application/octet-stream".equals(type)) {
                    throw new IOException("Unexpected image format");
                }
                original = ImageMessageBytes.readOriginal(
                    response.body().byteStream(), source.expectedBytes, () -> !current(token));
            } finally {
                // Clears active once the body has been read or the read has failed, so a later
                // close() does not cancel a finished call.
                active = null;
            }
            check(token);
            normalized = ChatImagePreparation.prepare(original);
            check(token);
            // The MIME type is taken by probing the normalized bytes, not from the HTTP header.
            payload = new Payload("image", LocalChatMediaProbe.image(normalized),
                0, normalized);
        } catch (Throwable error) {
            if (original != null) Arrays.fill(original, (byte) 0);
            if (normalized != null) Arrays.fill(normalized, (byte) 0);
            throw error;
        }
        // On success only the downloaded bytes are wiped; normalized is handed to the payload and
        // left intact here.
        if (original != null) Arrays.fill(original, (byte) 0);
        return payload;
    }

    Payload video(Context context, VideoMessageSource source, BooleanSupplier token)
        throws Exception {
        check(token);
        // The suffix runs from the last '.' in the URL, so ".../clip.mp4" gives ".mp4". If the URL
        // has no '.', substring(-1) throws before any temp file is created.
        int separator = source.url.lastIndexOf('.');
        String suffix = source.url.substring(separator);
        byte[] normalized = null;
        File source_file = File.createTempFile("forward-",
            suffix, ChatVideoPreparation.privateWorkDirectory(context));
        try {
            downloadVideo(source_file, source, token);
            normalized = ChatVideoPreparation.preparePrivateWork(
                context, source_file, () -> current(token));
            // source.duration is in seconds and the probe gives milliseconds. For example, 10 s
            // becomes 10000 ms: a probe of 11200 ms (difference 1200) passes, and 11600 ms fails.
            // The check is skipped when source.duration is not positive, and the long cast keeps
            // duration * 1000 from overflowing int.
            int duration = LocalChatMediaProbe.video(normalized).durationMillis;
            if (source.duration > 0
                && Math.abs(duration - (long) source.duration * 1000L) > 1500) {
                throw new IOException("Original video duration changed");
            }
            check(token);
            return new Payload("video", "video/mp4", duration, normalized);
        } catch (Throwable error) {
            if (normalized != null) Arrays.fill(normalized, (byte) 0);
            throw error;
        } finally {
            // Runs on success and on failure alike; it logs only when the delete fails and the
            // file is still there.
            if (!source_file.delete() && source_file.exists()) {
                Log.w("MireTiaForward", "Temporary video cleanup pending");
            }
        }
    }

    private void downloadVideo(File target, VideoMessageSource source, BooleanSupplier token)
        throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (Response response = open(source.url, source.expectedBytes,
            VideoMessageSource.MAX_BYTES, token)) {
            ResponseBody body = response.body();
            String type = body.contentType() == null
                ? "" : body.contentType().type() + "/" + body.contentType().subtype();
            if (!Arrays.asList("video/mp4", "video/quicktime", "video/webm",
                "application/mp4", "application/octet-stream").contains(type)) {
                throw new IOException("Unexpected video format");
            }
            // open() has already rejected declared lengths above MAX_BYTES, so this bound matters
            // mostly for bodies of unknown length. For example, with expectedBytes 5000000 the
            // copy stops as soon as 5000001 bytes have been read.
            long limit = source.expectedBytes > 0 ? source.expectedBytes : VideoMessageSource.MAX_BYTES;
            long copied = 0;
            try (InputStream input = body.byteStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Checked once per chunk, so a cancel during the stream fails at the next
                    // chunk of at most 64 KiB.
                    check(token);
                    copied += count;
                    if (copied > limit) throw new IOException("Original video too large");
                    output.write(buffer, 0, count);
                }
            }
            // Fails on an empty body, on a mismatch with the expected size, or on a mismatch with
            // the declared length. contentLength() is -1 when the length is unknown, which skips
            // the last test.
            if (copied == 0
                || (source.expectedBytes > 0 && copied != source.expectedBytes)
                || (body.contentLength() > 0 && copied != body.contentLength())) {
                throw new IOException("Original video truncated");
            }
        } finally {
            // Runs whatever the outcome, so active never points at a finished call and the copy
            // buffer is zeroed.
            active = null;
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Accepts only a 200 response with a body and identity encoding; a missing Content-Encoding
     * counts as identity. The length must be non-zero and at most maxBytes, and must equal
     * expectedBytes when both are known. An unknown length passes here and the caller must bound
     * the read. A rejected response is closed before throwing.
     */
    private Response open(String rawUrl, int expectedBytes, int maxBytes, BooleanSupplier token)
        throws IOException {
        check(token);
        // Identity encoding means the received byte count can be compared with the stored size,
        // and no-store asks caches not to keep the response.
        Call call = http.newCall(new Request.Builder().url(rawUrl)
            .header("Cache-Control", "no-store")
            .header("Accept-Encoding", "identity")
            .get()
            .build());
        // active is published before the second check, so a racing close() either sets closed
        // before that check or finds this call and cancels it, making execute() throw.
        active = call;
        check(token);
        Response response = call.execute();
        ResponseBody body = response.body();
        boolean accepted = false;
        if (response.code() == 200
            && body != null
            && "identity".equalsIgnoreCase(response.header("Content-Encoding", "identity"))) {
            long length = body.contentLength();
            // Example with maxBytes 10 MB and expectedBytes 2048: a declared length of 2048 or -1
            // (unknown) is accepted, while 0 or 4096 is rejected.
            accepted = length != 0
                && length <= maxBytes
                && (expectedBytes == 0 || length < 0 || length == expectedBytes);
        }
        if (!accepted) {
            response.close();
            throw new IOException("Original attachment unavailable");
        }
        return response;
    }

    /**
     * Any previously retained payload is wiped first, so retaining the same payload twice leaves
     * it empty.
     */
    void retain(Payload value) {
        clearRetained();
        retained = value;
    }

    /**
     * Only the exact retained instance can be claimed, and any other payload returns null.
     * Claiming empties the slot and moves the array out, so a later clearRetained() cannot zero
     * it.
     */
    byte[] take(Payload value) {
        if (value != retained) return null;
        retained = null;
        return value.take();
    }

    void clearRetained() {
        if (retained != null) {
            retained.close();
            retained = null;
        }
    }

    @Override
    public void close() {
        // closed is set first so the worker's next check fails, then the in-flight call is
        // cancelled, then any retained payload is wiped.
        closed = true;
        Call call = active;
        if (call != null) call.cancel();
        clearRetained();
    }
}
