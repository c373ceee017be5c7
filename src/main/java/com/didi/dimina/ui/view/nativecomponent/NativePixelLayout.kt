/*
 * Component position, size, visibility and optional clip, all resolved to device pixels.
 */
package com.didi.dimina.ui.view.nativecomponent

internal data class NativePixelLayout(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val visible: Boolean,
    val clip: NativePixelClip?
)
