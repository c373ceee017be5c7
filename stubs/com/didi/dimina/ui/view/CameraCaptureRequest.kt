// Stand-in for the Dimina engine's CameraCaptureRequest (not served on Maven Central): holds one camera request
// while the permission is asked, then runs its granted or missing step once.
package com.didi.dimina.ui.view

class CameraCaptureRequest {
    private var granted: (() -> Unit)? = null
    private var missing: (() -> Unit)? = null

    fun start(hasPermission: Boolean, requestPermission: () -> Unit, onPermissionGranted: () -> Unit, onPermissionMissing: () -> Unit) {
        clear()
        if (hasPermission) {
            onPermissionGranted()
            return
        }
        granted = onPermissionGranted
        missing = onPermissionMissing
        requestPermission()
    }

    fun onPermissionResult(isGranted: Boolean) {
        val next = if (isGranted) granted else missing
        clear()
        next?.invoke()
    }

    fun clear() {
        granted = null
        missing = null
    }
}
