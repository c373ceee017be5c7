/*
 * Builds the on-device contact group screens: a list of groups and an editor for one group, picked
 * by route name. Both screens share a base that pins the login session captured at load and reads
 * a snapshot from the local store. It then fetches the friend list from the server and checks
 * every entry before anything is drawn. Writes give the store the snapshot revision the screen was
 * built from. Stopping a screen closes its dialog and flags a refresh, and starting it again
 * rereads the store.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.im.LocalContactGroupsStore;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ChoiceIndicatorDrawable;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactGroupPages {
    /**
     * Returns null for any route other than these two. For the edit route, a missing
     * local_group_id gets a fresh id: a UUID is 36 characters with four hyphens, so stripping them
     * leaves 32 lowercase hex characters. That matches the pattern Edit.render requires, so
     * opening the editor without an id starts a new group. The arguments must be non-null on the
     * edit route.
     */
    public static Fragment create(String route, Bundle arguments) {
        Fragment fragment = route.equals("contact-groups") ? new Groups()
                : route.equals("contact-group-edit") ? new Edit() : null;
        if (fragment != null) {
            if (fragment instanceof Edit && !arguments.containsKey("local_group_id")) {
                arguments.putString("local_group_id",
                        UUID.randomUUID().toString().replace("-", ""));
            }
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    private abstract static class Scoped extends DetailScreen {
        /**
         * Maps friend uid strings to display names in server order; it is replaced as a whole only
         * after a full response passes every check.
         */
        final LinkedHashMap<String, String> friends = new LinkedHashMap<>();
        LocalContactGroupsStore store;
        LocalContactGroupsStore.Snapshot snapshot;
        /**
         * Session captured by load; current() compares against it, so work that finishes after a
         * login change does nothing.
         */
        SessionManager.Capture owner;
        boolean reloadAfterStop;
        AlertDialog dialog;

        abstract void render() throws Exception;

        /**
         * True only when a session was captured, the fragment is attached, and that captured
         * session is still the active one.
         */
        boolean current() {
            return owner != null && isAdded() && host().runtime().sessions.current(owner);
        }

        @Override
        protected void load() {
            // The placeholder appears only before anything is drawn, so a reload keeps the
            // existing rows visible.
            if (content.getChildCount() == 0) state.setText("\u6b63\u5728\u8bfb\u53d6\u8054\u7cfb\u4eba\u5206\u7ec4\u2026");
            // After a login change, the screen stops here rather than capturing the new session
            // and showing another account's groups.
            if (owner != null && !host().runtime().sessions.current(owner)) {
                state.setText("\u767b\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u672c\u673a\u8054\u7cfb\u4eba\u5206\u7ec4\u3002");
                return;
            }
            owner = host().runtime().sessions.capture();
            if (owner == null) {
                state.setText("\u8bf7\u5148\u767b\u5f55");
                return;
            }
            // The store is read before the network call, and a read failure stops the load with a
            // message.
            try {
                store = new LocalContactGroupsStore(host().runtime().storageContext(),
                        host().runtime().sessions);
                snapshot = store.read();
            } catch (Exception exception) {
                state.setText("\u672c\u673a\u5206\u7ec4\u6682\u4e0d\u80fd\u8bfb\u53d6\uff0c\u8bf7\u4fdd\u7559\u5e94\u7528\u8d44\u6599\u540e\u91cd\u8bd5\u3002");
                return;
            }
            // Any bad entry throws, so none of the response is applied. Ids must be JSON integers,
            // which rejects a string such as "5" or a number such as 5.0. They must lie in 1 to
            // Integer.MAX_VALUE, must not be the signed-in uid, and must have type "private".
            // There may be at most 1000 friends, and names may have at most 512 characters.
            read("api_new_im.php", "list_contacts", Collections.emptyMap(), data -> {
                if (!current()) return;
                JSONArray values = data.getJSONArray("friends");
                if (values.length() > 1000) throw new JSONException("Unexpected friend count");
                LinkedHashMap<String, String> next = new LinkedHashMap<>();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject object = values.getJSONObject(i);
                    Object rawId = object.get("id");
                    if (!(rawId instanceof Integer) && !(rawId instanceof Long))
                        throw new JSONException("Friend id type invalid");
                    long number = ((Number) rawId).longValue();
                    if (number < 1 || number > Integer.MAX_VALUE
                            || Long.toString(number).equals(owner.stamp.uid)
                            || !"private".equals(object.getString("type")))
                        throw new JSONException("Friend scope invalid");
                    String name = object.getString("name");
                    // put returns the earlier name when an id repeats: a second entry with id 42
                    // gets back the first name, a non-null value, and throws.
                    if (name.length() > 512 || next.put(Long.toString(number), name) != null)
                        throw new JSONException("Ambiguous original friend");
                }
                // The live map changes only after the whole loop succeeds, so a failed response
                // leaves the previous friends in place.
                friends.clear();
                friends.putAll(next);
                clear();
                render();
            });
        }

        LocalContactGroupsStore.Group group(String id) {
            // Scans every group in the snapshot and returns null when the id is absent, as it is
            // for a new group.
            for (LocalContactGroupsStore.Group item : snapshot.groups) if (item.id.equals(id)) return item;
            return null;
        }

        void back() {
            getFragmentManager().popBackStack();
        }

        @Override
        public void onStop() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Marks the screen for a refresh in onStart, and bumps generation and resets
            // requesting before the superclass stops.
            reloadAfterStop = true;
            generation++;
            requesting = false;
            super.onStop();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Acts only after a stop, and only once a session was captured and views exist. If
            // nothing was drawn yet, the full load runs again. Otherwise only the store is reread,
            // and the friend map is kept.
            if (reloadAfterStop && owner != null && content != null) {
                reloadAfterStop = false;
                if (content.getChildCount() == 0) {
                    load();
                } else {
                    try {
                        LocalContactGroupsStore.Snapshot next = store.read();
                        // Edit takes the new snapshot but keeps its expected revision, so a later
                        // save still carries the revision its controls were built from.
                        if (next.revision != snapshot.revision) {
                            snapshot = next;
                            // Only the list page rebuilds automatically; the
                            // edit page keeps its draft controls.
                            if (this instanceof Groups) {
                                clear();
                                render();
                            }
                        }
                    } catch (Exception exception) {
                        state.setText("\u672c\u673a\u5206\u7ec4\u672a\u80fd\u5237\u65b0\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u8bd5");
                    }
                }
            }
        }
    }

    public static final class Groups extends Scoped {
        @Override
        protected String title() {
            return "\u8054\u7cfb\u4eba\u5206\u7ec4";
        }

        @Override
        void render() {
            LinearLayout box = card();
            // Each row shows the size of its group's member set and opens the editor for its id.
            for (LocalContactGroupsStore.Group group : snapshot.visibleWithFreshFriends(friends.keySet())) {
                LinearLayout row = NativeMessageUi.entry(ui, box, group.name, null,
                        () -> host().openDetail("contact-group-edit",
                                args("local_group_id", group.id)));
                TextView count = ui.text(Integer.toString(group.members.size()), 14,
                        0xff909090, false);
                count.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                // Puts the count just before the row's last child.
                row.addView(count, row.getChildCount() - 1,
                        new LinearLayout.LayoutParams(ui.d(40), ui.d(44)));
                ui.line(box);
            }
            if (snapshot.groups.isEmpty()) {
                ui.add(box, ui.text("\u6682\u65e0\u8054\u7cfb\u4eba\u5206\u7ec4", 14, 0xff909090, false), 54);
            }
            // The create action replaces the last view of the title row.
            LinearLayout titleRow = (LinearLayout) body.getChildAt(0);
            // Removing the last view and adding the button leaves the child count unchanged. A
            // later render therefore replaces the previous button, and only one create action
            // remains.
            if (titleRow.getChildCount() > 2) {
                titleRow.removeViewAt(titleRow.getChildCount() - 1);
                TextView compose = ui.text("\u65b0\u5efa", 15, 0xffff6a00, false);
                compose.setGravity(Gravity.CENTER);
                NativeMessageUi.interactive(ui, compose, 0xff111111, 10,
                        "\u65b0\u5efa\u8054\u7cfb\u4eba\u5206\u7ec4");
                compose.setOnClickListener(view -> createGroup());
                titleRow.addView(compose, new LinearLayout.LayoutParams(
                        ui.d(44), ui.d(48)));
            }
        }

        private void createGroup() {
            if (!current()) return;
            // The id is made once for each dialog, so pressing save again after a name error
            // reuses the same id.
            String id = UUID.randomUUID().toString().replace("-", "");
            EditText nameInput = ui.field("\u5206\u7ec4\u540d\u79f0", false, false);
            dialog = new AlertDialog.Builder(getActivity()).setTitle("\u65b0\u5efa\u5206\u7ec4")
                    .setView(nameInput).setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u4fdd\u5b58", null).create();
            // The positive listener is installed after the dialog is shown, replacing the default
            // handler that would close the dialog. This keeps it open when the name is rejected.
            dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> {
                        if (!current()) return;
                        // A rejected name marks the field with an error and leaves the dialog
                        // open. Any other failure closes it and offers a reload. Success reloads
                        // the whole screen.
                        try {
                            store.create(id, nameInput.getText().toString(),
                                    snapshot.revision);
                            dialog.dismiss();
                            load();
                        } catch (IllegalArgumentException exception) {
                            nameInput.setError("\u8bf7\u8f93\u51651\u81f320\u5b57\u7684\u5206\u7ec4\u540d\u79f0");
                        } catch (Exception exception) {
                            dialog.dismiss();
                            state.setText("\u4fdd\u5b58\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u5206\u7ec4");
                            retry(this::load);
                        }
                    }));
            dialog.show();
            PageTheme.dialog(dialog);
        }
    }

    public static final class Edit extends Scoped {
        /**
         * Tracks the live checkbox state; the draft fields below copy it in onStop.
         */
        final Set<String> selected = new LinkedHashSet<>();
        final Set<String> draftSelected = new LinkedHashSet<>();
        EditText label;
        String localId;
        String draftName;
        /**
         * The revision passed to save and delete.
         */
        long expected;
        long draftRevision;
        /**
         * When set, the next render uses the draft rather than the stored group.
         */
        boolean hasDraft;

        @Override
        protected String title() {
            return "\u7f16\u8f91\u672c\u673a\u5206\u7ec4";
        }

        @Override
        void render() {
            Bundle values = scope();
            localId = values.getString("local_group_id", "");
            // Requires 32 lowercase hex characters, the same shape that create and createGroup
            // produce.
            if (!localId.matches("[a-f0-9]{32}")) {
                state.setText("\u8bf7\u91cd\u65b0\u6253\u5f00\u672c\u673a\u5206\u7ec4");
                return;
            }
            LocalContactGroupsStore.Group group = group(localId);
            // A draft keeps its original revision, so edits begun before a background change are
            // saved against that older revision.
            expected = hasDraft ? draftRevision : snapshot.revision;
            selected.clear();
            if (hasDraft) {
                selected.addAll(draftSelected);
            } else if (group != null) {
                selected.addAll(group.members);
            }
            // Members who are no longer friends are dropped. For example, members {1,2,3} with
            // friends {1,3} leave {1,3} selected.
            selected.retainAll(friends.keySet());

            LinearLayout box = card();
            label = ui.field("\u5206\u7ec4\u540d\u79f0\uff0c\u6700\u591a20\u5b57", false, false);
            // Typing is capped at 40 characters; the store's name rule decides the rest and is
            // reported through save.
            label.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            label.setText(hasDraft ? draftName : group == null ? "" : group.name);
            ui.add(box, label, 52);

            LinearLayout friendBox = card();
            EditText search = ui.field("\u641c\u7d22\u5206\u7ec4\u8054\u7cfb\u4eba", false, false);
            search.setSingleLine(true);
            // The search box is an interactive control, so it uses a 48dp
            // touch height.
            ui.add(friendBox, search, 48);
            List<CheckBox> choices = new ArrayList<>();
            for (Map.Entry<String, String> friend : friends.entrySet()) {
                String id = friend.getKey();
                // A custom 22dp indicator replaces the platform check drawable.
                CheckBox choice = new CheckBox(getActivity());
                // Adding the uid to the label lets the search match ids as well as names.
                choice.setText(friend.getValue() + "\nUID " + id);
                choices.add(choice);
                choice.setTextSize(14);
                choice.setTextColor(0xffd6d6d6);
                choice.setButtonTintList(null);
                choice.setButtonDrawable(new ChoiceIndicatorDrawable(ui.d(22)));
                choice.setCompoundDrawablePadding(ui.d(10));
                choice.setPadding(ui.d(4), ui.d(10), ui.d(4), ui.d(10));
                choice.setMinHeight(ui.d(62));
                choice.setChecked(selected.contains(id));
                choice.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        selected.add(id);
                    } else {
                        selected.remove(id);
                    }
                });
                ui.add(friendBox, choice, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence value, int start, int before,
                        int count) {
                    // Matches a case-insensitive substring under the root locale. An empty needle
                    // matches every row, so clearing the box shows everything again. Hidden boxes
                    // keep their checked state in selected.
                    String needle = value.toString().trim().toLowerCase(Locale.ROOT);
                    for (CheckBox choice : choices) {
                        choice.setVisibility(choice.getText().toString()
                                .toLowerCase(Locale.ROOT).contains(needle)
                                ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable value) {
                }
            });
            if (friends.isEmpty()) ui.add(friendBox,
                    ui.text("\u6682\u65e0\u53ef\u9009\u62e9\u7684\u5f53\u524d\u597d\u53cb", 14, 0xff909090, false), 48);

            ui.add(content, ui.button("\u4fdd\u5b58\u672c\u673a\u5206\u7ec4", true, this::save), 48);
            // Delete is offered only for a group that already exists in the snapshot.
            if (group != null) {
                ui.gap(content, 12);
                ui.add(content, ui.button("\u5220\u9664\u672c\u673a\u5206\u7ec4", false, () -> {
                    if (!current()) return;
                    dialog = new AlertDialog.Builder(getActivity()).setTitle("\u5220\u9664\u672c\u673a\u5206\u7ec4\uff1f")
                            .setMessage("\u8054\u7cfb\u4eba\u4ecd\u4fdd\u7559\u5728\u597d\u53cb\u5217\u8868\u4e2d\u3002")
                            .setNegativeButton("\u53d6\u6d88", null)
                            .setPositiveButton("\u5220\u9664\u5206\u7ec4", (innerDialog, innerWhich) -> {
                                if (!current()) return;
                                try {
                                    store.delete(localId, expected);
                                    back();
                                } catch (Exception exception) {
                                    state.setText("\u4fdd\u5b58\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u539f\u5206\u7ec4\u3002");
                                    clearRetry();
                                    retry(this::load);
                                }
                            }).show();
                }), 48);
            }
        }

        @Override
        public void onStop() {
            // A draft is kept only while the views exist and the session is unchanged, so no draft
            // carries over to another login.
            if (label != null && current()) {
                draftName = label.getText().toString();
                draftSelected.clear();
                draftSelected.addAll(selected);
                draftRevision = expected;
                hasDraft = true;
            }
            super.onStop();
        }

        void save() {
            if (!current()) return;
            try {
                // Passes copies of the selection and of the current friend ids, so later checkbox
                // changes cannot alter what was sent.
                store.save(localId, label.getText().toString(),
                        new LinkedHashSet<>(selected), new LinkedHashSet<>(friends.keySet()),
                        expected);
                hasDraft = false;
                back();
            } catch (IllegalArgumentException exception) {
                label.setError(exception.getMessage());
            } catch (Exception exception) {
                state.setText("\u4fdd\u5b58\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u539f\u5206\u7ec4\u3002");
                clearRetry();
                retry(() -> {
                    hasDraft = false;
                    load();
                });
            }
        }
    }
}
