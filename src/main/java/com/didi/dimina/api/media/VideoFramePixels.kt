/*
 * Turns a cropped region of a three-plane YUV frame into packed RGBA, four bytes per output pixel
 * in R, G, B, A order. When all three planes are direct buffers, the entry function passes them to
 * the native converter with a flat table of positions, limits and strides. Heap buffers go to the
 * Kotlin loop instead. That loop reads by absolute index from each buffer's position, so it never
 * moves the buffers. Chroma is read at half resolution both across and down.
 */
package com.didi.dimina.api.media

import com.didi.dimina.engine.qjs.NativeVideoPixels

/**
 * Converts a cropped region of a YUV frame into RGBA, applying row/pixel strides.
 * Uses the native converter when every plane is a direct buffer.
 */
internal fun decodedVideoFrameRgba(
    width: Int,
    height: Int,
    left: Int,
    top: Int,
    planes: Array<VideoPlane>,
    fullRange: Boolean,
    bt709: Boolean
): ByteArray {
    require(planes.size == 3) { "expected three YUV planes" }
    if (!planes.all { it.buffer.isDirect }) {
        return videoFrameRgba(width, height, left, top, planes, fullRange, bt709)
    }

    // Four ints per plane in Y, U, V order: position, limit, row stride, pixel stride; for
    // example, the U plane's row stride lands at index 6.
    val info = IntArray(12)
    planes.forEachIndexed { index, plane ->
        info[index * 4] = plane.buffer.position()
        info[index * 4 + 1] = plane.buffer.limit()
        info[index * 4 + 2] = plane.rowStride
        info[index * 4 + 3] = plane.pixelStride
    }
    return NativeVideoPixels.rgba(
        width,
        height,
        left,
        top,
        planes[0].buffer,
        planes[1].buffer,
        planes[2].buffer,
        info,
        fullRange,
        bt709
    )
}

/**
 * Kotlin fallback for heap-backed planes, using the BT.709 or BT.601
 * inverse conversion coefficients.
 */
internal fun videoFrameRgba(
    width: Int,
    height: Int,
    left: Int,
    top: Int,
    planes: Array<VideoPlane>,
    fullRange: Boolean,
    bt709: Boolean
): ByteArray {
    // Multiplying as Long keeps the budget check from overflowing; 1920x1080 gives 2,073,600 and
    // passes, while 4096x4096 passes the side limits but fails on its 16,777,216 pixels.
    val pixels = width.toLong() * height.toLong()
    if (width <= 0 || height <= 0 || width > 4096 || height > 4096 ||
        pixels > 2_097_152L
    ) {
        throw IllegalArgumentException("video frame exceeds pixel budget")
    }
    val rgba = ByteArray(width * height * 4)
    var output = 0
    val y = planes[0]
    val u = planes[1]
    val v = planes[2]
    val yBuffer = y.buffer
    val uBuffer = u.buffer
    val vBuffer = v.buffer
    val yRead = yBuffer.position()
    val uRead = uBuffer.position()
    val vRead = vBuffer.position()

    // Scale limited-range chroma to full range before multiplying by the
    // selected BT.709/BT.601 inverse matrix.
    val normalize = if (fullRange) 1.0 else 255.0 / 224.0
    val rV = if (bt709) 1.5748 else 1.402
    val gU = if (bt709) 0.1873 else 0.3441
    val gV = if (bt709) 0.4681 else 0.7141
    val bU = if (bt709) 1.8556 else 1.772

    for (outputY in 0 until height) {
        val sourceY = outputY + top
        // Absolute index of the first cropped luma sample in this row, advanced by the pixel
        // stride after each output pixel.
        var yOffset = yRead + y.rowStride * sourceY + y.pixelStride * left
        // Integer halving maps two luma rows onto one chroma row, e.g. source rows 6 and 7 both
        // read chroma row 3.
        val chromaY = sourceY / 2
        val uRow = uRead + u.rowStride * chromaY
        val vRow = vRead + v.rowStride * chromaY
        // Starting at -1 forces the chroma terms to be computed for the first pixel of each row;
        // after that they are reused while chromaX stays the same.
        var cachedChromaX = -1
        var rTerm = 0.0
        var gUTerm = 0.0
        var gVTerm = 0.0
        var bTerm = 0.0

        for (outputX in 0 until width) {
            val sourceX = outputX + left
            val chromaX = sourceX / 2
            if (chromaX != cachedChromaX) {
                val uCenter = (uBuffer.get(uRow + u.pixelStride * chromaX).toInt() and 0xFF) - 128.0
                val vCenter = (vBuffer.get(vRow + v.pixelStride * chromaX).toInt() and 0xFF) - 128.0
                rTerm = rV * vCenter * normalize
                gUTerm = gU * uCenter * normalize
                gVTerm = gV * vCenter * normalize
                bTerm = bU * uCenter * normalize
                cachedChromaX = chromaX
            }
            val yCode = yBuffer.get(yOffset).toInt() and 0xFF
            yOffset += y.pixelStride
            val yValue = if (fullRange) {
                yCode.toDouble()
            } else {
                ((yCode - 16) * 255.0) / 219.0
            }
            // toInt truncates toward zero and coerceIn then clips to 0..255, so out-of-gamut
            // results saturate instead of wrapping; alpha is always 0xFF.
            rgba[output++] = (yValue + rTerm).toInt().coerceIn(0, 255).toByte()
            rgba[output++] = (yValue - gUTerm - gVTerm).toInt().coerceIn(0, 255).toByte()
            rgba[output++] = (yValue + bTerm).toInt().coerceIn(0, 255).toByte()
            rgba[output++] = 0xFF.toByte()
        }
    }
    return rgba
}
