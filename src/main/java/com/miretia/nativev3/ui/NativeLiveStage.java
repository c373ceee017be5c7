/*
 * Builds a dark full-screen live-room page and moves caller-supplied views into it: the heading,
 * status, error, avatar placeholder, buttons and privacy note. The page has a title bar, a video
 * area, a scrolling body and a bottom composer. bind supplies the activity, the RTC controller and
 * an ownership check, then triggers update. update reads rtc.room() and refreshes the name,
 * avatar, viewer count and visibility, and it mounts the group comments once per room key. A
 * change of id:epoch key resets the frame state and the comments. Asynchronous work is gated by
 * current(). pause, close and window detach tear down the comments and unbind the product shelf.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.rtc.RtcSessionController;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLiveStage extends FrameLayout implements AutoCloseable {
    private final Ui ui;
    private final TextView heading, status, error, live;
    private final LinearLayout avatar, actions, commentSlot, composerSlot;
    private final Button start, decline;
    private final TextView privacy;
    private final PublicAvatarView picture;
    private final TextView identity, audience;
    /**
     * Left package-visible so video output can be attached to it; its parent frame also receives
     * the shelf button in bind.
     */
    final FrameLayout video;
    private MainActivity host; private RtcSessionController rtc; private BooleanSupplier ownerCurrent;
    /**
     * frameSeen is reset on every room-key change and on pause; closed is never cleared once set.
     */
    private boolean frameSeen, closed;
    /**
     * roomKey starts as "", the same value key(null) returns, so an initial pass with no room is
     * not treated as a revision change.
     */
    private String roomKey = "", avatarUrl = "";
    private LiveGroupComments comments;
    private LiveProductShelf productShelf;

    NativeLiveStage(Context context, TextView heading, TextView status, TextView error,
                    LinearLayout avatar, Button start, Button decline, LinearLayout actions,
                    TextView privacy, Runnable back, Runnable more) {
        super(context); ui = new Ui(context); this.heading = heading;
        this.status = status; this.error = error; this.avatar = avatar; this.start = start;
        this.decline = decline; this.actions = actions; this.privacy = privacy;
        setBackgroundColor(0xff111111);
        setContentDescription("实时直播与群留言");
        LinearLayout root = ui.col(); addView(root, new LayoutParams(-1, -1));
        LinearLayout title = ui.row(); title.setPadding(ui.d(8),0,ui.d(8),0);
        title.setBackgroundColor(0xff181818);
        TextView back_button = ui.icon("left", 23, 0xffd6d6d6);
        back_button.setContentDescription("退出直播页面"); back_button.setOnClickListener(x -> back.run());
        title.addView(back_button, new LinearLayout.LayoutParams(ui.d(44), ui.d(52)));
        // Each passed view is detached first, because addView throws when a view already has a
        // parent.
        detach(heading); heading.setTextSize(18); heading.setTextColor(0xffd6d6d6);
        heading.setGravity(Gravity.CENTER); heading.setSingleLine(true);
        title.addView(heading, new LinearLayout.LayoutParams(0, ui.d(52), 1));
        TextView more_button = ui.icon("more-filled", 24, 0xffd6d6d6);
        more_button.setContentDescription("实时媒体选项"); more_button.setOnClickListener(x -> more.run());
        title.addView(more_button, new LinearLayout.LayoutParams(ui.d(44), ui.d(52)));
        ui.add(root, title, 52);

        video = new FrameLayout(context); video.setBackgroundColor(0xff111111);
        FrameLayout media = new FrameLayout(context); media.addView(video, new LayoutParams(-1, -1));
        ui.add(root, media, 236);
        live = ui.text("LIVE", 12, Color.WHITE, true); live.setGravity(Gravity.CENTER);
        live.setBackground(ui.bg(0xffff6a00, 12, false));
        LayoutParams live_params = new LayoutParams(ui.d(50), ui.d(26), Gravity.TOP | Gravity.START);
        live_params.leftMargin = ui.d(14); live_params.topMargin = ui.d(12);
        media.addView(live, live_params); live.setVisibility(GONE);

        LinearLayout body = ui.col(); body.setPadding(ui.d(16),ui.d(12),ui.d(16),ui.d(12));
        LinearLayout identity_group = NativeMessageUi.group(ui);
        LinearLayout identity_row = ui.row();
        picture = new PublicAvatarView(context, ui, 22);
        identity_row.addView(picture, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        identity = ui.text("直播", 16, 0xffd6d6d6, true);
        audience = ui.text("", 12, 0xff909090, false);
        LinearLayout names = ui.col(); ui.add(names, identity, 27); ui.add(names, audience, 22);
        LinearLayout.LayoutParams names_params = new LinearLayout.LayoutParams(0, -2, 1);
        names_params.leftMargin = ui.d(12); identity_row.addView(names, names_params);
        TextView owner_button = ui.text("联系主播 ›", 14, 0xffff6a00, false);
        owner_button.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // Forwards to the row so the label and the row share the profile-opening logic.
        owner_button.setOnClickListener(x -> identity_row.performClick());
        identity_row.addView(owner_button, new LinearLayout.LayoutParams(ui.d(90), ui.d(48)));
        identity_row.setOnClickListener(x -> {
            JSONObject room = rtc == null ? null : rtc.room();
            String owner = room == null ? "" : room.optString("owner_uid");
            // The owner uid must be one to ten digits without a leading zero, so it fits in a
            // long. For example, "10086" opens the profile, while "0" or "" does nothing.
            if (current() && owner.matches("[1-9][0-9]{0,9}")) {
                host.show(ImPublicProfileFragment.create(Long.parseLong(owner)), true);
            }
        });
        ui.add(identity_group, identity_row, 64);
        ui.add(body, identity_group, -2);
        detach(status); status.setTextColor(0xff909090); status.setTextSize(12);
        ui.add(body, status, -2);
        detach(error); error.setTextColor(0xffff8f8f); ui.add(body, error, -2);
        detach(avatar); ui.add(body, avatar, -2);
        ui.gap(body, 14); ui.add(body, ui.text("留言", 14, 0xff909090, false), 32);
        commentSlot = NativeMessageUi.group(ui); ui.add(body, commentSlot, -2);
        ScrollView scroll = ui.scroll(body); scroll.setBackgroundColor(0xff111111);
        // Zero height with weight 1 lets the scroll area take whatever space remains between the
        // video and the composer.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        composerSlot = ui.col(); composerSlot.setPadding(ui.d(16),ui.d(6),ui.d(16),ui.d(8));
        composerSlot.setBackgroundColor(0xff181818);
        detach(start); start.setText("开始直播"); ui.add(composerSlot, start, 48);
        detach(decline); ui.add(composerSlot, decline, 48);
        detach(actions); ui.add(composerSlot, actions, -2); actions.setVisibility(GONE);
        detach(privacy); privacy.setTextColor(0xff909090); privacy.setTextSize(11);
        ui.add(composerSlot, privacy, -2); ui.add(root, composerSlot, -2);
    }

    void bind(MainActivity host, RtcSessionController rtc, BooleanSupplier ownerCurrent) {
        this.host = host; this.rtc = rtc; this.ownerCurrent = ownerCurrent;
        // The shelf receives this::current to gate its own work; its second callback is a no-op.
        productShelf = new LiveProductShelf(host, ui, this::current, () -> {});
        LayoutParams cart_params = new LayoutParams(-2, ui.d(48), Gravity.BOTTOM | Gravity.END);
        cart_params.setMarginEnd(ui.d(10)); cart_params.bottomMargin = ui.d(10);
        ((FrameLayout) video.getParent()).addView(productShelf.button(), cart_params);
        update();
    }
    private boolean current() {
        // Every callback that outlives a pass checks this, so work stops after close, detach,
        // unbinding, or loss of ownership.
        return !closed && host != null && rtc != null && isAttachedToWindow()
                && ownerCurrent != null && ownerCurrent.getAsBoolean();
    }
    static String key(JSONObject room) {
        // For example, id "r1" with epoch 3 gives "r1:3". A room missing both fields gives ":",
        // which still differs from the "" for no room.
        return room == null ? "" : room.optString("id") + ":" + room.optString("epoch");
    }
    void clearVideo() { frameSeen = false; live.setVisibility(GONE); }
    void videoFrameSeen() { frameSeen = true; update(); }

    void update() {
        // Before bind, calls do nothing.
        if (closed || rtc == null || ownerCurrent == null) return;
        if (!ownerCurrent.getAsBoolean()) {
            // Only the shelf is unbound here; the other views keep their last state until
            // ownership returns.
            if (productShelf != null) productShelf.bind(null);
            return;
        }
        JSONObject room = rtc.room();
        if (productShelf != null) productShelf.bind(room);
        String nextKey = key(room); boolean revisionChanged = !roomKey.equals(nextKey);
        if (revisionChanged) {
            roomKey = nextKey; frameSeen = false; clearComments();
        }
        // The error line is shown only while it holds text.
        actions.setVisibility(GONE); error.setVisibility(error.length() == 0 ? GONE : VISIBLE);
        // With no room, the comments have already been cleared by the key change to "".
        if (room == null) {
            live.setVisibility(GONE); audience.setVisibility(GONE); privacy.setVisibility(VISIBLE);
            return;
        }
        String owner = room.optString("owner_uid"); JSONObject profile = room.optJSONObject("owner_profile");
        // The profile's name and avatar are used only when its user_id equals owner_uid; otherwise
        // the labels fall back to the UID text.
        boolean trustedProfile = profile != null && owner.equals(profile.optString("user_id"));
        String name = trustedProfile ? profile.optString("display_name", "") : "";
        identity.setText(name.isEmpty() ? "主播 UID " + owner : name);
        heading.setText(name.isEmpty() ? "群内直播" : name);
        String image = trustedProfile ? profile.optString("avatar", "") : "";
        // avatarUrl is updated only inside this branch, so a pass made while not current retries
        // the load on a later update.
        if (!image.equals(avatarUrl) && current()) {
            avatarUrl = image;
            picture.loadPersonDefault(host.runtime().api.socketClient(), avatarUrl, this::current);
        }
        // Counts distinct member uids other than the owner. For example, members 7 (owner), 8, 8
        // and 9 give "2人观看".
        Set<String> viewers = new HashSet<>(); JSONArray members = room.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && !owner.equals(member.optString("uid"))) viewers.add(member.optString("uid"));
        }
        audience.setText(viewers.size() + "人观看"); audience.setGravity(Gravity.CENTER_VERTICAL);
        // Until the first frame, the placeholder avatar, status and privacy note are shown. After
        // it, the LIVE badge is shown, and the privacy note stays visible only if error text
        // exists.
        audience.setVisibility(VISIBLE); live.setVisibility(frameSeen ? VISIBLE : GONE);
        avatar.setVisibility(frameSeen ? GONE : VISIBLE);
        privacy.setVisibility(frameSeen && error.length() == 0 ? GONE : VISIBLE);
        status.setVisibility(frameSeen ? GONE : VISIBLE);
        if (comments == null && room.optLong("group_id") > 0 && current()) {
            // Capturing the key makes the comments go inert as soon as the RTC room key moves on,
            // even before the next update clears them.
            final String mountedKey = roomKey;
            comments = new LiveGroupComments(host, ui, room.optLong("group_id"), () ->
                    current() && mountedKey.equals(key(rtc.room())));
            commentSlot.addView(comments, new LinearLayout.LayoutParams(-1, -2));
            // The comment composer goes into the bottom slot after the start, decline, actions and
            // privacy views.
            comments.attachComposer(composerSlot);
        }
    }
    private void clearComments() {
        // The comments are closed before the reference is dropped so their pending work ends.
        if (comments != null) { comments.close(); comments = null; }
        commentSlot.removeAllViews();
    }
    void pause() {
        // roomKey is kept, so the next update does not see a revision change. The comments are
        // still remounted because the field is now null, and the placeholder returns until
        // videoFrameSeen is called again.
        frameSeen = false; clearComments();
        if (productShelf != null) productShelf.bind(null);
    }
    @Override public void close() {
        // Repeated calls return early. After the first call, update and current() refuse all
        // further work.
        if (closed) return; closed = true; pause();
        if (productShelf != null) productShelf.close();
    }
    /**
     * current() requires attachment, so a refresh runs once the view enters the window.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); update(); }
    /**
     * Teardown runs before super so the comments and shelf stop while the view is still attached.
     */
    @Override protected void onDetachedFromWindow() { pause(); super.onDetachedFromWindow(); }
    static void detach(View view) {
        // Does nothing for a null view or one without a ViewGroup parent.
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
