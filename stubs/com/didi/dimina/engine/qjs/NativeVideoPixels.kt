// Stand-in for the Dimina engine's native YUV-to-RGBA converter (its native library is not served): it gives the
// same pixels through the Kotlin converter, reading each plane's row and pixel strides from info.
package com.didi.dimina.engine.qjs

import com.didi.dimina.api.media.VideoPlane
import com.didi.dimina.api.media.videoFrameRgba
import java.nio.ByteBuffer

internal object NativeVideoPixels {
    fun rgba(
        width: Int, height: Int, left: Int, top: Int,
        y: ByteBuffer, u: ByteBuffer, v: ByteBuffer,
        info: IntArray, fullRange: Boolean, bt709: Boolean
    ): ByteArray = videoFrameRgba(
        width, height, left, top,
        arrayOf(VideoPlane(y, info[2], info[3]), VideoPlane(u, info[6], info[7]), VideoPlane(v, info[10], info[11])),
        fullRange, bt709
    )
}
