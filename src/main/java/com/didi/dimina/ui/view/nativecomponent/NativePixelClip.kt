/*
 * Edges of a clip rectangle in device pixels, after viewport scaling.
 */
package com.didi.dimina.ui.view.nativecomponent

internal data class NativePixelClip(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
