// Stand-in for the Dimina engine's native-component layout (not served on Maven Central): a component's CSS box as
// the page reports it, which NativeViewport.resolve turns into pixels.
package com.didi.dimina.ui.view.nativecomponent

internal data class NativeComponentLayout(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val viewportWidth: Double,
    val viewportHeight: Double,
    val pageLeft: Double?,
    val pageTop: Double?,
    val hidden: Boolean,
    val opacity: Float,
    val clip: NativeComponentClip?
)

internal data class NativeComponentClip(val left: Double, val top: Double, val right: Double, val bottom: Double)
