/*
 * Opens a live room that belongs to a group. create checks the room JSON and stores it as a string
 * argument. onCreateView records the session that is current at that moment and builds the header,
 * status text and enter button. onResume posts openRoom once per instance, and the button can call
 * it again later. openRoom parses the room, checks that it is still active and that the session is
 * unchanged, then hands off to GroupLiveNavigation to offer the live chat.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveViewerFragment extends Fragment {
    private SessionManager.Capture owner;
    private TextView status;
    private boolean opened;

    public static LiveViewerFragment create(JSONObject room) {
        // A null room or a missing or non-positive group_id both give 0, which the next line
        // rejects, so room.toString() below never runs on null.
        long group = room == null ? 0 : room.optLong("group_id");
        if (group <= 0) throw new IllegalArgumentException("Original group required");
        LiveViewerFragment f = new LiveViewerFragment();
        Bundle b = new Bundle();
        b.putString("room", room.toString());
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        MainActivity a = (MainActivity) getActivity();
        // openRoom and the navigation check compare against this captured session, so a room
        // opened under one session is dropped once another session is current.
        owner = a.runtime().sessions.capture();
        Ui ui = new Ui(a);
        LinearLayout root = ui.col();
        ui.add(root, ui.pageHeader("群内直播", () -> getFragmentManager().popBackStack()), 48);
        status = ui.status(root, "正在打开直播…");
        ui.add(root, ui.button("进入直播", true, this::openRoom), 48);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume of this instance opens the room automatically; after that, the
        // button is the only way in.
        if (opened) return;
        opened = true;
        // Posting runs openRoom later on the main thread instead of inside onResume.
        getView().post(this::openRoom);
    }

    private void openRoom() {
        // Both the posted call and the button pass through here, so the fragment must be attached
        // and resumed and its view must have been built.
        if (!isAdded() || !isResumed() || status == null) return;
        MainActivity a = (MainActivity) getActivity();
        if (!a.runtime().sessions.current(owner)) return;
        try {
            // The "" default fails to parse, which leads to the same stale-room message as invalid
            // JSON.
            final JSONObject r = new JSONObject(getArguments().getString("room", ""));
            long g = r.optLong("group_id");
            if (!GroupLiveRooms.active(r, g)) { status.setText("直播信息已失效，请返回列表重新选择。"); return; }
            status.setText("请选择进入直播，或返回群内直播列表。");
            // The check is passed as a supplier, so GroupLiveNavigation evaluates attachment and
            // session when it calls it, not now.
            GroupLiveNavigation.available(a, () -> isAdded() && isResumed()
                    && a.runtime().sessions.current(owner), r,
                    "切换到这场直播？", () -> a.show(
                    ChatFragment.createLive(g, r, owner.stamp.uid), false));
        } catch (JSONException e) {
            status.setText("直播信息已失效，请返回列表重新选择。");
        }
    }
}
