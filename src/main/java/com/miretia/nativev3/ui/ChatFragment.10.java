package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MessageMenuLease;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.OwnMessageStates;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.session.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
  private String type;
  private long target;
  
  private boolean foreground;
  private boolean scopeBlocked;
  private boolean platformAdmin;
  private int generation;
  private int viewEntryGeneration;
  private String ownerUid;
  private SessionManager.Capture ownerSession;
  private TextView status;
  private ChatVoicePlayback inlineVoice;
  private ChatMessageForward messageForward;
  private AlertDialog messageMenuDialog;
  private MessageMenuLease messageMenuLease;
  private final Map<String, TextView> bubbles = new HashMap<>();
  /**
   * Ordered by MessageId.ORDER rather than by plain string order of the ids.
   */
  private final TreeMap<String, JSONObject> history = new TreeMap<>(MessageId.ORDER);
  private static final String MENU_IMAGE = "查看图片";
  private static final String MENU_SAVE = "保存到相册";
  private static final String MENU_VOICE = "播放语音";
  private static final String MENU_VIDEO = "播放视频";
  private static final String MENU_FORWARD = "转发";
  /**
   * Holds the typed message chosen for one history row, with its revision and a hash of the row
   * JSON as it was then. The same holder serves image, voice and video rows.
   */
  private static final class MenuImage {
    final OwnMessageHistory.Message message;
    final String revision;
    final String rowFingerprint;
    MenuImage(OwnMessageHistory.Message selected, String revision, JSONObject row) {
      message = selected;
      this.revision = revision;
      // A later change to any field of the row changes this hash, so the stored selection no
      // longer matches and is ignored.
      rowFingerprint = ImageMessageSource.sha(row.toString());
    }
  }
  /**
   * Keyed by message id. An entry counts only while the current row still hashes to its
   * rowFingerprint.
   */
  private final Map<String, MenuImage> typedMenuImages = new HashMap<>();
  private Consumer<String> menuClipboardForFixture;
  private static final String MSG_TYPE_KEY = "msg_type";
  private static final String SYSTEM_TYPE = "system";
  
  // True only when the visible remote record proves the typed media message selected for this row.
  private boolean mediaStateExact(OwnMessageStates.Item item, JSONObject row, String scope) {
    try {
      if (!"visible".equals(item.visibility) || item.record == null) {
        return false;
      }
      var selected = typedMenuImages.get(messageId(row));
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
      // Both "voice" and "audio" go through VoiceMessageSource.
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

  /**
   * Returns the stored selection only if the row is unchanged and selectOriginal accepts it as an
   * image. Otherwise it returns null, and never throws.
   */
  private MenuImage selectedMenuImage(JSONObject row) {
    try {
      var selected = typedMenuImages.get(messageId(row));
      if (selected == null || !selected.rowFingerprint.equals(ImageMessageSource.sha(row.toString()))) {
        return null;
      }
      var message = selected.message;
      // The result is not kept. The call only has to complete without throwing for the row to
      // count as an image.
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

  /**
   * Same gate as selectedMenuImage, but checked through VoiceMessageSource.
   */
  private MenuImage selectedMenuVoice(JSONObject row) {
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

  /**
   * Same gate as selectedMenuImage, but checked through VideoMessageSource.
   */
  private MenuImage selectedMenuVideo(JSONObject row) {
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

  /**
   * Tries image first, then voice, then video. A row that matches none of them opens the generic
   * media loading page.
   */
  private void openNativeMedia(String messageId) {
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
        // The player is created on first use and reused for later voice rows.
        if (inlineVoice == null) {
          inlineVoice = new ChatVoicePlayback(host());
        }
        var bubble = bubbles.get(messageId);
        if (bubble != null) {
          // Playback continues only while the page is in front, the owner is current and the row
          // JSON is still identical to the one tapped.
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
      // Reached when there is no bubble for the id or inline playback setup threw.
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

  /**
   * Builds the long-press menu for one row. The row must still equal the stored history entry, and
   * a session must exist.
   */
  private void messageActions(JSONObject row) {
    // Closing first keeps at most one menu and lease open at a time.
    closeMessageMenus();
    try {
      String messageId = messageId(row);
      JSONObject current = history.get(messageId);
      if (current == null || !current.toString().equals(row.toString()) || ownerSession == null) {
        return;
      }
      // The lease pins the account, both generations, the scope and the exact row text. Every
      // click re-resolves it, so a change in any of these after the menu opens makes the click do
      // nothing.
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
      // A row counts as the user's own only when sender_id equals the session uid.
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
      // Voice is not offered for forwarding. openMessageForward builds a source only for text,
      // image and video.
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
      // Recall and original-state checks are hidden for system and asset_redpacket rows. Recall is
      // also hidden while a recall for this id is pending.
      if (own
          && !SYSTEM_TYPE.equals(current.optString(MSG_TYPE_KEY))
          && !"asset_redpacket".equals(current.optString(MSG_TYPE_KEY))) {
        items.add("核对原消息状态");
        if (!recallPending(messageId)) {
          items.add("撤回本人消息");
        }
      }
      // The click handler dispatches on the label text, so each label added above must match its
      // branch below exactly.
      var dialog = new AlertDialog.Builder(getActivity())
          .setTitle("消息操作")
          .setItems(items.toArray(new String[0]), (dialogInterface, selection) -> {
            // An index outside the built list only closes the menu.
            if (selection < 0 || selection >= items.size()) {
              closeMessageMenus();
              return;
            }
            // Cleared before anything else, so the dismissal that follows the click does not run
            // closeMessageMenus through the dismiss listener. Each branch decides for itself
            // whether to close.
            messageMenuDialog = null;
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
              // When the fixture hook is set, copied text goes to it instead of the system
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
              // No close here, because openMessageForward closes the menus itself.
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
            // Only the dialog that is still current may close the menus. A dialog replaced or
            // cleared earlier is ignored.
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

  /**
   * Text rows are forwarded as the row itself. Image and video rows must still resolve to their
   * original typed source; otherwise the exception path shows a toast.
   */
  private void openMessageForward(JSONObject row) {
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
      // Captured now so the forward view stays usable only while the page keeps this same view
      // entry, the owner is active and the scope is not blocked.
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

}
