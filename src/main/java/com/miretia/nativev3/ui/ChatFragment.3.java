package com.miretia.nativev3.ui;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.miretia.nativev3.R;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.im.ChatEntryPosition;
import com.miretia.nativev3.im.ChatWindowPolicy;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.im.NewImRepository;
import com.miretia.nativev3.im.OriginalHistoryRepository;
import com.miretia.nativev3.im.OriginalMessageReadRepository;
import com.miretia.nativev3.im.OriginalMessageStatesRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountMessageCache;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
  private static final int ENTRY_ZONE_DP = 40;
  private Ui ui;
  private String type, name, beforeCursor;
  private long target;
  private boolean hasMore, loading, localLoading, scopeBlocked, platformAdmin;
  private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
  private LinearLayout messages;
  private ScrollView scroll;
  private TextView status, groupCount, groupTitle, groupMuteIcon, rosterPreviewView;
  private OnlineNameView onlineTitle;
  private View onlineDot, conversationMuteIcon;
  private Button reconcile;
  private Button olderButton;
  private Button newerButton;
  private NewImRepository repo;
  private OriginalMessageReadRepository proofs;
  private OriginalHistoryRepository historyRepo;
  private OriginalMessageStatesRepository stateRepo;
  private ChatVideoPreviews videoPreviews;
  private ChatInlineImages inlineImages;
  private ChatMediaSendingRows mediaSendingRows;
  private AccountMessageCache cache;
  private LocalHiddenMessages hidden;
  private SessionManager ownerSessions;
  private final Handler historyScrollHandler = new Handler(Looper.getMainLooper());

  private String ownerUid;
  private SessionManager.Capture ownerSession;
  private final ChatEntryPosition entryPosition = new ChatEntryPosition();
  private String requestedAnchor = "";
  private String windowEndId;
  private int viewEntryGeneration;
  private Dialog attachmentSheet;
  private LinearLayout privateCallControls;
  private boolean historyRetryAvailable;
  private int lastReadingY = -1;
  private boolean initialReadComplete, pendingRefresh, foreground, draftReady, draftBroken, voiceMode;
  private int generation, viewportVersion;
  private AccountHistoryVisibility visibility;
  private Button privateAudio, privateVideo, composerSend, draftRetry;
  private TextView privatePresence, voiceHold;
  private View emojiControl;
  private AlertDialog emojiDialog;
  private EditText composer;
  private ImageView voiceModeButton;
  private LinearLayout groupComposer;

  // 构建聊天页：标题栏、消息列表与输入栏
  private View createChatView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    ownerSessions = runtime().sessions;
    SessionManager.Capture currentOwner = ownerSessions.capture();
    // A saved session that is no longer current means another account signed in since this view
    // was last built. The retained history, read position and paging cursor are cleared so that
    // account's messages are never shown.
    if (ownerSession != null && !ownerSessions.current(ownerSession)) {
      history.clear();
      lastReadingY = -1;
      initialReadComplete = false;
      beforeCursor = null;
      hasMore = false;
    }
    ownerSession = currentOwner;
    // On recreation the owner comes from saved state, not from the live session. A mismatch with
    // the current uid therefore shows the stale notice instead of the chat.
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
    // Only private and group chats are accepted. The target must be from 1 to Integer.MAX_VALUE,
    // and a private chat with the owner's own uid is rejected. repo stays null so later calls see
    // there is no usable conversation.
    if (!validConversationTypes.contains(type) || target <= 0 || target > Integer.MAX_VALUE
        || ("private".equals(type) && ownerUid.equals(Long.toString(target)))) {
      repo = null;
      LinearLayout invalid = (ui = new Ui(getActivity())).col();
      ui.status(invalid, "会话范围无效，请从消息列表重新进入。");
      return invalid;
    }
    ownerSessions.addListener(this);
    // Each view build gets a new entry generation, and click handlers capture it. Handlers wired
    // to an older view fail the viewEntryCurrent check and do nothing.
    int entryGeneration = ++viewEntryGeneration;
    requestedAnchor = getArguments().getString("message_anchor", "");
    // An anchor that MessageId.positive rejects is dropped, so entry falls back to having no
    // anchor.
    if (!requestedAnchor.isEmpty()) try {
      MessageId.positive(requestedAnchor);
    } catch (Exception ignored) {
      requestedAnchor = "";
    }
    if (type.equals("private")) try {
      // A saved note replaces the passed-in title for private chats. A failed lookup keeps the
      // passed-in name.
      String note = new ConversationPreferences(runtime().storageContext(), runtime().sessions.capture().stamp.uid).note(target);
      if (!note.isEmpty()) name = note;
    } catch (Exception ignored) {}
    // Private target 2 always gets this fixed title, overriding any note.
    if (type.equals("private") && target == 2) name = "热爱私人小助手";
    repo = new NewImRepository(runtime().api, runtime().sessions, runtime().outbox());
    proofs = new OriginalMessageReadRepository(runtime().api, runtime().sessions);
    runtime().historyWarmup.enter(type, target);
    cache = runtime().messageCache();
    historyRepo = new OriginalHistoryRepository(runtime().api, runtime().sessions);
    stateRepo = new OriginalMessageStatesRepository(runtime().api, runtime().sessions);
    // A non-empty history was retained for the same owner, so its cursor and paging state are
    // kept. They are reset only when starting from nothing.
    if (history.isEmpty()) {
      beforeCursor = null;
      hasMore = false;
      initialReadComplete = false;
    }
    pendingRefresh = false;
    scopeBlocked = false;
    // If the visibility lookup fails, the chat is treated as blocked with a null visibility. The
    // reconcile button then reports that the local scope cannot be read instead of retrying.
    try {
      visibility = runtime().historyVisibility(type, target);
      scopeBlocked = visibility.blocked();
    } catch (Exception ignored) {
      scopeBlocked = true;
      visibility = null;
    }
    ui = new Ui(getActivity());
    // If hidden-message storage fails, hidden is null and nothing is hidden locally.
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
    back.setOnClickListener(v -> {
      if (viewEntryCurrent(entryGeneration, true)) {
        NativeMessageUi.dismissKeyboard(host());
        if (!onNativeBack()) getFragmentManager().popBackStack();
      }
    });
    header.addView(back, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    OnlineNameView title = new OnlineNameView(getActivity(), 0xFFD6D6D6, true);
    title.setText(name);
    // Only private chats get online-name updates. groupTitle still refers to the title for both
    // types.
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
      // The live area is inserted right after the header, at the current child count.
      attachGroupLive(page, page.getChildCount());
    }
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
    // The admin flag is stored only while this fragment is attached and the owner is still active.
    GovernanceUi.read(host(), () -> isAdded() && activeOwner(), response -> platformAdmin = response.optBoolean("platform_admin"));
    status = ui.status(page, "");
    status.setOnClickListener(v -> {
      // A tap retries history only after a failed load has offered a retry and the scope is not
      // blocked.
      if (historyRetryAvailable && viewEntryCurrent(entryGeneration, true) && !scopeBlocked) read(false, false);
    });
    reconcile = ui.button("重新核对会话", false, () -> {
      if (!viewEntryCurrent(entryGeneration, true)) return;
      // Reconciling requires a readable visibility, so the null case just shows the storage
      // notice.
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
    updateRosterPreview();
    ui.add(page, reconcile, 44);
    reconcile.setVisibility(scopeBlocked ? View.VISIBLE : View.GONE);
    messages = ui.col();
    LinearLayout body = ui.col();
    body.setPadding(ui.d(12), 0, ui.d(12), 0);
    scroll = ui.scroll(body);
    scroll.setBackgroundColor(0xFF111111);
    // Returning false leaves the touch to the ScrollView. A drag only marks that the user moved,
    // so the entry position stops being restored automatically.
    scroll.setOnTouchListener((v, ev) -> {
      if (ev.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) entryPosition.userMoved();
      return false;
    });
    scroll.setOnScrollChangeListener((v, x, y, oldx, oldy) -> {
      viewportVersion++;
      // Scrolling up also counts as a user move, even if no drag was seen.
      if (y < oldy) entryPosition.userMoved();
      hydrateVisibleMedia();
      if (inlineImages != null) inlineImages.visible();
      if (videoPreviews != null) videoPreviews.visible();
      scheduleVisibleRead();
      // 上滑接近顶部时延迟读取更早消息
      if (ChatWindowPolicy.autoOlder(foreground, initialReadComplete, loading || localLoading, hasMore || history.size() > 120, y < oldy, y, ui.d(ENTRY_ZONE_DP))) {
        // This debounces the scroll events: only the last one in a burst schedules a load. When it
        // fires 120 ms later, it checks again that the view is still within the top zone (40 dp),
        // so a quick scroll back down cancels it.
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
    older.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    body.addView(older, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(30)));
    body.addView(messages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    mediaSendingRows = new ChatMediaSendingRows(
        host(), ui, ownerUid, type, target,
        () -> foreground && activeOwner() && !scopeBlocked, this::onMediaSendChanged);
    body.addView(mediaSendingRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Clearing windowEndId lets the render show the newest end. The scroll is posted so it runs
    // after the re-rendered rows are laid out.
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
    // The emoji control is usable only once the draft is loaded and not broken. When disabled it
    // is dimmed to 35% opacity.
    emoji.setEnabled(draftReady && !draftBroken);
    emoji.setAlpha(emoji.isEnabled() ? 1 : .35f);
    emoji.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
    NativeMessageUi.interactive(ui, emoji, 0, 0, "表情");
    emoji.setOnClickListener(v -> {
      if (!viewEntryCurrent(entryGeneration, false)) return;
      if (emojiDialog != null && emojiDialog.isShowing()) return;
      // The draft generation is captured when the panel opens. An emoji picked after the draft was
      // reset or became unavailable is dropped instead of going into a different draft.
      int draftGeneration = generation;
      emojiDialog = EmojiPanel.show(getActivity(), emojiText -> {
        if (!viewEntryCurrent(entryGeneration, false) || draftGeneration != generation || composer == null || !draftReady || draftBroken) return;
        // getSelectionStart returns -1 when there is no selection, so it is clamped to 0. Taking
        // min and max handles a selection made backwards. For example, a start of 5 and an end of
        // 2 replaces characters 2 through 5.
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
      // The extras bundle is built before the sheet opens. Actions 8, 4, 5, 7 and 2 are handled
      // directly. The rest map 0 to photo, 1 to camera, 3 to video and anything else to file.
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
    // Input is capped at 100000 characters.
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
    // Everything added to the bar above is detached here and re-added below in the final order:
    // voice, composer, hold button, emoji, add, send. The composer, emoji, add and send views must
    // be detached first; otherwise re-adding a view that still has a parent throws.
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
        // Voice mode is already switched on before the permission check. The keyboard is dismissed
        // only when recording is already allowed.
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 7841);
        } else NativeMessageUi.dismissKeyboard(host());
      }
    });
    inputBar.addView(voice, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    composer.setIncludeFontPadding(false);
    // These settings override the earlier gravity, minimum height and padding for the final bar
    // layout.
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
    composer.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
      @Override
      public void afterTextChanged(Editable s) {}
      @Override
      public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Send and add swap places. Send shows only outside voice mode with non-blank text, and
        // add shows otherwise.
        boolean typing = s.toString().trim().length() > 0;
        send.setVisibility(!voiceMode && typing ? View.VISIBLE : View.GONE);
        add.setVisibility(!voiceMode && typing ? View.GONE : View.VISIBLE);
      }
    });
    ui.add(page, inputBar, ViewGroup.LayoutParams.WRAP_CONTENT);
    groupComposer = type.equals("group") ? inputBar : null;
    draftRetry = ui.button("重新读取本机草稿", false, () -> restoreComposerDraft());
    draftRetry.setVisibility(View.GONE);
    // The index is one less than the child count, which puts the retry button just above the
    // composer bar, the last child.
    page.addView(draftRetry, page.getChildCount() - 1,
        new LinearLayout.LayoutParams(-1, ui.d(40)));
    initComposerDraft();
    renderMessages();
    // With no retained history, history is loaded from local storage. Otherwise the earlier read
    // position is restored after layout; -1 means none was recorded.
    if (history.isEmpty()) restoreLocalHistory();
    else {
      final int restoredY = lastReadingY;
      scroll.post(() -> {
        if (viewEntryCurrent(entryGeneration, false) && restoredY >= 0) scroll.scrollTo(0, restoredY);
      });
    }
    // A null visibility means the scope could not be read at all. A non-null blocked scope is
    // waiting for a manual reconcile.
    if (scopeBlocked) status.setText(visibility == null
        ? "本机会话范围暂不能安全读取，请保留应用数据后反馈。"
        : "会话范围待核对，请主动重新核对会话。");
    return page;
  }

}
