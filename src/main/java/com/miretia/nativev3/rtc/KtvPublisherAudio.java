/*
 * Chooses and tracks the output device for KTV voice, keeps the headphone-monitor setting, and
 * hands local playback to KtvLocalPlayout. start registers for device changes on the main looper;
 * each change is passed to the controls executor, which runs refreshRoute. refreshRoute picks the
 * device with the lowest priority number, through the communication-device API on Android 12 and
 * later and through speakerphone and Bluetooth SCO calls before that. The chosen device is kept in
 * output, which outputName reads when the playout reports no type. The monitor flag is saved to
 * preferences and combined with the mute flag before it reaches the playout.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Executor;

final class KtvPublisherAudio implements AutoCloseable {
    /**
     * Preference key for the monitor setting; it defaults to on when unset.
     */
    private static final String EAR_RETURN = "headphone_monitor";

    private final AudioManager audio;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor controls;
    private final KtvLocalPlayout playout;
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] ignored) {
            controls.execute(KtvPublisherAudio.this::refreshRoute);
        }

        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) {
            controls.execute(KtvPublisherAudio.this::refreshRoute);
        }
    };
    /**
     * Set only on Android 12 and later; removes the exact listener instance that was added.
     */
    private Runnable modernListenerCleanup;
    /**
     * Records whether this object started SCO, so stopLegacySco never stops a link it did not
     * open.
     */
    private boolean startedLegacySco;
    /**
     * Written under the lock but read without it by outputName, hence volatile.
     */
    private volatile AudioDeviceInfo output;
    private volatile boolean enabled;
    private volatile boolean microphoneMuted;
    private volatile boolean closed;

    KtvPublisherAudio(Context context, Executor nativeControl) {
        this.controls = nativeControl;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        preferences = context.getSharedPreferences("ktv_audio", Context.MODE_PRIVATE);
        enabled = preferences.getBoolean(EAR_RETURN, true);
        playout = new KtvLocalPlayout(audio, main, true, enabled);
    }

    /**
     * A failed registration only loses change notifications; refreshRoute below still picks the
     * initial route.
     */
    void start() {
        if (audio == null) {
            return;
        }
        try {
            audio.registerAudioDeviceCallback(devices, main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                observeCommunicationDevice();
            }
        } catch (RuntimeException ignored) {
            // Continue without device change notifications.
        }
        refreshRoute();
    }

    private void observeCommunicationDevice() {
        AudioManager.OnCommunicationDeviceChangedListener listener = this::updateOutput;
        audio.addOnCommunicationDeviceChangedListener(controls, listener);
        modernListenerCleanup = () -> audio.removeOnCommunicationDeviceChangedListener(listener);
    }

    /**
     * Synchronized with updateOutput and close, so no route change lands after close; any platform
     * error records no device.
     */
    private synchronized void refreshRoute() {
        if (closed) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                updateOutput(selectCommunicationOutput());
            } else {
                updateOutput(selectLegacyOutput());
            }
        } catch (RuntimeException ignored) {
            updateOutput(null);
        }
    }

    /**
     * Tries priorities 0 to 4 in order and, within each, candidates in list order; the first that
     * is already active or that the system accepts wins. The active device is then read back
     * because that is the one the system actually uses. With a wired headset and the speaker both
     * available, the headset is tried first; if nothing is accepted, the current device is kept.
     */
    private AudioDeviceInfo selectCommunicationOutput() {
        List<AudioDeviceInfo> candidates = audio.getAvailableCommunicationDevices();
        AudioDeviceInfo activeDevice = audio.getCommunicationDevice();
        int preferredMusicType = preferredMusicType(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        for (int priority = 0; priority <= 4; priority++) {
            for (AudioDeviceInfo candidate : candidates) {
                if (communicationPriority(candidate.getType(), preferredMusicType)
                        != priority) {
                    continue;
                }
                if (same(candidate, activeDevice) || audio.setCommunicationDevice(candidate)) {
                    return audio.getCommunicationDevice();
                }
            }
        }
        return activeDevice;
    }

    /**
     * Picks the lowest priority number among outputs up to 4, keeping the earlier device on ties,
     * then applies it with the legacy calls.
     */
    private AudioDeviceInfo selectLegacyOutput() {
        AudioDeviceInfo preferred = null;
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        int preferredMusicType = preferredMusicType(devices);
        for (AudioDeviceInfo candidate : devices) {
            if (communicationPriority(candidate.getType(), preferredMusicType) > 4) {
                continue;
            }
            if (preferred == null
                    || communicationPriority(candidate.getType(), preferredMusicType)
                    < communicationPriority(preferred.getType(), preferredMusicType)) {
                preferred = candidate;
            }
        }
        boolean bluetooth = preferred != null && preferred.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        if (!bluetooth) {
            stopLegacySco();
        }
        // Without off-call SCO the Bluetooth route is dropped and the speaker is used.
        AudioDeviceInfo routed = null;
        // SCO is started only if it is off and can run outside a call; otherwise routed stays null
        // and the speaker is forced on. When SCO is already on, or the choice is not SCO, the
        // choice is used as is.
        if (bluetooth && !audio.isBluetoothScoOn()) {
            if (audio.isBluetoothScoAvailableOffCall()) {
                audio.startBluetoothSco();
                startedLegacySco = true;
                audio.setBluetoothScoOn(true);
                routed = preferred;
            }
        } else {
            routed = preferred;
        }
        // Speakerphone stays off for wired, USB, BLE and SCO routes.
        audio.setSpeakerphoneOn(routed == null || routed.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        return routed;
    }

    private void stopLegacySco() {
        // Clearing the flag first means a failing call is not retried; finally still stops SCO if
        // turning it off throws.
        if (startedLegacySco) {
            startedLegacySco = false;
            try {
                audio.setBluetoothScoOn(false);
            } finally {
                audio.stopBluetoothSco();
            }
        }
    }

    /**
     * Compares by device id, so a new object for the same device is not treated as a change.
     */
    private synchronized void updateOutput(AudioDeviceInfo observed) {
        if (closed || same(output, observed)) {
            return;
        }
        output = observed;
    }

    String outputName() {
        // Prefer the playout's reported device, then the observed communication route.
        int type = playout.outputType();
        AudioDeviceInfo observed = output;
        // Falls back to the observed route only when the playout reports TYPE_UNKNOWN.
        if (type == AudioDeviceInfo.TYPE_UNKNOWN && observed != null) {
            type = observed.getType();
        }
        return switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                 AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙耳机";
            case AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳机";
            case AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 音频";
            // Any other type gets the generic system-audio label.
            default -> "系统音频";
        };
    }

    boolean enabled() {
        return enabled;
    }

    boolean wireless() {
        return KtvLocalPlayout.wireless(playout.outputType());
    }

    boolean wired() {
        return KtvLocalPlayout.supportsEarReturn(playout.outputType());
    }

    boolean wantsVoice() {
        return playout.wantsVoice();
    }

    void playLocal(short[] performer, short[] lyric, int frames, boolean includeStrongBackup) {
        playout.offer(performer, lyric, frames, includeStrongBackup);
    }

    void clearLocal() {
        playout.clear();
    }

    /**
     * The playout voice is on only when monitoring is enabled and the microphone is not muted;
     * only the enabled flag is saved, asynchronously through apply.
     */
    void enabled(boolean nextEnabled) {
        if (closed || enabled == nextEnabled) {
            return;
        }
        enabled = nextEnabled;
        playout.voiceEnabled(enabled && !microphoneMuted);
        preferences.edit().putBoolean(EAR_RETURN, nextEnabled).apply();
    }

    /**
     * Mute state is not saved and still changes after close.
     */
    void microphoneMuted(boolean nextMuted) {
        if (microphoneMuted == nextMuted) {
            return;
        }
        microphoneMuted = nextMuted;
        playout.voiceEnabled(enabled && !microphoneMuted);
    }

    /**
     * Idempotent; each teardown step swallows platform errors so the following ones still run, and
     * the playout is closed even without an AudioManager.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        playout.close();
        if (audio == null) {
            return;
        }
        try {
            audio.unregisterAudioDeviceCallback(devices);
        } catch (RuntimeException ignored) {
        }
        Runnable cleanup = modernListenerCleanup;
        if (cleanup != null) {
            try {
                cleanup.run();
            } catch (RuntimeException ignored) {
            }
        }
        try {
            stopLegacySco();
        } catch (RuntimeException ignored) {
        }
    }

    /** Lower values are preferred: wired, USB, BLE, SCO, then the built-in speaker. */
    static int priority(int type) {
        return switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 0;
            case AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> 1;
            case AudioDeviceInfo.TYPE_BLE_HEADSET -> 2;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 3;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 4;
            // Unlisted types such as the earpiece or A2DP get MAX_VALUE and never pass the checks
            // against 4.
            default -> Integer.MAX_VALUE;
        };
    }

    /** Excludes SCO when A2DP is the preferred music output. */
    static int communicationPriority(int type, int preferredMusicType) {
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                && preferredMusicType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
            return Integer.MAX_VALUE;
        }
        return priority(type);
    }

    /**
     * Returns the first output type that KtvLocalPlayout.supportsEarReturn accepts, otherwise A2DP
     * if any A2DP output exists, otherwise TYPE_UNKNOWN. With only A2DP and SCO present it returns
     * A2DP, which removes SCO from selection.
     */
    private static int preferredMusicType(AudioDeviceInfo[] devices) {
        int preferred = AudioDeviceInfo.TYPE_UNKNOWN;
        for (AudioDeviceInfo candidate : devices) {
            int type = candidate.getType();
            if (KtvLocalPlayout.supportsEarReturn(type)) {
                return type;
            }
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                preferred = type;
            }
        }
        return preferred;
    }

    /**
     * Two nulls count as the same device; a null and a device do not.
     */
    private static boolean same(AudioDeviceInfo a, AudioDeviceInfo b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getId() == b.getId();
    }
}
