/*
 * Builds a new voice send coordinator for one chat from the current session capture on each call.
 * It derives a separate HTTP client from the runtime's socket client with its own dispatcher and
 * connection pool, asks the upload provider for an uploader on that client, opens a draft store
 * and send journal for the account and chat, and recovers completed attempts before constructing
 * the coordinator. The dispatcher and pool are handed to OwnedTransportClose, and all callbacks
 * are posted to the main thread.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatMediaSendJournal;
import com.miretia.nativev3.im.ChatMediaUploadClient;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.im.OwnedTransportClose;
import com.miretia.nativev3.im.VoiceSendCoordinator;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/** Builds voice send coordinators on a dedicated HTTP transport with the provided uploader. */
public final class VoiceSendFactory implements VoiceSendBindings.Factory {
    /**
     * Supplies the uploader, given the session manager, the dedicated client and the main-thread
     * callback executor.
     */
    public interface UploadProvider {
        ChatMediaUploadClient create(
                SessionManager sessions, OkHttpClient http,
                Executor callbacks);
    }

    private final UploadProvider provider;

    public VoiceSendFactory(UploadProvider provider) {
        this.provider = Objects.requireNonNull(provider);
    }

    @Override
    public VoiceSendCoordinator create(
            NativeRuntime runtime, String chatType, String peerId,
            String peerName) throws Exception {
        // Fails with IllegalStateException when no session is captured; the capture's uid scopes
        // the draft store.
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
        // Each command is posted to a new main-looper Handler, so callbacks run later on the main
        // thread, never inline.
        Executor callbacks = command -> new Handler(Looper.getMainLooper())
                .post(command);
        // New instances, not shared with the runtime's socket client, and later passed to
        // OwnedTransportClose together.
        Dispatcher dispatcher = new Dispatcher();
        ConnectionPool pool = new ConnectionPool();
        // newBuilder keeps the socket client's other settings but removes caching, cookies,
        // authentication retries, connection-failure retries and redirects, with 15 s to connect,
        // 160 s per read or write and 180 s for a whole call.
        OkHttpClient http = runtime.api.socketClient().newBuilder()
                .dispatcher(dispatcher)
                .connectionPool(pool)
                .cache(null)
                .eventListener(EventListener.NONE)
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(160, TimeUnit.SECONDS)
                .writeTimeout(160, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        ChatMediaUploadClient uploader =
                provider.create(runtime.sessions, http, callbacks);
        // A null uploader fails creation before any storage is opened.
        if (uploader == null) {
            throw new IllegalStateException("Verified upload composition absent");
        }
        ChatMediaDraftStore drafts = new ChatMediaDraftStore(
                runtime.storageContext(), owner.stamp.uid, chatType, peerId);
        ChatMediaSendJournal attempts = new ChatMediaSendJournal(
                runtime.storageContext(), runtime.sessions, chatType, peerId);
        AccountOutbox outbox = runtime.outbox();
        // Completed attempts are reconciled against this draft store before the coordinator exists
        // to use them.
        attempts.recoverCompleted(drafts);
        return new VoiceSendCoordinator(
                runtime.storageContext(), runtime.sessions, drafts, attempts,
                uploader, new NewImRepository(
                        runtime.api, runtime.sessions, outbox),
                new OriginalMessageReadRepository(
                        runtime.api, runtime.sessions), outbox, chatType,
                peerId, peerName, new OwnedTransportClose(dispatcher, pool),
                callbacks
        );
    }
}
