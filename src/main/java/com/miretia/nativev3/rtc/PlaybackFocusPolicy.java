/*
 * Translates an Android audio-focus change code into a playback action, but only while playback
 * holds focus. Regaining focus resumes, a transient loss (including one that allows ducking)
 * pauses, and a permanent loss stops. Every other code yields NONE.
 */
package com.miretia.nativev3.rtc;

/** Maps Android audio-focus changes to playback actions. */
public final class PlaybackFocusPolicy {
    public enum Action {
        NONE,
        PAUSE,
        RESUME,
        STOP
    }

    private PlaybackFocusPolicy() {
    }

    public static Action action(int focusChange, boolean playbackOwnsFocus) {
        // Without focus ownership every change is ignored, so focus events meant for other players
        // cause no action here.
        if (!playbackOwnsFocus) {
            return Action.NONE;
        }
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_GAIN) {
            return Action.RESUME;
        }
        // A loss that permits ducking is treated like a transient loss: playback pauses instead of
        // lowering its volume.
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            return Action.PAUSE;
        }
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
            return Action.STOP;
        }
        return Action.NONE;
    }
}
