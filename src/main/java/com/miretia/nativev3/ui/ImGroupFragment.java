/*
 * Chooses which fragment shows a group: either the details fragment or a shared pages fragment
 * opened with the group's arguments.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.ui.details.OriginalGroupPages;

/** Creates the fragments for a group's pages. */
public final class ImGroupFragment {
    private ImGroupFragment() {}

    public static Fragment create(long groupId, boolean requestFresh) {
        // Without requestFresh the details fragment is returned. Otherwise the id goes into the
        // bundle as decimal text along with the _system_native flag, and the page opened is
        // "group-members".
        if (!requestFresh) return GroupDetailsFragment.create(groupId);
        Bundle args = new Bundle();
        args.putBoolean("_system_native", true);
        args.putString("group_id", Long.toString(groupId));
        return OriginalGroupPages.create(
                requestFresh ? "group-members" : "group-info", args);
    }
}
