/*
 * Builds a page that edits the note kept on this device for one contact, and links to the local
 * contact groups. create puts the target id in the arguments. onCreateView captures the session,
 * reads the target, and shows only a hint when there is no session, the target is not positive, or
 * the target is the signed-in user. The note is read and written through a ConversationPreferences
 * built for the captured uid. Every button first checks current(), so clicks that land after a
 * session change or detach do nothing.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.ConversationPreferences;
import com.miretia.nativev3.session.SessionManager;

/** Edits the local note of one contact, and leads to the local contact groups. */
public final class ContactNoteFragment extends Fragment {
    /**
     * Taken once when the view is built. current() checks it with sessions.current before each
     * action runs.
     */
    private SessionManager.Capture owner;
    private long target;

    static ContactNoteFragment create(long target) {
        ContactNoteFragment page = new ContactNoteFragment();
        Bundle args = new Bundle();
        args.putLong("target", target);
        page.setArguments(args);
        return page;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    private boolean current() { return isAdded() && owner != null && host().runtime().sessions.current(owner); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Ui ui = new Ui(getActivity());
        owner = host().runtime().sessions.capture();
        target = getArguments().getLong("target");
        LinearLayout root = ui.col();
        root.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        ui.add(root, NativeMessageUi.header(host(), ui, "备注与分组"), 52);
        TextView status = ui.status(root, "");
        // The target is compared as a decimal string with the signed-in uid. For example, target
        // 42 with uid "42" gets the hint instead of the editor.
        if (owner == null || target <= 0 || owner.stamp.uid.equals(Long.toString(target))) {
            status.setText("请从联系人资料进入");
            return NativeMessageUi.page(ui, root);
        }
        LinearLayout group = NativeMessageUi.group(ui);
        ui.add(group, ui.text("备注名（仅本机可见）", 14, 0xff909090, false), 36);
        EditText note = ui.field("填写备注名", false, false);
        note.setSingleLine(true);
        // Typing stops at 40 characters. A save that still throws IllegalArgumentException is
        // shown as the 40-character limit message.
        note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        try {
            note.setText(prefs().note(target));
        } catch (Exception error) {
            status.setText("本机备注暂不可读取");
        }
        ui.add(group, note, 48);
        ui.gap(group, 12);
        ui.add(root, group, -2);
        ui.gap(root, 16);
        ui.add(root, ui.button("保存备注", true, () -> {
            if (!current()) return;
            try {
                // The text is trimmed before it is stored. The keyboard is hidden before the page
                // pops, and only after a successful save.
                prefs().setNote(target, note.getText().toString().trim());
                NativeMessageUi.dismissKeyboard(host());
                getFragmentManager().popBackStack();
            } catch (IllegalArgumentException tooLong) {
                status.setText("备注最多40个字");
            } catch (Exception error) {
                status.setText("备注未能保存，请重试");
            }
        }), 48);
        ui.gap(root, 18);
        LinearLayout groups = NativeMessageUi.group(ui);
        NativeMessageUi.entry(ui, groups, "本机联系人分组", "group", () -> {
            if (current()) host().openDetail("contact-groups", new Bundle());
        });
        ui.add(root, groups, -2);
        return NativeMessageUi.page(ui, root);
    }

    /**
     * Built fresh on each call for the captured owner's uid. Its exceptions reach the callers'
     * catch blocks.
     */
    private ConversationPreferences prefs() throws Exception {
        return new ConversationPreferences(host().runtime().storageContext(), owner.stamp.uid);
    }
}
