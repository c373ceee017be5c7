/*
 * Registers or removes the voice and video send factories on the runtime according to two
 * verification flags. The voice factory builds an upload client from the sessions, client and
 * executor it receives. The video factory builds a per-conversation VideoSendCoordinator with its
 * own HTTP transport, draft store, send journal and repositories. That transport's dispatcher and
 * connection pool go to the coordinator through OwnedTransportClose.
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
import com.miretia.nativev3.im.VideoSendCoordinator;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/** Installs the voice and video send bindings once verified, and removes them otherwise. */
public final class ChatAvSendComposition {
  private ChatAvSendComposition() {}

  public static void installAfterVerification(NativeRuntime runtime,
      boolean voiceVerified, boolean videoVerified) {
    if (voiceVerified) {
      VoiceSendBindings.install(runtime, new VoiceSendFactory(
          (sessions, novaClient, callbackExecutor) -> {
            ChatMediaUploadClient client = new ChatMediaUploadClient(sessions,
                novaClient, callbackExecutor);
            client.enableAfterVerification();
            return client;
          }));
    } else {
      // Removing the binding when unverified means a binding from an earlier verified call does
      // not stay in place.
      VoiceSendBindings.remove(runtime);
    }
    if (videoVerified) {
      VideoSendBindings.install(runtime, ChatAvSendComposition::video);
    } else {
      VideoSendBindings.remove(runtime);
    }
  }

  private static VideoSendCoordinator video(NativeRuntime runtime,
      String conversationId, String ownerUid, String peerUid) throws Exception {
    // A missing session capture stops creation with an exception; the captured uid scopes the
    // draft store.
    SessionManager.Capture capture = runtime.sessions.capture();
    if (capture == null) throw new IllegalStateException("Not authenticated");
    // Every callback is posted to the main looper, so client and coordinator callbacks run on the
    // UI thread.
    Executor callbacks = command -> new Handler(Looper.getMainLooper()).post(command);
    // Uploads get their own dispatcher and connection pool, released through
    // the coordinator's OwnedTransportClose.
    Dispatcher dispatcher = new Dispatcher();
    ConnectionPool connectionPool = new ConnectionPool();
    // No cache, cookies, authenticators, retries or redirects; long read/write
    // timeouts with an overall call timeout.
    OkHttpClient slowClient = runtime.api.socketClient().newBuilder()
        .dispatcher(dispatcher)
        .connectionPool(connectionPool)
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
    ChatMediaUploadClient mediaClient = new ChatMediaUploadClient(
        runtime.sessions, slowClient, callbacks);
    mediaClient.enableAfterVerification();
    ChatMediaDraftStore draftStore = new ChatMediaDraftStore(
        runtime.storageContext(), capture.stamp.uid, conversationId, ownerUid);
    ChatMediaSendJournal journal = new ChatMediaSendJournal(
        runtime.storageContext(), runtime.sessions, conversationId, ownerUid);
    AccountOutbox outbox = runtime.outbox();
    // Completed sends recorded in the journal are reconciled with the draft store before the
    // coordinator exists.
    journal.recoverCompleted(draftStore);
    return new VideoSendCoordinator(runtime.storageContext(),
        runtime.sessions, draftStore, journal, mediaClient,
        new NewImRepository(runtime.api, runtime.sessions, outbox),
        new OriginalMessageReadRepository(runtime.api, runtime.sessions),
        outbox, conversationId, ownerUid, peerUid,
        new OwnedTransportClose(dispatcher, connectionPool), callbacks);
  }
}
