package com.didi.dimina.api.media

import java.nio.ByteBuffer

/** A YUV plane buffer with its row and pixel strides. */
internal data class VideoPlane(
    val buffer: ByteBuffer,
    val rowStride: Int,
    val pixelStride: Int
)
