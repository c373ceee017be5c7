/*
 * Saves a chat message's original image to device storage and stops quietly whenever the captured
 * session stops being current. The public start methods build an ImageMessageSource and attach a
 * retained, headless Export fragment tagged by the image identity, so the same image cannot be
 * exported twice at once. The fragment checks the message with the server and loads bytes from the
 * media cache or the network on one background thread. It checks their length and decoded type,
 * then checks the server again before writing either straight into the picture collection or to a
 * location the user picks. Each path ends in finish, and byte buffers are zeroed once written or
 * dropped.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.miretia.nativev3.domain.ImageMessageBytes;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.session.SessionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Saves an original chat image after re-verifying that the message is still current and exact.
 * Image bytes are wiped from memory once they are written or discarded.
 */
public final class MessageImageSave {
    private MessageImageSave() { }
    /**
     * Builds the source only while the capture is still current; a stale capture does nothing and
     * shows no message.
     */
    public static void start(MainActivity activity, SessionManager.Capture capture,
                             OwnMessageHistory.Message message, String conversation,
                             long target, String url) {
        try {
            // Any exception while building the source, such as Integer.parseInt failing on a
            // non-numeric duration, is caught below and shown as a short retry toast instead of
            // crashing.
            if (capture != null && activity.runtime().sessions.current(capture)) start(activity,
                ImageMessageSource.selectOriginal(capture.stamp.uid, capture.stamp.generation,
                    conversation, Long.toString(target), message.id, message.sender, message.receiver,
                    message.type, message.content, message.thumb, Integer.parseInt(message.duration),
                    message.size, message.status, message.createdAt, url, message.rawType,
                    message.rawContentSha));
        } catch (Exception ignore) {
            Toast.makeText(activity, "原图尚未就绪，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    public static void start(MainActivity activity, ImageMessageSource source) {
        // Parsed as isFinishing() || (API 26+ && isStateSaved()): adding a fragment after state is
        // saved would throw, and isStateSaved only exists from API 26.
        if (activity.isFinishing() || Build.VERSION.SDK_INT >= 26 &&
            activity.getFragmentManager().isStateSaved()) return;
        // Hashing the cache identity gives every request for the same image the same tag, so a
        // second tap finds the running export.
        String tag = "image-save:" + ImageMessageSource.sha(source.cacheIdentity());
        if (activity.getFragmentManager().findFragmentByTag(tag) != null) {
            Toast.makeText(activity, "正在保存原图", Toast.LENGTH_SHORT).show(); return;
        }
        Export export = new Export(); export.source = source;
        activity.getFragmentManager().beginTransaction().add(export, tag).commit();
    }

    /** Temporary owner of one in-flight export. Checks that the session is current, the exact length,
     * the image dimensions and the MIME type before any external write.
     */
    public static final class Export extends Fragment implements SessionManager.Listener {
        /**
         * One worker thread keeps the download and the writes in order, and shutdownNow in
         * onDestroy interrupts whatever is still running.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor();
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * call is kept so that changed() and onDestroy can cancel a download that is running on
         * the io thread.
         */
        private ImageMessageSource source; private MainActivity host; private Call call;
        private SessionManager.Capture owner; private OriginalMessageStatesRepository states;
        /**
         * done is volatile because current() reads it on the io thread; pending holds the verified
         * bytes between load and write, and is only touched under bytesLock.
         */
        private volatile boolean done; private byte[] pending; private final Object bytesLock = new Object();
        @Override public void onCreate(Bundle state) {
            // Kept across recreation, so that the picker's result reaches the export that holds
            // the source and the bytes.
            super.onCreate(state); setRetainInstance(true); host = (MainActivity) getActivity();
            owner = host.runtime().sessions.capture();
            // The session can change between start() and this callback, so the export ends before
            // it registers as a listener.
            if (!current()) { finish(null); return; }
            host.runtime().sessions.addListener(this);
            states = new OriginalMessageStatesRepository(host.runtime().api,
                host.runtime().sessions);
            Toast.makeText(host, "正在保存原图", Toast.LENGTH_SHORT).show(); verify(this::load);
        }
        /**
         * Read on both threads: it fails once finish or onDestroy sets done, or once the session
         * or the source no longer matches the captured uid and generation.
         */
        private boolean current() { return !done && host != null && source != null && owner != null &&
            host.runtime().sessions.current(owner) &&
            source.current(owner.stamp.uid, owner.stamp.generation); }
        /**
         * Asks the server for this one message and runs next only if the reply is a single-item
         * page that the source judges EXACT; any other reply ends the export with a message.
         */
        private void verify(final Runnable next) {
            if (!current()) { finish(null); return; }
            try {
                states.states(source.conversation, source.target,
                    Collections.singletonList(source.id), result -> {
                        // The reply arrives after a round trip, so the session is checked again
                        // before the record is trusted.
                        if (!current()) { finish(null); return; }
                        try {
                            if (result.state != OriginalMessageStatesRepository.State.PAGE ||
                                    result.page == null || result.page.items.size() != 1)
                                throw new IOException();
                            OwnMessageStates.Item item = result.page.items.get(0);
                            OwnMessageStates.Record record = item.record;
                            if (record == null || source.proof(owner.stamp.uid,
                                    owner.stamp.generation, item.visibility, result.page.revision,
                                    item.id, record.sender, record.receiver, record.type,
                                    record.status, record.duration, record.size, record.createdAt,
                                    record.contentSha) != ImageMessageSource.Proof.EXACT)
                                throw new IOException();
                            next.run();
                        } catch (Exception ignore) { finish("原图已不可用，未保存"); }
                    });
            } catch (Exception ignore) { finish("暂时无法核对原图，请稍后重试"); }
        }
        /**
         * Runs on the io thread. Each exit path either hands the bytes on or zeroes them in the
         * finally block.
         */
        private void load() { io.execute(() -> { byte[] bytes = null; try {
            if (!current()) return;
            // The cache is looked up under the same identity that the fragment tag uses; on a miss
            // the image is downloaded.
            bytes = host.runtime().mediaCache.get(owner, "chat-image-v1:" + source.cacheIdentity());
            if (bytes == null) {
                Response response; try {
                    // A fresh client with no cookies, no redirects and no retries, limited to 10 s
                    // to connect, 20 s per read and 30 s for the whole call.
                    call = new OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
                        .followRedirects(false).followSslRedirects(false)
                        .retryOnConnectionFailure(false).connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS)
                        .build().newCall(new Request.Builder().url(source.url).get().build());
                    response = call.execute(); try {
                        if (response.code() != 200 || response.body() == null)
                            throw new IOException();
                        // The reader is given the expected size and a check that turns true once
                        // this export is no longer current.
                        bytes = ImageMessageBytes.readOriginal(response.body().byteStream(),
                                source.expectedBytes, () -> !current());
                    } finally { response.close(); }
                } catch (Exception transport) {
                    // A network or read failure posts finish with a message; the return still runs
                    // the finally block below.
                    main.post(() -> finish("保存失败，请检查网络和可用空间后重试")); return;
                }
            }
            // Only checked when a size is known: expected 5,000 bytes but got 4,999 throws and
            // ends the save; an expectedBytes of 0 skips the check.
            if (source.expectedBytes > 0 && bytes.length != source.expectedBytes)
                throw new IOException();
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the header, so width, height and MIME type are known
            // without building a bitmap.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // The result is not kept; if it throws, the catch below ends the save.
            MediaThumbnailLayout.of(bounds.outWidth, bounds.outHeight);
            // An unreadable image leaves outMimeType null, which never equals the source type, so
            // it is rejected here as well.
            if (!source.mime().equals(bounds.outMimeType)) throw new IOException();
            // The array moves to exact and bytes is cleared so the finally block does not wipe the
            // copy the main thread is about to store.
            final byte[] exact = bytes; bytes = null; main.post(() -> {
                    // If the session changed while decoding, the bytes are wiped at once instead
                    // of being parked in pending.
                    if (!current()) { Arrays.fill(exact, (byte) 0); finish(null); return; }
                    synchronized (bytesLock) { pending = exact; }
                    // Time has passed since the first check, so the message is checked again
                    // before anything is written outside the app.
                    verify(this::chooseDestination);
                });
        } catch (Exception local) { main.post(() -> finish("保存失败，请检查网络和可用空间后重试"));
        } finally { if (bytes != null) Arrays.fill(bytes, (byte) 0); } }); }

        private String fileName() {
            // The current time in milliseconds keeps repeated saves of the same message from
            // sharing a name.
            return "热爱_" + System.currentTimeMillis() + "_" + source.id + "." + source.extension;
        }

        private void chooseDestination() {
            // API 29+ can write into the shared picture collection directly through RELATIVE_PATH;
            // older versions ask the user for a location, and the result comes back in
            // onActivityResult with code 902.
            if (Build.VERSION.SDK_INT >= 29) { writeAlbum(); return; }
            try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(source.mime())
                    .putExtra(Intent.EXTRA_TITLE, fileName()), 902); }
            catch (Exception e) { finish("无法打开系统保存窗口"); }
        }

        /**
         * Gives each writer its own clone, so the writer can zero its copy while pending stays
         * intact until onDestroy; it throws once pending is released or the export is stale.
         */
        private byte[] copyPending() throws IOException { synchronized (bytesLock) {
            if (pending == null || !current()) throw new IOException(); return pending.clone();
        } }

        private void writeAlbum() { io.execute(() -> { byte[] bytes = null; Uri stored = null; try {
            bytes = copyPending(); ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName());
            values.put(MediaStore.Images.Media.MIME_TYPE, source.mime());
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/热爱");
            // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are fully
            // written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = host.getContentResolver();
            stored = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (stored == null) throw new IOException();
            try (java.io.OutputStream output = resolver.openOutputStream(stored, "w")) {
                if (output == null) throw new IOException(); output.write(bytes); output.flush();
            }
            // The entry is published only if the session still matches after the write.
            if (!current()) throw new IOException(); values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The update must touch exactly one row; anything else counts as a failure and leads
            // to the delete below.
            if (resolver.update(stored, values, null, null) != 1) throw new IOException();
            // Clearing stored marks success, so the finally block keeps the entry; on any failure
            // it is still set and the partial entry is deleted.
            stored = null; main.post(() -> finish("已保存到相册"));
        } catch (Exception e) {
            main.post(() -> finish("保存失败，请检查可用空间后重试"));
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
            if (stored != null) { try { host.getContentResolver().delete(stored, null, null); }
                catch (Exception ignore) { } } } }); }

        @Override public void onActivityResult(int requestCode, int result, Intent data) {
            super.onActivityResult(requestCode, result, data);
            // 902 is the request code that chooseDestination uses; other results belong to someone
            // else.
            if (requestCode != 902) return;
            if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
                // A cancelled picker ends the export without a message.
                finish(null); return; }
            Uri destination = data.getData();
            // Only content URIs are accepted; file or other schemes end with an error message.
            if (!"content".equals(destination.getScheme())) { finish("保存位置无效"); return; }
            // The picker may have stayed open a long time, so the message is checked again before
            // the write.
            verify(() -> io.execute(() -> { byte[] bytes = null; try {
                bytes = copyPending();
                try (java.io.OutputStream output = host.getContentResolver()
                        .openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException(); output.write(bytes); output.flush();
                }
                main.post(() -> finish("图片已保存"));
            } catch (Exception ignore) { main.post(() -> finish("保存失败，请重试")); }
            finally { if (bytes != null) Arrays.fill(bytes, (byte) 0); } }));
        }

        /**
         * Runs at most once because of the done flag. It must run on the main thread, which is why
         * the background paths post to main.
         */
        private void finish(String message) {
            if (done) return; done = true;
            if (host != null) {
                host.runtime().sessions.removeListener(this);
                if (message != null && !host.isFinishing()) Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
                if (isAdded())
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        /**
         * Session callback: stops the download at once, then ends quietly on the main thread.
         */
        @Override public void changed() { if (call != null) call.cancel(); main.post(() -> finish(null)); }
        @Override public void onDestroy() {
            // done is set first so any io task still running fails its next current() check.
            done = true; if (call != null) call.cancel();
            if (host != null) host.runtime().sessions.removeListener(this);
            io.shutdownNow();
            synchronized (bytesLock) { if (pending != null) { Arrays.fill(pending, (byte) 0);
                pending = null; } }
            super.onDestroy();
        }
    }
}
