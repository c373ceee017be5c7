// Stand-in for the Dimina mini-program engine's entry (not served on Maven Central; the engine is not rebuilt).
// It keeps the host's config and access policy, checks a package on install, and starts DiminaActivity.
package com.didi.dimina

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.didi.dimina.bean.MiniProgram
import com.didi.dimina.ui.container.DiminaActivity
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.zip.ZipFile

class Dimina private constructor(val config: DiminaConfig) {
    class DiminaConfig private constructor(
        val enableMultiTask: Boolean,
        val debugMode: Boolean,
        val hostAccessPolicy: HostAccessPolicy
    ) {
        class Builder {
            private var enableMultiTask = true
            private var debugMode = false
            private var hostAccessPolicy = HostAccessPolicy.ALLOW_ALL
            fun setEnableMultiTask(value: Boolean) = apply { enableMultiTask = value }
            fun setDebugMode(value: Boolean) = apply { debugMode = value }
            fun setHostAccessPolicy(value: HostAccessPolicy) = apply { hostAccessPolicy = value }
            fun build() = DiminaConfig(enableMultiTask, debugMode, hostAccessPolicy)
        }
    }

    /** Gets the installed package, or null and the reason. */
    fun interface InstallCallback {
        fun onResult(info: File?, error: String?)
    }

    /** Checks that the package is a readable, non-empty zip. */
    fun installMiniProgramForHost(appId: String, zipPath: String, callback: InstallCallback) {
        val ok = try { ZipFile(zipPath).use { it.size() > 0 } } catch (e: Exception) { false }
        if (ok) callback.onResult(File(zipPath), null) else callback.onResult(null, "invalid package for $appId")
    }

    fun startMiniProgram(activity: Activity, program: MiniProgram) {
        if (!config.enableMultiTask) destroyAllMiniPrograms()
        activity.startActivity(Intent(activity, DiminaActivity::class.java).putExtra(DiminaActivity.EXTRA_PROGRAM, program))
    }

    fun destroyAllMiniPrograms() {
        synchronized(running) { running.toList() }.forEach { it.finish() }
    }

    companion object {
        /** Open containers; DiminaActivity adds and removes itself. */
        internal val running: MutableSet<DiminaActivity> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
        @Volatile private var instance: Dimina? = null

        fun init(context: Context, config: DiminaConfig) {
            HostAccess.policy = config.hostAccessPolicy
            instance = Dimina(config)
        }

        fun getInstance(): Dimina = instance ?: throw IllegalStateException("Dimina.init has not run")
    }
}
