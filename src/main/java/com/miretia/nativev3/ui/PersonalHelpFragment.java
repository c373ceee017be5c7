/*
 * Builds the help-and-feedback page: a header with a back action, a button to open the private
 * assistant chat, and a button to open the feedback list. The session is captured when the view is
 * created, and every click first checks that the fragment is attached and that session is still
 * current. A capabilities request then runs asynchronously and may append a third button that
 * opens feedback management.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.SupportCapabilities;
import com.miretia.nativev3.session.SessionManager;

/** Help and feedback entry point. */
public final class PersonalHelpFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle saved) {
        MainActivity activity = (MainActivity) getActivity();
        Ui ui = new Ui(activity);
        SessionManager.Capture owner = activity.runtime().sessions.capture();
        LinearLayout body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(12.0F), ui.d(16.0F), ui.d(24.0F));
        ui.add(body, ui.pageHeader("帮助与反馈", () -> getFragmentManager().popBackStack()), 52);
        ui.gap(body, 20);
        ui.add(body, ui.button("联系星语私人小助手", true,
                () -> { if (isAdded() && activity.runtime().sessions.current(owner))
                activity.openChat("private", 2L, "星语私人小助手"); }), 52);
        ui.gap(body, 12);
        ui.add(body, ui.button("我的反馈与受理记录", false,
                () -> { if (isAdded() && activity.runtime().sessions.current(owner))
                activity.show(new SupportListFragment(), true); }), 52);
        // The reply may arrive after the view is gone or the account changed, so it is ignored
        // then, and also when the request failed.
        activity.runtime().support.capabilities((ok, status, data, error) -> {
            if (!isAdded() || getView() == null
                    || !activity.runtime().sessions.current(owner) || !ok) return;
            try {
                // If the capabilities data cannot be parsed for this uid, the exception is
                // swallowed and the page simply lacks the management button.
                if (new SupportCapabilities(data, owner.stamp.uid).manage) {
                    ui.gap(body, 20);
                    ui.add(body, ui.button("回复与管理反馈", false,
                            () -> { if (isAdded() && activity.runtime().sessions.current(owner))
                            activity.openDetail("advisor-feedback",
                                    new Bundle()); }), 52);
                }
            } catch (Exception ignored) {}
        });
        // The body is wrapped in a scroll view, so a button appended later by the capabilities
        // callback shows at the end of the scrolling content.
        return ui.scroll(body);
    }
}
