/*
 * Voice player page that redeems the ticket from its arguments when the view is built, showing
 * either the duration or a prompt to reopen from the chat. It records the session capture at view
 * creation, and play proceeds only while the page is resumed, a source exists and that capture is
 * still current. Playback starts on resume and on tap, and is closed on pause and when the view is
 * destroyed.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.session.SessionManager;

/** Playback page for one voice message source. */
public final class VoicePlaybackPage extends Fragment {
    private VoiceMessageSource source;
    private ChatVoicePlayback playback;
    private TextView wave;
    private SessionManager.Capture owner;
    private boolean active;

    private MainActivity host() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui view = new Ui(getActivity());
        LinearLayout root = view.col();
        root.setBackgroundColor(0xFF111111);
        view.add(root, view.pageHeader(
                "语音", () -> getFragmentManager().popBackStack()), 52
        );
        // The capture is taken when the view is built; any later session change makes play do
        // nothing.
        owner = host().runtime().sessions.capture();
        // Missing arguments give an empty ticket, which take rejects, so the page shows the reopen
        // prompt.
        String ticket = getArguments() == null ? "" :
                getArguments().getString("voice_ticket", "");
        // take consumes the ticket, so rebuilding this view with the same arguments finds no entry
        // and shows the prompt.
        source = VoiceMessageNavigation.take(ticket, host().runtime().sessions);
        wave = view.text(
                source == null ? "请返回会话重新打开" :
                        "  )))   " + source.duration + "″",
                24, 0xFFD6D6D6, false
        );
        wave.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 lets the text fill the space left below the header.
        root.addView(wave, new LinearLayout.LayoutParams(-1, 0, 1f));
        wave.setOnClickListener(v -> play());
        wave.setContentDescription("语音，点击播放或暂停");
        return root;
    }

    private void play() {
        if (!active || source == null || owner == null ||
                !host().runtime().sessions.current(owner)) return;
        // Created lazily and reused until onPause or onDestroyView closes and drops it.
        if (playback == null) playback = new ChatVoicePlayback(host());
        playback.play(source, wave,
                () -> active && isAdded() &&
                        host().runtime().sessions.current(owner)
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Starts playback automatically each time the page resumes.
        play();
    }

    @Override
    public void onPause() {
        // Cleared before closing so the condition given to the player already reads false.
        active = false;
        if (playback != null) {
            playback.close();
            playback = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        active = false;
        if (playback != null) {
            playback.close();
            playback = null;
        }
        // With the source dropped, play does nothing until a new view redeems a new ticket.
        source = null;
        super.onDestroyView();
    }
}
