/*
 * Builds the page shown just before a group live starts. It shows the group and the live type, and
 * adds a title field for video lives that are not merchant lives. begin checks in order: the media
 * service is ready, nothing is already active, the title is valid, and the permissions are
 * granted. Only then does it start the matching live, drop this page and stack the live stage.
 * When permissions are missing, begin asks for them and stops. The permission result calls begin
 * again, so every check runs a second time. Arguments carry group, audio and merchant; state and
 * title are cleared when the view goes.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.rtc.LiveRoomTitle;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The last step before a group live: names the room (video group lives only; voice and merchant
 * lives carry fixed titles), asks for the microphone and, for video, the camera, then starts the
 * live and hands over to the live stage.
 */
public final class LivePrepareFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult matches before acting on a result.
     */
    private static final int PERMISSION = 7352;
    private SessionManager.Capture owner;
    private TextView state;
    /**
     * Null for voice and merchant lives. begin validates a title only when this field exists.
     */
    private EditText title;

    /**
     * The two-argument form makes a non-merchant live.
     */
    static LivePrepareFragment create(long group, boolean audio) {
        return create(group, audio, false);
    }

    static LivePrepareFragment create(long group, boolean audio, boolean merchant) {
        LivePrepareFragment page = new LivePrepareFragment();
        Bundle args = new Bundle();
        args.putLong("group", group);
        args.putBoolean("audio", audio);
        args.putBoolean("merchant", merchant);
        page.setArguments(args);
        return page;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    /**
     * Requires state to be non-null. Once onDestroyView clears it, late clicks and permission
     * results are ignored.
     */
    private boolean current() { return isAdded() && state != null && owner != null && host().runtime().sessions.current(owner); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui ui = new Ui(getActivity());
        owner = host().runtime().sessions.capture();
        boolean audio = getArguments().getBoolean("audio"), merchant = getArguments().getBoolean("merchant");
        LinearLayout root = ui.col();
        root.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        ui.add(root, ui.pageHeader(merchant ? "开播带货" : "准备开播", () -> getFragmentManager().popBackStack()), 48);
        state = ui.status(root, "");
        LinearLayout card = ui.card();
        ui.add(card, ui.factRow("开播群", "群号 " + getArguments().getLong("group")), -2);
        ui.add(card, ui.factRow("方式", (merchant ? "商家" : "") + (audio ? "语音直播" : "视频直播")), -2);
        if (!audio && !merchant) {
            ui.gap(card, 10);
            title = ui.field("直播标题", false, false);
            title.setSingleLine(true);
            title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            // Prefilled, so a video live can start without typing a title.
            title.setText("群直播");
            ui.add(card, title, 48);
        }
        ui.add(root, card, -2);
        ui.gap(root, 12);
        ui.add(root, ui.text(audio ? "开播后群成员可以收听你的声音。" : "开播后群成员可以看到你的画面并听到你的声音。",
                13, 0xff909090, false), -2);
        ui.gap(root, 20);
        ui.add(root, ui.button("开始直播", true, this::begin), 48);
        return ui.scroll(root);
    }

    private void begin() {
        if (!current()) return;
        RtcSessionController rtc = host().runtime().rtc;
        // The cheap checks come before the permission prompt, so the prompt does not appear when
        // the live could not start anyway.
        if (!rtc.verified() || !rtc.controlReady()) { state.setText("实时媒体服务尚未接通，请稍后再试"); return; }
        if (rtc.active()) { state.setText("请先结束当前通话或直播"); return; }
        if (title != null) {
            // Called only for its check. Its message goes straight into the status line, and
            // startLive later gets the field's text as typed.
            try { LiveRoomTitle.normalize(title.getText().toString()); }
            catch (IllegalArgumentException invalid) { state.setText(invalid.getMessage()); return; }
        }
        List<String> missing = new ArrayList<>();
        // The microphone is always needed. The camera is added for any video live, merchant ones
        // included.
        List<String> needed = new ArrayList<>(Collections.singletonList(Manifest.permission.RECORD_AUDIO));
        if (!getArguments().getBoolean("audio")) needed.add(Manifest.permission.CAMERA);
        for (String permission : needed) {
            if (host().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Stops here. onRequestPermissionsResult calls begin again once everything is granted.
        if (!missing.isEmpty()) { requestPermissions(missing.toArray(new String[0]), PERMISSION); return; }
        long group = getArguments().getLong("group");
        boolean audio = getArguments().getBoolean("audio");
        // The merchant flag is checked first and passes audio along. Otherwise audio picks the
        // voice live, and only the video path reads title.
        if (getArguments().getBoolean("merchant")) rtc.startMerchantLive(group, audio);
        else if (audio) rtc.startAudioLive(group);
        else rtc.startLive(group, title.getText().toString());
        // This page leaves the back stack; the live stage shows progress and any start error.
        getFragmentManager().popBackStack();
        // The pop is queued before this transaction, so the stage replaces this page. Back from
        // the stage skips the preparation step.
        host().show(RtcCallFragment.create("live", "", group, Collections.<String>emptyList()), true);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != PERMISSION || !current()) return;
        // Needs matching, non-empty arrays, so a cancelled request with empty results counts as
        // refusal. For example, results GRANTED and DENIED for microphone and camera leave granted
        // false.
        boolean granted = results.length == permissions.length && results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) begin();
        else state.setText("权限未允许，没有打开本机麦克风或相机。");
    }

    @Override public void onDestroyView() {
        // Nulling state makes current() false for any callback that runs after the view is gone.
        state = null;
        title = null;
        super.onDestroyView();
    }
}
