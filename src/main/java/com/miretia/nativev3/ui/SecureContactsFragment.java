/*
 * Lists online contacts from OnlinePresenceWatch, sorted by Chinese collation, as rows that open a
 * private chat. A watch made in onStart calls render on each snapshot while the fragment is
 * active, and onStop closes it. render builds a fingerprint of each contact's uid, name and avatar
 * and rebuilds the rows only when it changes.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miretia.nativev3.rtc.OnlineDirectoryContract;

import java.text.Collator;
import java.util.List;
import java.util.Locale;

public final class SecureContactsFragment extends Fragment {
  private Ui ui; private MainActivity host; private LinearLayout rows; private String fingerprint = "";
  private OnlinePresenceWatch watch; private boolean active;
  @Override public View onCreateView(LayoutInflater i, ViewGroup p, Bundle b) {
    host = (MainActivity) getActivity(); ui = new Ui(host);
    LinearLayout page = ui.col(); page.setBackgroundColor(0xFF111111);
    ui.add(page, ui.pageHeader("在线联系人", () -> getFragmentManager().popBackStack()), 48);
    rows = ui.col(); rows.setBackgroundColor(0xFF181818);
    page.addView(ui.scroll(rows), new LinearLayout.LayoutParams(-1, 0, 1));
    // Resetting the fingerprint makes the first render fill the new, empty row list even if the
    // contacts are unchanged.
    fingerprint = ""; return page;
  }
  @Override public void onStart() {
    super.onStart(); active = true;
    watch = new OnlinePresenceWatch(host, () -> active && isAdded(), snapshot -> render());
    render();
  }
  private void render() {
    List<OnlineDirectoryContract.Item> contacts = OnlinePresenceWatch.items(host);
    Collator order = Collator.getInstance(Locale.CHINA); contacts.sort((a, z) -> order.compare(a.name, z.name));
    StringBuilder b = new StringBuilder(); for (OnlineDirectoryContract.Item c : contacts) b.append(c.uid).append(':').append(c.name).append(':').append(c.avatar).append(';');
    // An identical fingerprint means nothing visible changed, so the existing rows are kept.
    if (b.toString().equals(fingerprint)) return; fingerprint = b.toString(); rows.removeAllViews();
    for (OnlineDirectoryContract.Item contact : contacts) {
      LinearLayout row = NativeMessageUi.avatarRow(host, ui, contact.name, "在线", contact.avatar,
          null, () -> active && isAdded(), () -> {
            // The tap rereads the current list; the chat opens only if the contact is still
            // online, otherwise render runs to drop the stale row.
            if (!active) return; for (OnlineDirectoryContract.Item fresh : OnlinePresenceWatch.items(host))
              if (fresh.uid.equals(contact.uid)) { host.openChat("private", Long.parseLong(contact.uid), contact.name); return; }
            render(); });
      row.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8)); ui.add(rows, row, -2);
      SocialStyle.rule(ui, rows, 76);
    }
  }
  @Override public void onStop() { active = false; if (watch != null) { watch.close(); watch = null; } super.onStop(); }
}
