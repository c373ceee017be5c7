/*
 * Builds and drives the screen for one-to-one calls, group calls and group live streams on top of
 * the shared RtcSessionController, which it observes through changed(), mediaStopping() and
 * incoming(). onCreateView fixes mode, peer and group from the arguments or a pending invitation,
 * builds the controls, and in live mode hands them to a NativeLiveStage that becomes the root
 * view. Lifecycle calls pair up: onStart registers and connects, onResume starts a once-a-second
 * status clock, and onStop cancels the clock, dismisses tracked dialogs, detaches and releases
 * video. Dialog callbacks and permission results run only while a DialogScope snapshot of the room
 * keys still matches and the session captured at view creation is still current.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.CallStatusPresentation;
import com.miretia.nativev3.rtc.RtcMediaPresentation;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Page for real-time audio, video and live calls; observes the shared RtcSessionController.
 */
public final class RtcCallFragment extends Fragment implements RtcSessionController.Observer {
    /**
     * Casts the attached activity to MainActivity; ownerCurrent() checks isAdded() before calling
     * this, so guarded callers do not reach it on a detached page.
     */
    private MainActivity host() {
        return (MainActivity) getActivity();
    }
    /**
     * Shared controller taken from the host runtime in onCreateView; every media action and every
     * state query on this page goes through it.
     */
    private RtcSessionController rtc;
    private Ui ui;
    private LinearLayout body, videoArea, mediaActions, avatar;
    private TextView heading, status, error, identity, privacy;
    private Button primary, decline, muteButton, speakerButton, leaveButton;
    private LinearLayout cameraControl, flipControl;
    /**
     * muted, speaker and camera mirror the last values pushed to rtc, with camera starting on;
     * autoStartConsumed makes the auto_start argument fire at most once per fragment instance,
     * even across repeated resumes.
     */
    private boolean muted, speaker, incoming, camera = true, autoStartConsumed;
    /**
     * permissionAction holds the action waiting for the system permission result; permissionError,
     * once set, replaces rtc.error() in changed() until the next permission() call clears it.
     */
    private String mode, peer, permissionAction = "", permissionError = "";
    /**
     * Dialogs shown through ownDialog(); each removes itself on dismiss, and onStop dismisses
     * whatever is still here.
     */
    private final Set<Dialog> ownedDialogs = new HashSet<>();
    private Dialog beautyPanel;
    private AlertDialog viewerOptions;
    private FrameLayout liveVideoArea, callVideo;
    private NativeLiveStage liveStage;
    /**
     * connectedAt is the elapsedRealtime at which media was first received in the current room, or
     * -1 until then; group is 0 for a one-to-one call.
     */
    private long group, connectedAt = -1;
    /**
     * Bumped whenever renderers are torn down, so first-frame callbacks from renderers of an older
     * generation are ignored.
     */
    private int rendererGeneration;
    /**
     * Room key that connectedAt belongs to; an empty string means no room has been seen.
     */
    private String timerRoom = "";
    private final Handler callClock = new Handler(Looper.getMainLooper());
    /**
     * Stops rescheduling once the page loses its session, its status view is gone after
     * onDestroyView, or it is no longer resumed; onResume posts it again.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (!ownerCurrent() || status == null) {
                return;
            }
            updateCallStatus();
            if (isResumed()) {
                callClock.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Live mode shows the raw controller state. Otherwise it tracks when media first arrived, e.g.
     * connectedAt 10000 and now 75000, and passes both times with the state, media evidence,
     * transport states and room presence to CallStatusPresentation.callStatus.
     */
    private void updateCallStatus() {
        if (status == null || rtc == null) {
            return;
        }
        if (mode.equals("live")) {
            status.setText(rtc.state());
            return;
        }
        JSONObject room = rtc.room();
        String keyRoom = roomKey(room);
        // A different room, or the same id with a new epoch, restarts the timer so a new call does
        // not inherit the old connect time; losing the room gives key "" and also resets it.
        if (!keyRoom.equals(timerRoom)) {
            timerRoom = keyRoom;
            connectedAt = -1;
        }
        // Set only once per room: later ticks keep the first moment media evidence showed received
        // media.
        if (room != null && connectedAt < 0
                && CallStatusPresentation.receivedMedia(rtc.mediaEvidence())) {
            connectedAt = SystemClock.elapsedRealtime();
        }
        status.setText(CallStatusPresentation.callStatus(rtc.state(), rtc.mediaEvidence(),
                rtc.transportStates(), connectedAt, SystemClock.elapsedRealtime(), room != null));
    }
    /**
     * Remote renderers keyed by member uid; the local preview is held separately in localPreview.
     */
    private final Map<String, SurfaceViewRenderer> renderers = new HashMap<>();
    /**
     * EGL context the current renderers were initialised with, compared by identity in changed();
     * null means no renderers exist.
     */
    private EglBase.Context initialized;
    private SurfaceViewRenderer localPreview;
    /**
     * Session captured when the view is created; ownerCurrent() compares it with the current
     * session so that, after a session switch, pending callbacks and dialogs on this page do
     * nothing.
     */
    private SessionManager.Capture pageOwner;
    /**
     * Action whose permissions were granted while the page was not resumed; onResume runs it if
     * its scope is still current.
     */
    private String grantedMediaAction = "";
    /**
     * Room snapshots taken when the granted action or the permission dialog was created; they stop
     * stale results from acting on a different room.
     */
    private DialogScope grantedMediaDialog, permissionDialog;

    /**
     * The invited list is copied into an ArrayList for the Bundle and read back by perform() when
     * a call is started.
     */
    public static RtcCallFragment create(String mode, String peer, long group, List<String> invited) {
        RtcCallFragment page = new RtcCallFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        args.putString("peer", peer);
        args.putLong("group", group);
        args.putStringArrayList("invited", new ArrayList<>(invited));
        page.setArguments(args);
        return page;
    }

    /**
     * A live page for the given group that starts as a viewer; receiveOnly() falls back to the
     * watching flag until a live room with an owner is known.
     */
    public static RtcCallFragment watching(long group) {
        RtcCallFragment page = create("live", "", group, Collections.<String>emptyList());
        page.getArguments().putBoolean("watching", true);
        return page;
    }

    /**
     * Mode, peer and group start empty and are filled from rtc.incomingRoom() in onCreateView.
     */
    public static RtcCallFragment incomingPage() {
        RtcCallFragment page = create("", "", 0, Collections.<String>emptyList());
        page.getArguments().putBoolean("incoming", true);
        return page;
    }

    /**
     * The session is captured first, so ownerCurrent() works for every callback registered while
     * the view is being built.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        pageOwner = host().runtime().sessions.capture();
        ui = new Ui(getActivity());
        rtc = host().runtime().rtc;
        mode = getArguments().getString("mode", "");
        peer = getArguments().getString("peer", "");
        group = getArguments().getLong("group");
        incoming = getArguments().getBoolean("incoming");
        // A pending invitation overrides the mode, peer and group passed in the arguments.
        if (incoming && rtc.incomingRoom() != null) {
            JSONObject invite = rtc.incomingRoom();
            mode = invite.optString("mode", mode);
            peer = invite.optString("owner_uid", peer);
            group = invite.optLong("group_id", group);
        }
        body = ui.col();
        body.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(16));
        body.setBackgroundColor(0xFF111111);
        LinearLayout header = ui.row();
        TextView back = ui.icon("left", 23, 0xFFD6D6D6);
        back.setContentDescription("返回聊天");
        header.addView(back, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
        // While a call is active, back asks for confirmation and leaves the page after ending;
        // otherwise it just goes back.
        back.setOnClickListener(v -> {
            if (rtc.active()) {
                leave(true);
            }
            else {
                getActivity().onBackPressed();
            }
        });
        // Initial title only; refreshActions() replaces it with the title for the current room and
        // invitation state.
        heading = ui.text(incoming ? "实时来电" : (mode.equals("audio") ? "实时语音" : mode.equals("live") ? "群内直播" : "实时视频"), 18, 0xFFD6D6D6, true);
        heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        TextView safetyMenu = ui.icon("more-filled", 23, 0xFFD6D6D6);
        safetyMenu.setContentDescription("实时媒体选项");
        header.addView(safetyMenu, new LinearLayout.LayoutParams(ui.d(44), ui.d(48)));
        safetyMenu.setOnClickListener(v -> options());
        ui.add(body, header, 48);
        LinearLayout working = ui.col();
        avatar = ui.col();
        avatar.setGravity(Gravity.CENTER);
        ui.gap(avatar, 72);
        PublicAvatarView initialAvatar = new PublicAvatarView(getActivity(), ui, 48);
        LinearLayout.LayoutParams initialAvatarLayout = new LinearLayout.LayoutParams(ui.d(96), ui.d(96));
        initialAvatarLayout.gravity = Gravity.CENTER;
        avatar.addView(initialAvatar, initialAvatarLayout);
        // The profile is fetched only for a positive decimal id of 1 to 19 digits without a
        // leading zero: "42" qualifies, while "042" and "" do not.
        if (peer.matches("[1-9][0-9]{0,18}")) {
            host().runtime().dashboard.post("api_app.php", "get_user_profile_by_uid", Collections.singletonMap("target_user_id", peer), result -> {
                // The response can arrive after the session changed or the page was removed, so it
                // is dropped unless the captured owner is still current and the request succeeded
                // with data.
                if (!ownerCurrent() || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    return;
                }
                // The profile may be nested under "user" or sit at the top level of the response.
                JSONObject user = result.data.optJSONObject("user");
                if (user == null) {
                    user = result.data;
                }
                // Applied only when the returned id matches the peer, so a response for another
                // user changes nothing.
                if (peer.equals(user.optString("id"))) {
                    initialAvatar.loadPersonDefault(host().runtime().api.socketClient(), user.optString("avatar"), this::ownerCurrent);
                    // A JSON null counts as absent, so it never shows as the text "null".
                    String name = !user.isNull("display_name") ? user.optString("display_name")
                            : !user.isNull("nickname") ? user.optString("nickname")
                            : user.isNull("name") ? "" : user.optString("name");
                    // identity is null after onDestroyView, and a blank name keeps the fallback
                    // label.
                    if (identity != null && !name.trim().isEmpty()) {
                        identity.setText(name);
                    }
                }
            });
        }
        ui.gap(avatar, 24);
        // A display_name set through named() wins; otherwise the label depends on whether this is
        // a group call, an unknown inviter, or a known peer shown by uid.
        identity = ui.text(getArguments().getString("display_name", group > 0 ? "当前群实时通话" : (peer.isEmpty() ? "实时邀请" : "UID " + peer)), 22, 0xFFD6D6D6, true);
        identity.setGravity(Gravity.CENTER);
        ui.add(avatar, identity, -2);
        ui.gap(avatar, 30);
        ui.add(working, avatar, -2);
        // Seeded from the controller's current state and error; changed() keeps both up to date.
        status = ui.status(working, rtc.state());
        status.setGravity(Gravity.CENTER);
        error = ui.status(working, rtc.error());
        error.setGravity(Gravity.CENTER);
        videoArea = ui.col();
        ui.add(working, videoArea, -2);
        ScrollView scroll = ui.scroll(working);
        scroll.setBackgroundColor(0xFF111111);
        // Height 0 with weight 1 lets the scroll area take whatever space the header and controls
        // leave.
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout controls = ui.col();
        controls.setPadding(ui.d(14), ui.d(16), ui.d(14), ui.d(14));
        controls.setBackground(ui.bg(0xFF181818, 16, false));
        // Answers when the page opened for an invitation and starts a call otherwise, both through
        // the permission check.
        primary = ui.button(incoming ? "接听" : "发起", true, () -> permission(incoming ? "accept" : "start"));
        ui.add(controls, primary, 48);
        // Declines the invitation, then leaves the page only if it is still attached.
        decline = ui.button("拒绝接听", false, () -> {
            rtc.declineIncoming();
            if (isAdded()) {
                getActivity().onBackPressed();
            }
        });
        LinearLayout.LayoutParams declineLayout = new LinearLayout.LayoutParams(-1, ui.d(48));
        declineLayout.topMargin = ui.d(10);
        controls.addView(decline, declineLayout);

        mediaActions = ui.col();
        LinearLayout muteRow = ui.row();
        // Toggles the local flag, pushes it to rtc and dims the button to half opacity while
        // muted.
        muteButton = ui.button("麦克风", false, () -> {
            muted = !muted;
            rtc.mute(muted);
            muteButton.setSelected(muted);
            muteButton.setAlpha(muted ? .5f : 1f);
            muteButton.setContentDescription(muted ? "取消静音" : "静音");
        });
        muteRow.addView(muteButton, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        // Same toggle pattern for the loudspeaker, dimmed to 0.6 while the earpiece is used.
        speakerButton = ui.button("扬声器", false, () -> {
            speaker = !speaker;
            rtc.speaker(speaker);
            speakerButton.setSelected(speaker);
            speakerButton.setAlpha(speaker ? 1f : .6f);
            speakerButton.setContentDescription(speaker ? "切换听筒" : "打开扬声器");
        });
        LinearLayout.LayoutParams speakerLayout = new LinearLayout.LayoutParams(0, ui.d(48), 1);
        speakerLayout.leftMargin = ui.d(10);
        muteRow.addView(speakerButton, speakerLayout);
        ui.add(mediaActions, muteRow, 48);
        ui.gap(mediaActions, 12);
        // leave() ends the call and exits the page for calls, but keeps the page open in live
        // mode.
        leaveButton = ui.button("结束或离开", true, this::leave);
        ui.add(mediaActions, leaveButton, 48);
        ui.add(controls, mediaActions, -2);
        ui.gap(controls, 12);
        privacy = ui.text("画面与声音仅在本人允许并接听后传送。", 12, 0xFF909090, false);
        privacy.setGravity(Gravity.CENTER);
        ui.add(controls, privacy, -2);
        ui.add(body, controls, -2);
        // Calls get the icon layout; in live mode the plain buttons are handed to NativeLiveStage
        // instead.
        if (!mode.equals("live")) {
            nativeControls(controls, muteRow);
        }
        // Visibilities are set before the live stage takes over the views, so it starts from the
        // current state.
        refreshActions();
        // In live mode the stage, not body, is returned as the root view; body's views are passed
        // into it.
        if (mode.equals("live")) {
            liveStage = new NativeLiveStage(getActivity(), heading, status, error, avatar, primary, decline,
                    mediaActions, privacy, () -> {
                        if (rtc.active()) {
                            leave(true);
                        } else {
                            getActivity().onBackPressed();
                        }
                    }, this::options);
            // A non-null liveVideoArea makes renderer() place every video view inside the stage.
            liveVideoArea = liveStage.video;
            liveStage.bind(host(), rtc, this::ownerCurrent);
            return liveStage;
        }
        return body;
    }

    /**
     * Wraps a button as a 54dp round icon with a label underneath, inside a centred column.
     */
    private LinearLayout control(Button button, String icon, String text) {
        MessagingStyle.iconButton(ui, button, icon, text);
        button.setBackground(ui.bg(0xFF242424, 30, false));
        LinearLayout box = ui.col();
        box.setGravity(Gravity.CENTER);
        box.addView(button, new LinearLayout.LayoutParams(ui.d(54), ui.d(54)));
        TextView label = ui.text(text, 12, 0xFFD6D6D6, false);
        label.setGravity(Gravity.CENTER);
        ui.add(box, label, 28);
        return box;
    }

    /**
     * Rebuilds the mute row as four equal 84dp cells. The camera and flip controls are created
     * only here, so they stay null on live pages, which refreshActions() checks before using them.
     */
    private void nativeControls(LinearLayout controls, LinearLayout muteRow) {
        muteRow.removeAllViews();
        muteRow.setGravity(Gravity.CENTER);
        muteRow.addView(control(muteButton, "mic", "静音"), new LinearLayout.LayoutParams(0, ui.d(84), 1));
        muteRow.addView(control(speakerButton, "sound", "扬声器"), new LinearLayout.LayoutParams(0, ui.d(84), 1));
        // The click lambda reads cameraControl, which is assigned from this same call; it is set
        // before any click can happen.
        cameraControl = control(ui.button("", false, () -> {
            camera = !camera; rtc.camera(camera); cameraControl.setAlpha(camera ? 1f : .45f);
            cameraControl.setContentDescription(camera ? "关闭摄像头" : "打开摄像头");
        }), "videocam", "摄像头");
        muteRow.addView(cameraControl, new LinearLayout.LayoutParams(0, ui.d(84), 1));
        flipControl = control(ui.button("", false, () -> rtc.flip()), "refreshempty", "切换镜头");
        muteRow.addView(flipControl, new LinearLayout.LayoutParams(0, ui.d(84), 1));
        muteRow.getLayoutParams().height = ui.d(84);
        MessagingStyle.iconButton(ui, leaveButton, "phone-filled", "挂断");
        leaveButton.setTextColor(0xFFFFFFFF);
        leaveButton.setBackground(ui.bg(0xFFD7433D, 36, false));
        LinearLayout.LayoutParams hang = new LinearLayout.LayoutParams(ui.d(72), ui.d(72));
        hang.gravity = Gravity.CENTER_HORIZONTAL;
        leaveButton.setLayoutParams(hang);
        // The answer and decline buttons are removed from their current parent first, because a
        // view can have only one parent before it is added to the new row.
        NativeLiveStage.detach(primary);
        NativeLiveStage.detach(decline);
        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER);
        MessagingStyle.iconButton(ui, primary, "phone-filled", incoming ? "接听" : "呼叫");
        primary.setTextColor(0xFFFFFFFF);
        primary.setBackground(ui.bg(incoming ? 0xFF00C96B : 0xFFFF6A00, 36, false));
        MessagingStyle.iconButton(ui, decline, "phone-filled", "拒绝");
        decline.setTextColor(0xFFFFFFFF);
        decline.setBackground(ui.bg(0xFFD7433D, 36, false));
        actions.addView(decline, new LinearLayout.LayoutParams(ui.d(72), ui.d(72)));
        // The spacer appears only for incoming calls, separating the decline and answer buttons.
        if (incoming) {
            actions.addView(new View(getActivity()), new LinearLayout.LayoutParams(ui.d(64), 1));
        }
        actions.addView(primary, new LinearLayout.LayoutParams(ui.d(72), ui.d(72)));
        // Index 0 puts the call buttons above the media actions inside the controls panel.
        controls.addView(actions, 0, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * onCreateView reads display_name once, so this takes effect only when called before the view
     * is created.
     */
    public RtcCallFragment named(String name) {
        getArguments().putString("display_name", name);
        return this;
    }

    /**
     * Adopts the mode of the active or invited room when it is audio, video or live, so a page
     * opened by invitation switches to the room's real mode.
     */
    private void refreshActions() {
        JSONObject knownRoom = rtc.room() != null ? rtc.room() : rtc.incomingRoom();
        if (knownRoom != null && Arrays.asList("audio", "video", "live").contains(knownRoom.optString("mode"))) {
            mode = knownRoom.optString("mode");
        }
        boolean inviting = rtc.incomingRoom() != null;
        // ready means a room exists or a call is active with no invitation. An outgoing page
        // before start has ready, spectator and incoming all false, so the primary button is shown
        // and enabled; an incoming page whose invitation vanished hides it.
        boolean ready = rtc.room() != null || (rtc.active() && !inviting);
        boolean spectator = getArguments().getBoolean("watching");
        boolean watchingTransaction = receiveOnly();
        heading.setText(watchingTransaction ? "观看直播" : RtcMediaPresentation.title(inviting, mode));
        muteButton.setVisibility(watchingTransaction ? View.GONE : View.VISIBLE);
        leaveButton.setContentDescription(watchingTransaction ? "退出观看" : "挂断");
        privacy.setText(watchingTransaction ? "观看不会打开你的麦克风或相机。" : "画面与声音仅在本人允许并接听后传送。");
        // The privacy note is hidden only once the call is ready and no error text is shown.
        privacy.setVisibility(ready && error.length() == 0 ? View.GONE : View.VISIBLE);
        primary.setVisibility(ready || spectator || incoming && !inviting ? View.GONE : View.VISIBLE);
        primary.setEnabled(!ready);
        decline.setVisibility(inviting ? View.VISIBLE : View.GONE);
        mediaActions.setVisibility(ready ? View.VISIBLE : View.GONE);
        // Camera and flip controls only apply to video calls.
        if (cameraControl != null) {
            cameraControl.setVisibility(mode.equals("video") ? View.VISIBLE : View.GONE);
        }
        if (flipControl != null) {
            flipControl.setVisibility(mode.equals("video") ? View.VISIBLE : View.GONE);
        }
        // The avatar stays visible until video renderers exist, and always in audio mode.
        avatar.setVisibility(initialized == null || mode.equals("audio") ? View.VISIBLE : View.GONE);
    }

    // In a live room, everyone except the owner only receives; otherwise the "watching" argument decides.
    private boolean receiveOnly() {
        // Prefers the active room over a pending invitation.
        JSONObject invitedLive = rtc.room() != null ? rtc.room() : rtc.incomingRoom();
        SessionManager.Capture session = host().runtime().sessions.capture();
        if (invitedLive != null && "live".equals(invitedLive.optString("mode")) && session != null) {
            // Once a live room is known, ownership decides and the watching argument is ignored.
            return !session.stamp.uid.equals(invitedLive.optString("owner_uid"));
        }
        return getArguments().getBoolean("watching");
    }

    // Identifies a room by its id and epoch.
    private String roomKey(JSONObject invitation) {
        return invitation == null ? "" : invitation.optString("id") + ":" + invitation.optString("epoch");
    }

    // Shows the dialog and tracks it so it can be dismissed when the page stops.
    private AlertDialog ownDialog(AlertDialog dialog) {
        ownedDialogs.add(dialog);
        // The dismiss listener keeps the set limited to showing dialogs; onStop iterates over a
        // copy because this listener changes the set.
        dialog.setOnDismissListener(ignored -> ownedDialogs.remove(dialog));
        dialog.show();
        return dialog;
    }

    /**
     * Calls exit the page after ending; live pages stay open.
     */
    private void leave() {
        leave(!mode.equals("live"));
    }

    /**
     * Requires a relay object in the active room. Viewers get a consent dialog for their own
     * forwarding, while the owner gets the policy dialog.
     */
    private void relayOptions() {
        if (!ownerCurrent() || !rtc.relaySupported()) {
            return;
        }
        DialogScope expected = new DialogScope();
        JSONObject relay = rtc.room().optJSONObject("relay");
        if (relay == null) {
            return;
        }
        if (receiveOnly()) {
            ownDialog(new AlertDialog.Builder(getActivity())
                    .setTitle("自愿转发主播画面")
                    .setMessage("仅转发本直播收到的主播音视频，不打开你的麦克风或相机。会使用额外网络流量，最多向两位观众转发五分钟；可随时停止，主播还需安排连接。")
                    .setPositiveButton("本人自愿转发", (d, w) -> {
                        // Each button re-checks the scope, so a press after a room change or pause
                        // does nothing.
                        if (expected.current()) {
                            rtc.relayConsent(true);
                        }
                    })
                    .setNeutralButton("停止本人转发", (d, w) -> {
                        if (expected.current()) {
                            rtc.relayConsent(false);
                        }
                    })
                    .setNegativeButton("取消", null).create());
            return;
        }
        // The positive button flips the current policy, so its label depends on whether forwarding
        // is allowed now.
        boolean allowed = relay.optBoolean("enabled");
        ownDialog(new AlertDialog.Builder(getActivity())
                .setTitle("观众转发安排")
                .setMessage("当前：" + (allowed ? "允许自愿观众转发" : "未允许观众转发")
                        + "。仅限原房间成员，最多两跳、每位转发者两位下游，有效期最多五分钟。")
                .setPositiveButton(allowed ? "停止全部转发" : "允许观众自愿转发", (d, w) -> {
                    if (expected.current()) {
                        rtc.relayPolicy(!allowed);
                    }
                })
                .setNeutralButton("安排已自愿观众", (d, w) -> {
                    if (expected.current()) {
                        chooseRelay(expected);
                    }
                })
                .setNegativeButton("取消", null).create());
    }

    /**
     * Two-step picker: first a consenting viewer as the relay, then a downstream member, ending in
     * rtc.relayAttach().
     */
    private void chooseRelay(DialogScope expected) {
        JSONObject room = rtc.room();
        JSONObject relay = room == null ? null : room.optJSONObject("relay");
        if (relay == null || !relay.optBoolean("enabled")) {
            host().notice("尚未允许转发", "请先由主播明确允许，再由观众本人自愿选择。");
            return;
        }
        JSONArray consents = relay.optJSONArray("consents");
        java.util.List<String> availableRelays = new java.util.ArrayList<>();
        if (consents != null) {
            for (int index = 0; index < consents.length(); index += 1) {
                JSONObject consent = consents.optJSONObject(index);
                // A consent counts only if it expires strictly after the room's server_time from
                // the same payload: expires_at 1000 with server_time 1000 is excluded.
                if (consent != null && consent.optLong("expires_at") > relay.optLong("server_time")) {
                    availableRelays.add(consent.optString("uid"));
                }
            }
        }
        if (availableRelays.isEmpty()) {
            host().notice("暂无自愿转发者", "观众可在观看选项中自愿转发，普通观看不会发送媒体。");
            return;
        }
        // The labels follow availableRelays by index, so which maps straight back to a uid.
        String[] labels = availableRelays.stream().map(uid -> "UID " + uid).toArray(String[]::new);
        ownDialog(new AlertDialog.Builder(getActivity())
                .setTitle("选择自愿转发者")
                .setItems(labels, (d, which) -> {
                    if (!expected.current()) {
                        return;
                    }
                    String relayUid = availableRelays.get(which);
                    java.util.List<String> downstreams = new java.util.ArrayList<>();
                    // Downstream candidates are all room members except the chosen relay and the
                    // owner.
                    JSONArray members = rtc.room().optJSONArray("members");
                    if (members != null) {
                        for (int memberIndex = 0; memberIndex < members.length(); memberIndex += 1) {
                            JSONObject member = members.optJSONObject(memberIndex);
                            if (member != null && !member.optString("uid").equals(relayUid)
                                    && !member.optString("uid").equals(rtc.room().optString("owner_uid"))) {
                                downstreams.add(member.optString("uid"));
                            }
                        }
                    }
                    if (downstreams.isEmpty()) {
                        host().notice("暂无下游观众", "需要另一位原房间观众；没有创建身份或增加群成员。");
                        return;
                    }
                    String[] downstreamLabels = downstreams.stream().map(uid -> "UID " + uid).toArray(String[]::new);
                    ownDialog(new AlertDialog.Builder(getActivity())
                            .setTitle("选择接收转发的观众")
                            .setItems(downstreamLabels, (ignored, index) -> {
                                if (expected.current()) {
                                    rtc.relayAttach(relayUid, downstreams.get(index));
                                }
                            }).create());
                }).create());
    }

    /**
     * The first dialog shows the current policy and evidence; its positive button opens the list
     * of connection actions.
     */
    private void connectionOptions() {
        if (!ownerCurrent()) {
            return;
        }
        DialogScope expected = new DialogScope();
        String policy = rtc.transportPolicy().equals("relay") ? "仅TURN中继" : "自动（可直连或TURN）";
        ownDialog(new AlertDialog.Builder(getActivity()).setTitle("连接方式")
                .setMessage("当前策略：" + policy + "\n" + rtc.transportEvidence()
                        + "\n切换只调整原房间媒体连接，不代表已经恢复或已经中继。")
                .setPositiveButton("选择连接方式", (dialogChoice, which) -> {
                    if (!expected.current()) {
                        return;
                    }
                    ownDialog(new AlertDialog.Builder(getActivity()).setTitle("调整原房间连接")
                            .setItems(new String[] {"自动（可直连或TURN）", "仅TURN中继", "恢复原媒体连接",
                                    "核验实际线路"}, (pick, index) -> {
                                if (!expected.current()) {
                                    return;
                                }
                                // Item order: 0 allows all transports, 1 forces relay, 2 recovers
                                // media, and anything else inspects the route.
                                if (index == 0) {
                                    rtc.transport("all");
                                } else if (index == 1) {
                                    rtc.transport("relay");
                                } else if (index == 2) {
                                    rtc.recoverMedia();
                                } else {
                                    rtc.inspect();
                                }
                            }).create());
                })
                .setNegativeButton("取消", null).create());
    }

    /**
     * Asks for confirmation; the confirmed path ends the session through rtc.end() and pops the
     * page only when exitCall is true and the page is still attached.
     */
    private void leave(boolean exitCall) {
        if (!ownerCurrent()) {
            return;
        }
        boolean spectator = receiveOnly();
        DialogScope expected = new DialogScope();
        ownDialog(new AlertDialog.Builder(getActivity())
                .setMessage(spectator ? "退出当前直播观看？" : "结束本机实时音视频？文字聊天记录不受影响。")
                .setNegativeButton(spectator ? "继续观看" : "继续", null)
                .setPositiveButton(spectator ? "退出" : "结束", (d, w) -> {
                    if (!expected.current()) {
                        return;
                    }
                    rtc.end();
                    if (exitCall && isAdded()) {
                        getActivity().onBackPressed();
                    }
                }).create());
    }

    /**
     * Labels and actions are parallel lists built together, so entries that are added
     * conditionally keep which pointing at the right runnable.
     */
    private void callOptions() {
        DialogScope expected = new DialogScope();
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        labels.add(speaker ? "使用听筒" : "使用扬声器");
        actions.add(() -> {
            speaker = !speaker;
            rtc.speaker(speaker);
            speakerButton.setAlpha(speaker ? 1f : .6f);
        });
        if (rtc.active()) {
            labels.add("重新连接");
            // Takes a snapshot before recovering media.
            actions.add(() -> {
                rtc.snapshot();
                rtc.recoverMedia();
            });
            labels.add("挂断通话");
            actions.add(this::leave);
        }
        // Captured when the menu is built; the query uses the first pending id.
        java.util.List<String> pendingCreates = rtc.pendingCreates();
        if (!pendingCreates.isEmpty()) {
            labels.add("查询上次呼叫");
            actions.add(() -> ownDialog(new AlertDialog.Builder(getActivity()).setTitle("上次呼叫尚未确认")
                    .setMessage("查询已有呼叫的结果，避免重复拨打。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("查询", (retryDialog, which) -> {
                        if (expected.current()) {
                            rtc.retryOriginalCreate(pendingCreates.get(0));
                        }
                    }).create()));
        }
        ownDialog(new AlertDialog.Builder(getActivity()).setTitle("通话设置")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (expected.current()) {
                        actions.get(which).run();
                    }
                }).create());
    }

    /**
     * Non-live pages get the call menu; live viewers get the viewer menu; the live owner gets the
     * full options list.
     */
    private void options() {
        if (!ownerCurrent()) {
            return;
        }
        if (!mode.equals("live")) {
            callOptions();
            return;
        }
        DialogScope expected = new DialogScope();
        if (receiveOnly()) {
            viewerOptions = ownDialog(new AlertDialog.Builder(getActivity()).setTitle("观看选项")
                    .setItems(new String[] {speaker ? "切换听筒" : "切换扬声器", "核验接收数据",
                            "核对直播间", "连接方式与恢复", "自愿转发主播画面", "退出观看"}, (dialogChoice, which) -> {
                        if (!expected.current()) {
                            return;
                        }
                        if (which == 0) {
                            speaker = !speaker;
                            rtc.speaker(speaker);
                            speakerButton.setSelected(speaker);
                            speakerButton.setAlpha(speaker ? 1f : .6f);
                        } else if (which == 1) {
                            rtc.inspect();
                        } else if (which == 2) {
                            rtc.snapshot();
                        } else if (which == 3) {
                            connectionOptions();
                        } else if (which == 4) {
                            relayOptions();
                        } else {
                            leave();
                        }
                    }).create());
            return;
        }
        // Live item order: 0 sound, 1 camera, 2 room snapshot, 3 pending calls, 4 rejoin, 5
        // beauty, 6 connection, 7 relay; the list without live items puts connection at 5.
        String[] labels = mode.equals("live")
                ? new String[] {"声音与设备", "相机与画面", "核对原房间", "查询未确认呼叫", "本人重新加入", "本地美颜", "连接方式与恢复", "观众转发安排"}
                : new String[] {"声音与设备", "相机与画面", "核对原房间", "查询未确认呼叫", "本人重新加入", "连接方式与恢复"};
        ownDialog(new AlertDialog.Builder(getActivity()).setTitle("通话选项").setItems(labels, (d, which) -> {
            if (!expected.current()) {
                return;
            }
            if (mode.equals("live") && which == 7) {
                relayOptions();
                return;
            }
            // Connection options sit at index 6 in the live list and at 5 otherwise.
            if (which == (mode.equals("live") ? 6 : 5)) {
                connectionOptions();
                return;
            }
            if (which == 5 && mode.equals("live")) {
                beauty();
                return;
            }
            if (which == 0) {
                ownDialog(new AlertDialog.Builder(getActivity()).setTitle("声音与设备")
                        .setItems(new String[] {muted ? "打开本人麦克风" : "静音本人麦克风",
                                speaker ? "切换听筒" : "切换扬声器", "核验接收数据"}, (choice, action) -> {
                            if (!expected.current()) {
                                return;
                            }
                            if (action == 0) {
                                muted = !muted;
                                rtc.mute(muted);
                                muteButton.setSelected(muted);
                                muteButton.setAlpha(muted ? .5f : 1f);
                            } else if (action == 1) {
                                speaker = !speaker;
                                rtc.speaker(speaker);
                                speakerButton.setSelected(speaker);
                                speakerButton.setAlpha(speaker ? 1f : .6f);
                            } else {
                                rtc.inspect();
                            }
                        }).create());
            } else if (which == 1) {
                ownDialog(new AlertDialog.Builder(getActivity()).setTitle("相机与画面")
                        .setItems(new String[] {camera ? "关闭本人相机" : "打开本人相机", "翻转前后相机"}, (choice, action) -> {
                            if (!expected.current()) {
                                return;
                            }
                            if (action == 0) {
                                camera = !camera;
                                rtc.camera(camera);
                            } else {
                                rtc.flip();
                            }
                        }).create());
            } else if (which == 2) {
                rtc.snapshot();
            } else if (which == 4) {
                // Rejoining goes through the permission check like starting or answering.
                permission("rejoin");
            } else {
                // Lets the user pick a pending call id to query its original result.
                java.util.List<String> pendingCreates = rtc.pendingCreates();
                // Index 3 falls through to here.
                if (pendingCreates.isEmpty()) {
                    host().notice("没有未确认呼叫", "本机未保留待核对的呼叫编号。");
                    return;
                }
                ownDialog(new AlertDialog.Builder(getActivity()).setTitle("原呼叫编号")
                        .setItems(pendingCreates.toArray(new String[0]), (choice, index) -> {
                            if (expected.current()) {
                                rtc.retryOriginalCreate(pendingCreates.get(index));
                            }
                        }).create());
            }
        }).create());
    }

    /**
     * Reports the live viewer as visible before observing and connecting; onStop undoes each of
     * these in reverse.
     */
    @Override public void onStart() {
        super.onStart();
        if (mode.equals("live") && group > 0) {
            rtc.liveViewerVisible(this, group, true);
        }
        rtc.observe(this);
        rtc.connect();
    }

    /**
     * Clearing pending callbacks first keeps a single clock loop running even after repeated
     * resumes.
     */
    @Override public void onResume() {
        super.onResume();
        // Refresh the call status once per second while resumed.
        callClock.removeCallbacksAndMessages(null);
        callClock.post(clockTick);
        // auto_start is posted to body so it runs after the current frame, and it re-checks
        // ownership, the resumed state and that no call is already active.
        if (!autoStartConsumed && getArguments().getBoolean("auto_start") && !incoming) {
            autoStartConsumed = true;
            body.post(() -> {
                if (ownerCurrent() && isResumed() && !rtc.active()) {
                    permission("start");
                }
            });
        }
        // Run an action whose permissions were granted while the page was not resumed.
        if (!grantedMediaAction.isEmpty()) {
            // Copied and cleared before running, so a deferred action runs at most once.
            String action = grantedMediaAction;
            DialogScope expected = grantedMediaDialog;
            grantedMediaAction = "";
            grantedMediaDialog = null;
            if (expected != null && expected.current()) {
                perform(action);
            }
        }
    }

    /**
     * True only while the view-creation session exists, the page is attached and that session is
     * still the runtime's current one.
     */
    private boolean ownerCurrent() {
        return pageOwner != null && isAdded() && host().runtime().sessions.current(pageOwner);
    }

    /**
     * Clears any earlier permission error, refuses while the controller is not verified, works out
     * which device permissions the action needs, and either asks for the missing ones or performs
     * the action at once.
     */
    private void permission(String action) {
        if (!ownerCurrent()) {
            return;
        }
        permissionError = "";
        if (!rtc.verified()) {
            host().notice("服务尚未接通", "实时语音视频仍在接入与验收，当前没有发起呼叫。");
            return;
        }
        // When answering, the invitation's mode decides whether the camera is needed.
        String nativeMode = incoming && rtc.incomingRoom() != null ? rtc.incomingRoom().optString("mode") : mode;
        java.util.List<String> required = new java.util.ArrayList<>();
        // Live viewers need no device permissions; everyone else needs the microphone, plus the camera unless audio-only.
        JSONObject room = incoming ? rtc.incomingRoom() : rtc.room();
        if (room == null || !room.optString("mode").equals("live")
                || pageOwner.stamp.uid.equals(room.optString("owner_uid"))) {
            required.add("android.permission.RECORD_AUDIO");
            if (!nativeMode.equals("audio")) {
                required.add("android.permission.CAMERA");
            }
        }
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String permission : required) {
            // Permissions are checked on the activity; anything not granted goes into the request.
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Stored for onRequestPermissionsResult together with a room snapshot.
            permissionAction = action;
            DialogScope expected = new DialogScope();
            permissionDialog = expected;
            ownDialog(new AlertDialog.Builder(getActivity()).setTitle("实时媒体权限")
                    .setMessage("麦克风用于传送本人声音，相机仅用于本人选择的视频或开播。允许后才会打开设备。")
                    .setNegativeButton("暂不允许", (d, w) -> {
                        if (!expected.current()) {
                            return;
                        }
                        permissionAction = "";
                        permissionDialog = null;
                        permissionError = "权限未允许，没有打开本机麦克风或相机。";
                        error.setText("权限未允许，没有打开本机麦克风或相机。");
                    })
                    .setPositiveButton("继续选择", (d, w) -> {
                        if (expected.current()) {
                            // Request code 347 is the only code onRequestPermissionsResult
                            // handles.
                            requestPermissions(missing.toArray(new String[0]), 347);
                        }
                    }).create());
            return;
        }
        perform(action);
    }

    /**
     * Anything other than accept or rejoin starts a new call with the current mode, peer, group
     * and invited list.
     */
    private void perform(String action) {
        if (action.equals("accept")) {
            rtc.acceptIncoming();
        } else if (action.equals("rejoin")) {
            rtc.rejoin();
        } else {
            rtc.start(mode, peer, group, getArguments().getStringArrayList("invited"));
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Ignores other request codes, a stale session and a destroyed view.
        if (code != 347 || !ownerCurrent() || error == null) {
            return;
        }
        String action = permissionAction;
        DialogScope expected = permissionDialog;
        permissionAction = "";
        permissionDialog = null;
        // Uses sameRoom() rather than current() because current() also requires the resumed state;
        // the non-resumed case is deferred below instead.
        if (expected == null || !expected.sameRoom()) {
            return;
        }
        // Requires a non-empty result array as long as the permission list, with every result
        // granted; an empty result counts as denied.
        boolean granted = results.length == permissions.length && results.length > 0;
        for (int result : results) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && !action.isEmpty()) {
            // If the page is not resumed, the action and its scope wait for onResume.
            if (isResumed()) {
                perform(action);
            } else {
                grantedMediaAction = action;
                grantedMediaDialog = expected;
            }
        } else {
            permissionError = "权限未允许，没有打开本机麦克风或相机。";
            error.setText("权限未允许，没有打开本机麦克风或相机。");
        }
    }

    /**
     * Runs on each controller change: a lost session releases video; otherwise it updates the
     * screen flag, status, error and actions, then syncs renderers with the EGL context and room.
     */
    @Override public void changed() {
        if (!isAdded() || status == null) {
            return;
        }
        if (!ownerCurrent()) {
            releaseVideo();
            return;
        }
        screenAwake(rtc.active());
        updateCallStatus();
        error.setText(permissionError.isEmpty() ? rtc.error() : permissionError);
        refreshActions();
        try {
            // A new EGL context (compared by identity) means every renderer is rebuilt against it;
            // an unchanged context only resyncs remote renderers.
            if (rtc.eglContext() != null && initialized != rtc.eglContext()) {
                releaseVideo();
                initialized = rtc.eglContext();
                JSONObject room = rtc.room();
                // A local preview is made only for calls or for the owner of a live room, and
                // never in audio mode.
                if (room != null && (!room.optString("mode").equals("live")
                        || pageOwner.stamp.uid.equals(room.optString("owner_uid"))) && !mode.equals("audio")) {
                    localPreview = renderer("本人画面");
                    rtc.localVideo(localPreview);
                }
                attachRemote();
            } else if (initialized != null && rtc.eglContext() != null) {
                attachRemote();
            }
            // Losing the context releases all renderers and clears initialized.
            if (rtc.eglContext() == null && initialized != null) {
                releaseVideo();
            }
            if (liveStage != null) {
                liveStage.update();
            }
        } catch (RuntimeException | LinkageError e) {
            // Video setup failed; drop all renderers and report the surface as unavailable.
            releaseVideo();
            rtc.videoSurfaceUnavailable();
        }
    }

    // Keeps the screen on while a call is active.
    private void screenAwake(boolean active) {
        // The window flag can only be changed while attached to an activity.
        if (getActivity() == null) {
            return;
        }
        if (active) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Creates a renderer bound to the current EGL context and places it in the live stage, the 1:1 call frame or the group list.
    private SurfaceViewRenderer renderer(String label) {
        // Uses the initialized context, so it must be called after changed() has set it.
        SurfaceViewRenderer view = new SurfaceViewRenderer(getActivity());
        Activity activeActivity = getActivity();
        // The generation and activity are captured now: the first-frame callback arrives off the
        // UI thread and is dropped if renderers were torn down since.
        int generation = rendererGeneration;
        try {
            view.init(initialized, new RendererCommon.RendererEvents() {
                @Override public void onFirstFrameRendered() {
                    activeActivity.runOnUiThread(() -> {
                        if (isAdded() && ownerCurrent() && generation == rendererGeneration
                                && liveStage != null) {
                            liveStage.videoFrameSeen();
                        }
                    });
                }

                @Override public void onFrameResolutionChanged(int width, int height, int rotation) {
                }
            });
        } catch (RuntimeException | LinkageError e) {
            releaseRenderer(view);
            throw e;
        }
        // Live video fills and crops; call video fits inside the frame.
        view.setScalingType(mode.equals("live") ? RendererCommon.ScalingType.SCALE_ASPECT_FILL
                : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        view.setContentDescription(label);
        boolean localRenderer = label.equals("本人画面");
        // Only the local preview is mirrored.
        view.setMirror(localRenderer);
        // On live pages every renderer fills the stage area.
        if (liveVideoArea != null) {
            liveVideoArea.addView(view, new FrameLayout.LayoutParams(-1, -1));
            return view;
        }
        // group 0 is a one-to-one call.
        if (group == 0) {
            // One-to-one call: remote video fills the frame, local preview floats in the top end corner.
            if (callVideo == null) {
                callVideo = new FrameLayout(getActivity());
                callVideo.setBackground(ui.bg(0xFF111111, 16, false));
                callVideo.setClipToOutline(true);
                ui.add(videoArea,
                        callVideo,
                        420);
            }
            if (localRenderer) {
                FrameLayout.LayoutParams preview = new FrameLayout.LayoutParams(ui.d(96), ui.d(128),
                        Gravity.TOP | Gravity.END);
                preview.setMargins(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
                view.setZOrderMediaOverlay(true);
                callVideo.addView(view, preview);
            } else {
                // Index 0 keeps the remote video beneath the floating preview.
                callVideo.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
            }
            return view;
        }
        // Group call: local preview is small and last, remote videos are full width and first.
        boolean small = localRenderer && !mode.equals("live");
        int width = small ? ui.d(120) : -1;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ui.d(small ? 90 : 240));
        params.gravity = Gravity.END;
        params.topMargin = ui.d(8);
        if (localRenderer) {
            videoArea.addView(view, params);
        } else {
            videoArea.addView(view, 0, params);
        }
        return view;
    }

    /**
     * Brings the remote renderers in line with the room's members: one renderer per expected uid,
     * and any leftover is detached from rtc and released.
     */
    private void attachRemote() {
        JSONObject room = rtc.room();
        if (room == null) {
            return;
        }
        JSONArray members = room.optJSONArray("members");
        if (members == null) {
            return;
        }
        String viewer = pageOwner.stamp.uid;
        // A live viewer whose renderers no longer include the current source drops them all.
        if (room.optString("mode").equals("live") && !viewer.equals(room.optString("owner_uid")) && !renderers.isEmpty()
                && !renderers.containsKey(rtc.liveSourceUid())) {
            // Bumping the generation makes late first-frame callbacks from the dropped renderers
            // do nothing.
            rendererGeneration += 1;
            if (liveStage != null) {
                liveStage.clearVideo();
            }
            for (String uid : new java.util.ArrayList<>(renderers.keySet())) {
                rtc.remoteVideo(uid, null);
                SurfaceViewRenderer renderer = renderers.remove(uid);
                NativeLiveStage.detach(renderer);
                releaseRenderer(renderer);
            }
        }
        // Creates the local preview on demand under the same rule as changed(): not audio, and in
        // live rooms only for the owner.
        if (localPreview == null && !room.optString("mode").equals("audio")
                && (!room.optString("mode").equals("live") || viewer.equals(room.optString("owner_uid")))) {
            localPreview = renderer("本人画面");
            rtc.localVideo(localPreview);
        }
        Set<String> expected = new HashSet<>();
        for (int index = 0; index < members.length(); index += 1) {
            JSONObject member = members.optJSONObject(index);
            if (member == null) {
                continue;
            }
            String uid = member.optString("uid");
            // Skips the viewer's own uid; a live owner renders no remote members.
            if (uid.equals(viewer) || room.optString("mode").equals("live")
                    && viewer.equals(room.optString("owner_uid"))) {
                continue;
            }
            // Live viewers only render the current live source.
            if (room.optString("mode").equals("live") && !viewer.equals(room.optString("owner_uid"))
                    && !uid.equals(rtc.liveSourceUid())) {
                continue;
            }
            expected.add(uid);
            // Audio rooms still list members as expected but create no renderers.
            if (!renderers.containsKey(uid) && !room.optString("mode").equals("audio")) {
                SurfaceViewRenderer remote = renderer(room.optString("mode").equals("live") ? "主播实时画面（当前来源 UID " + uid + "）" : "UID " + uid + " 的实时画面");
                renderers.put(uid, remote);
                rtc.remoteVideo(uid, remote);
            }
        }
        // Iterates over a copy of the keys because entries are removed while looping.
        for (String uid : new java.util.ArrayList<>(renderers.keySet())) {
            if (!expected.contains(uid)) {
                rtc.remoteVideo(uid, null);
                SurfaceViewRenderer remote = renderers.remove(uid);
                releaseRenderer(remote);
                NativeLiveStage.detach(remote);
            }
        }
    }

    /**
     * The controller is about to stop media, so every renderer is released first.
     */
    @Override public void mediaStopping() {
        releaseVideo();
    }

    /**
     * Release failures are logged and swallowed, so teardown continues for the remaining
     * renderers.
     */
    private void releaseRenderer(SurfaceViewRenderer renderer) {
        if (renderer == null) {
            return;
        }
        try {
            renderer.release();
        } catch (RuntimeException ignored) {
            Log.w("MireTiaRTC", "Video renderer release failed");
        }
    }

    /**
     * Bumps the generation, unhooks all sinks from rtc before releasing the views, empties the
     * video containers and clears initialized, so the next changed() with a context rebuilds
     * everything.
     */
    private void releaseVideo() {
        rendererGeneration += 1;
        if (liveStage != null) {
            liveStage.clearVideo();
        }
        if (rtc != null) {
            rtc.localVideo(null);
            for (String uid : renderers.keySet()) {
                rtc.remoteVideo(uid, null);
            }
        }
        // Gathers remote renderers and the local preview into one set so each is released once.
        Set<SurfaceViewRenderer> old = new HashSet<>(renderers.values());
        if (localPreview != null) {
            old.add(localPreview);
        }
        renderers.clear();
        for (SurfaceViewRenderer renderer : old) {
            NativeLiveStage.detach(renderer);
            releaseRenderer(renderer);
        }
        if (videoArea != null) {
            videoArea.removeAllViews();
        }
        callVideo = null;
        if (liveVideoArea != null) {
            liveVideoArea.removeAllViews();
        }
        initialized = null;
        localPreview = null;
    }

    /**
     * Stops the clock and stage, cancels a pending start, forgets deferred permission work,
     * dismisses dialogs, then reports the viewer hidden, detaches from rtc and releases video.
     */
    @Override public void onStop() {
        callClock.removeCallbacksAndMessages(null);
        if (liveStage != null) {
            liveStage.pause();
        }
        rtc.cancelPendingStart();
        // Forget pending permission requests and deferred actions.
        permissionAction = "";
        permissionDialog = null;
        grantedMediaAction = "";
        grantedMediaDialog = null;
        // Iterates over a copy because each dismiss triggers the listener that removes it from the
        // set.
        for (Dialog dialog : new java.util.ArrayList<>(ownedDialogs)) {
            dialog.dismiss();
        }
        ownedDialogs.clear();
        // The beauty panel is not tracked through ownDialog(), so it is dismissed separately.
        if (beautyPanel != null) {
            beautyPanel.dismiss();
            beautyPanel = null;
        }
        if (viewerOptions != null) {
            viewerOptions.dismiss();
            viewerOptions = null;
        }
        screenAwake(false);
        if (mode.equals("live") && group > 0) {
            rtc.liveViewerVisible(this, group, false);
        }
        rtc.detach(this);
        releaseVideo();
        super.onStop();
    }

    /**
     * Nulling status, error and identity makes the clock, changed() and profile callbacks return
     * early once the view is gone.
     */
    @Override public void onDestroyView() {
        if (liveStage != null) {
            liveStage.close();
            liveStage = null;
        }
        screenAwake(false);
        if (liveVideoArea != null) {
            liveVideoArea = null;
        }
        status = null;
        error = null;
        identity = null;
        super.onDestroyView();
    }

    // Remembers the active and incoming room at creation so callbacks only act on the same rooms.
    private final class DialogScope {
        /**
         * Room keys captured at construction, for example "7:2"; an absent room is "".
         */
        final String active = roomKey(rtc.room());
        final String invitation = roomKey(rtc.incomingRoom());

        /**
         * Fails if the session changed or either room key differs: an active room that moved from
         * "7:2" to "7:3" counts as a different room.
         */
        boolean sameRoom() {
            return ownerCurrent() && active.equals(roomKey(rtc.room()))
                    && invitation.equals(roomKey(rtc.incomingRoom()));
        }

        /**
         * Also requires the page to be resumed, so dialog buttons pressed after a pause do
         * nothing.
         */
        boolean current() {
            return isResumed() && sameRoom();
        }
    }

    @Override public void incoming() {
    }

    /**
     * Package-level entry point that goes through the same guards as beauty().
     */
    void openLiveBeauty() {
        beauty();
    }

    /**
     * Only the owner of a live room may open it. The first callback previews settings and the
     * second saves them, each stamped with pageOwner and ignored once the scope is stale.
     */
    private void beauty() {
        if (!ownerCurrent() || receiveOnly() || !mode.equals("live")) {
            return;
        }
        DialogScope expected = new DialogScope();
        beautyPanel = NativeBeautyPanel.show(getActivity(), rtc.beautySettings(), settings -> {
            if (expected.current()) {
                rtc.previewBeauty(pageOwner, settings);
            }
        }, settings -> {
            if (expected.current()) {
                rtc.saveBeauty(pageOwner, settings);
            }
        });
    }
}
