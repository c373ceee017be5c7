/*
 * Builds and wires the app's long-lived services from one application Context: the session
 * manager, the HTTP API client, the IM socket, notifications, media and message storage, the
 * feature repositories, and several single-thread disk executors. Many features are switched on in
 * the constructor only when no OkHttpClient is passed in and NativeDistribution.supported() is
 * true, so a runtime built with an injected client leaves them off. Clients that take an Executor
 * get one that posts to the main looper. The message cache, outbox and history-visibility objects
 * for an account are opened lazily under the instance lock and keyed by the current uid. A session
 * listener tears them down on every session change. The class also offers best-effort warm-up of
 * the sign-in and mall previews.
 */
package com.miretia.nativev3;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.avatar.AvatarRepository;
import com.miretia.nativev3.cache.DashboardReads;
import com.miretia.nativev3.cache.PageDisplaySnapshots;
import com.miretia.nativev3.community.LegacyGroupTransport;
import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ChatMediaUploadClient;
import com.miretia.nativev3.im.ConversationHistoryWarmup;
import com.miretia.nativev3.im.LegacySecureInvites;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.im.WaitingMessageSender;
import com.miretia.nativev3.learning.LearningMediaRepository;
import com.miretia.nativev3.learning.LearningOperationStore;
import com.miretia.nativev3.learning.LearningOperationsRepository;
import com.miretia.nativev3.learning.LearningRepository;
import com.miretia.nativev3.learning.media.LearningMediaProvider;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.migration.LegacyLocalArchiveCoordinator;
import com.miretia.nativev3.net.AuthenticationClient;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.notifications.NativeMessageNotifications;
import com.miretia.nativev3.notifications.TencentPushBridge;
import com.miretia.nativev3.payment.LegacyPaymentTransport;
import com.miretia.nativev3.payment.PaymentPages;
import com.miretia.nativev3.paymentqr.QrMediaClient;
import com.miretia.nativev3.paymentqr.QrRepository;
import com.miretia.nativev3.paymentqr.QrTicketBroker;
import com.miretia.nativev3.rights.LegacyRightsOperationPages;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;
import com.miretia.nativev3.storage.LocalMediaCache;
import com.miretia.nativev3.support.SupportHttpRepository;
import com.miretia.nativev3.support.SupportRepository;
import com.miretia.nativev3.tasks.TaskCenterRepository;
import com.miretia.nativev3.tasks.TaskClaimPages;
import com.miretia.nativev3.trade.LegacyTradeTransport;
import com.miretia.nativev3.ui.ChatAvSendComposition;
import com.miretia.nativev3.ui.ChatMediaPrefetch;
import com.miretia.nativev3.ui.ChatMediaSends;
import com.miretia.nativev3.ui.DetailPageFactory;
import com.miretia.nativev3.ui.ImageSendBindings;
import com.miretia.nativev3.ui.ImageSendFactory;
import com.miretia.nativev3.ui.NativeDetailPages;
import com.miretia.nativev3.ui.PublicArtworkView;
import com.miretia.nativev3.ui.details.AdvisorNodeDismissPage;
import com.miretia.nativev3.ui.details.AdvisorNodeReviewPage;
import com.miretia.nativev3.ui.details.HongStatsPage;
import com.miretia.nativev3.ui.details.IdentityOperationPages;
import com.miretia.nativev3.ui.details.OriginalCrmPages;
import com.miretia.nativev3.ui.details.OriginalLeadsPages;
import com.miretia.nativev3.ui.details.OriginalPoolDepositPage;
import com.miretia.nativev3.ui.details.SpecialistConversionPage;
import com.miretia.nativev3.voucher.VoucherOperationPages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeRuntime {
    private final Context context;
    private final SecretBox box;
    public final SessionManager sessions;
    public final LegacyApiClient api;
    public final DashboardReads dashboard;
    public final PageDisplaySnapshots readPreviews;
    public final AuthenticationClient auth;
    public final NewImSocket im;
    public final NativeMessageNotifications notifications;
    public final TencentPushBridge cloudPush;
    public final LocalMediaCache mediaCache;
    /**
     * Opened lazily by messageCache() for the account named in cacheUid. Both fields are read and
     * written only under this object's lock, and the session listener resets them.
     */
    private AccountMessageCache messageCache;
    /**
     * Opened lazily by outbox() for the account in outboxUid. It follows the same locking and
     * reset rules as messageCache.
     */
    private AccountOutbox outbox;
    /**
     * An empty string means no outbox is open. outbox() compares this value with the current
     * session uid to decide whether to reopen.
     */
    private String outboxUid = "";
    private String cacheUid = "";
    public final LearningRepository learning;
    public final LearningOperationsRepository learningOperations;
    public final LearningMediaRepository learningMediaOperations;
    public final TaskCenterRepository tasks;
    public final LearningMediaProvider learningMedia;
    public final LegacyTradeTransport trade;
    public final LegacyPaymentTransport payment;
    public final QrRepository paymentQr;
    public final LegacyGroupTransport groupInvites;
    public final AvatarRepository avatars;
    public final RtcSessionController rtc;
    /**
     * This field is public and not final. The constructor assigns a NativeDetailPages near its
     * end, so code that runs earlier in the constructor sees null here.
     */
    public DetailPageFactory detailPages;
    public PaymentPages.QrPicker paymentQrPicker;
    public Supplier<Fragment> initialPageFactory;
    public final ChatMediaPrefetch chatMediaPrefetch;
    public final ConversationHistoryWarmup historyWarmup;
    private final LegacyLocalArchiveCoordinator legacyArchive;
    public final WaitingMessageSender waitingMessages;
    public final ChatMediaSends mediaSends;
    public final ExecutorService chatOpenDisk;
    public final ExecutorService chatPersistDisk;
    /**
     * Keys have the form "uid:kind:peerId". The map is touched only inside synchronized methods
     * and the session listener's synchronized block, so a plain HashMap is used.
     */
    private final Map<String, AccountHistoryVisibility> historyScopes;
    public final ExecutorService chatSendDisk;
    public final ExecutorService chatDisk;
    /**
     * The learning, learningOperations, learningMediaOperations, tasks and learningMedia services
     * all share this one-thread pool. Their background work therefore runs one task at a time, in
     * submission order.
     */
    private final ExecutorService learningDecode;

    /**
     * Starts as a NotConnected placeholder. The constructor replaces it with a
     * SupportHttpRepository only on the verified path.
     */
    public SupportRepository support = new SupportRepository.NotConnected();

    /**
     * Volatile so that other threads see the value the constructor set. This class only ever sets
     * the flag to true and never clears it.
     */
    private volatile boolean ordinaryGroupVerified;

    /**
     * Read on each call by the gate supplier given to QrMediaClient, together with
     * api.paymentWritesAvailable().
     */
    private volatile boolean paymentQrVerified;

    public void enableOrdinaryGroupsAfterVerification() {
        ordinaryGroupVerified = true;
    }

    public boolean ordinaryGroupsAvailable() {
        return ordinaryGroupVerified;
    }

    public void enablePaymentQrAfterVerification() {
        paymentQrVerified = true;
    }

    /**
     * The constructor registers clearForSessionChange on this broker as a session listener, so it
     * runs on every session change.
     */
    public final QrTicketBroker paymentQrBroker = new QrTicketBroker();

    /**
     * Uses a null client and null persistence. Because the client is null, the verification-gated
     * enables can run whenever NativeDistribution.supported() is true.
     */
    public NativeRuntime(Context context) {
        this(context, null);
    }

    /**
     * A non-null client fails every client == null check in the main constructor. All gated
     * enables are then skipped and cloudPush stays null.
     */
    public NativeRuntime(Context context, OkHttpClient client) {
        this(context, client, null);
    }

    /**
     * Services are built in dependency order: executors first, then sessions, then api, then the
     * components that take sessions and api. A null persistence gives a SessionManager backed by
     * the context; otherwise the supplied persistence is used.
     */
    public NativeRuntime(Context context, OkHttpClient client, SessionManager.Persistence persistence) {
        // Each disk pool has core size 0, a maximum of one thread, a 15-second keep-alive, a
        // bounded queue and AbortPolicy. Tasks run one at a time in FIFO order, and the thread
        // exits after 15 idle seconds. When the queue is full, execute throws
        // RejectedExecutionException. Here, with one task running and 8 queued, the tenth
        // submission is rejected.
        chatOpenDisk = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8), runnable -> {
            // Daemon threads do not keep the JVM from exiting.
            Thread thread = new Thread(runnable, "chat-open-history");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        chatPersistDisk = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), runnable -> {
            Thread thread = new Thread(runnable, "chat-history-persist");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        historyScopes = new HashMap<>();
        chatSendDisk = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64), runnable -> {
            Thread thread = new Thread(runnable, "chat-outgoing");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        chatDisk = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), runnable -> {
            Thread thread = new Thread(runnable, "chat-local-history");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        learningDecode = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(16), runnable -> {
            Thread owned = new Thread(runnable, "learning-owned-decode");
            owned.setDaemon(true);
            return owned;
        }, new ThreadPoolExecutor.AbortPolicy());
        // The application context is kept because this runtime outlives any single Activity; it
        // therefore holds no Activity reference.
        this.context = context.getApplicationContext();
        // One SecretBox instance is shared by sessions, mediaCache and every AccountMessageCache
        // and AccountOutbox this runtime opens.
        box = new SecretBox("com.miretia.reai3");
        sessions = persistence == null ? new SessionManager(this.context, box)
                : new SessionManager(box, persistence);
        mediaCache = new LocalMediaCache(this.context, box, sessions);
        // Posts each Runnable to a Handler on the main looper. Clients given this executor run
        // what they hand it on the main thread.
        Executor executor = new Handler(Looper.getMainLooper())::post;
        api = new LegacyApiClient(sessions, executor, client);
        dashboard = new DashboardReads(sessions, api);
        dashboard.attachStorage(this.context);
        readPreviews = new PageDisplaySnapshots(sessions);
        auth = new AuthenticationClient(api.socketClient(), sessions, executor);
        im = new NewImSocket(sessions, api.socketClient(), executor);
        // Constructed with the partly built runtime and not stored. At this point every field
        // assigned below this line is still null, so anything this constructor reads from the
        // runtime must be assigned above.
        new LegacySecureInvites(this);
        notifications = new NativeMessageNotifications(this.context, sessions, api, im);
        // Null when a client is injected or the distribution is unsupported, so callers of
        // cloudPush must check for null.
        cloudPush = client == null && NativeDistribution.supported()
                ? new TencentPushBridge(this.context, sessions, api, notifications)
                : null;
        if (client == null && NativeDistribution.supported()) {
            enableOrdinaryGroupsAfterVerification();
        }
        if (client == null && NativeDistribution.supported()) {
            api.enableMembershipReadsAfterVerification();
            api.enableAdvisorSettingsAfterVerification();
            api.enableAdvisorNodeAllocationAfterVerification();
            api.enableAdvisorNodeReviewTechnicalAfterVerification();
            api.enableAdvisorNodeReviewWritesAfterVerification();
            // The installed handler posts only while the captured session is still current. For a
            // stale capture nothing is sent and the callback is never invoked. The same pattern is
            // used for the other pages installed below.
            AdvisorNodeReviewPage.installAfterVerification((capture, op, params, callback) -> {
                if (sessions.current(capture)) {
                    api.post("api_advisor_node_review_v31.php", op, params, callback);
                }
            }, true);
            api.enableSynthesisClaimTechnicalAfterVerification();
            api.enableSynthesisClaimWritesAfterVerification();
            api.enableStoredPoolExitTechnicalAfterVerification();
            api.enableStoredPoolExitWritesAfterVerification();
            api.enableAdvisorNodeDismissTechnicalAfterVerification();
            api.enableAdvisorNodeDismissWritesAfterVerification();
            api.enableAdvisorNodeDismissMigrationAfterVerification();
            AdvisorNodeDismissPage.installAfterVerification((capture, op, params, callback) -> {
                if (sessions.current(capture)) {
                    api.post("api_advisor_node_dismiss_v31.php", op, params, callback);
                }
            }, true, true);
            api.enableHongStatsReadAfterVerification();
            // The request always uses the "own_hong_stats" operation with empty parameters.
            HongStatsPage.installAfterVerification((capture, callback) -> {
                if (sessions.current(capture)) {
                    api.post("api_hong_stats_read_v31.php", "own_hong_stats",
                            Collections.emptyMap(), callback);
                }
            });
            api.enableSpecialistConversionTechnicalAfterVerification();
            api.enableSpecialistConversionWritesAfterVerification();
            SpecialistConversionPage.installAfterVerification((capture, op, params, callback) -> {
                if (sessions.current(capture)) {
                    api.post("api_specialist_conversion_v31.php", op, params, callback);
                }
            }, true);
            api.enableOriginalPoolDepositTechnicalAfterVerification();
            api.enableOriginalPoolDepositWritesAfterVerification();
            api.enableNodeRatingTechnicalAfterVerification();
            api.enableNodeRatingWritesAfterVerification();
            OriginalPoolDepositPage.installAfterVerification((capture, op, params, callback) -> {
                if (sessions.current(capture)) {
                    api.post("api_original_pool_deposit_v31.php", op, params, callback);
                }
            }, true);
            api.enableLearningOperationsReadsAfterVerification();
            api.enableLearningOperationsWritesAfterVerification();
            api.enablePaymentQrRecoveryAfterVerification();
            enablePaymentQrAfterVerification();
        }
        if (client == null && NativeDistribution.supported()) {
            api.enableLegacyRightsReadsAfterVerification();
            api.enableHotdramaRightsReadsAfterVerification();
        }
        // The learning services are built after some learning enables and before others.
        // Availability is passed as method references, such as
        // api::learningOperationsWritesAvailable, rather than as values, so the repositories can
        // read the current state of those flags.
        learning = new LearningRepository(sessions, api, learningDecode, executor);
        learningOperations = new LearningOperationsRepository(
                sessions, api, learningDecode, executor,
                new LearningOperationStore(this.context), api::learningOperationsWritesAvailable);
        learningMediaOperations = new LearningMediaRepository(
                this.context, sessions, api, learningDecode, executor,
                api::learningUploadsAvailable, api::learningMediaWritesAvailable);
        // api::taskReadsAvailable is handed over before enableTaskReadsAfterVerification runs just
        // below. Passing a reference rather than a value lets the repository observe that later
        // enable.
        tasks = new TaskCenterRepository(
                sessions, api, learningDecode, executor, api::taskReadsAvailable);
        if (client == null && NativeDistribution.supported()) {
            api.enableTaskReadsAfterVerification();
            TaskClaimPages.enableAfterVerification();
            IdentityOperationPages.enableRealnameAfterVerification();
            IdentityOperationPages.enableAgreementAfterVerification();
            IdentityOperationPages.enableApplicationAfterVerification();
            OriginalLeadsPages.enableReadsAfterVerification();
            OriginalLeadsPages.enableWritesAfterVerification();
        }
        learningMedia = new LearningMediaProvider(this.context, sessions, learning,
                api.socketClient(), learningDecode, executor);
        if (client == null && NativeDistribution.supported()) {
            api.enableLearningReadsAfterVerification();
        }
        trade = new LegacyTradeTransport(this.context, sessions, api);
        payment = new LegacyPaymentTransport(this.context, sessions, api);
        // QrMediaClient's gate requires both paymentQrVerified and api.paymentWritesAvailable().
        // Payment writes are enabled further down, so the gate can only pass after the whole
        // verified path has run.
        QrMediaClient qrMedia = new QrMediaClient(sessions, api.socketClient(),
                executor, () -> paymentQrVerified && api.paymentWritesAvailable());
        // The QR repository gets its own single-thread executor as well as the main-thread
        // executor.
        paymentQr = new QrRepository(this.context, sessions, api, qrMedia,
                Executors.newSingleThreadExecutor(), executor);
        sessions.addListener(paymentQrBroker::clearForSessionChange);
        // This is the same condition used by every gated block. It is computed once here and also
        // passed into LegacyGroupTransport.
        boolean proofVerified = client == null && NativeDistribution.supported();
        groupInvites = new LegacyGroupTransport(this.context, sessions, api,
                proofVerified, api::groupInviteWritesAvailable);
        if (proofVerified) {
            api.enableGroupInviteReadsAfterVerification();
            api.enableGroupInviteWritesAfterVerification();
        }
        // Receives only whether the client is null; the distribution check is not applied here.
        FinancialNativeComposition.install(this, client == null);
        if (client == null && NativeDistribution.supported()) {
            api.enableTradeReadsAfterVerification();
            api.enableAffiliatePublicReadsAfterVerification();
        }
        if (client == null && NativeDistribution.supported()) api.enablePaymentReadsAfterVerification();
        if (client == null && NativeDistribution.supported()) api.enablePaymentWritesAfterVerification();
        avatars = new AvatarRepository(this.context, sessions, api, executor);
        if (client == null && NativeDistribution.supported()) {
            api.enableAccountReadsAfterVerification();
            api.enableAccountRecoveryAfterVerification();
            api.enableMerchantReadsAfterVerification();
            api.enableAdvisorReadsAfterVerification();
            api.enablePersonalReadsAfterVerification();
            api.enableAnnouncementReadsAfterVerification();
            api.enableMessageReadsAfterVerification();
            api.enableMessageHistoryAfterVerification();
            api.enableMessageStatesAfterVerification();
            api.enableFundsReadsAfterVerification();
            api.enableCashReadsAfterVerification();
            api.enableGroupReadsAfterVerification();
            api.enableCommerceReadsAfterVerification();
            // On the verified path, support becomes an HTTP-backed repository with management and
            // adoption enabled. Otherwise the NotConnected placeholder stays in place.
            SupportHttpRepository supportHttp = new SupportHttpRepository(
                    this.context, api.socketClient(), sessions, executor);
            supportHttp.enableManagementAfterVerification();
            supportHttp.enableAdoptionAfterVerification();
            support = supportHttp;
        }
        if (client == null && NativeDistribution.supported()) {
            // The factory lambda builds a ChatMediaUploadClient for each manager, HTTP client and
            // io triple, and enables it before returning it. Off the verified path, this method
            // does not install ImageSendBindings.
            ImageSendBindings.install(this, new ImageSendFactory((manager, http, io) -> {
                ChatMediaUploadClient upload = new ChatMediaUploadClient(manager, http, io);
                upload.enableAfterVerification();
                return upload;
            }));
        }
        rtc = new RtcSessionController(this.context, sessions,
                api.socketClient(), executor);
        // Reacts only to "credit_updated" pushes whose user_id matches the event uid, and only
        // when that uid is the current session's uid. Missing flags default to true, so absent
        // keys never end a call or a session.
        im.addPushObserver((eventUid, push) -> {
            if (!"credit_updated".equals(push.optString("type"))
                    || !eventUid.equals(push.optString("user_id"))) return;
            SessionManager.Capture current = sessions.capture();
            if (current == null || !current.stamp.uid.equals(eventUid)) return;
            JSONObject room = rtc.room();
            // normal is true when the active RTC room has a positive group_id and is either not in
            // "live" mode or is owned by this user. Example: in a live room owned by someone else,
            // posting_allowed=false with sending_allowed=true leaves the call running.
            boolean normal = room != null && room.optLong("group_id") > 0
                    && (!"live".equals(room.optString("mode"))
                    || eventUid.equals(room.optString("owner_uid")));
            if (!push.optBoolean("sending_allowed", true)
                    || (!push.optBoolean("posting_allowed", true) && normal)) {
                rtc.end();
            }
            if (!push.optBoolean("login_allowed", true)) {
                // Clears the session only if it is still the one captured above, so a session that
                // changed meanwhile is left alone.
                sessions.clearIfCurrent(current);
            }
        });
        detailPages = new NativeDetailPages();
        if (client == null && NativeDistribution.supported()) {
            rtc.enableAfterVerification();
            notifications.enableAfterVerification();
            api.enableMembershipPurchaseReadAfterVerification();
            api.enableOriginalWorksReadAfterVerified();
            api.enableOriginalDefaultAdvisorReadAfterVerified();
            api.enableAdvisorSmallNodesReadAfterVerified();
            api.enableMerchantCatalogReadsAfterVerification();
            api.enableMonthlyReadsAfterVerification();
            api.enableCertificateReadsAfterVerification();
            api.enableRegionMapReadAfterVerification();
            api.enableCommunityReadsAfterVerification();
            api.enableOriginalLegacyRightsReadAfterVerification();
            api.enableOriginalVoucherReadAfterVerification();
            api.enableOriginalLegacyRightsWriteAfterVerification();
            api.enableOriginalVoucherWriteAfterVerification();
            OriginalCrmPages.enableAfterVerification();
            LegacyRightsOperationPages.enableAfterVerification();
            VoucherOperationPages.enableAfterVerification();
            avatars.enableAfterVerification();
        }
        if (client == null && NativeDistribution.supported()) {
            ChatAvSendComposition.installAfterVerification(this, true, true);
        }
        if (client == null && NativeDistribution.supported()) {
            api.enableCommerceNativeReadsAfterVerification();
            api.enableCommerceCatalogWritesAfterVerification();
            api.enableCommerceImageUploadsAfterVerification();
        }
        if (client == null && NativeDistribution.supported()) {
            api.enableCommercePublicReadsAfterVerification();
        }
        // Receives the possibly null injected client.
        chatMediaPrefetch = new ChatMediaPrefetch(this, client);
        historyWarmup = new ConversationHistoryWarmup(this);
        // Runs on every session change under the same monitor as the synchronized accessors, so
        // teardown cannot interleave with lazy creation. Dropping scopes and resetting the uids
        // makes the next messageCache(), outbox() or historyVisibility() call open fresh objects
        // for the new account.
        sessions.addListener(() -> {
            synchronized (NativeRuntime.this) {
                historyScopes.clear();
                if (outbox != null) outbox.close();
                outbox = null;
                outboxUid = "";
                if (messageCache != null) messageCache.close();
                messageCache = null;
                cacheUid = "";
            }
        });
        // Shares the single chat-local-history thread with every other chatDisk task, so its work
        // queues behind theirs.
        legacyArchive = LegacyLocalArchiveCoordinator.attach(
                this.context, sessions, chatDisk);
        // These components take the runtime itself, so they are created last, after the fields
        // above are assigned.
        waitingMessages = new WaitingMessageSender(this);
        mediaSends = new ChatMediaSends(this);
    }

    /**
     * Uses the current capture. The overload below throws IllegalStateException when no session
     * exists.
     */
    public synchronized AccountHistoryVisibility historyVisibility(
            String kind, long peerId) throws Exception {
        return historyVisibility(sessions.capture(), kind, peerId);
    }

    public synchronized AccountHistoryVisibility historyVisibility(
            SessionManager.Capture session, String kind, long peerId) throws Exception {
        // A capture that is no longer current is rejected the same way as a missing one.
        if (session == null || !sessions.current(session)) {
            throw new IllegalStateException("Not authenticated");
        }
        // Example: uid "42", kind "group", peerId 7 gives the key "42:group:7". The instance is
        // reused until the session listener clears the map.
        String key = session.stamp.uid + ':' + kind + ':' + peerId;
        AccountHistoryVisibility visibility = historyScopes.get(key);
        if (visibility == null) {
            visibility = new AccountHistoryVisibility(context, session.stamp.uid, kind, peerId);
            historyScopes.put(key, visibility);
        }
        return visibility;
    }

    /**
     * Warms the conversation with an empty title.
     */
    public void warmConversation(String kind, long peerId) {
        historyWarmup.warm(kind, peerId, "");
    }

    public void warmConversation(String kind, long peerId, String title) {
        historyWarmup.warm(kind, peerId, title);
    }

    /**
     * Best-effort warm-up of three previews: "signin", "mall.catalog" and "mall.orders". Each one
     * runs only if beginWarm accepts it. A matching finishWarm is always called, either in the
     * callback's finally block or when the post throws. Results are remembered only for the
     * captured session and revision.
     */
    public void warmDiscovery() {
        SessionManager.Capture session = sessions.capture();
        if (session == null) return;
        // The revision is read once, so all three previews are tagged with the same revision even
        // if it changes while the requests are in flight.
        long revision = readPreviews.revision();
        if (readPreviews.beginWarm(session, "signin", revision)) {
            try {
                api.post("api_account_v3.php", "own_signin_status", Collections.emptyMap(),
                        result -> {
                            try {
                                if (result.status == LegacyApiClient.Status.SUCCESS) {
                                    readPreviews.remember(session, "signin",
                                            result.data, revision);
                                }
                            } finally {
                                readPreviews.finishWarm(session, "signin", revision);
                            }
                        });
            } catch (RuntimeException failed) {
                readPreviews.finishWarm(session, "signin", revision);
            }
        }
        boolean warmCatalog = readPreviews.beginWarm(session, "mall.catalog", revision);
        boolean warmOrders = readPreviews.beginWarm(session, "mall.orders", revision);
        if (!warmCatalog && !warmOrders) return;
        MallClient mall = new MallClient(this);
        // Counts the mall calls started: 2 when both are warmed, 1 when only one is. Each callback
        // decrements the count, and the callback that brings it to 0 closes the shared MallClient,
        // so the client stays open until both calls finish.
        AtomicInteger pending = new AtomicInteger((warmCatalog ? 1 : 0) + (warmOrders ? 1 : 0));
        if (warmCatalog) {
            mall.call("catalog", MallClient.object("manage", "0", "keyword", "",
                    "category", "", "offset", 0), (catalog, code, message, ok) -> {
                        try {
                            if (catalog != null) {
                                readPreviews.remember(session, "mall.catalog", catalog, revision);
                                JSONArray items = catalog.optJSONArray("items");
                                if (items != null) {
                                    // Preloads the first image of at most the first two items.
                                    // Five items preload items 0 and 1; one item preloads only
                                    // item 0. The supplier lets preload check whether the session
                                    // is still current.
                                    for (int i = 0; i < Math.min(2, items.length()); i++) {
                                        JSONObject item = items.optJSONObject(i);
                                        JSONArray images = item == null
                                                ? null : item.optJSONArray("images");
                                        if (images != null && images.length() > 0) {
                                            PublicArtworkView.preload(context, api.socketClient(),
                                                    images.optString(0), () -> sessions.current(session));
                                        }
                                    }
                                }
                            }
                        } finally {
                            readPreviews.finishWarm(session, "mall.catalog", revision);
                            if (pending.decrementAndGet() == 0) mall.close();
                        }
                    });
        }
        if (warmOrders) {
            mall.call("orders", MallClient.object("manage", "0", "before", "0"),
                    (orders, code, message, ok) -> {
                        try {
                            if (orders != null) {
                                readPreviews.remember(session, "mall.orders", orders, revision);
                            }
                        } finally {
                            readPreviews.finishWarm(session, "mall.orders", revision);
                            if (pending.decrementAndGet() == 0) mall.close();
                        }
                    });
        }
    }

    /**
     * Throws IllegalStateException when no session exists. If the current uid differs from
     * cacheUid, the old cache is closed and a new one is opened for the new uid. Otherwise the
     * same instance is returned to every caller.
     */
    public synchronized AccountMessageCache messageCache() {
        SessionManager.Capture session = sessions.capture();
        if (session == null) {
            throw new IllegalStateException("Not authenticated");
        }
        if (messageCache == null || !session.stamp.uid.equals(cacheUid)) {
            if (messageCache != null) messageCache.close();
            cacheUid = session.stamp.uid;
            messageCache = new AccountMessageCache(context, cacheUid, box);
        }
        return messageCache;
    }

    /**
     * Returns the application context captured in the constructor.
     */
    public Context storageContext() {
        return context;
    }

    /**
     * Works the same way as messageCache(): it throws without a session, and closes and reopens
     * the outbox when the current uid differs from outboxUid.
     */
    public synchronized AccountOutbox outbox() {
        SessionManager.Capture session = sessions.capture();
        if (session == null) throw new IllegalStateException("Not authenticated");
        if (outbox == null || !session.stamp.uid.equals(outboxUid)) {
            if (outbox != null) outbox.close();
            outboxUid = session.stamp.uid;
            outbox = new AccountOutbox(context, outboxUid, box);
        }
        return outbox;
    }
}
