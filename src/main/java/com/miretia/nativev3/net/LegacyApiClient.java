/*
 * Sends signed-in form POSTs to a fixed set of PHP endpoints and turns each outcome into a Result
 * handed to a Completion. The public post method walks an ordered chain of endpoint and action
 * tests against volatile gate flags, which the code in this class only ever sets to true. Each
 * test either rejects the call locally or passes it to request. request builds the form, puts the
 * session token in a bearer header or in the form, and enqueues the call on one of several OkHttp
 * clients whose dispatchers limit concurrency per kind of traffic. Its callbacks map transport
 * failures, status codes and JSON bodies to a Status, and deliver passes results to the completion
 * executor, tied to the session captured when the call started.
 */
package com.miretia.nativev3.net;

import com.miretia.nativev3.domain.AssetNames;
import com.miretia.nativev3.domain.MemberPasswordPolicy;
import com.miretia.nativev3.domain.NodeProjection;
import com.miretia.nativev3.domain.OrderExceptionPolicy;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.recycle.OriginalRecyclePolicyError;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.trade.TradeReleasePolicy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One instance holds one session manager, one completion executor and a set of OkHttp clients
 * derived from a common base. The gate flags below are mutable state shared by every thread that
 * calls post. They start false and each enable method switches one on for the rest of the
 * instance's life. Nothing here turns a flag off again, so opening a gate is one-way.
 */
public final class LegacyApiClient {
    /**
     * SUCCESS and REJECTED come from local gates or from parsed bodies. AUTH_EXPIRED comes from a
     * 401 or from expiry markers in the body. NETWORK_ERROR covers transport and non-2xx failures.
     * UNKNOWN_WRITE_RESULT replaces NETWORK_ERROR or MALFORMED_RESPONSE whenever
     * ReplayPolicy.unknownResultOnTransportFailure reports the endpoint and action as a write
     * whose effect cannot be known. MALFORMED_RESPONSE means the body could not be read or shaped.
     */
    public enum Status { SUCCESS, REJECTED, AUTH_EXPIRED, NETWORK_ERROR, UNKNOWN_WRITE_RESULT, MALFORMED_RESPONSE }

    /**
     * Immutable outcome of one call. data is null for every local rejection and every failure.
     * Only the final JSON path and two bearer 4xx cases can fill it, and even there it is null
     * when the body has no object under data. message and errorCode are never null on the server
     * paths, because missing keys default to empty strings.
     */
    public static final class Result {
        public final Status status;
        public final JSONObject data;
        public final String message;
        public final String errorCode;
        /** Server Date header response time in epoch milliseconds; zero means unavailable. */
        public final long responseDateMillis;

        /**
         * Used for local rejections and most failures. It sets errorCode to an empty string and,
         * through the next constructor, responseDateMillis to zero.
         */
        private Result(Status status, JSONObject data, String message) {
            this(status, data, message, "");
        }

        /**
         * Used when an error code is known but no Date header was read, so responseDateMillis
         * stays zero.
         */
        private Result(Status status, JSONObject data, String message, String errorCode) {
            this(status, data, message, errorCode, 0L);
        }

        /**
         * Only the final JSON branch of onResponse passes a real date here. Every other path
         * leaves zero, which the field's own comment defines as unavailable.
         */
        private Result(Status status, JSONObject data, String message, String errorCode, long responseDateMillis) {
            this.status = status;
            this.data = data;
            this.message = message;
            this.errorCode = errorCode;
            this.responseDateMillis = responseDateMillis;
        }

        /**
         * Prints only the status, so message, error code and data do not appear in logs or in
         * string concatenation.
         */
        @Override
        public String toString() { return "ApiResult[" + status + "]"; }
    }

    /**
     * Called at most once per post or postQuietRead that does not throw. It is not called at all
     * when the session changed before the result was ready. Most results arrive through deliver on
     * the completion executor. A few local rejections in post call it directly on the caller's
     * thread.
     */
    public interface Completion { void complete(Result result); }

    /**
     * Gives the capture taken at the start of each call. That same capture is later compared in
     * the callbacks and in deliver, so results from an earlier login are dropped and never reach a
     * newer one.
     */
    private final SessionManager sessions;
    /**
     * deliver runs every result it handles on this executor rather than on the OkHttp callback
     * thread, which also covers results rejected locally in post.
     */
    private final Executor completionExecutor;
    /**
     * Base client with automatic retries and redirects turned off and fixed connect and read
     * timeouts. Every other client is built from it with newBuilder, so all of them share its
     * connection pool. socketClient hands it out unchanged.
     */
    private final OkHttpClient http;
    /**
     * Four-slot dispatcher for message history, kept apart from general API calls so that a burst
     * of history reads cannot take their slots.
     */
    private final OkHttpClient historyHttp;
    /**
     * Default lane for requests made through post. It allows at most eight calls at once and four
     * per host. Extra calls wait in the queue.
     */
    private final OkHttpClient apiHttp;
    // Outgoing messages use their own two-slot lane, separate from
    // history and general API traffic.
    private final OkHttpClient sendHttp;
    /**
     * Uses historyHttp's four-slot dispatcher with a fixed 12 second call deadline. queryClient
     * moves a history action here when it counts as a replayable or verified read.
     */
    private final OkHttpClient historyReadHttp;
    // Primary group history read; its call deadline is capped at six seconds.
    private final OkHttpClient historyPrimaryHttp;
    /**
     * Shares apiHttp's eight-slot dispatcher but with a 12 second call deadline, so reads that
     * queryClient classifies as such give up before the 30 second default.
     */
    private final OkHttpClient apiReadHttp;
    /**
     * Carries only postQuietRead traffic. It keeps the 12 second read deadline on its own two-slot
     * dispatcher, so background status polling does not compete for the slots of any other lane.
     */
    private final OkHttpClient quietReadHttp;
    /**
     * Base gate for every trade command branch in post. tradeWritesVerified and
     * tradeRecoveryVerified count only when this flag is also set.
     */
    private volatile boolean tradeCommandsVerified;
    private volatile boolean tradeRecoveryVerified;
    /**
     * The flags that follow use a split scheme for the original pool deposit, node rating,
     * specialist conversion, synthesis claim and stored pool exit endpoints. The technical flag
     * opens quote. Technical together with writes opens commit. receipt and retire are sent
     * without any flag check.
     */
    private volatile boolean originalPoolDepositTechnicalVerified = false;
    private volatile boolean originalPoolDepositWritesVerified = false;
    private volatile boolean hongStatsReadVerified = false;
    private volatile boolean nodeRatingTechnicalVerified = false;
    private volatile boolean nodeRatingWritesVerified = false;
    private volatile boolean specialistConversionTechnicalVerified = false;
    private volatile boolean specialistConversionWritesVerified = false;
    private volatile boolean synthesisClaimTechnicalVerified = false;
    private volatile boolean synthesisClaimWritesVerified = false;
    private volatile boolean storedPoolExitTechnicalVerified = false;
    private volatile boolean storedPoolExitWritesVerified = false;
    public void enableOriginalPoolDepositTechnicalAfterVerification() {
        originalPoolDepositTechnicalVerified = true;
    }

    public void enableOriginalPoolDepositWritesAfterVerification() {
        originalPoolDepositWritesVerified = true;
    }

    /**
     * commit in post calls this method, while quote needs only the technical flag. Example: with
     * only the technical flag set, quote is sent and commit is rejected locally with no request
     * made.
     */
    public boolean originalPoolDepositWritesAvailable() {
        return originalPoolDepositTechnicalVerified && originalPoolDepositWritesVerified;
    }
    public void enableNodeRatingTechnicalAfterVerification() { nodeRatingTechnicalVerified = true; }
    public void enableNodeRatingWritesAfterVerification() { nodeRatingWritesVerified = true; }
    /**
     * Both node rating flags must be set for commit. quote checks the technical flag directly.
     */
    public boolean nodeRatingWritesAvailable() {
        return nodeRatingTechnicalVerified && nodeRatingWritesVerified;
    }
    /**
     * The only gate for the hong stats endpoint, which accepts no action other than
     * own_hong_stats.
     */
    public void enableHongStatsReadAfterVerification() { hongStatsReadVerified = true; }
    public void enableSpecialistConversionTechnicalAfterVerification() {
        specialistConversionTechnicalVerified = true;
    }
    public void enableSpecialistConversionWritesAfterVerification() {
        specialistConversionWritesVerified = true;
    }
    /**
     * Needed by commit on the specialist conversion endpoint. quote there checks the technical
     * flag on its own.
     */
    public boolean specialistConversionWritesAvailable() {
        return specialistConversionTechnicalVerified && specialistConversionWritesVerified;
    }
    public void enableSynthesisClaimTechnicalAfterVerification() {
        synthesisClaimTechnicalVerified = true;
    }
    public void enableSynthesisClaimWritesAfterVerification() {
        synthesisClaimWritesVerified = true;
    }
    /**
     * post picks between this and storedPoolExitWritesAvailable by endpoint, because the two
     * endpoints share one branch.
     */
    public boolean synthesisClaimWritesAvailable() {
        return synthesisClaimTechnicalVerified && synthesisClaimWritesVerified;
    }
    public void enableStoredPoolExitTechnicalAfterVerification() {
        storedPoolExitTechnicalVerified = true;
    }
    public void enableStoredPoolExitWritesAfterVerification() {
        storedPoolExitWritesVerified = true;
    }
    public boolean storedPoolExitWritesAvailable() {
        return storedPoolExitTechnicalVerified && storedPoolExitWritesVerified;
    }
    /**
     * One flag opens all four actions (quote, commit, receipt and retire) of the advisor settings
     * endpoint, unlike the split technical and writes pairs.
     */
    private volatile boolean advisorSettingsVerified;
    public void enableAdvisorSettingsAfterVerification() { advisorSettingsVerified = true; }
    /**
     * Single gate for all four actions of the advisor node management endpoint.
     */
    private volatile boolean advisorNodeAllocationVerified;
    public void enableAdvisorNodeAllocationAfterVerification() {
        advisorNodeAllocationVerified = true;
    }
    /**
     * The dismiss endpoint has three independent gates. quote needs technical. commit needs
     * technical plus writes. migration_resume needs only the migration flag. receipt, retire and
     * migration_status are sent without a check.
     */
    private volatile boolean advisorNodeDismissTechnicalVerified = false;
    private volatile boolean advisorNodeDismissWritesVerified = false;
    private volatile boolean advisorNodeDismissMigrationVerified = false;
    public void enableAdvisorNodeDismissTechnicalAfterVerification() {
        advisorNodeDismissTechnicalVerified = true;
    }
    public void enableAdvisorNodeDismissWritesAfterVerification() {
        advisorNodeDismissWritesVerified = true;
    }
    public void enableAdvisorNodeDismissMigrationAfterVerification() {
        advisorNodeDismissMigrationVerified = true;
    }
    public boolean advisorNodeDismissWritesAvailable() {
        return advisorNodeDismissTechnicalVerified && advisorNodeDismissWritesVerified;
    }
    /**
     * Does not depend on the technical flag, so migration_resume can be open while quote and
     * commit stay closed.
     */
    public boolean advisorNodeDismissMigrationAvailable() {
        return advisorNodeDismissMigrationVerified;
    }
    /**
     * Same split as the pool deposit pair, applied to the advisor node review endpoint.
     */
    private volatile boolean advisorNodeReviewTechnicalVerified = false;
    private volatile boolean advisorNodeReviewWritesVerified = false;
    public void enableAdvisorNodeReviewTechnicalAfterVerification() {
        advisorNodeReviewTechnicalVerified = true;
    }
    public void enableAdvisorNodeReviewWritesAfterVerification() {
        advisorNodeReviewWritesVerified = true;
    }
    public boolean advisorNodeReviewWritesAvailable() {
        return advisorNodeReviewTechnicalVerified && advisorNodeReviewWritesVerified;
    }
    /**
     * Opens only the two listed community actions. Unknown actions on that endpoint are rejected
     * whether or not this is set.
     */
    private volatile boolean communityReadVerified;
    public void enableCommunityReadsAfterVerification() { communityReadVerified = true; }
    /**
     * commerceNativeReadVerified is the base gate for api_commerce_v31.php: no action there is
     * sent without it. Catalog writes and asset writes each also need their own flag.
     */
    private volatile boolean commerceNativeReadVerified;
    private volatile boolean commerceCatalogWriteVerified;
    private volatile boolean commerceAssetWriteVerified;
    private volatile boolean commerceImageUploadVerified;
    /**
     * Each public read endpoint has one flag and accepts one action name. Rejections from those
     * endpoints also carry a fixed error code.
     */
    private volatile boolean commercePublicReadVerified;
    private volatile boolean affiliatePublicReadVerified;
    public void enableCommerceNativeReadsAfterVerification() {
        commerceNativeReadVerified = true;
    }
    public void enableCommerceCatalogWritesAfterVerification() {
        commerceCatalogWriteVerified = true;
    }
    public void enableCommerceAssetWritesAfterVerification() {
        commerceAssetWriteVerified = true;
    }
    public void enableCommerceImageUploadsAfterVerification() {
        commerceImageUploadVerified = true;
    }
    public void enableCommercePublicReadsAfterVerification() {
        commercePublicReadVerified = true;
    }
    public void enableAffiliatePublicReadsAfterVerification() {
        affiliatePublicReadVerified = true;
    }
    /**
     * Reports the base commerce flag alone. The two queries below combine it with a second flag.
     */
    public boolean commerceReadsAvailable() { return commerceNativeReadVerified; }
    public boolean commerceCatalogWritesAvailable() {
        return commerceNativeReadVerified && commerceCatalogWriteVerified;
    }
    /**
     * Requires both the image upload flag and the native read flag.
     */
    public boolean commerceUploadsAvailable() {
        return commerceImageUploadVerified && commerceNativeReadVerified;
    }
    /**
     * Opens only own_original_default_advisor on api_original_read_v31.php.
     */
    private volatile boolean defaultAdvisorReadVerified = false;
    public void enableOriginalDefaultAdvisorReadAfterVerified() {
        defaultAdvisorReadVerified = true;
    }
    /**
     * Opens only advisor_small_nodes_read on api_original_read_v31.php.
     */
    private volatile boolean advisorSmallNodesReadVerified = false;
    public void enableAdvisorSmallNodesReadAfterVerified() {
        advisorSmallNodesReadVerified = true;
    }
    /**
     * original_works_toggle needs both of these flags. original_works_read and
     * original_work_like_state need only the read flag.
     */
    private volatile boolean originalWorksReadVerified = false;
    private volatile boolean originalWorksLikeVerified = false;
    public void enableOriginalWorksReadAfterVerified() {
        originalWorksReadVerified = true;
    }
    public void enableOriginalWorksLikeAfterVerified() {
        originalWorksLikeVerified = true;
    }

    /**
     * Opens catalog_editor and catalog_receipt on api_merchant_v3.php. catalog_commit needs the
     * writes flag as well.
     */
    private volatile boolean merchantCatalogReadsVerified;
    private volatile boolean merchantCatalogWritesVerified;
    public void enableMerchantCatalogReadsAfterVerification() {
        merchantCatalogReadsVerified = true;
    }
    public void enableMerchantCatalogWritesAfterVerification() {
        merchantCatalogWritesVerified = true;
    }
    /**
     * Each legacy rights and voucher action on api_legacy_financial_v31.php checks its own flag.
     * The shared receipt action opens when either of the two read flags is set.
     */
    private volatile boolean originalLegacyRightsReadVerified;
    private volatile boolean originalLegacyRightsWriteVerified;
    private volatile boolean originalVoucherReadVerified;
    private volatile boolean originalVoucherWriteVerified;
    /**
     * Opens only public_original_region_map on api_account_v3.php.
     */
    private volatile boolean originalRegionMapReadVerified;
    /**
     * Opens only own_membership_purchase on api_account_v3.php.
     */
    private volatile boolean membershipPurchaseReadVerified;
    public void enableOriginalLegacyRightsReadAfterVerification() {
        originalLegacyRightsReadVerified = true;
    }
    public void enableOriginalLegacyRightsWriteAfterVerification() {
        originalLegacyRightsWriteVerified = true;
    }
    public void enableOriginalVoucherReadAfterVerification() {
        originalVoucherReadVerified = true;
    }
    public void enableOriginalVoucherWriteAfterVerification() {
        originalVoucherWriteVerified = true;
    }
    public void enableRegionMapReadAfterVerification() {
        originalRegionMapReadVerified = true;
    }
    public void enableMembershipPurchaseReadAfterVerification() {
        membershipPurchaseReadVerified = true;
    }
    /**
     * Every c2c lifecycle action needs the technical flag. commit also needs the write flag and
     * retire also needs the recovery flag. prepare and receipt need technical alone.
     */
    private volatile boolean c2cLifecycleTechnicalVerified;
    private volatile boolean c2cLifecycleWriteVerified;
    private volatile boolean c2cLifecycleRecoveryVerified;
    public void enableC2cLifecycleTechnicalAfterVerification() {
        c2cLifecycleTechnicalVerified = true;
    }
    public void enableC2cLifecycleWritesAfterVerification() {
        c2cLifecycleWriteVerified = true;
    }
    public void enableC2cLifecycleRecoveryAfterVerification() {
        c2cLifecycleRecoveryVerified = true;
    }
    /**
     * Same rule as the inline check post applies to c2c_lifecycle_commit.
     */
    public boolean c2cLifecycleWritesAvailable() {
        return c2cLifecycleTechnicalVerified && c2cLifecycleWriteVerified;
    }
    public boolean c2cLifecycleRecoveryAvailable() {
        return c2cLifecycleTechnicalVerified && c2cLifecycleRecoveryVerified;
    }
    /**
     * Same split as the c2c flags for the advisor_withdraw actions. open_orders and receipt need
     * only the technical flag.
     */
    private volatile boolean advisorWithdrawTechnicalVerified;
    private volatile boolean advisorWithdrawWriteVerified;
    private volatile boolean advisorWithdrawRecoveryVerified;
    public void enableAdvisorWithdrawTechnicalAfterVerification() {
        advisorWithdrawTechnicalVerified = true;
    }
    public void enableAdvisorWithdrawWritesAfterVerification() {
        advisorWithdrawWriteVerified = true;
    }
    public void enableAdvisorWithdrawRecoveryAfterVerification() {
        advisorWithdrawRecoveryVerified = true;
    }
    public boolean advisorWithdrawWritesAvailable() {
        return advisorWithdrawTechnicalVerified && advisorWithdrawWriteVerified;
    }
    public boolean advisorWithdrawRecoveryAvailable() {
        return advisorWithdrawTechnicalVerified && advisorWithdrawRecoveryVerified;
    }
    /**
     * From here on most flags gate action families on api_account_v3.php. The plain read flags
     * also let actions pass the final account_v3 check in post, where accountV3Verified opens
     * every account_v3 action that reaches that point.
     */
    private volatile boolean paymentQrRecoveryVerified;
    private volatile boolean withdrawApplicationTechnicalVerified;
    private volatile boolean withdrawApplicationWriteVerified;
    private volatile boolean withdrawApplicationRecoveryVerified;
    private volatile boolean cashApplicationTechnicalVerified;
    private volatile boolean cashApplicationWriteVerified;
    private volatile boolean cashApplicationRecoveryVerified;
    private volatile boolean fundsCancellationTechnicalVerified;
    private volatile boolean fundsCancellationWritesVerified;
    private volatile boolean fundsCancellationRecoveryVerified;
    private volatile boolean tradeReadsVerified;
    private volatile boolean tradeWritesVerified;
    private volatile boolean groupInviteReadsVerified;
    private volatile boolean groupInviteWritesVerified;
    private volatile boolean groupInviteReconcileVerified;
    private volatile boolean membershipReadsVerified;
    private volatile boolean hotdramaRightsReadsVerified;
    private volatile boolean legacyRightsReadsVerified;
    private volatile boolean taskReadsVerified;
    private volatile boolean learningUploadReadsVerified;
    private volatile boolean learningUploadWritesVerified;
    private volatile boolean learningMediaWritesVerified;
    private volatile boolean learningOperationsReadsVerified;
    private volatile boolean learningOperationsWritesVerified;
    private volatile boolean learningReadsVerified;
    private volatile boolean paymentReadsVerified;
    private volatile boolean paymentWritesVerified;
    /**
     * Not the same flag as commerceNativeReadVerified. This one lets actions that
     * VerifiedReadPolicy.commerce accepts pass the account_v3 check in post.
     */
    private volatile boolean commerceReadsVerified;
    private volatile boolean certificateReadsVerified;
    private volatile boolean groupReadsVerified;
    private volatile boolean cashReadsVerified;
    private volatile boolean monthlyReadsVerified;
    private volatile boolean fundsReadsVerified;
    /**
     * Lets own_avatar, avatar_commit and avatar_commit_receipt pass the account_v3 check.
     */
    private volatile boolean avatarVerified;
    private volatile boolean messageReadsVerified;
    private volatile boolean messageStatesVerified;
    private volatile boolean messageHistoryVerified;
    private volatile boolean accountReadsVerified;
    private volatile boolean announcementReadsVerified;
    private volatile boolean personalReadsVerified;
    private volatile boolean advisorReadsVerified;
    /**
     * Opens any account_v3 action that reaches the final check in post. It also opens the two
     * recovery word actions, which accept either this flag or accountRecoveryVerified.
     */
    private volatile boolean accountV3Verified;
    private volatile boolean accountRecoveryVerified;
    private volatile boolean merchantReadsVerified;
    /**
     * Only gate for api_shop.php. Once it is set, every action on that endpoint is sent with no
     * action check.
     */
    private volatile boolean merchantVerified;
    /**
     * Opens every api_merchant_v3.php action that reaches the final merchant check. The three
     * catalog actions are handled earlier by their own flags and never reach it.
     */
    private volatile boolean merchantV3Verified;
    public void enableWithdrawApplicationRecoveryAfterVerification() {
        withdrawApplicationRecoveryVerified = true;
    }
    /**
     * Used by post for withdraw_application_retire, which needs both the technical and the
     * recovery flag.
     */
    public boolean withdrawApplicationRecoveryAvailable() {
        return withdrawApplicationTechnicalVerified && withdrawApplicationRecoveryVerified;
    }
    public void enableFundsCancellationRecoveryAfterVerification() {
        fundsCancellationRecoveryVerified = true;
    }
    public boolean fundsCancellationRecoveryAvailable() {
        return fundsCancellationTechnicalVerified && fundsCancellationRecoveryVerified;
    }
    public void enableCashApplicationRecoveryAfterVerification() {
        cashApplicationRecoveryVerified = true;
    }
    public boolean cashApplicationRecoveryAvailable() {
        return cashApplicationTechnicalVerified && cashApplicationRecoveryVerified;
    }
    public void enableWithdrawApplicationTechnicalAfterVerification() {
        withdrawApplicationTechnicalVerified = true;
    }
    public void enableWithdrawApplicationWritesAfterVerification() {
        withdrawApplicationWriteVerified = true;
    }
    public boolean withdrawApplicationWritesAvailable() {
        return withdrawApplicationTechnicalVerified && withdrawApplicationWriteVerified;
    }
    public void enableCashApplicationTechnicalAfterVerification() {
        cashApplicationTechnicalVerified = true;
    }
    public void enableCashApplicationWritesAfterVerification() {
        cashApplicationWriteVerified = true;
    }
    public boolean cashApplicationWritesAvailable() {
        return cashApplicationTechnicalVerified && cashApplicationWriteVerified;
    }
    public void enableFundsCancellationTechnicalAfterVerification() {
        fundsCancellationTechnicalVerified = true;
    }
    public void enableFundsCancellationWritesAfterVerification() {
        fundsCancellationWritesVerified = true;
    }
    public boolean fundsCancellationWritesAvailable() {
        return fundsCancellationTechnicalVerified && fundsCancellationWritesVerified;
    }
    public void enableGroupInviteReadsAfterVerification() {
        groupInviteReadsVerified = true;
    }
    public void enableGroupInviteWritesAfterVerification() {
        groupInviteWritesVerified = true;
    }
    public void enableGroupInviteReconcileAfterVerification() {
        groupInviteReconcileVerified = true;
    }
    /**
     * Reports the writes flag alone. post decides per action whether the read, write or reconcile
     * flag applies.
     */
    public boolean groupInviteWritesAvailable() {
        return groupInviteWritesVerified;
    }
    public void enableTradeCommandsAfterVerification() { tradeCommandsVerified = true; }
    public void enableTradeRecoveryAfterVerification() { tradeRecoveryVerified = true; }
    /**
     * A retire trade action needs the command flag plus the recovery flag. post makes the same
     * check inline.
     */
    public boolean tradeRecoveryAvailable() {
        return tradeCommandsVerified && tradeRecoveryVerified;
    }
    public void enableTradeReadsAfterVerification() { tradeReadsVerified = true; }
    public void enableTradeWritesAfterVerification() { tradeWritesVerified = true; }
    /**
     * Matches the write rule in post: trade commit, execute and cancel actions need the command
     * flag and the writes flag.
     */
    public boolean tradeWritesAvailable() {
        return tradeCommandsVerified && tradeWritesVerified;
    }
    public void enableMembershipReadsAfterVerification() { membershipReadsVerified = true; }
    public boolean hotdramaRightsReadsAvailable() { return hotdramaRightsReadsVerified; }
    public void enableHotdramaRightsReadsAfterVerification() {
        hotdramaRightsReadsVerified = true;
    }
    public boolean legacyRightsReadsAvailable() { return legacyRightsReadsVerified; }
    public void enableLegacyRightsReadsAfterVerification() {
        legacyRightsReadsVerified = true;
    }
    public boolean taskReadsAvailable() { return taskReadsVerified; }
    public void enableTaskReadsAfterVerification() { taskReadsVerified = true; }
    public void enableLearningUploadReadsAfterVerification() {
        learningUploadReadsVerified = true;
    }
    public void enableLearningUploadsAfterVerification() {
        learningUploadWritesVerified = true;
    }
    public void enableLearningMediaWritesAfterVerification() {
        learningMediaWritesVerified = true;
    }
    /**
     * Reports only the upload writes flag.
     */
    public boolean learningUploadsAvailable() {
        return learningUploadWritesVerified;
    }
    public boolean learningMediaWritesAvailable() {
        return learningMediaWritesVerified;
    }
    public void enableLearningOperationsReadsAfterVerification() {
        learningOperationsReadsVerified = true;
    }
    public void enableLearningOperationsWritesAfterVerification() {
        learningOperationsWritesVerified = true;
    }
    public boolean learningOperationsWritesAvailable() {
        return learningOperationsWritesVerified;
    }
    public boolean learningReadsAvailable() { return learningReadsVerified; }
    public void enableLearningReadsAfterVerification() {
        learningReadsVerified = true;
    }
    public boolean paymentQrRecoveryAvailable() { return paymentQrRecoveryVerified; }
    public void enablePaymentQrRecoveryAfterVerification() {
        paymentQrRecoveryVerified = true;
    }
    public void enablePaymentReadsAfterVerification() { paymentReadsVerified = true; }
    public boolean paymentWritesAvailable() { return paymentWritesVerified; }
    public void enablePaymentWritesAfterVerification() { paymentWritesVerified = true; }
    public void enableCommerceReadsAfterVerification() {
        commerceReadsVerified = true;
    }
    public void enableCertificateReadsAfterVerification() {
        certificateReadsVerified = true;
    }
    public void enableGroupReadsAfterVerification() { groupReadsVerified = true; }
    public void enableCashReadsAfterVerification() { cashReadsVerified = true; }
    public void enableMonthlyReadsAfterVerification() { monthlyReadsVerified = true; }
    public void enableFundsReadsAfterVerification() { fundsReadsVerified = true; }
    public void enableAvatarAfterVerification() { avatarVerified = true; }
    public void enableMessageReadsAfterVerification() { messageReadsVerified = true; }
    public boolean messageStatesAvailable() { return messageStatesVerified; }
    public void enableMessageStatesAfterVerification() { messageStatesVerified = true; }
    public void enableMessageHistoryAfterVerification() { messageHistoryVerified = true; }
    public void enableAnnouncementReadsAfterVerification() {
        announcementReadsVerified = true;
    }
    public void enablePersonalReadsAfterVerification() { personalReadsVerified = true; }
    public void enableAdvisorReadsAfterVerification() { advisorReadsVerified = true; }
    public void enableAccountReadsAfterVerification() { accountReadsVerified = true; }
    public void enableMerchantReadsAfterVerification() { merchantReadsVerified = true; }
    public void enableAccountV3AfterVerification() { accountV3Verified = true; }
    public void enableAccountRecoveryAfterVerification() {
        accountRecoveryVerified = true;
    }
    public void enableMerchantAfterVerification() { merchantVerified = true; }
    public void enableMerchantV3AfterVerification() { merchantV3Verified = true; }

    /**
     * Starts from a fresh OkHttpClient builder with no base settings.
     */
    public LegacyApiClient(SessionManager sessions, Executor completionExecutor) {
        this(sessions, completionExecutor, null);
    }

    /**
     * Derives every lane from one configured builder. Clients made with newBuilder share the base
     * connection pool and differ here only in dispatcher and call deadline.
     */
    public LegacyApiClient(SessionManager sessions, Executor completionExecutor, OkHttpClient base) {
        this.sessions = sessions;
        this.completionExecutor = completionExecutor;
        // A supplied base keeps its interceptors, pool and other settings. Only the options set in
        // the chain below replace its values.
        OkHttpClient.Builder builder = base == null ? new OkHttpClient.Builder() : base.newBuilder();
        // Turning off retries sends every transport failure to onFailure, where ReplayPolicy alone
        // decides on a resend. Without redirects a 3xx reaches onResponse as an unsuccessful
        // response. The call deadline keeps a shorter positive base value. Examples: a base
        // deadline of 20000 ms gives 20000, 45000 gives 30000, and 0 (no deadline) or no base
        // gives 30000.
        http = builder
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .callTimeout(base == null || base.callTimeoutMillis() <= 0
                        ? 30000L
                        : Math.min(30000,
                                base.callTimeoutMillis()), TimeUnit.MILLISECONDS)
                .build();
        // Queued history calls beyond four wait here instead of failing.
        Dispatcher history = new Dispatcher();
        history.setMaxRequests(4);
        history.setMaxRequestsPerHost(4);
        historyHttp = http.newBuilder().dispatcher(history).build();
        // General API traffic is more concurrent than history, but still bounded.
        Dispatcher api = new Dispatcher();
        // Calls beyond eight in total, or beyond four to one host, wait in this dispatcher's
        // queue.
        api.setMaxRequests(8);
        api.setMaxRequestsPerHost(4);
        apiHttp = http.newBuilder().dispatcher(api).build();
        // Sending has its own two-slot lane.
        Dispatcher send = new Dispatcher();
        // Both limits are two, so at most two message sends are in flight at once, whatever the
        // host.
        send.setMaxRequests(2);
        send.setMaxRequestsPerHost(2);
        sendHttp = http.newBuilder().dispatcher(send).build();
        // Unlike the primary lane, this 12 second deadline is fixed and ignores the base deadline.
        // A base deadline of 5000 ms therefore does not shorten it.
        historyReadHttp = historyHttp.newBuilder()
                .callTimeout(12L, TimeUnit.SECONDS)
                .build();
        // Same rule as the base deadline, with a 6000 ms ceiling. A base of 4000 gives 4000. A
        // base of 0, or no base, gives 6000.
        historyPrimaryHttp = historyHttp.newBuilder()
                .callTimeout(base == null || base.callTimeoutMillis() <= 0
                        ? 6000L
                        : Math.min(6000,
                                base.callTimeoutMillis()), TimeUnit.MILLISECONDS)
                .build();
        // Stays on the api dispatcher, so read calls and other general calls share the same eight
        // slots.
        apiReadHttp = apiHttp.newBuilder()
                .callTimeout(12L, TimeUnit.SECONDS)
                .build();
        // Separate from every other dispatcher, so quiet status reads neither wait for nor hold up
        // user-facing calls.
        Dispatcher quietDispatcher = new Dispatcher();
        quietDispatcher.setMaxRequests(2);
        quietDispatcher.setMaxRequestsPerHost(2);
        // Built from apiReadHttp, so it inherits the 12 second deadline before its dispatcher is
        // replaced.
        quietReadHttp = apiReadHttp.newBuilder()
                .dispatcher(quietDispatcher)
                .build();
    }

    /** Shared base client. */
    public OkHttpClient socketClient() { return http; }

    /**
     * Posts an action to an endpoint once the verification gate for that
     * endpoint and action is open; otherwise the request is rejected locally.
     */
    public void post(String relativePath, String action, Map<String, String> body,
                     Completion completion) {
        // Captured once and passed down, so every later check, callback and delivery refers to the
        // session that was current when post was called. With no session it throws on the caller's
        // thread and nothing is sent.
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
        // Branch order matters all through post. The first endpoint and action test that matches
        // decides the outcome and returns, so moving a branch can change which gate applies.
        // Unknown live membership actions throw to the caller instead of producing a Result.
        if (relativePath.equals("api_live_membership_v1.php")) {
            if (!java.util.Arrays.asList("status", "purchase", "receipt").contains(action)) {
                throw new IllegalArgumentException("Unknown live membership action");
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Checked before the trade release and region tests, so these two account_v3 actions are
        // governed only by the rules inside this branch.
        if ("api_account_v3.php".equals(relativePath)
                && ("recovery_words".equals(action) || "generate_recovery_words".equals(action))) {
            boolean regenerate = "generate_recovery_words".equals(action);
            String password = body.get("password");
            String requestId = body.get("client_request_id");
            // Either flag opens both recovery word actions. With neither set, the call is rejected
            // before the body is examined.
            if (!accountRecoveryVerified && !accountV3Verified) {
                deliver(owner,
                        new Result(Status.REJECTED, null, "助记词密码验证服务暂不可用"),
                        completion);
                return;
            }
            // recovery_words must carry exactly one entry, the password. generate_recovery_words
            // must carry exactly two, the password and a client_request_id of 16 to 80 letters,
            // digits, underscores or hyphens. The password must be non-empty and at most 1024
            // UTF-8 bytes. Example: a one-entry body keyed other than password has a null password
            // and is rejected.
            if (body.size() != (regenerate ? 2 : 1)
                    || password == null
                    || password.isEmpty()
                    || password.getBytes(StandardCharsets.UTF_8).length > 1024
                    || (regenerate
                            && (requestId == null
                                    || !requestId.matches("[A-Za-z0-9_-]{16,80}")))) {
                deliver(owner,
                        new Result(Status.REJECTED, null, "请填写本人当前登录密码后重试"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Unknown card swap actions throw like the live membership ones. Known actions are sent
        // with no flag check.
        if (relativePath.equals("api_card_swap_v1.php")) {
            if (!java.util.Arrays.asList("config", "list", "detail", "quote", "mine",
                    "publish", "accept", "cancel", "receipt").contains(action)) {
                throw new IllegalArgumentException("Unknown card swap action");
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // TradeReleasePolicy is consulted before any trade gate. An action it vetoes is rejected
        // even when every trade flag is set.
        if ((relativePath.equals("api_account_v3.php")
                || relativePath.equals("api_quick_trade_v31.php"))
                && TradeReleasePolicy.rejectsNewCommand(action)) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "兑换市场暂未开放，可查看历史委托、成交及原编号结果"), completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && RegionReadPolicy.known(action)) {
            // A region action that RegionReadPolicy knows but does not count as a read is always
            // rejected locally. Reads also need accountReadsVerified and must pass the field check
            // on the body.
            if (!RegionReadPolicy.read(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "区域预留、报价与办理暂未开放，未提交业务或资产变动"), completion);
                return;
            }
            if (!accountReadsVerified || !RegionReadPolicy.fields(action, body)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "本人区域查询尚未接通或读取字段不符，未发送修改"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The super node endpoint has no verification flag. Access depends on the operator test
        // for the current uid and on exact body shapes.
        if (relativePath.equals("api_super_node.php")) {
            boolean search = action.equals("super_search_member");
            boolean reset = action.equals("reset_user_password");
            boolean operator = MemberPasswordPolicy.operator(owner.stamp.uid);
            // valid holds only for super_search_member or reset_user_password sent by an operator
            // uid, each with an exact key set. Search takes search_type equal to uid plus a
            // keyword that passes MemberPasswordPolicy.target. Reset takes target_id, new_password
            // and a non-null note of at most 180 UTF-16 units. Any other action, or an extra key,
            // leaves valid false.
            boolean valid = search
                    ? operator
                            && body.keySet().equals(new HashSet<>(
                                    Arrays.asList("search_type", "keyword")))
                            && "uid".equals(body.get("search_type"))
                            && MemberPasswordPolicy.target(body.get("keyword"))
                    : (reset
                            && operator
                            && body.keySet().equals(new HashSet<>(
                                    Arrays.asList("target_id", "new_password", "note")))
                            && MemberPasswordPolicy.target(body.get("target_id"))
                            && MemberPasswordPolicy.password(body.get("new_password"))
                            && body.get("note") != null
                            && body.get("note").length() <= 180);
            if (!valid) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "仅原超级管理员可按原权限核对会员及重置密码。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Unknown actions are rejected through deliver here, unlike the throwing branches above.
        if (relativePath.equals("api_original_pool_deposit_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire")
                    .contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原池放入操作。"), completion);
                return;
            }
            // Only quote and commit are gated. receipt and retire are sent with no flag check.
            if ((action.equals("quote") && !originalPoolDepositTechnicalVerified)
                    || (action.equals("commit")
                            && !originalPoolDepositWritesAvailable())) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原池放入尚未完成验收，未提交资产变动。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Same four actions and the same quote and commit rule as the pool deposit branch, using
        // the node rating flags.
        if (relativePath.equals("api_node_rating_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原订单评价操作。"), completion);
                return;
            }
            if ((action.equals("quote") && !nodeRatingTechnicalVerified)
                    || (action.equals("commit") && !nodeRatingWritesAvailable())) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原订单评价尚未完成验收。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // A single flag and a single accepted action. Every other action is rejected with the same
        // message.
        if (relativePath.equals("api_hong_stats_read_v31.php")) {
            if (!hongStatsReadVerified || !action.equals("own_hong_stats")) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原特权卡指数只读查询尚未完成验收。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Same four-action scheme. Its rejection message states that nothing was deducted or
        // credited.
        if (relativePath.equals("api_specialist_conversion_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原专员结算转换。"), completion);
                return;
            }
            if ((action.equals("quote") && !specialistConversionTechnicalVerified)
                    || (action.equals("commit")
                            && !specialistConversionWritesAvailable())) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原专员结算转换尚未完成验收，未扣通用卡或增加余额。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The two endpoints share one action list and one message. synthesis selects which pair of
        // flags applies.
        if (relativePath.equals("api_synthesis_claim_v31.php")
                || relativePath.equals("api_stored_pool_exit_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原存量操作。"), completion);
                return;
            }
            // Example: commit on api_stored_pool_exit_v31.php checks storedPoolExitWritesAvailable
            // and ignores the synthesis flags entirely.
            boolean synthesis = relativePath.equals("api_synthesis_claim_v31.php");
            boolean technical = synthesis
                    ? synthesisClaimTechnicalVerified
                    : storedPoolExitTechnicalVerified;
            boolean writes = synthesis
                    ? synthesisClaimWritesAvailable()
                    : storedPoolExitWritesAvailable();
            if ((action.equals("quote") && !technical)
                    || (action.equals("commit") && !writes)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原存量操作尚未完成验收，未提交资产变动。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_advisor_node_dismiss_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire",
                    "migration_status", "migration_resume").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原下挂解除操作。"), completion);
                return;
            }
            // migration_status does not appear in these tests, so it is always sent once the
            // action list check passes.
            if ((action.equals("quote") && !advisorNodeDismissTechnicalVerified)
                    || (action.equals("commit") && !advisorNodeDismissWritesAvailable())
                    || (action.equals("migration_resume")
                            && !advisorNodeDismissMigrationAvailable())) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原解除或迁移接续尚未开放，请保留原编号查询。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_advisor_node_review_v31.php")) {
            if (!Arrays.asList("quote", "commit", "receipt", "retire").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "不支持此原下挂申请审核操作。"), completion);
                return;
            }
            if ((action.equals("quote") && !advisorNodeReviewTechnicalVerified)
                    || (action.equals("commit") && !advisorNodeReviewWritesAvailable())) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原下挂申请审核尚未完成验收，未提交审核或退款。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The flag and the action list share one rejection message, so the caller cannot tell
        // which of them failed.
        if (relativePath.equals("api_advisor_node_management_v31.php")) {
            if (!advisorNodeAllocationVerified
                    || !Arrays.asList("quote", "commit", "receipt", "retire").contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原下挂顾问储备拨付尚未完成验收，未发送拨付。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_advisor_settings_v31.php")) {
            if (!advisorSettingsVerified
                    || !Arrays.asList("quote", "commit", "receipt", "retire")
                            .contains(action)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "顾问营业保存服务尚未完成验收，未发送配置。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // This rejection calls completion directly on the calling thread and skips deliver's
        // executor hop and session check. Several legacy financial, original read and region map
        // rejections below do the same.
        if (relativePath.equals("api_community_read_v31.php")) {
            if (!communityReadVerified
                    || !java.util.Arrays.asList("original_community_catalog",
                    "own_original_community_orders").contains(action)) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原社群查询尚未验收或不支持此操作"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Filters unknown actions for this endpoint before the per-action branches below. Known
        // actions skip this and reach their own gate.
        if (relativePath.equals("api_legacy_financial_v31.php")
                && !java.util.Arrays.asList("own_original_legacy_rights_quote",
                "own_original_voucher_operation",
                "own_original_financial_receipt", "original_legacy_rights_write",
                "original_voucher_operation_write")
                .contains(action)) {
            completion.complete(new Result(Status.REJECTED, null, "不支持此原权益操作"));
            return;
        }
        // Same filter for api_original_read_v31.php. Its five known actions are then split across
        // the three branches that follow.
        if (relativePath.equals("api_original_read_v31.php")
                && !java.util.Arrays.asList("original_works_read",
                "original_work_like_state", "advisor_small_nodes_read",
                "own_original_default_advisor", "original_works_toggle")
                .contains(action)) {
            completion.complete(new Result(Status.REJECTED, null, "不支持此原查询操作"));
            return;
        }
        if (relativePath.equals("api_original_read_v31.php")
                && action.equals("own_original_default_advisor")) {
            if (!defaultAdvisorReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "本人原顾问查询尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_original_read_v31.php")
                && action.equals("advisor_small_nodes_read")) {
            if (!advisorSmallNodesReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "本人下挂节点查询尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Example: original_works_toggle with only originalWorksReadVerified set is rejected.
        // original_works_read with the same flags is sent.
        if (relativePath.equals("api_original_read_v31.php")
                && java.util.Arrays.asList("original_works_read",
                "original_work_like_state", "original_works_toggle").contains(action)) {
            if (!originalWorksReadVerified
                    || (action.equals("original_works_toggle")
                            && !originalWorksLikeVerified)) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原作品查询或点赞尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("public_original_region_map")) {
            if (!originalRegionMapReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "公开原区域查询尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_legacy_financial_v31.php")
                && action.equals("own_original_voucher_operation")) {
            if (!originalVoucherReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原购物券操作读取尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_legacy_financial_v31.php")
                && action.equals("original_voucher_operation_write")) {
            if (!originalVoucherWriteVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原购物券本人操作尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Opens when either the legacy rights read flag or the voucher read flag is set.
        if (relativePath.equals("api_legacy_financial_v31.php")
                && action.equals("own_original_financial_receipt")) {
            if (!originalLegacyRightsReadVerified && !originalVoucherReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "本人原请求回执尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_legacy_financial_v31.php")
                && action.equals("own_original_legacy_rights_quote")) {
            if (!originalLegacyRightsReadVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原权益只读核对尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_legacy_financial_v31.php")
                && action.equals("original_legacy_rights_write")) {
            if (!originalLegacyRightsWriteVerified) {
                completion.complete(new Result(Status.REJECTED, null,
                        "原权益本人操作尚未验收"));
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("own_membership_purchase")) {
            if (!membershipPurchaseReadVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原订阅订单核对尚未完成验收，当前没有创建或付款。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Prepare and receipt need only the technical flag, commit adds the write flag and retire
        // adds the recovery flag. All four share one rejection message.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("c2c_lifecycle_prepare",
                        "c2c_lifecycle_commit",
                        "c2c_lifecycle_receipt",
                        "c2c_lifecycle_retire").contains(action)) {
            if (!c2cLifecycleTechnicalVerified
                    || (action.equals("c2c_lifecycle_commit")
                            && !c2cLifecycleWriteVerified)
                    || (action.equals("c2c_lifecycle_retire")
                            && !c2cLifecycleRecoveryVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原出入金链尚未完成验收，当前未发送本次操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Same structure for the advisor withdraw chain. advisor_withdraw_open_orders and the
        // receipt need only the technical flag.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("advisor_withdraw_prepare",
                        "advisor_withdraw_commit",
                        "advisor_withdraw_receipt",
                        "advisor_withdraw_retire",
                        "advisor_withdraw_open_orders").contains(action)) {
            if (!advisorWithdrawTechnicalVerified
                    || (action.equals("advisor_withdraw_commit")
                            && !advisorWithdrawWriteVerified)
                    || (action.equals("advisor_withdraw_retire")
                            && !advisorWithdrawRecoveryVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原顾问处理链尚未完成验收，当前未发送本次操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The three retire actions are matched before their prepare, commit and receipt families.
        // Each needs both its technical flag and its recovery flag.
        if (relativePath.equals("api_account_v3.php")
                && action.equals("cash_application_retire")) {
            if (!cashApplicationRecoveryAvailable()) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原编号关闭链路尚未完成验收，当前未发送关闭操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("funds_withdraw_cancel_retire")) {
            if (!fundsCancellationRecoveryAvailable()) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原编号关闭链路尚未完成验收，当前未发送关闭操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("withdraw_application_retire")) {
            if (!withdrawApplicationRecoveryAvailable()) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原编号关闭链路尚未完成验收，当前未发送关闭操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // prepare and receipt need the technical flag. commit also needs the write flag.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("withdraw_application_prepare",
                        "withdraw_application_commit",
                        "withdraw_application_receipt").contains(action)) {
            if (!withdrawApplicationTechnicalVerified
                    || (action.equals("withdraw_application_commit")
                            && !withdrawApplicationWriteVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原回收申请链路尚未完成验收，当前未冻结或创建原单。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && (action.equals("cash_application_prepare")
                        || action.equals("cash_application_commit")
                        || action.equals("cash_application_receipt"))) {
            if (!cashApplicationTechnicalVerified
                    || (action.equals("cash_application_commit")
                            && !cashApplicationWriteVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原提现申请链路尚未完成验收，当前未发送申请。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Same prepare, commit and receipt rule for the funds withdraw cancellation chain.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("funds_withdraw_cancel_prepare",
                        "funds_withdraw_cancel_commit",
                        "funds_withdraw_cancel_receipt").contains(action)) {
            if (!fundsCancellationTechnicalVerified
                    || (action.equals("funds_withdraw_cancel_commit")
                            && !fundsCancellationWritesVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "本人原回收撤销尚未完成链路验收，当前未发送资产操作。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("own_membership_status")) {
            if (!membershipReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "已有会员资格服务尚未完成链路验收，请稍后重试。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("own_hotdrama_rights")) {
            if (!hotdramaRightsReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "热剧本人记录服务尚未完成链路验收，请稍后重试。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // No verification flag applies here. AddressRequestPolicy checks the action and body
        // against the signed-in uid instead.
        if (relativePath.equals("api_account_v3.php")
                && AddressRequestPolicy.supports(action)) {
            if (!AddressRequestPolicy.allows(action, body, owner.stamp.uid)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "地址请求与当前账号资料不符，请重新读取。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && VerifiedReadPolicy.legacyRights(action)) {
            if (!legacyRightsReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "本人历史记录服务尚未完成链路验收，请稍后重试。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && VerifiedReadPolicy.tasks(action)) {
            if (!taskReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "任务只读服务尚未完成链路验收，未领取或补完成。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Six learning upload actions share this branch and its rejection message.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("own_learning_upload_capability",
                        "own_learning_upload_receipt",
                        "own_learning_upload_library",
                        "cancel_learning_upload",
                        "commit_learning_media_command",
                        "cancel_learning_media_command").contains(action)) {
            // Only commit_learning_media_command needs the media writes flag. The other five, both
            // cancel actions included, need only the upload reads flag.
            if (!learningUploadReadsVerified
                    || (action.equals("commit_learning_media_command")
                            && !learningMediaWritesVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "课程文件服务尚未完成链路验收。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("own_learning_editor",
                        "own_learning_command_receipt",
                        "commit_learning_command",
                        "cancel_learning_command").contains(action)) {
            // commit_learning_command needs the operations writes flag. The editor, receipt and
            // cancel actions need only the operations reads flag.
            if (!learningOperationsReadsVerified
                    || (action.equals("commit_learning_command")
                            && !learningOperationsWritesVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "课程维护尚未完成链路验收，请稍后重试。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && VerifiedReadPolicy.learning(action)) {
            if (!learningReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原学习资料服务尚未完成链路验收，当前未读取或解锁课程。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && action.equals("payment_qr_attach_retire")) {
            if (!paymentQrRecoveryVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原收款码恢复尚未验收，未发送取消请求。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Rejects actions on the invite endpoint that fit none of the three invite categories, so
        // the shared branch below never sees them.
        if (relativePath.equals("api_group_invite_v31.php")
                && !VerifiedReadPolicy.groupInviteRead(action)
                && !VerifiedReadPolicy.groupInviteWrite(action)
                && !VerifiedReadPolicy.groupInviteReconcile(action)) {
            deliver(owner, new Result(Status.REJECTED, null, "不支持此邀请操作"), completion);
            return;
        }
        if ((relativePath.equals("api_account_v3.php")
                || relativePath.equals("api_group_invite_v31.php"))
                && (VerifiedReadPolicy.groupInviteRead(action)
                        || VerifiedReadPolicy.groupInviteWrite(action)
                        || VerifiedReadPolicy.groupInviteReconcile(action))) {
            // The categories are tested in the order read, write, reconcile. An action that
            // matches more than one category uses the flag of the first match.
            boolean ready = VerifiedReadPolicy.groupInviteRead(action)
                    ? groupInviteReadsVerified
                    : VerifiedReadPolicy.groupInviteWrite(action)
                    ? groupInviteWritesVerified
                    : groupInviteReconcileVerified;
            if (!ready) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "群聊邀请服务尚未完成验收，未发送成员修改或原请求对账。"),
                        completion);
                return;
            }
            // Always sent to api_group_invite_v31.php, so an invite action posted against
            // api_account_v3.php goes there instead and carries its token in the bearer header.
            request(owner, "api_group_invite_v31.php", action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && (VerifiedReadPolicy.paymentRead(action)
                        || VerifiedReadPolicy.paymentWrite(action))) {
            // A read match wins over a write match when an action is in both categories.
            boolean ready = VerifiedReadPolicy.paymentRead(action)
                    ? paymentReadsVerified
                    : paymentWritesVerified;
            if (!ready) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "本人收款资料服务尚未完成验收，当前未发送资料修改。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // Every action on this endpoint is rejected locally, whatever flags are set.
        if (relativePath.equals("api_pro_trade.php")) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "原单交易链路尚未通过验收，当前未发送委托或撤单。"),
                    completion);
            return;
        }
        // Quick trade actions posted to api_account_v3.php use the same flags as the quick trade
        // endpoint below.
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("trade_quick_prepare_original",
                        "trade_quick_commit_original",
                        "trade_quick_receipt_original",
                        "trade_quick_retire_original").contains(action)) {
            boolean write = action.equals("trade_quick_commit_original");
            boolean retire = action.equals("trade_quick_retire_original");
            if (!tradeCommandsVerified
                    || (write && !tradeWritesVerified)
                    || (retire && !tradeRecoveryVerified)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原快捷兑换尚未验收"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The quick trade endpoint also rejects actions outside its four names, using the same
        // message as a closed gate.
        if (relativePath.equals("api_quick_trade_v31.php")) {
            boolean write = action.equals("trade_quick_commit_original");
            boolean retire = action.equals("trade_quick_retire_original");
            boolean known = java.util.Arrays.asList("trade_quick_prepare_original",
                    "trade_quick_commit_original",
                    "trade_quick_receipt_original",
                    "trade_quick_retire_original").contains(action);
            if (!known || !tradeCommandsVerified
                    || (write && !tradeWritesVerified)
                    || (retire && !tradeRecoveryVerified)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原快捷兑换尚未验收"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && java.util.Arrays.asList("trade_command_receipt",
                        "trade_prepare_cancel_original",
                        "trade_execute_original",
                        "trade_cancel_original",
                        "trade_retire_original").contains(action)) {
            // trade_command_receipt and trade_prepare_cancel_original need only the command flag.
            // Execute and cancel need writes, and retire needs recovery.
            boolean requiresWrite = action.equals("trade_execute_original")
                    || action.equals("trade_cancel_original");
            boolean requiresRecovery = action.equals("trade_retire_original");
            if (!tradeCommandsVerified
                    || (requiresWrite && !tradeWritesVerified)
                    || (requiresRecovery && !tradeRecoveryVerified)) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原交易操作尚未通过验收，当前未发送。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        if (relativePath.equals("api_account_v3.php")
                && VerifiedReadPolicy.trade(action)) {
            if (!tradeReadsVerified) {
                deliver(owner,
                        new Result(Status.REJECTED, null,
                                "原交易只读查询尚未完成链路验收，请稍后重新读取。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The legacy endpoint recalls only message ids it signed itself.
        if (relativePath.equals("api_new_im.php")
                && action.equals("recall_message")
                && !MessageId.legacySigned(body.get("msg_id"), false)) {
            // A msg_id that MessageId.legacySigned rejects with false is rejected here and never
            // reaches the legacy endpoint.
            deliver(owner,
                    new Result(Status.REJECTED, null,
                            "此消息需新版撤回通道，请先核对原状态。"),
                    completion);
            return;
        }
        // Every cursor key present must pass legacySigned with true. Absent keys are not checked.
        // When all present keys pass, the branch does not return, so get_messages goes on through
        // the remaining tests and reaches the final request.
        if (relativePath.equals("api_new_im.php")
                && action.equals("get_messages")) {
            for (String key : new String[] {"since_id", "last_id", "before_id"}) {
                if (body.containsKey(key)
                        && !MessageId.legacySigned(body.get(key), true)) {
                    deliver(owner,
                            new Result(Status.REJECTED, null,
                                    "旧版历史入口暂不能安全读取此编号，请保留本机消息后核对。"),
                            completion);
                    return;
                }
            }
        }
        // && binds tighter than ||, so this matches either of two finance actions or the one
        // haodanku action. All three are always rejected locally.
        if (relativePath.equals("api_finance.php")
                && (action.equals("get_deposit_data")
                        || action.equals("get_withdraw_data"))
                || relativePath.equals("api_haodanku.php")
                        && action.equals("cash_overview")) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "新版本人原单查询正在接入，请保留原记录后稍后重新读取。"),
                    completion);
            return;
        }
        if (relativePath.equals("api_app.php")
                && action.equals("miretia_shareholder_certificate_verify")) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "请使用新版原证书查验入口。"), completion);
            return;
        }
        // Every action on this endpoint is rejected, so none of it is sent from post.
        if (relativePath.equals("api_node_management.php")) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "原顾问接口包含初始化或支付配置，原生端已停止调用，"
                            + "请使用本人新版只读入口"), completion);
            return;
        }
        // These six api_app.php actions are always rejected. Other api_app.php actions fall
        // through to the final request.
        if (relativePath.equals("api_app.php")
                && (action.equals("get_task_center_data")
                        || action.equals("get_realname_auth_status")
                        || action.equals("get_app_records")
                        || action.equals("get_app_record_detail")
                        || action.equals("ua_dividend_status")
                        || action.equals("ub_dividend_status"))) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "此原查询尚未满足本人只读记录要求，请使用新版历史记录入口"), completion);
            return;
        }
        // Catch-all for account_v3 actions that no earlier branch handled. The action passes if
        // accountV3Verified is set, or if a category flag is set together with that category's
        // VerifiedReadPolicy test. Example: a cash-category action passes with cashReadsVerified
        // alone, while an action in no listed category needs accountV3Verified.
        if (relativePath.equals("api_account_v3.php")
                && !accountV3Verified
                && !(commerceReadsVerified && VerifiedReadPolicy.commerce(action))
                && !(certificateReadsVerified && VerifiedReadPolicy.certificate(action))
                && !(accountReadsVerified
                        && (VerifiedReadPolicy.account(action)
                                || RegionReadPolicy.read(action)))
                && !(advisorReadsVerified && VerifiedReadPolicy.advisor(action))
                && !(personalReadsVerified && VerifiedReadPolicy.personal(action))
                && !(messageReadsVerified && VerifiedReadPolicy.message(action))
                && !(messageHistoryVerified
                        && VerifiedReadPolicy.messageHistory(action))
                && !(messageStatesVerified
                        && VerifiedReadPolicy.messageStates(action))
                && !(announcementReadsVerified
                        && VerifiedReadPolicy.announcements(action))
                && !(fundsReadsVerified && VerifiedReadPolicy.funds(action))
                && !(groupReadsVerified && VerifiedReadPolicy.groups(action))
                && !(cashReadsVerified && VerifiedReadPolicy.cash(action))
                && !(monthlyReadsVerified && VerifiedReadPolicy.monthly(action))
                && !(avatarVerified
                        && (action.equals("own_avatar")
                                || action.equals("avatar_commit")
                                || action.equals("avatar_commit_receipt")))) {
            // The message comes from the first category in this order that the action belongs to.
            // The cash and monthly categories share one message. An action in no category gets one
            // of two account messages, depending on accountReadsVerified.
            deliver(owner,
                    new Result(Status.REJECTED, null,
                            VerifiedReadPolicy.commerce(action)
                                    ? "本人历史原单服务尚未接通，请稍后重新读取。"
                                    : VerifiedReadPolicy.certificate(action)
                                    ? "原证书查验服务尚未接通，请稍后重新读取。"
                                    : VerifiedReadPolicy.groups(action)
                                    ? "原群资料服务尚未接通，请稍后重新读取。"
                                    : VerifiedReadPolicy.cash(action)
                                    || VerifiedReadPolicy.monthly(action)
                                    ? "本人现金账本服务尚未接通，请稍后重新读取。"
                                    : VerifiedReadPolicy.funds(action)
                                    ? "新版本人原单查询尚未接通，请稍后重新读取。"
                                    : action.startsWith("avatar_")
                                    || action.equals("own_avatar")
                                    ? "头像更换服务尚未接通，请稍后重试。"
                                    : VerifiedReadPolicy.messageHistory(action)
                                    || VerifiedReadPolicy.messageStates(action)
                                    ? "原消息历史服务尚未接通，请保留本机消息后稍后重新读取。"
                                    : VerifiedReadPolicy.message(action)
                                    ? "原消息结果查询尚未接通，请保留原消息，不要重复发送。"
                                    : VerifiedReadPolicy.announcements(action)
                                    ? "公告服务尚未接通，请稍后重新读取。"
                                    : accountReadsVerified
                                    ? "当前账号操作尚未通过链路验收，未发送密码或助记词请求"
                                    : "新版账号安全服务尚未接通，未发送密码或助记词请求"),
                    completion);
            return;
        }
        // Rejects when the flag is off or the action is not the single accepted read, and attaches
        // a fixed error code callers can test.
        if (relativePath.equals("api_commerce_public_read_v31.php")
                && (!commercePublicReadVerified
                        || !action.equals("commerce_public_read"))) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "门店公开读取尚未接通。",
                    "COMMERCE_PUBLIC_READ_NOT_ACCEPTED"), completion);
            return;
        }
        if (relativePath.equals("api_affiliate_public_read_v31.php")
                && (!affiliatePublicReadVerified
                        || !action.equals("affiliate_public_read"))) {
            deliver(owner, new Result(Status.REJECTED, null,
                    "返利商品来源尚未完成验收。",
                    "ORIGINAL_AFFILIATE_NOT_ACCEPTED"), completion);
            return;
        }
        // Lists the actions that count as reads on the commerce endpoint.
        if (relativePath.equals("api_commerce_v31.php")) {
            boolean read = java.util.Arrays.asList(
                    "commerce_read", "commerce_receipt",
                    "commerce_image_receipt",
                    "commerce_paid_shop_orders",
                    "catalog_receipt").contains(action);
            // commerce_commit counts as a catalog write only when original_action is create_shop
            // or create_product.
            boolean catalogWrite = action.equals("catalog_commit")
                    || (action.equals("commerce_commit")
                            && java.util.Arrays.asList("create_shop", "create_product")
                                    .contains(body.get("original_action")));
            // commerce_commit with original_action create_order counts as an asset write.
            boolean assetWrite = action.equals("commerce_commit")
                    && "create_order".equals(body.get("original_action"));
            // Any action that is neither a read nor one of the two write kinds is rejected. This
            // includes commerce_commit with an original_action outside the three listed values.
            // Example: create_order needs the native read flag and the asset write flag.
            if (!commerceNativeReadVerified || !(read || catalogWrite || assetWrite)
                    || (catalogWrite && !commerceCatalogWriteVerified)
                    || (assetWrite && !commerceAssetWriteVerified)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "此业务链路尚未完成对应验收，本次未提交。"), completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // api_shop.php stays closed until merchant access is verified.
        if (relativePath.equals("api_shop.php") && !merchantVerified) {
            // Once merchantVerified is set, api_shop.php calls skip this and reach the final
            // request unchecked.
            deliver(owner, new Result(Status.REJECTED, null,
                    "原商家权限服务尚未验证接通，当前未读取店铺或执行操作"), completion);
            return;
        }
        if (relativePath.equals("api_merchant_v3.php")
                && java.util.Arrays.asList("catalog_editor",
                        "catalog_receipt", "catalog_commit").contains(action)) {
            // Only catalog_commit needs the merchant catalog writes flag. The editor and receipt
            // need only the reads flag.
            boolean write = action.equals("catalog_commit");
            if (!merchantCatalogReadsVerified
                    || (write && !merchantCatalogWritesVerified)) {
                deliver(owner, new Result(Status.REJECTED, null,
                        "原商家资料链路尚未完成对应验收，当前未发送修改。"),
                        completion);
                return;
            }
            request(owner, relativePath, action, body, false, completion);
            return;
        }
        // The message depends on whether merchant reads are open: a read-only account gets a
        // message about an unverified operation rather than an unconnected service.
        if (relativePath.equals("api_merchant_v3.php")
                && !merchantV3Verified
                && !(merchantReadsVerified
                        && VerifiedReadPolicy.merchant(action))) {
            deliver(owner, new Result(Status.REJECTED, null,
                    merchantReadsVerified ? "当前履约操作尚未通过链路验收，未提交发货或改变原订单"
                            : "新版店主履约服务尚未接通，未提交发货或改变原订单"), completion);
            return;
        }
        // Reached by every endpoint and action that no branch above claimed, and by paths whose
        // checks do not return, such as get_messages with valid cursors or api_shop.php once
        // merchantVerified is set.
        request(owner, relativePath, action, body, false, completion);
    }

    /**
     * Chooses the client, and so the dispatcher and call deadline, for calls made through post.
     * postQuietRead always uses quietReadHttp and never comes here.
     */
    private OkHttpClient queryClient(String endpoint, String action) {
        // Checked before the history test below, so im_history on api_social_v3.php never lands on
        // historyHttp or historyReadHttp.
        if ("api_social_v3.php".equals(endpoint) && "im_history".equals(action)) {
            // Primary group history read uses the shorter deadline.
            return historyPrimaryHttp;
        }
        // send_message returns before the read override below, so it keeps the base call deadline
        // even if ReplayPolicy would allow failover.
        if ("api_new_im.php".equals(endpoint) && "send_message".equals(action)) {
            return sendHttp;
        }
        // Own history on account_v3 and im_message on social share the four-slot history
        // dispatcher. Every other action uses the general dispatcher.
        OkHttpClient client =
                (endpoint.equals("api_account_v3.php")
                        && "own_im_history".equals(action))
                || (endpoint.equals("api_social_v3.php")
                        && java.util.Arrays.asList(
                                "im_history", "im_message").contains(action))
                ? historyHttp : apiHttp;
        // Replayable actions and the listed account_v3 read categories keep their dispatcher but
        // move to its 12 second variant. Example: own_im_history on account_v3 starts on
        // historyHttp and moves to historyReadHttp if ReplayPolicy or one of these tests accepts
        // it.
        if (ReplayPolicy.mayFailOver(endpoint, action)
                || (endpoint.equals("api_account_v3.php")
                        && (VerifiedReadPolicy.account(action)
                                || VerifiedReadPolicy.personal(action)
                                || VerifiedReadPolicy.groups(action)
                                || VerifiedReadPolicy.messageHistory(action)
                                || VerifiedReadPolicy.cash(action)
                                || VerifiedReadPolicy.commerce(action)
                                || VerifiedReadPolicy.monthly(action)
                                || VerifiedReadPolicy.funds(action)
                                || VerifiedReadPolicy.tasks(action)
                                || AddressRequestPolicy.read(action)))) {
            client = client == historyHttp ? historyReadHttp : apiReadHttp;
        }
        return client;
    }

    /**
     * Sends one of the fixed status reads on the separate quiet lane.
     */
    public void postQuietRead(String endpoint, String action,
                              Map<String, String> body, Completion completion) {
        // Throws unless the endpoint and action form one of the three listed pairs. No gate flag
        // is checked for these pairs.
        if ((!endpoint.equals("api_new_im.php")
                || !action.equals("get_group_meta"))
                && (!endpoint.equals("api_moments_v3.php")
                        || !action.equals("unread"))
                && (!endpoint.equals("api_social_v3.php")
                        || !action.equals("social_capabilities"))) {
            throw new IllegalArgumentException("Not a quiet status read");
        }
        // Same session rule as post: it throws with no signed-in session and captures the owner
        // for the callbacks.
        SessionManager.Capture owner = sessions.capture();
        if (owner == null) throw new IllegalStateException("Not authenticated");
        // Passing quietStatusRead true keeps the call on quietReadHttp, and any failover retry
        // stays on it too.
        request(owner, endpoint, action, body, false, true, completion);
    }

    /**
     * Every call from post goes through here as an ordinary call on the lane chosen by
     * queryClient.
     */
    private void request(SessionManager.Capture owner, String relativePath,
                         String action, Map<String, String> body,
                         boolean rebuildFallback, Completion completion) {
        request(owner, relativePath, action, body, rebuildFallback, false, completion);
    }

    /**
     * Validates, builds and enqueues one POST. rebuildFallback marks the single failover attempt
     * and is passed to OriginPolicy when the endpoint URL is resolved.
     */
    private void request(SessionManager.Capture owner, String relativePath,
                         String action, Map<String, String> body,
                         boolean rebuildFallback, boolean quietStatusRead,
                         Completion completion) {
        // The action must be 1 to 80 characters: a lowercase letter followed by lowercase letters,
        // digits or underscores. token and action are reserved because this method adds them
        // itself. Both checks throw before anything is sent.
        if (!action.matches("[a-z][a-z0-9_]{0,79}")
                || body.containsKey("token")
                || body.containsKey("action")) {
            throw new IllegalArgumentException("Invalid request fields");
        }
        // A resolved endpoint that OriginPolicy does not allow throws here and nothing is
        // enqueued.
        String endpoint = OriginPolicy.endpoint(relativePath, rebuildFallback);
        if (!OriginPolicy.allowedHttp(endpoint)) {
            throw new IllegalArgumentException("Origin denied");
        }
        // These endpoints take the session token as a bearer header. Every other endpoint gets it
        // as a form field and also receives the action in the query string.
        boolean headerBearer =
                relativePath.equals("api_live_membership_v1.php")
                        || relativePath.equals("api_card_swap_v1.php")
                        || relativePath.equals("api_advisor_complaints_v3.php")
                        || relativePath.equals("api_governance_v3.php")
                        || relativePath.equals("api_secure_v3.php")
                        || relativePath.equals("api_moments_v3.php")
                        || relativePath.equals("api_social_v3.php")
                        || relativePath.equals("api_node_rating_v31.php")
                        || relativePath.equals("api_original_pool_deposit_v31.php")
                        || relativePath.equals("api_hong_stats_read_v31.php")
                        || relativePath.equals("api_advisor_node_dismiss_v31.php")
                        || relativePath.equals("api_specialist_conversion_v31.php")
                        || relativePath.equals("api_synthesis_claim_v31.php")
                        || relativePath.equals("api_stored_pool_exit_v31.php")
                        || relativePath.equals("api_advisor_node_review_v31.php")
                        || relativePath.equals("api_advisor_node_management_v31.php")
                        || relativePath.equals("api_advisor_settings_v31.php")
                        || relativePath.equals("api_quick_trade_v31.php")
                        || relativePath.equals("api_affiliate_public_read_v31.php")
                        || relativePath.equals("api_commerce_public_read_v31.php")
                        || relativePath.equals("api_group_invite_v31.php")
                        || relativePath.equals("api_commerce_v31.php")
                        || relativePath.equals("api_community_read_v31.php")
                        || relativePath.equals("api_account_v3.php")
                        || relativePath.equals("api_merchant_v3.php")
                        || relativePath.equals("api_original_read_v31.php")
                        || relativePath.equals("api_legacy_financial_v31.php");
        // action is always the first form field. Caller entries follow in the map's own iteration
        // order.
        FormBody.Builder form = new FormBody.Builder()
                .add("action", action);
        if (!headerBearer) {
            form.add("token", owner.tokenForRequest());
        }
        for (Map.Entry<String, String> e : body.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        // HttpUrl.get throws IllegalArgumentException when the resolved endpoint is not a valid
        // http or https URL.
        HttpUrl url = HttpUrl.get(endpoint);
        if (!headerBearer) {
            url = url.newBuilder()
                    .addQueryParameter("action", action)
                    .build();
        }
        Request.Builder request = new Request.Builder()
                .url(url)
                .post(form.build());
        // Cache-Control: no-store is added only for the bearer endpoints.
        if (headerBearer) {
            request.header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "no-store");
        }
        // Applies to actions that VerifiedReadPolicy.trade accepts and to any account_v3 action
        // whose name starts with trade_, which includes the quick trade commands posted there.
        if (relativePath.equals("api_account_v3.php")
                && (VerifiedReadPolicy.trade(action)
                        || action.startsWith("trade_"))) {
            // Trade actions declare trade contract version 3.3.
            request.header("X-Miretia-Trade-Contract", "3.3");
        }
        // The quiet flag overrides the lane that queryClient would pick.
        Request httpRequest = request.build();
        (quietStatusRead ? quietReadHttp : queryClient(relativePath, action))
                .newCall(httpRequest).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // A failure for a session that is no longer current is dropped and the completion
                // is never called.
                if (!sessions.current(owner)) return;
                // Failover happens at most once. The retry passes rebuildFallback true, so a
                // second failure falls through to the status mapping below.
                if (!rebuildFallback && ReplayPolicy.mayFailOver(relativePath, action)) {
                    request(owner, relativePath, action, body, true, quietStatusRead,
                            completion);
                    return;
                }
                // Only name-resolution and connection failures on send_message get the
                // IM_CONNECT_FAILED code. Timeouts and other IO errors on sends fall through to
                // the generic mapping.
                if ("api_new_im.php".equals(relativePath)
                        && "send_message".equals(action)
                        && (error instanceof UnknownHostException
                        || error instanceof ConnectException)) {
                    deliver(owner,
                            new Result(Status.NETWORK_ERROR, null,
                                    "网络暂不可用", "IM_CONNECT_FAILED"), completion);
                    return;
                }
                // Writes flagged by ReplayPolicy report UNKNOWN_WRITE_RESULT, so the caller is
                // told to re-read state rather than assume nothing was applied.
                Status status = ReplayPolicy.unknownResultOnTransportFailure(
                        relativePath, action) ? Status.UNKNOWN_WRITE_RESULT : Status.NETWORK_ERROR;
                deliver(owner,
                        new Result(status, null, "请求结果尚未确认，请先重新读取"),
                        completion);
            }

            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early
                // returns and the failover call.
                try (response) {
                    if (!sessions.current(owner)) return;
                    // Failover on a 5xx follows the same once-only rule as onFailure.
                    if (!rebuildFallback && response.code() >= 500
                            && ReplayPolicy.mayFailOver(relativePath, action)) {
                        request(owner, relativePath, action, body, true, quietStatusRead,
                                completion);
                        return;
                    }
                    // Checked before the bearer 4xx parsing, so the body of a 401 is never read.
                    if (response.code() == 401) {
                        deliver(owner, new Result(Status.AUTH_EXPIRED, null, "登录已失效"),
                                completion);
                        return;
                    }
                    // After any failover, a 5xx on withdraw_application_prepare is inspected for a
                    // recognized rejection instead of being mapped generically.
                    if (response.code() >= 500
                            && relativePath.equals("api_account_v3.php")
                            && action.equals("withdraw_application_prepare")) {
                        // The body is read with a bound of 98304, the same bound used for
                        // own_im_states.
                        JSONObject rejection = BoundedJson.read(
                                response.body(), 98304);
                        String code = rejection.optString("error_code", "");
                        // Only a real boolean false for success counts. A missing success key or a
                        // string value leads to UNKNOWN_WRITE_RESULT even when the error code is
                        // recognized.
                        if (Boolean.FALSE.equals(rejection.opt("success"))
                                && OriginalRecyclePolicyError.recognized(code)) {
                            deliver(owner, new Result(Status.REJECTED, null,
                                    OriginalRecyclePolicyError.message(code), code),
                                    completion);
                            return;
                        }
                        deliver(owner,
                                new Result(Status.UNKNOWN_WRITE_RESULT, null,
                                        "原预确认响应尚不能核实，请先核对原状态，不要重复提交。"),
                                completion);
                        return;
                    }
                    // Bearer endpoints report rejections in 4xx response bodies.
                    if (headerBearer && response.code() >= 400 && response.code() < 500) {
                        // own_im_states bodies are read with the smaller bound of 98304 and all
                        // others with 2097152, the same as on the success path.
                        JSONObject rejection = BoundedJson.read(response.body(),
                                relativePath.equals("api_account_v3.php")
                                        && action.equals("own_im_states")
                                ? 98304
                                : 2097152);
                        // A 4xx body whose success is true skips this block and is then treated as
                        // an unsuccessful response below.
                        if (!rejection.optBoolean("success", false)) {
                            // Data is kept only for payment write actions on account_v3 and for
                            // api_advisor_complaints_v3.php. Because && binds before ||, the
                            // complaints endpoint keeps data for every action.
                            deliver(owner, new Result(Status.REJECTED,
                                    (relativePath.equals("api_account_v3.php")
                                            && VerifiedReadPolicy.paymentWrite(action)
                                            || relativePath.equals("api_advisor_complaints_v3.php"))
                                            ? rejection.optJSONObject("data") : null,
                                    assetMessage(relativePath, action,
                                            rejection.optString("msg", "请求未通过")),
                                    rejection.optString("error_code", "")), completion);
                            return;
                        }
                    }
                    // Covers 3xx, since redirects are off, and 4xx from non-bearer endpoints.
                    // Example: a 404 from a non-bearer endpoint becomes NETWORK_ERROR unless
                    // ReplayPolicy marks the pair as an unknown write.
                    if (!response.isSuccessful()) {
                        Status status = ReplayPolicy.unknownResultOnTransportFailure(
                                relativePath, action) ? Status.UNKNOWN_WRITE_RESULT : Status.NETWORK_ERROR;
                        deliver(owner,
                                new Result(status, null, "服务响应异常，请先重新读取"),
                                completion);
                        return;
                    }
                    // Reached only for 2xx responses, including bearer endpoints whose 4xx checks
                    // were skipped.
                    JSONObject json = BoundedJson.read(response.body(),
                            relativePath.equals("api_account_v3.php")
                                    && action.equals("own_im_states")
                            ? 98304
                            : 2097152);
                    // A force_logout flag, or an AUTH_EXPIRED code at the top level or inside
                    // data, takes priority over success, so a body marked successful can still end
                    // the session.
                    if (json.optBoolean("force_logout", false)
                            || "AUTH_EXPIRED".equals(json.optString("code"))
                            || "AUTH_EXPIRED".equals(
                                    json.optJSONObject("data") == null ? "" :
                                            json.optJSONObject("data").optString("code"))) {
                        deliver(owner, new Result(Status.AUTH_EXPIRED, null, "登录已失效"),
                                completion);
                        return;
                    }
                    // Legacy gateways report success either through `success`
                    // or through a `code` of 1.
                    boolean accepted = json.optBoolean("success", false)
                            || "1".equals(String.valueOf(json.opt("code")));
                    // null when the body has no data key or its value is not an object.
                    JSONObject data = json.optJSONObject("data");
                    // Replaces the node info payload with a projection that keeps only the
                    // settings and stats maps produced by NodeProjection and the identity string,
                    // which is empty if missing.
                    if (data != null && relativePath.equals("api_node_management.php")
                            && action.equals("get_my_node_info")) {
                        data = new JSONObject()
                                .put("settings", new JSONObject(
                                        NodeProjection.settings(
                                                flat(data.optJSONObject("settings")))))
                                .put("stats", new JSONObject(
                                        NodeProjection.stats(
                                                flat(data.optJSONObject("stats")))))
                                .put("identity", data.optString("identity", ""));
                    }
                    // Missing msg and error_code become empty strings.
                    // OrderExceptionPolicy.httpDate turns the Date header into responseDateMillis.
                    deliver(owner, new Result(accepted ? Status.SUCCESS : Status.REJECTED, data,
                            assetMessage(relativePath, action, json.optString("msg", "")),
                            json.optString("error_code", ""),
                            OrderExceptionPolicy.httpDate(response.header("Date"))), completion);
                } catch (Exception invalidResponse) {
                    // Any exception while reading or shaping the body lands here. Actions that
                    // ReplayPolicy marks as possibly applied report UNKNOWN_WRITE_RESULT; all
                    // others report MALFORMED_RESPONSE.
                    Status status = ReplayPolicy.unknownResultOnTransportFailure(
                            relativePath, action) ? Status.UNKNOWN_WRITE_RESULT
                            : Status.MALFORMED_RESPONSE;
                    deliver(owner,
                            new Result(status, null, "响应无法确认，请先重新读取"),
                            completion);
                }
            }
        });
    }

    /**
     * Converts legacy asset names in server messages for the financial
     * endpoints and for asset-related actions on the app and account endpoints.
     */
    private static String assetMessage(
            String relativePath,
            String action,
            String message) {
        // Messages from these endpoints are always converted, whatever the action.
        boolean legacyFinancial = java.util.Arrays.asList(
                "api_legacy_financial_v31.php",
                "api_original_pool_deposit_v31.php",
                "api_hong_stats_read_v31.php",
                "api_specialist_conversion_v31.php",
                "api_synthesis_claim_v31.php",
                "api_stored_pool_exit_v31.php",
                "api_card_swap_v1.php").contains(relativePath);
        // String.matches needs the whole action to match one alternative. Example:
        // trade_execute_original on api_account_v3.php matches trade_.* and is converted, while
        // the same action on api_social_v3.php is returned unchanged.
        boolean nativeAsset = (relativePath.equals("api_app.php")
                        || relativePath.equals("api_account_v3.php"))
                && action.matches(
                        "(?:claim_daily_signin(?:_v31)?|get_daily_signin.*|"
                                + "claim_other_task|get_tasks.*|get_task.*|.*wallet.*|"
                                + ".*signin.*|.*withdraw.*|.*recycle.*|trade_.*|"
                                + ".*hong.*|.*legacy_rights.*)");
        // Applied to both rejection messages and success messages, but not to the fixed local
        // messages built in post.
        return legacyFinancial || nativeAsset ? AssetNames.systemText(message) : message;
    }

    /**
     * Copies a JSON object's top-level entries into an insertion-ordered map. Nested objects and
     * arrays stay as org.json values.
     */
    private static Map<String, Object> flat(JSONObject source) {
        Map<String, Object> values = new LinkedHashMap<>();
        // A missing section gives an empty map, so NodeProjection always receives a map and never
        // null.
        if (source == null) return values;
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, source.opt(key));
        }
        return values;
    }

    /**
     * Each result first moves to the completion executor, then runs inside sessions.runIfCurrent
     * with the captured owner, the same owner the callbacks test with sessions.current. Local
     * rejections in post therefore also arrive asynchronously.
     */
    private void deliver(SessionManager.Capture owner, Result result, Completion completion) {
        completionExecutor.execute(() -> sessions.runIfCurrent(owner, () -> {
            completion.complete(result);
            // The completion runs first. The session is cleared afterwards, and only through
            // clearIfCurrent with the captured owner, so a newer session is not cleared by a stale
            // expiry.
            if (result.status == Status.AUTH_EXPIRED) sessions.clearIfCurrent(owner);
        }));
    }
}
