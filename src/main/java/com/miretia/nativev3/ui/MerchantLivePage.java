/*
 * Shows one merchant public live room passed as JSON in the arguments. onCreateView parses the
 * room and builds a header with an empty content column; each onStart rebuilds that column,
 * checking the room is active and merchant_public before adding a GroupLivePanel fixed to it and a
 * button leading to the live console for the room owner or to the owner's shop for anyone else.
 * onStop closes the panel, so every start creates a fresh one.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantLivePage extends Fragment {
    private MainActivity host; private Ui ui; private SessionManager.Capture owner; private JSONObject room;
    private LinearLayout content; private GroupLivePanel panel;
    static MerchantLivePage create(JSONObject room) {
        // The room travels as a JSON string, so the page works on its own parsed copy.
        MerchantLivePage page = new MerchantLivePage(); Bundle arguments = new Bundle(); arguments.putString("room", room.toString());
        page.setArguments(arguments); return page;
    }
    private boolean current() {
        return isAdded() && content != null && owner != null && host.runtime().sessions.current(owner);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (MainActivity) getActivity(); ui = new Ui(host); owner = host.runtime().sessions.capture();
        // A missing or unparseable room leaves null, which onStart reports as an ended live.
        try { room = new JSONObject(getArguments().getString("room", "")); }
        catch (JSONException ignored) { room = null; }
        LinearLayout root = ui.col(); root.setBackgroundColor(Ui.BG);
        ui.add(root, ui.pageHeader("商家直播", () -> getFragmentManager().popBackStack()), 52);
        content = ui.col(); ui.add(root, content, -2); return root;
    }
    @Override public void onStart() {
        super.onStart();
        if (!current()) return;
        // Without a room the group id falls back to 0.
        content.removeAllViews(); long groupId = room == null ? 0 : room.optLong("group_id");
        if (!GroupLiveRooms.active(room, groupId) || !Boolean.TRUE.equals(room.opt("merchant_public"))) {
            ui.status(content, "该直播已结束或暂不可进入。"); return;
        }
        panel = new GroupLivePanel(host, ui, groupId, this::current); panel.setExactPublicRoom(room);
        ui.add(content, panel, -2); ui.gap(content, 12);
        // This local shadows the host field, hence this.host below.
        boolean host = owner.stamp.uid.equals(room.optString("owner_uid"));
        ui.add(content, ui.button(host ? "打开直播控制台" : "查看主播店铺", false, () -> {
            if (!current() || !isResumed()) return;
            if (host) this.host.openDetail("live-console", LiveConsolePage.scope(groupId));
            else this.host.openDetail("merchant-public-shop", MerchantDirectoryPage.shop(room.optString("owner_uid")));
        }), 48);
        panel.start(); panel.selectRoom(room);
    }
    @Override public void onStop() { if (panel != null) { panel.close(); panel = null; } super.onStop(); }
    /**
     * Nulling content makes current() false for any panel callback arriving after teardown.
     */
    @Override public void onDestroyView() { content = null; room = null; super.onDestroyView(); }
}
