/*
 * Builds an ImageSendCoordinator for one chat, using the currently captured session as owner. It
 * fails first if no session is captured, and fails again if the injected provider returns no
 * upload client. It gives the upload client its own copy of the API socket client, with a fresh
 * dispatcher and connection pool. That dispatcher and pool are also wrapped in OwnedTransportClose
 * and handed to the coordinator. The send journal's recoverCompleted runs against the draft store
 * before the coordinator is returned.
 */
package com.miretia.nativev3.ui;

import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatMediaSendJournal;
import com.miretia.nativev3.im.ChatMediaUploadClient;
import com.miretia.nativev3.im.ImageSendCoordinator;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.im.OwnedTransportClose;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.Objects;
import java.util.concurrent.Executor;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public final class ImageSendFactory implements ImageSendBindings.Factory {

    /**
     * Supplies the upload client from the session manager, the isolated socket client and the
     * main-thread executor; a null result makes create throw.
     */
    public interface UploadProvider {

        ChatMediaUploadClient create(
                SessionManager sessions,
                OkHttpClient socket,
                Executor mainThread
        );
    }

    private final UploadProvider provider;

    public ImageSendFactory(UploadProvider provider) {
        this.provider = Objects.requireNonNull(provider);
    }

    @Override
    public ImageSendCoordinator create(
            NativeRuntime runtime,
            String sender,
            String peer,
            String chatId
    ) throws Exception {
        SessionManager.Capture owner = runtime.sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
        // Each command is posted to the main looper, so it runs later on the UI thread, never
        // inline on the caller's thread.
        Executor mainThread = command -> new Handler(Looper.getMainLooper()).post(command);
        // A new dispatcher and pool keep this client's threads and connections apart from the base
        // socket client's, which is why OwnedTransportClose can be given exactly these two.
        Dispatcher dispatcher = new Dispatcher();
        ConnectionPool pool = new ConnectionPool();
        // The copy turns off caching, cookies, both authenticators, retry on connection failure
        // and redirects.
        OkHttpClient socket = runtime.api.socketClient()
                .newBuilder()
                .dispatcher(dispatcher)
                .connectionPool(pool)
                .cache(null)
                .eventListener(EventListener.NONE)
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        ChatMediaUploadClient upload = provider.create(
                runtime.sessions,
                socket,
                mainThread
        );
        // Only the socket client has been built at this point; no draft store or journal exists
        // yet.
        if (upload == null) {
            throw new IllegalStateException(
                    "Verified upload composition absent"
            );
        }
        ChatMediaDraftStore draft = new ChatMediaDraftStore(
                runtime.storageContext(), owner.stamp.uid, sender, peer
        );
        ChatMediaSendJournal journal = new ChatMediaSendJournal(
                runtime.storageContext(), runtime.sessions, sender, peer
        );
        AccountOutbox outbox = runtime.outbox();
        // Runs synchronously on the caller's thread before the coordinator exists, so its draft
        // state already reflects completed journal entries.
        journal.recoverCompleted(draft);
        return new ImageSendCoordinator(
                runtime.sessions,
                draft,
                journal,
                upload,
                new NewImRepository(runtime.api, runtime.sessions, outbox),
                new OriginalMessageReadRepository(runtime.api, runtime.sessions),
                outbox,
                sender,
                peer,
                chatId,
                new OwnedTransportClose(dispatcher, pool),
                mainThread
        );
    }
}
