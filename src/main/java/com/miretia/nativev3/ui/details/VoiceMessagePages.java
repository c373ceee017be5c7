/*
 * Builds the voice playback page for the "message-voice-player" route and returns null for any
 * other route.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.ui.VoicePlaybackPage;

/** Routes a voice message ticket to its playback page. */
public final class VoiceMessagePages {
    private VoiceMessagePages() {}

    public static Fragment create(String route, Bundle args) {
        if (!"message-voice-player".equals(route)) return null;
        Fragment page = new VoicePlaybackPage();
        // The page gets its own copy of the arguments, or an empty Bundle when none are given, so
        // it never starts with null arguments.
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }
}
