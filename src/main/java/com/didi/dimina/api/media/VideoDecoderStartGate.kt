package com.didi.dimina.api.media

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter that lets a stop invalidate an earlier start: capture a token
 * before starting work and check it before publishing the result.
 */
internal class VideoDecoderStartGate {
    private val generation = AtomicLong()

    fun capture(): Long = generation.get()

    fun cancel() {
        // Bumping the generation makes every token captured earlier fail checkCurrent.
        generation.incrementAndGet()
    }

    fun checkCurrent(token: Long) {
        if (token != generation.get()) throw IllegalStateException("start cancelled by stop")
    }
}
