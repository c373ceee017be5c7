package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.miretia.nativev3.domain.ChatMessagePresentation;
import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.im.LocalHiddenMessages;
import com.miretia.nativev3.im.MessageId;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONObject;

public final class ChatFragment extends Fragment implements SessionManager.Listener, NativeBackGuard {
    private static final String MESSAGE_TIME_TAG = "message-time";
    private static final String MESSAGE_CONTENT_TAG = "message-content";

    private final Map<String, TextView> bubbles = new HashMap<String, TextView>();
    private TextView status;
    private LinearLayout messages;
    private ChatInlineImages inlineImages;
    private ChatVideoPreviews videoPreviews;
    private ChatVoicePending voicePending;
    private ChatMediaSendingRows mediaSendingRows;
    private String type;
    private long target;
    private Ui ui;
    private String ownerUid;
    private SessionManager.Capture ownerSession;
    private LocalHiddenMessages hidden;
    private GroupChatState groupChatState;
    private boolean foreground;
    private int generation;
    private int viewEntryGeneration;
    private boolean scopeBlocked;
    /**
     * Kept in MessageId.ORDER, which fixes the render order of history rows.
     */
    private final TreeMap<String, JSONObject> history = new TreeMap<String, JSONObject>(MessageId.ORDER);
    private final Map<String, MenuImage> typedMenuImages = new HashMap<String, MenuImage>();
    private List<AccountOutbox.Item> pendingSnapshot = Collections.emptyList();
    private Set<String> pendingRecalled = Collections.emptySet();
    /**
     * Views and revision strings are keyed by message id and always updated together.
     */
    private final Map<String, View> messageViews = new HashMap<String, View>();
    private final Map<String, String> messageViewBodies = new HashMap<String, String>();
    /**
     * Keyed by outbox client id and pruned to the current snapshot on each render.
     */
    private final Map<String, View> pendingViews = new HashMap<String, View>();
    private final Map<String, String> pendingViewStates = new HashMap<String, String>();

    /**
     * Menu media descriptor for a row, together with its revision. It also keeps a hash of the row
     * JSON as it was when captured.
     */
    private static final class MenuImage {
        final OwnMessageHistory.Message message;
        final String revision;
        final String rowFingerprint;

        MenuImage(OwnMessageHistory.Message message, String revision, JSONObject row) {
            this.message = message;
            this.revision = revision;
            rowFingerprint = ImageMessageSource.sha(row.toString());
        }
    }

    /**
     * Rebuilds the message list in place. Each rendered row is placed at the next child index, and
     * children left past the last index are removed at the end. A cached view is reused only while
     * its revision string is unchanged.
     */
    private void renderMessageRows() {
        updateHistoryHint();
        pruneMessageSelections();
        restoreCachedMediaDescriptors();
        // With the scope blocked or the owner inactive, every row view and cache is cleared, so no
        // other account's messages stay visible.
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
            // Recalled and locally hidden rows never reach presentRows, so their cached views are
            // discarded at the end of the pass.
            if (row.optString("status").equals("recalled")
                    || (hidden != null && hidden.contains(messageId(row)))) continue;
            String messageType = row.optString("msg_type", "text");
            boolean system = ChatMessagePresentation.system(messageType);
            String systemNotice = system ? ChatMessagePresentation.notice(row.optString("content")) : "";
            // System rows render only with a non-empty notice. Other rows render only for
            // supported message types.
            if (system ? systemNotice.isEmpty() : !ChatMessagePresentation.supported(messageType)) continue;
            final String mid = messageId(row);
            // Any change to the row JSON, the sender badge, the packet receipt signature or the
            // menu media revision yields a new string and forces a rebuild of this view.
            final String messageRevision = row.toString() + "|badge="
                    + (groupChatState == null ? "" : groupChatState.badge(row.optString("sender_id")))
                    + "|packet=" + PacketReceiptCache.signature(runtime().storageContext(), ownerUid, row) + "|"
                    + (typedMenuImages.containsKey(messageId(row)) ? typedMenuImages.get(messageId(row)).revision : "");
            String messageCreatedAt = row.optString("created_at");
            // The time label shows on the first rendered row, or when this row is at least 5
            // minutes (300,000 ms) from the previous rendered row, in either direction. For
            // example, 10:00 then 10:04 hides the label, while 10:00 then 10:05 shows it. Skipped
            // rows never update the previous timestamp.
            boolean showMessageTime = previousRenderedTimestamp.isEmpty()
                    || Math.abs(CommerceFeed.timestamp(messageCreatedAt)
                    - CommerceFeed.timestamp(previousRenderedTimestamp)) >= 5L * 60_000L;
            // This is updated before the cache check, so reused views still chain timestamps with
            // their neighbours.
            previousRenderedTimestamp = messageCreatedAt;
            // The id must be recorded before the reuse branch can continue. Otherwise the final
            // retainAll would drop the cache entry of a reused view.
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
            // A row counts as mine only when sender_id equals the owner uid exactly.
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
            TextView tv = ui.text(
                    messageContentType.equals("text") ? messageContent : (
                        messageContentType.equals("live") ? liveCardSummary(messageContent)
                        : (messageContentType.equals("public_live_card")
                            ? publicLiveCardSummary(messageContent) : mediaLabel(messageContentType))),
                    15, 0xffd6d6d6, false);
            if (messageContentType.equals("voice") || messageContentType.equals("audio")
                    || messageContentType.equals("video")) {
                // A negative duration is shown as 0 seconds.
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
            tv.setOnLongClickListener(v -> {
                messageActions(row);
                return true;
            });
            final String pendingId = messageId(row);
            // The generation is captured at bind time so openLiveCard can tell it came from an
            // older binding.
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
            // A packet card replaces the text bubble only for the expected schema and a packet id
            // of 1 to 10 digits with no leading zero. If the content is unparsable or has no
            // packet_id, the bubble falls back to a plain label. A schema or id mismatch leaves
            // the bubble as it was built.
            if (messageContentType.equals("asset_redpacket")) {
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
            // Default thumbnail height, used when the stored dimensions are unusable.
            int imageHeight = 180;
            if (messageContentType.equals("image") || messageContentType.equals("video")
                    || messageContentType.equals("voice") || messageContentType.equals("audio")) {
                tv.setOnClickListener(v -> openNativeMedia(mid));
            }
            MenuImage playableVoice = selectedMenuVoice(row);
            if (playableVoice != null) {
                tv.setText("  )))   " + playableVoice.message.duration + "″");
                // Minimum width is min(220, seconds * 2 + 80) dp. For example, 30 s gives 140 dp,
                // and 70 s or more is capped at 220 dp. A non-numeric duration keeps the default
                // width.
                try { tv.setMinWidth(ui.d(Math.min(220, Integer.parseInt(playableVoice.message.duration) * 2 + 80))); }
                catch (Exception ignored) { }
            }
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
                // Unusable dimensions make MediaThumbnailLayout throw, which keeps the 128 x 180
                // default.
                try {
                    MediaThumbnailLayout layout3 = MediaThumbnailLayout.of(
                            row.optInt("_image_width"), row.optInt("_image_height"));
                    thumbnailWidth = layout3.width;
                    thumbnailHeight = layout3.height;
                } catch (IllegalArgumentException ignored) {
                    // Keeps the default thumbnail size.
                }
                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
                        ui.d(thumbnailWidth), ui.d(thumbnailHeight));
                imageLayout.topMargin = ui.d(5);
                imageLayout.bottomMargin = ui.d(14);
                // The thumbnail takes the text bubble's place. The bubbles map still points at the
                // detached TextView.
                bubbleColumn.removeView(tv);
                bubbleColumn.addView(image, imageLayout);
                MenuImage proven = selectedMenuImage(row);
                if (proven != null && inlineImages != null) {
                    try {
                        OwnMessageHistory.Message descriptor = proven.message;
                        ImageMessageSource source = ImageMessageSource.selectOriginal(
                                ownerSession.stamp.uid, ownerSession.stamp.generation, type, Long.toString(target),
                                descriptor.id, descriptor.sender, descriptor.receiver, descriptor.type,
                                descriptor.content, descriptor.thumb, Integer.parseInt(descriptor.duration),
                                descriptor.size, descriptor.status, descriptor.createdAt, proven.revision,
                                descriptor.rawType, descriptor.rawContentSha);
                        // The loader gets a check that passes only while the fragment is in the
                        // foreground, the owner is still active, and the same row is still in
                        // history. A result for a row that has since changed or been removed is
                        // therefore not applied.
                        inlineImages.offer(source, image, () -> foreground && activeOwner()
                                && history.containsKey(mid) && row.toString().equals(history.get(mid).toString()));
                    } catch (Exception ignored) {
                    }
                }
            }
            // If the duration does not parse as an integer, the whole preview is skipped and the
            // text bubble stays.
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
                    // The duration badge is shown only for a positive integer with no leading
                    // zero. For example, 125 is shown as "2:05".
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
                    // Same staleness check as for inline images.
                    videoPreviews.offer(source, poster, () -> foreground && activeOwner()
                            && history.containsKey(mid) && row.toString().equals(history.get(mid).toString()));
                } catch (Exception ignored) {
                }
            }
            // Weight 1 with zero width makes the column take the space left beside the avatar.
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
        if (voicePending != null) voicePending.forgetVisible(history, presentRows);
        if (mediaSendingRows != null) mediaSendingRows.update(history);
        // Pending bubbles count as ready to send when nothing is pending. Otherwise readiness
        // depends on the waiting-messages connection.
        boolean sendReady = pendingSnapshot.isEmpty() || runtime().waitingMessages.connected();
        Set<String> freshPendingIds = new HashSet<String>();
        for (AccountOutbox.Item item : pendingSnapshot) freshPendingIds.add(item.clientId);
        // Drops pending-view state for outbox items that are no longer in the snapshot.
        pendingViews.keySet().retainAll(freshPendingIds);
        pendingViewStates.keySet().retainAll(freshPendingIds);
        try {
            // Pending items follow the history rows in snapshot order. An item is skipped if it
            // belongs to another conversation, is already shown by the media-sending or
            // voice-pending rows, or already has its delivered row in history.
            for (AccountOutbox.Item item : pendingSnapshot) {
                JSONObject row = new JSONObject(item.body);
                if (!type.equals(row.optString("conv_type")) || target != row.optLong("target_id")) continue;
                if (mediaSendingRows != null && mediaSendingRows.contains(item.clientId)) continue;
                if (voicePending != null && voicePending.containsMessage(item.clientId)) continue;
                if (MessageId.present(item.remoteId) && history.containsKey(item.remoteId)) continue;
                View pendingView = pendingBubble(item, row, pendingRecalled.contains(item.clientId), sendReady);
                placeMessageView(pendingView, nextIndex++);
            }
        } catch (Exception ignored) {
            // A parse failure stops the remaining pending items. Those already placed keep their
            // slots.
            status.setText("本机待发记录无法读取，请保留应用数据后处理。");
        }
        if (voicePending != null) {
            // Voice-pending views always come last, after outbox bubbles.
            for (View pendingView : voicePending.views()) placeMessageView(pendingView, nextIndex++);
        }
        // Removes children left over from a longer previous render.
        while (messages.getChildCount() > nextIndex)
            messages.removeViewAt(messages.getChildCount() - 1);
        // Keeps the caches to the ids rendered in this pass.
        messageViews.keySet().retainAll(presentRows);
        messageViewBodies.keySet().retainAll(presentRows);
        bubbles.keySet().retainAll(presentRows);
    }

}
