/*
 * Shows one private or group conversation. Server history pages and local cache reads pass through
 * the visibility and body-proof objects into the id-ordered history map. A window of up to 120 of
 * those rows is drawn with reused views, followed by outbox items that history does not yet hold.
 * onStart starts the socket listener, ten-second catch-up reads, 30-second state checks and
 * presence watches. onStop, changed and onDestroyView stop them and bump generation or
 * viewEntryGeneration, so late callbacks return early. Sends, read marks, recalls and the composer
 * draft run their disk or network step off the UI thread and re-check the owner when they return.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MessageMenuLease;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.PendingMessageLease;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ChatEntryPosition;
import com.miretia.nativev3.im.ConversationHistoryWarmup;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.NewImSocket;
import com.miretia.nativev3.im.OriginalHistoryRepository;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.im.VisibleBodyProofTracker;
import com.miretia.nativev3.im.VisibleReadMarkPolicy;
import com.miretia.nativev3.im.WaitingMessageSender;
import com.miretia.nativev3.rtc.PeerAvailability;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import com.miretia.nativev3.storage.AccountOutbox;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import org.json.JSONObject;
import android.os.Bundle;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.miretia.nativev3.im.LocalHistoryReplay;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import com.miretia.nativev3.R;
import com.miretia.nativev3.im.ChatWindowPolicy;
import com.miretia.nativev3.im.ConversationPreferences;
import java.util.Arrays;
import android.content.res.ColorStateList;
import android.view.inputmethod.InputMethodManager;
import com.miretia.nativev3.community.OrdinaryGroupRefresh;
import com.miretia.nativev3.domain.ContactOnlinePriority;
import com.miretia.nativev3.im.ConversationEvent;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.domain.DisplayNumbers;
import org.json.JSONArray;
import java.util.Iterator;
import android.content.Context;
import android.util.Log;
import com.miretia.nativev3.domain.OwnMessageStates;
import java.util.function.BooleanSupplier;
import com.miretia.nativev3.domain.ChatMessagePresentation;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.VideoMessageSource;
import java.util.Locale;
import android.widget.ProgressBar;
import com.miretia.nativev3.im.OutboxPolicy;
import java.nio.ByteBuffer;
import android.content.ClipData;
import android.content.ClipboardManager;
import com.miretia.nativev3.domain.VoiceMessageSource;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import com.miretia.nativev3.liveshare.LiveCard;
import java.util.regex.Matcher;
import org.json.JSONException;
import com.miretia.nativev3.im.OriginalMessageContent;
import java.util.concurrent.ExecutorService;

/**
 * Single-target conversation screen: server history and local pending messages, visible-message
 * state checks and a persisted composer draft. Work posted off the UI thread captures the session
 * stamp and chat entry first, and its result is dropped when either is no longer current.
 */
public final class ChatFragment extends Fragment implements NativeBackGuard, SessionManager.Listener {

	/**
	 * Request code passed to requestPermissions by the voice toggle and by openVoiceSheet.
	 * onRequestPermissionsResult reacts only to this code and then sets voice mode from the grant.
	 */
	private static final int CHAT_MIC_PERMISSION = 7841;

	/**
	 * Server-proven descriptor for an image, video, voice or audio row, kept in typedMenuImages by
	 * message id. It binds the message, the page revision it came from and a SHA fingerprint of
	 * the exact row text. The selectedMenu helpers ignore it as soon as the history row text
	 * changes in any way.
	 */
	private static final class MenuImage {
		final OwnMessageHistory.Message message;
		final String revision;
		final String rowFingerprint;

		MenuImage(OwnMessageHistory.Message message, String revision, JSONObject row) {
			this.message = message;
			this.revision = revision;
			// The fingerprint covers the full row JSON text. A row that is later rewritten, for
			// example with cached image width and height added, no longer matches, and its media
			// actions disappear until a new descriptor is recorded for the new text.
			rowFingerprint = ImageMessageSource.sha(row.toString());
		}
	}

	/**
	 * One text send attempt. persisted and finished are volatile because sendText's worker on
	 * chatSendDisk writes them while the UI thread and flushComposerDraft's worker read them.
	 * finished lifts the duplicate-submit guard; persisted lets a later draft save store an empty
	 * draft instead of the sent text.
	 */
	private static final class ComposerSubmission {
		final EditText field;
		final String text;
		final int edit;
		volatile boolean persisted;
		volatile boolean finished;

		ComposerSubmission(EditText field, String text, int edit) {
			this.field = field;
			this.text = text;
			this.edit = edit;
		}

		/**
		 * Matches only the same EditText instance, the same draftEditVersion and equal text. Any
		 * keystroke after submission bumps draftEditVersion, so the record stops matching even if
		 * the user types the same text back.
		 */
		boolean matches(EditText field, String text, int edit) {
			return this.field == field && this.edit == edit && this.text.equals(text);
		}
	}

	/**
	 * Conversation kind. After createChatView validation it is either private or group, and
	 * together with target it scopes every cache, outbox, draft, socket and API call made here.
	 */
	private String type;
	private long target;
	private String name;
	private boolean voiceMode;
	private boolean foreground;
	/**
	 * Chat-entry counter. onStop, changed, blockHistoryScope and onDestroyView increment it.
	 * Callbacks capture it, and chatEntryCurrent rejects them once it has moved, so replies from
	 * an earlier foreground period are dropped.
	 */
	private int generation;
	private NewImRepository repo;
	private OriginalHistoryRepository historyRepo;
	private OriginalMessageReadRepository proofs;
	private OriginalMessageStatesRepository stateRepo;
	private LocalHiddenMessages hidden;
	private SessionManager ownerSessions;
	private SessionManager.Capture ownerSession;
	private String ownerUid;
	private AccountHistoryVisibility visibility;
	private AccountMessageCache cache;
	private Ui ui;
	private LinearLayout messages;
	private ScrollView scroll;
	private TextView status;
	private Button olderButton;
	private Button newerButton;
	private Button reconcile;
	/**
	 * Maps a rendered message id to its content TextView. openNativeMedia plays voice inline only
	 * when the bubble is found here, and renderMessageRows prunes it to the rows drawn in the
	 * latest pass.
	 */
	private final Map<String, TextView> bubbles = new HashMap<>();
	private NewImSocket.Listener socketListener;
	private Dialog attachmentSheet;
	private EditText composer;
	private SupportTextDraftStore composerDraft;
	/**
	 * The latest ComposerSubmission. sendText refuses a second submit while it is unfinished and
	 * still matches the composer. flushComposerDraft consults it so that text already queued is
	 * not saved back as the draft.
	 */
	private ComposerSubmission composerSubmission;
	private Button composerSend;
	private Button draftRetry;
	/**
	 * draftBroken is set when the stored draft could not be read or written, and it disables the
	 * composer until retry. draftReady turns true only after restoreComposerDraft has applied the
	 * stored text; saves and sends are refused before that.
	 */
	private boolean draftBroken;
	private boolean draftReady;
	/**
	 * Counts user edits to the composer; programmatic setText is excluded through ignoreDraft.
	 * restoreComposerDraft uses a non-zero count to merge early typing with the stored draft
	 * instead of replacing it.
	 */
	private int draftEditVersion;
	private boolean ignoreDraft;
	/**
	 * The last text handed to the draft saver. flushComposerDraft skips a save whose text equals
	 * it, and resets it to null when the save task cannot be queued so the same text can be tried
	 * again.
	 */
	private String queuedDraft;
	private ImageView voiceModeButton;
	private TextView voiceHold;
	private TextView rosterPreviewView;
	private GroupLivePanel groupLivePanel;
	private View emojiControl;
	private AlertDialog emojiDialog;
	private TextView privatePresence;
	private long privatePresenceRun;
	private LinearLayout privateCallControls;
	private Button privateAudio;
	private Button privateVideo;
	private PeerAvailability callAvailability;
	private OnlinePresenceWatch headerPresenceWatch;

	private LinearLayout groupComposer;
	private ChatVoiceSheet voiceSheet;
	private ChatVoicePending voicePending;
	private ChatVoicePlayback inlineVoice;
	private ChatInlineImages inlineImages;
	private ChatVideoPreviews videoPreviews;
	private ChatMediaSendingRows mediaSendingRows;
	private ChatAvailabilityWatch availabilityWatch;
	private AlertDialog messageMenuDialog;
	private MessageMenuLease messageMenuLease;
	private AlertDialog messageConfirmDialog;
	private AlertDialog pendingDialog;
	private PendingMessageLease pendingDialogLease;
	private View onlineDot;
	private OnlineNameView onlineTitle;
	private TextView groupTitle;
	private TextView groupCount;
	private TextView groupMuteIcon;
	private View conversationMuteIcon;

	private ChatMessageForward messageForward;
	private ViewTreeObserver.OnScrollChangedListener stateScroll;
	private Consumer<String> menuClipboardForFixture;
	/**
	 * Set from the private presence watch when the directory reports the peer as freshly online.
	 * updatePrivateOnline combines it with call availability.
	 */
	private boolean directoryPeerOnline;

	/**
	 * Set by the governance read started in createChatView. In a group conversation it adds the
	 * moderation item to the message menu.
	 */
	private boolean platformAdmin;
	private boolean scopeBlocked;
	/**
	 * packetsReady comes from the social capabilities read in onStart and gates attachment kind
	 * PACKET. sending, recalling and querying are single-flight guards for text send or pending
	 * resend, for recall, and for state and receipt queries. stateChecking guards
	 * verifyVisibleMessages.
	 */
	private boolean packetsReady;
	private boolean sending;
	private boolean recalling;
	private boolean stateChecking;

	/**
	 * loading is true while a server history read is in flight, and localLoading while a cache
	 * read is. read, olderAtTop and the catch-up loop check them so requests do not overlap.
	 */
	private boolean loading;
	private boolean localLoading;
	/**
	 * initialReadComplete flips after the first server page is merged; before that the roster
	 * excerpt may show and cache pages may be merged. historyLoadFailed is set only by a failed
	 * older-page read and changes the older button text. historyRetryAvailable makes the status
	 * line tappable for a retry.
	 */
	private boolean initialReadComplete;
	private boolean historyLoadFailed;
	private boolean historyRetryAvailable;
	/**
	 * Warm-up history handed in through withEntryHistory. read uses it once, for the first plain
	 * newest-page read without an anchor, and clears it when it does.
	 */
	private ConversationHistoryWarmup.Entry preparedHistory;
	/**
	 * anchorOpened limits the anchored cache read to once per fragment. entryExcerptSuppressed
	 * keeps the roster excerpt hidden for the whole entry.
	 */
	private boolean anchorOpened;
	private boolean entryExcerptSuppressed;
	/**
	 * Incremented on every scroll change. ReadingPosition and the fallback scroll in
	 * mergeLocalHistory compare it, so neither repositions the list after the user has scrolled.
	 */
	private int viewportVersion;

	private GroupChatState groupChatState;
	/**
	 * groupLiveIntentHandled makes startGroupLive apply the live-room arguments once.
	 * groupLiveManual keeps auto-join paused on rebuilt panels once the user or an intent has
	 * picked a room.
	 */
	private boolean groupLiveIntentHandled;
	private boolean groupLiveManual;
	/**
	 * Set by applyGroupState when sending is blocked in the group. sendText and
	 * attachmentAvailable check it before anything else.
	 */
	private boolean groupSendBlocked;
	/**
	 * One-shot approval consumed by confirmLiveDeparture. It lets the navigation started after a
	 * dialog choice pass through instead of being intercepted a second time.
	 */
	private boolean liveDepartureApproved;
	private AlertDialog liveDepartureDialog;

	/**
	 * Set when a read is requested while another is in flight. The running read's completion then
	 * starts one merge read and clears the flag.
	 */
	private boolean pendingRefresh;
	/**
	 * pendingSnapshotAt is when the last outbox scan finished, and pendingSnapshotLoading stops
	 * parallel scans. pendingSnapshotRun is bumped to cancel a scan; it is volatile because
	 * PendingLoad.current reads it on the worker thread.
	 */
	private long pendingSnapshotAt;
	private boolean pendingSnapshotLoading;
	private volatile long pendingSnapshotRun;

	/**
	 * Returns true while the live-departure dialog owns the back press. A dialog button later
	 * calls onBackPressed, which comes back here with the approval flag set and passes through.
	 */
	@Override
	public boolean onNativeBack() {
		return confirmLiveDeparture(() -> host().onBackPressed());
	}

	/**
	 * Returns false when navigation may go ahead now. Example: in a group whose live room is being
	 * listened to, the first back shows the dialog and returns true. Choosing either button sets
	 * liveDepartureApproved and runs navigation, whose nested call consumes the flag and returns
	 * false.
	 */
	boolean confirmLiveDeparture(Runnable navigation) {
		if (liveDepartureApproved) {
			liveDepartureApproved = false;
			return false;
		}
		// Applies only to a group where the rtc layer reports live viewing of this target together
		// with an active listening request.
		if (!isAdded() || !"group".equals(type) || !runtime().rtc.liveViewerOf(target)
				|| !runtime().rtc.liveListeningRequested()) {
			return false;
		}
		// A second back while the dialog is open is swallowed instead of stacking another dialog.
		if (liveDepartureDialog != null && liveDepartureDialog.isShowing()) {
			return true;
		}
		// The room scope is captured so that each button changes listening only if the same room
		// is still current when the button is tapped.
		String scope = runtime().rtc.liveRoomScope();
		liveDepartureDialog = new AlertDialog.Builder(host())
				.setTitle("离开群聊后继续收听？")
				.setMessage("选择后台收听，切换聊天或页面时声音会继续播放。")
				.setNegativeButton("关闭收听", (dialog, which) -> {
					if (!isAdded()) {
						return;
					}
					// Listening is closed only for the captured room. If the room changed
					// meanwhile, navigation still proceeds without touching it.
					if (scope.equals(runtime().rtc.liveRoomScope())) {
						runtime().rtc.closeBackgroundListening();
					}
					liveDepartureApproved = true;
					navigation.run();
				})
				.setPositiveButton("后台收听", (dialog, which) -> {
					if (!isAdded()) {
						return;
					}
					// If enabling background listening fails, a toast is shown, the flag stays
					// unset and the user stays on the page. If the room changed, the enable step
					// is skipped and navigation proceeds.
					if (scope.equals(runtime().rtc.liveRoomScope())
							&& !runtime().rtc.enableBackgroundListening(name)) {
						Toast.makeText(host(), "暂时无法后台收听，请重试", Toast.LENGTH_SHORT).show();
						return;
					}
					liveDepartureApproved = true;
					navigation.run();
				})
				.create();
		// Clearing the field on dismiss lets a later back press build a new dialog.
		liveDepartureDialog.setOnDismissListener(dialog -> liveDepartureDialog = null);
		liveDepartureDialog.show();
		PageTheme.dialog(liveDepartureDialog);
		return true;
	}

	/**
	 * Callback from GroupChatState. blocked disables the composer and every child of the input
	 * bar. The hint is the all-muted text when muted is also set, the personal-mute text when only
	 * blocked, and the normal hint otherwise. renderMessages follows so rows whose revision string
	 * changed are rebuilt.
	 */
	private void applyGroupState(boolean muted, boolean blocked, String notice) {
		groupSendBlocked = blocked;
		if (groupMuteIcon != null) groupMuteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
		if (composer != null) {
			composer.setEnabled(!blocked);
			composer.setHint(blocked ? (muted ? "全员禁言中" : "你已被禁言") : "输入消息");
		}
		if (groupComposer != null) for (int i = 0; i < groupComposer.getChildCount(); i++)
			groupComposer.getChildAt(i).setEnabled(!blocked);
		renderMessages();
	}

	private final Handler readMarkHandler = new Handler(Looper.getMainLooper());
	private boolean readMarkScheduled;
	/**
	 * Clears the scheduled flag before running, so markVisibleRead can schedule itself again after
	 * a failed report.
	 */
	private final Runnable markVisibleRead = () -> {
		readMarkScheduled = false;
		markVisibleRead();
	};
	/**
	 * Row text last delivered by a server page or confirmed EXACT by a state check, with the
	 * elapsed time it arrived. A row is reported read only while its current text equals this
	 * snapshot; renderMessages drops entries for rows no longer drawn.
	 */
	private final Map<String, String> freshReadBodies = new HashMap<>();
	private final Map<String, Long> freshReadAt = new HashMap<>();
	/**
	 * Highest message id already reported visible. "0" means none, and MessageId.ORDER comparisons
	 * against it keep reports moving forward only.
	 */
	private String readMarkSubmitted = "0";
	/**
	 * Elapsed-time mark taken in onCreateView. measureEntryFrame logs the delay from it to the
	 * first frame that has content.
	 */
	private long entryStarted;
	/**
	 * View-entry counter, incremented when createChatView passes validation, on login change and
	 * in onDestroyView. Closures made for one view capture it, so viewEntryCurrent rejects them
	 * once the view has been replaced.
	 */
	private int viewEntryGeneration;
	private boolean entryFrameLogged;
	private final ChatEntryPosition entryPosition = new ChatEntryPosition();
	/**
	 * Copies of rows that were on screen when the page paused. confirmDepartedVisible reports them
	 * read later only if a server page returns them unchanged. departedSubmitted is the highest id
	 * reported that way.
	 */
	private final Map<String, JSONObject> departedVisible = new HashMap<>();
	private String departedSubmitted = "0";
	private final Handler historyScrollHandler = new Handler(Looper.getMainLooper());
	/**
	 * Scroll offset saved on stop and on view destruction and restored once rows are drawn again.
	 * -1 means nothing has been saved.
	 */
	private int lastReadingY = -1;

	private final Handler syncHandler = new Handler(Looper.getMainLooper());
	private final Handler catchupHandler = new Handler(Looper.getMainLooper());
	/**
	 * Runs every ten seconds while in the foreground: a merge read when nothing is loading, then
	 * it reposts itself. When the screen is not in the foreground or the owner changed, it returns
	 * without reposting, and the loop stays off until startHistoryCatchup.
	 */
	private final Runnable catchupHistory = new Runnable() {
		@Override public void run() {
			if (!foreground || !activeOwner()) return;
			if (!scopeBlocked && !loading && !localLoading) read(false, true);
			catchupHandler.postDelayed(this, 10_000L);
		}
	};
	/**
	 * Elapsed time of the last socket-triggered read. syncScheduled is true while one such read is
	 * posted.
	 */
	private long lastSocketSync;
	private boolean syncScheduled;
	private final Handler stateHandler = new Handler(Looper.getMainLooper());
	/**
	 * Decides which message bodies may be accepted for a given history request. Recalled or
	 * unverified ids are passed to unverify, and every merge path calls canAccept with the request
	 * value captured before its read.
	 */
	private final VisibleBodyProofTracker bodyProofs = new VisibleBodyProofTracker();
	private final Handler draftHandler = new Handler(Looper.getMainLooper());

	/** 会话内已知消息，按 MessageId.ORDER 排序。 */
	private final java.util.TreeMap<String, JSONObject> history = new java.util.TreeMap<>(MessageId.ORDER);
	/** 当前已渲染的本地时间窗口上界；为 null 时显示最新窗口。 */
	private String windowEndId;
	private boolean querying;
	private String beforeCursor;
	private boolean hasMore;
	private String requestedAnchor = "";

	/**
	 * Outbox listener. It ignores other conversations and stale entries, refreshes the pending
	 * snapshot, and when a message was delivered schedules a history read to pick up its server
	 * row.
	 */
	private final WaitingMessageSender.Listener globalQueueChanged = (listenerType, listenerTarget, delivered) -> {
		if (!chatEntryCurrent(generation) || !listenerType.equals(type) || target != listenerTarget) return;
		refreshPendingSnapshot(true);
		if (delivered) scheduleSocketSync();
	};

	/**
	 * Proven media descriptors by message id. rememberMenuImages, hydrateVisibleMedia and
	 * restoreCachedMediaDescriptors fill it, and pruneMessageSelections drops entries whose row
	 * changed.
	 */
	private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
	/**
	 * Ids with a single-message fetch in flight (at most two), and the elapsed time each was last
	 * requested, used to space retries five seconds apart.
	 */
	private final Set<String> mediaHydrating = new HashSet<>();
	private final Map<String, Long> mediaHydratedAt = new HashMap<>();
	/**
	 * Outbox items drawn as pending bubbles, sorted and capped at 100, and the client ids among
	 * them whose server message is already marked recalled.
	 */
	private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();
	private Set<String> pendingRecalled = Collections.emptySet();
	// Keeps insertion order.
	private final LinkedHashMap<String, AccountOutbox.Item> pendingImmediate = new LinkedHashMap<>();
	/**
	 * True when the snapshot must be read again regardless of the ten-second throttle.
	 */
	private boolean pendingSnapshotDirty = true;
	/**
	 * View reuse caches. messageViews and messageViewBodies hold each drawn row view and its
	 * revision string; pendingViews and pendingViewStates do the same for outbox bubbles keyed by
	 * client id.
	 */
	private final Map<String, View> messageViews = new HashMap<>();
	private final Map<String, String> messageViewBodies = new HashMap<>();
	private final Map<String, View> pendingViews = new HashMap<>();
	private final Map<String, String> pendingViewStates = new HashMap<>();

	/**
	 * Debounces read marking to 250 ms after the first trigger. Only one run is queued, and
	 * nothing is queued while not in the foreground.
	 */
	private void scheduleVisibleRead() {
		if (!foreground || readMarkScheduled) return;
		readMarkScheduled = true;
		readMarkHandler.postDelayed(markVisibleRead, 250L);
	}

	/**
	 * Called when a server page or an EXACT state check returns a row; only rows recorded here are
	 * candidates for read marks.
	 */
	private void rememberFreshRead(String id, JSONObject row) {
		freshReadBodies.put(id, row.toString());
		freshReadAt.put(id, SystemClock.elapsedRealtime());
	}

	/**
	 * Clearing this handler also drops the 1800 ms anchor highlight reset that
	 * restoreAnchoredHistory posts on the same handler.
	 */
	private void stopVisibleRead() {
		readMarkScheduled = false;
		readMarkHandler.removeCallbacksAndMessages(null);
		freshReadBodies.clear();
		freshReadAt.clear();
	}

	private void markVisibleRead() {
		markVisibleRead(false);
	}

	/** 把屏幕上可见、且正文未变的最新消息上报为已读。 */
	private void markVisibleRead(boolean force) {
		// Reports the newest on-screen row whose body is fresh. force skips only the isAdded and
		// isResumed check, so onPause can still report. The session, foreground and scope checks
		// always apply.
		Activity activity = getActivity();
		if (!(activity instanceof MainActivity) || ownerSessions == null || ownerSession == null) return;
		SessionManager sessions = ((MainActivity) activity).runtime().sessions;
		if (sessions != ownerSessions || !ownerSessions.current(ownerSession) || !foreground || scopeBlocked
				|| !(force || isAdded() && isResumed())) return;
		long now = SystemClock.elapsedRealtime();
		Rect rect = new Rect();
		String newest = "0";
		// Scans every drawn row view and keeps the greatest id by MessageId.ORDER that passes the
		// fresh-body and policy checks.
		for (Map.Entry<String, View> entry : messageViews.entrySet()) {
			String id = entry.getKey();
			JSONObject row = history.get(id);
			Long freshAt = freshReadAt.get(id);
			View content = entry.getValue().findViewWithTag("message-content");
			if (content == null) continue;
			// A row counts as visible when at least the smaller of ui.d(24f) and its own height is
			// on screen, so a row shorter than that must be fully shown.
			boolean visible = content.isShown() && content.getGlobalVisibleRect(rect) && rect.width() > 0
					&& rect.height() >= Math.min(ui.d(24f), content.getHeight());
			// The current row text must equal the remembered fresh text, and VisibleReadMarkPolicy
			// decides from the submitted id, visibility and timing, so only bodies the server
			// recently confirmed are reported.
			if (row != null && row.toString().equals(freshReadBodies.get(id)) && freshAt != null
					&& VisibleReadMarkPolicy.maySend(id, readMarkSubmitted, true, visible, freshAt, now)
					&& MessageId.ORDER.compare(id, newest) > 0) {
				newest = id;
			}
		}
		// No qualifying row: nothing is sent and readMarkSubmitted stays as it is.
		if ("0".equals(newest)) return;
		// readMarkSubmitted advances only after the dashboard call returns; a runtime exception
		// schedules another attempt.
		try {
			runtime().dashboard.messagesVisible(type, target, newest);
			readMarkSubmitted = newest;
		} catch (RuntimeException e) {
			scheduleVisibleRead();
		}
	}

	/** 离开前记下仍在屏幕上的消息快照，供之后与服务端页比对。 */
	private void captureDepartingVisible() {
		// The snapshot is rebuilt on each pause. Rows are copied by reparsing their text, so the
		// snapshot holds objects separate from history.
		departedVisible.clear();
		if (ui == null || ownerSessions == null || ownerSession == null || !ownerSessions.current(ownerSession)) return;
		Rect rect = new Rect();
		for (Map.Entry<String, View> entry : messageViews.entrySet()) {
			View content = entry.getValue().findViewWithTag("message-content");
			JSONObject row = history.get(entry.getKey());
			// Uses the same on-screen height rule as markVisibleRead but without the fresh-body
			// requirement; comparison with the server happens later in confirmDepartedVisible.
			if (content != null && row != null && content.isShown() && content.getGlobalVisibleRect(rect)
					&& rect.height() >= Math.min(ui.d(24f), content.getHeight())) {
				try {
					departedVisible.put(entry.getKey(), new JSONObject(row.toString()));
				} catch (Exception ignored) {
				}
			}
		}
	}

	/** 只有与离开时快照完全一致的消息才会补报为已读。 */
	private void confirmDepartedVisible(OwnMessageHistory.Page page, NativeRuntime runtime,
			SessionManager.Capture capture) {
		// Runs from read completions that arrive after the entry changed, so rows seen before
		// leaving can still be reported even though they are no longer shown.
		if (!runtime.sessions.current(capture) || departedVisible.isEmpty()) return;
		String newest = "0";
		for (OwnMessageHistory.Message message : page.messages) {
			JSONObject row = departedVisible.get(message.id);
			// Every stored field must equal the server message, a null thumb must match a JSON
			// null, the id must pass MessageId.legacySigned and be above the best id found so far.
			// Any mismatch skips the row.
			if (row == null || !message.sender.equals(row.optString("sender_id"))
					|| !message.receiver.equals(row.optString("receiver_id"))
					|| !message.type.equals(row.optString("msg_type"))
					|| !message.content.equals(row.optString("content"))
					|| !message.status.equals(row.optString("status"))
					|| !message.createdAt.equals(row.optString("created_at"))
					|| !Objects.equals(message.thumb, row.isNull("thumb") ? null : row.optString("thumb"))
					|| !message.duration.equals(row.optString("duration"))
					|| !message.size.equals(row.optString("size")) || !MessageId.legacySigned(message.id, false)
					|| MessageId.ORDER.compare(message.id, newest) <= 0) {
				continue;
			}
			newest = message.id;
		}
		// Reports only when the id is newer than both the last departed report and the last live
		// read mark, so this path does not repeat an id already sent by itself or by
		// markVisibleRead.
		if (MessageId.ORDER.compare(newest, departedSubmitted) > 0
				&& MessageId.ORDER.compare(newest, readMarkSubmitted) > 0) {
			departedSubmitted = newest;
			runtime.dashboard.messagesVisible(type, target, newest);
		}
	}

	/** 滑到顶部：先把渲染窗口前移，窗口已到最早处再读取更早的本地记录。 */
	private void olderAtTop() {
		// Example: with 300 rows and the window at the newest (end = 300), the window end moves to
		// the 240th row, bringing 60 older rows into view. With end = 150 it moves to the 120th
		// row. When end is 120 or less the window already starts at the oldest row, so older data
		// is loaded instead.
		if (!chatEntryCurrent(generation) || loading || localLoading) return;
		List<String> ids = new ArrayList<>(history.keySet());
		int end = windowEndId == null ? ids.size() : ids.indexOf(windowEndId) + 1;
		if (end > 120) {
			ReadingPosition position = new ReadingPosition();
			windowEndId = ids.get(Math.max(120, end - 60) - 1);
			renderMessages();
			// restore with inserted true keeps the reading anchor in place instead of following
			// the bottom.
			position.restore(true, generation);
			return;
		}
		loadOlderLocal();
	}

	/** 当前窗口内最多 120 条消息，按时间升序。 */
	private List<JSONObject> renderedRows() {
		// A window end whose row was removed by a recall, hide or pruning falls back to the newest
		// window.
		if (windowEndId != null && !history.containsKey(windowEndId)) {
			windowEndId = null;
		}
		// headMap is inclusive, so the window end row itself is drawn.
		NavigableMap<String, JSONObject> window = windowEndId == null ? history : history.headMap(windowEndId, true);
		List<JSONObject> rows = new ArrayList<>(120);
		for (JSONObject row : (Collection<JSONObject>) window.descendingMap().values()) {
			rows.add(row);
			if (rows.size() == 120) break;
		}
		Collections.reverse(rows);
		// Side effect: the jump-to-newest button is shown only when the window ends before the
		// newest id in history.
		if (newerButton != null) {
			newerButton.setVisibility(windowEndId != null && !history.isEmpty()
					&& MessageId.ORDER.compare(windowEndId, history.lastKey()) < 0 ? View.VISIBLE : View.GONE);
		}
		return rows;
	}

	private void updateHistoryHint() {
		if (olderButton == null) return;
		olderButton.setText(loading ? "正在读取更早消息…"
				: historyLoadFailed ? "读取失败，点击重试"
				: "上滑查看更早消息");
		olderButton.setEnabled(!loading);
		// The older control appears after the first server page once the server reports more
		// history or more than one 120-row window exists locally.
		olderButton.setVisibility(initialReadComplete && (hasMore || history.size() > 120) ? View.VISIBLE : View.GONE);
	}

	/** 先从本地缓存补更早的消息，没有可用记录时再向服务端读取。 */
	private void loadOlderLocal() {
		// With no local rows or no visibility object, older history comes straight from the
		// server.
		if (history.isEmpty() || visibility == null) {
			read(true, false);
			return;
		}
		int entryGeneration = generation;
		String oldest = history.firstKey();
		// Captured on the UI thread before the cache read, so proof checks judge the rows against
		// the request that started them.
		long historyRequest = bodyProofs.historyRequest();
		AccountMessageCache cache = this.cache;
		Activity activity = getActivity();
		localLoading = true;
		olderButton.setEnabled(false);
		olderButton.setText("正在读取更早消息…");
		try {
			// Reads up to 30 cached rows anchored at the current oldest id on chatDisk. A read
			// error or an owner change leaves the list empty, which leads to a server read.
			runtime().chatDisk.execute(() -> {
				List<JSONObject> loaded = Collections.emptyList();
				try {
					if (activeOwner()) {
						loaded = cache.read(type, target, oldest, 30);
					}
				} catch (Exception ignored) {
				}
				List<JSONObject> rows = loaded;
				activity.runOnUiThread(() -> {
					if (!chatEntryCurrent(entryGeneration)) return;
					localLoading = false;
					ReadingPosition position = new ReadingPosition();
					int added = 0;
					for (JSONObject row : rows) {
						try {
							String id = messageId(row);
							// Each cached row must be new to history, not recalled, visible to
							// this account, within the local replay range, and accepted by the
							// body-proof tracker.
							if (!history.containsKey(id) && !"recalled".equals(row.optString("status"))
									&& visibility.visible(id)
									&& visibility.canReplayLocal(row.optString("created_at"))
									&& bodyProofs.canAccept(id, historyRequest)) {
								history.put(id, row);
								added++;
							}
						} catch (Exception ignored) {
						}
					}
					// Added rows keep hasMore true so the server can still be asked for older
					// pages, and the window is pinned to the 120 oldest rows. Example: 100 rows
					// plus 30 added gives 130, so rows 1 to 120 show and the newest 10 sit behind
					// the jump-to-newest button.
					if (added > 0) {
						beforeCursor = history.firstKey();
						hasMore = true;
						if (history.size() > 120) {
							windowEndId = new ArrayList<>(history.keySet()).get(119);
						}
						historyLoadFailed = false;
						renderMessages();
						position.restore(true, entryGeneration);
					} else {
						read(true, false);
					}
					updateHistoryHint();
				});
			});
		} catch (RejectedExecutionException e) {
			localLoading = false;
			read(true, false);
		}
	}


    // Coalesces socket-triggered reads: at most one pending, spaced about 450 ms apart.
    private void scheduleSocketSync() {
        if (!foreground || !activeOwner() || scopeBlocked || syncScheduled) return;
        syncScheduled = true;
        int expected = generation;
        // Example: a read 100 ms ago leaves 350 ms to wait. A read 2 s ago gives a negative
        // remainder, which is clamped to the 100 ms floor.
        long remaining = 450L - (SystemClock.elapsedRealtime() - lastSocketSync);
        syncHandler.postDelayed(() -> {
            syncScheduled = false;
            // The captured generation drops a sync posted before onStop or a scope block.
            if (expected == generation && foreground && activeOwner() && !scopeBlocked) {
                lastSocketSync = SystemClock.elapsedRealtime();
                read(false, true);
            }
        }, Math.max(100L, remaining));
    }

    private void cancelSocketSync() {
        syncHandler.removeCallbacksAndMessages(null);
        syncScheduled = false;
    }

    /**
     * Removes any earlier post first, so repeated onStart calls keep a single ten-second loop.
     */
    private void startHistoryCatchup() {
        catchupHandler.removeCallbacksAndMessages(null);
        catchupHandler.postDelayed(catchupHistory, 10_000L);
    }

    private void stopHistoryCatchup() { catchupHandler.removeCallbacksAndMessages(null); }

    /**
     * Scrolls to the bottom of the first child by arithmetic. Example: content 2000 px, viewport
     * 800 px and no padding gives 1200. Content shorter than the viewport gives a negative value,
     * clamped to 0. A read-mark check follows because new rows may now be visible.
     */
    private void showLatestWithoutFocus(ScrollView list) {
        if (list.getChildCount() == 0) return;
        int content = list.getChildAt(0).getHeight();
        int visible = list.getHeight();
        int top = Math.max(0,
                content - visible + list.getPaddingTop() + list.getPaddingBottom());
        list.scrollTo(0, top);
        scheduleVisibleRead();
    }

    /**
     * Private chats get a three-item dialog: settings, profile, or a merge re-read. Groups open
     * the group details page directly. The dialog checks the view entry again when an item is
     * tapped.
     */
    private void showConversationMenu(int generation) {
        if (!viewEntryCurrent(generation, false)) return;
        if (this.type.equals("private")) {
            AlertDialog menu = new android.app.AlertDialog.Builder(getActivity())
                    .setItems(new String[] { "聊天设置", "联系人资料", "重新读取会话" },
                            (dialog, which) -> {
                                if (!viewEntryCurrent(generation, false)) return;
                                if (which == 0) {
                                    host().show(PrivateChatSettingsFragment.create(target), true);
                                } else if (which == 1) {
                                    host().show(ImPublicProfileFragment.create(target), true);
                                } else read(false, true);
                            }).create();
            menu.show();
            return;
        }
        host().show(GroupDetailsFragment.create(target), true);
    }

    /**
     * Only packs the arguments; createChatView reads them back and validates type and target
     * there.
     */
    public static ChatFragment create(String type, long target, String name) {
        ChatFragment fragment = new ChatFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("_system_native", true);
        arguments.putString("type", type);
        arguments.putLong("target", target);
        arguments.putString("name", name);
        fragment.setArguments(arguments);
        return fragment;
    }
    private void onMediaSendChanged() {
        // Callback from ChatMediaSendingRows. Whether the reader was near the bottom (within
        // ui.d(80.0F)) is taken before the rows update, so the list follows new upload rows only
        // for a reader already at the bottom.
        if (mediaSendingRows == null || !foreground || !activeOwner() || scopeBlocked)
            return;
        boolean bottom = scroll != null && LocalHistoryReplay.followsBottom(scroll.getScrollY(),
                scroll.getChildAt(0).getHeight(), scroll.getHeight(), ui.d(80.0F));
        int previousRows = mediaSendingRows.getChildCount();
        // A changed update means outbox items may have moved between upload rows and pending
        // bubbles, so the snapshot is read again. A new receipt also triggers a coalesced history
        // sync.
        if (mediaSendingRows.update(history)) {
            refreshPendingSnapshot(true);
            if (!pendingSnapshot.isEmpty()) renderMessages();
        }
        if (mediaSendingRows.newReceipt()) scheduleSocketSync();
        if (bottom && mediaSendingRows.getChildCount() > previousRows) scroll.post(() -> {
            if (foreground && activeOwner()) showLatestWithoutFocus(scroll);
        });
    }
    private void clearRosterPreview() {
        if (rosterPreviewView == null) return;
        rosterPreviewView.setText("");
        rosterPreviewView.setVisibility(View.GONE);
    }

    /**
     * Also drops the dashboard's message snapshots, so conversation excerpts are rebuilt after a
     * recall.
     */
    private void invalidateRosterPreview() {
        clearRosterPreview();
        runtime().dashboard.invalidateMessageSnapshots();
    }

    private void updateRosterPreview() {
        // The conversation-list excerpt shows only before the first server page and only when
        // nothing local could make it stale: no deleted-through marker, no local hidden filter, no
        // anchor. It is also hidden when it equals the newest loaded row's content, which is
        // already on screen.
        if (rosterPreviewView == null || entryExcerptSuppressed || !activeOwner()
                || scopeBlocked || visibility == null || hidden == null
                || !"0".equals(visibility.deletedThrough()) || hidden.hasLocalFilter()
                || !requestedAnchor.isEmpty() || initialReadComplete) {
            clearRosterPreview();
            return;
        }
        String preview = runtime().dashboard.conversationExcerpt(ownerSession, type, target);
        if (preview.isEmpty() || (!history.isEmpty()
                && preview.equals(history.lastEntry().getValue().optString("content")))) {
            clearRosterPreview();
            return;
        }
        rosterPreviewView.setText(preview);
        rosterPreviewView.setVisibility(View.VISIBLE);
    }

    void suppressEntryExcerpt() { entryExcerptSuppressed = true; }

    void withEntryHistory(ConversationHistoryWarmup.Entry entry) { preparedHistory = entry; }

    /**
     * MessageId.positive normalises the anchor before it is stored; createChatView checks it again
     * and drops it if that check throws.
     */
    public static ChatFragment createAt(String type, long target, String name, String anchor) {
        ChatFragment fragment = create(type, target, name);
        fragment.getArguments().putString("message_anchor", MessageId.positive(anchor));
        return fragment;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }
    private NativeRuntime runtime() { return host().runtime(); }

    /**
     * The start time feeds measureEntryFrame, and the trace section wraps the whole view build.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        entryStarted = SystemClock.elapsedRealtime();
        entryFrameLogged = false;
        Trace.beginSection("MireTiaChat.createView");
        try { return createChatView(inflater, container, saved); }
        finally { Trace.endSection(); }
    }
  /**
   * Distance from the top, passed through ui.d, within which upward scrolling triggers loading of
   * older history.
   */
  private static final int ENTRY_ZONE_DP = 40;

  // 构建聊天页：标题栏、消息列表与输入栏
  private View createChatView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    // The fragment instance, and with it history, can outlive its view. If the previous owner
    // capture is no longer current, the kept rows and cursors are dropped before binding to the
    // new capture.
    ownerSessions = runtime().sessions;
    SessionManager.Capture currentOwner = ownerSessions.capture();
    if (ownerSession != null && !ownerSessions.current(ownerSession)) {
      history.clear();
      lastReadingY = -1;
      initialReadComplete = false;
      beforeCursor = null;
      hasMore = false;
    }
    ownerSession = currentOwner;
    // A restored instance uses the owner saved in onSaveInstanceState. Example: if the saved
    // bound_owner differs from the current login's uid, a page asking the user to re-enter is
    // returned and nothing else is built.
    ownerUid = state == null
        ? (currentOwner == null ? "" : currentOwner.stamp.uid)
        : state.getString("bound_owner", "");
    if (currentOwner == null || ownerUid.isEmpty() || !ownerUid.equals(currentOwner.stamp.uid)) {
      LinearLayout stale = (ui = new Ui(getActivity())).col();
      ui.status(stale, "当前登录已变化，请重新进入会话。");
      return stale;
    }
    Bundle b = getArguments();
    type = b == null ? "" : b.getString("type", "");
    target = b == null ? 0 : b.getLong("target");
    name = b == null ? "" : b.getString("name", "");
    List<String> validConversationTypes = Arrays.asList(
        "private",
        "group");
    // Only private or group with a target from 1 to Integer.MAX_VALUE is accepted, and a private
    // chat with the owner's own uid is refused. repo stays null in that case, so onStart starts
    // nothing.
    if (!validConversationTypes.contains(type) || target <= 0 || target > Integer.MAX_VALUE
        || ("private".equals(type) && ownerUid.equals(Long.toString(target)))) {
      repo = null;
      LinearLayout invalid = (ui = new Ui(getActivity())).col();
      ui.status(invalid, "会话范围无效，请从消息列表重新进入。");
      return invalid;
    }
    // The session listener is registered only for a valid view and removed in onDestroyView.
    ownerSessions.addListener(this);
    // Each click handler built below captures this value and checks it with viewEntryCurrent
    // before acting.
    int entryGeneration = ++viewEntryGeneration;
    requestedAnchor = getArguments().getString("message_anchor", "");
    // An anchor that fails validation is dropped, and the conversation opens at the newest
    // messages instead.
    if (!requestedAnchor.isEmpty()) try {
      MessageId.positive(requestedAnchor);
    } catch (Exception ignored) {
      requestedAnchor = "";
    }
    // A saved contact note replaces the passed name in private chats; any storage error keeps the
    // name as given.
    if (type.equals("private")) try {
      String note = new ConversationPreferences(runtime().storageContext(), runtime().sessions.capture().stamp.uid).note(target);
      if (!note.isEmpty()) name = note;
    } catch (Exception ignored) {}
    // Private target 2 gets a fixed title that overrides any note.
    if (type.equals("private") && target == 2) name = "热爱私人小助手";
    repo = new NewImRepository(runtime().api, runtime().sessions, runtime().outbox());
    proofs = new OriginalMessageReadRepository(runtime().api, runtime().sessions);
    runtime().historyWarmup.enter(type, target);
    cache = runtime().messageCache();
    historyRepo = new OriginalHistoryRepository(runtime().api, runtime().sessions);
    stateRepo = new OriginalMessageStatesRepository(runtime().api, runtime().sessions);
    // When no history was kept, cursors are reset so the first reads start from the newest page.
    if (history.isEmpty()) {
      beforeCursor = null;
      hasMore = false;
      initialReadComplete = false;
    }
    pendingRefresh = false;
    scopeBlocked = false;
    // If the visibility object cannot be built, the scope is blocked, which requires the reconcile
    // path before anything is read.
    try {
      visibility = runtime().historyVisibility(type, target);
      scopeBlocked = visibility.blocked();
    } catch (Exception ignored) {
      scopeBlocked = true;
      visibility = null;
    }
    ui = new Ui(getActivity());
    // Without the hidden-message store, rows are not filtered by local hiding, and
    // resolveMessageMenu refuses every message action because it requires the store.
    try {
      hidden = new LocalHiddenMessages(runtime().storageContext(), ChatFragment.this.runtime().sessions.capture().stamp.uid, type, target);
    } catch (Exception ignored) {
      hidden = null;
    }
    inlineImages = new ChatInlineImages(host());
    LinearLayout page = ui.col();
    page.setPadding(0, 0, 0, 0);
    page.setBackgroundColor(0xFF111111);
    LinearLayout header = ui.row();
    TextView back = ui.icon("left", 23, 0xFFD6D6D6);
    back.setContentDescription("返回");
    ui.touch(back, 0xFF111111, 0);
    // allowBlocked is true so back still works while the scope is blocked. onNativeBack may show
    // the live-departure dialog instead of popping.
    back.setOnClickListener(v -> {
      if (viewEntryCurrent(entryGeneration, true)) {
        NativeMessageUi.dismissKeyboard(host());
        if (!onNativeBack()) getFragmentManager().popBackStack();
      }
    });
    header.addView(back, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    // One title view serves both kinds: onlineTitle points at it only in private chats, while
    // groupTitle points at it in both and is updated by applyGroupMetadata.
    OnlineNameView title = new OnlineNameView(getActivity(), 0xFFD6D6D6, true);
    title.setText(name);
    onlineTitle = type.equals("private") ? title : null;
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    groupTitle = title;
    title.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout titleRow = ui.row();
    titleRow.setGravity(Gravity.CENTER);
    title.setMaxWidth(ui.d(220));
    titleRow.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(48), 1));
    groupCount = ui.text("", 17, 0xFFD6D6D6, true);
    groupCount.setGravity(Gravity.CENTER_VERTICAL);
    groupCount.setSingleLine(true);
    groupCount.setContentDescription("群成员人数");
    titleRow.addView(groupCount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(48)));
    onlineDot = new View(getActivity());
    onlineDot.setBackground(ui.bg(0xFF07C160, 4, false));
    onlineDot.setContentDescription("对方在线");
    onlineDot.setVisibility(View.GONE);
    LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(ui.d(7), ui.d(7));
    dotLayout.leftMargin = ui.d(6);
    if (type.equals("private")) titleRow.addView(onlineDot, dotLayout);
    FrameLayout titleCenter = new FrameLayout(getActivity());
    titleCenter.addView(titleRow, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ui.d(48),
        Gravity.CENTER));
    header.addView(titleCenter, new LinearLayout.LayoutParams(0, ui.d(48), 1));
    View conversationMute = null;
    if (type.equals("group")) {
      conversationMute = SocialStyle.icon(host(), ui, "social-muted", 16, 0xFF909090);
      conversationMute.setTag("conversation-do-not-disturb");
      conversationMute.setContentDescription("消息免打扰已开启");
      conversationMute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      conversationMute.setVisibility(View.GONE);
      LinearLayout.LayoutParams conversationMuteLayout = new LinearLayout.LayoutParams(ui.d(20), ui.d(48));
      conversationMuteLayout.leftMargin = ui.d(4);
      titleRow.addView(conversationMute, conversationMuteLayout);
    }
    conversationMuteIcon = conversationMute;
    if (type.equals("group")) {
      Button live = ui.button("", false, () -> openGroupLiveDirectory(entryGeneration));
      MessagingStyle.iconButton(ui, live, "videocam", "群内直播");
      live.setBackgroundColor(Color.TRANSPARENT);
      header.addView(live, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    }
    Button conversationMenu = ui.button("", false, () -> showConversationMenu(entryGeneration));
    MessagingStyle.iconButton(ui, conversationMenu, "more-filled", "会话更多");
    conversationMenu.setBackgroundColor(Color.TRANSPARENT);
    header.addView(conversationMenu, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    ui.add(page, header, 52);
    if (type.equals("group")) {
      groupMuteIcon = ui.text("", 16, 0xFF909090, false);
      Drawable muteBadge = getResources().getDrawable(R.drawable.group_mic_off, null);
      muteBadge.setTint(0xFF909090);
      muteBadge.setBounds(0, 0, ui.d(16), ui.d(16));
      groupMuteIcon.setCompoundDrawables(null, null, muteBadge, null);
      groupMuteIcon.setGravity(Gravity.CENTER);
      groupMuteIcon.setContentDescription("全员禁言中");
      groupMuteIcon.setVisibility(View.GONE);
      titleRow.addView(groupMuteIcon, new LinearLayout.LayoutParams(ui.d(22), ui.d(48)));
      // The live panel and its browse row are inserted directly below the header.
      attachGroupLive(page, page.getChildCount());
    }
    // Call buttons are created for both kinds but attached only in private chats, and the subtitle
    // row holding them is then left hidden.
    LinearLayout callRow = ui.row();
    privateCallControls = callRow;
    Button privateAudioButton = ui.button("实时语音", false, () -> {
      if (viewEntryCurrent(entryGeneration, false)) startMedia("audio");
    });
    Button privateVideoButton = ui.button("实时视频", false, () -> {
      if (viewEntryCurrent(entryGeneration, false)) startMedia("video");
    });
    privateAudio = privateAudioButton;
    privateVideo = privateVideoButton;
    MessagingStyle.iconButton(ui, privateAudioButton, "phone", "实时语音");
    MessagingStyle.iconButton(ui, privateVideoButton, "videocam", "实时视频");
    callRow.addView(privateAudioButton, new LinearLayout.LayoutParams(ui.d(40), ui.d(44)));
    callRow.addView(privateVideoButton, new LinearLayout.LayoutParams(ui.d(40), ui.d(44)));
    if (type.equals("private")) {
      TextView presence = ui.text("可以发送文字和图片", 11, 0xFF909090, false);
      presence.setVisibility(View.GONE);
      privatePresence = presence;
      callRow.setVisibility(View.VISIBLE);
      LinearLayout subtitleRow = ui.row();
      presence.setVisibility(View.VISIBLE);
      subtitleRow.addView(presence, new LinearLayout.LayoutParams(0, ui.d(36), 1));
      subtitleRow.addView(callRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(40)));
      ui.add(page, subtitleRow, 40);
      subtitleRow.setVisibility(View.GONE);
    }
    // The governance read sets platformAdmin, which adds moderation to the message menu in groups.
    GovernanceUi.read(host(), () -> isAdded() && activeOwner(), response -> platformAdmin = response.optBoolean("platform_admin"));
    status = ui.status(page, "");
    // Tapping the status retries only after a failed read left history empty.
    status.setOnClickListener(v -> {
      if (historyRetryAvailable && viewEntryCurrent(entryGeneration, true) && !scopeBlocked) read(false, false);
    });
    // Reconcile performs the authoritative read, the only read allowed while the scope is blocked;
    // an accepted page clears the block.
    reconcile = ui.button("重新核对会话", false, () -> {
      if (!viewEntryCurrent(entryGeneration, true)) return;
      if (visibility == null) {
        status.setText("本机会话范围暂不能安全读取，请保留应用数据后反馈。");
        return;
      }
      read(false, false, true);
    });
    rosterPreviewView = ui.text("", 15, 0xFFD6D6D6, false);
    rosterPreviewView.setMaxLines(3);
    rosterPreviewView.setTag("chat-entry-excerpt");
    rosterPreviewView.setEllipsize(TextUtils.TruncateAt.END);
    rosterPreviewView.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(12));
    rosterPreviewView.setBackground(ui.bg(0xFF242424, 0, false));
    rosterPreviewView.setVisibility(View.GONE);
    ui.add(page, rosterPreviewView, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Shows the conversation-list excerpt before any history arrives, when updateRosterPreview's
    // conditions allow it.
    updateRosterPreview();
    ui.add(page, reconcile, 44);
    reconcile.setVisibility(scopeBlocked ? View.VISIBLE : View.GONE);
    messages = ui.col();
    LinearLayout body = ui.col();
    body.setPadding(ui.d(12), 0, ui.d(12), 0);
    scroll = ui.scroll(body);
    scroll.setBackgroundColor(0xFF111111);
    // Any drag tells entryPosition the reader has moved, which stops later pages from pulling the
    // list to the bottom.
    scroll.setOnTouchListener((v, ev) -> {
      if (ev.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) entryPosition.userMoved();
      return false;
    });
    // Every scroll bumps viewportVersion, records upward movement, loads visible media, inline
    // images and video posters, and schedules read marking.
    scroll.setOnScrollChangeListener((v, x, y, oldx, oldy) -> {
      viewportVersion++;
      if (y < oldy) entryPosition.userMoved();
      hydrateVisibleMedia();
      if (inlineImages != null) inlineImages.visible();
      if (videoPreviews != null) videoPreviews.visible();
      scheduleVisibleRead();
      // 上滑接近顶部时延迟读取更早消息
      if (ChatWindowPolicy.autoOlder(foreground, initialReadComplete, loading || localLoading, hasMore || history.size() > 120, y < oldy, y, ui.d(ENTRY_ZONE_DP))) {
        // Only the latest trigger survives. After 120 ms the load runs only if the view is still
        // within the entry zone and the entry is still current.
        historyScrollHandler.removeCallbacksAndMessages(null);
        historyScrollHandler.postDelayed(() -> {
          if (chatEntryCurrent(generation) && scroll.getScrollY() <= ui.d(ENTRY_ZONE_DP)) olderAtTop();
        }, 120);
      }
    });
    page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    Button older = ui.button("读取更早消息", false, () -> {
      if (viewEntryCurrent(entryGeneration, false)) olderAtTop();
    });
    olderButton = older;
    older.setTextSize(12);
    older.setBackground(ui.bg(0xFF111111, 0, false));
    // Initial visibility only; updateHistoryHint sets it on every render.
    older.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    body.addView(older, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(30)));
    body.addView(messages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Upload progress rows sit after the message rows and report changes through
    // onMediaSendChanged.
    mediaSendingRows = new ChatMediaSendingRows(
        host(), ui, ownerUid, type, target,
        () -> foreground && activeOwner() && !scopeBlocked, this::onMediaSendChanged);
    body.addView(mediaSendingRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Returns the window to the newest rows, then scrolls to the bottom after layout, once the new
    // content height is known.
    Button newerButtonView = ui.button("回到最新消息 ↓", false, () -> {
      if (!chatEntryCurrent(generation)) return;
      windowEndId = null;
      renderMessages();
      scroll.post(() -> {
        if (chatEntryCurrent(generation)) showLatestWithoutFocus(scroll);
      });
    });
    newerButton = newerButtonView;
    newerButtonView.setTextSize(12);
    newerButtonView.setVisibility(View.GONE);
    body.addView(newerButtonView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(40)));
    updateHistoryHint();
    ui.gap(page, 1);
    LinearLayout inputBar = ui.row();
    ImageView emoji = HomeVectorIcons.icon(getActivity(), "emoji");
    emojiControl = emoji;
    // The emoji control stays disabled until the stored draft has loaded, so emoji cannot be
    // inserted into a composer that is about to be overwritten.
    emoji.setEnabled(draftReady && !draftBroken);
    emoji.setAlpha(emoji.isEnabled() ? 1 : .35f);
    emoji.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
    NativeMessageUi.interactive(ui, emoji, 0, 0, "表情");
    emoji.setOnClickListener(v -> {
      if (!viewEntryCurrent(entryGeneration, false)) return;
      if (emojiDialog != null && emojiDialog.isShowing()) return;
      int draftGeneration = generation;
      emojiDialog = EmojiPanel.show(getActivity(), emojiText -> {
        // The insertion is dropped if the entry, generation or draft state changed while the panel
        // was open.
        if (!viewEntryCurrent(entryGeneration, false) || draftGeneration != generation || composer == null || !draftReady || draftBroken) return;
        // Negative selection ends are clamped to 0 and reversed ends are ordered. Example: start 5
        // and end 2 replace characters 2 to 5 with the emoji.
        int selectionStart = Math.max(0, composer.getSelectionStart());
        int selectionEnd = Math.max(0, composer.getSelectionEnd());
        composer.getText().replace(
            Math.min(selectionStart, selectionEnd),
            Math.max(selectionStart, selectionEnd),
            emojiText);
      });
    });
    inputBar.addView(emoji, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    ImageView add = HomeVectorIcons.icon(getActivity(), "plus");
    add.setPadding(ui.d(11), ui.d(11), ui.d(11), ui.d(11));
    NativeMessageUi.interactive(ui, add, 0, 0, "聊天附件");
    add.setOnClickListener(v -> {
      if (!viewEntryCurrent(entryGeneration, false)) return;
      Bundle out = new Bundle();
      out.putString("conv_type", type);
      out.putString("target_id", Long.toString(target));
      out.putString("peer_name", name);
      ChatAttachmentMenu menu = new ChatAttachmentMenu(type.equals("group"));
      // attachmentAvailable disables unavailable entries. Action 8 opens packet creation, 4 and 5
      // start audio or video calls, 7 opens the profile and 2 opens the voice recorder. 0, 1 and 3
      // open photo, camera and video picking; any other value opens file picking.
      attachmentSheet = NativeMessageUi.gridSheet(host(), ui, menu.titles, menu.icons, index -> attachmentAvailable(menu.actions[index]), index -> {
        int action = menu.actions[index];
        if (!viewEntryCurrent(entryGeneration, false)) return;
        if (action == 8) {
          host().show(SocialPages.packetCreate(type, target), true);
          return;
        }
        if (action == 4 || action == 5) {
          startMedia(action == 4 ? "audio" : "video");
          return;
        }
        if (action == 7) {
          host().show(ImPublicProfileFragment.create(target), true);
          return;
        }
        if (action == 2) {
          openVoiceSheet(entryGeneration);
          return;
        }
        out.putString("_open_action", action == 0 ? "photo" : (action == 1 ? "camera" : (action == 3 ? "video" : "file")));
        NativeMessageUi.open(host(), "chat-attachment", out);
      });
    });
    inputBar.addView(add, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    composer = ui.field("输入消息", false, false);
    composer.setBackground(ui.bg(0xFF242424, 6, false));
    composer.setPadding(ui.d(10), ui.d(7), ui.d(10), ui.d(7));
    composer.setSingleLine(false);
    composer.setMinLines(1);
    composer.setMaxLines(5);
    composer.setTextSize(17);
    composer.setMinHeight(ui.d(40));
    composer.setGravity(Gravity.TOP | Gravity.START);
    composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    composer.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // Matches the 100,000-character limit that restoreComposerDraft enforces on stored drafts.
    composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100000)});
    composer.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEND && viewEntryCurrent(entryGeneration, false)) {
        sendText();
        return true;
      }
      return false;
    });
    inputBar.addView(composer, new LinearLayout.LayoutParams(0, ui.d(48), 1));
    Button send = ui.button("发送", true, () -> {
      if (viewEntryCurrent(entryGeneration, false)) sendText();
    });
    LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(ui.d(70), ui.d(48));
    sendLayout.leftMargin = ui.d(8);
    composerSend = send;
    inputBar.addView(send, sendLayout);
    // The bar is rebuilt in its final order: voice toggle, composer, hold-to-talk, emoji,
    // attachment, send. The views added above are reused, and send stays hidden until text is
    // typed.
    inputBar.removeAllViews();
    inputBar.setTag("chat-composer-row");
    inputBar.setPadding(ui.d(4), ui.d(6), ui.d(4), ui.d(6));
    inputBar.setBackgroundColor(0xFF1F1F1F);
    inputBar.setGravity(Gravity.BOTTOM);
    ImageView voice = new ImageView(getActivity());
    voiceModeButton = voice;
    voice.setImageResource(R.drawable.chat_microphone);
    voice.setScaleType(ImageView.ScaleType.FIT_CENTER);
    voice.setPadding(ui.d(11), ui.d(11), ui.d(11), ui.d(11));
    NativeMessageUi.interactive(ui, voice, 0, 0, "录制语音消息");
    voice.setOnClickListener(v -> {
      if (!viewEntryCurrent(entryGeneration, false)) return;
      voiceMode = !voiceMode;
      syncVoiceInput();
      if (voiceMode) {
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, CHAT_MIC_PERMISSION);
        } else NativeMessageUi.dismissKeyboard(host());
      }
    });
    inputBar.addView(voice, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    composer.setIncludeFontPadding(false);
    composer.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    composer.setMinHeight(ui.d(48));
    composer.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
    inputBar.addView(composer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    voiceHold = ui.text("按住 说话", 16, 0xFFD6D6D6, true);
    voiceHold.setGravity(Gravity.CENTER);
    voiceHold.setBackground(ui.bg(0xFF242424, 6, false));
    voiceHold.setVisibility(View.GONE);
    inputBar.addView(voiceHold, new LinearLayout.LayoutParams(0, ui.d(48), 1));
    emoji.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
    inputBar.addView(emoji, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    inputBar.addView(add, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    LinearLayout.LayoutParams activeSendLayout = new LinearLayout.LayoutParams(ui.d(60), ui.d(40));
    activeSendLayout.gravity = Gravity.BOTTOM;
    activeSendLayout.bottomMargin = ui.d(4);
    activeSendLayout.leftMargin = ui.d(4);
    activeSendLayout.rightMargin = ui.d(4);
    inputBar.addView(send, activeSendLayout);
    send.setVisibility(View.GONE);
    // Send and attachment swap: send shows only outside voice mode when the text has non-blank
    // content, and attachment shows otherwise.
    composer.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
      @Override
      public void afterTextChanged(Editable s) {}
      @Override
      public void onTextChanged(CharSequence s, int a, int b, int c) {
        boolean typing = s.toString().trim().length() > 0;
        send.setVisibility(!voiceMode && typing ? View.VISIBLE : View.GONE);
        add.setVisibility(!voiceMode && typing ? View.GONE : View.VISIBLE);
      }
    });
    ui.add(page, inputBar, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Only group chats keep this reference, so applyGroupState can disable every control in the
    // bar.
    groupComposer = type.equals("group") ? inputBar : null;
    draftRetry = ui.button("重新读取本机草稿", false, () -> restoreComposerDraft());
    draftRetry.setVisibility(View.GONE);
    // The draft retry button is inserted directly above the input bar.
    page.addView(draftRetry, page.getChildCount() - 1,
        new LinearLayout.LayoutParams(-1, ui.d(40)));
    // Draft restore starts before the first render, so the composer enters its loading state
    // early.
    initComposerDraft();
    renderMessages();
    // A view rebuilt over kept history restores the previous scroll offset after layout instead of
    // reloading from the cache.
    if (history.isEmpty()) restoreLocalHistory();
    else {
      final int restoredY = lastReadingY;
      scroll.post(() -> {
        if (viewEntryCurrent(entryGeneration, false) && restoredY >= 0) scroll.scrollTo(0, restoredY);
      });
    }
    // A scope blocked at creation shows one of two prompts, depending on whether visibility could
    // be built at all.
    if (scopeBlocked) status.setText(visibility == null
        ? "本机会话范围暂不能安全读取，请保留应用数据后反馈。"
        : "会话范围待核对，请主动重新核对会话。");
    return page;
  }

    @Override public void onResume() {
        super.onResume();
        syncVoiceInput();
        // notifications.visible pairs with notifications.hidden in onPause.
        if (activeOwner()) runtime().notifications.visible(type, target);
        refreshConversationMuteIcon();
    }

    /**
     * The mute icon shows only for a group in the foreground with the current owner, from the
     * stored conversation preference; every other case hides it.
     */
    private void refreshConversationMuteIcon() {
        if (conversationMuteIcon == null) return;
        if (isAdded()
                && foreground
                && activeOwner()
                && "group".equals(type)) {
            try {
                boolean muted = new ConversationPreferences(runtime().storageContext(), ownerUid)
                        .muted(type, target);
                conversationMuteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
            } catch (Exception ignored) {
                // conversation preference is only a display aid; keep the icon as it is.
            }
            return;
        }
        conversationMuteIcon.setVisibility(View.GONE);
    }

    @Override public void onStart() {
        super.onStart();
        // Without a repository or the active owner, nothing below is started; onStop stops the
        // socket listener only if one was started.
        if (repo == null || !activeOwner()) return;
        // foreground must be set first, since read and most helpers return early without it.
        foreground = true;
        runtime().historyWarmup.enter(type, target);
        refreshLocalVisibility();
        updateRosterPreview();
        // The first start does a full newest-page read; later starts, after a page was merged, do
        // a merge read for newer messages only.
        read(false, initialReadComplete);
        if (mediaSendingRows != null) mediaSendingRows.start();
        restoreVoicePending();
        restorePacketHints();
        if (type.equals("group")) {
            startGroupLive();
            // A new GroupChatState is built on each start and the previous one closed; its
            // liveness check stops callbacks once the screen leaves the foreground.
            if (groupChatState != null) groupChatState.close();
            groupChatState = new GroupChatState(host(), target,
                    () -> foreground && activeOwner() && !scopeBlocked,
                    this::applyGroupState,
                    this::applyGroupMetadata);
        }
        // Packets stay unavailable until this start's capability read succeeds and reports them.
        packetsReady = false;
        int expectedEntry = viewEntryGeneration;
        try {
            runtime().api.postQuietRead("api_social_v3.php", "social_capabilities",
                    Collections.emptyMap(), result -> {
                        if (viewEntryCurrent(expectedEntry, false)) {
                            packetsReady = result.status == LegacyApiClient.Status.SUCCESS
                                    && result.data != null
                                    && result.data.optBoolean("packets", false);
                        }
                    });
        } catch (Exception e) { /* packets stay unavailable */ }
        if (inlineImages == null) inlineImages = new ChatInlineImages(host());
        // If the view was built while blocked or before any history existed, the local cache is
        // tried again here.
        if (history.isEmpty() && !scopeBlocked && !localLoading) restoreLocalHistory();
        if (type.equals("private")) {
            // Private chats watch two online sources, directory presence and call availability,
            // and both feed updatePrivateOnline.
            if (headerPresenceWatch != null) headerPresenceWatch.close();
            if (onlineTitle != null) onlineTitle.online(false);
            int presenceExpectedEntry = viewEntryGeneration;
            headerPresenceWatch = new OnlinePresenceWatch(host(),
                    () -> foreground && viewEntryCurrent(presenceExpectedEntry, false),
                    online -> {
                        directoryPeerOnline = ContactOnlinePriority.fresh(
                                online.get(Long.toString(target)), SystemClock.elapsedRealtime());
                        updatePrivateOnline();
                    });
            if (availabilityWatch != null) availabilityWatch.close();
            callAvailability = null;
            onlineDot.setVisibility(View.GONE);
            int callExpectedEntry = viewEntryGeneration;
            availabilityWatch = new ChatAvailabilityWatch(host(), Long.toString(target),
                    () -> foreground && viewEntryCurrent(callExpectedEntry, false),
                    available -> {
                        callAvailability = available;
                        updatePrivateOnline();
                    });
        }
        renderMessages();
        // Restores the reading offset saved at the last stop, after the render has laid out.
        int readingY = lastReadingY;
        if (readingY >= 0) {
            scroll.post(() -> {
                if (foreground && activeOwner()) scroll.scrollTo(0, readingY);
            });
        }
        // State verification runs 700 ms after start and again 700 ms after the last scroll change
        // while the message-state API is available; verifyVisibleMessages then repeats itself
        // every 30 s.
        stateHandler.removeCallbacksAndMessages(null);
        stateHandler.postDelayed(this::verifyVisibleMessages, 700L);
        stateScroll = () -> {
            if (foreground && activeOwner() && runtime().api.messageStatesAvailable()) {
                stateHandler.removeCallbacksAndMessages(null);
                stateHandler.postDelayed(this::verifyVisibleMessages, 700L);
            }
        };
        scroll.getViewTreeObserver().addOnScrollChangedListener(stateScroll);
        socketListener = new NewImSocket.Listener() {
            @Override
            public void push(String uid, JSONObject event) {
                // Events for another owner or another conversation are ignored.
                if (!isAdded() || !activeOwner() || !ownerUid.equals(uid)
                        || !ConversationEvent.matches(event, uid, type, target)) return;
                if (type.equals("group")
                        && OrdinaryGroupRefresh.matches(event, Long.toString(target))
                        && groupChatState != null) {
                    groupChatState.refresh();
                }
                // A recall event for this conversation removes the row everywhere at once: proof,
                // cache, outbox, pending snapshot and history. A cache failure keeps the row and
                // shows a status note.
                if (event.optString("type").equals("message_recalled")
                        && recallEventMatches(event, uid)) {
                    try {
                        invalidateRosterPreview();
                        String mid = MessageId.positive(event.opt("msg_id"));
                        bodyProofs.unverify(mid);
                        cache.markRecalled(type, target, mid);
                        runtime().outbox().recalledByRemoteId(mid);
                        clearPendingSnapshot();
                        history.remove(mid);
                        renderMessages();
                    } catch (Exception e) {
                        status.setText("原消息撤回状态暂未在本机保存");
                    }
                }
                // Every matching event schedules a coalesced history read.
                scheduleSocketSync();
            }

            @Override
            public void state(String state) {
                if (isAdded() && status != null) {
                    // When the socket becomes ready, a read and the outbox sender are triggered;
                    // an offline state only explains an empty screen.
                    if (state.equals("ready") && foreground && !scopeBlocked) {
                        scheduleSocketSync();
                        runtime().waitingMessages.trigger();
                    }
                    if (state.equals("offline") && !scopeBlocked && !loading) {
                        status.setText(history.isEmpty()
                                ? "网络暂不可用，本机消息同步后可查看" : "");
                    }
                }
            }
        };
        runtime().im.start(socketListener);
        if (type.equals("group")) runtime().im.subscribeGroup(target);
        else runtime().im.subscribeUser(target);
        // Removed in onStop. trigger sends any queued messages now.
        runtime().waitingMessages.addListener(globalQueueChanged);
        runtime().waitingMessages.trigger();
        startHistoryCatchup();
    }

    @Override public void onPause() {
        // The notifications.hidden call pairs with visible in onResume.
        captureDepartingVisible();
        // The departing snapshot is taken before read marking is forced and then stopped, so both
        // use the rows still on screen.
        markVisibleRead(true);
        stopVisibleRead();
        if (voiceSheet != null) {
            voiceSheet.close();
            voiceSheet = null;
        }
        if (type != null) runtime().notifications.hidden(type, target);
        // The draft is flushed and pending debounced saves are dropped, since the flush already
        // wrote the current text.
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override public void onStop() {
        // Pairs with historyWarmup.enter in onStart.
        if (activeOwner()) runtime().historyWarmup.leave(type, target);
        // Stops what onStart started; views that depend on the media helpers closed below are
        // retired so the next render rebuilds them.
        stopHistoryCatchup();
        if (mediaSendingRows != null) mediaSendingRows.stop();
        clearRosterPreview();
        if (voicePending != null) { voicePending.close(); voicePending = null; }
        stopGroupLive();
        if (groupChatState != null) { groupChatState.close(); groupChatState = null; }
        if (headerPresenceWatch != null) {
            headerPresenceWatch.close(); headerPresenceWatch = null;
        }
        directoryPeerOnline = false;
        if (onlineTitle != null) onlineTitle.online(false);
        if (availabilityWatch != null) {
            availabilityWatch.close(); availabilityWatch = null;
        }
        callAvailability = null;
        if (onlineDot != null) onlineDot.setVisibility(View.GONE);
        clearPendingSnapshot();
        runtime().waitingMessages.removeListener(globalQueueChanged);
        if (voiceSheet != null) { voiceSheet.close(); voiceSheet = null; }
        historyScrollHandler.removeCallbacksAndMessages(null);
        if (attachmentSheet != null) { attachmentSheet.dismiss(); attachmentSheet = null; }
        // Saved so the next start or view can restore it.
        if (scroll != null) lastReadingY = scroll.getScrollY();
        if (inlineImages != null) { inlineImages.close(); inlineImages = null; }
        if (inlineVoice != null) { inlineVoice.close(); inlineVoice = null; }
        if (videoPreviews != null) { videoPreviews.close(); videoPreviews = null; }
        // Inline image, voice and video helpers were closed above, so non-text row views are
        // discarded and rebuilt with new helpers.
        retireInteractiveMediaRows();
        cancelSocketSync();
        closePendingDialog();
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        closeMessageMenus();
        typedMenuImages.clear();
        mediaHydrating.clear();
        mediaHydratedAt.clear();
        foreground = false;
        privatePresenceRun++;
        if (privateCallControls != null && type.equals("private")) {
            privateCallControls.setVisibility(View.GONE);
        }
        stateChecking = false;
        stateHandler.removeCallbacksAndMessages(null);
        if (scroll != null && stateScroll != null && scroll.getViewTreeObserver().isAlive()) {
            scroll.getViewTreeObserver().removeOnScrollChangedListener(stateScroll);
        }
        stateScroll = null;
        localLoading = false;
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
        // Bumping generation drops every callback captured during this foreground period; the
        // single-flight flags are cleared so the next start is not stuck.
        generation++;
        loading = pendingRefresh = sending = querying = recalling = false;
        if (repo != null && socketListener != null) {
            runtime().im.stop(socketListener);
            socketListener = null;
        }
        super.onStop();
    }

    /**
     * Applies voiceMode to the composer, the hold-to-talk view, the toggle icon and the send
     * button.
     */
    private void syncVoiceInput() {
        if (voiceHold == null || composer == null) {
            return;
        }
        voiceHold.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        composer.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        if (voiceModeButton != null) {
            voiceModeButton.setImageResource(voiceMode
                    ? R.drawable.chat_keyboard : R.drawable.chat_microphone);
            voiceModeButton.setImageTintList(
                    ColorStateList.valueOf(0xffd6d6d6));
        }
        if (composerSend != null) {
            composerSend.setVisibility(voiceMode
                    || composer.getText().toString().trim().length() <= 0
                    ? View.GONE : View.VISIBLE);
        }
        // The hold-to-talk gesture is bound only while the microphone grant is present.
        if (voiceMode && getActivity() != null
                && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            // The voice sheet is created once and bound to the hold view. Without the grant, any
            // gesture in progress is cancelled instead.
            int expectedEntry = viewEntryGeneration;
            if (voiceSheet == null) {
                voiceSheet = new ChatVoiceSheet(host(), type, target,
                        () -> viewEntryCurrent(expectedEntry, false),
                        progress -> onVoiceProgress(expectedEntry, progress));
            }
            voiceSheet.bind(voiceHold);
        } else if (voiceSheet != null) {
            voiceSheet.cancelGesture();
        }
    }

    /**
     * Creates the pending-voice helper once per stop cycle and restores saved recordings; its
     * updates re-render the list.
     */
    private void restoreVoicePending() {
        if (voicePending == null) {
            int expectedEntry = viewEntryGeneration;
            voicePending = new ChatVoicePending(host(), type, target,
                    () -> viewEntryCurrent(expectedEntry, false),
                    this::renderMessages);
        }
        voicePending.restore();
    }

    private void onVoiceProgress(int expectedEntry, Bundle progress) {
        if (!viewEntryCurrent(expectedEntry, false)) return;
        if (voicePending == null) restoreVoicePending();
        // fresh means a new recording in progress (no draft key yet, not terminal): the window
        // jumps to the newest rows and scrolls to the bottom. A terminal update carrying a draft
        // key refreshes the outbox snapshot and reads history to pick up the sent message.
        boolean fresh = progress.getString("draft_key", "").isEmpty()
                && !progress.getBoolean("terminal");
        if (fresh) windowEndId = null;
        voicePending.update(progress);
        if (fresh && scroll != null) {
            scroll.post(() -> {
                if (viewEntryCurrent(expectedEntry, false)) {
                    showLatestWithoutFocus(scroll);
                }
            });
        }
        if (progress.getBoolean("terminal")
                && !progress.getString("draft_key", "").isEmpty()) {
            refreshPendingSnapshot(true);
            read(false, true);
        }
    }

    private void openVoiceSheet(int expectedEntry) {
        if (!viewEntryCurrent(expectedEntry, false)) return;
        // Recording is refused during an active call.
        if (runtime().rtc.active()) {
            status.setText("请先结束当前通话，再录制语音消息。");
            return;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // CHAT_MIC_PERMISSION is matched in onRequestPermissionsResult, which switches to
            // voice mode when the grant arrives.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, CHAT_MIC_PERMISSION);
            return;
        }
        InputMethodManager input = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (input != null && composer != null) {
            input.hideSoftInputFromWindow(composer.getWindowToken(), 0);
        }
        if (voiceSheet == null) {
            voiceSheet = new ChatVoiceSheet(host(), type, target,
                    () -> viewEntryCurrent(expectedEntry, false),
                    progress -> onVoiceProgress(expectedEntry, progress));
        }
        voiceSheet.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CHAT_MIC_PERMISSION && status != null && activeOwner()) {
            // Only a single granted result turns voice mode on; anything else turns it off with a
            // note.
            boolean granted = grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            status.setText(granted ? "按住说话，松开发送，上滑取消" : "未允许麦克风，没有录音。");
            voiceMode = granted;
            syncVoiceInput();
        }
    }
    /**
     * Fetches one message's server record for visible media rows that lack a proven descriptor, so
     * their actions become available. Example: with two fetches already in flight the scan stops;
     * a row requested 3 s ago is skipped until 5 s have passed.
     */
    private void hydrateVisibleMedia() {
        if (!foreground || !activeOwner() || scopeBlocked || messages == null) return;
        // Drops retry timestamps for rows that have left history.
        mediaHydratedAt.keySet().retainAll(history.keySet());
        final Rect visible = new Rect();
        for (JSONObject old : renderedRows()) {
            final String messageId = messageId(old);
            final View view = messageViews.get(messageId);
            if (mediaHydrating.size() >= 2) return;
            // Skips non-media rows, rows already proven or being fetched, and rows not attached or
            // not on screen.
            if (!Arrays.asList("image", "video", "voice", "audio").contains(old.optString("msg_type"))
                    || typedMenuImages.containsKey(messageId) || mediaHydrating.contains(messageId)
                    || view == null || !view.isAttachedToWindow() || !view.getGlobalVisibleRect(visible)
                    || visible.isEmpty() || SystemClock.elapsedRealtime()
                        - mediaHydratedAt.getOrDefault(messageId, 0L) < 5000L) continue;
            final int viewGeneration = viewEntryGeneration;
            final int localGeneration = generation;
            // The row text and the proof request value are captured now and compared when the
            // reply arrives.
            final String row = old.toString();
            final long revision = bodyProofs.historyRequest();
            mediaHydrating.add(messageId);
            mediaHydratedAt.put(messageId, SystemClock.elapsedRealtime());
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("conv_type", type);
            fields.put("target_id", Long.toString(target));
            fields.put("message_id", messageId);
            runtime().api.post("api_social_v3.php", "im_message", fields, result -> {
                // The slot is freed before any check, so neither a stale reply nor a failed request
                // holds one of the two slots.
                mediaHydrating.remove(messageId);
                // A reply that arrives after a login change or a new view entry is otherwise
                // dropped untouched.
                if (!viewEntryCurrent(viewGeneration, false) || localGeneration != generation || !foreground
                        || !activeOwner()) return;
                // Failed replies are dropped; the five-second spacing allows another try later.
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
                try {
                    final OwnMessageHistory.Page page = new OwnMessageHistory.Page(result.data, ownerUid,
                            type, Long.toString(target), null, null);
                    final JSONObject current = history.get(messageId);
                    // The reply is used only if the row is unchanged, the page holds exactly this
                    // one message, the proof tracker still accepts it and it is still visible.
                    if (scopeBlocked || current == null || !row.equals(current.toString())
                            || page.messages.size() != 1 || !messageId.equals(page.messages.get(0).id)
                            || !bodyProofs.canAccept(messageId, revision) || !visibility.visible(messageId)) return;
                    final OwnMessageHistory.Message message = page.messages.get(0);
                    // Every identifying field must equal the local row; any mismatch leaves the
                    // row untouched.
                    if (!message.sender.equals(current.optString("sender_id"))
                            || !message.receiver.equals(current.optString("receiver_id"))
                            || !message.type.equals(current.optString("msg_type"))
                            || !message.content.equals(current.optString("content"))
                            || !message.createdAt.equals(current.optString("created_at"))
                            || !message.size.equals(current.optString("size"))
                            || !message.duration.equals(current.optString("duration"))) return;
                    // A new object receives the media descriptor, so the MenuImage fingerprint is
                    // taken over the improved text that history now holds.
                    final JSONObject improved = new JSONObject(current.toString());
                    cacheMediaDescriptor(improved, message, page.revision);
                    history.put(messageId, improved);
                    typedMenuImages.put(messageId, new MenuImage(message, page.revision, improved));
                    final AccountMessageCache cache = this.cache;
                    final NativeRuntime runtime = runtime();
                    final SessionManager.Capture ownerSession = this.ownerSession;
                    // The improved row is saved to the cache off the UI thread, only if the owner
                    // and visibility still hold there.
                    runtime.chatDisk.execute(() -> {
                        try {
                            if (runtime.sessions.current(ownerSession) && visibility.visible(messageId))
                                cache.save(type, target, new JSONArray().put(improved));
                        } catch (Exception ignored) {}
                    });
                    // Re-renders while keeping the reading anchor, or follows the bottom if the
                    // reader was there.
                    final ReadingPosition position = new ReadingPosition();
                    renderMessages();
                    position.restore(false, generation);
                } catch (Exception ignored) {}
            });
        }
    }
    /**
     * Login changed: everything bound to the old owner is torn down, both counters move, the scope
     * is marked blocked so read and render do nothing, and history is emptied.
     */
    @Override
    public void changed() {
        stopHistoryCatchup();
        if (mediaSendingRows != null) mediaSendingRows.stop();
        clearRosterPreview();
        if (conversationMuteIcon != null) conversationMuteIcon.setVisibility(View.GONE);
        if (voicePending != null) { voicePending.close(); voicePending = null; }
        departedVisible.clear(); departedSubmitted = "0"; clearPendingSnapshot();
        stopVisibleRead(); readMarkSubmitted = "0";
        if (voiceSheet != null) { voiceSheet.close(); voiceSheet = null; }
        cancelSocketSync();
        generation++; viewEntryGeneration++; foreground = false; scopeBlocked = true; pendingRefresh = stateChecking = recalling = querying = sending = loading = false; closeMessageMenus(); closePendingDialog();
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        // ignoreDraft is set and the store dropped before the composer is cleared, so clearing
        // does not save an empty draft for the old owner.
        stateHandler.removeCallbacksAndMessages(null); draftHandler.removeCallbacksAndMessages(null); ignoreDraft = true; composerDraft = null;
        typedMenuImages.clear(); history.clear(); bubbles.clear();
        if (composer != null) { composer.setText(""); composer.setEnabled(false); }
        if (messages != null) messages.removeAllViews();
        if (status != null) status.setText("当前登录已变化，请重新进入会话。");
    }

    /**
     * Group metadata callback: updates the title when the name changed and shows the member count.
     * A missing count yields -1 and is skipped. Text and content description are set only when
     * they differ.
     */
    private void applyGroupMetadata(JSONObject group) {
        if (!foreground || !activeOwner() || groupTitle == null) return;
        final String title = group.optString("name", "").trim();
        if (!title.isEmpty() && !title.equals(name)) {
            name = title;
            groupTitle.setText(title);
        }
        final long total = group.optLong("member_count", -1);
        if (total >= 0 && groupCount != null) {
            final String plain = DisplayNumbers.plain(Long.toString(total));
            final String visibleCount = "(" + plain + ")";
            if (!visibleCount.contentEquals(groupCount.getText())) groupCount.setText(visibleCount);
            final String spokenCount = name + "，" + plain + "人";
            if (!spokenCount.contentEquals(groupTitle.getContentDescription() != null
                    ? groupTitle.getContentDescription() : "")) groupTitle.setContentDescription(spokenCount);
        }
    }

    private void read(boolean old, boolean merge) { read(old, merge, false); }

    /**
     * old reads the page before beforeCursor. merge, once the first page is in, asks only for rows
     * after the newest id. authoritative is the reconcile read, allowed while blocked. Overlapping
     * requests are folded into pendingRefresh instead of running in parallel.
     */
    private void read(boolean old, boolean merge, boolean authoritative) {
        if (!isAdded() || !foreground || !activeOwner()) return;
        // An older-page request during a cache read becomes a later merge refresh; during a server
        // read only merge requests are remembered.
        if (localLoading && old) { pendingRefresh = true; return; }
        if (loading) { if (merge && !scopeBlocked) pendingRefresh = true; return; }
        if (scopeBlocked && !authoritative) { status.setText("会话范围待核对，请主动重新核对会话。"); reconcile.setVisibility(View.VISIBLE); return; }
        // No older pages remain, so nothing is requested.
        if (old && !hasMore) return;
        loading = true; historyLoadFailed = false; updateHistoryHint();
        final int localGeneration = generation;
        final long requestRevision = bodyProofs.historyRequest();
        final NativeRuntime runtime = runtime(); final SessionManager.Capture capture = ownerSession;
        final String cursor = old ? beforeCursor : null;
        // Example: first page merged, merge requested, newest id 900 gives after = 900 and only
        // newer rows are fetched. An authoritative or first read passes null and gets the newest
        // page.
        final String after = !old && merge && initialReadComplete && !authoritative && !history.isEmpty() ? history.lastKey() : null;
        historyRetryAvailable = false;
        // The group syncing text shows only on an empty first load without a visible excerpt.
        status.setText("group".equals(type) && history.isEmpty() && !initialReadComplete
                && (rosterPreviewView == null || rosterPreviewView.getVisibility() != View.VISIBLE) ? "正在同步群消息…" : "");
        final ConversationHistoryWarmup.Entry prepared = preparedHistory;
        // Prepared warm-up history stands in only for a plain newest-page read without an anchor,
        // and it is taken once.
        final boolean usePrepared = prepared != null && !old && after == null
                && !authoritative && requestedAnchor.isEmpty();
        if (usePrepared) preparedHistory = null;
        final OriginalHistoryRepository.Completion completion = result -> {
            // A result for an old entry still reports departed rows read, then stops.
            if (!isAdded() || !foreground || !activeOwner() || localGeneration != generation) {
                if (result.state == OriginalHistoryRepository.State.PAGE)
                    confirmDepartedVisible(result.page, runtime, capture);
                return;
            }
            if (result.state != OriginalHistoryRepository.State.PAGE) {
                // historyLoadFailed is set only for older-page reads, which switches the older
                // button to its retry text.
                loading = false; pendingRefresh = false; historyLoadFailed = old; updateHistoryHint();
                // Scope change, invalid cursor or denial blocks the scope; other failures offer
                // tap-to-retry only when nothing is shown.
                if (result.state == OriginalHistoryRepository.State.SCOPE_CHANGED
                        || result.state == OriginalHistoryRepository.State.CURSOR_INVALID
                        || result.state == OriginalHistoryRepository.State.DENIED) blockHistoryScope();
                else {
                    historyRetryAvailable = history.isEmpty();
                    status.setText(historyRetryAvailable ? "消息暂未同步，点击重试" : "");
                }
                return;
            }
            final Activity activity = getActivity(); final AccountMessageCache cache = this.cache;
            final AccountHistoryVisibility historyVisibility = this.visibility;
            try {
                // The page is filtered off the UI thread; the UI callback checks the generation again.
                runtime().chatOpenDisk.execute(() -> {
                // Visibility acceptance may throw ScopeChanged, which the UI callback turns into a
                // scope block.
                JSONArray pageRows = new JSONArray(); Exception failure = null;
                try {
                    if (!activeOwner() || localGeneration != generation) return;
                    if (historyVisibility == null) throw new IllegalStateException("History visibility unavailable");
                    historyVisibility.accept(result.page, authoritative);
                    pageRows = cache.filterForDisplay(type, target, nativeRows(result.page, requestRevision));
                    final String warmConversation = type; final long warmTarget = target;
                    final LocalHiddenMessages hiddenIds = hidden;
                    // Media prefetch is offered from the newest message to the oldest.
                    for (int warm = result.page.messages.size() - 1; warm >= 0; warm--) {
                        // Each prefetch carries a check evaluated later, so media is prefetched
                        // only while the owner, visibility, replay range and local hiding still
                        // allow it.
                        final OwnMessageHistory.Message message = result.page.messages.get(warm);
                        runtime.chatMediaPrefetch.offer(capture, warmConversation, warmTarget,
                                message, result.page.revision, () -> runtime.sessions.current(capture)
                                        && historyVisibility.visible(message.id)
                                        && historyVisibility.canReplayLocal(message.createdAt)
                                        && (hiddenIds == null || !hiddenIds.contains(message.id)));
                    }
                } catch (Exception worker) { failure = worker; }
                final JSONArray safePageRows = pageRows; final Exception finalFailure = failure;
                activity.runOnUiThread(() -> {
                // A result for an old entry is still used to report departed rows, but only when
                // the filtering step succeeded.
                if (!isAdded() || !foreground || !activeOwner() || localGeneration != generation) {
                    if (finalFailure == null) confirmDepartedVisible(result.page, runtime, capture);
                    return;
                }
                loading = false;
                if (finalFailure != null) {
                    pendingRefresh = false;
                    if (finalFailure instanceof AccountHistoryVisibility.ScopeChanged) { blockHistoryScope(); return; }
                    // On other worker failures the page is not merged, and rows the visibility
                    // object no longer allows are pruned.
                    if (visibility != null) {
                        history.entrySet().removeIf(entry -> !visibility.visible(entry.getKey())
                                || type.equals("group") && !visibility.canReplayLocal(entry.getValue().optString("created_at")));
                        renderMessages();
                    }
                    status.setText(history.isEmpty() ? "消息状态尚未核验，请稍后重试" : ""); return;
                }
                final ReadingPosition position = new ReadingPosition();
                // An accepted page clears any scope block.
                scopeBlocked = false; reconcile.setVisibility(View.GONE);
                if (mediaSendingRows != null) mediaSendingRows.start();
                for (int i = 0; i < safePageRows.length(); i++) {
                    final JSONObject row = safePageRows.optJSONObject(i);
                    final String id = messageId(row);
                    // Recalled rows are unverified and removed; other rows enter history only if
                    // the proof tracker accepts them, and are then recorded as fresh for read
                    // marking.
                    if ("recalled".equals(row.optString("status"))) { bodyProofs.unverify(id); clearPendingSnapshot(); history.remove(id); continue; }
                    if (bodyProofs.canAccept(id, requestRevision)) { history.put(id, row); rememberFreshRead(id, row); }
                }
                // Rows no longer visible are pruned, and in groups rows created before the page's
                // retentionAt (compared as strings) are dropped.
                history.entrySet().removeIf(entry -> !visibility.visible(entry.getKey()) || type.equals("group") && entry.getValue().optString("created_at").compareTo(result.page.retentionAt) < 0);
                // A failure while recording descriptors clears them all, so no media action relies
                // on an unproven one.
                try { rememberMenuImages(result.page, safePageRows, old || after != null); }
                catch (Exception unproven) { typedMenuImages.clear(); }
                // Cursors come only from full pages; incremental after-reads leave them, since
                // those start after the newest row.
                if (after == null) { beforeCursor = result.page.before; hasMore = result.page.hasMore; }
                initialReadComplete = true;
                clearRosterPreview();
                // After an older page the window is pinned to the 120 oldest rows so the new rows
                // are in view.
                if (old && history.size() > 120) windowEndId = new ArrayList<>(history.keySet()).get(119);
                // entryPosition decides whether this page puts the reader at the newest rows,
                // given whether it was an older, incremental or anchored read.
                final boolean toLatest = entryPosition.newestPage(old, after != null, !requestedAnchor.isEmpty());
                if (toLatest) windowEndId = null;
                historyLoadFailed = false;
                renderMessages();
                status.setText(history.isEmpty() ? ("group".equals(type) ? "暂无群消息" : "暂无消息") : "");
                final String warmedType = type; final long warmedTarget = target;
                try {
                    // The page is saved on chatPersistDisk; a failed save or a rejected task only
                    // shows a note, and the rows stay on screen.
                    runtime.chatPersistDisk.execute(() -> {
                    if (!runtime.sessions.current(capture)) return;
                    boolean stored = true;
                    try { cache.save(warmedType, warmedTarget, safePageRows); }
                    catch (Exception ignored) { stored = false; }
                    final boolean saved = stored;
                    activity.runOnUiThread(() -> {
                    if (!chatEntryCurrent(localGeneration)) return;
                    if (!saved) status.setText("消息已同步，本机缓存稍后保存。");
                });
                });
                } catch (RejectedExecutionException ignored) {
                    status.setText("消息已同步，本机缓存稍后保存。");
                }
                final NewImRepository repositoryForReconciliation = repo;
                try {
                    // Outbox items whose server rows arrived are confirmed on chatDisk; any change
                    // refreshes the pending bubbles so confirmed items disappear.
                    runtime.chatDisk.execute(() -> {
                    if (!runtime.sessions.current(capture)) return;
                    boolean changed = false;
                    for (int i = 0; i < safePageRows.length(); i++) {
                        if (!runtime.sessions.current(capture)) return;
                        try { changed |= repositoryForReconciliation.confirmFromHistory(safePageRows.getJSONObject(i)); }
                        catch (Exception ignored) {}
                    }
                    if (changed) activity.runOnUiThread(() -> {
                    if (chatEntryCurrent(localGeneration)) refreshPendingSnapshot(true);
                });
                });
                } catch (RejectedExecutionException ignored) {}
                if (toLatest) {
                    // Waits for the next layout so the bottom is known, then follows only if
                    // entryPosition still allows it.
                    messages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            if (messages.getViewTreeObserver().isAlive()) {
                                messages.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            if (chatEntryCurrent(localGeneration) && entryPosition.mayFollow()) {
                                showLatestWithoutFocus(scroll);
                                scheduleVisibleRead();
                            }
                        }
                    });
                    messages.requestLayout();
                } else position.restore(old, localGeneration);
                // A refresh requested while this read was in flight is run once now.
                final boolean deferredRefresh = pendingRefresh ||
                        (usePrepared && prepared.needsRefresh()) ||
                        (after != null && result.page.hasMore);
                // Also re-reads when the warm-up entry asked for a refresh, or when an incremental
                // page reported more rows.
                pendingRefresh = false;
                if (deferredRefresh) read(false, true);
            });
            });
            } catch (RejectedExecutionException rejected) {
                loading = false; pendingRefresh = false;
                status.setText(history.isEmpty() ? "消息稍后自动同步" : "");
            }
        };
        // The prepared entry may decline to deliver, in which case the normal server read runs.
        if (!usePrepared || !prepared.consume(ownerSessions, completion)) {
            historyRepo.history(type, Long.toString(target), cursor, after, completion);
        }
    }

    /** 把已同步的一页消息写入本机缓存，并把其中已撤回的消息同步到待发队列。 */
    void persistSyncedRows(NativeRuntime runtime, SessionManager.Capture capture, AccountMessageCache localCache,
            String conversation, long peer, JSONArray rows, Activity activity, int stamp) {
        // Besides the save and outbox update, the cache window is refilled with 40 rows from "0"
        // when peek returns nothing. Any failure shows a note on the UI thread if the entry is
        // still current.
        if (!runtime.sessions.current(capture)) return;
        try {
            localCache.save(conversation, peer, rows);
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                if ("recalled".equals(row.optString("status"))) runtime.outbox().recalledByRemoteId(messageId(row));
            }
            if (runtime.sessions.current(capture) && localCache.peek(conversation, peer) == null) {
                localCache.read(conversation, peer, "0", 40);
            }
        } catch (Exception failed) {
            activity.runOnUiThread(() -> {
                if (chatEntryCurrent(stamp)) status.setText("消息已同步，本机缓存暂未保存，稍后将重新同步。");
            });
        }
    }

    /**
     * Reloads visibility and the hidden store for the current owner and prunes history to rows
     * still allowed; in groups rows outside the local replay range go too. Any failure blocks the
     * scope and empties history.
     */
    private void refreshLocalVisibility() {
        try {
            visibility = runtime().historyVisibility(type, target);
            scopeBlocked = visibility.blocked();
            hidden = new LocalHiddenMessages(runtime().storageContext(), ownerUid, type, target);
            history.entrySet().removeIf(e -> hidden.contains(e.getKey()) || !visibility.visible(e.getKey())
                    || (type.equals("group") && !visibility.canReplayLocal(e.getValue().optString("created_at"))));
        } catch (Exception e) {
            scopeBlocked = true;
            history.clear();
        }
        reconcile.setVisibility(scopeBlocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Anchored opens take their own path once. Otherwise an in-memory peek is merged
     * synchronously; a miss reads the newest 40 rows from disk, merges them if the first server
     * page has not arrived, and then starts that server read.
     */
    private void restoreLocalHistory() {
        if (scopeBlocked || visibility == null) return;
        if (!requestedAnchor.isEmpty() && !anchorOpened) {
            restoreAnchoredHistory();
            return;
        }
        int stamp = generation;
        long request = bodyProofs.historyRequest();
        try {
            List<JSONObject> immediate = cache.peek(type, target);
            if (immediate != null) { mergeLocalHistory(immediate, request); return; }
        } catch (Exception ignored) {}
        localLoading = true;
        Activity activity = getActivity();
        AccountMessageCache localCache = cache;
        try {
            runtime().chatOpenDisk.execute(() -> {
            List<JSONObject> cached = Collections.emptyList();
            try { if (activeOwner()) cached = localCache.read(type, target, "0", 40); } catch (Exception ignored) {
            }
            final List<JSONObject> page = cached;
            activity.runOnUiThread(() -> {
                // Stale results are dropped by the generation captured before posting.
                if (!isAdded() || !activeOwner() || stamp != generation) return;
                localLoading = false;
                if (!scopeBlocked && !initialReadComplete) {
                    mergeLocalHistory(page, request);
                }
                if (foreground && !initialReadComplete && !loading) { pendingRefresh = false; read(false, false); }
            });
            });
        } catch (RejectedExecutionException closing) { localLoading = false; }
    }

    /**
     * Reads 40 cached rows around the anchor and merges the acceptable ones. If the anchor itself
     * did not pass the filters, a note is shown and a normal read starts.
     */
    private void restoreAnchoredHistory() {
        if (localLoading || scopeBlocked || visibility == null) return;
        String anchor = requestedAnchor;
        int stamp = generation;
        long request = bodyProofs.historyRequest();
        AccountMessageCache localCache = cache;
        Activity activity = getActivity();
        localLoading = true;
        try {
            runtime().chatOpenDisk.execute(() -> {
            List<JSONObject> cached = Collections.emptyList();
            try { if (activeOwner()) cached = localCache.around(type, target, anchor, 40); } catch (Exception ignored) {}
            final List<JSONObject> page = cached;
            activity.runOnUiThread(() -> {
                if (!chatEntryCurrent(stamp)) return;
                localLoading = false;
                anchorOpened = true;
                String newestVisible = null;
                for (JSONObject item : page) try {
                    String id = messageId(item);
                    if (!"recalled".equals(item.optString("status")) && visibility.visible(id)
                            && visibility.canReplayLocal(item.optString("created_at"))
                            && !(hidden != null && hidden.contains(id)) && bodyProofs.canAccept(id, request)) {
                        if (!history.containsKey(id)) history.put(id, item);
                        newestVisible = id;
                    }
                } catch (Exception ignored) {}
                if (!history.containsKey(anchor)) {
                    status.setText("这条记录已不在本机可见历史中。");
                    if (!loading && !initialReadComplete) read(false, false);
                    return;
                }
                // 记住本机窗口中最新的可见消息。
                if (newestVisible != null) windowEndId = newestVisible;
                // hasMore stays true so older server pages can still be requested.
                beforeCursor = history.firstKey();
                hasMore = true;
                renderMessages();
                scroll.post(() -> {
                    if (!chatEntryCurrent(stamp)) return;
                    View row = messageViews.get(anchor);
                    if (row == null) return;
                    // Places the anchor a third of the way down. Example: scroll height 900,
                    // messages top 40 and row top 2000 give 2040 - 300 = 1740.
                    scroll.scrollTo(0, Math.max(0, messages.getTop() + row.getTop() - scroll.getHeight() / 3));
                    // The highlight is reset after 1800 ms only if the same view still shows the
                    // anchor, and visible states are verified after 300 ms.
                    row.setBackground(ui.bg(0xFF3A271C, 12, false));
                    readMarkHandler.postDelayed(() -> {
                        if (chatEntryCurrent(stamp) && messageViews.get(anchor) == row) row.setBackgroundColor(0);
                    }, 1800L);
                    stateHandler.postDelayed(this::verifyVisibleMessages, 300L);
                });
                if (!loading && !initialReadComplete) read(false, false);
            });
            });
        } catch (RejectedExecutionException closing) {
            localLoading = false;
            status.setText("这条记录暂不能读取，请保留应用数据后重试。");
        }
    }

    private void mergeLocalHistory(List<JSONObject> page, long request) {
        // Image geometry is added from the media cache with peek, before the scope checks run.
        enrichCachedImageGeometry(page, false);
        if (scopeBlocked || visibility == null || !activeOwner()) return;
        for (JSONObject item : page) {
            String id = messageId(item);
            if (!"recalled".equals(item.optString("status")) && visibility.visible(id)
                    && visibility.canReplayLocal(item.optString("created_at"))
                    && bodyProofs.canAccept(id, request)) history.put(id, item);
        }
        if (history.isEmpty()) return;
        beforeCursor = history.firstKey();
        // hasMore is set because cache rows say nothing about how far the server history goes.
        hasMore = true;
        status.setText("");
        updateRosterPreview();
        // 只有视图未更换、用户也未滚动时，才滚到最新消息。
        ScrollView localScroll = scroll;
        int yBeforeFallback = localScroll.getScrollY();
        int viewportStamp = viewportVersion;
        int fallbackStamp = generation;
        renderMessages();
        localScroll.post(() -> {
            if (isAdded() && foreground && activeOwner() && !scopeBlocked
                    && fallbackStamp == generation && localScroll == scroll
                    && viewportStamp == viewportVersion && localScroll.getScrollY() == yBeforeFallback)
                showLatestWithoutFocus(localScroll);
        });
    }

    private void retireInteractiveMediaRows() {
        // Removing the entry makes renderMessageRows miss its cached view and build a new one for
        // that row.
        Iterator<Map.Entry<String, View>> iterator = messageViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, View> entry = iterator.next();
            // 纯文字行可以保留；其余的行需要重新创建。
            JSONObject newest = history.get(entry.getKey());
            if (newest != null && "text".equals(newest.optString("msg_type"))) continue;
            messageViewBodies.remove(entry.getKey());
            bubbles.remove(entry.getKey());
            iterator.remove();
        }
    }

    private void discardUnverifiedBody(String id) {
        // The in-memory window is invalidated on the UI thread, and the stored body is discarded
        // on chatDisk.
        AccountMessageCache localCache = cache;
        localCache.invalidateWindow(type, target);
        try {
            runtime().chatDisk.execute(() -> {
                try {
                    localCache.discardBody(type, target, id);
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException closing) {
            // 后台队列已关闭，不在主线程补做 I/O。
        }
    }

    /** 立即把单条待发消息并入待发快照。 */
    private void showPendingItem(AccountOutbox.Item item) {
        // Items outside this conversation's scope or with an unreadable body are ignored.
        if (item == null || !activeOwner()) return;
        try { if (!pendingBodyScope(new JSONObject(item.body))) return; }
        catch (Exception ignored) { return; }
        // pendingImmediate holds items just queued here, in insertion order and at most 100,
        // evicting the earliest inserted first.
        pendingImmediate.put(item.clientId, item);
        while (pendingImmediate.size() > 100) pendingImmediate.remove(pendingImmediate.keySet().iterator().next());
        pendingSnapshot = mergePendingSnapshot(pendingSnapshot);
        pendingSnapshotDirty = true;
    }

    private List<AccountOutbox.Item> mergePendingSnapshot(List<AccountOutbox.Item> base) {
        // Immediate items replace snapshot items with the same client id. Sorting is by createdAt,
        // ties by client id, and only the last 100 remain. Example: 99 snapshot items plus 3 new
        // immediates gives 102, so the 2 oldest are dropped.
        HashMap<String, AccountOutbox.Item> byKey = new HashMap<>();
        for (AccountOutbox.Item item : base) byKey.put(item.clientId, item);
        for (AccountOutbox.Item item : pendingImmediate.values()) byKey.put(item.clientId, item);
        ArrayList<AccountOutbox.Item> merged = new ArrayList<>(byKey.values());
        merged.sort((first, second) -> {
            int created = Long.compare(first.createdAt, second.createdAt);
            return created == 0 ? first.clientId.compareTo(second.clientId) : created;
        });
        while (merged.size() > 100) merged.remove(0);
        return Collections.unmodifiableList(merged);
    }

    /** 在后台分页读取待发队列。 */
    private void refreshPendingSnapshot(boolean force) {
        // force only marks the snapshot dirty; the scan still waits for the foreground, an
        // unblocked scope and no scan in flight.
        if (force) pendingSnapshotDirty = true;
        // 快照未变脏时，最多每 10 秒重新读取一次。
        if (!foreground || scopeBlocked || !activeOwner() || pendingSnapshotLoading
                || (!pendingSnapshotDirty && SystemClock.elapsedRealtime() - pendingSnapshotAt < 10_000L)) return;
        // The run counter is bumped so any older loader stops.
        pendingSnapshotLoading = true;
        pendingSnapshotDirty = false;
        pendingSnapshotRun++;
        loadPendingSnapshotBatch(new PendingLoad());
    }

    /**
     * Reads the outbox in keyset pages of 100 after (createdAt, clientId), at most 10 pages per
     * pass, keeping the newest 100 matching items. If the tenth page is full, the UI applies what
     * was read and starts another pass with the same loader.
     */
    private void loadPendingSnapshotBatch(PendingLoad loader) {
        if (!loader.current()) return;
        try {
            loader.worker.execute(() -> {
            boolean hasMore = false;
            boolean failed = true;
            try {
                for (int page = 0; page < 10; page++) {
                    if (!loader.current()) return;
                    List<AccountOutbox.Item> batch = loader.queue.pendingAfter(loader.after, loader.afterKey, 100);
                    hasMore = batch.size() == 100;
                    for (AccountOutbox.Item item : batch) {
                        loader.after = item.createdAt;
                        loader.afterKey = item.clientId;
                        JSONObject body = new JSONObject(item.body);
                        if (!loader.matches(body)) continue;
                        loader.rows.add(item);
                        // Items whose server id is already marked recalled in the cache are drawn
                        // as recalled.
                        if (MessageId.present(item.remoteId) && loader.historyCache.isRecalled(loader.conversation, loader.peer, item.remoteId))
                            loader.recalled.add(item.clientId);
                        // Keeps the 100 newest matching items read so far and drops the recalled
                        // mark of the evicted one.
                        if (loader.rows.size() > 100) {
                            AccountOutbox.Item removed = loader.rows.remove(0);
                            loader.recalled.remove(removed.clientId);
                        }
                    }
                    if (!hasMore) break;
                }
                // Immediate items are fetched again only after the last page; ones no longer in a
                // pending-like state or no longer matching are left out of refreshedImmediate and
                // removed later.
                if (!hasMore) for (String key : loader.immediateKeys) {
                    if (!loader.current()) return;
                    AccountOutbox.Item fresh = loader.queue.getByClientId(key);
                    if (fresh == null || !Arrays.asList("queued", "sending", "unknown", "accepted", "rejected").contains(fresh.state)
                            || !loader.matches(new JSONObject(fresh.body))) continue;
                    loader.refreshedImmediate.put(key, fresh);
                    if (MessageId.present(fresh.remoteId) && loader.historyCache.isRecalled(loader.conversation, loader.peer, fresh.remoteId))
                        loader.recalled.add(key);
                }
                failed = false;
            } catch (Exception ignored) {
                hasMore = false;
            }
            List<AccountOutbox.Item> loaded = new ArrayList<>(loader.rows);
            Set<String> recalledLoaded = new HashSet<>(loader.recalled);
            boolean loadFailed = failed;
            boolean continueLoading = hasMore;
            loader.activity.runOnUiThread(() -> {
                // A loader cancelled by a newer run, or one for an old entry, applies nothing.
                if (!loader.current() || !chatEntryCurrent(loader.stamp)) return;
                // On failure the timestamp is still set, so the ten-second throttle limits
                // repeated failing scans.
                if (loadFailed) {
                    pendingSnapshotLoading = false;
                    pendingSnapshotAt = SystemClock.elapsedRealtime();
                    if (status != null) status.setText("本机待发记录暂不能读取，请保留应用数据。");
                    renderMessages();
                    return;
                }
                if (!continueLoading) for (String key : loader.immediateKeys) {
                    AccountOutbox.Item fresh = loader.refreshedImmediate.get(key);
                    if (fresh == null) {
                        pendingImmediate.remove(key);
                        loaded.removeIf(item -> item.clientId.equals(key));
                    }
                    else pendingImmediate.put(key, fresh);
                }
                List<AccountOutbox.Item> candidate = mergePendingSnapshot(loaded);
                // 快照内容未变时不重新渲染。
                boolean sameRender = samePending(candidate, pendingSnapshot) && pendingRecalled.equals(recalledLoaded);
                pendingSnapshot = candidate;
                pendingRecalled = Collections.unmodifiableSet(recalledLoaded);
                // Loading stays on during a multi-pass scan, so no second scan starts.
                if (!continueLoading) {
                    pendingSnapshotLoading = false;
                    pendingSnapshotAt = SystemClock.elapsedRealtime();
                }
                if (!sameRender) renderMessages();
                // A dirty flag set while scanning triggers one more scan right away.
                if (continueLoading) loadPendingSnapshotBatch(loader); else if (pendingSnapshotDirty) refreshPendingSnapshot(false);
            });
            });
        } catch (RejectedExecutionException closing) {
            // 后台队列已关闭；标记为脏，下次重新读取。
            pendingSnapshotLoading = false;
            pendingSnapshotDirty = true;
        }
    }

    /**
     * Compares order, client id, state, remote id and the never-attempted flag; bodies are not
     * compared.
     */
    private static boolean samePending(List<AccountOutbox.Item> left, List<AccountOutbox.Item> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            AccountOutbox.Item first = left.get(index);
            AccountOutbox.Item second = right.get(index);
            if (!first.clientId.equals(second.clientId) || !first.state.equals(second.state)
                    || !first.remoteId.equals(second.remoteId)
                    || first.neverAttempted != second.neverAttempted) return false;
        }
        return true;
    }

    private void clearPendingSnapshot() {
        // Bumps the run counter to cancel a scan in flight, and resets the throttle so the next
        // refresh reads at once.
        pendingViews.clear();
        pendingViewStates.clear();
        pendingSnapshotRun++;
        pendingSnapshot = Collections.emptyList();
        pendingRecalled = Collections.emptySet();
        pendingImmediate.clear();
        pendingSnapshotLoading = false;
        pendingSnapshotDirty = true;
        pendingSnapshotAt = 0;
    }

    private void placeMessageView(View child, int index) {
        // Does nothing when the view is already at its slot; otherwise it is detached and
        // re-inserted, with the index clamped to the child count.
        if (index < messages.getChildCount() && messages.getChildAt(index) == child) return;
        if (child.getParent() == messages) messages.removeView(child);
        messages.addView(child, Math.min(index, messages.getChildCount()), new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Turns a server page into display rows; messages that are not visible or not accepted by the
     * proof tracker are skipped.
     */
    private JSONArray nativeRows(OwnMessageHistory.Page page, long request) throws Exception {
        JSONArray rows = new JSONArray();
        for (OwnMessageHistory.Message item : page.messages) {
            if (!visibility.visible(item.id) || !bodyProofs.canAccept(item.id, request)) continue;
            // A null thumb is stored as JSON null, which matches the isNull check in
            // confirmDepartedVisible.
            JSONObject row = new JSONObject().put("id", item.id).put("conv_id", item.convId)
                    .put("sender_id", item.sender).put("receiver_id", item.receiver)
                    .put("msg_type", item.type).put("content", item.content).put("status", item.status)
                    .put("created_at", item.createdAt).put("thumb", item.thumb == null ? JSONObject.NULL : item.thumb)
                    .put("duration", item.duration).put("size", item.size);
            // 优先显示昵称，否则以 UID 标识。
            row.put("display_name", item.authorName == null || item.authorName.isEmpty() ? "UID " + item.sender : item.authorName);
            cacheMediaDescriptor(row, item, page.revision);
            // 补上已缓存的图片宽高。
            enrichCachedImageGeometry(Collections.singletonList(row), true);
            rows.put(row);
        }
        return rows;
    }


    private void blockHistoryScope() {
        // Everything tied to the conversation stops, generation invalidates in-flight callbacks,
        // and history and cursors are emptied before the scope is blocked and cached rows are
        // cleared.
        ChatMediaSendingRows activeMediaRows = mediaSendingRows;
        if (activeMediaRows != null) activeMediaRows.stop();
        clearRosterPreview();
        clearPendingSnapshot();
        stopVisibleRead();
        cancelSocketSync();
        closePendingDialog();
        closeMessageMenus();
        typedMenuImages.clear();
        generation++;
        loading = false;
        stateChecking = false;
        scopeBlocked = true;
        pendingRefresh = false;
        history.clear();
        beforeCursor = null;
        hasMore = false;
        AccountHistoryVisibility current;
        boolean visibleBlocked = true;
        boolean localDurable = true;
        // 先封锁可见范围，再清除本机该会话的消息。
        try { current = visibility; if (current != null) current.block(); else visibleBlocked = false; }
        catch (Exception e) { visibleBlocked = false; }
        try { cache.clearScopeMessages(type, target); }
        catch (Exception e) { localDurable = false; }
        // The status wording depends on whether both the visibility block and the cache clear
        // succeeded.
        boolean blockedDurably = visibleBlocked && localDurable;
        renderMessages();
        reconcile.setVisibility(View.VISIBLE);
        status.setText(blockedDurably ? "会话可见范围已变化，请主动重新核对会话。"
                : "会话可见范围已变化，本机范围尚未完整保存；请保留应用数据后重新核对。");
    }

    public void verifyVisibleMessages() {
        // Reschedules itself every 30 s while in the foreground, then checks up to 30 on-screen
        // rows in one request when no check, block or load is active.
        stateHandler.removeCallbacksAndMessages(null);
        if (!isAdded() || !foreground || !activeOwner()) return;
        stateHandler.postDelayed(this::verifyVisibleMessages, 30000);
        if (stateChecking || scopeBlocked || loading || !runtime().api.messageStatesAvailable()) return;
        // Snapshot of the on-screen rows (at most 30) so later changes can be detected.
        Map<String, String> checked = new LinkedHashMap<>();
        Rect bounds = new Rect();
        for (JSONObject item : renderedRows()) {
            String id = messageId(item);
            View view = messageViews.get(id);
            if (view != null && view.isShown()
                    && view.getGlobalVisibleRect(bounds) && !bounds.isEmpty()) {
                // The row text at request time is kept so results are applied only to rows that
                // are still unchanged.
                checked.put(id, history.get(id).toString());
                if (checked.size() == 30) break;
            }
        }
        if (checked.isEmpty()) return;
        int requestGeneration = generation;
        stateChecking = true;
        stateRepo.states(type, Long.toString(target), new ArrayList<>(checked.keySet()), result -> {
            // Results for another generation are dropped without touching the rows.
            if (!isAdded() || !foreground || requestGeneration != generation) return;
            stateChecking = false;
            // Scope change or denial blocks the scope.
            if (result.state == OriginalMessageStatesRepository.State.SCOPE_CHANGED
                    || result.state == OriginalMessageStatesRepository.State.DENIED) {
                blockHistoryScope();
                return;
            }
            try {
                if (result.state == OriginalMessageStatesRepository.State.PAGE) {
                    // States may move the visibility range; a ScopeChanged thrown here also
                    // blocks.
                    visibility.acceptStates(result.page);
                    boolean changed = false;
                    for (OwnMessageStates.Item state : result.page.items) {
                        JSONObject current = history.get(state.id);
                        if (current == null || !current.toString().equals(checked.get(state.id))) continue;
                        OwnMessageStates.BodyProof proof = OwnMessageStates.bodyProof(state, current);
                        // A visible but unverified media row with no proven descriptor is left as
                        // it is.
                        if (proof == OwnMessageStates.BodyProof.VISIBLE_UNVERIFIED
                                && !typedMenuImages.containsKey(state.id)
                                && Arrays.asList("image", "voice", "audio", "video")
                                .contains(current.optString("msg_type"))) continue;
                        // With a descriptor, mediaStateExact can upgrade an unverified visible
                        // media row to EXACT.
                        if (proof == OwnMessageStates.BodyProof.VISIBLE_UNVERIFIED
                                && mediaStateExact(state, current, result.page.revision)) {
                            proof = OwnMessageStates.BodyProof.VISIBLE_EXACT;
                        }
                        // RECALLED removes the row everywhere; EXACT and visible marks it fresh
                        // for read marking; any other result unverifies the row, discards its body
                        // and removes it.
                        if (proof == OwnMessageStates.BodyProof.RECALLED) {
                            bodyProofs.unverify(state.id);
                            cache.markRecalled(type, target, state.id);
                            runtime().outbox().recalledByRemoteId(state.id);
                            clearPendingSnapshot();
                            changed = true;
                            history.remove(state.id);
                        } else if (proof == OwnMessageStates.BodyProof.VISIBLE_EXACT
                                && visibility.visible(state.id)) {
                            rememberFreshRead(state.id, current);
                            scheduleVisibleRead();
                        } else if (proof != OwnMessageStates.BodyProof.VISIBLE_EXACT
                                || !visibility.visible(state.id)) {
                            bodyProofs.unverify(state.id);
                            discardUnverifiedBody(state.id);
                            history.remove(state.id);
                            changed = true;
                        }
                    }
                    if (changed) {
                        renderMessages();
                        status.setText("");
                    }
                } else if (result.state != OriginalMessageStatesRepository.State.UNAVAILABLE) {
                    // Any other non-page result except UNAVAILABLE hides the checked rows;
                    // UNAVAILABLE changes nothing.
                    hideUnverifiedFrozen(checked);
                    status.setText("部分消息待重新核对，可刷新会话读取。");
                }
            } catch (AccountHistoryVisibility.ScopeChanged ignored) {
                blockHistoryScope();
            } catch (Exception ignored) {
                hideUnverifiedFrozen(checked);
                status.setText("部分消息待重新核对，可刷新会话读取。");
            }
        });
    }

    /**
     * Rows changed since the snapshot are kept; unchanged ones are unverified, discarded from the
     * cache and removed.
     */
    private void hideUnverifiedFrozen(Map<String, String> checked) {
        for (Map.Entry<String, String> entry : checked.entrySet()) {
            JSONObject current = history.get(entry.getKey());
            if (current != null && current.toString().equals(entry.getValue())) {
                bodyProofs.unverify(entry.getKey());
                discardUnverifiedBody(entry.getKey());
                history.remove(entry.getKey());
            }
        }
        renderMessages();
    }

    private void initComposerDraft() {
        // Resets draft state for a new view and attaches the save watcher before loading the
        // stored draft.
        ignoreDraft = false;
        draftBroken = false;
        draftEditVersion = 0;
        draftReady = false;
        queuedDraft = null;
        composer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Edits are counted even before the draft loads, so early typing can be merged;
                // saves are debounced to 300 ms and start only once the draft is ready.
                if (ignoreDraft || draftBroken) return;
                draftEditVersion++;
                if (!draftReady) return;
                draftHandler.removeCallbacksAndMessages(null);
                draftHandler.postDelayed(() -> flushComposerDraft(), 300);
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
        restoreComposerDraft();
    }

    private void restoreComposerDraft() {
        // The composer stays enabled while the stored draft loads on chatSendDisk, but emoji and
        // saving wait for draftReady.
        if (!activeOwner() || composer == null) return;
        draftReady = false;
        draftBroken = false;
        if (emojiControl != null) {
            emojiControl.setEnabled(false);
            emojiControl.setAlpha(.35f);
        }
        composer.setEnabled(true);
        composer.setHint("输入消息");
        if (draftRetry != null) {
            draftRetry.setEnabled(false);
            draftRetry.setVisibility(View.GONE);
        }
        Context context = runtime().storageContext();
        String uid = ownerUid;
        String key = "im_composer_" + type + "_" + target;
        EditText snapshot = composer;
        int entry = viewEntryGeneration;
        try {
            runtime().chatSendDisk.execute(() -> {
                String content = "";
                Exception failure = null;
                SupportTextDraftStore store = null;
                try {
                    store = new SupportTextDraftStore(context, uid, key);
                    Object stored = store.load().opt("content");
                    // Stored content that is not a string, or is longer than 100,000 characters,
                    // counts as a failure.
                    if (stored != null && !(stored instanceof String)
                            || stored instanceof String && ((String) stored).length() > 100_000) {
                        throw new IllegalStateException("Draft shape invalid");
                    }
                    if (stored instanceof String) content = (String) stored;
                } catch (Exception error) {
                    failure = error;
                }
                Exception draftFailure = failure;
                SupportTextDraftStore loadedStore = store;
                String draft = content;
                snapshot.post(() -> {
                    String restored = draft;
                    // The result applies only to the same composer, view entry and owner.
                    if (!isAdded() || composer != snapshot || entry != viewEntryGeneration
                            || !activeOwner()) return;
                    if (draftFailure != null) {
                        composerDraftFailed(snapshot, "草稿暂不能恢复，原内容已保留，请重试。");
                        return;
                    }
                    composerDraft = loadedStore;
                    draftReady = true;
                    String current = snapshot.getText().toString();
                    // The composer is filled under ignoreDraft, so the watcher does not count this
                    // as an edit.
                    ignoreDraft = true;
                    // Text typed before the stored draft arrived is appended, not dropped.
                    if (draftEditVersion != 0) {
                        // Example: stored "hi" and typed "yo" become "hi", a newline, then "yo";
                        // empty or equal stored text keeps what was typed.
                        restored = restored.isEmpty() || restored.equals(current) ? current
                                : restored + "\n" + current;
                    }
                    snapshot.setText(restored);
                    snapshot.setSelection(snapshot.length());
                    ignoreDraft = false;
                    // Merged text is saved at once when the user had typed.
                    if (draftEditVersion > 0) flushComposerDraft();
                    snapshot.setError(null);
                    snapshot.setHint("输入消息");
                    snapshot.setEnabled(true);
                    if (emojiControl != null) {
                        emojiControl.setEnabled(true);
                        emojiControl.setAlpha(1f);
                    }
                    if (draftRetry != null) draftRetry.setVisibility(View.GONE);
                });
            });
        } catch (RejectedExecutionException ignored) {
            composerDraftFailed(snapshot, "草稿暂不能恢复，原内容已保留，请重试。");
        }
    }

    private void composerDraftFailed(EditText snapshot, String message) {
        // The composer is disabled, not cleared, so typed text is kept; the retry button reloads
        // the draft.
        draftBroken = true;
        draftReady = false;
        queuedDraft = null;
        snapshot.setEnabled(false);
        snapshot.setHint("请先恢复草稿");
        snapshot.setError(message);
        if (draftRetry != null) {
            draftRetry.setEnabled(true);
            draftRetry.setVisibility(View.VISIBLE);
        }
    }

    private boolean activeOwner() {
        // True only while the fragment is attached to a MainActivity whose SessionManager is the
        // one captured at view creation and that capture is still current.
        Activity activity = getActivity();
        if (!isAdded() || !(activity instanceof MainActivity) || ownerSessions == null
                || ownerSession == null) return false;
        SessionManager live = ((MainActivity) activity).runtime().sessions;
        return live == ownerSessions && ownerSessions.current(ownerSession);
    }

    /**
     * Avatar loads stop applying once the view entry or the owner changes.
     */
    private BooleanSupplier avatarCurrent(int entry) {
        return () -> isAdded() && viewEntryCurrent(entry, false) && activeOwner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in createChatView to detect a login change across recreation.
        outState.putString("bound_owner", ownerUid == null ? "" : ownerUid);
    }

    public void prepareNavigation() {
        // Called before navigating away: dialogs and menus close and the draft is written now.
        closePendingDialog();
        closeMessageMenus();
        flushComposerDraft();
        draftHandler.removeCallbacksAndMessages(null);
    }

    private void flushComposerDraft() {
        // Skips when the draft is not ready, broken, being filled programmatically, or unchanged
        // since the last queued save.
        if (!activeOwner() || ignoreDraft || draftBroken || !draftReady || composer == null) return;
        String draft = composer.getText().toString();
        if (draft.equals(queuedDraft)) return;
        queuedDraft = draft;
        Context context = runtime().storageContext();
        String uid = ownerUid;
        String key = "im_composer_" + type + "_" + target;
        EditText snapshot = composer;
        int entry = viewEntryGeneration;
        ComposerSubmission submission = composerSubmission;
        int version = draftEditVersion;
        try {
            runtime().chatSendDisk.execute(() -> {
                try {
                    // A draft that was already sent and persisted is stored as empty.
                    new SupportTextDraftStore(context, uid, key).save(new JSONObject()
                            .put("content", submission != null && submission.persisted
                                    && submission.matches(snapshot, draft, version) ? "" : draft));
                } catch (Exception error) {
                    // A failed write disables the composer through composerDraftFailed, but only
                    // for the same composer and entry.
                    snapshot.post(() -> {
                        if (!isAdded() || composer != snapshot || entry != viewEntryGeneration
                                || !activeOwner()) return;
                        composerDraftFailed(snapshot, "草稿暂未保存，请保留当前内容并重试。");
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected task clears queuedDraft so the same text can be tried again.
            queuedDraft = null;
            composerDraftFailed(snapshot, "草稿暂未保存，请保留当前内容并重试。");
        }
    }

    private boolean hasConversationContent() {
        // Either loaded rows or the visible roster excerpt count as content.
        return !history.isEmpty()
                || (rosterPreviewView != null
                        && rosterPreviewView.getVisibility() == View.VISIBLE);
    }

    private void measureEntryFrame() {
        // Logs once per view the time to the first frame that shows content, labelled by where
        // that content came from.
        if (entryFrameLogged || !hasConversationContent() || scopeBlocked || scroll == null) return;
        int entry = viewEntryGeneration;
        scroll.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (scroll != null && scroll.getViewTreeObserver().isAlive()) {
                            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        if (!entryFrameLogged && viewEntryCurrent(entry, false) && hasConversationContent()) {
                            entryFrameLogged = true;
                            Log.i("MireTiaChatEntry", "first_message_frame_ms="
                                    + (SystemClock.elapsedRealtime() - entryStarted)
                                    + " source=" + (initialReadComplete ? "network"
                                    : (history.isEmpty() ? "roster" : "local"))
                                    + " rows=" + history.size());
                        }
                        return true;
                    }
                });
    }

    private void renderMessages() {
        Trace.beginSection("MireTiaChat.renderRows");
        try {
            // The pending refresh is throttled to one scan per ten seconds unless the snapshot is
            // dirty.
            refreshPendingSnapshot(false);
            renderMessageRows();
            measureEntryFrame();
            // Drop read bookkeeping for rows that are no longer rendered.
            freshReadBodies.keySet().retainAll(messageViews.keySet());
            freshReadAt.keySet().retainAll(messageViews.keySet());
            scheduleVisibleRead();
            if (scroll != null) {
                // Media hydration runs after layout so visibility rectangles are current.
                scroll.post(this::hydrateVisibleMedia);
            }
        } finally {
            Trace.endSection();
        }
    }
    private static final String MESSAGE_TIME_TAG = "message-time";
    private static final String MESSAGE_CONTENT_TAG = "message-content";

    private void renderMessageRows() {
        // The hint, descriptor pruning and cached descriptors are refreshed before rows are drawn,
        // so reuse decisions see the current MenuImages.
        updateHistoryHint();
        pruneMessageSelections();
        restoreCachedMediaDescriptors();
        // A blocked scope or an owner change clears every row view.
        if (scopeBlocked || !activeOwner()) {
            messages.removeAllViews();
            bubbles.clear();
            messageViews.clear();
            messageViewBodies.clear();
            return;
        }
        Set<String> presentRows = new HashSet<String>();
        int nextIndex = 0;
        String previousRenderedTimestamp = "";
        for (JSONObject row : renderedRows()) {
            // Recalled, locally hidden, unsupported and empty system rows are skipped and do not
            // affect time grouping.
            if (row.optString("status").equals("recalled")
                    || (hidden != null && hidden.contains(messageId(row)))) continue;
            String messageType = row.optString("msg_type", "text");
            boolean system = ChatMessagePresentation.system(messageType);
            String systemNotice = system ? ChatMessagePresentation.notice(row.optString("content")) : "";
            if (system ? systemNotice.isEmpty() : !ChatMessagePresentation.supported(messageType)) continue;
            final String mid = messageId(row);
            // The revision string decides reuse: row text, the sender's group badge, the packet
            // receipt signature and the media descriptor revision. A change in any of them
            // rebuilds the view.
            final String messageRevision = row.toString() + "|badge="
                    + (groupChatState == null ? "" : groupChatState.badge(row.optString("sender_id")))
                    + "|packet=" + PacketReceiptCache.signature(runtime().storageContext(), ownerUid, row) + "|"
                    + (typedMenuImages.containsKey(messageId(row)) ? typedMenuImages.get(messageId(row)).revision : "");
            String messageCreatedAt = row.optString("created_at");
            // A time label shows on the first drawn row and wherever five minutes or more passed
            // since the previous drawn row. Example: 10:00 shown, 10:03 hidden, 10:09 shown.
            boolean showMessageTime = previousRenderedTimestamp.isEmpty()
                    || Math.abs(CommerceFeed.timestamp(messageCreatedAt)
                    - CommerceFeed.timestamp(previousRenderedTimestamp)) >= 5L * 60_000L;
            previousRenderedTimestamp = messageCreatedAt;
            presentRows.add(mid);
            View cachedView = messageViews.get(mid);
            if (cachedView != null && messageRevision.equals(messageViewBodies.get(mid))) {
                // Reuse the unchanged view; only the time label's visibility
                // depends on the previous row.
                View time = cachedView.findViewWithTag(MESSAGE_TIME_TAG);
                if (time != null) time.setVisibility(showMessageTime ? View.VISIBLE : View.GONE);
                placeMessageView(cachedView, nextIndex++);
                continue;
            }
            // System rows are a centred time and notice, with no avatar and no menu.
            if (system) {
                LinearLayout systemRow = ui.col();
                TextView time = ui.text(MessageListPresentation.chatTime(
                        CommerceFeed.timestamp(messageCreatedAt), messageCreatedAt, System.currentTimeMillis()),
                        11, 0xff909090, false);
                time.setTag(MESSAGE_TIME_TAG);
                time.setGravity(Gravity.CENTER);
                time.setVisibility(showMessageTime ? View.VISIBLE : View.GONE);
                ui.add(systemRow, time, 36);
                TextView notice = ui.text(systemNotice, 12, 0xff909090, false);
                notice.setGravity(Gravity.CENTER);
                notice.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(14));
                ui.add(systemRow, notice, LinearLayout.LayoutParams.WRAP_CONTENT);
                messageViews.put(mid, systemRow);
                messageViewBodies.put(mid, messageRevision);
                placeMessageView(systemRow, nextIndex++);
                continue;
            }
            // Own rows put the avatar on the right; others put it on the left, and group chats
            // also show the sender name.
            boolean mine = ownerUid.equals(row.optString("sender_id"));
            String messageContentType = row.optString("msg_type", "text");
            String messageContent = row.optString("content");
            LinearLayout line = ui.row();
            line.setGravity(Gravity.TOP);
            if (!mine) {
                PublicAvatarView avatar = new PublicAvatarView(getActivity(), ui, 10);
                LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(ui.d(40), ui.d(40));
                avatarLayout.rightMargin = ui.d(8);
                line.addView(avatar, avatarLayout);
                MessagingStyle.messageAvatar(host(), avatar, row.optString("sender_id"),
                        avatarCurrent(viewEntryGeneration));
            }
            LinearLayout bubbleColumn = ui.col();
            bubbleColumn.setGravity(mine ? Gravity.END : Gravity.START);
            TextView sender = ui.text(MessagingStyle.identityName(row.optString("sender_id"),
                    row.optString("display_name", row.optString("sender_name", row.optString("sender_id")))),
                    12, 0xff909090, false);
            if (groupChatState != null) sender.append(groupChatState.badge(row.optString("sender_id")));
            sender.setVisibility(type.equals("group") && !mine ? View.VISIBLE : View.GONE);
            ui.add(bubbleColumn, sender, -2);
            // Initial bubble text: text content, a live card summary, a public live card note, or
            // a media label; media types replace it below.
            TextView tv = ui.text(
                    messageContentType.equals("text") ? messageContent : (
                        messageContentType.equals("live") ? liveCardSummary(messageContent)
                        : (messageContentType.equals("public_live_card")
                            ? publicLiveCardSummary(messageContent) : mediaLabel(messageContentType))),
                    15, 0xffd6d6d6, false);
            if (messageContentType.equals("voice") || messageContentType.equals("audio")
                    || messageContentType.equals("video")) {
                // Durations are clamped to 0 when negative; videos show a fixed label.
                tv.setText(messageContentType.equals("video") ? "视频消息"
                        : Math.max(0, row.optInt("duration")) + "秒");
                Drawable icon = getResources().getDrawable(android.R.drawable.ic_media_play, null);
                icon.setTint(mine ? 0xff111111 : 0xffd6d6d6);
                icon.setBounds(0, 0, ui.d(18), ui.d(18));
                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding(ui.d(10));
            }
            if (messageContentType.equals("text")) bindMessageLinks(tv, row);
            tv.setTag(MESSAGE_CONTENT_TAG);
            tv.setContentDescription(messageContentType.equals("text") ? messageContent : mediaLabel(messageContentType));
            bubbles.put(messageId(row), tv);
            // Long press opens the menu for the row as drawn; messageActions ignores it if the row
            // has changed since.
            tv.setOnLongClickListener(v -> {
                messageActions(row);
                return true;
            });
            final String pendingId = messageId(row);
            final int bindGeneration = generation;
            if (messageContentType.equals("live")) tv.setOnClickListener(v -> openLiveCard(pendingId, messageContent, bindGeneration));
            tv.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
            tv.setBackground(ui.bg(mine ? 0xffffc184 : 0xff2c2c2c, 6, false));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            layout.topMargin = ui.d(5);
            layout.bottomMargin = ui.d(14);
            tv.setTextSize(17f);
            tv.setTextColor(mine ? 0xff111111 : 0xffd6d6d6);
            tv.setLinkTextColor(mine ? 0xff06476b : 0xff8fc4ff);
            tv.setMaxWidth(ui.d(260));
            bubbleColumn.addView(tv, layout);
            if (messageContentType.equals("asset_redpacket")) {
                // A packet card replaces the bubble only for the expected schema and a packet id
                // of 1 to 10 digits without a leading zero; malformed content shows a plain label.
                try {
                    JSONObject packet = new JSONObject(messageContent);
                    String packetNo = packet.getString("packet_id");
                    if ("miretia-asset-packet-v1".equals(packet.optString("schema"))
                            && packetNo.matches("[1-9][0-9]{0,9}")) {
                        tv.setVisibility(View.GONE);
                        String bestWishes = PacketReceiptCache.get(
                                runtime().storageContext(), ownerUid, packetNo);
                        bubbleColumn.addView(new PacketMessageCard(getActivity(), ui,
                                packet.optString("title", "恭喜发财，大吉大利"),
                                packet.optString("asset_name", "资产"), bestWishes,
                                () -> host().show(SocialPages.packet(packetNo,
                                        row.optString("sender_id"), MessagingStyle.identityName(
                                                row.optString("sender_id"), row.optString("display_name",
                                                        row.optString("sender_name", "")))), true),
                                () -> messageActions(row)), new LinearLayout.LayoutParams(layout));
                    }
                } catch (Exception ignored) { tv.setText("资产红包"); }
            }
            int imageHeight = 180;
            if (messageContentType.equals("image") || messageContentType.equals("video")
                    || messageContentType.equals("voice") || messageContentType.equals("audio")) {
                // Media bubbles open through openNativeMedia, which prefers proven descriptors.
                tv.setOnClickListener(v -> openNativeMedia(mid));
            }
            // With a proven voice descriptor the bubble shows the duration and widens with it.
            // Example: 30 s gives 30*2 + 80 = 140; 100 s is capped at 220; a non-numeric duration
            // keeps the default width.
            MenuImage playableVoice = selectedMenuVoice(row);
            if (playableVoice != null) {
                tv.setText("  )))   " + playableVoice.message.duration + "″");
                try { tv.setMinWidth(ui.d(Math.min(220, Integer.parseInt(playableVoice.message.duration) * 2 + 80))); }
                catch (Exception ignored) { }
            }
            // Images get a thumbnail view in place of the bubble, sized from cached geometry when
            // valid and 128 by 180 otherwise.
            if (messageContentType.equals("image")) {
                final Activity activity = getActivity();
                ChatThumbnailView image = new ChatThumbnailView(activity);
                image.setTag(MESSAGE_CONTENT_TAG);
                image.setContentDescription("图片，轻点查看");
                image.setTransitionName("chat-image-" + mid);
                image.setOnClickListener(v -> openNativeMedia(mid));
                image.setOnLongClickListener(v -> { messageActions(row); return true; });
                int thumbnailWidth = 128;
                int thumbnailHeight = imageHeight;
                try {
                    MediaThumbnailLayout thumbnailLayout = MediaThumbnailLayout.of(
                            row.optInt("_image_width"), row.optInt("_image_height"));
                    thumbnailWidth = thumbnailLayout.width;
                    thumbnailHeight = thumbnailLayout.height;
                } catch (IllegalArgumentException ignored) {
                    // Keeps the default thumbnail size.
                }
                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
                        ui.d(thumbnailWidth), ui.d(thumbnailHeight));
                imageLayout.topMargin = ui.d(5);
                imageLayout.bottomMargin = ui.d(14);
                bubbleColumn.removeView(tv);
                bubbleColumn.addView(image, imageLayout);
                MenuImage proven = selectedMenuImage(row);
                // The inline image load is offered only with a proven descriptor, and its check
                // stops delivery once the row text changes.
                if (proven != null && inlineImages != null) {
                    try {
                        OwnMessageHistory.Message descriptor = proven.message;
                        ImageMessageSource source = ImageMessageSource.selectOriginal(
                                ownerSession.stamp.uid, ownerSession.stamp.generation, type, Long.toString(target),
                                descriptor.id, descriptor.sender, descriptor.receiver, descriptor.type,
                                descriptor.content, descriptor.thumb, Integer.parseInt(descriptor.duration),
                                descriptor.size, descriptor.status, descriptor.createdAt, proven.revision,
                                descriptor.rawType, descriptor.rawContentSha);
                        inlineImages.offer(source, image, () -> foreground && activeOwner()
                                && history.containsKey(mid) && row.toString().equals(history.get(mid).toString()));
                    } catch (Exception ignored) {
                    }
                }
            }
            MenuImage proven = selectedMenuVideo(row);
            if (proven != null) {
                try {
                    OwnMessageHistory.Message descriptor = proven.message;
                    VideoMessageSource source = VideoMessageSource.select(
                            ownerSession.stamp.uid, ownerSession.stamp.generation, type, Long.toString(target),
                            descriptor.id, descriptor.sender, descriptor.receiver, descriptor.type,
                            descriptor.content, Integer.parseInt(descriptor.duration), descriptor.size,
                            descriptor.status, descriptor.createdAt, proven.revision,
                            descriptor.rawType, descriptor.rawContentSha);
                    if (videoPreviews == null) videoPreviews = new ChatVideoPreviews(host());
                    final Activity activity = getActivity();
                    FrameLayout player = new FrameLayout(activity);
                    player.setTag(MESSAGE_CONTENT_TAG);
                    player.setBackground(ui.bg(0xff202020, 6, false));
                    player.setClipToOutline(true);
                    final Activity posterActivity = getActivity();
                    ImageView poster = new ImageView(posterActivity);
                    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    player.addView(poster, new FrameLayout.LayoutParams(-1, -1));
                    TextView play = ui.text("▶", 32, 0xffffffff, true);
                    play.setGravity(Gravity.CENTER);
                    player.addView(play, new FrameLayout.LayoutParams(-1, -1));
                    // Duration label for positive whole seconds. Example: 75 becomes 1:15.
                    if (descriptor.duration.matches("[1-9][0-9]*")) {
                        TextView duration = ui.text(Integer.parseInt(descriptor.duration) / 60 + ":"
                                + String.format(Locale.ROOT, "%02d", Integer.parseInt(descriptor.duration) % 60),
                                12, 0xffffffff, false);
                        duration.setPadding(ui.d(8), 0, ui.d(8), ui.d(4));
                        duration.setGravity(Gravity.END | Gravity.BOTTOM);
                        player.addView(duration, new FrameLayout.LayoutParams(-1, -1));
                    }
                    player.setOnClickListener(v -> openNativeMedia(mid));
                    player.setOnLongClickListener(v -> { messageActions(row); return true; });
                    player.setContentDescription("视频，点击播放");
                    bubbleColumn.removeView(tv);
                    LinearLayout.LayoutParams playerLayout = new LinearLayout.LayoutParams(ui.d(190), ui.d(180));
                    playerLayout.bottomMargin = ui.d(12);
                    bubbleColumn.addView(player, playerLayout);
                    videoPreviews.offer(source, poster, () -> foreground && activeOwner()
                            && history.containsKey(mid) && row.toString().equals(history.get(mid).toString()));
                } catch (Exception ignored) {
                }
            }
            line.addView(bubbleColumn, new LinearLayout.LayoutParams(0, -2, 1));
            if (mine) {
                PublicAvatarView avatar = new PublicAvatarView(getActivity(), ui, 4);
                LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(ui.d(40), ui.d(40));
                avatarLayout.leftMargin = ui.d(8);
                line.addView(avatar, avatarLayout);
                MessagingStyle.messageAvatar(host(), avatar, ownerUid,
                        avatarCurrent(viewEntryGeneration));
            }
            LinearLayout wrap = ui.col();
            TextView time = ui.text(MessageListPresentation.chatTime(
                    CommerceFeed.timestamp(messageCreatedAt), messageCreatedAt,
                    System.currentTimeMillis()), 11, 0xff909090, false);
            time.setTag(MESSAGE_TIME_TAG);
            time.setGravity(Gravity.CENTER);
            time.setVisibility(showMessageTime ? View.VISIBLE : View.GONE);
            ui.add(wrap, time, 36);
            ui.add(wrap, line, -2);
            messageViews.put(mid, wrap);
            messageViewBodies.put(mid, messageRevision);
            placeMessageView(wrap, nextIndex++);
        }
        // Upload rows and pending voice views are updated against the drawn history before pending
        // bubbles are placed.
        if (voicePending != null) voicePending.forgetVisible(history, presentRows);
        if (mediaSendingRows != null) mediaSendingRows.update(history);
        // Pending bubbles show the waiting-network state only when pending items exist and the
        // sender is not connected.
        boolean sendReady = pendingSnapshot.isEmpty() || runtime().waitingMessages.connected();
        Set<String> freshPendingIds = new HashSet<String>();
        for (AccountOutbox.Item item : pendingSnapshot) freshPendingIds.add(item.clientId);
        pendingViews.keySet().retainAll(freshPendingIds);
        pendingViewStates.keySet().retainAll(freshPendingIds);
        try {
            for (AccountOutbox.Item item : pendingSnapshot) {
                JSONObject row = new JSONObject(item.body);
                // Outbox items are drawn only for this conversation and only while nothing else
                // represents them: not in upload rows, not in pending voice, and not already in
                // history by server id.
                if (!type.equals(row.optString("conv_type")) || target != row.optLong("target_id")) continue;
                if (mediaSendingRows != null && mediaSendingRows.contains(item.clientId)) continue;
                if (voicePending != null && voicePending.containsMessage(item.clientId)) continue;
                if (MessageId.present(item.remoteId) && history.containsKey(item.remoteId)) continue;
                View pendingView = pendingBubble(item, row, pendingRecalled.contains(item.clientId), sendReady);
                placeMessageView(pendingView, nextIndex++);
            }
        } catch (Exception ignored) {
            // A pending body that fails to parse stops placing pending rows and shows a note.
            status.setText("本机待发记录无法读取，请保留应用数据后处理。");
        }
        if (voicePending != null) {
            for (View pendingView : voicePending.views()) placeMessageView(pendingView, nextIndex++);
        }
        // Leftover child views beyond the drawn rows are removed from the end.
        while (messages.getChildCount() > nextIndex)
            messages.removeViewAt(messages.getChildCount() - 1);
        // Caches are pruned to the rows drawn in this pass.
        messageViews.keySet().retainAll(presentRows);
        messageViewBodies.keySet().retainAll(presentRows);
        bubbles.keySet().retainAll(presentRows);
    }

    private View pendingBubble(
            AccountOutbox.Item item, JSONObject row, boolean close, boolean socket) {
        // unsettled means tried at least once, not accepted, and not being sent right now.
        // Example: state sending, attempted before, but the sender is not sending it now gives
        // unsettled, a failure mark and a retry status.
        boolean waiting = runtime().waitingMessages.isSending(item.clientId);
        boolean unsettled = !item.neverAttempted
                && (!"sending".equals(item.state) || !waiting)
                && !"accepted".equals(item.state);
        boolean rejected = "rejected".equals(item.state);
        String msgType = row.optString("msg_type");
        // Status precedence: recalled, then never attempted with the socket down, then never
        // attempted while reconnecting, then rejected, then unsettled; otherwise the status is
        // empty.
        String statusText = close
                ? "\u5df2\u64a4\u56de"
                : item.neverAttempted && !socket
                ? "\u7b49\u5f85\u7f51\u7edc"
                : item.neverAttempted && runtime().waitingMessages.reconnecting()
                ? "\u6b63\u5728\u91cd\u8fde"
                : rejected
                ? "\u53d1\u9001\u5931\u8d25\uff0c\u8f7b\u70b9\u91cd\u8bd5"
                : unsettled
                ? "\u53d1\u9001\u672a\u5b8c\u6210\uff0c\u8f7b\u70b9\u91cd\u8bd5"
                : "";
        boolean publicCard = "public_live_card".equals(msgType);
        // The bubble view is reused while state, remote id and status text are unchanged.
        String viewState = item.state + "/" + item.remoteId + "/" + statusText;
        if (viewState.equals(pendingViewStates.get(item.clientId))) {
            return pendingViews.get(item.clientId);
        }
        LinearLayout line = ui.row();
        line.setGravity(Gravity.TOP);
        LinearLayout body = ui.col();
        body.setGravity(Gravity.END);
        String preview = close ? "\u6d88\u606f\u5df2\u64a4\u56de"
                : "text".equals(msgType) ? row.optString("content")
                : "live".equals(msgType)
                ? "\u7fa4\u76f4\u64ad\u5361\u7247"
                : publicCard ? "\u516c\u5f00\u76f4\u64ad\u5361\u7247" : mediaLabel(msgType);
        TextView message = ui.text(preview, 17, 0xFF111111, false);
        message.setTag("outgoing-pending");
        message.setContentDescription(preview + "\uff0c"
                + (statusText.isEmpty()
                ? "accepted".equals(item.state)
                ? "\u670d\u52a1\u5668\u5df2\u63a5\u6536" : "\u53d1\u9001\u4e2d"
                : statusText));
        message.setMaxWidth(ui.d(260));
        message.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(12));
        message.setBackground(ui.bg(0xFFFFC184, 6, false));
        LinearLayout pending = ui.row();
        pending.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        View indicator;
        // In-progress items get a spinner; unsettled or rejected ones get a failure mark.
        if (!unsettled && !rejected) {
            indicator = new ProgressBar(
                    getActivity(), null, android.R.attr.progressBarStyleSmall);
        } else {
            TextView failure = ui.text("!", 18, 0xFFFF8F8F, true);
            failure.setGravity(Gravity.CENTER);
            failure.setContentDescription("\u53d1\u9001\u672a\u5b8c\u6210\uff0c\u8f7b\u70b9\u91cd\u8bd5");
            indicator = failure;
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ui.d(!unsettled && !rejected ? 18 : 32),
                ui.d(unsettled || rejected ? 40 : 18));
        iconParams.rightMargin = ui.d(8);
        // Recalled items show no indicator.
        if (!close) pending.addView(indicator, iconParams);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = ui.d(5);
        pending.addView(message, messageParams);
        body.addView(pending);
        // Dismissible items get a long-press menu, and failed ones also open it with retry on tap.
        // Failed items that cannot be dismissed query the send result on tap instead.
        if (!close && OutboxPolicy.canDismissPending(msgType, item.state, item.remoteId)) {
            View.OnLongClickListener menu = view -> {
                showPendingActions(item, msgType, false);
                return true;
            };
            message.setOnLongClickListener(menu);
            indicator.setOnLongClickListener(menu);
            if (unsettled || rejected) {
                indicator.setContentDescription("\u53d1\u9001\u5931\u8d25\uff0c\u67e5\u770b\u64cd\u4f5c");
                indicator.setOnClickListener(view -> showPendingActions(item, msgType, true));
                message.setOnClickListener(view -> showPendingActions(item, msgType, true));
            }
        } else if (unsettled && !close) {
            View.OnClickListener retry = view -> {
                PendingMessageLease lease = pendingSelection(item);
                if (lease != null) queryPendingSelected(lease);
            };
            message.setOnClickListener(retry);
            indicator.setOnClickListener(retry);
        }
        body.setPadding(0, 0, 0, ui.d(14));
        line.addView(body, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        PublicAvatarView own = new PublicAvatarView(getActivity(), ui, 4);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                ui.d(40), ui.d(40));
        avatarParams.leftMargin = ui.d(8);
        line.addView(own, avatarParams);
        MessagingStyle.messageAvatar(
                host(), own, ownerUid, avatarCurrent(viewEntryGeneration));
        pendingViewStates.put(item.clientId, viewState);
        pendingViews.put(item.clientId, line);
        return line;
    }

    private void showPendingActions(AccountOutbox.Item rendered, String type, boolean retry) {
        // Only one pending dialog exists at a time, and the lease is checked again before showing.
        closePendingDialog();
        PendingMessageLease lease = pendingSelection(rendered);
        if (lease == null || resolvePending(lease) == null) return;
        pendingDialogLease = lease;
        String[] labels = retry
                ? new String[]{"\u91cd\u8bd5", "\u4ece\u672c\u673a\u79fb\u9664"}
                : new String[]{"\u4ece\u672c\u673a\u79fb\u9664"};
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(labels, (ignored, which) -> {
                    pendingDialog = null;
                    pendingDialogLease = null;
                    if (retry && which == 0) {
                        // Live cards are not resent here; their send result is queried instead.
                        if ("live".equals(type) || "public_live_card".equals(type)) {
                            queryPendingSelected(lease);
                        } else {
                            sendPendingSelected(lease);
                        }
                    } else {
                        dismissPendingSelected(lease);
                    }
                })
                .create();
        pendingDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (pendingDialog == dialog) closePendingDialog();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void dismissPendingSelected(PendingMessageLease lease) {
        // The lease is closed before the background removal, and the UI result applies only to the
        // same entry.
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        AccountOutbox outbox = runtime().outbox();
        SessionManager stamps = ownerSessions;
        SessionManager.Capture stamp = ownerSession;
        Activity activity = getActivity();
        int entry = generation;
        lease.close();
        try {
            runtime().chatPersistDisk.execute(() -> {
                if (!stamps.current(stamp)) return;
                boolean removed = false;
                try {
                    removed = outbox.dismissPendingMessage(item.clientId, item.body);
                } catch (Exception ignored) {}
                boolean result = removed;
                activity.runOnUiThread(() -> {
                    if (!chatEntryCurrent(entry)) return;
                    // A successful removal updates the snapshot at once and cancels any scan in
                    // flight; either way a new scan follows, and a failed removal also reads
                    // history again.
                    if (result) {
                        pendingSnapshotRun++;
                        pendingSnapshotLoading = false;
                        pendingImmediate.remove(item.clientId);
                        List<AccountOutbox.Item> next = new ArrayList<>(pendingSnapshot);
                        next.removeIf(candidate -> item.clientId.equals(candidate.clientId));
                        pendingSnapshot = Collections.unmodifiableList(next);
                        pendingViews.remove(item.clientId);
                        pendingViewStates.remove(item.clientId);
                        status.setText("");
                        renderMessages();
                    }
                    refreshPendingSnapshot(true);
                    if (!result) read(false, false);
                });
            });
        } catch (RejectedExecutionException busy) {
            status.setText("\u6682\u65f6\u65e0\u6cd5\u79fb\u9664\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21");
        }
    }

    /**
     * Fields are cleared before dismissing, so each dialog's dismiss listener sees a different
     * field and does not call back in.
     */
    private void closeMessageMenus() {
        MessageMenuLease menuLease = messageMenuLease;
        messageMenuLease = null;
        if (menuLease != null) menuLease.close();
        AlertDialog menu = messageMenuDialog;
        AlertDialog confirm = messageConfirmDialog;
        messageConfirmDialog = null;
        messageMenuDialog = null;
        if (menu != null) menu.dismiss();
        if (confirm != null) confirm.dismiss();
        ChatMessageForward forward = messageForward;
        messageForward = null;
        if (forward != null) forward.close();
    }

    private JSONObject resolveMessageMenu(MessageMenuLease lease) {
        // Checks a menu lease against the current owner, generation, scope and row: the row must
        // still be visible, not hidden, not recalled, normal, and in this conversation. Any
        // failure closes all menus.
        if (lease == null || lease != messageMenuLease) return null;
        try {
            SessionManager stamps = ownerSessions;
            SessionManager.Capture stamp = stamps == null ? null : stamps.capture();
            JSONObject row = history.get(lease.id);
            boolean writable = row != null && visibility != null
                    && visibility.visible(lease.id)
                    && hidden != null && !hidden.contains(lease.id)
                    && cache != null
                    && !cache.isRecalled(type, target, lease.id)
                    && "normal".equals(row.optString("status"))
                    && NewImRepository.matchesConversation(row, type, target);
            boolean sameOwner = stamp != null && activeOwner()
                    && lease.accepts(stamp.stamp.uid, stamp.stamp.generation,
                    generation, type, Long.toString(target), lease.id,
                    row == null ? null : row.toString(),
                    isAdded() && getActivity() != null, foreground, scopeBlocked,
                    writable);
            if (sameOwner) return row;
            closeMessageMenus();
            return null;
        } catch (Exception failure) {
            closeMessageMenus();
            return null;
        }
    }

    private void pruneMessageSelections() {
        // Descriptors whose row changed or vanished are dropped, and the open menu and pending
        // dialog are checked again.
        typedMenuImages.entrySet().removeIf(entry -> {
            JSONObject current = history.get(entry.getKey());
            return current == null
                    || !entry.getValue().rowFingerprint
                    .equals(ImageMessageSource.sha(current.toString()));
        });
        MessageMenuLease menu = messageMenuLease;
        if (menu != null) resolveMessageMenu(menu);
        PendingMessageLease pending = pendingDialogLease;
        if (pending != null && resolvePending(pending) == null) closePendingDialog();
    }

    /**
     * Only media rows carry the projection and page revision, which restoreCachedMediaDescriptors
     * and enrichCachedImageGeometry read back.
     */
    private static void cacheMediaDescriptor(
            JSONObject row, OwnMessageHistory.Message message, String revision) throws Exception {
        if (Arrays.asList("image", "video", "voice", "audio").contains(message.type)) {
            row.put("_media_projection", message.cacheProjection())
                    .put("_media_revision", revision);
        }
    }

    /**
     * retain selects mediaCache.get, otherwise peek. An entry is used only when it is exactly 8
     * bytes and passes MediaThumbnailLayout.of, and the byte array is zero-filled after use.
     * Example: a 7-byte entry is ignored.
     */
    private void enrichCachedImageGeometry(List<JSONObject> rows, boolean retain) {
        for (JSONObject row : rows) {
            try {
                if (!"image".equals(row.optString("msg_type"))
                        || row.optJSONObject("_media_projection") == null) continue;
                OwnMessageHistory.Message metadata = OwnMessageHistory.cachedMedia(
                        row.getJSONObject("_media_projection"), ownerUid, type,
                        Long.toString(target));
                // The projection must describe this row's id, content and size, or the row is
                // skipped.
                if (!metadata.id.equals(messageId(row))
                        || !metadata.content.equals(row.optString("content"))
                        || !metadata.size.equals(row.optString("size"))) continue;
                String key = "chat-image-geometry-v1:" + ImageMessageSource.selectOriginal(
                        ownerSession.stamp.uid, ownerSession.stamp.generation, type,
                        Long.toString(target), metadata.id, metadata.sender,
                        metadata.receiver, metadata.type, metadata.content,
                        metadata.thumb, Integer.parseInt(metadata.duration),
                        metadata.size, metadata.status, metadata.createdAt,
                        row.optString("_media_revision"), metadata.rawType,
                        metadata.rawContentSha).cacheIdentity();
                byte[] data = null;
                try {
                    data = retain
                            ? runtime().mediaCache.get(ownerSession, key)
                            : runtime().mediaCache.peek(ownerSession, key);
                    if (data == null) continue;
                    // Cached geometry is two ints: width, then height.
                    if (data.length == 8) {
                        ByteBuffer value = ByteBuffer.wrap(data);
                        int width = value.getInt();
                        int height = value.getInt();
                        MediaThumbnailLayout.of(width, height);
                        row.put("_image_width", width).put("_image_height", height);
                    }
                } finally {
                    if (data != null) Arrays.fill(data, (byte) 0);
                }
            } catch (Exception ignored) {}
        }
    }

    private void restoreCachedMediaDescriptors() {
        // Rebuilds descriptors from cached projections for rows in the window that lack one; the
        // revision must be 64 lowercase hex characters and the projection must match the row field
        // by field.
        if (!activeOwner() || scopeBlocked) return;
        for (JSONObject row : renderedRows()) {
            try {
                String id = messageId(row);
                if (typedMenuImages.containsKey(id)
                        || !visibility.visible(id)
                        || !"normal".equals(row.optString("status"))) continue;
                JSONObject descriptor = row.optJSONObject("_media_projection");
                String revision = row.optString("_media_revision");
                if (descriptor == null || !revision.matches("[a-f0-9]{64}")) continue;
                OwnMessageHistory.Message message = OwnMessageHistory.cachedMedia(
                        descriptor, ownerUid, type, Long.toString(target));
                if (message.id.equals(id)
                        && message.sender.equals(row.optString("sender_id"))
                        && message.receiver.equals(row.optString("receiver_id"))
                        && message.type.equals(row.optString("msg_type"))
                        && message.content.equals(row.optString("content"))
                        && message.createdAt.equals(row.optString("created_at"))
                        && message.size.equals(row.optString("size"))
                        && message.duration.equals(row.optString("duration"))) {
                    typedMenuImages.put(id, new MenuImage(message, revision, row));
                }
            } catch (Exception ignored) {}
        }
    }

    private void rememberMenuImages(
            OwnMessageHistory.Page ownPage, JSONArray rendered, boolean replay)
            throws Exception {
        // Descriptors from other page revisions are dropped before this page's media rows are
        // recorded.
        typedMenuImages.entrySet().removeIf(entry ->
                !ownPage.revision.equals(entry.getValue().revision));
        Set<String> renderedIds = new HashSet<>();
        for (int i = 0; i < rendered.length(); i++) renderedIds.add(messageId(
                rendered.getJSONObject(i)));
        for (OwnMessageHistory.Message message : ownPage.messages) {
            JSONObject row = history.get(message.id);
            // Only messages both returned in the filtered page and present in history are
            // recorded.
            if (!renderedIds.contains(message.id) || row == null) continue;
            if ("image".equals(message.type) || "voice".equals(message.type)
                    || "audio".equals(message.type) || "video".equals(message.type)) {
                typedMenuImages.put(message.id, new MenuImage(
                        message, ownPage.revision, row));
            }
        }
        pruneMessageSelections();
    }
  private static final String MENU_IMAGE = "查看图片";
  private static final String MENU_SAVE = "保存到相册";
  private static final String MENU_VOICE = "播放语音";
  private static final String MENU_VIDEO = "播放视频";
  private static final String MENU_FORWARD = "转发";
  private static final String MSG_TYPE_KEY = "msg_type";
  private static final String SYSTEM_TYPE = "system";
  
  // True only when the visible remote record proves the typed media message selected for this row.
  private boolean mediaStateExact(OwnMessageStates.Item item, JSONObject row, String scope) {
    // scope is the page revision from the state result, passed through to proof.
    try {
      if (!"visible".equals(item.visibility) || item.record == null) {
        return false;
      }
      var selected = typedMenuImages.get(messageId(row));
      // No descriptor, or a row changed since it was recorded, gives false.
      if (selected == null || !selected.rowFingerprint.equals(ImageMessageSource.sha(row.toString()))) {
        return false;
      }
      var message = selected.message;
      OwnMessageStates.Record remote = item.record;
      if ("image".equals(message.type)) {
        return ImageMessageSource.selectOriginal(
                ownerSession.stamp.uid,
                ownerSession.stamp.generation,
                type,
                Long.toString(target),
                message.id,
                message.sender,
                message.receiver,
                message.type,
                message.content,
                message.thumb,
                Integer.parseInt(message.duration),
                message.size,
                message.status,
                message.createdAt,
                selected.revision,
                message.rawType,
                message.rawContentSha)
                .proof(
                        ownerSession.stamp.uid,
                        ownerSession.stamp.generation,
                        item.visibility,
                        scope,
                        item.id,
                        remote.sender,
                        remote.receiver,
                        remote.type,
                        remote.status,
                        remote.duration,
                        remote.size,
                        remote.createdAt,
                        remote.contentSha)
                == ImageMessageSource.Proof.EXACT;
      }
      if ("video".equals(message.type)) {
        return VideoMessageSource.select(
                ownerSession.stamp.uid,
                ownerSession.stamp.generation,
                type,
                Long.toString(target),
                message.id,
                message.sender,
                message.receiver,
                message.type,
                message.content,
                Integer.parseInt(message.duration),
                message.size,
                message.status,
                message.createdAt,
                selected.revision,
                message.rawType,
                message.rawContentSha)
                .proof(
                        ownerSession.stamp.uid,
                        ownerSession.stamp.generation,
                        item.visibility,
                        scope,
                        item.id,
                        remote.sender,
                        remote.receiver,
                        remote.type,
                        remote.status,
                        remote.duration,
                        remote.size,
                        remote.createdAt,
                        remote.contentSha)
                == VideoMessageSource.Proof.EXACT;
      }
      if ("voice".equals(message.type) || "audio".equals(message.type)) {
        return VoiceMessageSource.selectOriginal(
                ownerSession.stamp.uid,
                ownerSession.stamp.generation,
                type,
                Long.toString(target),
                message.id,
                message.sender,
                message.receiver,
                message.type,
                message.content,
                Integer.parseInt(message.duration),
                message.size,
                message.status,
                message.createdAt,
                selected.revision,
                message.rawType,
                message.rawContentSha)
                .proof(
                        ownerSession.stamp.uid,
                        ownerSession.stamp.generation,
                        item.visibility,
                        scope,
                        item.id,
                        remote.sender,
                        remote.receiver,
                        remote.type,
                        remote.status,
                        remote.duration,
                        remote.size,
                        remote.createdAt,
                        remote.contentSha)
                == VoiceMessageSource.Proof.EXACT;
      }
    } catch (Exception ex) {
      return false;
    }
    return false;
  }

  private MenuImage selectedMenuImage(JSONObject row) {
    // selectOriginal is called only to validate the descriptor; any exception, such as a
    // non-numeric duration, returns null and hides image actions.
    try {
      var selected = typedMenuImages.get(messageId(row));
      if (selected == null || !selected.rowFingerprint.equals(ImageMessageSource.sha(row.toString()))) {
        return null;
      }
      var message = selected.message;
      ImageMessageSource.selectOriginal(
          ownerSession.stamp.uid,
          ownerSession.stamp.generation,
          type,
          Long.toString(target),
          message.id,
          message.sender,
          message.receiver,
          message.type,
          message.content,
          message.thumb,
          Integer.parseInt(message.duration),
          message.size,
          message.status,
          message.createdAt,
          selected.revision,
          message.rawType,
          message.rawContentSha);
      return selected;
    } catch (Exception ex) {
      return null;
    }
  }

  private MenuImage selectedMenuVoice(JSONObject row) {
    // Same validation as selectedMenuImage, through VoiceMessageSource.
    try {
      var selected = typedMenuImages.get(messageId(row));
      if (selected == null || !selected.rowFingerprint.equals(ImageMessageSource.sha(row.toString()))) {
        return null;
      }
      var message = selected.message;
      VoiceMessageSource.selectOriginal(
          ownerSession.stamp.uid,
          ownerSession.stamp.generation,
          type,
          Long.toString(target),
          message.id,
          message.sender,
          message.receiver,
          message.type,
          message.content,
          Integer.parseInt(message.duration),
          message.size,
          message.status,
          message.createdAt,
          selected.revision,
          message.rawType,
          message.rawContentSha);
      return selected;
    } catch (Exception ex) {
      return null;
    }
  }

  private MenuImage selectedMenuVideo(JSONObject row) {
    // Same validation as selectedMenuImage, through VideoMessageSource.
    try {
      var selected = typedMenuImages.get(messageId(row));
      if (selected == null || !selected.rowFingerprint.equals(ImageMessageSource.sha(row.toString()))) {
        return null;
      }
      var message = selected.message;
      VideoMessageSource.select(
          ownerSession.stamp.uid,
          ownerSession.stamp.generation,
          type,
          Long.toString(target),
          message.id,
          message.sender,
          message.receiver,
          message.type,
          message.content,
          Integer.parseInt(message.duration),
          message.size,
          message.status,
          message.createdAt,
          selected.revision,
          message.rawType,
          message.rawContentSha);
      return selected;
    } catch (Exception ex) {
      return null;
    }
  }

  private void openNativeMedia(String messageId) {
    // Tries the image page, inline voice when a bubble exists, the voice page, the video page, and
    // otherwise a loading page for the message id.
    if (!foreground || !activeOwner()) {
      return;
    }
    var row = history.get(messageId);
    if (row == null) {
      return;
    }
    var image = selectedMenuImage(row);
    if (image != null) {
      MessageImageNavigation.open(host(), ownerSession, image.message, type, target, image.revision);
      return;
    }
    var voice = selectedMenuVoice(row);
    if (voice != null) {
      try {
        var selected = voice.message;
        var source = VoiceMessageSource.selectOriginal(
            ownerSession.stamp.uid,
            ownerSession.stamp.generation,
            type,
            Long.toString(target),
            selected.id,
            selected.sender,
            selected.receiver,
            selected.type,
            selected.content,
            Integer.parseInt(selected.duration),
            selected.size,
            selected.status,
            selected.createdAt,
            voice.revision,
            selected.rawType,
            selected.rawContentSha);
        if (inlineVoice == null) {
          inlineVoice = new ChatVoicePlayback(host());
        }
        var bubble = bubbles.get(messageId);
        if (bubble != null) {
          // Playback stops applying once the row leaves history or its text changes.
          inlineVoice.play(
              source,
              bubble,
              () ->
                  foreground
                      && activeOwner()
                      && history.containsKey(messageId)
                      && row.toString().equals(history.get(messageId).toString()));
          return;
        }
      } catch (Exception ignored) {
        // Fall back to opening the voice message page.
      }
      VoiceMessageNavigation.open(host(), ownerSession, voice.message, type, target, voice.revision);
      return;
    }
    var video = selectedMenuVideo(row);
    if (video != null) {
      VideoMessageNavigation.open(host(), ownerSession, video.message, type, target, video.revision);
      return;
    }
    host().show(MediaLoadingPage.open(type, target, messageId), true);
  }

  private void messageActions(JSONObject row) {
    // The menu is built only for a row still equal to history and accepted by a new lease; the
    // order of items decides which action a tap selects.
    closeMessageMenus();
    try {
      String messageId = messageId(row);
      JSONObject current = history.get(messageId);
      if (current == null || !current.toString().equals(row.toString()) || ownerSession == null) {
        return;
      }
      MessageMenuLease lease =
          new MessageMenuLease(
              ownerSession.stamp.uid,
              ownerSession.stamp.generation,
              generation,
              messageId,
              type,
              Long.toString(target),
              current.toString());
      messageMenuLease = lease;
      if (resolveMessageMenu(lease) == null) {
        return;
      }
      boolean own = ownerSession.stamp.uid.equals(current.optString("sender_id"));
      List<String> items = new ArrayList<>();
      if ("text".equals(current.optString(MSG_TYPE_KEY))) {
        items.add("复制文本");
      }
      var image = selectedMenuImage(current);
      if (image != null) {
        items.add(MENU_IMAGE);
        items.add(MENU_SAVE);
      }
      if (selectedMenuVoice(current) != null) {
        items.add(MENU_VOICE);
      }
      if (selectedMenuVideo(current) != null) {
        items.add(MENU_VIDEO);
      }
      if ("text".equals(current.optString(MSG_TYPE_KEY))
          || "image".equals(current.optString(MSG_TYPE_KEY))
          || "video".equals(current.optString(MSG_TYPE_KEY))) {
        items.add(MENU_FORWARD);
      }
      if (!SYSTEM_TYPE.equals(current.optString(MSG_TYPE_KEY))) {
        items.add("联系人操作");
      }
      if (platformAdmin && "group".equals(type)) {
        items.add("管理");
      }
      items.add("仅在本机隐藏");
      if (own
          && !SYSTEM_TYPE.equals(current.optString(MSG_TYPE_KEY))
          && !"asset_redpacket".equals(current.optString(MSG_TYPE_KEY))) {
        items.add("核对原消息状态");
        // Recall is offered only while no recall is pending for this message; a failed pending
        // check counts as pending.
        if (!recallPending(messageId)) {
          items.add("撤回本人消息");
        }
      }
      var dialog = new AlertDialog.Builder(getActivity())
          .setTitle("消息操作")
          .setItems(items.toArray(new String[0]), (dialogInterface, selection) -> {
            // Out-of-range selections close everything.
            if (selection < 0 || selection >= items.size()) {
              closeMessageMenus();
              return;
            }
            messageMenuDialog = null;
            // The lease is checked again at tap time, since the row may have changed while the
            // menu was open.
            JSONObject selected = resolveMessageMenu(lease);
            if (selected == null) {
              return;
            }
            String action = items.get(selection);
            if (action.equals("管理")) {
              closeMessageMenus();
              GovernanceUi.moderate(
                  host(),
                  "group",
                  messageId,
                  () -> activeOwner(),
                  () -> read(false, false, true));
            } else if (action.equals("复制文本")) {
              var clipboardText = selected.optString("content");
              // When a clipboard consumer has been set, copying goes there instead of the system
              // clipboard.
              Consumer<String> copy = menuClipboardForFixture;
              if (copy != null) {
                copy.accept(clipboardText);
              } else {
                var manager =
                    (ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                  manager.setPrimaryClip(ClipData.newPlainText("聊天文本", clipboardText));
                }
              }
              closeMessageMenus();
            } else if (action.equals(MENU_FORWARD)) {
              openMessageForward(selected);
            } else if (action.equals("仅在本机隐藏")) {
              confirmMessageAction(lease, false);
            } else if (action.equals("核对原消息状态")) {
              queryOriginalSelected(lease);
            } else if (action.equals("撤回本人消息")) {
              confirmMessageAction(lease, true);
            } else if (action.equals("联系人操作")) {
              boolean opened =
                  AvatarActionNavigation.openFromVisibleMessage(
                      host(), ownerSession, selected, type, target);
              closeMessageMenus();
              if (!opened && status != null) {
                status.setText("当前联系人暂不能打开，请重新读取会话。");
              }
            } else if (action.equals(MENU_IMAGE)) {
              var selectedImage = selectedMenuImage(selected);
              boolean opened =
                  selectedImage != null
                      && MessageImageNavigation.open(
                          host(), ownerSession, selectedImage.message, type, target, selectedImage.revision);
              closeMessageMenus();
              if (!opened && status != null) {
                status.setText("当前图片暂不能打开，请重新读取会话。");
              }
            } else if (action.equals(MENU_SAVE)) {
              var selectedImage = selectedMenuImage(selected);
              if (selectedImage != null) {
                MessageImageSave.start(
                    host(),
                    ownerSession,
                    selectedImage.message,
                    type,
                    target,
                    selectedImage.revision);
              }
              closeMessageMenus();
            } else if (action.equals(MENU_VOICE)) {
              var selectedVoice = selectedMenuVoice(selected);
              boolean opened =
                  selectedVoice != null
                      && VoiceMessageNavigation.open(
                          host(), ownerSession, selectedVoice.message, type, target, selectedVoice.revision);
              closeMessageMenus();
              if (!opened && status != null) {
                status.setText("当前语音暂不能打开，请重新读取会话。");
              }
            } else if (action.equals(MENU_VIDEO)) {
              var selectedVideo = selectedMenuVideo(selected);
              boolean opened =
                  selectedVideo != null
                      && VideoMessageNavigation.open(
                          host(), ownerSession, selectedVideo.message, type, target, selectedVideo.revision);
              closeMessageMenus();
              if (!opened && status != null) {
                status.setText("当前视频暂不能打开，请重新读取会话。");
              }
            } else {
              closeMessageMenus();
            }
          })
          .create();
      messageMenuDialog = dialog;
      dialog.setOnDismissListener(
          dismissedDialog -> {
            if (messageMenuDialog == dialog) {
              closeMessageMenus();
            }
          });
      dialog.show();
      PageTheme.dialog(dialog);
    } catch (Exception ex) {
      closeMessageMenus();
      if (status != null) {
        status.setText("当前消息暂不能操作，请重新读取会话。");
      }
    }
  }

  private void openMessageForward(JSONObject row) {
    // Text forwards the row itself; images and videos need a proven descriptor, otherwise an
    // exception closes menus and shows a toast.
    try {
      String targetId = Long.toString(target);
      String messageType = row.optString(MSG_TYPE_KEY);
      JSONObject textSource = null;
      ImageMessageSource imageSource = null;
      VideoMessageSource videoSource = null;
      if ("text".equals(messageType)) {
        textSource = row;
      } else if ("image".equals(messageType)) {
        var image = selectedMenuImage(row);
        if (image == null) {
          throw new IllegalStateException("Original image unavailable");
        }
        var selected = image.message;
        imageSource =
            ImageMessageSource.selectOriginal(
                ownerUid,
                ownerSession.stamp.generation,
                type,
                targetId,
                selected.id,
                selected.sender,
                selected.receiver,
                selected.type,
                selected.content,
                selected.thumb,
                Integer.parseInt(selected.duration),
                selected.size,
                selected.status,
                selected.createdAt,
                image.revision,
                selected.rawType,
                selected.rawContentSha);
      } else if ("video".equals(messageType)) {
        var video = selectedMenuVideo(row);
        if (video == null) {
          throw new IllegalStateException("Original video unavailable");
        }
        var selected = video.message;
        videoSource =
            VideoMessageSource.select(
                ownerUid,
                ownerSession.stamp.generation,
                type,
                targetId,
                selected.id,
                selected.sender,
                selected.receiver,
                selected.type,
                selected.content,
                Integer.parseInt(selected.duration),
                selected.size,
                selected.status,
                selected.createdAt,
                video.revision,
                selected.rawType,
                selected.rawContentSha);
      }
      ChatMessageForward.Source source =
          new ChatMessageForward.Source(type, target, textSource, imageSource, videoSource);
      closeMessageMenus();
      // The forward dialog stays usable only while the same view entry and owner hold.
      int forwardEntry = viewEntryGeneration;
      (messageForward = new ChatMessageForward(
          host(),
          ownerSession,
          source,
          () ->
              foreground
                  && activeOwner()
                  && !scopeBlocked
                  && viewEntryCurrent(forwardEntry, false),
          () -> messageForward = null)).show();
    } catch (Exception ex) {
      closeMessageMenus();
      if (getActivity() != null) {
        Toast.makeText(getActivity(), "原消息暂不可转发，请稍后重试", Toast.LENGTH_SHORT)
            .show();
      }
    }
  }
    private static final String ARG_LIVE_PAYLOAD = "selected_group_live";
    private static final String ARG_LIVE_VIEWER = "selected_group_live_viewer";
    private static final int PACKET = 8;

    /**
     * Recall is refused for messages not sent by the owner and for system rows; hiding is allowed
     * for any row. The confirm button checks the lease again first.
     */
    private void confirmMessageAction(MessageMenuLease lease, boolean recall) {
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        if (recall && (!ownerUid.equals(item.optString("sender_id"))
                || "system".equals(item.optString("msg_type")))) {
            closeMessageMenus();
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(recall ? "撤回这条消息？" : "只在这台手机隐藏这条消息，不影响对方。")
                .setNegativeButton("取消", (d, w) -> closeMessageMenus())
                .setPositiveButton(recall ? "确认撤回" : "本机隐藏",
                        (d, w) -> {
                    messageConfirmDialog = null;
                    if (resolveMessageMenu(lease) == null) return;
                    if (recall) recallSelected(lease);
                    else {
                        try {
                            // Local hiding writes to the hidden store; a failure shows a note and
                            // leaves the row.
                            hidden.hide(lease.id);
                            closeMessageMenus();
                            renderMessages();
                        } catch (Exception e) {
                            closeMessageMenus();
                            status.setText("本机隐藏未能安全保存");
                        }
                    }
                }).create();
        messageConfirmDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (messageConfirmDialog == dialog) closeMessageMenus();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void recallSelected(MessageMenuLease lease) {
        if (recalling || querying) return;
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        if (!ownerUid.equals(item.optString("sender_id"))
                || "system".equals(item.optString("msg_type"))) {
            closeMessageMenus();
            return;
        }
        String id = lease.id;
        // Only ids passing MessageId.legacySigned are recalled through this call.
        if (!MessageId.legacySigned(id, false)) {
            closeMessageMenus();
            status.setText("此消息需新版撤回通道，请先核对原状态。");
            return;
        }
        try {
            // The recall intent is stored before the request; if storing fails, nothing is sent.
            cache.recallIntent(type, target, id);
        } catch (Exception e) {
            closeMessageMenus();
            status.setText("本机未能保留原撤回编号，当前没有提交");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("conv_type", type);
        params.put("target_id", Long.toString(target));
        params.put("group_id", type.equals("group") ? Long.toString(target) : "0");
        params.put("msg_id", id);
        int token = generation; recalling = true;
        runtime().api.post("api_new_im.php", "recall_message", params, result -> {
            if (!isAdded() || !foreground || token != generation || !activeOwner()) return;
            recalling = false;
            // Success marks the row recalled; an unknown write result queries the original state
            // instead of recalling again; any other failure records the rejection.
            if (result.status == LegacyApiClient.Status.SUCCESS) {
                if (finishRecall(id)) status.setText("消息已撤回");
                closeMessageMenus();
            } else if (result.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT) {
                status.setText("正在确认是否已撤回…");
                queryOriginalSelected(lease);
            } else {
                cache.recallRejected(type, target, id);
                closeMessageMenus();
                status.setText(result.message);
            }
        });
    }

    private void queryOriginalSelected(MessageMenuLease lease) {
        if (querying || recalling) return;
        JSONObject item = resolveMessageMenu(lease);
        if (item == null) return;
        String id = lease.id;
        String sender = item.optString("sender_id"), kind = item.optString("msg_type");
        int token = generation; querying = true;
        status.setText("正在核对原消息状态…");
        try {
            // ORIGINAL_RECALLED finishes the recall; ORIGINAL_NORMAL offers the recall
            // confirmation again if a recall is still pending; other states leave the outcome
            // open.
            proofs.originalState(type, target, id, sender, kind, result -> {
                if (!isAdded() || !foreground || token != generation || !activeOwner()) return;
                querying = false;
                if (result.state == OriginalMessageReadRepository.State.ORIGINAL_RECALLED) {
                    if (finishRecall(MessageId.positive(result.messageId)))
                        status.setText("已核实原消息撤回");
                    closeMessageMenus();
                } else if (result.state == OriginalMessageReadRepository.State.ORIGINAL_NORMAL) {
                    if (resolveMessageMenu(lease) == null) return;
                    status.setText("这条消息尚未撤回");
                    if (recallPending(id)) confirmMessageAction(lease, true);
                    else closeMessageMenus();
                } else {
                    closeMessageMenus();
                    status.setText(result.error.isEmpty()
                            ? "原状态仍待核对，没有重复撤回" : result.error);
                }
            });
        } catch (Exception e) {
            querying = false;
            closeMessageMenus();
            status.setText("原消息状态暂不能核对，没有重复撤回");
        }
    }

    private boolean recallPending(String id) {
        // A failed check counts as pending, which hides the recall item and, after a normal-state
        // result, reopens the recall confirmation.
        try { return cache.recallPending(type, target, id); }
        catch (Exception ignored) {
            status.setText("本机原撤回记录暂不能核对");
            return true;
        }
    }

    /**
     * Every row id is read through MessageId.positive.
     */
    private static String messageId(JSONObject item) { return MessageId.positive(item.opt("id")); }

    private static boolean validEventMessageId(JSONObject item) {
        try { return MessageId.exactLegacySocketId(item.opt("msg_id")); }
        catch (IllegalArgumentException e) { return false; }
    }

    private boolean recallEventMatches(JSONObject data, String sender) {
        if (!"miretia-newim-v1".equals(data.optString("provider"))
                || !type.equals(data.optString("conv_type"))
                || !validEventMessageId(data)) return false;
        if (type.equals("group")) {
            return data.optLong("group_id") == target && data.optLong("target_id") == target;
        }
        // Private example: with target 42 and owner 7, operator 42 with target 7 (the peer's
        // recall) or operator 7 with target 42 (own recall) both match.
        long operator = data.optLong("operator_id"), peer = data.optLong("target_id");
        return (operator == target && Long.toString(peer).equals(sender))
                || (Long.toString(operator).equals(sender) && peer == target);
    }

    private boolean finishRecall(String id) {
        // The row is removed only after the cache marks it recalled; a failure keeps it and
        // returns false.
        try {
            cache.markRecalled(type, target, id);
            runtime().outbox().recalledByRemoteId(id);
            clearPendingSnapshot();
            history.remove(id);
            renderMessages();
            return true;
        } catch (Exception e) {
            status.setText("已核实原消息撤回，本机记录清理待完成，请保留应用数据再核对");
            return false;
        }
    }

    private boolean attachmentAvailable(int kind) {
        // A blocked group send or an inactive screen disables every attachment; packets also need
        // the capability flag.
        if (groupSendBlocked) return false;
        if (!foreground || !activeOwner() || scopeBlocked) return false;
        if (kind == PACKET) return packetsReady;
        // Kinds 4 and 5 need a call channel to the peer or group.
        if (kind == 4 || kind == 5) return !runtime().rtc.active() && (type.equals("group")
                ? runtime().rtc.verified() && runtime().rtc.controlReady()
                : runtime().rtc.callable(callAvailability));
        // Camera and microphone entries need the hardware feature and no active call.
        if (kind == 1) {
            return !runtime().rtc.active() && getActivity().getPackageManager()
                    .hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
        }
        if (kind == 2) return !runtime().rtc.active() && getActivity().getPackageManager()
                .hasSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE);
        return true;
    }

    private void restorePacketHints() {
        // Restores packet receipt hints on chatDisk, then re-renders so packet cards pick them up.
        int token = viewEntryGeneration; MainActivity main = host();
        Context app = runtime().storageContext(); String uid = ownerUid;
        try { runtime().chatDisk.execute(() -> {
            try { PacketReceiptCache.restore(app, uid); } catch (Exception ignored) {}
            main.runOnUiThread(() -> { if (viewEntryCurrent(token, false)) renderMessages(); });
        }); } catch (RejectedExecutionException ignored) {}
    }

    private void updatePrivateOnline() {
        // The dot shows when either source says online; the title's own indicator is kept off and
        // the state goes into its content description.
        boolean online = directoryPeerOnline
                || callAvailability != null && runtime().rtc.online(callAvailability);
        if (onlineDot != null) onlineDot.setVisibility(online ? View.VISIBLE : View.GONE);
        if (onlineTitle != null) {
            onlineTitle.online(false);
            onlineTitle.setContentDescription(name + (online ? "，在线" : ""));
        }
    }

    private void startMedia(String action) {
        // Private chats open call buttons bound to this generation; groups choose members first.
        if (!chatEntryCurrent(generation)) return;
        if (!type.equals("group")) {
            int token = generation;
            OnlineCallButtons.open(host(), () -> chatEntryCurrent(token), Long.toString(target),
                    name, action);
        } else host().show(RtcMemberSelectionFragment.create(target, action), true);
    }

    private String publicLiveCardSummary(String payload) {
        return "旧版公开直播记录（功能已移除）";
    }

    private String liveCardSummary(String payload) {
        try {
            LiveCard card = LiveCard.parse(payload);
            return "群内直播\n主播 UID " + card.owner + " · 群 " + card.group
                    + "\n点击后重新核验直播状态";
        } catch (Exception e) {
            return LiveCard.isLegacy(payload) ? "旧版直播间记录 · 点击查看状态"
                    : "直播卡片信息不完整";
        }
    }

    /**
     * Opens the card only if the row still holds this live payload and is neither recalled nor
     * hidden.
     */
    private void openLiveCard(String id, String payload, int generation) {
        if (!chatEntryCurrent(generation)) return;
        try {
            JSONObject item = history.get(id);
            if (item == null || !"live".equals(item.optString("msg_type"))
                    || !payload.equals(item.optString("content"))
                    || cache.isRecalled(type, target, id)
                    || hidden != null && hidden.contains(id)) return;
            host().show(LiveCardOpenFragment.create(payload), true);
        } catch (Exception e) { status.setText("原卡片暂不可打开，请重新读取会话"); }
    }

    private void bindMessageLinks(TextView view, JSONObject item) {
        SpannableString span = new SpannableString(item.optString("content"));
        Matcher matcher = Patterns.WEB_URL.matcher(span);
        String recordId = messageId(item); String expected = item.toString();
        int linkGeneration = viewEntryGeneration;
        while (matcher.find()) {
            String raw = matcher.group();
            String url = raw.startsWith("http://") || raw.startsWith("https://") ? raw : "https://" + raw;
            if (!ChatWindowPolicy.permittedLink(url)) continue;
            span.setSpan(new ClickableSpan() {
                @Override public void onClick(View ignored) {
                    if (!viewEntryCurrent(linkGeneration, false)) return;
                    JSONObject clicked = history.get(recordId);
                    if (clicked == null || !expected.equals(clicked.toString())) return;
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE)); }
                    catch (Exception e) {
                        if (status != null) status.setText("暂无可打开此链接的浏览器。");
                    }
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinkTextColor(0xff8fc4ff);
    }

    private String mediaLabel(String kind) {
        switch (kind) {
            case "audio":
            case "voice":
                return "  )))  语音";
            case "image":
                return "图片消息";
            case "video":
                return "▶  视频";
            case "asset_redpacket":
                return "资产红包";
            default:
                return "消息";
        }
    }

    /**
     * chatEntryCurrent ties work to generation and refuses a blocked scope; viewEntryCurrent ties
     * it to viewEntryGeneration and may allow a blocked scope.
     */
    private boolean chatEntryCurrent(int expectedGeneration) {
        return isAdded() && getActivity() != null && foreground && !scopeBlocked
                && expectedGeneration == generation && activeOwner();
    }

    private boolean viewEntryCurrent(int expectedGeneration, boolean allowBlocked) {
        return isAdded() && getActivity() != null && foreground && (allowBlocked || !scopeBlocked)
                && expectedGeneration == viewEntryGeneration && activeOwner();
    }

    private PendingMessageLease pendingSelection(AccountOutbox.Item item) {
        // A lease captures the owner, generation, conversation and the item's body, state and
        // remote id; resolvePending later requires all of them unchanged.
        if (item == null || !chatEntryCurrent(generation)) return null;
        try {
            if (!pendingBodyScope(new JSONObject(item.body))) return null;
            return new PendingMessageLease(ownerSession.stamp.uid, ownerSession.stamp.generation,
                    generation, type, Long.toString(target), item.clientId, item.body,
                    item.state, item.remoteId);
        } catch (Exception ignored) { return null; }
    }

    private AccountOutbox.Item resolvePending(PendingMessageLease lease) {
        // Every failure path closes the lease.
        if (lease == null || !chatEntryCurrent(lease.generation)) return invalidPending(lease);
        try {
            AccountOutbox outbox = runtime().outbox();
            if (!ownerUid.equals(outbox.ownerUid())) return invalidPending(lease);
            AccountOutbox.Item item = outbox.getByClientId(lease.key);
            if (item == null) return invalidPending(lease);
            boolean exactMatch = lease.accepts(ownerSession.stamp.uid,
                    ownerSession.stamp.generation, generation, type, Long.toString(target),
                    item.clientId, item.body, item.state, item.remoteId, true);
            if (!exactMatch) return invalidPending(lease);
            if (!pendingBodyScope(new JSONObject(item.body))) return invalidPending(lease);
            return item;
        } catch (Exception ignored) { return invalidPending(lease); }
    }

    private AccountOutbox.Item invalidPending(PendingMessageLease lease) {
        if (lease != null) lease.close(); return null;
    }

    private boolean pendingBodyScope(JSONObject outgoing) {
        // Example: group 55 requires group_id "55", and a private chat requires "0"; msg_type and
        // content must both be strings.
        return type.equals(outgoing.optString("conv_type"))
                && Long.toString(target).equals(outgoing.optString("target_id"))
                && (type.equals("group") ? Long.toString(target) : "0")
                .equals(outgoing.optString("group_id"))
                && outgoing.opt("msg_type") instanceof String
                && outgoing.opt("content") instanceof String;
    }

    private void closePendingDialog() {
        // Fields are cleared before dismissing, so the dismiss listener does not recurse.
        PendingMessageLease lease = pendingDialogLease; pendingDialogLease = null;
        if (lease != null) lease.close();
        AlertDialog dialog = pendingDialog; pendingDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    static ChatFragment createLive(long group, JSONObject room, String viewerUid) {
        // The arguments carry the room JSON and the viewer uid; startGroupLive selects the room
        // only when that viewer equals the owner.
        ChatFragment chat = ChatFragment.create("group", group, "群聊");
        chat.getArguments().putString(ARG_LIVE_PAYLOAD, room.toString());
        chat.getArguments().putString(ARG_LIVE_VIEWER, viewerUid);
        return chat;
    }

    private void attachGroupLive(ViewGroup column, int invitationIndex) {
        // Inserts a browse row and a new panel at the given index; a panel built after a manual
        // choice starts with auto-join paused.
        groupLivePanel = new GroupLivePanel(host(), ui, target,
                () -> foreground && activeOwner() && !scopeBlocked);
        if (groupLiveManual) groupLivePanel.pauseAutoJoin();
        column.addView(groupLivePanel.browseRow(ui, () -> openGroupLiveDirectory(viewEntryGeneration)),
                invitationIndex,
                new LinearLayout.LayoutParams(-1, -2));
        column.addView(groupLivePanel, invitationIndex + 1,
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void startGroupLive() {
        if (groupLivePanel == null) return;
        Bundle arguments = getArguments();
        // The live arguments are applied once per fragment.
        if (!groupLiveIntentHandled && arguments != null
                && arguments.containsKey(ARG_LIVE_PAYLOAD)) {
            groupLiveIntentHandled = true; groupLiveManual = true;
            groupLivePanel.pauseAutoJoin();
            if (ownerUid.equals(arguments.getString(ARG_LIVE_VIEWER))) {
                try { groupLivePanel.selectRoom(new JSONObject(
                        arguments.getString(ARG_LIVE_PAYLOAD))); }
                catch (JSONException ignored) {}
            }
        }
        groupLivePanel.start();
    }

    private void stopGroupLive() {
        // The closed panel is replaced by a new one at the same place, so the next start has a
        // live instance.
        if (groupLivePanel == null) return;
        groupLivePanel.close();
        View browseRow = groupLivePanel.browseRow();
        if (!(browseRow.getParent() instanceof ViewGroup)) return;
        ViewGroup column = (ViewGroup) browseRow.getParent();
        int invitationIndex = column.indexOfChild(browseRow);
        column.removeView(browseRow);
        column.removeView(groupLivePanel);
        attachGroupLive(column, invitationIndex);
    }

    private void openGroupLiveDirectory(int expectedGeneration) {
        // Opening the directory pauses auto-join so the panel does not switch rooms on its own.
        if (!"group".equals(type) || !viewEntryCurrent(expectedGeneration, false)) return;
        GroupLivePanel embeddedPlayer = groupLivePanel;
        if (embeddedPlayer == null) return;
        groupLiveManual = true; embeddedPlayer.pauseAutoJoin();
        NativeMessageUi.dismissKeyboard(host());
        LiveDirectoryFragment.showInChat(this, target);
    }

    void selectGroupLive(JSONObject session) {
        if (groupLivePanel != null && viewEntryCurrent(viewEntryGeneration, false)) {
            groupLiveManual = true;
            groupLivePanel.selectRoom(session);
        }
    }

    @Override public void onDestroyView() {
        // Teardown covers onStop's work plus view state: the reading offset is saved only if rows
        // exist, caches and helpers are released, and both counters move.
        AlertDialog departure=liveDepartureDialog;
        if(departure!=null){departure.dismiss();liveDepartureDialog=null;}
        ChatVoicePending pendingVoice=voicePending;
        if(pendingVoice!=null){pendingVoice.close();voicePending=null;}
        clearPendingSnapshot(); stopVisibleRead(); historyScrollHandler.removeCallbacksAndMessages(null);
        if(scroll!=null&&messages!=null&&messages.getChildCount()>0)
            lastReadingY=scroll.getScrollY();
        cancelSocketSync(); localLoading=false; messageViews.clear(); messageViewBodies.clear();
        if (messages != null) messages.removeAllViews();
        if (inlineImages != null) { inlineImages.close(); inlineImages = null; }
        if (inlineVoice != null) { inlineVoice.close(); inlineVoice = null; }
        if (videoPreviews != null) { videoPreviews.close(); videoPreviews = null; }
        viewEntryGeneration++;
        closePendingDialog(); closeMessageMenus();
        typedMenuImages.clear();
        if (ownerSessions != null) ownerSessions.removeListener(this);
        foreground = false; stateHandler.removeCallbacksAndMessages(null);
        bubbles.clear();
        // The draft is flushed before ignoreDraft is set and the composer cleared, so clearing
        // does not overwrite the stored draft.
        flushComposerDraft(); draftHandler.removeCallbacksAndMessages(null);
        ignoreDraft = true; generation++;
        if (emojiDialog != null) { emojiDialog.dismiss(); emojiDialog = null; }
        if (composer != null) composer.setText("");
        super.onDestroyView();
    }

    private final class PendingLoad {
        long after;
        /**
         * Field initialisers capture the run, owner, outbox, cache, executor and immediate keys on
         * the UI thread when the loader is created.
         */
        final int stamp=generation;
        final long run=pendingSnapshotRun; final SessionManager sessions=ownerSessions;
        final SessionManager.Capture owner=ownerSession;
        final AccountOutbox queue=runtime().outbox();
        final AccountMessageCache historyCache=cache; final ExecutorService worker=runtime().chatDisk;
        final Activity activity=getActivity(); final String conversation=type; final long peer=target;
        final List<AccountOutbox.Item> rows=new ArrayList<>();
        final Set<String> recalled=new HashSet<>();
        final List<String> immediateKeys=new ArrayList<>(pendingImmediate.keySet());
        final Map<String, AccountOutbox.Item> refreshedImmediate = new HashMap<>();
        String afterKey="";
        /**
         * A loader is current while its run matches and its owner capture is still current.
         */
        boolean current(){return run==pendingSnapshotRun&&sessions.current(owner);}
        boolean matches(JSONObject row){return conversation.equals(row.optString("conv_type"))
                &&Long.toString(peer).equals(row.optString("target_id"))
                &&(conversation.equals("group") ?
                Long.toString(peer) : "0").equals(row.optString("group_id"))
                &&row.opt("msg_type") instanceof String&&row.opt("content") instanceof String;}
    }

    private void sendText() {
        // A blocked group send refreshes the group state instead of sending.
        if (groupSendBlocked) {
            if (groupChatState != null) groupChatState.refresh();
            return;
        }
        // Sending needs a current entry, a ready draft and no send in flight.
        if (!chatEntryCurrent(generation) || !draftReady || draftBroken || sending
                || composer == null) return;
        String text = composer.getText().toString();
        if (text.trim().isEmpty()) return;
        // A repeat submit of the same unfinished text and edit version is ignored.
        if (composerSubmission != null && !composerSubmission.finished) {
            if (composerSubmission.matches(composer, text, draftEditVersion)) return;
        }
        // Capture the owner and views so the background write and its callbacks
        // stay bound to the entry that started the submission.
        int stamp = generation;
        EditText field = composer;
        NewImRepository sender = repo;
        NativeRuntime runtime = runtime();
        AccountOutbox queue = runtime.outbox();
        Activity activity = getActivity();
        SessionManager.Capture owner = ownerSession;
        String conversation = type;
        long peer = target;
        // The record captures the edit version, so text typed after submission is not cleared
        // later.
        ComposerSubmission record = new ComposerSubmission(field, text, draftEditVersion);
        composerSubmission = record;
        sending = true;
        try {
            runtime.chatSendDisk.execute(() -> {
                AccountOutbox.Item item;
                try {
                    if (!runtime.sessions.current(owner)) return;
                    // Queuing returns a client id, and the item is read back so it can be shown at
                    // once.
                    item = queue.getByClientId(sender.queueText(conversation, peer, text));
                    record.persisted = true;
                    record.finished = true;
                    try {
                        new SupportTextDraftStore(runtime.storageContext(), owner.stamp.uid,
                                "im_composer_" + conversation + "_" + peer)
                                .update(object -> {
                                    if (text.equals(object.optString("content")))
                                        object.put("content", "");
                                    return object;
                                });
                    } catch (Exception ignored) {
                        // The message is already queued; only the stored draft stays behind.
                        Log.w("MireTiaChat", "Submitted message draft cleanup deferred");
                    }
                } catch (Exception error) {
                    // A failure before queuing leaves the text in the composer.
                    record.finished = true;
                    // Nothing was queued; the text stays in the composer for another try.
                    activity.runOnUiThread(() -> {
                        if (chatEntryCurrent(stamp)) {
                            sending = false;
                            status.setText("消息暂时无法保存，请重新发送");
                        }
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!runtime.sessions.current(owner)) return;
                    runtime.waitingMessages.trigger();
                    // The composer is cleared only if it still holds exactly the submitted text
                    // and edit version; text typed since stays.
                    if (field == composer && record.matches(field, field.getText().toString(),
                            draftEditVersion)) { field.setText(""); flushComposerDraft(); }
                    if (!chatEntryCurrent(stamp)) return;
                    sending = false;
                    // The window returns to the newest rows and the new item is merged before
                    // rendering.
                    windowEndId = null;
                    showPendingItem(item);
                    renderMessages();
                    scroll.post(() -> { if (chatEntryCurrent(stamp))
                        showLatestWithoutFocus(scroll); });
                });
            });
        } catch (RejectedExecutionException ignored) {
            // The send task was rejected: the guards are released and the text stays.
            record.finished = true; sending = false;
            status.setText("消息暂时无法保存，请重新发送");
        }
    }

    private void sendPendingSelected(PendingMessageLease lease) {
        // Resend reuses the same outbox item, and the server result is followed by a full read.
        if (sending || querying) return;
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        int stamp = generation;
        sending = true; lease.close();
        status.setText("正在提交原消息编号…");
        try {
            repo.send(item, result -> {
                if (!chatEntryCurrent(stamp)) return;
                sending = false; pendingSnapshotDirty = true;
                status.setText(result.status
                        == LegacyApiClient.Status.SUCCESS
                        ? "服务器已接收，正在回读" : result.message);
                renderMessages();
                read(false, false);
            });
        } catch (Exception error) {
            sending = false; status.setText("待发消息暂不能发送，请保留原记录");
        }
    }

    /**
     * Question dialog: the resend variant retries the same item, the other variant queries the
     * send result.
     */
    private void showPendingQuestion(PendingMessageLease lease, boolean resend) {
        closePendingDialog();
        if (resolvePending(lease) == null) return;
        pendingDialogLease = lease;
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(resend ? "发送结果待确认" : "相同内容的消息待确认")
                .setMessage(resend ? "暂未确认消息是否送达。重试仍使用同一条消息，避免重复发送。"
                        : "请先查询这条消息的发送结果，避免重复发送。")
                .setNegativeButton(resend ? "继续保留" : "继续编辑",
                        (left, right) -> closePendingDialog())
                .setPositiveButton(resend ? "确认重试" : "查询发送结果",
                        (left, right) -> {
                    pendingDialog = null; pendingDialogLease = null;
                    if (resolvePending(lease) == null) { lease.close();
                        return; }
                    if (resend) sendPendingSelected(lease);
                    else queryPendingSelected(lease);
                }).create();
        pendingDialog = dialog;
        dialog.setOnDismissListener(left -> {
            if (pendingDialog == dialog) closePendingDialog();
        });
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void queryPendingSelected(PendingMessageLease lease) {
        // Verified normal saves a server row and confirms the outbox item; verified recalled marks
        // the item accepted, then recalled; absent-unknown asks before resending; any other result
        // closes the lease.
        if (querying || sending) return;
        AccountOutbox.Item item = resolvePending(lease);
        if (item == null) return;
        querying = true; int stamp = generation;
        status.setText("正在查询发送结果…");
        try {
            JSONObject row = new JSONObject(item.body);
            String msgType = row.optString("msg_type");
            String content = row.optString("content");
            String serverId = MessageId.present(item.remoteId) ? item.remoteId : null;
            proofs.receipt(type, target, lease.key, msgType, content, serverId, result -> {
                if (!chatEntryCurrent(stamp)) return;
                querying = false;
                if (resolvePending(lease) == null) { lease.close();
                    status.setText("原待发记录已变化，请重新读取后核对。"); return; }
                try {
                    if (result.state == OriginalMessageReadRepository.State.RECEIPT_NORMAL_VERIFIED) {
                        String id = MessageId.positive(result.messageId);
                        // The server row is built from the outbox body with canonical content plus
                        // the returned id and creation time.
                        JSONObject server = new JSONObject()
                                .put("id", id).put("sender_id", ownerUid)
                                .put("conv_id", (type.equals("group") ? "g_" : "p_") + target)
                                .put("client_msg_id", lease.key).put("msg_type", msgType)
                                .put("content", OriginalMessageContent.canonical(content))
                                .put("created_at", result.createdAt).put("status", "normal");
                        cache.save(type, target, new JSONArray().put(server));
                        runtime().outbox().confirmedFromReadback(lease.key, id);
                        clearPendingSnapshot();
                        // A message already marked recalled in the cache is not shown again.
                        if (!cache.isRecalled(type, target, id)) history.put(id, server);
                        lease.close(); renderMessages();
                        status.setText("已按原编号与内容核实发送结果");
                        return;
                    }
                    if (result.state == OriginalMessageReadRepository.State.RECEIPT_RECALLED_VERIFIED) {
                        // Record the receipt as accepted, then mark it recalled locally.
                        String id = MessageId.positive(result.messageId);
                        runtime().outbox().accepted(lease.key, id);
                        cache.markRecalled(type, target, id);
                        runtime().outbox().recalledFromReadback(lease.key, id); clearPendingSnapshot(); history.remove(id);
                        lease.close(); renderMessages();
                        status.setText("已核实原消息撤回，原正文不再展示");
                        return;
                    }
                    if (result.state == OriginalMessageReadRepository.State.ABSENT_UNKNOWN) {
                        status.setText(result.error);
                        showPendingQuestion(lease, true); return;
                    }
                    lease.close(); status.setText(result.error.isEmpty()
                            ? "原回执暂不能核对，没有重复发送" : result.error);
                } catch (Exception error) { lease.close(); renderMessages();
                    status.setText("原回执已返回，但本机记录尚未完整保存；请保留原消息继续核对"); }
            });
        } catch (Exception error) { querying = false; lease.close();
            status.setText("原消息编号暂不能核对，没有重复发送"); }
    }

    // Remembers the first visible message so the scroll position survives a re-render.
    private final class ReadingPosition {
        /**
         * Captures the scroll offset, list height, viewport version, whether the reader followed
         * the bottom, and the first row whose bottom lies below the top edge together with its
         * offset.
         */
        final int y=scroll.getScrollY(), height=messages.getHeight(), version=viewportVersion;
        final boolean bottom=LocalHistoryReplay.followsBottom(y, scroll.getChildAt(0).getHeight(), scroll.getHeight(), ui.d(80.0F));
        View anchor; int offset;
        ReadingPosition(){for(int i=0;i<messages.getChildCount();i++){View child=messages.getChildAt(i); if(child.getBottom()+messages.getTop()>y){anchor=child; offset=child.getTop()+messages.getTop()-y; break;}}}
        /**
         * Does nothing if the user scrolled or the entry changed. Otherwise it follows the bottom,
         * restores the anchor row's offset, or shifts by the height growth when rows were
         * inserted. Example: anchor 10 px below the top, new row top 1310 and messages top 40 give
         * 1340.
         */
        void restore(boolean inserted, int stamp) { scroll.post(() -> { if (stamp != generation || !foreground || !activeOwner() || scroll.getScrollY()!=y || viewportVersion!=version) return; if (!inserted && bottom) showLatestWithoutFocus(scroll); else if (anchor != null && anchor.getParent() == messages) scroll.scrollTo(0, Math.max(0, anchor.getTop()+messages.getTop()-offset)); else scroll.scrollTo(0, inserted ? y + Math.max(0, messages.getHeight() - height) : y); }); }
    }
}
