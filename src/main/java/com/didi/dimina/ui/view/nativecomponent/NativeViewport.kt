/*
 * Converts a CSS-unit component layout into device pixels by scaling against the viewport size and
 * shifting page coordinates by scroll.
 */
package com.didi.dimina.ui.view.nativecomponent

import kotlin.math.roundToInt

internal data class NativeViewport(
    val width: Int,
    val height: Int,
    val scrollX: Int,
    val scrollY: Int
) {
    /**
     * Gives pixels per CSS unit: 1080 px over 360 CSS gives 3.0, and it falls back to 1.0 when
     * either width is not positive.
     */
    fun scaleX(cssWidth: Double): Double {
        return if (cssWidth > 0.0 && width > 0) width / cssWidth else 1.0
    }

    fun scaleY(cssWidth: Double, cssHeight: Double): Double {
        // Without a usable height, the horizontal scale is reused.
        return if (cssHeight > 0.0 && height > 0) height / cssHeight else scaleX(cssWidth)
    }

    fun resolve(layout: NativeComponentLayout): NativePixelLayout {
        val scaleX = scaleX(layout.viewportWidth)
        val scaleY = scaleY(layout.viewportWidth, layout.viewportHeight)
        val pixelWidth = (layout.width * scaleX).roundToInt()
        val pixelHeight = (layout.height * scaleY).roundToInt()
        // Clip edges are scaled but not shifted by scroll.
        val clip = layout.clip?.let {
            NativePixelClip(
                left = (it.left * scaleX).roundToInt(),
                top = (it.top * scaleY).roundToInt(),
                right = (it.right * scaleX).roundToInt(),
                bottom = (it.bottom * scaleY).roundToInt()
            )
        }
        // Page coordinates are shifted by the current scroll offset; plain coordinates are used as-is.
        val left = layout.pageLeft?.let { it * scaleX - scrollX }
            ?: layout.left * scaleX
        // For example, pageTop 500 at scale 3 with scrollY 600 gives 900.
        val top = layout.pageTop?.let { it * scaleY - scrollY }
            ?: layout.top * scaleY

        // Sizes are kept at least 1 px, while visibility uses the unclamped sizes plus hidden,
        // opacity and a non-empty clip.
        return NativePixelLayout(
            left = left.roundToInt(),
            top = top.roundToInt(),
            width = pixelWidth.coerceAtLeast(1),
            height = pixelHeight.coerceAtLeast(1),
            visible = !layout.hidden && pixelWidth > 0 && pixelHeight > 0 && layout.opacity > 0f &&
                (clip == null || (clip.right > clip.left && clip.bottom > clip.top)),
            clip = clip
        )
    }
}
