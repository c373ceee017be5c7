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

public final class ChatFragment extends Fragment implements NativeBackGuard, SessionManager.Listener {

	private static final int CHAT_MIC_PERMISSION = 7841;

	private static final class MenuImage {
		final OwnMessageHistory.Message message;
		final String revision;
		final String rowFingerprint;

		MenuImage(OwnMessageHistory.Message message, String revision, JSONObject row) {
			this.message = message;
			this.revision = revision;
			// The fingerprint is a hash of the row text, so any change to the row is detectable
			// later.
			rowFingerprint = ImageMessageSource.sha(row.toString());
		}
	}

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

		boolean matches(EditText field, String text, int edit) {
			// The field is compared by identity, together with the edit version, so a resubmission
			// after an edit or on another field does not match.
			return this.field == field && this.edit == edit && this.text.equals(text);
		}
	}

	private String type;
	private long target;
	private String name;
	private boolean voiceMode;
	private boolean foreground;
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
	private final Map<String, TextView> bubbles = new HashMap<>();
	private NewImSocket.Listener socketListener;
	private Dialog attachmentSheet;
	private EditText composer;
	private SupportTextDraftStore composerDraft;
	private ComposerSubmission composerSubmission;
	private Button composerSend;
	private Button draftRetry;
	private boolean draftBroken;
	private boolean draftReady;
	private int draftEditVersion;
	private boolean ignoreDraft;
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
	private boolean directoryPeerOnline;

	private boolean platformAdmin;
	private boolean scopeBlocked;
	private boolean packetsReady;
	private boolean sending;
	private boolean recalling;
	private boolean stateChecking;

	private boolean loading;
	private boolean localLoading;
	private boolean initialReadComplete;
	private boolean historyLoadFailed;
	private boolean historyRetryAvailable;
	private ConversationHistoryWarmup.Entry preparedHistory;
	private boolean anchorOpened;
	private boolean entryExcerptSuppressed;
	private int viewportVersion;

	private GroupChatState groupChatState;
	private boolean groupLiveIntentHandled;
	private boolean groupLiveManual;
	private boolean groupSendBlocked;
	private boolean liveDepartureApproved;
	private AlertDialog liveDepartureDialog;

	private boolean pendingRefresh;
	private long pendingSnapshotAt;
	private boolean pendingSnapshotLoading;
	private volatile long pendingSnapshotRun;

	@Override
	public boolean onNativeBack() {
		return confirmLiveDeparture(() -> host().onBackPressed());
	}

	boolean confirmLiveDeparture(Runnable navigation) {
		// The approval is one-shot. navigation.run() can re-enter this method, and that call must
		// let the back press through.
		if (liveDepartureApproved) {
			liveDepartureApproved = false;
			return false;
		}
		// Only a group whose live room the user is listening to asks for confirmation. Everything
		// else navigates straight away.
		if (!isAdded() || !"group".equals(type) || !runtime().rtc.liveViewerOf(target)
				|| !runtime().rtc.liveListeningRequested()) {
			return false;
		}
		// Returning true while the dialog is up swallows repeated back presses.
		if (liveDepartureDialog != null && liveDepartureDialog.isShowing()) {
			return true;
		}
		String scope = runtime().rtc.liveRoomScope();
		liveDepartureDialog = new AlertDialog.Builder(host())
				.setTitle("离开群聊后继续收听？")
				.setMessage("选择后台收听，切换聊天或页面时声音会继续播放。")
				.setNegativeButton("关闭收听", (dialog, which) -> {
					if (!isAdded()) {
						return;
					}
					// The room scope is captured when the dialog opens. If the live room has
					// changed since then, the newer room is left alone.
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
					if (scope.equals(runtime().rtc.liveRoomScope())
							&& !runtime().rtc.enableBackgroundListening(name)) {
						Toast.makeText(host(), "暂时无法后台收听，请重试", Toast.LENGTH_SHORT).show();
						return;
					}
					liveDepartureApproved = true;
					navigation.run();
				})
				.create();
		liveDepartureDialog.setOnDismissListener(dialog -> liveDepartureDialog = null);
		liveDepartureDialog.show();
		PageTheme.dialog(liveDepartureDialog);
		return true;
	}

	private void applyGroupState(boolean muted, boolean blocked, String notice) {
		groupSendBlocked = blocked;
		if (groupMuteIcon != null) groupMuteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
		if (composer != null) {
			composer.setEnabled(!blocked);
			// A blocked sender sees "全员禁言中" when the group is muted, otherwise "你已被禁言".
			composer.setHint(blocked ? (muted ? "全员禁言中" : "你已被禁言") : "输入消息");
		}
		if (groupComposer != null) for (int i = 0; i < groupComposer.getChildCount(); i++)
			groupComposer.getChildAt(i).setEnabled(!blocked);
		renderMessages();
	}

	private final Handler readMarkHandler = new Handler(Looper.getMainLooper());
	private boolean readMarkScheduled;
	private final Runnable markVisibleRead = () -> {
		readMarkScheduled = false;
		markVisibleRead();
	};
	private final Map<String, String> freshReadBodies = new HashMap<>();
	private final Map<String, Long> freshReadAt = new HashMap<>();
	private String readMarkSubmitted = "0";
	private long entryStarted;
	private int viewEntryGeneration;
	private boolean entryFrameLogged;
	private final ChatEntryPosition entryPosition = new ChatEntryPosition();
	private final Map<String, JSONObject> departedVisible = new HashMap<>();
	private String departedSubmitted = "0";
	private final Handler historyScrollHandler = new Handler(Looper.getMainLooper());
	private int lastReadingY = -1;

	private final Handler syncHandler = new Handler(Looper.getMainLooper());
	private final Handler catchupHandler = new Handler(Looper.getMainLooper());
	private final Runnable catchupHistory = new Runnable() {
		@Override public void run() {
			// Returning without reposting ends the 10-second loop. Whatever resumes the fragment
			// must post it again.
			if (!foreground || !activeOwner()) return;
			// Skips a round while another read is in flight, but keeps the timer going.
			if (!scopeBlocked && !loading && !localLoading) read(false, true);
			catchupHandler.postDelayed(this, 10_000L);
		}
	};
	private long lastSocketSync;
	private boolean syncScheduled;
	private final Handler stateHandler = new Handler(Looper.getMainLooper());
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

	private final WaitingMessageSender.Listener globalQueueChanged = (listenerType, listenerTarget, delivered) -> {
		// Events from an older entry or another conversation are ignored. Only a delivery also
		// triggers a socket sync.
		if (!chatEntryCurrent(generation) || !listenerType.equals(type) || target != listenerTarget) return;
		refreshPendingSnapshot(true);
		if (delivered) scheduleSocketSync();
	};

	private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
	private final Set<String> mediaHydrating = new HashSet<>();
	private final Map<String, Long> mediaHydratedAt = new HashMap<>();
	private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();
	private Set<String> pendingRecalled = Collections.emptySet();
	private final LinkedHashMap<String, AccountOutbox.Item> pendingImmediate = new LinkedHashMap<>();
	private boolean pendingSnapshotDirty = true;
	private final Map<String, View> messageViews = new HashMap<>();
	private final Map<String, String> messageViewBodies = new HashMap<>();
	private final Map<String, View> pendingViews = new HashMap<>();
	private final Map<String, String> pendingViewStates = new HashMap<>();

	private void scheduleVisibleRead() {
		// Calls within the 250 ms window merge into one pass. The runnable clears the flag before
		// running.
		if (!foreground || readMarkScheduled) return;
		readMarkScheduled = true;
		readMarkHandler.postDelayed(markVisibleRead, 250L);
	}

	private void rememberFreshRead(String id, JSONObject row) {
		freshReadBodies.put(id, row.toString());
		freshReadAt.put(id, SystemClock.elapsedRealtime());
	}

	private void stopVisibleRead() {
		readMarkScheduled = false;
		// Removes everything on this handler, which carries only read-mark posts.
		readMarkHandler.removeCallbacksAndMessages(null);
		freshReadBodies.clear();
		freshReadAt.clear();
	}

	private void markVisibleRead() {
		markVisibleRead(false);
	}

	/** 把屏幕上可见、且正文未变的最新消息上报为已读。 */
	private void markVisibleRead(boolean force) {
		Activity activity = getActivity();
		if (!(activity instanceof MainActivity) || ownerSessions == null || ownerSession == null) return;
		SessionManager sessions = ((MainActivity) activity).runtime().sessions;
		// force lets the report run while the fragment is not resumed, but the same session,
		// foreground and scope checks still apply.
		if (sessions != ownerSessions || !ownerSessions.current(ownerSession) || !foreground || scopeBlocked
				|| !(force || isAdded() && isResumed())) return;
		long now = SystemClock.elapsedRealtime();
		Rect rect = new Rect();
		String newest = "0";
		for (Map.Entry<String, View> entry : messageViews.entrySet()) {
			String id = entry.getKey();
			JSONObject row = history.get(id);
			Long freshAt = freshReadAt.get(id);
			View content = entry.getValue().findViewWithTag("message-content");
			if (content == null) continue;
			// A row counts as seen only with at least 24dp visible, or all of its height when it
			// is shorter than that.
			boolean visible = content.isShown() && content.getGlobalVisibleRect(rect) && rect.width() > 0
					&& rect.height() >= Math.min(ui.d(24f), content.getHeight());
			// Only rows whose current body still equals the body remembered as fresh are reported.
			// A row edited since then is not reported.
			if (row != null && row.toString().equals(freshReadBodies.get(id)) && freshAt != null
					&& VisibleReadMarkPolicy.maySend(id, readMarkSubmitted, true, visible, freshAt, now)
					&& MessageId.ORDER.compare(id, newest) > 0) {
				newest = id;
			}
		}
		// "0" is the sentinel for nothing eligible.
		if ("0".equals(newest)) return;
		try {
			runtime().dashboard.messagesVisible(type, target, newest);
			// The submitted mark advances only after the call returns. A thrown call leaves it
			// unchanged and schedules another attempt.
			readMarkSubmitted = newest;
		} catch (RuntimeException e) {
			scheduleVisibleRead();
		}
	}

	/** 离开前记下仍在屏幕上的消息快照，供之后与服务端页比对。 */
	private void captureDepartingVisible() {
		// Cleared first, so a snapshot from an earlier session or visit never survives a failed
		// session check.
		departedVisible.clear();
		if (ui == null || ownerSessions == null || ownerSession == null || !ownerSessions.current(ownerSession)) return;
		Rect rect = new Rect();
		for (Map.Entry<String, View> entry : messageViews.entrySet()) {
			View content = entry.getValue().findViewWithTag("message-content");
			JSONObject row = history.get(entry.getKey());
			if (content != null && row != null && content.isShown() && content.getGlobalVisibleRect(rect)
					&& rect.height() >= Math.min(ui.d(24f), content.getHeight())) {
				try {
					// Copied through its text, so later changes to the history row cannot alter
					// what was seen at departure.
					departedVisible.put(entry.getKey(), new JSONObject(row.toString()));
				} catch (Exception ignored) {
				}
			}
		}
	}

	/** 只有与离开时快照完全一致的消息才会补报为已读。 */
	private void confirmDepartedVisible(OwnMessageHistory.Page page, NativeRuntime runtime,
			SessionManager.Capture capture) {
		if (!runtime.sessions.current(capture) || departedVisible.isEmpty()) return;
		String newest = "0";
		for (OwnMessageHistory.Message message : page.messages) {
			JSONObject row = departedVisible.get(message.id);
			// Every stored field must match the page exactly, and only legacy-signed ids count.
			// Any difference skips that message.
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
		// Reports only when newer than both the last departure report and the last normal read
		// mark, so nothing is reported twice.
		if (MessageId.ORDER.compare(newest, departedSubmitted) > 0
				&& MessageId.ORDER.compare(newest, readMarkSubmitted) > 0) {
			departedSubmitted = newest;
			runtime.dashboard.messagesVisible(type, target, newest);
		}
	}

	/** 滑到顶部：先把渲染窗口前移，窗口已到最早处再读取更早的本地记录。 */
	private void olderAtTop() {
		if (!chatEntryCurrent(generation) || loading || localLoading) return;
		List<String> ids = new ArrayList<>(history.keySet());
		// Fewer than 121 rows up to the window end means the window already reaches the oldest
		// loaded row, so the next step is a disk read. A windowEndId missing from ids gives
		// indexOf -1 and end 0, which also loads.
		int end = windowEndId == null ? ids.size() : ids.indexOf(windowEndId) + 1;
		if (end > 120) {
			ReadingPosition position = new ReadingPosition();
			// Moves the window back 60 rows but never below index 119, so a full 120 rows stay
			// rendered. With 300 ids and the latest window, end is 300 and the new end is
			// ids[239], covering rows 120 to 239. With end 150, the new end is ids[119].
			windowEndId = ids.get(Math.max(120, end - 60) - 1);
			renderMessages();
			// The reading position is captured before re-rendering, so the row under the user
			// stays put instead of jumping to the new top.
			position.restore(true, generation);
			return;
		}
		loadOlderLocal();
	}

	/** 当前窗口内最多 120 条消息，按时间升序。 */
	private List<JSONObject> renderedRows() {
		if (windowEndId != null && !history.containsKey(windowEndId)) {
			windowEndId = null;
		}
		// A windowEndId that is no longer in history was reset just above, so a removed row falls
		// back to the latest window.
		NavigableMap<String, JSONObject> window = windowEndId == null ? history : history.headMap(windowEndId, true);
		List<JSONObject> rows = new ArrayList<>(120);
		for (JSONObject row : (Collection<JSONObject>) window.descendingMap().values()) {
			rows.add(row);
			if (rows.size() == 120) break;
		}
		// Collected newest first to cap at 120, then reversed to ascending order.
		Collections.reverse(rows);
		if (newerButton != null) {
			// Shown only while the window ends before the newest known row.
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
		// Shown when the server may hold more, or local history is longer than one window.
		olderButton.setVisibility(initialReadComplete && (hasMore || history.size() > 120) ? View.VISIBLE : View.GONE);
	}

	/** 先从本地缓存补更早的消息，没有可用记录时再向服务端读取。 */
	private void loadOlderLocal() {
		if (history.isEmpty() || visibility == null) {
			read(true, false);
			return;
		}
		// Generation, oldest id, proof request, cache and activity are captured before the disk
		// task, because the fields can change before it finishes.
		int entryGeneration = generation;
		String oldest = history.firstKey();
		long historyRequest = bodyProofs.historyRequest();
		AccountMessageCache cache = this.cache;
		Activity activity = getActivity();
		localLoading = true;
		olderButton.setEnabled(false);
		olderButton.setText("正在读取更早消息…");
		try {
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
					// A result that arrives after the entry has changed is dropped whole,
					// including the localLoading reset.
					if (!chatEntryCurrent(entryGeneration)) return;
					localLoading = false;
					ReadingPosition position = new ReadingPosition();
					int added = 0;
					for (JSONObject row : rows) {
						try {
							String id = messageId(row);
							// Rows already held, recalled rows, rows hidden for this account, rows
							// too old to replay locally and rows the body-proof tracker rejects
							// for this request are skipped.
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
					if (added > 0) {
						beforeCursor = history.firstKey();
						hasMore = true;
						if (history.size() > 120) {
							// Pins the window to the oldest 120 rows, so the rows just loaded are
							// the ones on screen.
							windowEndId = new ArrayList<>(history.keySet()).get(119);
						}
						historyLoadFailed = false;
						renderMessages();
						position.restore(true, entryGeneration);
					} else {
						// An empty or fully filtered disk page falls back to a server read.
						read(true, false);
					}
					updateHistoryHint();
				});
			});
		} catch (RejectedExecutionException e) {
			// If the disk executor refuses the task, the flag is cleared and the server is read
			// instead, so loading never stays stuck.
			localLoading = false;
			read(true, false);
		}
	}
}
