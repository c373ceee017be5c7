/*
 * Runs the single activity: it builds a container in code and swaps pages into it through show.
 * show either stacks a page for back navigation or clears the stack for a root page. On creation
 * it may overlay a splash view, registers a session listener and routes the launch intent. The
 * intent may be a notification, a tap back into a background live, or an app link, and onNewIntent
 * routes later intents the same way. root() picks the required-update page, sign-in, the
 * expired-session notice, the runtime's initial page or the tabbed home. A session change rebuilds
 * the root at once when resumed, or at the next onResume. The provider methods answer page
 * contracts from the runtime. onResume and onPause start and stop the runtime's foreground work in
 * matching order.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.community.GroupInvitePages;
import com.miretia.nativev3.community.GroupTransport;
import com.miretia.nativev3.community.OrdinaryGroupPages;
import com.miretia.nativev3.community.OrdinaryGroupRepository;
import com.miretia.nativev3.domain.InvitationLinkPolicy;
import com.miretia.nativev3.domain.ProfileSharePolicy;
import com.miretia.nativev3.learning.Learning;
import com.miretia.nativev3.learning.LearningFragment;
import com.miretia.nativev3.learning.LearningOperationsRepository;
import com.miretia.nativev3.learning.LearningRepository;
import com.miretia.nativev3.liveshare.LiveCard;
import com.miretia.nativev3.liveshare.LiveShareLink;
import com.miretia.nativev3.mall.MallPromotionLink;
import com.miretia.nativev3.payment.PaymentPages;
import com.miretia.nativev3.payment.PaymentTransport;
import com.miretia.nativev3.paymentqr.QrPickerFragment;
import com.miretia.nativev3.paymentqr.QrRepository;
import com.miretia.nativev3.paymentqr.QrTicket;
import com.miretia.nativev3.paymentqr.QrTicketBroker;
import com.miretia.nativev3.rtc.ScreenShareService;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.tasks.TaskCenterFragment;
import com.miretia.nativev3.tasks.TaskCenterRepository;
import com.miretia.nativev3.trade.TradeTransport;
import com.miretia.nativev3.ui.details.LearningEditorPage;
import com.miretia.nativev3.ui.details.TradePages;
import com.miretia.nativev3.ui.details.UpdatePage;
import com.miretia.nativev3.update.RequiredUpdateStore;

import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's start and screen host: one container (id 12609) built in code holds the current
 * page; sign-in when nobody is signed in, otherwise the tabbed home, with detail pages stacked above.
 */
public class MainActivity extends Activity implements LearningFragment.Provider, LearningEditorPage.Provider,
        PaymentPages.Provider, QrPickerFragment.Provider, TaskCenterFragment.Provider, TradePages.Provider,
        GroupInvitePages.Provider, OrdinaryGroupPages.Provider {
    /**
     * CONTAINER is both the view id and the target of every fragment transaction. SCREEN_SHARE is
     * the request code checked in onActivityResult.
     */
    private static final int CONTAINER = 12609, SCREEN_SHARE = 7301;
    /**
     * Static, so every instance of this activity in the process shares it. claim gets whether the
     * launch is MAIN, whether this is a fresh start, and whether the activity is finishing.
     */
    private static final BrandLaunchPolicy LAUNCH = new BrandLaunchPolicy();
    private RequiredUpdateChecks updates;
    /**
     * resumed follows onResume and onPause. rootPending records a session change that arrived
     * while paused.
     */
    private boolean resumed, rootPending;
    /**
     * A session change rebuilds the root and holds the call service again (the change drops its
     * holders); while not resumed it waits for onResume, which does both.
     */
    private final SessionManager.Listener sessionChange = () -> {
        if (resumed) { root(); runtime().rtc.retainAvailability(this); } else rootPending = true;
    };

    public NativeRuntime runtime() { return ((FoundationApplication) getApplication()).runtime(); }

    @Override public GroupTransport groupTransport() { return runtime().groupInvites; }

    /** A fresh repository per page, its writes open only once ordinary groups are verified. */
    @Override public OrdinaryGroupRepository ordinaryGroups() {
        NativeRuntime runtime = runtime();
        // Built on each call, so each page gets its own repository with the main executor and the
        // current availability flag.
        return new OrdinaryGroupRepository(runtime.storageContext(), runtime.sessions, runtime.api.socketClient(),
                getMainExecutor(), runtime.ordinaryGroupsAvailable());
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The outer frame lets the splash view sit above the page container.
        FrameLayout frame = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        container.setBackgroundColor(Ui.BG);
        frame.addView(container);
        setContentView(frame);
        if (LAUNCH.claim(Intent.ACTION_MAIN.equals(getIntent().getAction()), saved == null, isFinishing())) {
            // A one-slot array, so the removal callback can refer to the view it is passed to.
            BrandLaunchView[] splash = new BrandLaunchView[1];
            splash[0] = new BrandLaunchView(this, () -> frame.removeView(splash[0]));
            frame.addView(splash[0]);
            splash[0].start();
        }
        updates = new RequiredUpdateChecks(this);
        // Paired with removeListener in onDestroy.
        runtime().sessions.addListener(sessionChange);
        // Restored fragments stay as they were; a fresh start picks the root page.
        if (saved == null) root();
        // Each handler gets the same intent in this order. On a fresh start root() already ran, so
        // these pages stack above the root.
        runtime().notifications.open(getIntent(), this::openChat);
        openBackgroundLive(getIntent());
        openLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then see this intent instead of the launch one.
        setIntent(intent);
        runtime().notifications.open(intent, this::openChat);
        openBackgroundLive(intent);
        openLink(intent);
    }

    /**
     * A link of the app (the manifest's VIEW filters) opens the page of the first reader that takes
     * it. As a notification tap, the action is stripped first so the link opens once, and only signed in.
     */
    private void openLink(Intent intent) {
        String link = intent.getDataString();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null) return;
        intent.setAction(null);
        if (runtime().sessions.capture() == null) return;
        // Every parser runs, but the first non-null result wins, in this order: invitation code,
        // profile uid, live card, mall product.
        String code = InvitationLinkPolicy.parse(link), uid = ProfileSharePolicy.parse(link);
        LiveCard card = LiveShareLink.parse(link);
        Bundle product = MallPromotionLink.parse(link), args = new Bundle();
        try {
            if (code != null) show(InviteCodeFragment.input(code), true);
            else if (uid != null) show(ImPublicProfileFragment.create(Long.parseLong(uid)), true);
            else if (card != null) { args.putString("card", card.encode()); openDetail("share-live", args); }
            else if (product != null) openDetail("mall-product", product);
        } catch (JSONException ignored) {}
    }

    /** The background listening notification's tap ("open_background_live") returns to the room being heard. */
    private void openBackgroundLive(Intent intent) {
        JSONObject room = runtime().rtc.room();
        // Acts only on the flagged tap, and only while a room exists and background listening is
        // still on.
        if (!intent.getBooleanExtra("open_background_live", false) || room == null || !runtime().rtc.backgroundListening()) return;
        // Removing the flag keeps the same intent from reopening the room again.
        intent.removeExtra("open_background_live");
        long group = room.optLong("group_id");
        String id = room.optString("id"), epoch = room.optString("epoch"), track = room.optString("ktv_track_id");
        // A room that is not in KTV mode opens the live chat. An independent KTV room opens the
        // standalone listener, and any other KTV room opens the in-group listener.
        show(!room.optBoolean("ktv_mode") ? ChatFragment.createLive(group, room, runtime().sessions.capture().stamp.uid)
                : room.optBoolean("ktv_independent") ? KtvLivePage.listenIndependent(id, epoch, track, room.optString("title"))
                : KtvLivePage.listen(group, "群内点唱", id, epoch, track), true);
    }

    /** Sign-in (or the expiry notice) without a session, else the initial page or the tabbed home. */
    private void root() {
        // Cleared first, so onResume does not rebuild a second time.
        rootPending = false;
        SessionManager sessions = runtime().sessions;
        Supplier<Fragment> initial = runtime().initialPageFactory;
        // A required update outranks everything. Without a session the expired notice or sign-in
        // appears. Otherwise the runtime's initial page is used if set, or the tabbed home.
        // Passing false clears the back stack.
        show(RequiredUpdateStore.required(this) ? UpdatePage.requiredPage()
                : sessions.capture() == null ? sessions.expiredSession() ? new SessionExpiredFragment() : new AuthFragment()
                : initial != null ? initial.get() : new RootFragment(), false);
    }

    /**
     * Puts the page in the container. With back it stacks above the current page (a chat's entry is
     * named after its conversation); without, the whole stack is dropped first.
     */
    public void show(Fragment page, boolean back) {
        FragmentManager manager = getFragmentManager();
        // A page shown after state is saved or the activity is destroyed is dropped, not queued.
        if (isDestroyed() || manager.isStateSaved()) return;
        // Pops every entry, so the new page becomes the only one.
        if (!back) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction().replace(CONTAINER, page);
        Bundle arguments = page.getArguments();
        // A chat with type t and target 42 is named "chat:t:42". returnFromAttachment finds the
        // entry by that name.
        if (back) transaction.addToBackStack(page instanceof ChatFragment && arguments != null
                ? "chat:" + arguments.getString("type") + ":" + arguments.getLong("target") : null);
        transaction.commit();
    }

    public void openDetail(String route, Bundle args) {
        // A route that detailPages cannot build yields null and shows a notice instead.
        Fragment page = runtime().detailPages.create(route, args);
        if (page != null) show(page, true);
        else notice("页面暂不可用", "请返回后重新进入。");
    }

    // Learning pages reach the runtime's learning services and open their pages through the host.
    @Override public LearningRepository learningRepository() { return runtime().learning; }
    @Override public LearningOperationsRepository learningOperations() { return runtime().learningOperations; }
    /**
     * Both names return the same repository.
     */
    @Override public LearningOperationsRepository learningOperationsRepository() { return runtime().learningOperations; }
    @Override public LearningFragment.NativeMedia openLearningMedia(SessionManager.Capture owner, Learning.Course course, Learning.Media media) {
        return runtime().learningMedia.open(this, owner, course, media);
    }
    @Override public void maintainLearning(String courseId) { Bundle args = new Bundle(); args.putString("course_id", courseId); openDetail("learning-course-editor", args); }
    @Override public void recoverLearningRecent() { Bundle args = new Bundle(); args.putString("operation_stream", "recent"); openDetail("learning-pending-operation", args); }
    @Override public void showLearning(Fragment page) { show(page, true); }

    /**
     * Also passed to notifications.open as the way to open a tapped conversation.
     */
    public void openChat(String type, long target, String title) {
        show(ChatFragment.create(type, target, title), true);
    }

    /** Back to the conversation the attachment was sent in, or opens it when it is not stacked. */
    public void returnFromAttachment(String type, long target, String title) {
        if (getFragmentManager().isStateSaved()) return;
        // With flags 0, entries above the named chat are popped and the chat stays on top. It
        // returns false when no such entry exists, and then a new chat is opened.
        if (!getFragmentManager().popBackStackImmediate("chat:" + type + ":" + target, 0)) openChat(type, target, title);
    }

    public void switchRootTab(int route) {
        FragmentManager manager = getFragmentManager();
        if (manager.isStateSaved()) return;
        // Popped immediately, so the root fragment is in the container before the lookup.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment root = manager.findFragmentById(CONTAINER);
        // Does nothing when the root is not the tabbed home, for example on sign-in.
        if (root instanceof RootFragment) ((RootFragment) root).switchRoot(route);
    }

    // The pages' host contracts, answered from the runtime.
    @Override public PaymentTransport paymentTransport() { return runtime().payment; }
    @Override public QrRepository paymentQrRepository() { return runtime().paymentQr; }
    @Override public QrTicketBroker paymentQrBroker() { return runtime().paymentQrBroker; }
    @Override public void queueQrTicketForParent(QrTicket ticket) { runtime().paymentQrBroker.put(ticket); }
    /**
     * True when either the repository or a picker is available.
     */
    @Override public boolean paymentQrAvailable() { return runtime().paymentQr.available() || runtime().paymentQrPicker != null; }
    @Override public boolean openTypedPaymentQr(String channel, String expectedRevision) {
        // An invalid channel or revision makes request throw; the method then returns false and
        // stacks no page.
        try { show(QrPickerFragment.create(runtime().paymentQr.request(channel, expectedRevision)), true); return true; }
        catch (IllegalArgumentException invalid) { return false; }
    }
    @Override public void pickPaymentQr(String channel, PaymentPages.QrCompletion completion) {
        // Without a picker, the completion gets two nulls.
        if (runtime().paymentQrPicker == null) completion.complete(null, null);
        else runtime().paymentQrPicker.pick(channel, completion);
    }
    @Override public TaskCenterRepository taskCenterRepository() { return runtime().tasks; }
    @Override public void openTaskExisting(String target) { openDetail(target, new Bundle()); }
    @Override public TradeTransport tradeTransport() { return runtime().trade; }

    public void notice(String title, String message) {
        // Skipped while finishing, when showing a dialog would fail.
        if (isFinishing()) return;
        PageTheme.dialog(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show());
    }

    /** Once a required update is recorded, only the update page is left. */
    public void enforceRequiredUpdate() {
        // Skipped when the update page is already showing, so it is not rebuilt.
        if (RequiredUpdateStore.required(this) && !(getFragmentManager().findFragmentById(CONTAINER) instanceof UpdatePage))
            show(UpdatePage.requiredPage(), false);
    }

    /** Asks for screen capture; the consent goes to ScreenShareService in onActivityResult. */
    public void requestLiveScreenShare() {
        MediaProjectionManager projection = getSystemService(MediaProjectionManager.class);
        if (projection != null && runtime().rtc.canShareLiveScreen())
            startActivityForResult(projection.createScreenCaptureIntent(), SCREEN_SHARE);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Checked again here, because the system consent screen ran in between.
        if (request != SCREEN_SHARE || result != RESULT_OK || data == null || !runtime().rtc.canShareLiveScreen()) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            // Passes the consent intent and the screen size in pixels. If the system refuses the
            // service, rtc is told through screenServiceUnavailable.
            startForegroundService(new Intent(this, ScreenShareService.class).putExtra("consent", data)
                    .putExtra("width", metrics.widthPixels).putExtra("height", metrics.heightPixels));
        } catch (RuntimeException refused) {
            runtime().rtc.screenServiceUnavailable();
        }
    }

    @Override public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(CONTAINER);
        // A guarded page can take the back press first.
        if (page instanceof NativeBackGuard && ((NativeBackGuard) page).onNativeBack()) return;
        // Pops a stacked page; with none left, the default handling leaves the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStack();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Builds the root that was deferred while paused. retainAvailability at the end then
        // covers that session change too.
        if (rootPending) root();
        updates.foreground();
        runtime().historyWarmup.foreground();
        runtime().waitingMessages.foreground();
        if (runtime().cloudPush != null) runtime().cloudPush.foreground(this);
        runtime().rtc.retainAvailability(this);
    }

    @Override protected void onPause() {
        resumed = false;
        updates.background();
        runtime().historyWarmup.background();
        runtime().waitingMessages.background();
        if (runtime().cloudPush != null) runtime().cloudPush.background(this);
        // Releases what onResume retained, in the same order as the other background calls.
        runtime().rtc.releaseAvailability(this);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Stops session callbacks from reaching a destroyed activity.
        runtime().sessions.removeListener(sessionChange);
        updates.close();
        super.onDestroy();
    }
}
