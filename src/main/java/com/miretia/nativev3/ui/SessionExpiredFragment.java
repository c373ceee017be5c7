/*
 * Builds, in code, a full-screen notice that the sign-in has lapsed, with a centered mark, title
 * and explanation filling the space above a single bottom button. Pressing the button first calls
 * acknowledgeExpiration on the runtime's sessions and only then shows a new AuthFragment through
 * MainActivity.show with false as its second argument.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;

/** Tells the user the session has expired and offers to sign in again. */
public final class SessionExpiredFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The host is cast to MainActivity, so this fragment can only live in that activity; any
        // other host throws ClassCastException here when the view is created.
        MainActivity activity = (MainActivity) getActivity();
        Ui ui = new Ui(getActivity());
        LinearLayout root = ui.col();
        int page = 0xff111111;
        root.setPadding(ui.d(24), ui.d(48), ui.d(24), ui.d(24));
        root.setBackgroundColor(page);

        LinearLayout center = ui.col();
        center.setGravity(Gravity.CENTER);
        ImageView mark = new ImageView(getActivity());
        mark.setImageResource(R.drawable.ic_red_h);
        LinearLayout.LayoutParams markSize =
                new LinearLayout.LayoutParams(ui.d(64), ui.d(64));
        markSize.gravity = Gravity.CENTER;
        center.addView(mark, markSize);
        ui.gap(center, 26);
        TextView title = ui.text("登录状态已失效", 24, 0xffd6d6d6, true);
        title.setGravity(Gravity.CENTER);
        ui.add(center, title, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(center, 16);
        TextView body = ui.text("请重新登录以继续查看本人的消息和记录。本机已经保存的数据会保留。",
                14, 0xff909090, false);
        body.setGravity(Gravity.CENTER);
        ui.add(center, body, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width -1 is MATCH_PARENT, and height 0 with weight 1 gives the centered block all
        // vertical space the button leaves, which pins the button to the bottom.
        root.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));

        ui.add(root, ui.button("重新登录", true,
                () -> {
                    // The expiration is acknowledged before navigating, so the sessions state has
                    // changed by the time the AuthFragment is shown.
                    activity.runtime().sessions.acknowledgeExpiration();
                    activity.show(new AuthFragment(), false);
                }), 48);
        return root;
    }
}
