/*
 * Shows the outgoing media of one conversation (images, videos, voice clips and attachments) as a
 * vertical list of rows, built from the rows that the runtime's mediaSends store keeps for this
 * type and target. start registers the changed callback with the store and asks it to restore
 * saved sends, and stop undoes this and clears all local state. update rebuilds the children from
 * the store, reusing one Holder per row key and leaving out rows whose message already appears
 * among the confirmed messages passed in. Holder builds each row's views and decodes its thumbnail
 * on the chatDisk executor before handing the bitmap back to the UI thread. The current supplier
 * is checked at each entry point, and update stops observing once it turns false.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretia.nativev3.im.MessageId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Local rows for media that is still being sent in a conversation. */
final class ChatMediaSendingRows extends LinearLayout {
    private final MainActivity host;
    private final Ui ui;
    private final String owner;
    private final String type;
    private final long target;
    /**
     * Checked before starting, updating, opening actions and showing a decoded thumbnail.
     */
    private final BooleanSupplier current;
    /**
     * Registered as a mediaSends listener only while observing, so it is added once and removed in
     * stop.
     */
    private final Runnable changed;
    /**
     * One Holder per visible row key; holders whose key is not seen in an update are disposed and
     * dropped.
     */
    private final Map<String, Holder> holders = new HashMap<>();
    /**
     * Message keys of every store row, including hidden or removing ones, as reported by contains
     * and compared by update.
     */
    private final Set<String> mediaKeys = new HashSet<>();
    /**
     * Row keys already reported by newReceipt; cleared in stop, so a restarted view reports them
     * again.
     */
    private final Set<String> knownReceipts = new HashSet<>();
    /**
     * At most one action dialog is tracked; opening another dismisses the previous one.
     */
    private AlertDialog actions;
    private boolean observing;

    ChatMediaSendingRows(
            MainActivity host, Ui ui, String owner, String type, long target,
            BooleanSupplier current, Runnable changed
    ) {
        super(host);
        this.host = host;
        this.ui = ui;
        this.owner = owner;
        this.type = type;
        this.target = target;
        this.current = current;
        this.changed = changed;
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    /**
     * The observing flag keeps a second call from registering the listener twice.
     */
    void start() {
        if (observing || !current.getAsBoolean()) return;
        observing = true;
        host.runtime().mediaSends.addListener(changed);
        host.runtime().mediaSends.restore(type, target);
    }

    /**
     * Can be called when not observing: the dialog, holders, keys and views are still cleared.
     */
    void stop() {
        if (observing) {
            observing = false;
            host.runtime().mediaSends.removeListener(changed);
        }
        if (actions != null) {
            actions.dismiss();
            actions = null;
        }
        for (Holder holder : holders.values()) holder.dispose();
        holders.clear();
        mediaKeys.clear();
        knownReceipts.clear();
        removeAllViews();
        setVisibility(GONE);
    }

    boolean contains(String key) {
        return mediaKeys.contains(key);
    }

    /** @return true when the set of local media message keys changed. */
    boolean update(Map<String, JSONObject> confirmed) {
        // Once the conversation is no longer current, the first call stops observing and every
        // call reports no change.
        if (!current.getAsBoolean()) {
            if (observing) stop();
            return false;
        }
        List<ChatMediaSends.Row> source = host.runtime().mediaSends.rows(type, target);
        // Client ids are gathered only if some row has both a remote id and a message key, and the
        // confirmed map is scanned once, whichever row triggered it.
        Set<String> confirmedClientIds = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (ChatMediaSends.Row row : source) {
            if (MessageId.present(row.remoteId) && !row.messageKey.isEmpty()) {
                for (JSONObject message : confirmed.values()) {
                    String clientId = message.optString("client_msg_id");
                    if (!clientId.isEmpty()) confirmedClientIds.add(clientId);
                }
                break;
            }
        }
        HashSet<String> oldMediaKeys = new HashSet<>(mediaKeys);
        mediaKeys.clear();
        int index = 0;
        for (ChatMediaSends.Row row : source) {
            // Keys are recorded before the skip checks, so contains also covers rows that are not
            // displayed.
            if (!row.messageKey.isEmpty()) mediaKeys.add(row.messageKey);
            if (row.previewHidden || row.previewHiding || row.removing) continue;
            boolean backendConfirmed = MessageId.present(row.remoteId);
            // A row the backend accepted is hidden once the confirmed messages hold its remote id,
            // or a message whose client_msg_id equals its message key, so the message is not shown
            // twice.
            if (backendConfirmed
                    && (confirmed.containsKey(row.remoteId)
                    || confirmedClientIds.contains(row.messageKey))) continue;
            Holder holder = holders.get(row.key);
            if (holder == null) {
                holder = new Holder(row.kind);
                holders.put(row.key, holder);
            }
            seen.add(row.key);
            holder.bind(row);
            // A child is moved only when it sits at the wrong position; for example, a holder
            // found at position 2 while index is 0 is removed and reinserted at 0.
            int current = indexOfChild(holder.row);
            if (current != index) {
                if (current >= 0) removeViewAt(current);
                addView(holder.row, index);
            }
            index++;
        }
        while (getChildCount() > index) removeViewAt(getChildCount() - 1);
        // Disposing recycles the holder's bitmap and discards any decode still in flight for it.
        for (Iterator<Map.Entry<String, Holder>> iterator = holders.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, Holder> entry = iterator.next();
            if (!seen.contains(entry.getKey())) {
                entry.getValue().dispose();
                iterator.remove();
            }
        }
        setVisibility(index == 0 ? GONE : VISIBLE);
        // Only a change in the set of message keys counts; reordering or hiding rows returns
        // false.
        return !oldMediaKeys.equals(mediaKeys);
    }

    /**
     * Returns after the first new receipt, so several new receipts are reported across successive
     * calls, one per call.
     */
    boolean newReceipt() {
        for (ChatMediaSends.Row row : host.runtime().mediaSends.rows(type, target)) {
            if (MessageId.present(row.remoteId) && knownReceipts.add(row.key)) return true;
        }
        return false;
    }

    /**
     * Refused while not observing or current, while the row is being removed or hidden, and for a
     * finished row without a remote id. Rows with a remote id offer only hiding the preview; local
     * rows offer delete, preceded by retry or reselect when retryable.
     */
    private boolean showActions(ChatMediaSends.Row row) {
        if (!observing || !current.getAsBoolean()
                || row.removing || row.previewHiding || row.previewHidden
                || (row.complete && !MessageId.present(row.remoteId))) return false;
        if (actions != null) actions.dismiss();
        boolean remote = MessageId.present(row.remoteId);
        String remove = remote ? "从本机移除预览"
                : (("image".equals(row.kind) ? "删除本机图片" : "删除本机附件"));
        boolean retry = !remote && row.retryable;
        String[] labels = retry ? new String[]{row.reselect ? "重新选择" : "重试发送", remove}
                : new String[]{remove};
        boolean canRetry = retry;
        actions = new AlertDialog.Builder(host)
                .setTitle(row.label)
                .setItems(labels, (dialog, choice) -> {
                    // Checked again on selection, because the conversation may stop being current
                    // while the dialog is open.
                    if (current.getAsBoolean() && observing) {
                        // Choice 0 means retry only when the retry item was listed; otherwise
                        // index 0 is the remove item.
                        if (canRetry && choice == 0) {
                            host.runtime().mediaSends.retry(host, type, target, row.key);
                        } else if (MessageId.present(row.remoteId)) {
                            host.runtime().mediaSends.hideAcceptedPreview(type, target, row.key);
                        } else {
                            host.runtime().mediaSends.dismiss(type, target, row.key);
                        }
                    }
                })
                .create();
        // The field is cleared only if it still holds this dialog, so dismissing a replaced dialog
        // does not drop the newer one.
        actions.setOnDismissListener(dialog -> {
            if (actions == dialog) actions = null;
        });
        actions.show();
        PageTheme.dialog(actions);
        return true;
    }

    private final class Holder {
        final LinearLayout row;
        final LinearLayout body;
        final FrameLayout preview;
        final ImageView image;
        final TextView kind;
        final TextView status;
        final ProgressBar progress;
        /**
         * Fixed when the holder is built from the row kind; bind never changes the layout.
         */
        final boolean voice;
        /**
         * Thumbnail array last requested, compared by reference to skip decoding it again and to
         * drop decodes that finish too late.
         */
        byte[] source;
        Bitmap displayed;
        /**
         * Content description is rebuilt only when the label changes.
         */
        String oldLabel = "";

        Holder(String mediaKind) {
            row = ui.row();
            row.setGravity(Gravity.END | Gravity.TOP);
            row.setPadding(0, ui.d(4), 0, ui.d(12));
            body = ui.row();
            body.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            progress = new ProgressBar(host, null, android.R.attr.progressBarStyleSmall);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ui.d(18), ui.d(18)
            );
            progressParams.rightMargin = ui.d(8);
            body.addView(progress, progressParams);
            // Warning mark, shown by bind only for retryable rows.
            status = ui.text("!", 18, 0xffff8f8f, true);
            status.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    ui.d(40), ui.d(44)
            );
            statusParams.rightMargin = ui.d(4);
            body.addView(status, statusParams);
            status.setVisibility(GONE);
            preview = new FrameLayout(host);
            preview.setBackground(ui.bg(0xffffc184, 8, false));
            preview.setClipToOutline(true);
            voice = "voice".equals(mediaKind);
            kind = ui.text(voice ? ")))  语音"
                            : "video".equals(mediaKind) ? "视频" : ("image".equals(mediaKind) ? "图片" : "附件"),
                    16, 0xff111111, true
            );
            kind.setGravity(Gravity.CENTER);
            preview.addView(kind, new FrameLayout.LayoutParams(-1, -1));
            image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            preview.addView(image, new FrameLayout.LayoutParams(-1, -1));
            image.setVisibility(voice ? GONE : VISIBLE);
            body.addView(preview, new LinearLayout.LayoutParams(
                    ui.d(voice ? 128 : 116), ui.d(voice ? 48 : 90)));
            PublicAvatarView avatar = new PublicAvatarView(host, ui, 4);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    ui.d(40), ui.d(40)
            );
            avatarParams.leftMargin = ui.d(8);
            row.addView(avatar, avatarParams);
            MessagingStyle.messageAvatar(host, avatar, owner, current);
        }

        void bind(ChatMediaSends.Row item) {
            String label = item.label;
            if (voice && item.durationMillis > 0) {
                // Duration is rounded up to whole seconds, at least 1: 1500 ms gives (1500 + 999)
                // / 1000 = 2, and 1 ms gives 1.
                kind.setText(")))  " + Math.max(1, (item.durationMillis + 999) / 1000) + "″");
            }
            if (!oldLabel.equals(label)) {
                oldLabel = label;
                // Uses the kind text, so a voice row's duration set just above is included.
                preview.setContentDescription(kind.getText() + "，" + label);
            }
            boolean remote = MessageId.present(item.remoteId);
            // Spinner shows only while the send is in flight: not complete, no remote id, not
            // failed and not being removed.
            progress.setVisibility(!item.complete && !remote && !item.retryable && !item.removing
                    ? VISIBLE : GONE);
            status.setVisibility(item.retryable && !item.removing ? VISIBLE : GONE);
            status.setContentDescription("发送操作，" + label);
            row.setTag("local-media-" + item.key);
            // Matches the refusal in showActions, so a finished row without a remote id gets no
            // click handlers.
            boolean allowAction = (remote || !item.complete) && !item.removing && !item.previewHiding;
            preview.setOnClickListener(allowAction ? (view -> showActions(item)) : null);
            preview.setClickable(allowAction);
            preview.setOnLongClickListener(allowAction ? (view -> showActions(item)) : null);
            preview.setLongClickable(allowAction);
            status.setOnClickListener(allowAction && item.retryable
                    ? (view -> showActions(item)) : null);
            // The same array as before means its decode is already shown or in progress.
            if (this.source == item.thumbnail) return;
            byte[] thumbnail = item.thumbnail;
            this.source = thumbnail;
            if (thumbnail == null) {
                clearBitmap();
                return;
            }
            try {
                // Decoding runs off the UI thread. The result is shown only if the view is still
                // observing and current, the holder still owns the key and the thumbnail is
                // unchanged; otherwise the bitmap is recycled.
                host.runtime().chatDisk.execute(() -> {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                    host.runOnUiThread(() -> {
                        if (!observing || !current.getAsBoolean()
                                || holders.get(item.key) != this || this.source != thumbnail) {
                            if (bitmap != null) bitmap.recycle();
                            return;
                        }
                        clearBitmap();
                        displayed = bitmap;
                        image.setImageBitmap(bitmap);
                    });
                });
            } catch (RejectedExecutionException ignored) {
                // When the executor refuses the task the image stays empty, and source keeps the
                // array, so the same thumbnail is not tried again until it changes.
                image.setImageDrawable(null);
            }
        }

        void clearBitmap() {
            // The image is detached before recycling, so the view never draws a recycled bitmap.
            image.setImageDrawable(null);
            if (displayed != null && !displayed.isRecycled()) displayed.recycle();
            displayed = null;
        }

        void dispose() {
            // Clearing source makes a pending decode for this holder fail its source check and
            // recycle its result.
            source = null;
            clearBitmap();
        }
    }
}
