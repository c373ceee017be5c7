/*
 * Routes two conversation settings pages. A valid uid opens private chat settings, and anything
 * else falls back to an informational Note page. The group page reads the account's own group
 * detail and shows its name, a history search entry, and two switches. The name is a rename link
 * only for a sole owner. The switches write pinned and muted flags through
 * ConversationPreferences, keyed by the signed-in uid and the group id. Any other route yields
 * null.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.miretia.nativev3.domain.OwnGroups;
import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ConversationHistorySearchFragment;
import com.miretia.nativev3.ui.PrivateChatSettingsFragment;

import org.json.JSONException;

public final class ConversationLocalPages {
    public static Fragment create(String route, Bundle arguments) {
        Fragment fragment;
        if (route.equals("contact-note")) {
            try {
                // Any exception, from parsing the selector or from building the fragment, leads to
                // the Note page.
                return PrivateChatSettingsFragment.create(selected(arguments, "uid"));
            } catch (Exception ignored) {
                // An invalid selector falls back to the informational page.
                fragment = new Note();
            }
        } else {
            if (!route.equals("group-settings")) {
                return null;
            }
            fragment = new Group();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Accepts one to ten digits with no leading zero, then caps the value at 2147483647.
     * "3000000000" passes the pattern but throws, and "0", "012" and a missing key fail the
     * pattern.
     */
    private static long selected(Bundle arguments, String key) {
        String value = arguments.getString(key, "");
        if (!value.matches("[1-9][0-9]{0,9}")) {
            throw new IllegalArgumentException("Selection required");
        }
        long number = Long.parseLong(value);
        if (number > 2147483647L) {
            throw new IllegalArgumentException("Original ID out of range");
        }
        return number;
    }

    public static final class Note extends DetailScreen {
        @Override
        protected String title() {
            return "\u804a\u5929\u8bbe\u7f6e";
        }

        @Override
        protected void load() {
            clear();
            state.setText("\u8bf7\u4ece\u5f53\u524d\u8d26\u53f7\u7684\u79c1\u804a\u6253\u5f00\u804a\u5929\u8bbe\u7f6e");
        }
    }

    public static final class Group extends OwnGroupScreen {
        @Override
        protected String title() {
            return "\u7fa4\u804a\u8bbe\u7f6e";
        }

        @Override
        protected void load() {
            clear();
            // The raw string goes into the request and the detail check. The parsed number keys
            // the preferences and the search; both are the same digits once parsing succeeds.
            String uid = scope().getString("group_id", "");
            long targetId;
            try {
                targetId = ConversationLocalPages.selected(scope(), "group_id");
            } catch (Exception exception) {
                state.setText("\u8bf7\u4ece\u7fa4\u804a\u9875\u9762\u8fdb\u5165\u8bbe\u7f6e\u3002");
                return;
            }
            read("api_account_v3.php", "own_group_detail", fields("group_id", uid), data -> {
                // The session is captured when the response arrives, and that session scopes both
                // the detail check and the stored preferences.
                SessionManager.Capture captured = host().runtime().sessions.capture();
                if (captured == null) {
                    throw new JSONException("Session absent");
                }
                OwnGroups.Group group = OwnGroups.detail(data, captured.stamp.uid, uid);
                ConversationPreferences preferences = new ConversationPreferences(
                        host().runtime().storageContext(), captured.stamp.uid);
                clear();
                LinearLayout settings = card();
                // Renaming is offered only when ownership is "single", the caller's membership is
                // unambiguous, and the caller's role is owner.
                if (group.ownerState.equals("single") && !group.mine.ambiguous
                        && "owner".equals(group.mine.record.role)) {
                    nav(settings, "\u7fa4\u540d\u79f0", group.name, "ordinary-group-rename",
                            args("group_id", uid));
                } else {
                    fact(settings, "\u7fa4\u540d\u79f0", group.name);
                }
                ui.line(settings);
                ui.add(settings, ui.item("\u67e5\u627e\u804a\u5929\u8bb0\u5f55", null, "search", () -> host().show(
                        ConversationHistorySearchFragment.create(
                                "group", targetId, group.name), true)), -2);
                LinearLayout controls = card();
                toggle(controls, "\u7f6e\u9876\u804a\u5929", preferences.pinned("group", targetId),
                        value -> preferences.setPinned("group", targetId, value), captured);
                ui.line(controls);
                toggle(controls, "\u6d88\u606f\u514d\u6253\u6270", preferences.muted("group", targetId),
                        value -> preferences.setMuted("group", targetId, value), captured);
            });
        }

        interface Save {
            void apply(boolean value) throws Exception;
        }

        private void toggle(LinearLayout parent, String text, boolean initial, Save save,
                SessionManager.Capture captured) {
            Switch control = new Switch(getActivity());
            control.setText(text);
            control.setTextSize(16);
            // Custom thumb and track colors replace the platform switch palette.
            control.setTextColor(0xffd6d6d6);
            control.setChecked(initial);
            // ColorStateList uses the first state set that matches, so a disabled switch gets the
            // grey thumb even when checked.
            control.setThumbTintList(new ColorStateList(new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[] { android.R.attr.state_checked },
                    new int[] {}
            }, new int[] { 0xff737982, 0xffffffff, 0xff909090 }));
            control.setTrackTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_checked },
                    new int[] {}
            }, new int[] { 0xffff6a00, 0xff222222 }));
            ui.add(parent, control, 54);
            control.setOnCheckedChangeListener((button, checked) -> {
                // With a stale session the switch flips on screen but nothing is written.
                if (!host().runtime().sessions.current(captured)) return;
                try {
                    save.apply(checked);
                } catch (Exception exception) {
                    // Freeze the rejected state without another write
                    // and leave no ambiguous toggle pending.
                    control.setOnCheckedChangeListener(null);
                    control.setChecked(!checked);
                    control.setEnabled(false);
                    state.setText("\u8bbe\u7f6e\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5");
                }
            });
        }
    }
}
