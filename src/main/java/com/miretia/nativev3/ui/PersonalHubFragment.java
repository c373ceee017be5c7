/*
 * Shows one of two full-screen pages under a fixed 48dp header, chosen by the "rights" argument:
 * the rights marketplace or the workbench dashboard. The header has a centered title, a back
 * action that pops the back stack, and a right-hand label that opens the qualifications detail
 * only in rights mode. The rights dashboard gets a state object that lives on this fragment
 * instance, so it outlasts view recreation, and an isAdded check so it can tell whether the
 * fragment is still attached.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Workbench or rights marketplace, chosen by the "rights" argument. */
public final class PersonalHubFragment extends Fragment {
    /**
     * This lives on the fragment and not the view, so it survives onDestroyView while the fragment
     * waits on the back stack.
     */
    private final ApprovedRightsDashboard.Saved saved =
            new ApprovedRightsDashboard.Saved();

    static PersonalHubFragment create(boolean rights) {
        PersonalHubFragment fragment = new PersonalHubFragment();
        Bundle state = new Bundle();
        state.putBoolean("rights", rights);
        fragment.setArguments(state);
        return fragment;
    }

    /**
     * This builds a rights-mode fragment whose "selected" argument is stored in the Bundle that
     * create already attached.
     */
    static PersonalHubFragment rights(int selection) {
        PersonalHubFragment fragment = create(true);
        fragment.getArguments().putInt("selected", selection);
        return fragment;
    }

    // A selected argument is applied once per instance, so a view recreated from the back stack
    // keeps the saved value.
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a "selected" argument, the current value of saved.selected is kept as the
        // default.
        this.saved.selected = getArguments().getInt("selected", this.saved.selected);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saved) {
        MainActivity activity = (MainActivity) getActivity();
        Ui ui = new Ui(activity);
        LinearLayout page = ui.col();
        page.setBackgroundColor(0xFF111111);
        boolean rights = getArguments().getBoolean("rights");

        FrameLayout header = new FrameLayout(activity);
        TextView title = ui.text(rights ? "权益市场" : "工作台", 17, 0xFFD6D6D6, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        // The 88dp padding on both sides keeps the centered title clear of the 48dp back action
        // and the 80dp right-hand label.
        title.setPadding(ui.d(88.0F), 0, ui.d(88.0F), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        header.addView(SocialStyle.action(activity, ui, "left", "返回", () ->
                        getFragmentManager().popBackStack()),
                new FrameLayout.LayoutParams(ui.d(48.0F), -1, Gravity.START));
        // In workbench mode, this label gets no touch feedback and no click listener, so it stays
        // display-only.
        TextView action = ui.text(rights ? "我的权益" : "限时免费", 12, 0xFFFF6A00, false);
        action.setGravity(Gravity.CENTER);
        header.addView(action, new FrameLayout.LayoutParams(ui.d(80.0F), -1, Gravity.END));
        if (rights) {
            ui.touch(action, 0xFF111111, 0);
            action.setOnClickListener(button -> {
                if (isAdded()) activity.openDetail("rights-qualifications", null);
            });
        }
        ui.add(page, header, 48);

        LinearLayout contentHost = ui.col();
        // A zero height with weight 1 fills the space below the header. Only the workbench content
        // is wrapped in a scroll view.
        page.addView(rights ? contentHost : ui.scroll(contentHost),
                new LinearLayout.LayoutParams(-1, 0, 1.0F));
        if (rights) {
            // The isAdded supplier lets the dashboard check, at any later moment, whether the
            // fragment is still attached.
            ApprovedRightsDashboard.draw(activity, ui, contentHost, () -> isAdded(), this.saved);
        } else {
            NativeWorkbenchDashboard.draw(activity, ui, contentHost, () -> isAdded());
        }
        return page;
    }
}
