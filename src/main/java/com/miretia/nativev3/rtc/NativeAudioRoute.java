/*
 * Holds the device's audio routing for a call. The constructor records the current audio mode and
 * speakerphone state, acquire can take transient audio focus and switch to communication mode,
 * speaker picks the loudspeaker or earpiece, and close restores the recorded state and releases
 * focus. Full or transient focus loss runs the onFocusLost callback. speaker and close do nothing
 * unless acquire has succeeded.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

final class NativeAudioRoute implements AutoCloseable {
    private final AudioManager audio;
    private final AudioManager.OnAudioFocusChangeListener focus;
    /**
     * Recorded at construction, so close restores the state from before this object existed, not
     * from the moment acquire ran.
     */
    private final int previousMode;
    private final boolean previousSpeaker;
    private AudioFocusRequest request;
    /**
     * Set only when focus was actually granted. With instrumentation playback no focus is
     * requested, so close must not abandon any.
     */
    private boolean focusHeld;
    /**
     * Volatile so that speaker and close on other threads see the value last written by acquire or
     * close.
     */
    private volatile boolean acquired;

    NativeAudioRoute(Context context, Runnable onFocusLost) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        focus = change -> {
            // Transient loss that allows ducking, and focus gains, reach the listener but do not
            // trigger the callback.
            if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                onFocusLost.run();
        };
    }

    boolean acquire(boolean audioOwnedByWebRtc, boolean instrumentationPlayback) {
        if (!instrumentationPlayback) {
            // On API 26 and up the built request is stored so close abandons that same request;
            // older versions use the listener form on the voice-call stream. Usage is media when
            // the caller does not handle audio itself, voice communication otherwise.
            int status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audio.requestAudioFocus(request =
                    new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new android.media.AudioAttributes
                                    .Builder()
                                    .setUsage(audioOwnedByWebRtc
                                            ? android.media.AudioAttributes
                                            .USAGE_MEDIA
                                            : android.media.AudioAttributes
                                            .USAGE_VOICE_COMMUNICATION)
                                    .setContentType(android.media.AudioAttributes
                                            .CONTENT_TYPE_SPEECH)
                                    .build())
                            .setOnAudioFocusChangeListener(focus).build())
                    : audio.requestAudioFocus(focus, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // A refused request leaves acquired false, so a later close restores nothing.
            if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
            focusHeld = true;
        }
        acquired = true;
        // The mode changes only after acquired is set, so close always puts back any mode set
        // here.
        if (!audioOwnedByWebRtc) audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        return true;
    }

    boolean speaker(boolean enabled) {
        if (!acquired) return false;
        // On API 31 and up this selects the first listed built-in speaker or earpiece. It returns
        // whether the platform accepted it, or false when no such device is listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (device.getType() == (enabled
                        ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                    return audio.setCommunicationDevice(device);
                }
            }
            return false;
        }
        // The older path cannot report failure, so it always returns true.
        audio.setSpeakerphoneOn(enabled);
        return true;
    }

    @Override public void close() {
        if (!acquired) return;
        // Cleared first, so a repeated close returns at once.
        acquired = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            } else {
                audio.setSpeakerphoneOn(previousSpeaker);
            }
        } finally {
            // Nested finally blocks keep the mode restore and the focus release running even if an
            // earlier step throws.
            try { audio.setMode(previousMode); } finally {
                if (focusHeld) {
                    focusHeld = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && request != null) audio.abandonAudioFocusRequest(request);
                    else audio.abandonAudioFocus(focus);
                }
            }
        }
    }
}
