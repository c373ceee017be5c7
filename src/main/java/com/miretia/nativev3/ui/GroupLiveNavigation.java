/*
 * Decides, in a fixed order, whether a group live action runs at once, is refused with a toast, or
 * waits for confirmation. Nothing happens if the caller is no longer current or there is no
 * session. The action runs directly when the item is the room already joined or no rtc session is
 * active; the user's own live is refused, as is any other active call.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Confirms before leaving the current live room for another group live action. */
final class GroupLiveNavigation {
    private GroupLiveNavigation() {}

    static void available(MainActivity activity, BooleanSupplier current,
                          JSONObject directoryItem, String actionName,
                          Runnable action) {
        if (!current.getAsBoolean()) return;
        RtcSessionController rtc = activity.runtime().rtc;
        SessionManager.Capture owner = activity.runtime().sessions.capture();
        if (owner == null) return;
        // Captured now so the confirm handler can tell whether the joined room changed while the
        // dialog was open.
        String targetRoom = rtc.liveRoomScope();
        if (directoryItem != null && GroupLiveRooms.key(directoryItem).equals(targetRoom)) {
            action.run();
            return;
        }
        if (directoryItem != null && owner.stamp.uid.equals(
                directoryItem.optString("owner_uid"))) {
            Toast.makeText(activity, "请在开播设备管理这场直播",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!rtc.active()) {
            action.run();
            return;
        }
        JSONObject room = rtc.room();
        // Only viewers of a live in the current room's group are offered to leave; any other
        // active session gets the toast below.
        if (room != null && rtc.liveViewerOf(room.optLong("group_id"))) {
            PageTheme.dialog(new AlertDialog.Builder(activity)
                    .setTitle(actionName)
                    .setMessage("将离开正在收听或观看的直播。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("继续", (ignored, which) -> {
                        // The page and session are checked again on confirm, since either may have
                        // changed while the dialog was shown.
                        if (current.getAsBoolean()
                                && activity.runtime().sessions.current(owner)) {
                            // Never clear a room opened after the dialog was presented.
                            if (rtc.active()) {
                                if (!targetRoom.equals(rtc.liveRoomScope())) return;
                                rtc.end();
                            }
                            // If the rtc session already ended while the dialog was open, the
                            // action runs without ending anything.
                            action.run();
                        }
                    }).show());
        } else {
            Toast.makeText(activity, "请先结束当前通话或直播",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
