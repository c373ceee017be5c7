/*
 * Builds one JSON snapshot per call that says whether the device can help relay group traffic. It
 * covers validated unmetered Wi-Fi, battery level and temperature, thermal status, a count of
 * spare CPU slots and other apps' upload rate. CPU load, upload rate and network change are
 * measured against the previous call on the same instance. So the first sample reports zero slots
 * and an unbounded upload rate, and useful deltas need repeated sampling.
 */
package com.miretia.nativev3.rtc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/** Samples network, battery, thermal, CPU, memory and upload state for the group relay. */
public final class GroupHybridResources {
    private final Context context;
    /**
     * Last active network seen; used only to flag a change on the next sample.
     */
    private Network network;
    private long priorCpu;
    private long priorWall;
    /**
     * -1 marks an unknown previous other-app byte count, which makes the upload rate unbounded.
     */
    private long priorOther = -1;

    public GroupHybridResources(Context context) {
        this.context = context.getApplicationContext();
    }

    public JSONObject sample(boolean service) {
        JSONObject state = new JSONObject();
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            Network active = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : connectivity.getNetworkCapabilities(active);
            // All three must hold, so cellular or metered Wi-Fi reports false.
            boolean valid = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            // Flags only when an earlier network exists and differs, including a drop to no
            // network; the first sample never flags.
            if (network != null && !network.equals(active)) state.put("network_changed", true);
            network = active;

            // A null receiver returns the sticky battery broadcast without registering anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            long currentWall = SystemClock.elapsedRealtime();
            long currentCpu = Process.getElapsedCpuTime();
            long wallDelta = currentWall - priorWall;
            long txBytes = TrafficStats.getTotalTxBytes();
            long selfTx = TrafficStats.getUidTxBytes(Process.myUid());
            // Device-wide sent bytes minus this app's own; -1 if either counter is unsupported.
            long otherTx = txBytes >= 0 && selfTx >= 0 ? Math.max(0, txBytes - selfTx) : -1;
            // Both clocks are in milliseconds, so the ratio is the number of CPU cores kept busy;
            // with no baseline the load is taken as 1.0.
            double cpuLoad = priorWall == 0 || wallDelta <= 0 ? 1.0
                    : Math.max(0, currentCpu - priorCpu) / (double) wallDelta;
            double allowed = Runtime.getRuntime().availableProcessors() * 0.45;
            // Headroom in units of 0.35 core, capped at 3. Example: 8 cores allow 3.6; a load of
            // 1.2 gives floor(2.4 / 0.35) = 6, capped to 3. With no baseline the result is 0.
            int slots = priorWall == 0 ? 0 : Math.max(0, Math.min(3,
                    (int) Math.floor((allowed - cpuLoad) / 0.35)));
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(memory);
                // Low system memory, or less than 256 MiB available, forces zero slots.
                if (memory.lowMemory || memory.availMem < 256L * 1024L * 1024L) slots = 0;
            } else {
                slots = 0;
            }
            Runtime runtime = Runtime.getRuntime();
            long runtimeAvailable = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            // Also zero when less than 32 MiB of this process's heap is left.
            if (runtimeAvailable < 32L * 1024L * 1024L) slots = 0;
            double otherBps = otherTx >= 0 && priorOther >= 0 && wallDelta > 0
                    ? Math.max(0, otherTx - priorOther) * 8000.0 / wallDelta : Double.MAX_VALUE;
            // Baselines advance only when the sampling above did not throw.
            priorCpu = currentCpu;
            priorWall = currentWall;
            priorOther = otherTx;

            PowerManager power = context.getSystemService(PowerManager.class);
            state.put("service", service)
                    .put("network_valid", valid)
                    .put("battery", scale <= 0 ? -1.0
                            : 100.0 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / scale)
                    .put("temperature", battery == null ? 100.0
                            : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 1000) / 10.0)
                    .put("thermal", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null
                            ? power.getCurrentThermalStatus() : 0)
                    .put("cpu_slots", slots)
                    .put("other_upload_bps", otherBps);
        } catch (RuntimeException | JSONException ignored) {
            // Keys already written stay in the result, and service is overwritten to false.
            try { state.put("service", false); } catch (JSONException ignoredAgain) {}
        }
        return state;
    }
}
